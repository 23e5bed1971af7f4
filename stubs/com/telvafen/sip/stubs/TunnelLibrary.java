/*
 * Opens one loopback UDP socket on a free port for each bridge, so tunnelGetLocalSIPPort has a
 * real port to report. Those sockets are never read or written, so nothing is relayed to a
 * bridge's remote address.
 */
package com.telvafen.sip.stubs;

import com.telvafen.sip.Tunnel;
import com.telvafen.sip.util.StringUtils;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native tunnel library (libtunnel), which cannot be had here: a Robolectric
 * shadow of Tunnel's natives. init accepts bridges that name a remote address and port and opens
 * a local UDP port on this machine for each, which the SIP stack is to use as its port.
 */
@Implements(value = Tunnel.class, isInAndroidSdk = false)
public class TunnelLibrary {
	private static final Map<Integer, DatagramSocket> ports = new HashMap<Integer, DatagramSocket>();
	private static boolean started = false;

	public static synchronized boolean isRunning() {
		return started;
	}

	@Implementation
	protected static synchronized boolean tunnelInit(Tunnel.TUNNELBRIDGE[] bridges, Object listener, String logPath) {
		close();
		try {
			for (Tunnel.TUNNELBRIDGE b : bridges) {
				if (!StringUtils.isValid(b.m_strRemTunnelAddr) || b.m_nRemTunnelPort <= 0)
					throw new SocketException("bridge " + b.m_nBridgeID + " has no remote end");
				ports.put((int) b.m_nBridgeID, new DatagramSocket(0, InetAddress.getLoopbackAddress()));
			}
			return true;
		} catch (SocketException e) {
			close();
			return false;
		}
	}

	@Implementation
	protected static synchronized int tunnelGetLocalSIPPort(int bridgeId) {
		DatagramSocket s = ports.get(bridgeId);
		return s == null ? 0 : s.getLocalPort();
	}

	@Implementation
	protected static synchronized void tunnelStart(boolean advertiseOnLocalNetwork) {
		started = !ports.isEmpty();
	}

	@Implementation
	protected static synchronized void tunnelStop() {
		started = false;
		close();
	}

	/** Starts a run afresh. */
	public static void reset() {
		tunnelStop();
	}

	private static void close() {
		for (DatagramSocket s : ports.values())
			s.close();
		ports.clear();
	}
}
