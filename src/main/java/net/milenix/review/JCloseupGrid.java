package net.milenix.review;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JPanel;

import se.dradedex.explorer.MileNixObject;
import se.dradedex.milenix.AlbumObject;

/**
 * Displays an adaptive-size grid of JCloseupPanel components
 * that can be reused to speed up GUI updates.
 *
 */
@SuppressWarnings("serial")
class JCloseupGrid extends JPanel {
	
	private final ReviewMode reviewMode;
	private boolean needsRelayout = true;

	public JCloseupGrid(ReviewMode reviewMode) {
		super(new GridLayout(1, 1));
		this.reviewMode = reviewMode;
		// Selection changes only flag a relayout; the rebuild waits for the next paint, so bursts
		// of changes cause one rebuild.
		reviewMode.thumbStrip.selectionModel.addSelectionListener(model -> {
			needsRelayout = true;
			repaint();
		});
		this.setOpaque(true);
	}
	
	private int count = 0;

	public int getCount() {
		return count;
	}
	
	private void updateLayout() {
		// Index existing JCloseupPanels by their album object for reuse.
		Map<AlbumObject,JCloseupPanel> panelMap =
				Stream.of(getComponents())
				.map(comp -> (JCloseupPanel)comp)
				.filter(panel -> panel.getAO() != null)
				.collect(Collectors.toConcurrentMap(comp -> comp.getAO(), comp -> comp));
		List<MileNixObject> sel = reviewMode.thumbStrip.selectionModel.getSelectedObjects();
		// Same count keeps the grid shape, so panels are simply re-pointed in selection order
		// without rebuilding.
		if (sel.size() == getComponentCount()) {
			// Reuse existing panels only.
			int i = 0;
			for (MileNixObject jao : sel) {
				((JCloseupPanel)getComponents()[i]).setAO(jao.ao);
				++i;
			}
		}
		else {
			// Need to adapt the layout to show a different number of panels.
			removeAll();
			int total = adaptLayout(sel.size());
			if (sel.size() > total) {
				// Will only view a subset of the selected photos.
				sel = sel.subList(0, total);
			}
			// Remember the number of closeups displayed.
			count = sel.size();
			// The total number of slots in the grid.
			JCloseupPanel[] newPanels = new JCloseupPanel[total];
			// Will populate with either reused or new panels
			// before adding as components to the container.
			int i = 0;
			for (MileNixObject jao : sel) {
				// Removing from the map ensures a panel matched to a selected object is not also
				// handed out as a spare below.
				JCloseupPanel closeup = panelMap.remove(jao.ao);
				if (closeup != null) {
					// Re-use existing panel...
					closeup.setAO(jao.ao);
				}
				// Slots past the selection, e.g. the sixth slot when 5 photos fill a 3x2 grid,
				// stay null and get an empty panel below.
				newPanels[i++] = closeup; // Set to null if not yet created
			}
			// Panels available for re-use.
			List<JCloseupPanel> remainingPanels = new ArrayList<>(panelMap.values());
			// Add panels to container.
			for (i = 0; i < newPanels.length; ++i) {
				if (newPanels[i] == null) {
					// Need a new JCloseupPanel.
					AlbumObject ao = null;
					// Empty trailing slots keep a panel with a null album object, so the grid
					// keeps its full shape.
					if (i < sel.size())
						ao = sel.get(i).ao;
					JCloseupPanel closeup;
					if (!remainingPanels.isEmpty()) {
						// Re-use panel from current grid, if any.
						closeup = remainingPanels.remove(0);
						closeup.setAO(ao);
					}
					else {
						closeup = new JCloseupPanel(reviewMode, ao);
					}
					newPanels[i] = closeup;
				}
				add(newPanels[i]);
			}
			validate();
		}
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		// The flag is cleared first so a repaint triggered by validate() does not rebuild again.
		if (needsRelayout) {
			needsRelayout = false;
			updateLayout();
		}
	}

	// Adapt layout to number of components.
	// Returns maximum number of components as rows * columns.
	private int adaptLayout(int nComponents) {
		int columns, rows;
		if (nComponents > 2) {
			// Fixed with two rows, e.g. 2x2, 3x2.
			rows = 2;
			// Rounds up: 5 photos give 3 columns (3x2); 7 or more cap at 3x2, showing only 6.
			columns = (nComponents + 1) / rows;
		}
		else {
			rows = 1;
			// With zero photos this sets 0 rows and 0 columns, which GridLayout rejects with an
			// exception.
			columns = nComponents;
		}
		if (columns > 3)
			columns = 3; // No layouts with more than 3 columns.
		GridLayout gl = (GridLayout)getLayout();
		gl.setColumns(columns);
		gl.setRows(rows);
		return rows * columns;
	}
	
	void handleGlassPanelVisibility(boolean show) {
		for (Component c : getComponents()) {
			JCloseupPanel closeup = (JCloseupPanel)c;
			closeup.handleGlassPanelVisibility(show);
		}
	}
}
