/*
 * Draws the scanner overlay and schedules itself to redraw every 50 ms, which moves the laser
 * line.
 */
package com.norbero.iuvstab.decode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.norbero.iuvstab.R;

/**
 * Drawn over the camera preview: a dimmed border around a square frame in the middle and a laser
 * line that sweeps down the frame.
 */
public class ViewfinderView extends View {
	private final Paint mPaint = new Paint();
	private int mLaserOffset = 0;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The frame is three quarters of the shorter side. An 800x480 view gives side 360 and a
		// frame from (220,60) to (580,420); a view not yet measured gives 0 and nothing is drawn.
		int width = getWidth(), height = getHeight(), side = Math.min(width, height) * 3 / 4;
		if (side <= 0)
			return;
		Rect frame = new Rect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(getResources().getColor(R.color.viewfinder_mask));
		// The four rectangles cover everything outside the frame without overlapping it.
		canvas.drawRect(0, 0, width, frame.top, mPaint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, mPaint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, mPaint);
		canvas.drawRect(0, frame.bottom, width, height, mPaint);
		mPaint.setColor(getResources().getColor(R.color.viewfinder_laser));
		// Moves 8 px per draw and wraps at side, so a 360 px frame takes 45 draws, about 2.25 s,
		// per sweep.
		mLaserOffset = (mLaserOffset + 8) % side;
		canvas.drawRect(frame.left + 4, frame.top + mLaserOffset, frame.right - 4, frame.top + mLaserOffset + 2, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(4);
		mPaint.setColor(getResources().getColor(R.color.viewfinder_frame));
		canvas.drawRect(frame, mPaint);
		// Only the frame area is invalidated, since only the laser changes.
		postInvalidateDelayed(50L, frame.left, frame.top, frame.right, frame.bottom);
	}
}
