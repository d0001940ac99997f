/*
 * Synthesizes a pure sine tone as 16-bit little-endian mono PCM at a fixed 8000 Hz sample rate. It
 * first computes normalized samples, then scales and packs them.
 */
package com.zalmezo.media.audio;

public class AudioTone {
	public static byte[] generateTone(int freq, int duration_ms) {
		final int sampleRate = 8000;
		// For example, 250 ms gives 2000 samples and a 4000-byte result, and 0 ms gives an empty
		// array.
		int samples = sampleRate * duration_ms/1000;
		final double[] sample = new double[samples];
		final byte[] generatedSnd = new byte[2 * samples];
		
		// fill out the array

        for (int i = 0; i < samples; ++i) 
        {
            // With freq 1000 and i = 2, the argument is π/2, so the sample is 1.0.
            sample[i] = Math.sin(freq * 2 * Math.PI * i / sampleRate);
        }

        // convert to 16 bit pcm sound array
        // assumes the sample buffer is normalised.
        int idx = 0;

        for (int i = 0; i < samples; ++i) {
            double dVal = sample[i];
            // scale to maximum amplitude
            final short val = (short) ((dVal * 32767));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            // That 1.0 sample scales to 32767 (0x7FFF), stored as the bytes 0xFF then 0x7F.
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }
        return generatedSnd;
	}
}
