package cynolia;

import static cynolia.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One phone with no emulator server to join: the Bluetooth of the phone can't be had.
 */
public class MainScreenTest
{
    @Test
    public void mainAndLogScreensWithoutBluetooth()
            throws Exception
    {
        // A port with no emulator server, so initFramework fails with BluetoothStateException.
        System.setProperty("bluecove.emu.rmiRegistryPort", "1");
        start("Alone");
        assertEquals("TestMidlet\nName: Alex Example\n", text());
        type("Name=Ann");
        press("Ok");
        waitFor("Your name is Ann.");
        waitFor("Error initiating the framework. Please try again.javax.bluetooth.BluetoothStateException");
        // Paused, as for a call, and resumed: the screens are not built anew.
        Object screen = screen();
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        // Resuming must reuse the main screen rather than build a new one.
        assertSame(screen, midletField("mainGui"));
        press("Search");
        // The failed init left no network, so Search throws IllegalStateException.
        waitFor("Could not start a search for other devices. Please try again.java.lang.IllegalStateException");
        press("View Log");
        waitFor("Exception log:\ninitFramework: javax.bluetooth.BluetoothStateException");
        press("Debug log");
        // Init failed before its debug entry, so the debug log is empty.
        assertEquals("Log\n", text());
        press("Exception log");
        waitFor("Log\ninitFramework: javax.bluetooth.BluetoothStateException");
        press("Full log");
        waitFor("Debug log:");
        press("Hide log");
        waitFor("Your name is Ann.");
        press("Exit");
    }
}
