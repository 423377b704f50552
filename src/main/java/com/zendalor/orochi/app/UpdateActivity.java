/*
 * When the app version is newer than the one stored in preferences, removes the old Resource
 * directory and copies each bundled native library out of assets. It stores the new version only
 * if every copy succeeded. Then the VersionChecker gets its directories and update address, and
 * its onCheckFinished callback opens OrochiSamplesActivity. Resume and pause events are passed on
 * to the checker. The activity also sets itself as the default uncaught-exception handler, which
 * prints the stack trace and then hands the exception to the earlier handler.
 */
package com.zendalor.orochi.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zendalor.orochi.lib.OrochiActivity;
import com.zendalor.orochi.lib.OrochiTools;
import com.zendalor.orochi.lib.R;
import com.zendalor.orochi.update.VersionChecker;

import java.io.File;
import java.io.IOException;

public class UpdateActivity extends Activity implements VersionChecker.CheckListener,  Thread.UncaughtExceptionHandler{
	
	// the handler in place before this class, which reports the crash and ends the process
	private static Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	/**
	 * Used as a string prefix with no separator added, for example in the path of the Resource
	 * directory.
	 */
	private String mExternalStoragePath;
	/**
	 * The frame is tagged with OrochiActivity.FRAMELAYOUT_TAG so it can be looked up by that tag.
	 * It is protected so subclasses can reach it.
	 */
	protected FrameLayout mFramelayout;
	private VersionChecker mVersionChecker;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // catch otherwise unhandled exceptions
 		Thread.setDefaultUncaughtExceptionHandler(this);
 		getWindow().setFlags(
 		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
 		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ViewGroup.LayoutParams framelayout_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mFramelayout = new FrameLayout(this);
		mFramelayout.setTag(OrochiActivity.FRAMELAYOUT_TAG);
		mFramelayout.setLayoutParams(framelayout_params);
		setContentView(mFramelayout);

 		mVersionChecker = new VersionChecker(this);
 		mVersionChecker.SetCheckListener(this);
 		mExternalStoragePath = OrochiActivity.getExternalStorageDirectory(this);
 		SharedPreferences settings = getSharedPreferences(VersionChecker.STR_SETTING, MODE_PRIVATE);
 		// The default is -1 when nothing is stored, so a fresh install always unpacks. For
 		// example, a stored 1.2 against a current 1.3 unpacks, but an equal or lower current
 		// version skips the unpack.
 		float oldVersion = settings.getFloat(VersionChecker.STR_VERSION, -1);
 		float newVersion = OrochiActivity.getAppVersionNumber(this);
 		boolean isFirstRun = newVersion > oldVersion;
 		
 		// 加载so文件
 		if(isFirstRun) {
 			// 删除之前残留的文件
 			OrochiTools.deleteFile(new File(mExternalStoragePath + "Resource"));

 			// 重新拆包
 			boolean copied = true;
 			// A library with no matching asset is skipped and does not clear copied.
 			for (int i = 0; i < OrochiSamplesActivity.GAME_LIB_NAMES.length; ++i) {
 				String name = OrochiSamplesActivity.GAME_LIB_NAMES[i];
 				// For a name such as game, this copies the asset Resource/libs/libgame.so to
 				// libgame.so.
 				String libraryName = "lib" + name + ".so";
 				String source = "Resource/libs/" + libraryName;
 				boolean exist = false;
 				try {
 					// Opening the asset is only an existence probe; the stream is closed at once.
 					getResources().getAssets().open(source).close();
 					exist = true;
 				} catch (IOException e) {
 					exist = false;
 				}
 				if (exist) {
 					// A copy failure shows an exit prompt; the loop goes on, but the version is not
 					// saved, so the next launch unpacks again.
 					if (!OrochiTools.copyLibraryFromAssets(this, source, libraryName)) {
 						copied = false;
 						OrochiActivity.showConfirmAndExitTips(this,
 								getResources().getString(R.string.tips), getResources()
 										.getString(R.string.copy_so)
 										+ name + getResources().getString(R.string.error),
 								true);
 					}
 				}
 			}
 			// libraries copied; remember the installed version
 			if (copied) {
 				SharedPreferences.Editor edit = settings.edit();
 				edit.putFloat(VersionChecker.STR_VERSION, newVersion);
 				edit.commit();
 			}
 		}
 		// Runs on every launch, after any unpack in this same onCreate, so the copies finish
 		// before the update address is read.
 		mVersionChecker.initDirs();
 		mVersionChecker.readUpdateUrl();
	}
    
    
	/**
	 * Forwards the lifecycle event so the checker can resume its own work.
	 */
	protected void onResume() {
		super.onResume();
		mVersionChecker.onResume();
	}

	protected void onPause() {
		super.onPause();
		mVersionChecker.onPause();
	}
	 
	/**
	 * Back shows an exit dialog instead of finishing this screen.
	 */
	public void onBackPressed() {
		OrochiActivity.showExitDialog(this);
	}
	
	@Override
	public void onCheckFinished() {
		// Called by VersionChecker when checking ends; it replaces this screen with the game
		// activity without a transition animation.
		Intent intent = new Intent(UpdateActivity.this, OrochiSamplesActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// defaultHandler was captured when the class loaded, before onCreate installed this
		// handler, so passing the exception on does not loop back here.
		ex.printStackTrace();
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, ex);
	}
}
