package com.norbero.iuvstab.hd.mediamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.customadapter.DragGridViewAdapter;
import com.norbero.iuvstab.customwidget.DataUpdater;
import com.norbero.iuvstab.customwidget.Intents;
import com.norbero.iuvstab.customwidget.VideoViewerLayout;
import com.norbero.iuvstab.db.ApplicationAttr;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.decode.BeepManager;
import com.norbero.iuvstab.hd.customwigdet.MultiViewLayout;
import com.norbero.iuvstab.hd.customwigdet.VideoViewPager;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.stub.DeviceLib;
import com.norbero.iuvstab.stub.RecFile;
import com.norbero.iuvstab.util.AppUtil;
import com.norbero.iuvstab.viewdata.PlayVideoData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayVideoViewerManagerTest {
	static final Context app = RuntimeEnvironment.getApplication();
	final PlayVideoViewerManager m = PlayVideoViewerManager.getInstance();
	final List<Integer> msgs = Collections.synchronizedList(new ArrayList<Integer>());
	Activity act;
	VideoViewPager pager;

	/** Handles the manager's messages as LiveFragment's handler does. */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			msgs.add(msg.what);
			if (msg.what == 15) {
				m.processPlayVideoViewSuccessful((PlayVideoData) msg.obj);
			} else if (msg.what == 16) {
				m.processPlayVideoViewFail((PlayVideoData) msg.obj, true);
			} else if (msg.what == 109) {
				m.startRender((PlayVideoData) msg.obj);
			} else if (msg.what == 130) {
				m.hideImageAfterSnapshot(msg.getData().getInt("currPosition"));
			}
		}
	};

	/** Fresh folders and database, and the 4-channel stand-in recorder "DVR4" logged in as dvrId 1. */
	static EyeHomeDevice login() {
		Intents.isStartInit = false;
		AppUtil.startInit(app);
		DevicesManager dm = DevicesManager.getInstance(app);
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

	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	int count(int what) {
		return Collections.frequency(new ArrayList<Integer>(msgs), what);
	}

	@Before
	public void setUp() {
		login();
		act = Robolectric.setupActivity(Activity.class);
		pager = new VideoViewPager(act);
		act.setContentView(pager);
		m.init(handler, act, 0);
		m.initViewPager(pager, new DragGridViewAdapter(act));
		DataUpdater.getInstance().registerObserver(m);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		DataUpdater.getInstance().unRegisterObserver(m);
		m.exitStopAllPlayVideoViews();
		SCDevice.getInstance().logoutDevice(1);
		DBhelper.getInstance(app).destroy();
	}

	/** window under the middle of the page's pos-th cell in 4-window mode */
	void drop(int pos, String dev, int channel, int count) {
		MultiViewLayout page = m.getCurrMultiViewLayout();
		page.draggedToPosition(page.getWidth() * (1 + 2 * (pos % 2)) / 4, page.getHeight() * (1 + 2 * (pos / 2)) / 4,
				dev, channel, count, false);
	}

	@Test
	public void deviceGroupDropPlaysFourWindowsThenStopPlayAndRestore() {
		m.resetCurrViewPage();
		drop(0, "DVR4", 0, 4);
		waitFor(() -> count(15) == 4 && count(109) == 4);
		for (int i = 0; i < 4; i++) {
			assertEquals(i, m.getPlayVideoData(i).getChannel());
			assertNotNull(SCDevice.getInstance().getFrame(1, i));
			VideoViewerLayout v = (VideoViewerLayout) m.getCurrMultiViewLayout().getChildAt(i);
			assertEquals(View.VISIBLE, v.getVideoViewer().getGLView().getVisibility());
		}
		// one channel onto the second window: it leaves the window that showed it
		drop(1, "DVR4", 3, 1);
		waitFor(() -> count(15) == 5);
		assertEquals(3, m.getPlayVideoData(1).getChannel());
		assertFalse(m.getPlayVideoData(3).isUsed());

		m.itemPositionClick(1);
		assertTrue(m.stopOrPlayOne());
		assertNull(SCDevice.getInstance().getFrame(1, 3));
		assertTrue(m.isExistPauseVideoViewInCurrPage());
		assertFalse(m.stopOrPlayAll());
		waitFor(() -> count(15) == 6);
		assertTrue(m.stopOrPlayAll());
		assertTrue(m.getPlayVideoData(0).isPause() && m.getPlayVideoData(2).isPause());
		assertFalse(m.stopOrPlayAll());
		waitFor(() -> count(15) == 9);

		m.selectPlayVideoType(0);
		assertEquals(0, m.getPlayVideoData(1).getStreamType());

		// leaving the tab saves the windows, coming back plays them again
		m.saveLiveStatus();
		m.stopAllPlayVideoViews();
		m.init(handler, act, 0);
		m.initViewPager(pager, new DragGridViewAdapter(act));
		m.restoreLiveStatus(act.getSharedPreferences("live", 0).getString("datalist", "").split(";"));
		waitFor(() -> count(15) == 12);
		assertEquals(3, m.getPlayVideoData(1).getChannel());
		assertEquals(0, m.getPlayVideoData(1).getStreamType());
		assertEquals(1, m.getCurrPosition());
	}

	@Test
	public void pageModesAndPages() {
		int[][] modes = { { 1, 36 }, { 4, 9 }, { 6, 6 }, { 8, 5 }, { 9, 4 }, { 16, 3 }, { 36, 1 } };
		for (int[] mode : modes) {
			m.selectedModeAndRefreshViews(mode[0], true, false, false);
			assertEquals(mode[0], m.getShowViews());
			assertEquals(mode[1], pager.getAdapter().getCount());
			assertEquals(mode[0], m.getCurrMultiViewLayout().getChildCount());
		}
		m.selectedModeAndRefreshViews(9, true, false, false);
		m.gotoNextPage();
		assertEquals(9, m.getCurrPosition());
		assertEquals(1, pager.getCurrentItem());
		m.gotoPrePage();
		assertEquals(0, m.getCurrPosition());
		m.gotoPrePage();
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void channelOfLoggedOutDeviceDoesNotPlay() {
		EyeHomeDevice off = new EyeHomeDevice();
		off.setDvrId(2);
		off.setDeviceName("DVR8");
		off.setChannelNum(8);
		DevicesManager.getInstance(app).insertDevice(off);
		drop(0, "DVR8", 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(m.getPlayVideoData(0).isUsed());
		assertTrue(msgs.contains(147));
	}

	@Test
	public void snapshotRecordFavouriteAndPtz() throws Exception {
		drop(0, "DVR4", 0, 1);
		waitFor(() -> count(109) == 1);
		DBhelper db = DBhelper.getInstance(app);

		m.doSnapCapture(new BeepManager(act, true));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(msgs.contains(130));
		Cursor c = db.getSqlDB().rawQuery("select imagename from pictures where devicename='DVR4' and channel=0", null);
		assertTrue(c.moveToFirst());
		assertNotNull(BitmapFactory.decodeFile(ApplicationAttr.getSnapshotImageDir() + c.getString(0)));
		c.close();

		m.doRecord();
		Thread.sleep(700);
		m.doRecord();
		c = db.getSqlDB().rawQuery("select videoname, imagename from videos where devicename='DVR4'", null);
		assertTrue(c.moveToFirst());
		RecFile rec = RecFile.open(ApplicationAttr.getRecordVideoDir() + c.getString(0));
		assertNotNull(rec);
		rec.close();
		assertTrue(new java.io.File(ApplicationAttr.getSnapshotImageDir() + c.getString(1)).isFile());
		c.close();

		m.addViewToFavorite();
		assertEquals(1, db.loadFavoriteChannels(DevicesManager.getInstance(app).getAllDevices()).size());
		m.addViewToFavorite();
		assertEquals(0, db.loadFavoriteChannels(DevicesManager.getInstance(app).getAllDevices()).size());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(msgs.contains(132) && msgs.contains(149));

		assertTrue(m.checkChannelAuthorizedInPTZ());
		int[] ptz = DeviceLib.recorder(1).ptz[0];
		int pan = ptz[0];
		m.operateDirection(R.id.ptz_tool_arrow_right, 50, 0);
		m.operateDirection(R.id.ptz_tool_arrow_right, 50, 1);
		assertTrue(DeviceLib.recorder(1).ptz[0][0] > pan);
		int[] preset = DeviceLib.recorder(1).ptz[0].clone();
		m.operatePrePoint(R.id.ptzset_set, 1, 12, 0);
		m.operateDirection(R.id.ptz_tool_zoom_up, 50, 0);
		m.operateDirection(R.id.ptz_tool_zoom_up, 50, 1);
		m.operatePrePoint(R.id.ptzset_call, 2, 12, 0);
		assertEquals(preset[2], DeviceLib.recorder(1).ptz[0][2]);
		m.operatePrePoint(R.id.ptzset_del, 3, 12, 0);
		m.operateDirection(R.id.ptz_tool_zoom_up, 50, 0);
		m.operateDirection(R.id.ptz_tool_zoom_up, 50, 1);
		m.operatePrePoint(R.id.ptzset_call, 2, 12, 0);
		assertTrue(DeviceLib.recorder(1).ptz[0][2] > preset[2]);
	}
}
