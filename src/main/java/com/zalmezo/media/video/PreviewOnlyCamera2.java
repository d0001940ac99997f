/*
 * Runs a camera preview through the camera2 API into a SurfaceView, with every step after start()
 * happening in callbacks. start() raises mStarted and asks CameraManager to open the device.
 * onOpened then builds a capture session on the view's surface, and onConfigured sends a repeating
 * preview request with continuous auto focus and auto exposure. stop(), a disconnect or an error
 * closes the session and then the device.
 */
package com.zalmezo.media.video;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalmezo.base.util.FrameRateStat;
import com.zalmezo.base.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class PreviewOnlyCamera2 extends PreviewObject implements SurfaceHolder.Callback {
    private final String TAG = this.getClass().getSimpleName();
    private static final String CAMERA_ANTIBANDING = "60hz";

    private Context mContext = null;
    private SurfaceView mPreviewView = null;
    private int mWidth, mHeight;
    private int mFrameRate;
    private int mColorFormat;
    private FrameRateStat mFrameRateStat = new FrameRateStat();    //调试统计帧率
    private CameraDevice mCameraDevice = null;
    private CaptureRequest.Builder mPreviewRequestBuilder = null;
    private CameraCaptureSession mCameraCaptureSession = null;
    /**
     * True from start() to stop(); a device that opens after stop() is closed at once.
     */
    private boolean mStarted = false;

    /**
     * Receives the asynchronous result of openCamera; each branch stores the device first so that
     * closeCamera can close it.
     */
    private CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice device) {
            // stop() may run while the open is still pending; without this check the device would
            // stay open with nothing left to close it.
            if (!mStarted) {
                device.close();
                return;
            }
            mCameraDevice = device;
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            mCameraDevice = device;
            closeCamera();
        }

        @Override
        public void onError(CameraDevice device, int error) {
            mCameraDevice = device;
            closeCamera();
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        LogUtil.i(TAG, "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        LogUtil.i(TAG, "surfaceDestroyed");
    }

    public PreviewOnlyCamera2(SurfaceView previewView, int cameraId, int width, int height, int frameRate, int colorFormat) {
        mPreviewView = previewView;
        mCameraId = cameraId;
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
        mColorFormat = colorFormat;

        if (mPreviewView != null) {
            // The context comes only from the view, so without a view openCamera returns false and
            // start() shows nothing; this also means createCameraPreviewSession only runs when
            // mPreviewView is set.
            mContext = mPreviewView.getContext();
            mPreviewView.getHolder().addCallback(this);
        }
    }

    @Override
    public void start() {
        mStarted = true;
        // Opening completes later in mCameraDeviceStateCallback, so the preview is not yet running
        // when start() returns.
        openCamera();
    }

    @Override
    public void stop() {
        mStarted = false;
        closeCamera();
    }

    private boolean openCamera() {
        if (mContext == null)
            return false;

        CameraManager cm = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        if (cm == null) {
            return false;
        }

        try {
            String[] cameraIds = cm.getCameraIdList();
            // mCameraId must be a valid index: with two cameras, id 1 selects cameraIds[1], while
            // with one camera 1 <= 1 holds and the method returns false.
            if (cameraIds == null || cameraIds.length <= mCameraId)
                return false;

            // mCameraId is the position in the list that the system reports.
            cm.openCamera(cameraIds[mCameraId], mCameraDeviceStateCallback, null);
            // True only means the request was sent; the outcome arrives in the state callback, and
            // with a null handler it is delivered on the calling thread's looper.
            return true;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return false;
        }

    }

    private void closeCamera() {
        // The session is closed before the device that owns it.
        closeCameraPreviewSession();
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }

    private void createCameraPreviewSession() {
        if (mCameraDevice == null) {
            return;
        }

        // A repeating request's targets must be among the session's outputs, so this one surface
        // serves as both the request target and the session's only output.
        Surface surface = mPreviewView.getHolder().getSurface();
        if (surface == null)
            return;

        try {
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(surface);

            List<Surface> surfaces = new ArrayList<Surface>();
            surfaces.add(surface);

            try {
                mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        // The session is stored before the request is sent so that
                        // closeCameraPreviewSession can close it later.
                        mCameraCaptureSession = session;
                        try {
                            LogUtil.d(TAG, "start ====>");
                            // Auto focus should be continuous for camera preview.
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            // Auto exposure with automatic flash; CONTROL_MODE_AUTO below lets
                            // these per-routine settings take effect.
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                                    CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                            CaptureRequest previewRequest = mPreviewRequestBuilder.build();
                            // The repeating request keeps sending frames to the surface until the
                            // session is closed; no capture callback or handler is given, so
                            // per-frame results are not observed.
                            mCameraCaptureSession.setRepeatingRequest(previewRequest, null, null);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                            LogUtil.e(TAG, "onConfigured fail");
                        }
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        // A failed configuration only logs; no session is stored and the device
                        // stays open until stop() or an error closes it.
                        LogUtil.e(TAG, "onConfigured fail");
                    }
                }, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return;
        }

    }

    private void closeCameraPreviewSession() {
        if (mCameraCaptureSession != null) {
            mCameraCaptureSession.close();
            mCameraCaptureSession = null;
        }
    }

}
