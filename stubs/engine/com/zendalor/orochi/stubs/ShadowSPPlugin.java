// Stand-in for the native engine's plugin callbacks (SPPlugin's native methods): a Robolectric
// shadow, named in robolectric.properties, that records them with ShadowOrochiNative's calls.
package com.zendalor.orochi.stubs;

import com.zendalor.orochi.lib.SPPlugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Hashtable;

@Implements(SPPlugin.class)
public class ShadowSPPlugin {

	@Implementation
	protected static void nativeOnPayResult(int resultCode, String tradeNo, Hashtable<String, String> param) {
		ShadowOrochiNative.record("nativeOnPayResult", resultCode, tradeNo, param);
	}

	@Implementation
	protected static void nativeOnLoginResult(int resultCode, String sessionId, Hashtable<String, String> param) {
		ShadowOrochiNative.record("nativeOnLoginResult", resultCode, sessionId, param);
	}

}
