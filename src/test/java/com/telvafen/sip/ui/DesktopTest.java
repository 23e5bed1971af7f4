package com.telvafen.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;

import com.telvafen.sip.Global;
import com.telvafen.sip.stubs.SipLibrary;

import java.lang.reflect.Field;

import org.junit.Test;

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
}
