// Stands in for net.sbbi.upnp.messages.UPNPResponseException (SBBI UPnPLib, not on Maven Central).
package net.sbbi.upnp.messages;

/**
 * The gateway answered a UPnP request with an error, or with a reply that could not be read.
 */
public class UPNPResponseException extends Exception {

    public UPNPResponseException(String message) {
        super(message);
    }

    public UPNPResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
