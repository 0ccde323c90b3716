/*
 * Runs one project's upload as a background task. The account is looked up from the engine's
 * settings, then an UploadBean connects, uploads and disconnects. Its transfer events drive the
 * progress-manager status ts. Aborting from the progress manager cancels the running transfer
 * through the uploadBean field, and the listener methods also ask each progress event to stop once
 * ts is aborted.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

import net.milenix.component.JProgressManager;

import se.dradedex.component.JNotification;
import se.dradedex.milenix.event.ProgressEvent;
import se.dradedex.milenix.event.TransferListener;
import se.dradedex.util.StringUtil;

/**
 * The multi maker's background upload of one project (beside MakeAlbumTask): uploads the album
 * with the project's account and reports progress through a progress-manager task status.
 */
public class UploadAlbumTask extends TaskManager.BackgroundTask implements TransferListener {
  final AlbumBean engine;
  final MileNixFrame window;
  private final PrintStream log;
  JProgressManager.TaskStatus ts = new JProgressManager.TaskStatus();
  /**
   * Volatile because the abort callback reads it from a thread other than the one running
   * doInBackground; it is null outside the connected upload.
   */
  private volatile UploadBean uploadBean;

  /** Uploads with the settings of an engine (e.g. the one a make just used). */
  public UploadAlbumTask(AlbumBean engine, MileNixFrame window, PrintStream log) {
    super(engine.getCurrentProject());
    this.engine = engine;
    this.window = window;
    this.log = log;
    init();
  }

  /** Uploads a project as saved in its project file. */
  public UploadAlbumTask(AlbumProject ap, MileNixContext context, MileNixFrame window, PrintStream log) throws IOException {
    super(ap);
    this.window = window;
    this.log = log;
    engine = new AlbumBean(context);
    Properties props = MileNixUtilities.importProject(ap.getProjectFile());
    engine.setProperties(props);
    engine.setCurrentProject(ap);
    init();
  }

  private void init() {
    setName(StringUtil.limit(ap.getName(), 30) + " (" + Msg.get("ui.upload") + ")");
    ts.setMessage(getName());
    // Abort order: mark ts as aborted, stop the transfer in progress, then cancel and abort the
    // task and drop its status. The bean is read once into a local because doInBackground may
    // clear the field in between.
    ts.onAbort(() -> {
      ts.abort();
      UploadBean bean = uploadBean;
      if (bean != null) {
        bean.cancelUpload();
      }
      cancel();
      abort();
      window.progressManager.removeTask(ts);
    });
    onError(ex -> window.showNotification(new JNotification(Msg.get("ui.errorUploadingProject", ap.getName(), ex.getMessage()), JNotification.Type.ERROR)));
  }

  @Override
  protected Object doInBackground() throws Exception {
    window.progressManager.startTask(ts);
    // Without an account that matches the engine's settings, the IOException ends the task before
    // any connection is made.
    AccountProfile account = AccountManager.getInstance().findCurrentAccount(engine);
    if (account == null) {
      throw new IOException(Msg.get("ui.noAccountForUpload", ap.getName()));
    }
    UploadBean bean = new UploadBean();
    bean.setAccountProperties(account);
    bean.addTransferListener(this);
    uploadBean = bean;
    log.println(Msg.get("ui.uploadingAlbumStarted", ap.getName(), bean.getFtpServer()));
    bean.connect();
    try {
      bean.uploadAlbum(engine, false);
      log.println(Msg.get("ui.uploadingAlbumDone", ap.getName(), bean.getPrintableAlbumURL(), bean.getStopwatch()));
    } finally {
      bean.disconnect();
      bean.removeTransferListener(this);
      uploadBean = null;
    }
    return null;
  }

  @Override
  protected void done() {
    window.progressManager.removeTask(ts);
  }

  @Override
  public void fileProcessingStarted(ProgressEvent e) {
    if (ts.isAborted()) {
      e.abortProcessing();
    }
    ts.setSubMessage(e.msg);
    // Events without a known total only update the sub message and leave the progress bar as it
    // is.
    if (e.total > 0) {
      ts.setProgress(Msg.get("progress.processingInfo2", e.processed, e.total), (int) e.processed, (int) e.total);
    }
  }

  @Override
  public void fileProcessingFinished(ProgressEvent e) {
    // A finished file is reported the same way as a started one, so the counter moves on after
    // each file.
    fileProcessingStarted(e);
  }

  @Override
  public void fileProcessingProgress(ProgressEvent e) {
    if (ts.isAborted()) {
      e.abortProcessing();
    }
  }

  @Override
  public void errorOccured(Throwable t, File dir) {
    log.println(Msg.get("console.errorProcessingInfo", dir, t.toString()));
  }
}
