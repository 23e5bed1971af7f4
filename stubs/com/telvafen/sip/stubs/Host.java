package com.telvafen.sip.stubs;

import com.telvafen.sip.Provisioning;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's side of a run under Robolectric: the stand-ins start afresh, sounds that play for a second, a microphone that
 * gives 8 kHz 16-bit mono as fast as a device does, and the provisioning multicast pointed at
 * this machine, where the provisioning stand-in listens.
 */
public class Host {
	public static void setUp() {
		SipLibrary.reset();
		TunnelLibrary.reset();
		Provisioning.MCAST_ADDRESS = "127.0.0.1";
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				// 16 bytes a millisecond; a quiet square wave
				try {
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				for (int i = 0; i + 1 < size; i += 2)
					data[offset + i + 1] = (byte) ((i / 32) % 2 == 0 ? 8 : -8);
				return size;
			}
		});
	}
}
