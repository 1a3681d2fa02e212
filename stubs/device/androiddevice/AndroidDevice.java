/*
 * Stand-in for the parts of a phone that Robolectric lacks (a device is not rebuilt), used by the
 * tests and the example: a video encoder whose input surface feeds one frame to the codec at each
 * posted canvas, the active network, and WorkManager started as the app's start-up provider would.
 * Test classes that record take the two shadows with @Config(shadows = ...).
 */
package androiddevice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.Surface;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSurface;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

public final class AndroidDevice {

    private static final int FrameSize = 4096;
    private static final Map<Surface, MediaCodec> encoderInputs = new WeakHashMap<>();

    /** An AVC encoder: listed in MediaCodecList, and passing each frame's bytes through as its output. */
    public static void installVideoEncoder() {
        MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
        profileLevel.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        profileLevel.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("device.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1088))
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {profileLevel})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(FrameSize, FrameSize, (in, out) -> out.put(in)));
    }

    /** The active network, validated, on the given transports (none: online without Wi-Fi or cellular). */
    public static void setNetwork(Context context, int... transports) {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        for (int transport : transports) {
            shadowOf(capabilities).addTransportType(transport);
        }
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    /** WorkManager for this app, as androidx.startup's provider starts it, on a fresh database. */
    public static void startWorkManager(Context context) {
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context.getApplicationContext(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    @Implements(MediaCodec.class)
    public static class ShadowEncoder extends ShadowMediaCodec {

        @RealObject
        private MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            Surface surface = new Surface(new SurfaceTexture(0));
            synchronized (encoderInputs) {
                encoderInputs.put(surface, codec);
            }
            return surface;
        }
    }

    @Implements(Surface.class)
    public static class ShadowEncoderSurface extends ShadowSurface {

        @RealObject
        private Surface surface;

        @Override
        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
            super.unlockCanvasAndPost(canvas);
            MediaCodec codec;
            synchronized (encoderInputs) {
                codec = encoderInputs.get(surface);
            }
            if (codec != null) {
                int index = codec.dequeueInputBuffer(0);
                if (index >= 0) {
                    ByteBuffer input = codec.getInputBuffer(index);
                    input.put(new byte[FrameSize]);
                    codec.queueInputBuffer(index, 0, FrameSize, System.nanoTime() / 1000, 0);
                }
            }
        }
    }
}
