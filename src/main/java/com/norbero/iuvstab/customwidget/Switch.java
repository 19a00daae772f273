/*
 * Adds nothing to the platform switch beyond the XML constructor, so layouts can use it under this
 * package's name.
 */
package com.norbero.iuvstab.customwidget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * On/off switch of the alarm push and alarm-out rows (the platform switch).
 */
public class Switch extends android.widget.Switch {
	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
