package se.dradedex.component;

/**
 * Adds no methods to PathChooser. It exists as a distinct type to declare and check against.
 */
public interface DirectoryChooser extends PathChooser {
  // No additional methods  
}
