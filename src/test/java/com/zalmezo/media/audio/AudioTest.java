/*
 * Drives the audio classes through Robolectric's AudioRecord and AudioTrack shadows. Tone
 * generation is checked byte by byte, the recorder's queued chunks are compared with its dump
 * file, and the bytes the tracker plays are collected through an audio data listener. A recorder
 * source and a track listener are installed per test, and tearDown clears both so they don't carry
 * over into the next test.
 */
package com.zalmezo.media.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;

import com.zalmezo.base.audio.AudioData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private final File dumpDir = new File(AudioRecorder.DUMP_FILE_DIR);

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.resetTest();
    }

    @Test
    public void toneIsSixteenBitLittleEndianAt8000Hz() {
        // A duration of 250 gives 4000 bytes: 8000 samples per second for 0.25 s is 2000 samples
        // of two bytes each. A duration of 0 gives an empty array.
        byte[] tone = AudioTone.generateTone(1000, 250);
        assertEquals(4000, tone.length);
        // sample 2 of a 1000 Hz sine at 8000 Hz is the peak, 0x7FFF stored low byte first
        assertEquals((byte) 0xFF, tone[4]);
        assertEquals((byte) 0x7F, tone[5]);
        assertEquals(0, AudioTone.generateTone(1000, 0).length);
    }

    @Test
    public void recorderQueuesCapturedChunksAndDumpsThem() throws Exception {
        // Fills every read with an incrementing byte counter, so the first chunk starts 0, 1 and
        // later chunks continue the sequence; this lets the dump be checked against queue order.
        // The counter wraps from 127 to -128.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private byte counter = 0;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++) {
                    audioData[offsetInBytes + i] = counter++;
                }
                return sizeInBytes;
            }
        });
        // The expected dump name carries the recorder's settings: one channel, 48000 Hz, two bytes
        // per sample, and source 7, the value of VOICE_COMMUNICATION. Older files with this name
        // are deleted first so exactly one is found.
        String suffix = "-" + Build.MODEL + "-1ch-48k-2bit-7src.pcm";
        deleteDumps(suffix);
        LinkedBlockingQueue<AudioData> queue = new LinkedBlockingQueue<>();
        AudioRecorder recorder = new AudioRecorder(1, 48000, AudioFormat.ENCODING_PCM_16BIT,
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, queue, Process.THREAD_PRIORITY_DEFAULT, true);

        assertEquals(0, recorder.startThread());
        AudioData first = queue.poll(2, TimeUnit.SECONDS);
        assertNotNull(first);
        assertTrue(first.mTimestamp > 0);
        assertEquals(0, first.mData[0]);
        assertEquals(1, first.mData[1]);
        recorder.stopThread();
        // Gives the capture thread time to end after stopThread before the queue and the dump are
        // read.
        Thread.sleep(100);

        // The dump must equal the first chunk followed by every chunk still queued, in queue
        // order.
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        captured.write(first.mData);
        for (AudioData chunk : queue) {
            captured.write(chunk.mData);
        }
        int queued = queue.size();
        Thread.sleep(50);
        assertEquals("capture goes on after stopThread", queued, queue.size());
        File[] dumps = dumpDir.listFiles((dir, name) -> name.startsWith("audio_rec_") && name.endsWith(suffix));
        assertNotNull(dumps);
        assertEquals(1, dumps.length);
        assertArrayEquals(captured.toByteArray(), Files.readAllBytes(dumps[0].toPath()));
        dumps[0].delete();
    }

    @Test
    public void recorderThatCannotBeBuiltReturnsMinusOne() {
        // A 1000 Hz rate is expected to make startThread return -1, and stopThread must still
        // return normally afterwards.
        AudioRecorder recorder = new AudioRecorder(1, 1000, AudioFormat.ENCODING_PCM_16BIT,
                MediaRecorder.AudioSource.MIC, new LinkedBlockingQueue<>(), Process.THREAD_PRIORITY_DEFAULT, false);
        assertEquals(-1, recorder.startThread());
        recorder.stopThread();
    }

    @Test
    public void trackerPlaysValidBytesAndSkipsEmptyChunks() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        AudioTrack[] playing = new AudioTrack[1];
        // The listener can run on a thread other than the test's, so its writes and the final
        // reads both lock on played. playing keeps the track so its state can be checked after
        // stop.
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> {
            synchronized (played) {
                playing[0] = track;
                played.write(audioData, 0, audioData.length);
            }
        });
        LinkedBlockingQueue<AudioData> queue = new LinkedBlockingQueue<>();
        AudioTracker tracker = new AudioTracker(AudioManager.STREAM_MUSIC, AudioFormat.CHANNEL_OUT_MONO, 48000,
                AudioFormat.ENCODING_PCM_16BIT, queue, Process.THREAD_PRIORITY_DEFAULT);
        assertTrue(tracker.startThread() > 0);

        // These chunks cover the tracker's cases. half plays only its first mLength bytes, empty
        // and none (null data) play nothing, and whole leaves mLength unset yet plays its full
        // array, giving 1, 2, 3, 4, 9, 10.
        AudioData half = new AudioData();
        half.mData = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
        half.mLength = 4;
        AudioData empty = new AudioData();
        empty.mData = new byte[0];
        AudioData none = new AudioData();
        AudioData whole = new AudioData();
        whole.mData = new byte[]{9, 10};
        queue.add(half);
        queue.add(empty);
        queue.add(none);
        queue.add(whole);
        long deadline = System.currentTimeMillis() + 2000;
        while (!queue.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        tracker.stopThread();
        synchronized (played) {
            assertArrayEquals(new byte[]{1, 2, 3, 4, 9, 10}, played.toByteArray());
            assertEquals("released on stop", AudioTrack.STATE_UNINITIALIZED, playing[0].getState());
        }
    }

    @Test
    public void trackerThatCannotBeBuiltReturnsMinusOne() {
        // Channel mask 1 with a 1000 Hz rate is expected to leave the track unbuildable, so
        // startThread returns -1.
        AudioTracker tracker = new AudioTracker(AudioManager.STREAM_MUSIC, 1, 1000,
                AudioFormat.ENCODING_PCM_16BIT, new LinkedBlockingQueue<>(), Process.THREAD_PRIORITY_DEFAULT);
        assertEquals(-1, tracker.startThread());
    }

    private void deleteDumps(String suffix) {
        File[] old = dumpDir.listFiles((dir, name) -> name.endsWith(suffix));
        if (old != null) {
            for (File file : old) {
                file.delete();
            }
        }
    }
}
