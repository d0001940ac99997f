/*
 * Runs both Camera2 preview classes against Robolectric's camera shadows. Two cameras are
 * registered before each test, a view supplies a surface taken from an ImageReader, and the
 * preview's private fields are read by reflection to follow its state. PreviewCamera2 finishes its
 * setup on a background thread, so its test polls with waitFor while idling the main looper;
 * PreviewOnlyCamera2 is ready after a single idle. Each test ends by checking that stop clears the
 * device and the session.
 */
package com.zalmezo.media.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Range;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalmezo.base.video.FrameData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Camera2PreviewTest.Planes.class, Camera2PreviewTest.SessionOnCallerLooper.class})
public class Camera2PreviewTest {
    // Of the two ranges the cameras offer, previewCamera2QueuesImagesAndReportsFps expects this
    // last one, 30 to 30, to be set as the request's target fps range.
    private static final Range<Integer> LAST_RANGE = new Range<>(30, 30);

    /**
     * Stands for the camera's pixels: plane 0 of every image holds 1, 2, 3, 4.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Planes extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * One plane with row stride 4 and pixel stride 1 over the bytes 1, 2, 3, 4, so a frame
         * copied from it is 4 bytes long with 3 at index 2. Each call wraps a new array.
         */
        @Implementation
        protected Image.Plane[] getPlanes() {
            return new Image.Plane[]{new Image.Plane() {
                @Override
                public int getRowStride() {
                    return 4;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(new byte[]{1, 2, 3, 4});
                }
            }};
        }
    }

    /**
     * As on Android, a null handler means the calling thread's looper; Robolectric's camera
     * device would fail on it.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class SessionOnCallerLooper extends ShadowCameraDeviceImpl {
        @Override
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                            Handler handler) throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /**
     * A view whose holder hands out a real surface, as a laid-out view on a device would.
     */
    static class ViewWithSurface extends SurfaceView {
        /**
         * A 4x1 YUV reader provides the surface. The proxy answers getSurface with that surface
         * and returns null for every other SurfaceHolder method, so callbacks added to the holder
         * are never kept.
         */
        final ImageReader display = ImageReader.newInstance(4, 1, ImageFormat.YUV_420_888, 2);
        final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(
                SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? display.getSurface() : null);

        ViewWithSurface(Context context) {
            super(context);
        }

        @Override
        public SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Before
    public void addCamera() {
        // Both cameras share characteristics that offer 15-30 and 30-30 target fps ranges. The
        // previews are built with index 1 and are expected to open the second id.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), LAST_RANGE});
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics);
        shadowOf(manager).addCamera("1", characteristics);
    }

    // Reads index 1 of the manager's id list, so the check follows the order in which the manager
    // reports the ids.
    private static String secondCameraId() throws Exception {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        return manager.getCameraIdList()[1];
    }

    @Test
    public void previewCamera2QueuesImagesAndReportsFps() throws Exception {
        LinkedBlockingQueue<FrameData> fromCamera = new LinkedBlockingQueue<>();
        // A single 4-byte buffer is offered to the preview; the test expects it to be taken once a
        // frame is handled.
        LinkedBlockingQueue<byte[]> toCamera = new LinkedBlockingQueue<>();
        toCamera.add(new byte[4]);
        PreviewCamera2 preview = new PreviewCamera2(new ViewWithSurface(RuntimeEnvironment.getApplication()),
                1, 4, 1, 30, ImageFormat.YUV_420_888, fromCamera, toCamera, 4);
        List<Message> messages = new ArrayList<>();
        preview.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        });
        // Idling the main looper runs the camera-open callback. The request builder and the
        // session are set later on the background thread, so they are awaited with waitFor.
        preview.start();
        shadowOf(Looper.getMainLooper()).idle();
        CaptureRequest.Builder request = waitFor(preview, "mPreviewRequestBuilder");
        waitFor(preview, "mCameraCaptureSession");
        assertEquals(secondCameraId(), ((CameraDevice) field(preview, "mCameraDevice")).getId());
        // onConfigured fills the request on the background thread after it keeps the session
        for (int i = 0; i < 200 && request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE) == null; i++) {
            Thread.sleep(10);
        }
        assertEquals(LAST_RANGE, request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));

        // Drawing and posting an empty canvas on the preview reader's surface queues one image,
        // whose planes come from the Planes shadow.
        ImageReader reader = waitFor(preview, "mPreviewImageReader");
        Surface surface = reader.getSurface();
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);

        FrameData frame = fromCamera.poll(2, TimeUnit.SECONDS);
        assertNotNull(frame);
        assertEquals(4, frame.mData.length);
        assertEquals(3, frame.mData[2]);
        for (int i = 0; i < 100 && !toCamera.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(toCamera.isEmpty());
        // Running the main looper delivers what the preview posted to its handler; exactly one
        // message, with what set to 10086, is expected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages.size());
        assertEquals(10086, messages.get(0).what);

        // stop clears the device and session fields and closes the reader, so acquiring an image
        // from it afterwards throws IllegalStateException.
        preview.stop();
        assertNull(field(preview, "mCameraDevice"));
        assertNull(field(preview, "mCameraCaptureSession"));
        assertThrows("the reader is closed", IllegalStateException.class, reader::acquireLatestImage);
    }

    @Test
    public void previewOnlyCamera2StartsRepeatingPreviewAndStops() throws Exception {
        PreviewOnlyCamera2 preview = new PreviewOnlyCamera2(new ViewWithSurface(RuntimeEnvironment.getApplication()),
                1, 4, 1, 30, ImageFormat.YUV_420_888);
        // Unlike PreviewCamera2, everything is set after one idle, so the fields are read
        // directly; the request is expected to use automatic control mode.
        preview.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(secondCameraId(), ((CameraDevice) field(preview, "mCameraDevice")).getId());
        CaptureRequest.Builder request = field(preview, "mPreviewRequestBuilder");
        assertNotNull(field(preview, "mCameraCaptureSession"));
        assertEquals(CaptureRequest.CONTROL_MODE_AUTO, (int) request.get(CaptureRequest.CONTROL_MODE));
        preview.stop();
        assertNull(field(preview, "mCameraDevice"));
        assertNull(field(preview, "mCameraCaptureSession"));

        // stopped before the camera has opened
        preview.start();
        // stop runs before idle lets the open callback run. The fields must still be null after
        // idle, so a camera that opens after stop is not kept.
        preview.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(field(preview, "mCameraDevice"));
        assertNull(field(preview, "mCameraCaptureSession"));

        // A null view with index 0 is expected to open no camera.
        PreviewOnlyCamera2 withoutView = new PreviewOnlyCamera2(null, 0, 4, 1, 30, ImageFormat.YUV_420_888);
        withoutView.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(field(withoutView, "mCameraDevice"));
    }

    // getDeclaredField searches only the object's own class, so a field declared in a superclass
    // would throw NoSuchFieldException.
    @SuppressWarnings("unchecked")
    private static <T> T field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    /**
     * The session is configured on the preview's background thread.
     */
    private static <T> T waitFor(Object object, String name) throws Exception {
        // Polls every 10 ms for up to two seconds and idles the main looper each round so
        // callbacks posted there can run. A field that is still null fails the test with its name
        // as the message.
        long deadline = System.currentTimeMillis() + 2000;
        T value = field(object, name);
        while (value == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            value = field(object, name);
        }
        assertNotNull(name, value);
        return value;
    }
}
