package se.dradedex.milenix;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import net.milenix.undo.UndoHandler;

import se.dradedex.component.RetinaIcon;
import se.dradedex.util.IO;
import se.dradedex.util.NamedThreadFactory;

/**
 * A project is identified by its project file alone: equals and hashCode compare nothing else. The
 * root is the image folder it points to.
 */
public class AlbumProject {

    /**
     * Four threads shared by all projects load icons off the event thread.
     */
    private static final ExecutorService iconLoaderPool = Executors.newFixedThreadPool(4,
            new NamedThreadFactory("Project icon loader"));
    static final Dimension iconSize = new Dimension(28, 28);

    private File projectFile;
    private Properties props;
    private long lastRead;

    /**
     * Root folder of the project
     */
    private AlbumObject root;
    private int addedCount;
    private final IntegerProperty workersProperty = new SimpleIntegerProperty(0);
    public final BooleanProperty workingProperty = new SimpleBooleanProperty();
    public final BooleanProperty newObjectsProperty = new SimpleBooleanProperty(false);
    public final ObjectProperty<Exception> lastExceptionProperty = new SimpleObjectProperty<>();

    public static final ImageIcon newAlbumProjectIcon =
                Icons.getIcon("big.newAlbumProject");
    Icon icon;
    AlbumObjectProperties cachedProperties;

    public static List<AlbumProject> getRecentProjects() {
        ArrayList<AlbumProject> projects = new ArrayList<>();
        AlbumObjectFactory factory = new AlbumObjectFactory(new AlbumBean());
        factory.setUndoNotifier(UndoHandler.getInstance());
        List<File> files = RecentProjectFiles.getInstance().getFiles();
        for (File f : files) {
            try {
                projects.add(new AlbumProject(f, factory));
            } catch (IOException ex) {
                if (Config.getConfig().isDebugMode()) {
                    System.err.println("Can't list project " + f);
                }
            }
        }
        return projects;
    }

    public AlbumProject(File projectFile) throws IOException {
        this(projectFile, MileNixContext.getInstance().getAlbumObjectfactory());
    }

    public AlbumProject(File projectFile,
            AlbumObjectFactory factory) throws IOException {

        // A directory counts as a project only if it holds milenix-settings.jap. Otherwise the
        // directory itself is kept and getProperties must read it.
        if (projectFile.isDirectory()) {
            File f = new File(projectFile, "milenix-settings.jap");
            if (f.exists()) {
                projectFile = f;
            }
        }
        this.projectFile = projectFile;
        workingProperty.bind(workersProperty.greaterThan(0));
        // The "directory" key is required. Without it the file is not a project, and
        // getRecentProjects drops such files from the list.
        String directory = getProperties().getProperty("directory");
        if (directory == null) {
            throw new IOException("Project file " + projectFile
                    + " doesn't point to a valid mileNix project");
        }
        File imageDir = new File(directory);
        // If the stored image folder no longer exists, the folder holding the project file is used
        // instead, so a project moved together with its images still opens.
        if (!imageDir.exists()) {
            imageDir = projectFile.getParentFile();
        }
        root = factory.createInstance(imageDir);
        // Gives the order of creation across projects built by this constructor; the other
        // constructor leaves it 0.
        addedCount = addedCounter++;
    }

    public AlbumProject(File projectFile, AlbumObject root) {
        if (projectFile == null) {
            projectFile = MileNixFrame.defaultProjectFile;
        }
        this.projectFile = projectFile;
        workingProperty.bind(workersProperty.greaterThan(0));
        // If neither a file nor a default project file is given, the root is dropped as well.
        this.root = (projectFile != null ? root : null);
    }

    public Properties getProperties() throws IOException {
        // Re-read the project file if it has changed since it was last read
        if (props == null || projectFile.lastModified() > lastRead) {
            props = MileNixUtilities.importProject(projectFile);
            lastRead = System.currentTimeMillis();
        }
        return props;
    }

    public AlbumObject getRootFolder() {
        return root;
    }

    private Icon getRetinaIcon(AlbumObject ao, Dimension pointBounds) throws IOException {
        // The image is asked for at twice the point bounds, e.g. 28x28 points gives 56x56 pixels.
        Dimension bounds = new Dimension(pointBounds.width * 2, pointBounds.height * 2);
        ImageIcon icon = ao.getRepresentingIcon(bounds, true, false);
        return new RetinaIcon(icon.getImage());
    }

    /**
     * Ask the project cache to invalidate the icon of this project. Only useful
     * after a renaming/moving op on the dir
     */
    public void invalidateIcon() {
        icon = null;
    }

    /**
     * Execute the consumer when the icon is known. If the icon is available
     * directly, execute in the same thread. Otherwise, pass a placeholder icon
     * first, then load the icon from a worker thread and execute the consumer
     * again later in the EDT.
     *
     * @param consumer
     */
    public void forIcon(BiConsumer<Icon, Boolean> consumer) {
        // The consumer gets true when called at once and false for the later call on the event
        // thread. That second call happens only if loading succeeded; otherwise the placeholder
        // stays and the next call tries again.
        if (icon != null) {
            consumer.accept(icon, true);
        } else {
            consumer.accept(newAlbumProjectIcon, true);
            iconLoaderPool.submit(() -> {
                // Another task for the same project may have loaded the icon while this one waited
                // in the pool.
                if (icon == null) {
                    icon = loadIcon();
                }
                if (icon != null) {
                    SwingUtilities.invokeLater(() -> consumer.accept(icon, false));
                }
            });
        }
    }

    private Icon loadIcon() {
        if (icon == null) {
            AlbumObject ao = getRootFolder();
            if (ao != null) {
                AlbumObjectProperties props = ao.getProperties();
                // Side effect: the root's properties are kept for later use.
                cachedProperties = props;
                AlbumObject rep = ao.getRepresentingAlbumObject(true);
                if (rep != null) {
                    try {
                        icon = getRetinaIcon(rep, iconSize);
                    } catch (IOException e) {
                        /* OK, we have not been able to load the icon. Don't throw! */
                    }
                }
            }
        }
        return icon;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AlbumProject other = (AlbumProject) obj;
        if (this.projectFile != other.projectFile && (this.projectFile == null || !this.projectFile.equals(other.projectFile))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 29 * hash + (this.projectFile != null ? this.projectFile.hashCode() : 0);
        return hash;
    }

    /**
     * @return The name of the project
     */
    public String getName() {
        return getName(projectFile);
    }

    /**
     * Determine the name of the project from the project file.
     *
     * @return Name of the project
     */
    public static String getName(File projectFile) {
        // null gives the default name, a single project file gives its base name, and a settings
        // file gives its folder's name. A relative settings path with no parent is resolved
        // through its canonical path; failure there is rethrown unchecked.
        if (projectFile == null) {
            return Msg.get("newproject.defaultName");
        } else if (!projectFile.getName().equals("milenix-settings.jap")) {
            // single project file
            return IO.baseName(projectFile);
        } else {
            File parent = projectFile.getParentFile();
            if (parent == null) {
                try {
                    parent = projectFile.getCanonicalFile().getParentFile();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
            return parent.getName();
        }
    }

    public int getAddedCount() {
        return addedCount;
    }

    public long getLastModified() {
        long last = 0L;

        // Only the project file's time is used; a missing file gives 0.
        last = Math.max(last, getProjectFile().lastModified());

        return last;
    }

    /**
     * Get a long name representation of the project,
     */
    public String getLongName() {
        // Examples: /data/photos/trip/milenix-settings.jap gives "photos/trip", and
        // /data/photos/trip.jap gives "data/photos/trip.jap".
        if (projectFile == null) {
            return Msg.get("newproject.defaultName");
        } else {
            File parent = projectFile.getParentFile();
            String longName = "";
            String projectFileName = "";
            if (!projectFile.getName().equals("milenix-settings.jap")) {
                // single project file
                projectFileName = File.separatorChar + projectFile.getName();
            }
            if (parent.getParentFile() == null) {
                longName += parent.getName() + projectFileName;
            } else {
                longName += parent.getParentFile().getName() + File.separatorChar + parent.getName()
                        + projectFileName;
            }
            return longName;
        }
    }

    public File getProjectFile() {
        return projectFile;
    }

    public void setProjectFile(File projectFile) {
        this.projectFile = projectFile;
    }

    public void setRootFolder(AlbumObject root) {
        this.root = root;
    }

    /**
     * @return The index file to display as remote project file
     * @throws IOException
     */
    public File getIndexFile() throws IOException {
        // Called for its side effect: props is reloaded if the file changed on disk.
        getProperties();

        String outputDirectory = props.getProperty("outputDirectory");
        if (outputDirectory == null) {
            return null;
        }
        File dir = new File(outputDirectory);
        // A relative output directory is taken relative to the root folder.
        if (!dir.isAbsolute()) {
            dir = new File(root.getFile(), outputDirectory);
        }
        // With no keys set this gives index.html.
        return new File(dir, (String) props.getOrDefault("indexPageName", "index")
                + props.getOrDefault("pageExtension", ".html"));
    }

    @Override
    public String toString() {
        return "Project {" + projectFile.getAbsolutePath() + "}";
    }

    /**
     * Tell the project there's some heavy work ongoing. The
     * {@link #workingProperty} will flip from false to true (if this is the
     * first worker). <b>In most cases this method should be followed by a
     * try/finally block which calls {@link #workDone()}.</b>
     */
    public synchronized void workStarted() {
            // Synchronized so that workers starting and ending at once do not lose counts.
            workersProperty.set(workersProperty.get() + 1);
    }

    /**
     * Notify that a work requested with {@link #workStarted()} is now done. If
     * there are no more workers, the property {@link #workingProperty} will
     * flip from true to false. See {@link #workStarted()} for more information.
     */
    public synchronized void workDone() {
        // Extra calls to workDone never take the count below zero.
        if (workersProperty.get() > 0) {
            workersProperty.set(workersProperty.get() - 1);
        }
    }

    private static int addedCounter = 0;
}
