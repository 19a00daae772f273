/*
 * A GLThread is started in onSurfaceTextureAvailable when a renderer has been set, and it is
 * finished and joined in onSurfaceTextureDestroyed. In between, requestRender, resize and onResume
 * wake it through its monitor. The thread sets up EGL on the texture and calls onSurfaceCreated
 * once. It then loops: it waits for a request, calls onSurfaceChanged after a size change, calls
 * onDrawFrame and swaps buffers. setRenderer must therefore be called before the surface becomes
 * available.
 */
package com.norbero.iuvstab.customwidget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView with its own GL thread (EGL, GLES 2) that draws through a Renderer only when asked
 * (requestRender), like a GLSurfaceView in render-when-dirty mode, but usable inside pages and
 * popups. The thread runs only while the view's surface texture exists.
 */
public class CustomTextureView extends TextureView implements TextureView.SurfaceTextureListener {

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		void onDrawFrame(GL10 gl);
	}

	private Renderer mRenderer;
	/**
	 * Volatile, and callers copy it into a local first, because onSurfaceTextureDestroyed can
	 * clear it on the UI thread while another thread is requesting a frame.
	 */
	private volatile GLThread mThread;
	/**
	 * The GL thread reads this inside its wait loop. onPause does not wake the thread; a paused
	 * thread keeps waiting until onResume's request arrives.
	 */
	private volatile boolean isPaused = false;

	public CustomTextureView(Context context) {
		this(context, null);
	}

	public CustomTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
	}

	public void setRenderer(Renderer renderer) {
		mRenderer = renderer;
	}

	/** Safe from any thread. */
	public void requestRender() {
		GLThread thread = mThread;
		if (thread != null) {
			thread.request();
		}
	}

	public void onPause() {
		isPaused = true;
	}

	public void onResume() {
		isPaused = false;
		// The waiting thread rechecks isPaused only when it is notified, so this request is what
		// wakes it.
		requestRender();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		if (mRenderer != null) {
			// With no renderer, no thread starts, and requestRender does nothing until the next
			// surface becomes available.
			mThread = new GLThread(surface, width, height);
			mThread.start();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		GLThread thread = mThread;
		if (thread != null) {
			thread.resize(width, height);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		GLThread thread = mThread;
		mThread = null;
		if (thread != null) {
			thread.finish();
		}
		// The thread has already been joined, so EGL no longer uses the surface, and returning
		// true lets the TextureView release it.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	private class GLThread extends Thread {
		private final SurfaceTexture mSurface;
		private int mWidth, mHeight;
		/**
		 * Both flags start true, so the first pass calls onSurfaceChanged and draws a frame
		 * without waiting for a request.
		 */
		private boolean isSizeChanged = true, isRequested = true, isDone = false;

		GLThread(SurfaceTexture surface, int width, int height) {
			super("GLThread");
			mSurface = surface;
			mWidth = width;
			mHeight = height;
		}

		synchronized void request() {
			isRequested = true;
			notifyAll();
		}

		synchronized void resize(int width, int height) {
			mWidth = width;
			mHeight = height;
			isSizeChanged = isRequested = true;
			notifyAll();
		}

		void finish() {
			synchronized (this) {
				isDone = true;
				notifyAll();
			}
			try {
				// Blocks until run has released the EGL surface and context.
				join();
			} catch (InterruptedException e) {
			}
		}

		@Override
		public void run() {
			EGL10 egl = (EGL10) EGLContext.getEGL();
			EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			egl.eglInitialize(display, new int[2]);
			// 4 = EGL_OPENGL_ES2_BIT, 0x3098 = EGL_CONTEXT_CLIENT_VERSION
			int[] attribs = { EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
					EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_NONE };
			EGLConfig[] configs = new EGLConfig[1];
			int[] num = new int[1];
			// With no matching config the thread ends at once, and later requests only set flags.
			if (!egl.eglChooseConfig(display, attribs, configs, 1, num) || num[0] == 0) {
				return;
			}
			EGLContext context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT,
					new int[] { 0x3098, 2, EGL10.EGL_NONE });
			EGLSurface surface = egl.eglCreateWindowSurface(display, configs[0], mSurface, null);
			if (surface == null || surface == EGL10.EGL_NO_SURFACE
					|| !egl.eglMakeCurrent(display, surface, surface, context)) {
				egl.eglDestroyContext(display, context);
				return;
			}
			GL10 gl = (GL10) context.getGL();
			mRenderer.onSurfaceCreated(gl, configs[0]);
			try {
				while (true) {
					boolean changed;
					int width, height;
					synchronized (this) {
						// finish takes priority over a pending request: once isDone is set, the
						// loop ends without drawing again.
						while (!isDone && (!isRequested || isPaused)) {
							wait();
						}
						if (isDone) {
							break;
						}
						isRequested = false;
						// The flags and size are copied under the lock, so the renderer runs
						// outside it and resize and request calls do not wait for a frame to
						// finish.
						changed = isSizeChanged;
						isSizeChanged = false;
						width = mWidth;
						height = mHeight;
					}
					if (changed) {
						mRenderer.onSurfaceChanged(gl, width, height);
					}
					mRenderer.onDrawFrame(gl);
					egl.eglSwapBuffers(display, surface);
				}
			} catch (InterruptedException e) {
			} finally {
				// The context is unbound before the surface and the context are destroyed.
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(display, surface);
				egl.eglDestroyContext(display, context);
			}
		}
	}
}
