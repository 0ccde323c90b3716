/*
 * Shows a dialog that reports transfer progress from TransferListener callbacks and lets the user
 * abort. Callbacks only store the newest ProgressEvent in lastEvent. The overridden paintComponent
 * of mainPanel takes that event and writes it into the labels, progress bar, taskbar and time
 * estimate, so events arriving between paints collapse to the last one. The abort flag is shared:
 * the abort button and window closing set it, each event then passed to updateProgressBar is told
 * to abort, and showing the dialog clears it again.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.event.ByteProgressEvent;
import se.dradedex.milenix.event.FileProgressEvent;
import se.dradedex.milenix.event.ProgressEvent;
import se.dradedex.milenix.event.TransferListener;
import se.dradedex.util.DataSizeFormatter;
import se.dradedex.util.Stopwatch;

public class JTransferProgressDialog extends JDialog implements TransferListener {
	
	/**
	 * NORMAL lets fileProcessingProgress and bytesTransferred update the dialog and shows the
	 * comparing-files text on show; HIRES makes those two callbacks do nothing.
	 */
	enum Type {
		NORMAL,
		HIRES
	}
	
	JPanel panel1 = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel mainPanel = new JPanel() {
		@Override
		protected void paintComponent(Graphics g) {
			// Apply the latest pending progress event while painting on the UI thread
			ProgressEvent pending = lastEvent;
			// Clearing before applying means each stored event is applied at most once; a later
			// paint with no new event leaves the labels as they are.
			lastEvent = null;
			if (pending != null) {
				doUpdateProgressBar(pending);
			}
			super.paintComponent(g);
		}
	};
	JPanel ButtonPanel = new JPanel();
	JButton abortButton = new JButton();
	FlowLayout flowLayout1 = new FlowLayout();
	JLabel directory = new JLabel();
	JProgressSpinner progressSpinner = new JProgressSpinner(18, true);
	JProgressBar progressBar = new JProgressBar();
	JLabel file = new JLabel();
	JLabel timeLeft = new JLabel();

	/**
	 * Restarted by reset each time the dialog is shown; its elapsed milliseconds drive the
	 * time-left estimate.
	 */
	Stopwatch timer = new Stopwatch();
	/**
	 * Set by the abort button or window closing and cleared by setVisible(true); while set,
	 * updateProgressBar no longer reopens the dialog and asks each incoming event to abort.
	 */
	boolean abort = false;
	/**
	 * Latest event message, reused by bytesTransferred as the prefix of its byte count text.
	 */
	String lastMsg = "";
	/**
	 * Optional callback run after the dialog is disposed by the abort button or window close; null
	 * means none.
	 */
	private Runnable onAbort;

	private Type type = Type.NORMAL;
	
	public Type getDialogType() {
		return type;
	}
	
	public void setDialogType(Type type) {
		this.type = type;
	}
	
	public JTransferProgressDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		// An exception while building the layout is only printed, so the dialog is still created,
		// possibly incomplete.
		try {
			jbInit();
			pack();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public JTransferProgressDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
		try {
			jbInit();
			pack();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onAbort(Runnable action) {
		onAbort = action;
	}

	//Component initialization
	void jbInit() throws Exception {
		panel1.setLayout(borderLayout1);
		abortButton.setText(Msg.get("abort"));
		abortButton.addActionListener(this::abortButton_actionPerformed);
		ButtonPanel.setLayout(flowLayout1);
		mainPanel.setLayout(new RiverLayout());
		directory.setText(Msg.get("upload.processingInfo"));
		file.setText(Msg.get("upload.fileLabel"));
		timeLeft.setText(Msg.get("upload.estimatedTimeLeftInfo"));
		progressBar.setString(Msg.get("upload.countLabel"));		
		
		panel1.setPreferredSize(new Dimension(300,151));
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window acts like the abort button: flag set, dialog hidden and
				// disposed, then onAbort run.
				abort = true;
				setVisible(false);
				dispose();
				if (onAbort != null) {
					onAbort.run();
				}
			}
		});
		getContentPane().add(panel1);
		panel1.add(mainPanel, BorderLayout.CENTER);
		mainPanel.add("br", directory);
		mainPanel.add("br", file);
		mainPanel.add("br hfill", progressBar);
		mainPanel.add("br", timeLeft);
		mainPanel.add(progressSpinner);
		panel1.add(ButtonPanel, BorderLayout.SOUTH);
		ButtonPanel.add(abortButton, null);
		
		progressSpinner.setDelay(100);
	}

	private static String twoDigits(int x) {
		if (x < 10)
			return "0" + x;
		else
			return "" + x;
	}

	/**
	 * Only minutes and seconds are padded: 3725 becomes 1:02:05, and 360000 becomes 100:00:00.
	 */
	public static String timerFormat(int secs) {
		int hours = secs / 3600;
		int minutes = (secs % 3600) / 60;
		int seconds = (secs % 60);
		return hours + ":" + twoDigits(minutes) + ":" + twoDigits(seconds);
	}

	@Override
	public void fileProcessingProgress(ProgressEvent e) {
		if (type == Type.NORMAL) {
			updateProgressBar(e);
		}
	}

	/**
	 * Fed the cumulative byte count of each ByteProgressEvent; its text form is shown after the
	 * byte totals.
	 */
	private DataRate rate = new DataRate();

	private ProgressEvent lastEvent;
	
	long lastUpdateTime;
	
	public void updateProgressBar(ProgressEvent e) {
		// The dialog is shown from a new daemon thread rather than the calling thread; once
		// aborted, further events do not reopen it.
		if (!isVisible() && !abort) {
			new Thread() {
			{setDaemon(true);}
			public void run() {
				setVisible(true);
			}}.start();
		}
		if (abort) {
			// Each event arriving after an abort is told to stop, which is how the abort reaches
			// the running transfer.
			e.abortProcessing();
		}
		// Only the newest event is kept; mainPanel applies it when it next paints.
		lastEvent = e;
	}
	
	private void doUpdateProgressBar(ProgressEvent e) {
		directory.setText(Msg.get("upload.processingInfo")+" "+e.subMessage);
		file.setText(e.msg);
		lastMsg = e.msg;
		progressBar.setIndeterminate(e.isIndeterminate());
		if (!e.isIndeterminate()) {
			// Byte counts are divided by 100 so long counts fit the int range of JProgressBar;
			// 5,000,000 of 8,000,000 becomes 50,000 of 80,000. File counts are shown as they are.
			// The maximum is set first, so the value is not cut to the previous maximum. The
			// taskbar percentage is skipped when total is 0 to avoid dividing by zero.
			long scale = e instanceof ByteProgressEvent ? 100 : 1;
			progressBar.setMaximum((int)(e.total/scale));
			progressBar.setValue((int)(e.processed/scale));
			// Update task bar progress
			if (e.total > 0)
				TaskbarProgress.setProgress(this, (int)(e.processed * 100 / e.total));
			// Update progress text
			if (e instanceof ByteProgressEvent) {
				rate.update(e.processed);
				progressBar.setString(DataSizeFormatter.formatXofY("progress.processingInfo2", e.processed, e.total) + "  (" + rate + ")");
			} else if (e instanceof FileProgressEvent) {
				progressBar.setString(Msg.get("upload.processingInfo2", e.processed, e.total));
			}
			// Update time estimate
			long elapsed = timer.getMillis();
			// Some progress is needed to avoid dividing by zero, and processed not above total
			// keeps the estimate from going negative. Example: 30,000 ms elapsed at 25 of 100
			// projects 120,000 ms in all, leaving 90 s, shown as 0:01:30.
			if (e.processed > 0 && e.processed <= e.total) {
				long totalMillis = (long) (elapsed * ((double) e.total / (double) e.processed));
				int secsLeft = (int)((totalMillis - elapsed) / 1000);
				timeLeft.setText(Msg.get("upload.estimatedTimeLeftInfo")+" "+timerFormat(secsLeft));
			}
		}
	}

	@Override
	public void progress(ProgressEvent e) {
		updateProgressBar(e);
	}

	@Override
	public void fileProcessingStarted(ProgressEvent e) {
		updateProgressBar(e);
	}

	@Override
	public void fileProcessingFinished(ProgressEvent e) {
		updateProgressBar(e);
	}

	@Override
	public void errorOccured(Throwable t, File f) {
	}

	public void bytesTransferred(long count) {
		if (type == Type.NORMAL) {
			// Appends the raw byte count to the last file message, writing the label directly
			// rather than through lastEvent.
			file.setText(lastMsg+" "+count+" "+Msg.get("upload.bytesInfo"));
		}
	}
	
	public void byteRead(int bytes) {
	}

	void abortButton_actionPerformed(ActionEvent e) {
		// The flag stays set afterwards because setVisible(false) does not clear it.
		abort = true;
		setVisible(false);
		dispose();
		if (onAbort != null) {
			onAbort.run();
		}
	}

	/**
	 * Blanks every text with a space and zeroes the bar and taskbar, then restarts the timer so
	 * estimates count from now.
	 */
	public void reset() {
		file.setText(" ");
		directory.setText(" ");
		progressBar.setString(" ");
		timeLeft.setText(" ");
		progressBar.setValue(0);
		TaskbarProgress.setProgress(this, 0);
		timer.reset();
		timer.start();
	}
	
	public void setVisible(boolean show) {
		// Showing always resets all texts and the timer; hiding clears the taskbar progress.
		progressSpinner.setVisible(show);

		if (show) {
			reset();
			// Center on parent
			java.awt.Dimension parentSize = getOwner().getSize();
			Dimension mySize = getSize();
			Point loc = getOwner().getLocation();
			// Centers on the owner: an owner at (100, 50) sized 800×600 with a 300×151 dialog
			// gives (350, 274).
			setLocation(loc.x + (parentSize.width - mySize.width) / 2, loc.y
					+ (parentSize.height - mySize.height) / 2);

			if (type == Type.NORMAL) {
				directory.setText(Msg.get("upload.comparingFilesInfo"));
			}

			progressBar.setStringPainted(true);
			// Showing clears abort, so a reused dialog accepts events again.
			abort = false;
		} else {
			TaskbarProgress.setProgress(this, 0);
		}

		super.setVisible(show);
	}

	void this_windowClosing(WindowEvent e) {
		// Sets only the flag; it neither hides the dialog nor runs onAbort.
		abort = true;
	}
}
