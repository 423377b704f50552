/*
 * Static native entry points into the engine library. OrochiGLView calls them, mostly from the GL
 * thread through queueEvent.
 */
package com.zendalor.orochi.lib;

import android.content.res.AssetManager;

public class OrochiNative {

    /**
     * The view passes the APK path as firmPath and the external storage path as dataPath.
     */
    public static native void onInit(int width, int height, String firmPath, String dataPath, AssetManager assetManager);

    /**
     * Returning false makes the view finish the activity.
     */
    public static native boolean onMainloop();

    public static native void onSizeChanged(int newWidth, int newHeight);

    /**
     * action is one of OrochiGLView's MTET codes; count is at most 10.
     */
    public static native void onTouches(TouchInfo[] touches, int count, int action);
    
    public static native void onAccelerator(float x, float y, float z);

    public static native void onKeyEvent(int keyCode, boolean isPressed);

    public static native void onPaused();

    public static native void onResume();
    
    public static native void onFinal();
    
    public static native void onIMECommitText(String text);
    
    public static native void onIMEDeleteBackward();
    
    /**
     * True means the native side handled the exit; on false the view shows the exit dialog.
     */
    public static native boolean onSystemExitPressed();
    
    public static native void onAudioRecord(String spxPath);
    
    public static native void onSelectedPhoto(String fullPath,String path);
    
    public static native void onDownloadFinished();
}
