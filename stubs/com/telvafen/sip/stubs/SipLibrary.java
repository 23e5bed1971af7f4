/*
 * Runs a whole SIP engine in memory under Robolectric. Static maps of accounts and calls and one
 * event queue are shared by every SipClient, and the test helpers post events the same way the
 * shadowed natives do. No SIP message ever leaves the process.
 */
package com.telvafen.sip.stubs;

import com.telvafen.sip.AccountInfo;
import com.telvafen.sip.CallInfo;
import com.telvafen.sip.SipClient;
import com.telvafen.sip.SipSettings;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.ClassName;

/**
 * Stand-in for the native SIP library (libsipclient), which cannot be had here: a Robolectric
 * shadow of SipClient's native methods with a plain engine behind them. Its registrar knows the
 * accounts that a run or a test adds; REGISTER succeeds (200) for a known user with the right
 * password and is refused (403) otherwise. A call to a known user rings (CALLING, EARLY and the
 * 1234 alert) until the remote side answers or hangs up through this class's own calls, which
 * also make incoming calls; a call to anyone else ends at once. Events wait in a queue that
 * poll0 takes from, blocking as the native poller does.
 */
@Implements(value = SipClient.class, isInAndroidSdk = false)
public class SipLibrary {
	private static final int ON_REG_STATE = 0, ON_INCOMING = 1, ON_CALL_STATE = 2, ON_CALL_MEDIA_STATE = 3,
			ON_TRANSFER_STATE = 4;

	/** A call as the engine keeps it. */
	public static class Call {
		public volatile int state;
		public volatile int media = CallInfo.CALL_MEDIA_NONE;
		public volatile boolean muted;
		public volatile float rxLevel = 1, txLevel = 1;
		public volatile String transferTo;
		public final StringBuffer dtmf = new StringBuffer();
		public final String remote;

		Call(int state, String remote) {
			this.state = state;
			this.remote = remote;
		}
	}

	private static final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
	private static final Map<Integer, Call> calls = new ConcurrentHashMap<Integer, Call>();
	private static final BlockingQueue<int[]> events = new LinkedBlockingQueue<int[]>();
	private static final Set<Thread> pollers = new CopyOnWriteArraySet<Thread>();
	private static volatile SipSettings settings;
	private static volatile int tunnelSipPortAtInit = 0;
	private static volatile int status = 0;
	private static volatile String statusText = "";
	private static int nextCall = 0;

	/** Makes an account known to the registrar. */
	public static void addAccount(String user, String pass) {
		accounts.put(user, pass);
	}

	/** @return the tunnel's local SIP port that the settings held when the client was initialised */
	public static int tunnelSipPortAtInit() {
		return tunnelSipPortAtInit;
	}

	/** @return the id of the newest call */
	public static synchronized int lastCall() {
		return nextCall - 1;
	}

	public static Call call(int id) {
		return calls.get(id);
	}

	/** The remote side answers a ringing outgoing call. */
	public static void remoteAnswer(int id) {
		Call c = calls.get(id);
		if (c != null && c.state == CallInfo.STATE_EARLY)
			confirm(id, c);
	}

	/** The remote side hangs up. */
	public static void remoteHangup(int id) {
		end(id);
	}

	/** A known user calls this phone; returns the call's id. */
	public static synchronized int incoming(String user, String displayName) {
		int id = nextCall++;
		calls.put(id, new Call(CallInfo.STATE_INCOMING, "\"" + displayName + "\" <sip:" + user + "@" + domain() + ">"));
		post(ON_INCOMING, id, 0);
		post(ON_CALL_STATE, id, CallInfo.STATE_INCOMING);
		return id;
	}

	/** Starts a run afresh. */
	public static synchronized void reset() {
		for (Thread t : pollers)
			t.interrupt();
		pollers.clear();
		accounts.clear();
		calls.clear();
		events.clear();
		settings = null;
		tunnelSipPortAtInit = 0;
		nextCall = 0;
		status = 0;
		statusText = "";
	}

	private static String domain() {
		return settings == null ? "" : settings.getDomain();
	}

	private static void post(int type, int id, int state) {
		events.add(new int[] { type, id, state });
	}

	private static void confirm(int id, Call c) {
		c.state = CallInfo.STATE_CONFIRMED;
		c.media = CallInfo.CALL_MEDIA_ACTIVE;
		post(ON_CALL_STATE, id, c.state);
		post(ON_CALL_MEDIA_STATE, id, c.media);
	}

	private static void end(int id) {
		Call c = calls.get(id);
		if (c != null && c.state != CallInfo.STATE_DISCONNECTED) {
			c.state = CallInfo.STATE_DISCONNECTED;
			c.media = CallInfo.CALL_MEDIA_NONE;
			post(ON_CALL_STATE, id, c.state);
		}
	}

	/** Moves a confirmed call's media from one state to another; -1 when it is not in the first. */
	private static int switchMedia(int id, int from, int to) {
		Call c = calls.get(id);
		if (c == null || c.state != CallInfo.STATE_CONFIRMED || c.media != from)
			return -1;
		c.media = to;
		post(ON_CALL_MEDIA_STATE, id, to);
		return 0;
	}

	@Implementation
	protected int init0(SipSettings settings, SipClient.Listener dispatcher) {
		SipLibrary.settings = settings;
		tunnelSipPortAtInit = settings.tunnelSipPort;
		return 0;
	}

	@Implementation
	protected int register0(SipSettings s) {
		// Registration is decided only by the local accounts map, and the server named in the
		// settings is never contacted. A user with no account compares the password to null, which
		// gives 403.
		boolean known = s.getPass().equals(accounts.get(s.getUser()));
		status = known ? 200 : 403;
		statusText = known ? "OK" : "Forbidden";
		post(ON_REG_STATE, 0, 0);
		return 0;
	}

	@Implementation
	protected int unregister0(SipSettings s) {
		if (status != 0) {
			status = 0;
			statusText = "Unregistered";
			post(ON_REG_STATE, 0, 0);
		}
		return 0;
	}

	@Implementation
	protected void destroy0() {
		calls.clear();
		status = 0;
		statusText = "";
	}

	@Implementation
	protected boolean poll0(@ClassName("com.telvafen.sip.SipClient$SipEvent") Object event) {
		pollers.add(Thread.currentThread());
		int[] e;
		try {
			e = events.take();
		} catch (InterruptedException x) {
			// the poller is being stopped: hand it no event
			Thread.currentThread().interrupt();
			e = new int[] { -1, 0, 0 };
		}
		ReflectionHelpers.setField(event, "type", e[0]);
		ReflectionHelpers.setField(event, "id", e[1]);
		ReflectionHelpers.setField(event, "state", e[2]);
		return true;
	}

	@Implementation
	protected int call0(int accountId, String remoteUri) {
		if (status != 200)
			return -1;
		int id;
		synchronized (SipLibrary.class) {
			id = nextCall++;
		}
		String user = remoteUri.substring(remoteUri.indexOf(':') + 1, remoteUri.indexOf('@'));
		Call c = new Call(CallInfo.STATE_CALLING, "<" + remoteUri + ">");
		calls.put(id, c);
		post(ON_CALL_STATE, id, c.state);
		if (accounts.containsKey(user)) {
			c.state = CallInfo.STATE_EARLY;
			post(ON_CALL_STATE, id, c.state);
			post(ON_CALL_STATE, id, 1234);
		} else {
			// the registrar does not know the user (404)
			end(id);
		}
		return id;
	}

	@Implementation
	protected int transfer0(int callId, String remoteUri) {
		Call c = calls.get(callId);
		if (c == null || c.state != CallInfo.STATE_CONFIRMED)
			return -1;
		c.transferTo = remoteUri;
		post(ON_TRANSFER_STATE, callId, 100);
		post(ON_TRANSFER_STATE, callId, 200);
		end(callId);
		return 0;
	}

	@Implementation
	protected void answer0(int callId, int statusCode) {
		Call c = calls.get(callId);
		if (c == null || c.state != CallInfo.STATE_INCOMING)
			return;
		if (statusCode >= 300 && statusCode < 700)
			end(callId);
		else
			confirm(callId, c);
	}

	@Implementation
	protected void hangup0(int callId, int statusCode) {
		if (callId == -1) {
			for (int id : calls.keySet())
				end(id);
		} else
			end(callId);
	}

	@Implementation
	protected void dtmf0(int callId, String digits, int method) {
		Call c = calls.get(callId);
		if (c != null && c.state == CallInfo.STATE_CONFIRMED)
			c.dtmf.append(digits);
	}

	@Implementation
	protected void update0(CallInfo info) {
		Call c = calls.get(info.id());
		if (c != null) {
			info.state = c.state;
			info.mediaState = c.media;
			info.remoteInfo = c.remote;
			info.remoteContact = c.remote.substring(c.remote.indexOf('<'));
			info.localInfo = "<sip:" + settings.getUser() + "@" + domain() + ">";
		}
	}

	@Implementation
	protected void update1(AccountInfo info) {
		info.status = status;
		info.statusText = statusText;
	}

	@Implementation
	protected void mute0(int callId) {
		Call c = calls.get(callId);
		if (c != null)
			c.muted = true;
	}

	@Implementation
	protected void unmute0(int callId) {
		Call c = calls.get(callId);
		if (c != null)
			c.muted = false;
	}

	@Implementation
	protected int hold0(int callId) {
		return switchMedia(callId, CallInfo.CALL_MEDIA_ACTIVE, CallInfo.CALL_MEDIA_LOCAL_HOLD);
	}

	@Implementation
	protected int unhold0(int callId) {
		return switchMedia(callId, CallInfo.CALL_MEDIA_LOCAL_HOLD, CallInfo.CALL_MEDIA_ACTIVE);
	}

	@Implementation
	protected void rxLevel0(int callId, float level) {
		Call c = calls.get(callId);
		if (c != null)
			c.rxLevel = level;
	}

	@Implementation
	protected void txLevel0(int callId, float level) {
		Call c = calls.get(callId);
		if (c != null)
			c.txLevel = level;
	}
}
