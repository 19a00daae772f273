/*
 * A checklist panel for a configuration page. onResume fills it with channel names or weekdays and
 * pre-checks selList. Row taps and the "all" row flip entries in mChecked, which ChannelAdapter
 * reads when it draws. doCopyAction sends the checked indices back in a 912 message. mNames and
 * mChecked are replaced together, so they always have the same length.
 */
package com.norbero.iuvstab.hd.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norbero.iuvstab.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Checklist of the channels (type 0) or weekdays (type 1) a configuration page copies its shown
 * values to. The head bar's action button runs doCopyAction, which answers the page named by flag
 * (its title id) with 912: arg1 1 = copy (0 = nothing chosen), arg2 = flag, obj = chosen indices.
 */
public class ConfCopyChannelLayout extends LinearLayout {
	private Context mContext;
	private Handler mHandler;
	private int mFlag;
	private String[] mNames = new String[0];
	private boolean[] mChecked = new boolean[0];
	private ChannelAdapter mAdapter;

	public ConfCopyChannelLayout(Context context, Handler handler) {
		super(context, null);
		LayoutInflater.from(context).inflate(R.layout.conf_copy_channel_view, this, true);
		mContext = context;
		mHandler = handler;
		mAdapter = new ChannelAdapter();
		ListView listView = (ListView) findViewById(R.id.conf_copy_channel_listview);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the flag array changes; notifyDataSetChanged makes the adapter redraw the
				// checkbox from it.
				mChecked[position] = !mChecked[position];
				mAdapter.notifyDataSetChanged();
			}
		});
		// The "all" row checks every entry, or clears them all when all are checked.
		findViewById(R.id.conf_all_channel_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// all stays true only when every entry is checked. Three of four checked makes all
				// false, so every entry gets checked; four of four clears them all.
				boolean all = true;
				for (boolean checked : mChecked) {
					all &= checked;
				}
				Arrays.fill(mChecked, !all);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Lists channelNum channels ("CH1".."CHn") or, for type 1, the weekdays, with selList checked.
	 */
	public void onResume(int type, int channelNum, int flag, ArrayList<Integer> selList) {
		mFlag = flag;
		mNames = type == 1 ? getResources().getStringArray(R.array.schedule_week_arr_sel) : channelNames(mContext, channelNum);
		// A new array, so checks from an earlier page do not carry over; indices in selList
		// outside the list are ignored.
		mChecked = new boolean[mNames.length];
		if (selList != null) {
			for (int sel : selList) {
				if (sel >= 0 && sel < mChecked.length) {
					mChecked[sel] = true;
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * "CH1".."CHn": the channel list of the configuration pages.
	 */
	static String[] channelNames(Context context, int num) {
		String[] names = new String[num];
		for (int i = 0; i < num; i++) {
			// Numbers start at 1, so index 0 is shown as channel 1.
			names[i] = context.getString(R.string.conf_dev_channel_name_text) + (i + 1);
		}
		return names;
	}

	public int getmFlag() {
		return mFlag;
	}

	public void doCopyAction() {
		ArrayList<Integer> selList = new ArrayList<Integer>();
		for (int i = 0; i < mChecked.length; i++) {
			if (mChecked[i]) {
				selList.add(i);
			}
		}
		if (mHandler != null) {
			// The indices are in ascending order.
			mHandler.obtainMessage(912, selList.isEmpty() ? 0 : 1, mFlag, selList).sendToTarget();
		}
	}

	class ChannelAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mNames.length;
		}

		@Override
		public Object getItem(int position) {
			// The position serves as the item; rows are drawn from mNames and mChecked.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled row is reused and both of its fields are set again below.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.conf_channel_item, null);
			}
			((TextView) convertView.findViewById(R.id.conf_live_channel_name)).setText(mNames[position]);
			((CheckBox) convertView.findViewById(R.id.conf_live_channel_checkbox)).setChecked(mChecked[position]);
			return convertView;
		}
	}
}
