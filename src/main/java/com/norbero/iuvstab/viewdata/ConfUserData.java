/*
 * Adds a user's name, password and two flags to the rights fields of UserRightParam. Name and
 * password start as empty arrays, null only if a setter passes null. Setters keep the caller's
 * array itself, so later changes to that array show here.
 */
package com.norbero.iuvstab.viewdata;

import com.norbero.iuvstab.network.UserRightParam;

/**
 * One user account on a device: name and password as the device holds them (UTF-8 bytes), enable flag, and its rights (global mask and per-channel masks).
 */
public class ConfUserData extends UserRightParam {
	private static final long serialVersionUID = 1L;

	private byte[] userName = new byte[0];
	private byte[] password = new byte[0];
	private boolean enable;
	private boolean usePassword;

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
}
