/*
 * Wraps a native SIP library, loaded as "sipclient", in a Java API and ties its call events to the
 * device's audio, power and keyguard handling. The constructor starts a poller thread that
 * repeatedly calls poll0 to fill one reused event, then hands it to an internal dispatcher
 * listener. The dispatcher adjusts the proximity lock, keyguard, paused music, alerting tone and
 * mic gain before forwarding the event to every registered listener. The settings given to init
 * are kept and reused by register, unregister, call, transfer, dtmf and the feed methods, so init
 * with non-null settings must come before those. release undoes the receiver, poller, ringing and
 * tones that the constructor and start methods set up.
 */
package com.telvafen.sip;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.util.Log;

import com.telvafen.sip.recordings.Recording;
import com.telvafen.sip.ui.Desktop;
import com.telvafen.sip.ui.R;
import com.telvafen.sip.util.StringUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SipClient {
	/**
	 * Event type codes read from SipEvent.type by the poller; each maps to one Listener method,
	 * and any other value is only logged.
	 */
	private static final int ON_REG_STATE = 0, ON_INCOMING = 1, ON_CALL_STATE = 2, ON_CALL_MEDIA_STATE = 3, 
			ON_TRANSFER_STATE = 4;
	/**
	 * Constant true, so setAudioRoute always takes its Bluetooth branches.
	 */
	private static final boolean USE_BLUETOOTH = true;
	
	/**
	 * Routes used by setAudioRoute and getRealAudioRoute; passing ROUTE_UNKNOWN to setAudioRoute
	 * makes it read the current hardware route instead.
	 */
	public static final int ROUTE_UNKNOWN = -1,
							ROUTE_EARPIECE = 0,
							ROUTE_SPEAKER = 1,	
							ROUTE_BLUETOOTH = 2;
	public final static int MIN_QUALITY = -100;
			
	/**
	 * Callbacks run on the poller thread, first on the internal dispatcher and then, through it,
	 * on each added listener.
	 */
	public interface Listener {
		void onRegState(int regState);
		void onIncoming(int callId);
		void onCallState(int callId, int callState);
		void onCallMediaState(int callId, int callMediaState);
		void onTransferState(int callId, int transferStatusCode);
	}
	
	/**
	 * No-op implementation, so a caller overrides only the callbacks it needs.
	 */
	public static class ListenerAdapter implements Listener {
		@Override
		public void onRegState(int regState) {
		}

		@Override
		public void onIncoming(int callId) {
		}

		@Override
		public void onCallState(int callId, int callState) {
		}

		@Override
		public void onCallMediaState(int callId, int callMediaState) {
		}

		@Override
		public void onTransferState(int callId, int transferStatusCode) {
		}
	}
	
	/**
	 * Reused event record passed to poll0: type is one of the ON_ codes, id is the account or call
	 * id, and state is the new call or media state or the transfer status code.
	 */
	private static class SipEvent {
		public int type;
		public int id, state;
	}

	public static final String TAG = Global.tag("Binding");
	/**
	 * Set true only if the library loads; a load failure is logged and swallowed, so any later
	 * native call would throw UnsatisfiedLinkError.
	 */
	public static boolean m_bNativeLibLoaded = false;	

	static {		
		try	{
			System.loadLibrary("sipclient");
			m_bNativeLibLoaded = true;
		} catch (Throwable t) {
			m_bNativeLibLoaded = false;
			Log.e(TAG, "failed loading native library", t);
		}
	}

	/**
	 * Vibrator pattern of 0 ms delay, 1000 ms on and 1000 ms off; startAudioRingtone repeats it
	 * from index 1, so it loops on-off until cancelled.
	 */
	static final long[] VIBRATE_PATTERN = { 0, 1000, 1000 };

	private Desktop context = null;
	private Ringtone ringtone = null;
	private Listener dispatcher = null;

	/**
	 * Set through the setters; in this class trapCalls is read by the outgoing-call receiver and
	 * useProximity by updateProximitySensorMode, while the others are only stored and returned.
	 */
	private boolean dataEnabled = true,
					trapCalls = false,
					logCalls = false,
					collectStats = false,
					useProximity = true;

	/**
	 * Applied to a call through setTxLevel each time the dispatcher sees that call's media state
	 * change.
	 */
	private float micGain = 1.0F;
	private boolean bIsRinging = false;
	private boolean bRegAttempted = false;
	public String strExpandPhonebookPlus = null;
	public String strPrefixPhonebook = null;
	/**
	 * screenLock is created anew on each acquireScreen, while proximityLock is created once in the
	 * constructor.
	 */
	private PowerManager.WakeLock screenLock = null, proximityLock = null;
	private KeyguardManager.KeyguardLock keyLock = null;
	private boolean keyLockDisabled = false;
	private Vibrator vibrator = null;
	private SipSettings settings = null;
	/**
	 * hold is updated only when native hold0 or unhold0 returns 0; it is one flag for the client,
	 * not one per call id.
	 */
	private AtomicBoolean mute = new AtomicBoolean(false),
					hold = new AtomicBoolean(false),
					sco = new AtomicBoolean(false),
					initialized = new AtomicBoolean(false);
	private boolean registered = false;
	/**
	 * feedActive changes only when settings.recInternal is 0, and musicActive records that this
	 * class paused music, so resume only toggles playback that it paused itself.
	 */
	private AtomicBoolean feedActive = new AtomicBoolean(false),
					musicActive = new AtomicBoolean(false);

	private BroadcastReceiver callListener = null;

	private List<Listener> listeners = new ArrayList<Listener>();
	private Thread m_poller = null;
	private MediaPlayer m_mediaPlayer = null, m_tweeter = null, m_callalerter = null;
	/**
	 * Last route passed to setAudioRoute, reapplied by onGSMAudioEnded.
	 */
	private int m_nAudioRoute = ROUTE_UNKNOWN;
	/**
	 * While true, the outgoing-call receiver lets the next cellular call through untouched; the
	 * receiver clears it after every broadcast, so it covers exactly one call.
	 */
	public boolean m_gsminternal = false;

	public SipClient(Desktop context) {
		this.context = context;
		// Acquired and released only by updateProximitySensorMode.
		proximityLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
		// The dispatcher is the listener handed to init0 and returned to the poller by
		// dispatcher().
		this.dispatcher = new Listener() {
			@Override
			public void onRegState(int regState) {
				synchronized (listeners) {
					for (Listener l : listeners) {
						l.onRegState(regState);
					}
				}				
			}

			@Override
			public void onIncoming(int callId) {
				synchronized (listeners) {
					for (Listener l : listeners) {
						l.onIncoming(callId);
					}
				}
			}

			@Override
			public void onCallState(int callId, int callState) {
				// The value 1234 is handled apart from other states: it only starts the looping
				// alerting tone and is not forwarded to listeners.
				if (callState != 1234) {
					updateProximitySensorMode(callState);

					// A disconnected call undoes what every other state sets up: the keyguard comes
					// back, the feed is released and music this class paused resumes. Any other state
					// pauses music and resets mic mute and the hold flag.
					if (callState == CallInfo.STATE_DISCONNECTED) {
						reenableKeyguard();
						releaseFeed();
						resumeDeviceMediaPlayer();
					} else {
						pauseDeviceMediaPlayer();
						activateCallAudio();
					}

					synchronized (listeners) {
						for (Listener l : listeners) {
							l.onCallState(callId, callState);
						}
					}
				} else {
					startAlerting();
				}
			}

			@Override
			public void onCallMediaState(int callId, int callMediaState) {
				// A media change ends the alerting tone, marks the feed active and applies the
				// current micGain to that call before listeners are told.
				stopAlerting();
				acquireFeed();
				setTxLevel(callId, micGain);
				synchronized (listeners) {
					for (Listener l : listeners) {
						l.onCallMediaState(callId, callMediaState);
					}
				}
			}

			@Override
			public void onTransferState(int callId, int transferStatusCode) {
				synchronized (listeners) {
					for (Listener l : listeners) {
						l.onTransferState(callId, transferStatusCode);
					}
				}
			}
		};
		
		// The poller starts here, before init, and the receiver is registered at once, so trapping
		// can begin as soon as the client exists.
		startPoller();
		registerCallListener();							
	}

	public Desktop desktop() {
		return context;
	}
	
	public SipSettings getSettings() {
		return settings;
	}

	public boolean init(SipSettings settings) {
		return init(settings, true);
	}
	
	/**
	 * A null settings argument reuses the stored settings. With init false, the && skips init0
	 * entirely and the client is marked uninitialized; otherwise success means init0 returned 0.
	 * For example init(null, false) returns false without any native call.
	 */
	public synchronized boolean init(SipSettings settings, boolean init) {
		if (settings != null) {
			this.settings = settings;
		} else {
			settings = this.settings;
		}
		initialized.set(init && init0(settings, dispatcher()) == 0);
		return initialized.get();
	}

	public void addListener(Listener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}		
	}
	
	public void removeListener(Listener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}		
	}
	
	public void clearListeners() {
		synchronized (listeners) {
			listeners.clear();
		}
	}
	
	public String getExpandPlus() {
		return strExpandPhonebookPlus;
	}
	
	public void setExpandPlus (String name) {
		strExpandPhonebookPlus = name;
	}
	
	public String getPhonebookPrefix() {
		return strPrefixPhonebook;
	}
	
	public void setPhonebookPrefix (String name) {
		strPrefixPhonebook = name;
	}

	public boolean dataEnabled() {
		return dataEnabled;
	}

	public void setDataEnabled (boolean dataEnabled) {
		this.dataEnabled = dataEnabled;
	}
	
	public boolean trapCalls() {
		return trapCalls;
	}

	public void setTrapCalls (boolean trapCalls) {
		this.trapCalls = trapCalls;
	}
	
	public boolean logCalls() {
		return logCalls;
	}

	public void setLogCalls (boolean logCalls) {
		this.logCalls = logCalls;
	}
	
	public boolean collectStats() {
		return collectStats;
	}

	public void setCollectStats (boolean collectStats) {
		this.collectStats = collectStats;
	}
	
	public boolean useProximity() {
		return useProximity;
	}
	
	public void setUseProximity (boolean useProximity) {
		this.useProximity = useProximity;
	}
	
	public float micGain() {
		return micGain;
	}

	public void setMicGain (float micGain) {
		this.micGain = micGain;
	}
	
	public boolean regAttempted() {
		return bRegAttempted;
	}
	
	/**
	 * An empty domain returns false without touching native code or bRegAttempted; otherwise the
	 * flag is set before register0 runs, and the result is true only when register0 returns 0.
	 * Settings must already be set by init.
	 */
	public synchronized boolean register() {
		boolean result = false;
		if (settings.getDomain().length() != 0) {
			bRegAttempted = true;
			result = register0(settings) == 0;
		}
		return result;
	}
	
	public synchronized void unregister() {
		unregister0(settings);
		bRegAttempted = false;
	}

	/**
	 * Listeners are cleared before destroy0, so no callbacks reach them during teardown, and the
	 * finally block resets both flags even if the native call throws; x only appears in the log.
	 */
	public synchronized void destroy(int x) {
		try {
			Log.d(TAG, "destroying client..." + x);
			clearListeners();
			destroy0();
			Log.d(TAG, "client destroyed..." + x);
		} catch (Throwable t) {
			Log.e(TAG, "dirty destroy", t);
		} finally	{
			registered = false;
			initialized.set(false);
		}
	}

	private boolean poll(SipEvent event) {
		return poll0(event);
	}

	/**
	 * Completes a bare target into a SIP URI. Input already starting with "sip:" is passed
	 * unchanged, and input with an '@' only gets the prefix. Otherwise the host is tunnelRemIP
	 * when a tunnel is used without the internal server and tunnelRemIP is valid, else the domain.
	 * For example "1001" without a tunnel becomes "sip:1001@" plus the domain. The account id
	 * passed is -1.
	 */
	public int call(String url) {
		if (!url.startsWith("sip:")) {
			url = "sip:" + url;
			if (url.indexOf("@") < 0) {
				if (settings.bUseTunnel) {
					if (settings.bUseInternalServer) {
						url += "@" + settings.getDomain();
					} else {
						if (!StringUtils.isValid(settings.tunnelRemIP)) {
							url += "@" + settings.getDomain();
						} else {
							url += "@" + settings.tunnelRemIP;
						}
					}
				} else {
					url += "@" + settings.getDomain();
				}
			} 
		}
		
		return call0(-1, url);
	}
	
	/**
	 * Picks the host by the same rules as call, but without checking for an '@', so any input not
	 * starting with "sip:" gets the host appended.
	 */
	public int transfer(int id, String url) {
		if (!url.startsWith("sip:")) {
			if (settings.bUseTunnel) {
				if (settings.bUseInternalServer) {
					url = "sip:" + url + "@" + settings.getDomain();
				} else {
					if (!StringUtils.isValid(settings.tunnelRemIP)) {
						url = "sip:" + url + "@" + settings.getDomain();
					} else {
						url = "sip:" + url + "@" + settings.tunnelRemIP;
					}
				}
			} else {
				url = "sip:" + url + "@" + settings.getDomain();
			}
		}
		return transfer0(id, url);
	}

	public boolean isRinging() {
		return bIsRinging;
	}
	
	/**
	 * Passes -1 as the status code when none is given; hangup with no arguments passes -1 for both
	 * the call id and the code.
	 */
	public void answer(int id) {
		answer(id, -1);
	}

	public void answer(int id, int code) {
		answer0(id, code);
	}

	public void hangup() {
		hangup(-1, -1);
	}
	
	public void hangup(int id) {
		hangup(id, -1);
	}

	public void hangup(int id, int code) {
		Log.d(TAG, "hanging up " + id + " with code " + code + " ...");
		hangup0(id, code);
	}

	/**
	 * The DTMF method is read from the settings on every call, so a settings change takes effect
	 * on the next digits.
	 */
	public void dtmf(int id, String digits) {
		int method = settings.getDtmfMethod();
		dtmf0(id, digits, method);
	}
	
	public void update(CallInfo info) {
		update0(info);
	}
	
	public void update(AccountInfo info) {
		update1(info);
	}
	
	public void muteCallMic(int id) {
		mute0(id);
	}

	public void unmuteCallMic(int id) {
		unmute0(id);
	}

	/**
	 * Returns 0 without a native call when already on hold; the flag is set only when hold0
	 * returns 0, so a failed hold can be retried.
	 */
	public int hold(int id) {
		int result = 0;
		if (!hold.get()) {
			result = hold0(id);
			if (result == 0) {
				hold.set(true);
			}
		}
		return result;
	}

	/**
	 * Mirror of hold: it is a no-op returning 0 when not on hold, and it clears the flag only when
	 * unhold0 returns 0.
	 */
	public int unhold(int id) {
		int result = 0;
		if (hold.get()) {
			result = unhold0(id);
			if (result == 0) {
				hold.set(false);
			}
		}
		return result;
	}

	public void setRxLevel(int id, float level) {
		rxLevel0(id, level);
	}
	
	public void setTxLevel(int id, float level) {
		txLevel0(id, level);
	}

	private boolean useSamsungHacks() {
		return Global.onGalaxyS();
	}
	
	/**
	 * Pauses the music service by broadcast only if music is playing and this class has not
	 * already paused it, so repeated call states send one pause.
	 */
	public void pauseDeviceMediaPlayer() {
		AudioManager amg = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		boolean active = amg.isMusicActive();
		if (active && !musicActive.get()) {
			musicActive.set(true);
			context.sendBroadcast(new Intent("com.android.music.musicservicecommand.pause"));
		}		
	}

	/**
	 * Sends a togglepause only when this class paused the music, and reports whether it did.
	 */
	public boolean resumeDeviceMediaPlayer() {
		boolean resumed = false;		
		if (musicActive.get()) {
			musicActive.set(false);
			context.sendBroadcast(new Intent("com.android.music.musicservicecommand.togglepause"));
			resumed = true;
		}
		return resumed;
	}
	
	/**
	 * Builds a recording path under Recording.getRoot() named by the current time in yyyyMMddkkmm
	 * form, a dash and the call's number, for example a time part then "-1001.wav". A missing or
	 * invalid number becomes "000".
	 */
	public String getPath(int id) {
		CallInfo i = new CallInfo(this, id);
		i.update();
		String number = i.getNumber();
		if (!StringUtils.isValid(number)) {
			number = "000";
		}
		
		return new File(Recording.getRoot(), DateFormat.format("yyyyMMddkkmm", 
				new Date()).toString() + "-" + number + ".wav").getAbsolutePath();
	}
	
	/**
	 * Registers the receiver only once, with priority -1, for outgoing cellular calls.
	 */
	private void registerCallListener() {
		if (callListener == null) {
			IntentFilter f = new IntentFilter();
			f.addAction("android.intent.action.NEW_OUTGOING_CALL");
			f.addCategory("android.intent.category.DEFAULT");
			f.setPriority(-1);

			callListener = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					boolean call = intent != null && intent.getExtras() != null;
					// A cellular call is taken over only when trapping is on, the number is valid
					// and canCall holds. It clears the result data and aborts the broadcast so the
					// cellular dial does not go ahead, then hands the number to the desktop.
					if (call && !m_gsminternal) {
						if (trapCalls) {
							String number = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
							if (StringUtils.isValid(number)) {
								if (canCall()) {
									setResultData(null);
									abortBroadcast();
									Desktop d = SipClient.this.context;
									d.callFromGSM(number);
								} 
							}
						}
					}
					m_gsminternal = false;
				}
			};
			context.registerReceiver(callListener, f);
		}
	}
	
	/**
	 * The finally block clears the field even if unregisterReceiver throws, so a later
	 * registerCallListener can register again.
	 */
	private void unregisterInternalListeners() {
		if (callListener != null) {
			try	{
				context.unregisterReceiver(callListener);
			} finally {
				callListener = null;
			}			
		}
	}
		
	/**
	 * Starts at most one poller, which runs at audio priority until interrupted. For registration
	 * events it refreshes the registered flag from AccountInfo before notifying, so canCall sees
	 * the new state inside the callbacks.
	 */
	public void startPoller() {
		if (m_poller == null) {
			m_poller = new Thread("SipEvent-Poller") {
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);					
					SipEvent event = new SipEvent();					
					while (!isInterrupted()) {
						poll(event);
						Listener l = dispatcher();						
						if (l != null) {
							switch (event.type) {
							case ON_REG_STATE:
								AccountInfo i = new AccountInfo(SipClient.this, event.id);
								i.update();
								registered = i.isRegistered();	
								l.onRegState(event.id);								
								break;
							case ON_INCOMING:
								l.onIncoming(event.id);
								break;
							case ON_CALL_STATE:
								l.onCallState(event.id, event.state);
								break;
							case ON_CALL_MEDIA_STATE:
								l.onCallMediaState(event.id, event.state);
								break;
							case ON_TRANSFER_STATE:
								l.onTransferState(event.id, event.state);
								break;
							default:
								Log.i(TAG, "unexpected event " + event.type);
								break;
							}
						}
					}
				};
			};
			m_poller.start();
		}
	}
	
	/**
	 * Only interrupts the thread: the loop exits at its next isInterrupted check, after the
	 * current poll returns.
	 */
	public void stopPoller() {
		if (m_poller != null) {
			try {
				m_poller.interrupt();
			} finally {
				m_poller = null;
			}
		}
	}
	
	private synchronized void acquireScreen() {
		acquireScreen(true);
	}
	
	/**
	 * Releases any previous lock first, so at most one screen lock is held; wakeup adds
	 * ACQUIRE_CAUSES_WAKEUP to turn the screen on. Failures are logged and leave no lock.
	 */
	private synchronized void acquireScreen(boolean wakeup) {		
		if (screenLock != null) {
			releaseScreen();
		}
		
		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				screenLock = pm.newWakeLock((wakeup ? PowerManager.ACQUIRE_CAUSES_WAKEUP : 0) | PowerManager.SCREEN_DIM_WAKE_LOCK,
										TAG);
				if (screenLock != null) {
					screenLock.acquire();
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, "failed to acquire screen", t);
		}
	}
	
	/**
	 * The finally block clears the field even when release throws, so the next acquireScreen
	 * starts fresh.
	 */
	private synchronized void releaseScreen() {
		if (screenLock != null) {
			try {
				if (screenLock.isHeld()) {
					screenLock.release();
				};
			} catch (Throwable t) {
				Log.e(TAG, "failed to release screen", t);
			} finally {
				screenLock = null;
			}
		}		
	}
	
	/**
	 * Does nothing without a proximity lock or with proximity off. The lock is held only while
	 * the call is confirmed, and the keyguard is disabled and re-enabled together with it.
	 */
	private void updateProximitySensorMode(int callState) {
		if (proximityLock != null && useProximity()) {
			if (callState == CallInfo.STATE_CONFIRMED) {
				if (!proximityLock.isHeld()) {
					proximityLock.acquire();
					disableKeyguard();
				}				
			} else {
				if (proximityLock.isHeld()) {
					proximityLock.release();
					reenableKeyguard();					
				}
			}	
		}
	}
	
	/**
	 * Creates the keyguard lock lazily and once; keyLockDisabled stops a second disable while one
	 * is in effect.
	 */
	private synchronized void disableKeyguard() {
		if (!keyLockDisabled) {
			if (keyLock == null) {				
				KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
				if (km != null) {
					keyLock = km.newKeyguardLock(Global.TAG);
				}				
			}
			if (keyLock != null) {
				keyLock.disableKeyguard();
				keyLockDisabled = true;
			}
		}			
	}
	
	/**
	 * Re-enables only what disableKeyguard disabled, so extra calls are harmless.
	 */
	private synchronized void reenableKeyguard() {
		if (keyLockDisabled && keyLock != null) {
			keyLock.reenableKeyguard();
			keyLockDisabled = false;
		}
	}

	/**
	 * Tears down the screen lock, receiver, listeners, poller and every tone, then mutes the
	 * microphone; the poller thread stops only after its current poll returns.
	 */
	public void release() {
		releaseScreen();
		unregisterInternalListeners();
		clearListeners();
		stopPoller();
		stopAudioRingtone();
		stopTweeting();
		stopAlerting();		
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).
						setMicrophoneMute(true);
	}

	public boolean muteOn() {
		return mute.get();
	}
	
	public boolean holdOn() {
		return hold.get();
	}

	public void setHold(int id, boolean hold) {
		if (hold) {
			hold(id);
		} else {
			unhold(id);
		}
	}

	/**
	 * Returns the flag after the attempt, so a failed native hold or unhold returns the unchanged
	 * state.
	 */
	public boolean toggleHold(int id) {
		setHold(id, !holdOn());
		return holdOn();
	}
	
	/**
	 * Reached through reflection; it is true only when the platform reports SCO available off-call
	 * and BluetoohAccess reports a device, and any exception gives false.
	 */
	public boolean isScoAvailable() {
		AudioManager amg = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		boolean available = false;
		
		try {
			Method m = amg.getClass().getMethod("isBluetoothScoAvailableOffCall");
			m.setAccessible(true);
			available = (Boolean) m.invoke(amg);
			if (available) {
				available = BluetoohAccess.isDeviceAvailable();
			}
		} catch (Throwable t) {
			Log.e(TAG, "failed checking bluetooth sco", t); 			
			available = false;
		}
		
		return available;		
	}

	public boolean isScoOn() {
		AudioManager amg = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		boolean on = false;
		try {
			Method m = amg.getClass().getMethod("isBluetoothScoOn");
			m.setAccessible(true);
			on = (Boolean) m.invoke(amg);
		} catch (Throwable t) {
			Log.e(TAG, "failed getting bluetooth sco", t); 			
			on = false;
		}
		return on; 
	}

	/**
	 * The sco flag is set before the platform call, so it keeps the requested value even if the
	 * call fails.
	 */
	public void setSco(boolean sco) {
		this.sco.set(sco);
		AudioManager amg = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		try {
			Method m = amg.getClass().getMethod("setBluetoothScoOn", boolean.class);
			m.setAccessible(true);
			m.invoke(amg, sco); 			
		} catch (Throwable t) {
			Log.e(TAG, "failed setting bluetooth sco", t); 			
		}
	}
	
	public void startScoConnection() {
		AudioManager amg = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		try {
			Method m = amg.getClass().getMethod("startBluetoothSco"); 
			m.setAccessible(true);
			m.invoke(amg); 			
		} catch (Throwable t) {
			Log.e(TAG, "failed starting bluetooth connection", t); 			
		}
	}
	
	public void stopScoConnection() {
		AudioManager amg = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		try {
			Method m = amg.getClass().getMethod("stopBluetoothSco"); 
			m.setAccessible(true);
			m.invoke(amg); 			
		} catch (Throwable t) {
			Log.e(TAG, "failed stopping bluetooth connection", t); 			
		}		
	}
	
	/**
	 * Mutes or unmutes the ring stream, not the microphone, and leaves the mute flag alone.
	 */
	public void setMute(boolean on) {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).
			setStreamMute(AudioManager.STREAM_RING, on);		
	}

	/**
	 * Unmutes the microphone, then reads the real state back into mute, refreshes sco from the
	 * platform and clears hold.
	 */
	public synchronized void initAudio() {
		AudioManager amg = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		amg.setMicrophoneMute(false);						
		mute.set(amg.isMicrophoneMute());
		sco.set(isScoOn());
		hold.set(false);
	}
	
	/**
	 * Bluetooth SCO takes precedence; otherwise the speakerphone state decides between speaker and
	 * earpiece.
	 */
	public int getRealAudioRoute() {
		boolean bSco = isScoOn();
		if (bSco) {
			return ROUTE_BLUETOOTH;
		}

		AudioManager amg = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		boolean bSpeakerOn = amg.isSpeakerphoneOn();
		return bSpeakerOn?ROUTE_SPEAKER:ROUTE_EARPIECE;
	}
	
	public void setAudioRoute(int route) {
		// ROUTE_UNKNOWN, which onGSMAudioEnded passes before any route was set, takes the current
		// hardware route.
		if (route == ROUTE_UNKNOWN) {
			route = getRealAudioRoute();
		}
		AudioManager amg = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Any non-Bluetooth route first turns SCO off inside restartFeed, so the feed is released
		// around the switch.
		if (USE_BLUETOOTH) {			
			if (route != ROUTE_BLUETOOTH) {
				restartFeed(new Runnable() {
					@Override
					public void run() {
						setSco(false);
						stopScoConnection();
					}
				});
			}
		}
		switch (route) {
			case ROUTE_EARPIECE: amg.setSpeakerphoneOn(false); break;
			case ROUTE_SPEAKER: amg.setSpeakerphoneOn(true); break;
			// Bluetooth is applied only if SCO is available, but the route is still stored below,
			// so onGSMAudioEnded will retry it.
			case ROUTE_BLUETOOTH:
				if (USE_BLUETOOTH) {
					if (isScoAvailable()) {
						restartFeed(new Runnable() {
							@Override
							public void run() {
								setSco(true);
								startScoConnection();
							}
						});
					}
				}
				break;
		}
		m_nAudioRoute = route;
	}

	/**
	 * Forces the earpiece while a cellular call rings; the stored route is left alone for
	 * onGSMAudioEnded to restore.
	 */
	public synchronized void onGSMAudioRing() {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(false);
	}
	
	public synchronized void onGSMAudioEnded() {
		setAudioRoute(m_nAudioRoute);
	}
	
	public synchronized void activateCallAudio() {
		AudioManager amg = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		amg.setMicrophoneMute(false);
		mute.set(amg.isMicrophoneMute());
		sco.set(isScoOn());
		hold.set(false);
	}

	/**
	 * Like activateCallAudio, but it also puts the audio manager in ringtone mode.
	 */
	public synchronized void deactivateCallAudio() {
		AudioManager amg = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		amg.setMode(AudioManager.MODE_RINGTONE);
		amg.setMicrophoneMute(false);
		mute.set(amg.isMicrophoneMute());
		hold.set(false);
		sco.set(isScoOn());
	}
		
	/**
	 * Stops any earlier tweet, then plays the bundled tone once on the voice-call stream; on
	 * failure the player is released.
	 */
	public synchronized void startTweeting() {
		stopTweeting();
		
		try {
			Uri path = Uri.parse("android.resource://com.telvafen.sip.ui/" + R.raw.tweeting); 
			m_tweeter = new MediaPlayer();
			m_tweeter.setDataSource(context, path);
			m_tweeter.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			m_tweeter.setLooping(false);
			m_tweeter.prepare();
			m_tweeter.start();
		} catch (Exception e) {
			Log.e(TAG, "failed starting tweeting", e);
			stopTweeting();
		}		
	}

	public synchronized void stopTweeting() {
		if (m_tweeter != null)	{
			m_tweeter.stop();
			m_tweeter.release();
			m_tweeter = null;
		}		
	}
	
	/**
	 * Loops on the voice-call stream until stopAlerting, which the dispatcher calls on the first
	 * media state change and release also calls.
	 */
	public synchronized void startAlerting() {
		stopAlerting();
		
		try {
			Uri path = Uri.parse("android.resource://com.telvafen.sip.ui/" + R.raw.alerting); 
			m_callalerter = new MediaPlayer();
			m_callalerter.setDataSource(context, path);
			m_callalerter.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			m_callalerter.setLooping(true);
			m_callalerter.prepare();
			m_callalerter.start();
		} catch (Exception e) {
			Log.e(TAG, "failed starting alerting", e);
			stopAlerting();
		}		
	}

	public synchronized void stopAlerting() {
		if (m_callalerter != null)	{
			m_callalerter.stop();
			m_callalerter.release();
			m_callalerter = null;
		}		
	}
	
	/**
	 * Vibrates when the ringer vibrate setting is on or the ringer mode is vibrate, but plays
	 * sound only in normal mode. bIsRinging is set only in that branch, so a silent or
	 * vibrate-only ring leaves it false.
	 */
	public synchronized void startAudioRingtone() {
		try	{
			disableKeyguard();
			acquireScreen();
			
			AudioManager	amg = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				
			int rm = amg.getRingerMode();
			int vs = amg.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);				
			if (vs == AudioManager.VIBRATE_SETTING_ON || rm == AudioManager.RINGER_MODE_VIBRATE)	{
				vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);				
				if (vibrator != null) {
					vibrator.vibrate(VIBRATE_PATTERN, 1);
				}				
			}
			if (rm == AudioManager.RINGER_MODE_NORMAL)	{
				Uri path = Uri.parse("android.resource://com.telvafen.sip.ui/" + R.raw.ringtone); 
				m_mediaPlayer = new MediaPlayer();
				m_mediaPlayer.setDataSource(context, path);
				m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				m_mediaPlayer.setLooping(true);
				m_mediaPlayer.prepare();
				m_mediaPlayer.start();
					
				// fall back to the system ringtone if the bundled one does not play
				if (!m_mediaPlayer.isPlaying())	{
					m_mediaPlayer.release();
					m_mediaPlayer = null;
					
					if (ringtone == null) {
						ringtone = RingtoneManager.getRingtone(context, 
								RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
					}
					ringtone.play();
				}
				bIsRinging = true;
			}
		}
		catch (Exception e)	{
			if (m_mediaPlayer != null)	{
				m_mediaPlayer.release();
			}
			m_mediaPlayer = null;
			Log.e(TAG, "failed starting ringtone", e);
		}		
	}
		
	/**
	 * Stops the bundled player if present, otherwise the system ringtone; ringtone is cleared in
	 * finally so the next ring fetches the default again.
	 */
	public synchronized void stopAudioRingtone() {
		try	{
			releaseScreen();
			if (vibrator != null) {								
				vibrator.cancel();
				vibrator = null;
			}
			if (m_mediaPlayer != null) {				
				m_mediaPlayer.stop();
				m_mediaPlayer.release();
				m_mediaPlayer = null;
			} else {
				if (ringtone != null) {
					ringtone.stop();
				}
			}
			bIsRinging = false;
		} catch (Exception e) {
			Log.e(TAG, "failed starting ringtone",	e);
		} finally {
			ringtone = null;
		}
	}

	public boolean isRegistered() {
		return registered;
	}
	
	/**
	 * True only when the desktop allows network calls and the last registration event reported the
	 * account as registered.
	 */
	public boolean canCall() {
		return context.canCallOverNetwork() && isRegistered();
	}

	private static NetworkInfo getNetworkInfo(Context ctx) {
		return ((ConnectivityManager) ctx.getSystemService(Context.
				CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}
	
	private Listener dispatcher() {
		return dispatcher;
	} 
	
	private void sleep(int ms) {
		Global.sleep(ms);
	}
	
	/**
	 * If the feed is active it is released, the task runs after 10 ms, and then the feed is
	 * reacquired after another 10 ms; with an inactive feed the task runs alone.
	 */
	public void restartFeed(Runnable task) {
		boolean feedActive = this.feedActive.get();
		if (feedActive) {
			releaseFeed();
			sleep(10);
		}
		if (task != null) {
			task.run();
		}
		if (feedActive) {
			acquireFeed();
			sleep(10);
		}
	}
	
	/**
	 * Changes the flag only when settings.recInternal is 0; with any other value the feed state
	 * stays as it was.
	 */
	private void acquireFeed() {
		if (settings.recInternal == 0) {
			synchronized (feedActive) {
				if (!feedActive.get()) {
					feedActive.set(true);
				}
			}
		}
	}
	
	private void releaseFeed() {
		if (settings.recInternal == 0) {
			synchronized (feedActive) {
				if (feedActive.get()) {
					feedActive.set(false);
				}
			}			
		}
	}
	
	/**
	 * Native entry points. Java callers treat an int result of 0 as success, as in init, register,
	 * hold and unhold.
	 */
	private native int init0(SipSettings settings, Listener dispatcher);
	private native int register0(SipSettings settings);
	private native int unregister0(SipSettings settings);
	private native void destroy0();
	private native boolean poll0(SipEvent sipEvent);	
	private native int call0(int accountId, String remoteUri);
	private native int transfer0(int callId, String remoteUri);
	private native void answer0(int callId, int statusCode);
	private native void hangup0(int callId, int statusCode);
	private native void dtmf0(int callId, String digits, int method);
	private native void update0(CallInfo info);
	private native void update1(AccountInfo info);
	private native void mute0(int callId);
	private native void unmute0(int callId);
	private native int hold0(int callId);
	private native int unhold0(int callId);
	private native void rxLevel0(int callId, float level);
	private native void txLevel0(int callId, float level);
}
