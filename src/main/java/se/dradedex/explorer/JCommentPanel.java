package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

import se.dradedex.component.JSmartSyntaxTextArea;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.Debug;

/**
 * A panel for editing descriptions for an image.
 */
public class JCommentPanel extends JPanel {
         
    /** The text component for editing the descriptions. */
    private JSmartSyntaxTextArea comment = new JSmallTextArea(3, 40);
    
    /** A scroll pane for the {@code comment}-component. */
    private JScrollPane scrollPane = new JScrollPane(comment);
    
    /** The initially set border of {@code scrollPane}. */
    private Border originalScrollBorder;
    
    /** A non-visible border for when the component doesn't have focus. */
    private Border emptyScrollBorder;

    /** The album-object whose description is edited. */
    private AlbumObject ao;
    
    JEditPanel editPanel;
        
    /******************************************** 
     * Constructors
     ********************************************/

    /**
     * Create a description-panel.
     */
    public JCommentPanel(JEditPanel e) {
        editPanel = e;
        init();
    }    


    /********************************************
     * Methods that use particular knowledge about the components in this panel
     ********************************************/    
	    
    public void setFocusable(boolean focusable) {
    	comment.setFocusable(focusable);
    }

    
    /**
     * Set the album-object to edit the description for.
     * 
     * @param ao the album-object
     */
    public void setAlbumObject(AlbumObject ao) {
    	
        
        // Saving first sends a pending edit to the previous object. With null, the old text stays
        // in the area, but nothing is saved until another object is set.
        save(); // save pending change, if any
        this.ao = ao;

        if (ao == null)
            return;
        
        // Set initial values.
        comment.setInitialText(ao.getComment());
        comment.setCaretPosition(0);
    }

    public void componentShown() {
		requestFocusInWindow();
	}

    /**
     * Initialize panel.
     */
    private void init() {
        setOpaque(true);
        setLayout(new BorderLayout());
        comment.setAllowHTMLEditing(true);
        // Passing null makes the area inherit the traversal keys of its focus cycle root instead
        // of its own.
        comment.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        comment.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
        // Page Up and Page Down in the area move to the previous or next image.
        comment.registerKeyboardAction(previousImage, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), WHEN_FOCUSED);
        comment.registerKeyboardAction(nextImage, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), WHEN_FOCUSED);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setOpaque(false);
        originalScrollBorder = scrollPane.getBorder();
        if (originalScrollBorder != null) {
	        Insets in = originalScrollBorder.getBorderInsets(scrollPane);
	        // The empty border has the same insets as the original, so swapping borders on focus
	        // changes does not shift the layout. Without an original border, the border stays
	        // null.
	        emptyScrollBorder = BorderFactory.createEmptyBorder(in.top, in.left, in.bottom, in.right);
	        scrollPane.setBorder(emptyScrollBorder);
        }
        add(scrollPane, BorderLayout.CENTER);
        FocusListener fl = new FocusListener() {
			public void focusGained(FocusEvent e) {
				scrollPane.setBorder(originalScrollBorder);
				repaint();
			}

			public void focusLost(FocusEvent e) {
				scrollPane.setBorder(emptyScrollBorder);
				repaint();
				// Losing focus saves the text, so changes are stored without an explicit save.
				save();
			}
        };
        comment.addFocusListener(fl);
    }
    
    /*
     * Save changes in the edit-panel. 
     */
    void save() {
        if (ao == null)
            return;
        try {
            // Writing only when the text differs avoids a trace and a write on every focus change.
            if (!comment.getText().equals(ao.getComment())) {
            	Tracer.getInstance().trace("caption edited", "location:edit");
                ao.setComment(comment.getText());
            }
        } catch (IOException ex) {
            Debug.showErrorDialog(this, ex);
        }
    }
    
	/**
	 * A JSmartSyntaxTextArea with spell checking and word wrapping that shows a
	 * prompt while empty and unfocused.
	 */
	public static class JSmallTextArea extends JSmartSyntaxTextArea {
		
		/**
		 * Create a small text-area.
		 */
		public JSmallTextArea() {
			super();
			initialize();
		}
		
		/**
		 * Create a small text-area.
		 */
		public JSmallTextArea(int rows, int columns) {
			super(rows, columns);
			initialize();
		}
		
		/**
		 * Initialize text-component 
		 */
		public void initialize() {
			spelling();
			setLineWrap(true);
			setWrapStyleWord(true);
		}
		
	    /**
	     * Set the displayed text.
	     * 
	     * @param text the text to show
	     */
	    public void setText(String text) {
	    	super.setText(text);
	    	// Repainting makes the empty-field prompt appear or disappear when text is set from
	    	// code.
	    	repaint();
	    }

	    public void paintComponent(Graphics graphics) {
	    	Graphics2D g = (Graphics2D) graphics;
	    	super.paintComponent(g);
			// The prompt shows only while the area is empty and unfocused.
			if (getText().isEmpty() && !hasFocus()) {
	    		g.setColor(Color.gray);
	    		FontMetrics fm = g.getFontMetrics();
	    		@SuppressWarnings("unchecked")
				Map<RenderingHints.Key, Object> hints = (Map<RenderingHints.Key, Object>) Toolkit.getDefaultToolkit()
	    				.getDesktopProperty("awt.font.desktophints");
	    		// Desktop font hints make the prompt render like system text; they are skipped
	    		// when the platform gives none.
	    		if (hints != null)
	    			g.setRenderingHints(hints);
	    		String s = Msg.get("edit.commentPrompt");
	    		Rectangle2D rect = fm.getStringBounds(s, g);
	    		LineMetrics lm = fm.getLineMetrics(s, g);		
	    		// Centred horizontally, with the baseline at ascent plus half the free height.
	    		// Example: height 60, text height 16 and ascent 12 put the baseline at 34.
	    		g.drawString(s, (int) (getWidth() - rect.getWidth())/2, (int) (lm.getAscent() + (getHeight() - rect.getHeight()) / 2.0));	    		
	    	}
		}
	    
	}

	/**
	 * Forwarded to the edit panel's actions so Page Up and Page Down act as they do in the panel.
	 */
	Action previousImage  = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			editPanel.previousImageAction.actionPerformed(e);
		}
    };
    
	Action nextImage = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			editPanel.nextImageAction.actionPerformed(e);
		}
    };

    private static Component emptyArea(int size) {
    	return Box.createRigidArea(new Dimension(size, size));
    }

}
