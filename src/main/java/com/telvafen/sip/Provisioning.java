/*
 * Builds and multicasts a SIP SUBSCRIBE that announces this device by its WiFi MAC address, then
 * listens on a UDP port for a reply carrying a profile URL, and finally downloads that profile and
 * maps selected XML elements into Properties. broadcastSubscribe raises the static PROV_PORT and
 * sends the message from a background thread; the message's Via and Contact headers name that
 * port, and awaitProfileUrl binds it on another thread. The listener decides whether a received
 * URL is accepted, and an accepted one is answered with a 200 OK. dispose sets a shared stop flag
 * that the listening loop checks at least every three seconds.
 */
package com.telvafen.sip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.telvafen.sip.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Provisioning
{
	/**
	 * Both callbacks run on the listening thread; onProfile runs once for each ExecuteItem URI
	 * received, and returning true makes the loop answer with 200 OK and stop, while onException
	 * receives any exception that ends the loop.
	 */
	public static interface Listener
	{
		/**
		 * Called to accept profile url.
		 *
		 * @param url
		 * @return whether the profile was accepted or not
		 */
		public boolean onProfile( String url );

		/**
		 * Called when any error occurs.
		 *
		 * @param e
		 */
		public void onException( Exception e );
	}

	/*
	 *		Network interface settings descriptor
	 */
	class NetInfo
	{
		/**
		 * Upper-cased with colons kept; getSubscribeMsg strips the colons itself.
		 */
		String mac;
		String ip;
	}

	/**
	 * Destination used by broadcastSubscribe when no valid address is given.
	 */
	public static String MCAST_ADDRESS		= "224.0.1.75";
	/**
	 * Static, so all instances share it; it is increased on each instance's first broadcast and
	 * read both when building the Via and Contact headers and when awaitProfileUrl binds its
	 * socket.
	 */
	public static int PROV_PORT				= 8219;

	/**
	 * SIP lines end in CRLF, and an empty CRLF line ends the headers.
	 */
	private static String NL = "\r\n";
	/**
	 * Shared by every instance; randString draws only decimal digits from it.
	 */
	private static Random rand = new Random();

	private Context context;
	/**
	 * Set by dispose and never reset, so after a dispose any listening thread on this instance
	 * stops at its next loop check.
	 */
	private AtomicBoolean shouldClose = new AtomicBoolean( false );
	/**
	 * Non-null from the first broadcast until dispose, so each instance sends at most one
	 * SUBSCRIBE between disposes.
	 */
	private Thread m_thread = null;

	/**
	 *	Constructor
	 *	@param context
	 */
	public Provisioning( final Context context )
	{
		// Used only to look up the connectivity and WiFi system services.
		this.context = context;
	}

	/**
	 * Gets subscribe SIP message string.
	 *
	 * @return string or null
	 */
	public String getSubscribeMsg()
	{
		// Null when there is no connected active network or no WiFi MAC address, so no message can
		// be built.
		NetInfo n = getNetInfo();
		if( n == null )
			return null;

		// For example "00:1A:2B:3C:4D:5E" becomes "001A2B3C4D5E", which is placed after the
		// encoded colon "%3a" in the request URI.
		String mac = n.mac.replaceAll( ":", "" );
		StringBuffer r = new StringBuffer();
		r.append( "SUBSCRIBE sip:MAC%3a" + mac + "@provisioning.3cx.com SIP/2.0" );
		r.append( NL );
		r.append( "From: <sip:MAC%3a" + mac + "@provisioning.3cx.com>;tag=" + getTag() );
		r.append( NL );
		r.append( "To: <sip:MAC%3a" + mac + "@provisioning.3cx.com>" );
		r.append( NL );
		// PROV_PORT here must equal the port awaitProfileUrl binds, or the reply is sent to a port
		// nobody listens on.
		r.append( "Via: SIP/2.0/UDP " + n.ip + ":" + PROV_PORT + ";branch=" + getBranch() );
		r.append( NL );
		r.append( "Call-ID: " + getCallId() + "@" + n.ip );
		r.append( NL );
		r.append( "CSeq: 1 SUBSCRIBE" );
		r.append( NL );
		r.append( "Event: ua-profile;version=\"android/" + Build.VERSION.RELEASE + "/" + Build.VERSION.INCREMENTAL + "\";model=\"" + Build.MODEL + "\"" );
		r.append( NL );
		r.append( "User-Agent: " + Global.getUserAgent() );
		r.append( NL );
		// Expires 0 and an empty body make this a one-shot request for the profile location.
		r.append( "Expires: 0" );
		r.append( NL );
		r.append( "Accept: application/url" );
		r.append( NL );
		r.append( "Contact: <sip:" + n.ip + ":" + PROV_PORT + ">" );
		r.append( NL );
		r.append( "Content-Length: 0" );
		r.append( NL );
		r.append( NL );
		return r.toString();
	}

	/**
	 * Send broadcast multicast SIP SUBSCRIBE message to initiate provisioned settings.
	 *
	 * @throws IOException
	 */
	public String broadcastSubscribe() throws IOException
	{
		return broadcastSubscribe( null, null );
	}

	/**
	 * Send broadcast multicast SIP SUBSCRIBE message to initiate provisioned settings.
	 *
	 * @param addr device request is addressed to, multicast address if not valid
	 * @param m message to send, default subscribe message if not valid
	 * @throws IOException
	 */
	public String broadcastSubscribe( final String addr, final String m ) throws IOException
	{
		// Later calls start no thread and send nothing until dispose clears m_thread.
		if( m_thread == null ) {
			// The port is raised before the thread builds the message, so awaitProfileUrl binds
			// the advertised port only if its thread reads PROV_PORT after this point.
			PROV_PORT++;
			m_thread = new Thread( "Autoprov" ) {
				@Override
				public void run()
				{
					String address = addr;
					String msg = m;
					if( !StringUtils.isValid( address ) )
						address = MCAST_ADDRESS;
					if( !StringUtils.isValid( msg ) )
						msg = getSubscribeMsg();
					// The message is still invalid when getSubscribeMsg found no network, and then
					// nothing is sent.
					if( !StringUtils.isValid( msg ) )
						return;

					DatagramSocket s = null;
					// Send failures are ignored; the socket is closed either way.
					try {
						s = new DatagramSocket();
						byte[] data = msg.getBytes();
						// Always sent to port 5060 of the chosen address.
						s.send( new DatagramPacket( data, data.length, InetAddress.getByName( address ), 5060 ) );
					}
					catch( Exception e ) {
					}
					if( s != null ) {
						s.close();
					}
				}
			};
			m_thread.start();
		}
		return m;
	}

	/**
	 *	Waits for server services profile URL.
	 *  @param listener
	 */
	public void awaitProfileUrl( Listener listener )
	{
		if( listener == null )
			return;

		final Listener eventListener = listener;
		Thread t = new Thread()
		{
			public void run()
			{
				DatagramSocket socket = null;
				try {
					byte[] data = new byte[4096];
					// Binding fails if the port is already in use; the exception goes to
					// onException and the thread ends.
					socket = new DatagramSocket( PROV_PORT );
					// The receive call wakes every 3000 ms so the shouldClose flag is checked even
					// when no packet arrives.
					socket.setSoTimeout( 3000 );
					while( !shouldClose.get() ) {
						if( socket.isClosed() )
							break;

						DatagramPacket p = new DatagramPacket( data, data.length );
						try {
							socket.receive( p );
						}
						catch( SocketTimeoutException e ) {
							continue;
						}

						if( p.getLength() <= 0 )
							continue;

						// The shared 4096-byte buffer is reused, so only the first getLength bytes
						// belong to this packet.
						String msg = new String( p.getData(), 0, p.getLength() ).trim();
						if( !StringUtils.isValid( msg ) )
							continue;

						// WILL NOT USE A CODE FOR PARSING INCOMING SIP STREAM :)
						StringBuffer buf = new StringBuffer();
						// Lines before the first blank line are treated as headers and the rest as
						// an XML body, joined with no line breaks.
						List<String> headers = new ArrayList<String>();
						BufferedReader reader = new BufferedReader( new StringReader( msg ), 4096 );
						while( true ) {
							String line = reader.readLine();
							if( line == null )
								break;
							line = line.trim();
							// The first blank line seeds the body with an XML declaration, which
							// makes buf non-empty so later lines go to the body; blank lines
							// inside the body are dropped. A message with no blank line yields
							// headers only and an empty body, so nothing is parsed.
							if( line.length() == 0 ) {
								if( buf.length() == 0 )
									buf.append( "<?xml version=\"1.0\" encoding=\"utf-8\"?>" );
								continue;
							}
							if( buf.length() == 0 )
								headers.add( line );
							else
								buf.append( line );
						}

						// If several ExecuteItem elements arrive, the listener's answer for the
						// last one decides.
						final AtomicBoolean shouldBreak = new AtomicBoolean( false );
						String xml = buf.toString().trim();
						if( StringUtils.isValid( xml ) ) {
							XMLReader xr = reader();
							xr.setContentHandler( new DefaultHandler() {
								public void startElement( String uri, String localName, String name, Attributes atts ) throws SAXException
								{
									super.startElement( uri, localName, name, atts );
									if( "ExecuteItem".equals( localName ) ) {
										String url = atts.getValue( "URI" );
										if( StringUtils.isValid( url ) ) {
											shouldBreak.set( eventListener.onProfile( url ) );
										}
									}
								}
							});
							try {
								xr.parse( new InputSource( new ByteArrayInputStream( xml.getBytes() ) ) );
							}
							catch( Exception e ) {
								// Parse errors only end this packet; if onProfile already returned
								// true, the reply is still sent.
								Log.e( Global.TAG, "sax err: " + e );
							}
						}

						if( shouldBreak.get() ) {
							StringBuffer r = new StringBuffer();
							r.append( "SIP/2.0 200 OK" );
							r.append( NL );
							for( String h : headers ) {
								// Only the Call-ID and CSeq lines are copied, matched by a
								// case-insensitive prefix, so the reply can be matched to its
								// request.
								if( !h.toLowerCase().startsWith( "call-id" ) && !h.toLowerCase().startsWith( "cseq" ) )
									continue;
								r.append( h );
								r.append( NL );
							}
							r.append( "User-Agent: " + Global.getUserAgent() );
							r.append( NL );
							r.append( "Content-Length: 0" );
							r.append( NL );
							r.append( NL );

							// send response
							byte[] response = r.toString().getBytes();
							// The reply goes from a new socket on a system-chosen port, not from
							// PROV_PORT, to the packet's source address and port.
							DatagramSocket s = new DatagramSocket();
							try {
								s.send( new DatagramPacket( response, response.length, p.getAddress(), p.getPort() ) );
							}
							finally {
								s.close();
							}
							// The thread ends after the first accepted profile.
							break;
						}
					}
				}
				catch( Exception e ) {
					eventListener.onException( e );
				}
				// Reached after a normal end, after a stop request and after an exception, so the
				// bound port is always released.
				if( socket != null ) {
					socket.close();
				}
			}
		};
		t.start();
	}

	/**
	 *	Stops waiting for profiles and the subscribe thread.
	 */
	public void dispose()
	{
		// Listening threads notice the flag within about three seconds; it also makes later
		// awaitProfileUrl threads on this instance exit before receiving anything.
		shouldClose.set( true );
		if( m_thread != null ) {
			m_thread.interrupt();
			m_thread = null;
		}
	}

	/**
	 * Downloads and applies profile.
	 *
	 * @param url
	 * @param map
	 * @param result
	 * @throws Exception
	 */
	public void acceptProfile( final String url, final Map<String, String> map, final Properties result ) throws Exception
	{
		if( StringUtils.isValid( url ) ) {
			String content = StringUtils.getContent( url, null, 4096 );
			if( StringUtils.isValid( content ) ) {
				XMLReader xr = reader();
				xr.setContentHandler( new DefaultHandler() {
					// Local name of the element whose text is being read, or null once that
					// element or a nested one has ended.
					private String key;
					private StringBuilder text = new StringBuilder();

					public void startElement( String uri, String localName, String name, Attributes atts ) throws SAXException
					{
						super.startElement( uri, localName, name, atts );
						key = localName;
						// Each new element starts its text anew, so text never runs over from one
						// element into the next.
						text.setLength( 0 );
					}

					public void endElement( String uri, String localName, String name ) throws SAXException
					{
						super.endElement( uri, localName, name );
						// Cleared on any end tag, so parent text that follows a nested element is
						// ignored.
						key = null;
					}

					public void characters( char ch[], int start, int length) throws SAXException
					{
						super.characters( ch, start, length);
						if( StringUtils.isValid( key ) ) {
							if( map.containsKey( key ) ) {
								// a parser may hand an element's text over in several chunks
								String value = text.append( ch, start, length ).toString().trim();
								result.setProperty( map.get( key ), value );
							}
						}
					}
				} );
				xr.parse( new InputSource( new ByteArrayInputStream( content.getBytes() ) ) );
			}
		}
	}

	/*
	 *	Returns network interface settings we need
	 */
	private NetInfo getNetInfo()
	{
		NetInfo result = null;
		NetworkInfo n = getNetworkInfo();
		// The active network must be connected, but the address is always taken from the WiFi
		// connection info.
		if( n != null && NetworkInfo.State.CONNECTED.equals( n.getState() ) ) {
			WifiManager wm = (WifiManager)context.getSystemService( Context.WIFI_SERVICE );
			if( wm != null ) {
				WifiInfo i = wm.getConnectionInfo();
				if( i != null && i.getMacAddress() != null ) {
					NetInfo r = new NetInfo();
					r.mac = i.getMacAddress().toUpperCase();
					// WifiInfo gives the address as an int whose low byte is the first octet.
					r.ip = intToIp( i.getIpAddress() );
					result = r;
				}
			}
		}
		return result;
	}

	private NetworkInfo getNetworkInfo()
	{
		ConnectivityManager conn = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
		return conn.getActiveNetworkInfo();
	}

	private String intToIp(int i)
	{
		return new StringBuilder().append( ( i >> 0 ) & 0xFF ).append( "."
				).append( ( i >> 8 ) & 0xFF ).append( "."
				).append( ( i >> 16 ) & 0xFF ).append( "."
				).append( ( i >> 24 ) & 0xFF ).toString();
	}

	/**
	 * A new reader is built for each parse, so content handlers never share state.
	 */
	private XMLReader reader() throws SAXException, ParserConfigurationException
	{
		// element names are read as localName, which a parser fills only when namespace aware
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware( true );
		SAXParser sp = factory.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		// documents come from the network, external entities are not resolved
		try {
			xr.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		}
		catch( SAXException e ) {
			// feature not supported by this parser
		}
		try {
			xr.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		}
		catch( SAXException e ) {
			// feature not supported by this parser
		}
		return xr;
	}

	private String getBranch()
	{
		// The fixed prefix SIP uses to mark a branch id, followed by ten random digits.
		return "z9hG4bK-" + randString( 10 );
	}

	private String getTag()
	{
		return randString( 8 );
	}

	private String getCallId()
	{
		return randString( 12 );
	}

	private String randString( int len )
	{
		// Each byte is '0' plus a value from 0 to 9, so the result is ASCII digits only.
		byte[] result = new byte[len];
		for( int i = 0; i < len; i++ )
			result[i] = (byte)( Math.abs( rand.nextInt( 10 ) ) + '0');
		return new String( result );
	}
}
