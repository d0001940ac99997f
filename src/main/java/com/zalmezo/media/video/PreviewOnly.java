/*
 * Runs a camera preview through the legacy android.hardware.Camera API, set up from the
 * constructor's size, frame rate and format, and drawn into an optional SurfaceView. The
 * constructor only stores the settings and registers surface callbacks, which do nothing but log.
 * start() opens the camera, applies the parameters and starts preview; a subclass can add its own
 * settings through initParameters before they are sent. stop() stops and releases the camera, and
 * mCamera holds the open device between the two calls.
 */
package com.zalmezo.media.video;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalmezo.base.util.CameraUtil;
import com.zalmezo.base.util.LogUtil;

import java.io.IOException;

public class PreviewOnly extends PreviewObject implements SurfaceHolder.Callback {
    private final String TAG = this.getClass().getSimpleName();

    protected SurfaceView mPreviewView;
    protected Camera mCamera;
    protected int mWidth;       //分辨率宽度
    protected int mHeight;      //分辨率高度
    private int mFrameRate;     //帧率：每秒的帧数（比如30帧每秒）
    private int mColorFormat;   //rgb或者nv21等相机采集的图像格式

    public PreviewOnly(SurfaceView previewView, int cameraId, int width, int height, int frameRate ,int colorFormat) {
        mPreviewView = previewView;
        mCameraId = cameraId;
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
        mColorFormat = colorFormat;

        if (mPreviewView != null) {
            mPreviewView.getHolder().addCallback(this);
        }
    }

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

    @Override
    public void start() {
        LogUtil.i(TAG, "start ", " cameraId:", mCameraId, " width:", mWidth, " height:", mHeight, " framerate:", mFrameRate);

        // The camera is opened on each start(), so each start() needs a stop() to release it
        // before the next start().
        mCamera = CameraUtil.openCamera(mCameraId);
        if (mCamera == null) {
            return;
        }

        Camera.Parameters cParams = mCamera.getParameters();

        cParams.setPreviewSize(mWidth, mHeight);
        // The legacy API counts frame rates in thousandths, so a frameRate of 30 becomes the fixed
        // range 30000 to 30000.
        cParams.setPreviewFpsRange(mFrameRate * 1000, mFrameRate * 1000);
        cParams.setPreviewFormat(mColorFormat);
        // Runs after the base settings and before setParameters, so anything a subclass sets here
        // overrides them and reaches the camera in the same call.
        initParameters(cParams);
        mCamera.setParameters(cParams);

        int[] realFpsRange = new int[2];
        cParams.getPreviewFpsRange(realFpsRange);
        LogUtil.i(TAG, "real fps:", realFpsRange[0], "~", realFpsRange[1]);

        try {
            // A failure to attach the display is only logged, and preview is still started;
            // without a view no display is attached.
            mCamera.setPreviewDisplay(mPreviewView != null ? mPreviewView.getHolder() : null);
        } catch (IOException e) {
            LogUtil.w(TAG, "setPreviewDisplay fail");
            e.printStackTrace();
        }
        mCamera.startPreview();
        LogUtil.i(TAG, "start ====>");
    }

    @Override
    public void stop() {
        if (mCamera != null) {
            // Preview is stopped before release; setting the field to null lets a later start()
            // reopen the camera and makes a second stop() do nothing.
            mCamera.stopPreview();

            mCamera.release();
            mCamera = null;
        }
    }

}
