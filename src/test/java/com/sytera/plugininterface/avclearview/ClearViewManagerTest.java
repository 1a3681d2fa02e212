/*
 * End-to-end Robolectric tests of ClearViewManager recording and UploadWorker uploading. A
 * MockWebServer answers every request. The ClearViewCallbacks implementation records each callback
 * as a string, so the test can count callbacks and check their order. AndroidDevice shadows
 * provide the video encoder, the network state and a running WorkManager. The main looper never
 * idles once recording is prepared, so the tests step it one task at a time and poll against a
 * real-time limit.
 */
package com.sytera.plugininterface.avclearview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.NetworkCapabilities;
import android.app.Instrumentation;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import androiddevice.AndroidDevice;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.zalsaria.activities.AVUnityActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidDevice.ShadowEncoder.class, AndroidDevice.ShadowEncoderSurface.class})
public class ClearViewManagerTest {

    // Synchronized, so the test thread's reads see callbacks added from any thread.
    private final List<String> callbacks = Collections.synchronizedList(new ArrayList<>());
    private final ClearViewCallbacks unity = new ClearViewCallbacks() {
        // The values are joined with spaces, so empty values leave the runs of spaces expected in
        // the telephony test.
        public void OnInitialised(String a, String b, String c, String d, int e, String f) { callbacks.add(String.join(" ", "OnInitialised", a, b, c, d, "" + e, f)); }
        public void OnRecordingStarted(String uuid) { callbacks.add("OnRecordingStarted"); }
        public void OnRecordingFinished(String uuid) { callbacks.add("OnRecordingFinished"); }
        public void OnRecordingUploaded(String uuid) { callbacks.add("OnRecordingUploaded"); }
        public void OnRecordingFailed(String uuid, String message) { callbacks.add("OnRecordingFailed " + message); }
    };
    private final MockWebServer server = new MockWebServer();
    private ActivityController<AVUnityActivity> controller;
    private AVUnityActivity activity;

    @Before
    public void start() throws Exception {
        server.setDispatcher(new Dispatcher() {
            // The default MockResponse is an empty 200, so every request succeeds however many
            // arrive.
            public MockResponse dispatch(RecordedRequest request) { return new MockResponse(); }
        });
        server.start();
        // Both addresses point at the mock server, so the asserted paths begin with /api or
        // /upload.
        System.setProperty("avclearview.api", server.url("/api").toString());
        System.setProperty("avclearview.upload", server.url("/upload").toString());
        // setup() drives the activity through create, start and resume, and idling then runs what
        // those posted.
        controller = Robolectric.buildActivity(AVUnityActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        AndroidDevice.setNetwork(activity, NetworkCapabilities.TRANSPORT_WIFI);
        AndroidDevice.startWorkManager(activity);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** One task of the main looper, its clock moving on; WorkManager, too, reports through the main looper. */
    private static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Each step moves the shadow clock by 5 ms. The short real sleep lets background threads
        // make progress between tasks.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        Thread.sleep(1);
    }

    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 15 s of real time. The assert then fails and its message shows the
        // callbacks so far.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            step();
        }
        assertTrue(callbacks.toString(), done.getAsBoolean());
    }

    /** The next requests that the upload server receives, as path and body. */
    private List<String> received(int count) throws InterruptedException {
        List<String> received = new ArrayList<>();
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (received.size() < count && System.nanoTime() < end) {
            // A 1 ms wait returns null when no request is queued. The looper then steps so the
            // uploads can go on.
            RecordedRequest request = server.takeRequest(1, TimeUnit.MILLISECONDS);
            if (request != null) {
                received.add(request.getPath() + " " + request.getBody().readUtf8());
            } else {
                step();
            }
        }
        assertEquals(count, received.size());
        return received;
    }

    /** From PrepareRecording on, the main looper never idles: its Update loop re-posts itself. */
    private ClearViewManager prepared(int maxLength, int chunkLength, int stopMode) {
        // The encoder must be installed before PrepareRecording, or preparing fails as in the test
        // without one.
        AndroidDevice.installVideoEncoder();
        ClearViewManager manager = new ClearViewManager(activity, unity, "dev1", "proj1");
        // The window gains focus, as it does after Unity's start.
        controller.windowFocusChanged(true);
        manager.PrepareRecording("device1", "session1", maxLength, chunkLength, stopMode, 512000, 15);
        return manager;
    }

    @Test
    public void initialisedWithTheDeviceValuesWithAndWithoutTelephony() {
        // The first manager sees telephony with country "gb" and an operator name. The second sees
        // no telephony and reports empty strings for both.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkCountryIso("gb");
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperatorName("Operator");
        new ClearViewManager(activity, unity, "dev1", "proj1");
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        new ClearViewManager(activity, unity, "dev1", "proj1");
        String device = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.SDK_INT + " 1.0.0";
        assertEquals(List.of("OnInitialised gb Operator " + device, "OnInitialised   " + device), callbacks);
    }

    @Test
    public void withoutAnEncoderPreparingFailsAndNothingStarts() {
        ClearViewManager manager = new ClearViewManager(activity, unity, "dev1", "proj1");
        manager.PrepareRecording("device1", "session1", 10, 5, 0, 512000, 15);
        // The sublist skips the constructor's OnInitialised. The failed preparation is the only
        // callback, and TryStartRecording then adds none.
        manager.TryStartRecording();
        assertEquals(List.of("OnRecordingFailed Both HEVC and AVC encoders are unavailable. Cannot record video!"), callbacks.subList(1, callbacks.size()));
    }

    private long count(String callback) {
        return callbacks.stream().filter(callback::equals).count();
    }

    @Test
    public void recordsChunksUntilTheMaximumAndUploadsEach() throws Exception {
        // A maximum of 2 with chunks of 1 gives two chunks, each started, finished and uploaded.
        ClearViewManager manager = prepared(2, 1, 0);
        // FPS is measured for a second and a half before the start.
        long warmUpEnd = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(1500);
        runUntil(() -> System.nanoTime() > warmUpEnd);
        manager.TryStartRecording();
        // The touch goes to Unity's surface view and the activity counts it once.
        activity.findViewById(com.unity3d.player.R.id.unitySurfaceView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        runUntil(() -> count("OnRecordingUploaded") == 2);
        assertEquals(1, activity.touchEventsReceived);
        assertEquals(2, count("OnRecordingStarted"));
        assertEquals(2, count("OnRecordingFinished"));

        // The eight requests include two subtitle uploads and session-complete calls with "final"
        // false and then true.
        List<String> received = received(8);
        assertTrue(received.stream().filter(r -> r.contains(".mp4\"")).allMatch(r -> r.length() > 4096));
        assertEquals(2, received.stream().filter(r -> r.contains("WEBVTT")).count());
        assertTrue(received.stream().anyMatch(r -> r.contains("WEBVTT") && r.contains("--> ") && r.contains("FPS: <c.")));
        assertTrue(received.contains("/api/device/session/complete {\"developer\":\"dev1\",\"project\":\"proj1\",\"device\":\"device1\",\"session\":\"session1\",\"final\":false}"));
        assertTrue(received.contains("/api/device/session/complete {\"developer\":\"dev1\",\"project\":\"proj1\",\"device\":\"device1\",\"session\":\"session1\",\"final\":true}"));
        // Each chunk's file is gone from the cache folder after its upload.
        assertEquals(0, new File(activity.getCacheDir(), "AVClearView").list().length);

        // The next recording prepared after one reached its maximum records up to its own.
        manager.PrepareRecording("device1", "session2", 2, 1, 0, 512000, 15);
        manager.TryStartRecording();
        // Together with the two earlier chunks, the finish count reaches 4.
        runUntil(() -> count("OnRecordingFinished") == 4);
        assertEquals(4, count("OnRecordingStarted"));
    }

    @Test
    public void stopsOnPauseInModeTwoAndOnStopInModeOneThenUploads() throws Exception {
        // Stop mode 2 ends the recording on pause.
        ClearViewManager manager = prepared(60, 30, 2);
        manager.TryStartRecording();
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(300);
        runUntil(() -> System.nanoTime() > end);
        // The activity's lifecycle as Android drives it; ActivityController would idle the main looper.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing ends the recording at once: the finish callback is there before any further
        // stepping.
        instrumentation.callActivityOnPause(activity);
        assertEquals(List.of("OnRecordingStarted", "OnRecordingFinished"), callbacks.subList(1, 3));
        // The requests come in order: pending files, the subtitle file, the video, then the final
        // session-complete call.
        List<String> received = received(4);
        assertEquals("/api/device/session/pendingFiles {\"developer\":\"dev1\",\"project\":\"proj1\",\"device\":\"device1\",\"session\":\"session1\"}", received.get(0));
        assertTrue(received.get(1).startsWith("/upload ") && received.get(1).contains(".vtt\""));
        assertTrue(received.get(2).startsWith("/upload ") && received.get(2).contains(".mp4\""));
        assertTrue(received.get(3).startsWith("/api/device/session/complete ") && received.get(3).endsWith("\"final\":true}"));
        runUntil(() -> count("OnRecordingUploaded") == 1);

        instrumentation.callActivityOnResume(activity);
        // Stop mode 1 keeps recording through the pause below and ends only on stop.
        manager.PrepareRecording("device1", "session1", 60, 30, 1, 512000, 15);
        manager.TryStartRecording();
        instrumentation.callActivityOnPause(activity);
        assertEquals(1, count("OnRecordingFinished"));
        instrumentation.callActivityOnStop(activity);
        assertEquals(2, count("OnRecordingFinished"));
        // One UploadWorker job is tagged for each of the two recordings.
        assertEquals(2, WorkManager.getInstance(activity).getWorkInfosByTag(UploadWorker.class.getName()).get().size());
    }

    private WorkInfo upload(String filePath, long timestamp) throws Exception {
        // Every key the worker reads is filled, and only the path and the timestamp vary between
        // calls.
        Data data = new Data.Builder().putString(UploadWorker.FilePathKey, filePath).putString(UploadWorker.UuidKey, "uuid1")
                .putLong(UploadWorker.TimestampKey, timestamp).putString(UploadWorker.DeveloperKey, "dev1").putString(UploadWorker.ProjectKey, "proj1")
                .putString(UploadWorker.SessionKey, "session1").putString(UploadWorker.DeviceKey, "device1").build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadWorker.class).setInputData(data).build();
        WorkManager.getInstance(activity).enqueue(request);
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        WorkInfo info = WorkManager.getInstance(activity).getWorkInfoById(request.getId()).get();
        // Until it has succeeded, or has run and waits to be retried.
        while (!info.getState().isFinished() && (info.getState() != WorkInfo.State.ENQUEUED || info.getRunAttemptCount() == 0) && System.nanoTime() < end) {
            step();
            info = WorkManager.getInstance(activity).getWorkInfoById(request.getId()).get();
        }
        return info;
    }

    @Test
    public void uploadReportsAMissingFileOrATooOldSessionAndRetriesWithoutWifiOrCellular() throws Exception {
        // A missing file produces a pending-files call and then a failed call with the file
        // reason.
        upload(new File(activity.getCacheDir(), "missing.mp4").getPath(), System.currentTimeMillis());
        List<String> received = received(2);
        assertTrue(received.get(0).startsWith("/api/device/session/pendingFiles "));
        assertEquals("/api/device/session/failed {\"developer\":\"dev1\",\"project\":\"proj1\",\"device\":\"device1\",\"session\":\"session1\",\"reason\":\"UploadRecording - File does not exist!\"}",
                received.get(1));

        // A timestamp two days old fails straight away, without a pending-files call.
        upload("unused", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
        assertTrue(received(1).get(0).endsWith("\"reason\":\"UploadWorker - Too much time has passed!\"}"));

        // With no transports set, there is neither wifi nor cellular.
        AndroidDevice.setNetwork(activity);
        WorkInfo offline = upload("unused", System.currentTimeMillis());
        assertEquals(WorkInfo.State.ENQUEUED, offline.getState());
        assertEquals(1, offline.getRunAttemptCount());
        // Only the three earlier requests reached the server: the offline run sent none and waits
        // as a retry.
        assertEquals(3, server.getRequestCount());
    }
}
