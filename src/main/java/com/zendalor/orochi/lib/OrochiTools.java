package com.zendalor.orochi.lib;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * File, asset and URL helpers of the update and push code.
 */
public class OrochiTools {

	/** Deletes a file, or a folder with all that it holds. */
	public static void deleteFile(File file) {
		// listFiles gives null for a plain file, so only folders recurse.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				deleteFile(child);
		}
		// Children go first, as a folder must be empty to be deleted; a failed delete is ignored.
		file.delete();
	}

	/** Copies an asset into the app-private library folder; false on failure. */
	public static boolean copyLibraryFromAssets(Context context, String assetPath, String libraryName) {
		try {
			return copyLibrary(context, context.getAssets().open(assetPath), libraryName);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Copies a file into the app-private library folder; false on failure. */
	public static boolean copyLibraryFromFile(Context context, String path, String fileName) {
		try {
			return copyLibrary(context, new FileInputStream(path), fileName);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Closes both streams, also on failure, and overwrites a file of the same name. It never
	 * returns false: errors are thrown, and the callers turn them into false.
	 */
	private static boolean copyLibrary(Context context, InputStream in, String libraryName) throws IOException {
		try {
			OutputStream out = new FileOutputStream(new File(getLibraryDir(context), libraryName));
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return true;
	}

	/** The app-private folder where updated engine libraries are copied and loaded from. */
	static File getLibraryDir(Context context) {
		return context.getDir("libs", Context.MODE_PRIVATE);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0)
			out.write(buffer, 0, count);
	}

	/** The bytes of an asset, or null when there is no such asset. */
	public static byte[] getFromAssets(Context context, String fileName) {
		try {
			InputStream in = context.getAssets().open(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			// Null on any read error, not only a missing asset.
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/** The last path segment of a URL, without its query. */
	public static String getNameFromUrl(String url) {
		int query = url.indexOf('?');
		if (query >= 0)
			url = url.substring(0, query);
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/** The MIME type without its parameters, in lower case. */
	public static String sanitizeMimeType(String mimeType) {
		int semicolon = mimeType.indexOf(';');
		if (semicolon >= 0)
			mimeType = mimeType.substring(0, semicolon);
		// For example, "Text/HTML; charset=UTF-8" gives "text/html".
		return mimeType.trim().toLowerCase(Locale.ROOT);
	}

	/** Appends "&sign=" and the lower-case hex MD5 of the parameters followed by the key. */
	public static String encryptUrl(String params, String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((params + key).getBytes("UTF-8"));
			// BigInteger drops leading zero digits, so %032x pads the hex back to all 32.
			return params + "&sign=" + String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
