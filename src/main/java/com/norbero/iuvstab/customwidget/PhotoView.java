/*
 * Three matrices do the work. mBaseMatrix fits the drawable centred in the view, mSuppMatrix
 * carries the user's zoom and pan, and mDrawMatrix is their product as shown. Gestures change
 * mSuppMatrix and then call applyMatrix, which keeps the picture in place and records its drawn
 * rectangle in mRect for the edge test in onScroll. resetMatrix rebuilds the base whenever the
 * drawable or the view's size changes.
 */
package com.norbero.iuvstab.customwidget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An image view for the picture gallery: the picture is fitted to the centre, pinch and double tap
 * zoom it, a drag pans it, and a single tap reaches the click listener. While zoomed it keeps the
 * touch from the pager unless the picture's edge is reached.
 */
public class PhotoView extends ImageView {

	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2.5f;
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final float[] mValues = new float[9];
	private final RectF mRect = new RectF();
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A zoomed picture returns to the fitted size (factor 1/scale), and a fitted
				// picture goes to 2.5 times. The 1.01 threshold absorbs float drift.
				zoomBy((getScale() > 1.01f ? 1f : DOUBLE_TAP_SCALE) / getScale(), e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (mScaleDetector.isInProgress()) {
					return false;
				}
				// dx is the previous x minus the current x, so the content moves by -dx to follow
				// the finger.
				mSuppMatrix.postTranslate(-dx, -dy);
				applyMatrix();
				// At the edge the drag goes on to the pager, which turns the page.
				boolean atEdge = (dx < 0 && mRect.left >= -1) || (dx > 0 && mRect.right <= getWidth() + 1);
				ViewParent parent = getParent();
				if (parent != null && atEdge && Math.abs(dx) > Math.abs(dy)) {
					parent.requestDisallowInterceptTouchEvent(false);
				}
				return true;
			}
		});
	}

	/**
	 * The scale relative to the fitted size, read from mSuppMatrix's x scale; 1 means fitted.
	 */
	public float getScale() {
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	private void zoomBy(float factor, float x, float y) {
		float scale = getScale();
		// Clamps the result to the range 1 to MAX_SCALE. At scale 3 a factor of 2 becomes 4/3, and
		// at scale 1.2 a factor of 0.5 becomes 1/1.2.
		if (scale * factor > MAX_SCALE) {
			factor = MAX_SCALE / scale;
		} else if (scale * factor < 1f) {
			factor = 1f / scale;
		}
		mSuppMatrix.postScale(factor, factor, x, y);
		applyMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
			// Each gesture starts by keeping the pager out while the picture is zoomed and letting
			// it in at the fitted size.
			getParent().requestDisallowInterceptTouchEvent(getScale() > 1.01f);
		}
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// Always returns true, so both detectors see the whole gesture.
		return true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetMatrix();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		resetMatrix();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		if (changed) {
			// The fit depends on the view's size, so a new frame resets the zoom and pan.
			resetMatrix();
		}
		return changed;
	}

	/** Fits the drawable to the centre and drops the zoom. */
	private void resetMatrix() {
		Drawable d = getDrawable();
		// mSuppMatrix can be null only if a drawable is set from ImageView's constructor, before
		// this class's field initialisers have run. Nothing is fitted before layout, or for
		// drawables with no intrinsic size.
		if (mSuppMatrix == null || d == null || getWidth() <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		mSuppMatrix.reset();
		applyMatrix();
	}

	/** Keeps the picture centred where it is smaller than the view and on the view's edges where larger. */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mDrawMatrix.mapRect(mRect);
		// The shift is applied to mSuppMatrix as well, so the correction carries over to the next
		// gesture.
		float dx = fit(mRect.left, mRect.right, getWidth());
		float dy = fit(mRect.top, mRect.bottom, getHeight());
		mSuppMatrix.postTranslate(dx, dy);
		mDrawMatrix.postTranslate(dx, dy);
		mRect.offset(dx, dy);
		setImageMatrix(mDrawMatrix);
	}

	private static float fit(float start, float end, int size) {
		if (end - start <= size) {
			// A picture smaller than the view is centred: with size 100 and content 0..60, the
			// shift is 20.
			return (size - (end - start)) / 2 - start;
		}
		// A larger picture has any gap on either side closed: content 10..210 in 100 gives -10,
		// and content -150..50 gives 50.
		return start > 0 ? -start : (end < size ? size - end : 0);
	}
}
