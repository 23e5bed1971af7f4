/*
 * Covers the profile list, the profile editor and the codec order screen, each reached from
 * Desktop's menu. Every test opens the next screen through next(), which also checks that the
 * expected activity was started. It then works real views or listeners and checks three kinds of
 * result: the saved profile file, the shared preferences, or Desktop's status lines.
 */
package com.telvafen.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.telvafen.sip.Profile;
import com.telvafen.sip.SipSettings;
import com.telvafen.sip.stubs.SipLibrary;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProfilesTest extends PhoneScreen {
	/**
	 * Index of the adapter item whose Profile has this name; it assumes every item is a Profile
	 * and fails the test if none matches.
	 */
	private int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Profile) list.getAdapter().getItem(i)).getName().equals(name))
				return i;
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void activatingAProfileMakesDesktopRegisterWithIt() {
		SipLibrary.addAccount("100", "secret");
		SipLibrary.addAccount("200", "pw2");
		profile("Home", "200", "pw2");
		// Each profile() call makes its profile the current one, so Desktop starts with Office.
		// Office's wrong password makes the registration end in 403.
		profile("Office", "100", "wrong");
		start();
		await(() -> text(R.id.user_status).equals("403 Forbidden"));

		shadowOf(desktop).clickMenuItem(MENU_PROFILES);
		ActivityController<Profiles> profiles = next(desktop, Profiles.class);
		ListView list = profiles.get().findViewById(android.R.id.list);
		View row = list.getAdapter().getView(position(list, "Home"), null, list);
		// The row's check box activates Home, and Profiles closes itself.
		row.findViewById(R.id.active).performClick();
		assertTrue(profiles.get().isFinishing());
		// Profiles is taken through the rest of its lifecycle before the test waits for Desktop to
		// register with Home.
		profiles.pause().stop().destroy();
		await(() -> text(R.id.user_status).equals("200 OK"));
		assertEquals("Home", text(R.id.profile_status));
	}

	@Test
	public void opensAProfileToEditOrDeleteAndAddsANewOne() {
		registered();
		profile("Home", "200", "pw2");
		shadowOf(desktop).clickMenuItem(MENU_PROFILES);
		Profiles profiles = next(desktop, Profiles.class).get();
		ListView list = profiles.findViewById(android.R.id.list);
		// registered() saved Office and the line above saved Home, so the list holds two.
		assertEquals(2, list.getAdapter().getCount());

		list.performItemClick(null, position(list, "Home"), 0);
		Preferences edit = next(profiles, Preferences.class).get();
		// For a profile that already exists the reject button reads Delete, and clicking it
		// removes the profile's file.
		assertEquals("Delete", ((TextView) edit.findViewById(R.id.reject)).getText());
		edit.findViewById(R.id.reject).performClick();
		assertFalse(Profile.getFileFor("Home").exists());

		// The accept button on Profiles starts a new, empty profile, whose reject button reads
		// Cancel.
		profiles.findViewById(R.id.accept).performClick();
		Preferences add = next(profiles, Preferences.class).get();
		assertEquals("", Preferences.getProfileName(app));
		assertEquals("Cancel", ((TextView) add.findViewById(R.id.reject)).getText());
	}

	@Test
	public void withNoProfileTheDialogAsksForOne() {
		start();
		// With no profile at all, Desktop opens Profiles by itself and a dialog asks for one.
		Profiles profiles = next(desktop, Profiles.class).get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.noProfile), ((TextView) shadowOf(dialog).getView()).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		// The positive button only closes the dialog; Profiles stays open.
		assertFalse(profiles.isFinishing());
	}

	private ActivityController<Preferences> settings() {
		registered();
		shadowOf(desktop).clickMenuItem(MENU_SETTINGS);
		return next(desktop, Preferences.class);
	}

	@Test
	public void saveWritesTheEditedProfileAndDesktopRegistersWithIt() throws Exception {
		ActivityController<Preferences> screen = settings();
		Preferences prefs = screen.get();
		// The password summary is masked, while other text fields show their value, as the display
		// name check below shows.
		assertEquals("*****", prefs.findPreference("account.pass").getSummary());
		((EditTextPreference) prefs.findPreference("account.displayName")).setText("Front desk");
		assertEquals("Front desk", prefs.findPreference("account.displayName").getSummary());
		((EditTextPreference) prefs.findPreference("account.pass")).setText("wrong");
		// Accept writes the edited keys to Office's file; the wrong password then makes the next
		// registration fail with 403.
		prefs.findViewById(R.id.accept).performClick();

		Properties saved = new Properties();
		saved.load(new FileInputStream(Profile.getFileFor("Office")));
		assertEquals("Front desk", saved.getProperty("account.displayName"));
		screen.pause().stop().destroy();
		await(() -> text(R.id.user_status).equals("403 Forbidden"));
	}

	@Test
	public void cancelRestoresTheProfile() {
		Preferences prefs = settings().get();
		((EditTextPreference) prefs.findPreference("account.user")).setText("999");
		prefs.findViewById(R.id.reject).performClick();
		// Reject puts the stored user back to 100 and closes the screen.
		assertEquals("100", Preferences.getShared(app).getString("account.user", ""));
		assertTrue(prefs.isFinishing());
	}

	@Test
	public void theTunnelDisablesTheProxyAndNeedsTheExternalServerForItsAddress() {
		Preferences prefs = settings().get();
		// Tunnel off leaves its remote port disabled. Turning the tunnel on disables the proxy and
		// the tunnel's remote address and enables the port. Turning the external server on enables
		// the remote address. Turning the tunnel off again enables the proxy and disables the
		// remote address, even with the external server still on.
		assertFalse(prefs.findPreference("account.tunnelRemPort").isEnabled());
		((CheckBoxPreference) prefs.findPreference("account.useTunnel")).setChecked(true);
		assertFalse(prefs.findPreference("account.proxy").isEnabled());
		assertFalse(prefs.findPreference("account.tunnelRemIP").isEnabled());
		assertTrue(prefs.findPreference("account.tunnelRemPort").isEnabled());
		((CheckBoxPreference) prefs.findPreference("account.useExternalServer")).setChecked(true);
		assertTrue(prefs.findPreference("account.tunnelRemIP").isEnabled());
		((CheckBoxPreference) prefs.findPreference("account.useTunnel")).setChecked(false);
		assertTrue(prefs.findPreference("account.proxy").isEnabled());
		assertFalse(prefs.findPreference("account.tunnelRemIP").isEnabled());
	}

	@Test
	public void draggingACodecByItsGrabberReordersThePriorities() {
		Preferences prefs = settings().get();
		// Clicks the first preference in the group that holds G729's parent, which opens the
		// Codecs screen.
		prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference("codec.G729/8000").getParent()
				.getPreference(0));
		Codecs codecs = next(prefs, Codecs.class).get();
		ListView list = codecs.findViewById(android.R.id.list);
		// Without a measure and layout the list makes no rows, and getChildAt would give null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		View first = list.getChildAt(0), third = list.getChildAt(2);
		float x = first.findViewById(R.id.grabber).getLeft() + 5;
		// Down on the first row's grabber, 5 px in, and up over the third row drags that codec two
		// places down.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, first.getTop() + 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, third.getTop() + 5, 0));

		SipSettings s = new SipSettings();
		s.restore(null, Preferences.getShared(app));
		// After the drag the priorities fall by 63 down the list, 255, 192 and 129, and speex
		// stays disabled.
		assertEquals(255, s.getCodecPriority("PCMA/8000"));
		assertEquals(192, s.getCodecPriority("PCMU/8000"));
		assertEquals(129, s.getCodecPriority("GSM/8000"));
		assertFalse(s.isCodecEnabled("speex/8000"));

		// a tap on the first row's check box, as a finger would, disables its codec
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		View box = list.getChildAt(0).findViewById(R.id.active);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, box.getLeft() + 5, box.getTop() + 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, box.getLeft() + 5, box.getTop() + 5, 0));
		// Advances the main looper's clock by a second so that tasks the touch handling delayed
		// have run before the box is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(((CheckBox) box).isChecked());
		// Read again, since the tap wrote the change to the shared preferences.
		s.restore(null, Preferences.getShared(app));
		assertFalse(s.isCodecEnabled("PCMA/8000"));
	}
}
