package midlet;

import javax.bluetooth.ServiceRecord;

/**
 * Listener stanu procesu wyszukiwania usług Bluetooth
 * 
 */
public interface SearchListener {

	/**
	 * Metoda wywoływana w przypadku zakończenia procesu wyszukiwania 
	 * usług Bluetooth
	 */
    public void onServiceSearchCompleted(ServiceRecord[] serviceRecords, int respCode);
    
    public void resetTimeout();
    
    public void stopCounting();
}
