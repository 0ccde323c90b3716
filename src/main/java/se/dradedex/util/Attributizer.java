package se.dradedex.util;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Class for putting all properties of a JComponentHolder into a string.
 * Used for making XML style attributes from a bean...
 *
 */
public class Attributizer {
  /** The target holder */
  JComponentHolder target;
  /** If commas shold be used to separate attributes */
  boolean commas = true;
  /** If spaces shold be used to separate attributes */
  boolean spaces = true;
  /** If attributes should be quoted */
  boolean quotes = false;

  public Attributizer() {
  }

  public Attributizer(JComponentHolder target) {
    this.target = target;
  }

  /**
   * No target is set, so getAttributes returns "" until setTarget is called.
   */
  public Attributizer(boolean commas, boolean spaces, boolean quotes) {
    this.commas = commas;
    this.spaces = spaces;
    this.quotes = quotes;
  }
  
  /** Set the target bean */
  public void setTarget(JComponentHolder target) {
    this.target = target;
  }
  
  public String getAttributes() {
    if (target == null) {
      return "";
    }
    StringBuilder buf = new StringBuilder();

    // Properties iteration order is not defined, so attribute order can vary between calls.
    Properties props = PropertyBinder.getProperties(target);
    Iterator it = props.entrySet().iterator();

    boolean first = true;
    while (it.hasNext()) {
      Map.Entry e = (Map.Entry)it.next();
      // Separators go only between entries. With the defaults, two properties give "a=1, b=2", and
      // with quotes on, "a=\"1\"".
      if (!first) {
        if (commas) {
          buf.append(',');
        }
        if (spaces) {
          buf.append(' ');
        }
      }
      first = false;
      buf.append(e.getKey()).append("=");
      if (quotes) {
        buf.append('"');
      }
      buf.append(e.getValue());
      if (quotes) {
        buf.append('"');
      }
    }
    return buf.toString();
  }
}
