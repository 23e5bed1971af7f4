/*
 * Base for objects tied to a SipClient by numeric id; it records creation time so age gives
 * elapsed milliseconds, and carries an optional caller-defined opaque value.
 */
package com.telvafen.sip;

public class Info {

	protected SipClient sip;
	protected int id;
	protected long stamp;
	protected Object opaque;

	public Info(SipClient sip, int id) {
		this.sip = sip;
		this.id = id;
		this.stamp = System.currentTimeMillis();
	}

	public int id() {
		return id;
	}

	public long age() {
		return System.currentTimeMillis() - stamp;
	}

	public Object opaque() {
		return opaque;
	}

	public Info setOpaque(Object opaque) {
		this.opaque = opaque;
		return this;
	}

}
