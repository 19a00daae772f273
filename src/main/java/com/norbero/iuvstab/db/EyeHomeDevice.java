package com.norbero.iuvstab.db;

import com.norbero.iuvstab.network.UserRightParam;
import com.norbero.iuvstab.viewdata.DevAbility;
import com.norbero.iuvstab.viewdata.LoginRsp;
import com.norbero.iuvstab.viewdata.RemoteChnStatusRptData;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds connection settings and live login state for one device; serializable and cloneable.
 */
public class EyeHomeDevice implements Cloneable, Serializable {
	/**
	 * Fixed so instances serialized before a field change can still be read; changing it makes
	 * earlier serialized copies fail with InvalidClassException.
	 */
	public static final long serialVersionUID = 123456789L;
	
	private LoginRsp loginRsp;

	//数据库数据
	private int dvrId = 0; // 设备ID
	/**
	 * String fields start as "" rather than null, so callers may compare them without a null check
	 * unless a setter stores null.
	 */
	private String deviceName = ""; // 设备名称
	private String deviceIP = "";   // 设备IP
	private int devicePort = 0; // 设备Port
	private int p2pLocalPort = 0; // P2P本地端口（绑定P2P后的端口）
	private String usrName = "";   // 用户名
	private String usrPassword = "";  // 密码
	private int channelNum = 0; // 通道数
	// 附加属性
	private String ddnsid = "";  // DDNS ID
	private boolean isUseDDNSid = false; // 是否是DDNS ID
	private boolean logined = false;   // 当前设备是否登陆成功，default:false
	private int loginType = 0; // 0:RM, 1:P2P
	private int connectCount = 0; // 登录失败次数，在重连一定次数后，界面上标志为断线（连接失败）
	private int deviceType = 0; // 设备类型，iDVR:1，录像机:2
	/**
	 * Starts at -1, outside the 0 to 3 range listed on getConnectStatus.
	 */
	private int connectStatus = -1; // 多端联动状态
	private DevAbility devAbility;
	private UserRightParam usrRight = null;
	private int p2pType = -1; // p2p 线路，正值为使用转发线路方式，负值为直连
	
	private boolean isUsedPush = false; // 标志该设备是否已经开启推送通知服务
	private String pushId = ""; // 记录该设备在RM平台上注册的推送ID
	private int connectionStart = -1; // 根据是否直连获取的RM平台返回对应的标志值
	private int portMapping = -1; // 根据是否直连获取的RM平台返回对应的标志值
	
	// 标志P2P连接第三方服务断开连接的原因,大于0表示断开
	private int p2pConnectStatus = -1;
	private boolean isLoginThreadRunning = false; //标志EyeHomeDeviceLoginThread联网线程是否运行
	private boolean isLoginThreadStop = false;
	private boolean isResetPort = false;
	
	// 标志更新的字段
	private long flag = 0;
	
	/**
	 * Starts empty, never null, until setChnStatusList stores something else.
	 */
	private ArrayList<RemoteChnStatusRptData> chnStatusList = new ArrayList<RemoteChnStatusRptData>();
	
	public EyeHomeDevice() {

	}

	public LoginRsp getLoginRsp() {
		return loginRsp;
	}

	public void setLoginRsp(LoginRsp loginRsp) {
		this.loginRsp = loginRsp;
	}

	/**
	 * 获得设备名
	 * 
	 * @return 设备名
	 */
	public synchronized String getDeviceName() {
		return deviceName;
	}

	/**
	 * 设置设备名
	 * 
	 * @param deviceName
	 *            设备名
	 */
	public synchronized void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * 获取设备IP，存储的IP
	 * 
	 * @return 设备IP
	 */
	public synchronized String getDeviceIP() {
		return deviceIP;
	}

	/**
	 * 设置设备IP
	 * 
	 * @param deviceIP
	 *            设备IP
	 */
	public synchronized void setDeviceIP(String deviceIP) {
		this.deviceIP = deviceIP;
	}

	/**
	 * 获取设备端口
	 * 
	 * @return 设备端口
	 */
	public synchronized int getDevicePort() {
		return devicePort;
	}

	/**
	 * 设置设备端口
	 * 
	 * @param devicePort
	 *            设备端口
	 */
	public synchronized void setDevicePort(int devicePort) {
		this.devicePort = devicePort;
	}

	public int getP2pLocalPort() {
		return p2pLocalPort;
	}

	public void setP2pLocalPort(int p2pLocalPort) {
		this.p2pLocalPort = p2pLocalPort;
	}

	/**
	 * 获取用户名
	 * 
	 * @return 用户名
	 */
	public synchronized String getUsrName() {
		return usrName;
	}

	/**
	 * 设置用户名
	 * 
	 * @param usrName
	 *            用户名
	 */
	public synchronized void setUsrName(String usrName) {
		this.usrName = usrName;
	}

	/**
	 * 获取用户密码
	 * 
	 * @return 密码
	 */
	public synchronized String getUsrPassword() {
		return this.usrPassword;
	}

	/**
	 * 设置密码
	 * 
	 * @param usrPassword
	 *            密码
	 */
	public synchronized void setUsrPassword(String usrPassword) {
		this.usrPassword = usrPassword;
	}

	/**
	 * 获得当前设备通道数
	 * 
	 * @return 通道数
	 */
	public synchronized int getChannelNum() {
		return channelNum;
	}

	/**
	 * 设置设备通道
	 * 
	 * @param channelNum
	 *            通道数
	 */
	public void setChannelNum(int channelNum) {
		this.channelNum = channelNum;
	}

	/**
	 * 获取设备ID
	 * 
	 * @return 设备ID
	 */
	public int getDvrId() {
		return dvrId;
	}

	/**
	 * 设置设备ID
	 * 
	 * @param dvrId
	 *            设备ID，
	 */
	public void setDvrId(int dvrId) {
		this.dvrId = dvrId;
	}

	/**
	 * 获取设备登录状态
	 * 
	 * @return true：登陆成功；false：没有登陆成功
	 */
	public synchronized boolean isLogined() {
		return logined;
	}

	/**
	 * 设置设备登录状态
	 * 
	 * @param logined
	 *            true：登陆成功；false：没有登陆成功
	 */
	public synchronized void setLogined(boolean logined) {
		this.logined = logined;
	}

	/**
	 * 获取设备的DDNS ID
	 * 
	 * @return DDNS ID
	 */
	public synchronized String getDdnsid() {
		return ddnsid;
	}

	/**
	 * 设置设备的DDNS ID
	 * 
	 * @param ddnsid
	 *            设备DDNS域名
	 */
	public synchronized void setDdnsid(String ddnsid) {
		this.ddnsid = ddnsid;
	}

	/**
	 * 获取是否使用DDNS ID
	 * 
	 * @return true:是；false:否
	 */
	public synchronized boolean isUseDDNSid() {
		return isUseDDNSid;
	}

	/**
	 * 设置是否使用DDNS ID
	 * 
	 * @param isUseDDNSid
	 *            true:使用；false:不使用
	 */
	public synchronized void setUseDDNSid(boolean isUseDDNSid) {
		this.isUseDDNSid = isUseDDNSid;
	}

	/**
	 * 获取用户权限
	 * 
	 * @return 用户权限
	 */
	public UserRightParam getUsrRight() {
		return usrRight;
	}

	/**
	 * 设置用户权限
	 * 
	 * @param usrRight
	 *            用户权限
	 */
	public void setUsrRight(UserRightParam usrRight) {
		this.usrRight = usrRight;
	}

	/**
	 * 获取登录类型 0：直连，1：P2P
	 * 
	 * @return loginType 直连或者P2P
	 */
	public int getLoginType() {
		return loginType;
	}

	/**
	 * 设定登录类型
	 * 
	 * @param loginType
	 *            登录类型
	 */
	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	/**
	 * 获取多端联动状态，0-》不使用，1-》新建，2-》等待分享，3-》分享成功
	 * 
	 * @return 多端联动状态
	 */
	public int getConnectStatus() {
		return connectStatus;
	}

	/**
	 * 设置多断联动状态
	 * 
	 * @param status
	 *            多段联动状态
	 */
	public void setConnectStatus(int status) {
		this.connectStatus = status;
	}

	/**
	 * 获取登录失败次数
	 * 
	 * @return int 登陆失败次数
	 */
	public int getConnectCount() {
		return connectCount;
	}

	/**
	 * 设置连接失败次数
	 * 
	 * @param count
	 *            连接失败次数
	 */
	public void setConnectCount(int count) {
		connectCount = count;
	}

	public int getP2pType() {
		return p2pType;
	}

	public void setP2pType(int p2pType) {
		this.p2pType = p2pType;
	}

	/**
	 * 返回设备是否成功注册推送功能
	 * 
	 * @return 返回设备是否开启远程推送功能 true:开启 false：关闭
	 */
	public boolean isUsedPush() {
		return isUsedPush;
	}

	/**
	 * 设定该设备开启推送功能的标志位
	 * 
	 * @param isUsedPush
	 *            是否开启推送功能
	 */
	public void setUsedPush(boolean isUsedPush) {
		this.isUsedPush = isUsedPush;
	}

	/**
	 * 获得设备在rm上注册生成的pushid
	 * 
	 * @return 设备在rm服务器上注册的pushid
	 */
	public String getPushId() {
		return pushId;
	}

	/**
	 * 设定设备在rm上注册生成的pushid
	 * 
	 * @param pushId
	 *            在rm上注册生成的pushid
	 */
	public void setPushId(String pushId) {
		this.pushId = pushId;
	}

	/**
	 * 获得获得连接状态的标志值
	 * 
	 * @return 登陆下综合连接状态
	 */
	public int getConnectionStart() {
		return connectionStart;
	}

	/**
	 * 设定连接状态的标志值
	 * 
	 * @param connectionStart
	 *            登陆下综合连接状态
	 */
	public void setConnectionStart(int connectionStart) {
		this.connectionStart = connectionStart;
	}

	/**
	 * 获取端口映射的标志值
	 * 
	 * @return 端口映射标志值
	 */
	public int getPortMapping() {
		return portMapping;
	}

	/**
	 * 设定端口映射标志值
	 * 
	 * @param portMapping
	 *            端口映射标志值
	 */
	public void setPortMapping(int portMapping) {
		this.portMapping = portMapping;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public int getP2pConnectStatus() {
		return p2pConnectStatus;
	}

	public void setP2pConnectStatus(int p2pConnectStatus) {
		this.p2pConnectStatus = p2pConnectStatus;
	}

	public boolean isLoginThreadRunning() {
		return isLoginThreadRunning;
	}

	public void setLoginThreadRunning(boolean isLoginThreadRunning) {
		this.isLoginThreadRunning = isLoginThreadRunning;
	}

	public boolean isLoginThreadStop() {
		return isLoginThreadStop;
	}

	public void setLoginThreadStop(boolean isLoginThreadStop) {
		this.isLoginThreadStop = isLoginThreadStop;
	}

	public boolean isResetPort() {
		return isResetPort;
	}

	public void setResetPort(boolean isResetPort) {
		this.isResetPort = isResetPort;
	}

	public long getFlag() {
		return flag;
	}

	public void setFlag(long flag) {
		this.flag = flag;
	}
	
	/**
	 * Returns the live list, not a copy; changes made by the caller are seen by this device and by
	 * any clone made from it.
	 */
	public ArrayList<RemoteChnStatusRptData> getChnStatusList() {
		return chnStatusList;
	}

	/**
	 * Stores the caller's list by reference; later changes to it show through here.
	 */
	public void setChnStatusList(ArrayList<RemoteChnStatusRptData> chnStatusList) {
		this.chnStatusList = chnStatusList;
	}
	
	/**
	 * clone 当前实例
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy: primitives and strings are duplicated, but loginRsp,
		// devAbility, usrRight and chnStatusList stay shared with the original. Because this class
		// implements Cloneable, the declared exception is never thrown here.
		return super.clone();
	}

	public DevAbility getDevAbility() {
		return devAbility;
	}

	public void setDevAbility(DevAbility devAbility) {
		this.devAbility = devAbility;
	}
}
