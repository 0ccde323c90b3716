package net.milenix.util;

/**
 * An operation on one item that may throw.
 */
@FunctionalInterface
public interface Operation<T> {
    /**
     * Any exception, checked or unchecked, passes straight to the caller.
     */
    void accept(T item) throws Exception;
}
