/*
 * Collects a name, description, tags and parent folder for a new album project, then creates the
 * folder, has the owning MileNixFrame initialize it, writes the description and tags onto the
 * project's root object, saves a settings file and optionally adds files handed in earlier through
 * setFiles. The OK action is enabled only while the trimmed name is non-blank; fixUIDisabling
 * keeps that true at construction, after setAlbumName and after each key release. An existing
 * non-empty folder is not reused; the user is offered to open it as a project instead. The owner
 * is cast to MileNixFrame in several places, so it must be one.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.DirectoryChooser;
import se.dradedex.component.MileNixTagsField;
import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.Debug;

/*
 * Displays a dialog for entering name and location of a new project.
 */
@SuppressWarnings("serial")
public class JNewProjectDialog extends JSmartDialog {

    /** Action for change default project options */
    private final Action changeDefaultsAction = new AbstractAction(Msg.get("ui.changeDefaults")) {
	{
	    // Runs in the anonymous class's instance initializer, so the tooltip is in place before
	    // the link label that wraps this action is built.
	    putValue(Action.SHORT_DESCRIPTION, Msg.get("ui.changeDefaultsToolTip"));
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
	    setVisible(false);
	    // Switch to preferences
	    final MileNixFrame window = (MileNixFrame) getOwner();
	    // Requires the owner to be a MileNixFrame. This dialog is hidden first, then preferences
	    // open on the projects tab.
	    window.show(window.preferencesWindow);
	    window.preferencesWindow.tabs.setSelectedComponent(window.preferencesWindow.projects);
	}
    };

    private JLabel albumNameLabel = new JLabel(Msg.get("newproject.albumNameLabel"));
    private JSmartTextField albumName = new JSmartTextField(20);

    private JLabel albumTagsLabel = new JLabel(Msg.get("edit.albumTags"));
    private MileNixTagsField albumTags = new MileNixTagsField(20);

    private JLabel albumDescriptionLabel = new JLabel(Msg.get("edit.albumDescription"));
    private JTextArea albumDescription = new JSmartTextArea(3, 20).spelling().setAllowHTMLEditing(true).setFullHTMLEditing(true);

    private JLabel albumLocationLabel = new JLabel(Msg.get("newproject.albumLocationLabel"));
    private JTextField albumLocation = new JTextField(20);
    private JButton browseButton = new JButton(Icons.small("open-folder"));
    /**
     * The chooser is parented to this dialog, so its open dialog is centered on and modal to it.
     */
    private DirectoryChooser albumLocationChooser = ChooserFactory.createDirectoryChooser(this);

    private JLinkLabel changeDefaultLink = new JLinkLabel(changeDefaultsAction);

    /**
     * Set only by setFiles. A null or empty list means nothing is added after the project is
     * created; otherwise the list and dropAction are passed unchanged to handleFileAdd.
     */
    private List files;
    private int dropAction;

    Action okAction;
    Action cancelAction;
    /**
     * Set only by cancelAction, so closing through OK or the open-existing path leaves it false.
     */
    private boolean isCancelled;

    public JNewProjectDialog(final Frame parent) {
	super(parent, Msg.get("newproject.title"), true);
	initComponents();
	Tracer.getInstance().trace("new project dialog presented");
    }

    /**
     * setText does not fire the key listener that normally re-checks the name, so the OK state is
     * refreshed here by hand.
     */
    public void setAlbumName(final String albumName) {
	this.albumName.setText(albumName);
	fixUIDisabling();
    }

    public void setFiles(final List files, final int dropAction) {
	this.files = files;
	this.dropAction = dropAction;
    }

    private File getProjectDirectory() {
	// The location text is used as typed, while the name is trimmed. Example: location
	// "/home/u/MyAlbums" and name " Trip " give /home/u/MyAlbums/Trip.
	return new File(albumLocation.getText() + File.separator + albumName.getText().trim()).getAbsoluteFile();
    }

    private void initComponents() {
	setResizable(false);

	// Set tool tips
	albumTagsLabel.setToolTipText(Msg.get("edit.albumTagsToolTip"));

	// Set default location for album project to MyAlbums
	File myAlbums = new File(Config.getConfig().getMyAlbumsLocation());
	// Both the chooser and the text field start at the configured album location; the browse
	// button later re-seeds the chooser from whatever is typed in the field.
	albumLocationChooser.setCurrentDirectory(myAlbums);
	albumLocation.setText(myAlbums.getAbsolutePath());

	okAction = new AbstractAction(Msg.get("ok")) {
	    @Override
	    public void actionPerformed(final ActionEvent e) {
		try {
		    File projectDirectory = getProjectDirectory();
		    // The result of mkdirs is not checked here; whether the folder now exists is tested
		    // further down through listFiles.
		    if (!projectDirectory.exists()) {
			projectDirectory.mkdirs();
		    } else {
			// Directory exists, ask whether directory should be
			// opened as Album Project instead
			if (projectDirectory.listFiles() == null || projectDirectory.listFiles().length <= 0) {
			    // Empty directory, proceed...
			} else {
			    // Passing an array as the message stacks both strings as separate lines in the
			    // confirm dialog.
			    int result = JOptionPane.showConfirmDialog(
				    JNewProjectDialog.this,
				    new Object[] { Msg.get("newProject.projectAlreadyExistsError", albumName.getText().trim()), Msg.get("ui.OpenProjectQuestion") },
				    Msg.get("newproject.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			    // On Yes the dialog is closed first and the folder is handed to addFiles as a
			    // one-element list. On either answer the method returns, so no new project is
			    // created over a non-empty folder.
			    if (result == JOptionPane.YES_OPTION) {
				// Open project directory and switch to it
				setVisible(false);
				dispose();
				List<File> files = new ArrayList<File>();
				files.add(projectDirectory);
				((MileNixFrame) getOwner()).addFiles(files);
			    }
			    return;
			}
		    }
		    // Initialize the project folder after creating it
		    if (projectDirectory.listFiles() != null) {
			setVisible(false);
			dispose();
			((MileNixFrame) getOwner()).initProject(getProjectDirectory());
			// Set properties from dialog
			AlbumObject root = ((MileNixFrame) getOwner()).albumExplorer.getRootFolder();
			// A failure while storing the description or tags is only logged; the project settings
			// file is still saved and pending files are still added.
			try {
			    root.setComment(albumDescription.getText());
			    AlbumObjectProperties props = root.getProperties();
			    props.put("tags", albumTags.getText());
			    props.save();
			} catch (IOException ex) {
			    // Log and proceed
			    ex.printStackTrace(System.err);
			}
			// Save project file
			((MileNixFrame) getOwner()).saveProject(new File(getProjectDirectory(), "milenix-settings.jap"));

			// Pending files are added through the static main frame's explorer rather than through
			// the owner, once the new project is the current one.
			if (files != null && files.size() > 0) {
			    MileNix.mainFrame.albumExplorer.explorer.handleFileAdd(files, dropAction, true);
			}
		    } else {
			// Caught just below and shown as a friendly error; the dialog stays open so the user
			// can change the name or location.
			throw new IOException("Can't create directory " + projectDirectory.getName());
		    }
		} catch (IOException ex) {
		    Debug.showFriendlyErrorDialog(JNewProjectDialog.this, ex);
		}
	    }
	};

	cancelAction = new AbstractAction(Msg.get("cancel")) {
	    @Override
	    public void actionPerformed(final ActionEvent e) {
		// isCancelled is set after dispose, so a caller that reads it once the modal dialog has
		// closed sees true.
		setVisible(false);
		dispose();
		isCancelled = true;
	    }
	};

	// The key listener is attached to the text field component itself, so replacing its document
	// just below does not detach it.
	initEventListeners();

	// Perform last settings
	albumName.setDocument(new FileNameDocument());
	albumName.spelling();

	albumNameLabel.setLabelFor(albumName);

	albumTagsLabel.setLabelFor(albumTags);

	albumDescriptionLabel.setLabelFor(albumDescription);

	albumLocationLabel.setLabelFor(albumLocation);

	// Fix tab key for TextArea
	albumDescription.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
	albumDescription.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
	albumDescription.setLineWrap(true);
	albumDescription.setWrapStyleWord(true);

	// Initiate GUI layout
	getContentPane().setLayout(new BorderLayout());
	JPanel content = new JPanel();

	content.setLayout(new BorderLayout());
	content.setBorder(BorderFactory.createEmptyBorder(10, 6, 4, 6));

	// Placing the icon at the leading edge keeps it on the left in left-to-right locales and on
	// the right otherwise.
	content.add(new JLabel(Icons.get("new_album")), "Before");

	ControlPanel rightPanel = new ControlPanel();
	rightPanel.add(albumNameLabel);
	rightPanel.add("br", albumName);

	rightPanel.add("p", albumDescriptionLabel);
	rightPanel.add("br hfill", new JScrollPane(albumDescription));

	rightPanel.add("p", albumTagsLabel);
	rightPanel.add("br hfill", albumTags);

	content.add(rightPanel, "Center");

	JPanel moreContent = new JPanel(new RiverLayout());
	JCollapsiblePanel cp = new JCollapsiblePanel(Msg.get("ui.more"), moreContent);
	// The dialog is not resizable, so re-packing on each expand or collapse is what makes room
	// for, or removes, the extra location fields.
	cp.addPropertyChangeListener("expanded", event -> pack());
	cp.setBackground(Color.yellow);

	moreContent.setLayout(new RiverLayout());
	moreContent.add(albumLocationLabel);
	moreContent.add("br hfill", albumLocation);
	moreContent.add(browseButton);

	moreContent.add("br", changeDefaultLink);

	content.add(cp, "South");
	getContentPane().add(content, "Center");

	registerActions(okAction, cancelAction);

	// With the name still empty at this point, the dialog opens with OK disabled.
	fixUIDisabling();
    }

    /** Returns true if dialog is canceled */
    public boolean isCancelled() {
	return isCancelled;
    }

    private void fixUIDisabling() {
	okAction.setEnabled(albumName.getText().trim().length() > 0);
    }

    private void initEventListeners() {

	// keyReleased is used because by then the keystroke has already changed the text, so the check
	// sees the new name.
	albumName.addKeyListener(new KeyAdapter() {
	    @Override
	    public void keyReleased(final KeyEvent e) {
		fixUIDisabling();
	    }
	});

	browseButton.addActionListener(evt -> {
	    // The chooser starts from the typed location, so manual edits in the field are respected;
	    // on cancel the field is left unchanged.
	    albumLocationChooser.setCurrentDirectory(new File(albumLocation.getText()));
	    if (albumLocationChooser.showOpenDialog(JNewProjectDialog.this) == JFileChooser.APPROVE_OPTION) {
		albumLocation.setText(albumLocationChooser.getSelectedFile().getAbsolutePath());
	    }
	});
    }
}
