/*
 * Runs a video encoder against a synthetic frame source, measuring its rate and latency.
 * startThread first starts a producer thread that loads or synthesizes four raw YUV frames and
 * offers them in turn into a bounded input queue at about the configured frame rate. It then
 * configures and starts a MediaCodec and a consumer thread that polls that queue, feeds each frame
 * to the codec, drains every output buffer that is ready and can append the encoded bytes to a
 * dump file. The two threads share only the input queue and the volatile run flags. stopThread
 * stops the producer, then the encoder loop, and only then releases the codec.
 */
package com.zalmezo.media.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.zalmezo.base.util.FileReader;
import com.zalmezo.base.util.FileWriter;
import com.zalmezo.base.util.FrameElapsedTimeStat;
import com.zalmezo.base.util.FrameRateStat;
import com.zalmezo.base.util.LogUtil;
import com.zalmezo.base.util.MediaUtil;
import com.zalmezo.base.video.FrameData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

public class EncoderSecond
{
	public static final String DUMP_FILE_DIR = "/sdcard/vhd/media/";

	private static final String TAG = EncoderSecond.class.getSimpleName();

	/**
	 * Microseconds, so 10 ms; used for both the input and the output dequeue, so one loop pass can
	 * block for about 20 ms on the codec.
	 */
	private static final int TIMEOUT_USEC = 10000;

	/**
	 * Number of distinct raw frames the producer cycles through; it also sizes mFakeData and the
	 * source file list.
	 */
	private static final int FAKE_DATA_LENGTH = 4;

	/**
	 * Volatile so that the false written by stopThread is seen by the encoder thread without
	 * locking.
	 */
	public volatile boolean mIsRuning = false;

	public volatile boolean mFakeIsRuning = false;

	private Thread mEncoderThread = null;

	private Thread mFakeSourceThread = null;

	/**
	 * Each entry holds width*height*3/2 bytes. The producer thread fills it once, and every
	 * FrameData then points at one of these arrays.
	 */
	private byte[][] mFakeData = new byte[FAKE_DATA_LENGTH][];

	/**
	 * Capacity 3: the producer uses offer, so when the encoder falls behind, new frames are
	 * dropped instead of blocking, and at most three frames wait.
	 */
	private LinkedBlockingQueue<FrameData> mFrameQueueIn = new LinkedBlockingQueue<FrameData>(3);

	private LinkedBlockingQueue<FrameData> mFrameQueueOut = null;

	private String mMimeType;

	private String mCodecName;

	private int mWidth;

	private int mHeight;

	/**
	 * A MediaCodecInfo.CodecCapabilities color constant. It is checked against the chosen encoder
	 * before configure and also picks the dump file suffix and the layout of synthesized frames.
	 */
	private int mColorFormat;

	private int mFrameRate;

	private int mBitrate;

	private MediaCodec mMediaCodec;


	private FrameRateStat mFrameRateStat = new FrameRateStat();

	private FrameElapsedTimeStat mFrameElapsedTimeStat = new FrameElapsedTimeStat();

	/**
	 * The stream is opened lazily on the first encoded output. Writing stops once mDumpDurationMs
	 * has passed since mDumpStartTime, and with a duration of 0 or less nothing is written.
	 */
	private OutputStream mDumpOutputStream = null;
	private int mDumpDurationMs = 0;
	private boolean mDumpFile = false;
	private boolean mDumpStart = false;
	private long mDumpStartTime = 0;

	/**
	 * Only stores the settings; no codec, thread or file exists until startThread runs.
	 */
	public EncoderSecond(String mimeType, String codecName,
						 int width, int height, int frameFormat, int frameRate, int bitrate,
						 LinkedBlockingQueue<FrameData> frameQueueOut,
						 boolean dumpFile, int durationMs) {
		mMimeType = mimeType;
		mCodecName = codecName;
		mWidth = width;
		mHeight = height;
		mColorFormat = frameFormat;
		mFrameRate = frameRate;
		mBitrate = bitrate;

		mFrameQueueOut = frameQueueOut;

		mDumpFile = dumpFile;
		mDumpDurationMs = durationMs;
	}

	public void startThread()
	{
		LogUtil.i(TAG, "startThread ====> ");
		LogUtil.i(TAG, "mimeType:", mMimeType, " codeName:", mCodecName,
				" width:", mWidth, " height:", mHeight, " framerate:", mFrameRate,
				" colorFormat:", MediaUtil.getMediaCodecColorFormatName(mColorFormat) + " bitrate:",
				mBitrate);

		// The producer starts before the codec. If startMediaCodec fails, this returns without an
		// encoder thread, but the producer keeps offering frames until stopThread.
		startFakeSourceThread();

		if (!startMediaCodec())
		{
			return;
		}

		mIsRuning = true;
		mEncoderThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Uses the buffer-array API. Only the output array is refreshed, on
				// INFO_OUTPUT_BUFFERS_CHANGED.
				ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
				ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();
				LogUtil.d(TAG, "start loop ====>");
				long numInputFrames = 0;
				long numOutputFrames = 0;
				while (mIsRuning)
				{
					LogUtil.v(TAG, "mFrameQueueIn get size:", mFrameQueueIn.size());
					// poll does not block. An empty queue leads to the 10 ms sleep at the bottom
					// of the loop.
					FrameData frame = mFrameQueueIn.poll();
					if (frame != null)
					{
						long currentTime = System.currentTimeMillis();
						LogUtil.v(TAG, "encode elapsed time from capture,",
								" capture timestamp: ", frame.mTimestamp,
								" current timestamp: ", currentTime,
								" delay: ", currentTime - frame.mTimestamp);

						// The start time is taken before the input dequeue, so the measured time
						// covers input wait, encoding and output wait. endTime runs only when
						// output arrives, so the next frame overwrites a start time that got no
						// output.
						mFrameElapsedTimeStat.startTime();
						int inputBufferIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
						// When no input buffer frees up within the timeout, the already polled
						// frame is dropped, but output is still drained below.
						if (inputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER)
						{
							LogUtil.v(TAG, "dequeueInputBuffer inputBufferIndex:", inputBufferIndex);
							ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
							((Buffer) inputBuffer).clear();
							inputBuffer.put(frame.mData, 0, frame.mData.length);

							// just a dummy timestamp
							long presentationTimeUs = 1000000 * numInputFrames / mFrameRate;

							int flags = 0;

							// Flags are always 0, so end-of-stream is never queued; the loop ends
							// through mIsRuning alone.
							mMediaCodec.queueInputBuffer(inputBufferIndex, 0, frame.mData.length, presentationTimeUs, flags);
							++numInputFrames;
						}

						// Every output that is ready is taken, waiting up to 10 ms for the next,
						// so the numInputFrames minus numOutputFrames difference logged below
						// stays small.
						// Codec-config output is not filtered: it is counted and dumped like a
						// frame.
						MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
						int outputBufferIndex;
						do
						{
							outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
							if (outputBufferIndex >= 0)
							{
								LogUtil.v(TAG, "dequeueOutputBuffer outputBufferIndex:", outputBufferIndex);

								mFrameElapsedTimeStat.endTime();

								mFrameRateStat.calFrameRate();
								LogUtil.v(TAG,
										"frame count:", mFrameRateStat.mFrameCount,
										" interval:", mFrameRateStat.mIntervalSecond,
										" fps:", mFrameRateStat.getFrameRate());

								LogUtil.v(TAG,
										" encode start time:", mFrameElapsedTimeStat.mStartTime,
										" end time:", mFrameElapsedTimeStat.mEndTime,
										" current elapsed time:", mFrameElapsedTimeStat.mEndTime - mFrameElapsedTimeStat.mStartTime,
										" average elapsed time:", mFrameElapsedTimeStat.mElapsedTimeAverage,
										" max elapsed time:", mFrameElapsedTimeStat.mElapsedTimeMax,
										" min elapsed time:", mFrameElapsedTimeStat.mElapsedTimeMin);

								// Position and limit restrict the copy to the valid region. Copying
								// first lets the codec buffer be released at once.
								ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
								((Buffer) outputBuffer).position(bufferInfo.offset);
								((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
								byte[] outputData = new byte[bufferInfo.size];
								outputBuffer.get(outputData, 0, bufferInfo.size);

								dumpFile(outputData);

								// render is false because the codec was configured without a surface.
								mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);

								++numOutputFrames;

								LogUtil.v(TAG, "numInputFrames:", numInputFrames, " numOutputFrames:", numOutputFrames,
										" diff:", (numInputFrames - numOutputFrames));
							}
							else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
							{
								outputBuffers = mMediaCodec.getOutputBuffers();
								LogUtil.w(TAG, "encode output buffers changed");
							}
							else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
							{
								MediaFormat newFormat = mMediaCodec.getOutputFormat();
								// Overwrites the configured size. The dump file is opened on the first
								// real output, so its name uses these reported values.
								mWidth = newFormat.getInteger(MediaFormat.KEY_WIDTH);
								mHeight = newFormat.getInteger(MediaFormat.KEY_HEIGHT);
								LogUtil.e(TAG, "encode output format changed: ", newFormat, " width:", mWidth, " height:", mHeight);
							}
							else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
							{
								LogUtil.v(TAG, "no output from encode available");
							}
						}
						while (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER);
					}
					else
					{
						// wait for queue
						try
						{
							Thread.sleep(10);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}

				LogUtil.i(TAG, "end loop ====>");
				// The dump stream is closed on the encoder thread once the loop ends; the next
				// start opens a new one.
				if (mDumpOutputStream != null)
				{
					FileWriter.closeFile(mDumpOutputStream);
					mDumpOutputStream = null;
					mDumpStart = false;
				}
			}
		});
		// getClass().toString() yields "class com.zalmezo.media.video.EncoderSecond", and the
		// substring keeps ".EncoderSecond", dot included; both threads get this name.
		String threadName = getClass().toString();
		int pos = threadName.lastIndexOf('.');
		if (pos > 0)
		{
			threadName = threadName.substring(pos);
		}
		mEncoderThread.setName(threadName);
		mEncoderThread.start();
	}

	/**
	 * The producer stops first so that no new frames arrive. The join waits up to 500 ms for the
	 * loop to finish its current pass before the codec is stopped and released.
	 */
	public void stopThread()
	{
		stopFakeSourceThread();

		mIsRuning = false;

		try
		{
			if (mEncoderThread != null)
			{
				mEncoderThread.join(500);
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		mEncoderThread = null;

		stopMediaCodec();

		LogUtil.i(TAG, "stopThread end ====>");
	}

	private boolean startMediaCodec()
	{
		// Checks the first encoder listing this mime type, which need not be the codec that
		// mCodecName later creates.
		if (!isEncoderSupported(mMimeType, mColorFormat))
		{
			LogUtil.e(TAG, "cannot support mime type:", mMimeType, " colorformat:", MediaUtil.getMediaCodecColorFormatName(mColorFormat));
			return false;
		}

		MediaFormat configFormat = MediaFormat.createVideoFormat(mMimeType, mWidth, mHeight);
		configFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
		configFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
		configFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
		// KEY_I_FRAME_INTERVAL is in seconds, so a key frame is requested every 10 seconds, with
		// constant bitrate.
		configFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
		configFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);

		// AVC profile and level constants are set whatever mMimeType is.
		configFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
		configFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel32);

		// Vendor-specific key added only for codec names containing that prefix; other codecs get
		// the standard keys only.
		if (mCodecName != null && mCodecName.contains("OMX.MTK"))
		{
			configFormat.setInteger("inputbuffercnt", 1);
		}

		try
		{
			// A null or empty name falls back to the platform's default encoder for the mime type.
			if (mCodecName != null && !mCodecName.isEmpty())
			{
				mMediaCodec = MediaCodec.createByCodecName(mCodecName);
			}
			else
			{
				mMediaCodec = MediaCodec.createEncoderByType(mMimeType);
			}

			mMediaCodec.configure(configFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mMediaCodec.getOutputFormat();
			LogUtil.i(TAG, "temporal layering:", configFormat.getString(MediaFormat.KEY_TEMPORAL_LAYERING));

			mMediaCodec.start();
			return true;
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			LogUtil.e(TAG, "create MediaCodec fail");
			if (mMediaCodec != null)
			{
				mMediaCodec.release();
				mMediaCodec = null;
			}
			return false;
		}
	}

	/**
	 * Any exception from stop or release is swallowed, and the field is nulled either way, so a
	 * second call does nothing.
	 */
	private void stopMediaCodec()
	{
		try
		{
			if (mMediaCodec != null)
			{
				mMediaCodec.stop();
				mMediaCodec.release();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		mMediaCodec = null;
	}

	/**
	 * Scans the codec list for the first encoder whose supported types include mime, then reports
	 * whether that encoder lists colorFormat. It returns false when no encoder matches.
	 */
	private boolean isEncoderSupported(String mime, int colorFormat)
	{
		int count = MediaCodecList.getCodecCount();
		MediaCodecInfo mediaCodecInfo = null;
		for (int i = 0; i < count && mediaCodecInfo == null; ++i)
		{
			MediaCodecInfo codeInfo = MediaCodecList.getCodecInfoAt(i);
			if (!codeInfo.isEncoder())
			{
				continue;
			}

			boolean foundType = false;
			String[] types = codeInfo.getSupportedTypes();
			// Stops at the matching type, so only the types up to the match are logged for that
			// codec.
			for (int j = 0; j < types.length && !foundType; ++j)
			{
				if (types[j].equals(mime))
				{
					foundType = true;
				}

				LogUtil.i(TAG, "supported codec:", types[j]);
			}

			if (!foundType)
			{
				continue;
			}

			mediaCodecInfo = codeInfo;
		}

		if (mediaCodecInfo == null)
		{
			LogUtil.e(TAG, "encoder not found");
			return false;
		}

		LogUtil.i(TAG, "using codec : ", mediaCodecInfo.getName());

		boolean foundColor = false;
		MediaCodecInfo.CodecCapabilities caps = mediaCodecInfo.getCapabilitiesForType(mime);
		// Keeps looping after a match so that every supported format gets logged.
		for (int i = 0; i < caps.colorFormats.length; ++i)
		{
			int cf = caps.colorFormats[i];
			if (colorFormat == caps.colorFormats[i])
			{
				foundColor = true;
			}

			LogUtil.i(TAG, "supported colorformat : ", MediaUtil.getMediaCodecColorFormatName(cf));
		}

		if (foundColor)
		{
			LogUtil.i(TAG, "using colorformat : ", MediaUtil.getMediaCodecColorFormatName(colorFormat));
		}

		return foundColor;
	}

	private void dumpFile(byte[] data)
	{
		if (mDumpFile)
		{
			// The name joins size, open time, device model, frame rate, bitrate in kbps, a color
			// tag and an extension. For example, 1280x720 at 30 fps and 2000000 bps in 420SP with
			// AVC gives "video_enc-1280x720-<time>-<model>-encodersec-30fps-2000k-420SP.h264". If
			// openFile returns null, the open is retried on the next output.
			if (mDumpOutputStream == null)
			{
				Date dt = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
				String fileName = DUMP_FILE_DIR + "video_enc-"
						+ String.valueOf(mWidth) + "x" + String.valueOf(mHeight)
						+ "-" + sdf.format(dt)
						+ "-" + Build.MODEL
						+ "-encodersec";

				fileName = fileName + "-" + String.valueOf(mFrameRate) + "fps"
						+ "-" + String.valueOf(mBitrate / 1000) + "k";

				if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
				{
					fileName += "-420Flex";
				}
				else if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
				{
					fileName += "-420P";
				}
				else if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
				{
					fileName += "-420SP";
				}
				else if (mColorFormat == 2130706944) // MTK YV12 color format
				{
					fileName += "-MTKYV12";
				}

				// Mime types other than AVC and HEVC get no extension.
				if (mMimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC))
				{
					fileName += ".h264";
				}
				else if (mMimeType.equals(MediaFormat.MIMETYPE_VIDEO_HEVC))
				{
					fileName += ".h265";
				}

				mDumpOutputStream = FileWriter.openFile(fileName);
			}

			if (mDumpOutputStream != null)
			{

				// The clock starts at the first call with an open stream, that is, the first
				// encoded output.
				if (!mDumpStart)
				{
					mDumpStart = true;
					mDumpStartTime = System.currentTimeMillis();
				}

				if (mDumpStart)
				{
					if (mDumpDurationMs > 0)
					{
						// With a duration of 5000 ms, outputs in the first 4999 ms are written and
						// later ones are skipped, though the stream stays open.
						if (System.currentTimeMillis() - mDumpStartTime < mDumpDurationMs)
						{
							FileWriter.writeBytes(mDumpOutputStream, data);
						}
					}
				}
			}
		}
	}

	private void startFakeSourceThread()
	{
		mFakeIsRuning = true;
		mFakeSourceThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Loading runs on this new thread, so frames are read or synthesized after
				// startThread has moved on to codec setup.
				generateFakeDataSource();

				int index = 0;
				while (mFakeIsRuning)
				{
					FrameData fd = new FrameData();
					// Indices cycle 0, 1, 2, 3, 0 and so on; the same arrays are reused for every
					// frame.
					fd.mData = mFakeData[index];
					++index;
					if (index == FAKE_DATA_LENGTH)
					{
						index = 0;
					}

					fd.mTimestamp = System.currentTimeMillis();
					// offer rather than put: a full queue drops the frame with a warning instead
					// of blocking.
					if (!mFrameQueueIn.offer(fd))
					{
						LogUtil.w(TAG, "mFrameQueueIn offer fail");
					}

					LogUtil.v(TAG, "mFrameQueueIn offer size:", mFrameQueueIn.size());
					try
					{
						// Integer arithmetic: at 30 fps this sleeps 1000/30 - 5 = 28 ms, about 35
						// offers per second, slightly above the target rate.
						Thread.sleep(1000 / mFrameRate - 5);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		});

		String threadName = getClass().toString();
		int pos = threadName.lastIndexOf('.');
		if (pos > 0)
		{
			threadName = threadName.substring(pos);
		}
		mFakeSourceThread.setName(threadName);
		mFakeSourceThread.start();
	}

	/**
	 * Clears the flag and waits up to 500 ms; the producer exits after its current sleep.
	 */
	private void stopFakeSourceThread()
	{
		mFakeIsRuning = false;
		try
		{
			if (mFakeSourceThread != null)
			{
				mFakeSourceThread.join(500);
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		mFakeSourceThread = null;
	}

	private void generateFakeDataSource()
	{
		String[] dataSourceFileList = new String[FAKE_DATA_LENGTH];
		boolean readFile = false;

		// Only these three sizes have source file names; any other size goes straight to
		// synthesis.
		if (mWidth == 1920 && mHeight == 1080)
		{
			dataSourceFileList[0] = DUMP_FILE_DIR + "enc_fake_src_1920x1080-01.yuv";
			dataSourceFileList[1] = DUMP_FILE_DIR + "enc_fake_src_1920x1080-02.yuv";
			dataSourceFileList[2] = DUMP_FILE_DIR + "enc_fake_src_1920x1080-03.yuv";
			dataSourceFileList[3] = DUMP_FILE_DIR + "enc_fake_src_1920x1080-04.yuv";
			readFile = true;
		}
		else if (mWidth == 1920 && mHeight == 1088)
		{
			dataSourceFileList[0] = DUMP_FILE_DIR + "enc_fake_src_1920x1088-01.yuv";
			dataSourceFileList[1] = DUMP_FILE_DIR + "enc_fake_src_1920x1088-02.yuv";
			dataSourceFileList[2] = DUMP_FILE_DIR + "enc_fake_src_1920x1088-03.yuv";
			dataSourceFileList[3] = DUMP_FILE_DIR + "enc_fake_src_1920x1088-04.yuv";
			readFile = true;
		}
		else if (mWidth == 1280 && mHeight == 720)
		{
			dataSourceFileList[0] = DUMP_FILE_DIR + "enc_fake_src_1280x720-01.yuv";
			dataSourceFileList[1] = DUMP_FILE_DIR + "enc_fake_src_1280x720-02.yuv";
			dataSourceFileList[2] = DUMP_FILE_DIR + "enc_fake_src_1280x720-03.yuv";
			dataSourceFileList[3] = DUMP_FILE_DIR + "enc_fake_src_1280x720-04.yuv";
			readFile = true;
		}

		try
		{
			if (readFile)
			{
				// YUV 4:2:0 size: 1280x720 gives 1280*720*3/2 = 1382400 bytes.
				int length = mWidth * mHeight * 3 / 2;
				for (int i = 0; i < FAKE_DATA_LENGTH; ++i)
				{
					DataInputStream inputStream = FileReader.openFile(dataSourceFileList[i]);
					if (inputStream != null)
					{
						try
						{
							mFakeData[i] = FileReader.readBytes(inputStream, length);
						}
						finally
						{
							FileReader.closeFile(inputStream);
						}
					}
					else
					{
						// Any missing file sets readFile to false, so all four frames are then
						// synthesized, replacing those already read.
						readFile = false;
					}
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// An IOException ends the remaining reads and falls back to synthesis as well.
			readFile = false;
		}

		if (!readFile)
		{
			// source files missing or unreadable, generate fake data
			for (int i = 0; i < FAKE_DATA_LENGTH; ++i)
			{
				// The frame index and the configured color format are passed to
				// MediaUtil.generateFrame for each buffer.
				mFakeData[i] = new byte[mWidth * mHeight * 3 / 2];
				MediaUtil.generateFrame(i, mWidth, mHeight, mColorFormat, mFakeData[i]);
			}
		}
	}
}
