/*
 * Static helpers that return device identifiers as strings, with "Unknown" standing in whenever a
 * value cannot be had. getDeviceId takes its UUID from DeviceIdFactory. The phone number and IMEI
 * helpers ask TelephonyManager and also fall back to "Unknown" when the value is null or the
 * lookup throws.
 */
package com.zendalor.orochi.lib;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class AndroidUtil {
	public static String getDeviceId(Context context) {
		DeviceIdFactory deviceIdFactory = new DeviceIdFactory(context);
		UUID devUUID = deviceIdFactory.getDeviceUuid();
		return devUUID == null ? "Unknown" : devUUID.toString();
	}
	/**
	 * Any exception, for example a missing permission, is logged and the "Unknown" preset is kept.
	 */
	public static String getPhoneNumber(Context context) {
		String phoneNumber = "Unknown";
		try {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			phoneNumber = tm.getLine1Number();
			if (phoneNumber == null) {
				phoneNumber = "Unknown";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return phoneNumber;
	}
	/**
	 * Reads the same way as getPhoneNumber, through the telephony device id.
	 */
	public static String getIMEI(Context context) {
		String imei = "Unknown";
		try {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
			if (imei == null) {
				imei = "Unknown";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imei;
	}
}
