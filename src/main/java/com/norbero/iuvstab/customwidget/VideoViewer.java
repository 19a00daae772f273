/*
 * Video tile that stacks a GL surface, a channel label, a no-video image and an inflated loading
 * spinner over a selectable background. Callers move it through states: loadingRefresh shows the
 * label and spinner, playRefresh keeps the label and drops the spinner, stopRefresh brings back
 * the no-video image, and draw shows the surface and renders a frame. isPause records whether
 * mGLView is paused, so onPause and onResume are each called only on a change. The three refresh
 * methods end with the surface hidden; only draw leaves it visible.
 */
package com.norbero.iuvstab.customwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbero.iuvstab.R;

public class VideoViewer extends LinearLayout 
{
  private static final String TAG = VideoViewer.class.getSimpleName();

  private OpenGLSurfaceView    mGLView   = null;
  private LinearLayout.LayoutParams  inLayoutParam = null;
  private LinearLayout.LayoutParams  outLayoutParam = null;
  private LinearLayout         loadingProgressBar    = null;
  private boolean              isShowProgressBar = false;
  /**
   * True after mGLView.onPause until a matching onResume; it starts false, so the first refresh
   * call always pauses the surface.
   */
  private boolean              isPause = false;
  private ViewGroup.LayoutParams loadingProgressBarLayoutParam = null;
  private LinearLayout viewBackgroundLayout = null;
  private CustomRelativeLayout videoSelectBg;
  private ImageView noVideoView; 
  private TextView channelTextView;
  
  public VideoViewer(Context context) 
  {
    this(context, null);
  }

  public VideoViewer(Context context, AttributeSet attrs) 
  {
    super(context, attrs);
    
    LayoutInflater.from(context).inflate(R.layout.videoviewer, this, true);
    
    // Only outLayoutParam is resized, by setBgWidthHeight for the popup case; inLayoutParam always
    // stays fill-parent.
    outLayoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    inLayoutParam  = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    
    videoSelectBg = (CustomRelativeLayout)findViewById(R.id.video_select_bg);
    
    mGLView = (OpenGLSurfaceView)findViewById(R.id.video_view);
    mGLView.setBackgroundResource(R.color.transparent);
    mGLView.setVisibility(View.GONE);
    viewBackgroundLayout = (LinearLayout)findViewById(R.id.videoview_bg);
    channelTextView = (TextView)findViewById(R.id.channel_info);
    noVideoView = (ImageView)findViewById(R.id.novideo_view);
    
    // Inflated with no parent so it can be attached to and removed from videoSelectBg on demand;
    // its getParent then tells whether it is showing.
    loadingProgressBar = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.circle_progress, null);						      
    loadingProgressBarLayoutParam = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
    
    channelTextView.setVisibility(View.GONE);
    noVideoView.setVisibility(View.VISIBLE);
    
  }
  
  public void setBgWidthHeight(int width, int height, boolean isPopup)
  {
    // Popup: the background takes the given pixel size, e.g. 320 by 240; otherwise it fills its
    // parent and width and height are ignored.
    if(isPopup)
    {
      outLayoutParam.width  = width;
      outLayoutParam.height = height;
      viewBackgroundLayout.setLayoutParams(outLayoutParam);
    }
    else
    {
      viewBackgroundLayout.setLayoutParams(inLayoutParam);
    }
  }
  
  public void setBgColor(boolean isDefaultBGColor)
  {
    if(isDefaultBGColor)
      videoSelectBg.setSelect(false);
    else
      videoSelectBg.setSelect(true);
  }
  
  /**
   * Makes the surface visible, resumes it if paused, and hands it the clear flag and source; every
   * caller pauses and hides it again afterwards.
   */
  private void setGLSurfaceView(int dvrId, int channel, boolean isClean)
  {
	  
    if(mGLView != null)
    {
      mGLView.setVisibility(View.VISIBLE);
      if(isPause)
      {
        isPause = false;
        mGLView.onResume();
      }
      
      mGLView.setClearFlag(isClean);
      mGLView.setRenderDevice(dvrId, channel);
    }
  }
  
  public boolean isShowProgressBar()
  {
    return isShowProgressBar;
  }
  
  private void addProgress()
  {
    // The parent check keeps the spinner from being added twice, since addView throws for a child
    // that already has a parent.
    if(loadingProgressBar != null && loadingProgressBar.getParent() == null)
    {
      videoSelectBg.addView(loadingProgressBar, loadingProgressBarLayoutParam);
      isShowProgressBar = true;
    }
       
  }
  
  private void removeProgress()
  {
      if((loadingProgressBar != null) && loadingProgressBar.getParent() != null)
      {
        videoSelectBg.removeView(loadingProgressBar);
        isShowProgressBar = false;
      }
  }

  public void loadingRefresh(int dvrId, int channel, String channelInfo)
  {
	  videoSelectBg.setBGColor(false);   
    setBgWidthHeight(0, 0, false);
    noVideoView.setVisibility(View.GONE);
    channelTextView.setVisibility(View.VISIBLE);
    channelTextView.setText(channelInfo);
    // A -1 id or channel skips choosing a source, so the surface keeps its previous one.
    if(dvrId != -1 && channel != -1)
         setGLSurfaceView(dvrId, channel, true);
    
    // The surface is paused before it is hidden, so no rendering runs while the spinner shows.
    if (!isPause) 
    {
      isPause = true;
      mGLView.onPause();
    }
    
    mGLView.setVisibility(View.GONE);
    addProgress();
  }
  
  public void playRefresh(int dvrId, int channel, String channelInfo)
  {
	  videoSelectBg.setBGColor(false);
    noVideoView.setVisibility(View.GONE);
    channelTextView.setVisibility(View.VISIBLE);
    channelTextView.setText(channelInfo);
    if(dvrId != -1 && channel != -1)
    {
       setGLSurfaceView(dvrId, channel, false);
    }
    
    if (!isPause) 
    {
      isPause = true;
      mGLView.onPause();
    }
    
    mGLView.setVisibility(View.GONE);
    
    removeProgress();
  }
  
  public void stopRefresh(int dvrId, int channel)
  {
	  videoSelectBg.setBGColor(false);
    if(dvrId != -1 && channel != -1)
      setGLSurfaceView(dvrId, channel, true);
    
    // Unlike the other refresh methods, this one also blanks the label and shows the no-video
    // image, returning the tile to the look it has after construction.
    removeProgress();
    
    if (!isPause) 
    {
      isPause = true;
      mGLView.onPause();
    }
    
    mGLView.setVisibility(View.GONE);
    channelTextView.setVisibility(View.GONE);
    channelTextView.setText("");
    noVideoView.setVisibility(View.VISIBLE);
  }

  /**
   * Drops the spinner first, then shows and resumes the surface and asks it for one frame through
   * DrawFrame.
   */
  public void draw()
  {
	  videoSelectBg.setBGColor(false);
    removeProgress();
    
    if(mGLView != null)
    {
      mGLView.setVisibility(View.VISIBLE);
      if(isPause)
      {
        isPause = false;
        mGLView.onResume();
      }
      mGLView.DrawFrame();
    }
  }
  
  public OpenGLSurfaceView getGLView()
  {
	  return mGLView;
  }
  
}
