/*
 * Full-screen entry screen. It lets the class named by spClass meta-data run OnSpLogoInit, and it
 * opens LogoActivity once that hook runs the callback, or at once if the lookup or call fails.
 * When destroyed, it calls the same class's OnSpLogoFinal(Activity) if it can, and it ignores any
 * errors from that call.
 */
package com.zendalor.orochi.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class SpStartupActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		startSpSDK(new Runnable() {
			@Override
			public void run() {
				// Logged at error level each time the hand-off to LogoActivity runs.
				Log.e("Orochi", "startSpSDK");
				Intent intent = new Intent(SpStartupActivity.this,LogoActivity.class);	
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
		});
	}

	/**
	 * The hook owns callback and decides when LogoActivity appears. Any exception, such as missing
	 * meta-data, class or method, runs callback directly instead.
	 */
	public void startSpSDK(final Runnable callback) {
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			String className = appInfo.metaData.getString("spClass");
			Class<?> clazz = Class.forName(className);
			Method method = clazz.getDeclaredMethod("OnSpLogoInit", new Class[] {Activity.class, Runnable.class });
			if (method != null) {
				method.invoke(null, new Object[] {this, callback});
			} else {
				callback.run();
			}
		} catch (Exception e) {
			callback.run();
		}
	}

	/**
	 * The class lookup is repeated here, and any failure is swallowed, so the hook stays optional.
	 */
	protected void onDestroy() {
		super.onDestroy();
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			String className = appInfo.metaData.getString("spClass");
			Class<?> clazz = Class.forName(className);
			Method method = clazz.getDeclaredMethod("OnSpLogoFinal", new Class[] {Activity.class });
			if (method != null) {
				method.invoke(null, new Object[] {this});
			}
		} catch (Exception e) {
		}
	}
}
