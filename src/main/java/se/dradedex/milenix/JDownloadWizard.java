/*
 * Reuses the publish wizard's account step and replaces its second step with fields for a remote
 * folder and a local destination. The Download button hands the work to the wizard's worker, which
 * first registers the progress dialog as a transfer listener and then fetches the remote folder
 * into a new temporary folder. Back on the Swing event thread, the dialogs are hidden and a
 * project folder is made under the destination and rebuilt from the downloaded album. An abort
 * only hides the progress dialog; other failures are shown as error dialogs.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import se.dradedex.component.ControlPanel;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;

/**
 * File > Import > Published album: the publish wizard's accounts step, then a step that downloads
 * a published album folder into My Albums and opens its project.
 */
@SuppressWarnings("serial")
public class JDownloadWizard extends JPublishWizard {

    private JTextField remoteDirectory;
    private JTextField destination;

    public JDownloadWizard(MileNixContext context) {
        super(context);
        setTitle(Msg.get("ui.importPublishedAlbum"));
    }

    @Override
    protected JPanel createSecondStep() {
        remoteDirectory = new JTextField(30);
        // Starts out as the absolute path of the My Albums location.
        destination = new JTextField(new File(Config.getConfig().getMyAlbumsLocation()).getAbsolutePath(), 30);
        JPanel step = new JPanel(new BorderLayout(8, 8));
        ControlPanel fields = new ControlPanel();
        fields.add(new JLabel(Msg.get("publish.remoteDirectory")));
        fields.add("tab hfill", remoteDirectory);
        fields.add("br", new JLabel(Msg.get("ui.destination")));
        fields.add("tab hfill", destination);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        // Made while the superclass constructor runs, so no subclass fields are used here
        JButton downloadButton = new JButton(Msg.get("publish.download"));
        downloadButton.addActionListener(e -> download());
        buttons.add(downloadButton);
        fields.add("p center", buttons);
        step.add(fields, BorderLayout.NORTH);
        return step;
    }

    @Override
    protected void connected() {
        // Nothing from the current project applies here
    }

    private void download() {
        String remote = remoteDirectory.getText().trim();
        if (remote.isEmpty()) {
            return;
        }
        // The project is named after the last element of the remote path, e.g. "pub/summer" gives
        // "summer".
        String name = new File(remote).getName();
        File albumsDir = new File(destination.getText().trim());
        JTransferProgressDialog progress = new JTransferProgressDialog(window, getTitle(), false);
        progress.setLocationRelativeTo(this);
        // Abort in the dialog cancels the running transfer through the same uploadBean the worker
        // uses.
        progress.onAbort(uploadBean::cancelUpload);
        worker.submit(() -> {
            uploadBean.addTransferListener(progress);
            SwingUtilities.invokeLater(() -> progress.setVisible(true));
            try {
                // The album is fetched into a temporary folder and made into a project the way
                // File > Import > Local album does it
                File album = java.nio.file.Files.createTempDirectory("milenix-import").toFile();
                uploadBean.downloadFiles(remote, album);
                SwingUtilities.invokeLater(() -> {
                    progress.setVisible(false);
                    setVisible(false);
                    // A remote path whose name part is empty, such as "/", falls back to "album".
                    File projectDir = IO.ensureUnique(albumsDir, name.isEmpty() ? "album" : name);
                    projectDir.mkdirs();
                    try {
                        RecoveryTool.recreateProjectFromAlbum(album, projectDir);
                    } catch (Exception ex) {
                        Debug.showErrorDialog(window, ex);
                    }
                });
            } catch (OperationAbortedException ex) {
                SwingUtilities.invokeLater(() -> progress.setVisible(false));
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    progress.setVisible(false);
                    Debug.showErrorDialog(this, ex);
                });
            } finally {
                // Runs on every outcome, so the dialog stops getting transfer events once the
                // worker task ends.
                uploadBean.removeTransferListener(progress);
            }
        });
    }
}
