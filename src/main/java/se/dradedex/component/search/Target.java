package se.dradedex.component.search;

import java.awt.event.InputEvent;

/**
 * Something the search field can find and open. Targets sort by their path, case-insensitively.
 */
public interface Target extends Comparable<Target> {

  /**
   * The text the query words are matched against.
   */
  String getPath();

  /**
   * Shows or opens the target; the event tells which modifiers were held when it was chosen.
   */
  void open(InputEvent ie);

  @Override
  default int compareTo(Target other) {
    // Only case is ignored, so two paths differing just in case compare as 0 and a sorted set
    // keeps one of them.
    return String.CASE_INSENSITIVE_ORDER.compare(getPath(), other.getPath());
  }
}
