package se.dradedex.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays components out like text flowing left to right. Each component may carry a constraint string of
 * space separated words:
 * <ul>
 * <li>"br": start a new line; "p": start a new paragraph (a new line with extra space above)</li>
 * <li>"tab": jump to the next tab stop; tab stops line up over all lines of the container</li>
 * <li>"hfill": take the free width of the line (shared among the hfill components of the line)</li>
 * <li>"vfill": the line takes the free height of the container and the component fills the line</li>
 * <li>"left", "center", "right": horizontal alignment of the line (when nothing fills it)</li>
 * <li>"vtop", "vcenter", "vbottom": vertical alignment in the line (default center)</li>
 * <li>"label": the component ends at the next tab stop of its line (trailing aligned labels)</li>
 * </ul>
 * Unknown words are ignored. The gaps separate components and lines and also form the outer margin.
 */
public class RiverLayout implements LayoutManager2 {

	/** Extra space above a paragraph, on top of the vertical gap. */
	public static final int PARAGRAPH_SPACE = 10;

	/**
	 * Line alignments. A Constraint align of -1 means no alignment word was given.
	 */
	private static final int LEFT = 0, CENTER = 1, RIGHT = 2;
	private static final int VTOP = 0, VCENTER = 1, VBOTTOM = 2;

	private int hgap;
	private int vgap;
	private final Map<Component, Constraint> constraints = new HashMap<>();

	public RiverLayout() {
		this(5, 5);
	}

	public RiverLayout(int hgap, int vgap) {
		this.hgap = hgap;
		this.vgap = vgap;
	}

	public int getHgap() {
		return hgap;
	}

	public void setHgap(int hgap) {
		this.hgap = hgap;
	}

	public int getVgap() {
		return vgap;
	}

	public void setVgap(int vgap) {
		this.vgap = vgap;
	}

	/** Whether the gaps are also kept as margin around the content. */
	protected boolean hasOuterMargin() {
		return true;
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
		// A null or blank constraint drops any earlier one, so the component falls back to the
		// defaults.
		Constraint c = Constraint.parse(name);
		if (c == null) {
			constraints.remove(comp);
		}
		else {
			constraints.put(comp, c);
		}
	}

	@Override
	public void addLayoutComponent(Component comp, Object constraint) {
		// Constraints that are not strings count as none.
		addLayoutComponent(constraint instanceof String ? (String) constraint : null, comp);
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			List<Line> lines = buildLines(parent);
			// The tab stops are computed over all lines, so columns line up; layoutContainer
			// computes them the same way.
			int[] stops = tabStops(lines);
			int width = 0;
			for (Line line : lines) {
				width = Math.max(width, naturalWidth(line, stops));
			}
			Insets insets = parent.getInsets();
			int mx = hasOuterMargin() ? hgap : 0;
			int my = hasOuterMargin() ? vgap : 0;
			return new Dimension(width + insets.left + insets.right + 2 * mx,
					contentHeight(lines) + insets.top + insets.bottom + 2 * my);
		}
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		// Minimum equals preferred, so containers always ask for the full natural size.
		return preferredLayoutSize(parent);
	}

	@Override
	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	/**
	 * Nothing is cached: each pass rebuilds the lines from the current components.
	 */
	@Override
	public void invalidateLayout(Container target) {
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			List<Line> lines = buildLines(parent);
			int[] stops = tabStops(lines);
			Insets insets = parent.getInsets();
			int mx = hasOuterMargin() ? hgap : 0;
			int my = hasOuterMargin() ? vgap : 0;
			int left = insets.left + mx;
			int availWidth = parent.getWidth() - left - insets.right - mx;
			int availHeight = parent.getHeight() - insets.top - insets.bottom - 2 * my;
			int vfillLines = 0;
			for (Line line : lines) {
				if (line.vfill) {
					vfillLines++;
				}
			}
			// Negative when the container is smaller than the content; vfill lines then keep their
			// natural height.
			int extraHeight = availHeight - contentHeight(lines);
			int y = insets.top + my;
			boolean first = true;
			for (Line line : lines) {
				if (!first) {
					y += vgap + (line.paragraph ? PARAGRAPH_SPACE : 0);
				}
				first = false;
				int lineHeight = line.height();
				if (line.vfill && extraHeight > 0) {
					// vfillLines is at least 1 here. The remainder is left unused: 10 extra pixels
					// over 3 vfill lines add 3 to each.
					lineHeight += extraHeight / vfillLines;
				}
				layoutLine(line, stops, left, y, availWidth, lineHeight);
				y += lineHeight;
			}
		}
	}

	private void layoutLine(Line line, int[] stops, int left, int y, int availWidth, int lineHeight) {
		// May be negative; hfill components then shrink, but never below zero width.
		int extra = availWidth - naturalWidth(line, stops);
		int fills = 0;
		for (List<Item> seg : line.segments) {
			for (Item item : seg) {
				if (item.c.hfill) {
					fills++;
				}
			}
		}
		int offset = 0;
		if (fills == 0 && extra > 0) {
			// Alignment applies only when nothing fills the line and there is spare width.
			// Centering with 11 spare pixels gives an offset of 5.
			offset = line.align == CENTER ? extra / 2 : line.align == RIGHT ? extra : 0;
		}
		int x = left + offset;
		int filled = 0;
		for (int k = 0; k < line.segments.size(); k++) {
			List<Item> seg = line.segments.get(k);
			// A segment starts at its tab stop or right after the previous segment, whichever is
			// further right.
			x = Math.max(x, left + offset + stops[k]);
			// The last segment has no following stop, so a label there is placed as usual.
			if (k + 1 < line.segments.size() && seg.stream().anyMatch(item -> item.c.label)) {
				// A label segment ends at the next tab stop.
				x = Math.max(x, left + offset + stops[k + 1] - hgap - segmentWidth(seg));
			}
			boolean firstInSeg = true;
			for (Item item : seg) {
				if (!firstInSeg) {
					x += hgap;
				}
				firstInSeg = false;
				int w = item.size.width;
				// 10 extra pixels over 3 hfill components give widths plus 3, 3 and 4.
				if (item.c.hfill) {
					filled++;
					// The last filling component takes the rounding remainder.
					int share = filled == fills ? extra - (extra / fills) * (fills - 1) : extra / fills;
					w = Math.max(0, w + share);
				}
				int h = item.c.vfill ? lineHeight : Math.min(item.size.height, lineHeight);
				int cy = y;
				if (!item.c.vfill) {
					if (item.c.valign == VCENTER) {
						cy = y + (lineHeight - h) / 2;
					}
					else if (item.c.valign == VBOTTOM) {
						cy = y + lineHeight - h;
					}
				}
				item.comp.setBounds(x, cy, w, h);
				x += w;
			}
		}
	}

	private List<Line> buildLines(Container parent) {
		List<Line> lines = new ArrayList<>();
		Line line = new Line();
		lines.add(line);
		for (Component comp : parent.getComponents()) {
			// Hidden components take no space and keep their bounds.
			if (!comp.isVisible()) {
				continue;
			}
			Constraint c = constraints.getOrDefault(comp, Constraint.NONE);
			// "br" or "p" on the first component of a line does not create an empty line.
			if ((c.br || c.paragraph) && !line.isEmpty()) {
				line = new Line();
				lines.add(line);
			}
			// The first line never gets paragraph space.
			if (c.paragraph && lines.size() > 1) {
				line.paragraph = true;
			}
			// The segment opens before the component is added, so the component itself starts at
			// the next stop.
			if (c.tab) {
				line.segments.add(new ArrayList<>());
			}
			// The last alignment word on a line wins.
			if (c.align >= 0) {
				line.align = c.align;
			}
			line.vfill |= c.vfill;
			line.segments.get(line.segments.size() - 1).add(new Item(comp, c));
		}
		return lines;
	}

	/** Start x of each tab column relative to the content's left edge; index 0 is the line start. */
	private int[] tabStops(List<Line> lines) {
		int columns = 1;
		for (Line line : lines) {
			columns = Math.max(columns, line.segments.size());
		}
		int[] stops = new int[columns];
		for (int k = 1; k < columns; k++) {
			int stop = stops[k - 1];
			for (Line line : lines) {
				if (line.segments.size() > k) {
					// Only lines that reach column k push the stop. Column 0 widths of 40 and 60
					// with hgap 5 put stop 1 at 65.
					stop = Math.max(stop, stops[k - 1] + segmentWidth(line.segments.get(k - 1)) + hgap);
				}
			}
			stops[k] = stop;
		}
		return stops;
	}

	private int naturalWidth(Line line, int[] stops) {
		// A line always has at least one segment, so last is never negative.
		int last = line.segments.size() - 1;
		return stops[last] + segmentWidth(line.segments.get(last));
	}

	private int segmentWidth(List<Item> seg) {
		int w = 0;
		for (Item item : seg) {
			w += item.size.width;
		}
		// An empty segment has width 0 and no gaps.
		return seg.isEmpty() ? 0 : w + hgap * (seg.size() - 1);
	}

	private int contentHeight(List<Line> lines) {
		int h = 0;
		for (int i = 0; i < lines.size(); i++) {
			Line line = lines.get(i);
			if (i > 0) {
				h += vgap + (line.paragraph ? PARAGRAPH_SPACE : 0);
			}
			h += line.height();
		}
		return h;
	}

	private static final class Item {
		final Component comp;
		final Constraint c;
		final Dimension size;

		Item(Component comp, Constraint c) {
			this.comp = comp;
			this.c = c;
			// The preferred size is read once per pass, when the lines are built.
			this.size = comp.getPreferredSize();
		}
	}

	private static final class Line {
		final List<List<Item>> segments = new ArrayList<>();
		boolean paragraph;
		boolean vfill;
		int align = LEFT;

		Line() {
			segments.add(new ArrayList<>());
		}

		boolean isEmpty() {
			// The first segment always exists, so a line is empty only when it holds no items.
			return segments.size() == 1 && segments.get(0).isEmpty();
		}

		int height() {
			int h = 0;
			for (List<Item> seg : segments) {
				for (Item item : seg) {
					h = Math.max(h, item.size.height);
				}
			}
			return h;
		}
	}

	private static final class Constraint {
		/**
		 * Used for components added without constraints.
		 */
		static final Constraint NONE = new Constraint();
		boolean br, paragraph, tab, hfill, vfill, label;
		int align = -1;
		int valign = VCENTER;

		static Constraint parse(String s) {
			// Returns null instead of defaults so the caller removes the entry.
			if (s == null || s.isBlank()) {
				return null;
			}
			Constraint c = new Constraint();
			for (String word : s.trim().split("\\s+")) {
				switch (word) {
					case "br": c.br = true; break;
					case "p": c.paragraph = true; break;
					case "tab": c.tab = true; break;
					case "hfill": c.hfill = true; break;
					case "vfill": c.vfill = true; break;
					case "label": c.label = true; break;
					case "left": c.align = LEFT; break;
					case "center": c.align = CENTER; break;
					case "right": c.align = RIGHT; break;
					case "vtop": c.valign = VTOP; break;
					case "vcenter": c.valign = VCENTER; break;
					case "vbottom": c.valign = VBOTTOM; break;
					default: break;
				}
			}
			return c;
		}
	}
}
