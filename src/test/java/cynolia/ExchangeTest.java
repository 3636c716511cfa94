/*
 * Drives three emulated phones through one session: start, search and connect, text and file
 * exchange, then exit, checking screens and the framework's logs. Ann's phone is driven directly,
 * and Bob's and Carol's through remote lines. The framework is also called through the MIDlet's
 * framework field by reflection, to give inputs the screens don't allow, such as an unknown
 * address. Later tests depend on the state earlier ones leave: the participants made in the second
 * test are the recipients in the third and fourth.
 */
package cynolia;

import static cynolia.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import peer2me.util.Log;

/**
 * Ann's phone in this JVM, Bob's and Carol's in JVMs of their own, all joined through BlueCove's
 * emulator server. The tests run in the order of their names, each going on from the last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExchangeTest
{
    /**
     * The emulator server starts first because it sets the registry port property that start and
     * startRemote pass on to each phone.
     */
    @BeforeClass
    public static void startPhones()
            throws Exception
    {
        startEmulatorServer();
        start("Ann");
        startRemote("Bob");
        startRemote("Carol");
    }

    /** Ann's phone: Ok starts the framework, which the logs tell. */
    @Test
    public void test1Start()
            throws Exception
    {
        type("Name=Ann");
        press("Ok");
        press("View Log");
        // An empty exception log shows that the framework started without failure.
        waitFor("Exception log:\n\n***************\n");
        waitFor("Debug log:\nFramework started as Ann running TestMidlet\n");
        press("Hide log");
        waitFor("Your name is Ann.");
        for (String name : new String[] {"Bob", "Carol"})
        {
            remote(name, "type Name=" + name);
            remote(name, "press Ok");
        }
    }

    @Test
    public void test2SearchAndConnect()
            throws Exception
    {
        press("Search");
        waitFor("[Bob]");
        waitFor("[Carol]");
        press("Connect");
        waitFor("Please chose a recipient!");
        tick("Bob");
        tick("Carol");
        press("Connect");
        waitFor("Send datapackage\nChoose recipients: ");
        waitFor("[Bob]");
        waitFor("[Carol]");
        // The hellos in both directions make Ann a participant on Bob's and Carol's phones without
        // either of them searching.
        remote("Bob", "waitFor Choose recipients: [Ann]");
        remote("Carol", "waitFor Choose recipients: [Ann]");
        // Ann opened Carol's connection herself, and Bob's log shows that he accepted one.
        assertTrue(log(Log.CONNECTION).contains("Connection opened to " + address("Carol")));
        remote("Bob", "press View log");
        remote("Bob", "waitFor Connection accepted from ");
        remote("Bob", "press Hide log");
        // Bob again, and an address that no node has: Bob stays one entry, the other fails.
        call(midletField("framework"), "connectToNodes", (Object) new String[] {"000000000000", address("Bob")});
        // The failure is logged with its location, "BluetoothNetwork.sendDataPackage to
        // 000000000000", followed by a colon and the exception.
        assertTrue(log(Log.EXCEPTION).contains(" to 000000000000: "));
        remote("Bob", "waitFor Choose recipients: [Ann]\n");
    }

    @Test
    public void test3SendText()
            throws Exception
    {
        tick("Bob");
        press("SendTextPackage");
        remote("Bob", "waitFor Ann sent : \n18200 characters.");
        // There are two spaces because a text package has an empty name.
        assertTrue(log(Log.DATA_PACKAGE).contains("Sent Text package  to " + address("Bob") + ", 18200 bytes"));
        remote("Bob", "press View log");
        remote("Bob", "waitFor Received Text package  from Ann, 18200 bytes");
        remote("Bob", "press Hide log");
        type("Alphabet factor=abc");
        press("SendTextPackage");
        waitFor("Please enter a number as alphabet factor!");
        // A factor that isn't a number sends nothing, so Carol's screen still has no "sent".
        assertFalse(remote("Carol", "waitFor Ann").contains("sent"));
        // The longest text the factor field allows, to an address that no node has and to Carol.
        StringBuffer text = new StringBuffer();
        // 99999 copies of the 26 letters give 2599974 characters.
        for (int i = 0; i < 99999; i++)
        {
            text.append("abcdefghijklmnopqrstuvwxyz");
        }
        call(midletField("framework"), "sendTextPackage", new String[] {"000000000000", address("Carol")}, text.toString());
        remote("Carol", "waitFor Ann sent : \n2599974 characters.");
        // This is the second failure to the unknown address, and two occurrences split the log
        // into 3 pieces.
        assertTrue(log(Log.EXCEPTION).split(" to 000000000000: ").length == 3);
    }

    @Test
    public void test4SendFile()
            throws Exception
    {
        // Every byte value from 0 to 255, compared byte for byte once the file is stored on Bob's
        // phone.
        byte[] bytes = new byte[256];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) i;
        }
        Files.write(new File(HOME + "Ann" + FOLDER + "bytes.bin").toPath(), bytes);
        Files.write(new File(HOME + "Ann" + FOLDER + "notes.txt").toPath(), "notes".getBytes());
        tick("Bob");
        press("SendFilePackage");
        waitFor("Send filePackage\n");
        waitFor("[bytes.bin]");
        waitFor("[notes.txt]");
        tick("bytes.bin");
        press("Send File");
        waitFor("Send datapackage");
        remote("Bob", "waitFor Ann sent : \nbytes.bin\n");
        // Bob's copy is stored under the same path as Ann's, below his own home.
        assertArrayEquals(bytes, Files.readAllBytes(new File(HOME + "Bob" + FOLDER + "bytes.bin").toPath()));
        // Carol's folder is empty: there is no file to send.
        remote("Carol", "tick Ann");
        remote("Carol", "press SendFilePackage");
        remote("Carol", "waitFor Send filePackage");
        remote("Carol", "press Send File");
        remote("Carol", "waitFor No file to send");
        // A missing folder gives null and an entry in the exception log.
        assertNull(call(midletField("framework"), "getFileList", "c:/other/Missing/"));
        assertTrue(log(Log.EXCEPTION).contains("getFileList"));
    }

    /** Exit shuts the framework down: a package sent to Ann afterwards fails. */
    @Test
    public void test5Exit()
            throws Exception
    {
        // The log object is taken before Exit.
        Object log = midletField("log");
        press("Exit");
        assertTrue(((String) call(log, "getLog", Log.DEBUG)).endsWith("Framework shut down\n"));
        remote("Bob", "tick Ann");
        remote("Bob", "press SendTextPackage");
        remote("Bob", "press View log");
        // Ann's service is closed, so Bob's send fails and is logged under the sendDataPackage
        // location.
        remote("Bob", "waitFor sendDataPackage to ");
    }

    private static String address(String name)
            throws Exception
    {
        // Addresses come from the MIDlet's table of participants, keyed by name.
        return (String) ((Hashtable) midletField("participatingNodeNames")).get(name);
    }

    private static String log(int log)
            throws Exception
    {
        // Read through call, since this log object belongs to the MIDlet's class loader.
        return (String) call(midletField("log"), "getLog", log);
    }
}
