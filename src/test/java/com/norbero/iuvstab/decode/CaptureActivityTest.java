/*
 * Builds CaptureActivity and hands decode a zero-filled 640x480 frame sized as width*height*3/2
 * bytes (a YUV 4:2:0 layout), expecting null when no code is found. It then checks that the back
 * key finishes with RESULT_CANCELED.
 */
package com.norbero.iuvstab.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	@Test
	public void frameWithoutCodeDecodesToNothingAndBackCancels() {
		CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		assertNull(activity.decode(new byte[640 * 480 * 3 / 2], 640, 480));

		activity.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
