/*
 * Runs the main phone screen on top of one static SipClient that every screen shares. onCreate
 * creates or reuses that client, attaches a listener, loads the profile into settings and
 * registers, optionally through a tunnel whose local port reaches the settings before init. Client
 * events are handed to the UI thread, where they drive the single current call through ringing,
 * connected and ended, updating the labels, the two buttons and the options menu. An ending call
 * writes the call log and finishes any recording, and exit tears down the client, tunnel and WiFi
 * lock in turn.
 */
package com.telvafen.sip.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telvafen.sip.AccountInfo;
import com.telvafen.sip.CallInfo;
import com.telvafen.sip.Global;
import com.telvafen.sip.SipClient;
import com.telvafen.sip.SipSettings;
import com.telvafen.sip.Tunnel;
import com.telvafen.sip.recordings.Recording;
import com.telvafen.sip.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The main screen: registration state, the number, the keypad and the call buttons. The options
 * menu reaches the other screens when idle and holds the call controls during a call.
 */
public class Desktop extends Activity
{
	private static final String TAG = Global.tag("Desktop");

	/**
	 * Ids 1 to 5 are offered only while idle, and 6 to 10 only during a call that is not ringing.
	 */
	private static final int MENU_PROFILES = 1, MENU_SETTINGS = 2, MENU_RECORDINGS = 3, MENU_ABOUT = 4,
			MENU_EXIT = 5, MENU_HOLD = 6, MENU_MUTE = 7, MENU_SPEAKER = 8, MENU_TRANSFER = 9, MENU_RECORD = 10;

	/** The one client of the program, shared by every screen. */
	private static SipClient phone = null;

	private SipSettings settings = new SipSettings();
	private Tunnel tunnel = null;
	private WifiManager.WifiLock wifiLock = null;
	/**
	 * The one call shown on screen, or null when idle. Buttons, menu and event handlers all branch
	 * on it, and events for any other id are ignored.
	 */
	private CallInfo call = null;
	private Recorder recorder = null;
	/**
	 * Never null, since the three-argument changeNumber turns null into "".
	 */
	private String number = "";
	/**
	 * startCallAudio resets these for each call, so the menu starts a call offering "Mute" and
	 * "Speaker".
	 */
	private boolean muted = false, speaker = false;
	private TextView profileStatus, userStatus, lineStatus, userName;
	private UserInput userNumber;
	private Button left, right;
	private Handler handler = new Handler();

	/**
	 * @return the running client; one is created for the given desktop when none runs
	 */
	public static SipClient getPhone(Desktop desktop)
	{
		// The desktop is needed only to create the client. Passing null just reads the current
		// one, which is null after exit.
		if (phone == null && desktop != null)
			phone = new SipClient(desktop);
		return phone;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.desktop);

		((TextView) findViewById(R.id.version_status)).setText("Version " + Global.VERSION);
		profileStatus = (TextView) findViewById(R.id.profile_status);
		userStatus = (TextView) findViewById(R.id.user_status);
		lineStatus = (TextView) findViewById(R.id.line_status);
		userName = (TextView) findViewById(R.id.user_name);
		((UserImage) findViewById(R.id.user_image)).setImageDrawable(Calls.getAnonymous(this));
		userNumber = (UserInput) findViewById(R.id.user_number);
		userNumber.init(this);

		for (final Integer id : Digit.DIGITS.keySet())
		{
			final FancyButton b = (FancyButton) findViewById(id);
			b.init(Digit.DIGITS.get(id), this);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					onDigit(b.digit());
				}
			});
		}
		left = (Button) findViewById(R.id.left);
		left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				if (call == null)
					call();
				else if (call.isRinging())
					answer();
			}
		});
		right = (Button) findViewById(R.id.right);
		right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				if (call == null)
					changeNumber(null);
				else if (call.isRinging())
				{
					phone.stopAudioRingtone();
					phone.answer(call.id(), 603);
				}
				else
					phone.hangup(call.id());
			}
		});

		// The client must exist before restore hands it to settings.restore. The listener is
		// attached before register so the first registration state reaches the screen.
		getPhone(this).addListener(listener);
		registerReceiver(profileReceiver, new IntentFilter("Sig3CXProfileChanged"));
		restore();
		register();
		showButtons();
		// With no profile chosen, Profiles opens on top; registration has already been attempted
		// with whatever settings were restored.
		if (!StringUtils.isValid(Preferences.getProfileName(this)))
			startActivity(new Intent(this, Profiles.class));
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(profileReceiver);
		// phone is null after exit, so the listener is only removed while a client still exists.
		if (phone != null)
			phone.removeListener(listener);
		super.onDestroy();
	}

	/**
	 * Takes the current profile's settings from the preferences.
	 */
	private void restore()
	{
		settings.restore(phone, Preferences.getShared(this));
		profileStatus.setText(Preferences.getProfileName(this));
		// The WiFi lock is taken again on every restore, so a profile change applies its lock mode
		// at once.
		lockWiFi();
	}

	/**
	 * Starts the tunnel when the profile asks for it, then initialises and registers.
	 */
	private void register()
	{
		// Any earlier tunnel is stopped and the port zeroed first. A profile without a tunnel, or
		// a tunnel that fails to init or start, therefore reaches phone.init with tunnelSipPort 0.
		stopTunnel();
		settings.tunnelSipPort = 0;
		if (settings.getTunnelUse())
		{
			Tunnel.TUNNELBRIDGE bridge = new Tunnel.TUNNELBRIDGE();
			// A blank remote address falls back to the SIP domain, and a blank remote port becomes
			// 0.
			bridge.m_strRemTunnelAddr = StringUtils.isValid(settings.getTunnelRemIP()) ? settings.getTunnelRemIP() : settings.getDomain();
			bridge.m_nRemTunnelPort = StringUtils.isValid(settings.getTunnelRemPort()) ? Long.parseLong(settings.getTunnelRemPort()) : 0;
			bridge.m_strRemTunnelPass = settings.getTunnelRemPass();
			bridge.m_nLocalSIPPort = settings.getPort();
			tunnel = new Tunnel();
			if (tunnel.init(new Tunnel.TUNNELBRIDGE[] { bridge }, null, settings.getLog()) && tunnel.start(false))
				settings.tunnelSipPort = tunnel.getLocalSIPPort((int) bridge.m_nBridgeID);
		}
		phone.init(settings);
		phone.register();
		// Clearing the dirty mark lets profileReceiver tell whether a later restore changed
		// anything that needs a new registration.
		settings.clearDirty();
	}

	private void stopTunnel()
	{
		if (tunnel != null)
		{
			tunnel.stop();
			tunnel = null;
		}
	}

	/**
	 * Holds a WiFi lock in the mode that integration.lockWiFi names; 0 holds none.
	 */
	private void lockWiFi()
	{
		// Releasing first keeps at most one lock held across repeated calls. The default mode "0"
		// leaves none, and any larger value is passed to createWifiLock as the lock mode.
		releaseWiFi();
		int mode = Integer.parseInt(Preferences.getShared(this).getString("integration.lockWiFi", "0"));
		if (mode > 0)
		{
			wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(mode, TAG);
			wifiLock.acquire();
		}
	}

	private void releaseWiFi()
	{
		if (wifiLock != null)
		{
			wifiLock.release();
			wifiLock = null;
		}
	}

	private NetworkInfo getNetworkInfo()
	{
		return ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	public boolean onWiFi()
	{
		NetworkInfo n = getNetworkInfo();
		return n != null && n.isConnected() && n.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Calls go over WiFi, or over mobile data when the profile allows it.
	 */
	public boolean canCallOverNetwork()
	{
		NetworkInfo n = getNetworkInfo();
		// WiFi alone is enough; any other connected network counts only when the client's
		// dataEnabled allows it.
		return onWiFi() || n != null && n.isConnected() && phone.dataEnabled();
	}

	/**
	 * Dials a number that the phone's dialler gave up, after the phonebook rules: a leading "+"
	 * becomes the expansion and the prefix goes in front.
	 */
	public void callFromGSM(String number)
	{
		// With an expansion of "00" and a prefix of "9", "+4930123" becomes "004930123" and then
		// "9004930123", which is dialled at once.
		if (number.startsWith("+") && phone.getExpandPlus() != null)
			number = phone.getExpandPlus() + number.substring(1);
		if (phone.getPhonebookPrefix() != null)
			number = phone.getPhonebookPrefix() + number;
		changeNumber(number, null, true);
	}

	/**
	 * Appends a digit to the number; null removes the last one.
	 */
	public void changeNumber(String digit)
	{
		if (digit != null)
			number += digit;
		else if (number.length() > 0)
			number = number.substring(0, number.length() - 1);
		changeNumber(number, null, false);
	}

	/**
	 * Shows a number and the name that goes with it, and dials it when call is set.
	 */
	public void changeNumber(String number, String name, boolean call)
	{
		this.number = number == null ? "" : number;
		userNumber.setText(this.number);
		userName.setText(name == null ? "" : name);
		if (call)
			call();
	}

	private void onDigit(Digit digit)
	{
		// During a connected call a key sends DTMF instead of editing the number, so the shown
		// number stays as dialled.
		if (call != null && call.isConnected())
			phone.dtmf(call.id(), digit.index);
		else
			changeNumber(digit.index);
	}

	private void call()
	{
		// Nothing happens while a call exists, when the number is not valid, or when the client
		// cannot call. A negative id from phone.call means no call started and the screen stays
		// idle.
		if (call == null && StringUtils.isValid(number) && phone.canCall())
		{
			int id = phone.call(number);
			if (id >= 0)
			{
				call = new CallInfo(phone, id);
				call.setNumber(number);
				call.setType(CallLog.Calls.OUTGOING_TYPE);
				startCallAudio();
			}
		}
	}

	private void answer()
	{
		phone.stopAudioRingtone();
		startCallAudio();
		phone.answer(call.id());
	}

	private void startCallAudio()
	{
		muted = false;
		speaker = false;
		phone.setAudioRoute(SipClient.ROUTE_EARPIECE);
	}

	private void showRegistration(int id)
	{
		AccountInfo info = new AccountInfo(phone, id);
		info.update();
		userStatus.setText(info.status + " " + info.statusText);
	}

	private void onIncoming(int id)
	{
		call = new CallInfo(phone, id);
		call.update();
		// an incoming call counts as missed until it is answered
		call.setType(CallLog.Calls.MISSED_TYPE);
		phone.startAudioRingtone();
		String number = call.getNumber();
		// A contact name is looked up only for a valid number; when none is found, the remote
		// party's display name is shown instead.
		String name = StringUtils.isValid(number) ? Global.lookupName(this, number) : null;
		changeNumber(number, StringUtils.isValid(name) ? name : call.getRemoteName(), false);
		showCall();
	}

	private void onCallState(int id)
	{
		if (call == null || call.id() != id)
			return;
		call.update();
		// This is the only place a missed call becomes incoming, so a call rejected or ended
		// before connecting stays logged as missed.
		if (call.isConnected() && call.getType() == CallLog.Calls.MISSED_TYPE)
			call.setType(CallLog.Calls.INCOMING_TYPE);
		if (call.isIdle() || call.isEmpty())
			onCallEnded();
		else
			showCall();
	}

	private void onCallEnded()
	{
		CallInfo ended = call;
		// call is cleared first so showButtons and the menu show the idle state; the ended call is
		// kept in a local for logging.
		call = null;
		phone.stopAudioRingtone();
		handler.removeCallbacks(tick);
		lineStatus.setText(CallInfo.getLabel(CallInfo.STATE_DISCONNECTED));
		showButtons();
		// A missed call is logged with duration 0, however long it rang.
		if (ended.shouldLog() && phone.logCalls())
			Calls.addCallRecord(this, ended.getNumber(),
					ended.getType() == CallLog.Calls.MISSED_TYPE ? 0 : ended.getDuration(), ended.getType());
		if (recorder != null)
		{
			// finish joins the recorder thread, so the WAV header is written before Tags opens on
			// the recording.
			recorder.finish();
			recorder = null;
			Tags.saveRecord();
			startActivity(new Intent(this, Tags.class));
		}
	}

	private final Runnable tick = new Runnable() {
		// showCall posts this again one second later while the call is connected, so the duration
		// keeps counting until the call ends or leaves that state.
		public void run()
		{
			if (call != null)
				showCall();
		}
	};

	private void showCall()
	{
		lineStatus.setText(call.getLabel() + " " + StringUtils.formatDuration((int) call.getDuration()));
		// Removing any pending tick before posting keeps at most one in the queue, however often
		// events call showCall.
		handler.removeCallbacks(tick);
		if (call.isConnected())
			handler.postDelayed(tick, 1000);
		showButtons();
	}

	private void showButtons()
	{
		boolean ringing = call != null && call.isRinging();
		left.setText(ringing ? "Answer" : "Call");
		// The left button works only while idle (Call) or ringing (Answer). The right one reads
		// Del, Reject or Hang up, matching the branches of its click handler.
		left.setEnabled(call == null || ringing);
		right.setText(call == null ? "Del" : ringing ? "Reject" : "Hang up");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is rebuilt each time it opens; a ringing call gets no items, because neither
		// branch adds any.
		menu.clear();
		if (call == null)
		{
			menu.add(0, MENU_PROFILES, 0, "Profiles");
			menu.add(0, MENU_SETTINGS, 0, "Settings");
			menu.add(0, MENU_RECORDINGS, 0, "Recordings");
			menu.add(0, MENU_ABOUT, 0, "About");
			menu.add(0, MENU_EXIT, 0, "Exit");
		}
		else if (!call.isRinging())
		{
			menu.add(0, MENU_HOLD, 0, phone.holdOn() ? "Resume" : "Hold");
			menu.add(0, MENU_MUTE, 0, muted ? "Unmute" : "Mute");
			menu.add(0, MENU_SPEAKER, 0, speaker ? "Earpiece" : "Speaker");
			menu.add(0, MENU_TRANSFER, 0, "Transfer");
			menu.add(0, MENU_RECORD, 0, "Record");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case MENU_PROFILES:
			startActivity(new Intent(this, Profiles.class));
			break;
		case MENU_SETTINGS:
			startActivity(new Intent(this, Preferences.class).putExtra("fromDesktop", true));
			break;
		case MENU_RECORDINGS:
			startActivity(new Intent(this, Recordings.class));
			break;
		case MENU_ABOUT:
			about();
			break;
		case MENU_EXIT:
			exit();
			break;
		case MENU_HOLD:
			phone.toggleHold(call.id());
			break;
		case MENU_MUTE:
			if (muted)
				phone.unmuteCallMic(call.id());
			else
				phone.muteCallMic(call.id());
			muted = !muted;
			break;
		case MENU_SPEAKER:
			speaker = !speaker;
			phone.setAudioRoute(speaker ? SipClient.ROUTE_SPEAKER
					: phone.isScoAvailable() ? SipClient.ROUTE_BLUETOOTH : SipClient.ROUTE_EARPIECE);
			break;
		case MENU_TRANSFER:
			transfer();
			break;
		case MENU_RECORD:
			// Recording starts only on a connected call with no recorder running, writing to the
			// path the client gives for this call id.
			if (call.isConnected() && recorder == null)
			{
				call.setShouldRecord(true);
				recorder = new Recorder(phone.getPath(call.id()));
				recorder.start();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void transfer()
	{
		final EditText target = new EditText(this);
		new AlertDialog.Builder(this).setTitle("Transfer to").setView(target)
				.setPositiveButton("Transfer", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						// call is checked again on click because the call may have ended while the
						// dialog was open.
						if (call != null && StringUtils.isValid(target.getText().toString()))
							phone.transfer(call.id(), target.getText().toString());
					}
				}).setNegativeButton("Cancel", null).show();
	}

	private void about()
	{
		try
		{
			File text = new File(getCacheDir(), "about.txt");
			// Both raw texts are copied into one cache file, whose content then goes to About as
			// the "data" extra.
			Global.copyRaw(text, this, new int[] { R.raw.eula, R.raw.license });
			Intent i = new Intent(this, About.class);
			i.putExtra("title", "Version " + Global.VERSION);
			i.putExtra("data", StringUtils.getContent(new FileInputStream(text), -1));
			i.putExtra("dataType", "text/plain");
			startActivity(i);
		}
		catch (IOException e)
		{
			Log.e(TAG, "failed reading the license texts", e);
		}
	}

	private void exit()
	{
		// Unregistering comes before destroy and release. Clearing phone means the next getPhone
		// with a desktop creates a new client.
		phone.unregister();
		phone.destroy(0);
		phone.release();
		phone = null;
		stopTunnel();
		releaseWiFi();
		Global.releaseRecordings();
		finish();
	}

	private final BroadcastReceiver profileReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			restore();
			// The profile name and WiFi lock are always refreshed, but the client is re-registered
			// only when restore marked the settings dirty.
			if (settings.isDirty())
			{
				phone.unregister();
				register();
			}
		}
	};

	/**
	 * Events arrive on the client's poller thread and are handled on the UI thread.
	 */
	private final SipClient.Listener listener = new SipClient.ListenerAdapter() {
		@Override
		public void onRegState(final int id)
		{
			runOnUiThread(new Runnable() {
				public void run()
				{
					// phone can be null when a registration event is handled after exit.
					if (phone != null)
						showRegistration(id);
				}
			});
		}

		@Override
		public void onIncoming(final int id)
		{
			runOnUiThread(new Runnable() {
				public void run()
				{
					Desktop.this.onIncoming(id);
				}
			});
		}

		@Override
		public void onCallState(final int id, int state)
		{
			runOnUiThread(new Runnable() {
				public void run()
				{
					Desktop.this.onCallState(id);
				}
			});
		}

		@Override
		public void onCallMediaState(final int id, int state)
		{
			// Media changes such as hold go through the same handler as call state changes.
			runOnUiThread(new Runnable() {
				public void run()
				{
					Desktop.this.onCallState(id);
				}
			});
		}
	};

	/**
	 * Writes the microphone as 16-bit mono PCM into a WAV file until it is finished.
	 */
	private static class Recorder extends Thread
	{
		private static final int RATE = 8000;
		private final File file;
		private volatile boolean running = true;

		Recorder(String path)
		{
			super("Recorder");
			file = new File(path);
		}

		@Override
		public void run()
		{
			// The buffer is at least 1600 bytes, which is 100 ms of 16-bit mono at 8000 Hz (16000
			// bytes per second), or the platform minimum when that is larger.
			int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 1600);
			AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size);
			try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
			{
				// Any earlier file at the path is truncated, and 44 zero bytes are reserved for
				// the header, which is written once total is known.
				out.setLength(0);
				out.write(new byte[44]);
				byte[] buffer = new byte[size];
				int total = 0;
				record.startRecording();
				while (running)
				{
					int n = record.read(buffer, 0, buffer.length);
					// A negative read is an error code and ends the recording with what has been
					// written so far.
					if (n < 0)
						break;
					out.write(buffer, 0, n);
					total += n;
				}
				// The header comes last because its sizes depend on total. A run that ends in an
				// IOException leaves the zeroed header, for which getDuration gives 0.
				out.seek(0);
				out.write(Recording.wavHeader(RATE, total));
			}
			catch (IOException e)
			{
				Log.e(TAG, "failed recording " + file, e);
			}
			finally
			{
				// The AudioRecord is stopped and released even when writing fails.
				record.stop();
				record.release();
			}
		}

		void finish()
		{
			// running is volatile so the recording thread sees the change, and the loop checks it
			// after each read. join then waits until the header is written and the recorder
			// released.
			running = false;
			try
			{
				join();
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
