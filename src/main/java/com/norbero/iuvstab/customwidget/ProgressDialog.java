/*
 * Builds its content in the constructor, and callers can only change or hide the message line.
 */
package com.norbero.iuvstab.customwidget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.norbero.iuvstab.R;

/**
 * A modal spinner with a message, shown while files are deleted or the app exits. Not cancelable:
 * the caller dismisses it when the work is done.
 */
public class ProgressDialog extends Dialog {

	private TextView mMsgText;

	public ProgressDialog(Context context) {
		super(context, R.style.updatepasswdDialog);
		setContentView(R.layout.progress_dialog);
		setCancelable(false);
		mMsgText = (TextView) findViewById(R.id.showmsg);
	}

	/**
	 * 0 means no text.
	 */
	public void setMsgText(int resId) {
		// 0 is never a valid resource id. Hiding the text view collapses its space, so the spinner
		// stands alone.
		if (resId == 0) {
			mMsgText.setText("");
			mMsgText.setVisibility(View.GONE);
		} else {
			mMsgText.setText(resId);
			mMsgText.setVisibility(View.VISIBLE);
		}
	}
}
