/*
 * The common base of the camera previews: start opens the camera and begins preview, stop ends
 * it and releases the camera.
 */
package com.zalmezo.media.video;

import android.hardware.Camera;

public abstract class PreviewObject {
    protected int mCameraId;
    /**
     * Display rotation in degrees: 0, 90, 180 or 270, or -1 for the camera's default.
     */
    protected int mOrientation;

    public abstract void start();

    public abstract void stop();

    /**
     * Called with the camera's parameters before they are applied, so that a subclass can change
     * more of them. Does nothing by default.
     */
    protected void initParameters(Camera.Parameters parameters) {
    }

    public void setPreviewOrientation(int orientation) {
        mOrientation = orientation;
    }

    /**
     * Only previews that receive frames can dump them; the others ignore this.
     */
    public void enabelDumpYuvFile(boolean dumpYUV) {
    }
}
