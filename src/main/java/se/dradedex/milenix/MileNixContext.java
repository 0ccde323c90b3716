/*
 * Central holder for the objects the application shares: engine, main frame, explorer and album
 * object factory. Setting any of these four fires a property change under its name, so code can
 * follow replacements. Actions, PluginContext and LicenseManager are created lazily on first
 * access and receive this context. getInstance returns one shared context, while
 * getConsoleInstance makes an independent one each call.
 */
package se.dradedex.milenix;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;

import se.dradedex.explorer.MileNixExplorer;

public class MileNixContext {
    public AlbumBean getEngine() {
        return engine;
    }

    public void setEngine(AlbumBean aEngine) {
        AlbumBean old = this.engine;
        this.engine = aEngine;
        // Nothing is fired until a listener has been added, and PropertyChangeSupport skips the
        // event when the old and new values are equal and non-null.
        firePropertyChange("engine", old, this.engine);
    }

    public MileNixFrame getFrame() {
        return frame;
    }

    public void setFrame(MileNixFrame aFrame) {
        MileNixFrame old = this.frame;
        this.frame = aFrame;
        firePropertyChange("frame", old, this.frame);
    }

    public MileNixExplorer getExplorer() {
        return explorer;
    }
    
    public Actions getActions() {
        // Created on first call and kept; this check is not synchronized, so concurrent first
        // calls could each build one.
        if (actions == null) {
            actions = new Actions(this);
        }
        return actions;
    }
    
    public PluginContext getPluginContext() {
        if (pluginContext == null) {
            pluginContext = new PluginContext(this);
        }
        return pluginContext;
    }
    
    /**
     * Needs the engine set first, and resolves the engine's skin name through the chained skins
     * directory.
     */
    public File getSkinDir() {
        return Config.getConfig().chainedSkinsDir.getFile(engine.getSkin());
    }

    public void setExplorer(MileNixExplorer aExplorer) {
        MileNixExplorer old = this.explorer;
        this.explorer = aExplorer;
        firePropertyChange("explorer", old, this.explorer);
    }

    public AlbumObjectFactory getAlbumObjectfactory() {
        return albumObjectfactory;
    }

    public void setAlbumObjectfactory(AlbumObjectFactory aoFactory) {
        AlbumObjectFactory old = this.albumObjectfactory;
        this.albumObjectfactory = aoFactory;
        firePropertyChange("albumObjectFactory", old, this.albumObjectfactory);
    }

    public LicenseManager getLicenseManager() {
        if (licenseManager == null) {
            licenseManager = new LicenseManagerImpl(this);
        }
        return licenseManager;
    }

    /**
     * Install is once only: if getLicenseManager has already created the default implementation,
     * this call throws IllegalStateException.
     */
    void setLicenseManager(LicenseManager licenseManager) {
        if (this.licenseManager != null) {
            throw new IllegalStateException("LicenseManager already installed");
        }
        this.licenseManager = licenseManager;
    }

    /**
     * A null listener is ignored, and the change support is created here on the first real
     * registration.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(listener);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (changeSupport == null ) {
            return;
        }
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * The listener receives events only for the named property, such as "frame".
     */
    public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Without any registered listener the event is dropped.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        if (changeSupport == null) {
            return;
        }
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    private MileNixContext() {
    }

    /**
     * Lazy creation is not synchronized, unlike MileNixFrameIcons.getInstance.
     */
    public static MileNixContext getInstance() {
        if (theInstance == null) {
            theInstance = new MileNixContext();
        }
        return theInstance;
    }

    /**
     * Get a context for running in console mode
     * @return a new, separate context
     */
    public static MileNixContext getConsoleInstance() {
        // The new context is not stored, so its engine and other objects never touch the shared
        // instance.
        return new MileNixContext();
    }
    
    /**
     * Setting the frame here fires a "frame" change to any listeners already registered on the
     * shared context.
     */
    static MileNixContext getInstance(MileNixFrame frame) {
        if (theInstance == null) {
            theInstance = new MileNixContext();
        }
        theInstance.setFrame(frame);
        return theInstance;
    }
    private AlbumBean engine;
    private MileNixFrame frame;
    private MileNixExplorer explorer;
    private LicenseManager licenseManager;
    private Actions actions;
    private AlbumObjectFactory albumObjectfactory;
    private PluginContext pluginContext;
    private PropertyChangeSupport changeSupport;
    private static MileNixContext theInstance;
}
