package cynolia;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.intel.bluetooth.emu.EmuServer;

/**
 * Test helper: the phone of this JVM, MicroEmulator's Headless running Peer2MeDemoMIDlet, used
 * through its screens and commands as its user uses them. Run as a program it is another phone,
 * in its own JVM: it takes lines such as "press Ok" on standard input, runs the method the first
 * word names with the rest, and answers with "> " and its screen on one line, or "! " and what
 * failed.
 */
public class Phone
{
    static final String HOME = "target/phones/";
    static final String FOLDER = "/.microemulator/filesystem/c:/other/Peer2Me/";
    // name to Process, and name to a reader of its answers
    private static final Hashtable remotes = new Hashtable();
    private static final Hashtable answers = new Hashtable();

    /** Starts BlueCove's emulator server in this JVM on a free port, for this JVM and the phones it starts. */
    static void startEmulatorServer()
            throws Exception
    {
        // Binding to port 0 finds a free port. It is released so EmuServer can bind it.
        ServerSocket socket = new ServerSocket(0);
        String port = "" + socket.getLocalPort();
        socket.close();
        // Set before this JVM's phone starts, and passed on to each remote JVM.
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        EmuServer.main(new String[] {"--port", port});
    }

    /** Starts this JVM's phone, with its own file system under HOME + name. */
    static void start(String name)
            throws Exception
    {
        new File(HOME + name + FOLDER).mkdirs();
        // Each phone's MicroEmulator file system sits under its own home, which FOLDER paths rely
        // on.
        System.setProperty("user.home", new File(HOME + name).getAbsolutePath());
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "cynolia.Peer2MeDemoMIDlet"});
        waitFor("TestMidlet");
    }

    /** Starts another phone in its own JVM, joined to this JVM's emulator server. */
    static void startRemote(String name)
            throws Exception
    {
        // Same class path and port, so the child runs Phone.main and joins the same server.
        ProcessBuilder builder = new ProcessBuilder("java", "-Dbluecove.emu.rmiRegistryPort=" + System.getProperty("bluecove.emu.rmiRegistryPort"),
                "-cp", System.getProperty("java.class.path"), "cynolia.Phone", name);
        // Stderr goes to a file so that it can't fill an unread pipe. Stdout carries the answers.
        builder.redirectError(new File(HOME + name + ".log"));
        Process phone = builder.start();
        remotes.put(name, phone);
        answers.put(name, new BufferedReader(new InputStreamReader(phone.getInputStream())));
        remote(name, "waitFor TestMidlet");
    }

    /** Has the other phone of that name carry out one line, and returns its screen. */
    static String remote(String name, String order)
            throws Exception
    {
        Process phone = (Process) remotes.get(name);
        // One order per line, so newlines travel as "|" and main turns them back.
        phone.getOutputStream().write((order.replace('\n', '|') + "\n").getBytes());
        phone.getOutputStream().flush();
        BufferedReader answer = (BufferedReader) answers.get(name);
        // Lines starting with neither "> " nor "! " are skipped as other output of the phone.
        for (String line = answer.readLine(); line != null; line = answer.readLine())
        {
            if (line.startsWith("> "))
            {
                return line.substring(2);
            }
            if (line.startsWith("! "))
            {
                throw new AssertionError(name + "'s phone, at " + order + ": " + line.substring(2));
            }
        }
        throw new AssertionError(name + "'s phone ended at " + order);
    }

    public static void main(String[] args)
            throws Exception
    {
        start(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            // The line must contain a space. The verb must be a static Phone method taking one
            // String.
            String verb = line.substring(0, line.indexOf(' '));
            String argument = line.substring(line.indexOf(' ') + 1).replace('|', '\n');
            try
            {
                Phone.class.getDeclaredMethod(verb, String.class).invoke(null, argument);
                // The screen is flattened to one line so that remote reads it with readLine.
                System.out.println("> " + text().replace('\n', '|'));
            }
            catch (Exception e)
            {
                // getCause unwraps the reflective call's wrapper to show the AssertionError or
                // other failure inside.
                System.out.println("! " + (e.getCause() == null ? e : e.getCause()).toString().replace('\n', '|'));
            }
        }
        // Ends the JVM once input closes, even while the phone's threads still run.
        Runtime.getRuntime().halt(0);
    }

    static Displayable screen()
    {
        return display().getCurrent();
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The title and contents of the current screen. */
    static String text()
    {
        Displayable screen = screen();
        StringBuffer text = new StringBuffer(screen.getTitle() + "\n");
        if (screen instanceof List)
        {
            text.append(choices((List) screen));
        }
        for (int i = 0; screen instanceof Form && i < ((Form) screen).size(); i++)
        {
            Item item = ((Form) screen).get(i);
            if (item instanceof StringItem)
            {
                text.append(((StringItem) item).getText());
            }
            else if (item instanceof TextField)
            {
                text.append(item.getLabel() + ": " + ((TextField) item).getString() + "\n");
            }
            else
            {
                text.append(item.getLabel() + ": " + choices((Choice) item));
            }
        }
        return text.toString();
    }

    private static String choices(Choice choice)
    {
        String text = "";
        for (int i = 0; i < choice.size(); i++)
        {
            text += "[" + choice.getString(i) + "]";
        }
        return text + "\n";
    }

    /** Waits until the current screen shows the text. */
    static void waitFor(String expected)
            throws Exception
    {
        // Waits up to 200 × 100 ms, which is 20 s.
        for (int i = 0; i < 200 && (screen() == null || !text().contains(expected)); i++)
        {
            Thread.sleep(100);
        }
        // One last check after the wait ends.
        if (!text().contains(expected))
        {
            throw new AssertionError("no \"" + expected + "\" in:\n" + text());
        }
    }

    /** Types into the text field of the current screen that has the label: "Name=Bob". */
    static void type(String entry)
    {
        Form form = (Form) screen();
        for (int i = 0; i < form.size(); i++)
        {
            // Matches the label followed by "=". Every field with that label gets the text.
            if (entry.startsWith(form.get(i).getLabel() + "="))
            {
                ((TextField) form.get(i)).setString(entry.substring(entry.indexOf('=') + 1));
            }
        }
    }

    /** Ticks the entry of that name in the list, or the first choice group, of the current screen. */
    static void tick(String name)
    {
        // On a Form, only the first item is taken as the choice.
        Choice choice = (Choice) (screen() instanceof List ? screen() : ((Form) screen()).get(0));
        for (int i = 0; i < choice.size(); i++)
        {
            if (choice.getString(i).equals(name))
            {
                choice.setSelectedIndex(i, true);
            }
        }
    }

    /** Runs the command of that label on the current screen, as the user's key does. */
    static void press(String label)
            throws Exception
    {
        Displayable screen = screen();
        // getCommands isn't public, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector) commands.invoke(screen))
        {
            if (((Command) command).getLabel().equals(label))
            {
                // Only the first command with the label runs, as if its key were pressed.
                display().commandAction((Command) command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on:\n" + text());
    }

    /** A field of the MIDlet, which its own class loader loaded. */
    static Object midletField(String name)
            throws Exception
    {
        Field field = MIDletBridge.getCurrentMIDlet().getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(MIDletBridge.getCurrentMIDlet());
    }

    /** Calls the public method of that name on an object the MIDlet's class loader made. */
    static Object call(Object target, String name, Object... arguments)
            throws Exception
    {
        for (Method method : target.getClass().getMethods())
        {
            // Matches on name and argument count only, and the first match wins.
            if (method.getName().equals(name) && method.getParameterTypes().length == arguments.length)
            {
                return method.invoke(target, arguments);
            }
        }
        throw new AssertionError("no method " + name);
    }
}
