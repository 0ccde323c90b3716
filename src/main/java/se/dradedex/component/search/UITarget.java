/*
 * Indexes a Swing component tree as search targets and navigates back to them. The Provider walks
 * down from a root container, using ContainerHandler strategies to step into button-bar panes,
 * tabbed panes, collapsible panels, scroll panes, panels and windows. Along the way it builds a
 * path from tab, border and window titles, and buttons and labels with text become targets named
 * by that path plus their text. Each target keeps the chain of containers leading to it. Opening a
 * target replays that chain through the handlers on the event thread, so each enclosing window,
 * tab or panel reveals the next step, and then focuses and animates the component.
 */
package se.dradedex.component.search;

import java.awt.AWTException;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.buttonbar.JButtonBarPane;
import se.dradedex.util.IO;
import se.dradedex.util.StringUtil;

public class UITarget implements Target {

  /**
   * Strategy for one container type: iterate reports each child together with a title for the
   * path, and show makes a given child visible inside the container.
   */
  private interface ContainerHandler {
    
    Class getHandledClass();
    void iterate(Container c, BiConsumer<Component, String> childHandler);
    void show(Container c, Component child);
  }
  
  private static class ButtonBarPaneHandler implements ContainerHandler {

    @Override
    public Class getHandledClass() {
      return JButtonBarPane.class;
    }

    @Override
    public void iterate(Container c, BiConsumer<Component, String> childHandler) {
      JButtonBarPane bar = (JButtonBarPane) c;
      for (int i = 0; i < bar.getTabHolder().getComponentCount(); i++) {
        // Tab-holder children and button-bar buttons are paired by index, and the button text
        // becomes the child's title.
        childHandler.accept(bar.getTabHolder().getComponent(i), ((AbstractButton) bar.getButtonBar().getComponent(i)).getText());
      }
    }

    @Override
    public void show(Container c, Component child) {
      JButtonBarPane bar = (JButtonBarPane) c;
      // Only named children are passed to the bar's show.
      if (child.getName() != null) {
        bar.show(child);
      }
    }
    
  }

  private static class PanelHandler implements ContainerHandler {

    @Override
    public Class getHandledClass() {
      return JPanel.class;
    }

    @Override
    public void iterate(Container c, BiConsumer<Component, String> childHandler) {
      Component[] comps = c.getComponents();
      for (int i = 0; i < comps.length; i++) {
        // Every child gets the panel border's title, or null when no titled border exists; a null
        // title leaves the path unchanged.
        childHandler.accept(comps[i], getTitle(((JPanel) c).getBorder()));
      }
    }

    /**
     * Plain panels have nothing to switch, so showing does nothing.
     */
    @Override
    public void show(Container c, Component child) {
    }

  }

  private static class WindowHandler implements ContainerHandler {

    @Override
    public Class getHandledClass() {
      return Window.class;
    }

    @Override
    public void iterate(Container c, BiConsumer<Component, String> childHandler) {
      // Only JFrame and JDialog content panes are walked; other windows report no children.
      if (c instanceof JFrame) {
        JFrame win = (JFrame) c;
        childHandler.accept(win.getContentPane(), win.getTitle());
      } else if (c instanceof JDialog) {
        JDialog win = (JDialog) c;
        childHandler.accept(win.getContentPane(), win.getTitle());
      }

    }

    @Override
    public void show(Container c, Component child) {
      if (c instanceof Window) {
        // A hidden window is packed and shown, and a visible one is brought to the front.
        if (!c.isVisible()) 
        {
          ((Window) c).pack();
          c.setVisible(true);
        } else {
          ((Window) c).toFront();
        }
      }
    }
  }

  private static class ScrollPaneHandler implements ContainerHandler {

    @Override
    public Class getHandledClass() {
      return JScrollPane.class;
    }

    @Override
    public void iterate(Container c, BiConsumer<Component, String> childHandler) {
      JScrollPane scrollPane = (JScrollPane) c;
      // Only the viewport's view is walked, titled by the scroll pane's border.
      childHandler.accept(scrollPane.getViewport().getView(), getTitle(scrollPane.getBorder()));
    }

    @Override
    public void show(Container c, Component child) {
    }

  }

  private static class TabbedPaneHandler implements ContainerHandler {

    @Override
    public Class getHandledClass() {
      return JTabbedPane.class;
    }

    @Override
    public void iterate(Container c, BiConsumer<Component, String> childHandler) {
      JTabbedPane tp = (JTabbedPane) c;
      for (int i = 0; i < tp.getTabCount(); i++) {
        childHandler.accept(tp.getComponentAt(i), tp.getTitleAt(i));
      }
    }

    @Override
    public void show(Container c, Component child) {
      JTabbedPane tp = (JTabbedPane) c;
      // Selects the tab that holds the next breadcrumb.
      tp.setSelectedComponent(child);
    }
  }

  private static class CollapsiblePanelHandler implements ContainerHandler {

    @Override
    public Class getHandledClass() {
      return JCollapsiblePanel.class;
    }

    @Override
    public void iterate(Container c, BiConsumer<Component, String> childHandler) {
      JCollapsiblePanel panel = (JCollapsiblePanel) c;
      childHandler.accept(panel.getContentPanel(), panel.getTitle());
    }

    @Override
    public void show(Container c, Component child) {
      JCollapsiblePanel panel = (JCollapsiblePanel) c;
      // Expands the panel so that its content can be seen.
      panel.setExpanded(true);
    }
  }

  /**
   * Returns the first handler in containerHandlers whose class is a supertype of the component's
   * class. List order therefore decides which handler wins: the specific handlers come before
   * PanelHandler and WindowHandler, so a subclass with its own handler is matched by that handler
   * first. Returns null when no handler fits.
   */
  private static ContainerHandler findHandlerFor(Component comp) {
    for (ContainerHandler handler : containerHandlers) {
      if (handler.getHandledClass().isAssignableFrom(comp.getClass())) {
        return handler;
      }
    }
    return null;
  }
  
  /**
   * Label or button texts that are only one of these units are not indexed. For example, "px" is
   * skipped, while "Width" is kept.
   */
  private static final Set<String> units = new HashSet<String>() {
    {
      add("%");
      add("px");
      add("em");
      add("ms");
      add("s");
    }
  };

  private static final List<ContainerHandler> containerHandlers = new ArrayList<>();

  static {
    containerHandlers.add(new UITarget.ButtonBarPaneHandler());
    containerHandlers.add(new UITarget.TabbedPaneHandler());
    containerHandlers.add(new UITarget.CollapsiblePanelHandler());
    containerHandlers.add(new UITarget.ScrollPaneHandler());
    containerHandlers.add(new UITarget.PanelHandler());
    containerHandlers.add(new UITarget.WindowHandler());
  }

  private final JComponent comp;
  private final String path;
  /**
   * Containers from the walk's root down to the visited component; open uses each consecutive
   * pair.
   */
  private final List<Component> breadcrumbs;

  public static class Provider implements TargetProvider {

    private Container root;
    private List<Target> allTargets;
    private Set<String> uniquePaths;

    public Provider(Container root) {
      this.root = root;
    }

    @Override
    public Stream<Target> getTargets() {
      // The collections are fresh on every call, so each search reflects the current component
      // state; the whole tree is walked before the stream is returned.
      allTargets = new ArrayList<>();
      uniquePaths = new HashSet<>();
      initTargets(new ArrayList<>(), root, "");
      return allTargets.stream();
    }

    /**
     * The first target with a given path wins, and later targets with the same path are dropped.
     */
    private void addUniqueTarget(UITarget target) {
      if (!uniquePaths.contains(target.path)) {
        allTargets.add(target);
        uniquePaths.add(target.path);
      }
    }

    private void initTargets(List<Component> breadcrumbs, Container parent, String path) {
      // Copying keeps each branch's breadcrumbs separate from those of its siblings.
      List<Component> bc = new ArrayList<>(breadcrumbs);
      bc.add(parent);
      
      if (parent instanceof JComponent) {
        Container grandParent = parent.getParent();
        // A visible JComponent becomes a target under the current path, so a tab or titled panel
        // can be found by its title. A hidden one is still entered when it may only be a hidden
        // tab, card or collapsed content, since opening can reveal it.
        if (parent.isVisible() || grandParent instanceof JCollapsiblePanel || grandParent instanceof JTabbedPane || grandParent.getLayout() instanceof CardLayout) {
          addUniqueTarget(new UITarget((JComponent) parent, path, bc));
        } else {
          return; // Do not search inside invisible ui components
        }
      }

      ContainerHandler handler = findHandlerFor(parent);
      if (handler != null) {
        handler.iterate(parent, (child, title) -> {
          // For example, path "Settings" and a child titled "Display" give "Settings - Display",
          // an empty path gives just "Display", and a null title keeps "Settings".
          initTargets(bc, (Container) child, title != null ? (((path.length() > 0) ? path + " - " : "") + StringUtil.stripTags(title).trim()) : path);
        });
      } else {
        String text = null;
        if (parent instanceof AbstractButton) {
          text = ((AbstractButton) parent).getText();
        } else if (parent instanceof JLabel) {
          text = ((JLabel) parent).getText();
        } else if (parent instanceof JComboBox || parent instanceof JSpinner) {
          // Combo boxes and spinners are not walked into, so their inner parts never become
          // targets.
          return; // Do not search inside
        }

        if (text != null && text.length() > 0) {
          text = StringUtil.limit(StringUtil.stripTags(text).trim(), 40);
          // Text is cut to 40 characters first. A bare unit such as "ms" is then dropped, while
          // "Delay" or "1000" is kept because it is longer than 3 characters.
          if (text.length() > 0 && (text.length() > 3 || !units.contains(text))) {
            String finalPath = ((path.length() > 0) ? path + " - " : "") + text;
            if (parent instanceof JLabel && ((JLabel) parent).getLabelFor() != null) {
              // A label tied to another component through labelFor yields a target for that
              // component, named by the label's text.
              parent = (Container) ((JLabel) parent).getLabelFor();
            }
            addUniqueTarget(new UITarget((JComponent) parent, finalPath, bc));
          }
        } else {
          // Components without text are walked child by child under the same path.
          for (Component comp : parent.getComponents()) {
            initTargets(bc, (Container) comp, path);
          }
        }
      }
    }

  }

  /**
   * Carries the loop index into the deferred runnable, so each queued step knows its own
   * breadcrumb pair.
   */
  private static abstract class IndexedRunnable implements Runnable {

    protected int index;

    public IndexedRunnable(int index) {
      this.index = index;
    }

  }

  public UITarget(JComponent comp, String path, List<Component> breadcrumbs) {
    this.comp = comp;
    this.path = path;
    this.breadcrumbs = breadcrumbs;
  }

  /**
   * Builds breadcrumbs by climbing parents from the component up to the top, so open can reveal
   * it; the path is empty, so open prints nothing.
   */
  public UITarget(JComponent comp) {
    this.comp = comp;
    this.path = "";
    LinkedList<Component> bc = new LinkedList<>();
    for (Component c = comp; c != null; c = c.getParent()) {
      bc.addFirst(c);
    }
    this.breadcrumbs = bc;
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public String toString() {
    return getPath();
  }

  @Override
  public void open(InputEvent ie) {
    // A null event counts as no modifiers.
    open((ie != null) ? ie.getModifiersEx() : 0);
  }

  public void open(int modifiersEx) {
    if (toString().length() > 0) {
      System.out.println("Navigate to: " + toString());
    }
    // Each container is paired with the next breadcrumb and handed to its handler on the event
    // thread in root-to-leaf order, so a window is shown before its tab is selected. The last
    // breadcrumb has no next step and is not handled.
    for (int i = 0; i < breadcrumbs.size() - 1; i++) {
      ContainerHandler handler = findHandlerFor(breadcrumbs.get(i));
      if (handler != null) {
        IndexedRunnable ir = new IndexedRunnable(i) {
          @Override
          public void run() {
            handler.show((Container) breadcrumbs.get(index), breadcrumbs.get(index + 1));
          }
        };
        SwingUtilities.invokeLater(ir);
      }
    }
    // Focus and animation are requested right away, before the queued show steps run.
    comp.requestFocusInWindow();
    SearchSupport.animate(comp);
    // With Shift or Alt held, a background thread waits 1 s and then captures the window's screen
    // area to a PNG in the folder named by the desktop.path property, named after the web-safe
    // form of the path.
    if ((modifiersEx & (InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) != 0) {
      new Thread(() -> {
        try {
          Thread.sleep(1000);
          if (System.getProperty("desktop.path") != null) {
            File desktop = new File(System.getProperty("desktop.path"));
            if (desktop.exists()) {
              Window win = SwingUtilities.getWindowAncestor(comp);
              Rectangle screenRect = win.getBounds();
              BufferedImage capture = new Robot().createScreenCapture(screenRect);
              try {
                ImageIO.write(capture, "png", new File(desktop, IO.webSafe(path) + ".png"));
              } catch (IOException ex) {
                // If writing to that folder fails, the capture goes to milenix-screenshot.png in
                // the working directory.
                ImageIO.write(capture, "png", new File("milenix-screenshot.png"));
              }
            }
          }
        } catch (AWTException | IOException | InterruptedException ex) {
          Logger.getLogger(UITarget.class.getName()).log(Level.SEVERE, null, ex);
        }
      }).start();
    }
  }

  /**
   * Returns a TitledBorder's title, and for a CompoundBorder searches the inside border before the
   * outside one; any other border, including null, gives null.
   */
  private static String getTitle(Border border) {
    if (border instanceof TitledBorder) {
      return ((TitledBorder) border).getTitle();
    } else if (border instanceof CompoundBorder) {
      String title = getTitle(((CompoundBorder) border).getInsideBorder());
      if (title == null) {
        title = getTitle(((CompoundBorder) border).getOutsideBorder());
      }
      return title;
    } else {
      return null;
    }
  }

}
