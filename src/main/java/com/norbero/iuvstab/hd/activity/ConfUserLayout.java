/*
 * Shows the user accounts stored on the currently selected device in a list and reports taps on
 * them to an owning handler. onResume looks the device up by name through DevicesManager, and
 * refreshView then either shows a connection-failure toast or, if the device is logged in, posts
 * message 1108 to the local ProcessHandler. That handler calls initConfUserDatas, which asks
 * SCDevice to load the user parameters for the device's DVR id and then fills or refreshes the
 * adapter. A tap sends message 918 to the owner with the row, device details and the whole loaded
 * list.
 */
package com.norbero.iuvstab.hd.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.util.AppUtil;
import com.norbero.iuvstab.viewdata.ConfUserData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ConfUserLayout extends LinearLayout { 
    private final static String TAG = ConfUserLayout.class.getSimpleName();
    
    private Context mContext;
    /**
     * Owner's handler that receives message 918; when it is null, taps do nothing.
     */
    private Handler mHandler;
    /**
     * ProcessHandler built in initDevice; it runs the user-list load later on the looper of the
     * thread that built this layout.
     */
    private Handler localHandler;
        
    private DevicesManager mDevManager;
    /**
     * Set only by onResume; stays null until then or when the manager knows no device by the given
     * name.
     */
    private EyeHomeDevice mCurrEyeHomeDevice;
    
    /**
     * Reassigned on each successful load; UserAdapter reads this field directly, so swapping it
     * and notifying is enough to redraw.
     */
    private ArrayList<ConfUserData> mConfUserDatas;
    
    public SCDevice mScDevice;

    private UserAdapter mUserAdapter;
    private ListView mUserListView;
	
    /**
     * Inflation must come before initView because findViewById only finds children once conf_user
     * is attached; initDevice runs first so localHandler exists before any resume.
     */
    public ConfUserLayout(Context context,Handler handler) {
         super(context, null);
         LayoutInflater.from(context).inflate(R.layout.conf_user, this, true);
         this.mContext = context;
         this.mHandler = handler;
         this.initDevice();
         this.initView();
    }

    /**
     * Only calls super: nothing is inflated and no handler, manager or list view is set up on this
     * path.
     */
    public ConfUserLayout(Context context, AttributeSet attrs) {
         super(context, attrs);
    }
    
    private void initView()
    {
       this.mUserListView = (ListView) this.findViewById(R.id.conf_user_list);
       this.mUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> parent, View view,int groupPosition, long id) {
             // Without an owning handler or a current device, clicks are ignored. The bundle
             // carries the row position, device name, channel count and the loaded user list, so
             // the receiver needs no second query.
             if(mHandler != null && mCurrEyeHomeDevice != null)
             {
                Message msg = mHandler.obtainMessage();
                msg.what = 918;
                Bundle data = new Bundle();
                data.putInt("position", groupPosition);
                // Rows loaded for an earlier device stay shown after a resume with a name the
                // manager does not know, which leaves the device null; such taps stop above.
                data.putString("devicename",mCurrEyeHomeDevice.getDeviceName());
                data.putInt("channel_num",mCurrEyeHomeDevice.getChannelNum());
                data.putSerializable("user_list",mConfUserDatas);
                msg.setData(data);
                mHandler.sendMessage(msg);
             }
          }
       });
    }
    
    private void initDevice() 
    {
       this.localHandler = new ProcessHandler(this);
       
       // The null checks let initDevice run again without replacing the shared manager and
       // SCDevice instances.
       if(this.mDevManager == null)
       {
          this.mDevManager = DevicesManager.getInstance(this.mContext);
       }
       
       if(this.mScDevice == null)
       {
          mScDevice = SCDevice.getInstance();
       }
    }
    
    private void refreshView()
    {
       if((this.mCurrEyeHomeDevice != null)&&(this.mCurrEyeHomeDevice.isLogined()))
       { 
          // Posting instead of calling initConfUserDatas directly defers the load to a later pass
          // of the looper, after the current resume call has returned.
          localHandler.sendEmptyMessage(1108);
       }
       else
       {
          Toast.makeText(mContext, R.string.connect_fail, Toast.LENGTH_SHORT).show();
       }
    }
    
    /**
     * Returns 0 when initUserParameter is negative or no list comes back; the caller shows a toast
     * only for 0. A missing SCDevice returns 1, so it stays silent. The adapter is attached once,
     * and later loads replace mConfUserDatas, which the adapter reads, and notify it.
     */
    private int initConfUserDatas() {
       int ret;
       if(this.mScDevice != null)
       {
          // A negative result means the load failed and is reported as 0; for example -1 leads to
          // the get_user_data_fail toast.
          ret = this.mScDevice.initUserParameter(this.mCurrEyeHomeDevice.getDvrId());
       }
       else
       {
          return 1;
       }
       
       if(ret<0)
       {
          return 0;
       }

       this.mConfUserDatas = this.mScDevice.getUserParameter(this.mCurrEyeHomeDevice.getDvrId());
       
       if(this.mConfUserDatas == null)
       {
          return 0;
       }
       
       // setAdapter makes the list query the adapter itself, so only later loads need
       // notifyDataSetChanged.
       if(this.mUserAdapter == null)
       {
          this.mUserAdapter = new UserAdapter(mContext);
          this.mUserListView.setAdapter(mUserAdapter);
       }
       else
       {
          this.mUserAdapter.notifyDataSetChanged();
       }
       
       return 1;
    } 
	    
    /**
     * A null name keeps the previously selected device and still refreshes for it.
     */
    public void onResume(String devName){
       if((devName != null))
       {   
          this.mCurrEyeHomeDevice = this.mDevManager.getEyeHomeDeviceByDevName(devName);
       }
       
       this.refreshView();      
    }
	    
    class UserAdapter extends BaseAdapter {

       private LayoutInflater mInflater;

       public UserAdapter(Context ctx) {
          mInflater = LayoutInflater.from(ctx);
       }

       @Override
       public int getCount() {
          // Before the first load the list is null, so the list shows no rows instead of failing.
          return mConfUserDatas == null?0:mConfUserDatas.size();
       }

       @Override
       public void notifyDataSetChanged() {
          super.notifyDataSetChanged();
       }

       @Override
       public Object getItem(int position) {
          // Returns the boxed position, not the user record; the click handler sends the whole
          // list so the receiver can index it.
          return position;
       }

       @Override
       public long getItemId(int position) {
          return position;
       }

       @Override
       public View getView(int position, View convertView, ViewGroup parent) {
          ViewHolder holder;
          if (convertView == null) {
             convertView = mInflater.inflate(R.layout.user_listview_item, null);
             holder = new ViewHolder();
             holder.userNameText = (TextView) convertView
                   .findViewById(R.id.user_listview_name_text);
             
             convertView.setTag(holder);
          } else {
             holder = (ViewHolder) convertView.getTag();
          }

          // position is below getCount, so it is within the current mConfUserDatas.
          ConfUserData confUserData = mConfUserDatas.get(position);
          // User names come as bytes and are turned into text with AppUtil.byteToUTF8Str.
          holder.userNameText.setText(AppUtil.byteToUTF8Str(confUserData
                      .getUserName()));
          
          return convertView;
       }

       class ViewHolder {
          TextView userNameText;
       }
    }
    
    /**
     * Static and holding only a weak reference, so queued messages do not keep the layout alive;
     * if it has been collected, the message is dropped.
     */
    static class ProcessHandler extends Handler {
       WeakReference<ConfUserLayout> mWeakReference;

       public ProcessHandler(ConfUserLayout confUserActivity) {
          mWeakReference = new WeakReference<ConfUserLayout>(confUserActivity);
       }

       @Override
       public void handleMessage(Message msg) {

          final ConfUserLayout mConfUserActivity = mWeakReference.get();
          if (mConfUserActivity != null) {
             switch (msg.what) {
             case 1108:
                int res = mConfUserActivity.initConfUserDatas();
                // Only 0 is a failure; 1 covers both a successful load and a missing SCDevice.
                if (res == 0) {
                   Toast.makeText(mConfUserActivity.mContext, R.string.get_user_data_fail,
                          Toast.LENGTH_SHORT).show();
                }
                break;
             default:
                break;
             }
          }
       }
    }
}
