/*
 * Provides string helpers: validity checks, repeated-character strings, reading a URL's body as
 * text, and formatting seconds as minutes and seconds. The URL reader sends params as a POST body
 * when they are non-empty and otherwise opens a plain connection. Both paths read through the
 * stream reader, which joins lines with newlines and then applies regex replacements from an
 * optional map. Box collects lines and, on dump, logs them centered in an asterisk frame sized to
 * the longest line.
 */
package com.telvafen.sip.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class StringUtils {

	public static boolean isValid(String str) {
		return isValid(str, 0);
	}

	/**
	 * True only for a non-null string longer than count characters, so the one-argument form
	 * rejects null and empty.
	 */
	public static boolean isValid(String str, int count) {
		return str != null && str.length() > count;
	}

	public static String getContent(String url, String params, int bufferSize)
			throws IOException {
		String content;
		if (isValid(params)) {
			// This setter is static, so it changes redirect following for every HttpURLConnection
			// in the process.
			HttpsURLConnection.setFollowRedirects(true);
			HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// writeBytes sends one byte per char, so the char count equals the bytes written.
			conn.setRequestProperty("Content-length",
					String.valueOf(params.length()));
			try {
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				dos.writeBytes(params);
				InputStream is = conn.getInputStream();
				content = getContent(is, bufferSize);
				is.close();
				dos.close();
			} finally {
				conn.disconnect();
			}
		} else {
			content = getContent(new URL(url).openConnection().getInputStream(),
					bufferSize);
		}
		return content;
	}

	public static String build(char chr, int count) {
		StringBuffer result = new StringBuffer(count);
		for (int i = 0; i < count; i++) {
			result.append(chr);
		}
		return result.toString();
	}

	public static String getContent(InputStream is, int minSize)
			throws IOException {
		return getContent(is, minSize, null);
	}

	public static String getContent(InputStream is, int minSize,
			Map<String, String> attrs) throws IOException {
		// A negative size falls back to 2048 for both the builder capacity and the reader buffer.
		if (minSize < 0) {
			minSize = 2048;
		}
		StringBuilder sb = new StringBuilder(minSize);
		BufferedReader in = new BufferedReader(new InputStreamReader(is),
				minSize);
		String line;
		try {
			while ((line = in.readLine()) != null) {
				sb.append(line);
				// Every line ends with "\n", including the last, so "a\r\nb" becomes "a\nb\n".
				sb.append("\n");
			}
		} finally {
			in.close();
		}
		String result = sb.toString();
		if (attrs != null) {
			for (String key : attrs.keySet()) {
				// replaceAll treats each key as a regular expression and each value as a
				// replacement, where $ and \ are special.
				result = result.replaceAll(key, attrs.get(key));
			}
		}
		return result;
	}

	public static String formatDuration(int duration) {
		// Hours are dropped: 3725 gives 125 / 60 = 2 minutes and 5 seconds, "02:05".
		int mins = (duration % 3600) / 60;
		int secs = (duration % 60);
		return String.format("%02d:%02d", mins, secs);
	}

	/** Logs the added lines centered inside a frame of asterisks. */
	public static class Box {

		private List<String> lines = new ArrayList<String>();

		public Box add(String line) {
			lines.add(line);
			return this;
		}

		public void dump(int priority, String tag) {
			int size = 0;
			for (String line : lines) {
				size = Math.max(size, line.length());
			}
			Log.println(priority, tag, getString('*', size + 8));
			for (String line : lines) {
				int post = size + 2;
				// Each row is 3 + pre + line + post + 3 = size + 8 characters, matching the frame;
				// for size 4 and "ab", pre and post are both 2, and an odd leftover goes to post.
				int pre = (post - line.length()) / 2;
				post = post - line.length() - pre;
				Log.println(priority, tag, "***" + getString(' ', pre) + line
						+ getString(' ', post) + "***");
			}
			Log.println(priority, tag, getString('*', size + 8));
		}

		private String getString(char chr, int len) {
			StringBuffer result = new StringBuffer();
			for (int i = 0; i < len; i++) {
				result.append(chr);
			}
			return result.toString();
		}
	}

	public static Box box() {
		return new Box();
	}
}
