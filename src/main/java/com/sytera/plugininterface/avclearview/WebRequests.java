/*
 * Sends recording-upload traffic through one shared OkHttpClient, and each call blocks until its
 * response arrives, so callers must run off the main thread. Session reports are small JSON bodies
 * assembled by the AddJsonEntry helpers, and file uploads are multipart forms sent to the upload
 * endpoint. Exceptions from executing a request are caught and logged rather than thrown.
 * UploadRecording turns each failure into a SessionFailed report, and each success into an
 * UploadComplete report followed by the OnRecordingUploaded callback. An uploaded file that still
 * exists is deleted afterwards, whatever the response was.
 */
package com.sytera.plugininterface.avclearview;

import android.util.Log;

import java.io.File;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WebRequests
{
	/**
	 * The endpoints are a setting: the system properties "avclearview.api" and "avclearview.upload"
	 * point them at another server, read at each request; the given addresses are the defaults.
	 */
	private static String ApiEndpoint() { return System.getProperty("avclearview.api", "https://api.example"); }
	private static String UploadEndpoint() { return System.getProperty("avclearview.upload", "https://upload.example/upload"); }
	/**
	 * Content types: JSON for session reports, plain text for the subtitles file and MP4 for the
	 * video.
	 */
	private final static MediaType ContentTypeJSON = MediaType.get("application/json");
	private final static MediaType ContentTypePlainText = MediaType.get("text/plain");
	private final static MediaType ContentTypeVideo = MediaType.get("video/mp4");
	
	/**
	 * One client serves every request, so all requests share its connection pool.
	 */
	private final static OkHttpClient webClient = new OkHttpClient();
	
	public static void ConfirmCompletePendingUpload(UploadWorker.UploadInfo uploadInfo)
	{
		// Example body: {"developer":"d","project":"p","device":"x","session":"s"}. Only the last
		// entry passes false, so no comma trails before the closing brace.
		String json = "{";
		json += AddJsonEntry("developer", uploadInfo.developerKey, true);
		json += AddJsonEntry("project", uploadInfo.projectKey, true);
		json += AddJsonEntry("device", uploadInfo.deviceId, true);
		json += AddJsonEntry("session", uploadInfo.sessionId, false);
		json += "}";

		RequestBody body = RequestBody.create(json, ContentTypeJSON);
		Request request = new Request.Builder()
				.url(ApiEndpoint() + "/device/session/pendingFiles")
				.post(body)
				.build();
		
		// execute blocks until the response arrives, and try-with-resources closes it, releasing
		// the connection even when the status is an error.
		try(Response response = webClient.newCall(request).execute())
		{
			if(response.isSuccessful())
			{
				Log.i("AVClearView/Native", "Confirmed complete, pending upload.");
			}
			else
			{
				Log.e("AVClearView/Native", "ConfirmedComplete request failed! Response = " + response);
			}
		}
		catch(Exception e)
		{
			Log.e("AVClearView/Native", "ConfirmedComplete request failed! Exception = " + e.getMessage());
		}
	}
	
	public static void UploadSubtitles(String filePath)
	{
		// A null or empty path, or one that is not an existing regular file, is only logged;
		// unlike the video path, it reports no session failure.
		if(filePath != null && !filePath.isEmpty())
		{
			File file = new File(filePath);
			if(file.exists() && file.isFile())
			{
				Log.i("AVClearView/Native", "Beginning upload of subtitles file: " + filePath);
				// The form file name is the path from its last slash onward, so /cache/clip.vtt
				// sends /clip.vtt.
				RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
						.addFormDataPart("video", filePath.substring(filePath.lastIndexOf("/")), RequestBody.create(file, ContentTypePlainText))
						.build();
				
				Request request = new Request.Builder()
						.url(UploadEndpoint())
						.addHeader("X-API-KEY", "YOUR_API_KEY")
						.post(requestBody)
						.build();
				
				try(Response response = webClient.newCall(request).execute())
				{
					if(response.isSuccessful())
					{
						Log.i("AVClearView/Native", "Uploaded subtitles!");
					}
					else
					{
						Log.e("AVClearView/Native", "UploadSubtitles request failed! Response = " + response);
					}
				}
				catch(Exception e)
				{
					Log.e("AVClearView/Native", "UploadSubtitles request failed! Exception = " + e.getMessage());
				}
				
				// The file is deleted after the attempt whatever the outcome, so a failed
				// subtitles upload is not tried again with this file.
				try
				{
					File cachedFile = new File(filePath);
					if(cachedFile.exists() && cachedFile.isFile())
					{
						boolean success = cachedFile.delete();
						Log.i("AVClearView/Native",  "Uploaded subtitles file deleted = " + success);
					}
					else
					{
						Log.i("AVClearView/Native", "Could not delete cached subtitles file! File does not exist or is not a file!");
					}
				}
				catch (Exception e)
				{
					Log.e("AVClearView/Native", "Could not delete cached subtitles file! Message: " + e.getMessage());
				}
			}
			else
			{
				Log.e("AVClearView/Native", "Cannot upload subtitles, file does not exist!");
			}
		}
		else
		{
			Log.e("AVClearView/Native", "Cannot upload subtitles, filePath is empty!");
		}
	}
	
	public static void UploadRecording(String filePath, String videoUUID, UploadWorker.UploadInfo uploadInfo)
	{
		if(filePath != null && !filePath.isEmpty())
		{
			File file = new File(filePath);
			if(file.exists() && file.isFile())
			{
				Log.i("AVClearView/Native", "Beginning upload of video file: " + filePath);
				RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
						.addFormDataPart("video", filePath.substring(filePath.lastIndexOf("/")), RequestBody.create(file, ContentTypeVideo))
						.build();
				
				Request request = new Request.Builder()
						.url(UploadEndpoint())
						.addHeader("X-API-KEY", "YOUR_API_KEY")
						.post(requestBody)
						.build();
				
				try(Response response = webClient.newCall(request).execute())
				{
					if(response.isSuccessful())
					{
						Log.i("AVClearView/Native", "Uploaded video!");
						// On success the session is first reported complete, and only then is the
						// host told through the callback.
						UploadComplete(uploadInfo);
						
						// The callback runs only while a ClearViewManager instance exists; the
						// upload and the completion report do not depend on it.
						if(ClearViewManager.instance != null)
						{
							ClearViewManager.instance.callbacks.OnRecordingUploaded(videoUUID);
						}
					}
					else
					{
						Log.e("AVClearView/Native", "UploadVideo request failed! Response = " + response);
						// A non-success status such as 500 is reported to the server as a session
						// failure carrying that code.
						SessionFailed(uploadInfo, "UploadRecording - Request failed! Code: " + response.code());
					}
				}
				catch(Exception e)
				{
					Log.e("AVClearView/Native", "UploadVideo request failed! Exception = " + e.getMessage());
					SessionFailed(uploadInfo, "UploadRecording - Request failed! Exception: " + e.getMessage());
				}
				
				// As with subtitles, the video is deleted whether the upload succeeded or not.
				try
				{
					File cachedFile = new File(filePath);
					if(cachedFile.exists() && cachedFile.isFile())
					{
						boolean success = cachedFile.delete();
						Log.i("AVClearView/Native",  "Uploaded video file deleted = " + success);
					}
					else
					{
						Log.i("AVClearView/Native", "Could not delete cached video file! File does not exist or is not a file!");
					}
				}
				catch (Exception e)
				{
					Log.e("AVClearView/Native", "Could not delete cached video file! Message: " + e.getMessage());
				}
			}
			else
			{
				// A missing file, like an empty path below, is reported as a failed session.
				Log.i("AVClearView/Native", "Cannot upload video, file does not exist!");
				SessionFailed(uploadInfo, "UploadRecording - File does not exist!");
			}
		}
		else
		{
			Log.e("AVClearView/Native", "Cannot upload video, filePath is empty!");
			SessionFailed(uploadInfo, "UploadRecording - FilePath is empty!");
		}
	}
	
	private static void UploadComplete(UploadWorker.UploadInfo uploadInfo)
	{
		String json = "{";
		json += AddJsonEntry("developer", uploadInfo.developerKey, true);
		json += AddJsonEntry("project", uploadInfo.projectKey, true);
		json += AddJsonEntry("device", uploadInfo.deviceId, true);
		json += AddJsonEntry("session", uploadInfo.sessionId, true);
		// final is written as an unquoted JSON boolean, while the other entries are strings.
		json += AddJsonEntry("final", uploadInfo.finalUpload, false);
		json += "}";
		
		RequestBody body = RequestBody.create(json, ContentTypeJSON);
		Request request = new Request.Builder()
				.url(ApiEndpoint() + "/device/session/complete")
				.post(body)
				.build();
		
		try(Response response = webClient.newCall(request).execute())
		{
			if(response.isSuccessful())
			{
				Log.i("AVClearView/Native", "UploadComplete success!");
			}
			else
			{
				Log.e("AVClearView/Native", "UploadComplete request failed! Response = " + response);
			}
		}
		catch(Exception e)
		{
			Log.e("AVClearView/Native", "UploadComplete request failed! Exception = " + e.getMessage());
		}
	}

	/**
	 * Reports a failed session with a free-text reason; the reason goes through the same escaping
	 * as the other values, so quotes in an exception message keep the JSON valid.
	 */
	public static void SessionFailed(UploadWorker.UploadInfo uploadInfo, String reason)
	{
		String json = "{";
		json += AddJsonEntry("developer", uploadInfo.developerKey, true);
		json += AddJsonEntry("project", uploadInfo.projectKey, true);
		json += AddJsonEntry("device", uploadInfo.deviceId, true);
		json += AddJsonEntry("session", uploadInfo.sessionId, true);
		json += AddJsonEntry("reason", reason, false);
		json += "}";

		RequestBody body = RequestBody.create(json, ContentTypeJSON);
		Request request = new Request.Builder()
				.url(ApiEndpoint() + "/device/session/failed")
				.post(body)
				.build();

		try(Response response = webClient.newCall(request).execute())
		{
			if(response.isSuccessful())
			{
				Log.i("AVClearView/Native", "UploadComplete success!");
			}
			else
			{
				Log.e("AVClearView/Native", "UploadComplete request failed! Response = " + response);
			}
		}
		catch(Exception e)
		{
			Log.e("AVClearView/Native", "UploadComplete request failed! Exception = " + e.getMessage());
		}
	}
	
	/**
	 * Formats one quoted string entry. A null value becomes the text null inside quotes, not a
	 * JSON null. For example, key title, value a"b and addComma true give "title":"a\"b" followed
	 * by a comma.
	 */
	private static String AddJsonEntry(String key, String value, boolean addComma)
	{
		// Escape characters that would otherwise break out of the JSON string
		String escapedValue = value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
		return String.format(Locale.UK, "\"%s\":\"%s\"%s",
				key, escapedValue, addComma ? "," : "");
	}
	
	/**
	 * Writes true or false unquoted; for example, "final":true with no comma when addComma is
	 * false.
	 */
	private static String AddJsonEntry(String key, boolean value, boolean addComma)
	{
		return String.format(Locale.UK, "\"%s\":%s%s",
				key, value ? "true" : "false", addComma ? "," : "");
	}
}
