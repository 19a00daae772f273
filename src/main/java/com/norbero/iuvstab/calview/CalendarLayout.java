/*
 * Creates one CalendarView when it is constructed and adds it to fill this frame. Callers reach
 * the grid through getMainView to set its data, its listener and the touched day.
 */
package com.norbero.iuvstab.calview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the month calendar of the Playback tab.
 */
public class CalendarLayout extends FrameLayout {

	private final CalendarView mMainView;

	public CalendarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMainView = new CalendarView(context);
		addView(mMainView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public CalendarView getMainView() {
		return mMainView;
	}
}
