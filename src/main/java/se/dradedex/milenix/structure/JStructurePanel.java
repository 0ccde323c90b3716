/*
 * Settings panel that chooses how the album root folder is restructured: mirror the existing
 * folders, flatten them, group them alphabetically or group them by calendar patterns. Four
 * grouped radio buttons drive a sample tree preview and, through saveStateIfChanged, write a
 * matching Transformer under the "transformer" key of the root folder's properties and store them.
 * When the settings window's parent fires "rootFolder", the stored transformer is read back into
 * the buttons while updatingUI suppresses saving. The calendar choice enables groupsPanel, which
 * draws its own sample into the shared tree, and its "patternGroups" changes also trigger a save.
 */
package se.dradedex.milenix.structure;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.FileNotFoundException;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.StateMonitor;
import se.dradedex.component.WrappableJLabel;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.JSettingsWindow;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;
import se.dradedex.util.Multilingual;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class JStructurePanel extends ControlPanel {

    private final JSettingsWindow parent;
    @Icon("16x16/lightbulb.svg")
    @Text("structure.info")
    JLabel structureInfoLabel = new WrappableJLabel();
    @Text(value = "structure.mirrorExisting")
    @ToolTipText("structure.mirrorExistingToolTip")
    private JRadioButton mirrorExisting = new JRadioButton("", true);
    @Text(value = "structure.flat")
    @ToolTipText("structure.flatToolTip")
    private JRadioButton flat = new JRadioButton();
    @Text(value = "structure.alphabetical")
    @ToolTipText("structure.alphabeticalToolTip")
    private JRadioButton alphabetical = new JRadioButton();
    @Text(value = "structure.calendar")
    @ToolTipText("structure.calendarToolTip")
    private JRadioButton calendar = new JRadioButton();
    private JLabel description = new JLabel();
    private ButtonGroup structure = new ButtonGroup();
    @Text(value = "ui.example")
    private JLabel exampleLabel = new JLabel();
    /**
     * True while the buttons are being set from a newly loaded root folder, so that
     * saveStateIfChanged does not write back the transformer that is being loaded.
     */
    private boolean updatingUI = false;
    /**
     * Folder whose properties receive the transformer; while it is null, nothing is saved.
     */
    private AlbumObject rootFolder;
    /**
     * Preview tree shared with groupsPanel; it must be declared before groupsPanel, because field
     * initializers run in textual order and groupsPanel is given this instance.
     */
    private MultilingualTree tree = new MultilingualTree();

    /**
     * Replaces the preview model with an unnamed root that has one leaf per name, then expands it
     * so the leaves are visible.
     */
    private void populateTreeWith(String[] nodeNames) {
        DefaultMutableTreeNode root = new DummyNode();
        for (String s : nodeNames) {
            DummyNode node = new DummyNode(s);
            root.add(node);
        }
        tree.setModel(new DefaultTreeModel(root));
        // getRowCount is re-read on each pass, so rows that appear when a row is expanded are
        // reached and expanded too.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    /**
     * Preview tree with a fixed preferred size, so the scroll pane keeps the same size whatever
     * the sample holds; it rebuilds the sample when the language changes.
     */
    private class MultilingualTree extends JTree implements Multilingual {

        private MultilingualTree() {
            setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(130, 200);
        }

        @Override
        public void languageUpdated() {
            updateExample();
        }
    }
    private JDateGroupsPanel groupsPanel = new JDateGroupsPanel(tree);

    /**
     * The ButtonGroup keeps at most one choice selected, and mirrorExisting starts selected.
     * parent must be assigned before init, which reads parent.parent.
     */
    public JStructurePanel(JSettingsWindow parent) {
        structure.add(mirrorExisting);
        structure.add(flat);
        structure.add(alphabetical);
        structure.add(calendar);

        this.parent = parent;
        init();
    }

    /**
     * Rebuilds the preview for the current choice. Flat shows a bare root, alphabetical shows
     * letter groups, and mirror shows sample folder names. Only the non-calendar branch calls
     * saveStateIfChanged here; in the calendar case, saving comes from the "patternGroups"
     * listener in init.
     */
    private void updateExample() {
        if (calendar.isSelected()) {
            groupsPanel.updateSample();
        } else {
            if (flat.isSelected()) {
                DefaultMutableTreeNode root = new DummyNode();
                tree.setModel(new DefaultTreeModel(root));
            } else if (alphabetical.isSelected()) {
                populateTreeWith(new String[]{"A", "B", "C"});
            } else {
                populateTreeWith(new String[]{"Nature", "Street", "Macro", "Sports"});
            }
            saveStateIfChanged();
        }
    }

    /**
     * Returns the first selected button in the group, or null when none is selected.
     */
    private AbstractButton getSelectedButton(ButtonGroup bg) {
        for (Enumeration e = bg.getElements(); e.hasMoreElements();) {
            AbstractButton b = (AbstractButton) e.nextElement();
            if (b.isSelected()) {
                return b;
            }
        }

        return null;
    }

    private void init() {
        Msg.maintainTranslated(this);

        JPanel mainPanel = new JPanel();
        Border title = new TitledBorder(Msg.get("structure.title"));
        Border inner = BorderFactory.createEmptyBorder(8, 8, 8, 8);
        mainPanel.setBorder(BorderFactory.createCompoundBorder(title, inner));

        // A change to the pattern groups can alter the size of the example, so the layout is
        // revalidated before the new groups are saved.
        groupsPanel.addPropertyChangeListener("patternGroups", evt -> {
            validate(); // Resize example panel
            saveStateIfChanged();
        });

        // Every selection change shows the chosen button's tooltip as its description and then
        // rebuilds the preview, which can also save the choice.
        new StateMonitor() {
            @Override
            public void onChange() {
                AbstractButton sel = getSelectedButton(structure);
                if (sel != null) {
                    description.setText(sel.getToolTipText());
                }
                updateExample();
            }
        }.
                add(mirrorExisting).
                add(flat).
                add(alphabetical).
                add(calendar).
                done();

        mainPanel.setLayout(new BorderLayout());

        ControlPanel eastPanel = new ControlPanel();
        eastPanel.add(exampleLabel);
        eastPanel.add("br hfill vfill", new JScrollPane(tree));

        mainPanel.add(eastPanel, BorderLayout.EAST);
        Box centerPanel = Box.createVerticalBox();
        Box buttons = Box.createHorizontalBox();
        buttons.setAlignmentX(Component.LEFT_ALIGNMENT);
        buttons.add(mirrorExisting);
        buttons.add(flat);
        buttons.add(alphabetical);
        buttons.add(calendar);
        centerPanel.add(buttons);
        centerPanel.add(Box.createVerticalStrut(8));
        centerPanel.add(description);
        centerPanel.add(Box.createVerticalStrut(20));
        centerPanel.add(groupsPanel);
        centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        mainPanel.add(centerPanel, BorderLayout.CENTER);

        add("br", structureInfoLabel);
        add("p hfill vfill", mainPanel);
        // The date group editor is usable only while the calendar choice is selected.
        ComponentUtilities.whenSelectedEnable(calendar, groupsPanel);

        // Maps the stored transformer back to a button: none, or no root folder, selects
        // mirrorExisting, and a calendar transformer also restores its pattern groups. An
        // unrecognised transformer type leaves the current selection as it is. Any save triggered
        // by these changes returns early because updatingUI is set.
        parent.parent.addPropertyChangeListener("rootFolder", evt -> {
            updatingUI = true;
            rootFolder = (AlbumObject) evt.getNewValue();
            if (rootFolder != null) {
                Transformer transformer = (Transformer) rootFolder.getProperties().get("transformer");
                if (transformer == null) {
                    mirrorExisting.setSelected(true);
                } else {
                    if (transformer instanceof FlattenTransformer) {
                        flat.setSelected(true);
                    } else if (transformer instanceof AlphabeticalTransformer) {
                        alphabetical.setSelected(true);
                    } else if (transformer instanceof CalendarTransformer) {
                        calendar.setSelected(true);
                        CalendarTransformer calTrans = (CalendarTransformer) transformer;
                        groupsPanel.setPatternGroups(calTrans.getPatternGroups());
                    }
                }
            } else {
                mirrorExisting.setSelected(true);
            }
            updatingUI = false;
        });
    }

    /**
     * Builds the transformer for the current choice and compares it by equals with the stored one,
     * so properties are written only when they differ. The mirror choice removes the key, and
     * returns early if no transformer is stored. The final else covers the calendar choice.
     */
    public void saveStateIfChanged() {
        if (updatingUI || rootFolder == null) {
            return;
        }
        AlbumObjectProperties props = rootFolder.getProperties();
        Transformer oldTransformer = (Transformer) props.get("transformer");
        if (mirrorExisting.isSelected()) {
            if (oldTransformer == null) {
                return;
            }
            props.remove("transformer");
        } else if (flat.isSelected()) {
            Transformer newTransformer = new FlattenTransformer();
            if (newTransformer.equals(oldTransformer)) {
                return;
            }
            props.put("transformer", newTransformer);
        } else if (alphabetical.isSelected()) {
            Transformer newTransformer = new AlphabeticalTransformer();
            if (newTransformer.equals(oldTransformer)) {
                return;
            }
            props.put("transformer", newTransformer);
        } else {
            CalendarTransformer calTrans = new CalendarTransformer();
            calTrans.setPatternGroups(groupsPanel.getPatternGroups());
            if (calTrans.equals(oldTransformer)) {
                return;
            }
            props.put("transformer", calTrans);
        }

        try {
            // A FileNotFoundException from storing is reported in a dialog; the in-memory
            // properties have already been changed by then.
            props.store(true);
        } catch (FileNotFoundException ex) {
            Debug.showFriendlyErrorDialog(this, ex);
        }

    }

}
