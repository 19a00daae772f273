/*
 * Keeps up to four day-long timelines in step with playback and with the user's finger. Each
 * TimeBar is a Drawable painted as the background of a view inside a HorizontalScrollView. That
 * view is one visible width wider than the zoomed day, so scrolling to time × scale puts that time
 * at the middle of the view, where the cursor is drawn. Callers call initTimeBarsLayout for the
 * handler and the play data, then buildTimeBar with the visible width; until then scrolling is
 * skipped and a bar draws only its background. Play time comes in through
 * refreshTimeBarForEachSec, and drags go out as handler messages.
 */
package com.norbero.iuvstab.hd.timebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.hd.mediamanager.PlayVideoViewerManager;
import com.norbero.iuvstab.timebar.VideoOneDayInfo;
import com.norbero.iuvstab.viewdata.PlayVideoData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The time bars of the Playback tab (R.layout.time_bars_layout): one 24-hour bar per playback
 * window (up to four). Each bar scrolls the day under a fixed cursor in its middle; the label over
 * the cursor shows the time under it. A bar shows the searched day's recordings of its window,
 * coloured by record type, and follows the play time (refreshTimeBarForEachSec). Dragging a bar
 * sends 209 (arg1 window, arg2 second of the day under the cursor) while the time changes, and on
 * release 1001 (arg1 window; getDragTime gives the second) when that time is recorded, else 210.
 */
public class TimeBarsLayout extends LinearLayout {

	/**
	 * Seconds in a day, 86400; a bar's time always stays in 0..DAY-1.
	 */
	private static final int DAY = 24 * 3600;
	/** Hours one bar width shows, per zoom type (resetUserType). */
	private static final int[] HOURS = { 24, 12, 6, 2, 1 };
	/**
	 * The index in these id arrays is the window position, so all four arrays must keep the length
	 * of mTimeBars.
	 */
	private static final int[] BAR_IDS = { R.id.time_bar_one, R.id.time_bar_two, R.id.time_bar_three, R.id.time_bar_four };
	private static final int[] SCROLL_IDS = { R.id.timebar_horizontalscrollview_one, R.id.timebar_horizontalscrollview_two,
			R.id.timebar_horizontalscrollview_three, R.id.timebar_horizontalscrollview_four };
	private static final int[] PROGRESS_IDS = { R.id.playback_progress_bar_one, R.id.playback_progress_bar_two,
			R.id.playback_progress_bar_three, R.id.playback_progress_bar_four };
	private static final int[] TIME_IDS = { R.id.timebar_currenttime_show_one, R.id.timebar_currenttime_show_two,
			R.id.timebar_currenttime_show_three, R.id.timebar_currenttime_show_four };

	private final TimeBar[] mTimeBars = new TimeBar[BAR_IDS.length];
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Segment colours indexed by record type: 0 normal, 1 motion, 2 alarm.
	 */
	private final int[] mTypeColors;
	private Handler mHandler;
	private PlayVideoViewerManager mPlayVideoViewerManager;
	/**
	 * Visible width in px. It stays 0 until buildTimeBar gets a positive width, which keeps
	 * setTime from scrolling and onTouch from changing the time.
	 */
	private int mWidth = 0;
	/**
	 * Index into HOURS, 0..4, with 0 the whole day.
	 */
	private int mUserType = 0;

	public TimeBarsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflates before the TimeBars are made, because their constructor looks up the child
		// views by id.
		LayoutInflater.from(context).inflate(R.layout.time_bars_layout, this, true);
		for (int i = 0; i < mTimeBars.length; i++) {
			mTimeBars[i] = new TimeBar(i);
		}
		mTypeColors = new int[] { getResources().getColor(R.color.timebar_time_color_normal),
				getResources().getColor(R.color.timebar_time_color_motion),
				getResources().getColor(R.color.timebar_time_color_alarm) };
		// 10 dp text for the hour labels.
		mPaint.setTextSize(10 * getResources().getDisplayMetrics().density);
	}

	public void initTimeBarsLayout(Handler handler, PlayVideoViewerManager playVideoViewerManager) {
		mHandler = handler;
		mPlayVideoViewerManager = playVideoViewerManager;
	}

	/**
	 * Lays the bars out for a visible width (0, before the first layout, is ignored); isResetType
	 * also goes back to the whole day in view.
	 */
	public void buildTimeBar(int width, boolean isResetType) {
		if (isResetType) {
			mUserType = 0;
		}
		if (width <= 0) {
			return;
		}
		mWidth = width;
		// A bar's new minimum width relayouts it, and its layout listener then scrolls back to its
		// time.
		for (TimeBar bar : mTimeBars) {
			bar.layout();
		}
	}

	/** Zooms out (isReduce) or in one step, keeping each bar's time under the cursor. */
	public void resetUserType(int width, boolean isRebuild, boolean isReduce) {
		// Clamped to 0..4, so zooming in from 1 hour or out from 24 hours keeps the type; for
		// example type 2 (6 h) with isReduce becomes 1 (12 h).
		mUserType = Math.max(0, Math.min(HOURS.length - 1, mUserType + (isReduce ? -1 : 1)));
		// Without isRebuild only the type changes, and the bars keep their old width until the
		// next buildTimeBar.
		if (isRebuild) {
			buildTimeBar(width, false);
		}
	}

	/**
	 * Draws a window's bar from its play data while the window is in use, the cursor left where it
	 * is; the bar of a window not in use (a stopped one) is emptied.
	 */
	public void buildDefaultTimeBarbyPos(int pos) {
		if (pos >= 0 && pos < mTimeBars.length) {
			PlayVideoData data = mPlayVideoViewerManager == null ? null : mPlayVideoViewerManager.getPlayVideoData(pos);
			VideoOneDayInfo info = data != null && data.isUsed() ? dayInfo(data) : null;
			// When there is no day info the bar is emptied and the cursor goes to 00:00:00.
			mTimeBars[pos].setDay(info == null ? null : info.getSegments(), info == null ? 0 : mTimeBars[pos].mTime);
		}
	}

	/** Draws the recordings of the day the window's play data names, the cursor on the first one. */
	public void buildTimeBarByTime(int pos) {
		if (pos < 0 || pos >= mTimeBars.length || mPlayVideoViewerManager == null) {
			return;
		}
		PlayVideoData data = mPlayVideoViewerManager.getPlayVideoData(pos);
		showDay(pos, data == null ? null : dayInfo(data));
	}

	private VideoOneDayInfo dayInfo(PlayVideoData data) {
		return mPlayVideoViewerManager.getExistVideoOneDayInfosList(data.getDvrId(), data.getChannel(),
				data.getYear(), data.getMonth(), data.getDay());
	}

	void showDay(int pos, VideoOneDayInfo info) {
		List<VideoOneDayInfo.Segment> segments = info == null ? null : info.getSegments();
		// The cursor goes to the start of the first listed segment, or to 0:00 for an empty or
		// missing day.
		mTimeBars[pos].setDay(segments, segments == null || segments.isEmpty() ? 0 : segments.get(0).start);
	}

	/** Puts the play time (seconds since the epoch) under the cursor, unless the bar is being dragged. */
	public void refreshTimeBarForEachSec(long timestamp, int pos) {
		// A bar being dragged is skipped, so play updates don't move it away from under the
		// finger.
		if (pos < 0 || pos >= mTimeBars.length || mTimeBars[pos].isDraging) {
			return;
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timestamp * 1000);
		// Uses the default time zone: for example 13:05:30 gives 13*3600 + 5*60 + 30 = 47130.
		mTimeBars[pos].setTime(c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND));
	}

	public void invalidateTimeBarByPos(int pos) {
		if (pos >= 0 && pos < mTimeBars.length) {
			mTimeBars[pos].mProgress.invalidate();
		}
	}

	/** The second of the day under the cursor of window pos. */
	public int getDragTime(int pos) {
		// pos must be 0..3, because there is no range check here.
		return mTimeBars[pos].mTime;
	}

	private void sendMessage(int what, int pos, int time) {
		// Messages are dropped before initTimeBarsLayout gives a handler.
		if (mHandler != null) {
			mHandler.obtainMessage(what, pos, time).sendToTarget();
		}
	}

	/** One bar: a scroll view over a view as wide as the zoomed day plus one visible width. */
	private class TimeBar extends Drawable implements View.OnTouchListener {
		final int mPos;
		final HorizontalScrollView mScrollView;
		final View mProgress;
		final TextView mTimeText;
		List<VideoOneDayInfo.Segment> mSegments = new ArrayList<VideoOneDayInfo.Segment>();
		/**
		 * Second of the day under the cursor, kept in 0..86399 by setTime.
		 */
		int mTime = 0;
		/**
		 * Set by the first move that changes the time and cleared on release; while set,
		 * refreshTimeBarForEachSec leaves the bar alone.
		 */
		boolean isDraging = false;
		/**
		 * X of the last touch that changed the time.
		 */
		float mLastX;

		TimeBar(int pos) {
			mPos = pos;
			View bar = findViewById(BAR_IDS[pos]);
			mScrollView = (HorizontalScrollView) bar.findViewById(SCROLL_IDS[pos]);
			mProgress = bar.findViewById(PROGRESS_IDS[pos]);
			mTimeText = (TextView) bar.findViewById(TIME_IDS[pos]);
			// As the background, this drawable gets the progress view's full size as its bounds,
			// and draw derives the day's width from them.
			mProgress.setBackgroundDrawable(this);
			// scrolls again once the bar has its new width
			mProgress.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
					setTime(mTime);
				}
			});
			mScrollView.setOnTouchListener(this);
			// Shows 00:00:00 in the label from the start.
			setTime(0);
		}

		int dayWidth() {
			// Pixels for 24 hours at the current zoom: a 720 px width at type 2 (6 hours) gives
			// 720*24/6 = 2880.
			return mWidth * 24 / HOURS[mUserType];
		}

		/**
		 * The extra visible width leaves half a width at each end, so both 0:00 and the last
		 * second can reach the middle cursor.
		 */
		void layout() {
			// a scroll view measures its child by its minimum width
			mProgress.setMinimumWidth(dayWidth() + mWidth);
		}

		void setDay(List<VideoOneDayInfo.Segment> segments, int time) {
			mSegments = segments != null ? segments : new ArrayList<VideoOneDayInfo.Segment>();
			setTime(time);
		}

		void setTime(int time) {
			// A drag past either end stops at 00:00:00 or 23:59:59.
			mTime = Math.max(0, Math.min(DAY - 1, time));
			mTimeText.setText(String.format("%02d:%02d:%02d", mTime / 3600, mTime / 60 % 60, mTime % 60));
			if (mWidth > 0) {
				// The long arithmetic avoids int overflow: at 1-hour zoom with a 1080 px width the
				// day is 25920 px, and 86399*25920 is above 2^31-1.
				mScrollView.scrollTo((int) ((long) mTime * dayWidth() / DAY), 0);
			}
			invalidateSelf();
		}

		boolean isRecorded(int time) {
			for (VideoOneDayInfo.Segment segment : mSegments) {
				// Start is inclusive and end exclusive; the method returns on the first match.
				if (time >= segment.start && time < segment.end) {
					return true;
				}
			}
			return false;
		}

		/** The bar takes the whole drag itself, so the scroll view never flings. */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				// Moving the finger to a smaller x moves the time later: with a 2880 px day, 10 px
				// to the left is 10*86400/2880 = 300 s.
				int time = mWidth > 0 ? mTime + (int) ((mLastX - event.getX()) * DAY / dayWidth()) : mTime;
				// mLastX moves only when the time changes, so moves worth less than a second add
				// up instead of being lost.
				if (time != mTime) {
					isDraging = true;
					mLastX = event.getX();
					setTime(time);
					sendMessage(209, mPos, mTime);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A touch that never changed the time, such as a tap, sends nothing.
				if (isDraging) {
					isDraging = false;
					sendMessage(isRecorded(mTime) ? 1001 : 210, mPos, mTime);
				}
				break;
			}
			// Consuming every event keeps the scroll view from scrolling or flinging by itself, so
			// setTime does all the scrolling.
			return true;
		}

		@Override
		public void draw(Canvas canvas) {
			// dayWidth is the bounds width minus the visible width, which matches the minimum
			// width set in layout.
			int width = getBounds().width(), height = getBounds().height(), dayWidth = width - mWidth;
			canvas.drawColor(0xFF303030);
			// Before a first layout only the background is drawn.
			if (dayWidth <= 0) {
				return;
			}
			float half = mWidth / 2f, scale = (float) dayWidth / DAY;
			for (VideoOneDayInfo.Segment segment : mSegments) {
				// Types outside 0..2 are clamped to the first or last colour.
				mPaint.setColor(mTypeColors[Math.min(Math.max(segment.type, 0), mTypeColors.length - 1)]);
				canvas.drawRect(half + segment.start * scale, height * 0.65f, half + segment.end * scale, height, mPaint);
			}
			// an hour label at least every 60 px
			int step = 1;
			// Doubles the label step until its span reaches 60 dp. For a 720 px day at density 2
			// an hour is 30 px, so step goes 1, 2, 4 (120 px) and labels appear every 4 hours.
			while (step * 3600 * scale < 60 * getResources().getDisplayMetrics().density && step < 24) {
				step *= 2;
			}
			mPaint.setColor(0xFFCCCCCC);
			// A tick marks every hour from 0 to 24, with labels only where h is a multiple of
			// step.
			for (int h = 0; h <= 24; h++) {
				float x = half + h * 3600 * scale;
				canvas.drawLine(x, height * 0.8f, x, height, mPaint);
				if (h % step == 0) {
					canvas.drawText(String.format("%02d:00", h), x + 2, height * 0.6f, mPaint);
				}
			}
			mPaint.setColor(getResources().getColor(R.color.show_timebar_time_color));
			// Uses the same offset as the scroll in setTime, so the cursor stays at the middle of
			// the visible part.
			float cursor = half + mTime * scale;
			canvas.drawRect(cursor - 1, 0, cursor + 1, height, mPaint);
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
		}

		@Override
		public int getOpacity() {
			// draw fills the whole bounds first, so nothing beneath shows through.
			return PixelFormat.OPAQUE;
		}
	}
}
