package se.dradedex.milenix;

/** An EditListener that also saves its pending edits when asked. */
public interface EditListener2 extends EditListener {

    void saveState();
}
