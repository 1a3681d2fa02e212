/*
 * Turns an alarm that AVNotificationsManager scheduled into a posted notification. onReceive reads
 * the notification's fields from the intent extras and builds a common base in CreateBuilder. It
 * then adds what the "Type" extra asks for: 1 a picture, 2 a countdown, 3 a fixed progress bar and
 * 4 a moving progress bar. Any other type stays a plain notification. A countdown that is not
 * removed schedules its end content through AVNotificationsManager, and a moving bar schedules its
 * own next update until its end time passes.
 */
package com.sytera.avnotificationssdkandroid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Shows the notification that an AVNotificationsManager alarm carries in its extras, under the id
 * "NotifId" on the channel "ChannelId". Tapping it opens the game's launcher activity with the
 * "NotifId" extra that FromNotification reads.
 */
public class AVNotificationsAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A missing "Type" reads as 0, which matches no branch below and gives a plain
		// notification.
		int notificationType = intent.getIntExtra("Type", 0);
		String channelId = intent.getStringExtra("ChannelId");
		// The id is both the notification id and the content intent's request code in
		// CreateBuilder, so a later post under the same id replaces the earlier one.
		int notificationId = intent.getIntExtra("NotifId", 0);
		String title = intent.getStringExtra("Title");
		String content = intent.getStringExtra("Content");
		boolean removeAtCompletion = intent.getBooleanExtra("RemoveAtCompletion", false);
		String contentAtCompletion = intent.getStringExtra("ContentAtCompletion");
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		AVNotificationsManager.Log(false, "Showing notification [" + notificationId + "] of type [" + notificationType + "]");
		
		NotificationCompat.Builder builder = CreateBuilder(context, channelId, notificationId, title, content);
		if(notificationType == 1)
		{
			// A path that does not decode leaves it a basic notification.
			Bitmap image = BitmapFactory.decodeFile(intent.getStringExtra("Image"));
			if(image != null)
			{
				builder.setLargeIcon(image).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image));
			}
		}
		else if(notificationType == 2)
		{
			// "Countdown" is in seconds, so 30 gives 30000 ms.
			long countdownMillis = intent.getLongExtra("Countdown", 0) * 1000;
			// The chronometer counts down to the end time, now plus the countdown.
			builder.setUsesChronometer(true).setChronometerCountDown(true).setWhen(System.currentTimeMillis() + countdownMillis);
			if(removeAtCompletion)
			{
				// The system removes the notification once the same span has passed.
				builder.setTimeoutAfter(countdownMillis);
			}
			else
			{
				// The end content replaces the countdown under the same id when it runs out.
				AVNotificationsManager.ScheduleBasicNotification(context, alarmManager, channelId, notificationId, title, contentAtCompletion, countdownMillis / 1000);
			}
		}
		else if(notificationType == 3)
		{
			// "Progress" is a fraction of the maximum 100, truncated: 0.4 gives 40 and 0.999 gives
			// 99.
			builder.setProgress(100, (int)(intent.getFloatExtra("Progress", 0) * 100), false);
		}
		else if(notificationType == 4)
		{
			// Both are wall-clock milliseconds, compared below with System.currentTimeMillis.
			long progressStart = intent.getLongExtra("ProgressStart", 0);
			long progressEnd = intent.getLongExtra("ProgressEnd", 0);
			long now = System.currentTimeMillis();
			if(now >= progressEnd)
			{
				if(removeAtCompletion)
				{
					// Returning before notify posts nothing and schedules no further update, which
					// ends the chain.
					NotificationManagerCompat.from(context).cancel(notificationId);
					return;
				}
				// No setProgress here, so the last post shows the end content without a bar and
				// nothing more is scheduled.
				builder.setContentText(contentAtCompletion);
			}
			else
			{
				// Math.max gives 0 before the start. A start 100 s ago and an end 100 s ahead give
				// 0.5, shown as 50.
				float progress = Math.max(0f, (now - progressStart) / (float)(progressEnd - progressStart));
				// setOnlyAlertOnce keeps each repeated update under this id from alerting again.
				builder.setProgress(100, (int)(progress * 100), false).setOnlyAlertOnce(true);
				// The next update comes when the bar has moved by 1%, at least a second later and
				// no later than the end.
				long nextUpdateDelay = Math.min(Math.max(1, (progressEnd - progressStart) / 100000), (progressEnd - now + 999) / 1000);
				// The original start and end go forward unchanged, so every update measures
				// against the same span.
				AVNotificationsManager.ScheduleDynamicProgressNotification(context, alarmManager, channelId, notificationId, title, content, nextUpdateDelay, progressStart, progressEnd, removeAtCompletion, contentAtCompletion);
			}
		}
		
		NotificationManagerCompat.from(context).notify(notificationId, builder.build());
	}
	
	private static NotificationCompat.Builder CreateBuilder(Context context, String channelId, int notificationId, String title, String content)
	{
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// FromNotification later reads this extra from the launch intent.
		launchIntent.putExtra("NotifId", notificationId);
		// FLAG_UPDATE_CURRENT puts the newest extras into an existing PendingIntent with the same
		// request code.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		return new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName()))
				.setContentTitle(title)
				.setContentText(content)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
	}
}
