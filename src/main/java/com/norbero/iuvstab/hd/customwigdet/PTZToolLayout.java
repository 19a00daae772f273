/*
 * Inflates a panel of repeating buttons, a speed bar, three number pickers and three buttons, and
 * turns their input into camera commands on a PlayVideoViewerManager. Holding a button drives
 * PTZCloudListener, which checks that the channel is authorized, shows the matching direction
 * arrow on the current video layout, and sends the button id, the current speed and a 0/1 flag to
 * operateDirection. The seek bar updates the shared ptzSpeed field that those commands read. The
 * set, call and delete buttons join the three picker values into one number and pass it to
 * operatePrePoint. setLiveVideoViewerManager must be called before any button is used, because
 * both listeners dereference that manager without a null check.
 */
package com.norbero.iuvstab.hd.customwigdet;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.customwidget.CustomNumberPicker;
import com.norbero.iuvstab.customwidget.RepeatingImageButton;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.hd.mediamanager.PlayVideoViewerManager;
import com.norbero.iuvstab.util.AppUtil;

public class PTZToolLayout extends LinearLayout {
	private static final String TAG = PTZToolLayout.class.getSimpleName();
	private RepeatingImageButton mZoomDown;
	private RepeatingImageButton mZoomUp;
	private RepeatingImageButton mFocusDown;
	private RepeatingImageButton mFocusUp;
	private RepeatingImageButton mIrisDown;
	private RepeatingImageButton mIrisUp;
	private RepeatingImageButton mRightArrow;
	private RepeatingImageButton mRightDownArrow;
	private RepeatingImageButton mRightUpArrow;
	private RepeatingImageButton mLeftArrow;
	private RepeatingImageButton mLeftDownArrow;
	private RepeatingImageButton mLeftUpArrow;
	private RepeatingImageButton mDownArrow;
	private RepeatingImageButton mUpArrow;
	private RepeatingImageButton mRevolve;

	/**
	 * Direction arrow overlays that live in the current video viewer layout, not in this panel;
	 * initArrow fills them in again on every repeat event.
	 */
	private ImageView mArrowRight;
	private ImageView mArrowRightDown;
	private ImageView mArrowRightUp;
	private ImageView mArrowLeft;
	private ImageView mArrowLeftDown;
	private ImageView mArrowLeftUp;
	private ImageView mArrowUp;
	private ImageView mArrowDown;

	private Button mSetBtn;
	private Button mCallBtn;
	private Button mDelBtn;

	private SeekBar mSeekBar;
	/**
	 * Speed sent with every direction command. It starts at 50, which is also the seek bar's first
	 * position, and changes only when a touch on the seek bar ends.
	 */
	private int ptzSpeed = 50;

	private CustomNumberPicker numberPicker0;
	private CustomNumberPicker numberPicker1;
	private CustomNumberPicker numberPicker2;

	private DevicesManager mDevicesManager;
	/**
	 * Target of every command; it stays null until setLiveVideoViewerManager is called.
	 */
	private PlayVideoViewerManager mLiveVideoViewerManager;

	public PTZToolLayout(Context context) {
		this(context, null);
	}

	public PTZToolLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating with attachToRoot true makes the layout's children children of this view, so
		// initView can find them with findViewById.
		LayoutInflater.from(context).inflate(R.layout.ptz_tool_layout, this, true);
		initView();
		// The manager is fetched only after initView returns, so nothing in initView can use it.
		if (mDevicesManager == null) {
			mDevicesManager = DevicesManager.getInstance(context);
		}
	}

	private void initView() {
		mZoomDown = (RepeatingImageButton) findViewById(R.id.ptz_tool_zoom_down);
		mZoomUp = (RepeatingImageButton) findViewById(R.id.ptz_tool_zoom_up);
		mFocusDown = (RepeatingImageButton) findViewById(R.id.ptz_tool_focus_down);
		mFocusUp = (RepeatingImageButton) findViewById(R.id.ptz_tool_focus_up);
		mIrisDown = (RepeatingImageButton) findViewById(R.id.ptz_tool_iris_down);
		mIrisUp = (RepeatingImageButton) findViewById(R.id.ptz_tool_iris_up);
		mRightArrow = (RepeatingImageButton) findViewById(R.id.ptz_tool_arrow_right);
		mRightDownArrow = (RepeatingImageButton) findViewById(R.id.ptz_tool_arrow_right_down);
		mRightUpArrow = (RepeatingImageButton) findViewById(R.id.ptz_tool_arrow_right_up);
		mLeftArrow = (RepeatingImageButton) findViewById(R.id.ptz_tool_arrow_left);
		mLeftDownArrow = (RepeatingImageButton) findViewById(R.id.ptz_tool_arrow_left_down);
		mLeftUpArrow = (RepeatingImageButton) findViewById(R.id.ptz_tool_arrow_left_up);
		mDownArrow = (RepeatingImageButton) findViewById(R.id.ptz_tool_arrow_down);
		mUpArrow = (RepeatingImageButton) findViewById(R.id.ptz_tool_arrow_up);
		mRevolve = (RepeatingImageButton) findViewById(R.id.ptz_tool_revolve_imageview);
		mSeekBar = (SeekBar) findViewById(R.id.ptz_tool_seekbar);

		// One listener instance serves every repeating button and tells them apart by view id.
		PTZCloudListener ptzCloudListener = new PTZCloudListener();			
		mZoomDown.setRepeatListener(ptzCloudListener);
		mZoomUp.setRepeatListener(ptzCloudListener);
		mFocusDown.setRepeatListener(ptzCloudListener);
		mFocusUp.setRepeatListener(ptzCloudListener);
		mIrisDown.setRepeatListener(ptzCloudListener);
		mIrisUp.setRepeatListener(ptzCloudListener);
		mRightArrow.setRepeatListener(ptzCloudListener);
		mRightArrow.setRepeatListener(ptzCloudListener);
		mRightDownArrow.setRepeatListener(ptzCloudListener);
		mRightDownArrow.setRepeatListener(ptzCloudListener);
		mRightUpArrow.setRepeatListener(ptzCloudListener);
		mRightUpArrow.setRepeatListener(ptzCloudListener);
		mLeftArrow.setRepeatListener(ptzCloudListener);
		mLeftArrow.setRepeatListener(ptzCloudListener);
		mLeftDownArrow.setRepeatListener(ptzCloudListener);
		mLeftDownArrow.setRepeatListener(ptzCloudListener);
		mLeftUpArrow.setRepeatListener(ptzCloudListener);
		mLeftUpArrow.setRepeatListener(ptzCloudListener);
		mDownArrow.setRepeatListener(ptzCloudListener);
		mDownArrow.setRepeatListener(ptzCloudListener);
		mUpArrow.setRepeatListener(ptzCloudListener);
		mUpArrow.setRepeatListener(ptzCloudListener);
		mRevolve.setRepeatListener(ptzCloudListener);

		mSetBtn = (Button) findViewById(R.id.ptzset_set);
		mCallBtn = (Button) findViewById(R.id.ptzset_call);
		mDelBtn = (Button) findViewById(R.id.ptzset_del);
		
		// One click listener serves all three preset buttons and branches on the clicked view's
		// id.
		PTZCloudClick onClickListener = new PTZCloudClick();
		mSetBtn.setOnClickListener(onClickListener);
		mCallBtn.setOnClickListener(onClickListener);
		mDelBtn.setOnClickListener(onClickListener);
		

		// The progress is set before the listener is attached, so this first value is not routed
		// through the listener.
		mSeekBar.setProgress(ptzSpeed);
		mSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

		numberPicker0 = (CustomNumberPicker) findViewById(R.id.numberPicker0);
		numberPicker1 = (CustomNumberPicker) findViewById(R.id.numberPicker1);
		numberPicker2 = (CustomNumberPicker) findViewById(R.id.numberPicker2);
		
		// Child 1 of each picker is cast to EditText. The block runs only when all three pickers
		// have that child. TYPE_NULL gives the field no typed-text input, so values change only
		// through the picker's own controls.
		if (numberPicker0.getChildAt(1) != null && numberPicker1.getChildAt(1) != null
				&& numberPicker2.getChildAt(1) != null) {
			((EditText) numberPicker0.getChildAt(1)).setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
				}
			});
			((EditText) numberPicker0.getChildAt(1)).setInputType(InputType.TYPE_NULL);
			((EditText) numberPicker1.getChildAt(1)).setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
				}
			});
			((EditText) numberPicker1.getChildAt(1)).setInputType(InputType.TYPE_NULL);
			((EditText) numberPicker2.getChildAt(1)).setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
				}
			});
			((EditText) numberPicker2.getChildAt(1)).setInputType(InputType.TYPE_NULL);
		}    	
	}

	/**
	 * Looks up the arrow overlays inside the given view, which the listener passes in as the
	 * current video viewer layout. Because this runs on each event, the fields always point at
	 * whichever layout is current at that moment.
	 */
	private void initArrow(View view) {
		mArrowLeft = (ImageView) view.findViewById(R.id.arrow_left);
		mArrowLeftUp = (ImageView) view.findViewById(R.id.arrow_left_up);
		mArrowLeftDown = (ImageView) view.findViewById(R.id.arrow_left_down);

		mArrowRight = (ImageView) view.findViewById(R.id.arrow_right);
		mArrowRightUp = (ImageView) view.findViewById(R.id.arrow_right_up);
		mArrowRightDown = (ImageView) view.findViewById(R.id.arrow_right_down);

		mArrowUp = (ImageView) view.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView) view.findViewById(R.id.arrow_down);
	}

	/**
	 * Needs initArrow to have run first. It clears every overlay, so at most one is visible after
	 * the next setArrowViewVisible call.
	 */
	private void hideAllArrow() {
		mArrowLeft.setVisibility(GONE);
		mArrowLeftUp.setVisibility(GONE);
		mArrowLeftDown.setVisibility(GONE);
		mArrowRight.setVisibility(GONE);
		mArrowRightUp.setVisibility(GONE);
		mArrowRightDown.setVisibility(GONE);
		mArrowUp.setVisibility(GONE);
		mArrowDown.setVisibility(GONE);
	}

	/**
	 * Maps a button id to its arrow overlay and shows or hides it. Zoom, focus, iris and revolve
	 * ids match no branch, so they change no overlay.
	 */
	private void setArrowViewVisible(int id, boolean isShow) {
		if (id == R.id.ptz_tool_arrow_right) {
			if (isShow)
				mArrowRight.setVisibility(View.VISIBLE);
			else
				mArrowRight.setVisibility(View.GONE);
		}

		if (id == R.id.ptz_tool_arrow_right_down) {
			if (isShow)
				mArrowRightDown.setVisibility(View.VISIBLE);
			else
				mArrowRightDown.setVisibility(View.GONE);
		}

		if (id == R.id.ptz_tool_arrow_right_up) {
			if (isShow)
				mArrowRightUp.setVisibility(View.VISIBLE);
			else
				mArrowRightUp.setVisibility(View.GONE);
		}

		if (id == R.id.ptz_tool_arrow_left) {
			if (isShow)
				mArrowLeft.setVisibility(View.VISIBLE);
			else
				mArrowLeft.setVisibility(View.GONE);
		}

		if (id == R.id.ptz_tool_arrow_left_down) {
			if (isShow)
				mArrowLeftDown.setVisibility(View.VISIBLE);
			else
				mArrowLeftDown.setVisibility(View.GONE);
		}

		if (id == R.id.ptz_tool_arrow_left_up) {
			if (isShow)
				mArrowLeftUp.setVisibility(View.VISIBLE);
			else
				mArrowLeftUp.setVisibility(View.GONE);
		}

		if (id == R.id.ptz_tool_arrow_down) {
			if (isShow)
				mArrowDown.setVisibility(View.VISIBLE);
			else
				mArrowDown.setVisibility(View.GONE);
		}

		if (id == R.id.ptz_tool_arrow_up) {
			if (isShow)
				mArrowUp.setVisibility(View.VISIBLE);
			else
				mArrowUp.setVisibility(View.GONE);
		}
	}
	
	public void setLiveVideoViewerManager(PlayVideoViewerManager videoViewerManager){
		mLiveVideoViewerManager = videoViewerManager;		
	}

	/**
	 * Handles repeat events from every RepeatingImageButton. When isClose is true it sends flag 1
	 * and leaves the arrow hidden; otherwise it sends flag 0 and shows the arrow.
	 */
	class PTZCloudListener implements RepeatingImageButton.RepeatListener {
		@Override
		public void onRepeat(ImageView v, boolean isClose) {
			// When the channel is not authorized nothing happens at all, not even an arrow change.
			if(mLiveVideoViewerManager.checkChannelAuthorizedInPTZ()){
				initArrow(mLiveVideoViewerManager.getCurrVideoViewerLayout());
				// Hiding every arrow before showing one keeps an arrow left over from a different
				// button from staying on screen.
				hideAllArrow();
				// Example: events from the left arrow with isClose false show the left overlay and
				// call operateDirection with flag 0. An event with isClose true sends flag 1 and
				// leaves every overlay hidden.
				int flag = 0;
				if (isClose) {
					flag = 1;
					setArrowViewVisible(v.getId(), false);
	
				} else {
					setArrowViewVisible(v.getId(), true);
				}

				// The list covers every button that gets this listener in initView, so any event
				// from those buttons is forwarded with the speed read at that moment.
				if (v.getId() == R.id.ptz_tool_zoom_down || v.getId() == R.id.ptz_tool_zoom_up
						|| v.getId() == R.id.ptz_tool_focus_down || v.getId() == R.id.ptz_tool_focus_up
						|| v.getId() == R.id.ptz_tool_iris_down || v.getId() == R.id.ptz_tool_iris_up
						|| v.getId() == R.id.ptz_tool_arrow_right || v.getId() == R.id.ptz_tool_arrow_right_down
						|| v.getId() == R.id.ptz_tool_arrow_right_up || v.getId() == R.id.ptz_tool_arrow_left
						|| v.getId() == R.id.ptz_tool_arrow_left_down || v.getId() == R.id.ptz_tool_arrow_left_up
						|| v.getId() == R.id.ptz_tool_arrow_down || v.getId() == R.id.ptz_tool_arrow_up
						|| v.getId() == R.id.ptz_tool_revolve_imageview) {
					
					mLiveVideoViewerManager.operateDirection(v.getId(), ptzSpeed, flag);
				}
			}
		}
	}

	/**
	 * Keeps the latest progress while dragging and copies it to ptzSpeed only when the touch ends.
	 * Commands sent mid-drag therefore keep the previous speed, and a touch that leaves the bar
	 * where it was keeps it too.
	 */
	SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		// The anonymous listener is created during field initialization, after ptzSpeed was
		// declared and set, so this starts at 50.
		int totalProgress = ptzSpeed;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			totalProgress = progress;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			ptzSpeed = totalProgress;
		}
	};

	/**
	 * All three branches build the preset number the same way. They differ only in the second
	 * argument to operatePrePoint: 1 for set, 2 for call, 3 for delete.
	 */
	class PTZCloudClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.ptzset_set) {
				if(mLiveVideoViewerManager.checkChannelAuthorizedInPTZ()){
					// The values are joined as decimal strings, not added. Pickers showing 1, 2
					// and 5 give "125", which parses to 125; 0, 0 and 7 give "007", which parses
					// to 7; 10, 2 and 3 give "1023".
					String pointStr = String.valueOf(numberPicker0.getValue()) + String.valueOf(numberPicker1.getValue())
							+ String.valueOf(numberPicker2.getValue());
					if (pointStr.length() == 0 || !AppUtil.checkStrIsNum(pointStr))
						return;
	
					int point = Integer.parseInt(pointStr);
					mLiveVideoViewerManager.operatePrePoint(v.getId(), 1, point, 0);
				}
				
			} else if (v.getId() == R.id.ptzset_call) {
				if(mLiveVideoViewerManager.checkChannelAuthorizedInPTZ()){
					String pointStr = String.valueOf(numberPicker0.getValue()) + String.valueOf(numberPicker1.getValue())
							+ String.valueOf(numberPicker2.getValue());
					if (pointStr.length() == 0 || !AppUtil.checkStrIsNum(pointStr))
						return;
	
					int point = Integer.parseInt(pointStr);
					mLiveVideoViewerManager.operatePrePoint(v.getId(), 2, point, 0);
				}

			} else if (v.getId() == R.id.ptzset_del) {
				if(mLiveVideoViewerManager.checkChannelAuthorizedInPTZ()){
					String pointStr = String.valueOf(numberPicker0.getValue()) + String.valueOf(numberPicker1.getValue())
							+ String.valueOf(numberPicker2.getValue());
					if (pointStr.length() == 0 || !AppUtil.checkStrIsNum(pointStr))
						return;
	
					int point = Integer.parseInt(pointStr);
					mLiveVideoViewerManager.operatePrePoint(v.getId(), 3, point, 0);
				}
			}
		}
	}

}
