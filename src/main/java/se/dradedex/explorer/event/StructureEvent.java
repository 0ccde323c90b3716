/*
 * An event carrying its source, a list of MileNixObjects and a message; the list is kept as the
 * same reference and handed back by the getter.
 */
package se.dradedex.explorer.event;

import java.util.EventObject;
import java.util.List;

import se.dradedex.explorer.MileNixObject;

public class StructureEvent extends EventObject {

    private List<MileNixObject> objects;
    private String message;

    public StructureEvent(Object source, List<MileNixObject> objects, String message) {
        super(source);
        this.objects = objects;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public List<MileNixObject> getObjects() {
        return objects;
    }
}
