/*
 * PlayVideoViewerManager builds one page per run of windows and adds the shared VideoViewerLayout
 * children; the page then only measures, places and hit-tests them on a square grid, where cell
 * gives each window's column, row and span. Taps become onWindowClick with the absolute window
 * number. Drag callbacks from the device list mark the target windows, tell the manager through
 * messages 160 and 161, and end in onViewStopDrag.
 */
package com.norbero.iuvstab.hd.customwigdet;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.customwidget.VideoViewerLayout;
import com.norbero.iuvstab.hd.mediamanager.PlayVideoViewerManager;
import com.norbero.iuvstab.viewdata.ChildInfo;

import java.util.List;

/**
 * One page of video windows: 1, 4, 9, 16 or 36 equal cells, or 6 and 8 windows where the first
 * spans 2x2 of a 3x3 or 3x3 of a 4x4 grid. Child i is window start + i. Drops from the device list
 * land here.
 */
public class MultiViewLayout extends ViewGroup implements DragExpandableListView.DragPositionListener {
	/** true while something is dragged over this page: the pager then leaves the touch alone */
	public boolean isOnTouch = false;
	private final PlayVideoViewerManager mManager;
	private final int mStart, mGrid, mBig;
	private final GestureDetector mGestureDetector;

	public MultiViewLayout(Context context, PlayVideoViewerManager manager, int start, int views) {
		super(context);
		mManager = manager;
		mStart = start;
		// Grid side per layout: 1 gives 1, 4 gives 2, 6 and 9 give 3, 8 and 16 give 4, and 36
		// gives 6; mBig is the first window's side in cells.
		mGrid = views == 1 ? 1 : views == 4 ? 2 : views <= 9 && views != 8 ? 3 : views <= 16 ? 4 : 6;
		mBig = views == 6 ? 2 : views == 8 ? 3 : 1;
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			// onDown returns true so the detector keeps the gesture and can report the tap.
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int pos = positionAt((int) e.getX(), (int) e.getY());
				if (pos >= 0) {
					mManager.onWindowClick(pos);
				}
				return true;
			}
		});
	}

	/** {column, row, span} of the page's i-th window */
	private int[] cell(int i) {
		// Windows after the first take the free cells row by row, skipping the big window's
		// square; e.g. with 6 windows (grid 3, big 2) window 1 is column 2 row 0, and window 3 is
		// column 0 row 2.
		if (i > 0) {
			for (int r = 0, k = i - 1; r < mGrid; r++) {
				for (int c = 0; c < mGrid; c++) {
					if ((r >= mBig || c >= mBig) && k-- == 0) {
						return new int[] { c, r, 1 };
					}
				}
			}
		}
		return new int[] { 0, 0, mBig };
	}

	/** window position under (x, y) of this page, -1 for none */
	private int positionAt(int x, int y) {
		if (getWidth() <= 0 || getHeight() <= 0 || x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
			return -1;
		}
		// Example: 900 px wide, grid 3, x 700 gives column 2; the big window matches any of the
		// cells it spans.
		int c = x * mGrid / getWidth(), r = y * mGrid / getHeight();
		for (int i = 0; i < getChildCount(); i++) {
			int[] p = cell(i);
			if (c >= p[0] && c < p[0] + p[2] && r >= p[1] && r < p[1] + p[2]) {
				return mStart + i;
			}
		}
		return -1;
	}

	/** window position under a point of a drag from the device list (x from the list's right edge, y from its top) */
	private int dropPositionAt(int x, int y) {
		View list = getRootView().findViewById(mManager.getmPlayMode() == 0 ? R.id.device_list_expandble
				: R.id.playback_devicelist_expandble);
		int[] l = new int[2], p = new int[2];
		if (list == null) {
			return positionAt(x, y);
		}
		list.getLocationOnScreen(l);
		getLocationOnScreen(p);
		// Moves the drag point into this page's coordinates using both views' screen positions;
		// without the list in the view tree the point is used as it is.
		return positionAt(x + list.getRight() + l[0] - p[0], y + l[1] - p[1]);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
		for (int i = 0; i < getChildCount(); i++) {
			int span = cell(i)[2];
			// Each window gets an exact size of span cells, by integer division of the page size.
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w * span / mGrid, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h * span / mGrid, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l, h = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			int[] p = cell(i);
			// Edges are computed from cell indices, so neighbouring windows share an edge with no
			// gap even when the size does not divide evenly.
			getChildAt(i).layout(w * p[0] / mGrid, h * p[1] / mGrid, w * (p[0] + p[2]) / mGrid,
					h * (p[1] + p[2]) / mGrid);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public void draggingToPosition(int x, int y, boolean isGroup, int count) {
		if (!isOnTouch) {
			isOnTouch = true;
			// 160 is sent once, at the start of a drag; endDrag sends 161 at its end.
			mManager.sendMessage(160, 0);
		}
		int pos = dropPositionAt(x, y);
		for (int i = 0; i < getChildCount(); i++) {
			((VideoViewerLayout) getChildAt(i)).setBgColor(pos < 0 || mStart + i < pos || mStart + i >= pos + count);
		}
	}

	private int endDrag(int x, int y) {
		isOnTouch = false;
		mManager.sendMessage(161, 0);
		int pos = dropPositionAt(x, y);
		if (pos < 0) {
			// A drop outside the windows reselects the current window, so the frame marks return
			// to the selection.
			mManager.itemPositionClick(mManager.getCurrPosition());
		}
		return pos;
	}

	@Override
	public void draggedToPosition(int x, int y, String devName, int channel, int count, boolean isMultiChannel) {
		int pos = endDrag(x, y);
		if (pos >= 0) {
			mManager.onViewStopDrag(devName, channel, count, pos, -1, true);
		}
	}

	/** a favourites group: each channel into the next window */
	public void draggedToPosition(int x, int y, List<ChildInfo> childs) {
		int pos = endDrag(x, y);
		// Stops at the end of the page: dropping 5 channels on window 6 of a page holding windows
		// 4 to 7 fills windows 6 and 7 only.
		for (int i = 0; pos >= 0 && i < childs.size() && pos + i < mStart + getChildCount(); i++) {
			mManager.onViewStopDrag(childs.get(i).getDeviceName(), childs.get(i).getChannel(), 1, pos + i, -1, true);
		}
	}
}
