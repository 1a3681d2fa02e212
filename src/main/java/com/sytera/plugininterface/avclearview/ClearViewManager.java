/*
 * Records the activity's game surface into chunked MP4 files with a WebVTT track of measured frame
 * rates, and queues an upload work request for each finished chunk. The constructor hooks window
 * focus and activity lifecycle callbacks, which set the focus, pause and stop flags.
 * PrepareRecording finds the surface view, picks an encoder and opens the encoder and muxer;
 * TryStartRecording then starts a background thread and the capture loop, so each start needs a
 * successful prepare first. Each frame is copied off the surface with PixelCopy, drawn with
 * banners and touch trails onto the encoder's input surface, and the encoded output is written to
 * the muxer, while a main-looper loop measures frame rate for the subtitles. StopRecording
 * finalises both files, enqueues the upload and, while recording time remains, prepares and starts
 * the next chunk.
 */
package com.sytera.plugininterface.avclearview;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The constructor stores each new manager in the static instance, and TouchEvent reads the touch
 * cooldown through that field.
 */
public class ClearViewManager {
    public static ClearViewManager instance;
    public static final String LogTag = "AVClearView/Native";
	public final ClearViewCallbacks callbacks;
	private final String projectKey, developerKey;
	private String sessionId, deviceId;
	private final Activity unityActivity;
	private Handler mainLoopHandler;
	/**
	 * Seconds gathered since the last frame-rate sample; Update resets it to 0 once it reaches one
	 * second.
	 */
	private float fpsTimeWaited;
	/**
	 * isSurfaceFocused follows window focus and the activity's resume and pause, isSurfaceValid
	 * follows the SurfaceHolder callbacks, and pauseRecording is set when the last started
	 * activity to stop is this one and cleared when it resumes.
	 */
	private boolean isSurfaceFocused, isSurfaceValid, pauseRecording;
	private int framesLooped;
	/**
	 * A null value tells Update to restart its measurement, so time spent unfocused or paused is
	 * not counted toward a sample.
	 */
	private AtomicLong lastFrameTime;
	private SurfaceView unitySurfaceView;
	private boolean isRecording;
	/**
	 * Set by Update once per measured second and cleared by DrawSubtitles, so at most one cue is
	 * added per sample.
	 */
	private boolean drawNewFpsSubtitle;
	private UUID videoUuid;
	private Surface inputSurface;
	private MediaMuxer mediaMuxer;
	private MediaCodec videoEncoder;
	/**
	 * -1 means no track has been added yet, so the muxer has not been started.
	 */
	private int videoTrackIndex;
	private long recordingStartTime;
	private HandlerThread pixelCopyThread;
	private Handler pixelCopyHandler;
	private String currentRecordingFilePath, currentSubtitlesFilePath;
	/**
	 * Holds the whole subtitle file in memory; it is only written to disk in StopRecording.
	 */
	private String vttString;
	private long lastSubtitleUpdate;
	private boolean hasStartedSubtitle;
	/**
	 * Lengths are in seconds: CheckForMaxLengthOrKeepGoing compares elapsed time with chunkTime,
	 * and StopRecording adds chunkTime to timeRecorded and compares the sum with
	 * maxRecordingLength.
	 */
	private int timeRecorded, maxRecordingLength, chunkTime, stopRecordingMode, bitRate, framesPerSecond;
	private boolean hasPrepared;
	private String overlaidActivityName = "";
	/**
	 * These start at 100000 and -1 so the first sample replaces both; only Update changes them
	 * after construction.
	 */
	private float measuredFpsLowest, measuredFpsHighest;
	private float measuredFps;
	/**
	 * Counts started activities that have not stopped yet; onActivityStopped pauses recording only
	 * when this reaches 0.
	 */
	private int activitiesOpen;
	/**
	 * The last captured frame, which is encoded again while capture is paused so the video keeps
	 * advancing.
	 */
	private Bitmap cachedBitmap;
	
	/**
	 * The checks rely on the numeric order of these values. The caller's stopRecordingMode acts as
	 * a threshold: 2 stops on pause and on stop, 1 only on stop, and 0 on neither. StopRecording
	 * chains a further chunk only when the trigger is below 0.
	 */
	private static final int StopRecordingModeChunkComplete = -1;
	private static final int StopRecordingModeAtMaxLength = 0;
	private static final int StopRecordingModeOnSurfaceDestroyed = 1;
	private static final int StopRecordingModeOnFocusLost = 2;
	
	/**
	 * Alpha 180 of 255 keeps the touch marks partly see-through over the frame.
	 */
	private final int touchColourGreen = Color.argb(180, 0, 255, 0);
	private final int touchColourRed = Color.argb(180, 255, 0, 0);
	/**
	 * -1 marks both as unset: touchRadius is computed on the first touch drawn, and
	 * touchFrameCooldown is set by PrepareRecording.
	 */
	private int touchRadius, touchFrameCooldown;
	
	/**
	 * Written by the main-thread touch listener and read and pruned by the frame drawing code;
	 * both sides lock on this list.
	 */
	private final ArrayList<TouchEvent> touchEventsList = new ArrayList<>();
	/**
	 * Stays null when the lookup fails, and then touches are no longer passed on after the
	 * listener consumes them.
	 */
	private Method unityPlayerActivityTouch = null;
	private Paint touchPaint = null;

	
	/**
	 * Sets the defaults, registers the focus and lifecycle hooks, looks up the touch forwarder,
	 * reads telephony details, and calls OnInitialised before returning.
	 */
	public ClearViewManager(Activity unityActivity, ClearViewCallbacks callbacks, String devKey, String projKey){
		this.touchRadius = -1;
		this.framesPerSecond = 15;
		this.touchFrameCooldown = -1;
		this.bitRate = 512000;
		this.videoTrackIndex = -1;
		
		instance = this;
		this.unityActivity = unityActivity;
		this.callbacks = callbacks;
		this.developerKey = devKey;
		this.projectKey = projKey;
		this.measuredFpsLowest = 100000f;
		this.measuredFpsHighest = -1f;
		
		// Window focus changes only update the flag; they never stop a recording.
		final ViewTreeObserver.OnWindowFocusChangeListener windowFocusChangeCallback = new ViewTreeObserver.OnWindowFocusChangeListener() {
			@Override
			public void onWindowFocusChanged(boolean isNowInFocus) { isSurfaceFocused = isNowInFocus;
				Log.i(ClearViewManager.LogTag, "============================\nOnWindowFocus "+isNowInFocus);
			}
		};
		
		unityActivity.getWindow().getDecorView().getRootView().getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusChangeCallback);

		// Starting at 1 counts the passed activity as already started. Each later start adds one
		// and each stop removes one, so the count reaches 0 only after every started activity has
		// stopped.
		this.activitiesOpen = 1;
		
		unityActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				Log.i(ClearViewManager.LogTag, "----------\nonActivityCreated: "+activity.getLocalClassName()+"\n----------");
			}

			@Override
			public void onActivityStarted(Activity activity) {
				Log.i(ClearViewManager.LogTag, "----------\nonActivityStarted: "+activity.getLocalClassName()+"\n----------");
				// Remembers which other activity came in front, so the Paused or Lost Focus banner
				// can name it.
				if(activity != ClearViewManager.this.unityActivity){ overlaidActivityName = activity.getLocalClassName();}
				activitiesOpen++;
			}

			@Override
			public void onActivityResumed(Activity activity) {
				Log.i(ClearViewManager.LogTag, "----------\nonActivityResumed: "+activity.getLocalClassName()+"\n----------");
				// Resuming this activity clears the pause and the overlay name, so capture goes
				// back to live frames.
				if(activity == ClearViewManager.this.unityActivity){ isSurfaceFocused = true; pauseRecording = false; overlaidActivityName = ""; }
			}

			@Override
			public void onActivityPaused(Activity activity) {
				Log.i(ClearViewManager.LogTag, "----------\nonActivityPaused: "+activity.getLocalClassName()+"\n----------");
				if(activity == ClearViewManager.this.unityActivity){
					isSurfaceFocused = false;
					// Only a stopRecordingMode of 2 or more ends a recording on pause; lower modes
					// keep encoding the frozen frame under a Lost Focus banner.
					if(isRecording && stopRecordingMode >= StopRecordingModeOnFocusLost){ Log.i(ClearViewManager.LogTag, "Stopping recording! StopRecordMode >= OnFocusLost"); StopRecording(StopRecordingModeOnFocusLost); }
				}
			}

			@Override
			public void onActivityStopped(Activity activity) {
				Log.i(ClearViewManager.LogTag, "----------\nonActivityStopped: "+activity.getLocalClassName()+"\n----------");
				activitiesOpen--;
				// Example: an overlay activity starts (count 2), then this activity stops (count
				// 1), and nothing happens. The pause applies only when the count falls to 0 on
				// this activity's own stop.
				if(isRecording && activitiesOpen <= 0){
					if(activity == ClearViewManager.this.unityActivity){ pauseRecording = true; if(stopRecordingMode >= StopRecordingModeOnSurfaceDestroyed){ Log.i(ClearViewManager.LogTag, "Stopping recording! StopRecordMode >= OnSurfaceDestroyed"); StopRecording(StopRecordingModeOnSurfaceDestroyed); } }
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				Log.i(ClearViewManager.LogTag, "----------\nonActivitySaveInstanceState: "+activity.getLocalClassName()+"\n----------");
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				Log.i(ClearViewManager.LogTag, "----------\nonActivityDestroyed: "+activity.getLocalClassName()+"\n----------");
			}
		});
		
		try {
			// Looked up by name so touches can be passed on to the activity after the surface
			// listener consumes them.
			Class<?> unityPlayerActivityClass = Class.forName("com.unity3d.player.UnityPlayerActivity");
			unityPlayerActivityTouch = unityPlayerActivityClass.getMethod("onTouchEvent", MotionEvent.class);
		} catch (ClassNotFoundException ignored) {
			Log.e(ClearViewManager.LogTag, "Cannot find UnityPlayerActivity class!");
		} catch (NoSuchMethodException ignored) {
			Log.e(ClearViewManager.LogTag, "Cannot find UnityPlayerActivity.onTouchEvent Method!");
		}
		
		// Both values stay empty when the device lacks telephony or a query throws.
		String countryIso = "", simOperatorName = "";
		if(this.unityActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)){
			TelephonyManager telMgr = (TelephonyManager) this.unityActivity.getSystemService(Context.TELEPHONY_SERVICE);
			try{ countryIso = telMgr.getNetworkCountryIso(); }catch(Exception e){ Log.i(LogTag, "Can't get Country ISO"); }
			try{ simOperatorName = telMgr.getSimOperatorName(); }catch(Exception e){ Log.i(LogTag, "Can't get Sim Operator Name"); }
		}
			
		this.callbacks.OnInitialised(countryIso, simOperatorName, Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT, BuildConfig.CLEARVIEW_SDK_VERSION);
	}
	
	/**
	 * Opens the encoder and muxer for one chunk; hasPrepared is true only if every step succeeds.
	 * Each call makes a new videoUuid and new file names, so every chunk is reported and uploaded
	 * under its own id.
	 */
	public void PrepareRecording(String devId, String sessId, int videoLengthMax, int videoLengthChunk, int stopRecordMode, int videoBitRate, int videoFramesPerSecond) {
		videoUuid = UUID.randomUUID();
		hasPrepared = false;
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			Log.e(LogTag, "Recording unavailable on this OS Version. Requires Android 7.0 or higher!");
			this.callbacks.OnRecordingFailed(videoUuid.toString(), "Android API Level too low. Requires API " + Build.VERSION_CODES.N + ". Device API = " + Build.VERSION.SDK_INT);
			return;
		}

		this.deviceId = devId;
		this.sessionId = sessId;
		this.maxRecordingLength = videoLengthMax;
		this.chunkTime = videoLengthChunk;
		this.stopRecordingMode = stopRecordMode;
		this.bitRate = videoBitRate;
		this.framesPerSecond = videoFramesPerSecond;
		// Example: 15 fps gives 15 / 2 + 1 = 8, so a released touch stays visible for 8 drawn
		// frames, about half a second.
		this.touchFrameCooldown = (framesPerSecond / 2) + 1;

		Log.i(LogTag, "Preparing recording with settings: Length = "+maxRecordingLength+", ChunkTime = "+chunkTime+", BitRate = "+bitRate+", FPS = "+framesPerSecond+", TouchCooldown = "+touchFrameCooldown);

		// Files go in an AVClearView folder under the app cache directory; mkdir creates only that
		// last folder.
		String savedVideoPath = unityActivity.getCacheDir() + File.separator + "AVClearView";
		File saveDir = new File(savedVideoPath);
		boolean doSave = true;

		if (!saveDir.exists()) { doSave = saveDir.mkdir(); }
		
		if(!doSave){
			Log.e(LogTag, "Failed to create recording directory");
			this.callbacks.OnRecordingFailed(videoUuid.toString(), "Could not create recording directory!");	
			return;
		}

		// The session id plus the current epoch milliseconds names both files, so the MP4 and its
		// VTT share a base name.
		String fileName = this.sessionId + "_" + (new Date()).getTime();
		this.currentRecordingFilePath = savedVideoPath + File.separator + fileName + ".mp4";
		this.currentSubtitlesFilePath = savedVideoPath + File.separator + fileName + ".vtt";

		// The surface view is looked up once by the resource name unitySurfaceView, so its
		// listeners are attached only once across chunks.
		if (this.unitySurfaceView == null) {
			Resources res = unityActivity.getResources();
			String packageName = unityActivity.getPackageName();
			final int surfaceViewId = res.getIdentifier("unitySurfaceView", "id", packageName);
			this.unitySurfaceView = unityActivity.findViewById(surfaceViewId);
			this.isSurfaceValid = true;

			this.unitySurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) { ClearViewManager.this.isSurfaceValid = true; Log.i(LogTag, "Unity Surface onSurfaceCreated"); }

				@Override
				public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int format, int width, int height) { }

				@Override
				public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) { ClearViewManager.this.isSurfaceValid = false; Log.i(LogTag, "Unity Surface onSurfaceDestroyed"); }
			});
			
			this.unitySurfaceView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// Touches are recorded only while recording, but they are passed on in every
					// case.
					if(isRecording){
						// The PixelCopy thread draws and prunes this list, so both sides hold its lock.
						synchronized (touchEventsList) {
							int pointerArrayIndex = motionEvent.getActionIndex();
							int eventType = motionEvent.getActionMasked();
							int pointerId = motionEvent.getPointerId(pointerArrayIndex);
							TouchEvent targetTouchEvent = null;
						
							// Only an active touch with the same pointer id is reused; a released
							// one that is still fading is skipped, so a new press with that id
							// starts a new trail.
							for(int i = 0; i < touchEventsList.size(); i++){
								TouchEvent thisTouch = touchEventsList.get(i);
								if(thisTouch != null && thisTouch.pointerId == pointerId && thisTouch.isActive){
									targetTouchEvent = thisTouch;
									break;
								}
							}

							if(targetTouchEvent == null){
								targetTouchEvent = new TouchEvent(pointerId);
								touchEventsList.add(targetTouchEvent);
							}

							targetTouchEvent.UpdateTouch(motionEvent.getX(pointerArrayIndex), motionEvent.getY(pointerArrayIndex));
							// A lifted finger keeps its entry, which the drawing code counts down
							// and then removes.
							if(eventType == MotionEvent.ACTION_UP || eventType == MotionEvent.ACTION_POINTER_UP){
								targetTouchEvent.isActive = false;
							}
						}
					}
					
					if(unityPlayerActivityTouch != null){
						try {
							unityPlayerActivityTouch.invoke(unityActivity, motionEvent);
						} catch (Exception e) {
							Log.e(LogTag, "Cannot send touch event to UnityPlayerActivity");
						}
					}
					
					// Returning true consumes the event, which is why it is passed on by
					// reflection above.
					return true;
				}
			});
		}

		// The measuring loop starts on the first prepare, on the calling thread's Looper.
		// requireNonNull throws on a thread without one; the exception is logged and the handler
		// stays null, so a later prepare tries again.
		if (this.mainLoopHandler == null) { 
			try{
				Looper looper = Looper.myLooper();
				Objects.requireNonNull(looper);

				this.mainLoopHandler = new Handler(looper);
				Update();
				
			}catch (Exception e){
				Log.e(LogTag, "Cannot set up looper. Message = "+e.getMessage() + "\n" + GetStackTrace(e.getStackTrace()));
			}
		}

		// Rounds each side up to a multiple of 16; for example, 1080 becomes (1080 + 15) / 16 * 16
		// = 1088.
		int videoWidth = AlignToView(this.unitySurfaceView.getWidth());
		int videoHeight = AlignToView(this.unitySurfaceView.getHeight());
		// HEVC is preferred and AVC is the fallback; with neither encoder, the chunk fails and
		// hasPrepared stays false.
		String mimeType = MediaFormat.MIMETYPE_VIDEO_HEVC;
		
		if(IsEncoderAvailable(MediaFormat.MIMETYPE_VIDEO_HEVC)) { Log.i(LogTag, "MIMETYPE HEVC available!"); }
		else if(IsEncoderAvailable(MediaFormat.MIMETYPE_VIDEO_AVC)) { mimeType = MediaFormat.MIMETYPE_VIDEO_AVC; Log.i(LogTag, "MIMETYPE AVC available!"); }
		else{ 
			Log.e(LogTag, "Both HEVC and AVC encoders are unavailable. Cannot record video!"); 
			this.callbacks.OnRecordingFailed(videoUuid.toString(), "Both HEVC and AVC encoders are unavailable. Cannot record video!"); 
			return; 
		}

		MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, videoWidth, videoHeight);
		// Surface colour format lets frames be fed through the input surface instead of input
		// buffers.
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, framesPerSecond);
		mediaFormat.setFloat(MediaFormat.KEY_CAPTURE_RATE, framesPerSecond);
		
		// API 25 and up accepts a float key-frame interval of half a second; older versions get a
		// whole second.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) { mediaFormat.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, 0.5f); }
		else{ mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1); }
		
		try {
			// MediaCodec requires configure, then createInputSurface, then start, in that order.
			this.videoEncoder = MediaCodec.createEncoderByType(mimeType);
			this.videoEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			this.inputSurface = this.videoEncoder.createInputSurface();
			this.videoEncoder.start();

			// The muxer is created here but is started only when the first encoded output arrives,
			// because it needs the encoder's output format.
			this.mediaMuxer = new MediaMuxer(this.currentRecordingFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			this.hasPrepared = true;
		} catch (Exception e) {
			Log.e(LogTag, "Something went horribly wrong when setting up the video settings. Message = " + e.getMessage());
			this.callbacks.OnRecordingFailed(videoUuid.toString(), "Could not finish preparing video. Message = " + e.getMessage());
			this.hasPrepared = false;
		}
	}
	
	/**
	 * Each run posts the next run, so the loop runs once per pass of the looper and counts passes
	 * as frames. Example: 30 passes in 1.02 s gives a measuredFps of about 29.4. The loop runs
	 * whether or not a recording is active.
	 */
	private void Update(){
		if(this.mainLoopHandler != null) {
			Runnable updateRunner = () -> {
				// When any condition fails, the timer is cleared, so the gap is left out of the
				// next sample.
				if (null != ClearViewManager.this.unitySurfaceView && isSurfaceFocused && ! pauseRecording && isSurfaceValid) {
					if (ClearViewManager.this.lastFrameTime == null) {
						ClearViewManager.this.lastFrameTime = new AtomicLong(System.nanoTime());
						ClearViewManager.this.fpsTimeWaited = framesLooped = 0;
					} else {
						// Nanoseconds are converted to seconds.
						ClearViewManager.this.fpsTimeWaited += (System.nanoTime() - ClearViewManager.this.lastFrameTime.get()) / 1000000000f;
						framesLooped++;
						ClearViewManager.this.lastFrameTime.set(System.nanoTime());

						if (ClearViewManager.this.fpsTimeWaited >= 1f) {
							measuredFps = (framesLooped / ClearViewManager.this.fpsTimeWaited);
							if(measuredFpsLowest > measuredFps) measuredFpsLowest = measuredFps;
							if(measuredFpsHighest < measuredFps) measuredFpsHighest = measuredFps;
							
							ClearViewManager.this.fpsTimeWaited = framesLooped = 0;
							drawNewFpsSubtitle = true;
						}
					}

					Update();
				} else {
					ClearViewManager.this.lastFrameTime = null;
					Update();
				}
			};

			ClearViewManager.this.mainLoopHandler.post(updateRunner);
		}
	}
	
	/**
	 * Returns true if any encoder on the device lists the MIME type; the match ignores case.
	 */
	private boolean IsEncoderAvailable(String mimeType) {
		MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);

		for (MediaCodecInfo mediaCodecInfo : mediaCodecList.getCodecInfos()) {
			if (mediaCodecInfo.isEncoder()) {
				String[] types = mediaCodecInfo.getSupportedTypes();
				for (String type : types) { 
					if (type.equalsIgnoreCase(mimeType)) { return true; }
				}
			}
		}
		return false;
	}
	
	private int AlignToView(int desiredDimens) {
		return ((desiredDimens + 15) / 16) * 16;
	}

	/**
	 * Does nothing unless a prepared, idle session exists. It starts the capture loop and then
	 * reports the start.
	 */
	public void TryStartRecording(){
		if(isRecording) { Log.e(LogTag, "Tried to start recording, but a recording session is already in progress!"); return; }
		if(! hasPrepared) { Log.e(LogTag, "Tried to start recording, but a session has not been successfully prepared!"); return; }
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { this.callbacks.OnRecordingFailed(videoUuid.toString(), "Android API Level too low. Requires API "+Build.VERSION_CODES.LOLLIPOP+". Device API = "+Build.VERSION.SDK_INT); return; }
		
		// Base time for the chunk length check and for subtitle timestamps.
		this.recordingStartTime = System.nanoTime();
		// Each recording gets a new thread for PixelCopy callbacks, and StopRecording quits it.
		this.pixelCopyThread = new HandlerThread("PixelCopyThread");
		this.pixelCopyThread.start();
		this.pixelCopyHandler = new Handler(this.pixelCopyThread.getLooper());
		this.hasStartedSubtitle = false;
		// Reset so the first encoded output adds the muxer track and starts the muxer.
		this.videoTrackIndex = -1;
		this.isSurfaceFocused = true;
		isRecording = true;
		CaptureNextFrame();
		this.callbacks.OnRecordingStarted(videoUuid.toString());
	}

	/**
	 * One step of the capture loop. Each call ends by scheduling the next step through
	 * CheckForMaxLengthOrKeepGoing, either directly or from the PixelCopy callback.
	 */
	private void CaptureNextFrame() {
		if(! isRecording) return;
		
		// While paused or without a valid surface, the last frame is encoded again with a banner;
		// if no frame exists yet, nothing is encoded but the chunk timer keeps running.
		if(pauseRecording || ! isSurfaceValid || this.unitySurfaceView == null) {
			if(this.cachedBitmap != null) EncodeBitmapToVideo();
			CheckForMaxLengthOrKeepGoing();
			return;
		}

		// A new bitmap the size of the surface is made for every captured frame.
		this.cachedBitmap = Bitmap.createBitmap(this.unitySurfaceView.getWidth(), this.unitySurfaceView.getHeight(), Bitmap.Config.ARGB_8888);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// The callback runs on the PixelCopy thread, so encoding happens there. A failed copy
			// skips encoding but still schedules the next frame.
			PixelCopy.request(this.unitySurfaceView, this.cachedBitmap, result -> {
				if(result == PixelCopy.SUCCESS) {
					EncodeBitmapToVideo();
				}
				
				CheckForMaxLengthOrKeepGoing();
			}, this.pixelCopyHandler);
		} else {
			Log.e(LogTag, "Recording failed because the device is running an incompatible software version");
			this.callbacks.OnRecordingFailed(this.videoUuid.toString(), "Android API Level too low. Requires API "+Build.VERSION_CODES.N+". Device API = "+Build.VERSION.SDK_INT);
		}
	}

	/**
	 * Example: chunkTime 10 and 15 fps give a 1000 / 15 = 66 ms delay between frames until 10 s
	 * have passed. After that the chunk stops as complete, which can start the next chunk on this
	 * same thread.
	 */
	private void CheckForMaxLengthOrKeepGoing(){
		if( (System.nanoTime() - recordingStartTime) / 1000000000d < chunkTime) {
			new Handler(Looper.getMainLooper()).postDelayed(this::CaptureNextFrame, 1000 / framesPerSecond); 
		}else {
			StopRecording(StopRecordingModeChunkComplete);
		}
	}
	
	/**
	 * Holds the manager's lock, as StopRecording does, so the encoder and muxer are not released
	 * while a frame is encoded on the PixelCopy thread.
	 */
	private synchronized void EncodeBitmapToVideo() {
		// Drawing happens before the encoder check, so a frame drawn here may still go unencoded.
		if(this.inputSurface == null){ Log.e(LogTag, "Encoder input surface is null"); return; }
		if(! DrawBitmapOnCanvas()){ return; }
		if(this.videoEncoder == null){ Log.e(LogTag, "MediaCodec is null, skipping frame encoding."); return; }
		
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		int encoderStatus;
		
		// The timeout is in microseconds, so each dequeue waits up to 10 ms.
		try{ encoderStatus = this.videoEncoder.dequeueOutputBuffer(bufferInfo, 10000); }catch(Exception e){ Log.i(LogTag, "Couldn't dequeue output buffer before while loop. Message: " + e.getMessage()); return; }

		// Drains every output buffer that is ready; any negative status, such as try-again or
		// format-changed, ends the loop.
		while(encoderStatus >= 0) {
			ByteBuffer encodedData = this.videoEncoder.getOutputBuffer(encoderStatus);

			if(encodedData == null) { Log.e(LogTag, "Encoded data buffer is null"); return; }
			
			// The flags are compared for equality, so only a buffer flagged as codec config and
			// nothing else is skipped.
			if (bufferInfo.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
				// The muxer needs addTrack before start and start before writeSampleData; the
				// first real output does both.
				if (this.videoTrackIndex == -1) {
					this.videoTrackIndex = this.mediaMuxer.addTrack(this.videoEncoder.getOutputFormat());
					hasStartedSubtitle = false;
					this.mediaMuxer.start();
				}

				// The encoder's timestamp is replaced by the monotonic clock in microseconds.
				bufferInfo.presentationTimeUs = System.nanoTime() / 1000;
				this.mediaMuxer.writeSampleData(this.videoTrackIndex, encodedData, bufferInfo);
				// Adds a subtitle cue only when Update has flagged a new frame-rate sample.
				DrawSubtitles();
			}

			// Every dequeued buffer is handed back to the codec, whether it was written or
			// skipped.
			this.videoEncoder.releaseOutputBuffer(encoderStatus, false);
			try{ encoderStatus = this.videoEncoder.dequeueOutputBuffer(bufferInfo, 10000); }catch(Exception e){ Log.i(LogTag, "Couldn't dequeue output buffer in while loop. Message: " + e.getMessage()); break; }
		}
	}
	
	/**
	 * Returns true only when the frame was drawn and posted to the encoder; on any exception it
	 * tries to unlock the canvas and returns false.
	 */
	private boolean DrawBitmapOnCanvas(){
		Canvas canvas = null;
		
		try {
			// A null dirty rectangle locks the whole surface.
			canvas = this.inputSurface.lockCanvas(null);
			canvas.drawBitmap(this.cachedBitmap, 0, 0, null);
			boolean drawPauseOrFocusMsg = false; 
			String pauseOrFocusText = null;
			
			// Paused takes priority over Lost Focus when both apply.
			if(pauseRecording){ drawPauseOrFocusMsg = true; pauseOrFocusText = "Paused"; }
			else if(! this.isSurfaceFocused || ! this.isSurfaceValid){ drawPauseOrFocusMsg = true; pauseOrFocusText = "Lost Focus"; }
			
			if(drawPauseOrFocusMsg){
				Paint paint = new Paint();
				// Alpha 220 of 255 nearly hides the frame under the banner colour.
				paint.setColor(Color.argb(220, 13, 178, 236));
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPaint(paint);

				paint.setColor(Color.WHITE);
				// 45 dp is converted to pixels for the screen density.
				int scaledTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, unityActivity.getResources().getDisplayMetrics());
				paint.setTextSize(scaledTextSize);
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setAntiAlias(true);
				paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

				int widthToDraw = this.cachedBitmap.getWidth() / 2;
				int heightToDraw = this.cachedBitmap.getHeight() / 2;

				canvas.drawText(pauseOrFocusText, widthToDraw, heightToDraw, paint);

				// The overlay activity's name is drawn at one-third of the banner text size,
				// two-thirds of the way down.
				if(! this.overlaidActivityName.isEmpty()){
					paint.setTextSize(scaledTextSize / 3f);
					canvas.drawText(this.overlaidActivityName, widthToDraw, ((this.cachedBitmap.getHeight() / 3) * 2), paint);
				}
			}
			
			// Touches are added and updated on the main thread, so the list is read under its lock.
			synchronized (touchEventsList) {
				if(! touchEventsList.isEmpty()){
					// The radius is 12.5 dp in pixels. The trail stroke is one radius wide, and
					// the dot's radius is twice that.
					if(touchRadius < 0) touchRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.5f, unityActivity.getResources().getDisplayMetrics());
					if(touchPaint == null) {
						touchPaint = new Paint();
						touchPaint.setStrokeWidth(touchRadius);
						touchPaint.setAntiAlias(true);
					}
				
					ArrayList<TouchEvent> touchesToRemove = new ArrayList<TouchEvent>();
					for(int i = 0; i < touchEventsList.size(); i++){
						TouchEvent touch = touchEventsList.get(i);
					
						if(touch != null){
							// Green marks a finger still down and red one already lifted.
							touchPaint.setColor(touch.isActive ? touchColourGreen : touchColourRed);
							touchPaint.setStyle(Paint.Style.STROKE);
							canvas.drawPath(touch.path, touchPaint);

							touchPaint.setStyle(Paint.Style.FILL);
							canvas.drawCircle(touch.xPos, touch.yPos, touchRadius * 2, touchPaint);
						
							// Only released touches count down, once per drawn frame; each
							// UpdateTouch resets the counter, so a held touch keeps its entry.
							if(! touch.isActive){ touch.frameCooldown--; }
						
							if(touch.frameCooldown <= 0){ touchesToRemove.add(touch); }
						}
					}
				
					// Entries are removed after the loop, so the list is not changed while it is
					// being walked.
					this.touchEventsList.removeAll(touchesToRemove);
				}
			}
			
			// Posting the canvas hands this frame to the encoder.
			this.inputSurface.unlockCanvasAndPost(canvas);
			return true;
		}catch(Exception e){
			Log.e(LogTag, "Failed to draw frame: " + e.getMessage() + "\n" + GetStackTrace(e.getStackTrace()));
			
			if (canvas != null) {
				try { this.inputSurface.unlockCanvasAndPost(canvas); }
				catch (Exception e2){ Log.e(LogTag, "Failed to unlock canvas: " + e2.getMessage() + "\n" + GetStackTrace(e2.getStackTrace())); }
			}
		}
		
		return false;
	}

	/**
	 * The first call writes the WEBVTT header and sets lastSubtitleUpdate to the start time. Each
	 * later call adds a cue running from the previous update to now. Example: flags at 1 s and 2 s
	 * give a header and then a cue from 00:00:00.000 to 00:00:02.000 showing the current, lowest
	 * and highest rates.
	 */
	private void DrawSubtitles() {
		if (isRecording && drawNewFpsSubtitle) {
			drawNewFpsSubtitle = false;

			String subtitleToAdd = "";
			if (hasStartedSubtitle) {
				long timeSinceStart = this.lastSubtitleUpdate - this.recordingStartTime;
				String fromTime = ConvertNanoTimeToSubtitleTimestamp(timeSinceStart);
				String toTime = ConvertNanoTimeToSubtitleTimestamp(timeSinceStart + (System.nanoTime() - this.lastSubtitleUpdate));
				// Locale.UK keeps the number formatting fixed; the cue is left-aligned at 30%
				// width.
				subtitleToAdd = "\n\n" + String.format(Locale.UK, "%s --> %s align:left size:%s\n", fromTime, toTime, "30%");

				String fpsString = "FPS: " + GetFpsColour(measuredFps) + "\n"
						+ "Low: " + GetFpsColour(measuredFpsLowest) + "\n"
						+ "High: " + GetFpsColour(measuredFpsHighest);
				
				subtitleToAdd += fpsString;
				this.lastSubtitleUpdate = System.nanoTime();
			} else {
				// Starting the header also clears any text left from an earlier chunk.
				this.vttString = "";
				subtitleToAdd = "WEBVTT";
				this.lastSubtitleUpdate = this.recordingStartTime;
				hasStartedSubtitle = true;
			}

			this.vttString += subtitleToAdd;
		}
	}

	/**
	 * Example: 3,723,456,000,000 ns is 3,723,456 ms, which formats as 01:02:03.456. Hours wrap at
	 * 24.
	 */
	private static String ConvertNanoTimeToSubtitleTimestamp(long nanoSeconds) {
		long elapsedMilli = nanoSeconds / 1000000;
		long hours = (elapsedMilli / (1000 * 60 * 60)) % 24;
		long minutes = (elapsedMilli / (1000 * 60)) % 60;
		long seconds = (elapsedMilli / 1000) % 60;
		long millis = (elapsedMilli % 1000);

		return String.format(Locale.UK, "%02d:%02d:%02d.%03d", hours, minutes, seconds, millis);
	}
	
	/**
	 * Above 45 is lime and above 29 is yellow, so 30.0 is yellow and 29.0 is red; the tags are
	 * WebVTT class spans.
	 */
	private String GetFpsColour(float f){
		if(f > 45f) { return String.format(Locale.UK, "<c.lime>%1.1f</c>", f); }
		else if(f > 29f) { return String.format(Locale.UK, "<c.yellow>%1.1f</c>", f); }
		else { return String.format(Locale.UK, "<c.red>%1.1f</c>", f); }
	}

	/**
	 * isRecording is cleared first, so pending CaptureNextFrame calls return at once. The encoder
	 * and muxer are then finalised before the upload is queued. The manager's lock makes a frame
	 * being encoded finish first, and lets only one thread stop a recording.
	 */
	public synchronized void StopRecording(int triggerSource) {
		// A second trigger after the first stop returns here, so each chunk is finalised once.
		if(! isRecording) return;
		Log.i(LogTag, "Stopping recording. Reason = " + GetReasonForStopping(triggerSource));
		boolean recordNextChunk = false;
		isRecording = false;
		// The encoder and muxer are released below, so a new start needs a new PrepareRecording.
		hasPrepared = false;
		// The full chunk length is added whatever the trigger, so a chunk stopped 3 s into 10
		// still counts as 10.
		timeRecorded += chunkTime;

		File subtitlesFile = new File(this.currentSubtitlesFilePath);
		try (FileWriter writer = new FileWriter(subtitlesFile)) {
			writer.write(this.vttString);
			Log.i(LogTag, "Written VTT file");
		} catch (Exception e) {
			Log.e(LogTag, "Failed to write to VTT file. Message = " + e.getMessage()+ "\n" + GetStackTrace(e.getStackTrace()));
		}

		try{
			// Encoder and muxer failures are logged and skipped, so the upload is still queued.
			this.videoEncoder.stop();
			this.videoEncoder.release();
		}catch(Exception e){
			Log.i(LogTag, "Failed to stop encoder. Message = " + e.getMessage());
		}
		
		try{
			this.mediaMuxer.stop();
			this.mediaMuxer.release();
		}catch(Exception e){
			Log.i(LogTag, "Failed to stop muxer. Message = " + e.getMessage());
		}

		if(this.pixelCopyThread != null) {
			// quitSafely lets messages that are already due run before the thread ends.
			this.pixelCopyThread.quitSafely();
		}

		// Another chunk follows only if time remains and this chunk completed normally
		if (this.timeRecorded < this.maxRecordingLength && triggerSource < StopRecordingModeAtMaxLength) {
			recordNextChunk = true;
		}

		// The upload waits for any connected network. FinalKey is true when no further chunk will
		// follow.
		Constraints workerConstraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
		Data workerData = new Data.Builder()
				.putString(UploadWorker.FilePathKey, this.currentRecordingFilePath)
				.putString(UploadWorker.VttPathKey, this.currentSubtitlesFilePath)
				.putString(UploadWorker.UuidKey, this.videoUuid.toString())
				.putLong(UploadWorker.TimestampKey, System.currentTimeMillis())
				.putString(UploadWorker.DeveloperKey, this.developerKey)
				.putString(UploadWorker.ProjectKey, this.projectKey)
				.putString(UploadWorker.SessionKey, this.sessionId)
				.putString(UploadWorker.DeviceKey, this.deviceId)
				.putBoolean(UploadWorker.FinalKey, !recordNextChunk)
				.build();

		OneTimeWorkRequest requestUploaderWorker = new OneTimeWorkRequest.Builder(UploadWorker.class)
				.setInputData(workerData)
				.setConstraints(workerConstraints)
				.setInitialDelay(0, TimeUnit.SECONDS).build();

		WorkManager.getInstance(this.unityActivity).enqueue(requestUploaderWorker);
		Log.i(LogTag, "Enqueued uploader work request");

		// Finishing is reported before the next chunk is prepared.
		this.callbacks.OnRecordingFinished(videoUuid.toString());

		if (recordNextChunk) {
			// if the time remaining is shorter than chunk time, it will return less
			int totalTimeLeft = this.maxRecordingLength - this.timeRecorded;
			// Example: a 25 s maximum with 10 s chunks stops at 10 and 20, then records a 5 s
			// chunk, which brings timeRecorded to 25 and makes that upload final.
			int timeLeft = Math.min(totalTimeLeft, this.chunkTime);
			Log.i(LogTag, "Should record a new chunk. Time left = "+totalTimeLeft+", ChunkTime = "+timeLeft);
			// PrepareRecording overwrites chunkTime with timeLeft, and the next chunk starts on
			// whatever thread called this stop.
			this.PrepareRecording(this.deviceId, this.sessionId, this.maxRecordingLength, timeLeft, this.stopRecordingMode, this.bitRate, this.framesPerSecond);
			this.TryStartRecording();
		} else {
			// The recording has ended, so the next PrepareRecording starts a new one from zero.
			this.timeRecorded = 0;
			Log.i(LogTag, "Not recording any more footage.");
		}
	}

	/**
	 * Joins the frames with a comma and a newline; an empty array gives an empty string.
	 */
	public static String GetStackTrace(StackTraceElement[] stackTraceElements){
		StringBuilder output = new StringBuilder();
		boolean first = true;
		
		for (StackTraceElement e : stackTraceElements) {
			if(! first) output.append(",\n");
			output.append(e.toString());
			first = false;
		}

		return output.toString();
	}
	
	/**
	 * Any value not listed here maps to "Unknown.".
	 */
	private static String GetReasonForStopping(int reasonId){
		if(reasonId == StopRecordingModeChunkComplete) return "Chunk complete.";
		if(reasonId == StopRecordingModeAtMaxLength) return "Max length reached."; 
		if(reasonId == StopRecordingModeOnFocusLost) return "Focus lost.";
		if(reasonId == StopRecordingModeOnSurfaceDestroyed) return "Surface destroyed";
		
		return "Unknown.";
	}

	/**
	 * One finger's trail: its latest position, the path it drew, and how many frames remain before
	 * its entry is removed.
	 */
	private static class TouchEvent{
		public int pointerId = 0;
		public float xPos, yPos;
		public boolean isActive;
		public int frameCooldown = 0;
		public Path path = new Path();
		
		public TouchEvent(int newTouchId){
			pointerId = newTouchId;
			isActive = true;
		}
		
		/**
		 * A touch with no cooldown left, such as a new one, restarts its path at the point;
		 * otherwise the path extends to it. Every update resets the cooldown from the manager's
		 * instance.
		 */
		public void UpdateTouch(float x, float y){
			this.xPos = x;
			this.yPos = y;

			if(this.frameCooldown <= 0){
				this.path.reset();
				this.path.moveTo(this.xPos, this.yPos);
			}else {
				this.path.lineTo(x, y);
			}

			this.frameCooldown = ClearViewManager.instance.touchFrameCooldown;
		}
	}
}
