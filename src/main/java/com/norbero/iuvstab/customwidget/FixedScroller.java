/*
 * Overrides both startScroll forms so that the duration a caller passes is replaced by DURATION,
 * 400 ms, for every scroll.
 */
package com.norbero.iuvstab.customwidget;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller that runs every scroll for the same time, so pager flips have one speed.
 */
public class FixedScroller extends Scroller {
	private static final int DURATION = 400;

	public FixedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		// The four-argument form would otherwise use the Scroller's default duration.
		super.startScroll(startX, startY, dx, dy, DURATION);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, DURATION);
	}
}
