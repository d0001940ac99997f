/*
 * Checks that Preview opens camera 0 with the requested size, format, frame rate and orientation.
 * It hands all but one of its buffers to the camera, keeps the spare on toCamera and pushes each
 * preview frame onto fromCamera. It also reports fps through the main looper and can dump frames
 * to YUV files. Further tests cover a camera that cannot be opened, and PreviewWithFocusMode and
 * PreviewOnly, which apply settings, a focus mode, autofocus and zoom. Shadows replace camera open
 * and smooth zoom where a test needs them.
 */
package com.zalmezo.media.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import com.zalmezo.TestFiles;
import com.zalmezo.base.video.FrameData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    @Before
    public void addCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Test
    public void previewQueuesFramesReturnsBuffersReportsFpsAndDumps() throws Exception {
        // Removes dumps of earlier runs, so the content check below reads this run's file.
        TestFiles.delete(Preview.DUMP_FILE_DIR, "_cap_", "_8x4-NV21.yuv");
        LinkedBlockingQueue<FrameData> fromCamera = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<byte[]> toCamera = new LinkedBlockingQueue<>();
        // Frame rate 2 and 4 buffers; the 8x4 NV21 frame takes 8*4*3/2 = 48 bytes.
        Preview preview = new Preview(null, 0, 8, 4, 2, ImageFormat.NV21, fromCamera, toCamera, 4, false);
        List<HashMap<String, Integer>> reports = new ArrayList<>();
        preview.setCallback((action, data) -> {
            // Every report must carry action 33; any other action fails the test from inside the
            // callback.
            assertEquals(33, action);
            reports.add(data);
        });
        preview.setPreviewOrientation(90);
        preview.enabelDumpYuvFile(true);
        preview.start();

        Camera camera = preview.mCamera;
        ShadowCamera shadowCamera = shadowOf(camera);
        Camera.Parameters parameters = camera.getParameters();
        assertEquals(8, parameters.getPreviewSize().width);
        assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());
        int[] range = new int[2];
        parameters.getPreviewFpsRange(range);
        // The range is the frame rate times 1000 at both ends, so 2 gives 2000 to 2000.
        assertArrayEquals(new int[]{2000, 2000}, range);
        assertEquals(90, shadowCamera.getDisplayOrientation());
        assertTrue(shadowCamera.isPreviewing());
        // 4 buffers made, 3 handed to the camera
        assertEquals(3, shadowCamera.getAddedCallbackBuffers().size());
        assertEquals(1, toCamera.size());
        assertEquals(48, toCamera.peek().length);

        byte[] pixels = new byte[48];
        pixels[0] = 42;
        shadowCamera.invokePreviewCallback(pixels);
        shadowCamera.invokePreviewCallback(pixels);
        assertEquals(2, fromCamera.size());
        FrameData frame = fromCamera.poll();
        // The camera's own array is queued, not a copy, so the consumer must return it through
        // toCamera.
        assertSame(pixels, frame.mData);
        assertEquals(ImageFormat.NV21, frame.mImageFormat);
        // one buffer back per frame: the spare, then a new one
        assertEquals(5, shadowCamera.getAddedCallbackBuffers().size());
        // Reports are posted to the main looper, so none arrive until it is idled.
        assertTrue(reports.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).containsKey("fps"));

        File[] dumps = TestFiles.find(Preview.DUMP_FILE_DIR, "_cap_", "_8x4-NV21.yuv");
        assertTrue(dumps.length >= 1);
        // The first dump file holds exactly one frame's 48 bytes.
        assertArrayEquals(pixels, Files.readAllBytes(dumps[0].toPath()));
        // Turned off before deleting, so no new dump appears afterwards.
        preview.enabelDumpYuvFile(false);
        TestFiles.delete(Preview.DUMP_FILE_DIR, "_cap_", "_8x4-NV21.yuv");

        preview.stop();
        assertTrue(shadowCamera.isReleased());
        // stop releases the camera and clears the field.
        assertNull(preview.mCamera);
    }

    /**
     * A camera that another app holds.
     */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Mimics the platform's failure when another client holds the camera.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void previewOfABusyCameraDoesNothing() {
        LinkedBlockingQueue<byte[]> toCamera = new LinkedBlockingQueue<>();
        Preview preview = new Preview(null, 0, 8, 4, 30, ImageFormat.NV21,
                new LinkedBlockingQueue<>(), toCamera, 4, false);
        preview.start();
        // start gives up without a camera and allocates no buffers.
        assertNull(preview.mCamera);
        assertTrue(toCamera.isEmpty());
        // stop must still work after a start that failed.
        preview.stop();
    }

    /**
     * A camera whose smooth zoom keeps the index it was asked for.
     */
    @Implements(Camera.class)
    public static class SmoothZoom extends ShadowCamera {
        /**
         * -1 means startSmoothZoom was never called.
         */
        static int target = -1;

        @Implementation
        protected void startSmoothZoom(int value) {
            target = value;
        }
    }

    @Test
    @Config(shadows = SmoothZoom.class)
    public void previewOnlyAppliesSettingsFocusAndZoom() {
        SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
        PreviewWithFocusMode preview = new PreviewWithFocusMode(view, 0, 16, 8, 15, ImageFormat.YV12,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        preview.start();
        Camera camera = preview.mCamera;
        ShadowCamera shadowCamera = shadowOf(camera);
        Camera.Parameters parameters = camera.getParameters();
        assertEquals(16, parameters.getPreviewSize().width);
        assertEquals(ImageFormat.YV12, parameters.getPreviewFormat());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, parameters.getFocusMode());
        assertTrue(shadowCamera.isPreviewing());
        // The view's holder becomes the preview display.
        assertSame(view.getHolder(), shadowCamera.getPreviewDisplay());

        preview.focus();
        assertTrue(shadowCamera.hasRequestedAutoFocus());
        preview.startSmoothZoom(3);
        // Without "smooth-zoom-supported", the zoom is set directly in the parameters.
        assertEquals(3, camera.getParameters().getZoom());
        Camera.Parameters smooth = camera.getParameters();
        smooth.set("smooth-zoom-supported", "true");
        camera.setParameters(smooth);
        preview.startSmoothZoom(5);
        // Once smooth zoom is advertised, the index goes to startSmoothZoom and the zoom parameter
        // stays at 3.
        assertEquals(5, SmoothZoom.target);
        assertEquals(3, camera.getParameters().getZoom());

        preview.stop();
        assertTrue(shadowCamera.isReleased());
        assertFalse(shadowCamera.isPreviewing());

        // A null view still lets the preview start.
        PreviewOnly withoutView = new PreviewOnly(null, 0, 16, 8, 15, ImageFormat.NV21);
        withoutView.start();
        assertTrue(shadowOf(withoutView.mCamera).isPreviewing());
        withoutView.stop();
    }
}
