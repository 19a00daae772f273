/*
 * Routes every uncaught exception in the process through one handler that first tries to write a
 * crash log. onCreate keeps the previous default handler and installs this object in its place.
 * Activities register and unregister under the application's own monitor. On a crash, a failed
 * save with a previous handler hands over to that handler; otherwise a toast is shown, the
 * registered activities are finished under the same monitor and the process is killed.
 */
package com.norbero.iuvstab.util;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.widget.Toast;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.db.ApplicationAttr;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The application: keeps the open activities and, on an uncaught exception, writes the crash log
 * to ApplicationAttr.getCrashLogSaveDir(), tells the user, closes the activities and ends the
 * process.
 */
public class CrashApplication extends Application implements Thread.UncaughtExceptionHandler {
	/**
	 * Holds each registered activity until removeActivity drops it; guarded by this object's
	 * monitor, which the crash path also takes.
	 */
	private final List<Activity> mActivityList = new LinkedList<Activity>();
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		// Read before replacing it, or the fallback would be this object itself.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * Called on every resume, so an activity already held is not added twice.
	 */
	public synchronized void addActivity(Activity activity) {
		if (!mActivityList.contains(activity)) {
			mActivityList.add(activity);
		}
	}

	public synchronized void removeActivity(Activity activity) {
		mActivityList.remove(activity);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// A failed save with a previous handler returns at once, so the toast and kill below never
		// run; a failed save with no previous handler still takes the toast path.
		if (!saveCrashLog(ex) && mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
			return;
		}
		// Toast needs a thread with a Looper, so a new thread prepares its own; Looper.loop never
		// returns, and the thread ends only with the process.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Toast.makeText(CrashApplication.this, R.string.crash_problem, Toast.LENGTH_LONG).show();
				Looper.loop();
			}
		}.start();
		try {
			// Two seconds for the toast to appear before the kill; an interrupt only shortens the
			// wait.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}
		// Same monitor as addActivity and removeActivity, so the list cannot change while it is
		// walked.
		synchronized (this) {
			for (Activity activity : mActivityList) {
				activity.finish();
			}
			mActivityList.clear();
		}
		Process.killProcess(Process.myPid());
	}

	/**
	 * Writes time, phone and stack trace to crash-yyyyMMdd-HHmmss.log; false when no folder is set or
	 * the file cannot be written.
	 */
	private boolean saveCrashLog(Throwable ex) {
		// With no folder set there is no log, and the previous handler takes over if there is one.
		String dir = ApplicationAttr.getCrashLogSaveDir();
		if (dir == null) {
			return false;
		}
		String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
		PrintWriter writer = null;
		try {
			// The mkdirs result is ignored; a folder that cannot be made makes FileWriter throw,
			// and the catch returns false.
			new File(dir).mkdirs();
			// dir is joined without a separator, so it must end with one; FileWriter truncates, so
			// two crashes in the same second leave one file.
			writer = new PrintWriter(new FileWriter(dir + "crash-" + time + ".log"));
			writer.println(time + " " + Build.MANUFACTURER + " " + Build.MODEL + " Android "
					+ Build.VERSION.RELEASE);
			ex.printStackTrace(writer);
			// PrintWriter hides write errors; checkError flushes and reports them.
			return !writer.checkError();
		} catch (Exception e) {
			return false;
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
}
