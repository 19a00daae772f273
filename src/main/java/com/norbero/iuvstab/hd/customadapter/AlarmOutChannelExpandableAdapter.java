/*
 * Backs an expandable list in which each group row is a device and each child row is one of its
 * alarm-out channels with an on/off switch. The group list can be null, and the count methods
 * treat that as empty. Group rows get their icon from the device's live login state, looked up by
 * name in DevicesManager, and their arrow from the expansion state. Child rows show the channel
 * name and set the switch from the child's alarm-out flag. The list can be replaced through
 * setmListGroups.
 */
package com.norbero.iuvstab.hd.customadapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.customwidget.Switch;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.viewdata.ChildInfo;
import com.norbero.iuvstab.viewdata.GroupInfo;

import java.util.List;

/**
 * 报警输出通道 扩展列表 适配器类
 * 
 *
 */
public class AlarmOutChannelExpandableAdapter extends BaseExpandableListAdapter {
	private DBhelper mDBhelper;
	private LayoutInflater mInflater;
	private List<GroupInfo> mListGroups;
	private Context mContext;
	private Handler alarmOutHandler;
	private DevicesManager mDevicesManager;

	/**
	 * 构造函数
	 * 
	 */
	public AlarmOutChannelExpandableAdapter(Context ctx,
			List<GroupInfo> listGroups, Handler hand) {
		mContext = ctx;
		mListGroups = listGroups;
		alarmOutHandler = hand;
		mInflater = LayoutInflater.from(mContext);

		// Both singletons are fetched from the context when the adapter is built, so every row
		// binding reuses the same instances.
		if (mDBhelper == null) {
			mDBhelper = DBhelper.getInstance(mContext);
		}
		if(mDevicesManager == null) {
			mDevicesManager = DevicesManager.getInstance(mContext);
		}
	}

	/**
	 * Only swaps the reference; the list view redraws from the new data once notifyDataSetChanged
	 * is called on this adapter.
	 */
	public void setmListGroups(List<GroupInfo> mListGroups) {
		this.mListGroups = mListGroups;
	}

	/**
	 * 设备组个数
	 */
	@Override
	public int getGroupCount() {
		return (mListGroups == null) ? 0 : mListGroups.size();
	}

	/**
	 * 获取设备组下的孩子组的个数
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		// A null group list and a group whose child list is null both count as zero children, so
		// such a group can still be shown and expanded with nothing under it.
		return (mListGroups != null && mListGroups.get(groupPosition)
				.getListChilds() != null) ? mListGroups.get(groupPosition)
				.getListChilds().size() : 0;
	}

	/**
	 * 获取设备组的信息
	 */
	@Override
	public Object getGroup(int groupPosition) {
		return mListGroups.get(groupPosition);
	}

	/**
	 * 获取孩子组的信息
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		List<ChildInfo> listChilds = mListGroups.get(groupPosition)
				.getListChilds();
		// Returns an empty string instead of throwing when the group has no child list or
		// childPosition is past the end, e.g. index 3 of a 3-item list.
		return (listChilds != null && listChilds.size() > childPosition) ? listChilds
				.get(childPosition) : "";
	}

	/**
	 * 获取设备组ID
	 */
	@Override
	public long getGroupId(int groupPosition) {
		// The id is the position itself, so group 2 has id 2.
		return groupPosition;
	}

	/**
	 * 获取孩子ID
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
	 * 获取设备组视图
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder mViewHolder;
		// On first use, the row layout is inflated and its views are cached in a holder kept as
		// the view's tag; a recycled row reads the holder back and skips the lookups.
		if ( convertView==null) {
			mViewHolder = new GroupViewHolder();
			convertView = mInflater.inflate(R.layout.favorite_channel_group,
					null);
			mViewHolder.deviceName = (TextView) convertView
					.findViewById(R.id.favorite_channel_group_name_text);// 设备名称显示控件
			mViewHolder.deviceArrowImage = (ImageView) convertView
					.findViewById(R.id.favorite_channel_group_img);// 设备图标显示控件
			mViewHolder.deviceImage = (ImageView) convertView
					.findViewById(R.id.favorite_item_img);// 设备连接状态图标显示控件
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (GroupViewHolder) convertView.getTag();
		}
		
		GroupInfo listGroup = (GroupInfo) getGroup(groupPosition);
		mViewHolder.deviceName.setText(listGroup.getDeviceName());
		// A device found by name and logged in shows the online icon. If it is missing or offline,
		// favourites still show the online icon and other devices show the offline one.
		EyeHomeDevice deviceInfo = mDevicesManager.getEyeHomeDeviceByDevName(listGroup.getDeviceName());
		if(deviceInfo != null && deviceInfo.isLogined()) {
			mViewHolder.deviceImage.setImageResource(R.drawable.list_device);
		} else {
			if(!listGroup.isFavorite()) {
				mViewHolder.deviceImage.setImageResource(R.drawable.list_device_off);
			} else {
				mViewHolder.deviceImage.setImageResource(R.drawable.list_device);
			}
		}
		if (isExpanded) {
			mViewHolder.deviceArrowImage.setImageResource(R.drawable.device_arrow_down);
		} else {
			mViewHolder.deviceArrowImage.setImageResource(R.drawable.device_arrow_right);
		}
		return convertView;
	}

	/**
	 * 获取孩子视图
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holder;
		if (convertView == null) {
			holder = new ChildViewHolder();
			convertView = mInflater.inflate(R.layout.alarmout_channel_item, null);

			holder.channelText = (TextView) convertView
					.findViewById(R.id.alarmout_channel_name_text);// 显示孩子名称的控件
			holder.alarmout_switch = (Switch) convertView
					.findViewById(R.id.alarm_out_switch);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		// 获取孩子对象信息
		ChildInfo listChild = (ChildInfo) getChild(groupPosition, childPosition);
		holder.channelText.setText(listChild.getName());
		// The tag holds only the child position, so switches at the same index in different groups
		// carry the same tag value.
		holder.alarmout_switch.setTag(Integer.valueOf(childPosition));
		// Only a flag of exactly 1 checks the switch, and any other value clears it. Both branches
		// are needed because a recycled row keeps the previous row's switch state.
		if (listChild.getAlarmoutFlag() == 1) {
			holder.alarmout_switch.setChecked(true);
		} else {
			holder.alarmout_switch.setChecked(false);
		}

		return convertView;
	}

	/**
	 * 是否可选择孩子
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * ViewHolder内部类，管理设备组视图
	 * 
	 *
	 */
	class GroupViewHolder {
		TextView deviceName;
		ImageView deviceArrowImage;
		ImageView deviceImage;
	}

	/**
	 * ViewHolder内部类，管理孩子视图
	 * 
	 *
	 */
	class ChildViewHolder {
		TextView channelText;
		Switch alarmout_switch;// 报警布防开关控件
	}

}
