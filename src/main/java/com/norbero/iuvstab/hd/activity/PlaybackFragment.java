/*
 * Drives the playback screen: it binds the device list, a month calendar, a paged grid of video
 * windows, a row of time bars and two matching toolbars (normal and full screen) to the shared
 * PlayVideoViewerManager singleton, which does the actual searching and playing. User taps go
 * through one click listener into the manager, and the manager and time bars report back by
 * posting numbered messages to ProcessHandler, which updates icons, speed text, calendar marks and
 * toasts on the UI thread. Setup runs in onActivityCreated and again at each onResume that follows
 * an onStop. onStop tears down the receiver, observer, timer and videos through progressStop. Both
 * toolbars are always updated together, so their icons match whichever one is visible.
 */
package com.norbero.iuvstab.hd.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.calview.CalendarLayout;
import com.norbero.iuvstab.calview.CalendarView;
import com.norbero.iuvstab.calview.Cell;
import com.norbero.iuvstab.customadapter.DragGridViewAdapter;
import com.norbero.iuvstab.customwidget.DataUpdater;
import com.norbero.iuvstab.customwidget.FixedScroller;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.decode.BeepManager;
import com.norbero.iuvstab.hd.customadapter.ExpandableListAdapter;
import com.norbero.iuvstab.hd.customwigdet.DragExpandableListView;
import com.norbero.iuvstab.hd.customwigdet.VideoViewPager;
import com.norbero.iuvstab.hd.mediamanager.PlayVideoViewerManager;
import com.norbero.iuvstab.hd.timebar.TimeBarsLayout;
import com.norbero.iuvstab.network.PlayInfo;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.timebar.VideoOneDayInfo;
import com.norbero.iuvstab.viewdata.ChildInfo;
import com.norbero.iuvstab.viewdata.GroupInfo;
import com.norbero.iuvstab.viewdata.PlayVideoData;
import com.norbero.iuvstab.viewdata.SearchDeviceDaysData;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment whose views are all looked up from the host activity, so the activity layout must
 * contain every id used here before onActivityCreated runs.
 */
public class PlaybackFragment extends Fragment {

	private static final String TAG = PlaybackFragment.class.getSimpleName();
	long lastClick;

	private CalendarView mCalendarView;
	private CalendarLayout mCalendarLayout;
	private TextView mCalendarTextView;
	private CheckBox mPlaybackSyncCheckBox;
	private ImageButton mPlaySearchChannelsTimeBtn;

	private LinearLayout mPlaybackViewScreen;
	private LinearLayout mListLinearLayout;
	private VideoViewPager mPlaybackViewPager;
	private DragGridViewAdapter mDragGridViewAdapter;

	private List<GroupInfo> mListGroups = new ArrayList<GroupInfo>();
	private DragExpandableListView mDragExpandableListView = null;
	private ExpandableListAdapter mExpandableListAdapter = null;

	private RelativeLayout mRxcamTitlebar;
	private RelativeLayout mMenuLayout;
	private RelativeLayout mFullScreenPlaybackToolBar;
	private RelativeLayout mPlaybackToolBar;

	private TimeBarsLayout mTimeBarsLayout;
	/**
	 * Guards the global-layout callback so the time bar width is measured once; progressStop
	 * clears it so the next layout after a stop measures again.
	 */
	private boolean isSetTimeBarWidth = false;
	/**
	 * Width of the time bar area as measured on first layout, reused when rebuilding or rescaling
	 * the time bars.
	 */
	private int mNormalScreenWidth;

	private TextView mPlaybackSpeedTextView;

	private ImageButton mHideDeviceListBtn;
	private ImageButton mPlaybackStartBtn;
	private ImageButton mPlaybackPauseBtn;
	private ImageButton mPlaybackStopBtn;
	private ImageButton mPlaybackCaptureBtn;
	private ImageButton mPlaybackRecordBtn;
	private ImageButton mPlaybackFlowBtn;
	private ImageButton mPlaybackFastBtn;
	private ImageButton mPlaybackNextFrameBtn;
	private ImageButton mPlaybackPlayAllBtn;
	private ImageButton mPlaybackStopAllBtn;
	private ImageButton mInFullPlayBtn;
	private ImageButton mPlaybackSoundBtn;
	private ImageButton mScaleBtn;
	private ImageButton mReduceBtn;

	private TextView mFullScreenPlaybackSpeedTextView;

	private ImageButton mOutFullPlayBtn;
	private ImageButton mFullScreenPlaybackSoundBtn;
	private ImageButton mFullScreenScaleBtn;
	private ImageButton mFullScreenReduceBtn;
	private ImageButton mFullScreenPlaybackStartBtn;
	private ImageButton mFullScreenPlaybackPauseBtn;
	private ImageButton mFullScreenPlaybackStopBtn;
	private ImageButton mFullScreenPlaybackCaptureBtn;
	private ImageButton mFullScreenPlaybackRecordBtn;
	private ImageButton mFullScreenPlaybackFlowBtn;
	private ImageButton mFullScreenPlaybackFastBtn;
	private ImageButton mFullScreenPlaybackNextFrameBtn;
	private ImageButton mFullScreenPlaybackPlayAllBtn;
	private ImageButton mFullScreenPlaybackStopAllBtn;
	private ImageButton mHideTimeBarBtn;
	private ImageButton mFullScreenHideTimeBarBtn;

	/**
	 * 0:还原屏 1:隐藏屏 2: 内置全屏
	 */
	private int mScreenType = 0;
	/**
	 * True between a full onResume setup and the next progressStop; it gates both the setup in
	 * onResume and whether showToast(int) shows anything.
	 */
	private boolean isRegister = false;
	/**
	 * Tracks whether broadcastReceiver is registered, so unregistering happens at most once per
	 * registration.
	 */
	private boolean isRegisterBroadcastReceiver = false;
	/**
	 * Set when a channel time search starts and cleared by message 218 (result) or 222 (timer), so
	 * the search button ignores taps while a search is pending.
	 */
	private boolean isSearchingTime = false;
	private Spinner mStreamTypeSpinner = null;
	private ArrayAdapter<String> mStreamTypeSpinnerAdapter = null;
	/**
	 * Stream type chosen in the spinner, 0 or 1; it is passed to every day and month search.
	 */
	private int mStreamType = 0;
	/**
	 * Device of the last month search (set by message 220); with selectChannel it lets a month
	 * change repeat the search.
	 */
	public String mSelDeviceName;
	/**
	 * Channel of the last month search, -1 when none; message 1115 resets it so month changes stop
	 * searching.
	 */
	public int selectChannel = -1;

	private PlayVideoViewerManager mPlaybackVideoViewerManager;
	private SCDevice mScDevice;
	private Handler mHandler;
	private DevicesManager mDevicesManager;
	private DataUpdater mDataUpdater;
	private DBhelper mDBhelper;
	private BeepManager mBeepManager;

	private Timer mSearchTimer;
	/**
	 * Pending auto-hide task for the full-screen toolbar, kept so a new show can cancel the old
	 * countdown.
	 */
	private HideViewTimeAsynTask mHideViewTask;

	/**
	 * Hides the full-screen toolbar five seconds after it is shown, by sleeping on a background
	 * thread and then acting in onPostExecute on the UI thread.
	 */
	public class HideViewTimeAsynTask extends AsyncTask<Void, Void, Void> {

		private HideViewTimeAsynTask() {
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// cancel(true) interrupts this sleep; the exception is swallowed, and because the
				// task is then cancelled, AsyncTask skips onPostExecute, so a cancelled countdown
				// never hides the toolbar.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Only hides if the toolbar is still showing, so a toolbar already closed by a tap
			// stays as it is.
			if (mFullScreenPlaybackToolBar.isShown())
				mFullScreenPlaybackToolBar.setVisibility(View.GONE);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.playback_view, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * The handler is created first because initListView hands it to the time bars, and the manager
	 * is fetched before the list and time bars are wired to it; the later init calls then find and
	 * bind the views.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		mHandler = new ProcessHandler(this);
		mPlaybackVideoViewerManager = PlayVideoViewerManager.getInstance();
		initDevice();
		initListView();
		initDragView();
		initPlayTool();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		// Resuming without an intervening onStop (isRegister still true) keeps the existing setup;
		// after onStop, progressStop has cleared isRegister and everything below runs again.
		if (isRegister) {
			super.onResume();
		} else {

			// Starts each fresh session with sync off; the checkbox listener fires on a real
			// change and stops all playing videos.
			mPlaybackSyncCheckBox.setChecked(false);

			registerBroadcastReceiver();

			// The manager is re-initialised with this handler and activity on every full resume,
			// before the pager is rebuilt in initPageView.
			mPlaybackVideoViewerManager.init(mHandler, getActivity(), 1);
			initPageView();

			// In this branch isRegister is false, so the observer is registered and the time bar
			// built with the last measured width.
			if (!isRegister) {
				mDataUpdater.registerObserver(mPlaybackVideoViewerManager);
				mTimeBarsLayout.buildTimeBar(mNormalScreenWidth, false);
				isRegister = true;
			}

			mBeepManager.updatePrefs();
			getAllDevices();
			mExpandableListAdapter.notifyDataSetChanged();
			// After reloading the device groups, selects the first video window so the toolbar
			// shows its state.
			mPlaybackVideoViewerManager.itemPositionClick(0);

			setSpeedText(mPlaybackVideoViewerManager.getSpeedInfo(4));

			// Starts the five-second timer that releases the search-button lock; onStop cancels
			// it.
			startSearchTimeTask();

			super.onResume();
		}
	}

	@Override
	public void onStop() {		
		// Requires onResume's full branch to have run, since that is where mSearchTimer is
		// created.
		mSearchTimer.cancel();
		progressStop(false);
		mPlaybackSyncCheckBox.setSelected(false);
		mPlaybackViewPager.removeAllViews();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Releases what onResume set up: the login broadcast receiver, the data observer and all
	 * videos; isExit selects the manager's exit-time stop instead of the plain stop. It is public,
	 * so the host can call it when leaving the app.
	 */
	public void progressStop(boolean isExit) {
		unregisterBroadcastReceiver();
		// Forces the time bar width to be measured again on the next layout pass.
		isSetTimeBarWidth = false;

		if (isRegister) {
			mDataUpdater.unRegisterObserver(mPlaybackVideoViewerManager);
			isRegister = false;
		}
		if (isExit)
			mPlaybackVideoViewerManager.exitStopAllPlayVideoViews();
		else
			mPlaybackVideoViewerManager.stopAllPlayVideoViews();

		// Relay timer tasks and the manager's list are cleared after the views stop, so no task
		// outlives the stopped videos.
		mPlaybackVideoViewerManager.clearRelayPlayTimerTaskList();

		mPlaybackVideoViewerManager.destroyList();

	}

	/**
	 * Fetches the shared singletons only once per fragment instance; the DataUpdater is attached
	 * to SCDevice only on that first fetch.
	 */
	private void initDevice() {
		if (null == mBeepManager) {
			mBeepManager = new BeepManager(getActivity(), true);
		}
		if (null == mDevicesManager) {
			mDevicesManager = DevicesManager.getInstance(getActivity());
		}

		if (null == mScDevice) {
			mScDevice = SCDevice.getInstance();

		}
		// SCDevice must already be set here, which the block above guarantees.
		if (null == mDataUpdater) {
			mDataUpdater = DataUpdater.getInstance();
			mScDevice.setDataUpdater(mDataUpdater);
		}
		if (null == mDBhelper) {
			mDBhelper = DBhelper.getInstance(getActivity());
		}
	}

	/**
	 * Binds the calendar, sync checkbox, search button, device list, time bars and stream spinner,
	 * and connects the list adapter and time bars to the video manager.
	 */
	private void initListView() {

		mCalendarLayout = (CalendarLayout) getActivity().findViewById(
				R.id.mycalendar);
		mCalendarView = mCalendarLayout.getMainView();
		mCalendarView.setMonthChangeListener(onMonthChangeListener);
		mCalendarTextView = (TextView) getActivity().findViewById(R.id.month);
		// Label shows year and month joined by localised suffix strings, for example 2024 plus the
		// year string plus 5 plus the month string.
		mCalendarTextView.setText(mCalendarView.getYear() + getString(R.string.year) + mCalendarView.getMonth() + getString(R.string.month));

		mPlaybackSyncCheckBox = (CheckBox) getActivity().findViewById(
				R.id.playback_sync_checkbox);
		// Only the checkbox needs its own listener; all buttons share onClickListener and are told
		// apart by id.
		mPlaybackSyncCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

		mPlaySearchChannelsTimeBtn = (ImageButton) getActivity()
				.findViewById(R.id.playback_search_channels_time);
		mPlaySearchChannelsTimeBtn.setOnClickListener(onClickListener);

		mPlaybackViewScreen = (LinearLayout) getActivity().findViewById(
				R.id.playback_view_screen);

		mListLinearLayout = (LinearLayout) getActivity().findViewById(
				R.id.list_linearlayout);
		mDragExpandableListView = (DragExpandableListView) getActivity()
				.findViewById(R.id.playback_devicelist_expandble);
		mDragExpandableListView
				.setLiveVideoViewerManager(mPlaybackVideoViewerManager);
		mExpandableListAdapter = new ExpandableListAdapter(getActivity(),
				mListGroups);
		mDragExpandableListView.setAdapter(mExpandableListAdapter);

		mPlaybackVideoViewerManager
				.setExpandableListAdapter(mExpandableListAdapter);

		mTimeBarsLayout = (TimeBarsLayout) getActivity().findViewById(
				R.id.playback_progressbar);
		mTimeBarsLayout.initTimeBarsLayout(mHandler,
				mPlaybackVideoViewerManager);
		// The width is not known until layout, so it is read in a global-layout callback rather
		// than here.
		ViewTreeObserver vto = mTimeBarsLayout.getViewTreeObserver();

		// The listener stays attached and fires on every layout; isSetTimeBarWidth makes it act
		// only on the first one after each reset.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (!isSetTimeBarWidth) {
					mNormalScreenWidth = mTimeBarsLayout.getMeasuredWidth();
					isSetTimeBarWidth = true;
					mTimeBarsLayout.buildTimeBar(mNormalScreenWidth, false);
				}
			}
		});

		// The manager gets the same time bar view used by the handler messages that refresh or
		// rebuild bars.
		mPlaybackVideoViewerManager.setmTimeBarsLayout(mTimeBarsLayout);

		mStreamTypeSpinner = (Spinner) getActivity().findViewById(
				R.id.streamtype_spinner);
		mStreamTypeSpinner.setVisibility(View.VISIBLE);
		mStreamTypeSpinnerAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, getResources()
						.getStringArray(R.array.playback_streamType));
		mStreamTypeSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mStreamTypeSpinner.setAdapter(mStreamTypeSpinnerAdapter);
		// Positions 0 and 1 map to stream type 0 and 1; any other position leaves mStreamType
		// unchanged.
		mStreamTypeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapter,
							View view, int position, long id) {
						if (position == 0) {
							mStreamType = 0;
						} else if (position == 1) {
							mStreamType = 1;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
	}

	/**
	 * Month searches always use the calendar's currently displayed year and month.
	 */
	private void searchDays(String deviceName, int channel, int streamTyp) {
		mPlaybackVideoViewerManager.searchDays(deviceName, channel,
				mCalendarView.getYear(), mCalendarView.getMonth(), streamTyp);
	}

	/**
	 * Turning sync on or off first stops all videos, then sets the sync count to the number of
	 * windows reported as played and switches the manager's sync mode.
	 */
	CheckBox.OnCheckedChangeListener onCheckedChangeListener = new CheckBox.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			stopPlayVideo(true);
			if (isChecked) {
				mPlaybackVideoViewerManager
						.setCountSyncPlay(mPlaybackVideoViewerManager
								.getAllVideoViewPlayedCount());
				mPlaybackVideoViewerManager.setSync(true);
			} else
				mPlaybackVideoViewerManager.setSync(false);

			// If every window is still counted as played after the stop, pausePlayVideo(true) is
			// applied to all windows so they start from a common paused state.
			if (mPlaybackVideoViewerManager.checkAllVideoViewIsPlayed()) {
				pausePlayVideo(true);
			}

			// The list view is told too, so drags onto windows follow the same sync mode.
			mDragExpandableListView.setSync(isChecked);

		}
	};

	/**
	 * On a month change the old day selection and day marks are cleared, since they belong to the
	 * previous month, before the label is updated.
	 */
	CalendarView.OnMonthChangeListener onMonthChangeListener = new CalendarView.OnMonthChangeListener() {

		@Override
		public void onMonthChanged() {
			int searchYear = mCalendarView.getYear();
			int searchMonth = mCalendarView.getMonth();
			mCalendarView.setmTouchedCell(null);
			mCalendarView.setMonthData(0);
			mCalendarTextView.setText(searchYear + getString(R.string.year) + searchMonth + getString(R.string.month));
			// Repeats the month search only when message 220 has recorded a device and channel;
			// after message 1115 selectChannel is -1 and nothing is searched.
			if (mSelDeviceName != null && selectChannel >= 0) {
				searchDays(mSelDeviceName, selectChannel, mStreamType);
			}
		}
	};

	/**
	 * Finds the title bar, menu and both toolbars that the full-screen switch shows and hides.
	 */
	private void initDragView() {
		mRxcamTitlebar = (RelativeLayout) getActivity().findViewById(
				R.id.rxcam_titlebar);
		mMenuLayout = (RelativeLayout) getActivity().findViewById(
				R.id.menu_layout);

		mFullScreenPlaybackToolBar = (RelativeLayout) getActivity()
				.findViewById(R.id.full_screen_playback_tool_bar);
		mPlaybackToolBar = (RelativeLayout) getActivity().findViewById(
				R.id.playback_tool_bar);
	}

	/**
	 * Runs on every full onResume because onStop empties the pager; it rebuilds the pager's
	 * adapter and hands both to the manager.
	 */
	private void initPageView() {
		mPlaybackViewPager = (VideoViewPager) getActivity().findViewById(
				R.id.pager);

		// Swaps the ViewPager's private scroller through reflection for a FixedScroller with an
		// accelerate-decelerate curve; if the field is missing or inaccessible the exceptions are
		// ignored and the default scroller stays.
		try {
			Field mScroller;
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			Interpolator sInterpolator = new AccelerateDecelerateInterpolator();

			FixedScroller scroller = new FixedScroller(
					mPlaybackViewPager.getContext(), sInterpolator);
			mScroller.set(mPlaybackViewPager, scroller);
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}

		// Removes views left from an earlier session before the new adapter is attached.
		mPlaybackViewPager.removeAllViews();
		mDragGridViewAdapter = new DragGridViewAdapter(getActivity());

		mPlaybackVideoViewerManager.initViewPager(mPlaybackViewPager,
				mDragGridViewAdapter);

	}

	/**
	 * Binds each normal and full-screen control to the shared click listener; each pair of ids
	 * shares a case in onClick.
	 */
	private void initPlayTool() {

		mHideDeviceListBtn = (ImageButton) getActivity().findViewById(
				R.id.playback_hide_devicelist_btn);
		mHideDeviceListBtn.setOnClickListener(onClickListener);

		mPlaybackStartBtn = (ImageButton) getActivity().findViewById(
				R.id.playback_start_btn);
		mPlaybackStartBtn.setOnClickListener(onClickListener);

		mPlaybackPauseBtn = (ImageButton) getActivity().findViewById(
				R.id.playback_pause_btn);
		mPlaybackPauseBtn.setOnClickListener(onClickListener);

		mPlaybackStopBtn = (ImageButton) getActivity().findViewById(
				R.id.playback_stop_btn);
		mPlaybackStopBtn.setOnClickListener(onClickListener);

		mPlaybackCaptureBtn = (ImageButton) getActivity().findViewById(
				R.id.playback_capture_btn);
		mPlaybackCaptureBtn.setOnClickListener(onClickListener);

		mPlaybackRecordBtn = (ImageButton) getActivity().findViewById(
				R.id.playback_record_btn);
		mPlaybackRecordBtn.setOnClickListener(onClickListener);

		mPlaybackFlowBtn = (ImageButton) getActivity().findViewById(
				R.id.playback_flow_btn);
		mPlaybackFlowBtn.setOnClickListener(onClickListener);

		mPlaybackFastBtn = (ImageButton) getActivity().findViewById(
				R.id.playback_fast_btn);
		mPlaybackFastBtn.setOnClickListener(onClickListener);

		mPlaybackNextFrameBtn = (ImageButton) getActivity().findViewById(
				R.id.playback_next_frame_btn);
		mPlaybackNextFrameBtn.setOnClickListener(onClickListener);

		mPlaybackPlayAllBtn = (ImageButton) getActivity().findViewById(
				R.id.playback_playall_btn);
		mPlaybackPlayAllBtn.setOnClickListener(onClickListener);

		mPlaybackStopAllBtn = (ImageButton) getActivity().findViewById(
				R.id.playback_stopall_btn);
		mPlaybackStopAllBtn.setOnClickListener(onClickListener);

		mInFullPlayBtn = (ImageButton) getActivity().findViewById(
				R.id.in_fullplay_screen_btn);
		mInFullPlayBtn.setOnClickListener(onClickListener);

		mPlaybackSoundBtn = (ImageButton) getActivity().findViewById(
				R.id.playback_sound_btn);
		mPlaybackSoundBtn.setOnClickListener(onClickListener);

		mScaleBtn = (ImageButton) getActivity().findViewById(R.id.scale_button);
		mScaleBtn.setOnClickListener(onClickListener);

		mReduceBtn = (ImageButton) getActivity()
				.findViewById(R.id.reduce_button);
		mReduceBtn.setOnClickListener(onClickListener);

		mPlaybackSpeedTextView = (TextView) getActivity().findViewById(
				R.id.playback_speed_text);
		// Speed labels start empty until onResume writes the speed text.
		mPlaybackSpeedTextView.setText("");

		mHideTimeBarBtn = (ImageButton) getActivity().findViewById(
				R.id.playback_hide_timebar_btn);
		mHideTimeBarBtn.setOnClickListener(onClickListener);

		mFullScreenPlaybackStartBtn = (ImageButton) getActivity().findViewById(
				R.id.fullscreen_playback_start_btn);
		mFullScreenPlaybackStartBtn.setOnClickListener(onClickListener);

		mFullScreenPlaybackPauseBtn = (ImageButton) getActivity().findViewById(
				R.id.fullscreen_playback_pause_btn);
		mFullScreenPlaybackPauseBtn.setOnClickListener(onClickListener);

		mFullScreenPlaybackStopBtn = (ImageButton) getActivity().findViewById(
				R.id.fullscreen_playback_stop_btn);
		mFullScreenPlaybackStopBtn.setOnClickListener(onClickListener);

		mFullScreenPlaybackCaptureBtn = (ImageButton) getActivity()
				.findViewById(R.id.fullscreen_playback_capture_btn);
		mFullScreenPlaybackCaptureBtn.setOnClickListener(onClickListener);

		mFullScreenPlaybackRecordBtn = (ImageButton) getActivity().findViewById(
				R.id.fullscreen_playback_record_btn);
		mFullScreenPlaybackRecordBtn.setOnClickListener(onClickListener);

		mFullScreenPlaybackFlowBtn = (ImageButton) getActivity().findViewById(
				R.id.fullscreen_playback_flow_btn);
		mFullScreenPlaybackFlowBtn.setOnClickListener(onClickListener);

		mFullScreenPlaybackFastBtn = (ImageButton) getActivity().findViewById(
				R.id.fullscreen_playback_fast_btn);
		mFullScreenPlaybackFastBtn.setOnClickListener(onClickListener);

		mFullScreenPlaybackNextFrameBtn = (ImageButton) getActivity()
				.findViewById(R.id.fullscreen_playback_next_frame_btn);
		mFullScreenPlaybackNextFrameBtn.setOnClickListener(onClickListener);

		mFullScreenPlaybackPlayAllBtn = (ImageButton) getActivity()
				.findViewById(R.id.fullscreen_playback_playall_btn);
		mFullScreenPlaybackPlayAllBtn.setOnClickListener(onClickListener);

		mFullScreenPlaybackStopAllBtn = (ImageButton) getActivity()
				.findViewById(R.id.fullscreen_playback_stopall_btn);
		mFullScreenPlaybackStopAllBtn.setOnClickListener(onClickListener);

		mOutFullPlayBtn = (ImageButton) getActivity().findViewById(
				R.id.out_fullplay_screen_btn);
		mOutFullPlayBtn.setOnClickListener(onClickListener);

		mFullScreenPlaybackSoundBtn = (ImageButton) getActivity().findViewById(
				R.id.fullscreen_playback_sound_btn);
		mFullScreenPlaybackSoundBtn.setOnClickListener(onClickListener);

		mFullScreenScaleBtn = (ImageButton) getActivity().findViewById(
				R.id.fullscreen_scale_button);
		mFullScreenScaleBtn.setOnClickListener(onClickListener);

		mFullScreenReduceBtn = (ImageButton) getActivity().findViewById(
				R.id.fullscreen_reduce_button);
		mFullScreenReduceBtn.setOnClickListener(onClickListener);

		mFullScreenPlaybackSpeedTextView = (TextView) getActivity()
				.findViewById(R.id.fullscreen_playback_speed_text);
		mFullScreenPlaybackSpeedTextView.setText("");

		mFullScreenHideTimeBarBtn = (ImageButton) getActivity().findViewById(
				R.id.fullscreen_playback_hide_timebar_btn);
		mFullScreenHideTimeBarBtn.setOnClickListener(onClickListener);
	}

	/**
	 * Most action cases call the manager and then flash the tapped button through
	 * sendDelayTimeMsg, which shows a pressed image and restores the selector 300 ms later.
	 */
	ImageButton.OnClickListener onClickListener = new ImageButton.OnClickListener() {

		@Override
		public void onClick(final View v) {

			switch (v.getId()) {

			// Toggles the device list; mScreenType becomes 1 when hidden and 0 when shown, while
			// the manager's show type is 0 both ways.
			case R.id.playback_hide_devicelist_btn:
				if (mListLinearLayout.isShown()) {
					mListLinearLayout.setVisibility(View.GONE);
					mPlaybackVideoViewerManager.setShowType(0);
					mScreenType = 1;
				} else {
					mListLinearLayout.setVisibility(View.VISIBLE);
					mPlaybackVideoViewerManager.setShowType(0);
					mScreenType = 0;
				}
				break;

			case R.id.playback_start_btn:
			case R.id.fullscreen_playback_start_btn:
				break;

			case R.id.playback_pause_btn:
			case R.id.fullscreen_playback_pause_btn:
				pausePlayVideo(false);
				break;

			case R.id.playback_stop_btn:
			case R.id.fullscreen_playback_stop_btn:
				stopPlayVideo(false);
				// Example: tapping stop shows playback_play_stop2 at once, then
				// playback_play_stop_selector after 300 ms.
				sendDelayTimeMsg((ImageView) v, R.drawable.playback_play_stop2,
						R.drawable.playback_play_stop_selector);
				break;

			case R.id.playback_capture_btn:
			case R.id.fullscreen_playback_capture_btn:
				// The beep manager is passed so the capture can sound; completion arrives later as
				// message 130.
				mPlaybackVideoViewerManager.doSnapCapture(mBeepManager);
				sendDelayTimeMsg((ImageView) v, R.drawable.live_capture2,
						R.drawable.live_capture_selector);
				break;

			case R.id.playback_record_btn:
			case R.id.fullscreen_playback_record_btn:
				mPlaybackVideoViewerManager.doRecord();
				break;

			case R.id.playback_flow_btn:
			case R.id.fullscreen_playback_flow_btn:
				setSpeedText(mPlaybackVideoViewerManager.videoPlayFF(false));
				setCurrPauseIcon();
				sendDelayTimeMsg((ImageView) v, R.drawable.playback_flowplayer2,
						R.drawable.playback_flowplay_selector);
				break;

			case R.id.playback_fast_btn:
			case R.id.fullscreen_playback_fast_btn:
				setSpeedText(mPlaybackVideoViewerManager.videoPlayFF(true));
				setCurrPauseIcon();
				sendDelayTimeMsg((ImageView) v, R.drawable.playback_fastplayer2,
						R.drawable.playback_fastplay_selector);
				break;

			case R.id.playback_next_frame_btn:
			case R.id.fullscreen_playback_next_frame_btn:
				// A result of 1 means the current window entered single-frame mode, so the pause
				// buttons switch to resume and the speed label shows the step text; other results
				// leave them.
				int res = mPlaybackVideoViewerManager.playSingleFrame();
				if (res == 1) {
					mPlaybackPauseBtn
							.setImageResource(R.drawable.playback_remuseplayer_selector);
					mFullScreenPlaybackPauseBtn
							.setImageResource(R.drawable.playback_remuseplayer_selector);

					mFullScreenPlaybackSpeedTextView.setText(R.string.stepin);
					mPlaybackSpeedTextView.setText(R.string.stepin);
				}

				sendDelayTimeMsg((ImageView) v, R.drawable.playback_play_next_frame2,
						R.drawable.playback_play_next_frame_selector);
				break;

			case R.id.playback_playall_btn:
			case R.id.fullscreen_playback_playall_btn:
				mPlaybackVideoViewerManager.rePlayAllVideo();
				sendDelayTimeMsg((ImageView) v, R.drawable.live_open_allplay2,
						R.drawable.live_open_allplay_selector);
				break;

			case R.id.playback_stopall_btn:
			case R.id.fullscreen_playback_stopall_btn:

				// Only a window that is both played and used gets its pause icon and speed text
				// reset before the stop.
				PlayVideoData playVideoData = mPlaybackVideoViewerManager
						.getPlayVideoData(mPlaybackVideoViewerManager
								.getCurrPosition());

				if (playVideoData.isPlayed() && playVideoData.isUsed()) {

					mPlaybackPauseBtn
							.setImageResource(R.drawable.playback_remuseplayer_selector);
					mFullScreenPlaybackPauseBtn
							.setImageResource(R.drawable.playback_remuseplayer_selector);
					setSpeedText(mPlaybackVideoViewerManager.getSpeedInfo(4));

				}

				// Stops every window but keeps each window's play data, unlike
				// stopAllPlayVideoViews.
				mPlaybackVideoViewerManager.stopAllVideosNotResetData();

				sendDelayTimeMsg((ImageView) v, R.drawable.live_close_allplay2,
						R.drawable.live_close_allplay_selector);
				break;

			// Enters full screen: hides list, title bar, menu and normal toolbar, shows the
			// full-screen toolbar and sets mScreenType to 2.
			case R.id.in_fullplay_screen_btn:
				mPlaybackVideoViewerManager.showFullToolBar(true);
				mPlaybackVideoViewerManager.setShowType(3);
				mListLinearLayout.setVisibility(View.GONE);
				mRxcamTitlebar.setVisibility(View.GONE);
				mMenuLayout.setVisibility(View.GONE);
				mFullScreenPlaybackToolBar.setVisibility(View.VISIBLE);
				// Starts the five-second countdown that hides the full-screen toolbar again;
				// message 142 can show it once more.
				mHideViewTask = (HideViewTimeAsynTask) new HideViewTimeAsynTask().execute();
				mPlaybackToolBar.setVisibility(View.GONE);
				mScreenType = 2;

				break;

			// Leaves full screen by undoing every visibility change of the entry case and
			// restoring show type 0.
			case R.id.out_fullplay_screen_btn:
				mPlaybackVideoViewerManager.showFullToolBar(false);
				mPlaybackVideoViewerManager.setShowType(0);
				mListLinearLayout.setVisibility(View.VISIBLE);
				mRxcamTitlebar.setVisibility(View.VISIBLE);
				mMenuLayout.setVisibility(View.VISIBLE);
				mFullScreenPlaybackToolBar.setVisibility(View.GONE);
				mPlaybackToolBar.setVisibility(View.VISIBLE);
				mScreenType = 0;
				break;

			// One toggle serves both toolbars; both buttons get the same icon so they agree after
			// a mode switch.
			case R.id.playback_hide_timebar_btn:
			case R.id.fullscreen_playback_hide_timebar_btn:
				if (mTimeBarsLayout.isShown()) {
					mTimeBarsLayout.setVisibility(View.GONE);
					mHideTimeBarBtn
							.setImageResource(R.drawable.playback_show_timebar_selector);
					mFullScreenHideTimeBarBtn
							.setImageResource(R.drawable.playback_show_timebar_selector);
				} else {
					mTimeBarsLayout.setVisibility(View.VISIBLE);
					mHideTimeBarBtn
							.setImageResource(R.drawable.playback_hide_timebar_selector);
					mFullScreenHideTimeBarBtn
							.setImageResource(R.drawable.playback_hide_timebar_selector);
				}
				break;

			// Both zoom buttons rescale the bars from the measured normal width; the last argument
			// is true here and false for scale_button.
			case R.id.reduce_button:
			case R.id.fullscreen_reduce_button:

				mTimeBarsLayout
						.resetUserType(mNormalScreenWidth, true, true);

				break;
			case R.id.scale_button:
			case R.id.fullscreen_scale_button:

				mTimeBarsLayout.resetUserType(mNormalScreenWidth,
						true, false);
				break;

			case R.id.playback_sound_btn:
			case R.id.fullscreen_playback_sound_btn:
				mPlaybackVideoViewerManager.setSound();
				break;

			// Ignores taps while a search is pending; the lock is released by message 218 or by
			// the timer's message 222.
			case R.id.playback_search_channels_time:
				if (isSearchingTime)
					return;
				mPlaybackVideoViewerManager.searchSelectChannelTime();
				sendDelayTimeMsg((ImageView) v,
						R.drawable.search_press,
						R.drawable.search_channels_selector);
				// Set after the search is requested, so a second tap before a result or timer tick
				// is ignored.
				isSearchingTime = true;
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Handles message 28 for a device whose windows the manager reports as all played: it stops
	 * every window of that device and shows a toast saying the device was taken over by another
	 * operation.
	 */
	public void progressManyOpteration(PlayVideoData reportedData) {

		// When this check is false nothing happens, including no toast.
		if (mPlaybackVideoViewerManager
				.checkAllVideoViewIsPlayedByDvrId(reportedData.getDvrId())) {
			int pos = mPlaybackVideoViewerManager.getPlayVideoDataPos(
					reportedData.getDvrId(), reportedData.getChannel(), reportedData.getFlag());
			if (pos >= 0) {
				PlayVideoData playVideoData = mPlaybackVideoViewerManager
						.getPlayVideoData(pos);

				// The resume icon and default speed text are set only if the affected window is
				// the selected one and was playing.
				if (pos == mPlaybackVideoViewerManager.getCurrPosition()
						&& playVideoData.isPlayed() && playVideoData.isUsed()) {

					mPlaybackPauseBtn
							.setImageResource(R.drawable.playback_remuseplayer_selector);
					mFullScreenPlaybackPauseBtn
							.setImageResource(R.drawable.playback_remuseplayer_selector);
					setSpeedText(mPlaybackVideoViewerManager.getSpeedInfo(4));
				}

				mPlaybackVideoViewerManager
						.stopAllPlayVideoViewsInDev(playVideoData.getDvrId());

				// After the stop, the selected window's buttons are switched back to the pause
				// icon.
				if (pos == mPlaybackVideoViewerManager.getCurrPosition()) {
					mPlaybackPauseBtn.setImageResource(R.drawable.live_play_pause_selector);
					mFullScreenPlaybackPauseBtn.setImageResource(R.drawable.live_play_pause_selector);
				}

				showToast(R.string.more_user_operation_playback);
			}

		}
	}

	/**
	 * Toggles pause through the manager: flag 1 means now paused, so the resume icon and pause
	 * text are shown; flag 0 means now playing, so the pause icon and speed index 4 text are
	 * shown.
	 */
	private void pausePlayVideo(boolean isPlayAll) {
		int flag = mPlaybackVideoViewerManager.pausePlayVideo(isPlayAll);

		int resId = R.drawable.playback_remuseplayer_selector;
		int resBg = R.drawable.playback_remuseplayer2;

		// Any other flag leaves icons and text unchanged, but the flash below still runs with the
		// resume images set as defaults.
		if (flag == 1) {
			mPlaybackPauseBtn
					.setImageResource(R.drawable.playback_remuseplayer_selector);
			mFullScreenPlaybackPauseBtn
					.setImageResource(R.drawable.playback_remuseplayer_selector);
			setSpeedText(getString(R.string.pause_status));
		} else if (flag == 0) {
			resId = R.drawable.live_play_pause_selector;
			resBg = R.drawable.live_play_pause2;
			mPlaybackPauseBtn
					.setImageResource(R.drawable.live_play_pause_selector);
			mFullScreenPlaybackPauseBtn
					.setImageResource(R.drawable.live_play_pause_selector);
			setSpeedText(mPlaybackVideoViewerManager.getSpeedInfo(4));
		}
		// Example: for flag 0 both buttons show live_play_pause2, then live_play_pause_selector
		// 300 ms later.
		sendDelayTimeMsg(mPlaybackPauseBtn, resBg, resId);
		sendDelayTimeMsg(mFullScreenPlaybackPauseBtn, resBg, resId);
	}

	/**
	 * Only when the manager reports that something stopped are the pause buttons reset to resume
	 * and the speed label to index 4.
	 */
	private void stopPlayVideo(boolean isStopAll) {
		if (mPlaybackVideoViewerManager.stopPlayVideo(isStopAll)) {
			mPlaybackPauseBtn
					.setImageResource(R.drawable.playback_remuseplayer_selector);
			mFullScreenPlaybackPauseBtn
					.setImageResource(R.drawable.playback_remuseplayer_selector);
			setSpeedText(mPlaybackVideoViewerManager.getSpeedInfo(4));
		}

	}

	/**
	 * Syncs the pause buttons with the selected window after a speed change; a window that is not
	 * used leaves the icons unchanged.
	 */
	private void setCurrPauseIcon() {
		PlayVideoData playVideoData = mPlaybackVideoViewerManager
				.getPlayVideoData(mPlaybackVideoViewerManager.getCurrPosition());

		if (playVideoData.isUsed()) {
			if (playVideoData.isPause()) {
				mPlaybackPauseBtn.setImageResource(R.drawable.playback_remuseplayer_selector);
				mFullScreenPlaybackPauseBtn.setImageResource(R.drawable.playback_remuseplayer_selector);
			}
			else
			{
				mPlaybackPauseBtn.setImageResource(R.drawable.live_play_pause_selector);
				mFullScreenPlaybackPauseBtn.setImageResource(R.drawable.live_play_pause_selector);
				
			}
		}
	}

	/**
	 * Called when a window starts playing successfully (message 26); it acts only if that window
	 * is the selected one, matched by dvr id and channel, and is not paused.
	 */
	private void setPauseBtnIconPause(int dvrId, int channel) {
		PlayVideoData playVideoData = mPlaybackVideoViewerManager
				.getPlayVideoData(mPlaybackVideoViewerManager.getCurrPosition());
		if (null != playVideoData && playVideoData.getDvrId() == dvrId
				&& playVideoData.getChannel() == channel) {
			if (!playVideoData.isPause()) {
				mPlaybackPauseBtn
						.setImageResource(R.drawable.live_play_pause_selector);
				mFullScreenPlaybackPauseBtn
						.setImageResource(R.drawable.live_play_pause_selector);
				setSpeedText(mPlaybackVideoViewerManager
						.getSpeedInfo(playVideoData.getPlaySpeedIndex()));
			}
		}
	}

	/**
	 * Both speed labels always get the same text.
	 */
	private void setSpeedText(String speed) {
		mFullScreenPlaybackSpeedTextView.setText(speed);
		mPlaybackSpeedTextView.setText(speed);
	}

	/**
	 * Refreshes the toolbar for the newly selected window: pause icon, speed text and sound icon
	 * all come from that window's play data.
	 */
	private void setPlayBackSelView(int position) {
		PlayVideoData playVideoData = mPlaybackVideoViewerManager
				.getPlayVideoData(position);
		String strSpeed = "";

		// A window that exists and is played shows its own state; anything else falls to the last
		// branch with defaults.
		if (null != playVideoData && playVideoData.isPlayed()) {

			if (!playVideoData.isPause() && !playVideoData.isStop()) {
				mPlaybackPauseBtn
						.setImageResource(R.drawable.live_play_pause_selector);
				mFullScreenPlaybackPauseBtn
						.setImageResource(R.drawable.live_play_pause_selector);
				strSpeed = mPlaybackVideoViewerManager
						.getSpeedInfo(playVideoData.getPlaySpeedIndex());
				setSpeedText(strSpeed);
			} else {
				mPlaybackPauseBtn
						.setImageResource(R.drawable.playback_remuseplayer_selector);
				mFullScreenPlaybackPauseBtn
						.setImageResource(R.drawable.playback_remuseplayer_selector);
				// For a used, paused window at speed index 4 the label shows the step text in
				// single-frame mode and the pause text otherwise; at any other index the speed
				// name is shown.
				if (playVideoData.isUsed() && playVideoData.isPause()) {
					if (playVideoData.getPlaySpeedIndex() == 4) {
						if (playVideoData.isSingleFrame())
							strSpeed = getString(R.string.stepin);
						else
							strSpeed = getString(R.string.pause_status);
					} else {

						strSpeed = mPlaybackVideoViewerManager
								.getSpeedInfo(playVideoData.getPlaySpeedIndex());
					}

					setSpeedText(strSpeed);
				} else {
					strSpeed = mPlaybackVideoViewerManager
							.getSpeedInfo(playVideoData.getPlaySpeedIndex());
				}
				setSpeedText(strSpeed);
			}

			// Sound icon follows the window: audio open maps to type 0, closed to type 1, with no
			// flash since refBg is 0.
			if (playVideoData.isOpenAudio()) {
				setSound(0, 0);
			} else {
				setSound(1, 0);
			}

		} else {
			mPlaybackPauseBtn
					.setImageResource(R.drawable.live_play_pause_selector);
			mFullScreenPlaybackPauseBtn
					.setImageResource(R.drawable.live_play_pause_selector);
			setSound(1, 0);
			strSpeed = mPlaybackVideoViewerManager.getSpeedInfo(4);
			setSpeedText(strSpeed);
		}

	}

	/**
	 * Type 0 shows the open-sound icons and any other value the closed ones; refBg 1 also flashes
	 * the matching pressed image, so message 144 controls the flash through arg2.
	 */
	private void setSound(int type, int refBg) {
		int resId = R.drawable.live_close_sound_selector;
		int resBg = R.drawable.live_close_sound2;
		if (type == 0) {
			resId = R.drawable.live_open_sound_selector;
			resBg = R.drawable.live_open_sound2;
			mPlaybackSoundBtn
					.setImageResource(R.drawable.live_open_sound_selector);
			mFullScreenPlaybackSoundBtn
					.setImageResource(R.drawable.live_open_sound_selector);
		} else {
			mPlaybackSoundBtn
					.setImageResource(R.drawable.live_close_sound_selector);
			mFullScreenPlaybackSoundBtn
					.setImageResource(R.drawable.live_close_sound_selector);
		}

		// Example: setSound(0, 1) flashes live_open_sound2 then restores live_open_sound_selector
		// after 300 ms.
		if (refBg == 1) {
			sendDelayTimeMsg(mPlaybackSoundBtn, resBg, resId);
			sendDelayTimeMsg(mFullScreenPlaybackSoundBtn, resBg, resId);
		}

	}

	/**
	 * Handles message 214 for one window: it validates the stream type and selected day, then
	 * records the new day on the window and asks for that day's recordings.
	 */
	private void searchPlayTimeByChannel(int position, int streamType) {
		PlayVideoData playVideoData = mPlaybackVideoViewerManager
				.getPlayVideoData(position);
		if (null != playVideoData) {
			EyeHomeDevice dev = mDevicesManager.getEyeHomeDeviceByDvrID(playVideoData.getDvrId());
			// Substream searches need a device with a substream; otherwise a toast is shown, a
			// window that shows more than the time is stopped, and the month marks are cleared.
			if(streamType == 1 && !mPlaybackVideoViewerManager.checkHasSubStreamType(dev)){
				showToast(R.string.playback_no_substream_record);
				if (null != playVideoData) {
					if (playVideoData.isNotOnlyShowTime())
						mPlaybackVideoViewerManager.stopPlayVideoView(position, false, true,
								true);
				}
				mCalendarView.setMonthData(0);
				return;
			}
			
			// The touched calendar cell is the day to search; without one the window cannot be
			// searched.
			Cell mCurrDayCell = mCalendarView.getmTouchedCell();

			// The manager's counter is decremented once per window; the toast appears only when it
			// reaches zero. Example: three windows waiting with the counter at 3 give one toast,
			// at the third window.
			if (null == mCurrDayCell) {
				mPlaybackVideoViewerManager.mSelVideosNumForCheckDate--;
				if (mPlaybackVideoViewerManager.mSelVideosNumForCheckDate == 0)
					showToast(R.string.not_select_date);
				if (null != playVideoData) {
					if (playVideoData.isNotOnlyShowTime())
						mPlaybackVideoViewerManager.stopPlayVideoView(position, false, true,
								true);
				}
				return;
			}

			VideoOneDayInfo videoHourInfosList = mPlaybackVideoViewerManager
					.getExistVideoOneDayInfosList(playVideoData.getDvrId(),
							playVideoData.getChannel(),
							mCurrDayCell.getYear(), mCurrDayCell.getMonth(),
							mCurrDayCell.getDayOfMonth());

			// The old date is saved before it is overwritten with the chosen day.
			playVideoData.setOldYear(playVideoData.getYear());
			playVideoData.setOldMonth(playVideoData.getMonth());
			playVideoData.setOldDay(playVideoData.getDay());

			playVideoData.setYear(mCurrDayCell.getYear());
			playVideoData.setMonth(mCurrDayCell.getMonth());
			playVideoData.setDay(mCurrDayCell.getDayOfMonth());
			// If day info for this dvr, channel and date already exists, only the detail search
			// runs; otherwise a full day search runs. Both use the mStreamType field, not the
			// streamType argument.
			if (null != videoHourInfosList) {
				mPlaybackVideoViewerManager
						.searchDayDetail(playVideoData, mStreamType);
			} else {
				mPlaybackVideoViewerManager.searchDay(position,
						mCurrDayCell.getYear(), mCurrDayCell.getMonth(),
						mCurrDayCell.getDayOfMonth(),mStreamType);
			}
		}
	}

	/**
	 * Flag 0 shows the idle record icon and any other value the recording icon; refBg 1 also
	 * flashes the pressed image through sendDelayTimeMsg.
	 */
	private void setRecordBtnImage(int flag, int refBg) {

		int resId = R.drawable.live_record_selector;
		int resBg = R.drawable.live_record2;
		if (flag == 0) {
			mPlaybackRecordBtn
					.setImageResource(R.drawable.live_record_selector);
			mFullScreenPlaybackRecordBtn
					.setImageResource(R.drawable.live_record_selector);
		} else {
			mPlaybackRecordBtn
					.setImageResource(R.drawable.live_play_record_selector);
			mFullScreenPlaybackRecordBtn
					.setImageResource(R.drawable.live_play_record_selector);
			resId = R.drawable.live_play_record_selector;
			resBg = R.drawable.live_play_record2;
		}

		if (refBg == 1) {
			sendDelayTimeMsg(mPlaybackRecordBtn, resBg, resId);
			sendDelayTimeMsg(mFullScreenPlaybackRecordBtn, resBg, resId);
		}
	}

	/**
	 * Toggles the full-screen toolbar on message 142; each show restarts the five-second
	 * auto-hide.
	 */
	private void setToolBarState() {
		if (mFullScreenPlaybackToolBar.isShown()) {
			mFullScreenPlaybackToolBar.setVisibility(View.GONE);
		} else {
			mFullScreenPlaybackToolBar.setVisibility(View.VISIBLE);
			if (mHideViewTask != null) {
				mHideViewTask.cancel(true); // the new show gets its own 5 s
			}
			mHideViewTask = (HideViewTimeAsynTask) new HideViewTimeAsynTask().execute();
		}
	}

	/**
	 * Shows nothing while the fragment is stopped (isRegister false), so late manager messages
	 * raise no toast.
	 */
	private void showToast(int resId) {
		if (isRegister)
			Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * This String overload has no isRegister check and always shows the toast.
	 */
	private void showToast(String res) {
		Toast.makeText(getActivity(), res, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Message 108 passes the relay id under the key "ddnsid".
	 */
	private void stopRelayVideoViews(Bundle data) {
		String ddnsid = data.getString("ddnsid");
		mPlaybackVideoViewerManager.stopRelayPlayVideoInTask(ddnsid);
	}

	/**
	 * Message 136 carries the new password and the drag context (device, channel, count, position,
	 * show-time flag); after updating stored passwords, the same drop is replayed with type -1.
	 */
	private void updatePasswdSuccessful(Bundle data) {
		showToast(R.string.reset_password_success);
		String passwd = data.getString("passwd");
		String deviceName = data.getString("deviceName");
		int channel = data.getInt("channel");
		int count = data.getInt("count");
		int position = data.getInt("position");
		boolean isNotOnlyShowTime = data.getBoolean("isNotOnlyShowTime");
		mPlaybackVideoViewerManager.updatePasswdByDeviceName(deviceName,
				passwd);
		mPlaybackVideoViewerManager.onViewStopDrag(deviceName, channel, count,
				position, -1, isNotOnlyShowTime);
	}

	/**
	 * Rebuilds the device groups for the list adapter, taking devices from the in-memory manager
	 * and falling back to the database when it returns null.
	 */
	private void getAllDevices() {
		// The list is refilled in place rather than replaced, so the object handed to the adapter
		// in initListView is the one updated; callers then notify the adapter.
		mListGroups.clear();
		EyeHomeDevice[] eyeHomeDevices = mDevicesManager.getAllDevices();

		// Devices loaded from the database are also inserted into the manager, so later calls use
		// the in-memory copy.
		if (null == eyeHomeDevices) {
			eyeHomeDevices = mDBhelper.getAllDevices();
			mDevicesManager.insertDevices(eyeHomeDevices);
		}

		if (null != eyeHomeDevices) {
			int size = eyeHomeDevices.length;
			for (int i = 0; i < size; i++) {

				String deviceName = eyeHomeDevices[i].getDeviceName();
				int channels = eyeHomeDevices[i].getChannelNum();
				GroupInfo listGroup = new GroupInfo(deviceName);

				List<ChildInfo> childInfos = mDBhelper.loadChannelInfo(
						deviceName, channels);

				if (null != childInfos && childInfos.size() > 0) {
					listGroup.getListChilds().addAll(childInfos);
				}

				mListGroups.add(listGroup);
			}
		}
	}

	/**
	 * Listens for login-state changes of devices; paired with unregisterBroadcastReceiver in
	 * progressStop.
	 */
	private void registerBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter(
				"com.norbero.iuvstabhd.LOGIN_DATA_CHANGE");
		getActivity().registerReceiver(broadcastReceiver, intentFilter);
		isRegisterBroadcastReceiver = true;
	}

	/**
	 * Safe to call repeatedly; only the first call after a registration unregisters.
	 */
	private void unregisterBroadcastReceiver() {
		if (isRegisterBroadcastReceiver) {
			getActivity().unregisterReceiver(broadcastReceiver);
			isRegisterBroadcastReceiver = false;
		}
	}

	// 登录数据变化广播接收器
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// On any login change the device list is rebuilt; the extras must hold "dvrId" and
			// "status".
			if (intent.getAction().equals("com.norbero.iuvstabhd.LOGIN_DATA_CHANGE")) {
				getAllDevices();
				Bundle data = intent.getExtras();
				int dvrId = data.getInt("dvrId");
				int status = data.getInt("status");
				// A connect or login failure collapses that device's group, so channels of a
				// failed device are not left open.
				if (status == PlayInfo.NetMsgConnectFail.getValue()
						|| status == PlayInfo.NetMsgLoginFail.getValue()) {

					int groupPos = -1;

					// Only positive dvr ids are looked up; groupPos stays -1 otherwise, and no
					// group is collapsed.
					if (dvrId > 0)
						groupPos = mDevicesManager
								.getEyeHomeDeviceInPos(dvrId);

					if (groupPos > -1)
						mDragExpandableListView.collapseGroup(groupPos);

				}
				mExpandableListAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Static with a weak reference so pending messages do not keep a destroyed fragment alive;
	 * every case runs on the thread of the looper it was created on.
	 */
	static class ProcessHandler extends Handler {

		WeakReference<PlaybackFragment> mWeakReference;

		public ProcessHandler(PlaybackFragment playbackView) {
			mWeakReference = new WeakReference<PlaybackFragment>(playbackView);
		}

		@Override
		public void handleMessage(Message msg) {

			final Bundle updataData = msg.getData();

			// Messages that arrive after the fragment is collected are dropped.
			final PlaybackFragment mPlaybackView = mWeakReference.get();
			if (mPlaybackView == null) {
				return;
			}

			// Each case reads its arguments from obj, arg1, arg2 or the data bundle as the sender
			// packed them; cases that take obj check it for null first.
			switch (msg.what) {

			// Code 26 tells the manager the window started, then updates the pause button if it is
			// the selected window.
			case 26:
				PlayVideoData playVideoData = (PlayVideoData) msg.obj;
				if (null != playVideoData) {
					mPlaybackView.mPlaybackVideoViewerManager
							.processPlayVideoViewSuccessful(playVideoData);
					mPlaybackView.setPauseBtnIconPause(
							playVideoData.getDvrId(),
							playVideoData.getChannel());
				}
				break;

			// Code 27 hands the window to the manager's failure path with its last argument true.
			case 27:
				playVideoData = (PlayVideoData) msg.obj;
				if (null != playVideoData)
					mPlaybackView.mPlaybackVideoViewerManager
							.processPlayVideoViewFail(playVideoData, true);
				break;

			// Code 28 runs progressManyOpteration for the reported window.
			case 28:
				playVideoData = (PlayVideoData) msg.obj;
				if (null != playVideoData)
					mPlaybackView.progressManyOpteration(playVideoData);
				break;

			case 106:
				mPlaybackView.showToast(R.string.authority_limited);
				break;

			case 107:
				mPlaybackView.showToast(R.string.channel_authority_limited);
				break;

			case 108:
				mPlaybackView.stopRelayVideoViews(msg.getData());
				break;

			case 109:
				playVideoData = (PlayVideoData) msg.obj;
				if (null != playVideoData)
					mPlaybackView.mPlaybackVideoViewerManager
							.startRender(playVideoData);

				break;

			// Code 125 stops every window of device arg1 and logs that device out; -1 means no
			// device.
			case 125:
				if (msg.arg1 > -1) {
					mPlaybackView.mPlaybackVideoViewerManager
							.stopAllPlayVideoViewsInDev(msg.arg1);
					mPlaybackView.mScDevice.logoutDevice(msg.arg1);
				}
				break;

			case 130:
				mPlaybackView.showToast(R.string.snapshot_done);
				mPlaybackView.mPlaybackVideoViewerManager
						.hideImageAfterSnapshot(msg.getData().getInt(
								"currPosition"));
				break;

			case 131:
				mPlaybackView.showToast(R.string.no_sdcard);
				break;

			case 133:
				mPlaybackView.showToast(R.string.relay_mode_connection);
				break;

			case 134:
				mPlaybackView.mPlaybackVideoViewerManager
						.stopAllPlayVideoViews();
				break;

			// Code 135 stops window arg1 and redraws the default time bar of the selected window.
			case 135:
				if (msg.arg1 != -1) {
					mPlaybackView.mPlaybackVideoViewerManager.stopPlayVideoView(
							msg.arg1, true, true, true);
					mPlaybackView.mTimeBarsLayout
							.buildDefaultTimeBarbyPos(mPlaybackView.mPlaybackVideoViewerManager
									.getCurrPosition());
				}
				break;

			case 136:
				mPlaybackView.updatePasswdSuccessful(msg.getData());
				break;

			case 137:
				mPlaybackView.mPlaybackVideoViewerManager
						.refreshGridViewsAfterChangeWindowWidth(msg.arg1);
				break;

			case 139:
				mPlaybackView.setRecordBtnImage(msg.arg1, msg.arg2);
				break;

			case 142:
				mPlaybackView.setToolBarState();
				break;

			case 144:
				mPlaybackView.setSound(msg.arg1, msg.arg2);
				break;

			case 147:
				mPlaybackView.mPlaybackVideoViewerManager.stopPlayVideoView(
						msg.arg1, false, false, true);
				mPlaybackView.showToast(R.string.connect_fail);
				break;

			case 160:
				mPlaybackView.mPlaybackVideoViewerManager.stopViewPagerScorll(true);
				break;

			case 161:
				mPlaybackView.mPlaybackVideoViewerManager.stopViewPagerScorll(false);
				break;

			case 205:
				mPlaybackView.mTimeBarsLayout.refreshTimeBarForEachSec(
						updataData.getLong("timestamp"), msg.arg1);
				break;

			case 209:
				mPlaybackView.mPlaybackVideoViewerManager
						.refreshTimeBarsTimeForEachSec(msg.arg1);
				break;

			case 210:
				mPlaybackView.mPlaybackVideoViewerManager.resetProgreeDrag(msg.arg1);
				break;

			// Code 211 builds window arg1's time bar from its time; if it is the selected window,
			// it is re-selected to refresh the toolbar.
			case 211:
				mPlaybackView.mTimeBarsLayout.buildTimeBarByTime(msg.arg1);

				if (msg.arg1 == mPlaybackView.mPlaybackVideoViewerManager
						.getCurrPosition()) {
					mPlaybackView.mPlaybackVideoViewerManager
							.itemPositionClick(msg.arg1);
				}
				break;

			// Code 214 searches the chosen day for window arg1 with the current stream type.
			case 214:
				mPlaybackView.searchPlayTimeByChannel(msg.arg1,
						mPlaybackView.mStreamType);
				break;

			case 215:
				mPlaybackView.mTimeBarsLayout.invalidateTimeBarByPos(msg.arg1);
				break;

			case 216:
				mPlaybackView.setPlayBackSelView(msg.arg1);
				break;

			// Code 217 puts the found days on the calendar; a count of zero or less clears the
			// marks.
			case 217:
				SearchDeviceDaysData searchDeviceDaysData = (SearchDeviceDaysData) msg.obj;
				if (null != searchDeviceDaysData) {
					if (searchDeviceDaysData.getDays() > 0)
						mPlaybackView.mCalendarView
								.setMonthData(searchDeviceDaysData.getDays());
					else
						mPlaybackView.mCalendarView.setMonthData(0);
				}
				break;

			// Code 218 is the result of a channel time search: it releases the search lock and
			// runs the day detail search.
			case 218:
				playVideoData = (PlayVideoData) msg.obj;
				mPlaybackView.isSearchingTime = false;
				if (null != playVideoData)
					mPlaybackView.mPlaybackVideoViewerManager
							.searchDayDetail(playVideoData,mPlaybackView.mStreamType);
				break;

			case 219:
				mPlaybackView.showToast(R.string.not_found_videos);
				break;

			// Code 220 starts a month search and remembers device and channel, so later month
			// changes repeat it.
			case 220:
				mPlaybackView.searchDays(
						updataData.getString("devicename"),
						updataData.getInt("channel"),mPlaybackView.mStreamType);
				mPlaybackView.mSelDeviceName = updataData.getString("devicename");
				mPlaybackView.selectChannel = updataData.getInt("channel");
				break;

			// Code 221 sets the image of the view in obj to the resource in arg1; it is posted by
			// sendDelayTimeMsg.
			case 221:
				((ImageView) msg.obj).setImageResource(msg.arg1);
				break;

			case 222:
				mPlaybackView.isSearchingTime = false;
				break;

			// Code 1001 runs dragStopToPlay for the dragged window off the UI thread.
			case 1001:
				// the message is recycled after handling, so read the position now
				final int pos = msg.arg1;
				new Thread(){
					public void run(){
						mPlaybackView.mPlaybackVideoViewerManager
						.dragStopToPlay(pos);
					}
				}.start();
				break;

			case 1113:
				mPlaybackView.showToast(R.string.playback_no_substream_record);
				break;

			// Code 1115 drops the remembered channel and clears the calendar marks.
			case 1115:
				mPlaybackView.selectChannel = -1;
				mPlaybackView.mCalendarView.setMonthData(0);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Opens a recording from a notification: the push time is stored and its day selected on the
	 * calendar, the window is set to full screen, and then the drop path plays the channel in
	 * window 0 with a count of 1.
	 */
	public void playVideoByNotification(String deviceName, int channel,
			long playTime, int type) {
		mPlaybackVideoViewerManager.setPushPlayTime(playTime);
		mCalendarView.setmTouchedCell(playTime);
		playWindowInit();
		mPlaybackVideoViewerManager.onViewStopDrag(deviceName, channel, 1, 0,
				type, true);
	}

	/**
	 * Same full-screen switch as in_fullplay_screen_btn, plus it hides the time bar, updates both
	 * time-bar buttons, and asks the manager for mode 1.
	 */
	private void playWindowInit() {
		mPlaybackVideoViewerManager.showFullToolBar(true);
		mPlaybackVideoViewerManager.setShowType(3);
		mListLinearLayout.setVisibility(View.GONE);
		mRxcamTitlebar.setVisibility(View.GONE);
		mMenuLayout.setVisibility(View.GONE);
		mPlaybackVideoViewerManager.showFullToolBar(true);
		mFullScreenPlaybackToolBar.setVisibility(View.VISIBLE);
		mHideViewTask = (HideViewTimeAsynTask) new HideViewTimeAsynTask().execute();
		mPlaybackToolBar.setVisibility(View.GONE);
		mScreenType = 2;

		mTimeBarsLayout.setVisibility(View.GONE);
		mHideTimeBarBtn
				.setImageResource(R.drawable.playback_show_timebar_selector);
		mFullScreenHideTimeBarBtn
				.setImageResource(R.drawable.playback_show_timebar_selector);

		// Run last, so the views are refreshed after every visibility change above.
		mPlaybackVideoViewerManager.selectedModeAndRefreshViews(1, false,
				false, false);
	}

	/**
	 * Flashes a button: the pressed image resBg right away, then the selector resId after 300 ms,
	 * both through message 221 so the image changes happen on the handler thread.
	 */
	private void sendDelayTimeMsg(ImageView v, final int resBg,
			final int resId) {
		mHandler.sendMessage(mHandler.obtainMessage(221, resBg, 0, v));
		mHandler.sendMessageDelayed(mHandler.obtainMessage(221, resId, 0, v), 300);
	}

	/**
	 * Every 5000 ms starting at once, the timer thread checks isSearchingTime and posts 222 to
	 * clear it. Example: a search started 7.2 s in is unlocked at the 10 s tick, so the lock lasts
	 * at most about five seconds without a result.
	 */
	private void startSearchTimeTask() {
		mSearchTimer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				if (isSearchingTime)
				{
					mHandler.sendEmptyMessage(222);
				}
				
			}
		};
		// onStop cancels this timer, and onResume creates a new one each time.
		mSearchTimer.schedule(task, 0, 5000);
	}
}
