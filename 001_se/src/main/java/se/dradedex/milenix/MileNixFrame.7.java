package se.dradedex.milenix;
import java.beans.PropertyChangeListener;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import net.milenix.undo.UndoHandler;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JNotificationsButton;
import se.dradedex.component.JToolBarButton;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.MappedAction;
import se.dradedex.util.MenuAction;

public class MileNixFrame extends EasyJFrame implements MileNixWindow {

	public final UndoHandler undoHandler = UndoHandler.getInstance();
	public MileNixFrameActions actions = new MileNixFrameActions();
	public MileNixExplorer albumExplorer;


	/**
	 * Inner class: its field initializers read albumExplorer and actions, so both must be set
	 * before an instance is created, or construction fails with a NullPointerException.
	 */
	class MileNixFrameMenus {

		final JMenuBar mainMenuBar = new JMenuBar();
		final JMenu fileMenu = new JMenu();
		final JMenuItem fileMenuNewItem = new JMenuItem();
		final JMenuItem fileMenuProjectGalleryItem = new JMenuItem();
		final JMenuItem fileMenuOpenItem = new JMenuItem();
		final JFileListMenu fileMenuRecentFilesMenu = new JFileListMenu(RecentProjectFiles.getInstance());
		final JMenu importMenu = new JMenu();
		final JMenuItem importMenuImportPublishedAlbumItem = new JMenuItem(actions.importPublishedAlbum);
		final JMenuItem importMenuImportLocalAlbumItem = new JMenuItem(actions.importLocalAlbum);
		final JMenuItem importMenuImportSettingsItem = new JMenuItem();
		final JMenuItem importMenuImportPublishedSettingsItem = new JMenuItem();
		final JMenuItem importMenuImportDefaultSettingsItem = new JMenuItem();
		final JMenuItem fileMenuCloseItem = new JMenuItem(actions.closeProjectAction);
		final JMenuItem fileMenuSaveItem = new JMenuItem();
		final JMenuItem fileMenuSaveAsItem = new JMenuItem();
		final JMenuItem fileMenuSaveAsSkinDefaultItem = new JMenuItem();
		final JMenuItem fileMenuSaveAsDefaultItem = new JMenuItem();
		final JMenuItem fileMenuPrintItem = new JMenuItem(new MenuAction(albumExplorer.printAction));
		final JMenuItem fileMenuExitItem = new JMenuItem();
		final JMenu editMenu = new JMenu();
		final JMenu viewMenu = new JMenu();
		final JMenuItem viewMenuAddressBarItem = new JCheckBoxMenuItem(albumExplorer.addressBarAction);
		final JMenuItem viewMenuFilterBarItem = new JCheckBoxMenuItem(MappedAction.noIcon(albumExplorer.filterBarAction));
		final JMenuItem viewMenuFolderPropertiesItem = new JCheckBoxMenuItem(MappedAction.noIcon(albumExplorer.folderPropertiesAction));
		final JMenuItem viewMenuHideExcludedItem = new JCheckBoxMenuItem(albumExplorer.hideExcludedAction);
		final JMenu viewMenuLabelTypeSubMenu = new JMenu();
		final JMenu viewMenuZoomSubMenu = new JMenu();
		final JMenu viewMenuOrderBySubMenu = new JMenu();
		final JMenu viewMenuOrderFoldersBySubMenu = new JMenu();
		final JMenuItem viewMenuRefreshItem = new JMenuItem(albumExplorer.refreshAction);
		final JMenu organizeMenu = new JMenu();
		final JMenu albumMenu = new JMenu();
		final JMenuItem albumMenuMakeAlbumItem = new JMenuItem(new MenuAction(actions.makeAction));
		final JMenuItem albumMenuMakeInBackgroundItem = new JMenuItem(new MenuAction(actions.makeInBackgroundAction));
		final JMenuItem albumMenuMakeAndUploadInBackgroundItem = new JMenuItem(new MenuAction(actions.makeAndUploadInBackgroundAction));
		final JMenuItem albumMenuUploadInBackgroundItem = new JMenuItem(new MenuAction(actions.uploadInBackgroundAction));
		final JMenuItem albumMenuMakeAllItem = new JMenuItem(actions.forceRebuildAction);
		final JMenuItem albumMenuMakeChangesItem = new JMenuItem(actions.makeTestAction);
		final JMenuItem albumMenuViewAlbumItem = new JMenuItem(actions.viewAlbumAction);
		final JMenuItem albumMenuPhonePreviewerItem = new JMenuItem(actions.phonePreviewerAction);
		final JMenuItem albumMenuEmbedAlbumItem = new JMenuItem(new MenuAction(actions.embedAlbumAction));
		final JMenuItem albumMenuSettingsItem = new JMenuItem(new MenuAction(actions.settingsAction));
		final JMenu toolsMenu = new JMenu();
		final JMenuItem toolsMenuLastToolItem = new JMenuItem(actions.lastToolAction);
		final JMenu openDirectoriesMenu = new JMenu();
		final JMenu helpMenu = new JMenu();

		/**
		 * Items appear in the order they are added, and the menus appear on the bar left to right
		 * in the order of the final add calls.
		 */
		private void buildMenu() {
			fileMenu.add(fileMenuNewItem);
			fileMenu.addSeparator();
			fileMenu.add(fileMenuProjectGalleryItem);
			fileMenu.add(fileMenuOpenItem);
			fileMenu.add(fileMenuRecentFilesMenu);
			fileMenu.add(importMenu);
			importMenu.add(importMenuImportSettingsItem);
			importMenu.add(importMenuImportPublishedSettingsItem);
			importMenu.add(importMenuImportDefaultSettingsItem);
			importMenu.addSeparator();
			importMenu.add(importMenuImportLocalAlbumItem);
			importMenu.add(importMenuImportPublishedAlbumItem);
			fileMenu.add(fileMenuCloseItem);
			fileMenu.addSeparator();
			fileMenu.add(fileMenuSaveItem);
			fileMenu.add(fileMenuSaveAsItem);
			fileMenu.add(actions.duplicateProjectAction);
			fileMenu.addSeparator();
			fileMenu.add(actions.backupProjectsAction);
			fileMenu.add(actions.restoreProjectsAction);
			fileMenu.addSeparator();
			fileMenu.add(fileMenuSaveAsDefaultItem);
			fileMenu.add(fileMenuSaveAsSkinDefaultItem);
			fileMenu.addSeparator();
			fileMenu.add(fileMenuPrintItem);
			// The separator sits inside the same branch as Exit, so the File menu never ends in a
			// trailing separator when Exit is left out for a screen menu bar.
			if (!isScreenMenuBar()) {
				fileMenu.addSeparator();
				fileMenu.add(fileMenuExitItem);
			}
			editMenu.add(new MenuAction(undoHandler.getUndoAction()));
			editMenu.add(new MenuAction(undoHandler.getRedoAction()));
			editMenu.addSeparator();
			editMenu.add(new MenuAction(albumExplorer.addAction));
			editMenu.addSeparator();
			editMenu.add(new MenuAction(albumExplorer.cutAction));
			editMenu.add(new MenuAction(albumExplorer.copyAction));
			editMenu.add(new MenuAction(albumExplorer.pasteAction));
			editMenu.addSeparator();
			editMenu.add(albumExplorer.selectAllAction);
			editMenu.add(albumExplorer.invertSelectionAction);
			// Sharing the button model with the explorer's own menu item keeps both check marks in
			// step: toggling either one updates the other.
			viewMenuAddressBarItem.setModel(albumExplorer.addressBarMenuItem.getModel());
			viewMenu.add(viewMenuAddressBarItem);
			viewMenu.add(viewMenuFilterBarItem);
			viewMenu.add(viewMenuFolderPropertiesItem);
			// The submenu is added here, ahead of Hide Excluded, and filled just below; a JMenu
			// shows items added later, so the fill order does not matter.
			viewMenu.add(viewMenuLabelTypeSubMenu);
			viewMenuHideExcludedItem.setModel(albumExplorer.hideExcludedMenuItem.getModel());
			viewMenu.add(viewMenuHideExcludedItem);
			for (JMenuItem item : albumExplorer.createLabelTypeItems()) {
				viewMenuLabelTypeSubMenu.add(item);
			}
			viewMenu.addSeparator();
			viewMenuZoomSubMenu.add(albumExplorer.zoomInAction);
			viewMenuZoomSubMenu.add(albumExplorer.zoomOutAction);
			viewMenuZoomSubMenu.add(albumExplorer.resetZoomAction);
			viewMenu.add(viewMenuZoomSubMenu);
			viewMenu.addSeparator();
			viewMenu.add(viewMenuOrderBySubMenu);
			// The submenu is added first and filled afterwards, so an empty result from the
			// explorer still leaves a visible, empty submenu.
			albumExplorer.populateOrderingSubMenu(viewMenuOrderBySubMenu);
			viewMenu.add(viewMenuOrderFoldersBySubMenu);
			albumExplorer.populateFolderOrderingSubMenu(viewMenuOrderFoldersBySubMenu);
			viewMenu.addSeparator();
			viewMenu.add(viewMenuRefreshItem);
			albumExplorer.populateOrganizeMenu(organizeMenu);
			albumMenu.add(albumMenuMakeAlbumItem);
			albumMenu.add(albumMenuMakeInBackgroundItem);
			albumMenu.add(albumMenuMakeAndUploadInBackgroundItem);
			albumMenu.add(albumMenuMakeAllItem);
			albumMenu.add(albumMenuMakeChangesItem);
			albumMenu.add(albumMenuViewAlbumItem);
			albumMenu.add(albumMenuPhonePreviewerItem);
			albumMenu.addSeparator();
			albumMenu.add(albumMenuUploadInBackgroundItem);
			albumMenu.add(albumMenuEmbedAlbumItem);
			albumMenu.add(new MenuAction(albumExplorer.albumManager.infoAction));
			albumMenu.add(albumMenuSettingsItem);
			toolsMenu.add(toolsMenuLastToolItem);
			toolsMenu.addSeparator();
			toolsMenu.add(toolsMenuRunSlideshowItem);
			toolsMenu.add(toolsMenuShareMenuItem);
			toolsMenu.add(toolsMenuMultiMakerItem);
			toolsMenu.add(toolsMenuPublishMenuItem);
			toolsMenu.addSeparator();
			toolsMenu.add(openDirectoriesMenu);
			openDirectoriesMenu.add(openImageDirectoryMenuItem);
			openDirectoriesMenu.add(openOutputDirectoryMenuItem);
			openDirectoriesMenu.add(openSkinDirectoryMenuItem);
			openDirectoriesMenu.add(openProgramDirectoryMenuItem);
			openDirectoriesMenu.add(openConfigDirectoryMenuItem);
			toolsMenu.add(toolsMenuExternalToolsSubMenu);
			toolsMenu.addSeparator();
			toolsMenu.add(actions.showConsoleWindowAction);
			// Same rule as in the File menu: the separator and Preferences are added together, or
			// neither is.
			if (!isScreenMenuBar()) {
				toolsMenu.addSeparator();
				toolsMenu.add(toolsMenuPreferencesMenuItem);
			}
			helpMenu.add(helpMenuSearchItem);
			helpMenu.add(helpMenuTopicsItem);
			helpMenu.add(new JMenuItem(actions.contextHelpAction));
			helpMenu.addSeparator();
			helpMenu.add(helpMenuCheckForUpdates);
			helpMenu.addSeparator();
			helpMenu.add(helpMenuWebItem);
			helpMenu.add(new JMenuItem(actions.downloadMoreSkinsAction));
			helpMenu.add(helpMenuSupportingItem);
			helpMenu.add(helpMenuLicenseInformation);
			helpMenu.add(helpMenuActivateLicenseMenuItem);
			// About and its separator are likewise added together, only when there is no screen
			// menu bar.
			if (!isScreenMenuBar()) {
				helpMenu.addSeparator();
				helpMenu.add(helpMenuAboutItem);
			}
			mainMenuBar.add(fileMenu);
			mainMenuBar.add(editMenu);
			mainMenuBar.add(viewMenu);
			mainMenuBar.add(organizeMenu);
			mainMenuBar.add(albumMenu);
			mainMenuBar.add(toolsMenu);
			mainMenuBar.add(helpMenu);
		}

		/**
		 * Only items without their own action get text here. A trailing "..." marks items that
		 * open a further window before acting.
		 */
		void setTexts() {
			fileMenu.setText(Msg.get("ui.fileMenu"));
			fileMenuOpenItem.setText(Msg.get("ui.openProjectMenu"));
			fileMenuProjectGalleryItem.setText(Msg.get("ui.projectGallery") + "...");
			fileMenuNewItem.setText(Msg.get("ui.newProjectMenu") + "...");
			importMenu.setText(Msg.get("ui.import"));
			importMenuImportSettingsItem.setText(Msg.get("ui.importSettingsMenu"));
			importMenuImportPublishedSettingsItem.setText(Msg.get("ui.importPublishedSettingsMenu"));
			importMenuImportDefaultSettingsItem.setText(Msg.get("ui.importDefaultSettingsMenu"));
			fileMenuSaveItem.setText(Msg.get("ui.saveProjectMenu"));
			fileMenuSaveAsItem.setText(Msg.get("ui.saveProjectAsMenu"));
			fileMenuSaveAsDefaultItem.setText(Msg.get("ui.saveAsDefaultMenu"));
			fileMenuSaveAsDefaultItem.setToolTipText(Msg.get("ui.saveAsDefaultToolTip"));
			fileMenuSaveAsSkinDefaultItem.setText(Msg.get("ui.saveAsSkinDefault"));
			fileMenuSaveAsSkinDefaultItem.setToolTipText(Msg.get("ui.saveAsSkinDefaultToolTip"));
			fileMenuRecentFilesMenu.setText(Msg.get("ui.recentProjectsMenu"));
			fileMenuExitItem.setText(Msg.get("ui.exitMenu"));
			helpMenu.setText(Msg.get("ui.helpMenu"));
			helpMenuTopicsItem.setText(Msg.get("ui.helpTopicsMenu"));
			helpMenuWebItem.setText(Msg.get("ui.milenixOnTheWebMenu"));
			helpMenuLicenseInformation.setText(Msg.get("ui.licenseInfo"));
			helpMenuSupportingItem.setText(Msg.get("ui.supportingMileNixMenu"));
			helpMenuAboutItem.setText(Msg.get("ui.aboutMenu"));
			helpMenuCheckForUpdates.setText(Msg.get("ui.checkForUpdatesMenu"));
			toolsMenu.setText(Msg.get("ui.toolsMenu"));
			toolsMenuPublishMenuItem.setText(Msg.get("ui.publishPanel") + "...");
			openDirectoriesMenu.setText(Msg.get("ui.openDirectoriesMenu"));
			openSkinDirectoryMenuItem.setText(Msg.get("ui.skinDirectoryMenu"));
			openProgramDirectoryMenuItem.setText(Msg.get("ui.programDirectoryMenu"));
			openConfigDirectoryMenuItem.setText(Msg.get("ui.configDirectoryMenu"));
			openImageDirectoryMenuItem.setText(Msg.get("ui.imageDirectoryLabel"));
			openOutputDirectoryMenuItem.setText(Msg.get("ui.outputDirectory"));
			toolsMenuExternalToolsSubMenu.setText(Msg.get("ui.externalToolsMenu"));
			actions.showConsoleWindowAction.putValue(Action.NAME, Msg.get("ui.consoleMenu"));
			toolsMenuPreferencesMenuItem.setText(Msg.get("ui.prefsPanel") + "...");
			albumMenu.setText(Msg.get("ui.albumMenu"));
			actions.signInAction.putValue(Action.NAME, Msg.get("ui.signIn"));
			// The user name is read once, when this runs, so the sign-out label shows the name
			// current at that moment and changes only when setTexts runs again.
			actions.signOutAction.putValue(Action.NAME, Msg.get("ui.signOutUser", SignInManager.getInstance().getUserName()));
			actions.helpAction.putValue(Action.NAME, Msg.get("ui.helpMenu"));
			editMenu.setText(Msg.get("ui.edit"));
			viewMenu.setText(Msg.get("ui.view"));
			viewMenuLabelTypeSubMenu.setText(Msg.get("ui.labelType"));
			viewMenuZoomSubMenu.setText(Msg.get("ui.zoom"));
			organizeMenu.setText(Msg.get("edit.organize"));
			viewMenuOrderBySubMenu.setText(Msg.get("edit.ordering"));
			viewMenuOrderFoldersBySubMenu.setText(Msg.get("edit.folderOrdering"));

			progressManager.setToolTipText("ui.clickForDetails");
		}

	}

	/**
	 * Inner class: its field initializers need actions and albumExplorer, and init() registers
	 * listeners, so each new instance adds its own set.
	 */
	public class MileNixFrameButtons {
		/**
		 * Gap in pixels between toolbar parts; MARGIN / 2 gives the narrower 4-pixel gaps.
		 */
		public static final int MARGIN = 8;
		private JToolBar communityToolBar = new JToolBar();
		public JButton signInOutButton = new JToolBarButton(actions.signInAction);
		public JNotificationsButton notificationButton = new JNotificationsButton(albumExplorer.notificationButtonAction);
		/**
		 * The query parameters are appended to the pricing URL so the page can tell the visit came
		 * from this link in the main window.
		 */
		JLinkLabel pricingLink = new JLinkLabel(MileNixSite.getInstance().getPricingUrl() + "/?utm_source=client&utm_medium=pricingLink&utm_campaign=mainWindow", Msg.get("ui.pricing"));

		MileNixFrameButtons() {
			init();
		}

		public JComponent getCommunityToolBar() {
			return communityToolBar;
		}

		private void init() {
			// Not floatable, so the toolbar cannot be dragged out of the frame.
			communityToolBar.setFloatable(false);
			communityToolBar.add(pricingLink);
			communityToolBar.add(Box.createHorizontalStrut(MARGIN));
			communityToolBar.add(notificationButton);
			communityToolBar.add(Box.createHorizontalStrut(MARGIN / 2));
			communityToolBar.add(signInOutButton);
			communityToolBar.addSeparator();
			communityToolBar.add(new JToolBarButton(actions.searchAction, true));
			communityToolBar.addSeparator();
			// The help button is tied to this frame's help context, not to the inner class
			// instance.
			communityToolBar.add(ContextHelp.getInstance().getContext(MileNixFrame.this).getHelpButton());
			communityToolBar.add(Box.createHorizontalStrut(MARGIN / 2));
			// The new value is cast to Integer, so the property is expected to carry the
			// notification count.
			getNotificationManager().addPropertyChangeListener("oldNotificationsSize", evt -> notificationButton.setNotifications((Integer) evt.getNewValue()));
			// One listener instance serves both sign-in and license changes, since either can
			// change whether the pricing link should show.
			PropertyChangeListener listener = evt -> refreshPricingLinkState();
			SignInManager.getInstance().addPropertyChangeListener("signIn", listener);
			SignInManager.getInstance().addPropertyChangeListener("signIn", evt -> {
				// Only Boolean.TRUE starts polling; any other new value, including null, stops it.
				if (evt.getNewValue() == Boolean.TRUE) {
					CollaborationBean.enablePolling(albumExplorer.albumManager.getProjects());
				} else {
					CollaborationBean.disablePolling();
				}
			});
			context.getLicenseManager().addPropertyChangeListener("licenseValid", listener);
			// Sets the initial visibility, because the listeners above fire only on later changes.
			refreshPricingLinkState();
		}

		void refreshPricingLinkState() {
			// The pricing link is shown only while no valid license is held.
			pricingLink.setVisible(!context.getLicenseManager().isLicenseValid());
		}

		void setTexts() {
			pricingLink.setText(Msg.get("ui.pricing"));
		}
	}

}
