/*
 * onResume takes the user list and position from the bundle, builds the per-channel check boxes
 * and fills the views from the chosen ConfUserData. The buttons then reload the list from the
 * device, write the edited list back, or open the password dialog. Edits go straight into the
 * ConfUserData objects of mConfUserDatas, and saveUser sends that whole list, so the other users
 * travel back unchanged with it. Every device call needs the device, found by name, to be logged
 * in.
 */
package com.norbero.iuvstab.hd.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.hd.customwigdet.UpdatePasswdDialog;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.util.AppUtil;
import com.norbero.iuvstab.viewdata.ConfUserData;

import java.util.ArrayList;

/**
 * Edits one user of the current device (opened with ConfUserLayout's bundle): name, password (through
 * UpdatePasswdDialog, whose 136 comes back as changePassword), active flag, the global rights and,
 * per channel, the backup, live, playback and PTZ rights. Save writes the whole user list.
 */
public class ConfUserEditLayout extends LinearLayout {
	private Context mContext;
	private Handler mHandler;
	private DevicesManager mDevManager;
	public SCDevice mScDevice;
	private EyeHomeDevice mCurrEyeHomeDevice;

	/**
	 * The list from the bundle or from refreshUser; the user being edited is the element at
	 * mPosition.
	 */
	private ArrayList<ConfUserData> mConfUserDatas;
	private int mPosition;
	/**
	 * Number of check boxes built for each right in onResume; with 0, every per-channel mask is
	 * saved as 0.
	 */
	private int mChannelNum;

	private EditText mUserNameEditText;
	private TextView mPasswordText;
	private CompoundButton mPasswordSwitch;
	private CompoundButton mActiveSwitch;
	// Bit i of the rights mask: manual record, disk manage, log search, maintain, parameter,
	// remote login, sequence control.
	private static final int[] RIGHT_IDS = { R.id.user_manual_record_switch, R.id.user_disk_manage_switch,
			R.id.user_log_search_switch, R.id.user_maintain_switch, R.id.user_parameter_switch,
			R.id.user_remote_login_switch, R.id.user_seq_control_switch };
	// Per-channel rights: backup, live, playback, PTZ; a switch and a check box per channel.
	private static final int[] MASK_IDS = { R.id.user_backup_switch, R.id.user_live_switch,
			R.id.user_playback_switch, R.id.user_ptz_control_switch };
	/**
	 * The containers of the per-channel check boxes, in MASK_IDS order; box ch in each stands for
	 * bit ch of that mask.
	 */
	private static final int[] CONTENT_IDS = { R.id.user_backup_content_layout, R.id.user_live_content_layout,
			R.id.user_playback_content_layout, R.id.user_ptz_control_content_layout };

	OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.user_edit_ref_user_info) {
				refreshUser();
			} else if (v.getId() == R.id.user_edit_save_user_info) {
				saveUser();
			} else if (v.getId() == R.id.user_password_layout) {
				new UpdatePasswdDialog(mContext, true, mHandler).show();
			}
		}
	};

	public ConfUserEditLayout(Context context, Handler handler) {
		super(context, null);
		LayoutInflater.from(context).inflate(R.layout.conf_user_edit, this, true);
		mContext = context;
		mHandler = handler;
		mDevManager = DevicesManager.getInstance(context);
		mScDevice = SCDevice.getInstance();
		mUserNameEditText = (EditText) findViewById(R.id.user_user_name_edittext);
		mPasswordText = (TextView) findViewById(R.id.user_password_text);
		mPasswordSwitch = (CompoundButton) findViewById(R.id.user_password_switch);
		mActiveSwitch = (CompoundButton) findViewById(R.id.user_active_switch);
		findViewById(R.id.user_edit_ref_user_info).setOnClickListener(onClickListener);
		findViewById(R.id.user_edit_save_user_info).setOnClickListener(onClickListener);
		findViewById(R.id.user_password_layout).setOnClickListener(onClickListener);
	}

	/**
	 * The bundle of message 918: "position", "devicename", "channel_num" and "user_list".
	 */
	@SuppressWarnings("unchecked")
	public void onResume(Bundle data) {
		mPosition = data.getInt("position");
		mChannelNum = data.getInt("channel_num");
		mCurrEyeHomeDevice = mDevManager.getEyeHomeDeviceByDevName(data.getString("devicename"));
		mConfUserDatas = (ArrayList<ConfUserData>) data.getSerializable("user_list");
		// Old boxes are removed first, so a second onResume with another channel count does not
		// add to the previous ones.
		for (int id : CONTENT_IDS) {
			LinearLayout content = (LinearLayout) findViewById(id);
			content.removeAllViews();
			for (int ch = 0; ch < mChannelNum; ch++) {
				CheckBox box = new CheckBox(mContext);
				// Labels count from 1, while the bit index ch counts from 0.
				box.setText(mContext.getString(R.string.conf_dev_channel_name_text) + (ch + 1));
				content.addView(box);
			}
		}
		resetUser();
	}

	private ConfUserData currUser() {
		// Null when there is no list or mPosition is past its end; resetUser then shows nothing
		// new and saveUser reports a connection failure.
		return mConfUserDatas == null || mPosition >= mConfUserDatas.size() ? null : mConfUserDatas.get(mPosition);
	}

	/**
	 * This order must stay in step with MASK_IDS and CONTENT_IDS, since the loops index all three
	 * with the same r.
	 */
	private long[] masks(ConfUserData user) {
		return new long[] { user.getBackupMask(), user.getLiveMask(), user.getPlaybackMask(), user.getPtzMask() };
	}

	private void resetUser() {
		ConfUserData user = currUser();
		if (user == null) {
			return;
		}
		mUserNameEditText.setText(AppUtil.byteToUTF8Str(user.getUserName()));
		// Only asterisks are shown, never the stored bytes; an empty stored password shows an
		// empty text.
		mPasswordText.setText(user.getPassword().length > 0 ? "******" : "");
		mPasswordSwitch.setChecked(user.isUsePassword());
		mActiveSwitch.setChecked(user.isEnable());
		// Example: rights 5 (bits 0 and 2) switches on manual record and log search only; bits
		// above the seventh are not shown.
		for (int i = 0; i < RIGHT_IDS.length; i++) {
			((CompoundButton) findViewById(RIGHT_IDS[i])).setChecked((user.getRights() >> i & 1) != 0);
		}
		long[] masks = masks(user);
		// A right's switch is on when any channel bit is set; e.g. a live mask of 5 with four
		// channels also ticks the boxes labelled 1 and 3.
		for (int r = 0; r < MASK_IDS.length; r++) {
			((CompoundButton) findViewById(MASK_IDS[r])).setChecked(masks[r] != 0);
			LinearLayout content = (LinearLayout) findViewById(CONTENT_IDS[r]);
			for (int ch = 0; ch < content.getChildCount(); ch++) {
				((CheckBox) content.getChildAt(ch)).setChecked((masks[r] >> ch & 1) != 0);
			}
		}
	}

	/**
	 * Reloads the user list from the device and shows the same position again.
	 */
	private void refreshUser() {
		if (mCurrEyeHomeDevice == null || !mCurrEyeHomeDevice.isLogined()) {
			Toast.makeText(mContext, R.string.connect_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		int dvrId = mCurrEyeHomeDevice.getDvrId();
		ArrayList<ConfUserData> users;
		// initUserParameter runs before getUserParameter, and a negative result or a null list
		// both count as a failure.
		if (mScDevice.initUserParameter(dvrId) < 0 || (users = mScDevice.getUserParameter(dvrId)) == null) {
			Toast.makeText(mContext, R.string.get_user_data_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		// The whole list is replaced, so unsaved edits are lost; if mPosition is now past its end,
		// resetUser leaves the old values on screen.
		mConfUserDatas = users;
		resetUser();
	}

	private void saveUser() {
		ConfUserData user = currUser();
		String name = mUserNameEditText.getText().toString().trim();
		// The name is checked before the connection, and a name of only spaces counts as empty
		// after trim.
		if (name.length() == 0) {
			Toast.makeText(mContext, R.string.user_name_not_null, Toast.LENGTH_SHORT).show();
			return;
		}
		if (mCurrEyeHomeDevice == null || !mCurrEyeHomeDevice.isLogined() || user == null) {
			Toast.makeText(mContext, R.string.connect_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		// Android's default charset is UTF-8, which matches byteToUTF8Str used when the name is
		// shown.
		user.setUserName(name.getBytes());
		user.setUsePassword(mPasswordSwitch.isChecked());
		user.setEnable(mActiveSwitch.isChecked());
		int rights = 0;
		for (int i = 0; i < RIGHT_IDS.length; i++) {
			// Example: manual record and parameter switched on give 1 | 16 = 17.
			rights |= ((CompoundButton) findViewById(RIGHT_IDS[i])).isChecked() ? 1 << i : 0;
		}
		user.setRights(rights);
		long[] masks = new long[MASK_IDS.length];
		for (int r = 0; r < MASK_IDS.length; r++) {
			LinearLayout content = (LinearLayout) findViewById(CONTENT_IDS[r]);
			// The right's switch is part of the loop condition, so a right switched off saves 0
			// whatever its boxes show; 1L keeps the shift in long range beyond channel 31.
			for (int ch = 0; ((CompoundButton) findViewById(MASK_IDS[r])).isChecked() && ch < content.getChildCount(); ch++) {
				masks[r] |= ((CheckBox) content.getChildAt(ch)).isChecked() ? 1L << ch : 0;
			}
		}
		user.setBackupMask(masks[0]);
		user.setLiveMask(masks[1]);
		user.setPlaybackMask(masks[2]);
		user.setPtzMask(masks[3]);
		// The whole list is sent, and only a result above 0 counts as success.
		if (mScDevice.setUserParameter(mCurrEyeHomeDevice.getDvrId(), mConfUserDatas) > 0) {
			Toast.makeText(mContext, R.string.save_user_data_success, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mContext, R.string.save_user_data_fail, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The password from the dialog (message 136): kept in the user until saved.
	 */
	public void changePassword(String passwd, String confirm) {
		ConfUserData user = currUser();
		// Nothing changes unless both entries are equal and non-null; the device gets the new
		// password only when saveUser runs.
		if (user != null && passwd != null && passwd.equals(confirm)) {
			user.setPassword(passwd.getBytes());
			// Setting a password also switches password use on, both in the data and on its
			// switch.
			user.setUsePassword(true);
			mPasswordSwitch.setChecked(true);
			mPasswordText.setText("******");
		}
	}
}
