/*
 * Background service that turns incoming push messages into system notifications for known devices
 * and reacts to network changes. onStartCommand routes each intent by action: GCM messages go
 * through progressTKMsg and other push messages through progressLTMsg. Both end in one of two
 * sendNotification overloads, which build the notification, record it in the shared
 * mNotificationInfoList and bump noticeIndex. Tapping a GCM-based notification sends this service
 * a PROGRESS_PLAY_ALARM_VIDEO intent, which progressPlayAlarmVideo forwards to the main activity.
 * Library setup in onCreate and teardown in onDestroy are each guarded by static flags in Intents,
 * so each runs once per process.
 */
package com.norbero.iuvstab.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.norbero.iuvstab.R;
import com.norbero.iuvstab.customwidget.Intents;
import com.norbero.iuvstab.db.ApplicationAttr;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.hd.activity.MainFragmentActivity;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.util.AppUtil;
import com.norbero.iuvstab.util.XmlUtil;
import com.norbero.iuvstab.viewdata.AlarmType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

public class NotificationService extends Service{

	private final String TAG = NotificationService.class.getSimpleName();
	private NotificationManager mNotificationManager;

	private ArrayList<AlarmType> mAlarmTypelList;
	private DevicesManager mDevicesManager;
	/**
	 * Both sendNotification overloads use this to turn event seconds into a Date; onCreate sets it
	 * to UTC.
	 */
	private Calendar mCalendar = Calendar.getInstance();
	/**
	 * Holds the last known connectivity, so progressNetConnectivityChange acts only on real
	 * transitions.
	 */
	private boolean isConnected = false;

	/**
	 * Added to R.drawable.icon to form each notification's id and PendingIntent request code. It
	 * is incremented after every posted notification so the ids stay distinct.
	 */
	private int noticeIndex = 0;
	
	@Override
	public void onCreate() {
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));//切换时区
		mAlarmTypelList = XmlUtil.readAlarmTypeXML(this); // 读取报警信息
		mDevicesManager = DevicesManager.getInstance(this);
		isConnected = AppUtil.checkAllNetWorkConnected(this);
		// isInitLib is static, so if another component already initialised the library and loaded
		// the devices, this service reuses that state instead of repeating it.
		if (!Intents.isInitLib) {
			AppUtil.init(this);
			AppUtil.loadAllDevicesFromDB(this);
			Intents.isInitLib = true;
		}
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
				progressTKMsg(intent);
			}

			if (action.equals("com.raysharp.intent.action.PROGRESS_LT_MSG")) {
				progressLTMsg(intent);
			}

			if (action
					.equals("com.raysharp.intent.action.PROGRESS_PLAY_ALARM_VIDEO")) {
				Bundle data = intent.getExtras();
				if (data != null) {
					String deviceName = data.getString("devicename");
					int channel = data.getInt("channel");
					long playTiem = data.getLong("play_tiem");
					progressPlayAlarmVideo(deviceName, channel, playTiem);
				}
			} else if (action
					.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				progressNetConnectivityChange();
			}
		}
		// With START_NOT_STICKY the system does not restart the service after killing it unless
		// intents are still pending.
		return START_NOT_STICKY;
	}
	

	private void progressNetConnectivityChange() {
		// On reconnect every device is logged in again; on disconnect they are logged out but kept
		// in the manager. Repeated broadcasts with an unchanged state do nothing.
		boolean isCurrConnected = AppUtil.checkAllNetWorkConnected(this);
		if (isConnected != isCurrConnected) {
			isConnected = isCurrConnected;
			if (isConnected) {
				mDevicesManager.loginAllDev(this);
			} else {
				mDevicesManager.logoutAllDevicesNoDel();
			}
		}
	}
	private void progressPlayAlarmVideo(String deviceName, int channel, long playTiem) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putBoolean("push", true);
		bundle.putString("devicename", deviceName);
		bundle.putInt("channel", channel);
		bundle.putBoolean("isPlayLive",true);
		intent.putExtras(bundle);
		// isOnStart is a static flag of MainFragmentActivity. When it is false the activity is
		// launched with the extras; otherwise the running activity receives them through the
		// PLAY_ALARM_VIDEO broadcast.
		if (!MainFragmentActivity.isOnStart) {
			intent.setClass(this, MainFragmentActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			// 主界面已启动，通过广播播放报警视频
			intent.setAction("com.raysharp.intent.action.PLAY_ALARM_VIDEO");
			sendBroadcast(intent);
		}
	}
	private void progressTKMsg(Intent intent) {
		Bundle extras = intent.getExtras();
		if (!extras.isEmpty()) {
			String uid = extras.getString("uid");
			if (uid == null || uid.equals("")) {
				return;
			}
			EyeHomeDevice eyeHomeDevice = mDevicesManager
					.getEyeHomeDeviceByPushID(uid);
			// A known device with push turned off is ignored. An unknown id still goes on, so
			// sendNotification can ask PushRegisterIntentService to disable push for it.
			if (eyeHomeDevice != null && !eyeHomeDevice.isUsedPush()) {
				return;
			}
			GoogleCloudMessaging gcm = GoogleCloudMessaging
					.getInstance(NotificationService.this);
			String messageType = gcm.getMessageType(intent);
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				String eventTypeStr = extras.getString("event_type");
				String event_time = extras.getString("event_time");
				// If event_type is missing or not numeric, event stays 0, which decodes to channel
				// 0 and alarm type 0.
				int event = 0;
				try {
					event = Integer.parseInt(eventTypeStr);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// event_type packs channel and alarm together. For example, 515 (0x0203) gives
				// channel 2 from bits 8-15 and event 3 from the low byte.
				int event_channel = getChannelIndexFromEventType(event);
				int event_type = getEventFromEventType(event);
				sendNotification(uid, event_channel, event_type, event_time);
			}
		}
	}
	private void progressLTMsg(Intent intent) {
		Bundle extras = intent.getExtras();
		if (!extras.isEmpty()) {
			String device_name = extras.getString("device_name");
			if (device_name == null || device_name.equals("")) {
				return;
			}
			EyeHomeDevice eyeHomeDevice = mDevicesManager
					.getEyeHomeDeviceByDevName(device_name);
			if (eyeHomeDevice == null) {
				return;
			}
			// Only devices whose P2P type is P2P_TYPE_LANGTAO take this path; messages for other
			// types are dropped.
			if (!(eyeHomeDevice.getP2pType() == ApplicationAttr.P2P_TYPE_LANGTAO)) {
				return;
			}
			String event_channel = extras.getString("event_channel");
			String event_type = extras.getString("event_type");
			String event_time = extras.getString("event_time");
			sendNotification(device_name, event_channel, event_type, event_time);
		}

	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		destoryAll();
		super.onDestroy();
	}
	
	/**
	 * Looks the device up by push id. An unknown id starts DISABLE_DEVICE_PUSH for that id.
	 * Otherwise a notification is built, and tapping it goes back to this service to open live
	 * video.
	 */
	private void sendNotification(String uid, int event_channel, int event_type,String event_time){
		EyeHomeDevice dev = mDevicesManager.getEyeHomeDeviceByPushID(uid);
		if(dev==null){
			Intent intent = new Intent(this, PushRegisterIntentService.class);
			Bundle data = new Bundle();
			data.putString("pushid", uid);
			intent.putExtras(data);
			intent.setAction("com.raysharp.intent.action.DISABLE_DEVICE_PUSH");
			startService(intent);
		} else {
			String deviceName = dev.getDeviceName();
			String titleStr = getString(R.string.alarm_content_head);
			// The title starts as the generic alarm heading. When event_type indexes the list, it
			// is replaced by the alarm type's Chinese or English name, chosen by
			// AppUtil.isLunarSetting.
			AlarmType alarmType = getAlarmType(event_type);
			if (alarmType != null) {
				if(AppUtil.isLunarSetting()){
					titleStr = alarmType.getZhName();
				} else {
					titleStr = alarmType.getEnName();
				}
			}
			Notification notification = new Notification(R.drawable.icon, titleStr, 0);
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.ledARGB = Color.BLUE;
			notification.ledOnMS = 5000;
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("push", true);
			bundle.putString("devicename", deviceName);
			DateFormat mAlarmDateFormat = new SimpleDateFormat("HH:mm dd/MM", Locale.getDefault());
			// 没有有效报警时间时不发通知
			try {
				// event_time is in seconds. An unparsable value throws into the empty catch below,
				// so no notification is posted and noticeIndex does not change.
				long time = Long.parseLong(event_time);
				mCalendar.setTimeInMillis(time * 1000);
				Date date = mCalendar.getTime();
				String dateStr = mAlarmDateFormat.format(date);
				bundle.putInt("channel", event_channel);
				int index = R.drawable.icon + noticeIndex;
				intent.putExtras(bundle);
				intent.setClass(this, NotificationService.class);
				intent.setAction("com.raysharp.intent.action.PROGRESS_PLAY_ALARM_VIDEO");
				// The distinct request code keeps FLAG_UPDATE_CURRENT from overwriting the extras
				// of earlier notifications that are still visible.
				PendingIntent pendingIntent = PendingIntent.getService(this, index, intent,PendingIntent.FLAG_UPDATE_CURRENT);
				StringBuffer stringBuffer = new StringBuffer();
				String tempDevName = deviceName;
				// Names over 15 characters are cut to their first 10 plus "..". A 16-character
				// name therefore shows as 12 characters, while names of 11 to 15 characters are
				// kept whole.
				if(tempDevName.length() > 15){
					tempDevName = tempDevName.substring(0,10) + "..";
				}
				stringBuffer.append(getString(R.string.alarm_device_name));
				stringBuffer.append(":");
				stringBuffer.append(tempDevName);
				stringBuffer.append(" " + getString(R.string.channel));
				// Channels are 0-based in the event but shown 1-based, so channel 2 reads as 3.
				stringBuffer.append(":" + (event_channel + 1));
				stringBuffer.append(" " + dateStr);
				notification.setLatestEventInfo(this, titleStr, stringBuffer.toString(),pendingIntent);
				mNotificationInfoList.add(new NotificationInfo(deviceName, index, event_channel));
				mNotificationManager.notify(deviceName, index, notification);
				noticeIndex ++;
			} catch (NumberFormatException e) {
			}
		}
	}
	
	/**
	 * Handles messages keyed by device name, and the unknown-device case sends that name as
	 * "pushid". A known device must be logged in, or nothing is shown. Unlike the other overload,
	 * an unparsable time still produces a notification with time 0, and tapping it opens
	 * MainFragmentActivity directly.
	 */
	private void sendNotification(String device_name, String event_channel,
			String event_type, String event_time) {
		EyeHomeDevice dev = mDevicesManager.getEyeHomeDeviceByDevName(device_name);
		if (dev == null) {
			Intent intent = new Intent(this, PushRegisterIntentService.class);
			Bundle data = new Bundle();
			data.putString("pushid", device_name);
			intent.putExtras(data);
			intent.setAction("com.raysharp.intent.action.DISABLE_DEVICE_PUSH");
			startService(intent);
		} else {
			if (dev.isLogined()) {
				// channel stays -1 when the extra is absent, which is displayed as channel 0.
				int channel = -1;
				if (event_channel != null) {
					channel = Integer.valueOf(event_channel);
				}
				String titleStr = getString(R.string.alarm_content_head);
				// event_type is a String here, so the lookup matches English or Chinese alarm
				// names rather than an index.
				AlarmType alarmType = getAlarmType(event_type);
				if (alarmType != null) {
					if(AppUtil.isLunarSetting()){
						titleStr = alarmType.getZhName();
					} else {
						titleStr = alarmType.getEnName();
					}
				}
				Notification notification = new Notification(R.drawable.icon, titleStr, 0);
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.defaults |= Notification.DEFAULT_LIGHTS;
				notification.ledARGB = Color.BLUE;
				notification.ledOnMS = 5000;
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("push", true);
				bundle.putString("devicename", device_name);
				bundle.putInt("channel", channel);
				long time = 0;
				try {
					time = Long.parseLong(event_time);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				mCalendar.setTimeInMillis(time * 1000);
				Date date = mCalendar.getTime();
				DateFormat mAlarmDateFormat = new SimpleDateFormat("HH:mm dd/MM", Locale.getDefault());
				String dateStr = mAlarmDateFormat.format(date);
				intent.putExtras(bundle);
				intent.setClass(this, MainFragmentActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				int index = R.drawable.icon + noticeIndex;
				PendingIntent pendingIntent = PendingIntent.getActivity(
						this, index, intent,PendingIntent.FLAG_UPDATE_CURRENT);
				StringBuffer stringBuffer = new StringBuffer();
				String tempDevName = device_name;
				if(tempDevName.length() > 15){
					tempDevName = tempDevName.substring(0,10) + "..";
				}
				stringBuffer.append(getString(R.string.alarm_device_name));
				stringBuffer.append(":");
				stringBuffer.append(tempDevName);
				stringBuffer.append(" " + getString(R.string.channel));
				stringBuffer.append(":" + (channel + 1));
				stringBuffer.append(" " + dateStr);
				notification.setLatestEventInfo(this, titleStr,stringBuffer.toString(), pendingIntent);
				mNotificationInfoList.add(new NotificationInfo(device_name, index, channel));
				mNotificationManager.notify(device_name , index, notification);
				// When the app is in the foreground and not on the live view, the alarm also goes
				// out as SHOW_ALARM_DIALOG. PushRegisterBroadcastReceiver turns that into a
				// PromptDialog, and alarmindex carries the notification id.
				if (!MainFragmentActivity.isOnLive
						&& !AppUtil
								.isApplicationBroughtToBackground(getApplicationContext())) {
					Intent boardcastIntent = new Intent();
					boardcastIntent.setAction("com.raysharp.intent.action.SHOW_ALARM_DIALOG");
					Bundle data = new Bundle();
					data.putString("devicename", device_name);
					data.putString("alarm_type", titleStr);
					data.putInt("channel", channel);
					data.putString("msg", stringBuffer.toString());
					data.putInt("alarmindex", index);
					boardcastIntent.putExtras(data);
					sendBroadcast(boardcastIntent);
				}
				noticeIndex ++;
			}
		}
	}
	/**
	 * Negative values return -1; otherwise bits 8-15 give the channel, so 0x0100 yields 1.
	 */
	int getChannelIndexFromEventType(int eventType) {
		if(eventType < 0) return -1;
        return (eventType >> 8) & 0xff;
    }

	/**
	 * The low byte is the alarm type index used by getAlarmType; negative values give -1.
	 */
	int getEventFromEventType(int eventType){
		if(eventType < 0) return -1;
		return eventType & 0xff;
	}
	
	private AlarmType getAlarmType(int event_type) {
		AlarmType alarmType = null;
		int size = mAlarmTypelList.size();
		// Returns null when the index is past the end of the list.
		if (event_type < size) {
			alarmType = mAlarmTypelList.get(event_type);
		}
		return alarmType;
	}

	private AlarmType getAlarmType(String name) {
		int size = mAlarmTypelList.size();
		AlarmType alarmType = null;
		for (int i = 0; i < size; i++) {
			alarmType = mAlarmTypelList.get(i);
			// The first entry whose English or Chinese name equals name is returned; null comes
			// back when none matches.
			if (name.equals(alarmType.getEnName())
					|| name.equals(alarmType.getZhName())) {
				return alarmType;
			}
		}
		return null;
	}
	/**
	 * isDeInitLib is static, so teardown runs once even if onDestroy is called again. It
	 * deinitialises P2P, destroys the database helper, destroys all SCDevice connections and
	 * clears the device list.
	 */
	private void destoryAll() {
		// 避免多次调用此方法
		if (!Intents.isDeInitLib) {
			SCDevice.getInstance().deInitP2P();
			DBhelper.getInstance(this).destroy();
			SCDevice.getInstance().destroyAll();
			mDevicesManager.deleteAllDevices();
			Intents.isDeInitLib = true;
		}
	}
	
	/**
	 * Static record of every notification posted by either overload, appended in posting order;
	 * nothing in this class removes entries.
	 */
	public static LinkedList<NotificationInfo> mNotificationInfoList = new LinkedList<NotificationInfo>();
	
	/**
	 * Pairs a posted notification's id (alarmIndex) with its channel and its device name, which is
	 * also the notification's tag.
	 */
	public class NotificationInfo{
		public String deviceName;
		public int alarmIndex;
		public int channel;
		public NotificationInfo(String deviceName,int alarmIndex,int channel){
			this.deviceName = deviceName;
			this.alarmIndex = alarmIndex;
			this.channel = channel;
		}
	}
}
