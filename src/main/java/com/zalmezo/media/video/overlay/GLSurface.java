/*
 * One output of YUVRenderer: a Surface and the size to draw on it. The renderer keeps the EGL
 * window surface that it makes for it here.
 */
package com.zalmezo.media.video.overlay;

import android.opengl.EGLSurface;
import android.view.Surface;

public class GLSurface {
    final Surface mSurface;
    final int mWidth;
    final int mHeight;
    EGLSurface mEglSurface;

    public GLSurface(Surface surface, int width, int height) {
        mSurface = surface;
        mWidth = width;
        mHeight = height;
    }
}
