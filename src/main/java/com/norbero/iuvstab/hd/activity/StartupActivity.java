/*
 * Each time the screen resumes, a java.util.Timer waits 2500 ms on its own thread, calls
 * AppUtil.startInit there, and then posts message 100 to a handler made in onCreate. That handler
 * stops the timer, gives SCDevice the shared DataUpdater, starts MainFragmentActivity and finishes
 * this activity.
 */
package com.norbero.iuvstab.hd.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.customwidget.DataUpdater;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.util.AppUtil;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Welcome screen that initialises the application and then opens the main screen.
 */
public class StartupActivity extends Activity {
	private static final String TAG = StartupActivity.class.getSimpleName();
	
	/**
	 * Created in onCreate, so it is tied to the main thread's looper and its work runs on the UI
	 * thread even though the timer thread sends the message.
	 */
	private Handler mainHandler = null;
	private Timer completedTimer = null;
	private final String dbName = "equipment.db";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		mainHandler = new ProcessHandler(this);
	}
	
	@Override
	protected void onResume() {
		// A new timer is created on each resume, in place of one a pause left running. onStop
		// cancels it, so leaving within the 2500 ms skips init and navigation, and returning starts
		// the delay again.
		if (completedTimer != null) {
			completedTimer.cancel();
		}
		completedTimer = new Timer();
		completedTimer.schedule(new TimerTask() {	
			@Override
			public void run() {
				// Runs on the timer thread, so initialisation does not block the UI, and
				// navigation waits until it returns.
				AppUtil.startInit(getApplicationContext());
				 if (mainHandler != null) {
					 mainHandler.sendEmptyMessage(100);
				 }
			}
		}, 2500);

		super.onResume();
	}

	@Override
	protected void onStop() {
		if (completedTimer != null) {
			completedTimer.cancel();
			completedTimer = null;
		}

		super.onStop();
	}
	
	static class ProcessHandler extends Handler {
		WeakReference<StartupActivity> mWeakReference;  	
		public ProcessHandler(StartupActivity startupActivity) {
			mWeakReference = new WeakReference<StartupActivity>(startupActivity);  
		}
		
	      public void handleMessage(Message msg) {
	    	  StartupActivity mStartupActivity = mWeakReference.get();  
	    	  if(mStartupActivity != null){
	    		  switch(msg.what) {
		    		case 100:
		    			// The one-shot task has already run; cancelling lets the timer's thread
		    			// end.
		    			if (mStartupActivity.completedTimer != null) {
		    				mStartupActivity.completedTimer.cancel(); 
		    			}
		    			
		    			SCDevice.getInstance().setDataUpdater(DataUpdater.getInstance());
		    				    			
		    			Intent intent = new Intent();
						intent.setClass(mStartupActivity, MainFragmentActivity.class);
						mStartupActivity.startActivity(intent); 

						mStartupActivity.finish();
		    			break;
		    		default:
		    			break;
		    	  }
	    	  }
	      }
	}

}
