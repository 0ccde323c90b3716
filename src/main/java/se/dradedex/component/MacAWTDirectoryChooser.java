/*
 * Implements DirectoryChooser with an AWT FileDialog, switched into folder selection by a system
 * property only while it is shown.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;

class MacAWTDirectoryChooser implements DirectoryChooser {
  private FileDialog dialog;

  public MacAWTDirectoryChooser(Window parent) {
    // Only a Frame or Dialog parent is accepted; any other, null included, throws
    // IllegalArgumentException.
    if (parent instanceof Frame)
      dialog = new FileDialog((Frame)parent);
    else if (parent instanceof Dialog)
      dialog = new FileDialog((Dialog)parent);
    else
      throw new IllegalArgumentException("Parent not instance of Frame or Dialog. It's a " + (parent != null ? parent.getClass() : null));
  }

  public void setCurrentDirectory(File dir) {
    dialog.setDirectory(dir.getAbsolutePath());
  }

  public File getCurrentDirectory() {
    String dir = dialog.getDirectory();
    return dir != null ? new File(dir) : null;
  }

  public void setSelectedFile(File file) {
    // Pre-selects by opening in the file's parent folder with its name filled in.
    setCurrentDirectory(file.getParentFile());
    dialog.setFile(file.getName());
  }

  public File getSelectedFile() {
    if (dialog.getFile() == null)
      return null;
    File f = new File(dialog.getDirectory(), dialog.getFile());
    // A chosen entry that is not a directory yields its parent.
    return f.isDirectory() ? f : f.getParentFile();
  }

  public void setDialogTitle(String title) {
    dialog.setTitle(title);
  }

  public int showOpenDialog(Component parent) {
    // The previous value, or "false" if it was unset, is put back after the blocking setVisible
    // returns.
    String def = System.getProperty("apple.awt.fileDialogForDirectories", "false");
    System.setProperty("apple.awt.fileDialogForDirectories", "true");
    dialog.setVisible(true);
    System.setProperty("apple.awt.fileDialogForDirectories", def);
    // A null file means the dialog was cancelled.
    return dialog.getFile() != null ? JFileChooser.APPROVE_OPTION : JFileChooser.CANCEL_OPTION;
  }

}
