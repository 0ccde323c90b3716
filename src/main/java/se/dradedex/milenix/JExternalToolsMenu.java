/*
 * Builds a menu with one item per script file accepted by ToolFileFilter from the configured
 * chained tools directory, sorted by name and each wrapped in an ActionTracker. Choosing an item
 * first pushes the UI state into the engine. It then runs the script on a daemon thread, with a
 * local scope holding the album explorer's current folder, root folder and first selected object.
 * Script errors, aborted operations and I/O failures are reported through a dialog or the status
 * bar.
 */
package se.dradedex.milenix;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.script.ScriptException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import se.dradedex.io.ChainedDirectory;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Scope;

class JExternalToolsMenu extends JMenu {

	private MileNixFrame ui;
	ChainedDirectory toolsDir;

	public JExternalToolsMenu(MileNixFrame ui) {
		this.ui = ui;
		init();
	}
	
	private void init() {
		toolsDir = Config.getConfig().chainedToolsDir;
		toolsDir.setSortFileList(true);
		rebuildMenu();
	}
	
	protected void rebuildMenu() {
		// Clears the old items first, so calling this again rebuilds the menu without duplicates.
		removeAll();
		
		File[] tools = toolsDir.listFiles(new ToolFileFilter());
		// Orders items by file name ignoring case, so "backup.js" comes before "Zip.js".
		Arrays.sort(tools, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));

        for (File f : tools) {
			this.add(new ActionTracker(new ToolAction(f)));
			// The item just added is the last menu component; it is fetched only to change its
			// font.
			JMenuItem mi = (JMenuItem) getMenuComponent(getMenuComponentCount() - 1);
			// Bold marks files whose parent directory equals the configured chained tools
			// directory.
			if(f.getParentFile().equals(Config.getConfig().chainedToolsDir))
				mi.setFont(getFont().deriveFont(Font.BOLD));
		}
	
	}


    /**
	 * Action for running a script file
	 */
	class ToolAction extends AbstractAction {

		/** the tool file to run */
		protected final File toolFile;

		public ToolAction(File toolFile) {
			super(IO.baseName(toolFile));
			this.toolFile = toolFile;
			putValue(Action.SHORT_DESCRIPTION, toolFile.getAbsolutePath());
		}

		public void actionPerformed(ActionEvent e) {
			try {
				ui.ui2Engine();
			} catch (BeanBinderException ex) {
				// A failed transfer is shown, but the script thread below still starts.
				Debug.showStackTraceDialog(JExternalToolsMenu.this, ex);
			}
			// The script runs off the event thread so the UI stays responsive; as a daemon thread
			// it does not keep the JVM alive.
			new Thread("ScriptingThread") {
				{
					setDaemon(true);
				}

				public void run() {
					try {
						ui.engine.init();
						if (toolFile.exists()) {
							ui.engine.init();
							Scope globals = ui.engine.globalVariables;
							// Locals are chained to the engine's globals, so the script sees the
							// global variables plus the three entries set here.
							Scope locals = new Scope(globals);
							locals.put("currentFolder", ui.albumExplorer.getCurrentFolder());
							locals.put("rootFolder", ui.albumExplorer.getRootFolder());
                            AlbumObject[] sel = ui.albumExplorer.explorer.getSelectedAlbumObjects();
							// Only the first selected object is passed, or null when nothing is
							// selected.
							locals.put("selected", sel.length > 0 ? sel[0] : null);
							ui.engine.processScript(toolFile, locals);
						}
					} catch (ScriptException ex) {
						Debug.showCopyableError(ui, ex, Msg.get("ui.scriptingError"));
					} catch (OperationAbortedException ex) {
						ui.statusBar.setText(Msg.get("ui.operationAborted"));
					} catch (IOException ex) {
						Debug.showStackTraceDialog(ui, ex);
					}
				}
			}.start();
		}
	}
}
