/*
 * Keeps a key/value metadata map for one album object, or for a plain file, and stores it as an
 * XMLEncoder-encoded map in a sidecar file. Both constructors run init, which loads the sidecar
 * and, for a directory that has none, seeds the title from the folder properties. Reads through
 * get, containsKey, keySet and loadUI first call ensureClean, which reloads the map when the
 * engine's skin has changed. put changes only memory and any JavaFX property handed out earlier;
 * disk is written by save or store, which drop values equal to the skin's defaults. Values wrapped
 * in HiddenProperty stay readable through get but are left out of keySet.
 */
package se.dradedex.milenix;

import java.beans.PropertyChangeListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import net.milenix.util.Profiler;

import org.netbeans.editor.WeakPropertyChangeSupport;

import se.dradedex.io.RenamedFile;
import se.dradedex.milenix.io.VirtualDirectory;
import se.dradedex.util.Debug;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.MapBinder;

public class AlbumObjectProperties {

    /**
     * Keys used in the props map; listeners and the stored XML see these strings.
     */
    public static final String TITLE = "title";
    public static final String TAGS = "tags";
    public static final String RATING = "rating";
    public static final String FLAG = "flag";
    public static final String KEYWORDS = "keywords";
    public static final String FILTER_LIST = "filterList";
    public static final String INCLUDE_ORIGINAL = "includeOriginal";
    public static final String USE_ORIGINAL = "useOriginal";
    public static final String HIDDEN = "hidden";
    public static final String ORIGINAL_PATH = "originalPath";
    public static final String ORIGINAL_HASH = "originalHash";
    public static final String IMAGE_SETTINGS_HASH = "imageSettingsHash";
    public static final String VIDEO_SETTINGS_HASH = "videoSettingsHash";
    public static final String FOLDER_THUMB_SETTINGS_HASH = "folderThumbSettingsHash";
    public static final String SETTINGS_HASH = "settingsHash";
    public static final String PROJECT_SETTINGS = "projectSettings";
    public static final String CREATED_DATE = "createdDate";
    public static final String LAST_MADE_DATE = "lastMadeDate";
    public static final String FIRST_PUBLISHED_DATE = "firstPublishedDate";
    public static final String LAST_PUBLISHED_DATE = "lastPublishedDate";
    public static final String LAST_BACKUP_DATE = "lastBackupDate";
    public static final String REMOTE_PATH = "remotePath";
    public static final String ACCOUNT_PROFILE_NAME = "accountProfileName";
    public static final String ALBUM_URL = "albumURL";
    public static final String WIDGETS = "widgets";
    public static final String WIDGETS_LOCAL_CHANGE = "widgetsLocalChange";
    public static final String ALBUM_ID = "albumId";
    public static final String ORIENTATION = "orientation";
    public static final String VIDEO_DURATION = "videoDuration";
    public static final String VIDEO_POSITION = "videoPosition";    
    public static final String VIDEO_FPS = "videoFPS";
    public static final String VIDEO_WIDTH = "videoWidth";
    public static final String VIDEO_HEIGHT = "videoHeight";
    public static final String VIDEO_CLIP_START = "videoClipStart";
    public static final String VIDEO_CLIP_LENGTH = "videoClipLength";
    public static final String USES_FFMPEG_VIDEO = "ffmpegVideo";
    public static final String IMAGE_LINKING = "imageLinking";
    /**
     * Not a map key: the suffix of the sidecar file name, and for a directory the whole sidecar
     * name.
     */
    public static final String FILE_EXTENSION = ".info";
    public static final String TRANSFORMER = "transformer";
    public static final String LAST_TRANSFORMER = "lastTransformer";
    public static final String INBOX_USER_NAME = "inboxUserName";
    public static final String COLLABORATIVE_FROM = "from";
    public static final String CONTRIBUTORS = "contributors";
    public static final String LAST_FETCHED_DATE = "lastFetchedDate";
    public static final String LAST_OPENED_DATE = "lastOpenedDate";
    public static final String IMAGE_READ_PARAM = "imageReadParam";
    public static final String IMAGE_URI = "imageURI";
    public static final String FIRST_CAMERA_DATE = "firstCameraDate";
    public static final String LAST_CAMERA_DATE = "lastCameraDate";
    public static final String CAMERA_DATES_UPDATED_DATE = "cameraDatesUpdatedDate";
    public static final String THEME_IMAGE_PATH = "themeImagePath";
    public static final String HAS_THEME_IMAGE = "hasThemeImage";
    public static final String USER_VARIABLES = "userVariables";
    public static final String DESCRIPTION = "description";
    public static final String SELECTED = "selected";
    public static final String MONITORED = "monitored";
    public static final String MAKE_ON_CHANGE = "makeOnChange";
    public static final String UPLOAD_ON_CHANGE = "uploadOnChange";
    public static final String AUDIO_CLIP_PATH = "audioClipPath";
    public static final String AUDIO_CLIP_DURATION = "audioClipDuration";
    public static final String AUDIO_CLIP_TYPE = "audioClipType";

    /**
     * Source file used only when no album object is set; getAOFile falls back to it.
     */
    private File file;
    private AlbumObject ao;
    /**
     * Replaced wholesale by each successful load, so entries put since the last save are lost on
     * reload.
     */
    private Map<String, Object> props = new HashMap<>();
    /**
     * Created lazily by the first addPropertyChangeListener; until then firePropertyChange does
     * nothing.
     */
    private WeakPropertyChangeSupport changeSupport;
    /**
     * Skin in effect when the map was last loaded; ensureClean compares against it.
     */
    private String lastSkin;
    private static WeakHashMap<File, AlbumObjectProperties> instances = new WeakHashMap<>();
    // Map of properties which are bound to JavaFX UI components
    private Map<String, javafx.beans.property.Property> boundProperties = new HashMap<>();

    /**
     * Objects are wrapped in this object when they should not be displayed by
     * map editor
     */
    public static class HiddenProperty {

        private Object property;

        public HiddenProperty() {
        }

        public HiddenProperty(Object property) {
            this.property = property;
        }

        public Object getProperty() {
            return property;
        }

        public void setProperty(Object property) {
            this.property = property;
        }
    }

    /**
     * Builds a new instance on every call, each reading the sidecar from disk again.
     */
    public static AlbumObjectProperties getInstance(AlbumObject ao) {
        return new AlbumObjectProperties(ao);
    }

    private AlbumObjectProperties(AlbumObject ao) {
        this.ao = ao;
        init();
    }

    public AlbumObjectProperties(File f) {
        file = f;
        init();
    }

    @Override
    public String toString() {
        return props.toString();
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new WeakPropertyChangeSupport();
        }
        changeSupport.addPropertyChangeListener(listener);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null || changeSupport == null) {
            return;
        }
        changeSupport.removePropertyChangeListener(listener);
    }

    public synchronized void addPropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new WeakPropertyChangeSupport();
        }
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Silently returns when no listener was ever registered.
     */
    protected void firePropertyChange(String propertyName, Object oldValue,
            Object newValue) {
        if (changeSupport == null) {
            return;
        }
        changeSupport.firePropertyChange(this, propertyName, oldValue,
                newValue);
    }

    /**
     * Re-runs init, so a directory without a sidecar may get its title copied in and saved again.
     */
    public void reload() {
        init();
    }

    /**
     * Needs an album object, since the skin comes from its engine. If the last load did not
     * succeed, lastSkin may still be null, so the first read retries load once and then records
     * the skin.
     */
    private void ensureClean() {
        String currentSkin = ao.getEngine().getSkin();
        if (!currentSkin.equals(lastSkin)) {
            load();
            lastSkin = currentSkin;
        }
    }

    private void init() {
        // load runs first; only when it finds no readable sidecar and the object is a directory is
        // the folder title copied in and written with save(false).
        if (!load() && ao != null && getAOFile().isDirectory()) {
            try {
                Map<String, Object> fp = ((AlbumObjectImpl) ao).getFolderProperties();
                Object title = fp.get(TITLE);
                if (title != null) {
                    props.put(TITLE, title);
                    save(false);
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Unwraps HiddenProperty so callers get the stored value either way.
     */
    public Object get(String key) {
        ensureClean();
        Object property = props.get(key);
        if (property != null && property instanceof HiddenProperty) {
            property = ((HiddenProperty) property).getProperty();
        }
        return property;
    }

    /**
     * The cast is unchecked, so a stored value of another type fails only where the caller uses
     * it; for example, a String stored under RATING read as get(RATING, 0) throws
     * ClassCastException at the caller.
     */
    public <T> T get(String key, T def) {
        Object res = get(key);
        if (res == null) {
            res = def;
        }
        return (T) res;
    }

    /**
     * Get a StringProperty which is bound to the (hidden) property with the
     * given name. The same object is returned on later calls, and values set
     * through {@link #put} are reflected in it.
     *
     * @param name
     * @return
     */
    public ReadOnlyStringProperty getStringProperty(String name) {
        // Cached per name, so repeated calls return the same object that put keeps current.
        StringProperty prop = (StringProperty) boundProperties.get(name);
        if (prop == null) {
            prop = new SimpleStringProperty();
            // Takes the value once through get, so a later load or putAll does not update it.
            prop.setValue((String) get(name));
            boundProperties.put(name, prop);
        }
        return prop;
    }

    /**
     * Like {@link #getStringProperty}, but for boolean values
     *
     * @param name
     * @return
     */
    public ReadOnlyBooleanProperty getBooleanProperty(String name) {
        BooleanProperty prop = (BooleanProperty) boundProperties.get(name);
        if (prop == null) {
            prop = new SimpleBooleanProperty();
            prop.setValue((Boolean) get(name));
            boundProperties.put(name, prop);
        }
        return prop;
    }

    /**
     * Storing Boolean.FALSE removes the key instead, so false flags never reach the file; a bound
     * property still receives false. Returns the previous raw value, which may be a
     * HiddenProperty.
     */
    public Object put(String key, Object value) {
        Object ret;
        if (Boolean.FALSE.equals(value)) {
            ret = props.remove(key);
        } else {
            ret = props.put(key, value);
        }
        javafx.beans.property.Property prop = boundProperties.get(key);
        if (prop != null) {
            // Bound properties get the unwrapped value, matching what get returns.
            prop.setValue(value instanceof HiddenProperty ? ((HiddenProperty) value).getProperty() : value);
        }
        return ret;
    }

    /**
     * Puts an object that will not be exposed in the property editor
     *
     * @param key
     * @param value
     * @return
     */
    public Object putHidden(String key, Object value) {
        return put(key, new HiddenProperty(value));
    }

    /**
     * Unlike put, this leaves any bound JavaFX property unchanged.
     */
    public Object remove(String key) {
        return props.remove(key);
    }

    public boolean containsKey(String key) {
        ensureClean();
        return props.containsKey(key);
    }

    /**
     * Returns a new set, so changing it does not touch the map.
     */
    public Set<String> keySet() {
        ensureClean();
        HashSet<String> keys = new HashSet<>();
        for (Map.Entry<String, Object> e : props.entrySet()) {
            if (e.getValue() instanceof HiddenProperty) {
                continue;
            }
            keys.add(e.getKey());
        }
        return keys;
    }

    /**
     * Returns false instead of throwing. On a first FileNotFoundException it loops once more,
     * clearing the DOS hidden attribute on the sidecar before storing again; a second failure
     * returns false. Filesystems without the dos attribute view throw
     * UnsupportedOperationException, which also ends in false.
     */
    public boolean save(boolean preserveLastModified) {
        boolean retrying = false;
        while (true) {
            try {
                if (retrying) {
                    Files.setAttribute(getFile().toPath(), "dos:hidden", false);
                }
                store(preserveLastModified);
                return true;
            } catch (FileNotFoundException ex) {
                // Ok, try to set the property file to non-hidden and see if that fixes it
                if (retrying) {
                    return false;
                }
                retrying = true;
            } catch (IOException | UnsupportedOperationException ex) {
                return false;
            }
        }
    }

    /**
     * Order matters: parent marked clean, defaults computed for the skin's slide model, defaults
     * stripped, then the file is written or deleted, then listeners are told.
     */
    public void store(boolean preserveLastModified) throws FileNotFoundException {
        if (ao != null && ao.getFile() instanceof VirtualDirectory) {
            // The VirtualDirectorys as a file doesn't exist so we can't store anything
            return;
        }
        File f = getFile();
        f.getParentFile().mkdirs();
        if (ao != null && ao.getParent() != null) {
            ((AlbumObjectImpl) ao.getParent()).markAsClean();
        }
        /* If we have default values in map, we shouldn't save them */
        Map<String, Object> defaults = new HashMap<>();
        AlbumBean engine = ao.getEngine();
        // Fills defaults with the engine's data types for the slide model named in the skin
        // properties, or "SlideModel" when the skin names none.
        engine.setDataTypes(defaults, engine.getSkinProperties().getProperty("slideModel", "SlideModel"));

        Map<String, Object> toSave = stripDefaults(props, defaults);
        // Nothing but defaults left: the sidecar is deleted and the object's own file gets the
        // current time as its modified time.
        if (toSave.isEmpty()) {
            f.delete();
            getAOFile().setLastModified(new Date().getTime());
        } else {
            // File.lastModified gives 0 for a missing file, so a first write never has its time
            // reset.
            long lastModified = preserveLastModified
                    ? f.lastModified() : 0;
            try (XMLEncoder e = new XMLEncoder(
                    new BufferedOutputStream(new FileOutputStream(f)))) {
                e.setExceptionListener(Debug::logErr);
                e.writeObject(toSave);
            }
            if (preserveLastModified && lastModified > 0) {
                f.setLastModified(lastModified);
            }
        }
        // Listeners get a single generic "properties" event with no old or new values.
        firePropertyChange("properties", null, null);
    }

    public void store() throws FileNotFoundException {
        store(true);
    }

    public boolean save() {
        return save(true);
    }

    /**
     * Returns true only when the sidecar decodes. Either way, with an album object, the engine's
     * data types are applied to the current map, under the map's lock.
     */
    private boolean load() {
        File f = getFile();
        if (f.exists()) {
            try {
                try (Profiler.Sample _s = Profiler.profile()) {
                    try (XMLDecoder d = new XMLDecoder(
                            new BufferedInputStream(new FileInputStream(f)), null, (error) -> {
                                if (MileNix.logger.isLoggable(Level.FINER)) {
                                    System.err.println("Error reading " + f.getAbsolutePath() + ": " + error.toString());
                                }
                            }, getClass().getClassLoader())) {
                        props = (Map<String, Object>) d.readObject();
                    }
                    if (ao != null) {
                        synchronized (props) {
                            AlbumBean engine = ao.getEngine();
                            engine.setDataTypes(props, engine.getSkinProperties().getProperty("slideModel", "SlideModel"));
                        }
                        // Recorded only after a successful read, so ensureClean will not reload
                        // for the same skin.
                        lastSkin = ao.getEngine().getSkin();
                    }
                    return true;
                }
            } catch (FileNotFoundException ex) {
            } catch (RuntimeException ex) {
                if (MileNix.logger.isLoggable(Level.FINER)) {
                    System.err.println("Error reading xml metadata from " + f + ": " + ex);
                    ex.printStackTrace(System.err);
                }
            }
        }
        if (ao != null) {
            synchronized (props) {
                AlbumBean engine = ao.getEngine();
                engine.setDataTypes(props, engine.getSkinProperties().getProperty("slideModel", "SlideModel"));
            }
        }

        return false;
    }

    public File getFile() {
        return getPropertyFile(getAOFile());
    }

    private File getAOFile() {
        if (ao != null) {
            return ao.getFile();
        } else {
            return file;
        }
    }

    /**
     * A RenamedFile is mapped to its target first. A directory maps to dir/.milenix/.info; a file
     * such as photo.jpg maps to photo.jpg.info in the folder given by getMileNixFolder.
     */
    public static File getPropertyFile(File f) {
        if (f instanceof RenamedFile) {
            f = ((RenamedFile) f).getTarget();
        }
        if (f.isDirectory()) {
            File dir = new File(f, ".milenix");
            return new File(dir, FILE_EXTENSION);
        } else {
            return new File(AlbumObjectImpl.getMileNixFolder(f),
                    f.getName() + FILE_EXTENSION);
        }
    }

    /**
     * Pushes the map, hidden wrappers included, into the UI's components.
     */
    public void loadUI(JComponentHolder ui) {
        ensureClean();
        MapBinder.syncUI(props, ui);
    }

    /**
     * Merges the UI values with putAll, which bypasses put, so false values are kept and bound
     * properties are not updated. It writes with save(false) only when the merged map differs from
     * the copy.
     */
    public void saveUI(JComponentHolder ui) throws FileNotFoundException {
        /* Make a copy so we can compare old and new to see if we need to save */
        Map<String, Object> oldProps = new HashMap<>();
        oldProps.putAll(props);

        Map<String, Object> newProps = MapBinder.getMap(ui);
        props.putAll(newProps);
        if (!props.equals(oldProps)) {
            save(false);
        }
    }

    /**
     * Drops an entry when its value equals the default for that key; a null value is dropped only
     * if the defaults hold that key with null. Example: map {rating=0, title=A, x=null} with
     * defaults {rating=0, x=null} leaves {title=A}.
     */
    private static Map<String, Object> stripDefaults(Map<String, Object> map, Map<String, Object> defaults) {
        Map<String, Object> stripped = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object val = e.getValue();
            if (val != null ? val.equals(defaults.get(e.getKey())) : (defaults.containsKey(e.getKey()) && defaults.get(e.getKey()) == null)) {
                continue;
            }
            stripped.put(e.getKey(), val);
        }
        return stripped;
    }

}
