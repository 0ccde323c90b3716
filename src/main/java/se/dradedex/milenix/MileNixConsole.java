/*
 * Command-line front end that turns arguments into Properties and runs one job on an AlbumBean,
 * printing progress as the engine's and upload bean's listener. With "help" or "?" it only lists
 * the known options and their defaults. Otherwise it can load a project file, lets command-line
 * values override it, and then runs exactly one of three jobs: a tool script, an upload, or album
 * creation. Progress reaches the console through the listener callbacks below, which run while the
 * constructor's engine or upload calls are in progress.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Properties;

import se.dradedex.milenix.event.ProgressEvent;
import se.dradedex.milenix.event.TransferListener;
import se.dradedex.util.BeanBinder;

public class MileNixConsole implements AlbumBeanListener, TransferListener {

    public static void main(String[] args) throws Exception {
        Properties commandLineProperties = BeanBinder.parseArgsOptions(args);
        new MileNixConsole(commandLineProperties);
    }

    public MileNixConsole(Properties props) throws Exception {
        engine.addAlbumBeanListener(this);
        System.out.println(Msg.get("console.startupInfo", AlbumBean.getInternalVersion()));
        AlbumObjectFactory factory = new AlbumObjectFactory(engine);
        MileNixContext.getInstance().setAlbumObjectfactory(factory);

        // Only the presence of the key matters, so "-help" with any value or none shows the
        // listing and skips all processing.
        if (props.containsKey("help") || props.containsKey("?")) {
            Properties defs;

            // The defaults are the engine's bean properties plus the upload bean's, with
            // console-only options added under empty values so they also appear in the listing.
            defs = BeanBinder.getProperties(engine, true);
            BeanBinder.getProperties(uploadBean, defs);
            defs.setProperty("projectFile", "");
            defs.setProperty("programDirectory", Config.getConfig().progDir.toString());
            defs.setProperty("skinsDirectory", Config.getConfig().skinsDir.toString());
            defs.setProperty("runTool", "");
            defs.setProperty("uploadAll", "");
            defs.setProperty("smartUpload", "");

            System.out.println("\n" + Msg.get("console.helpInfo"));
            for (Map.Entry<Object,Object> e : defs.entrySet()) {
                // These keys are left out of the option listing.
                if (!e.getKey().equals("class") && !e.getKey().equals("userVariables")
                            && !e.getKey().equals("skinVariables")) {
                    System.out.println("-" + e.getKey() + " " + e.getValue());
                }
            }
            System.out.println(Msg.get("console.userVariableInfo"));
            System.out.println(Msg.get("console.requiredArgumentsInfo"));
        } else {
            File projectFile = null;

            if (props.containsKey("projectFile")) {
                projectFile = new File(props.getProperty("projectFile"));
                AlbumProject ap = new AlbumProject(projectFile);
                engine.setCurrentProject(ap);
                Properties fileProps = ap.getProperties();
                String accountProfileName = fileProps.getProperty("accountProfileName");
                if (accountProfileName != null) {
                    // An account named in the project file that cannot be found is skipped without
                    // error, and the upload bean keeps its own settings.
                    AccountProfile account = AccountManager.getInstance().findAccountByName(accountProfileName);
                    if (account != null) {
                        // The account's values go into the file properties before the command-line
                        // merge, so arguments can still override them.
                        BeanBinder.getProperties(account, fileProps);
                        uploadBean.setAccountProperties(account);
                    }
                }
                // Putting the arguments last lets them win: if the project file says skin=A and
                // the arguments say skin=B, the engine gets skin=B.
                fileProps.putAll(props);
                props = fileProps;
            }
            engine.setProperties(props);
            String toolName = props.getProperty("runTool");
            // runTool takes precedence over upload and album creation; the engine is initialised
            // before the script runs, and a missing script aborts with FileNotFoundException.
            if (toolName != null) {
                engine.init();
                File script = new File(toolName);
                if (!script.exists()) {
                    throw new FileNotFoundException(script.getAbsolutePath());
                } else {
                    engine.processScript(new File(toolName));
                }
            } else {
                // uploadAll passes true, a full upload, to uploadAlbum; smartUpload alone passes
                // false.
                if (props.containsKey("uploadAll") ||
                        props.containsKey("smartUpload")) {
                    BeanBinder.setProperties(uploadBean, props);
                    System.out.println("Connecting to " + uploadBean.getFtpServer() + " - " + uploadBean.getFtpUser());
                    uploadAlbum(props.containsKey("uploadAll"));
                } else {
                    // Without appendImages the album is built with smartMakeAlbum instead of
                    // makeAlbum.
                    if (props.containsKey("appendImages")) {
                        engine.makeAlbum();
                    } else {
                        engine.smartMakeAlbum();
                    }
                    System.out.println(Msg.get("console.albumCreationInfo") + " " + engine.getOutputDirectory());
                }
            }
        }
    }

    /**
     * disconnect sits in finally, so the connection is closed even when the upload throws; this
     * listener is registered again on every call.
     */
    private void uploadAlbum(boolean full) throws Exception {
        uploadBean.addTransferListener(this);
        uploadBean.connect();
        try {
            uploadBean.uploadAlbum(engine, full);
        } finally {
            uploadBean.disconnect();
        }
    }

    /**
     * processed == 0 marks the start of a batch and prints a header; later files print a line
     * without a newline, so the dots from fileProcessingProgress and then the done message follow
     * on the same line.
     */
    public void fileProcessingStarted(ProgressEvent e) {
        if (e.processed == 0) {
            System.out.println("\n" + Msg.get("console.processingInfo", new Object[] {e.subMessage, uploadBean.getFtpServer()}));
            System.out.println(e.msg);
        } else {
            System.out.print(Msg.get("console.FileInfo") + " " + e.msg + " (" + e.processed + "/" + e.total + ") ");
        }
    }

    public void fileProcessingProgress(ProgressEvent e) {
        System.out.print(".");
    }

    public void status(String msg) {
        System.out.println(msg);
    }

    public void fileProcessingFinished(ProgressEvent e) {
        System.out.println(Msg.get("console.processingDoneInfo"));
    }

    public void imageProcessingStarted(AlbumBeanEvent e) {
        if (e.imageNum == 0) {
            System.out.println("\n" + Msg.get("console.processingInfo", new Object[] {e.directory, engine.getOutputDirectory()}));
            System.out.println(e.msg);
        } else {
            // processedFiles is zero-based, so adding one shows the file being worked on: 2 of 10
            // already done prints "(3/10)".
            System.out.print(Msg.get("console.FileInfo") + " " + e.msg + " (" + (e.processedFiles + 1) + "/" + e.totalFiles + ") ");
        }
    }

    public void imageProcessingFinished(AlbumBeanEvent e) {
        System.out.println(Msg.get("console.processingDoneInfo"));
    }

    /**
     * Errors go to stderr with the file they concern, and processing is not stopped here.
     */
    public void errorOccured(Throwable t, AlbumObject ao) {
        System.err.println(Msg.get("console.errorProcessingInfo", new Object[] {ao.getFile(), t.toString()}));
    }

    public void errorOccured(Throwable t, File f) {
        System.err.println(Msg.get("console.errorProcessingInfo", new Object[] {f, t.toString()}));
    }

    /**
     * Field initializers run before the constructor body, so both beans exist by the time the
     * constructor registers listeners and reads properties.
     */
    AlbumBean engine = new AlbumBean();
    UploadBean uploadBean = new UploadBean();
}
