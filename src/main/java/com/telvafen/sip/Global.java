/*
 * Static helpers shared across the app: the log tag and user agent, a lazily created recordings
 * Index, contact name lookup, device model and API level checks, raw resource copying, and the app
 * folder on external storage. The recordings index is one shared instance behind synchronized
 * accessors, created on demand and dropped by releaseRecordings.
 */
package com.telvafen.sip;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;

import com.telvafen.sip.recordings.Index;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Global {
	public static final String VERSION = "2.0.5";
	public static final String TAG = "3CXPhone";
	public static final int NETTYPE_NONE = 0;
	public static final int NETTYPE_WIFI = 1;
	public static final int NETTYPE_3G = 2;
	public static final int NETTYPE_DISCOVER = 3;

	public static String tag(String tag) {
		return TAG;
	}

	public static String getUserAgent() {
		return "3CXPhone for Android " + VERSION;
	}

	private static Index recordings;

	public static Index getRecordings() throws IOException {
		return getRecordings(true);
	}

	public static synchronized Index getRecordings(boolean createIfNeeded) throws IOException {
		// With createIfNeeded false this returns null when no index exists, so callers can check
		// without creating one.
		if (recordings == null && createIfNeeded) {
			recordings = new Index();
		}
		return recordings;
	}

	public static synchronized void releaseRecordings() {
		if (recordings != null) {
			try {
				// The field is cleared in finally, so even if release throws, the next
				// getRecordings call builds a fresh index.
				recordings.release();
			}
			finally {
				recordings = null;
				System.gc();
			}
		}
	}

	public static String lookupName(Context context, String num) {
		String lookup = null;
		// Queries the phone filter URI for the number and takes the name column of the first
		// match; the result is null when nothing matches or the column is absent.
		Uri phoneRef = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, num);
		if (phoneRef != null) {
			Cursor c = context.getContentResolver().query(phoneRef, null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					int index = c.getColumnIndex(Contacts.PeopleColumns.NAME);
					if (index != -1) {
						lookup = c.getString(index);
					}
				}
				c.close();
			}
		}
		return lookup;

	}

	public static boolean onDroid() {
		return Global.modelMatches("droid") || Global.modelMatches("milestone");
	}

	public static boolean onNexus() {
		return Global.modelMatches("nexus");
	}

	public static boolean onLiquid() {
		return Global.modelMatches("liquid");
	}

	public static boolean onSamsungI5800() {
		return Global.modelMatches("i5800");
	}

	public static boolean onGalaxyS() {
		return Global.modelMatches("i9000");
	}

	public static boolean modelMatches(String name) {
		String model = android.os.Build.MODEL;
		// Case-insensitive substring test on the lowercased model, so any model containing i9000
		// matches.
		return model.toLowerCase().contains(name);
	}

	/**
	 * Android 2.0 API level is 5
	 * if you're targeting an earlier version and checking for build-in features, make sure you check VERSION_CODE as well
	 */
	public static boolean onEclair() {
		return versionEquals(5, true);
	}

	public static boolean versionEquals(int toLevel, boolean plusEq) {
		int level = Integer.parseInt(Build.VERSION.SDK);
		// Parses the SDK string; with plusEq true this means level >= toLevel, so toLevel 5 on
		// level 8 gives true.
		return toLevel == level || plusEq && level > toLevel;
	}

	public static boolean copyRaw(File dest, Context context, int[] resourceIdList) throws IOException {
		OutputStream os = new FileOutputStream(dest);

		// Appends every listed raw resource, in the given order, into the one destination file,
		// replacing whatever it held before.
		for (int resourceId : resourceIdList) {
			InputStream is = context.getResources().openRawResource(resourceId);
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
			is.close();
			os.flush();
		}
		os.close();
		return true;

	}

	public static File getRoot() {
		File result = new File("/sdcard/3CXPhone");
		// Creates the folder on first use; the mkdirs result is not checked, and isRootAvailable
		// reports whether it exists.
		if (!result.exists()) {
			result.mkdirs();
		}
		return result;
	}

	public static boolean isRootAvailable() {
		boolean b = false;
		try {
			File root = getRoot();
			b = root.exists();
		}
		catch (Throwable t) {
			b = false;
		}
		return b;
	}

	public static void sleep(int millis) {
		// Zero or negative durations return at once; an interrupt just ends the sleep early.
		if (millis > 0) {
			try {
				Thread.sleep(millis);
			}
			catch (InterruptedException e) {
			}
		}

	}
}
