/*
 * Describes an audio codec whose enabled flag and list position are read from SharedPreferences
 * under keys derived from its id, with defaults when unset. A static list, built on the first
 * request, holds the supported codecs, each bound to the preferences passed on that first call;
 * later calls return the same list and ignore their argument.
 */
package com.telvafen.sip;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class Codec {

	private SharedPreferences prefs;
	private String id;
	private String title;
	private String summary;

	private boolean defEnabled = true;
	private int defPos = 0;

	private static List<Codec> supported = new ArrayList<Codec>();

	public Codec(String id, String title, String summary) {
		this.id = id;
		this.title = title;
		this.summary = summary;
	}

	public Codec(String id, String title) {
		this(id, title, "");
	}

	public String getId() {
		return id;
	}

	public Codec setId(String id) {
		this.id = id;
		return this;
	}
	
	public String getName() {
		// Expects the id to begin with codec., so codec.PCMU/8000 gives PCMU/8000.
		return getId().substring("codec.".length());
	}

	public String getPosId() {
		return getId() + ".pos";
	}

	public String getTitle() {
		return title;
	}

	public Codec setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getSummary() {
		return summary;
	}

	public Codec setSummary(String summary) {
		this.summary = summary;
		return this;
	}

	public boolean isEnabled() {
		// Needs setPrefs to have been called; the id itself is the preference key.
		return prefs.getBoolean(getId(), isDefEnabled());
	}

	public Codec setPrefs(SharedPreferences prefs) {
		this.prefs = prefs;
		return this;
	}

	public boolean isDefEnabled() {
		return defEnabled;
	}

	public Codec setDefEnabled(boolean defEnabled) {
		this.defEnabled = defEnabled;
		return this;
	}

	public int getDefPos() {
		return defPos;
	}

	public Codec setDefPos(int defPos) {
		this.defPos = defPos;
		return this;
	}

	public int getPos() {
		int result = defPos;
		try {
			// Same key that getPosId builds; any failure reading it, such as a value stored under
			// another type, falls back to defPos.
			result = prefs.getInt(id + ".pos", defPos);
		}
		catch (Throwable t) {
			result = defPos;
		}
		return result;
	}

	public static List<Codec> getSupportedCodecs(SharedPreferences prefs) {
		if (supported.isEmpty()) {
			Codec.add("codec.GSM/8000", "GSM").setPrefs(prefs).setDefPos(0);
			Codec.add("codec.PCMA/8000", "G.711 (aLaw)").setPrefs(prefs).setDefPos(1);
			Codec.add("codec.PCMU/8000", "G.711 (uLaw)").setPrefs(prefs).setDefPos(2);
			// Speex is the only codec off by default; default positions run 0 to 3 in list order.
			Codec.add("codec.speex/8000", "Speex").setPrefs(prefs).setDefPos(3).setDefEnabled(false);
		}
		return supported;
	}

	private static Codec add(String id, String title) {
		Codec result = new Codec(id, title);
		supported.add(result);
		return result;
	}

}
