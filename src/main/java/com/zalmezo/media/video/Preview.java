/*
 * Drives the legacy android.hardware.Camera preview. start() opens the camera by id, applies size,
 * pixel format, a fixed fps range and antibanding, optionally attaches the SurfaceView and rotates
 * the display, then installs a buffered preview callback. Frames move through a ring of byte
 * arrays: arrays are allocated into mFrameQueueToCamera and handed to the camera, then come back
 * filled in onPreviewFrame, where they are wrapped as FrameData into mFrameQueueFromCamera, and
 * each callback hands the camera one more array from mFrameQueueToCamera. The callback also
 * reports the measured fps through the registered VHDCallback and can dump frames as .yuv files,
 * and stop() releases the camera.
 */
package com.zalmezo.media.video;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalmezo.base.util.CameraUtil;
import com.zalmezo.base.util.FileWriter;
import com.zalmezo.base.util.FrameRateStat;
import com.zalmezo.base.util.LogUtil;
import com.zalmezo.base.util.MediaUtil;
import com.zalmezo.base.video.FrameData;
import com.zalmezo.media.VHDCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class Preview extends PreviewObject implements SurfaceHolder.Callback {
    private static final String TAG = LogUtil.TAG;
    private static final String CAMERA_ANTIBANDING = "50hz";

    private SurfaceView mPreviewView;
    /**
     * Number of frame arrays allocated into mFrameQueueToCamera when preview starts; the
     * constructor argument replaces this default.
     */
    private int mQueueSize = 4;
    /**
     * Filled by the preview callback with each delivered frame; offer never blocks, so a full
     * queue drops the frame with a warning.
     */
    private LinkedBlockingQueue<FrameData> mFrameQueueFromCamera;
    /**
     * Pool of empty frame-sized arrays; the preview callback takes one per frame for the camera
     * and allocates a new one when the pool is empty.
     */
    private LinkedBlockingQueue<byte[]> mFrameQueueToCamera;
    /**
     * Updated once per preview frame; its frame count also paces the fps callback.
     */
    private FrameRateStat mFrameRateStat = new FrameRateStat();

    protected int mWidth;
    protected int mHeight;
    protected Camera mCamera;
    private int mFrameRate, mImageFormat;

    /**
     * How many pool arrays go to the camera before the first frame; with a queue size of 4, three
     * go to the camera and one stays in mFrameQueueToCamera.
     */
    public static final int CAMERA_CALLBACK_SIZE = 3;

    // dump yuv
    public static final String DUMP_FILE_DIR = "/sdcard/vhd/media/";
    public static final String DUMP_FILE = DUMP_FILE_DIR + "*.yuv";
    private boolean mDumpYUV = false;
    /**
     * Static, so this counter is shared by every Preview instance; enabelDumpYuvFile resets it.
     */
    private static int mDumpCount = 0;
    /**
     * The counter is reset on reaching 899, so at most 899 dump files exist in the directory at a
     * time.
     */
    private static int DUMP_COUNT_MAX = 900;

    // callback
    private Handler mCallbackHandler;
    private VHDCallback<HashMap<String, Integer>> mapVHDCallback;

    /**
     * Stores settings only; nothing is opened until start(). mOrientation starts at -1, which
     * start() treats as no display rotation, and without a view start() skips setPreviewDisplay.
     */
    public Preview(SurfaceView surface, int cameraIDx,
            int width, int height, int frameRate, int imageFormat,
            LinkedBlockingQueue<FrameData> frameQueueFromCamera,
            LinkedBlockingQueue<byte[]> frameQueueToCamera,
            int queueSize,
            boolean dumpYuv) {
        mPreviewView = surface;
        mCameraId = cameraIDx;
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
        mImageFormat = imageFormat;
        mOrientation = -1;
        this.mFrameQueueFromCamera = frameQueueFromCamera;
        this.mFrameQueueToCamera = frameQueueToCamera;
        this.mQueueSize = queueSize;
        this.mDumpYUV = dumpYuv;
        if (mPreviewView != null) {
            mPreviewView.getHolder().addCallback(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.i(TAG, "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.i(TAG, "surfaceDestroyed");
    }

    @Override
    public void setPreviewOrientation(int orientation) {
        mOrientation = orientation;
    }

    @Override
    public void start() {
        LogUtil.i(TAG, "start ", " cameraId:", mCameraId,
                " width:", mWidth, " height:", mHeight, " framerate:", mFrameRate,
                " imageFormat:", MediaUtil.getPreviewImageFormatName(mImageFormat));
        // A null camera makes start() a no-op and leaves mCamera null, so stop() then does
        // nothing.
        mCamera = CameraUtil.openCamera(mCameraId);
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewSize(mWidth, mHeight);
        parameters.setPreviewFormat(mImageFormat);
        // The legacy API takes fps scaled by 1000, so a frame rate of 15 requests the fixed range
        // 15000 to 15000.
        parameters.setPreviewFpsRange(mFrameRate * 1000, mFrameRate * 1000);
        // 50HZ或60HZ，需要跟相机配置的参数想对应，如果不对应，可能画面会闪烁
        parameters.setAntibanding(CAMERA_ANTIBANDING);

        // Called after the base settings and before setParameters, so whatever it sets on this
        // Parameters object is applied in the same call.
        initParameters(parameters);
        mCamera.setParameters(parameters);

        int [] range = new int[2];
        // Read back from the local Parameters object rather than the camera, so it shows the
        // values passed to setParameters.
        parameters.getPreviewFpsRange(range);
        LogUtil.d(TAG, "real fps:", range[0], "~", range[1]);
        if (mPreviewView != null) {
            try {
                mCamera.setPreviewDisplay(mPreviewView.getHolder());
            } catch (IOException e) {
                LogUtil.e(TAG, "setPreviewDisplay fail");
                e.printStackTrace();
            }
        }
        // Any other value, including the initial -1, leaves the display orientation at the camera
        // default.
        if (mOrientation == 0 || mOrientation == 90 || mOrientation == 180 || mOrientation == 270) {
            mCamera.setDisplayOrientation(mOrientation);
        }
        mCamera.startPreview();
        // All buffers are empty at the initial stage
        // that access Camera#onPreviewFrame method can not start.
        // So add buffer at here.
        LogUtil.d(TAG, "start ====>");
        // Runs after openCamera succeeded, so mCamera is non-null inside initQueueBufToCamera.
        initQueueBufToCamera();
        // In buffer mode each delivered frame uses up one queued array; the callback keeps the
        // camera supplied by handing back one pool array per frame.
        mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                mFrameRateStat.calFrameRate();
                // Reports fps when the frame count is a multiple of mFrameRate; at 25 fps that is
                // on counts 25, 50, 75 and so on, about once a second at the nominal rate.
                if (mFrameRateStat.mFrameCount % mFrameRate == 0) {
                    HashMap<String, Integer> paramMap = new HashMap<>();
                    paramMap.put("fps", (int)mFrameRateStat.mRealFrameRate);
                    callBack(VHDCallback.ACTION_VIDEO_FPS, paramMap);
                }
                LogUtil.v(TAG, "frame count:", mFrameRateStat.mFrameCount, " interval:",
                        mFrameRateStat.mIntervalSecond, " preview fps:", mFrameRateStat.getFrameRate(),
                        " data:", data);
                // The array the camera filled is placed in FrameData as is, without a copy.
                if (data != null) {
                    dumpYuvFile(data);
                    FrameData frameData = new FrameData();
                    frameData.mTimestamp = System.currentTimeMillis();
                    frameData.mData = data;
                    frameData.mImageFormat = mImageFormat;

                    if (!mFrameQueueFromCamera.offer(frameData)) {
                        LogUtil.w(TAG, "mFrameQueueFromCamera offer fail, size:",
                                mFrameQueueFromCamera.size());
                    } else {
                        LogUtil.v(TAG, "mFrameQueueFromCamera offer size:", mFrameQueueFromCamera.size());
                    }
                }
                // An empty pool means no array came back in time, so a fresh one is allocated; for
                // 1280x720 NV21 at 12 bits per pixel that is 1280*720*12/8 = 1,382,400 bytes.
                if (mFrameQueueToCamera.size() == 0) {
                    LogUtil.w(TAG, "onPreviewFrame mFrameQueueToCamera size=0");
                    int frameSize = mWidth * mHeight * ImageFormat.getBitsPerPixel(mImageFormat) / 8;
                    if (!mFrameQueueToCamera.offer(new byte[frameSize])) {
                        LogUtil.e(TAG, "onPreviewFrame mFrameQueueToCamera offer fail");
                    }
                }
                byte[] dataToCamera = mFrameQueueToCamera.poll();
                if (dataToCamera != null) {
                    // Guards against stop() having already released and cleared mCamera.
                    if (mCamera != null) {
                        mCamera.addCallbackBuffer(dataToCamera);
                    }
                } else {
                    LogUtil.w(TAG, "mFrameQueueToCamera poll fail, size:", mFrameQueueToCamera.size());
                }
            }
        });
    }

    @Override
    public void stop() {
        // Preview is stopped before release; nulling mCamera makes a second stop() do nothing and
        // makes the preview callback skip addCallbackBuffer.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Allocates mQueueSize arrays into the pool, then moves up to CAMERA_CALLBACK_SIZE of them to
     * the camera. Each is width*height*bits per pixel/8 bytes; for 640x480 NV21 that is
     * 640*480*12/8 = 460,800. A failed offer is only logged, and a queue size below 3 leaves the
     * camera with fewer arrays.
     */
    private void initQueueBufToCamera() {
        int frameSize = mWidth * mHeight * ImageFormat.getBitsPerPixel(mImageFormat) / 8;
        // 预先分配mQueueSize个缓冲区放入mFrameQueueToCamera
        for (int i = 0; i < mQueueSize; i++) {
            if (!mFrameQueueToCamera.offer(new byte[frameSize])) {
                LogUtil.e(TAG, "initQueueBufToCamera mFrameQueueToCamera offer fail");
            }
        }
        LogUtil.i(TAG, "initQueueBufToCamera before mFrameQueueToCamera size:", mFrameQueueToCamera.size());
        for (int i = 0; i < CAMERA_CALLBACK_SIZE; i++) {
            byte[] data = mFrameQueueToCamera.poll();
            if (data != null) {
                mCamera.addCallbackBuffer(data);
            }
        }
        LogUtil.i(TAG, "initQueueBufToCamera after mFrameQueueToCamera size:", mFrameQueueToCamera.size());
    }

    /**
     * mDumpYUV–启动保存YUV数据，初始是没启动
     * @param dumpYUV–启动保存YUV数据状态
     */
    @Override
    public void enabelDumpYuvFile(boolean dumpYUV) {
        mDumpYUV = dumpYUV;
        mDumpCount = 0;
    }

    /**
     * 保存yuv文件
     */
    private void dumpYuvFile(byte[] data) {
        // Writes one frame per call to its own timestamped file, emptying or creating the
        // directory when the count is 0. Trace: at count 898 the frame is written and the count
        // becomes 899; the next call resets it to 0, clears the directory and starts a new cycle.
        if (mDumpYUV && mDumpCount < DUMP_COUNT_MAX) {
            // overwrite file
            if (mDumpCount == DUMP_COUNT_MAX - 1) {
                mDumpCount = 0;
            }
            // create file
            if (mDumpCount == 0) {
                // create dir
                File dir = new File(DUMP_FILE_DIR);
                if (dir.exists()) { // 清空目录下所有文件
                    File[] files = dir.listFiles();
                    for (int i = 0; files != null && i < files.length; i++) {
                        files[i].delete();
                    }
                } else {
                    dir.mkdirs();
                }
            }

            Date date = new Date();
            // The millisecond field keeps file names distinct between frames written within the
            // same second.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
            String saveFile = DUMP_FILE_DIR + Build.MODEL + "_cap_"
                    + dateFormat.format(date) + "_" + mWidth + "x" + mHeight;
            // Only NV21 and YV12 get a layout suffix; any other format ends in a bare .yuv.
            if (mImageFormat == ImageFormat.NV21) {
                saveFile += "-NV21.yuv";
            } else if (mImageFormat == ImageFormat.YV12) {
                saveFile += "-YV12.yuv";
            } else {
                saveFile += ".yuv";
            }
            OutputStream outputStream = FileWriter.openFile(saveFile);
            FileWriter.writeBytes(outputStream, data);
            FileWriter.closeFile(outputStream);
            mDumpCount++;
        }
    }

    /**
     * Locked on this so callBack reads a consistent handler when choosing where to post.
     */
    public void setCallbackHandler(Handler callbackHandler) {
        synchronized (this) {
            mCallbackHandler = callbackHandler;
        }
    }

    public void setCallback(VHDCallback<HashMap<String, Integer>> callback) {
        synchronized (this) {
            mapVHDCallback = callback;
        }
    }

    /**
     * Reads the callback once into a local so the posted Runnable uses that instance even if
     * setCallback changes it later. Delivery is asynchronous, on mCallbackHandler when set and
     * otherwise on the main looper, so listener code never runs inside onPreviewFrame.
     */
    private void callBack(final int action, final HashMap<String, Integer> param) {
        final VHDCallback<HashMap<String, Integer>> callback = mapVHDCallback;
        if (callback != null) {
            synchronized (this) {
                if (mCallbackHandler != null) {
                    mCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.call(action, param);
                        }
                    });
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.call(action, param);
                        }
                    });
                }
            }
        }
    }

    private static FileOutputStream mOutStreamTest0 = null;
    private static File mFileTest0 = null;

    private void save(byte[] data){
        if (mOutStreamTest0 == null) {
            mFileTest0 = new File("/sdcard/h264_need_encode0.dav");
            if (mFileTest0.exists()) {
                mFileTest0.delete();
            }
            try {
                mOutStreamTest0 = new FileOutputStream(mFileTest0);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (mFileTest0.length() > 2000 * 1024 * 1000) {
            if (mOutStreamTest0 != null) {
                try {
                    mOutStreamTest0.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mOutStreamTest0 = null;
            }
        } else {
            if (mOutStreamTest0 != null) {
                try {
                    mOutStreamTest0.write(data, 0, data.length);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static FileOutputStream mOutStreamTest1 = null;
    private static File mFileTest1 = null;

    private void save2(byte[] data){
        if (mOutStreamTest1 == null) {
            mFileTest1 = new File("/sdcard/h264_need_encode1.dav");
            if (mFileTest1.exists()) {
                mFileTest1.delete();
            }
            try {
                mOutStreamTest1 = new FileOutputStream(mFileTest1);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (mFileTest1.length() > 2000 * 1024 * 1000) {
            if (mOutStreamTest1 != null) {
                try {
                    mOutStreamTest1.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mOutStreamTest1 = null;
            }
        } else {
            if (mOutStreamTest1 != null) {
                try {
                    mOutStreamTest1.write(data, 0, data.length);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
