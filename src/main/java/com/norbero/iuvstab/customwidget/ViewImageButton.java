package com.norbero.iuvstab.customwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ViewImageButton extends ImageButton {
	 private String text = "";
	 private int color = Color.WHITE;  
	 Paint paint = new Paint(); 
	 
	 public ViewImageButton(Context context,AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewImageButton(Context context) {
		super(context);		
	}
	
	public void setText(String text){  
	        this.text = text;  
	    }  
	      
	    public void setColor(int color){  
	        this.color = color;  
	    }  
	/**
	 * The text is painted before super.onDraw, so the button image covers it wherever the image is
	 * opaque. It is in the set colour (white unless set), 24 px, and centred 5 px left of and 3 px below the middle.
	 */
	protected void onDraw(Canvas canvas) {		  		
		   
		   paint.setTextAlign(Paint.Align.CENTER);
		   
		      paint.setColor(color);  
		      paint.setTextSize(24);  
		      paint.setStyle(Paint.Style.FILL);  
		      canvas.drawText(text, getWidth()/2-5, getHeight()/2+3, paint);
		      
		      super.onDraw(canvas);
	}

}
