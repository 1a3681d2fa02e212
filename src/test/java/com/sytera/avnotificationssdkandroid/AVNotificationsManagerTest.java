/*
 * Robolectric tests of AVNotificationsManager from scheduling to display. Each test schedules
 * through the manager, fires the alarm on the shadow AlarmManager so that
 * AVNotificationsAlarmReceiver runs, and reads the result from the shadow NotificationManager.
 * Channel "c1", created before every test, carries every notification. Times come from the real
 * clock, so expected trigger times are compared within a tolerance.
 */
package com.sytera.avnotificationssdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.zalsaria.activities.AVUnityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AVNotificationsManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private AVNotificationsManager manager;

    @Before
    public void start() {
        // An AVUnityActivity is set up before the manager's Create call, as in the game.
        Robolectric.setupActivity(AVUnityActivity.class);
        manager = new AVNotificationsManager();
        manager.Create();
        manager.CreateNotificationChannel("c1", "Channel one", "The first channel");
    }

    /** Fires the next alarm; the notifications use real time, so a test sets its times around now. */
    private ShadowAlarmManager.ScheduledAlarm fireNextAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        // Firing the alarm sends its broadcast. Idling the main looper then lets the receiver run
        // before the test reads the result.
        shadowOf(alarmManager).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        return alarm;
    }

    private Notification shown(int id) {
        return shadowOf(notificationManager).getNotification(id);
    }

    private static void assertAbout(long expected, long actual) {
        // 500 ms covers the gap between the test reading the clock and the code under test reading
        // it.
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 500);
    }

    private static String text(Notification notification) {
        // Throws if the notification has no text, so a missing text fails the test.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void channelsAreCreatedWithTheirNamesAndDescriptions() {
        // Channels made by CreateNotificationChannels and by CreateNotificationChannel both get
        // high importance.
        manager.CreateNotificationChannels(new AVNotificationChannel[] {
                new AVNotificationChannel("c2", "Channel two", "The second channel"),
                new AVNotificationChannel("c3", "Channel three", "The third channel")});
        assertEquals("Channel one", notificationManager.getNotificationChannel("c1").getName().toString());
        assertEquals("The third channel", notificationManager.getNotificationChannel("c3").getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notificationManager.getNotificationChannel("c2").getImportance());
    }

    @Test
    public void basicNotificationsAreShownWhenTheirAlarmFires() {
        long now = System.currentTimeMillis();
        manager.ScheduleBasicNotification("c1", 1, "Title one", "Content one", 60);
        // A delay of 60 seconds puts the trigger at about now + 60000 ms.
        assertAbout(now + 60000, fireNextAlarm().getTriggerAtMs());
        Notification notification = shown(1);
        assertEquals("c1", notification.getChannelId());
        assertEquals("Title one", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Content one", text(notification));
        assertNotEquals(0, notification.getSmallIcon().getResId());

        // The static overload takes the context and alarm manager directly, the same call the
        // receiver uses.
        AVNotificationsManager.ScheduleBasicNotification(context, alarmManager, "c1", 2, "Title two", "Content two", 5);
        fireNextAlarm();
        assertEquals("Content two", text(shown(2)));

        manager.ScheduleBasicNotificationRepeating("c1", 3, "Title three", "Content three", 10, 1.5);
        // The repeat interval is in days: 1.5 × 86400000 = 129600000 ms.
        assertEquals(129600000, fireNextAlarm().getIntervalMs());
        assertEquals("Content three", text(shown(3)));
    }

    @Test
    public void imageNotificationsShowThePictureThatDecodes() throws Exception {
        File picture = new File(context.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        manager.ScheduleImageNotification("c1", 1, "Image", "With picture", 1, picture.getPath());
        fireNextAlarm();
        // A width of 64 shows that the PNG written above was decoded into the picture.
        assertEquals(64, ((Bitmap) shown(1).extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());

        manager.ScheduleImageNotificationRepeating("c1", 2, "Image", "Repeating", 1, 1, picture.getPath());
        fireNextAlarm();
        assertNotNull(shown(2).extras.getParcelable(Notification.EXTRA_PICTURE));

        // A missing file decodes to null, so the notification shows without a picture but keeps
        // its text.
        manager.ScheduleImageNotification("c1", 3, "Image", "No picture", 1, new File(context.getCacheDir(), "missing.png").getPath());
        fireNextAlarm();
        assertNull(shown(3).extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("No picture", text(shown(3)));
    }

    @Test
    public void countdownsAreRemovedOrShowTheirEndContent() {
        manager.ScheduleCountdownNotification("c1", 1, "Countdown", "Removed at end", 1, 30, true, "unused");
        fireNextAlarm();
        // The countdown of 30 seconds becomes both the timeout and the chronometer's end time.
        assertEquals(30000, shown(1).getTimeoutAfter());
        assertTrue(shown(1).extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        assertAbout(System.currentTimeMillis() + 30000, shown(1).when);
        // A removed countdown leaves nothing scheduled after its own alarm has fired.
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());

        manager.ScheduleCountdownNotification("c1", 2, "Countdown", "Counting", 1, 20, false, "Time is up");
        fireNextAlarm();
        assertEquals("Counting", text(shown(2)));
        // The second alarm is the end content, due about 20 s later under the same id 2.
        assertAbout(System.currentTimeMillis() + 20000, fireNextAlarm().getTriggerAtMs());
        assertEquals("Time is up", text(shown(2)));
    }

    @Test
    public void staticProgressShowsTheGivenFraction() {
        manager.ScheduleStaticProgressNotification("c1", 1, "Progress", "Static", 1, 0.4f);
        fireNextAlarm();
        assertEquals(40, shown(1).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(100, shown(1).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void dynamicProgressMovesToTheEndThenEndsAsAsked() {
        // This overload takes a duration, which the saved intent shows as 200000 ms from start to
        // end. The first post sits at 0%.
        manager.ScheduleDynamicProgressNotification("c1", 1, "Dynamic", "Moving", 0, 200.0, false, "Finished");
        fireNextAlarm();
        assertEquals(0, shown(1).extras.getInt(Notification.EXTRA_PROGRESS));
        ShadowAlarmManager.ScheduledAlarm update = shadowOf(alarmManager).peekNextScheduledAlarm();
        // The next update is due 200000 / 100000 = 2 s later.
        assertAbout(System.currentTimeMillis() + 2000, update.getTriggerAtMs());
        Intent updateIntent = shadowOf(update.operation).getSavedIntent();
        assertEquals(200000, updateIntent.getLongExtra("ProgressEnd", 0) - updateIntent.getLongExtra("ProgressStart", 0));

        long now = System.currentTimeMillis();
        // The start is 100 s in the past and the end 100 s ahead, so the bar shows the middle, 50.
        manager.ScheduleDynamicProgressNotification("c1", 1, "Dynamic", "Moving", 0, now - 100000, now + 100000, false, "Finished");
        fireNextAlarm();
        assertEquals(50, shown(1).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("Moving", text(shown(1)));

        // The end time has already passed: the end content is shown with no bar, and no further
        // alarm is scheduled.
        manager.ScheduleDynamicProgressNotification("c1", 1, "Dynamic", "Moving", 0, now - 100000, now, false, "Finished");
        fireNextAlarm();
        assertEquals("Finished", text(shown(1)));
        assertEquals(0, shown(1).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());

        // At the end with removal asked for, the receiver cancels id 1 and posts nothing.
        manager.ScheduleDynamicProgressNotification("c1", 1, "Dynamic", "Removed", 0, now - 100000, now, true, "unused");
        fireNextAlarm();
        assertNull(shown(1));
    }

    @Test
    public void removalCancelsShownNotificationsAndPendingAlarms() {
        // Ids 1 to 4 are shown and ids 11 to 14 are pending for an hour. That makes four of each.
        for (int id = 1; id <= 4; id++) {
            manager.ScheduleBasicNotification("c1", id, "Title", "Shown " + id, 1);
            fireNextAlarm();
            manager.ScheduleBasicNotification("c1", id + 10, "Title", "Pending " + id, 3600);
        }
        manager.RemoveNotification(1);
        // Removing one shown and one pending id leaves 3 of each.
        manager.RemoveNotification(11);
        assertNull(shown(1));
        assertEquals(3, shadowOf(notificationManager).size());
        assertEquals(3, shadowOf(alarmManager).getScheduledAlarms().size());

        // Ids 2 and 3 were shown and 12 was pending. That leaves shown id 4 and pending ids 13 and
        // 14.
        manager.RemoveNotifications(new int[] {2, 12, 3});
        assertEquals(1, shadowOf(notificationManager).size());
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());

        manager.RemoveAllNotifications();
        assertEquals(0, shadowOf(notificationManager).size());
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }

    @Test
    public void fromNotificationGivesTheTappedIdOnce() {
        // -1 means the app was not opened from a notification.
        assertEquals(-1, manager.FromNotification());
        manager.ScheduleBasicNotification("c1", 7, "Title", "Tap me", 1);
        fireNextAlarm();
        // The tap intent is the package's launch intent, which here is AVUnityActivity.
        Intent tap = shadowOf(shown(7).contentIntent).getSavedIntent();
        assertEquals(AVUnityActivity.class.getName(), tap.getComponent().getClassName());

        // An activity started with the tap intent carries NotifId 7. Once read, it gives -1.
        Robolectric.buildActivity(AVUnityActivity.class, tap).setup();
        manager.Create();
        assertEquals(7, manager.FromNotification());
        assertEquals(-1, manager.FromNotification());
    }
}
