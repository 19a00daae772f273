/*
 * Shows a device configuration menu as a list whose entries are string resource ids. onResume
 * takes the device name from the bundle and looks the device up. For device type 1 it has SCDevice
 * set up the channel status, then it rebuilds the menu with a single IO settings entry. Tapping
 * that entry sends message 801, carrying the device name, to the handler supplied by the host.
 */
package com.norbero.iuvstab.hd.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class RemoteSettingConfigurationLayout extends LinearLayout {
	private static final String TAG = RemoteSettingConfigurationLayout.class.getSimpleName();
	private int mDevType = -1;
	
	private Handler mHandler;
	private Context mContext;
	private ConfMenuAdapter mConfMenuAdapter;

	private DevicesManager mDevManager;
	private SCDevice mSCDevice;
	private EyeHomeDevice mCurrEyeHomeDevice;

	private String mCurrDeviceName;
	
	/**
	 * The adapter reads both the label and the row's view id from this list, so the menu has no
	 * rows until onResume receives a bundle.
	 */
	private List<Integer> listText = new ArrayList<Integer>();
	
	public RemoteSettingConfigurationLayout(Context context, Handler handler) {
		super(context, null);

		LayoutInflater.from(context).inflate(R.layout.menu, this, true);

		mContext = context;
		mHandler = handler;
		
		if (mDevManager == null) {
			mDevManager = DevicesManager.getInstance(mContext);
		}
		
		if (mSCDevice == null) {
			mSCDevice = SCDevice.getInstance();
		}

		initView();
	}

	public RemoteSettingConfigurationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void onResume(Bundle data){
		if(data != null) {
			mCurrDeviceName = data.getString("devicename");
			mCurrEyeHomeDevice = mDevManager.getEyeHomeDeviceByDevName(mCurrDeviceName);
			// The device must have a login response, both for the type lookup and for the channel
			// count; otherwise mDevType keeps its earlier value.
			if(mCurrEyeHomeDevice != null && mCurrEyeHomeDevice.getLoginRsp() != null) {
				mDevType = AppUtil.getDeviceType(mCurrEyeHomeDevice);
				if(mDevType == 1){
					mSCDevice.initChanneslStatus(mCurrEyeHomeDevice.getDvrId(), mCurrEyeHomeDevice.getLoginRsp().getChannelNum());
				}
			}
			
			
			// Clearing before adding stops entries from earlier resumes from piling up.
			listText.clear();
			listText.add(R.string.remote_io_setting);
			mConfMenuAdapter.notifyDataSetChanged();	
		}
	}

	private void initView() {
		ListView listView = (ListView) findViewById(R.id.mainmenulistview);
		
		mConfMenuAdapter = new ConfMenuAdapter(mContext);
		listView.setAdapter(mConfMenuAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Without a handler, or for a device the manager does not know, clicks do nothing.
				if (mHandler != null && mCurrEyeHomeDevice != null) {
					Message msg = mHandler.obtainMessage();
					mCurrEyeHomeDevice.getDevAbility();
					Bundle data = new Bundle();
					data.putString("devicename", mCurrDeviceName);
					// each row's view id is the string resource of its menu entry
					switch (v.getId()) {
						case R.string.remote_io_setting:
							// The host handler receives code 801 with a bundle under the key
							// devicename, the same key onResume reads.
							msg.what = 801;
							msg.setData(data);
							mHandler.sendMessage(msg);
							break;
						default:
							break;
					}
				}
			}
		
		});
	}
	
	class ConfMenuAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ConfMenuAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return listText.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the resource id; the click listener identifies entries by
			// the row's view id.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent){

			 ViewHolder holder;

			 if(convertView == null){
			  	convertView = mInflater.inflate(R.layout.menulist,null);

				holder = new ViewHolder();
				holder.menuIcon = (ImageView)convertView.findViewById(R.id.icon);
				holder.menuText = (TextView)convertView.findViewById(R.id.text);

			 	// Rows show text only, and the icon hidden at first inflation stays hidden when
			 	// the row is recycled.
			 	holder.menuIcon.setVisibility(View.GONE);
			 	convertView.setTag(holder );

			 }else{
			 	holder = (ViewHolder)convertView.getTag();
			 }

			 // This is set on every bind, recycled rows included, so a reused row carries the id
			 // of the entry now at its position.
			 convertView.setId(listText.get(position));

			 holder.menuText.setText(listText.get(position));
			 return convertView;
			}

			class ViewHolder{
			 ImageView menuIcon;
			 TextView menuText;
			}

	}

}
