/*
 * Image button that reports presses to one RepeatListener, passing itself as the view: a
 * touch-down calls onRepeat with isClose false, and a touch-up calls it with true. Other actions,
 * such as a cancel, send no callback, and every event still goes on to the normal ImageButton
 * handling.
 */
package com.norbero.iuvstab.customwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;

public class RepeatingImageButton extends ImageButton 
{
  private static final String TAG = RepeatingImageButton.class.getSimpleName();
  			
  public interface RepeatListener
  	{
  		void onRepeat(ImageView view,boolean isClose);
  	}
  			
  private RepeatListener mListener;
  			
  public RepeatingImageButton(Context context)
  	{
  		super(context);
  	}
  			
  public RepeatingImageButton(Context context,AttributeSet attrs)
  	{
  		super(context,attrs);
  		// Only the XML-inflation constructor makes the button focusable and long-clickable; the
  		// other two keep the defaults.
  		setFocusable(true);
  		setLongClickable(true);
  	}
  			
  public RepeatingImageButton(Context context,AttributeSet attrs,int defStyle)
  	{
  		super(context,attrs,defStyle);
  	}
  			
  public void setRepeatListener(RepeatListener listener)
  	{
  		mListener=listener;
  	}
  			
  @Override
  public boolean onTouchEvent(MotionEvent event)
  	{
  		if(event.getAction() == MotionEvent.ACTION_UP)
  		{
  		  doRepeat(true);
  		}
  		else if(event.getAction() == MotionEvent.ACTION_DOWN)
  		{
  			doRepeat(false);
  		}
  		
  		return super.onTouchEvent(event);
  	}
  			
  private void doRepeat(boolean isClose)
  	{
  		  // With no listener set, presses are dropped.
  		  if(mListener != null)
  		  {
  				mListener.onRepeat(this,isClose);
  		  }
  	}
}
