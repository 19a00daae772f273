/*
 * Adds no behaviour of its own: every view and setting comes from ConfMainStreamLayout,
 * constructed here with true as its third argument.
 */
package com.norbero.iuvstab.hd.activity;

import android.content.Context;
import android.os.Handler;

/**
 * Sub-stream encoding of the current device, per channel: video on/off, frame rate, bit rate and
 * audio; the main-stream page on the sub stream's layout and parameters.
 */
public class ConfSubStreamLayout extends ConfMainStreamLayout {
	public ConfSubStreamLayout(Context context, Handler handler) {
		super(context, handler, true);
	}
}
