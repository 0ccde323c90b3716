/*
 * Builds the JSON that describes an album: per-folder data pages (data1.json, data2.json and so
 * on), a folder-only tree.json, a deep-data.json that nests each folder's first data page inside
 * its parent, and an in-memory tree returned by getTree. Every object becomes a JSON node through
 * createJsonObject, which reads the object's registered variables, so those must exist first. Data
 * pages are written in the background and their futures go into a shared list. makeDeepJSONData
 * waits on that list before it reads the pages back from disk. Settings come from the setters or
 * from a JSON config file.
 */
package se.dradedex.milenix;

import com.adobe.internal.xmp.XMPException;
import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

import javax.script.ScriptException;

import net.milenix.Rendition;
import net.milenix.util.Profiler;

import se.dradedex.util.DigestUtil;
import se.dradedex.util.IO;
import se.dradedex.util.MyJSONObject;
import se.dradedex.util.Scope;
import se.dradedex.util.TargetPage;

public class JSONMaker {

    /**
     * Supplies target names for files, the album root's title and comment, and variable
     * registration.
     */
    private AlbumBean engine;
    /**
     * Objects per data page; 0 puts every object on a single page.
     */
    private int paging = 0;
    /**
     * Names of variables copied as extra top-level keys into each object's JSON.
     */
    private String[] includes = new String[0];
    /**
     * When false, getTree lists only the root folder's direct children.
     */
    private boolean makeTree = true;
    /**
     * Called with each object and its finished JSON, except for tree-style nodes.
     */
    private BiConsumer<AlbumObject, MyJSONObject> consumer;
    /**
     * Pending background writes from makeDataPage; cleared only by waitUntilDoneWritingPages.
     */
    private List<Future> futures = new ArrayList<>();
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");

    {
        // The pattern ends in a literal Z, so the formatter must use UTC for that suffix to be
        // true; without this the local zone would be printed while still claiming Z.
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public int getPaging() {
        return paging;
    }

    public void setPaging(int paging) {
        this.paging = paging;
    }

    public boolean isMakeTree() {
        return makeTree;
    }

    public void setMakeTree(boolean makeTree) {
        this.makeTree = makeTree;
    }

    public String[] getIncludes() {
        return includes;
    }

    public void setIncludes(String[] includes) {
        this.includes = includes;
    }

    public JSONMaker(AlbumBean engine) {
        this.engine = engine;
    }

    /**
     * Only stores the callback; it runs later as each non-tree node is built, so callers can add
     * or change keys.
     */
    public void forEach(BiConsumer<AlbumObject, MyJSONObject> consumer) {
        this.consumer = consumer;
    }

    /**
     * Reads the optional keys paging, include and makeTree, and absent keys keep the defaults. A
     * malformed file is only logged and the defaults stay, while a missing or unreadable file
     * throws.
     */
    public JSONMaker(AlbumBean engine, File configFile) throws FileNotFoundException, IOException {
        this.engine = engine;
        try (Reader reader = new FileReader(configFile)) {
            try {
                JsonObject config = (JsonObject) Jsoner.deserialize(reader);
                if (config.containsKey("paging")) {
                    // The JSON library parses numbers as BigDecimal, hence the cast; a fractional
                    // value is truncated, so 12.7 becomes 12.
                    setPaging(((BigDecimal) config.get("paging")).intValue());
                }
                if (config.containsKey("include")) {
                    JsonArray includes = (JsonArray) config.get("include");
                    setIncludes(includes.toArray(new String[includes.size()]));
                }
                if (config.containsKey("makeTree")) {
                    setMakeTree((Boolean) config.get("makeTree"));
                }
            } catch (JsonException ex) {
                MileNix.logger.warning(ex.toString());
            }
        }
        MileNix.logger.finer("Using paging: " + getPaging());
    }

    public String getTreeAsString(AlbumObject rootFolder) throws IOException {
        return toJson(getTree(rootFolder));
    }

    /**
     * Registers the root's variables first if they are absent, since node building reads them; a
     * ScriptException is rethrown unchecked. The root node is tree-style (no category, no
     * deepCounters, no consumer call), while its descendants are built in full.
     */
    public MyJSONObject getTree(AlbumObject rootFolder) throws IOException {
        if (rootFolder.getVars() == null) {
            try {
                engine.registerVariables(rootFolder, engine.rootOutputDir, false);
            } catch (ScriptException ex) {
                throw new RuntimeException(ex);
            }
        }
        MyJSONObject rootNode = createJsonObject(rootFolder, true);
        // The root's thumb path is stored without its first folder segment; see stripFirstFolder.
        adjustThumbPath(rootFolder, rootNode);
        getTree(rootFolder, rootNode);
        return rootNode;
    }

    /**
     * One shared header node (the folder's own fields plus the album title and description, with
     * category removed) receives each page's slice of objects. The page count is (n-1)/paging+1 by
     * integer division: 25 objects at paging 10 give pages 0 to 2, so data1.json to data3.json.
     * With 0 objects one empty page is still written, because -1/10 truncates to 0.
     */
    void makeDataPages(AlbumObject folder, File outputDir, AlbumObject[] allObjects) throws IOException {
        try (Profiler.Sample _s = Profiler.profile()) {
            MyJSONObject current = createJsonObject(folder);
            adjustThumbPath(folder, current);
            current.remove("category");
            MyJSONObject album = new MyJSONObject();
            album.putNotEmpty("title", engine.root.getTitle());
            album.putNotEmpty("description", engine.root.getComment());
            current.putNotEmpty("album", album);
            if (paging == 0) {
                makeDataPage(current, outputDir, allObjects, 0);
            } else {
                for (int page = 0; page <= (allObjects.length - 1) / paging; page++) {
                    makeDataPage(current, outputDir, allObjects, page);
                }
            }
        }
    }

    /**
     * Covers indices from paging*page up to but not including (page+1)*paging, capped at the array
     * length, so page 2 at paging 10 is 20 to 29. Excluded objects still use up a slot, so a page
     * can list fewer than paging entries.
     */
    private void makeDataPage(MyJSONObject current, File outputDir, AlbumObject[] allObjects, int page) throws IOException {
        TargetPage dataPage = new TargetPage(new File(outputDir, getPageName(page)));
        JsonArray objects = new JsonArray();
        int last = allObjects.length;
        if (paging != 0) {
            last = (page + 1) * paging;
        }
        for (int i = paging * page; i < last && i < allObjects.length; i++) {
            AlbumObject ao = allObjects[i];
            if (ao.isIncluded()) {
                objects.add(createJsonObject(ao));
            }
        }
        // The same current node is reused for every page and its objects and paging keys are
        // overwritten. This works because toJson below serializes it before the next page changes
        // it.
        current.put("objects", objects);
        if (paging != 0) {
            JsonObject pg = new JsonObject();
            // The first page gets no previous link and the last gets no next link, so a lone page
            // has an empty paging object.
            if (page > 0) {
                pg.put("previous", getPageName(page - 1));
            }
            if (page < (allObjects.length - 1) / paging) {
                pg.put("next", getPageName(page + 1));
            }
            current.putNotEmpty("paging", pg);
        }
        // The write receives the already serialized string, so later changes to current do not
        // reach it.
        futures.add(dataPage.writeChangesBg(toJson(current), "UTF-8"));
    }

    /**
     * Blocks on each pending write in turn. A write's IOException is rethrown unchanged and any
     * other failure is wrapped; the list is then cleared so finished writes are not awaited again.
     */
    private void waitUntilDoneWritingPages() throws IOException {
        for (Future f : futures) {
            try {
                f.get();
            } catch (InterruptedException | ExecutionException ex) {
                if (ex.getCause() instanceof IOException) {
                    throw (IOException) ex.getCause();
                } else {
                    throw new IOException(ex.getCause());
                }
            }
        }
        futures.clear();
    }

    /**
     * Page indexes start at 0 but file names start at 1: page 0 is data1.json.
     */
    private String getPageName(int page) {
        return "data" + (page + 1) + ".json";
    }

    private MyJSONObject createJsonObject(AlbumObject ao) throws CircularFolderReferenceException {
        return createJsonObject(ao, false);
    }

    /**
     * Folders keep their own name; files use the engine's output name for them.
     */
    private String getTargetName(AlbumObject ao) {
        if (ao.isFolder()) {
            return ao.getName();
        }
        return engine.getTargetName(ao.getFile());
    }

    /**
     * Most keys come from the object's registered variables, so getVars must not return null here.
     * treeStyle leaves out category and deepCounters and skips the consumer.
     */
    private MyJSONObject createJsonObject(AlbumObject ao, boolean treeStyle) throws CircularFolderReferenceException {
        MyJSONObject obj = new MyJSONObject();
        obj.put("name", getTargetName(ao));
        obj.put("path", IO.urlEncode(getTargetName(ao)));
        // A web location points elsewhere, so its name becomes its title and its path becomes the
        // location's URI; if reading it fails, the file-based name and path stay.
        if (ao.getCategory() == Category.webLocation) {
            try {
                WebLocation wl = new WebLocation(ao.getFile());
                obj.put("name", ao.getTitle());
                obj.put("path", wl.getURI().toASCIIString());
            } catch (IOException e) {
            }
        }
        if (ao.isHidden()) {
            // Stored as the string "true", not as a boolean.
            obj.put("hidden", "true");
        }
        if (!treeStyle) {
            obj.put("category", ao.getCategory().name());
        }
        obj.putNotEmpty("title", ao.getTitle());
        obj.putNotEmpty("comment", ao.getComment());
        // A file that does not exist has lastModified 0, which formats as the epoch in UTC.
        obj.put("fileDate", dateFormatter.format(new Date(ao.getFile().lastModified())));
        obj.putNotEmpty("rating", ao.getRating());
        if (ao.getFlag() != Flag.NoFlag) {
            obj.put("flag", ao.getFlag().name());
        }
        // Splits on a comma plus at most one whitespace character, so "a, b,c" gives a, b and c;
        // an empty keyword string gives one empty keyword.
        obj.put("keywords", ao.getKeywords().split(",\\s?"));
        XmpManager xmp = ao.getXmpManager();
        if (xmp != null) {
            // An XMPException skips the remaining XMP fields but keeps those already put.
            try {
                obj.putNotEmpty("creator", xmp.getCreator());
                obj.putNotEmpty("rights", xmp.getRights());
                obj.putNotEmpty("rightsURL", xmp.getRightsURL());
                obj.putNotEmpty("projectionType", xmp.getXMPMeta().getPropertyString("http://ns.google.com/photos/1.0/panorama/", "ProjectionType"));
            } catch (XMPException e) {
            }
        }
        Scope vars = ao.getVars();
        // The root object has no parent and its Scope serves as the map directly; every other
        // object's map comes from getMap().
        Map<String, Object> locals = ao.getParent() == null ? vars : vars.getMap();
        for (String var : includes) {
            Object value = locals.get(var);
            // Enum values are stored by their name.
            if (value instanceof Enum) {
                value = ((Enum) value).name();
            }
            obj.putNotEmpty(var, value);
        }
        // Web pages get neither image nor original, folders get no image, and web locations get no
        // original.
        if (ao.getCategory() != Category.webPage) {
            if (!ao.isFolder()) {
                MyJSONObject image = new MyJSONObject();
                image.putNotEmpty("path", vars.get("imagePath"));
                image.putNotEmpty("width", vars.get("imageWidth"));
                image.putNotEmpty("height", vars.get("imageHeight"));
                addRenditions(image, (List<Rendition>) vars.get("imageRenditions"));
                obj.putNotEmpty("image", image);
            }
            if (ao.getCategory() != Category.webLocation) {
                MyJSONObject original = new MyJSONObject();
                original.putNotEmpty("path", vars.get("originalPath"));
                if (!original.isEmpty()) {
                    // Only add width,height if path exists
                    original.putNotEmpty("width", vars.get("originalWidth"));
                    original.putNotEmpty("height", vars.get("originalHeight"));
                }
                obj.putNotEmpty("original", original);
            }
        }
        MyJSONObject thumb = new MyJSONObject();
        thumb.putNotEmpty("path", vars.get("thumbPath"));
        thumb.putNotEmpty("width", vars.get("thumbWidth"));
        thumb.putNotEmpty("height", vars.get("thumbHeight"));
        addRenditions(thumb, (List<Rendition>) vars.get("thumbRenditions"));
        obj.putNotEmpty("thumb", thumb);
        // Folders also carry a theme (filled only when themePath is set), counters and, outside
        // tree style, deepCounters; plain files get their size in bytes instead.
        if (ao.isFolder()) {
            MyJSONObject theme = new MyJSONObject();
            if (ao.getVars().containsKey("themePath")) {
                theme.putNotEmpty("path", vars.get("themePath"));
                theme.putNotEmpty("width", vars.get("themeWidth"));
                theme.putNotEmpty("height", vars.get("themeHeight"));
            }
            obj.putNotEmpty("theme", theme);
            if (!treeStyle) { // deepCounters are left out in the tree
                obj.put("deepCounters", createCounters(ao, true));
            }
            obj.put("counters", createCounters(ao, false));
        } else {
            obj.put("fileSize", ao.getFile().length());
        }
        switch (ao.getCategory()) {
            case image:
                obj.putNotEmpty("camera", createCamera(ao));
                break;
            case video:
                obj.putNotEmpty("video", createVideo(ao));
                break;
            default:
                break; // NOP
        }
        // Runs last so the callback sees, and can change, the complete node.
        if (!treeStyle && consumer != null) {
            consumer.accept(ao, obj);
        }
        return obj;
    }

    /**
     * deep is passed straight to countCategories, so counters and deepCounters differ only in that
     * flag.
     */
    private JsonObject createCounters(AlbumObject folder, boolean deep) throws CircularFolderReferenceException {
        CategoryCounters cnt = MileNixUtilities.countCategories(folder, deep);
        MyJSONObject counters = new MyJSONObject();
        counters.putNotEmpty("total", cnt.getTotalCount());
        counters.putNotEmpty("files", cnt.getFileCount());
        counters.putNotEmpty("folders", cnt.getCount(Category.folder));
        counters.putNotEmpty("images", cnt.getCount(Category.image));
        counters.putNotEmpty("videos", cnt.getCount(Category.video));
        counters.putNotEmpty("audios", cnt.getCount(Category.audio));
        counters.putNotEmpty("webPages", cnt.getCount(Category.webPage));
        counters.putNotEmpty("others", cnt.getCount(Category.other));
        return counters;
    }

    /**
     * The camera date is added only when positive. The other fields copy variables of the same
     * name, and location nests the GPS data.
     */
    private MyJSONObject createCamera(AlbumObject ao) {
        MyJSONObject camera = new MyJSONObject();
        Scope vars = ao.getVars();
        if (ao.getMetadata().cameraDate > 0) {
            camera.putNotEmpty("originalDate", dateFormatter.format(new Date(ao.getMetadata().cameraDate)));
        }
        putVar("resolution", vars, camera);
        putVar("flash", vars, camera);
        putVar("focalLength", vars, camera);
        putVar("focalLength35mm", vars, camera);
        putVar("exposureTime", vars, camera);
        putVar("aperture", vars, camera);
        putVar("focusDistance", vars, camera);
        putVar("cameraMake", vars, camera);
        putVar("cameraModel", vars, camera);
        putVar("isoEquivalent", vars, camera);
        camera.putNotEmpty("location", createLocation(ao));
        return camera;
    }

    private void putVar(String name, Scope vars, MyJSONObject json) {
        json.putNotEmpty(name, vars.get(name));
    }

    private MyJSONObject createVideo(AlbumObject ao) {
        MyJSONObject video = new MyJSONObject();
        Scope vars = ao.getVars();
        video.putNotEmpty("fps", vars.get("videoFPS"));
        if (vars.containsKey("videoDuration")) {
            // The duration is stored as the text of its toString.
            video.putNotEmpty("duration", vars.get("videoDuration").toString());
        }
        // A video's path is the original file's path.
        video.putNotEmpty("path", ao.getVars().get("originalPath"));
        video.putNotEmpty("height", vars.get("videoHeight"));
        video.putNotEmpty("width", vars.get("videoWidth"));
        return video;
    }

    /**
     * gpsLocation is read as "lat,long", so "12.5,34.25" gives lat 12.5 and long 34.25. The
     * separate longitude, latitude and altitude variables are copied as well.
     */
    private MyJSONObject createLocation(AlbumObject ao) {
        MyJSONObject gps = new MyJSONObject();
        Scope vars = ao.getVars();
        String loc = (String) vars.get("gpsLocation");
        if (loc != null) {
            String[] tokens = loc.split(",");
            gps.put("lat", Float.parseFloat(tokens[0]));
            gps.put("long", Float.parseFloat(tokens[1]));
        }
        gps.putNotEmpty("longitude", vars.get("gpsLongitude"));
        gps.putNotEmpty("latitude", vars.get("gpsLatitude"));
        gps.putNotEmpty("altitude", vars.get("gpsAltitude"));
        return gps;
    }

    /**
     * Overwrites node's thumb path with the folder's thumbPath minus its first folder segment.
     * node must already hold a thumb object and thumbPath must be set.
     */
    private void adjustThumbPath(AlbumObject folder, JsonObject node) {
        MyJSONObject thumb = (MyJSONObject) node.get("thumb");
        thumb.put("path", stripFirstFolder((String) folder.getVars().get("thumbPath")));
    }

    /**
     * Builds tree.json from the root out of tree-style folder nodes nested under folders keys. The
     * write runs in the background and is not added to futures.
     */
    void makeTree(AlbumObject rootFolder, File outputDir) throws IOException {
        try (Profiler.Sample _s = Profiler.profile()) {
            TargetPage treePage = new TargetPage(new File(outputDir, "tree.json"));
            MyJSONObject rootNode = createJsonObject(rootFolder, true);
            adjustThumbPath(rootFolder, rootNode);
            makeTree(rootFolder, rootNode);
            treePage.writeChangesBg(toJson(rootNode), "UTF-8");
        }
    }

    /**
     * Recurses only into included folders, so files never appear in this tree.
     */
    void makeTree(AlbumObject folder, MyJSONObject node) throws IOException {
        JsonArray children = new JsonArray();
        for (AlbumObject ao : folder.getChildren()) {
            if (ao.isIncluded() && ao.isFolder()) {
                MyJSONObject child = createJsonObject(ao, true);
                makeTree(ao, child);
                children.add(child);
            }
        }
        node.putNotEmpty("folders", children);
    }

    /**
     * Unlike makeTree, this lists every included object in full style under objects, so the
     * consumer runs for each. Subfolders are descended only while makeTree is true.
     */
    private void getTree(AlbumObject folder, MyJSONObject node) throws CircularFolderReferenceException {
        JsonArray children = new JsonArray();
        for (AlbumObject ao : folder.getChildren()) {
            if (ao.isIncluded()) {
                MyJSONObject child = createJsonObject(ao);
                if (ao.isFolder() && makeTree) {
                    getTree(ao, child);
                }
                children.add(child);
            }
        }
        node.putNotEmpty("objects", children);
    }

    /**
     * Writes deep-data.json by streaming it to disk while hashing, instead of building one large
     * string. When the new MD5 equals the old file's, the old modification time is restored so
     * unchanged content does not look newer.
     */
    public void makeDeepJSONData(File outputDir) throws IOException {
        try (Profiler.Sample _s = Profiler.profile("Making deep-data.json")) {
            // Be sure all data pages has been written before beginning recursive descent
            waitUntilDoneWritingPages();
            // Get the JSON
            JsonObject json = getDeepJSON(outputDir);
            // Strip out some things
            json.remove("path");
            json.remove("fileDate");
            // Serialize it in a way that avoids huge in-memory string
            File dest = new File(outputDir, "deep-data.json");
            // The old digest is taken only when the file exists, and before it is overwritten.
            long lastModified = dest.lastModified();
            String oldMD5 = "";
            if (lastModified > 0) {
                oldMD5 = DigestUtil.md5(dest);
            }
            MessageDigest md = MessageDigest.getInstance("MD5");
            try (Writer writer = new OutputStreamWriter(new DigestOutputStream(new FileOutputStream(dest), md), Charset.forName("UTF-8"))) {
                // The MD5 is accumulated while serializing
                json.toJson(writer);
            }
            String newMD5 = DigestUtil.md5(md);
            if (newMD5.equals(oldMD5)) {
                dest.setLastModified(lastModified);
            }
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads data1.json in outputDir. For each entry with counters (only folders get them), it
     * reads the subfolder named after that entry the same way and merges the result into the
     * entry, so the whole hierarchy ends up nested. Only the first page of each folder is read. A
     * subfolder that fails to load is printed and left unmerged, and a parse error becomes an
     * IOException naming the file.
     */
    JsonObject getDeepJSON(File outputDir) throws IOException {
        JsonObject json;
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(outputDir, getPageName(0))), "UTF-8")) {
            json = (JsonObject) Jsoner.deserialize(reader);
        } catch (JsonException ex) {
            throw new IOException("Error parsing " + new File(outputDir, getPageName(0)), ex);
        }
        // Removed at every level of the recursion, since each page carries the same album header.
        json.remove("album"); // Root level unneeded
        ((List<JsonObject>) json.get("objects"))
                .parallelStream()
                .filter(item -> item.containsKey("counters")) // include only folders
                .forEach(item -> {
                    String name = (String) item.get("name");
                    try {
                        JsonObject content = getDeepJSON(new File(outputDir, name));
                        // Keys from the subfolder's page overwrite same-named keys of the entry
                        // and add its objects list. Each entry is changed by only one thread of
                        // the parallel stream.
                        item.putAll(content);
                    } catch (IOException e) {
                        System.out.println(e);
                    }
                });
        return json;
    }

    /**
     * Drops everything up to and including the first slash, so "a/b/c.jpg" becomes "b/c.jpg"; a
     * path without a slash comes back unchanged.
     */
    private Object stripFirstFolder(String path) {
        int slashIndex = path.indexOf('/');
        if (slashIndex != -1) {
            return path.substring(slashIndex + 1);
        } else {
            return path;
        }
    }

    private String toJson(JsonObject o) {
        String s = o.toJson();
        // Debug mode pretty-prints the output; otherwise it stays compact.
        return Config.getConfig().isDebugMode() ? Jsoner.prettyPrint(s) : s;
    }

    /**
     * A null list adds no renditions key; otherwise each rendition becomes an object with name,
     * width and height.
     */
    private static void addRenditions(MyJSONObject obj, List<Rendition> renditions) {
        if (renditions != null) {
            JsonArray arr = new JsonArray();
            for (Rendition r : renditions) {
                JsonObject o = new JsonObject();
                o.put("name", r.getEncodedName());
                o.put("width", r.getWidth());
                o.put("height", r.getHeight());
                arr.add(o);
            }
            obj.put("renditions", arr);
        }
    }

}
