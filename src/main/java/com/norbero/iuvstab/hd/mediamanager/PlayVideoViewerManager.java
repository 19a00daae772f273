/*
 * A single shared instance keeps, for each window index, the parallel arrays mData, mViews,
 * mRendering, mRecords, mCovers and mTimes; init sizes them and must come first, then
 * initViewPager builds the pages. Drops and tool actions go through play and open to SCDevice, and
 * every open stamps a new session flag on the window's data. Device callbacks find their window by
 * dvrId, channel and that flag, so events of a closed session match nothing. Results reach the
 * fragment as numbered handler messages, and stopping a window replaces its data with a fresh
 * PlayVideoData.
 */
package com.norbero.iuvstab.hd.mediamanager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.customadapter.DragGridViewAdapter;
import com.norbero.iuvstab.customwidget.VideoViewerLayout;
import com.norbero.iuvstab.db.ApplicationAttr;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.decode.BeepManager;
import com.norbero.iuvstab.hd.customadapter.ExpandableListAdapter;
import com.norbero.iuvstab.hd.customwigdet.MultiViewLayout;
import com.norbero.iuvstab.hd.customwigdet.UpdatePasswdDialog;
import com.norbero.iuvstab.hd.customwigdet.VideoViewPager;
import com.norbero.iuvstab.hd.timebar.TimeBarsLayout;
import com.norbero.iuvstab.network.PlayInfo;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.network.UserRightParam;
import com.norbero.iuvstab.timebar.VideoOneDayInfo;
import com.norbero.iuvstab.util.AppUtil;
import com.norbero.iuvstab.util.DataObserver;
import com.norbero.iuvstab.viewdata.ChildInfo;
import com.norbero.iuvstab.viewdata.PlayVideoData;
import com.norbero.iuvstab.viewdata.SearchDeviceDaysData;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The controller of the Live (mode 0, 36 windows) and Playback (mode 1, 4 windows) tabs, shared by
 * both: it keeps one PlayVideoData and one VideoViewerLayout per window, lays them out in pages of
 * 1/4/6/8/9/16/36 windows, turns drops, tool bar and PTZ actions into SCDevice calls, and as a
 * DataObserver turns the device events (off the UI thread) into the fragment's handler messages.
 */
public class PlayVideoViewerManager implements DataObserver {
	/**
	 * Index 4 is normal speed; videoPlayFF sends 2^(index-4) above it and -2^(4-index) below it,
	 * e.g. index 2 sends -4 for x1/4.
	 */
	private static final String[] SPEEDS = { "x1/16", "x1/8", "x1/4", "x1/2", "x1", "x2", "x4", "x8", "x16" };
	/**
	 * Three minutes: the play time allowed over a relay connection before its windows stop.
	 */
	private static final long RELAY_PLAY_MS = 3 * 60 * 1000;
	/** PTZ tool button -> SCDevice PTZ command */
	private static final int[][] PTZ_CMDS = { { R.id.ptz_tool_arrow_up, SCDevice.PTZ_UP },
			{ R.id.ptz_tool_arrow_down, SCDevice.PTZ_DOWN }, { R.id.ptz_tool_arrow_left, SCDevice.PTZ_LEFT },
			{ R.id.ptz_tool_arrow_right, SCDevice.PTZ_RIGHT }, { R.id.ptz_tool_arrow_left_up, SCDevice.PTZ_LEFT_UP },
			{ R.id.ptz_tool_arrow_left_down, SCDevice.PTZ_LEFT_DOWN },
			{ R.id.ptz_tool_arrow_right_up, SCDevice.PTZ_RIGHT_UP },
			{ R.id.ptz_tool_arrow_right_down, SCDevice.PTZ_RIGHT_DOWN },
			{ R.id.ptz_tool_zoom_up, SCDevice.PTZ_ZOOM_IN }, { R.id.ptz_tool_zoom_down, SCDevice.PTZ_ZOOM_OUT },
			{ R.id.ptz_tool_focus_up, SCDevice.PTZ_FOCUS_FAR }, { R.id.ptz_tool_focus_down, SCDevice.PTZ_FOCUS_NEAR },
			{ R.id.ptz_tool_iris_up, SCDevice.PTZ_IRIS_OPEN }, { R.id.ptz_tool_iris_down, SCDevice.PTZ_IRIS_CLOSE },
			{ R.id.ptz_tool_revolve_imageview, SCDevice.PTZ_AUTO_SCAN } };
	/**
	 * One instance is shared by both tabs; init replaces the previous tab's windows.
	 */
	private static PlayVideoViewerManager instance;

	/** windows still waiting for a date check / video check after a drop (set by the device list) */
	public int mSelVideosNumForCheckDate, mSelVideosNumForCheckVideoExist;
	private Handler mHandler;
	private Activity mActivity;
	private int mPlayMode;
	private SCDevice mScDevice;
	private DevicesManager mDevicesManager;
	private VideoViewPager mViewPager;
	private DragGridViewAdapter mAdapter;
	private List<MultiViewLayout> mPages = new ArrayList<MultiViewLayout>();
	private ExpandableListAdapter mListAdapter;
	private TimeBarsLayout mTimeBarsLayout;
	/**
	 * Empty until init, so isPlaying and getPlayVideoDataPos find nothing before a tab starts; all
	 * the per-window arrays below share its length and index.
	 */
	private PlayVideoData[] mData = new PlayVideoData[0];
	private VideoViewerLayout[] mViews;
	/** per window: first picture drawn, recording file and cover, last play time (unix s) */
	private boolean[] mRendering;
	/**
	 * mRecords[p] is non-null while window p records; mCovers keeps the cover name taken with that
	 * recording.
	 */
	private String[] mRecords, mCovers;
	private long[] mTimes;
	/**
	 * Window p lies on page p / mShowViews; e.g. at 9 per page window 20 is on page 2, whose first
	 * window is 18.
	 */
	private int mCurrPosition, mShowViews = 4, mCountSyncPlay;
	private boolean isFullScreen, isSync;
	/**
	 * mFlagSeq only grows, so every open gets a flag no earlier session of any window had;
	 * mPushPlayTime 0 means no start time was pushed.
	 */
	private long mPushPlayTime, mFlagSeq;
	/**
	 * Written by searchDay's worker threads and read on the UI thread, hence the concurrent map.
	 */
	private final Map<String, VideoOneDayInfo> mDayInfos = new ConcurrentHashMap<String, VideoOneDayInfo>();
	/**
	 * Every relay timer started is kept so clearRelayPlayTimerTaskList can cancel those not yet
	 * fired.
	 */
	private final List<Timer> mRelayTimers = new ArrayList<Timer>();

	public static synchronized PlayVideoViewerManager getInstance() {
		if (instance == null) {
			instance = new PlayVideoViewerManager();
		}
		return instance;
	}

	/** Starts a tab over: fresh windows for mode 0 (live) or 1 (playback). */
	public void init(Handler handler, Activity activity, int mode) {
		mHandler = handler;
		mActivity = activity;
		mPlayMode = mode;
		mScDevice = SCDevice.getInstance();
		mScDevice.init();
		mDevicesManager = DevicesManager.getInstance(activity);
		int n = mode == 0 ? 36 : 4;
		mData = new PlayVideoData[n];
		mViews = new VideoViewerLayout[n];
		mRendering = new boolean[n];
		mRecords = new String[n];
		mCovers = new String[n];
		mTimes = new long[n];
		for (int i = 0; i < n; i++) {
			mData[i] = new PlayVideoData();
			mViews[i] = new VideoViewerLayout(activity);
		}
		mCurrPosition = 0;
		// Playback always shows 4 per page; live takes the last saved layout, or 4 when none was
		// saved.
		mShowViews = mode == 0 ? prefs().getInt("views", 4) : 4;
		isFullScreen = false;
	}

	private SharedPreferences prefs() {
		return mActivity.getSharedPreferences("live", Context.MODE_PRIVATE);
	}

	public int getmPlayMode() {
		return mPlayMode;
	}

	public void setSync(boolean sync) {
		isSync = sync;
	}

	public void setCountSyncPlay(int count) {
		mCountSyncPlay = count;
	}

	public void setExpandableListAdapter(ExpandableListAdapter adapter) {
		mListAdapter = adapter;
	}

	public void setmTimeBarsLayout(TimeBarsLayout timeBarsLayout) {
		mTimeBarsLayout = timeBarsLayout;
	}

	public void sendMessage(int what, int arg1) {
		if (mHandler != null) {
			mHandler.obtainMessage(what, arg1, 0).sendToTarget();
		}
	}

	/** a copy naming the window's session, so a late message about an old session matches nothing */
	private void sendData(int what, PlayVideoData d) {
		// Only the four fields that identify the session are copied, so later changes to the
		// window's object do not alter the message.
		PlayVideoData p = new PlayVideoData();
		p.setDvrId(d.getDvrId());
		p.setChannel(d.getChannel());
		p.setDeviceName(d.getDeviceName());
		p.setFlag(d.getFlag());
		if (mHandler != null) {
			mHandler.obtainMessage(what, p).sendToTarget();
		}
	}

	private void notifyList() {
		if (mListAdapter != null) {
			mListAdapter.notifyDataSetChanged();
		}
	}

	// ---------------- pages and windows ----------------

	public void initViewPager(VideoViewPager viewPager, DragGridViewAdapter adapter) {
		mViewPager = viewPager;
		mAdapter = adapter;
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				// Swiping to a page selects its first window; the check skips this when
				// itemPositionClick moved the pager itself, which would otherwise reset the
				// selection to the page start.
				if (mCurrPosition / mShowViews != page) {
					itemPositionClick(page * mShowViews);
				}
			}
		});
		selectedModeAndRefreshViews(mShowViews, false, false, false);
	}

	/** Lays the windows out views to a page and shows the page of the current window. */
	public void selectedModeAndRefreshViews(int views, boolean isSave, boolean b2, boolean b3) {
		mShowViews = views;
		mPages = new ArrayList<MultiViewLayout>();
		// Example: 36 windows at 16 per page give pages starting at 0, 16 and 32, the last holding
		// 4 windows; playback's 4 windows at 4 per page give one page.
		for (int start = 0; start < mViews.length; start += views) {
			MultiViewLayout page = new MultiViewLayout(mActivity, this, start, views);
			for (int i = start; i < start + views && i < mViews.length; i++) {
				// A View may have only one parent, so each window leaves its old page before
				// joining the new one.
				if (mViews[i].getParent() != null) {
					((ViewGroup) mViews[i].getParent()).removeView(mViews[i]);
				}
				page.addView(mViews[i]);
			}
			mPages.add(page);
		}
		if (isSave) {
			// Only a layout chosen with isSave is remembered for the next init.
			prefs().edit().putInt("views", views).commit();
		}
		if (mViewPager != null) {
			mViewPager.initVideoPageView(mPages);
			mAdapter.setPages(mPages);
			mViewPager.setAdapter(mAdapter);
		}
		// Shows the page of the current window and brings the tool bar up to date after the
		// rebuild.
		itemPositionClick(mCurrPosition);
	}

	public int getShowViews() {
		return mShowViews;
	}

	public MultiViewLayout getCurrMultiViewLayout() {
		return mPages.get(mCurrPosition / mShowViews);
	}

	public VideoViewerLayout getCurrVideoViewerLayout() {
		return mViews[mCurrPosition];
	}

	public int getCurrPosition() {
		return mCurrPosition;
	}

	public PlayVideoData getPlayVideoData(int pos) {
		return pos >= 0 && pos < mData.length ? mData[pos] : null;
	}

	/** the window playing (dvrId, channel) in session flag, -1 when none */
	public int getPlayVideoDataPos(int dvrId, int channel, long flag) {
		for (int i = 0; i < mData.length; i++) {
			PlayVideoData d = mData[i];
			// The flag must match too, so a callback about an earlier session of the same channel
			// finds no window.
			if (d.isUsed() && d.getDvrId() == dvrId && d.getChannel() == channel && d.getFlag() == flag) {
				return i;
			}
		}
		return -1;
	}

	/** whether a window shows the channel (the device list marks it) */
	public boolean isPlaying(String deviceName, int channel) {
		for (PlayVideoData d : mData) {
			// Paused and stopped windows do not count, so their rows show no play icon.
			if (d.isUsed() && !d.isPause() && !d.isStop() && d.getChannel() == channel
					&& d.getDeviceName().equals(deviceName)) {
				return true;
			}
		}
		return false;
	}

	/** Selects a window: its frame is marked, its page shown and the tool bar follows it. */
	public void itemPositionClick(int pos) {
		if (pos < 0 || pos >= mData.length) {
			return;
		}
		mCurrPosition = pos;
		for (int i = 0; i < mViews.length; i++) {
			// false marks the selected window's frame; true clears all the others.
			mViews[i].setBgColor(i != pos);
		}
		if (mViewPager != null && mViewPager.getCurrentItem() != pos / mShowViews) {
			mViewPager.setCurrentItem(pos / mShowViews);
		}
		if (mHandler != null) {
			// arg1 tells the tool bar whether the newly selected window is recording.
			mHandler.obtainMessage(139, mRecords[pos] != null ? 1 : 0, 0).sendToTarget();
		}
		if (mPlayMode == 0) {
			// Live reports the position with 145 and then sends 146; playback sends only 216 with
			// the position.
			sendMessage(145, pos);
			sendMessage(146, 0);
		} else {
			sendMessage(216, pos);
		}
	}

	/** a tap on a window; in full screen it also shows or hides the tool bar */
	public void onWindowClick(int pos) {
		itemPositionClick(pos);
		// In full screen a tap also toggles the tool bar through 142.
		if (isFullScreen) {
			sendMessage(142, 0);
		}
	}

	public void gotoPrePage() {
		if (mCurrPosition / mShowViews > 0) {
			// Moves to the first window of the previous page; on page 0 nothing happens.
			itemPositionClick((mCurrPosition / mShowViews - 1) * mShowViews);
		}
	}

	public void gotoNextPage() {
		if (mCurrPosition / mShowViews < mPages.size() - 1) {
			itemPositionClick((mCurrPosition / mShowViews + 1) * mShowViews);
		}
	}

	/** Empties the current page before a whole group is dropped on it. */
	public void resetCurrViewPage() {
		// Rounds down to the first window of the current page; e.g. window 7 at 4 per page gives
		// 4.
		int start = mCurrPosition / mShowViews * mShowViews;
		for (int i = start; i < start + mShowViews && i < mData.length; i++) {
			if (mData[i].isUsed()) {
				stopPlayVideoView(i, false, true, true);
			}
		}
	}

	/** Marks the touched row after the touch: a list change during it would cancel the long press that starts a drag. */
	public void selectDeviceItemBGColor(final String deviceName, final int channel) {
		if (mListAdapter != null && mHandler != null) {
			mHandler.post(new Runnable() {
				public void run() {
					mListAdapter.setSelect(deviceName, channel);
				}
			});
		}
	}

	/** 0 list shown, 1 PTZ shown, 2 list hidden, 3 full screen: the video area changes width */
	public void setShowType(int showType) {
		sendMessage(137, showType);
	}

	public void refreshGridViewsAfterChangeWindowWidth(int showType) {
		// Every page is laid out again; showType is not needed because the pages measure from
		// their new size.
		for (MultiViewLayout page : mPages) {
			page.requestLayout();
		}
	}

	public void showFullToolBar(boolean isFull) {
		isFullScreen = isFull;
	}

	public void stopViewPagerScorll(boolean isStop) {
		if (mViewPager != null) {
			mViewPager.setNoScroll(isStop);
		}
	}

	// ---------------- play and stop ----------------

	private String label(PlayVideoData d) {
		return d.getDeviceName() + "-" + (d.getChannel() + 1);
	}

	/**
	 * Plays count channels from channel into the windows from pos. In playback sync mode a single
	 * dropped channel brings the chosen sync channels into the first windows instead.
	 */
	public void onViewStopDrag(String deviceName, int channel, int count, int pos, int type,
			boolean isNotOnlyShowTime) {
		List<ChildInfo> sync = mListAdapter == null ? null : mListAdapter.getmSyncListChildList();
		// In playback sync mode a single-channel drop plays the chosen channels into windows 0, 1
		// and so on, ignoring the dropped channel and pos.
		if (mPlayMode == 1 && isSync && count == 1 && sync != null && sync.size() > 0) {
			// A copy, so the loop runs over a fixed list of chosen channels.
			sync = new ArrayList<ChildInfo>(sync);
			for (int i = 0; i < sync.size() && i < mData.length; i++) {
				play(sync.get(i).getDeviceName(), sync.get(i).getChannel(), 1, i, type, isNotOnlyShowTime);
			}
		} else {
			play(deviceName, channel, count, pos, type, isNotOnlyShowTime);
		}
		notifyList();
	}

	private void play(String deviceName, int channel, int count, int pos, int type, boolean isNotOnlyShowTime) {
		EyeHomeDevice dev = mDevicesManager.getEyeHomeDeviceByDevName(deviceName);
		// An unknown or logged-out device only reports 147 for the target window.
		if (dev == null || !dev.isLogined()) {
			sendMessage(147, pos);
			return;
		}
		// With the default password the request goes to the dialog, which is given every argument
		// needed for it, and nothing plays here.
		if (ApplicationAttr.CHANGE_DEFAULT_PASSWORD && ApplicationAttr.DefaultPassword.equals(dev.getUsrPassword())) {
			new UpdatePasswdDialog(mActivity, dev.getDvrId(), deviceName, channel, count, pos, isNotOnlyShowTime,
					mHandler).show();
			return;
		}
		// Each play on a relay connection (p2pType above 0) sends 133 and starts a timer that
		// later sends 108 with the DDNS id.
		if (dev.getP2pType() > 0) {
			startRelayTimer(dev.getDdnsid());
		}
		UserRightParam right = dev.getUsrRight();
		// Channels fill successive windows until count, the last window or the device's channel
		// count ends it; e.g. 8 channels, channel 6, count 4 at window 0 plays channels 6 and 7 in
		// windows 0 and 1.
		for (int i = 0; i < count && pos < mData.length && channel < dev.getChannelNum(); i++, pos++, channel++) {
			// With rights limited, a channel whose live or playback bit is 0 reports 107 and
			// leaves its window as it was, while pos and channel still advance.
			if (ApplicationAttr.AUTHORITY_LIMITE && right != null
					&& ((mPlayMode == 0 ? right.getLiveMask() : right.getPlaybackMask()) >> channel & 1) == 0) {
				sendMessage(107, pos);
				continue;
			}
			// a channel plays in one window only
			for (int j = 0; j < mData.length; j++) {
				// Clears the target window and any other window showing this channel of the same
				// device.
				if (j == pos || mData[j].isUsed() && mData[j].getDvrId() == dev.getDvrId()
						&& mData[j].getChannel() == channel) {
					stopPlayVideoView(j, false, true, true);
				}
			}
			PlayVideoData d = mData[pos];
			d.setDvrId(dev.getDvrId());
			d.setChannel(channel);
			d.setDeviceName(deviceName);
			// An explicit type wins; otherwise live with more than one window per page uses stream
			// 1, and everything else stream 0.
			d.setStreamType(type >= 0 ? type : mPlayMode == 0 && mShowViews > 1 ? 1 : 0);
			d.setUsed(true);
			d.setNotOnlyShowTime(isNotOnlyShowTime);
			// Live opens at once; playback only shows the label, reports 214 and waits for its day
			// to be searched.
			if (mPlayMode == 0) {
				open(pos, 0);
			} else {
				mViews[pos].getVideoViewer().loadingRefresh(-1, -1, label(d));
				sendMessage(214, pos);
				// Only the first channel of a drop asks for a calendar search.
				if (i == 0) {
					searchDaysInMonth(deviceName, channel);
				}
			}
		}
	}

	/** (Re)opens the window's stream: live, or playback from timeSec. */
	private void open(int pos, long timeSec) {
		PlayVideoData d = mData[pos];
		// A new flag per open makes the events of the window's previous stream unmatchable.
		d.setFlag(++mFlagSeq);
		d.setPlayed(false);
		d.setPause(false);
		d.setStop(false);
		d.setSingleFrame(false);
		d.setPlaySpeedIndex(4);
		mRendering[pos] = false;
		mTimes[pos] = timeSec;
		mViews[pos].getVideoViewer().loadingRefresh(d.getDvrId(), d.getChannel(), label(d));
		int res = mPlayMode == 0 ? mScDevice.openLive(d.getDvrId(), d.getChannel(), d.getStreamType(), d.getFlag())
				: mScDevice.openPlayback(d.getDvrId(), d.getChannel(), d.getStreamType(), timeSec, 0, d.getFlag());
		// A failed open sends the same message as a failure reported by the device: 16 in live, 27
		// in playback.
		if (res < 0) {
			sendData(mPlayMode == 0 ? 16 : 27, d);
		}
	}

	/** Closes the window's stream and ends its recording; the window keeps its data. */
	private void close(int pos) {
		PlayVideoData d = mData[pos];
		// A running recording is finished and saved first, while the window still holds its
		// channel data.
		if (mRecords[pos] != null) {
			finishRecord(pos);
		}
		if (d.isUsed()) {
			mScDevice.closeStream(d.getDvrId(), d.getChannel());
		}
		mRendering[pos] = false;
	}

	private int indexOf(PlayVideoData p) {
		return getPlayVideoDataPos(p.getDvrId(), p.getChannel(), p.getFlag());
	}

	public void processPlayVideoViewSuccessful(PlayVideoData playVideoData) {
		// Looked up by flag, so a result for a window already stopped or reopened is ignored.
		int pos = indexOf(playVideoData);
		if (pos >= 0) {
			PlayVideoData d = mData[pos];
			d.setPlayed(true);
			mViews[pos].getVideoViewer().playRefresh(d.getDvrId(), d.getChannel(), label(d));
			// live starts with sound (its sound button is hidden), playback without
			mScDevice.liveMute(d.getDvrId(), d.getChannel(), mPlayMode == 0 || d.isOpenAudio() ? 0 : -1);
			notifyList();
		}
	}

	public void processPlayVideoViewFail(PlayVideoData playVideoData, boolean isRefresh) {
		int pos = indexOf(playVideoData);
		if (pos >= 0) {
			stopPlayVideoView(pos, false, true, isRefresh);
		}
	}

	public void startRender(PlayVideoData playVideoData) {
		int pos = indexOf(playVideoData);
		if (pos >= 0) {
			// Draws the first picture on the UI thread after viewUpdate sent 109 for it.
			mViews[pos].videoViewerDraw();
		}
	}

	/** Stops a window and empties it; false when it was not in use. */
	public boolean stopPlayVideoView(int pos, boolean isResetTimeBar, boolean isResetData, boolean isRefresh) {
		if (pos < 0 || pos >= mData.length) {
			return false;
		}
		PlayVideoData d = mData[pos];
		// Read before the data is replaced, for the return value and the refresh below.
		boolean used = d.isUsed();
		close(pos);
		// The window gets a new object, so a PlayVideoData held elsewhere no longer counts as this
		// window's in searchDayDetail.
		mData[pos] = new PlayVideoData();
		if (isRefresh) {
			mViews[pos].getVideoViewer().stopRefresh(used ? d.getDvrId() : -1, used ? d.getChannel() : -1);
		}
		// Playback also resets the window's time bar.
		if (mPlayMode == 1 && mTimeBarsLayout != null) {
			mTimeBarsLayout.buildDefaultTimeBarbyPos(pos);
		}
		notifyList();
		return used;
	}

	public void stopAllPlayVideoViews() {
		for (int i = 0; i < mData.length; i++) {
			stopPlayVideoView(i, false, true, true);
		}
	}

	/** On exit: closes the streams only, the views are going away. */
	public void exitStopAllPlayVideoViews() {
		for (int i = 0; i < mData.length; i++) {
			// No stopRefresh and no time bar work, since the views are going away.
			close(i);
			mData[i] = new PlayVideoData();
		}
	}

	public void stopAllPlayVideoViewsInDev(int dvrId) {
		for (int i = 0; i < mData.length; i++) {
			if (mData[i].isUsed() && mData[i].getDvrId() == dvrId) {
				stopPlayVideoView(i, false, true, true);
			}
		}
	}

	private void startRelayTimer(final String ddnsid) {
		// 133 is sent on every start; the timer fires once, after RELAY_PLAY_MS, on its own
		// thread.
		sendMessage(133, 0);
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				Message msg = mHandler.obtainMessage(108);
				msg.getData().putString("ddnsid", ddnsid);
				msg.sendToTarget();
			}
		}, RELAY_PLAY_MS);
		mRelayTimers.add(timer);
	}

	/** A relay connection's play time is up: its windows stop. */
	public void stopRelayPlayVideoInTask(String ddnsid) {
		for (int i = 0; i < mData.length; i++) {
			EyeHomeDevice dev = mDevicesManager.getEyeHomeDeviceByDvrID(mData[i].getDvrId());
			// Every window of any device with this DDNS id stops.
			if (mData[i].isUsed() && dev != null && dev.getDdnsid().equals(ddnsid)) {
				stopPlayVideoView(i, false, true, true);
			}
		}
	}

	public void clearRelayPlayTimerTaskList() {
		for (Timer timer : mRelayTimers) {
			timer.cancel();
		}
		mRelayTimers.clear();
	}

	public void updatePasswdByDeviceName(String deviceName, String passwd) {
		EyeHomeDevice dev = mDevicesManager.getEyeHomeDeviceByDevName(deviceName);
		if (dev != null) {
			dev.setUsrPassword(passwd);
		}
		// The new password is also written to the devices table with bound arguments, so it
		// survives a restart.
		DBhelper.getInstance(mActivity).getSqlDB().execSQL("update dvr_usr set usrpwd=? where devicename=?",
				new Object[] { passwd, deviceName });
	}

	/** An alarm's channel alone in one window; channel -1 (a device just added): its channels from window 0. */
	public void playVideoByNotification(String deviceName, int channel) {
		EyeHomeDevice dev = mDevicesManager.getEyeHomeDeviceByDevName(deviceName);
		if (mData.length > 0) {
			// Window 0 is selected first so the rebuilt pager shows page 0.
			mCurrPosition = 0;
			// Example: an alarm on channel 2 switches to one window per page and plays channel 2
			// in window 0; a new device keeps the layout and fills windows from 0 with all its
			// channels.
			selectedModeAndRefreshViews(channel < 0 ? mShowViews : 1, false, false, false);
			onViewStopDrag(deviceName, Math.max(channel, 0), channel < 0 && dev != null ? dev.getChannelNum() : 1, 0, -1, true);
		}
	}

	/** Saves the live windows as "position,channel,streamType,deviceName" entries. */
	public void saveLiveStatus() {
		if (mPlayMode != 0 || mActivity == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mData.length; i++) {
			PlayVideoData d = mData[i];
			if (d.isUsed()) {
				// Example entry for window 3 showing channel 1 on stream 0: "3,1,0,name;" with the
				// device name last.
				sb.append(i).append(',').append(d.getChannel()).append(',').append(d.getStreamType()).append(',')
						.append(d.getDeviceName()).append(';');
			}
		}
		prefs().edit().putString("datalist", sb.toString()).putInt("views", mShowViews)
				.putInt("position", mCurrPosition).commit();
	}

	public void restoreLiveStatus(String[] dataArray) {
		for (String entry : dataArray) {
			// Limit 4 keeps commas inside a device name in the last field; a short entry or a bad
			// number throws and the entry is skipped.
			String[] f = entry.split(",", 4);
			try {
				onViewStopDrag(f[3], Integer.parseInt(f[1]), 1, Integer.parseInt(f[0]), Integer.parseInt(f[2]), true);
			} catch (RuntimeException e) {
				// not an entry of ours
			}
		}
		// The saved selection is clamped to the window range.
		mCurrPosition = Math.max(0, Math.min(mData.length - 1, prefs().getInt("position", 0)));
	}

	// ---------------- device events (off the UI thread) ----------------

	@Override
	public void viewUpdate(int dvrId, int channel, long flag) {
		// Runs off the UI thread for each frame; events of other sessions fall out here.
		int pos = getPlayVideoDataPos(dvrId, channel, flag);
		if (pos < 0) {
			return;
		}
		PlayVideoData d = mData[pos];
		// The first frame goes to the UI thread as 109 so drawing starts there; later frames are
		// drawn here.
		if (!mRendering[pos]) {
			mRendering[pos] = true;
			sendData(109, d);
		} else {
			mViews[pos].getVideoViewer().getGLView().DrawFrame();
		}
		// Live uses time 0, which equals the 0 that open stored, so only playback sends 205, and
		// only when the time changed and the bar is not being dragged.
		long time = mPlayMode == 1 ? mScDevice.getPlayTime(dvrId, channel) : 0;
		if (time != mTimes[pos] && !d.isDragingTimeBar()) {
			mTimes[pos] = time;
			Message msg = mHandler.obtainMessage(205, pos, 0);
			msg.getData().putLong("timestamp", time);
			msg.sendToTarget();
		}
	}

	@Override
	public void viewInfoUpdate(int type, int data, int reserve, int dvrId, int channel, long flag) {
		// A connection failure without a channel concerns the whole device; 125 is sent once when
		// any window uses it.
		if (channel < 0 && type == PlayInfo.NetMsgConnectFail.getValue()) {
			for (PlayVideoData d : mData) {
				if (d.isUsed() && d.getDvrId() == dvrId) {
					sendMessage(125, dvrId);
					return;
				}
			}
		}
		final int pos = getPlayVideoDataPos(dvrId, channel, flag);
		if (pos < 0) {
			return;
		}
		if (type == PlayInfo.PlayMsgOpenSuccess.getValue()) {
			sendData(mPlayMode == 0 ? 15 : 26, mData[pos]);
		} else if (type == PlayInfo.PlayMsgOpenFail.getValue()) {
			sendData(mPlayMode == 0 ? 16 : 27, mData[pos]);
		} else if (type == PlayInfo.PlayMsgMediaEnd.getValue()) {
			// The end of the media stops the window on the UI thread, keeping its channel and day.
			mHandler.post(new Runnable() {
				public void run() {
					stop(pos);
				}
			});
		}
	}

	// ---------------- live tools ----------------

	public boolean checkSelectViewIsUsed() {
		return mData[mCurrPosition].isUsed();
	}

	public void selectPlayVideoType(int streamType) {
		PlayVideoData d = mData[mCurrPosition];
		if (d.isUsed()) {
			d.setStreamType(streamType);
			mScDevice.switchStreamType(d.getDvrId(), d.getChannel(), streamType);
			sendMessage(145, mCurrPosition);
		}
	}

	public boolean isPlayedCurrVideoView() {
		PlayVideoData d = mData[mCurrPosition];
		// A paused window still counts as played.
		return d.isUsed() && (d.isPlayed() || d.isPause());
	}

	private boolean existInCurrPage(boolean isPause) {
		int start = mCurrPosition / mShowViews * mShowViews;
		for (int i = start; i < start + mShowViews && i < mData.length; i++) {
			PlayVideoData d = mData[i];
			// isPause true looks for paused windows; false looks for played or paused ones.
			if (d.isUsed() && (isPause ? d.isPause() : d.isPlayed() || d.isPause())) {
				return true;
			}
		}
		return false;
	}

	public boolean isExistPauseVideoViewInCurrPage() {
		return existInCurrPage(true);
	}

	public boolean isExistPlayedVideoViewInCurrPage() {
		return existInCurrPage(false);
	}

	/** live pause: the stream closes, the window keeps its channel */
	private void pauseLive(int pos) {
		PlayVideoData d = mData[pos];
		// Unlike stop, the stream is closed and is reopened later by open with a new flag.
		close(pos);
		d.setPause(true);
		mViews[pos].getVideoViewer().stopRefresh(d.getDvrId(), d.getChannel());
	}

	/** Stops or plays again the current window; true = it is now stopped. */
	public boolean stopOrPlayOne() {
		// A paused window reopens live; any other window pauses.
		if (mData[mCurrPosition].isPause()) {
			open(mCurrPosition, 0);
		} else {
			pauseLive(mCurrPosition);
		}
		notifyList();
		return mData[mCurrPosition].isPause();
	}

	/** Plays the stopped windows of the page again, or stops all of them; true = now stopped. */
	public boolean stopOrPlayAll() {
		// Any paused window on the page makes this a resume of the paused ones; otherwise all
		// played windows pause.
		boolean play = isExistPauseVideoViewInCurrPage();
		int start = mCurrPosition / mShowViews * mShowViews;
		for (int i = start; i < start + mShowViews && i < mData.length; i++) {
			PlayVideoData d = mData[i];
			if (d.isUsed() && play && d.isPause()) {
				open(i, 0);
			} else if (d.isUsed() && !play && d.isPlayed()) {
				pauseLive(i);
			}
		}
		notifyList();
		return !play;
	}

	/** Writes the current window's picture to the pictures and records it; 130 when done. */
	public void doSnapCapture(BeepManager beepManager) {
		int pos = mCurrPosition;
		PlayVideoData d = mData[pos];
		// Only a window whose picture has arrived, and that is not stopped, can be captured.
		if (!d.isUsed() || !d.isPlayed() || d.isStop()) {
			return;
		}
		String dir = ApplicationAttr.getSnapshotImageDir();
		// isDir creates missing directories; without a directory 131 is sent.
		if (!isDir(dir)) {
			sendMessage(131, 0);
			return;
		}
		String name = AppUtil.getMediaFileName("IMAGE", "");
		// A result above 0 is success, and only then is the picture recorded in the database.
		if (SCDevice.snapshot(d.getDvrId(), d.getChannel(), dir + name, 0) > 0) {
			DBhelper.getInstance(mActivity).savePicture(d.getDeviceName(), d.getChannel(), name);
			if (beepManager != null) {
				beepManager.playBeepSoundAndVibrate();
			}
			mViews[pos].getShowImageView().setImageBitmap(BitmapFactory.decodeFile(dir + name));
			mViews[pos].showImage();
			// 130 comes 300 ms later, so the capture stays on the window briefly before
			// hideImageAfterSnapshot.
			Message msg = mHandler.obtainMessage(130);
			msg.getData().putInt("currPosition", pos);
			mHandler.sendMessageDelayed(msg, 300);
		}
	}

	private static boolean isDir(String dir) {
		return dir != null && (new File(dir).isDirectory() || new File(dir).mkdirs());
	}

	public void hideImageAfterSnapshot(int pos) {
		if (pos >= 0 && pos < mViews.length) {
			mViews[pos].hideImage();
		}
	}

	/** Starts or stops recording the current window; 139 with arg1 1 while it records. */
	public void doRecord() {
		int pos = mCurrPosition;
		PlayVideoData d = mData[pos];
		// A second call on a recording window stops it, whatever the window's state.
		if (mRecords[pos] != null) {
			finishRecord(pos);
			return;
		}
		// Recording needs a played window that is neither paused nor stopped.
		if (!d.isUsed() || !d.isPlayed() || d.isPause() || d.isStop()) {
			return;
		}
		String videoDir = ApplicationAttr.getRecordVideoDir(), imageDir = ApplicationAttr.getSnapshotImageDir();
		if (!isDir(videoDir) || !isDir(imageDir)) {
			sendMessage(131, 0);
			return;
		}
		String video = AppUtil.getMediaFileName("VIDEO", ""), cover = AppUtil.getMediaFileName("IMAGE", "");
		// The cover is taken before recording starts, and finishRecord stores its name with the
		// video.
		SCDevice.snapshot(d.getDvrId(), d.getChannel(), imageDir + cover, 0);
		if (mScDevice.startRecord(d.getDvrId(), d.getChannel(), videoDir + video) > 0) {
			mRecords[pos] = video;
			mCovers[pos] = cover;
			mHandler.obtainMessage(139, 1, 1).sendToTarget();
		}
	}

	private void finishRecord(int pos) {
		PlayVideoData d = mData[pos];
		mScDevice.stopRecord(d.getDvrId(), d.getChannel());
		// The video and its cover are saved to the database when the recording ends; the cover
		// name stays until the next recording overwrites it.
		DBhelper.getInstance(mActivity).saveVideo(d.getDeviceName(), d.getChannel(), mRecords[pos], mCovers[pos]);
		mRecords[pos] = null;
		// The record button follows the selected window, so only the ending of its recording
		// changes it.
		if (pos == mCurrPosition) {
			mHandler.obtainMessage(139, 0, 1).sendToTarget();
		}
	}

	/** Adds the current window's channel to the favourites (132), or removes it (149). */
	public void addViewToFavorite() {
		PlayVideoData d = mData[mCurrPosition];
		if (!d.isUsed()) {
			return;
		}
		DBhelper db = DBhelper.getInstance(mActivity);
		List<ChildInfo> favorites = db.loadFavoriteChannels(mDevicesManager.getAllDevices());
		boolean exist = false;
		// Matched by device name and channel against the whole favourites list, which is loaded on
		// each call.
		for (int i = 0; favorites != null && i < favorites.size(); i++) {
			exist |= favorites.get(i).getChannel() == d.getChannel()
					&& favorites.get(i).getDeviceName().equals(d.getDeviceName());
		}
		if (exist) {
			db.deleteFavorite(d.getDeviceName(), d.getChannel());
			sendMessage(149, 0);
		} else {
			db.saveFavorite(d.getDeviceName(), d.getChannel());
			sendMessage(132, 0);
		}
	}

	/** The current window plays and its user may move its camera (else 107). */
	public boolean checkChannelAuthorizedInPTZ() {
		PlayVideoData d = mData[mCurrPosition];
		EyeHomeDevice dev = mDevicesManager.getEyeHomeDeviceByDvrID(d.getDvrId());
		if (!d.isUsed() || !d.isPlayed() || dev == null) {
			return false;
		}
		UserRightParam right = dev.getUsrRight();
		// With rights limited, PTZ needs the channel's bit in the user's PTZ mask.
		if (ApplicationAttr.AUTHORITY_LIMITE && right != null && (right.getPtzMask() >> d.getChannel() & 1) == 0) {
			sendMessage(107, mCurrPosition);
			return false;
		}
		return true;
	}

	/** flag 0 starts the move of the PTZ button viewId, 1 stops it */
	public void operateDirection(int viewId, int speed, int flag) {
		PlayVideoData d = mData[mCurrPosition];
		// A viewId missing from PTZ_CMDS sends nothing.
		for (int[] cmd : PTZ_CMDS) {
			if (cmd[0] == viewId) {
				mScDevice.ptzControl(d.getDvrId(), d.getChannel(), cmd[1], speed, flag);
			}
		}
	}

	/** op 1 set, 2 call, 3 delete preset point */
	public void operatePrePoint(int viewId, int op, int point, int reserved) {
		PlayVideoData d = mData[mCurrPosition];
		mScDevice.ptzPreset(d.getDvrId(), d.getChannel(), op, point);
	}

	// ---------------- playback ----------------

	public String getSpeedInfo(int index) {
		// Out-of-range indices take the label at the nearest end.
		return SPEEDS[Math.max(0, Math.min(SPEEDS.length - 1, index))];
	}

	/** the windows a playback action works on: all playing ones with all or in sync mode, else the current */
	private List<Integer> targets(boolean all) {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < mData.length; i++) {
			// Stopped windows and windows still opening are never included.
			if ((all || isSync || i == mCurrPosition) && mData[i].isUsed() && mData[i].isPlayed() && !mData[i].isStop()) {
				list.add(i);
			}
		}
		return list;
	}

	/** One step faster or slower for the current window (all windows in sync mode); its label. */
	public String videoPlayFF(boolean isFast) {
		int index = mData[mCurrPosition].getPlaySpeedIndex();
		List<Integer> list = targets(false);
		// With nothing playing, the speed stays and its label is returned.
		if (list.isEmpty()) {
			return getSpeedInfo(index);
		}
		// The new index comes from the current window and is applied to every target, so sync
		// windows end at the same speed; e.g. index 4 with isFast gives 5, which sends 2.
		index = Math.max(0, Math.min(SPEEDS.length - 1, index + (isFast ? 1 : -1)));
		for (int pos : list) {
			PlayVideoData d = mData[pos];
			d.setPlaySpeedIndex(index);
			mScDevice.setPlaybackSpeed(d.getDvrId(), d.getChannel(), index >= 4 ? 1 << (index - 4) : -(1 << (4 - index)));
		}
		return getSpeedInfo(index);
	}

	/** 1 when a picture was stepped (the windows stay paused) */
	public int playSingleFrame() {
		List<Integer> list = targets(false);
		for (int pos : list) {
			PlayVideoData d = mData[pos];
			mScDevice.stepPlayback(d.getDvrId(), d.getChannel());
			// Each step leaves the windows paused, so a later pausePlayVideo resumes them.
			d.setPause(true);
			d.setSingleFrame(true);
		}
		return list.isEmpty() ? 0 : 1;
	}

	/** 1 paused, 0 resumed, -1 nothing playing */
	public int pausePlayVideo(boolean isAll) {
		List<Integer> list = targets(isAll);
		if (list.isEmpty()) {
			return -1;
		}
		// The current window's state decides when it is a target, otherwise the first target's;
		// all targets then follow it, so mixed states become one.
		boolean pause = !mData[list.contains(mCurrPosition) ? mCurrPosition : list.get(0)].isPause();
		for (int pos : list) {
			PlayVideoData d = mData[pos];
			if (pause) {
				mScDevice.pausePlayback(d.getDvrId(), d.getChannel());
			} else {
				mScDevice.resumePlayback(d.getDvrId(), d.getChannel());
			}
			d.setPause(pause);
			d.setSingleFrame(false);
		}
		return pause ? 1 : 0;
	}

	private void stop(int pos) {
		PlayVideoData d = mData[pos];
		close(pos);
		// Unlike pauseLive, the window keeps its day, and mTimes keeps its last play time for
		// rePlayAllVideo.
		d.setStop(true);
		d.setPause(false);
		mViews[pos].getVideoViewer().stopRefresh(d.getDvrId(), d.getChannel());
	}

	/** Stops the current (or every) window, keeping its channel and day; true when one stopped. */
	public boolean stopPlayVideo(boolean isAll) {
		List<Integer> list = targets(isAll);
		for (int pos : list) {
			stop(pos);
		}
		notifyList();
		return !list.isEmpty();
	}

	public void stopAllVideosNotResetData() {
		stopPlayVideo(true);
	}

	/** Every stopped window plays again from where it stopped. */
	public void rePlayAllVideo() {
		for (int i = 0; i < mData.length; i++) {
			if (mData[i].isUsed() && mData[i].isStop()) {
				// Resumes from the last time seen in viewUpdate or set by a drag.
				open(i, mTimes[i]);
			}
		}
		notifyList();
	}

	/** Sound on or off for the current window; 144 (arg1 0 on, 1 off). */
	public void setSound() {
		PlayVideoData d = mData[mCurrPosition];
		if (d.isUsed()) {
			// The sound state is kept in the window's data, so a reopened playback window keeps
			// it.
			d.setOpenAudio(!d.isOpenAudio());
			mScDevice.liveMute(d.getDvrId(), d.getChannel(), d.isOpenAudio() ? 0 : -1);
			// arg1 0 means sound on, 1 means off.
			mHandler.obtainMessage(144, d.isOpenAudio() ? 0 : 1, 1).sendToTarget();
		}
	}

	public int getAllVideoViewPlayedCount() {
		return targets(true).size();
	}

	public boolean checkAllVideoViewIsPlayed() {
		return checkAllVideoViewIsPlayedByDvrId(-1);
	}

	/** every window in use (of the device, -1 any) is playing, and there is one */
	public boolean checkAllVideoViewIsPlayedByDvrId(int dvrId) {
		int used = 0;
		for (PlayVideoData d : mData) {
			// Example: two windows of device 3, one of them stopped, give false for dvrId 3 and
			// for -1; no window in use gives false as well.
			if (d.isUsed() && (dvrId < 0 || d.getDvrId() == dvrId)) {
				if (!d.isPlayed() || d.isStop()) {
					return false;
				}
				used++;
			}
		}
		return used > 0;
	}

	public boolean checkHasSubStreamType(EyeHomeDevice dev) {
		// The sub stream needs both the app setting and the device passing DevicesManager's stream
		// check.
		return dev != null && ApplicationAttr.isUsePlaybackDoubleStream
				&& mDevicesManager.checkSupportStreamType(dev.getDvrId(), 0, 1);
	}

	public void setPushPlayTime(long timeSec) {
		mPushPlayTime = timeSec;
	}

	/** Searches the month's days with recordings; 217 with the SearchDeviceDaysData. */
	public void searchDays(final String deviceName, final int channel, final int year, final int month,
			final int streamType) {
		final EyeHomeDevice dev = mDevicesManager.getEyeHomeDeviceByDevName(deviceName);
		new Thread() {
			public void run() {
				// Runs on a new thread; an unknown device or a failed search still sends 217, with
				// empty data.
				SearchDeviceDaysData days = dev == null ? null
						: mScDevice.searchMonth(dev.getDvrId(), channel, year, month, streamType);
				mHandler.obtainMessage(217, days != null ? days : new SearchDeviceDaysData()).sendToTarget();
			}
		}.start();
	}

	/** the device list chose a channel: 220 has the calendar searched */
	public void searchDaysInMonth(String deviceName, int channel) {
		Message msg = mHandler.obtainMessage(220);
		// The fragment's handling of 220 starts the search for this device and channel.
		msg.getData().putString("devicename", deviceName);
		msg.getData().putInt("channel", channel);
		msg.sendToTarget();
	}

	public void setMonthData() {
		sendMessage(1115, 0);
	}

	private static String dayKey(int dvrId, int channel, int year, int month, int day) {
		// Months are 1-based here, as dayStart subtracts 1 for Calendar.
		return dvrId + "/" + channel + "/" + year + "/" + month + "/" + day;
	}

	public VideoOneDayInfo getExistVideoOneDayInfosList(int dvrId, int channel, int year, int month, int day) {
		return mDayInfos.get(dayKey(dvrId, channel, year, month, day));
	}

	/** Searches the window's channel on a day: 218 with its data, or 219 and the window empties. */
	public void searchDay(final int pos, final int year, final int month, final int day, final int streamType) {
		final PlayVideoData d = mData[pos];
		new Thread() {
			public void run() {
				VideoOneDayInfo info = mScDevice.searchDay(d.getDvrId(), d.getChannel(), year, month, day, streamType);
				// No data or no segment empties the window: 219 and 135 are sent with its
				// position.
				if (info == null || info.getSegments().isEmpty()) {
					sendMessage(219, pos);
					sendMessage(135, pos);
				} else {
					// Cached before 218 is sent, so searchDayDetail finds the day; d is the
					// window's object at call time.
					mDayInfos.put(dayKey(d.getDvrId(), d.getChannel(), year, month, day), info);
					d.setStreamType(streamType);
					mHandler.obtainMessage(218, d).sendToTarget();
				}
			}
		}.start();
	}

	private static long dayStart(PlayVideoData d) {
		// clear() zeroes every field, so the result is midnight of the window's day in the default
		// time zone, in seconds.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(d.getYear(), d.getMonth() - 1, d.getDay());
		return c.getTimeInMillis() / 1000;
	}

	/** The day of the window is known: its time bar is drawn (211) and it plays from its first recording. */
	public void searchDayDetail(PlayVideoData playVideoData, int streamType) {
		int pos = -1;
		for (int i = 0; i < mData.length; i++) {
			// The window is found by object identity, so data replaced by a stop since the search
			// matches none and nothing plays.
			pos = mData[i] == playVideoData ? i : pos;
		}
		VideoOneDayInfo info = getExistVideoOneDayInfosList(playVideoData.getDvrId(), playVideoData.getChannel(),
				playVideoData.getYear(), playVideoData.getMonth(), playVideoData.getDay());
		if (pos < 0 || info == null) {
			return;
		}
		sendMessage(211, pos);
		if (playVideoData.isNotOnlyShowTime()) {
			// A pushed time is used once and then cleared; otherwise playback starts at the first
			// segment, whose start is taken as seconds after midnight.
			long start = mPushPlayTime > 0 ? mPushPlayTime : dayStart(playVideoData) + info.getSegments().get(0).start;
			mPushPlayTime = 0;
			playVideoData.setStreamType(streamType);
			open(pos, start);
		}
	}

	/**
	 * Searches the chosen day for the windows in use, else for the channels chosen in the list. The
	 * date checks count down from the number of windows the search covers.
	 */
	public void searchSelectChannelTime() {
		int used = 0;
		for (PlayVideoData d : mData) {
			used += d.isUsed() ? 1 : 0;
		}
		boolean any = used > 0;
		List<ChildInfo> sel = mListAdapter == null ? null : mListAdapter.getmSyncListChildList();
		// Example: no window in use and 3 channels chosen gives 3 in sync mode and 1 otherwise;
		// with windows in use it is their number.
		mSelVideosNumForCheckDate = mSelVideosNumForCheckVideoExist = any || sel == null ? used
				: Math.min(sel.size(), isSync ? mData.length : 1);
		for (int i = 0; i < mData.length; i++) {
			if (mData[i].isUsed()) {
				// Each window in use reports 214 so its day search starts again.
				sendMessage(214, i);
			}
		}
		if (!any && sel != null && !sel.isEmpty()) {
			// With no window in use the first chosen channel plays in window 0; in sync mode
			// onViewStopDrag brings in all chosen channels.
			onViewStopDrag(sel.get(0).getDeviceName(), sel.get(0).getChannel(), 1, 0, -1, true);
		} else if (!any) {
			mHandler.obtainMessage(218, null).sendToTarget();
		}
	}

	/** the window's time bar is being dragged: its cursor stops following the play time */
	public void refreshTimeBarsTimeForEachSec(int pos) {
		if (pos >= 0 && pos < mData.length) {
			mData[pos].setDragingTimeBar(true);
		}
	}

	public void resetProgreeDrag(int pos) {
		if (pos >= 0 && pos < mData.length) {
			mData[pos].setDragingTimeBar(false);
		}
	}

	/** (worker thread) Plays from the time the window's bar was dragged to; in sync mode all windows. */
	public void dragStopToPlay(int pos) {
		// The bar's offset is added to the day's midnight, so it counts seconds into the day.
		final long time = dayStart(mData[pos]) + mTimeBarsLayout.getDragTime(pos);
		for (int i = 0; i < mData.length; i++) {
			final PlayVideoData d = mData[i];
			// In sync mode every window in use jumps to the same time.
			if (d.isUsed() && (i == pos || isSync)) {
				d.setDragingTimeBar(false);
				mTimes[i] = time;
				// A window that is not playing, is stopped, or refuses the seek is reopened at
				// that time, on the UI thread, since open touches views.
				if (!d.isPlayed() || d.isStop() || mScDevice.seekPlayback(d.getDvrId(), d.getChannel(), time) < 0) {
					final int p = i;
					mHandler.post(new Runnable() {
						public void run() {
							open(p, time);
						}
					});
				}
			}
		}
	}

	public void destroyList() {
		// Drops the cached days and any pushed start time.
		mDayInfos.clear();
		mPushPlayTime = 0;
	}
}
