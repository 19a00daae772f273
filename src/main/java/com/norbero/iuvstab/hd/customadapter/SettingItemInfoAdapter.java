/*
 * Builds the rows of a settings menu list from a string-array resource, pairing each recognised
 * title with an icon drawable and leaving out titles that map to no item. The constructor builds
 * the item list once, and getView binds each row through a ViewHolder kept in the row's tag, so a
 * recycled row skips the view lookups. A caller can set a string resource id with setmSelectedTag.
 * On the next redraw, the row whose name matches that string, ignoring case, gets the selected
 * background and every other row gets a transparent one.
 */
package com.norbero.iuvstab.hd.customadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbero.iuvstab.R;

import java.util.ArrayList;
import java.util.List;

public class SettingItemInfoAdapter extends BaseAdapter {
	
	private static final String TAG                  = SettingItemInfoAdapter.class.getSimpleName();

	private Context mContext;
	List<SettingItem> itemList;
	
	private LayoutInflater mInflater;
	private ViewHolder mViewHolder;
	
	private int mSelectedTag = -1;

	/**
	 * Constructor.
	 */
	public SettingItemInfoAdapter(Context c) {
		mContext       = c;
		itemList       = getSettingItemList();
		mInflater      = LayoutInflater.from(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView means no recycled row is available. The row is then inflated and its
		// two child views are looked up once and stored in the tag, and later calls for a recycled
		// row read them back from the tag.
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			// Inflating with a null root means the layout's root parameters are not resolved
			// against the list at this point.
			convertView = mInflater.inflate(R.layout.setting_item_info, null);
			mViewHolder.mItemImg          = (ImageView) convertView.findViewById(R.id.setting_item_img);
			mViewHolder.mTVItemName       = (TextView)  convertView.findViewById(R.id.setting_item_name);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		
		SettingItem item = (SettingItem)getItem(position);
		// The row's view id becomes the icon's drawable resource id, so each row view carries an
		// id that tells which entry it shows.
		convertView.setId(item.itemImag);
		mViewHolder.mItemImg.setImageResource(item.itemImag);
		mViewHolder.mTVItemName.setText(item.itemName);
		
		// Only a positive resource id turns on highlighting; with the default of -1, getView sets
		// no background at all.
		if(mSelectedTag > 0 ){
			if(item.itemName.equalsIgnoreCase(mContext.getString(mSelectedTag))){
				convertView.setBackgroundResource(R.drawable.item_selected_bg);
			}else{
				convertView.setBackgroundResource(R.color.transparent);
			}
		}
		
		return convertView;
	}

	@Override
	public int getCount() {
		return itemList == null ? 0 : itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemList == null ? null : itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports the same id of -1.
		return  -1;
	}

	public class SettingItem{
		
		public String itemName;
		public int    itemImag;
		
		public SettingItem(String itemName, int itemImag){
			this.itemName = itemName;
			this.itemImag   = itemImag;
		}
	}
	
	/**
	 * 获取系统显示选项列表
	 */
	private List<SettingItem> getSettingItemList(){
		List<SettingItem> itemList = new ArrayList<SettingItem>();
		String[] items = mContext.getResources().getStringArray(R.array.str_arr_setting);
		SettingItem item = null;
		// Items are kept in the array's order, and titles assigned a null item are skipped by the
		// check below.
		for(int i = 0; i < items.length; i++){
			if(mContext.getString(R.string.menu_device_title).equals(items[i])){
				item = new SettingItem(items[i], R.drawable.setting_devicemanage);
				
			}else if(mContext.getString(R.string.menu_alarmoutsetting_title).equals(items[i])){
				item = null;
				
			}else if(mContext.getString(R.string.setting_favorites).equals(items[i])){
				item = new SettingItem(items[i], R.drawable.setting_myfavorites);
				
			}else if(mContext.getString(R.string.menu_alarm_title).equals(items[i])){
				item = null;
				
			}else if(mContext.getString(R.string.menu_help_title).equals(items[i])){
				item = new SettingItem(items[i], R.drawable.setting_help);
				
			}else if(mContext.getString(R.string.menu_config_title).equals(items[i])){
				item = null;
			}
			
			if(item != null){
				itemList.add(item);
			}			
		}
		
		return itemList;
	}
	
	public class ViewHolder{
		public ImageView      mItemImg;
		public TextView       mTVItemName;
	}

	public int getmSelectedTag() {
		return mSelectedTag;
	}

	public void setmSelectedTag(int mSelectedTag) {
		this.mSelectedTag = mSelectedTag;
	}
}
