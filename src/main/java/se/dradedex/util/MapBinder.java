/*
 * Copies values in both directions between the public and package-private fields of a
 * JComponentHolder and a flat map keyed by field name. getMap reads field values into the map and
 * syncUI writes entries back, both recursing into nested holders and choosing a conversion by each
 * field's runtime type. Registered ComponentBinder objects are consulted before the built-in Swing
 * handling.
 */
package se.dradedex.util;

import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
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
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

import se.dradedex.component.JColorSelector;
import se.dradedex.tags.AttributeTokenizer;
import se.dradedex.tags.ElementException;
import se.dradedex.util.annotations.Bound;

public class MapBinder {
	/**
	 * Keyed by exact runtime class: lookups use comp.getClass(), so a subclass of a registered
	 * class does not pick up its binder.
	 */
	private static Map<Class, ComponentBinder> componentBinders = new HashMap<Class, ComponentBinder>();

	static {
		registerComponentBinder(JSpinner.class, new ComponentBinder() {
			public Object getValue(Object comp) {
				return ((JSpinner) comp).getValue().toString();
			}
			public void setValue(Object comp, Object value) {
				// Tries Integer, then Double, then the raw value: "3" sets 3, "2.5" sets 2.5, and
				// anything else is passed to the spinner unchanged.
				try {
					((JSpinner) comp).setValue(Integer.parseInt(value.toString()));
				} catch (NumberFormatException ex) {
					try {
						((JSpinner) comp).setValue(Double.parseDouble(value.toString()));
					} catch (NumberFormatException ex2) {
						((JSpinner) comp).setValue(value);
					}
				}
			}
		});

		registerComponentBinder(Rectangle.class, new ComponentBinder() {
			public Object getValue(Object comp) {
				Rectangle r = (Rectangle) comp;
				// Writes the space-separated key=value form that setValue parses back, e.g. "x=10
				// y=20 width=300 height=200".
				return  "x=" + r.x + " y=" + r.y + " width=" + r.width + " height=" + r.height;
			}

			public void setValue(Object comp, Object value) {
				try {
					// The given Rectangle is changed in place. If a key is missing, getProperty
					// gives null and Integer.parseInt then throws NumberFormatException.
					Properties props = AttributeTokenizer.getProperties(value.toString());
					Rectangle r = (Rectangle) comp;
					int x = Integer.parseInt(props.getProperty("x"));
					int y = Integer.parseInt(props.getProperty("y"));
					int width = Integer.parseInt(props.getProperty("width"));
					int height = Integer.parseInt(props.getProperty("height"));
					r.setBounds(x, y, width, height);
				} catch (ElementException ex) {
					throw new RuntimeException(ex);
				}
			}
		});
	}

	public static Map<String, Object> getMap(JComponentHolder jComponentHolder) {
		return getMap(jComponentHolder, new HashMap<String, Object>());
	}

	/**
	 * Fills and returns the supplied map itself. Entries already in existing are kept unless a
	 * field with the same name overwrites them.
	 */
	public static Map<String, Object> getMap(JComponentHolder jComponentHolder, Map<String, Object> existing) {
		Map<String, Object> map = existing;
		try {
			Class guiClass = jComponentHolder.getClass();
			Field[] fields = BeanBinder.getFields(guiClass);
			for (Field field : fields) {
				String name = field.getName();
				field.setAccessible(true);
				int mods = field.getModifiers();
				if (Modifier.isPrivate(mods) || Modifier.isProtected(mods)) continue;

				Object comp = field.get(jComponentHolder);
				if (comp == null) continue;

				if (comp instanceof JComponentHolder) {
					// Fields whose names start with this$ point back to an enclosing instance, and
					// following them would recurse into the outer holder. A nested holder's
					// entries are merged flat, so equal field names in different holders collide
					// and the later put wins.
					if (!field.getName().startsWith("this$")) {
						Map<String, Object> subMap = getMap((JComponentHolder) comp);
						map.putAll(subMap);
					}
				} else {
					// A registered binder applies to Swing components directly. A non-component,
					// such as a Rectangle field, is only saved when it is annotated with Bound.
					if (componentBinders.containsKey(comp.getClass()) && (comp instanceof JComponent || field.getAnnotation(Bound.class) != null)) {
						ComponentBinder mgr = componentBinders.get(comp.getClass());
						map.put(name, mgr.getValue(comp));
					} else if (comp instanceof JComponent) {
						if (comp instanceof JTextComponent) {
							JTextComponent tc = (JTextComponent) comp;
							map.put(name, tc.getText());
						} else if (comp instanceof JComboBox) {
							JComboBox jc = (JComboBox) comp;
							Object sel = jc.getSelectedItem();
							if (sel != null) {
								// An Item selection is stored as the string form of its value, so
								// the map holds a plain String. When nothing is selected, no entry
								// is stored.
								if (sel instanceof Item)
									sel = ((Item) sel).value.toString();
								map.put(name, sel);
							}
						} else if (comp instanceof JCheckBox) {
							JCheckBox cb = (JCheckBox) comp;
							map.put(name, cb.isSelected());
						} else if (comp instanceof JToggleButton) {
							JToggleButton tb = (JToggleButton) comp;
							map.put(name, tb.isSelected());
						} else if (comp instanceof JColorSelector) {
							JColorSelector cs = (JColorSelector) comp;
							map.put(name, cs.getHTMLColor());
						} else if (comp instanceof JSlider) {
							JSlider js = (JSlider) comp;
							map.put(name, js.getValue());
						} else if (comp instanceof PersistentList) {
							// Joins the entries with tabs, e.g. ["a", "b"] becomes "a\tb". An
							// empty list stores an empty string.
							StringBuilder buf = new StringBuilder();
							for (String s : ((PersistentList) comp).getContent()) {
								if (buf.length() > 0) buf.append('\t');
								buf.append(s);
							}
							map.put(name, buf.toString());
						}
					} else if (comp instanceof ButtonGroup) {
						ButtonGroup bg = (ButtonGroup) comp;
						// Stores the action command of the selected button. If no button is
						// selected, the name gets no entry.
						Enumeration buttons = bg.getElements();
						while (buttons.hasMoreElements()) {
							AbstractButton button = (AbstractButton) buttons.nextElement();
							if (button.isSelected())
								map.put(name, button.getActionCommand());
						}
					} else if (comp instanceof Attributizer) {
						Attributizer attr = (Attributizer) comp;
						map.put(name, attr.getAttributes());
					}
				}
			}
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}

		return map;
	}

	/**
	 * Mirror of getMap: writes each stored value into the field of the same name, working from the
	 * value's toString unless a branch needs the original object.
	 */
	public static void syncUI(Map<String, Object> props, JComponentHolder jComponentHolder) {
		try {
			Class guiClass = jComponentHolder.getClass();
			Field[] fields = BeanBinder.getFields(guiClass);
			for (Field field : fields) {
				String name = field.getName();
				field.setAccessible(true);
				int mods = field.getModifiers();
				if (Modifier.isPrivate(mods) || Modifier.isProtected(mods)) continue;

				Object comp = field.get(jComponentHolder);
				if (comp == null) continue;
				// No stored value for this field
				if (!props.containsKey(name) && !(comp instanceof JComponentHolder)) continue;

				if (comp instanceof JComponentHolder) {
					if (!field.getName().startsWith("this$"))
						syncUI(props, (JComponentHolder) comp);
				} else {
					Object oVal = props.get(name);
					String value = oVal.toString();

					if (componentBinders.containsKey(comp.getClass()) && (comp instanceof JComponent || field.getAnnotation(Bound.class) != null)) {
						ComponentBinder mgr = componentBinders.get(comp.getClass());
						mgr.setValue(comp, value);
					} else if (comp instanceof JComponent) {
						if (comp instanceof JTextComponent) {
							JTextComponent tc = (JTextComponent) comp;
							tc.setText(value);
						} else if (comp instanceof JComboBox) {
							JComboBox jc = (JComboBox) comp;
							// Enum values are selected as objects. Anything else is compared with
							// each item as a string, with Integer items converted first, so item 5
							// matches "5".
							if (oVal instanceof Enum) {
								jc.setSelectedItem(oVal);
							} else {
								boolean setOk = false;
								for (int k = 0; k < jc.getItemCount(); k++) {
									Object item = jc.getItemAt(k);
									if (item instanceof Integer) item = ((Integer) item).toString();
									if (item.equals(value)) {
										jc.setSelectedIndex(k);
										setOk = true;
										break;
									}
								}
								if (!setOk)
									jc.setSelectedItem(value);
							}
						} else if (comp instanceof JCheckBox) {
							JCheckBox cb = (JCheckBox) comp;
							// Only the exact strings "true", "yes" and "1" select the box. Any
							// other text, including "TRUE", clears it.
							cb.setSelected(value.equals("true") || value.equals("yes") || value.equals("1"));
						} else if (comp instanceof JToggleButton) {
							JToggleButton tb = (JToggleButton) comp;
							tb.setSelected(value.equals("true") || value.equals("yes") || value.equals("1"));
						} else if (comp instanceof JColorSelector) {
							JColorSelector cs = (JColorSelector) comp;
							cs.setColor(value);
						} else if (comp instanceof JSlider) {
							JSlider js = (JSlider) comp;
							js.setValue(Integer.parseInt(value));
						} else if (comp instanceof PersistentList) {
							ArrayList<String> values = new ArrayList<String>();
							if (value.startsWith("item") && value.indexOf('\t') == -1) { // backward compatible, attributes
								try {
									Properties p = AttributeTokenizer.getProperties(value);
									// Reads item1, item2 and so on, and stops at the first missing
									// index, so a gap in the numbering drops every later item.
									for(int j = 1; true; j++) {
										String val = p.getProperty("item" + j);
										if(val == null) break;
										values.add(val);
									}
								} catch (ElementException ex) {
									throw new RuntimeException(ex);
								}
							} else {
								// StringTokenizer skips empty tokens, so "a\t\tb" restores [a, b]
								// and an empty string restores an empty list.
								StringTokenizer tokens = new StringTokenizer(value, "\t");
								while (tokens.hasMoreTokens()) {
									values.add(tokens.nextToken());
								}
							}
							((PersistentList) comp).setContent(values);
						}
					} else if (comp instanceof ButtonGroup) {
						ButtonGroup bg = (ButtonGroup) comp;
						Enumeration buttons = bg.getElements();
						while (buttons.hasMoreElements()) {
							AbstractButton button = (AbstractButton) buttons.nextElement();
							String ac = button.getActionCommand();
							// Selects the first button whose action command equals the value. With
							// no match, the group's selection is left as it was.
							if (ac != null && ac.equals(value)) {
								bg.setSelected(button.getModel(), true);
								break;
							}
						}
					}
				}
			}
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}
	}

	private static String toAttributes(List<String> values) {
		StringBuilder buf = new StringBuilder();
		boolean first = true;
		for(int i = 0; i < values.size(); i++) {
			if(!first) buf.append(' ');
			first = false;
			buf.append("item").append(i + 1).append("=\"").append(values.get(i)).append("\"");
		}
		return buf.toString();
	}

	public static ComponentBinder registerComponentBinder(Class componentClass, ComponentBinder binder) {
		// A non-null binder replaces any existing one for that exact class, and the previous
		// binder is returned. Passing null unregisters the class and returns the removed binder.
		if(binder != null) return componentBinders.put(componentClass, binder);
		return componentBinders.remove(componentClass);
	}

	/**
	 * getValue produces the map entry for an object, and setValue applies a stored entry back.
	 * syncUI passes setValue the entry's string form.
	 */
	public interface ComponentBinder {
		Object getValue(Object component);
		void setValue(Object component, Object value);
	}
}
