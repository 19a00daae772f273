/*
 * Sets up a platform NumberPicker in its constructor, so every instance inflated from XML behaves
 * as a single digit.
 */
package com.norbero.iuvstab.customwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * One digit (0..9, wrapping) of the three-digit PTZ preset number. Its digits change only through
 * the picker, never through the keyboard.
 */
public class CustomNumberPicker extends NumberPicker {

	public CustomNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMinValue(0);
		setMaxValue(9);
		setWrapSelectorWheel(true);
		// Blocking descendant focus stops the picker's inner text field from taking focus.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
	}
}
