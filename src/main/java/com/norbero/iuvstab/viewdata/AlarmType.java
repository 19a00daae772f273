/*
 * Holds the two names of one alarm type; both start as "" but a setter may store null, as XmlUtil
 * does for a missing attribute.
 */
package com.norbero.iuvstab.viewdata;

/**
 * Name of one push alarm type; its index in the list read from the alarm type XML is the event type.
 */
public class AlarmType {
	private String zhName = "";
	private String enName = "";

	public String getZhName() {
		return zhName;
	}

	public void setZhName(String zhName) {
		this.zhName = zhName;
	}

	public String getEnName() {
		return enName;
	}

	public void setEnName(String enName) {
		this.enName = enName;
	}
}
