/*
 * Captures PCM audio from an AudioRecord on a dedicated worker thread and puts timestamped
 * AudioData chunks into a queue the caller supplies. startThread builds the worker and blocks on
 * an Exchanger until recording has started or failed, then returns that result. stopThread clears
 * the volatile run flag and waits for the loop to end. When dumping is enabled, the constructor
 * opens a raw .pcm file, and the capture loop appends every chunk to it and closes it on exit.
 * Once started, the worker thread owns the AudioRecord and the dump stream.
 */
package com.zalmezo.media.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;

import com.zalmezo.base.audio.AudioData;
import com.zalmezo.base.util.FileWriter;
import com.zalmezo.base.util.LogUtil;
import com.zalmezo.base.util.ThreadUtil;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Exchanger;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioRecorder {
    private final static String TAG = LogUtil.TAG;
    public final static String DUMP_FILE_DIR = "/sdcard/vhd/audio/";

    private int mChannel = 1;
    private int mSampleRate = 48000;
    private int mSamplePrecision = AudioFormat.ENCODING_PCM_16BIT;
    private int mAudioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    private LinkedBlockingQueue<AudioData> mAudioDataQueueOut = null;
    /**
     * Volatile because startThread and stopThread write it on the caller's thread while the
     * capture loop reads it on every pass.
     */
    private volatile boolean mIsRecordRuning = false;
    private Thread mAudioRecordThread = null;
    private int mThreadPriority = Process.THREAD_PRIORITY_DEFAULT;
    private boolean mDumpFile = false;
    private OutputStream mDumpOutputStream = null;

    /**
     * Holds at most three buffers waiting for the dump thread to drain.
     */
    private LinkedBlockingQueue<byte[]> mBufQueueToDumpFile = new LinkedBlockingQueue<>(3);
    private volatile boolean mIsDumpRuning = false;
    private Thread mDumpFileThread = null;
    private AudioRecord mAudioRecord = null;

    public AudioRecorder(int channel,
                         int sample_rate,
                         int sample_precision,
                         int audio_source,
                         LinkedBlockingQueue<AudioData> audio_data_queue_out,
                         int thread_priority,
                         boolean dump) {
        mChannel = channel;
        mSampleRate = sample_rate;
        mSamplePrecision = sample_precision;
        mAudioSource = audio_source;
        mAudioDataQueueOut = audio_data_queue_out;
        mThreadPriority = thread_priority;
        mDumpFile = dump;
        // The file name records format details: with 1 channel, 48000 Hz, ENCODING_PCM_16BIT
        // (value 2) and VOICE_COMMUNICATION (value 7), it ends in "-1ch-48k-2bit-7src.pcm". The
        // "bit" field therefore holds the encoding constant.
        if (mDumpFile) {
            Date d = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
            String filename = DUMP_FILE_DIR + "audio_rec_" + sdf.format(d) + "-" + Build.MODEL;
            mDumpOutputStream = FileWriter.openFile(filename + "-" + String.valueOf(mChannel) + "ch-" +
                    String.valueOf(mSampleRate / 1000) + "k-" + String.valueOf(mSamplePrecision) + "bit-" + String.valueOf(mAudioSource) + "src" + ".pcm");
        }
    }

    /**
     * 此方法会阻塞当前线程
     * return 0 成功
     * return <0 错误
     */
    public int startThread() {
        LogUtil.i(TAG, "startThread ====> ");
        LogUtil.i(TAG, "channel:", mChannel, " sample rate:", mSampleRate, " sample precision:", mSamplePrecision, " audio source:", mAudioSource);
        // Set before the worker starts so its loop runs as soon as recording begins; it is cleared
        // again if startup fails.
        mIsRecordRuning = true;
        // Pairs the worker's startup result with the caller, which waits inside startThread until
        // the worker reports.
        Exchanger<Integer> result = new Exchanger<>();
        mAudioRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "start loop ====>");
                LogUtil.i(TAG, "setThreadPriority:", mThreadPriority);
                Process.setThreadPriority(mThreadPriority);
                int readSize = AudioRecord.getMinBufferSize(mSampleRate, mChannel, mSamplePrecision);
                // If getMinBufferSize reports N bytes, both the AudioRecord's internal buffer and
                // each read request use 2N. A negative error code there makes the constructor
                // throw, which becomes a -1 result.
                final int minBufSize = readSize * 2;
                AudioData audioData;

                try {
                    mAudioRecord = new AudioRecord(mAudioSource, mSampleRate, mChannel, mSamplePrecision, minBufSize);
                    mAudioRecord.startRecording();
                } catch (Exception e) {
                    // A constructor or startRecording failure releases the recorder, reports -1
                    // and ends the worker before the loop; the dump stays open for another start.
                    if (mAudioRecord != null) {
                        mAudioRecord.release();
                    }
                    ThreadUtil.exchange(result, -1);
                    return;
                }
                // Reports 0 only after recording has started, so startThread returns only once
                // capture is live.
                ThreadUtil.exchange(result, 0);
                // One scratch buffer is reused for every read, which is why each chunk is copied
                // into its own array before it is queued.
                byte[] data = new byte[minBufSize];

                while (mIsRecordRuning) {
                    // 读取字节，返回读取的字节数
                    readSize = mAudioRecord.read(data, 0, minBufSize);
                    // 读到数据后再把音频帧放入输出队列
                    if (readSize > 0) {
                        audioData = new AudioData();
                        audioData.mTimestamp = System.currentTimeMillis();
                        audioData.mData = new byte[readSize];
                        System.arraycopy(data, 0 , audioData.mData, 0, readSize);
                        // offer never blocks: when the consumer falls behind and the queue is
                        // full, the chunk is dropped and logged, and capture keeps its pace.
                        if (mAudioDataQueueOut.offer(audioData) == false) {
                            LogUtil.w(TAG, "mAudioDataQueueOut offer fail, size:", mAudioDataQueueOut.size());
                        } else {
                            LogUtil.v(TAG, "mAudioDataQueueOut offer size:", mAudioDataQueueOut.size());
                        }
                        if (mDumpOutputStream != null) {
                            FileWriter.writeBytes(mDumpOutputStream, audioData.mData);
                        }
                    } else {
                        // A zero or negative return is an AudioRecord error code; it is logged and
                        // the loop retries.
                        LogUtil.w(TAG, "read size:", readSize);
                    }

                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Cleanup runs on the worker after the flag is cleared, so the dump stream and
                // recorder are only ever touched by this thread.
                if (mDumpOutputStream != null) {
                    FileWriter.closeFile(mDumpOutputStream);
                    mDumpOutputStream = null;
                }
                mAudioRecord.stop();
                mAudioRecord.release();
                LogUtil.i(TAG, "end loop ====>");
            }
        });
        String classname = getClass().toString();
        int start = classname.lastIndexOf('.');
        // getClass().toString() gives "class com.zalmezo.media.audio.AudioRecorder", so the thread is
        // named ".AudioRecorder" with the leading dot kept.
        String threadName = start > 0 ? classname.substring(start) : classname;
        mAudioRecordThread.setName(threadName);
        mAudioRecordThread.start();
        // The caller offers -1 and receives the worker's value, which is either -1 or 0.
        int retValue = ThreadUtil.exchange(result, -1);
        if (retValue < 0) {
            mIsRecordRuning = false;
            LogUtil.i(TAG, "startThread failed ====>");
        } else {
            LogUtil.i(TAG, "startThread end ====>");
        }
        return retValue;
    }

    /**
     * Waits at most 500 ms. If a read is still blocked, the reference is dropped while the worker
     * goes on to finish its own cleanup.
     */
    public void stopThread() {
        mIsRecordRuning = false;
        try {
            if (mAudioRecordThread != null) {
                mAudioRecordThread.join(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mAudioRecordThread = null;
    }

    /**
     * Runs a separate writer thread that drains mBufQueueToDumpFile into the dump stream and
     * closes the stream when it stops.
     */
    private void startDumpFile() {
        if (mDumpFile == false) {
            return;
        }
        mIsDumpRuning = true;
        mDumpFileThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Exits when the flag is cleared or the stream has already been closed and nulled.
                while (mIsDumpRuning && mDumpOutputStream != null) {
                    byte[] buf = mBufQueueToDumpFile.poll();
                    if (buf != null) {
                        FileWriter.writeBytes(mDumpOutputStream, buf);
                    }

                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (mDumpOutputStream != null) {
                    FileWriter.closeFile(mDumpOutputStream);
                    mDumpOutputStream = null;
                }
            }
        });
        String classname = getClass().toString();
        int start = classname.lastIndexOf('.');
        String threadName = start > 0 ? classname.substring(start) : classname;
        mDumpFileThread.setName(threadName);
        mDumpFileThread.start();
    }

    /**
     * Does nothing when dumping is disabled; otherwise it stops the writer and waits up to 500 ms.
     */
    private void stopDumpFile() {
        if (mDumpFile == false) {
            return;
        }
        mIsDumpRuning = false;
        try {
            if (mDumpFileThread != null) {
                mDumpFileThread.join(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mDumpFileThread = null;
    }
}
