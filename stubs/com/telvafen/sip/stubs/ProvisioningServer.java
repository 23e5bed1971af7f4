package com.telvafen.sip.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the phone system's provisioning server, which cannot be had here. It takes the
 * phone's SUBSCRIBE over UDP on 127.0.0.1:5060, answers at the subscriber's port with the URL of
 * the profile (an ExecuteItem with a URI attribute), repeating the answer until the phone's 200 OK
 * arrives, and serves over HTTP on 127.0.0.1 a profile XML built from the account it is given;
 * with no domain the profile has neither the PBX's local address nor the tunnel settings.
 */
public class ProvisioningServer implements Closeable {
	private static final String NL = "\r\n";

	private final DatagramSocket sip;
	private final HttpServer http;
	private volatile String subscribe = null, ok = null;

	public ProvisioningServer(String name, String user, String pass, String domain) throws IOException {
		final byte[] profile = ("<Profile><AccountName>" + name.replace("&", "&amp;") + "</AccountName><Extension>" + user
				+ "</Extension><AuthID>" + user + "</AuthID><AuthPass>" + pass + "</AuthPass>"
				+ (domain == null ? "" : "<PBXLocalAddr>" + domain + "</PBXLocalAddr>") + "<PBXSipPort>5060</PBXSipPort>"
				+ (domain == null ? "" : "<UseTunnel>0</UseTunnel><TunnelPort>5090</TunnelPort>")
				+ "</Profile>").getBytes(StandardCharsets.UTF_8);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, profile.length);
				exchange.getResponseBody().write(profile);
				exchange.close();
			}
		});
		http.start();
		sip = new DatagramSocket(5060, InetAddress.getLoopbackAddress());
		Thread t = new Thread("Provisioning-Server") {
			public void run() {
				serve();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** @return the SUBSCRIBE the phone sent, or null */
	public String subscribe() {
		return subscribe;
	}

	/** @return the 200 OK the phone answered with, or null */
	public String ok() {
		return ok;
	}

	private void serve() {
		byte[] buffer = new byte[4096];
		while (!sip.isClosed()) {
			DatagramPacket p = new DatagramPacket(buffer, buffer.length);
			try {
				sip.receive(p);
			} catch (IOException e) {
				return;
			}
			String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
			if (msg.startsWith("SUBSCRIBE ") && subscribe == null) {
				subscribe = msg;
				notifyPhone(msg);
			} else if (msg.startsWith("SIP/2.0 200"))
				ok = msg;
		}
	}

	/** Sends the profile URL to the subscriber's contact port every half second until it answers. */
	private void notifyPhone(String msg) {
		Matcher contact = Pattern.compile("Contact: <sip:[^:>]*:(\\d+)>").matcher(msg);
		Matcher callId = Pattern.compile("Call-ID: (\\S+)").matcher(msg);
		if (!contact.find() || !callId.find())
			return;
		final int port = Integer.parseInt(contact.group(1));
		final byte[] notify = ("NOTIFY sip:127.0.0.1:" + port + " SIP/2.0" + NL + "Call-ID: " + callId.group(1) + NL
				+ "CSeq: 1 NOTIFY" + NL + "Event: ua-profile" + NL + "Content-Type: application/url" + NL + NL
				+ "<Provisioning><ExecuteItem URI=\"http://127.0.0.1:" + http.getAddress().getPort() + "/profile.xml\"/></Provisioning>"
				+ NL).getBytes(StandardCharsets.UTF_8);
		Thread t = new Thread("Provisioning-Notify") {
			public void run() {
				for (int i = 0; i < 40 && ok == null && !sip.isClosed(); i++) {
					try {
						sip.send(new DatagramPacket(notify, notify.length, InetAddress.getLoopbackAddress(), port));
						Thread.sleep(500);
					} catch (IOException | InterruptedException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void close() {
		sip.close();
		http.stop(0);
	}
}
