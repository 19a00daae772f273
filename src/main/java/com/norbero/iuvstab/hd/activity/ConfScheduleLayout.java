/*
 * Edits one device's hour-by-hour record schedule, held as a [channel][weekday][hour] array. The
 * 24 hour spinners show one channel and day at a time. onResume picks the device and fills the
 * channel list, and refreshView posts the load to localHandler. A change of either spinner writes
 * the hours back into the pair shown before, then shows the new pair. Save and copy also write the
 * shown pair back first. Copy records in mCopyType whether channels or weekdays are the targets,
 * so setResult knows how to apply the selection.
 */
package com.norbero.iuvstab.hd.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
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

import java.util.ArrayList;

/**
 * Record schedule of the current device: for each channel and weekday, the record type of each of
 * the 24 hours (none, normal, motion, alarm). Copy hands the shown channel's week to other channels
 * (911 type 0) or the shown day to other weekdays of the channel (911 type 1).
 */
public class ConfScheduleLayout extends LinearLayout {
	private Context mContext;
	private Handler mHandler;
	private DevicesManager mDevManager;
	public SCDevice mScDevice;
	private EyeHomeDevice mCurrEyeHomeDevice;

	// [channel][weekday, 0 = Sunday][hour]: 0 none, 1 normal, 2 motion, 3 alarm
	private int[][][] mSchedule;
	// What the hour spinners show, so that edits go back there.
	private int mShownChannel;
	private int mShownDay;
	// 0: the last copy went to channels, 1: to weekdays
	private int mCopyType;

	private Spinner mChannelSpinner;
	private Spinner mWeekSpinner;
	private final Spinner[] mHourSpinners = new Spinner[24];

	private final Handler localHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (initScheduleData() == 0) {
				showToast(R.string.get_schedule_data_fail);
			}
		}
	};

	OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.schedule_ref_channels_info) {
				refreshView();
			} else if (v.getId() == R.id.schedule_save_channels_info) {
				saveScheduleData();
			} else if (v.getId() == R.id.schedule_copy_channel_btn) {
				// num is the count offered on the copy page: the loaded channel count, or 7
				// weekdays. Without a schedule, copySchedule sends nothing.
				copySchedule(0, mSchedule == null ? 0 : mSchedule.length);
			} else if (v.getId() == R.id.schedule_copy_week_btn) {
				copySchedule(1, 7);
			}
		}
	};

	/**
	 * Serves both spinners, because resetSchedule rereads both positions whichever one changed.
	 */
	AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			saveCurrSchedule(mShownChannel, mShownDay);
			resetSchedule();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	public ConfScheduleLayout(Context context, Handler handler) {
		super(context, null);
		LayoutInflater.from(context).inflate(R.layout.conf_schedule, this, true);
		mContext = context;
		mHandler = handler;
		mDevManager = DevicesManager.getInstance(context);
		mScDevice = SCDevice.getInstance();
		initView();
	}

	private ArrayAdapter<String> newAdapter(String[] items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.custom_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	private void initView() {
		mChannelSpinner = (Spinner) findViewById(R.id.schedule_channel_spinner);
		mWeekSpinner = (Spinner) findViewById(R.id.schedule_week_spinner);
		mWeekSpinner.setAdapter(newAdapter(getResources().getStringArray(R.array.schedule_week_arr_sel)));
		mChannelSpinner.setOnItemSelectedListener(onItemSelectedListener);
		mWeekSpinner.setOnItemSelectedListener(onItemSelectedListener);
		// One row per hour: its time and its record type.
		String[] types = { mContext.getString(R.string.schedule_no_record_text),
				mContext.getString(R.string.schedule_normal_text), mContext.getString(R.string.schedule_motion_text),
				mContext.getString(R.string.schedule_alarm_text) };
		LinearLayout hours = (LinearLayout) findViewById(R.id.channel_layout);
		// Each row pairs a label, such as "23:00-24:00" for h = 23, with a spinner whose position
		// is the stored record type in the order of the types array.
		for (int h = 0; h < 24; h++) {
			LinearLayout row = new LinearLayout(mContext);
			TextView time = new TextView(mContext);
			time.setText(String.format("%02d:00-%02d:00", h, h + 1));
			time.setPadding(16, 0, 16, 0);
			row.addView(time);
			mHourSpinners[h] = new Spinner(mContext);
			mHourSpinners[h].setAdapter(newAdapter(types));
			row.addView(mHourSpinners[h]);
			hours.addView(row);
		}
		findViewById(R.id.schedule_ref_channels_info).setOnClickListener(onClickListener);
		findViewById(R.id.schedule_save_channels_info).setOnClickListener(onClickListener);
		findViewById(R.id.schedule_copy_channel_btn).setOnClickListener(onClickListener);
		findViewById(R.id.schedule_copy_week_btn).setOnClickListener(onClickListener);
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
		// While the array is null, writes and redraws do nothing until the reload replaces it.
		mSchedule = null;
		mChannelSpinner.setAdapter(newAdapter(channels));
		refreshView();
	}

	private void refreshView() {
		if (mCurrEyeHomeDevice != null && mCurrEyeHomeDevice.isLogined()) {
			localHandler.sendEmptyMessage(1102);
		} else {
			showToast(R.string.connect_fail);
		}
	}

	private int initScheduleData() {
		int dvrId = mCurrEyeHomeDevice.getDvrId();
		// Init must not return a negative value before the array is read; a null array also fails
		// the load.
		if (mScDevice.initScheduleParameter(dvrId) < 0 || (mSchedule = mScDevice.getSchedule(dvrId)) == null) {
			return 0;
		}
		resetSchedule();
		return 1;
	}

	private void resetSchedule() {
		// Both positions become the shown pair. A -1 from an empty channel spinner fails the
		// check, and the hour spinners keep their values.
		mShownChannel = mChannelSpinner.getSelectedItemPosition();
		mShownDay = mWeekSpinner.getSelectedItemPosition();
		if (mSchedule != null && mShownChannel >= 0 && mShownChannel < mSchedule.length && mShownDay >= 0) {
			for (int h = 0; h < 24; h++) {
				mHourSpinners[h].setSelection(mSchedule[mShownChannel][mShownDay][h]);
			}
		}
	}

	/**
	 * Puts the hours the spinners show into the schedule of the channel and day.
	 */
	private void saveCurrSchedule(int channel, int day) {
		// Only days 0 to 6 and loaded channels are written; any other pair is ignored.
		if (mSchedule != null && channel >= 0 && channel < mSchedule.length && day >= 0 && day < 7) {
			for (int h = 0; h < 24; h++) {
				mSchedule[channel][day][h] = mHourSpinners[h].getSelectedItemPosition();
			}
		}
	}

	private void saveScheduleData() {
		if (mCurrEyeHomeDevice != null && mCurrEyeHomeDevice.isLogined()) {
			// The shown pair reaches the array only on a spinner change, so it is written here
			// before the whole array is sent. A result above 0 counts as success.
			saveCurrSchedule(mShownChannel, mShownDay);
			if (mScDevice.setScheduleParameter(mCurrEyeHomeDevice.getDvrId(), mSchedule) > 0) {
				showToast(R.string.save_schedule_data_success);
			} else {
				showToast(R.string.save_schedule_data_fail);
			}
		} else {
			showToast(R.string.connect_fail);
		}
	}

	private void copySchedule(int type, int num) {
		if (mHandler != null && mSchedule != null) {
			saveCurrSchedule(mShownChannel, mShownDay);
			mCopyType = type;
			// arg1 carries the copy type. obj is null, so no earlier selection is sent.
			Message msg = mHandler.obtainMessage(911, type, num, null);
			msg.getData().putInt("flag", R.string.conf_menu_schedule);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Result of the copy page: code 1 copies the shown channel's week into the selected channels,
	 * or the shown day into the selected weekdays, as the copy was started.
	 */
	public void setResult(int resultCode, ArrayList<Integer> selList) {
		if (resultCode == 1 && selList != null && mSchedule != null) {
			for (int sel : selList) {
				// Writes what the spinners show into weekday sel of the shown channel. For
				// example, the shown Monday copied to [0, 6] fills Sunday and Saturday.
				if (mCopyType == 1) {
					saveCurrSchedule(mShownChannel, sel);
				} else if (sel < mSchedule.length) {
					for (int day = 0; day < 7; day++) {
						// Every day's hours are cloned, so the target gets its own arrays; sharing
						// them would make later edits to one channel change the other. For
						// example, shown channel 0 with selList [2] gives channel 2 copies of all
						// seven days of channel 0, including the shown day saved by copySchedule.
						mSchedule[sel][day] = mSchedule[mShownChannel][day].clone();
					}
				}
			}
		}
	}

	private void showToast(int id) {
		Toast.makeText(mContext, id, Toast.LENGTH_SHORT).show();
	}
}
