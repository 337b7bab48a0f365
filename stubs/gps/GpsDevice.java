package gps;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Stand-in for the Bluetooth GPS receiver that the app finds with JSR-82 and reads over its serial
 * port link: a device on BlueCove's emulated Bluetooth stack, named "GPS stand-in" by
 * bluecove.emulator.properties (stubs/), with a serial port service (UUID 0x1101, name "GPS") that
 * sends $GPRMC and $GPGGA once a second along route.txt to the client connected.
 *
 * In a test: start() hosts the emulated stack in this JVM (no ports), runs the device on a thread
 * with its own stack and makes a second stack the default of every other thread; stop() ends both.
 * Alone: main() hosts the emulator's RMI registry on 127.0.0.1 only, port
 * -Dbluecove.emu.rmiRegistryPort (8090), for a MicroEmulator JVM started with
 * -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=127.0.0.1 -Dbluecove.emu.rmiRegistryPort=8090.
 */
public class GpsDevice implements Runnable {
    /** Bluetooth address of the stand-in; its name is given to it in bluecove.emulator.properties. */
    public static final String ADDRESS = "0B1000000A01";
    /** The serial port service: the 128-bit form of UUID 0x1101, as a real GPS registers it. */
    static final String SERVICE_URL = "btspp://localhost:0000110100001000800000805F9B34FB;name=GPS;"
            + "authenticate=false;encrypt=false";

    private final Route route;
    private final boolean inProcess;
    private final Object lock = new Object();
    private boolean ready;
    private Throwable failure;
    private volatile boolean stopped;
    private volatile StreamConnectionNotifier notifier;
    private volatile StreamConnection client;
    private Thread thread;
    private int fix;

    private GpsDevice(boolean inProcess) throws IOException {
        this.inProcess = inProcess;
        route = new Route(GpsDevice.class.getResourceAsStream("route.txt"));
    }

    /**
     * Starts the emulated stack in this JVM and the device, then returns once its service is
     * registered. Every thread that has no stack of its own (the caller's, a MIDlet's, JUnit's)
     * is then a second device that can discover it and connect.
     */
    public static GpsDevice start() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        GpsDevice gps = new GpsDevice(true);
        gps.thread = new Thread(gps, "gps-stand-in");
        gps.thread.setDaemon(true);
        gps.thread.start();
        gps.awaitReady();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        return gps;
    }

    /** Closes the service and the link; after start() also shuts the emulated stack down. */
    public void stop() throws InterruptedException {
        stopped = true;
        close(client);
        close(notifier);
        if (inProcess) {
            thread.join(5000);
            EmulatorTestsHelper.stopInProcessServer();
            BlueCoveImpl.setDefaultThreadBluetoothStackID(null);
        }
    }

    public void run() {
        try {
            if (inProcess) {
                EmulatorTestsHelper.useThreadLocalEmulator(null, ADDRESS);
            }
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            notifier = (StreamConnectionNotifier) Connector.open(SERVICE_URL);
            synchronized (lock) {
                ready = true;
                lock.notifyAll();
            }
            while (!stopped) {
                client = notifier.acceptAndOpen();
                serve(client);
            }
        } catch (Throwable t) {
            synchronized (lock) {
                failure = t;
                lock.notifyAll();
            }
        }
    }

    /** One fix a second, on the second, until the client goes or the device stops. */
    private void serve(StreamConnection c) {
        OutputStream out = null;
        try {
            out = c.openOutputStream();
            while (!stopped) {
                Thread.sleep(1000 - System.currentTimeMillis() % 1000);
                out.write(route.sentences(fix++, System.currentTimeMillis()).getBytes("US-ASCII"));
                out.flush();
            }
        } catch (IOException e) {
            // the client closed the link
        } catch (InterruptedException e) {
            // stopping
        } finally {
            close(out);
            close(c);
        }
    }

    private void awaitReady() throws Exception {
        synchronized (lock) {
            long end = System.currentTimeMillis() + 15000;
            while (!ready && failure == null && System.currentTimeMillis() < end) {
                lock.wait(200);
            }
        }
        if (!ready) {
            throw new Exception("GPS stand-in did not start: " + failure);
        }
    }

    private static void close(Object o) {
        try {
            if (o instanceof OutputStream) {
                ((OutputStream) o).close();
            } else if (o instanceof Connection) {
                ((Connection) o).close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /** The device in its own JVM, hosting the emulator's registry on 127.0.0.1; runs until killed. */
    public static void main(String[] args) throws Exception {
        setDefault("bluecove.stack", "emulator");
        setDefault("bluecove.emu.rmiRegistry", "true");
        setDefault("bluecove.emu.rmiRegistryPort", "8090");
        setDefault("bluecove.deviceAddress", ADDRESS);
        setDefault("java.rmi.server.hostname", "127.0.0.1");
        RMISocketFactory.setSocketFactory(new RMISocketFactory() {
            public ServerSocket createServerSocket(int port) throws IOException {
                return new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            }

            public Socket createSocket(String host, int port) throws IOException {
                return new Socket(host, port);
            }
        });
        GpsDevice gps = new GpsDevice(false);
        new Thread(gps, "gps-stand-in").start();
        gps.awaitReady();
        System.out.println("GPS stand-in " + ADDRESS + " ready, emulator registry on 127.0.0.1:"
                + System.getProperty("bluecove.emu.rmiRegistryPort"));
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}
