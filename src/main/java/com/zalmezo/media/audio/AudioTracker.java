/*
 * Plays PCM chunks from a queue the caller supplies through a streaming AudioTrack on a worker
 * thread. startThread creates the worker and blocks on an Exchanger until the track is built and
 * playing. It returns the track buffer size on success or -1 on failure. The worker owns the
 * track: it polls the queue without blocking, writes each chunk and stops and releases the track
 * once the volatile flag goes false. stopThread clears that flag and waits up to 500 ms.
 */
package com.zalmezo.media.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

import com.zalmezo.base.audio.AudioData;
import com.zalmezo.base.util.LogUtil;
import com.zalmezo.base.util.ThreadUtil;

import java.util.concurrent.Exchanger;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioTracker {
    private final static String TAG = LogUtil.TAG;

    private int mStreamType = AudioManager.STREAM_MUSIC;
    private int mChannel = 1;
    private int mSampleRate = 48000;
    private int mSamplePrecision = AudioFormat.ENCODING_PCM_16BIT;
    private LinkedBlockingQueue<AudioData> mAudioDataQueueIn = null;
    /**
     * Volatile because the caller's thread sets and clears it while the playback loop reads it on
     * every pass.
     */
    private volatile boolean mIsRuning = false;
    private Thread mAudioTrackThread = null;
    private int mThreadPriority = Process.THREAD_PRIORITY_DEFAULT;
    private AudioTrack mAudioTrack = null;

    public AudioTracker(int streamtype,
                        int channel,
                        int sample_rate,
                        int sample_precision,
                        LinkedBlockingQueue<AudioData> audio_data_queue_in,
                        int thread_priority) {
        mStreamType = streamtype;
        mChannel = channel;
        mSampleRate = sample_rate;
        mSamplePrecision = sample_precision;
        mAudioDataQueueIn = audio_data_queue_in;
        mThreadPriority = thread_priority;
    }

    /**
     * 此方法会阻塞当前线程
     * return >=0 成功，返回缓冲区大小
     * return <0 错误
     */
    public int startThread() {
        LogUtil.i(TAG, "startThread ====> ");
        LogUtil.i(TAG, "channel:", mChannel, " sample rate:", mSampleRate, " sample precision:", mSamplePrecision);
        mIsRuning = true;
        Exchanger<Integer> result = new Exchanger<>();
        mAudioTrackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "start loop ====>");
                LogUtil.i(TAG, "setThreadPriority:" + String.valueOf(mThreadPriority));
                Process.setThreadPriority(mThreadPriority);
                // Uses twice the minimum buffer size AudioTrack reports for the same rate,
                // channel and encoding. The same value sizes the track and is what startThread
                // returns on success.
                int minBufSize = 2 * AudioTrack.getMinBufferSize(mSampleRate, mChannel, mSamplePrecision);
                try {
                    // In MODE_STREAM, audio is pushed through write as it plays. A bad parameter
                    // or a failure to start makes this branch report -1 and end the worker.
                    mAudioTrack = new AudioTrack(mStreamType, mSampleRate, mChannel, mSamplePrecision, minBufSize, AudioTrack.MODE_STREAM);
                    mAudioTrack.play();
                } catch (Exception e) {
                    if (mAudioTrack != null) {
                        mAudioTrack.release();
                        mAudioTrack = null;
                    }
                    ThreadUtil.exchange(result, -1);
                    return;
                }
                // Reported only after play() succeeds, so a non-negative return means playback is
                // running.
                ThreadUtil.exchange(result, minBufSize);

                while (mIsRuning) {
                    // poll returns null at once on an empty queue. An idle stream therefore logs a
                    // warning on every pass, about once per millisecond given the sleep below.
                    AudioData audioData = mAudioDataQueueIn.poll();
                    if (audioData != null) {
                        if (audioData.mData != null && audioData.mData.length > 0) {
                            // An mLength of 0 means the whole array is valid. Otherwise only the
                            // first mLength bytes are played; for example, mLength 3840 in a
                            // 7680-byte array plays half of it.
                            int realsize = (audioData.mLength == 0) ? audioData.mData.length : audioData.mLength;
                            mAudioTrack.write(audioData.mData, 0, realsize);
                        } else {
                            // Null or empty chunks are skipped with a warning and do not reach the
                            // track.
                            LogUtil.w(TAG, "data error, realsize:", audioData.mData == null ? 0 : audioData.mData.length);
                        }
                    } else {
                        LogUtil.w(TAG, "mAudioDataQueueIn poll fail, size:", mAudioDataQueueIn.size());
                    }

                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Stopping and releasing happen on the worker after the loop ends, so the track
                // is never used by two threads at once.
                mAudioTrack.stop();
                mAudioTrack.release();
                mAudioTrack = null;
                LogUtil.i(TAG, "end loop ====>");
            }
        });
        String classname = getClass().toString();
        int start = classname.lastIndexOf('.');
        String threadName = start > 0 ? classname.substring(start) : classname;
        mAudioTrackThread.setName(threadName);
        mAudioTrackThread.start();
        // The caller offers -1 and receives either -1 or the buffer size from the worker.
        int retValue = ThreadUtil.exchange(result, -1);
        if (retValue < 0) {
            mIsRuning = false;
            LogUtil.i(TAG, "startThread failed ====>");
        } else {
            LogUtil.i(TAG, "startThread end ====>");
        }
        return retValue;
    }

    /**
     * Waits at most 500 ms. If a blocking write is still in progress, the reference is dropped
     * while the worker stops and releases the track on its own.
     */
    public void stopThread() {
        mIsRuning = false;
        try {
            if (mAudioTrackThread != null) {
                mAudioTrackThread.join(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mAudioTrackThread = null;
    }
}
