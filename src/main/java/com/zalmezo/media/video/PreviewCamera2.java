/*
 * Captures preview frames through the camera2 API, drawing them to a SurfaceView and placing
 * copies in mFrameQueueFromCamera. start() sets mStarted, requests the device asynchronously and
 * starts a background HandlerThread; once the device opens, createCameraPreviewSession creates an
 * ImageReader, configures a session on both the view surface and the reader, and issues a
 * repeating preview request. Each available image updates the frame-rate stat, notifies mHandler,
 * and is copied and closed on the background thread by ImageBuffer. stop() clears mStarted, ends
 * the thread, then closes the session, device and reader.
 */
package com.zalmezo.media.video;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Range;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.app.ActivityCompat;

import com.zalmezo.base.util.FrameRateStat;
import com.zalmezo.base.util.LogUtil;
import com.zalmezo.base.video.FrameData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class PreviewCamera2 extends PreviewObject implements  SurfaceHolder.Callback{
    /**
     * Built from the runtime class name, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();
    private static final String CAMERA_ANTIBANDING = "60hz";

    private Context mContext = null;
    private SurfaceView mPreviewView = null;
    private int mQueueSize = 4;
    private LinkedBlockingQueue<FrameData> mFrameQueueFromCamera;
    private LinkedBlockingQueue<byte[]> mFrameQueueToCamera;
    private FrameRateStat mFrameRateStat = new FrameRateStat();

    /**
     * Created in start() and cleared in stop(); the image listener, ImageBuffer copies, session
     * callbacks and repeating request all run on this thread.
     */
    private HandlerThread mBackgroundThread = null;
    private Handler mBackgroundHandler = null;
    private CameraDevice mCameraDevice = null;
    private CaptureRequest.Builder mPreviewRequestBuilder = null;
    private CameraCaptureSession mCameraCaptureSession = null;
    private ImageReader mPreviewImageReader = null;
    private CameraCharacteristics mCameraCharacteristics = null;
    /**
     * mColorFormat is passed as is as the ImageReader format.
     */
    private int mWidth, mHeight, mFrameRate, mColorFormat;

    /**
     * acquireLatestImage discards any older queued image; the reader allows only two images at
     * once, so each acquired image has to be closed before more can arrive, which ImageBuffer does
     * after copying.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            Image image = imageReader.acquireLatestImage();
            if (image != null) {
                frameRateStat.calFrameRate();
                if (null != mHandler) {
                    // The message carries the current rate as a Float in obj; nothing is sent
                    // while mHandler is null.
                    Message message = Message.obtain(mHandler, 10086,
                            Float.valueOf(frameRateStat.getFrameRate()));
                    mHandler.sendMessage(message);
                }
                // The copy runs as a separate message on the same background thread.
                mBackgroundHandler.post(new ImageBuffer(image));
            }
        }
    };

    /**
     * Copies plane 0 of one image into a new array, queues it as FrameData, then closes the image
     * to free its slot in the reader; planes other than 0 are not copied.
     */
    private class ImageBuffer implements Runnable{
        private final Image mImage;

        ImageBuffer(Image image){
            mImage = image;
        }

        @Override
        public void run() {
            if (mImage != null) {
                ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
                // remaining() covers the whole plane buffer, including any row-stride padding, so
                // the array can be longer than the visible pixels.
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);

                FrameData frameData = new FrameData();
                frameData.mTimestamp = System.currentTimeMillis();
                frameData.mData = bytes;

                // offer never blocks; when the queue is full the copy is dropped with a warning.
                if (!mFrameQueueFromCamera.offer(frameData)) {
                    LogUtil.w(TAG, "mFrameQueueFromCamera offer fail, size:",
                            mFrameQueueFromCamera.size());
                } else {
                    LogUtil.v(TAG, "mFrameQueueFromCamera offer size:", mFrameQueueFromCamera.size());
                }

                byte[] dataToCamera = mFrameQueueToCamera.poll();
                if (dataToCamera == null) {
                    LogUtil.w(TAG, "mFrameQueueToCamera poll fail, size:", mFrameQueueToCamera.size());
                }

                // Closing last keeps the buffer valid while it is read; without it the reader runs
                // out of its two images and stops delivering.
                mImage.close();
            }
        }
    }

    /**
     * onDisconnected and onError store the device first so closeCamera can close it even when
     * onOpened never ran.
     */
    private CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            if (!mStarted) {
                camera.close();
                return;
            }
            mCameraDevice = camera;
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            mCameraDevice = camera;
            closeCamera();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            mCameraDevice = camera;
            closeCamera();
        }
    };
    /**
     * True from start to stop; a device that opens after stop is closed at once.
     */
    private boolean mStarted = false;
    /**
     * Receives one fps message per acquired image; set through setHandler.
     */
    Handler mHandler;
    /**
     * Created in the constructor and updated by the image listener.
     */
    FrameRateStat frameRateStat;

    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Only stores settings and registers the surface callback; the context is taken from the view,
     * and nothing is opened until start().
     */
    public PreviewCamera2(SurfaceView surface, int cameraIDx,
                          int width, int height, int frameRate, int colorFormat,
                          LinkedBlockingQueue<FrameData> frameQueueFromCamera,
                          LinkedBlockingQueue<byte[]> frameQueueToCamera,
                          int queueSize) {
        mPreviewView = surface;
        mCameraId = cameraIDx;
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
        mColorFormat = colorFormat;
        frameRateStat = new FrameRateStat();
        this.mFrameQueueFromCamera = frameQueueFromCamera;
        this.mFrameQueueToCamera = frameQueueToCamera;
        this.mQueueSize = queueSize;
        if (mPreviewView != null) {
            mContext = mPreviewView.getContext();
            mPreviewView.getHolder().addCallback(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.i(TAG, "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.i(TAG, "surfaceChanged() called with: holder = [", holder, "], format = [", format,
                "], width = [", width, "], height = [", height, "]");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.i(TAG, "surfaceDestroyed");
    }

    @Override
    public void start() {
        // Set before the open request so onOpened, which arrives later, keeps the device.
        mStarted = true;
        openCamera();
        // openCamera passes a null handler, so device callbacks arrive on the calling thread's
        // looper; the session setup in onOpened then relies on mBackgroundHandler, which this call
        // sets.
        startBackgroundThread();
    }

    @Override
    public void stop() {
        // Cleared first so an onOpened still pending closes its device.
        mStarted = false;
        // quitSafely lets messages already due, such as queued ImageBuffer copies, run before the
        // looper ends, and join waits for the thread to finish.
        stopBackgroundThread();
        closeCamera();
        // The reader is closed after the session, so the camera no longer targets its surface.
        if (mPreviewImageReader != null) {
            mPreviewImageReader.close();
            mPreviewImageReader = null;
        }
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * If join is interrupted, both fields keep their values.
     */
    private void stopBackgroundThread() {
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the id at position mCameraId in the list. It returns false without a SurfaceView,
     * because mContext is set only from the view.
     */
    private boolean openCamera() {
        if (mContext == null) {
            return false;
        }
        CameraManager cameraManager = (CameraManager)mContext.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            return false;
        }
        try {
            String[] cameraIds = cameraManager.getCameraIdList();
            // mCameraId is an index into the id list, not an id string; with ids {"0","1"}, index
            // 1 opens "1" and index 2 returns false.
            if (cameraIds != null && cameraIds.length > mCameraId) {
                // Opening is asynchronous; the outcome arrives through mCameraDeviceStateCallback
                // on the calling thread's looper, since the handler is null.
                cameraManager.openCamera(cameraIds[mCameraId], mCameraDeviceStateCallback, null);
                mCameraCharacteristics = cameraManager.getCameraCharacteristics(cameraIds[mCameraId]);

                // Stored in a static field, so the ranges of the most recently opened camera are
                // used by every instance when a session is configured.
                fpsRanges = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            } else {
                return false;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Closes the session before the device; each field is nulled after closing, so a second call
     * does nothing.
     */
    private void closeCamera() {
        closeCameraPreviewSession();
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }

    private boolean hasPermissionsGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static Range<Integer> [] fpsRanges;

    /**
     * Runs from onOpened and reads the holder of mPreviewView, so a view is required. Both
     * surfaces are added as request targets and as session outputs, and the reader holds at most
     * two images.
     */
    private void createCameraPreviewSession() {
        if (mCameraDevice == null) {
            return;
        }
        Surface surface = mPreviewView.getHolder().getSurface();
        if (surface == null) {
            return;
        }
        mPreviewImageReader = ImageReader.newInstance(mWidth, mHeight,
                mColorFormat, 2);
        mPreviewImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);

        try {
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(surface);
            mPreviewRequestBuilder.addTarget(mPreviewImageReader.getSurface());

            List<Surface> surfaceList = new ArrayList<>();
            surfaceList.add(surface);
            surfaceList.add(mPreviewImageReader.getSurface());
            mCameraDevice.createCaptureSession(surfaceList, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mCameraCaptureSession = session;
                    try {
                        LogUtil.d(TAG, "start ====>");
                        // 设置自动聚焦
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        // 自动曝光
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                                CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                        // 3A自动控制模式
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE,
                                CaptureRequest.CONTROL_MODE_AUTO);

                        // Uses the last entry of the camera's advertised fps ranges rather than
                        // mFrameRate; which entry that is depends on the order the device reports.
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                                fpsRanges[fpsRanges.length-1]);
                        CaptureRequest request = mPreviewRequestBuilder.build();
                        // Repeating request with no capture callback; frames reach the view and
                        // the ImageReader until the session is closed.
                        mCameraCaptureSession.setRepeatingRequest(request, null, mBackgroundHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                        LogUtil.e(TAG, "onConfigured fail");
                    }
                }
                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    LogUtil.e(TAG, "onConfigured fail");
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing the session ends its repeating request.
     */
    private void closeCameraPreviewSession() {
        if (mCameraCaptureSession != null) {
            mCameraCaptureSession.close();
            mCameraCaptureSession = null;
        }
    }
}
