package net.milenix.util;

/**
 * An operation on two values that may throw.
 */
@FunctionalInterface
public interface BiOperation<T, U> {
    /**
     * Any exception, checked or unchecked, passes straight to the caller.
     */
    void accept(T t, U u) throws Exception;
}
