/*
 * Builds and shows a popup of buttons above an anchor view, inflating the layout resource id
 * passed as type: the quality layout holds three stream buttons, and any other layout is expected
 * to hold seven split-screen buttons. showWindow inflates, finds the buttons and sizes the window
 * from the static screen size on MainFragmentActivity, then reuses that window until the
 * hide-fluent flag changes. Clicks are turned into Handler messages with what 140 (arg1 = stream
 * type 0, 1 or 2) or 141 (arg1 = split count), and stream clicks also update the button text
 * colours.
 */
package com.norbero.iuvstab.hd.customwigdet;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.hd.activity.MainFragmentActivity;
import com.norbero.iuvstab.hd.mediamanager.PlayVideoViewerManager;

public class QPPopupDialog {

	private final Context mContext;
	private static String TAG = QPPopupDialog.class.getSimpleName();
	/**
	 * Hide-fluent flag the current popup was built with; showWindow compares against it to decide
	 * whether to rebuild.
	 */
	public boolean hideBtnStatue;
	private PopupWindow mPopupWindow;
	private View mView;
	private int windowWidth = 0;
	private int windowHeight = 0;
	private int mType = 0;
	private int mTopMargin;
	private int mLeftMargin;
	
	private Handler mHandler;
	
	private Button mClearButton;
	private Button mBalanceButton;
	private Button mFluentButton;
	
	private ImageButton mMode1Btn;
	private ImageButton mMode4Btn;
	private ImageButton mMode6Btn;
	private ImageButton mMode8Btn;
	private ImageButton mMode9Btn;
	private ImageButton mMode16Btn;
	private ImageButton mMode36Btn;
	
	public QPPopupDialog(final Context context, Handler mHandler, int type) {
		mContext = context;
		this.mHandler = mHandler;
		mType = type;
	}

	public void showWindow(View parent, boolean isHideBtn) {
		// Rebuilds on first use or when the flag changes, for either layout type; otherwise the
		// cached window and its margins are reused.
		if (mPopupWindow == null || hideBtnStatue != isHideBtn) {
			LayoutInflater layoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mView = layoutInflater.inflate(mType, null);
			findViews();
			if (mType == R.layout.quality_dialog) {
				if (isHideBtn) {
					// With a 1080-wide screen: 240 px wide for two quality buttons, 360 px for
					// three, and 432 px for the split-screen layout; the height is always a
					// twelfth of the screen height.
					windowWidth = (MainFragmentActivity.width * 2) / 9;
					windowHeight = MainFragmentActivity.height / 12;
					mFluentButton.setVisibility(View.GONE);
				} else {
					windowWidth = MainFragmentActivity.width / 3;
					windowHeight = MainFragmentActivity.height / 12;
					mFluentButton.setVisibility(View.VISIBLE);
				}
			} else {
				windowWidth = (MainFragmentActivity.width * 2) / 5;
				windowHeight = MainFragmentActivity.height / 12;
			}

			mPopupWindow = new PopupWindow(mView, windowWidth, windowHeight);
			hideBtnStatue = isHideBtn;
			mPopupWindow.setFocusable(false);
			mPopupWindow.setOutsideTouchable(false);
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
			mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// Offsets for showAsDropDown, which places the popup at the anchor's bottom-left:
			// popup 300 wide over a 100-wide parent gives (300-100)/2*-1 = -100, centring it
			// horizontally. Popup 60 high over a 50-high parent gives -110, so the popup sits
			// directly above the parent. The parent must already be measured.
			mLeftMargin = (mPopupWindow.getWidth() - parent.getMeasuredWidth())/2*-1;
			mTopMargin  = (mPopupWindow.getHeight() + parent.getMeasuredHeight())*-1;
		}
		mPopupWindow.showAsDropDown(parent,mLeftMargin,mTopMargin );
	}

	private void findViews() {
		
		// Only the button fields for the inflated layout are set; the others stay null or keep
		// their values from an earlier inflation.
		if(mType == R.layout.quality_dialog){
			mClearButton = (Button) mView.findViewById(R.id.live_clear_button);
			mClearButton.setOnClickListener(onClickListener);
			
			mBalanceButton = (Button) mView.findViewById(R.id.live_balance_button);
			mBalanceButton.setOnClickListener(onClickListener);
			
			mFluentButton = (Button) mView.findViewById(R.id.live_fluent_button);
			mFluentButton.setOnClickListener(onClickListener);
		}else{
			mMode1Btn = (ImageButton) mView.findViewById(R.id.live_mode1_button);
			mMode1Btn.setOnClickListener(onClickListener);
			
			mMode4Btn = (ImageButton) mView.findViewById(R.id.live_mode4_button);
			mMode4Btn.setOnClickListener(onClickListener);
			
			mMode6Btn = (ImageButton) mView.findViewById(R.id.live_mode6_button);
			mMode6Btn.setOnClickListener(onClickListener);
			
			mMode8Btn = (ImageButton) mView.findViewById(R.id.live_mode8_button);
			mMode8Btn.setOnClickListener(onClickListener);
			
			mMode9Btn = (ImageButton) mView.findViewById(R.id.live_mode9_button);
			mMode9Btn.setOnClickListener(onClickListener);
			
			mMode16Btn = (ImageButton) mView.findViewById(R.id.live_mode16_button);
			mMode16Btn.setOnClickListener(onClickListener);
			
			mMode36Btn = (ImageButton) mView.findViewById(R.id.live_mode36_button);
			mMode36Btn.setOnClickListener(onClickListener);
		}
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.live_clear_button){
				// Stream changes are sent, and the colours changed, only when the player manager
				// reports the selected view is in use; split-screen clicks below are sent
				// unconditionally.
				if(PlayVideoViewerManager.getInstance().checkSelectViewIsUsed()){
					setBtnTextColorByStreamType(0);
					sendMessage(0, 140);
				}
			}else if(v.getId()==R.id.live_balance_button){
				if(PlayVideoViewerManager.getInstance().checkSelectViewIsUsed()){
					setBtnTextColorByStreamType(1);
					sendMessage(1, 140);
				}
			}else if(v.getId() ==R.id.live_fluent_button){
				if(PlayVideoViewerManager.getInstance().checkSelectViewIsUsed()){
					setBtnTextColorByStreamType(2);
					sendMessage(2, 140);
				}
			}else if(v.getId() ==R.id.live_mode1_button){ //分屏1
				sendMessage(1, 141);
			}else if(v.getId() ==R.id.live_mode4_button){ //分屏4
				sendMessage(4, 141);
			}else if(v.getId() ==R.id.live_mode6_button){ //分屏6
				sendMessage(6, 141);
			}else if(v.getId() ==R.id.live_mode8_button){ //分屏8
				sendMessage(8, 141);
			}else if(v.getId() ==R.id.live_mode9_button){ //分屏9
				sendMessage(9, 141);
			}else if(v.getId() ==R.id.live_mode16_button){ //分屏16
				sendMessage(16, 141);
			}else if(v.getId() ==R.id.live_mode36_button){ //分屏6*6
				sendMessage(36, 141);
			}
		}
	};
	
	/**
	 * Highlights the button for the stream type and resets the others; any value other than 0, 1
	 * or 2 resets all three. Needs the quality layout to have been inflated, since the stream
	 * button fields are set only there.
	 */
	public void setBtnTextColorByStreamType(
			int streamType) {
		if(streamType == 2){
			mClearButton.setTextColor(mContext.getResources().getColor(R.color.live_type_btn_def));
			mBalanceButton.setTextColor(mContext.getResources().getColor(R.color.live_type_btn_def));
			
			if(mFluentButton.getVisibility() == View.VISIBLE){
				mFluentButton.setTextColor(mContext.getResources().getColor(R.color.live_type_btn_sel));
			}else{
				// With the fluent button hidden, stream type 2 is shown on the balance button
				// instead.
				mBalanceButton.setTextColor(mContext.getResources().getColor(R.color.live_type_btn_sel));
			}
		}else if(streamType == 1){
			mClearButton.setTextColor(mContext.getResources().getColor(R.color.live_type_btn_def));
			mBalanceButton.setTextColor(mContext.getResources().getColor(R.color.live_type_btn_sel));
			mFluentButton.setTextColor(mContext.getResources().getColor(R.color.live_type_btn_def));
		}else if(streamType == 0){
			mClearButton.setTextColor(mContext.getResources().getColor(R.color.live_type_btn_sel));
			mBalanceButton.setTextColor(mContext.getResources().getColor(R.color.live_type_btn_def));
			mFluentButton.setTextColor(mContext.getResources().getColor(R.color.live_type_btn_def));
		}else{
			mClearButton.setTextColor(mContext.getResources().getColor(R.color.live_type_btn_def));
			mBalanceButton.setTextColor(mContext.getResources().getColor(R.color.live_type_btn_def));
			mFluentButton.setTextColor(mContext.getResources().getColor(R.color.live_type_btn_def));
		}
	}
	
	private void sendMessage(int flag, int what){
		// Without a Handler the click has no effect beyond the colour change.
		if(mHandler != null){
			Message msg = mHandler.obtainMessage();
			msg.what = what;
			msg.arg1 = flag;
			mHandler.sendMessage(msg);
		}
	}
	
	public boolean isShowing (){
		// False until showWindow has created the popup.
		return mPopupWindow != null ? mPopupWindow.isShowing():false;
	}
	
	public void dismiss(){
		// Expects showWindow to have created the popup before this is called.
		if (mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}
	
	/**
	 * Waits three seconds off the UI thread, then dismisses the popup in onPostExecute on the UI
	 * thread; an interrupt cuts the wait short.
	 */
	private class TimeAsynTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mPopupWindow.dismiss();
		}

	}

}
