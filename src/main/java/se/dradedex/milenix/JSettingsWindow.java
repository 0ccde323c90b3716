/*
 * Builds and runs the settings dialog. Field initializers create the widgets. init() lays them out
 * into panels, wires the listeners that keep dependent controls consistent, and registers search,
 * shortcuts and help anchors. populateWithDefaultTabs() adds the six fixed top-level tabs, and
 * setTexts() fills in translated labels and the scaling and ordering combo entries. A
 * skin-supplied control panel can be installed or removed later through setSkinUI, which seeds it
 * from the engine's user and skin variables and appends it as an extra tab. Closing, applying and
 * the shown-settings snapshot all call back into the owning frame through the public parent field.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.table.TableColumnModel;

import net.milenix.OutputFormat;
import net.milenix.Variant;
import net.milenix.browser.WebViewBrowser;
import net.milenix.component.Group;
import net.milenix.component.JActionComboBox;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.DimensionFormatter;
import se.dradedex.component.JBackgroundTextField;
import se.dradedex.component.JColorSelector;
import se.dradedex.component.JDatePatternComboBox;
import se.dradedex.component.JIconTextField;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JMapTable;
import se.dradedex.component.JSilentLabel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.StateMonitor;
import se.dradedex.component.buttonbar.JButtonBarPane;
import se.dradedex.component.search.SearchSupport;
import se.dradedex.component.search.UITarget;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.milenix.scaling.CustomScaler;
import se.dradedex.milenix.scaling.ImageScaler;
import se.dradedex.milenix.structure.JStructurePanel;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Item;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.Title;
import se.dradedex.util.annotations.ToolTipText;

/**
 * The settings dialog. Contains the general, pages, images, effects, videos and
 * advanced settings panels and hosts the settings UI obtained from the skin.
 */
@SuppressWarnings({"ResultOfObjectAllocationIgnored", "unchecked"})
public class JSettingsWindow extends JSmartDialog implements JComponentHolder {

    // Caps the preferred size at the screen size. Both rectangles start at the origin, so their
    // intersection has the smaller width and the smaller height of the two. For example, a
    // preferred 1400x1000 on a 1280x800 screen yields 1280x800, while 900x600 stays 900x600. The
    // screen size is the full size reported by the default toolkit, not the usable area, so
    // fitOnScreen does a second, tighter clamp after packing.
    @Override
    public Dimension getPreferredSize() {
        Rectangle win = new Rectangle(super.getPreferredSize());
        Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        return win.intersection(screen).getSize();
    }

    /* Holder for the currently installed skin UI. */
    class SkinUIIndirection {

        /**
         * The installed skin control panel, or null when none is installed; setSkinUI reads and
         * replaces it only while holding skinUIMonitor.
         */
        JComponent skinUI;
    }

    // Accepts only text that Integer.parseInt can parse: "12" and "-3" pass, while "", " 12",
    // "1.5" or anything above 2147483647 fail. Under Swing's default InputVerifier behaviour a
    // false result keeps focus in the field. The cast assumes the verifier is attached to a
    // JTextField; init installs it on cols only.
    static class NumericVerifier extends InputVerifier {

        public boolean verify(JComponent input) {
            JTextField tf = (JTextField) input;
            try {
                Integer.parseInt(tf.getText());
                return true;
            } catch (NumberFormatException ex) {
                return false;
            }
        }
    }

    // Action behind one entry of the variant presets combo. thumbs(...) and images(...) store the
    // variant arrays and return this, so each preset is built in one chained expression. Both
    // arrays must be set before the action fires, because actionPerformed loops over both.
    private class VariantPreset extends AbstractAction {

        Variant[] thVariants;
        Variant[] imVariants;

        public VariantPreset(String name) {
            super(name);
        }

        /**
         * Replaces the engine's thumbnail and image variant lists with the preset's variants, then
         * calls dataChanged on the matching editor so it redraws. The editors hold these same list
         * objects, handed to them in the binder's onRead hook in init.
         */
        public void actionPerformed(ActionEvent e) {
            {
                List<Variant> variants = parent.engine.getThumbVariantList();
                // Clearing and refilling the existing list, rather than assigning a new one, keeps
                // the engine and the editor sharing one list object.
                variants.clear();
                for (Variant v : thVariants) {
                    // A variant is dropped only when three conditions all hold: its scale is
                    // exactly 1, its format is WEBP, and the selected output format is WEBP. With
                    // output WEBP, the "faster" preset leaves the thumbnail list empty and keeps
                    // only the 0.5 image variant. With output JPEG, every listed variant is kept.
                    if (v.getScale() != 1 || OutputFormat.WEBP != v.getFormat() || outputFormat.getSelectedItem() != OutputFormat.WEBP) {
                        variants.add(v);
                    }
                }
                thumbVariants.dataChanged();
            }
            {
                List<Variant> variants = parent.engine.getImageVariantList();
                variants.clear();
                for (Variant v : imVariants) {
                    if (v.getScale() != 1 || OutputFormat.WEBP != v.getFormat() || outputFormat.getSelectedItem() != OutputFormat.WEBP) {
                        variants.add(v);
                    }
                }
                imageVariants.dataChanged();
            }
        }

        /**
         * Stores the array as given, without copying it, and returns this for chaining.
         */
        public VariantPreset thumbs(Variant... thVariants) {
            this.thVariants = thVariants;
            return this;
        }

        public VariantPreset images(Variant... imVariants) {
            this.imVariants = imVariants;
            return this;
        }
    }

    // Editor for the thumbnail and image size combos that parses typed text through a
    // DimensionFormatter inside a six-column formatted field.
    private static class DimensionComboBoxEditor extends BasicComboBoxEditor {

        @Override
        protected JTextField createEditorComponent() {
            JTextField editor = new JFormattedTextField(new DimensionFormatter());
            editor.setColumns(6);
            return editor;
        }

        /**
         * Round-trips the typed text through the formatter, first stringToValue and then
         * valueToString, so the combo receives the formatter's own string for the parsed value. If
         * parsing fails, or the editor is not a JFormattedTextField, it falls back to
         * BasicComboBoxEditor's item.
         */
        @Override
        public Object getItem() {
            try {
                JFormattedTextField f = (JFormattedTextField) editor;
                return f.getFormatter().valueToString(f.getFormatter().stringToValue(editor.getText()));
            } catch (ParseException | ClassCastException ex) {
                return super.getItem();
            }
        }
    }
    // Starts as the context's frame while fields are initialized, then is replaced by the frame
    // passed to the constructor. Listener lambdas read it when they fire, so they see the
    // constructor's value.
    public MileNixFrame parent = MileNixContext.getInstance().getFrame();
    // Created on the first call to getSkinSettingsBrowser and reused afterwards.
    private JWebBrowser skinSettingsBrowser = null;  // Defer loading of the browser until needed
    JMapTable userVariablesTable = new JMapTable();
    JButtonBarPane buttonBarPane = new JButtonBarPane();
    public JGeneralSettingsPanel generalPanel = new JGeneralSettingsPanel(this);
    // The same text field object as generalPanel.directory. The close and apply actions compare
    // its text with the engine's directory.
    public JTextField directory = generalPanel.directory;
    // Pages Settings.
    private ControlPanel pagesPanel = new ControlPanel();
    // Images Settings.
    JTabbedPane imagesPanel = new JTabbedPane();
    private ControlPanel imagesGeneralPanel = new ControlPanel();
    public JImageEffectsPanel imageEffectsPanel = new JImageEffectsPanel(this);
    JVideoSettingsPanel videosPanel = new JVideoSettingsPanel(MileNixContext.getInstance());
    // Aliases to controls owned by the videos panel, not separate widgets.
    JSlider videoQuality = videosPanel.videoQuality;
    JComboBox videoResolution = videosPanel.videoResolution;
    JCheckBox useCustomVideoSettings = videosPanel.useCustomVideoSettings;
    // Advanced Settings.
    JTextArea notes = new JSmartTextArea(8, 20).spelling();
    @Text("ui.notifyOnLoad")
    JCheckBox notifyNotes = new JCheckBox();
    JTabbedPane advancedPanel = new JTabbedPane();
    private ControlPanel advGeneralPanel = new ControlPanel();
    private ControlPanel advMetadataPanel = new ControlPanel();
    private ControlPanel advNamingPanel = new ControlPanel();
    private ControlPanel widgetsPanel = new JWidgetSettingsPanel(MileNixContext.getInstance());
    private JStructurePanel structurePanel = new JStructurePanel(this);  // For Structure tab
    private ControlPanel advUserVariablesPanel = new ControlPanel();
    // Notes.
    ControlPanel notesPanel = new ControlPanel();
    JPanel skinSettingsPanel = new JPanel();
    // Illustration shown beside the three size combos in the image bounds panel.
    private Icon bboxIcon = Icons.get("crop-demo");
    // For changing tabs
    private Component currentPanel;
    // Make use of SkinUIIndirection.
    final SkinUIIndirection skinUIHolder = new SkinUIIndirection();
    JLabel creditTextLabel = new JLabel();
    JComboBox creditText = new JComboBox<>(AlbumBean.CreditText.values());
    JCheckBox copyOriginals = new JCheckBox();
    @Text("ui.directoryChaining")
    @ToolTipText("ui.chainDirectoriesToolTip")
    JLabel directoryChainingLabel = new JLabel();
    @ToolTipText("ui.chainDirectoriesToolTip")
    JComboBox directoryChaining = new JComboBox<>(DirectoryChaining.values());
    JCheckBox subdirs = new JCheckBox();
    JCheckBox slides = new JCheckBox();
    JCheckBox excludeBacklinks = new JCheckBox();
    JLabel homepageAddressLabel = new JLabel();
    JBackgroundTextField homepageAddress = new JBackgroundTextField(27);
    JLabel homepageLinkTextLabel = new JLabel();
    JTextField homepageLinkText = new JSmartTextField(27).spelling();
    ControlPanel imageBoundsPanel = new ControlPanel();
    JLabel thumbSizeLabel = new JLabel();
    // Each size list ends with "...". SmartComboBoxModel turns that selection into an empty string
    // so the user can type a custom size.
    JComboBox thumbSize = new JComboBox<>(new String[]{"400x400", "240x240", "180x180", "160x160", "124x124", "..."});
    JLabel folderThumbSizeLabel = new JLabel();
    JComboBox folderThumbSize = new JComboBox<>(new String[]{"400x400", "240x240", "180x180", "160x160", "124x124", "..."});
    JLabel imageSizeLabel = new JLabel();
    JComboBox imageSize = new JComboBox<>(new String[]{"2000x2000", "1500x1500", "1200x1200", "1024x1024", "800x800", "720x720", "640x640", "..."});
    JCheckBox processFolderThumbs = new JCheckBox();
    JCheckBox hiDPIThumbs = new JCheckBox();
    JCheckBox hiDPIImages = new JCheckBox();
    ControlPanel variantsPanel = new ControlPanel();
    @Text("ui.noVariantSupport")
    @se.dradedex.util.annotations.Icon("24x24/information.svg")
    JLabel noVariantSupportLabel = new JLabel();
    JVariantsEditor imageVariants = new JVariantsEditor();
    JVariantsEditor thumbVariants = new JVariantsEditor();
    @Text("ui.presetsMenu")
    JLabel variantPresetsLabel = new JLabel();
    // The entries, in order, are a placeholder whose action does nothing, a clear action that
    // empties both engine variant lists and refreshes both editors, and four WEBP presets with
    // rising scale factors. The presets are checked against the output format when they run, not
    // when they are built.
    JComboBox variantPresets = new JActionComboBox(
        new LambdaAction<>("<" + Msg.get("select") + ">", ae -> {
    }),
        new LambdaAction<>(Msg.get("variantPreset.clear"), ae -> {
            // The lists are emptied in place; the editors are refreshed afterwards so they redraw
            // the now-empty shared lists.
            parent.engine.getThumbVariantList().clear();
            parent.engine.getImageVariantList().clear();
            thumbVariants.dataChanged();
            imageVariants.dataChanged();
        }),
        new VariantPreset(Msg.get("variantPreset.faster"))
        .thumbs(new Variant(1.0f, OutputFormat.WEBP))
        .images(new Variant(1.0f, OutputFormat.WEBP), new Variant(0.5f, OutputFormat.WEBP)),
        new VariantPreset(Msg.get("variantPreset.quality1"))
        .thumbs(new Variant(1.5f, OutputFormat.WEBP), new Variant(1.0f, OutputFormat.WEBP))
        .images(new Variant(1.5f, OutputFormat.WEBP), new Variant(1.0f, OutputFormat.WEBP), new Variant(0.5f, OutputFormat.WEBP)),
        new VariantPreset(Msg.get("variantPreset.quality2"))
        .thumbs(new Variant(2.0f, OutputFormat.WEBP), new Variant(1.0f, OutputFormat.WEBP))
        .images(new Variant(2.0f, OutputFormat.WEBP), new Variant(1.0f, OutputFormat.WEBP), new Variant(0.5f, OutputFormat.WEBP)),
        new VariantPreset(Msg.get("variantPreset.quality3"))
        .thumbs(new Variant(2.0f, OutputFormat.WEBP), new Variant(1.0f, OutputFormat.WEBP))
        .images(new Variant(3.0f, OutputFormat.WEBP), new Variant(2.0f, OutputFormat.WEBP), new Variant(1.0f, OutputFormat.WEBP), new Variant(0.5f, OutputFormat.WEBP))
    );
    JLabel imageVariantsLabel = new JLabel();
    JLabel thumbVariantsLabel = new JLabel();
    @Text("ui.includeTypes")
    @ToolTipText("ui.includeTypesToolTip")
    ControlPanel includeTypesPanel = new ControlPanel();
    @Text("ui.scalingMethod")
    ControlPanel scalingMethodPanel = new ControlPanel();
    @Text("ui.copyrightEmbeddingPanel")
    ControlPanel copyrightEmbeddingPanel = new ControlPanel();
    @Text("edit.creator")
    @ToolTipText("edit.creatorToolTip")
    private JLabel creatorLabel = new JLabel();
    @ToolTipText("edit.creatorToolTip")
    JTextField creator = new JSmartTextField(20).spelling();
    @Text("edit.rights")
    @ToolTipText("edit.rightsToolTip")
    private JLabel rightsLabel = new JLabel();
    @ToolTipText("edit.rightsToolTip")
    JTextField rights = new JSmartTextField(20).spelling();
    @Text("edit.rightsURL")
    private JLabel rightsURLLabel = new JLabel();
    JTextField rightsURL = new JSmartTextField(20);
    @Text("ui.overrideExisting")
    JCheckBox overrideExistingCopyright = new JCheckBox();
    ControlPanel thumbnailLayoutPanel = new ControlPanel();
    ControlPanel imagesAdvancedPanel = new ControlPanel();
    JLabel imageBackgroundColorLabel = new JLabel();
    JColorSelector imageBackgroundColor = new JColorSelector(new JTextField(6));
    JCheckBox superimposeFilmIcon = new JCheckBox();
    JLabel colsLabel = new JLabel();
    JTextField cols = new JSmartTextField(4);
    JLabel rowsLabel = new JLabel();
    JTextField rows = new JSmartTextField(4);
    ControlPanel imageOrderingPanel = new ControlPanel();
    ControlPanel homepageLinkingPanel = new ControlPanel();
    ControlPanel creditLinksPanel = new ControlPanel();
    JComboBox imageOrdering = new JComboBox<>(); // Empty JComboBox, all items added programmatically
    JCheckBox reverseOrder = new JCheckBox();
    JCheckBox directoriesFirst = new JCheckBox();
    @Text("ui.imageOrderingToolTip")
    @se.dradedex.util.annotations.Icon("16x16/lightbulb.svg")
    JLabel imageOrderingTip = new JLabel();
    @Text("ui.includeThumbnails")
    JCheckBox makeThumbs = new JCheckBox("", true);
    @Text("ui.includeScaledImages")
    JCheckBox makeImages = new JCheckBox("", true);
    @Text("ui.includeOriginals")
    JCheckBox includeOriginals = new JCheckBox();
    JLabel qualityPercentLabel = new JLabel();
    JLabel qualityPercentWebPLabel = new JLabel();
    // The spinners range from 0 to 100 in steps of 5, starting at 75 for JPEG, 60 for WebP and 50
    // for sharpening; listeners in init compare the two quality values with their warning
    // thresholds.
    JSpinner qualityPercent = new JSpinner(new SpinnerNumberModel(75, 0, 100, 5));
    JSpinner qualityPercentWebP = new JSpinner(new SpinnerNumberModel(60, 0, 100, 5));
    // Hidden or shown by the quality spinner monitors in init; their tooltips are set in setTexts.
    private JLabel qualityPercentWarning = new JSilentLabel(Icons.small("warning-1"));
    private JLabel webPQualityPercentWarning = new JSilentLabel(Icons.small("warning-1"));
    JLabel sharpenPercentLabel = new JLabel();
    JSpinner sharpenPercent = new JSpinner(new SpinnerNumberModel(50, 0, 100, 5));
    JCheckBox forceProcessing = new JCheckBox();
    JCheckBox forceJPEGThumbs = new JCheckBox();
    JCheckBox forceJPEGImages = new JCheckBox();
    @Text("ui.outputFormat")
    JLabel outputFormatLabel = new JLabel();
    JComboBox outputFormat = new JComboBox<>(OutputFormat.values());
    @ToolTipText("ui.writeWebPWarning")
    JLabel outputFormatWarning = new JSilentLabel(Icons.small("warning-1"));
    JCheckBox disableColorSubsampling = new JCheckBox();
    // Starts empty; setTexts fills it from ImageScaler.getScalerNames(), and the monitor in init
    // uses the selected index.
    JComboBox scalingMethod = new JComboBox<>();
    @Text("opt.custom")
    JLabel smoothScalingTypeLabel = new JLabel();
    JComboBox smoothScalingType = new JComboBox<>(CustomScaler.Type.values());
    JCheckBox acceleratedScaling = new JCheckBox();
    JCheckBox keepMetaData = new JCheckBox();
    JCheckBox keepXmpData = new JCheckBox();
    JCheckBox mediaRSS = new JCheckBox();
    @Text("ui.~")
    @ToolTipText("ui.~ToolTip")
    JCheckBox generateJSON = new JCheckBox();
    @Title("ui.sources")
    ControlPanel metadataSourcesPanel = new ControlPanel();
    ControlPanel commentSourcesPanel = new ControlPanel();
    @Text("ui.textFileComment")
    @ToolTipText("ui.keepCheckedTip")
    JCheckBox readMileNixMetaData = new JCheckBox();
    JCheckBox readXmp = new JCheckBox();
    JCheckBox jpegComment = new JCheckBox();
    JCheckBox iptcCaption = new JCheckBox();
    JCheckBox exifUserComment = new JCheckBox();
    JCheckBox exifImageDescription = new JCheckBox();
    JDatePatternComboBox dateFormat = new JDatePatternComboBox();
    JLabel dateFormatLabel = new JLabel();
    @Text("ui.dateAndTimePatterns")
    JLinkLabel dateAndTimePatternsLink = new JLinkLabel("http://docs.oracle.com/javase/7/docs/api/java/text/SimpleDateFormat.html", "");
    JTextField indexPageName = new JTextField(20);
    JLabel indexPageNameLabel = new JLabel();
    JLabel titleSourceLabel = new JLabel();
    JComboBox titleSource = new JComboBox<>(TitleSource.values());
    JCheckBox metaData = new JCheckBox();
    JCheckBox updatedDirsOnly = new JCheckBox();
    JCheckBox excludeByDefault = new JCheckBox();
    JCheckBox useThumbForFolderIcon = new JCheckBox();
    JLabel dateExampleLabel = new JLabel();
    JTextField pageExtension = new JTextField(20);
    JLabel pageExtensionLabel = new JLabel();
    @Text("ui.~")
    @ToolTipText("ui.~ToolTip")
    JCheckBox removeDiacritics = new JCheckBox();
    @Text("ui.compatibility")
    ControlPanel advNamingCompatibilityPanel = new ControlPanel();
    JCheckBox includeDirectories = new JCheckBox();
    JLabel encodingLabel = new JLabel();
    JComboBox textEncoding = new JComboBox(Msg.getCharsetNames());
    JCheckBox writeUTF8 = new JCheckBox();
    // Hosts userVariablesTable and becomes the centre of the user variables tab.
    JScrollPane userVariablesScrollPane = new JScrollPane();
    JLabel ignorePatternLabel = new JLabel();
    JTextField ignorePattern = new JSmartTextField(16);
    JCheckBox widgetInjection = new JCheckBox();
    private PropertyChangeListener changeListener;

    // The frame is assigned before init() runs, because init reads parent.binder, parent.actions
    // and parent.engine indirectly through listeners. The reload shortcut combines R with the
    // platform menu modifier and is active whenever this dialog window has focus.
    JSettingsWindow(MileNixFrame frame) {
        super(frame);
        parent = frame;
        init();
        ((JComponent) getContentPane()).registerKeyboardAction(parent.actions.reloadSkinAction,
            KeyStroke.getKeyStroke(KeyEvent.VK_R,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Created after init() so that it receives the fully built dialog.
        new LicensedOnlyMask(this);
    }

    // Shows or hides through the superclass first. Only when showing with an invalid license does
    // it queue the free-version dialog with invokeLater, so that dialog opens after the current
    // event completes. Hiding never triggers it.
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible && !MileNixContext.getInstance().getLicenseManager().isLicenseValid()) {
            SwingUtilities.invokeLater(() -> {
                FreeVersionDialogs fd = new FreeVersionDialogs(parent.context);
                fd.showOnSettings();
            });
        }
    }

    // Formats the current time with the pattern typed in the date format editor and writes
    // "example: result" into dateExampleLabel. An empty pattern uses SimpleDateFormat's default
    // pattern for the default locale. An invalid pattern makes the SimpleDateFormat constructor
    // throw IllegalArgumentException, and the label then shows the prefix with nothing after it.
    private void updateDateExample() {
        String dateString = "";
        try {
            DateFormat formatter;
            if (dateFormat.getEditorComponent().getText().length() > 0) {
                formatter = new SimpleDateFormat(dateFormat.getEditorComponent().getText());
            } else {
                formatter = new SimpleDateFormat();
            }
            dateString = formatter.format(new Date());
        } catch (IllegalArgumentException e) {
            // Invalid pattern, show an empty example
        }
        dateExampleLabel.setText(Msg.get("ui.example") + ": " + dateString);
    }

    // Shrinks a component's font by two points but not below 10. For example, 13 becomes 11 and 11
    // becomes 10, because 9 is clamped.
    private static void makeSmaller(JComponent comp) {
        float size = comp.getFont().getSize2D() - 2;
        if (size < 10) size = 10;
        comp.setFont(comp.getFont().deriveFont(size)); // For smaller description
    }

    // Builds every sub-panel, wires the listeners between controls, then assembles the content
    // pane, the close action, search and help. Titles set here for sub-tabs are refreshed by
    // setTexts, which also fills scalingMethod and imageOrdering; the scaling monitor below
    // depends on that filling.
    private void init() {
        Msg.maintainTranslated(this);
        // Pairs each label with its control so the label's mnemonic moves focus to that control.
        colsLabel.setLabelFor(cols);   // For matching shortcut keys
        thumbSizeLabel.setLabelFor(thumbSize);
        folderThumbSizeLabel.setLabelFor(folderThumbSize);
        imageSizeLabel.setLabelFor(imageSize);
        cols.setInputVerifier(new NumericVerifier());
        // On a language change, the date editor's background hint is reset to the new locale's
        // default pattern and the example is rebuilt.
        Config.getConfig().bind("language", pce -> {
            dateFormat.getEditorComponent().setBackgroundText(new SimpleDateFormat().toPattern());
            updateDateExample();
        });
        // Rebuilds the example on every edit, so an invalid pattern shows an empty example
        // immediately.
        dateFormat.getEditorComponent().onChange(de -> updateDateExample());
        // Special handling for image size combo.
        imageSize.setEditable(true);
        // SmartComboBoxModel wraps the model the combo already holds, so it must be installed
        // after the items are in place; the items are shared, not copied.
        imageSize.setModel(new SmartComboBoxModel(imageSize));
        imageSize.setEditor(new DimensionComboBoxEditor());
        // folderThumbSize gets the wrapping model but keeps the default editor, so its typed text
        // is not passed through DimensionFormatter.
        folderThumbSize.setEditable(true);
        folderThumbSize.setModel(new SmartComboBoxModel(folderThumbSize));
        thumbSize.setEditable(true);
        thumbSize.setModel(new SmartComboBoxModel(thumbSize));
        thumbSize.setEditor(new DimensionComboBoxEditor());
        rowsLabel.setLabelFor(rows);
        // Ticking includeOriginals also ticks copyOriginals. A JCheckBox ActionListener fires on
        // user clicks, not on setSelected, so the programmatic tick from the makeImages monitor
        // below does not reach it.
        includeOriginals.addActionListener(e -> {
            if (includeOriginals.isSelected()) {
                copyOriginals.setSelected(true);
            }
        });
        // The warning appears each time the box is checked through an action event; unchecking
        // shows nothing.
        keepMetaData.addActionListener(e -> {
            if (keepMetaData.isSelected()) {
                JOptionPane.showMessageDialog(JSettingsWindow.this,
                    Msg.get("ui.keepMetaDataWarning"),
                    Msg.get("ui.keepMetaDataInfo"),
                    JOptionPane.WARNING_MESSAGE
                );
            }
        });

        // The warning icon is visible for any format other than JPEG. JComboBox also fires action
        // events on programmatic selection, so the icon follows values loaded into the combo as
        // well.
        outputFormat.addActionListener(ae -> outputFormatWarning.setVisible(outputFormat.getSelectedItem() != OutputFormat.JPEG));
        // The warning dialog is tied to StateMonitor's onUserChange hook, separately from the icon
        // listener above, and shows for every non-JPEG choice made through that hook.
        StateMonitor.monitoring(outputFormat).onUserChange(src -> {
            if (outputFormat.getSelectedItem() != OutputFormat.JPEG) {
                JOptionPane.showMessageDialog(JSettingsWindow.this,
                    Msg.get("ui.outputFormatWarning"),
                    Msg.get("ui.outputFormat"),
                    JOptionPane.WARNING_MESSAGE
                );
            }
        });
        excludeBacklinks.addActionListener(e -> {
            if (excludeBacklinks.isSelected()) {
                JOptionPane.showMessageDialog(JSettingsWindow.this,
                    Msg.get("ui.excludeBacklinksInfo"),
                    Msg.get("ui.excludeBacklinks"),
                    JOptionPane.INFORMATION_MESSAGE
                );
            }
        });

        // For Mac Look and Feel.
        if (Platform.isMac()) {
            pagesPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        }

        // Index 2 is the third entry that setTexts adds from ImageScaler.getScalerNames(). If that
        // list's order changes, a different entry enables the custom type controls.
        new StateMonitor(scalingMethod) {
            public void onChange() {
                boolean custom = scalingMethod.getSelectedIndex() == 2;
                smoothScalingTypeLabel.setEnabled(custom);
                smoothScalingType.setEnabled(custom);
            }
        }.done();

        // Ties the enabled state of the image size and image variant controls to makeImages; the
        // next two lines link the credit text and folder thumbnail size in the same way.
        ComponentUtilities.whenSelectedEnable(makeImages, imageSizeLabel, imageSize,
            imageVariantsLabel, imageVariants);
        ComponentUtilities.whenSelectedDisable(excludeBacklinks, creditText);
        ComponentUtilities.whenSelectedEnable(processFolderThumbs, folderThumbSizeLabel, folderThumbSize);

        //
        // Pages Panel
        //
        pagesPanel.add("br", slides);
        thumbnailLayoutPanel.add(colsLabel);
        thumbnailLayoutPanel.add(cols);
        thumbnailLayoutPanel.add(Box.createHorizontalStrut(8));
        thumbnailLayoutPanel.add(rowsLabel);
        thumbnailLayoutPanel.add(rows);
        imageOrderingPanel.add("", imageOrdering);
        imageOrderingPanel.add("", reverseOrder);
        imageOrderingPanel.add("", directoriesFirst);
        imageOrderingPanel.add("br", imageOrderingTip);
        makeSmaller(imageOrderingTip);
        pagesPanel.add("br", thumbnailLayoutPanel);
        pagesPanel.add("p", imageOrderingPanel);
        homepageLinkingPanel.add("label", homepageAddressLabel);
        homepageLinkingPanel.add("tab", homepageAddress);
        homepageLinkingPanel.add("br label", homepageLinkTextLabel);
        homepageLinkingPanel.add("tab", homepageLinkText);
        pagesPanel.add("p", homepageLinkingPanel);
        creditLinksPanel.add(excludeBacklinks);
        creditLinksPanel.add("br label", creditTextLabel);
        creditLinksPanel.add("tab hfill", creditText);
        pagesPanel.add("p", creditLinksPanel);

        //
        // Images Panel, General.
        //
        // For Mac Look and Feel.
        if (Platform.isMac()) {
            imagesGeneralPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        }
        // The warnings appear above 90 for JPEG and above 80 for WebP. With steps of 5, the JPEG
        // warning first appears at 95 and the WebP warning at 85.
        StateMonitor.monitoring(qualityPercent).onChange(c ->
            qualityPercentWarning.setVisible((int) qualityPercent.getValue() > 90));
        StateMonitor.monitoring(qualityPercentWebP).onChange(c ->
            webPQualityPercentWarning.setVisible((int) qualityPercentWebP.getValue() > 80));

        includeTypesPanel.add(makeThumbs);
        includeTypesPanel.add(makeImages);
        includeTypesPanel.add(includeOriginals);
        imagesGeneralPanel.add(includeTypesPanel);
        makeThumbs.setEnabled(false);  // Always included
        // Together with the next monitor, this keeps at least one of makeImages and
        // includeOriginals selected. Unticking makeImages ticks includeOriginals; that monitor
        // then sees a selected box and does nothing, so the pair cannot loop.
        StateMonitor.monitoring(makeImages).onChange(c -> {
            if (!makeImages.isSelected()) {
                includeOriginals.setSelected(true);
            }
        });
        StateMonitor.monitoring(includeOriginals).onChange(c -> {
            if (!includeOriginals.isSelected()) {
                makeImages.setSelected(true);
            }
        });
        scalingMethodPanel.add(scalingMethod);
        scalingMethodPanel.add(Box.createHorizontalStrut(10));
        scalingMethodPanel.add(smoothScalingTypeLabel);
        scalingMethodPanel.add(smoothScalingType);
        imagesGeneralPanel.add("br", scalingMethodPanel);
        imagesGeneralPanel.add("br", sharpenPercentLabel);
        imagesGeneralPanel.add(Group.horizontally(sharpenPercent, new JLabel("% ")));
        imagesGeneralPanel.add("tab", qualityPercentLabel);
        imagesGeneralPanel.add(Group.horizontally(qualityPercent, new JLabel("% ")));
        imagesGeneralPanel.add(qualityPercentWarning);
        imagesGeneralPanel.add("tab", qualityPercentWebPLabel);
        imagesGeneralPanel.add(Group.horizontally(qualityPercentWebP, new JLabel("% ")));
        imagesGeneralPanel.add(webPQualityPercentWarning);
        imageBoundsPanel.add(Group.vertically(thumbSizeLabel, thumbSize));
        imageBoundsPanel.add(Group.vertically(folderThumbSizeLabel, folderThumbSize));
        imageBoundsPanel.add(Group.vertically(imageSizeLabel, imageSize));
        imageBoundsPanel.add("", new JLabel(bboxIcon));
        imageBoundsPanel.add("br", processFolderThumbs);
        imagesGeneralPanel.add("br", imageBoundsPanel);
        // Added already disabled. Nothing shown here toggles it.
        imagesGeneralPanel.add("p", noVariantSupportLabel);
        noVariantSupportLabel.setEnabled(false);
        variantsPanel.add(variantPresetsLabel);
        variantsPanel.add(variantPresets);
        variantsPanel.add("br", Group.vertically(thumbVariantsLabel, thumbVariants));
        variantsPanel.add(Group.vertically(imageVariantsLabel, imageVariants));
        // Each time the binder reads settings, the editors are pointed at the engine's current
        // lists, which VariantPreset and the clear action later change in place.
        parent.binder.onRead(() -> {
            thumbVariants.setData(parent.engine.getThumbVariantList());
            imageVariants.setData(parent.engine.getImageVariantList());
        });
        imagesGeneralPanel.add("br", variantsPanel);

        //
        // Images Panel, Advanced.
        //
        imagesAdvancedPanel.add("br", outputFormatLabel);
        imagesAdvancedPanel.add("tab", outputFormat);
        imagesAdvancedPanel.add(outputFormatWarning);
        imagesAdvancedPanel.add("br", forceProcessing);
        imagesAdvancedPanel.add("br", forceJPEGThumbs);
        imagesAdvancedPanel.add("br", forceJPEGImages);
        imagesAdvancedPanel.add("br", hiDPIThumbs);
        imagesAdvancedPanel.add("br", hiDPIImages);
        imagesAdvancedPanel.add("br", disableColorSubsampling);
        imagesAdvancedPanel.add("br", acceleratedScaling);
        imagesAdvancedPanel.add("br", superimposeFilmIcon);
        imagesAdvancedPanel.add("br", copyOriginals);

        imagesAdvancedPanel.add("br", imageBackgroundColorLabel);
        imagesAdvancedPanel.add(imageBackgroundColor);
        // The colour selector and its text field are added as two separate components, so the hex
        // text sits beside the swatch.
        imagesAdvancedPanel.add(imageBackgroundColor.getTextComponent());
        copyrightEmbeddingPanel.add("label", creatorLabel);
        copyrightEmbeddingPanel.add("tab", creator);
        copyrightEmbeddingPanel.add("br label", rightsLabel);
        copyrightEmbeddingPanel.add("tab", rights);
        copyrightEmbeddingPanel.add("br label", rightsURLLabel);
        copyrightEmbeddingPanel.add("tab", rightsURL);
        copyrightEmbeddingPanel.add("br label", overrideExistingCopyright);
        imagesAdvancedPanel.add("p", copyrightEmbeddingPanel);
        // Re-titles the force-format checkboxes with the selected format on each change. setTexts
        // writes the same texts so that they are correct before the first change.
        StateMonitor.monitoring(outputFormat).onChange(src -> {
            forceJPEGThumbs.setText(Msg.get("ui.forceJPEGThumbs", outputFormat.getSelectedItem()));
            forceJPEGThumbs.setToolTipText(Msg.get("ui.forceJPEGWritingToolTip", outputFormat.getSelectedItem()));
            forceJPEGImages.setText(Msg.get("ui.forceJPEGImages", outputFormat.getSelectedItem()));
            forceJPEGImages.setToolTipText(Msg.get("ui.forceJPEGWritingToolTip", outputFormat.getSelectedItem()));
        });
        sharpenPercentLabel.setLabelFor(sharpenPercent);
        imagesPanel.setBorder(BorderFactory.createEmptyBorder(12, 9, 6, 9));
        imagesPanel.addTab(Msg.get("ui.mainPanel"), Icons.small("general"), imagesGeneralPanel);
        imagesPanel.addTab(Msg.get("ui.advancedPanel"), Icons.small("wrench"), imagesAdvancedPanel);

        //
        // Advanced Panel, General.
        //
        textEncoding.setEditable(true);
        dateFormatLabel.setLabelFor(dateFormat);
        indexPageNameLabel.setLabelFor(indexPageName);
        makeSmaller(dateExampleLabel);
        makeSmaller(dateAndTimePatternsLink);
        pageExtensionLabel.setLabelFor(pageExtension);
        // Exclude Backlinks only when licensed or donated in the past
        LicenseManager mgr = MileNixContext.getInstance().getLicenseManager();
        // excludeBacklinks needs a valid license or old donor status; widgetInjection needs a
        // valid license. Without a license it is also forced on.
        excludeBacklinks.setEnabled(mgr.isLicenseValid() || mgr.isOldDonor());
        widgetInjection.setEnabled(mgr.isLicenseValid());
        if (!mgr.isLicenseValid()) widgetInjection.setSelected(true);
        // Re-applies the same rules whenever the license manager reports a property change,
        // fetching the manager again from the context.
        mgr.addPropertyChangeListener(evt -> {
            LicenseManager mgr1 = MileNixContext.getInstance().getLicenseManager();
            excludeBacklinks.setEnabled(mgr1.isLicenseValid() || mgr1.isOldDonor());
            widgetInjection.setEnabled(mgr1.isLicenseValid());
            if (!mgr1.isLicenseValid()) widgetInjection.setSelected(true);
        });
        advancedPanel.setBorder(BorderFactory.createEmptyBorder(12, 9, 6, 9));
        advGeneralPanel.add("p label", encodingLabel);
        advGeneralPanel.add("tab", textEncoding);
        advGeneralPanel.add("hfill", writeUTF8);
        advGeneralPanel.add("br label", dateFormatLabel);
        advGeneralPanel.add("tab", dateFormat);
        advGeneralPanel.add(dateAndTimePatternsLink);
        advGeneralPanel.add("br tab", dateExampleLabel);
        advGeneralPanel.add("br label", ignorePatternLabel);
        advGeneralPanel.add("tab", ignorePattern);
        advGeneralPanel.add("br label", directoryChainingLabel);
        advGeneralPanel.add("tab", directoryChaining);
        advGeneralPanel.add("br hfill", subdirs);
        advGeneralPanel.add("br hfill", updatedDirsOnly);
        advGeneralPanel.add("br hfill", includeDirectories);
        advGeneralPanel.add("br hfill", useThumbForFolderIcon);
        advGeneralPanel.add("br hfill", excludeByDefault);
        advancedPanel.addTab(Msg.get("ui.mainPanel"), advGeneralPanel);

        //
        // Advanced Panel, Metadata
        //
        readMileNixMetaData.setEnabled(false);
        metadataSourcesPanel.add("hfill", readMileNixMetaData);
        metadataSourcesPanel.add("br hfill", readXmp);
        advMetadataPanel.add("br", metadataSourcesPanel);
        advMetadataPanel.add("br", commentSourcesPanel);
        advMetadataPanel.add("p", titleSourceLabel);
        advMetadataPanel.add(titleSource);
        advMetadataPanel.add("p hfill", metaData);
        advMetadataPanel.add("br hfill", keepMetaData);

        advMetadataPanel.add("br hfill", keepXmpData);
        advMetadataPanel.add("br hfill", widgetInjection);
        advMetadataPanel.add("br hfill", mediaRSS);
        advMetadataPanel.add("br hfill", generateJSON);
        advancedPanel.addTab(Msg.get("ui.metadataPanel"), advMetadataPanel);

        //
        // Advanced Panel, Naming
        //
        advNamingPanel.add("p hfill label", indexPageNameLabel);
        advNamingPanel.add("tab", indexPageName);
        advNamingPanel.add("br hfill label", pageExtensionLabel);
        advNamingPanel.add("tab", pageExtension);
        advNamingCompatibilityPanel.add(removeDiacritics);
        advNamingPanel.add("p", advNamingCompatibilityPanel);
        advancedPanel.addTab(Msg.get("ui.namingPanel"), advNamingPanel);
        advancedPanel.addTab(Msg.get("ui.structurePanel"), structurePanel);

        advancedPanel.addTab(Msg.get("ui.widgetPanel"), widgetsPanel);
        commentSourcesPanel.add("br hfill", jpegComment);
        commentSourcesPanel.add("br hfill", iptcCaption);
        commentSourcesPanel.add("br hfill", exifUserComment);
        commentSourcesPanel.add("br hfill", exifImageDescription);

        //
        // Advanced Panel, User Variables.
        //
        userVariablesScrollPane.getViewport().add(userVariablesTable);
        // The small preferred size keeps the table from inflating the dialog; BorderLayout's
        // centre lets it grow to the tab's size.
        userVariablesScrollPane.setPreferredSize(new Dimension(50,50));
        if (Platform.isMac()) {
            userVariablesScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        }
        // Publish the user variables panel to Advanced.
        advUserVariablesPanel.setLayout(new BorderLayout());
        advUserVariablesPanel.add(userVariablesScrollPane, BorderLayout.CENTER);
        advUserVariablesPanel.setBorder(BorderFactory.createEmptyBorder(9, 9, 9, 9));
        advancedPanel.addTab(Msg.get("ui.varsPanel"), advUserVariablesPanel);

        //
        // Advanced, Notes
        //
        notesPanel.add(notifyNotes);
        notes.setWrapStyleWord(true);
        notes.setLineWrap(true);
        notesPanel.add("br hfill vfill", new JScrollPane(notes));
        advancedPanel.addTab(Msg.get("ui.notesPanel"), notesPanel);
        //
        // JSkinSettingsPanel
        //
        skinSettingsPanel.setLayout(new BorderLayout());

        // Tracks the previous and current top-level tabs to tell the frame when the skin tab is
        // left or entered. Leaving is checked first; because the two tabs differ, one change
        // cannot both leave and enter the skin tab.
        buttonBarPane.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                Component previousPanel = currentPanel;
                currentPanel = buttonBarPane.getSelectedComponent();
                // Want to know when we visit/leave the skin settings panel
                if (previousPanel == skinSettingsPanel) {
                    // Inside this listener, this is the anonymous ChangeListener, so the events
                    // carry the listener as their source, not the dialog.
                    parent.fireSkinUIHidden(new MileNixEvent(this));
                } else if (currentPanel == skinSettingsPanel) {
                    parent.fireSkinUIDisplayed(new MileNixEvent(this));
                }
            }
        });
        Container c = getContentPane();
        c.add(buttonBarPane, BorderLayout.CENTER);
        // Hides the dialog first. It then rebuilds the frame's view only when the directory text
        // differs from the engine's directory, and always ends with applySettings.
        Action closeAction = new AbstractAction(Msg.get("close")) {

            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                if (!generalPanel.directory.getText().equals(parent.engine.getDirectory())) {
                    parent.initView();
                }
                parent.applySettings();
            }
        };

        // Same steps as close, without hiding the dialog.
        Action applyAction = new AbstractAction(Msg.get("filters.filterManager.apply")) {
            public void actionPerformed(ActionEvent e) {
                if (!generalPanel.directory.getText().equals(parent.engine.getDirectory())) {
                    parent.initView();
                }
                parent.applySettings();
            }
        };

        // On every show, stores the frame's current project settings as the previous ones. Any
        // exception is logged at SEVERE level and the dialog still shows.
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                try {
                    parent.setPreviousProjectSettings(parent.getProjectSettings());
                } catch (Exception ex) {
                    Logger.getLogger(JSettingsWindow.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        registerActions(closeAction);

        // The search field is two points larger than the default font. SearchSupport searches the
        // components under the content pane, and Ctrl+Space focuses the field from anywhere in the
        // window.
        JIconTextField searchField = new JIconTextField(8);
        searchField.setToolTipText(Msg.get("ui.searchToolTip"));
        searchField.setIcon(Icons.small("btn-view"));
        searchField.setFont(searchField.getFont().deriveFont(searchField.getFont().getSize2D() + 2));
        new SearchSupport(searchField, new UITarget.Provider(getContentPane()));

        JPanel slack = buttonBarPane.getSlackPanel();
        slack.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        Box searchAndHelp = Box.createHorizontalBox();
        searchAndHelp.add(searchField);
        ((JComponent) getContentPane()).registerKeyboardAction(
            new LambdaAction(ae -> searchField.requestFocusInWindow()),
            KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_DOWN_MASK),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
        searchAndHelp.add(Box.createHorizontalStrut(4));
        slack.add(searchAndHelp, BorderLayout.NORTH);
        // The help button goes to the right of the search field. Each panel is mapped to a help
        // topic, and anchors after # select sections inside a topic.
        ContextHelp help = ContextHelp.getInstance();
        searchAndHelp.add(help.getContext(this).getHelpButton());
        help.add(generalPanel, "Settings/General");
        help.add(structurePanel, "Settings/Structure");
        help.add(pagesPanel, "Settings/Pages");
        help.add(imagesPanel, "Settings/Images");
        help.add(imagesAdvancedPanel, "Settings/Images#Advanced");
        help.add(videosPanel, "Settings/Videos");
        help.add(imageEffectsPanel, "Settings/Effects");
        help.add(widgetsPanel, "Settings/Widgets");
        help.add(advancedPanel, "Settings/Advanced");
        help.add(advancedPanel, "Settings/Advanced#General");
        help.add(advMetadataPanel, "Settings/Advanced#Metadata");
        help.add(advNamingPanel, "Settings/Advanced#Naming");
        help.add(advancedPanel, "Settings/Advanced");
        help.add(advUserVariablesPanel, "Settings/Advanced#UserVariables");
        help.add(notesPanel, "Settings/Advanced#Notes");
    }

    // Passes the same root object to the general panel and the effects panel.
    public void setAlbumObject(AlbumObject root) {
        generalPanel.setAlbumObject(root);
        imageEffectsPanel.setAlbumObject(root);
    }

    /** Whether the skin settings tab is currently selected */
    boolean isSkinUISelected() {
        // Identity check against the skin panel; this is false while no skin tab is present,
        // because the panel cannot then be selected.
        return buttonBarPane.getSelectedComponent() == skinSettingsPanel;
    }

    // Serialises setSkinUI, so that the holder field, the panel contents and the skin tab are
    // replaced together.
    private final Object skinUIMonitor = new Object();

    // Installs ui as the skin tab, or removes the tab when ui is null. Any previous UI is cleared
    // first, and the tab is always removed and re-added, so repeated calls leave at most one skin
    // tab, at the end. The skin settings action stays disabled when ui is null. fireSkinLoaded
    // runs after the lock is released, and only for a non-null ui.
    void setSkinUI(ControlPanel ui) {
        synchronized (skinUIMonitor) {
            if (skinUIHolder.skinUI != null) {
                skinSettingsPanel.removeAll();
                skinUIHolder.skinUI = null;
            }
            if (ui != null) {
                // User variables are copied first and skin variables are laid over them. If both
                // contain "x", with "a" from the user and "b" from the skin, the panel is synced
                // with "b".
                @SuppressWarnings("unchecked") Map<String, Object> vars = new HashMap(parent.engine.getUserVariables());
                vars.putAll(parent.engine.getSkinVariables());
                PropertyBinder.syncUI(vars, ui);
                JScrollPane scroller = new JScrollPane(ui, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                skinSettingsPanel.add(scroller);
                scroller.setBorder(null);
                ContextHelp.getInstance().addTree(ui);
                skinUIHolder.skinUI = ui;
            }
            // Removing before adding keeps tab order stable: the skin tab always comes after the
            // default tabs.
            buttonBarPane.remove(skinSettingsPanel);
            parent.actions.skinSettingsAction.setEnabled(false);
            if (ui != null) {
                // The skin's "icon" property is resolved as a resource relative to the UI's class.
                // A missing property or resource falls back to the generic skin settings icon.
                String iconPath = parent.engine.getSkinProperties().getProperty("icon");
                Icon icon = null;
                if (iconPath != null) {
                    URL u = ui.getClass().getResource(iconPath);
                    if (u != null) {
                        icon = Icons.get(ui.getClass(), iconPath, 32);
                    }
                }
                if (icon == null) icon = Icons.get("skin-settings-1", 32);
                buttonBarPane.addTab(parent.mainSettingsPanel.getSelectedSkin(), icon, skinSettingsPanel);
                // pack may grow the dialog to fit the new panel, so fitOnScreen then pulls it back
                // inside the screen.
                pack();
                fitOnScreen();
                parent.actions.skinSettingsAction.setEnabled(true);
            }
        }
        if (ui != null) {
            parent.fireSkinLoaded();
        }
    }

    // Keeps the window on its current screen: it shrinks the window to the screen bounds if
    // needed, then moves it left or up when its right or bottom edge sticks out. It calls
    // setBounds only when something changed.
    private void fitOnScreen() {
        GraphicsConfiguration gc = getGraphicsConfiguration();
        Rectangle sb = gc.getBounds();
        // On the default screen, the maximum window bounds exclude desktop areas such as taskbars;
        // on other screens, the full device bounds are used.
        if (gc.getDevice() == GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice())
            sb = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Rectangle wb = getBounds();
        Rectangle originalBounds = new Rectangle(wb);
        wb.width = Math.min(wb.width, sb.width);
        wb.height = Math.min(wb.height, sb.height);
        // On a 0,0 1280x800 screen, a window at x=900 and 600 wide ends at 1500, so x becomes
        // max(0, 1280-600-16) = 664, leaving a 16-pixel margin on the right. The bottom edge gets
        // no margin.
        if (wb.x + wb.width > sb.x + sb.width) {
            // Off to the side
            wb.x = Math.max(sb.x, sb.x + sb.width - wb.width - 16);
        }
        if (wb.y + wb.height > sb.y + sb.height) {
            wb.y = Math.max(sb.y, sb.y + sb.height - wb.height);
        }
        if (!wb.equals(originalBounds)) setBounds(wb);
    }

    // Adds the six fixed tabs in this order; setSkinUI later appends the skin tab after them.
    void populateWithDefaultTabs() {
        buttonBarPane.addTab(Msg.get("ui.mainPanel"), Icons.get("general-settings-1", 32), generalPanel);
        buttonBarPane.addTab(Msg.get("ui.pagesPanel"), Icons.get("pages-settings-1", 32), pagesPanel);
        buttonBarPane.addTab(Msg.get("ui.imagesPanel"), Icons.get("images-settings-1", 32), imagesPanel);
        buttonBarPane.addTab(Msg.get("ui.effectsPanel"), Icons.get("filter-settings-1", 32), imageEffectsPanel);
        buttonBarPane.addTab(Msg.get("ui.videosPanel"), Icons.get("video-settings-1", 32), videosPanel);
        buttonBarPane.addTab(Msg.get("ui.advancedPanel"), Icons.get("advanced-settings-1", 32), advancedPanel);
    }

    // Writes all translated texts that are not driven by annotations, so it can be called again
    // after a language change. It also rebuilds the scaling method and image ordering combos,
    // which clears their current selection until settings are loaded again.
    void setTexts() {
        // Ok, work our way through the panels.
        // General settings.
        renameTab(generalPanel, Msg.get("ui.mainPanel"));
        // This is the images settings tab.
        renameTab(imagesPanel, Msg.get("ui.imagesPanel"));
        // This is the pages settings tab.
        renameTab(pagesPanel, Msg.get("ui.pagesPanel"));
        // Finally the advanced settings tab.
        renameTab(advancedPanel, Msg.get("ui.advancedPanel"));
        // And the different advanced setting tabs.
        renameAdvancedTab(advGeneralPanel, Msg.get("ui.mainPanel"));
        renameAdvancedTab(advMetadataPanel, Msg.get("ui.metadataPanel"));
        renameAdvancedTab(advNamingPanel, Msg.get("ui.namingPanel"));
        renameAdvancedTab(advUserVariablesPanel, Msg.get("ui.varsPanel"));
        imageBoundsPanel.setTitle(Msg.get("ui.imageBoundsBorder"));
        imageBoundsPanel.setTitle(Msg.get("ui.imageBoundsBorder"));
        variantsPanel.setTitle(Msg.get("ui.variants"));
        variantsPanel.setToolTipText(Msg.get("ui.variantsToolTip"));
        imageOrderingPanel.setTitle(Msg.get("ui.imageOrderingBorder"));
        thumbnailLayoutPanel.setTitle(Msg.get("ui.thumbnailLayoutBorder"));
        homepageLinkingPanel.setTitle(Msg.get("ui.homepageLinking"));
        creditLinksPanel.setTitle(Msg.get("ui.creditLinks"));
        subdirs.setText(Msg.get("ui.processSubdirectoriesCheckbox"));
        subdirs.setToolTipText(Msg.get("ui.processSubdirectoriesToolTip"));
        imageSizeLabel.setText(Msg.get("ui.imagesLabel"));
        colsLabel.setText(Msg.get("ui.columnsLabel"));
        thumbSizeLabel.setText(Msg.get("ui.thumbnailsLabel"));
        folderThumbSizeLabel.setText(Msg.get("ui.foldersLabel"));
        processFolderThumbs.setText(Msg.get("ui.processFolderThumbs"));
        hiDPIThumbs.setText(Msg.get("ui.HiDPIThumbs"));
        hiDPIThumbs.setToolTipText(Msg.get("ui.HiDPIToolTip"));
        hiDPIImages.setText(Msg.get("ui.HiDPIImages"));
        hiDPIImages.setToolTipText(Msg.get("ui.HiDPIToolTip"));
        imageVariantsLabel.setText(Msg.get("ui.imagesLabel"));
        thumbVariantsLabel.setText(Msg.get("ui.thumbnailsLabel"));
        homepageAddressLabel.setText(Msg.get("ui.linkAddress"));
        homepageAddress.setBackgroundText(Msg.get("ui.linkAddressTemplate"));
        homepageLinkTextLabel.setText(Msg.get("ui.linkText"));
        imageBackgroundColorLabel.setText(Msg.get("ui.imageBackgroundColor"));
        imageBackgroundColor.setTitle(Msg.get("ui.imageBackgroundColor"));
        superimposeFilmIcon.setText(Msg.get("ui.superimposeFilmIcon"));
        imageSize.setToolTipText(Msg.get("ui.imageSizeToolTip"));
        thumbSize.setToolTipText(Msg.get("ui.thumbSizeToolTip"));
        folderThumbSize.setToolTipText(Msg.get("ui.folderThumbSizeToolTip"));
        slides.setText(Msg.get("ui.makeSlides"));
        slides.setToolTipText(Msg.get("ui.makeSlidesToolTip"));
        excludeBacklinks.setText(Msg.get("ui.excludeBacklinks"));
        excludeBacklinks.setToolTipText(Msg.get("ui.excludeBacklinksToolTip"));
        creditTextLabel.setText(Msg.get("ui.linkText"));
        rowsLabel.setText(Msg.get("ui.rows"));
        copyOriginals.setText(Msg.get("ui.copyOriginals"));
        copyOriginals.setToolTipText(Msg.get("ui.copyOriginalsToolTip"));
        //
        // Build the scaling methods entry.
        //
        scalingMethod.removeAllItems();
        {
            // First build a list with translated names of the scalers
            Map<String, String> sm = new HashMap<>();
            // Only these three scaler names have translations; any other name returned by
            // ImageScaler is shown under its own name.
            sm.put("ScaleFast", Msg.get("ui.scaleFast"));
            sm.put("ScaleMedium", Msg.get("ui.scaleMedium"));
            sm.put("ScaleSmooth", Msg.get("ui.scaleSmooth"));
            // Then use this list to build the scalers combobox
            for (String methodName : ImageScaler.getScalerNames()) {
                String translated = sm.get(methodName);
                if (translated == null) translated = methodName;
                // Each Item keeps the internal scaler name next to its display text, so the stored
                // setting does not depend on the language.
                scalingMethod.addItem(new Item(methodName, translated));
            }
        }
        imageOrdering.removeAllItems();
        // The internal keys, such as "OrderByDate", stay fixed while only the display text is
        // translated.
        imageOrdering.addItem(new Item("OrderByDate", Msg.get("ui.dateOrdering")));
        imageOrdering.addItem(new Item("OrderByAddedDate", Msg.get("edit.addedDateOrdering")));
        imageOrdering.addItem(new Item("OrderByCameraDate", Msg.get("edit.cameraDateOrdering")));
        imageOrdering.addItem(new Item("OrderByName", Msg.get("ui.nameOrdering")));
        imageOrdering.addItem(new Item("OrderBySimpleName", Msg.get("ui.simpleNameOrdering")));
        rows.setToolTipText(Msg.get("ui.rowsToolTip") + Msg.get("ui.rowsToolTip2"));
        reverseOrder.setText(Msg.get("ui.reverseOrder"));
        directoriesFirst.setText(Msg.get("ui.directoriesFirst"));
        directoriesFirst.setToolTipText(Msg.get("ui.directoriesFirstToolTip"));
        dateFormatLabel.setText(Msg.get("ui.dateFormat"));
        indexPageNameLabel.setText(Msg.get("ui.indexPageName"));
        titleSourceLabel.setText(Msg.get("ui.titleSource"));
        metaData.setText(Msg.get("ui.metaData"));
        metaData.setToolTipText(Msg.get("ui.metaDataToolTip"));
        updatedDirsOnly.setText(Msg.get("ui.updatedDirsOnly"));
        updatedDirsOnly.setToolTipText(Msg.get("ui.updatedDirsOnlyToolTip"));
        excludeByDefault.setText(Msg.get("ui.excludeByDefault"));
        excludeByDefault.setToolTipText(Msg.get("ui.excludeByDefaultToolTip"));
        useThumbForFolderIcon.setText(Msg.get("ui.useThumbForFolderIcon"));
        useThumbForFolderIcon.setToolTipText(Msg.get("ui.useThumbForFolderIconToolTip"));
        dateFormat.setToolTipText(Msg.get("ui.dateFormatTemplateToolTip"));
        ignorePatternLabel.setText(Msg.get("ui.ignorePattern"));
        commentSourcesPanel.setTitle(Msg.get("ui.commentSourcesBorder"));
        commentSourcesPanel.setToolTipText(Msg.get("ui.commentSourcesToolTip"));
        readXmp.setText(Msg.get("ui.readXmp"));
        jpegComment.setText(Msg.get("ui.jpegComment"));
        iptcCaption.setText(Msg.get("ui.iptcCaption"));
        exifUserComment.setText(Msg.get("ui.exifUserComment"));
        exifImageDescription.setText(Msg.get("ui.exifImageDescription"));
        ignorePattern.setToolTipText(Msg.get("ui.ignorePatternToolTip"));
        qualityPercentLabel.setText(Msg.get("ui.jpegQuality"));
        qualityPercentWarning.setToolTipText(Msg.get("ui.qualitySizeWarning"));
        webPQualityPercentWarning.setToolTipText(Msg.get("ui.qualitySizeWarning"));
        qualityPercentWebPLabel.setText(Msg.get("ui.webpQuality"));
        sharpenPercentLabel.setText(Msg.get("ui.sharpenAmount"));
        forceProcessing.setText(Msg.get("ui.forceProcessing"));
        forceProcessing.setToolTipText(Msg.get("ui.forceProcessingToolTip"));
        forceJPEGThumbs.setText(Msg.get("ui.forceJPEGThumbs", outputFormat.getSelectedItem()));
        forceJPEGThumbs.setToolTipText(Msg.get("ui.forceJPEGWritingToolTip", outputFormat.getSelectedItem()));
        forceJPEGImages.setText(Msg.get("ui.forceJPEGImages", outputFormat.getSelectedItem()));
        forceJPEGImages.setToolTipText(Msg.get("ui.forceJPEGWritingToolTip", outputFormat.getSelectedItem()));
        disableColorSubsampling.setText(Msg.get("ui.disableColorSubsampling"));
        disableColorSubsampling.setToolTipText(Msg.get("ui.disableColorSubsamplingToolTip"));
        acceleratedScaling.setText(Msg.get("ui.hardwareScaling"));
        acceleratedScaling.setToolTipText(Msg.get("ui.hardwareScalingToolTip"));
        keepMetaData.setText(Msg.get("ui.keepMetaDataInfo"));
        keepMetaData.setToolTipText(Msg.get("ui.metaDataToolTip"));
        keepXmpData.setText(Msg.get("ui.keepXmpData"));
        keepXmpData.setToolTipText(Msg.get("ui.keepXmpDataToolTip"));
        widgetInjection.setText(Msg.get("ui.widgetSupport"));
        mediaRSS.setText(Msg.get("ui.mediaRSS"));
        mediaRSS.setToolTipText(Msg.get("ui.mediaRSSToolTip"));
        qualityPercent.setToolTipText(Msg.get("ui.qualityPercentToolTip"));
        pageExtensionLabel.setText(Msg.get("ui.pageExtension"));
        includeDirectories.setText(Msg.get("ui.includeDirectories"));
        userVariablesTable.setToolTipText(Msg.get("ui.userVariablesToolTip"));
        encodingLabel.setText(Msg.get("ui.encoding"));
        writeUTF8.setText(Msg.get("ui.writeUTF8"));
        writeUTF8.setToolTipText(Msg.get("ui.writeUTF8ToolTip"));
        textEncoding.setToolTipText(Msg.get("ui.textEncodingToolTip"));
        userVariablesTable.setHeaderNames(Msg.get("ui.userVariablesNameColumn"), Msg.get("ui.userVariablesValueColumn"));
        // Keeps the name column between 60 and 100 pixels wide, so the value column gets the
        // remaining width.
        TableColumnModel cm = userVariablesTable.getColumnModel();
        cm.getColumn(0).setMinWidth(60);
        cm.getColumn(0).setPreferredWidth(100);
        cm.getColumn(0).setMaxWidth(100);
    }

    // Looks up the top-level tab by component and renames it; a panel that is not a tab, such as
    // before populateWithDefaultTabs, is ignored.
    private void renameTab(JComponent comp, String newName) {
        // Can we find any tabs?
        int index = buttonBarPane.indexOfTab(comp);
        if (index != -1) buttonBarPane.setTitleAt(index, newName);
    }

    // Renames the first Advanced sub-tab whose component is comp; if none matches, nothing
    // changes.
    private void renameAdvancedTab(Component comp, String newName) {
        // Can we find any tabs?
        for (int i = 0; i < advancedPanel.getTabCount(); ++i) {
            Component c = advancedPanel.getComponentAt(i);
            if (c == comp) {
                advancedPanel.setTitleAt(i, newName);
                break;
            }
        }
    }

    // Returns the selection's string form, which may be typed text, a list entry or "" after "..."
    // was chosen.
    String getImageSize() {
        return imageSize.getSelectedItem().toString();
    }

    // A value of "..." is stored as "" by SmartComboBoxModel.
    void setImageSize(String size) {
        imageSize.setSelectedItem(size);
    }

    String getThumbsSize() {
        return thumbSize.getSelectedItem().toString();
    }

    void setThumbsSize(String size) {
        thumbSize.setSelectedItem(size);
    }

    boolean isCopyOriginals() {
        return copyOriginals.isSelected();
    }

    String getDirectory() {
        return generalPanel.directory.getText();
    }

    String getOutputDirectory() {
        return generalPanel.outputDirectory.getText();
    }

    // Selecting the "..." entry clears the editable combo box
    private static class SmartComboBoxModel implements ComboBoxModel {

        /**
         * The combo's original model, holding the constructor-supplied size list; every call is
         * forwarded to it.
         */
        private ComboBoxModel theModel;

        public SmartComboBoxModel(JComboBox comp) {
            theModel = comp.getModel();
        }

        /**
         * Only the "..." entry is rewritten, to an empty string; any other value, including typed
         * text, passes through unchanged.
         */
        public void setSelectedItem(Object anItem) {
            if ("...".equals(anItem.toString())) {
                anItem = "";
            }
            theModel.setSelectedItem(anItem);
        }

        /**
         * Returns the delegate's selection unchanged, so "" comes back after "..." was picked.
         */
        public Object getSelectedItem() {
            Object item = theModel.getSelectedItem();
            return item;
        }

        public int getSize() {
            return theModel.getSize();
        }

        public Object getElementAt(int index) {
            return theModel.getElementAt(index);
        }

        public void addListDataListener(ListDataListener l) {
            theModel.addListDataListener(l);
        }

        public void removeListDataListener(ListDataListener l) {
            theModel.removeListDataListener(l);
        }
    }

    // The browser is built on the first call and the same instance is returned on later calls.
    public JWebBrowser getSkinSettingsBrowser() {
        if (skinSettingsBrowser == null) {
            WebViewBrowser browser = new WebViewBrowser();
            skinSettingsBrowser = new JWebBrowser(browser);
        }
        return skinSettingsBrowser;
    }
}
