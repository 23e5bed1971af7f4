/*
 * ArrayList of recordings that remembers the capacity it was built with and returns its first
 * element, or null when it is empty.
 */
package com.telvafen.sip.recordings;

import java.util.ArrayList;

public class RecordingList extends ArrayList<Recording>
{

	private static final long serialVersionUID = 1L;

	/**
	 * Index.lookup passes the total hit count here, so this can exceed size().
	 */
	private int initialCapacity = 0;

	public RecordingList(int initialCapacity)
	{
		super(initialCapacity);
		this.initialCapacity = initialCapacity;
	}

	/**
	 * @return first recording or null if list is empty
	 */
	public Recording first()
	{
		return size() > 0 ? get(0) : null;
	}

	public int initialCapacity()
	{
		return initialCapacity;
	}
}
