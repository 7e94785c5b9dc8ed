/*
 * Finds nearby Bluetooth devices of one major class and collects one service record per device for
 * a single service UUID. run starts an inquiry and waits on this object's monitor until
 * inquiryCompleted notifies, while deviceDiscovered fills devices. searchAllServices then starts
 * one search per unsearched device and limits how many run at once by comparing pendingServices
 * with maxConcurrentTransfers. serviceSearchCompleted lowers that counter and notifies.
 * servicesDiscovered keeps the first record for each host address.
 */
package midlet;

import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Runs on its own thread, started by the constructor. A device inquiry is followed by a service
 * search on each kept device. The listener gets onServiceSearchCompleted(records, 0) at the end,
 * or (null, -1) when no local Bluetooth device is available.
 */
public final class BluetoothScanner implements Runnable, DiscoveryListener
{
	/**
	 * DiscoveredDevice entries, added only during the inquiry and only for the accepted major
	 * class.
	 */
	private Vector devices;
	/**
	 * Upper limit on service searches running at once. It starts at 1 and is replaced in run from
	 * the bluetooth.sd.trans.max property.
	 */
	private int maxConcurrentTransfers;
	/**
	 * Holds at most one record per Bluetooth address, because servicesDiscovered skips known
	 * addresses.
	 */
	private Vector serviceRecords;
	/**
	 * Count of searches started but not yet completed. It is changed only while holding the lock
	 * on this.
	 */
	private int pendingServices;
	private int[] attributeIds;
	private SearchListener listener;
	private DiscoveryAgent agent;
	private UUID serviceUuid;

	private BluetoothScanner(final String uuid, final int[] attributeIds, final SearchListener listener,
			final byte marker) {
		this.maxConcurrentTransfers = 1;
		this.serviceUuid = new UUID(uuid, false);
		this.listener = listener;
		this.attributeIds = attributeIds;
		this.devices = new Vector();
		this.serviceRecords = new Vector();
		// The thread starts inside the constructor, so every field is assigned before this line.
		new Thread(this).start();
	}

	public BluetoothScanner(final String uuid, final int[] attributeIds, final SearchListener listener) {
		this(uuid, attributeIds, listener, (byte) 0);
	}

	public final void cancelScan() {
		// With JSR-82 a cancelled inquiry still reports inquiryCompleted, which releases the wait
		// in run.
		this.agent.cancelInquiry(this);
	}

	public static String getServiceUrl(final ServiceRecord record) {
		String url;
		// The first attempt asks the record for an unauthenticated, unencrypted URL that does not
		// require the master role.
		if ((url= record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false))
				!= null) {
			return url;
		}
		// fall back to building the URL from the protocol descriptor list
		final DataElement protocolList = (DataElement) record
				.getAttributeValue(4);
		Enumeration elements = (Enumeration) protocolList
				.getValue();
		elements.nextElement();
		final DataElement rfcommElement = (DataElement) elements.nextElement();
		elements = (Enumeration) rfcommElement
				.getValue();
		elements.nextElement();
		final DataElement channelElement = (DataElement) elements.nextElement();
		try {
			long channel;
			if ((DataElement.U_INT_8 == channelElement.getDataType() || DataElement.U_INT_16 == channelElement.getDataType() || DataElement.INT_16 == channelElement.getDataType())) {
				channel = ((byte[]) channelElement.getValue())[0];
			} else {
				channel = channelElement.getLong();
			}
			final StringBuffer buffer;
			(buffer= new StringBuffer(69)).append("btspp");
			buffer.append("://");
			buffer.append(record.getHostDevice().getBluetoothAddress());
			buffer.append(":");
			buffer.append(channel);
			buffer.append(";authenticate=false");
			buffer.append(";encrypt=false");
			buffer.append(";master=false");
			url = buffer.toString();
		} catch (final Exception e) {
			System.err.println(e);
		}
		return url;
	}

	public final void deviceDiscovered(final RemoteDevice device, final DeviceClass deviceClass) {
		// Only major class 512 is kept. For other devices, getFriendlyName(false) reads a cached
		// name without contacting the device, and the name is logged.
		if (deviceClass.getMajorDeviceClass() == 512) {
			this.devices.addElement(new DiscoveredDevice(this, device));
		} else {
			String friendlyName = "";
			try {
				friendlyName = device.getFriendlyName(false);
			} catch (final Exception ex) {}
			AppController.instance.log("MajorServiceClassError: " + deviceClass.getMajorDeviceClass() + "(" + friendlyName + ")");
		}
		// The timeout is reset for every device found, whether it is kept or not.
		this.listener.resetTimeout();
	}

	public final void inquiryCompleted(final int discoveryType) {
		// discoveryType is not checked, so completion, termination and error all end the wait in
		// run.
		synchronized (this) {
			try {
				this.notifyAll();
			} catch (final Exception ex) {}
		}
		this.listener.stopCounting();
	}

	public final void servicesDiscovered(final int transactionId, final ServiceRecord[] records) {
		AppController.instance.log("services discovered");
		// Only records[0] is considered. A record whose host address is already stored is dropped.
		for (int index = 0; index < this.serviceRecords.size(); ++index) {
			final ServiceRecord known = (ServiceRecord) this.serviceRecords.elementAt(index);
			if (records[0].getHostDevice().getBluetoothAddress()
					.equals(known.getHostDevice().getBluetoothAddress())) {
				return;
			}
		}
		this.serviceRecords.addElement(records[0]);
	}

	public final void serviceSearchCompleted(final int transactionId, final int responseCode) {
		DiscoveredDevice device = null;
		int index = 0;
		// Finds the device whose search has this transaction id. Its id is reset to -1 once the
		// search ends.
		while (index < this.devices.size() && (device = (DiscoveredDevice) this.devices.elementAt(index)).transactionId != transactionId) {
			++index;
		}
		device.transactionId = -1;
		// A terminated or failed search leaves searched false.
		if (responseCode == DiscoveryListener.SERVICE_SEARCH_COMPLETED || responseCode == DiscoveryListener.SERVICE_SEARCH_NO_RECORDS) {
			device.searched = true;
		}
		synchronized (this) {
			--this.pendingServices;
			this.notifyAll();
		}
	}

	/**
	 * Searches only devices not yet marked searched. A device whose search cannot start is logged
	 * and skipped without touching pendingServices.
	 */
	private void searchAllServices() {
		final UUID[] uuids = {
				this.serviceUuid
		};
		for (int index = 0; index < this.devices.size(); ++index) {
			final DiscoveredDevice device;
			if (!(device= (DiscoveredDevice) this.devices.elementAt(index)).searched) {
				try {
					device.transactionId = this.agent.searchServices(this.attributeIds, uuids, device.device,
							this);
				} catch (final BluetoothStateException e) {
					AppController.instance.log("BTSS.findServices():" + e.toString());
					continue;
				} catch (final NullPointerException e) {
					AppController.instance.log("BTSS.findServices():" + e.toString());
					continue;
				} catch (final IllegalArgumentException e) {
					AppController.instance.log("BTSS.findServices():" + e.toString());
					continue;
				}
				synchronized (this) {
					// When the count reaches the limit, the thread waits for one completion before
					// starting the next search. With a limit of 1 every search runs alone. With a
					// limit of 2, the third search starts only after one of the first two ends.
					if (++this.pendingServices == this.maxConcurrentTransfers) {
						try {
							this.wait();
						} catch (final Exception ex) {}
					}
				}
			}
		}
		synchronized (this) {
			// Blocks until every started search has reported completion.
			while (this.pendingServices > 0) {
				try {
					this.wait();
				} catch (final Exception ex2) {}
			}
		}
	}

	@Override
	public final void run() {
		try {
			if (this.devices.size() == 0) {
				try {
					this.agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
					// The inquiry starts under the lock, so inquiryCompleted cannot notify before
					// this thread waits.
					synchronized (this) {
						// general inquiry access code
						this.agent.startInquiry(DiscoveryAgent.GIAC, this);
						try {
							this.wait();
						} catch (final Exception ex) {}
					}
				} catch (final BluetoothStateException ex2) {
					this.listener.onServiceSearchCompleted(null,
							-1);
					return;
				}
			}
			AppController.instance.log("inqend:" + this.devices.size());
			if (this.devices.size() > 0) {
				try {
					// When the property is absent, parseInt(null) throws NumberFormatException and
					// the limit falls back to 1.
					this.maxConcurrentTransfers = Integer.parseInt(LocalDevice.getProperty("bluetooth.sd.trans.max"));
				} catch (final NumberFormatException e) {
					this.maxConcurrentTransfers = 1;
				}
				this.searchAllServices();
			}
			// The array is empty when no record was found, and the listener still receives result
			// 0.
			final ServiceRecord[] records = new ServiceRecord[this.serviceRecords.size()];
			for (int index = 0; index < records.length; ++index) {
				records[index] = (ServiceRecord) this.serviceRecords.elementAt(index);
			}
			this.listener.onServiceSearchCompleted(records, 0);
		} catch (final Exception ex3) {
			// In this path the exception is only logged, and the listener is not called.
			AppController.instance.log(ex3.toString());
			ex3.printStackTrace();
		}
	}
}
