/*
 * Records 16 kHz mono 16-bit PCM from the microphone into a file of the dubpcm category on a
 * background thread and reports progress to registered Handlers. startRecording first tears down
 * any earlier session, opens the output file, builds and checks the AudioRecord, tries to attach a
 * platform noise suppressor by reflection, sets the recording flag and starts a RecordingTask. The
 * task reads chunks, computes a loudness value and elapsed time, notifies handlers and writes the
 * bytes. stopRecording clears the flag, joins the thread, then releases the recorder and
 * suppressor, while mLockObj keeps reads and release of the shared AudioRecord from overlapping.
 */
package com.dorvanor.android.sound;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.dorvanor.android.R;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public class SoundRecorder {
	private static final String TAG = "SoundRecorder";
	public static final int _1SECOND = 1000;//1s : 1000ms
	public static final int MAX_VOICE_STRENGTH = 200;
	public static final String FILE_CATEGORY = "dubpcm";
	/**
	 * Codes sent to handlers as the message object; for MSG_RECORDING arg1 is strength and arg2
	 * elapsed milliseconds, while the others send zeros.
	 */
	public static final int MSG_RECORDING = 1;
	public static final int MSG_START_RECORDING = 2;
	public static final int MSG_FINISH_RECORDING = 3;
	public static final int MSG_ERROR_WRITE_FILE = -1;
	public static final int MSG_ERROR_CLOSE_FILE = -2;
	public static final int MSG_ERROR_RECORDING_EXCEPTION = -3;
	/**
	 * Consecutive empty reads, each followed by a 100 ms pause, before the task gives up with
	 * MSG_ERROR_RECORDING_EXCEPTION.
	 */
	public static final int MAX_READ_TIME = 5;
	/**
	 * Guards mAudioRecorder so release cannot run during a read or startRecording call on the
	 * recording thread.
	 */
	private Object mLockObj = new Object();
	private AudioRecord mAudioRecorder = null;
	private Thread mRecordThread = null;
	/**
	 * Set by startRecording before the thread starts and cleared by stopRecording; the read loop
	 * polls it.
	 */
	private AtomicBoolean mIsRecording = new AtomicBoolean(false);

	private static final String AUDIO_RECORD_GET_SESSION_ID = "getAudioSessionId";
	private static final String NOISE_SUPPRESSOR_CLASS_NAME = "android.media.audiofx.NoiseSuppressor";
	private static final String NOISE_SUPPRESSOR_METHOD_IS_AVAILABLE = "isAvailable";
	private static final String NOISE_SUPPRESSOR_METHOD_HAS_CONTROL = "hasControl";
	private static final String NOISE_SUPPRESSOR_METHOD_GET_ENABLED = "getEnabled";
	private static final String NOISE_SUPPRESSOR_METHOD_SET_ENABLED = "setEnabled";
	private static final String NOISE_SUPPRESSOR_METHOD_RELEASE = "release";
	private static final String NOISE_SUPPRESSOR_METHOD_CREATE = "create";
	private static final int CB_RECORDING = R.id.publisher_recording_msg;
	/**
	 * Instance created by reflection in enableNoiceSuppressor, or null when none was created.
	 */
	private Object mNoiseSuppressor = null;
	private NotifyHandlerObserver mNotifyHandlerListener = new NotifyHandlerObserver(
			CB_RECORDING);

	public void registerRecordingMessageHandler(Handler hdl) {
		mNotifyHandlerListener.registeObserver(hdl);
	}

	public void unregisterRecordingMessageHandler(Handler hdl) {
		mNotifyHandlerListener.unRegisteObserver(hdl);
	}

	/**
	 * Looks up NoiseSuppressor by name so a missing class or method is only logged and recording
	 * goes on without it. Needs an initialized mAudioRecorder, whose session id binds the effect
	 * to this recording; it is enabled only when available, controllable and not already on.
	 */
	private void enableNoiceSuppressor() {
		try {
			Class<?> noiseSuppressorClass = Class
					.forName(NOISE_SUPPRESSOR_CLASS_NAME);

			if (noiseSuppressorClass != null) {

				Method create = noiseSuppressorClass.getDeclaredMethod(NOISE_SUPPRESSOR_METHOD_CREATE, int.class);
				Method getSessionId = AudioRecord.class
						.getDeclaredMethod(AUDIO_RECORD_GET_SESSION_ID);

				int sessionId = (Integer) getSessionId.invoke(mAudioRecorder);
				mNoiseSuppressor = create.invoke(null, sessionId);

				Method getEnable = noiseSuppressorClass.getMethod(
						NOISE_SUPPRESSOR_METHOD_GET_ENABLED);
				Method isAviable = noiseSuppressorClass.getMethod(
						NOISE_SUPPRESSOR_METHOD_IS_AVAILABLE);
				Method hasControl = noiseSuppressorClass.getMethod(
						NOISE_SUPPRESSOR_METHOD_HAS_CONTROL);

				boolean available = (Boolean) isAviable.invoke(mNoiseSuppressor);
				if (available) {
					boolean control = (Boolean) hasControl.invoke(mNoiseSuppressor);
					boolean enabled = (Boolean) getEnable.invoke(mNoiseSuppressor);

					Method setEnable = noiseSuppressorClass.getMethod(
							NOISE_SUPPRESSOR_METHOD_SET_ENABLED, boolean.class);
					if (control && !enabled) {
						setEnable.invoke(mNoiseSuppressor, true);
						LOGD("[[NoiseSuppressor Enabled ]] --------------->");
					}
				}
			}
		} catch (ClassNotFoundException e) {
			LOGD("[[NoiseSuppressor not supported]]  >>> " + e.getMessage());
		} catch (SecurityException e) {
			LOGD("[[NoiseSuppressor not supported]]  >>> " + e.getMessage());
		} catch (NoSuchMethodException e) {
			LOGD("[[NoiseSuppressor not supported]]  >>> " + e.getMessage());
		} catch (IllegalArgumentException e) {
			LOGD("[[NoiseSuppressor not supported]]  >>> " + e.getMessage());
		} catch (IllegalAccessException e) {
			LOGD("[[NoiseSuppressor not supported]]  >>> " + e.getMessage());
		} catch (InvocationTargetException e) {
			LOGD("[[NoiseSuppressor not supported]]  >>> " + e.getMessage());
		}
	}

	/**
	 * Releases the effect only when it is available and controllable; the reference is cleared
	 * after those checks.
	 */
	private void releaseNoiseSuppressor() {

		try {
			if (mNoiseSuppressor != null) {
				Class<?> noiseSuppressorClass = Class
						.forName(NOISE_SUPPRESSOR_CLASS_NAME);

				Method release = noiseSuppressorClass.getMethod(
						NOISE_SUPPRESSOR_METHOD_RELEASE);
				Method hasControl = noiseSuppressorClass.getMethod(
						NOISE_SUPPRESSOR_METHOD_HAS_CONTROL);
				Method isAviable = noiseSuppressorClass.getMethod(
						NOISE_SUPPRESSOR_METHOD_IS_AVAILABLE);
				boolean available = (Boolean) isAviable.invoke(mNoiseSuppressor);
				if (available) {
					boolean control = (Boolean) hasControl.invoke(mNoiseSuppressor);
					if (control) {
						release.invoke(mNoiseSuppressor);
						LOGD("[[Release Noise Suppressor]]");
					}
				}
				mNoiseSuppressor = null;
			}
		} catch (ClassNotFoundException e) {
			LOGD("[[NoiseSuppressor not supported]]  >>> " + e.getMessage());
		} catch (SecurityException e) {
			LOGD("[[NoiseSuppressor not supported]]  >>> " + e.getMessage());
		} catch (NoSuchMethodException e) {
			LOGD("[[NoiseSuppressor not supported]]  >>> " + e.getMessage());
		} catch (IllegalArgumentException e) {
			LOGD("[[NoiseSuppressor not supported]]  >>> " + e.getMessage());
		} catch (IllegalAccessException e) {
			LOGD("[[NoiseSuppressor not supported]]  >>> " + e.getMessage());
		} catch (InvocationTargetException e) {
			LOGD("[[NoiseSuppressor not supported]]  >>> " + e.getMessage());
		}
	}

	public boolean isRecording() {
		return mIsRecording.get();
	}

	/**
	 * Clearing the flag lets the loop exit; join then waits for run to close the file and send
	 * MSG_FINISH_RECORDING before the recorder is released. With no session the join is skipped
	 * and release does nothing.
	 */
	public void stopRecording() {

		if (mIsRecording.get())
			mIsRecording.set(false);
		if (mRecordThread != null) {

			try {
				mRecordThread.join();
			} catch (InterruptedException ex) {
				LOGD("record thread interrupted");
			}
			mRecordThread = null;

		}
		release();
		releaseNoiseSuppressor();
	}

	/**
	 * Holds the lock, so it waits for a read in progress; stop is called only if still recording.
	 * Afterwards the loop sees null and gets length 0.
	 */
	public void release() {
		synchronized (mLockObj) {
			if (mAudioRecorder != null) {
				if (mAudioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					mAudioRecorder.stop();
				}
				mAudioRecorder.release();
				mAudioRecorder = null;
				LOGD("[[Release Audio Record]]==>");
			}
		}

	}

	/**
	 * Throws SdcardNotAvailableException when the output file cannot be opened,
	 * IllegalStateException for a bad buffer size or an uninitialized mic, and
	 * IllegalArgumentException from the AudioRecord constructor.
	 */
	public void startRecording(String soundFileName)
			throws SoundFileUtils.SdcardNotAvailableException, IllegalStateException,
			IllegalArgumentException {

		// Ends any earlier session so the recorder field is null and createAudioRecordObj builds a
		// fresh one.
		stopRecording();		
		try {             
			Thread.sleep(100);   
		} catch (InterruptedException e) {   
			// do nothing   
		}   
		FileOutputStream fileOutput = SoundFileUtils.openFileForOutput(
				FILE_CATEGORY, soundFileName, false);
		if (fileOutput == null) {
			throw new SoundFileUtils.SdcardNotAvailableException();
		}  

		// getMinBufferSize returns a negative error code for unsupported parameters, hence the
		// check.
		int minBufferSize = AudioRecord.getMinBufferSize(16000,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (minBufferSize <= 0) {
			throw new IllegalStateException("Get Invalid Min Buffer Size");
		}
		createAudioRecordObj(minBufferSize);
		// Must be set before the thread starts, or the loop condition would fail at once and the
		// task would finish with nothing written.
		mIsRecording.set(true);
		LOGD("[[正在录音>>>>>>>>>>>>>>>>>>>>>]]");
		notifyAllHandlers(MSG_START_RECORDING, 0, 0);
		mRecordThread = new Thread(new RecordingTask(minBufferSize, fileOutput));
		mRecordThread.start();
		return;
	}

	/**
	 * Builds a recorder with four times the minimum buffer, while the task reads in minimum-size
	 * chunks. An uninitialized recorder is released and nulled before throwing, so a retry starts
	 * fresh.
	 */
	private void createAudioRecordObj(int minBufferSize)
			throws IllegalArgumentException {		
		if (mAudioRecorder == null) {
			// might throw IllegalArgumentException
			mAudioRecorder = new AudioRecord(AudioSource.MIC, // audio源
					16000, // 采样率
					AudioFormat.CHANNEL_IN_MONO, // 录制模式
					AudioFormat.ENCODING_PCM_16BIT, // 音频格式
					minBufferSize * 4); // 音频流缓冲大小

		}
		LOGD("[[AudioRecorder Initialized]]===> sampleRate=16000, state="
				+ (mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED)
				+ " isRecording="
				+ (mAudioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING));
		// 确保实例初始化成功
		if (mAudioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {

			if (mAudioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				mAudioRecorder.stop();
			}

			mAudioRecorder.release();
			mAudioRecorder = null;
			throw new IllegalStateException("Mic not ready");

		}
		enableNoiceSuppressor();
	}

	private void notifyAllHandlers(int msgCode, int arg1, int arg2) {
		if (mNotifyHandlerListener != null) {
			mNotifyHandlerListener.notifyAll(arg1, arg2, Integer.valueOf(msgCode));
		}
	}

	private void LOGD(String msg) {
		if (!TextUtils.isEmpty(msg))
			Log.d(TAG, msg);
	}
	public class RecordingTask implements Runnable {
		private byte[] mBuffer = null;
		private FileOutputStream mOutputFile = null;
		private int mBufferSize = 0;
		/**
		 * Total bytes read so far, added before the write, so a failed write still counts.
		 */
		private long mLengthHasRead = 0L;//PCM文件已录制的长度

		public RecordingTask(int size, FileOutputStream file) {
			mBufferSize = size;
			mBuffer = new byte[mBufferSize];
			mOutputFile = file;
		}

		/**
		 * Reads 16-bit little-endian samples of the first channel one frame at a time, takes the
		 * square root of the sum of squares divided by the sample count, then 10*log10, times 3
		 * plus 15, clamped to 0..200. Example: 1000 samples of 1000 give sqrt(1e9)=31622,
		 * /1000=31, log gives 14, result 57. Silence gives log10(0), negative infinity, which
		 * casts to Integer.MIN_VALUE and ends clamped to 0.
		 */
		private int calculateStrength(byte[] rawData,
				int dataLengthInBytes, int numberOfChannels) {

			int value = 0;
			if (rawData == null || rawData.length == 0 || numberOfChannels == 0) {
				return value;
			}
			int numberOfShorts = dataLengthInBytes
					/ (numberOfChannels * 2);
			if (numberOfShorts == 0) {
				return value;
			}
			double sum = 0;
			for (int i = 0; i < numberOfShorts; i++) {							
				short curValue = 0;

				byte byteFirst = rawData[i * numberOfChannels
						* 2];

				byte byteSecond = rawData[i * numberOfChannels
						* 2 + 1];

				// Masking with 0xFF keeps the low byte from sign-extending before the high byte is
				// shifted in.
				curValue = (short) (byteFirst & 0xFF | (byteSecond & 0xFF) << 8);										
				sum += curValue * curValue;				
			}
			double rmsAmplitude = Math.sqrt(sum);
			rmsAmplitude /= numberOfShorts;
			double loudness = 10 * Math.log10((int) rmsAmplitude);			
			value = loudness > Integer.MAX_VALUE ? Integer.MAX_VALUE				
					: (int) loudness;
			value = value * 3 + 15;
			value= value > MAX_VOICE_STRENGTH ? MAX_VOICE_STRENGTH : value;
			value = value < 0 ? 0 : value;
			return value;
		}

		private void sleepQuietly(long microSecond) {
			try {
				Thread.sleep(microSecond);
			} catch (InterruptedException ex) {
				// ignore 
			}
		}

		/**
		 * Wraps the file in a buffered stream, starts the recorder under the lock, then loops
		 * until the flag clears or reads keep failing. A failed write is reported but does not
		 * stop recording.
		 */
		@Override
		public void run() {
			DataOutputStream outputData = null;
			try {
				outputData = new DataOutputStream(new BufferedOutputStream(mOutputFile));
				LOGD("[[read start>>>>>>>>>>>>>>>>>>>>>]]");
				// With no recorder nothing is read; the file is still closed and
				// MSG_FINISH_RECORDING still sent.
				if (mAudioRecorder != null) {

					synchronized (mLockObj) {
						mAudioRecorder.startRecording();
					}
					int sleepTimes = 0;
					while (mIsRecording.get()) {
						int length = 0;
						int bufferSizeInBytes = mBufferSize;
						synchronized (mLockObj) {
							if (mAudioRecorder != null) {
								length = mAudioRecorder.read(mBuffer, 0, bufferSizeInBytes);
							}
						}
						if (length > 0) {
							// Resets the miss count so only consecutive empty reads lead to the
							// abort.
							sleepTimes = 0;
							int strength = calculateStrength(mBuffer, length, 1);
							mLengthHasRead += length;
							// Bytes to milliseconds at 32000 bytes per second: 48000 bytes gives
							// 1500.
							notifyAllHandlers(MSG_RECORDING, strength,
									(int)(mLengthHasRead * _1SECOND / 32000));//两个字节记录一个采样点												                 
							try {
								outputData.write(mBuffer, 0, length);
							} catch (IOException ex) {
								notifyAllHandlers(MSG_ERROR_WRITE_FILE, 0, 0);
							}
						} else {
							sleepTimes++;
							sleepQuietly(100); //sleep for 100ms
							LOGD(sleepTimes + " : What's wrong here ? ===> " + length);
							if (sleepTimes >= MAX_READ_TIME) {
								LOGD("We have read " + sleepTimes + " times, but still can not get any data");
								notifyAllHandlers(MSG_ERROR_RECORDING_EXCEPTION, 0, 0);
								break;
							}
						}
					}
				}
			} finally {
				// Closing flushes the buffered data and closes the FileOutputStream handed in by
				// startRecording.
				if (null != outputData) {
					try {
						outputData.close();			
					} catch (IOException ex) {
						notifyAllHandlers(MSG_ERROR_CLOSE_FILE, 0, 0);
						LOGD("[[Channel close error]]");
					}
				}
			}
			// Sent after the close, also after the read-error break, so handlers see it following
			// any error code.
			notifyAllHandlers(MSG_FINISH_RECORDING, 0, 0);
		}
	}
}
