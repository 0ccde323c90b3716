package se.dradedex.component;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.text.View;

/**
 * Label that will respect max width of a label.
 * You need to invoke setPreferredWidth to set the maximum width (which then will
 * be reduced if text is to short to fit that width) and set horizontal alignment
 * to left in order for wrapping to work as expected.
 */
public class WrappableJLabel extends JLabel {
	
  private int preferredWidth = -1;
  private String text;
  
  public WrappableJLabel() {
		super();
	}

	public WrappableJLabel(Icon image) {
		super(image);
	}

	public WrappableJLabel(Icon image, int horizontalAlignment) {
		super(image, horizontalAlignment);
	}

	public WrappableJLabel(String text) {
		super(text);
	}

	public WrappableJLabel(String text, int horizontalAlignment) {
		super(text, horizontalAlignment);
	}

	public WrappableJLabel(String text, Icon icon, int horizontalAlignment) {
		super(text, icon, horizontalAlignment);
	}

	/**
	 * Text under 15 characters stays plain with a trailing space. Longer text is wrapped in html
	 * so Swing lays it out with a View that can wrap. getPlainText() returns the text as given.
	 */
	@Override
  public void setText(String text) {
  	this.text = text;
  	if (text == null) {
  		super.setText(null);
  	} else if (text.length()<15) {
  		super.setText(text+" ");
  	} else {
    	super.setText("<html>"+text+"</html>");
  	}
  }
  
  public String getPlainText() {
  	return text;
  }
  
  public int getPreferredWidth() {
    return preferredWidth;
  }

  public void setPreferredWidth(int preferredWidth) {
    this.preferredWidth = preferredWidth;
  }
  
  @Override
  public Dimension getPreferredSize() {
  	Dimension dim = super.getPreferredSize();
    // -1 means no width was set, so the normal size is used.
    if (getPreferredWidth()==-1) return dim;
  	// Plain text has no html View, so the helper returns null and the normal size is used.
  	dim = getPreferredSize(this, true, getPreferredWidth());
  	return dim!=null ? dim : super.getPreferredSize();
  }

  
  /**
   * With width true, the View is given a fixed width and its height is measured; otherwise the
   * height is fixed. The returned width is the View's preferred span, which can be below prefSize
   * for short text.
   */
  private static Dimension getPreferredSize(JLabel label, boolean width, int prefSize) {
      JLabel dummy = label;
      View view = (View) dummy.getClientProperty("html");
      if (view != null) {
          view.setSize(width ? prefSize : 0, width ? 0 : prefSize);
          float w = view.getPreferredSpan(View.X_AXIS);
          float h = view.getPreferredSpan(View.Y_AXIS);
          return new Dimension((int) Math.ceil(w), (int) Math.ceil(h));
      } else {
          return null;
      }
  }
}
