/*
 * Carries the application's calls to one network, loaded by class name, and carries that network's
 * events back to the current listener, logging as it goes. initFramework must succeed before the
 * other calls can do any work: it creates the network and hands it this object, which the network
 * then calls back with found nodes, participants, received packages and exceptions. Failures in
 * the send and file calls are logged and reported to the listener instead of thrown. Text goes out
 * as UTF-8 bytes with an empty name, a file goes out as its whole contents named by its path, and
 * a received file is written back to that same path.
 */
package peer2me.framework;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import peer2me.network.Network;
import peer2me.util.Log;

/**
 * The one front end of the framework: it runs the application's calls on the network and passes
 * the network's events to the listener.
 */
public class FrameworkFrontEnd
        implements Framework
{
    /**
     * One shared instance: each getInstance call replaces its listener, so events go to the
     * listener passed last.
     */
    private static FrameworkFrontEnd instance;
    private final Log log = Log.getInstance();
    private FrameworkListener listener;
    private Network network;

    public static synchronized FrameworkFrontEnd getInstance(FrameworkListener listener)
    {
        if (instance == null)
        {
            instance = new FrameworkFrontEnd();
        }
        instance.listener = listener;
        return instance;
    }

    public void initFramework(String nodeName, String midletName, String networkClassName)
            throws Exception
    {
        try
        {
            // newInstance needs a public no-argument constructor on the named class, and the
            // network gets this object back so it can report its events.
            network = (Network) Class.forName(networkClassName).newInstance();
            network.initNetwork(nodeName, midletName, this);
            log.write(Log.DEBUG, "Framework started as " + nodeName + " running " + midletName);
        }
        catch (Exception e)
        {
            // Cleared so that a failed start leaves the framework unstarted: startNodeSearch then
            // throws IllegalStateException and shutdownFramework does nothing.
            network = null;
            notifyAboutException("initFramework", e);
            throw e;
        }
    }

    public void startNodeSearch()
            throws Exception
    {
        if (network == null)
        {
            throw new IllegalStateException("The framework is not started");
        }
        network.startNodeSearch();
    }

    public void connectToNodes(String[] addresses)
    {
        network.connectToNodes(addresses);
    }

    public void sendTextPackage(String[] addresses, String text)
    {
        try
        {
            // The empty name is why the sender's data log reads "Sent Text package  to", with two
            // spaces.
            network.sendDataPackage(addresses, Network.TEXT, "", text.getBytes("UTF-8"));
        }
        catch (Exception e)
        {
            notifyAboutException("sendTextPackage", e);
        }
    }

    public void sendFilePackage(String[] addresses, String path)
    {
        try
        {
            FileConnection file = (FileConnection) Connector.open("file:///" + path, Connector.READ);
            // The whole file is read into memory, its size cast to int, and readFully fills
            // exactly that many bytes. The path itself is sent as the package name, so the
            // receiver stores the file under the same path.
            byte[] data = new byte[(int) file.fileSize()];
            DataInputStream in = file.openDataInputStream();
            in.readFully(data);
            in.close();
            file.close();
            network.sendDataPackage(addresses, Network.FILE, path, data);
        }
        catch (Exception e)
        {
            notifyAboutException("sendFilePackage", e);
        }
    }

    public Enumeration getFileList(String root)
    {
        try
        {
            FileConnection folder = (FileConnection) Connector.open("file:///" + root, Connector.READ);
            try
            {
                return folder.list();
            }
            finally
            {
                folder.close();
            }
        }
        catch (Exception e)
        {
            // Callers get null, not an exception, for a folder that can't be opened or listed.
            notifyAboutException("getFileList", e);
            return null;
        }
    }

    public void shutdownFramework()
    {
        if (network != null)
        {
            network.shutdownNetwork();
            // Cleared so that a second shutdown does nothing.
            network = null;
            log.write(Log.DEBUG, "Framework shut down");
        }
    }

    // Events from the network

    public void notifyAboutException(String location, Exception exception)
    {
        // Logged as the location, a colon and the exception, which is the form the tests search
        // the exception log for.
        log.write(Log.EXCEPTION, location + ": " + exception);
        listener.notifyAboutException(location, exception);
    }

    public void notifyAboutFoundNode(String nodeAddress, String remoteNodeName)
    {
        listener.notifyAboutFoundNode(nodeAddress, remoteNodeName);
    }

    public void notifyAboutParticipants(Hashtable participants)
    {
        listener.notifyAboutParticipants(participants);
    }

    /**
     * A text package is passed on as its text. A file package, named by the sender's path, is
     * stored at that path and passed on by its file name.
     */
    public void receiveDataPackage(int kind, String senderName, String name, byte[] data)
    {
        try
        {
            if (kind == Network.TEXT)
            {
                listener.notifyAboutReceivedTextPackage(senderName, new String(data, "UTF-8"));
            }
            else
            {
                // Opened read-write at the sender's path. An existing file is emptied with
                // truncate(0) and a missing one is created, so the file ends up holding only the
                // received bytes.
                FileConnection file = (FileConnection) Connector.open("file:///" + name);
                if (file.exists())
                {
                    file.truncate(0);
                }
                else
                {
                    file.create();
                }
                OutputStream out = file.openOutputStream();
                out.write(data);
                out.close();
                // getName gives the name without the folder, such as bytes.bin for
                // c:/other/Peer2Me/bytes.bin.
                listener.notifyAboutReceivedFilePackage(senderName, file.getName());
                file.close();
            }
        }
        catch (Exception e)
        {
            notifyAboutException("receiveDataPackage", e);
        }
    }
}
