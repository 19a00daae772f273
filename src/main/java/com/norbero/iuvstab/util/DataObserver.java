package com.norbero.iuvstab.util;

/**
 * Receives frame and status events from the device layer, on the thread that produced them.
 */
public interface DataObserver {
	/** A new frame of (dvrId, channel) is ready; flag is the play session. */
	void viewUpdate(int dvrId, int channel, long flag);

	/** A status event: type is a PlayInfo value. */
	void viewInfoUpdate(int type, int data, int reserve, int dvrId, int channel, long flag);
}
