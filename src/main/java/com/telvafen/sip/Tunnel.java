/*
 * Java side of a native tunnel library. It loads the library once per process and records the
 * outcome in m_bNativeLibLoaded. It also tracks whether init and start have run, so callers must
 * call init before start. Bridge descriptions go to the native code in one array.
 */
package com.telvafen.sip;

import android.util.Log;

public class Tunnel
{
	public static final String TAG = Global.tag("Tunnel");

	/**
	 * Plain data record for one bridge; the whole array is handed to the native tunnelInit and
	 * read there.
	 */
	public static class TUNNELBRIDGE
	{
		public long m_nBridgeID;
		public long m_nLocalSIPPort;
		
		public long m_nRemTunnelID;
		public long m_nRemTunnelPort;
		
		public String m_strLocalInterface;
		
		public String m_strBridgeName;
		public String m_strRemTunnelAddr;
		public String m_strRemTunnelPass;
	}
	
	private boolean m_bInit = false;
	private boolean m_bStarted = false;
	
	/**
	 * Calling any of the native methods while this is false throws UnsatisfiedLinkError, since the
	 * library is not linked.
	 */
	public static boolean m_bNativeLibLoaded = false;
	
	static
	{		
		try
		{
			System.loadLibrary("tunnel");
			m_bNativeLibLoaded = true;
		}
		catch (Throwable t)
		{
			m_bNativeLibLoaded = false;
			Log.e(TAG, "failed loading native tunnel library", t);
		}
	}
		
	/**
	 * Stores the native result, so a failed init keeps start from reaching the native code.
	 */
	public boolean init(TUNNELBRIDGE[] Br, Object Listener, String strLogPath)
	{
		m_bInit = tunnelInit(Br, Listener, strLogPath);
		
		return m_bInit;
	}
	
	public int getLocalSIPPort(int nBridgeID)
	{
		return tunnelGetLocalSIPPort(nBridgeID);
	}
	
	/**
	 * Returns false only before a successful init; a second call while started returns true
	 * without calling tunnelStart again.
	 */
	public boolean start(boolean bAdvertiseOnLocalNetwork)
	{
		boolean bRes = true;
		
		if (!m_bInit)
			bRes = false;
		else if (!m_bStarted)
		{
			m_bStarted = true;
			tunnelStart(bAdvertiseOnLocalNetwork);
		}
		
		return bRes;
	}
	
	/**
	 * Always calls the native stop and clears the started flag, even if start never ran, so a
	 * later start starts the tunnel again.
	 */
	public boolean stop()
	{
		tunnelStop();
		m_bStarted = false;
		return true;
	}
	
	private static native boolean tunnelInit(TUNNELBRIDGE[] Br, Object Listener, String strLogPath);
	private static native int tunnelGetLocalSIPPort(int nBridgeID);
	private static native void tunnelStart(boolean bAdvertiseOnLocalNetwork);
	private static native void tunnelStop();		
}
