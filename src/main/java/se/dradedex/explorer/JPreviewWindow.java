package se.dradedex.explorer;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import se.dradedex.milenix.MileNixFrameIcons;
import se.dradedex.milenix.Msg;

/**
 * The separate window the album preview is shown in when the preview mode is "windowed". The
 * browser panel is put in its content pane. Closing only hides it, so it can be shown again.
 */
@SuppressWarnings("serial")
public class JPreviewWindow extends JFrame {

    public JPreviewWindow() {
        super(Msg.get("ui.preview"));
        setIconImages(MileNixFrameIcons.getInstance().getWindowIcons());
        getContentPane().setLayout(new BorderLayout());
        // Closing only hides the frame, so the same window can be shown again and refilled when
        // the preview mode changes.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    }
}
