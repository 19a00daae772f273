/*
 * Lists stored pictures in an expandable list of groups and children, shows the chosen child's
 * pictures in a grid, and opens any of them in a swipeable full-screen gallery where pictures can
 * be viewed and deleted. DBhelper.loadPictureData fills listGroups, which the expandable adapter
 * reads; picking a child copies its MediaInfo entries into mMediaInfoList, which both the grid
 * adapter and the pager adapter read, so the grid position and the gallery page index are the
 * same. mCurrGroupPos and mCurrChildPos record the chosen child, and every delete path uses them
 * to remove entries from listGroups. Bulk deletes remove database rows and files on a worker
 * thread, then edit the lists on the UI thread through mHandler.
 */
package com.norbero.iuvstab.hd.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.norbero.iuvstab.R;
import com.norbero.iuvstab.customwidget.FixedScroller;
import com.norbero.iuvstab.customwidget.PhotoView;
import com.norbero.iuvstab.customwidget.ProgressDialog;
import com.norbero.iuvstab.db.ApplicationAttr;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.hd.customadapter.CustomExpandableAdapter;
import com.norbero.iuvstab.hd.customadapter.ImgVideoAdapter;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.util.AppUtil;
import com.norbero.iuvstab.viewdata.ChildInfo;
import com.norbero.iuvstab.viewdata.GroupInfo;
import com.norbero.iuvstab.viewdata.MediaInfo;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PictureFragment extends Fragment {

	private final static String TAG = PictureFragment.class.getSimpleName();

	private FrameLayout mDeviceListLayout = null;

	private DevicesManager mDevicesManager = null;

	private ExpandableListView mPictureExpandableListView = null;

	private LinearLayout mPictureContentLayout;

	private View mPicturesView;
	private GridView mPictureGridView;
	private RelativeLayout mPictureTool;
	private Button mDeleteBtn;
	private Button mClearBtn;
	private Button mCancelBtn;

	private View mPicturesGalleryView;
	private RelativeLayout mPictureGalleryTitle;
	private TextView mShowPictureInfoTextView;
	private ImageView mGobackImageView;
	private ViewPager mViewPager;
	private LinearLayout mDeleteToolLayout;
	private Button mDeletePageViewerBtn;
	

	private DBhelper mDBhelper;
	/**
	 * Shared with mPictureExpandableAdapter; it is cleared and refilled in place so the adapter
	 * keeps seeing the same list object.
	 */
	private List<GroupInfo> listGroups = new ArrayList<GroupInfo>();
	private CustomExpandableAdapter mPictureExpandableAdapter = null;
	private ImgVideoAdapter mImageAdapter;
	private PictureViewPageAdapter mPictureViewPageAdapter = null;
	/**
	 * Pictures of the current child, shared by the grid and the gallery pager; deletes assume it
	 * holds the child's entries in the same order as the child's own list.
	 */
	private List<MediaInfo> mMediaInfoList = new ArrayList<MediaInfo>();
	/**
	 * -1 means no child is chosen; reShowPictureView resets both to -1 when the saved position no
	 * longer fits.
	 */
	private int mCurrGroupPos=-1;
	private int mCurrChildPos=-1;

	/**
	 * Set at the end of onResume and cleared in onStop, so the rebuild in onResume runs once per
	 * start rather than on every resume.
	 */
	private boolean isResume=false;
	private SCDevice mScDevice;

	private Handler mHandler;

	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		return inflater.inflate(
				R.layout.picture_view, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Views must exist before getAllPictures fills the data, and the adapters they create must
		// exist before notifyDataSetChanged is called.
		initDevice();
		initPictureListView();	
		showPicturesViews();
		showPictureGalleryView();
		getAllPictures();
		mPictureExpandableAdapter.notifyDataSetChanged();
		// true makes reShowPictureView reload mMediaInfoList from the chosen child instead of
		// keeping its current entries.
		reShowPictureView(true);
	}

	@Override
	public void onResume() {
		// Already rebuilt since the last onStop, so only the superclass call is needed.
		if(isResume){
			super.onResume();
			return;
		}
		// onStop detached these views, so they are put back and the data is reloaded from the
		// database.
		showPicturesViews();
		showPictureGalleryView();
		getAllPictures();
		mPictureExpandableAdapter.notifyDataSetChanged();
		reShowPictureView(false);
		// The handler and progress dialog exist only from the first onResume, so delete paths that
		// use them rely on that call having happened.
		mHandler = new ProcessHandler(this);
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMsgText(R.string.deleting_files);
		super.onResume();
		isResume=true;
	}
	
	private void getAllPictures(){
		// A null result from the database leaves the list empty rather than keeping stale groups.
		listGroups.clear();
		List<GroupInfo> lGroups = mDBhelper.loadPictureData();
		if(lGroups !=null){	
			listGroups.addAll(lGroups);
		}
	}
			
	private void reShowPictureView(boolean isRemoveSelectedFlag) {
		// Nothing is restored when no child's pictures were on show; when the saved positions are
		// unset or the group index is past the end, they are reset to -1 and the device list is
		// still shown.
		if(mMediaInfoList.size()>0){
			if (listGroups != null && listGroups.size()>mCurrGroupPos && mCurrGroupPos != -1 && mCurrChildPos != -1) {
				ChildInfo listChild = (ChildInfo) mPictureExpandableAdapter.getChild(mCurrGroupPos, mCurrChildPos) ;
				showSelectPictureView(listChild.getMediaInfoList(), isRemoveSelectedFlag);
			}else{
				mCurrGroupPos=-1;
				mCurrChildPos=-1;
			}
			mDeviceListLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onStop() {
		// Pager pages and the content view are detached here and attached again by the rebuild in
		// onResume.
		mViewPager.removeAllViews();
		mPictureContentLayout.removeAllViews();
		super.onStop();
		isResume=false;
	}
	
	@Override
	public void onDestroy() {	
		super.onDestroy();
	}
	
	private void initDevice(){
	    if (mDevicesManager == null) {
	    	mDevicesManager = DevicesManager.getInstance(getActivity());
		}
	    if(mDBhelper==null) {
	    	mDBhelper = DBhelper.getInstance(getActivity());  
		}
	    // SCDevice.init runs only the first time this fragment gets the instance.
	    if(mScDevice==null){
	    	mScDevice = SCDevice.getInstance();
	    	mScDevice.init();
	    }
	}		
	
	private void initPictureListView() {
		mDeviceListLayout = (FrameLayout) getActivity()
				.findViewById(R.id.picture_list_layout);	
		
		mPictureExpandableListView = (ExpandableListView) getActivity()
				.findViewById(R.id.picture_list_expandble);
		// Gets listGroups itself, so edits to listGroups show after notifyDataSetChanged.
		mPictureExpandableAdapter = new CustomExpandableAdapter(getActivity(),listGroups,0);
		mPictureExpandableListView.setAdapter(mPictureExpandableAdapter);
		mPictureExpandableListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View view, int groupPosition, int childPosition,
							long id) {
						// Selections belong to the old child, so they are cleared before the grid
						// is loaded with this child's pictures. Returning false lets the list do
						// its default child-click handling.
						ChildInfo listChild = (ChildInfo) mPictureExpandableAdapter.getChild(groupPosition, childPosition) ;
						mCurrGroupPos = groupPosition;
						mCurrChildPos = childPosition;
						cancelSel();
						mDeleteBtn.setText(R.string.delete);
						showSelectPictureView(listChild.getMediaInfoList(), true);
						return false;
					}
				});	
		
		mPictureContentLayout = (LinearLayout)getActivity().findViewById(R.id.picture_items_content);
		mPictureTool = (RelativeLayout)getActivity().findViewById(R.id.picture_tool);
		// The tool bar stays hidden until a long click in the grid turns on selection mode.
		mPictureTool.setVisibility(View.GONE);
		mDeleteBtn =(Button)getActivity().findViewById(R.id.delete_picture);
		mDeleteBtn.setOnClickListener(btnOnClickListener);
		mClearBtn =(Button)getActivity().findViewById(R.id.clear_picture);	
		mClearBtn.setOnClickListener(btnOnClickListener);
		mCancelBtn =(Button)getActivity().findViewById(R.id.cancel_picture);	
		mCancelBtn.setOnClickListener(btnOnClickListener);
	}
	
	/**
	 * The message resource chooses the action: delete_image_content deletes the grid selection
	 * when falg is true, or the current gallery page when it is false; delete_images_content
	 * deletes the whole current child.
	 */
	private void showDialog(int title, final int message, int positive, int negative, final boolean falg){
		new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) { 
            	if(message==R.string.delete_image_content){
            		if(falg){
            			deleteSelPicture();
            			mDeleteBtn.setText(R.string.delete);
            		}else{
            			deleteSelPictureInCurrPage();
            		}
            	}else if(message==R.string.delete_images_content){
            		deleteSelListChild();
            		mPictureTool.setVisibility(View.GONE);
            	}
            }
        }).setNegativeButton(negative, null).show().setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Shared by the grid tool buttons and the gallery buttons, and routed by view id.
	 */
	View.OnClickListener btnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.delete_picture){
				// The confirm dialog appears only if at least one picture is selected, so
				// deleteSelPicture always has something to delete.
				if(mMediaInfoList.size()>0&&getAllSelViews()>0){
					showDialog(R.string.delete_image_dialog_title,R.string.delete_image_content,R.string.delete,R.string.cancel,true);
				}
			}else if(v.getId()==R.id.clear_picture){	
				if(mMediaInfoList.size()>0){
					// Passing false has no effect here, because this message leads to
					// deleteSelListChild.
					showDialog(R.string.delete_images_dialog_title,R.string.delete_images_content,R.string.delete,R.string.cancel,false);
				}
			}else if(v.getId()==R.id.cancel_picture){	
				cancelSel();	
				mPictureTool.setVisibility(View.GONE);
			}else if(v.getId()==R.id.goback_btn){
				gobackShowPictures();
			}else if(v.getId()==R.id.delete_gallery_picture){
				if(mMediaInfoList.size()>0){
					// false chooses deleteSelPictureInCurrPage, which deletes only the page on
					// show.
					showDialog(R.string.delete_image_dialog_title,R.string.delete_image_content,R.string.delete,R.string.cancel,false);
				}
			}
		}
	};
	
	private void showPicturesViews(){
		// The grid view is inflated once and cached; later calls only attach it to the content
		// layout again.
		if(mPicturesView==null){
			mPicturesView = LayoutInflater.from(getActivity()).inflate(R.layout.sel_picture_views, null, true);
			mPictureGridView = (GridView)mPicturesView.findViewById(R.id.picture_gridview);
			
			mImageAdapter = new ImgVideoAdapter(getActivity(),mMediaInfoList,0);
			mPictureGridView.setAdapter(mImageAdapter);
			mPictureGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					mPictureTool.setVisibility(View.VISIBLE);
					mDeleteBtn.setText(R.string.delete);
					return false;
				}
			});	
			mPictureGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A visible tool bar means selection mode, so a click toggles the selection;
					// otherwise it opens the gallery at the same index.
					if(mPictureTool.isShown()){
						MediaInfo mediaInfo = mMediaInfoList.get(position);
						if(mediaInfo.isSelect()){
							mediaInfo.setSelect(false);
							view.setBackgroundResource(R.color.white);
						}else{
							mediaInfo.setSelect(true);
							view.setBackgroundResource(R.color.sel_picture_color);
						}
						
						int total = getAllSelViews();
						if(total>0){
							// The label shows the count, so three selected pictures give the
							// delete text followed by "(3)".
							mDeleteBtn.setText(getString(R.string.delete)+"("+total+")");
						}else{
							mDeleteBtn.setText(getString(R.string.delete));
						}
					}else{
						addPictureGalleryView(position);
						mDeviceListLayout.setVisibility(View.GONE);
					}
				}
			});
		}
		
		mPictureContentLayout.removeAllViews();
		mPictureContentLayout.addView(mPicturesView);
	}
	
	/**
	 * Counts the selected entries in mMediaInfoList by a full scan.
	 */
	private int getAllSelViews(){
		int total=0;
		for(MediaInfo mediaInfo:mMediaInfoList){
			if(mediaInfo.isSelect()){
				total++;
			}
		}
		return total;
	}
	
	private void showSelectPictureView(List<MediaInfo> dataList, boolean isRemoveSelectedFlag){
		// With false, mMediaInfoList keeps its current entries and selections and only the grid is
		// redrawn.
		if(isRemoveSelectedFlag){
			mMediaInfoList.clear();
			if (dataList != null&&dataList.size()>0) {
				mMediaInfoList.addAll(dataList);
			}
		}
		mImageAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Clears every selection flag and redraws the grid; the tool bar's visibility is left to the
	 * caller.
	 */
	private void cancelSel(){
		for(MediaInfo mediaInfo:mMediaInfoList){
			if(mediaInfo.isSelect()){
				mediaInfo.setSelect(false);
			}
		}
		mImageAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Deletes every picture of the current child from the database and disk on a new thread. The
	 * UI thread then drops the child, and the group too if that leaves it empty. Message 0 tells the
	 * handler to dismiss the progress dialog and refresh.
	 */
	private void deleteSelListChild(){	
		mProgressDialog.show();
		new Thread(){
			@Override
			public void run() {
				for(MediaInfo mediaInfo:mMediaInfoList){
					mDBhelper.deletePicture(mediaInfo.getDeviceName(),mediaInfo.getImageName());
					AppUtil.deleteFile(ApplicationAttr.getSnapshotImageDir() + mediaInfo.getImageName());
				}	
				// Runnables and messages on the same handler run in the order they were queued, so
				// the list edits run before message 0 dismisses the dialog.
				if(mHandler!=null)mHandler.post(new Runnable(){
					@Override
					public void run() {
						// Removes the current child, and its group when no children are left;
						// mCurrChildPos and mCurrGroupPos must still point at them.
						GroupInfo listGroup= listGroups.get(mCurrGroupPos);
						List<ChildInfo>listChilds=listGroup.getListChilds();
						listChilds.remove(mCurrChildPos);
						
						if(listChilds.size()==0){
							listGroups.remove(mCurrGroupPos);
						}
						mMediaInfoList.clear();
						refreshUIAfterDel();
					}
				});
				if(mHandler!=null)mHandler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	private void deleteSelPicture(){
		mProgressDialog.show();
		new Thread(){
			@Override
			public void run() {
				// The file path is the snapshot directory plus the image name, the same path the
				// gallery loads from.
				for(MediaInfo mediaInfo:mMediaInfoList){
					if(mediaInfo.isSelect()){
						mDBhelper.deletePicture(mediaInfo.getDeviceName(),mediaInfo.getImageName());
						AppUtil.deleteFile(ApplicationAttr.getSnapshotImageDir() + mediaInfo.getImageName());
					}
				}
				// The lists the adapters read are edited on the UI thread.
				if(mHandler!=null)mHandler.post(new Runnable(){
					@Override
					public void run() {
						GroupInfo listGroup= listGroups.get(mCurrGroupPos);
						List<ChildInfo>listChilds=listGroup.getListChilds();
						List<MediaInfo>dataList= listChilds.get(mCurrChildPos).getMediaInfoList();
						
						boolean isDelFirstMediaInfo=false;
						
						// Walks mMediaInfoList and the child's own list with one index, so both
						// must hold the same items in the same order. After a removal, i and size
						// step back so the next item, now at i, is checked. For [A,B,C] with A and
						// C selected: A goes at i=0, B stays, C goes at i=1, leaving [B].
						for(int i=0,size=mMediaInfoList.size();i<size;i++){
							MediaInfo mediaInfo=mMediaInfoList.get(i);
							if(mediaInfo.isSelect()){
								if(i==0)isDelFirstMediaInfo=true;
								
								mMediaInfoList.remove(i);	
								dataList.remove(i);
								i--;
								size--;
							}
						}
						
						// The child's displayed image name follows the first picture, so when the
						// first one is deleted it is set to the new first, B in the example above.
						if(isDelFirstMediaInfo&&mMediaInfoList.size()>0){
							MediaInfo mediaInfo=mMediaInfoList.get(0);
							ChildInfo listChild = listChilds.get(mCurrChildPos);
							listChild.setImageName(mediaInfo.getImageName());
						}
						
						// An empty child is dropped, and then its group if that leaves the group
						// with no children.
						if(dataList.size()==0){
							listChilds.remove(mCurrChildPos);
						}
						
						if(listChilds.size()==0){
							listGroups.remove(mCurrGroupPos);
						}
						refreshUIAfterDel();
					}
				});
				if(mHandler!=null)mHandler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	/**
	 * Runs on the UI thread with no progress dialog and deletes the single picture on the current
	 * page from the database, the disk and both lists.
	 */
	private void deleteSelPictureInCurrPage(){
		if(mMediaInfoList.size()>0){
			GroupInfo listGroup= listGroups.get(mCurrGroupPos);
			List<ChildInfo>listChilds=listGroup.getListChilds();
			List<MediaInfo>dataList= listChilds.get(mCurrChildPos).getMediaInfoList();
			int page = mViewPager.getCurrentItem();
			
			MediaInfo mediaInfo=mMediaInfoList.get(page);
			mDBhelper.deletePicture(mediaInfo.getDeviceName(),mediaInfo.getImageName());
			AppUtil.deleteFile(ApplicationAttr.getSnapshotImageDir() + mediaInfo.getImageName());
			mMediaInfoList.remove(page);	
			dataList.remove(page);
			
			if(dataList.size()==0){
				listChilds.remove(mCurrChildPos);
			}
			
			if(listChilds.size()==0){
				listGroups.remove(mCurrGroupPos);	
			}
			
			mImageAdapter.notifyDataSetChanged();
			mPictureViewPageAdapter.notifyDataSetChanged();
			// Keeps the page in range after a removal: with 3 pictures and the last page (index 2)
			// deleted, 2 remaining gives page 1 and the counter reads "2/2".
			if(page>mMediaInfoList.size()-1){
				page = mMediaInfoList.size()-1;
			}
			
			mViewPager.setCurrentItem(page);
			mShowPictureInfoTextView.setText((page+1)+"/"+mMediaInfoList.size());
			
			// Sets the child's image name to the new first picture whenever the pager is left on
			// page 0.
			if(page==0&&mMediaInfoList.size()>0){
				MediaInfo mediaInfo1=mMediaInfoList.get(0);
				ChildInfo listChild = listChilds.get(mCurrChildPos);
				listChild.setImageName(mediaInfo1.getImageName());
			}
			mPictureExpandableAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Holds the fragment only through a WeakReference, so queued messages do not keep it alive.
	 * Message 0 marks the end of a bulk delete: it dismisses the progress dialog and refreshes
	 * both adapters.
	 */
	static class ProcessHandler extends Handler{
		
		WeakReference<PictureFragment> mWeakReference;
		
		public ProcessHandler(PictureFragment pictureFragment){
			mWeakReference = new WeakReference<PictureFragment>(pictureFragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			PictureFragment pictureFragment = mWeakReference.get();
			
			switch (msg.what) {

			case 0:
				if(pictureFragment.mProgressDialog.isShowing())pictureFragment.mProgressDialog.dismiss();
				pictureFragment.refreshUIAfterDel();
				break;
			default:
				break;
			}
		}
	}
	
	
	/**
	 * Redraws the expandable list and the grid from the shared lists; it does not reload from the
	 * database.
	 */
	private void refreshUIAfterDel(){
		mPictureExpandableAdapter.notifyDataSetChanged();	
		mImageAdapter.notifyDataSetChanged();	
	}
	
	private void showPictureGalleryView(){
		// The gallery view and its listeners are created once, but a new pager adapter is set on
		// every call.
		if(mPicturesGalleryView==null){
			mPicturesGalleryView = LayoutInflater.from(getActivity()).inflate(R.layout.picture_gallery_view, null, true);
			mPictureGalleryTitle = (RelativeLayout) mPicturesGalleryView.findViewById(R.id.picture_gallery_title);
			mShowPictureInfoTextView=(TextView)mPicturesGalleryView.findViewById(R.id.picture_index);
			mGobackImageView=(ImageView)mPicturesGalleryView.findViewById(R.id.goback_btn);
			mViewPager=(ViewPager)mPicturesGalleryView.findViewById(R.id.image_viewpager);
			mViewPager.setPageMargin(2);	
			mDeleteToolLayout = (LinearLayout)mPicturesGalleryView.findViewById(R.id.delete_tool);
			mDeletePageViewerBtn = (Button)mPicturesGalleryView.findViewById(R.id.delete_gallery_picture);
			
			// Swap in a custom scroller to change the page-switch animation
			try {    
				// Uses reflection to put a FixedScroller with an accelerate-decelerate
				// interpolator into ViewPager's private scroller field; if the field is missing or
				// cannot be set, the pager keeps its own scroller.
				Field mScroller = ViewPager.class.getDeclaredField("mScroller");
				mScroller.setAccessible(true);
				Interpolator sInterpolator = new AccelerateDecelerateInterpolator();
				FixedScroller scroller = new FixedScroller(
						getActivity(), sInterpolator);
				mScroller.set(mViewPager, scroller);
			} catch (NoSuchFieldException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} 
		
			mViewPager.removeAllViews();
			mViewPager.setOnPageChangeListener(new PicturePageChangeListener());
			
			mGobackImageView.setOnClickListener(btnOnClickListener);	
			mDeletePageViewerBtn.setOnClickListener(btnOnClickListener);
		}
		mPictureViewPageAdapter = new PictureViewPageAdapter();
		mViewPager.setAdapter(mPictureViewPageAdapter);
	}
	
	private void addPictureGalleryView(int page){
		mPictureContentLayout.removeAllViews();
		mPictureContentLayout.addView(mPicturesGalleryView);
		// The adapter is told of the current count before setCurrentItem, so the pager can move to
		// the clicked index.
		mPictureViewPageAdapter.notifyDataSetChanged();
		mViewPager.setCurrentItem(page);	
		// The counter is 1-based: clicking the third of five pictures shows "3/5".
		mShowPictureInfoTextView.setText((page+1)+"/"+mMediaInfoList.size());
	}
	
	private void gobackShowPictures(){
		mDeviceListLayout.setVisibility(View.VISIBLE);		
		mPictureContentLayout.removeAllViews();
		// Reloads mMediaInfoList from the chosen child before the grid view is put back in the
		// content layout.
		reShowPictureView(true);
		mPictureContentLayout.addView(mPicturesView);
	}
	
	class PicturePageChangeListener implements ViewPager.OnPageChangeListener {
        public void onPageScrollStateChanged(int arg0) {
            
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
            
        }

        /**
         * Keeps the page counter in step with swipes, in the same 1-based "n/total" form used when
         * the gallery opens.
         */
        public void onPageSelected(int position) {
            mShowPictureInfoTextView.setText((position+1)+"/"+mMediaInfoList.size());
        }
    }
	
	class PictureViewPageAdapter extends PagerAdapter {

		private ImageLoader imageLoader = ImageLoader.getInstance();
		private DisplayImageOptions options;
		private LayoutInflater inflater;

		public PictureViewPageAdapter() {

			// Shows the default image while loading, for an empty URI and on failure; caches on
			// disk, scales exactly, decodes as RGB_565, follows EXIF orientation and fades in over
			// 300 ms.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.defaultimage)
					.showImageForEmptyUri(R.drawable.defaultimage)
					.showImageOnFail(R.drawable.defaultimage).resetViewBeforeLoading(true)
					.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(300)).build();

			inflater = getActivity().getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {	
			// The page object is its own view, so removing it from the container frees the page.
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(final ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image,
					view, false);
			assert imageLayout != null;

			PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);
			
			// A tap on a page toggles both the title bar and the delete tool together.
			imageView.setImageResource(R.drawable.defaultimage);
			imageView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					
					if(mPictureGalleryTitle.isShown()){
						mPictureGalleryTitle.setVisibility(View.GONE);
						mDeleteToolLayout.setVisibility(View.GONE);
					}else{
						mPictureGalleryTitle.setVisibility(View.VISIBLE);
						mDeleteToolLayout.setVisibility(View.VISIBLE);
					}
				}
			});
			
			MediaInfo mediaInfo = mMediaInfoList.get(position);
			// Builds a file URI from the snapshot directory and image name for the image loader.
			String url = "file:///"
					+ ApplicationAttr.getSnapshotImageDir()
					+ mediaInfo.getImageName();

			imageLoader.displayImage(url, imageView, options,
					new SimpleImageLoadingListener());

			// The page view itself is returned as the key object, which isViewFromObject matches
			// by equality.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public int getCount() {
			return mMediaInfoList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		
		// Always report POSITION_NONE so pages are rebuilt after a deletion
		@Override
        public int getItemPosition(Object object) {
            return mMediaInfoList.size()>=0? POSITION_NONE:super.getItemPosition(object);
        }
	}
	
}
