/*
 * Shows a two-button prompt whose OK action depends on which constructor built it. The int
 * constructors load string resources and, on OK, post a message to the supplied Handler with what
 * set to cmdType and arg1 set to position. The String constructor marks the dialog as an alarm
 * prompt and, on OK, broadcasts an intent carrying the device name, channel and alarm index.
 * Either button dismisses the dialog, and touching outside it does not.
 */
package com.norbero.iuvstab.hd.customwigdet;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.norbero.iuvstab.R;

public class PromptDialog extends Dialog {
    private TextView mTitleTextView;
    private TextView mMsgTextView;
    private Button mOkBtn;
    private Button mCancelBtn;
    private Handler mHandler;
    /**
     * Sent as arg1. Only the first constructor sets it, so the second constructor leaves it at 0.
     */
    private int position;
    private int cmdType;
	/**
	 * Decides whether OK posts a Handler message or sends the broadcast.
	 */
	private boolean isAlarmDialog = false;
	private String mDeviceName;
	private int mChannel;
	private int mIndex;
	private Context mContext;

    /**
     * The Handler is stored by init, not by this constructor.
     */
    public PromptDialog(Context context, int position, Handler mHandler, int title, int msg, int cmdType) {
        super(context, R.style.updatepasswdDialog);
        this.position = position;
        this.cmdType = cmdType;
		isAlarmDialog = false;
		init(context, mHandler, title, msg);
    }
    

	public PromptDialog(Context context, Handler mHandler, int title, int msg, int cmdType) {
        super(context, R.style.updatepasswdDialog);
        this.mHandler = mHandler;
        this.cmdType = cmdType;
		isAlarmDialog = false;
        init(context, mHandler, title, msg);
    }

	/**
	 * Alarm form: no Handler is kept, and the context is kept because OK needs it to send the
	 * broadcast.
	 */
	public PromptDialog(Context context, String title, String msg, String deviceName, int channel, int index) {
		super(context, R.style.updatepasswdDialog);
		mDeviceName = deviceName;
		mChannel = channel;
		mIndex = index;
		isAlarmDialog = true;

		mContext = context;

		init(title, msg);

	}
	
	private void init(String title, String msg) {
		setContentView(R.layout.prompt_dialog);
		initView(title, msg);
		setCanceledOnTouchOutside(false);
		// The window size is changed after setContentView, so the dialog is sized to wrap its
		// content.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		params.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);
	
	}

    private void init(Context context, Handler mHandler, int title, int msg) {
        this.mHandler = mHandler;
        setContentView(R.layout.prompt_dialog);
        initView(title, msg);
        setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    
    }
    
    @Override
    public void show() {
        // Calling show while the dialog is already visible does nothing.
        if(!isShowing()) {
            super.show();
        }
    }

    /**
     * title and msg are string resource ids, so they go to the int overload of setText.
     */
    private void initView(int title, int msg) {
        mTitleTextView = (TextView) findViewById(R.id.prompt_dialog_title);
        mTitleTextView.setText(title);
        mMsgTextView = (TextView)findViewById(R.id.prompt_dialog_msg);
        mMsgTextView.setText(msg);
        initBtn();
    }

	private void initView(String title, String msg) {
		mTitleTextView = (TextView) findViewById(R.id.prompt_dialog_title);
		mTitleTextView.setText(title);
		mMsgTextView = (TextView) findViewById(R.id.prompt_dialog_msg);
		mMsgTextView.setText(msg);
		initBtn();
	}
    
    private void initBtn() {
        mOkBtn = (Button) findViewById(R.id.delete_device_ok);
        mCancelBtn = (Button)findViewById(R.id.delete_device_cancel);
        mCancelBtn.setOnClickListener(new android.view.View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mOkBtn.setOnClickListener(new android.view.View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
				if (!isAlarmDialog) {
					// With no Handler, OK only dismisses the dialog.
					if (mHandler != null) {
						Message msg = mHandler.obtainMessage();
						msg.what = cmdType;
						msg.arg1 = position;
						mHandler.sendMessage(msg);
					}
				}else {
					// The action string and bundle keys must match what the receiver of this
					// broadcast reads.
					Intent intent = new Intent();
					intent.setAction("com.raysharp.intent.action.PLAY_ALARM_VIDEO");
					Bundle bundle = new Bundle();
					bundle.putBoolean("push", true);
					bundle.putString("devicename", mDeviceName);
					bundle.putInt("channel", mChannel);
					bundle.putInt("alarmindex", mIndex);
					intent.putExtras(bundle);
					mContext.sendBroadcast(intent);
				}
                // Runs after either path, so the dialog closes even when no message was sent.
                dismiss();
            }
        });
    }

}
