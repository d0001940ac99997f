/*
 * One chunk of PCM or encoded audio passed between the audio threads through their queues.
 */
package com.zalmezo.base.audio;

public class AudioData {
    public byte[] mData;
    /**
     * Number of valid bytes at the start of mData; 0 means the whole array is valid.
     */
    public int mLength;
    /**
     * Wall-clock time in milliseconds.
     */
    public long mTimestamp;
}
