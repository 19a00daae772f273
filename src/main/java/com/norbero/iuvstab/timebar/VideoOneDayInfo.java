/*
 * Holds the recorded segments of one channel on one day, ready for drawing on the time bar. The
 * date and device fields are plain values, and the segment list is filled by callers through
 * getSegments.
 */
package com.norbero.iuvstab.timebar;

import java.util.ArrayList;
import java.util.List;

/**
 * Recordings of one channel on one day: segments in seconds of the day, type 0 normal, 1 motion, 2 alarm.
 */
public class VideoOneDayInfo {
	private int dvrId;
	private int channel;
	private int year;
	private int month;
	private int day;
	/**
	 * getSegments returns this live list, so callers add to it directly. Nothing here sorts the
	 * segments, merges overlaps, or checks that start is at most end or that both lie within 0 to
	 * 86400.
	 */
	private List<Segment> segments = new ArrayList<Segment>();

	/**
	 * An immutable record. For example, new Segment(3600, 7200, 1) is motion recording from 01:00
	 * to 02:00.
	 */
	public static class Segment {
		public final int start, end, type;

		public Segment(int start, int end, int type) {
			this.start = start;
			this.end = end;
			this.type = type;
		}
	}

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

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public List<Segment> getSegments() {
		return segments;
	}
}
