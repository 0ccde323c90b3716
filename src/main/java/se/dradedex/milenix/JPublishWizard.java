/*
 * A two-step, non-modal publish dialog whose steps are cards in one panel. The accounts step edits
 * profiles from AccountManager: selecting another account first stores the edits of the one shown,
 * and connecting stores, records the account name in the engine, then queues a connection.
 * Connecting, uploading and the final disconnect all go to one single-thread executor, so they run
 * strictly in submission order. The upload bean field is shared between the event thread and that
 * worker, and it is replaced after an aborted upload. Results return to the event thread through
 * invokeLater, which switches cards, updates the status line and records publishing data in the
 * album's root folder.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import se.dradedex.component.ControlPanel;
import se.dradedex.util.Debug;

/**
 * The publish wizard. The accounts step lists the upload accounts (add, remove, edit) and connects
 * with the chosen one; the publish step uploads the made album: smart upload sends only changed
 * files, full upload all. Connecting and uploading run one after another on a worker thread, so
 * an upload asked for while connecting waits for the connection.
 */
@SuppressWarnings("serial")
public class JPublishWizard extends JDialog {

    /**
     * Card names, used both when the cards are added and when one is shown.
     */
    protected static final String ACCOUNTS = "accounts";
    protected static final String PUBLISH = "publish";

    protected final MileNixContext context;
    protected final MileNixFrame window;
    /**
     * Not final because an aborted upload replaces it with a fresh bean for the same account.
     */
    protected UploadBean uploadBean = new UploadBean();
    /** Connecting, uploading and downloading, in order */
    protected final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Publish wizard");
        // A daemon thread, so queued connection or upload tasks do not keep the JVM running at
        // exit.
        t.setDaemon(true);
        return t;
    });
    private final CardLayout cards = new CardLayout();
    private final JPanel cardPanel = new JPanel(cards);
    /**
     * A single space rather than empty text keeps the status label's height in the layout.
     */
    protected final JLabel status = new JLabel(" ");

    public final AccountsStep accountsStep;
    public final PublishStep publishStep;

    /**
     * Step 1: the accounts.
     */
    public class AccountsStep extends JPanel {

        public final Icon serverIcon = Icons.get("server", 32);
        public final Icon serverConnectionIcon = Icons.get("server-connection", 32);

        final JList<AccountProfile> accountList;
        final JTextField ftpServer = new JTextField(24);
        final JComboBox<TransferProtocol> protocol = new JComboBox<>(TransferProtocol.values());
        public final JTextField ftpUser = new JTextField(16);
        final JPasswordField ftpPassword = new JPasswordField(16);
        final JTextField webRootDirectory = new JTextField(24);
        final JTextField webRootURL = new JTextField(24);
        /**
         * The account whose values the fields display. store writes the fields back into it, so it
         * is what edits are saved to.
         */
        private AccountProfile shown;

        public final Action addAccountAction = new AbstractAction(Msg.get("publish.addAccount") + "...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The third argument is true only when the event carries the Alt modifier; a
                    // call with a null event passes false.
                    new JAddAccountDialog(JPublishWizard.this, true, (e != null && (e.getModifiers() & ActionEvent.ALT_MASK) != 0)).setVisible(true);
                } catch (Exception ex) {
                    Debug.showErrorDialog(JPublishWizard.this, ex);
                }
            }
        };

        public final Action removeAccountAction = new AbstractAction(Msg.get("publish.removeAccount")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                AccountProfile ap = accountList.getSelectedValue();
                if (ap != null && JOptionPane.showConfirmDialog(JPublishWizard.this, Msg.get("publish.removeAccountQuestion", ap.getName()),
                        getTitle(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    // Clearing it first makes the store() run by the selection listener, which
                    // fires as the list changes, return early instead of writing the fields into
                    // the removed account.
                    shown = null;
                    AccountManager.getInstance().removeAccount(ap);
                    // After a removal the first remaining account is selected, which fills the
                    // fields through the selection listener.
                    if (accountList.getModel().getSize() > 0) {
                        accountList.setSelectedIndex(0);
                    }
                }
            }
        };

        public final Action advancedAction = new AbstractAction(Msg.get("ui.advancedPanel") + "...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A changed protocol is stored first, so its default port cannot later replace the
                // port set here
                store();
                // Does nothing when no account is selected, although the store above has already
                // run.
                AccountProfile ap = accountList.getSelectedValue();
                if (ap == null) {
                    return;
                }
                JAdvancedAccountSettingsDialog d = new JAdvancedAccountSettingsDialog(JPublishWizard.this, true);
                d.ftpPort.setText(Integer.toString(ap.getFtpPort()));
                d.passiveMode.setSelected(ap.isPassiveMode());
                d.ftpForceUTF8.setSelected(ap.isFtpForceUTF8());
                d.showServerRootDirectory.setSelected(ap.isShowServerRootDirectory());
                d.setVisible(true);
                try {
                    // The port is taken after the dialog closes. Blank or non-numeric text leaves
                    // the stored port as it was, while "2121 " is trimmed and becomes 2121.
                    ap.setFtpPort(Integer.parseInt(d.ftpPort.getText().trim()));
                } catch (NumberFormatException ex) {
                    // Keeps the port
                }
                ap.setPassiveMode(d.passiveMode.isSelected());
                ap.setFtpForceUTF8(d.ftpForceUTF8.isSelected());
                ap.setShowServerRootDirectory(d.showServerRootDirectory.isSelected());
                // Saves even when nothing in the dialog was changed.
                saveAccounts();
            }
        };

        /** Connects with the selected account, then goes to the next step. */
        public final Action connectAction = new AbstractAction(Msg.get("publish.connect")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Edits are stored first, so the connection uses what is on screen.
                store();
                AccountProfile ap = accountList.getSelectedValue();
                if (ap == null) {
                    return;
                }
                context.getEngine().setAccountProfileName(ap.getName());
                connect(ap);
            }
        };

        @SuppressWarnings("unchecked")
        AccountsStep() {
            super(new BorderLayout(8, 8));
            DefaultListModel<AccountProfile> model = AccountManager.getInstance().getAccounts();
            accountList = new JList<>(model);
            accountList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            accountList.addListSelectionListener(e -> {
                // Only the final selection event is handled. store runs before show so the
                // previous account's edits are saved before the fields are overwritten.
                if (!e.getValueIsAdjusting()) {
                    store();
                    show(accountList.getSelectedValue());
                }
            });
            JScrollPane listScroll = new JScrollPane(accountList);
            listScroll.setPreferredSize(new java.awt.Dimension(180, 220));
            JPanel listPanel = new JPanel(new BorderLayout(0, 4));
            listPanel.add(listScroll, BorderLayout.CENTER);
            JPanel listButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            listButtons.add(new JButton(addAccountAction));
            listButtons.add(new JButton(removeAccountAction));
            listPanel.add(listButtons, BorderLayout.SOUTH);

            ControlPanel fields = new ControlPanel();
            fields.add(new JLabel(Msg.get("ui.server")));
            fields.add("tab hfill", ftpServer);
            fields.add("br", new JLabel(Msg.get("ui.protocol")));
            fields.add("tab", protocol);
            fields.add("br", new JLabel(Msg.get("ui.userName")));
            fields.add("tab hfill", ftpUser);
            fields.add("br", new JLabel(Msg.get("ui.password")));
            fields.add("tab hfill", ftpPassword);
            fields.add("br", new JLabel(Msg.get("publish.webRootDirectory")));
            fields.add("tab hfill", webRootDirectory);
            fields.add("br", new JLabel(Msg.get("publish.webRootURL")));
            fields.add("tab hfill", webRootURL);
            fields.add("p", new JButton(advancedAction));

            add(new JLabel(Msg.get("publish.chooseAccount"), serverIcon, JLabel.LEFT), BorderLayout.NORTH);
            add(listPanel, BorderLayout.WEST);
            add(fields, BorderLayout.CENTER);

            // The engine's current account is preselected when there is one; otherwise the first
            // account is. Either selection fills the fields through the listener, and store
            // returns at once because nothing is shown yet.
            AccountProfile current = context.getEngine() != null ? AccountManager.getInstance().findCurrentAccount(context.getEngine()) : null;
            if (current != null) {
                accountList.setSelectedValue(current, true);
            } else if (model.getSize() > 0) {
                accountList.setSelectedIndex(0);
            }
            // Starts disabled when there are no accounts; show later enables or disables it per
            // selection.
            connectAction.setEnabled(model.getSize() > 0);
        }

        /** Adds an account and selects it. */
        public void addAccount(AccountProfile ap) {
            // Stores the previously shown account before the selection moves to the new one.
            store();
            AccountManager.getInstance().addAccount(ap);
            accountList.setSelectedValue(ap, true);
            connectAction.setEnabled(true);
        }

        private void show(AccountProfile ap) {
            shown = ap;
            // A null account gives empty, read-only fields with the ftp protocol, and disables
            // connect, remove and advanced.
            boolean ok = ap != null;
            ftpServer.setText(ok && ap.getFtpServer() != null ? ap.getFtpServer() : "");
            protocol.setSelectedItem(ok ? ap.getProtocol() : TransferProtocol.ftp);
            ftpUser.setText(ok && ap.getFtpUser() != null ? ap.getFtpUser() : "");
            ftpPassword.setText(ok && ap.getFtpPassword() != null ? ap.getFtpPassword() : "");
            // The unset marker for the web root directory is shown as an empty field.
            webRootDirectory.setText(ok && !AccountProfile.VALUE_UNSET.equals(ap.getFtpWebRootDirectory()) ? ap.getFtpWebRootDirectory() : "");
            webRootURL.setText(ok && ap.getWebRootURL() != null ? ap.getWebRootURL() : "");
            // milenix.net accounts are set up by the server
            boolean editable = ok && !ap.isMyjalbum();
            for (JTextField f : new JTextField[] { ftpServer, ftpUser, ftpPassword, webRootDirectory, webRootURL }) {
                f.setEditable(editable);
            }
            protocol.setEnabled(editable);
            connectAction.setEnabled(ok);
            removeAccountAction.setEnabled(ok);
            advancedAction.setEnabled(editable);
        }

        /** Takes the edited fields into the shown account. */
        private void store() {
            // Returns for a missing account or one that is not editable, matching show's rule for
            // read-only fields.
            AccountProfile ap = shown;
            if (ap == null || ap.isMyjalbum()) {
                return;
            }
            // Field text is compared with the stored values; when nothing differs, nothing is
            // written or saved. The web root directory compares against "" when unset, matching
            // how show displays it. The password is compared and stored untrimmed, unlike the
            // other fields.
            boolean changed = !ftpServer.getText().trim().equals(String.valueOf(ap.getFtpServer()))
                    || protocol.getSelectedItem() != ap.getProtocol()
                    || !ftpUser.getText().trim().equals(String.valueOf(ap.getFtpUser()))
                    || !new String(ftpPassword.getPassword()).equals(String.valueOf(ap.getFtpPassword()))
                    || !webRootDirectory.getText().trim().equals(AccountProfile.VALUE_UNSET.equals(ap.getFtpWebRootDirectory()) ? "" : String.valueOf(ap.getFtpWebRootDirectory()))
                    || !webRootURL.getText().trim().equals(String.valueOf(ap.getWebRootURL()));
            if (!changed) {
                return;
            }
            TransferProtocol p = (TransferProtocol) protocol.getSelectedItem();
            // A changed protocol resets the port to that protocol's default, overwriting any
            // custom port; an unchanged protocol keeps it.
            if (p != ap.getProtocol()) {
                ap.setProtocol(p);
                ap.setFtpPort(p.getDefaultPort());
            }
            ap.setFtpServer(ftpServer.getText().trim());
            ap.setFtpUser(ftpUser.getText().trim());
            ap.setFtpPassword(new String(ftpPassword.getPassword()));
            ap.setFtpWebRootDirectory(webRootDirectory.getText().trim());
            ap.setWebRootURL(webRootURL.getText().trim());
            // Saving errors are shown in a dialog rather than thrown, so callers go on.
            saveAccounts();
        }
    }

    /**
     * Step 2: uploading the album.
     */
    public class PublishStep extends JPanel {

        final JTextField remoteDirectory = new JTextField(30);
        final JLabel albumURL = new JLabel(" ");

        /** Uploads new and changed files only */
        public final Action smartUploadAction = new AbstractAction(Msg.get("publish.smartUpload")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                upload(false);
            }
        };

        /** Uploads all files */
        public final Action fullUploadAction = new AbstractAction(Msg.get("publish.fullUpload")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                upload(true);
            }
        };

        PublishStep() {
            super(new BorderLayout(8, 8));
            ControlPanel fields = new ControlPanel();
            fields.add(new JLabel(Msg.get("publish.remoteDirectory")));
            fields.add("tab hfill", remoteDirectory);
            fields.add("br", new JLabel(Msg.get("publish.albumAddress")));
            fields.add("tab hfill", albumURL);
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 8));
            buttons.add(new JButton(smartUploadAction));
            buttons.add(new JButton(fullUploadAction));
            fields.add("p center", buttons);
            add(fields, BorderLayout.NORTH);
            AlbumBean engine = context.getEngine();
            String dir = engine != null ? engine.getRemoteDirectory() : null;
            // Uses the engine's stored remote directory when non-empty, otherwise the project
            // name, and "" when there is no engine.
            remoteDirectory.setText(dir != null && !dir.isEmpty() ? dir : engine != null ? defaultRemoteDirectory() : "");
        }

        private String defaultRemoteDirectory() {
            AlbumProject ap = context.getEngine().getCurrentProject();
            return ap != null ? ap.getName() : "";
        }

        /**
         * Copies the UI into the engine first, and any error stops before anything is queued. The
         * job runs after any connection still in the queue and connects first if the bean is not
         * connected, using the account last set on it.
         */
        private void upload(boolean fullUpdate) {
            AlbumBean engine = context.getEngine();
            try {
                window.ui2Engine();
            } catch (Exception ex) {
                Debug.showErrorDialog(JPublishWizard.this, ex);
                return;
            }
            engine.setRemoteDirectory(remoteDirectory.getText().trim());
            JTransferProgressDialog progress = new JTransferProgressDialog(window, Msg.get("publish.publishAlbumTitle"), false);
            progress.setLocationRelativeTo(JPublishWizard.this);
            // The method reference binds the bean present when upload is called, so Abort cancels
            // that bean.
            progress.onAbort(uploadBean::cancelUpload);
            worker.submit(() -> {
                // The progress dialog receives transfer events only while this job runs; the
                // finally block detaches it.
                uploadBean.addTransferListener(progress);
                SwingUtilities.invokeLater(() -> progress.setVisible(true));
                try {
                    if (!uploadBean.isConnected()) {
                        uploadBean.connect();
                    }
                    uploadBean.uploadAlbum(engine, fullUpdate);
                    String url = uploadBean.getAlbumURL();
                    // Runs on the worker, so an IOException from saving the properties reaches the
                    // general handler below and appears as an error dialog.
                    markPublished(url, remoteDirectory.getText().trim());
                    SwingUtilities.invokeLater(() -> {
                        progress.setVisible(false);
                        albumURL.setText(url != null ? url : " ");
                        status.setText(Msg.get("publish.albumPublished"));
                    });
                } catch (OperationAbortedException ex) {
                    // An aborted UploadBean stays cancelled: the next upload gets a new one on the same account
                    AccountProfile account = uploadBean.getAccountProperties();
                    uploadBean.disconnect();
                    uploadBean = new UploadBean();
                    uploadBean.setAccountProperties(account);
                    SwingUtilities.invokeLater(() -> {
                        progress.setVisible(false);
                        status.setText(Msg.get("ui.operationAborted"));
                    });
                } catch (Exception ex) {
                    SwingUtilities.invokeLater(() -> {
                        progress.setVisible(false);
                        Debug.showErrorDialog(JPublishWizard.this, ex);
                    });
                } finally {
                    uploadBean.removeTransferListener(progress);
                }
            });
        }

        /** Records the address and time of publishing in the album's root folder. */
        private void markPublished(String url, String remotePath) throws java.io.IOException {
            AlbumProject ap = context.getEngine().getCurrentProject();
            if (ap == null || ap.getRootFolder() == null) {
                return;
            }
            // Times are stored as milliseconds since the epoch. firstPublishedDate is written only
            // once, while lastPublishedDate and remotePath are replaced each time.
            AlbumObjectProperties props = ap.getRootFolder().getProperties();
            long now = new Date().getTime();
            if (!props.containsKey("firstPublishedDate")) {
                props.put("firstPublishedDate", now);
            }
            props.put("lastPublishedDate", now);
            props.put("remotePath", remotePath);
            // A null address leaves any previously stored albumURL in place, which connected()
            // then displays.
            if (url != null) {
                props.put("albumURL", url);
            }
            props.save();
        }
    }

    /**
     * The account step is built before the publish step, and createSecondStep decides which panel
     * becomes the second card. publishStep is built either way.
     */
    public JPublishWizard(MileNixContext context) {
        super(context.getFrame(), Msg.get("publish.publishAlbumTitle"), false);
        this.context = context;
        this.window = context.getFrame();
        accountsStep = new AccountsStep();
        publishStep = new PublishStep();
        cardPanel.add(accountsStep, ACCOUNTS);
        cardPanel.add(createSecondStep(), PUBLISH);
        cardPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JButton back = new JButton(Msg.get("ui.back"));
        back.addActionListener(e -> cards.show(cardPanel, ACCOUNTS));
        // The button shares connectAction, so it follows the action's enabled state set by the
        // accounts step.
        JButton connect = new JButton(accountsStep.connectAction);
        JButton close = new JButton(Msg.get("ui.close"));
        // Close only hides the dialog; it does not dispose it, so windowClosed does not run for
        // it.
        close.addActionListener(e -> {
            accountsStep.store();
            setVisible(false);
        });
        JPanel south = new JPanel(new BorderLayout());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(back);
        buttons.add(connect);
        buttons.add(close);
        status.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        south.add(status, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.EAST);
        getContentPane().add(cardPanel, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                accountsStep.store();
                worker.submit(uploadBean::disconnect);
            }
        });
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(window);
    }

    /** The step after the accounts */
    protected JPanel createSecondStep() {
        return publishStep;
    }

    /** Connects in the background; on success the second step is shown. */
    protected void connect(AccountProfile ap) {
        // The status is set on the event thread before the job is queued; the job itself may wait
        // behind an upload.
        status.setText(Msg.get("publish.communicating") + "...");
        worker.submit(() -> {
            try {
                // The old connection is closed before the bean is pointed at the new account.
                uploadBean.disconnect();
                uploadBean.setAccountProperties(ap);
                uploadBean.connect();
                // Only a successful connection shows the publish card and calls connected(); a
                // failure clears the status and stays on the accounts step.
                SwingUtilities.invokeLater(() -> {
                    status.setText(Msg.get("publish.connectedTo", ap.getFtpServer()));
                    cards.show(cardPanel, PUBLISH);
                    connected();
                });
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    status.setText(" ");
                    Debug.showErrorDialog(JPublishWizard.this, ex);
                });
            }
        });
    }

    /** Called on the event thread after connecting */
    protected void connected() {
        // Shows the albumURL property that markPublished stored in the root folder, or a space
        // when there is no project, root folder or stored address.
        publishStep.albumURL.setText(context.getEngine().getCurrentProject() != null
                && context.getEngine().getCurrentProject().getRootFolder() != null
                && context.getEngine().getCurrentProject().getRootFolder().getProperties().get("albumURL") != null
                ? String.valueOf(context.getEngine().getCurrentProject().getRootFolder().getProperties().get("albumURL")) : " ");
    }

    private void saveAccounts() {
        try {
            AccountManager.getInstance().saveAccounts();
        } catch (Exception ex) {
            Debug.showErrorDialog(this, ex);
        }
    }
}
