/*
 * Backs an expandable list in which each group is a device and each child is a named set of saved
 * pictures or videos. The type given to the constructor picks between picture and video text and
 * fallback icons. Group rows show the device name and its DDNS id or IP, looked up by name in
 * DevicesManager, or a deleted-device label when the lookup fails. Child rows show the set's name,
 * its media count with a unit, and a thumbnail decoded from the snapshot folder at quarter size
 * each time the row is bound.
 */
package com.norbero.iuvstab.hd.customadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.db.ApplicationAttr;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.viewdata.ChildInfo;
import com.norbero.iuvstab.viewdata.GroupInfo;

import java.util.List;

/**
 * 自定义扩展ExpandableList适配器
 * 
 *
 */
public class CustomExpandableAdapter extends BaseExpandableListAdapter {
	
	private LayoutInflater mInflater;
	private DevicesManager mDevicesManager;
	private List<GroupInfo> mListGroups;
	private Context mContext;
	private static final String TAG = CustomExpandableAdapter.class.getSimpleName();
	/**
	 * 0 selects picture units and the default image fallback; any other value selects video units
	 * and the record-file fallback.
	 */
	private int mType = 0;

	/**
	 * 构造函数
	 * 
	 */
	public CustomExpandableAdapter(Context ctx, List<GroupInfo> listGroups, int type) {
		mContext = ctx;
		mListGroups = listGroups;
		mInflater = LayoutInflater.from(mContext);
		mType = type;
		if(mDevicesManager == null) {
			mDevicesManager = DevicesManager.getInstance(ctx);
		}
	}

	/**
	 * 获取父组个数
	 */
	@Override
	public int getGroupCount() {
		return (mListGroups == null) ? 0 : mListGroups.size();
	}

	/**
	 * 获取父组下孩子的个数
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		// A null group list or a null child list both yield zero children.
		return (mListGroups != null && mListGroups.get(groupPosition).getListChilds() != null)
				                   ? mListGroups.get(groupPosition).getListChilds().size() : 0;
	}

	/**
	 * 获取父组信息
	 */
	@Override
	public Object getGroup(int groupPosition) {
		return mListGroups.get(groupPosition);
	}

	/**
	 * 获取孩子信息
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		List<ChildInfo> listChilds = mListGroups.get(groupPosition).getListChilds();
		// Returns an empty string rather than a ChildInfo when the group has no child list or
		// childPosition is out of range.
		return (listChilds != null && listChilds.size() > childPosition) ? listChilds.get(childPosition) : "";
	}

	/**
	 * 父组ID
	 */
	@Override
	public long getGroupId(int groupPosition) {
		// The group id is its position, so group 2 has id 2.
		return groupPosition;
	}

	/**
	 * 孩子ID
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Only the child position is used, so the first child of every group has id 0.
		return childPosition;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	/**
	 * 获取父组视图
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			                 View convertView, ViewGroup parent) {
		GroupViewHolder mViewHolder;
		// New rows are inflated once and their four views are cached in a holder set as the tag;
		// recycled rows take the holder from the tag.
		if ( convertView==null ) {
			mViewHolder = new GroupViewHolder();
			convertView = mInflater.inflate(R.layout.favorite_channel_group, null);
			mViewHolder.deviceName = (TextView) convertView.findViewById(R.id.favorite_channel_group_name_text);// 父组设备显示名称
			mViewHolder.deviceInfo = (TextView) convertView.findViewById(R.id.favorite_channel_group_info);// 父组设备信息
			mViewHolder.deviceImage = (ImageView) convertView.findViewById(R.id.favorite_item_img);// 设备连接状态视图
		    mViewHolder.deviceArrowImage = (ImageView) convertView.findViewById(R.id.favorite_channel_group_img);// 设备图标视图
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (GroupViewHolder) convertView.getTag();
		}
		
		GroupInfo listGroup = (GroupInfo) getGroup(groupPosition);
		mViewHolder.deviceName.setText(listGroup.getDeviceName());
		EyeHomeDevice eyeHomeDevice = mDevicesManager.getEyeHomeDeviceByDevName(listGroup.getDeviceName());
		// A known device shows its DDNS id when it uses one and its IP otherwise. If no device has
		// this name, the deleted-device string is shown, so groups whose device was removed still
		// appear.
		if(eyeHomeDevice != null) {
			if (eyeHomeDevice.isUseDDNSid()) {
				mViewHolder.deviceInfo.setText(eyeHomeDevice.getDdnsid());
			} else {
				mViewHolder.deviceInfo.setText(eyeHomeDevice.getDeviceIP());
			}
		} else {
			mViewHolder.deviceInfo.setText(mContext.getString(R.string.device_has_del));
		}
		
		// The group icon is always the online image here, whatever the device's login state.
		mViewHolder.deviceImage.setImageResource(R.drawable.list_device);
		if(isExpanded) {
			mViewHolder.deviceArrowImage.setImageResource(R.drawable.device_arrow_down);
		} else {
			mViewHolder.deviceArrowImage.setImageResource(R.drawable.device_arrow_right);
		}
		return convertView;
	}
	
	/**
	 * 获取孩子信息视图
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			                 boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holder;
		if (convertView == null) {
			holder = new ChildViewHolder();
			convertView = mInflater.inflate(R.layout.picture_item, null);
			//显示孩子名称
			holder.pictureNameText = (TextView) convertView.findViewById(R.id.picture_name_text);
			//显示孩子图片多少
			holder.pictureTotalsText = (TextView) convertView.findViewById(R.id.picture_totals);
			//显示孩子图片
			holder.imageViewIcon = (ImageView) convertView.findViewById(R.id.picture_image);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		//获取孩子列表
		ChildInfo listChild = (ChildInfo) getChild(groupPosition, childPosition);
		holder.pictureNameText.setText(listChild.getName());
		if(mType == 0) {
			// The count is the size of the child's media list, a space, then the unit, e.g. 12
			// entries with type 0 give "12 " followed by the picture unit string.
			holder.pictureTotalsText.setText(listChild.getMediaInfoList().size()+" "+mContext.getString(R.string.picture_unit));
		} else {
			holder.pictureTotalsText.setText(listChild.getMediaInfoList().size()+" "+mContext.getString(R.string.video_unit));
		}
		
		//显示图片
		String path = ApplicationAttr.getSnapshotImageDir() + listChild.getImageName();
		// 设置位图选项
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// A sample size of 4 decodes at a quarter of the width and height, so a 1280x720 file
		// comes out 320x180, one sixteenth of the pixels.
		opt.inSampleSize = 4;
		if(mType == 0) {
			// decodeFile returns null when the file is missing or can't be decoded, and then the
			// type's fallback drawable is shown.
			Bitmap bit = BitmapFactory.decodeFile(path, opt);
			if (bit != null) {
				holder.imageViewIcon.setImageBitmap(bit);
			} else {
				holder.imageViewIcon.setImageResource(R.drawable.defaultimage);
			}
		} else {
			Bitmap bit = BitmapFactory.decodeFile(path, opt);
			if (bit != null) {
				holder.imageViewIcon.setImageBitmap(bit);
			} else {
				holder.imageViewIcon.setImageResource(R.drawable.recordfile);
			}
		}
		return convertView;
	}

	/**
	 * 子列表是否可选
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * ViewHolder内部类 
	 * @desc 父组视图
	 * 
	 *
	 */
	class GroupViewHolder {
		//设备图标视图
		ImageView deviceArrowImage;
		//设备连接图标视图
		ImageView deviceImage;
		//父组设备显示名称
		TextView deviceName;
		//父组设备信息
		TextView deviceInfo;
	}
	
	/**
	 * ViewHolder内部类 
	 * @desc 子组视图
	 * 
	 *
	 */
	class ChildViewHolder {
		//显示孩子名称
		TextView pictureNameText;
		//显示孩子图片多少
		TextView pictureTotalsText;
		//显示孩子图片
		ImageView imageViewIcon;
	}
}
