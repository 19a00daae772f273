/*
 * Maps each device-layer status to the int code it carries in messages and broadcasts, read with
 * getValue.
 */
package com.norbero.iuvstab.network;

/**
 * Status codes that the device layer reports: login results (also the extra "status" of the
 * login-change broadcast and msg.arg1 of the add-device messages) and player events
 * (stream opened, open failed, end of a local file).
 */
public enum PlayInfo {
	NetMsgConnectStart(1), NetMsgLoginSuccess(2), NetMsgLoginFail(3), NetMsgConnectFail(4),
	NetMsgLoginPasswordError(5), NetMsgLoginNoUserName(6), NetMsgOverMaxUser(7),
	/**
	 * Codes 20 to 22 are the player events.
	 */
	PlayMsgOpenSuccess(20), PlayMsgOpenFail(21), PlayMsgMediaEnd(22);

	private final int value;

	PlayInfo(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
