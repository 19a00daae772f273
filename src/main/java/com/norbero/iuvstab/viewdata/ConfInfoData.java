/*
 * Plain holder of seven strings for the device information page. Every field is null until set,
 * unlike the "" defaults of ChildInfo, so a reader that shows them must handle null. Setters store
 * what they get without checks.
 */
package com.norbero.iuvstab.viewdata;

/**
 * Device information shown (read only) by ConfInfoLayout.
 */
public class ConfInfoData {
	private String deviceName;
	private String deviceId;
	private String deviceType;
	private String hardwareVer;
	private String softwareVer;
	private String ieClientVer;
	/**
	 * Kept as a plain string; nothing here parses or checks its format.
	 */
	private String macAddr;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getHardwareVer() {
		return hardwareVer;
	}

	public void setHardwareVer(String hardwareVer) {
		this.hardwareVer = hardwareVer;
	}

	public String getSoftwareVer() {
		return softwareVer;
	}

	public void setSoftwareVer(String softwareVer) {
		this.softwareVer = softwareVer;
	}

	public String getIeClientVer() {
		return ieClientVer;
	}

	public void setIeClientVer(String ieClientVer) {
		this.ieClientVer = ieClientVer;
	}

	public String getMacAddr() {
		return macAddr;
	}

	public void setMacAddr(String macAddr) {
		this.macAddr = macAddr;
	}
}
