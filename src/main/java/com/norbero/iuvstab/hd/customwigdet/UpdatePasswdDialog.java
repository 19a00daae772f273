/*
 * A dialog that takes a new password typed twice, checks it, and then either forwards it to the
 * caller or resets it on a device before closing. The short constructor sets user-edit mode, where
 * OK only hands the password to the caller's Handler. The device constructor keeps device,
 * channel, count and position values; OK then calls SCDevice.resetUserPassword on a worker thread,
 * and those values are echoed back in the success message. Outcomes reach the caller as messages
 * on mHandler. Internal ProcessHandler messages then dismiss the dialog or show a failure text on
 * the thread that built it.
 */
package com.norbero.iuvstab.hd.customwigdet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.network.SCDevice;

import java.lang.ref.WeakReference;

public class UpdatePasswdDialog extends Dialog {
    
    private static final String TAG = UpdatePasswdDialog.class.getSimpleName();
    private EditText mPasswdEditText;
    private EditText mCheckPasswordEditText;
    private Button mCancelBtn;
    private Button mOkBtn;
    private Context mContext;
    private Handler mHandler;
    private TextView mShowErrorTextView;
    /**
     * Sent as arg1 of the Cancel message when count is 1, and put in the success bundle of the
     * device path.
     */
    private int position;
    /**
     * True only through the user-edit constructor. It makes OK forward the password instead of
     * calling the device.
     */
    private boolean isUserEdit = false;
    /**
     * Takes 302 and 304 from the worker thread, so view changes run on the thread that built the
     * dialog rather than on the worker.
     */
    private Handler localHandler;
    private int deviceId;
    private int channel;
    private int count;
    private String deviceName;
    private boolean isNotOnlyShowTime;
    
    /**
     * Constructor for the device path; isUserEdit stays false. The context must be an Activity
     * because it is cast to one below to read the display size.
     */
    public UpdatePasswdDialog(Context context, int deviceId, String deviceName, int channel,
            int count,
            int position, boolean isNotOnlyShowTime, Handler handler) {
        super(context, R.style.updatepasswdDialog);
        mContext = context;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.channel = channel;
        this.position = position;
        this.count = count;
        this.isNotOnlyShowTime = isNotOnlyShowTime;
        mHandler = handler;
        setContentView(R.layout.update_passwd_dialog);
        // Handler's no-argument constructor binds to the current thread's Looper, so the dialog
        // must be built on a thread that has one, normally the UI thread.
        localHandler = new ProcessHandler(this);
        initView();
        // Touches outside the window do not close the dialog, so the user has to answer through
        // the buttons, which send the caller its message.
        this.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = this.getWindow()
                .getAttributes();
        Display display = ((Activity) context).getWindowManager()
                .getDefaultDisplay();
        // Width is 60% of the display width, truncated to an int: a 1280 px wide display gives 768
        // px. Height wraps the content.
        lp.width = (int) (display.getWidth() * 0.6);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.getWindow().setAttributes(lp);
    }
    
    /**
     * Constructor for user-edit mode. deviceId, channel, count and position keep their defaults of
     * 0, so Cancel here always sends the empty 134 message.
     */
    public UpdatePasswdDialog(Context context, boolean isUserEdit, Handler handler) {
        super(context, R.style.updatepasswdDialog);
        mContext = context;
        mHandler = handler;
        this.isUserEdit = isUserEdit;
        setContentView(R.layout.update_passwd_dialog);
        localHandler = new ProcessHandler(this);
        initView();
        this.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = this.getWindow()
                .getAttributes();
        Display display = ((Activity) context).getWindowManager()
                .getDefaultDisplay();
        lp.width = (int) (display.getWidth() * 0.6);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.getWindow().setAttributes(lp);
    }
    
    @Override
    public void show() {
        super.show();
    }
    
    private void initView() {
        mPasswdEditText = (EditText) findViewById(R.id.update_password);
        mCheckPasswordEditText = (EditText) findViewById(R.id.update_check_password);
        // Both fields refuse input past eight characters, which matches the upper bound of the
        // length checks in the OK handler.
        mPasswdEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
        mCheckPasswordEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
        mShowErrorTextView = (TextView) findViewById(R.id.show_error);
        mShowErrorTextView.setVisibility(View.GONE);
        mOkBtn = (Button) findViewById(R.id.updatepasswd_ok);
        mCancelBtn = (Button) findViewById(R.id.updatepasswd_cancel);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Cancel sends 135 with position in arg1 when count is exactly 1, and 134
                // otherwise. It dismisses the dialog even when no caller handler was given.
                if (mHandler != null) {
                    if (count == 1) {
                        Message message = mHandler.obtainMessage();
                        message.what = 135;
                        message.arg1 = position;
                        mHandler.sendMessage(message);
                    } else {
                        mHandler.sendEmptyMessage(134);
                    }
                }
                dismiss();
            }
        });
        mOkBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                final String passwd = mPasswdEditText.getText().toString();
                final String checkPasswd = mCheckPasswordEditText.getText().toString();
                
                // The first check rejects an empty field, or one fixed literal in the first field,
                // using the empty-password message. The checks run in order and stop at the first
                // failure.
                if (passwd == null
                        || passwd.equals("")
                        || passwd.equalsIgnoreCase("00000000")
                        || checkPasswd == null
                        || checkPasswd.equals("")) {
                    mShowErrorTextView.setText(R.string.device_password_null);
                    mShowErrorTextView.setVisibility(View.VISIBLE);
                } else if (mPasswdEditText != null
                        && (mPasswdEditText.length() < 5 || mPasswdEditText.length() > 8)) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(mContext.getString(R.string.limit_password_length_before))
                            .append(5).append("~").append(8)
                            .append(mContext.getString(R.string.limit_password_length_after));
                    mShowErrorTextView.setText(sb.toString());
                    mShowErrorTextView.setVisibility(View.VISIBLE);
                } else if (mCheckPasswordEditText != null
                        && (mCheckPasswordEditText.length() < 5 || mCheckPasswordEditText.length() > 8)) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(mContext.getString(R.string.limit_password_length_before))
                            .append(5).append("~").append(8)
                            .append(mContext.getString(R.string.limit_password_length_after));
                    mShowErrorTextView.setText(sb.toString());
                    mShowErrorTextView.setVisibility(View.VISIBLE);
                } else if (!passwd.equals(checkPasswd)) {
                    mShowErrorTextView.setText(R.string.password_not_match);
                    mShowErrorTextView.setVisibility(View.VISIBLE);
                } else {
                    // User-edit path: the caller gets 136 with just "passwd", then 304 closes the
                    // dialog. No device call is made.
                    if (isUserEdit) {
                        if (mHandler != null) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = 136;
                            Bundle bundle = new Bundle();
                            bundle.putString("passwd", passwd);
                            msg.setData(bundle);
                            mHandler.sendMessage(msg);
                        }
                        if (localHandler != null) {
                            localHandler
                                    .sendEmptyMessage(304);
                        }
                    } else {
                        
                        // The device call runs off the UI thread. The thread touches no views; it
                        // reports through the two handlers instead.
                        new Thread() {
                            public void run() {
                                int res = SCDevice.getInstance().resetUserPassword(deviceId,
                                        checkPasswd);
                                // A result of 0 sends 136 with the password and every stored
                                // device field, then closes the dialog. Any other value sends 302,
                                // which shows the failure text and leaves the dialog open for
                                // another try.
                                if (res == 0) {
                                    if (mHandler != null) {
                                        Message msg = mHandler.obtainMessage();
                                        msg.what = 136;
                                        Bundle bundle = new Bundle();
                                        bundle.putString("passwd", passwd);
                                        bundle.putString("deviceName", deviceName);
                                        bundle.putInt("channel", channel);
                                        bundle.putInt("count", count);
                                        bundle.putInt("position", position);
                                        bundle.putBoolean("isNotOnlyShowTime", isNotOnlyShowTime);
                                        msg.setData(bundle);
                                        mHandler.sendMessage(msg);
                                    }
                                    if (localHandler != null) {
                                        localHandler
                                                .sendEmptyMessage(304);
                                    }
                                } else {
                                    if (localHandler != null) {
                                        localHandler
                                                .sendEmptyMessage(302);
                                    }
                                }
                            };
                        }.start();
                    }
                }
            }
        });
        
    }
    
    /**
     * Holds the dialog weakly, so a queued message does not keep it alive. If the dialog has
     * already been collected, the message is ignored.
     */
    static class ProcessHandler extends Handler {
        
        WeakReference<UpdatePasswdDialog> mWeakReference;
        
        public ProcessHandler(UpdatePasswdDialog updatePasswdDialog) {
            mWeakReference = new WeakReference<UpdatePasswdDialog>(updatePasswdDialog);
        }
        
        @Override
        public void handleMessage(Message msg) {
            UpdatePasswdDialog mUpdatePasswdDialog = mWeakReference.get();
            if (mUpdatePasswdDialog != null) {
                switch (msg.what) {
                    // Shows the reset-failure text and keeps the dialog open.
                    case 302:
                        mUpdatePasswdDialog.mShowErrorTextView
                                .setText(R.string.reset_password_fail);
                        mUpdatePasswdDialog.mShowErrorTextView.setVisibility(View.VISIBLE);
                        break;
                    case 304:
                        mUpdatePasswdDialog.dismiss();
                        break;
                    // Codes other than 302 and 304 are ignored.
                    default:
                        break;
                }
            }
        }
    }
}
