/*
 * Shows locally recorded videos as an expandable list of groups, a grid of the chosen child's
 * recordings, and a player for one recording, swapping the grid and the player in and out of the
 * same content layout. Groups come from DBhelper.loadLocalVideoData into listGroups; clicking a
 * child copies its media list into mMediaInfoList, which backs the grid. A grid click builds a
 * PlayVideoData and starts SCMediaPlayer on the recorded file. A long click shows a toolbar for
 * selecting and deleting recordings on a background thread, with the list edits posted back to the
 * UI thread. While registered with DataUpdater, viewUpdate draws frames and feeds the seek bar
 * through ProcessHandler messages, and a media-end info stops playback; onActivityCreated must run
 * first, since it creates the helpers and finds the views that the other callbacks use.
 */
package com.norbero.iuvstab.hd.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.customwidget.DataUpdater;
import com.norbero.iuvstab.customwidget.OpenGLSurfaceView;
import com.norbero.iuvstab.customwidget.ProgressDialog;
import com.norbero.iuvstab.db.ApplicationAttr;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.decode.BeepManager;
import com.norbero.iuvstab.hd.customadapter.CustomExpandableAdapter;
import com.norbero.iuvstab.hd.customadapter.ImgVideoAdapter;
import com.norbero.iuvstab.media.SCMediaPlayer;
import com.norbero.iuvstab.network.PlayInfo;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.util.AppUtil;
import com.norbero.iuvstab.util.DataObserver;
import com.norbero.iuvstab.viewdata.ChildInfo;
import com.norbero.iuvstab.viewdata.GroupInfo;
import com.norbero.iuvstab.viewdata.MediaInfo;
import com.norbero.iuvstab.viewdata.PlayVideoData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LocalPlayFragment extends Fragment implements DataObserver {

	private static final String TAG = LocalPlayFragment.class.getSimpleName();
	private Handler mHandler;
	private DevicesManager mDevicesManager;
	private SCMediaPlayer mSCMediaPlayer;
	private DataUpdater mDataUpdater;
	private DBhelper mDBhelper;
	private BeepManager mBeepManager;
	/**
	 * Backing list handed to the expandable adapter; getAllVideos refills it in place with clear
	 * and addAll rather than replacing it.
	 */
	private List<GroupInfo> listGroups = new ArrayList<GroupInfo>();
	private ExpandableListView mLocalPlayExpandableListView = null; 
	private CustomExpandableAdapter mPictureExpandableAdapter = null;
	private View mLocalPlayVideosView = null;
	private FrameLayout mDeviceListLayout;
	private LinearLayout mLocalPlayContentLayout;
	private ImgVideoAdapter mLocalPlayVideoAdapter;
	private GridView mLocalPlayVideosGridView;
	/**
	 * Backing list of the grid adapter; the delete code assumes it holds the same items in the
	 * same order as the current child's media list.
	 */
	private List<MediaInfo> mMediaInfoList = new ArrayList<MediaInfo>();
	/**
	 * Group and child of the last clicked list entry; -1 means none is chosen, and the delete code
	 * indexes listGroups with these values.
	 */
	private int mCurrGroupPos = -1;
	private int mCurrChildPos = -1;
	private RelativeLayout mPictureTool;
	private Button mDeleteBtn;
	private Button mClearBtn;
	private Button mCancelBtn;
	private View mPlayRecordView = null;
	private FrameLayout mVideoViewLayout;
	private ImageButton mGoBackBtn;
	private ImageButton mPasueBtn;
	private ImageButton mStopBtn;
	private ImageButton mFlowBtn;
	private ImageButton mFastBtn;
	private ImageButton mStepBtn;
	private ImageButton mPictureBtn;
	private ImageButton mSoundBtn;
	private ImageView mFlashImageView;
	private OpenGLSurfaceView mGLView;
	private PlayVideoData mCurrPlayVideoData;
	private TextView mProgressTimeText;
	private TextView mDurationTimeText;
	private TextView mSpeedText;
	private SeekBar mSeekbar;
	private int mMediaDuration;
	private boolean isDraging = false;
	/**
	 * Index into playSpeeds; 4 selects speed 1, the only speed at which audio may be unmuted.
	 */
	private int playSpeedIndex = 4;
	/**
	 * Start and end of the playable range from getLocalRange; times[0] is also the offset added
	 * back when seeking.
	 */
	private long[] times = new long[2];
	/**
	 * Indices 0 to 8 map to the labels "x1/16" through "x16" in getSpeedInfo, so the negative
	 * entries are shown as fractions.
	 */
	private int[] playSpeeds = { -16, -8, -4, -2, 1, 2, 4, 8, 16 };
	/**
	 * Duration divided by 10000, so seek bar progress times seekrate gives the time passed to
	 * formatTime.
	 */
	private float seekrate;
	/**
	 * Target of the last seek, or 0 after start and stop; startTimeBarRefreshThread suppresses
	 * seek bar updates until the player time passes it.
	 */
	private long currTime;
	private int currDragProgress = 0;
	private String mVideoPath = "";
	private ProgressDialog mProgressDialog;
	/**
	 * True between registerObserver in onResume and unRegisterObserver in onStop; it also gates
	 * viewUpdate and viewInfoUpdate.
	 */
	private boolean isRegist = false; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.picture_view, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Order matters: initDevice creates the DB helper and handler, initLocalPlayListView finds
		// the content layout and buttons that the grid and player setup use, and only then can the
		// groups be loaded and shown.
		super.onActivityCreated(savedInstanceState);
		initDevice();
		initLocalPlayListView();
		showLocalPlayVideoViews();
		showPlayRecordView();
		getAllVideos();
		mPictureExpandableAdapter.notifyDataSetChanged();
		// True drops any selections and refills the grid from the remembered child, if it still
		// exists.
		reShowLocalPlayVideoView(true);
	}
	@Override
	public void onResume() {
		// Only the first resume after onActivityCreated or after an onStop (which clears isRegist)
		// reloads the data; later resumes just call super.
		if(isRegist){
			super.onResume();
		}else{
			if(!isRegist){
				// Registering here, and unregistering in onStop, limits frame and info callbacks
				// to the time the fragment is visible.
				mDataUpdater.registerObserver(this);
				isRegist = true;
			}
			mBeepManager.updatePrefs();
			showLocalPlayVideoViews();
			showPlayRecordView();
			getAllVideos();
			mPictureExpandableAdapter.notifyDataSetChanged();
			// False keeps the grid's current items and their selection flags and only refreshes
			// the adapter.
			reShowLocalPlayVideoView(false);
			// The dialog is recreated on each full resume and shown by both delete methods, so
			// deletes rely on onResume having run.
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setMsgText(R.string.deleting_files);
			super.onResume();
		}
	}
	private void getAllVideos(){
		listGroups.clear();
		// A null result leaves the list empty rather than failing.
		List<GroupInfo> lGroups = mDBhelper.loadLocalVideoData();
		if(lGroups != null){
			listGroups.addAll(lGroups);
		}
	}
	/**
	 * Restores the grid for the child last picked when both positions are set and that child is still
	 * listed; otherwise both are reset to -1. With true, the grid is refilled from that child and
	 * selections are dropped.
	 */
	private void reShowLocalPlayVideoView(boolean isRemoveSelectedFlag){
		if(listGroups != null && listGroups.size() > mCurrGroupPos &&  mCurrGroupPos != -1 && mCurrChildPos != -1
				&& mPictureExpandableAdapter.getChildrenCount(mCurrGroupPos) > mCurrChildPos){
			ChildInfo listChild = (ChildInfo)mPictureExpandableAdapter.getChild(mCurrGroupPos, mCurrChildPos);
			showSelectLocalPlayVideoView(listChild.getMediaInfoList(),isRemoveSelectedFlag);
		}else{
			mCurrGroupPos = -1;
			mCurrChildPos = -1;
		}
		// The list panel is shown again in both branches because opening the player hides it.
		mDeviceListLayout.setVisibility(View.VISIBLE);
	}
	@Override
	public void onStop() {
		if(isRegist){
			mDataUpdater.unRegisterObserver(this);
			isRegist = false;
		}
		// Stopping here also leaves the player state flagged as stopped, so late seek bar messages
		// are ignored.
		playStop();
		// Removing the grid or player from the content layout lets onResume add the grid again
		// without a duplicate parent.
		mLocalPlayContentLayout.removeAllViews();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs on the thread that created it (the UI thread, via initDevice) and holds the fragment
	 * weakly, so queued and delayed messages do not keep it alive. Message 0 closes the delete
	 * dialog, 130 hides the snapshot flash, 221 sets the image in arg1 on the ImageView in obj,
	 * 403 moves the seek bar and 404 stops playback.
	 */
	static class ProcessHandler extends Handler {

		WeakReference<LocalPlayFragment> mWeakReference;

		public ProcessHandler(LocalPlayFragment localPlayFragment) {
			mWeakReference = new WeakReference<LocalPlayFragment>(
					localPlayFragment);
		}

		public void handleMessage(Message msg) {

			LocalPlayFragment mLocalPlayFragment = mWeakReference.get();
			switch (msg.what) {
			case 0:
				// Message 0 is sent right after the delete Runnable is posted, so the lists are
				// already edited when the adapters refresh here.
				if(mLocalPlayFragment.mProgressDialog.isShowing()){
					mLocalPlayFragment.mProgressDialog.dismiss();
				}
				mLocalPlayFragment.refreshUIAfterDel();
				break;
			case 130:
				// Message 130 arrives 1000 ms after a snapshot, as a fallback for the 300 ms flash
				// animation hiding the image itself.
				if(mLocalPlayFragment.mFlashImageView.isShown() || mLocalPlayFragment.mFlashImageView.getVisibility() == View.VISIBLE){
					mLocalPlayFragment.mFlashImageView.setVisibility(View.GONE);
				}
				break;
			case 221:
				((ImageView) msg.obj).setImageResource(msg.arg1);
				break;
			case 403:
				mLocalPlayFragment.refreshSeekBar(msg.getData());
				break;
			case 404:
				mLocalPlayFragment.playStop();
				break;
			default:
				break;

			}
		}
	}
	private void initDevice() {
		// Each helper is created only if missing, so repeated calls keep the same instances.
		if (mHandler == null) {
			mHandler = new ProcessHandler(this);
		}
		if (mBeepManager == null) {
			mBeepManager = new BeepManager(getActivity(), true);
		}
		if (mDevicesManager == null) {
			mDevicesManager = DevicesManager.getInstance(getActivity());
		}
		if (mDBhelper == null) {
			mDBhelper = DBhelper.getInstance(getActivity());
		}
		if (mSCMediaPlayer == null) {
			mSCMediaPlayer = SCMediaPlayer.getInstance();
			
		}
		if (mDataUpdater == null) {
			mDataUpdater = DataUpdater.getInstance();
			// The player is given the same updater that this fragment registers with in onResume.
			mSCMediaPlayer.setDataUpdater(mDataUpdater);
		}
	}
	private void initLocalPlayListView() {
		
		mDeviceListLayout = (FrameLayout) getActivity().findViewById(R.id.picture_list_layout);
		mLocalPlayExpandableListView = (ExpandableListView) getActivity().findViewById(R.id.picture_list_expandble);
		mPictureExpandableAdapter = new CustomExpandableAdapter(getActivity(),listGroups,1);
		mLocalPlayExpandableListView.setAdapter(mPictureExpandableAdapter);
		// A child click remembers its positions, clears selections on the grid's current items
		// before they are replaced, resets the delete label and loads that child's recordings into
		// the grid.
		mLocalPlayExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View view,int groupPosition, int childPosition, long id) {
				ChildInfo listChild = (ChildInfo)mPictureExpandableAdapter.getChild(groupPosition, childPosition);
				mCurrGroupPos = groupPosition;
				mCurrChildPos = childPosition;
				cancelSel();
				mDeleteBtn.setText(R.string.delete);
				showSelectLocalPlayVideoView(listChild.getMediaInfoList(),true);
				// Returning false leaves the click to the list view's own handling.
				return false;
			}
		});
		mLocalPlayContentLayout = (LinearLayout) getActivity().findViewById(R.id.picture_items_content);
		mPictureTool = (RelativeLayout) getActivity().findViewById(R.id.picture_tool);
		mPictureTool.setVisibility(View.GONE);
		mDeleteBtn = (Button) getActivity().findViewById(R.id.delete_picture);
		mDeleteBtn.setOnClickListener(btnOnClickListener);
		mClearBtn = (Button) getActivity().findViewById(R.id.clear_picture);
		mClearBtn.setOnClickListener(btnOnClickListener);
		mCancelBtn = (Button) getActivity().findViewById(R.id.cancel_picture);
		mCancelBtn.setOnClickListener(btnOnClickListener);
	}
	/**
	 * The action is chosen by the message resource: the delete-selected text deletes the selected
	 * items, the delete-all text deletes the whole child. The negative button only closes the
	 * dialog, and the dialog cannot be cancelled by back or an outside touch.
	 */
	private void showDialog(int title,final int message,int positive,int negative){
		new AlertDialog.Builder(getActivity()).setTitle(title)
		.setMessage(message).setCancelable(false).setPositiveButton(positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if(message == R.string.delete_video_content){
					deleteSelRecord();
					mDeleteBtn.setText(R.string.delete);
				}else if(message == R.string.delete_videos_content){
					deleteSelListChild();
					mPictureTool.setVisibility(View.GONE);
				}
				
			}
		}).setNegativeButton(negative, null).show().setCanceledOnTouchOutside(false);
	}
	private void showLocalPlayVideoViews() {
		// The grid view is inflated and wired once; later calls only swap it back into the content
		// layout.
		if (mLocalPlayVideosView == null) {
			mLocalPlayVideosView = LayoutInflater.from(getActivity()).inflate(
					R.layout.sel_picture_views, null, true);
			mLocalPlayVideosGridView = (GridView) mLocalPlayVideosView
					.findViewById(R.id.picture_gridview);
			mLocalPlayVideoAdapter = new ImgVideoAdapter(getActivity(),mMediaInfoList,1);
			mLocalPlayVideosGridView.setAdapter(mLocalPlayVideoAdapter);
			// A long click only shows the toolbar; it does not select the pressed item, and
			// returning false lets a normal click event follow.
			mLocalPlayVideosGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
					mPictureTool.setVisibility(View.VISIBLE);
					mDeleteBtn.setText(R.string.delete);
					return false;
				}
			});
			mLocalPlayVideosGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
					// While the toolbar is visible, clicks toggle selection and update the count
					// on the delete button, for example "Delete(3)" with three selected; otherwise
					// a click opens the player for that recording.
					if (mPictureTool.isShown()) {
						MediaInfo mediaInfo = mMediaInfoList.get(position);
						if (mediaInfo.isSelect()) {
							mediaInfo.setSelect(false);
							view.setBackgroundResource(R.color.white);
						} else {
							mediaInfo.setSelect(true);
							view.setBackgroundResource(R.color.sel_picture_color);
						}
						int total = getAllSelViews();
						if(total > 0){
							mDeleteBtn.setText(getString(R.string.delete) +"(" + total+ ")");
						}else{
							mDeleteBtn.setText(getString(R.string.delete));
						}
						
					} else {
						addPlayRecordView(position);
						mDeviceListLayout.setVisibility(View.GONE);
					}
				}
			});
		}
		mLocalPlayContentLayout.removeAllViews();
		mLocalPlayContentLayout.addView(mLocalPlayVideosView);
	}
    /**
     * Counts the items whose selection flag is set; 0 for an empty grid.
     */
    private int getAllSelViews(){
    	int total = 0;
    	for(MediaInfo mediaInfo:mMediaInfoList){
			if(mediaInfo.isSelect()){
				total++;
			}
		}
    	return total;
    }
	/**
	 * With false the list is kept and only the adapter is refreshed; with true it is replaced by
	 * the references from dataList, and a null or empty dataList leaves the grid empty.
	 */
	private void showSelectLocalPlayVideoView(final List<MediaInfo> dataList,boolean isRemoveSelectedFlag){
		if(isRemoveSelectedFlag){
			mMediaInfoList.clear();
			if(dataList != null && dataList.size() > 0){
				mMediaInfoList.addAll(dataList);
			}
		}
		mLocalPlayVideoAdapter.notifyDataSetChanged();
	}
	private void cancelSel(){
		for(MediaInfo mediaInfo:mMediaInfoList){
			if(mediaInfo.isSelect()){
				mediaInfo.setSelect(false);
			}
		}
		mLocalPlayVideoAdapter.notifyDataSetChanged();
	}
	/**
	 * Deletes the database record, snapshot image and video file of every item in the grid on a new
	 * thread. The child, and the group once it has no children left, are then removed on the UI
	 * thread, and message 0 closes the progress dialog and refreshes both adapters.
	 */
	private void deleteSelListChild(){	
		// The shared lists are read on this new thread while only the file and record deletes
		// happen off the UI thread; the list edits are posted back through mHandler.
		mProgressDialog.show();
		new Thread(){
			public void run(){
				for(MediaInfo mediaInfo:mMediaInfoList){
					mDBhelper.deleteRecord(mediaInfo.getDeviceName(),mediaInfo.getVideoName());
					AppUtil.deleteFile(ApplicationAttr.getSnapshotImageDir()+  mediaInfo.getImageName());
					AppUtil.deleteFile(ApplicationAttr.getRecordVideoDir() + mediaInfo.getVideoName());
				}
				if(mHandler != null){
					mHandler.post(new Runnable(){
						public void run(){
							GroupInfo listGroup = listGroups.get(mCurrGroupPos);
							List<ChildInfo> listChilds = listGroup.getListChilds();
							// Removing the child by index shifts any later siblings, so the child
							// position is reset to -1 rather than left pointing at a neighbour.
							listChilds.remove(mCurrChildPos);
							mCurrChildPos = -1;
							if(listChilds.size() == 0){
								listGroups.remove(mCurrGroupPos);
							}
							mMediaInfoList.clear();
							refreshUIAfterDel();
						}
					});
					mHandler.sendEmptyMessage(0);
				}			
			}
		}.start();
	}
	/**
	 * Deletes the record, snapshot and video of each selected grid item on a new thread, then on
	 * the UI thread removes those items from the grid list and from the child's own list, updates
	 * the child's image, and drops the child or group once empty.
	 */
	private void deleteSelRecord() {
		mProgressDialog.show();
		new Thread() {
			public void run() {
				for (MediaInfo mediaInfo : mMediaInfoList) {
					if(mediaInfo.isSelect()){
						mDBhelper.deleteRecord(mediaInfo.getDeviceName(),
								mediaInfo.getVideoName());
						AppUtil.deleteFile(ApplicationAttr.getSnapshotImageDir()+ mediaInfo.getImageName());
						AppUtil.deleteFile(ApplicationAttr.getRecordVideoDir() + mediaInfo.getVideoName());
					}
				}
				if (mHandler != null) {
					// The lists the adapters read are edited on the UI thread.
					mHandler.post(new Runnable() {
						public void run() {
							GroupInfo listGroup = listGroups.get(mCurrGroupPos);
							List<ChildInfo> listChilds = listGroup.getListChilds();
							List<MediaInfo> dataList = listChilds.get(mCurrChildPos).getMediaInfoList();
							boolean isDelFirstMediaInfo = false;
							// Removing at i shifts the next item into i, so i and size are both
							// decremented to check it. For selections at 1 and 2 of four items:
							// i=1 is removed, i goes back to 0 and size to 3, then i=1 now holds
							// the old item 2, which is removed too, leaving two items.
							for (int i = 0, size = mMediaInfoList.size(); i < size; i++) {
								MediaInfo mediaInfo = mMediaInfoList.get(i);
								if(mediaInfo.isSelect()){
									if(i == 0){
										isDelFirstMediaInfo = true;
									}
									mMediaInfoList.remove(i);
									// Relies on the grid list holding the same items in the same
									// order as dataList, which holds when the grid was filled from
									// this child with addAll.
									dataList.remove(i);
									i--;
									size--;
								}	
							}
							// When the first item was deleted, the child's image is switched to
							// the new first item's image so the list no longer shows a deleted
							// snapshot.
							if(isDelFirstMediaInfo){
								if(mMediaInfoList.size() >0){
									MediaInfo mediaInfo =  mMediaInfoList.get(0);
									ChildInfo listChild = listChilds.get(mCurrChildPos);
									listChild.setImageName(mediaInfo.getImageName());
								}
							}
							// An emptied child is removed and the child position reset; an emptied
							// group is removed as well, leaving mCurrGroupPos pointing past it
							// until reShowLocalPlayVideoView resets it.
							if(dataList.size() == 0){
								listChilds.remove(mCurrChildPos);
								mCurrChildPos = -1;
							}
							if(listChilds.size() == 0){
								listGroups.remove(mCurrGroupPos);
							}
							refreshUIAfterDel();
						}
					});
					mHandler.sendEmptyMessage(0);
				}
			}
		}.start();

	}
	private void refreshUIAfterDel() {
		mPictureExpandableAdapter.notifyDataSetChanged();
		mLocalPlayVideoAdapter.notifyDataSetChanged();
	}
	private void showPlayRecordView() {
		// The player view is inflated and wired once and reused for every recording.
		if (mPlayRecordView == null) {
			mPlayRecordView = LayoutInflater.from(getActivity()).inflate(R.layout.localplay_video_view, null, true);
			mVideoViewLayout = (FrameLayout) mPlayRecordView.findViewById(R.id.video_view_layout);
			mGoBackBtn = (ImageButton) mPlayRecordView.findViewById(R.id.localplay_goback_btn);
			mGoBackBtn.setOnClickListener(btnOnClickListener);
			mPasueBtn = (ImageButton) mPlayRecordView.findViewById(R.id.localplay_pause_btn);
			mPasueBtn.setOnClickListener(btnOnClickListener);
			mStopBtn = (ImageButton) mPlayRecordView.findViewById(R.id.localplay_stop_btn);
			mStopBtn.setOnClickListener(btnOnClickListener);
			mFlowBtn = (ImageButton) mPlayRecordView.findViewById(R.id.localplay_flow_btn);
			mFlowBtn.setOnClickListener(btnOnClickListener);
			mFastBtn = (ImageButton) mPlayRecordView.findViewById(R.id.localplay_fast_btn);
			mFastBtn.setOnClickListener(btnOnClickListener);
			mStepBtn = (ImageButton) mPlayRecordView.findViewById(R.id.localplay_next_frame_btn);
			mStepBtn.setOnClickListener(btnOnClickListener);
			mPictureBtn = (ImageButton) mPlayRecordView.findViewById(R.id.localplay_capture_btn);
			mPictureBtn.setOnClickListener(btnOnClickListener);
			mSoundBtn = (ImageButton) mPlayRecordView.findViewById(R.id.localplay_sound_btn);
			mSoundBtn.setOnClickListener(btnOnClickListener);
			mFlashImageView = (ImageView) mPlayRecordView.findViewById(R.id.flash_image);
			mProgressTimeText = (TextView) mPlayRecordView.findViewById(R.id.localplay_progresstime_text);
			mDurationTimeText = (TextView) mPlayRecordView.findViewById(R.id.localplay_durationtime_text);
			mSpeedText = (TextView) mPlayRecordView.findViewById(R.id.localplay_speed_text);
			mSeekbar = (SeekBar) mPlayRecordView.findViewById(R.id.localplayseekbar);
			mSeekbar.setOnSeekBarChangeListener(onSeekBarChangeListener);
			mGLView = (OpenGLSurfaceView) mPlayRecordView.findViewById(R.id.video_view);
			mGLView.setConSume(true);
			mGLView.setRenderDevice(0, 0);
		}
	}
	View.OnClickListener btnOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.delete_picture){
				// Delete asks for confirmation only when at least one item is selected; clear asks
				// only when the grid has any items.
				if(mMediaInfoList.size() > 0 && getAllSelViews() > 0){
					showDialog(R.string.delete_video_dialog_title,R.string.delete_video_content,R.string.delete, R.string.cancel);
				}
			}else  if(v.getId() == R.id.clear_picture){
				if(mMediaInfoList.size() >0 ){
					showDialog(R.string.delete_videos_dialog_title,R.string.delete_videos_content,R.string.delete, R.string.cancel);
				}
			}else  if(v.getId() == R.id.cancel_picture){
				cancelSel();
				mPictureTool.setVisibility(View.GONE);
			}else if(v.getId() == R.id.localplay_goback_btn){
				gobackShowPictures();
			}else if (v.getId() == R.id.localplay_capture_btn) {
				doSnapCapture();
				// The button gets the pressed image at once and its selector back 300 ms later
				// through message 221.
				sendDelayTimeMsg((ImageView) v,R.drawable.live_capture2,R.drawable.live_capture_selector);
			} else if (v.getId() == R.id.localplay_flow_btn) {
				String strSpeed = videoPlayFF(false);
				mSpeedText.setText(strSpeed);
				sendDelayTimeMsg((ImageView) v,R.drawable.playback_flowplayer2, R.drawable.playback_flowplay_selector);
			} else if (v.getId() == R.id.localplay_fast_btn) {
				String strSpeed = videoPlayFF(true);
				mSpeedText.setText(strSpeed);
				sendDelayTimeMsg((ImageView) v, R.drawable.playback_fastplayer2, R.drawable.playback_fastplay_selector);
			} else if (v.getId() == R.id.localplay_sound_btn) {
				// setSound returns the selector for the new audio state, from which the matching
				// pressed image is chosen.
				int resId = setSound();
				int resBg = R.drawable.live_close_sound2;
				if (resId == R.drawable.live_open_sound_selector) {
					resBg = R.drawable.live_open_sound2;
				}
				sendDelayTimeMsg((ImageView) v, resBg, resId);
			} else if (v.getId() == R.id.localplay_next_frame_btn) {
				playStep();
				sendDelayTimeMsg((ImageView) v, R.drawable.playback_play_next_frame2,R.drawable.playback_play_next_frame_selector);
			} else if (v.getId() == R.id.localplay_stop_btn) {
				playStop();
				sendDelayTimeMsg((ImageView) v, R.drawable.playback_play_stop2, R.drawable.playback_play_stop_selector);
			} else if (v.getId() == R.id.localplay_pause_btn) {
				// playPause returns the resume selector after pausing and the pause selector
				// otherwise, and the pressed image is picked to match.
				int resId = playPause();
				int resBg = R.drawable.live_play_pause2;
				if (resId == R.drawable.playback_remuseplayer_selector) {
					resBg = R.drawable.playback_remuseplayer2;
				}
				sendDelayTimeMsg((ImageView) v, resBg, resId);
			}
		}
	};

	/**
	 * Each opened recording gets a fresh PlayVideoData, so flags such as open audio or single
	 * frame do not carry over.
	 */
	private void addPlayRecordView(int position) {
		mLocalPlayContentLayout.removeAllViews();
		mLocalPlayContentLayout.addView(mPlayRecordView);
		mCurrPlayVideoData = new PlayVideoData();
		MediaInfo mediaInfo = mMediaInfoList.get(position);
		mCurrPlayVideoData.setDeviceName(mediaInfo.getDeviceName());
		mCurrPlayVideoData.setChannel(mediaInfo.getChannel());
		mVideoPath = mediaInfo.getVideoName();
    	playStart();
	}
	/**
	 * Returns to index 4 (speed 1) and unmutes only if the user had turned audio on.
	 */
	private void resetPlaySpeed(){
		playSpeedIndex = 4;
		mSCMediaPlayer.localPlayFF(playSpeeds[playSpeedIndex]);
		if (mCurrPlayVideoData.isOpenAudio()) {
			mSCMediaPlayer.localPlayMute(0);
		}
		mSpeedText.setText(getSpeedInfo(playSpeedIndex));
	} 
	/**
	 * Gives "" for an index outside 0 to 8.
	 */
	private String getSpeedInfo(int multiple){
		String strPeed = "";
		if (multiple == 0) {
			strPeed = "x1/16";
		} else if (multiple == 1) {
			strPeed = "x1/8";
		} else if (multiple == 2) {
			strPeed = "x1/4";
		} else if (multiple == 3) {
			strPeed = "x1/2";
		} else if (multiple == 4) {
			strPeed = "x1";
		} else if (multiple == 5) {
			strPeed = "x2";
		} else if (multiple == 6) {
			strPeed = "x4";
		} else if (multiple == 7) {
			strPeed = "x8";
		} else if (multiple == 8) {
			strPeed = "x16";
		}
		return strPeed;
	}
	/**
	 * Only toggles while playing. The mute state changes only at normal speed; at other speeds
	 * only the flag changes, and videoPlayFF or resetPlaySpeed applies it later. With nothing
	 * playing the closed-sound selector is returned.
	 */
	private int setSound(){
		int resId = R.drawable.live_close_sound_selector;
		if (mCurrPlayVideoData.isPlayed()) {
			if (!mCurrPlayVideoData.isOpenAudio()) {
				mCurrPlayVideoData.setOpenAudio(true);
				if (playSpeedIndex == 4) {
					mSCMediaPlayer.localPlayMute(0);
				}
				mSoundBtn.setImageResource(R.drawable.live_open_sound_selector);
				resId = R.drawable.live_open_sound_selector;
			} else {
				mCurrPlayVideoData.setOpenAudio(false);
				if (playSpeedIndex == 4) {
					mSCMediaPlayer.localPlayMute(1);
				}
				mSoundBtn.setImageResource(R.drawable.live_close_sound_selector);
			}
		}
		return resId;
	}
	/**
	 * Stops playback first if it is running, then shows the list and refills the grid from the
	 * remembered child with selections dropped.
	 */
	private void gobackShowPictures(){
		if(mCurrPlayVideoData.isPlayed()){
			playStop();
		}
		mDeviceListLayout.setVisibility(View.VISIBLE);
		mLocalPlayContentLayout.removeAllViews();
		reShowLocalPlayVideoView(true);
		mLocalPlayContentLayout.addView(mLocalPlayVideosView);
		
	}
	/**
	 * Not played: starts again from the beginning. Played and paused: resets to speed 1, resumes
	 * and restores audio if it was on. Played and running: pauses and shows the pause text instead
	 * of a speed.
	 */
	private int playPause() {
		int resId = R.drawable.live_play_pause_selector;
		if (mCurrPlayVideoData.isPlayed()) {
			if (mCurrPlayVideoData.isPause()) {
				resetPlaySpeed();
				mSCMediaPlayer.localPlayResume();
				mCurrPlayVideoData.setPlayed(true);
				mCurrPlayVideoData.setStop(false);
				mCurrPlayVideoData.setPause(false);
				if (mCurrPlayVideoData.isOpenAudio()) {
					mSCMediaPlayer.localPlayMute(0);
					mSoundBtn.setImageResource(R.drawable.live_open_sound_selector);
				}
				mPasueBtn.setImageResource(R.drawable.live_play_pause_selector);
			} else {
				mSCMediaPlayer.localPlayPause();
				mCurrPlayVideoData.setPause(true);
				mPasueBtn.setImageResource(R.drawable.playback_remuseplayer_selector);
				resId = R.drawable.playback_remuseplayer_selector;
				mSpeedText.setText(R.string.pause_status);
			}
		} else {
			mCurrPlayVideoData.setPlayed(true);
			mCurrPlayVideoData.setStop(false);
			playStart();
			mPasueBtn.setImageResource(R.drawable.live_play_pause_selector);
		}
		return resId;
	}
	private void playStop(){
		// The stop flag is set even when nothing plays, so refreshSeekBar ignores 403 messages
		// still in the queue.
		if(mCurrPlayVideoData != null){
			mCurrPlayVideoData.setStop(true);
		}
		currTime = 0;
		mSeekbar.setProgress(0);
		// Only a playing recording is reset to speed 1 and stopped; the GL view is told to clear
		// the last frame.
		if (mCurrPlayVideoData != null && mCurrPlayVideoData.isPlayed()) {
			resetPlaySpeed();
			mSCMediaPlayer.localStop();
			mGLView.setClearFlag(true);
			mCurrPlayVideoData.setPlayed(false);
			playSpeedIndex = 4;
			mPasueBtn.setImageResource(R.drawable.playback_remuseplayer_selector);
		}
	}
	private void playStart(){
		currTime = 0;
		mSeekbar.setProgress(0);
		// An empty path does nothing, so the player stays idle.
		if (mVideoPath != null && !mVideoPath.equals("")) {
			mGLView.setClearFlag(false);
			String path = ApplicationAttr.getRecordVideoDir() + mVideoPath;
			int  result = mSCMediaPlayer.localStart(path);
			// A result above 0 counts as success; playback always starts muted with audio off, and
			// the range is then read to size the seek bar.
			if(result > 0){
				mCurrPlayVideoData.setOpenAudio(false);
				mCurrPlayVideoData.setPlayed(true);
				mCurrPlayVideoData.setPause(false);
				mCurrPlayVideoData.setStop(false);
				mSCMediaPlayer.localPlayMute(1);
				mSoundBtn.setImageResource(R.drawable.live_close_sound_selector);
				processPlaySuccess();
			}else{
				mCurrPlayVideoData.setPlayed(false);
				Toast.makeText(getActivity(), getString(R.string.play_fail), Toast.LENGTH_SHORT).show();
			}
			mPasueBtn.setImageResource(R.drawable.live_play_pause_selector);
			mGLView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Steps the speed index down or up by one. For example at index 4, fast gives 5, speed 2 and
	 * label "x2", and audio is muted since only index 4 may be unmuted. Past either end the index
	 * stays put and the end label is returned; if a single-frame step happened, the end speed is
	 * applied again. Any result other than index 4 marks the state as paused and shows the resume
	 * icon.
	 */
	private String videoPlayFF(boolean isFast) {
		String strSpeed = "";
		if (mCurrPlayVideoData.isPlayed()) {
			int multiple = playSpeedIndex;
			if (isFast) {
				multiple++;
			} else {
				multiple--;
			}
			if (-1 < multiple && multiple < playSpeeds.length) {
				playSpeedIndex = multiple;
				mSCMediaPlayer.localPlayFF(playSpeeds[multiple]);
				if(mCurrPlayVideoData.isOpenAudio()){
					if(playSpeedIndex == 4){
						mSCMediaPlayer.localPlayMute(0);
					}else{
						mSCMediaPlayer.localPlayMute(1);
					}
				}else{
					mSCMediaPlayer.localPlayMute(1);
				}
				strSpeed = getSpeedInfo(multiple);
			} else if (multiple >= playSpeeds.length) {
				strSpeed = getSpeedInfo(playSpeeds.length - 1);
				if (mCurrPlayVideoData.isSingleFrame()) {
					mSCMediaPlayer.localPlayFF(playSpeeds[playSpeeds.length - 1]);
					mCurrPlayVideoData.setSingleFrame(false);
				}
			} else if (multiple < 0) {
				strSpeed = getSpeedInfo(0);
				if (mCurrPlayVideoData.isSingleFrame()) {
					mSCMediaPlayer.localPlayFF(playSpeeds[0]);
					mCurrPlayVideoData.setSingleFrame(false);
				}
			}
			// This test uses the stepped value, so pressing past either end (giving -1 or 9) also
			// sets the paused flag.
			if (multiple != 4) {
				mCurrPlayVideoData.setPause(true);
				mPasueBtn.setImageResource(R.drawable.playback_remuseplayer_selector);
			} else {
				mCurrPlayVideoData.setPause(false);
				mPasueBtn.setImageResource(R.drawable.live_play_pause_selector);
			}
		}
		return strSpeed;
	}

	private void doSnapCapture() {
		// Does nothing unless playing; without an SD card only a toast is shown.
		if (mCurrPlayVideoData.isPlayed()) {
			if (AppUtil.existSDCard()) {
				mBeepManager.playBeepSoundAndVibrate();
				String imagepath = AppUtil.getMediaFileName("IMAGE","");
				final String path = ApplicationAttr.getSnapshotImageDir() + imagepath;
				new Thread() {
					public void run() {
						// The capture runs on its own thread while the database entry below is
						// saved at once, without waiting for it.
						SCDevice.snapshot(0,0, path, 0);

						super.run();
					}
				}.start();
				mDBhelper.savePicture(mCurrPlayVideoData.getDeviceName(),
						mCurrPlayVideoData.getChannel(), imagepath);
				mFlashImageView.setVisibility(View.VISIBLE);
				AlphaAnimation animation = new AlphaAnimation(1, 0.1f);
				animation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation arg0) {
					}
					
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
					
					@Override
					public void onAnimationEnd(Animation arg0) {
						mFlashImageView.setVisibility(View.GONE);
					}
				});
				// The flash fades from 1 to 0.1 alpha over 300 ms and hides itself when done;
				// message 130 hides it again after 1000 ms if it is still shown.
				animation.setDuration(300);
				mFlashImageView.setAnimation(animation);
				animation.start();
				Toast.makeText(getActivity(),
						getString(R.string.snapshot_done), Toast.LENGTH_SHORT)
						.show();
				if(mHandler != null){
					mHandler.sendEmptyMessageDelayed(130, 1000);
				}
				
			} else {
				Toast.makeText(getActivity(), getString(R.string.no_sdcard),
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Mutes, advances one frame and flags the state as paused and single frame; videoPlayFF checks
	 * that flag when the speed is already at an end.
	 */
	private void playStep() {
		if (mCurrPlayVideoData.isPlayed()) {
			mSCMediaPlayer.localPlayMute(1);
			mSoundBtn.setImageResource(R.drawable.live_close_sound_selector);
			mSCMediaPlayer.localPlayStep();
			mSpeedText.setText(R.string.stepin);
			mCurrPlayVideoData.setPause(true);
			mCurrPlayVideoData.setSingleFrame(true);
			mPasueBtn.setImageResource(R.drawable.playback_remuseplayer_selector);
		}
	}
	/**
	 * Dragging pauses the player while the thumb is held, shows the time for the thumb position,
	 * and on release seeks and resumes at speed 1.
	 */
	SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		int time = 0;

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (mCurrPlayVideoData.isDragingTimeBar() && mCurrPlayVideoData.isPlayed()) {
				// For example, a range of 0 to 600000000 gives duration 600000 and seekrate 60;
				// progress 5000 then seeks to 300000000 plus times[0], shown as "00:05:00".
				currTime = (long) (seekrate * currDragProgress * 1000)
						+ times[0];
				mSCMediaPlayer.localSeek(currTime);
				mSCMediaPlayer.localPlayResume();
				resetPlaySpeed();
				mPasueBtn.setImageResource(R.drawable.live_play_pause_selector);
				mCurrPlayVideoData.setDragingTimeBar(false);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (mCurrPlayVideoData.isPlayed()) {
				mCurrPlayVideoData.setDragingTimeBar(true);
				mSCMediaPlayer.localPlayPause();
				// isDraging stays true after release until the next refresh, which then skips one
				// seek bar update.
				isDraging = true;
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Also runs for the refreshSeekBar updates, so the time text follows playback as well
			// as drags.
			currDragProgress = progress;
			time = (int) (seekrate * currDragProgress);
			mProgressTimeText.setText(formatTime(time));
		}
	};

	@Override
	public void viewUpdate(int dvrId, int channel, long flag) {
		if(isRegist){
			startTimeBarRefreshThread();
			mGLView.DrawFrame();
		}
		
	}

	@Override
	public void viewInfoUpdate(int type, int data, int reserve, int dvrId,
			int channel, long flag) {
		if(isRegist){
			// The end-of-media notice is turned into message 404 so playStop runs on the UI
			// thread.
			if (type == PlayInfo.PlayMsgMediaEnd.getValue() && mHandler != null) {
				mHandler.sendEmptyMessage(404);
			}
		}
	
	}

	private void processPlaySuccess() {
		ArrayList<Long> arrayList = mSCMediaPlayer.getLocalRange();
		// A null range keeps the previous times, which are 0 before the first play and then give a
		// duration and seekrate of 0.
		if (arrayList != null) {
			times[0] = arrayList.get(0);
			times[1] = arrayList.get(1);
		}
		// For example, a range of 1000000 to 61000000 gives 60000 and seekrate 6.0, shown as
		// "00:01:00".
		long duration = (times[1] - times[0]) / 1000L;
		mMediaDuration = (int) duration;
		seekrate = mMediaDuration / (float) 10000;
		mDurationTimeText.setText(formatTime(mMediaDuration));
	}

	private void refreshSeekBar(Bundle data) {
		if (!mCurrPlayVideoData.isStop()) {
			int timestamp = data.getInt("timestamp");
			mProgressTimeText.setText(formatTime(timestamp));
			// The inverse of the drag mapping: timestamp 300000 with seekrate 60 gives progress
			// 5000.
			float currentProgress = timestamp / seekrate;
			if (currentProgress != mSeekbar.getProgress()) {
				mSeekbar.setProgress((int) (currentProgress));
			}
		}
	}

	/**
	 * Input is divided by 1000 to get seconds. Examples: 9000 gives "00:00:09", 75000 gives time
	 * 75, minute 1, second 15, so "00:01:15", and 3725000 gives hour 1, remainder 125, so
	 * "01:02:05"; 0 or less gives "00:00:00".
	 */
	private String formatTime(int microTime) {
		String s = "00:00:00";
		if (microTime <= 0) {
			s = "00:00:00";
		} else if (microTime < microSeconds) { // seconds
			int second = microTime / 1000;
			if (second < 10) {
				s = "00:00:0" + second;
			} else {
				s = "00:00:" + second;
			}
		} else if (microTime < microMinutes) { // minutes
			int time = microTime / 1000;
			int minute = time / 60;
			int second = time % 60;
			String minuteStr;
			if (minute < 10) {
				minuteStr = "0" + minute;
			} else {
				minuteStr = String.valueOf(minute);
			}
			String secondStr;
			if (second < 10) {
				secondStr = "0" + second;
			} else {
				secondStr = String.valueOf(second);
			}
			s = "00:" + minuteStr + ":" + secondStr;
		} else { // hour
			int time = microTime / 1000;
			int hour = time / 3600;
			int remainMinutes = time - hour * 3600;
			int minute = remainMinutes / 60;
			int second = remainMinutes % 60;
			String hourStr;
			if (hour < 10) {
				hourStr = "0" + hour;
			} else {
				hourStr = String.valueOf(hour);
			}
			String minuteStr;
			if (minute < 10) {
				minuteStr = "0" + minute;
			} else {
				minuteStr = String.valueOf(minute);
			}
			String secondStr;
			if (second < 10) {
				secondStr = "0" + second;
			} else {
				secondStr = String.valueOf(second);
			}
			s = hourStr + ":" + minuteStr + ":" + secondStr;
		}
		return s;
	}

	/**
	 * Thresholds for formatTime: values below 60000 are shown as seconds only, values below
	 * 3600000 without hours.
	 */
	private int microSeconds = 60000;
	private int microMinutes = 3600000;

	/**
	 * Runs on the caller's thread; it only reads the player time and queues message 403 for the UI
	 * thread. It does nothing while stopped, dragging or not playing.
	 */
	public void startTimeBarRefreshThread() {
		if (mCurrPlayVideoData != null && !mCurrPlayVideoData.isStop()
				  && !mCurrPlayVideoData.isDragingTimeBar()
				 && mCurrPlayVideoData.isPlayed()) {
			long timestampTemp;
			if (!isDraging) {
				timestampTemp = mSCMediaPlayer.getLocalTime();
			} else {
				timestampTemp = currTime;
			}
			int timestamp;
			if (timestampTemp == 0) {
				timestamp = 0;
			} else {
				timestamp = (int) ((timestampTemp - times[0]) / 1000L);
			}

			// No update is sent right after a drag, while the player time is still behind the last
			// seek target, or within 500 of it; since currTime is 0 after start, normal playback
			// reports once the time exceeds 500.
			if (isDraging || timestampTemp < currTime
					|| timestampTemp - currTime <= 500) {
				isDraging = false;

			} else {
				if (mHandler != null) {
					Message msg = mHandler.obtainMessage();
					msg.what = 403;
					Bundle data = new Bundle();
					data.putInt("timestamp", timestamp);
					msg.setData(data);
					mHandler.sendMessage(msg);
				}

			}
		}
	}

	/**
	 * Message 221 shows the pressed image at once and puts the selector back after 300 ms; a later
	 * press can queue its own pair before the first ends.
	 */
	private void sendDelayTimeMsg(ImageView v, int resBg, int resId) {
		mHandler.sendMessage(mHandler.obtainMessage(221, resBg, 0, v));
		mHandler.sendMessageDelayed(mHandler.obtainMessage(221, resId, 0, v), 300);
	}
}
