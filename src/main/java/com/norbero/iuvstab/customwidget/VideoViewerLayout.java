/*
 * Frame that holds one VideoViewer plus an overlay image inside mFrameLayout. pushVideoViewer adds
 * the viewer (the inflated one or a supplied one) and then the overlay, so the image lies on top;
 * popVideoViewer removes both, so the viewer can be attached elsewhere. videoViewerDraw draws only
 * while the viewer is attached.
 */
package com.norbero.iuvstab.customwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norbero.iuvstab.R;

public class VideoViewerLayout extends FrameLayout 
{
  private static final String TAG = VideoViewerLayout.class.getSimpleName();
  public  VideoViewer         videoViewer  = null;
  public  FrameLayout         mFrameLayout = null;
  private ImageView showImageView = null;
  private FrameLayout.LayoutParams tableLayoutParam;
  
  public VideoViewerLayout(Context context) 
  {
    this(context, null);
  }

  public VideoViewerLayout(Context context, AttributeSet attrs) 
  {
    super(context, attrs);
    
    LayoutInflater.from(context).inflate(R.layout.videoviewer_layout, this, true);
    
    videoViewer = (VideoViewer) findViewById(R.id.videoviewer_layout);
    mFrameLayout = (FrameLayout)findViewById(R.id.vlayout_framelayout);
    tableLayoutParam = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
    showImageView = (ImageView)findViewById(R.id.show_image);
  }
  
  public void setBgColor(boolean isDefaultBGColor)
  {
    videoViewer.setBgColor(isDefaultBGColor);
  }
  
  public void pushVideoViewer()
  {
    // Does nothing if the viewer already has a parent; otherwise the viewer is reset to fill its
    // parent before being added.
    if(null != videoViewer && videoViewer.getParent() == null)
    {
      videoViewer.setBgWidthHeight(0, 0, false);
      mFrameLayout.addView(videoViewer, tableLayoutParam);
      mFrameLayout.addView(showImageView,tableLayoutParam);
    }
  }
  
  public void pushVideoViewer(VideoViewer vv)
  {
    // The held viewer is replaced only if vv is detached; otherwise the old viewer stays.
    if(null != vv && vv.getParent() == null)
    {
      videoViewer = vv;
      mFrameLayout.addView(vv, tableLayoutParam);
      mFrameLayout.addView(showImageView,tableLayoutParam);
    }
  }
  
  /**
   * Gives the viewer background a fixed pixel size for popup display.
   */
  public void setPopVideoViewer(int width, int height)
  {
    videoViewer.setBgWidthHeight(width, height, true);
  }
  
  public void popVideoViewer()
  {
    mFrameLayout.removeView(videoViewer);
    mFrameLayout.removeView(showImageView);
  }
  
  public VideoViewer getVideoViewer()
  {
    return videoViewer;
  }
  
  public void videoViewerDraw()
  {
    // Skips drawing while the viewer is detached, e.g. after popVideoViewer.
    if((videoViewer != null) && videoViewer.getParent() != null)
    {
      videoViewer.draw();
    }
  }
  
  public ImageView getShowImageView()
  {
    return showImageView;
  }
  
  public void hideImage()
  {
    showImageView.setVisibility(View.GONE);
  }
  
  public void showImage()
  {
    showImageView.setVisibility(View.VISIBLE);
  }
}
