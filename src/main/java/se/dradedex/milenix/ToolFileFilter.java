package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.Set;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;

import se.dradedex.util.IO;

/**
 * A FileFilter that only accepts tool files for which JSR-223 scripting is available.
 */
class ToolFileFilter implements FileFilter {
  /**
   * A set of all extensions supported by the ScriptEngineManager.
   */
  private final Set<String> supportedExtensions = new HashSet<>();

  /**
   * The set of extensions is built once per filter from the script engines installed when the
   * filter is created.
   */
  ToolFileFilter() {
    /*
     * Get all engines and extensions
     */
    ScriptEngineManager mgr = new ScriptEngineManager();
    for (ScriptEngineFactory factory : mgr.getEngineFactories()) {
      for (String ext : factory.getExtensions()) {
        supportedExtensions.add(ext);
      }
    }
  }

  /**
   * Accepts all files whose extension has a scripting engine installed. Directories are rejected.
   * @param file the file to check.
   * @return true if the file is not a directory and an engine knows how to use the file.
   */
  @Override
  public boolean accept(File file) {
    if (file.isDirectory()) {
      return false;
    }
    // The extension is lowercased before lookup, so a file's upper-case extension matches only if
    // the engine reports it in lower case.
    return supportedExtensions.contains(IO.extensionOf(file).toLowerCase());
  }
}
