/*
 * Keeps the shown month in mMonth as its first day and rebuilds the 42 cells from it whenever the
 * month changes. onDraw lays the cells out and stores each cell's bounds, and the gesture listener
 * then hit-tests those bounds. Every month change, whether from a tap on a greyed day, a fling or
 * setmTouchedCell(long), runs through monthChanged, which rebuilds the cells, redraws and tells
 * the listener. Today and the touched day are matched by date, not by cell object.
 */
package com.norbero.iuvstab.calview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.norbero.iuvstab.R;

import java.util.Calendar;

/**
 * The month grid of the Playback tab: a week-title row and six weeks, the days of the neighbouring
 * months greyed. A day whose bit (d-1) is set in setMonthData has recordings and carries a mark;
 * today and the touched day are highlighted. Tapping a day of the month touches it; tapping a greyed
 * day or a horizontal fling shows the previous or next month and calls the OnMonthChangeListener.
 * Months are 1-based.
 */
public class CalendarView extends View {

	public interface OnMonthChangeListener {
		void onMonthChanged();
	}

	/**
	 * String ids of the week titles in Sunday-first order, matching the Sunday start of the grid
	 * that buildCells builds.
	 */
	private static final int[] WEEK = { R.string.Sunday, R.string.Monday, R.string.Tuesday, R.string.Wensday,
			R.string.Thursday, R.string.Friday, R.string.Saturday };

	/** The first day of the month shown. */
	private final Calendar mMonth = Calendar.getInstance();
	/**
	 * Six rows of seven days. 42 is enough for any month, since at most six leading days plus 31
	 * days fill 37 cells.
	 */
	private final Cell[] mCells = new Cell[42];
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector mDetector;
	/**
	 * Bit mask from setMonthData. Only days of the shown month are tested against it.
	 */
	private int mDays = 0;
	/**
	 * Compared by year, month and day in onDraw, so it may be a cell from mCells or one made by
	 * setmTouchedCell(long).
	 */
	private Cell mTouchedCell;
	private OnMonthChangeListener mMonthChangeListener;

	public CalendarView(Context context) {
		super(context);
		mMonth.set(Calendar.DAY_OF_MONTH, 1);
		buildCells();
		mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector keep the rest of the gesture, so taps
				// and flings reach it.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (Cell cell : mCells) {
					// The bounds come from the last onDraw. Until the grid has been drawn they are
					// empty, and no cell is hit.
					if (cell.bounds.contains((int) e.getX(), (int) e.getY())) {
						if (cell.getMonth() == getMonth()) {
							setmTouchedCell(cell);
						} else {
							// Comparing year*12+month handles the turn of the year: a greyed
							// December cell under a January view gives the smaller value, so the
							// step is -1.
							changeMonth(cell.getYear() * 12 + cell.getMonth() > getYear() * 12 + getMonth() ? 1 : -1);
						}
						return true;
					}
				}
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Flings that are mostly vertical are ignored.
				if (Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				// A leftward fling, with negative velocity, moves to the next month; a rightward
				// one moves to the previous month.
				changeMonth(velocityX < 0 ? 1 : -1);
				return true;
			}
		});
	}

	public void setMonthChangeListener(OnMonthChangeListener listener) {
		mMonthChangeListener = listener;
	}

	public int getYear() {
		return mMonth.get(Calendar.YEAR);
	}

	public int getMonth() {
		return mMonth.get(Calendar.MONTH) + 1;
	}

	/** Bit d-1 set: day d of the month shown has recordings; 0 clears the marks. */
	public void setMonthData(int days) {
		mDays = days;
		invalidate();
	}

	public Cell getmTouchedCell() {
		return mTouchedCell;
	}

	public void setmTouchedCell(Cell cell) {
		mTouchedCell = cell;
		invalidate();
	}

	/** Touches the day of time (seconds since the epoch), showing its month first. */
	public void setmTouchedCell(long time) {
		Calendar c = Calendar.getInstance();
		// time is in seconds, so it is scaled to milliseconds.
		c.setTimeInMillis(time * 1000);
		int year = c.get(Calendar.YEAR), month = c.get(Calendar.MONTH) + 1;
		if (year != getYear() || month != getMonth()) {
			// Calendar months are 0-based, hence month - 1. The day is set to 1 so that mMonth
			// stays on the first of the month.
			mMonth.set(year, month - 1, 1);
			monthChanged();
		}
		// The cell is new, not one of mCells, and onDraw finds its day by date.
		setmTouchedCell(new Cell(year, month, c.get(Calendar.DAY_OF_MONTH)));
	}

	private void changeMonth(int step) {
		mMonth.add(Calendar.MONTH, step);
		monthChanged();
	}

	private void monthChanged() {
		buildCells();
		invalidate();
		if (mMonthChangeListener != null) {
			mMonthChangeListener.onMonthChanged();
		}
	}

	/** Six weeks from the Sunday on or before the first of the month. */
	private void buildCells() {
		Calendar c = (Calendar) mMonth.clone();
		// DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so this steps back to Sunday. A month
		// starting on a Wednesday (4) moves back 3 days; one starting on a Sunday stays where it
		// is.
		c.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
		for (int i = 0; i < mCells.length; i++) {
			// Working on the clone leaves mMonth on the first of the month.
			mCells[i] = new Cell(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Resources res = getResources();
		// Seven rows of equal height: row 0 holds the week titles and rows 1 to 6 hold the weeks.
		float w = getWidth() / 7f, h = getHeight() / 7f;
		// cell_flag_size is in dp; multiplying by the density gives the mark's radius in pixels.
		float flag = res.getInteger(R.integer.cell_flag_size) * res.getDisplayMetrics().density;
		Calendar today = Calendar.getInstance();
		canvas.drawColor(res.getColor(R.color.calendar_cell_bg));
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(h * 0.4f);
		mPaint.setColor(res.getColor(R.color.calendar_week_title));
		for (int i = 0; i < WEEK.length; i++) {
			canvas.drawText(res.getString(WEEK[i]), w * i + w / 2, h * 0.65f, mPaint);
		}
		for (int i = 0; i < mCells.length; i++) {
			Cell cell = mCells[i];
			// Cell i sits in column i % 7 and row i / 7 + 1, below the title row.
			int left = (int) (w * (i % 7)), top = (int) (h * (i / 7 + 1));
			cell.bounds.set(left, top, (int) (left + w), (int) (top + h));
			boolean inMonth = cell.getMonth() == getMonth();
			int bg = 0;
			// When the touched day is also today, the touched colour wins.
			if (mTouchedCell != null && cell.isDay(mTouchedCell.getYear(), mTouchedCell.getMonth(), mTouchedCell.getDayOfMonth())) {
				bg = R.color.calendar_cell_touched;
			} else if (cell.isDay(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH))) {
				bg = R.color.calendar_cell_today;
			}
			if (bg != 0) {
				mPaint.setColor(res.getColor(bg));
				canvas.drawRect(cell.bounds, mPaint);
			}
			mPaint.setColor(res.getColor(R.color.calendar_line1));
			canvas.drawLine(left, top, left + w, top, mPaint);
			mPaint.setColor(res.getColor(inMonth ? R.color.calendar_color : R.color.calendar_graycell_text));
			canvas.drawText(String.valueOf(cell.getDayOfMonth()), left + w / 2, top + h * 0.65f, mPaint);
			// Day d tests bit d-1, so day 1 is bit 0 and day 31 is bit 30. Greyed days of other
			// months are never marked.
			if (inMonth && (mDays & (1 << (cell.getDayOfMonth() - 1))) != 0) {
				mPaint.setColor(res.getColor(R.color.calendar_paint_def));
				// The mark sits inside the cell's top-right corner, two radii in from each edge.
				canvas.drawCircle(left + w - 2 * flag, top + 2 * flag, flag, mPaint);
			}
		}
	}
}
