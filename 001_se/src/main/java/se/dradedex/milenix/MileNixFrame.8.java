package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import info.cqs.remotefs.RemoteFile;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import net.milenix.component.JQRComponent;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.DirectoryChooser;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JStackLabel;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.util.AliasAction;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class MileNixFrame extends EasyJFrame implements MileNixWindow {
    public final MileNixContext context = MileNixContext.getInstance(this);
    Config cfg = Config.getConfig();
    public JProgressSpinner progressSpinner = new JProgressSpinner();
    public MileNixExplorer albumExplorer;
    public MileNixFrameButtons toolBars;
    public JStackLabel statusBar;
    public AlbumBean engine;
    JSearchBar searchBar;
     JMultiMaker multiMaker;

    /**
     * Inner class, so each action can reach the frame's fields and methods directly.
     */
    public class MileNixFrameActions {
        @Text(value = "ui.duplicateProject", postfix = "...")
        Action duplicateProjectAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AlbumProject currentProject = getCurrentProject();

                File dest = null;
                try {
                    String projectName = null;
                    while (true) {
                        // The suggestion is rebuilt on every pass, so after a name clash the
                        // dialog offers the default copy name again, not the rejected one. The
                        // loop ends only on cancel or on a name with no existing folder beside the
                        // current project's root.
                        projectName = currentProject.getName()+" ("+Msg.get("ui.copyOfSomething")+")";
                        projectName = readString(Msg.get("newproject.albumNameLabel"), Msg.get("ui.duplicateProject"), projectName);
                        if (projectName == null) {
                            return;
                        }
                        dest = new File(currentProject.getRootFolder().getFile().getParentFile(), projectName);
                        if (!dest.exists()) {
                            break;
                        }
                        JOptionPane.showMessageDialog(MileNixFrame.this, Msg.get("newProject.projectAlreadyExistsError", dest.getName()), Msg.get("ui.duplicateProject"), JOptionPane.ERROR_MESSAGE);
                    }
                    dest.mkdir();

                    FileCopier copier = new FileCopier(MileNixFrame.this);
                    AlbumObject destAO = currentProject.getRootFolder().getFactory().createInstance(dest);

                    // First copy and save the settings
                    ProjectSettings settings = MileNixFrame.this.getProjectSettings();
                    // Path settings are dropped before saving so the duplicate does not keep the
                    // source project's image, remote or output directories.
                    settings.main.remove("directory");
                    settings.main.remove("remoteDirectory");
                    settings.main.remove("outputDirectory");
                    File newProjFile = new File(dest, "milenix-settings.jap");
                    settings.save(newProjFile);

                    // Then all the others except output directory
                    File interpretedOutputDirectory = engine.getInterpretedOutputDirectory();
                    // Skips every .jap file so that the settings saved just above are not
                    // overwritten by the source's. Also skips the output directory, so the
                    // generated album is not copied.
                    copier.copyFiles(Arrays.asList(currentProject.getRootFolder().getFile().listFiles(f -> !f.getName().endsWith(".jap") && !f.equals(interpretedOutputDirectory))), destAO);
                    // Root properties are edited only after the copy is loaded, so the removals
                    // below change the duplicate's root and leave the source project untouched.
                    loadProject(newProjFile);
                    AlbumObject root = MileNixFrame.this.albumExplorer.getRootFolder();
                    AlbumObjectProperties rootProps = root.getProperties();
                    // Publish history and remote location are cleared so the copy does not look as
                    // if it were already published where the source is.
                    rootProps.remove("lastPublishedDate");
                    rootProps.remove("firstPublishedDate");
                    rootProps.remove("remotePath");
                    rootProps.remove("albumURL");
                    rootProps.save();
                }
                catch(IOException ex) {
                    Debug.showErrorDialog(MileNixFrame.this, ex);
                }
            }
        };
        @Text(value = "ui.backupProjects", postfix = "...")
        Action backupProjectsAction =  new LambdaAction<>((ae) -> {
            JBackupFrame backupFrame = new JBackupFrame(context);
            backupFrame.setVisible(true);
            });
        @Text(value = "ui.restoreProjects", postfix = "...")
        Action restoreProjectsAction =  new LambdaAction<>((ae) -> {
            JRestoreFrame restoreFrame = new JRestoreFrame(context);
            restoreFrame.setVisible(true);
            });
        public Action lastToolTargetAction;

        public MileNixFrameActions() {
            // Field initializers run before a constructor body, so every annotated action above
            // and below already exists when its texts are applied here.
            Msg.maintainTranslated(this);

            // Any sign-in change refreshes which collaboration actions are offered and enabled.
            SignInManager.getInstance().addPropertyChangeListener("signIn", evt -> updateCollaborationActions());

            // Multi-make is enabled only while the license is valid, and follows later license
            // changes.
            multiMakerAction.enabledProperty().bind(context.getLicenseManager().licenseValidProperty());
        }

        public void setLastTool(Action lastTool) {
            // Uses the tool's own display name as the label suffix.
            setLastTool(lastTool, (String) lastTool.getValue(Action.NAME));
        }

        public void setLastTool(Action lastTool, String name) {
            lastToolTargetAction = lastTool;
            lastToolAction.putValue(Action.NAME, Msg.get("ui.lastTool")+": "+name);
            lastToolAction.setEnabled(true);
        }
        @Text("ui.lastTool")
        public Action lastToolAction = new AbstractAction(){
            {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
                // Stays disabled until setLastTool() records a first target.
                setEnabled(false);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // With no target recorded, the shortcut only beeps.
                if (lastToolTargetAction != null) {
                    lastToolTargetAction.actionPerformed(e);
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            }
        };
        @Text("ui.reloadSkin")
        Action reloadSkinAction = new AbstractAction() {
            {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
            }
            @Override
            public void actionPerformed(ActionEvent e) {
                reloadSkin();
            }
        };
        @ToolTipText("ui.attachInboxToolTip")
        @Icon("20x20/collaborative-attach.svg")
        private Action getAccountAction = new AbstractAction(Msg.get("ui.attachInbox", Msg.get("ui.userName").toLowerCase() + "@milenix.net")) {
            public void actionPerformed(ActionEvent e) {
                ensureSignedIn(Msg.get("ui.attachInbox", Msg.get("ui.userName").toLowerCase() + "@milenix.net"), attachAction);
            }
        };
        @ToolTipText("ui.attachInboxToolTip")
        @Icon("20x20/collaborative-attach.svg")
        private Action attachAction = new AbstractAction(Msg.get("ui.attachInbox", Msg.get("ui.userName").toLowerCase() + "@milenix.net")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        // Inside the worker, setEnabled resolves to the enclosing action because
                        // SwingWorker has no such method. The action stays disabled until done()
                        // turns it back on, which blocks a second attach while one is running.
                        progressSpinner.workStarted();
                        setEnabled(false);

                        CollaborationBean cb = new CollaborationBean();
                        cb.attachInbox(getRoot(), getSignedInAccountProfile());
                        return null;
                    }

                    @Override
                    protected void done() {
                        // done() runs on the event thread whatever the outcome, so the action,
                        // spinner and collaboration state are always restored here.
                        setEnabled(true);
                        progressSpinner.workDone();
                        updateCollaborationActions();
                        // get() rethrows a background failure as ExecutionException, so the
                        // confirmation is shown only when attaching succeeded.
                        try {
                            get();
                            JOptionPane.showMessageDialog(MileNixFrame.this, Msg.get("ui.attachInboxConfirmation", getAttachedEmail(), getRoot().getName()), Msg.get("ui.attachInbox", getAttachedEmail()), JOptionPane.INFORMATION_MESSAGE);
                        } catch (InterruptedException e) {
                        } catch (ExecutionException ex) {
                            Debug.showFriendlyErrorDialog(MileNixFrame.this, ex.getCause());
                        }
                    }
                }.execute();
            }
        };
        @Icon("20x20/collaborative-detach.svg")
        private Action detachAction = new AbstractAction(Msg.get("ui.detachInbox", Msg.get("ui.userName").toLowerCase() + "@milenix.net")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        progressSpinner.workStarted();
                        setEnabled(false);

                        CollaborationBean cb = new CollaborationBean();
                        cb.detachInbox(getRoot(), getAttachedAccountProfile());
                        return null;
                    }

                    @Override
                    protected void done() {
                        setEnabled(true);
                        progressSpinner.workDone();
                        updateCollaborationActions();
                        try {
                            get();
                        } catch (InterruptedException e) {
                        } catch (ExecutionException ex) {
                            Debug.showFriendlyErrorDialog(MileNixFrame.this, ex.getCause());
                        }
                    }
                }.execute();
            }
        };
        /**
         * Starts as the attach action. updateCollaborationActions() later swaps the target between
         * attach, detach and the get-account action.
         */
        public AliasAction attachDetachAction = new AliasAction(attachAction);
        @Text("ui.fetchNewObjects")
        @Icon("20x20/collaborative-fetch.svg")
        Action fetchNewObjectsAction = new AbstractAction() {
            // Kept in a field so that done() releases the same project that doInBackground()
            // started, even if the user switches projects while the fetch is running.
            AlbumProject currentProject;

            @Override
            public void actionPerformed(ActionEvent e) {
                currentProject = getCurrentProject();

                new SwingWorker<Integer, String>() {
                    // Shared by doInBackground() and done(), so the connection is always closed in
                    // done(), even when listing or fetching fails.
                    CollaborationBean cb = new CollaborationBean();

                    @Override
                    protected void process(List<String> chunks) {
                        // Runs on the event thread. Published messages may arrive in batches, and
                        // the last one in a batch is what stays in the status bar.
                        for (String msg : chunks) {
                            statusBar.setText(msg);
                        }
                    }

                    @Override
                    protected Integer doInBackground() throws Exception {
                        currentProject.workStarted();
                        setEnabled(false);

                        publish(Msg.get("ui.checkingObjects", getRoot().getName()));
                        AccountProfile ap = getAttachedAccountProfile();

                        cb.connect(ap);
                        List<RemoteFile> newObjects = cb.listNewObjects(ap, getRoot());
                        int objectCount = newObjects.size();
                        // The fetch is skipped when nothing is new, but the done message is still
                        // published and the count (possibly zero) is returned.
                        if (objectCount > 0) {
                            publish(Msg.get("ui.fetchingObjects", objectCount, getRoot().getName()));
                            cb.fetchNewObjects(newObjects, getRoot());
                        }
                        publish(Msg.get("edit.doneInfo"));
                        return objectCount;
                    }

                    @Override
                    protected void done() {
                        cb.disconnect();
                        setEnabled(true);
                        currentProject.workDone();
                        updateCollaborationActions();
                        try {
                            int objectCount = get();
                        } catch (InterruptedException e) {
                        } catch (ExecutionException ex) {
                            Debug.showFriendlyErrorDialog(MileNixFrame.this, ex.getCause());
                        }
                    }
                }.execute();
            }
        };

        /**
         * With an attached inbox, the shared attach/detach entry becomes "detach", and invite and
         * fetch depend on whether an account can be resolved. Otherwise invite and fetch are
         * disabled, and the entry becomes "attach" when signed in or "get account" when signed
         * out. With no root, the inbox branch is skipped.
         */
        private void updateCollaborationActions() {
            if (getRoot() != null) {
                String email = getAttachedEmail();
                if (email != null) {
                    detachAction.putValue(Action.NAME, Msg.get("ui.detachInbox", email));
                    attachDetachAction.setAction(detachAction);

                    // False when the inbox user is neither a saved account nor the signed-in user.
                    // The detach entry is still shown, but disabled.
                    boolean found = getAttachedAccountProfile() != null;
                    detachAction.setEnabled(found);
                    inviteEmailAction.setEnabled(found);
                    inviteQRAction.setEnabled(found);
                    fetchNewObjectsAction.setEnabled(found);
                    return;
                }
            }
            inviteEmailAction.setEnabled(false);
            inviteQRAction.setEnabled(false);
            fetchNewObjectsAction.setEnabled(false);
            String username = getRoot() != null ? (String) getRoot().getProperties().get("inboxUserName") : null;
            if (username == null) {
                SignInManager siMgr = SignInManager.getInstance();
                if (siMgr.isSignedIn()) {
                    username = siMgr.getUserName();
                    attachAction.putValue(Action.NAME, Msg.get("ui.attachInbox", username.toLowerCase() + "@milenix.net"));
                    attachDetachAction.setAction(attachAction);
                } else {
                    attachDetachAction.setAction(getAccountAction);
                    username = Msg.get("ui.userName");
                }
            }
        }
        @Text("ui.inviteEmail")
        @ToolTipText("ui.inviteTooltip")
        @Icon("20x20/email.svg")
        Action inviteEmailAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                String body = Msg.get("ui.inviteMailBody", getAttachedEmail(), getRoot().getName());
                // The body and subject are URL-encoded before they go into the mailto URI.
                body = IO.urlEncode(body);
                try {
                    URI uri = new URI("mailto:?reply-to=" + getAttachedEmail() + "&subject=" + IO.urlEncode(getRoot().getName()) + "&body=" + body);
                    Desktop.getDesktop().mail(uri);
                } catch (IOException | URISyntaxException ex) {
                    Debug.showErrorDialog(MileNixFrame.this, ex);
                }
            }
        };
        @Text("ui.inviteQR")
        @Icon("20x20/qr-code.svg")
        Action inviteQRAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                String body = IO.urlEncode(Msg.get("ui.inviteQRMailBody"));
                String url = "mailto:" + getAttachedEmail() + "?&subject=" + IO.urlEncode(getRoot().getName()) + "&body=" + body;
                JOptionPane.showMessageDialog(MileNixFrame.this, new JQRComponent(url), Msg.get("ui.inviteQR"), JOptionPane.PLAIN_MESSAGE);
            }
        };

        String getAttachedEmail() {
            String inboxUserName = (String) getRoot().getProperties().get("inboxUserName");
            if (inboxUserName != null) {
                return inboxUserName.toLowerCase() + "@milenix.net";
            }
            return null;

        }

        /**
         * Lookup order is saved accounts first, then the signed-in session, but only if its user
         * name matches exactly (case-sensitive). Returns null when no inbox is attached or neither
         * source matches.
         */
        private AccountProfile getAttachedAccountProfile() {
            AccountProfile ap = null;
            String inboxUserName = (String) getRoot().getProperties().get("inboxUserName");
            if (inboxUserName != null) {
                AccountManager mgr = AccountManager.getInstance();
                ap = mgr.findMileNixAccountByUserName(inboxUserName);
                if (ap == null) {
                    SignInManager smgr = SignInManager.getInstance();
                    if (inboxUserName.equals(smgr.getUserName())) {
                        ap = getSignedInAccountProfile();
                    }
                }
            }
            return ap;
        }

        /**
         * Builds an SFTP profile from the current sign-in on port 22. For user "demo" the server
         * is "demo.milenix.net". Returns null when signed out.
         */
        private AccountProfile getSignedInAccountProfile() {
            AccountProfile ap = null;
            SignInManager smgr = SignInManager.getInstance();
            if (smgr.isSignedIn()) {
                ap = new AccountProfile();
                ap.setProtocol(TransferProtocol.sftp);
                ap.setFtpServer(smgr.getUserName() + ".milenix.net");
                ap.setFtpPort(22);
                ap.setFtpUser(smgr.getUserName());
                ap.setFtpPassword(smgr.getPassword());
                ap.setName();
            }
            return ap;
        }
        @Text("ui.downloadSkins")
        @ToolTipText("ui.downloadSkinsToolTip")
        Action downloadMoreSkinsAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    BrowserLauncher.openURL(MileNixSite.getInstance().getSkinsUrl() + "?utm_source=client&utm_medium=mileNixWeb&utm_campaign=helpMenu");
                } catch (IOException ex) {
                    messageBox(ex.getMessage(), 32);
                }

            }
        };
        @Icon("14x14/sign-in.svg")
        Action signInAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                SignInManager.getInstance().showDialog();
            }
        };
        Action signOutAction = new AbstractAction() {
            {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
            }

            public void actionPerformed(ActionEvent e) {
                // The button is switched back to sign-in before signing out.
                toolBars.signInOutButton.setAction(signInAction);
                SignInManager.getInstance().doSignOut();
            }
        };
        @Icon("16x16/btn-view.svg")
        @Text("ui.search")
        @ToolTipText("ui.searchToolTip")
        Action searchAction = new AbstractAction() {
            {
                // Uses Ctrl on every platform, unlike the other shortcuts, which use the platform
                // menu key.
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK));
            }

            public void actionPerformed(ActionEvent e) {
                searchBar.activate();
            }
        };
        @Icon("20x20/help.svg")
        Action helpAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    File localHelp = new File(cfg.progDir, "help/index.html");
                    // A local help copy under the program directory is preferred; the online help
                    // is used only when it is absent.
                    if (localHelp.exists()) {
                        BrowserLauncher.openLocal(localHelp);
                    } else {
                        BrowserLauncher.openURL(MileNixSite.getInstance().getHelpUrl() + "?referrer=milenixHelpButton&utm_source=client&utm_medium=helpButton&utm_campaign=client");
                    }
                } catch (IOException ex) {
                    messageBox(ex.getMessage(), 32);
                }

            }
        };
        @Text(value = "ui.importPublishedAlbum", postfix = "...")
        public Action importPublishedAlbum = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Use download wizard to connect the project and import it
                Tracer.getInstance().trace("import published album");
                JPublishWizard pw = new JDownloadWizard(context);
                prepareWindow(pw);
                // Starts the connection with a null event before the wizard is shown, so the
                // wizard opens already connecting.
                pw.accountsStep.connectAction.actionPerformed(null);
                pw.setVisible(true);
            }
        };
        @Text(value = "ui.importLocalAlbum", postfix = "...")
        public Action importLocalAlbum = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Tracer.getInstance().trace("import local album");
                DirectoryChooser chooser = ChooserFactory.createDirectoryChooser(MileNixFrame.this);
                chooser.setDialogTitle("Select album folder to import as project");
                int answer = chooser.showOpenDialog(MileNixFrame.this);
                if (answer != JFileChooser.APPROVE_OPTION) return;

                File srcDir = chooser.getSelectedFile();
                File projectDir = IO.ensureUnique(new File(Config.getConfig().getMyAlbumsLocation()), srcDir.getName());
                projectDir.mkdirs();
                try {
                    // The import runs on the event thread, so the window stays blocked until it
                    // returns. The finally block restores the status text, spinner and cursor even
                    // if the import fails.
                    statusBar.pushText("Importing...");
                    progressSpinner.workStarted();
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    RecoveryTool.recreateProjectFromAlbum(srcDir, projectDir);
                } catch (IOException ex) {
                    Debug.showErrorDialog(MileNixFrame.this, ex);
                }
                finally {
                    statusBar.popText("Importing...");
                    progressSpinner.workDone();
                    setCursor(Cursor.getDefaultCursor());
                }
            };
        };
        @Text("ui.closeProjectMenu")
        public Action closeProjectAction = new AbstractAction() {
            {
                // The false argument makes the shortcut fire on key press, not release.
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                        KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(), false));
            }

            public void actionPerformed(ActionEvent e) {
                closeProject();
            }
        };
        @Text("ui.makeAlbum")
        @Icon("16x16/btn-make.svg")
        public Action makeAction = new AbstractAction() {
            {
                // Starts disabled; something outside this class has to enable it. F9 works without
                // modifiers.
                setEnabled(false);
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
            }

            public void actionPerformed(ActionEvent e) {
                makeAlbum(null);
            }
        };
        /**
         * The flag selects upload: false here, true for the shifted shortcut below.
         */
        @Text("ui.makeInBackground")
        public Action makeInBackgroundAction = new LambdaAction<>(() -> multiMaker.makeCurrentProjectInBackground(false))
                .accelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        @Text("ui.makeAndUploadInBackground")
        public Action makeAndUploadInBackgroundAction = new LambdaAction<>(() -> multiMaker.makeCurrentProjectInBackground(true))
                .accelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));

        }
}
