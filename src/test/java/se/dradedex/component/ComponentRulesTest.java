/*
 * Checks layout and widget rules of the component kit on Swing components that are never shown.
 * The RiverLayout cases start from river(), add boxes from box() with constraint strings, call
 * doLayout directly and compare the bounds that result. The number field cases feed text through
 * the field's document one insertion at a time, as typing does. The button case renames an action
 * after its buttons already exist.
 */
package se.dradedex.component;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.text.BadLocationException;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import net.milenix.component.JImageComponent;

/**
 * Rules of the component kit that callers rely on. Layouts are run directly on plain components, no
 * window is shown.
 */
class ComponentRulesTest {

	/**
	 * An empty anonymous JComponent with only a preferred size set, so each expected bound can be
	 * traced from w and h.
	 */
	private static JComponent box(int w, int h) {
		JComponent c = new JComponent() {
		};
		c.setPreferredSize(new Dimension(w, h));
		return c;
	}

	/** A 400x300 RiverLayout(5, 5) panel, laid out after the components are added. */
	private static JPanel river() {
		JPanel panel = new JPanel(new RiverLayout(5, 5));
		// A null border gives zero insets, so every 5 pixel offset asserted below comes from the
		// layout's gaps.
		panel.setBorder(null);
		// doLayout works from this size, because the panel never sits in a window that would size
		// it.
		panel.setSize(400, 300);
		return panel;
	}

	@Nested
	class RiverLayoutPlacement {

		@Test
		void componentsFlowBrStartsBelowTheTallestAndParagraphsAlign() {
			JPanel p = river();
			JComponent a = box(50, 20), b = box(30, 12), c = box(40, 10);
			p.add(a);
			p.add(b);
			p.add("br", c);
			p.doLayout();
			// With gaps of 5 on every side, a starts at (5,5) and b follows at 5+50+5 = 60. The
			// "br" constraint moves c to a new line at y = 5+20+5 = 30.
			assertEquals(new Rectangle(5, 5, 50, 20), a.getBounds());
			// Vertically centered in the 20 high line.
			assertEquals(new Rectangle(60, 9, 30, 12), b.getBounds());
			assertEquals(new Rectangle(5, 30, 40, 10), c.getBounds());

			p = river();
			JComponent right = box(50, 20), center = box(100, 20);
			p.add(box(10, 20));
			p.add("p right", right);
			p.add("br center", center);
			p.doLayout();
			// "p right" starts a paragraph below the first line and pushes the box to 400-5-50 =
			// 345. "br center" centres a 100 wide box at (400-100)/2 = 150.
			assertEquals(new Rectangle(345, 30 + RiverLayout.PARAGRAPH_SPACE, 50, 20), right.getBounds());
			assertEquals(150, center.getX());
		}

		@Test
		void tabStopsLineUpOverAllLinesAndLabelsEndAtTheirStop() {
			JPanel p = river();
			JComponent f1 = box(100, 20), f2 = box(60, 20);
			p.add(box(50, 20));
			p.add("tab", f1);
			p.add("br", box(80, 20));
			p.add("tab", f2);
			p.doLayout();
			// The widest first column (80) plus the gap decides the stop.
			assertEquals(90, f1.getX());
			assertEquals(90, f2.getX());

			p = river();
			JComponent shortLabel = box(50, 20), longLabel = box(80, 20), field = box(60, 20);
			p.add("label", shortLabel);
			p.add("tab", box(60, 20));
			p.add("br label", longLabel);
			p.add("tab", field);
			p.doLayout();
			// "label" right-aligns a component to end 5 before its tab stop. The stop is 5+80+5 =
			// 90, set by the 80 wide long label, so the 50 wide short label spans 35 to 85.
			assertEquals(field.getX() - 5, shortLabel.getX() + shortLabel.getWidth());
			assertEquals(5, longLabel.getX());
		}

		@Test
		void hfillTakesTheRestOfTheLineAndVfillTheFreeHeight() {
			JPanel p = river();
			JComponent whole = box(10, 20), rest = box(10, 20);
			p.add("br hfill", whole);
			p.add("br", box(50, 20));
			p.add("tab hfill", rest);
			p.doLayout();
			// Alone on its line, an "hfill" box spans 400-5-5 = 390. On the next line the tab stop
			// is 5+50+5 = 60, and hfill stretches rest from there to the right margin at 395.
			assertEquals(new Rectangle(5, 5, 390, 20), whole.getBounds());
			assertEquals(60, rest.getX());
			assertEquals(395, rest.getX() + rest.getWidth());

			p = river();
			JComponent area = box(10, 40);
			p.add(box(10, 20));
			p.add("br hfill vfill", area);
			p.doLayout();
			// vfill takes the height left below the first line: from 5+20+5 = 30 down to the
			// bottom margin, 300-5-30 = 265.
			assertEquals(new Rectangle(5, 30, 390, 265), area.getBounds());
		}

		@Test
		void hiddenComponentsTakeNoSpaceAndPreferredSizeCoversContent() {
			JPanel p = river();
			JComponent hidden = box(100, 50), shown = box(40, 10);
			hidden.setVisible(false);
			p.add(box(30, 20));
			p.add(hidden);
			p.add(shown);
			p.add("br", box(60, 20));
			p.doLayout();
			// The invisible 100x50 box adds neither width nor gap, so shown sits at 5+30+5 = 40.
			// The first line is 30+5+40 = 75 wide and 20 high, and the preferred size adds the
			// margins and one line gap to that.
			assertEquals(40, shown.getX());
			assertEquals(new Dimension(5 + 75 + 5, 5 + 20 + 5 + 20 + 5), p.getPreferredSize());
		}

		@Test
		void riverLayout2HasNoOuterMargin() {
			// The 4 gap stays but there is no outer margin: b starts at 30+4 = 34 and fills the
			// rest of the 200, so it is 166 wide.
			JPanel p = new JPanel(new RiverLayout2(4, 0));
			p.setBorder(null);
			JComponent a = box(30, 20), b = box(30, 20);
			p.add(a);
			p.add(b, "hfill");
			p.setSize(200, 20);
			p.doLayout();
			assertEquals(new Rectangle(0, 0, 30, 20), a.getBounds());
			assertEquals(new Rectangle(34, 0, 166, 20), b.getBounds());
		}
	}

	@Nested
	class NumberField {

		/**
		 * Appends each string at the end of the document, so the field judges every insertion on
		 * its own; returns the text that was kept.
		 */
		private String typed(JNumberField f, String... inputs) throws BadLocationException {
			for (String in : inputs) {
				f.getDocument().insertString(f.getDocument().getLength(), in, null);
			}
			return f.getText();
		}

		@Test
		void refusesLettersAndKeepsDigits() throws BadLocationException {
			JNumberField f = new JNumberField(5);
			// Each letter is refused on its own while the minus and the digits stay. A setText
			// that holds a letter is refused as a whole and leaves the earlier text.
			assertEquals("-12", typed(f, "-", "1", "a", "2", "x"));
			f.setText("8080b");
			assertEquals("-12", f.getText());
			f.setText("8080");
			assertEquals("8080", f.getText());
		}

		@Test
		void decimalPointOnlyWhenAllowedAndOnlyOnce() throws BadLocationException {
			JNumberField whole = new JNumberField();
			// Without setAllowDecimals the point is dropped and the digits join. With it, only the
			// first point is kept.
			assertEquals("15", typed(whole, "1", ".", "5"));
			JNumberField decimal = new JNumberField();
			decimal.setAllowDecimals(true);
			assertEquals("1.52", typed(decimal, "1", ".", "5", ".", "2"));
		}
	}

	/** Outside a scroll pane there is no view to zoom in, so the whole image stays shown. */
	@Test
	void imageOutsideAScrollPaneKeepsItsZoomLevel() {
		JImageComponent image = new JImageComponent(new java.awt.image.BufferedImage(800, 600, java.awt.image.BufferedImage.TYPE_INT_RGB));
		image.setZoomLevel(0.5);
		assertEquals(0, image.getZoomLevel());
	}

	/** Actions are named after the buttons are built (setTexts, Msg.maintainTranslated). */
	@Test
	void iconButtonsShowTheActionsLaterNameAsTooltip() {
		Action action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		};
		action.putValue(Action.SMALL_ICON, new javax.swing.ImageIcon(new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB)));
		JButton toolBar = new JToolBarButton(action);
		JButton plain = new JPlainButton(action, false);
		// The name is given only after both buttons exist, so their tooltips must follow changes
		// to the action. The toolbar button shows no text because the action has an icon.
		action.putValue(Action.NAME, "Sign in");
		assertEquals("Sign in", toolBar.getToolTipText());
		assertEquals("Sign in", plain.getToolTipText());
		assertEquals(null, toolBar.getText());

		// an action without an icon, as Sign out <user>, is shown by its name
		toolBar.setAction(new AbstractAction("Sign out ann") {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});
		assertEquals("Sign out ann", toolBar.getText());
	}
}
