package net.milenix.util;

/**
 * A function that may throw.
 */
@FunctionalInterface
public interface Func<T, R> {
    /**
     * Any exception, checked or unchecked, passes straight to the caller.
     */
    R apply(T t) throws Exception;
}
