/*
 * Plain holder of one month search answer for a device channel.
 */
package com.norbero.iuvstab.viewdata;

/**
 * Result of a month search: bit d-1 of days is set when day d has recordings.
 */
public class SearchDeviceDaysData {
	private int dvrId;
	private int channel;
	private int year;
	private int month;
	/**
	 * Test day d with (days >> (d - 1)) & 1: days = 5 (binary 101) marks days 1 and 3; day 31 uses
	 * bit 30, so the sign bit is never needed.
	 */
	private int days;

	public int getDvrId() {
		return dvrId;
	}

	public void setDvrId(int dvrId) {
		this.dvrId = dvrId;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}
}
