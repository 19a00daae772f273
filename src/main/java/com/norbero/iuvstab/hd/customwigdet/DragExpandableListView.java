/*
 * Expandable device and channel list whose rows can be long-pressed and dragged onto the video
 * layout held by a PlayVideoViewerManager, which must be set with setLiveVideoViewerManager before
 * any touch reaches a row. ACTION_DOWN runs onClickDown, which records the touched group, child,
 * device name and channel, refuses rows of a logged-out device outside favorite groups, highlights
 * the selection and places a hidden snapshot of the row in a window. A long press sets
 * isOnLongClick. After that, each ACTION_MOVE shows and moves the snapshot and reports the
 * position, and ACTION_UP removes the snapshot and hands the group or channel to the layout. In
 * play mode 1, a child click updates the adapter's sync list instead.
 */
package com.norbero.iuvstab.hd.customwigdet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.hd.customadapter.ExpandableListAdapter;
import com.norbero.iuvstab.hd.mediamanager.PlayVideoViewerManager;
import com.norbero.iuvstab.viewdata.ChildInfo;
import com.norbero.iuvstab.viewdata.GroupInfo;

public class DragExpandableListView extends ExpandableListView {

	private static final String TAG = DragExpandableListView.class.getSimpleName();

	private ExpandableListAdapter mExpandableListAdapter;
	private WindowManager         mWindowManager;
	private WindowManager.LayoutParams mWindowParams;

	private DevicesManager  mDevicesManager;
	
	/**
	 * 基本数据列表位置
	 */
	private int mDragPosition;
	/**
	 * 一级数据列表位置
	 */
	private int mDragListGroupPosition;
	/**
	 * 二级数据列表位置
	 */
	private int mDragListChildPosition;
	
	private ImageView mDdragImageView;

	private int   mViewGetRight;

	private int mDragOffsetX;
	private int mDragOffsetY;
	private int mItemHalfWidth;
	private int mItemhalfHeight;
	
	private Context mContext;

	private PlayVideoViewerManager mPlayVideoViewerManager;
	private String mSelDeviceName;
    private int channel;
    
    /**
     * Set by the long-click listener and cleared on ACTION_UP or ACTION_CANCEL.
     */
    private boolean isOnLongClick = false;

	public DragExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		
		// The overlay window is placed from the screen's top-left corner in pixels and sized to
		// the snapshot.
		mWindowParams = new WindowManager.LayoutParams();
		mWindowParams.gravity   = Gravity.TOP | Gravity.LEFT;
		mWindowParams.height    = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.width     = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.alpha     = 1.f;
		mWindowParams.format    = PixelFormat.TRANSLUCENT;
		mWindowParams.windowAnimations = 0;

		mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		setOnItemLongClickListener(onItemLongClickListener);
		setOnChildClickListener(onChildClickListener);
		if (mDevicesManager == null) {
			mDevicesManager = DevicesManager.getInstance(context);
		}
	}
	
	public void setLiveVideoViewerManager(PlayVideoViewerManager liveVideoViewerManager) {
		mPlayVideoViewerManager = liveVideoViewerManager;
	}

	public void setSync(boolean isSync){
		getDragExpandableAdapter().setSync(isSync);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		boolean handled = false;

		int x = (int) ev.getX();
		int y = (int) ev.getY();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			handled = onClickDown(ev.getX(), ev.getY(), ev.getRawX(), ev.getRawY());
			// A refused down event returns false before super is called, so the list ignores the
			// rest of that gesture.
			if(!handled){
				return handled;
			}
			break;
		case MotionEvent.ACTION_UP:
			// The overlay is removed before onDrop, which uses only the positions recorded on
			// ACTION_DOWN. Without a snapshot, both this and the move branch do nothing.
			if(isOnLongClick && mDdragImageView != null && mDragPosition != AdapterView.INVALID_POSITION){
				stopDrag();
				onDrop(x, y);
				isOnLongClick = false;
			}
			// A gesture that ends without a drop, a tap or a cancel, also takes the floating image
			// away and ends the long press.
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			isOnLongClick = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if(isOnLongClick && mDdragImageView != null && mDragPosition != AdapterView.INVALID_POSITION){
				onDrag(x, y);
			}
			// Returning false here skips super.onTouchEvent, so the list does not scroll while an
			// item is being dragged.
			if(isOnLongClick){
				return handled;
			}
			break;
		default:
			break;
		}
		// Reached for an accepted ACTION_DOWN, for ACTION_UP and ACTION_CANCEL, and for a move
		// made without a long press.
		handled = super.onTouchEvent(ev);
		return handled;
	}
	
	OnItemLongClickListener onItemLongClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			
			isOnLongClick = true;
			
			// Returning false leaves the long click unconsumed; only the flag matters to the drag.
			return false;
		}
	};

	OnChildClickListener onChildClickListener = new OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// Reads mExpandableListAdapter directly, which getDragExpandableAdapter fills during
			// the ACTION_DOWN that comes before any click. mSelDeviceName and channel are the
			// values onClickDown recorded for the clicked row.
			if (mPlayVideoViewerManager.getmPlayMode() == 1) {
				if(groupPosition != AdapterView.INVALID_POSITION && childPosition != AdapterView.INVALID_POSITION){
					mExpandableListAdapter.progressSyncListChild(groupPosition, childPosition);
					// 同步视频界面
					if(mExpandableListAdapter.getmSyncListChildList().size() != 0){
						mPlayVideoViewerManager.searchDaysInMonth(mSelDeviceName, channel);
					}else{
						mPlayVideoViewerManager.setMonthData();
					}
					if(mExpandableListAdapter.getPlayChannelStatus()){
						Toast.makeText(mContext, R.string.full_playback_channel, Toast.LENGTH_SHORT).show();
					}
				}
			}
			// Returning false reports the click to the list as not handled.
			return false;
		}
	};

	/**
	 * 截取拖动项的图片
	 */
	private void captureDragView(Bitmap bm, int x, int y){

		// Removes any overlay left from an earlier gesture, so at most one snapshot is attached to
		// the window manager.
		stopDrag();
		
		ImageView iv = null;

		// mDragOffsetX is the list's left edge on screen, so this centres the snapshot on the
		// finger. For example, with the list at screen x 400, a touch at x 150 and a row 240 wide,
		// the window x is 400 + 150 - 120 = 430.
		mWindowParams.x = mDragOffsetX + x - mItemHalfWidth;
		mWindowParams.y = mDragOffsetY + y - mItemhalfHeight;

		iv = new ImageView(getContext());
		iv.setImageBitmap(bm);
		mDdragImageView = iv;
		// The snapshot is added hidden and shown only on the first onDrag, so a plain tap never
		// flashes it.
		mDdragImageView.setVisibility(INVISIBLE);
		mWindowManager.addView(iv, mWindowParams);
		
		// getRight is the list's right edge in its parent's coordinates; drag positions are
		// reported relative to it.
		mViewGetRight   = getRight();//得到本身的Right位置

	}

	private void onDrag(int x, int y){

		boolean isGroup;
		int count;
		
		ExpandableListAdapter dragListViewAdapter = getDragExpandableAdapter();
		
		// A group row drags all of its channels, while a child row drags exactly one.
		if(mDragListChildPosition == AdapterView.INVALID_POSITION){
			isGroup = true;
			count   = dragListViewAdapter.getChildrenCount(mDragListGroupPosition);
		}else{
			isGroup = false;
			count   = 1;
		}
		
		// x - mViewGetRight gives the distance past the list's right edge. With getRight at 300
		// and a touch at x 450, the layout receives 150, and while the finger is still over the
		// list the value is negative. y is passed unchanged.
		mPlayVideoViewerManager.getCurrMultiViewLayout().draggingToPosition(x - mViewGetRight, y, isGroup, count);

		if (mDdragImageView != null) {
			mDdragImageView.setVisibility(VISIBLE);
			mWindowParams.x = mDragOffsetX + x - mItemHalfWidth;
			mWindowParams.y = mDragOffsetY + y - mItemhalfHeight;
			mWindowManager.updateViewLayout(mDdragImageView, mWindowParams);
		}
	}

	/**
	 * 拖数据到视频界面中
	 */
	private void onDrop(int x, int y){
		
		int channel;
		ExpandableListAdapter dragListViewAdapter = getDragExpandableAdapter();
		GroupInfo listGroup = (GroupInfo) dragListViewAdapter.getGroup(mDragListGroupPosition);
		
		channel = mDragListChildPosition;
		if(channel == AdapterView.INVALID_POSITION){
			
			// A favorite group hands its whole child list to the layout.
			if (listGroup.isFavorite()) {
				
				mPlayVideoViewerManager.resetCurrViewPage();// 重置当前视频窗口
				mPlayVideoViewerManager.getCurrMultiViewLayout().draggedToPosition(x - mViewGetRight, y, listGroup.getListChilds());
				return;
				
			}else{
				// A device group starts at channel 0 and covers all its child rows. Both counters
				// are set to 4 whatever that count is, and the early return stops the value 1
				// below from overwriting them.
				channel = 0;
				int count = dragListViewAdapter.getChildrenCount(mDragListGroupPosition);
				
				mPlayVideoViewerManager.resetCurrViewPage();
				mPlayVideoViewerManager.getCurrMultiViewLayout().draggedToPosition(x - mViewGetRight, y, mSelDeviceName, channel, count, false);
				mPlayVideoViewerManager.mSelVideosNumForCheckDate         = 4;
				mPlayVideoViewerManager.mSelVideosNumForCheckVideoExist   = 4;
				return;
			}
		}else{
			
			// In a favorite group, the child's own channel and device replace the row position and
			// the name from onClickDown. In a device group, the child position is used as the
			// channel.
			if(listGroup.isFavorite()){
				ChildInfo listChild = (ChildInfo)dragListViewAdapter.getChild(mDragListGroupPosition, mDragListChildPosition);
				channel = listChild.getChannel();
				mSelDeviceName = listChild.getDeviceName();
			}
			
			// The adapter's sync flag decides the last argument, so a synced adapter turns a
			// single-channel drop into a multi-channel one.
			if(mExpandableListAdapter.isSync()){
				mPlayVideoViewerManager.getCurrMultiViewLayout().draggedToPosition(x - mViewGetRight, y, mSelDeviceName, channel, 1, true);
			}else{
				mPlayVideoViewerManager.getCurrMultiViewLayout().draggedToPosition(x - mViewGetRight, y, mSelDeviceName, channel, 1, false);
			}
		}
		// Reached only for a single-channel drop.
		mPlayVideoViewerManager.mSelVideosNumForCheckDate       = 1;
		mPlayVideoViewerManager.mSelVideosNumForCheckVideoExist = 1;

	}

	private void stopDrag(){
		if (mDdragImageView != null) {
			mWindowManager.removeView(mDdragImageView);
			mDdragImageView = null;
		}
	}

	private ExpandableListAdapter getDragExpandableAdapter() {
		// Caches the first adapter it finds. The cast requires the list's adapter to be the app's
		// ExpandableListAdapter class.
		if (mExpandableListAdapter == null) {
			mExpandableListAdapter = (ExpandableListAdapter) getExpandableListAdapter();
		}
		return mExpandableListAdapter;
	}

	private boolean onClickDown(float ex, float ey, float rawx, float rawy) {
		
		// This is the position in the flat list of visible group and child rows, or
		// INVALID_POSITION when the touch hits no row.
		mDragPosition = pointToPosition((int) ex, (int) ey);
		
		if (mDragPosition == INVALID_POSITION) {
			return false;
		}else{
			
			boolean isOnLine = true;
			long dragListGroupid = getExpandableListPosition(mDragPosition);
			mDragListGroupPosition = getPackedPositionGroup(dragListGroupid);
			// The packed child part is -1 for a group row, which equals
			// AdapterView.INVALID_POSITION, so channel stays -1 for group rows.
			mDragListChildPosition = getPackedPositionChild(dragListGroupid);

			GroupInfo listGroup = (GroupInfo) getDragExpandableAdapter().getGroup(mDragListGroupPosition);
			
			channel = mDragListChildPosition;
			if(mDragListChildPosition != AdapterView.INVALID_POSITION){
				ChildInfo listChild = (ChildInfo)getExpandableListAdapter().getChild(mDragListGroupPosition, mDragListChildPosition);
				mSelDeviceName      = listChild.getDeviceName();
				
				if(listGroup.isFavorite()){
					channel = listChild.getChannel();
				}
			}else{
				mSelDeviceName      = listGroup.getDeviceName();
			}
			
			EyeHomeDevice deviceInfo = mDevicesManager.getEyeHomeDeviceByDevName(mSelDeviceName);
			
			// A row is refused only when its device is found and not logged in, and only outside
			// favorite groups; favorites and unknown devices go on.
			if(!listGroup.isFavorite() && deviceInfo != null && !deviceInfo.isLogined()){
				isOnLine = false;
				return isOnLine;
			}else{
				mPlayVideoViewerManager.selectDeviceItemBGColor(mSelDeviceName, channel);
			}
			
			// Converts the adapter position to an index among the attached child views. If no view
			// is found, no snapshot is taken.
			View itemView = getChildAt(mDragPosition - getFirstVisiblePosition());
		    if (itemView != null) {
		        // Raw minus local coordinates gives the list's offset on screen, which every later
		        // window move reuses.
		        mDragOffsetX = (int) (rawx - ex);
		        mDragOffsetY = (int) (rawy - ey);
		        mItemHalfWidth = itemView.getWidth()/2;
		        mItemhalfHeight = itemView.getHeight()/2;
	            // Clearing the cache before enabling it makes the snapshot show the row as it
	            // looks now.
	            itemView.destroyDrawingCache();
	            itemView.setDrawingCacheEnabled(true);
		        Bitmap bm = Bitmap.createBitmap(itemView.getDrawingCache());
		        captureDragView(bm, (int)ex, (int)ey);
		    }
			return isOnLine;
		}
	}
	
	/**
	 * Declares two callbacks whose signatures match the calls this class makes on the current
	 * multi-view layout.
	 */
	public interface DragPositionListener{
		void draggingToPosition(int x, int y, boolean isGroup, int count);
		void draggedToPosition(int x, int y, String devName, int channel, int count, boolean isMultiChannel);
	}
}
