/*
 * Runs a search popup on a text field. Each time the field gains focus, a background thread
 * collects targets from the registered providers into a shared list, and the popup is shown 200 ms
 * later and refreshed as targets arrive. Filtering keeps targets whose lower-cased path contains
 * every space-separated token of the query. The targets list is shared by the indexer thread and
 * the event thread and is guarded by synchronizing on it.
 */
package se.dradedex.component.search;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import se.dradedex.component.JWorkFlow;
import se.dradedex.component.JWorkFlowStep;
import se.dradedex.component.MenuBasedAutoCompleter;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.Msg;

public class SearchSupport extends MenuBasedAutoCompleter<Target> {

  /**
   * UITarget calls this to highlight the component it navigated to, with one animated step that
   * does not repeat.
   */
  static void animate(JComponent comp) {
    JWorkFlow workFlow = new JWorkFlow(comp);
    workFlow.addStep(new JWorkFlowStep(0, comp));
    workFlow.install(SwingUtilities.getWindowAncestor(comp));
    workFlow.setRepeat(false);
    workFlow.setAnimate(true);
  }
  /**
   * Providers are queried in list order, and addTargets reads index 0 first, so the list must not
   * be empty when the field gains focus.
   */
  private List<TargetProvider> providers = new ArrayList<>();
  private final List<Target> targets = new ArrayList<>();
  /**
   * Counts the targets seen by the current indexing run; each run replaces it with a new counter.
   */
  private AtomicLong counter;
  Thread targetAdder;

  public SearchSupport(JTextComponent textComp, TargetProvider... providers) {
    super(textComp);

    this.providers.addAll(Arrays.asList(providers));

    textComp.addFocusListener(new FocusAdapter() {

      @Override
      public void focusGained(FocusEvent e) {
        // Selecting all text lets typing replace the previous query.
        textComp.selectAll();
        addTargets();
        // The popup is shown on the event thread after 200 ms, giving the indexer time to add the
        // first targets.
        MileNixUtilities.schedule(() -> {
          SwingUtilities.invokeLater(() -> showPopup());
        }, 200, TimeUnit.MILLISECONDS);
      }

      @Override
      public void focusLost(FocusEvent e) {
        // Losing focus drops all targets; on Java 9 and later, the indexer also stops taking new
        // ones once the field loses focus.
        synchronized (targets) {
          targets.clear();
        }
      }
    });
  }

  public void addProvider(TargetProvider provider) {
    providers.add(provider);
  }

  public void removeProvider(TargetProvider provider) {
    providers.remove(provider);
  }

  public List<TargetProvider> getProviders() {
    return providers;
  }

  public void setProviders(List<TargetProvider> providers) {
    this.providers = providers;
  }

  private void addTargets() {
    MileNixFrame window = MileNixContext.getInstance().getFrame();
    targetAdder = new Thread(() -> {
      Stream<Target> targetStream = providers.get(0).getTargets();
      for (int i = 1; i < providers.size(); i++) {
        targetStream = Stream.concat(targetStream, providers.get(i).getTargets());
      }
      counter = new AtomicLong(0);

      // On Java 8 the property reads "1.8" and parses to 1.8, so takeWhile is skipped; on Java 11
      // it reads "11" and parses to 11.
      float javaSpec = Float.parseFloat(System.getProperty("java.specification.version"));
      if (javaSpec >= 9.0f) {
        // The stream ends at the first element reached after the field is hidden or unfocused,
        // which stops indexing early.
        targetStream = targetStream.takeWhile(t -> textComp.isShowing() && textComp.hasFocus());
      }

      synchronized (targets) {
        targets.clear();
      }
      AtomicLong lastTime = new AtomicLong(System.currentTimeMillis());
      try {
        window.progressSpinner.workStarted();
        targetStream.
                peek(t -> {
                  // Every 1000th target updates the status bar with the running count, for example
                  // at 1000 and 2000.
                  if (counter.incrementAndGet() % 1000 == 0) {
                    window.statusBar.setText(Msg.get("search.indexing", counter));
                  }
                  // At most about once a second the popup is refreshed: it is fully reshown while
                  // fewer than 5 rows are visible, and otherwise only its data is refiltered.
                  if (System.currentTimeMillis() - lastTime.get() > 1000) {
                    if (list.getVisibleRowCount() < 5) {
                      SwingUtilities.invokeLater(() -> {
                        if (popup.isShowing()) {
                          showPopup();
                        }
                      });
                    } else {
                      SwingUtilities.invokeLater(() -> updateListData());
                    }
                    lastTime.set(System.currentTimeMillis());
                  }
                }).
                forEach(t -> {
                  synchronized (targets) {
                    targets.add(t);
                  }
                });

        // After the stream ends, the popup is reshown once more, but only if it is still visible.
        SwingUtilities.invokeLater(() -> {
          if (popup.isShowing()) {
            showPopup();
          }
        });
      } finally {
        // The spinner and status bar are reset even when a provider throws.
        window.progressSpinner.workDone();
        window.statusBar.setText("");
      }
    }, "Search indexer");
    targetAdder.start();
  }

  @Override
  protected boolean updateListData() {
    String search = this.textComp.getText().toLowerCase();
    // For example, the query "Foo bar" matches the path "my foo - bar" because both "foo" and
    // "bar" occur in it; doubled spaces give an empty token, which matches every path.
    String[] tokens = search.split(" ");
    // Queries of zero or one character show an empty list.
    if (search.length() > 1) {
      int selIndex = list.getSelectedIndex();
      synchronized (targets) {
        Target[] listData = targets.stream().filter(p -> {
          String lcPath = p.getPath().toLowerCase();
          for (String token : tokens) {
            if (!lcPath.contains(token)) {
              return false;
            }
          }
          return true;
        }).toArray(Target[]::new);
        list.setListData(listData);
        // The earlier selection is restored by position, so after refiltering it can point at a
        // different target.
        list.setSelectedIndex(selIndex);
      }
    } else {
      list.setListData(new Target[0]);
    }
    return true;
  }

  @Override
  protected void acceptedListItem(InputEvent ie, Target selected) {
    selected.open(ie);
    textComp.selectAll();
    // With Shift or Alt held, the target's display text is also copied to the system clipboard.
    if ((ie.getModifiersEx() & (InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) != 0) {
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      clipboard.setContents(new StringSelection(selected.toString()), null);
    }
  }
}
