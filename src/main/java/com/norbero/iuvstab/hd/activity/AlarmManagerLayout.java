/*
 * Lists each device from DevicesManager that has a push id and lets the user switch push alerts on
 * or off per device. The constructor builds the view and starts a timer whose ticks reach the
 * handler, which redraws the list so the login icons stay current. onResume must run before the
 * list draws: it fills the device names, builds the wait dialog the adapter reads, and registers a
 * receiver that shows that dialog during bind and unbind. Toggling a row's switch stores the new
 * state and starts PushRegisterIntentService; onStop and cancelRefreshConnStatusTimer undo the
 * receiver and the timer.
 */
package com.norbero.iuvstab.hd.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.norbero.iuvstab.R;
import com.norbero.iuvstab.customwidget.ProgressDialog;
import com.norbero.iuvstab.customwidget.Switch;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.service.PushRegisterIntentService;
import com.norbero.iuvstab.util.AppUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmManagerLayout extends LinearLayout {
	private static final String TAG = AlarmManagerLayout.class.getSimpleName();
	private Context mContext;
	private DevicesManager devManager;
	private ListView listView;
	private DeviceAdapter deviceAdapter;
	private Handler handler;
	/**
	 * Row positions index this list of device names, and each row looks its device up again by
	 * name on every draw.
	 */
	private List<String> groupList = new ArrayList<String>();
	private Timer refreshConnStatusTimer;
	private ProgressDialog mWaitDialog;
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private IntentFilter mIntentFilter;
	/**
	 * Keeps repeated onResume calls from registering the receiver twice; onStop clears it.
	 */
	private boolean isRegister = false;

	public AlarmManagerLayout(Context context) {
		super(context, null);
		LayoutInflater.from(context).inflate(R.layout.alarm_manager, this, true); 
		this.mContext = context;
		this.devManager = DevicesManager.getInstance(context);
		this.listView = (ListView) findViewById(R.id.alarmlistview);
		handler = new ProcessHandler(this);
		refreshConnStatusTimer = new Timer();
		// The first tick comes after 500 ms, then one every 1000 ms on the timer thread; it only
		// posts message 900, so the redraw runs on the handler's thread.
		refreshConnStatusTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				if (handler != null) {
					handler.sendEmptyMessage(900);
				}
			}
		}, 500, 1000);
	}

	public AlarmManagerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Rebuilds groupList from scratch; a device qualifies only if its push id is non-null,
	 * non-empty and not the literal text "null", the same test the switch listener repeats.
	 */
	private void getDevices() {
		groupList.clear();
		EyeHomeDevice[] device = devManager.getAllDevices();
		if (device != null) {
			for (int i = 0; i < device.length; i++) {
				if(device[i].getPushId() != null && !device[i].getPushId().equals("") 
						&& !device[i].getPushId().equals("null")) {
					groupList.add(device[i].getDeviceName());
				}
			}
		}
	}

	private void changeState() {
		if (deviceAdapter != null) {
			deviceAdapter.notifyDataSetChanged();
		}
	}

	class DeviceAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public DeviceAdapter(Context ctx) {
			super();
			mInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return groupList.size();
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not a device.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			ImageView devStatusImg;
			TextView deviceText;
			TextView deviceipText;
			Switch pushSwitcher;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.alarm_listview_item, null);
				holder = new ViewHolder();
				holder.devStatusImg = (ImageView) convertView.findViewById(R.id.device_status_img);
				holder.deviceText = (TextView) convertView.findViewById(R.id.alarm_device_name_text);
				holder.deviceipText = (TextView) convertView.findViewById(R.id.alarm_deviceip);
				holder.pushSwitcher = (Switch) convertView.findViewById(R.id.alarm_push_switch);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The position tag is how the shared listener finds this row's device; it is reset on
			// every bind because recycled views move between positions.
			holder.pushSwitcher.setTag(position);

			EyeHomeDevice homeDevice = devManager.getEyeHomeDeviceByDevName(groupList.get(position));
			holder.deviceText.setText(homeDevice.getDeviceName());
			String strIp = null;
			// Without DDNS the second line shows the stored IP; with DDNS it shows the push id
			// after the DDNS label.
			if (!homeDevice.isUseDDNSid()) {
				strIp = mContext.getString(R.string.login_ip) + ":"
						+ homeDevice.getDeviceIP();
			} else {
				strIp = mContext.getString(R.string.login_ddns_id)
						+ ":" + homeDevice.getPushId();
			}
			holder.deviceipText.setText(strIp);
			
			if (homeDevice.isLogined()) { // 当前设备的登录状态
				holder.devStatusImg
						.setBackgroundResource(R.drawable.list_device);
			} else {
				holder.devStatusImg
						.setBackgroundResource(R.drawable.list_device_off);
			}
			
			// The switch is synced only while no bind or unbind is pending and only when it
			// disagrees with the stored flag; the listener is removed first so setChecked does not
			// fire onCheckedChanged and start the service again.
			if(!mWaitDialog.isShowing() && holder.pushSwitcher.isChecked() != homeDevice.isUsedPush()) { // 当等待的过程中不刷新界面
				holder.pushSwitcher.setOnCheckedChangeListener(null);
				holder.pushSwitcher.setChecked(homeDevice.isUsedPush());
			}
			// Reattached on every bind, including when the sync is skipped, so a recycled switch
			// always reports to the listener.
			holder.pushSwitcher.setOnCheckedChangeListener(onCheckedChangeListener);
			return convertView;
		}
	}
	
	/**
	 * Shared by all rows. A device without a valid push id gets a toast and nothing is stored.
	 * Otherwise a change acts only when it differs from the stored flag, e.g. checking a row whose
	 * isUsedPush is already true does nothing; a real change updates the flag, saves 1 or 0 under
	 * the device's dvrId and starts PushRegisterIntentService with the enable or disable action.
	 */
	CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int position = (Integer) buttonView.getTag();
			EyeHomeDevice homeDevice = devManager.getEyeHomeDeviceByDevName(groupList.get(position));
			if(homeDevice.getPushId() == null || homeDevice.getPushId().equals("")
					|| homeDevice.getPushId().equals("null")) {
				Toast.makeText(mContext, R.string.push_id_error_msg, Toast.LENGTH_SHORT).show();
				return;
			}
			
			Intent intent = new Intent(mContext, PushRegisterIntentService.class);
			Bundle bundle = new Bundle();
			bundle.putString("pushid", homeDevice.getPushId());
			bundle.putString("devicename", homeDevice.getDeviceName());
			if (isChecked) {
				if (!homeDevice.isUsedPush()) {
					homeDevice.setUsedPush(true);
					AppUtil.saveDevicePushServiceStatus(mContext, 1, homeDevice.getDvrId());
					intent.putExtras(bundle);
					intent.setAction("com.raysharp.intent.action.ENABLE_DEVICE_PUSH");
					mContext.startService(intent);
				}
			} else {
				if (homeDevice.isUsedPush()) {
					homeDevice.setUsedPush(false);
					AppUtil.saveDevicePushServiceStatus(mContext, 0, homeDevice.getDvrId());
					// Disable requests carry del_flag false alongside the push id and device name.
					bundle.putBoolean("del_flag", false);
					intent.putExtras(bundle);
					intent.setAction("com.raysharp.intent.action.DISABLE_DEVICE_PUSH");
					mContext.startService(intent);
				}
			}
			
		}
	};
	
	private void checkPushStateAndShowDialog() {
	}
	
	/**
	 * Check the device to ensure it has the Google Play Services APK. If it doesn't, show a toast.
	 */
	private boolean checkPlayServices() {
	    // Any result other than SUCCESS shows a long toast and yields false.
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
	    boolean isGooglePlayServicesAvailable = true;
	    if (resultCode != ConnectionResult.SUCCESS) {

	        	Toast.makeText(mContext, R.string.no_play_services, Toast.LENGTH_LONG).show();
	            isGooglePlayServicesAvailable = false;
	    }
	    return isGooglePlayServicesAvailable;
	}
	
	/**
	 * Called by the host on each resume. The adapter is created once and reused. initWaitDialog
	 * runs before initBroadcastReceiver because the receiver shows and dismisses mWaitDialog, and
	 * getView reads it whenever the list draws.
	 */
	public void onResume() {

		if (deviceAdapter == null) {
			deviceAdapter = new DeviceAdapter(mContext);
		}
		listView.setAdapter(deviceAdapter);
		getDevices();
		changeState();
		
		checkPlayServices();
		checkPushStateAndShowDialog();
		initWaitDialog();
		initBroadcastReceiver();
	}
	
	/**
	 * A cancelled java.util.Timer cannot schedule again, so after this the list stops refreshing
	 * itself for the life of this view.
	 */
	public void cancelRefreshConnStatusTimer() {
		refreshConnStatusTimer.cancel();
	}
	
	public void setAddDevHandlerNull() {
		devManager.setAddDevHandler(null);
	}
	
	private void initBroadcastReceiver() {
		if (!isRegister) {
			mIntentFilter = new IntentFilter("com.raysharp.intent.action.DEVICE_BIND_START");
			mIntentFilter.addAction("com.raysharp.intent.action.DEVICE_BIND_END");
			mIntentFilter.addAction("com.raysharp.intent.action.DEVICE_UNBIND_START");
			mIntentFilter.addAction("com.raysharp.intent.action.DEVICE_UNBIND_END");
			mContext.registerReceiver(broadcastReceiver, mIntentFilter);
			isRegister = true;
		}
	}
	
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// START actions show the wait dialog and END actions dismiss it; while it shows,
			// getView leaves the switches as the user set them.
			if (intent.getAction().equals("com.raysharp.intent.action.DEVICE_BIND_START") || 
					intent.getAction().equals("com.raysharp.intent.action.DEVICE_UNBIND_START")) {
				mWaitDialog.show();
			}
			if (intent.getAction().equals("com.raysharp.intent.action.DEVICE_BIND_END")  || 
					intent.getAction().equals("com.raysharp.intent.action.DEVICE_UNBIND_END")) {
				mWaitDialog.dismiss();
			}
		}
	};
	
	/**
	 * Pairs with onResume: it unregisters the receiver and clears isRegister so the next onResume
	 * registers again.
	 */
	protected void onStop() {
		if(isRegister && broadcastReceiver != null) {
			isRegister = false;
			mContext.unregisterReceiver(broadcastReceiver);
		}
	}

	/**
	 * Static with a weak reference so queued timer messages do not keep the layout reachable; once
	 * it is collected, messages are dropped. Only what 900 triggers a redraw.
	 */
	static class ProcessHandler extends Handler {

        WeakReference<AlarmManagerLayout> mWeakReference;
        
        public ProcessHandler(AlarmManagerLayout alarmManagerActivity) {
        	mWeakReference = new WeakReference<AlarmManagerLayout>(alarmManagerActivity);
        }

		@Override
		public void handleMessage(Message msg) {
			AlarmManagerLayout mAlarmManagerLayout = mWeakReference.get();
			if (mAlarmManagerLayout != null) {
				switch (msg.what) {
				case 900:
					mAlarmManagerLayout.changeState();
					break;
				default:
					break;
				}
			}
		}
		
    };
    
	/**
	 * A new dialog is built on each onResume, replacing any earlier one.
	 */
	private void initWaitDialog() {
		mWaitDialog = new ProgressDialog(mContext);
		mWaitDialog.setMsgText(0);
	}
}
