package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import se.dradedex.component.ControlPanel;

/**
 * Common part of the backup and restore windows: a table of projects (name, folder, last backup),
 * the backup directory and a button row.
 */
@SuppressWarnings("serial")
public abstract class BackupRestoreBase extends JFrame {

    /**
     * One node for this package, so every window built on this class shares the remembered backup
     * directory.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(BackupRestoreBase.class);

    protected final MileNixContext context;
    protected final MileNixFrame window;
    protected final ProjectTableModel model = new ProjectTableModel();
    protected final JTable table = new JTable(model);
    /**
     * Falls back to "MileNix Backups" in the user's home until a directory has been remembered.
     */
    protected final JTextField backupDirectory = new JTextField(prefs.get("backupDirectory",
            new File(System.getProperty("user.home"), "MileNix Backups").getAbsolutePath()), 30);
    protected final JCheckBox includeLinkedFiles = new JCheckBox(Msg.get("ui.includeLinkedFiles"));
    protected final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    protected final JButton closeButton = new JButton(Msg.get("ui.close"));
    /** Counts the listings of the table's projects, so that only the latest one is shown */
    private final AtomicInteger listings = new AtomicInteger();

    /** Starts a listing of the table's projects; its number goes to showProjects */
    protected int startListing() {
        // Example: listing 1 starts, then listing 2. When listing 1 ends late, its result is
        // dropped because the counter already reads 2.
        return listings.incrementAndGet();
    }

    /**
     * Replaces the table's projects with those a listing found, unless a later listing has started
     * since. Two listings running at once would otherwise mix their rows.
     */
    protected void showProjects(int listing, List<AlbumProject> found) {
        // The check runs on the event thread, so it is ordered with every other change to the
        // table's rows.
        SwingUtilities.invokeLater(() -> {
            if (listing == listings.get()) {
                model.projects.clear();
                model.projects.addAll(found);
                model.fireTableDataChanged();
            }
        });
    }

    /** Projects of the table, updated on the event thread */
    protected static class ProjectTableModel extends AbstractTableModel {

        public final List<AlbumProject> projects = new ArrayList<>();

        void updated(AlbumProject ap) {
            // Matches by project file through AlbumProject.equals. A project no longer listed
            // after a newer listing is ignored.
            int i = projects.indexOf(ap);
            if (i >= 0) {
                fireTableRowsUpdated(i, i);
            }
        }

        @Override
        public int getRowCount() {
            return projects.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0:
                    return Msg.get("ui.project");
                case 1:
                    return Msg.get("ui.location");
                default:
                    return Msg.get("ui.lastBackupDate");
            }
        }

        @Override
        public Object getValueAt(int row, int column) {
            AlbumProject ap = projects.get(row);
            switch (column) {
                case 0:
                    return ap.getName();
                case 1:
                    return ap.getProjectFile() != null ? ap.getProjectFile().getParent() : "";
                default:
                    try {
                        // The date is stored as milliseconds in text. A non-numeric value or a
                        // missing root throws, is caught below, and shows as empty.
                        Object date = ap.getRootFolder().getProperties().get("lastBackupDate");
                        if (date != null) {
                            return DateFormat.getDateTimeInstance().format(new Date(Long.parseLong(date.toString())));
                        }
                    } catch (RuntimeException ex) {
                        // Unreadable project: no date
                    }
                    return "";
            }
        }
    }

    protected BackupRestoreBase(String title, MileNixContext context) {
        super(title);
        this.context = context;
        this.window = context.getFrame();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        closeButton.addActionListener(e -> dispose());
    }

    /** Builds the window; subclasses add their buttons to buttonPanel after calling this. */
    protected void init() {
        ControlPanel controls = new ControlPanel();
        controls.add(new JLabel(Msg.get("ui.backupDirectory")));
        controls.add("tab hfill", backupDirectory);
        JButton browse = new JButton(Msg.get("ui.browse") + "...");
        browse.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser(backupDirectory.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                backupDirectory.setText(chooser.getSelectedFile().getAbsolutePath());
                // The chooser and Enter both save the directory and let subclasses reload.
                backupDirectoryChanged();
            }
        });
        backupDirectory.addActionListener(e -> backupDirectoryChanged());
        controls.add(browse);
        controls.add("br", includeLinkedFiles);
        // Called before the content is set, so subclasses can add to controls here.
        addAdditionalControls(controls);
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(controls, BorderLayout.NORTH);
        content.add(new JScrollPane(table), BorderLayout.CENTER);
        content.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(content);
    }

    /** Subclasses pack after building; the window is then centred on the main window. */
    @Override
    public void pack() {
        // Centring comes after pack so the final size is known.
        super.pack();
        setLocationRelativeTo(window);
    }

    /** Extra controls below the backup directory */
    protected void addAdditionalControls(ControlPanel controls) {
    }

    /** Remembers the directory; subclasses may reload */
    protected void backupDirectoryChanged() {
        prefs.put("backupDirectory", backupDirectory.getText());
    }

    protected List<AlbumProject> getSelectedProjects() {
        List<AlbumProject> selected = new ArrayList<>();
        for (int row : table.getSelectedRows()) {
            // The selected rows are view indexes; converting them keeps the right projects if the
            // table is sorted or filtered.
            selected.add(model.projects.get(table.convertRowIndexToModel(row)));
        }
        return selected;
    }

    /** Shows the new state of a project */
    protected void updateTable(AlbumProject ap) {
        // The directory text is saved here too, even if it was never confirmed with Enter or the
        // chooser.
        prefs.put("backupDirectory", backupDirectory.getText());
        SwingUtilities.invokeLater(() -> model.updated(ap));
    }
}
