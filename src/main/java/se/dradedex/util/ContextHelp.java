/*
 * Shows context-sensitive help for Swing windows. Components carry a help page name and share one
 * hierarchy listener. As they are shown or hidden, the listener records them in the
 * WindowHelpContext that getContext keeps for their window. Each context picks the most deeply
 * nested showing component as the current page, and shows its help button only while a page
 * exists. F1, the Help key and the button all run one action, which passes that page to open for
 * the system browser.
 */
package se.dradedex.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import se.dradedex.component.JPlainButton;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixSite;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.annotations.Text;

/**
 * Manages context sensitive help.
 * 
 * <p>
 * Use {@link #getInstance()} to get a default instance of this class.</p>
 * <p>
 * Use one of the add(Tree) methods to add components for context sensitive help.
 */
public class ContextHelp {

    /**
     * Picks where installHelpButton places the button: the TOP or BOTTOM half chooses the north or
     * south edge of the glass pane, and the LEFT or RIGHT half chooses its west or east end.
     */
    public enum Corner {

        TOP_RIGHT,
        BOTTOM_RIGHT,
        BOTTOM_LEFT,
        TOP_LEFT,
    }

    /**
     * Help state for one window, stored on its root pane by getContext, so each window has exactly
     * one context.
     */
    public class WindowHelpContext {

        /**
         * Action-map key shared by the F1 and Help key bindings, so both keys reach helpAction.
         */
        private static final String CONTEXT_HELP_KEY = "contextHelpKey";

        private Window window;
        /**
         * Tagged components of this window that are currently showing; only the listener's show
         * and hide calls change it.
         */
        private final Set<JComponent> visibleComponents = new HashSet<JComponent>();
        
        @Text("ui.helpMenu")
        private final Action helpAction = new AbstractAction() {

            {
                putValue(Action.SMALL_ICON, Icons.small("help"));
                putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                String path = getHelpPath();
                // Null when no tagged component is showing or the deepest one has no page, so the
                // key press then does nothing.
                if (path != null) {
                    open(path);
                }
            }
        };
        private final JButton helpButton = new JPlainButton(helpAction, false, 2);

        public WindowHelpContext(Window window) {
            // Only these two types are accepted because getRootPane below casts to one of them;
            // any other window is rejected, even one that has a root pane.
            if (!(window instanceof JFrame) && !(window instanceof JDialog)) {
                throw new IllegalArgumentException("window must be either a JFrame or JDialog instance");
            }
            this.window = window;

            // Stays hidden until visibilityChanged finds a page.
            helpButton.setVisible(false);
            Msg.maintainTranslated(this);
            // add key bindings
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), CONTEXT_HELP_KEY);
            // WHEN_IN_FOCUSED_WINDOW makes both keys work wherever focus is inside this window,
            // not only on the root pane.
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_HELP, 0), CONTEXT_HELP_KEY);
            getRootPane().getActionMap().put(CONTEXT_HELP_KEY, helpAction);
        }

        public JButton getHelpButton() {
            return helpButton;
        }

        public Action getHelpAction() {
            return helpAction;
        }

        private void installHelpButton(Corner corner, int margin) {
            // The cast relies on the glass pane being the JPanel that JRootPane creates by
            // default; removeAll drops what the glass pane held before, so a second call relocates
            // the button.
            JPanel panel = (JPanel) getRootPane().getGlassPane();
            panel.removeAll();
            panel.setLayout(new BorderLayout());

            int yMargin = 0;

            // When window decorations are used on Windows, the glass pane will overlap the title bar, so we
            // add some margin on top.
            if (Platform.isWindows() && Boolean.TRUE.equals(UIManager.get("TitlePane.useWindowDecorations"))) {
                Dimension dim = (Dimension) UIManager.get("TitlePane.buttonSize");
                // Example: margin 5 and a title button height of 30 give a top inset of 35; when
                // the UI defaults have no size, 30 is assumed.
                yMargin = dim != null ? dim.height : 30;
            }
            panel.setBorder(BorderFactory.createEmptyBorder(yMargin + margin, margin, margin, margin));

            // A transparent strip spans the chosen edge so the button can sit at its west or east
            // end without painting over the window.
            JPanel inner = new JPanel(new BorderLayout());
            inner.setOpaque(false);

            switch (corner) {
                case TOP_LEFT:
                case TOP_RIGHT:
                    panel.add(inner, BorderLayout.NORTH);
                    break;
                default:
                    panel.add(inner, BorderLayout.SOUTH);
            }

            switch (corner) {
                case TOP_LEFT:
                case BOTTOM_LEFT:
                    inner.add(helpButton, BorderLayout.WEST);
                    break;
                default:
                    inner.add(helpButton, BorderLayout.EAST);
            }

            panel.validate();
            // A glass pane is hidden by default, so without this the button would never appear.
            panel.setVisible(true);
        }

        private JRootPane getRootPane() {
            if (window instanceof JFrame) {
                return ((JFrame) window).getRootPane();
            } else {
                return ((JDialog) window).getRootPane();
            }
        }

        private void componentVisible(JComponent comp) {
            visibleComponents.add(comp);
            // Every add or remove re-evaluates the button, so its visibility follows the set.
            visibilityChanged();
        }

        private void componentHidden(JComponent comp) {
            visibleComponents.remove(comp);
            visibilityChanged();
        }

        private void visibilityChanged() {
            helpButton.setVisible(getHelpPath() != null);
        }

        /**
         * Returns the page of the showing component with the most ancestors, so a tagged panel
         * inside another tagged panel wins. The strict comparison keeps the first of equally deep
         * components in HashSet order, which is not fixed. The result is null when nothing is
         * showing.
         */
        public String getHelpPath() {
            JComponent deepest = null;
            int deepestLevel = 0;

            for (JComponent c : visibleComponents) {
                int level = levelOf(c);
                if (deepest == null) {
                    deepest = c;
                    deepestLevel = level;
                    continue;
                }

                if (level > deepestLevel) {
                    deepest = c;
                    deepestLevel = level;
                }
            }
            return deepest != null ? getHelpPageFor(deepest) : null;
        }

        @Override
        public int hashCode() {
            // Hash and equality depend on the window alone, matching the one-context-per-root-pane
            // rule in getContext.
            return window.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final WindowHelpContext other = (WindowHelpContext) obj;
            if (this.window != other.window && (this.window == null || !this.window.equals(other.window))) {
                return false;
            }
            return true;
        }
    }

    /**
     * Counts ancestors up to the top-level container, which is level 0. A component added straight
     * to a JFrame's content pane is at level 4: frame, root pane, layered pane, content pane,
     * component.
     */
    private static int levelOf(final Component comp) {
        if (comp.getParent() == null) {
            return 0;
        }
        return 1 + levelOf(comp.getParent());
    }

    /**
     * Client property key under which each component's help page name is stored.
     */
    public static final String HELP_PAGE = "helpPage";

    private static ContextHelp theInstance;

    /**
     * Shared by all registered components and reacts only to SHOWING_CHANGED. Components outside
     * any window are ignored. The JComponent cast holds because add and addTree attach the
     * listener only to JComponents.
     */
    private final HierarchyListener listener = e -> {
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
            Window window = SwingUtilities.windowForComponent(e.getComponent());
            if (window != null) {
                if (e.getComponent().isShowing()) {
                    getContext(window).componentVisible((JComponent) e.getComponent());
                } else {
                    getContext(window).componentHidden((JComponent) e.getComponent());
                }
            }
        }
    };

    protected ContextHelp() {
    }

    /**
     * Created lazily on first use; setInstance can replace it, for example with a subclass
     * overriding the protected open.
     */
    public static ContextHelp getInstance() {
        if (theInstance == null) {
            theInstance = new ContextHelp();
        }
        return theInstance;
    }

    public static void setInstance(ContextHelp instance) {
        theInstance = instance;
    }

    /**
     * A page name is resolved under the site's help URL. For example, "a.html" becomes helpUrl +
     * "/mileNix/a.html". Anything containing ':' is taken as a complete URI. Only IOException is
     * shown in a dialog; a malformed URI makes URI.create throw.
     */
    protected void open(String helpPage) {
        try {
            String fullPath = MileNixSite.getInstance().getHelpUrl() + "/mileNix/" + helpPage;
            // never mind the full path, any URI will do
            if (helpPage.indexOf(':') != -1) {
                fullPath = helpPage;
            }
            Desktop.getDesktop().browse(URI.create(fullPath));
            Tracer.getInstance().trace("context help", fullPath);
        } catch (IOException ex) {
            Debug.showFriendlyErrorDialog(null, ex);
        }
    }

    /**
     * Removing before adding keeps one listener per component when add is repeated with a new
     * page. A component that is already showing is recorded only at its next show or hide change.
     */
    public void add(JComponent comp, String helpPage) {
        comp.putClientProperty(HELP_PAGE, helpPage);
        comp.removeHierarchyListener(listener);
        comp.addHierarchyListener(listener);
    }

    /**
     * Holds the tree lock so children cannot be added or removed during the walk.
     */
    public void addTree(JComponent container) {
        synchronized (container.getTreeLock()) {
            addTree(container, container.getComponents());
        }
    }

    private void addTree(JComponent container, Component[] components) {
        // Only JPanels that already carry a help page get the listener; the walk sets no pages
        // itself. It still descends into every JComponent child, tagged or not.
        if (container instanceof JPanel) {
            if (getHelpPageFor(container) != null) {
                container.removeHierarchyListener(listener);
                container.addHierarchyListener(listener);
            }
        }

        for (Component comp : components) {
            if (comp instanceof JComponent) {
                JComponent child = (JComponent) comp;
                addTree(child, child.getComponents());
            }
        }
    }

    private static String getHelpPageFor(JComponent comp) {
        return (String) comp.getClientProperty(HELP_PAGE);
    }

    /**
     * Stops tracking later show and hide changes for this component and clears its page.
     */
    public void remove(JComponent comp) {
        comp.removeHierarchyListener(listener);
        comp.putClientProperty(HELP_PAGE, null);
    }

    public void installHelpButton(final JFrame frame, Corner corner) {
        // Default margin of 5 pixels on each side.
        installHelpButton(frame, corner, 5);
    }

    public void installHelpButton(JFrame frame, Corner corner, int margin) {
        getContext(frame).installHelpButton(corner, margin);
    }

    public void installHelpButton(final JDialog dialog, Corner corner) {
        installHelpButton(dialog, corner, 5);
    }

    public void installHelpButton(final JDialog dialog, Corner corner, int margin) {
        getContext(dialog).installHelpButton(corner, margin);
    }

    public WindowHelpContext getContext(Window window) {
        // Kept on the root pane so the context lives exactly as long as its window.
        JRootPane rootPane = window instanceof RootPaneContainer ? ((RootPaneContainer) window).getRootPane() : null;
        WindowHelpContext ctx = rootPane != null ? (WindowHelpContext) rootPane.getClientProperty(WindowHelpContext.class) : null;
        if (ctx == null) {
            ctx = new WindowHelpContext(window);
            // Stored with the class object as key, so later calls for the same window return this
            // context and its visible set.
            ctx.getRootPane().putClientProperty(WindowHelpContext.class, ctx);
        }
        return ctx;
    }
}
