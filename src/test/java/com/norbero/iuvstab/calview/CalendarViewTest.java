/*
 * Drives CalendarView, the main view of a CalendarLayout, under Robolectric. One test draws a
 * month and reads back pixels to see which days carry the mark. The other counts month-change
 * listener calls, first for days set in code and then for a tap on a trailing cell.
 */
package com.norbero.iuvstab.calview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.norbero.iuvstab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarViewTest {
	/**
	 * JUnit makes a new test object per test, so each test gets its own view and a zero count.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final CalendarView view = new CalendarLayout(ctx, null).getMainView();
	private int changes = 0;

	/**
	 * Takes a 1-based month, since Calendar counts from 0; noon keeps the same day when a one-hour
	 * clock shift moves the time.
	 */
	private static long seconds(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.set(year, month - 1, day, 12, 0, 0);
		return c.getTimeInMillis() / 1000;
	}

	/** 700 x 700: a title row and six weeks of 100 x 100 cells. */
	private Bitmap draw() {
		// Measure and layout give the view its size; drawing without them would paint into a
		// zero-sized area.
		view.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 700, 700);
		Bitmap bitmap = Bitmap.createBitmap(700, 700, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void marksTheDaysOfTheBitmask() {
		view.setmTouchedCell(seconds(2024, 5, 20)); // May 2024 starts on a Wednesday: cell 3
		// Binary 101: days 1 and 3 marked, day 2 not.
		view.setMonthData(0b101);
		Bitmap bitmap = draw();
		int mark = ctx.getResources().getColor(R.color.calendar_paint_def);
		// cell_flag_size is in dp; multiplying by density gives pixels.
		int flag = (int) (ctx.getResources().getInteger(R.integer.cell_flag_size) * ctx.getResources().getDisplayMetrics().density);
		int[] pixels = new int[4];
		for (int day = 1; day <= 3; day++) {
			int cell = 3 + day - 1;
			// Samples two flag sizes in from the top-right corner of the day's cell, with row +1
			// skipping the title row; day 1 is cell 3, so x = 400 - 2f and y = 100 + 2f.
			pixels[day] = bitmap.getPixel(100 * (cell % 7) + 100 - 2 * flag, 100 * (cell / 7 + 1) + 2 * flag);
		}
		assertEquals(mark, pixels[1]);
		assertNotEquals(mark, pixels[2]);
		assertEquals(mark, pixels[3]);
	}

	@Test
	public void monthChangesTellTheListener() {
		view.setMonthChangeListener(() -> changes++);
		view.setmTouchedCell(seconds(2024, 2, 10));
		assertEquals(2024, view.getYear());
		assertEquals(2, view.getMonth());
		// The first touched day changes the month from the initial one, so the listener fires
		// once.
		assertEquals(1, changes);
		assertEquals(10, view.getmTouchedCell().getDayOfMonth());
		view.setmTouchedCell(seconds(2024, 2, 20));
		// A day in the same month does not fire it again.
		assertEquals(1, changes);

		// Feb 2024 starts on a Thursday, so the last cell (41) is a greyed day of March
		draw();
		// (650, 650) is column 650 / 100 = 6 and week row (650 - 100) / 100 = 5, so cell 5 * 7 + 6
		// = 41; down and up come at the same point 50 ms apart.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 650, 650, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 650, 650, 0));
		// Tapping that next-month day moves the view to month 3 and fires the listener a second
		// time.
		assertEquals(3, view.getMonth());
		assertEquals(2, changes);
	}
}
