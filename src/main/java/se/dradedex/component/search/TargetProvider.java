package se.dradedex.component.search;

import java.util.stream.Stream;

/**
 * Supplies the targets of one area of the program each time the search field is indexed.
 */
@FunctionalInterface
public interface TargetProvider {

  /**
   * Called on every indexing; a stream can be used once, so return a new one each call.
   */
  Stream<Target> getTargets();
}
