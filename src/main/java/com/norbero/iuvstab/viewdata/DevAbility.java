/*
 * The default mask 1 sets only bit 0, so a device that reports nothing offers the main stream
 * only; a mask of 3 would add the sub stream.
 */
package com.norbero.iuvstab.viewdata;

import java.io.Serializable;

/**
 * Capabilities a device reports at login: bit n of streamTypeMask set = stream type n (0 main, 1 sub, 2 mobile) is supported.
 */
public class DevAbility implements Serializable {
	private static final long serialVersionUID = 1L;

	private int streamTypeMask = 1;

	public int getStreamTypeMask() {
		return streamTypeMask;
	}

	public void setStreamTypeMask(int streamTypeMask) {
		this.streamTypeMask = streamTypeMask;
	}
}
