/*
 * Static call helpers: a process-wide call volume, a cached anonymous contact picture, composing a
 * photo onto the user background, and adding entries to the system call log.
 */
package com.telvafen.sip.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.provider.CallLog;
import android.util.Log;

import com.telvafen.sip.Global;
import com.telvafen.sip.util.StringUtils;

public class Calls
{

	//
	// Fields
	//

	private static float volume = 1.0f;
	/**
	 * Built on the first getAnonymous call from that context's resources and reused for every
	 * later context.
	 */
	private static Drawable anonymous;

	//
	// Public
	//

	/**
	 * @return call volume [ 0 .. 1 ]
	 */
	public static float getVolume()
	{
		return volume;
	}

	/**
	 * @param volume
	 *            call volume [ 0 .. 1 ]
	 */
	public static void setVolume(float volume)
	{
		// Stored as given; nothing here keeps it within 0..1.
		Calls.volume = volume;
	}

	public static Drawable getAnonymous(Context context)
	{
		if (anonymous == null)
			anonymous = wrapPhoto(context, null);
		return anonymous;
	}

	public static Drawable wrapPhoto(Context context, Drawable photo)
	{
		Resources rscs = context.getResources();
		// A null photo is replaced by the anonymous drawable before being layered with the
		// background through Images.compose.
		return Images.compose((photo == null ? rscs.getDrawable(R.drawable.anonymous) : photo), rscs
				.getDrawable(R.drawable.user_background));
	}

	public static void addCallRecord(Context context, String number, long duration, int type)
	{
		if (!StringUtils.isValid(number))
			return;
		try
		{
			ContentValues values = new ContentValues();
			values.put(CallLog.Calls.NUMBER, number);
			// Backdated by the duration in seconds so the entry shows the call start, e.g.
			// duration 60 gives now minus 60000 ms.
			values.put(CallLog.Calls.DATE, System.currentTimeMillis() - duration * 1000L);
			values.put(CallLog.Calls.DURATION, duration);
			values.put(CallLog.Calls.TYPE, type);
			context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
		}
		catch (Exception t)
		{
			// Any failure, such as a refused insert, is only logged, without a stack trace, and
			// the call is otherwise dropped.
			Log.e(Global.TAG, "failed adding record for " + number);
		}
	}
}
