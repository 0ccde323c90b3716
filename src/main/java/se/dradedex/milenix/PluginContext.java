package se.dradedex.milenix;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;

/** What plugins and skin panels get of the program: the context, the edit panel, import actions. */
public class PluginContext {

    private final MileNixContext context;
    /**
     * A CopyOnWriteArrayList, so actions can be added while another thread iterates the list
     * without a ConcurrentModificationException.
     */
    private final List<Action> importActions = new CopyOnWriteArrayList<>();

    public PluginContext(MileNixContext context) {
        this.context = context;
    }

    public MileNixContext getMileNixContext() {
        return context;
    }

    /** The explorer's image edit panel. */
    public EditPanel getEditPanel() {
        // Casts the explorer's editor, so the editor must be an EditPanel or this throws
        // ClassCastException.
        return (EditPanel) context.getExplorer().editor;
    }

    /** Adds an entry to the explorer's "Add" menu (e.g. import from a service). */
    public void addImportAction(Action a) {
        importActions.add(a);
    }

    public List<Action> getImportActions() {
        // Returns the live list, not a copy.
        return importActions;
    }
}
