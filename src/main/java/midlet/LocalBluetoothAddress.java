/*
 * Reads the local Bluetooth address into address, with a colon in front. Construction fails on the
 * two platform models listed, or when the Bluetooth API class is absent, and the throwable reaches
 * the caller unwrapped.
 */
package midlet;

import javax.bluetooth.LocalDevice;

public final class LocalBluetoothAddress {

    String address;

    LocalBluetoothAddress() {
        try {
            String model = System.getProperty("microedition.platform");
            if (model != null) {
                if (model.indexOf("SEC-SGHE900") != -1 || model.indexOf("SEC-SGHJ600") != -1) {
                    throw new Exception();
                }
            }
            Class.forName("javax.bluetooth.LocalDevice");
            address = ":" + LocalDevice.getLocalDevice().getBluetoothAddress();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
