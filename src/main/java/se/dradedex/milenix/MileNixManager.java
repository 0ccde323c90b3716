package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTree;

/**
 * The album projects known to the explorer, and the current one. The current project is shown in a
 * label above the folder tree (its root); clicking the label selects the tree root. Fires
 * "projectAdded", "projectRemoved" (new value: the project) and "currentProject".
 */
public class MileNixManager {

    private final MileNixContext context;
    private final JTree tree;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final List<AlbumProject> projects = new ArrayList<>();
    private AlbumProject currentProject;
    private final JLabel albumRoot = new JLabel();
    /** The projects in the chosen order; clicking one loads it */
    private final DefaultListModel<AlbumProject> listModel = new DefaultListModel<>();
    final JList<AlbumProject> projectList = new JList<>(listModel);
    private final JPanel rootPanel = new JPanel(new BorderLayout());
    private Config.ProjectOrdering ordering = Config.ProjectOrdering.projectsByUse;

    /** Shows facts about the current project */
    public final Action infoAction = new AbstractAction(Msg.get("ui.projectInfo")) {
        {
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            AlbumProject ap = currentProject;
            if (ap == null) {
                return;
            }
            File pf = ap.getProjectFile();
            StringBuilder sb = new StringBuilder("<html>");
            sb.append("<b>").append(ap.getName()).append("</b><br>");
            if (pf != null) {
                sb.append(Msg.get("ui.projectFile")).append(": ").append(pf.getAbsolutePath()).append("<br>");
            }
            AlbumObject root = ap.getRootFolder();
            if (root != null) {
                sb.append(Msg.get("ui.imageDirectory")).append(": ").append(root.getFile().getAbsolutePath()).append("<br>");
            }
            if (ap.getLastModified() > 0) {
                sb.append(Msg.get("ui.lastModified")).append(": ")
                        .append(DateFormat.getDateTimeInstance().format(new Date(ap.getLastModified())));
            }
            JOptionPane.showMessageDialog(context.getFrame(), sb.toString(), Msg.get("ui.projectInfo"), JOptionPane.INFORMATION_MESSAGE);
        }
    };

    public MileNixManager(MileNixContext context, JTree tree) {
        this.context = context;
        this.tree = tree;
        // The project the frame has just loaded becomes the current one, for the engine too. A new
        // project's file is chosen before its folder is shown (rootFolder) and written on its first save.
        java.beans.PropertyChangeListener follow = e -> {
            File f = context.getFrame().projectChooser.getSelectedFile();
            AlbumObject root = context.getFrame().albumExplorer.getRootFolder();
            if (f != null && (f.exists() || root != null && root.getFile().getAbsoluteFile().equals(f.getAbsoluteFile().getParentFile()))) {
                AlbumProject ap = getProjects().stream().filter(p -> f.equals(p.getProjectFile())).findFirst()
                        .orElseGet(() -> new AlbumProject(f, root));
                setCurrentProject(ap);
                context.getEngine().setCurrentProject(ap);
            } else if (f == null && root != null && root.getFile().isDirectory()) {
                // A folder shown before it has a project file is current too (saving and publishing
                // need it); it is listed once saved
                AlbumProject ap = new AlbumProject(null, root);
                setCurrentProject(ap, false);
                context.getEngine().setCurrentProject(ap);
            }
        };
        context.getFrame().addPropertyChangeListener(MileNixFrame.PROJECT_LOADED_PROPERTY, follow);
        context.getFrame().addPropertyChangeListener(MileNixFrame.ROOT_FOLDER_PROPERTY, follow);
        albumRoot.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        albumRoot.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        albumRoot.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (tree.getRowCount() > 0) {
                    tree.setSelectionRow(0);
                }
            }
        });
        projectList.setCellRenderer((list, ap, index, selected, focused) -> new javax.swing.DefaultListCellRenderer()
                .getListCellRendererComponent(list, ap.getName(), index, selected, focused));
        projectList.setToolTipText(Msg.get("ui.openProjectMenu"));
        projectList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int i = projectList.locationToIndex(e.getPoint());
                if (i >= 0 && projectList.getCellBounds(i, i).contains(e.getPoint())) {
                    AlbumProject ap = listModel.get(i);
                    if (!ap.equals(currentProject) && ap.getProjectFile() != null) {
                        context.getFrame().loadProject(ap.getProjectFile());
                    }
                    projectList.setSelectedValue(currentProject, false);
                }
            }
        });
        rootPanel.add(projectList, BorderLayout.CENTER);
        rootPanel.add(albumRoot, BorderLayout.SOUTH);
    }

    /** The project list with the current project's label under it, above the folder tree */
    public JComponent getAlbumRootComponent() {
        return rootPanel;
    }

    private void refreshList() {
        List<AlbumProject> all = getProjects();
        MileNixUtilities.runOnAWT(() -> {
            listModel.clear();
            all.forEach(listModel::addElement);
            projectList.setSelectedValue(currentProject, false);
        });
    }

    /** Adds a project unless it is known already. */
    public synchronized void addAlbumProject(AlbumProject ap) {
        if (ap == null || projects.contains(ap)) {
            return;
        }
        projects.add(ap);
        sort();
        refreshList();
        pcs.firePropertyChange("projectAdded", null, ap);
    }

    public synchronized void removeAlbumProject(AlbumProject ap) {
        if (projects.remove(ap)) {
            refreshList();
            pcs.firePropertyChange("projectRemoved", null, ap);
        }
    }

    /** The projects in the chosen order */
    public synchronized List<AlbumProject> getProjects() {
        return new ArrayList<>(projects);
    }

    public AlbumProject getCurrentProject() {
        return currentProject;
    }

    /** Makes a project current, adding it if new. */
    public void setCurrentProject(AlbumProject ap) {
        setCurrentProject(ap, true);
    }

    private void setCurrentProject(AlbumProject ap, boolean listed) {
        AlbumProject old = currentProject;
        currentProject = ap;
        if (ap != null && listed) {
            addAlbumProject(ap);
            synchronized (this) {
                sort();
            }
        }
        refreshList();
        infoAction.setEnabled(ap != null);
        MileNixUtilities.runOnAWT(() -> {
            if (ap == null) {
                albumRoot.setText("");
                albumRoot.setIcon(null);
            } else {
                albumRoot.setText(ap.getName());
                albumRoot.setToolTipText(ap.getLongName());
                ap.forIcon((icon, done) -> MileNixUtilities.runOnAWT(() -> {
                    if (ap == currentProject) {
                        albumRoot.setIcon(icon);
                    }
                }));
            }
        });
        pcs.firePropertyChange("currentProject", old, ap);
    }

    /** Orders the projects: by use (most recently used first), by name or by reverse name. */
    public synchronized void orderBy(Config.ProjectOrdering ordering) {
        if (ordering != null) {
            this.ordering = ordering;
        }
        sort();
        refreshList();
    }

    private void sort() {
        Comparator<AlbumProject> byName = Comparator.comparing(ap -> ap.getName().toLowerCase());
        switch (ordering) {
            case projectsByName:
                projects.sort(byName);
                break;
            case projectsByReverseName:
                projects.sort(byName.reversed());
                break;
            default:
                List<File> recent = RecentProjectFiles.getInstance().getFiles();
                projects.sort(Comparator.comparingInt(ap -> {
                    int i = ap.getProjectFile() != null ? recent.indexOf(ap.getProjectFile()) : -1;
                    return i < 0 ? Integer.MAX_VALUE : i;
                }));
        }
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(property, l);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(property, l);
    }
}
