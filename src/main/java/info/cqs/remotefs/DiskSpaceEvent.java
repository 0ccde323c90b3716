package info.cqs.remotefs;

import java.util.EventObject;

/**
 * Files were stored on or removed from a server whose disk usage is tracked.
 */
public class DiskSpaceEvent extends EventObject {

    /**
     * The server name as given to connect.
     */
    private final String serverName;

    public DiskSpaceEvent(Object source, String serverName) {
        super(source);
        this.serverName = serverName;
    }

    public String getServerName() {
        return serverName;
    }
}
