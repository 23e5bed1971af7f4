/*
 * Loads and saves account profiles as properties files with the .prof extension in the app's root
 * folder, and can also build one from shared preferences. Loading a file also migrates it: a
 * missing account.useExternalServer key is derived from the older useInternalServer key, or from
 * whether serverExt is set, and written back. updateProfile fetches provisioned values through
 * Provisioning, maps them to property keys, saves them as a profile file and hands the reloaded
 * profile to the callback. Profiles are equal by name, and file paths are checked to resolve
 * inside the root folder.
 */
package com.telvafen.sip;

import android.content.SharedPreferences;
import android.util.Log;

import com.telvafen.sip.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Profile {
	public static final String EXT = ".prof";
	private String name;
	private String url;
	private String user;
	private String server;
	private String serverExt;
	private boolean bUseInternalServer = true;
	private File source;
	private boolean active;

	private Profile(File source, String Filename, SharedPreferences prefs) throws IOException {
		this.source = source;
		InputStream is = new FileInputStream(source);
		Properties props = new Properties();
		props.load(is);
		
		// The sentinel default marks a key absent from the file, so each NotCreated flag is true
		// exactly when its key is missing.
		String xInternal = props.getProperty("account.useInternalServer", "x30Abc");
		boolean bUseInternalNotCreated = xInternal.equals("x30Abc");
		
		String xExternal = props.getProperty("account.useExternalServer", "x30Abc");
		boolean bUseExternalNotCreated = xExternal.equals("x30Abc");
		
		boolean bUseInternalServerNew = true;
		
		// Three cases: the new key exists and decides alone, with false meaning internal; only the
		// old key exists, so its value is carried over inverted into the new key; neither exists,
		// so an empty serverExt means internal.
		if (bUseExternalNotCreated == false) {
			bUseInternalServerNew = xExternal.equals("false");
		}
		else {
			if ((bUseInternalNotCreated == false) && (bUseExternalNotCreated == true)) {
				// Upgrade the old format for backwards compatibility
				bUseInternalServerNew = xInternal.equals("true");
				// Writes the migrated key back to the same file, so later loads take the first
				// branch.
				props.setProperty("account.useExternalServer", bUseInternalServerNew ? "false": "true");
				try (OutputStream os = new FileOutputStream(source)) {
					props.save(os, "");
				}
				props.load(is);
			}
			else 
				if ((bUseInternalNotCreated == true) && (bUseExternalNotCreated == true)) {
				// Create the new format
				String strExternalServer = props.getProperty("account.serverExt", "").trim();
				// A serverExt of only spaces trims to empty, so internal is chosen and
				// useExternalServer is saved as false.
				bUseInternalServerNew = strExternalServer.length() == 0;
				props.setProperty("account.useExternalServer", bUseInternalServerNew ? "false": "true");
				try (OutputStream os = new FileOutputStream(source)) {
					props.save(os, "");
				}
				props.load(is);
			}
		}
		// Missing keys become empty strings, and the internal flag is the migrated value, not the
		// file's old key.
		init(	props.getProperty("profile.name", ""), 
				props.getProperty("profile.url", ""), 
				props.getProperty("account.user", ""), 
				props.getProperty("account.server", ""), 
				props.getProperty("account.serverExt", ""),
				bUseInternalServerNew);
		is.close();
	}
	
	private Profile(String name, String url, String user, String server, String serverExt, boolean bUseInternal) {
		init(name, url, user, server, serverExt, bUseInternal);
	}
	
	private void init(String name, String url, String user, String server, String serverExt, boolean bUseInternal) {
		this.name = name;
		this.url = url;
		this.user = user;
		this.server = server;
		this.serverExt = serverExt;
		this.bUseInternalServer = bUseInternal;
	}
	
	public String getName() {
		return name;
	}
	public String getUrl() {
		return url;
	}
	public String getUser() {
		return user;
	}
	public String getServer() {
		return server;
	}
	public String getServerExt() {
		return serverExt;
	}
	public boolean useInternalServer() {
		return bUseInternalServer;
	}
	
	public File getSource() {
		return source;
	}
	
	public String getServerDesc() {
		// For display the external address wins whenever one is set, whatever the internal or
		// external choice.
		return StringUtils.isValid(serverExt) ?  serverExt : server;
	}
	
	public String getServerInUse() {
		// The address actually used follows the flag: serverExt when external is selected, server
		// otherwise.
		return !bUseInternalServer ?  serverExt : server;
	}
	
	public boolean isActive() {
		return active;
	}
	public Profile setActive(boolean active) {
		this.active = active;
		return this;
	}
	@Override
	public boolean equals(Object o) {
		if (o instanceof Profile) {
			return getName().equals(((Profile) o).getName());
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return getName().hashCode();
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	public static Profile getProfile(SharedPreferences prefs) {
		// Built from preferences with no source file or url; the internal flag comes from
		// account.useInternalServer and defaults to true.
		return new Profile(prefs.getString("profile.name", ""), null, prefs.getString("account.user", ""), prefs.getString("account.server", ""), prefs.getString("account.serverExt", ""), prefs.getBoolean("account.useInternalServer", true));
	}
	
	public static Profile getProfile(String filename, SharedPreferences prefs) {
		// Appends .prof when missing, so a name with or without the extension resolves to the same
		// file.
		if (!filename.endsWith(EXT)) 
			filename += EXT;
		File f = new File(Global.getRoot(), filename);
		try {
			// Names whose canonical path leaves the root folder, such as ../x.prof, give null, as
			// does a failure to resolve the path.
			if (!isInRoot(f))
				return null;
		}
		catch (IOException e) {
			Log.w(Global.TAG, "failed getting profile for " + f);
			return null;
		}
		return getProfileByFilename(f, prefs, filename);
	}

	private static boolean isInRoot(File f) throws IOException {
		String root = Global.getRoot().getCanonicalPath();
		String path = f.getCanonicalPath();
		// Compares against the root plus a trailing separator, so a sibling folder whose name
		// starts with the root's name does not count as inside.
		return path.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
	}
	
	public static Profile getProfileByFilename(File f, SharedPreferences prefs, String filename) {
		Profile result = null; 
		if (f.exists() && f.canRead()) {
			try {
				Profile p = new Profile(f, filename, prefs);
				// A file that loads but has no profile.name gives null, as does an unreadable file
				// or one that fails to load.
				if (StringUtils.isValid(p.name))
					result = p;
			}
			catch (IOException e) {
				Log.w(Global.TAG, "failed getting profile for " + f);
			}
		}
		return result;
	}
	
	public static File getFileFor(String name) {
		return new File(Global.getRoot(), name + EXT);
	}
	
	public static List<Profile> getProfiles(SharedPreferences prefs) {
		List<Profile> result = null;
		// When the root cannot be listed an empty list is returned, never null.
		if (!hasRoot()) {
			result = new ArrayList<Profile>();
		}
		else {
			result = new ArrayList<Profile>();				
			
			// Every .prof file is loaded, which may also rewrite it through the migration; files
			// that yield no profile are skipped.
			for (File f : Global.getRoot().listFiles()) {
				final String filename = f.getName();
				if (filename.endsWith(EXT)) {
					Profile p = getProfileByFilename(f, prefs, filename);
					if (p != null)
						result.add(p);
				}
			}
		}
		return result;
	}
	
	public static void updateProfile(String url, Provisioning provisioning, ProfileCallback profileCallback) {
		Profile result = null;
		
		try {
			// The map and an empty Properties go to acceptProfile; only a non-empty result is
			// turned into a profile file.
			Map<String, String> profile2prefs = new HashMap<String, String>();
			profile2prefs.put("Extension", "account.user");
			profile2prefs.put("AuthID", "account.authId");
			profile2prefs.put("AuthPass", "account.pass");
			profile2prefs.put("Voicemail", "account.voicemail");
			profile2prefs.put("PBXLocalAddr", "account.server");
			profile2prefs.put("PBXPublicAddr", "account.serverExt");
			profile2prefs.put("PBXSipPort", "account.serverPort");
			profile2prefs.put("UseTunnel", "account.useTunnel");
			profile2prefs.put("TunnelPort", "account.tunnelRemPort");
			profile2prefs.put("TunnelPass", "account.tunnelPass");
			profile2prefs.put("ProxyAddr", "account.proxy");
			profile2prefs.put("AccountName", "account.displayName");

			Properties props = new Properties();
			provisioning.acceptProfile(url, profile2prefs, props);
			
			if (props.size() > 0) {
				String name = props.getProperty("account.displayName");

				// Without a display name the profile is named after the extension, so user 201
				// gives 201@autoprov; this name also becomes the file name.
				if (name == null || name.length() == 0){
					name = props.getProperty("account.user");
					name += "@autoprov";	// Means an auto-provisioned profile
				}

				props.setProperty("profile.name", name);
				props.setProperty("profile.url", url);
				// Provisioned profiles start on the internal server, so on reload the migration
				// sees only the old key and writes useExternalServer as false; the tunnel remote
				// IP copies the internal address.
				props.setProperty("account.useInternalServer", "true");
				String internalAddr = props.getProperty("account.server", "");
				props.setProperty("account.tunnelRemIP", internalAddr);
				
				// The provisioning returns UseTunnel values of 0 and 1 which need to be translated to true and false
				if ("1".equals(props.getProperty("account.useTunnel"))) {
					props.setProperty("account.useTunnel", "true");
				}
				else {
					props.setProperty("account.useTunnel", "false");
				}

				FileOutputStream fos;
				try {
					File dest = Profile.getFileFor(name);
					// The name can come from provisioning, so it is checked to stay inside the
					// root folder before anything is written.
					if (!isInRoot(dest))
						throw new IOException("invalid profile name: " + name);
					fos = new FileOutputStream(dest);
					try {
						props.save(fos, null);
					}
					finally {
						fos.close();
					}
					
					// Reloads from disk, which also runs the migration; the callback fires only
					// when both saving and reloading succeed.
					result = Profile.getProfile(name, null);
				}
				catch (IOException e) {
					Log.e(Global.TAG, "failed saving profile", e);
				}
			}
		}
		catch (Exception e) {
			// Any other failure, including one inside acceptProfile, is logged and leaves the
			// callback uncalled.
			Log.e(Global.TAG, "failed parsing profile", e);
		}
		
		if (profileCallback != null && result != null)
			profileCallback.onPersisted(result);
	}

	private static boolean hasRoot() {
		File root = Global.getRoot();
		// listFiles returns null when the folder is missing or cannot be read, so that case counts
		// as no root.
		return root != null && root.listFiles() != null;
	}
	
	public interface ProfileCallback {
		public void onPersisted(Profile p);
	}
}
