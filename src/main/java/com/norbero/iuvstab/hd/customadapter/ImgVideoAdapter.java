/*
 * getView fills a recycled cell from the MediaInfo at its position and loads the thumbnail
 * asynchronously through the shared ImageLoader, using options fixed in the constructor. The
 * fragment changes items or selection in its own list and calls notifyDataSetChanged.
 */
package com.norbero.iuvstab.hd.customadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.norbero.iuvstab.R;
import com.norbero.iuvstab.db.ApplicationAttr;
import com.norbero.iuvstab.viewdata.MediaInfo;

import java.util.List;

/**
 * Grid of the pictures (type 0) or recorded videos (type 1) of one channel. The list is the
 * fragment's own and is changed there; each cell shows the thumbnail, the file name and the
 * selection colour.
 */
public class ImgVideoAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<MediaInfo> mMediaInfoList;
	private int mType;
	private DisplayImageOptions options;

	public ImgVideoAdapter(Context ctx, List<MediaInfo> mediaInfoList, int type) {
		mInflater = LayoutInflater.from(ctx);
		mMediaInfoList = mediaInfoList;
		mType = type;
		// The fallback for loading, empty and failed images depends on the type: a picture
		// placeholder or a record-file icon.
		int fallback = type == 0 ? R.drawable.defaultimage : R.drawable.recordfile;
		// RGB_565 uses two bytes per pixel instead of four, and memory caching avoids decoding the
		// same thumbnail again while scrolling.
		options = new DisplayImageOptions.Builder().showImageOnLoading(fallback)
				.showImageForEmptyUri(fallback).showImageOnFail(fallback).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		// The caller's list is held itself, so its size is read live.
		return mMediaInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMediaInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.picture_item_info, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.picture_item_img);
			holder.name = (TextView) convertView.findViewById(R.id.picture_item_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MediaInfo mediaInfo = mMediaInfoList.get(position);
		// Type 0 shows the image's name, any other type the video's name.
		holder.name.setText(mType == 0 ? mediaInfo.getImageName() : mediaInfo.getVideoName());
		// A recording shows the image stored with it.
		ImageLoader.getInstance().displayImage("file:///" + ApplicationAttr.getSnapshotImageDir()
				+ mediaInfo.getImageName(), holder.image, options);
		// Set on every call, because a recycled cell may carry another item's selection.
		convertView.setBackgroundResource(mediaInfo.isSelect() ? R.color.sel_picture_color : R.color.white);
		return convertView;
	}

	class ViewHolder {
		ImageView image;
		TextView name;
	}
}
