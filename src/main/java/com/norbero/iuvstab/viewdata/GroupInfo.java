/*
 * deviceName is fixed at construction; children are added through the list that getListChilds
 * returns, which has no setter, and favorite starts false.
 */
package com.norbero.iuvstab.viewdata;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of the expandable lists: a device, or the favourites.
 */
public class GroupInfo {
	private final String deviceName;
	private boolean favorite;
	private List<ChildInfo> listChilds = new ArrayList<ChildInfo>();

	public GroupInfo(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public List<ChildInfo> getListChilds() {
		return listChilds;
	}
}
