package com.norbero.iuvstab.hd.mediamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.TabHost;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.StartApp;
import com.norbero.iuvstab.customwidget.Intents;
import com.norbero.iuvstab.customwidget.VideoViewerLayout;
import com.norbero.iuvstab.db.ApplicationAttr;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.hd.activity.MainFragmentActivity;
import com.norbero.iuvstab.hd.customwigdet.MultiViewLayout;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.stub.DeviceLib;
import com.norbero.iuvstab.stub.RecFile;
import com.norbero.iuvstab.util.AppUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Live tab as the app shows it: LiveFragment in MainFragmentActivity, a logged-in "DVR4" and an offline "DVR8". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = { StartApp.RealTabHost.class, StartApp.RealTabSpec.class })
public class PlayVideoViewerManagerTest {
	final PlayVideoViewerManager m = PlayVideoViewerManager.getInstance();
	MainFragmentActivity act;
	ExpandableListView list;
	DBhelper db;
	int dvr;

	@Before
	public void setUp() throws Exception {
		Intents.isStartInit = false;
		Intents.isInitLib = false;
		AppUtil.startInit(RuntimeEnvironment.getApplication());
		DevicesManager dm = DevicesManager.getInstance(RuntimeEnvironment.getApplication());
		dm.deleteAllDevices();
		db = DBhelper.getInstance(RuntimeEnvironment.getApplication());
		db.insertEyeHomeDevice("DVR4", "127.0.0.1", 9000, "", "admin", "123456", 4, 0, "");
		db.insertEyeHomeDevice("DVR8", "127.0.0.1", 9001, "", "admin", "123456", 8, 0, "");
		db.saveFavorite("DVR8", 0);
		act = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		list = (ExpandableListView) act.findViewById(R.id.device_list_expandble);
		waitFor(() -> dm.getEyeHomeDeviceByDevName("DVR4").isLogined());
		dvr = dm.getEyeHomeDeviceByDevName("DVR4").getDvrId();
		idle(1000);
	}

	@After
	public void tearDown() {
		m.exitStopAllPlayVideoViews();
		SCDevice.destroyAll();
		DevicesManager.getInstance(act).deleteAllDevices();
		db.destroy();
	}

	/** Fresh folders and database, and the stand-in recorder "DVR4" logged in as dvrId 1 (PlaybackManagerTest's start). */
	static EyeHomeDevice login() {
		Intents.isStartInit = false;
		AppUtil.startInit(RuntimeEnvironment.getApplication());
		DevicesManager dm = DevicesManager.getInstance(RuntimeEnvironment.getApplication());
		dm.deleteAllDevices();
		EyeHomeDevice d = new EyeHomeDevice();
		d.setDvrId(1);
		d.setDeviceName("DVR4");
		d.setDeviceIP("127.0.0.1");
		d.setDevicePort(9000);
		d.setUsrName("admin");
		d.setUsrPassword("123456");
		dm.insertDevice(d);
		dm.deviceLogin(d);
		waitFor(d::isLogined);
		return d;
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
			}
			idle(30);
		}
		assertTrue(condition.getAsBoolean());
	}

	void click(int id) {
		act.findViewById(id).performClick();
		idle(0);
	}

	/** a button of the open popup window */
	static void clickPopup(int id) {
		List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		for (View root : roots) {
			if (root.findViewById(id) != null && root.isShown()) {
				root.findViewById(id).performClick();
			}
		}
		idle(0);
	}

	static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** Long-presses the list row of group g (child c, -1 for the group) and lets it go over window pos. */
	void drag(int g, int c, int pos) {
		if (c >= 0) {
			list.expandGroup(g);
			idle(0);
		}
		int flat = list.getFlatListPosition(c < 0 ? ExpandableListView.getPackedPositionForGroup(g)
				: ExpandableListView.getPackedPositionForChild(g, c));
		View row = list.getChildAt(flat - list.getFirstVisiblePosition());
		View w = m.getCurrMultiViewLayout().getChildAt(pos % m.getShowViews());
		int[] l = new int[2], p = new int[2];
		list.getLocationOnScreen(l);
		w.getLocationOnScreen(p);
		float x = p[0] - l[0] + w.getWidth() / 2f, y = p[1] - l[1] + w.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
		idle(1000); // the long press
		touch(list, MotionEvent.ACTION_MOVE, x, y);
		touch(list, MotionEvent.ACTION_UP, x, y);
		idle(0);
	}

	void tapWindow(int pos) {
		View w = m.getCurrMultiViewLayout().getChildAt(pos % m.getShowViews());
		touch(m.getCurrMultiViewLayout(), MotionEvent.ACTION_DOWN, w.getLeft() + 5, w.getTop() + 5);
		touch(m.getCurrMultiViewLayout(), MotionEvent.ACTION_UP, w.getLeft() + 5, w.getTop() + 5);
		idle(0);
	}

	boolean played(int... windows) {
		for (int i : windows) {
			if (!m.getPlayVideoData(i).isPlayed() || m.getPlayVideoData(i).isPause()) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void groupDropPlaysFourWindowsThenChannelDropStopPlayQualityAndTabReturn() throws Exception {
		drag(1, -1, 0);
		waitFor(() -> played(0, 1, 2, 3));
		for (int i = 0; i < 4; i++) {
			final int ch = i;
			assertEquals(i, m.getPlayVideoData(i).getChannel());
			waitFor(() -> SCDevice.getInstance().getFrame(dvr, ch) != null);
			VideoViewerLayout v = (VideoViewerLayout) m.getCurrMultiViewLayout().getChildAt(i);
			waitFor(() -> v.getVideoViewer().getGLView().getVisibility() == View.VISIBLE);
		}
		// one channel onto the second window: it leaves the window that showed it
		drag(1, 3, 1);
		waitFor(() -> played(1) && m.getPlayVideoData(1).getChannel() == 3);
		assertFalse(m.getPlayVideoData(3).isUsed());

		tapWindow(1);
		assertEquals(1, m.getCurrPosition());
		click(R.id.live_stop_one_btn);
		assertTrue(m.getPlayVideoData(1).isPause());
		assertNull(SCDevice.getInstance().getFrame(dvr, 3));
		click(R.id.live_stop_all_btn);
		waitFor(() -> played(0, 1, 2));
		click(R.id.live_stop_all_btn);
		assertTrue(m.getPlayVideoData(0).isPause() && m.getPlayVideoData(2).isPause());
		click(R.id.live_stop_all_btn);
		waitFor(() -> played(0, 1, 2));

		click(R.id.live_quality_btn);
		clickPopup(R.id.live_clear_button);
		assertEquals(0, m.getPlayVideoData(1).getStreamType());
		assertEquals(1, m.getPlayVideoData(0).getStreamType());

		// leaving the tab saves the windows, coming back plays them again
		TabHost tabs = (TabHost) act.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(1);
		idle(0);
		assertTrue(act.getSharedPreferences("live", 0).getString("datalist", "").contains("1,3,0,DVR4;"));
		tabs.setCurrentTab(0);
		idle(1000);
		waitFor(() -> played(0, 1, 2));
		assertEquals(3, m.getPlayVideoData(1).getChannel());
		assertEquals(0, m.getPlayVideoData(1).getStreamType());
		assertEquals(1, m.getCurrPosition());
	}

	@Test
	public void pageModesAndPages() {
		int[] modes = { 1, 4, 6, 8, 9, 16, 36, 9 }, pages = { 36, 9, 6, 5, 4, 3, 1, 4 };
		ViewPager pager = (ViewPager) act.findViewById(R.id.pager);
		click(R.id.live_page_mode_btn);
		for (int i = 0; i < modes.length; i++) {
			clickPopup(act.getResources().getIdentifier("live_mode" + modes[i] + "_button", "id", act.getPackageName()));
			assertEquals(modes[i], m.getShowViews());
			assertEquals(pages[i], pager.getAdapter().getCount());
			assertEquals(modes[i], m.getCurrMultiViewLayout().getChildCount());
		}
		click(R.id.live_next_page_btn);
		assertEquals(9, m.getCurrPosition());
		assertEquals(1, pager.getCurrentItem());
		click(R.id.live_pre_page_btn);
		click(R.id.live_pre_page_btn);
		assertEquals(0, m.getCurrPosition());
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void channelOfLoggedOutDeviceDoesNotPlay() {
		drag(2, -1, 0); // the offline device's group does not even start a drag
		assertFalse(m.getPlayVideoData(0).isUsed());
		drag(0, 0, 0); // its favourite channel is dropped but refused
		assertFalse(m.getPlayVideoData(0).isUsed());
		assertEquals(act.getString(R.string.connect_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void snapshotRecordFavouriteAndPtz() throws Exception {
		drag(1, 0, 0);
		waitFor(() -> played(0) && SCDevice.getInstance().getFrame(dvr, 0) != null);

		click(R.id.live_capture_btn);
		idle(1000);
		assertEquals(act.getString(R.string.snapshot_done), ShadowToast.getTextOfLatestToast());
		Cursor c = db.getSqlDB().rawQuery("select imagename from pictures where devicename='DVR4' and channel=0", null);
		assertTrue(c.moveToFirst());
		assertNotNull(BitmapFactory.decodeFile(ApplicationAttr.getSnapshotImageDir() + c.getString(0)));
		c.close();

		click(R.id.live_record_btn);
		Thread.sleep(700);
		click(R.id.live_record_btn);
		c = db.getSqlDB().rawQuery("select videoname, imagename from videos where devicename='DVR4'", null);
		assertTrue(c.moveToFirst());
		RecFile rec = RecFile.open(ApplicationAttr.getRecordVideoDir() + c.getString(0));
		assertNotNull(rec);
		rec.close();
		assertTrue(new java.io.File(ApplicationAttr.getSnapshotImageDir() + c.getString(1)).isFile());
		c.close();

		DevicesManager dm = DevicesManager.getInstance(act);
		click(R.id.live_favorite_btn);
		assertEquals(2, db.loadFavoriteChannels(dm.getAllDevices()).size());
		assertEquals(act.getString(R.string.favorite_add), ShadowToast.getTextOfLatestToast());
		click(R.id.live_favorite_btn);
		assertEquals(1, db.loadFavoriteChannels(dm.getAllDevices()).size());
		assertEquals(act.getString(R.string.favorite_del), ShadowToast.getTextOfLatestToast());

		// PTZ panel: move right, store preset 12, zoom, call it back, delete it
		click(R.id.live_show_ptz_btn);
		int pan = ptz(0);
		press(R.id.ptz_tool_arrow_right);
		assertTrue(ptz(0) > pan);
		((NumberPicker) act.findViewById(R.id.numberPicker1)).setValue(1);
		((NumberPicker) act.findViewById(R.id.numberPicker2)).setValue(2);
		int zoom = ptz(2);
		click(R.id.ptzset_set);
		press(R.id.ptz_tool_zoom_up);
		assertTrue(ptz(2) > zoom);
		click(R.id.ptzset_call);
		assertEquals(zoom, ptz(2));
		click(R.id.ptzset_del);
		press(R.id.ptz_tool_zoom_up);
		click(R.id.ptzset_call);
		assertTrue(ptz(2) > zoom);
	}

	int ptz(int axis) {
		return DeviceLib.recorder(dvr).ptz[0][axis];
	}

	void press(int id) {
		View b = act.findViewById(id);
		touch(b, MotionEvent.ACTION_DOWN, 2, 2);
		touch(b, MotionEvent.ACTION_UP, 2, 2);
		idle(0);
	}
}
