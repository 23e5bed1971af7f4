/*
 * Describes the twelve dial pad keys, mapped by button view id to the letters shown under each key
 * and the character it dials. play turns that character into a DTMF tone and plays it at the
 * notification stream's current loudness, scaled to a percentage.
 */
package com.telvafen.sip.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

class Digit
{

	//
	// Constants
	//

	public static Map<Integer, Digit> DIGITS = new HashMap<Integer, Digit>();

	static
	{
		DIGITS.put(R.id.d_1, new Digit("", "1"));
		DIGITS.put(R.id.d_2, new Digit("ABC", "2"));
		DIGITS.put(R.id.d_3, new Digit("DEF", "3"));
		DIGITS.put(R.id.d_4, new Digit("GHI", "4"));
		DIGITS.put(R.id.d_5, new Digit("JKL", "5"));
		DIGITS.put(R.id.d_6, new Digit("MNO", "6"));
		DIGITS.put(R.id.d_7, new Digit("PQRS", "7"));
		DIGITS.put(R.id.d_8, new Digit("TUV", "8"));
		DIGITS.put(R.id.d_9, new Digit("WXYZ", "9"));
		DIGITS.put(R.id.d_star, new Digit("", "*"));
		DIGITS.put(R.id.d_0, new Digit("", "0"));
		DIGITS.put(R.id.d_pound, new Digit("", "#"));
	}

	//
	// Fields
	//

	String display;
	String index;

	//
	// Constructors
	//

	Digit(String display)
	{
		// Leaves index as an empty string.
		this(display, "");
	}

	Digit(String display, String index)
	{
		this.display = display;
		this.index = index;
	}

	//
	// Public
	//

	/**
	 * Plays the DTMF tone of the digit at the notification stream volume
	 */
	void play(Context context, Desktop desktop)
	{
		int dtmf;
		// Only the first character of index picks the tone; '#' and '*' map to the P and S tones,
		// and any other character returns silently. The desktop argument is not read.
		switch (index.charAt(0))
		{
		case '#':
			dtmf = ToneGenerator.TONE_DTMF_P;
			break;
		case '*':
			dtmf = ToneGenerator.TONE_DTMF_S;
			break;
		case '0':
			dtmf = ToneGenerator.TONE_DTMF_0;
			break;
		case '1':
			dtmf = ToneGenerator.TONE_DTMF_1;
			break;
		case '2':
			dtmf = ToneGenerator.TONE_DTMF_2;
			break;
		case '3':
			dtmf = ToneGenerator.TONE_DTMF_3;
			break;
		case '4':
			dtmf = ToneGenerator.TONE_DTMF_4;
			break;
		case '5':
			dtmf = ToneGenerator.TONE_DTMF_5;
			break;
		case '6':
			dtmf = ToneGenerator.TONE_DTMF_6;
			break;
		case '7':
			dtmf = ToneGenerator.TONE_DTMF_7;
			break;
		case '8':
			dtmf = ToneGenerator.TONE_DTMF_8;
			break;
		case '9':
			dtmf = ToneGenerator.TONE_DTMF_9;
			break;
		default:
			return;
		}

		// Without a context the tone plays at full volume.
		int volume = 100;
		int stream = AudioManager.STREAM_NOTIFICATION;
		if (context != null)
		{
			AudioManager amg = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int nMaxVolume = amg.getStreamMaxVolume(stream);
			if (nMaxVolume > 0)
				volume = amg.getStreamVolume(stream) * 100 / nMaxVolume;
			else
				volume = 0;
		}

		if (volume > 0)
		{
			// ToneGenerator takes volumes from 0 to 100, hence the clamp.
			if (volume > 100)
				volume = 100;
			try
			{
				// Plays a 150 ms tone and releases the generator after it. Errors from creating the
				// ToneGenerator are ignored.
				final ToneGenerator tone = new ToneGenerator(stream, volume);
				tone.startTone(dtmf, 150);
				// The release is posted to the main looper, so it works even when play is called
				// from a thread without a looper, and 300 ms leaves the 150 ms tone time to
				// finish.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
				{
					public void run()
					{
						tone.release();
					}
				}, 300);
			}
			catch (Exception e)
			{
			}
		}
	}
}
