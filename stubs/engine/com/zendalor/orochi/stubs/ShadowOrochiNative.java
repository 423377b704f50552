// Stand-in for the native engine (liborochi.so), which is not built here: a Robolectric shadow,
// named in robolectric.properties, that records each call to OrochiNative's native methods.
package com.zendalor.orochi.stubs;

import android.content.res.AssetManager;

import com.zendalor.orochi.lib.OrochiNative;
import com.zendalor.orochi.lib.TouchInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records each engine call with its arguments and thread, in order. The main loop goes on
 * (onMainloop answers {@link #running}, true until a test ends the game) and the engine leaves the
 * exit to the view (onSystemExitPressed answers false).
 */
@Implements(OrochiNative.class)
public class ShadowOrochiNative {

	public static final class Call {
		public final String name;
		public final List<Object> args;
		public final String thread;

		Call(String name, Object... args) {
			this.name = name;
			this.args = Arrays.asList(args);
			this.thread = Thread.currentThread().getName();
		}

		@Override
		public String toString() {
			return name + args;
		}
	}

	/** Every call that the engine received, in order; SPPlugin's callbacks land here too. */
	public static final List<Call> calls = new CopyOnWriteArrayList<Call>();

	/** What onMainloop answers. */
	public static boolean running = true;

	static void record(String name, Object... args) {
		calls.add(new Call(name, args));
	}

	@Implementation
	public static void onInit(int width, int height, String firmPath, String dataPath, AssetManager assetManager) {
		record("onInit", width, height, firmPath, dataPath);
	}

	@Implementation
	public static boolean onMainloop() {
		record("onMainloop");
		return running;
	}

	@Implementation
	public static void onSizeChanged(int newWidth, int newHeight) {
		record("onSizeChanged", newWidth, newHeight);
	}

	@Implementation
	public static void onTouches(TouchInfo[] touches, int count, int action) {
		StringBuilder pointers = new StringBuilder();
		for (int i = 0; i < count; i++)
			pointers.append(i == 0 ? "" : " ").append(touches[i].mId).append(':').append(touches[i].mX).append(',').append(touches[i].mY);
		record("onTouches", pointers.toString(), count, action);
	}

	@Implementation
	public static void onKeyEvent(int keyCode, boolean isPressed) {
		record("onKeyEvent", keyCode, isPressed);
	}

	@Implementation
	public static void onPaused() {
		record("onPaused");
	}

	@Implementation
	public static void onResume() {
		record("onResume");
	}

	@Implementation
	public static void onFinal() {
		record("onFinal");
	}

	@Implementation
	public static void onIMECommitText(String text) {
		record("onIMECommitText", text);
	}

	@Implementation
	public static void onIMEDeleteBackward() {
		record("onIMEDeleteBackward");
	}

	@Implementation
	public static boolean onSystemExitPressed() {
		record("onSystemExitPressed");
		return false;
	}
}
