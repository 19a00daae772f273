/*
 * Exercises DevicesManager's in-memory device list without any login: insertion, lookup by dvr id,
 * name and push id, position lookup, deletion, and the stream-type check that reads a device's
 * DevAbility. Both tests take the shared singleton and empty it with deleteAllDevices at start and
 * end, so neither depends on what another left behind.
 */
package com.norbero.iuvstab.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norbero.iuvstab.viewdata.DevAbility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DevicesManagerTest {

	private static EyeHomeDevice dev(int id, String name, String pushId) {
		EyeHomeDevice d = new EyeHomeDevice();
		d.setDvrId(id);
		d.setDeviceName(name);
		d.setPushId(pushId);
		return d;
	}

	@Test
	public void holdsAndFindsDevicesInListOrder() {
		DevicesManager m = DevicesManager.getInstance(RuntimeEnvironment.getApplication());
		m.deleteAllDevices();
		// An empty manager returns null rather than an empty array, and inserting a null array
		// leaves it that way.
		assertNull(m.getAllDevices());
		m.insertDevices(null);
		assertNull(m.getAllDevices());

		EyeHomeDevice a = dev(7, "a", ""), b = dev(3, "b", "V41Y");
		m.insertDevices(new EyeHomeDevice[] { a, b });
		// A second device with the existing dvrId 7 is ignored: the list stays at three entries,
		// id 7 still gives a, and the name "again" is never found.
		m.insertDevice(dev(7, "again", ""));
		EyeHomeDevice c = dev(9, "c", "");
		m.insertDevice(c);

		EyeHomeDevice[] all = m.getAllDevices();
		assertEquals(3, all.length);
		// Insertion order is kept: a, b, c sit at positions 0, 1, 2, so id 9 is at 2 and an
		// unknown id gives -1.
		assertSame(b, all[1]);
		assertSame(a, m.getEyeHomeDeviceByDvrID(7));
		assertSame(b, m.getEyeHomeDeviceByDevName("b"));
		assertNull(m.getEyeHomeDeviceByDevName(null));
		assertNull(m.getEyeHomeDeviceByDevName("again"));
		assertSame(b, m.getEyeHomeDeviceByPushID("V41Y"));
		// An empty push id matches nothing, even though a and c were both given "" as push id.
		assertNull(m.getEyeHomeDeviceByPushID(""));
		assertEquals(2, m.getEyeHomeDeviceInPos(9));
		assertEquals(-1, m.getEyeHomeDeviceInPos(5));

		// Deletion matches by dvrId only. The object passed differs from b and has another push
		// id, yet b is removed and c moves from position 2 to 1.
		m.deleteDevices(dev(3, "b", ""));
		assertNull(m.getEyeHomeDeviceByDvrID(3));
		assertEquals(1, m.getEyeHomeDeviceInPos(9));
		m.deleteAllDevices();
		assertNull(m.getAllDevices());
	}

	@Test
	public void streamTypeFollowsTheAbilityReportedAtLogin() {
		DevicesManager m = DevicesManager.getInstance(RuntimeEnvironment.getApplication());
		m.deleteAllDevices();
		EyeHomeDevice d = dev(4, "d", "");
		m.insertDevice(d);
		// Without a DevAbility the check is false. With mask 5 (binary 101) the test expects type
		// 2 accepted and type 1 refused.
		assertFalse(m.checkSupportStreamType(4, 0, 2));
		DevAbility ability = new DevAbility();
		ability.setStreamTypeMask(5);
		d.setDevAbility(ability);
		assertTrue(m.checkSupportStreamType(4, 0, 2));
		assertFalse(m.checkSupportStreamType(4, 0, 1));
		// An unknown dvrId gives false rather than an error.
		assertFalse(m.checkSupportStreamType(5, 0, 2));
		m.deleteAllDevices();
	}
}
