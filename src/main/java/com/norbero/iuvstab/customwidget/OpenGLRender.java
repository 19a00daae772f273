/*
 * Each frame clears the colour and depth buffers, then asks the shared SCDevice singleton to
 * render the frame for the chosen device id and channel. setRenderDevice picks that source, and
 * onSurfaceCreated runs the device's GL setup.
 */
package com.norbero.iuvstab.customwidget;

import android.opengl.GLES20;

import com.norbero.iuvstab.network.SCDevice;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRender implements CustomTextureView.Renderer
{
  private SCDevice scDevice = null;
  /**
   * -1 means no source is selected until setRenderDevice is called.
   */
  private int dvrId = -1, channel = -1;
  public boolean clearScreen = true;
  
  public OpenGLRender()
  {
    scDevice = SCDevice.getInstance();
    scDevice.init();
  }
	
  public void onDrawFrame(GL10 gl) 
  {
    GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT   | GLES20.GL_DEPTH_BUFFER_BIT);
    
    int res = scDevice.render(dvrId, channel);
    
    // The clear colour set here only takes effect at the next glClear.
    if(clearScreen || res == 0) // 清空当前屏幕
    {
      GLES20.glClearColor(0f, 0f, 0f, 0f);
      GLES20.glFlush();
    }
  }
  
  public void setRenderDevice(int dvrId, int channel)
  {
    this.dvrId = dvrId;
    this.channel = channel;
  }
  
  public int getDeviceId()
  {
    return dvrId;
  }
  
  public int getDeviceChannel()
  {
    return channel;
  }

  public void onSurfaceChanged(GL10 gl, int width, int height) 
  {
    clearScreen = false;
    GLES20.glViewport(0, 0, width, height);
  }
  
  public void onSurfaceCreated(GL10 gl, EGLConfig config)
  {
    clearScreen = false;
    scDevice.opengl2Init();
  }
}
