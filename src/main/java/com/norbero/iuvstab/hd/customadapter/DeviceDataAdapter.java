/*
 * Lists every device known to DevicesManager, showing its name, an address or DDNS line with the
 * channel count, a login icon, and a delete button that can be hidden. Deletion starts from the
 * row's button. It opens a PromptDialog holding the row position, this adapter's handler and
 * message code 143. ProcessHandler reads arg1 of message 143 as the position and removes that
 * device from the list at once. It also starts a thread for delAndLogout, which gives the device's
 * pictures and videos a numbered placeholder name, deletes the database row, logs the device out
 * and drops its saved live-view entries.
 */
package com.norbero.iuvstab.hd.customadapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.hd.customwigdet.PromptDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备列表 管理设备的增加 、和删除适配器
 * 
 *
 */
public class DeviceDataAdapter extends BaseAdapter {
	private List<EyeHomeDevice> mDevicesInfoList; // 获得设备列表
	private Context mContext;// 上下文句柄
	/**
	 * Holds whichever holder was bound last; it is only meaningful inside a single getView call.
	 */
	private ViewHolder mViewHolder; // 自定义viewHolder
	private Handler mHandler; // 异步处理机制
	private DBhelper mDBhelper; // 数据库控制句柄
	private DevicesManager mDevicesManager; // 设备控制管理类
	/**
	 * False, the default, shows the delete button; true hides it.
	 */
	private boolean isHideDel; // 是否需要删除设备 true位不需要 false 为需要
	private static final String TAG = DeviceDataAdapter.class.getSimpleName();

	/**
	 * 构造函数
	 * 
	 */
	public DeviceDataAdapter(Context c) {
		mContext = c;
		// 构造数据库、设备管理类实例
		if (mDevicesManager == null) {
			mDevicesManager = DevicesManager.getInstance(mContext);
		}
		if (mDBhelper == null) {
			mDBhelper = DBhelper.getInstance(mContext);
		}
		// 加载设备列表
		mDevicesInfoList = loadDevicesInfo();
		// A Handler built with no Looper binds to the current thread's Looper, so the adapter must
		// be created on a thread that has one, such as the UI thread.
		mHandler = new ProcessHandler(this);
	}

    /**
     * 删除设备并且登出
     * 
     * @param deviceInfo 需要删除的设备
     */
	private void delAndLogout(EyeHomeDevice deviceInfo) {
		// Without a database helper, the renaming and row deletion are skipped, but logout and
		// in-memory cleanup still run.
		if (mDBhelper != null) {
			// 获取删除设备名称标记
			SharedPreferences sharedPreferences = mContext
					.getSharedPreferences("del_dvr_name_count",
							Context.MODE_PRIVATE);
			// The counter persists across runs and is stored before use, so the first deletion
			// ever gets number 1 and later ones never reuse a number.
			int count = sharedPreferences.getInt("count", 0);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("count", count + 1);
			editor.commit();
			String countStr = String.valueOf(count + 1);
			// Left-pads to eight digits, e.g. a stored count of 41 becomes "00000042". Longer
			// numbers are left unpadded.
			for (int i = countStr.length(); i < 8; i++) {
				countStr = '0' + countStr;
			}
			// 获取本地默认删除设备名称
			String devName = mContext.getString(R.string.device_del_name)
					+ countStr;
			// 更新数据库，并将删除设备名称更改
			mDBhelper.updataPictureName(devName, deviceInfo.getDeviceName());
			mDBhelper.updataVideoName(devName, deviceInfo.getDeviceName());
			// 删除设备
			mDBhelper.delDevice(deviceInfo.getDeviceName());
		}
		mDevicesManager.deviceLogout(deviceInfo);
		// 删除设备直播状态
		deleteLiveStatus(deviceInfo.getDeviceName());
		// 清除设备
		mDevicesManager.deleteDevices(deviceInfo);
	}

	/**
	 * 删除设备直播状态
	 * 
	 * @param name 需要删除的设备名称
	 */
	private void deleteLiveStatus(String name) {
		SharedPreferences saveLiveContent = mContext.getSharedPreferences(
				"live", Context.MODE_PRIVATE);
		// Entries are stored as one string under "datalist", separated by semicolons; an empty or
		// blank value returns without writing anything.
		String data = saveLiveContent.getString("datalist", "").trim();
		if (data.equalsIgnoreCase("")) {
			return;
		}
		String[] dataArray = data.split(";");
		int size = dataArray.length;
		StringBuffer newData = new StringBuffer();
		for (int i = 0; i < size; i++) {
			// Entries are "position,channel,streamType,deviceName"; only the device's own go.
			String[] fields = dataArray[i].split(",", 4);
			if (fields.length == 4 && fields[3].equals(name)) {
				continue;
			}
			newData.append(dataArray[i]);
			newData.append(";");
		}
		SharedPreferences.Editor editor = saveLiveContent.edit();
		// Each kept entry is written back with a trailing semicolon, e.g. removing "Cam A" from
		// "0,3,1,Cam A;1,0,0,Cam B" leaves "1,0,0,Cam B;". If every entry is removed, an empty
		// string is stored.
		editor.putString("datalist", newData.toString());
		editor.commit();
	}

	/**
	 * 设备列表适配器视图管理与操作
	 * 
	 * @param position 列表的索引
	 * @param convertView 待操作的视图
	 * @param parent 待处理的ViewGroup
	 * @return convertView 返回待处理完成的试图
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row layout is inflated once and its views are cached in a holder set as the tag;
		// recycled rows reuse it.
		if (convertView == null) {
			// 实例化viewHolder
			mViewHolder = new ViewHolder();
			// 实例化视图显示视图
			convertView = View.inflate(mContext, R.layout.device_item_info,
					null);
			// 显示设备图标视图
			mViewHolder.mItemImg = (ImageView) convertView
					.findViewById(R.id.item_img);
			// 显示设备名称视图
			mViewHolder.mTVItemName = (TextView) convertView
					.findViewById(R.id.item_device_name);
			// 显示设备信息视图
			mViewHolder.mTVItemInfo = (TextView) convertView
					.findViewById(R.id.item_info);
			// 显示删除视图
			mViewHolder.mIBItemDel = (ImageButton) convertView
					.findViewById(R.id.item_del);
			// 设置ViewHolder
			convertView.setTag(mViewHolder);
		} else {
			// 如果以前有过ViewHolder 直接取出
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		// 是否显示删除按钮
		if (!isHideDel) {
			mViewHolder.mIBItemDel.setVisibility(View.VISIBLE);
		} else {
			mViewHolder.mIBItemDel.setVisibility(View.GONE);
		}
		// 获取设备列表数据
		EyeHomeDevice deviceInfo = (EyeHomeDevice) getItem(position);
		// 设置设备名称
		mViewHolder.mTVItemName.setText(deviceInfo.getDeviceName());

		String strItemInfoStr;
		// The address form joins IP and port with a colon and separates the channel part with a
		// comma.
		if (!deviceInfo.isUseDDNSid()) {
			// 地址：192.168.1.18:1024 通道：16
			// 视图信息初始化
			strItemInfoStr = mContext.getString(R.string.login_ip) + ":";
			strItemInfoStr += deviceInfo.getDeviceIP() + ":"
					+ deviceInfo.getDevicePort() + ",";
			strItemInfoStr += mContext.getString(R.string.login_chnum) + ":";
			strItemInfoStr += deviceInfo.getChannelNum();
		} else {
			// DDNS：test123456789 通道：16
			strItemInfoStr = mContext.getString(R.string.login_ddns_id) + ":";
			strItemInfoStr += deviceInfo.getDdnsid() + ",";
			strItemInfoStr += mContext.getString(R.string.login_chnum) + ":";
			strItemInfoStr += deviceInfo.getChannelNum();
		}
		// 设备没有登陆设置不同状态的显示图标视图
		if (deviceInfo.isLogined()) {
			mViewHolder.mItemImg.setImageResource(R.drawable.list_device);
		} else {
			mViewHolder.mItemImg.setImageResource(R.drawable.list_device_off);
		}
		// 显示设备信息
		mViewHolder.mTVItemInfo.setText(strItemInfoStr);

		// 当前列表的索引
		final int pos = position;
		// 删除按钮点击监听
		mViewHolder.mIBItemDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 提示框查看是否需要删除此设备信息
				(new PromptDialog(mContext, pos, mHandler, R.string.delete,
						R.string.del_device_info, 143))
						.show();
			}
		});
		return convertView;
	}

	/**
	 * Device_item_Info 视图View的内部类，设置子类的显示属性
	 * 
	 *
	 */
	public class ViewHolder {
		public ImageView mItemImg;
		public TextView mTVItemName;
		public TextView mTVItemInfo;
		public ImageButton mIBItemDel;
	}

	/**
	 * 异步处理机制
	 * 
	 *
	 */
	static class ProcessHandler extends Handler {
		/**
		 * Kept weak so queued messages don't hold the adapter in memory.
		 */
		WeakReference<DeviceDataAdapter> mWeakReference;

		public ProcessHandler(DeviceDataAdapter deviceDataAdapter) {
			mWeakReference = new WeakReference<DeviceDataAdapter>(
					deviceDataAdapter);
		}

		@Override
		public void handleMessage(Message msg) {
			// 获取当前控件窗口弱引用
			final DeviceDataAdapter mDeviceDataAdapter = mWeakReference.get();
			// Only code 143, the code the delete dialog is given, is handled; arg1 is read as the
			// list position.
			switch (msg.what) {
			case 143:
				EyeHomeDevice deviceInfo;
				EyeHomeDevice devinfo = (EyeHomeDevice) mDeviceDataAdapter
						.getItem(msg.arg1);
				if (devinfo.getPushId() != null
						&& !devinfo.getPushId().equals("")
						&& !devinfo.getPushId().equals("null")
						&& devinfo.isUsedPush()) {
					deviceInfo = devinfo;
				} else {
					deviceInfo = devinfo;
				}
                // 创建新线程，删除当前设备，登出等
				new Thread() {
					public void run() {
						mDeviceDataAdapter.delAndLogout(deviceInfo);
						super.run();
					}
				}.start();
				// 如果设备确定删除 设备清除链表，并刷新适配器
				mDeviceDataAdapter.mDevicesInfoList.remove(deviceInfo);
                //更新界面
				mDeviceDataAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * 获得需要展示的链表尺寸
	 * 
	 * @return 列表尺寸
	 */
	@Override
	public int getCount() {
		return (mDevicesInfoList == null) ? 0 : mDevicesInfoList.size();
	}

	/**
	 * 获取某个索引的设备数据
	 * 
	 * @param position 需要访问的索引
	 * @return 访问的索引的对象
	 */
	@Override
	public Object getItem(int position) {
		// Returns null when no device list was loaded.
		return (mDevicesInfoList == null) ? null : mDevicesInfoList
				.get(position);
	}

	/**
	 * 获取列表某个位置的ID【未实现】
	 * 
	 * @param position 需要访问的索引
	 * @return ID
	 */
	@Override
	public long getItemId(int position) {
		// Every row reports -1 as its id.
		return -1L;
	}

	/**
	 * 添加设备信息到 设备数据链表
	 * 
	 * @param deviceInfo 添加的设备对象
	 */
	public void addDeviceInfo(EyeHomeDevice deviceInfo) {
		// Appends without notifying the view; call notifyDataSetChanged or refreshList for the new
		// row to show.
		mDevicesInfoList.add(deviceInfo);
	}

	/**
	 * 加载设备列表数据
	 * 
	 * @return 设备列表
	 */
	private List<EyeHomeDevice> loadDevicesInfo() {
		List<EyeHomeDevice> devicesInfoList = new ArrayList<EyeHomeDevice>();
		EyeHomeDevice[] eyeHomeDevices = mDevicesManager.getAllDevices();
		// A null array from the manager leaves the list null, which getCount shows as zero rows.
		if (eyeHomeDevices == null) {
			devicesInfoList = null;
		} else {
			for (int i = 0; i < eyeHomeDevices.length; i++) {
				devicesInfoList.add(eyeHomeDevices[i]);
			}
		}
		return devicesInfoList;
	}

	/**
	 * 刷新设备列表数据
	 * 
	 */
	public void refreshList() {
		// Replaces the list with a fresh copy of the manager's devices, so rows added only through
		// addDeviceInfo are dropped.
		mDevicesInfoList = loadDevicesInfo();
		notifyDataSetChanged();
	}

	/**
	 * 是否需要删除按钮
	 *  
	 * @param isHide true为不需要删除按钮 false为需要删除按钮
	 * @return true为不需要删除按钮 false为需要删除按钮
	 */
	public boolean isHideDelButton(boolean isHide) {
		// Takes effect as rows are next bound, and returns the value it was given.
		isHideDel = isHide;
		return isHideDel;
	}

}
