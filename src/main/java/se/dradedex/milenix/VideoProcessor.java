package se.dradedex.milenix;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javafx.scene.media.Media;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.milenix.util.Parameters;

import se.dradedex.util.Debug;
import se.dradedex.util.DigestUtil;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.MediaUtil;
import se.dradedex.util.Orientation;
import se.dradedex.util.Platform;
import se.dradedex.util.Replacer;

public class VideoProcessor {
    /**
     * Only processVideo in the ffmpeg subclass hands this monitor on, and only to the stderr
     * reader; thumbnail creation reports no progress.
     */
    protected ProgressMonitor monitor;

    /**
     * True only for an .mp4 file, in any letter case, whose loaded height is at most the
     * configured resolution's height; for example, a 1080-line clip against a 720-line setting
     * gives false. A load IOException is rethrown unchecked.
     */
    boolean isFitting(File file) {
        try {
            String ext = IO.extensionOf(file);
            // Other extensions return before the comparatively costly media load.
            if (!ext.toLowerCase().equals("mp4")) {
                return false;
            }

            // Loaded until its size is known; right after construction the height is still 0.
            Media media = MediaUtil.loadMedia(file);

            int height = media.getHeight();
            return height <= getVideoResolution().getHeight();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Result of thumbnail extraction; in the ffmpeg subclass duration and fps are null when stderr
     * gave nothing parseable, while orientation falls back to normal.
     */
    public static class VideoInfo {
        public Orientation orientation;
        public TimeCode duration;
        Integer fps;
        Dimension dim;

        public VideoInfo(Orientation orientation, TimeCode duration, Integer fps, Dimension dim) {
            this.orientation = orientation;
            this.duration = duration;
            this.fps = fps;
            this.dim = dim;
        }
    }

    /**
     * Called from the AsyncStreamReader thread rather than the Swing event thread, with current
     * never above total once clamped; total is -1 when no duration was found.
     */
    public interface ProgressMonitor {
        void progress(long current, long total);
    }

    /**
     * When false, a missing executable ends in OperationAbortedException instead of a dialog.
     */
    protected boolean allowPrompting = true;
    /**
     * Shared by every instance; createInstance and the subclass's isFormatSupported check it, and
     * it is cleared when the user declines or closes the download prompt, or when installing the
     * executable fails with an IOException.
     */
    private static boolean enabled = true;

    /**
     * Mapped in prepareArguments to an ffmpeg CRF of 40 - 24*q/100 with integer division: 50 gives
     * 28, 100 gives 16, 0 gives 40.
     */
    protected int videoQuality = 50;

    /**
     * noProcessing makes processVideo copy the file as is; original drops the scaling filters from
     * the default template.
     */
    protected VideoResolution videoResolution = VideoResolution.p720;
    protected Parameters videoParameters;

    /**
     * Set by abortProcessing and only cleared by resetAbortedState; processVideo checks it before
     * starting ffmpeg.
     */
    private boolean aborted = false;


    public void setProgressMonitor(ProgressMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Private, so instances come only from createInstance or from the nested subclass.
     */
    private VideoProcessor() {
    }

    /**
     * The ffmpeg variant is chosen only if the configuration allows video and enabled is still
     * true at call time.
     */
    public static VideoProcessor createInstance(AlbumBean engine) {
        return Config.getConfig().isVideoSupported() && enabled ? new FfmpegVideoProcessor(engine) : new VideoProcessor();
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        VideoProcessor.enabled = enabled;
    }

    /**
     * Lowercases the extension before delegating, so overrides only ever see lowercase input such
     * as "mov".
     */
    public boolean isFormatSupported(File inputVideo) {
        return isFormatSupported(IO.extensionOf(inputVideo).toLowerCase());
    }

    public boolean isFormatSupported(String ext) {
        return false;
    }

    public boolean isProcessing() {
        return false;
    }

    public Parameters getVideoParameters() {
        if (videoParameters == null) {
            videoParameters = new Parameters();
        }
        return videoParameters;
    }

    public void setVideoParameters(Parameters videoParameters) {
        this.videoParameters = videoParameters;
    }

    /**
     * Empty here; the ffmpeg subclass returns a digest of its argument line, so a change to any
     * setting changes the hash.
     */
    public String getVideoSettingsHash() {
        return "";
    }

    public int getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(int videoQuality) {
        this.videoQuality = videoQuality;
    }

    public VideoResolution getVideoResolution() {
        return videoResolution;
    }

    public void setVideoResolution(VideoResolution videoResolution) {
        this.videoResolution = videoResolution;
    }

    /**
     * Keeps the input's name in outputDir; the subclass adds the closeup subdirectory and may
     * change the extension.
     */
    public File getOutputVideoFile(File inputVideo, File outputDir) {
        return new File(outputDir, inputVideo.getName());
    }

    /**
     * Gives outputDir/<base>.mp4 directly, without the subdirectory that the subclass's
     * getOutputVideoFile adds.
     */
    public File getOldOutputVideoFile(File inputVideo, File outputDir) {
        return new File(outputDir, IO.baseName(inputVideo) + ".mp4");
    }

    public File processVideo(File inputVideo, Orientation orientation, File outputDir) throws IOException, OperationAbortedException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public File processVideo(File inputVideo, Orientation orientation, TimeCode clipStart, TimeCode clipLength, File outputDir) throws IOException, OperationAbortedException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Defaults to a frame one second in.
     */
    public VideoInfo createThumbnailFile(File inputVideo, File outputFile) throws IOException, OperationAbortedException {
        return createThumbnailFile(inputVideo, outputFile, 1);
    }

    public VideoInfo createThumbnailFile(File inputVideo, File outputFile, int secsFromStart) throws IOException, OperationAbortedException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public VideoInfo createThumbnailFile(File inputVideo, File outputFile, TimeCode timeFromStart) throws IOException, OperationAbortedException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void abortProcessing() {
        aborted = true;
    }

    public void resetAbortedState() {
        aborted = false;
    }

    public boolean isAborted() {
        return aborted;
    }

    public boolean isAllowPrompting() {
        return allowPrompting;
    }

    public void setAllowPrompting(boolean allowPrompting) {
        this.allowPrompting = allowPrompting;
    }

    /**
     * ffmpeg-backed implementation; a class-level lock serializes transcodes and executable setup
     * across all instances.
     */
    static class FfmpegVideoProcessor extends VideoProcessor {
        private static final Map<String, String> supportedFormats = new HashMap<>();
        private AlbumBean engine;
        /**
         * The ffmpeg process currently awaited, or null; isProcessing and abortProcessing read it
         * from other threads.
         */
        private Process process;
        /**
         * Seconds of input-side seeking held back before a thumbnail position; see
         * doCreateThumbnailFile.
         */
        private static final int MIN_KEYFRAME_INTERVAL = 15;

        /**
         * Written by the dialog lambda in getExecutable and read right after it runs.
         */
        UserDecision userDecision;

        public FfmpegVideoProcessor(AlbumBean engine) {
            this.engine = engine;
        }

        @Override
        public boolean isFormatSupported(String ext) {
            // Checking enabled first keeps a disabled processor from reaching
            // isExecutableInstalled, which can prompt and download.
            if (!isEnabled()) return false;
            boolean supported = Config.getConfig().getSupportedVideoFormats().contains(ext);
            // Only listed extensions reach the executable check, so an unlisted type never
            // triggers a prompt.
            return supported && isExecutableInstalled();
        }

        @Override
        public boolean isProcessing() {
            return process != null;
        }

        @Override
        public void abortProcessing() {
            super.abortProcessing();
            // Killing ffmpeg makes the pending waitFor return with a nonzero exit code.
            if (process != null) process.destroy();
        }

        @Override
        public File getOutputVideoFile(File inputVideo, File outputDir) {
            // noProcessing keeps the original name; otherwise the result is an .mp4 in the closeup
            // directory, for example clip.mov becomes <closeup>/clip.mp4.
            if (getVideoResolution() == VideoResolution.noProcessing) return new File(new File(outputDir, engine.getCloseupDirectory()), inputVideo.getName());
            else return new File(new File(outputDir, engine.getCloseupDirectory()), IO.baseName(inputVideo) + ".mp4");
        }

        /**
         * Scans the stderr text for the first "rotate : N" metadata line and maps 0/90/180/270
         * degrees to normal/left/upsideDown/right; any other angle, or no such line, gives null.
         */
        private Orientation getOrientationFromOutput(String output) {
            Orientation o = null;
            BufferedReader reader = new BufferedReader(new StringReader(output));
            try {
                for (; ; ) {
                    String line;
                    if ((line = reader.readLine()) == null) {
                        return o;
                    } else {
                        // Lines that split into anything other than exactly two colon-separated
                        // parts are ignored.
                        String[] tokens = line.split(":");
                        if (tokens.length == 2 && tokens[0].trim().equals("rotate")) {
                            int degrees = Integer.parseInt(tokens[1].trim());
                            switch (degrees) {
                                case 0:
                                    return Orientation.normal;
                                case 90:
                                    return Orientation.left;
                                case 180:
                                    return Orientation.upsideDown;
                                case 270:
                                    return Orientation.right;
                                default:
                                    return null;
                            }
                        }
                    }
                }
            } catch (IOException ex) {
                return o;
            }
        }

        /**
         * Hands everything after the first trimmed "Duration:" to TimeCode; an
         * IllegalArgumentException from that parse, or a read error, yields null.
         */
        private TimeCode getDurationFromOutput(String output) {
            BufferedReader reader = new BufferedReader(new StringReader(output));
            try {
                for (; ; ) {
                    String line;
                    if ((line = reader.readLine()) == null) return null;
                    else {
                        line = line.trim();
                        if (line.startsWith("Duration:")) {
                            return new TimeCode(line.substring("Duration:".length()));
                        }
                    }
                }
            } catch (IOException | IllegalArgumentException ex) {
                System.err.println(ex);
                return null;
            }
        }

        /**
         * In the first trimmed "Stream" line containing "fps", walks back from just before "fps"
         * over digits, dots and spaces, then rounds the run. For example, "..., 29.97 fps, ..."
         * stops at the comma and gives 30. A run with no number gives null through
         * NumberFormatException.
         */
        private Integer getgetFPSFromOutput(String output) {
            BufferedReader reader = new BufferedReader(new StringReader(output));
            try {
                for (; ; ) {
                    String line;
                    if ((line = reader.readLine()) == null) return null;
                    else {
                        line = line.trim();
                        if (line.startsWith("Stream") && line.contains("fps")) {
                            int fpsIndex = line.indexOf("fps");
                            int start;
                            // The empty loop body only moves start; it stops at the first other
                            // character or at index 0.
                            for (start = fpsIndex - 1; start > 0 && (Character.isWhitespace(line.charAt(start)) || Character.isDigit(line.charAt(start)) || line.charAt(start) == '.'); start--)
                                ;
                            return Integer.valueOf((int) Math.round(Double.parseDouble(line.substring(start + 1, fpsIndex).trim())));
                        }
                    }
                }
            } catch (IOException | NumberFormatException ex) {
                System.err.println(ex);
                return null;
            }
        }

        /**
         * Strips parenthesized text from the first "Stream ... Video:" line, takes the third comma
         * field and its first word, and splits it on x. For example, "Stream #0:0(und): Video:
         * h264 (High), yuv420p, 1920x1080 [SAR 1:1]" gives 1920 by 1080.
         */
        private Dimension getDimensionFromOutput(String output) {
            BufferedReader reader = new BufferedReader(new StringReader(output));
            try {
                for (; ; ) {
                    String line;
                    if ((line = reader.readLine()) == null) return null;
                    else {
                        line = line.trim();
                        if (line.startsWith("Stream") && line.contains("Video:")) {
                            String[] dim = skipParenthesis(line).split(",")[2].trim().split(" ")[0].split("x");
                            return new Dimension(Integer.parseInt(dim[0]), Integer.parseInt(dim[1]));
                        }
                    }
                }
            } catch (IOException | NumberFormatException ex) {
                System.err.println(ex);
                return null;
            }
        }

        /**
         * Tracks nesting depth and appends a character only when the depth after it is zero or
         * less, so an opening parenthesis and its contents are dropped but the closing one is
         * kept: "a(b)c" becomes "a)c".
         */
        private static String skipParenthesis(String s) {
            StringBuilder buf = new StringBuilder();
            int level = 0;

            for (char c : s.toCharArray()) {
                if (c == '(') {
                    level++;
                } else if (c == ')') {
                    level--;
                }
                if (level <= 0) {
                    buf.append(c);
                }
            }
            return buf.toString();
        }

        @Override
        public VideoInfo createThumbnailFile(File inputVideo, File outputFile, int secsFromStart) throws IOException, OperationAbortedException {
            // Converts whole seconds to a TimeCode and uses the synchronized variant.
            return createThumbnailFile(inputVideo, outputFile, new TimeCode(secsFromStart));
        }

        @Override
        public synchronized VideoInfo createThumbnailFile(File inputVideo, File outputFile, TimeCode timeFromStart) throws IOException {
            try {
                return doCreateThumbnailFile(inputVideo, outputFile, timeFromStart);
            } catch (IOException ex) {
                return doCreateThumbnailFile(inputVideo, outputFile, new TimeCode(0));
            }
        }

        private VideoInfo doCreateThumbnailFile(File inputVideo, File outputFile, TimeCode timeFromStart) throws IOException {
            // A null offset means one second.
            if (timeFromStart == null) timeFromStart = new TimeCode(1);  // in secs

            // The result always has a .jpg extension next to outputFile, whatever extension
            // outputFile had.
            File targetFile = new File(outputFile.getParentFile(), IO.baseName(outputFile) + ".jpg");
            // createTempFile creates the file, so it is deleted at once; its existence after the
            // run then shows that ffmpeg actually wrote a frame.
            File tmpFile = File.createTempFile("videoslide-", ".jpg");
            tmpFile.delete();

            File exe = getExecutable();
            List<String> args = new ArrayList<>();
            args.add(exe.getAbsolutePath());

            // Offsets above 15 s are split into a fast input-side seek and an exact output-side
            // seek. For 100 s, -ss 85 goes before -i and the remaining 15 s after it.
            if (timeFromStart.getSecs() > MIN_KEYFRAME_INTERVAL) {
                args.add("-ss");
                TimeCode earlier = new TimeCode(timeFromStart.getSecs() - MIN_KEYFRAME_INTERVAL);
                args.add(earlier.toString());
                // This changes the TimeCode object passed in, so the caller's value reads 15 s
                // afterwards.
                timeFromStart.setSecs(timeFromStart.getSecs() - earlier.getSecs());
            }
            args.add("-i");
            args.add(inputVideo.getAbsolutePath());
            args.add("-vf");
            // Scales width by the sample aspect ratio so non-square pixels come out at display
            // proportions; -an drops audio and -vframes 1 writes a single frame.
            args.add("scale=iw*sar:ih");
            args.add("-an");
            args.add("-ss");
            args.add(timeFromStart.toString());
            args.add("-vframes");
            args.add("1");

            args.add(tmpFile.getAbsolutePath());

            Debug.log("Executing " + toCommandLine(args));

            process = new ProcessBuilder().command(args).start();
            // Both pipes are drained concurrently so that ffmpeg cannot stall on a full pipe; a
            // null clip length means no progress total.
            AsyncStreamReader stdOutReader = new AsyncStreamReader(process.getInputStream(), null, "StdOut");
            AsyncStreamReader stdErrReader = new AsyncStreamReader(process.getErrorStream(), null, "StdErr");
            try {
                stdOutReader.start();
                stdErrReader.start();
                process.waitFor();
                // The whole stderr buffer goes into the message here, while a missing file reports
                // only the last stderr line.
                if (process.exitValue() != 0) {
                    throw new IOException("Error during video thumbnail creation for " + inputVideo + ".\n" +
                            "ffmpeg process terminated abnormally with code " + process.exitValue() + ":\n" + stdErrReader.getBuffer());
                }

                if (!tmpFile.exists()) {
                    throw new IOException("Error during video thumbnail creation for " + inputVideo + ".\n" +
                            "ffmpeg process reports: " + stdErrReader.getErrorLine());
                }
                IO.copyFile(tmpFile, targetFile, true);
                tmpFile.delete();
                Tracer.getInstance().trace("processed video thumbnail");
                // All metadata comes from the stderr text captured by the reader, parsed three
                // times.
                Orientation o = getOrientationFromOutput(stdErrReader.getBuffer());
                Integer fps = getgetFPSFromOutput(stdErrReader.getBuffer());
                TimeCode duration = getDurationFromOutput(stdErrReader.getBuffer());
                if (o == null) {
                    o = Orientation.normal;
                }
                // The size is read from the written JPEG, so it reflects the sample-aspect-ratio
                // scaling rather than the raw stream size.
                Dimension dim = getDimensionFromOutputFile(targetFile);
                return new VideoInfo(o, duration, fps, dim);
            } catch (InterruptedException t) {
                throw new IOException(t);
            } finally {
                // Clearing process makes isProcessing false again even on failure, and both
                // readers are told to stop.
                process = null;
                stdOutReader.abort();
                stdErrReader.abort();
            }
        }

        /**
         * Builds the default template once and caches it; a later change of videoResolution to or
         * from original has no effect until setVideoParameters(null) clears the cache. $-names are
         * filled in by prepareArguments.
         */
        public Parameters getVideoParameters() {
            Parameters vp = videoParameters;
            if (vp == null) {
                vp = videoParameters = new Parameters();
                vp.add("-y", "");
                vp.add("-i", "$inputPath");

                // The scale factor is min($videoWidth/iw, $videoHeight/ih), each side is rounded
                // down to an even number, and min with iw/ih prevents upscaling. For example,
                // 1920x1080 into 1280x720 gives trunc(640)*2=1280 and trunc(360)*2=720. Escaped
                // commas keep the expressions inside one filter.
                if (videoResolution != VideoResolution.original)
                    vp.add("-vf", "hqdn3d=1.5:1.5:6:6,scale=min(iw\\,trunc(iw*min($videoWidth/iw\\,$videoHeight/ih)*0.5)*2):min(ih\\,trunc(ih*min($videoWidth/iw\\,$videoHeight/ih)*0.5)*2),unsharp=3:3:1.0:3:3:0.0,$normalizeOrientation");
                else
                    vp.add("-vf", "$normalizeOrientation");

                // Both stay empty without a clip, and prepareArguments then drops the options.
                vp.add("-ss", "$clipStart");
                vp.add("-t", "$clipLength");
                vp.add("-threads", "0");
                vp.add("-b:a", "96k");
                vp.add("-ac", "2");
                vp.add("-ar", "44100");
                vp.add("-vcodec", "libx264");
                vp.add("-crf", "$videoQuality");
                // Rotation is applied by the filter, so the stream's rotate tag is reset to keep
                // players from turning it again.
                vp.add("-metadata:s:v:0", "rotate=0");
                vp.add("-movflags", "faststart");
                vp.add("-pix_fmt", "yuv420p");

                // A key with an empty value becomes a bare trailing argument, so the output path
                // ends the command.
                vp.add("$outputPath", "");
            }
            return vp;
        }

        /**
         * An empty set becomes null so that the default template is rebuilt on next access; a
         * stored -acodec libvo_aacenc pair is removed.
         */
        public void setVideoParameters(Parameters videoParameters) {
            if (videoParameters != null && videoParameters.isEmpty()) {
                videoParameters = null;
            }
            this.videoParameters = videoParameters;
            if (videoParameters != null && "libvo_aacenc".equals(videoParameters.get("-acodec"))) {
                videoParameters.remove("-acodec");
            }
        }

        @Override
        public File processVideo(File inputVideo, Orientation orientation, File outputDir) throws IOException, OperationAbortedException {
            // Null clip bounds leave $clipStart and $clipLength empty, which drops -ss and -t.
            return processVideo(inputVideo, orientation, null, null, outputDir);
        }

        @Override
        public File processVideo(File inputVideo, Orientation orientation, TimeCode clipStart, TimeCode clipLength, File outputDir) throws IOException, OperationAbortedException {
            // mkdir creates only the last directory level, the closeup folder.
            File outputVideo = getOutputVideoFile(inputVideo, outputDir);
            outputVideo.getParentFile().mkdir();

            // The copy happens outside the lock and without the abort check.
            if (getVideoResolution() == VideoResolution.noProcessing) {
                IO.copyFile(inputVideo, outputVideo, !engine.isAppendImages(), Config.getConfig().isUseHardLinks());
                return outputVideo;
            }

            // Locks on the class, the same monitor getExecutable uses, so only one transcode runs
            // at a time across all instances.
            synchronized (FfmpegVideoProcessor.class) {

                if (isAborted()) throw new OperationAbortedException();

                // Output equal to input would be overwritten, so the input is returned untouched.
                if (outputVideo.equals(inputVideo)) {
                    System.err.println("Skipping processing of " + inputVideo.getName() + ". Processing would overwrite original video. Don't output to image directory.");
                    return outputVideo;
                }

                // Removes any earlier output before the run.
                outputVideo.delete();

                File exe = getExecutable();

                List<String> args = prepareArguments(exe, inputVideo, orientation, clipStart, clipLength, outputVideo);

                Debug.log("Executing " + toCommandLine(args));

                // The local handle is used for waiting, while the field lets abortProcessing
                // destroy the process.
                Process myProcess = process = new ProcessBuilder().command(args).start();
                // Both readers get clipLength so that a clipped run reports progress against the
                // clip length rather than the full duration.
                AsyncStreamReader stdOutReader = new AsyncStreamReader(process.getInputStream(), clipLength, "StdOut");
                AsyncStreamReader stdErrReader = new AsyncStreamReader(process.getErrorStream(), clipLength, "StdErr");

                // ffmpeg writes its "frame=" status lines to stderr, so only that reader needs the
                // monitor.
                stdErrReader.setMonitor(monitor);

                try {
                    stdOutReader.start();
                    stdErrReader.start();
                    myProcess.waitFor();
                    if (myProcess.exitValue() != 0) {
                        outputVideo.delete();
                        if (!stdErrReader.isAborted()) {
                            System.err.println("Error during ffmpeg video processing:\n" + stdErrReader.getBuffer());
                            throw new IOException(
                                    "Error during video creation. Please review video settings. \n" +
                                            "ffmpeg process terminated abnormally with code " + process.exitValue() + ":\n" + stdErrReader.getErrorLine()
                            );
                        }
                    }
                    if (stdErrReader.isAborted()) throw new OperationAbortedException();
                    Tracer.getInstance().trace("processed video");
                } catch (InterruptedException t) {
                    t.printStackTrace(System.out);
                } finally {
                    process = null;
                    stdOutReader.abort();
                    stdErrReader.abort();
                }
                return outputVideo;
            }
        }

        /**
         * Digest of the argument line built without paths, for normal orientation and with no
         * clip, so it changes with quality, resolution, template or project path.
         */
        public String getVideoSettingsHash() {
            return DigestUtil.md5(getVideoParametersAsString());
        }

        private String getVideoParametersAsString() {
            // With no executable or files the path placeholders stay empty and the width and
            // height are not swapped.
            List<String> args = prepareArguments(null, null, Orientation.normal, null, null, null);
            StringBuilder builder = new StringBuilder();
            for (String arg : args) {
                builder.append(arg).append(' ');
            }
            return builder.toString().trim();
        }

        private static String toCommandLine(List<String> args) {
            StringBuilder builder = new StringBuilder();
            for (String arg : args) {
                builder.append(arg).append(' ');
            }
            return builder.toString().trim();
        }

        /**
         * Turns each template entry into ffmpeg arguments after $-substitution; file-dependent
         * placeholders are set only when both files are given.
         */
        private List<String> prepareArguments(File executable, File inputVideo, Orientation orientation, TimeCode clipStart, TimeCode clipLength, File outputVideo) {
            String inputPath = "";
            String outputPath = "";
            List<String> args = new ArrayList<>();
            Replacer r = new Replacer();
            if (inputVideo != null && outputVideo != null) {
                inputPath = inputVideo.getAbsolutePath();
                outputPath = outputVideo.getAbsolutePath();
                r.add("$fileName", inputVideo.getName());
                r.add("$label", IO.baseName(inputVideo));
                r.add("$inputDirectory", inputVideo.getParentFile().getAbsolutePath());
                r.add("$outputDirectory", outputVideo.getParentFile().getAbsolutePath());
            }
            r.add("$projectPath", engine.getDirectory());
            r.add("$inputPath", inputPath);
            r.add("$outputPath", outputPath);
            r.add("$videoQuality", "" + (40 - 24 * videoQuality / 100));
            // For sideways video the bounding box is swapped, because the transpose filter runs
            // after scaling; a 1280x720 box becomes 720 wide and 1280 high.
            boolean rotated = orientation == Orientation.left || orientation == Orientation.right;
            r.add("$videoWidth", "" + (rotated ? videoResolution.getHeight() : videoResolution.getWidth()));
            r.add("$videoHeight", "" + (rotated ? videoResolution.getWidth() : videoResolution.getHeight()));
            r.add("$normalizeOrientation", normalize(orientation));
            r.add("$clipStart", clipStart != null ? clipStart.toString() : "");
            r.add("$clipLength", clipLength != null ? clipLength.toString() : "");

            if (executable != null) {
                args.add(executable.getAbsolutePath());
            }
            Parameters params = getVideoParameters();
            // Evaluated once, before the loop.
            boolean codecPresent = params.containsKey("-acodec");
            for (Map.Entry<String, String> e : params) {
                String key = r.replace(e.getKey()).trim();
                String value = r.replace(e.getValue()).trim();
                // These options vanish when empty and lose a trailing comma, which normalize
                // leaves behind for normal orientation.
                if ("-vf".equals(key) || "-ss".equals(key) || "-t".equals(key)) {
                    if (value.length() == 0) continue;
                    if (value.endsWith(",")) value = value.substring(0, value.length() - 1);
                }
                // Empty keys or values are skipped, so "-y" with an empty value adds one argument.
                if (key.length() > 0) args.add(key);
                if (value.length() > 0) args.add(value);
                // Only when building the hash string and only with no configured -acodec, the pair
                // is inserted right after -threads.
                if (executable == null && !codecPresent && key.equals("-threads")) {
                    args.add("-acodec");
                    args.add("libvo_aacenc");
                }
            }
            return args;
        }

        /**
         * Left maps to transpose=1, right to transpose=2 and upsideDown to both flips; normal
         * gives an empty string.
         */
        private String normalize(Orientation orientation) {
            switch (orientation) {
                case left:
                    return "transpose=1";
                case right:
                    return "transpose=2";
                case upsideDown:
                    return "hflip,vflip";
            }
            return "";
        }

        private Dimension getDimensionFromOutputFile(File tmpOut) throws IOException {
            FileFilters.BasicImageInfo ii = FileFilters.getBasicImageInfo(tmpOut);
            return ii.getSize();
        }

        /**
         * Outcome of the download prompt: dialog closed, disable chosen, or add chosen.
         */
        enum UserDecision {
            closed, disabled, add
        }

        /**
         * Checks for the file again inside the class lock so that only one thread prompts and
         * downloads while the others wait and then find it. Without a window, or with prompting
         * off, it throws OperationAbortedException.
         */
        private File getExecutable() throws IOException, OperationAbortedException, DisabledException {
            File exe = new File(MiniConfig.getMiniConfig().configDir, "bin/" + (Platform.isWindows() ? "ffmpeg.exe" : "ffmpeg"));
            if (!exe.exists()) {
                synchronized (FfmpegVideoProcessor.class) {
                    if (!exe.exists()) {
                        final MileNixFrame window = MileNixContext.getInstance().getFrame();
                        if (window == null || !isAllowPrompting()) {
                            throw new OperationAbortedException();
                        }
                        try {
                            Runnable r = (() -> {
                                // showOptionDialog returns the chosen index, so "add" (index 0)
                                // equals YES_OPTION and "disable" (index 1) equals NO_OPTION.
                                int res = JOptionPane.showOptionDialog(window, Msg.get("ui.videoSupportInfo"), Msg.get("prefs.videoSupport"),
                                        JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
                                        new Object[]{Msg.get("add"), Msg.get("ui.disable")}, Msg.get("add"));
                                switch (res) {
                                    case JOptionPane.CLOSED_OPTION:
                                        userDecision = UserDecision.closed;
                                        break;
                                    case JOptionPane.YES_OPTION:
                                        userDecision = UserDecision.add;
                                        break;
                                    case JOptionPane.NO_OPTION:
                                        userDecision = UserDecision.disabled;
                                        // Besides clearing the static flag, this unticks the
                                        // preference and saves it, so the choice lasts beyond this
                                        // session.
                                        setEnabled(false);
                                        window.preferencesWindow.videoSupported.setSelected(false);
                                        window.preferencesWindow.savePreferences();
                                        JOptionPane.showMessageDialog(window, Msg.get("ui.videoSupportDisabledInfo"), Msg.get("prefs.videoSupport"), JOptionPane.INFORMATION_MESSAGE);
                                        break;
                                }
                            });
                            if (SwingUtilities.isEventDispatchThread()) {
                                r.run();
                            } else {
                                // Without the event dispatch thread there is no prompt; download directly
                                userDecision = UserDecision.add;
                            }
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }
                        // Closing the dialog disables video only through the static flag and
                        // aborts; disabling throws the unchecked DisabledException, which
                        // isExecutableInstalled swallows.
                        switch (userDecision) {
                            case closed:
                                setEnabled(false);
                                throw new OperationAbortedException();
                            case disabled:
                                throw new DisabledException();
                            case add:
                                String statusText = Msg.get("ui.downloadingVideoSupport", "milenix.net");
                                System.out.println(statusText);
                                // Creates the bin directory, a single level, under the
                                // configuration directory.
                                exe.getParentFile().mkdir();
                                if (SwingUtilities.isEventDispatchThread()) {
                                    // On the event thread the download runs inside a SlowOperation
                                    // launched on the window; an IOException is rethrown as is and
                                    // anything else is wrapped.
                                    SlowOperation so = new SlowOperation() {
                                        @Override
                                        public void operation() throws Throwable {
                                            downloadExecutable(exe);
                                        }

                                        @Override
                                        public void abort() {
                                            interrupt();
                                            dialog.setVisible(VideoProcessor.enabled);
                                        }
                                    };
                                    try {
                                        so.launch(window, Msg.get("ui.downloadingVideoSupport", "milenix.net"), Msg.get("prefs.videoSupport"));
                                    } catch (Throwable ex) {
                                        if (ex instanceof IOException) {
                                            throw (IOException) ex;
                                        } else {
                                            throw new RuntimeException(ex);
                                        }
                                    }
                                } else {
                                    // Off the event thread the download runs inline; the finally
                                    // block pops the status text and stops the spinner even when
                                    // the download fails.
                                    if (window != null) {
                                        window.progressSpinner.workStarted();
                                        window.statusBar.pushText(statusText);
                                    }
                                    try {
                                        downloadExecutable(exe);
                                        // Runs the album refresh on the event thread once the
                                        // executable exists.
                                        SwingUtilities.invokeLater(() -> {
                                            window.albumExplorer.refreshAction.actionPerformed(null);
                                        });
                                    } finally {
                                        if (window != null) {
                                            window.progressSpinner.workDone();
                                            window.statusBar.popText(statusText);
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }
            }
            return exe;
        }

        /**
         * Tries the zip archive first and falls back to the bare binary; if that also fails, the
         * file is deleted and the second error is rethrown.
         */
        private void downloadExecutable(File exe) throws IOException {
            try {
                IO.downloadZipFile(getExecutableURL("ffmpeg.zip"), exe.getParentFile());
            } catch (IOException ex) {
                try {
                    IO.downloadFile(getExecutableURL(Platform.isWindows() ? "ffmpeg.exe" : "ffmpeg"), exe.getParentFile());
                } catch (IOException ex2) {
                    exe.delete();
                    throw ex2;
                }
            }
            // Anything smaller than 5 MiB (5,242,880 bytes) is treated as a failed download and
            // deleted.
            if (exe.length() < 5*1024*1024) {
                exe.delete();
                throw new IOException("Problem downloading video support from milenix.net. Please try again later");
            }
            exe.setExecutable(true);
        }

        private URL getExecutableURL(String fileName) {
            String os = System.getProperty("os.name");
            String arch = System.getProperty("os.arch");
            StringTokenizer tokens = new StringTokenizer(os);
            os = tokens.nextToken();
            try {
                return new URL(MileNixSite.getInstance().getBinariesUrl() + "/" + os + "/" + arch + "/" + fileName);
            } catch (MalformedURLException ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * An IOException disables video globally and shows an error dialog; an abort or a disable
         * choice returns false quietly.
         */
        private boolean isExecutableInstalled() {
            try {
                getExecutable();
                return true;
            } catch (IOException ex) {
                setEnabled(false);
                Debug.showErrorDialog(null, ex);
                ex.printStackTrace(System.err);
            } catch (OperationAbortedException | DisabledException e) {
            }
            return false;
        }
    }

    private static class DisabledException extends RuntimeException {
    }

    /**
     * Thread that copies one process stream into an in-memory buffer, keeps the last line, and
     * turns "frame=" status lines into monitor progress.
     */
    private static class AsyncStreamReader extends Thread {
        private StringWriter buffer;
        /**
         * Last raw line read, used as the short error text in exceptions.
         */
        String lastLine;
        private TimeCode clipLength;

        private InputStream inputStream;
        private String threadId;
        private boolean aborted = false;
        private ProgressMonitor monitor;

        public ProgressMonitor getMonitor() {
            return monitor;
        }

        public void setMonitor(ProgressMonitor monitor) {
            this.monitor = monitor;
        }

        public AsyncStreamReader(InputStream inputStream, TimeCode clipLength, String threadId) {
            super(threadId);
            this.inputStream = inputStream;
            this.clipLength = clipLength;
            this.buffer = new StringWriter();
            this.threadId = threadId;
        }

        /**
         * Returns whatever has been read so far.
         */
        public String getBuffer() {
            return buffer.toString();
        }

        public String getErrorLine() {
            return lastLine;
        }

        @Override
        public void run() {
            try {
                readCommandOutput();
            } catch (OperationAbortedException ex) {
                aborted = true;
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
                System.err.println("Could not read command output: " + ex);
            }
        }

        private void readCommandOutput() throws IOException {
            PrintWriter out;
            try (BufferedReader bufOut = new BufferedReader(new InputStreamReader(inputStream))) {
                out = new PrintWriter(buffer);
                String line = null;
                long durationMillis = -1;
                // The abort flag is checked only between lines, so a blocked readLine finishes
                // first.
                while (!aborted && (line = bufOut.readLine()) != null) {
                    lastLine = line;
                    out.println(line);
                    Debug.log(line);
                    line = line.trim();
                    if (line.startsWith("Duration:") && durationMillis == -1) {
                        // Splits on a space or comma and takes field 1: "Duration: 00:01:02.50,
                        // start: ..." gives 62500 ms. Only the first such line counts.
                        durationMillis = toMillis(line.split(" |,")[1]);
                    }
                    // A given clip length replaces the parsed duration on every line.
                    if (clipLength != null) durationMillis = clipLength.asMillis();
                    if (line.startsWith("frame=")) {
                        try {
                            StringTokenizer tokens = new StringTokenizer(line);
                            long progressMillis;
                            while (tokens.hasMoreTokens()) {
                                String token = tokens.nextToken();
                                // "time=00:00:04.00" gives 4000 ms of progress.
                                if (token.startsWith("time=")) {
                                    progressMillis = toMillis(token.substring("time=".length()));
                                    if (monitor != null) {
                                        // Progress beyond the total is clamped to the total.
                                        if (progressMillis > durationMillis) progressMillis = durationMillis;
                                        monitor.progress(progressMillis, durationMillis);
                                    }
                                }
                            }
                        } catch (NumberFormatException ex) {
                            System.err.println("Can't parse ffmpeg status line: " + line);
                        }
                    }
                }
            }
            out.close();
        }

        /**
         * Requires three colon-separated fields, integer hours and minutes and decimal seconds:
         * "01:02:03.5" gives 3,600,000 + 120,000 + 3,500 = 3,723,500. "N/A" gives -1.
         */
        private long toMillis(String hhmmssdd) {
            if ("N/A".equals(hhmmssdd)) return -1;
            StringTokenizer tokens = new StringTokenizer(hhmmssdd, ":");
            // The product is formed in int before widening, so it is exact only up to 596 hours.
            long millis = 60 * 60 * 1000 * Integer.parseInt(tokens.nextToken());
            millis += 60 * 1000 * Integer.parseInt(tokens.nextToken());
            millis += (long) (1000 * Float.parseFloat(tokens.nextToken()));
            return millis;
        }

        public boolean isAborted() {
            return aborted;
        }

        /**
         * Only sets the flag; the thread notices it at its next loop check.
         */
        public void abort() {
            aborted = true;
        }
    }
}
