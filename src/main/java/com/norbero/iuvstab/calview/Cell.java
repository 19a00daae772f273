/*
 * Holds the date of one grid day, which never changes, and a mutable Rect that CalendarView fills
 * in onDraw and reads back to hit-test taps.
 */
package com.norbero.iuvstab.calview;

import android.graphics.Rect;

/**
 * One day of the month grid (month 1-based) and, once drawn, its place in the grid.
 */
public class Cell {
	private final int year, month, day;
	final Rect bounds = new Rect();

	public Cell(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDayOfMonth() {
		return day;
	}

	boolean isDay(int year, int month, int day) {
		return this.year == year && this.month == month && this.day == day;
	}
}
