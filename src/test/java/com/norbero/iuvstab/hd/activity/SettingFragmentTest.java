/*
 * Tests SettingFragment inside a bare FragmentActivity, loaded with two devices: Cam1 by IP with 4
 * channels and Shop by device id with 2 channels. The menu list setting_itemlist swaps the page
 * shown in setting_items_content, so page() must be read again after every tap. The tap helpers
 * build rows from the adapters and click them at the positions the lists use. Tests cover ticking
 * favourites, the help pages, and exporting then importing the device list, including a folder
 * without write right and a file that is not an export.
 */
package com.norbero.iuvstab.hd.activity;

import static com.norbero.iuvstab.hd.activity.MainFragmentActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.customwidget.Intents;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.hd.customwigdet.FavriteExpandableListView;
import com.norbero.iuvstab.hd.customwigdet.SettingHeadLayout;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.util.AppUtil;
import com.norbero.iuvstab.viewdata.ChildInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
	private ActivityController<FragmentActivity> controller;
	private FragmentActivity act;
	private DBhelper db;
	private DevicesManager dm;

	@Before
	public void setUp() {
		Intents.isStartInit = false;
		controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		act = controller.get();
		db = DBhelper.getInstance(act);
		dm = DevicesManager.getInstance(act);
		dm.deleteAllDevices();
		// Cam1 is reached by IP and port with 4 channels.
		db.insertEyeHomeDevice("Cam1", "127.0.0.1", 9000, "", "admin", "123456", 4, 0, "");
		// Shop has no IP, port 0 and snAB12 in two fields, which the import check later reads back
		// as device id and push id.
		db.insertEyeHomeDevice("Shop", "", 0, "snAB12", "admin", "", 2, 1, "snAB12");
		// The manager is loaded from the database rows so both hold the same dvr ids.
		dm.insertDevices(db.getAllDevices());
		act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingFragment()).commit();
		act.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		SCDevice.destroyAll();
		dm.deleteAllDevices();
		db.destroy();
	}

	private View page() {
		// The page currently shown by the menu; it is replaced on each menu tap.
		return ((ViewGroup) act.findViewById(R.id.setting_items_content)).getChildAt(0);
	}

	/** Taps the list row whose view id is the given one (menu rows carry their icon or title id). */
	private void tap(ListView list, int rowId) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Each row is built fresh and matched by its view id, which for menu rows is a
			// drawable or string id.
			View row = a.getView(i, null, list);
			if (row.getId() == rowId) {
				list.performItemClick(row, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Fails when no row carries the id.
		throw new AssertionError("no row " + rowId);
	}

	private void tapChannel(FavriteExpandableListView list, int group, int child) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		int flat = 0;
		for (int g = 0; g < group; g++) {
			// Each earlier group takes one header position plus its children when expanded, e.g.
			// group 0 expanded with 4 children puts group 1's child 0 at position 6.
			flat += 1 + (list.isGroupExpanded(g) ? a.getChildrenCount(g) : 0);
		}
		View row = a.getChildView(group, child, false, null, list);
		list.performItemClick(row, flat + 1 + child, child);
	}

	@Test
	public void opensOnTheDevicesAndStoresTickedFavourites() {
		ListView menu = (ListView) act.findViewById(R.id.setting_itemlist);
		// Three menu rows, and the devices page lists both devices.
		assertEquals(3, menu.getAdapter().getCount());
		assertEquals(2, ((ListView) page()).getAdapter().getCount());

		tap(menu, R.drawable.setting_myfavorites);
		FavriteExpandableListView fav = (FavriteExpandableListView) page().findViewById(R.id.favorite_channel_listview);
		ExpandableListAdapter a = fav.getExpandableListAdapter();
		assertEquals(2, a.getGroupCount());
		assertEquals(4, a.getChildrenCount(0));
		assertEquals(2, a.getChildrenCount(1));
		fav.expandGroup(0);
		fav.expandGroup(1);
		// Each tap on a channel ticks it as a favourite.
		tapChannel(fav, 0, 2);
		tapChannel(fav, 1, 0);
		List<ChildInfo> favorites = db.loadFavoriteChannels(dm.getAllDevices());
		assertEquals(2, favorites.size());
		// Cam1's channel comes before Shop's channel in the loaded list.
		assertEquals("Cam1 2", favorites.get(0).getDeviceName() + " " + favorites.get(0).getChannel());
		assertEquals("Shop 0", favorites.get(1).getDeviceName() + " " + favorites.get(1).getChannel());
		// Tapping Cam1 channel 2 again unticks it, leaving one favourite.
		tapChannel(fav, 0, 2);
		assertEquals(1, db.loadFavoriteChannels(dm.getAllDevices()).size());

	}

	@Test
	public void helpShowsAboutAndPrivacyPolicyAndExportThenImportBringsTheDevicesBack() throws Exception {
		ListView menu = (ListView) act.findViewById(R.id.setting_itemlist);
		tap(menu, R.drawable.setting_help);
		ListView help = (ListView) page().findViewById(R.id.helpmenulistview);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < help.getAdapter().getCount(); i++) {
			titles.append(((TextView) help.getAdapter().getView(i, null, help).findViewById(R.id.text)).getText()).append(';');
		}
		// Help offers these four entries in this order.
		assertEquals("About;Import Data;Export Data;Privacy Policy;", titles.toString());
		tap(help, R.string.menu_about_title);
		// About loads the local English user guide.
		assertEquals("file:///android_asset/help-en/userguide.html",
				shadowOf((WebView) page().findViewById(R.id.aboutdesc)).getLastLoadedUrl());
		SettingHeadLayout head = (SettingHeadLayout) act.findViewById(R.id.setting_head_bar);
		// The head bar's back button returns to the help menu.
		head.gobackDeviceBtn.performClick();
		tap((ListView) page().findViewById(R.id.helpmenulistview), R.string.menu_PrivacyPolicy_title);
		assertEquals(R.string.menu_PrivacyPolicy_title, head.getHeadTitleId());
		// The privacy policy loads a web address, and the head shows its title.
		assertTrue(shadowOf((WebView) page().findViewById(R.id.aboutdesc)).getLastLoadedUrl().startsWith("http"));
		head.gobackDeviceBtn.performClick();

		// Export: the folder dialog opens on the SD card; confirm writes the file there.
		help = (ListView) page().findViewById(R.id.helpmenulistview);
		tap(help, R.string.menu_expdata_title);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(act.getString(R.string.expdata_successful), ShadowToast.getTextOfLatestToast());
		File[] files = Environment.getExternalStorageDirectory().listFiles();
		// Exactly one file now sits in the external storage root.
		assertEquals(1, files.length);

		// Import into an empty app: choosing the file in the file dialog restores both devices.
		db.delDevice("Cam1");
		db.delDevice("Shop");
		dm.deleteAllDevices();
		tap(help, R.string.menu_impdata_title);
		// The file dialog's view is a list whose items are maps holding a "name".
		ListView fileList = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		for (int i = 0; i < fileList.getAdapter().getCount(); i++) {
			if (files[0].getName().equals(((Map<?, ?>) fileList.getAdapter().getItem(i)).get("name"))) {
				// Clicking the entry named like the export file imports it.
				fileList.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(act.getString(R.string.impdata_successful), ShadowToast.getTextOfLatestToast());
		tap(menu, R.drawable.setting_devicemanage);
		assertEquals(2, ((ListView) page()).getAdapter().getCount());
		EyeHomeDevice shop = dm.getEyeHomeDeviceByDevName("Shop");
		// Shop's dvr id matches its new database id, and its device id, push id and channel count
		// are restored.
		assertEquals(db.getDBid("Shop"), shop.getDvrId());
		assertEquals("true snAB12 snAB12 2", shop.isUseDDNSid() + " " + shop.getDdnsid() + " " + shop.getPushId()
				+ " " + shop.getChannelNum());
		EyeHomeDevice cam = dm.getEyeHomeDeviceByDevName("Cam1");
		assertEquals("127.0.0.1:9000", cam.getDeviceIP() + ":" + cam.getDevicePort());
		// Login runs off the main thread, so the test waits for it.
		await(cam::isLogined); // imported devices are logged in

		// A folder without write right, and a text file that is no export.
		assertEquals(0, AppUtil.exportData(db.getDeviceList(), "/no/such/folder"));
		File other = new File(Environment.getExternalStorageDirectory(), "notes.txt");
		FileWriter w = new FileWriter(other);
		w.write("shopping list\n");
		w.close();
		// Importing a plain text file returns null.
		assertNull(AppUtil.importData(other.getPath()));
	}
}
