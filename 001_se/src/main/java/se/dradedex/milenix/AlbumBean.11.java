package se.dradedex.milenix;

import bsh.BshScriptEngine;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.Primitive;
import bsh.UtilEvalError;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import net.milenix.util.Parameters;
import net.milenix.util.Profiler;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.scaling.CustomScaler;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Section;
import se.dradedex.tags.Template;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.Scope;
import se.dradedex.util.annotations.Unbound;

public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {

    public enum CreditText {
        credit1,
        credit2,
        credit3,
        credit4,
        credit5,
        credit6,
        credit7,
        credit8,
        credit9,
        credit10,
        credit11,
        credit12;

        @Override
        public String toString() {
            // Display text is looked up under ui plus the constant name, e.g. ui.credit1.
            return Msg.get("ui." + name());
        }
    }

    private String closeupPrefix = "";
    boolean readMileNixMetaData = true;
    boolean readXmp = true;
    private String skin = "Plain";
    boolean jpegComment = false;
    boolean iptcCaption = true;
    boolean exifUserComment = false;
    TitleSource titleSource = TitleSource.IPTCObjectName;
    boolean exifImageDescription = false;
    boolean highQualityThumbs = true;
    boolean forceJPEGImages = false;
    boolean forceJPEGThumbs = false;
    boolean forceProcessing = false;
    private boolean superimposeFilmIcon = true;
    private boolean includeDirectories = true;
    /**
     * skinDir must stay declared before skinProperties, whose initializer reads it. Field
     * initializers run in declaration order.
     */
    public File skinDir = cfg.chainedSkinsDir.getFile(skin);
    private Map userVariables = new PrintSafeHashMap();
    private Map skinVariables = new PrintSafeHashMap();
    private VideoProcessor videoProcessor;
    /**
     * VALUE_UNSET marks a directory never set; see getRemoteDirectory.
     */
    private String remoteDirectory = "VALUE_UNSET";
    private String accountProfileName = "";
    private boolean reverseOrder;
    private String textEncoding;
    private boolean writeUTF8 = true;
    private boolean removeDiacritics = false;
    private boolean directoriesFirst = true;
    /**
     * As a regular expression, this matches names starting with a dot, such as ".hidden".
     */
    private String ignorePattern = "\\..*";
    private String includePattern = "";

    private CreditText creditText;
    private Interpreter interpreter;
    private URLClassLoader classLoader;

    public String getCloseupPrefix() {
        return this.closeupPrefix;
    }

    public boolean isReadMileNixMetaData() {
        return this.readMileNixMetaData;
    }

    public void setReadMileNixMetaData(boolean readMileNixMetaData) {
        this.readMileNixMetaData = readMileNixMetaData;
    }

    public void setReadXmp(boolean readXmp) {
        this.readXmp = readXmp;
    }

    public boolean isReadXmp() {
        return this.readXmp;
    }

    public void setJpegComment(boolean newjpegComment) {
        this.jpegComment = newjpegComment;
    }

    public boolean isJpegComment() {
        return this.jpegComment;
    }

    public void setIptcCaption(boolean newiptcCaption) {
        this.iptcCaption = newiptcCaption;
    }

    public boolean isIptcCaption() {
        return this.iptcCaption;
    }

    public void setExifUserComment(boolean newexifUserComment) {
        this.exifUserComment = newexifUserComment;
    }

    public boolean isExifUserComment() {
        return this.exifUserComment;
    }

    public TitleSource getTitleSource() {
        return this.titleSource;
    }

    public void setTitleSource(TitleSource titleSource) {
        this.titleSource = titleSource;
    }

    public void setHighQualityThumbs(boolean newhighQualityThumbs) {
        this.highQualityThumbs = newhighQualityThumbs;
    }

    public boolean isHighQualityThumbs() {
        return this.highQualityThumbs;
    }

    public boolean isForceProcessing() {
        return this.forceProcessing;
    }

    public void setForceProcessing(boolean forceProcessing) {
        this.forceProcessing = forceProcessing;
    }

    @Deprecated
    public void setForceJPEGWriting(boolean force) {
        this.forceJPEGThumbs = force;
        this.forceJPEGImages = force;
    }

    public boolean isForceJPEGThumbs() {
        return this.forceJPEGThumbs;
    }

    public void setForceJPEGThumbs(boolean forceJPEGThumbs) {
        this.forceJPEGThumbs = forceJPEGThumbs;
    }

    public boolean isForceJPEGImages() {
        return this.forceJPEGImages;
    }

    public void setForceJPEGImages(boolean forceJPEGImages) {
        this.forceJPEGImages = forceJPEGImages;
    }

    public boolean isSuperimposeFilmIcon() {
        return this.superimposeFilmIcon;
    }

    public void setSuperimposeFilmIcon(boolean superimposeFilmIcon) {
        this.superimposeFilmIcon = superimposeFilmIcon;
    }

    public void setExifImageDescription(boolean newexifImageDescription) {
        this.exifImageDescription = newexifImageDescription;
    }

    public boolean isExifImageDescription() {
        return this.exifImageDescription;
    }

    public void setIncludeDirectories(boolean newIncludeDirectories) {
        this.includeDirectories = newIncludeDirectories;
    }

    public boolean isIncludeDirectories() {
        return this.includeDirectories;
    }

    @Override
    public void setUserVariables(Map newUserVariables) {
        // The map is stored by reference. Its string values are converted in place only when the
        // resolved onload file exists; otherwise they stay as given.
        this.userVariables = newUserVariables;
        File f = resolveScriptFile(this.skinDir, "onload");
        if (f.exists()) {
            Iterator it = this.userVariables.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                if (e.getValue() instanceof String) {
                    e.setValue(interpretDataType((String) e.getValue()));
                }
            }
        }
    }

    /**
     * Rebuilds the processor whenever its kind disagrees with current video support. An Ffmpeg
     * processor is kept only while video is supported, and any other kind only while it is not.
     * The check runs on every call, so the video setters below act on a processor that matches
     * current support.
     */
    public VideoProcessor getVideoProcessor() {
        if (this.videoProcessor == null) {
            this.videoProcessor = VideoProcessor.createInstance(this);
        } else if (Config.getConfig().isVideoSupported()) {
            if (!(this.videoProcessor instanceof VideoProcessor.FfmpegVideoProcessor)) {
                this.videoProcessor = VideoProcessor.createInstance(this);
            }
        } else if (this.videoProcessor instanceof VideoProcessor.FfmpegVideoProcessor) {
            this.videoProcessor = VideoProcessor.createInstance(this);
        }
        return this.videoProcessor;
    }

    public Parameters getVideoParameters() {
        return getVideoProcessor().getVideoParameters();
    }

    public void setVideoParameters(Parameters videoParameters) {
        getVideoProcessor().setVideoParameters(videoParameters);
    }

    private boolean useCustomVideoSettings = false;

    public boolean isUseCustomVideoSettings() {
        return useCustomVideoSettings;
    }

    public void setUseCustomVideoSettings(boolean useCustomVideoSettings) {
        this.useCustomVideoSettings = useCustomVideoSettings;
    }

    public int getVideoQuality() {
        return getVideoProcessor().getVideoQuality();
    }

    public void setVideoQuality(int videoQuality) {
        getVideoProcessor().setVideoQuality(videoQuality);
    }

    public VideoResolution getVideoResolution() {
        return getVideoProcessor().getVideoResolution();
    }

    public void setVideoResolution(VideoResolution videoResolution) {
        getVideoProcessor().setVideoResolution(videoResolution);
    }

    @Override
    public void setSkinVariables(Map newSkinVariables) {
        // Variables declared on the skin model are typed from its fields first, and model defaults
        // are added for any it declares that are missing. Only the remaining string values are
        // guessed through interpretDataType.
        Set<String> mappedVars = setDataTypes(newSkinVariables, getSkinProperties().getProperty("skinModel", "SkinModel"));
        Iterator it = newSkinVariables.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            if (!mappedVars.contains((String) e.getKey())) {
                if (e.getValue() instanceof String) {
                    e.setValue(interpretDataType((String) e.getValue()));
                }
            }
        }
        // The passed map itself is kept and was modified in place, so the caller sees the
        // converted values.
        this.skinVariables = newSkinVariables;
        // When the theme image size is not editable, it follows the skin variable named by the
        // skin properties.
        if (!getSkinProperties().isEditableThemeImageSize()) {
            setThemeImageSize((String) this.skinVariables.get(this.skinProperties.getThemeImageSizeName()));
        }
    }

    /**
     * Prints each loader up the parent chain to standard output, with the URLs of URL class
     * loaders.
     */
    private static void printClassLoaders(ClassLoader loader) {
        while (loader != null) {
            System.out.println(loader);
            if (loader instanceof URLClassLoader) {
                for (URL u : ((URLClassLoader) loader).getURLs()) {
                    System.out.println("\t" + u);
                }
            }
            loader = loader.getParent();
        }
    }

    /**
     * Loads a class through the skin class loader, falling back to evaluating
     * a BeanShell source file of the same name.
     */
    private Class smartLoadClass(String className) throws ClassNotFoundException {
        try {
            // The class loader is created on first use.
            if (this.classLoader == null) {
                setClassLoader();
            }
            return this.classLoader.loadClass(className);
        } catch (ClassNotFoundException ex) {
            InputStream in = null;
            try {
                if (this.interpreter == null) {
                    initInterpreter();
                }
                // A class BeanShell has already defined is not evaluated again.
                if (!this.interpreter.getClassManager().classExists(className)) {
                    in = this.interpreter.getClassManager().getResourceAsStream("/" + className.replace('.', '/') + ".java");
                    if (in == null) {
                        // Rethrows the original ClassNotFoundException when no source exists;
                        // setDataTypes treats that as having no skin model.
                        throw ex;
                    }
                    this.interpreter.eval(new InputStreamReader(in));
                }
                return this.interpreter.getNameSpace().getClass(className);
            } catch (UtilEvalError | EvalError ex1) {
                // Script errors are rethrown unchecked rather than as ClassNotFoundException.
                throw new RuntimeException(ex1);
            } finally {
                // Close errors are ignored.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Instantiates the named skin model through its no-argument constructor and types vars from
     * its fields, defaults included. A missing model yields an empty set, which leaves every
     * variable to interpretDataType.
     */
    Set<String> setDataTypes(Map vars, String modelClassName) {
        Set<String> names = new HashSet();
        try {
            Class modelClass = smartLoadClass(modelClassName);
            Object instance = modelClass.getDeclaredConstructor().newInstance();
            return setDataTypes(vars, instance, true);
        } catch (ClassNotFoundException e) {
            return names;
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        } catch (UnsupportedClassVersionError err) {
            // Rethrown with the skin name so the message says which skin needs a newer Java
            // runtime.
            throw new UnsupportedClassVersionError("The " + this.skin + " skin requires a more recent Java version)");
        }
    }

    /**
     * Copies variables onto the public fields of the template and writes the typed field values
     * back into vars. A value whose class equals the field type is assigned directly; otherwise
     * its string form is parsed for primitive and enum fields. Returns the names written back.
     * With includeDefaults, every public field is written, even one absent from vars.
     */
    Set<String> setDataTypes(Map vars, Object template, boolean includeDefaults) {
        String name = null;
        Set<String> names = new HashSet();
        try {
            Class modelClass = template.getClass();
            for (Field f : modelClass.getFields()) {
                name = f.getName();
                // Skips fields whose name starts with _bsh.
                if (!name.startsWith("_bsh")) {
                    if (vars.containsKey(name)) {
                        Object value = vars.get(name);
                        // Values must be non-null, since getClass() is called on them. A boxed
                        // Integer never equals int.class, so primitive fields always take the
                        // parsing branch: Integer 5 for an int field is parsed from "5".
                        Class currentType = value.getClass();
                        Class modelType = f.getType();
                        if (currentType.equals(modelType)) {
                            f.set(template, value);
                        } else {
                            try {
                                String stringValue = value.toString();
                                // An empty string, or a field type not listed below (such as a
                                // String field given an Integer), leaves the model default in
                                // place. That default then replaces the variable.
                                if (stringValue.length() > 0) {
                                    if (modelType.equals(Boolean.TYPE)) {
                                        f.setBoolean(template, Boolean.parseBoolean(stringValue));
                                    } else if (modelType.equals(Byte.TYPE)) {
                                        f.setByte(template, Byte.parseByte(stringValue));
                                    } else if (modelType.equals(Character.TYPE)) {
                                        // Only the first character is kept, so "abc" becomes 'a'.
                                        f.setChar(template, stringValue.charAt(0));
                                    } else if (modelType.equals(Double.TYPE)) {
                                        f.setDouble(template, Double.parseDouble(stringValue));
                                    } else if (modelType.equals(Float.TYPE)) {
                                        f.setFloat(template, Float.parseFloat(stringValue));
                                    } else if (modelType.equals(Integer.TYPE)) {
                                        f.setInt(template, Integer.parseInt(stringValue));
                                    } else if (modelType.equals(Long.TYPE)) {
                                        f.setLong(template, Long.parseLong(stringValue));
                                    } else if (modelType.equals(Short.TYPE)) {
                                        f.setShort(template, Short.parseShort(stringValue));
                                    } else if (modelType.isEnum()) {
                                        f.set(template, Enum.valueOf(modelType, stringValue));
                                    }
                                }
                            } catch (IllegalArgumentException ex) {
                                MileNix.logger.fine("Illegal value given for \"" + name + "\": " + ex.getMessage() + ". Reverting to SkinModel default: " + f.get(template));
                            }
                        }
                    }
                    if (vars.containsKey(name) || includeDefaults) {
                        Object res = f.get(template);
                        // Null fields are stored as an empty string, so every returned name maps
                        // to a non-null value.
                        if (res == null) {
                            res = "";
                        }
                        vars.put(name, res);
                        names.add(name);
                    }
                }
            }
            return names;
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        } catch (UnsupportedClassVersionError err) {
            throw new UnsupportedClassVersionError("The " + this.skin + " skin requires a more recent Java version)");
        }
    }

    @Override
    public void setProperties(Properties props) {
        BeanBinder.setProperties(this, props);
        Map sv = new HashMap(this.skinVariables);
        sv.putAll(MileNixUtilities.getSkinVariables(props));
        setSkinVariables(sv);
        Map uv = getUserVariables();
        uv.putAll(MileNixUtilities.getUserVariables(props));
        setUserVariables(uv);
    }

    // Converts a string value to a Boolean, Integer or Double where it represents one
    private static Object interpretDataType(Object o) {
        if (!(o instanceof String)) {
            return o;
        }
        String s = (String) o;
        if (s.indexOf(0) == 34 && s.length() >= 2) {
            return s.substring(1, s.length() - 2);
        }
        // Only the exact lower-case words are converted; "True" stays a String.
        if (s.equals("true")) {
            return true;
        }
        if (s.equals("false")) {
            return Boolean.FALSE;
        }
        // Integers are tried first, so "42" becomes Integer 42. A value outside int range such as
        // "3000000000" falls through and stays a String, because Double prints it as "3.0E9".
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            try {
                Double d = Double.valueOf(s);
                // A double is kept only when it prints back exactly as written. "1.5" becomes 1.5,
                // while "1.50" and "1e3" stay strings, so the source formatting is not lost.
                if (!s.equals(d.toString())) {
                    return s;
                }
                return d;
            } catch (NumberFormatException e1) {
                return s;
            }
        }
    }

    @Override
    public Map getUserVariables() {
        return this.userVariables;
    }

    @Override
    public Map getSkinVariables() {
        return this.skinVariables;
    }

    public void setRemoteDirectory(String newRemoteDirectory) {
        // Trims and turns backslashes into forward slashes, so " a\b " becomes "a/b". A null value
        // throws NullPointerException.
        this.remoteDirectory = newRemoteDirectory.trim().replace('\\', '/');
    }

    /**
     * VALUE_UNSET marks a directory never set. With a current project it falls back to the
     * project's name; without one, the marker itself is returned.
     */
    public String getRemoteDirectory() {
        String rd = this.remoteDirectory;
        if (this.currentProject != null && "VALUE_UNSET".equals(this.remoteDirectory)) {
            rd = this.currentProject.getName();
        }
        return rd;
    }

    public void setAccountProfileName(String newAccountProfileName) {
        String oldName = this.accountProfileName;
        this.accountProfileName = newAccountProfileName;
        firePropertyChange("accountProfileName", oldName, newAccountProfileName);
    }

    public String getAccountProfileName() {
        return this.accountProfileName;
    }

    public void setReverseOrder(boolean newReverseOrder) {
        this.reverseOrder = newReverseOrder;
    }

    public boolean isReverseOrder() {
        return this.reverseOrder;
    }

    public void setTextEncoding(String newTextEncoding) {
        this.textEncoding = newTextEncoding;
        // Also sets a JVM-wide system property, which affects every bean in the process.
        // System.setProperty throws NullPointerException for a null encoding.
        System.setProperty("milenix.file.encoding", this.textEncoding);
    }

    public String getTextEncoding() {
        return this.textEncoding;
    }

    public void setWriteUTF8(boolean newWriteUTF8) {
        this.writeUTF8 = newWriteUTF8;
    }

    public boolean isWriteUTF8() {
        return this.writeUTF8;
    }

    public void setDirectoriesFirst(boolean newDirectoriesFirst) {
        this.directoriesFirst = newDirectoriesFirst;
    }

    public boolean isDirectoriesFirst() {
        return this.directoriesFirst;
    }

    public void setIgnorePattern(String ignorePattern) {
        this.ignorePattern = ignorePattern;
    }

    public String getIgnorePattern() {
        return this.ignorePattern;
    }

    public void setIncludePattern(String includePattern) {
        this.includePattern = includePattern;
    }

    public String getIncludePattern() {
        return this.includePattern;
    }

    // Wraps numeric, character and boolean values in BeanShell primitives
    private static Object primitiveWrapper(Object val) {
        if (val instanceof Integer) {
            return new Primitive((Integer) val);
        }
        if (val instanceof Long) {
            return new Primitive((Long) val);
        }
        if (val instanceof Short) {
            return new Primitive((Short) val);
        }
        if (val instanceof Byte) {
            return new Primitive((Byte) val);
        }
        if (val instanceof Character) {
            return new Primitive((Character) val);
        }
        if (val instanceof Double) {
            return new Primitive((Double) val);
        }
        if (val instanceof Float) {
            return new Primitive((Float) val);
        }
        if (val instanceof Boolean) {
            return new Primitive((Boolean) val);
        }
        if (val instanceof BigInteger) {
            return new Primitive((BigInteger) val);
        }
        if (val instanceof BigDecimal) {
            return new Primitive((BigDecimal) val);
        }
        return val;
    }

    @Deprecated
    public static void setVars(Map<String, Object> variables, Interpreter interpreter) throws ScriptException {
        try {
            for (Map.Entry<String, Object> e : variables.entrySet()) {
                String name = e.getKey();
                // Names containing a dot are skipped. An EvalError stops the loop and leaves the
                // names already set in place.
                if (name.indexOf('.') == -1) {
                    interpreter.set(name, primitiveWrapper(e.getValue()));
                }
            }
        } catch (EvalError e) {
            throw new ScriptException(e);
        }
    }

    public static void setVars(Map<String, Object> variables, ScriptEngine engine) {
        // 100 is ScriptContext.ENGINE_SCOPE.
        Bindings bindings = engine.getBindings(100);
        for (Map.Entry<String, Object> e : variables.entrySet()) {
            String name = e.getKey();
            if (name.indexOf('.') == -1) {
                Object val = e.getValue();
                // Only BeanShell gets Primitive wrappers; other engines receive the plain values.
                if (engine instanceof BshScriptEngine) {
                    bindings.put(name, primitiveWrapper(val));
                } else {
                    bindings.put(name, val);
                }
            }
        }
    }

    /**
     * Binds the scope's own variables into engine scope, hiding outer values until popVars
     * restores them. It is synchronized on the class, so pushes from all beans are serialized.
     */
    static synchronized void pushVars(Scope scope, ScriptEngine engine) {
        try (Profiler.Sample sample = Profiler.profile()) {
            Map<String, Object> inner = scope.getMap();
            Bindings bindings = engine.getBindings(100);
            for (Map.Entry<String, Object> e : inner.entrySet()) {
                String name = e.getKey();
                if (name.indexOf('.') == -1) {
                    Object val = e.getValue();
                    if (engine instanceof BshScriptEngine) {
                        bindings.put(name, primitiveWrapper(val));
                    } else {
                        bindings.put(name, val);
                    }
                }
            }
        }
    }

    // Restores the engine bindings of the scope's variables to their outer scope values
    static Scope popVars(Scope scope, ScriptEngine engine) {
        Profiler.Sample sample = Profiler.profile();
        try {
            Bindings bindings = engine.getBindings(100);
            Map<String, Object> inner = scope.getMap();
            Scope outer = scope.getOuter();
            for (Map.Entry<String, Object> e : inner.entrySet()) {
                String name = e.getKey();
                if (name.indexOf('.') == -1) {
                    // A name the outer scope lacks is removed, and so is every name when there is
                    // no outer scope.
                    if (outer == null || !outer.containsKey(name)) {
                        bindings.remove(name);
                    } else if (engine instanceof BshScriptEngine) {
                        bindings.put(name, primitiveWrapper(outer.get(name)));
                    } else {
                        bindings.put(name, outer.get(name));
                    }
                }
            }
            return outer;
        } finally {
            // A null sample is skipped.
            if (sample != null) {
                sample.close();
            }
        }
    }

    public void setUsing(Object using) {
        this.using = using;
    }

    Object using;
    Scope globalVariables;

    private AlbumProject currentProject;
    private String scalingMethod = "ScaleSmooth";
    private CustomScaler.Type smoothScalingType = CustomScaler.Type.STANDARD;
    private boolean acceleratedScaling = true;

    public String getScalingMethod() {
        return this.scalingMethod;
    }

    public void setScalingMethod(String scalingMethod) {
        this.scalingMethod = scalingMethod;
    }

    public CustomScaler.Type getSmoothScalingType() {
        return this.smoothScalingType;
    }

    public void setSmoothScalingType(CustomScaler.Type smoothScalingType) {
        this.smoothScalingType = smoothScalingType;
    }

    public boolean isAcceleratedScaling() {
        return this.acceleratedScaling;
    }

    public void setAcceleratedScaling(boolean hardwareScaling) {
        this.acceleratedScaling = hardwareScaling;
    }

    private DirectoryChaining directoryChaining = DirectoryChaining.NO_CHAINING;
    private ChainedObjects chainedObjects = null;
    /**
     * Built from skinDir during construction.
     */
    private SkinProperties skinProperties = new SkinProperties(this.skinDir);

    public DirectoryChaining getDirectoryChaining() {
        return directoryChaining;
    }

    public void setDirectoryChaining(DirectoryChaining directoryChaining) {
        this.directoryChaining = directoryChaining;
        // Drops the cached chained objects so they are rebuilt for the new mode.
        this.chainedObjects = null;
    }

    @Unbound
    public boolean isChainDirectories() {
        return directoryChaining != DirectoryChaining.NO_CHAINING;
    }

    @Deprecated
    public void setChainDirectories(boolean chain) {
        // true maps to FULL_TREE.
        directoryChaining = chain ? DirectoryChaining.FULL_TREE : DirectoryChaining.NO_CHAINING;
    }

    public CreditText getCreditText() {
        if (creditText == null) {
            // Picked at random once, then kept. Math.random() is below 1, so the index stays
            // within 0 to 11: 0.99 gives 11.88, truncated to 11, which is credit12.
            creditText = CreditText.values()[(int) (Math.random() * CreditText.values().length)];
        }
        return creditText;
    }

    public void setCreditText(CreditText creditText) {
        this.creditText = creditText;
    }

    private AlbumObjectFactory factory;
    public AlbumObjectFactory getFactory() {
        // Built once. removeDiacritics is read only on the first call, so later changes to it do
        // not change the factory.
        if (factory == null) {
            factory = removeDiacritics ? new NoDiacriticsAlbumObjectFactory(this) : new AlbumObjectFactory(this);
            factory.setIncludeMissing(false);
        }
        return factory;
    }

    /**
     * Parsed templates keyed by File or Section. Each is parsed with the globalVariables current
     * at first use and reused until clear(), so later changes to globalVariables do not reach
     * cached entries.
     */
    public class ASTCache {
        private Map<Object, AST> cache = new HashMap();

        public void clear() {
            this.cache = new HashMap();
        }

        public AST get(File f) throws IOException, ElementException {
            AST ast = (AST) this.cache.get(f);
            if (ast == null) {
                // The cache key is the file as given, not its resolved link target.
                ast = new AST(AlbumBean.this, new Template(LinkFile.getResolvedTarget(f, AlbumBean.this)).toSection(AlbumBean.this.globalVariables));
                this.cache.put(f, ast);
            }
            return ast;
        }

        public AST get(Section sec) throws ElementException {
            AST ast = (AST) this.cache.get(sec);
            if (ast == null) {
                ast = new AST(AlbumBean.this, new Template(sec).toSection(AlbumBean.this.globalVariables));
                this.cache.put(sec, ast);
            }
            return ast;
        }
    }
}
