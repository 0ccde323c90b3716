/*
 * Reads and writes the bindable controls of a JavaFX node tree as a map keyed by fx:id. getMap and
 * syncUI first gather controls with controls(), a recursive walk that stops at each bindable node
 * with an id. They then convert each control through read or write. All of it runs inside
 * onFXThread, which moves to the JavaFX application thread and waits only when the UI is in a
 * showing window.
 */
package digfx.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Accordion;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.paint.Color;

/**
 * Binds the controls of a JavaFX skin user interface to a map of variables, by control id (fx:id).
 * The JavaFX sibling of WebBinder and PropertyBinder. Check boxes and toggle buttons give Boolean,
 * sliders Integer (Double if not whole), spinners their value, color pickers "#rrggbb" and other
 * controls their text.
 */
public class FXBinder {

    private FXBinder() {
    }

    /**
     * A control whose read gives null, such as a combo box or color picker with no value, gets no
     * key at all. When two controls share an id, the map keeps the value of the one met later in
     * the walk.
     */
    public static Map<String, Object> getMap(Parent ui) {
        return onFXThread(ui, () -> {
            Map<String, Object> vars = new HashMap<>();
            for (Node node : controls(ui)) {
                Object value = read(node);
                if (value != null) {
                    vars.put(node.getId(), value);
                }
            }
            return vars;
        });
    }

    /** Sets the controls whose id is a key of vars; other controls are left alone */
    public static void syncUI(Map<String, Object> vars, Parent ui) {
        onFXThread(ui, () -> {
            for (Node node : controls(ui)) {
                // containsKey is used rather than a null check, so a key mapped to null still
                // reaches write. There it becomes the empty string, which clears text and
                // unselects a check box.
                if (vars.containsKey(node.getId())) {
                    write(node, vars.get(node.getId()));
                }
            }
            return null;
        });
    }

    private static boolean isBindable(Node node) {
        return node instanceof ToggleButton || node instanceof CheckBox || node instanceof TextInputControl
                || node instanceof ComboBox || node instanceof ChoiceBox || node instanceof Slider
                || node instanceof Spinner || node instanceof ColorPicker;
    }

    private static Object read(Node node) {
        if (node instanceof CheckBox) {
            return ((CheckBox) node).isSelected();
        } else if (node instanceof ToggleButton) {
            return ((ToggleButton) node).isSelected();
        } else if (node instanceof TextInputControl) {
            return ((TextInputControl) node).getText();
        } else if (node instanceof ComboBox) {
            return text(((ComboBox<?>) node).getValue());
        } else if (node instanceof ChoiceBox) {
            return text(((ChoiceBox<?>) node).getValue());
        } else if (node instanceof Slider) {
            double v = ((Slider) node).getValue();
            // Whole values become Integer and others Double: 3.0 gives 3, and 2.5 gives 2.5.
            return v == Math.rint(v) ? (Object) (int) v : (Object) v;
        } else if (node instanceof Spinner) {
            return ((Spinner<?>) node).getValue();
        } else if (node instanceof ColorPicker) {
            return webColor(((ColorPicker) node).getValue());
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static void write(Node node, Object value) {
        // Every branch works from this string, so Boolean true becomes "true" and null becomes "".
        String s = value != null ? value.toString() : "";
        if (node instanceof CheckBox) {
            ((CheckBox) node).setSelected(isTrue(s));
        } else if (node instanceof ToggleButton) {
            ((ToggleButton) node).setSelected(isTrue(s));
        } else if (node instanceof TextInputControl) {
            ((TextInputControl) node).setText(s);
        } else if (node instanceof ComboBox) {
            ComboBox<Object> cb = (ComboBox<Object>) node;
            Object item = findItem(cb.getItems(), s);
            // A matching item is selected. With no match, an editable combo box takes the raw
            // text, while a non-editable one keeps its current value.
            if (item != null || cb.isEditable()) {
                cb.setValue(item != null ? item : s);
            }
        } else if (node instanceof ChoiceBox) {
            ChoiceBox<Object> cb = (ChoiceBox<Object>) node;
            Object item = findItem(cb.getItems(), s);
            // No match leaves the choice box unchanged.
            if (item != null) {
                cb.setValue(item);
            }
        } else if (node instanceof Slider) {
            // An empty string leaves the slider as it is. Text that is not a number makes
            // Double.parseDouble throw NumberFormatException out of syncUI.
            if (s.length() > 0) {
                ((Slider) node).setValue(Double.parseDouble(s));
            }
        } else if (node instanceof Spinner) {
            Spinner<Object> sp = (Spinner<Object>) node;
            if (sp.getValueFactory() != null && s.length() > 0) {
                // The factory's converter turns the text back into the spinner's type, for
                // instance "5" into 5 for an integer factory. Without a converter the original
                // object is set, and a spinner with no factory is skipped.
                sp.getValueFactory().setValue(sp.getValueFactory().getConverter() != null
                        ? sp.getValueFactory().getConverter().fromString(s) : value);
            }
        } else if (node instanceof ColorPicker) {
            // Color.web reads the "#rrggbb" form that webColor produces, so a value taken from
            // getMap writes back the same color.
            if (s.length() > 0) {
                ((ColorPicker) node).setValue(Color.web(s));
            }
        }
    }

    /** The item whose text (an Enum by name) equals s */
    private static Object findItem(List<Object> items, String s) {
        for (Object item : items) {
            if (s.equals(text(item))) {
                return item;
            }
        }
        return null;
    }

    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        // Enums compare by name(), so an overridden toString does not change which item matches or
        // what getMap reports.
        return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
    }

    private static boolean isTrue(String s) {
        // The check is case-sensitive, so "TRUE" or "on" count as false.
        return s.equals("true") || s.equals("yes") || s.equals("1");
    }

    private static String webColor(Color c) {
        if (c == null) {
            return null;
        }
        // Each channel in 0..1 is scaled to 0..255 and rounded, so red 1.0, green 0.5 and blue 0
        // give #ff8000. Opacity is dropped.
        return String.format("#%02x%02x%02x", Math.round(c.getRed() * 255), Math.round(c.getGreen() * 255),
                Math.round(c.getBlue() * 255));
    }

    /**
     * All nodes with an id under ui, including the content of scroll, titled and tab panes,
     * which are not children before their skins exist.
     */
    private static List<Node> controls(Parent ui) {
        List<Node> list = new ArrayList<>();
        collect(ui, list);
        return list;
    }

    private static void collect(Node node, List<Node> list) {
        if (node == null) {
            return;
        }
        // A bindable node with an id is taken and its subtree skipped. Nodes without an id, or of
        // other types, are only walked through.
        if (node.getId() != null && node.getId().length() > 0 && isBindable(node)) {
            list.add(node);
            return;
        }
        // These containers are tested before the general Parent case, so their content is reached
        // through their own properties. Accordion panes come back through this method and land in
        // the TitledPane branch.
        if (node instanceof ScrollPane) {
            collect(((ScrollPane) node).getContent(), list);
        } else if (node instanceof TitledPane) {
            collect(((TitledPane) node).getContent(), list);
        } else if (node instanceof Accordion) {
            for (TitledPane tp : ((Accordion) node).getPanes()) {
                collect(tp, list);
            }
        } else if (node instanceof TabPane) {
            for (Tab tab : ((TabPane) node).getTabs()) {
                collect(tab.getContent(), list);
            }
        } else if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                collect(child, list);
            }
        }
    }

    /**
     * Runs work on the JavaFX thread, and waits for it, when ui is in a showing window; a UI that
     * is not shown is worked on directly.
     */
    private static <V> V onFXThread(Parent ui, Supplier<V> work) {
        // A UI that is not yet in a window, or is in a hidden one, is worked on from the calling
        // thread.
        boolean showing = ui.getScene() != null && ui.getScene().getWindow() != null && ui.getScene().getWindow().isShowing();
        // Already on the JavaFX thread, the work must run directly. Posting it with runLater and
        // then waiting would block the very thread that has to run it.
        if (!showing || Platform.isFxApplicationThread()) {
            return work.get();
        }
        // The lambda can only reach effectively final locals, so the result and any exception come
        // back through these holders.
        List<V> result = new ArrayList<>(1);
        RuntimeException[] failure = new RuntimeException[1];
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                result.add(work.get());
            } catch (RuntimeException ex) {
                failure[0] = ex;
            } finally {
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before turning the interruption into an unchecked
            // exception.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
        }
        if (failure[0] != null) {
            // An exception from the work is rethrown on the calling thread.
            throw failure[0];
        }
        return result.get(0);
    }
}
