package se.dradedex.milenix;

import com.adobe.internal.xmp.XMPException;

/**
 * A consumer that may fail with an XMPException, such as an XmpManager setter.
 */
@FunctionalInterface
public interface XMPConsumer<T> {

    /**
     * Lets a setter that throws XMPException be passed where a plain Consumer could not declare
     * it.
     */
    void accept(T value) throws XMPException;
}
