/*
 * Settings screen for the SIP account profile held in one shared preferences file, plus static
 * helpers that move a profile between that file and a per-profile properties file. onCreate needs
 * a phone from Desktop.getPhone and finishes at once without one; otherwise it builds the screen,
 * fills in summaries and listens both to preference changes and to the phone. Each change marks
 * the client's SipSettings dirty according to the key's prefix, refreshes the summary and
 * re-applies the tunnel-related enabled states. Save writes the preferences out to the profile
 * file; Cancel or Back re-imports that file when a named profile was marked dirty, and Delete
 * removes the file and clears the preferences.
 */
package com.telvafen.sip.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.telvafen.sip.Global;
import com.telvafen.sip.Profile;
import com.telvafen.sip.SipClient;
import com.telvafen.sip.SipSettings;
import com.telvafen.sip.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Name of the shared preferences file that every static helper reaches through getShared.
	 */
	private static final String GLOBAL_PREFS  = "com.telvafen.sip.ui_preferences";

	/**
	 * Keys edited as free text: their values are shown as summaries, and import stores them as
	 * strings.
	 */
	private static final String[] STRING_KEYS = new String[]{	"profile.name",
																"profile.url",
																"account.displayName",
																"account.user",
																"account.authId",
																"account.pass",
																"account.server",
																"account.serverExt",
																"account.serverPort",
																"account.proxy",
																"account.port",
																"account.stunServer",
																"integration.expandPhonebookPlus",
																"integration.prefixPhonebook",
																"account.tunnelRemIP",
																"account.tunnelRemPort",
																"account.tunnelPass"};
	
	/**
	 * Keys edited through list preferences; although they hold numbers, import stores them as
	 * strings, the form ListPreference works with.
	 */
	private static final String[] INT_KEYS = new String[]{		"account.regTimeout",
																"account.keepAlive",
																"account.dtmfMethod",
																"integration.lockWiFi",
																"audio.playBuffer",
																"audio.recBuffer",
																"audio.micGain"};
	
	private static final String TAG = Global.tag("Prefs");
	
	/**
	 * Set only for a named profile whose starting intent asks for it; turns the Reject button into
	 * Delete.
	 */
	private boolean        supportDelete;
	private SipClient.Listener listener;
	private String name;
	private boolean m_bFromDesktop = false;
	private SipClient m_phone = null;	
	/**
	 * Mirrors window focus, so an incoming call closes the screen only while it is in front.
	 */
	private AtomicBoolean foreground = new AtomicBoolean(false);

	/**
	 * With the tunnel on, the proxy field is disabled and the tunnel port and password are
	 * enabled; the tunnel remote IP is enabled only when the external server is also on, and
	 * bIpSet stops the second block from re-enabling it. With the tunnel off, the proxy is enabled
	 * and all three tunnel fields are disabled.
	 */
	private void syncPrefsEnableState()
	{
		CheckBoxPreference pUseTunnel = (CheckBoxPreference)findPreference("account.useTunnel");
		Preference pProxy = findPreference("account.proxy");
		boolean bIpSet = false;
		if (pUseTunnel!=null && pUseTunnel.isChecked()) 
		{
			pProxy.setEnabled(false);
			CheckBoxPreference pUseExternal = (CheckBoxPreference)findPreference("account.useExternalServer");
			Preference pTunnelRemIP = findPreference("account.tunnelRemIP");
			if (pUseExternal!=null && pUseExternal.isChecked()==false) 
			{
				pTunnelRemIP.setEnabled(false);
				bIpSet = true;
			} else {
				pTunnelRemIP.setEnabled(true);
			}
		} else {
			pProxy.setEnabled(true);
		}
		if (pUseTunnel!=null) 
		{
			Preference pTunnelRemIP = findPreference("account.tunnelRemIP");
			Preference pTunnelRemPort = findPreference("account.tunnelRemPort");
			Preference pTunnelRemPass = findPreference("account.tunnelPass");
			if (pUseTunnel.isChecked()) {
				if (!bIpSet) 
					pTunnelRemIP.setEnabled(true);
				pTunnelRemPass.setEnabled(true);
				pTunnelRemPort.setEnabled(true);				
			} else {
				pTunnelRemIP.setEnabled(false);
				pTunnelRemPass.setEnabled(false);
				pTunnelRemPort.setEnabled(false);
			}
		}		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_phone = Desktop.getPhone(null);
		if (m_phone!=null)
		{		
			setContentView(R.layout.prefs);
			addPreferencesFromResource(R.xml.prefs);
										
			final SharedPreferences prefs = getShared(this);
			// Registered here and unregistered in onDestroy under the same m_phone check, so both
			// happen or neither does.
			prefs.registerOnSharedPreferenceChangeListener(this);
							
			name = getProfileName(this);		
			supportDelete    = false;
			m_bFromDesktop = false;
			Intent intent = getIntent();
			if( intent!=null ) {
				m_bFromDesktop = intent.getBooleanExtra("fromDesktop", false);
			}
			// Delete is offered only for a profile that already has a name.
			if( StringUtils.isValid(name) && intent!=null )
				supportDelete = intent.getBooleanExtra("supportDelete", false);
			
			Button accept = (Button)findViewById(R.id.accept);
			accept.setText("Save");
			accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					exportProfile(Preferences.this);
					finish();
				}
			});
			
			Button reject = (Button)findViewById(R.id.reject);
			reject.setText(supportDelete?"Delete":"Cancel");
			reject.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					if( supportDelete )
						deleteProfile();
					else 
						restoreProfile();
										
					finish();
				}
			});
						
			if( StringUtils.isValid(name) )
			{
				final Preference pName = findPreference("profile.name");
				// An existing profile keeps its name, because the name selects the file that Save
				// writes to.
				pName.setEnabled(false);
				
				final Profile p = Profile.getProfile(name, prefs);
				if( p!=null )
				{
					final String url = p.getUrl();
					if( StringUtils.isValid(url) )
						setTitle(getTitle()+" "+url);
				}					
				
				syncPrefsEnableState();
			}
			
			for(final String key:STRING_KEYS)
			{
				final EditTextPreference p = (EditTextPreference)findPreference(key);
				if( p!=null )
				{
					String value = prefs.getString(key, "");
					if( "account.pass".equals(key) || "account.tunnelPass".equals(key))
						value = StringUtils.build('*', value.length()>0?5:0);
					p.setSummary(value);
				}
			}
			
			// Of the list keys, only these two get their stored value as a summary.
			for(final String key:new String[]{"account.regTimeout","account.keepAlive"} )
			{
				final ListPreference p = (ListPreference)findPreference(key);
				if( p!=null )
				{
					p.setSummary(prefs.getString(key,""));
				}
			}		
			// Codecs from getProtectedKeys are shown unchecked and cannot be turned on here.
			checkProtected();
			listener = new SipClient.ListenerAdapter() {
				
				@Override
				public void onIncoming(int id)
				{
					// Only a focused settings screen closes for the incoming call.
					if( foreground.get() )
					{
						Log.d(TAG, "bailing out");
						finish();
					}
				}
			};
			m_phone.addListener(listener);
		} else {
			// we can't run without a phone
			finish();
		}
	}
		
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		foreground.set(hasFocus);
	}
	
	@Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		// Starts true so the codec case reports the click as handled.
		boolean b = true;
		
		final String title = preference.getTitle().toString().toLowerCase();
		// The codec entry is recognized by its title, compared in lowercase; every other entry
		// goes to the default handling.
		if( title.contains("audio codecs") )
			startActivity(new Intent(this, Codecs.class));
		else
			b = super.onPreferenceTreeClick(preferenceScreen, preference);
	
		return b;		
	}//onPreferenceTreeClick
	
	/**
	 * Keys held off: disabled in the UI, skipped by import and never marking settings dirty.
	 */
	private static String[] getProtectedKeys()
	{
		return new String[]{"codec.G729/8000","codec.iLBC/8000"};
	}
	
	private void checkProtected()
	{
		for(final String key:getProtectedKeys())
		{
			final CheckBoxPreference c = (CheckBoxPreference)findPreference(key);
			if( c!=null )
			{
				c.setEnabled(false);
				c.setChecked(false);
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		if( m_phone!=null )
			getShared(this).unregisterOnSharedPreferenceChangeListener(this);
		// listener is set only when m_phone was non-null, so m_phone is non-null here.
		if( listener!=null )
			m_phone.removeListener(listener);
		
		if( m_phone!=null )
		{
			// Which of the two broadcasts goes out depends on the fromDesktop extra read in
			// onCreate.
			if( m_bFromDesktop )
				sendBroadcast(new Intent("Sig3CXProfileChanged"));
			else
				sendBroadcast(new Intent("Sig3CXProfileUpdated"));
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back restores the saved profile first and then passes the key on to the default
		// handling.
		if( keyCode==KeyEvent.KEYCODE_BACK  )
			restoreProfile();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		// Settings are null when no phone exists, and then nothing is marked dirty.
		final SipSettings s = getSettings();
		if( s!=null )
			onSharedPreferenceChanged(s, prefs, key);
		
		if( Arrays.asList(STRING_KEYS).contains(key) )
		{
			final EditTextPreference p = (EditTextPreference)findPreference(key);
			if( p!=null )
			{
				String value = prefs.getString(key, "");
				if( "account.pass".equals(key) || "account.tunnelPass".equals(key))
					value = StringUtils.build('*', value.length()>0?5:0);
				p.setSummary(value);
			}
		}
		
		if( Arrays.asList(new String[]{"account.regTimeout","account.keepAlive"}).contains(key) )
		{
			final ListPreference p = (ListPreference)findPreference(key);
			if( p!=null )
			{
				p.setSummary(prefs.getString(key,""));
			}
		}
		
		boolean showWarnings = false;
		if( showWarnings && "integration.dataEnabled".equals(key) && m_phone.dataEnabled() )
		{
			showWarning(R.string.dataWarning, new Runnable() {
												public void run() {}
												}, new Runnable() {
												public void run()
												{
													final CheckBoxPreference cp = (CheckBoxPreference)findPreference(key);
													if( cp!=null )
														cp.setChecked(false);
												}
												});			
		}
		
		// Re-run after every change so a toggled tunnel or server switch updates the dependent
		// fields at once.
		syncPrefsEnableState();
		
	}//onSharedPreferenceChanged
	
	/**
	 * The file is deleted only when it is writable, but the shared preferences are cleared either
	 * way; the result tells whether a file was removed.
	 */
	private boolean deleteProfile()
	{
		boolean result = false;
		if( StringUtils.isValid(name) )
		{
			File file = Profile.getFileFor(name);
			if( file!=null && file.canWrite() )
				result = file.delete();
		}
		
		clear(this);
		return result;
	}
	
	private void restoreProfile()
	{
		if( StringUtils.isValid(name) )
		{
			// Only dirty settings trigger the re-import, which overwrites the edited preferences
			// with the file's contents.
			SipSettings s = getSettings();
			if( s.isDirty() )
			{
				try {
						importProfile(this, null, name );
					}
					catch(final IOException e)
					{
						Log.e(TAG, "failed restoring profile "+name);
					}
			}
		}
	}
	
	private void showWarning(int id, final Runnable accept, final Runnable reject)
	{
		// The dialog cannot be dismissed with Back, and a button is added only for each non-null
		// callback.
		final AlertDialog warning = new AlertDialog.Builder(this).setTitle("Warning").setCancelable(false).setMessage(id).create();
		
		if( accept!=null )
			warning.setButton("Accept", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface arg0, int id)
											{
												accept.run();
											}});
		
		if( reject!=null )
			warning.setButton2("Reject", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface arg0, int arg1)
												{
													reject.run();
												}});			
		
		warning.show();
	}//showWarning
	
	/**
	 * Decides by prefix: every account. and codec. key marks the settings dirty, integration. keys
	 * do except lockWiFi, audio. keys do except micGain, and other prefixes such as profile. do
	 * not. For example audio.playBuffer marks them and audio.micGain does not.
	 */
	private static void onSharedPreferenceChanged(SipSettings settings, SharedPreferences prefs, String key)
	{
		// clearing the preferences reports a null key
		if( key!=null && !Arrays.asList(getProtectedKeys()).contains(key) && settings!=null )
		{
			if( key.startsWith("account.") )
				settings.setDirty();
			else
				if( key.startsWith("integration.") )
				{
					if( !key.substring("integration.".length()).equals("lockWiFi") )
						settings.setDirty();
				}
				else
					if( key.startsWith("codec.") )
						settings.setDirty();
					else
						if( key.startsWith("audio.") )
						{
							if( !key.substring("audio.".length()).equals("micGain") )
								settings.setDirty();
						}
		}
	}//onSharedPreferenceChanged
	
	/**
	 * Returns null when Desktop has no phone.
	 */
	public static SipSettings getSettings()
	{
		SipSettings result = null;
		
		final SipClient phone = Desktop.getPhone(null);
		if( phone!=null )
			result = phone.getSettings();
		
		return result;
	}//getSettings
	
	public static void exportProfile(Context context)
	{		
		// Without a valid profile name nothing is written and no toast appears; write failures are
		// logged, not thrown.
		final String name = getShared(context).getString("profile.name", "");
		if( StringUtils.isValid(name) )
		{
			try {
					exportProfile(context, name);
					final String message = "Profile has been saved";
					Toast.makeText(context, message, 2000).show();
				}
				catch(final IOException e)
				{
					Log.e(TAG, "failed exporting profile "+name, e);
				}
		}	
	}//exportProfile
	
	private static void exportProfile(Context context, String name) throws IOException
	{
		final File file = Profile.getFileFor(name);
		final Properties props=new Properties();
    	// Every stored entry is saved as its toString text, so booleans and ints become text such
    	// as true or 3, which importProfile parses back according to the key.
    	final Map<String,?> values = getShared(context).getAll();
    	for(final String key:values.keySet())
    	{
    		final Object value = values.get(key);
    		
    		props.put(key, value.toString());    		
    	}
    	
    	// The file is overwritten, and the stream is closed even if saving fails.
    	try (OutputStream out = new FileOutputStream(file))
    	{
    		props.save(out,null);
    	}
	}//exportProfile
	
	public static boolean importProfile(Context context, SipSettings s, String name) throws IOException
	{
		final Profile p = Profile.getProfile(name,null);
		return importProfile(context, s, p);
	}//importProfile
	
	/**
	 * Returns true once both settings and profile exist, even when the profile file is missing or
	 * unreadable and nothing is imported. When called from this activity it also updates the
	 * on-screen preferences so they match the imported values.
	 */
	public static boolean importProfile(Context context, SipSettings s, Profile p) throws IOException
	{
		boolean result = false;
		
		if( s==null )
			s = getSettings();
		
		if( s!=null && p!=null )
		{
			result = true;
			final boolean isLocal = context instanceof Preferences;
			
			final File file = p.getSource();
			if( file!=null && file.exists() && file.canRead() )
			{
				final InputStream in = new FileInputStream(file);

				Properties props = new Properties();
				props.load(in);
				// The same default string marks an absent key, so each flag below is true only
				// when the file lacks that key.
				String xInternal = props.getProperty("account.useInternalServer", "x30Abc");
				boolean bUseExternalNotCreated = props.getProperty("account.useExternalServer", "x30Abc").equals("x30Abc");
				boolean bUseInternalNotCreated = xInternal.equals("x30Abc");
				boolean expandPlusMissing = props.getProperty("integration.expandPhonebookPlus", "x30Abc").equals("x30Abc");
				boolean prefixMissing = props.getProperty("integration.prefixPhonebook", "x30Abc").equals("x30Abc");
				// A file missing any of these keys gets them filled in and is rewritten before the
				// import goes on.
				if (bUseExternalNotCreated || expandPlusMissing || prefixMissing) //if the external server key does not exist in this profile, 
				{
				   	final OutputStream out = new FileOutputStream(file);
				   	if (bUseExternalNotCreated)
				   	{
				   		if (bUseInternalNotCreated)
				   		{
				   			// With neither server flag present, a non-blank serverExt selects the
				   			// external server; a value of spaces trims to empty and gives false.
				   			boolean bUseInternalServer = props.getProperty("account.serverExt","").trim().length()==0;
				   			props.setProperty("account.useExternalServer", bUseInternalServer?"false":"true");
				   		} else {
				   			// Otherwise the external flag is the opposite of the stored internal
				   			// one: "true" gives false and any other text gives true.
				   			boolean bUseInternalServer = xInternal.equals("true");
				   			props.setProperty("account.useExternalServer", bUseInternalServer?"false":"true");
				   						   			
				   		}
				   	}
				   	// Defaults for the phonebook keys: 00 for the plus expansion and an empty
				   	// prefix.
				   	if (expandPlusMissing) props.setProperty("integration.expandPhonebookPlus", "00");
				   	if (prefixMissing) props.setProperty("integration.prefixPhonebook","");
				   	
				   	try
				   	{
				   		props.save(out,"");
				   	}
				   	finally
				   	{
				   		out.close();
				   	}
				   	
				   	props.load(in);
				}				
				
				
				final SharedPreferences.Editor editor = getShared(context).edit();
				// Clearing first means keys absent from the file do not survive from the previous
				// profile.
				editor.clear();
				
				for(final Object key:props.keySet())
				{
					// Keys are routed by the key lists: protected codecs are skipped, STRING_KEYS
					// and INT_KEYS go in as strings, keys containing codec. and ending in .pos as
					// ints, and everything else as booleans.
					if( !Arrays.asList(getProtectedKeys()).contains(key) )
					{
						final String name = (String)key;
						
						if( Arrays.asList(STRING_KEYS).contains(name) )
						{
							editor.putString(name, props.getProperty(name));
							
							if( isLocal )
							{
								final EditTextPreference p1 = (EditTextPreference)((Preferences)context).findPreference(name);
								if( p1!=null )
									p1.setText(props.getProperty(name));
								else
									Log.w(TAG, "couldn't find editor for "+name);
							}
						}
						else
							if( Arrays.asList(INT_KEYS).contains(name) )
							{
								editor.putString(name, props.getProperty(name));
								
								if( isLocal )
								{
									final ListPreference p1 = (ListPreference)((Preferences)context).findPreference(name);
									if( p1!=null )
										p1.setValue(props.getProperty(name));
									else
										Log.w(TAG, "couldn't find editor for "+name);
								}										
							}
							else
								if( name.contains("codec.") && name.endsWith(".pos") )
								{
									// A non-numeric value here throws NumberFormatException out of
									// the import.
									final int value = Integer.parseInt(props.getProperty(name));
									editor.putInt(name,value);
								}								
								else
								{
									// parseBoolean gives true only for true in any letter case; a
									// value like yes becomes false.
									final boolean value = Boolean.parseBoolean(props.getProperty(name));
									editor.putBoolean(name, value);
									
									if( isLocal )
									{
										final CheckBoxPreference p1 = (CheckBoxPreference)((Preferences)context).findPreference(name);
										if( p1!=null )
											p1.setChecked(Boolean.parseBoolean(props.getProperty(name)));
										else
											Log.w(TAG, "couldn't find editor for "+name);
									}
								}
					}
				}//for
				
				editor.commit();
				// The settings are marked dirty after every completed import.
				s.setDirty();
				in.close();
			}
		}
		
		return result;
	}//importProfile
	
	/**
	 * Removes every key from the shared file, profile.name included.
	 */
	public static void clear(Context context)
	{		
		SharedPreferences sp = Preferences.getShared(context);
		SharedPreferences.Editor e = sp.edit();
		e.clear();
		e.commit();		
	}//clear
	
	public static String getProfileName(Context context)
	{
		final SharedPreferences prefs = getShared(context);
		
		// Returns an empty string unless the stored name passes StringUtils.isValid.
		String result = "";
		final String name = prefs.getString("profile.name", "");
		if( StringUtils.isValid(name) )
			result = name;
		
		return result;
	}//getProfileName

	public static SharedPreferences getShared(Context context)
	{
		// Every caller gets the same private file, named by GLOBAL_PREFS.
		return context.getSharedPreferences(GLOBAL_PREFS, MODE_PRIVATE);
	}
}
