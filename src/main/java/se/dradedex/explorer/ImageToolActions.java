/*
 * Builds the Swing actions for an image-edit panel: one action per image-filter plugin class, plus
 * undo and redo over the panel's filter list. Filter classes are loaded by name and instantiated
 * once to read their name, icon and description, then split into tool actions and effect actions.
 * Clicking a filter action loads a fresh filter and hands it to the panel, switching into edit
 * mode first if needed. setEnabled switches all actions together.
 */
package se.dradedex.explorer;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.milenix.ActionTracker;
import se.dradedex.milenix.FilterPluginList;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Main;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class ImageToolActions {

	private final JEditPanel context;
    public Action[] toolActions;
    public Action[] effectActions = new Action[0];

    public ImageToolActions(JEditPanel context) {
        this.context = context;
        init();
    }

    private void init() {
        // Called from the constructor after every field initializer has run, so the annotated
        // undoAction and redoAction fields are already built when this object is passed in.
        Msg.maintainTranslated(this);

        List<String> filters = FilterPluginList.getInstance().getFilterClasses();
        List<Action> ta = new ArrayList<>();
        List<Action> ea = new ArrayList<>();
        List<Action> target = ta;
        // Filters keep plugin-list order: each one up to and including the gamma filter goes into
        // the tool list, and every later one into the effect list. A class that fails to load or
        // instantiate is printed and skipped, and the loop continues.
        for (String filter : filters) {
            try {
                target.add(new ActionTracker(new ImageToolAction(filter)));
                if (filter.equals("net.milenix.filters.GammaFilterPlugin")) {
                    toolActions = target.toArray(new Action[target.size()]);
                    target = ea;
                }
            } catch (ReflectiveOperationException ex) {
                ex.printStackTrace(System.err);
            }
            // Refreshed after each filter from whichever list is current, so after the split it
            // holds only the filters after the gamma one, and an empty array if gamma comes last.
            effectActions = target.toArray(new Action[target.size()]);
        }
    }

    @Text("edit.undo")
    @ToolTipText("edit.undoToolTip")
    public Action undoAction = new AbstractAction(null, Icons.small("undo")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (context.filterManager.hasFiltersInList()) {
                try {
                    // The current image is handed to the filter manager before stepping back, then
                    // the filter list is saved, the image is redrawn and the undo/redo state is
                    // recomputed.
                    context.setImageInFilter();
                    context.filterManager.undo();
                    context.saveFilters();
                    context.updateImage(false);
                    setUndoRedoEnabled(true);
                    context.requestFocusInWindow();
                } catch (IOException ex) {
                    Debug.showErrorDialog(context, ex);
                }
            }
        }
    };

    @Text("edit.redo")
    @ToolTipText("edit.redoToolTip")
    public Action redoAction = new AbstractAction(null, Icons.small("redo")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (context.filterManager.hasFiltersInList()) {
                try {
                    context.setImageInFilter();
                    context.filterManager.redo();
                    context.saveFilters();
                    context.updateImage(false);
                    setUndoRedoEnabled(true);
                    context.requestFocusInWindow();
                } catch (IOException ex) {
                    Debug.showErrorDialog(context, ex);
                }
            }
        }
    };

	private class ImageToolAction extends AbstractAction {

        private final String filterName;

        /**
         * Instantiates the filter only to read its short name, icon and, when non-empty, its
         * description as tooltip; a load failure propagates so init skips this filter.
         */
        public ImageToolAction(String filterName) throws ReflectiveOperationException {
            this.filterName = filterName;
            MileNixImageFilter filter = getFilter();
            putValue(Action.NAME, filter.getProperties().getShortName());
            putValue(Action.SMALL_ICON, filter.getProperties().getIcon());
            if (filter.getProperties().getDescription() != null && !filter.getProperties().getDescription().isEmpty()) {
                putValue(Action.SHORT_DESCRIPTION, filter.getProperties().getDescription());
            }
        }

        private MileNixImageFilter getFilter() throws ReflectiveOperationException {
            ClassLoader cl = Main.getMileNixClassLoader();
            // Loaded through the mileNix class loader and needs a public no-argument constructor.
            return (MileNixImageFilter) cl.loadClass(filterName).getConstructor().newInstance();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                MileNixImageFilter filter = getFilter();
                // Outside edit mode the properties action fires first and useFilter is deferred to
                // a later event-dispatch cycle; a failure there is only logged, while the direct
                // path shows an error dialog.
                if (!context.context.isEditMode()) {
                    context.context.propertiesAction.actionPerformed(null);
                    SwingUtilities.invokeLater(() -> {
                        try {
                            context.useFilter(filter);
                        } catch (IOException ex) {
                            Logger.getLogger(ImageToolActions.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    });
                } else {
                    context.useFilter(filter);
                }
            } catch (IOException | ReflectiveOperationException ex) {
                Debug.showErrorDialog(context, ex);
            }
        }
    }



	public void setEnabled(boolean enabled) {
		setUndoRedoEnabled(enabled);
		for (Action a : toolActions)
			a.setEnabled(enabled);
		for (Action a : effectActions)
			a.setEnabled(enabled);
	}

    /**
     * Each button needs both an image and the filter manager's consent, e.g. with an image and
     * nothing to redo, undo can be on while redo is off.
     */
    void setUndoRedoEnabled(boolean isImage) {
        undoAction.setEnabled(isImage && context.filterManager.isUndoPossible());
        redoAction.setEnabled(isImage && context.filterManager.isRedoPossible());
    }

}
