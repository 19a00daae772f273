/*
 * Plays a short sound and vibrates for 200 ms, with the sound chosen at construction and skipped
 * unless the ringer is in normal mode.
 */
package com.norbero.iuvstab.decode;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.norbero.iuvstab.R;

/**
 * Plays a short sound and vibrates: the shutter sound for snapshots (built with true), the beep
 * for a scanned QR code (false). The sound is left out unless the ringer is in normal mode.
 */
public class BeepManager {
	private static final long VIBRATE_DURATION = 200L;

	private final Activity mActivity;
	private final int mSoundId;
	private MediaPlayer mMediaPlayer;
	private boolean mPlayBeep;

	public BeepManager(Activity activity, boolean isTakePicture) {
		mActivity = activity;
		mSoundId = isTakePicture ? R.raw.take_picture : R.raw.beep;
		updatePrefs();
	}

	/**
	 * Reads the ringer mode again and makes the player when it is needed and not there yet.
	 */
	public void updatePrefs() {
		AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		mPlayBeep = audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
		if (mPlayBeep && mMediaPlayer == null) {
			// Lets the volume keys change the music stream while this activity is shown.
			mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			// null when the sound cannot be played; the beep is then skipped
			mMediaPlayer = MediaPlayer.create(mActivity, mSoundId);
		}
	}

	public void playBeepSoundAndVibrate() {
		if (mPlayBeep && mMediaPlayer != null) {
			// Rewinds so that a second call plays the sound from the start.
			mMediaPlayer.seekTo(0);
			mMediaPlayer.start();
		}
		Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates even when the sound is skipped; the null check covers a device that offers no
		// vibrator service.
		if (vibrator != null)
			vibrator.vibrate(VIBRATE_DURATION);
	}
}
