package se.dradedex.milenix;

import java.io.File;
import java.io.Serializable;

import se.dradedex.io.ChainedDirectory;
import se.dradedex.util.Platform;

/**
 * Process-wide set of program, skins, plugins, extension and configuration directories, created on
 * first use.
 */
public class MiniConfig implements Serializable {
  private static MiniConfig theConfig;
  public File progDir;
  public File skinsDir;
  public File pluginsDir;
  public ChainedDirectory chainedExtDir;
  public File configDir;

  /**
   * The working directory is tried first. Without a skins folder there, the installation-dir
   * property wins, else the folder of a milenix.jar on the class path.
   */
  private MiniConfig() {
    // Find config dir
    setConfigDir();
    // Find program dir
    progDir = new File("").getAbsoluteFile();
    newProgDir();
    if (!skinsDir.exists()) {
      String instDirName = System.getProperty("milenix.installation.dir");
      if (instDirName == null) {
        String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
        // Fallback treats the whole class path as one file, which exists only for a single-entry
        // path.
        File classPath = new File(System.getProperty("java.class.path"));
        for (String path : paths) {
           if (path.toLowerCase().contains("milenix.jar")) {
            classPath = new File(path);
            break;
          }
        }
        if (classPath.exists()) {
          // Running as .jar file
          progDir = classPath.getAbsoluteFile().getParentFile();
          // Recorded so later lookups of the installation dir find this folder.
          System.setProperty("milenix.installation.dir", progDir.getAbsolutePath());
        }
      }
      else {
        progDir = new File(instDirName);
      }
      newProgDir();
    }
  }

  public static MiniConfig getMiniConfig() {
    if (theConfig == null) {
      theConfig = new MiniConfig();
    }
    return theConfig;
  }

  private void newProgDir() {
    skinsDir = new File(progDir, "skins");
    pluginsDir = new File(progDir, "plugins");
    // The config dir's ext folder is chained ahead of the program's.
    chainedExtDir = new ChainedDirectory(new File(configDir, "ext"), new ChainedDirectory(new File(progDir, "ext")));
  }

  /**
   * Order: appdata property, APPDATA variable, then the platform default. Other systems use
   * .milenix in the home folder.
   */
  private void setConfigDir() {
    File appdataDir = null;

    String appdata = System.getProperty("appdata");
    if (appdata == null) {
      try {
        appdata = System.getenv("APPDATA");
      } catch (Throwable t) {
                //no environment var
      }
    }

    if (appdata != null) {
            //prefer environment variable to the OS default
      appdataDir = new File(appdata);
    } else if (Platform.isWindows()) {
      File f = new File(System.getProperty("user.home"), "Application Data");
      if (f.exists()) {
        appdataDir = f;
      }
    } else if (Platform.isMac()) {
      appdataDir = new File(System.getProperty("user.home"), "Library");
    } else {
      configDir = new File(System.getProperty("user.home"), ".milenix");
    }

    if (appdataDir != null) {
      configDir = new File(appdataDir, "MileNix");
    }

    // Reached only on Windows with no APPDATA and no Application Data folder.
    if (configDir == null) {
      throw new RuntimeException("Couldn't find configuration directory. Check your APPDATA environment variable");
    }
  }
}
