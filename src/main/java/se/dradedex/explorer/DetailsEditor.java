/*
 * Builds a form panel of labelled text fields for one album object, one field for each configured
 * field type. Each field reads its text through a StringLoader. Writable fields save changed text
 * on focus loss through a StringSaver, and some wrap that save to register undo and redo. A static
 * copy action, shared by every editor, puts the field under the mouse onto the system clipboard as
 * a FieldClip. refresh reloads every field, and read-only fields whose loader fails are disabled.
 */
package se.dradedex.explorer;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

import se.dradedex.component.Autocompleter;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.JSmartSyntaxTextArea;
import se.dradedex.component.RiverLayout2;
import se.dradedex.component.SmartTextComponent;
import se.dradedex.component.WordList;
import se.dradedex.explorer.JPropertyPanel.JSmallLabel;
import se.dradedex.explorer.JPropertyPanel.JSmallTextField;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Config.FieldType;
import se.dradedex.milenix.FileNameDocument;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.TipOfTheDay;
import se.dradedex.milenix.XmpManager;
import se.dradedex.util.DataSizeFormatter;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.Platform;
import se.dradedex.util.StringUtil;

public class DetailsEditor extends MileNixObject.LabelEditor {
    
    /**
     * FieldClip hands itself out under this flavor, so a paste target can read both the source
     * field and its text.
     */
    public static final DataFlavor fieldFlavor = new DataFlavor(ReadWriteField.class, "Field flavor");
    /**
     * Set when the mouse enters a writable field and cleared when it leaves. Being static, it is
     * shared by all editors, and it is null while the pointer is over no field.
     */
    private static ReadWriteField currentField;
    
    /**
     * The text is taken when the clip is built, so later edits to the field do not change
     * stringValue.
     */
    public static class FieldClip implements Transferable {
        
        public final ReadWriteField field;
        public final String stringValue;
        
        private static final DataFlavor[] flavors = {
            fieldFlavor,
            DataFlavor.stringFlavor
        };
        
        public FieldClip (ReadWriteField field) {
            this.field = field;
            stringValue = field.comp.getText();
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            // A copy is returned so callers cannot change the shared array.
            return flavors.clone();
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            for (DataFlavor df : flavors) {
                if (flavor.equals(df))
                    return true;
            }
            return false;
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (flavor.equals(fieldFlavor))
                return this;
            else if (flavor.equals(DataFlavor.stringFlavor))
                return stringValue;
            else
                throw new UnsupportedFlavorException(flavor);
        }
    }
    
    /**
     * A single action with no name, only an icon and a tooltip. Writable fields install it as
     * their hover button.
     */
    private static Action copyAction = new AbstractAction(null
            , Icons.small("copy")) {

        {
            putValue(SHORT_DESCRIPTION, Msg.get("edit.copy"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Moving focus out lets the field's focus-lost handler save any pending edit. The clip
            // takes its text straight from the component either way.
            if (currentField.comp.isFocusOwner())
                currentField.comp.transferFocusUpCycle(); 
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(new FieldClip(currentField), null);
            MileNixContext.getInstance().getExplorer().flavorChange();
            // The same message is shown as a tip and as status-bar text.
            TipOfTheDay.showInBackground(Msg.get("tip.metadataCopied"
                    , Msg.get("edit.pasteSpecified", currentField.type.toString())));
            MileNixContext.getInstance().getFrame().statusBar.setText(Msg.get("tip.metadataCopied"
                    , Msg.get("edit.pasteSpecified", currentField.type.toString())));
        }
    };
    
    private static JButton copyButton = new JPlainButton(copyAction);
    
    /**
     * The static block puts glue before the copy button, so the button sits at the right edge of
     * the box.
     */
    private static Box hBox = Box.createHorizontalBox();
    static {
        copyButton.setCursor(Cursor.getDefaultCursor());
        copyButton.setOpaque(true);
        hBox.add(Box.createGlue());
        hBox.add(copyButton);
    }
    
    /**
     * An inner class because initialize reads the enclosing editor's object category.
     */
    private class JSmallSyntaxTextArea extends JSmartSyntaxTextArea {
        
        public JSmallSyntaxTextArea() {
            initialize();
        }
        
        public JSmallSyntaxTextArea(int rows, int columns) {
            super(rows, columns);
            initialize();
        }
        
        public JSmallSyntaxTextArea bordered() {
            Border border = new JPropertyPanel.JSmallTextField().getBorder();
            setBorder(border);
            return this;
        }
        
        /**
         * Setting the traversal keys to null makes the area inherit its parent's keys, so Tab
         * moves focus instead of being typed into the text.
         */
        private void initialize() {
            bordered();
            spelling();
            setAllowHTMLEditing(true);
            if (jao.ao.getCategory() == Category.webPage)
                setFullHTMLEditing(true);
            // On Mac the font is two points smaller, for example 13 becomes 11.
            if (Platform.isMac())
                setFont(getFont().deriveFont(getFont().getSize2D() - 2.0f));
            setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
            setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
            setLineWrap(true);
            setWrapStyleWord(true);
        }      
    }
    
    /**
     * Loaders throw this when the object has no such value. The catch in refresh then disables the
     * field and its label.
     */
    private static class DataMissingException extends Exception {
        public DataMissingException() {
        }
    }
    
    /**
     * Loaders and savers may throw checked exceptions, such as ParseException from a date parse.
     */
    @FunctionalInterface
    interface StringLoader {
        String get(AlbumObject ao) throws Exception;
    }
    
    @FunctionalInterface
    interface StringSaver {
        void accept(AlbumObject ao, String value) throws Exception;
    }
    
    
    /**
     * Pairs a text component with a label bound to it for the given field type. Subclasses decide
     * how the text is loaded and saved.
     */
    abstract class AbstractField<T extends JTextComponent> {
        protected final FieldType type;
        protected final JLabel label;
        protected final T comp;
        protected AlbumObject ao;
        
        public AbstractField(FieldType type, T comp, AlbumObject ao) {
            this.type = type;
            this.comp = comp;
            this.ao = ao;
            label = new JSmallLabel(type.toString());
            label.setLabelFor(comp);
        }
        
        JLabel getLabel() {
            return label;
        }
        
        FieldType getType() {
            return type;
        }
        
        JComponent getComponent() {
            return comp;
        }
        
        abstract void refresh();
    }
    
    private class ReadOnlyField extends AbstractField implements PropertyChangeListener {
        protected String originalText = "";
        protected final StringLoader loader;
        
        public ReadOnlyField(FieldType type, JTextComponent comp, AlbumObject ao 
                , StringLoader loader) {
            super(type, comp, ao);
            this.loader = loader;
            // init runs inside this constructor, before subclass constructors assign their own
            // fields. Overrides may only use what AbstractField has set, or defer work into
            // listeners.
            init();
            comp.addKeyListener(new KeyAdapter() {

                @Override
                public void keyPressed(KeyEvent ke) {
                    // Escape reloads the stored value, dropping the typed text, and returns focus
                    // to the object view.
                    if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        refresh();
                        jao.requestFocusInWindow();
                    }
                }
            });
        }
        
        /**
         * Refreshes the field whenever the named property of the object changes, and returns this
         * for chaining.
         */
        public ReadOnlyField monitorProperty(String name) {
            ao.addPropertyChangeListener(name, this);
            return this;
        }
        
        protected void init() {
            comp.setEditable(false);
        }
            
        /**
         * originalText is updated at once and is the baseline that focus-lost compares against.
         * The component's text is set later on the event thread.
         */
        public void refresh() {
            try {
                // A null value is shown as an empty string. Any exception, including
                // DataMissingException, disables the label and the component.
                originalText = loader.get(ao);
                if (originalText == null)
                    originalText = "";
                SwingUtilities.invokeLater(() -> comp.setText(originalText));
            } catch (Exception e) {
                label.setEnabled(false);
                comp.setEnabled(false);
            }
        }
        
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            refresh();
        }
        
    }
    
    class ReadWriteField extends ReadOnlyField {
        /**
         * Public and non-final so UndoableReadWriteField can replace it with a wrapping saver.
         */
        public StringSaver saver;
        
        public ReadWriteField(FieldType type, JTextComponent comp, AlbumObject ao
                , StringLoader loader, StringSaver saver) {
            super(type, comp, ao, loader);
            this.saver = saver;
        }
            
        @Override
        protected void init() {
            // Enter moves focus on, which triggers the focus-lost save.
            if (comp instanceof JTextField)
                ((JTextField) comp).addActionListener(ae -> comp.transferFocus());
            // Only smart text components get the hover copy button.
            if (comp instanceof SmartTextComponent)
                ((SmartTextComponent) comp).getSupport().installHoverButton(copyAction);
            comp.addFocusListener(new FocusAdapter() {

                @Override
                public void focusLost(FocusEvent e) {
                    // Saving happens only if the text differs from what was last loaded or saved.
                    // For example, loading "Tree" and typing "Tree" back saves nothing. On failure
                    // originalText is kept, so the next focus loss tries again.
                    if (!comp.getText().equals(originalText)) {
                        try {
                            saver.accept(ao, comp.getText());
                            originalText = comp.getText();
                        } catch (Exception ex) {
                            Debug.showFriendlyErrorDialog(DetailsEditor.this, ex);
                        }
                    }
                }
            });
            comp.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseExited(MouseEvent e) {
                    // An exit whose point still lies inside the component, as when the pointer
                    // moves onto a child such as the hover button, keeps currentField.
                    if (!SwingUtilities.getLocalBounds(comp).contains(e.getPoint()))
                        currentField = null;
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    currentField = ReadWriteField.this;
                }
                
            });
        }
    }
    
    private class UndoableReadWriteField extends ReadWriteField {
        
        public UndoableReadWriteField(final FieldType type, JTextComponent comp
                , AlbumObject ao, StringLoader loader, StringSaver saver) {
            super(type, comp, ao, loader, saver);
            // The lambda captures the constructor's saver parameter, not the field, so the wrapper
            // never calls itself. It reads the old value first, saves the new one, then registers
            // an undo that restores the old value and a redo that saves the new one again. Only
            // checked exceptions, such as a date ParseException, leave the wrapper and reach the
            // focus-lost error dialog.
            StringSaver wrapped = (AlbumObject target, String value) -> {
                try {
                    String old = loader.get(target);
                    saver.accept(target, value);
                    target.getFactory().getUndoNotifier().undoableEditHappened(this
                            , type.toString()
                            , () -> saver.accept(target, old)
                            , () -> saver.accept(target, value));
                } catch (RuntimeException e) {
                }
            };
            this.saver = wrapped;
        }
    }
    
    /**
     * Also refreshes on every property change of the object's XMP manager, so XMP edits made
     * elsewhere show up here.
     */
    private class XmpField extends UndoableReadWriteField implements PropertyChangeListener {
        
        public XmpField(FieldType type, JTextComponent comp
                , AlbumObject ao, StringLoader loader, StringSaver saver) {
            super(type, comp, ao, loader, saver);
        }

        @Override
        protected void init() {
            super.init();
            // With no XMP manager, no listener is added. The loaders' calls on the missing manager
            // then fail, and refresh disables the field.
            XmpManager mgr = ao.getXmpManager();
            if (mgr != null)
                mgr.addPropertyChangeListener(this);
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            refresh();
        }
        
        protected void setAndSave(String value) {
            
        }
    }
    
    private List<AbstractField> formFields = new ArrayList<>();
    /**
     * Becomes true after the first refresh, so callers can tell whether the fields have been
     * loaded.
     */
    private boolean refreshed;
    
    @Override
    public Dimension getPreferredSize() {
        Dimension pref = super.getPreferredSize();
        // The maximum width lets the layout stretch the panel sideways. The height still comes
        // from the content.
        return new Dimension(Short.MAX_VALUE, pref.height);
    }
    
    public DetailsEditor(MileNixObject jao) {
        super(jao);
        init();
    }
    
    @Override
    void refresh() {
        for (AbstractField field : formFields) {
            field.refresh();
        }
        refreshed = true;
    }
    
    public boolean isRefreshed() {
        return refreshed;
    }
    
    /**
     * This editor has no separate editing or selected state, so these overrides do nothing and
     * isEditing always reports false.
     */
    @Override
    void setEditing(boolean editing) {
    }

    @Override
    boolean isEditing() {
        return false;
    }

    @Override
    void setSelected(boolean selected) {
    }
    
    private void init() {
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        setLayout(new RiverLayout2());
        String sep = "tab";
        // Fields appear in the order of the configured types. Types without a case in the switch
        // get no field.
        for (FieldType ft : jao.context.context.getFieldTypes()) {
            final SimpleDateFormat df = Config.getConfig().getDateFormatter();
            switch (ft) {
                case added:
                    formFields.add(new UndoableReadWriteField(ft, new JSmallTextField()
                            , jao.ao, ao -> {
                                long whenAdded = ao.getWhenAdded();
                                // A time of zero means unknown and is shown as an empty string.
                                return whenAdded != 0 ? df.format(new Date(whenAdded)) : "";
                            }, (ao, value) -> {
                                // Text that the configured format cannot parse, including empty
                                // text, throws ParseException, and the save fails.
                                Date date = df.parse(value);
                                ao.setWhenAdded(date.getTime());
                            })
                            .monitorProperty("whenAdded"));
                    break;

                case cameraDate:
                    formFields.add(
                    new ReadOnlyField(ft, new JSmallTextField(), jao.ao, ao -> { 
                        long date = ao.getCameraDate();
                        if (date != 0)
                            return df.format(new Date(date));
                        else
                            throw new DataMissingException();
                    }));
                    break;

                case caption: 
                    formFields.add(new ReadWriteField(ft, new JSmallSyntaxTextArea(), jao.ao
                            , AlbumObject::getComment, AlbumObject::setComment));
                    break;

                case creator:
                    formFields.add (
                    new XmpField(ft, new JSmallTextField(), jao.ao
                            , ao -> ao.getXmpManager().getCreator()
                            , (ao, value) -> {
                                XmpManager mgr = ao.getXmpManager();
                                if (mgr != null) {
                                    mgr.setCreator(value);
                                    mgr.save();
                                }
                            }));
                    break;

                case fileName: 
                    formFields.add(new ReadWriteField(ft, new JSmallTextField(new FileNameDocument())
                            , jao.ao, AlbumObject::getName, AlbumObject::setName));
                    break;

                case keywords: 
                    formFields.add(new ReadWriteField(ft, new JSmallTextField(), jao.ao
                            , AlbumObject::getKeywords, (ao, kw) -> {
                                ao.setKeywords(kw);
                                WordList knownKeywords = jao.context.context.knownKeywords;
                                knownKeywords.addAll(StringUtil.stringToSet(ao.getKeywords()));
                            }
                        ) {
                            // The outer editor's jao is available here even though init runs in
                            // the constructor chain, so the autocompleter can be attached.
                            @Override
                            protected void init() {
                                super.init();
                                new Autocompleter(comp, jao.context.context.knownKeywords);
                            }
                        }
                    );
                    break;

                case modified:
                    formFields.add(new UndoableReadWriteField(ft, new JSmallTextField()
                            , jao.ao, ao->df.format(new Date(ao.getLastModified())) 
                            , (ao, value) -> {
                                Date date = df.parse(value);
                                ao.setLastModified(date.getTime());
                            }) .monitorProperty("lastModified"));
                    break;

                case rights: 
                    formFields.add(new XmpField(ft, new JSmallTextField(), jao.ao
                            , ao -> ao.getXmpManager().getRights()
                            , (ao, value) -> {
                                XmpManager mgr = ao.getXmpManager();
                                if (mgr != null) {
                                   mgr.setRights(value);
                                   mgr.save();
                                }
                            }));
                    break;

                case rightsURL:
                    formFields.add(new XmpField(ft, new JSmallTextField(), jao.ao
                            , ao -> ao.getXmpManager().getRightsURL()
                            , (ao, value) -> {
                                XmpManager mgr = ao.getXmpManager();
                                if (mgr != null) {
                                   mgr.setRightsURL(value);
                                   mgr.save();
                                }
                            }));
                    break;

                case title: 
                    formFields.add(new ReadWriteField(ft, new JSmallTextField(), jao.ao
                            , AlbumObject::getTitle, AlbumObject::setTitle));
                    break;

                case dimensions:
                    formFields.add(
                    new ReadOnlyField(ft, new JSmallTextField(), jao.ao, ao -> {
                        if (ao.getCategory() == Category.image) {
                            FileFilters.BasicImageInfo ii = ao.getImageInfo();
                            return ii.width + " x " + ii.height;
                        }
                        else 
                            throw new DataMissingException();
                    }));
                    break;

                case size:
                    formFields.add(
                    new ReadOnlyField(ft, new JSmallTextField(), jao.ao, ao -> {
                        // Files show both the grouped exact byte count and a short human-readable
                        // size. Folders throw, so the field is disabled.
                        if (!ao.isFolder()) {
                            long size = ao.getFile().length();
                            return DataSizeFormatter.groupByThousands(size) + " bytes ("
                                    + DataSizeFormatter.formatBytes(size) + ")";
                        }
                        else 
                            throw new DataMissingException();
                    }));
                    break;
            }
        }
        // Each label starts a new row with "br", and its component follows after a tab. Text areas
        // fill vertically as well as horizontally.
        for (AbstractField field : formFields) {
            add("br", field.getLabel());
            if (field.getComponent() instanceof JTextArea)
                add(sep + " hfill vfill", field.getComponent());
            else
                add(sep + " hfill", field.getComponent());
        }
    }
}
