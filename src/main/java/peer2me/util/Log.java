package peer2me.util;

/**
 * The framework's four logs, one instance per application. The numbers are the ones the MIDlet
 * reads with getLog.
 */
public class Log
{
    public static final int EXCEPTION = 1;
    public static final int CONNECTION = 2;
    public static final int DATA_PACKAGE = 3;
    public static final int DEBUG = 4;
    private static Log instance;
    private final StringBuffer[] logs = {new StringBuffer(), new StringBuffer(), new StringBuffer(), new StringBuffer()};

    public static synchronized Log getInstance()
    {
        if (instance == null)
        {
            instance = new Log();
        }
        return instance;
    }

    public synchronized void write(int log, String entry)
    {
        // Log numbers 1 to 4 map to logs[0] to logs[3]. Any other number throws
        // ArrayIndexOutOfBoundsException.
        logs[log - 1].append(entry).append('\n');
    }

    public synchronized String getLog(int log)
    {
        return logs[log - 1].toString();
    }
}
