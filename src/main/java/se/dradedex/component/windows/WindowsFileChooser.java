package se.dradedex.component.windows;

import javax.swing.JFileChooser;

import se.dradedex.component.FileChooser;

/**
 * File chooser used on Windows: the Swing chooser, which takes the Windows look there.
 */
public class WindowsFileChooser extends JFileChooser implements FileChooser {
}
