/*
 * Edits one device's main or sub stream encoding channel by channel. The sub flag given to the
 * package-private constructor chooses the layout, view ids, label arrays, device calls and toasts,
 * and every other step is shared. mStreamDatas holds all channels, and the spinners show the entry
 * at mShownChannel. A channel switch, save or copy first writes the spinners back into that entry.
 * onResume picks the device and fills the channel list, refreshView posts the load to
 * localHandler, and save sends the whole list in one call.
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
import android.widget.Toast;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.viewdata.ConfStreamData;

import java.util.ArrayList;

/**
 * Main-stream encoding of the current device, per channel: resolution, frame rate, bit rate and
 * audio. ConfSubStreamLayout is the same page on the sub stream (video on/off instead of the
 * resolution). Refresh reloads, save writes every channel, copy (911) hands the shown channel's
 * values to the channels chosen on the copy page, which come back through setResult.
 */
public class ConfMainStreamLayout extends LinearLayout {
	private Context mContext;
	private Handler mHandler;
	private DevicesManager mDevManager;
	public SCDevice mScDevice;
	private EyeHomeDevice mCurrEyeHomeDevice;
	/**
	 * Set once at construction; every step that differs between the two pages reads it.
	 */
	private boolean mSub;

	private ArrayList<ConfStreamData> mStreamDatas;
	private ArrayList<Integer> mSelList;
	private int mShownChannel;

	private Spinner mChannelSpinner;
	/**
	 * Holds the resolution on the main stream and video on/off on the sub stream; both are stored
	 * as ConfStreamData's video value.
	 */
	private Spinner mVideoSpinner;
	private Spinner mFpsSpinner;
	private Spinner mBitrateSpinner;
	private Spinner mAudioSpinner;
	private View mRefreshBtn;
	private View mSaveBtn;

	private final Handler localHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The message's contents are ignored; any message reloads every channel.
			if (initStreamData() == 0) {
				showToast(mSub ? R.string.get_substream_data_fail : R.string.get_mainstream_data_fail);
			}
		}
	};

	OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Buttons are compared by reference. Any other view is treated as copy, because the
			// copy button is the only other view given this listener.
			if (v == mRefreshBtn) {
				refreshView();
			} else if (v == mSaveBtn) {
				saveStreamDatas();
			} else {
				copyStreamData();
			}
		}
	};

	public ConfMainStreamLayout(Context context, Handler handler) {
		this(context, handler, false);
	}

	ConfMainStreamLayout(Context context, Handler handler, boolean sub) {
		super(context, null);
		LayoutInflater.from(context).inflate(sub ? R.layout.conf_substream : R.layout.conf_mainstream, this, true);
		mContext = context;
		mHandler = handler;
		mSub = sub;
		mDevManager = DevicesManager.getInstance(context);
		mScDevice = SCDevice.getInstance();
		initView();
	}

	/**
	 * A label's position is the stored number; for example, the third fps label stores 2.
	 */
	private Spinner initSpinner(int id, String[] items) {
		Spinner spinner = (Spinner) findViewById(id);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.custom_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		return spinner;
	}

	private void initView() {
		String[] use = getResources().getStringArray(R.array.conf_use_arr_sel);
		mVideoSpinner = initSpinner(mSub ? R.id.substream_video_spinner : R.id.mainstream_resolution_spinner,
				mSub ? use : getResources().getStringArray(R.array.mainstream_resolution_arr_sel));
		mFpsSpinner = initSpinner(mSub ? R.id.substream_fps_spinner : R.id.mainstream_fps_spinner,
				getResources().getStringArray(R.array.conf_fps_arr_sel));
		mBitrateSpinner = initSpinner(mSub ? R.id.substream_bitrate_spinner : R.id.mainstream_bitrate_spinner,
				getResources().getStringArray(mSub ? R.array.substream_bitrate_arr_sel : R.array.mainstream_bitrate_arr_sel));
		mAudioSpinner = initSpinner(mSub ? R.id.substream_audio_spinner : R.id.mainstream_audio_spinner, use);
		mChannelSpinner = (Spinner) findViewById(mSub ? R.id.substream_channel_spinner : R.id.mainstream_channel_spinner);
		// The shown channel is saved before the new one is shown. Reversing the steps would
		// overwrite the views first and lose the old channel's edits.
		mChannelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				saveCurrStreamData(mShownChannel);
				resetStream(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mRefreshBtn = findViewById(mSub ? R.id.substream_ref_channels_info : R.id.mainstream_ref_channels_info);
		mSaveBtn = findViewById(mSub ? R.id.substream_save_channels_info : R.id.mainstream_save_channels_info);
		mRefreshBtn.setOnClickListener(onClickListener);
		mSaveBtn.setOnClickListener(onClickListener);
		findViewById(mSub ? R.id.substream_copy_channels_info : R.id.mainstream_copy_channels_info)
				.setOnClickListener(onClickListener);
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
		// While the list is null, writes and redraws do nothing, so the previous device's values
		// cannot reach the new device's entries.
		mStreamDatas = null;
		mShownChannel = 0;
		// Passing the spinner's own id lets initSpinner find the same spinner on either layout.
		initSpinner(mChannelSpinner.getId(), channels);
		refreshView();
	}

	private void refreshView() {
		if (mCurrEyeHomeDevice != null && mCurrEyeHomeDevice.isLogined()) {
			localHandler.sendEmptyMessage(1102);
		} else {
			showToast(R.string.connect_fail);
		}
	}

	private int initStreamData() {
		int dvrId = mCurrEyeHomeDevice.getDvrId();
		// The init call for the chosen stream must not be negative before the list is read; a null
		// list also fails the load.
		if ((mSub ? mScDevice.initSubStreamParameter(dvrId) : mScDevice.initMainStreamParameter(dvrId)) < 0) {
			return 0;
		}
		mStreamDatas = mSub ? mScDevice.getSubStreamParameter(dvrId) : mScDevice.getMainStreamParameter(dvrId);
		if (mStreamDatas == null) {
			return 0;
		}
		// With an empty channel list the position is -1, and resetStream's range check skips it.
		resetStream(mChannelSpinner.getSelectedItemPosition());
		return 1;
	}

	/**
	 * The channel is recorded even without an entry; later writes to it are dropped by the range
	 * check.
	 */
	private void resetStream(int channel) {
		mShownChannel = channel;
		if (mStreamDatas != null && channel >= 0 && channel < mStreamDatas.size()) {
			ConfStreamData data = mStreamDatas.get(channel);
			mVideoSpinner.setSelection(data.getVideo());
			mFpsSpinner.setSelection(data.getFps());
			mBitrateSpinner.setSelection(data.getBitrate());
			mAudioSpinner.setSelection(data.getAudio());
		}
	}

	/**
	 * Puts what the views show into the channel's entry (the shown channel, or a copy target).
	 */
	private void saveCurrStreamData(int channel) {
		if (mStreamDatas != null && channel >= 0 && channel < mStreamDatas.size()) {
			ConfStreamData data = mStreamDatas.get(channel);
			data.setVideo(mVideoSpinner.getSelectedItemPosition());
			data.setFps(mFpsSpinner.getSelectedItemPosition());
			data.setBitrate(mBitrateSpinner.getSelectedItemPosition());
			data.setAudio(mAudioSpinner.getSelectedItemPosition());
		}
	}

	private void saveStreamDatas() {
		if (mCurrEyeHomeDevice != null && mCurrEyeHomeDevice.isLogined()) {
			// The views reach the list only on a channel switch, so the shown channel is written
			// here first. A result above 0 counts as success.
			saveCurrStreamData(mShownChannel);
			int dvrId = mCurrEyeHomeDevice.getDvrId();
			if ((mSub ? mScDevice.setSubStreamParameter(dvrId, mStreamDatas)
					: mScDevice.setMainStreamParameter(dvrId, mStreamDatas)) > 0) {
				showToast(mSub ? R.string.save_substream_data_success : R.string.save_mainstream_data_success);
			} else {
				showToast(mSub ? R.string.save_substream_data_fail : R.string.save_mainstream_data_fail);
			}
		} else {
			showToast(R.string.connect_fail);
		}
	}

	private void copyStreamData() {
		if (mHandler != null && mStreamDatas != null) {
			saveCurrStreamData(mShownChannel);
			// arg2 is the channel count and obj the last selection (null before the first copy).
			// The "flag" extra names the main or sub page.
			Message msg = mHandler.obtainMessage(911, 0, mStreamDatas.size(), mSelList);
			msg.getData().putInt("flag", mSub ? R.string.conf_menu_substream : R.string.conf_menu_mainstream);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Result of the copy page: code 1 copies the shown channel's values into the selected channels.
	 */
	public void setResult(int resultCode, ArrayList<Integer> selList) {
		if (resultCode == 1 && selList != null) {
			mSelList = selList;
			// Values come from the spinners. For example, selList [0, 2] writes the shown settings
			// into entries 0 and 2, and out-of-range indices are skipped.
			for (int channel : selList) {
				saveCurrStreamData(channel);
			}
		}
	}

	private void showToast(int id) {
		Toast.makeText(mContext, id, Toast.LENGTH_SHORT).show();
	}
}
