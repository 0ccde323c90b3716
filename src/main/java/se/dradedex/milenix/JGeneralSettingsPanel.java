/*
 * Builds the settings panel that edits the current album object's title, description and tags,
 * sets the image and output directory paths, and shows the collaborative album actions.
 * setAlbumObject copies values from the album object into the fields and registers a listener so
 * later comment or property changes refresh them. Focus-lost handlers write edits back through
 * getAlbumObject. The two path fields share directoryErrorShown with checkDirectories, which warns
 * once when both paths resolve to the same directory. Chooser buttons, file drops and key releases
 * notify the owning window through parent.parent.directorySelected.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.DirectoryChooser;
import se.dradedex.component.MileNixTagsField;
import se.dradedex.component.JBackgroundTextField;
import se.dradedex.component.JFilePathField;
import se.dradedex.component.JMenuButton;
import se.dradedex.component.JSmartSyntaxTextArea;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.StateMonitor;
import se.dradedex.dnd.JFileDropPanel;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Platform;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.Title;
import se.dradedex.util.annotations.ToolTipText;

/**
 * General settings panel to be displayed in the settings window.
 */
public class JGeneralSettingsPanel extends ControlPanel {
    /**
     * The settings window.
     */
    private JSettingsWindow parent;

    /**
     * The currently displayed album object.
     */
    private AlbumObject root;

    /**
     * Panel that enables or disables everything within it.
     */
    ControlPanel upperPanel = new ControlPanel(new RiverLayout(0, 0));

    @Text("edit.albumThumbnail")
    JLabel albumThumbnailLabel = new JLabel();
    JThumbnailChooser albumThumbnail = new JThumbnailChooser();

    @Text("edit.albumTitle")
    JLabel albumTitleLabel = new JLabel();

    @ToolTipText("edit.titleToolTip")
    JBackgroundTextField albumTitle = new JBackgroundTextField(20);

    @Text("edit.albumDescription")
    JLabel albumDescriptionLabel = new JLabel();

    JSmartSyntaxTextArea albumDescription = new JSmartSyntaxTextArea(4, 20).setFullHTMLEditing(true).spelling();

    @Text("edit.albumTags")
    @ToolTipText("edit.albumTagsToolTip")
    JLabel albumTagsLabel = new JLabel();
    MileNixTagsField albumTags = new MileNixTagsField(20);

    @Text("ui.imageDirectoryLabel")
    @ToolTipText("ui.imageDirectoryToolTip")
    JLabel directoryLabel = new JLabel();
    public JSmartTextField directory = new JSmartTextField(30);

    @ToolTipText("ui.chooseDirectoryToolTip")
    JButton chooseDirectoryButton = new JButton();

    @Text("ui.outputDirectory")
    @ToolTipText("ui.outputDirectoryToolTip")
    JLabel outputDirectoryLabel = new JLabel();
    @ToolTipText("ui.outputDirectoryToolTip")
    JFilePathField outputDirectory = new JFilePathField(30);

    @ToolTipText("ui.outputDirectoryToolTip")
    JButton chooseOutputDirectoryButton = new JButton();

    JFileDropPanel imageDirectoryPanel = new JFileDropPanel();
    JFileDropPanel outputDirectoryPanel = new JFileDropPanel();

    /**
     * Chooses directories.
     */
    DirectoryChooser directoryChooser;

    /**
     * Chooses directories.
     */
    DirectoryChooser outputDirectoryChooser;

    /**
     * Set once the same-directory warning has been shown, so repeated Enter presses or focus
     * losses do not show it again. The onChange handlers of both path fields clear it, so an
     * edited path can warn again.
     */
    boolean directoryErrorShown = false;

    @Text("share.url")
    JLabel albumAddressLabel = new JLabel();

    JBackgroundTextField albumAddress = new JBackgroundTextField(30);

    @Title("ui.collaborativeAlbum")
    ControlPanel collaborativePanel = new ControlPanel();

    private JButton attachDetachButton;
    private JButton fetchNewObjectsButton;

    @Text("ui.invite")
    @Icon("20x20/collaborative-invite.svg")
    private JMenuButton inviteButton = new JMenuButton();
    private final JLabel invitePrompt = new JLabel(Msg.get("ui.attachInboxToolTip"));
    private PropertyChangeListener changeListener;  // Updates the fields when the album object's comment or properties change.

    /**
     * Creates a new general settings panel.
     *
     * @param parent the parent settings window.
     */
    public JGeneralSettingsPanel(JSettingsWindow parent) {
        // Must be assigned before init runs, because init reads the shared actions and the
        // preferences window through parent.parent.
        this.parent = parent;
        init();
    }

    /**
     * Gets the currently displayed album object.
     *
     * @return the currently displayed album object.
     */
    public AlbumObject getAlbumObject() {
        // Reads the object from the thumbnail chooser rather than from the root field.
        // setAlbumObject gives the same object to both, so they agree after each call.
        return albumThumbnail.getAlbumObject();
    }

    /**
     * Sets the currently displayed album object.
     *
     * @param root the new album object.
     */
    public void setAlbumObject(AlbumObject root) {
        // Only the field is cleared here; the listener set up below is stored again only when the
        // new root is usable.
        changeListener = null;
        albumThumbnail.setAlbumObject(root);
        this.root = root;
        // A root is usable only when it is non-null and getChildren(false) returns non-null.
        // Otherwise the upper panel is disabled and every album field is emptied in the else
        // branch.
        boolean okRoot = (root != null) && (root.getChildren(false) != null);
        upperPanel.setEnabled(okRoot);
        if (okRoot) {
            // An absent albumURL property becomes an empty string. The title field gets the
            // object's name as background text and the stored title property as initial text, so
            // the two can differ.
            albumAddress.setBackgroundText(root.getProperties().get("albumURL", ""));
            albumTitle.setBackgroundText(root.getName());
            albumTitle.setInitialText((String) root.getProperties().get("title"));
            albumTags.setInitialText((String) root.getProperties().get("tags"));
            albumDescription.setInitialText(root.getComment());
            // Reacts only to the "comment" and "properties" property names. A comment change
            // reloads the description; a properties change reloads the title, tags and address.
            // Title and tags are read through getAlbumObject, while the address is read from the
            // root captured here.
            changeListener = evt -> {
                if (evt.getPropertyName().equals("comment")) {
                    albumDescription.setText(getAlbumObject().getComment());
                    albumDescription.repaint();
                } else if (evt.getPropertyName().equals("properties")) {
                    albumTitle.setText((String) getAlbumObject().getProperties().get("title"));
                    albumTags.setText((String) getAlbumObject().getProperties().get("tags"));
                    albumAddress.setBackgroundText(root.getProperties().get("albumURL", ""));
                }
            };
            root.addPropertyChangeListener(changeListener);

        } else {
            albumTitle.setInitialText("");
            albumTitle.setBackgroundText("");
            albumTags.setInitialText("");
            albumDescription.setInitialText("");
            albumAddress.setBackgroundText("");
        }
    }

    /**
     * Builds both paths from the current field texts and compares their absolute forms. For
     * example, with image directory "/photos" and output "/photos", the paths match and the
     * warning appears once until either field changes.
     */
    private void checkDirectories() {
        File dir = new File(directory.getText());
        File f = new File(outputDirectory.getText());
        // A relative output path counts as relative to the image directory, the same base the
        // popup action and the output chooser button use.
        if (!f.isAbsolute()) {
            f = IO.resolvePath(dir, outputDirectory.getText());
        }
        if (!directoryErrorShown && (dir.getAbsolutePath().equals(f.getAbsolutePath()))) {
            directoryErrorShown = true;
            JOptionPane.showMessageDialog(this, Msg.get("error.directory"), Msg.get("error.message"), JOptionPane.WARNING_MESSAGE);
        }
    }

    private void init() {
        Msg.maintainTranslated(this);

        albumTitle.spelling();
        albumTags.spelling();
        // Uses two separate choosers, so each one remembers its own current directory between
        // dialogs.
        directoryChooser = ChooserFactory.createDirectoryChooser(parent);
        outputDirectoryChooser = ChooserFactory.createDirectoryChooser(parent);

        // The buttons wrap the main window's shared actions, so their labels and enabled state
        // follow those actions.
        attachDetachButton = new JButton(parent.parent.actions.attachDetachAction);
        fetchNewObjectsButton = new JButton(parent.parent.actions.fetchNewObjectsAction);

        inviteButton.add(parent.parent.actions.inviteEmailAction);
        inviteButton.add(parent.parent.actions.inviteQRAction);
        // Keeps the prompt in step with the email invite action. When the action is enabled, the
        // prompt shows the attached email and the current root's name; otherwise it shows the
        // tooltip text. The root is read when the event arrives, not when the listener is added.
        parent.parent.actions.inviteEmailAction.addPropertyChangeListener(evt -> {
            if (((AbstractAction) evt.getSource()).isEnabled()) {
                invitePrompt.setText(Msg.get("ui.attachInboxConfirmation", parent.parent.actions.getAttachedEmail(), root.getName()));
            } else {
                invitePrompt.setText(Msg.get("ui.attachInboxToolTip"));
            }
        });
        // Makes the prompt one point smaller than its default font.
        invitePrompt.setFont(invitePrompt.getFont().deriveFont(invitePrompt.getFont().getSize2D() - 1f));

        setLayout(new RiverLayout());
        if (Platform.isMac()) {
            // Put some indent on the sides.

            setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        }
        // Passing null makes the text area inherit its focus traversal keys from its parent, so
        // Tab moves focus out of the description instead of staying inside the text.
        albumDescription.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        albumDescription.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
        albumDescription.setLineWrap(true);
        albumDescription.setWrapStyleWord(true);

        // Saves the title when the field loses focus; an IOException from setTitle is shown in a
        // friendly error dialog.
        albumTitle.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                try {
                    getAlbumObject().setTitle(albumTitle.getText());
                } catch (IOException ex) {
                    Debug.showFriendlyErrorDialog(JGeneralSettingsPanel.this, ex);
                }
            }
        });
        // Puts the tag text into the album properties and stores them at once, so each focus loss
        // writes to storage.
        albumTags.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                AlbumObjectProperties props = getAlbumObject().getProperties();
                props.put("tags", albumTags.getText());
                try {
                    props.store();
                } catch (IOException ex) {
                    Debug.showFriendlyErrorDialog(JGeneralSettingsPanel.this, ex);
                }
            }
        });

        // Writes the description back on focus loss; an IOException from setComment is caught and
        // not reported.
        albumDescription.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                try {
                    getAlbumObject().setComment(albumDescription.getText());
                } catch (IOException ignored) {
                }
            }
        });

        // The thumbnail column is top-aligned on the left and the text fields fill the remaining
        // width on the right. Both sit in upperPanel, which setAlbumObject enables or disables as
        // one unit.
        ControlPanel leftPanel = new ControlPanel();
        leftPanel.add(albumThumbnailLabel);
        leftPanel.add("br", albumThumbnail);
        upperPanel.add("vtop", leftPanel);

        ControlPanel rightPanel = new ControlPanel();
        rightPanel.add(albumTitleLabel);
        rightPanel.add("br hfill", albumTitle);
        rightPanel.add("p", albumDescriptionLabel);
        rightPanel.add("br hfill", new JScrollPane(albumDescription));
        rightPanel.add("p", albumTagsLabel);
        rightPanel.add("br hfill", albumTags);
        upperPanel.add("hfill", rightPanel);

        add("hfill", upperPanel);

        JCheckBox editFolderSettings = new JCheckBox(Msg.get("ui.editFolderSettings"), true);
        ControlPanel directoriesPanel = new ControlPanel();
        // When the checkbox changes, both path fields become editable or read-only and the two
        // chooser buttons are enabled or disabled to match.
        new StateMonitor() {
            @Override
            public void onChange() {
                directory.setEditable(editFolderSettings.isSelected());
                outputDirectory.setEditable(editFolderSettings.isSelected());
                enable(editFolderSettings.isSelected(), chooseDirectoryButton, chooseOutputDirectoryButton);
            }
        }.add(editFolderSettings);

        directoriesPanel.add("label", directoryLabel);
        directoriesPanel.add("tab hfill", directory);
        directoriesPanel.add(chooseDirectoryButton);
        directoriesPanel.add("br label", outputDirectoryLabel);
        directoriesPanel.add("tab hfill", outputDirectory);
        directoriesPanel.add(chooseOutputDirectoryButton);
        directoriesPanel.add("br label", albumAddressLabel);
        directoriesPanel.add("tab hfill", albumAddress);

        // A user toggle is copied to the preferences window's checkbox and saved there. The
        // setSelected call below fires no ActionEvent, so restoring the saved state does not
        // trigger a save.
        editFolderSettings.addActionListener(e -> {
            parent.parent.preferencesWindow.expandedFolderSettings.setSelected(((JCheckBox) e.getSource()).isSelected());
            parent.parent.preferencesWindow.savePreferences();
        });
        editFolderSettings.setSelected(parent.parent.preferencesWindow.expandedFolderSettings.isSelected());

        // Opens the image directory in the platform file manager; a failure shows an error dialog.
        Action showDirectoryInFileSystemAction = new AbstractAction(Msg.get("edit.showInFilesystem"), Icons.small("open-folder")) {
            public void actionPerformed(ActionEvent e) {
                try {
                    File dest = new File(directory.getText());
                    BrowserLauncher.openLocal(dest);
                } catch (IOException ex) {
                    Debug.showErrorDialog(JGeneralSettingsPanel.this, ex);
                }
            }
        };
        // Index 0 puts the entry at the top of the field's existing popup menu, with a separator
        // below it at index 1.
        directory.getPopupMenu().insert(showDirectoryInFileSystemAction, 0);
        directory.getPopupMenu().insert(new JSeparator(), 1);

        // Both Enter and focus loss run the same-directory check.
        directory.addActionListener(e -> checkDirectories());
        directory.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                checkDirectories();
            }
        });
        // Any text change resets the warning and passes the new image directory to the output
        // field as its parent file.
        directory.onChange(de -> {
            directoryErrorShown = false;
            outputDirectory.setParentFile(new File(directory.getText()));
        });

        // A relative output path is joined to the image directory, so image directory "/photos"
        // and output "album" open "/photos/album".
        Action showOutputDirectoryInFileSystemAction = new AbstractAction(Msg.get("edit.showInFilesystem"), Icons.small("open-folder")) {
            public void actionPerformed(ActionEvent e) {
                try {
                    File dest = new File(outputDirectory.getText());
                    if (!dest.isAbsolute()) {
                        dest = new File(directory.getText(), outputDirectory.getText());
                    }
                    BrowserLauncher.openLocal(dest);
                } catch (IOException ex) {
                    Debug.showErrorDialog(JGeneralSettingsPanel.this, ex);
                }
            }
        };
        outputDirectory.getPopupMenu().insert(showOutputDirectoryInFileSystemAction, 0);
        outputDirectory.getPopupMenu().insert(new JSeparator(), 1);

        outputDirectory.addActionListener(e -> checkDirectories());
        outputDirectory.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                checkDirectories();
            }
        });
        // Only resets the warning; unlike the image field, the output field updates nothing else
        // here.
        outputDirectory.onChange(de -> directoryErrorShown = false);

        directoryLabel.setLabelFor(directory);
        // Starts the chooser at the typed path only when it names an existing directory. When the
        // field is empty, it starts at the my.pictures.path system property if that is set. On
        // approval the field is filled, the window is notified, the image directory is rescanned
        // and the paths are checked, in that order.
        chooseDirectoryButton.addActionListener(e -> {
            String dir = directory.getText();
            if (dir.length() > 0) {
                File d = new File(dir);
                if (d.isDirectory()) {
                    directoryChooser.setCurrentDirectory(d);
                }
            } else {
                String myPicturesPath = System.getProperty("my.pictures.path");
                if (myPicturesPath != null) {
                    File myPicturesDir = new File(myPicturesPath);
                    directoryChooser.setCurrentDirectory(myPicturesDir);
                }
            }
            int returnVal = directoryChooser.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                directory.setText(directoryChooser.getSelectedFile().getAbsolutePath());
                parent.parent.directorySelected();
                parent.parent.scanImageDirectory();
                checkDirectories();
            }
        });
        // Every key release in either path field notifies the window, so it reacts while the user
        // types, not only after a chooser dialog.
        KeyAdapter ka = new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                parent.parent.directorySelected();
            }
        };
        directory.addKeyListener(ka);
        outputDirectory.addKeyListener(ka);
        directoryChooser.setDialogTitle(Msg.get("ui.chooseDirectoryToolTip"));
        outputDirectoryChooser.setDialogTitle(Msg.get("ui.chooseDirectoryToolTip"));
        chooseDirectoryButton.setMargin(new Insets(3, 3, 3, 3));
        chooseDirectoryButton.setIcon(Icons.small("open-folder"));

        outputDirectoryPanel.addComponent(outputDirectory);
        outputDirectoryPanel.addComponent(outputDirectoryPanel);
        // Registering the field with the drop panel lets directories be dropped onto the image
        // path field.
        imageDirectoryPanel.addComponent(directory);

        // Only directories are accepted; any other dropped file is ignored without a message. This
        // handler sets the text but does not call directorySelected itself.
        imageDirectoryPanel.addFileDropListener(e -> {
            File droppedFile = e.getFirstFile();
            if (droppedFile.isDirectory()) {
                directory.setText(e.getFirstFile().getAbsolutePath());
            }
        });

        // A dropped directory fills the output field and notifies the window; any other file
        // triggers an error message box instead.
        outputDirectoryPanel.addFileDropListener(e -> {
            if (e.getFirstFile().isDirectory()) {
                outputDirectory.setText(e.getFirstFile().getAbsolutePath());
                parent.parent.directorySelected();
            } else {
                parent.parent.messageBox(Msg.get("ui.filesDroppedError2"));
            }
        });

        outputDirectoryPanel.setLayout(new RiverLayout());
        outputDirectoryLabel.setLabelFor(outputDirectory);
        chooseOutputDirectoryButton.setMargin(new Insets(3, 3, 3, 3));
        chooseOutputDirectoryButton.setIcon(Icons.small("open-folder"));
        // Starts the chooser at the current output path, resolving a relative path against the
        // image directory. An empty field leaves the chooser where it was. On approval the field
        // is filled, the window is notified and the paths are checked.
        chooseOutputDirectoryButton.addActionListener(e -> {
            if (outputDirectory.getText().length() > 0) {
                File dir = new File(outputDirectory.getText());
                if (!dir.isAbsolute()) {
                    dir = new File(directory.getText(), outputDirectory.getText());
                }
                outputDirectoryChooser.setCurrentDirectory(dir);
            }
            int returnVal = outputDirectoryChooser.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                outputDirectory.setText(outputDirectoryChooser.getSelectedFile().getAbsolutePath());
                parent.parent.directorySelected();
                checkDirectories();
            }
        });

        // The checkbox starts a new paragraph, and the directory rows follow on the next line at
        // full width.
        add("p", editFolderSettings);
        add("br hfill", directoriesPanel);

        // The attach/detach button, invite menu and fetch button share one row, with the invite
        // prompt on its own line beneath them.
        collaborativePanel.add(attachDetachButton);
        collaborativePanel.add(inviteButton);
        collaborativePanel.add(fetchNewObjectsButton);
        collaborativePanel.add("br", invitePrompt);

        add("br", collaborativePanel);
    }
}
