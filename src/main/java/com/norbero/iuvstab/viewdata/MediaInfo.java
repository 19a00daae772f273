/*
 * One row of the picture or video lists; strings start as "". A video row carries both its video
 * name and a thumbnail in imageName, as DBhelperTest saves them.
 */
package com.norbero.iuvstab.viewdata;

/**
 * One snapshot or recorded video file of a device channel; file names are relative to the snapshot and record folders.
 */
public class MediaInfo {
	private String deviceName = "";
	private int channel;
	private String imageName = "";
	private String videoName = "";
	/**
	 * Selection mark for the list, false in a new object; nothing here clears it.
	 */
	private boolean select;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
