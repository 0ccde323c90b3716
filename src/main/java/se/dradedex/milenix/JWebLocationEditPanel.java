/*
 * Builds a Swing panel that creates a web-location entry in an album folder from a target address
 * and an optional image address. Each address has an update action that runs a SwingWorker off the
 * event thread, shows a spinner and renames its button to cancel while the worker runs. The target
 * worker resolves the address and reads a title and description; if the image field is empty, it
 * fills in the page's image URL and starts the image worker. Results go into shared fields that
 * openDialog reads on OK to write a file, insert an album object and save the image. A single
 * change listener gets property events so the dialog can enable OK.
 */
package se.dradedex.milenix;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JBackgroundPanel;
import se.dradedex.component.JFileSelector;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextField;
import se.dradedex.util.Debug;

public class JWebLocationEditPanel extends ControlPanel {

    /**
     * The last target worker started, kept so that pressing the action again cancels it instead of
     * starting a second one.
     */
    SwingWorker updateTargetWorker;

    SwingWorker updateImageWorker;

    /**
     * Written by both workers' background threads and read on the event thread by done(), getImage
     * and isValidWebLocation.
     */
    private BufferedImage image;

    private AlbumObject currentFolder;

    private int insertIndex;

    /**
     * Holds at most one listener, because onChange replaces the previous one; while it is null, no
     * events are sent.
     */
    private PropertyChangeListener changeListener;

    private Action updateTargetURIAction = new AbstractAction(Msg.get("edit.update")) {

        @Override
        public void actionPerformed(ActionEvent e) {
            // A press while a worker still runs acts as cancel: cancel(true) interrupts the
            // worker, and done() still resets the spinner and label before get() throws a
            // CancellationException, which is ignored.
            if (updateTargetWorker != null && !updateTargetWorker.isDone()) {
                updateTargetWorker.cancel(true);
                return;
            }
            targetURISpinner.workStarted();
            putValue(Action.NAME, Msg.get("cancel"));
            updateTargetWorker = new SwingWorker<WebLocation, Void>() {

                private String resolved;

                @Override
                protected WebLocation doInBackground() throws Exception {
                    // A relative address still builds a WebLocation, but no representing image is
                    // looked up for it, so image keeps its earlier value.
                    URI u = getURI(targetURIField);
                    WebLocation wl = new WebLocation(u);
                    // Kept in a field because done() needs the resolved text and the worker's
                    // result is only the WebLocation.
                    resolved = wl.assertResolved().toASCIIString();
                    if (u.isAbsolute()) {
                        image = wl.findRepresentingImage();
                    }
                    return wl;
                }

                @Override
                protected void done() {
                    try {
                        targetURISpinner.workDone();
                        putValue(Action.NAME, Msg.get("edit.update"));
                        // get() rethrows a background failure as ExecutionException before any
                        // field is touched, so on failure the user's text stays in the field.
                        WebLocation wl = get();
                        String old = targetURI;
                        setTargetURI(resolved);
                        imagePanel.setBackgroundImage(image);
                        // old starts as "" and is never null, and the event fires only when the
                        // resolved address differs from the stored one.
                        if (changeListener != null && !old.equals(resolved)) {
                            changeListener.propertyChange(new PropertyChangeEvent(JWebLocationEditPanel.this,
                                    "targetURL", old, resolved));
                        }
                        title = wl.getTitle();
                        description = wl.getDescription();
                        // The page's image URL is used only when the image field is empty, so an
                        // address the user typed is never replaced. Calling the image action here
                        // starts the image worker, or cancels it if one is already running.
                        if (wl.getImageUrl() != null && imageURLField.getText().length() == 0) {
                            imageURLField.setText(wl.getImageUrl().toExternalForm());
                            updateImageURLAction.actionPerformed(e);
                        }
                    } catch (InterruptedException | CancellationException e) {
                    } catch (ExecutionException ex) {
                        // A failure still sends a targetURL event, with null values, so the
                        // listener can re-check whether OK should be enabled.
                        if (changeListener != null) {
                            changeListener.propertyChange(new PropertyChangeEvent(JWebLocationEditPanel.this,
                                    "targetURL", null, null));
                        }
                        Debug.showErrorDialog(JWebLocationEditPanel.this, ex.getCause());
                    }
                }
            };
            updateTargetWorker.execute();
        }
    };

    private Action updateImageURLAction = new AbstractAction(Msg.get("edit.update")) {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (updateImageWorker != null && !updateImageWorker.isDone()) {
                updateImageWorker.cancel(true);
                return;
            }
            imageURLSpinner.workStarted();
            putValue(Action.NAME, Msg.get("cancel"));
            updateImageWorker = new SwingWorker<BufferedImage, Void>() {

                @Override
                protected BufferedImage doInBackground() throws Exception {
                    // image is cleared first, so a failed or cancelled read leaves it null. done()
                    // never calls get(), so the failure only shows as an empty image.
                    image = null;
                    // The image address is resolved against the folder; the target URL, or null if
                    // it is relative or unparsable, is passed as the second argument.
                    image = WebLocation.readImage(toURL(imageURLField.getText()),getURL());
                    return image;
                }

                @Override
                protected void done() {
                    imageURLSpinner.workDone();
                    putValue(Action.NAME, Msg.get("edit.update"));
                    imagePanel.setBackgroundImage(image);
                    // This event fires after every run, including failed or cancelled ones, so the
                    // dialog re-checks validity each time.
                    if (changeListener != null) {
                        changeListener.propertyChange(new PropertyChangeEvent(JWebLocationEditPanel.this, "image",
                                null, null));
                    }
                    // imageURL takes the field text whatever the outcome of the read.
                    String oldImageURI = imageURL;
                    imageURL = imageURLField.getText();
                    if (changeListener != null && !oldImageURI.equals(imageURL)) {
                        changeListener.propertyChange(new PropertyChangeEvent(JWebLocationEditPanel.this, "imageURI",
                                oldImageURI, imageURL));
                    }
                }

            };
            updateImageWorker.execute();
        }
    };

    /**
     * URI.resolve keeps absolute addresses unchanged and resolves relative ones against the
     * folder's file URI. For example, "pic.jpg" resolved against "file:/albums/trip/" gives
     * "file:/albums/trip/pic.jpg"; File.toURI adds the trailing slash only for an existing
     * directory.
     */
    private URL toURL(String uri) throws MalformedURLException {
        URI rel = currentFolder.getFile().toURI();
        return rel.resolve(uri).toURL();
    }

    private String targetURI = "";

    private String imageURL = "";

    private String title = "";

    private String description = "";

    private JSmartTextField targetURIField = new JSmartTextField(20) {
        {
            addFocusListener(new FocusListener() {

                @Override
                public void focusGained(FocusEvent e) {
                    if (getText().length() == 0) {
                        setText("http://");
                        selectAll();
                    }
                }

                @Override
                public void focusLost(FocusEvent e) {
                }
            });
        }
    };

    private JSmartTextField imageURLField = new JSmartTextField(20);

    /**
     * The selector writes the chosen file into imageURLField in URL form, because
     * setURLFormat(true) is set in init().
     */
    private JFileSelector imageFileSelector = new JFileSelector(imageURLField);

    private JButton updateTargetURIButton = new JButton(updateTargetURIAction);

    private JButton imageURLBUtton = new JButton(updateImageURLAction);

    private JProgressSpinner targetURISpinner = new JProgressSpinner();

    private JProgressSpinner imageURLSpinner = new JProgressSpinner();

    private JBackgroundPanel imagePanel = new JBackgroundPanel();

    public String getTargetURI() {
        return targetURI;
    }

    /**
     * Updates the stored value and the field together, without firing any change event.
     */
    public void setTargetURI(String targetURI) {
        this.targetURI = targetURI;
        targetURIField.setText(targetURI);
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
        imageURLField.setText(imageURL);
    }

    public BufferedImage getImage() {
        return image;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
        imagePanel.setBackgroundImage(image);
    }

    public void onChange(PropertyChangeListener listener) {
        changeListener = listener;
    }

    /**
     * Returns null instead of throwing when the text is relative or unparsable, so the result can
     * be passed straight to readImage.
     */
    private URL getURL() {
        try {
            URI u = getURI(targetURIField);
            return u.isAbsolute() ? u.toURL() : null;
        } catch (MalformedURLException|URISyntaxException ex) {
            return null;
        }
    }

    /**
     * Only spaces are escaped; any other illegal character makes the URI constructor throw
     * URISyntaxException.
     */
    private URI getURI(JTextField tf) throws URISyntaxException {
        String text = tf.getText();
        URI uri = new URI(text.replace(" ", "%20"));
        return uri;
    }

    private void init() {
        // Installs a JVM-wide default authenticator; the dialog's OK and cancel actions reset it
        // to null.
        Authenticator.setDefault(new MyAuthenticator());
        add(new JLabel(Msg.get("ui.targetURL")));
        add("tab hfill", targetURIField);
        add(updateTargetURIButton);
        add(targetURISpinner);
        add("br", new JLabel(Msg.get("ui.imageURL")));
        add("tab hfill", imageURLField);
        add(imageFileSelector);
        add(imageURLBUtton);
        add(imageURLSpinner);
        add("p hfill vfill", imagePanel);
        imageFileSelector.setURLFormat(true);
        // currentFolder must already be set and non-null, which is why the constructor assigns the
        // fields before calling init().
        imageFileSelector.setCurrentDirectory(currentFolder.getFile());
        // Choosing a file loads its image at once through the image action.
        imageFileSelector.addActionListener(ae -> {
            updateImageURLAction.actionPerformed(null);
        });
        imagePanel.setBorder(MileNixBorders.createImageBorder());
        imagePanel.setPreferredSize(new Dimension(500, 350));
        validate();
        // The spinners stay hidden until a worker calls workStarted().
        targetURISpinner.setHidden(true);
        imageURLSpinner.setHidden(true);
        targetURIField.addActionListener(updateTargetURIAction);
        imageURLField.addActionListener(updateImageURLAction);
    }

    public JWebLocationEditPanel(AlbumObject currentFolder, int insertIndex) {
        this.currentFolder = currentFolder;
        this.insertIndex = insertIndex;
        init();
    }

    /**
     * OK requires non-blank target text and a loaded image; for example, "   " with an image gives
     * false.
     */
    boolean isValidWebLocation() {
        return targetURIField.getText().trim().length() > 0 && image != null;
    }

    public static void openDialog(Window parent, AlbumObject currentFolder, int insertIndex) {
        final JSmartDialog dialog = new JSmartDialog(parent, Msg.get("edit.webLocation"), Dialog.ModalityType.DOCUMENT_MODAL);
        final JWebLocationEditPanel panel = new JWebLocationEditPanel(currentFolder, insertIndex);
        dialog.add(panel);
        dialog.pack();
        Action cancelAction = new AbstractAction(Msg.get("cancel")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                Authenticator.setDefault(null);
                dialog.setVisible(false);
            }
        };

        Action okAction = new AbstractAction(Msg.get("ok")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                Authenticator.setDefault(null);
                dialog.setVisible(false);
                try {
                    // The WebLocation is built from the raw field text. Its file name decides
                    // where the file is written inside the folder's directory.
                    WebLocation wl = new WebLocation(panel.targetURIField.getText());
                    File webLocFile = new File(currentFolder.getFile(), wl.getFileName());
                    wl.writeToFile(webLocFile);
                    AlbumObject ao = currentFolder.getFactory().createInstance(webLocFile, currentFolder);
                    // The new object is inserted at insertIndex before its title and comment are
                    // set.
                    currentFolder.add(insertIndex, ao);
                    ao.setTitle(panel.title);
                    ao.setComment(panel.description);
                    // Without an image, no imageURI property or icon is stored.
                    if (panel.getImage() != null) {
                        AlbumObjectProperties props = ao.getProperties();
                        props.put("imageURI", panel.imageURLField.getText());
                        props.save();
                        ao.setRepresentingIcon(panel.getImage(), true);
                    }
                    currentFolder.fireModelChanged();
                } catch (URISyntaxException ex) {
                    Logger.getLogger(JWebLocationEditPanel.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(JWebLocationEditPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        // OK stays disabled until the first change event reports a valid location.
        okAction.setEnabled(false);
        panel.onChange(e -> {
            okAction.setEnabled(panel.isValidWebLocation());
        });
        dialog.registerActions(okAction, cancelAction);
        // Clearing the default button means Enter is not bound to OK, so in the two address fields
        // Enter runs their update actions.
        dialog.getRootPane().setDefaultButton(null);
        dialog.setVisible(true);
        panel.targetURIField.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                panel.targetURIField.requestFocusInWindow();
            }
        });
    }

    /**
     * Networking code calls this when a server asks for credentials. It shows a username and
     * password prompt, and returning null on cancel supplies no credentials.
     */
    private class MyAuthenticator extends Authenticator {
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            ControlPanel panel = new ControlPanel();
            JTextField userName = new JTextField(20);
            JPasswordField password = new JPasswordField(20);
            panel.add(new JLabel(getRequestingPrompt()));
            panel.add("br", new JLabel("Username:"));
            panel.add("tab", userName);
            panel.add("br", new JLabel("Password:"));
            panel.add("tab", password);
            int anwswer = JOptionPane.showConfirmDialog(JWebLocationEditPanel.this, panel, "Authentication Required",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (anwswer != JOptionPane.OK_OPTION) {
                return null;
            }
            return new PasswordAuthentication(userName.getText(), password.getPassword());
        }
    }
}
