/*
 * Edits one device's live (OSD) settings channel by channel. mLiveDatas holds every channel's
 * entry, and the views show only the entry at mShownChannel. onResume picks the device and fills
 * the channel list, refreshView posts the load to localHandler, and the load fetches all channels
 * and shows the selected one. Before the views change channel, and before a save or copy, the
 * shown values are written back into their entry, so edits stay in memory until save sends the
 * whole list.
 */
package com.norbero.iuvstab.hd.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.viewdata.ConfLiveData;

import java.util.ArrayList;

/**
 * Live (OSD) settings of the current device, per channel: name, name position, covert, time shown
 * and time recorded. Refresh reloads every channel, save writes them all, and copy (911) hands the
 * shown channel's values to the channels chosen on the copy page, which come back through setResult.
 */
public class ConfLiveLayout extends LinearLayout {
	private Context mContext;
	private Handler mHandler;
	private DevicesManager mDevManager;
	public SCDevice mScDevice;
	private EyeHomeDevice mCurrEyeHomeDevice;

	private ArrayList<ConfLiveData> mLiveDatas;
	private ArrayList<Integer> mSelList;
	// The channel whose values the views show, so that edits go back to it.
	private int mShownChannel;

	private Spinner mChannelSpinner;
	private EditText mNameEditText;
	private Spinner mPositionSpinner;
	private Spinner mCovertSpinner;
	private Spinner mShowTimeSpinner;
	private Spinner mRecordTimeSpinner;

	// Loading runs on a later turn of the looper, as in the other configuration pages.
	private final Handler localHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The message's contents are ignored: any message triggers a full reload, and a result
			// of 0 is the only failure reported.
			if (initConfLiveData() == 0) {
				showToast(R.string.get_live_data_fail);
			}
		}
	};

	OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.live_ref_channels_info) {
				refreshView();
			} else if (v.getId() == R.id.live_save_channels_info) {
				saveLiveDatas();
			} else if (v.getId() == R.id.live_copy_channels_info) {
				copyLiveData();
			}
		}
	};

	public ConfLiveLayout(Context context, Handler handler) {
		super(context, null);
		LayoutInflater.from(context).inflate(R.layout.conf_live, this, true);
		mContext = context;
		mHandler = handler;
		mDevManager = DevicesManager.getInstance(context);
		mScDevice = SCDevice.getInstance();
		initView();
	}

	/**
	 * Each label's position is the number stored in ConfLiveData, so the label order decides what
	 * each value means; for example, the second covert label stores 1.
	 */
	private Spinner initSpinner(int id, String[] items) {
		Spinner spinner = (Spinner) findViewById(id);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.custom_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		return spinner;
	}

	private void initView() {
		mNameEditText = (EditText) findViewById(R.id.live_name_edittext);
		String[] use = getResources().getStringArray(R.array.conf_use_arr_sel);
		mPositionSpinner = initSpinner(R.id.live_position_spinner, getResources().getStringArray(R.array.live_position_arr_sel));
		mCovertSpinner = initSpinner(R.id.live_covert_spinner, use);
		mShowTimeSpinner = initSpinner(R.id.live_show_time_spinner, use);
		mRecordTimeSpinner = initSpinner(R.id.live_record_time_spinner, use);
		mChannelSpinner = (Spinner) findViewById(R.id.live_channel_spinner);
		// The views are first written into the channel they were showing, and only then is the new
		// one shown. In the other order the views would already hold the new channel, and the old
		// channel's edits would be lost.
		mChannelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				saveCurrLiveData(mShownChannel);
				resetLive(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		findViewById(R.id.live_ref_channels_info).setOnClickListener(onClickListener);
		findViewById(R.id.live_save_channels_info).setOnClickListener(onClickListener);
		findViewById(R.id.live_copy_channels_info).setOnClickListener(onClickListener);
	}

	/**
	 * A null name keeps the previous device. The channel spinner lists "CH1".."CHn".
	 */
	public void onResume(String devName) {
		if (devName != null) {
			mCurrEyeHomeDevice = mDevManager.getEyeHomeDeviceByDevName(devName);
		}
		String[] channels = ConfCopyChannelLayout.channelNames(mContext,
				mCurrEyeHomeDevice == null ? 0 : mCurrEyeHomeDevice.getChannelNum());
		// While the list is null, saveCurrLiveData and resetLive do nothing, so values the views
		// still hold from the previous device are not written into any entry.
		mLiveDatas = null;
		mShownChannel = 0;
		initSpinner(R.id.live_channel_spinner, channels);
		refreshView();
	}

	private void refreshView() {
		// Only a logged-in device is loaded, and the load is posted rather than run here, so the
		// click or resume returns before the device is queried.
		if (mCurrEyeHomeDevice != null && mCurrEyeHomeDevice.isLogined()) {
			localHandler.sendEmptyMessage(1102);
		} else {
			showToast(R.string.connect_fail);
		}
	}

	/**
	 * Returns 0 when the device gives no settings.
	 */
	private int initConfLiveData() {
		int dvrId = mCurrEyeHomeDevice.getDvrId();
		// The init step must not return a negative value before the list is read. The list is
		// assigned inside the condition, so if init fails the previous list (null after onResume)
		// stays.
		if (mScDevice.initLiveParameter(dvrId) < 0 || (mLiveDatas = mScDevice.getLiveParameter(dvrId)) == null) {
			return 0;
		}
		// With an empty channel spinner the position is -1, which resetLive's range check skips.
		resetLive(mChannelSpinner.getSelectedItemPosition());
		return 1;
	}

	/**
	 * The channel is recorded even when it has no entry, so a later write to it is dropped by the
	 * range check.
	 */
	private void resetLive(int channel) {
		mShownChannel = channel;
		if (mLiveDatas != null && channel >= 0 && channel < mLiveDatas.size()) {
			ConfLiveData data = mLiveDatas.get(channel);
			mNameEditText.setText(data.getChannelName());
			mPositionSpinner.setSelection(data.getPosition());
			mCovertSpinner.setSelection(data.getCovert());
			mShowTimeSpinner.setSelection(data.getShowTime());
			mRecordTimeSpinner.setSelection(data.getRecordTime());
		}
	}

	/**
	 * Puts what the views show into the channel's entry (the shown channel, or a copy target).
	 */
	private void saveCurrLiveData(int channel) {
		// Indices outside the loaded list, including -1 and copy targets beyond it, are ignored
		// without notice.
		if (mLiveDatas != null && channel >= 0 && channel < mLiveDatas.size()) {
			ConfLiveData data = mLiveDatas.get(channel);
			data.setChannelName(mNameEditText.getText().toString());
			data.setPosition(mPositionSpinner.getSelectedItemPosition());
			data.setCovert(mCovertSpinner.getSelectedItemPosition());
			data.setShowTime(mShowTimeSpinner.getSelectedItemPosition());
			data.setRecordTime(mRecordTimeSpinner.getSelectedItemPosition());
		}
	}

	private void saveLiveDatas() {
		if (mCurrEyeHomeDevice != null && mCurrEyeHomeDevice.isLogined()) {
			// The views reach the list only on a channel switch, so the shown channel is written
			// here first; otherwise its latest edits would not be sent. A result above 0 counts as
			// success.
			saveCurrLiveData(mShownChannel);
			if (mScDevice.setLiveParameter(mCurrEyeHomeDevice.getDvrId(), mLiveDatas) > 0) {
				showToast(R.string.save_live_data_success);
			} else {
				showToast(R.string.save_live_data_fail);
			}
		} else {
			showToast(R.string.connect_fail);
		}
	}

	private void copyLiveData() {
		if (mHandler != null && mLiveDatas != null) {
			saveCurrLiveData(mShownChannel);
			// arg2 carries the channel count and obj the channels chosen last time (null before
			// the first copy). The "flag" extra names this page.
			Message msg = mHandler.obtainMessage(911, 0, mLiveDatas.size(), mSelList);
			msg.getData().putInt("flag", R.string.conf_menu_live);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Result of the copy page: code 1 copies the shown channel's values into the selected channels.
	 * Saving them is left to the user.
	 */
	public void setResult(int resultCode, ArrayList<Integer> selList) {
		if (resultCode == 1 && selList != null) {
			mSelList = selList;
			// Values come from the views, not from the shown entry. For example, selList [1, 3]
			// writes the shown values into entries 1 and 3, and the stored list goes out with the
			// next copy.
			for (int channel : selList) {
				saveCurrLiveData(channel);
			}
		}
	}

	private void showToast(int id) {
		Toast.makeText(mContext, id, Toast.LENGTH_SHORT).show();
	}
}
