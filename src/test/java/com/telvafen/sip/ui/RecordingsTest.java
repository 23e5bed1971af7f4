/*
 * Tests call recording, the recordings list, the tag editor and the search index. Some recordings
 * come from a real call made through Desktop. Others are written straight to Recording's folder as
 * a WAV header followed by silence and then indexed. The tests check the screens' behaviour and
 * what Global's index finds by number, by keypad digits or by name.
 */
package com.telvafen.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.Contacts;
import android.view.MotionEvent;
import android.widget.ListView;

import com.telvafen.sip.Global;
import com.telvafen.sip.recordings.Recording;
import com.telvafen.sip.stubs.SipLibrary;
import com.telvafen.sip.util.T9;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;

public class RecordingsTest extends PhoneScreen {
	/** A recording of the given length in 8 kHz 16-bit mono, indexed with its label and tags. */
	private Recording recording(String name, int seconds, Recording.Label label, String... tags) throws Exception {
		File file = new File(Recording.getRoot(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(Recording.wavHeader(8000, seconds * 16000));
			out.write(new byte[seconds * 16000]);
		}
		Recording r = new Recording(file);
		r.setLabel(label);
		for (String tag : tags)
			r.addTag(tag);
		// Indexing makes the recording findable through lookup before any screen opens.
		Global.getRecordings().update(r);
		return r;
	}

	@Test
	public void recordsACallIntoAnIndexedWavAndOpensTags() throws Exception {
		int id = connected();
		shadowOf(desktop).clickMenuItem(MENU_RECORD);
		// Real time passes while the call is recorded, so the duration checked below is at least
		// one second.
		Thread.sleep(1200);
		SipLibrary.remoteHangup(id);
		// Once the call has ended, Desktop opens Tags for the new recording.
		await(() -> text(R.id.line_status).equals("Disconnected"));
		Tags tags = next(desktop, Tags.class).get();

		Recording last = Recording.last();
		// The name is twelve digits, a dash and the remote number.
		assertTrue(last.getName().matches("\\d{12}-101\\.wav"));
		assertTrue(last.getDuration() >= 1);
		assertEquals("Call with 101 on " + last.getDateFormatted(), tags.getTitle());
		// A pattern ending in * matches by prefix, here the called number.
		assertEquals(last.getName(), Global.getRecordings().lookup("101*").first().getName());
	}

	@Test
	public void listsFiltersByLabelPlaysStopsAndDeletes() throws Exception {
		Recording green = recording("202612160930-101.wav", 2, Recording.Label.GREEN);
		recording("202612160931-102.wav", 1, Recording.Label.RED);
		registered();
		shadowOf(desktop).clickMenuItem(MENU_RECORDINGS);
		Recordings screen = next(desktop, Recordings.class).get();
		final ListView list = screen.findViewById(android.R.id.list);
		// The list fills asynchronously, so the test waits for both recordings.
		await(() -> list.getAdapter().getCount() == 2);

		// a tap turns the filter off, then clicks
		screen.findViewById(R.id.red).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		screen.findViewById(R.id.red).performClick();
		// With the red filter off, only the green recording remains.
		await(() -> list.getAdapter().getCount() == 1);
		Recording shown = (Recording) list.getAdapter().getItem(0);
		assertEquals(green.getName(), shown.getName());

		// A click on a row starts playback and a second click stops it.
		list.performItemClick(null, 0, 0);
		assertTrue(shown.isPlaying());
		list.performItemClick(null, 0, 0);
		assertFalse(shown.isPlaying());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// In the long-click dialog the negative button deletes the file and its index entry.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(green.getFile().exists());
		// Looks up by the name field, returning at most one match.
		assertEquals(0, Global.getRecordings().lookup("name", green.getName(), 1).size());

		// a label button made in code draws with the default indicators
		new OnOffButton(screen).draw(new Canvas());
	}

	@Test
	public void removesATagAndSavesThenDeletes() throws Exception {
		Recording r = recording("202612160932-103.wav", 1, Recording.Label.ORANGE, "urgent", "client");
		registered();
		// the caller is a contact: the title shows the name, the index keeps the number
		shadowOf(app.getContentResolver()).setCursor(Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, "103"), new BaseCursor() {
			public boolean moveToFirst() {
				return true;
			}

			public int getColumnIndex(String column) {
				return 0;
			}

			public String getString(int column) {
				return "Alice";
			}

			public void close() {
			}
		});
		// Tags is opened directly, naming the recording by file name.
		Intent intent = new Intent(app, Tags.class).putExtra("recording", r.getName());
		Tags tags = open(Tags.class, intent).get();
		ListView active = tags.findViewById(R.id.active);
		assertEquals(2, active.getAdapter().getCount());
		for (int i = 0; i < active.getAdapter().getCount(); i++)
			if (active.getAdapter().getItem(i).equals("urgent"))
				active.performItemClick(null, i, 0);
		assertTrue(tags.getTitle().toString().startsWith("Call with Alice on "));
		tags.findViewById(R.id.accept).performClick();
		// The saved tags leave only client, and the index still finds the recording by its number.
		assertEquals("[client]", Global.getRecordings().restore(r.getFile()).getTags().toString());
		assertEquals(r.getName(), Global.getRecordings().lookup("103*").first().getName());

		// Opened again and accepted without changes, the recording's file and its index entry are
		// removed.
		tags = open(Tags.class, intent).get();
		tags.findViewById(R.id.accept).performClick();
		assertFalse(r.getFile().exists());
		assertEquals(0, Global.getRecordings().lookup("name", r.getName(), 1).size());
	}

	@Test
	public void theIndexFindsRecordingsByKeypadPrefixAndByName() throws Exception {
		// Letters map to their keypad digit, digits to themselves, and anything else to a space.
		assertEquals('2', T9.getIndex('C'));
		assertEquals('7', T9.getIndex('s'));
		assertEquals('5', T9.getIndex('5'));
		assertEquals(' ', T9.getIndex('-'));
		Recording r = recording("202612160933-104.wav", 1, Recording.Label.GREEN, "client");
		// The tag client spelled on the keypad starts 2543 (c=2, l=5, i=4, e=3), so that prefix
		// finds it while 2544 finds nothing.
		assertEquals(r.getName(), Global.getRecordings().lookup("2543*").first().getName());
		assertEquals(r.getName(), Global.getRecordings().lookup("104*").first().getName());
		assertEquals(0, Global.getRecordings().lookup("2544*").size());
		assertEquals("[client]", Global.getRecordings().restore(r.getFile()).getTags().toString());

		// a name with capitals and dots is updated and removed as a whole
		Recording named = recording("202612160934-Anna.Lee.wav", 1, Recording.Label.GREEN, "client");
		Global.getRecordings().update(named);
		assertEquals(1, Global.getRecordings().lookup("name", named.getName(), 10).size());
		Global.getRecordings().remove(named);
		assertEquals(0, Global.getRecordings().lookup("name", named.getName(), 10).size());
	}
}
