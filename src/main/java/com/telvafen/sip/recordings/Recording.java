/*
 * Models one recorded call as a WAV file in the recordings folder. The number comes from the file
 * name, and the date comes from the name's leading timestamp or else from the file's modification
 * time. Type, label and tags are held in memory for callers to fill and read, and playing,
 * selected and dirty are plain flags that nothing here acts on. The static helpers find the
 * folder, pick the newest WAV in it, and build the 44-byte header that the recorder writes and
 * getDuration reads back.
 */
package com.telvafen.sip.recordings;

import com.telvafen.sip.Global;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A recorded call: a WAV file named yyyyMMddkkmm-NUMBER.wav under the recordings root, with the
 * type, label and tags that the index keeps for it.
 */
public class Recording
{
	public enum Type
	{
		RECORDING(1);

		private final int value;

		Type(int value)
		{
			this.value = value;
		}

		public int value()
		{
			return value;
		}
	}

	public enum Label
	{
		RED(0), ORANGE(1), GREEN(2);

		private final int value;

		Label(int value)
		{
			this.value = value;
		}

		public int value()
		{
			return value;
		}
	}

	private static final String DATE_FORMAT = "yyyyMMddkkmm";

	private File file;
	private String number;
	private Type type = Type.RECORDING;
	private Label label = Label.GREEN;
	private List<String> tags = new ArrayList<String>();
	private boolean playing, selected, dirty;

	public Recording(File file)
	{
		this.file = file;
		String name = file.getName();
		int dash = name.indexOf('-');
		int dot = name.lastIndexOf('.');
		// The number is the text between the first dash and the last dot, so "x-101.wav" gives
		// "101". A name with no dash, or with its last dot before the dash, gives "".
		number = dash >= 0 && dot > dash ? name.substring(dash + 1, dot) : "";
	}

	/**
	 * The folder of the recordings, which also holds the index.
	 */
	public static File getRoot()
	{
		File result = new File(Global.getRoot(), "recordings");
		// mkdirs runs on every call, so callers can list or write into the folder without checking
		// that it exists.
		result.mkdirs();
		return result;
	}

	/**
	 * @return the newest recording, or null when there is none
	 */
	public static Recording last()
	{
		File newest = null;
		File[] files = getRoot().listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				// Only regular files ending in ".wav" count. When two files have the same
				// modification time, the name that sorts later wins, so the choice does not depend
				// on listing order.
				if (f.isFile() && f.getName().endsWith(".wav")
						&& (newest == null || f.lastModified() > newest.lastModified()
						|| f.lastModified() == newest.lastModified() && f.getName().compareTo(newest.getName()) > 0))
					newest = f;
			}
		}
		return newest == null ? null : new Recording(newest);
	}

	public File getFile()
	{
		return file;
	}

	public String getName()
	{
		return file.getName();
	}

	public String getNumber()
	{
		return number;
	}

	public void setNumber(String number)
	{
		this.number = number;
	}

	public Date getDate()
	{
		try
		{
			// The first twelve characters of the name are parsed with DATE_FORMAT. A shorter name
			// throws IndexOutOfBoundsException and an unparsable one throws ParseException; both
			// fall back to the file's modification time.
			return new SimpleDateFormat(DATE_FORMAT).parse(getName().substring(0, DATE_FORMAT.length()));
		}
		catch (ParseException | IndexOutOfBoundsException e)
		{
			return new Date(file.lastModified());
		}
	}

	public String getDateFormatted()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(getDate());
	}

	/**
	 * @return the length in seconds, from the byte rate and the data size of the WAV header
	 */
	public int getDuration()
	{
		try (RandomAccessFile in = new RandomAccessFile(file, "r"))
		{
			// A file shorter than the 44-byte header has no sizes to read and counts as 0 seconds.
			// A header still all zero, as the recorder leaves it until it finishes, gives a byte
			// rate of 0 and so also 0.
			if (in.length() < 44)
				return 0;
			in.seek(28);
			// RandomAccessFile reads big-endian while WAV fields are little-endian, hence the byte
			// reversal. Offset 28 holds the byte rate and offset 40 the data size. Integer
			// division truncates, so 24000 bytes at 16000 bytes per second gives 1 second.
			int byteRate = Integer.reverseBytes(in.readInt());
			in.seek(40);
			int size = Integer.reverseBytes(in.readInt());
			return byteRate > 0 ? size / byteRate : 0;
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	/**
	 * @return the 44-byte header of a WAV file holding size bytes of 16-bit mono PCM at rate Hz
	 */
	public static byte[] wavHeader(int rate, int size)
	{
		// The fields in order are "RIFF", chunk size 36 + size, "WAVEfmt ", format chunk size 16,
		// format 1 (PCM), 1 channel, rate, byte rate rate * 2, block align 2, 16 bits, "data" and
		// size. For rate 8000 and size 16000 the chunk size is 16036 and the byte rate 16000,
		// which getDuration turns into 1 second.
		return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(36 + size)
				.put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate)
				.putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size).array();
	}

	public Type getType()
	{
		return type;
	}

	public void setType(Type type)
	{
		this.type = type;
	}

	public Label getLabel()
	{
		return label;
	}

	public void setLabel(Label label)
	{
		this.label = label;
	}

	public List<String> getTags()
	{
		// Returns the list itself, so changes made through it show in getFormattedTags.
		return tags;
	}

	public void addTag(String tag)
	{
		tags.add(tag);
	}

	public void clearTags()
	{
		tags.clear();
	}

	public String getFormattedTags()
	{
		StringBuilder result = new StringBuilder();
		for (String tag : tags)
		{
			if (result.length() > 0)
				result.append(", ");
			result.append(tag);
		}
		return result.toString();
	}

	public boolean delete()
	{
		return file.delete();
	}

	public boolean isPlaying()
	{
		return playing;
	}

	public void setPlaying(boolean playing)
	{
		this.playing = playing;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}
}
