/*
 * A menu of recently used project files backed by a shared RecentProjectFiles list. It registers
 * as that list's listener and rebuilds all of its items whenever the list's structure changes or a
 * file is renamed. When there are files, the items are a clear-list entry guarded by a
 * confirmation dialog, followed by one entry per file, with the first three given shortcut keys.
 * Choosing a file moves focus off any text component and then passes the event to the registered
 * FileListMenuListeners on a later event-queue turn. The listener vector is copy-on-write, so
 * firing never sees a change made partway through.
 */
package se.dradedex.milenix;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** 
 * Menu used in the file-menu for choosing from the recent milenix-settings-files.
 */
@SuppressWarnings("serial")
public class JFileListMenu extends JMenu 
		implements ActionListener , RecentProjectFiles.Listener {

	/** Holds the event listeners. */
	private transient Vector<FileListMenuListener> fileListMenuListeners;

    /**
     * Holds the files this menu shows; the menu keeps no copy and reads the list on each rebuild.
     */
    private final RecentProjectFiles recentFiles;

	/** Create a menu containing items for the given list of recently used files */
	public JFileListMenu(RecentProjectFiles recentFiles) {
        this.recentFiles = recentFiles;
        recentFiles.addListener(this);
        rebuildMenu();
	}

    public List<File> getFiles() {
        return recentFiles.getFiles();
    }

    /**
     * Changes go to the shared list; this menu is only refreshed through the listener callbacks at
     * the end of the class.
     */
    public void replaceFile(File oldFile, File newFile) {
        recentFiles.replaceFile(oldFile, newFile);
    }

    public void addFile(File file) {
        recentFiles.addFile(file);
    }

	protected void rebuildMenu() {
		removeAll();
		List<File> files = recentFiles.getFiles();
		// The clear entry is added only when there is at least one file.
		if(files.size() > 0) {
			JMenuItem item = new JMenuItem("<< " + Msg.get("ui.clearList") + " >>"); //$NON-NLS-1$ //$NON-NLS-2$
			item.addActionListener(e -> {
                int answer = JOptionPane.showConfirmDialog(JFileListMenu.this, Msg.get("ui.clearList")); //$NON-NLS-1$
				// Only an explicit Yes clears the list; No, Cancel or closing the dialog leaves it
				// unchanged.
				if(answer == JOptionPane.YES_OPTION) {
                    recentFiles.clear();
				}
			});
			add(item);
		}
		int i = 0;
        for (File f : files) {
			String view = f.getAbsolutePath();
			// For the default settings file name the item shows the enclosing folder instead, so
			// ".../album/milenix-settings.jap" is listed as ".../album".
			if(f.getName().equals("milenix-settings.jap")) //$NON-NLS-1$
				view = f.getParentFile().getAbsolutePath();
			JMenuItem item = new JFileMenuItem(view, f);
			// VK_1 + i gives keys 1, 2 and 3 for the first three files, combined with the
			// platform's menu shortcut modifier.
			if(i < 3)
				item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1 + i,
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
			item.addActionListener(this);
			add(item);
			i++;
		}
	}

	public void actionPerformed(ActionEvent e) {
		/*
		 * Move focus out of a focused text component before notifying listeners,
		 * so that pending edits get committed.
		 */
		KeyboardFocusManager mgr = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		Component focusOwner = mgr.getFocusOwner();
		// Moving focus away from the text component lets it commit a pending edit before the
		// project changes.
		if (focusOwner instanceof JTextComponent)
			focusOwner.transferFocusUpCycle();
		// Deferring the notification lets the focus transfer finish before listeners run.
		SwingUtilities.invokeLater(() -> {
            fireFileSelected(e);
        });
	}

    /**
     * Replaces the vector with an edited clone instead of changing it in place, so a loop in
     * fireFileSelected keeps iterating the old vector.
     */
    public synchronized void removeFileListMenuListener(FileListMenuListener l) {
		if (fileListMenuListeners != null && fileListMenuListeners.contains(l)) {
			@SuppressWarnings("unchecked")
            Vector<FileListMenuListener> v = (Vector<FileListMenuListener>) fileListMenuListeners.clone();
			v.removeElement(l);
			fileListMenuListeners = v;
		}
	}

	/**
	 * The vector is created on first use; a listener that is already registered is not added
	 * twice.
	 */
	public synchronized void addFileListMenuListener(FileListMenuListener l) {
		@SuppressWarnings("unchecked")
        Vector<FileListMenuListener> v = fileListMenuListeners == null ? new Vector<>(2) : (Vector<FileListMenuListener>) fileListMenuListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			fileListMenuListeners = v;
		}
	}

	protected void fireFileSelected(ActionEvent e) {
		if (fileListMenuListeners != null) {
            // The for-each takes its iterator from the vector the field holds at this moment; add
            // or remove calls made during firing only take effect next time.
            for (FileListMenuListener l : fileListMenuListeners) {
                l.fileSelected(e);
            }
		}
	}

    /**
     * Any structural change rebuilds the whole menu rather than updating single items.
     */
    @Override
    public void structureChanged(RecentProjectFiles list) {
        rebuildMenu();
    }

    @Override
    public void projectFileRenamed(RecentProjectFiles list, File oldName, File newName) {
        rebuildMenu();
    }
}
