/*
 * Plain holder for one channel's live settings form; channelName is null until set and the four
 * ints start at 0, the first entry of their spinners.
 */
package com.norbero.iuvstab.viewdata;

/**
 * Live (OSD) settings of one channel: name and spinner positions (live_position_arr_sel, conf_use_arr_sel).
 */
public class ConfLiveData {
	/**
	 * Stored as given, with no length or character check.
	 */
	private String channelName;
	private int position;
	private int covert;
	private int showTime;
	private int recordTime;

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getCovert() {
		return covert;
	}

	public void setCovert(int covert) {
		this.covert = covert;
	}

	public int getShowTime() {
		return showTime;
	}

	public void setShowTime(int showTime) {
		this.showTime = showTime;
	}

	public int getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(int recordTime) {
		this.recordTime = recordTime;
	}
}
