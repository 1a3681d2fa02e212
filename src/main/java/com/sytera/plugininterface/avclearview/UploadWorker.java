/*
 * Runs as a WorkManager job that uploads a finished recording. When a Wi-Fi or cellular network is
 * active, it reads keys, file paths and a recording timestamp from its input Data. If less than a
 * day has passed since that timestamp, it asks WebRequests to confirm the pending upload, upload
 * the subtitles and upload the video, in that order; otherwise it reports the session as failed.
 * Without such a network it returns retry, so WorkManager runs it again later.
 */
package com.sytera.plugininterface.avclearview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;
import java.util.Date;

public class UploadWorker extends Worker
{
	/**
	 * Keys into the worker's input Data; whoever enqueues the work must use these exact strings.
	 */
	public final static String DeveloperKey = "DeveloperKey";
	public final static String ProjectKey = "ProjectKey";
	public final static String SessionKey = "SessionId";
	public final static String DeviceKey = "DeviceId";
	public final static String FilePathKey = "filePath";
	public final static String UuidKey = "videoUUID";
	public final static String VttPathKey = "vttPath";
	public final static String FinalKey = "FinalUpload";
	public final static String TimestampKey = "Timestamp";
	
	/**
	 * Immutable bundle of the session identifiers and the final flag, which WebRequests writes
	 * into its JSON bodies.
	 */
	public static class UploadInfo
	{
		public final String developerKey;
		public final String projectKey;
		public final String sessionId;
		public final String deviceId;
		public final boolean finalUpload;

		public UploadInfo(String inDeveloperKey, String inProjectKey, String inSessionId, String inDeviceId, boolean inFinalUpload)
		{
			developerKey = inDeveloperKey;
			projectKey = inProjectKey;
			sessionId = inSessionId;
			deviceId = inDeviceId;
			finalUpload = inFinalUpload;
		}
	}
	
	public UploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
	{
		super(context, workerParams);
	}
	
	@NonNull
	@Override
	public Result doWork()
	{
		if(IsInternetAvailable())
		{
			Log.i("AVClearView/Native", "UploadWorker.doWork with Internet available!");
			
			Data inputData = getInputData();
			// A missing timestamp defaults to 0, the epoch, so the one-day window has long passed
			// and the failure branch runs.
			long inputTimestamp = inputData.getLong(TimestampKey, 0);
			Calendar deleteDate = Calendar.getInstance();
			deleteDate.setTime(new Date(inputTimestamp));
			// The upload window ends one day after the timestamp: for a recording made at 10:00 on
			// one day, uploads run until 10:00 the next day and fail after that.
			deleteDate.add(Calendar.DAY_OF_MONTH, 1);
			Calendar currentDate = Calendar.getInstance();
			currentDate.setTime(new Date());
			
			// A missing flag counts as the final upload.
			boolean finalUpload = inputData.getBoolean(FinalKey, true);
			UploadInfo uploadInfo = new UploadInfo(inputData.getString(DeveloperKey),
					inputData.getString(ProjectKey),
					inputData.getString(SessionKey),
					inputData.getString(DeviceKey),
					finalUpload);
			
			if(currentDate.before(deleteDate))
			{
				WebRequests.ConfirmCompletePendingUpload(uploadInfo);
				WebRequests.UploadSubtitles(inputData.getString(VttPathKey));
				WebRequests.UploadRecording(inputData.getString(FilePathKey), inputData.getString(UuidKey), uploadInfo);
			}
			else
			{
				Log.e("AVClearView/Native", "Cannot upload file! Too much time has passed since recording has ended");
				WebRequests.SessionFailed(uploadInfo, "UploadWorker - Too much time has passed!");
			}
			
			// Both branches return success, so a failed request inside them does not make
			// WorkManager retry this job.
			return Result.success();
		}
		
		Log.i("AVClearView/Native", "UploadWorker.doWork does not have internet!");
		return Result.retry();
	}
	
	private boolean IsInternetAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm != null)
		{
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			{
				NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
				// Only Wi-Fi or cellular transports count, so, for example, an Ethernet-only
				// network reports no internet here.
				return networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
			}
			else
			{
				// Before API 23 the older NetworkInfo check is used, which accepts any connected
				// network type.
				@SuppressWarnings("deprecation") NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				return networkInfo != null && networkInfo.isConnected();
			}
		}
		
		return false;
	}
}
