/*
 * Wraps an Android MediaCodec video encoder that is fed through an input Surface. A worker thread
 * takes raw FrameData from mFrameQueueIn and has a YUVRenderer draw each frame onto the encoder's
 * input surface, and onto an optional preview SurfaceView. The same thread then drains the encoded
 * packets into mFrameQueueOut. Callers set the preview view first, then call startThread, which
 * configures codec and renderer before spawning the thread, and end with stopThread, which stops
 * the loop and releases codec, renderer and surface. Frame rate, latency and bitrate are tracked
 * per packet, and an optional dump writes packets, or only the first SPS, PPS and IDR units, to a
 * file named after the encode settings.
 */
package com.zalmezo.media.video.overlay;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceView;

import com.zalmezo.base.util.BitrateStat;
import com.zalmezo.base.util.FileWriter;
import com.zalmezo.base.util.FrameElapsedTimeStat;
import com.zalmezo.base.util.FrameRateStat;
import com.zalmezo.base.util.LogUtil;
import com.zalmezo.base.util.MediaUtil;
import com.zalmezo.base.video.FrameData;
import com.zalmezo.media.util.H264Util;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

public class EncoderOverlay {
    private final String TAG = this.getClass().getSimpleName();
    public String LOG_MODULE_TAG = "";

    private static final int TIMEOUT_USEC = 10000;    //10ms
    private MediaCodec mMediaCodec = null;

    /**
     * Written by startThread and stopThread on the caller's thread and read by the encoder loop on
     * every pass, hence volatile; it also gates forceIFrameRequest and the bitrate getters.
     */
    private volatile boolean mIsRuning = false;
    private Thread mEncoderThread = null;

    /**
     * Updated only on the encoder thread; mBitrateStat is also read by getRealBitrate and
     * getMaxBitrate from whichever thread calls them.
     */
    private FrameRateStat mFrameRateStat = new FrameRateStat();
    private FrameElapsedTimeStat mFrameElapsedTimeStat = new FrameElapsedTimeStat();
    private BitrateStat mBitrateStat = new BitrateStat();

    private OutputStream mDumpOutputStream = null;

    /**
     * Selects the dump mode: a positive value writes every packet for that many milliseconds, 0
     * writes the first SPS, PPS and IDR once, and -1 (set after that write) writes nothing more.
     */
    private int mDumpDurationMs = 0;
    private boolean mDumpFile = false;
    private boolean mDumpStart  = false;
    private long mDumpStartTime = 0;
    /**
     * Filled by updateSPSPPSIFrame with the first unit of each kind, start code included; they are
     * only used by the zero-duration dump mode.
     */
    private byte[] mSPS = null;
    private byte[] mPPS = null;
    private byte[] mOneIFrame = null;

    /**
     * Created by the codec in startMediaCodec and drawn into by the renderer; released and cleared
     * in stopMediaCodec.
     */
    private Surface encodeInputSurface;

    /**
     * Optional; startMediaCodec adds it as a second render target only if it was set before
     * startThread.
     */
    SurfaceView mPreviewView;
    YUVRenderer yuvRenderer;

    //类型参数
    private String mMimeType;
    private String mCodecName;
    private int mWidth;
    private int mHeight;
    private int mColorFormat;
    private int mFrameRate;
    private int mProfile;
    private int mLevel;
    private int mBitrateMode;
    private int mBitrate;
    private int mIFrameInterval;

    /**
     * mFrameQueueIn is polled by the encoder thread, mBufQueueToCamera receives each consumed
     * frame's byte array, and mFrameQueueOut gets each encoded packet; the last two may be null
     * and are then skipped.
     */
    private LinkedBlockingQueue<FrameData> mFrameQueueIn;
    private LinkedBlockingQueue<byte[]> mBufQueueToCamera;
    private LinkedBlockingQueue<FrameData> mFrameQueueOut;

    /**
     * Only stores settings and queues; no codec or thread exists until startThread. dumpDuration
     * is in milliseconds and picks the mode described at mDumpDurationMs.
     */
    public EncoderOverlay(String mimeType, String codecName, int width, int height, int colorFormat, int framerate,
                   int profile, int level, int bitrateMode, int bitrate, int iFrameInterval,
                   LinkedBlockingQueue<FrameData> frameQueueIn,
                   LinkedBlockingQueue<byte[]> bufQueueToCamera,
                   LinkedBlockingQueue<FrameData> frameQueueOut,
                   boolean dumpFile,
                   int dumpDuration) {
        LOG_MODULE_TAG = this.getClass().toString();

        mMimeType = mimeType;
        mCodecName = codecName;
        mWidth = width;
        mHeight = height;
        mColorFormat = colorFormat;
        mFrameRate = framerate;
        mProfile = profile;
        mLevel = level;
        mBitrateMode = bitrateMode;
        mBitrate = bitrate;
        mIFrameInterval = iFrameInterval;

        mFrameQueueIn = frameQueueIn;
        mBufQueueToCamera = bufQueueToCamera;
        mFrameQueueOut = frameQueueOut;

        mDumpFile = dumpFile;
        mDumpDurationMs = dumpDuration;
    }

    public void startThread () {
        LogUtil.i(TAG, "startThread ====> ");

        LogUtil.i(TAG, "mimeType:" + mMimeType + " codeName:" + mCodecName + " width:" + mWidth + " height:" + mHeight + " framerate:" + mFrameRate
                + " colorFormat:" + MediaUtil.getMediaCodecColorFormatName(mColorFormat) + " profile:" + mProfile + " level:" + mLevel
                + " bitrateMode:" + mBitrateMode + " bitrate:" + mBitrate + " iframeInterval:" + mIFrameInterval);

        // If codec or renderer setup throws, no thread starts and mIsRuning stays false, so the
        // getters return 0 and forceIFrameRequest does nothing.
        if (!startMediaCodec()) {
            return;
        }

        // Set before the thread starts so the loop's first check passes.
        mIsRuning = true;
        mEncoderThread = new Thread(new Runnable() {
            public void run() {
                // The output buffer array is cached for index lookups and replaced only on
                // INFO_OUTPUT_BUFFERS_CHANGED below.
                ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers ();

                LogUtil.i(TAG, "start loop ====>");
                while (mIsRuning) {
                    FrameData frame;

                    LogUtil.v(TAG, "mFrameQueueIn poll size:", mFrameQueueIn.size());
                    frame = mFrameQueueIn.poll();
                    // An empty queue or a frame without data sleeps 5 ms and retries, so the loop
                    // polls instead of blocking and sees mIsRuning go false within one sleep; an
                    // interrupt only prints a stack trace.
                    if (frame == null || frame.mData == null) {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    // The logged delay compares frame.mTimestamp with wall-clock milliseconds, so
                    // it reads correctly only when producers stamp frames the same way.
                    long currentTime = System.currentTimeMillis();
                    LogUtil.v(TAG,"encode elapsed time from capture,",
                            " capture timestamp: ", frame.mTimestamp, " current timestamp: ", currentTime,
                            " delay: ", currentTime - frame.mTimestamp);

                    // Latency runs from here, before rendering, to the next dequeued packet; if
                    // one frame yields several packets, each calls endTime against this same
                    // start.
                    mFrameElapsedTimeStat.startTime();

                    //放入surface
                    yuvRenderer.requestRender(frame);

                    // The frame's array is offered right after requestRender; offer never blocks,
                    // so a full queue only logs a warning.
                    if (mBufQueueToCamera != null) {
                        if (!mBufQueueToCamera.offer(frame.mData)) {
                            LogUtil.w(TAG, "mBufQueueToCamera offer fail, size:", mBufQueueToCamera.size());
                        } else {
                            LogUtil.v(TAG, "mBufQueueToCamera offer size:", mBufQueueToCamera.size());
                        }
                    }

                    // One BufferInfo serves every dequeue in this drain; each call overwrites its
                    // offset, size and flags.
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    // Drains every encoded packet that is ready, waiting up to 10 ms for the
                    // next, until none is.
                    int outputBufferIndex;
                    do {
                        outputBufferIndex = mMediaCodec.dequeueOutputBuffer (bufferInfo, TIMEOUT_USEC);
                        if (outputBufferIndex >= 0) {
                            LogUtil.v(TAG, "dequeueOutputBuffer outputBufferIndex:", outputBufferIndex);

                            mFrameElapsedTimeStat.endTime();

                            // 统计帧率
                            mFrameRateStat.calFrameRate();
                            LogUtil.v(TAG, "frame count:", mFrameRateStat.mFrameCount, " interval:", mFrameRateStat.mIntervalSecond,
                                    " fps:", mFrameRateStat.getFrameRate());

                            // 统计编码耗时
                            LogUtil.v(TAG, " encode start time:", mFrameElapsedTimeStat.mStartTime,
                                    " end time:", mFrameElapsedTimeStat.mEndTime,
                                    " current elapsed time:", mFrameElapsedTimeStat.mEndTime - mFrameElapsedTimeStat.mStartTime,
                                    " average elapsed time:", mFrameElapsedTimeStat.mElapsedTimeAverage,
                                    " max elapsed time:", mFrameElapsedTimeStat.mElapsedTimeMax,
                                    " min elapsed time:", mFrameElapsedTimeStat.mElapsedTimeMin);

                            /**

                             outputBuffer is ready to be processed or rendered.
                             */
                            outputBuffers[outputBufferIndex].position (bufferInfo.offset);
                            // Position and limit frame exactly the packet, so get copies
                            // bufferInfo.size bytes from bufferInfo.offset; offset 0 and size 1500
                            // give a 1500-byte outData.
                            outputBuffers[outputBufferIndex].limit (bufferInfo.offset + bufferInfo.size);

                            byte[] outData = new byte[bufferInfo.size];
                            outputBuffers[outputBufferIndex].get (outData, 0, bufferInfo.size);

                            // No buffer flag is checked, so codec-config packets are counted,
                            // dumped and queued the same way as frame packets.
                            mBitrateStat.calBitrate(bufferInfo.size);

                            dumpFile(outData);

                            if (mFrameQueueOut != null) {
                                FrameData outFrame = new FrameData();
                                // The output timestamp is the dequeue time, not the capture time
                                // of the input frame.
                                outFrame.mTimestamp = System.currentTimeMillis();
                                outFrame.mData = outData;
                                if (!mFrameQueueOut.offer(outFrame)) {
                                    LogUtil.w(TAG, "mFrameQueueOut offer fail, size:", mFrameQueueOut.size());
                                } else {
                                    LogUtil.v(TAG, "mFrameQueueOut offer size:", mFrameQueueOut.size());
                                }
                            }

                            // outData is a copy, so the buffer can go back to the codec at once;
                            // if it is not released, the codec runs out of output buffers.
                            mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            // Packets dequeued after this are read from the new array.
                            outputBuffers = mMediaCodec.getOutputBuffers ();

                            LogUtil.w(TAG, "encode output buffers changed");
                        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat mediaFormat = mMediaCodec.getOutputFormat ();

                            // The reported size replaces mWidth and mHeight, which dumpFile reads
                            // for the filename if the file isn't open yet.
                            mWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                            mHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);

                            LogUtil.e(TAG, "encode output format changed: ", mediaFormat, " width:", mWidth, " height:", mHeight);

                        } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            LogUtil.v(TAG, "no output from encode available");
                        }
                    } while (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER);
                }

                LogUtil.i(TAG, "end loop ====>");

                // The dump file is closed here only, on the thread that writes it, once the loop
                // has exited.
                if (mDumpOutputStream != null) {
                    FileWriter.closeFile(mDumpOutputStream);
                    mDumpOutputStream = null;
                }
            }
        });

        String threadName = this.getClass().toString();
        int pos = threadName.lastIndexOf('.');
        if (pos > 0) {
            // With getClass().toString() giving "class
            // com.zalmezo.media.video.overlay.EncoderOverlay", this leaves ".EncoderOverlay", dot
            // included.
            threadName = threadName.substring(pos);
        }
        mEncoderThread.setName(threadName);

        mEncoderThread.start ();

        LogUtil.i(TAG, "startThread end ====>");
    }

    /**
     * Clears the flag, waits at most 500 ms for the loop to finish its current pass, then releases
     * codec and renderer whether or not the join timed out.
     */
    public void stopThread () {
        mIsRuning = false;

        try {
            if (mEncoderThread != null) {
                mEncoderThread.join(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace ();
        }
        mEncoderThread = null;

        stopMediaCodec();

        LogUtil.i(TAG, "stopThread end ====>" );
    }

    private boolean startMediaCodec() {

        // An unsupported mime and colour pair only logs a warning; creation is still attempted,
        // and a failure is caught below.
        if (MediaUtil.isEncoderSupported(mMimeType, mColorFormat) == null) {
            LogUtil.w(TAG, "cannot support mime type:", mMimeType, " colorformat:", MediaUtil.getMediaCodecColorFormatName(mColorFormat));
        }

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mMimeType, mWidth, mHeight);

        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mIFrameInterval);
        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, mBitrateMode);

        // Profile and level are set only on these models, and elsewhere the codec picks its own.
        // Models containing "rk3399", firefly-rk3399 included, get Baseline profile with mProfile
        // overwritten, so the dump filename records it; nb6797_6c_m and rk3328 models pass the
        // requested values through.
        if (Build.MODEL.equals("nb6797_6c_m")) {
            mediaFormat.setInteger(MediaFormat.KEY_PROFILE, mProfile);
            mediaFormat.setInteger(MediaFormat.KEY_LEVEL, mLevel);
        } else if (Build.MODEL.equals("firefly-rk3399")) {
            mProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
            mediaFormat.setInteger(MediaFormat.KEY_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
            mediaFormat.setInteger(MediaFormat.KEY_LEVEL, mLevel);
        } else if (Build.MODEL.contains("rk3399")) {
            mProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
            mediaFormat.setInteger(MediaFormat.KEY_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
            mediaFormat.setInteger(MediaFormat.KEY_LEVEL, mLevel);
        } else if (Build.MODEL.contains("rk3328")) {
            mediaFormat.setInteger(MediaFormat.KEY_PROFILE, mProfile);
            mediaFormat.setInteger(MediaFormat.KEY_LEVEL, mLevel);
        }

        try {
            // 创建编码器
            if (mCodecName == null || mCodecName.isEmpty()) {
                mMediaCodec = MediaCodec.createEncoderByType(mMimeType);
            } else {
                mMediaCodec = MediaCodec.createByCodecName(mCodecName);
            }

            // MediaCodec needs this order: configure for encoding, then createInputSurface, then
            // start. The surface replaces input buffers, so the loop never queues input itself.
            mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encodeInputSurface = mMediaCodec.createInputSurface();
            mMediaCodec.start();

            //创建gl渲染，将数据放入input surface，然后取出帧就是mediacodec
            yuvRenderer = new YUVRenderer(mWidth, mHeight);
            yuvRenderer.startRender();
            yuvRenderer.addSurface(new GLSurface(encodeInputSurface, mWidth, mHeight));

            if (mPreviewView != null && mPreviewView.getHolder().getSurface() != null) {
                yuvRenderer.addSurface(new GLSurface(mPreviewView.getHolder().getSurface(), mPreviewView.getWidth(), mPreviewView.getHeight()));
            }
        } catch (Exception e) {
            // Returns false without releasing what was already created; stopThread's
            // stopMediaCodec releases it later.
            e.printStackTrace ();

            LogUtil.e(TAG, "create MediaCodec fail");
            return false;
        }

        return true;
    }

    /**
     * Also runs after a failed start, which is why every resource is null-checked; mMediaCodec is
     * always cleared, and a codec that fails to stop is still released with the rest.
     */
    private void stopMediaCodec() {
        try {
            if (mMediaCodec != null) {
                try {
                    mMediaCodec.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                mMediaCodec.release();
            }

            if (yuvRenderer != null) {
                yuvRenderer.stopRender();
                yuvRenderer.release();
            }

            if (encodeInputSurface != null) {
                encodeInputSurface.release();
                encodeInputSurface = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMediaCodec = null;
    }

    /**
     * Does nothing unless the loop is running; otherwise the Bundle key asks the codec for a
     * one-off sync frame.
     */
    public void forceIFrameRequest() {
        if (!mIsRuning || mMediaCodec == null) {
            return;
        }

        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        mMediaCodec.setParameters(params);
    }

    //获取码率
    public long getRealBitrate() {
        // Returns 0 while stopped rather than the last measured rate.
        if (!mIsRuning || mBitrateStat == null) {
            return 0;
        }
        return mBitrateStat.getBitrate();
    }

    public long getMaxBitrate() {
        if (!mIsRuning || mBitrateStat == null) {
            return 0;
        }
        return mBitrateStat.getMaxBitrate();
    }

    /**
     * Runs on the encoder thread for each packet. The file is opened on the first packet, and each
     * mode below decides what gets written.
     */
    private void dumpFile(byte[] outData) {
        if (mDumpFile) {
            if (mDumpOutputStream == null) {
                Date date = new Date ();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
                // With 1280x720, 30 fps and a 2000000 bps rate, the name carries
                // "_1280x720-30fps-" and "-2000k-"; the bitrate is integer-divided, so 2500 gives
                // "2k". Unlisted colour formats add no suffix, and mime types other than AVC and
                // HEVC get no extension.
                String filename = "/sdcard/vhd/media/" + Build.MODEL + "_enc_" + sdf.format(date) + "_" + String.valueOf(mWidth) + "x" + String.valueOf(mHeight);
                filename += "-" + mFrameRate + "fps-" + mProfile + "-" + mLevel + "-" + mBitrateMode + "-" + (mBitrate / 1000) + "k-" + mIFrameInterval + "s";

                if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {
                    filename += "-420Flex";
                } else if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    filename += "-420P";
                } else if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    filename += "-420SP";
                } else if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar) {
                    filename += "-MTKYV12";
                }

                if (mMimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    filename += ".h264";
                } else if (mMimeType.equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                    filename += ".h265";
                }
                // If openFile returns null, the next packet tries to open a file again.
                mDumpOutputStream = FileWriter.openFile(filename);
            }

            if (mDumpOutputStream != null) {
                // The duration window starts at the first packet that reaches an open file, not at
                // startThread.
                if (!mDumpStart) {
                    mDumpStart = true;
                    mDumpStartTime = System.currentTimeMillis();
                }
                // 开启dump
                if (mDumpStart) {
                    // A duration of 5000 keeps about the first five seconds of packets; later ones
                    // are dropped, but the file stays open until the loop ends.
                    if (mDumpDurationMs > 0 && (System.currentTimeMillis() - mDumpStartTime) < mDumpDurationMs){

                        FileWriter.writeBytes(mDumpOutputStream, outData);
                    } else if (mDumpDurationMs == 0) {
                        if (mSPS == null || mPPS == null || mOneIFrame == null) {
                            updateSPSPPSIFrame(outData);
                        }

                        if (mSPS != null && mPPS != null && mOneIFrame != null) {
                            mDumpDurationMs = -1;   //表示不在写入

                            FileWriter.writeBytes(mDumpOutputStream, mSPS);
                            FileWriter.writeBytes(mDumpOutputStream, mPPS);
                            FileWriter.writeBytes(mDumpOutputStream, mOneIFrame);
                        }
                    }
                }
            }
        }
    }

    /**
     * Splits a packet at each H264Util.marker0 match and keeps the first SPS, PPS and IDR unit
     * seen, start code included, classifying each unit by the byte just after its marker. The
     * packet is taken to start with a marker at index 0. For a 100-byte packet with markers at 0,
     * 20 and 40, the loop copies [0,20) and [20,40), and the tail step copies [40,100).
     */
    private void updateSPSPPSIFrame(byte[] inBuf) {
        int length = inBuf.length;
        int startIndex = 0;
        // Starting the search at startIndex + 2 skips the marker at startIndex, so the match found
        // is the next unit's.
        int nextFrameStart = H264Util.KMPMatch(H264Util.marker0, inBuf, startIndex + 2);
        int sendIndex;
        int remaining;
        int totalLength = length;

        while ((nextFrameStart != -1)) {
            sendIndex = startIndex + H264Util.marker0.length;
            remaining = nextFrameStart - startIndex;
            LogUtil.v(TAG, "total:", totalLength, " startIndex:", startIndex, " nextFrameStart:", nextFrameStart, " sendIndex:", sendIndex);

            // The same H264Util checks serve AVC and other mime types, switched by isH264.
            boolean isH264 = mMimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC);
            if (H264Util.isSPS(isH264, inBuf[sendIndex]) == true) {
                if (mSPS == null) {
                    mSPS = new byte[nextFrameStart - startIndex];
                    System.arraycopy(inBuf, startIndex, mSPS, 0, nextFrameStart - startIndex);
                }
            } else if (H264Util.isPPS(isH264, inBuf[sendIndex]) == true) {
                if (mPPS == null) {
                    mPPS = new byte[nextFrameStart - startIndex];
                    System.arraycopy(inBuf, startIndex, mPPS, 0, nextFrameStart - startIndex);
                }
            } else if (H264Util.isIDR(isH264, inBuf[sendIndex]) == true) {
                if (mOneIFrame == null) {
                    mOneIFrame = new byte[nextFrameStart - startIndex];
                    System.arraycopy(inBuf, startIndex, mOneIFrame, 0, nextFrameStart - startIndex);
                }
            }

            // length counts the bytes not yet covered by a finished unit; after the loop it equals
            // inBuf.length - startIndex, the last unit's size.
            length -= remaining;
            startIndex = nextFrameStart;    //移动起点位置
            nextFrameStart = H264Util.KMPMatch(H264Util.marker0, inBuf, startIndex + 2);
        }

        // The last unit has no following marker, so it runs to the end of the buffer.
        if (length > 0) {
            sendIndex = startIndex + H264Util.marker0.length;
            remaining = inBuf.length - startIndex;
            LogUtil.v(TAG, "total:", totalLength, " startIndex:", startIndex, " nextFrameStart:", nextFrameStart, " remaining:", remaining, " sendIndex:", sendIndex);

            boolean isH264 = mMimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC);
            if (H264Util.isSPS(isH264, inBuf[sendIndex]) == true) {
                if (mSPS == null) {
                    mSPS = new byte[inBuf.length - startIndex];
                    System.arraycopy(inBuf, startIndex, mSPS, 0, inBuf.length - startIndex);
                }
            } else if (H264Util.isPPS(isH264, inBuf[sendIndex]) == true) {
                if (mPPS == null) {
                    mPPS = new byte[inBuf.length - startIndex];
                    System.arraycopy(inBuf, startIndex, mPPS, 0, inBuf.length - startIndex);
                }
            } else if (H264Util.isIDR(isH264, inBuf[sendIndex]) == true) {
                if (mOneIFrame == null) {
                    mOneIFrame = new byte[inBuf.length - startIndex];
                    System.arraycopy(inBuf, startIndex, mOneIFrame, 0, inBuf.length- startIndex);
                }
            }
        }
    }

    /**
     * Takes effect only if called before startThread, because startMediaCodec reads it once when
     * adding render surfaces.
     */
    public void setPreviewView(SurfaceView previewView) {
        this.mPreviewView = previewView;
    }

}
