/*
 * Takes encoded H.264 frames from a shared input queue, cuts each frame at start-code markers into
 * NAL units, and sends those units over RTP from a second thread. startThread launches a
 * preprocessing thread that polls the input queue, can dump raw frames to a file, caches SPS and
 * PPS units, and pushes each NAL unit with a flag into a bounded send queue. A send thread drains
 * that queue into an RtpSenderWrapper. Both loops read the volatile mIsRuning flag, so stopThread
 * ends both and then closes the wrapper. sendSPSPPS asks for the cached SPS and PPS to be queued
 * again ahead of the next IDR unit.
 */
package com.zalmezo.videocall;

import android.os.Build;

import com.zalmezo.base.util.CalculateUtil;
import com.zalmezo.base.util.FileWriter;
import com.zalmezo.base.util.LogUtil;
import com.zalmezo.base.video.FrameData;
import com.zalmezo.media.util.H264Util;
import com.zalmezo.net.rtp.RtpSenderWrapper;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Send RTP package
 */
public class VideoSender {
    private final String TAG = getClass().getSimpleName();
    public String LOG_MODULE_TAG = "";

    private int mWidth;
    private int mHeight;
    private String mRemoteIP = "";
    /**
     * This default is replaced by the constructor's remotePort argument.
     */
    private int mRemotePort = 5004;

    private RtpSenderWrapper mRtpSenderWrapper = null;

    /**
     * The caller supplies this queue and shares it with the producer; it is only polled here,
     * never blocked on, so an empty queue just costs one 10 ms sleep.
     */
    private LinkedBlockingQueue<FrameData> mFrameQueueIn;

    /**
     * Pairs one NAL payload, without its start code, with the flag later passed to sendAvcPacket;
     * preprocessing sets 1 on the last unit cut from an input frame and on the injected PPS, and 0
     * otherwise.
     */
    private class FrameDataSend {
        public FrameData frameData;
        public int flag;
    }

    public static final int SEND_QUEUE_SIZE = 20;
    /**
     * Bounded hand-off between the two threads; offer never waits, so once 20 units are pending,
     * further units are dropped with an error log and preprocessing does not stall.
     */
    private LinkedBlockingQueue<FrameDataSend> mFrameQueueSend = new LinkedBlockingQueue<FrameDataSend>(SEND_QUEUE_SIZE);

    /**
     * Stop flag read by both loops; volatile so a write from stopThread on the caller's thread is
     * seen by the worker threads.
     */
    private volatile boolean mIsRuning = false;
    private Thread mPreprocThread = null;
    private Thread mSendThread = null;

    /**
     * Latest SPS and PPS bodies seen in the stream, written only by the preprocessing thread; each
     * new one gets a fresh array, so queued items that still point at the old array stay intact.
     */
    private byte[] mSPS = null;
    private byte[] mPPS = null;
    /**
     * Set by sendSPSPPS on any thread, and cleared by the preprocessing thread once the cached
     * pair has been queued.
     */
    private volatile boolean mSendSPSPPS = false;

    private OutputStream mDumpOutputStream = null;
    public static final String DUMP_FILE_DIR = "/sdcard/vhd/media/";
    /**
     * Dump window in milliseconds, counted from the first non-empty frame; at 0, no bytes are
     * written even when the file is open.
     */
    private int mDumpDurationMs = 0;

    /**
     * Stores the stream settings and, when enableDump is set, opens a dump file named from the
     * dump directory, device model, a millisecond timestamp and the frame size, ending in e.g.
     * "_1280x720.h264". If FileWriter.openFile returns null, dumping simply stays off, because
     * every write checks mDumpOutputStream.
     */
    public VideoSender(int width, int height, final String remoteIP, int remotePort, LinkedBlockingQueue<FrameData> imageQueue, boolean enableDump, int durationMs) {
        LOG_MODULE_TAG = this.getClass().toString();
        mWidth = width;
        mHeight = height;
        mRemoteIP = remoteIP;
        mRemotePort = remotePort;
        mFrameQueueIn = imageQueue;

        if (enableDump) {
            Date currentTime = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
            String dateString = formatter.format(currentTime);

            String dumpPath = DUMP_FILE_DIR + Build.MODEL + "_send_" + dateString + "_" + String.valueOf(mWidth) + "x" + String.valueOf(mHeight);
            String h264_filepath = dumpPath + ".h264";
            mDumpOutputStream = FileWriter.openFile(h264_filepath);
            mDumpDurationMs = durationMs;
        }
    }

    /**
     * The preprocessing thread starts before the send thread creates the RTP wrapper; only the
     * send loop uses the wrapper, and it skips packets while the wrapper is null.
     */
    public void startThread(){
        startPreprocThread();
        startSendThread();
    }

    private void startPreprocThread(){
        LogUtil.i(TAG, "startThread ====> ");
        LogUtil.i(TAG, "width:", mWidth, " height:", mHeight, " remote IP:", mRemoteIP, " remote port:", mRemotePort);
        mIsRuning = true;

        mPreprocThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "start loop ====>");
                // is_start and startTime record when the first non-empty frame arrived, which
                // opens the dump window.
                boolean is_start = false;
                long startTime = 0;
                while (mIsRuning) {
                    LogUtil.v(TAG, "mFrameQueueIn poll size:", mFrameQueueIn.size());
                    FrameData frameData = mFrameQueueIn.poll();
                    // Null, missing or empty frames go straight to the sleep.
                    if (frameData != null && frameData.mData != null && frameData.mData.length > 0) {
                        if (mDumpOutputStream != null) {
                            if (!is_start) {
                                startTime = System.currentTimeMillis();
                                is_start = true;
                            }

                            // Frames that arrive after the window are not written, but the file
                            // stays open until the loop ends.
                            if (is_start && mDumpDurationMs > 0) {
                                long runTime = System.currentTimeMillis() - startTime;
                                if (runTime < mDumpDurationMs) {
                                    FileWriter.writeBytes(mDumpOutputStream, frameData.mData);
                                }
                            }
                        }

                        // split the frame at start codes and queue each NAL unit for sending
                        int startIndex = 0;
                        // remaining is the byte count from the current marker to the end of the
                        // frame; the parsing assumes the frame starts with marker0 at index 0.
                        int remaining = frameData.mData.length;
                        while (true) {
                            // Searching from startIndex + 2 skips the marker just found, so it is
                            // not matched again, and -1 means the current unit runs to the end of
                            // the frame. Example with a 4-byte marker and markers at 0 and 12 in a
                            // 30-byte frame: the first pass queues bytes 4 to 11 (size 8) with
                            // flag 0, and startIndex becomes 12 with remaining 18. The second pass
                            // finds no marker and queues bytes 16 to 29 (size 14) with flag 1.
                            int nextFrameStart = H264Util.KMPMatch(H264Util.marker0, frameData.mData, startIndex + 2);
                            if (nextFrameStart == -1) {
                                // After a split, remaining is the length minus a found index, so
                                // it is positive whenever an earlier pass found a marker.
                                if (remaining > 0) {
                                    int sendIndex = startIndex + H264Util.marker0.length;
                                    int size = frameData.mData.length - sendIndex;
                                    LogUtil.v(TAG, "sendAvcPacket last, total:", frameData.mData.length, " startIndex:", startIndex, " nextFrameStart:", nextFrameStart, " remaining:", remaining, " sendIndex:", sendIndex, " size:", size);
                                    // The low five bits of the first byte after the marker give
                                    // the NAL unit type: 7 for SPS, 8 for PPS and 5 for an IDR
                                    // slice.
                                    int nal_type = CalculateUtil.byteToInt(frameData.mData[sendIndex]) & 0x1f;
                                    // SPS and PPS are cached here and still fall through to be
                                    // queued as ordinary units below.
                                    if (nal_type == 0x07) {
                                        mSPS = new byte[size];
                                        System.arraycopy(frameData.mData, sendIndex, mSPS, 0, size);
                                    } else if (nal_type == 0x08) {
                                        mPPS = new byte[size];
                                        System.arraycopy(frameData.mData, sendIndex, mPPS, 0, size);
                                    } else if(nal_type == 0x05 && mSendSPSPPS) {
                                        // If either one is not cached yet, mSendSPSPPS stays set
                                        // and the injection waits for a later IDR unit.
                                        if(mSPS != null && mPPS != null) {
                                            LogUtil.v(TAG, "sendAvcPacket send sps pps once");

                                            FrameDataSend spsFrame = new FrameDataSend();
                                            spsFrame.frameData = new FrameData();
                                            spsFrame.frameData.mData = mSPS;
                                            spsFrame.flag = 0x00;
                                            // Queued ahead of the IDR unit itself, which is added
                                            // below; the cached array is passed without copying.
                                            if(!mFrameQueueSend.offer(spsFrame)) {
                                                LogUtil.e(TAG, "mFrameQueueSend offer fail, size:", mFrameQueueSend.size());
                                            }

                                            FrameDataSend ppsFrame = new FrameDataSend();
                                            ppsFrame.frameData = new FrameData();
                                            ppsFrame.frameData.mData = mPPS;
                                            ppsFrame.flag = 0x01;
                                            if(!mFrameQueueSend.offer(ppsFrame)) {
                                                LogUtil.e(TAG, "mFrameQueueSend offer fail, size:", mFrameQueueSend.size());
                                            }
                                            mSendSPSPPS = false;
                                        }
                                    }

                                    FrameDataSend nalFrame = new FrameDataSend();
                                    nalFrame.frameData = new FrameData();
                                    nalFrame.frameData.mData = new byte[size];
                                    // Flag 1 marks the last NAL unit cut from this input frame.
                                    nalFrame.flag = 0x01;
                                    System.arraycopy(frameData.mData, sendIndex, nalFrame.frameData.mData, 0, size);
                                    if(!mFrameQueueSend.offer(nalFrame)) {
                                        LogUtil.e(TAG, "mFrameQueueSend offer fail, size:", mFrameQueueSend.size());
                                    }
                                }
                                break;
                            } else {
                                int sendIndex = startIndex + H264Util.marker0.length;
                                int size = nextFrameStart - sendIndex;
                                LogUtil.v(TAG, "sendAvcPacket total:", frameData.mData.length, " startIndex:", startIndex, " nextFrameStart:", nextFrameStart, " sendIndex:", sendIndex, " size:", size);
                                // Same type handling as the last-unit branch; only the flag of the
                                // unit itself differs.
                                int nal_type = CalculateUtil.byteToInt(frameData.mData[sendIndex]) & 0x1f;
                                if (nal_type == 0x07) {
                                    mSPS = new byte[size];
                                    System.arraycopy(frameData.mData, sendIndex, mSPS, 0, size);
                                } else if (nal_type == 0x08) {
                                    mPPS = new byte[size];
                                    System.arraycopy(frameData.mData, sendIndex, mPPS, 0, size);
                                } else if(nal_type == 0x05 && mSendSPSPPS) {
                                    if(mSPS != null && mPPS != null) {
                                        LogUtil.v(TAG, "sendAvcPacket send sps pps once");

                                        FrameDataSend spsFrame = new FrameDataSend();
                                        spsFrame.frameData = new FrameData();
                                        spsFrame.frameData.mData = mSPS;
                                        spsFrame.flag = 0x00;
                                        if(!mFrameQueueSend.offer(spsFrame)) {
                                            LogUtil.e(TAG, "mFrameQueueSend offer fail, size:", mFrameQueueSend.size());
                                        }

                                        FrameDataSend ppsFrame = new FrameDataSend();
                                        ppsFrame.frameData = new FrameData();
                                        ppsFrame.frameData.mData = mPPS;
                                        ppsFrame.flag = 0x01;
                                        if(!mFrameQueueSend.offer(ppsFrame)) {
                                            LogUtil.e(TAG, "mFrameQueueSend offer fail, size:", mFrameQueueSend.size());
                                        }

                                        mSendSPSPPS = false;
                                    }
                                }

                                FrameDataSend nalFrame = new FrameDataSend();
                                nalFrame.frameData = new FrameData();
                                nalFrame.frameData.mData = new byte[size];
                                // 0 because more units of this frame follow.
                                nalFrame.flag = 0x00;
                                System.arraycopy(frameData.mData, sendIndex, nalFrame.frameData.mData, 0, size);
                                if(!mFrameQueueSend.offer(nalFrame)) {
                                    LogUtil.e(TAG, "mFrameQueueSend offer fail, size:", mFrameQueueSend.size());
                                }

                                // Moves to the next marker; the loop ends on the pass that finds
                                // no further marker.
                                remaining = frameData.mData.length - nextFrameStart;
                                startIndex = nextFrameStart;
                            }
                        }
                    }

                    try {
                        // The pause follows every poll, even one that processed a frame, so this
                        // loop handles at most about 100 input frames per second.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // An interruption is only logged and the loop goes on; only mIsRuning ends
                        // it.
                        e.printStackTrace();
                    }
                }

                LogUtil.i(TAG, "end loop ====>");
                // The dump file is closed on this thread after the loop, so the close always
                // follows the last write, and stopThread does not touch the stream.
                if (mDumpOutputStream != null) {
                    FileWriter.closeFile(mDumpOutputStream);
                    mDumpOutputStream = null;
                }
            }
        });

        String className = getClass().toString();
        int lastDotIdx = className.lastIndexOf('.');
        // toString() yields "class com.zalmezo.videocall.VideoSender". The substring keeps the dot, so
        // the name becomes ".VideoSender@Preproc".
        String threadName = lastDotIdx > 0 ? className.substring(lastDotIdx) : className;
        mPreprocThread.setName(threadName + "@Preproc");
        mPreprocThread.start();

        LogUtil.i(TAG, "startThread end ====>");
    }

    private void startSendThread(){
        LogUtil.i(TAG, "startThread ====> ");
        LogUtil.i(TAG, "width:", mWidth, " height:", mHeight, " remote IP:", mRemoteIP, " remote port:", mRemotePort);
        // A new wrapper is made on each start and closed in stopSendThread.
        mRtpSenderWrapper = new RtpSenderWrapper(mRemoteIP, mRemotePort, false);
        mIsRuning = true;

        mSendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "start loop ====>");
                while (mIsRuning) {
                    LogUtil.v(TAG, "mFrameQueueSend poll size:", mFrameQueueSend.size());
                    FrameDataSend frameData = mFrameQueueSend.poll();
                    // Each pass sends at most one queued unit and then sleeps 10 ms, so sending is
                    // capped near 100 NAL units per second; frames that split into many units can
                    // fill the 20-slot queue.
                    if (frameData != null && frameData.frameData.mData != null && frameData.frameData.mData.length > 0 && mRtpSenderWrapper != null) {
                        // Sends the whole payload from offset 0 with the flag chosen during
                        // preprocessing.
                        mRtpSenderWrapper.sendAvcPacket(frameData.frameData.mData, 0, frameData.frameData.mData.length, frameData.flag);
                    }

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                LogUtil.i(TAG, "end loop ====>");
            }
        });

        // Same naming as the preprocessing thread, ending in "@Send".
        String className = getClass().toString();
        int lastDotIdx = className.lastIndexOf('.');
        String threadName = lastDotIdx > 0 ? className.substring(lastDotIdx) : className;
        mSendThread.setName(threadName + "@Send");
        mSendThread.start();

        LogUtil.i(TAG, "startThread end ====>");
    }

    /**
     * Either stop method clears the shared flag, so both loops exit; the preprocessing stop waits
     * up to 500 ms, then the send stop waits up to its own 500 ms.
     */
    public void stopThread(){
        stopPreprocThread();
        stopSendThread();
    }

    private void stopPreprocThread(){
        mIsRuning = false;
        try {
            if (mPreprocThread != null) {
                // Bounded wait; if the thread is still running after 500 ms, the reference is
                // dropped anyway, and the loop exits the next time it reads the flag.
                mPreprocThread.join(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mPreprocThread = null;
    }

    private void stopSendThread(){
        mIsRuning = false;
        try {
            if (mSendThread != null) {
                mSendThread.join(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mSendThread = null;
        // Closed after the join, so a send loop that has finished no longer uses it.
        if (mRtpSenderWrapper != null) {
            mRtpSenderWrapper.close();
        }
        mRtpSenderWrapper = null;
    }

    /**
     * Only raises the request; the preprocessing thread queues the SPS and PPS before the next IDR
     * unit, once both are cached.
     */
    public void sendSPSPPS() {
        mSendSPSPPS = true;
    }
}
