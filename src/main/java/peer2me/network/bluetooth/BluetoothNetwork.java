/*
 * Finds other nodes running the same MIDlet, makes them participants and moves packages between
 * them over Bluetooth serial connections. initNetwork opens the service and starts run on a thread
 * of its own. That thread accepts connections and hands each incoming package to read, while
 * sendDataPackage opens a connection per address and writes through write. A search runs in two
 * stages: the inquiry collects devices, then searchNextDevice asks one device at a time for the
 * service, and each completion starts the next. servicesDiscovered records the URL of each
 * matching node in urls. The two tables are shared by the accept thread and the callers' threads,
 * and read fills both from hellos.
 */
package peer2me.network.bluetooth;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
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
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import peer2me.framework.FrameworkFrontEnd;
import peer2me.network.Network;
import peer2me.util.Log;

/**
 * The network on JSR-82 Bluetooth. Each node serves one RFCOMM service named after the MIDlet,
 * with the node name in the service description. Every package goes over a connection of its own,
 * opened for it and closed after it, so that it also runs where a device keeps only the last
 * connection it opened (as BlueCove's emulated stack does). A package is written as kind, sender
 * node name, name, length and bytes. A hello names the sender's service URL, and is answered with
 * the other node's hello.
 */
public class BluetoothNetwork
        implements Network, DiscoveryListener, Runnable
{
    /**
     * A 128-bit UUID (false means not the short form), used by both the service URL and the
     * service search, so a search finds only nodes that opened their service with it.
     */
    private static final UUID SERVICE_UUID = new UUID("9b8d0a5c3f2e4d1a8c7b6e5f4a3b2c1d", false);
    /**
     * SERVICE_NAME is the SDP service-name attribute, which the name= part of the btspp URL fills
     * with the MIDlet name. NODE_NAME is the attribute that initNetwork sets to the node name.
     */
    private static final int SERVICE_NAME = 0x0100;
    private static final int NODE_NAME = 0x0101;
    /**
     * Hello is kind 0, below the Network kinds. KINDS is indexed by kind, so 1 gives Text and 2
     * gives File.
     */
    private static final int HELLO = 0;
    private static final String[] KINDS = {"Hello", "Text", "File"};
    private final Log log = Log.getInstance();
    private String nodeName;
    private String midletName;
    private String serviceURL;
    private FrameworkFrontEnd frontEnd;
    private DiscoveryAgent agent;
    private StreamConnectionNotifier notifier;
    /**
     * The transaction of the latest service search, kept so that shutdownNetwork can cancel it.
     */
    private int serviceSearch;
    /**
     * Devices found by the inquiry and not yet searched; they are taken from the front.
     */
    private final Vector devices = new Vector();
    // address to service URL of each node found or heard from, and node name to address
    private final Hashtable urls = new Hashtable();
    private final Hashtable participants = new Hashtable();

    public void initNetwork(String nodeName, String midletName, FrameworkFrontEnd frontEnd)
            throws Exception
    {
        this.nodeName = nodeName;
        this.midletName = midletName;
        this.frontEnd = frontEnd;
        LocalDevice local = LocalDevice.getLocalDevice();
        // Made discoverable by the general inquiry, the same one startNodeSearch runs, so that
        // other nodes' searches find this one.
        local.setDiscoverable(DiscoveryAgent.GIAC);
        agent = local.getDiscoveryAgent();
        notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE_UUID + ";name=" + midletName);
        ServiceRecord record = local.getRecord(notifier);
        // The node name is set before the accept thread starts, so it is in the record when
        // acceptAndOpen makes the service public.
        record.setAttributeValue(NODE_NAME, new DataElement(DataElement.STRING, nodeName));
        // This node's own URL, sent in every hello so that a node which never searched can still
        // connect back.
        serviceURL = record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        new Thread(this).start();
        log.write(Log.CONNECTION, "Service open on " + serviceURL);
    }

    /**
     * Accepts incoming connections, one at a time, until the service is closed.
     */
    public void run()
    {
        // A local copy, because shutdownNetwork sets the field to null before it closes the
        // service.
        StreamConnectionNotifier service = notifier;
        try
        {
            while (true)
            {
                StreamConnection connection = service.acceptAndOpen();
                String address = RemoteDevice.getRemoteDevice(connection).getBluetoothAddress();
                log.write(Log.CONNECTION, "Connection accepted from " + address);
                DataInputStream in = connection.openDataInputStream();
                DataOutputStream out = connection.openDataOutputStream();
                try
                {
                    // Only a hello gets an answer. The answer is written before the connection
                    // closes, because the other side waits for it in sendDataPackage.
                    if (read(in, address) == HELLO)
                    {
                        write(out, HELLO, serviceURL, new byte[0]);
                    }
                }
                catch (IOException e)
                {
                    // A failed package is reported, and the loop goes on to the next connection.
                    frontEnd.notifyAboutException("BluetoothNetwork.run from " + address, e);
                }
                close(connection, in, out, address);
            }
        }
        catch (IOException e)
        {
            // After shutdownNetwork the field is null, so the IOException from the closed service
            // ends the loop without a report.
            if (notifier != null)
            {
                frontEnd.notifyAboutException("BluetoothNetwork.run", e);
            }
        }
    }

    public void startNodeSearch()
            throws Exception
    {
        agent.startInquiry(DiscoveryAgent.GIAC, this);
        log.write(Log.DEBUG, "Search started");
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass)
    {
        devices.addElement(device);
    }

    public void inquiryCompleted(int discType)
    {
        searchNextDevice();
    }

    public void servicesDiscovered(int transID, ServiceRecord[] records)
    {
        for (int i = 0; i < records.length; i++)
        {
            // Both attributes are in the set that searchNextDevice asks for. Records whose service
            // name differs from this MIDlet's name are skipped.
            String remoteNodeName = (String) records[i].getAttributeValue(NODE_NAME).getValue();
            String address = records[i].getHostDevice().getBluetoothAddress();
            if (midletName.equals(records[i].getAttributeValue(SERVICE_NAME).getValue()))
            {
                urls.put(address, records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
                log.write(Log.CONNECTION, "Found node " + remoteNodeName + " on " + address);
                frontEnd.notifyAboutFoundNode(address, remoteNodeName);
            }
        }
    }

    public void serviceSearchCompleted(int transID, int respCode)
    {
        searchNextDevice();
    }

    /**
     * Searches the next device found by the inquiry for the service, one device at a time.
     */
    private synchronized void searchNextDevice()
    {
        // Searches run one at a time: once one starts, this returns, and serviceSearchCompleted
        // calls again for the next device. A device whose search can't start is reported and the
        // loop tries the next one. An empty queue ends the search.
        while (!devices.isEmpty())
        {
            RemoteDevice device = (RemoteDevice) devices.firstElement();
            devices.removeElementAt(0);
            try
            {
                serviceSearch = agent.searchServices(new int[] {SERVICE_NAME, NODE_NAME}, new UUID[] {SERVICE_UUID}, device, this);
                return;
            }
            catch (BluetoothStateException e)
            {
                frontEnd.notifyAboutException("BluetoothNetwork.searchNextDevice", e);
            }
        }
        log.write(Log.DEBUG, "Search ended");
    }

    /**
     * Greets each node with a hello; the hellos both ways make the two nodes participants.
     */
    public void connectToNodes(String[] addresses)
    {
        sendDataPackage(addresses, HELLO, serviceURL, new byte[0]);
    }

    public void sendDataPackage(String[] addresses, int kind, String name, byte[] data)
    {
        // Each address gets a connection of its own, and a failure is reported for that address
        // alone, so later addresses still get the package.
        for (int i = 0; i < addresses.length; i++)
        {
            try
            {
                StreamConnection connection = (StreamConnection) Connector.open((String) urls.get(addresses[i]));
                log.write(Log.CONNECTION, "Connection opened to " + addresses[i]);
                DataInputStream in = connection.openDataInputStream();
                DataOutputStream out = connection.openDataOutputStream();
                try
                {
                    write(out, kind, name, data);
                    if (kind == HELLO)
                    {
                        // For a hello, the answering hello is read before the connection closes,
                        // which records the other node's URL and name on this side too.
                        read(in, addresses[i]);
                    }
                }
                finally
                {
                    close(connection, in, out, addresses[i]);
                }
                // Hellos appear only in the connection log, which read writes.
                if (kind != HELLO)
                {
                    log.write(Log.DATA_PACKAGE, "Sent " + KINDS[kind] + " package " + name + " to " + addresses[i] + ", " + data.length + " bytes");
                }
            }
            catch (Exception e)
            {
                frontEnd.notifyAboutException("BluetoothNetwork.sendDataPackage to " + addresses[i], e);
            }
        }
    }

    private void write(DataOutputStream out, int kind, String name, byte[] data)
            throws IOException
    {
        // The layout is one byte of kind, the sender name and the name as writeUTF strings with a
        // two-byte length each, a four-byte length, then the bytes. A text of 18200 bytes from Ann
        // with an empty name takes 1 + 5 + 2 + 4 + 18200 = 18212 bytes.
        out.writeByte(kind);
        out.writeUTF(nodeName);
        out.writeUTF(name);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    /**
     * Reads one package from the node at the address and hands it on.
     *
     * @return its kind
     */
    private int read(DataInputStream in, String address)
            throws IOException
    {
        // Read in the order write writes them; readFully blocks until all data.length bytes have
        // arrived.
        int kind = in.readByte();
        String senderName = in.readUTF();
        String name = in.readUTF();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        if (kind == HELLO)
        {
            // A name already taken by another node's address gets this node's address added.
            if (participants.containsKey(senderName) && !address.equals(participants.get(senderName)))
            {
                senderName += " (" + address + ")";
            }
            log.write(Log.CONNECTION, "Participant " + senderName + " on " + address);
            // The hello's name is the sender's service URL, so this node can later send to that
            // node without having searched.
            urls.put(address, name);
            participants.put(senderName, address);
            // The listener gets this table itself, keyed by node name.
            frontEnd.notifyAboutParticipants(participants);
        }
        else
        {
            log.write(Log.DATA_PACKAGE, "Received " + KINDS[kind] + " package " + name + " from " + senderName + ", " + data.length + " bytes");
            frontEnd.receiveDataPackage(kind, senderName, name, data);
        }
        return kind;
    }

    private void close(StreamConnection connection, DataInputStream in, DataOutputStream out, String address)
    {
        try
        {
            // An IOException while closing is dropped, so neither run nor sendDataPackage reports
            // it.
            in.close();
            out.close();
            connection.close();
        }
        catch (IOException e)
        {
        }
        log.write(Log.CONNECTION, "Connection closed to " + address);
    }

    public void shutdownNetwork()
    {
        // The queue is emptied first, so a service search that completes now finds no next device
        // to start.
        devices.removeAllElements();
        agent.cancelInquiry(this);
        agent.cancelServiceSearch(serviceSearch);
        StreamConnectionNotifier service = notifier;
        // Set to null before the close, so run treats the resulting exception as the shutdown and
        // reports nothing.
        notifier = null;
        try
        {
            service.close();
        }
        catch (IOException e)
        {
            frontEnd.notifyAboutException("BluetoothNetwork.shutdownNetwork", e);
        }
    }
}
