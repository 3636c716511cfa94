/*
 * Runs a phone demo of a peer-to-peer framework as a MIDlet with five screens: a name form, a log
 * viewer, a node picker, a send form and a file list. The name form's Ok passes the typed name,
 * the MIDlet name and a network class name to initFramework, and its Search starts node discovery.
 * Found nodes fill the node picker through the FrameworkListener callbacks, and Connect hands the
 * ticked addresses to the framework. The participant table the framework reports feeds the send
 * form, which sends text and file packages to the chosen recipients and notes received packages.
 * The screens are static nested classes that reach shared state through the MIDlet, and each
 * handles its own commands because showGui sets every screen it shows as its own listener.
 */
package cynolia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import peer2me.framework.Framework;
import peer2me.framework.FrameworkFrontEnd;
import peer2me.framework.FrameworkListener;
import peer2me.util.Log;

public class Peer2MeDemoMIDlet
        extends MIDlet
        implements FrameworkListener
{
    /**
     * Source of the four logs (exception, data package, connection, debug) that every screen's log
     * command reads through midlet.log.
     */
    Log log = Log.getInstance();
    private MainGui    mainGui;
    private LogGui     logGui;
    private ConnectGui connectGui;
    private SendGui   sendGui;
    private FileGui fileGui;
    /**
     * Screen that was on display before the last change of screen. Back on the node picker and
     * Hide log on the log viewer return to it.
     */
    private Displayable lastGui;
    /**
     * Set in startApp and used by the screens' commands and by destroyApp. It is package-visible
     * so the nested screens reach it through midlet.
     */
    Framework     framework;
    /**
     * Name typed on the first screen. It is passed to initFramework and shown back to the user.
     */
    private String nodeName;
    /**
     * Fully qualified class name handed to initFramework as the preferred network. It is final, so
     * it is set once in the constructor.
     */
    private final String preferredNetwork;
    private String  midletName;
    /**
     * Maps each name listed on the node picker to that node's address. It is created in the
     * ConnectGui constructor and filled by addNode.
     */
    private Hashtable nodeAddressList;
    /**
     * Participant table last given to notifyAboutParticipants. Its keys are the names listed as
     * recipients, and the value for each key is passed to the framework as that recipient's
     * address.
     */
    private Hashtable participatingNodeNames;


    public Peer2MeDemoMIDlet()
    {
        
        preferredNetwork = "peer2me.network.bluetooth.BluetoothNetwork";
    }

    protected void startApp()
            throws MIDletStateChangeException
    {
        // startApp runs again on every resume after pauseApp. The screens and nodeAddressList are
        // built on the first start only, so a resume keeps them and the screen on display.
        if (mainGui != null)
        {
            return;
        }
        // Must be set before MainGui is built, because MainGui uses it as its title.
        midletName = "TestMidlet";
        mainGui = new MainGui(this);
        logGui = new LogGui(this);
        connectGui = new ConnectGui(this);
        sendGui = new SendGui(this);
        fileGui = new FileGui(this);

        showGui(mainGui);


        // The MIDlet passes itself as the listener. The framework is fetched here but only started
        // when the user presses Ok on the name form.
        framework = FrameworkFrontEnd.getInstance(this);


    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
            throws MIDletStateChangeException
    {
        // Each Exit command reaches this with unconditional set to true. The framework is shut
        // down before the MIDlet tells the platform it has been destroyed.
        framework.shutdownFramework();
        notifyDestroyed();
    }

    /**
     * The body is empty, so a reported exception changes nothing on screen.
     */
    public void notifyAboutException(String location, Exception exception)
    {
    }

    public void showGui(Displayable gui)
    {
        // Remember the screen being left so Back and Hide log can return to it. Only one step is
        // kept, and showing the screen already on display keeps it.
        if (Display.getDisplay(this).getCurrent() != gui)
        {
            lastGui =  Display.getDisplay(this).getCurrent();
        }
        Display.getDisplay(this).setCurrent(gui);
        // The cast requires every screen passed in to implement CommandListener. Each screen class
        // here does, and it handles its own commands.
        gui.setCommandListener((CommandListener) gui);
    }

    /**
     * Each found node is added and the node picker shown. From the second node on, if the user has
     * not moved, the picker is already current, so lastGui keeps the screen the search started
     * from.
     */
    public void notifyAboutFoundNode(String nodeAddress, String remoteNodeName)
    {
        connectGui.addNode(nodeAddress, remoteNodeName);
        showGui(connectGui);

    }

    /**
     * Stores the table it is given, not a copy, and rebuilds the recipient list from it.
     * removeParticipants runs first because addParticipants only appends. An empty table updates
     * the list but leaves the current screen.
     */
    public void notifyAboutParticipants(Hashtable participants)
    {
        participatingNodeNames = participants;
        sendGui.removeParticipants();
        sendGui.addParticipants();
        if (participatingNodeNames.size() > 0)
        {
            showGui(sendGui);
        }      
    }

    public void notifyAboutReceivedTextPackage(String senderName, String textMessage)
    {
        // Only the length of the received text is shown. For example, a text of 18200 characters
        // shows as "18200 characters."
        sendGui.append(senderName + " sent : \n"  + textMessage.length() + " characters.\n");
        
    }

    public void notifyAboutReceivedFilePackage(String senderName, String fileName)
    {
        // A received file is noted on the send form by its name only.
        sendGui.append(senderName + " sent : \n" + fileName + "\n");
    }


    // //////////////////////////////////////
    // Main Gui
    // //////////////////////////////////////
    private static class MainGui
            extends Form
            implements CommandListener
    {
        /**
         * Name form shown at start. Ok takes the name and starts the framework, then Search
         * appears in its place. View Log and Exit stay throughout.
         */
        private Command ok;
        private Command displayLog;
        private Command search;
        private Command exit;
        TextField text;
        final Peer2MeDemoMIDlet midlet;

        public MainGui(Peer2MeDemoMIDlet dlet)
        {
            super(dlet.midletName);
            midlet = dlet;
            ok = new Command("Ok", Command.OK, 0);
            displayLog = new Command("View Log", Command.OK, 4);
            search = new Command("Search", Command.OK, 1);
            exit = new Command("Exit", Command.EXIT, 0);

            // Name field with a preset value and room for 30 characters. Its text becomes nodeName
            // on Ok.
            text = new TextField("Name", "Alex Example", 30, TextField.ANY);
            append(text);
            addCommand(ok);
            addCommand(displayLog);
            // Search is not added yet. It appears only after Ok, so a node search cannot start
            // before initFramework has been called.
            addCommand(exit);

        }

        public void commandAction(Command command, Displayable disp)
        {
            if (command == ok)
            {
                // The form is cleared and Ok removed before initFramework runs. Ok is therefore
                // handled at most once, even if the start fails and the error text is shown.
                midlet.nodeName = text.getString();
                this.deleteAll();
                removeCommand(ok);
                append("Your name is " + midlet.nodeName + ". \n\nPress Search if you want to discover other devices.\n\n");
                addCommand(search);
                try
                {
                    // Passes the typed name, the MIDlet name and the network class name. Any
                    // exception is shown on this form.
                    midlet.framework.initFramework(midlet.nodeName, midlet.midletName, midlet.preferredNetwork);
                }
                catch (Exception e)
                {
                    append("Error initiating the framework. Please try again." + e);
                }
            }
            else if (command == search)
            {
                try
                {
                    // Reachable only after Ok, since Search is added there. Found nodes then
                    // arrive through notifyAboutFoundNode and fill the node picker.
                    midlet.framework.startNodeSearch();
                    append("Searching for devices running Peer2MeDemoMIDlet\n");
                }
                catch (Exception e)
                {
                    append("Could not start a search for other devices. Please try again." + e);
                }
            }
            else if (command == displayLog)
            {
                // The four logs are listed under their headings. logGui is not cleared first, so
                // this adds to whatever it already holds.
                midlet.logGui.append("Exception log:\n");
                midlet.logGui.append(midlet.log.getLog(Log.EXCEPTION));
                midlet.logGui.append("\n***************\n");
                midlet.logGui.append("Data package log:\n");
                midlet.logGui.append(midlet.log.getLog(Log.DATA_PACKAGE));
                midlet.logGui.append("\n***************\n");
                midlet.logGui.append("Connection log:\n");
                midlet.logGui.append(midlet.log.getLog(Log.CONNECTION));
                midlet.logGui.append("\n***************\n");
                midlet.logGui.append("Debug log:\n");
                midlet.logGui.append(midlet.log.getLog(Log.DEBUG));
                midlet.logGui.append("\n***************\n");
                midlet.showGui(midlet.logGui);
            }
            else if (command == exit)
            {
                try
                {
                    // Exit ends the MIDlet through destroyApp. The checked exception it declares
                    // is ignored here and on every other screen.
                    midlet.destroyApp(true);
                }
                catch (MIDletStateChangeException e)
                {
                }
            }
        }
    }

    // //////////////////////////////////////
    // Log Gui
    // //////////////////////////////////////
    private static class LogGui
            extends Form
            implements CommandListener
    {
        /**
         * Log viewer. The four single-log commands and Full log each clear the form before
         * writing, while the other screens append to it without clearing.
         */
        private Command showExceptionLog;
        private Command showConnectionLog;
        private Command showDataPackageLog;
        private Command showDebugLog;
        private Command displayLog;
        private Command hide;
        private Command exit;
        final Peer2MeDemoMIDlet midlet;

        public LogGui(Peer2MeDemoMIDlet dlet)
        {
            super("Log");
            midlet = dlet;
            // In MIDP a lower priority number marks a more important command among commands of the
            // same type, so Full log (1) ranks above the single logs (4).
            showExceptionLog = new Command("Exception log", Command.ITEM, 4);
            showConnectionLog = new Command("Connection log", Command.ITEM, 4);
            showDataPackageLog = new Command("Data package log", Command.ITEM, 4);
            showDebugLog = new Command("Debug log", Command.ITEM, 4);
            displayLog = new Command("Full log", Command.ITEM, 1);
            hide = new Command("Hide log", Command.OK, 0);
            exit = new Command("Exit", Command.EXIT, 0);
            addCommand(showExceptionLog);
            addCommand(showDataPackageLog);
            addCommand(showConnectionLog);
            addCommand(showDebugLog);
            addCommand(displayLog);
            addCommand(hide);
            addCommand(exit);
        }

        public void commandAction(Command command, Displayable disp)
        {
            if (command == showExceptionLog)
            {
                // Clearing first makes the form show only the exception log instead of adding it
                // to earlier text.
                this.deleteAll();
                append(midlet.log.getLog(Log.EXCEPTION));
            }
            else if (command == showConnectionLog)
            {
                this.deleteAll();
                append(midlet.log.getLog(Log.CONNECTION));
            }
            else if (command == showDataPackageLog)
            {
                this.deleteAll();
                append(midlet.log.getLog(Log.DATA_PACKAGE));
            }
            else if (command == showDebugLog)
            {
                this.deleteAll();
                append(midlet.log.getLog(Log.DEBUG));
            }
            else if (command == displayLog)
            {
                this.deleteAll();
                // Writes through midlet.logGui, which is this form, in the same layout the other
                // screens' View log uses.
                midlet.logGui.append("Exception log:\n");
                midlet.logGui.append(midlet.log.getLog(Log.EXCEPTION));
                midlet.logGui.append("\n***************\n");
                midlet.logGui.append("Data package log:\n");
                midlet.logGui.append(midlet.log.getLog(Log.DATA_PACKAGE));
                midlet.logGui.append("\n***************\n");
                midlet.logGui.append("Connection log:\n");
                midlet.logGui.append(midlet.log.getLog(Log.CONNECTION));
                midlet.logGui.append("\n***************\n");
                midlet.logGui.append("Debug log:\n");
                midlet.logGui.append(midlet.log.getLog(Log.DEBUG));
                midlet.logGui.append("\n***************\n");
            }
            else if (command == hide)
            {
                // Clearing on hide means the next View log from another screen starts from an
                // empty form instead of stacking a second copy of the logs.
                this.deleteAll();
                // Returns to the screen remembered by showGui. For example, when the log was
                // opened from the node picker, that screen is the node picker.
                midlet.showGui(midlet.lastGui);
            }
            else if (command == exit)
            {
                try
                {
                    midlet.destroyApp(true);
                }
                catch (MIDletStateChangeException e)
                {
                }
            }
        }
    }

    // //////////////////////////////////////
    // Connect Gui
    // //////////////////////////////////////
    private static class ConnectGui
            extends Form
            implements CommandListener
    {
        /**
         * Node picker. addNode fills a multiple-choice list, and Connect turns the ticked names
         * back into addresses through nodeAddressList.
         */
        private Command back;
        private Command displayLog;
        private Command connect;
        private Command exit;
        private ChoiceGroup nodes;
        final Peer2MeDemoMIDlet midlet;

        public ConnectGui(Peer2MeDemoMIDlet dlet)
        {
            super("Nodes");
            midlet = dlet;
            nodes = new ChoiceGroup("Choose the node(s) to connect to", Choice.MULTIPLE);
            // The shared name-to-address table is created here, so ConnectGui must be built before
            // the first addNode. startApp builds it before it fetches the framework.
            dlet.nodeAddressList = new Hashtable();
            back = new Command("Back", Command.BACK, 1);
            displayLog = new Command("Display log", Command.ITEM, 4);
            connect = new Command("Connect", Command.ITEM, 0);
            exit = new Command("Exit", Command.EXIT, 0);
            addCommand(back);
            addCommand(connect);
            addCommand(displayLog);
            addCommand(exit);
            append(nodes);
            
        }

        public void addNode(String nodeAddress, String remoteNodeName)
        {
            // The table is keyed by name. A second node with a name already listed for another
            // address is listed with its address added to the name.
            if (midlet.nodeAddressList.containsKey(remoteNodeName) && !nodeAddress.equals(midlet.nodeAddressList.get(remoteNodeName)))
            {
                // For example, Bob at address A and then Bob at address B gives the rows "Bob" and
                // "Bob (B)", and both are keys in the table.
                remoteNodeName += " (" + nodeAddress + ")";
            }
            // A node reported again under the same name and address keeps one table entry. It
            // still gets another row, because the row is appended in every case.
            midlet.nodeAddressList.put(remoteNodeName, nodeAddress);
            nodes.append(remoteNodeName, null);
        }

        public void commandAction(Command command, Displayable disp)
        {
            if (command == back)
            {
                // Returns to the screen shown before the picker, for example the name form when
                // the picker opened during a search.
                midlet.showGui(midlet.lastGui);
            }
            else if (command == displayLog)
            {
                // Appends all four logs under headings without clearing, then shows the log
                // viewer. Hide log there clears the viewer again.
                midlet.logGui.append("Exception log:\n");
                midlet.logGui.append(midlet.log.getLog(Log.EXCEPTION));
                midlet.logGui.append("\n***************\n");
                midlet.logGui.append("Data package log:\n");
                midlet.logGui.append(midlet.log.getLog(Log.DATA_PACKAGE));
                midlet.logGui.append("\n***************\n");
                midlet.logGui.append("Connection log:\n");
                midlet.logGui.append(midlet.log.getLog(Log.CONNECTION));
                midlet.logGui.append("\n***************\n");
                midlet.logGui.append("Debug log:\n");
                midlet.logGui.append(midlet.log.getLog(Log.DEBUG));
                midlet.logGui.append("\n***************\n");
                midlet.showGui(midlet.logGui);
            }
            else if (command == connect)
            {
                Vector addressVector = new Vector();
                // A row's text is its table key, so each ticked row maps back to the address
                // stored by addNode, kept in list order.
                for (int i = 0; i < nodes.size(); i++)
                {
                    if (nodes.isSelected(i))
                    {
                        addressVector.addElement(midlet.nodeAddressList.get(nodes.getString(i)));
                    }
                }
                //copy the elements into an array
                String[] addresses = new String[addressVector.size()];
                addressVector.copyInto(addresses);
                if (addresses.length == 0)
                {
                    // Nothing is sent to the framework when no row is ticked. The prompt is
                    // appended to this form each time.
                    append("Please chose a recipient!");
                }
                else
                {
                    // The framework gets the addresses in the order of the ticked rows.
                    midlet.framework.connectToNodes(addresses);
                }
            }
            else if (command == exit)
            {
                try
                {
                    midlet.destroyApp(true);
                }
                catch (MIDletStateChangeException e)
                {
                }
            }
        }
    }

    // //////////////////////////////////////
    // Send Gui
    // //////////////////////////////////////
    private static class SendGui
            extends Form
            implements CommandListener
    {
        /**
         * Send form. Its recipients come from the participant table. Notes of received packages
         * and prompts are appended below the fields.
         */
        private Command displayLog;
        private Command sendTextPackage;
        private Command sendFilePackage;
        private Command clearScreen;
        private Command exit;
        private ChoiceGroup connectedNodes;
        private TextField factor;
        final Peer2MeDemoMIDlet midlet;

        public SendGui(Peer2MeDemoMIDlet dlet)
        {
            super("Send datapackage");
            midlet = dlet;
            sendTextPackage = new Command("SendTextPackage", Command.ITEM, 1);
            sendFilePackage = new Command("SendFilePackage", Command.ITEM, 2);
            displayLog = new Command("View log", Command.ITEM, 3);
            clearScreen = new Command("Clear screen", Command.ITEM, 4);
            exit = new Command("Exit", Command.EXIT, 0);
            connectedNodes = new ChoiceGroup("Choose recipients", Choice.MULTIPLE);
            // Number of times the alphabet is repeated in the test text message, five characters
            // at most.
            factor = new TextField("Alphabet factor", "700", 5, TextField.ANY);
            addCommand(sendTextPackage);
            addCommand(sendFilePackage);
            addCommand(displayLog);
            addCommand(clearScreen);
            addCommand(exit);
            append(connectedNodes);
            append(factor);

        }

        /**
         * Only appends, so callers clear the list first or use a fresh form. It reads
         * participatingNodeNames, which must be set before this runs.
         */
        public void addParticipants()
        {
            //fill the connected node list in the recipient list
            for (Enumeration names = midlet.participatingNodeNames.keys(); names.hasMoreElements();)
            {
                connectedNodes.append((String) names.nextElement(), null);
            }

        }

        public void removeParticipants()
        {
            connectedNodes.deleteAll();
        }

        public void commandAction(Command command, Displayable disp)
        {
            if (command == sendTextPackage)
            {
                // Each ticked row's text is looked up in participatingNodeNames, and the value is
                // passed on as an address, in list order.
                Vector recipientNodes = new Vector();
                for (int i = 0; i < connectedNodes.size(); i++)
                {
                    if (connectedNodes.isSelected(i))
                    {
                        recipientNodes.addElement(midlet.participatingNodeNames.get(connectedNodes.getString(i)));
                    }
                }
                //copy the elements into an array
                String[] recipientAddresses = new String[recipientNodes.size()];
                recipientNodes.copyInto(recipientAddresses);

                String alfa = "abcdefghijklmnopqrstuvwxyz";
                String message = "";
                // The limit is parsed again on every pass. Each pass adds 26 letters, so the
                // default 700 gives 18200 characters, and the five-character field allows up to
                // 99999 × 26 = 2599974. Zero or a negative number yields an empty message. Text
                // that is not a number sends nothing and asks for a number.
                try
                {
                    for (int i = 0; i < Integer.parseInt(factor.getString()); i++)
                    {
                        message += alfa;
                    }
                }
                catch (NumberFormatException e)
                {
                    append("Please enter a number as alphabet factor!\n");
                    return;
                }

                // The message is built before the recipient check, so a bad factor is reported
                // even when no recipient is ticked.
                if (recipientAddresses.length != 0)
                {
                    midlet.framework.sendTextPackage(recipientAddresses, message);
                }
                else
                {
                    append("Please choose a recipient!\n");
                }

            }
            else if (command == sendFilePackage)
            {
                Vector recipientNodes = new Vector();
                for (int i = 0; i < connectedNodes.size(); i++)
                {
                    if (connectedNodes.isSelected(i))
                    {
                        recipientNodes.addElement(midlet.participatingNodeNames.get(connectedNodes.getString(i)));
                    }
                }
                //copy the elements into an array
                String[] recipientAddresses = new String[recipientNodes.size()];
                recipientNodes.copyInto(recipientAddresses);
                if (recipientAddresses.length != 0)
                {
                    // The recipients are fixed before the list is filled, and every file chosen on
                    // the file list goes to these addresses.
                    midlet.fileGui.setRecipients(recipientAddresses);
                    // fillList only appends, and the file list is cleared after each send, so each
                    // visit lists the folder once.
                    midlet.fileGui.fillList();
                    midlet.showGui(midlet.fileGui);
                }
                else
                {
                    append("Please choose a recipient!\n");
                }
            }
            else if (command == displayLog)
            {
                midlet.logGui.append("Exception log:\n");
                midlet.logGui.append(midlet.log.getLog(Log.EXCEPTION));
                midlet.logGui.append("\n***************\n");
                midlet.logGui.append("Data package log:\n");
                midlet.logGui.append(midlet.log.getLog(Log.DATA_PACKAGE));
                midlet.logGui.append("\n***************\n");
                midlet.logGui.append("Connection log:\n");
                midlet.logGui.append(midlet.log.getLog(Log.CONNECTION));
                midlet.logGui.append("\n***************\n");
                midlet.logGui.append("Debug log:\n");
                midlet.logGui.append(midlet.log.getLog(Log.DEBUG));
                midlet.logGui.append("\n***************\n");
                midlet.showGui(midlet.logGui);
            }
            else if (command == clearScreen)
            {
                // The old form is emptied and replaced by a new one with the default factor, no
                // notes and no ticks. Screens and callbacks reach the form through midlet.sendGui,
                // so they use the new one from here on.
                midlet.sendGui.deleteAll();
                midlet.sendGui = new SendGui(midlet);
                // The new form's recipient list is refilled from the same participant table.
                midlet.sendGui.addParticipants();
                midlet.showGui(midlet.sendGui);
            }
            else if (command == exit)
            {
                try
                {
                    midlet.destroyApp(true);
                }
                catch (MIDletStateChangeException e)
                {
                }
            }
        }
    }

    // //////////////////////////////////////
    // File Gui
    // //////////////////////////////////////
    private static class FileGui
            extends List
            implements CommandListener
    {
        /**
         * Folder whose entries are listed and sent. A chosen file's path is this root followed by
         * the list entry.
         */
        private String root;
        private Command displayLog;
        private Command sendFilePackage;
        private Command updateList;
        private Command exit;
        Enumeration     files;
        /**
         * Addresses set by SendGui just before the list is shown. Every file sent from this screen
         * goes to them.
         */
        String[]      recipientAddresses;
        final Peer2MeDemoMIDlet midlet;

        public FileGui(Peer2MeDemoMIDlet dlet)
        {
            // An EXCLUSIVE list, so at most one file is selected at a time.
            super("Send filePackage", List.EXCLUSIVE);
            midlet = dlet;
            root = "c:/other/Peer2Me/";
            displayLog = new Command("View log", Command.ITEM, 4);
            sendFilePackage = new Command("Send File", Command.ITEM, 2);
            updateList = new Command("Update List", Command.ITEM, 2);
            exit = new Command("Exit", Command.EXIT, 0);
            addCommand(displayLog);
            addCommand(sendFilePackage);
            addCommand(updateList);
            addCommand(exit);
        }

        public void fillList()
        {
            //fill the list
            files = midlet.framework.getFileList(root);
            // A null file list adds nothing, so the list stays as it was.
            if (files != null)
            {
                while (files.hasMoreElements())
                {
                    this.append((String) files.nextElement(), null);
                }
            }
        }

        public void setRecipients(String[] recipientAddresses)
        {
            this.recipientAddresses = recipientAddresses;
        }

        public void commandAction(Command command, Displayable disp)
        {
            if (command == sendFilePackage)
            {
                // The file path is root plus the selected entry name. On an empty list
                // getSelectedIndex returns -1, and nothing is sent.
                if (this.getSelectedIndex() == -1)
                {
                    midlet.sendGui.append("No file to send in " + root + "\n");
                }
                else
                {
                    // For example, the entry a.txt sends c:/other/Peer2Me/a.txt to the addresses
                    // set by setRecipients.
                    midlet.framework.sendFilePackage(recipientAddresses, root + this.getString(this.getSelectedIndex()));
                }

                // The list is cleared after every send attempt, so the next fillList from the send
                // form starts empty. The send form is shown next, with any empty-folder note on
                // it.
                midlet.fileGui.deleteAll();
                midlet.showGui(midlet.sendGui);
            }
            else if (command == updateList)
            {
                // Clears before refilling, since fillList only appends.
                deleteAll();
                fillList();
            }
            else
                if (command == displayLog)
                {
                    // The same four-log dump as on the other screens. From here, Hide log returns
                    // to the file list with its entries intact.
                    midlet.logGui.append("Exception log:\n");
                    midlet.logGui.append(midlet.log.getLog(Log.EXCEPTION));
                    midlet.logGui.append("\n***************\n");
                    midlet.logGui.append("Data package log:\n");
                    midlet.logGui.append(midlet.log.getLog(Log.DATA_PACKAGE));
                    midlet.logGui.append("\n***************\n");
                    midlet.logGui.append("Connection log:\n");
                    midlet.logGui.append(midlet.log.getLog(Log.CONNECTION));
                    midlet.logGui.append("\n***************\n");
                    midlet.logGui.append("Debug log:\n");
                    midlet.logGui.append(midlet.log.getLog(Log.DEBUG));
                    midlet.logGui.append("\n***************\n");
                    midlet.showGui(midlet.logGui);
                }
                else if (command == exit)
                {
                    try
                    {
                        midlet.destroyApp(true);
                    }
                    catch (MIDletStateChangeException e)
                    {
                    }
                }
        }
    }
}
