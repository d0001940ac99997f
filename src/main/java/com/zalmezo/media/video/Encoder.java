/*
 * Runs a MediaCodec video encoder on its own thread: raw frames are taken from an input queue and
 * copied into codec input buffers, and each encoded output buffer is put on an output queue as a
 * FrameData. startThread configures and starts the codec through startMediaCodec and only then
 * launches the loop. stopThread clears the volatile running flag, waits briefly for the loop and
 * releases the codec, so the two must be called in that order. Raw frame arrays are offered back
 * on a separate queue for reuse once they are copied or dropped. Encoded buffers can also be
 * written to a dump file, either for a set time or as one parameter-set-plus-key-frame sample
 * collected by updateSPSPPSIFrame.
 */
package com.zalmezo.media.video;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;

import com.zalmezo.base.util.BitrateStat;
import com.zalmezo.base.util.FileWriter;
import com.zalmezo.base.util.FrameElapsedTimeStat;
import com.zalmezo.base.util.FrameRateStat;
import com.zalmezo.base.util.LogUtil;
import com.zalmezo.base.util.MediaUtil;
import com.zalmezo.base.util.SystemUtils;
import com.zalmezo.base.video.FrameData;
import com.zalmezo.media.util.H264Util;
import com.zalmezo.media.util.YUVUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

public class Encoder {
    private final String TAG = getClass().getSimpleName();
    public String LOG_MODULE_TAG = "";
    /**
     * Dequeue timeout in microseconds, so each input or output wait lasts at most 10 ms.
     */
    private static final int TIMEOUT_USEC = 10000;
    public static final String DUMP_FILE_DIR = "/sdcard/vhd/media/";

    private MediaCodec mMediaCodec = null;

    /**
     * Written by startThread and stopThread and read by the encoder loop on another thread, hence
     * volatile. The loop checks it once per iteration, so a stop is seen only after the current
     * frame and its output drain finish.
     */
    private volatile boolean mIsRuning = false;
    private Thread mEncoderThread = null;

    /**
     * Updated on the encoder thread for each output buffer; the bitrate getters read mBitrateStat
     * from whatever thread calls them.
     */
    private FrameRateStat mFrameRateStat = new FrameRateStat();
    private FrameElapsedTimeStat mFrameElapsedTimeStat = new FrameElapsedTimeStat();
    private BitrateStat mBitrateStat = new BitrateStat();

    private OutputStream mDumpOutputStream = null;
    /**
     * Dump mode: above zero, encoded buffers are written for that many milliseconds from the first
     * dumped buffer. Zero collects one SPS, PPS and key frame and writes them once, after which
     * the field is set to -1. Below zero nothing is written.
     */
    private int mDumpDurationMs = 0;
    private boolean mDumpFile = false;
    private boolean mDumpStart = false;
    private long mDumpStartTime = 0;

    /**
     * The first parameter-set and IDR units found by updateSPSPPSIFrame, each including its
     * leading start marker; once set they are never replaced.
     */
    private byte[] mSPS = null;
    private byte[] mPPS = null;
    private byte[] mOneIFrame = null;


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
     * Raw frames in, raw arrays handed back for reuse, and encoded frames out. The last two may be
     * null, in which case that hand-off is skipped.
     */
    private LinkedBlockingQueue<FrameData> mFrameQueueIn;
    private LinkedBlockingQueue<byte[]> mBufQueueToCamera;
    private LinkedBlockingQueue<FrameData> mFrameQueueOut;

    public Encoder(String mimeType,
                   String codecName,
                   int width,
                   int height,
                   int colorFormat,
                   int frameRate,
                   int profile,
                   int level,
                   int bitrateMode,
                   int bitrate,
                   int iframeInterval,
                   LinkedBlockingQueue<FrameData> frameQueueIn,
                   LinkedBlockingQueue<byte[]> bufQueueToCamera,
                   LinkedBlockingQueue<FrameData> frameQueueOut,
                   boolean dumpFile,
                   int dumpDurationMs) {
        // Only stores the settings and queues; no codec exists until startThread. frameRate must
        // be nonzero, because the loop divides by it to compute timestamps.
        LOG_MODULE_TAG = getClass().toString();
        mMimeType = mimeType;
        mCodecName = codecName;
        mWidth  = width;
        mHeight = height;
        mColorFormat = colorFormat;
        mFrameRate = frameRate;
        mProfile = profile;
        mLevel = level;
        mBitrateMode = bitrateMode;
        mBitrate = bitrate;
        mIFrameInterval = iframeInterval;

        mFrameQueueIn = frameQueueIn;
        mBufQueueToCamera = bufQueueToCamera;
        mFrameQueueOut = frameQueueOut;

        mDumpFile = dumpFile;
        mDumpDurationMs = dumpDurationMs;
    }

    public void startThread() {
        LogUtil.i(TAG, "startThread ====> ");
        LogUtil.i(TAG, "mimeType:", mMimeType,
                " codeName:", mCodecName,
                " width:", mWidth,
                " height:", mHeight,
                " framerate:", mFrameRate,
                " colorFormat:", MediaUtil.getMediaCodecColorFormatName(mColorFormat),
                " profile:", mProfile,
                " level:", mLevel,
                " bitrateMode:", mBitrateMode,
                " bitrate:", mBitrate,
                " iframeInterval:", mIFrameInterval
        );

        // If the codec cannot be created, configured or started, no thread is started and
        // mIsRuning stays false, so forceIFrameRequest and the bitrate getters do nothing.
        if(!startMediaCodec()) {
            return;
        }

        mIsRuning = true;
        mEncoderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // These arrays are indexed by the values the dequeue calls return; the output
                // array is fetched again when the codec reports its output buffers changed.
                ByteBuffer[] codecInputBuffers = mMediaCodec.getInputBuffers();
                ByteBuffer[] codecOutputBuffers = mMediaCodec.getOutputBuffers();


                // Counted only on this thread. The input count drives presentation timestamps, and
                // its difference from the output count shows how many frames the codec still
                // holds.
                long numInputFrames = 0;
                long numOutputFrames = 0;

                LogUtil.i(TAG, "start loop ====>");
                while(mIsRuning) {
                    LogUtil.v(TAG, "mFrameQueueIn poll size:", mFrameQueueIn.size());
                    // poll does not block. An empty queue, or a frame without data, leads to the
                    // 10 ms sleep below, and such a data-less frame is not handed back.
                    FrameData inFrame = mFrameQueueIn.poll();
                    if ((inFrame != null) &&  (inFrame.mData != null)) {
                        long tick = System.currentTimeMillis();
                        LogUtil.v(TAG, "encode elapsed time from capture,",
                                " capture timestamp: ", inFrame.mTimestamp,
                                " current timestamp: ", tick,
                                " delay: ", tick - inFrame.mTimestamp
                        );
                        // Starts the timing that endTime closes when an output buffer appears, so
                        // the elapsed figures span from input submission to output.
                        mFrameElapsedTimeStat.startTime();

                        int inputBufferIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                        // If no input buffer frees up within 10 ms, this frame is not encoded and
                        // its array goes back to the camera, but output is still drained below.
                        if (inputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                            LogUtil.v(TAG, "dequeueInputBuffer inputBufferIndex:", inputBufferIndex);

                            ByteBuffer codeInputBuffer = codecInputBuffers[inputBufferIndex];
                            codeInputBuffer.clear();

                            // Only device types 1 and 2 rearrange YV12 or NV21 input, using the
                            // current mWidth and mHeight, before the copy. Other formats, and
                            // device type 0, are copied unchanged.
                            if (1 == SystemUtils.getDeviceType() ||
                                    2 == SystemUtils.getDeviceType()) {
                                // 转换为编码器需要的 YUV 排列
                                if (inFrame.mImageFormat == ImageFormat.YV12) {
                                    YUVUtil.swapYV12ToI420(inFrame.mData, mWidth, mHeight);
                                } else if (inFrame.mImageFormat == ImageFormat.NV21) {
                                     YUVUtil.swapNV21ToNV12(inFrame.mData, mWidth, mHeight);
                                }
                            }
                            // The whole array is copied, so it must fit the codec buffer's
                            // capacity; otherwise ByteBuffer.put throws BufferOverflowException,
                            // which ends the thread.
                            codeInputBuffer.put(inFrame.mData, 0, inFrame.mData.length);
                            // pts单位是微秒
                            long ptsUsec = numInputFrames * 1000000 / mFrameRate;
                            // Incremented after use, so timestamps come from the count of frames
                            // submitted so far: at 30 fps, frames 0, 1 and 3 get 0, 33333 and
                            // 100000 microseconds. Dropped frames do not advance it, and the
                            // capture time is not used.
                            numInputFrames++;
                            // queue to input dst buffer
                            mMediaCodec.queueInputBuffer(inputBufferIndex, 0, inFrame.mData.length, ptsUsec, 0);

                            // The array is handed back for reuse only after its bytes were copied
                            // into the codec input buffer. If no input buffer was free, the frame
                            // is dropped and its array is returned below.
                            if (mBufQueueToCamera != null) {
                                if (mBufQueueToCamera.offer(inFrame.mData) == false) {
                                    LogUtil.w(TAG, "mBufQueueToCamera offer fail, size:", mBufQueueToCamera.size());
                                } else {
                                    LogUtil.v(TAG, "mBufQueueToCamera offer size:", mBufQueueToCamera.size());
                                }
                            }
                        } else if (mBufQueueToCamera != null && !mBufQueueToCamera.offer(inFrame.mData)) {
                            LogUtil.w(TAG, "mBufQueueToCamera offer fail, size:", mBufQueueToCamera.size());
                        }

                        // encode to output src buffer
                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                        // Drains every output that is ready, waiting up to 10 ms for the next,
                        // until none is; nothing is drained while the input queue is empty.
                        int outputBufferIndex;
                        do {
                            outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                            // Only non-negative indices name a real buffer; the negative values
                            // are the codec status codes handled below.
                            if (outputBufferIndex >= 0) {
                                LogUtil.v(TAG, "dequeueOutputBuffer outputBufferIndex:", outputBufferIndex);

                                // Each output buffer closes the interval started at the latest
                                // input and counts toward the measured frame rate.
                                mFrameElapsedTimeStat.endTime();
                                mFrameRateStat.calFrameRate();
                                LogUtil.v(TAG, "frame count:", mFrameRateStat.mFrameCount,
                                        " interval:", mFrameRateStat.mIntervalSecond, " fps:", mFrameRateStat.getFrameRate());
                                LogUtil.v(TAG, " encode start time:",
                                        mFrameElapsedTimeStat.mStartTime + " end time:",
                                        mFrameElapsedTimeStat.mEndTime + " current elapsed time:",
                                        (mFrameElapsedTimeStat.mEndTime - mFrameElapsedTimeStat.mStartTime) + " average elapsed time:",
                                        mFrameElapsedTimeStat.mElapsedTimeAverage + " max elapsed time:",
                                        mFrameElapsedTimeStat.mElapsedTimeMax + " min elapsed time:",
                                        mFrameElapsedTimeStat.mElapsedTimeMin);


                                ByteBuffer codecOutputBuffer = codecOutputBuffers[outputBufferIndex];
                                // Position and limit bound the read to the valid bytes the codec
                                // reported, starting at offset and running for size bytes.
                                codecOutputBuffer.position(bufferInfo.offset);
                                codecOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                                // A fresh array is made per output, since the codec buffer is
                                // given back below. This same array goes to the dump file and to
                                // the output frame.
                                byte[] encoded = new byte[bufferInfo.size];
                                codecOutputBuffer.get(encoded, 0, bufferInfo.size);
                                mBitrateStat.calBitrate(bufferInfo.size);

                                dumpFile(encoded);

                                if (mFrameQueueOut != null)  {
                                    FrameData outFrame = new FrameData();
                                    // The timestamp is when the encoded data left the codec, not
                                    // the capture time. Every output buffer is passed on,
                                    // including any the codec marks as configuration data; only
                                    // the key-frame flag is read.
                                    outFrame.mTimestamp = System.currentTimeMillis();
                                    outFrame.mData = encoded;
                                    // A key frame that also carries another flag bit is reported as
                                    // key too.
                                    outFrame.isKeyFrame =  (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                                    if (mFrameQueueOut.offer(outFrame) == false) {
                                        LogUtil.w(TAG, "mFrameQueueOut offer fail, size:", mFrameQueueOut.size());
                                    } else {
                                        LogUtil.v(TAG, "mFrameQueueOut offer size:", mFrameQueueOut.size());
                                    }
                                }


                                // Released only after its bytes were copied out, because the codec
                                // may reuse the buffer at once.
                                mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                                numOutputFrames++;
                                LogUtil.v(TAG, "numInputFrames:", numInputFrames, " numOutputFrames:", numOutputFrames,
                                        " diff:", numInputFrames - numOutputFrames);
                            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                codecOutputBuffers = mMediaCodec.getOutputBuffers();
                                LogUtil.w(TAG, "encode output buffers changed");
                            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                MediaFormat format = mMediaCodec.getOutputFormat();
                                // The reported size replaces the configured one. Later YUV swaps
                                // use it, and so does the dump file name if the file is not yet
                                // open.
                                mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                                mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                                LogUtil.i(TAG, "encode output format changed: ", format,
                                                " width:", mWidth, " height:", mHeight);
                            } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                LogUtil.v(TAG, "no output from encode available");
                            }
                        } while (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER);
                    } else {
                        LogUtil.d(TAG, "mQueueBufFromCamera poll fail");
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                LogUtil.i(TAG, "end loop ====>");
                // Runs only after the loop sees mIsRuning false. The dump stream is closed on this
                // thread, which is the only one that writes to it.
                if (mDumpOutputStream != null) {
                    FileWriter.closeFile(mDumpOutputStream);
                    mDumpOutputStream = null;
                }
            }
        });

        String name = getClass().toString();
        int lastIndex = name.lastIndexOf('.');
        if (lastIndex > 0) {
            // The index is kept, so the name retains its leading dot, for example "class
            // com.zalmezo.media.video.Encoder" becomes ".Encoder".
            name = name.substring(lastIndex);
        }
        mEncoderThread.setName(name);
        mEncoderThread.start();

        LogUtil.i(TAG, "startThread end ====>");
    }

    public void stopThread() {
        // The loop may be mid-frame. join waits at most 500 ms, and the codec is stopped after
        // that whether or not the thread has ended.
        mIsRuning = false;
        try {
            if (mEncoderThread != null) {
                mEncoderThread.join(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mEncoderThread = null;

        stopMediaCodec();
        LogUtil.i(TAG, "stopThread end ====>");
    }

    private boolean startMediaCodec() {
        // A null result only logs a warning; creation still goes ahead with the requested type and
        // color format.
        if (null == MediaUtil.isEncoderSupported(mMimeType, mColorFormat)) {
            LogUtil.w(TAG, "cannot support mime type:", mMimeType, " colorformat:", MediaUtil.getMediaCodecColorFormatName(mColorFormat));
        }

        // Bitrate, bitrate mode and I-frame interval go in as given. The platform reads the
        // interval key in seconds, which is why the dump name shows it with an "s" suffix.
        MediaFormat format = MediaFormat.createVideoFormat(mMimeType, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mIFrameInterval);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, mBitrateMode);

        // Profile and level keys are set only for device types 0, 1 and 2; for any other type the
        // codec picks its own. Type 0 also sets the inputbuffercnt key to 1 when the codec name
        // contains the given prefix.
        if(0 == SystemUtils.getDeviceType()) {
            if(mCodecName != null && mCodecName.contains("OMX.MTK")){
                format.setInteger("inputbuffercnt", 1);
            }
            format.setInteger(MediaFormat.KEY_PROFILE, mProfile);
            format.setInteger(MediaFormat.KEY_LEVEL, mLevel);
        } else if (2 == SystemUtils.getDeviceType()) {
            // Type 2 ignores the requested profile and forces baseline. The value is stored back,
            // so the dump name reports the profile actually used.
            mProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
            format.setInteger(MediaFormat.KEY_PROFILE, mProfile);

            format.setInteger(MediaFormat.KEY_LEVEL, mLevel);
        } else if (1 == SystemUtils.getDeviceType()) {
            format.setInteger(MediaFormat.KEY_PROFILE, mProfile);
            format.setInteger(MediaFormat.KEY_LEVEL, mLevel);
        }

        // A failure to create, configure or start releases the codec. Returning false makes
        // startThread return without setting mIsRuning or starting the thread.
        try {
            // 指定了 codec 名称时按名称创建，否则按 mime 类型创建编码器
            if (mCodecName != null && !mCodecName.isEmpty()) {
                mMediaCodec = MediaCodec.createByCodecName(mCodecName);
            } else {
                mMediaCodec = MediaCodec.createEncoderByType(mMimeType);
            }

            // No surface is passed, so input arrives only through the ByteBuffer copies in the
            // loop, and no crypto is used.
            mMediaCodec.configure(format,
                                 null,
                                null,
                            MediaCodec.CONFIGURE_FLAG_ENCODE);
            mMediaCodec.start();
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "create MediaCodec fail");
            if (mMediaCodec != null) {
                mMediaCodec.release();
                mMediaCodec = null;
            }
        }
        return false;
    }

    private void stopMediaCodec() {
        try {
            if (mMediaCodec != null) {
                // Any exception from stop or release is only printed. The field is cleared either
                // way, so a later startThread creates a new codec.
                mMediaCodec.stop();
                mMediaCodec.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMediaCodec = null;
    }

    // 强制请求编码器下个帧为I帧
    public void forceIFrameRequest() {
        // Ignored unless the loop is running and a codec exists. The codec produces the sync frame
        // soon after the request, not at a fixed frame.
        if (mIsRuning) {
            if (mMediaCodec != null) {
                Bundle syncFrame = new Bundle();
                syncFrame.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                mMediaCodec.setParameters(syncFrame);
            }
        }
    }

    /**
     * Reads the statistic fed by each output buffer's size. It returns 0 whenever the encoder is
     * not running, including after stopThread, although the statistic itself is not reset.
     */
    public long getRealBitrate() {
        if (mIsRuning) {
            if (mBitrateStat != null) {
                return mBitrateStat.getBitrate();
            }
        }
        return 0;
    }

    /**
     * Same running check as getRealBitrate, returning the peak the statistic recorded.
     */
    public long getMaxBitrate() {
        if (mIsRuning) {
            if (mBitrateStat != null) {
                return mBitrateStat.getMaxBitrate();
            }
        }
        return 0;
    }

    /**
     * Called on the encoder thread for every encoded buffer; it does nothing unless dumping was
     * enabled in the constructor.
     */
    private void dumpFile(byte[] data) {
        if(mDumpFile) {
            // The file is opened lazily on the first encoded buffer, so its name uses the size and
            // profile at that moment. For example, 1280x720 at 30 fps with bitrate 2000000 and
            // interval 1 gives a name containing 1280x720, 30fps, 2000k and 1s.
            if(mDumpOutputStream == null) {
                Date curDate = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
                String nowTime = sdf.format(curDate);
                String dumpFileNamePrefix = DUMP_FILE_DIR + "video_enc";
                String dumpFileName;
                String separator = "-";
                dumpFileName = dumpFileNamePrefix + separator
                        + String.valueOf(mWidth) + "x" + String.valueOf(mHeight)
                        + separator  + nowTime + separator + Build.MODEL;

                dumpFileName += "-encoder";

                dumpFileName += "-" + String.valueOf(mFrameRate) + "fps"
                        + "-" + String.valueOf(mProfile)
                        + "-" + String.valueOf(mLevel)
                        + "-" + String.valueOf(mBitrateMode)
                        + "-" + String.valueOf(mBitrate / 1000) + "k"
                        + "-" + String.valueOf(mIFrameInterval) + "s";

                // Color formats other than these four add no suffix, and mime types other than AVC
                // and HEVC add no extension.
                if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {
                    dumpFileName += "-420Flex";
                } else if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    dumpFileName += "-420P";
                } else if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    dumpFileName += "-420SP";
                }else if (mColorFormat == 0x7f000100) {
                    dumpFileName += "-MTKYV12";
                }

                if (mMimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    dumpFileName += ".h264";
                } else if (mMimeType.equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                    dumpFileName += ".h265";
                }

                mDumpOutputStream = FileWriter.openFile(dumpFileName);
            }

            // If opening failed, the stream stays null, so each later call tries the open again
            // and writes nothing.
            if(mDumpOutputStream != null) {
                if (!mDumpStart) {
                    mDumpStart = true;
                    mDumpStartTime = System.currentTimeMillis();
                }

                if (mDumpStart) {
                    // With a 5000 ms duration, buffers arriving within 5000 ms of the first dumped
                    // one are written. After that neither branch matches, so nothing more is
                    // written while the file stays open.
                    if (mDumpDurationMs > 0
                            && (System.currentTimeMillis() - mDumpStartTime < mDumpDurationMs)) {
                        FileWriter.writeBytes(mDumpOutputStream, data);
                    } else if(mDumpDurationMs == 0){
                        // Each buffer is scanned until all three units are found, and they may
                        // come from different buffers.
                        if (mSPS == null || mPPS == null || mOneIFrame == null) {
                            updateSPSPPSIFrame(data);
                        }

                        if (mSPS != null && mPPS != null && mOneIFrame != null) {
                            // Setting -1 makes this branch run once. The three units are written
                            // in SPS, PPS, key-frame order, and no later buffer is dumped.
                            mDumpDurationMs = -1;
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
     * Splits an encoded buffer at each start marker from H264Util and keeps the first SPS, PPS and
     * IDR unit seen, each copied with its leading marker. The buffer is taken to begin with a
     * marker, since the first unit is read from index 0.
     */
    private void updateSPSPPSIFrame(byte[] data) {
        // An empty buffer leaves remaining at 0, so the method returns without reading any byte.
        int remaining = data.length;
        int startIndex = 0;
        int startBufferLength = H264Util.marker0.length;
        while (true) {
            // Searching from startIndex + 2 skips the marker at the current unit's start, so it is
            // not matched again. A result of -1 means no further marker, so the current unit runs
            // to the end of the buffer.
            int nextFrameStart = H264Util.KMPMatch(H264Util.marker0, data, startIndex + 2);
            if (nextFrameStart == -1) {
                if (remaining > 0) {
                    // The header byte right after the marker decides the unit type, judged by
                    // H264Util according to whether the stream is AVC.
                    int sendIndex = startIndex + startBufferLength;
                    int sendLen = data.length - startIndex;

                    LogUtil.v(TAG, "total:", data.length,
                            " startIndex:", startIndex,
                            " nextFrameStart:", nextFrameStart,
                            " remaining:", remaining,
                            " sendIndex:", sendIndex
                    );

                    boolean isH264 = mMimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC);

                    if (H264Util.isSPS(isH264, data[sendIndex])) {
                        if (mSPS == null) {
                            mSPS = new byte[sendLen];
                            System.arraycopy(data, startIndex, mSPS, 0, sendLen);
                        }
                    } else if (H264Util.isPPS(isH264, data[sendIndex])) {
                        if (mPPS == null) {
                            mPPS = new byte[sendLen];
                            System.arraycopy(data, startIndex, mPPS, 0, sendLen);
                        }
                    } else if (H264Util.isIDR(isH264, data[sendIndex])) {
                        if (mOneIFrame == null) {
                            mOneIFrame = new byte[sendLen];
                            System.arraycopy(data, startIndex, mOneIFrame, 0, sendLen);
                        }
                    }
                }

                return;
            }

            // Worked example: with a 4-byte marker, startIndex 0 and the next marker at 20, the
            // header byte is read at index 4 and bytes 0 to 19 are copied. The next search then
            // starts at index 22.
            int sendIndex = startIndex + startBufferLength;
            int sendLen = nextFrameStart - startIndex;

            LogUtil.v(TAG, "total:", data.length,
                    " startIndex:", startIndex,
                    " nextFrameStart:", nextFrameStart,
                    " sendIndex:", sendIndex
            );

            boolean isH264 = mMimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC);

            if (H264Util.isSPS(isH264, data[sendIndex])) {
                if (mSPS == null) {
                    mSPS = new byte[sendLen];
                    System.arraycopy(data, startIndex, mSPS, 0, sendLen);
                }
            } else if (H264Util.isPPS(isH264, data[sendIndex])) {
                if (mPPS == null) {
                    mPPS = new byte[sendLen];
                    System.arraycopy(data, startIndex, mPPS, 0, sendLen);
                }
            } else if (H264Util.isIDR(isH264, data[sendIndex])) {
                if (mOneIFrame == null) {
                    mOneIFrame = new byte[sendLen];
                    System.arraycopy(data, startIndex, mOneIFrame, 0, sendLen);
                }
            }
            // Moving to the next marker consumes at least one unit per pass, and the loop ends
            // only through the return above.
            startIndex = nextFrameStart;
            remaining = data.length - nextFrameStart;
        }
    }


}
