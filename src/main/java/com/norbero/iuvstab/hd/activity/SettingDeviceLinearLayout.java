/*
 * Provides an editable form for adding a device or changing an existing one: it inflates the form,
 * checks the input, writes the device through DBhelper, and then starts a login through
 * DevicesManager while a status line and a wait dialog show progress. initDeviceInfo fills the
 * fields and sets up the current, selected and old device objects. The field listeners keep the
 * port row and the P2P type in step with the DDNS id. doSaveDevice validates, checks for
 * duplicates, copies the fields into the current device, stores it and calls loginDevice. Login
 * results come back as Messages to ProcessHandler, which is registered with DevicesManager, and it
 * updates the dialog, the status text and the channel count. Only the one-argument constructor
 * inflates the layout and runs setup.
 */
package com.norbero.iuvstab.hd.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.decode.CaptureActivity;
import com.norbero.iuvstab.hd.customwigdet.ShowPswEditText;
import com.norbero.iuvstab.network.PlayInfo;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.util.AppUtil;

import java.lang.ref.WeakReference;

/**
 * mCurrEyeHomeDevice is the object that is edited and logged in, while mSelEyeHomeDevice and
 * mOldEyeHomeDevice are filled field by field through saveDevice. Until doSaveDevice finishes, the
 * old copy therefore still holds the values from before the edit.
 */
public class SettingDeviceLinearLayout extends LinearLayout {
	private static final String TAG = SettingDeviceLinearLayout.class.getSimpleName();

	private DevicesManager mDevicesManager;
	private EyeHomeDevice mCurrEyeHomeDevice;// 当前要插入或者要修改的设备
	private EyeHomeDevice mSelEyeHomeDevice;// 当前列表选中的设备
	private EyeHomeDevice mOldEyeHomeDevice;// 从设备列表进入的设备
	private EyeHomeDevice[] allDevices;// 数据库中的所有设备
	private Context mContext;

	private EditText mDeviceNameText;
	private Spinner mLoginModeSpinner = null;
	private ArrayAdapter<String> mLoginModeSpinnerAdapter = null;
	private TableRow mLoginModeTableRow, mLoginAddressTableRow, mDevicePortTableRow;
	private EditText mDeviceIPText, mDevicePortText, mDeviceDDNSidText;
	private EditText mUsrNameText;
	private ShowPswEditText mUsrPasswordText;
	private EditText mChnumText;
	private TextView mConnStatusText;
	private ImageButton mOpenCameraBtn;
	private boolean isFromDevice = false;// 判断是方法登陆还是从设备列表点击进入

	/**
	 * Read from the "devices_count" preferences when a new device is started; the default name
	 * uses this value plus one, and the counter is stored again only when that default name is
	 * saved.
	 */
	private int devices_count = 0;
	/**
	 * Stops a second P2P-type-0 login thread from starting while one runs; the worker thread sets
	 * it and clears it.
	 */
	private boolean onProcessing = false;
	/**
	 * Set by setAddDevHandler and cleared by setAddDevHandlerNull; together with isSendLoginMSG it
	 * decides whether a successful login sends the live-play broadcast.
	 */
	private boolean isOnLine = false;
	/**
	 * Becomes true only in doSaveDevice and is reset by initDeviceInfo, so a login started by a
	 * password update broadcasts only if a save already set it.
	 */
	private boolean isSendLoginMSG = false;
	private SCDevice mScDevice;
	/**
	 * Static flag set to true just before the capture activity is launched.
	 */
	public static boolean isOpenCamera = false;
	/**
	 * The same ProcessHandler is given to DevicesManager and is posted to by this class's own
	 * worker threads, so every result lands in handleMessage.
	 */
	private Handler localHandler;
	private DBhelper mDBhelper;
	private ProgressDialog waitDialog;

	/**
	 * A static nested class that holds the layout through a WeakReference, so queued messages do
	 * not keep the view alive. It is built with the default Handler constructor, so it dispatches
	 * on the looper of the thread that created the layout.
	 */
	static class ProcessHandler extends Handler {
		WeakReference<SettingDeviceLinearLayout> mWeakReference;

		public ProcessHandler(SettingDeviceLinearLayout settingDeviceLinearLayout) {
			mWeakReference = new WeakReference<SettingDeviceLinearLayout>(settingDeviceLinearLayout);
		}

		public void handleMessage(Message msg) {
			// Once the layout has been collected, any remaining messages are dropped.
			final SettingDeviceLinearLayout mSettingDeviceLinearLayout = mWeakReference.get();
			if (mSettingDeviceLinearLayout == null) {
				return;
			}
			// The "close" extra defaults to false; only cases 611 and 602 read it, to decide
			// whether to dismiss the wait dialog.
			boolean isDismiss = msg.getData().getBoolean("close", false);
			EyeHomeDevice eyeHomeDevice = null;
			switch (msg.what) {
			// 607 is posted by the P2P-type-0 login thread, so the dialog is shown on the
			// handler's thread rather than on the worker.
			case 607:
				if (mSettingDeviceLinearLayout.waitDialog != null && !mSettingDeviceLinearLayout.waitDialog.isShowing())
					mSettingDeviceLinearLayout.waitDialog.show();
				break;
			// loginDevice posts 606 with a delay of 5000 ms, so the dialog is closed five seconds
			// after a login starts even if no result has arrived.
			case 606:// timeout
				if (mSettingDeviceLinearLayout.waitDialog != null && mSettingDeviceLinearLayout.waitDialog.isShowing())
					mSettingDeviceLinearLayout.waitDialog.dismiss();

				break;
			case 603:
				Toast.makeText(mSettingDeviceLinearLayout.mContext, R.string.duplicate_name, Toast.LENGTH_LONG).show();
				break;
			// 604 comes from the 601 worker on success, with the device id in arg2.
			case 604:
				mSettingDeviceLinearLayout.progressLoginSuccessful(msg.arg2);
				break;
			case 611:// AccessLimitation
				if (isDismiss && mSettingDeviceLinearLayout.waitDialog != null
						&& mSettingDeviceLinearLayout.waitDialog.isShowing())
					mSettingDeviceLinearLayout.waitDialog.dismiss();
				// The status text is changed only when arg2 matches the device on the form;
				// results for other devices leave it alone.
				if (mSettingDeviceLinearLayout.mCurrEyeHomeDevice.getDvrId() == msg.arg2)
					mSettingDeviceLinearLayout.mConnStatusText.setText(R.string.invalid_login);
				break;
			case 602:
				if (isDismiss && mSettingDeviceLinearLayout.waitDialog != null
						&& mSettingDeviceLinearLayout.waitDialog.isShowing())
					mSettingDeviceLinearLayout.waitDialog.dismiss();

				// arg2 holds the device id and the lookup may return null, so each logout below is
				// guarded. arg1 holds a PlayInfo code.
				eyeHomeDevice = mSettingDeviceLinearLayout.mDevicesManager.getEyeHomeDeviceByDvrID(msg.arg2);
				// For a password error, a missing user name or too many users, the device is
				// logged out before the text is set. For login fail, connect start and connect
				// fail, only the text changes.
				if (msg.arg1 == PlayInfo.NetMsgLoginPasswordError.getValue()) {
					if (eyeHomeDevice != null)
						mSettingDeviceLinearLayout.mDevicesManager.deviceLogout(eyeHomeDevice.getDvrId(),
								eyeHomeDevice.isUseDDNSid(), eyeHomeDevice.getP2pType(), eyeHomeDevice.getDdnsid(),
								false);
					if (mSettingDeviceLinearLayout.mCurrEyeHomeDevice.getDvrId() == msg.arg2)
						mSettingDeviceLinearLayout.mConnStatusText.setText(R.string.connect_password_err);
				} else if (msg.arg1 == PlayInfo.NetMsgLoginNoUserName.getValue()) {
					if (eyeHomeDevice != null)
						mSettingDeviceLinearLayout.mDevicesManager.deviceLogout(eyeHomeDevice.getDvrId(),
								eyeHomeDevice.isUseDDNSid(), eyeHomeDevice.getP2pType(), eyeHomeDevice.getDdnsid(),
								false);
					if (mSettingDeviceLinearLayout.mCurrEyeHomeDevice.getDvrId() == msg.arg2)
						mSettingDeviceLinearLayout.mConnStatusText.setText(R.string.connect_usrname_err);
				} else if (msg.arg1 == PlayInfo.NetMsgLoginFail.getValue()) {
					if (mSettingDeviceLinearLayout.mCurrEyeHomeDevice.getDvrId() == msg.arg2)
						mSettingDeviceLinearLayout.mConnStatusText.setText(R.string.connect_fail);
				} else if (msg.arg1 == PlayInfo.NetMsgOverMaxUser.getValue()) {
					if (eyeHomeDevice != null)
						mSettingDeviceLinearLayout.mDevicesManager.deviceLogout(eyeHomeDevice.getDvrId(),
								eyeHomeDevice.isUseDDNSid(), eyeHomeDevice.getP2pType(), eyeHomeDevice.getDdnsid(),
								false);
					if (mSettingDeviceLinearLayout.mCurrEyeHomeDevice.getDvrId() == msg.arg2)
						mSettingDeviceLinearLayout.mConnStatusText.setText(R.string.over_max_user);
				} else if (msg.arg1 == PlayInfo.NetMsgConnectStart.getValue()) {
					if (mSettingDeviceLinearLayout.mCurrEyeHomeDevice.getDvrId() == msg.arg2)
						mSettingDeviceLinearLayout.mConnStatusText.setText(R.string.connect_start);
				} else if (msg.arg1 == PlayInfo.NetMsgConnectFail.getValue()) {
					if (mSettingDeviceLinearLayout.mCurrEyeHomeDevice.getDvrId() == msg.arg2)
						mSettingDeviceLinearLayout.mConnStatusText.setText(R.string.connect_fail);

				}

				// Whatever the code, including connect start, the matching device is marked as not
				// logged in and its connect status is set to arg1.
				if (eyeHomeDevice != null) {
					eyeHomeDevice.setLogined(false);
					eyeHomeDevice.setConnectStatus(msg.arg1);
				}

				break;
			// 601 carries "res" in its data and the device id in arg2. A worker thread waits one
			// second, dismisses the dialog and turns res into a follow-up message: 1 marks the
			// device logged in and sends 604, 4 sends 611, 2 or 3 send 605, and any other value
			// sends 602 with NetMsgLoginFail. For example, res 3 for device 7 becomes 605 with
			// arg2 7, which logs device 7 out and shows no_passwd_right if that device is on the
			// form.
			case 601:
				final int dvrId = msg.arg2;
				Bundle bundle = msg.getData();
				final int result = bundle.getInt("res");
				new Thread() {
					@Override
					public void run() {
						try {
							// The pause comes before the dialog is dismissed; an interruption only
							// shortens it.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						if (mSettingDeviceLinearLayout.waitDialog != null
								&& mSettingDeviceLinearLayout.waitDialog.isShowing())
							mSettingDeviceLinearLayout.waitDialog.dismiss();
						if (result == 1) {
							// LoginSuccessful
							EyeHomeDevice device = mSettingDeviceLinearLayout.mDevicesManager
									.getEyeHomeDeviceByDvrID(dvrId);
							if (device != null)
								device.setLogined(true);

							if (mSettingDeviceLinearLayout.localHandler != null) {
								Message message = mSettingDeviceLinearLayout.localHandler.obtainMessage();
								message.what = 604;
								message.arg2 = dvrId;
								mSettingDeviceLinearLayout.localHandler.sendMessage(message);
							}

						} else if (result == 4) {// AccessLimitation
							if (mSettingDeviceLinearLayout.localHandler != null) {
								Message message = mSettingDeviceLinearLayout.localHandler.obtainMessage();
								message.what = 611;
								message.arg2 = dvrId;
								mSettingDeviceLinearLayout.localHandler.sendMessage(message);
							}
						} else if (result == 2 || result == 3) {
							if (mSettingDeviceLinearLayout.localHandler != null) {
								Message message = mSettingDeviceLinearLayout.localHandler.obtainMessage();
								message.what = 605;
								message.arg2 = dvrId;
								mSettingDeviceLinearLayout.localHandler.sendMessage(message);
							}
						} else {// LoginFail
							if (mSettingDeviceLinearLayout.localHandler != null) {
								Message message = mSettingDeviceLinearLayout.localHandler.obtainMessage();
								message.what = 602;
								message.arg1 = PlayInfo.NetMsgLoginFail.getValue();
								message.arg2 = dvrId;
								mSettingDeviceLinearLayout.localHandler.sendMessage(message);
							}
						}

						super.run();
					}
				}.start();
				break;
			// The device is logged out, then marked as not logged in with connect status -1,
			// before the form's text is updated.
			case 605:// 密码不正确
				 {
				 EyeHomeDevice device = mSettingDeviceLinearLayout.mDevicesManager
				 .getEyeHomeDeviceByDvrID(msg.arg2);
				 if (device != null)
				 mSettingDeviceLinearLayout.mDevicesManager.deviceLogout(device.getDvrId(),
				 device.isUseDDNSid(), device.getP2pType(),
				 device.getDdnsid(), false);

				 if (device != null) {

				 device.setLogined(false);
				 device.setConnectStatus(-1);
				 }

				 if (mSettingDeviceLinearLayout.mCurrEyeHomeDevice.getDvrId() == msg.arg2)
				 mSettingDeviceLinearLayout.mConnStatusText.setText(R.string.no_passwd_right);
				 }
				break;
			case 106:
				mSettingDeviceLinearLayout.showToast(R.string.authority_limited);
				break;

			// 610 is posted by saveDeviceDBInfo's worker after its logout, so the save and the new
			// login run on the handler's thread after the logout has finished.
			case 610:
				mSettingDeviceLinearLayout.doSaveDevice();
				break;
				
			// The message data must hold "passwd" and "deviceName" for updatePasswdSuccessful.
			case 136: {
				mSettingDeviceLinearLayout.updatePasswdSuccessful(msg.getData());
			}
				break;
			}
		}
	}

	/**
	 * The order matters. The handler exists before initDevice, so DevicesManager is given a
	 * non-null handler. initDevice runs before initView, because initView calls initDeviceInfo,
	 * which reads mDevicesManager.
	 */
	public SettingDeviceLinearLayout(Context context) {
		super(context, null);
		LayoutInflater.from(context).inflate(R.layout.add_device_item, this, true);
		this.mContext = context;
		localHandler = new ProcessHandler(this);
		initDevice();
		initView();
	}

	/**
	 * Calls only the superclass: nothing is inflated and every view field stays null.
	 */
	public SettingDeviceLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Each singleton is fetched only when its field is still null. The handler is registered with
	 * DevicesManager at that time, and SCDevice.init runs once per layout.
	 */
	private void initDevice() {
		if (mDevicesManager == null) {
			mDevicesManager = DevicesManager.getInstance(this.mContext);
			mDevicesManager.setAddDevHandler(localHandler);
		}
		if (mDBhelper == null) {
			mDBhelper = DBhelper.getInstance(mContext);
		}
		if (mScDevice == null) {
			mScDevice = SCDevice.getInstance();
			mScDevice.init();
		}
	}

	/**
	 * Shows the DDNS id row and hides the IP row. With an empty id the port row is shown;
	 * otherwise resetPortText decides from the id's P2P type.
	 */
	private void showDDNS() {
		this.mLoginModeTableRow.setVisibility(View.VISIBLE);
		this.mLoginAddressTableRow.setVisibility(View.GONE);
		if(mDeviceDDNSidText == null || "".equals(mDeviceDDNSidText.getText().toString().trim())){
			mDevicePortTableRow.setVisibility(View.VISIBLE);
		}else{
			this.resetPortText(mDeviceDDNSidText.getText().toString().trim());
		}
	}

	/**
	 * The port row is made visible before the id is cleared, so the watcher's resetPortText("")
	 * finds it visible and leaves the port text as it is.
	 */
	private void showDevIP() {
		this.mLoginModeTableRow.setVisibility(View.GONE);
		this.mLoginAddressTableRow.setVisibility(View.VISIBLE);
		this.mDevicePortTableRow.setVisibility(View.VISIBLE);
		this.mDeviceDDNSidText.setText("");
	}

	private void initView() {
		mDeviceNameText = (EditText) findViewById(R.id.dev_name_text);
		mLoginModeSpinner = (Spinner) findViewById(R.id.dev_login_mode_spinner);
		mLoginModeSpinnerAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.loginModeArray));
		mLoginModeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mLoginModeSpinner.setAdapter(mLoginModeSpinnerAdapter);

		mLoginModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Position 1 is IP mode and position 0 is DDNS mode, the same indexes
				// initDeviceInfo selects for existing and new devices.
				if (arg2 == 1) {
					showDevIP();
					mCurrEyeHomeDevice.setUseDDNSid(false);
				} else if (arg2 == 0) {
					showDDNS();
					mCurrEyeHomeDevice.setUseDDNSid(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		mLoginModeTableRow = (TableRow) findViewById(R.id.login_ddns_id_row);
		mLoginAddressTableRow = (TableRow) findViewById(R.id.dev_ip_text_row);
		mDevicePortTableRow = (TableRow) findViewById(R.id.dev_port_text_row);
		mDeviceDDNSidText = (EditText) findViewById(R.id.dev_ddns_id_text);

		// Every edit of the id re-runs resetPortText, which updates the port row and the current
		// device's P2P type.
		mDeviceDDNSidText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String ddnsid = s.toString();
				resetPortText(ddnsid);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mDeviceIPText = (EditText) findViewById(R.id.dev_ip_text);
		mDevicePortText = (EditText) findViewById(R.id.dev_port_text);
		// 9000 is the default port here, for new devices in initDeviceInfo, and whenever
		// resetPortText shows the port row again while a device is being added.
		mDevicePortText.setText("9000");
		mDevicePortText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String portText = s.toString();

				if (!portText.equals("")) {
					// This only warns while typing and does not block input; checkDataCorrect
					// rejects values above 65535 when saving.
					if (Integer.parseInt(portText) > 65535) {
						showToast(R.string.device_port_incorrect);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mUsrNameText = (EditText) findViewById(R.id.dev_username_text);
		mUsrPasswordText = (ShowPswEditText) findViewById(R.id.dev_passwd_text);
		// The length filter stops typing at 8 characters, the same upper bound that
		// checkDataCorrect enforces.
		mUsrPasswordText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
		mChnumText = (EditText) findViewById(R.id.dev_chnum_text);
		mConnStatusText = (TextView) findViewById(R.id.dev_connect_status_text);
		// Fills the form for a new device before the camera button and the wait dialog are set up.
		initDeviceInfo(null);

		mOpenCameraBtn = (ImageButton) findViewById(R.id.openCameraBut);
		mOpenCameraBtn.setOnClickListener(openCameraButListener);

		// The dialog cannot be cancelled by the user; it closes through 606, through 611 or 602
		// with "close" set, or through the 601 worker.
		waitDialog = new ProgressDialog(this.mContext);
		waitDialog.setMessage(getResources().getString(R.string.wait_check_passwd_right));
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.setCancelable(false);
		waitDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Ids shorter than two characters are treated as empty and leave the P2P type unchanged. For a
	 * longer id, AppUtil.checkDDNSIDType gives the type: with type 0 or 2 a visible port row is
	 * cleared and hidden, and with any other type a hidden row is shown again, refilled with 9000
	 * only when a device is being added. The port text changes only when the row's visibility
	 * changes.
	 */
	private void resetPortText(String ddnsid) {

		if (!ddnsid.equals("") && ddnsid.length() >= 2) {
			int type = AppUtil.checkDDNSIDType(ddnsid);
			// P2P types 0 and 2 need no port
			if (type == 0 || type == 2) {
				if (mDevicePortTableRow.getVisibility() == View.VISIBLE) {
					mDevicePortText.setText("");
					mDevicePortTableRow.setVisibility(View.GONE);
				}
			} else {
				if (mDevicePortTableRow.getVisibility() == GONE) {
					if (!this.isFromDevice)
						mDevicePortText.setText("9000");
					mDevicePortTableRow.setVisibility(View.VISIBLE);
				}
			}
			// The stored type is read later by checkDataCorrect, setCurrDeviceInfo and
			// loginDevice.
			mCurrEyeHomeDevice.setP2pType(type);
		} else {
			if (mDevicePortTableRow.getVisibility() == View.GONE) {
				if (!this.isFromDevice)
					mDevicePortText.setText("9000");
				mDevicePortTableRow.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Compares the old copy with the current field text and returns true at the first difference.
	 * The port is compared only in IP mode. doSaveDevice calls this before the old copy is
	 * overwritten, so it sees the values from before the edit.
	 */
	private boolean checkCurrDeviceLoginDataChanged() {
		if (!mOldEyeHomeDevice.getDeviceIP().equals(mDeviceIPText.getText().toString().trim()))
			return true;
		else if (mCurrEyeHomeDevice.isUseDDNSid() == false
				&& mOldEyeHomeDevice.getDevicePort() != Integer.valueOf(mDevicePortText.getText().toString().trim()))
			return true;
		else if (mOldEyeHomeDevice.getDdnsid().equals(mDeviceDDNSidText.getText().toString().trim()) == false)
			return true;
		else if (mOldEyeHomeDevice.getUsrName().equals(mUsrNameText.getText().toString().trim()) == false)
			return true;
		else if (mOldEyeHomeDevice.getUsrPassword().equals(mUsrPasswordText.getText().toString().trim()) == false)
			return true;

		return false;
	}

	/**
	 * Copies the listed fields from src into des. P2P type, channel count and push id are not
	 * copied, so the target keeps its own values for those.
	 */
	private void saveDevice(EyeHomeDevice des, EyeHomeDevice src) {
		des.setConnectStatus(src.getConnectStatus());
		des.setDdnsid(src.getDdnsid());
		des.setDeviceIP(src.getDeviceIP());
		des.setDeviceName(src.getDeviceName());
		des.setDevicePort(src.getDevicePort());
		des.setDvrId(src.getDvrId());
		des.setLogined(src.isLogined());
		des.setLoginType(src.getLoginType());
		des.setUseDDNSid(src.isUseDDNSid());
		des.setUsrName(src.getUsrName());
		des.setUsrPassword(src.getUsrPassword());
		des.setUsrRight(src.getUsrRight());

	}

	/**
	 * Checks name, address, port, user name and password in that order. At the first failure it
	 * shows a toast and returns -1; otherwise it returns 0.
	 */
	private int checkDataCorrect() {
		String deviceName, ip, portText, userName, passwd, ddnsid;
		deviceName = mDeviceNameText.getText().toString().trim();

		// An empty name is rejected, and so is "ERROR" in any letter case.
		if ("".equals(deviceName) || "ERROR".equalsIgnoreCase(deviceName)) {
			showToast(R.string.device_name_incorrect);
			return -1;
		}
		// DDNS mode needs a non-empty id that passes AppUtil.checkStrIsNumChar; IP mode only needs
		// a non-empty address.
		if (mCurrEyeHomeDevice.isUseDDNSid()) {
			ddnsid = mDeviceDDNSidText.getText().toString().trim();
			if (ddnsid.length() == 0 || !AppUtil.checkStrIsNumChar(ddnsid)) {
				showToast(R.string.device_ddnsid_incorrect);
				return -1;
			}
		} else {
			ip = mDeviceIPText.getText().toString().trim();
			if (ip.length() == 0) {
				showToast(R.string.device_ip_incorrect);
				return -1;
			}
		}
		
		portText = mDevicePortText.getText().toString().trim();

		// In DDNS mode with P2P type 0 or 2, the port may be empty and is not checked. With other
		// types, and in IP mode, it must be non-empty and at most 65535. For example, DDNS type 1
		// with port "70000" is rejected.
		if (mCurrEyeHomeDevice.isUseDDNSid()){
			if(	"".equals(portText)	&&
				mCurrEyeHomeDevice.getP2pType() != 0 &&
				mCurrEyeHomeDevice.getP2pType() != 2){
					showToast(R.string.device_port_incorrect);
					return -1;
			}else if (mCurrEyeHomeDevice.getP2pType() != 0 &&
					  mCurrEyeHomeDevice.getP2pType() != 2){
				if (Integer.parseInt(portText) > 65535) {
					showToast(R.string.device_port_incorrect);
					return -1;
				}
			}
		}else if("".equals(portText)){
			showToast(R.string.device_port_incorrect);
			return -1;
		}else{
			if (Integer.parseInt(portText) > 65535) {
				showToast(R.string.device_port_incorrect);
				return -1;
			}
		}

		userName = mUsrNameText.getText().toString().trim();
		if ("".equals(userName)) {
			showToast(R.string.device_username_incorrect);
			return -1;
		}

		passwd = mUsrPasswordText.getText().toString().trim();
		if ("".equals(passwd)) {
			showPasswdError();
			return -1;
		}

		// The length must be 5 to 8 characters inclusive, so "abcd" fails. An empty password was
		// already caught above.
		if (passwd.length() != 0 && (passwd.length() < 5 || passwd.length() > 8)) {
			showPasswdError();
			return -1;
		}

		return 0;
	}

	/**
	 * 判断是否时添加进来的重复设备
	 * 
	 * @param mCurrEyeHomeDevice
	 * @return false不重复，true重复
	 */
	private boolean checkIsAddInputDev(EyeHomeDevice mCurrEyeHomeDevice) {

		// When editing, the name is checked against the database only if it changed, the id only
		// if it changed, and the address and port only if either changed. When adding, all of them
		// are checked. Id and address are compared against the allDevices snapshot taken in
		// initDeviceInfo. It returns true after showing a toast.
		String deviceName = mDeviceNameText.getText().toString().trim();
		if (isFromDevice == true) {// 从设备列表中点击进入
			if (!mOldEyeHomeDevice.getDeviceName().equals(deviceName)) {// 输入设备名称改变
				if (mDBhelper.isDeviceNameDuplicate(deviceName)) {
					showToast(R.string.duplicate_name);
					return true;
				}
			}
			if (mCurrEyeHomeDevice.isUseDDNSid()) {// DDNSID
				// The id is escaped with sqliteEscape before it is compared and looked up.
				String ddnsid = AppUtil.sqliteEscape(mDeviceDDNSidText.getText().toString().trim());
				if (!mOldEyeHomeDevice.getDdnsid().equals(ddnsid)) {// ddnsid不相等
					if (isDevicIdDuplicate(ddnsid))
						return true;
				}
			} else {// IP
				String ip = AppUtil.sqliteEscape(mDeviceIPText.getText().toString().trim());
				String portText = mDevicePortText.getText().toString().trim();
				int port = Integer.parseInt(portText);
				if (!ip.equals(mOldEyeHomeDevice.getDeviceIP()) || port != mOldEyeHomeDevice.getDevicePort()) {
					if (isDevicIpPortDuplicate(ip, port))
						return true;
				}
			}

		} else {// 从添加设备方法中点击进入
			if (mDBhelper.isDeviceNameDuplicate(deviceName)) {
				showToast(R.string.duplicate_name);
				return true;
			}
			if (mCurrEyeHomeDevice.isUseDDNSid()) {
				String ddnsid = AppUtil.sqliteEscape(mDeviceDDNSidText.getText().toString().trim());
				if (isDevicIdDuplicate(ddnsid))
					return true;
			} else {
				String ip = AppUtil.sqliteEscape(mDeviceIPText.getText().toString().trim());
				String portText = mDevicePortText.getText().toString().trim();
				int port = Integer.parseInt(portText);
				if (isDevicIpPortDuplicate(ip, port))
					return true;
			}
		}

		return false;
	}

	/**
	 * Builds the message from the two resource strings around "5~8", which are the bounds
	 * checkDataCorrect uses.
	 */
	private void showPasswdError() {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(mContext.getString(R.string.limit_password_length_before));
		stringBuffer.append(5);
		stringBuffer.append("~");
		stringBuffer.append(8);
		stringBuffer.append(mContext.getString(R.string.limit_password_length_after));
		Toast.makeText(mContext, stringBuffer.toString(), Toast.LENGTH_SHORT).show();
	}

	/**
	 * 设置从界面输入框中获取的设备信息，除了设备inter id和通道数
	 */
	private void setCurrDeviceInfo() {
		// The IP text is copied even in DDNS mode, where showDevIP has not cleared it.
		mCurrEyeHomeDevice.setDeviceName(mDeviceNameText.getText().toString().trim());
		mCurrEyeHomeDevice.setDeviceIP(mDeviceIPText.getText().toString().trim());
		// In DDNS mode P2P types 0 and 2 have an empty port field, so the device keeps its previous
		// port.
		if (!mCurrEyeHomeDevice.isUseDDNSid()
				|| (mCurrEyeHomeDevice.getP2pType() != 2 && mCurrEyeHomeDevice.getP2pType() != 0))
			mCurrEyeHomeDevice.setDevicePort(Integer.valueOf(mDevicePortText.getText().toString().trim()));
		mCurrEyeHomeDevice.setDdnsid(mDeviceDDNSidText.getText().toString().trim());
		// The push id always mirrors the DDNS id text.
		mCurrEyeHomeDevice.setPushId(mDeviceDDNSidText.getText().toString().trim());
		mCurrEyeHomeDevice.setUsrName(mUsrNameText.getText().toString().trim());
		mCurrEyeHomeDevice.setUsrPassword(mUsrPasswordText.getText().toString().trim());

	}

	/**
	 * Sets the status to disconnected, then a worker thread logs out the stored device with the
	 * same id and posts 610 so doSaveDevice runs on the handler's thread. The result of that
	 * doSaveDevice call is not used.
	 */
	public void saveDeviceDBInfo() {
		mConnStatusText.setText(R.string.disconnect);
		new Thread() {
			@Override
			public void run() {
				if ((mDevicesManager != null) && (mCurrEyeHomeDevice != null)) {
					EyeHomeDevice dev = mDevicesManager.getEyeHomeDeviceByDvrID(mCurrEyeHomeDevice.getDvrId());
					if (dev != null)
						mDevicesManager.deviceLogout(dev.getDvrId(), dev.isUseDDNSid(), dev.getP2pType(), dev.getDdnsid(), false);
				}
				if (localHandler != null)
					localHandler.sendEmptyMessage(610);
				super.run();
			}
		}.start();
	}

	/**
	 * 保存数据库设备信息
	 */
	public int doSaveDevice() {

		// The steps run in order: validate, check duplicates, copy the fields, write the database,
		// log in, then refresh the selected and old copies. On a failed check it returns -1 before
		// the database or the device is touched.
		if (checkDataCorrect() == -1)
			return -1;

		if (checkIsAddInputDev(mCurrEyeHomeDevice))
			return -1;
		setCurrDeviceInfo();

		// The mode is stored in the database as 1 for DDNS and 0 for IP.
		int useddnsid = 0;

		if (mCurrEyeHomeDevice.isUseDDNSid())
			useddnsid = 1;
		// The edit path updates the row keyed by the device id and renames the pictures and
		// videos. Favorites are renamed only when both the IP and the DDNS id are unchanged;
		// otherwise all favorites under the old name are deleted.
		if (isFromDevice) {

			// update db
			mDBhelper.updateEyeHomeDevice(mCurrEyeHomeDevice.getDeviceName(), mCurrEyeHomeDevice.getDeviceIP(),
					mCurrEyeHomeDevice.getDevicePort(), mCurrEyeHomeDevice.getDdnsid(),
					mCurrEyeHomeDevice.getUsrName(), mCurrEyeHomeDevice.getUsrPassword(),
					mCurrEyeHomeDevice.getChannelNum(), useddnsid, mCurrEyeHomeDevice.getPushId(),
					mCurrEyeHomeDevice.getDvrId());
			// update picturename
			mDBhelper.updataPictureName(mCurrEyeHomeDevice.getDeviceName(), mOldEyeHomeDevice.getDeviceName());
			// update videoname
			mDBhelper.updataVideoName(mCurrEyeHomeDevice.getDeviceName(), mOldEyeHomeDevice.getDeviceName());

			// update favorite
			if (mCurrEyeHomeDevice.getDeviceIP().equals(mOldEyeHomeDevice.getDeviceIP())
					&& mCurrEyeHomeDevice.getDdnsid().equals(mOldEyeHomeDevice.getDdnsid())) {
				mDBhelper.updateFavorite(mCurrEyeHomeDevice.getDeviceName(), mOldEyeHomeDevice.getDeviceName());
			} else {
				mDBhelper.deleteAllFavorites(mOldEyeHomeDevice.getDeviceName());
			}
			// The saved live list is rewritten only when the name has changed.
			if (!mOldEyeHomeDevice.getDeviceName().equals(mCurrEyeHomeDevice.getDeviceName())) {
				updateLiveStatus(mOldEyeHomeDevice.getDeviceName(), mCurrEyeHomeDevice.getDeviceName());
			}
			// 登陆信息改变，设备需要重新登陆
			if (checkCurrDeviceLoginDataChanged()) {

				// 注销设备
				mDevicesManager.deviceLogout(mOldEyeHomeDevice.getDvrId(), mOldEyeHomeDevice.isUseDDNSid(),
						mOldEyeHomeDevice.getP2pType(), mOldEyeHomeDevice.getDdnsid(), false);
				// The logout uses the old copy's id, mode, type and id, so it closes the session
				// that was opened with the data from before the edit.
				mCurrEyeHomeDevice.setLogined(false);
			}

		} else {
			// add db
			mDBhelper.insertEyeHomeDevice(mCurrEyeHomeDevice.getDeviceName(), mCurrEyeHomeDevice.getDeviceIP(),
					mCurrEyeHomeDevice.getDevicePort(), mCurrEyeHomeDevice.getDdnsid(),
					mCurrEyeHomeDevice.getUsrName(), mCurrEyeHomeDevice.getUsrPassword(),
					mCurrEyeHomeDevice.getChannelNum(), useddnsid, mCurrEyeHomeDevice.getPushId());

			// The new row's id is looked up by name, which relies on checkIsAddInputDev having
			// rejected duplicate names.
			int dvrid = mDBhelper.getDBid(mCurrEyeHomeDevice.getDeviceName());
			// After the insert the device is treated as an edited one, so a second save updates
			// this row instead of adding another.
			mCurrEyeHomeDevice.setDvrId(dvrid);
			// add device to devicemanager mDeviceInfo
			mDevicesManager.insertDevice(mCurrEyeHomeDevice);

			// 相当于是从设备列表点击的设备
			isFromDevice = true;
		}

		// save devices default devicename as dev devices_count
		if (mCurrEyeHomeDevice.getDeviceName().equals(mContext.getString(R.string.dvr_def_name) + (devices_count + 1))) {
			SharedPreferences countPref = mContext.getSharedPreferences("devices_count", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = countPref.edit();
			editor.putInt("count", (devices_count + 1));
			editor.commit();
		}

		// Marks this login as coming from a save, so that a success may send the live-play
		// broadcast.
		isSendLoginMSG = true;
		loginDevice();

		// save mSelEyeHomeDevice EyeHomeDevice
		saveDevice(mSelEyeHomeDevice, mCurrEyeHomeDevice);
		// The copies are refreshed only after the login has started, so later edits are compared
		// with this save.
		saveDevice(mOldEyeHomeDevice, mCurrEyeHomeDevice);
		return 0;
	}

	/**
	 * 登陆设备
	 */
	private void loginDevice() {

		// Resets the channel field to its hint. DDNS with P2P type 0 uses the guarded worker that
		// shows the dialog through messages. Every other case shows the dialog on the calling
		// thread and starts a worker. In both paths the worker first stops any running login
		// thread on the device, then calls deviceLogin, and the status text is set at once.
		mChnumText.setHint(R.string.eight);
		mChnumText.setText("");
		mChnumText.setTextColor(getResources().getColor(R.color.mainbg));

		if (mCurrEyeHomeDevice.isUseDDNSid() && mCurrEyeHomeDevice.getP2pType() == 0){
			if(!onProcessing){
			onProcessing = true;
			new Thread() {
				public void run() {
					// This runs on the worker, so the dialog is shown by posting 607 instead of
					// calling show directly.
					if (!waitDialog.isShowing() && localHandler != null) {
						localHandler.sendEmptyMessage(607);
						Message message = localHandler.obtainMessage();
						message.what = 606;
						message.arg2 = mCurrEyeHomeDevice.getDvrId();
						localHandler.sendMessageDelayed(message, 5000);
					}

					// The stop flag is set again each second until the previous login thread
					// reports that it is no longer running.
					while (mCurrEyeHomeDevice.isLoginThreadRunning()) {
						mCurrEyeHomeDevice.setLoginThreadStop(true);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}

					// Only a -1 return is reported here, as 602 with NetMsgLoginFail; other
					// results come back from DevicesManager as messages.
					if (mDevicesManager.deviceLogin(mCurrEyeHomeDevice) == -1)// 登录设备
					{
						if (localHandler != null) {
							Message msg = localHandler.obtainMessage();
							msg.what = 602;
							msg.arg1 = PlayInfo.NetMsgLoginFail.getValue();
							msg.arg2 = mCurrEyeHomeDevice.getDvrId();
							localHandler.sendMessage(msg);
						}
					}
					// Cleared whether or not the login succeeded, so the next save can start a new
					// thread.
					onProcessing = false;
				}
			}.start();
		}
	} else {
			// login device or reconnect logindevice
			if (!waitDialog.isShowing()) {
				waitDialog.show();

				if (localHandler != null) {
					Message message = localHandler.obtainMessage();
					message.what = 606;
					message.arg2 = mCurrEyeHomeDevice.getDvrId();
					localHandler.sendMessageDelayed(message, 5000);
				}
			}
			new Thread() {
				@Override
				public void run() {

					while (mCurrEyeHomeDevice.isLoginThreadRunning()) {
						mCurrEyeHomeDevice.setLoginThreadStop(true);
						try {
							// This path waits five seconds between checks, while the P2P path
							// waits one second.
							Thread.sleep(5000);
						} catch (InterruptedException e) {
						}
					}
					// The return value is ignored; the outcome reaches the form only through
					// handler messages.
					mDevicesManager.deviceLogin(mCurrEyeHomeDevice);
				}
			}.start();
		}
		mConnStatusText.setText(R.string.connect_start);// "login start.."
	}

	/**
	 * 更新live页面视频名字
	 */
	private void updateLiveStatus(String oldStr, String newStr) {
		// Does a plain text replace of every occurrence of the old name in the stored "datalist"
		// string; an empty or missing list is left unwritten.
		SharedPreferences saveLiveContent = mContext.getSharedPreferences("live", Activity.MODE_PRIVATE);
		String datalist = saveLiveContent.getString("datalist", "").trim();
		if (!datalist.equalsIgnoreCase("")) {
			datalist = datalist.replace(oldStr, newStr);
			SharedPreferences.Editor editor = saveLiveContent.edit();
			editor.putString("datalist", datalist);
			editor.commit();
		}
	}

	/**
	 * Sets the static flag and starts the capture activity with request code 100; the cast
	 * requires mContext to be an Activity.
	 */
	OnClickListener openCameraButListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			SettingDeviceLinearLayout.isOpenCamera = true;
			Intent intent = new Intent(mContext, CaptureActivity.class);
			((Activity) mContext).startActivityForResult(intent, 100);
		}
	};

	/**
	 * Marks the form as online and registers its handler again, so login results reach it.
	 */
	public void setAddDevHandler() {
		isOnLine = true;
		mDevicesManager.setAddDevHandler(localHandler);
	}

	/**
	 * Unregisters the handler, so DevicesManager posts nothing more to this form until it is
	 * registered again.
	 */
	public void setAddDevHandlerNull() {
		isOnLine = false;
		mDevicesManager.setAddDevHandler(null);
	}


	/**
	 * 设置设备信息
	 * 
	 * @param device
	 *            null表示添加新设备，否则是修改设备或重连设备
	 */
	public void initDeviceInfo(EyeHomeDevice device) {
		// The device list is read once here, and the duplicate checks use this snapshot. A null
		// device sets up a new DDNS-mode device with a default name; a non-null device is edited
		// in place.
		allDevices = mDevicesManager.getAllDevices();
		isSendLoginMSG = false;
		if (device != null) {// 从设备列表中点击进入
			isFromDevice = true;
			// Edits are made on the same object that was passed in, not on a copy.
			mCurrEyeHomeDevice = device;
			mSelEyeHomeDevice = new EyeHomeDevice();
			mOldEyeHomeDevice = new EyeHomeDevice();
			mDeviceNameText.setText(device.getDeviceName());
			// Puts the cursor at the end of the name.
			mDeviceNameText.setSelection(device.getDeviceName().length());
			if (device.isUseDDNSid() == false){
				showDevIP();
				mLoginModeSpinner.setSelection(1);
				mDeviceIPText.setText(device.getDeviceIP());
			}else{
				showDDNS();
				mLoginModeSpinner.setSelection(0);
				// An empty id is not written, so the id watcher does not run for it.
				if(!"".equals(device.getDdnsid()))
					mDeviceDDNSidText.setText(device.getDdnsid());
			}

			// The port text is set after the id, so it replaces anything resetPortText wrote; the
			// port row stays as visible or hidden as resetPortText left it.
			mDevicePortText.setText(String.valueOf(device.getDevicePort()));
			mUsrNameText.setText(device.getUsrName());
			mUsrPasswordText.setText(device.getUsrPassword());
			mChnumText.setText(String.valueOf(device.getChannelNum()));
			mChnumText.setTextColor(getResources().getColor(R.color.black));

			if (device.isLogined())
				mConnStatusText.setText(R.string.connect_success);
			else
				mConnStatusText.setText(R.string.disconnect);

			// Both copies are filled from the same object here, because mCurrEyeHomeDevice is
			// device.
			saveDevice(mSelEyeHomeDevice, device);
			saveDevice(mOldEyeHomeDevice, mCurrEyeHomeDevice);
		} else {// 从添加设备方法中点击进入
			isFromDevice = false;
			mCurrEyeHomeDevice = new EyeHomeDevice();
			mCurrEyeHomeDevice.setUseDDNSid(true);
			mSelEyeHomeDevice = new EyeHomeDevice();
			mOldEyeHomeDevice = new EyeHomeDevice();
			SharedPreferences countPref = mContext.getSharedPreferences("devices_count",
					Activity.MODE_PRIVATE);
			// The counter defaults to 0, so the first default name ends in 1.
			devices_count = countPref.getInt("count", 0);
			mDeviceNameText.setText(mContext.getString(R.string.dvr_def_name) + (devices_count + 1));
			mDeviceNameText.setSelection(0);
			mLoginModeSpinner.setSelection(0);
			mDeviceIPText.setText("");
			mUsrPasswordText.setText("");
			mDeviceDDNSidText.setText("");
			mChnumText.setText(R.string.channelnum);
			mChnumText.setTextColor(getResources().getColor(R.color.mainbg));
			mDevicePortText.setText("9000");
			mUsrNameText.setText(R.string.device_username);// device_username
			mConnStatusText.setText(R.string.disconnect);
		}
	}


	/**
	 * Handles message 136: writes the new password into dvr_usr for the named device using
	 * sqliteEscape'd values, puts it in the field and on the current device, and logs in again.
	 */
	private void updatePasswdSuccessful(Bundle bundle){
		showToast(R.string.reset_password_success);
		String passwd = bundle.getString("passwd");
		String camName = bundle.getString("deviceName");
		String escapedPasswd = AppUtil.sqliteEscape(passwd);
		String escapedCamName = AppUtil.sqliteEscape(camName);
		String sqlString = "update dvr_usr set usrpwd='" + escapedPasswd + "' where devicename='" + escapedCamName + "'";
		this.mDBhelper.getSqlDB().execSQL(sqlString);
		
		this.mUsrPasswordText.setText(passwd);
		this.mCurrEyeHomeDevice.setUsrPassword(passwd);
		loginDevice();
	}

	/**
	 * Acts only when deviceId is the device on the form. A positive channel count from the current
	 * device is shown and, while editing, copied into the old copy together with the id, name and
	 * login state.
	 */
	private void progressLoginSuccessful(int deviceId) {

		if (mCurrEyeHomeDevice.getDvrId() == deviceId) {
			mConnStatusText.setText(R.string.connect_success);

			int num = mCurrEyeHomeDevice.getChannelNum();
			if (num > 0) {
				mCurrEyeHomeDevice.setChannelNum(num);
				if (this.isFromDevice) {
					mOldEyeHomeDevice.setChannelNum(num);
					mOldEyeHomeDevice.setDvrId(deviceId);
					mOldEyeHomeDevice.setDeviceName(mCurrEyeHomeDevice.getDeviceName());
					mOldEyeHomeDevice.setLogined(mCurrEyeHomeDevice.isLogined());
				}
				mChnumText.setText(String.valueOf(num));
				mChnumText.setTextColor(getResources().getColor(R.color.item_text_color));

			}

			// The broadcast carries push=true, the device name, and channel -1.
			if (isOnLine && isSendLoginMSG) {
				Intent intent = new Intent();
				Bundle mBundle = new Bundle();
				mBundle.putBoolean("push", true);
				mBundle.putString("devicename", mCurrEyeHomeDevice.getDeviceName());
				mBundle.putInt("channel", -1);
				intent.putExtras(mBundle);
				intent.setAction("com.raysharp.intent.action.PLAY_LIVE_VIDEO");
				mContext.sendBroadcast(intent);
			}

		}
	}

	private void showToast(int string) {
		Toast.makeText(mContext, string, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Setting the text fires the id watcher, so the port row and the P2P type are updated too.
	 */
	public void setDDNSID(String ddnsid) {
		mDeviceDDNSidText.setText(ddnsid);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * 恢复初始设备信息
	 */
	public void recoverOldDeviceInfo() {
		// Restores only the DDNS-mode flag from the old copy, and does nothing if either device is
		// null.
		if (null == mCurrEyeHomeDevice || null == mOldEyeHomeDevice)
			return;

		mCurrEyeHomeDevice.setUseDDNSid(mOldEyeHomeDevice.isUseDDNSid());
	}

	/**
	 * 判断DDNSID是否重复
	 */
	private boolean isDevicIdDuplicate(String iduvscode) {
		// An empty id never counts as a duplicate. The snapshot still holds the device being
		// edited, but edits only reach this check when the id has changed.
		if (allDevices != null && allDevices.length > 0)
			for (EyeHomeDevice dev : allDevices) {
				if (!iduvscode.equals("") && iduvscode.equals(dev.getDdnsid())) {
					showToast(R.string.duplicate_id);
					return true;
				}
			}

		return false;
	}

	/**
	 * 判断ip是否重复
	 */
	private boolean isDevicIpPortDuplicate(String ip, int port) {
		// An empty IP never counts as a duplicate; a match needs both the IP and the port to be
		// equal.
		if (allDevices != null && allDevices.length > 0)
			for (EyeHomeDevice dev : allDevices) {
				if (!ip.equals("") && ip.equals(dev.getDeviceIP()) && port == dev.getDevicePort()) {
					showToast(R.string.duplicate_ip);
					return true;
				}

			}

		return false;
	}

}
