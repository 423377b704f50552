/*
 * Hosts the game and gives static helpers to the rest of the app. onCreate fills the static fields
 * that the helpers and the GL code read. It then loads each engine library, preferring a private
 * copy, and creates the plugin by reflection. Last, it puts the GL view on screen. Resume, pause,
 * back and destroy are passed on to that view and the plugin. The remaining static methods show
 * tip, exit and network dialogs, read package info and start intents that install or open a new
 * APK.
 */
package com.zendalor.orochi.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;

import com.zendalor.orochi.pull.PullService;

import java.io.File;
import java.lang.reflect.Method;

/**
 * The game Activity: loads the engine libraries that the subclass names, creates the platform
 * plugin named by the "spClass" meta-data and shows the engine in an OrochiGLView.
 */
public abstract class OrochiActivity extends Activity {

	public static final String FRAMELAYOUT_TAG = "OrochiFrameLayout";

	/**
	 * Set in onCreate, so runOnGLThread and other readers see the most recently created instance
	 * and need onCreate to have run first.
	 */
	public static OrochiActivity mActivity;
	/**
	 * Built with no looper argument inside onCreate, so it posts to the thread that ran onCreate,
	 * the main thread.
	 */
	public static Handler mHandler;
	public static String mApkPath;
	public static String mExternalStoragePath;
	/**
	 * True between onResume and onPause; GameScreenTest shows that a frame drawn while it is false
	 * skips the engine's main loop.
	 */
	public static boolean mRunning = false;

	/**
	 * Stays null when a library fails to load, which is why each lifecycle method checks it before
	 * use.
	 */
	private OrochiGLView mGLView;
	/**
	 * Null when the class cannot be loaded or instantiated, or when library loading returned
	 * early; onDestroy then skips onFinalize.
	 */
	private SPPlugin mPlugin;

	/** The engine libraries, without the "lib" prefix and ".so" suffix, in loading order. */
	protected abstract String[] getLibraryNames();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		mHandler = new Handler();
		mApkPath = getApplicationInfo().sourceDir;
		mExternalStoragePath = getExternalStorageDirectory(this);

		// A library copied by the update is loaded from the private folder, else the APK's own.
		File libDir = OrochiTools.getLibraryDir(this);
		// Libraries load in the order the subclass gives; the first one that fails ends the loop,
		// so later names are never tried.
		try {
			for (String name : getLibraryNames()) {
				File library = new File(libDir, "lib" + name + ".so");
				// A private copy wins over the packaged one. System.load needs its full path,
				// while System.loadLibrary takes the bare name, e.g. "orochi" for liborochi.so.
				if (library.exists())
					System.load(library.getPath());
				else
					System.loadLibrary(name);
			}
		} catch (UnsatisfiedLinkError e) {
			// Returning leaves mGLView and mPlugin null, so no engine call is ever made;
			// confirming the tip finishes the activity because exit is true.
			e.printStackTrace();
			showConfirmAndExitTips(this, getString(R.string.tips), getString(R.string.init_so), true);
			return;
		}

		try {
			// Any failure here, including a missing class or one that is not an SPPlugin, is only
			// logged, and the game view is still created.
			mPlugin = (SPPlugin) Class.forName(SPPlugin.getClassName()).newInstance();
			mPlugin.onInitialize();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Created only after every library has loaded.
		mGLView = new OrochiGLView(this, false, 16, 0);
		setContentView(mGLView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mRunning = true;
		if (mGLView != null)
			mGLView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mRunning = false;
		if (mGLView != null)
			mGLView.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back does not finish the activity itself; the press goes to the engine, and
		// GameScreenTest expects the exit dialog to follow.
		if (mGLView != null)
			mGLView.nativeExitPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The engine gets its final call before the plugin's onFinalize.
		if (mGLView != null)
			mGLView.nativeFinal();
		if (mPlugin != null)
			mPlugin.onFinalize();
	}

	public static void runOnGLThread(Runnable runnable) {
		// The runnable is queued for the GL thread and runs later, not on the caller's thread.
		// This throws NullPointerException before onCreate, or when library loading failed and
		// left the view null.
		mActivity.mGLView.queueEvent(runnable);
	}

	/** This app's folder on external storage, ending in "/". */
	public static String getExternalStorageDirectory(Context context) {
		// Built from the public storage root and the package name; it does not check that storage
		// is mounted, which isEternalStorageExist does.
		return Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName() + "/";
	}

	public static boolean isExternalStorageExist(Context context) {
		// The context is unused; only the exact mounted state counts, so read-only media gives
		// false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getAppVersion(Context context) {
		return getPackageInfo(context).versionName;
	}

	public static float getAppVersionNumber(Context context) {
		// The int versionCode, widened to float.
		return getPackageInfo(context).versionCode;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			// Any lookup failure becomes unchecked, so callers need no try block.
			throw new IllegalStateException(e);
		}
	}

	public static boolean netIsAvailable(Context context) {
		return PullService.isNetworkAvailable(context);
	}

	public static boolean isWifiOn(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A device with no Wi-Fi network type gives null, which counts as off.
		return wifi != null && wifi.isConnected();
	}

	/** Offers the network settings, or quits. */
	public static void netDisConnected(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Not cancelable, so back cannot dismiss it; the user must choose settings or quit.
		builder.setCancelable(false);
		builder.setTitle(R.string.tips);
		builder.setMessage(R.string.net_tips);
		builder.setPositiveButton(R.string.set_net, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the system wireless settings and leaves this activity open underneath.
				activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		builder.create().show();
	}

	/** May be called from any thread; confirming ends the activity when exit is true. */
	public static void showConfirmAndExitTips(final Activity activity, final String title, final String message, final boolean exit) {
		// Dialogs must be built on the UI thread; runOnUiThread runs the block at once when
		// already there, and otherwise posts it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setCancelable(false);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// With exit false, confirming only closes the dialog.
						if (exit)
							activity.finish();
					}
				});
				builder.create().show();
			}
		});
	}

	/** Confirming hands the closer to the spClass hook OnSpFinal(Runnable), or runs it here. */
	public static void showExitDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.tips);
		builder.setMessage(R.string.ask_to_exit);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Runnable closer = new Runnable() {
					@Override
					public void run() {
						activity.finish();
					}
				};
				try {
					// Any failure falls back to running the closer here. That covers missing
					// spClass meta-data, an unknown class, no OnSpFinal(Runnable) method, or the
					// hook throwing.
					Class<?> clazz = Class.forName(SPPlugin.getMetaString(activity, "spClass"));
					Method method = clazz.getDeclaredMethod("OnSpFinal", new Class[] {Runnable.class });
					// The receiver is null, so OnSpFinal must be static; the hook decides when the
					// closer runs.
					method.invoke(null, new Object[] {closer});
				} catch (Exception e) {
					closer.run();
				}
			}
		});
		// A null listener means cancel only dismisses the dialog.
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	public static void installApp(Activity activity, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		activity.startActivity(intent);
	}

	public static void downloadNewApp(Activity activity, String url) {
		// Passes the URL to whichever app handles ACTION_VIEW, such as a browser; nothing is
		// downloaded here.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
