/*
 * Lists every stored device and keeps their online icons current while the page is active.
 * onResume reloads mDevices, which DeviceAdapter reads on every call, and starts a timer that only
 * posts to localHandler. The redraw then rereads each device's login state. onStop cancels the
 * timer. A tap checks the device's login state before notifying the owner.
 */
package com.norbero.iuvstab.hd.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists the devices to configure, with their online state refreshed every second while shown.
 * Tapping a logged-in device sends 908 with its "devicename" to the owner's handler.
 */
public class ConfSelDeviceLayout extends LinearLayout {
	private Context mContext;
	private Handler mHandler;
	private DevicesManager mDevManager;
	/**
	 * Starts empty, so the list has no rows before onResume; a null from getAllDevices is also
	 * replaced by an empty array.
	 */
	private EyeHomeDevice[] mDevices = new EyeHomeDevice[0];
	private DeviceAdapter mDeviceAdapter;
	private Timer mRefreshTimer;

	// Redraws the list on this thread; the timer only posts to it.
	private final Handler localHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mDeviceAdapter.notifyDataSetChanged();
		}
	};

	public ConfSelDeviceLayout(Context context, Handler handler) {
		super(context, null);
		LayoutInflater.from(context).inflate(R.layout.devicemanager, this, true);
		mContext = context;
		mHandler = handler;
		mDevManager = DevicesManager.getInstance(context);
		mDeviceAdapter = new DeviceAdapter();
		ListView listView = (ListView) findViewById(R.id.devicelistview);
		listView.setAdapter(mDeviceAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes mDevices directly, as DeviceAdapter does.
				EyeHomeDevice dev = mDevices[position];
				if (!dev.isLogined()) {
					Toast.makeText(mContext, R.string.connect_fail, Toast.LENGTH_SHORT).show();
				} else if (mHandler != null) {
					Message msg = mHandler.obtainMessage(908);
					msg.getData().putString("devicename", dev.getDeviceName());
					mHandler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * Reloads the devices and starts the refresh of their online state (a new timer each time).
	 */
	public void onResume() {
		EyeHomeDevice[] devices = mDevManager.getAllDevices();
		mDevices = devices == null ? new EyeHomeDevice[0] : devices;
		mDeviceAdapter.notifyDataSetChanged();
		// Cancelling first keeps a single timer running, even when onResume is called again
		// without onStop.
		onStop();
		// A daemon timer does not keep the process alive. The first post comes after 1 s, then one
		// every 1 s.
		mRefreshTimer = new Timer(true);
		mRefreshTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				localHandler.sendEmptyMessage(900);
			}
		}, 1000, 1000);
	}

	public void onStop() {
		if (mRefreshTimer != null) {
			mRefreshTimer.cancel();
			mRefreshTimer = null;
		}
	}

	class DeviceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mDevices.length;
		}

		@Override
		public Object getItem(int position) {
			return mDevices[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and every field is set again below, so no old values
			// remain.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.multiselect_listview_item, null);
			}
			// A device using a DDNS id shows that id and an empty port; otherwise it shows its IP
			// and port. The icon follows isLogined at each redraw.
			EyeHomeDevice dev = mDevices[position];
			((TextView) convertView.findViewById(R.id.multiselect_listview_name_text)).setText(dev.getDeviceName());
			((TextView) convertView.findViewById(R.id.multiselect_listview_deviceip))
					.setText(dev.isUseDDNSid() ? dev.getDdnsid() : dev.getDeviceIP());
			((TextView) convertView.findViewById(R.id.multiselect_listview_deviceport))
					.setText(dev.isUseDDNSid() ? "" : String.valueOf(dev.getDevicePort()));
			((ImageView) convertView.findViewById(R.id.multiselect_listview_img))
					.setImageResource(dev.isLogined() ? R.drawable.list_device : R.drawable.list_device_off);
			return convertView;
		}
	}
}
