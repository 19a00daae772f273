/*
 * Runs a settings screen with a menu list on one side and a center container that holds one page
 * at a time: device list, add/edit device, favorites, help, about, privacy policy, alarm manager,
 * and a tree of per-device configuration pages. Each show method clears the container, detaches or
 * rebuilds its page view, prepares it and adds it. The head bar's current title id doubles as the
 * navigation state, because the action and back buttons branch on it to decide what to do or which
 * parent page to reopen. Child pages built with mHandler post messages to ProcessHandler to move
 * between pages, and a broadcast receiver refreshes whichever list is visible. onActivityCreated
 * must run initView and then initDevice before onResume, which uses the menu adapter and shows the
 * device list.
 */
package com.norbero.iuvstab.hd.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.db.DBhelper;
import com.norbero.iuvstab.db.DevicesManager;
import com.norbero.iuvstab.db.EyeHomeDevice;
import com.norbero.iuvstab.hd.customadapter.AlarmOutChannelExpandableAdapter;
import com.norbero.iuvstab.hd.customadapter.DeviceDataAdapter;
import com.norbero.iuvstab.hd.customadapter.FavoriteChannelExpandableAdapter;
import com.norbero.iuvstab.hd.customadapter.SettingItemInfoAdapter;
import com.norbero.iuvstab.hd.customwigdet.AlarmOutExpandableListView;
import com.norbero.iuvstab.hd.customwigdet.FavriteExpandableListView;
import com.norbero.iuvstab.hd.customwigdet.SettingHeadLayout;
import com.norbero.iuvstab.network.SCDevice;
import com.norbero.iuvstab.util.AppUtil;
import com.norbero.iuvstab.viewdata.ChildInfo;
import com.norbero.iuvstab.viewdata.ConfUserData;
import com.norbero.iuvstab.viewdata.GroupInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Setting page
 */
public class SettingFragment extends Fragment {
    private static final String TAG = SettingFragment.class.getSimpleName();
    // menu listview
    private ListView mItemList;
    // center container: menu detail info listview
    private ListView mItemDetailList;
    // center container: menu detail info listview adapter
    private DeviceDataAdapter mDeviceDataAdapter;
    // top title bar
    private SettingHeadLayout mSettingHeadbar;

    /**
     * Center container: others option layout
     */
    private LinearLayout mSettingContentLayout;
    // beUsed --login_headTitle
    // beUsed --edit_device
    private SettingDeviceLinearLayout mSettingDeviceLinearLayout;
    // beUsed --menu_about_title
    private LinearLayout mAboutLinearLayout;
    // beUsed --menu_help_title
    private LinearLayout mHelpLinearLayout;
    // beUsed --setting_favorites
    private View mFavoriteListViewLayout;
    /**
     * Rebuilt from the database each time the favorites page opens; the broadcast receiver swaps
     * in fresh groups, and onDestroy drops it.
     */
    private FavoriteChannelExpandableAdapter mChannelListAdapter;
    /**
     * Looked up only when the favorites layout is inflated again, so it always belongs to the
     * current mFavoriteListViewLayout; the receiver uses isShown on it to decide whether to
     * reload.
     */
    private FavriteExpandableListView mFavoriteListView;
    // beUsed --menu_PrivacyPolicy_title
    private LinearLayout mPrivacyPolicyLinearLayout;
    private View mAlarmOutListViewLayout;
    private AlarmOutExpandableListView mAlarmOutListView;
    private AlarmOutChannelExpandableAdapter mAlarmOutChannelListAdapter;

    /************************* IPC Config *****************************************/
    private String mCurrDevName; // Current DeviceName
    // beUsed --menu_sel_deivce_title
    private ConfSelDeviceLayout mConfSelDeviceLayout;
    // beUsed --menu_config_title
    private ConfigurationLayout mConfigurationLayout;
    // beUsed --conf_menu_info
    private ConfInfoLayout mConfInfoLayout;
    // beUsed --conf_menu_live
    private ConfLiveLayout mConfLiveLayout;
    // beUsed --menu_copy_title
    private ConfCopyChannelLayout mConfCopyChannelLayout;
    // beUsed --conf_menu_substream
    private ConfSubStreamLayout mConfSubStreamLayout;
    // beUsed --conf_menu_mainstream
    private ConfMainStreamLayout mConfMainStreamLayout;
    // beUsed --conf_menu_schedule
    private ConfScheduleLayout mConfScheduleLayout;
    // beUsed --conf_menu_network
    private ConfNetworkLayout mConfNetworkLayout;
    // beUsed --conf_menu_user
    private ConfUserLayout mConfUserLayout;
    // beUsed --conf_menu_user_edit
    private ConfUserEditLayout mConfUserEditLayout;
    // beUsed --remote_io_setting
    private RemoteSettingAlarmTypeLayout mRemoteSetAlarmTypeLayout;
    // beUsed --setting_alarmout
    private RemoteSettingConfigurationLayout mRemoteSettingConfigLayout;
    /************************* IPC Config *****************************************/
    // beUsed --menu_alarm_title
    private AlarmManagerLayout mAlarmManagerLayout;

    /**
     * Set only by registerBroadcastReceiver so that unregisterReceiver runs only for a receiver
     * that is registered; Android throws IllegalArgumentException when unregistering one that is
     * not.
     */
    private boolean isRegisterBroadcastReceiver = false;
    /**
     * Obtained lazily in initDevice; favorites, the receiver and message 1114 dereference these,
     * so they depend on onActivityCreated having run.
     */
    private DBhelper mDBhelper;
    private DevicesManager mDevicesManager;

    // Goto Remote Setting Page
    private boolean isFromRemoteSetting = false;

    // Remote Setting Device Position
    private int devPosition;
    // HANDLER
    private ProcessHandler mHandler;
    /**
     * Static, holding the fragment through a WeakReference, so a message still queued does not
     * keep a destroyed fragment alive. Each case reads its arguments from msg.getData(), arg1,
     * arg2 or obj and calls one of the fragment's page methods.
     */
    static class ProcessHandler extends Handler {
        WeakReference<SettingFragment> mWeakReference;

        /**
         * The reference is taken once and never replaced, so each fragment instance needs its own
         * handler, which initView creates.
         */
        public ProcessHandler(SettingFragment settingFragment) {
            mWeakReference = new WeakReference<SettingFragment>(settingFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the fragment has been collected, and in that case the message is dropped
            // without effect.
            SettingFragment settingFragment = mWeakReference.get();
            if (null != settingFragment) {
                Bundle data;
                String devName; // Conf
                switch (msg.what) {
                    // A null or empty "passwd" is ignored, so the user edit page only receives a
                    // non-empty value.
                    case 136: { // password changed in user edit
                        String passwd = msg.getData().getString("passwd");
                        if (null != passwd && !passwd.equals("")) {
                            settingFragment.changePasswordInConfUserEditLayout(passwd);
                        }
                        break;
                    }
                    // Opens the alarm type page only when the message carries a non-empty
                    // "devicename".
                    case 801: { // alarm io setting
                        devName = msg.getData().getString("devicename");
                        if (null != devName && !devName.equals("")) {
                            settingFragment.showRemoteSetAlarmtypeLayout(devName);
                        }
                        break;
                    }
                    case 1114: // channel alarm out setting
                    {
                        // The bundle keys here are "devname", "channel" and "alarmout", unlike the
                        // "devicename" key used by the other cases.
                        data = msg.getData();
                        String devicename = data.getString("devname");
                        int channel = data.getInt("channel");
                        int alarmout = data.getInt("alarmout");
                        // The device name is mapped to its database record to get the DVR id that
                        // the SCDevice call needs.
                        EyeHomeDevice eyeHomeDevice = settingFragment.mDevicesManager.getEyeHomeDeviceByDevName(devicename);
                        int devId = eyeHomeDevice.getDvrId();
                        // Arguments go in the order id, alarmout, channel, which is not the order
                        // they were read from the bundle. The list is refreshed only when ret is
                        // positive and the adapter is present.
                        int ret = settingFragment.mScDevice.setChannelAlarmOutSetting(devId, alarmout, channel);
                        if (ret > 0 && null != settingFragment.mAlarmOutChannelListAdapter) {
                            settingFragment.mAlarmOutChannelListAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    case 904: // about
                        // The about page is opened from the help page through this message, and
                        // the menu highlight is still set to the about title.
                        settingFragment.showAboutView();
                        settingFragment.mSettingItemInfoAdapter.setmSelectedTag(R.string.menu_about_title);
                        settingFragment.mSettingItemInfoAdapter.notifyDataSetChanged();
                        break;
                    case 912: // result of copy channel page
                        // arg1 is the copy result code, arg2 is the title id of the page that
                        // opened the copy page, and obj is the list of selected channels.
                        settingFragment.progressConfCopyChannelLayoutResult(msg.arg1, msg.arg2, (ArrayList<Integer>)msg.obj);
                        break;
                    /**************************************
                     * ********** Config Handler*********** *
                     **************************************/
                    case 907:
                        // After showing device selection, which clears mCurrDevName, control falls
                        // through to 908. With a device name the configuration page then replaces
                        // it; without one the selection page stays.
                        settingFragment.showConfSelDeviceLayout();
                        // fall through: then open the configuration page
                    case 908:
                        // Opens the configuration page for the named device; a null or empty name
                        // leaves the current page as it is.
                        devName = msg.getData().getString("devicename");
                        if (null != devName && !devName.equals("")) {
                            settingFragment.showConfigurationLayout(devName);
                        }
                        break;
                    case 909: // From Info page
                        // Each of cases 909 to 917 opens its configuration sub-page only for a
                        // non-empty "devicename" in the message bundle.
                        devName = msg.getData().getString("devicename");
                        if (null != devName && !devName.equals("")) {
                            settingFragment.showConfInfoLayout(devName);
                        }
                        break;
                    case 910: // From Live page
                        devName = msg.getData().getString("devicename");
                        if (null != devName && !devName.equals("")) {
                            settingFragment.showConfLiveLayout(devName);
                        }
                        break;
                    case 911: { // copy to other channels
                        // arg1 and arg2 are passed on as type and channel count, "flag" is the
                        // title id of the page to return to, and obj is the current channel
                        // selection.
                        int flag = msg.getData().getInt("flag");
                        settingFragment.showConfCopyChannelLayout(msg.arg1, msg.arg2, flag, (ArrayList<Integer>)msg.obj);
                        break;
                    }
                    case 913: // From Sub Stream
                        devName = msg.getData().getString("devicename");
                        if (null != devName && !devName.equals("")) {
                            settingFragment.showConfSubStreamLayout(devName);
                        }
                        break;
                    case 914: // From Main Stream
                        devName = msg.getData().getString("devicename");
                        if (null != devName && !devName.equals("")) {
                            settingFragment.showConfMainStreamLayout(devName);
                        }
                        break;
                    case 915: // From Schedule
                        devName = msg.getData().getString("devicename");
                        if (null != devName && !devName.equals("")) {
                            settingFragment.showConfScheduleLayout(devName);
                        }
                        break;
                    case 916: // From Network
                        devName = msg.getData().getString("devicename");
                        if (null != devName && !devName.equals("")) {
                            settingFragment.showConfNetworkLayout(devName);
                        }
                        break;
                    case 917: // From User
                        devName = msg.getData().getString("devicename");
                        if (null != devName && !devName.equals("")) {
                            settingFragment.showConfUserLayout(devName);
                        }
                        break;
                    case 918: // From User Edit
                        // The bundle is expected to carry "position" and "user_list", and
                        // showConfUserEditLayout reads both.
                        data = msg.getData();
                        if (null != data) {
                            settingFragment.showConfUserEditLayout(data);
                        }
                        break;
                    /**************************************
                     * ********** Config Handler*********** *
                     **************************************/
                    case 919: // privacy policy
                        // Reached from the help page like 904; it then reaches the default
                        // branch's break.
                        settingFragment.showPrivacyPolicyView();
                        settingFragment.mSettingItemInfoAdapter.setmSelectedTag(R.string.menu_PrivacyPolicy_title);
                        settingFragment.mSettingItemInfoAdapter.notifyDataSetChanged();
                    default:
                        break;
                }
            }
        }
    }

    /**************  Menu Button Listener *********************** */
    // Actionbtn Listener
    View.OnClickListener actionBtnOnClickListener = new View.OnClickListener() {
        // What the action button does depends on the head title. On device pages its text picks
        // add or save, and on the copy page it runs the copy. The soft keyboard is hidden in every
        // case.
        @Override
        public void onClick(View v) {
            int titleId = mSettingHeadbar.getHeadTitleId();
            if (titleId == R.string.login_headTitle || titleId == R.string.edit_device
                || titleId == R.string.menu_device_title) {
                final String actionBtnText = mSettingHeadbar.actionBtn.getText().toString();
                // The button text is compared with localized strings, so the head bar must set the
                // action text from these same resources.
                if (getString(R.string.login_add).equalsIgnoreCase(actionBtnText)) {
                    showDeviceInfo();
                } else if (getString(R.string.save).equalsIgnoreCase(actionBtnText)) {
                    if (mSettingDeviceLinearLayout != null) {
                        // add control for repeated clicking (after 3 seconds
                        // effitive)
                        long curTime = Calendar.getInstance().getTimeInMillis();
                        // Debounce of 3000 ms: a save at 10000 ms sets mBeforeClickTime; a click
                        // at 12000 gives 2000 and is ignored, and a click at 13500 gives 3500 and
                        // saves again. Because the start value is 0, the first click always
                        // passes.
                        if (curTime - mBeforeClickTime > 3000) {
                            mSettingDeviceLinearLayout.saveDeviceDBInfo();
                            mBeforeClickTime = curTime;
                        }
                    }
                }
            } else if (titleId == R.string.menu_copy_title) {
                if (null != mConfCopyChannelLayout) {
                    // Only the copy page reacts here; its result comes back later through message
                    // 912.
                    mConfCopyChannelLayout.doCopyAction();
                }
            }
            // Runs after every branch, including titles that match no branch.
            hideIME();
        }
    };
    // add control for repeated clicking, (after 3 seconds for effect)
    private long mBeforeClickTime = 0L;
    // gobackDeviceBtn Listener
    View.OnClickListener gobackDeviceBtnOnClickListener = new View.OnClickListener() {
        // Maps the current page title to its parent page. Device pages and the alarm-out remote
        // page go back to the device list, about and privacy go back to help, and configuration
        // pages go back up one level using mCurrDevName. Titles with no match do nothing except
        // hide the keyboard.
        @Override
        public void onClick(View v) {
            int titleId = mSettingHeadbar.getHeadTitleId();
            if (titleId == R.string.login_headTitle || titleId == R.string.edit_device
                    || titleId == R.string.setting_alarmout) {
                if (null != mSettingDeviceLinearLayout) {
                    // Runs the add/edit page's recoverOldDeviceInfo before the device list
                    // replaces it.
                    mSettingDeviceLinearLayout.recoverOldDeviceInfo();
                }
                showDevices();
            } else if (titleId == R.string.favorites_channel) {
                showFavoriteChannels();
            } else if (titleId == R.string.menu_about_title) {
                showHelpView();
            } else if (titleId == R.string.menu_PrivacyPolicy_title) {
                showHelpView();
            } else if (titleId == R.string.menu_config_title) {
                // From the configuration page, going back means choosing a device again;
                // showConfSelDeviceLayout clears mCurrDevName.
                showConfSelDeviceLayout();
            } else if (titleId == R.string.conf_menu_info ||
                       titleId == R.string.conf_menu_live ||
                       titleId == R.string.conf_menu_substream ||
                       titleId == R.string.conf_menu_mainstream ||
                       titleId == R.string.conf_menu_schedule ||
                       titleId == R.string.conf_menu_network ||
                       titleId == R.string.conf_menu_user ||
                       // Remote Setting
                       titleId == R.string.remote_io_setting) {
                // The sub stream, main stream, schedule, network and user pages do not set
                // mCurrDevName themselves, so this reuses the name left by the last configuration,
                // info, live or alarm page.
                showConfigurationLayout(mCurrDevName);
            } else if (titleId == R.string.menu_copy_title) {
                if (null != mConfCopyChannelLayout) {
                    // The flag given to the copy page when it opened selects which of the four
                    // channel pages to go back to. Any other flag leaves the copy page shown.
                    final int flag = mConfCopyChannelLayout.getmFlag();
                    if (flag == R.string.conf_menu_live) {
                        showConfLiveLayout(mCurrDevName);
                    } else if (flag == R.string.conf_menu_substream) {
                        showConfSubStreamLayout(mCurrDevName);
                    } else if (flag == R.string.conf_menu_mainstream) {
                        showConfMainStreamLayout(mCurrDevName);
                    } else if (flag == R.string.conf_menu_schedule) {
                        showConfScheduleLayout(mCurrDevName);
                    }
                }
            } else if (titleId == R.string.conf_menu_user_edit) {
                // Returns from editing one user to that device's user list.
                showConfUserLayout(mCurrDevName);
            }
            hideIME();
        }
    };
    /**
     * The view id of the last chosen menu row. The switch below compares row view ids with
     * drawable resource ids, so the menu rows carry their icon ids as view ids. It starts on
     * device management.
     */
    private int currIndex = R.drawable.setting_devicemanage;
    // Menu Item Listener
    AdapterView.OnItemClickListener mItemListListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
            // stop the alarm manager page when leaving it
            if (currIndex == R.drawable.menu_alarm
                && null != mAlarmManagerLayout) {
                mAlarmManagerLayout.onStop();
            }
            // Recorded before the switch, so rows with no matching case still become the current
            // index.
            currIndex = view.getId();
            switch (view.getId()) {
                case R.drawable.setting_devicemanage:
                    // Device management and alarm-out setting share the same device list. This
                    // flag makes a detail click open the edit page instead of the remote setting
                    // page, and shows the delete buttons.
                    isFromRemoteSetting = false;
                    mDeviceDataAdapter.isHideDelButton(false);
                    showDevices();
                    mSettingItemInfoAdapter.setmSelectedTag(R.string.menu_device_title);
                    mSettingItemInfoAdapter.notifyDataSetChanged();
                    break;
                case R.drawable.setting_myfavorites:
                    showFavoriteChannels();
                    mSettingItemInfoAdapter.setmSelectedTag(R.string.setting_favorites);
                    mSettingItemInfoAdapter.notifyDataSetChanged();
                    break;
                case R.drawable.setting_help:
                    showHelpView();
                    mSettingItemInfoAdapter.setmSelectedTag(R.string.menu_help_title);
                    mSettingItemInfoAdapter.notifyDataSetChanged();
                    break;
                case R.drawable.setting_alarmout:
                    // In alarm-out mode the list hides delete buttons and a row click opens the
                    // remote alarm-out page for that device.
                    isFromRemoteSetting = true;
                    mDeviceDataAdapter.isHideDelButton(true);
                    showDevices();
                    mSettingItemInfoAdapter.setmSelectedTag(R.string.menu_alarmoutsetting_title);
                    mSettingItemInfoAdapter.notifyDataSetChanged();
                    break;
                case R.drawable.menu_channel:
                    showConfSelDeviceLayout();
                    mSettingItemInfoAdapter.setmSelectedTag(R.string.menu_config_title);
                    mSettingItemInfoAdapter.notifyDataSetChanged();
                    break;
                case R.drawable.menu_alarm: //Alarm
                    showAlarmManagerView();
                    mSettingItemInfoAdapter.setmSelectedTag(R.string.menu_alarm_title);
                    mSettingItemInfoAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
            // Any menu selection dismisses the soft keyboard left open by the previous page.
            hideIME();
        }
    };
    // Detail Item Listener
    AdapterView.OnItemClickListener mItemDetailListListener = new AdapterView.OnItemClickListener() {
        // Detail rows are devices from mDeviceDataAdapter. The menu mode decides whether a click
        // edits the device or opens its alarm-out settings.
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
            devPosition = pos;
            if (!isFromRemoteSetting) {
                mSettingHeadbar.setHeadTitle(R.string.edit_device);
                // Close the track setting page is set up the operation is normal
                mSettingContentLayout.removeAllViews();
                if (mSettingDeviceLinearLayout != null
                        && mSettingDeviceLinearLayout.getParent() != null) {
                    ((ViewGroup) mSettingDeviceLinearLayout.getParent()).removeAllViews();
                }
                if (mSettingDeviceLinearLayout == null
                        || (mSettingDeviceLinearLayout.getParent() != null)) {
                    mSettingDeviceLinearLayout = new SettingDeviceLinearLayout(getActivity());
                }
                // Arms the add/edit page's handler; most other page switches call
                // setAddDevHandlerNull on this page.
                mSettingDeviceLinearLayout.setAddDevHandler();
                // Passing the clicked device puts the page in edit mode; showDeviceInfo passes
                // null instead.
                mSettingDeviceLinearLayout
                        .initDeviceInfo((EyeHomeDevice) mDeviceDataAdapter.getItem(pos));
                mSettingContentLayout.addView(mSettingDeviceLinearLayout);
            } else {
                // The cast relies on every item of the device adapter being an EyeHomeDevice.
                EyeHomeDevice dev = (EyeHomeDevice) mDeviceDataAdapter.getItem(pos);
                // jump to the remote setting page of the device
                showRemoteSettingConfig(dev.getDeviceName());
            }
        }
    };

    /**************  Menu Button Listener *********************** */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Initialization View Component
     */
    private void initView() {
        // Handler
        mHandler = new ProcessHandler(this);

        // The views are found through the activity because by onActivityCreated the fragment's
        // inflated layout is part of the activity's view tree. Calling this earlier would return
        // null.
        mItemList = (ListView) getActivity().findViewById(R.id.setting_itemlist);
        mSettingContentLayout = (LinearLayout) getActivity().findViewById(R.id.setting_items_content);
        mSettingHeadbar = (SettingHeadLayout) getActivity().findViewById(R.id.setting_head_bar);

        // The screen opens on the device title, which also matches the initial currIndex.
        mSettingHeadbar.setHeadTitle(R.string.menu_device_title);

        // Menu ListView
        mSettingItemInfoAdapter = new SettingItemInfoAdapter(getActivity());
        // Menu clicks go to mItemListListener, which switches on each row's view id.
        mItemList.setAdapter(mSettingItemInfoAdapter);
        mItemList.setOnItemClickListener(mItemListListener);

        // Detail ListView
        mDeviceDataAdapter = new DeviceDataAdapter(getActivity());
        // Built in code and attached to the container only by showDevices; showDevices may replace
        // it with a new ListView wired the same way.
        mItemDetailList = new ListView(getActivity());
        mItemDetailList.setAdapter(mDeviceDataAdapter);
        mItemDetailList.setOnItemClickListener(mItemDetailListListener);

        // ActionBar
        mSettingHeadbar.actionBtn.setOnClickListener(actionBtnOnClickListener);
        // Both head bar buttons share the navigation state held in the head title id.
        mSettingHeadbar.gobackDeviceBtn.setOnClickListener(gobackDeviceBtnOnClickListener);

        // Starts in device management mode so detail clicks open the edit page.
        isFromRemoteSetting = false;
    }

    /**
     * 加载 加载设备 Layout
     */
    private void showDeviceInfo() {
        // The login title also puts the action button listener on its device branch, where the
        // button text chooses add or save.
        mSettingHeadbar.setHeadTitle(R.string.login_headTitle);
        // Close the track setting page is set up the operation is normal
        mSettingContentLayout.removeAllViews();
        if (mSettingDeviceLinearLayout != null && mSettingDeviceLinearLayout.getParent() != null) {
            ((ViewGroup) mSettingDeviceLinearLayout.getParent()).removeAllViews();
        }
        if (mSettingDeviceLinearLayout == null ||
                (mSettingDeviceLinearLayout.getParent() != null)) {
            mSettingDeviceLinearLayout = new SettingDeviceLinearLayout(getActivity());
        }
        // Set HANDLER when press Actionbar-DeviceBtn
        mSettingDeviceLinearLayout.setAddDevHandler();
        // A null device starts an empty add page, unlike the edit path, which passes the selected
        // device.
        mSettingDeviceLinearLayout.initDeviceInfo(null);
        mSettingContentLayout.addView(mSettingDeviceLinearLayout);
    }


    /**
     * 加载 加载关于我们 Layout
     */
    private SettingItemInfoAdapter mSettingItemInfoAdapter;
    /**
     * The about page keeps no handler; it is created once and reused unless it is still attached
     * elsewhere.
     */
    private void showAboutView() {
        // reset HANDLER when press Actionbar
        if (null != mSettingDeviceLinearLayout) {
            // The add/edit page is being replaced, so its handler set by setAddDevHandler is
            // cleared.
            mSettingDeviceLinearLayout.setAddDevHandlerNull();
        }

        mSettingHeadbar.setHeadTitle(R.string.menu_about_title);

        // Close the Menu-About settings page
        mSettingContentLayout.removeAllViews();
        if (mAboutLinearLayout != null && mAboutLinearLayout.getParent() != null) {
            ((ViewGroup) mAboutLinearLayout.getParent()).removeAllViews();
        }
        // Reached with a parent only if clearing that parent did not detach it; a new page is then
        // built so addView cannot fail.
        if (mAboutLinearLayout == null || mAboutLinearLayout.getParent() != null) {
            mAboutLinearLayout = new AboutLinearLayout(getActivity());
        }
        mSettingContentLayout.addView(mAboutLinearLayout);
    }

    /**
     * 加载 加载隐私权政策 Layout
     */
    private void showPrivacyPolicyView() {
        // reset HANDLER when press Actionbar
        if (null != mSettingDeviceLinearLayout) {
            mSettingDeviceLinearLayout.setAddDevHandlerNull();
        }
        mSettingHeadbar.setHeadTitle(R.string.menu_PrivacyPolicy_title);
        // Close the Menu-PrivacyPolicy settings page
        mSettingContentLayout.removeAllViews();
        if (mPrivacyPolicyLinearLayout != null && mPrivacyPolicyLinearLayout.getParent() != null) {
            ((ViewGroup) mPrivacyPolicyLinearLayout.getParent()).removeAllViews();
        }
        if (mPrivacyPolicyLinearLayout == null || mPrivacyPolicyLinearLayout.getParent() != null) {
            // Built like the about page, with no handler, and reused across visits.
            mPrivacyPolicyLinearLayout = new PrivacyPolicyLinearLayout(getActivity());
        }
        mSettingContentLayout.addView(mPrivacyPolicyLinearLayout);
    }
    /**
     * 加载 加载帮助 Layout
     */
    private void showHelpView() {
        // reset HANDLER when press Actionbar
        if (null != mSettingDeviceLinearLayout) {
            mSettingDeviceLinearLayout.setAddDevHandlerNull();
        }
        mSettingHeadbar.setHeadTitle(R.string.menu_help_title);
        // Close the Menu-Help settings page
        mSettingContentLayout.removeAllViews();
        if (mHelpLinearLayout != null && mHelpLinearLayout.getParent() != null) {
            ((ViewGroup) mHelpLinearLayout.getParent()).removeAllViews();
        }
        if (mHelpLinearLayout == null || mHelpLinearLayout.getParent() != null) {
            // Of help, about and privacy, only help gets mHandler. The handler's 904 and 919 cases
            // open about and privacy policy, and back from either returns here.
            mHelpLinearLayout = new HelpLinearLayout(getActivity(), mHandler);
        }
        mSettingContentLayout.addView(mHelpLinearLayout);
    }

    /**
     * @Description hide InputMethod
     */
    public void hideIME() {
        // Hides the soft keyboard for whichever view in the activity has focus, if any.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // isActive with no arguments tells whether the input method is active for any view, and
        // skips the rest when none is.
        if (imm.isActive()) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                // The focused view's window token identifies the window whose keyboard should
                // close; a detached view yields null and nothing happens.
                IBinder mTokenBinder = view.getApplicationWindowToken();
                if (mTokenBinder != null) {
                    // HIDE_NOT_ALWAYS leaves a keyboard open that was shown with SHOW_FORCED.
                    imm.hideSoftInputFromWindow(mTokenBinder, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
    }

    /**
     * Load Device Menu Layout
     */
    private void showDevices() {
        // reset HANDLER when press Actionbar
        if (null != mSettingDeviceLinearLayout) {
            // Every return to the device list clears the add/edit page's handler.
            mSettingDeviceLinearLayout.setAddDevHandlerNull();
        }
        // The same list serves both modes, so only the title differs between device management and
        // alarm-out setting.
        if (!isFromRemoteSetting) {
            mSettingHeadbar.setHeadTitle(R.string.menu_device_title);
        } else {
            mSettingHeadbar.setHeadTitle(R.string.menu_alarmoutsetting_title);
        }
        // Close the track setting page is set up the operation is normal
        mSettingContentLayout.removeAllViews();
        // The list is detached from any old parent. If it still has a parent, a new ListView is
        // built, and that instance needs its adapter and click listener wired again.
        if (mItemDetailList != null && mItemDetailList.getParent() != null) {
            ((ViewGroup) mItemDetailList.getParent()).removeAllViews();
        }
        if (mItemDetailList == null || (mItemDetailList.getParent() != null)) {
            mItemDetailList = new ListView(getActivity());
            mItemDetailList.setAdapter(mDeviceDataAdapter);
            mItemDetailList.setOnItemClickListener(mItemDetailListListener);
        }
        mSettingContentLayout.addView(mItemDetailList);

        // Menu Device List
        mDeviceDataAdapter.refreshList();

    }

    /**
     * Load favorite menu layout
     */
    private void showFavoriteChannels() {
        // reset HANDLER when press Actionbar
        if (null != mSettingDeviceLinearLayout) {
            mSettingDeviceLinearLayout.setAddDevHandlerNull();
        }
        // Favorites for every known device are read from the database each time, and a new adapter
        // is built around the result.
        List<GroupInfo> mListGroups = mDBhelper.loadAllChannelInFavorite(mDevicesManager
                                                                         .getAllDevices());
        mChannelListAdapter = new FavoriteChannelExpandableAdapter(getActivity(), mListGroups);

        mSettingContentLayout.removeAllViews();
        if (mFavoriteListViewLayout != null && mFavoriteListViewLayout.getParent() != null) {
            ((ViewGroup) mFavoriteListViewLayout.getParent()).removeAllViews();
        }
        // With a null root, inflate ignores attachToRoot and the XML root's layout parameters are
        // not applied. The list view is found again only when the layout itself is rebuilt.
        if (mFavoriteListViewLayout == null || mFavoriteListViewLayout.getParent() != null) {
            mFavoriteListViewLayout = LayoutInflater.from(getActivity()).inflate(
                    R.layout.favorite_channels, null, true);
            mFavoriteListView = (FavriteExpandableListView) mFavoriteListViewLayout
                    .findViewById(R.id.favorite_channel_listview);
        }
        mFavoriteListView.setAdapter(mChannelListAdapter);
        // A child click flips the row's favorite state: a checked row is deleted from the
        // favorites table and unchecked, an unchecked one is saved and checked. The child's flag
        // is then set to 0 or 1 to match.
        mFavoriteListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition, long id) {
                ChildInfo listChild = (ChildInfo) mChannelListAdapter.getChild(groupPosition,
                        childPosition);
                CheckBox check = (CheckBox) v.findViewById(R.id.favorite_channel_check);
                int flag = 0; // 0 : not favor 1: favor
                // The checkbox state, not the child's stored flag, decides the direction, so the
                // row's view must reflect the current favorite state.
                if (check.isChecked()) {
                    mDBhelper.deleteFavorite(listChild.getDeviceName(), listChild.getChannel());
                    check.setChecked(false);
                } else {
                    mDBhelper.saveFavorite(listChild.getDeviceName(), listChild.getChannel());
                    flag = 1; // favor
                    check.setChecked(true);
                }
                listChild.setFavoriteFlag(flag);
                // Returning false leaves the click unconsumed, so the list's own child click
                // handling still runs.
                return false;
            }
        });
        mSettingHeadbar.setHeadTitle(R.string.setting_favorites);
        mSettingContentLayout.addView(mFavoriteListViewLayout);
    }

    /**
     * Alarm Manager View
     */
    private void showAlarmManagerView() {
        // Like the other page switches, it first clears the add/edit page's handler.
        if (null != mSettingDeviceLinearLayout) {
            mSettingDeviceLinearLayout.setAddDevHandlerNull();
        }
        mSettingHeadbar.setHeadTitle(R.string.menu_alarm_title);
        // Close the Alarm-Manager Page is set up the operation is normal
        mSettingContentLayout.removeAllViews();
        if (mAlarmManagerLayout != null && mAlarmManagerLayout.getParent() != null) {
            ((ViewGroup) mAlarmManagerLayout.getParent()).removeAllViews();
        }
        if (mAlarmManagerLayout == null || mAlarmManagerLayout.getParent() != null) {
            // The page instance is kept between visits, so its onResume and onStop pair with the
            // menu listener's stop when leaving.
            mAlarmManagerLayout = new AlarmManagerLayout(getActivity());
        }
        mSettingContentLayout.addView(mAlarmManagerLayout);
        // Resumed after it is added to the container, whereas the configuration pages are resumed
        // before being added.
        mAlarmManagerLayout.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.setting_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must come first: it creates mHandler and the adapters that later page methods
        // and onResume use. initDevice then supplies the database and device singletons.
        initView();
        initDevice();
    }

    private SCDevice mScDevice;
    /**
     * Each singleton is fetched only when its field is still null. SCDevice.init runs only when
     * this fragment first obtains the instance, so calling this again does not initialize it
     * twice.
     */
    private void initDevice() {
        if (null == mDevicesManager) {
            mDevicesManager = DevicesManager.getInstance(getActivity());
        }
        if (null == mDBhelper) {
            mDBhelper = DBhelper.getInstance(getActivity());
        }
        if (null == mScDevice) {
            mScDevice = SCDevice.getInstance();
            mScDevice.init();
        }
    }

    /**
     * Fills the add/edit page's id; a restored fragment whose page was never built drops it. The
     * handler is re-armed before the id is set.
     */
    public void setDDNSID(String ddnsid) {
        if (mSettingDeviceLinearLayout == null) {
            return;
        }
        mSettingDeviceLinearLayout.setAddDevHandler();
        mSettingDeviceLinearLayout.setDDNSID(ddnsid);
    }

    /**
     * True between onResume's registration and onStop. It also picks the full or short path in
     * onResume.
     */
    private boolean isRegist = false;
    @Override
    public void onResume() {
        // If the receiver is already registered, only the superclass runs and the current page
        // stays. After onStop resets the flag, the next resume registers again and goes back to
        // the device list.
        if (isRegist) {
            super.onResume();
        } else {
            if (!isRegist) {
                registerBroadcastReceiver();
                isRegist = true;
            }
            // When the press back show the Device page
            if (!SettingDeviceLinearLayout.isOpenCamera) {
                // isOpenCamera is a static flag in SettingDeviceLinearLayout. When it is set, the
                // page in the container is kept instead of showing the device list, and the flag
                // is cleared so the next resume goes back to the list.
                showDevices();
            } else {
                SettingDeviceLinearLayout.isOpenCamera = false;
            }
            /*Menu-State--Begin*/
            mSettingItemInfoAdapter.setmSelectedTag(R.string.menu_device_title);
            // The menu highlight goes back to the device row even when the camera flag kept
            // another page open.
            mSettingItemInfoAdapter.notifyDataSetChanged();
            /*Menu-State--End*/
            super.onResume();
        }
    }

    /**
     * Remove All Views
     */
    @Override
    public void onStop() {
        // Unregisters and resets isRegist so the next onResume registers again and rebuilds the
        // page.
        if (isRegist) {
            unregisterBroadcastReceiver();
            isRegist = false;
        }
        if (null != mSettingDeviceLinearLayout) {
            mSettingDeviceLinearLayout.setAddDevHandlerNull();
        }
        // While the camera flag is set, the content is kept so the add/edit page is still there
        // when onResume skips showDevices.
        if (!(SettingDeviceLinearLayout.isOpenCamera)) {
            mSettingContentLayout.removeAllViews();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Dropped so the fragment does not keep the favorites adapter after destruction;
        // showFavoriteChannels builds a new one.
        mChannelListAdapter = null;
        super.onDestroy();
    }

    private void registerBroadcastReceiver() {
        // Registers for the same action string that onReceive checks.
        IntentFilter intentFilter = new IntentFilter("com.norbero.iuvstabhd.LOGIN_DATA_CHANGE");
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
        isRegisterBroadcastReceiver = true;
    }

    private void unregisterBroadcastReceiver() {
        if (isRegisterBroadcastReceiver) {
            // The flag makes a second unregister call do nothing.
            getActivity().unregisterReceiver(broadcastReceiver);
            isRegisterBroadcastReceiver = false;
        }
    }

    // Broadcast Receiver
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.norbero.iuvstabhd.LOGIN_DATA_CHANGE")) {
                // isShown is true only when the view and all its ancestors are visible and
                // attached. A hidden list is not refreshed here; showDevices calls refreshList
                // when it is shown again.
                if (mItemDetailList != null && mItemDetailList.isShown()) {
                    // Menu Device List
                    mDeviceDataAdapter.notifyDataSetChanged();
                }
                if (mFavoriteListView != null && mFavoriteListView.isShown()) {
                    // The visible favorites page is reloaded from the database and the existing
                    // adapter gets the new groups, so the list keeps its adapter.
                    List<GroupInfo> mListGroups = mDBhelper.loadAllChannelInFavorite(mDevicesManager
                                                                                     .getAllDevices());
                    mChannelListAdapter.setmListGroups(mListGroups);
                    mChannelListAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /****************** Conf SELDEVICE **************************** */
    private void showConfSelDeviceLayout() {
        // Clearing the name means back navigation from this level does not reuse a previous
        // device.
        mCurrDevName = "";
        if (null != mSettingDeviceLinearLayout) {
            mSettingDeviceLinearLayout.setAddDevHandlerNull();
        }
        mSettingHeadbar.setHeadTitle(R.string.menu_sel_deivce_title);
        mSettingContentLayout.removeAllViews();
        if (mConfSelDeviceLayout != null && mConfSelDeviceLayout.getParent() != null) {
            ((ViewGroup) mConfSelDeviceLayout.getParent()).removeAllViews();
        }
        if (mConfSelDeviceLayout == null || mConfSelDeviceLayout.getParent() != null) {
            mConfSelDeviceLayout = new ConfSelDeviceLayout(getActivity(), mHandler);
        }
        // Resumed before being added. showConfigurationLayout calls its onStop when a device is
        // chosen.
        mConfSelDeviceLayout.onResume();
        mSettingContentLayout.addView(mConfSelDeviceLayout);
    }

    /****************** Conf SELDEVICE **************************** */
    /****************** Conf Others **************************** */
    private void showConfigurationLayout(String devName) {
        // The name is stored so back navigation from the sub-pages can return to this page for the
        // same device.
        mCurrDevName = devName;
        if (null != mSettingDeviceLinearLayout) {
            mSettingDeviceLinearLayout.setAddDevHandlerNull();
        }
        if (null != mConfSelDeviceLayout) {
            // Device selection is stopped whenever configuration opens, including the 907
            // fall-through that showed it just before.
            mConfSelDeviceLayout.onStop();
        }

        mSettingHeadbar.setHeadTitle(R.string.menu_config_title);
        mSettingContentLayout.removeAllViews();
        if (mConfigurationLayout != null && mConfigurationLayout.getParent() != null) {
            ((ViewGroup) mConfigurationLayout.getParent()).removeAllViews();
        }
        if (mConfigurationLayout == null || mConfigurationLayout.getParent() != null) {
            mConfigurationLayout = new ConfigurationLayout(getActivity(), mHandler);
        }
        // onResume takes the device name, so one page instance serves whichever device is chosen.
        mConfigurationLayout.onResume(devName);
        mSettingContentLayout.addView(mConfigurationLayout);
    }

    private void showConfInfoLayout(String devName) {
        // Info and live set mCurrDevName; the stream, schedule, network and user pages rely on the
        // value left here or by the configuration page.
        mCurrDevName = devName;

        mSettingHeadbar.setHeadTitle(R.string.conf_menu_info);
        mSettingContentLayout.removeAllViews();
        if (mConfInfoLayout != null && mConfInfoLayout.getParent() != null) {
            ((ViewGroup) mConfInfoLayout.getParent()).removeAllViews();
        }
        if (mConfInfoLayout == null || mConfInfoLayout.getParent() != null) {
            mConfInfoLayout = new ConfInfoLayout(getActivity(), mHandler);
        }
        mConfInfoLayout.onResume(devName);
        mSettingContentLayout.addView(mConfInfoLayout);
    }

    private void showConfLiveLayout(String devName) {
        mCurrDevName = devName;
        mSettingHeadbar.setHeadTitle(R.string.conf_menu_live);
        mSettingContentLayout.removeAllViews();
        if (mConfLiveLayout != null && mConfLiveLayout.getParent() != null) {
            ((ViewGroup) mConfLiveLayout.getParent()).removeAllViews();
        }
        if (mConfLiveLayout == null || mConfLiveLayout.getParent() != null) {
            mConfLiveLayout = new ConfLiveLayout(getActivity(), mHandler);
        }
        mConfLiveLayout.onResume(devName);
        mSettingContentLayout.addView(mConfLiveLayout);
    }

    /**
     * mCurrDevName is not changed, so back from the copy page uses the device of the page that
     * opened it.
     */
    private void showConfCopyChannelLayout(int type, int channelNum, int flag,
            ArrayList<Integer> selList) {
        mSettingHeadbar.setHeadTitle(R.string.menu_copy_title);
        mSettingContentLayout.removeAllViews();
        if (mConfCopyChannelLayout != null && mConfCopyChannelLayout.getParent() != null) {
            ((ViewGroup) mConfCopyChannelLayout.getParent()).removeAllViews();
        }
        if (mConfCopyChannelLayout == null || mConfCopyChannelLayout.getParent() != null) {
            mConfCopyChannelLayout = new ConfCopyChannelLayout(getActivity(), mHandler);
        }
        mConfCopyChannelLayout.onResume(type, channelNum, flag, selList);
        mSettingContentLayout.addView(mConfCopyChannelLayout);
    }

    /**
     * Sends the copy result to the page named by flag, reusing that instance so its state is kept.
     * For example, flag conf_menu_live retitles the head bar, passes the result to mConfLiveLayout
     * and adds it back. If the page is null or the flag matches none, the copy page stays.
     */
    private void progressConfCopyChannelLayoutResult(int resultCode, int flag,
            ArrayList<Integer> selList) {
        if (flag == R.string.conf_menu_live) {
            if (null != mConfLiveLayout) {
                mSettingHeadbar.setHeadTitle(R.string.conf_menu_live);
                mSettingContentLayout.removeAllViews();
                // The container is cleared before setResult and the page is detached from any
                // other parent before it is added back, so addView does not throw.
                mConfLiveLayout.setResult(resultCode, selList);
                if (mConfLiveLayout.getParent() != null) {
                    ((ViewGroup) mConfLiveLayout.getParent()).removeAllViews();
                }
                mSettingContentLayout.addView(mConfLiveLayout);
            }
        } else if (flag == R.string.conf_menu_substream) {
            if (null != mConfSubStreamLayout) {
                mSettingHeadbar.setHeadTitle(R.string.conf_menu_substream);
                mSettingContentLayout.removeAllViews();
                mConfSubStreamLayout.setResult(resultCode, selList);
                if (mConfSubStreamLayout.getParent() != null) {
                    ((ViewGroup) mConfSubStreamLayout.getParent()).removeAllViews();
                }
                mSettingContentLayout.addView(mConfSubStreamLayout);
            }
        } else if (flag == R.string.conf_menu_mainstream) {
            if (null != mConfMainStreamLayout) {
                mSettingHeadbar.setHeadTitle(R.string.conf_menu_mainstream);
                mSettingContentLayout.removeAllViews();
                mConfMainStreamLayout.setResult(resultCode, selList);
                if (mConfMainStreamLayout.getParent() != null) {
                    ((ViewGroup) mConfMainStreamLayout.getParent()).removeAllViews();
                }
                mSettingContentLayout.addView(mConfMainStreamLayout);
            }
        } else if (flag == R.string.conf_menu_schedule) {
            if (null != mConfScheduleLayout) {
                mSettingHeadbar.setHeadTitle(R.string.conf_menu_schedule);
                mSettingContentLayout.removeAllViews();
                mConfScheduleLayout.setResult(resultCode, selList);
                if (mConfScheduleLayout.getParent() != null) {
                    ((ViewGroup) mConfScheduleLayout.getParent()).removeAllViews();
                }
                mSettingContentLayout.addView(mConfScheduleLayout);
            }
        }
    }

    /**
     * The device name reaches the page only through onResume; mCurrDevName keeps the name set by
     * the page that led here.
     */
    private void showConfSubStreamLayout(String devName) {
        mSettingHeadbar.setHeadTitle(R.string.conf_menu_substream);
        mSettingContentLayout.removeAllViews();
        if (mConfSubStreamLayout != null && mConfSubStreamLayout.getParent() != null) {
            ((ViewGroup) mConfSubStreamLayout.getParent()).removeAllViews();
        }
        if (mConfSubStreamLayout == null || mConfSubStreamLayout.getParent() != null) {
            mConfSubStreamLayout = new ConfSubStreamLayout(getActivity(), mHandler);
        }
        mConfSubStreamLayout.onResume(devName);
        mSettingContentLayout.addView(mConfSubStreamLayout);
    }

    private void showConfMainStreamLayout(String devName) {
        mSettingHeadbar.setHeadTitle(R.string.conf_menu_mainstream);
        mSettingContentLayout.removeAllViews();
        if (mConfMainStreamLayout != null && mConfMainStreamLayout.getParent() != null) {
            ((ViewGroup) mConfMainStreamLayout.getParent()).removeAllViews();
        }
        if (mConfMainStreamLayout == null || mConfMainStreamLayout.getParent() != null) {
            mConfMainStreamLayout = new ConfMainStreamLayout(getActivity(), mHandler);
        }
        mConfMainStreamLayout.onResume(devName);
        mSettingContentLayout.addView(mConfMainStreamLayout);
    }

    private void showConfScheduleLayout(String devName) {
        mSettingHeadbar.setHeadTitle(R.string.conf_menu_schedule);
        mSettingContentLayout.removeAllViews();
        if (mConfScheduleLayout != null && mConfScheduleLayout.getParent() != null) {
            ((ViewGroup) mConfScheduleLayout.getParent()).removeAllViews();
        }
        if (mConfScheduleLayout == null || mConfScheduleLayout.getParent() != null) {
            mConfScheduleLayout = new ConfScheduleLayout(getActivity(), mHandler);
        }
        mConfScheduleLayout.onResume(devName);
        mSettingContentLayout.addView(mConfScheduleLayout);
    }

    private void showConfNetworkLayout(String devName) {
        mSettingHeadbar.setHeadTitle(R.string.conf_menu_network);
        mSettingContentLayout.removeAllViews();
        if (mConfNetworkLayout != null && mConfNetworkLayout.getParent() != null) {
            ((ViewGroup) mConfNetworkLayout.getParent()).removeAllViews();
        }
        if (mConfNetworkLayout == null || mConfNetworkLayout.getParent() != null) {
            mConfNetworkLayout = new ConfNetworkLayout(getActivity(), mHandler);
        }
        mConfNetworkLayout.onResume(devName);
        mSettingContentLayout.addView(mConfNetworkLayout);
    }

    private void showConfUserLayout(String devName) {
        mSettingHeadbar.setHeadTitle(R.string.conf_menu_user);
        mSettingContentLayout.removeAllViews();
        if (mConfUserLayout != null && mConfUserLayout.getParent() != null) {
            ((ViewGroup) mConfUserLayout.getParent()).removeAllViews();
        }
        if (mConfUserLayout == null || mConfUserLayout.getParent() != null) {
            mConfUserLayout = new ConfUserLayout(getActivity(), mHandler);
        }
        mConfUserLayout.onResume(devName);
        mSettingContentLayout.addView(mConfUserLayout);
    }

    private void showConfUserEditLayout(Bundle data) {
        // "position" indexes into the serialized "user_list"; an index outside the list makes get
        // throw IndexOutOfBoundsException.
        final int mCurrPosition = data.getInt("position");
        ArrayList<ConfUserData> mConfUserDatas = (ArrayList<ConfUserData>) data
                .getSerializable("user_list");
        final ConfUserData mConfUserData = mConfUserDatas.get(mCurrPosition);
        // The stored user name is converted with AppUtil.byteToUTF8Str and shown as the second
        // part of the head title.
        final String userName = AppUtil.byteToUTF8Str(mConfUserData.getUserName());
        mSettingHeadbar.setHeadTitle(R.string.conf_menu_user_edit, userName);
        mSettingContentLayout.removeAllViews();
        if (mConfUserEditLayout != null && mConfUserEditLayout.getParent() != null) {
            ((ViewGroup) mConfUserEditLayout.getParent()).removeAllViews();
        }
        if (mConfUserEditLayout == null || mConfUserEditLayout.getParent() != null) {
            mConfUserEditLayout = new ConfUserEditLayout(getActivity(), mHandler);
        }

        // The whole bundle goes to the page, so it gets the same position and user list.
        mConfUserEditLayout.onResume(data);
        mSettingContentLayout.addView(mConfUserEditLayout);
    }

    private void changePasswordInConfUserEditLayout(String passwd) {
        if (null != mConfUserEditLayout) {
            // The new password is passed as both arguments of changePassword.
            mConfUserEditLayout.changePassword(passwd, passwd);
        }
    }

    /****************** Alarm Setting **************************** */
    private void showRemoteSetAlarmtypeLayout(String devName) {
        // Stored so back from the alarm type page, which is listed with the configuration
        // sub-pages, reopens configuration for this device.
        mCurrDevName = devName;
       mSettingHeadbar.setHeadTitle(R.string.remote_io_setting);
       mSettingContentLayout.removeAllViews();
       if (mRemoteSetAlarmTypeLayout != null
               && mRemoteSetAlarmTypeLayout.getParent() != null) {
           ((ViewGroup) mRemoteSetAlarmTypeLayout.getParent()).removeAllViews();
       }
       if (mRemoteSetAlarmTypeLayout == null
               || mRemoteSetAlarmTypeLayout.getParent() != null) {
           mRemoteSetAlarmTypeLayout = new RemoteSettingAlarmTypeLayout(
                   getActivity(), mHandler);
       }
       mRemoteSetAlarmTypeLayout.onResume(devName);
       mSettingContentLayout.addView(mRemoteSetAlarmTypeLayout);
    }
    /****************** Alarm Setting **************************** */

    /****************** Remote Setting **************************** */
    private void showRemoteSettingConfig(String devName) {
        // Stores the device so back navigation can return to this device's pages.
        mCurrDevName = devName;
        if (null != mSettingDeviceLinearLayout) {
            mSettingDeviceLinearLayout.setAddDevHandlerNull();
        }
        mSettingHeadbar.setHeadTitle(R.string.setting_alarmout);
        mSettingContentLayout.removeAllViews();
        if (mRemoteSettingConfigLayout != null && mRemoteSettingConfigLayout.getParent() != null) {
            ((ViewGroup) mRemoteSettingConfigLayout.getParent()).removeAllViews();
        }
        if (mRemoteSettingConfigLayout == null || mRemoteSettingConfigLayout.getParent() != null) {
            mRemoteSettingConfigLayout = new RemoteSettingConfigurationLayout(getActivity(),
                    mHandler);
        }
        // The name goes in under the "devicename" key that the handler's messages also use,
        // because this page's onResume takes a Bundle.
        Bundle data = new Bundle();
        data.putString("devicename", devName);
        mRemoteSettingConfigLayout.onResume(data);
        mSettingContentLayout.addView(mRemoteSettingConfigLayout);
    }
    /****************** Remote Setting **************************** */

}
