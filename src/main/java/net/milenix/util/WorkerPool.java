/*
 * Runs a caller-supplied function or consumer over a stream as one task on a private ForkJoinPool
 * and blocks the calling thread until it finishes. Each overload submits the task, waits on it and
 * rethrows any failure unchecked. The Collection overloads pass the collection's parallel stream
 * on to the Stream overloads.
 */
package net.milenix.util;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

public class WorkerPool {

    private final ForkJoinPool pool;

    public WorkerPool(int parallelism) {
        // The null handler leaves uncaught worker exceptions to default handling, and false keeps
        // the pool's default last-in-first-out order for forked tasks.
        pool = new ForkJoinPool(parallelism, new MyWorkerThreadFactory(), null, false);
    }

    public <T, R> R process(Collection<T> coll, Function<Stream<T>, R> func) {
        return process(coll.parallelStream(), func);
    }

    public <T, R> R process(Stream<T> stream, Function<Stream<T>, R> func) {
        ForkJoinTask<R> fut = pool.submit(() -> {
            return func.apply(stream);
        });
        try {
            // get() blocks until func has returned, so the result is complete when this method
            // returns.
            return fut.get();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        } catch (ExecutionException ex) {
            // A RuntimeException from the task is rethrown as it is, so callers see the original
            // type; any other cause is wrapped.
            if (ex.getCause() instanceof RuntimeException) {
                throw (RuntimeException)ex.getCause();
            } else {
                throw new RuntimeException(ex.getCause());
            }
        }
    }

    public <T> void process(Collection<T> coll, Consumer<Stream<T>> consumer) {
        process(coll.parallelStream(), consumer);
    }

    public <T> void process(Stream<T> stream, Consumer<Stream<T>> consumer) {
        ForkJoinTask fut = pool.submit(() -> {
            consumer.accept(stream);
        });
        try {
            fut.get();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        } catch (ExecutionException ex) {
            if (ex.getCause() instanceof RuntimeException) {
                throw (RuntimeException)ex.getCause();
            } else {
                throw new RuntimeException(ex.getCause());
            }
        }
    }

    public ForkJoinPool getPool() {
        return pool;
    }

    /**
     * Gives the pool a MyWorkerThread for each worker it starts.
     */
    private static class MyWorkerThreadFactory implements ForkJoinPool.ForkJoinWorkerThreadFactory {
        @Override
        public ForkJoinWorkerThread newThread(ForkJoinPool pool) {
            return new MyWorkerThread(pool);
        }
    }

    private static class MyWorkerThread extends ForkJoinWorkerThread {

        protected MyWorkerThread(ForkJoinPool pool) {
            super(pool);
        }

    }
}
