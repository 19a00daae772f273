/*
 * Prepares the app's storage at start-up and provides static helpers used across the pages. These
 * cover device export and import as a properties text file, id classification by prefix, string
 * checks, unique media file names, and network, locale and foreground queries. startInit must run
 * before anything opens the database, because it copies the bundled database and sets
 * DBOpenHelper.DATABASE_NAME; the Intents.isStartInit flag makes later calls return at once.
 * exportData and importData use the same DEVICE_FIELDS keys, so a file written by one can be read
 * by the other.
 */
package com.norbero.iuvstab.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.customwidget.Intents;
import com.norbero.iuvstab.db.ApplicationAttr;
import com.norbero.iuvstab.db.DBOpenHelper;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.network.SCDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * App start-up (folders, database file) and small helpers shared by the pages.
 */
public class AppUtil {
	/**
	 * The last time, in milliseconds, handed out by getMediaFileName; it keeps names increasing
	 * even for calls in the same millisecond or after the clock steps back.
	 */
	private static long lastMediaTime = 0;

	/**
	 * Sets the record, snapshot and crash-log folders (the app's external files folder, or its
	 * files folder without external storage) and the database folder, makes them, and copies the
	 * starting database there when none is there yet. Runs once until Intents.isStartInit is
	 * cleared.
	 */
	public static synchronized void startInit(Context context) {
		// Because the method is synchronized, concurrent callers wait and then return here. The
		// flag is set only at the end, so an exception before that point lets the next call try
		// again.
		if (Intents.isStartInit) {
			return;
		}
		// getExternalFilesDir can return null even when storage is mounted, which is why the files
		// folder is used as a fallback.
		File dir = existSDCard() ? context.getExternalFilesDir(null) : null;
		String root = (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
		// A root under ApplicationAttr.SDCARDPATH is passed to the setters without that prefix;
		// any other root sets the fields directly with fixed subfolder names.
		if (root.startsWith(ApplicationAttr.SDCARDPATH + "/")) {
			root = root.substring(ApplicationAttr.SDCARDPATH.length());
			ApplicationAttr.setRecordVideoDir(root);
			ApplicationAttr.setSnapshotImageDir(root);
			ApplicationAttr.setCrashLogSaveDir(root);
		} else {
			ApplicationAttr.RecordVideoDir = root + "/record/";
			ApplicationAttr.SnapshotImageDir = root + "/images/";
			ApplicationAttr.CrashLogDir = root + "/crashlog/";
		}
		// Ends with a slash so the folder can be joined with a file name, as is done for db below.
		String dbDir = context.getDatabasePath("equipment.db").getParent() + "/";
		if (dbDir.startsWith(ApplicationAttr.DataDir + "/")) {
			ApplicationAttr.setEyehomedbdir(dbDir.substring(ApplicationAttr.DataDir.length()));
		} else {
			ApplicationAttr.EyeHomeDBDir = dbDir;
		}
		new File(ApplicationAttr.getRecordVideoDir()).mkdirs();
		new File(ApplicationAttr.getSnapshotImageDir()).mkdirs();
		new File(ApplicationAttr.getCrashLogSaveDir()).mkdirs();
		// The results of mkdirs are ignored; a folder that already exists is fine.
		new File(dbDir).mkdirs();
		File db = new File(ApplicationAttr.getEyehomedbdir() + "equipment.db");
		// The database is copied only when it is missing, so an existing database holding the
		// user's devices is never overwritten.
		if (!db.exists()) {
			copyRaw(context, R.raw.equipment, db);
		}
		// Fixed when DBOpenHelper first loaded, which may have been before the folders were set.
		DBOpenHelper.DATABASE_NAME = db.getPath();
		Intents.isStartInit = true;
	}

	/**
	 * Makes sure the folders and the database are in place (a restored window skips the start
	 * screen).
	 */
	public static void initTable(Context context) {
		startInit(context.getApplicationContext());
	}

	/**
	 * Starts the device library (SCDevice.init does nothing when it has already run).
	 */
	public static void init(Context context) {
		SCDevice.getInstance().init();
	}

	/**
	 * Puts the database's devices into DevicesManager and logs them in.
	 */
	public static void loadAllDevicesFromDB(Context context) {
		DevicesManager manager = DevicesManager.getInstance(context);
		manager.insertDevices(DBhelper.getInstance(context).getAllDevices());
		// The devices are inserted first so that the login pass finds them in the manager.
		manager.loginAllDev(context);
	}

	/**
	 * Writes the devices to a new text file (devices_yyyyMMdd_HHmmss.txt, one "deviceN.field=value"
	 * line per field) in dir: 1 done, 0 no right to write there, -1 failed.
	 */
	public static int exportData(List<EyeHomeDevice> list, String dir) {
		// This also returns 0 for a folder that does not exist, because canWrite is false for a
		// missing path.
		if (dir == null || !new File(dir).canWrite()) {
			return 0;
		}
		Properties p = new Properties();
		// A null or empty list still writes a file, holding only the date line that
		// Properties.store adds.
		for (int i = 0; list != null && i < list.size(); i++) {
			EyeHomeDevice d = list.get(i);
			// The values must stay in the same order as DEVICE_FIELDS; for example, index 2 is
			// stored as "device0.port=80" for the first device.
			Object[] values = { d.getDeviceName(), d.getDeviceIP(), d.getDevicePort(), d.getUsrName(),
					d.getUsrPassword(), d.getChannelNum(), d.getDdnsid(), d.isUseDDNSid(), d.getPushId() };
			for (int j = 0; j < DEVICE_FIELDS.length; j++) {
				// A null value is written as empty. A device with an empty name therefore ends the
				// list on import and hides every device after it.
				p.setProperty("device" + i + "." + DEVICE_FIELDS[j], values[j] == null ? "" : values[j].toString());
			}
		}
		// The name is precise only to the second, so two exports in the same second write the same
		// file and the later one replaces the earlier.
		String name = "devices_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".txt";
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, name)), "UTF-8");
			try {
				p.store(out, null);
			} finally {
				out.close();
			}
			return 1;
		} catch (Exception e) {
			return -1;
		}
	}

	private static final String[] DEVICE_FIELDS = { "name", "ip", "port", "user", "password", "channels",
			"ddnsid", "useddnsid", "pushid" };

	/**
	 * The devices of a file written by exportData, null when it holds none or can't be read.
	 */
	public static List<EyeHomeDevice> importData(String txtFile) {
		Properties p = new Properties();
		List<EyeHomeDevice> list = new ArrayList<EyeHomeDevice>();
		try {
			Reader in = new InputStreamReader(new FileInputStream(txtFile), "UTF-8");
			try {
				p.load(in);
			} finally {
				in.close();
			}
			// Reading stops at the first index without a name, so entries must be numbered from 0
			// with no gaps.
			for (int i = 0; p.getProperty("device" + i + ".name", "").length() > 0; i++) {
				String k = "device" + i + ".";
				EyeHomeDevice d = new EyeHomeDevice();
				d.setDeviceName(p.getProperty(k + "name"));
				d.setDeviceIP(p.getProperty(k + "ip", ""));
				// A port or channel count that is not a number throws, and the whole import then
				// returns null.
				d.setDevicePort(Integer.parseInt(p.getProperty(k + "port", "0")));
				d.setUsrName(p.getProperty(k + "user", ""));
				d.setUsrPassword(p.getProperty(k + "password", ""));
				d.setChannelNum(Integer.parseInt(p.getProperty(k + "channels", "0")));
				d.setDdnsid(p.getProperty(k + "ddnsid", ""));
				// Ids shorter than two characters keep the default P2P type.
				if (d.getDdnsid().length() >= 2) {
					d.setP2pType(checkDDNSIDType(d.getDdnsid()));
				}
				// A missing value is parsed as false.
				d.setUseDDNSid(Boolean.parseBoolean(p.getProperty(k + "useddnsid")));
				d.setPushId(p.getProperty(k + "pushid", ""));
				list.add(d);
			}
		} catch (Exception e) {
			return null;
		}
		// An empty result is returned as null, the same as a read failure.
		return list.isEmpty() ? null : list;
	}

	private static void copyRaw(Context context, int id, File to) {
		// The copy goes to a ".part" file that is renamed only when complete, so an interrupted
		// copy never leaves a partial database under the real name. On failure the part file is
		// deleted, and a later start finds no database and copies it again.
		File part = new File(to.getPath() + ".part");
		try {
			InputStream in = context.getResources().openRawResource(id);
			OutputStream out = new FileOutputStream(part);
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			part.renameTo(to);
		} catch (Exception e) {
			part.delete();
		}
	}

	/**
	 * language-COUNTRY of the phone, e.g. "de-DE" or "zh-CN".
	 */
	public static String getLocaleLanguage() {
		Locale locale = Locale.getDefault();
		// A locale without a country gives, for example, "en-".
		return locale.getLanguage() + "-" + locale.getCountry();
	}

	/**
	 * Chinese alarm names for a Chinese phone.
	 */
	public static boolean isLunarSetting() {
		return "zh".equals(Locale.getDefault().getLanguage());
	}

	/**
	 * The kind of id by its prefix: ApplicationAttr.TYPE_DDNSID for a DDNS id, otherwise one of the
	 * supported ApplicationAttr.P2P_TYPE_* (the P2P UID of TUTK when no other prefix matches).
	 */
	public static int checkDDNSIDType(String id) {
		// The checks run in order and the first match wins, so the DDNS prefixes take precedence
		// over every P2P prefix.
		if (startsWith(id, ApplicationAttr.FLAG_DDNSID, null) || startsWith(id, ApplicationAttr.FLAG_DDNSID2, null)) {
			return ApplicationAttr.TYPE_DDNSID;
		}
		if (ApplicationAttr.SUPPORT_LT_P2P && startsWith(id, ApplicationAttr.FLAG_LT_P2P, null)) {
			return ApplicationAttr.P2P_TYPE_LANGTAO;
		}
		if (ApplicationAttr.SUPPORT_VVSEE_P2P) {
			if (startsWith(id, ApplicationAttr.FLAG_VV_P2P, ApplicationAttr.FLAG_VV_P2P_T)) {
				return ApplicationAttr.P2P_TYPE_VVSEE;
			}
			if (startsWith(id, ApplicationAttr.FLAG_IVV_P2P, ApplicationAttr.FLAG_IVV_P2P_T)) {
				return ApplicationAttr.P2P_TYPE_IVVSEE;
			}
		}
		if (ApplicationAttr.SUPPORT_SHANYUN_P2P
				&& (startsWith(id, ApplicationAttr.FLAG_SHANYUN_P2P, ApplicationAttr.FLAG_SHANYUN_P2P_T)
				|| startsWith(id, ApplicationAttr.FLAG_SHANYUN2_P2P, ApplicationAttr.FLAG_SHANYUN2_P2P_T))) {
			return ApplicationAttr.P2P_TYPE_SHANYUN;
		}
		// When no prefix matches, the result is TUTK if it is supported, and otherwise the DDNS
		// type.
		return ApplicationAttr.SUPPORT_TK_P2P ? ApplicationAttr.P2P_TYPE_TUTK : ApplicationAttr.TYPE_DDNSID;
	}

	/**
	 * Case-blind prefix test; an id still shorter than the flag matches by the flag's short form.
	 */
	private static boolean startsWith(String id, String flag, String shortFlag) {
		// An id shorter than its flag is compared with shortFlag instead; with no shortFlag it
		// never matches, because regionMatches fails when the region runs past the end of id. id
		// must not be null.
		if (shortFlag != null && id.length() < flag.length()) {
			flag = shortFlag;
		}
		return id.regionMatches(true, 0, flag, 0, flag.length());
	}

	/**
	 * Digits and letters only (DDNS and P2P ids).
	 */
	public static boolean checkStrIsNumChar(String str) {
		// An empty string gives false because the pattern needs at least one character.
		return str != null && str.matches("[0-9A-Za-z]+");
	}

	public static boolean checkStrIsNum(String str) {
		return str != null && str.matches("[0-9]+");
	}

	/**
	 * Doubles single quotes for SQL text literals; anything else is left as it is.
	 */
	public static String sqliteEscape(String str) {
		return str == null ? null : str.replace("'", "''");
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	public static boolean existSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A new file name without folder: prefix_yyyyMMdd_HHmmss_SSS + extra, ".jpg" after it for
	 * "IMAGE". Two calls never give the same time.
	 */
	public static synchronized String getMediaFileName(String prefix, String extra) {
		// For example, two calls within the same millisecond T get T and T+1, so their _SSS parts
		// differ. A new SimpleDateFormat is made each time because that class is not thread-safe.
		lastMediaTime = Math.max(System.currentTimeMillis(), lastMediaTime + 1);
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(lastMediaTime));
		return prefix + "_" + time + extra + ("IMAGE".equals(prefix) ? ".jpg" : "");
	}

	/**
	 * Text of a NUL-padded UTF-8 field; "" for null.
	 */
	public static String byteToUTF8Str(byte[] data) {
		if (data == null) {
			return "";
		}
		int len = 0;
		// Scans up to the first NUL byte; an array with no NUL is read whole.
		while (len < data.length && data[len] != 0) {
			len++;
		}
		// Uses an explicit charset, so the result does not depend on the phone's default charset.
		return new String(data, 0, len, Charset.forName("UTF-8"));
	}

	/**
	 * The type the device reported at login, else the one it holds.
	 */
	public static int getDeviceType(EyeHomeDevice dev) {
		// Prefers the login response because it reflects what the device actually reported.
		return dev.getLoginRsp() != null ? dev.getLoginRsp().getDeviceType() : dev.getDeviceType();
	}

	/**
	 * Stores whether the device uses push (1) or not (0).
	 */
	public static void saveDevicePushServiceStatus(Context context, int status, int dvrId) {
		// Uses bound arguments, so no escaping is needed; a dvrId that matches no row changes
		// nothing.
		DBhelper.getInstance(context).getSqlDB().execSQL("update dvr_usr set usedpush=? where id=?",
				new Object[] { status, dvrId });
	}

	public static boolean checkAllNetWorkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns true if any network is connected, of any kind; no manager or no networks gives
		// false.
		NetworkInfo[] infos = manager == null ? null : manager.getAllNetworkInfo();
		for (int i = 0; infos != null && i < infos.length; i++) {
			if (infos[i] != null && infos[i].isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when no activity of this app is in front.
	 */
	public static boolean isApplicationBroughtToBackground(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
		// Only the top task is checked; an empty answer or no top activity counts as being in the
		// background.
		return tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null
				|| !tasks.get(0).topActivity.getPackageName().equals(context.getPackageName());
	}
}
