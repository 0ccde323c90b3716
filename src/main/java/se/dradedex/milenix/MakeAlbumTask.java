/*
 * Runs album generation for one project as a background task, relaying the engine's progress,
 * status, warnings and per-object errors to the window's progress manager, status bar and
 * notifications, since the task registers itself as the engine's listener. The engine comes from
 * the project file, from the window's current settings, or is passed in ready-made; with a
 * passed-in engine the task does not build and only waits. Pause and abort share `pauseMonitor`
 * between the status callbacks and the engine thread, which blocks inside progress events while
 * paused. `done` unregisters the listener and removes the progress entry.
 */
package se.dradedex.milenix;

import java.awt.Component;
import java.io.IOException;
import java.util.Properties;
import java.util.function.Function;

import javax.script.ScriptException;

import net.milenix.component.JProgressManager;

import se.dradedex.component.JNotification;
import se.dradedex.tags.ElementException;
import se.dradedex.util.Debug;
import se.dradedex.util.StringUtil;

public class MakeAlbumTask extends TaskManager.BackgroundTask implements AlbumBeanListener {
  AlbumBean engine;
  /**
   * Null selects `smartMakeAlbum`; otherwise `makeAlbum` runs with append mode set to the
   * negation, so true rebuilds without appending images.
   */
  Boolean forceRebuild;
  /**
   * Lock shared by the abort and pause callbacks and `updateProgress`; the engine thread waits on
   * it while the task is paused.
   */
  private final Object pauseMonitor = new Object();
  JProgressManager.TaskStatus ts = new JProgressManager.TaskStatus();
  MileNixFrame window;
  TaskManager.BackgroundTask chainedTask; // when we need another task to continue afterwards
  /**
   * True only for the constructor that takes an engine. Init then starts the progress entry at
   * once, and `doInBackground` waits instead of building.
   */
  private boolean handover;

  public MakeAlbumTask(AlbumProject ap, MileNixContext context, MileNixFrame window) throws IOException {
    super(ap);
    init(context, window);
    // Reads the project again so a read failure reaches the caller; the read inside init ignores
    // `IOException`.
    Properties props = MileNixUtilities.importProject(ap.getProjectFile());
    engine.setProperties(props);
  }

  public MakeAlbumTask(MileNixContext context, MileNixFrame window) throws IOException {
    super(window.getCurrentProject());
    init(context, window);
    // Runs after init has loaded the project file's properties; the variants are then copied from
    // the window's own engine.
    window.ui2Engine(engine);

    engine.setImageVariants(window.engine.getImageVariants());
    engine.setThumbVariants(window.engine.getThumbVariants());
  }

  public MakeAlbumTask(AlbumBean engine, MileNixFrame window) {
    super(engine.getCurrentProject());
    // Both fields must be set before init, which creates an engine only when `engine` is null and
    // starts the progress entry only when `handover` is set.
    handover = true;
    this.engine = engine;

    init(MileNixContext.getInstance(), window);
  }

  public Boolean isForceRebuild() {
    return forceRebuild;
  }

  public void setForceRebuild(Boolean forceRebuild) {
    this.forceRebuild = forceRebuild;
  }

  private void init(MileNixContext context, MileNixFrame window) {
    this.window = window;
    // The project name is cut by `StringUtil.limit` with a limit of 30 before the short task label
    // is appended.
    setName(StringUtil.limit(ap.getName(), 30) + " (" + Msg.get("ui.makeTaskShortName") + ")");
    ts.setMessage(getName());
    // Abort marks the status aborted and cancels under the lock, waking an engine thread parked in
    // `updateProgress`. The engine is told to stop at its next image event. The progress entries
    // of this task and of a chained upload are removed.
    ts.onAbort(() -> {
      synchronized (pauseMonitor) {
        ts.abort();
        cancel();

        // Wake up thread so it can be aborted
        if (ts.isStarted())
          pauseMonitor.notifyAll();
      }
      if (chainedTask instanceof UploadAlbumTask)
        window.progressManager.removeTask(((UploadAlbumTask)chainedTask).ts);
      window.progressManager.removeTask(ts);
    });
    ts.onPause(() -> {
      synchronized (pauseMonitor) {
        // Notifies only when the status is no longer paused, so the waiting engine thread resumes.
        if (!ts.isPaused())
          pauseMonitor.notifyAll();
      }
    });

    if (engine == null) {
      engine = new AlbumBean(context);
      // A failed read leaves the new engine with its default properties.
      try {
        Properties props = MileNixUtilities.importProject(ap.getProjectFile());
        engine.setProperties(props);
      } catch (IOException ignore) {
      }
      engine.setCurrentProject(ap);
    }
    engine.addAlbumBeanListener(this);

    // Records the exception on the project and shows its message as a link. Clicking opens the
    // skin error dialog for `ElementException` or `ScriptException`, and the generic error dialog
    // otherwise.
    onError(ex -> {
      ap.lastExceptionProperty.set(ex);
      JNotification n = new JNotification(Msg.get("ui.errorMakingProject", ap.getName(), "<a href=\"about:blank\">" + ex.getMessage() + "</a>"), JNotification.Type.ERROR);
      n.onLinkClicked(he -> {
        n.setVisible(false);
        if (ex instanceof ElementException || ex instanceof ScriptException) {
          JSkinErrorDialog d = new JSkinErrorDialog(MileNixContext.getInstance(), ex);
          d.setVisible(true);
        }
        else
          Debug.showErrorDialog(window, ex);
      });
      window.showNotification(n);
    });
    if (handover)
      window.progressManager.startTask(ts);
  }

  public TaskManager.BackgroundTask getChainedTask() {
    return chainedTask;
  }

  public void setChainedTask(TaskManager.BackgroundTask chainedTask) {
    this.chainedTask = chainedTask;
  }

  @Override
  protected Object doInBackground() throws Exception {
    ap.lastExceptionProperty.set(null);
    if (!handover) {
      window.progressManager.startTask(ts);
      // The script environment is passed in through `multiMaker` and the engine's environment is
      // stored back afterwards, so the next task reuses it.
      engine.setScriptEnvironment(window.multiMaker.sharedScriptEnvironment);
      if (forceRebuild != null) {
        engine.setAppendImages(!forceRebuild);
        engine.makeAlbum();
      }
      else {
        engine.smartMakeAlbum();
      }
      window.multiMaker.sharedScriptEnvironment = engine.getScriptEnvironment();
    }
    else {
      try {
        // Blocks on this task's own monitor until notified; an interrupt becomes
        // `OperationAbortedException`.
        synchronized (this) {
          wait();  // Background task is either paused or done
        }
      } catch (InterruptedException ex) {
        throw new OperationAbortedException();
      }
    }
    return null;
  }

  @Override
  public void albumMakingStarted(boolean changes) {
    window.statusBar.setText(Msg.get("ui.makingAlbumStarted", ap.getName(), changes ? Msg.get("ui.changes") : Msg.get("ui.all")));
  }

  @Override
  protected void done() {
    window.progressManager.removeTask(ts);
    // Unregistering stops the engine, which can outlive the task when handed over, from calling
    // back into it.
    engine.removeAlbumBeanListener(this);
  }

  private void updateProgress(AlbumBeanEvent e) {
    // Called on the engine thread, so a paused task blocks processing here; an interrupt just lets
    // it continue.
    synchronized (pauseMonitor) {
      if (ts.isPaused()) {
        try {
          pauseMonitor.wait();
        } catch (InterruptedException ignore) {
        }
      }
    }
    String msg = "";
    // Events outside the output root are prefixed with their folder: dir "trips" and msg "a.jpg"
    // give "trips/a.jpg".
    if (!e.dir.equals(engine.getInterpretedOutputDirectory()))
      msg = e.dir.getName() + "/";
    msg += e.msg;
    ts.setSubMessage(msg);
    // Progress is set only when a positive total is known.
    if (e.totalFiles > 0)
      ts.setProgress(Msg.get("progress.processingInfo2", e.processedFiles, e.totalFiles), e.processedFiles, e.totalFiles);
  }

  @Override
  public void status(String message) {
    ts.setSubMessage(message);
  }

  @Override
  public void warning(String message) {
    JNotification n = new JNotification(message, JNotification.Type.WARNING);
    n.setPriority(JNotification.Priority.HIGH);
    n.setExpiration(6);
    window.showNotification(n);
  }

  @Override
  public boolean requestConfirmation(String message, Function<Component, Boolean> showDialog) {
    // Shows the engine's dialog with the window as parent and returns the user's answer.
    return showDialog.apply(window);
  }

  @Override
  public void imageProcessingStarted(AlbumBeanEvent e) {
    // Abort is checked on both start and finish events, so the engine stops at the next image
    // boundary.
    if (ts.isAborted())
      e.abortProcessing();
    updateProgress(e);
  }

  @Override
  public void imageProcessingFinished(AlbumBeanEvent e) {
    if (ts.isAborted())
      e.abortProcessing();
    updateProgress(e);
  }

  @Override
  public void errorOccured(Throwable t, AlbumObject ao) {
    String msg = Msg.get("ui.objectSkippedError", ao.getPathFromRoot(), t.toString());
    JHtmlBox box = new JHtmlBox(msg);
    JNotification n = new JNotification(box, JNotification.Type.WARNING);
    // The link moves the album explorer to the failed object and plays a sound.
    box.onLinkClicked(he -> {
      window.albumExplorer.gotoPath(ao.getPathFromRoot());
      Sounds.play("Frog.aiff");
    });
    n.setPriority(JNotification.Priority.HIGH);
    n.setExpiration(12);
    window.showNotification(n);
  }

  public AlbumBean getEngine() {
    return engine;
  }
}
