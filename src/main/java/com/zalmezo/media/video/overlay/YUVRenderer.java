/*
 * Draws YUV 4:2:0 frames with OpenGL ES 2.0 onto one or more surfaces, such as a MediaCodec input
 * surface and a preview view. All EGL and GL work runs on the renderer's own thread, which holds
 * the EGL context; the public methods hand their work to it and wait until it is done.
 */
package com.zalmezo.media.video.overlay;

import android.graphics.ImageFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;

import com.zalmezo.base.util.LogUtil;
import com.zalmezo.base.video.FrameData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * Calls must come in order: startRender, then addSurface for each output, then requestRender per
 * frame, then stopRender and finally release. addSurface and requestRender throw
 * IllegalStateException before startRender or after stopRender, because they go through
 * runOnRenderThread.
 */
public class YUVRenderer {
    private static final String TAG = "YUVRenderer";

    /**
     * Positions pass through unchanged. Each vertex hands its texture coordinate to the fragment
     * shader, which receives it interpolated across the strip.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
                    + "attribute vec2 aTexCoord;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = aPosition;\n"
                    + "  vTexCoord = aTexCoord;\n"
                    + "}\n";

    /**
     * uInterleaved 1: sU holds V,U pairs (NV21) as luminance and alpha; 0: sU and sV are planes.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform sampler2D sY;\n"
                    + "uniform sampler2D sU;\n"
                    + "uniform sampler2D sV;\n"
                    + "uniform int uInterleaved;\n"
                    + "void main() {\n"
                    + "  float y = texture2D(sY, vTexCoord).r;\n"
                    + "  float u;\n"
                    + "  float v;\n"
                    + "  if (uInterleaved == 1) {\n"
                    + "    vec4 vu = texture2D(sU, vTexCoord);\n"
                    + "    v = vu.r;\n"
                    + "    u = vu.a;\n"
                    + "  } else {\n"
                    + "    u = texture2D(sU, vTexCoord).r;\n"
                    + "    v = texture2D(sV, vTexCoord).r;\n"
                    + "  }\n"
                    + "  y = 1.164 * (y - 0.0625);\n"
                    + "  u = u - 0.5;\n"
                    + "  v = v - 0.5;\n"
                    + "  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n"
                    + "}\n";

    /**
     * A full-screen strip: x, y, then s, t with the picture's first row at the top.
     */
    private static final float[] VERTICES = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f,
    };

    /**
     * These set the texture sizes and the plane offsets inside frame.mData. A surface's own size
     * only sets its viewport, so the picture is scaled to fill it.
     */
    private final int mWidth;
    private final int mHeight;
    /**
     * Filled by addSurface and iterated by draw, both on the render thread. release walks and
     * clears it from the caller's thread once the render thread has ended.
     */
    private final List<GLSurface> mSurfaces = new ArrayList<>();
    private HandlerThread mRenderThread = null;
    private Handler mRenderHandler = null;

    /**
     * mPbufferSurface and mEglContext stay at their EGL_NO_* values until initEgl runs. release
     * checks those values before destroying either one.
     */
    private EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig mEglConfig = null;
    private android.opengl.EGLSurface mPbufferSurface = EGL14.EGL_NO_SURFACE;
    private int mProgram = 0;
    /**
     * Texture names for units 0, 1 and 2 (sY, sU, sV). The texture on unit 2 only receives data
     * for YV12 frames.
     */
    private final int[] mTextures = new int[3];
    private FloatBuffer mVertices;

    /**
     * width and height are the size of the frames that requestRender gets.
     */
    public YUVRenderer(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Starts the render thread and sets up EGL and the shader program on it.
     */
    public void startRender() {
        // The HandlerThread's looper runs posted tasks one at a time in posting order, so setup,
        // surface additions and draws never overlap.
        mRenderThread = new HandlerThread(TAG);
        mRenderThread.start();
        mRenderHandler = new Handler(mRenderThread.getLooper());
        // Blocks until EGL and GL are set up. An exception from initEgl or initGl comes out of
        // startRender as a RuntimeException.
        runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                initEgl();
                initGl();
            }
        });
    }

    /**
     * Makes an EGL window surface for glSurface; later frames are drawn on it too.
     */
    public void addSurface(final GLSurface glSurface) {
        runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                int[] attributes = {EGL14.EGL_NONE};
                // Uses the config chosen in initEgl, which requested EGL_RECORDABLE_ANDROID so the
                // window surface can be a MediaCodec input surface.
                glSurface.mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, mEglConfig,
                        glSurface.mSurface, attributes, 0);
                if (glSurface.mEglSurface == null || glSurface.mEglSurface == EGL14.EGL_NO_SURFACE) {
                    // The surface joins mSurfaces only after creation succeeds, so draw never
                    // iterates a failed one.
                    throw new RuntimeException("eglCreateWindowSurface fail: 0x" + Integer.toHexString(EGL14.eglGetError()));
                }
                mSurfaces.add(glSurface);
            }
        });
    }

    /**
     * Uploads the frame's planes and draws them on every added surface at its size. The frame is
     * NV21 unless frame.mImageFormat is ImageFormat.YV12. Returns once the frame is drawn, so the
     * caller may reuse frame.mData afterwards.
     */
    public void requestRender(final FrameData frame) {
        runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                // With no surfaces added, draw uploads nothing, and the call only round-trips
                // through the render thread.
                draw(frame);
            }
        });
    }

    /**
     * Releases the context from the render thread and ends the thread.
     */
    public void stopRender() {
        // A call before startRender, or a second call, returns here without touching EGL.
        if (mRenderThread == null) {
            return;
        }
        runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                // Unbinds the context and surfaces from the render thread before the thread exits.
                // The context itself survives until release destroys it.
                EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglReleaseThread();
            }
        });
        // quitSafely ends the looper once the tasks already queued have run. join then waits for
        // the thread to finish before the handler is dropped.
        mRenderThread.quitSafely();
        try {
            mRenderThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // With the handler null, any later addSurface or requestRender throws
        // IllegalStateException in runOnRenderThread.
        mRenderThread = null;
        mRenderHandler = null;
    }

    /**
     * Frees the EGL surfaces and the context; call after stopRender.
     */
    public void release() {
        // Runs on the caller's thread. After stopRender the context is current on no thread, so
        // the surfaces and context can be destroyed from here.
        for (GLSurface glSurface : mSurfaces) {
            EGL14.eglDestroySurface(mEglDisplay, glSurface.mEglSurface);
            glSurface.mEglSurface = null;
        }
        mSurfaces.clear();
        if (mPbufferSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(mEglDisplay, mPbufferSurface);
            mPbufferSurface = EGL14.EGL_NO_SURFACE;
        }
        if (mEglContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(mEglDisplay, mEglContext);
            mEglContext = EGL14.EGL_NO_CONTEXT;
        }
    }

    /**
     * Runs task on the render thread and waits for it; an exception in it is rethrown here.
     */
    private void runOnRenderThread(Runnable task) {
        // The handler, not the thread, is checked, so both "not started" and "already stopped"
        // throw here instead of posting to a dead looper.
        if (mRenderHandler == null) {
            throw new IllegalStateException("render thread not started");
        }
        // The FutureTask captures anything the task throws on the render thread. get then reports
        // it as an ExecutionException, whose cause is unwrapped below.
        FutureTask<Void> future = new FutureTask<>(task, null);
        mRenderHandler.post(future);
        try {
            // Calling this from the render thread itself would wait forever, because the posted
            // task is queued behind the one currently running.
            future.get();
        } catch (Exception e) {
            // An InterruptedException has no cause, so it is wrapped as is. The posted task may
            // still run afterwards.
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
    }

    private void initEgl() {
        // eglInitialize writes the major and minor EGL version into version[0] and version[1].
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize fail");
        }
        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one matching config. A numConfigs[0] of 0 means none matched and is
        // treated as a failure.
        if (!EGL14.eglChooseConfig(mEglDisplay, configAttributes, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] <= 0) {
            throw new RuntimeException("eglChooseConfig fail");
        }
        mEglConfig = configs[0];
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // Client version 2 matches the GLES20 calls and the ES 2.0 shaders. The context shares
        // objects with no other context.
        mEglContext = EGL14.eglCreateContext(mEglDisplay, mEglConfig, EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        if (mEglContext == null || mEglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext fail");
        }
        // A small pbuffer lets the context be current before any window surface is added.
        int[] pbufferAttributes = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        mPbufferSurface = EGL14.eglCreatePbufferSurface(mEglDisplay, mEglConfig, pbufferAttributes, 0);
        EGL14.eglMakeCurrent(mEglDisplay, mPbufferSurface, mPbufferSurface, mEglContext);
    }

    private void initGl() {
        // loadShader throws on a compile error before a program object exists.
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);
        GLES20.glLinkProgram(mProgram);
        int[] status = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("glLinkProgram fail: " + GLES20.glGetProgramInfoLog(mProgram));
        }
        // Four floats of 4 bytes per vertex. The buffer is direct and in native byte order because
        // glVertexAttribPointer reads it in place during glDrawArrays.
        mVertices = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertices.put(VERTICES).position(0);
        GLES20.glGenTextures(3, mTextures, 0);
        for (int texture : mTextures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // Rows are tightly packed, and their byte widths need not be multiples of the default
        // alignment of 4. For example, a 638-wide frame has 319-byte chroma rows in YV12, and
        // alignment 1 uploads them without row skew.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
    }

    private int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("glCompileShader fail: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private void draw(FrameData frame) {
        // Only YV12 takes the planar path. Any other mImageFormat value is read as NV21, with V,U
        // pairs.
        boolean interleaved = frame.mImageFormat != ImageFormat.YV12;
        // Offsets come from the renderer's size, not from the array's length. For 1280x720, ySize
        // is 921600 and chromaSize is 640*360 = 230400, so a frame must hold at least 1382400
        // bytes.
        int ySize = mWidth * mHeight;
        int chromaWidth = mWidth / 2;
        int chromaHeight = mHeight / 2;
        int chromaSize = chromaWidth * chromaHeight;
        for (GLSurface glSurface : mSurfaces) {
            // One shared context is made current on each surface in turn, so the program, textures
            // and vertex buffer created once serve every surface.
            EGL14.eglMakeCurrent(mEglDisplay, glSurface.mEglSurface, glSurface.mEglSurface, mEglContext);
            GLES20.glViewport(0, 0, glSurface.mWidth, glSurface.mHeight);
            GLES20.glUseProgram(mProgram);
            uploadPlane(0, mTextures[0], GLES20.GL_LUMINANCE, mWidth, mHeight, frame.mData, 0, ySize);
            if (interleaved) {
                // Uploaded as GL_LUMINANCE_ALPHA, each V,U byte pair becomes one texel: V in
                // luminance (read as .r) and U in alpha. A width of chromaWidth texels therefore
                // covers 2*chromaWidth bytes per row.
                uploadPlane(1, mTextures[1], GLES20.GL_LUMINANCE_ALPHA, chromaWidth, chromaHeight, frame.mData, ySize, chromaSize * 2);
            } else {
                // YV12 stores the V plane before the U plane.
                uploadPlane(1, mTextures[1], GLES20.GL_LUMINANCE, chromaWidth, chromaHeight, frame.mData, ySize + chromaSize, chromaSize);
                // The second YV12 plane, U, came from ySize + chromaSize and went to unit 1 (sU).
                // The first plane, V, goes to unit 2 (sV), which is the order the shader's planar
                // branch expects.
                uploadPlane(2, mTextures[2], GLES20.GL_LUMINANCE, chromaWidth, chromaHeight, frame.mData, ySize, chromaSize);
            }
            // Sampler uniforms are set to unit numbers 0, 1 and 2, matching the glActiveTexture
            // units chosen in uploadPlane. Uniform and attribute locations are looked up on every
            // draw.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "sY"), 0);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "sU"), 1);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "sV"), 2);
            // With the planes read, the shader expands luma from limited range with 1.164*(y -
            // 0.0625) and centres chroma by subtracting 0.5. It then applies BT.601 coefficients
            // to get RGB.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uInterleaved"), interleaved ? 1 : 0);

            int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
            int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
            mVertices.position(0);
            // The stride of 16 bytes is one vertex of four floats. Position 0 feeds x,y to
            // aPosition, and position 2 feeds the following s,t pair to aTexCoord.
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mVertices);
            GLES20.glEnableVertexAttribArray(position);
            mVertices.position(2);
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, mVertices);
            GLES20.glEnableVertexAttribArray(texCoord);
            // The four vertices as a triangle strip form two triangles that cover the whole
            // viewport.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            // Converts the millisecond timestamp into the nanoseconds this extension takes, so
            // 1500 ms becomes 1500000000 ns. An encoder fed from this surface sees it as the
            // frame's presentation time.
            EGLExt.eglPresentationTimeANDROID(mEglDisplay, glSurface.mEglSurface, frame.mTimestamp * 1000000L);
            if (!EGL14.eglSwapBuffers(mEglDisplay, glSurface.mEglSurface)) {
                // A failed swap is only logged, and the loop still moves on to draw the remaining
                // surfaces.
                LogUtil.w(TAG, "eglSwapBuffers fail: 0x", Integer.toHexString(EGL14.eglGetError()));
            }
        }
    }

    private void uploadPlane(int unit, int texture, int format, int width, int height, byte[] data, int offset, int length) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // ByteBuffer.wrap gives a view of the slice of data without copying it. glTexImage2D
        // redefines the texture storage at width x height on every upload.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format,
                GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data, offset, length));
    }
}
