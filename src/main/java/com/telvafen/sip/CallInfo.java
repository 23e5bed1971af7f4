/*
 * Snapshot of one call's state, parties and media status, filled in by the owning SipClient when
 * update is called. The state field holds one of the STATE_* codes, with STATE_EMPTY meaning
 * nothing was filled in, and the query methods and getLabel all read it. The remote extension and
 * display name are parsed from SIP-style remote info or contact strings. Atomic fields let exactly
 * one caller claim logging and let any thread mark the call for recording.
 */
package com.telvafen.sip;

import com.telvafen.sip.util.StringUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CallInfo extends Info {

	//General Call States
	public static final int STATE_NULL = 0;
	/**
	 * Sentinel for no data; update and isEmpty compare against its literal value -1.
	 */
	public static final int STATE_EMPTY = -1;

	//Incoming Call States
	public static final int STATE_INCOMING = 2;
	public static final int STATE_EARLY = 3;

	//Outgoing Call States
	public static final int STATE_CALLING = 1;
	public static final int STATE_CONNECTING = 4;
	public static final int STATE_REFRESH = 7;

	//Active Call States
	public static final int STATE_CONFIRMED = 5;
	
	//Call Closed States
	public static final int STATE_DISCONNECTED = 6;

	//Media States
	public static final int CALL_MEDIA_NONE = 0;
	public static final int CALL_MEDIA_ACTIVE = 1;
	public static final int CALL_MEDIA_LOCAL_HOLD = 2;
	public static final int CALL_MEDIA_REMOTE_HOLD = 3;
	public static final int CALL_MEDIA_ERROR = 4;

	/**
	 * populated on change, one of STATE_* constants
	 */
	public int state = STATE_EMPTY;
	public int lastState;

	/**
	 * Remote user url, typically called id, canonical form is "display name" <sip:user@server>
	 */
	public String remoteInfo;

	public String remoteName;

	/**
	 * local user url, typically registered id, canonical form is "display name" <sip:user@server>
	 */
	public String localInfo;
	public String name;
	public String number;

	/**
	 * (remote party) contact
	 */
	public String remoteContact;

	/**
	 * (local party) contact
	 */
	public String localContact;

	public int mediaState;

	public int mediaDir;
	/**
	 * Counter behind shouldLog; only the call that raises it to 1 gets true.
	 */
	private AtomicInteger logged = new AtomicInteger(0);

	private AtomicBoolean record = new AtomicBoolean(false);
	public int type;

	public CallInfo(SipClient sip, int id) {
		super(sip, id);
	}

	public CallInfo() {
		this(null, -1);
	}

	public boolean update() {
		// Resets to the empty sentinel first, so if the client fills nothing in, or there is no
		// client, the method returns false instead of a stale state.
		state = -1;
		if (sip != null)
			sip.update(this);

		return state != -1;
	}

	public int state() {
		return state;
	}

	public boolean isEmpty() {
		return state == -1;
	}

	public String getLabel() {
		return getLabel(state);
	}

	public boolean isIdle() {
		return state == STATE_DISCONNECTED;
	}

	public boolean isRinging() {
		return state == STATE_INCOMING;
	}
	
	public boolean isCalling() {
		return state == STATE_CALLING;
	}

	public boolean isConnected() {
		return state == STATE_CONFIRMED;
	}

	public String getRemoteExt() {
		String result = null;

		String ri = null;
		// Source choice: remoteInfo if it already starts with a bracket or a quoted name, else a
		// bracketed remoteContact, else remoteInfo wrapped in brackets, so sip:201@pbx becomes
		// <sip:201@pbx>.
		if (StringUtils.isValid(remoteInfo) && (remoteInfo.startsWith("<") || remoteInfo.startsWith("\"")))
			ri = remoteInfo;
		else if (StringUtils.isValid(remoteContact) && remoteContact.startsWith("<"))
			ri = remoteContact;
		else if (StringUtils.isValid(remoteInfo))
			ri = "<" + remoteInfo + ">";

		if (ri != null) {
			// A leading quote means a display name comes before the bracket; for "Ann Lee"
			// <sip:201@pbx> the text before < trims to the quoted name and dropping its first and
			// last characters gives Ann Lee. remoteName is set or cleared on every call that finds
			// a source.
			if (ri.startsWith("\"")) {
				int p0 = ri.indexOf("<");
				String rn = ri.substring(0, p0).trim();
				remoteName = rn.substring(1, rn.length() - 1).trim();
			}
			else
				remoteName = null;

			int p0 = ri.indexOf("<");
			int p1 = ri.indexOf(">");
			// Takes the URI between the brackets, then the text between the first colon and the @,
			// so <sip:201@pbx> yields 201; without brackets, a colon, or an @ after the colon the
			// result stays null.
			if (p0 >= 0 && p1 > p0) {
				ri = ri.substring(p0 + 1, p1);

				p0 = ri.indexOf(":");
				p1 = ri.indexOf("@");
				if (p0 >= 0 && p1 > p0) {
					result = ri.substring(p0 + 1, p1);
				}
			}
		}

		return result;
	}

	public String getRemoteName() {
		return remoteName;
	}

	public String getNumber() {
		// Derives and caches the number from the remote extension only when none is set; if
		// parsing finds nothing it stays null and the next call tries again.
		if (!StringUtils.isValid(number))
			number = getRemoteExt();
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getDuration() {
		// Whole seconds since this object was created, truncated toward zero.
		return age() / 1000;
	}

	public static String getLabel(int state) {
		switch (state) {
		case STATE_CONFIRMED:
			return "Connected";
		case STATE_CALLING:
		// STATE_EARLY shares the Calling label; STATE_NULL, STATE_REFRESH and the empty sentinel
		// fall through to Unknown.
		case STATE_EARLY:
			return "Calling";
		case STATE_INCOMING:
			return "Ringing";
		case STATE_DISCONNECTED:
			return "Disconnected";
		case STATE_CONNECTING:
			return "Connecting";
		default:
			return "Unknown";

		}
	}

	public boolean shouldLog() {
		// The atomic increment lets exactly one caller, even across threads, see true; every later
		// call returns false.
		return logged.incrementAndGet() == 1;
	}

	public boolean shouldRecord() {
		return record.get();
	}

	public CallInfo setShouldRecord(boolean record) {
		this.record.set(record);
		return this;
	}

}
