package com.norbero.iuvstab.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the recorders' native device library (network.SCDevice sits on it). It reaches
 * only the simulated recorders of stubs/recorders.properties (or /recorders.properties on the
 * class path), answers logins on its own thread, streams live and recorded pictures on a thread
 * per stream, and calls back the way the library's callbacks would. Nothing is ever contacted.
 */
public final class DeviceLib {
	/** The library's callbacks, on its own threads. */
	public interface Callback {
		/** Login result of the session id: one of LOGIN_*. */
		void onLogin(int id, int result);

		/** Stream event: STREAM_OPENED, STREAM_OPEN_FAIL or STREAM_END. */
		void onStream(int id, int ch, long flag, int msg);

		/** A decoded picture of the stream. */
		void onFrame(int id, int ch, long flag, Frame frame);
	}

	public static final int LOGIN_OK = 0, LOGIN_PASSWORD_ERROR = 1, LOGIN_NO_USER = 2, LOGIN_CONNECT_FAIL = 3,
			LOGIN_OVER_MAX_USER = 4;
	public static final int STREAM_OPENED = 0, STREAM_OPEN_FAIL = 1, STREAM_END = 2;
	/** PTZ commands (pan/tilt, zoom, focus, iris, auto scan). */
	public static final int PTZ_UP = 0, PTZ_DOWN = 1, PTZ_LEFT = 2, PTZ_RIGHT = 3, PTZ_LEFT_UP = 4, PTZ_LEFT_DOWN = 5,
			PTZ_RIGHT_UP = 6, PTZ_RIGHT_DOWN = 7, PTZ_ZOOM_IN = 8, PTZ_ZOOM_OUT = 9, PTZ_FOCUS_NEAR = 10,
			PTZ_FOCUS_FAR = 11, PTZ_IRIS_OPEN = 12, PTZ_IRIS_CLOSE = 13, PTZ_AUTO_SCAN = 14;
	/** Change of {pan, tilt, zoom, focus, iris} per PTZ command. */
	private static final int[][] PTZ_MOVE = { { 0, 1, 0, 0, 0 }, { 0, -1, 0, 0, 0 }, { -1, 0, 0, 0, 0 }, { 1, 0, 0, 0, 0 },
			{ -1, 1, 0, 0, 0 }, { -1, -1, 0, 0, 0 }, { 1, 1, 0, 0, 0 }, { 1, -1, 0, 0, 0 }, { 0, 0, 1, 0, 0 },
			{ 0, 0, -1, 0, 0 }, { 0, 0, 0, -1, 0 }, { 0, 0, 0, 1, 0 }, { 0, 0, 0, 0, 1 }, { 0, 0, 0, 0, -1 },
			{ 1, 0, 0, 0, 0 } };
	/** Picture interval of every stream, ms. */
	public static final int FRAME_MS = 200;

	private static Callback callback;
	private static List<Recorder> recorders;
	private static final Map<Integer, Recorder> sessions = new ConcurrentHashMap<Integer, Recorder>();
	private static final Map<Integer, Recorder.User> sessionUsers = new ConcurrentHashMap<Integer, Recorder.User>();
	private static final Map<Long, Stream> streams = new ConcurrentHashMap<Long, Stream>();

	private DeviceLib() {
	}

	/** Starts the library with its callback; the recorders are read once. */
	public static synchronized void start(Callback cb) {
		callback = cb;
		recorders();
	}

	/** Closes every stream and session; the next start reads the recorders afresh. */
	public static synchronized void stop() {
		for (Stream s : streams.values())
			s.running = false;
		streams.clear();
		for (Integer id : sessions.keySet())
			logout(id);
		recorders = null;
	}

	/** The simulated recorders. */
	public static synchronized List<Recorder> recorders() {
		if (recorders == null) {
			recorders = new ArrayList<Recorder>();
			Properties p = new Properties();
			try {
				InputStream in = DeviceLib.class.getResourceAsStream("/recorders.properties");
				if (in == null)
					in = new FileInputStream(new File(System.getProperty("stub.recorders", "stubs/recorders.properties")));
				p.load(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			for (String id : p.getProperty("recorders", "").split(","))
				if (id.trim().length() > 0)
					recorders.add(new Recorder(p, id.trim()));
		}
		return recorders;
	}

	/** The recorder at the DDNS/P2P id (when given) or at ip:port; null when none is listed. */
	public static Recorder find(String ip, int port, String ddns) {
		for (Recorder r : recorders())
			if (ddns != null && ddns.length() > 0 ? ddns.equalsIgnoreCase(r.ddns) : r.ip.equals(ip) && r.port == port)
				return r;
		return null;
	}

	/** Starts a login of session id; the result comes through onLogin. -1 when nothing to log in to. */
	public static int login(final int id, final String ip, final int port, final String ddns, final String user,
			final String pwd) {
		if ((ip == null || ip.length() == 0) && (ddns == null || ddns.length() == 0) || user == null)
			return -1;
		new Thread("login-" + id) {
			public void run() {
				int res;
				Recorder r = find(ip, port, ddns);
				Recorder.User u = r == null ? null : r.user(user);
				if (r == null)
					res = LOGIN_CONNECT_FAIL;
				else if (u == null || !u.enabled)
					res = LOGIN_NO_USER;
				else if (!u.password.equals(pwd == null ? "" : pwd))
					res = LOGIN_PASSWORD_ERROR;
				else
					synchronized (r) {
						if (r.sessions >= r.maxUsers && sessions.get(id) != r)
							res = LOGIN_OVER_MAX_USER;
						else {
							logout(id);
							r.sessions++;
							sessions.put(id, r);
							sessionUsers.put(id, u);
							res = LOGIN_OK;
						}
					}
				Callback cb = callback;
				if (cb != null)
					cb.onLogin(id, res);
			}
		}.start();
		return 0;
	}

	/** Ends session id and its streams. */
	public static void logout(int id) {
		for (Stream s : streams.values())
			if (s.id == id)
				close(id, s.ch);
		Recorder r = sessions.remove(id);
		sessionUsers.remove(id);
		if (r != null)
			synchronized (r) {
				r.sessions--;
			}
	}

	/** The recorder of a logged-in session, or null. */
	public static Recorder recorder(int id) {
		return sessions.get(id);
	}

	/** The user a session logged in as, or null. */
	public static Recorder.User user(int id) {
		return sessionUsers.get(id);
	}

	private static long key(int id, int ch) {
		return ((long) id << 32) | (ch & 0xffffffffL);
	}

	private static Stream stream(int id, int ch) {
		return streams.get(key(id, ch));
	}

	/** Opens the live stream of a channel (0 main, 1 sub, 2 mobile); -1 when it cannot be opened. */
	public static int openLive(int id, int ch, int streamType, long flag) {
		return open(id, ch, streamType, flag, false, 0, 0);
	}

	/** Plays the channel's recordings in [fromMs, toMs]; -1 when it cannot be opened. */
	public static int openPlayback(int id, int ch, int streamType, long fromMs, long toMs, long flag) {
		return open(id, ch, streamType, flag, true, fromMs, toMs);
	}

	private static int open(int id, int ch, int streamType, long flag, boolean playback, long from, long to) {
		Recorder r = recorder(id);
		if (r == null || ch < 0 || ch >= r.channels || streamType < 0 || (r.streamTypes >> streamType & 1) == 0)
			return -1;
		close(id, ch);
		Stream s = new Stream(r, id, ch, flag, playback, from, to);
		s.streamType = streamType;
		streams.put(key(id, ch), s);
		s.start();
		return 0;
	}

	/** Closes the stream of the channel; -1 when none was open. */
	public static int close(int id, int ch) {
		Stream s = streams.remove(key(id, ch));
		if (s == null)
			return -1;
		s.running = false;
		s.interrupt();
		return 0;
	}

	public static int setStreamType(int id, int ch, int streamType) {
		Stream s = stream(id, ch);
		if (s == null || (s.rec.streamTypes >> streamType & 1) == 0)
			return -1;
		s.streamType = streamType;
		return 0;
	}

	public static int pause(int id, int ch, boolean pause) {
		Stream s = stream(id, ch);
		if (s == null)
			return -1;
		s.paused = pause;
		return 0;
	}

	/** Playback speed: 1 normal, 2..16 faster, -2..-16 slower (1/n). */
	public static int speed(int id, int ch, int speed) {
		Stream s = stream(id, ch);
		if (s == null || speed == 0)
			return -1;
		s.speed = speed;
		return 0;
	}

	/** One picture further, the stream staying paused. */
	public static int step(int id, int ch) {
		Stream s = stream(id, ch);
		if (s == null)
			return -1;
		s.paused = true;
		s.steps++;
		return 0;
	}

	/** Continues playback at the time (ms), or at the next recording after it. */
	public static int seek(int id, int ch, long ms) {
		Stream s = stream(id, ch);
		if (s == null || !s.playback)
			return -1;
		s.pos = ms;
		return 0;
	}

	/** Time of the stream's last picture (ms), 0 when none. */
	public static long time(int id, int ch) {
		Stream s = stream(id, ch);
		return s == null ? 0 : s.last;
	}

	/** Starts (stop 0) or stops (stop 1) a PTZ move; the position changes by speed and time held. */
	public static int ptz(int id, int ch, int cmd, int speed, int stop) {
		Recorder r = recorder(id);
		if (r == null || ch < 0 || ch >= r.channels || cmd < 0 || cmd >= PTZ_MOVE.length)
			return -1;
		synchronized (r) {
			long now = System.currentTimeMillis();
			if (stop == 0) {
				r.moveSince[ch] = now;
			} else {
				long steps = 1 + (r.moveSince[ch] > 0 ? (now - r.moveSince[ch]) * Math.max(speed, 1) / 1000 : 0);
				for (int i = 0; i < 5; i++)
					r.ptz[ch][i] += PTZ_MOVE[cmd][i] * steps;
				r.moveSince[ch] = 0;
			}
		}
		return 0;
	}

	/** Preset op 1 set, 2 call, 3 delete; -1 when the preset to call or delete is not set. */
	public static int preset(int id, int ch, int op, int point) {
		Recorder r = recorder(id);
		if (r == null || ch < 0 || ch >= r.channels)
			return -1;
		synchronized (r) {
			Map<Integer, int[]> m = r.presets.get(ch);
			if (op == 1)
				m.put(point, r.ptz[ch].clone());
			else if (op == 2 && m.containsKey(point))
				r.ptz[ch] = m.get(point).clone();
			else if (op != 3 || m.remove(point) == null)
				return -1;
		}
		return 0;
	}

	private static final class Stream extends Thread {
		final Recorder rec;
		final int id, ch;
		final long flag, to;
		final boolean playback;
		volatile boolean running = true, paused;
		volatile int speed = 1, steps, streamType;
		volatile long pos, last;

		Stream(Recorder rec, int id, int ch, long flag, boolean playback, long from, long to) {
			super("stream-" + id + "-" + ch);
			setDaemon(true);
			this.rec = rec;
			this.id = id;
			this.ch = ch;
			this.flag = flag;
			this.playback = playback;
			this.pos = from;
			this.to = to;
		}

		private void post(int msg) {
			Callback cb = callback;
			if (cb != null && running)
				cb.onStream(id, ch, flag, msg);
		}

		public void run() {
			if (playback && (pos = rec.nextRecorded(ch, pos, to)) < 0) {
				post(STREAM_OPEN_FAIL);
				streams.remove(key(id, ch), this);
				return;
			}
			post(STREAM_OPENED);
			while (running) {
				try {
					Thread.sleep(FRAME_MS);
				} catch (InterruptedException e) {
				}
				if (!running || paused && steps == 0)
					continue;
				if (steps > 0)
					steps--;
				long t = System.currentTimeMillis();
				if (playback) {
					t = rec.nextRecorded(ch, pos, to);
					if (t < 0) {
						post(STREAM_END);
						streams.remove(key(id, ch), this);
						return;
					}
					pos = t + (speed > 0 ? FRAME_MS * speed : FRAME_MS / -speed);
				}
				last = t;
				Callback cb = callback;
				if (cb != null && running)
					cb.onFrame(id, ch, flag, Frame.of(ch, t));
			}
		}
	}
}
