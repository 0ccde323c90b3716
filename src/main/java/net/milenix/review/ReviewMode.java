/*
 * Runs a review window, full-screen unless DEBUG_MODE is set, in which a closeup grid fills the
 * frame and a sliding thumbnail strip sits on a transparent layer above it at the bottom. init
 * copies the explorer's selection into the strip, selects the first thumbnail if nothing matched,
 * focuses the first selected one and stacks the layers. While the frame is displayable, a global
 * AWT mouse listener converts every mouse event to content-pane coordinates and drives both the
 * grid's glass-panel visibility and the strip's hiding. quitAction writes the strip's selection
 * back to the explorer before dropping full-screen and disposing the slide cache and the frame.
 */
package net.milenix.review;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import se.dradedex.explorer.ImageCache;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.explorer.MileNixObject;
import se.dradedex.milenix.MileNixSite;
import se.dradedex.util.Platform;

/**
 * Stores overall information about the review mode
 *
 */
public class ReviewMode extends JFrame {
	MileNixExplorer explorer;
// when true, runs in a normal window instead of full screen
private static boolean DEBUG_MODE=false;

	/**
	 * Pixel margin used to shrink the content bounds into the hot zone tested for every mouse
	 * event.
	 */
	private static final int MOUSE_MARGIN = 5;
	
	int currentIndex;
	
	/**
	 * Field initializers run after the superclass constructor, so this reads the graphics
	 * configuration passed in from the explorer.
	 */
	Dimension screenSize = getGraphicsConfiguration().getBounds().getSize();
	ImageCache slideCache = new ImageCache(4, screenSize);

	final KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
	final KeyStroke f1 = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
	
	
	JThumbnailStrip thumbStrip;
	JCloseupGrid closeupGrid;
	
	JSplitPane splitPane;
	
	JMovingPanel thumbStripPanel = new JMovingPanel();
	
	
	public ReviewMode(MileNixExplorer explorer) {
		super(explorer.getGraphicsConfiguration());
		this.explorer = explorer;
		init();
	}
	
	/**
	 * This action quits the slideshow mode and restores the explorer
	 */
	public Action quitAction = new AbstractAction() {
		// helpAction calls this with a null event, so evt must not be used here.
		public void actionPerformed(ActionEvent evt) {
			// write back object selection state
			explorer.explorer.selectionModel.selectMatching(thumbStrip.listSelectedAlbumObjects());
			// Then destroy
			setVisible(false);
			// Full-screen is released before the cache and the frame are disposed.
			getGraphicsConfiguration().getDevice().setFullScreenWindow(null);
			slideCache.dispose();
			dispose();
		}
	};

	private void init() {
		slideCache.setApplyFilters(true);

		if (DEBUG_MODE) {
			setSize(1000, 800);
		} else {
			setUndecorated(true);
			setSize(screenSize);
		}
		
		((JPanel)getContentPane()).registerKeyboardAction(quitAction, "escapeAction", escape, JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Both actions are field initializers, so they are already set when the constructor calls
		// init.
		getRootPane().registerKeyboardAction(helpAction,"helpAction", f1, JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		thumbStrip = new JThumbnailStrip(this);

		thumbStrip.selectionModel.selectMatching(this.explorer.explorer.listSelectedAlbumObjects());
		// Guarantees a non-empty strip starts with at least one selected thumbnail.
		if (thumbStrip.selectionModel.getSelectionCount() == 0 && thumbStrip.getComponentCount() > 0) {
			MileNixObject first = (MileNixObject) thumbStrip.getComponent(0);
			first.setSelected(true);
		}
		final Optional<MileNixObject> jaoOpt = thumbStrip.objects().filter(jao->jao.isSelected()).findFirst();
		if (jaoOpt.isPresent()) {
			thumbStrip.selectionModel.setFocusedObject(jaoOpt.get());
			// Seeds the anchor that shift-range selection starts from.
			thumbStrip.selectionModel.lastClickedIndex = thumbStrip.selectionModel.indexOf(jaoOpt.get());
		}
		
		closeupGrid = new JCloseupGrid(this);
		
		JScrollPane thumbScroller = new JScrollPane(thumbStrip, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		thumbScroller.getHorizontalScrollBar().setUnitIncrement(20);
		thumbStrip.configureKeys(thumbScroller);
		
		thumbStripPanel.setContent(thumbScroller); 
		
		

		// Assemble the content pane, all on top of each other

		JPanel glassPanel = new JPanel(new BorderLayout());
		glassPanel.setOpaque(false);
		JLayeredPane layers = new JLayeredPane();

		getContentPane().add(layers);
		// OverlayLayout stacks the glass panel on the palette layer over the grid on the default
		// layer.
		layers.setLayout(new OverlayLayout(layers));

		
		glassPanel.add(thumbStripPanel, BorderLayout.SOUTH);
		layers.add(glassPanel, JLayeredPane.PALETTE_LAYER);
		
layers.add(closeupGrid, JLayeredPane.DEFAULT_LAYER);
                

		validate();

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});

		
	}

	/**
	 * A AWT event listener that checks if we should reveal the glass panel
	 */
	private final AWTEventListener awtEventListener = new AWTEventListener() {
		public void eventDispatched(AWTEvent e) {
			if (e instanceof MouseEvent) {
				final MouseEvent me = (MouseEvent) e;
				final Point point = SwingUtilities.convertPoint(me.getComponent(), me.getPoint(), getContentPane());
				final Rectangle hotZone = getContentPane().getBounds();
				// For 1920x1080 content, growing by -10 gives (10,10,1900,1060), and translating
				// by 5 gives a zone from (15,15) to (1915,1075).
				hotZone.grow(-MOUSE_MARGIN * 2, -MOUSE_MARGIN * 2);
				hotZone.translate(MOUSE_MARGIN, MOUSE_MARGIN);
				closeupGrid.handleGlassPanelVisibility(hotZone.contains(point));
				// Only events that report no button, and only while this window is focused, drive
				// the strip, so clicks leave it alone.
				if (isFocused() && me.getButton() == MouseEvent.NOBUTTON) {
					thumbStripPanel.handleVisibility(point);
				}
			}
		}
	};

	@Override
	public void addNotify() {
		super.addNotify();
		// Removing first keeps a repeated addNotify from registering the listener twice with the
		// global Toolkit.
		Toolkit.getDefaultToolkit().removeAWTEventListener(awtEventListener);
		Toolkit.getDefaultToolkit().addAWTEventListener(awtEventListener, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}

	@Override
	public void removeNotify() {
		// The Toolkit holds the listener globally, so it must be removed before the frame stops
		// being displayable.
		Toolkit.getDefaultToolkit().removeAWTEventListener(awtEventListener);
		super.removeNotify();
	}

	/**
	 * Set this to full screen on Mac
	 *
	 * @param b whether to show the frame
	 */
	@Override
	public void setVisible(boolean b) {
		if (Platform.isMac() && !DEBUG_MODE) {
			// Runs for either value of b, so hiding the frame also makes it the full-screen window
			// first.
			getGraphicsConfiguration().getDevice().setFullScreenWindow(this);
		}
		super.setVisible(b);
	}
	
	/**
	 * Quits review mode and opens the review help page
	 */
	public Action helpAction = new AbstractAction() {
		public void actionPerformed(ActionEvent ev) {
			// Quits review mode before opening the help page in a browser; an IOException from the
			// launcher is ignored.
			quitAction.actionPerformed(null);
			try
			{
				BrowserLauncher.openURL(MileNixSite.getInstance().getHelpUrl() + "/MileNix/Review");
			} catch (IOException e) {} 
		}
	};
		
}
