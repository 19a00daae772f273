/*
 * Robolectric tests of the AppUtil and XmlUtil helpers. They check id types by prefix, the string
 * checks and escaping, NUL-terminated byte strings and media file names. They also read the app's
 * alarm-type XML and check that CrashApplication's uncaught-exception handler adds a file to the
 * crash log folder after AppUtil.startInit.
 */
package com.norbero.iuvstab.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.norbero.iuvstab.db.ApplicationAttr;
import com.norbero.iuvstab.viewdata.AlarmType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

	@Test
	public void idTypesFollowTheirPrefixes() {
		// Expected: sn and UR ids are DDNS; bare CH and CHA are VVSEE but CHB is TUTK; RSV is
		// IVVSEE; a 20-character id without these prefixes is TUTK.
		assertEquals(ApplicationAttr.TYPE_DDNSID, AppUtil.checkDDNSIDType("sn1234"));
		assertEquals(ApplicationAttr.TYPE_DDNSID, AppUtil.checkDDNSIDType("UR99"));
		assertEquals(ApplicationAttr.P2P_TYPE_VVSEE, AppUtil.checkDDNSIDType("CHA0012"));
		assertEquals(ApplicationAttr.P2P_TYPE_VVSEE, AppUtil.checkDDNSIDType("CH"));
		assertEquals(ApplicationAttr.P2P_TYPE_IVVSEE, AppUtil.checkDDNSIDType("RSV42"));
		assertEquals(ApplicationAttr.P2P_TYPE_TUTK, AppUtil.checkDDNSIDType("CHB1"));
		assertEquals(ApplicationAttr.P2P_TYPE_TUTK, AppUtil.checkDDNSIDType("V41YTW5FNDVFFPF8111A"));
	}

	@Test
	public void smallHelpers() {
		// Letters of either case and digits pass; a hyphen fails, and a letter fails the
		// digits-only check.
		assertTrue(AppUtil.checkStrIsNumChar("V41y9"));
		assertFalse(AppUtil.checkStrIsNumChar("V4-1"));
		assertFalse(AppUtil.checkStrIsNum("12a"));
		// A single quote is doubled for SQL; dots are left as they are.
		assertEquals("it''s", AppUtil.sqliteEscape("it's"));
		assertEquals("192.168.1.2", AppUtil.sqliteEscape("192.168.1.2"));
		// Reading stops at the first zero byte, so the trailing x is dropped.
		assertEquals("admin", AppUtil.byteToUTF8Str(new byte[] { 'a', 'd', 'm', 'i', 'n', 0, 'x' }));
		String a = AppUtil.getMediaFileName("IMAGE", "");
		assertTrue(a.startsWith("IMAGE_") && a.endsWith(".jpg"));
		// Two names made at once must still differ.
		assertNotEquals(a, AppUtil.getMediaFileName("IMAGE", ""));
	}

	@Test
	public void alarmTypesAreListedByEventCode() {
		List<AlarmType> types = XmlUtil.readAlarmTypeXML(RuntimeEnvironment.getApplication());
		assertTrue(types.size() >= 3);
		// Entry 0 is motion detection and entry 2 video loss, each with English and Chinese names.
		assertEquals("Motion Detection", types.get(0).getEnName());
		assertEquals("移动侦测", types.get(0).getZhName());
		assertEquals("Video Loss", types.get(2).getEnName());
	}

	@Test
	public void uncaughtExceptionWritesTheCrashLog() {
		// The crash folder must exist after startInit, otherwise dir.list() gives null.
		AppUtil.startInit(RuntimeEnvironment.getApplication());
		// The Robolectric application has to be a CrashApplication for this cast to work.
		CrashApplication app = (CrashApplication) RuntimeEnvironment.getApplication();
		File dir = new File(ApplicationAttr.getCrashLogSaveDir());
		int before = dir.list().length;
		// The handler is called directly and must return, after which the folder holds one more
		// file.
		app.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		assertEquals(before + 1, dir.list().length);
	}
}
