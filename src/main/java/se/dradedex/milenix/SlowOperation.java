/*
 * Runs a subclass's operation on a daemon thread while a dialog shows the given label and the
 * caller waits in a secondary event loop. launch builds the dialog, starts the thread, shows the
 * dialog and enters the loop. run calls operation, records success or the thrown error, then hides
 * and disposes the dialog on the event thread; its windowClosed listener exits the loop so launch
 * can return. The abort action flags the abort and calls the subclass's abort. While the work
 * runs, an icon on the label blinks against an alternate icon, or a spinner is shown when the
 * label has no icon.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JSmartDialog;

public abstract class SlowOperation extends Thread {
	
	private JLabel label;
    private Icon icon;
	private Icon altIcon;
    private String title;
	private boolean alive = true;
	private boolean done = false;
	private boolean aborted = false;
	private Object result;
	private Throwable throwable;
    protected JSmartDialog dialog;
	protected JProgressSpinner spinner;
	
	public SlowOperation() {
		setDaemon(true);
	}
	
	public boolean launch(Window parent, String message, String title) throws Throwable {
		return launch(parent, new JLabel(message), null, title);
	}
	
	public boolean launch(Window parent, JLabel messageLabel, Icon altIcon, String title) throws Throwable {
		EventQueue eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
	    final SecondaryLoop loop = eventQueue.createSecondaryLoop();		

	    this.label = messageLabel;
		this.altIcon = altIcon;
        this.title = title;
        // The dialog's constructor reads label, title and altIcon, so they are assigned first, and
        // dialog must be set before start() because run() disposes it.
        dialog = new JSlowOperationDialog(parent);

        start();

        dialog.pack();
        dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				loop.exit();
			}
		});
        dialog.setVisible(true);
		// enter() keeps dispatching events while it waits and returns after the windowClosed
		// listener calls exit().
		loop.enter();

		// An error from operation is rethrown only when the user did not abort; after an abort any
		// error is dropped and false is returned.
		if (throwable != null && !aborted) {
			throw throwable;
		}

		return !aborted;
	}

	public JLabel getMessageLabel() {
		return label;
	}
	
	public Throwable getThrowable() {
		return throwable;
	}
	
	public void setResult(Object result) {
		this.result = result;
	}
	
	public Object getResult() {
		return result;
	}
	
	public boolean isDone(){
		return done;
	}

    /**
     * done is set only when operation returns normally, while alive is cleared on every outcome,
     * which ends the blinker loop.
     */
    @Override
	public void run() {
		try{
			operation();
			done = true;
		}catch(Throwable t){
			throwable = t;
		}
		alive = false;

		// Hiding and disposing run on the event thread; the dispose triggers windowClosed, which
		// releases launch.
		SwingUtilities.invokeLater(()->{
			dialog.setVisible(false);
			dialog.dispose();
		});
	}
	
	public abstract void operation() throws Throwable;
	public abstract void abort();
	/**
	 * aborted is set before abort() so launch reports false even if abort() makes operation throw.
	 */
	protected Action abortAction = new AbstractAction(Msg.get("abort")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			aborted = true;
			abort();
		}
	};

	/**
	 * Swaps the label between altIcon and the original icon every 500 ms until run clears alive,
	 * then stops the spinner if one exists.
	 */
	private void startBlinker(){
		Thread blinkerThread = new Thread("Blinker thread"){
			@Override
			public void run(){
				try{
					while(alive){
						sleep(500);
						label.setIcon(altIcon);
						sleep(500);
						label.setIcon(icon);
					}
					if (spinner != null) {
						spinner.setSpinning(false);
					}
				}catch(InterruptedException ignored){
				}
			}
		};
		blinkerThread.setDaemon(true);
		blinkerThread.start();
	}

    class JSlowOperationDialog extends JSmartDialog {
    	public JSlowOperationDialog(Window owner) {
    		super(owner, true);

			setTitle(title);
            JComponent content = (JComponent) getContentPane();
            content.setLayout(new BorderLayout());
            content.setBorder(new EmptyBorder(20, 20, 14, 20));
            content.add(label, BorderLayout.CENTER);
            registerActions(abortAction);

			// With no label icon a spinner is shown instead of blinking; without an alternate
			// icon, a fully transparent image of the icon's size is used, so the icon flashes on
			// and off.
			icon = label.getIcon();
			if (icon != null) {
				if (altIcon == null){
					BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
					altIcon = new ImageIcon(image);
				}
				startBlinker();
			} else{
				spinner = new JProgressSpinner(28, true);
				spinner.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
				content.add(spinner, BorderLayout.SOUTH);
			}
		}
	}
}
