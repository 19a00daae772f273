package com.norbero.iuvstab.viewdata;

import java.io.Serializable;

/**
 * One user account on a device: name and password as the device holds them (UTF-8 bytes), enable flag, global rights mask and per-channel right masks (bit n = channel n).
 */
public class ConfUserData implements Serializable {
	private static final long serialVersionUID = 1L;

	private byte[] userName = new byte[0];
	private byte[] password = new byte[0];
	private boolean enable;
	private boolean usePassword;
	private int rights;
	private long liveMask;
	private long playbackMask;
	private long backupMask;
	private long ptzMask;

	public byte[] getUserName() {
		return userName;
	}

	public void setUserName(byte[] userName) {
		this.userName = userName;
	}

	public byte[] getPassword() {
		return password;
	}

	public void setPassword(byte[] password) {
		this.password = password;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public boolean isUsePassword() {
		return usePassword;
	}

	public void setUsePassword(boolean usePassword) {
		this.usePassword = usePassword;
	}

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
