package com.norbero.iuvstab.stub;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for one DVR/NVR recorder, as stubs/recorders.properties describes it: address, users,
 * record schedule (recordings exist by it from a start date up to now), PTZ and parameters.
 */
public final class Recorder {
	/** Global right bits: manual record, disk manage, log search, maintain, parameter, remote login, seq control. */
	public static final int RIGHT_MANUAL_RECORD = 1, RIGHT_DISK = 2, RIGHT_LOG = 4, RIGHT_MAINTAIN = 8, RIGHT_PARAMETER = 16,
			RIGHT_REMOTE_LOGIN = 32, RIGHT_SEQ = 64;

	/** A user account of the recorder; masks hold one bit per channel. */
	public static final class User {
		public String name, password;
		public boolean enabled = true;
		public int rights;
		public long live, playback, backup, ptz;
	}

	public final String ip, ddns;
	public final int port, channels, type, maxUsers, streamTypes;
	public final long recordFrom;
	public final List<User> users = new ArrayList<User>();
	/** Record schedule [channel][weekday, 0 = Sunday][hour]: 0 none, 1 normal, 2 motion, 3 alarm. */
	public final int[][][] schedule;
	public final int[] ioAlarmTypes, alarmOut;
	/** Remote parameters by key ("group.field" or "group.channel.field"), values as text. */
	public final TreeMap<String, String> params = new TreeMap<String, String>();
	/** PTZ position per channel: pan, tilt, zoom, focus, iris. */
	public final int[][] ptz;
	final List<Map<Integer, int[]>> presets = new ArrayList<Map<Integer, int[]>>();
	final long[] moveSince;
	int sessions;

	Recorder(Properties p, String id) {
		String[] addr = p.getProperty(id + ".address", "").split(":");
		ip = addr[0].trim();
		port = addr.length > 1 ? Integer.parseInt(addr[1].trim()) : 0;
		ddns = p.getProperty(id + ".ddns", "").trim();
		channels = num(p, id + ".channels", 4);
		type = num(p, id + ".type", 1);
		maxUsers = num(p, id + ".maxusers", 8);
		streamTypes = num(p, id + ".streams", 3);
		ioAlarmTypes = new int[num(p, id + ".ioinputs", channels)];
		alarmOut = new int[channels];
		ptz = new int[channels][5];
		moveSince = new long[channels];
		schedule = new int[channels][7][24];
		for (int ch = 0; ch < channels; ch++) {
			presets.add(new HashMap<Integer, int[]>());
			String[] days = p.getProperty(id + ".schedule." + ch, "").split(",");
			for (int d = 0; d < 7; d++) {
				String s = days[days.length == 7 ? d : 0].trim();
				for (int h = 0; h < 24 && h < s.length(); h++)
					schedule[ch][d][h] = s.charAt(h) - '0';
			}
		}
		String[] from = p.getProperty(id + ".recordfrom", "2024-01-01").trim().split("-");
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(Integer.parseInt(from[0]), Integer.parseInt(from[1]) - 1, Integer.parseInt(from[2]));
		recordFrom = c.getTimeInMillis();
		for (String n : p.getProperty(id + ".users", "").split(",")) {
			String[] v = p.getProperty(id + ".user." + n.trim(), "").split(",", -1);
			if (n.trim().length() == 0 || v.length < 6)
				continue;
			User u = new User();
			u.name = n.trim();
			u.enabled = !v[0].trim().startsWith("-");
			u.password = v[0].trim().substring(u.enabled ? 0 : 1);
			u.rights = Integer.parseInt(v[1].trim(), 16);
			u.live = Long.parseLong(v[2].trim(), 16);
			u.playback = Long.parseLong(v[3].trim(), 16);
			u.backup = Long.parseLong(v[4].trim(), 16);
			u.ptz = Long.parseLong(v[5].trim(), 16);
			users.add(u);
		}
		String pre = id + ".param.";
		for (String k : p.stringPropertyNames()) {
			if (!k.startsWith(pre))
				continue;
			String key = k.substring(pre.length()), v = p.getProperty(k).trim();
			if (key.contains(".*."))
				for (int ch = 0; ch < channels; ch++)
					params.put(key.replace(".*.", "." + ch + "."), v.replace("%d", String.valueOf(ch + 1)));
			else
				params.put(key, v);
		}
	}

	private static int num(Properties p, String key, int def) {
		return Integer.parseInt(p.getProperty(key, String.valueOf(def)).trim());
	}

	public synchronized User user(String name) {
		for (User u : users)
			if (u.name.equals(name))
				return u;
		return null;
	}

	/** Record type (schedule value) of the channel at the time, 0 when nothing was recorded then. */
	public synchronized int recordType(int ch, long ms) {
		if (ch < 0 || ch >= channels || ms < recordFrom || ms > System.currentTimeMillis())
			return 0;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		return schedule[ch][c.get(Calendar.DAY_OF_WEEK) - 1][c.get(Calendar.HOUR_OF_DAY)];
	}

	/** First recorded time in [from, to] (ms), -1 when none. */
	public long nextRecorded(int ch, long from, long to) {
		Calendar c = Calendar.getInstance();
		for (long t = Math.max(from, recordFrom); t <= to && t <= System.currentTimeMillis();) {
			if (recordType(ch, t) > 0)
				return t;
			c.setTimeInMillis(t);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			c.add(Calendar.HOUR_OF_DAY, 1);
			t = c.getTimeInMillis();
		}
		return -1;
	}

	/** Days of the month (1-based) with recordings: bit d-1 for day d. */
	public int monthDays(int ch, int year, int month) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, 1);
		int days = 0, n = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int d = 1; d <= n; d++) {
			c.set(year, month - 1, d);
			long from = c.getTimeInMillis();
			c.add(Calendar.DAY_OF_MONTH, 1);
			if (nextRecorded(ch, from, c.getTimeInMillis() - 1) >= 0)
				days |= 1 << (d - 1);
		}
		return days;
	}

	/** Recorded spans of a day: {start, end, type} in seconds of the day, type 1 normal, 2 motion, 3 alarm. */
	public List<int[]> daySegments(int ch, int year, int month, int day) {
		List<int[]> list = new ArrayList<int[]>();
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day);
		long midnight = c.getTimeInMillis();
		int[] last = null;
		for (int h = 0; h < 24; h++) {
			c.setTimeInMillis(midnight);
			c.set(Calendar.HOUR_OF_DAY, h);
			long start = c.getTimeInMillis();
			int type = recordType(ch, start);
			if (type == 0)
				continue;
			int end = (int) Math.min(3600L * (h + 1), (System.currentTimeMillis() - midnight) / 1000);
			if (last != null && last[1] == h * 3600 && last[2] == type)
				last[1] = end;
			else
				list.add(last = new int[] { h * 3600, end, type });
		}
		return list;
	}
}
