package se.dradedex.util;

/**
 * Marks a class whose component fields are bound by name to settings (BeanBinder, PropertyBinder,
 * MapBinder). Fields of its superclasses that are holders too are included.
 */
public interface JComponentHolder {
}
