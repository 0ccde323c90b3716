/*
 * Checks that FXBinder copies a map of values into JavaFX controls picked by their id, and reads
 * them back as a map, with controls nested inside a ScrollPane and a TitledPane. startToolkit
 * brings up the JavaFX platform once before any test, since the controls need it.
 */
package digfx.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

import javafx.application.Platform;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Map round trip over controls that are not shown. JavaFX controls need a started toolkit, so a display (CI: Xvfb) */
class FXBinderTest {

    @BeforeAll
    static void startToolkit() {
        try {
            // startup throws IllegalStateException when the toolkit already runs; any other
            // failure means no display.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // Started by another test
        } catch (RuntimeException | UnsatisfiedLinkError noDisplay) {
            // Aborting marks the test skipped rather than failed on a machine without a display.
            Assumptions.abort("No display for JavaFX: " + noDisplay);
        }
    }

    /**
     * The id set here is the map key the binder is expected to use.
     */
    private static <T extends javafx.scene.Node> T id(T node, String id) {
        node.setId(id);
        return node;
    }

    @Test
    void mapRoundTripByControlId() {
        ComboBox<String> style = id(new ComboBox<>(), "style");
        style.getItems().addAll("Light", "Dark");
        VBox inner = new VBox(id(new CheckBox(), "showExif"), id(new Slider(0, 100, 50), "quality"), style);
        TitledPane titled = new TitledPane("More", new VBox(id(new ColorPicker(), "bg")));
        // The label has an id, yet the expected map has no "label" key, so labels are expected not
        // to be read back.
        VBox ui = new VBox(id(new TextField(), "title"), new ScrollPane(inner), titled, id(new Label("x"), "label"));

        Map<String, Object> vars = new HashMap<>();
        vars.put("title", "Summer");
        // Given as the string "true" but expected back as Boolean true, so values are expected to
        // be converted to the control's type.
        vars.put("showExif", "true");
        vars.put("quality", 85);
        vars.put("style", "Dark");
        vars.put("bg", "#336699");
        // No control has this id; the expected map shows it is dropped.
        vars.put("unknown", "ignored");
        FXBinder.syncUI(vars, ui);

        Map<String, Object> back = FXBinder.getMap(ui);
        // Map.equals compares values by type too, so the slider must give back an Integer 85, not
        // a Double.
        assertEquals(Map.of("title", "Summer", "showExif", true, "quality", 85, "style", "Dark", "bg", "#336699"), back);

        // Values not in the map leave the controls as they are; an unknown combo item is ignored
        FXBinder.syncUI(Map.of("showExif", false, "style", "Neon"), ui);
        back = FXBinder.getMap(ui);
        assertEquals(false, back.get("showExif"));
        // "Neon" is not among the combo items, so the earlier "Dark" is expected to stay.
        assertEquals("Dark", back.get("style"));
        assertEquals("Summer", back.get("title"));
    }
}
