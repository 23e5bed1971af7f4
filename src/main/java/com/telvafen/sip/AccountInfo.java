/*
 * Holds an account's last registration status, refreshed through the owning SipClient; a status of
 * 200 counts as registered.
 */
package com.telvafen.sip;

public class AccountInfo extends Info {
	/** last known status */
	public int status;

	/** optional description of the status */
	public String statusText;

	public AccountInfo() {
		this(null, -1);
	}

	public AccountInfo(SipClient sip, int id) {
		super(sip, id);
	}

	public void update() {
		if (sip != null)
			sip.update(this);
	}

	public boolean isRegistered() {
		return status == 200;
	}
}
