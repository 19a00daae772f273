/*
 * Serializable pair of ints, both 0 until set, so a fresh report reads as channel 0 offline.
 */
package com.norbero.iuvstab.viewdata;

import java.io.Serializable;

/**
 * Remote status of one device channel (status 0 = offline, 1 = online).
 */
public class RemoteChnStatusRptData implements Serializable {
	private static final long serialVersionUID = 1L;

	private int channel;
	/**
	 * Values other than 0 and 1 are stored as given.
	 */
	private int status;

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
