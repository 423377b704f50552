/*
 * Drives a full launch from the launcher intent to the game screen, printing each screen as it
 * appears. The version-check reply from the local UpdateServer reports code 0, so no update is
 * needed. A tap, a key press, committed text and back are then sent to the game, and every
 * recorded engine call is printed with its thread. The only checks are the timeouts inside
 * Harness.
 */
package com.zendalor.orochi.app;

import static com.zendalor.orochi.Harness.next;
import static com.zendalor.orochi.Harness.start;
import static com.zendalor.orochi.Harness.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.robolectric.RuntimeEnvironment;

import com.zendalor.orochi.stubs.ShadowOrochiNative;
import com.zendalor.orochi.stubs.UpdateServer;
import com.zendalor.orochi.update.VersionChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The README's start: opens the app as Android does when the user taps its icon, in its host,
 * Robolectric, and follows it to the game screen against the update-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		// The server serves files from the target folder on its default port.
		UpdateServer server = new UpdateServer(UpdateServer.DEFAULT_PORT, new File("target"));
		// Signed with the app's key and reporting code 0, so the update screen goes straight on.
		server.answer("/vc", VersionChecker.ENCRYPT_KEY, "<VerCheckResult><responsecode>0</responsecode></VerCheckResult>");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		// The same intent a tap on the app icon sends.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity;
		// Each screen is started and the intent it starts next is followed. A screen that never
		// starts another makes next fail after 30 s.
		while (true) {
			activity = start(intent);
			System.out.println("screen: " + activity.getClass().getSimpleName());
			if (activity instanceof OrochiSamplesActivity)
				break;
			intent = next(activity);
		}

		View view = activity.findViewById(android.R.id.content);
		View game = ((android.view.ViewGroup) view).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		// A tap, a key press and committed text each reach the engine through the view's own
		// dispatch.
		game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
		game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 200, 0));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		game.onCreateInputConnection(new EditorInfo()).commitText("orochi", 1);
		activity.onBackPressed();
		// The run stops once back has brought up the exit dialog, which is left open.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		System.out.println("exit dialog shown");
		for (ShadowOrochiNative.Call call : ShadowOrochiNative.calls)
			System.out.println("engine: " + call + " on " + call.thread);
		// The server is stopped only on success; a failure above leaves it running.
		server.stop();
	}
}
