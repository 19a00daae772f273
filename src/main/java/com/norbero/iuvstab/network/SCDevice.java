/*
 * Sits between the app and DeviceLib. It registers one callback with the library and keeps the
 * login sessions, the latest frame and an open recording writer per (dvrId, channel), plus a cache
 * of parameters read from the recorders. Library events arrive on the callback, update that state
 * and go on to the DataUpdater; UI calls mostly forward to DeviceLib, converting unix seconds to
 * the library's milliseconds. Parameter pages follow an order: init…Parameter reads the recorder
 * into the cache, get… returns the cached copy, and set… writes back. login calls init, and
 * destroyAll clears everything so that a later init starts the library again.
 */
package com.norbero.iuvstab.network;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.norbero.iuvstab.customwidget.DataUpdater;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.stub.DeviceLib;
import com.norbero.iuvstab.stub.Frame;
import com.norbero.iuvstab.stub.RecFile;
import com.norbero.iuvstab.stub.Recorder;
import com.norbero.iuvstab.timebar.VideoOneDayInfo;
import com.norbero.iuvstab.viewdata.ConfInfoData;
import com.norbero.iuvstab.viewdata.ConfLiveData;
import com.norbero.iuvstab.viewdata.ConfNetworkData;
import com.norbero.iuvstab.viewdata.ConfStreamData;
import com.norbero.iuvstab.viewdata.ConfUserData;
import com.norbero.iuvstab.viewdata.DevAbility;
import com.norbero.iuvstab.viewdata.IoAlarmTypeSettingData;
import com.norbero.iuvstab.viewdata.LoginRsp;
import com.norbero.iuvstab.viewdata.RemoteChnStatusRptData;
import com.norbero.iuvstab.viewdata.SearchDeviceDaysData;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's door to the recorders, over the device library: login sessions (dvrId = the device's
 * database id), live and playback streams, the latest picture per (dvrId, channel) (0, 0 is the
 * local player's), rendering, snapshots, recording, PTZ and remote parameters. The library's
 * events go out through the DataUpdater: viewUpdate per picture, viewInfoUpdate with a PlayInfo
 * value (login results with channel -1 and data 1 = logged in, 4 = no remote-login right; stream
 * open success/fail and end with the stream's flag). Unless said otherwise an int result is
 * >= 0 (set...: > 0) on success and -1 on failure.
 */
public class SCDevice {
	/** PTZ commands for ptzControl. */
	public static final int PTZ_UP = DeviceLib.PTZ_UP, PTZ_DOWN = DeviceLib.PTZ_DOWN, PTZ_LEFT = DeviceLib.PTZ_LEFT,
			PTZ_RIGHT = DeviceLib.PTZ_RIGHT, PTZ_LEFT_UP = DeviceLib.PTZ_LEFT_UP, PTZ_LEFT_DOWN = DeviceLib.PTZ_LEFT_DOWN,
			PTZ_RIGHT_UP = DeviceLib.PTZ_RIGHT_UP, PTZ_RIGHT_DOWN = DeviceLib.PTZ_RIGHT_DOWN,
			PTZ_ZOOM_IN = DeviceLib.PTZ_ZOOM_IN, PTZ_ZOOM_OUT = DeviceLib.PTZ_ZOOM_OUT,
			PTZ_FOCUS_NEAR = DeviceLib.PTZ_FOCUS_NEAR, PTZ_FOCUS_FAR = DeviceLib.PTZ_FOCUS_FAR,
			PTZ_IRIS_OPEN = DeviceLib.PTZ_IRIS_OPEN, PTZ_IRIS_CLOSE = DeviceLib.PTZ_IRIS_CLOSE,
			PTZ_AUTO_SCAN = DeviceLib.PTZ_AUTO_SCAN;

	/**
	 * Created lazily under getInstance's lock.
	 */
	private static SCDevice instance;
	private boolean inited;
	private DataUpdater dataUpdater = DataUpdater.getInstance();
	/**
	 * Devices logging in or logged in, by dvrId; onLogin reads them and removes them when a login
	 * fails.
	 */
	private final Map<Integer, EyeHomeDevice> sessions = new ConcurrentHashMap<Integer, EyeHomeDevice>();
	/**
	 * Latest picture per key(dvrId, ch). The map is concurrent because library callbacks write it
	 * while the UI renders and takes snapshots.
	 */
	private final Map<Long, Frame> frames = new ConcurrentHashMap<Long, Frame>();
	/**
	 * Open recording writer per key, fed by onFrame.
	 */
	private final Map<Long, RecFile.Writer> records = new ConcurrentHashMap<Long, RecFile.Writer>();
	/**
	 * Cache of parameter pages, keyed by dvrId + "/users", "/io", "/schedule", "/info", "/live" or
	 * "/" + stream group.
	 */
	private final Map<String, Object> params = new ConcurrentHashMap<String, Object>();

	/**
	 * The single callback handed to DeviceLib in init; the library calls it with login results,
	 * stream events and pictures.
	 */
	private final DeviceLib.Callback callback = new DeviceLib.Callback() {
		public void onLogin(int id, int result) {
			EyeHomeDevice dev = sessions.get(id);
			Recorder rec = DeviceLib.recorder(id);
			Recorder.User u = DeviceLib.user(id);
			int data = 0;
			// Success needs the session plus the library's recorder and user. If any of them is
			// missing, a LOGIN_OK is undone by logging out and reported as a failed login.
			if (result == DeviceLib.LOGIN_OK && dev != null && rec != null && u != null) {
				LoginRsp rsp = new LoginRsp();
				rsp.setChannelNum(rec.channels);
				rsp.setAnalogChNum(rec.channels);
				rsp.setDeviceType(rec.type);
				UserRightParam right = new UserRightParam();
				right.setRights(u.rights);
				right.setLiveMask(u.live);
				right.setPlaybackMask(u.playback);
				right.setBackupMask(u.backup);
				right.setPtzMask(u.ptz);
				DevAbility ability = new DevAbility();
				ability.setStreamTypeMask(rec.streamTypes);
				dev.setLoginRsp(rsp);
				dev.setDeviceType(rec.type);
				dev.setUsrRight(right);
				dev.setDevAbility(ability);
				// Extra data for listeners: 1 when the user may log in remotely, else 4.
				data = (u.rights & Recorder.RIGHT_REMOTE_LOGIN) != 0 ? 1 : 4;
			} else {
				sessions.remove(id);
				if (result == DeviceLib.LOGIN_OK) {
					DeviceLib.logout(id);
					result = -1;
				}
			}
			// Any result not listed is reported as NetMsgConnectFail.
			PlayInfo type = result == DeviceLib.LOGIN_OK ? PlayInfo.NetMsgLoginSuccess
					: result == -1 ? PlayInfo.NetMsgLoginFail
					: result == DeviceLib.LOGIN_PASSWORD_ERROR ? PlayInfo.NetMsgLoginPasswordError
					: result == DeviceLib.LOGIN_NO_USER ? PlayInfo.NetMsgLoginNoUserName
					: result == DeviceLib.LOGIN_OVER_MAX_USER ? PlayInfo.NetMsgOverMaxUser : PlayInfo.NetMsgConnectFail;
			// Channel -1 and flag 0 set login events apart from stream events.
			dataUpdater.viewInfoUpdate(type.getValue(), data, 0, id, -1, 0);
		}

		public void onStream(int id, int ch, long flag, int msg) {
			PlayInfo type = msg == DeviceLib.STREAM_OPENED ? PlayInfo.PlayMsgOpenSuccess
					: msg == DeviceLib.STREAM_OPEN_FAIL ? PlayInfo.PlayMsgOpenFail : PlayInfo.PlayMsgMediaEnd;
			dataUpdater.viewInfoUpdate(type.getValue(), 0, 0, id, ch, flag);
		}

		public void onFrame(int id, int ch, long flag, Frame frame) {
			// Only the newest picture is kept, and render and snapshot read it.
			frames.put(key(id, ch), frame);
			RecFile.Writer w = records.get(key(id, ch));
			if (w != null) {
				try {
					w.write(frame);
				} catch (Exception e) {
					// A failing write stops and closes that recording; the picture is still stored
					// and announced.
					stopRecord(id, ch);
				}
			}
			dataUpdater.viewUpdate(id, ch, flag);
		}
	};

	private SCDevice() {
	}

	/** The one instance. */
	public static synchronized SCDevice getInstance() {
		if (instance == null)
			instance = new SCDevice();
		return instance;
	}

	private static long key(int dvrId, int ch) {
		// dvrId fills the high 32 bits and the channel the low 32, masked so that a negative
		// channel can't spill over. For example dvrId 3, ch 1 gives 0x0000000300000001, and
		// (int)(k >> 32) and (int) k recover 3 and 1.
		return ((long) dvrId << 32) | (ch & 0xffffffffL);
	}

	/** Starts the device library once; later calls do nothing. */
	public synchronized void init() {
		// inited keeps the callback from being registered twice.
		if (!inited) {
			DeviceLib.start(callback);
			inited = true;
		}
	}

	/** Where the library's events go. */
	public void setDataUpdater(DataUpdater dataUpdater) {
		this.dataUpdater = dataUpdater;
	}

	/** Prepares the calling GL context (the plain renderer needs nothing of its own). */
	public void opengl2Init() {
		// Opaque black until a picture is rendered.
		GLES20.glClearColor(0f, 0f, 0f, 1f);
	}

	/** Draws the latest picture of (dvrId, ch) into the current GL surface; 0 when there is none. */
	public int render(int dvrId, int ch) {
		Frame f = frames.get(key(dvrId, ch));
		if (f == null)
			return 0;
		int c = f.color();
		// The frame's colour is split into its bytes: 0x336699 gives red 51/255 = 0.2, green 0.4
		// and blue 0.6.
		GLES20.glClearColor((c >> 16 & 255) / 255f, (c >> 8 & 255) / 255f, (c & 255) / 255f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		return 1;
	}

	/** Writes the latest picture of (dvrId, ch) to path: type 0 JPEG, 1 PNG. */
	public static int snapshot(int dvrId, int ch, String path, int type) {
		// Static, so it reads the frame map through the single instance.
		Frame f = getInstance().frames.get(key(dvrId, ch));
		if (f == null)
			return -1;
		try {
			FileOutputStream out = new FileOutputStream(path);
			// Quality 90 applies to JPEG, and Android's PNG compression ignores it; any type but 1
			// gives JPEG.
			Bitmap.createBitmap(f.argb, f.width, f.height, Bitmap.Config.ARGB_8888)
					.compress(type == 1 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return 1;
		} catch (Exception e) {
			return -1;
		}
	}

	/** The latest picture of (dvrId, ch), or null. */
	public Frame getFrame(int dvrId, int ch) {
		return frames.get(key(dvrId, ch));
	}

	/** Stores a picture as the latest of (dvrId, ch) (the local player's at 0, 0); null removes it. */
	public void putFrame(int dvrId, int ch, Frame frame) {
		if (frame == null)
			frames.remove(key(dvrId, ch));
		else
			frames.put(key(dvrId, ch), frame);
	}

	/** Tears down the P2P links (the stand-in reaches DDNS ids without any). */
	public void deInitP2P() {
	}

	/** Closes every recording, stream and session and stops the library. */
	public static void destroyAll() {
		SCDevice d = getInstance();
		// Each key is split back into dvrId and channel, so every open writer is closed before the
		// library stops.
		for (Long k : d.records.keySet())
			d.stopRecord((int) (k >> 32), (int) (long) k);
		DeviceLib.stop();
		d.sessions.clear();
		d.frames.clear();
		d.params.clear();
		synchronized (d) {
			// Cleared so that the next init, for example from login, starts the library again.
			d.inited = false;
		}
	}

	// ---------------- login ----------------

	/** Starts the login of a device (by DDNS id when it uses one); the result comes as viewInfoUpdate. */
	public int login(EyeHomeDevice dev) {
		// Starts the library first, so its callback is registered before any login result.
		init();
		// The session is stored before the call so that onLogin finds it; a negative result
		// removes it again.
		sessions.put(dev.getDvrId(), dev);
		int r = DeviceLib.login(dev.getDvrId(), dev.getDeviceIP(), dev.getDevicePort(),
				dev.isUseDDNSid() ? dev.getDdnsid() : "", dev.getUsrName(), dev.getUsrPassword());
		if (r < 0)
			sessions.remove(dev.getDvrId());
		return r;
	}

	/** Ends a device's session with its streams and recordings. */
	public int logoutDevice(int dvrId) {
		// Iterating a ConcurrentHashMap key set allows removal during the loop, which stopRecord
		// here and frames.remove below rely on.
		for (Long k : records.keySet())
			if ((int) (k >> 32) == dvrId)
				stopRecord(dvrId, (int) (long) k);
		DeviceLib.logout(dvrId);
		sessions.remove(dvrId);
		for (Long k : frames.keySet())
			if ((int) (k >> 32) == dvrId)
				frames.remove(k);
		// Always 0, whatever the library returns.
		return 0;
	}

	/** Changes the logged-in user's password on the recorder; 0 = done. */
	public int resetUserPassword(int dvrId, String pwd) {
		Recorder rec = DeviceLib.recorder(dvrId);
		Recorder.User u = DeviceLib.user(dvrId);
		if (rec == null || u == null || pwd == null)
			return -1;
		// Locked on the recorder, like every other change to its data in this class.
		synchronized (rec) {
			u.password = pwd;
		}
		EyeHomeDevice dev = sessions.get(dvrId);
		// The stored device gets the new password too, for its next login.
		if (dev != null)
			dev.setUsrPassword(pwd);
		return 0;
	}

	// ---------------- live and playback streams ----------------

	/** Opens the live stream of (dvrId, ch), type 0 main, 1 sub, 2 mobile; flag tags its events. */
	public int openLive(int dvrId, int ch, int streamType, long flag) {
		// The flag comes back in this stream's onStream and onFrame events.
		return DeviceLib.openLive(dvrId, ch, streamType, flag);
	}

	/** Closes the live or playback stream of (dvrId, ch) (and its recording) and drops its picture. */
	public int closeStream(int dvrId, int ch) {
		// The writer is removed first, so later frames of this stream aren't written; the picture
		// is dropped, so render finds nothing for the pair.
		stopRecord(dvrId, ch);
		frames.remove(key(dvrId, ch));
		return DeviceLib.close(dvrId, ch);
	}

	/** Switches the open stream of (dvrId, ch) to another stream type. */
	public int switchStreamType(int dvrId, int ch, int streamType) {
		return DeviceLib.setStreamType(dvrId, ch, streamType);
	}

	/** Sound of the stream of (dvrId, ch): type 0 unmute, -1 mute (the stand-in's streams carry no sound). */
	public int liveMute(int dvrId, int ch, int type) {
		return 0;
	}

	/** Plays the recordings of (dvrId, ch) from startSec to endSec (unix seconds; endSec <= 0: end of that day). */
	public int openPlayback(int dvrId, int ch, int streamType, long startSec, long endSec, long flag) {
		// For example, startSec at 10:00:00 local time gives an endSec of 23:59:59 on that day.
		if (endSec <= 0) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(startSec * 1000);
			c.set(Calendar.HOUR_OF_DAY, 23);
			c.set(Calendar.MINUTE, 59);
			c.set(Calendar.SECOND, 59);
			endSec = c.getTimeInMillis() / 1000;
		}
		// The library counts milliseconds, and +999 keeps the whole last second.
		return DeviceLib.openPlayback(dvrId, ch, streamType, startSec * 1000, endSec * 1000 + 999, flag);
	}

	/** Pauses the stream of (dvrId, ch). */
	public int pausePlayback(int dvrId, int ch) {
		return DeviceLib.pause(dvrId, ch, true);
	}

	/** Resumes the stream of (dvrId, ch). */
	public int resumePlayback(int dvrId, int ch) {
		return DeviceLib.pause(dvrId, ch, false);
	}

	/** Playback speed: 1 normal, 2/4/8/16 faster, -2/-4/-8/-16 slower (1/n). */
	public int setPlaybackSpeed(int dvrId, int ch, int speed) {
		return DeviceLib.speed(dvrId, ch, speed);
	}

	/** Shows the next picture and stays paused. */
	public int stepPlayback(int dvrId, int ch) {
		return DeviceLib.step(dvrId, ch);
	}

	/** Continues playback at timeSec (unix seconds), or at the next recording after it. */
	public int seekPlayback(int dvrId, int ch, long timeSec) {
		// Seconds become the library's milliseconds.
		return DeviceLib.seek(dvrId, ch, timeSec * 1000);
	}

	/** Time shown by the stream of (dvrId, ch) in unix seconds (recording time in playback), 0 when none. */
	public long getPlayTime(int dvrId, int ch) {
		// Milliseconds from the library are cut to whole seconds, so 0 stays 0.
		return DeviceLib.time(dvrId, ch) / 1000;
	}

	/** Days of a month (1-based) with recordings of (dvrId, ch), or null when not logged in. */
	public SearchDeviceDaysData searchMonth(int dvrId, int ch, int year, int month, int streamType) {
		Recorder rec = DeviceLib.recorder(dvrId);
		// Also null for a channel outside 0..channels-1.
		if (rec == null || ch < 0 || ch >= rec.channels)
			return null;
		SearchDeviceDaysData d = new SearchDeviceDaysData();
		d.setDvrId(dvrId);
		d.setChannel(ch);
		d.setYear(year);
		d.setMonth(month);
		d.setDays(rec.monthDays(ch, year, month));
		return d;
	}

	/** Recorded segments of (dvrId, ch) on a day (type 0 normal, 1 motion, 2 alarm), or null when not logged in. */
	public VideoOneDayInfo searchDay(int dvrId, int ch, int year, int month, int day, int streamType) {
		Recorder rec = DeviceLib.recorder(dvrId);
		if (rec == null || ch < 0 || ch >= rec.channels)
			return null;
		VideoOneDayInfo info = new VideoOneDayInfo();
		info.setDvrId(dvrId);
		info.setChannel(ch);
		info.setYear(year);
		info.setMonth(month);
		info.setDay(day);
		for (int[] s : rec.daySegments(ch, year, month, day))
			info.getSegments().add(new VideoOneDayInfo.Segment(s[0], s[1], s[2] - 1));
		return info;
	}

	// ---------------- recording ----------------

	/** Starts writing the pictures of (dvrId, ch) to a file (the library's format). */
	public int startRecord(int dvrId, int ch, String path) {
		try {
			// Any recording of the pair is closed first, so a pair never has two writers; if the
			// new writer fails to open, the pair has none.
			stopRecord(dvrId, ch);
			records.put(key(dvrId, ch), new RecFile.Writer(path));
			return 1;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Stops and closes the recording of (dvrId, ch). */
	public int stopRecord(int dvrId, int ch) {
		// Removing before closing means onFrame no longer finds the writer while it closes.
		RecFile.Writer w = records.remove(key(dvrId, ch));
		if (w == null)
			return -1;
		try {
			w.close();
			return 1;
		} catch (Exception e) {
			return -1;
		}
	}

	// ---------------- PTZ ----------------

	/** Starts (stop 0) or stops (stop 1) a PTZ_* move of a channel's camera, speed 0..100. */
	public int ptzControl(int dvrId, int ch, int cmd, int speed, int stop) {
		// Passed to the library unchanged.
		return DeviceLib.ptz(dvrId, ch, cmd, speed, stop);
	}

	/** Preset op 1 set, 2 call, 3 delete of a channel's preset point. */
	public int ptzPreset(int dvrId, int ch, int op, int point) {
		return DeviceLib.preset(dvrId, ch, op, point);
	}

	// ---------------- remote parameters ----------------

	/** Reads the recorder's users into the cache that getUserParameter returns. */
	public int initUserParameter(int dvrId) {
		Recorder rec = DeviceLib.recorder(dvrId);
		if (rec == null)
			return -1;
		ArrayList<ConfUserData> list = new ArrayList<ConfUserData>();
		synchronized (rec) {
			for (Recorder.User u : rec.users) {
				ConfUserData d = new ConfUserData();
				// Names and passwords become bytes in the platform's default charset, and a
				// password counts as used when it is non-empty.
				d.setUserName(u.name.getBytes());
				d.setPassword(u.password.getBytes());
				d.setUsePassword(u.password.length() > 0);
				d.setEnable(u.enabled);
				d.setRights(u.rights);
				d.setLiveMask(u.live);
				d.setPlaybackMask(u.playback);
				d.setBackupMask(u.backup);
				d.setPtzMask(u.ptz);
				list.add(d);
			}
		}
		// Replaces any list cached earlier for the device.
		params.put(dvrId + "/users", list);
		return 1;
	}

	/** The users read by initUserParameter, or null. */
	@SuppressWarnings("unchecked")
	public ArrayList<ConfUserData> getUserParameter(int dvrId) {
		return (ArrayList<ConfUserData>) params.get(dvrId + "/users");
	}

	/** Stores the user list on the recorder (a user's new password counts from its next login). */
	public int setUserParameter(int dvrId, ArrayList<ConfUserData> users) {
		Recorder rec = DeviceLib.recorder(dvrId);
		if (rec == null || users == null)
			return -1;
		synchronized (rec) {
			ArrayList<Recorder.User> list = new ArrayList<Recorder.User>();
			for (ConfUserData d : users) {
				// An existing user with the same name is updated in place, otherwise a new one is
				// made; users missing from the list disappear when the list is replaced below.
				Recorder.User u = rec.user(new String(d.getUserName()));
				if (u == null)
					u = new Recorder.User();
				u.name = new String(d.getUserName());
				u.password = d.isUsePassword() ? new String(d.getPassword()) : "";
				u.enabled = d.isEnable();
				u.rights = d.getRights();
				u.live = d.getLiveMask();
				u.playback = d.getPlaybackMask();
				u.backup = d.getBackupMask();
				u.ptz = d.getPtzMask();
				list.add(u);
			}
			// The recorder's list is replaced only after the whole new list is built.
			rec.users.clear();
			rec.users.addAll(list);
		}
		// Caches the caller's list itself, so later changes to it show in getUserParameter.
		params.put(dvrId + "/users", users);
		return 1;
	}

	/** Reads the alarm type of each IO input into the cache that getIoAlarmTypeDataList returns. */
	public int initIoAlarmTypeParameter(int dvrId) {
		Recorder rec = DeviceLib.recorder(dvrId);
		if (rec == null)
			return -1;
		ArrayList<IoAlarmTypeSettingData> list = new ArrayList<IoAlarmTypeSettingData>();
		synchronized (rec) {
			for (int t : rec.ioAlarmTypes) {
				IoAlarmTypeSettingData d = new IoAlarmTypeSettingData();
				d.setAlarmtype(t);
				list.add(d);
			}
		}
		params.put(dvrId + "/io", list);
		return 1;
	}

	/** The IO alarm types read by initIoAlarmTypeParameter (index = input), or null. */
	@SuppressWarnings("unchecked")
	public ArrayList<IoAlarmTypeSettingData> getIoAlarmTypeDataList(int dvrId) {
		return (ArrayList<IoAlarmTypeSettingData>) params.get(dvrId + "/io");
	}

	/** Stores the IO inputs' alarm types on the recorder. */
	public int setIoAlarmTypeParameter(int dvrId, ArrayList<IoAlarmTypeSettingData> list) {
		Recorder rec = DeviceLib.recorder(dvrId);
		if (rec == null || list == null)
			return -1;
		synchronized (rec) {
			// Only inputs present in both lists are set; extra entries are ignored and missing
			// ones keep their type.
			for (int i = 0; i < list.size() && i < rec.ioAlarmTypes.length; i++)
				rec.ioAlarmTypes[i] = list.get(i).getAlarmtype();
		}
		return 1;
	}

	/** Sets a channel's alarm output (0 off, 1 on). */
	public int setChannelAlarmOutSetting(int dvrId, int alarmout, int channel) {
		Recorder rec = DeviceLib.recorder(dvrId);
		if (rec == null || channel < 0 || channel >= rec.channels)
			return -1;
		synchronized (rec) {
			// alarmout is stored as given.
			rec.alarmOut[channel] = alarmout;
		}
		return 1;
	}

	/** Fills the device's channel status list (status 1 online) for chNum channels. */
	public int initChanneslStatus(int dvrId, int chNum) {
		Recorder rec = DeviceLib.recorder(dvrId);
		EyeHomeDevice dev = sessions.get(dvrId);
		if (rec == null || dev == null)
			return -1;
		ArrayList<RemoteChnStatusRptData> list = new ArrayList<RemoteChnStatusRptData>();
		for (int ch = 0; ch < chNum; ch++) {
			RemoteChnStatusRptData d = new RemoteChnStatusRptData();
			d.setChannel(ch);
			// Channels past the recorder's count are reported as offline (0).
			d.setStatus(ch < rec.channels ? 1 : 0);
			list.add(d);
		}
		dev.setChnStatusList(list);
		return 1;
	}

	/** Reads the record schedule into the cache that getSchedule returns. */
	public int initScheduleParameter(int dvrId) {
		Recorder rec = DeviceLib.recorder(dvrId);
		if (rec == null)
			return -1;
		// Sized from the recorder's channel count, with seven weekdays each.
		int[][][] s = new int[rec.channels][7][];
		synchronized (rec) {
			for (int ch = 0; ch < rec.channels; ch++)
				for (int d = 0; d < 7; d++)
					s[ch][d] = rec.schedule[ch][d].clone();
		}
		params.put(dvrId + "/schedule", s);
		return 1;
	}

	/** Schedule [channel][weekday, 0 = Sunday][hour]: 0 none, 1 normal, 2 motion, 3 alarm; or null. */
	public int[][][] getSchedule(int dvrId) {
		return (int[][][]) params.get(dvrId + "/schedule");
	}

	/** Stores the record schedule (recordings follow it from then on). */
	public int setScheduleParameter(int dvrId, int[][][] schedule) {
		Recorder rec = DeviceLib.recorder(dvrId);
		if (rec == null || schedule == null)
			return -1;
		synchronized (rec) {
			for (int ch = 0; ch < rec.channels && ch < schedule.length; ch++)
				for (int d = 0; d < 7; d++)
					System.arraycopy(schedule[ch][d], 0, rec.schedule[ch][d], 0, 24);
		}
		// Caches the caller's array itself.
		params.put(dvrId + "/schedule", schedule);
		return 1;
	}

	/** The recorder's parameters of a group ("group.field" or "group.channel.field", as in stubs/recorders.properties). */
	private static Map<String, String> read(Recorder rec, String group) {
		synchronized (rec) {
			// rec.params is sorted, and '/' is the character right after '.', so the range holds
			// exactly the keys that start with group + ".": "live.0.name" is in it and
			// "livestream" is not. The copy is made under the lock, so callers work on a stable
			// snapshot.
			return new HashMap<String, String>(rec.params.subMap(group + ".", group + "/"));
		}
	}

	private static int num(Map<String, String> p, String key) {
		try {
			// Missing or non-numeric values read as 0.
			return Integer.parseInt(p.get(key));
		} catch (Exception e) {
			return 0;
		}
	}

	private static int write(Recorder rec, Map<String, String> values) {
		// A null recorder, as when not logged in, gives -1.
		if (rec == null)
			return -1;
		synchronized (rec) {
			// All values land in one locked step, so readers never see half a page.
			rec.params.putAll(values);
		}
		return 1;
	}

	/** Reads the recorder's information into the cache that getInfoParameter returns. */
	public int initInfoParameter(int dvrId) {
		Recorder rec = DeviceLib.recorder(dvrId);
		if (rec == null)
			return -1;
		Map<String, String> p = read(rec, "info");
		ConfInfoData d = new ConfInfoData();
		// Keys missing on the recorder leave their fields null.
		d.setDeviceName(p.get("info.name"));
		d.setDeviceId(p.get("info.id"));
		d.setDeviceType(p.get("info.type"));
		d.setHardwareVer(p.get("info.hardware"));
		d.setSoftwareVer(p.get("info.software"));
		d.setIeClientVer(p.get("info.ieclient"));
		d.setMacAddr(p.get("info.mac"));
		params.put(dvrId + "/info", d);
		return 1;
	}

	/** The information read by initInfoParameter, or null. */
	public ConfInfoData getInfoParameter(int dvrId) {
		return (ConfInfoData) params.get(dvrId + "/info");
	}

	/** Reads every channel's live (OSD) settings into the cache that getLiveParameter returns. */
	public int initLiveParameter(int dvrId) {
		Recorder rec = DeviceLib.recorder(dvrId);
		if (rec == null)
			return -1;
		Map<String, String> p = read(rec, "live");
		ArrayList<ConfLiveData> list = new ArrayList<ConfLiveData>();
		// The list index is the channel; missing keys give null names and 0 for numbers.
		for (int ch = 0; ch < rec.channels; ch++) {
			ConfLiveData d = new ConfLiveData();
			d.setChannelName(p.get("live." + ch + ".name"));
			d.setPosition(num(p, "live." + ch + ".position"));
			d.setCovert(num(p, "live." + ch + ".covert"));
			d.setShowTime(num(p, "live." + ch + ".showtime"));
			d.setRecordTime(num(p, "live." + ch + ".rectime"));
			list.add(d);
		}
		params.put(dvrId + "/live", list);
		return 1;
	}

	/** The live settings read by initLiveParameter (index = channel), or null. */
	@SuppressWarnings("unchecked")
	public ArrayList<ConfLiveData> getLiveParameter(int dvrId) {
		return (ArrayList<ConfLiveData>) params.get(dvrId + "/live");
	}

	/** Stores every channel's live settings on the recorder. */
	public int setLiveParameter(int dvrId, ArrayList<ConfLiveData> list) {
		Map<String, String> p = new HashMap<String, String>();
		for (int ch = 0; list != null && ch < list.size(); ch++) {
			ConfLiveData d = list.get(ch);
			p.put("live." + ch + ".name", d.getChannelName());
			p.put("live." + ch + ".position", String.valueOf(d.getPosition()));
			p.put("live." + ch + ".covert", String.valueOf(d.getCovert()));
			p.put("live." + ch + ".showtime", String.valueOf(d.getShowTime()));
			p.put("live." + ch + ".rectime", String.valueOf(d.getRecordTime()));
		}
		// A null list gives -1; an empty list writes nothing and still succeeds when logged in.
		return list == null ? -1 : write(DeviceLib.recorder(dvrId), p);
	}

	/**
	 * Shared by the main and sub stream pages: group is both the key prefix on the recorder and
	 * the cache key after the slash, matching the get…StreamParameter keys.
	 */
	private int initStream(int dvrId, String group) {
		Recorder rec = DeviceLib.recorder(dvrId);
		if (rec == null)
			return -1;
		Map<String, String> p = read(rec, group);
		ArrayList<ConfStreamData> list = new ArrayList<ConfStreamData>();
		for (int ch = 0; ch < rec.channels; ch++) {
			ConfStreamData d = new ConfStreamData();
			d.setVideo(num(p, group + "." + ch + ".video"));
			d.setFps(num(p, group + "." + ch + ".fps"));
			d.setBitrate(num(p, group + "." + ch + ".bitrate"));
			d.setAudio(num(p, group + "." + ch + ".audio"));
			list.add(d);
		}
		params.put(dvrId + "/" + group, list);
		return 1;
	}

	private int setStream(int dvrId, String group, ArrayList<ConfStreamData> list) {
		Map<String, String> p = new HashMap<String, String>();
		for (int ch = 0; list != null && ch < list.size(); ch++) {
			ConfStreamData d = list.get(ch);
			p.put(group + "." + ch + ".video", String.valueOf(d.getVideo()));
			p.put(group + "." + ch + ".fps", String.valueOf(d.getFps()));
			p.put(group + "." + ch + ".bitrate", String.valueOf(d.getBitrate()));
			p.put(group + "." + ch + ".audio", String.valueOf(d.getAudio()));
		}
		// A null list gives -1; otherwise all channels' values are written together.
		return list == null ? -1 : write(DeviceLib.recorder(dvrId), p);
	}

	/** Reads every channel's main-stream encoding into the cache that getMainStreamParameter returns. */
	public int initMainStreamParameter(int dvrId) {
		return initStream(dvrId, "mainstream");
	}

	/** The main-stream settings read by initMainStreamParameter (index = channel), or null. */
	@SuppressWarnings("unchecked")
	public ArrayList<ConfStreamData> getMainStreamParameter(int dvrId) {
		return (ArrayList<ConfStreamData>) params.get(dvrId + "/mainstream");
	}

	/** Stores every channel's main-stream encoding on the recorder. */
	public int setMainStreamParameter(int dvrId, ArrayList<ConfStreamData> list) {
		return setStream(dvrId, "mainstream", list);
	}

	/** Reads every channel's sub-stream encoding into the cache that getSubStreamParameter returns. */
	public int initSubStreamParameter(int dvrId) {
		return initStream(dvrId, "substream");
	}

	/** The sub-stream settings read by initSubStreamParameter (index = channel), or null. */
	@SuppressWarnings("unchecked")
	public ArrayList<ConfStreamData> getSubStreamParameter(int dvrId) {
		return (ArrayList<ConfStreamData>) params.get(dvrId + "/substream");
	}

	/** Stores every channel's sub-stream encoding on the recorder. */
	public int setSubStreamParameter(int dvrId, ArrayList<ConfStreamData> list) {
		return setStream(dvrId, "substream", list);
	}

	/** Reads the recorder's network settings into the cache that getNetworkParameter returns. */
	public int initNetworkParameter(int dvrId) {
		Recorder rec = DeviceLib.recorder(dvrId);
		if (rec == null)
			return -1;
		Map<String, String> p = read(rec, "network");
		ConfNetworkData d = new ConfNetworkData();
		d.setType(num(p, "network.type"));
		d.setClientPort(p.get("network.clientport"));
		d.setHttpPort(p.get("network.httpport"));
		d.setMobilePort(p.get("network.mobileport"));
		d.setIp(p.get("network.ip"));
		d.setMask(p.get("network.mask"));
		d.setGateway(p.get("network.gateway"));
		d.setDns1(p.get("network.dns1"));
		d.setDns2(p.get("network.dns2"));
		d.setUpnp(num(p, "network.upnp"));
		params.put(dvrId + "/network", d);
		return 1;
	}

	/** The network settings read by initNetworkParameter, or null. */
	public ConfNetworkData getNetworkParameter(int dvrId) {
		return (ConfNetworkData) params.get(dvrId + "/network");
	}

	/** Stores the recorder's network settings. */
	public int setNetworkParameter(int dvrId, ConfNetworkData d) {
		if (d == null)
			return -1;
		Map<String, String> p = new HashMap<String, String>();
		p.put("network.type", String.valueOf(d.getType()));
		p.put("network.clientport", d.getClientPort());
		p.put("network.httpport", d.getHttpPort());
		p.put("network.mobileport", d.getMobilePort());
		p.put("network.ip", d.getIp());
		p.put("network.mask", d.getMask());
		p.put("network.gateway", d.getGateway());
		p.put("network.dns1", d.getDns1());
		p.put("network.dns2", d.getDns2());
		p.put("network.upnp", String.valueOf(d.getUpnp()));
		// All ten keys are written in one locked step; a null recorder gives -1.
		return write(DeviceLib.recorder(dvrId), p);
	}
}
