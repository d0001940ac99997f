/*
 * Extends the legacy-API preview with a focus mode chosen by the caller, plus focus and zoom
 * controls used while the preview runs. The mode is applied through initParameters while
 * PreviewOnly.start() configures the camera. The focus and zoom calls act on the open camera and
 * do nothing before start() or after stop().
 */
package com.zalmezo.media.video;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceView;

public class PreviewWithFocusMode extends PreviewOnly {

    String mFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;

    public PreviewWithFocusMode(SurfaceView previewView, int cameraId, int width, int height, int frameRate, int colorFormat, String focusMode) {
        super(previewView, cameraId, width, height, frameRate, colorFormat);
        mFocusMode = focusMode;
    }

    @Override
    protected void initParameters(Camera.Parameters parameters) {
        // Called by PreviewOnly.start() before setParameters, so the mode goes to the camera in
        // the same call as the size and frame rate.
        parameters.setFocusMode(this.mFocusMode);
    }

    @Override
    public void start() {
        super.start();

        if (mCamera == null) {
            return;
        }
        // Reads the mode back from the camera after start, so the log shows what the camera
        // actually holds.
        String focusMode = mCamera.getParameters().getFocusMode();
        Log.d(getClass().getSimpleName(), "start() called " + focusMode);
    }

    public void focus() {
        if (mCamera == null) {
            return;
        }
        // The callback only logs the result, so callers are not told whether focus succeeded.
        mCamera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {

                Log.d(PreviewWithFocusMode.this.getClass().getSimpleName(), "onAutoFocus() called with: success = [" + success + "], camera = [" + camera + "]");

            }
        });
    }

    public void setZoomChangeListener(Camera.OnZoomChangeListener zoomListener){
        if (mCamera != null) {
            mCamera.setZoomChangeListener(zoomListener);
        }
    }

    /**
     * value is a zoom index and must lie between 0 and the camera's getMaxZoom(). A camera without
     * smooth zoom jumps to it at once.
     */
    public void startSmoothZoom(int value){
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters() ;
            if (parameters.isSmoothZoomSupported()) {
                mCamera.startSmoothZoom(value);
                return;
            }
            // The current parameters are fetched first, so every other setting is kept when the
            // zoom is written back.
            parameters.setZoom(value);
            mCamera.setParameters(parameters);
        }
    }

    public void stopSmoothZoom(){
        if (mCamera != null) {
            mCamera.stopSmoothZoom();
        }
    }
}
