/*
 * Hosts the main screen: a vertical TabHost whose tab changes detach every tagged fragment and
 * then attach or add the chosen one into realtabcontent, while a static ProcessHandler carries
 * exit and alarm-playback messages onto the main thread. Push intents arrive either as the
 * activity's own intent, read in onResume and refreshed by onNewIntent, or through
 * LocalBroadcastReceiver, and both routes end in playVideoByNotification, which switches to the
 * live tab and posts a delayed 905 message. The back key only shows a prompt dialog that is given
 * the handler and code 138, and the handler answers 138 by stopping the active player, cancelling
 * alarm notifications and tearing down native and database state on a worker thread before exiting
 * the process. Screen size, live-tab and foreground flags are public statics open to other
 * classes.
 */
package com.norbero.iuvstab.hd.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.norbero.iuvstab.R;
import com.norbero.iuvstab.customwidget.Intents;
import com.norbero.iuvstab.customwidget.ProgressDialog;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.hd.customwigdet.PromptDialog;
import com.norbero.iuvstab.hd.customwigdet.VerticalTabWigdet;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.receiver.PushRegisterBroadcastReceiver;
import com.norbero.iuvstab.service.NotificationService;
import com.norbero.iuvstab.util.AppUtil;
import com.norbero.iuvstab.util.CrashApplication;

import java.lang.ref.WeakReference;

public class MainFragmentActivity extends FragmentActivity {

	private TabHost tabhost = null;

	private CrashApplication application;
	/**
	 * Public and static, so any class can post to it; reassigned to a fresh ProcessHandler on
	 * every onCreate, and that handler holds the activity only weakly.
	 */
	public static Handler mHandler; // 主线程的Handler

	private static final String TAG = MainFragmentActivity.class.getSimpleName();
	private ProgressDialog progressDialog; // 进度条
	private PromptDialog exitPromptDialog; // 退出提示框

	public static boolean isUSBConn = false;
	/**
	 * Filled from the display metrics in onCreate before findTabView, which sizes the tab strip
	 * from height; both stay 0 until then.
	 */
	public static int width = 0;
	public static int height = 0;
	private TextView textView;
	/**
	 * True only while the live tab is current; every other tab branch in the listener sets it back
	 * to false.
	 */
	public static boolean isOnLive = false; // 是否在直播Tab
	/**
	 * True from onResume until onStop, so it tracks visibility rather than onStart itself.
	 */
	public static boolean isOnStart = false; // 应用程序是否切换到前台
	private TextView mTitleBarTextView; // 标题栏文字
	TabHost.TabSpec liveSpec;
	TabHost.TabSpec playbackSpec;
	TabHost.TabSpec localPlaySpec;
	TabHost.TabSpec pictureSpec;
	TabHost.TabSpec setSpec;
	TabHost.TabSpec helpSpec;

	RelativeLayout liveTabIndicator;
	RelativeLayout playTabIndicator;
	RelativeLayout localPlayTabIndicator;
	RelativeLayout pictureTabIndicator;
	RelativeLayout settingTabIndicator;
	RelativeLayout helpTabIndicator;

	private IntentFilter mIntentFilter; // 广播过滤
	private LocalBroadcastReceiver mNotifyReceiver; // 接收广播
	/**
	 * Set whenever the setting tab is shown, whether the fragment is new or found by tag, and read
	 * by onActivityResult; null until that tab has been opened once.
	 */
	private SettingFragment mSettingView; // 设置页面
	/**
	 * Keeps registerReceiver to one call across repeated resumes, and lets onDestroy unregister
	 * only when a registration exists, since unregistering an unknown receiver throws
	 * IllegalArgumentException.
	 */
	private boolean isRegisterPushBroadcast = false; // 是否注册获取推送消息广播
	private boolean isPush = false; // 是否点击了标题栏中新来信息提醒的Item
	private DevicesManager mDevicesManager; // 从数据库获取设备

	/**
	 * 初始化组建
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * Remove activity title bar
		 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		/*
		 * Maximize the current activity to fullscreen
		 */
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Must come after requestWindowFeature; window features cannot be requested once content
		// has been set.
		setContentView(R.layout.main);

		/*
		 * 初始化数据库
		 */
		AppUtil.initTable(this);

		// The cast holds only while the manifest declares CrashApplication as the application
		// class; otherwise it throws ClassCastException here.
		application = (CrashApplication) getApplication();

		if (mDevicesManager == null) {
			mDevicesManager = DevicesManager.getInstance(this);
		}

		/*
		 * 实例化标签主机
		 */
		tabhost = (TabHost) findViewById(android.R.id.tabhost);
		// Required before addTab when the TabHost is found by id rather than hosted by a
		// TabActivity.
		tabhost.setup();

		/*
		 * 获取当前设备的屏幕宽高
		 */
		DisplayMetrics metric = new DisplayMetrics();
		// Read before findTabView, because that method derives the tab widget height from the
		// static height.
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		MainFragmentActivity.width = metric.widthPixels; // 屏幕宽度（像素）
		MainFragmentActivity.height = metric.heightPixels; // 屏幕高度（像素）

		findTabView(); // 查找所有Tab，以便使用自定义背景或加图片

		/*
		 * 获取文字屏标题文件, 根据Tab的切换显示不同的Fragment
		 */
		mTitleBarTextView = (TextView) findViewById(R.id.navigationbar_module_title);
		// Registered before the first addTab: TabHost selects tab 0 as soon as its first tab is
		// added, which fires this listener and adds LiveFragment before any other tab exists.
		TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {

				MainFragmentActivity.this.hideIME(); // 隐藏输入法
				FragmentManager fm = MainFragmentActivity.this.getSupportFragmentManager();

				LiveFragment liveFragment = (LiveFragment) fm.findFragmentByTag("live");
				PlaybackFragment playbackFragment = (PlaybackFragment) fm.findFragmentByTag("playback");
				LocalPlayFragment localPlayFragment = (LocalPlayFragment) fm.findFragmentByTag("localplay");
				PictureFragment pictureFragment = (PictureFragment) fm.findFragmentByTag("picture");
				SettingFragment settingFragment = (SettingFragment) fm.findFragmentByTag("setting");
				HelpFragment helpFragment = (HelpFragment) fm.findFragmentByTag("help");

				// Detaching keeps each fragment in the manager under its tag while dropping its
				// view, so returning to a tab reattaches the same instance instead of creating a
				// new one.
				FragmentTransaction ft = fm.beginTransaction();

				if (liveFragment != null)
					ft.detach(liveFragment);
				if (playbackFragment != null)
					ft.detach(playbackFragment);
				if (localPlayFragment != null)
					ft.detach(localPlayFragment);
				if (pictureFragment != null)
					ft.detach(pictureFragment);
				if (settingFragment != null)
					ft.detach(settingFragment);
				if (helpFragment != null)
					ft.detach(helpFragment);

				if (tabId.equalsIgnoreCase("live")) {
					MainFragmentActivity.isOnLive = true;
					if (liveFragment == null) {
						ft.add(R.id.realtabcontent, new LiveFragment(), "live");
					} else {
						ft.attach(liveFragment);
					}
					mTitleBarTextView.setText(R.string.menu_live_title);
				} else if (tabId.equalsIgnoreCase("playback")) {
					MainFragmentActivity.isOnLive = false;
					if (playbackFragment == null) {
						ft.add(R.id.realtabcontent, new PlaybackFragment(), "playback");
					} else {
						ft.attach(playbackFragment);
					}
					mTitleBarTextView.setText(R.string.menu_playback_title);
				} else if (tabId.equalsIgnoreCase("localplay")) {
					MainFragmentActivity.isOnLive = false;
					if (localPlayFragment == null) {
						ft.add(R.id.realtabcontent, new LocalPlayFragment(), "localplay");
					} else {
						ft.attach(localPlayFragment);
					}
					mTitleBarTextView.setText(R.string.menu_localvideo_title);
				} else if (tabId.equalsIgnoreCase("picture")) {
					MainFragmentActivity.isOnLive = false;
					if (pictureFragment == null) {
						ft.add(R.id.realtabcontent, new PictureFragment(), "picture");
					} else {
						ft.attach(pictureFragment);
					}
					mTitleBarTextView.setText(R.string.menu_picture_title);
				} else if (tabId.equalsIgnoreCase("setting")) {
					MainFragmentActivity.isOnLive = false;
					if (settingFragment == null) {
						mSettingView = new SettingFragment();
						ft.add(R.id.realtabcontent, mSettingView, "setting");
					} else {
						mSettingView = settingFragment; // also one the window was restored with
						ft.attach(settingFragment);
					}
					mTitleBarTextView.setText(R.string.menu_configuration_title);
				} else if (tabId.equalsIgnoreCase("help")) {
					MainFragmentActivity.isOnLive = false;
					if (helpFragment == null) {
						ft.add(R.id.realtabcontent, new HelpFragment(), "help");
					} else {
						ft.attach(helpFragment);
					}
					mTitleBarTextView.setText(R.string.menu_help_title);
				}

				// The commit is queued, not run at once, so findFragmentByTag may still miss a
				// fragment just added here until the main looper processes the transaction.
				ft.commit();

				// Resets every indicator to a transparent background and gives only the current
				// tab the selected background; during the first addTab only the tabs added so far
				// exist, which is why the loop is repeated after all tabs are added.
				for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {
					RelativeLayout v = (RelativeLayout) tabhost.getTabWidget().getChildAt(i);
					v.setMinimumHeight(50);
					v.getChildAt(0).setBackgroundResource(R.color.transparent);
					if (tabhost.getCurrentTab() == i) {
						v.getChildAt(0).setBackgroundResource(R.drawable.maintab_selectedbg);
					}
				}
			}
		};
		tabhost.setOnTabChangedListener(tabChangeListener);

		// TabHost demands content for each spec; the page the user sees comes from the fragment
		// transaction in the listener, not from this content.
		liveSpec = tabhost.newTabSpec("live").setIndicator(liveTabIndicator).setContent(new DummyTabContent(getBaseContext()));
		tabhost.addTab(liveSpec);

		playbackSpec = tabhost.newTabSpec("playback").setIndicator(playTabIndicator).setContent(new DummyTabContent(getBaseContext()));
		tabhost.addTab(playbackSpec);

		localPlaySpec = tabhost.newTabSpec("localplay").setIndicator(localPlayTabIndicator).setContent(new DummyTabContent(getBaseContext()));
		tabhost.addTab(localPlaySpec);

		pictureSpec = tabhost.newTabSpec("picture").setIndicator(pictureTabIndicator).setContent(new DummyTabContent(getBaseContext()));
		tabhost.addTab(pictureSpec);

		setSpec = tabhost.newTabSpec("setting").setIndicator(settingTabIndicator).setContent(new DummyTabContent(getBaseContext()));
		tabhost.addTab(setSpec);

		for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {
			RelativeLayout v = (RelativeLayout) tabhost.getTabWidget().getChildAt(i);
			v.setMinimumHeight(50);
			v.getChildAt(0).setBackgroundResource(R.color.transparent);
			if (tabhost.getCurrentTab() == i) {
				v.getChildAt(0).setBackgroundResource(R.drawable.maintab_selectedbg);
			}
		}

		// Tab 0 was already selected by the first addTab, so this call does not fire the listener
		// again.
		tabhost.setCurrentTab(0);
		// Created before the PromptDialog below, which needs it, and after the tabs, so the
		// listener's first run does not depend on it.
		mHandler = new ProcessHandler(this);

		// Process-wide flag, so SDK initialisation and device loading run once even when the
		// activity is recreated; playVideoByNotification applies the same guard.
		if (!Intents.isInitLib) {
			AppUtil.init(this); // 初始化RSSDK
			AppUtil.loadAllDevicesFromDB(this); // 初始化设备列表信息
			Intents.isInitLib = true;
		}

		// Code 138 is the case ProcessHandler treats as the exit sequence.
		exitPromptDialog = new PromptDialog(this, mHandler, R.string.exit_title, R.string.exit_msg, 138);

		/*
		 * 设置图片异步加载组建配置参数
		 */
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration
		ImageLoader.getInstance().init(config);
	}

	private void testTUTKPUSH() {

		new Thread() {
			public void run() {

				while (true) {
					try {
						Thread.sleep(30 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					Intent intent = new Intent();
					intent.setAction("com.google.android.c2dm.intent.RECEIVE");
					Bundle data = new Bundle();
					data.putString("uid", "V41YTW5FNDVFFPF8111A");
					data.putString("event_type", "0");
					data.putString("event_time", "1190536113");
					intent.putExtras(data);
					MainFragmentActivity.this.sendBroadcast(intent);
				}
			}
		}.start();
	}

	/**
	 * 播放推送来的告警信息
	 * 
	 * @param deviceName
	 * @param channel
	 */
	private void playAlarmData(String deviceName, int channel) {
		// Does nothing when the live fragment has not been added yet or is not found by its tag.
		LiveFragment liveFragment = (LiveFragment) getSupportFragmentManager().findFragmentByTag("live"); // 开启直播
		if (liveFragment != null) {
			liveFragment.playVideoByNotification(deviceName, channel);
		}
	}

	/**
	 * 播放推送来的告警信息
	 * 
	 * @param deviceName
	 * @param channel
	 * @param playTime
	 * @param playType
	 */
	private void playAlarmData(String deviceName, int channel, long playTime, int playType) {
		PlaybackFragment playbackFragment = (PlaybackFragment) getSupportFragmentManager().findFragmentByTag("playback"); // 开启回放
		if (playbackFragment != null) {
			playbackFragment.playVideoByNotification(deviceName, channel, playTime, -1);
		}
	}

	/**
	 * 执行返回操作
	 */
	private void goback() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Goes straight to the superclass, bypassing this class's onBackPressed, which only shows
		// the exit prompt; the handler's 1001 case is its only caller.
		super.onBackPressed();
	}

	private void showExitProgressDialog() {
		// A new dialog is built on every call; goback dismisses whichever one this field holds.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMsgText(R.string.exiting_msg);
		progressDialog.show();
	}

	private void finishView() {
		finish();
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	/**
	 * 应用退出程序时回调该方法，以维护相关数据
	 */
	private void saveData() {
		// Finds the active player by comparing the title text with the strings the tab listener
		// sets, so it relies on the title having been set for the current tab.
		if (mTitleBarTextView.getText().equals(getString(R.string.menu_live_title))) {
			LiveFragment liveFragment = (LiveFragment) getSupportFragmentManager().findFragmentByTag("live");
			liveFragment.progressStop(true);
		} else if (mTitleBarTextView.getText().equals(getString(R.string.menu_playback_title))) {
			PlaybackFragment playbackFragment = (PlaybackFragment) getSupportFragmentManager().findFragmentByTag("playback");
			playbackFragment.progressStop(true);
		}
	}

	/**
	 * 查找Tab，以便使用自定义背景或加图片
	 */
	private void findTabView() {

		// 自定义Tab的样式
		VerticalTabWigdet tw = (VerticalTabWigdet) ((RelativeLayout) ((LinearLayout) tabhost.getChildAt(0)).getChildAt(1)).getChildAt(2);

		/* live */
		liveTabIndicator = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_indicator, tw, false);
		((ImageView) liveTabIndicator.getChildAt(0)).setImageResource(R.drawable.maintab_livebutton);

		/* playback */
		playTabIndicator = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_indicator, tw, false);
		((ImageView) playTabIndicator.getChildAt(0)).setImageResource(R.drawable.maintab_remoteplay);

		/* localplay */
		localPlayTabIndicator = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_indicator, tw, false);
		((ImageView) localPlayTabIndicator.getChildAt(0)).setImageResource(R.drawable.maintab_localplay);

		/* picture */
		pictureTabIndicator = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_indicator, tw, false);
		((ImageView) pictureTabIndicator.getChildAt(0)).setImageResource(R.drawable.maintab_picture);

		/* setting */
		settingTabIndicator = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_indicator, tw, false);
		((ImageView) settingTabIndicator.getChildAt(0)).setImageResource(R.drawable.maintab_configbutton);

		// The version label is made visible only here, during tab setup.
		textView = (TextView) findViewById(R.id.app_version);
		textView.setVisibility(View.VISIBLE);

		ViewGroup.LayoutParams layoutParams = tabhost.getTabWidget().getLayoutParams();
		// Integer division runs first: a height of 800 gives 800 / 3 = 266, then 532, one pixel
		// below two thirds.
		int tabHeight = MainFragmentActivity.height / 3 * 2;
		// When params exist they are changed in place without requesting layout; that works
		// because this runs in onCreate, before the first layout pass measures the tab widget.
		if (layoutParams == null) {
			layoutParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, tabHeight);
			tabhost.getTabWidget().setLayoutParams(layoutParams);
		} else {
			layoutParams.height = tabHeight;
		}

	}

	/**
	 * 隐藏输入法
	 */
	private void hideIME() {
		// Does nothing unless an input method is active and a focused view with a window token
		// exists.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			View view = this.getCurrentFocus();
			if (view != null) {
				IBinder mTokenBinder = view.getApplicationWindowToken();
				if (mTokenBinder != null) {
					imm.hideSoftInputFromWindow(mTokenBinder, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The activity never finishes on back; the guard keeps a second press from reshowing an
		// already open prompt.
		if (!exitPromptDialog.isShowing()) {
			exitPromptDialog.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		application.addActivity(this);
		isOnStart = true;

		/*
		 * 注册本地广播接收器
		 */
		if (mNotifyReceiver == null) {
			mNotifyReceiver = new LocalBroadcastReceiver();
		}

		if (mIntentFilter == null) {
			mIntentFilter = new IntentFilter();
		}

		// The same actions are added on every resume, but only the first registration below reads
		// the filter.
		mIntentFilter.addAction("com.raysharp.intent.action.PLAY_LIVE_VIDEO");
		mIntentFilter.addAction("com.raysharp.intent.action.PLAY_ALARM_VIDEO");
		mIntentFilter.addAction("com.raysharp.intent.action.SHOW_ALARM_DIALOG");

		if (!isRegisterPushBroadcast) {
			registerReceiver(mNotifyReceiver, mIntentFilter);
			isRegisterPushBroadcast = true;
		}

		/*
		 * 判断当前是否处于后台进入到前台
		 */
		Intent intent = getIntent();
		// Holds the latest intent, because onNewIntent calls setIntent; the push extra is removed
		// after handling, so resuming again does not replay the alarm.
		if (intent != null) {
			Bundle data = intent.getExtras();
			if (data != null) {
				// Defaults to false when the extra is missing, which selects the alarm path in the
				// 905 case.
				boolean isPlayLive = data.getBoolean("isPlayLive");
				playVideoByNotification(intent, isPlayLive);
			}
		}
	}

	@Override
	protected void onStop() {
		isOnStart = false;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Intents.isStartInit = false;
		application.removeActivity(this);
		if (isRegisterPushBroadcast) {
			unregisterReceiver(mNotifyReceiver);
			isRegisterPushBroadcast = false;
		}
		super.onDestroy();
	}

	private void playVideoByNotification(Intent intent, boolean isPlayLive) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// Without a true push extra the whole method does nothing.
			isPush = bundle.getBoolean("push", false); // 判断是否要开启告警信息播放画面
			if (isPush) {
				intent.removeExtra("push"); // played once: a later resume does not play it again
				// A push can arrive before onCreate's initialisation has run, so the same
				// once-only guard is repeated here.
				AppUtil.startInit(getApplicationContext());
				if (!Intents.isInitLib) {
					AppUtil.init(this);
					AppUtil.loadAllDevicesFromDB(this);
					Intents.isInitLib = true;
				}

				// Fires the tab listener, which attaches or adds LiveFragment; if live is already
				// current, TabHost skips the listener.
				tabhost.setCurrentTabByTag("live"); // 推送消息时切换到直播页

				// -1 is the default and means no notification is cancelled below.
				int alarmIndex = bundle.getInt("alarmindex", -1);
				String deviceName = bundle.getString("devicename");
				int channel = bundle.getInt("channel");

				if (mHandler != null) {
					// Code 905 is handled in ProcessHandler, which passes device and channel on to
					// playAlarmData.
					Message message = mHandler.obtainMessage(905);
					Bundle data = new Bundle();
					data.putString("devicename", deviceName);
					data.putInt("channel", channel);
					data.putBoolean("isPlayLive", isPlayLive);
					message.setData(data);
					// Delayed rather than sent at once: the tab switch above only queues its
					// fragment transaction, and playAlarmData silently skips a LiveFragment it
					// cannot find by tag.
					mHandler.sendMessageDelayed(message, 1500); // 1.5s中以后显示
				}

				if (alarmIndex != -1) { // 清除该设备该通道的告警通知
					for (NotificationService.NotificationInfo notificationInfo : NotificationService.mNotificationInfoList) {
						// Cancels every listed notification for the same device name and channel,
						// using the device name as tag and each entry's own alarmIndex as id, not
						// the index from the bundle.
						if (notificationInfo.deviceName.equals(deviceName) && notificationInfo.channel == channel) {
							NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							nm.cancel(deviceName, notificationInfo.alarmIndex);
						}
					}
				}
				isPush = false;
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// For an activity that is brought back, onNewIntent runs before onResume, so the new
		// extras are handled in that resume.
		setIntent(intent); // onResume reads it
	}

	/**
	 * Static with a weak reference, so queued messages such as the delayed 905 do not keep a
	 * destroyed activity alive; messages arriving after it has been collected are dropped.
	 */
	static class ProcessHandler extends Handler {

		WeakReference<MainFragmentActivity> mWeakReference;

		public ProcessHandler(MainFragmentActivity mainActivity) {
			mWeakReference = new WeakReference<MainFragmentActivity>(mainActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			final MainFragmentActivity mMainActivity = mWeakReference.get();
			if (mMainActivity == null) {
				return;
			}
			switch (msg.what) {
			// 1001 runs goback, which leaves through the superclass back handling.
			case 1001:
				mMainActivity.goback();
				break;
			case 138:
				// Order matters: the progress dialog appears first, then the active player is
				// stopped, notifications are cancelled, and only then does the worker thread tear
				// down and exit.
				mMainActivity.showExitProgressDialog();
				mMainActivity.saveData();

				// 清除所有告警
				EyeHomeDevice[] eyeHomeDevices = mMainActivity.mDevicesManager.getAllDevices();
				// A null device array skips cancelling, and null entries are skipped inside the
				// loop.
				if (eyeHomeDevices != null) {
					for (EyeHomeDevice eyeHomeDevice : eyeHomeDevices) {
						for (NotificationService.NotificationInfo notificationInfo : NotificationService.mNotificationInfoList) {
							if (eyeHomeDevice != null && notificationInfo.deviceName.equals(eyeHomeDevice.getDeviceName())) {
								NotificationManager nm = (NotificationManager) mMainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
								nm.cancel(eyeHomeDevice.getDeviceName(), notificationInfo.alarmIndex);
							}
						}
					}
				}
				// The process ends once the devices are cleaned up.
				new Thread() {
					public void run() {
						// The flag makes teardown run at most once per process: native P2P state
						// first, then the database helper, the device objects and the stored
						// device list.
						if (!Intents.isDeInitLib) {
							SCDevice.getInstance().deInitP2P(); // 清空RS系统
							DBhelper.getInstance(mMainActivity).destroy();
							SCDevice.destroyAll();
							mMainActivity.mDevicesManager.deleteAllDevices();
							Intents.isDeInitLib = true;
						}
						// Ends the process from the worker thread, whether or not teardown ran,
						// without finish or onDestroy being called.
						System.exit(0);
					}
				}.start();
				break;
			case 1000:
				// Exits at once, with none of the cleanup done in case 138.
				System.exit(0);
				break;
			case 905:
				Bundle data = msg.getData();
				String deviceName = data.getString("devicename");
				int channel = data.getInt("channel");
				boolean isPlayLive = data.getBoolean("isPlayLive");

				// Both branches play through the live fragment; isPlayLive only decides whether
				// LiveFragment.isLiveToStop is consulted first.
				if (isPlayLive) {
					if (!LiveFragment.isLiveToStop) { // 退出直播时，不刷界面
						mMainActivity.playAlarmData(deviceName, channel);
					}
				} else {
					mMainActivity.playAlarmData(deviceName, channel);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Inner rather than static, so it can call playVideoByNotification on the owning activity.
	 */
	class LocalBroadcastReceiver extends PushRegisterBroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The base class handles every intent first, and actions other than the two below get
			// only that handling.
			super.onReceive(context, intent);

			// An alarm-video broadcast passes false, a live-video broadcast passes true, and both
			// follow the same push path as an intent read in onResume.
			if (intent.getAction().equals("com.raysharp.intent.action.PLAY_ALARM_VIDEO")) {
				playVideoByNotification(intent, false);
			} else if (intent.getAction().equals("com.raysharp.intent.action.PLAY_LIVE_VIDEO")) {
				playVideoByNotification(intent, true);
			}
		}
	}

	/**
	 * 将扫码结果作为DDNS ID交给设置页面
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The request code is not checked, so any OK result is taken as a scan and passed on, and
		// only once the setting tab has been opened; the code is read from the decode_content
		// extra.
		if (Activity.RESULT_OK == resultCode && mSettingView != null) {
			Bundle extras = data.getExtras();
			String textCode = extras.getString("decode_content");
			mSettingView.setDDNSID(textCode);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
