/*
 * Runs a live video wall: it builds a device and channel tree from the device manager or the
 * database, hosts a paged grid of video views driven by the shared PlayVideoViewerManager
 * singleton, and wires two mirrored toolbars, one normal and one fullscreen, that share a single
 * click listener. Results from background work come back as Messages to ProcessHandler, which
 * turns each code into manager calls, toasts and icon refreshes on the UI thread. Login changes
 * arrive through a broadcast receiver. onActivityCreated must run before onResume, because it
 * creates the handler, gets the manager and finds the views. onResume does its setup once, guarded
 * by isRegister, and onStop saves the layout, stops playback and clears isRegister through
 * progressStop, so the next onResume rebuilds everything.
 */
package com.norbero.iuvstab.hd.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.customadapter.DragGridViewAdapter;
import com.norbero.iuvstab.customwidget.DataUpdater;
import com.norbero.iuvstab.customwidget.FixedScroller;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.decode.BeepManager;
import com.norbero.iuvstab.hd.customadapter.ExpandableListAdapter;
import com.norbero.iuvstab.hd.customwigdet.DragExpandableListView;
import com.norbero.iuvstab.hd.customwigdet.PTZToolLayout;
import com.norbero.iuvstab.hd.customwigdet.QPPopupDialog;
import com.norbero.iuvstab.hd.customwigdet.VideoViewPager;
import com.norbero.iuvstab.hd.mediamanager.PlayVideoViewerManager;
import com.norbero.iuvstab.network.PlayInfo;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.viewdata.ChildInfo;
import com.norbero.iuvstab.viewdata.GroupInfo;
import com.norbero.iuvstab.viewdata.PlayVideoData;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class LiveFragment extends Fragment {
	@SuppressWarnings("unused")
	private static final String TAG = LiveFragment.class.getSimpleName();

	/**
	 * Created in onActivityCreated and handed to the manager and to both popups, so their results
	 * come back here as messages.
	 */
	private Handler mHandler;

	/**
	 * Looked up again in each initPageView, because onStop removes all of its child views.
	 */
	private VideoViewPager mLiveViewPager;
	private DragGridViewAdapter mDragGridViewAdapter;

	private BeepManager mBeepManager;
	private PlayVideoViewerManager mLiveVideoViewerManager;

	private DevicesManager mDevicesManager;
	private DataUpdater mDataUpdater;
	private SCDevice mScDevice;
	private DBhelper mDBhelper;

	/**
	 * Passed to the adapter when it is built. getAllDevices clears and refills this same list
	 * instead of replacing it, and notifyDataSetChanged is called afterwards.
	 */
	private List<GroupInfo> mListGroups = new ArrayList<GroupInfo>();
	private DragExpandableListView mDragExpandableListView = null;
	private ExpandableListAdapter mExpandableListAdapter = null;

	private FrameLayout mDeviceListFrameLayout;
	private PTZToolLayout mPtzToolLayout;
	private ImageButton mHideDeviceListBtn;
	private ImageButton mCaptureBtn;
	private ImageButton mPlayRecord;
	private ImageButton mQualityBtn;
	private ImageButton mFavoriteBtn;
	private ImageButton mStopOnePlayBtn;
	private ImageButton mStopAllPlayBtn;
	private ImageButton mSoundBtn;
	private ImageButton mPageModeBtn;
	private ImageButton mPrePageBtn;
	private ImageButton mNextPageBtn;
	private ImageButton mInFullPlayBtn;
	private ImageButton mHidePTZBtn;

	private ImageButton mFullScreenCaptureBtn;
	private ImageButton mFullScreenPlayRecord;
	private ImageButton mFullScreenQualityBtn;
	private ImageButton mFullScreenFavoriteBtn;
	private ImageButton mFullScreenStopOnePlayBtn;
	private ImageButton mFullScreenStopAllPlayBtn;
	private ImageButton mFullScreenPageModeBtn;
	private ImageButton mFullScreenSoundBtn;
	private ImageButton mFullScreenPrePageBtn;
	private ImageButton mFullScreenNextPageBtn;
	private ImageButton mOutFullPlayBtn;

	private RelativeLayout mRxcamTitlebar;
	private RelativeLayout mMenuLayout;
	private LinearLayout mFullScreenLiveToolBar;
	private RelativeLayout mLiveToolBar;

	private QPPopupDialog mPageModePopupWindow;
	private QPPopupDialog mQualityPopupWindow;

	/**
	 * True from the setup in onResume until progressStop. It gates that one-time setup and the
	 * delayed layout restore.
	 */
	private boolean isRegister = false;
	/**
	 * Keeps unregisterBroadcastReceiver from unregistering twice, since Android throws
	 * IllegalArgumentException for a receiver that is not registered.
	 */
	private boolean isRegisterBroadcastReceiver = false;

	/**
	 * Set by playVideoByNotification. The next onResume skips the delayed restore of the saved
	 * layout and clears the flag.
	 */
	private boolean isPush = false;

	/**
	 * Chooses which quality button the quality popup is anchored to when it has to be shown again.
	 */
	private boolean isFullScreen = false;

	/**
	 * Public and static, so other code can read it without a fragment reference. It is false while
	 * resumed and true from onStop onward.
	 */
	public static boolean isLiveToStop = true;

	/**
	 * Set to true in initPlayTool and flipped by the sound buttons. It decides the mute type sent
	 * for the current slot.
	 */
	public static boolean isOpenAudio = false;

	/**
	 * Static and holding only a WeakReference, so queued or delayed messages such as 148 and 221
	 * do not keep the fragment alive. A message that arrives after the fragment was collected is
	 * dropped.
	 */
	static class ProcessHandler extends Handler {

		WeakReference<LiveFragment> mWeakReference;

		public ProcessHandler(LiveFragment liveView) {
			mWeakReference = new WeakReference<>(liveView);
		}

		@Override
		public void handleMessage(Message msg) {
			// Only codes 108, 130 and 136 read this bundle.
			Bundle data = msg.getData();
			PlayVideoData playVideoData;

			LiveFragment mLiveView = mWeakReference.get();
			if (mLiveView == null) {
				return;
			}
			switch (msg.what) {
			// Codes 132 and 149 both reload the device tree after a favorite change, so the
			// favorites group matches the database.
			case 132:
				mLiveView.showToast(R.string.favorite_add);
				mLiveView.refreshDeviceListView();
				break;

			case 149:
				mLiveView.showToast(R.string.favorite_del);
				mLiveView.refreshDeviceListView();
				break;
			// Play success. It is acted on only if the manager still has a slot with this dvr id,
			// channel and flag. A negative position means no such slot exists, and the result is
			// ignored.
			case 15:
				playVideoData = (PlayVideoData) msg.obj;
				if (playVideoData != null) {
					int position = mLiveView.mLiveVideoViewerManager
							.getPlayVideoDataPos(playVideoData.getDvrId(),
									playVideoData.getChannel(),
									playVideoData.getFlag());
					if (position >= 0) {
						mLiveView.mLiveVideoViewerManager
								.processPlayVideoViewSuccessful(playVideoData);
						// The stop icon follows the current slot, not the slot that just
						// succeeded. refreshQualityPopupWindow ignores any position other than the
						// current one.
						mLiveView
								.refreshStopBtnIcon(mLiveView.mLiveVideoViewerManager
										.getCurrPosition());
						mLiveView.refreshStopAllBtnIcon();
						mLiveView.refreshQualityPopupWindow(position);
					}
				}
				break;
			case 16:
				playVideoData = (PlayVideoData) msg.obj;
				if (playVideoData != null) {
					mLiveView.mLiveVideoViewerManager.processPlayVideoViewFail(
							playVideoData, true);
				}
				break;

			// arg1 is the slot position. The slot is stopped before the failure toast is shown.
			case 147:
				mLiveView.mLiveVideoViewerManager.stopPlayVideoView(msg.arg1,
						false, false, true);
				mLiveView.showToast(R.string.connect_fail);
				break;

			case 106:
				mLiveView.showToast(R.string.authority_limited);
				break;

			case 107:
				mLiveView.showToast(R.string.channel_authority_limited);
				break;

			case 109:
				playVideoData = (PlayVideoData) msg.obj;
				if (playVideoData != null) {
					mLiveView.mLiveVideoViewerManager.startRender(playVideoData);
				}
				break;

			case 133:
				mLiveView.showToast(R.string.relay_mode_connection);
				break;

			case 134:
				mLiveView.mLiveVideoViewerManager.stopAllPlayVideoViews();
				break;
			// arg1 is a device id, and -1 means none. All of that device's views are stopped
			// first, then the device is logged out.
			case 125:
				if (msg.arg1 > -1) {
					mLiveView.mLiveVideoViewerManager
							.stopAllPlayVideoViewsInDev(msg.arg1);
					mLiveView.mScDevice.logoutDevice(msg.arg1);
				}
				break;

			case 135:
				if (msg.arg1 != -1) {
					mLiveView.mLiveVideoViewerManager.stopPlayVideoView(
							msg.arg1, true, true, true);
				}
				break;

			case 108:
				mLiveView.stopRelayVideoViews(data);
				break;

			case 137:
				mLiveView.mLiveVideoViewerManager
						.refreshGridViewsAfterChangeWindowWidth(msg.arg1);
				break;

			// The bundle carries the slot position whose snapshot overlay is hidden.
			case 130:
				mLiveView.showToast(R.string.snapshot_done);
				mLiveView.mLiveVideoViewerManager
						.hideImageAfterSnapshot(data.getInt("currPosition"));
				break;

			case 131:
				mLiveView.showToast(R.string.no_sdcard);
				break;

			// arg1 is the record state flag and arg2 chooses whether to flash the button; see
			// setRecordBtnImage.
			case 139:
				mLiveView.setRecordBtnImage(msg.arg1, msg.arg2);
				break;

			case 136:
				mLiveView.updatePasswdSuccessful(data);
				break;

			case 140:
				mLiveView.mLiveVideoViewerManager.selectPlayVideoType(msg.arg1);
				break;

			case 160:
				mLiveView.mLiveVideoViewerManager.stopViewPagerScorll(true);
				break;
			case 161:
				mLiveView.mLiveVideoViewerManager.stopViewPagerScorll(false);
				break;

			case 146:
				mLiveView.refreshStopAllBtnIcon();
				break;

			case 145:
				mLiveView.refreshStopBtnIcon(msg.arg1);
				mLiveView.refreshQualityPopupWindow(msg.arg1);
				break;

			// Sent with a one-second delay from onResume.
			case 148:
				mLiveView.restoreLiveStatus();
				break;

			// Image swap queued by sendDelayTimeMsg: obj is the view and arg1 is the drawable id.
			// Sending it through the handler keeps the swap on the UI thread and lets the delayed
			// half run later.
			case 221:
				((ImageView) msg.obj).setImageResource(msg.arg1);
				break;
			case 142:
				mLiveView.setToolBarState();
				break;
			case 141:
				// The grid is rebuilt only when the requested view count differs from the current
				// one, so choosing the same mode again does nothing.
				if (mLiveView.mLiveVideoViewerManager.getShowViews() != msg.arg1) {
					mLiveView.mLiveVideoViewerManager.selectedModeAndRefreshViews(msg.arg1,
							true, false, false);
				}
				break;
			}
		}
	}

	/**
	 * Only inflates the layout. The init methods find views through getActivity().findViewById, so
	 * this layout must be attached to the activity before onActivityCreated runs.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.live_view, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The order matters. The handler and manager exist before the list, PTZ layout and buttons
		// are wired to them, and initDevice fills the managers that getAllDevices reads in
		// onResume.
		mHandler = new ProcessHandler(this);
		mLiveVideoViewerManager = PlayVideoViewerManager.getInstance();
		initDevice();
		initListView();
		initDragView();
		initPlayTool();

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		isLiveToStop = false;
		if (!isRegister) {
			registerBroadcastReceiver();

			// Binds the shared manager to this fragment's handler and activity, so its callbacks
			// post to ProcessHandler.
			mLiveVideoViewerManager.init(mHandler, getActivity(), 0);
			mLiveVideoViewerManager.setSync(false);
			initPageView();

			if (!isRegister) {
				mDataUpdater.registerObserver(mLiveVideoViewerManager);
				isRegister = true;
			}

			mBeepManager.updatePrefs();

			// The device tree is reloaded on every full resume, because devices or favorites may
			// have changed while the fragment was stopped.
			getAllDevices();
			mExpandableListAdapter.notifyDataSetChanged();

			if (!isPush) {
				// The delay lets the pager and grid set up in initPageView settle before the saved
				// layout is applied.
				mHandler.sendEmptyMessageDelayed(148, 1000);
			} else {
				isPush = false;
			}

			super.onResume();
		} else {
			super.onResume();
		}
	}

	/**
	 * Reads the saved layout, a semicolon-separated string under key datalist in the live
	 * preferences, and hands its pieces to the manager. For example, "a;b" becomes two entries. If
	 * nothing is saved, slot 0 is selected. The guard makes a late 148 message a no-op once
	 * progressStop has run or the fragment is detached.
	 */
	private void restoreLiveStatus() {
		if (getActivity() != null && isRegister) {
			SharedPreferences sharedPreferences = getActivity()
					.getSharedPreferences("live", Context.MODE_PRIVATE);
			String data = sharedPreferences.getString("datalist", "").trim();
			if (!"".equals(data)) {
				String[] dataArray = data.split(";");
				if (dataArray != null && dataArray.length > 0) {
					mLiveVideoViewerManager.restoreLiveStatus(dataArray);
					mLiveVideoViewerManager.itemPositionClick(mLiveVideoViewerManager
							.getCurrPosition());
				}
			} else {
				mLiveVideoViewerManager.itemPositionClick(0);
			}
		}
	}

	/**
	 * The layout is saved before progressStop stops playback, so it still records which views were
	 * playing. The pager's views are cleared so initPageView starts from an empty pager, and open
	 * popups are closed.
	 */
	@Override
	public void onStop() {
		isLiveToStop = true;

		super.onStop();

		saveLiveStatus();

		progressStop(false);
		mLiveViewPager.removeAllViews();

		dismissPopupWindows();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Public, so it can also be called on exit: isExit true uses the manager's exit-time stop
	 * instead of the normal stop. Clearing isRegister makes the next onResume redo the full setup.
	 */
	public void progressStop(boolean isExit) {
		saveLiveStatus();

		unregisterBroadcastReceiver();

		if (isExit) {
			mLiveVideoViewerManager.exitStopAllPlayVideoViews();
		} else {
			mLiveVideoViewerManager.stopAllPlayVideoViews();
		}
		mLiveVideoViewerManager.clearRelayPlayTimerTaskList();

		if (isRegister) {
			mDataUpdater.unRegisterObserver(mLiveVideoViewerManager);
			isRegister = false;
		}
	}

	/**
	 * Each helper is fetched only once. The data updater is attached to SCDevice only when it is
	 * first obtained.
	 */
	private void initDevice() {
		if (mBeepManager == null) {
			mBeepManager = new BeepManager(getActivity(), true);
		}

		if (mDevicesManager == null) {
			mDevicesManager = DevicesManager.getInstance(getActivity());
		}

		if (mScDevice == null) {
			mScDevice = SCDevice.getInstance();
		}

		if (mDataUpdater == null) {
			mDataUpdater = DataUpdater.getInstance();

			mScDevice.setDataUpdater(mDataUpdater);
		}

		if (mDBhelper == null) {
			mDBhelper = DBhelper.getInstance(getActivity());
		}
	}

	/**
	 * Connects the drag list and the manager in both directions, so drags from the tree reach the
	 * manager and the manager can refresh the adapter.
	 */
	private void initListView() {
		mDragExpandableListView = (DragExpandableListView) getActivity()
				.findViewById(R.id.device_list_expandble);
		mDragExpandableListView
				.setLiveVideoViewerManager(mLiveVideoViewerManager);

		mExpandableListAdapter = new ExpandableListAdapter(getActivity(), mListGroups);
		mDragExpandableListView.setAdapter(mExpandableListAdapter);

		mLiveVideoViewerManager.setExpandableListAdapter(mExpandableListAdapter);
	}

	private void initDragView() {
		mRxcamTitlebar = (RelativeLayout) getActivity().findViewById(
				R.id.rxcam_titlebar);

		mMenuLayout = (RelativeLayout) getActivity().findViewById(
				R.id.menu_layout);

		mDeviceListFrameLayout = (FrameLayout) getActivity().findViewById(
				R.id.live_devicelist_layout);
		mPtzToolLayout = (PTZToolLayout) getActivity().findViewById(
				R.id.live_ptz_layout);
		// The PTZ panel sends its commands straight to the manager.
		mPtzToolLayout.setLiveVideoViewerManager(mLiveVideoViewerManager);

		mFullScreenLiveToolBar = (LinearLayout) getActivity().findViewById(
				R.id.full_screen_live_tool_bar);
		mLiveToolBar = (RelativeLayout) getActivity().findViewById(
				R.id.live_tool_bar);
	}

	/**
	 * The normal and fullscreen toolbars each have their own button objects but share
	 * onClickListener, which pairs them by id.
	 */
	private void initPlayTool() {
		mHideDeviceListBtn = (ImageButton) getActivity().findViewById(
				R.id.live_hide_devicelist_btn);
		mHideDeviceListBtn.setOnClickListener(onClickListener);
		mCaptureBtn = (ImageButton) getActivity().findViewById(
				R.id.live_capture_btn);
		mCaptureBtn.setOnClickListener(onClickListener);
		mPlayRecord = (ImageButton) getActivity().findViewById(
				R.id.live_record_btn);
		mPlayRecord.setOnClickListener(onClickListener);
		mQualityBtn = (ImageButton) getActivity().findViewById(
				R.id.live_quality_btn);
		mQualityBtn.setOnClickListener(onClickListener);
		mFavoriteBtn = (ImageButton) getActivity().findViewById(
				R.id.live_favorite_btn);
		mFavoriteBtn.setOnClickListener(onClickListener);
		mStopOnePlayBtn = (ImageButton) getActivity().findViewById(
				R.id.live_stop_one_btn);
		mStopOnePlayBtn.setOnClickListener(onClickListener);
		mStopAllPlayBtn = (ImageButton) getActivity().findViewById(
				R.id.live_stop_all_btn);
		mStopAllPlayBtn.setOnClickListener(onClickListener);
		mSoundBtn = (ImageButton) getActivity().findViewById(R.id.live_sound_btn);
		mSoundBtn.setOnClickListener(onClickListener);
		mPageModeBtn = (ImageButton) getActivity().findViewById(
				R.id.live_page_mode_btn);
		mPageModeBtn.setOnClickListener(onClickListener);
		mPrePageBtn = (ImageButton) getActivity().findViewById(
				R.id.live_pre_page_btn);
		mPrePageBtn.setOnClickListener(onClickListener);
		mNextPageBtn = (ImageButton) getActivity().findViewById(
				R.id.live_next_page_btn);
		mNextPageBtn.setOnClickListener(onClickListener);
		mInFullPlayBtn = (ImageButton) getActivity().findViewById(
				R.id.in_fullplay_screen_btn);
		mInFullPlayBtn.setOnClickListener(onClickListener);
		mHidePTZBtn = (ImageButton) getActivity().findViewById(
				R.id.live_show_ptz_btn);
		mHidePTZBtn.setOnClickListener(onClickListener);

		mFullScreenCaptureBtn = (ImageButton) getActivity().findViewById(
				R.id.fullscreen_live_capture_btn);
		mFullScreenCaptureBtn.setOnClickListener(onClickListener);
		mFullScreenPlayRecord = (ImageButton) getActivity().findViewById(
				R.id.fullscreen_live_record_btn);
		mFullScreenPlayRecord.setOnClickListener(onClickListener);
		mFullScreenQualityBtn = (ImageButton) getActivity().findViewById(
				R.id.fullscreen_live_quality_btn);
		mFullScreenQualityBtn.setOnClickListener(onClickListener);
		mFullScreenFavoriteBtn = (ImageButton) getActivity().findViewById(
				R.id.fullscreen_live_favorite_btn);
		mFullScreenFavoriteBtn.setOnClickListener(onClickListener);
		mFullScreenStopOnePlayBtn = (ImageButton) getActivity().findViewById(
				R.id.fullscreen_live_stop_one_btn);
		mFullScreenStopOnePlayBtn.setOnClickListener(onClickListener);
		mFullScreenStopAllPlayBtn = (ImageButton) getActivity().findViewById(
				R.id.fullscreen_live_stop_all_btn);
		mFullScreenStopAllPlayBtn.setOnClickListener(onClickListener);
		mFullScreenSoundBtn = (ImageButton) getActivity().findViewById(
				R.id.fullscreen_live_sound_btn);
		mFullScreenSoundBtn.setOnClickListener(onClickListener);
		mFullScreenPageModeBtn = (ImageButton) getActivity().findViewById(
				R.id.fullscreen_live_page_mode_btn);
		mFullScreenPageModeBtn.setOnClickListener(onClickListener);
		mFullScreenPrePageBtn = (ImageButton) getActivity().findViewById(
				R.id.fullscreen_live_pre_page_btn);
		mFullScreenPrePageBtn.setOnClickListener(onClickListener);
		mFullScreenNextPageBtn = (ImageButton) getActivity().findViewById(
				R.id.fullscreen_live_next_page_btn);
		mFullScreenNextPageBtn.setOnClickListener(onClickListener);
		mOutFullPlayBtn = (ImageButton) getActivity().findViewById(
				R.id.out_fullplay_screen_btn);
		mOutFullPlayBtn.setOnClickListener(onClickListener);

		// Audio starts out treated as on, and both sound buttons are hidden.
		isOpenAudio = true;
		mSoundBtn.setVisibility(View.GONE);
		mFullScreenSoundBtn.setVisibility(View.GONE);
	}

	/**
	 * Uses reflection to replace ViewPager's private mScroller with a FixedScroller using an
	 * accelerate-decelerate interpolator. If the field cannot be found or set, the pager keeps its
	 * own scroller.
	 */
	private void initPageView() {
		mLiveViewPager = (VideoViewPager) getActivity().findViewById(R.id.pager);

		try {
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			Interpolator sInterpolator = new AccelerateDecelerateInterpolator();
			FixedScroller scroller = new FixedScroller(mLiveViewPager.getContext(),
					sInterpolator);
			mScroller.set(mLiveViewPager, scroller);
		} catch (NoSuchFieldException | IllegalArgumentException
				| IllegalAccessException e) {
			// keep the default scroller
		}

		mLiveViewPager.removeAllViews();
		mDragGridViewAdapter = new DragGridViewAdapter(getActivity());
		// The manager takes ownership of filling the pager through the new adapter.
		mLiveVideoViewerManager.initViewPager(mLiveViewPager,
				mDragGridViewAdapter);
	}

	/**
	 * Acts only for the current slot while the quality popup is showing. bHide is true only when
	 * the device is known and checkSupportStreamType with 2 fails; an unknown device leaves it
	 * false. The popup is dismissed and shown again only when bHide changed, because showWindow is
	 * where that flag is applied. An unused slot gets text color type -1.
	 */
	private void refreshQualityPopupWindow(int position) {
		if (position == mLiveVideoViewerManager.getCurrPosition()
				&& mQualityPopupWindow != null
				&& mQualityPopupWindow.isShowing()) {
			PlayVideoData playVideoData = mLiveVideoViewerManager
					.getPlayVideoData(position);
			if (playVideoData.isUsed()) {
				EyeHomeDevice dev = mDevicesManager
						.getEyeHomeDeviceByDvrID(playVideoData.getDvrId());
				boolean bHide = false;
				if (dev != null) {
					if (!mDevicesManager.checkSupportStreamType(
							playVideoData.getDvrId(), playVideoData.getChannel(),
							2)) {
						bHide = true;
					}
				}

				if (mQualityPopupWindow.hideBtnStatue != bHide) {
					mQualityPopupWindow.dismiss();
					View v = null;
					if (isFullScreen) {
						v = mFullScreenQualityBtn;
					} else {
						v = mQualityBtn;
					}
					mQualityPopupWindow.showWindow(v, bHide);
				}
				mQualityPopupWindow.setBtnTextColorByStreamType(playVideoData
						.getStreamType());
			} else {
				mQualityPopupWindow
						.setBtnTextColorByStreamType(-1);
			}
		}
	}

	/**
	 * Shows the "open all" icon when any view on the current page is paused, otherwise "close
	 * all". Both toolbars are kept the same.
	 */
	private void refreshStopAllBtnIcon() {
		if (mLiveVideoViewerManager.isExistPauseVideoViewInCurrPage()) {
			mStopAllPlayBtn.setImageResource(R.drawable.live_open_allplay_selector);
			mFullScreenStopAllPlayBtn
					.setImageResource(R.drawable.live_open_allplay_selector);
		} else {
			mStopAllPlayBtn.setImageResource(R.drawable.live_close_allplay_selector);
			mFullScreenStopAllPlayBtn
					.setImageResource(R.drawable.live_close_allplay_selector);
		}
	}

	/**
	 * Shows the "open one" icon for a paused slot and "close one" otherwise.
	 */
	private void refreshStopBtnIcon(int position) {
		PlayVideoData playVideoData = mLiveVideoViewerManager
				.getPlayVideoData(position);
		if (playVideoData.isPause()) {
			mStopOnePlayBtn.setImageResource(R.drawable.live_open_one_selector);
			mFullScreenStopOnePlayBtn
					.setImageResource(R.drawable.live_open_one_selector);
		} else {
			mStopOnePlayBtn.setImageResource(R.drawable.live_close_one_selector);
			mFullScreenStopOnePlayBtn
					.setImageResource(R.drawable.live_close_one_selector);
		}
	}

	/**
	 * Flag 0 selects the record icon and any other value selects the play-record icon. When refBg
	 * is 1, both buttons flash the matching pressed background before settling on the icon.
	 */
	private void setRecordBtnImage(int flag, int refBg) {
		int resId = R.drawable.live_record_selector;
		int resBg = R.drawable.live_record2;

		if (flag == 0) {
			mPlayRecord.setImageResource(R.drawable.live_record_selector);
			mFullScreenPlayRecord.setImageResource(R.drawable.live_record_selector);
		} else {
			mPlayRecord.setImageResource(R.drawable.live_play_record_selector);
			mFullScreenPlayRecord
					.setImageResource(R.drawable.live_play_record_selector);

			resId = R.drawable.live_play_record_selector;
			resBg = R.drawable.live_play_record2;
		}
		if (refBg == 1) {
			sendDelayTimeMsg(mPlayRecord, resBg, resId);
			sendDelayTimeMsg(mFullScreenPlayRecord, resBg, resId);
		}

	}

	private void showToast(int resId) {
		Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
	}

	private void stopRelayVideoViews(Bundle data) {
		String ddnsid = data.getString("ddnsid");
		mLiveVideoViewerManager.stopRelayPlayVideoInTask(ddnsid);
	}

	/**
	 * The new password is stored in the manager before onViewStopDrag replays the channel with the
	 * values that came in the bundle.
	 */
	private void updatePasswdSuccessful(Bundle data) {
		showToast(R.string.reset_password_success);
		String passwd = data.getString("passwd");
		String deviceName = data.getString("deviceName");
		int channel = data.getInt("channel");
		int count = data.getInt("count");
		int position = data.getInt("position");
		boolean isNotOnlyShowTime = data.getBoolean("isNotOnlyShowTime");
		mLiveVideoViewerManager.updatePasswdByDeviceName(deviceName, passwd);

		mLiveVideoViewerManager.onViewStopDrag(deviceName, channel, count,
				position, -1, isNotOnlyShowTime);
	}

	private void refreshDeviceListView() {
		getAllDevices();
		mExpandableListAdapter.notifyDataSetChanged();
	}

	/**
	 * The in-memory device list is used first. If it is null, the database list is loaded and put
	 * into the manager. The favorites group is added first, and only when it has channels. Then
	 * every device gets a group, even one with no channels. So with favorites present, device i
	 * sits at group i+1; for example, three devices give four groups, and device 0 is at index 1.
	 */
	private void getAllDevices() {
		mListGroups.clear();
		EyeHomeDevice[] eyeHomeDevices = mDevicesManager.getAllDevices();
		if (eyeHomeDevices == null) {
			eyeHomeDevices = mDBhelper.getAllDevices();
			mDevicesManager.insertDevices(eyeHomeDevices);
		}
		if (eyeHomeDevices != null) {
			List<ChildInfo> listChilds = mDBhelper
					.loadFavoriteChannels(eyeHomeDevices);
			if (listChilds != null && listChilds.size() > 0) {
				GroupInfo listGroup = new GroupInfo(
						getString(R.string.setting_favorites));
				listGroup.getListChilds().addAll(listChilds);
				listGroup.setFavorite(true);
				mListGroups.add(listGroup);
			}

			for (int i = 0, size = eyeHomeDevices.length; i < size; i++) {
				String deviceName = eyeHomeDevices[i].getDeviceName();
				int channels = eyeHomeDevices[i].getChannelNum();
				GroupInfo listGroup = new GroupInfo(deviceName);
				List<ChildInfo> childInfos = mDBhelper.loadChannelInfo(
						deviceName, channels);
				if (childInfos != null && childInfos.size() > 0) {
					listGroup.getListChilds().addAll(childInfos);
				}
				mListGroups.add(listGroup);
			}
		}
	}

	public void saveLiveStatus() {
		mLiveVideoViewerManager.saveLiveStatus();
	}

	/**
	 * Sleeps 5 s off the UI thread, then hides the fullscreen toolbar on the UI thread if it is
	 * still shown. cancel(true) interrupts the sleep, and a cancelled AsyncTask runs onCancelled
	 * instead of onPostExecute, so a cancelled timer never hides the bar.
	 */
	public class HideViewTimeAsynTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mFullScreenLiveToolBar.isShown()) {
				mFullScreenLiveToolBar.setVisibility(View.GONE);
			}
		}
	}

	private HideViewTimeAsynTask mHideViewTask;

	/**
	 * Tapping while the toolbar is shown hides it. Tapping while it is hidden shows it and
	 * restarts the auto-hide timer.
	 */
	private void setToolBarState() {
		if (mFullScreenLiveToolBar.isShown()) {
			mFullScreenLiveToolBar.setVisibility(View.GONE);
		} else {
			mFullScreenLiveToolBar.setVisibility(View.VISIBLE);
			if (mHideViewTask != null) {
				mHideViewTask.cancel(true); // the new show gets its own 5 s
			}
			mHideViewTask = (HideViewTimeAsynTask) new HideViewTimeAsynTask().execute();
		}
	}

	/**
	 * Each fullscreen id shares its case with the matching normal id, so both toolbars behave the
	 * same. Most actions end with a short press flash through sendDelayTimeMsg.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Show type 2 is used while the list is hidden and 0 while it is shown. Showing the
			// list also hides the PTZ panel.
			case R.id.live_hide_devicelist_btn:
				dismissPopupWindows();

				if (mDeviceListFrameLayout.isShown()) {
					mDeviceListFrameLayout.setVisibility(View.GONE);
					mLiveVideoViewerManager.setShowType(2);
				} else {
					mDeviceListFrameLayout.setVisibility(View.VISIBLE);
					mPtzToolLayout.setVisibility(View.GONE);
					mLiveVideoViewerManager
							.setShowType(0);
				}
				break;

			case R.id.fullscreen_live_capture_btn:
			case R.id.live_capture_btn:
				// The beep manager is passed in so the snapshot can play its sound.
				mLiveVideoViewerManager.doSnapCapture(mBeepManager);
				sendDelayTimeMsg((ImageView) v,
						R.drawable.live_capture2, R.drawable.live_capture_selector);
				break;

			case R.id.fullscreen_live_record_btn:
			case R.id.live_record_btn:
				mLiveVideoViewerManager.doRecord();
				break;

			case R.id.fullscreen_live_quality_btn:
			case R.id.live_quality_btn:
				// Tapping closes the popup if it is open. Otherwise it opens only when the current
				// slot is in use, and it is created on first use. The page-mode popup is closed
				// first so only one popup is open at a time.
				if (mQualityPopupWindow != null
						&& mQualityPopupWindow.isShowing()) {
					mQualityPopupWindow.dismiss();
				} else {
					PlayVideoData playVideoData = mLiveVideoViewerManager
							.getPlayVideoData(mLiveVideoViewerManager
									.getCurrPosition());
					if (playVideoData.isUsed()) {
						if (mQualityPopupWindow == null) {
							mQualityPopupWindow = new QPPopupDialog(
									getActivity(), mHandler,
									R.layout.quality_dialog);
						}

						if (!mQualityPopupWindow.isShowing()) {
							if (mPageModePopupWindow != null) {
								mPageModePopupWindow.dismiss();
							}

							EyeHomeDevice dev = mDevicesManager
									.getEyeHomeDeviceByDvrID(playVideoData
											.getDvrId());
							boolean bHide = false;
							if (dev != null) {
								if (!mDevicesManager.checkSupportStreamType(
										playVideoData.getDvrId(),
										playVideoData.getChannel(),
										2)) {
									bHide = true;
								}
							}
							mQualityPopupWindow.showWindow(v, bHide);
							mQualityPopupWindow
									.setBtnTextColorByStreamType(playVideoData
											.getStreamType());
						}
					}
				}
				sendDelayTimeMsg((ImageView) v,
						R.drawable.live_video_turn2, R.drawable.live_video_turn_selector);
				break;

			case R.id.fullscreen_live_favorite_btn:
			case R.id.live_favorite_btn:
				mLiveVideoViewerManager.addViewToFavorite();
				mExpandableListAdapter.notifyDataSetChanged();
				sendDelayTimeMsg((ImageView) v, R.drawable.live_favorite2,
						R.drawable.live_favorite_selector);
				break;

			case R.id.fullscreen_live_stop_one_btn:
			case R.id.live_stop_one_btn:
				int resId = R.drawable.live_close_one_selector;
				int resBg = R.drawable.live_close_one2;
				// Only a slot that has played is toggled. A true result from stopOrPlayOne gets
				// the same "open one" icon that refreshStopBtnIcon uses for a paused slot. An
				// untouched slot still flashes with the "close" defaults.
				if (mLiveVideoViewerManager.isPlayedCurrVideoView()) {
					if (mLiveVideoViewerManager.stopOrPlayOne()) {
						mStopOnePlayBtn
								.setImageResource(R.drawable.live_open_one_selector);
						mFullScreenStopOnePlayBtn
								.setImageResource(R.drawable.live_open_one_selector);

						resId = R.drawable.live_open_one_selector;
						resBg = R.drawable.live_open_one2;
					} else {
						mStopOnePlayBtn
								.setImageResource(R.drawable.live_close_one_selector);
						mFullScreenStopOnePlayBtn
								.setImageResource(R.drawable.live_close_one_selector);
					}
					refreshStopAllBtnIcon();
				}

				sendDelayTimeMsg(mStopOnePlayBtn, resBg, resId);
				sendDelayTimeMsg(mFullScreenStopOnePlayBtn, resBg, resId);
				break;

			case R.id.fullscreen_live_stop_all_btn:
			case R.id.live_stop_all_btn:
				resId = R.drawable.live_close_allplay_selector;
				resBg = R.drawable.live_close_allplay2;
				// Works like stop-one, but for the whole current page. Afterwards the single-stop
				// icon is set again from the current slot, because stopping or starting all can
				// change it.
				if (mLiveVideoViewerManager
						.isExistPlayedVideoViewInCurrPage()) {
					if (mLiveVideoViewerManager.stopOrPlayAll()) {
						mStopAllPlayBtn
								.setImageResource(R.drawable.live_open_allplay_selector);
						mFullScreenStopAllPlayBtn
								.setImageResource(R.drawable.live_open_allplay_selector);

						resId = R.drawable.live_open_allplay_selector;
						resBg = R.drawable.live_open_allplay2;
					} else {
						mStopAllPlayBtn
								.setImageResource(R.drawable.live_close_allplay_selector);
						mFullScreenStopAllPlayBtn
								.setImageResource(R.drawable.live_close_allplay_selector);
					}

					PlayVideoData playVideoData = mLiveVideoViewerManager
							.getPlayVideoData(mLiveVideoViewerManager
									.getCurrPosition());
					if (playVideoData.isPause()) {
						mStopOnePlayBtn
								.setImageResource(R.drawable.live_open_one_selector);
						mFullScreenStopOnePlayBtn
								.setImageResource(R.drawable.live_open_one_selector);
					} else {
						mStopOnePlayBtn
								.setImageResource(R.drawable.live_close_one_selector);
						mFullScreenStopOnePlayBtn
								.setImageResource(R.drawable.live_close_one_selector);
					}
				}
				sendDelayTimeMsg(mStopAllPlayBtn, resBg, resId);
				sendDelayTimeMsg(mFullScreenStopAllPlayBtn, resBg, resId);
				break;

			case R.id.live_show_ptz_btn:
				dismissPopupWindows();

				// Show type 1 is used while the PTZ panel is shown and 0 while the device list is
				// back. The two panels are switched against each other.
				if (mPtzToolLayout.isShown()) {
					mPtzToolLayout.setVisibility(View.GONE);
					mDeviceListFrameLayout.setVisibility(View.VISIBLE);
					mLiveVideoViewerManager.setShowType(0);
				} else {
					mPtzToolLayout.setVisibility(View.VISIBLE);
					mDeviceListFrameLayout.setVisibility(View.GONE);
					mLiveVideoViewerManager.setShowType(1);
				}
				break;

			// Show type 3 for fullscreen. All side panels, title and menu bars are hidden, and the
			// fullscreen toolbar is shown with a 5 s auto-hide timer.
			case R.id.in_fullplay_screen_btn:
				isFullScreen = true;
				dismissPopupWindows();
				mLiveVideoViewerManager.showFullToolBar(true);
				mLiveVideoViewerManager.setShowType(3);

				mDeviceListFrameLayout.setVisibility(View.GONE);
				mPtzToolLayout.setVisibility(View.GONE);
				mRxcamTitlebar.setVisibility(View.GONE);
				mMenuLayout.setVisibility(View.GONE);
				mFullScreenLiveToolBar.setVisibility(View.VISIBLE);
				new HideViewTimeAsynTask().execute();
				mLiveToolBar.setVisibility(View.GONE);
				break;

			// Restores show type 0 with the device list, title, menu and normal toolbar. The PTZ
			// panel stays hidden.
			case R.id.out_fullplay_screen_btn:
				isFullScreen = false;
				mLiveVideoViewerManager.showFullToolBar(false);
				mLiveVideoViewerManager.setShowType(0);

				mDeviceListFrameLayout.setVisibility(View.VISIBLE);
				mRxcamTitlebar.setVisibility(View.VISIBLE);
				mMenuLayout.setVisibility(View.VISIBLE);
				mFullScreenLiveToolBar.setVisibility(View.GONE);
				mLiveToolBar.setVisibility(View.VISIBLE);
				break;

			case R.id.fullscreen_live_sound_btn:
			case R.id.live_sound_btn:
				int type;
				int soundResId = R.drawable.live_close_sound_selector;
				int soundResBg = R.drawable.live_close_sound2;

				// The flag and both icons flip on every tap. The mute request goes only to the
				// current slot, and only when that slot is in use.
				if (isOpenAudio) {
					mSoundBtn.setImageResource(R.drawable.live_close_sound_selector);
					mFullScreenSoundBtn
							.setImageResource(R.drawable.live_close_sound_selector);
					isOpenAudio = false;
				} else {
					soundResId = R.drawable.live_open_sound_selector;
					soundResBg = R.drawable.live_open_sound2;

					mSoundBtn.setImageResource(R.drawable.live_open_sound_selector);
					mFullScreenSoundBtn
							.setImageResource(R.drawable.live_open_sound_selector);
					isOpenAudio = true;
				}

				PlayVideoData playVideoData = mLiveVideoViewerManager
						.getPlayVideoData(mLiveVideoViewerManager.getCurrPosition());
				if (playVideoData != null && playVideoData.isUsed()) {
					// 0 unmutes, -1 mutes
					type = isOpenAudio ? 0 : -1;
					mScDevice.liveMute(playVideoData.getDvrId(),
							playVideoData.getChannel(), type);
				}
				sendDelayTimeMsg(mSoundBtn, soundResBg, soundResId);
				sendDelayTimeMsg(mFullScreenSoundBtn, soundResBg, soundResId);
				break;

			case R.id.fullscreen_live_page_mode_btn:
			case R.id.live_page_mode_btn:
				// Created on first use. Opening it closes the quality popup, and tapping again
				// closes it.
				if (mPageModePopupWindow == null) {
					mPageModePopupWindow = new QPPopupDialog(getActivity(),
							mHandler, R.layout.page_mode_dialog);
				}

				if (!mPageModePopupWindow.isShowing()) {
					if (mQualityPopupWindow != null) {
						mQualityPopupWindow.dismiss();
					}

					mPageModePopupWindow.showWindow(v, false);
				} else {
					mPageModePopupWindow.dismiss();
				}
				sendDelayTimeMsg((ImageView) v, R.drawable.live_page_mode2,
						R.drawable.live_page_mode_selector);
				break;

			case R.id.fullscreen_live_pre_page_btn:
			case R.id.live_pre_page_btn:
				// Paging itself is left to the manager.
				mLiveVideoViewerManager.gotoPrePage();
				sendDelayTimeMsg((ImageView) v, R.drawable.live_pre_page2,
						R.drawable.live_pre_page_selector);
				break;

			case R.id.fullscreen_live_next_page_btn:
			case R.id.live_next_page_btn:
				mLiveVideoViewerManager.gotoNextPage();
				sendDelayTimeMsg((ImageView) v, R.drawable.live_next_page2,
						R.drawable.live_next_page_selector);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Shows resBg at once and switches to resId 300 ms later, both through message 221. For
	 * example, capture shows live_capture2 and then live_capture_selector.
	 */
	private void sendDelayTimeMsg(ImageView v, int resBg, int resId) {
		mHandler.sendMessage(mHandler.obtainMessage(221, resBg, 0, v));
		mHandler.sendMessageDelayed(mHandler.obtainMessage(221, resId, 0, v), 300);
	}

	/**
	 * On a login change the device tree is reloaded. For any status other than success, the
	 * device's group is collapsed. getEyeHomeDeviceInPos gives the device index, which is shifted
	 * by one when a favorites group sits at index 0. For example, with favorites present, device 2
	 * is found at index 2, group 0 is favorites, and group 3 is collapsed. A dvrId of 0 or less,
	 * or a missing device, collapses nothing.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()
					.equals("com.norbero.iuvstabhd.LOGIN_DATA_CHANGE")) {
				getAllDevices();

				Bundle data = intent.getExtras();
				int dvrId = data.getInt("dvrId");
				int status = data.getInt("status");

				if (status != PlayInfo.NetMsgLoginSuccess.getValue()) {
					int groupPos = -1;
					if (dvrId > 0) {
						groupPos = mDevicesManager
								.getEyeHomeDeviceInPos(dvrId);
					}
					if (groupPos > -1) {
						if(mListGroups != null&&groupPos<mListGroups.size()){
							GroupInfo listGroup = mListGroups.get(groupPos);
							if(listGroup.isFavorite()){
								groupPos++;
							} else if(groupPos>0){
								listGroup = mListGroups.get(0);
								if(listGroup.isFavorite()){
									groupPos++;
								}
								
							}
						}
						mDragExpandableListView.collapseGroup(groupPos);
					}
				}

				mExpandableListAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Registered from onResume and removed in progressStop, so the receiver only runs while the
	 * fragment is set up.
	 */
	private void registerBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter(
				"com.norbero.iuvstabhd.LOGIN_DATA_CHANGE");
		getActivity().registerReceiver(broadcastReceiver, intentFilter);
		isRegisterBroadcastReceiver = true;
	}

	private void unregisterBroadcastReceiver() {
		if (isRegisterBroadcastReceiver) {
			getActivity().unregisterReceiver(broadcastReceiver);
			isRegisterBroadcastReceiver = false;
		}
	}

	/**
	 * Marks the next resume as coming from a notification, so the delayed restore does not replace
	 * the channel chosen here.
	 */
	public void playVideoByNotification(String deviceName, int channel) {
		isPush = true;
		mLiveVideoViewerManager.playVideoByNotification(deviceName, channel);
	}

	/**
	 * Either popup may still be null if it was never opened, hence the checks.
	 */
	private void dismissPopupWindows() {
		if (mPageModePopupWindow != null) {
			mPageModePopupWindow.dismiss();
		}

		if (mQualityPopupWindow != null) {
			mQualityPopupWindow.dismiss();
		}
	}

}
