/*
 * Expandable list of favorite channels that takes a touch only when it lands on a row whose
 * group's device is usable. On ACTION_DOWN, onClickDown maps the touch to the row's group and
 * looks up the device by the group's device name. It answers true when no device is found or the
 * device is logged in.
 */
package com.norbero.iuvstab.hd.customwigdet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.hd.customadapter.FavoriteChannelExpandableAdapter;
import com.norbero.iuvstab.viewdata.GroupInfo;

public class FavriteExpandableListView extends ExpandableListView {

	private static final String TAG = FavriteExpandableListView.class.getSimpleName();

	private FavoriteChannelExpandableAdapter mExpandableListAdapter;

	private DevicesManager  mDevicesManager;

	public FavriteExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (mDevicesManager == null) {
			mDevicesManager = DevicesManager.getInstance(context);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		boolean handled = false;

		int x = (int) ev.getX();
		int y = (int) ev.getY();

		// When onClickDown accepts the down event, it falls through into default so the list
		// handles it. Otherwise the method returns false without calling super, and the list does
		// not take that gesture. Every other action goes straight to super.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			handled = onClickDown(ev.getX(), ev.getY(), ev.getRawX(), ev.getRawY());
			if(!handled){
				break;
			}
		default:
			handled = super.onTouchEvent(ev);
			break;
		}
		return handled;
	}
	
	private FavoriteChannelExpandableAdapter getDragExpandableAdapter() {
		if (mExpandableListAdapter == null) {
			mExpandableListAdapter = (FavoriteChannelExpandableAdapter) getExpandableListAdapter();
		}
		return mExpandableListAdapter;
	}

	private boolean onClickDown(float ex, float ey, float rawx, float rawy) {
		
		boolean isOnLine = false;

		int x           = (int) ex;
		int y           = (int) ey;

		int mDragListGroupPosition;

		// A touch on empty space gives INVALID_POSITION and leaves the result false.
		int position = pointToPosition(x, y);
		if (position != INVALID_POSITION) {
			long dragListGroupid = getExpandableListPosition(position);
			// Child rows resolve to their parent group, so a tap on any channel is judged by its
			// group's device.
			mDragListGroupPosition = getPackedPositionGroup(dragListGroupid);

			GroupInfo listGroup = (GroupInfo) getDragExpandableAdapter().getGroup(mDragListGroupPosition);

			EyeHomeDevice deviceInfo = mDevicesManager.getEyeHomeDeviceByDevName(listGroup.getDeviceName());
			
			if(deviceInfo == null || deviceInfo.isLogined()){
				isOnLine = true;
			}else{
				isOnLine = false;
			}
		}
		
		return isOnLine;
	}
}
