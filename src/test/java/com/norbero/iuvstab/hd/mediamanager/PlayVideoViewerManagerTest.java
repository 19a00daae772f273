/*
 * Drives the tablet Live and Playback screens end to end under Robolectric. Each test acts only
 * through touches, clicks and popup buttons on a freshly built MainFragmentActivity. It checks the
 * results on the shared PlayVideoViewerManager, SCDevice, the stub DeviceLib, the database and the
 * views. The helpers build on one another: row finds a list row, drag and tap send raw touch
 * sequences through it, tapWindow and played address windows by index, and seek moves a time bar.
 * setUp must finish DVR4's login before anything reads dvr, and tearDown stops every window before
 * the devices and database go.
 */
package com.norbero.iuvstab.hd.mediamanager;

import static com.norbero.iuvstab.hd.activity.MainFragmentActivityTest.await;
import static com.norbero.iuvstab.hd.activity.MainFragmentActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.StartApp;
import com.norbero.iuvstab.calview.CalendarLayout;
import com.norbero.iuvstab.calview.CalendarView;
import com.norbero.iuvstab.customwidget.Intents;
import com.norbero.iuvstab.customwidget.VideoViewerLayout;
import com.norbero.iuvstab.db.ApplicationAttr;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.hd.activity.MainFragmentActivity;
import com.norbero.iuvstab.hd.timebar.TimeBarsLayout;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.stub.DeviceLib;
import com.norbero.iuvstab.stub.RecFile;
import com.norbero.iuvstab.timebar.VideoOneDayInfo;
import com.norbero.iuvstab.util.AppUtil;
import com.norbero.iuvstab.viewdata.PlayVideoData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

/** The Live tab as the app shows it: LiveFragment in MainFragmentActivity, a logged-in "DVR4" and an offline "DVR8". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = { StartApp.RealTabHost.class, StartApp.RealTabSpec.class })
public class PlayVideoViewerManagerTest {
	// The manager is a process-wide singleton, so windows a test leaves playing would still be
	// there for the next test unless tearDown stops them.
	final PlayVideoViewerManager m = PlayVideoViewerManager.getInstance();
	MainFragmentActivity act;
	ExpandableListView list;
	DBhelper db;
	// DVR4's id, read after login; SCDevice frames and play times and DeviceLib's PTZ values are
	// all looked up by it.
	int dvr;

	@Before
	public void setUp() throws Exception {
		// These static flags keep their values from an earlier test in the same JVM, so they are
		// cleared before the app is started again.
		Intents.isStartInit = false;
		Intents.isInitLib = false;
		AppUtil.startInit(RuntimeEnvironment.getApplication());
		DevicesManager dm = DevicesManager.getInstance(RuntimeEnvironment.getApplication());
		// Devices are deleted before the rows are inserted, so each test sees exactly these two
		// devices whatever an earlier test left.
		dm.deleteAllDevices();
		db = DBhelper.getInstance(RuntimeEnvironment.getApplication());
		db.insertEyeHomeDevice("DVR4", "127.0.0.1", 9000, "", "admin", "123456", 4, 0, "");
		db.insertEyeHomeDevice("DVR8", "127.0.0.1", 9001, "", "admin", "123456", 8, 0, "");
		// DVR8's channel 0 becomes a favourite, so in the Live list group 0 holds that favourite,
		// group 1 is DVR4 and group 2 is DVR8; these are the group indexes the tests pass to drag
		// and row.
		db.saveFavorite("DVR8", 0);
		act = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		list = (ExpandableListView) act.findViewById(R.id.device_list_expandble);
		// dvr is only valid once DVR4 has logged in, so the wait comes before reading it;
		// idle(1000) then lets the list settle.
		await(() -> dm.getEyeHomeDeviceByDevName("DVR4").isLogined());
		dvr = dm.getEyeHomeDeviceByDevName("DVR4").getDvrId();
		idle(1000);
	}

	@After
	public void tearDown() {
		// Windows are stopped first, while the devices they play from still exist; the device
		// objects, the device list and the database follow.
		m.exitStopAllPlayVideoViews();
		SCDevice.destroyAll();
		DevicesManager.getInstance(act).deleteAllDevices();
		db.destroy();
	}

	void click(int id) {
		act.findViewById(id).performClick();
		idle(0);
	}

	/** a button of the open popup window */
	static void clickPopup(int id) {
		// WindowManagerGlobal keeps every window root, popup windows included, in its private
		// mViews list; every shown root holding the id gets the click, so a hidden popup with the
		// same button is skipped.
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

	/** the list row of group g (child c, -1 for the group) */
	View row(int g, int c) {
		// A child row exists only once its group is expanded; a group row, with c of -1, needs no
		// expand.
		if (c >= 0) {
			list.expandGroup(g);
			idle(0);
		}
		// The packed group or child position becomes a flat adapter position, then a child index
		// once the first visible row is subtracted, because the list only has views for visible
		// rows; a row scrolled out of view gives null.
		int flat = list.getFlatListPosition(c < 0 ? ExpandableListView.getPackedPositionForGroup(g)
				: ExpandableListView.getPackedPositionForChild(g, c));
		return list.getChildAt(flat - list.getFirstVisiblePosition());
	}

	/** Long-presses the list row of group g (child c, -1 for the group) and lets it go over window pos. */
	void drag(int g, int c, int pos) {
		drag(g, c, pos, 1000);
	}

	/** The same, the row held press ms before the finger moves. */
	void drag(int g, int c, int pos, int press) {
		View row = row(g, c);
		// Windows of later pages map to the current page's layout by pos modulo windows per page,
		// e.g. pos 9 with 4 a page is child 1.
		View w = m.getCurrMultiViewLayout().getChildAt(pos % m.getShowViews());
		int[] l = new int[2], p = new int[2];
		list.getLocationOnScreen(l);
		w.getLocationOnScreen(p);
		// The target is the window's centre in the list's own coordinates, because the move and up
		// events go to the list; e.g. a window at screen x 400 and 200 wide, with the list at x 0,
		// gives x 500.
		float x = p[0] - l[0] + w.getWidth() / 2f, y = p[1] - l[1] + w.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
		idle(press); // the long press
		// The move lands straight on the target and the up follows at the same point, so the drop
		// is made where the move ended.
		touch(list, MotionEvent.ACTION_MOVE, x, y);
		touch(list, MotionEvent.ACTION_UP, x, y);
		idle(0);
	}

	/** taps the list row of channel c of group g */
	void tap(int g, int c) {
		View row = row(g, c);
		// Down and up at the same point with no wait between them make a tap, not a long press;
		// idle(500) lets the tap's work run.
		touch(list, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
		touch(list, MotionEvent.ACTION_UP, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
		idle(500);
	}

	/** the drawable resource the image button shows */
	int image(int id) {
		// Reads the resource the Robolectric shadow says the drawable was created from, so tests
		// can compare it with R.drawable ids.
		return shadowOf(((ImageView) act.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	void tapWindow(int pos) {
		View w = m.getCurrMultiViewLayout().getChildAt(pos % m.getShowViews());
		// The touches land 5 px inside the window's top-left corner, in the page layout's
		// coordinates, since the events go to the layout and not to the window.
		touch(m.getCurrMultiViewLayout(), MotionEvent.ACTION_DOWN, w.getLeft() + 5, w.getTop() + 5);
		touch(m.getCurrMultiViewLayout(), MotionEvent.ACTION_UP, w.getLeft() + 5, w.getTop() + 5);
		idle(0);
	}

	// True only if every listed window is played and not paused; the awaits poll it until then.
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
		// Dropping DVR4's group on window 0 fills the four windows with its channels 0 to 3, in
		// order.
		drag(1, -1, 0);
		await(() -> played(0, 1, 2, 3));
		for (int i = 0; i < 4; i++) {
			final int ch = i;
			assertEquals(i, m.getPlayVideoData(i).getChannel());
			// A frame for each channel and a visible GL view show that the stream reached its
			// window.
			await(() -> SCDevice.getInstance().getFrame(dvr, ch) != null);
			VideoViewerLayout v = (VideoViewerLayout) m.getCurrMultiViewLayout().getChildAt(i);
			await(() -> v.getVideoViewer().getGLView().getVisibility() == View.VISIBLE);
		}
		// one channel onto the second window: it leaves the window that showed it
		drag(1, 3, 1);
		await(() -> played(1) && m.getPlayVideoData(1).getChannel() == 3);
		// Window 3, which showed channel 3, is no longer used once the channel has moved.
		assertFalse(m.getPlayVideoData(3).isUsed());

		tapWindow(1);
		assertEquals(1, m.getCurrPosition());
		// Stop-one pauses the selected window 1 and closes channel 3's stream, so no frame is left
		// for it.
		click(R.id.live_stop_one_btn);
		assertTrue(m.getPlayVideoData(1).isPause());
		assertNull(SCDevice.getInstance().getFrame(dvr, 3));
		// Stop-all toggles: with one window paused the first click plays all again, the second
		// pauses them all and the third plays them again; window 3 is empty and is not checked.
		click(R.id.live_stop_all_btn);
		await(() -> played(0, 1, 2));
		click(R.id.live_stop_all_btn);
		assertTrue(m.getPlayVideoData(0).isPause() && m.getPlayVideoData(2).isPause());
		click(R.id.live_stop_all_btn);
		await(() -> played(0, 1, 2));

		click(R.id.live_quality_btn);
		// The clear-quality button acts on the selected window only: window 1 goes to stream type
		// 0 and window 0 keeps 1.
		clickPopup(R.id.live_clear_button);
		assertEquals(0, m.getPlayVideoData(1).getStreamType());
		assertEquals(1, m.getPlayVideoData(0).getStreamType());

		// leaving the tab saves the windows, coming back plays them again
		TabHost tabs = (TabHost) act.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(1);
		idle(0);
		// The saved "datalist" preference must hold an entry made of window 1's values: channel 3,
		// stream type 0 and the device name.
		assertTrue(act.getSharedPreferences("live", 0).getString("datalist", "").contains("1,3,0,DVR4;"));
		tabs.setCurrentTab(0);
		// After the return the windows restart from that saved list, keeping channel, stream type
		// and the selected window.
		idle(1000);
		await(() -> played(0, 1, 2));
		assertEquals(3, m.getPlayVideoData(1).getChannel());
		assertEquals(0, m.getPlayVideoData(1).getStreamType());
		assertEquals(1, m.getCurrPosition());
	}

	@Test
	public void pageModesAndPages() {
		// Each mode is the number of windows a page shows, and the expected pages are 36 divided
		// by it, rounded up, e.g. 8 a page gives 5 pages; the list ends on 9 again so the paging
		// below runs with 9 windows a page.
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
		// Next page moves the selection by one page, from window 0 to 9, and the pager to item 1.
		assertEquals(9, m.getCurrPosition());
		assertEquals(1, pager.getCurrentItem());
		click(R.id.live_pre_page_btn);
		// Two steps back from page 1 stop at page 0: the second click leaves window 0 and item 0
		// in place.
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
		// The refusal shows the connect-fail toast, and window 0 stays unused.
		assertEquals(act.getString(R.string.connect_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTapOrACancelledPressLeavesNoDragBehind() {
		// The count of window roots before the gestures; an unchanged count afterwards means no
		// extra root was left open.
		List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		int windows = roots.size();
		tap(1, 0);
		assertEquals(windows, roots.size()); // no floating image left in the window
		View row = row(1, 0);
		touch(list, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
		idle(1000); // a long press, then the gesture is cancelled
		// Cancelling after the long press has had time to start must still remove whatever it
		// opened.
		touch(list, MotionEvent.ACTION_CANCEL, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
		idle(0);
		assertEquals(windows, roots.size());
		// the next gesture, without a long press of its own, drops nothing
		drag(1, 0, 0, 0);
		assertFalse(m.getPlayVideoData(0).isUsed());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the start's mode: Snap decodes the picture it wrote
	public void snapshotRecordFavouriteAndPtz() throws Exception {
		// Plays DVR4's channel 0 in window 0 and waits for a frame, so there is one to capture.
		drag(1, 0, 0);
		await(() -> played(0) && SCDevice.getInstance().getFrame(dvr, 0) != null);

		click(R.id.live_capture_btn);
		assertEquals(R.drawable.live_capture2, image(R.id.live_capture_btn)); // pressed, then back (221)
		idle(1000);
		assertEquals(R.drawable.live_capture_selector, image(R.id.live_capture_btn));
		assertEquals(act.getString(R.string.snapshot_done), ShadowToast.getTextOfLatestToast());
		// The snapshot's row in the pictures table names a file in the snapshot folder, and that
		// file must decode as a bitmap; decoding it needs the native graphics mode.
		Cursor c = db.getSqlDB().rawQuery("select imagename from pictures where devicename='DVR4' and channel=0", null);
		assertTrue(c.moveToFirst());
		assertNotNull(BitmapFactory.decodeFile(ApplicationAttr.getSnapshotImageDir() + c.getString(0)));
		c.close();

		click(R.id.live_record_btn);
		// Real time passes with recording on before the second click stops it; the videos row then
		// names a record file RecFile can open and a preview image file.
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
		// The add makes two favourites, DVR8's channel 0 from setUp and this one; the second click
		// removes it again.
		assertEquals(2, db.loadFavoriteChannels(dm.getAllDevices()).size());
		assertEquals(act.getString(R.string.favorite_add), ShadowToast.getTextOfLatestToast());
		click(R.id.live_favorite_btn);
		assertEquals(1, db.loadFavoriteChannels(dm.getAllDevices()).size());
		assertEquals(act.getString(R.string.favorite_del), ShadowToast.getTextOfLatestToast());

		// PTZ panel: move right, store preset 12, zoom, call it back, delete it
		click(R.id.live_show_ptz_btn);
		// Pan value before the move.
		int pan = ptz(0);
		press(R.id.ptz_tool_arrow_right);
		assertTrue(ptz(0) > pan);
		// a touch that leaves the speed bar at 50 keeps that speed: held 300 ms, right moves 1 + 15 steps
		SeekBar speed = (SeekBar) act.findViewById(R.id.ptz_tool_seekbar);
		// The middle of the track, leaving out the padding, so a touch there sets progress to 50.
		float mid = speed.getPaddingLeft() + (speed.getWidth() - speed.getPaddingLeft() - speed.getPaddingRight()) / 2f;
		touch(speed, MotionEvent.ACTION_DOWN, mid, 2);
		touch(speed, MotionEvent.ACTION_UP, mid, 2);
		assertEquals(50, speed.getProgress());
		View right = act.findViewById(R.id.ptz_tool_arrow_right);
		pan = ptz(0);
		touch(right, MotionEvent.ACTION_DOWN, 2, 2);
		Thread.sleep(300);
		touch(right, MotionEvent.ACTION_UP, 2, 2);
		assertTrue(ptz(0) - pan >= 16);
		((NumberPicker) act.findViewById(R.id.numberPicker1)).setValue(1);
		((NumberPicker) act.findViewById(R.id.numberPicker2)).setValue(2);
		// Zoom before the preset is stored: after zooming up, calling the preset must bring it
		// back exactly, and after deleting it, calling leaves the zoom raised.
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

	@Test
	public void fullScreenHidesThePanelsAndATapTogglesItsBar() {
		// Panels that full screen hides and that leaving it shows again.
		int[] panels = { R.id.live_devicelist_layout, R.id.live_tool_bar, R.id.rxcam_titlebar, R.id.menu_layout };
		View bar = act.findViewById(R.id.full_screen_live_tool_bar);
		click(R.id.in_fullplay_screen_btn);
		for (int id : panels) {
			assertEquals(View.GONE, act.findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, bar.getVisibility());
		tapWindow(0);
		// In full screen a tap on a window toggles the floating tool bar; outside full screen a
		// tap leaves it hidden.
		assertEquals(View.GONE, bar.getVisibility());
		tapWindow(0);
		assertEquals(View.VISIBLE, bar.getVisibility());
		click(R.id.out_fullplay_screen_btn);
		for (int id : panels) {
			assertEquals(View.VISIBLE, act.findViewById(id).getVisibility());
		}
		assertEquals(View.GONE, bar.getVisibility());
		tapWindow(0);
		assertEquals(View.GONE, bar.getVisibility());
	}

	// Text of the playback speed label, compared with status strings and "x" factors.
	String speed() {
		return ((TextView) act.findViewById(R.id.playback_speed_text)).getText().toString();
	}

	/** The Playback tab; DVR4's channel 0 records 08:00-12:00 every day, channel 2 never. */
	@Test
	public void playbackFindsTheDaysAndPlaysTheRecordings() {
		((TabHost) act.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		idle(1000);
		list = (ExpandableListView) act.findViewById(R.id.playback_devicelist_expandble);
		CalendarView cal = ((CalendarLayout) act.findViewById(R.id.mycalendar)).getMainView();

		// choosing the channel marks this month's recorded days, up to today
		Calendar now = Calendar.getInstance();
		int today = now.get(Calendar.DAY_OF_MONTH);
		// Bit d-1 stands for day d: every day before today is set, and today's bit is set only
		// from 08:00, when its recording begins. E.g. the 5th at 09:00 gives (1 << 4) - 1 = 15, or
		// 16, = 31; before 08:00 it stays 15.
		int days = (1 << (today - 1)) - 1 | (now.get(Calendar.HOUR_OF_DAY) >= 8 ? 1 << (today - 1) : 0);
		tap(0, 0);
		// mDays is the calendar's private bitmask of marked days, read by reflection.
		await(() -> (Integer) ReflectionHelpers.getField(cal, "mDays") == days);
		// searching it before a day is picked asks for one
		click(R.id.playback_search_channels_time);
		assertEquals(act.getString(R.string.not_select_date), ShadowToast.getTextOfLatestToast());
		// so does dropping the whole device: each of its four windows counts down once
		drag(0, -1, 0);
		assertEquals(0, m.mSelVideosNumForCheckDate);
		assertEquals(act.getString(R.string.not_select_date), ShadowToast.getTextOfLatestToast());

		// yesterday, a channel without recordings: "not found", the window empties
		cal.setmTouchedCell(now.getTimeInMillis() / 1000 - 86400);
		drag(0, 2, 0);
		await(() -> !m.getPlayVideoData(0).isUsed());
		assertEquals(act.getString(R.string.not_found_videos), ShadowToast.getTextOfLatestToast());

		// the recorded channel: its bar shows 08:00-12:00 and it plays from 08:00
		drag(0, 0, 0);
		PlayVideoData d = m.getPlayVideoData(0);
		SCDevice sc = SCDevice.getInstance();
		await(() -> d.isPlayed() && sc.getPlayTime(dvr, 0) > 0);
		// Segments are in seconds of the day, so 08:00 to 12:00 is 28800 to 43200.
		VideoOneDayInfo info = m.getExistVideoOneDayInfosList(dvr, 0, d.getYear(), d.getMonth(), d.getDay());
		assertEquals(8 * 3600, info.getSegments().get(0).start);
		assertEquals(12 * 3600, info.getSegments().get(0).end);
		Calendar c = Calendar.getInstance();
		c.clear();
		// Calendar months start at 0, hence getMonth() - 1; eight is that day's 08:00 in epoch
		// seconds, to compare with SCDevice's play time.
		c.set(d.getYear(), d.getMonth() - 1, d.getDay(), 8, 0);
		long eight = c.getTimeInMillis() / 1000, t = sc.getPlayTime(dvr, 0);
		assertTrue(t >= eight && t < eight + 4 * 3600);
		TimeBarsLayout bars = (TimeBarsLayout) act.findViewById(R.id.playback_progressbar);
		// getDragTime is in seconds of the day, unlike the epoch play time.
		await(() -> bars.getDragTime(0) >= 8 * 3600);

		click(R.id.playback_pause_btn);
		assertTrue(d.isPause());
		// Pause shows the pause status, next frame while paused shows the step status, and the
		// second pause click resumes.
		assertEquals(act.getString(R.string.pause_status), speed());
		click(R.id.playback_next_frame_btn);
		assertEquals(act.getString(R.string.stepin), speed());
		click(R.id.playback_pause_btn);
		assertFalse(d.isPause());
		click(R.id.playback_flow_btn);
		// From normal speed, slow gives x1/2, and fast twice goes x1/2 to x1 to x2.
		assertEquals("x1/2", speed());
		click(R.id.playback_fast_btn);
		click(R.id.playback_fast_btn);
		assertEquals("x2", speed());
		click(R.id.playback_sound_btn);
		assertTrue(d.isOpenAudio());
		assertEquals(R.drawable.live_open_sound2, image(R.id.playback_sound_btn));
		click(R.id.playback_sound_btn);
		assertFalse(d.isOpenAudio());
		click(R.id.playback_stop_btn);
		// Stop leaves the data stopped; play-all must restart it.
		assertTrue(d.isStop());
		click(R.id.playback_playall_btn);
		await(() -> d.isPlayed() && !d.isStop());

		// the bar dragged to 10:30: play continues there
		seek(bars, 37800, eight);

		// a failed search on the second window leaves the first one's bar: it still seeks
		ShadowToast.reset();
		drag(0, 2, 1);
		// Window 1 searches channel 2, finds nothing and is emptied.
		await(() -> ShadowToast.getLatestToast() != null && !m.getPlayVideoData(1).isUsed());
		assertEquals(act.getString(R.string.not_found_videos), ShadowToast.getTextOfLatestToast());
		seek(bars, 11 * 3600, eight);

		// sync: the two channels chosen in the list play on the same time and pause together
		((CheckBox) act.findViewById(R.id.playback_sync_checkbox)).setChecked(true);
		tap(0, 0);
		tap(0, 1);
		// a login change rebuilds the rows: a second tap still takes its channel out
		act.sendBroadcast(new Intent("com.norbero.iuvstabhd.LOGIN_DATA_CHANGE").putExtra("dvrId", dvr));
		tap(0, 1);
		// That tap took channel 1 out, so its row shows no play status; the next tap puts it back.
		assertEquals(View.GONE, row(0, 1).findViewById(R.id.live_devicelist_channel_play_status).getVisibility());
		tap(0, 1);
		// Dropping channel 0 starts both chosen channels, window 1 taking channel 1, and their
		// play times must differ by under a minute.
		drag(0, 0, 0);
		await(() -> played(0, 1) && sc.getPlayTime(dvr, 1) > 0 && m.getPlayVideoData(1).getChannel() == 1);
		assertTrue(Math.abs(sc.getPlayTime(dvr, 0) - sc.getPlayTime(dvr, 1)) < 60);
		click(R.id.playback_pause_btn);
		// With sync on, one pause click pauses both windows.
		assertTrue(m.getPlayVideoData(0).isPause() && m.getPlayVideoData(1).isPause());
	}

	/** Drags window 0's bar to the second of the day to and waits for play to go on there. */
	void seek(TimeBarsLayout bars, int to, long eight) {
		SCDevice sc = SCDevice.getInstance();
		View bar = bars.findViewById(R.id.timebar_horizontalscrollview_one);
		// The bar spans the whole day over its width, so the offset in pixels is seconds times
		// width / 86400; e.g. 10:00 to 10:30 over 960 px is 1800 * 960 / 86400 = 20 px. Moving the
		// finger left by dx moves the time later.
		float dx = (to - bars.getDragTime(0)) * bars.getWidth() / 86400f;
		touch(bar, MotionEvent.ACTION_DOWN, 500, 10);
		touch(bar, MotionEvent.ACTION_MOVE, 500 - dx, 10);
		// Idling between the move and the up lets the move's work run before the release.
		idle(0);
		touch(bar, MotionEvent.ACTION_UP, 500 - dx, 10);
		// eight - 8 * 3600 is that day's midnight, so at is the bar's time in epoch seconds; the
		// bar must end within 2 minutes of the target and play within a minute after at.
		long at = eight - 8 * 3600 + bars.getDragTime(0);
		assertTrue(Math.abs(bars.getDragTime(0) - to) < 120);
		await(() -> sc.getPlayTime(dvr, 0) >= at && sc.getPlayTime(dvr, 0) < at + 60);
	}

	// Value of an axis at row 0 of the stub recorder's ptz table; axis 0 rises with right moves
	// and axis 2 with zoom-up, as the asserts use them.
	int ptz(int axis) {
		return DeviceLib.recorder(dvr).ptz[0][axis];
	}

	void press(int id) {
		// Down and up with no wait between them: one short press, unlike the 300 ms hold in the
		// snapshot test.
		View b = act.findViewById(id);
		touch(b, MotionEvent.ACTION_DOWN, 2, 2);
		touch(b, MotionEvent.ACTION_UP, 2, 2);
		idle(0);
	}
}
