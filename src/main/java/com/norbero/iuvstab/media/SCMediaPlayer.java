/*
 * Runs one Player thread at a time, which reads a recorded file picture by picture and paces the
 * pictures by their recorded times. Calls from the UI only change the player's state (pause, seek,
 * pending steps, speed) under its monitor and wake it. The thread waits, shows one picture, then
 * waits the scaled gap to the next. Each start gets a new flag, so events of an older player can
 * be told from the current one's.
 */
package com.norbero.iuvstab.media;

import com.norbero.iuvstab.customwidget.DataUpdater;
import com.norbero.iuvstab.network.PlayInfo;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.stub.Frame;
import com.norbero.iuvstab.stub.RecFile;

import java.util.ArrayList;

/**
 * Plays the files that recording writes, one at a time, on its own thread. Each picture goes to
 * the frame store at dvrId 0, channel 0 (the local player's slot, drawn and snapshot there) and
 * is announced with viewUpdate; the end of the file is announced with PlayMsgMediaEnd. Times are
 * the recording's, in microseconds.
 */
public class SCMediaPlayer {

	private static final SCMediaPlayer instance = new SCMediaPlayer();
	private DataUpdater mDataUpdater;
	private volatile Player mPlayer;
	/**
	 * Incremented on each start, and tags every update of that player.
	 */
	private long mFlag;

	public static SCMediaPlayer getInstance() {
		return instance;
	}

	public void setDataUpdater(DataUpdater dataUpdater) {
		mDataUpdater = dataUpdater;
	}

	/** Opens the file and starts playing it at x1; above 0 when it opened. */
	public synchronized int localStart(String path) {
		// Stops and closes any previous file before opening another.
		localStop();
		RecFile file = RecFile.open(path);
		if (file == null) {
			return -1;
		}
		mPlayer = new Player(file, ++mFlag);
		mPlayer.start();
		return 1;
	}

	public void localStop() {
		Player p;
		synchronized (this) {
			// Taken out under the lock so only one caller finishes a given player; a second
			// localStop sees null.
			p = mPlayer;
			mPlayer = null;
		}
		if (p != null) {
			p.finish();
		}
	}

	public synchronized void localPlayPause() {
		if (mPlayer != null) {
			mPlayer.set(true, -1, 0);
		}
	}

	public synchronized void localPlayResume() {
		if (mPlayer != null) {
			mPlayer.set(false, -1, 0);
		}
	}

	/** Shows the next picture and stays paused. */
	public synchronized void localPlayStep() {
		if (mPlayer != null) {
			mPlayer.set(true, -1, 1);
		}
	}

	/**
	 * 1 is normal speed, 2..16 play that many times faster, -2..-16 that many times slower; playing
	 * goes on at that speed, also after a pause or a step.
	 */
	public synchronized void localPlayFF(int speed) {
		// A speed of 0 is ignored because the pacing divides or multiplies by the speed.
		if (mPlayer != null && speed != 0) {
			mPlayer.speed = speed;
			mPlayer.set(false, -1, 0);
		}
	}

	/** 1 mutes, 0 lets the sound through; the recorded files carry pictures only, so nothing changes. */
	public void localPlayMute(int mute) {
	}

	/** Goes on from the first picture at or after the time. */
	public synchronized void localSeek(long time) {
		if (mPlayer != null) {
			// Keeps the paused state, so a paused seek moves the position without showing a
			// picture.
			mPlayer.set(mPlayer.paused, time, 0);
		}
	}

	/** First and last picture times of the open file, or null. Not locked: frame callbacks ask. */
	public ArrayList<Long> getLocalRange() {
		// Reads the volatile field once, so the null check and the calls use the same player.
		Player p = mPlayer;
		if (p == null) {
			return null;
		}
		ArrayList<Long> range = new ArrayList<Long>();
		range.add(p.file.startUs());
		range.add(p.file.endUs());
		return range;
	}

	/** Time of the picture shown last, 0 before the first. */
	public long getLocalTime() {
		Player p = mPlayer;
		return p == null ? 0 : p.time;
	}

	private class Player extends Thread {
		final RecFile file;
		final long flag;
		/**
		 * running, paused, index, steps and seek change only under the player's monitor; speed and
		 * time are volatile because they are read without it.
		 */
		boolean running = true, paused;
		volatile int speed = 1;
		volatile long time;
		int index, steps;
		long seek = -1;

		Player(RecFile file, long flag) {
			super("local-player");
			setDaemon(true);
			this.file = file;
			this.flag = flag;
		}

		synchronized void set(boolean pause, long seekTo, int step) {
			paused = pause;
			if (seekTo >= 0) {
				seek = seekTo;
			}
			steps += step;
			notifyAll();
		}

		void finish() {
			synchronized (this) {
				running = false;
				notifyAll();
			}
			// Skips the join on the player's own thread, which would wait for itself; other
			// threads wait up to 1 s for the file to close.
			if (Thread.currentThread() != this) {
				try {
					join(1000);
				} catch (InterruptedException e) {
				}
			}
		}

		public void run() {
			while (true) {
				Frame frame;
				synchronized (this) {
					// A seek or a pending step wakes a paused player, and stop ends it.
					while (running && paused && steps == 0 && seek < 0) {
						waitFor(0);
					}
					if (!running) {
						break;
					}
					if (seek >= 0) {
						index = file.indexAt(seek);
						seek = -1;
						// Paused with no step pending, only the position changes.
						if (paused && steps == 0) {
							continue;
						}
					}
					if (steps > 0) {
						steps--;
					}
					frame = index < file.count() ? file.frame(index) : null;
					if (frame != null) {
						time = file.timeUs(index++);
					}
				}
				// Past the last picture, the end is announced and the loop leaves, closing the
				// file.
				if (frame == null) {
					if (mDataUpdater != null) {
						mDataUpdater.viewInfoUpdate(PlayInfo.PlayMsgMediaEnd.getValue(), 0, 0, 0, 0, flag);
					}
					break;
				}
				SCDevice.getInstance().putFrame(0, 0, frame);
				if (mDataUpdater != null) {
					mDataUpdater.viewUpdate(0, 0, flag);
				}
				// Waits the recorded gap to the next picture, scaled by the speed, unless stopped,
				// paused, stepped or sent elsewhere meanwhile.
				long gap = index < file.count() ? (file.timeUs(index) - time) / 1000 : 0;
				int s = speed;
				// For example, a 40 ms gap lasts 10 ms at speed 4 and 80 ms at -2; after the last
				// picture the gap is 0.
				long due = System.currentTimeMillis() + (s > 0 ? gap / s : gap * -s);
				synchronized (this) {
					long left;
					// A pause, a seek or a stop ends the wait at once.
					while (running && !paused && seek < 0 && (left = due - System.currentTimeMillis()) > 0) {
						waitFor(left);
					}
				}
			}
			file.close();
		}

		private void waitFor(long ms) {
			try {
				wait(ms);
			} catch (InterruptedException e) {
			}
		}
	}
}
