/*
 * One video frame, raw or encoded, passed between the video threads through their queues.
 */
package com.zalmezo.base.video;

public class FrameData {
    public byte[] mData;
    /**
     * Wall-clock time in milliseconds.
     */
    public long mTimestamp;
    /**
     * An android.graphics.ImageFormat constant for raw frames, such as NV21 or YV12.
     */
    public int mImageFormat;
    public boolean isKeyFrame;
}
