/*
 * Turns a character into its phone keypad key, ignoring case.
 */
package com.telvafen.sip.util;

/**
 * Maps characters to the keys of a phone keypad.
 */
public class T9 {

	private static final String[] KEYS = { "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz" };

	/**
	 * A letter gives its keypad digit, a digit gives itself, anything else gives a blank.
	 */
	public static char getIndex(char c) {
		if (c >= '0' && c <= '9')
			return c;
		char lower = Character.toLowerCase(c);
		for (int i = 0; i < KEYS.length; i++) {
			if (KEYS[i].indexOf(lower) >= 0)
				return (char) ('2' + i);
		}
		return ' ';
	}
}
