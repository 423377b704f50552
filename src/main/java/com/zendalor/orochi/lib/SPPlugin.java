/*
 * Abstract base for a plugin that handles configuration, login, payment and a forum screen, with
 * subclasses supplying the abstract operations and lifecycle hooks. Static helpers read values
 * from the app's manifest meta-data through PackageManager; on any exception they print the stack
 * trace and return 0, an empty string or null. The static result callbacks hand each result to the
 * matching native method through OrochiActivity.runOnGLThread. The instance meta-data getters and
 * getMetaString(String) use OrochiActivity.mActivity as their context.
 */
package com.zendalor.orochi.lib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Hashtable;

public abstract class SPPlugin
{
	public static final int SPR_SUCCESS = 0;
	public static final int SPR_FAILED = 1;
	public static final int SPR_CANCEL = 2;
	public static final int SPR_TIME_OUT = 3;

	public abstract boolean onInitialize();

	public abstract void onFinalize();

	public abstract String getName();

	public abstract String getVersion();

	public abstract void config(Hashtable<String, String> param);

	public abstract void login(Hashtable<String, String> param);

	public abstract void pay(Hashtable<String, String> param);

	public abstract void openBBS(Hashtable<String, String> param);

	public abstract void setDebugMode(boolean bDebug);

	/**
	 * Does nothing unless a subclass overrides it.
	 */
	public void callFunc(Hashtable<String, String> param)
	{
	}

	// login ui
	public boolean isLoginTranslucent()
	{
		// Default is true; subclasses override this to change it.
		return true;
	}

	// false : 透明界面关闭时将要回调支付结果,由于支付界面在关闭时才能回调结果
	// true : 透明界面关闭时不回调结果(应在支付回调中监听支付结果)
	public boolean isPayTranslucent()
	{
		return false;
	}

	// 是否调用自己的主UI
	public boolean hasCustomUI()
	{
		return true;
	}

	/********************************************************************************************
	 * 获取元数据
	 ********************************************************************************************/
	public int getMetaInt(String name)
	{
		// The Context-free overloads pass the shared OrochiActivity.mActivity, so that field must
		// be set before they are called.
		return getMetaInt(OrochiActivity.mActivity, name);
	}

	public long getMetaLong(String name)
	{
		return getMetaLong(OrochiActivity.mActivity, name);
	}

	public Object getMetaObject(String name)
	{
		return getMetaObject(OrochiActivity.mActivity, name);
	}

	public static int getMetaInt(Context context, String name)
	{
		// Stays 0 if the lookup throws; Bundle.getInt also gives 0 for an absent key, so a missing
		// "spId" reads as 0.
		int id = 0;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			id = appInfo.metaData.getInt(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	public static long getMetaLong(Context context, String name)
	{
		long id = 0;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			id = appInfo.metaData.getLong(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	public static String getMetaString(String name)
	{
		return getMetaString(OrochiActivity.mActivity, name);
	}
	
	public static String getMetaString(Context context, String name)
	{
		String spClassName = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// An absent key makes getString return null, so toString throws, the catch runs and
			// the empty string set above is returned.
			spClassName = appInfo.metaData.getString(name).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return spClassName;
	}

	public static Object getMetaObject(Context context, String name)
	{
		Object spClassName = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Returns the raw value with whatever type the manifest entry produced, or null when
			// the key is absent.
			spClassName = appInfo.metaData.get(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return spClassName;
	}

	public int getId()
	{
		// Reads the integer "spId" meta-data entry, which is 0 when absent.
		return getMetaInt("spId");
	}

	public static String getClassName()
	{
		// Reads the "spClass" meta-data entry, which is "" when absent or unreadable.
		return getMetaString("spClass");
	}

	/********************************************************************************************
	 * 静态接口函数: 注意, 该函数调用者不一定来自主线程
	 ********************************************************************************************/
	public static void onPayResult(final int resultCode, final String tradeNo, final Hashtable<String, String> param)
	{
		// The native handler is called only inside the Runnable given to runOnGLThread, not on the
		// caller's thread; the final parameters are captured by that Runnable.
		OrochiActivity.runOnGLThread(new Runnable() {
			public void run()
			{
				nativeOnPayResult(resultCode, tradeNo, param);
			}
		});
	}

	public static void onLoginResult(final int resultCode, final String sessionId, final Hashtable<String, String> param)
	{
		OrochiActivity.runOnGLThread(new Runnable() {
			public void run()
			{
				nativeOnLoginResult(resultCode, sessionId, param);
			}
		});
	}

	public static void onLogoutResult(final int resultCode, final String userId, final Hashtable<String, String> param)
	{
		OrochiActivity.runOnGLThread(new Runnable() {
			public void run()
			{
				// Logout results go to nativeOnSpLogout, following the same pattern as pay and
				// login.
				nativeOnSpLogout(resultCode, userId, param);
			}
		});
	}

	/**
	 * These are implemented in native code; the library that defines them must already be loaded
	 * when a callback Runnable runs, or the JVM throws UnsatisfiedLinkError.
	 */
	private native static void nativeOnPayResult(int resultCode, String tradeNo, Hashtable<String, String> param);

	private native static void nativeOnLoginResult(int resultCode, String sessionId, Hashtable<String, String> param);

	private native static void nativeOnSpLogout(int resultCode, String userId, Hashtable<String, String> param);
}
