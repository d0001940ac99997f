/*
 * Generic listener that receives an integer action code and a payload of type T.
 */
package com.zalmezo.media;

public interface VHDCallback<T> {
    public final static int ACTION_CODEC_ERROR = 0x3;
    public final static int ACTION_VIDEO_FPS = 0x21;
    public final static int ACTION_VIDEO_CONFIG_CHANGED = 0x11;
    public void call(int action, T data);
}
