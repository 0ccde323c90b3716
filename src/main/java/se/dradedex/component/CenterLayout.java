package se.dradedex.component;

import java.awt.AWTError;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * A layout manager that centers its contents.
 */
public class CenterLayout implements LayoutManager {

    /**
     * Ignored.
     *
     * @param name The name of the component.
     * @param comp The component to be added.
     */
    public void addLayoutComponent(String name, Component comp) {
    }

    /**
     * Ignored.
     *
     * @param comp The component to be removed.
     */
    public void removeLayoutComponent(Component comp) {
    }

    /**
     * Returns the preferred dimensions for a container.
     *
     * @param target The container to be laid out.
     * @return The preferred size.
     */
    public Dimension preferredLayoutSize(Container target) {
        Component content = checkTarget(target);
        return content.getPreferredSize();
    }

    /**
     * Returns the minimum dimensions for a container.
     *
     * @param target The container to be laid out.
     * @return The minimum size.
     */
    public Dimension minimumLayoutSize(Container target) {
        Component content = checkTarget(target);
        return content.getMinimumSize();
    }

    /**
     * Layout the children.
     *
     * @param target The container to be laid out.
     */
    public void layoutContainer(Container target) {
        Component content = checkTarget(target);
        Dimension alloc = target.getSize();
        Insets in = target.getInsets();
        // Insets are subtracted so centering happens inside the border.
        alloc.width -= in.left + in.right;
        alloc.height -= in.top + in.bottom;
        int width = content.getPreferredSize().width;
        int height = content.getPreferredSize().height;
        // Integer division puts an odd leftover pixel on the right or bottom: for an area 101 wide
        // and content 60 wide, x = 20. If the content is larger than the area, it is pinned to the
        // inset edge and shrunk: for 100 and 140, x = 0 and width = 100.
        int x = (alloc.width - width) / 2;
        if (x < 0) {
            x = 0;
            width = alloc.width;
        }
        int y = (alloc.height - height) / 2;
        if (y < 0) {
            y = 0;
            height = alloc.height;
        }
        content.setBounds(x + in.left, y + in.top, width, height);
    }

    private Component checkTarget(Container target) {
        // Both the sizes and the layout come from the single child, so zero or several children
        // are rejected.
        if (target.getComponentCount() != 1) {
            throw new AWTError("CenterLayout must have exactly one component");
        }
        return target.getComponent(0);
    }
}
