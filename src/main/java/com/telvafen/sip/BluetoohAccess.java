/*
 * Reports whether a bonded Bluetooth device offering the audio service is present, by scanning the
 * default adapter's bonded devices while the adapter is on.
 */
package com.telvafen.sip;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.Set;

public class BluetoohAccess {
	public static boolean isDeviceAvailable() {
		boolean result = false;

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			// Both checks must pass; a missing or switched-off adapter falls through to false.
			if (adapter.getState() == BluetoothAdapter.STATE_ON && adapter.isEnabled()) {
				Set<BluetoothDevice> devices = adapter.getBondedDevices();
				for (BluetoothDevice d : devices) {
					if (d.getBondState() == BluetoothDevice.BOND_BONDED) {
						BluetoothClass bc = d.getBluetoothClass();
						// Each bonded device is logged before the test, and the first with audio
						// service ends the scan with true.
						Log.d(Global.TAG, d.getName() + " (" + bc.getMajorDeviceClass() + "/" + bc.getDeviceClass() + "): " + bc.hasService(BluetoothClass.Service.AUDIO));
						if (bc.hasService(BluetoothClass.Service.AUDIO))
							return true;
					}
				}
			}
		}

		return result;
	}
}
