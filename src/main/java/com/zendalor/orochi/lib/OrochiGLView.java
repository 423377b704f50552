/*
 * GLSurfaceView that hosts the native engine, with an OpenGL ES 2.0 renderer and all input routed
 * to OrochiNative. Keys, touches, IME text and lifecycle events are wrapped in runnables passed to
 * queueEvent, so native calls run on the GL thread in the same order as onDrawFrame. The static
 * mIsInited, mWidth and mHeight persist across surface recreation, so the native onInit runs again
 * with the last size. Exit requests go from the GL thread back to the UI thread through
 * OrochiActivity.mHandler.
 */
package com.zendalor.orochi.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OrochiGLView extends GLSurfaceView {

	public static int SCREEN_ORIENTATION_LANDSCAPE = 1;
	public static int SCREEN_ORIENTATION_PORTRAIT = 2;

	/**
	 * Action codes passed to OrochiNative.onTouches.
	 */
	public static final int MTET_PRESSED = 0;
	public static final int MTET_RELEASED = 1;
	public static final int MTET_MOVED = 2;
	public static final int MTET_CANCEL = 8;
	public static final int MTET_NONE = -1;

	/**
	 * Static, so it outlives this view instance and is cleared by nativeFinal.
	 */
	public static boolean mIsInited = false;
	private int mScreenOrientation = SCREEN_ORIENTATION_LANDSCAPE;
	public static int mWidth = 0;
	public static int mHeight = 0;

	private static String TAG = "Orochi";
	
	private OrochiInputConnection mConn;

	public OrochiGLView(Context context, boolean translucent, int depth, int stencil) {

		super(context);
		
		OrochiActivity activity = ((OrochiActivity) context);
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				
		init(translucent, depth, stencil);
	}

	/**
	 * Returns the same OrochiInputConnection on every call, so its committed-text state carries
	 * across IME sessions.
	 */
	public InputConnection onCreateInputConnection(EditorInfo outAttrs){
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN;
		outAttrs.initialSelStart = -1;
		outAttrs.initialSelEnd = -1;
		outAttrs.initialCapsMode = 1;
		if (mConn == null) {
			mConn = new OrochiInputConnection(this);
		}
		return mConn;
	}

	/**
	 * Focus and touch-mode focusability let the view receive key events and the soft keyboard.
	 */
	private void init(boolean translucent, int depth, int stencil) {

		requestFocus();
		setFocusableInTouchMode(true);
		setClickable(true);
		
		setEGLContextClientVersion(2);
		setRenderer(new OrochiRenderer());
	}

	@Override
	public void onResume() {

		super.onResume();
		nativeResume();
	}

	@Override
	public void onPause() {

		// Only queues the native pause; GLSurfaceView's own onPause is not called here.
		nativePause();
	}

	
	// ===========================================================
	// Inner class
	// ===========================================================

	private class OrochiRenderer implements GLSurfaceView.Renderer {
		
		/**
		 * After GL context loss, a surface created while already initialised clears the flag and
		 * replays onSurfaceChanged with the stored size, so the native onInit rebuilds its GL
		 * state.
		 */
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {

			Log.e(TAG, "onSurfaceCreated, isInited=" + mIsInited + ", width=" + mWidth + ", height=" + mHeight);
			if (mIsInited && mWidth != 0) {
				mIsInited = false;
				onSurfaceChanged(null, mWidth, mHeight);
			}
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {

			Log.e(TAG, "onSurfaceChanged, isInited=" + mIsInited + ", width=" + mWidth + ", height=" + mHeight);
			// The first call normalises the size to the orientation and initialises the native
			// engine; later calls only report the new size.
			if (!mIsInited) {
				
				if (mScreenOrientation == SCREEN_ORIENTATION_LANDSCAPE) {

					// In landscape the longer side becomes the width, e.g. 720x1280 becomes
					// 1280x720.
					if (height > width) {
						
						int tc = width;
						width = height;
						height = tc;
					}
				} else {
                    
					if (height < width) {
						
						int tc = height;
						height = width;
						width = tc;
					}
				}
				
				mWidth = width;
				mHeight = height;
				
				Log.e(TAG, "OrochiNative.onInit:" + mWidth + "," + mHeight);
				OrochiNative.onInit(width, height, OrochiActivity.mApkPath, OrochiActivity.mExternalStoragePath, OrochiActivity.mActivity.getAssets());
				mIsInited = true;
				
			} else {
				
				OrochiNative.onSizeChanged(width, height);
			}
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			
			// No frame is run while the activity is not marked running.
			if (!OrochiActivity.mRunning) 
				return;
			
			// A false return from the native main loop ends the activity.
			if (!OrochiNative.onMainloop()) {
				
				OrochiActivity.mActivity.finish();
			}
		}
	}

	private void nativePause() {

		queueEvent(new Runnable() {

			@Override
			public void run() {

				OrochiNative.onPaused();
			}
		});
	}

	private void nativeResume() {

		queueEvent(new Runnable() {

			@Override
			public void run() {

				OrochiNative.onResume();
			}
		});
	}

	/**
	 * Runs on the calling thread rather than through queueEvent; clearing mIsInited makes the next
	 * surface change run onInit again.
	 */
	public void nativeFinal() {
        
		mIsInited = false;
		OrochiNative.onFinal();
    }
	
	public void nativeExitPressed(){
        
		queueEvent(new Runnable() {

			@Override
			public void run() {
				
				// False means the native side did not handle the exit, so the dialog is posted to
				// the UI thread, which is where a dialog has to be shown.
				if (!OrochiNative.onSystemExitPressed()) {
					
				OrochiActivity.mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							OrochiActivity.showExitDialog(OrochiActivity.mActivity);
						}
					});
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {

		queueEvent(new Runnable() {
			
			@Override
			public void run() {
				OrochiNative.onKeyEvent(keyCode,true);
			}
		});
	
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(final int keyCode, KeyEvent event) {

		queueEvent(new Runnable() {
			
			@Override
			public void run() {
				OrochiNative.onKeyEvent(keyCode,false);
			}
		});
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// At most 10 pointers are copied; any extra pointers are dropped.
		int count = (event.getPointerCount() <= 10 ? event.getPointerCount() : 10);
	
		final TouchInfo[] touchs = new TouchInfo[count];	
		for ( int i = 0; i < touchs.length; i++ ){
			
			touchs[i] = new TouchInfo();
		}
		// Takes a snapshot of every pointer on the UI thread, because the MotionEvent may be
		// recycled before the queued runnable runs on the GL thread.
		for ( int i = 0; i < count; i++ ){
			touchs[i].mId = event.getPointerId(i);
			touchs[i].mX = (int) event.getX(i);
			touchs[i].mY = (int) event.getY(i);
		}
		
		// Masking with ACTION_MASK removes the pointer index so that POINTER_DOWN and POINTER_UP match.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				touchs[0].mId = event.getPointerId(0);
				queueEvent(new Runnable() {
	
					@Override
					public void run() {
						OrochiNative.onTouches(touchs, count, MTET_PRESSED);
					}
				});
				break;
				
			// For secondary pointers the whole snapshot goes out, not only the pointer that
			// changed.
			case MotionEvent.ACTION_POINTER_DOWN:
				queueEvent(new Runnable() {
					
					@Override
					public void run() {
						OrochiNative.onTouches(touchs, count, MTET_PRESSED);
					}
				});
				break;
				
			case MotionEvent.ACTION_MOVE:
				queueEvent(new Runnable() {
					
					@Override
					public void run() {
						OrochiNative.onTouches(touchs, count, MTET_MOVED);
					}
				});
				break;
			
			case MotionEvent.ACTION_UP:
				touchs[0].mId = event.getPointerId(0);
				queueEvent(new Runnable() {

					@Override
					public void run() {
						OrochiNative.onTouches(touchs, count, MTET_RELEASED);
					}
				});
				break;
				
			case MotionEvent.ACTION_POINTER_UP:
				queueEvent(new Runnable() {
					
					@Override
					public void run() {
						OrochiNative.onTouches(touchs, count, MTET_RELEASED);
					}
				});
				break;
				
			case MotionEvent.ACTION_CANCEL:
				queueEvent(new Runnable() {
					
					@Override
					public void run() {
						OrochiNative.onTouches(touchs, count, MTET_CANCEL);
					}
				});
				break;
			}
		// Returning true consumes every touch action, including ones that no case handles.
		return true;
	}
	
	public void onIMECommitText(final String text) {
		queueEvent(new Runnable() {
			
			@Override
			public void run() {
				OrochiNative.onIMECommitText(text);
			}
		});
		
	}
	
	public void onIMEDeleteBackward() {
		queueEvent(new Runnable() {
			
			@Override
			public void run() {
				OrochiNative.onIMEDeleteBackward();
			}
		});
		
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, int format, int w, int h) {
		// While the surface is invalid, GLSurfaceView's handling is skipped and only a log line is
		// written; the same check guards surfaceCreated and surfaceDestroyed.
		if (!holder.getSurface().isValid()) {
			Log.e(TAG, "OrochiGLView surfaceChanged & not getSurface().isValid()");
			return;
		}
		
		Log.e(TAG, "OrochiGLView surfaceChanged");
		super.surfaceChanged(holder, format, w, h);
	}
	
	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		if (!holder.getSurface().isValid()) {
			Log.e(TAG, "OrochiGLView surfaceCreated & not getSurface().isValid()");
			return;
		}
		
		Log.e(TAG, "OrochiGLView surfaceCreated");
		super.surfaceCreated(holder);
	}
	
	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		if (!holder.getSurface().isValid()) {
			Log.e(TAG, "OrochiGLView surfaceDestroyed & not getSurface().isValid()");
			return;
		}
		
		Log.e(TAG, "OrochiGLView surfaceDestroyed");
		super.surfaceDestroyed(holder);
	}

}
