/*
 * Plain holder of one device's network form. Only type and upnp are numbers; ports and addresses
 * stay as the entered text, so nothing here checks that a port lies within 0 to 65535 or that an
 * address is well formed. All strings are null until set.
 */
package com.norbero.iuvstab.viewdata;

/**
 * Network settings of a device: type and UPnP as spinner positions, the rest as entered.
 */
public class ConfNetworkData {
	/**
	 * 0 until set, the first entry of the type spinner.
	 */
	private int type;
	private String clientPort;
	private String httpPort;
	private String mobilePort;
	private String ip;
	private String mask;
	private String gateway;
	private String dns1;
	private String dns2;
	/**
	 * A spinner position as well, so 0 is the first entry and not necessarily off.
	 */
	private int upnp;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getClientPort() {
		return clientPort;
	}

	public void setClientPort(String clientPort) {
		this.clientPort = clientPort;
	}

	public String getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(String httpPort) {
		this.httpPort = httpPort;
	}

	public String getMobilePort() {
		return mobilePort;
	}

	public void setMobilePort(String mobilePort) {
		this.mobilePort = mobilePort;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getMask() {
		return mask;
	}

	public void setMask(String mask) {
		this.mask = mask;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public String getDns1() {
		return dns1;
	}

	public void setDns1(String dns1) {
		this.dns1 = dns1;
	}

	public String getDns2() {
		return dns2;
	}

	public void setDns2(String dns2) {
		this.dns2 = dns2;
	}

	public int getUpnp() {
		return upnp;
	}

	public void setUpnp(int upnp) {
		this.upnp = upnp;
	}
}
