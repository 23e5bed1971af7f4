/*
 * Launches the app's launcher activity under Robolectric against the in-memory engines, then waits
 * up to 500 idles of 10 ms for the user status. It prints three status lines and exits through the
 * menu.
 */
package com.telvafen.sip.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telvafen.sip.Profile;
import com.telvafen.sip.ui.Preferences;
import com.telvafen.sip.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the program on this host: Robolectric launches the activity of the manifest's launcher
 * intent, with a profile and a stand-in account made for this run, and prints what the screen
 * shows. Run by the README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Host.setUp();
		Context app = RuntimeEnvironment.getApplication();
		SipLibrary.addAccount("100", "secret");
		Preferences.getShared(app).edit().putString("profile.name", "Start").putString("account.displayName", "Start")
				.putString("account.user", "100").putString("account.pass", "secret")
				.putString("account.server", "localhost").commit();
		Preferences.exportProfile(app);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		Activity screen = controller.get();
		TextView status = screen.findViewById(R.id.user_status);
		for (int i = 0; i < 500 && status.getText().length() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		for (int id : new int[] { R.id.version_status, R.id.profile_status, R.id.user_status })
			System.out.println(((TextView) screen.findViewById(id)).getText());

		shadowOf(screen).clickMenuItem(5); // Exit
		Profile.getFileFor("Start").delete();
	}
}
