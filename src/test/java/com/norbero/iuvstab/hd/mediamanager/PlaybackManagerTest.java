package com.norbero.iuvstab.hd.mediamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.calview.CalendarLayout;
import com.norbero.iuvstab.calview.CalendarView;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.hd.activity.PlaybackFragment;
import com.norbero.iuvstab.hd.customadapter.ExpandableListAdapter;
import com.norbero.iuvstab.hd.timebar.TimeBarsLayout;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.timebar.VideoOneDayInfo;
import com.norbero.iuvstab.viewdata.PlayVideoData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

/** The playback half of the manager, through PlaybackFragment, on the stand-in whose channel 1 records 08:00-12:00. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackManagerTest {
	final PlayVideoViewerManager m = PlayVideoViewerManager.getInstance();
	ActivityController<FragmentActivity> controller;
	FragmentActivity act;

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		SCDevice.getInstance().logoutDevice(1);
		DBhelper.getInstance(act).destroy();
	}

	void click(int id) {
		act.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	String speed() {
		return ((TextView) act.findViewById(R.id.playback_speed_text)).getText().toString();
	}

	@Test
	public void monthDaysDayPlaybackControlsAndDrag() {
		PlayVideoViewerManagerTest.login();
		controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		act = controller.get();
		act.setContentView(R.layout.main);
		PlaybackFragment f = new PlaybackFragment();
		act.getSupportFragmentManager().beginTransaction().add(R.id.realtabcontent, f).commit();
		act.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		CalendarView cal = ((CalendarLayout) act.findViewById(R.id.mycalendar)).getMainView();

		// choosing the channel marks the recorded days of this month, up to today
		Calendar now = Calendar.getInstance();
		int today = now.get(Calendar.DAY_OF_MONTH), days = (1 << (today - 1)) - 1;
		days |= now.get(Calendar.HOUR_OF_DAY) >= 8 ? 1 << (today - 1) : 0;
		m.searchDaysInMonth("DVR4", 0);
		final int expected = days;
		PlayVideoViewerManagerTest.waitFor(() -> (Integer) ReflectionHelpers.getField(cal, "mDays") == expected);

		// a day without recordings of the channel: "not found", the window empties
		cal.setmTouchedCell(now.getTimeInMillis() / 1000 - 86400);
		m.getCurrMultiViewLayout().draggedToPosition(5, 5, "DVR4", 2, 1, false);
		PlayVideoViewerManagerTest.waitFor(() -> !m.getPlayVideoData(0).isUsed());
		assertEquals(act.getString(R.string.not_found_videos), ShadowToast.getTextOfLatestToast());

		// yesterday's 08:00-12:00 plays from 08:00
		m.getCurrMultiViewLayout().draggedToPosition(5, 5, "DVR4", 0, 1, false);
		PlayVideoData d = m.getPlayVideoData(0);
		PlayVideoViewerManagerTest.waitFor(() -> d.isPlayed() && SCDevice.getInstance().getPlayTime(1, 0) > 0);
		VideoOneDayInfo info = m.getExistVideoOneDayInfosList(1, 0, d.getYear(), d.getMonth(), d.getDay());
		assertEquals(8 * 3600, info.getSegments().get(0).start);
		assertEquals(12 * 3600, info.getSegments().get(0).end);
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(d.getYear(), d.getMonth() - 1, d.getDay(), 8, 0);
		long eight = c.getTimeInMillis() / 1000, t = SCDevice.getInstance().getPlayTime(1, 0);
		assertTrue(t >= eight && t < eight + 4 * 3600);
		TimeBarsLayout bars = (TimeBarsLayout) act.findViewById(R.id.playback_progressbar);
		PlayVideoViewerManagerTest.waitFor(() -> bars.getDragTime(0) >= 8 * 3600);

		click(R.id.playback_pause_btn);
		assertTrue(d.isPause());
		assertEquals(act.getString(R.string.pause_status), speed());
		click(R.id.playback_next_frame_btn);
		assertEquals(act.getString(R.string.stepin), speed());
		click(R.id.playback_pause_btn);
		assertFalse(d.isPause());
		click(R.id.playback_flow_btn);
		assertEquals("x1/2", speed());
		click(R.id.playback_fast_btn);
		click(R.id.playback_fast_btn);
		assertEquals("x2", speed());
		click(R.id.playback_stop_btn);
		assertTrue(d.isStop());
		click(R.id.playback_playall_btn);
		PlayVideoViewerManagerTest.waitFor(() -> d.isPlayed() && !d.isStop());

		// the bar dragged to 10:30 (209, then 1001 on release): play continues there
		Handler h = ReflectionHelpers.getField(f, "mHandler");
		h.obtainMessage(209, 0, 0).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		bars.refreshTimeBarForEachSec(eight + 9000, 0);
		h.obtainMessage(1001, 0, 0).sendToTarget();
		PlayVideoViewerManagerTest.waitFor(() -> SCDevice.getInstance().getPlayTime(1, 0) >= eight + 9000
				&& SCDevice.getInstance().getPlayTime(1, 0) < eight + 9060);

		// sync: the two channels chosen in the list play on the same time and pause together
		((CheckBox) act.findViewById(R.id.playback_sync_checkbox)).setChecked(true);
		ExpandableListAdapter list = ReflectionHelpers.getField(f, "mExpandableListAdapter");
		list.progressSyncListChild(0, 0);
		list.progressSyncListChild(0, 1);
		m.getCurrMultiViewLayout().draggedToPosition(5, 5, "DVR4", 0, 1, true);
		SCDevice sc = SCDevice.getInstance();
		PlayVideoViewerManagerTest.waitFor(() -> m.getPlayVideoData(1).isPlayed() && sc.getPlayTime(1, 1) > 0);
		assertTrue(Math.abs(sc.getPlayTime(1, 0) - sc.getPlayTime(1, 1)) < 60);
		click(R.id.playback_pause_btn);
		assertTrue(m.getPlayVideoData(0).isPause() && m.getPlayVideoData(1).isPause());
	}
}
