/*
 * Creates its own OpenGLRender and sets it as the renderer in the constructor, before any surface
 * exists. The device, channel and clear flag are passed straight to the render, and DrawFrame only
 * queues a render request.
 */
package com.norbero.iuvstab.customwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The video surface of one window: draws the frames of one device channel through its own
 * OpenGLRender.
 */
public class OpenGLSurfaceView extends CustomTextureView {

	private final OpenGLRender mRender;
	/** True: the view takes the touches given to it; false (default): they go on to its parents. */
	private boolean isConSume = false;

	public OpenGLSurfaceView(Context context) {
		this(context, null);
	}

	public OpenGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRender = new OpenGLRender();
		setRenderer(mRender);
	}

	public void setClearFlag(boolean isClear) {
		mRender.clearScreen = isClear;
	}

	public void setRenderDevice(int dvrId, int channel) {
		mRender.setRenderDevice(dvrId, channel);
	}

	/** Asks for one frame; safe from any thread. */
	public void DrawFrame() {
		requestRender();
	}

	public void setConSume(boolean isConSume) {
		this.isConSume = isConSume;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true claims the whole gesture for this view; otherwise TextureView's own
		// handling decides.
		return isConSume || super.onTouchEvent(event);
	}
}
