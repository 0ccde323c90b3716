package se.dradedex.component;

import java.awt.Component;
import java.awt.Font;
import java.awt.LayoutManager;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.adapter.JavaBeanBooleanPropertyBuilder;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixBorders;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.ManagesImport;
import se.dradedex.util.Platform;

/**
 * Panel used to encapsulate MileNix controls. Basically, it is a JPanel with support for setting the title
 * and enabling/disabling all subcomponents.
 */
public class ControlPanel extends JPanel implements JComponentHolder, ManagesImport {
    // Instance data
    private boolean useExtraSpace = true;

    /**
     * JavaFX property adapter for the bean's "enabled" property. The builder throws
     * NoSuchMethodException if the accessors are not found, and the constructors rethrow it
     * unchecked.
     */
    private BooleanProperty enabledProperty;
    /**
     * Constructor.
     */
    public ControlPanel() {
        super(new RiverLayout());
        try {
            enabledProperty =  JavaBeanBooleanPropertyBuilder.create().bean(this).name("enabled").build();
        } catch (NoSuchMethodException ex) {
            throw new RuntimeException(ex);
        }
        // No border until a non-empty title is set.
        setBorder(null);
        transparentize(this);
    }

    public ControlPanel(LayoutManager layout) {
        super(layout);
        try {
            enabledProperty = JavaBeanBooleanPropertyBuilder.create().bean(this).name("enabled").build();
        } catch (NoSuchMethodException ex) {
            throw new RuntimeException(ex);
        }
        setBorder(null);
        transparentize(this);
    }

    /**
     * Constructor taking the title.
     */
    public ControlPanel(String title) {
        // this() runs first so the layout and property exist before the border is built.
        this();
        setTitle(title);
    }

    public BooleanProperty enabledProperty() {
        return enabledProperty;
    }
    /**
     * Gets the title of the control panel.
     *
     * @return the title
     */
    public String getTitle() {
        TitledBorder tb = getTitledBorder();
        return (tb != null ? tb.getTitle() : null);
    }

    /**
     * Sets the title of the control panel. Creates a pretty border around the contents with this title.
     *
     * @param title the desired title
     */
    public void setTitle(String title) {
        setBorder(createControlPanelBorder(title));
    }

    public void setText(String title) {
        setTitle(title);
    }

    private Border createControlPanelBorder(String title) {
        // An empty title removes the border. A null title throws NullPointerException here.
        if (title.length() <= 0) {
            return null;
        } else {
            // useExtraSpace is read only when the border is created, so setUseExtraSpace after
            // setTitle does not affect the current border.
            return MileNixBorders.createTitledCurveBorder(title, useExtraSpace);
        }
    }

    /**
     * Gets the titled border from this component.
     *
     * @return the titled border
     */
    public TitledBorder getTitledBorder() {
        if (getBorder() instanceof CompoundBorder) {
            // Assumes the inside border of a compound border is a TitledBorder. A missing title
            // font is filled in with the default label font.
            TitledBorder tb = (TitledBorder)((CompoundBorder)(getBorder())).getInsideBorder();
            if (tb.getTitleFont() == null)  {
                Font f = new JLabel("").getFont();
                tb.setTitleFont(f);
            }
            return tb;
        } else if (getBorder() instanceof TitledBorder) {
            return (TitledBorder)getBorder();
        } else {
            return null;
        }
    }

    /**
     * Enables/disables the title too when enabling/disabling the panel.
     *
     * @param enable the new enabled state
     */
    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        try {
            // The title colour follows the enabled state.
            if (getBorder() != null) {
                ((TitledBorder)((CompoundBorder)(getBorder())).getInsideBorder()).setTitleColor
                        (enable ? MileNixColor.textText : MileNixColor.textInactiveText);
            }
        } catch (NullPointerException | ClassCastException e) {
            // If the cast failed, there was no border, or it had no title, we just want to return
        }
        // Only direct children, and the views of direct scroll panes, are toggled. Deeper
        // components change only if their own setEnabled passes the state on, as this class does.
        Component[] comps = getComponents();

        // TODO: setEnabled rekursivt?
        for (Component comp : comps) {
            comp.setEnabled(enable);
            if (comp instanceof JScrollPane) {
                ((JScrollPane)comp).getViewport().getView().setEnabled(enable);
            }
        }
    }

    @Override
    public void add(Component c, Object o) {
        // Every add overload calls transparentize before adding, so all children go through the
        // same path.
        transparentize(c);
        super.add(c, o);
    }

    @Override
    public Component add(String s, Component c) {
        transparentize(c);
        return super.add(s, c);
    }

    @Override
    public void add(Component c, Object o, int i) {
        transparentize(c);
        super.add(c, o, i);
    }

    @Override
    public Component add(Component c, int i) {
        transparentize(c);
        return super.add(c, i);
    }

    @Override
    public Component add(Component c) {
        transparentize(c);
        return super.add(c);
    }

    public void transparentize(Component c) {
        if (Platform.isMac() && MileNix.isUsingSystemLAF()) {
            boolean isJComponent = (c instanceof JComponent);
            boolean isTextComponent = (c instanceof JTextComponent);
        }
    }

    /**
     * Affects only borders created after this call.
     */
    public void setUseExtraSpace(boolean extraSpace) {
        useExtraSpace = extraSpace;
    }

    @Override
    public void importVariables(Map<String, Object> skinVariables) {
    }

}
