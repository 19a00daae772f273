/*
 * Robolectric test of the update check: a version file and a 10000-byte package are written into
 * the temporary folder, and the version file's URI is handed to one UpdateManager before each
 * checkUpdate. The first round offers version 2. It expects the soft_update_info dialog, then a
 * dialog with update_progress after the positive button, then a package-install intent whose file
 * has the package's length, with the progress dialog closed. The second round reuses the same
 * manager with version 1 and expects soft_update_no.
 */
package com.norbero.iuvstab.updateversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.hd.activity.MainFragmentActivityTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The update check against a version file on this machine (the installed versionCode is 1). */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns the file: URI of a new XML file, not its path; the name is always new.apk and url is
	 * the given file's URI.
	 */
	private String versionFile(int version, File apk) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update><version>" + version
				+ "</version><name>new.apk</name><url>" + apk.toURI() + "</url></update>").getBytes("UTF-8"));
		return f.toURI().toString();
	}

	/**
	 * ShadowDialog keeps the most recently shown dialog; the cast fails if that dialog is not an
	 * AlertDialog.
	 */
	private static AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void newerVersionOffersTheDownloadSameVersionSaysNoUpdate() throws Exception {
		Activity act = Robolectric.setupActivity(Activity.class);
		File apk = tmp.newFile();
		Files.write(apk.toPath(), new byte[10000]);
		UpdateManager u = new UpdateManager(act);
		u.versionFileDownload(versionFile(2, apk));
		u.checkUpdate();
		assertEquals(act.getString(R.string.soft_update_info), shadowOf(latest()).getMessage().toString());
		// AlertDialog delivers button clicks as a message on the main looper, so the listener and
		// the next dialog only come after the idle below.
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog download = latest();
		assertNotNull(download.findViewById(R.id.update_progress));
		// A lambda can only capture effectively final locals, so the found intent is kept in a
		// one-element array.
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the condition keeps the intent
		// in started[0].
		MainFragmentActivityTest.await(() -> (started[0] = shadowOf(act.getApplication()).getNextStartedActivity()) != null);
		Intent install = started[0];
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installed file must have the same 10000-byte length as the package written above.
		assertEquals(10000, new File(install.getData().getPath()).length());
		assertFalse(download.isShowing());

		// Same manager, now offered version 1.
		u.versionFileDownload(versionFile(1, apk));
		u.checkUpdate();
		assertEquals(act.getString(R.string.soft_update_no), shadowOf(latest()).getMessage().toString());
	}
}
