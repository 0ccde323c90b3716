/*
 * Converts between text in the form widthxheight and java.awt.Dimension for JFormattedTextField. A
 * combo box editor puts typed sizes through this formatter to normalize them, and main opens a
 * small demo frame holding such a combo box.
 */
package se.dradedex.component;

import java.awt.Dimension;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

public class DimensionFormatter extends JFormattedTextField.AbstractFormatter {
  
  @Override
  public Object stringToValue(String text) throws ParseException {
    try {
      // Handle bogus characters
      text = text.replace('X', 'x');
      text = text.replace('*', 'x');
      text = text.replace(',', 'x');
      
      // X, * and , are turned into x first, so "640,480" splits into 640 and 480. Tokens after the
      // second are ignored, and a missing or non-numeric part ends in ParseException.
      String[] tokens = text.split("x");
      Dimension dim = new Dimension(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]));
      return dim;
    } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
      throw new ParseException("Format needs to be widthxheight", 0);
    }
  }
  
  @Override
  public String valueToString(Object value) throws ParseException {
    Dimension dim = (Dimension) value;
    // A null value is shown as 0x0.
    if (dim == null) {
      dim = new Dimension(0, 0);
    }
    return String.valueOf(dim.width) + "x" + String.valueOf(dim.height);
  }

  private static class DimensionComboBoxEditor extends BasicComboBoxEditor {
    @Override
    public Object getItem() {
      JFormattedTextField f = (JFormattedTextField) editor;
      try {
        // Round-trips the typed text through the formatter, so "300*200" comes back as "300x200".
        // Text that cannot be parsed falls back to the default item.
        return f.getFormatter().valueToString(f.getFormatter().stringToValue(editor.getText()));
      } catch (ParseException ex) {
        return super.getItem();
      }
    }
    @Override
    protected JTextField createEditorComponent() {
      // A formatted field is created here so that getItem can cast editor and use its formatter.
      JFormattedTextField editor = new JFormattedTextField(new DimensionFormatter());
      editor.setColumns(9);
      return editor;
    }
  }


  public static void main(String[] args) {
    
    final JFrame f = new JFrame("");

    JFormattedTextField tf = new JFormattedTextField(new DimensionFormatter());

    JComboBox<Object> fruits = new JComboBox<>(new Object[] { "200x200", "300x300", "400x400" });
    fruits.setEditable(true);
    fruits.setEditor(new DimensionComboBoxEditor());
    fruits.addActionListener(e -> System.out.println("ActionEvent: " + String.valueOf(e)));

    tf.setColumns(10);

    f.getContentPane().setLayout(new java.awt.FlowLayout());
    f.add(fruits);
    f.add(new JTextField("another"));
    JButton check = new JButton("Check");
    check.addActionListener(e -> {
      System.out.println("Selected fruit: " + fruits.getSelectedItem());
      // Copies the editor's raw text into the selection and prints it.
      fruits.setSelectedItem(((JTextField)fruits.getEditor().getEditorComponent()).getText());
      System.out.println(((JTextField)fruits.getEditor().getEditorComponent()).getText());
    });
    f.add(check);
    f.pack();
    f.setLocationRelativeTo(null);
    f.setVisible(true);

  }

}
