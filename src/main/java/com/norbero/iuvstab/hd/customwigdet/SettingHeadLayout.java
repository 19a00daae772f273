/*
 * Title bar for settings screens that inflates its own layout into itself and exposes the title
 * text and the left and right buttons. setHeadTitle maps a string resource id to a title plus the
 * visibility, and sometimes the text, of the two buttons, and records the id so that
 * getHeadTitleId can report which screen the bar currently shows.
 */
package com.norbero.iuvstab.hd.customwigdet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbero.iuvstab.R;

/**
 * 设置首行bar控件
 */
public class SettingHeadLayout extends RelativeLayout {
	/**
	 * 标题栏中间的文字
	 */
	public TextView settingHeadTitle;
	/**
	 * 标题栏左侧按钮
	 */
	public Button gobackDeviceBtn;
	/**
	 * 标题栏右侧按钮
	 */
	public Button actionBtn;

	/**
	 * Last id passed to either setHeadTitle, recorded even when no case matches it.
	 */
	private int titleId;
	

	public SettingHeadLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attachToRoot is true, so the inflated children become children of this layout and can be
		// found on this view directly.
		LayoutInflater.from(context).inflate(R.layout.setting_head_bar, this,
				true);
		gobackDeviceBtn = (Button) this.findViewById(R.id.goback_device_btn);
		actionBtn = (Button) this.findViewById(R.id.action_btn);
		settingHeadTitle = (TextView) this
				.findViewById(R.id.setting_head_title);
	}

	public SettingHeadLayout(Context context) {
		// Passes null attributes, so no XML attributes are applied.
		this(context, null);
	}


	/**
	 * 设置标题
	 * 
	 * @param id
	 *            标题对应的string.xml中的引用
	 */
	public void setHeadTitle(int id) {
		titleId = id;
		// Switching on R.string values needs them to be compile-time constants, as in an
		// application module. Button texts are set only in some cases, and other cases keep the
		// text from the previous call. For example, after edit_device sets the back button to
		// cancel, conf_menu_info still shows cancel.
		switch (id) {
		// Top-level screens such as device selection, alarm, help, local config and favorites hide
		// both buttons; most configuration pages show only the back button.
		case R.string.menu_sel_deivce_title:
			settingHeadTitle.setText(R.string.menu_sel_deivce_title);
			gobackDeviceBtn.setVisibility(View.GONE);
			actionBtn.setVisibility(View.GONE);
			break;
		case R.string.menu_device_title:
			settingHeadTitle.setText(R.string.menu_device_title);
			gobackDeviceBtn.setVisibility(View.GONE);
			actionBtn.setVisibility(View.VISIBLE);
			// The device list hides back and shows the action button relabelled as add.
			actionBtn.setText(R.string.login_add);
			break;
		case R.string.menu_config_title:
			settingHeadTitle.setText(R.string.menu_config_title);
			gobackDeviceBtn.setVisibility(View.VISIBLE);
			actionBtn.setVisibility(View.GONE);
			break;
		case R.string.menu_copy_title:
			settingHeadTitle.setText(R.string.menu_copy_title);
			gobackDeviceBtn.setVisibility(View.VISIBLE);
			actionBtn.setVisibility(View.VISIBLE);
			// The copy screen shows both buttons, with the action button labelled for copying.
			actionBtn.setText(R.string.conf_copy_btn_text);
			break;
		case R.string.remote_io_setting:
			settingHeadTitle.setText(R.string.remote_io_setting);
			gobackDeviceBtn.setVisibility(View.VISIBLE);
			actionBtn.setVisibility(View.GONE);
			break;
		case R.string.menu_alarm_title:
			settingHeadTitle.setText(R.string.menu_alarm_title);
			gobackDeviceBtn.setVisibility(View.GONE);
			actionBtn.setVisibility(View.GONE);
			break;
		case R.string.menu_alarmoutsetting_title:
			settingHeadTitle.setText(R.string.menu_alarmoutsetting_title);
			gobackDeviceBtn.setVisibility(View.GONE);
			actionBtn.setVisibility(View.GONE);
			break;
		case R.string.menu_help_title:
			settingHeadTitle.setText(R.string.menu_help_title);
			gobackDeviceBtn.setVisibility(View.GONE);
			actionBtn.setVisibility(View.GONE);
			break;
		case R.string.menu_about_title:
			settingHeadTitle.setText(R.string.menu_about_title);
			gobackDeviceBtn.setVisibility(View.VISIBLE);
			// About and privacy policy put the back text back to goback_btn_txt, undoing the
			// cancel label that login or device editing leaves behind.
			gobackDeviceBtn.setText(R.string.goback_btn_txt);
			actionBtn.setVisibility(View.GONE);
			break;
		case R.string.menu_PrivacyPolicy_title:
			settingHeadTitle.setText(R.string.menu_PrivacyPolicy_title);
			gobackDeviceBtn.setVisibility(View.VISIBLE);
			gobackDeviceBtn.setText(R.string.goback_btn_txt);
			actionBtn.setVisibility(View.GONE);
			break;
		case R.string.conf_menu_info:
			settingHeadTitle.setText(R.string.conf_menu_info);
			gobackDeviceBtn.setVisibility(View.VISIBLE);
			actionBtn.setVisibility(View.GONE);
			break;
		case R.string.conf_menu_live:
			settingHeadTitle.setText(R.string.conf_menu_live);
			gobackDeviceBtn.setVisibility(View.VISIBLE);
			actionBtn.setVisibility(View.GONE);
			break;
		case R.string.conf_menu_substream:
			settingHeadTitle.setText(R.string.conf_menu_substream);
			gobackDeviceBtn.setVisibility(View.VISIBLE);
			actionBtn.setVisibility(View.GONE);
			break;
		case R.string.conf_menu_mainstream:
			settingHeadTitle.setText(R.string.conf_menu_mainstream);
			gobackDeviceBtn.setVisibility(View.VISIBLE);
			actionBtn.setVisibility(View.GONE);
			break;
		case R.string.conf_menu_schedule:
			settingHeadTitle.setText(R.string.conf_menu_schedule);
			gobackDeviceBtn.setVisibility(View.VISIBLE);
			actionBtn.setVisibility(View.GONE);
			break;
		case R.string.conf_menu_network:
			settingHeadTitle.setText(R.string.conf_menu_network);
			gobackDeviceBtn.setVisibility(View.VISIBLE);
			actionBtn.setVisibility(View.GONE);
			break;
		case R.string.conf_menu_user:
			settingHeadTitle.setText(R.string.conf_menu_user);
			gobackDeviceBtn.setVisibility(View.VISIBLE);
			actionBtn.setVisibility(View.GONE);
			break;
		case R.string.setting_local_config:
			settingHeadTitle.setText(R.string.setting_local_config);
			gobackDeviceBtn.setVisibility(View.GONE);
			actionBtn.setVisibility(View.GONE);
			break;
		case R.string.setting_favorites:
			settingHeadTitle.setText(R.string.setting_favorites);
			gobackDeviceBtn.setVisibility(View.GONE);
			actionBtn.setVisibility(View.GONE);
			break;
		case R.string.setting_alarmout:
			settingHeadTitle.setText(R.string.setting_alarmout);
			gobackDeviceBtn.setVisibility(View.VISIBLE);
			actionBtn.setVisibility(View.GONE);
			break;
		case R.string.login_headTitle:
			settingHeadTitle.setText(R.string.login_headTitle);
			gobackDeviceBtn.setVisibility(View.VISIBLE);
			actionBtn.setVisibility(View.VISIBLE);
			// Login and device editing are the only cases that show both buttons as a save and
			// cancel pair.
			actionBtn.setText(R.string.save);
			gobackDeviceBtn.setText(R.string.cancel);
			break;
		case R.string.favorites_channel:
			settingHeadTitle.setText(R.string.favorites_channel);
			gobackDeviceBtn.setVisibility(View.VISIBLE);
			actionBtn.setVisibility(View.GONE);
			break;
		case R.string.edit_device:
			settingHeadTitle.setText(R.string.edit_device);
			gobackDeviceBtn.setVisibility(View.VISIBLE);
			actionBtn.setVisibility(View.VISIBLE);
			actionBtn.setText(R.string.save);
			gobackDeviceBtn.setText(R.string.cancel);
			break;
		// An unmatched id changes nothing on screen, yet titleId already holds it.
		default:
			break;
		}
	}

	/**
	 * @param id
	 *            标题对应的string.xml中的引用
	 * @param title
	 *            当前用户名称
	 */
	public void setHeadTitle(int id, String title) {
		titleId = id;
		// Only the user-edit id is handled here; its title is the given user name text rather than
		// a resource, and any other id just updates titleId.
		switch (id) {
		case R.string.conf_menu_user_edit:
			settingHeadTitle.setText(title);
			gobackDeviceBtn.setVisibility(View.VISIBLE);
			actionBtn.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * 返回标题栏ID
	 * 
	 * @return 标题栏ID
	 */
	public int getHeadTitleId() {
		// Returns whatever id was passed last, matched or not; 0 before any call.
		return titleId;
	}
}
