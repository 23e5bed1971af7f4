/*
 * Tests auto-provisioning. They fake a WiFi connection with a known MAC address and start Desktop
 * with no profile. Desktop then opens Profiles, whose dialog offers provisioning. Accepting it
 * sends a SUBSCRIBE that the provisioning stub answers with the URL of a profile XML. The tests
 * check the saved profile and the MAC in the SUBSCRIBE, then registration with the new profile,
 * and that cancelling saves nothing.
 */
package com.telvafen.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.telvafen.sip.Profile;
import com.telvafen.sip.stubs.ProvisioningServer;
import com.telvafen.sip.stubs.SipLibrary;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class ProvisioningTest extends PhoneScreen {
	/** On WiFi with no profile, Desktop opens Profiles, whose dialog offers auto-provisioning. */
	private ActivityController<Profiles> autoProvision() {
		// The active network must be WiFi for the dialog to offer auto-provisioning instead of the
		// plain request for a profile.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		// The SUBSCRIBE carries this MAC without colons, after MAC%3a, the URL-encoded form of
		// "MAC:".
		shadowOf(wifi).setMacAddress("02:11:22:33:44:55");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		start();
		ActivityController<Profiles> profiles = next(desktop, Profiles.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.noProfileAuto), ((TextView) shadowOf(dialog).getView()).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return profiles;
	}

	@Test
	public void provisionsAProfileAndDesktopRegistersWithIt() throws Exception {
		SipLibrary.addAccount("300", "pw3");
		// try-with-resources closes the stub's sockets even when an assertion fails, so a later
		// test can bind the same UDP port again.
		try (ProvisioningServer server = new ProvisioningServer("Branch", "300", "pw3", "localhost")) {
			ActivityController<Profiles> profiles = autoProvision();
			// Profiles finishes once the downloaded profile has been saved.
			await(() -> profiles.get().isFinishing());
			assertTrue(Profile.getFileFor("Branch").exists());
			assertTrue(server.subscribe().startsWith("SUBSCRIBE sip:MAC%3a021122334455@"));
			// The phone's 200 OK to the NOTIFY is what stops the stub from sending it again.
			await(() -> server.ok() != null);
			profiles.pause().stop().destroy();
			await(() -> text(R.id.user_status).equals("200 OK"));
			assertEquals("Branch", text(R.id.profile_status));

			// Save from Settings keeps the profile's URL
			String url = Profile.getProfile("Branch", null).getUrl();
			// The URL is the stub's HTTP server on the loopback address; saving from Settings must
			// leave it unchanged.
			assertTrue(url.startsWith("http://127.0.0.1:"));
			shadowOf(desktop).clickMenuItem(MENU_SETTINGS);
			next(desktop, Preferences.class).get().findViewById(R.id.accept).performClick();
			assertEquals(url, Profile.getProfile("Branch", null).getUrl());
		}
	}

	@Test
	public void provisionsAProfileWithoutLocalAddressOrTunnelAndAnEscapedName() throws Exception {
		// With no domain the XML lacks the local address and the tunnel keys. The ampersand is
		// escaped in the XML and must come back unescaped in the profile's name.
		try (ProvisioningServer server = new ProvisioningServer("Sales & Support", "301", "pw", null)) {
			ActivityController<Profiles> profiles = autoProvision();
			await(() -> profiles.get().isFinishing());
			Profile p = Profile.getProfile("Sales & Support", null);
			assertEquals("Sales & Support", p.getName());
			assertEquals("301", p.getUser());
		}
	}

	@Test
	public void cancellingWhileNoAnswerComesSavesNothing() {
		// No server runs in this test, so no answer can come.
		int profilesBefore = Profile.getProfiles(null).size();
		ActivityController<Profiles> profiles = autoProvision();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Cancelling the progress dialog leaves Profiles open and adds no profile.
		progress.cancel();
		idle();
		assertFalse(profiles.get().isFinishing());
		assertEquals(profilesBefore, Profile.getProfiles(null).size());
	}
}
