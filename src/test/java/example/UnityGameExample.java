/*
 * Runs the game's Java side under Robolectric the way Unity's C# calls it, printing what comes
 * back instead of asserting. playUnitysPart runs four sections in a fixed order that they depend
 * on. notifications replaces the activity with one launched by tapping a notification and sets
 * controller, and playGames and clearView then work on that activity. UnityPlayer messages are
 * printed incrementally, so each section shows only those added since the last print.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;

import androiddevice.AndroidDevice;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.sytera.avnotificationssdkandroid.AVNotificationChannel;
import com.sytera.avnotificationssdkandroid.AVNotificationsManager;
import com.sytera.plugininterface.avclearview.ClearViewCallbacks;
import com.sytera.plugininterface.avclearview.ClearViewManager;
import com.unity3d.player.UnityPlayer;
import com.zalsaria.activities.AVUnityActivity;
import com.zalsaria.adcolony.AdColonyVideoPlayer;
import com.zalsaria.googleplay.AVGoogleGameService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Plays Unity's C# part: Robolectric starts the game's activity, then each plug-in is called as
 * Unity calls it, and what comes back is printed. Run it with: mvn test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidDevice.ShadowEncoder.class, AndroidDevice.ShadowEncoderSurface.class})
public class UnityGameExample {

    // Index of the next UnityPlayer message to print; it only grows, so each print shows just the
    // messages added since the previous one.
    private int messagesPrinted;
    // Set only in notifications, by the relaunch from a tapped notification. clearView gives this
    // controller window focus, so clearView must run after notifications.
    private ActivityController<AVUnityActivity> controller;
    private AVUnityActivity activity;

    @Test
    public void playUnitysPart() throws Exception {
        // setup takes the activity through create, start and resume; idling then runs the work
        // those steps posted to the main looper.
        activity = Robolectric.buildActivity(AVUnityActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== Start: " + activity.getLocalClassName() + ", UnityPlayer.currentActivity set: " + (UnityPlayer.currentActivity == activity));
        notifications();
        adsAndConsent();
        playGames();
        clearView();
    }

    private void printUnityMessages() {
        // Reads under the list's lock and leaves messagesPrinted at the size reached, so a later
        // call resumes after the last line printed.
        synchronized (UnityPlayer.messages) {
            for (; messagesPrinted < UnityPlayer.messages.size(); messagesPrinted++) {
                System.out.println("   Unity message: " + UnityPlayer.messages.get(messagesPrinted));
            }
        }
    }

    private void notifications() throws Exception {
        System.out.println("== Notifications");
        AVNotificationsManager notifications = new AVNotificationsManager();
        notifications.Create();
        notifications.CreateNotificationChannels(new AVNotificationChannel[] {
                new AVNotificationChannel("rewards", "Rewards", "Daily rewards"),
                new AVNotificationChannel("events", "Events", "Timed events")});
        // A 96 by 64 PNG written to the cache gives the image notification a real file path to
        // load.
        File picture = new File(activity.getCacheDir(), "chest.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // now anchors the dynamic progress notification: a start 30 s ago and an end 90 s ahead
        // make a 120 s span with a quarter already gone.
        long now = System.currentTimeMillis();
        notifications.ScheduleBasicNotification("rewards", 1, "Daily reward", "Your chest is ready", 60);
        notifications.ScheduleBasicNotificationRepeating("rewards", 2, "Come back", "Your village misses you", 3600, 1.0);
        notifications.ScheduleImageNotification("rewards", 3, "New chest", "Look what you won", 5, picture.getPath());
        notifications.ScheduleCountdownNotification("events", 4, "Event ends", "Hurry up", 1, 30, false, "The event is over");
        notifications.ScheduleStaticProgressNotification("events", 5, "Building", "Tower 40%", 1, 0.4f);
        notifications.ScheduleDynamicProgressNotification("events", 6, "Upgrade", "Upgrading the castle", 0, now - 30000, now + 90000, true, "");
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each alarm fires; the countdown's end and the progress's next update are left pending.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            shadowOf(alarmManager).fireAlarm(alarm);
            // Idling after each alarm lets the work it posted run before the next alarm fires.
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Notification shown : shadowOf(notificationManager).getAllNotifications()) {
            // Progress and max print as 0 for notifications without a progress bar, since getInt
            // falls back to 0. picture is true only where a big picture was attached.
            System.out.println("   shown: title=" + shown.extras.getString(Notification.EXTRA_TITLE) + ", text=" + shown.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + ", progress=" + shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX)
                    + ", picture=" + (shown.extras.getParcelable(Notification.EXTRA_PICTURE) != null) + ", channel=" + shown.getChannelId());
        }
        System.out.println("   FromNotification before any tap (a mistake Unity's code checks for): " + notifications.FromNotification());
        // A tap on notification 1 is played by launching a new activity with the intent saved in
        // its content PendingIntent. The new activity and controller replace the first ones for
        // every later section.
        controller = Robolectric.buildActivity(AVUnityActivity.class,
                shadowOf(shadowOf(notificationManager).getNotification(1).contentIntent).getSavedIntent()).setup();
        activity = controller.get();
        notifications.Create();
        // FromNotification is read twice in a row, so the output shows whether the first read
        // consumes the flag set by the tap.
        System.out.println("   tapped notification 1: FromNotification = " + notifications.FromNotification() + ", then " + notifications.FromNotification());
        // The counts of shown notifications and pending alarms are printed after removing ids 1
        // and 3, and again after removing all, so the two removals can be compared.
        notifications.RemoveNotifications(new int[] {1, 3});
        System.out.println("   after RemoveNotifications(1, 3): " + shadowOf(notificationManager).size() + " shown, "
                + shadowOf(alarmManager).getScheduledAlarms().size() + " alarms pending");
        notifications.RemoveAllNotifications();
        System.out.println("   after RemoveAllNotifications: " + shadowOf(notificationManager).size() + " shown, "
                + shadowOf(alarmManager).getScheduledAlarms().size() + " alarms pending");
    }

    private void adsAndConsent() {
        System.out.println("== Consent and AdColony");
        // Ten seconds of main-looper time bring up the consent form at the same delay
        // AVConsentTest checks. If no form is shown, the choose call below fails on null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        System.out.println("   consent form shown 10 s after start: " + (ConsentForm.shown != null) + "; the player picks PERSONALIZED");
        ConsentForm.shown.choose(ConsentStatus.PERSONALIZED, false);
        System.out.println("   stored consent: " + AVUnityActivity.getConsentForPersonalisedAds());
        AdColonyVideoPlayer ads = new AdColonyVideoPlayer(activity);
        // Zones go in as one comma-separated string; the printed configure values come back
        // through AdColony's static getters.
        ads.setUp("app123", "zoneCoins,zoneGems");
        System.out.println("   AdColony configured for app " + com.adcolony.sdk.AdColony.getAppId() + " with GDPR consent \"" + com.adcolony.sdk.AdColony.getAppOptions().getGDPRConsentString() + "\"");
        // AdColony answers each request in a task posted to the main looper and fills only
        // configured zones. The idle calls are therefore what let the fills, and the miss for
        // zoneUnknown, reach Unity before the messages are printed.
        ads.showVideo("zoneCoins");
        ads.showVideo("zoneGems");
        shadowOf(Looper.getMainLooper()).idle();
        ads.showVideo("zoneUnknown");
        shadowOf(Looper.getMainLooper()).idle();
        printUnityMessages();
    }

    private void playGames() {
        System.out.println("== Play Games");
        AVGoogleGameService games = activity.gameService;
        // This unlock is made before any account is picked, which is why the later printout
        // reports it separately.
        games.unlockAchievement("early_bird");
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("   silent sign-in failed on resume; started " + signIn.intent.getAction() + "; the player picks an account");
        shadowOf(activity).receiveResult(signIn.intent, android.app.Activity.RESULT_OK,
                GoogleSignIn.pickAccount(activity, new GoogleSignInAccount("player42", "Robin", Uri.parse("https://example.test/robin.png"), "id-token-42")));
        games.unlockAchievement("first_win");
        // Increments add up, so collector reaches 3 + 4 = 7 steps.
        games.incrementAchievement("collector", 3);
        games.incrementAchievement("collector", 4);
        games.setStepsAtLeast("explorer", 5);
        // Scores are cut to whole points, so 1520.7 posts 1520, and 0 posts nothing, which the
        // printout marks as none.
        games.updateLeaderboard("high_scores", 1520.7f);
        games.updateLeaderboard("fastest_run", 0f);
        games.showAchievements();
        games.showLeaderboards();
        shadowOf(Looper.getMainLooper()).idle();
        com.google.android.gms.games.AchievementsClient achievements =
                com.google.android.gms.games.Games.getAchievementsClient(activity, GoogleSignIn.getLastSignedInAccount(activity));
        System.out.println("   achievements: early_bird unlocked " + achievements.isUnlocked("early_bird") + " (called before sign-in), first_win unlocked "
                + achievements.isUnlocked("first_win") + ", collector steps " + achievements.getSteps("collector") + ", explorer steps " + achievements.getSteps("explorer"));
        com.google.android.gms.games.LeaderboardsClient leaderboards =
                com.google.android.gms.games.Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity));
        System.out.println("   best scores: high_scores " + leaderboards.getBestScore("high_scores") + ", fastest_run " + leaderboards.getBestScore("fastest_run") + " (none)");
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            System.out.println("   started for result: " + started.intent.getAction());
        }
        // The profile answers take real time, so runUntil steps until the country code, the last
        // of the five, has arrived, for at most 20 s.
        games.checkForIdsExternal();
        runUntil(() -> UnityPlayer.messages.stream().anyMatch(m -> m.contains("ReceivedCountryCode")));
        printUnityMessages();
    }

    // Each step runs a single main-looper task, moves Robolectric's clock on 5 ms and sleeps 1 ms
    // of real time, so that both posted work and other threads keep moving.
    private static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).runOneTask();
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        Thread.sleep(1);
    }

    // Steps until done is true or 20 s of real time pass. On timeout it returns quietly, so a
    // caller cannot take the return as success. An interrupt is rethrown unchecked, so runUntil
    // needs no throws clause.
    private static void runUntil(BooleanSupplier done) {
        try {
            for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); !done.getAsBoolean() && System.nanoTime() < end; ) {
                step();
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private void clearView() throws Exception {
        System.out.println("== ClearView");
        // The dispatcher answers every request with an empty MockResponse, which carries 200 OK,
        // so every request gets a success status.
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest request) { return new MockResponse(); }
        });
        server.start();
        // Both URLs are set as system properties before the manager is built, and both point under
        // the local server.
        System.setProperty("avclearview.api", server.url("/api").toString());
        System.setProperty("avclearview.upload", server.url("/upload").toString());
        // The class's @Config shadows tie this encoder to its input surfaces. Each canvas posted
        // on such a surface queues one 4096-byte zero frame, which the encoder passes through as
        // output.
        AndroidDevice.installVideoEncoder();
        // A validated Wi-Fi network and a WorkManager on a fresh database are in place before
        // recording starts.
        AndroidDevice.setNetwork(activity, NetworkCapabilities.TRANSPORT_WIFI);
        AndroidDevice.startWorkManager(activity);

        AtomicInteger uploaded = new AtomicInteger();
        // Recordings are looked for in AVClearView under the cache directory. When a recording
        // finishes, each file there is listed with its size, and .vtt files are printed indented.
        File recordings = new File(activity.getCacheDir(), "AVClearView");
        ClearViewCallbacks callbacks = new ClearViewCallbacks() {
            public void OnInitialised(String countryIso, String operator, String manufacturer, String model, int sdk, String version) {
                System.out.println("   OnInitialised(" + String.join(", ", countryIso, operator, manufacturer, model, "" + sdk, version) + ")");
            }
            public void OnRecordingStarted(String uuid) { System.out.println("   OnRecordingStarted " + uuid); }
            public void OnRecordingFinished(String uuid) {
                System.out.println("   OnRecordingFinished " + uuid);
                for (File file : recordings.listFiles()) {
                    System.out.println("      recorded " + file.getName() + " (" + file.length() + " bytes)");
                    if (file.getName().endsWith(".vtt")) {
                        try {
                            System.out.println("         " + new String(java.nio.file.Files.readAllBytes(file.toPath())).replace("\n", "\n         "));
                        } catch (java.io.IOException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
            // Counts uploads so the wait below can end once two uploads are reported.
            public void OnRecordingUploaded(String uuid) { System.out.println("   OnRecordingUploaded " + uuid); uploaded.incrementAndGet(); }
            public void OnRecordingFailed(String uuid, String message) { System.out.println("   OnRecordingFailed " + message); }
        };
        ClearViewManager clearView = new ClearViewManager(activity, callbacks, "dev-key", "project-key");
        controller.windowFocusChanged(true);
        // The game prepares at its scene's start and starts recording a little later.
        clearView.PrepareRecording("device-7", "session-1", 4, 2, 0, 512000, 15);
        // About 1.5 s of real time pass between prepare and start, with the looper stepped
        // meanwhile.
        long start = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(1500);
        runUntil(() -> System.nanoTime() > start);
        clearView.TryStartRecording();
        // A down at (40, 60) and an up at (80, 90) 50 ms later go to Unity's surface view; the
        // printed count shows how many were passed on.
        activity.findViewById(com.unity3d.player.R.id.unitySurfaceView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 60, 0));
        activity.findViewById(com.unity3d.player.R.id.unitySurfaceView).dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 80, 90, 0));
        runUntil(() -> uploaded.get() == 2);
        System.out.println("   touches passed on to Unity: " + activity.touchEventsReceived);
        // takeRequest returns null after 1 s with nothing queued, which ends the loop once every
        // recorded request is printed.
        for (RecordedRequest request; (request = server.takeRequest(1, TimeUnit.SECONDS)) != null; ) {
            System.out.println("   upload server received " + request.getMethod() + " " + request.getPath());
            Buffer body = request.getBody();
            String contentType = request.getHeader("Content-Type");
            if (contentType.startsWith("multipart/")) {
                // The boundary is the text after boundary=, whose nine characters the +9 skips:
                // for multipart/form-data; boundary=abc it is abc.
                try (MultipartReader parts = new MultipartReader(body, contentType.substring(contentType.indexOf("boundary=") + 9))) {
                    for (MultipartReader.Part part; (part = parts.nextPart()) != null; ) {
                        System.out.println("      part " + part.headers().get("Content-Disposition") + ", " + part.body().readByteArray().length + " bytes");
                    }
                }
            } else {
                System.out.println("      " + body.readUtf8());
            }
        }
        // Shutting the server down at the end keeps its port and threads from outliving the run.
        server.shutdown();
    }
}
