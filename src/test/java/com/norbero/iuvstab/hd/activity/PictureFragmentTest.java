/*
 * Tests the picture tab's fragment inside a bare FragmentActivity, with snapshot files written
 * through SCDevice.snapshot and rows saved in the pictures table. The fields and helpers are
 * static so init, close, show and the view helpers share one controller and activity. show must
 * run before any helper that looks up views, and close assumes show has set the controller. init
 * reports the card as mounted, empties the pictures and videos tables and sets up the shared
 * ImageLoader only once, as the main window does. Tests cover the device list, the gallery's taps
 * and zoom, single delete and clearing all.
 */
package com.norbero.iuvstab.hd.activity;

import static com.norbero.iuvstab.hd.activity.MainFragmentActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.norbero.iuvstab.R;
import com.norbero.iuvstab.customwidget.Intents;
import com.norbero.iuvstab.customwidget.PhotoView;
import com.norbero.iuvstab.db.ApplicationAttr;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.stub.Frame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PictureFragmentTest {
	/**
	 * The application context, used for the database and for reading strings.
	 */
	static final Context app = RuntimeEnvironment.getApplication();
	static ActivityController<FragmentActivity> controller;
	static FragmentActivity act;
	static DBhelper db;

	/** A mounted card, fresh folders and database, the image loader as the main window sets it up. */
	@Before
	public void setUp() {
		init();
	}

	@After
	public void tearDown() {
		close();
	}

	static void init() {
		// The storage state is set before the database or any folder is touched.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intents.isStartInit = false;
		db = DBhelper.getInstance(app);
		// Both media tables are emptied so only rows written by the running test appear.
		db.getSqlDB().delete("pictures", null, null);
		db.getSqlDB().delete("videos", null, null);
		// The image loader is a single shared instance, so it is set up only when no earlier test
		// already did so.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
		}
	}

	static void close() {
		// Tears down the activity made by show, then the database.
		controller.pause().stop().destroy();
		db.destroy();
	}

	/** Shows the fragment as its tab does. */
	static void show(Fragment f) {
		controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		act = controller.get();
		// Commits and runs the transaction at once so the fragment's views exist; idle then runs
		// whatever the fragment posted.
		act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		act.getSupportFragmentManager().executePendingTransactions();
		idle();
	}

	static void idle() {
		// Runs every task already due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	static void click(int id) {
		act.findViewById(id).performClick();
		idle();
	}

	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Opens a channel row of the first device in the list. */
	static String openChild(int child) {
		ExpandableListView list = (ExpandableListView) act.findViewById(R.id.picture_list_expandble);
		// Exactly one device group must be listed.
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		// The row is built from the adapter; its flat position is 1 + child because group 0's
		// header takes position 0, e.g. child 0 is at position 1 once the group is expanded.
		View row = list.getExpandableListAdapter().getChildView(0, child, true, null, list);
		list.expandGroup(0);
		list.performItemClick(row, 1 + child, child);
		idle();
		// Returns the totals text of that row, e.g. "2 " followed by the picture unit.
		return ((TextView) row.findViewById(R.id.picture_totals)).getText().toString();
	}

	@Test
	public void listsOpensGalleryDeletesAndClears() throws Exception {
		final String dir = ApplicationAttr.getSnapshotImageDir();
		// Two frames on device 7 channel 1, each saved as IMG_0.jpg and IMG_1.jpg; snapshot
		// returns 1 on success.
		for (int i = 0; i < 2; i++) {
			SCDevice.getInstance().putFrame(7, 1, Frame.of(1, i));
			assertEquals(1, SCDevice.snapshot(7, 1, dir + "IMG_" + i + ".jpg", 0));
			// Both pictures are recorded under device "dvr1" channel 1, so the list shows one
			// group with one channel.
			db.savePicture("dvr1", 1, "IMG_" + i + ".jpg");
		}
		show(new PictureFragment());
		assertEquals("2 " + app.getString(R.string.picture_unit), openChild(0));
		GridView grid = (GridView) act.findViewById(R.id.picture_gridview);
		assertEquals(2, grid.getAdapter().getCount());

		// Clicking the second picture opens the gallery on it, shown as index "2/2".
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		idle();
		assertEquals("2/2", text(R.id.picture_index));
		View title = act.findViewById(R.id.picture_gallery_title);
		View page = ((ViewPager) act.findViewById(R.id.image_viewpager)).getChildAt(0);
		// One tap, down then up 50 ms later at the same point.
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// Waiting 500 ms with no second tap lets it count as a single tap, which hides the title
		// and the delete tool.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.GONE, title.getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.delete_tool).getVisibility());
		// Down at 600 ms, up at 650, down at 700, up at 750: a double tap, after which the view's
		// scale must be 2.5.
		for (int i = 0; i < 4; i++) {
			page.dispatchTouchEvent(MotionEvent.obtain(t, t + 600 + 50 * i, i % 2 == 0 ? MotionEvent.ACTION_DOWN
					: MotionEvent.ACTION_UP, 10, 10, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(2.5f, ((PhotoView) page).getScale(), 0.01f);
		// The double tap must not bring the title back.
		assertEquals(View.GONE, title.getVisibility());

		click(R.id.delete_gallery_picture);
		confirm();
		// Deleting in the gallery removes only the shown picture's file; IMG_0 stays.
		assertFalse(new File(dir + "IMG_1.jpg").exists());
		assertTrue(new File(dir + "IMG_0.jpg").exists());
		// The database keeps one entry for the channel and the index drops to "1/1".
		assertEquals(1, db.loadPictureData().get(0).getListChilds().get(0).getMediaInfoList().size());
		assertEquals("1/1", text(R.id.picture_index));

		click(R.id.goback_btn);
		click(R.id.clear_picture);
		confirm();
		// Clearing finishes off the main thread, so the wait holds until the rows, the last file
		// and the progress dialog are all gone.
		await(() -> db.loadPictureData().isEmpty() && !new File(dir + "IMG_0.jpg").exists()
				&& !ShadowDialog.getLatestDialog().isShowing());
		// With no pictures the list has no device group.
		assertEquals(0, ((ExpandableListView) act.findViewById(R.id.picture_list_expandble))
				.getExpandableListAdapter().getGroupCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the rows' pictures
	public void aRowWhosePictureIsGoneDropsTheRecycledThumbnail() {
		// One picture on channel 1 with a real file, and a row for channel 2 whose file never
		// exists.
		SCDevice.getInstance().putFrame(7, 1, Frame.of(1, 0));
		assertEquals(1, SCDevice.snapshot(7, 1, ApplicationAttr.getSnapshotImageDir() + "IMG_0.jpg", 0));
		db.savePicture("dvr1", 1, "IMG_0.jpg");
		db.savePicture("dvr1", 2, "GONE.jpg");
		show(new PictureFragment());
		ExpandableListView list = (ExpandableListView) act.findViewById(R.id.picture_list_expandble);
		// Child 0 is built fresh and shows the decoded thumbnail of IMG_0.
		View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		ImageView image = (ImageView) row.findViewById(R.id.picture_image);
		Object shown = image.getDrawable();
		// The same row view is reused for child 1, whose file is missing; its image must then hold
		// another drawable, not the recycled thumbnail.
		list.getExpandableListAdapter().getChildView(0, 1, true, row, list);
		assertNotSame(shown, image.getDrawable());
	}
}
