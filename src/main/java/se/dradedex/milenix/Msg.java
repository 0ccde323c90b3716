package se.dradedex.milenix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.annotations.TabTitle;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.Title;
import se.dradedex.util.annotations.ToolTipText;

/**
 * The program's user interface texts, read from texts/texts*.properties in the program folder
 * for the current default locale. A missing key shows as the key itself.
 * Annotated fields (@Text, @ToolTipText, @Title, @TabTitle, @Icon) get their texts and icons set
 * by setTexts/setIcons; a "~" in an annotation key stands for the field's name.
 */
public class Msg {

    /**
     * Guarded by the class lock: read and written only in the synchronized getResourceBundle and
     * reloadBundle.
     */
    private static SmartResourceBundle bundle;
    /**
     * Keys already reported, so each missing key is printed to System.err once until the next
     * reloadBundle.
     */
    private static final Set<String> reportedMissing = Collections.synchronizedSet(new HashSet<>());
    /**
     * Weakly held, so being maintained alone keeps no object alive. Iterating the set needs its
     * own lock (see setTexts()).
     */
    private static final Set<Object> maintained = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

    private Msg() {
    }

    /** The bundle of the current locale, loaded on first use. */
    public static synchronized SmartResourceBundle getResourceBundle() {
        if (bundle == null) {
            // Needs Config to be loaded first; the texts come from the program folder, not the
            // class path.
            File textsDir = new File(Config.getConfig().progDir, "texts");
            bundle = SmartResourceBundle.getBundle(textsDir, "texts", Locale.getDefault());
        }
        return bundle;
    }

    /** Drops the loaded bundle so the next lookup reads the texts of the current locale. */
    public static synchronized void reloadBundle() {
        bundle = null;
        // Cleared so keys missing in the newly loaded language are reported again.
        reportedMissing.clear();
    }

    /** Text of key, or the key itself when no texts file has it. */
    public static String get(String key) {
        try {
            return getResourceBundle().getString(key);
        } catch (MissingResourceException | ClassCastException ex) {
            if (reportedMissing.add(key)) {
                System.err.println("Msg: missing text for key " + key);
            }
            return key;
        }
    }

    /** Text of key with {0}, {1}... replaced by args as java.text.MessageFormat does. */
    public static String get(String key, Object... args) {
        String text = get(key);
        // Without args the text is returned unformatted, so quotes and braces in it stay as
        // written.
        if (args == null || args.length == 0) {
            return text;
        }
        try {
            return new MessageFormat(text, Locale.getDefault()).format(args);
        } catch (IllegalArgumentException ex) {
            return text;
        }
    }

    /** Names of the character sets this Java runtime supports. */
    public static String[] getCharsetNames() {
        return Charset.availableCharsets().keySet().toArray(new String[0]);
    }

    /** Sets texts and icons of the annotated fields of o now and its texts again on each setTexts(). */
    public static void maintainTranslated(Object o) {
        setTexts(o);
        setIcons(o);
        maintained.add(o);
    }

    /** Sets the texts again on every object given to maintainTranslated (after a language change). */
    public static void setTexts() {
        Object[] objects;
        // Copied under the set's lock, which iterating a synchronized set requires; setTexts(o)
        // then runs without holding it.
        synchronized (maintained) {
            objects = maintained.toArray();
        }
        for (Object o : objects) {
            setTexts(o);
        }
    }

    /** Sets texts, tool tips and titles from the annotations of o's fields and class. */
    public static void setTexts(Object o) {
        Title typeTitle = o.getClass().getAnnotation(Title.class);
        if (typeTitle != null) {
            setTitle(o, get(typeTitle.value()));
        }
        Text typeText = o.getClass().getAnnotation(Text.class);
        // An empty class-level @Text sets nothing.
        if (typeText != null && !typeText.value().isEmpty()) {
            setText(o, get(typeText.value()) + typeText.postfix());
        }
        for (Field f : annotatedFields(o)) {
            Object value = fieldValue(f, o);
            if (value == null) {
                continue;
            }
            Text text = f.getAnnotation(Text.class);
            if (text != null) {
                // Key rules are in key(): an empty annotation value means the field name, and "~"
                // is replaced by it.
                setText(value, get(key(text.value(), f)) + text.postfix());
            }
            ToolTipText tip = f.getAnnotation(ToolTipText.class);
            if (tip != null) {
                setToolTip(value, get(key(tip.value(), f)) + tip.postfix());
            }
            Title title = f.getAnnotation(Title.class);
            if (title != null) {
                setTitle(value, get(key(title.value(), f)));
            }
            TabTitle tabTitle = f.getAnnotation(TabTitle.class);
            // Only a component whose parent is a JTabbedPane gets a tab title; otherwise the
            // annotation is ignored.
            if (tabTitle != null && value instanceof Component) {
                Container parent = ((Component) value).getParent();
                if (parent instanceof JTabbedPane) {
                    JTabbedPane tabs = (JTabbedPane) parent;
                    int i = tabs.indexOfComponent((Component) value);
                    if (i >= 0) {
                        tabs.setTitleAt(i, get(key(tabTitle.value(), f)));
                    }
                }
            }
        }
    }

    /** Sets the icons named by @Icon on o's fields (paths under the icons folder). */
    public static void setIcons(Object o) {
        for (Field f : annotatedFields(o)) {
            se.dradedex.util.annotations.Icon ia = f.getAnnotation(se.dradedex.util.annotations.Icon.class);
            Object value = ia != null ? fieldValue(f, o) : null;
            if (value == null) {
                continue;
            }
            // The size comes from the path, e.g. "16x16/open.svg" gives 16; a path without one
            // gives -1.
            Icon icon = Icons.get(Icons.class, "icons/" + ia.value(), iconSize(ia.value()));
            if (value instanceof Action) {
                ((Action) value).putValue(Action.SMALL_ICON, icon);
            } else if (value instanceof AbstractButton) {
                ((AbstractButton) value).setIcon(icon);
            } else if (value instanceof JLabel) {
                ((JLabel) value).setIcon(icon);
            } else {
                // Falls back to any public setIcon(Icon); objects without one are left unchanged.
                invoke(value, "setIcon", Icon.class, icon);
            }
        }
    }

    /** Point size from a "16x16/name.svg" path, -1 when it has none. */
    private static int iconSize(String path) {
        int x = path.indexOf('x');
        int slash = path.indexOf('/');
        // The 'x' must come before the first '/'. "box/a.svg" reaches parseInt with "bo" and gives
        // -1.
        if (x > 0 && slash > x) {
            try {
                return Integer.parseInt(path.substring(0, x));
            } catch (NumberFormatException ignored) {
            }
        }
        return -1;
    }

    private static String key(String annotationKey, Field f) {
        String k = annotationKey.isEmpty() ? f.getName() : annotationKey;
        // Example: field saveButton with key "~.tip" gives "saveButton.tip".
        return k.replace("~", f.getName());
    }

    private static Set<Field> annotatedFields(Object o) {
        // A HashSet, so fields are handled in no fixed order.
        Set<Field> fields = new HashSet<>();
        // Walks superclasses so inherited annotated fields count, stopping at classes whose names
        // begin with "java" (which also covers javax).
        for (Class<?> c = o.getClass(); c != null && !c.getName().startsWith("java"); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Text.class) || f.isAnnotationPresent(ToolTipText.class)
                        || f.isAnnotationPresent(Title.class) || f.isAnnotationPresent(TabTitle.class)
                        || f.isAnnotationPresent(se.dradedex.util.annotations.Icon.class)) {
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static Object fieldValue(Field f, Object o) {
        try {
            // Private fields need setAccessible; any failure gives null, and the field is then
            // skipped.
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return null;
        }
    }

    private static void setText(Object target, String text) {
        if (target instanceof Action) {
            ((Action) target).putValue(Action.NAME, text);
        } else if (target instanceof AbstractButton) {
            ((AbstractButton) target).setText(text);
        } else if (target instanceof JLabel) {
            ((JLabel) target).setText(text);
        } else {
            invoke(target, "setText", String.class, text);
        }
    }

    private static void setToolTip(Object target, String text) {
        if (target instanceof Action) {
            ((Action) target).putValue(Action.SHORT_DESCRIPTION, text);
        } else if (target instanceof JComponent) {
            ((JComponent) target).setToolTipText(text);
        }
    }

    private static void setTitle(Object target, String text) {
        if (target instanceof Frame) {
            ((Frame) target).setTitle(text);
        } else if (target instanceof Dialog) {
            ((Dialog) target).setTitle(text);
        } else if (!invoke(target, "setTitle", String.class, text) && target instanceof JComponent) {
            JComponent c = (JComponent) target;
            Border b = c.getBorder();
            if (b instanceof TitledBorder) {
                ((TitledBorder) b).setTitle(text);
                // Setting a TitledBorder's title does not repaint the component by itself.
                c.repaint();
            } else {
                // Replaces whatever border the component had.
                c.setBorder(new TitledBorder(text));
            }
        }
    }

    /** Calls a public one-argument method by name; false when there is none. */
    private static boolean invoke(Object target, String name, Class<?> argType, Object arg) {
        try {
            Method m = target.getClass().getMethod(name, argType);
            m.invoke(target, arg);
            return true;
        } catch (NoSuchMethodException ex) {
            return false;
        } catch (ReflectiveOperationException ex) {
            System.err.println("Msg: " + name + " failed on " + target.getClass().getName() + ": " + ex);
            return false;
        }
    }
}
