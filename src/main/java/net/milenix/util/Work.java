package net.milenix.util;

import com.drew.lang.annotations.NotNull;

import java.awt.Component;
import java.awt.Dialog;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.milenix.undo.UndoHandler;
import net.milenix.undo.UndoableGroupEdit;

import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.util.Debug;
import se.dradedex.util.Stopwatch;

/**
 * Easy way of non-ui processing data, with progress dialog, status feedback, etc.
 *
 * @param <T> The type of the data items
 */
public class Work<T> {

    @NotNull
    private Stream<T> data;

    private Counter processed = new Counter();

    private final MonitoredWorkQueue workQueue;

    private Function<T, String> message;

    /**
     * Starts as OK so work runs without any prompt; only inform() and ask() change it, and a No or
     * Cancel answer there makes forEach, showResult and printResult do nothing.
     */
    private int userChoice = JOptionPane.OK_OPTION;

    private Consumer<WorkException> errorHandler;

    private Predicate<T> filter;

    private Stopwatch stopwatch;

    /**
     * The default status is the item's toString(). The dialog belongs to the application frame and
     * is titled "Untitled work" until titled() or owner() override that.
     */
    private Work(Stream<T> stream) {
        this.message = item -> item.toString();
        this.stopwatch = new Stopwatch();
        this.workQueue = new MonitoredWorkQueue(MileNixContext.getInstance().getFrame(), "Untitled work");
        this.data = stream;
    }

    /**
     * Creates a {@link Work} from a {@link Collection}.
     *
     * @param data The data to do the work on
     * @param <T> The type of the data
     * @return a new {@link Work} instance
     */
    public static <T> Work<T> on(Collection<T> data) {
        return on(data.stream());
    }

    /**
     * Creates a {@link Work} from an array.
     *
     * @param data The data to do the work on
     * @param <T> The type of the data
     * @return a new {@link Work} instance
     */
    public static <T> Work<T> on(T[] data) {
        return on(Arrays.stream(data));
    }
    /**
     * Creates a {@link Work} from a {@link Stream}.
     *
     * @param data The data to do the work on
     * @param <T> The type of the data
     * @return a new {@link Work} instance
     */
    public static <T> Work<T> on(Stream<T> data) {
        return new Work<>(data);
    }

    /**
     * Sets the title of this work.
     *
     * @param title The title
     * @return this
     */
    public Work<T> titled(String title) {
        this.workQueue.title = title;
        return this;
    }

    /**
     * Sets the owner window for the progress dialog
     * @param parentComponent The parent window
     * @return this
     */
    public Work<T> owner(Component parentComponent) {
        this.workQueue.parentComponent = parentComponent;
        return this;
    }

    /**
     * Sets a function that produces a status/message for every data item processed. This will be the message displayed
     * on the progress dialog while processing occurs.
     * @param messageSupplier - function that produces a status string when given a data item
     * @return this
     */
    public Work<T> status(Function<T, String> messageSupplier) {
        this.message = messageSupplier;
        return this;
    }

    public Work<T> parallelism(int parallelism) {
        this.workQueue.setParallelism(parallelism);
        return this;
    }

    /**
     * Only Yes or OK count as going ahead; No, Cancel and closing the prompt window all cancel.
     */
    public boolean isCancelled() {
        return userChoice != JOptionPane.YES_OPTION && userChoice != JOptionPane.OK_OPTION;
    }

    /**
     * This wraps the stream lazily, so it has to be called before forEach, which consumes the
     * stream.
     */
    public Work<T> filter(Predicate<T> filter) {
        this.data = this.data.filter(filter);
        return this;
    }

    public Work<T> forEach(Operation<T> op) {
        // The counter only goes up after op returns normally, so items that throw or are skipped
        // by an abort are not counted.
        return forEach((item, ctr) -> {
            op.accept(item);
            ctr.incrementAndGet();
        });
    }

    /**
     * Does nothing if a prompt was declined. Blocks until the queue finishes. The data is a Stream
     * and can be traversed only once, so run forEach once per Work.
     */
    public Work<T> forEach(BiOperation<T, Counter> op) {
        if (isCancelled()) {
            return this;
        }
        // Errors from the queue are cast to WorkException. If no handler is set, the error dialog
        // is shown later on the Swing event thread.
        workQueue.onError(_we -> {
            WorkException we = (WorkException)_we;
            if (errorHandler != null) {
                errorHandler.accept(we);
            } else {
                SwingUtilities.invokeLater(() -> Debug.showErrorDialog(workQueue.parentComponent, we.getMessage(), we.getCause()));
            }
        });
        workQueue.submit(() -> {
            // The whole run is one undo group, registered before any item is touched, so every
            // edit made by op undoes together. The finally block ends the group even after an
            // abort or an error.
            final UndoableGroupEdit groupEdit = new UndoableGroupEdit(workQueue.title);
            UndoHandler.getInstance().undoableEditHappened(this, groupEdit);
            stopwatch.start();
            try {
                data.forEach(item -> {
                    try {
                        // The message is set before the abort check so the dialog names the item
                        // about to run.
                        workQueue.setMessage(message.apply(item));
                        if (workQueue.isAborted()) {
                            throw new OperationAbortedException();
                        }
                        op.accept(item, processed);
                    } catch (OperationAbortedException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        throw new WorkException("Error processing " + item.toString(), item, ex);
                    }
                });
            } catch (OperationAbortedException ignore) {

            } finally {
                stopwatch.stop();
                groupEdit.end();
                UndoHandler.getInstance().update();
            }
        });
        // The caller waits here until all work has run or has been aborted.
        workQueue.awaitCompletion();
        return this;
    }

    /**
     * The handler is read only when an error occurs. Because forEach blocks, set it before calling
     * forEach. This returns void, so it cannot be chained.
     */
    public void onError(Consumer<WorkException> errorHandler) {
        this.errorHandler = errorHandler;
    }

    public Work execute(Consumer<Work> code) {
        code.accept(this);
        return this;
    }

    public Work onDialogOpening(Consumer<Dialog> onOpeningDialog) {
        workQueue.onDialogOpening(onOpeningDialog);
        return this;
    }

    /**
     * Shows a modal OK/Cancel prompt, and the answer decides whether the following steps run.
     */
    public Work<T> inform(Object prompt) {
        userChoice = JOptionPane.showConfirmDialog(workQueue.parentComponent, prompt, workQueue.title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
        return this;
    }

    /**
     * Shows a modal Yes/No prompt; answering No cancels the following steps.
     */
    public Work<T> ask(Object question) {
        userChoice = JOptionPane.showConfirmDialog(workQueue.parentComponent, question, workQueue.title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        return this;
    }

    public Work<T> showResult() {
        return showResult(Msg.get("ui.workResultReport"));
    }

    public Work<T> showResult(String template) {
        if (isCancelled()) {
            return this;
        }
        // The template gets the Counter object as {0} and the Stopwatch as {1}, not plain numbers.
        JOptionPane.showMessageDialog(workQueue.parentComponent, MessageFormat.format(template, processed, stopwatch), workQueue.title,
                JOptionPane.INFORMATION_MESSAGE);
        return this;
    }

    public Work<T> printResult() {
        return printResult(Msg.get("ui.workResultReport"));
    }

    public Work<T> printResult(String template) {
        if (isCancelled()) {
            return this;
        }
        // Uses the same template arguments as showResult, but writes to standard output.
        System.out.println(MessageFormat.format(template, processed, stopwatch));
        return this;
    }

    public long getProcessed() {
        return processed.get();
    }

    public Stopwatch getTiming() {
        return stopwatch;
    }

    public boolean isAborted() {
        return workQueue != null ? workQueue.isAborted() : false;
    }

    /**
     * Sets the number of milliseconds that have to pass before the progress dialog pops up. If your workload is such
     * that it completes quickly, you probably want to set a suitable higher value here to avoid the popup showing
     * several times a second, every time you invoke this kind of work.
     * @param millisToPopup The number of milliseconds to elapse before dialog shows up.
     * @return this
     */
    public Work<T> millisToPopup(int millisToPopup) {
        this.workQueue.setMillisToPopup(millisToPopup);
        return this;
    }
}
