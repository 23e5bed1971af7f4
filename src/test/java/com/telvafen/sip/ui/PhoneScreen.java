/*
 * Base for the UI tests, which build on one another in a fixed order. profile() stores account
 * keys and exports them. start() brings Desktop up. registered() combines both and waits for a
 * successful registration. connected() then dials 101 and waits until that call is answered. Every
 * view action drains the main looper so that work posted by the click has run before the test
 * asserts. await() polls for results that come from the SIP client's own threads.
 */
package com.telvafen.sip.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.telvafen.sip.Codec;
import com.telvafen.sip.Global;
import com.telvafen.sip.stubs.Host;
import com.telvafen.sip.stubs.SipLibrary;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the program as its user would, through Desktop, against the stand-ins; cleans up what a
 * test writes under Global.getRoot().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneScreen {
	/**
	 * Item ids that the tests hand to the shadow's clickMenuItem to pick entries of Desktop's
	 * options menu.
	 */
	static final int MENU_PROFILES = 1, MENU_SETTINGS = 2, MENU_RECORDINGS = 3, MENU_ABOUT = 4, MENU_EXIT = 5,
			MENU_HOLD = 6, MENU_MUTE = 7, MENU_SPEAKER = 8, MENU_TRANSFER = 9, MENU_RECORD = 10;

	Context app;
	/**
	 * Set only by start(), and so indirectly by registered() and connected(); text() and click()
	 * throw a NullPointerException until one of these has run.
	 */
	Desktop desktop;
	/**
	 * Every path under the root that existed before the test; tearDownHost keeps these and deletes
	 * the rest.
	 */
	private Set<String> before;

	@Before
	public void setUpHost() {
		Host.setUp();
		app = RuntimeEnvironment.getApplication();
		// the codec list keeps the preferences of the first process that asked for it
		((List<?>) ReflectionHelpers.getStaticField(Codec.class, "supported")).clear();
		// Taken before the test body writes anything, so only files the test produced count as
		// new.
		before = files(Global.getRoot(), new TreeSet<String>());
	}

	@After
	public void tearDownHost() {
		// The Exit item is clicked only while Desktop still reports a phone, so tests that never
		// started one skip it.
		if (Desktop.getPhone(null) != null)
			shadowOf(desktop).clickMenuItem(MENU_EXIT);
		Global.releaseRecordings();
		// A child's path has its parent's path as a prefix and so sorts after it, for example
		// root/a/b.wav after root/a. The descending order therefore deletes files before their
		// folders, and File.delete would fail on a folder that is not yet empty.
		for (String path : files(Global.getRoot(), new TreeSet<String>()).descendingSet())
			if (!before.contains(path))
				new File(path).delete();
	}

	/**
	 * Depth-first walk that adds the full path of everything below dir but not dir itself;
	 * listFiles gives null for a plain file, which ends the recursion there.
	 */
	private static TreeSet<String> files(File dir, TreeSet<String> into) {
		File[] list = dir.listFiles();
		if (list != null)
			for (File f : list) {
				into.add(f.getPath());
				files(f, into);
			}
		return into;
	}

	/** Stores a profile as Preferences saves it and makes it the current one. */
	SharedPreferences.Editor profile(String name, String user, String pass) {
		// Clearing first keeps keys from an earlier profile out of this one.
		Preferences.clear(app);
		Preferences.getShared(app).edit().putString("profile.name", name).putString("account.user", user)
				.putString("account.pass", pass).putString("account.server", "localhost").commit();
		Preferences.exportProfile(app);
		// Keys put through the returned editor must be committed by the caller, and they reach
		// only the shared preferences, not the file exported above.
		return Preferences.getShared(app).edit();
	}

	Desktop start() {
		// setup() runs create, start and resume, so the activity is visible and its menu and views
		// can be used at once.
		desktop = Robolectric.buildActivity(Desktop.class).setup().get();
		return desktop;
	}

	/** Starts Desktop registered as user 100. */
	Desktop registered() {
		// The account must exist in the SIP stub before Desktop registers, or the registration
		// would not end in 200 OK.
		SipLibrary.addAccount("100", "secret");
		profile("Office", "100", "secret");
		start();
		await(() -> text(R.id.user_status).equals("200 OK"));
		return desktop;
	}

	/**
	 * Clicks the keypad button whose id is d_ plus each character, so "101" clicks d_1, d_0, d_1,
	 * then the left button to call. It returns the id of the latest call the SIP stub saw. Only
	 * characters that have such a button can be dialed.
	 */
	int dial(String number) {
		for (char c : number.toCharArray())
			click(getResourcesId("d_" + c));
		click(R.id.left);
		return SipLibrary.lastCall();
	}

	private int getResourcesId(String name) {
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	/** Registers, calls 101 and lets it answer. */
	int connected() {
		registered();
		SipLibrary.addAccount("101", "x");
		int id = dial("101");
		// The remote side answers only after the phone shows the outgoing call, so the answer
		// finds the call in progress.
		await(() -> text(R.id.line_status).startsWith("Calling"));
		SipLibrary.remoteAnswer(id);
		await(() -> text(R.id.line_status).startsWith("Connected"));
		return id;
	}

	<T extends android.app.Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Opens the screen that the last started intent names. */
	<T extends android.app.Activity> ActivityController<T> next(android.app.Activity from, Class<T> type) {
		// Takes the oldest started intent that no earlier call has taken; if none was started it
		// is null and the next line throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	String text(int id) {
		return ((TextView) desktop.findViewById(id)).getText().toString();
	}

	void click(int id) {
		desktop.findViewById(id).performClick();
		// Runs what the click posted to the main thread before the caller looks at the views.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the client's events reach the UI thread until the condition holds. */
	static void await(Callable<Boolean> condition) {
		try {
			// Up to 500 rounds with a 10 ms pause each, so about five seconds plus the time spent
			// idling.
			for (int i = 0; i < 500; i++) {
				idle();
				if (condition.call())
					return;
				Thread.sleep(10);
			}
			throw new AssertionError("condition not met");
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
