/*
 * Shows a fixed seven-row configuration menu and turns each tap into a message for the owning
 * handler. The what code depends on the tapped row, and the bundle carries the device name most
 * recently passed to onResume. The row titles are filled into listText when ConfMenuAdapter is
 * built. Their order must match the position switch in the click listener, so rows and codes have
 * to be changed together.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norbero.iuvstab.R;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationLayout extends LinearLayout {
   
   private static final String TAG = ConfigurationLayout.class.getSimpleName();
   private Context mContext;
   private Handler mHandler;
   /**
    * Null until onResume is called; it is put into the bundle as is, even when null.
    */
   private String mCurrDeviceName;
   
   /**
    *field:listText texts of the configuration menu items
    */
   private List<String> listText = new ArrayList<String>();
   
	public ConfigurationLayout(Context context, Handler handler) {
	   super(context, null);
	    LayoutInflater.from(context).inflate(R.layout.menu,this, true);
		this.mContext = context;
		this.mHandler = handler;
		this.initView();
	}
	
	public ConfigurationLayout(Context context, AttributeSet attrs) {
	   super(context, attrs);
	}
	
	/**
	 * Only stores the name; the menu itself never changes, so nothing is redrawn.
	 */
	public void onResume(String devName){
       this.mCurrDeviceName = devName;
    }
	
	/**
	 * initialize view.
	 */
	private void initView(){
	    ListView listView = (ListView) this.findViewById(R.id.mainmenulistview);
	    listView.setAdapter(new ConfMenuAdapter(mContext));
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			/**
			 * when click item, send the matching message to the handler.
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int group, long id) {
				// Without a handler, taps are ignored.
				if(mHandler != null)
				{
				  Message msg = mHandler.obtainMessage();
				  Bundle data = new Bundle();
				  data.putString("devicename", mCurrDeviceName);
				  msg.setData(data);
				  
				  // Row to code: 0 info 909, 1 live 910, 2 substream 913, 3 mainstream 914, 4
				  // schedule 915, 5 network 916, 6 user 917; any other position sends nothing.
				  switch (group) {
					case 0:
					   msg.what = 909;
					   mHandler.sendMessage(msg);
						break;
					case 1:
	                   msg.what = 910;
	                   mHandler.sendMessage(msg);
						break;
					case 2:
					   msg.what = 913;
	                   mHandler.sendMessage(msg);
						break;
					case 3:
					   msg.what = 914;
	                   mHandler.sendMessage(msg);
						break;
					case 4:
					   msg.what = 915;
	                   mHandler.sendMessage(msg);
						break;
					case 5:
					   msg.what = 916;
                       mHandler.sendMessage(msg);
						break;
					case 6:
					   msg.what = 917;
	                   mHandler.sendMessage(msg);
						break;
						
					default:
						break;
					}
				}
			}
		});//end of setOnItemClickListener function.
	}//end of initView function.

	
   class ConfMenuAdapter extends BaseAdapter{
      
        private LayoutInflater mInflater;		
		
		public ConfMenuAdapter(Context context) {
		    
		   listText.clear();
	       mInflater = LayoutInflater.from(context);
	       
	       // The order of these adds fixes each row's position and so the message code it sends.
	       listText.add(mContext.getString(R.string.conf_menu_info));
	       listText.add(mContext.getString(R.string.conf_menu_live));
	       listText.add(mContext.getString(R.string.conf_menu_substream));
	       listText.add(mContext.getString(R.string.conf_menu_mainstream));
	       listText.add(mContext.getString(R.string.conf_menu_schedule));
	       listText.add(mContext.getString(R.string.conf_menu_network));
	       listText.add(mContext.getString(R.string.conf_menu_user));
		}

		@Override
		public int getCount() {
			return listText.size();
		}

		@Override
		public Object getItem(int position) {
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
				convertView = mInflater.inflate(R.layout.menulist, null);
				holder = new ViewHolder();
				holder.menuIcon = (ImageView) convertView.findViewById(R.id.icon);
				holder.menuText = (TextView) convertView.findViewById(R.id.text);
				// The icon is hidden once at inflate time; recycled rows keep it hidden.
				holder.menuIcon.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.menuText.setText(listText.get(position));
			return convertView;
		}
		
		class ViewHolder {
		  ImageView menuIcon;
		  TextView menuText;
		}
	}
}
