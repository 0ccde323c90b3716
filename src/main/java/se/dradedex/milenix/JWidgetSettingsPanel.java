/*
 * Shows the widgets offered by a web API as rows with checkboxes, so the user can switch each one
 * on or off for the album at the explorer's root folder. A refresh runs RefreshWorker off the
 * event thread. While unsent local changes are flagged, it returns the list cached in the root's
 * properties; otherwise it posts the sign-in id, album URL and language and parses the XML reply,
 * and its done method rebuilds the panel. Toggling a checkbox updates the shared widgets list,
 * caches it with a local-change flag and, when an album URL is known, sends it through
 * UpdateStatusWorker, which clears the flag on success. Refreshes fire when the panel becomes
 * visible, the root folder changes or sign-in changes.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import net.milenix.resty.web.RobustResty;
import us.monoid.web.XMLResource;

import org.w3c.dom.NodeList;

import se.dradedex.component.CenterLayout;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JNotification;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.util.Debug;

/**
 * UI for selecting which widgets are active.
 */
public class JWidgetSettingsPanel extends ControlPanel {

  MileNixContext context;
  /**
   * The list currently shown. It is set by RefreshWorker.done, mutated by the checkboxes and
   * posted by saveAsDefaultAction.
   */
  List<Widget> widgets;

  /**
   * Fetches the widget list in the background, then replaces the whole panel content on the event
   * thread; a SwingWorker runs only once, so refresh creates a new one each time.
   */
  private class RefreshWorker extends SwingWorker<List<Widget>, Object> {

    public RefreshWorker() {
    }

    @Override
    protected List<Widget> doInBackground() throws Exception {
      context.getFrame().progressSpinner.workStarted();
      context.getFrame().statusBar.pushText(Msg.get("ui.fetchingWidgetStatus"));

      AlbumObject root = context.getExplorer().getRootFolder();
      AlbumObjectProperties props = root.getProperties();
      if(props.containsKey("widgetsLocalChange") && props.containsKey("widgets")) {
        return (List<Widget>) props.get("widgets"); // Return content of local cache as there are unsent local changes
      }

      RobustResty r = new RobustResty();

      Map<String, String> data = new HashMap<String, String>();
      SignInManager mgr = SignInManager.getInstance();
      // The customer id is sent only when the user is signed in and widget injection is enabled,
      // so the API sees an anonymous request otherwise.
      if(mgr.isSignedIn() && context.getFrame().settingsWindow.widgetInjection.isSelected()) {
        data.put("cid", AccountManager.getCid(mgr.getUserName(), mgr.getPassword()));
      }
      if(props.containsKey("albumURL")) {
        data.put("albumUrl", Notifier.urlEncode((String) props.get("albumURL")));
      }
      data.put("lang", Config.getConfig().getInterpretedLanguage());

      XMLResource xml = r.xml(MileNixSite.getInstance().getWidgetsAPIUrl(), RobustResty.form(data));
      String scope = xml.get("/reply/widgets/@scope", String.class);
      // The scope attribute is only logged, and only in debug mode; an empty scope prints nothing.
      if(scope.length() > 0 && Config.getConfig().isDebugMode()) {
        System.out.println("Scope for Widget API reply: " + scope);
      }
      NodeList nodes = xml.get("/reply/widgets/widget", NodeList.class);

      List<Widget> widgets = Widgets.parseWidgetXML(nodes);

      // The fresh reply overwrites the cached list, so a later fetch failure in done can fall back
      // to it.
      props.put("widgets", widgets);
      // Properties are saved to disk only for a named root and only when the first widget carries
      // an active state; otherwise the list stays only in memory.
      if(root.getName().length() > 0 && widgets.size() > 0 && widgets.get(0).getActive() != null) {
        props.save(true);
      }

      return widgets;
    }

    // Shown when widget support is disabled
    Action enableWidgetSupportAction = new AbstractAction(Msg.get("ui.widgetSupport")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Turning injection on and refreshing at once makes the panel reload with the cid
        // included.
        context.getFrame().settingsWindow.widgetInjection.setSelected(true);
        refresh();
      }
    };

    @Override
    protected void done() {
      // Both the frame spinner and the panel's own spinner are stopped, matching the workStarted
      // calls in doInBackground and refresh.
      context.getFrame().progressSpinner.workDone();
      spinner.workDone();
      context.getFrame().statusBar.popText(Msg.get("ui.fetchingWidgetStatus"));
      try {
        // Clears either the initial spinner or the previous content before rebuilding.
        removeAll();
        // The sign-in warning and the disabled-support warning are independent, so both can appear
        // together above the list.
        if(!SignInManager.getInstance().isSignedIn()) {
          JPanel content = new JPanel();
          JLabel text = new JLabel(Msg.get("ui.widgetsDisabledNotSignedIn"));
          content.add(text);
          content.add(new JButton(context.getFrame().actions.signInAction));
          JWarningPanel wp = new JWarningPanel(content);
          add("p hfill", wp);
        }
        if(!context.getFrame().settingsWindow.widgetInjection.isSelected()) {
          JPanel content = new JPanel();
          JLabel text = new JLabel(Msg.get("ui.widgetSupportDisabled"));
          content.add(text);
          // Keeps the enable button in step with whether the injection checkbox itself is enabled;
          // calling the listener once with null sets the initial state.
          PropertyChangeListener enabledListener = pce -> enableWidgetSupportAction.setEnabled(context.getFrame().settingsWindow.widgetInjection.isEnabled());
          context.getFrame().settingsWindow.widgetInjection.addPropertyChangeListener(enabledListener);
          enabledListener.propertyChange(null);
          content.add(new JButton(enableWidgetSupportAction));
          JWarningPanel wp = new JWarningPanel(content);
          add("p hfill", wp);
        }

        try {
          // This assigns the outer panel's field, which the loop below iterates.
          widgets = get();
        } catch(ExecutionException ex) {
          Debug.logErr("Caught exception in reply from Widget API: " + ex.getCause().toString());
          AlbumObject root = context.getExplorer().getRootFolder();
          AlbumObjectProperties props = root.getProperties();
          List<Widget> widgets = (List<Widget>) props.get("widgets");
          // On a fetch failure the cached list is used if it has a first element; otherwise the
          // exception is rethrown to the outer handler, leaving any warnings already added.
          if(widgets == null || widgets.isEmpty() || widgets.get(0) == null) {
            throw ex;
          }
          JWidgetSettingsPanel.this.widgets = widgets;
        }
        Box widgetList = new Box(BoxLayout.Y_AXIS);
        // Puts a separator between rows, not before the first; three widgets give row, separator,
        // row, separator, row.
        boolean first = true;
        for(Widget w: widgets) {
          if(!first) {
            widgetList.add(MileNixBorders.createSeparator());
          }
          widgetList.add(new JWidgetPanel(w));
          first = false;
        }
        ControlPanel selectWidgetsPanel = new ControlPanel(Msg.get("ui.selectWidgets"));
        selectWidgetsPanel.setLayout(new BorderLayout());
        selectWidgetsPanel.add(widgetList);
        add("br hfill", selectWidgetsPanel);

        SignInManager mgr = SignInManager.getInstance();
        // Saving defaults needs a cid, so it is only enabled when signed in with injection on.
        saveAsDefaultAction.setEnabled(mgr.isSignedIn() && context.getFrame().settingsWindow.widgetInjection.isSelected());
        add("p", new JLinkLabel(MileNixSite.getInstance().getWidgetsUrl(), Msg.get("ui.moreAboutWidgets")));

        add("hfill", Box.createHorizontalGlue());
        add(new JButton(saveAsDefaultAction));
      } catch(InterruptedException ex) {
        throw new RuntimeException(ex);
      } catch(ExecutionException ex) {
        // Network errors show as an inline warning; any other cause opens an error dialog.
        if(ex.getCause() instanceof IOException) {
          add("p hfill", new JWarningPanel(new JLabel(Msg.get("ui.fetchingWidgetStatusError") + ": " + ex.getCause().toString())));
        } else {
          Debug.showErrorDialog(context.getFrame(), ex.getCause());
        }
      }
      validate();
      repaint();
    }

  }

  /**
   * Posts active states for one or more widgets. When albumRoot is null no album URL is sent and
   * no local properties are touched.
   */
  class UpdateStatusWorker extends SwingWorker<List<Widget>, Object> {

    private AlbumObjectProperties props;
    private List<Widget> widgets;

    public UpdateStatusWorker(AlbumObject albumRoot, List<Widget> widgets) {
      init(albumRoot, widgets);
    }

    /**
     * Wraps a single toggled widget so only its state is posted.
     */
    public UpdateStatusWorker(AlbumObject albumRoot, Widget widget) {
      widgets = new ArrayList<Widget>();
      widgets.add(widget);
      init(albumRoot, widgets);
    }

    private void init(AlbumObject albumRoot, List<Widget> widgets) {
      if(albumRoot != null) {
        props = albumRoot.getProperties();
      }
      this.widgets = widgets;
    }

    @Override
    protected List<Widget> doInBackground() throws Exception {
      context.getFrame().progressSpinner.workStarted();
      context.getFrame().statusBar.pushText(Msg.get("ui.updating"));

      RobustResty r = new RobustResty();

      Map<String, String> data = new HashMap<String, String>();
      SignInManager mgr = SignInManager.getInstance();
      // Unlike RefreshWorker, the cid is sent whenever the user is signed in, regardless of the
      // injection setting.
      if(mgr.isSignedIn()) {
        data.put("cid", AccountManager.getCid(mgr.getUserName(), mgr.getPassword()));
      }
      if(props != null && props.containsKey("albumURL")) {
        data.put("albumUrl", Notifier.urlEncode((String) props.get("albumURL")));
      }
      // Widgets without an active state are left out of the form.
      for(Widget widget: widgets) {
        // Each widget with an active state is posted as "widget.<id>", e.g. "widget.7" = "true".
        if(widget.getActive() != null) {
          data.put("widget." + widget.getId(), Boolean.toString(widget.getActive()));
        }
      }
      data.put("lang", Config.getConfig().getInterpretedLanguage());
      XMLResource xml = r.xml(MileNixSite.getInstance().getWidgetsAPIUrl(), RobustResty.form(data));

      // A non-empty errorCode leaves the local-change flag in place, so the next refresh keeps
      // serving the cached list.
      String errorCode = xml.get("/reply/errorCode", String.class);
      if(errorCode.length() > 0) {
        Debug.logErr("Caught exception in reply from Widget API: " + errorCode);
        if(props != null) {
          showLocalChangeHint();
        }
      } else {
        // On success the flag is removed and saved, so the next refresh fetches from the API
        // again.
        if(props != null) {
          props.remove("widgetsLocalChange");
          props.save(true);
          showPublicChangeHint((String) props.get("albumURL"));
        }
      }

      // The reply's widget list is parsed and returned, but done ignores the result.
      NodeList nodes = xml.get("/reply/widgets/widget", NodeList.class);

      return Widgets.parseWidgetXML(nodes);
    }

    @Override
    protected void done() {
      context.getFrame().progressSpinner.workDone();
      context.getFrame().statusBar.popText(Msg.get("ui.updating"));
      // get is called only to surface exceptions from doInBackground as an error dialog.
      try {
        get();
      } catch(InterruptedException ex) {
        throw new RuntimeException(ex);
      } catch(ExecutionException ex) {
        Debug.showErrorDialog(context.getFrame(), ex.getCause());
      }
    }

  }

  RefreshWorker refreshWorker = new RefreshWorker();
  private JProgressSpinner spinner = new JProgressSpinner(28);
  /**
   * Posts the whole current list with a null root, so the album URL and local cache are not
   * involved.
   */
  Action saveAsDefaultAction = new AbstractAction(Msg.get("ui.saveAsDefaultMenu")) {
    @Override
    public void actionPerformed(ActionEvent e) {
      new UpdateStatusWorker(null, widgets).execute();
    }
  };

  public JWidgetSettingsPanel(MileNixContext context) {
    this.context = context;
    init();
  }

  private void init() {

    // Each of the three triggers refreshes only while the panel is showing, so hidden panels don't
    // call the API.
    context.getFrame().addPropertyChangeListener("rootFolder", evt -> {
      if(isShowing()) {
        refresh();
      }
    });

    // Reacts only when the showing state changes and the panel is now visible, not on other
    // hierarchy events.
    addHierarchyListener(e -> {
      if(((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0L) && isShowing()) {
        refresh();
      }
    });

    // Refresh when the user signs in or out
    SignInManager.getInstance().addPropertyChangeListener("signIn", evt -> {
      if(isShowing()) {
        refresh();
      }
    });
  }

  private void refresh() {
    // A finished worker cannot run again, so a new one replaces it.
    if(refreshWorker.isDone()) {
      refreshWorker = new RefreshWorker();
    }
    // A refresh already in progress is not duplicated; the request is simply dropped.
    if(refreshWorker.getState() == SwingWorker.StateValue.STARTED) {
      return;
    }
    // The spinner is added only when the panel is empty, on the first load; later refreshes keep
    // the old content until done replaces it.
    if(getComponentCount() == 0) {
      JPanel spinnerPanel = new JPanel(new CenterLayout());
      spinnerPanel.add(spinner);
      add("hfill vfill", spinnerPanel);
      validate();
      spinner.workStarted();
    }
    refreshWorker.execute();
  }

  /**
   * One row: bold name with icon on the left, description below, and a checkbox on the right only
   * when the widget has an active state.
   */
  private class JWidgetPanel extends JPanel {

    private Widget widget;
    JLabel name;
    JLabel description;
    JCheckBox active;

    public JWidgetPanel(Widget w) {
      super(new BorderLayout(12, 12));
      this.widget = w;
      setOpaque(false);
      try {
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        name = new JLabel(w.getName());
        name.setIcon(new ImageIcon(new URL(w.getIcon())));
        Font f = name.getFont();
        // The name is drawn bold and three points larger than the default label font.
        name.setFont(f.deriveFont(Font.BOLD, f.getSize() + 3));

        description = new JLabel(w.getDescription());

        add(name, BorderLayout.BEFORE_LINE_BEGINS);
        add(description, BorderLayout.AFTER_LAST_LINE);

        if(w.getActive() != null) {
          active = new JCheckBox();
          active.setSelected(w.getActive());
          active.addActionListener(e -> {
            widget.setActive(active.isSelected());

            // The whole shared list is cached with a timestamp flag, which makes RefreshWorker
            // return this cache instead of calling the API.
            AlbumObject root = context.getExplorer().getRootFolder();
            AlbumObjectProperties props = root.getProperties();
            props.put("widgets", widgets);
            props.put("widgetsLocalChange", new Date());

            // Storing to disk is skipped for a root with an empty name; the change then lives only
            // in memory.
            if(root.getName().length() > 0) {
              try {
                props.store(true);
              } catch(FileNotFoundException ex) {
                Debug.showFriendlyErrorDialog(JWidgetSettingsPanel.this, ex);
              }
            }
            // The change is sent only when an album URL is known and the root is named; otherwise
            // the user is told it was saved locally.
            if(props.containsKey("albumURL") && root.getName().length() > 0) {
              new UpdateStatusWorker(root, widget).execute();
            } else {
              showLocalChangeHint();
            }
          });
          add(active, BorderLayout.AFTER_LINE_ENDS);
        }
      } catch(MalformedURLException ex) {
        throw new RuntimeException(ex);
      }
    }

  }

  /**
   * Builds a local-only notice; it is skipped when an equal notification is already active, so
   * repeated toggles don't stack.
   */
  private void showLocalChangeHint() {
    JNotification tip = new JNotification(Msg.get("ui.widgetsUpdatedLocally"), JNotification.Type.TIP);
    tip.setPriority(JNotification.Priority.HIGH);
    tip.setExpiration(6);
    if(!tip.equals(context.getFrame().notificationManager.getActiveNotification())) {
      context.getFrame().showNotification(tip);
    }
  }

  /**
   * Like showLocalChangeHint but names the album URL and uses an expiration of 10 instead of 6.
   */
  private void showPublicChangeHint(String albumUrl) {
    JNotification tip = new JNotification(Msg.get("ui.widgetsUpdated", albumUrl), JNotification.Type.TIP);
    tip.setPriority(JNotification.Priority.HIGH);
    tip.setExpiration(10);
    if(!tip.equals(context.getFrame().notificationManager.getActiveNotification())) {
      context.getFrame().showNotification(tip);
    }
  }

}
