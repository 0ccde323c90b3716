/*
 * Lets the user build a list of image filters on a sample of the album, then put that list on
 * every image of the album or take filters off them all. Choosing a filter sets the filter manager
 * to the stored list plus the new filter and shows its controls. When the controls close with
 * apply, or after undo or redo, the manager's list is stored in the root folder's properties and
 * the preview is redrawn from it. The stored list is the shared state: it drives the preview,
 * whether Apply to all is enabled, and what applyToAll writes to each image.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterManager;
import net.milenix.filterManager.FilterManagerFriend;
import net.milenix.filterManager.FilterViews;
import net.milenix.filterManager.MileNixImageFilter;
import net.milenix.util.Work;
import se.dradedex.util.Debug;

/**
 * The Effects tab of the settings: a set of image filters tried out on a sample image of the album
 * (its representing image) and then applied to all images of the album, or removed from all of
 * them. The set is kept with the project (root folder property "effectsFilterList").
 */
@SuppressWarnings("serial")
public class JImageEffectsPanel extends JPanel implements FilterManagerFriend {

    /**
     * Root folder property key under which the effects list is stored.
     */
    static final String EFFECTS_FILTER_LIST = "effectsFilterList";
    /**
     * Size the preview image is scaled to fit, and also the preferred size of the preview label.
     */
    private static final Dimension PREVIEW_SIZE = new Dimension(480, 360);

    private final JSettingsWindow window;
    private final FilterManager filterManager = new FilterManager(this);
    private final JLabel preview = new JLabel("", SwingConstants.CENTER);
    private final JPanel filterControls = new JPanel(new BorderLayout());
    private final JButton undo = new JButton(Msg.get("edit.undo"));
    private final JButton redo = new JButton(Msg.get("edit.redo"));
    private final JButton applyAll = new JButton(Msg.get("ui.applyEffectsToAll"));
    private final JButton removeAll = new JButton(Msg.get("ui.removeEffectsFromAll"));
    private AlbumObject root;
    private BufferedImage sample;

    public JImageEffectsPanel(JSettingsWindow window) {
        super(new BorderLayout(8, 8));
        this.window = window;
        JToolBar tools = new JToolBar();
        tools.setFloatable(false);
        // Each plugin filter class gets a button labelled from a probe instance. A click makes a
        // new instance, and a class that fails to load or construct is logged and gets no button.
        for (String className : FilterPluginList.getInstance().getFilterClasses()) {
            try {
                MileNixImageFilter probe = newFilter(className);
                JButton b = new JButton(probe.getProperties().getShortName(), probe.getProperties().getIcon());
                b.setToolTipText(probe.getProperties().getDescription());
                b.addActionListener(e -> {
                    try {
                        useFilter(newFilter(className));
                    } catch (ReflectiveOperationException ex) {
                        Debug.showErrorDialog(this, ex);
                    }
                });
                tools.add(b);
            } catch (ReflectiveOperationException | RuntimeException ex) {
                System.err.println("Filter " + className + ": " + ex);
            }
        }
        // Undo and redo change the manager's list, so it is stored again and the preview is
        // redrawn.
        undo.addActionListener(e -> {
            filterManager.undo();
            storeAndShow();
        });
        redo.addActionListener(e -> {
            filterManager.redo();
            storeAndShow();
        });
        applyAll.addActionListener(e -> applyToAll(true));
        removeAll.addActionListener(e -> applyToAll(false));
        preview.setPreferredSize(PREVIEW_SIZE);
        preview.setBorder(BorderFactory.createEtchedBorder());
        filterControls.setVisible(false);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(undo);
        buttons.add(redo);
        buttons.add(applyAll);
        buttons.add(removeAll);
        add(tools, BorderLayout.NORTH);
        add(preview, BorderLayout.CENTER);
        add(filterControls, BorderLayout.EAST);
        add(buttons, BorderLayout.SOUTH);
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        updateButtons();
    }

    /**
     * Needs a public no-argument constructor; classes load through the program's own class loader.
     */
    private static MileNixImageFilter newFilter(String className) throws ReflectiveOperationException {
        return (MileNixImageFilter) Main.getMileNixClassLoader().loadClass(className).getConstructor().newInstance();
    }

    /** Shows the effects of the album with this root folder. */
    public void setAlbumObject(AlbumObject root) {
        this.root = root;
        sample = null;
        // Any open filter controls belong to the previous album, so they are closed first.
        closeControls();
        if (root != null) {
            try {
                AlbumObject rep = root.getRepresentingAlbumObject(true);
                // The sample comes from the representing object's icon at up to 1200 by 1200, or
                // from the root's own icon when there is none. A missing, empty or failing icon
                // leaves no sample, and the preview shows a no-preview text.
                ImageIcon icon = (rep != null ? rep : root).getRepresentingIcon(new Dimension(1200, 1200), true);
                if (icon != null && icon.getIconWidth() > 0) {
                    sample = FilterViews.toImage(icon);
                }
            } catch (IOException | RuntimeException ex) {
                sample = null;
            }
        }
        showFilters();
    }

    private FilterList storedList() {
        Object fl = root != null ? root.getProperties().get(EFFECTS_FILTER_LIST) : null;
        // Null when there is no root or the property holds no FilterList.
        return fl instanceof FilterList ? FilterList.clone((FilterList) fl) : null;
    }

    private void showFilters() {
        if (sample == null) {
            preview.setIcon(null);
            preview.setText(Msg.get("ui.noPreviewAvailable"));
        } else {
            preview.setText(null);
            // The manager gets the sample through copy() together with the stored list, and its
            // result is what the preview shows.
            setImage(filterManager.setImage(copy(sample), storedList()));
        }
        updateButtons();
    }

    private void useFilter(MileNixImageFilter filter) {
        if (sample == null) {
            return;
        }
        // The manager is set to the stored list first, then the chosen filter is added.
        filterManager.setImage(copy(sample), storedList());
        filterManager.addFilter(filter);
        FilterViews.showControls(filterManager, filterControls, this);
    }

    private void closeControls() {
        FilterViews.closeControls(filterControls, this);
    }

    /** Keeps the filter manager's list with the project and shows it. */
    private void storeAndShow() {
        if (root == null) {
            return;
        }
        FilterList fl = filterManager.getFilterList();
        // An empty list removes the property, so storedList returns null and Apply to all is
        // disabled.
        if (fl == null || fl.getFilters().isEmpty()) {
            root.getProperties().remove(EFFECTS_FILTER_LIST);
        } else {
            root.getProperties().put(EFFECTS_FILTER_LIST, FilterList.clone(fl));
        }
        // Saved right away so the list is kept with the project.
        root.getProperties().save();
        showFilters();
    }

    /** Sets (or removes) the effects on every image of the album. */
    private void applyToAll(boolean apply) {
        FilterList fl = storedList();
        // Apply needs a stored list; Remove works without one, taking filter lists off all images.
        if (root == null || (apply && fl == null)) {
            return;
        }
        String question = apply ? Msg.get("ui.applyEffectsToAllQuestion") : Msg.get("ui.removeEffectsFromAllQuestion");
        if (JOptionPane.showConfirmDialog(this, question, Msg.get("ui.effectsPanel"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        // Only non-folder descendants with a displayable image are touched. Each gets its own
        // FilterList.clone, its properties saved and its icon refreshed.
        Work.on(root.getDescendants()).owner(this).titled(Msg.get("ui.effectsPanel"))
                .filter(ao -> !ao.isFolder() && ao.hasDisplayableImage())
                .forEach(ao -> {
                    if (apply) {
                        ao.getProperties().put(AlbumObjectProperties.FILTER_LIST, FilterList.clone(fl));
                    } else {
                        ao.getProperties().remove(AlbumObjectProperties.FILTER_LIST);
                    }
                    ao.getProperties().save();
                    ao.updateRepresentingIcon();
                });
        // The album explorer, when present, is told through applyFilters.
        if (window.parent != null && window.parent.albumExplorer != null) {
            window.parent.albumExplorer.applyFilters();
        }
    }

    private void updateButtons() {
        // Undo, redo and Apply to all need both a root and a sample; Remove from all needs only a
        // root.
        boolean ok = root != null && sample != null;
        undo.setEnabled(ok && filterManager.isUndoPossible());
        redo.setEnabled(ok && filterManager.isRedoPossible());
        applyAll.setEnabled(ok && storedList() != null);
        removeAll.setEnabled(root != null);
    }

    private static BufferedImage copy(BufferedImage bi) {
        return FilterViews.copy(bi, BufferedImage.TYPE_INT_RGB);
    }

    //
    // FilterManagerFriend
    //

    @Override
    public void setImage(BufferedImage bi) {
        preview.setIcon(bi != null ? new ImageIcon(bi) : null);
    }

    @Override
    public BufferedImage scaleImage(BufferedImage bi) {
        // Called by the filter manager to fit a result into 480 by 360 with bilinear
        // interpolation.
        return FilterViews.scaleToFit(bi, PREVIEW_SIZE.width, PREVIEW_SIZE.height, BufferedImage.TYPE_INT_RGB,
                java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    @Override
    public void filterMenuClosed(BufferedImage image, boolean applied) {
        closeControls();
        // Applied filters are stored; a cancelled menu just redraws the stored list.
        if (applied) {
            storeAndShow();
        } else {
            showFilters();
        }
    }

    @Override
    public JComponent getImageComponent() {
        return preview;
    }
}
