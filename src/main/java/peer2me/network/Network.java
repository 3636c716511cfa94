package peer2me.network;

import peer2me.framework.FrameworkFrontEnd;

/**
 * A network the framework runs on, loaded by class name in initFramework.
 */
public interface Network
{
    /** Data package kinds: a text is its UTF-8 bytes; a file is named by its path below file:///. */
    int TEXT = 1;
    /**
     * These values are indexes into BluetoothNetwork's KINDS. Its hello is 0, so TEXT and FILE
     * must stay 1 and 2.
     */
    int FILE = 2;

    void initNetwork(String nodeName, String midletName, FrameworkFrontEnd frontEnd)
            throws Exception;

    void startNodeSearch()
            throws Exception;

    /**
     * Makes this node and each node at the addresses participants of each other.
     */
    void connectToNodes(String[] addresses);

    /**
     * The kind is TEXT or FILE. The name is empty for a text and the path for a file.
     */
    void sendDataPackage(String[] addresses, int kind, String name, byte[] data);

    void shutdownNetwork();
}
