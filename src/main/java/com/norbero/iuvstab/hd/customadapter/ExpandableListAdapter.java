/*
 * Rows are read straight from the list passed in, and each row's icons are decided at draw time by
 * asking DevicesManager for login state and PlayVideoViewerManager for play state, so a refresh
 * needs only notifyDataSetChanged. The chosen channels are kept in mSyncListChildList, which
 * PlayVideoViewerManager reads to play and to search days. The highlighted row set by setSelect is
 * separate and only colours the text.
 */
package com.norbero.iuvstab.hd.customadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.hd.mediamanager.PlayVideoViewerManager;
import com.norbero.iuvstab.viewdata.ChildInfo;
import com.norbero.iuvstab.viewdata.GroupInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Device tree of the Live and Playback tabs: the favourites group (if any) first, then one group
 * per device with its online state, and its channels with their play state. In playback a channel
 * click selects it; in sync mode clicks collect up to four channels.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {
	/**
	 * Sync mode refuses a fifth channel and sets isFull instead.
	 */
	private static final int MAX_SYNC = 4;
	private final LayoutInflater mInflater;
	private final DevicesManager mDevicesManager;
	private final List<GroupInfo> mListGroups;
	/**
	 * The chosen channels in click order; outside sync mode it holds at most the one clicked last.
	 */
	private final List<ChildInfo> mSyncListChildList = new ArrayList<ChildInfo>();
	private boolean isSync = false;
	private boolean isFull = false;
	private String mSelDeviceName;
	/**
	 * -1 together with a null device name means no row is highlighted.
	 */
	private int mSelChannel = -1;

	public ExpandableListAdapter(Context context, List<GroupInfo> listGroups) {
		mInflater = LayoutInflater.from(context);
		mDevicesManager = DevicesManager.getInstance(context);
		mListGroups = listGroups;
	}

	public void setSync(boolean sync) {
		isSync = sync;
		// Switching mode in either direction drops the chosen channels.
		mSyncListChildList.clear();
		notifyDataSetChanged();
	}

	public boolean isSync() {
		return isSync;
	}

	/** the highlighted row (device list touch) */
	public void setSelect(String deviceName, int channel) {
		mSelDeviceName = deviceName;
		mSelChannel = channel;
		notifyDataSetChanged();
	}

	/** Outside sync mode the clicked channel replaces the selection; in sync mode it toggles. */
	public void progressSyncListChild(int group, int child) {
		ChildInfo info = (ChildInfo) getChild(group, child);
		// isFull describes only the latest click, so it is reset first.
		isFull = false;
		if (!isSync) {
			mSyncListChildList.clear();
			mSyncListChildList.add(info);
		} else if (syncIndex(info) >= 0) {
			mSyncListChildList.remove(syncIndex(info));
		} else if (mSyncListChildList.size() < MAX_SYNC) {
			mSyncListChildList.add(info);
		} else {
			isFull = true;
		}
		notifyDataSetChanged();
	}

	/** the channel's place among the chosen ones, -1 if not chosen (the rows are rebuilt when a login changes) */
	private int syncIndex(ChildInfo info) {
		for (int i = 0; i < mSyncListChildList.size(); i++) {
			ChildInfo c = mSyncListChildList.get(i);
			if (c.getChannel() == info.getChannel() && c.getDeviceName().equals(info.getDeviceName())) {
				return i;
			}
		}
		return -1;
	}

	public List<ChildInfo> getmSyncListChildList() {
		// The live list is returned; PlayVideoViewerManager copies it before playing from it.
		return mSyncListChildList;
	}

	/** true when the last sync click was refused because four channels are chosen */
	public boolean getPlayChannelStatus() {
		return isFull;
	}

	@Override
	public int getGroupCount() {
		return mListGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mListGroups.get(groupPosition).getListChilds().size();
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
		// Ids are positions, which move when groups change.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private boolean isOnline(String deviceName) {
		EyeHomeDevice dev = mDevicesManager.getEyeHomeDeviceByDevName(deviceName);
		// An unknown device name counts as offline.
		return dev != null && dev.isLogined();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.setting_item_info, parent, false);
		}
		// The favourites group always takes its own icon; a device group shows its online or
		// offline icon.
		GroupInfo group = mListGroups.get(groupPosition);
		boolean playing = false;
		// A group shows the play marker when any of its channels plays in a window.
		for (ChildInfo child : group.getListChilds()) {
			playing |= PlayVideoViewerManager.getInstance().isPlaying(child.getDeviceName(), child.getChannel());
		}
		((TextView) convertView.findViewById(R.id.setting_item_name)).setText(group.getDeviceName());
		((ImageView) convertView.findViewById(R.id.setting_item_img)).setImageResource(group.isFavorite()
				? R.drawable.favorite_channel : isOnline(group.getDeviceName()) ? R.drawable.list_device
				: R.drawable.list_device_off);
		((ImageView) convertView.findViewById(R.id.setting_item_arrow_img))
				.setImageResource(isExpanded ? R.drawable.device_arrow_up : R.drawable.device_arrow_down);
		// Image and visibility are set on every call because a recycled row may carry another
		// group's state.
		ImageView status = (ImageView) convertView.findViewById(R.id.live_devicelist_group_play_status);
		status.setImageResource(R.drawable.list_device_play);
		status.setVisibility(playing ? View.VISIBLE : View.GONE);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.live_expandble_list_item, parent, false);
		}
		ChildInfo child = (ChildInfo) getChild(groupPosition, childPosition);
		// Paused and stopped windows do not count as playing, as isPlaying decides.
		boolean playing = PlayVideoViewerManager.getInstance().isPlaying(child.getDeviceName(), child.getChannel());
		// A row is coloured when it is chosen or is the highlighted one; only chosen rows show the
		// select marker below.
		boolean selected = syncIndex(child) >= 0
				|| (child.getDeviceName().equals(mSelDeviceName) && child.getChannel() == mSelChannel);
		TextView text = (TextView) convertView.findViewById(R.id.live_devicelist_channel_text);
		text.setText(child.getName());
		text.setTextColor(convertView.getResources().getColor(selected ? R.color.sel_channel_text_color
				: android.R.color.white));
		((ImageView) convertView.findViewById(R.id.live_devicelist_channel_icon)).setImageResource(playing
				? R.drawable.mini_channel_playing : isOnline(child.getDeviceName()) ? R.drawable.mini_channel
				: R.drawable.mini_channel_off);
		ImageView status = (ImageView) convertView.findViewById(R.id.live_devicelist_channel_play_status);
		status.setImageResource(R.drawable.channel_select);
		status.setVisibility(syncIndex(child) >= 0 ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
