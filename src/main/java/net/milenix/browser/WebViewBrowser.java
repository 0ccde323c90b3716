/*
 * Embeds a JavaFX WebView in a Swing JFXPanel and lets Swing code drive it through blocking calls.
 * The constructor builds the view on the JavaFX thread and holds the caller in an AWT
 * SecondaryLoop until that setup ends. The navigation methods first wait out any running load,
 * then arm a fresh loop that waitUntilLoaded enters. The load-state listener exits it on
 * SUCCEEDED, FAILED or CANCELLED. The engine's state, location, title and history flags are
 * mirrored into properties whose change events are re-fired on the Swing event thread, so Swing
 * listeners never run on the JavaFX thread.
 */
package net.milenix.browser;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Worker;
import javafx.concurrent.Worker.State;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextInputDialog;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.w3c.dom.Document;

import se.dradedex.util.IO;

public class WebViewBrowser implements WebBrowser
{
  private WebView webView;
  private WebEngine engine;
  private Worker<Void> loadWorker;

  /**
   * Mirrors the load worker's state once the constructor binds it; before that it reads READY.
   */
  private ObjectProperty<State> stateProperty = new AWTObjectProperty<>(State.READY);
  private StringProperty locationProperty = new AWTStringProperty();
  private StringProperty titleProperty = new AWTStringProperty();
  private BooleanProperty canGoBackProperty =new AWTBooleanProperty(false);
  private BooleanProperty canGoForwardProperty = new AWTBooleanProperty(false);

  private JFXPanel jxPanel = new JFXPanel();

  /**
   * Set only by the constructor's JavaFX task and rethrown by the constructor once the loop
   * returns.
   */
  private Throwable throwable;

  final EventQueue eventQueue;
  /**
   * Current wait loop shared by both threads; the state listener exits and clears it, and load,
   * loadContent and reload replace it.
   */
  SecondaryLoop loop;
  private JavaBridge bridge = new JavaBridge();
  public static WebEngine webEngine;

  static
  {
    trustAllCerts();
  }

  public WebViewBrowser() {
    Toolkit tk = Toolkit.getDefaultToolkit();
    eventQueue = tk.getSystemEventQueue();
    loop = eventQueue.createSecondaryLoop();

    // All WebView and WebEngine objects must be created and used on the JavaFX thread, so setup is
    // queued there while the constructor waits.
    Platform.runLater(() -> {
      try
      {
        webView = new WebView();
        jxPanel.setScene(new Scene(webView));
        engine = webView.getEngine();

        engine.setJavaScriptEnabled(true);

        loadWorker = engine.getLoadWorker();
        stateProperty.bind(loadWorker.stateProperty());
        locationProperty.bind(engine.locationProperty());
        titleProperty.bind(engine.titleProperty());
        WebHistory history = engine.getHistory();
        // History index 0 is the first page, so going back is possible only above it.
        canGoBackProperty.bind(history.currentIndexProperty().greaterThan(0));
        // Forward is possible while another entry follows the current one: with 3 entries, index 1
        // gives 2 < 3 (true) and index 2 gives 3 < 3 (false).
        canGoForwardProperty.bind(history.currentIndexProperty().add(1).lessThan(Bindings.size(history.getEntries())));

        // The bridge and console overrides are reinstalled on every state change, since each new
        // page gets a fresh window object.
        loadWorker.stateProperty().addListener((ov, oldState, newState) -> {
          // Route the page's console output to the Java side
          JSObject window = (JSObject) engine.executeScript("window");
          window.setMember("java", bridge);
          engine.executeScript(
            "console.log = function(message)" +
              "\n{" +
              "\n java.log(message);" +
              "\n};" +
              "console.warn = function(message)" +
              "\n{" +
              "\n java.warn(message);" +
              "\n};" +
              "console.error = function(message)" +
              "\n{" +
              "\n java.error(message);" +
              "\n};" +
              "console.info = function(message)" +
              "\n{" +
              "\n java.info(message);" +
              "\n};");

          switch (newState)
          {
            // After showing the error page, FAILED also runs the SUCCEEDED and CANCELLED steps
            // below and releases the waiting loop.
            case FAILED:
              engine.loadContent("<html><body style=\"margin-left:20px;margin-top:20px\">Browser error: "+loadWorker.getException().getMessage()+"</body></html>", "text/html");

            case SUCCEEDED:
            case CANCELLED:
              // Copied to a local because another thread may replace or clear the field between
              // the check and the call.
              SecondaryLoop tmpLoop = loop;
              if (tmpLoop != null)
              {
                tmpLoop.exit();
              }

              loop = null;
              break;
          }
        });

        engine.setOnError(e -> {
          System.err.println(e.getMessage());
          e.getException().printStackTrace(System.err);
        });

        engine.setOnAlert(event -> {
          Alert alert = new Alert(Alert.AlertType.NONE, event.getData(), ButtonType.OK);
          ((Stage) alert.getDialogPane().getScene().getWindow()).setAlwaysOnTop(true);
          alert.showAndWait();
        });

        engine.setConfirmHandler(message -> {
          Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message);
          ((Stage) alert.getDialogPane().getScene().getWindow()).setAlwaysOnTop(true);
          Optional<ButtonType> result = alert.showAndWait();
          // Only an explicit OK counts as confirmation; closing the dialog returns false.
          return result.isPresent() && result.get() == ButtonType.OK;
        });

        engine.setPromptHandler(promptData -> {
          TextInputDialog input = new TextInputDialog(promptData.getDefaultValue());
          ((Stage) input.getDialogPane().getScene().getWindow()).setAlwaysOnTop(true);
          input.setHeaderText(promptData.getMessage());
          Optional<String> answer = input.showAndWait();
          // A dialog closed without an answer hands null back to the page's prompt call.
          return answer.isPresent()?answer.get():null;
        });

        // The popup's page loads into the engine returned here, which belongs to the newly shown
        // BrowserWindow.
        engine.setCreatePopupHandler(popupFeatures -> {
          BrowserWindow bw = new BrowserWindow();
          bw.setResizable(popupFeatures.isResizable());
          bw.show();
          return bw.getEngine();
        });



      } catch (Throwable t)
      {
        throwable = t;
      }
      finally
      {
        // Runs even when setup throws, so the constructor's wait always ends and the stored error
        // can be rethrown.
        loop.exit();
        loop = null;
      }
    });

    // Enters only if the JavaFX task has not already cleared the field; if it finished first there
    // is nothing to wait for.
    SecondaryLoop tmp = loop;
    if (tmp != null)
    {
      tmp.enter();
    }
    if (throwable != null)
    {
      throw new RuntimeException(throwable);
    }

  }

  public JComponent getView()
  {
    return jxPanel;
  }

  /**
   * READY, SUCCEEDED, FAILED and CANCELLED all count as ready; only an active or queued load does
   * not.
   */
  private boolean isReady() {
    State state = stateProperty.get();
    return state != State.RUNNING && state != State.SCHEDULED;
  }

  /**
   * Blocks the caller until a running load is cancelled: the cancel turns the state into
   * CANCELLED, and the state listener exits the loop entered here.
   */
  public void ensureReady() {
    if (!isReady()) {
      synchronized(this) {
        SecondaryLoop tmpLoop = loop;
        if (tmpLoop != null) {
          tmpLoop.exit();
        }
        // The new loop must be stored before stop() so that the listener triggered by the cancel
        // finds it.
        tmpLoop = loop = eventQueue.createSecondaryLoop();
        stop();
        tmpLoop.enter();
      }
    }
  }

  public void load(String url) {
    ensureReady();
    // Armed before the load is queued so that waitUntilLoaded can block until the listener reports
    // the result.
    loop = eventQueue.createSecondaryLoop();

    Platform.runLater(() -> {
      try {
        String finalUrl = url.indexOf(':')==-1?"http://"+url:url;
        URI finalURI = null;
        try
        {
          finalURI = new URI(finalUrl);
        } catch (URISyntaxException ex)
        {
          // The URI built here is used only to compare with the current page; the engine is still
          // given the unencoded text below.
          finalUrl = IO.urlEncode(finalUrl);
          finalURI = new URI(finalUrl);
        }
        String loc = engine.getLocation();
        loc = loc!=null?loc:"";

        // The current location is decoded, and spaces are turned back into %20 so that it parses
        // like the requested address.
        loc = URLDecoder.decode(loc, "UTF8").replaceAll(" ", "%20");

        URI existingURI = null;
        try
        {
          existingURI = new URI(loc!=null?loc:"");
        } catch (URISyntaxException ex)
        {
          // Current location cannot be parsed, so it cannot match the new one
        }
        // Asking again for the page already shown reloads it instead of adding a new history
        // entry.
        if (finalURI.equals(existingURI))
        {
          engine.reload();
        }
        else
        {
          engine.load(url.indexOf(':')==-1?"http://"+url:url);
        }
      } catch (URISyntaxException | UnsupportedEncodingException ex)
      {
        throw new RuntimeException(ex);
      }
    });
  }

  public void loadContent(String content)
  {
    ensureReady();
    loop = eventQueue.createSecondaryLoop();

    // The text is shown with the engine's default content type.
    Platform.runLater(() -> engine.loadContent(content));
  }

  public void reload()
  {
    ensureReady();
    loop = eventQueue.createSecondaryLoop();

    Platform.runLater(() -> engine.reload());
  }

  @Override
  public void reloadIgnoringCache()
  {
    // Runs a script reload, so no wait loop is armed and waitUntilLoaded does not wait for it.
    Platform.runLater(() -> engine.executeScript("location.reload(true);"));
  }

  /**
   * Returns at once when no load was started since the last wait or the loop was already cleared.
   */
  public void waitUntilLoaded() throws InterruptedException
  {
    if (loop != null)
    {
      loop.enter();
    }
  }

  public String getLocation()
  {
    // Reads the engine directly instead of the mirrored property and returns "" while no page is
    // loaded.
    String location = engine.getLocation();
    return location != null?location:"";
  }

  public ReadOnlyStringProperty locationProperty()
  {
    return locationProperty;
  }

  public void stop() {
    if (Platform.isFxApplicationThread())
    {
      // Cancel must run on the JavaFX thread, so callers on other threads have it queued.
      loadWorker.cancel();
    }
    else
    {
      Platform.runLater(loadWorker::cancel);
    }
  }

  public ReadOnlyObjectProperty<State> stateProperty()
  {
    return stateProperty;
  }

  public void goBack()
  {
    // History moves are queued and return without waiting; canGoBackProperty shows whether a step
    // is possible.
    Platform.runLater(() -> engine.getHistory().go(-1));
  }

  public void goForward()
  {
    Platform.runLater(() -> engine.getHistory().go(1));
  }

  public ReadOnlyBooleanProperty canGoBackProperty()
  {
    return canGoBackProperty;
  }

  public ReadOnlyBooleanProperty canGoForwardProperty()
  {
    return canGoForwardProperty;
  }

  public String getTitle()
  {
    return engine.getTitle();
  }

  public ReadOnlyStringProperty titleProperty()
  {
    return titleProperty;
  }

  public void onPageLoaded(Runnable r)
  {
    // The listener is on the mirrored property, so r runs on the Swing event thread after each
    // successful load.
    stateProperty.addListener((observable, oldValue, newValue) -> {
      if (newValue == javafx.concurrent.Worker.State.SUCCEEDED) r.run();
    });
  }

  public void onError(Runnable r)
  {
    stateProperty.addListener((observable, oldValue, newValue) -> {
      if (newValue == javafx.concurrent.Worker.State.FAILED) r.run();
    });
  }

  public void dispose()
  {
    // Blocks until any running load is cancelled, then replaces the page with a blank one.
    load("about:blank");
  }

  public WebEngine getEngine()
  {
    return engine;
  }

  public WebView getWebView()
  {
    return webView;
  }

  private static void trustAllCerts()
  {
    // Create a trust manager that does not validate certificate chains
    TrustManager[] trustManager = new TrustManager[]
    {
      new X509TrustManager()
      {
        public X509Certificate[] getAcceptedIssuers()
        {
          return null;
        }

        public void checkClientTrusted(X509Certificate[] certs, String authType)
        {
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType)
        {
        }
      }
    };

    SSLContext sslContext = null;
    try
    {
      sslContext = SSLContext.getInstance("SSL");
      sslContext.init(null, trustManager, new SecureRandom());
    } catch (NoSuchAlgorithmException | KeyManagementException e)
    {
      e.printStackTrace();
    }
  }

  public Document getDocument()
  {
    return engine.getDocument();
  }

  /**
   * Each change event is postponed to the Swing event thread; the value itself is updated
   * immediately on the thread that sets it.
   */
  static class AWTStringProperty extends SimpleStringProperty
  {

    public AWTStringProperty()
    {
    }

    public AWTStringProperty(String initialValue)
    {
      super(initialValue);
    }

    @Override
    protected void fireValueChangedEvent()
    {
      SwingUtilities.invokeLater(() -> AWTStringProperty.super.fireValueChangedEvent());
    }
  }

  private static class AWTBooleanProperty extends SimpleBooleanProperty
  {
    private AWTBooleanProperty(boolean b)
    {
      super(b);
    }

    @Override
    protected void fireValueChangedEvent()
    {
      SwingUtilities.invokeLater(() -> AWTBooleanProperty.super.fireValueChangedEvent());
    }
  }

  private static class AWTObjectProperty<T> extends SimpleObjectProperty<T>
  {

    public AWTObjectProperty()
    {
      super();
    }

    public AWTObjectProperty(T initialValue)
    {
      super(initialValue);
    }

    @Override
    protected void fireValueChangedEvent()
    {
      SwingUtilities.invokeLater(() -> AWTObjectProperty.super.fireValueChangedEvent());
    }
  }

  /**
   * Public so the page's script can call it as window.java; log and info go to standard output,
   * warn and error to standard error.
   */
  public static class JavaBridge
  {
    public void log(String text)
    {
      System.out.println(text);
    }
    public void warn(String text)
    {
      System.err.println(text);
    }
    public void error(String text)
    {
      System.err.println(text);
    }
    public void info(String text)
    {
      System.out.println(text);
    }
  }
}
