package se.dradedex.util;

import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import se.dradedex.component.JColorSelector;
import se.dradedex.tags.AttributeTokenizer;
import se.dradedex.tags.ElementException;
import se.dradedex.util.annotations.Bound;

/**
 * Binds the component fields of a {@link JComponentHolder} to property maps.
 * Non-public fields are only used if a public getter of the same name is declared.
 * Registered component binders apply to JComponents and to @{@link Bound} annotated members.
 */
public class PropertyBinder
{
    /**
     * Keyed by exact runtime class: lookups use comp.getClass(), so a binder registered for a
     * superclass does not apply to its subclasses.
     */
    private static Map<Class, ComponentBinder> componentBinders = new HashMap<>();

    /**
     * Defaults registered at class load; registerComponentBinder can replace or remove them later.
     */
    static
    {
        // Default component binders
        
        registerComponentBinder(JSpinner.class, new ComponentBinder() {
            public String getValue(Object comp) {
                return ((JSpinner)comp).getValue().toString();
            }
            public void setValue(Object comp, String value) {
                try {
                    ((JSpinner)comp).setValue(Integer.valueOf(value));
                }
                catch (NumberFormatException ex) {
                    // Integer is tried first so whole numbers keep an Integer value; "2.5" falls
                    // through to Double, and anything else is passed to the spinner as the raw
                    // string.
                    try {
                        ((JSpinner)comp).setValue(Double.valueOf(value));
                    }
                    catch (NumberFormatException ex2) {
                        ((JSpinner)comp).setValue(value);
                    }
                }
            }
        });
        registerComponentBinder(Rectangle.class, new ComponentBinder() {
            public String getValue(Object comp) {
                Rectangle r = (Rectangle)comp;
                // Written in attribute format, e.g. "x=10 y=20 width=300 height=200", the form
                // setValue reads back with AttributeTokenizer.
                return "x="+r.x+" y="+r.y+" width="+r.width+" height="+r.height;
            }
            public void setValue(Object comp, String value) {
                try {
                    Properties props = AttributeTokenizer.getProperties(value);
                    Rectangle r = (Rectangle)comp;
                    // A missing key yields null from getProperty, and parseInt then throws
                    // NumberFormatException, which is not caught here.
                    int x = Integer.parseInt(props.getProperty("x"));
                    int y = Integer.parseInt(props.getProperty("y"));
                    int width = Integer.parseInt(props.getProperty("width"));
                    int height = Integer.parseInt(props.getProperty("height"));
                    // Updates the given Rectangle in place, because the field holding it is not
                    // reassigned.
                    r.setBounds(x, y, width, height);
                }
                catch (ElementException ex) {
                    // Wrapped unchecked because the ComponentBinder methods declare no checked
                    // exceptions.
                    throw new RuntimeException(ex);
                }
            }
        });
    }

    /**
     * Get properties from a java GUI component instance with bean properties.
     *
     * @param jComponentHolder the component root with java bean properties
     * @return a properties object with all bean properties of the component
     */
    public static Properties getProperties(JComponentHolder jComponentHolder)
    {
        return getProperties(jComponentHolder, new Properties());
    }

    /**
     * Get properties from a java GUI component instance with bean properties.
     *
     * @param <T> A concrete java Map implementation class
     * @param jComponentHolder the component root with java bean properties
     * @param map the map to populate with the properties (existing entries are replaced)
     * @return the given map, populated with all bean properties of the component
     */
    public static <T extends Map> T getProperties(JComponentHolder jComponentHolder, T map)
    {
        // Holds the field or getter currently being read, so the wrapped exception names where
        // reading failed.
        String name = ""; // for stacktrace print if aborted with exception
        try {
            Class guiClass = jComponentHolder.getClass();
            Field[] fields = BeanBinder.getFields(guiClass);
            boolean isGroovy = false;
            for (Field field : fields) {
                name = field.getName();
                // A field named metaClass marks a Groovy object, whose properties may also be
                // exposed only through getters; those are read in the second pass below.
                if (!isGroovy && name.equals("metaClass")) {
                    // this is a GroovyObject
                    isGroovy = true;
                }
                // make it accessible regardless of permissions or others trying the same
                field.setAccessible(true);
                int mods = field.getModifiers();
                // Package-private and public fields are always read; only private and protected
                // ones need the getter check.
                if (Modifier.isPrivate(mods) || Modifier.isProtected(mods)) {
                    // Private or protected fields only count as bean properties
                    // if a public getter is declared for them
                    try {
                        // getDeclaredMethod only looks at guiClass itself, so a getter inherited
                        // from a superclass does not make the field count.
                        Method m = guiClass.getDeclaredMethod(getGetterMethodName(name));
                        if (!Modifier.isPublic(m.getModifiers())) {
                            continue; // not bean property, skip
                        }
                    }
                    catch (NoSuchMethodException ex) {
                        // no such method
                        continue;
                    }
                }

                Object comp = field.get(jComponentHolder);
                if (comp == null) {
                    continue; // skip nulls, no results anyway
                }
                else if (comp instanceof JComponentHolder) {
                    // Synthetic this$ fields point to the enclosing instance; following them would
                    // recurse back into the outer holder.
                    if (field.getName().startsWith("this$")) continue; // avoid inner class recursion
                        // Nested holders are flattened into the same map, so equal field names in
                        // different holders overwrite each other and the last one read wins.
                        Properties subProps = getProperties((JComponentHolder)comp);
                        map.putAll(subProps);
                }
                else {
                    readComponent(comp, name, map, field.isAnnotationPresent(Bound.class));
                }
            }
            if (isGroovy) {
                // This pass may put a name that a field already produced; the getter's value then
                // replaces the field value.
                for (Method method : guiClass.getDeclaredMethods()) {
                    // Groovy objects: also read values from public getter methods
                    name = getAttributeName(method);
                    // Skips the Groovy metaClass getter and any non-public or parameterised
                    // methods.
                    if (name == null || name.equals("metaClass") || !Modifier.isPublic(method.getModifiers()) ) {
                        continue; // not a getter
                    }
                    // make it accessible regardless of permissions or others trying the same
                    method.setAccessible(true);
                    Object comp = method.invoke(jComponentHolder);
                    if (comp == null) {
                        continue; // skip nulls, no results anyway
                    }
                    else if (comp instanceof JComponentHolder) {
                        Properties subProps = getProperties((JComponentHolder)comp);
                        map.putAll(subProps);
                    }
                    else {
                        readComponent(comp, name, map, method.isAnnotationPresent(Bound.class));
                    }
                }
            }
        }
        catch(IllegalAccessException | InvocationTargetException ex) {
            // Reflection failures surface unchecked, tagged with the member name being read.
            throw new RuntimeException("For field " + name, ex);
        }
        return map;
    }

    /**
     * Per thread, so a sync running on one thread does not make isSynchingUI true for listeners on
     * other threads.
     */
    private static final ThreadLocal<Boolean> synchingUI = new ThreadLocal<>();
    /**
     * Are we currently in the process of syncing the UI to a model?
     *
     * @return true if we are generating events due to sync of a GUI
     */
    public static boolean isSynchingUI() {
        // Returns false when unset, because get() gives null outside syncUI.
        return Boolean.TRUE.equals(synchingUI.get());
    }

    /**
     * Sync a java GUI component, or more specifically, root java bean properties with another java Map.
     *
     * @param props the properties to populate
     * @param jComponentHolder the component root with java bean properties
     */
    public static void syncUI(Map props, JComponentHolder jComponentHolder) {
        try {
            // Set before any component is changed, so listeners fired by the changes can tell them
            // apart from user edits.
            synchingUI.set(Boolean.TRUE);
            doSyncUI(props, jComponentHolder);
        }
        finally {
            // remove() rather than set(false) leaves no value on pooled threads, and the finally
            // block clears the flag even when syncing throws.
            synchingUI.remove();
        }
    }

    /**
     * Set a java GUI component with bean properties.
     * Sets component values from a property map.
     * Nested component holders are synced recursively with the same map.
     *
     * @param props the properties to populate
     * @param jComponentHolder the component root with java bean properties
     */
    private static void doSyncUI(Map props, JComponentHolder jComponentHolder) {
        try {
            // The holder sees the whole map before any of its components are set.
            if(jComponentHolder instanceof ManagesImport) {
                ((ManagesImport)jComponentHolder).importVariables(props);
            }
            Class guiClass = jComponentHolder.getClass();
            Field[] fields = BeanBinder.getFields(guiClass);
            fieldsLoop:
            for (Field field : fields) {
                String name = field.getName();
                // make it accessible regardless of permissions or others trying the same
                field.setAccessible(true);
                int mods = field.getModifiers();
                if (Modifier.isPrivate(mods) || Modifier.isProtected(mods)) {
                    // Private or protected fields only count as bean properties
                    // if a public getter is declared for them
                    try {
                        Method m = guiClass.getDeclaredMethod(getGetterMethodName(name));
                        if (!Modifier.isPublic(m.getModifiers())) {
                            continue; // not bean property, skip
                        }
                    }
                    catch (NoSuchMethodException ex) {
                        // no such method
                        continue;
                    }
                }

                Object comp = field.get(jComponentHolder);
                // Nested holders are visited even when their field name is not in the map, since
                // their own components may have keys.
                if (comp == null || (!props.containsKey(name) && !(comp instanceof JComponentHolder))) {
                    continue; // skip nulls and components without a value
                }
                else if (comp instanceof JComponentHolder) {
                    if (field.getName().startsWith("this$")) continue; // avoid inner class recursion
                        // The whole map is passed down, so nested components are matched by their
                        // own field names.
                        doSyncUI(props, (JComponentHolder)comp);
                }
                else {
                    Object oVal = props.get(name);
                    if (oVal == null) {
                        continue; // no value
                    }
                    else if (oVal instanceof Enum) {
                        // Enums are written by name(), matching how readComponent stores enum
                        // selections.
                        oVal = ((Enum) oVal).name();
                    }
                    String value = oVal.toString();
                    try {
                        // A registered binder applies to JComponents and to other objects only
                        // when the field carries @Bound, which mirrors readComponent.
                        if (componentBinders.containsKey(comp.getClass()) &&
                            (comp instanceof JComponent || field.getAnnotation(Bound.class) != null)) {

                            ComponentBinder mgr = componentBinders.get(comp.getClass());
                            mgr.setValue(comp, value);
                        }
                        else if(comp instanceof JComponent) {
                            if (comp instanceof JTextComponent) {
                                JTextComponent tc = (JTextComponent)comp;
                                tc.setText(value);
                            }
                            else if (comp instanceof JComboBox) {
                                JComboBox jc = (JComboBox)comp;
                                boolean setOk = false;
                                for (int k = 0; k < jc.getItemCount(); k++) {
                                    Object item = jc.getItemAt(k);
                                    // Number items are compared by their string form, since the
                                    // stored value is always a string.
                                    if (item instanceof Number) {
                                        item = item.toString();
                                    }
                                    else if (item instanceof Enum) {
                                        item = ((Enum) item).name();
                                    }
                                    if (item.equals(value)) {
                                        jc.setSelectedIndex(k);
                                        setOk = true;
                                        break;
                                    }
                                }
                                // try setting anyway, maybe we get illegal argument exception
                                if (!setOk) {
                                    // Falls back to setSelectedItem with the raw string, e.g. for
                                    // an editable combo box or an item that is not in the list.
                                    jc.setSelectedItem(value);
                                }
                            }
                            else if (comp instanceof JCheckBox) {
                                JCheckBox cb = (JCheckBox)comp;
                                // Accepts "true", "yes" or "1" case-sensitively; any other value
                                // clears the box.
                                cb.setSelected(value.equals("true") || value.equals("yes") || value.equals("1"));
                            }
                            else if (comp instanceof JToggleButton) {
                                JToggleButton tb = (JToggleButton)comp;
                                tb.setSelected(value.equals("true") || value.equals("yes") || value.equals("1"));
                            }
                            else if (comp instanceof JColorSelector) {
                                JColorSelector cs = (JColorSelector)comp;
                                cs.setColor(value);
                            }
                            else if (comp instanceof JSlider) {
                                JSlider js = (JSlider)comp;
                                // A non-numeric value throws NumberFormatException, which the
                                // IllegalArgumentException handler below catches and reports.
                                js.setValue(Integer.parseInt(value));
                            }
                            else if (comp instanceof PersistentList) {
                                ArrayList<String> values = new ArrayList<>();
                                // A value starting with "item" and holding no tab is read as
                                // attributes item1, item2, ...; anything else is tab-separated,
                                // the form readComponent writes.
                                if (value.startsWith("item") && value.indexOf('\t') == -1) {
                                    // looks like att format
                                    try {
                                        Properties p = AttributeTokenizer.getProperties(value);
                                        // Numbering stops at the first gap, so item1 and item3
                                        // without item2 yield only item1.
                                        for (int j = 1; true; j++) {
                                            String val = p.getProperty("item" + j);
                                            if (val == null) {
                                                break;
                                            }
                                            values.add(val);
                                        }
                                    }
                                    catch (ElementException ex) {
                                        // not att format after all, it seems
                                        throw new RuntimeException(ex);
                                    }
                                }
                                else {
                                    // StringTokenizer drops empty tokens, so an empty entry inside
                                    // the list does not survive the round trip.
                                    StringTokenizer tokens = new StringTokenizer(value, "\t");
                                    while (tokens.hasMoreTokens()) {
                                        values.add(tokens.nextToken());
                                    }
                                }
                                ((PersistentList)comp).setContent(values);
                            }
                            else if (comp instanceof PersistentChoice) {
                                ((PersistentChoice)comp).setChoice(value);
                            }
                            else if (comp instanceof JTable) {
                                JTable table = (JTable) comp;
                                deserializeModel(value, table.getModel());
                            }
                        }
                        else if (comp instanceof ButtonGroup) {
                            ButtonGroup bg = (ButtonGroup)comp;
                            for (Enumeration buttons=bg.getElements() ; buttons.hasMoreElements(); ) {
                                AbstractButton button = (AbstractButton)buttons.nextElement();
                                String ac = button.getActionCommand();
                                if(ac != null && ac.equals(value) ) {
                                    bg.setSelected(button.getModel(), true);
                                    // Exits once the matching button is selected; a value with no
                                    // matching action command leaves the group unchanged.
                                    continue fieldsLoop; // has been set
                                }
                            }
                        }
                    }
                    catch (IllegalArgumentException ex) {
                        // Bad values are reported and skipped, so one bad entry does not stop the
                        // rest of the sync.
                        System.err.println("Error setting \"" + value + "\" on " +
                                comp.getClass().getSimpleName() + " component " + name +
                                ": " + ex.getMessage());
                    }
                }
            }
        }
        catch(IllegalAccessException ex) {
            // Reflection failures surface unchecked.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Register a component binder for a component class.
     * Replaces any binder previously registered for the class; a null binder removes the registration.
     * @param componentClass the component class
     * @param binder the binder, or null to unregister
     * @return the previously registered binder or null if none
     */
    public static ComponentBinder registerComponentBinder(Class componentClass, ComponentBinder binder) {
        if (binder != null) {
            return componentBinders.put(componentClass, binder);
        }
        else {
            return componentBinders.remove(componentClass);
        }
    }

    /**
     * Writes at most one entry, keyed by name; null selections and unknown component types add
     * nothing.
     */
    private static <T extends Object & Map> void readComponent(Object comp, String name, T map, boolean boundAnnotated) {
        if (componentBinders.containsKey(comp.getClass()) &&
            (comp instanceof JComponent || boundAnnotated)) {

            ComponentBinder mgr = componentBinders.get(comp.getClass());
            map.put(name, mgr.getValue(comp));
        }
        else if (comp instanceof JComponent) {
            if (comp instanceof JTextComponent) {
                JTextComponent tc = (JTextComponent)comp;
                map.put(name, tc.getText());
            }
            else if (comp instanceof JComboBox) {
                JComboBox jc = (JComboBox)comp;
                Object sel = jc.getSelectedItem();
                if (sel != null) {
                    if (sel instanceof Item) {
                        // Item selections store the value field's string form rather than the
                        // display object.
                        sel = ((Item)sel).value.toString();
                    }
                    else if (sel instanceof Enum) {
                        sel = ((Enum)sel).name();
                    }
                    map.put(name, sel.toString());
                }
            }
            else if (comp instanceof PersistentChoice) {
                PersistentChoice pc = (PersistentChoice)comp;
                map.put(name, pc.getChoice());
            }
            else if (comp instanceof JCheckBox) {
                JCheckBox cb = (JCheckBox)comp;
                map.put(name, cb.isSelected() ? "true" : "false");
            }
            else if (comp instanceof JToggleButton) {
                JToggleButton tb = (JToggleButton)comp;
                map.put(name, tb.isSelected() ? "true" : "false");
            }
            else if (comp instanceof JColorSelector) {
                JColorSelector cs = (JColorSelector)comp;
                map.put(name, cs.getHTMLColor());
            }
            else if (comp instanceof JSlider) {
                JSlider js = (JSlider)comp;
                map.put(name, ""+js.getValue());
            }
            else if (comp instanceof PersistentList) {
                StringBuilder buf = new StringBuilder();
                // Tab-joined, e.g. [a, b] becomes "a\tb", which is the else branch that doSyncUI
                // reads back.
                for (String s : ((PersistentList)comp).getContent()) {
                    if (buf.length() > 0) {
                        buf.append('\t');
                    }
                    buf.append(s);
                }
                map.put(name, buf.toString());
            }
            else if (comp instanceof JTable) {
                JTable table = (JTable)comp;
                map.put(name, serializeModel(table.getModel()));
            }
        }
        else if (comp instanceof ButtonGroup) {
            ButtonGroup bg = (ButtonGroup)comp;
            for (Enumeration buttons=bg.getElements() ; buttons.hasMoreElements(); ) {
                AbstractButton button = (AbstractButton)buttons.nextElement();
                // Every selected button writes under name, so the last selected one in enumeration
                // order wins; with none selected no entry is written.
                if(button.isSelected()) {
                    map.put(name, button.getActionCommand());
                }
            }
        }
        else if (comp instanceof Attributizer) {
            Attributizer attr = (Attributizer)comp;
            map.put(name, attr.getAttributes());
        }
    }

    // private functions

    private static String getGetterMethodName(String attributeName) {
        // Capitalises only the first character, e.g. "title" gives "getTitle". An empty name
        // throws StringIndexOutOfBoundsException.
        return "get" + Character.toUpperCase(attributeName.charAt(0)) + attributeName.substring(1);
    }

    private static String getAttributeName(Method method) {
        String name = method.getName();
        // Only no-argument is/get methods count, e.g. "isOpen" gives "open" and "getTitle" gives
        // "title".
        if (method.getParameterCount() == 0) {
            if (name.startsWith("is")) {
                return lowerInitial(name.substring(2));
            }
            else if (name.startsWith("get")) {
                return lowerInitial(name.substring(3));
            }
        }
        return null;
    }

    private static String lowerInitial(String substring) {
        char[] chars = substring.toCharArray();
        // Guards bare "is" or "get", which leave an empty string behind.
        if (chars.length > 0) {
            chars[0] = Character.toLowerCase(chars[0]);
        }
        return new String(chars);
    }

    /**
     * Rows are joined by newline and cells by tab, e.g. 2x2 gives "a\tb\nc\td". A null cell is
     * written as the text "null".
     */
    private static String serializeModel(TableModel model) {
        StringBuilder buf = new StringBuilder();
        for (int row=0 ; row<model.getRowCount() ; row++) {
            if (row > 0) {
                buf.append('\n');
            }
            for (int col=0 ; col<model.getColumnCount() ; col++) {
                if (col > 0) {
                    buf.append('\t');
                }
                Object val = model.getValueAt(row, col);
                if (val instanceof Enum) {
                    buf.append(((Enum) val).name());
                }
                else {
                    buf.append(val);
                }
            }
        }
        return buf.toString();
    }

    private static void deserializeModel(String serialized, TableModel model) {
        // split drops trailing empty strings, so trailing blank rows or empty last cells are lost.
        String[] rows = serialized.isEmpty() ? new String[0] : serialized.split("\n");
        // Only DefaultTableModel is resized; other models must already have enough rows, or
        // setValueAt may fail.
        if (model instanceof DefaultTableModel) {
            ((DefaultTableModel)model).setRowCount(rows.length);
        }
        for (int row=0 ; row<rows.length ; row++) {
            String[] cols = rows[row].split("\t");
            for (int col=0 ; col<cols.length ; col++) {
                Class clazz = model.getColumnClass(col);
                Object val = null;
                // Converts each cell by its column class; for column classes not handled here, val
                // stays null and the cell is left unchanged.
                if (String.class.isAssignableFrom(clazz)) {
                    val = cols[col];
                }
                else if (Enum.class.isAssignableFrom(clazz)) {
                    try {
                        // An unknown constant name leaves the cell unchanged rather than failing
                        // the sync.
                        val = Enum.valueOf(clazz, cols[col]);
                    }
                    catch (IllegalArgumentException e) {
                        // no such enum
                    }
                }
                else if (Integer.class.isAssignableFrom(clazz)) {
                    // Malformed numbers throw NumberFormatException, which is caught and reported
                    // as an IllegalArgumentException in doSyncUI.
                    val = Integer.valueOf(cols[col]);
                }
                else if (Short.class.isAssignableFrom(clazz)) {
                    val = Short.valueOf(cols[col]);
                }
                else if (Byte.class.isAssignableFrom(clazz)) {
                    val = Byte.valueOf(cols[col]);
                }
                else if (Float.class.isAssignableFrom(clazz)) {
                    val = Float.valueOf(cols[col]);
                }
                else if (Double.class.isAssignableFrom(clazz)) {
                    val = Double.valueOf(cols[col]);
                }
                else if (Boolean.class.isAssignableFrom(clazz)) {
                    val = Boolean.valueOf(cols[col]);
                }
                if (val != null) {
                    model.setValueAt(val, row, col);
                }
            }
        }
    }

    /**
     * Converts between a component and the string stored in the property map; setValue should
     * accept what getValue returns.
     */
    public interface ComponentBinder {
        /**
         * Response to getting a bean property value from a component.
         *
         * @param comp the component to get property value from
         * @return the value of the property
         */
        String getValue(Object comp);

        /**
         * Response to setting a bean property value to a component.
         *
         * @param comp the component to set property value on
         * @param value the value to set
         */
        void setValue(Object comp, String value);
    }
}
