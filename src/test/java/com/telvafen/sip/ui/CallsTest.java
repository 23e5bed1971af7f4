/*
 * Drives the desktop screen in Robolectric against the SipLibrary from the stubs package and
 * checks the traces calls leave: the library's call records, inserted call log rows, the media
 * players for ringtone and ringback, key tones and the audio route. Each test starts from a
 * registered or connected phone, acts through buttons, menu items, broadcasts or the library's
 * incoming and answer hooks, and then waits on labels. Client events reach the screen
 * asynchronously, hence the waiting.
 */
package com.telvafen.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.telvafen.sip.CallInfo;
import com.telvafen.sip.stubs.SipLibrary;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

public class CallsTest extends PhoneScreen {
	private List<ContentValues> callLog() {
		List<ContentValues> result = new ArrayList<ContentValues>();
		// Only inserts into the call log URI count, in the order the program made them.
		for (ShadowContentResolver.InsertStatement s : shadowOf(app.getContentResolver()).getInsertStatements())
			if (s.getUri().equals(CallLog.Calls.CONTENT_URI))
				result.add(s.getContentValues());
		return result;
	}

	/** @return the players that the program creates from now on, in order */
	private static List<ShadowMediaPlayer> players() {
		final List<ShadowMediaPlayer> result = new ArrayList<ShadowMediaPlayer>();
		// The listener is installed at this call, so players created earlier are not collected;
		// tests call it before registering.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> result.add(shadow));
		return result;
	}

	@Test
	public void dialsFromTheKeypadAndHangsUp() {
		int id = connected();
		// a press that the window takes away does not lock the key: the next press sounds
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		final View one = desktop.findViewById(R.id.d_1);
		final int tones = ShadowToneGenerator.getPlayedTones().size();
		one.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		one.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		// The press after the cancel is repeated until the tone count is two above the start,
		// showing the cancelled press left the key able to sound again.
		await(() -> one.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0))
				&& ShadowToneGenerator.getPlayedTones().size() == tones + 2);
		// The key went to the connected call as DTMF, so the shown number is still the dialled
		// "101".
		assertEquals("101", text(R.id.user_number));
		assertEquals("<sip:101@localhost>", SipLibrary.call(id).remote);
		assertEquals("Hang up", text(R.id.right));
		// Hanging up ends the call, returns the left button to Call and writes an outgoing entry
		// to the call log.
		click(R.id.right);
		await(() -> text(R.id.line_status).equals("Disconnected"));
		assertEquals("Call", text(R.id.left));
		assertEquals(CallLog.Calls.OUTGOING_TYPE, (int) callLog().get(0).getAsInteger(CallLog.Calls.TYPE));
	}

	@Test
	public void aCallToAnUnknownUserEndsAndIsLoggedOnce() {
		registered();
		int id = dial("999");
		// 999 has no account in the library, so the call fails by itself; exactly one log entry
		// shows the end was handled once.
		await(() -> text(R.id.line_status).equals("Disconnected"));
		assertEquals(CallInfo.STATE_DISCONNECTED, SipLibrary.call(id).state);
		List<ContentValues> log = callLog();
		assertEquals(1, log.size());
		assertEquals("999", log.get(0).getAsString(CallLog.Calls.NUMBER));
	}

	@Test
	public void answersAnIncomingCallAndStopsTheRingtone() {
		final List<ShadowMediaPlayer> players = players();
		registered();
		SipLibrary.incoming("102", "Bob");
		await(() -> text(R.id.left).equals("Answer"));
		assertEquals("102", text(R.id.user_number));
		assertEquals("Bob", text(R.id.user_name));
		assertTrue(Desktop.getPhone(null).isRinging());
		// The ringtone is the first player created and plays the packaged ringtone resource;
		// answering must bring it to END.
		assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.ringtone)),
				players.get(0).getDataSource());
		click(R.id.left);
		await(() -> text(R.id.line_status).startsWith("Connected"));
		assertFalse(Desktop.getPhone(null).isRinging());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

		// a display name right before the address, or an empty one
		CallInfo info = new CallInfo();
		info.remoteInfo = "\"Bob\"<sip:102@localhost>";
		// getRemoteExt takes the user part of the SIP address, and getRemoteName the quoted
		// display name, which may be empty.
		assertEquals("102", info.getRemoteExt());
		assertEquals("Bob", info.getRemoteName());
		info.remoteInfo = "\"\"<sip:103@localhost>";
		assertEquals("103", info.getRemoteExt());
		assertEquals("", info.getRemoteName());
	}

	@Test
	public void aRejectedCallIsLoggedAsMissed() {
		registered();
		int id = SipLibrary.incoming("102", "Bob");
		await(() -> text(R.id.right).equals("Reject"));
		// Rejecting answers with 603 while still ringing, so the call never connects and stays
		// logged as missed.
		click(R.id.right);
		await(() -> text(R.id.line_status).equals("Disconnected"));
		assertEquals(CallInfo.STATE_DISCONNECTED, SipLibrary.call(id).state);
		assertEquals(CallLog.Calls.MISSED_TYPE, (int) callLog().get(0).getAsInteger(CallLog.Calls.TYPE));
		assertFalse(Desktop.getPhone(null).isRinging());
	}

	@Test
	public void holdsMutesSwitchesToTheSpeakerSendsDigitsAndTransfers() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Speakerphone is switched on beforehand to show that a new call resets the route to the
		// earpiece.
		audio.setSpeakerphoneOn(true);
		final int id = connected();
		assertFalse(audio.isSpeakerphoneOn());
		shadowOf(desktop).clickMenuItem(MENU_HOLD);
		// Each hold click toggles, so two clicks move the media to local hold and back to active.
		await(() -> SipLibrary.call(id).media == CallInfo.CALL_MEDIA_LOCAL_HOLD);
		shadowOf(desktop).clickMenuItem(MENU_HOLD);
		await(() -> SipLibrary.call(id).media == CallInfo.CALL_MEDIA_ACTIVE);
		shadowOf(desktop).clickMenuItem(MENU_MUTE);
		assertTrue(SipLibrary.call(id).muted);
		shadowOf(desktop).clickMenuItem(MENU_SPEAKER);
		assertTrue(audio.isSpeakerphoneOn());
		click(R.id.d_5);
		// Digit 5 goes out as DTMF and leaves the shown number unchanged.
		assertEquals("5", SipLibrary.call(id).dtmf.toString());
		assertEquals("101", text(R.id.user_number));

		shadowOf(desktop).clickMenuItem(MENU_TRANSFER);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("103");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> text(R.id.line_status).equals("Disconnected"));
		// The transfer ends the call, and the library records the typed extension as a full SIP
		// address.
		assertEquals("sip:103@localhost", SipLibrary.call(id).transferTo);
	}

	@Test
	public void holdNeedsAConfirmedCall() {
		registered();
		SipLibrary.addAccount("101", "x");
		int id = dial("101");
		// The callee has an account, so the call stays in Calling, and hold is refused because the
		// call is not yet confirmed.
		await(() -> text(R.id.line_status).startsWith("Calling"));
		shadowOf(desktop).clickMenuItem(MENU_HOLD);
		assertFalse(Desktop.getPhone(null).holdOn());
		assertEquals(CallInfo.CALL_MEDIA_NONE, SipLibrary.call(id).media);
	}

	@Test
	public void ringbackPlaysUntilMediaStarts() {
		final List<ShadowMediaPlayer> players = players();
		registered();
		SipLibrary.addAccount("101", "x");
		int id = dial("101");
		// The alerting sound is the first player during an outgoing call and ends once the remote
		// side answers.
		await(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.alerting)),
				players.get(0).getDataSource());
		SipLibrary.remoteAnswer(id);
		await(() -> players.get(0).getState() == ShadowMediaPlayer.State.END);
	}

	@Test
	public void takesOverAPhoneCallWithThePhonebookRules() {
		SipLibrary.addAccount("100", "secret");
		profile("Office", "100", "secret").putString("integration.prefixPhonebook", "9").commit();
		start();
		await(() -> text(R.id.user_status).equals("200 OK"));
		// The number goes through the phonebook rules: "+" becomes "00" and then the prefix "9"
		// goes in front.
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+4930123"), null);
		idle();
		assertEquals("<sip:9004930123@localhost>", SipLibrary.call(SipLibrary.lastCall()).remote);
	}

	@Test
	public void callsGoOverWiFiOrOverMobileDataOnlyWhenAllowed() {
		SipLibrary.addAccount("100", "secret");
		profile("Office", "100", "secret").putBoolean("integration.dataEnabled", false).commit();
		start();
		await(() -> text(R.id.user_status).equals("200 OK"));
		assertFalse(desktop.onWiFi());
		assertFalse(desktop.canCallOverNetwork());
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "101"), null);
		idle();
		// With mobile data off and no WiFi the broadcast starts no call, so the library's last
		// call stays -1.
		assertEquals(-1, SipLibrary.lastCall());

		// Making WiFi the active connected network enables calls even with mobile data off.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		assertTrue(desktop.onWiFi());
		assertTrue(desktop.canCallOverNetwork());
	}
}
