/*
 * Turns edits in Swing form components and list models into calls of one abstract onChange hook.
 * Each add overload registers this object as the listener kind its target fires, and every
 * listener callback first stores the event source in the source field and then calls onChange.
 * add(JComponent...) picks the overload by runtime type, and done() calls onChange once without an
 * event. StateMonitorImpl, built through monitoring(), lets a Consumer stand in for a subclass.
 */
package se.dradedex.component;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.function.Consumer;

import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.JTextComponent;

import se.dradedex.util.BeanBinder;

/**
 * This class can be used to monitor changes in a form.
 * Monitored components are {@link JTextComponent}s, {@link JSpinner}s,
 * {@link JSlider}s, {@link JColorSelector}s, list models and some
 * AWT components ({@link ItemListener}s).
 *  
 * <p>Sample usage:
 * <pre>
 *  new StateMonitor(textField1, colorSelector, check1) {
 *     public void onChange() {
 *        slider.setEnabled(textField1.getText().length()>3);
 *     }
 *  }.done();
 *  </pre>
 *
 */

public abstract class StateMonitor
  implements ItemListener, DocumentListener, PropertyChangeListener,
             ChangeListener, ListDataListener {
	
  /**
   * Source of the latest event: the Document for text edits, the component or model for other
   * events. It is null until the first event, so it is still null during the call made by done().
   */
  protected Object source;
  
  public StateMonitor() {}

  public StateMonitor(JComponent... comps) {
	  add(comps);
  }

  /**
   * Registers for the model's list data events, not for item events of a combo box.
   */
  public StateMonitor(ComboBoxModel model) {
	  add(model);
  }

  public StateMonitor add(JCheckBox comp) {
    comp.addItemListener(this);
    return this;
  }

  public StateMonitor add(JRadioButton comp) {
    comp.addItemListener(this);
    return this;
  }
  
  public StateMonitor add(JComboBox comp) {
    comp.addItemListener(this);
    return this;
  }
  
  public StateMonitor add(JSpinner comp) {
    comp.addChangeListener(this);
    return this;
  }
  
  public StateMonitor add(JSlider comp) {
    comp.addChangeListener(this);
    return this;
  }
  
  public StateMonitor add(JTextComponent comp) {
    comp.getDocument().addDocumentListener(this);
    return this;
  }

  public StateMonitor add(JColorSelector comp) {
    comp.addPropertyChangeListener("color", this);
    return this;
  }
  
  public StateMonitor add(ComboBoxModel model) {
    model.addListDataListener(this);
    return this;
  }
  
  public StateMonitor add(JList list) {
    list.getModel().addListDataListener(this);
    return this;
  }
  
  public StateMonitor add(ListModel listModel) {
    listModel.addListDataListener(this);
    return this;
  }

  /**
   * Types are tested in order and the first match wins, so each component gets exactly one
   * listener registration.
   */
  public StateMonitor add(JComponent... comps) {
	  for (JComponent comp : comps) {
		  if (comp instanceof JCheckBox) {
			  add((JCheckBox)comp);
		  } else if (comp instanceof JRadioButton) {
			  add((JRadioButton)comp);
		  } else if (comp instanceof JComboBox) {
			  add((JComboBox)comp);
		  } else if (comp instanceof JSpinner) {
			  add((JSpinner)comp);
		  } else if (comp instanceof JTextComponent) {
			  add((JTextComponent)comp);
		  } else if (comp instanceof JColorSelector) {
			  add((JColorSelector)comp);
		  } else if (comp instanceof JSlider) {
			  add((JSlider)comp);
		  } else if (comp instanceof JList) {
			  add((JList)comp);
		  } else if (comp instanceof ListModel) {
			  add((ListModel)comp);
		  } else {
			  // A null element also ends up here and fails with NullPointerException on
			  // getClass(). Elements before the failing one keep their listeners.
			  throw new IllegalArgumentException(comp.getClass().getName()+" not an allowed component");
		  }
	  }
    return this;
  }
  
  public Object getSource() {
     return source;
  }

  public abstract void onChange();
  
  /**
   * Runs onChange once so that dependent state matches the current values before the first edit.
   */
  public void done() {
  	onChange();
  }
  
  public static void enable(boolean test, JComponent comp) {
	  enable(test, new JComponent[] {comp});
  }
  public static void enable(boolean test, JComponent comp1, JComponent comp2) {
	  enable(test, new JComponent[] {comp1, comp2});
  }
  public static void enable(boolean test, JComponent comp1, JComponent comp2, JComponent comp3) {
	  enable(test, new JComponent[] {comp1, comp2, comp3});
  }
  public static void enable(boolean test, JComponent comp1, JComponent comp2, JComponent comp3, JComponent comp4) {
	  enable(test, new JComponent[] {comp1, comp2, comp3, comp3, comp4});
  }
  public static void enable(boolean test, JComponent comp1, JComponent comp2, JComponent comp3, JComponent comp4, JComponent comp5) {
	  enable(test, comp1, comp2, comp3, comp3, comp4, comp5);
  }

  public static void enable(boolean test, JComponent... comps) {
	  for (JComponent comp : comps) {
		  comp.setEnabled(test);
	  }
  }
  
  /**
   * A combo box fires DESELECTED for the old item and SELECTED for the new one. Only SELECTED is
   * passed on for combos, so each change triggers onChange once. Check boxes and radio buttons
   * report both states.
   */
  public void itemStateChanged(ItemEvent e) {
  	if (!(e.getSource() instanceof JComboBox) || e.getStateChange()==ItemEvent.SELECTED) {
  		source = e.getSource(); 
  		onChange();
  	}
  }
  
 
  /**
   * The Document is reported as source, not the text component, so comparing source with the
   * component does not match.
   */
  public void insertUpdate(DocumentEvent e) {
		source = e.getDocument(); 
    onChange();
  }

  public void removeUpdate(DocumentEvent e) {
		source = e.getDocument(); 
    onChange();
  }

  public void changedUpdate(DocumentEvent e) {
 		source = e.getDocument(); 
  	onChange();
  }
  
  public void stateChanged(ChangeEvent e) {
		source = e.getSource(); 
	  onChange();
  }
  
  public void propertyChange(PropertyChangeEvent e) {
		source = e.getSource(); 
    onChange();
  }
  
  public void intervalAdded(ListDataEvent e) {
		source = e.getSource(); 
    onChange();
  }

  public void intervalRemoved(ListDataEvent e) {
		source = e.getSource(); 
    onChange();
  }

  public void contentsChanged(ListDataEvent e) {
		source = e.getSource(); 
    onChange();
  }

  /**
   * onChange(Consumer) or onUserChange(Consumer) must be called on the result before the first
   * event. Otherwise onChange throws IllegalStateException.
   */
  public static StateMonitorImpl monitoring(JComponent... comps) {
  	StateMonitorImpl monitor = new StateMonitorImpl();
  	monitor.add(comps);
    return monitor;
  }

  public static class StateMonitorImpl extends StateMonitor {

  	private Consumer action;

  	private StateMonitorImpl() {}

  	/**
  	 * Stores the action and runs it once at once through done().
  	 */
  	public void onChange(Consumer action) {
  		this.action = action;
  		done();
  	}
  	
  	/**
  	 * Does not run the action now. The wrapper ignores its argument, passes the current source,
  	 * and skips the call while BeanBinder.isSynchingUI() is true.
  	 */
  	public void onUserChange(Consumer action) {
  		this.action = t -> { if (!BeanBinder.isSynchingUI()) action.accept(source); };   		
  	}

  	@Override
		public void onChange() {
			if (action==null) throw new IllegalStateException("No onChange action set");
			action.accept(source);
		}
  }

}
