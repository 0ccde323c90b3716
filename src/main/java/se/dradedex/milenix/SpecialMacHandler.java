/*
 * Registers itself with the AWT Desktop for About, Open Files, Preferences, Quit and app-reopen
 * events, after setting Apple-specific system properties. Opened files go to a background thread
 * that waits until the application reports itself initialized, then on the event thread installs a
 * skin, installs a plugin or adds the files to the main frame. Quit requests from the platform are
 * always cancelled and exit goes through the application's own checks.
 */
package se.dradedex.milenix;

import java.awt.Desktop;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.AppReopenedEvent;
import java.awt.desktop.AppReopenedListener;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.io.File;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class SpecialMacHandler implements AboutHandler, OpenFilesHandler,
AppReopenedListener, PreferencesHandler, QuitHandler{

	public SpecialMacHandler() {
		setSystemProperties();
		// Without Desktop support only the system properties take effect and no handler is
		// registered.
		if (Desktop.isDesktopSupported()) {
			Desktop desktop = Desktop.getDesktop();
			desktop.addAppEventListener(this);
			desktop.setAboutHandler(this);
			desktop.setOpenFileHandler(this);
			desktop.setPreferencesHandler(this);
			desktop.setQuitHandler(this);
		}
	}

	private static void setSystemProperties() {
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		System.setProperty("com.apple.mrj.application.apple.menu.about.name", "mileNix");
		System.setProperty("apple.awt.application.name", "mileNix");
		System.setProperty("apple.awt.antialiasing", "on");
		System.setProperty("apple.awt.interpolation", "bilinear");
		System.setProperty("com.apple.eawt.CocoaComponent.CompatibilityMode", "false");
		System.setProperty("apple.awt.draggableWindowBackground", "false");
	}

	private void handleFileOpen(final List<File> files) {
		// A separate thread lets the desktop callback return at once while ensureGuiStarted polls.
		new Thread() {
			@Override
			public void run() {
				ensureGuiStarted();
				synchronized(MileNix.initializedOkMonitor) {
					SwingUtilities.invokeLater(()->{
						// Only the first file's extension decides: a .jaskin or .jaext first file
						// installs just that file and the others are ignored, while any other
						// first file adds the whole list.
						if (files.get(0).getName().endsWith(".jaskin")) {
							new SkinManager().installSkin(files.get(0));
						} else if (files.get(0).getName().endsWith(".jaext")) {
							PluginManager.installPlugin(files.get(0));
						} else {
							MileNixContext.getInstance().getFrame().addFiles(files);
						}
					});
				}
			}
		}.start();
	}

	private void ensureGuiStarted() {
		// Polls every 100 ms; an interrupt is printed and the wait goes on, so this returns only
		// once MileNix.initialized is true.
		while(!MileNix.initialized) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
  }

	public void handleAbout(AboutEvent ae) {
		MileNix.mainFrame.showAboutBox();
	}

	public void openFiles(OpenFilesEvent ofe) {
		handleFileOpen(ofe.getFiles());
	}
	
	/**
	 * Brings back a hidden or minimized main window; before the main frame exists it does nothing.
	 */
	@Override
	public void appReopened(AppReopenedEvent event) {
		JFrame f = MileNix.mainFrame;
		if (f == null) return;
		if (!f.isVisible()) {
			f.setVisible(true);
		}
		if (f.getExtendedState() == JFrame.ICONIFIED) {
			f.setExtendedState(JFrame.NORMAL);
		}
	}

	public void handlePreferences(PreferencesEvent pe) {
		MileNix.mainFrame.actions.showPreferencesWindowAction.actionPerformed(null);
	}

	/**
	 * The platform quit is cancelled first; the VM exits here only when no main frame is visible
	 * and PluginManager.onExit() agrees, which is called only in that case; otherwise the frame's
	 * doExit handles the exit.
	 */
	public void handleQuitRequestWith(QuitEvent qe, QuitResponse qr) {
		qr.cancelQuit();
		if ((MileNix.mainFrame == null || !MileNix.mainFrame.isVisible()) && PluginManager.onExit()) {
			System.exit(0);
		}
		if (MileNix.mainFrame != null) {
			MileNix.mainFrame.doExit();
		}
	}

}
