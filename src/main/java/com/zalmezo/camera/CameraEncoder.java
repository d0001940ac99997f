/*
 * Detects a supported USB camera, sets up its on-camera encoder through the native Device bridge,
 * and runs a reader thread that pulls compressed frames and passes them on. startThread checks for
 * a camera, sends every encoder setting with native_setParameter, opens the device, starts capture
 * and then spawns the encoder thread. After that, updateParameter sends only the values that
 * changed. Each frame read is counted by BitrateStat, may be written to a dump file, and is
 * wrapped in a FrameData. It then goes either straight to the output queue (plus a copied clone),
 * or, with smoothing on, to a bounded inner queue that a second thread drains every 10 ms.
 * stopThread clears the running flags and joins both threads.
 */
package com.zalmezo.camera;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaFormat;
import android.os.Build;

import com.zalmezo.base.util.BitrateStat;
import com.zalmezo.base.util.FileWriter;
import com.zalmezo.base.util.LogUtil;
import com.zalmezo.base.video.FrameData;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * CameraEncoder.java
 * Hardware video encoder
 *
 */

@Deprecated
public class CameraEncoder {
    private static final String TAG = CameraEncoder.class.getSimpleName();
    public static final String DUMP_FILE_DIR = "/sdcard/vhd/media/";

    /**
     * Pairs that hasValidCamera(Context) accepts as an exact match; each row is {vendorId,
     * productId}.
     */
    private static final int[][] ListVHDCameraUSBID = {
            {0x2E7E, 0x0702},
            {0x2E7E, 0x070B},
            {0x2E7E, 0x0807},
            {0x2E7E, 0x080F},
            {0x2E7E, 0x0712},
            {0x2E7E, 0x072A},
            {0x2E7E, 0x0816},
            {0x2E7E, 0x0733},
            {0x2E7E, 0x0819},
    };

    /**
     * Pairs checked by hasValidDualStreamCamera(Context); every pair here also appears in
     * ListVHDCameraUSBID.
     */
    private static final int[][] ListVHDDualStreamCameraUSBID = {
            {0x2E7E, 0x070B},
            {0x2E7E, 0x080F},
            {0x2E7E, 0x0819},
    };

    /**
     * Scans the attached USB devices in two passes. The first looks for an exact vid/pid match in
     * ListVHDCameraUSBID; if nothing matches, the second accepts any device with vendor id 0x2E7E.
     * Example: a device 0x2E7E/0x0999 fails the first pass but passes the second, so the result is
     * true. With no devices attached both loops are skipped and false is returned.
     */
    public static boolean hasValidCamera(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devicelist = usbManager.getDeviceList();
        Iterator iterator = devicelist.entrySet().iterator();
        Map.Entry entry;
        boolean hasVHDCamera = false;

        // The !hasVHDCamera condition ends the device scan after the first match; the inner break
        // only leaves the pair loop.
        while (iterator.hasNext() && !hasVHDCamera) {
            entry = (Map.Entry) iterator.next();
            UsbDevice usbDevice = (UsbDevice) entry.getValue();
            int vid = usbDevice.getVendorId();
            int pid = usbDevice.getProductId();

            /* query camera by vid/pid */
            for (int i = 0; i < ListVHDCameraUSBID.length; i++) {
                if (vid == ListVHDCameraUSBID[i][0] && pid == ListVHDCameraUSBID[i][1]) {
                    hasVHDCamera = true;
                    break;
                }
            }
        }

        // The second pass runs only when the exact lookup failed, so it can widen the result but
        // never narrow it.
        if (!hasVHDCamera) {
            /* fall back to query camera by vid only */
            iterator = devicelist.entrySet().iterator();
            while (iterator.hasNext() && !hasVHDCamera) {
                entry = (Map.Entry) iterator.next();
                UsbDevice usbDevice = (UsbDevice) entry.getValue();
                if (usbDevice.getVendorId() == 0x2E7E) {
                    hasVHDCamera = true;
                }
            }
        }

        return hasVHDCamera;
    }

    /**
     * Unlike hasValidCamera there is no vendor-only fallback: an unlisted product id from the same
     * vendor returns false.
     */
    public static boolean hasValidDualStreamCamera(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devicelist = usbManager.getDeviceList();
        Iterator iterator = devicelist.entrySet().iterator();
        Map.Entry entry;
        boolean hasDualStreamCamera = false;

        while (iterator.hasNext() && !hasDualStreamCamera) {
            entry = (Map.Entry) iterator.next();
            UsbDevice usbDevice = (UsbDevice) entry.getValue();
            int vid = usbDevice.getVendorId();
            int pid = usbDevice.getProductId();

            /* query dual stream camera by vid/pid */
            for (int i = 0; i < ListVHDDualStreamCameraUSBID.length; i++) {
                if (vid == ListVHDDualStreamCameraUSBID[i][0] && pid == ListVHDDualStreamCameraUSBID[i][1]) {
                    hasDualStreamCamera = true;
                    break;
                }
            }
        }

        return hasDualStreamCamera;
    }

    /**
     * To check if a supported camera is attached
     * @param usbInfo array passed to the native driver
     */
    public static boolean hasValidCamera(int[] usbInfo) {
        // The native driver makes the decision; a non-negative id means a camera was found.
        // usbInfo goes to native unchanged, and startEncoderThread passes a fresh two-int array.
        int deviceId = Device.native_hasValidCamera(usbInfo);
        return deviceId >= 0;
    }

    /**
     * To check if a supported dual stream camera is attached
     * @param usbInfo array passed to the native driver
     */
    public static boolean hasValidDualStreamCamera(int[] usbInfo) {
        int deviceId = Device.native_hasValidDualStreamCamera(usbInfo);
        return deviceId >= 0;
    }

    public static String getCameraVersion(int deviceId, int extraDeviceId) {
        return Device.native_getCameraVersion(deviceId, extraDeviceId);
    }

    private String mDeviceName;
    private String mMimeType;
    private int mWidth;
    private int mHeight;
    private int mFrameRate;

    private LinkedBlockingQueue<FrameData> mFrameQueueOut;
    private LinkedBlockingQueue<FrameData> mFrameQueueOutClone;
    /**
     * Capacity 10: when full, the encoder thread's offer returns false and the frame is dropped
     * with a warning, so the reader never blocks on a slow consumer.
     */
    private LinkedBlockingQueue<FrameData> mFrameQueueInner = new LinkedBlockingQueue<>(10);
    /**
     * volatile so the write in stopSmoothThread is seen by the smoothing loop running on another
     * thread.
     */
    private volatile boolean mIsSmoothThreadRuning = false;
    private Thread mSmoothThread = null;
    /**
     * Touched only by the smoothing thread; zero means no frame has been forwarded yet, so the
     * first frame logs no elapsed time.
     */
    private long mLastSmoothTime = 0;
    private boolean mEnableSmooth = false;

    /**
     * These defaults are always replaced by the constructor's arguments.
     */
    private int mProfile = 1;
    private int mRateControlMode = 2;
    private int mBitrate = 1920000;
    private int mIFramePeroid = 300;
    /**
     * Fed each frame's byte length by the encoder thread and read by getRealBitrate and
     * getMaxBitrate.
     */
    private BitrateStat mBitrateStat = new BitrateStat();

    private long mLastReadTime = 0;
    private boolean mDumpFile = false;
    private OutputStream mDumpOutputStream = null;
    private int mDumpDurationMs = 0;
    /**
     * Set on the first dumped frame and reset in stopEncoderThread, so a restart begins a new dump
     * window.
     */
    private boolean mDumpStart = false;
    private long mDumpStartTime = 0;

    /**
     * volatile because stopEncoderThread clears it from the caller's thread while the encoder loop
     * polls it.
     */
    private volatile boolean mIsRuning = false;
    private Thread mEncoderThread = null;

    public interface OnCameraH264Listener {
        void onH264DataCallBack(FrameData frameData);
    }

    /**
     * Consulted only by the smoothing thread, so it is never called unless smoothing is enabled.
     */
    private OnCameraH264Listener mOnCameraH264Listener = null;


    /**
     * Only stores settings; no device is touched until startThread. frameQueueOutClone may be null
     * to turn off cloned output. A non-positive dump duration means dumpFile never writes, even
     * with dumpFile true.
     */
    public CameraEncoder(String deviceName, String mimeType, int videoWidth, int videoHeight, int videoFrameRate, int profile, int bitrate, int rateControlMode, int iFramePeroid,
                         LinkedBlockingQueue<FrameData> frameQueueOut, LinkedBlockingQueue<FrameData> frameQueueOutClone, boolean dumpFile, int dumpDurationSec) {
        mDeviceName = deviceName;
        mMimeType = mimeType;
        mWidth = videoWidth;
        mHeight = videoHeight;
        mFrameRate = videoFrameRate;
        mProfile = profile;
        mBitrate = bitrate;
        mRateControlMode = rateControlMode;
        mIFramePeroid = iFramePeroid;
        mFrameQueueOut = frameQueueOut;
        mFrameQueueOutClone = frameQueueOutClone;
        mDumpFile = dumpFile;
        mDumpDurationMs = dumpDurationSec * 1000;
    }

    public void setOnCameraH264Listener(OnCameraH264Listener cb) {
        mOnCameraH264Listener = cb;
    }

    /**
     * Must be set before startThread, which decides there whether to start the smoothing thread;
     * the encoder loop also reads it on each frame to pick a route.
     */
    public void enableSmooth(boolean enable) {
        mEnableSmooth = enable;
    }

    /**
     * If the encoder thread cannot start, nothing is started and false is returned; the smoothing
     * thread starts only after the encoder succeeds.
     */
    public boolean startThread() {
        if (!startEncoderThread()) {
            return false;
        }

        if (mEnableSmooth) {
            startSmoothThread();
        }
        return true;
    }

    /**
     * The encoder stops first so that no new frames enter the inner queue while the smoothing
     * thread is shutting down.
     */
    public void stopThread() {
        stopEncoderThread();
        stopSmoothThread();
    }

    public void forceIFrameRequest() {
        Device.native_sendCommand(0);
    }

    /**
     * update hardware encoder parameter on the fly
     *
     * @param videoWidth
     * @param videoHeight
     * @param videoFrameRate
     * @param bitrate
     * @param iFramePeroidInSecond
     * @return true/false
     */
    public boolean updateParameter(int videoWidth, int videoHeight, int videoFrameRate, int profile, int bitrate, int rateControlMode, int iFramePeroidInSecond) {
        // Each setting is compared with its cached value and sent only when different, and the
        // cache is updated first. Example: changing only bitrate from 1920000 to 1000000 sends one
        // "bitrate" update. Native results are not checked and true is always returned.
        if (mWidth != videoWidth || mHeight != videoHeight) {
            mWidth = videoWidth;
            mHeight = videoHeight;
            Parameter.PixelSize newViewSize = new Parameter.PixelSize();
            newViewSize.width = mWidth;
            newViewSize.height = mHeight;
            Device.native_updateParameter("size", newViewSize);
        }

        if (mProfile != profile) {
            mProfile = profile;
            Device.native_updateParameter("profile", mProfile);
        }

        if (mRateControlMode != rateControlMode) {
            mRateControlMode = rateControlMode;
            Device.native_updateParameter("rate control mode", mRateControlMode);
        }

        if (mFrameRate != videoFrameRate) {
            mFrameRate = videoFrameRate;
            Device.native_updateParameter("framerate", mFrameRate);
        }

        if (mBitrate != bitrate) {
            mBitrate = bitrate;
            Device.native_updateParameter("bitrate", mBitrate);
        }

        if (mIFramePeroid != iFramePeroidInSecond) {
            mIFramePeroid = iFramePeroidInSecond;
            Device.native_updateParameter("i-frame peroid", mIFramePeroid);
        }

        return true;
    }

    /**
     * Returns 0 whenever the encoder is not running, not the last measured value.
     */
    public long getRealBitrate() {
        if (mIsRuning && mBitrateStat != null) {
            return mBitrateStat.getBitrate();
        }

        return 0;
    }

    public long getMaxBitrate() {
        if (mIsRuning && mBitrateStat != null) {
            return mBitrateStat.getMaxBitrate();
        }
        return 0;
    }

    /**
     * write h264/h265 data to file, support dump for the specific duration
     *
     * @param data h264/h265 data
     */
    private void dumpFile(byte[] data) {
        // On the first call with dumping on, records the start time and opens the file once. Each
        // later call writes only while elapsed time is below mDumpDurationMs. Example: with 5000,
        // frames 0 to 4999 ms after start are written and later ones ignored, but the file stays
        // open until the encoder thread exits.
        if (mDumpFile) {
            if (!mDumpStart) {
                mDumpStart = true;
                mDumpStartTime = System.currentTimeMillis();

                /* make sure, it opens the file outputstream only once. */
                if (mDumpOutputStream == null) {
                    Date date = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
                    // The name carries size, time, device model, fps, profile, rate-control mode,
                    // bitrate in kbps by integer division (1920000 gives 1920k) and I-frame
                    // period.
                    String name = DUMP_FILE_DIR + "video_enc-" + String.valueOf(mWidth) + "x" + String.valueOf(mHeight) + "-" + sdf.format(date) + "-" + Build.MODEL + "-cam";
                    name = name + "-" + String.valueOf(mFrameRate) + "fps";
                    name = name + "-" + String.valueOf(mProfile) + "-" + String.valueOf(mRateControlMode) + "-" + String.valueOf(mBitrate / 1000) + "k" + "-" + String.valueOf(mIFramePeroid) + "s";
                    // Extension follows the mime type; any type other than AVC or HEVC gets .raw.
                    if (mMimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        name += ".h264";
                    } else if (mMimeType.equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                        name += ".h265";
                    } else {
                        name += ".raw";
                    }
                    mDumpOutputStream = FileWriter.openFile(name);
                }
            }
            // The null check covers a failed FileWriter.openFile, so dumping then just does
            // nothing.
            if (mDumpStart && mDumpDurationMs > 0 && (System.currentTimeMillis() - mDumpStartTime) < mDumpDurationMs && mDumpOutputStream != null) {
                FileWriter.writeBytes(mDumpOutputStream, data);
            }
        }
    }

    private boolean startEncoderThread() {
        LogUtil.i(TAG, "startThread  width:", mWidth, " height:", mHeight, " framerate:", mFrameRate);
        int[] usbInfo = new int[2];
        if (!hasValidCamera(usbInfo)) {
            return false;
        }

        // All settings are applied before native_open so the device opens already configured.
        Parameter.PixelSize newViewSize = new Parameter.PixelSize();
        newViewSize.width = mWidth;
        newViewSize.height = mHeight;
        // Only AVC and HEVC set pixfmt; any other mime type sends no pixfmt at all.
        if (mMimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
            Device.native_setParameter("pixfmt", Parameter.PIXFMT_H264);
        } else if (mMimeType.equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
            Device.native_setParameter("pixfmt", Parameter.PIXFMT_H265);
        }
        Device.native_setParameter("size", newViewSize);
        Device.native_setParameter("framerate", mFrameRate);
        Device.native_setParameter("profile", mProfile);
        Device.native_setParameter("rate control mode", mRateControlMode);
        Device.native_setParameter("bitrate", mBitrate);
        Device.native_setParameter("i-frame peroid", mIFramePeroid);
        if (Device.native_open(mDeviceName) < 0) {
            LogUtil.e(TAG, "native_open error");
            return false;
        }

        // On capture failure the already opened device is stopped and closed; mIsRuning stays
        // false, so getRealBitrate keeps returning 0.
        if (Device.native_startCapture() < 0) {
            Device.native_stopCapture();
            Device.native_close();
            LogUtil.e(TAG, "native_startCapture error");
            return false;
        }

        // Set before the thread starts so its loop does not exit at once.
        mIsRuning = true;
        mEncoderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "start ====>");
                while (mIsRuning) {
                    LogUtil.v(TAG, "mFrameQueueOut get size:", mFrameQueueOut.size(), " mFrameQueueInner get size:", mFrameQueueInner.size());
                    // A null or empty read only logs a warning and the loop reads again straight
                    // away.
                    byte[] data = Device.native_readByteData();
                    if (data != null && data.length > 0) {
                        long current = System.currentTimeMillis();
                        // Warns when the gap since the last frame is outside 10 to 50 ms. At 30
                        // fps the gap is about 33 ms, so nothing is logged; a 70 ms gap is. The
                        // first frame is skipped because mLastReadTime is still zero.
                        if (mLastReadTime != 0 && (current - mLastReadTime > 50 || current - mLastReadTime < 10)) {
                            LogUtil.w(TAG, "read frame elapsed:", current - mLastReadTime, " length:" + data.length);
                        }
                        mLastReadTime = current;
                        mBitrateStat.calBitrate(data.length);
                        dumpFile(data);

                        FrameData h264Data = new FrameData();
                        // The timestamp is taken after stats and dumping, so it marks hand-off
                        // time rather than the moment of the read.
                        h264Data.mTimestamp = System.currentTimeMillis();
                        h264Data.mData = data;
                        if (mEnableSmooth) {
                            if (!mFrameQueueInner.offer(h264Data)) {
                                LogUtil.w(TAG, "mFrameQueueInner offer fail, size:", mFrameQueueInner.size());
                            } else {
                                LogUtil.v(TAG, "mFrameQueueInner put size:", mFrameQueueInner.size());
                            }
                        } else {
                            // offer never blocks; when this queue is full the frame is lost for
                            // this consumer only, and the clone below is still offered.
                            if (!mFrameQueueOut.offer(h264Data)) {
                                LogUtil.w(TAG, "mFrameQueueOut offer fail, size:", mFrameQueueOut.size());
                            } else {
                                LogUtil.v(TAG, "mFrameQueueOut put size:", mFrameQueueOut.size());
                            }
                            // The clone gets its own byte array so consumers of the two queues
                            // never share one buffer.
                            if (mFrameQueueOutClone != null) {
                                FrameData h264Clone = new FrameData();
                                h264Clone.mTimestamp = h264Data.mTimestamp;
                                h264Clone.mData = new byte[h264Data.mData.length];
                                System.arraycopy(h264Data.mData, 0, h264Clone.mData, 0, h264Data.mData.length);
                                if (!mFrameQueueOutClone.offer(h264Clone)) {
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
                // On exit the thread releases the device and closes the dump stream; this is the
                // only place the dump stream is closed.
                Device.native_stopCapture();
                Device.native_close();
                if (mDumpOutputStream != null) {
                    FileWriter.closeFile(mDumpOutputStream);
                    mDumpOutputStream = null;
                }
            }
        });
        mEncoderThread.start();
        LogUtil.i(TAG, "startThread end ====>");
        return true;
    }

    /**
     * Waits at most 500 ms for the encoder thread, then stops and closes the device from the
     * caller's thread as well. Clears only mFrameQueueOut (not the clone or inner queue) and
     * resets the dump window for the next start.
     */
    private void stopEncoderThread() {
        mIsRuning = false;
        try {
            if (mEncoderThread != null) {
                mEncoderThread.join(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mEncoderThread = null;

        Device.native_stopCapture();
        Device.native_close();
        if (mFrameQueueOut != null) {
            mFrameQueueOut.clear();
        }
        mDumpStart = false;
        mDumpStartTime = 0;
        LogUtil.i(TAG, "stopThread end ====>");
    }

    private void startSmoothThread() {
        LogUtil.i(TAG, "startSmoothThread ");

        mIsSmoothThreadRuning = true;
        mSmoothThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "start ====>");
                // Polls without blocking and sleeps 10 ms every pass, so at most about 100 frames
                // per second are forwarded; an empty queue costs one sleep.
                while (mIsSmoothThreadRuning) {
                    LogUtil.v(TAG, "mFrameQueueInner get size:", mFrameQueueInner.size());
                    FrameData frameData = mFrameQueueInner.poll();
                    if (frameData != null) {
                        long current = System.currentTimeMillis();
                        if (mLastSmoothTime != 0) {
                            LogUtil.v(TAG, "smooth elapsed:", current - mLastSmoothTime, " length:", frameData.mData.length);
                        }
                        mLastSmoothTime = current;
                        // A set listener replaces both output queues; frames go only to the
                        // callback.
                        if (mOnCameraH264Listener != null) {
                            mOnCameraH264Listener.onH264DataCallBack(frameData);
                        } else {
                            if (!mFrameQueueOut.offer(frameData)) {
                                LogUtil.w(TAG, "mFrameQueueOut offer fail, size:", mFrameQueueOut.size());
                            } else {
                                LogUtil.v(TAG, "mFrameQueueOut put size:", mFrameQueueOut.size());
                            }
                            if (mFrameQueueOutClone != null) {
                                FrameData frameClone = new FrameData();
                                frameClone.mTimestamp = frameData.mTimestamp;
                                frameClone.mData = new byte[frameData.mData.length];
                                System.arraycopy(frameData.mData, 0, frameClone.mData, 0, frameData.mData.length);
                                // As in the encoder thread, a full clone queue drops only the
                                // clone; the original is already delivered.
                                if (!mFrameQueueOutClone.offer(frameClone)) {
                                    LogUtil.w(TAG, "mFrameQueueOutClone offer fail, size:", mFrameQueueOutClone.size());
                                } else {
                                    LogUtil.v(TAG, getClass().toString(), "mFrameQueueOutClone put size:", mFrameQueueOutClone.size());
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
     * The 10 ms sleep in the loop means the cleared flag is usually seen well within the 500 ms
     * join limit.
     */
    private void stopSmoothThread() {
        mIsSmoothThreadRuning = false;
        try {
            if (mSmoothThread != null) {
                mSmoothThread.join(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mSmoothThread = null;
        LogUtil.i(TAG, "stopSmoothThread end ====>");
    }
}
