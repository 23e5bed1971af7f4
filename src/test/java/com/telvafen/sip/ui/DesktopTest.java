/*
 * Checks the desktop's start and shutdown in Robolectric. It covers registration with a stored
 * profile, refusal of a wrong password, Profiles opening when no profile exists, the About texts,
 * the tunnel path, and exit releasing the client, WiFi lock and recordings. One test compares the
 * generated R ids with the ids the packaged resources resolve to by name.
 */
package com.telvafen.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.preference.EditTextPreference;

import com.telvafen.sip.Global;
import com.telvafen.sip.stubs.SipLibrary;
import com.telvafen.sip.stubs.TunnelLibrary;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class DesktopTest extends PhoneScreen {
	@Test
	public void startsAndRegistersWithTheStoredProfile() {
		registered();
		assertEquals("Version " + Global.VERSION, text(R.id.version_status));
		assertEquals("Office", text(R.id.profile_status));
	}

	@Test
	public void showsTheRegistrarsRefusalOfAWrongPassword() {
		SipLibrary.addAccount("100", "secret");
		profile("Office", "100", "guess");
		start();
		await(() -> text(R.id.user_status).equals("403 Forbidden"));
		// The registrar's refusal shows as code and text, and the client stays unregistered.
		assertTrue(!Desktop.getPhone(null).isRegistered());
	}

	@Test
	public void opensProfilesWithNoProfileStored() {
		start();
		assertEquals(Profiles.class.getName(), shadowOf(desktop).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rJavaIdsAreThePackagedIds() throws Exception {
		Resources res = app.getResources();
		int found = 0;
		// Every int field of every nested R class is looked up by its name and resource type.
		// Names the resources do not know return 0 and are skipped, and at least 80 must match for
		// the check to mean anything.
		for (Class<?> type : R.class.getClasses())
			for (Field f : type.getFields())
				if (f.getType() == int.class) {
					int id = res.getIdentifier(f.getName(), type.getSimpleName(), app.getPackageName());
					if (id != 0) {
						assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
						found++;
					}
				}
		assertTrue("found " + found, found >= 80);
	}

	@Test
	public void aboutShowsTheVersionAndTheLicenseTexts() {
		registered();
		shadowOf(desktop).clickMenuItem(MENU_ABOUT);
		About about = next(desktop, About.class).get();
		assertEquals("Version " + Global.VERSION, about.getTitle());
		String data = about.getIntent().getStringExtra("data");
		// The license agreement comes first in the joined text, followed by the license.
		assertTrue(data.startsWith("End user license agreement"));
		assertTrue(data.contains("License"));
	}

	@Test
	public void exitUnregistersAndReleasesEverything() throws Exception {
		SipLibrary.addAccount("100", "secret");
		// A lockWiFi mode above 0 makes the desktop hold exactly one lock, which exit must
		// release.
		profile("Office", "100", "secret").putString("integration.lockWiFi", "3").commit();
		start();
		await(() -> text(R.id.user_status).equals("200 OK"));
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		assertEquals(1, shadowOf(wifi).getActiveLockCount());
		shadowOf(desktop).clickMenuItem(MENU_EXIT);
		assertTrue(desktop.isFinishing());
		assertNull(Desktop.getPhone(null));
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
		assertNull(Global.getRecordings(false));
	}

	@Test
	public void theTunnelsLocalPortReachesTheSettingsBeforeInitAndCallsGoToItsAddress() {
		SipLibrary.addAccount("100", "secret");
		profile("Office", "100", "secret").putBoolean("account.useExternalServer", true).putString("account.serverExt", "localhost")
				.putBoolean("account.useTunnel", true).putString("account.tunnelRemIP", "tunnel.local")
				.putString("account.tunnelRemPort", "5090").commit();
		start();
		await(() -> text(R.id.user_status).equals("200 OK"));
		assertTrue(TunnelLibrary.isRunning());
		// A positive port at init shows that the tunnel's local port reached the settings before
		// phone.init.
		assertTrue(SipLibrary.tunnelSipPortAtInit() > 0);
		dial("101");
		// The dialled call is addressed to the tunnel's remote host rather than localhost.
		assertEquals("<sip:101@tunnel.local>", SipLibrary.call(SipLibrary.lastCall()).remote);
		click(R.id.right);

		// a blank tunnel port in Settings: no tunnel runs, and init gets no tunnel port
		shadowOf(desktop).clickMenuItem(MENU_SETTINGS);
		ActivityController<Preferences> settings = next(desktop, Preferences.class);
		((EditTextPreference) settings.get().findPreference("account.tunnelRemPort")).setText("");
		settings.get().findViewById(R.id.accept).performClick();
		// Once Settings closes, the tunnel must stop and the next init must get port 0.
		settings.pause().stop().destroy();
		await(() -> !TunnelLibrary.isRunning());
		assertEquals(0, SipLibrary.tunnelSipPortAtInit());
		await(() -> text(R.id.user_status).equals("200 OK"));
		shadowOf(desktop).clickMenuItem(MENU_EXIT);
		assertFalse(TunnelLibrary.isRunning());
	}

	@Test
	public void aProfileWithoutTheTunnelStartsNone() {
		registered();
		assertFalse(TunnelLibrary.isRunning());
		assertEquals(0, SipLibrary.tunnelSipPortAtInit());
	}
}
