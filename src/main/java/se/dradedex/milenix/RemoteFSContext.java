package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFS;

import java.awt.Window;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * What the nodes of a remote folder tree share: the connection, the folder the tree starts at,
 * the password protected paths and the display mode.
 */
public class RemoteFSContext {

    private final RemoteFS remoteFS;
    private final String basePath;
    private final Window owningWindow;
    /**
     * Empty and immutable until setProtectedPaths is called.
     */
    private Set<String> protectedPaths = Collections.emptySet();
    /**
     * False unless set.
     */
    private boolean advancedMode;

    /**
     * @param owningWindow gets the wait cursor during remote listings; may be null
     */
    public RemoteFSContext(RemoteFS remoteFS, String basePath, Window owningWindow) {
        this.remoteFS = remoteFS;
        this.basePath = basePath;
        this.owningWindow = owningWindow;
    }

    public RemoteFS getRemoteFS() {
        return remoteFS;
    }

    public String getBasePath() {
        return basePath;
    }

    public Window getOwningWindow() {
        return owningWindow;
    }

    /** Absolute remote paths of the password protected folders */
    public Set<String> getProtectedPaths() {
        return protectedPaths;
    }

    public void setProtectedPaths(Set<String> protectedPaths) {
        // Copies the set, so later changes to the caller's set have no effect here. A null
        // argument throws NullPointerException.
        this.protectedPaths = new HashSet<>(protectedPaths);
    }

    /** Advanced mode shows the raw file system: files, and album subfolders as folders */
    public boolean isAdvancedMode() {
        return advancedMode;
    }

    public void setAdvancedMode(boolean advancedMode) {
        this.advancedMode = advancedMode;
    }
}
