/*
 * Shows the current folder's absolute path in a read-only text field, with a parent-folder button
 * beside it. Double-clicking the path opens the folder in the operating system, or its
 * synchronized counterpart when Alt or Shift is held. A popup menu offers to show the folder and
 * to hide the bar.
 */
package se.dradedex.explorer;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import se.dradedex.component.JCleanToolBar;
import se.dradedex.component.JToolBarButton;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumSynchronizer;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * A component for displaying and manipulating the current folder.
 */
public class JAddressBar extends JPanel {

	/** The explorer-window using this address-bar. */
	private MileNixExplorer context;

	private JTextField address = new JTextField();

	private JPopupMenu menu = new JPopupMenu();

	/**
	 * Create an address-bar for the specified explorer-window.
	 * 
	 * @param context
	 *            the explorer-window to associate with
	 */
	public JAddressBar(MileNixExplorer context) {
		this.context = context;
		init();
	}

	/*
	 * Initialize element.
	 */
	private void init() {
		setLayout(new BorderLayout());
		address.setEditable(false);
		// The popup is checked on both press and release because platforms differ in which of the
		// two events is the popup trigger.
		address.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			}

			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					try {
						File targetDir = null;
						// Alt or Shift maps the current folder through AlbumSynchronizer instead
						// of using its own file; if the resulting directory does not exist, the
						// click only beeps.
						if (e.isAltDown() || e.isShiftDown()) {
							targetDir = new AlbumSynchronizer(context.parent.engine).translate(context.getCurrentFolder());
						} else {
							targetDir = context.getCurrentFolder().getFile();
						}
						if (!targetDir.exists()) {
							Toolkit.getDefaultToolkit().beep();
						} else {
							BrowserLauncher.openLocal(targetDir);
						}
					} catch (IOException ex) {
						Debug.showErrorDialog(context, ex);
					}
				}
			}
		});
		JCleanToolBar tb = new JCleanToolBar();
		tb.add(new JToolBarButton(context.parentFolderAction, false));
		add(tb, BorderLayout.WEST);
		add(address);
		// The menu actions are declared below, but their field initializers run before the
		// constructor body calls init, so they are already set here.
		menu.add(showInFilesystemAction);
		menu.add(closeAction);
	}

	/**
	 * Set the current folder
	 * 
	 * @param folder
	 *            the current folder
	 */
	public void setFolder(AlbumObject folder) {
		// A folder with an empty name shows a blank address instead of a path.
		if (folder.getName().length() > 0) {
			address.setText(folder.getFile().getAbsolutePath());
		} else {
			address.setText("");
		}
	}

	/*
	 * Actions
	 */

	/** Hide the address bar. */
	private Action closeAction = new AbstractAction(Msg.get("close")) {
		public void actionPerformed(ActionEvent e) {
			// Unchecks the window's address-bar menu item, then delegates to its address-bar
			// action with the same event.
			context.addressBarMenuItem.setSelected(false);
			context.addressBarAction.actionPerformed(e);
		}
	};

	/** Show the current folder in the operating system. */
	private Action showInFilesystemAction = new AbstractAction(Msg.get("edit.showInFilesystem")) {
		public void actionPerformed(ActionEvent e) {
			try {
				BrowserLauncher.openLocal(context.getCurrentFolder().getFile());
			} catch (IOException ex) {
				Debug.showErrorDialog(context, ex);
			}
		}
	};

}
