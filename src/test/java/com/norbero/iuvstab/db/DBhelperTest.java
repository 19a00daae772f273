/*
 * Tests DBhelper against the Robolectric app's folders. A first start through AppUtil.startInit
 * must leave an upgraded database and the media folders in place. One device is then followed from
 * insert through rename to delete, together with its favourites, pictures and videos, which are
 * all looked up by name. The lookup helpers return null on a miss, so a vanished device or group
 * shows as null.
 */
package com.norbero.iuvstab.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norbero.iuvstab.customwidget.Intents;
import com.norbero.iuvstab.util.AppUtil;
import com.norbero.iuvstab.viewdata.ChildInfo;
import com.norbero.iuvstab.viewdata.GroupInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBhelperTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Names are joined with spaces in table order, so contains on several names checks that they
	 * are present and adjacent in that order.
	 */
	private static String columns(SQLiteDatabase db, String table) {
		StringBuilder sb = new StringBuilder();
		Cursor c = db.rawQuery("pragma table_info(" + table + ")", null);
		while (c.moveToNext()) {
			sb.append(c.getString(1)).append(' ');
		}
		c.close();
		return sb.toString();
	}

	private static EyeHomeDevice find(EyeHomeDevice[] devs, String name) {
		for (int i = 0; devs != null && i < devs.length; i++) {
			if (devs[i].getDeviceName().equals(name)) {
				return devs[i];
			}
		}
		return null;
	}

	private static GroupInfo group(List<GroupInfo> groups, String name) {
		for (GroupInfo g : groups) {
			if (g.getDeviceName().equals(name)) {
				return g;
			}
		}
		return null;
	}

	@Test
	public void startInitPlacesTheStartingDatabaseAndUpgradesItToVersion8() {
		// As on a new install: no helper open, start-up not yet run, nothing in this test's folders.
		DBhelper.getInstance(ctx).destroy();
		Intents.isStartInit = false;
		AppUtil.startInit(ctx);
		// The path is the folder joined directly to the file name, so the folder string must end
		// with a separator.
		assertTrue(new File(ApplicationAttr.getEyehomedbdir() + "equipment.db").isFile());
		assertTrue(new File(ApplicationAttr.getSnapshotImageDir()).isDirectory());
		assertTrue(new File(ApplicationAttr.getRecordVideoDir()).isDirectory());
		SQLiteDatabase db = DBhelper.getInstance(ctx).getSqlDB();
		assertEquals(ApplicationAttr.getEyehomedbdir() + "equipment.db", db.getPath());
		// Version 8, the same target that DBOpenHelperTest upgrades to.
		assertEquals(8, db.getVersion());
		assertTrue(columns(db, "dvr_usr").contains("ddnsid useddnsid pushid usedpush"));
		assertTrue(columns(db, "channelinfo").contains("favorite"));
		assertTrue(columns(db, "videos").contains("imagename"));
	}

	@Test
	public void deviceInsertedRenamedAndDeletedWithItsFavouritesAndMedia() {
		DBhelper h = DBhelper.getInstance(ctx);
		// The apostrophe in the password checks that values survive SQL quoting; the read-back
		// below compares it.
		h.insertEyeHomeDevice("hall", "127.0.0.1", 9000, "", "admin", "pw'1", 4, 0, "");
		// A missing name gives -1, as checked after the delete.
		int id = h.getDBid("hall");
		assertTrue(id > 0 && h.isDeviceNameDuplicate("hall"));
		// Channel 2 becomes a favourite; two pictures go to channel 1, and one video with its
		// thumbnail goes to channel 0.
		h.saveFavorite("hall", 2);
		h.savePicture("hall", 1, "IMAGE_a.jpg");
		h.savePicture("hall", 1, "IMAGE_b.jpg");
		h.saveVideo("hall", 0, "VIDEO_a", "IMAGE_c.jpg");

		// Renamed as the device page does it: the row by id, then media and favourites by name.
		h.updateEyeHomeDevice("gate", "127.0.0.1", 9000, "V41YTW5FNDVFFPF8111A", "admin", "pw'1", 8, 1,
				"V41YTW5FNDVFFPF8111A", id);
		// New name first, old name second; the device row is updated by id, so media and
		// favourites keyed by name must be renamed by these calls or they stay under the old name.
		h.updataPictureName("gate", "hall");
		h.updataVideoName("gate", "hall");
		h.updateFavorite("gate", "hall");

		EyeHomeDevice[] devs = h.getAllDevices();
		assertNull(find(devs, "hall"));
		EyeHomeDevice dev = find(devs, "gate");
		// The rename keeps the row id.
		assertEquals(id, dev.getDvrId());
		assertEquals("pw'1", dev.getUsrPassword());
		assertEquals(8, dev.getChannelNum());
		// A useddns argument of 1 reads back as true.
		assertTrue(dev.isUseDDNSid());
		assertEquals("V41YTW5FNDVFFPF8111A", dev.getDdnsid());
		assertEquals(ApplicationAttr.P2P_TYPE_TUTK, dev.getP2pType());

		List<ChildInfo> favs = h.loadFavoriteChannels(new EyeHomeDevice[] { dev });
		assertEquals(1, favs.size());
		assertEquals(2, favs.get(0).getChannel());
		assertEquals("gate", favs.get(0).getDeviceName());
		// One group per given device, with one child per channel: 8 after the update raised the
		// count from 4; only channel 2 carries favouriteFlag 1.
		List<ChildInfo> channels = h.loadAllChannelInFavorite(new EyeHomeDevice[] { dev }).get(0).getListChilds();
		assertEquals(8, channels.size());
		assertEquals(1, channels.get(2).getFavoriteFlag());
		assertEquals(0, channels.get(3).getFavoriteFlag());

		// Pictures are grouped by device, then by channel; the child shows its first picture and
		// lists both pictures in insertion order.
		ChildInfo pics = group(h.loadPictureData(), "gate").getListChilds().get(0);
		assertEquals(1, pics.getChannel());
		assertEquals("IMAGE_a.jpg", pics.getImageName());
		assertEquals(2, pics.getMediaInfoList().size());
		assertEquals("IMAGE_b.jpg", pics.getMediaInfoList().get(1).getImageName());
		ChildInfo videos = group(h.loadLocalVideoData(), "gate").getListChilds().get(0);
		assertEquals("VIDEO_a", videos.getMediaInfoList().get(0).getVideoName());
		// For videos, the child's image is the thumbnail saved with the video.
		assertEquals("IMAGE_c.jpg", videos.getImageName());

		h.deletePicture("gate", "IMAGE_a.jpg");
		h.deleteRecord("gate", "VIDEO_a");
		assertEquals(1, group(h.loadPictureData(), "gate").getListChilds().get(0).getMediaInfoList().size());
		// Removing the only video removes the device's video group, while the picture group stays
		// with one picture.
		assertNull(group(h.loadLocalVideoData(), "gate"));

		// Deleting the device clears its row, its id and its favourites but leaves its pictures,
		// as the last check shows.
		h.delDevice("gate");
		assertNull(find(h.getAllDevices(), "gate"));
		assertFalse(h.isDeviceNameDuplicate("gate"));
		assertEquals(-1, h.getDBid("gate"));
		assertTrue(h.loadFavoriteChannels(new EyeHomeDevice[] { dev }).isEmpty());
		assertNotNull(group(h.loadPictureData(), "gate"));
	}
}
