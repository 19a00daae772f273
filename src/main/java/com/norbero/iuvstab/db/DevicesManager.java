/*
 * Keeps one process-wide, ordered list of devices keyed by dvrId, and logs those devices in and
 * out through SCDevice. Pages read and change the list through the synchronized lookup, insert and
 * delete methods. deviceLogin starts an SDK login, then hands off to a background thread that
 * waits for the result mLoginObserver stores in mLoginResults and retries connect failures.
 * loginResult copies each result onto the device, tells the add-device handler and broadcasts
 * LOGIN_DATA_CHANGE. deviceLogout sets the stop flag that ends that thread at its next check.
 */
package com.norbero.iuvstab.db;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.norbero.iuvstab.customwidget.DataUpdater;
import com.norbero.iuvstab.network.PlayInfo;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.util.DataObserver;
import com.norbero.iuvstab.viewdata.DevAbility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-memory, ordered device list (dvrId = dvr_usr.id) shared by every page, and the login
 * and logout of those devices.
 */
public class DevicesManager {
	/**
	 * Created on the first getInstance call and kept for the process, so every caller shares the
	 * same list and handler.
	 */
	private static DevicesManager mInstance;
	private Context mContext;
	/**
	 * Guarded by this object's lock; insertDevice keeps dvrIds unique within it.
	 */
	private final List<EyeHomeDevice> mDevices = new ArrayList<EyeHomeDevice>();
	/**
	 * Read once into a local in loginResult, so a handler swapped in meanwhile does not get half
	 * of a report.
	 */
	private Handler mAddDevHandler;

	private DevicesManager(Context context) {
		// The application context is kept so the singleton holds no activity.
		mContext = context.getApplicationContext();
	}

	public static synchronized DevicesManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DevicesManager(context);
		}
		return mInstance;
	}

	public synchronized void setAddDevHandler(Handler handler) {
		mAddDevHandler = handler;
	}

	/**
	 * The devices themselves (not copies), in list order; null when the list is empty.
	 */
	public synchronized EyeHomeDevice[] getAllDevices() {
		if (mDevices.isEmpty()) {
			return null;
		}
		// A new array each call, so callers can loop over it while the list changes.
		return mDevices.toArray(new EyeHomeDevice[mDevices.size()]);
	}

	public synchronized void insertDevices(EyeHomeDevice[] devices) {
		if (devices == null) {
			return;
		}
		for (EyeHomeDevice device : devices) {
			insertDevice(device);
		}
	}

	/**
	 * Appends a device; one already held with the same dvrId is left as it is.
	 */
	public synchronized void insertDevice(EyeHomeDevice device) {
		// getEyeHomeDeviceByDvrID runs under the same lock, so the check and the add cannot
		// interleave with another insert.
		if (device != null && getEyeHomeDeviceByDvrID(device.getDvrId()) == null) {
			mDevices.add(device);
		}
	}

	public synchronized EyeHomeDevice getEyeHomeDeviceByDvrID(int dvrId) {
		int pos = getEyeHomeDeviceInPos(dvrId);
		return pos < 0 ? null : mDevices.get(pos);
	}

	public synchronized EyeHomeDevice getEyeHomeDeviceByDevName(String devName) {
		if (devName == null) {
			return null;
		}
		for (EyeHomeDevice device : mDevices) {
			if (devName.equals(device.getDeviceName())) {
				return device;
			}
		}
		return null;
	}

	public synchronized EyeHomeDevice getEyeHomeDeviceByPushID(String pushId) {
		if (pushId == null || pushId.length() == 0) {
			return null;
		}
		for (EyeHomeDevice device : mDevices) {
			if (pushId.equals(device.getPushId())) {
				return device;
			}
		}
		return null;
	}

	/**
	 * Index of the device in getAllDevices() order, -1 when it is not held.
	 */
	public synchronized int getEyeHomeDeviceInPos(int dvrId) {
		for (int i = 0, size = mDevices.size(); i < size; i++) {
			if (mDevices.get(i).getDvrId() == dvrId) {
				return i;
			}
		}
		return -1;
	}

	public synchronized void deleteDevices(EyeHomeDevice device) {
		if (device != null) {
			int pos = getEyeHomeDeviceInPos(device.getDvrId());
			if (pos >= 0) {
				mDevices.remove(pos);
			}
		}
	}

	public synchronized void deleteAllDevices() {
		mDevices.clear();
	}

	/**
	 * Whether a held device reported the stream type (0 main, 1 sub, 2 mobile) at login.
	 */
	public synchronized boolean checkSupportStreamType(int dvrId, int channel, int streamType) {
		EyeHomeDevice device = getEyeHomeDeviceByDvrID(dvrId);
		DevAbility ability = device == null ? null : device.getDevAbility();
		// A stream type picks one bit of the mask: with a mask of 0b101, types 0 and 2 pass and
		// type 1 fails. The streamType >= 0 test keeps a negative type from shifting by a negative
		// count.
		return ability != null && streamType >= 0 && (ability.getStreamTypeMask() & (1 << streamType)) != 0;
	}

	// ---------------- login / logout (device SDK issue) ----------------
	private static final int LOGIN_TRIES = 3;
	/**
	 * Last result per dvrId, written on the observer's thread and taken by the login thread, hence
	 * a concurrent map.
	 */
	private final Map<Integer, int[]> mLoginResults = new ConcurrentHashMap<Integer, int[]>();

	/** Login results of SCDevice (channel -1), kept for the device's login thread. */
	private final DataObserver mLoginObserver = new DataObserver() {
		public void viewUpdate(int dvrId, int channel, long flag) {
		}

		public void viewInfoUpdate(int type, int data, int reserve, int dvrId, int channel, long flag) {
			// Only results for channel -1 are kept. A newer result for the same dvrId replaces one
			// not yet taken.
			if (channel == -1)
				mLoginResults.put(dvrId, new int[] { type, data });
		}
	};

	/**
	 * Logs a device in on a login thread, which retries a connect fail until it has tried
	 * LOGIN_TRIES times or is asked to stop; -1 when the login cannot even start.
	 */
	public int deviceLogin(final EyeHomeDevice dev) {
		if (dev == null)
			return -1;
		// Registered on every call, so results reach the map before the login is started.
		DataUpdater.getInstance().registerObserver(mLoginObserver);
		// Drops a result left over from an earlier attempt so the new thread cannot mistake it for
		// this login's answer.
		mLoginResults.remove(dev.getDvrId());
		dev.setLoginThreadStop(false);
		// Marked running before the SDK call so that loginAllDev skips this device while the call
		// is still in progress.
		dev.setLoginThreadRunning(true);
		if (SCDevice.getInstance().login(dev) < 0) {
			dev.setLoginThreadRunning(false);
			return -1;
		}
		new Thread("login-" + dev.getDvrId()) {
			public void run() {
				int tries = 1, waited = 0;
				while (!dev.isLoginThreadStop()) {
					int[] res = mLoginResults.remove(dev.getDvrId());
					// Polls every 50 ms; after 199 empty polls, about 9.95 s, the missing answer
					// is treated as a connect fail.
					if (res == null && (waited += 50) < 10000) {
						sleepQuietly(50);
						continue;
					}
					if (res == null)
						res = new int[] { PlayInfo.NetMsgConnectFail.getValue(), 0 };
					waited = 0;
					// Only a connect fail is retried, for at most LOGIN_TRIES attempts. Three
					// fails report close false, false and then true, and the thread stops after
					// the third.
					boolean retry = res[0] == PlayInfo.NetMsgConnectFail.getValue() && tries < LOGIN_TRIES;
					// A failure records how many tries have been made so far; a success resets the
					// count to 0.
					dev.setConnectCount(res[0] == PlayInfo.NetMsgLoginSuccess.getValue() ? 0 : tries);
					loginResult(dev, res[0], res[1], !retry);
					if (!retry)
						break;
					sleepQuietly(500);
					// Waits 500 ms before asking SCDevice again; a stop request or a failed
					// restart ends the loop without another report.
					if (dev.isLoginThreadStop() || SCDevice.getInstance().login(dev) < 0)
						break;
					tries++;
				}
				dev.setLoginThreadRunning(false);
			}
		}.start();
		return 0;
	}

	private static void sleepQuietly(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Puts a login result on the device (and the listed device of that id; a changed channel count
	 * also in the database), reports it to the add-device handler (601 with "res", or 602 with the
	 * code and "close") and broadcasts it.
	 */
	private void loginResult(EyeHomeDevice dev, int type, int data, boolean close) {
		boolean ok = type == PlayInfo.NetMsgLoginSuccess.getValue();
		EyeHomeDevice listed = getEyeHomeDeviceByDvrID(dev.getDvrId());
		// Compares against the channel count held before the loop below overwrites it, so the
		// database row changes only when the device reports a different count.
		if (ok && dev.getChannelNum() != dev.getLoginRsp().getChannelNum())
			DBhelper.getInstance(mContext).getSqlDB().execSQL("update dvr_usr set chnum=? where id=?",
					new Object[] { dev.getLoginRsp().getChannelNum(), dev.getDvrId() });
		// The caller's device and the listed one with the same dvrId can be different objects, so
		// both get the result.
		for (EyeHomeDevice d : new EyeHomeDevice[] { dev, listed }) {
			if (d == null)
				continue;
			if (ok) {
				d.setLoginRsp(dev.getLoginRsp());
				d.setUsrRight(dev.getUsrRight());
				d.setDevAbility(dev.getDevAbility());
				d.setDeviceType(dev.getDeviceType());
				d.setChannelNum(dev.getLoginRsp().getChannelNum());
			}
			d.setConnectCount(dev.getConnectCount());
			d.setConnectStatus(type);
			// Logged in only when the login succeeded and data is 1.
			d.setLogined(ok && data == 1);
		}
		if (ok && data != 1)
			SCDevice.getInstance().logoutDevice(dev.getDvrId());
		Handler handler = mAddDevHandler;
		if (handler != null) {
			// arg1 carries the result type and arg2 the dvrId.
			Message msg = handler.obtainMessage(ok ? 601 : 602, type, dev.getDvrId());
			if (ok)
				msg.getData().putInt("res", data);
			else
				msg.getData().putBoolean("close", close);
			handler.sendMessage(msg);
			// Builds a mask with one bit per channel. With 4 channels it is 0b1111, and a live
			// mask of 0b0111 lacks channel 3, so 106 is sent.
			long all = (1L << dev.getChannelNum()) - 1;
			if (ok && data == 1 && (dev.getUsrRight().getLiveMask() & all) != all)
				handler.sendEmptyMessage(106);
		}
		sendLoginChange(dev.getDvrId(), ok && data != 1 ? PlayInfo.NetMsgLoginFail.getValue() : type);
	}

	private void sendLoginChange(int dvrId, int status) {
		Intent intent = new Intent("com.norbero.iuvstabhd.LOGIN_DATA_CHANGE");
		intent.putExtra("dvrId", dvrId);
		intent.putExtra("status", status);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Stops the device's login thread and logs it out; delP2P (device deleted) would also drop
	 * its P2P link, which the device library here does not keep.
	 */
	public void deviceLogout(int dvrId, boolean useDDNSid, int p2pType, String ddnsid, boolean delP2P) {
		EyeHomeDevice dev = getEyeHomeDeviceByDvrID(dvrId);
		if (dev != null) {
			// The login thread checks this flag before each poll and before each retry.
			dev.setLoginThreadStop(true);
			dev.setLogined(false);
			// -1 is the status that deviceLogout gives a logged-out device.
			dev.setConnectStatus(-1);
		}
		SCDevice.getInstance().logoutDevice(dvrId);
		sendLoginChange(dvrId, PlayInfo.NetMsgLoginFail.getValue());
	}

	/** Logs a device out (it is being deleted). */
	public void deviceLogout(EyeHomeDevice dev) {
		if (dev != null) {
			dev.setLoginThreadStop(true);
			dev.setLogined(false);
			deviceLogout(dev.getDvrId(), dev.isUseDDNSid(), dev.getP2pType(), dev.getDdnsid(), true);
		}
	}

	/** Logs in every listed device that is neither logged in nor logging in. */
	public void loginAllDev(Context context) {
		EyeHomeDevice[] devices = getAllDevices();
		if (devices != null)
			for (EyeHomeDevice dev : devices)
				if (!dev.isLogined() && !dev.isLoginThreadRunning())
					deviceLogin(dev);
	}

	/** Logs every listed device out, keeping them in the list. */
	public void logoutAllDevicesNoDel() {
		EyeHomeDevice[] devices = getAllDevices();
		if (devices != null)
			for (EyeHomeDevice dev : devices)
				deviceLogout(dev.getDvrId(), dev.isUseDDNSid(), dev.getP2pType(), dev.getDdnsid(), false);
	}
}
