/*
 * Drives a video device that hands back already encoded H.264 or H.265 frames. A capture thread
 * reads each frame, feeds the bitrate statistics, optionally writes it to a dump file and queues
 * it for the caller. With smoothing on, the capture thread fills a small inner queue instead, and
 * a second thread drains it every 10 ms to a listener or to the output queues. Calls that touch
 * the device take a shared lock, because the capture thread can set the device to null when
 * capture fails or stops. The constructor must run before startThread, and stopThread ends both
 * threads.
 */
package com.zalmezo.camera;

import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.zalmezo.base.util.BitrateStat;
import com.zalmezo.base.util.FileWriter;
import com.zalmezo.base.util.LogUtil;
import com.zalmezo.base.util.ThreadUtil;
import com.zalmezo.base.video.FrameData;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Exchanger;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraEncoderv2 {
    private static final String TAG = CameraEncoderv2.class.getSimpleName();
    public static final String DUMP_FILE_DIR = "/sdcard/vhd/media/";

    private OnCameraH264Listener mOnCameraH264Listener = null;
    /**
     * Bounded to 10 frames. offer() is used on it, so a full queue drops the new frame instead of
     * blocking the capture loop.
     */
    private LinkedBlockingQueue<FrameData> mFrameQueueInner = new LinkedBlockingQueue<FrameData>(10);//LinkedBlockingQueue(FIFO)
    /**
     * volatile so the smoothing loop sees the stop flag written by stopSmoothThread on another
     * thread.
     */
    private volatile boolean mIsSmoothThreadRuning = false;
    private Thread mSmoothThread = null;
    /**
     * Time the smoothing thread last took a frame; 0 means none yet, so the first frame logs no
     * interval.
     */
    private long mLastSmoothTime = 0;
    private boolean mEnableSmooth = false;
    private String mMimeType;
    private int mWidth;
    private int mHeight;
    private int mFrameRate;
    /**
     * These defaults are overwritten by the constructor; updateParameter compares against them to
     * send only changed values.
     */
    private int mProfile = 1;
    private int mRateControlMode = 2;
    private int mBitrate = 1920000;
    private int mIFramePeroid =300;
    private BitrateStat mBitrateStat = new BitrateStat(4);
    /**
     * Wall-clock time of the previous successful read; 0 means no frame yet, which skips the
     * interval check.
     */
    private long mLastReadTime = 0;
    private boolean mDumpFile = false;
    private OutputStream mDumpOutputStream = null;
    /**
     * Frames are written only while the time since the first dumped frame is below this; 0 or less
     * still opens the file but writes nothing.
     */
    private int mDumpDurationMs = 0;
    private boolean mDumpStart = false;
    private long mDumpStartTime = 0;
    private String mDeviceName;
    /**
     * Run flag for the capture loop. It is also reported by getRealBitrate and getMaxBitrate,
     * which return 0 while it is false.
     */
    private AtomicBoolean mIsRuning = new AtomicBoolean(false);
    /**
     * Created in the constructor; every device access, including the capture thread's teardown,
     * synchronizes on it.
     */
    private Object lock = null;
    private LinkedBlockingQueue<FrameData> mFrameQueueOut =null;
    /**
     * May be null; when set, it receives a separate byte copy of every frame that goes to
     * mFrameQueueOut.
     */
    private LinkedBlockingQueue<FrameData> mFrameQueueOutClone = null;
    private Thread mEncoderThread = null;

    /**
     * Null when creation failed, after a failed startCapture and after the capture thread ends.
     */
    VHDVideoDevice vhdVideoDevice;


    public static final String getSdkVersion(){return VHDVideoDevice.getSdkVersion();}
    /**
     * Maps the native result to a boolean: any value of 0 or above counts as a valid camera.
     */
    public static boolean hasValidCamera(int[] usbInfo) { return VHDVideoDevice.hasValidCamera(usbInfo) >= 0; }
    public static final int resetCamera(int cameraID, int hot){return VHDVideoDevice.resetCamera(cameraID, hot);}
    public static final VHDDeviceInfo[] getDeviceInfoList() { return VHDVideoDevice.getDeviceInfoList();}
    public static boolean hasValidDualStreamCamera(int[] usbInfo) { return VHDVideoDevice.hasValidDualStreamCamera(usbInfo) >= 0; }
    public static String getCameraVersion(int cameraId, int subDevtype) { return VHDVideoDevice.getCameraVersion(cameraId, subDevtype); }

    /**
     * Returns -1 when there is no device, the same convention as the command methods below.
     */
    public int getOsdState(){
        synchronized(lock){
            if(vhdVideoDevice != null){
                return vhdVideoDevice.getOsdStatus();
            }
            return -1;
        }
    }

    public int sendOsdCommand(int cmd) {
        synchronized (lock) {
            return (vhdVideoDevice != null) ? vhdVideoDevice.sendOsdCommand(cmd) : -1;
        }
    }

    public int sendCommand(int cmd) {
        synchronized (lock) {
            return (vhdVideoDevice != null) ? vhdVideoDevice.sendCommand(cmd) : -1;
        }
    }

    public int startPTZ(int type, int parameterLen) {
        synchronized (lock) {
            return (vhdVideoDevice != null)? vhdVideoDevice.startPTZ(type, parameterLen): -1;
        }
    }

    public int stopPTZ(int type) {
        synchronized (lock) {
            return (vhdVideoDevice != null) ? vhdVideoDevice.stopPTZ(type) : -1;
        }
    }

    public int sendMenuCommand(String menuCmd, int menuCmdLen) {
        synchronized (lock) {
            return vhdVideoDevice!= null ? vhdVideoDevice.sendMenuCommand(menuCmd, menuCmdLen) : -1;
        }
    }

    /**
     * The listener is read only by the smoothing thread; without smoothing, frames go to the
     * queues only.
     */
    public void setOnCameraH264Listener(OnCameraH264Listener listener) {
        mOnCameraH264Listener = listener;
    }

    public interface OnCameraH264Listener {
        void onH264DataCallBack(FrameData frameData);
    }

    /**
     * Checked by startThread to decide whether to start the smoothing thread, and by the capture
     * loop on every frame to pick the inner queue or the output queues.
     */
    public void enableSmooth(boolean enable) {
        mEnableSmooth = enable;
    }

    /**
     * The smoothing thread is started only after the capture thread has reported a successful open
     * and capture start.
     */
    public boolean startThread() {
        if (!startEncoderThread())
            return false;

        if (mEnableSmooth)
            startSmoothThread();
        return true;
    }

    /**
     * Stops capture first so no new frames enter the inner queue, then stops the smoothing thread.
     */
    public void stopThread() {
        stopEncoderThread();
        stopSmoothThread();
    }

    /**
     * Sends command 0 under the lock; does nothing once the device is gone.
     */
    public void forceIFrameRequest(){
        synchronized(lock){
            if(vhdVideoDevice != null)
                vhdVideoDevice.sendCommand(0);
        }
    }

    /**
     * Caches each changed value even when there is no device, so a later startThread uses it. A
     * size change sends width, height and a combined size, and the method returns true in every
     * case.
     */
    public boolean updateParameter(int width, int height, int fps, int profile, int bitrate, int rateCtrlMode, int iFrameInterval) {
        synchronized (lock) {
            if (mWidth != width || mHeight != height){
                mWidth = width;
                mHeight = height;
                Parameter.PixelSize pixSize = new Parameter.PixelSize();
                pixSize.width = mWidth;
                pixSize.height = mHeight;
                if(vhdVideoDevice != null) {
                    vhdVideoDevice.updateParameter("width", mWidth);
                    vhdVideoDevice.updateParameter("height", mHeight);
                    vhdVideoDevice.updateParameter("size", pixSize);
                }
            }

            if (mProfile != profile){
                mProfile = profile;
                if(vhdVideoDevice != null)
                    vhdVideoDevice.updateParameter("profile", mProfile);
            }

            if (mRateControlMode != rateCtrlMode){
                mRateControlMode = rateCtrlMode;
                if(vhdVideoDevice != null)
                    vhdVideoDevice.updateParameter("rate control mode", mRateControlMode);
            }
            if (mFrameRate != fps){
                mFrameRate = fps;
                if(vhdVideoDevice != null)
                    vhdVideoDevice.updateParameter("framerate", mFrameRate);
            }

            if (mBitrate != bitrate){
                mBitrate = bitrate;
                if(vhdVideoDevice != null)
                    vhdVideoDevice.updateParameter("bitrate", mBitrate);
            }
            if (mIFramePeroid != iFrameInterval){
                mIFramePeroid = iFrameInterval;
                if(vhdVideoDevice != null)
                    vhdVideoDevice.updateParameter("i-frame peroid", mIFramePeroid);
            }
        }
        return true;
    }

    public long getRealBitrate() {
        if (mIsRuning.get() && mBitrateStat != null)
            return mBitrateStat.getBitrate();
        else
            return 0;
    }

    public long getMaxBitrate() {
        if (mIsRuning.get() && mBitrateStat != null)
            return mBitrateStat.getMaxBitrate();
        else
            return 0;
    }

    /**
     * The device is created from the name here; if creation yields null, startThread returns
     * false.
     */
    public CameraEncoderv2(String deviceName, String mimeType, int width, int height, int fps, int profile, int bitrate, int rateCtrlMode, int iFrameInterval, LinkedBlockingQueue<FrameData> queue, LinkedBlockingQueue<FrameData> queueClone, boolean dump, int dumpDuration) {
        mDeviceName = deviceName;
        mMimeType = mimeType;
        mWidth = width;
        mHeight = height;
        mFrameRate = fps;
        mProfile = profile;
        mBitrate = bitrate;
        mRateControlMode = rateCtrlMode;
        mIFramePeroid = iFrameInterval;
        mFrameQueueOut = queue;
        mFrameQueueOutClone = queueClone;
        mDumpFile = dump;
        mDumpDurationMs = dumpDuration;

        lock = new Object();
        vhdVideoDevice = VHDVideoDevice.createVHDCamera(mDeviceName);
    }


    /**
     * The first call after a start opens the file, and later calls only append. Example: avc,
     * 1920x1080, 30 fps, profile 1, mode 2, bitrate 1920000 and period 300 give a name ending
     * "_1920x1080-30fps-1-2-1920k-300s.h264".
     */
    private void dumpFile(byte[] data) {
        if (!mDumpFile) {
            return;
        }
        if (!mDumpStart) {
            // file not start, create a new file
            mDumpStart = true;
            mDumpStartTime = System.currentTimeMillis();
            // The stream is opened only when null; the capture thread closes it and sets it to
            // null when its loop ends, so each run writes its own file.
            if (mDumpOutputStream == null) {
                Date date = new Date();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
                String fileName = DUMP_FILE_DIR + Build.MODEL + "_enc_" + simpleDateFormat.format(date)
                        + "_" + mWidth + "x" + mHeight;
                fileName += "-" + mFrameRate + "fps-" +mProfile+"-"+ mRateControlMode +"-" + (mBitrate / 1000) + "k" +"-"+ mIFramePeroid + "s";
                if (mMimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    fileName += ".h264";
                }else if (mMimeType.equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                    fileName += ".h265";
                } else {
                    fileName += ".raw";
                }
                mDumpOutputStream = FileWriter.openFile(fileName);
            }
        }
        // Example: a duration of 10000 writes frames from about the first 10 s after the first
        // dumped frame. mDumpStart stays true afterwards, so no new file is opened until
        // stopEncoderThread clears it.
        if (mDumpStart && mDumpDurationMs > 0 && (System.currentTimeMillis() - mDumpStartTime) < mDumpDurationMs) {
            if (mDumpOutputStream != null) {
                FileWriter.writeBytes(mDumpOutputStream, data);
            }
        }

    }

    /**
     * 获取设备支持格式，分辨率，帧率等接口
    * */
    public boolean isSupportH264() {
        // Holding the lock keeps the capture thread from setting the device to null between the
        // null check and the query.
        synchronized (lock) {
            if (vhdVideoDevice == null) return false;
            return vhdVideoDevice.getParameter().getSupportedPixFmt().contains(Integer.valueOf(Parameter.PIXFMT_H264));
        }
    }

    public boolean isSupportH265() {
        synchronized (lock) {
            if (vhdVideoDevice == null) return false;
            return vhdVideoDevice.getParameter().getSupportedPixFmt().contains(Integer.valueOf(Parameter.PIXFMT_H265));
        }
    }

    public List<Integer> getSupportPixelFmt() {
        synchronized (lock) {
            if (vhdVideoDevice == null) return null;
            return vhdVideoDevice.getParameter().getSupportedPixFmt();
        }
    }

    public List<Parameter.PixelSize> getSupportPixelSize(int pixelFmt) {
        synchronized (lock) {
            if (vhdVideoDevice == null) return null;
            return vhdVideoDevice.getParameter().getSupportedPixelSize(pixelFmt);
        }
    }

    public List<Integer> getSupportFrameRate(int pixelFmt) {
        synchronized (lock) {
            if (vhdVideoDevice == null) return null;
            return vhdVideoDevice.getParameter().getSupportedFrameRate(pixelFmt);
        }
    }

    /**
     * Logs what the device supports, starts the capture thread, then blocks until that thread
     * reports whether the device opened and capture started.
     */
    private boolean startEncoderThread() {
        if (vhdVideoDevice == null) {
            LogUtil.e(TAG, "vhdVideoDevice is null");
            return false;
        }
        LogUtil.i(TAG, "startThread ", " width:", mWidth, " height:", mHeight, " framerate:", mFrameRate);

        Log.d(TAG, "support pixelFmt " + getSupportPixelFmt());
        if (isSupportH264()) {
            List<Parameter.PixelSize> pixelSizeList = getSupportPixelSize(Parameter.PIXFMT_H264);
            List<Integer> framerateList = getSupportFrameRate(Parameter.PIXFMT_H264);
            LogUtil.d(TAG, "support Parameter.PIXFMT_H264 \n support pixel size", pixelSizeList, "\n frame rate ", framerateList);
        }
        if (isSupportH265()) {
            List<Parameter.PixelSize> pixelSizeList = getSupportPixelSize(Parameter.PIXFMT_H265);
            List<Integer> framerateList = getSupportFrameRate(Parameter.PIXFMT_H265);
            LogUtil.d(TAG, "support Parameter.PIXFMT_H265 \n support pixel size", pixelSizeList, "\n frame rate ", framerateList);

        }

        // Both threads meet here. The capture thread offers its outcome on every path before its
        // loop, including each early return, and the caller offers false and stores what it gets
        // in mIsRuning.
        final Exchanger<Boolean> result = new Exchanger<Boolean>();

        // Set before start so the loop condition already holds when the thread reaches it.
        mIsRuning.set(true);
        mEncoderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh two-element array is passed just to satisfy the call; only the sign of
                // the native result matters.
                if (!hasValidCamera(new int[2])) {
                    ThreadUtil.exchange(result, false);
                    return;
                }

                Parameter.PixelSize pixSize = new Parameter.PixelSize();
                pixSize.width = mWidth;
                pixSize.height = mHeight;
                synchronized(lock){
                    // The pixel format is set only for AVC or HEVC; any other mime type leaves the
                    // device's own format.
                    if (mMimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        vhdVideoDevice.setParameter("pixfmt", Parameter.PIXFMT_H264);
                    } else if (mMimeType.equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                        vhdVideoDevice.setParameter("pixfmt", Parameter.PIXFMT_H265);
                    }

                    vhdVideoDevice.setParameter("size", pixSize);
                    vhdVideoDevice.setParameter("framerate", mFrameRate);
                    vhdVideoDevice.setParameter("profile", mProfile);
                    vhdVideoDevice.setParameter("rate control mode",mRateControlMode);
                    vhdVideoDevice.setParameter("bitrate",mBitrate);
                    vhdVideoDevice.setParameter("i-frame peroid",mIFramePeroid);


                    if (vhdVideoDevice.openDevice() < 0) {
                        LogUtil.e(TAG, "native_open error");
                        ThreadUtil.exchange(result, false);
                        return;
                    }
                    // On a failed start the device is stopped, closed and set to null, so later
                    // control calls return -1.
                    if(vhdVideoDevice.startCapture() < 0){
                        vhdVideoDevice.stopCapture();
                        vhdVideoDevice.closeDevice();
                        vhdVideoDevice = null;
                        LogUtil.e(TAG, "native_startCapture error");
                        ThreadUtil.exchange(result, false);
                        return;
                    }
                }

                ThreadUtil.exchange(result, true);

                LogUtil.i(TAG, "start ====>");
                while (mIsRuning.get()) {
                    LogUtil.v(TAG, "mFrameQueueOut get size:", mFrameQueueOut.size(), " mFrameQueueInner get size:", mFrameQueueInner.size());
                    byte[] data = vhdVideoDevice.readByteData();
                    // Rechecked after the read so a frame that arrives after stopThread cleared
                    // the flag is discarded.
                    if (!mIsRuning.get())
                        continue;

                    if (data != null && data.length > 0) {
                        long curTime = System.currentTimeMillis();
                        if (mLastReadTime != 0) {
                            long timeElapsed = curTime - mLastReadTime;
                            // Warns when the gap is outside 10 to 50 ms. At 30 fps reads come
                            // about 33 ms apart and pass silently; a 60 ms stall is logged.
                            if (timeElapsed > 50 || timeElapsed < 10) {
                                LogUtil.w(TAG, "read frame elapsed:", timeElapsed, " length:", data.length);
                            }
                        }
                        mLastReadTime = curTime;

                        // Fed the frame size in bytes before the frame is queued, so the
                        // statistics count frames even when a queue drops them.
                        mBitrateStat.calBitrate(data.length);
                        dumpFile(data);

                        LogUtil.v(TAG, "bitrate:", mBitrateStat.getBitrate(), " minBitrate: ", mBitrateStat.getMinBitrate(), " maxBitrate:", mBitrateStat.getMaxBitrate());
                        FrameData frameData = new FrameData();
                        // The timestamp is the wall-clock time of the read, not a time taken from
                        // the device.
                        frameData.mTimestamp = System.currentTimeMillis();
                        frameData.mData = data;
                        if (mEnableSmooth) {
                            if (!mFrameQueueInner.offer(frameData)) {
                                LogUtil.w(TAG, "mFrameQueueInner offer fail, size:", mFrameQueueInner.size());
                            } else {
                                LogUtil.v(TAG, "mFrameQueueInner put size:", mFrameQueueInner.size());
                            }
                        } else {
                            if (!mFrameQueueOut.offer(frameData)) {
                                LogUtil.w(TAG, "mFrameQueueOut offer fail, size:", mFrameQueueOut.size());
                            } else {
                                LogUtil.v(TAG, "mFrameQueueOut put size:", mFrameQueueOut.size());
                            }

                            // The clone owns its own array, so a consumer of one queue cannot
                            // change bytes seen by the other.
                            if(mFrameQueueOutClone != null) {
                                FrameData cloneFrameData = new FrameData();
                                cloneFrameData.mTimestamp = frameData.mTimestamp;
                                cloneFrameData.mData = new byte[frameData.mData.length];//clone frame data
                                System.arraycopy(frameData.mData, 0, cloneFrameData.mData, 0, frameData.mData.length);
                                if (!mFrameQueueOutClone.offer(cloneFrameData)) {
                                    LogUtil.w(TAG, "mFrameQueueOutClone offer fail, size:", mFrameQueueOutClone.size());
                                } else {
                                    LogUtil.v(TAG, "mFrameQueueOutClone put size:", mFrameQueueOutClone.size());
                                }
                            }
                        }
                    } else {
                        LogUtil.w(TAG, "read data error");
                    }

                }

                LogUtil.i(TAG, "end loop ====>");
                // Teardown holds the lock so control calls on other threads see either a live
                // device or null, never one that is half closed.
                synchronized(lock){
                    if(vhdVideoDevice !=null) {
                        vhdVideoDevice.stopCapture();
                        vhdVideoDevice.closeDevice();
                        vhdVideoDevice =null;
                    }
                }

                // Closed after the loop so the dump file covers exactly one capture run.
                if (mDumpOutputStream != null) {
                    FileWriter.closeFile(mDumpOutputStream);
                    mDumpOutputStream = null;
                }

            }
        });
        mEncoderThread.setName("vhd_camera_encoder2");
        mEncoderThread.start();
        // The caller's side of the handshake; its value becomes the run flag and the return value.
        boolean ret = ThreadUtil.exchange(result, false);
        mIsRuning.set(ret);
        LogUtil.i(TAG, "startThread end ====> ret " + ret);
        return ret;
    }

    /**
     * Clears the run flag, then waits up to 500 ms for the capture thread to finish its teardown.
     */
    private void stopEncoderThread() {
        mIsRuning.set(false);
        try {
            if (mEncoderThread != null)
                mEncoderThread.join(500);
            else
                vhdVideoDevice = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mEncoderThread = null;

        // Only mFrameQueueOut is cleared; the inner and clone queues keep whatever they hold.
        if (mFrameQueueOut != null) {
            mFrameQueueOut.clear();
        }

        // reset dump flag
        mDumpStart = false;
        mDumpStartTime = 0;

        LogUtil.i(TAG, "stopThread end ====>");
    }

    /**
     * The loop polls without blocking and sleeps 10 ms after each pass, so it hands on at most one
     * frame per pass, about 100 frames per second.
     */
    private void startSmoothThread() {
        LogUtil.i(TAG, "startSmoothThread ");
        mIsSmoothThreadRuning = true;
        mSmoothThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "start ====>");
                while (mIsSmoothThreadRuning) {
                    LogUtil.v(TAG, "mFrameQueueInner get size:", mFrameQueueInner.size());
                    FrameData frameData = mFrameQueueInner.poll();
                    if (frameData != null) {
                        long curTime = System.currentTimeMillis();
                        if (mLastSmoothTime != 0) {
                            long elapsed = curTime - mLastSmoothTime;
                            LogUtil.v(TAG, "smooth elapsed:", elapsed, " length:", frameData.mData.length);
                        }
                        mLastSmoothTime = curTime;

                        // A listener takes priority; the output queues receive frames only when no
                        // listener is set.
                        if(mOnCameraH264Listener != null) {
                            mOnCameraH264Listener.onH264DataCallBack(frameData);
                        } else {
                            if (!mFrameQueueOut.offer(frameData)) {
                                LogUtil.w(TAG, "mFrameQueueOut offer fail, size:", mFrameQueueOut.size());
                            } else {
                                LogUtil.v(TAG, "mFrameQueueOut put size:", mFrameQueueOut.size());
                            }

                            if(mFrameQueueOutClone != null) {
                                FrameData cloneFrameData = new FrameData();
                                cloneFrameData.mTimestamp = frameData.mTimestamp;
                                cloneFrameData.mData = new byte[frameData.mData.length];//clone frame data
                                System.arraycopy(frameData.mData, 0, cloneFrameData.mData, 0, frameData.mData.length);
                                if (!mFrameQueueOutClone.offer(cloneFrameData)) {
                                    LogUtil.w(TAG, "mFrameQueueOutClone offer fail, size:", mFrameQueueOutClone.size());
                                } else {
                                    LogUtil.v(TAG, "mFrameQueueOutClone put size:", mFrameQueueOutClone.size());
                                }
                            }
                        }
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                LogUtil.i(TAG, "SmoothThread end loop ====>");
            }
        });
        mSmoothThread.start();
        LogUtil.i(TAG, "startSmoothThread end ====>");
    }

    /**
     * Waits at most 500 ms; the loop ends within one 10 ms sleep of the flag being cleared.
     */
    private void stopSmoothThread() {
        mIsSmoothThreadRuning = false;
        try {
            if (mSmoothThread != null)
                mSmoothThread.join(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mSmoothThread = null;
        LogUtil.i(TAG, "stopSmoothThread end ====>");
    }
}
