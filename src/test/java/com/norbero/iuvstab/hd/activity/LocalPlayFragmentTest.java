/*
 * Plays a recorded file through LocalPlayFragment and SCMediaPlayer and checks pause, single step,
 * speed changes, seeking, snapshot, end of media and deletion. Two further tests check that a
 * cleared channel row does not come back with the tab. The hosting activity and helpers come from
 * PictureFragmentTest, set up in setUp and closed in tearDown. The observer registered with
 * DataUpdater records the player's time on each redraw of dvr 0, channel 0, and sets end on
 * PlayMsgMediaEnd. The list and flag are thread-safe types because callbacks write them while the
 * test thread polls.
 */
package com.norbero.iuvstab.hd.activity;

import static com.norbero.iuvstab.hd.activity.MainFragmentActivityTest.await;
import static com.norbero.iuvstab.hd.activity.PictureFragmentTest.act;
import static com.norbero.iuvstab.hd.activity.PictureFragmentTest.click;
import static com.norbero.iuvstab.hd.activity.PictureFragmentTest.confirm;
import static com.norbero.iuvstab.hd.activity.PictureFragmentTest.db;
import static com.norbero.iuvstab.hd.activity.PictureFragmentTest.idle;
import static com.norbero.iuvstab.hd.activity.PictureFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.SeekBar;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.customwidget.DataUpdater;
import com.norbero.iuvstab.db.ApplicationAttr;
import com.norbero.iuvstab.media.SCMediaPlayer;
import com.norbero.iuvstab.network.PlayInfo;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.stub.Frame;
import com.norbero.iuvstab.stub.RecFile;
import com.norbero.iuvstab.util.DataObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LocalPlayFragmentTest {
	/**
	 * Player times are in microseconds and frames are written in milliseconds, hence T0 / 1000
	 * when writing and T0 + us when waiting.
	 */
	static final long T0 = 1700000000000L * 1000;
	final SCMediaPlayer player = SCMediaPlayer.getInstance();
	final List<Long> times = new CopyOnWriteArrayList<Long>();
	volatile boolean end;
	final DataObserver observer = new DataObserver() {
		public void viewUpdate(int dvrId, int channel, long flag) {
			// Only dvr 0, channel 0 is counted; the test later reads that same frame from
			// SCDevice.getFrame(0, 0).
			if (dvrId == 0 && channel == 0) {
				times.add(player.getLocalTime());
			}
		}

		public void viewInfoUpdate(int type, int data, int reserve, int dvrId, int channel, long flag) {
			end |= type == PlayInfo.PlayMsgMediaEnd.getValue();
		}
	};

	@Before
	public void setUp() {
		PictureFragmentTest.init();
		DataUpdater.getInstance().registerObserver(observer);
	}

	@After
	public void tearDown() {
		DataUpdater.getInstance().unRegisterObserver(observer);
		PictureFragmentTest.close();
	}

	/** Waits until the player has shown the picture at the time (µs past the first) or later. */
	void awaitTime(final long us) throws Exception {
		await(() -> player.getLocalTime() >= T0 + us);
	}

	@Test
	public void playsControlsSnapshotsAndDeletes() throws Exception {
		// 6 s of channel 2 as recording writes it: 31 pictures 200 ms apart.
		final File rec = new File(ApplicationAttr.getRecordVideoDir() + "REC_1");
		RecFile.Writer w = new RecFile.Writer(rec.getPath());
		for (int i = 0; i <= 30; i++) {
			w.write(Frame.of(2, T0 / 1000 + 200 * i));
		}
		w.close();
		// Registering the file in the database is what makes its channel row show "1 videos".
		db.saveVideo("dvr1", 2, "REC_1", "");
		LocalPlayFragment f = new LocalPlayFragment();
		PictureFragmentTest.show(f);
		assertEquals("1 videos", PictureFragmentTest.openChild(0));
		GridView grid = (GridView) act.findViewById(R.id.picture_gridview);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		idle();
		// Frames at 0 to 6000 ms give a duration of exactly 6 s.
		assertEquals("00:00:06", text(R.id.localplay_durationtime_text));

		awaitTime(0);
		// While paused the time must not move in 500 ms.
		click(R.id.localplay_pause_btn);
		long t = player.getLocalTime();
		Thread.sleep(500);
		assertEquals(t, player.getLocalTime());
		// One step must advance exactly one picture, 200000 µs, and hold there for 400 ms more.
		click(R.id.localplay_next_frame_btn);
		awaitTime(t - T0 + 200000);
		Thread.sleep(400);
		assertEquals(t + 200000, player.getLocalTime());

		// At x2, 600 ms of wall time would cover 1200000 µs. At least 800000 is required, leaving
		// slack for timing.
		click(R.id.localplay_fast_btn);
		assertEquals("x2", text(R.id.localplay_speed_text));
		t = player.getLocalTime();
		Thread.sleep(600);
		assertTrue(player.getLocalTime() - t >= 800000);
		// Two slow clicks go from x2 down to x1/2, one halving per click.
		click(R.id.localplay_flow_btn);
		click(R.id.localplay_flow_btn);
		assertEquals("x1/2", text(R.id.localplay_speed_text));

		SeekBar bar = (SeekBar) act.findViewById(R.id.localplayseekbar);
		// Seeking runs through the listener: start tracking, set progress 5000, stop tracking.
		// Progress 5000 lands at 3 s, the middle of the 6 s file.
		f.onSeekBarChangeListener.onStartTrackingTouch(bar);
		bar.setProgress(5000);
		Thread.sleep(300);
		// times is cleared only after the drag, so the first redraw recorded must come after the
		// release.
		times.clear();
		f.onSeekBarChangeListener.onStopTrackingTouch(bar);
		assertEquals("x1", text(R.id.localplay_speed_text));
		awaitTime(3000000);
		// The first picture drawn after the seek must be exactly the one at 3 s, and the seek also
		// resets the speed to x1.
		assertEquals(T0 + 3000000, (long) times.get(0));
		// The snapshot is found by the image name in the first picture entry in the database, and
		// that file must exist in the snapshot directory.
		click(R.id.localplay_capture_btn);
		await(() -> player.getLocalTime() >= T0 + 3600000);
		assertTrue(bar.getProgress() > 5000);
		assertTrue(text(R.id.localplay_progresstime_text).startsWith("00:00:0"));
		String image = db.loadPictureData().get(0).getListChilds().get(0).getMediaInfoList().get(0).getImageName();
		assertTrue(new File(ApplicationAttr.getSnapshotImageDir() + image).exists());

		// At the end the last frame has channel 2's colour, the local range is null and the seek
		// bar is back at 0.
		await(() -> end);
		idle();
		assertTrue(times.size() > 5);
		assertEquals(Frame.colorOf(2), SCDevice.getInstance().getFrame(0, 0).color());
		assertNull(player.getLocalRange());
		assertEquals(0, bar.getProgress());

		// Back on the grid, a long click enters selection, the item click selects the video, and
		// delete is confirmed. The file and its database row are removed off the test thread, so
		// the test waits for both.
		click(R.id.localplay_goback_btn);
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		click(R.id.delete_picture);
		confirm();
		await(() -> !rec.exists() && db.loadLocalVideoData().isEmpty());
	}

	@Test
	public void aClearedLastChannelRowIsLetGoWhenTheTabComesBack() {
		// Two channel rows for dvr1; child 1 holds channel 3's single video and is cleared,
		// leaving one channel row in the database.
		db.saveVideo("dvr1", 2, "REC_2", "");
		db.saveVideo("dvr1", 3, "REC_3", "");
		PictureFragmentTest.show(new LocalPlayFragment());
		assertEquals("1 videos", PictureFragmentTest.openChild(1));
		click(R.id.clear_picture);
		confirm();
		await(() -> db.loadLocalVideoData().get(0).getListChilds().size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
		// The activity goes through pause, stop, restart and resume, and the grid of the cleared
		// row must then be empty.
		PictureFragmentTest.controller.pause().stop().restart().resume();
		idle();
		GridView grid = (GridView) act.findViewById(R.id.picture_gridview);
		assertEquals(0, grid.getAdapter().getCount());
	}

	@Test
	public void aClearedChannelRowIsNotSwappedForTheNextWhenTheTabComesBack() {
		db.saveVideo("dvr1", 2, "REC_2", "");
		db.saveVideo("dvr1", 3, "REC_3", "");
		LocalPlayFragment f = new LocalPlayFragment();
		PictureFragmentTest.show(f);
		PictureFragmentTest.openChild(0);
		click(R.id.clear_picture);
		confirm();
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Detach and reattach recreate the fragment's view. The grid must stay empty rather than
		// showing channel 3's video in the slot where channel 2 was.
		act.getSupportFragmentManager().beginTransaction().detach(f).commit();
		act.getSupportFragmentManager().executePendingTransactions();
		act.getSupportFragmentManager().beginTransaction().attach(f).commit();
		act.getSupportFragmentManager().executePendingTransactions();
		idle();
		assertEquals(0, ((GridView) act.findViewById(R.id.picture_gridview)).getAdapter().getCount());
	}
}
