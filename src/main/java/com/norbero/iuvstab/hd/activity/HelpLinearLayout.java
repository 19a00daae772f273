/*
 * Help menu with four rows: about, import data, export data and privacy policy. About and privacy
 * send 904 and 919 to the owning handler. Import opens a .txt file picker and passes the chosen
 * path to importData, which parses it with AppUtil and stores the devices through DBhelper. Export
 * opens a folder picker and writes the stored device list there with AppUtil.exportData. Each
 * row's view id is set to its title resource id, and the click listener switches on that id, not
 * on the row position. checkUpdateVersion downloads on a worker thread and reports back through
 * ProcessHandler.
 */
package com.norbero.iuvstab.hd.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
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
import android.widget.Toast;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.customwidget.CallbackBundle;
import com.norbero.iuvstab.customwidget.OpenDirDialog;
import com.norbero.iuvstab.customwidget.OpenFileDialog;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.updateversion.UpdateManager;
import com.norbero.iuvstab.util.AppUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelpLinearLayout extends LinearLayout {
    private Context mContext;
    private Handler mHandler;
    /**
     * Created in initView and used by both the download thread and ProcessHandler.
     */
    private UpdateManager updateManager = null;

    private Handler mLocalHandler;
    
    /**
     * Ids passed to OpenFileDialog and OpenDirDialog when creating their dialogs.
     */
    private static int openFileDialogId = 0;
    private static int openDirDialogId = 1;
    
    private DBhelper mDBhelper;
    
    /**
     * field:listText string resource ids of the help menu items
     */
    private List<Integer> listText = new ArrayList<Integer>();

    /**
     * initView needs the inflated help layout to find helpmenulistview, so inflation comes first.
     */
    public HelpLinearLayout(Context context, Handler handler) {
        super(context, null);
        LayoutInflater.from(context).inflate(R.layout.help, this, true);
        this.mContext = context;
        this.mHandler = handler;
        this.initView();
    }

    public HelpLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * initialize view.
     */
    private void initView() {
      
       // Created on the constructing thread, so the download results posted by the worker thread
       // are handled there.
       this.mLocalHandler = new ProcessHandler(this);
      
       this.updateManager = new UpdateManager(mContext);
       
       if(mDBhelper == null)
       {
          mDBhelper = DBhelper.getInstance(mContext);
       }
      
       ListView listView = (ListView) this.findViewById(R.id.helpmenulistview);
       listView.setAdapter(new MainMenuAdapter(mContext));
       listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            /**
             * when click item, run the action whose title id the item view carries.
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
     
               // The id was set in MainMenuAdapter.getView from listText, so reordering rows there
               // needs no change here.
               switch (v.getId()) {
               case R.string.menu_update_title:
                  HelpLinearLayout.this.checkUpdateVersion();
                  break;
               case R.string.menu_about_title:
                  mHandler.sendEmptyMessage(904);
                  break;
               case R.string.menu_PrivacyPolicy_title:
                  mHandler.sendEmptyMessage(919);
                  break;
               case R.string.menu_impdata_title:
                  // Maps path markers and the txt extension to the drawables the file dialog shows
                  // for each entry.
                  Map<String, Integer> fileImages = new HashMap<String, Integer>();
                  fileImages.put("/", R.drawable.filedialog_root);
                  fileImages.put("..",R.drawable.filedialog_folder_up);
                  fileImages.put(".", R.drawable.filedialog_folder);
                  fileImages.put("txt", R.drawable.filedialog_txtfile);
                  fileImages.put("", R.drawable.filedialog_root);
                  
                  // ".txt;" is the extension filter given to the dialog, together with the icon
                  // map.
                  final Dialog fileDialog = OpenFileDialog.createDialog(openFileDialogId, 
                        mContext, mContext.getString(R.string.open_file_text), 
                        new CallbackBundle() {
                           @Override
                           public void callback(Bundle bundle) {
                             // The picker returns the chosen path under the "path" key.
                             String fileName = bundle.getString("path");
                             HelpLinearLayout.this.importData(fileName);
                           }
                        }, ".txt;" ,
                           fileImages);
                  fileDialog.show();
                  
                  break;
               case R.string.menu_expdata_title:
            	  Map<String, Integer> dirImages = new HashMap<String, Integer>();
               	  dirImages.put("/", R.drawable.filedialog_root);
               	  dirImages.put("..",R.drawable.filedialog_folder_up);
               	  dirImages.put(".", R.drawable.filedialog_folder);
               	  final Dialog dirDialog = OpenDirDialog.createDialog(openDirDialogId, 
                        mContext, mContext.getString(R.string.sel_dir_text), 
                        new CallbackBundle() {
                           @Override
                           public void callback(Bundle bundle) {
                             String filePath = bundle.getString("path");                             
                             HelpLinearLayout.this.exportData(filePath);
                           }
                        }, 
                        dirImages);
               	  dirDialog.show();
               	  
               	  break; 
               default:
                  break;
               }
            }
         });// end of setOnItemClickListener function.
    }// end of initView function.

    private void importData(String fileName)
    {    	           
       // A null list means the file could not be imported; otherwise the list goes to
       // insertEyeHomeDevices and the success toast follows without any further check.
       List<EyeHomeDevice> list = AppUtil.importData(fileName);

       if (list == null) {
            Toast.makeText(mContext, R.string.impdata_fail, Toast.LENGTH_SHORT).show();
       } else {
            this.mDBhelper.insertEyeHomeDevices(list);
            Toast.makeText(mContext, R.string.impdata_successful, Toast.LENGTH_SHORT).show();
       }    	  
    }
    
    private void exportData(String filePath) {   

        List<EyeHomeDevice> list = mDBhelper.getDeviceList();
        // 1 means written, 0 means no permission to write there, and any other value means a
        // general failure.
        int res = AppUtil.exportData(list,filePath);
        
        if (res == 1) {
              Toast.makeText(mContext, R.string.expdata_successful,
                        Toast.LENGTH_SHORT).show();
        } else if(res == 0){
           Toast.makeText(mContext, R.string.msg_no_right_to_access,
                 Toast.LENGTH_SHORT).show();
        } else {
             Toast.makeText(mContext, R.string.expdata_fail,
                        Toast.LENGTH_SHORT).show();
        }
    }
    
    private void checkUpdateVersion() {
       // The download runs off the main thread because Android does not allow network access on
       // it; the result goes back as a message.
       new Thread() {

          @Override
          public void run() {
          try {
             updateManager.versionFileDownload("http://203.0.113.10:8080/myapp/update_version.xml");
             // 901 is sent only if versionFileDownload returned normally; any exception sends 902
             // instead.
             mLocalHandler.sendEmptyMessage(901);
          } catch (Exception e) {
              mLocalHandler.sendEmptyMessage(902);
          }
       }
    }.start();
  }

    /**
     * Holds only a weak reference, so a pending result does not keep the layout alive; if the
     * layout is gone, the result is dropped.
     */
    static class ProcessHandler extends Handler {
        WeakReference<HelpLinearLayout> mWeakReference;

        public ProcessHandler(HelpLinearLayout helpLinearLayout) {
             mWeakReference = new WeakReference<HelpLinearLayout>(
                   helpLinearLayout);
        }

        @Override
        public void handleMessage(Message msg) {

           final HelpLinearLayout mHelpLinearLayout = mWeakReference.get();
           if (mHelpLinearLayout != null) {
              switch (msg.what) {
              case 901:
                  // 901 hands the downloaded version data to UpdateManager.checkUpdate; 902 shows
                  // the update dialog with the connection-failure text.
                  mHelpLinearLayout.updateManager.checkUpdate();
                 break;
              case 902:
                  mHelpLinearLayout.updateManager.showUpdateDialog(R.string.soft_update_connect);
                 break;
              default:
                 break;
              }
           }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    class MainMenuAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MainMenuAdapter(Context context) {
           mInflater = LayoutInflater.from(context);
           
           // Cleared first so building another adapter does not add the rows twice.
           listText.clear();
       
           // Row order here is the display order only; actions are matched by id, not by position.
           listText.add(R.string.menu_about_title);
           listText.add(R.string.menu_impdata_title);
           listText.add(R.string.menu_expdata_title);
           listText.add(R.string.menu_PrivacyPolicy_title);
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
                holder.menuIcon = (ImageView) convertView
                        .findViewById(R.id.icon);
                holder.menuText = (TextView) convertView
                        .findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
           
            // the title id doubles as the view id so the click listener can tell the items apart
            convertView.setId(listText.get(position));
            
            // The icon is hidden on every bind, so a recycled row never shows one.
            holder.menuIcon.setVisibility(View.GONE);
            // setText with an int resolves the string resource id to its text.
            holder.menuText.setText(listText.get(position));
            return convertView;
        }

        class ViewHolder {
             ImageView menuIcon;
             TextView menuText;
        }
    }
}
