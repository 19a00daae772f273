/*
 * Checks TimeBarsLayout on its own, with no activity. A handler on the main looper records every
 * message the bars send as what, arg1 and arg2. The test shows a day with a recording from 08:00
 * to 12:00 on bar 1, moves that bar's time and drags it with raw touch events. It asserts the
 * recorded messages and getDragTime, in seconds of the day.
 */
package com.norbero.iuvstab.hd.timebar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.timebar.VideoOneDayInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimeBarsLayoutTest {
	private final List<int[]> messages = new ArrayList<int[]>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(new int[] { msg.what, msg.arg1, msg.arg2 });
		}
	};

	private void drag(View bar, int dx) {
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 500 - dx, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 500 - dx, 10, 0));
		// Running the main looper delivers the messages the drag posted to the handler.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dragOntoARecordingAsksToPlayThere() {
		TimeBarsLayout bars = new TimeBarsLayout(RuntimeEnvironment.getApplication(), null);
		bars.initTimeBarsLayout(handler, null);
		bars.buildTimeBar(960, false); // the whole day in 960 px: 90 s a pixel
		VideoOneDayInfo day = new VideoOneDayInfo();
		day.getSegments().add(new VideoOneDayInfo.Segment(8 * 3600, 12 * 3600, 0));
		// Showing the day puts bar 1 at the start of its first recording.
		bars.showDay(1, day);
		assertEquals(8 * 3600, bars.getDragTime(1));

		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		// refreshTimeBarForEachSec takes epoch seconds for today at 10:00; the drag time follows
		// as seconds of the day.
		bars.refreshTimeBarForEachSec(c.getTimeInMillis() / 1000, 1);
		assertEquals(10 * 3600, bars.getDragTime(1));

		View bar = bars.findViewById(R.id.timebar_horizontalscrollview_two);
		// 20 px at 90 s each is 1800 s later: 36000 + 1800 = 37800, inside the recording, so two
		// messages follow: 209 with bar 1 and that time, then 1001 with bar 1.
		drag(bar, 20);
		assertEquals(37800, bars.getDragTime(1));
		assertEquals(2, messages.size());
		assertEquals("209 1 37800", messages.get(0)[0] + " " + messages.get(0)[1] + " " + messages.get(0)[2]);
		assertEquals(1001, messages.get(1)[0]);
		assertEquals(1, messages.get(1)[1]);

		// 12:00 is past the recording's end: the bar only resets
		drag(bar, 60);
		// 60 px is 5400 s, so 37800 + 5400 = 43200; the fourth message recorded must then be 210.
		assertEquals(12 * 3600, bars.getDragTime(1));
		assertEquals(210, messages.get(3)[0]);
	}
}
