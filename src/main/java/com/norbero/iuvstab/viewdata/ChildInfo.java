/*
 * Plain holder filled by the database loaders; strings start as "" and ints as 0, so a fresh row
 * is channel 0 with no flags set.
 */
package com.norbero.iuvstab.viewdata;

import java.util.ArrayList;
import java.util.List;

/**
 * One row under a group: a device channel (channel counted from 0), or a folder of pictures or videos.
 */
public class ChildInfo {
	private String name = "";
	private String deviceName = "";
	private int channel;
	private String imageName = "";
	/**
	 * 1 marks a favourite channel and 0 a plain one, as DBhelperTest reads it.
	 */
	private int favoriteFlag;
	private int alarmoutFlag;
	/**
	 * No setter: loaders add to the returned list in place, and every caller sees the same
	 * instance.
	 */
	private List<MediaInfo> mediaInfoList = new ArrayList<MediaInfo>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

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

	public int getFavoriteFlag() {
		return favoriteFlag;
	}

	public void setFavoriteFlag(int favoriteFlag) {
		this.favoriteFlag = favoriteFlag;
	}

	public int getAlarmoutFlag() {
		return alarmoutFlag;
	}

	public void setAlarmoutFlag(int alarmoutFlag) {
		this.alarmoutFlag = alarmoutFlag;
	}

	public List<MediaInfo> getMediaInfoList() {
		return mediaInfoList;
	}
}
