/*
 * Holds one SIP account's settings as public fields with plain accessors: identity, server and
 * proxy, tunnel, STUN, transport, timers, audio buffers, DTMF mode and a codec priority map.
 * restore fills them from SharedPreferences, and with a SipClient it also pushes integration flags
 * and microphone gain into it. It may also write preferences back: an old STUN server name, and
 * the audio buffer and gain strings on certain devices. The dirty flag is only changed through
 * setDirty, clear and clearDirty.
 */
package com.telvafen.sip;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SipSettings
{
	/**
	 * Values for dtmfMethod, which restore parses from "account.dtmfMethod" with 1 as the default.
	 */
	public static final int DTMF_INBAND			= 0;
	public static final int DTMF_RFC2833		= 1;
	public static final int DTMF_INFO			= 2;

	public String displayName = "";
	public String authId = "";
	public String user = "";
	public String pass = "";
	public String domain = "";
	public String proxy2 = "";
	public String stunServer = "";
	public String stunDomain = "";
	public String serverPort = "5060";

	public boolean bUseTunnel = false;
	public String tunnelRemIP = "";
	public String tunnelRemPort = "5090";
	public String tunnelRemPass = "";
	public int tunnelSipPort = 0;

	/**
	 * Local SIP port; restore sets 0 when the stored value is empty.
	 */
	public int port = 5075;
	public int regTimeout = 120;
	public int keepAlive = 60;

	public String agent = "";

	public String log = "/dev/null";
	public int logLevel = 0;

	public boolean useTcp = false;
	public boolean echoEnabled = false;
	public boolean vadEnabled = false;

	public boolean natEnabled = false;
	public boolean iceEnabled = false;
	public boolean bUseInternalServer = true;

	public int playInternal = 1;
	public int playBuffer = -1;

	public int recInternal = 0;
	/**
	 * 6 when Global.onEclair() is true, otherwise -1; restore leaves it unchanged.
	 */
	public int recMode = Global.onEclair() ? 6 : -1;
	public int recBuffer = -1;

	public int dtmfMethod = DTMF_RFC2833;

	public int quality = 8;
	public int ptime = 20;
	/**
	 * Maps a codec name prefix to its priority; any key present counts as enabled, and lookups
	 * match by prefix.
	 */
	public Map<String, Integer> codecs = new HashMap<String, Integer>();

	private boolean dirty = false;
	/**
	 * Fixed at construction from Global.onEclair(); nothing in this class changes it.
	 */
	private boolean setCallState = !Global.onEclair();

	
	public String getTunnelRemIP() {
		return tunnelRemIP;
	}

	public void setTunnelRemIP(String remIp) {
		this.tunnelRemIP = remIp;
	}

	public String getTunnelRemPass() {
		return tunnelRemPass;
	}

	public void setTunnelRemPass(String pass) {
		this.tunnelRemPass = pass;
	}

	public String getTunnelRemPort() {
		return tunnelRemPort;
	}

	public void setTunnelRemPort(String port) {
		this.tunnelRemPort = port;
	}
	
	public boolean getTunnelUse() {
		return bUseTunnel;
	}

	public void setTunnelUse( boolean bUse) {
		this.bUseTunnel = bUse;
	}

	
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getAuthID() {
		return authId;
	}

	public void setAuthID( String id) {
		this.authId = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String name) {
		this.displayName = name;
	}


	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public void setUseInternalServer(boolean bUse){
		this.bUseInternalServer = bUse;
	}
	
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getProxy() {
		return proxy2;
	}

	public void setProxy(String proxy) {
		this.proxy2 = proxy;
	}

	public String getServerPort() {
		return serverPort;
	}

	public void setServerPort(String port) {
		this.serverPort = port;
	}

	public String getStunServer() {
		return stunServer;
	}

	public void setStunServer(String stunServer) {
		this.stunServer = stunServer;
	}

	public String getStunDomain() {
		return stunDomain;
	}

	public void setStunDomain(String stunDomain) {
		this.stunDomain = stunDomain;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getRegTimeout() {
		return regTimeout;
	}

	public void setRegTimeout(int regTimeout) {
		this.regTimeout = regTimeout;
	}

	public int getKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(int keepAlive) {
		this.keepAlive = keepAlive;
	}

	public String getAgent() {
		return agent;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public int getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	public boolean useTcp() {
		return useTcp;
	}

	public void setUseTcp(boolean useTcp) {
		this.useTcp = useTcp;
	}

	public boolean isEchoEnabled() {
		return echoEnabled;
	}

	public void setEchoEnabled(boolean echoEnabled) {
		this.echoEnabled = echoEnabled;
	}

	public boolean isVadEnabled() {
		return vadEnabled;
	}

	public void setVadEnabled(boolean vadEnabled) {
		this.vadEnabled = vadEnabled;
	}

	public boolean isNatEnabled() {
		return natEnabled;
	}

	public void setNatEnabled(boolean natEnabled) {
		this.natEnabled = natEnabled;
	}

	public boolean isIceEnabled() {
		return iceEnabled;
	}

	public void setIceEnabled(boolean iceEnabled) {
		this.iceEnabled = iceEnabled;
	}
	
	public int getPlayBuffer() {
		return playBuffer;
	}

	public void setPlayBuffer(int playBuffer) {
		this.playBuffer = playBuffer;
	}

	public int getRecBuffer() {
		return recBuffer;
	}

	public void setRecBuffer(int recBuffer) {
		this.recBuffer = recBuffer;
	}

	public int getDtmfMethod() {
		return dtmfMethod;
	}

	public void setDtmfMethod(int dtmfMethod) {
		this.dtmfMethod = dtmfMethod;
	}

	public boolean isCodecEnabled(String codec) {
		return getCodecPriority(codec) > 0;
	}

	/**
	 * Returns 0 for a name that no key prefixes. With {"PCMU" → 200}, "PCMU/8000" gives 200; if
	 * several keys prefix the name, the HashMap's iteration order decides which wins.
	 */
	public int getCodecPriority(String codec) {
		int result = 0;
		for (String s : codecs.keySet()) {
			if (codec.startsWith(s)) {
				result = codecs.get(s);
			}
		}
		return result;
	}

	/**
	 * Enables codec if not already enabled.
	 *
	 * @param codec
	 * @param priority
	 */
	public SipSettings addCodec(String codec, int priority) {
		// An existing priority is never replaced; remove the codec first to change it.
		if (!codecs.containsKey(codec)) {
			codecs.put(codec, priority);
		}
		return this;
	}

	/**
	 * Disable codec.
	 *
	 * @param codec
	 */
	public SipSettings removeCodec(String codec) {
		codecs.remove(codec);
		return this;
	}

	public SipSettings enableCodec(String codec, int priority) {
		// A priority of zero or less disables the codec.
		return priority > 0 ? addCodec(codec, priority) : removeCodec(codec);
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty() {
		dirty = true;
	}

	public void clearDirty() {
		dirty = false;
	}

	public boolean setCallState() {
		return setCallState;
	}

	/**
	 * Only identity and server strings are reset; ports, flags, buffers and codecs keep their
	 * values.
	 */
	public void clear() {
		displayName = "";
		authId = "";
		user = "";
		pass = "";
		domain = "";
		proxy2 = "";
		stunServer = "";
		stunDomain = "";
		setDirty();
	}

	public void restore(SipClient sip, SharedPreferences prefs) {
		restore(sip, prefs, false);
	}

	/**
	 * With sipOnly, the account, buffer-parsing and codec sections are skipped, but the audio
	 * strings are still read, mic gain is applied, hidden values are reset and device defaults may
	 * still be saved. A null prefs leaves everything untouched.
	 */
	public void restore( SipClient sip, SharedPreferences prefs, boolean sipOnly )
	{
		if( prefs == null )
			return;

		// integration
		if( sip != null ) {
			sip.setDataEnabled( prefs.getBoolean( "integration.dataEnabled", true ) );
			sip.setUseProximity( prefs.getBoolean( "integration.useProximity", false ) );
			sip.setTrapCalls( prefs.getBoolean( "integration.trapCalls", true) );
			sip.setLogCalls( prefs.getBoolean( "integration.logCalls", true) );
			sip.setCollectStats( prefs.getBoolean( "integration.collectStats", true) );
			sip.setExpandPlus( prefs.getString( "integration.expandPhonebookPlus", "00" ) );
			sip.setPhonebookPrefix( prefs.getString( "integration.prefixPhonebook", "" ) );
		}

		// account
		if( !sipOnly ) {
			setDisplayName( prefs.getString( "account.displayName", "" ).trim() );
			setUser( prefs.getString( "account.user", "" ).trim() );
			// The default is the user just read, so an unset auth id follows the user name.
			setAuthID( prefs.getString( "account.authId", getUser() ).trim() );
			setPass( prefs.getString( "account.pass", "" ).trim() );
			// The stored preference is inverted: true there means an external server.
			setUseInternalServer( !prefs.getBoolean( "account.useExternalServer", false ) );
			setServerPort( prefs.getString( "account.serverPort", "5060" ).trim() );
			setUseTcp( prefs.getBoolean( "account.useTcp", false ) );
			setTunnelUse( prefs.getBoolean( "account.useTunnel", false ) );
			setTunnelRemIP( prefs.getString( "account.tunnelRemIP", "" ).trim() );
			setTunnelRemPort( prefs.getString( "account.tunnelRemPort", "5090" ).trim() );
			setTunnelRemPass( prefs.getString( "account.tunnelPass", "" ).trim() );
			String strServer = "";
			// The internal server forces the tunnel off, overriding the stored choice read above.
			if( bUseInternalServer ) {
				setTunnelUse( false );
				strServer = prefs.getString( "account.server", "" ).trim();
			} else {
				strServer = prefs.getString( "account.serverExt", "" ).trim();
			}
			int iInline = strServer.indexOf( ":" );
			if( iInline > 0 ) {
				String sPort = strServer.substring( iInline + 1 ).trim();
				if( sPort.length() > 0 )
					setServerPort( sPort );
				strServer = strServer.substring( 0, iInline  );
			}
			setDomain( strServer );

			String proxy = prefs.getString( "account.proxy", "");
			if( proxy.length() > 0 ) {
				if( !proxy.startsWith( "sip:" ) )
					proxy = "sip:" + proxy;
			}
			setProxy( proxy );

			String strStun = "";
			String strStunDomain = "";
			// STUN is used only with an external server; with the internal server both values are
			// set empty.
			if( !bUseInternalServer ) {
				strStun = prefs.getString( "account.stunServer", "stun3.3cx.com" ).trim();
				// A stored older server name is replaced with the current default, and the change
				// is committed to preferences.
				if( "stun.3cx.com".equals( strStun ) ) {
					strStun = "stun3.3cx.com";
					// replace the old server name in the stored preferences
					SharedPreferences.Editor e = prefs.edit();
					e.putString( "account.stunServer", strStun );
					e.commit();
				}
				strStunDomain = prefs.getString( "account.stunDomain", "" ).trim();
			}
			setStunServer( strStun );
			setStunDomain( strStunDomain );

			// A non-numeric stored value makes parseInt throw, which ends restore with the later
			// settings not applied.
			setRegTimeout( Integer.parseInt( prefs.getString( "account.regTimeout", "120" ) ) );
			setKeepAlive( Integer.parseInt( prefs.getString( "account.keepAlive", "60" ) ) );

			String s = prefs.getString( "account.port", "" ).trim();
			if( s.length() <= 0 )
				setPort( 0 );
			else
				setPort( Integer.parseInt( s ) );

			setDtmfMethod( Integer.parseInt( prefs.getString( "account.dtmfMethod", "1" ) ) );
			setNatEnabled( prefs.getBoolean( "account.natEnabled", false ) );
			setIceEnabled( prefs.getBoolean( "account.iceEnabled", false ) );
			setEchoEnabled( prefs.getBoolean( "audio.echoEnabled", false ) );
			setVadEnabled( prefs.getBoolean( "audio.vadEnabled", false ) );
		}

		// audio
		String playBuffer = "-1";
		String recBuffer = "-1";
		String micGain = "1";
		boolean save = false;
		if( Global.onLiquid() ) {
			playBuffer = "1600";
			recBuffer = "2400";
			save = true;
		} else if( Global.onNexus() ) {
			playBuffer = "-1";
			recBuffer = "-1";
			save = true;
		} else if( Global.onDroid() ) {
			playBuffer = "-1";
			recBuffer = "-1";
			save = true;
		} else if( Global.onSamsungI5800() ) {
			playBuffer = "640";
			recBuffer = "800";
			save = true;
		} else if( Global.onGalaxyS() ) {
			playBuffer = "1600";
			recBuffer = "-1";
			save = true;
		}

		// Stored values override the device defaults.
		playBuffer = prefs.getString( "audio.playBuffer", playBuffer );
		recBuffer = prefs.getString( "audio.recBuffer", recBuffer );
		micGain = prefs.getString( "audio.micGain", micGain );
		if( !sipOnly ) {
			int nPlayBuffer = Integer.parseInt( playBuffer );
			int nRecBuffer = Integer.parseInt( recBuffer );
			// Values below -1 are raised to -1; on the device checked next, minimums of 640 and
			// 800 apply, so a stored "300" becomes 640.
			if( nPlayBuffer < -1 )
				nPlayBuffer = -1;
			if( nRecBuffer < -1 )
				nRecBuffer = -1;
			if( Global.onSamsungI5800() ) {
				if( nPlayBuffer < 640 )
					nPlayBuffer = 640;
				if( nRecBuffer < 800 )
					nRecBuffer = 800;
			}
			setPlayBuffer( nPlayBuffer );
			setRecBuffer( nRecBuffer );
		}
		if( sip != null ) {
			sip.setMicGain( Float.parseFloat( micGain ) );
		}

		// codecs
		if( !sipOnly ) {
			codecs.clear();
			List<Codec> supported = Codec.getSupportedCodecs( prefs );
			for( Codec codec : supported ) {
				if( codec.isEnabled() )
					// priority decreases with the codec position
					enableCodec( codec.getName(), 255 - 255 / supported.size() * codec.getPos() );
			}
		}

		// hidden
		setLog( "/dev/null" );
		setLogLevel( 0 );
		setAgent( Global.getUserAgent() );

		// Saves the strings as resolved, so a stored value wins over the device default and is
		// written back unchanged.
		if( save ) {
			SharedPreferences.Editor e = prefs.edit();
			e.putString( "audio.playBuffer", playBuffer );
			e.putString( "audio.recBuffer", recBuffer );
			e.putString( "audio.micGain", micGain );
			e.commit();
		}
	}
}
