/*
 * Lays the visible children of a container in one row or column. Each child's length along the
 * line comes from its string constraint, and each child is stretched across the full thickness.
 * Constraints are kept per component in a map as children are added. layoutContainer first
 * resolves the fixed, percent and preferred lengths, then divides what is left among the "*"
 * components. Invisible components take neither space nor a gap.
 */
package se.dradedex.component.buttonbar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * Lays components out in one row (or column). A component's constraint sets its length along the
 * row: "120" is 120 pixels, "25%" a quarter of the space, "*" an equal share of what is left over,
 * and no constraint its preferred length. Every component gets the full height of the row.
 */
public class PercentLayout implements LayoutManager2 {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int orientation;
    private final int gap;
    private final Map<Component, String> constraints = new HashMap<>();

    public PercentLayout() {
        this(HORIZONTAL, 0);
    }

    public PercentLayout(int orientation, int gap) {
        this.orientation = orientation;
        this.gap = gap;
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraint) {
        // A null constraint clears any earlier one, so the component falls back to its preferred
        // length.
        if (constraint == null) {
            constraints.remove(comp);
        } else if (constraint instanceof String) {
            // The constraint is trimmed, so " 25% " is read as "25%".
            constraints.put(comp, ((String) constraint).trim());
        } else {
            throw new IllegalArgumentException("PercentLayout constraint must be a String: " + constraint);
        }
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, name);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }

    private boolean horizontal() {
        return orientation == HORIZONTAL;
    }

    private int along(Dimension d) {
        return horizontal() ? d.width : d.height;
    }

    private int across(Dimension d) {
        return horizontal() ? d.height : d.width;
    }

    private Dimension layoutSize(Container parent, boolean preferred) {
        int length = 0;
        int thickness = 0;
        int visible = 0;
        for (Component c : parent.getComponents()) {
            if (!c.isVisible()) {
                continue;
            }
            visible++;
            Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
            String constraint = constraints.get(c);
            // When computing the preferred and minimum sizes, only fixed pixel constraints replace
            // the child's own size. Percent and "*" components count their preferred or minimum
            // length instead.
            length += isFixed(constraint) ? Integer.parseInt(constraint) : along(d);
            thickness = Math.max(thickness, across(d));
        }
        // Gaps sit only between visible components, so three visible ones add two gaps.
        length += Math.max(0, visible - 1) * gap;
        Insets in = parent.getInsets();
        return horizontal()
                ? new Dimension(length + in.left + in.right, thickness + in.top + in.bottom)
                : new Dimension(thickness + in.left + in.right, length + in.top + in.bottom);
    }

    private static boolean isFixed(String constraint) {
        // Only a string made entirely of digits counts as fixed. "-5", "12.5" and "" are not
        // fixed; in layoutContainer they match neither the percent nor the "*" case, so those
        // components get their preferred length.
        return constraint != null && !constraint.isEmpty() && constraint.chars().allMatch(Character::isDigit);
    }

    private static boolean isPercent(String constraint) {
        return constraint != null && constraint.endsWith("%");
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent, false);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        Dimension size = parent.getSize();
        int totalLength = horizontal() ? size.width - in.left - in.right : size.height - in.top - in.bottom;
        int thickness = horizontal() ? size.height - in.top - in.bottom : size.width - in.left - in.right;

        Component[] comps = parent.getComponents();
        int[] lengths = new int[comps.length];
        int visible = 0;
        for (Component c : comps) {
            if (c.isVisible()) {
                visible++;
            }
        }
        // available is the length left after the gaps between visible components. Percentages are
        // taken of it, and remaining then tracks what is left once every non-star length has been
        // subtracted.
        int available = totalLength - Math.max(0, visible - 1) * gap;
        int remaining = available;
        int stars = 0;
        for (int i = 0; i < comps.length; i++) {
            if (!comps[i].isVisible()) {
                continue;
            }
            String constraint = constraints.get(comps[i]);
            if (isFixed(constraint)) {
                lengths[i] = Integer.parseInt(constraint);
            } else if (isPercent(constraint)) {
                double percent = Double.parseDouble(constraint.substring(0, constraint.length() - 1));
                // Example: with 400 pixels available, "25%" gives (int)(400 * 25 / 100) = 100.
                // Fractions are truncated, and the share is of available, not of remaining.
                lengths[i] = (int) (available * percent / 100);
            } else if ("*".equals(constraint)) {
                stars++;
                continue;
            } else {
                lengths[i] = along(comps[i].getPreferredSize());
            }
            remaining -= lengths[i];
        }
        // The space left over is shared evenly by the "*" components; the last one takes the
        // pixels lost to rounding.
        int share = stars > 0 ? Math.max(0, remaining) / stars : 0;
        // Example: with 100 pixels remaining and three "*" components, share is 33, so the first
        // two get 33 and the last gets 100 - 66 = 34. A negative remainder, where fixed and
        // percent lengths exceed the space, counts as 0, so every star then gets zero length.
        int lastShare = stars > 0 ? Math.max(0, remaining) - share * (stars - 1) : 0;

        int pos = horizontal() ? in.left : in.top;
        int seen = 0;
        for (int i = 0; i < comps.length; i++) {
            Component c = comps[i];
            if (!c.isVisible()) {
                continue;
            }
            if ("*".equals(constraints.get(c))) {
                seen++;
                // seen counts the stars in order, so only the last visible "*" component receives
                // lastShare.
                lengths[i] = seen == stars ? lastShare : share;
            }
            if (horizontal()) {
                c.setBounds(pos, in.top, lengths[i], thickness);
            } else {
                c.setBounds(in.left, pos, thickness, lengths[i]);
            }
            // A gap is added after every placed component. The extra one after the last has no
            // effect because pos is not read again.
            pos += lengths[i] + gap;
        }
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {
    }
}
