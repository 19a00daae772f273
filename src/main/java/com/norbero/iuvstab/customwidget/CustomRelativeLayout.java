/*
 * Keeps two flags whose setters each trigger a redraw. dispatchDraw paints the tint and the border
 * after the children, so both lie on top of the video.
 */
package com.norbero.iuvstab.customwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.norbero.iuvstab.R;

/**
 * The frame of one video window. It draws a border over its children while the window is selected
 * and a tint while setBGColor(true) marks it (e.g. as a drop target).
 */
public class CustomRelativeLayout extends RelativeLayout {

	private final Paint mPaint = new Paint();
	private boolean isSelect = false;
	private boolean isBGColor = false;

	public CustomRelativeLayout(Context context) {
		this(context, null);
	}

	public CustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mPaint.setColor(getResources().getColor(R.color.skyblue));
		// This is 4 dp converted to pixels. The stroke is centred on the view's edge, so only
		// about half of it falls inside the view.
		mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
		invalidate();
	}

	public void setBGColor(boolean isBGColor) {
		this.isBGColor = isBGColor;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (isBGColor) {
			mPaint.setStyle(Paint.Style.FILL);
			// The paint is shared with the border, so the alpha is restored afterwards and the
			// border stays opaque.
			mPaint.setAlpha(0x50);
			canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
			mPaint.setAlpha(0xFF);
		}
		if (isSelect) {
			// The style is set on each draw because the tint switches the shared paint to FILL.
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
		}
	}
}
