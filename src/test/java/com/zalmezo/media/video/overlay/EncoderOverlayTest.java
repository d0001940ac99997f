/*
 * Runs one EncoderOverlay through start, two frames and stop, with a shadow AVC encoder registered
 * and a SurfaceView set as preview before the thread starts. Reflection reads private fields to
 * check that the renderer holds one EGL surface once startThread returns. Frames put on the input
 * queue must come back on the camera queue as the same arrays and in order. After stopThread, the
 * codec, the input surface, the render thread and the surfaces must be gone, and later calls must
 * still return zeros.
 */
package com.zalmezo.media.video.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.SurfaceView;

import com.zalmezo.base.video.FrameData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric's EGL and GLES stand-ins draw nothing and its codec gives no output for surface
 * input, so this follows the frames through the renderer and checks what the encoder hands back
 * and releases.
 */
@RunWith(RobolectricTestRunner.class)
public class EncoderOverlayTest {
    @After
    public void tearDown() {
        // Shadow codec registrations are static, so clearing them after each test keeps the AVC
        // encoder added below out of other tests.
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void framesGoThroughTheRendererAndStopReleasesEverything() throws Exception {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        LinkedBlockingQueue<FrameData> in = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<byte[]> toCamera = new LinkedBlockingQueue<>();
        // COLOR_FormatSurface makes the encoder take GL surface input, so frames can only be
        // followed through the renderer; the third queue is not checked by this test.
        EncoderOverlay encoder = new EncoderOverlay(MediaFormat.MIMETYPE_VIDEO_AVC, null, 4, 2,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, 30,
                MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel31,
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR, 1000000, 1, in, toCamera,
                new LinkedBlockingQueue<>(), false, 0);
        SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
        encoder.setPreviewView(view);
        encoder.startThread();
        YUVRenderer renderer = field(encoder, "yuvRenderer");
        assertNotNull(renderer);
        // The list is held by reference and checked again after stop, so stop must empty this same
        // list rather than put a new one in the field.
        List<GLSurface> surfaces = field(renderer, "mSurfaces");
        assertEquals(1, surfaces.size());
        assertNotNull(surfaces.get(0).mEglSurface);

        FrameData nv21 = new FrameData();
        nv21.mData = new byte[12];
        nv21.mImageFormat = ImageFormat.NV21;
        FrameData yv12 = new FrameData();
        yv12.mData = new byte[12];
        yv12.mImageFormat = ImageFormat.YV12;
        in.add(nv21);
        in.add(yv12);
        // assertSame requires the exact array handed in, not a copy, and the two polls require
        // FIFO order; the one-second timeout turns a stalled thread into a failure instead of a
        // hang.
        assertSame(nv21.mData, toCamera.poll(1, TimeUnit.SECONDS));
        assertSame(yv12.mData, toCamera.poll(1, TimeUnit.SECONDS));

        encoder.stopThread();
        assertNull(field(encoder, "mMediaCodec"));
        assertNull(field(encoder, "encodeInputSurface"));
        assertNull(field(renderer, "mRenderThread"));
        assertEquals(0, surfaces.size());
        // These run after stop, so they must not throw on the released codec, and both bitrate
        // getters must report 0.
        encoder.forceIFrameRequest();
        assertEquals(0, encoder.getRealBitrate());
        assertEquals(0, encoder.getMaxBitrate());
        // Both frames must have been taken off the input queue by the time the thread stops.
        assertFalse(in.size() > 0);
    }

    /**
     * Looks only at fields declared on the object's runtime class, so a field inherited from a
     * superclass throws NoSuchFieldException, and renaming a field breaks the test at run time,
     * not compile time.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }
}
