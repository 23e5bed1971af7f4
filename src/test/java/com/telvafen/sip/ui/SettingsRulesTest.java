/*
 * Checks how SipSettings reads a stored profile, and how an older profile file is rewritten to the
 * current keys when it is imported.
 */
package com.telvafen.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvafen.sip.Profile;
import com.telvafen.sip.SipSettings;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Test;

public class SettingsRulesTest extends PhoneScreen {
	@Test
	public void theServerNamesItsPortAndTheInternalServerRulesOutTheTunnel() {
		// The server's port is split off into its own setting, and the proxy gains a sip: prefix.
		// The tunnel is turned off because useExternalServer is not set, meaning the internal
		// server. The STUN server is left empty.
		profile("Office", "100", "secret").putString("account.server", "pbx.local:5070").putString("account.proxy", "edge.local")
				.putBoolean("account.useTunnel", true).commit();
		SipSettings s = new SipSettings();
		s.restore(null, Preferences.getShared(app));
		assertEquals("pbx.local", s.getDomain());
		assertEquals("5070", s.getServerPort());
		assertEquals("sip:edge.local", s.getProxy());
		assertFalse(s.getTunnelUse());
		assertEquals("", s.getStunServer());
	}

	@Test
	public void anOldProfileIsUpgradedWhenActivated() throws Exception {
		registered();
		Properties old = new Properties();
		old.setProperty("profile.name", "Old");
		old.setProperty("account.user", "100");
		old.setProperty("account.pass", "secret");
		// An older file that marks the server with useInternalServer=false and serverExt.
		old.setProperty("account.useInternalServer", "false");
		old.setProperty("account.serverExt", "localhost");
		try (FileOutputStream out = new FileOutputStream(Profile.getFileFor("Old"))) {
			old.store(out, null);
		}
		// Importing rewrites the file with useExternalServer=true and a default of 00 for
		// expandPhonebookPlus, loads it into the shared preferences and marks the settings dirty.
		assertTrue(Preferences.importProfile(app, null, "Old"));
		Properties upgraded = new Properties();
		upgraded.load(new FileInputStream(Profile.getFileFor("Old")));
		assertEquals("true", upgraded.getProperty("account.useExternalServer"));
		assertEquals("00", upgraded.getProperty("integration.expandPhonebookPlus"));
		assertTrue(Preferences.getShared(app).getBoolean("account.useExternalServer", false));
		assertTrue(Preferences.getSettings().isDirty());
	}
}
