/*
 * Holds the logged-in user's rights as plain values: an int of global right bits and four 64-bit
 * channel masks, one for each kind of access. The setters store values exactly as given, and
 * nothing here checks or combines them.
 */
package com.norbero.iuvstab.network;

import java.io.Serializable;

/**
 * Rights of the logged-in user: global rights mask and per-channel masks (bit n = channel n).
 */
public class UserRightParam implements Serializable {
	private static final long serialVersionUID = 1L;

	private int rights;
	/**
	 * Each mask is a long, so only channels 0 to 63 can be set; for example, channel 3 allowed
	 * means (liveMask & (1L << 3)) != 0.
	 */
	private long liveMask;
	private long playbackMask;
	private long backupMask;
	private long ptzMask;

	public int getRights() {
		return rights;
	}

	public void setRights(int rights) {
		this.rights = rights;
	}

	public long getLiveMask() {
		return liveMask;
	}

	public void setLiveMask(long liveMask) {
		this.liveMask = liveMask;
	}

	public long getPlaybackMask() {
		return playbackMask;
	}

	public void setPlaybackMask(long playbackMask) {
		this.playbackMask = playbackMask;
	}

	public long getBackupMask() {
		return backupMask;
	}

	public void setBackupMask(long backupMask) {
		this.backupMask = backupMask;
	}

	public long getPtzMask() {
		return ptzMask;
	}

	public void setPtzMask(long ptzMask) {
		this.ptzMask = ptzMask;
	}
}
