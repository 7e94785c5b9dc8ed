package midlet;

import javax.bluetooth.RemoteDevice;

final class DiscoveredDevice {

	boolean selected;
	int index;
	RemoteDevice device;

	/**
	 * Only the remote device is kept. selected starts false and index starts 0.
	 */
	DiscoveredDevice(BluetoothScanner scanner, RemoteDevice remotedevice) {
		device = remotedevice;
	}
}
