package net.milenix.component;

/**
 * A list item with a check mark. Instances are immutable; toggling gives a new instance.
 */
public class Selectable<T> {

    private final T object;
    private final boolean selected;

    public Selectable(T object) {
        this(object, false);
    }

    public Selectable(T object, boolean selected) {
        this.object = object;
        this.selected = selected;
    }

    public T getObject() {
        return object;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Returns a new instance; the caller must store it back, for example in the list model.
     */
    public Selectable<T> toggleSelection() {
        return new Selectable<>(object, !selected);
    }

    @Override
    public String toString() {
        // Shows the wrapped object's text, or "null" for a null object.
        return String.valueOf(object);
    }
}
