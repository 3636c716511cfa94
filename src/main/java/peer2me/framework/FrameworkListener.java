package peer2me.framework;

import java.util.Hashtable;

/**
 * What the application is told by the framework.
 */
public interface FrameworkListener
{
    void notifyAboutException(String location, Exception exception);

    void notifyAboutFoundNode(String nodeAddress, String remoteNodeName);

    /**
     * @param participants node name to address of every node this node is connected to
     */
    void notifyAboutParticipants(Hashtable participants);

    void notifyAboutReceivedTextPackage(String senderName, String textMessage);

    void notifyAboutReceivedFilePackage(String senderName, String fileName);
}
