/*
 * Groups and channels are read from the held list, and DevicesManager is asked at draw time for
 * each device's address and login state. The favourite flag itself lives in each ChildInfo, so the
 * list's click handler changes that flag and then refreshes the adapter. Row views are reused
 * through holders stored as view tags.
 */
package com.norbero.iuvstab.hd.customadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.viewdata.ChildInfo;
import com.norbero.iuvstab.viewdata.GroupInfo;

import java.util.List;

/**
 * Favourites list of the settings page: devices as groups, their channels as children with a
 * favourite check box. The box is neither focusable nor clickable; the list's child click toggles it.
 */
public class FavoriteChannelExpandableAdapter extends BaseExpandableListAdapter {
	private LayoutInflater mInflater;
	private List<GroupInfo> mListGroups;
	private DevicesManager mDevicesManager;

	public FavoriteChannelExpandableAdapter(Context ctx, List<GroupInfo> listGroups) {
		mListGroups = listGroups;
		mInflater = LayoutInflater.from(ctx);
		// DevicesManager is asked for every row drawn, so a login change shows on the next
		// refresh.
		mDevicesManager = DevicesManager.getInstance(ctx);
	}

	/**
	 * The caller calls notifyDataSetChanged afterwards.
	 */
	public void setmListGroups(List<GroupInfo> mListGroups) {
		// A null list is allowed and shows no groups.
		this.mListGroups = mListGroups;
	}

	@Override
	public int getGroupCount() {
		return (mListGroups == null) ? 0 : mListGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<ChildInfo> listChilds = mListGroups.get(groupPosition).getListChilds();
		// A group without a child list shows no children.
		return (listChilds == null) ? 0 : listChilds.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mListGroups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mListGroups.get(groupPosition).getListChilds().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupViewHolder holder;
		// A new row is built and its views are looked up once; recycled rows take them from the
		// tag.
		if (convertView == null) {
			holder = new GroupViewHolder();
			// Inflated without a parent, so the root's layout attributes are dropped and the
			// list's defaults apply.
			convertView = mInflater.inflate(R.layout.favorite_channel_group, null);
			holder.deviceName = (TextView) convertView.findViewById(R.id.favorite_channel_group_name_text);
			holder.deviceInfo = (TextView) convertView.findViewById(R.id.favorite_channel_group_info);
			holder.deviceImage = (ImageView) convertView.findViewById(R.id.favorite_item_img);
			holder.img = (ImageView) convertView.findViewById(R.id.favorite_channel_group_img);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}
		GroupInfo listGroup = (GroupInfo) getGroup(groupPosition);
		holder.deviceName.setText(listGroup.getDeviceName());
		EyeHomeDevice dev = mDevicesManager.getEyeHomeDeviceByDevName(listGroup.getDeviceName());
		// The second line shows the DDNS id when the device uses one, else its IP, and stays empty
		// for an unknown device.
		holder.deviceInfo.setText(dev == null ? "" : dev.isUseDDNSid() ? dev.getDdnsid() : dev.getDeviceIP());
		holder.deviceImage.setImageResource(dev != null && dev.isLogined() ? R.drawable.list_device
				: R.drawable.list_device_off);
		holder.img.setImageResource(isExpanded ? R.drawable.device_arrow_down : R.drawable.device_arrow_right);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		ChildViewHolder holder;
		if (convertView == null) {
			holder = new ChildViewHolder();
			convertView = mInflater.inflate(R.layout.favorite_channel_item, null);
			holder.channelText = (TextView) convertView.findViewById(R.id.favorite_channel_name_text);
			holder.check = (CheckBox) convertView.findViewById(R.id.favorite_channel_check);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		ChildInfo listChild = (ChildInfo) getChild(groupPosition, childPosition);
		holder.channelText.setText(listChild.getName());
		// Only flag value 1 counts as favourite; any other value shows an unchecked box.
		holder.check.setChecked(listChild.getFavoriteFlag() == 1);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Holders keep a row's views, so getGroupView and getChildView skip findViewById when a row is
	 * reused.
	 */
	class GroupViewHolder {
		TextView deviceName;
		TextView deviceInfo;
		ImageView deviceImage;
		ImageView img;
	}

	class ChildViewHolder {
		TextView channelText;
		CheckBox check;
	}
}
