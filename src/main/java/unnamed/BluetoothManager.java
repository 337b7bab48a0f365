/*
 * Runs the Bluetooth search in two asynchronous stages, each started by a call and ended by
 * callbacks on this listener. The constructor starts a device inquiry at once, and
 * deviceDiscovered fills two parallel lists, devices and names. The caller shows getDeviceNames
 * and passes the chosen index to selectDevice, which starts a service search on that device.
 * servicesDiscovered keeps the connection URL, and serviceSearchCompleted reports whether one was
 * found. Both completion callbacks hand their result to the midlet through Display.callSerially,
 * so the midlet handles it on the UI event thread.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import velsabex.MainMIDlet;

/**
 * Finds a Bluetooth GPS: an inquiry for the devices around, then, for the device the user picks,
 * a search for its serial port service, whose URL GpsScreen opens. The end of each reaches
 * MainMIDlet on the event thread.
 */
public class BluetoothManager implements DiscoveryListener {
    /** the btspp:// URL of the chosen device's serial port service */
    public String connectionUrl = null;

    /**
     * The 16-bit Bluetooth service class UUID of the Serial Port Profile.
     */
    private static final UUID SERIAL_PORT = new UUID(0x1101);

    private MainMIDlet midlet;
    private DiscoveryAgent agent;
    /**
     * Kept in step with names, so index i from getDeviceNames picks devices element i in
     * selectDevice.
     */
    private Vector devices = new Vector();
    private Vector names = new Vector();

    /**
     * If the radio cannot start the inquiry, the BluetoothStateException reaches the caller and no
     * callbacks follow.
     */
    public BluetoothManager(MainMIDlet midlet) throws BluetoothStateException {
        this.midlet = midlet;
        agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        agent.startInquiry(DiscoveryAgent.GIAC, this);
    }

    public String[] getDeviceNames() {
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    public void selectDevice(int index) {
        // Cleared first so that a URL from an earlier device is not taken as this search's result;
        // an out-of-range index throws from elementAt.
        connectionUrl = null;
        try {
            agent.searchServices(null, new UUID[] {SERIAL_PORT}, (RemoteDevice) devices.elementAt(index), this);
        } catch (BluetoothStateException e) {
            midlet.showErrorMessage("Bluetooth error: " + e.getMessage());
        }
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        String name;
        try {
            name = device.getFriendlyName(false);
        } catch (IOException e) {
            // A device whose name cannot be read is listed by its Bluetooth address instead.
            name = device.getBluetoothAddress();
        }
        devices.addElement(device);
        names.addElement(name);
    }

    public void inquiryCompleted(int discoveryType) {
        // Discovery callbacks arrive on the Bluetooth stack's thread; callSerially moves the
        // result onto the UI event thread.
        midlet.getDisplay().callSerially(new Runnable() {
            public void run() {
                midlet.loadBluetoothDevices();
                if (devices.isEmpty()) {
                    midlet.showErrorMessage("No Bluetooth device found");
                }
            }
        });
    }

    public void servicesDiscovered(int transactionId, ServiceRecord[] records) {
        // Only the first record is used; a later batch in the same search overwrites it with its
        // own first record.
        connectionUrl = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
    }

    public void serviceSearchCompleted(int transactionId, int responseCode) {
        midlet.getDisplay().callSerially(new Runnable() {
            public void run() {
                // responseCode is not checked, so a failed or cancelled search counts as not found
                // only because no URL was recorded.
                if (connectionUrl != null) {
                    midlet.startGpsSelection();
                } else {
                    midlet.showErrorMessage("No GPS service found on this device");
                }
            }
        });
    }
}
