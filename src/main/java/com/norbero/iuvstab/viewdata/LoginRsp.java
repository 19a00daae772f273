/*
 * Plain holder of three ints, all 0 until set. The fixed serialVersionUID of 1 keeps a serialized
 * copy readable while the fields stay compatible.
 */
package com.norbero.iuvstab.viewdata;

import java.io.Serializable;

/**
 * What a device answers to a login.
 */
public class LoginRsp implements Serializable {
	private static final long serialVersionUID = 1L;

	private int channelNum;
	private int analogChNum;
	private int deviceType;

	public int getChannelNum() {
		return channelNum;
	}

	public void setChannelNum(int channelNum) {
		this.channelNum = channelNum;
	}

	public int getAnalogChNum() {
		return analogChNum;
	}

	public void setAnalogChNum(int analogChNum) {
		this.analogChNum = analogChNum;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}
}
