/*
 * Starts the application: main prepares preferences, system properties, config values, look and
 * feel and fonts, then either runs a console job and exits, installs a skin or plugin file, or
 * constructs the GUI. The constructor builds the main frame while holding initializedOkMonitor and
 * finishes showing it on the Swing event thread, where it sets the static initialized flag.
 * secondaryMain waits for that flag before handing later launch arguments to the running frame.
 * Static helpers keep a global key-value map, first-run values in user preferences, and a thread
 * dump tool.
 */
package se.dradedex.milenix;

import com.formdev.flatlaf.IntelliJTheme;
import com.idrsolutions.image.encoder.OutputFormat;
import com.idrsolutions.imageio.ImageIOSupport;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.beans.Beans;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.IconUIResource;

import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.IO;
import se.dradedex.util.LaF;
import se.dradedex.util.Platform;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.Stopwatch;

public class MileNix {

	public static Logger logger = Logger.getLogger("milenix");
	
	
	/**
	 * Set by the constructor; secondaryMain and the queued startup step use it, so both depend on
	 * the constructor having run.
	 */
	public static MileNixFrame mainFrame = null;

	
	/**
	 * The constructor holds this lock while building the frame and queuing the last startup step;
	 * secondaryMain takes it before queuing its own work.
	 */
	public final static Object initializedOkMonitor = new Object();
	
	/**
	 * Becomes true on the event thread after the main frame is packed and, unless starting
	 * minimized, shown; ensureGuiStarted polls it.
	 */
	static boolean initialized = false;
	
	/**
	 * Untyped store behind getGlobal and setGlobal; main puts "free" into it first.
	 */
	private static Map globals = new HashMap();

	private static PrintStream err = System.err;

	/**
	 * Static so main's error handler can report a failure on the splash once the constructor has
	 * created it; while it is null the handler exits instead.
	 */
	private static SplashScreen splash = null;
	
	/**
	 * Stays null if registerFonts fails to load the bundled font.
	 */
	static Font headerFont;
	
	public static Stopwatch stopwatch = new Stopwatch().start();

	@SuppressWarnings("unused")
	private MileNixAdapter dummyAdapter;

	/**
	 * Preference key under which getTSD records its first timestamp.
	 */
	static final String baseline = "v25";
	
	/**
	 * Judges a thread by its top frame only: if that method name contains park, wait or sleep the
	 * thread is passive, and an empty stack is passive too. A thread whose top frame is
	 * Object.wait is passive; one whose top frame is any other method is active.
	 */
	private static boolean isActive(StackTraceElement[] elements) {
		
		if (elements.length > 0) {
			String method = elements[0].getMethodName();
			if (method.contains("park") || method.contains("wait") || method.contains("sleep")) {
				return false;
			}
				
			return true;
		}
		return false;
	}
	
	/**
	 * Writes every thread's stack to a new uniquely named file in the config directory, active
	 * threads first and passive ones after, using two passes over one snapshot so both sections
	 * describe the same moment, then opens the folder holding the file. An IOException ends the
	 * dump without any message.
	 */
	public static void dumpThreads() {
		try {
			File logFile = IO.ensureUnique(MiniConfig.getMiniConfig().configDir, "thread-dump.txt");
			try (PrintWriter log = new PrintWriter(new BufferedWriter(new FileWriter(logFile)))) {
				Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
				
				// Output only active threads
				log.println("*** Active threads ***");
				for (Map.Entry<Thread, StackTraceElement[]> threadEntry : threads.entrySet()) {
                    StackTraceElement[] elements = threadEntry.getValue();
				    
				    if (isActive(elements)) {
				    	log.println(threadEntry.getKey());
						for (StackTraceElement el : elements) {
						    log.println(el);
						}
						log.println("");
				    }
				}
				
				// Output only passive threads
				log.println("\n\n*** Passive threads ***");
				for (Map.Entry<Thread, StackTraceElement[]> threadEntry : threads.entrySet()) {
                    StackTraceElement[] elements = threadEntry.getValue();
				    
				    if (!isActive(elements)) {
				    	log.println(threadEntry.getKey());
						for (StackTraceElement el : elements) {
						    log.println(el);
						}
						log.println("");
				    }
				}
			}
			
			MyDesktop.getDesktop().browseFileDirectory(logFile);
		} catch (IOException e) {}
	}
	
	/**
	 * Scales each UI font by its offset from the base size 11, so relative sizes are kept: with
	 * fontSize 13, a 12 point font becomes 12 - 11 + 13 = 14. At 11 nothing would change, hence
	 * the early return; otherwise defaultFont is also set to a plain sans-serif at fontSize.
	 */
	private static void setFontSize(int fontSize) {
		if (fontSize == 11)
			return;

		UIManager.getLookAndFeelDefaults().put("defaultFont", new Font(Font.SANS_SERIF, Font.PLAIN, fontSize));
		for (Map.Entry<Object, Object> entry : UIManager.getDefaults().entrySet()) {
			Object key = entry.getKey();
			Object value = UIManager.get(key);
			if (value != null && value instanceof FontUIResource) {
				FontUIResource fr = (FontUIResource) value;
				FontUIResource f = new FontUIResource(fr.deriveFont((fr.getSize2D() - 11) + fontSize));
				UIManager.put(key, f);
			}
		}
	}

	/**
	 * Runs after main has set up the look and feel; an optional first argument names a project
	 * file to open. Plugins are loaded before the frame is built and initialised after it, and the
	 * splash is hidden before the frame appears.
	 */
	public MileNix(String[] args) {
		splash = new SplashScreen();
		splash.setVisible(true);
		splash.toFront();

		synchronized (initializedOkMonitor) {

			File projectFile = null;
			if (args.length > 0) {
				projectFile = new File(args[0]);
			}

			PluginManager.loadPlugins();
			JavaFXInit.ensureInitialzed();
			
			if (Config.getConfig().isUseWatchdog()) {
				Watchdog.getInstance().run();
			}
			
			registerFonts();
            
			// When the java.version string sorts before "10", an error dialog is shown and the
			// process exits with status 20.
			if (System.getProperty("java.version").compareTo("10") < 0) {
				JOptionPane.showMessageDialog(null, Msg.get("ui.javaVersionError", "10"), "mileNix", JOptionPane.ERROR_MESSAGE);
				System.exit(20);
			}
			
			mainFrame = new MileNixFrame(projectFile);
			PluginManager.initPlugins();
			final File onStart = new File(Config.getConfig().progDir, "system/onstart.bsh");

			splash.setVisible(false);
			// Runs on the event thread: the frame is shown only when the saved window state is not
			// iconified, and initialized is set before the optional onstart script and on-start
			// code run, so secondaryMain can go ahead even while they work.
			SwingUtilities.invokeLater(() -> {
                    mainFrame.setResizable(true);
                    mainFrame.packThis();
                    if (Config.getConfig().getWindowState() != Frame.ICONIFIED) {
                        // Show main frame, but only if not loading minimized.
                        mainFrame.setVisible(true);
                        mainFrame.setFullscreenForMac();
                        mainFrame.toFront();
                    }
					initialized = true;

                    if (onStart.exists()) {
                    	mainFrame.executeScript(onStart, null);
		            }
					
                    launchOnStartCode();
                    SignInManager.getInstance().onStart();
			});
		}
	}

	public static Object getGlobal(Object key) {
		return globals.get(key);
	}

	/**
	 * Returns the value previously stored under the key, or null if there was none.
	 */
	public static Object setGlobal(Object key, Object value) {
		return globals.put(key, value);
	}

	/**
	 * Returns the id main stores on first run, or 0 when none is stored or it does not parse as a
	 * long.
	 */
	public static long getGUID() {
		try {
			Preferences prefs = Preferences.userNodeForPackage(MileNix.class);
			return Long.valueOf(prefs.get("guid", "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Returns the timestamp stored under the baseline key, recording now only the first time. For
	 * example, if the first call is getTSD(1000), 1000 is stored, and a later getTSD(5000) still
	 * returns 1000. An unparsable stored value yields 0.
	 */
	public static long getTSD(long now) {
		try {
			Preferences prefs = Preferences.userNodeForPackage(MileNix.class);
			long sd = Long.valueOf(prefs.get(baseline, "-1"));
			if (sd == -1) {
				sd = now;
				prefs.put(baseline, String.valueOf(sd));
			}

			return sd;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Passes 0, so if nothing is stored yet, 0 becomes the recorded value.
	 */
	public static long getTSD() {
		return getTSD(0);
	}

	public static boolean isUsingAlloyLAF() {
		return UIManager.getLookAndFeel().getClass().getName().contains("Alloy");
	}
	
	/**
	 * Tell if the current LAF is the default system LAF.
	 * @return true if using system LAF
	 * */
	public static boolean isUsingSystemLAF() {
		return UIManager.getLookAndFeel().getClass().getName().equals(UIManager.getSystemLookAndFeelClassName());
	}
	
	/**
	 * Order matters: saved defaults are applied before command line options so options override
	 * them, text resources load before the console branch, the look and feel is set only on the
	 * GUI path, and font scaling follows it so it scales that look and feel's fonts.
	 */
	public static void main(String[] args) {
		setGlobal("free", true);
		
		File defaultProjectFile = Config.getConfigFile("defaults.jap", ".milenix-defaults.jap");
		try {
			logger.setUseParentHandlers(false);
			
			// First-run bookkeeping and image format registration; any failure here is ignored and
			// startup goes on.
			try {
				Preferences prefs = Preferences.userNodeForPackage(MileNix.class);
				long now = System.currentTimeMillis();
				// The guid is the time of the first run and is written only once; each launch also
				// gets a session id from the same clock reading.
				String guid = prefs.get("guid", null);
				if (guid == null) {
					guid = String.valueOf(now);
					prefs.put("guid", guid);
				}
				System.setProperty("milenix.session", String.valueOf(now));
				getTSD(now);
				ImageIOSupport.registerReader(ImageIOSupport.InputFormat.WEBP);
				ImageIOSupport.registerWriter(OutputFormat.WEBP);
				ImageIOSupport.registerReader(ImageIOSupport.InputFormat.HEIC);
			} catch (Throwable th) {
				// Do nothing
			}

			if ("Windows NT (unknown)".equals(System.getProperty("os.name")) && System.getProperty("os.version").startsWith("6")) {
				// Report an unknown Windows NT of version 6.x as Windows 8
				System.setProperty("os.name", "Windows 8");
			}
			
			System.setProperty("apple.awt.application.appearance", "system");
			
			Config config = Config.getConfig();

			/*
			 * Apply the saved default project settings to the config
			 */
			if (defaultProjectFile.exists()) {
				Properties props = IO.readPropertyFile(defaultProjectFile);
				try {
					BeanBinder.setProperties(config, props);
				} catch (BeanBinderException ex) {
					ex.printStackTrace(System.err);
				}
			}

			// Support a user maintained sign up properties file
			try {
				// Entries from this optional file become system properties, replacing any of the
				// same name.
				File signupFile = new File(config.progDir, "system/signup.properties");
				if (signupFile.exists()) {
					Properties extra = IO.readPropertyFile(signupFile);
					System.getProperties().putAll(extra);
				}
			} catch (IOException ex) {
				ex.printStackTrace(System.err);
			}

			/*
			 * Tell mileNix where user local files are located on Linux and Mac
			 */
			if (Platform.isMac() || Platform.isLinux()) {
				// Each of the three path properties is set only when that folder exists in the
				// home directory.
				File userHomeDir = new File(System.getProperty("user.home"));
				File myPicturesDir = new File(userHomeDir, "Pictures");
				if (myPicturesDir.exists()) {
					System.setProperty("my.pictures.path", myPicturesDir.getAbsolutePath());
				}
				File myMusicDir = new File(userHomeDir, "Music");
				if (myMusicDir.exists()) {
					System.setProperty("my.music.path", myMusicDir.getAbsolutePath());
				}
				File desktopDir = new File(userHomeDir, "Desktop");
				if (desktopDir.exists()) {
					System.setProperty("desktop.path", desktopDir.getAbsolutePath());
				}
			}

			/*
			 * Load Mac support dynamically
			 */
			if (!Platform.isMac()) {
				;
			} else {
				try {
					// Classloader accessed through Beans class
					Beans.instantiate(MileNix.class.getClassLoader(), "se.dradedex.milenix.SpecialMacHandler");
				} catch (ClassNotFoundException | NoClassDefFoundError e) {
					err.println("Error: Failed to load extended Mac support."
							+ "Needs Java 9+ for that.");
				}
			}

			/*
			 * Use additional support available on Windows to get default directories
			 */
			if (!Platform.isWindows()) {
				;
			} else {
				// On Windows the shell's known folders set the same three properties; any failure
				// is printed and startup continues.
				try {
					System.setProperty("my.pictures.path", Shell32Util.getMyPicturesPath());
					System.setProperty("my.music.path", Shell32Util.getMyMusicPath());
					System.setProperty("desktop.path", Shell32Util.getDesktopPath());
				} catch (Throwable ex) {
					ex.printStackTrace(err);
				}
			}
			
			/*
			 * Install some dynamics LAFs
			 */
			if (!Platform.isLinux()) {
			}
			else {
				;
			}

			UIManager.installLookAndFeel("FlatDark", "com.formdev.flatlaf.FlatDarkLaf");
			UIManager.installLookAndFeel("FlatLight", "com.formdev.flatlaf.FlatLightLaf");
			UIManager.installLookAndFeel("FlatDarcula", "com.formdev.flatlaf.FlatDarculaLaf");
			UIManager.installLookAndFeel("FlatLaf macOS Light", "com.formdev.flatlaf.themes.FlatMacLightLaf");
			UIManager.installLookAndFeel("FlatLaf macOS Dark", "com.formdev.flatlaf.themes.FlatMacDarkLaf");

			// Each theme is registered under its own name with one shared class name; the theme
			// itself is looked up by name when the look and feel is set below.
			for (Map.Entry<String, IntelliJTheme> e : LaF.getThemes().entrySet()) {
    			UIManager.installLookAndFeel(e.getKey(), "com.formdev.flatlaf.FlatIntelliJLaf");
			}
            
			/*
			 * Parse the command line options
			 */
			Properties commandLineProperties = BeanBinder.parseArgsOptions(args);

			/*
			 * Apply the command line options to the config
			 */
			BeanBinder.setProperties(Config.getConfig(), commandLineProperties);

			/*
			 * Load the text resources
			 */
			SmartResourceBundle.getBundle(config.progDir, "texts/texts");

			/*
			 * If we have parameters to process without launching a GUI skip the rest
			 */
			if (commandLineProperties.size() > 0 && !commandLineProperties.containsKey("ui")) {

				// Any command line option other than ui means a console run: the job runs in the
				// MileNixConsole constructor, the elapsed time is printed and the process exits
				// with 0 without a GUI.
				Stopwatch timer = new Stopwatch();
				timer.start();
				new MileNixConsole(commandLineProperties);
				System.out.println("Elapsed time: " + timer);
				System.exit(0);
				return;
			}

			/*
			 * Set Look and Feel
			 */
			IntelliJTheme theme = LaF.getThemes().get(config.getLookAndFeelName());
			// A name matching a bundled theme builds the look and feel from that theme; otherwise
			// the name is mapped to a class name. A failure only prints a message and leaves the
			// current look and feel.
			try {
				if (theme != null) {
					UIManager.setLookAndFeel(IntelliJTheme.createLaf(theme));
				}
				else {
					UIManager.setLookAndFeel(LaF.getClassNameFromName(config.getLookAndFeelName()));
				}
			} catch (Exception ex) {
				System.err.println("Could not load look&feel " + config.getLookAndFeelName());
			}

			// Fallback colors where the look and feel has none
			UIDefaults defaults = UIManager.getDefaults();
			// Added only when the look and feel has no value, but the dark branch below overwrites
			// both regardless.
			if (defaults.getColor("textSublimeText") == null) {
				defaults.put("textSublimeText", new ColorUIResource(64, 64, 64));
			}
			// The image border color
			if (defaults.getColor("imageBorder") == null) {
				defaults.put("imageBorder", new ColorUIResource(220, 220, 220));
			}

			// Dark themes get light text shades, a darker image border and 48 pixel option pane
			// icons; MileNixBorders reads imageBorder when it first builds its image border.
			if (LaF.isDark()) {
				defaults.put("textHighlight", new ColorUIResource(0xa4, 0xcd, 0xff));
				defaults.put("text", new ColorUIResource(Color.decode("#2c2f31")));
				defaults.put("textInactiveText", new ColorUIResource(Color.decode("#999999")));
				defaults.put("textSublimeText", new ColorUIResource(Color.decode("#dddddd")));
				defaults.put("imageBorder", new ColorUIResource(Color.decode("#505050")));
				defaults.put("link.foreground", new ColorUIResource(Color.decode("#589df6")));
				defaults.put("OptionPane.questionIcon", new IconUIResource(Icons.get("help-24", 48)));
				defaults.put("OptionPane.informationIcon", new IconUIResource(Icons.get("info-24", 48)));
				defaults.put("OptionPane.warningIcon", new IconUIResource(Icons.get("warning-24", 48)));
				defaults.put("OptionPane.errorIcon", new IconUIResource(Icons.get("error-24", 48)));
			}

			setFontSize(config.getFontSize());

			/*
			 * If there is a skin file to be installed, jump to that procedure
			 */
			if (args.length > 0 && args[0].endsWith(".jaskin")) {
				// A .jaskin argument opens the skin installer, set to exit the program when
				// closed, instead of the main GUI; a .jaext argument installs a plugin and also
				// skips the GUI.
				SkinManager sm = new SkinManager();
				sm.setExitOnClose(true);
				sm.installSkin(new File(args[0]));
				return;
			}
			
			if (args.length > 0 && args[0].endsWith(".jaext")) {
				PluginManager.installPlugin(new File(args[0]));
				return;
			}

			/*
			 * Now it is safe to launch our main GUI.
			 */
			new MileNix(args);

		} catch (MissingResourceException ex) {
			ex.printStackTrace(System.out);
			err.println(
					"MileNix: Cannot locate resources. Either set -programDirectory to MileNix install directory or run MileNix from its install directory.");
		} catch (Throwable e) {
			// A missing JavaFX class surfaces as an error whose message is that class's path, and
			// gets only a hint about module arguments. Other errors are printed and shown on the
			// splash if one exists; otherwise the process exits with the length of the error's
			// class name as status.
			if ("javafx/beans/binding/BooleanExpression".equals(e.getMessage())) {
				System.err.println("Missing JavaFX runtime. Needed arguments: --module-path=$JAVAFX_HOME/lib --add-modules javafx.graphics,javafx.swing,javafx.web");
			}
			else {
				e.printStackTrace(err);
				if (splash != null) {
					splash.onError(e);
				} else {
					System.exit(e.getClass().getName().length());
				}
			}
		}
	}

	/**
	 * Handles a later launch's arguments: waits until the GUI is up, then on the event thread
	 * restores an iconified frame and brings it forward. The first argument must exist; if it is
	 * empty nothing more happens, a skin or plugin file is installed, and otherwise every argument
	 * is added to the frame as a file.
	 */
	public static void secondaryMain(final String[] args) {
		ensureGuiStarted();
		synchronized (initializedOkMonitor) {
			SwingUtilities.invokeLater(() -> {
				if (mainFrame.getExtendedState() == Frame.ICONIFIED) {
					mainFrame.setExtendedState(Frame.NORMAL);
				}
				mainFrame.toFront();
				if (args[0].length() > 0) {
					if (args[0].endsWith(".jaskin")) {
						new SkinManager().installSkin(new File(args[0]));
					}
					else if (args[0].endsWith(".jaext")) {
						PluginManager.installPlugin(new File(args[0]));
					}
					else {
						List<File> files = new ArrayList<>();
						for (String s : args) {
							files.add(new File(s));
						}
						MileNixContext.getInstance().getFrame().addFiles(files);
					}
				}
			});
		}
	}

	/**
	 * Polls every 100 ms; an interrupt is printed and waiting resumes, so it returns only once
	 * initialized is true.
	 */
	private static void ensureGuiStarted() {
		while (!initialized) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Needs both a URL and a class name from the site settings, else does nothing. A separate
	 * thread loads the class from that URL with the thread class's loader as parent, creates it
	 * through its no-argument constructor, initialises it with the plugin context and registers
	 * it; reflection and URL errors are printed only in debug mode.
	 */
	private void launchOnStartCode() {
        final String onStartCodeUrl = MileNixSite.getInstance().getOnStartCodeUrl();
        final String onStartCodeClass = MileNixSite.getInstance().getOnStartCodeClassName();
        
        if (onStartCodeUrl == null || onStartCodeClass == null) {
            return;
        }
        
        Thread t = new Thread("onStartCodeThread") {
            @Override
            public void run() {
                try {
                    URLClassLoader cl = new URLClassLoader(new URL[] { new URL(onStartCodeUrl) }, getClass().getClassLoader());
                    Class clazz = cl.loadClass(onStartCodeClass);
                    MileNixPlugin onStartPlugin = (MileNixPlugin)clazz.getConstructor().newInstance();
                    onStartPlugin.init(MileNixContext.getInstance().getPluginContext());
                    PluginManager.registerPlugin(onStartPlugin);
                }
                catch (ReflectiveOperationException | MalformedURLException ex) {
                    if (Config.getConfig().isDebugMode()) {
                        ex.printStackTrace(err);
                    }
                }
            }
        };
        t.start();
	}

	private static boolean isAtleastJava9() {
		return Double.parseDouble(System.getProperty("java.specification.version")) >= 9;
	}

	/**
	 * Only the header font is derived, at 18 points; a read or format error is printed and
	 * headerFont stays null.
	 */
	private static void registerFonts() {
		try {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			Font font = Font.createFont(Font.TRUETYPE_FONT, MileNix.class.getResourceAsStream("fonts/OpenSans-Light.ttf"));
			headerFont = font.deriveFont(Font.PLAIN, 18f);
		} catch (IOException | FontFormatException ex) {
			System.err.println(ex);
		}
	}
}
