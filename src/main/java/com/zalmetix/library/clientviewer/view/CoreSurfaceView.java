/*
 * A GL ES 2 surface that draws the remote screen through a CoreView. The GL thread calls
 * onSurfaceCreated, onSurfaceChanged and onDrawFrame; the first two post their work to the UI
 * thread, while onDrawFrame renders the current core view directly. The core gets a handler that
 * queues tasks on the GL thread and a listener that requests renders. The view also reports itself
 * as a text editor with a raw input connection, so the soft keyboard can be shown on it.
 */
package com.zalmetix.library.clientviewer.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.zalmetix.decatur.CoreModImpl;
import com.zalmetix.decatur.object.CoreView;
import com.zalmetix.library.clientviewer.activity.BasicSurfaceViewActivity;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL surface that shows the remote screen. It is its own renderer: each frame is drawn by the
 * CoreView, and a new frame from the core only asks for a render (RENDERMODE_WHEN_DIRTY).
 */
public class CoreSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer, CoreView.ViewListenable
{
	/**
	 * Set on the UI thread and read on the GL thread.
	 */
	private volatile CoreView mCoreView;

	private OnSurfaceCreatedListenable mOnSurfaceCreatedListener;

	/**
	 * Runs the core's renderer work on the GL thread.
	 */
	private CoreModImpl.Handler mGlHandler = new CoreModImpl.Handler()
	{
		@Override
		public void post(Runnable task)
		{
			queueEvent(task);
		}
	};

	public CoreSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Order matters: GLSurfaceView requires the client version to be set before setRenderer
		// and the render mode to be set after it.
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * The listener is called on the UI thread each time a GL surface is created; null removes it.
	 */
	public void setOnSurfaceCreatedListener(OnSurfaceCreatedListenable listener)
	{
		mOnSurfaceCreatedListener = listener;
	}

	public CoreModImpl.Handler getGlHandler()
	{
		return mGlHandler;
	}

	public CoreView.ViewListenable getViewListener()
	{
		return this;
	}

	public void setCoreView(CoreView coreView)
	{
		mCoreView = coreView;
	}

	/**
	 * The core has a new frame; this may be called from any thread.
	 */
	@Override
	public void onViewInvalidated()
	{
		requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mOnSurfaceCreatedListener != null)
					mOnSurfaceCreatedListener.onSurfaceCreated();
			}
		});
	}

	/**
	 * The core and the activity hear the new size on the UI thread.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, final int width, final int height)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				// The core gets the size before the activity does. The cast requires the context
				// to be a BasicSurfaceViewActivity. The render requested afterwards draws a frame
				// at the new size.
				if (mCoreView != null)
					mCoreView.setWidthHeigh(width, height);

				((BasicSurfaceViewActivity) getContext()).onSurfaceSizeChanged(width, height);
				requestRender();
			}
		});
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		// The field is read once into a local, so a change from the UI thread cannot turn it null
		// between the check and render.
		CoreView coreView = mCoreView;

		if (coreView != null)
			coreView.render();
	}

	@Override
	public boolean onCheckIsTextEditor()
	{
		return true;
	}

	/**
	 * The soft keyboard types through plain key events, which the activity forwards to the core.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		// TYPE_NULL together with a BaseInputConnection that is not a full editor makes the
		// keyboard send key events instead of composed text.
		outAttrs.inputType = InputType.TYPE_NULL;
		return new BaseInputConnection(this, false);
	}

	public interface OnSurfaceCreatedListenable
	{
		void onSurfaceCreated();
	}
}
