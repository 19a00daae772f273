/*
 * Plain mutable state of one video window, with no validation or locking of its own. A fresh
 * object has every boolean false, all ints 0 apart from playSpeedIndex, and deviceName "". The
 * dvrId, channel and flag values are what DataObserver callbacks carry, so they are what ties an
 * incoming frame or event to this window.
 */
package com.norbero.iuvstab.viewdata;

/**
 * Play state of one video window; flag identifies its play session in observer callbacks.
 */
public class PlayVideoData {
	/**
	 * dvrId and channel pick the device channel; the same two values come back in every
	 * DataObserver callback.
	 */
	private int dvrId;
	private int channel;
	private String deviceName = "";
	/**
	 * A long, matching the flag argument of DataObserver.
	 */
	private long flag;
	/**
	 * 0 by default, the main stream under DevAbility's numbering; bit streamType of the device's
	 * mask tells whether any other type is offered.
	 */
	private int streamType;
	/**
	 * Starts at index 4, not 0, so the default speed is the fifth entry of whatever speed list the
	 * caller indexes.
	 */
	private int playSpeedIndex = 4;
	private boolean used;
	private boolean played;
	private boolean pause;
	private boolean stop;
	private boolean openAudio;
	private boolean singleFrame;
	private boolean dragingTimeBar;
	private boolean notOnlyShowTime;
	/**
	 * All 0 until set; a day of 0 is not a calendar day, so a fresh object carries no valid date.
	 */
	private int year;
	private int month;
	private int day;
	private int oldYear;
	private int oldMonth;
	private int oldDay;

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

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public long getFlag() {
		return flag;
	}

	public void setFlag(long flag) {
		this.flag = flag;
	}

	public int getStreamType() {
		return streamType;
	}

	public void setStreamType(int streamType) {
		this.streamType = streamType;
	}

	public int getPlaySpeedIndex() {
		return playSpeedIndex;
	}

	public void setPlaySpeedIndex(int playSpeedIndex) {
		this.playSpeedIndex = playSpeedIndex;
	}

	public boolean isUsed() {
		return used;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	public boolean isPlayed() {
		return played;
	}

	public void setPlayed(boolean played) {
		this.played = played;
	}

	public boolean isPause() {
		return pause;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public boolean isOpenAudio() {
		return openAudio;
	}

	public void setOpenAudio(boolean openAudio) {
		this.openAudio = openAudio;
	}

	public boolean isSingleFrame() {
		return singleFrame;
	}

	public void setSingleFrame(boolean singleFrame) {
		this.singleFrame = singleFrame;
	}

	public boolean isDragingTimeBar() {
		return dragingTimeBar;
	}

	public void setDragingTimeBar(boolean dragingTimeBar) {
		this.dragingTimeBar = dragingTimeBar;
	}

	public boolean isNotOnlyShowTime() {
		return notOnlyShowTime;
	}

	public void setNotOnlyShowTime(boolean notOnlyShowTime) {
		this.notOnlyShowTime = notOnlyShowTime;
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

	public void setOldYear(int oldYear) {
		this.oldYear = oldYear;
	}

	public void setOldMonth(int oldMonth) {
		this.oldMonth = oldMonth;
	}

	public void setOldDay(int oldDay) {
		this.oldDay = oldDay;
	}
}
