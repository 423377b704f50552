package com.zendalor.orochi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import cn.uc.gamesdk.UCGameSDK;

import com.zendalor.orochi.lib.OrochiGLView;
import com.zendalor.orochi.stubs.ShadowOrochiNative;
import com.zendalor.plugins.UCPlugin;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the app's activities the way Android starts them, under Robolectric. */
public final class Harness {
	private Harness() {
	}

	/** Clears what the engine, the SDK and the plugin keep from an earlier test. */
	public static void reset() {
		// Static state outlives a test in the same JVM, so each test calls this first.
		ShadowOrochiNative.calls.clear();
		ShadowOrochiNative.running = true;
		OrochiGLView.mIsInited = false;
		ReflectionHelpers.setStaticField(UCPlugin.class, "isDestroy", false);
		UCGameSDK.defaultSDK().calls.clear();
		UCGameSDK.defaultSDK().setUserPays(false);
		UCGameSDK.defaultSDK().setUserSignsIn(true);
	}

	/** Runs the main looper, with its clock, until the condition holds; fails after 30 s. */
	public static void waitFor(BooleanSupplier condition) {
		// A wall-clock limit; the looper's own clock moves 100 ms on each pass, apart from this.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				// Gives worker threads time to post their results to the main looper.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Creates, starts and resumes the activity that the intent names. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for the activity to start the next one, and returns that one's intent. */
	public static Intent next(Activity activity) {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so it is kept in an array the
		// lambda can write to.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}
}
