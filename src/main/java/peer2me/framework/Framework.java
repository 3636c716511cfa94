package peer2me.framework;

import java.util.Enumeration;

/**
 * What the application asks of the framework. Nodes are named by their network addresses.
 */
public interface Framework
{
    /**
     * networkClassName must name a Network with a public no-argument constructor. A failure is
     * passed to the listener and also thrown.
     */
    void initFramework(String nodeName, String midletName, String networkClassName)
            throws Exception;

    void startNodeSearch()
            throws Exception;

    void connectToNodes(String[] addresses);

    void sendTextPackage(String[] addresses, String text);

    /**
     * @param path a file path below file:///, such as c:/other/Peer2Me/notes.txt
     */
    void sendFilePackage(String[] addresses, String path);

    /**
     * @return the entry names of the folder file:/// + root, or null where it can't be read
     */
    Enumeration getFileList(String root);

    void shutdownFramework();
}
