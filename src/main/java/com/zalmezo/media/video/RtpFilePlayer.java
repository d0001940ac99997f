/*
 * Decodes a raw video elementary stream from a file with MediaCodec on two threads. startThread
 * opens the file and the codec. An input thread then reads the file in pages, cuts it at each
 * marker found by H264Util.KMPMatch and queues one unit per input buffer. An output thread drains
 * decoded buffers and either renders them to the view's surface, copies them into an outside queue
 * or dumps them as YUV files. Both threads share the codec and the mIsRunning flag; clearing that
 * flag ends both loops, and stopThread joins them before releasing the codec.
 */
package com.zalmezo.media.video;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalmezo.base.util.FileReader;
import com.zalmezo.base.util.FileWriter;
import com.zalmezo.base.util.FrameRateStat;
import com.zalmezo.base.util.LogUtil;
import com.zalmezo.base.video.FrameData;
import com.zalmezo.media.VHDCallback;
import com.zalmezo.media.util.H264Util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RtpFilePlayer implements SurfaceHolder.Callback {
    private final String TAG = getClass().getSimpleName();
    /**
     * Counts started players across all instances; its value only suffixes the thread names, so
     * each start gets distinct names.
     */
    private static AtomicInteger PLAYER_NUM = new AtomicInteger(0);
    private static String InputThreadNamePrefix = "VHDRtpFilePlayerDecoderInputThread_";
    private static String OutputThreadNamePrefix = "VHDRtpFilePlayerDecoderOutputThread_";


    //dequeue最长阻塞时间，微秒
    private static final int TIMEOUT_USEC = 300;
    private String mFilePath = "";

    private DataInputStream mInputStream = null;
    private MediaCodec mMediaCodec = null;
    /**
     * Shared stop signal for both decoder threads. Either thread clears it on a codec exception,
     * the output thread clears it once the decoder is drained after the file is used up, and
     * stopThread clears it to stop playback.
     */
    private AtomicBoolean mIsRunning = new AtomicBoolean(false);

    //decoder线程
    private Thread mDecoderInputThread = null;
    private Thread mDecoderOutputThread = null;


    private int mWidth;
    private int mHeight;
    private String mMimeType;
    private String mCodecName;
    private int mFrameRate;
    private SurfaceView mPlayerView;

    /**
     * When null, callbacks are posted to the main looper instead.
     */
    private Handler mCallbackHandler;
    private VHDCallback<HashMap<String, Integer>> mapVHDCallback;

    /**
     * When set and YUV dumping is off, receives a byte copy of each decoded buffer.
     */
    private LinkedBlockingQueue<FrameData> mFrameQueueOut;
    //统计播放帧率
    private FrameRateStat mFrameRateStat = new FrameRateStat();

    //是否渲染帧，true渲染帧，false解码后不渲染；
    // 当设置了mFrameQueueOut后，该值默认为false
    private boolean mIsRender = true;

    //调试打印解码后的数据
    private boolean mDumpYUV = false;
    private int mDumpCount = 0;
    /**
     * Caps dumpYuvFile at this many files per player, one file per decoded frame.
     */
    private final int DUMP_COUNT_MAX = 30;

    public void setCallbackHandler(Handler handler) {
        synchronized (this) {
            this.mCallbackHandler = handler;
        }
    }

    /**
     * Both setters synchronize on this, the same lock callBack takes while choosing where to post.
     */
    public void setCallback(VHDCallback<HashMap<String, Integer>> callback) {
        synchronized (this) {
            this.mapVHDCallback = callback;
        }
    }

    /**
     * 构造函数，解码一路
     *
     * @param playerView 显示视图
     * @param filePath   播放文件路径
     * @param mimeType   MIME类型，例如video/avc，video/hevc
     * @param codecName  MediaCodec名称，例如OMX.vhd.h265.decoder，如果使用系统默认解码器，由mimeType决定
     * @param width      视频宽度
     * @param height     视频高度
     * @param frameRate  帧率
     */
    public RtpFilePlayer(SurfaceView playerView, String filePath, String mimeType, String codecName, int width, int height, int frameRate, LinkedBlockingQueue<FrameData> frameQueueOut, boolean dumpYuv) {
        mPlayerView = playerView;

        mMimeType = mimeType;
        mCodecName = codecName;
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
        mFilePath = filePath;
        mFrameQueueOut = frameQueueOut;

        mDumpYUV = dumpYuv;

        // Render to the surface only when neither YUV dumping nor an output queue is requested.
        // For example, with a queue set and dumping off this is false, and the codec is configured
        // without a surface. When it is true, mPlayerView must be non-null because startMediaCodec
        // takes its surface.
        mIsRender = !mDumpYUV && mFrameQueueOut == null;

        // The surface callbacks are empty, so decoding does not wait for the surface to be
        // created.
        if (mPlayerView != null) {
            mPlayerView.getHolder().addCallback(this);
        }
    }

    public boolean isRunning() {
        return mIsRunning.get();
    }

    /**
     * Clears the run flag and waits at most 500 ms for each decoder thread, then stops and
     * releases the codec. An interrupt during the first wait skips the second join, but the codec
     * is still stopped.
     */
    public void stopThread() {
        LogUtil.i(TAG, "stop ====>");
        mIsRunning.set(false);
        try {
            if (mDecoderInputThread != null) {
                mDecoderInputThread.join(500);
            }

            if (mDecoderOutputThread != null) {
                mDecoderOutputThread.join(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mDecoderInputThread = null;
        mDecoderOutputThread = null;

        stopMediaCodec();
        LogUtil.i(TAG, "stopThread end ====>");
    }

    /**
     * Returns without starting any thread when the file can't be opened or the codec fails to
     * start, so isRunning stays false in those cases.
     */
    public void startThread() {
        LogUtil.i(TAG, "startThread ====>");
        LogUtil.i(TAG, "mimeType:", mMimeType, " codecName:" + mCodecName
                + " width:", mWidth, " height:", mHeight,
                " framerate:", mFrameRate);

        mInputStream = FileReader.openFile(mFilePath);
        if (mInputStream == null) return;

        if (!startMediaCodec()) {
            FileReader.closeFile(mInputStream);
            mInputStream = null;
            return;
        }

        // One number shared by both thread names of this start.
        int playerNum = PLAYER_NUM.incrementAndGet();
        mIsRunning.set(true);
        mDecoderInputThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Fetched once; this array is indexed by the result of dequeueInputBuffer.
                ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();

                int availableSize = 0;
                try {
                    // The available() count, taken once, is used as the whole file length; reading
                    // stops after that many bytes.
                    availableSize = mInputStream.available();
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtil.e(TAG, "file is not available");
                    return;
                }

                long totalLength = availableSize;
                long readLength = 0;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                LogUtil.i(TAG, "decoder input loop start ====>");

                //读内存页临时buffer
                byte[] onePageStreamBuffer = null;
                //临时Frame数据buffer
                byte[] oneFrameStreamBuffer;
                //一页数据在当前Frame数据中起始位置
                int startIndex = 0;
                //一页数据剩余长度
                int remaining = 0;
                //inputframe序号
                long numInputFrames = 0;
                //读文件开启标志
                boolean startRead = true;

                // Pages are at most 4 MiB and are read 1 KiB at a time.
                int onePageBufferLen = 4 * 1024 * 1024;
                int onceReadBufferLen = 1 * 1024;
                while (mIsRunning.get()) {
                    // Finished when every file byte has been read and no bytes are left in the
                    // current page.
                    if (totalLength - readLength == 0 && remaining == 0) {
                        break;
                    }

                    //分页读取文件， 每次读onePageBufferLen， 一次读onceReadBufferLen
                    if (startRead && readLength < totalLength) {
                        //当前读取一页的长度
                        long readPageLen = totalLength - readLength < onePageBufferLen ? totalLength - readLength : onePageBufferLen;

                        //等比数据大小，不足则循环赋值
                        int residueLen = onceReadBufferLen > (int) readPageLen ? (int) readPageLen : onceReadBufferLen;
                        // Reads up to readPageLen bytes in chunks and shrinks the last chunk so
                        // the page is not overrun. For readPageLen 2500, two 1024-byte reads give
                        // srcLen 2048. Then 2048 + 1024 >= 2500 sets residueLen to 452, and the
                        // third read ends the page at 2500.
                        int srcLen = 0;
                        try {
                            byte[] srcOnceByte = new byte[residueLen];
                            int readTemp = 0;
                            while ((readTemp = mInputStream.read(srcOnceByte, 0, residueLen)) != -1) {
                                //写入原始流
                                byteArrayOutputStream.write(srcOnceByte, 0, readTemp);
                                srcLen += readTemp;

                                if (srcLen >= readPageLen) break;
                                if (srcLen + onceReadBufferLen >= readPageLen)
                                    residueLen = (int) (readPageLen - srcLen);
                            }

                            //拿到当前读取的一页所有数据
                            onePageStreamBuffer = byteArrayOutputStream.toByteArray();

                        } catch (IOException e) {
                            e.printStackTrace();
                            break;
                        }

                        // readLength counts only file bytes. The page buffer is the byte stream's
                        // whole content, so it starts with any unfinished-unit tail written before
                        // this read, followed by the new bytes.
                        readLength += srcLen;
                        //计算剩余数据长度
                        remaining = onePageStreamBuffer.length;
                        startIndex = 0;
                        // From here on, remaining equals onePageStreamBuffer.length - startIndex.
                        startRead = false;
                    }

                    if (remaining == 0) {
                        break;
                    }
                    // Starting the search at startIndex + 2 steps past the marker that opens the
                    // current unit, so the following marker is found. For example, with startIndex
                    // 0 and the next marker at 1500, this unit is bytes 0 to 1499.
                    int nextFrameStart = H264Util.KMPMatch(H264Util.marker0, onePageStreamBuffer, startIndex + 2);

                    //帧不完整，重新读取一页
                    if (nextFrameStart == -1) {
                        LogUtil.v(TAG, "push to next page:", onePageStreamBuffer.length, " startIndex:", startIndex, " remaining:", remaining);
                        oneFrameStreamBuffer = new byte[remaining];

                        // The unfinished tail stays in the byte stream, and the next page read
                        // appends to it, so a unit split across pages is joined back together.
                        byteArrayOutputStream.reset();
                        //将一页中剩余不完整帧数据写入输出流， 重新读写帧数据
                        byteArrayOutputStream.write(onePageStreamBuffer, startIndex, remaining);

                        //该页不是最后一页，重新读文件
                        if (totalLength - readLength != 0) {
                            startRead = true;
                            continue;
                        }

                        //该页为文件最后一页
                        LogUtil.v(TAG, "last bytes:", onePageStreamBuffer.length, " startIndex:", startIndex, " remaining:", remaining);
                        // With no file left, the tail is fed as the last unit. Setting remaining
                        // to 0 makes the unit below run to the end of the page.
                        nextFrameStart = remaining;
                        remaining = 0;
                        startRead = true;
                    } else {
                        //计算剩余数据长度
                        remaining = onePageStreamBuffer.length - nextFrameStart;
                    }

                    int inputBufferIndex;
                    try {
                        // Waits at most TIMEOUT_USEC for a free input buffer. A codec exception
                        // stops both threads and reports ACTION_CODEC_ERROR with code 1.
                        inputBufferIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mIsRunning.set(false);

                        HashMap<String, Integer> mapResult = new HashMap<>();
                        mapResult.put("code", 1);
                        callBack(VHDCallback.ACTION_CODEC_ERROR, mapResult);
                        break;
                    }

                    // When no buffer is free, startIndex is left unchanged and remaining is set
                    // back, so on the next pass the same unit is found again, the last one too.
                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        //清空
                        ((Buffer) inputBuffer).clear();
                        //NALU之间分隔符， NALU之间存在重叠分隔符必须去重处理
                        if (remaining == 0) {
                            nextFrameStart = onePageStreamBuffer.length;
                        }
                        int size = nextFrameStart - startIndex;

                        LogUtil.v(TAG, "dequeueInputBuffer inputBufferIndex:", inputBufferIndex, " size:", size);
                        // A unit is queued only when it is smaller than the buffer's limit;
                        // otherwise it is not queued, but startIndex still moves past it.
                        if (size < inputBuffer.limit()) {
                            LogUtil.v(TAG, "onePageStreamBuffer length:", onePageStreamBuffer.length, " nextFrameStart:", nextFrameStart, " startIndex:", startIndex, " remaining:", remaining, " size:", size);
                            inputBuffer.put(onePageStreamBuffer, startIndex, size);
                            //pts单位为微秒
                            long ptsUs = 1000 * 1000 * numInputFrames / mFrameRate;
                            numInputFrames++;
                            LogUtil.v(TAG, "numInputFrames:", numInputFrames);
                            try {
                                // Units are queued with flags 0; the end-of-stream buffer follows
                                // the last one after the loop.
                                mMediaCodec.queueInputBuffer(inputBufferIndex, 0, size, ptsUs, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                                mIsRunning.set(false);
                                break;
                            }
                        }
                        startIndex = nextFrameStart;
                    } else {
                        LogUtil.w(TAG, "dequeueInputBuffer inputBufferIndex error:", inputBufferIndex);
                        remaining = onePageStreamBuffer.length - startIndex;
                    }
                }

                // When the file is used up, an end-of-stream buffer follows the last unit and the
                // output thread clears the flag once the decoder is drained. After any other break
                // clearing the flag here ends the output thread's loop.
                boolean endOfStream = false;
                while (mIsRunning.get() && totalLength - readLength == 0 && remaining == 0 && !endOfStream) {
                    try {
                        int inputBufferIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                        if (inputBufferIndex >= 0) {
                            mMediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            endOfStream = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
                if (!endOfStream) {
                    mIsRunning.set(false);
                }
                FileReader.closeFile(mInputStream);
                mInputStream = null;
                LogUtil.i(TAG, "decoder input loop end ====>");
            }
        });
        mDecoderInputThread.setName(InputThreadNamePrefix + playerNum);
        mDecoderInputThread.start();


        mDecoderOutputThread = new Thread() {
            @Override
            public void run() {
                // This array is refreshed on INFO_OUTPUT_BUFFERS_CHANGED below and is indexed by
                // the result of dequeueOutputBuffer.
                ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                long numOutputFrames = 0;
                LogUtil.i(TAG, "decoder output loop start ====>");

                while (mIsRunning.get()) {
                    int outputBufferIndex;
                    try {
                        outputBufferIndex = mMediaCodec.dequeueOutputBuffer(info, TIMEOUT_USEC);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mIsRunning.set(false);

                        HashMap<String, Integer> mapResult = new HashMap<>();
                        mapResult.put("code", 1);
                        callBack(VHDCallback.ACTION_CODEC_ERROR, mapResult);
                        break;
                    }

                    if (outputBufferIndex >= 0 && info.size == 0 && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // The empty end-of-stream buffer: every decoded frame has come out.
                        mIsRunning.set(false);
                        break;
                    } else if (outputBufferIndex >= 0) {
                        LogUtil.v(TAG, "dequeueOutputBuffer outputBufferIndex:", outputBufferIndex);

                        mFrameRateStat.calFrameRate();
                        // Posts the measured rate as ACTION_VIDEO_FPS each time the frame count
                        // reaches a multiple of mFrameRate, for example every 30 frames at 30 fps;
                        // mFrameRate must be non-zero.
                        if (mFrameRateStat.mFrameCount % mFrameRate == 0) {
                            HashMap<String, Integer> mapResult = new HashMap<>();
                            mapResult.put("fps", (int) mFrameRateStat.mRealFrameRate);
                            callBack(VHDCallback.ACTION_VIDEO_FPS, mapResult);
                        }
                        LogUtil.v(TAG, "frame count:", mFrameRateStat.mFrameCount, " interval:", mFrameRateStat.mIntervalSecond, " fps:", mFrameRateStat.getFrameRate());

                        //检测解码帧率
                        if (mFrameRateStat.getFrameRate() < 10) {
                            LogUtil.e(TAG, "frame count:", mFrameRateStat.mFrameCount, " interval:", mFrameRateStat.mIntervalSecond, " fps:", mFrameRateStat.getFrameRate());
                        }

                        if (mDumpYUV) {
                            // In dump mode the frame is read as an Image, and files are written
                            // only until DUMP_COUNT_MAX. The output queue is not filled in this
                            // mode, even if one is set.
                            Image image = mMediaCodec.getOutputImage(outputBufferIndex);
                            if (image != null) {
                                dumpYuvFile(image);
                            }
                        } else {
                            //解码数据放入输出队列
                            if (mFrameQueueOut != null) {
                                // Position and limit frame the valid bytes from info.offset to
                                // info.offset + info.size. They are copied into a new array, so
                                // the codec buffer can be released right after.
                                ByteBuffer sendBuffer = outputBuffers[outputBufferIndex];
                                ((Buffer) sendBuffer).position(info.offset);
                                ((Buffer) sendBuffer).limit(info.offset + info.size);
                                byte[] output = new byte[info.size];
                                outputBuffers[outputBufferIndex].get(output, 0, info.size);

                                FrameData frameData = new FrameData();
                                // The timestamp is the wall-clock time of the copy, not the
                                // presentation time.
                                frameData.mTimestamp = System.currentTimeMillis();
                                frameData.mData = output;
                                // offer does not block: when the queue is full, the frame is
                                // dropped with a warning.
                                if (!mFrameQueueOut.offer(frameData)) {
                                    LogUtil.w(TAG, "mFrameQueueOut offer fail, size:", mFrameQueueOut.size());
                                } else {
                                    LogUtil.v(TAG, "mFrameQueueOut offer size:", mFrameQueueOut.size());
                                }
                            }
                        }

                        try {
                            // Returns the buffer to the codec; with mIsRender true this also draws
                            // it on the surface given to configure.
                            mMediaCodec.releaseOutputBuffer(outputBufferIndex, mIsRender);
                        } catch (Exception e) {
                            e.printStackTrace();
                            mIsRunning.set(false);
                            break;
                        }

                        numOutputFrames++;
                        LogUtil.v(LogUtil.TAG, " numOutputFrames:", numOutputFrames);
                        // A decoder that flags its last frame as the end of stream.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            mIsRunning.set(false);
                            break;
                        }

                        //播放控制
                        try {
                            // Sleeping 10 ms per frame holds output below 100 frames per second.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // no output available yet
                        LogUtil.v(TAG, "no output from decoder available");
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        LogUtil.w(TAG, "decoder output buffers changed");
                        outputBuffers = mMediaCodec.getOutputBuffers();
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // should happen before receiving buffers, and should only happen once
                        MediaFormat newFormat = mMediaCodec.getOutputFormat();
                        // The new size replaces mWidth and mHeight, which later dump file names
                        // use, and is reported as ACTION_VIDEO_CONFIG_CHANGED.
                        mWidth = newFormat.getInteger(MediaFormat.KEY_WIDTH);
                        mHeight = newFormat.getInteger(MediaFormat.KEY_HEIGHT);
                        LogUtil.e(TAG, "decoder output format changed: ", newFormat, " width:", mWidth, " height:", mHeight);

                        HashMap<String, Integer> mapResult = new HashMap<>();
                        mapResult.put("width", mWidth);
                        mapResult.put("height", mHeight);
                        callBack(VHDCallback.ACTION_VIDEO_CONFIG_CHANGED, mapResult);
                    } else if (outputBufferIndex < 0) {
                        LogUtil.w(TAG, "unexpected result from deocder.dequeueOutputBuffer: ", outputBufferIndex);
                        // let's ignore it
                    }
                }

                // On exit, a zero fps is posted only when the frame count is a multiple of
                // mFrameRate.
                if (mFrameRateStat.mFrameCount % mFrameRate == 0) {
                    HashMap<String, Integer> mapResult = new HashMap<>();
                    mapResult.put("fps", 0);
                    callBack(VHDCallback.ACTION_VIDEO_FPS, mapResult);
                }

                LogUtil.i(TAG, "decoder output loop end ====>");
            }
        };
        mDecoderOutputThread.setName(OutputThreadNamePrefix + playerNum);
        mDecoderOutputThread.start();
        LogUtil.i(TAG, "startThread end ====>");
    }

    /**
     * Posts the action and map to the callback on mCallbackHandler, or on the main looper when no
     * handler is set, and does nothing when no callback is set. Actions used: ACTION_CODEC_ERROR
     * for a codec exception (code 1), ACTION_VIDEO_CONFIG_CHANGED for a new output size and
     * ACTION_VIDEO_FPS for a frame rate.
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


    /**
     * 启动解码器
     *
     * @return 启动结果
     */
    private boolean startMediaCodec() {
        try {
            if (mCodecName != null && !mCodecName.isEmpty()) {
                mMediaCodec = MediaCodec.createByCodecName(mCodecName);
            } else {
                mMediaCodec = MediaCodec.createDecoderByType(mMimeType);
            }

            MediaFormat format = MediaFormat.createVideoFormat(mMimeType, mWidth, mHeight);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);

            // Decoded frames go to the view's surface only when rendering; otherwise output stays
            // in buffers read by the output thread.
            mMediaCodec.configure(format, mIsRender ? mPlayerView.getHolder().getSurface() : null, null, 0);

            mMediaCodec.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "create MediaCodec fail");
            if (mMediaCodec != null) {
                mMediaCodec.release();
                mMediaCodec = null;
            }
            return false;
        }
    }

    /**
     * Stops and then releases the codec, ignoring exceptions, and always clears the field, so a
     * second call does nothing.
     */
    private void stopMediaCodec() {
        try {
            if (mMediaCodec != null) {
                mMediaCodec.stop();
                mMediaCodec.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMediaCodec = null;
    }

    /**
     * Each call writes one frame to a new timestamped .yuv file named with the device model and
     * the current mWidth x mHeight. The directory is checked and created only before the first
     * dump.
     */
    private void dumpYuvFile(Image image) {
        if (!mDumpYUV) return;
        if (mDumpCount >= DUMP_COUNT_MAX) return;

        if (mDumpCount == 0) {
            File dumpDir = new File("/sdcard/vhd/media/");
            if (!dumpDir.exists()) {
                dumpDir.mkdirs();
            }
        }

        // yyyy代表四位年，MM代表月、dd代表日、HH代表小时、mm代表分钟、ss代表秒、SSS代表毫秒
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");

        String filePath = "/sdcard/vhd/media/" + Build.MODEL + "_decsec_" + dateFormat.format(now) + "_" + String.valueOf(mWidth) + "x" + String.valueOf(mHeight) + ".yuv";
        OutputStream oStream = FileWriter.openFile(filePath);

        FileWriter.writeImage(oStream, image);
        FileWriter.closeFile(oStream);
        mDumpCount++;
    }

    /**
     * Surface events are ignored; decoding does not follow the surface's lifetime.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Collects settings for RtpFilePlayer with defaults of 30 fps, video/avc and no codec name,
     * which means a decoder chosen by MIME type. The two callback setters return void, so they
     * can't be chained.
     */
    public static class Builder {
        private SurfaceView mPlayerView;
        private int mWidth;
        private int mHeight;
        private int mFrameRate = 30;
        private String mMimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
        private String mCodecName;
        private String mFilePath = "";
        private LinkedBlockingQueue<FrameData> mFrameQueueOut;
        private boolean mDumpYUV = false;

        private Handler mCallbackHandler;
        private VHDCallback<HashMap<String, Integer>> mapVHDCallback;

        public Builder(int width, int height, String filePath) {
            mWidth = width;
            mHeight = height;
            mFilePath = filePath;
        }

        public void setCallbackHandler(Handler handler) {
            this.mCallbackHandler = handler;
        }

        public void setVHDCallback(VHDCallback<HashMap<String, Integer>> callback) {
            this.mapVHDCallback = callback;
        }

        public Builder setPlayerView(SurfaceView playerView) {
            mPlayerView = playerView;
            return this;
        }

        public Builder setWidth(int width) {
            mWidth = width;
            return this;
        }

        public Builder setHeight(int height) {
            mHeight = height;
            return this;
        }

        public Builder setFrameRate(int frameRate) {
            mFrameRate = frameRate;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            mMimeType = mimeType;
            return this;
        }

        public Builder setCodecName(String codecName) {
            mCodecName = codecName;
            return this;
        }

        public Builder setFilePath(String filePath) {
            mFilePath = filePath;
            return this;
        }

        public Builder setFrameQueueOut(LinkedBlockingQueue<FrameData> frameQueueOut) {
            mFrameQueueOut = frameQueueOut;
            return this;
        }

        public Builder setDumpYUV(boolean dumpYUV) {
            mDumpYUV = dumpYUV;
            return this;
        }

        /**
         * Creates the player, then passes on the handler and callback, either of which may be
         * null.
         */
        public RtpFilePlayer build() {
            RtpFilePlayer rtpFilePlayer = new RtpFilePlayer(mPlayerView, mFilePath, mMimeType, mCodecName, mWidth, mHeight, mFrameRate, mFrameQueueOut, mDumpYUV);
            rtpFilePlayer.setCallbackHandler(mCallbackHandler);
            rtpFilePlayer.setCallback(mapVHDCallback);
            return rtpFilePlayer;
        }
    }
}
