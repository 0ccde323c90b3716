/*
 * Copies values between beans and Swing UIs by reflection, pairing each public or package-private
 * component field of a UI container with the bean getter or setter named after it. It also turns
 * beans into string Properties or maps and back, and parses dash-style command-line options.
 * readModel fills every registered container from the bean and then fires modelRead. writeModel
 * fires writeModel to the listeners first and then reads the components back into the bean.
 * Setters run in CallOrder order, and a thread-local flag marks a thread that is filling a UI from
 * a bean.
 */
package se.dradedex.util;

import java.awt.Color;
import java.awt.Container;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.logging.Level;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import net.milenix.util.Parameters;

import se.dradedex.component.JColorSelector;
import se.dradedex.milenix.MileNix;
import se.dradedex.util.annotations.Bean;
import se.dradedex.util.annotations.CallOrder;
import se.dradedex.util.annotations.IgnoreRead;
import se.dradedex.util.annotations.Unbound;

/**
 * The instance holds only the listener list and the registered containers; all the static methods
 * work on any bean and container without an instance.
 */
public class BeanBinder 
{
  /**
   * Stays null until addBinderListener first creates it, which is why both fire methods check for
   * null.
   */
  private List<BinderListener> listeners;
  
  /**
   * Sorts the given array in place and returns that same array. A method without CallOrder counts
   * as 10, so a setter with CallOrder(5) runs before unannotated setters and one with
   * CallOrder(20) runs after them. Arrays.sort is stable for objects, so methods with equal values
   * keep the order getMethods gave.
   */
  private static Method[] orderByCallOrder(Method[] methods) {
	  Arrays.sort(methods, (m1, m2) -> {
		  CallOrder co1 = m1.getAnnotation(CallOrder.class);
		  CallOrder co2 = m2.getAnnotation(CallOrder.class);
		  int callOrder1 = co1 != null ? co1.value() : 10;
		  int callOrder2 = co2 != null ? co2.value() : 10;
		  return callOrder1 - callOrder2;
	  });
	  return methods;
  }
  
  /**
   * Each call wraps r in a new anonymous listener, so registering the same Runnable twice makes it
   * run twice. r runs after readModel has filled the components.
   */
  public void onRead(Runnable r) {
	  addBinderListener(new BinderListener() {
		public void writeModel() { }
		
		public void modelRead() {
			r.run();
		}
	  });
  }
  
  /**
   * r runs at the start of writeModel, before any component value is copied into the bean.
   */
  public void onWrite(Runnable r) {
	  addBinderListener(new BinderListener() {
		public void writeModel() {
			r.run();
		}
				
		public void modelRead() { }
	  });
  }
  
  /**
   * A listener already in the list, by equals, is ignored, so it fires only once per event.
   */
  public void addBinderListener(BinderListener listener) {
    if (listeners == null) {
      listeners = new ArrayList<BinderListener>();
    }
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }
  
  /**
   * Matches by identity and swaps in a trimmed copy instead of editing the list in place. A fire
   * loop that is already iterating the old list is therefore undisturbed when a listener removes
   * itself. If the listener is not found, the list stays as it was.
   */
  public void removeBinderListener(BinderListener listener) {
    if (listeners != null) {
      List<BinderListener> clone = new ArrayList<BinderListener>(listeners);
      for (Iterator<BinderListener> it = clone.iterator(); it.hasNext(); ) {
        if (it.next() == listener) {
          it.remove();
          listeners = clone;
          return;
        }
      }
    }
  }
  // Alternate UIs:
  private List<Container> uis = new ArrayList();
  
  /**
   * Containers already present, by equals, are skipped. Insertion order is the order in which
   * readModel and writeModel visit the containers.
   */
  public void addUI(Container... newUIs) {
    if (uis == null) {
      uis = new ArrayList<Container>();
    }
    for (Container ui: newUIs) {
      if (!uis.contains(ui)) {
        uis.add(ui);
      }
    }
  }
  
  /**
   * For a single argument the compiler picks this overload over the varargs one; the duplicate
   * rule is the same.
   */
  public void addUI(Container ui) {
	    if (uis == null) {
	      uis = new ArrayList<Container>();
	    }
	    if (!uis.contains(ui)) {
	      uis.add(ui);
	    }
	  }
  
  /**
   * Uses the same identity match and copy-and-replace step as removeBinderListener.
   */
  public void removeUI(Object ui) {
    if (uis != null) {
      List clone = new ArrayList(uis);
      for (Iterator it = clone.iterator(); it.hasNext(); ) {
        if (it.next() == ui) {
          it.remove();
          uis = clone;
          return;
        }
      }
    }
  }
    
  /**
   * Listeners are called in registration order.
   */
  protected void fireWriteModel() {
    if (listeners != null) {
      for (BinderListener listener: listeners) {
        listener.writeModel();
      }
    }
  }
    
  protected void fireModelRead() {
    if (listeners != null) {
      for (BinderListener listener: listeners) {
        listener.modelRead();
      }
    }
  }
  
  /**
   * Property names are printed with the prefix stripped and the case kept, so getTitle prints
   * "Title", isVisible prints "Visible" and getClass prints "Class". After them come the name and
   * class of each public or package-private JComponent field of the holder.
   */
  public static void debug(Object bean, Object jComponentHolder) throws Exception {
    Class beanClass = bean.getClass();
    Method[] methods = beanClass.getMethods();        
    System.out.println("Properties of bean:");
    for (int i = 0; i < methods.length; i++) {      
      String name = methods[i].getName();
      String property;
      if (name.startsWith("get") || name.startsWith("is")) {        
        if (name.startsWith("get")) {
          property = name.substring(3);
        }
        else {
          property = name.substring(2);
        }
        System.out.println(property);
      }
    }
    
    System.out.println("GUI componnents:");
    Class guiClass = jComponentHolder.getClass();
    Field [] fields = getFields(guiClass);
    for (int i = 0; i < fields.length; i++) {
      String name = fields[i].getName();
      // setAccessible lets the package-private fields of a holder in another package be read.
      fields[i].setAccessible(true);
      int mods = fields[i].getModifiers();
      if (!Modifier.isPrivate(mods) && !Modifier.isProtected(mods)) {
	      Object comp = fields[i].get(jComponentHolder); 
	      if (comp instanceof JComponent) {
	      	System.out.println(name + " " + comp.getClass().getName());
	      }
      }
    }
  }
    
  /**
   * Fills the containers in list order, so a later container wins where two show the same
   * property.
   */
  public static void getProperties(Object bean, List<Container> holders) throws Exception {
    for (Container holder: holders) {
      getProperties(bean, holder);
    }
  }
      
  /**
   * The UI is filled before the listeners are told, so modelRead listeners see the new component
   * values.
   */
  public void readModel(Object bean) throws Exception {
    getProperties(bean, uis);
    fireModelRead();
  }
  
  /**
   * The listeners run before the components are read, so they can adjust components that
   * setProperties is about to read.
   */
  public void writeModel(Object bean) {
    fireWriteModel();
    setProperties(bean, uis);
  }
  
  /**
   * Visits the same fields that binding uses: each public or package-private JComponent field of
   * every registered UI, together with its field name. A field that cannot be read is skipped
   * without notice.
   */
  public void walkComponents(BiConsumer<String, JComponent> visitor) {
	  for (Container ui: uis) {
	      Class guiClass = ui.getClass();
	      Field [] fields = getFields(guiClass);
	      for (Field f: fields) {
	        String name = f.getName();
	        f.setAccessible(true);
	        int mods = f.getModifiers();
	        if (!Modifier.isPrivate(mods) && !Modifier.isProtected(mods)) {
		        try {
					Object comp = f.get(ui);
					if (comp instanceof JComponent) {
					  visitor.accept(name, (JComponent)comp);
					}
				} catch (IllegalAccessException ex) {
				}
	        }
	      }
	    }
  }
  
  // Set while the UI is being updated from a bean, see isSynchingUI()
  private static final ThreadLocal<Boolean> synchingUI = new ThreadLocal<>();
  
  /**
   * For each bindable field, invokes every bean method whose name equals "get" or "is" plus the
   * field name, ignoring case. A field "title" therefore matches getTitle, isTitle and GETTITLE
   * alike. How the result is applied depends on the component class. Bindeable components then
   * load themselves. Because BeanBinderException is thrown here without being declared, it is
   * unchecked. The finally block clears the thread flag even when a getter fails.
   */
  public static void getProperties(Object bean, Container jComponentHolder) {
    try {
      synchingUI.set(true);
      Class beanClass = bean.getClass();
      Method[] methods = beanClass.getMethods();
      
      Class guiClass = jComponentHolder.getClass();
      Field [] fields = getFields(guiClass);
      for (Field f: fields) {
        String name = f.getName();
        String getName = "get" + name;       
        String isName = "is" + name;
        f.setAccessible(true);
        int mods = f.getModifiers();
        // Private and protected fields are never bound; public and package-private ones are.
        if (Modifier.isPrivate(mods) || Modifier.isProtected(mods)) {
          continue;
        }

        Object comp = f.get(jComponentHolder);
        if (comp instanceof JComponent || comp instanceof ButtonGroup) {
          for (Method method: methods) {
            String metName = method.getName();
            // The match is made on the name alone, so if both getX and isX exist, both are applied
            // and the one that comes later in getMethods order wins.
            if (metName.equalsIgnoreCase(getName) || metName.equalsIgnoreCase(isName)) {
              Object ret = method.invoke(bean);
              // A null becomes "", so the toString calls below work and a text field shows empty.
              if (ret == null) {
                ret = "";
              }
                                                            
              if (comp instanceof JTextComponent) {
                if (ret instanceof Set) {
                  // Sets are shown in the form StringUtil.setToString produces.
                  ret = StringUtil.setToString((Set)ret);
                }
                
                ((JTextComponent)comp).setText(ret.toString());
              }
              else if (comp instanceof JComboBox) {
                JComboBox jc = (JComboBox)comp;
                boolean setOk = false;
                for (int k = 0; k < jc.getItemCount(); k++) {
                	Object item = jc.getItemAt(k);
                	// Items are compared with equals against the getter result, so the combo
                	// entries must be of the same kind as the property values.
                	if (item.equals(ret)) {
                		if (jc.getSelectedIndex() != k) { // Don't reset if unchanged
                			jc.setSelectedIndex(k);
                		}
                        setOk = true;
                        break;
                      }
                    }
                // When no item is equal, the value is handed to setSelectedItem, which for an
                // editable combo shows it as typed text.
                if (!setOk) {
                  jc.setSelectedItem(ret);
                }
              }
              else if (comp instanceof JSlider) {
                JSlider js = (JSlider)comp;
                // Expects the getter to return an Integer.
                js.setValue(((Integer)ret).intValue());
              }
              else if (comp instanceof JSpinner) {
                ((JSpinner)comp).setValue(ret);
              }
              else if (comp instanceof JCheckBox) {
                ((JCheckBox)comp).setSelected("true".equals(ret.toString()));
              }
              else if (comp instanceof JColorSelector) {
                // A Color is passed through as is; any other value is passed in its string form.
                JColorSelector cs = (JColorSelector)comp;
                if (ret instanceof Color) {
                  cs.setColor((Color)ret);
                }
                else {
                  cs.setColor(ret.toString());
                }
              }
              else if (comp instanceof ButtonGroup) {
                ButtonGroup bg = (ButtonGroup)comp;
                for (Enumeration buttons = bg.getElements(); buttons.hasMoreElements(); ) {
                  AbstractButton button = (AbstractButton)buttons.nextElement();
                  // Select the button whose action command matches the property value
                  // (also works for boolean values).
                  String ac = button.getActionCommand();
                  if (ac != null && ac.equals(ret.toString())) {
                    bg.setSelected(button.getModel(), true);
                    break;
                  }
                }
              }
              else if (comp instanceof PersistentList) {
                ((PersistentList)comp).setContent((List)ret);                              
              }
              else if (comp instanceof PersistentChoice) {
                ((PersistentChoice)comp).setChoice((String)ret);                              
              }
            }
          }
          
          // This runs for a Bindeable component even when no getter matched its field, and after
          // any getter-based update.
          if (comp instanceof Bindeable) 
          {
            ((Bindeable)comp).loadStateFromBean(bean);
          }
        }        
      }
    }
    catch (IllegalAccessException ex) {
      throw new BeanBinderException(ex);
    }
    catch (InvocationTargetException ex) {
      throw new BeanBinderException(ex);
    }
    finally {
      synchingUI.remove();
    }
  }
  
  /**
   * True only on the thread that is inside getProperties(Object, Container) right now. A component
   * listener can check it to tell updates from the bean apart from user edits.
   */
  public static boolean isSynchingUI() {
    return Boolean.TRUE.equals(synchingUI.get());
  }
  
  /**
   * Makes a deep clone of <i>from</i> implemented as copying bean properties
   * from <i>from</i> to <i>to</i>. If successfull, returns <i>to</i>
   */
  public static Object cloneProperties(Object fromBean, Object toBean) throws BeanBinderException {
    // The copy passes through string Properties, so only values that survive that round trip are
    // copied. Nested Bean properties are copied only where they differ from a freshly constructed
    // default.
    try {
      setProperties(toBean, getProperties(fromBean));
      return toBean;
    }
    catch (BeanBinderException ex) {
      // Rethrown unchanged so it is not wrapped a second time by the generic handler below.
      throw ex;
    }
    catch (Exception ex) {
      throw new BeanBinderException(ex);
    }
  }
  
  /**
   * Getters that return null are left out, since nullProperties is false.
   */
  public static Properties getProperties(Object bean) throws Exception {
    return getProperties(bean, false, new Properties());
  }
    
  /**
   * Unlike the Properties forms, values here are the raw getter results with no conversion, nulls
   * are kept, and static getters are skipped. Keys are sorted because the map is a TreeMap.
   * getClass passes every filter, so each map has a "class" entry.
   */
  public static Map<String, Object> getMap(Object bean) throws BeanBinderException {
    Map<String, Object> map = new TreeMap<>();
    Class beanClass = bean.getClass();
    Method[] methods = beanClass.getMethods();
    try {
      for (Method method: methods) {
        String metName = method.getName();
        if (!metName.startsWith("get") && !metName.startsWith("is")) {
          continue;
        }
        
        // Only no-argument getters are read; indexed getters are skipped.
        if (method.getParameterTypes().length != 0) {
          continue;
        }
        
        if (Modifier.isStatic(method.getModifiers())) {
          continue;
        }
        
        if (method.isAnnotationPresent(Unbound.class)) {
          continue;
        }
        
        Object ret = method.invoke(bean);
        map.put(propertyName(metName), ret);
      }
      return map;
    }
    catch (Exception ex) {
      throw new BeanBinderException(ex);
    }
  }
  
  /**
   * Adds to the given Properties and returns that same instance, so keys already in it survive
   * unless a getter overwrites them.
   */
  public static Properties getProperties(Object bean, Properties existing) throws Exception {
    return getProperties(bean, false, existing);
  }
  
   /**
    * With nullProperties true, a null result is written as an empty string instead of being left
    * out.
    */
   public static Properties getProperties(Object bean, boolean nullProperties) throws Exception {
    return getProperties(bean, nullProperties, new Properties());
  }
   

  /**
   * Static getters are not filtered out here, unlike in getMap.
   */
  private static Properties getProperties(Object bean, boolean nullProperties, Properties existing) throws Exception {
    Class beanClass = bean.getClass();
    Method[] methods = beanClass.getMethods();
    Properties props = existing;
    
    for (Method method: methods) {
      String metName = method.getName();
      if (!metName.startsWith("get") && !metName.startsWith("is")) {
        continue;
      }

      if (method.getParameterTypes().length != 0) {
        continue;
      }

      if (method.isAnnotationPresent(Unbound.class)) {
        continue;
      }
      
      Object ret = method.invoke(bean);      
      if (ret == null && nullProperties) {
        ret = "";
      }
      // A Bean getter is flattened into dotted keys that are kept only where they differ from a
      // default instance. For example, if getFont returns a bean with size 12 and a new instance
      // has size 10, this writes "font.size=12". A value equal to the default writes nothing. The
      // nested class needs a public no-argument constructor.
      Bean ba = method.getAnnotation(Bean.class);
      if (ba != null) {
        Properties prefixed = getProperties(ret, nullProperties, new Properties());
        Properties defaults = getProperties(ret.getClass().getConstructor().newInstance(), nullProperties, new Properties());
        for (Map.Entry<Object, Object> e: prefixed.entrySet()) {
          if (!e.getValue().equals(defaults.get(e.getKey()))) {
            props.put(propertyName(metName) + "." + e.getKey(), e.getValue());
          }
        }
      }
      else if (ret != null && ret.getClass().getMethod("toString").getDeclaringClass().equals(Object.class)) {
        continue; // No good toString()
      }
      else {
        // List elements are joined with commas and no escaping, so [a, b] becomes "a,b", which
        // setProperties splits on commas again.
        if (ret instanceof List) {
          StringBuilder buf = new StringBuilder();
          boolean first = true;
          for (Object o: (List)ret) {
            if (!first) {
              buf.append(',');
            }
            buf.append(o.toString());
            first = false;
          }
          ret = buf;
        }
        else if (ret instanceof Color) {
          Color color = (Color)ret;
          ret = Colors.toARGBHexColor(color);
        }
        else if (ret instanceof Enum) {
          // Stored by name(), which is the form Enum.valueOf in setProperties expects.
          ret = ((Enum)ret).name();
        }
        else if (ret instanceof Parameters) {
          ret = StringUtil.parametersToString((Parameters)ret);
        }
        else if (ret instanceof Map) {
          ret = StringUtil.mapToString((Map)ret);
        }
        else if (ret instanceof Set) {
          ret = StringUtil.setToString((Set)ret);
        }
        // ret is null here only when nullProperties is false; such a property is left out.
        if (ret != null) {
          props.setProperty(propertyName(metName), ret.toString());
        }
      }
    }
    return props;
  }
  
  /**
   * getFooBar gives "fooBar" and isOpen gives "open". Callers have already checked for the get or
   * is prefix.
   */
  private static String propertyName(String metName) {
    return metName.startsWith("get") ? lowerInitial(metName.substring(3)) : lowerInitial(metName.substring(2));
  }

  private static String lowerInitial(String s)
  {
    // Only the first character changes, so "URL" gives "uRL".
    return Character.toLowerCase(s.charAt(0)) + s.substring(1);
  }
  
  private static String upperInitial(String s)
  {
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }
  
  /**
   * Keeps the entries whose key starts with prefix, drops the prefix and stringifies the value.
   * With prefix "font." an entry "font.size"=12 becomes "size"="12".
   */
  private static Properties getPrefixedVariables(Map<String, Object> props, String prefix)
  {
    Properties theMap = new Properties();
    for (Map.Entry<String, Object> item: props.entrySet()) {
      String name = item.getKey();
      if (name.startsWith(prefix)) {
        theMap.put(name.substring(prefix.length()), item.getValue().toString());
      }
    }
    return theMap;
  }

  /**
   * For each setter in CallOrder order, the value is found under the name with a lowercase initial
   * and then as written after "set". setTitle, for example, looks up "title" and then "Title". The
   * string is converted according to the setter's parameter type. A failure affects only its own
   * property: it is reported and the loop goes on.
   */
  public static void setProperties(Object bean, Map props) throws BeanBinderException {
    Class beanClass = bean.getClass();
    Method[] methods = orderByCallOrder(beanClass.getMethods());
    for (Method method: methods) {
      String metName = method.getName();
      if (!metName.startsWith("set")) {
        continue;
      }
      
      if (method.isAnnotationPresent(Unbound.class)) {
        continue;
      }
      
      String property = lowerInitial(metName.substring(3));
      // Starts as "" so the error message has a value if a failure happens before the lookup.
      String sval = "";
      try {
        // The current nested object is fetched through the matching getter, the prefixed entries
        // are applied to it, and it is then passed back to the setter. If there are no prefixed
        // keys, nothing happens. A missing getter ends in the NoSuchMethodException handler.
        if (method.isAnnotationPresent(Bean.class)) {
          Properties prefixed = getPrefixedVariables(props, property + ".");
          if (!prefixed.isEmpty()) {
            Method getter = beanClass.getMethod("get" + upperInitial(property));
            Object b = getter.invoke(bean);
            setProperties(b, prefixed);
            method.invoke(bean, b);
          }
          continue;
        }
              
        Object val = props.get(property);
        sval = val != null ? val.toString() : null;
        if (sval == null) {
          val = props.get(metName.substring(3));
          sval = val != null ? val.toString() : null;
        }
          
        if (sval == null) {
          continue;
        }

        // Only single-argument setters are filled.
        Class [] types = method.getParameterTypes();
        if (types.length != 1) {
          continue;
        }
          
        Class type = types[0];
        val = null;
        if (type.equals(String.class)) {
          val = sval;
        } else if (type.equals(boolean.class)) {
          // Every value except exactly "false" counts as true, so "", "no" and "0" all set true.
          val = !sval.equals("false");
        } else if (type.equals(int.class)) {
          // NumberFormatException is an IllegalArgumentException, so a bad number is caught by the
          // handler below.
          val = Integer.valueOf(sval);
        } else if (type.equals(float.class)) {
          val = Float.valueOf(sval);
        } else if (type.equals(double.class)) {
          val = Double.valueOf(sval);
        } else if (type.equals(List.class)) {
          List<String> list = new LinkedList<String>();
          // StringTokenizer drops empty tokens, so "a,,b" gives [a, b] and "" gives an empty list.
          StringTokenizer tokens = new StringTokenizer(sval, ",");
          while (tokens.hasMoreElements()) {
            list.add(tokens.nextToken());
          }
          val = list;
        } else if (type.equals(Color.class)) {
          val = Colors.getHTMLColor(sval);
        } else if (type.isEnum()) {
          // An unknown name throws IllegalArgumentException, which is caught below.
          val = Enum.valueOf(type, sval);
        } else if (Parameters.class.isAssignableFrom(type)) {
          val = StringUtil.stringToParameters(sval);
        } else if (Map.class.isAssignableFrom(type)) {
          val = StringUtil.stringToMap(sval);
        } else if (Set.class.isAssignableFrom(type)) {
          val = StringUtil.stringToSet(sval);
        }
        // Parameter types not listed above leave val null, so the setter is not called.
        if (val != null) {
          method.invoke(bean, val);
        }
      }
      catch (IllegalAccessException ex) {
        // Every failure is reported in the same way, on standard error and only when the MileNix
        // logger accepts FINE. The property keeps its old value.
        if (MileNix.logger.isLoggable(Level.FINE)) {
          System.err.println("Invalid value for property " + property + ": " + sval);
        }
      }
      catch (IllegalArgumentException ex) {
        if (MileNix.logger.isLoggable(Level.FINE)) {
          System.err.println("Invalid value for property " + property + ": " + sval);
        }
      }
      catch (NoSuchMethodException ex) {
        if (MileNix.logger.isLoggable(Level.FINE)) {
          System.err.println("Invalid value for property " + property + ": " + sval);
        }
      }
      catch (SecurityException ex) {
        if (MileNix.logger.isLoggable(Level.FINE)) {
          System.err.println("Invalid value for property " + property + ": " + sval);
        }
      }
      catch (InvocationTargetException ex) {
        if (MileNix.logger.isLoggable(Level.FINE)) {
          System.err.println("Invalid value for property " + property + ": " + sval);
        }
      }
      catch (BeanBinderException ex) {
        if (MileNix.logger.isLoggable(Level.FINE)) {
          System.err.println("Invalid value for property " + property + ": " + sval);
        }
      }
    }
  }
  
  /**
   * Reads the containers in list order, so where two hold the same name, the later container's
   * value is the one the bean keeps.
   */
  public static void setProperties(Object bean, List<Container> uis) 
  {
    for (Container ui: uis)
    {
      setProperties(bean, ui);
    }
  }

  /**
   * Works in two passes. The first collects the bindable components by field name and has each
   * Bindeable save itself to the bean. The second walks the setters in CallOrder order, finds the
   * component named after each setter and converts its value according to the setter type and
   * component class. A setter that throws becomes a BeanBinderException carrying the component.
   * Unparsable numbers are ignored.
   */
  public static void setProperties(Object bean, Container jComponentHolder) throws BeanBinderException {
    try {
      HashMap components = new HashMap();
      Class beanClass = bean.getClass();
      Method[] methods = orderByCallOrder(beanClass.getMethods());
      Class guiClass = jComponentHolder.getClass();
      Field [] fields = getFields(guiClass);
      for (Field f: fields) {
        String name = f.getName();
        f.setAccessible(true);
        int mods = f.getModifiers();
        // IgnoreRead fields are never written to the bean, though getProperties still fills them
        // from it.
        if (Modifier.isPrivate(mods) || Modifier.isProtected(mods) || f.isAnnotationPresent(IgnoreRead.class)) {
          continue;
        }
        Object comp = f.get(jComponentHolder);
        if (comp instanceof JComponent || comp instanceof ButtonGroup) 
        {
          components.put(name, comp);
        }
        
        // Bindeable components save before any setter runs, so a setter bound to another field can
        // overwrite what they stored.
        if (comp instanceof Bindeable) 
        {
          ((Bindeable)comp).saveStateToBean(bean);
        }
      }

      for (Method method: methods) {
        String metName = method.getName();
        if (!metName.startsWith("set")) {
          continue;
        }
        
        if (method.isAnnotationPresent(Unbound.class)) {
          continue;
        }

        // setFontSize looks for a field "fontSize". Unlike getProperties, this match is
        // case-sensitive after the first character.
        char [] chars = metName.substring(3).toCharArray();
        if (chars.length > 0) {
          chars[0] = Character.toLowerCase(chars[0]);
        }
        
        String name = new String(chars);
        Object comp = components.get(name);
        
        if (comp != null) {
          Class [] types = method.getParameterTypes();        
          if (types.length == 1) {
            Class type = types[0];
            Object val = null;
            try {
              if (type.equals(String.class)) {
                if (comp instanceof JTextComponent) {
                  val = ((JTextComponent)comp).getText();
                }
                else if (comp instanceof JComboBox) {
                  Object sel = ((JComboBox)comp).getSelectedItem();
                  // For an Item, the string form of its value field is stored instead of the
                  // displayed item.
                  if (sel != null && sel instanceof Item) {
                    val = ((Item)sel).value.toString();
                  }
                  else {
                    val = sel != null ? sel.toString() : null;
                  }
                }
                else if (comp instanceof ButtonGroup && ((ButtonGroup)comp).getSelection() != null) {
                  val = ((ButtonGroup)comp).getSelection().getActionCommand();
                }
              }
              else if (type.equals(boolean.class) && comp instanceof JCheckBox) {
                val = ((JCheckBox)comp).isSelected();
              }
              else if (type.equals(Color.class) && comp instanceof JColorSelector) {
                val = ((JColorSelector)comp).getColor();
              }
              else if (type.equals(boolean.class) && comp instanceof ButtonGroup && ((ButtonGroup)comp).getSelection() != null) {
                // A selected button with action command "true" gives true and any other selected
                // button gives false. With no selection the setter is not called.
                val = "true".equals(((ButtonGroup)comp).getSelection().getActionCommand());
              }
              else if (type.equals(int.class) && comp instanceof JTextField) {
                // Empty or non-numeric text throws NumberFormatException, which leaves the
                // property unchanged.
                val = Integer.valueOf(((JTextField)comp).getText());
              }
              else if (type.equals(float.class) && comp instanceof JTextField) {
                val = Float.valueOf(((JTextField)comp).getText());
              }
              else if (type.equals(double.class) && comp instanceof JTextField) {
                val = Double.valueOf(((JTextField)comp).getText());
              }
              else if (type.equals(int.class) && comp instanceof JSlider) {
                val = Integer.valueOf(((JSlider)comp).getValue());
              }
              else if (comp instanceof JSpinner) {
            	  // The spinner value is passed on whatever the setter's parameter type is.
            	  val = ((JSpinner)comp).getValue();
              }
              else if (type.equals(int.class) && comp instanceof JComboBox) {
                Object sel = ((JComboBox)comp).getSelectedItem();
                if (sel != null && sel instanceof Item) {
                  val = Integer.valueOf(((Item)sel).value.toString());
                }
                else {
                  val = sel != null ? Integer.valueOf(sel.toString()) : null;
                }
              }
              else if (type.isEnum() && comp instanceof JComboBox) {
              	val = ((JComboBox)comp).getSelectedItem();
              }
              else if (comp instanceof PersistentList) {
                val = ((PersistentList)comp).getContent();
              }
              else if (comp instanceof PersistentChoice) {
                val = ((PersistentChoice)comp).getChoice();
              }
              else if (Set.class.isAssignableFrom(types[0]) && comp instanceof JTextComponent) {
            	  val = StringUtil.stringToSet(((JTextComponent)comp).getText());
              }
              // A null val, such as a combo with no selection, means the setter is not called.
              if (val != null) {
                method.invoke(bean, val);
              }
            }
            catch (InvocationTargetException ex) {
              // Attach the offending component to the exception
              throw new BeanBinderException("Setting " + name + " caused:" + ex.getTargetException(), ex.getTargetException(), comp instanceof JComponent ? (JComponent)comp : null);
            }
            catch (NumberFormatException ex) {
              // Invalid numbers leave the property unchanged
            }
          }
        }
      }
    }
    catch (IllegalAccessException ex) {
      // Here a reflection access failure becomes a plain RuntimeException, while
      // getProperties(Object, Container) uses BeanBinderException.
      throw new RuntimeException(ex);
    }
  }

  /**
   * Reads "-name value" pairs, and a name followed by another option or by the end of the input
   * gets "". For ["-v", "-o", "out.txt", "x"] this gives v="" and o="out.txt": the second "-o" is
   * not consumed when v is stored, and "x" is skipped because no name is pending.
   */
  public static Properties parseArgsOptions(String [] args) {
    Properties props = new Properties();
    String name = null;
    int i = 0;
    while (i < args.length) {
      if (name == null) {
        if (args[i].charAt(0) == '-') {
          name = args[i].substring(1);
        }
        ++i;
        continue;
      }
      
      if (args[i].charAt(0) == '-') {
        props.put(name, "");
      }
      else {
        props.put(name, args[i]);
        ++i;
      }
      name = null;
    }
    if (name != null) {
      props.put(name, "");
    }
    return props;
  }
  
  /**
   * Returns fields in the holder; if the holder is an extension of JComponentHolder, also for parent classes.
   */
  static final Field [] getFields(Class guiClass) {
    // A holder that is not a JComponentHolder, or whose superclass is Object, yields only its own
    // declared fields. Otherwise the walk goes up the superclasses while they are still
    // JComponentHolders, and a subclass field hides a superclass field of the same name because
    // the first one found is kept. The HashMap gives no set field order.
    Class parent = guiClass.getSuperclass();
    if (parent == null || Object.class.equals(parent) || !JComponentHolder.class.isAssignableFrom(guiClass)) {
      return guiClass.getDeclaredFields();
    }

    Map fields = new HashMap<>();
    while (guiClass != null && JComponentHolder.class.isAssignableFrom(guiClass)) {
      Field [] f = guiClass.getDeclaredFields();
      for (Field f1: f) {
        if (!fields.containsKey(f1.getName())) {
          fields.put(f1.getName(), f1);
        }
      }
      guiClass = guiClass.getSuperclass();
    }

    return (Field[])fields.values().toArray(new Field[0]);
  }

  /** Bind arbitrary components for saving/restoring through a BeanBinder. */
  public interface Bindeable
  {
    /**
     * Called from setProperties(Object, Container) before any setter runs.
     */
    public void saveStateToBean(Object bean);
    /**
     * Called at the end of getProperties(Object, Container) for the field, whether or not a getter
     * matched it.
     */
    public void loadStateFromBean(Object bean);
  }
}
