/*
 * Moves keyboard focus targets among a container's children using their child order and on-screen
 * positions. Left and right step to the previous or next index; up and down scan by index for a
 * child in the same column. Typing a prefix finds the next child whose lowercased name starts with
 * it, wrapping to the start.
 */
package se.dradedex.milenix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;

/**
 * Enables navigation (using arrow and character keys) between selectable components in a container.
 * @param <T> Type of selectable component
 */
class KeyNavigator<T extends Component> {
  private final Container container;

  enum Direction {
    NORTH, WEST, SOUTH, EAST
  }

  public KeyNavigator(Container container) {
    this.container = container;
  }

  /**
   * Find next component looking from the specified source.
   */
  T getNeigbour(T current, Direction dir) {
    // A component that is not a child of the container has no neighbour.
    int currentIndex = indexOf(current);
    if(currentIndex == -1) {
      return null;
    }
    switch(dir) {
      case NORTH:
        return getAboveOrBelow(currentIndex, -1);
      case SOUTH:
        return getAboveOrBelow(currentIndex, +1);
      case WEST:
        return getBounded(currentIndex - 1);
      case EAST:
        return getBounded(currentIndex + 1);
      default:
        return null;
    }
  }

  /**
   * Out-of-range indexes, including -1 and the child count, yield null instead of an exception.
   */
  private T getBounded(int i) {
    try {
      return (T) container.getComponent(i);
    } catch(ArrayIndexOutOfBoundsException ex) {
      return null;
    }
  }

  private T getAboveOrBelow(int currentIndex, int delta) {
    Point p = container.getComponent(currentIndex).getLocation();
    Component[] comps = container.getComponents();
    // Scans from the current index in steps of delta for the first child with the same x but a
    // different y. With three columns, child 4 at (100,100) moving north skips 3 and 2 and returns
    // 1 at (100,0).
    for(int i = currentIndex; i >= 0 && i < comps.length; i += delta) {
      Point p2 = comps[i].getLocation();
      if(p2.x == p.x && p2.y != p.y) {
        return (T) comps[i];
      }
    }
    return null;
  }

  int indexOf(T comp) {
    Component[] comps = container.getComponents();
    for(int i = 0; i < comps.length; i++) {
      if(comps[i] == comp) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Return the next component whose name starts with the given characters. Wraps around.
   */
  T nextMatching(T start, String prefix) {
    int startIndex = indexOf(start);
    // Searches after start to the end, then wraps from 0 up to start; if both fail, getBounded(-1)
    // returns null.
    int foundIndex = indexOfNextMatching(startIndex + 1, container.getComponentCount(), prefix);
    if(foundIndex == -1) {
      foundIndex = indexOfNextMatching(0, startIndex, prefix);
    }
    return getBounded(foundIndex);
  }

  private int indexOfNextMatching(int start, int stop, String prefix) {
    Component[] comps = container.getComponents();
    for(int i = start; i < stop; i++) {
      T comp = (T) comps[i];
      // Names are lowercased before comparing, so only a lowercase prefix can match.
      if(comp.getName().toLowerCase().startsWith(prefix)) {
        return i;
      }
    }
    return -1;
  }
}
