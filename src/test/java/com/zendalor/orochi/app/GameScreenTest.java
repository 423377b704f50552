/*
 * Robolectric tests for the launch chain, the first-run copy of the engine library and the game
 * screen. Before each test, storage is mounted and Harness.reset clears the static state left by
 * the last test. Activities are built through start, and tearDown pauses each one left in started.
 * Engine calls are recorded in ShadowOrochiNative.calls with their name, arguments and thread.
 * Because those calls come from the GL thread, the engine and awaitEngine helpers filter them by
 * name and poll through Harness.waitFor, which runs the main looper between checks.
 */
package com.zendalor.orochi.app;

import static com.zendalor.orochi.Harness.next;
import static com.zendalor.orochi.Harness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ImageView;

import cn.uc.gamesdk.UCGameSDK;

import com.zendalor.orochi.lib.OrochiActivity;
import com.zendalor.orochi.lib.OrochiGLView;
import com.zendalor.orochi.lib.R;
import com.zendalor.orochi.lib.SPPlugin;
import com.zendalor.orochi.Harness;
import com.zendalor.orochi.stubs.ShadowOrochiNative;
import com.zendalor.orochi.update.VersionChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The launch chain, the first-run unpack and the game screen over the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	/**
	 * The Robolectric application, whose private folders and preferences are what the code under
	 * test reads and writes.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every controller built by start, so tearDown can pause it; a test that destroys one removes
	 * it from here first.
	 */
	private final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Harness.reset();
	}

	@After
	public void tearDown() {
		// Each activity still in the list is paused, which sends onPause to any game view left
		// running.
		for (ActivityController<?> controller : started)
			controller.pause();
	}

	private <T extends android.app.Activity> T start(Class<T> type) {
		// setup drives create, start, postCreate, resume and visible, so the activity is fully
		// resumed when this returns.
		ActivityController<T> controller = Robolectric.buildActivity(type).setup();
		started.add(controller);
		return controller.get();
	}

	private static List<String> engine(String name) {
		// Matching calls in recorded order, each as its Call string, e.g. "onResume[]" for a call
		// with no arguments.
		List<String> found = new ArrayList<>();
		for (ShadowOrochiNative.Call call : ShadowOrochiNative.calls)
			if (call.name.equals(name))
				found.add(call.toString());
		return found;
	}

	private static List<String> awaitEngine(String name, int count) {
		// Polls until at least count calls have arrived; more may still come after this returns.
		waitFor(() -> engine(name).size() >= count);
		return engine(name);
	}

	private static void idle() {
		// Runs the tasks already due on the main looper, without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launcherStartsTheLogoThroughTheMissingHook() {
		// The launcher's next started activity must be the logo screen.
		Intent next = next(start(TxbActivity.class));
		assertEquals(LogoActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void logoFadesInEachImageForItsTimeSwallowsKeysAndStartsTheUpdate() {
		// the host's frames move the clock: pre_sp 2 s, the layout's own image 3 s, sp 2 s
		long begin = SystemClock.uptimeMillis();
		LogoActivity logo = start(LogoActivity.class);
		// Elapsed uptime across start must cover every image: 2 + 3 + 2 = 7 s, with up to 500 ms
		// more for the frames.
		long took = SystemClock.uptimeMillis() - begin;
		assertTrue("took " + took, took >= 7000 && took < 7500);
		Drawable last = ((ImageView) logo.findViewById(R.id.logo_image)).getDrawable();
		// The image left in the view must be the final one, recognised by its bitmap width of 16.
		assertEquals(16, ((BitmapDrawable) last).getBitmap().getWidth());
		assertEquals(UpdateActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
		assertTrue(logo.isFinishing());
		// Key presses return true, so they are swallowed even after the logo has finished.
		assertTrue(logo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(logo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
	}

	@Test
	public void firstRunCopiesTheLibrariesOnce() throws Exception {
		String external = OrochiActivity.getExternalStorageDirectory(app);
		File stale = new File(external + "Resource/old.txt");
		stale.getParentFile().mkdirs();
		stale.createNewFile();
		// The private library folder, the same one OrochiTools.getLibraryDir returns.
		File library = new File(app.getDir("libs", Context.MODE_PRIVATE), "liborochi.so");

		start(UpdateActivity.class);

		assertFalse(stale.exists());
		try (InputStream asset = app.getAssets().open("Resource/libs/liborochi.so")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(library.toPath()));
		}
		// The first run stores the app's versionCode, and that stored value marks later launches
		// as not first runs.
		assertEquals(OrochiActivity.getAppVersionNumber(app),
				app.getSharedPreferences(VersionChecker.STR_SETTING, 0).getFloat(VersionChecker.STR_VERSION, -1), 0);

		// The second start must not copy again, because the stored version tells it this is no
		// longer a first run.
		library.delete();
		start(UpdateActivity.class);
		assertFalse(library.exists());
	}

	@Test
	public void aFailingCopyShowsTheCopyErrorAndTheNextLaunchUnpacksAgain() {
		// A folder sitting where liborochi.so should go makes the file copy fail.
		new File(app.getDir("libs", Context.MODE_PRIVATE), "liborochi.so").mkdirs();
		start(UpdateActivity.class);
		// The message is copy_so, then the library name, then error.
		assertEquals(app.getString(R.string.copy_so) + "orochi" + app.getString(R.string.error),
				shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getMessage().toString());
		// No version is stored, so the default -1 comes back and the next launch unpacks again.
		assertEquals(-1, app.getSharedPreferences(VersionChecker.STR_SETTING, 0).getFloat(VersionChecker.STR_VERSION, -1), 0);
	}

	@Test
	public void aLibraryThatFailsToLoadShowsTheInitTip() throws Exception {
		// These three bytes are not a loadable library; because a private copy wins over the
		// packaged one, loading it fails.
		Files.write(new File(app.getDir("libs", Context.MODE_PRIVATE), "liborochi.so").toPath(), new byte[] {1, 2, 3});
		start(OrochiSamplesActivity.class);
		idle();
		assertEquals(app.getString(R.string.init_so), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// onCreate returned before creating the view, so the engine saw no call at all.
		assertTrue(ShadowOrochiNative.calls.isEmpty());
	}

	private OrochiGLView startGame() {
		OrochiSamplesActivity game = start(OrochiSamplesActivity.class);
		// onCreate sets the GL view as the content, so it is the only child of
		// android.R.id.content.
		return (OrochiGLView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static MotionEvent touch(int action, int pointers) {
		// Pointer i gets id i and sits at (10(i+1), 20(i+1)); two pointers, for example, sit at
		// (10,20) and (20,40).
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 * (i + 1);
			coords[i].y = 20 * (i + 1);
		}
		// Down and event times, meta, buttons, device, edge flags, source and flags are all 0; x
		// and y precision are 1.
		return MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void theGameScreenStartsThePluginAndPassesInputToTheEngine() {
		OrochiGLView view = startGame();
		// The view is built on the activity that onCreate stored last.
		assertSame(OrochiActivity.mActivity, view.getContext());
		assertEquals("com.zendalor.plugins.UCPlugin", SPPlugin.getClassName());
		// The plugin named by the meta-data was created, and its initialisation asked the SDK for
		// the floating button.
		assertTrue(UCGameSDK.defaultSDK().calls.toString(), UCGameSDK.defaultSDK().calls.contains("createFloatButton"));
		// The resume done by setup reaches the engine as exactly one onResume.
		assertEquals(Arrays.asList("onResume[]"), awaitEngine("onResume", 1));
		assertTrue(OrochiActivity.mRunning);

		// Index 1 shifted into the action's index bits marks the second finger as the one going
		// down or up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 2));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 2));
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 2));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 1));
		// The cancel carries 11 pointers, but only ten reach the engine.
		view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 11));
		String one = "0:10.0,20.0";
		String two = one + " 1:20.0,40.0";
		StringBuilder ten = new StringBuilder(one);
		for (int i = 1; i < 10; i++)
			ten.append(' ').append(i).append(':').append(10f * (i + 1)).append(',').append(20f * (i + 1));
		// Each call lists id:x,y pairs, the pointer count and a number. The expected numbers are 0
		// for down and pointer down, 2 for move, 1 for pointer up and up, and 8 for the
		// ten-pointer cancel.
		assertEquals(Arrays.asList("onTouches[" + one + ", 1, 0]", "onTouches[" + two + ", 2, 0]", "onTouches[" + two + ", 2, 2]",
				"onTouches[" + two + ", 2, 1]", "onTouches[" + one + ", 1, 1]", "onTouches[" + ten + ", 10, 8]"),
				awaitEngine("onTouches", 6));

		view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		view.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// 29 is KEYCODE_A; true marks the press and false the release.
		assertEquals(Arrays.asList("onKeyEvent[29, true]", "onKeyEvent[29, false]"), awaitEngine("onKeyEvent", 2));

		// Committed text must give one onIMECommitText, and a DEL press-and-release pair must give
		// a single onIMEDeleteBackward.
		InputConnection ime = view.onCreateInputConnection(new EditorInfo());
		ime.commitText("orochi", 1);
		ime.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		ime.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		assertEquals(Arrays.asList("onIMECommitText[orochi]"), awaitEngine("onIMECommitText", 1));
		assertEquals(Arrays.asList("onIMEDeleteBackward[]"), awaitEngine("onIMEDeleteBackward", 1));
		// Every engine call recorded so far ran on a GL thread, never on the test thread.
		for (ShadowOrochiNative.Call call : ShadowOrochiNative.calls)
			assertTrue(call.thread, call.thread.startsWith("GLThread"));

		// Pausing the one game controller must reach the engine as onPaused and clear mRunning.
		started.get(0).pause();
		assertEquals(Arrays.asList("onPaused[]"), awaitEngine("onPaused", 1));
		assertFalse(OrochiActivity.mRunning);
	}

	@Test
	public void backAsksToExitAndConfirmingEndsTheAppThroughThePlugin() {
		startGame();
		OrochiActivity game = OrochiActivity.mActivity;
		game.onBackPressed();
		// The dialog appears only after the engine has seen the press, so both are awaited in
		// turn.
		awaitEngine("onSystemExitPressed", 1);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.ask_to_exit), shadowOf(dialog).getMessage().toString());

		// Confirming goes through the spClass hook, which must finish the activity and make one
		// exitSDK call.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(game.isFinishing());
		assertEquals(1, UCGameSDK.defaultSDK().calls.stream().filter("exitSDK"::equals).count());
		// Destroying afterwards sends onFinal to the engine but must not call exitSDK a second
		// time.
		started.remove(0).pause().stop().destroy();
		assertEquals(Arrays.asList("onFinal[]"), engine("onFinal"));
		assertEquals(1, UCGameSDK.defaultSDK().calls.stream().filter("exitSDK"::equals).count());
	}

	@Test
	public void theRendererInitsLandscapeResizesReinitsAndRunsTheMainLoop() {
		OrochiGLView view = startGame();
		// Read from the private field so that surface callbacks can be driven directly, without a
		// real surface.
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
		OrochiActivity game = OrochiActivity.mActivity;
		String paths = ", " + OrochiActivity.mApkPath + ", " + OrochiActivity.getExternalStorageDirectory(app) + "]";

		// The first size sets up the engine with the sides in landscape order, 1280 by 720, plus
		// the APK and storage paths. A later size only resizes. A new surface sets up again with
		// the first size, not with 1920 by 1080.
		renderer.onSurfaceChanged(null, 720, 1280);
		renderer.onSurfaceChanged(null, 1920, 1080);
		renderer.onSurfaceCreated(null, null);
		assertEquals(Arrays.asList("onInit[1280, 720" + paths, "onInit[1280, 720" + paths), engine("onInit"));
		assertEquals(Arrays.asList("onSizeChanged[1920, 1080]"), engine("onSizeChanged"));

		renderer.onDrawFrame(null);
		// Each frame calls onMainloop only while mRunning is true, so the second frame adds
		// nothing.
		assertEquals(1, engine("onMainloop").size());
		OrochiActivity.mRunning = false;
		renderer.onDrawFrame(null);
		assertEquals(1, engine("onMainloop").size());
		OrochiActivity.mRunning = true;
		assertFalse(game.isFinishing());
		// Once the engine reports it is no longer running, the next frame finishes the activity.
		ShadowOrochiNative.running = false;
		renderer.onDrawFrame(null);
		assertTrue(game.isFinishing());
	}
}
