/*
 * Records microphone audio into one fixed 3GP file through a shared lazily created instance. start
 * builds, prepares and starts a MediaRecorder only when none is active. stop and stopAsyn release
 * the recorder and set a success flag, which both of them return. The recorder reference is the
 * shared state that decides which calls act; construction and delete both remove the file.
 */
package com.fm1039.taxi.passenger.utils;

import android.media.MediaRecorder;

import java.io.File;

public class RecoderUtils {
	public static final String FILE_PATH = "/data/data/com.fm1039.taxi.passenger/files";
	public static final String FILE_NAME = "fm1039_taxi_passenger_voice_record.3gp";
	/**
	 * Sixty seconds in milliseconds, passed to setMaxDuration; the listener given to start is told
	 * when that limit is reached.
	 */
	private static final int SECOND_MAX = 60 * 1000;

	private static RecoderUtils singleRecorder;
	private MediaRecorder recorder = null;
	private boolean isSuccess = false;

	public static RecoderUtils getInstance() {
		if (null == singleRecorder) {
			singleRecorder = new RecoderUtils();
		}
		return singleRecorder;
	}

	private RecoderUtils() {
		delete();
	}

	/**
	 * Returns true while a recording is running; a call during an active recording leaves it
	 * untouched and returns true.
	 */
	public boolean start(MediaRecorder.OnInfoListener listener) {
		if (null == recorder) {
			isSuccess = false;
			try {
				File soundFile = new File(FILE_PATH, FILE_NAME);
				// Deleting and then recreating gives each recording an empty file.
				soundFile.delete();
				soundFile.createNewFile();
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(soundFile.getAbsolutePath());
				recorder.setMaxDuration(SECOND_MAX);
				recorder.setOnInfoListener(listener);
				recorder.prepare();
				recorder.start();
			} catch (Exception e) {
				e.printStackTrace();
				if (recorder != null) {
					recorder.release();
				}
				recorder = null;
				isSuccess = false;
			}
		}
		return recorder != null;
	}

	public synchronized boolean stop() {
		if (recorder != null) {
			try {
				// MediaRecorder.stop can throw when no valid audio was captured; the catch still
				// releases the recorder and reports failure.
				recorder.stop();
				recorder.release();
				recorder = null;
				isSuccess = true;
			} catch (Exception e) {
				recorder.release();
				recorder = null;
				isSuccess = false;
			}
		}
		// With no active recorder this returns the previous result, which is false right after a
		// failed start.
		return isSuccess;
	}

	public synchronized boolean stopAsyn() {
		if (recorder != null) {
			// Releases without calling stop, yet always reports success when a recorder was
			// active.
			recorder.release();
			recorder = null;
			isSuccess = true;
		}
		return isSuccess;
	}

	public boolean delete() {
		File soundFile = new File(FILE_PATH, FILE_NAME);
		soundFile.delete();
		return !soundFile.exists();
	}
}
