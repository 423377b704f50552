package com.zendalor.orochi.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * A UUID that stays the same for the device: made once, from ANDROID_ID where there is one, else
 * at random, and kept in the app's preferences.
 */
public class DeviceIdFactory {
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";

	private final Context context;

	public DeviceIdFactory(Context context) {
		this.context = context;
	}

	public UUID getDeviceUuid() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		// Once stored, the id never changes, even if ANDROID_ID later does.
		if (id != null)
			return UUID.fromString(id);
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A name-based UUID, so the same ANDROID_ID gives the same UUID again if the preferences
		// are cleared; with no ANDROID_ID it is random.
		UUID uuid = androidId != null ? UUID.nameUUIDFromBytes(androidId.getBytes()) : UUID.randomUUID();
		prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
		return uuid;
	}
}
