/*
 * Runs background tasks one at a time, in submit order, on a single named worker thread and keeps
 * a locked list of tasks that were submitted and have not finished or been cancelled. Each task
 * wraps doInBackground with bookkeeping: it marks the project and the frame's spinner busy,
 * reports aborts and errors, then in a finally block takes itself off the list, clears running,
 * calls done() and posts onDone to the event thread. Callers query one project's tasks, optionally
 * only queued ones or one type, through streams over a snapshot of the list.
 */
package se.dradedex.milenix;

import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.dradedex.util.NamedThreadFactory;

@SuppressWarnings({"rawtypes"})
class TaskManager<T extends TaskManager.BackgroundTask> {

    // tm and future are assigned by submit; before that future is null, so getLastError, isAborted
    // and completedNormally need the task submitted first.
    public static abstract class BackgroundTask implements Callable{
        protected Runnable onDone;
        protected Consumer<Exception> onError;
        protected Future future;
        protected TaskManager tm;
        protected final AlbumProject ap;
        private String name = "Unnamed";

        private boolean running;

        private boolean cancelled;

        public BackgroundTask(AlbumProject ap){
            this.ap = ap;
        }

        public void onDone(Runnable c){
            onDone = c;
        }

        public void onError(Consumer<Exception> c){
            onError = c;
        }

        /**
         * cancel(true) interrupts the worker if the task is running; unlike cancel() this neither
         * sets cancelled nor removes the task here.
         */
        public void abort(){
            if(future != null){
                future.cancel(true);
            }
        }

        /**
         * cancel(false) does not interrupt a running task, so once one is running the future
         * usually refuses; the flag is set and the task removed only when the future accepts, or
         * when the task was never submitted.
         */
        public boolean cancel() {
            boolean ok = true;
            if(future != null){
                ok = future.cancel(false);
            }
            if (ok) {
                cancelled = true;
                if (tm != null) {
                    synchronized (tm.tasks) {
                        tm.tasks.remove(this);
                    }
                }
            }
            return cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Blocks until the task ends and returns the exception it threw, or the interrupt; a
         * cancelled future makes get() throw CancellationException, which is not caught here.
         */
        public Throwable getLastError(){
            try{
                future.get();
            } catch (ExecutionException ex) {
                return ex.getCause();
            } catch (InterruptedException ex){
                return ex;
            }
            return null;
        }

        public boolean isRunning(){ return running; }
        /**
         * The cancel check comes first so getLastError, which would throw for a cancelled future,
         * is reached only for tasks that were not cancelled.
         */
        public boolean isAborted(){ return future.isCancelled() || getLastError() instanceof OperationAbortedException; }

        /**
         * Blocks until the task ends; true only when it returned a value without being cancelled,
         * interrupted or throwing.
         */
        public boolean completedNormally(){
            try{
                future.get();
            }catch(CancellationException | InterruptedException | ExecutionException ignored){
                return false;
            }
            return future.isDone() && !future.isCancelled();
        }

        public Object call() throws Exception {
            try {
                running = true;
                ap.workStarted();
                MileNixContext.getInstance().getFrame().progressSpinner.workStarted();
                return doInBackground();
            } catch (OperationAbortedException ex) {
                System.out.println(Msg.get("ui.taskAborted", getName()));
                MileNixContext.getInstance().getFrame().statusBar.setText(Msg.get("ui.taskAborted", getName()));
                if (ex.getMessage() != null) {
                    JOptionPane.showMessageDialog(MileNixContext.getInstance().getFrame(), ex.getMessage(), Msg.get("ui.operationAborted"), JOptionPane.ERROR_MESSAGE);
                }
                throw ex;
            } catch (Exception ex) {
                // Runtime exceptions get a full stack trace on stderr; checked ones print only
                // their text to stdout.
                System.out.println("\n***** Error processing " + getName() + ": *****");
                if(ex instanceof RuntimeException){
                    ex.printStackTrace(System.err);
                }else{
                    System.out.println(ex);
                }

                if(onError != null){
                    SwingUtilities.invokeLater(()->onError.accept(ex));
                }

                throw ex;
            } finally {
                MileNixContext.getInstance().getFrame().progressSpinner.workDone();
                ap.workDone();
                synchronized (tm.tasks) {
                    tm.tasks.remove(this);
                }
                running = false;
                done();
                if(onDone != null){
                    SwingUtilities.invokeLater(onDone);
                }
            }
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        protected abstract Object doInBackground() throws Exception;
        protected void done(){}
    }

    private final LinkedList<T> tasks = new LinkedList<>();
    private final ExecutorService executor;

    public TaskManager(String name) {
        // A single thread means a queued task starts only after the one before it finishes.
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(name));
    }

    public boolean submit(T task){
        // tm is set before submitting because call() uses tm.tasks in its finally block.
        task.tm = this;
        task.future = executor.submit(task);
        synchronized(tasks){
            tasks.add(task);
        }
        return true;
    }

    public Stream<T> getTasks(AlbumProject ap) {
        synchronized(tasks){
            // The stream is lazy, so the list is copied while the lock is held and the filter
            // runs on the copy after the lock is released.
            return new LinkedList<>(tasks).stream().filter(t->t.ap.equals(ap));
        }
    }

    // The running flag is read when the stream is consumed, not when it is created.
    public Stream<T> getQueuedTasks(AlbumProject ap){
        synchronized(tasks){
            return getTasks(ap).filter(t->!t.isRunning());
        }
    }

    public Stream<T> getTasks(AlbumProject ap, Class<T> type) {
        synchronized(tasks){
            return new LinkedList<>(tasks).stream().filter(t->t.ap.equals(ap) && type.isInstance(t));
        }
    }

}
