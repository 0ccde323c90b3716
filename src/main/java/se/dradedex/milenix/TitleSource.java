package se.dradedex.milenix;

/** The IPTC field an image's title is read from. */
public enum TitleSource {
    IPTCObjectName, IPTCHeadline;

    @Override
    public String toString() {
        // The display text comes from the message key "titleSource." plus the constant name.
        return Msg.get("titleSource." + name());
    }
}
