/*
 * Password field with an eye icon drawn as the right compound drawable: lifting a finger over that
 * icon switches between masked and plain text and swaps the icon. isShowPwdNow holds the current
 * state, and the hide icon, meaning masked, is the starting one.
 */
package com.norbero.iuvstab.hd.customwigdet;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.norbero.iuvstab.R;

public class ShowPswEditText extends EditText implements View.OnFocusChangeListener{


	private boolean isShowPwdNow = false;

	private Drawable mShowPwdDrawable;
	private Drawable mHidePwdDrawable;
	
	public ShowPswEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ShowPswEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ShowPswEditText(Context context) {
		this(context, null);
	}
	
	private void init(){

		mShowPwdDrawable = getResources().getDrawable(R.drawable.show_password);
		mHidePwdDrawable = getResources().getDrawable(R.drawable.hide_password);
		
		// Bounds are required because setCompoundDrawables, unlike the intrinsic-bounds variant,
		// draws with the bounds already set on each drawable.
		mShowPwdDrawable.setBounds(0, 0, mShowPwdDrawable.getIntrinsicWidth(), mShowPwdDrawable.getIntrinsicHeight());
		mHidePwdDrawable.setBounds(0, 0, mHidePwdDrawable.getIntrinsicWidth(), mHidePwdDrawable.getIntrinsicHeight());
		
		//默认设置隐藏图标，即密码不显示
		setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], mHidePwdDrawable, getCompoundDrawables()[3]);
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if(event.getAction() == MotionEvent.ACTION_UP){
			//检测是否有想要操作的小图标
			if(getCompoundDrawables()[2] != null){
				// The icon lies between the total right padding and the plain right padding. With
				// a 400-wide field, padding 10 and total right padding 58, taps where 342 < x <
				// 390 toggle.
				boolean isInnerWidth = (event.getX() > ( getWidth() - getTotalPaddingRight()))
				                &&(event.getX() < (getWidth() - getPaddingRight()));
			
				if(isInnerWidth){
					//切换图标
					if(isShowPwdNow){
						setTransformationMethod(PasswordTransformationMethod.getInstance());                         
		            }else{
		            	setTransformationMethod(HideReturnsTransformationMethod.getInstance()); 
		            }
					
					// The icon is chosen from the state before the flip: previously shown switches
					// to the hide icon.
					changeShowPwdIconStatue(isShowPwdNow);
					isShowPwdNow = !isShowPwdNow;
				}
			}
		}
		
		// The event still reaches EditText, so cursor placement and the keyboard work as usual on
		// icon taps.
		return super.onTouchEvent(event);
	}

	
	protected void changeShowPwdIconStatue(boolean isShow){
		Drawable rightDrawable = isShow ? mHidePwdDrawable: mShowPwdDrawable;
		this.setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], rightDrawable, getCompoundDrawables()[3]);
	}
	
	
	/**
	 * 是否使用图标
	 */
	public void setIsUseShowPwdBtn(boolean isUseShowPwdBtn){
		// Removing the right drawable also stops toggling, since onTouchEvent tests for it;
		// passing true does not put the icon back.
		if(!isUseShowPwdBtn){
			setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], null, getCompoundDrawables()[3]);
		}
	}

}
