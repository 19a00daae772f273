/*
 * Shows a remote alarm-type setting screen for one device, with a spinner of IO channels, a
 * spinner of alarm types, and refresh and save buttons. onResume looks the device up by name,
 * fills the channel list and starts a refresh. The refresh is posted as message 1102 to a handler
 * on this thread, which asks SCDevice to read the parameters and caches them per channel. Picking
 * a channel shows that channel's cached type. Saving copies the current choice into the cache, and
 * SCDevice then sends the whole list to the device.
 */
package com.norbero.iuvstab.hd.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.util.AppUtil;
import com.norbero.iuvstab.viewdata.IoAlarmTypeSettingData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RemoteSettingAlarmTypeLayout extends LinearLayout{
	private static final String TAG = RemoteSettingAlarmTypeLayout.class.getSimpleName();
	
	private Context mContext;
	private Handler localHandler;
	private Handler mHandler;
	
	private Spinner mLiveChannelSpinner;
	private Spinner mAlarmTypeSpinner;
	
	private TextView mLiveRefreshBtn;
	private TextView mLiveSaveBtn;
	
	private EyeHomeDevice mCurrEyeHomeDevice;
	public SCDevice mScDevice;
	private DevicesManager mDevManager;

	private List<String> mChannelsList = new ArrayList<String>();
	
	/**
	 * Per-channel settings from the last successful refresh, indexed in channel-spinner order. It
	 * is null until a refresh loads it, and save edits it in place before sending it.
	 */
	private ArrayList<IoAlarmTypeSettingData> mIoAlarmTypeSettingDatas;
	
	OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.live_ref_channels_info) {
				refreshView();		
			} else if (v.getId() == R.id.live_save_channels_info) {
				saveLiveDatas();
			} 
		}
	};
	
	public RemoteSettingAlarmTypeLayout(Context context, Handler handler) {
		super(context, null);
		
		LayoutInflater.from(context).inflate(R.layout.seting_alarmtype, this, true);
		
		mContext = context;
		mHandler = handler;
		initDevice();
		initView();
	}
	
	public RemoteSettingAlarmTypeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void initView() {
		mLiveChannelSpinner = (Spinner) findViewById(R.id.live_channel_spinner);
		mAlarmTypeSpinner = (Spinner) findViewById(R.id.alarm_type_spinner);

		mLiveRefreshBtn = (TextView) findViewById(R.id.live_ref_channels_info);
		mLiveSaveBtn = (TextView) findViewById(R.id.live_save_channels_info);

		mLiveChannelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (mDevManager != null) {
					resetLive(position);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// An entry's position in alarmtype_arr_setting is its alarm type value: resetLive selects
		// by the stored value and saveCurrLiveData stores the selected position.
		ArrayAdapter<String> alarmtypeSpinnerAdapter = new ArrayAdapter<String>(mContext, R.layout.custom_spinner_item, 
				getResources().getStringArray(R.array.alarmtype_arr_setting));
		alarmtypeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAlarmTypeSpinner.setAdapter(alarmtypeSpinnerAdapter);
		
		mLiveRefreshBtn.setOnClickListener(onClickListener);
		mLiveSaveBtn.setOnClickListener(onClickListener);
	}
	
	/**
	 * Returns 0 when SCDevice returns a negative code or no list, and 1 otherwise; the handler
	 * turns this into a failure or success toast. After a load it selects the first channel and
	 * shows channel 0's type.
	 */
	private int initConfLiveData() {
		int result = 0;
		if (mScDevice != null) {
			int ret = 0;
			ret = mScDevice.initIoAlarmTypeParameter(mCurrEyeHomeDevice.getDvrId());
			if (ret < 0) {
				return result;
			}
			
			mIoAlarmTypeSettingDatas = mScDevice.getIoAlarmTypeDataList(mCurrEyeHomeDevice.getDvrId());
			if (mIoAlarmTypeSettingDatas == null) {
				return result;
			}
			
			mLiveChannelSpinner.setSelection(0);

			if (mIoAlarmTypeSettingDatas.size() > 0) {
				resetLive(0);
			}
		}	
			
		return 1;
	}
	
	/**
	 * channel is a spinner position used directly as a list index, so picking IO-3 passes 2 and
	 * shows entry 2's alarm type.
	 */
	private void resetLive(int channel) {
		if (mIoAlarmTypeSettingDatas != null && mIoAlarmTypeSettingDatas.size() > 0) {
			IoAlarmTypeSettingData ioAlarmTypeSettingData = mIoAlarmTypeSettingDatas.get(channel);
			mAlarmTypeSpinner.setSelection(ioAlarmTypeSettingData.getAlarmtype());
		}
	}
	
	private void initDevice() {
		localHandler = new ProcessHandler(this);
		
		if(mDevManager == null){
			mDevManager = DevicesManager.getInstance(mContext);
		}
		
		if(mScDevice == null){
			mScDevice = SCDevice.getInstance();
		}
	}
	/**
	 * A null devName keeps the device chosen before. Labels count from 1, so a device with 4
	 * channels gives IO-1 to IO-4. A new adapter is set on each call, and then refreshView reloads
	 * the settings.
	 */
	public void onResume(String devName) {
		if(devName != null) {
			mCurrEyeHomeDevice = mDevManager.getEyeHomeDeviceByDevName(devName);
		}
		
		mChannelsList.clear();
		if(mCurrEyeHomeDevice != null && mCurrEyeHomeDevice.getChannelNum() > 0) {
			String name = "IO-";
			if(mCurrEyeHomeDevice.getLoginRsp() != null){
				if(AppUtil.getDeviceType(mCurrEyeHomeDevice) == 6){
					mCurrEyeHomeDevice.getLoginRsp().getAnalogChNum();
				}
			}

			for (int i = 0; i < mCurrEyeHomeDevice.getChannelNum(); i++) {
				mChannelsList.add(name + (i+1));
			}
		}
		
		int size = 0;
		if(mCurrEyeHomeDevice != null){
			size = mCurrEyeHomeDevice.getChannelNum();
		}
		// With a device set, size equals the number of labels. With none, the list is empty and
		// size is 0, so the spinner is empty.
		ArrayAdapter<String> channelSpinnerAdapter = new ArrayAdapter<String>(mContext, R.layout.custom_spinner_item, mChannelsList.toArray(new String[size]));
		channelSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mLiveChannelSpinner.setAdapter(channelSpinnerAdapter);
		mLiveChannelSpinner.setSelection(0);
		
		refreshView();
	}
	
    private void showToast(int id) {
    	Toast.makeText(mContext, id, Toast.LENGTH_SHORT).show();
    }
	/**
	 * Posting defers the load until the current click or resume call has returned; it still runs
	 * on this same thread.
	 */
	private void refreshView() {
		if(mCurrEyeHomeDevice != null && mCurrEyeHomeDevice.isLogined()){
			localHandler.sendEmptyMessage(1102);
		}else{
			showToast(R.string.connect_fail);
		}
	}
	
	/**
	 * The selected channel's choice is copied into the cache first, so the value sent is the one
	 * on screen. SCDevice signals success with a positive return.
	 */
	private void saveLiveDatas() {
		if(mCurrEyeHomeDevice != null && mCurrEyeHomeDevice.isLogined()){
			saveCurrLiveData();
			
			int ret = mScDevice.setIoAlarmTypeParameter(mCurrEyeHomeDevice.getDvrId(), mIoAlarmTypeSettingDatas);
			if (ret > 0) {
				showToast(R.string.msg_save_success);
			} else {
				 showToast(R.string.msg_save_failed);
			}
		} else {
			showToast(R.string.connect_fail);	
		}
	}
	
	/**
	 * Only the entry for the selected channel changes; the others keep the last loaded values.
	 * Before a refresh has loaded the list it is null and nothing changes.
	 */
	private void saveCurrLiveData() {
		int position = mLiveChannelSpinner.getSelectedItemPosition();
		
		if (mIoAlarmTypeSettingDatas != null) {
			IoAlarmTypeSettingData ioAlarmTypeSettingData = mIoAlarmTypeSettingDatas.get(position);
			ioAlarmTypeSettingData.setAlarmtype(mAlarmTypeSpinner.getSelectedItemPosition());
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Holds the layout only weakly, so a queued message does not keep a discarded layout alive;
	 * once it is collected, messages are ignored.
	 */
	static class ProcessHandler extends Handler {
		WeakReference<RemoteSettingAlarmTypeLayout> mWeakReference;  	
		public ProcessHandler(RemoteSettingAlarmTypeLayout confLiveActivity) {
			mWeakReference = new WeakReference<RemoteSettingAlarmTypeLayout>(confLiveActivity);  
		}
		
	      public void handleMessage(Message msg) {
	    	  RemoteSettingAlarmTypeLayout mConfLiveActivity = mWeakReference.get();  
	          if(mConfLiveActivity != null){
		    	  switch(msg.what) {
		    	  	case 1102:
		    	  		int res = mConfLiveActivity.initConfLiveData();	
		    	  		if(res == 0){
		             		mConfLiveActivity.showToast(R.string.msg_refresh_failed);
		             	}else{
		             		mConfLiveActivity.showToast(R.string.msg_refresh_success);
		            	}
		    	  		break;
		    	  
		    	  }
	          }
	      }
	}
}
