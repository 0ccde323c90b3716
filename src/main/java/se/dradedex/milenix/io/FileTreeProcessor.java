package se.dradedex.milenix.io;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.function.Function;
import java.util.stream.Stream;

import se.dradedex.milenix.OperationAbortedException;

/**
 * Processes a file tree as a parallel stream on a pool of its own, which can be shut down to abort
 * the processing: the workers are interrupted and the waiting caller gets an
 * OperationAbortedException.
 */
public class FileTreeProcessor implements AutoCloseable {

	private final FileTreeCollection files;
	/**
	 * One worker per available processor. The pool is private, so shutting it down stops only this
	 * processing.
	 */
	private final ForkJoinPool pool = new ForkJoinPool(Runtime.getRuntime().availableProcessors());

	public FileTreeProcessor(FileTreeCollection files) {
		this.files = files;
	}

	public FileTreeProcessor(File[] roots, FileFilter filter) {
		this(new FileTreeCollection(roots, filter));
	}

	/**
	 * Runs the function over a parallel stream of the tree and waits for its result. Runtime
	 * exceptions thrown by the function reach the caller as they are; a folder that cannot be read
	 * gives an IOException.
	 */
	public <R> R process(Function<Stream<File>, R> func) throws IOException {
		// Run inside this pool, so the parallel stream's work uses its workers and not the common
		// pool.
		ForkJoinTask<R> task = pool.submit(() -> func.apply(files.stream().parallel()));
		try {
			return task.get();
		} catch (InterruptedException ex) {
			// The caller was interrupted while waiting, so the workers are stopped too before the
			// abort is reported.
			shutdownNow();
			throw new OperationAbortedException();
		} catch (CancellationException ex) {
			throw new OperationAbortedException();
		} catch (ExecutionException ex) {
			Throwable cause = ex.getCause();
			if (cause instanceof UncheckedIOException) {
				// Unwraps the IOException from the tree iterator so the caller sees it directly.
				throw ((UncheckedIOException) cause).getCause();
			} else if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			}
			// Any other Throwable is wrapped in an IOException.
			throw new IOException(cause);
		}
	}

	public void shutdownNow() {
		pool.shutdownNow();
	}

	public boolean isShutdown() {
		return pool.isShutdown();
	}

	@Override
	public void close() {
		// Closing interrupts work still running instead of waiting for it.
		pool.shutdownNow();
	}
}
