/*
 * Adds file-selection operations on top of DirectoryChooser: dialog and selection modes,
 * listeners, file views, filters, open and save dialogs, and results with several files. The
 * signatures match JFileChooser's methods.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

public interface FileChooser extends DirectoryChooser {

  void setDialogType(int dialogType);

  void setMultiSelectionEnabled(boolean multiSelectionEnabled);

  void setFileSelectionMode(int fileSelectionDirectoriesOnly);

  void addActionListener(ActionListener actionListener);

  void setFileView(FileView fileView);

  void setFileFilter(FileFilter fileFilter);

  int showDialog(Component parent, String string) throws HeadlessException;

  int showSaveDialog(Component doIt) throws HeadlessException;

  File[] getSelectedFiles();
  
}
