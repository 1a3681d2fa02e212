/*
 * Schedules local notifications for a Unity app through AlarmManager. Each Schedule method packs
 * the notification's data into a broadcast Intent aimed at AVNotificationsAlarmReceiver. It wraps
 * that Intent in a PendingIntent whose request code is the notification id, then sets a one-time
 * or repeating alarm at now plus a delay in seconds. Create must run first, because it fills the
 * activity, context, alarm manager and notification manager fields that the instance methods use;
 * the static overloads take a context and AlarmManager instead. Removal cancels both the shown
 * notification and the staged alarm by rebuilding a PendingIntent with the same id, and
 * FromNotification reports which notification id launched the activity.
 */
package com.sytera.avnotificationssdkandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

public class AVNotificationsManager
{
	/**
	 * Set only by Create, from the permission state at that moment; nothing here refreshes it if
	 * the user later grants or revokes the permission.
	 */
	public static boolean notificationPermission;
	
	/**
	 * These four fields stay null until Create runs, so calling any instance method that uses them
	 * before Create ends in a NullPointerException.
	 */
	private Activity unityActivity;
	private Context unityContext;
	private NotificationManagerCompat notificationManagerCompat;
	private AlarmManager alarmManager;
	
	public void Create()
	{
		Log(false, "Create()");
		// Requires the Unity activity to exist already; a null currentActivity makes the next line
		// throw.
		unityActivity = UnityPlayer.currentActivity;
		unityContext = unityActivity.getApplicationContext();
		alarmManager = (AlarmManager) unityContext.getSystemService(Context.ALARM_SERVICE);
		notificationManagerCompat = NotificationManagerCompat.from(unityContext);
		
		// Before API 33 posting notifications needs no runtime permission, so the flag is set to
		// true without a check.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU)
		{
			notificationPermission = true;
		}
		else
		{
			notificationPermission = ActivityCompat.checkSelfPermission(unityContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
		}
		
		new AVNotificationsAlarmReceiver();
	}
	
	public void CreateNotificationChannel(String channelId, String channelName, String channelDescription)
	{
		Log(false, "Creating Notification channel with id [" + channelId + "]");
		// Notification channels exist only from API 26; on older versions this method does
		// nothing.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			// Channels are created with high importance and public lock-screen visibility;
			// re-creating an existing id updates only its name and description, and the importance
			// keeps its first value.
			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
			channel.setDescription(channelDescription);
			channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

			notificationManagerCompat.createNotificationChannel(channel);
		}
	}
	
	public void CreateNotificationChannels(AVNotificationChannel[] channels)
	{
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			// Builds one platform channel per input entry and sends them all in a single call
			// below; an empty array creates nothing, and below API 26 the array is never read.
			NotificationChannel[] notificationChannels = new NotificationChannel[channels.length];
			for(int counter = 0; counter < channels.length; counter++)
			{
				Log(false, "Creating Notification channel with id [" + channels[counter].channelId + "]");
				notificationChannels[counter] = new NotificationChannel(channels[counter].channelId, channels[counter].channelName, NotificationManager.IMPORTANCE_HIGH);
				notificationChannels[counter].setDescription(channels[counter].channelDescription);
				notificationChannels[counter].setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			}
			notificationManagerCompat.createNotificationChannels(Arrays.asList(notificationChannels));
		}
	}

	public void ScheduleBasicNotification(String channelId, int notificationId, String title, String content, long triggerDelay)
	{
		Log(false, "Scheduling basic notification with id [" + channelId + "] and title [" + title + "]");
		// Type code 0 marks a basic notification; the image, countdown, static progress and
		// dynamic progress methods below use 1, 2, 3 and 4.
		Intent alarmIntent = CreateBasicAlarmIntent(0, channelId, notificationId, title, content);
		ScheduleOneTimeNotification(alarmIntent, notificationId, triggerDelay);
	}
	
	/**
	 * Static form for callers without a created manager: the context and AlarmManager are passed
	 * in, so Create need not have run.
	 */
	public static void ScheduleBasicNotification(Context context, AlarmManager alarmManager, String channelId, int notificationId, String title, String content, long triggerDelay)
	{
		Log(false, "Scheduling basic notification with id [" + channelId + "] and title [" + title + "]");
		Intent alarmIntent = CreateBasicAlarmIntent(context, 0, channelId, notificationId, title, content);
		ScheduleOneTimeNotification(context, alarmManager, alarmIntent, notificationId, triggerDelay);
	}

	public void ScheduleBasicNotificationRepeating(String channelId, int notificationId, String title, String content, long triggerDelay, double repeatIntervalDays)
	{
		Log(false, "Scheduling repeating basic notification with id [" + channelId + "] and title [" + title + "]");
		Intent alarmIntent = CreateBasicAlarmIntent(0, channelId, notificationId, title, content);
		ScheduleRepeatingNotification(alarmIntent, notificationId, triggerDelay, repeatIntervalDays);
	}
	
	public void ScheduleImageNotification(String channelId, int notificationId, String title, String content, long triggerDelay, String imagePath)
	{
		Log(false, "Scheduling image notification with id [" + channelId + "] and title [" + title + "]");
		Intent alarmIntent = CreateBasicAlarmIntent(1, channelId, notificationId, title, content);
		// Only the path string is stored in the intent; no file is read at scheduling time.
		alarmIntent.putExtra("Image", imagePath);
		ScheduleOneTimeNotification(alarmIntent, notificationId, triggerDelay);
	}

	public void ScheduleImageNotificationRepeating(String channelId, int notificationId, String title, String content, long triggerDelay, double repeatIntervalDays, String imagePath)
	{
		Log(false, "Scheduling repeating image notification with id [" + channelId + "] and title [" + title + "]");
		Intent alarmIntent = CreateBasicAlarmIntent(1, channelId, notificationId, title, content);
		alarmIntent.putExtra("Image", imagePath);
		ScheduleRepeatingNotification(alarmIntent, notificationId, triggerDelay, repeatIntervalDays);
	}
	
	public void ScheduleCountdownNotification(String channelId, int notificationId, String title, String content, long triggerDelay, long countdownLength, boolean removeNotificationAtEnd, String endContent)
	{
		Log(false, "Scheduling countdown notification with id [" + channelId + "] and title [" + title + "]");
		Intent alarmIntent = CreateBasicAlarmIntent(2, channelId, notificationId, title, content);
		// The countdown length, the completion flag and the completion text travel as extras; this
		// method only schedules them.
		alarmIntent.putExtra("Countdown", countdownLength);
		alarmIntent.putExtra("RemoveAtCompletion", removeNotificationAtEnd);
		alarmIntent.putExtra("ContentAtCompletion", endContent);
		ScheduleOneTimeNotification(alarmIntent, notificationId, triggerDelay);
	}
	
	public void ScheduleStaticProgressNotification(String channelId, int notificationId, String title, String content, long triggerDelay, float progress)
	{
		Log(false, "Scheduling static progress notification with id [" + channelId + "] and title [" + title + "]");
		Intent alarmIntent = CreateBasicAlarmIntent(3, channelId, notificationId, title, content);
		alarmIntent.putExtra("Progress", progress);
		ScheduleOneTimeNotification(alarmIntent, notificationId, triggerDelay);
	}
	
	public void ScheduleDynamicProgressNotification(String channelId, int notificationId, String title, String content, long triggerDelay, double duration, boolean removeNotificationAtEnd, String endContent)
	{
		Log(false, "Scheduling dynamic progress notification with id [" + notificationId + "] and title [" + title + "]");

		// Both timestamps are absolute wall-clock milliseconds: with triggerDelay 5 and duration
		// 30.5, start is now + 5000 and end is start + 30500, and the fraction survives because it
		// is multiplied before the cast.
		long startTimestamp = (System.currentTimeMillis() + (triggerDelay * 1000));
		long endTimestamp = (startTimestamp + (long)(duration * 1000));

		ScheduleDynamicProgressNotification(channelId, notificationId, title, content, triggerDelay, startTimestamp, endTimestamp, removeNotificationAtEnd, endContent);
	}
	
	public void ScheduleDynamicProgressNotification(String channelId, int notificationId, String title, String content, long triggerDelay, long startTimestamp, long endTimestamp, boolean removeNotificationAtEnd, String endContent)
	{
		// Instance route into the static scheduler, supplying the context and alarm manager set by
		// Create.
		ScheduleDynamicProgressNotification(unityContext, alarmManager, channelId, notificationId, title, content, triggerDelay, startTimestamp, endTimestamp, removeNotificationAtEnd, endContent);
	}
	
	/**
	 * Unlike the other types, dynamic progress builds its own PendingIntent and alarm here instead
	 * of using ScheduleOneTimeNotification, because the alarm type depends on the start timestamp.
	 */
	public static void ScheduleDynamicProgressNotification(Context context, AlarmManager alarmManager, String channelId, int notificationId, String title, String content, long triggerDelay, long startTimestamp, long endTimestamp, boolean removeNotificationAtEnd, String endContent)
	{
		Intent alarmIntent = CreateBasicAlarmIntent(context, 4, channelId, notificationId, title, content);
		alarmIntent.putExtra("ProgressStart", startTimestamp);
		alarmIntent.putExtra("ProgressEnd", endTimestamp);
		alarmIntent.putExtra("RemoveAtCompletion", removeNotificationAtEnd);
		alarmIntent.putExtra("ContentAtCompletion", endContent);
		
		PendingIntent alarmPendingIntent;
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			// The request code is the notification id, so scheduling the same id again overwrites
			// the earlier intent's extras, and AlarmManager replaces the earlier alarm.
			alarmPendingIntent = PendingIntent.getBroadcast(context, notificationId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		else
		{
			alarmPendingIntent = PendingIntent.getBroadcast(context, notificationId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// RTC, which does not wake the device, is chosen only when the start lies more than 100 ms
		// in the past and triggerDelay is at least 10 seconds; otherwise RTC_WAKEUP is used.
		// Through the duration overload the start is now + triggerDelay·1000, so with triggerDelay
		// 10 it is in the future and RTC_WAKEUP is chosen.
		boolean allowWhileIdle = (startTimestamp < (System.currentTimeMillis() - 100)) && triggerDelay >= 10;
		// From API 31 exact alarms need a user-granted permission; without it the code falls back
		// to the inexact set, which the system may delay.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms())
		{
			// The trigger time is recomputed from triggerDelay, not taken from startTimestamp.
			alarmManager.set(allowWhileIdle ? AlarmManager.RTC : AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (triggerDelay * 1000), alarmPendingIntent);
		}
		else
		{
			alarmManager.setExact(allowWhileIdle ? AlarmManager.RTC : AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (triggerDelay * 1000), alarmPendingIntent);
		}
	}
	
	public void RemoveNotification(int notificationId)
	{
		// Cancels the shown notification first and then the staged alarm, so the id is cleared
		// whether or not the alarm has already fired.
		notificationManagerCompat.cancel(notificationId);
		// No extras are needed: PendingIntent matching ignores extras and compares the target
		// component and the request code, so this bare intent finds the scheduled one.
		Intent alarmIntent = new Intent(unityActivity, AVNotificationsAlarmReceiver.class);
		RemoveStagedNotification(notificationId, alarmIntent);
	}
	
	public void RemoveNotifications(int[] notificationIDs)
	{
		// One intent serves every id because only the request code differs between them.
		Intent alarmIntent = new Intent(unityActivity, AVNotificationsAlarmReceiver.class);
		for(int id:notificationIDs)
		{
			notificationManagerCompat.cancel(id);
			RemoveStagedNotification(id, alarmIntent);
		}
	}
	
	public void RemoveAllNotifications()
	{
		notificationManagerCompat.cancelAll();
		Intent alarmIntent = new Intent(unityContext, AVNotificationsAlarmReceiver.class);
		// Only ids 0 to 99 are searched, so alarms scheduled with ids outside that range survive
		// this call, although every shown notification is cancelled above.
		for(int id = 0; id < 100; id++)
		{
			RemoveStagedNotification(id, alarmIntent);
		}
	}

	public int FromNotification()
	{
		// Reads the launching intent for the id extra under the same NotifId key that
		// CreateBasicAlarmIntent writes.
		Intent sourceIntent = unityActivity.getIntent();
		if(sourceIntent != null)
		{
			Bundle sourceIntentBundle = sourceIntent.getExtras();
			if(sourceIntentBundle != null && sourceIntentBundle.containsKey("NotifId"))
			{
				int notifId = sourceIntentBundle.getInt("NotifId");
				// Removing the extra makes a second call on the same intent return -1, so one tap
				// is not reported twice.
				unityActivity.getIntent().removeExtra("NotifId");
				return notifId;
			}
		}
		// -1 means the launching intent carried no notification id.
		return -1;
	}
	
	private void ScheduleOneTimeNotification(Intent alarmIntent, int notificationId, long triggerDelay)
	{
		ScheduleOneTimeNotification(unityContext, alarmManager, alarmIntent, notificationId, triggerDelay);
	}
	
	private static void ScheduleOneTimeNotification(Context context, AlarmManager alarmManager, Intent alarmIntent, int notificationId, long triggerDelay)
	{
		PendingIntent alarmPendingIntent;
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			// FLAG_IMMUTABLE exists from API 23 and a mutability flag is required from API 31;
			// FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with the same
			// id.
			alarmPendingIntent = PendingIntent.getBroadcast(context, notificationId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		else
		{
			alarmPendingIntent = PendingIntent.getBroadcast(context, notificationId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		// triggerDelay is in seconds: 60 gives now + 60000 ms. A zero or negative delay yields a
		// past time, which AlarmManager fires at once.
		long notificationTime = System.currentTimeMillis() + (triggerDelay * 1000);
		// java.time is available from API 26, so older devices skip only this log line; scheduling
		// is unaffected.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			java.time.Instant instant = java.time.Instant.ofEpochMilli(notificationTime);
			java.time.LocalDateTime time = java.time.LocalDateTime.ofInstant(instant, java.time.ZoneId.systemDefault());
			Log(false, "Setting notification [" + notificationId + "] to trigger at [" + time.toString() + "]");
		}
		// Same fallback as the dynamic progress path: without exact-alarm permission on API 31 and
		// later, an inexact alarm is set.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms())
		{
			alarmManager.set(AlarmManager.RTC_WAKEUP, notificationTime, alarmPendingIntent);
		}
		else
		{
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, notificationTime, alarmPendingIntent);
		}
	}
	
	private void ScheduleRepeatingNotification(Intent alarmIntent, int notificationId, long triggerDelay, double repeatIntervalDays)
	{
		PendingIntent alarmPendingIntent;
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			alarmPendingIntent = PendingIntent.getBroadcast(unityContext, notificationId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		else
		{
			alarmPendingIntent = PendingIntent.getBroadcast(unityContext, notificationId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		// Days become milliseconds: 0.5 days gives 43,200,000 ms, which is logged as 720 minutes.
		// The product 24*60*60*1000 is 86,400,000, which fits in an int before the double
		// multiply.
		long repeatInterval = (long)(repeatIntervalDays * (24 * 60 * 60 * 1000));
		long notificationTime = System.currentTimeMillis() + (triggerDelay * 1000);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			java.time.Instant instant = java.time.Instant.ofEpochMilli(notificationTime);
			java.time.LocalDateTime time = java.time.LocalDateTime.ofInstant(instant, java.time.ZoneId.systemDefault());
			Log(false, "Setting Repeating notification [" + notificationId + "] to trigger at [" + time.toString() + "] and repeat every [" + Math.round(repeatInterval / 1000.0 / 60.0) + "] minutes");
		}
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms())
		{
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, notificationTime, repeatInterval, alarmPendingIntent);
		}
		else
		{
			// From API 19 the platform also treats setRepeating as inexact, so both branches can
			// drift.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, notificationTime, repeatInterval, alarmPendingIntent);
		}
	}
	
	private Intent CreateBasicAlarmIntent(int notificationType, String channelId, int notificationId, String title, String content)
	{
		return CreateBasicAlarmIntent(unityContext, notificationType, channelId, notificationId, title, content);
	}
	
	private static Intent CreateBasicAlarmIntent(Context context, int notificationType, String channelId, int notificationId, String title, String content)
	{
		return CreateBasicAlarmIntent(context, notificationType, channelId, notificationId, title, content, -1);
	}
	
	/**
	 * Writes the extras every notification type shares: Type, ChannelId, NotifId, Title, Content
	 * and Category. Every caller shown passes category -1.
	 */
	private static Intent CreateBasicAlarmIntent(Context context, int notificationType, String channelId, int notificationId, String title, String content, int category)
	{
		return new Intent(context, AVNotificationsAlarmReceiver.class)
				.putExtra("Type", notificationType)
				.putExtra("ChannelId", channelId)
				.putExtra("NotifId", notificationId)
				.putExtra("Title", title)
				.putExtra("Content", content)
				.putExtra("Category", category);
	}

	/**
	 * Rebuilds a PendingIntent matching the scheduled one by id and cancels its alarm; if none
	 * existed, getBroadcast creates one and the cancel has nothing to remove. Any exception is
	 * swallowed, so removal never fails the caller.
	 */
	private void RemoveStagedNotification(int notificationId, Intent alarmIntent)
	{
		try
		{
			PendingIntent foundIntent;
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			{
				foundIntent = PendingIntent.getBroadcast(unityContext, notificationId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			}
			else
			{
				foundIntent = PendingIntent.getBroadcast(unityContext, notificationId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			alarmManager.cancel(foundIntent);
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Writes to logcat under the tag AVNotifications/Native, as an error when isError is true and
	 * as info otherwise.
	 */
	public static void Log(boolean isError, String logMessage)
	{
		if(isError)
		{
			// Log.e here resolves to android.util.Log, because a qualified name refers to the
			// imported class and not to this method.
			Log.e("AVNotifications/Native", logMessage);
		}
		else
		{
			Log.i("AVNotifications/Native", logMessage);
		}
	}
}
