/*
 * Runs a small embedded Jetty HTTP server behind a non-modal dialog that shows a QR code, so that
 * a phone on the local network can upload files into the explorer's current folder. Opening the
 * dialog cancels any pending stop and starts the server if it is not running. On start it puts the
 * upload address plus a random token into the QR code and announces the service over Zeroconf.
 * Hiding the dialog schedules a stop after five minutes of inactivity. GET on /send serves a
 * localized HTML upload page, and POST streams multipart files to disk while driving the progress
 * bar and notifications.
 */
package se.dradedex.explorer;

import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogManager;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import net.milenix.component.JQRComponent;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import se.dradedex.component.JNotification;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.WrappableJLabel;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.JNewProjectDialog;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Sounds;
import se.dradedex.milenix.Tracer;
import se.dradedex.net.NetUtil;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.MyJSONObject;
import se.dradedex.util.Replacer;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.Stopwatch;

import xyz.gianlu.zeroconf.Service;
import xyz.gianlu.zeroconf.Zeroconf;

public class FileReceivingServer extends JSmartDialog {
	/**
	 * Created lazily by getInstance and reused afterwards, so the server, the port and the token
	 * live on across openings of the dialog.
	 */
	private static FileReceivingServer instance;
	private Server server;
	private int port;
	/** Part of the address that the QR code shows; a post without it is refused */
	private final String token = new BigInteger(130, new SecureRandom()).toString(32);
	private final MileNixExplorer explorer;
	JLabel message = new WrappableJLabel(Msg.get("ui.addFromPhoneMessage"));
	JQRComponent qrComp = new JQRComponent();
	JProgressBar progressBar = new JProgressBar();

	Zeroconf zeroconf = new Zeroconf();
	Service service;
	/**
	 * Pending delayed stop of the server; it is null while the dialog is open and set when the
	 * dialog is hidden.
	 */
	ScheduledFuture stopFuture;

	class FileReceivingServlet extends HttpServlet {
		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp)
				throws ServletException, IOException {
			// Calling equals on the token means a missing parameter (null) gets 403 instead of
			// throwing.
			if (!token.equals(req.getParameter("token"))) {
				resp.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			boolean isMultipart = ServletFileUpload.isMultipartContent(req);
			// A post that is not multipart gets the default empty response.
			if (!isMultipart)
				return;
			JNotification note = new JNotification(Msg.get("ui.receivingFiles")+"...", JNotification.Type.INFO);
			note.setExpiration(6);
			note.setPriority(JNotification.Priority.HIGH);
			explorer.parent.showNotification(note);
			File targetFile = null;
			try {
				// A stop is pending only while the dialog is hidden, so an upload then pushes the
				// five-minute inactivity stop back.
				if (stopFuture != null)
					rescheduleStop();
				Sounds.play("Blow.aiff");
				progressBar.setIndeterminate(true);
				progressBar.setString(Msg.get("ui.receivingFiles"));
				resp.setContentType("application/json");
				File targetDir = explorer.getCurrentFolder().getFile();
				// File.getName is empty for a root path such as "/", so files go to the import
				// directory instead, which later opens the new-project dialog.
				if ("".equals(targetDir.getName())) {
					IO.IMPORT_DIR.mkdirs();
					targetDir = IO.IMPORT_DIR;
				}
				ServletFileUpload upload = new ServletFileUpload();
				FileItemIterator iter = upload.getItemIterator(req);
				int i = 0;
				// Used in the progress label until a "fileCount" form field is read; items arrive
				// in stream order, so that field only affects files that come after it.
				int fileCount = 10;
				// 256 KiB copy buffer, shared by every file in the request.
				byte[] buf = new byte[0x40000];
				Stopwatch sw = new Stopwatch().start();
				long totalBytes = 0;
				while (iter.hasNext()) {
					FileItemStream item = iter.next();
					String fieldName = item.getFieldName();
					try (InputStream in = item.openStream()) {
						if (item.isFormField()) {
							if ("fileCount".equals(fieldName)) {
								// A non-numeric value throws NumberFormatException, which the
								// RuntimeException handler below logs and rethrows.
								fileCount = Integer.parseInt(Streams.asString(in));
								progressBar.setIndeterminate(false);
								progressBar.setMaximum(fileCount);
								Tracer.getInstance().trace("receiving files from phone", "fileCount:"+fileCount);
							}
						}
						else {
							String fileName = item.getName();
							// File parts with an empty or missing name are skipped and not
							// counted.
							if (!"".equals(fileName) && fileName != null) {
								progressBar.setString(Msg.get("ui.receivingFile", i+1, fileCount));
								// Keep only the last name component so uploads stay inside the target folder
								targetFile = new File(targetDir, new File(fileName).getName());
								long fileBytes = 0;
								// An existing file with the same name in the target folder is
								// overwritten.
								try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(targetFile))) {
									int n;
									while ((n = in.read(buf)) > 0) {
										os.write(buf, 0, n);
										fileBytes += n;
										totalBytes += n;
									}
								}
								// i counts only files written to the end, and the reply reports
								// it; three files posted give {"status":"ok","fileCount":3}.
								i++;
								progressBar.setValue(i);
							}
						}
					}
				}
				sw.stop();
				resp.setStatus(200);
				MyJSONObject json = new MyJSONObject();
				json.put("status", "ok");
				json.put("fileCount", i);
				json.toJson(resp.getWriter());
				// With zero files there is no sound, notification or project dialog, but the
				// dialog still closes below unless it is kept open.
				if (i > 0) {
					System.out.println(Msg.get("ui.receivedNFilesTimed", i, new DataAmount(totalBytes),
							Config.getConfig().getDateFormatter().format(new Date()), sw,
							new DataAmount(totalBytes/sw.getSecs()) + "/s"));
					Sounds.play("Ping.aiff");
					String okMessage = Msg.get("ui.receivedNFiles", i, Config.getConfig().getDateFormatter().format(new Date()));
					note = new JNotification(okMessage, JNotification.Type.INFO);
					note.setExpiration(6);
					note.setPriority(JNotification.Priority.HIGH);
					explorer.parent.showNotification(note);
					// Comparing by reference works because targetDir was assigned the
					// IO.IMPORT_DIR object itself above.
					if (targetDir == IO.IMPORT_DIR)
						SwingUtilities.invokeLater(() -> {
							JNewProjectDialog newProjectDialog = new JNewProjectDialog(explorer.parent);
							String albumNameSuggestion = findAlbumNameSuggestion();
							newProjectDialog.setAlbumName(albumNameSuggestion);
							newProjectDialog.setFiles(Arrays.asList(IO.IMPORT_DIR.listFiles()), 2);
							explorer.parent.show(newProjectDialog);						
						});
				}
				// Hides the dialog two seconds after a transfer, and hiding it in turn schedules
				// the server stop.
				if (!qrComp.isKeepOpen())
					MileNixUtilities.schedule(() -> setVisible(false), 2, TimeUnit.SECONDS);
			}
			catch (EOFException ex) {
				// A stream that ends mid-transfer is reported with the name of the file being
				// written, and no JSON reply is sent.
				Debug.showErrorDialog(explorer, "Transfer aborted for " + targetFile.getName(), ex);
			}
			catch (FileUploadException ex) {
				ex.printStackTrace(System.err);
				throw new ServletException(ex);
			}
			catch (IOException ex) {
				ex.printStackTrace(System.err);
				throw ex;
			}
			catch (RuntimeException ex) {
				ex.printStackTrace(System.err);
				throw ex;
			}
		}
	
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp)
				throws ServletException, IOException {
			resp.setContentType("text/html");
			resp.setStatus(200);
			Replacer r = new Replacer();
			SmartResourceBundle rb = Msg.getResourceBundle();
			// Each "afp.xxx" key fills the placeholder "${xxx}"; for example "afp.title" replaces
			// "${title}" in the template.
			for (String key : rb.getKeys()) {
				if (key.startsWith("afp."))
					r.add("${"+key.substring(4)+"}", rb.getString(key));
			}
			// The template is read from the program directory on every GET.
			try (Reader reader = new FileReader(new File(Config.getConfig().progDir, "system/fileupload.html"),
					Charset.forName("UTF8"))) {
				r.processStreams(reader, resp.getWriter());
			}
		}
				
		private String findAlbumNameSuggestion() {
			DateTimeFormatter fmt = DateTimeFormatter.ofPattern("MMM d", Locale.getDefault());
			String suggestedName = Msg.get("ui.myPhone")+" "+fmt.format(LocalDate.now());
			File myAlbumsDir = new File(Config.getConfig().getMyAlbumsLocation());
			return IO.ensureUnique(myAlbumsDir, suggestedName).getName();
		}
	}

	Action closeAction = new AbstractAction(Msg.get("close")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			setVisible(false);
		}
	};

	/**
	 * Any earlier pending stop is cancelled first, so only one is ever pending. The task stops
	 * Jetty and withdraws the Zeroconf announcement, and it returns null so the lambda acts as a
	 * Callable.
	 */
	private void rescheduleStop() {
		if (stopFuture != null)
			stopFuture.cancel(true);
		stopFuture = MileNixUtilities.schedule(() -> {
			server.stop();
			System.out.println("File transfer server stopped due to inactivity");
			if (service != null)
				zeroconf.unannounce(service);
			return null;
		}, 5, TimeUnit.MINUTES);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		try {
			if (visible) {
				// Opening the dialog cancels a pending stop, so the server keeps running while the
				// dialog is visible.
				if (stopFuture != null) {
					stopFuture.cancel(true);
					stopFuture = null;
				}
				progressBar.setValue(0);
				progressBar.setString("");
				progressBar.setIndeterminate(false);
				// The QR address and the network announcement are set up only when the server
				// actually starts, which includes a restart after an inactivity stop.
				if (!server.isRunning()) {
					server.start();
					System.out.println("File transfer server listening on port " + port);
					URL u = new URL("http", NetUtil.getLocalHostAddress(), port, "/send");
					// The token goes only to the QR code, not to the address announced on the network
					qrComp.setUrl(u.toExternalForm() + "?token=" + token);
					// Lowers the Zeroconf library's logging to warnings only.
					LogManager.getLogManager().getLogger("xyz.gianlu.zeroconf.Zeroconf").setLevel(Level.WARNING);
					// Announcing runs on its own thread so it does not block the caller; service
					// is assigned there, so the stop task sees null if it runs before the
					// announcement.
					new Thread(() -> {
						service = new Service("mileNix", "http", port).putText("url", u.toExternalForm());
						zeroconf.announce(service);
					}).start();
				}
				try {
					// Restricts Zeroconf to IPv4 on all interfaces and closes it at JVM exit; this
					// runs on every opening, not only when the server starts.
					zeroconf.setUseIpv4(true).setUseIpv6(false).addAllNetworkInterfaces();
					Runtime.getRuntime().addShutdownHook(new Thread(zeroconf::close));
				}
				catch (IOException ex) {
					Debug.showErrorDialog(explorer, ex);
				}
				pack();
			}
			else {
				rescheduleStop();
			}
		}
		catch (Exception ex) {
			// Any failure, such as Jetty failing to start, is shown in an error dialog while the
			// dialog stays visible.
			Debug.showErrorDialog(this, ex);
		}
	}

	public FileReceivingServer(MileNixExplorer explorer) {
		super(explorer.parent, Msg.get("ui.addFromPhoneTitle"), false);
		this.explorer = explorer;
		// The search for a free port starts at 8090; the chosen port stays fixed for the life of
		// this instance.
		port = NetUtil.getFreeServerPort(8090);
		server = new Server(port);
		ServletContextHandler handler = new ServletContextHandler();
		handler.setContextPath("/");
		server.setHandler(handler);
		ServletHolder holder = new ServletHolder(new FileReceivingServlet());
		// Only /send is mapped: GET returns the upload page and POST receives files.
		handler.addServlet(holder, "/send");
		registerActions(closeAction);
		progressBar.setStringPainted(true);
		getContentPane().setLayout(new RiverLayout());
		add("center", qrComp);
		add("br hfill", message);
		add("br left hfill", progressBar);
		ContextHelp help = ContextHelp.getInstance();
		help.installHelpButton(this, ContextHelp.Corner.TOP_RIGHT);
		help.add((JComponent) getContentPane(), "AddFromPhone");
		pack();
	}

	static void show(MileNixExplorer explorer) {
		Tracer.getInstance().trace("add from phone dialog opened");
		getInstance(explorer).setVisible(true);
	}

	/**
	 * Unsynchronized lazy creation, reached through show.
	 */
	private static FileReceivingServer getInstance(MileNixExplorer explorer) {
		if (instance == null)
			instance = new FileReceivingServer(explorer);
		return instance;
	}
	
	/**
	 * Formats a byte count or byte rate as KB or MB with one decimal.
	 */
	private static class DataAmount {
		private String kiloUnit = "KB";
		private String megaUnit = "MB";
		private double byteRate;
		private DecimalFormat oneDec = new DecimalFormat("0.0");
		
		public DataAmount(double byteRate) {
			this.byteRate = byteRate;
		}

		@Override
		public String toString() {
			// The comparison is strict, so 1,048,576 bytes print as "1024.0 KB" while 3,145,728
			// print as "3.0 MB"; 512,000 print as "500.0 KB".
			if (byteRate > 1024d*1024d) {
				return formatAsMega(byteRate) + " " + megaUnit;
			}
			else {
				return formatAsKilo(byteRate) + " " + kiloUnit;
			}
		}

		protected String formatAsMega(double value) {
			return oneDec.format(value / 1024d/ 1024d);
		}
		
		protected String formatAsKilo(double value) {
			return oneDec.format(value / 1024d);
		}
	}
}
