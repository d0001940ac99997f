/*
 * Checks H264Util's start-code search and its NAL-type tests on H.264 and HEVC header bytes.
 */
package com.zalmezo.media.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class H264UtilTest {
    @Test
    public void kmpMatchFindsTheFirstStartCodeFromAnIndex() {
        byte[] data = {0, 0, 0, 0, 1, 0x67, 0, 0, 0, 1, 0x68};
        // The expected indexes fit a four-byte marker 0,0,0,1: searching from 0 finds it at 1 and
        // from 3 at 6, while from 7 only 0,0,1 remains, so the result is -1.
        assertEquals(1, H264Util.KMPMatch(H264Util.marker0, data, 0));
        assertEquals(6, H264Util.KMPMatch(H264Util.marker0, data, 3));
        assertEquals(-1, H264Util.KMPMatch(H264Util.marker0, data, 7));
    }

    @Test
    public void nalTypesOfH264AndHevc() {
        // H.264 takes the type from the low five bits (0x67 gives 7, SPS). HEVC takes it from bits
        // 1 to 6 (0x42 gives 33, 0x26 gives 19), so 0x67 is not an HEVC SPS.
        assertTrue(H264Util.isSPS(true, (byte) 0x67));
        assertTrue(H264Util.isPPS(true, (byte) 0x68));
        assertTrue(H264Util.isIDR(true, (byte) 0x65));
        assertFalse(H264Util.isIDR(true, (byte) 0x41));
        assertTrue(H264Util.isSPS(false, (byte) 0x42));
        assertTrue(H264Util.isPPS(false, (byte) 0x44));
        assertTrue(H264Util.isIDR(false, (byte) 0x26));
        assertTrue(H264Util.isIDR(false, (byte) 0x28));
        assertFalse(H264Util.isIDR(false, (byte) 0x02));
        assertFalse(H264Util.isSPS(false, (byte) 0x67));
    }
}
