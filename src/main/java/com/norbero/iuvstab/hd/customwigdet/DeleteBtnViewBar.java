/*
 * Horizontal bar that inflates a layout holding a single delete button into itself. It exposes
 * that button and the button's natural width, which is known as soon as the constructor returns.
 */
package com.norbero.iuvstab.hd.customwigdet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norbero.iuvstab.R;

public class DeleteBtnViewBar extends LinearLayout{

	private static final String TAG = DeleteBtnViewBar.class.getSimpleName();
	
    private Context context   = null;

    private int mWidth;
    
    private Button mLiveDelBtn;

    public DeleteBtnViewBar(Context context) {
    	this(context, null);
    }
    
    public DeleteBtnViewBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.delete_bar_framelayout, this, true);
		
		this.context     = context;
    	mLiveDelBtn      = (Button)  findViewById(R.id.live_delete_button);
    	
	    // Measuring with UNSPECIFIED specs of size 0 lets the button take its preferred size
	    // before any layout pass, so getmWidth is valid even before the bar is attached.
	    int w = View.MeasureSpec.makeMeasureSpec(0,
	                                  View.MeasureSpec.UNSPECIFIED);
	    int h = View.MeasureSpec.makeMeasureSpec(0,
	                                  View.MeasureSpec.UNSPECIFIED);
	    mLiveDelBtn.measure(w, h);
	    mWidth = mLiveDelBtn.getMeasuredWidth();
	}

	public int getmWidth() {
		return mWidth;
	}

	public Button getmLiveDelBtn() {
		return mLiveDelBtn;
	}
}
