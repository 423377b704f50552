/*
 * Starts OrochiSamplesActivity under Robolectric and calls the SPPlugin it built, taken from its
 * mPlugin field, as the engine would. The UCGameSDK from defaultSDK records its own calls in
 * sdk.calls and is told whether users sign in or pay. The results the plugin sends back land in
 * ShadowOrochiNative.calls on a GL thread after the call returns, so results polls for them.
 */
package com.zendalor.plugins;

import static com.zendalor.orochi.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.uc.gamesdk.UCGameSDK;

import com.zendalor.orochi.Harness;
import com.zendalor.orochi.app.OrochiSamplesActivity;
import com.zendalor.orochi.lib.AndroidUtil;
import com.zendalor.orochi.lib.OrochiActivity;
import com.zendalor.orochi.lib.SPPlugin;
import com.zendalor.orochi.stubs.ShadowOrochiNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

/** The UC plugin that the game screen creates, called as the engine calls it. */
@RunWith(RobolectricTestRunner.class)
public class UCPluginTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * defaultSDK is shared, so calls made while the activity is set up stay in sdk.calls; tests
	 * that check only their own calls clear it first.
	 */
	private final UCGameSDK sdk = UCGameSDK.defaultSDK();
	private ActivityController<OrochiSamplesActivity> game;
	private SPPlugin plugin;

	@Before
	public void setUp() {
		Harness.reset();
		game = Robolectric.buildActivity(OrochiSamplesActivity.class).setup();
		// The plugin the activity built from the manifest, so its setup calls are what the first
		// test checks.
		plugin = ReflectionHelpers.getField(game.get(), "mPlugin");
	}

	@After
	public void tearDown() {
		game.pause();
	}

	private static Hashtable<String, String> params(String... pairs) {
		Hashtable<String, String> table = new Hashtable<>();
		// Alternating key and value; an odd count throws ArrayIndexOutOfBoundsException on the
		// last key.
		for (int i = 0; i < pairs.length; i += 2)
			table.put(pairs[i], pairs[i + 1]);
		return table;
	}

	/** The engine's results of that name, once there are count of them. */
	private static List<String> results(String name, int count) {
		List<String> found = new ArrayList<>();
		// Rebuilds the list on each poll, so it holds every matching call in order, possibly more
		// than count.
		waitFor(() -> {
			found.clear();
			for (ShadowOrochiNative.Call call : ShadowOrochiNative.calls) {
				if (call.name.equals(name)) {
					// Each result must arrive on a thread whose name starts with GLThread, as
					// GLSurfaceView names its render thread.
					assertTrue(call.thread, call.thread.startsWith("GLThread"));
					found.add(call.toString());
				}
			}
			return found.size() >= count;
		});
		return found;
	}

	@Test
	public void theGameScreenInitialisesThePluginFromTheManifest() {
		assertTrue(plugin instanceof UCPlugin);
		assertEquals(Arrays.asList("setOrientation LANDSCAPE", "initSDK cpId=20087 gameId=119474 serverId=1333", "createFloatButton"),
				sdk.calls);
		assertEquals("UC", plugin.getName());
		assertEquals("3.1.2", plugin.getVersion());
		assertEquals(1042, plugin.getId());
	}

	@Test
	public void loginReportsTheSessionAndAClosedWindowOnlyBeforeASuccess() {
		// A cancelled login reports code 1 only while no login has yet succeeded.
		sdk.setUserSignsIn(false);
		plugin.login(params());
		assertEquals(Arrays.asList("nativeOnLoginResult[1, , {}]"), results("nativeOnLoginResult", 1));

		sdk.setUserSignsIn(true);
		plugin.login(params());
		String success = results("nativeOnLoginResult", 2).get(1);
		assertEquals("nativeOnLoginResult[0, , {sid=" + sdk.getSid() + "}]", success);

		sdk.setUserSignsIn(false);
		plugin.login(params());
		// Runs anything the third login posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		plugin.pay(params("price", "6", "serverId", "1"));
		// Once the pay result is in, a login result sent before it would be too, so the count
		// staying at 2 shows the third login reported nothing.
		results("nativeOnPayResult", 1);
		assertEquals(2, results("nativeOnLoginResult", 2).size());
	}

	@Test
	public void payReportsEachAnswerOfTheSdk() {
		// In order: 2 before the SDK takes payment, 0 with orderId UC1 on success, 1 for price 0,
		// 1 with the parse message for "one", 1 for a missing serverId and 1 after onFinalize.
		plugin.pay(params("ext", "gold", "price", "6", "serverId", "1"));
		sdk.setUserPays(true);
		plugin.pay(params("ext", "gold", "price", "6", "serverId", "1"));
		plugin.pay(params("ext", "gold", "price", "0", "serverId", "1"));
		plugin.pay(params("ext", "gold", "price", "6", "serverId", "one"));
		plugin.pay(params("ext", "gold", "price", "6"));
		String missing = null;
		try {
			// Takes the message Integer.parseInt gives for null from the runtime, to match what a
			// missing serverId reports.
			Integer.parseInt(null);
		} catch (NumberFormatException e) {
			missing = e.getMessage();
		}
		plugin.onFinalize();
		plugin.pay(params("ext", "gold", "price", "6", "serverId", "1"));
		assertEquals(Arrays.asList("nativeOnPayResult[2, , {}]", "nativeOnPayResult[0, , {orderId=UC1}]", "nativeOnPayResult[1, , {}]",
				"nativeOnPayResult[1, For input string: \"one\", {}]",
				"nativeOnPayResult[1, " + missing + ", {}]",
				"nativeOnPayResult[1, , {}]"), results("nativeOnPayResult", 6));
	}

	@Test
	public void userCentreAndTheFloatButton() {
		sdk.calls.clear();
		plugin.openBBS(params());
		plugin.callFunc(params("func", "ShowFlowButton", "x", "10", "y", "20.5", "visible", "true"));
		// An unknown func reaches nothing; ShowFlowButton parses x and y as floats, so 10 becomes
		// 10.0.
		plugin.callFunc(params("func", "Other", "x", "1", "y", "1"));
		// Runs what the calls posted to the main looper before sdk.calls is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("enterUserCenter", "showFloatButton 10.0,20.5,true"), sdk.calls);
	}

	@Test
	public void finalisingExitsTheSdkOnceAndRunsTheCloser() {
		sdk.calls.clear();
		boolean[] closed = {false};
		// The closer given to OnSpFinal must run when the plugin is finalised, along with the two
		// SDK calls, in that order.
		UCPlugin.OnSpFinal(() -> closed[0] = true);
		plugin.onFinalize();
		assertTrue(closed[0]);
		assertEquals(Arrays.asList("destoryFloatButton", "exitSDK"), sdk.calls);
	}

	@Test
	public void metadataLookupsReadTheManifest() {
		assertEquals(20087, plugin.getMetaInt("cpId"));
		// Missing keys give 0 for numbers, null for objects and an empty string for strings.
		assertEquals(0, plugin.getMetaInt("missing"));
		assertEquals(0, plugin.getMetaLong("missing"));
		assertEquals(1333, plugin.getMetaObject("serverId"));
		assertNull(plugin.getMetaObject("missing"));
		assertEquals("com.zendalor.plugins.UCPlugin", SPPlugin.getClassName());
		assertEquals("", SPPlugin.getMetaString("missing"));
		// Setting up the game screen leaves it in the static OrochiActivity.mActivity.
		assertEquals(OrochiActivity.mActivity, game.get());
	}

	@Test
	public void deviceIdStaysTheSameAndTelephonyValuesFallBackToUnknown() {
		String id = AndroidUtil.getDeviceId(app);
		UUID.fromString(id);
		// The device id is a UUID and the same on a second call.
		assertEquals(id, AndroidUtil.getDeviceId(app));
		// With no number or device id in the telephony shadow, both read as Unknown.
		assertEquals("Unknown", AndroidUtil.getPhoneNumber(app));
		assertEquals("Unknown", AndroidUtil.getIMEI(app));

		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setLine1Number("5550100");
		shadowOf(telephony).setDeviceId("356938035643809");
		// Once the shadow has values, they come back unchanged.
		assertEquals("5550100", AndroidUtil.getPhoneNumber(app));
		assertEquals("356938035643809", AndroidUtil.getIMEI(app));
	}
}
