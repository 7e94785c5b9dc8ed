package midlet;

import javax.bluetooth.RemoteDevice;

final class DiscoveredDevice {

	boolean searched;
	int transactionId;
	RemoteDevice device;

	/**
	 * Only the remote device is kept. searched starts false and transactionId starts 0.
	 */
	DiscoveredDevice(BluetoothScanner scanner, RemoteDevice remotedevice) {
		device = remotedevice;
	}
}
