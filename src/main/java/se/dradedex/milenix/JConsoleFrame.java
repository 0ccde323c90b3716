/*
 * A Swing window that evaluates script text against the running application and shows captured
 * console output below it. Picking a language in the combo box takes a new engine from the pool,
 * stores the choice in user preferences, sets the editor's syntax style and writes an intro text
 * to the output area. Evaluating takes the selected text or the whole input, rebuilds the engine
 * bindings from the main frame's current state, and runs the script on either the Swing event
 * thread or the JavaFX application thread. Completion offers names from the same bindings.
 * Completion, evaluation and language switching all share the scriptEngine field, which stays null
 * until a language selection runs the combo listener.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Platform;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

import net.milenix.script.GroovierScriptEngine;

import org.fife.ui.autocomplete.AbstractCompletionProvider;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.autocomplete.VariableCompletion;
import org.fife.ui.rtextarea.RTextScrollPane;

import se.dradedex.component.FindAndReplace;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.JSmartSyntaxTextArea;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.RiverLayout;
import se.dradedex.io.ConsoleStream;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.annotations.Text;

public class JConsoleFrame extends JFrame {

	/**
	 * Preferences key that holds the name of the last chosen language, written by the combo
	 * listener and read by setDefaultScriptEngine.
	 */
	private static final String SCRIPT_LANGUAGE = "scriptLanguage";
	/**
	 * Shared by every console frame and built once when the class loads; a plugins path that
	 * cannot become a URL makes class initialization fail with a RuntimeException.
	 */
	private static ClassLoader loader;
	static {
		try {
			// Class loader that also sees classes in the plugins directory
			loader = new URLClassLoader(new URL[] { Config.getConfig().pluginsDir.toURI().toURL() }, JConsoleFrame.class.getClassLoader());
		} catch (MalformedURLException ex) {
			throw new RuntimeException(ex);
		}
	}
	/**
	 * Source of the ScriptEngineManager that each language switch draws a new engine from; created
	 * in init with the plugin-aware loader.
	 */
	private ScriptEnginePool pool;

	enum Threads {
		AWT, // Evaluate on the Swing event thread
		JAVAFX // Evaluate on the JavaFX application thread
	};

	/**
	 * Per-user node keyed by this class's package; it persists the chosen language across
	 * sessions.
	 */
	private final Preferences prefs = Preferences.userNodeForPackage(JConsoleFrame.class);
	JPanel buttonPanel = new JPanel(new RiverLayout(4, 2));
	@Text("ui.scriptingLanguage")
	JLabel languageLabel = new JLabel();
	JComboBox<ScriptLanguage> languages = new JComboBox<>(ScriptLanguage.values());

	@Text("ui.thread")
	JLabel threadLabel = new JLabel();
	JComboBox<Threads> thread = new JComboBox<>(Threads.values());

	JSmartSyntaxTextArea console = new JSmartSyntaxTextArea();
	RTextScrollPane topScrollPane = new RTextScrollPane(console, true);
	/**
	 * Completion provider whose candidates are the current engine bindings rather than a fixed
	 * word list.
	 */
	AbstractCompletionProvider provider = new DefaultCompletionProvider() {

		@Override
		protected List<Completion> getCompletionsImpl(JTextComponent comp) {

			// The list is rebuilt on every request, so names from an earlier engine or an earlier
			// evaluation never linger.
			completions = new ArrayList<>();

			String alreadyEntered = getAlreadyEnteredText(comp);
			Bindings bindings = scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE);
			// Bindings stay empty until the first evaluation, because initVars otherwise runs only
			// in processExpression; filling them here lets completion work before anything has
			// been evaluated.
			if (bindings.isEmpty()) { // Populate the bindings if they are empty
				initVars();
				bindings = scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE);
			}
			for (Map.Entry<String, Object> e : bindings.entrySet()) {
				String name = e.getKey();
				// Case-sensitive prefix match; an empty prefix lists every binding.
				if (name.startsWith(alreadyEntered)) {
					// A null value gets an empty type string, so completion still shows the name.
					String type = e.getValue() != null ? e.getValue().getClass().getName() : "";
					completions.add(new VariableCompletion(this, name, type));
				}
			}
			return completions;
		}

	};
	AutoCompletion completion = new AutoCompletion(provider);

	JSplitPane jSplitPane = new JSplitPane();
	JScrollPane bottomScrollPane = new JScrollPane();
	JTextArea output = new JSmartTextArea();
	/**
	 * Autoflush is on, so each println reaches the output area at once instead of waiting in a
	 * buffer.
	 */
	PrintStream stream = new PrintStream(new ConsoleStream(output), true);
	MileNixFrame ui;
	ScriptEngine scriptEngine;

	@Text("ui.evaluate")
	Action evalExpression = new TextAction("Eval") {

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				JTextComponent focused = getFocusedComponent();
				if (focused == null) focused = console;
				String expr;
				// Text selected in the output area is evaluated only while that area has focus,
				// which lets printed lines be run again. Otherwise the console selection is used,
				// and with no selection the whole console text.
				if (focused == output && output.getSelectedText() != null) {
					expr = output.getSelectedText(); // Handle selected output
				} else {
					expr = console.getSelectedText();
				}
				if (expr == null) expr = console.getText();

				// Pushes the current UI values into the engine before the script runs, so scripts
				// see what is on screen; this step can throw the BeanBinderException handled
				// below.
				ui.ui2Engine();
				Stopwatch sw = new Stopwatch().start();
				Object result = processExpression(expr);

				// Elapsed time and result go to System.out; for example, evaluating 4*(3+2) prints
				// the stopwatch text followed by " ==> 20".
				System.out.println(sw + " ==> " + result);
				focused.requestFocusInWindow();
			} catch (ScriptException ex) {
				// Script errors get a stack trace dialog, an aborted operation only a status bar
				// message, and binding errors an error dialog; runtime exceptions are not caught
				// here.
				Debug.showStackTraceDialog(console, ex);
			} catch (OperationAbortedException ex) {
				ui.statusBar.setText(Msg.get("ui.operationAborted"));
			} catch (BeanBinderException ex) {
				Debug.showErrorDialog(JConsoleFrame.this, ex);
			}
		}

	};
	JButton evaluateButton = new JButton(evalExpression);

	@Text("ui.dumpThreads")
	Action dumpThreads = new AbstractAction(null, Icons.small("textdoc")) {

		@Override
		public void actionPerformed(ActionEvent e) {
			MileNix.dumpThreads();
		}

	};
	JButton dumpThreadsButton = new JPlainButton(dumpThreads, false);

	/**
	 * Create the frame
	 */
	public JConsoleFrame(MileNixFrame ui) {
		this.ui = ui;
		// Init failures are printed rather than thrown, so the frame is still constructed even if
		// its setup stopped partway.
		try {
			init();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Bound to F7; it hides the window rather than disposing it, so input text and output are kept
	 * for the next time it is shown.
	 */
	Action closeConsoleWindowAction = new AbstractAction() {

		@Override
		public void actionPerformed(ActionEvent e) {
			JConsoleFrame.this.setVisible(false);
		}

	};
	/**
	 * ret and error carry the outcome from the JavaFX thread back to the Swing thread that waits
	 * in processExpression.
	 */
	Object ret;
	Throwable error;

	void init() throws Exception {
		getRootPane().registerKeyboardAction(closeConsoleWindowAction, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		pool = new ScriptEnginePool(loader);
		// Keeps application-modal dialogs from blocking this window, so the console stays usable
		// while such a dialog is open.
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		setIconImages(MileNixFrameIcons.getInstance().getWindowIcons());
		Msg.maintainTranslated(this);
		ContextHelp.getInstance().add(buttonPanel, "SystemConsole");

		buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 4, 1, 4));
		buttonPanel.add(languageLabel);
		buttonPanel.add(languages);
		buttonPanel.add(Box.createHorizontalStrut(6));
		buttonPanel.add(threadLabel);
		buttonPanel.add(thread);
		buttonPanel.add("hfill", Box.createHorizontalGlue());
		buttonPanel.add(evaluateButton);
		buttonPanel.add(dumpThreadsButton);
		buttonPanel.add(ContextHelp.getInstance().getContext(this).getHelpButton());
		// The engine is replaced before the name is saved and the syntax style is changed, so the
		// saved preference always names the language that is in use.
		languages.addActionListener(e -> {
			ScriptLanguage sl = (ScriptLanguage) languages.getSelectedItem();
			setScriptEngine(sl);
			prefs.put(SCRIPT_LANGUAGE, sl.getLanguageName());
			console.setSyntaxEditingStyle(((ScriptLanguage) languages.getSelectedItem()).getMimeType());
		});
		console.setTabSize(3);
		new FindAndReplace(this, console).onStatus(s -> ui.statusBar.setText(s));
		new FindAndReplace(this, output).onStatus(s -> ui.statusBar.setText(s));

		// Enable code completion
		completion.install(console);
		// Ctrl+Space opens the completion popup using the provider above.
		console.getKeymap().addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_DOWN_MASK), new LambdaAction<ActionEvent>(() -> completion.doCompletion()));

		jSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		jSplitPane.setLeftComponent(topScrollPane);
		jSplitPane.setRightComponent(bottomScrollPane);
		output.setColumns(100);
		output.setRows(20);
		output.setFont(new Font("Monospaced", Font.PLAIN, Config.getConfig().getFontSize()));
		Container content = getContentPane();
		content.add(buttonPanel, BorderLayout.NORTH);
		content.add(jSplitPane, BorderLayout.CENTER);
		bottomScrollPane.getViewport().add(output, null);
		// The menu shortcut mask is Ctrl or Cmd depending on the platform; both Ctrl+E and
		// Ctrl+Enter are bound to the same evaluate action across the whole window.
		KeyStroke ctrlE = KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
		jSplitPane.registerKeyboardAction(evalExpression, "evalExpression", ctrlE, JComponent.WHEN_IN_FOCUSED_WINDOW);
		KeyStroke ctrlEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
		jSplitPane.registerKeyboardAction(evalExpression, "evalExpression", ctrlEnter, JComponent.WHEN_IN_FOCUSED_WINDOW);
		// The first pack lays out the components before the divider is placed at 150 pixels; the
		// preferred size is set afterwards, so the second pack sizes the window to 740 by 540 for
		// the split pane.
		pack();
		jSplitPane.setDividerLocation(150);
		jSplitPane.setPreferredSize(new Dimension(740, 540));
		console.setText("// Code input area" + "\n");
		pack();
	}

	/**
	 * Selecting an item runs the combo listener, which creates the engine. The stored name is
	 * resolved with valueOf, which throws IllegalArgumentException when no constant has that name;
	 * in that case the error is printed and Groovy is selected instead.
	 */
	void setDefaultScriptEngine() {
		try {
			languages.setSelectedItem(ScriptLanguage.valueOf(prefs.get(SCRIPT_LANGUAGE, ScriptLanguage.GROOVY.getLanguageName())));
		} catch (IllegalArgumentException ex) {
			System.err.println("Can't find script language " + prefs.get(SCRIPT_LANGUAGE, ""));
			languages.setSelectedItem(ScriptLanguage.valueOf(ScriptLanguage.GROOVY.getLanguageName()));
		}
	}

	/**
	 * Adds a wildcard import to the current engine, for example "import net.milenix.*;".
	 */
	private void importPackage(String packageName) throws ScriptException {
		scriptEngine.eval("import " + packageName + ".*;");
	}

	/**
	 * The shortcut text comes from the platform menu modifier, so the hint reads for example
	 * "Ctrl+E" on one system and the Cmd symbol plus E on another.
	 */
	private String getIntroText(ScriptEngineManager manager, ScriptLanguage language) {
		return "mileNix " + AlbumBean.getInternalVersion() + " system console running " + language + "\nThis section captures debug prints sent to System.out and System.err\n"
				+ "The top section evaluates expressions.\nPress " + InputEvent.getModifiersExText(Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) + "+E to evaluate an expression. (Evaluates selected text if selection is active)\n"
				+ "You have access to the basic mileNix implicit objects such as engine and window\n";
	}

	/**
	 * Each switch takes a new engine, so its bindings start empty until initVars or the completion
	 * provider fills them. A ScriptException from the imports is only logged; the new engine stays
	 * assigned.
	 */
	private void setScriptEngine(ScriptLanguage language) {
		try {
			ScriptEngineManager manager = pool.getScriptEngineManager();
			scriptEngine = manager.getEngineByName(language.getLookupName());

			// Customize..
			if (language == ScriptLanguage.BEANSHELL) {
				// BeanShell needs these packages imported by hand so that scripts can use the
				// application classes by their simple names.
				importPackage("se.dradedex.milenix");
				importPackage("se.dradedex.util");
				importPackage("se.dradedex.component");
				importPackage("net.milenix");
				importPackage("net.milenix.util");
				importPackage("net.miginfocom.swing");
				output.setText(getIntroText(manager, language)
						+ "\nSample expressions:\n" + "4*(3+2); // Basic calculations\n"
						+ "engine.getSkin(); // Use of implicit object\n"
						+ "for (AlbumObject ao : selectedObjects) System.out.println(ao); // Iterate over selected objects\n"
						+ "window.messageBox(\"You can interact with any Java object\");\n"
						+ "Profiler.getInstance(); // Print profiling data for last album build\n");
			} else if (language == ScriptLanguage.GROOVY) {
				((GroovierScriptEngine) scriptEngine).setRememberImports(true);
				// The Groovy engine is cast to GroovierScriptEngine so it can keep imports between
				// evaluations; the samples use Groovy syntax such as println without parentheses.
				output.setText(getIntroText(manager, language) + "\nSample expressions:\n" + "4*(3+2); // Basic calculations\n" + "engine.getSkin(); // Use of implicit object\n" + "for (AlbumObject ao : selectedObjects) println ao; // Iterate over selected objects\n"
						+ "window.messageBox(\"You can interact with any Java object\");\n"
						+ "Profiler.instance // Print profiling data for last album build\n");
			} else if (language.getLanguageName().equals("ECMAScript")) {
				// Matched by language name rather than by constant; its samples use the
				// "albumEngine" binding set in initVars.
				output.setText(getIntroText(manager, language)
						+ "\nSample expressions:\n" + "4*(3+2); // Basic calculations\n"
						+ "albumEngine.getSkin(); // Use of implicit object\n"
						+ "for each (ao in selectedObjects) print(ao); // Iterate over selected objects\n"
						+ "window.messageBox(\"You can interact with any Java object\");\n");
			} else {
				output.setText(getIntroText(manager, language));
			}
		} catch (ScriptException ex) {
			Logger.getLogger(JConsoleFrame.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	public void setText(String text) {
		console.setText(text);
	}

	public String getText() {
		return console.getText();
	}

	public PrintStream getPrintStream() {
		return stream;
	}

	/**
	 * Builds a new Bindings from the main frame's current state each time it runs, so values such
	 * as the current folder and the selection are fresh for every evaluation.
	 */
	private void initVars() {
		Bindings vars = scriptEngine.createBindings();
		ui.engine.addGlobals(vars, false);
		vars.put("rootFolder", ui.albumExplorer.getRootFolder()); // The AO that is the root of the current view
		vars.put("currentFolder", ui.albumExplorer.getCurrentFolder()); // The AO that is the current folder
		AlbumObject sel[] = ui.albumExplorer.explorer.getSelectedAlbumObjects();
		vars.put("children", new Paginator(ui.engine, ui.albumExplorer.getCurrentFolder()));
		// "selected" holds only the first selected object, and null when nothing is selected.
		vars.put("selected", sel.length > 0 ? sel[0] : null); // The first selected AO

		vars.put("albumEngine", ui.engine);
		vars.put("out", System.out);

		// Add user defined stuff
		Map userVariables = ui.engine.getUserVariables();
		// User variables are added last, so a user variable with the same name as a built-in
		// binding such as "out" replaces it.
		if (userVariables != null) vars.putAll(userVariables);
		AlbumBean.setVars(vars, scriptEngine);
	}

	/**
	 * On the AWT path the raw result is returned. On the JavaFX path a non-null result comes back
	 * as its toString text.
	 */
	private Object processExpression(String expr) throws ScriptException {
		initVars();
		if (thread.getSelectedItem() == Threads.AWT) {
			return scriptEngine.eval(expr);
		}

		// Evaluate on the JavaFX thread while a secondary loop keeps the AWT event queue running
		Toolkit tk = Toolkit.getDefaultToolkit();
		EventQueue eventQueue = tk.getSystemEventQueue();
		SecondaryLoop loop = eventQueue.createSecondaryLoop();
		// Both fields are cleared so that a value or error left from an earlier run cannot be
		// reported for this one.
		error = null;
		ret = null;

		// The lambda captures loop, expr and the engine. Its outcome passes back only through the
		// ret and error fields.
		Platform.runLater(() -> {
			try {
				ret = scriptEngine.eval(expr);
				if (ret != null) ret = ret.toString();
			} catch (Throwable ex) {
				error = ex;
			} finally {
				// Calling exit in finally makes sure the waiting Swing thread is released even
				// when evaluation throws.
				loop.exit();
			}
		});

		// Blocks this call while the secondary loop keeps dispatching Swing events, so the UI
		// stays responsive until the JavaFX task calls exit.
		loop.enter();
		if (error != null) {
			// ScriptException and runtime exceptions are rethrown unchanged; any other Throwable,
			// including an Error, is wrapped in a RuntimeException.
			if (error instanceof ScriptException) throw (ScriptException) error;
			if (error instanceof RuntimeException) throw (RuntimeException) error;
			throw new RuntimeException(error);
		}
		return ret;
	}

}
