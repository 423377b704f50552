/*
 * Plays up to three fade-in images in a fixed order and then starts the game. The first is an
 * optional image decoded from the asset pre_sp.png, the second is the drawable the logo layout
 * already puts in its logo_image view, and the third is an optional image from sp.png. Each step
 * starts the next from the completion Runnable passed to startAnimation, so the nesting in
 * onCreate sets the order, and a null image skips its step at once. At the end, a class named by
 * the spClass meta-data gets a chance to run first, and then UpdateActivity opens.
 */
package com.zendalor.orochi.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.zendalor.orochi.lib.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class LogoActivity extends Activity{
	/**
	 * Fade-in length in milliseconds for each optional splash image.
	 */
	private static final long SP_LOGO_TIME = 2000;
	/**
	 * Fade-in length in milliseconds for the layout's own logo.
	 */
	private static final long MY_LOGO_TIME = 3000;
	
	private ImageView imageView = null;
	/**
	 * Stays null when sp.png is missing or cannot be decoded; startAnimation then skips that step.
	 */
	private Drawable post_sp_img = null;
	private Drawable pre_sp_img = null;
	private Drawable my_img = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.logo);
		// Each asset load has its own try block, so a failure on one image does not stop the other
		// from loading.
		try {
	        Bitmap pre_bm = getImageFromAssetsFile("pre_sp.png");
	        if (pre_bm != null) {
	        	pre_sp_img = new BitmapDrawable(getResources(), pre_bm);
	        }
		} catch (Exception e) {
		}
		try {
	        Bitmap post_bm = getImageFromAssetsFile("sp.png");
	        if (post_bm != null) {
	        	post_sp_img = new BitmapDrawable(getResources(), post_bm);
	        }
		} catch (Exception e) {
		}
        
        imageView = (ImageView) this.findViewById(R.id.logo_image);
    	// The layout's drawable is read before any animation calls setImageDrawable on the view,
    	// so it is still the original logo.
    	my_img = imageView.getDrawable();

		// Channel splash (if any), own logo, then post splash (if any), then start the game
		startAnimation(pre_sp_img, SP_LOGO_TIME, new Runnable() {
			@Override
			public void run() {
				startAnimation(my_img, MY_LOGO_TIME, new Runnable() {
					@Override
					public void run() {
						startAnimation(post_sp_img, SP_LOGO_TIME, new Runnable() {
							@Override
							public void run() {
								startGame();
							}
						});
					}
				});
			}
		});
	}
	
	/**
	 * With a null logo the runnable runs right away on the caller's thread. Otherwise the view
	 * fades from alpha 0 to 1 over time milliseconds and the runnable runs when the fade ends.
	 */
	public void startAnimation(Drawable logo, long time, Runnable runnable) {
		if (logo == null) {
			runnable.run();
		} else {
			AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
			alphaAnimation.setDuration(time);
			imageView.startAnimation(alphaAnimation);
			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
					// The new image is swapped in as the fade begins, at full transparency, so the
					// previous image never shows half-faded.
					imageView.setImageDrawable(logo);
				}
				@Override
				public void onAnimationRepeat(Animation arg0) {
				}
				@Override
				public void onAnimationEnd(Animation arg0) {
					runnable.run();
				}
			});
		}
	}
	
	public void startGame() {
		startSpStartGame(new Runnable() {
			@Override
			public void run() {
				// finish() removes this screen from the back stack, and
				// overridePendingTransition(0, 0) turns off the transition animation.
				Intent intent = new Intent(LogoActivity.this,UpdateActivity.class);	
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
		});
	}
	
	/**
	 * Calls the static OnSpStartGame(Activity, Runnable) of the class named by spClass, and that
	 * method must run callback itself. If the meta-data or class is missing, the method is absent,
	 * or the call throws, the catch runs callback directly.
	 */
	public void startSpStartGame(final Runnable callback) {
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			String className = appInfo.metaData.getString("spClass");
			Class<?> clazz = Class.forName(className);
			Method method = clazz.getDeclaredMethod("OnSpStartGame", new Class[] {Activity.class, Runnable.class });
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
	 * Returning true consumes every key, including back, so the splash sequence cannot be cut
	 * short.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}
	
	/**
	 * Returns null when the asset cannot be opened or when decodeStream cannot decode it.
	 */
	private Bitmap getImageFromAssetsFile(String fileName) {
		Bitmap image = null;
		AssetManager am = getResources().getAssets();
		try {
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
		}
		return image;
	}
}
