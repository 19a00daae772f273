/*
 * A singleton, built on first use, that wraps DBOpenHelper. Every public method is synchronized on
 * the instance, so reads and writes from different threads run one at a time over the one writable
 * database. Devices are stored by id but looked up by name, and the favourite, picture and video
 * tables link to a device only through its name, which is why renames and deletes touch several
 * tables. Query rows are turned into EyeHomeDevice, ChildInfo and GroupInfo objects for the lists
 * and pages.
 */
package com.norbero.iuvstab.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.util.AppUtil;
import com.norbero.iuvstab.viewdata.ChildInfo;
import com.norbero.iuvstab.viewdata.GroupInfo;
import com.norbero.iuvstab.viewdata.MediaInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The one way into equipment.db: devices (dvr_usr), favourite channels (channelinfo), snapshots
 * (pictures) and recordings (videos). Favourites, pictures and videos are keyed by device name;
 * channels count from 0.
 */
public class DBhelper {
	private static DBhelper mInstance;
	/**
	 * Always the application context, because the private constructor is reached only through
	 * getInstance, so no activity is held.
	 */
	private Context mContext;
	private DBOpenHelper mOpenHelper;

	private DBhelper(Context context) {
		mContext = context;
		mOpenHelper = new DBOpenHelper(context);
	}

	/**
	 * Sets up the app folders and database file first when nothing has yet.
	 */
	public static synchronized DBhelper getInstance(Context context) {
		if (mInstance == null) {
			// Runs before the open helper exists, so the folders and the database file are in
			// place when the helper first opens the database.
			AppUtil.startInit(context.getApplicationContext());
			mInstance = new DBhelper(context.getApplicationContext());
		}
		return mInstance;
	}

	public synchronized SQLiteDatabase getSqlDB() {
		// SQLiteOpenHelper opens the database on the first call and returns the same open database
		// afterwards.
		return mOpenHelper.getWritableDatabase();
	}

	public synchronized void destroy() {
		// Takes the class lock that getInstance uses, so a concurrent getInstance sees either the
		// old instance or null, and then builds a new one. The identity check leaves a newer
		// instance in place.
		synchronized (DBhelper.class) {
			mOpenHelper.close();
			if (mInstance == this) {
				mInstance = null;
			}
		}
	}

	// ---------------- devices ----------------

	public synchronized void insertEyeHomeDevice(String name, String ip, int port, String ddnsid, String usr,
			String pwd, int chnum, int useddnsid, String pushid) {
		getSqlDB().insert("dvr_usr", null, deviceValues(name, ip, port, ddnsid, usr, pwd, chnum, useddnsid, pushid));
	}

	public synchronized void updateEyeHomeDevice(String name, String ip, int port, String ddnsid, String usr,
			String pwd, int chnum, int useddnsid, String pushid, int dvrId) {
		// The row is found by id, so the device name itself can change here.
		getSqlDB().update("dvr_usr", deviceValues(name, ip, port, ddnsid, usr, pwd, chnum, useddnsid, pushid),
				"id=?", new String[] { String.valueOf(dvrId) });
	}

	private ContentValues deviceValues(String name, String ip, int port, String ddnsid, String usr, String pwd,
			int chnum, int useddnsid, String pushid) {
		ContentValues values = new ContentValues();
		values.put("devicename", name);
		values.put("deviceip", ip);
		values.put("deviceport", port);
		values.put("ddnsid", ddnsid);
		values.put("usrname", usr);
		values.put("usrpwd", pwd);
		values.put("chnum", chnum);
		values.put("useddnsid", useddnsid);
		values.put("pushid", pushid);
		return values;
	}

	/**
	 * Removes the device and its favourites; its pictures and videos stay under whatever name they
	 * carry.
	 */
	public synchronized void delDevice(String name) {
		String[] args = new String[] { name };
		// Deletes every device row with that name and every channelinfo row under it, favourite or
		// not.
		getSqlDB().delete("dvr_usr", "devicename=?", args);
		getSqlDB().delete("channelinfo", "devicename=?", args);
	}

	/**
	 * The id of the device of that name, -1 when there is none.
	 */
	public synchronized int getDBid(String name) {
		Cursor cur = getSqlDB().rawQuery("select id from dvr_usr where devicename=?", new String[] { name });
		try {
			// try/finally closes the cursor even if reading fails. When several rows share the
			// name, the first row returned wins.
			return cur.moveToFirst() ? cur.getInt(0) : -1;
		} finally {
			cur.close();
		}
	}

	public synchronized boolean isDeviceNameDuplicate(String name) {
		return getDBid(name) != -1;
	}

	/**
	 * Every device in insertion order; null when there is none.
	 */
	public synchronized EyeHomeDevice[] getAllDevices() {
		List<EyeHomeDevice> list = getDeviceList();
		// An empty table gives null rather than an empty array; getDeviceList gives an empty list
		// instead.
		return list.isEmpty() ? null : list.toArray(new EyeHomeDevice[list.size()]);
	}

	public synchronized List<EyeHomeDevice> getDeviceList() {
		List<EyeHomeDevice> list = new ArrayList<EyeHomeDevice>();
		Cursor cur = getSqlDB().rawQuery("select id, devicename, deviceip, deviceport, usrname, usrpwd, chnum,"
				+ " ddnsid, useddnsid, pushid, usedpush from dvr_usr order by id", null);
		while (cur.moveToNext()) {
			EyeHomeDevice dev = new EyeHomeDevice();
			dev.setDvrId(cur.getInt(0));
			dev.setDeviceName(cur.getString(1));
			// text() maps NULL columns to "" before they reach the device object.
			dev.setDeviceIP(text(cur, 2));
			dev.setDevicePort(cur.getInt(3));
			dev.setUsrName(text(cur, 4));
			dev.setUsrPassword(text(cur, 5));
			dev.setChannelNum(cur.getInt(6));
			dev.setDdnsid(text(cur, 7));
			// Flags are stored as integers, and only 1 reads as true.
			dev.setUseDDNSid(cur.getInt(8) == 1);
			dev.setPushId(text(cur, 9));
			dev.setUsedPush(cur.getInt(10) == 1);
			// As the device page does: ids of 2 or more characters tell their P2P type.
			if (dev.getDdnsid().length() >= 2) {
				dev.setP2pType(AppUtil.checkDDNSIDType(dev.getDdnsid()));
			}
			list.add(dev);
		}
		cur.close();
		return list;
	}

	private static String text(Cursor cur, int column) {
		return cur.isNull(column) ? "" : cur.getString(column);
	}

	/**
	 * Adds imported devices, to the device list as well, and logs them in; one whose name is already
	 * taken is left out.
	 */
	public synchronized void insertEyeHomeDevices(List<EyeHomeDevice> devices) {
		for (EyeHomeDevice dev : devices) {
			// The check runs after each insert, so a name repeated within the imported list is
			// added only once.
			if (!isDeviceNameDuplicate(dev.getDeviceName())) {
				insertEyeHomeDevice(dev.getDeviceName(), dev.getDeviceIP(), dev.getDevicePort(), dev.getDdnsid(),
						dev.getUsrName(), dev.getUsrPassword(), dev.getChannelNum(), dev.isUseDDNSid() ? 1 : 0,
						dev.getPushId());
				// The id is read back by name. The duplicate check guarantees no earlier row had
				// this name, so this row is the only match.
				dev.setDvrId(getDBid(dev.getDeviceName()));
				DevicesManager.getInstance(mContext).insertDevice(dev);
				DevicesManager.getInstance(mContext).deviceLogin(dev);
			}
		}
	}

	// ---------------- channels and favourites ----------------

	private String channelName(int channel) {
		// Channels are stored from 0 but shown from 1: channel 0 is named with the "channel"
		// string and 1.
		return mContext.getString(R.string.channel) + " " + (channel + 1);
	}

	/**
	 * One row per channel of the device, each with its favourite flag.
	 */
	public synchronized List<ChildInfo> loadChannelInfo(String devName, int channels) {
		// Favourites are read once, and then each channel below the count is tested against them.
		// Favourite rows for channel numbers at or above the count are not listed.
		List<Integer> favorites = favoriteChannels(devName);
		List<ChildInfo> list = new ArrayList<ChildInfo>();
		for (int i = 0; i < channels; i++) {
			ChildInfo child = new ChildInfo();
			child.setName(channelName(i));
			child.setDeviceName(devName);
			child.setChannel(i);
			child.setFavoriteFlag(favorites.contains(i) ? 1 : 0);
			list.add(child);
		}
		return list;
	}

	private List<Integer> favoriteChannels(String devName) {
		List<Integer> list = new ArrayList<Integer>();
		// distinct and order by channel return each favourite channel once, in ascending order.
		Cursor cur = getSqlDB().rawQuery("select distinct channel from channelinfo where devicename=? and favorite=1"
				+ " order by channel", new String[] { devName });
		while (cur.moveToNext()) {
			list.add(cur.getInt(0));
		}
		cur.close();
		return list;
	}

	/**
	 * The favourite channels of the given devices, device by device, named "device channel".
	 */
	public synchronized List<ChildInfo> loadFavoriteChannels(EyeHomeDevice[] devs) {
		List<ChildInfo> list = new ArrayList<ChildInfo>();
		// A null array gives an empty list.
		for (int i = 0; devs != null && i < devs.length; i++) {
			String devName = devs[i].getDeviceName();
			for (int channel : favoriteChannels(devName)) {
				ChildInfo child = new ChildInfo();
				child.setName(devName + " " + channelName(channel));
				child.setDeviceName(devName);
				child.setChannel(channel);
				child.setFavoriteFlag(1);
				list.add(child);
			}
		}
		return list;
	}

	/**
	 * One group per device holding all its channels, for choosing favourites.
	 */
	public synchronized List<GroupInfo> loadAllChannelInFavorite(EyeHomeDevice[] devs) {
		List<GroupInfo> list = new ArrayList<GroupInfo>();
		for (int i = 0; devs != null && i < devs.length; i++) {
			GroupInfo group = new GroupInfo(devs[i].getDeviceName());
			group.getListChilds().addAll(loadChannelInfo(devs[i].getDeviceName(), devs[i].getChannelNum()));
			list.add(group);
		}
		return list;
	}

	public synchronized void saveFavorite(String devName, int channel) {
		// Deleting first keeps at most one row per device and channel.
		deleteFavorite(devName, channel);
		ContentValues values = new ContentValues();
		values.put("devicename", devName);
		values.put("channel", channel);
		values.put("favorite", 1);
		getSqlDB().insert("channelinfo", null, values);
	}

	public synchronized void deleteFavorite(String devName, int channel) {
		// Removes the row whatever its favourite value.
		getSqlDB().delete("channelinfo", "devicename=? and channel=?",
				new String[] { devName, String.valueOf(channel) });
	}

	public synchronized void updateFavorite(String newName, String oldName) {
		rename("channelinfo", newName, oldName);
	}

	public synchronized void deleteAllFavorites(String name) {
		getSqlDB().delete("channelinfo", "devicename=?", new String[] { name });
	}

	private void rename(String table, String newName, String oldName) {
		ContentValues values = new ContentValues();
		values.put("devicename", newName);
		// Renames every row of the old name in the given table; note that the arguments take the
		// new name first.
		getSqlDB().update(table, values, "devicename=?", new String[] { oldName });
	}

	// ---------------- pictures and videos ----------------

	public synchronized void savePicture(String devName, int channel, String imageName) {
		ContentValues values = new ContentValues();
		values.put("devicename", devName);
		values.put("channel", channel);
		values.put("imagename", imageName);
		getSqlDB().insert("pictures", null, values);
	}

	/**
	 * Records a recording and its cover image (both file names without folder).
	 */
	public synchronized void saveVideo(String devName, int channel, String videoName, String imageName) {
		ContentValues values = new ContentValues();
		values.put("devicename", devName);
		values.put("channel", channel);
		values.put("videoname", videoName);
		values.put("imagename", imageName);
		getSqlDB().insert("videos", null, values);
	}

	public synchronized void deletePicture(String devName, String imageName) {
		getSqlDB().delete("pictures", "devicename=? and imagename=?", new String[] { devName, imageName });
	}

	public synchronized void deleteRecord(String devName, String videoName) {
		getSqlDB().delete("videos", "devicename=? and videoname=?", new String[] { devName, videoName });
	}

	public synchronized void updataPictureName(String newName, String oldName) {
		rename("pictures", newName, oldName);
	}

	public synchronized void updataVideoName(String newName, String oldName) {
		rename("videos", newName, oldName);
	}

	public synchronized List<GroupInfo> loadPictureData() {
		// '' fills the video column, so pictures and videos share loadMedia's four columns.
		return loadMedia("select devicename, channel, imagename, '' from pictures order by devicename, channel, id");
	}

	public synchronized List<GroupInfo> loadLocalVideoData() {
		return loadMedia("select devicename, channel, imagename, videoname from videos order by devicename, channel, id");
	}

	/**
	 * One group per device, one child per channel holding its files in saving order; the child's
	 * cover is its first file's image.
	 */
	private List<GroupInfo> loadMedia(String sql) {
		List<GroupInfo> groups = new ArrayList<GroupInfo>();
		GroupInfo group = null;
		ChildInfo child = null;
		Cursor cur = getSqlDB().rawQuery(sql, null);
		while (cur.moveToNext()) {
			MediaInfo media = new MediaInfo();
			// The device name comes through text(), so the equals test below never sees null.
			media.setDeviceName(text(cur, 0));
			media.setChannel(cur.getInt(1));
			media.setImageName(text(cur, 2));
			media.setVideoName(text(cur, 3));
			// Grouping relies on the query's order by devicename, channel. Each new device opens a
			// group and drops the current child, so the same channel number under the next device
			// starts a fresh child. For example, rows (A,0), (A,0), (A,1), (B,0) give group A,
			// with channel 0 holding two files and channel 1 holding one, then group B, with
			// channel 0 holding one file.
			if (group == null || !group.getDeviceName().equals(media.getDeviceName())) {
				group = new GroupInfo(media.getDeviceName());
				groups.add(group);
				child = null;
			}
			if (child == null || child.getChannel() != media.getChannel()) {
				child = new ChildInfo();
				child.setName(channelName(media.getChannel()));
				child.setDeviceName(media.getDeviceName());
				child.setChannel(media.getChannel());
				child.setImageName(media.getImageName());
				group.getListChilds().add(child);
			}
			child.getMediaInfoList().add(media);
		}
		cur.close();
		return groups;
	}
}
