/*
 * Wraps a target file so that its underlying path, used by exists(), length() and the other File
 * operations, points at the target while getName(), getParent() and getParentFile() report the
 * link's own name and folder. Targets whose path starts with "$" are dynamic: getResolvedTarget
 * substitutes the skin templates folder for the engine's current skin, and the static helpers pass
 * every other file through unchanged.
 */
package se.dradedex.io;

import java.io.File;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Config;
import se.dradedex.util.IO;

/**
 * A file that presents itself under the link's name and parent while
 * pointing to a target file.
 * 
 */
public class LinkFile extends File {

    protected File link;

    protected File target;

    public LinkFile(File parent, String name, File target) {
        // A relative, non-dynamic target is read relative to the link's parent, by joining the
        // parent with the target's parent path through IO.resolvePath; an absolute or dynamic
        // target keeps its own parent. The name part is always the target's name.
        super(!target.isAbsolute() && !isDynamic(target) ? IO.resolvePath(parent, targetOf(target).getParent()) : targetOf(target).getParentFile(), targetOf(target).getName());
        this.link = new File(parent, name);
        this.target = targetOf(target);
    }

    /**
     * Unwraps one level only, so a LinkFile built on another LinkFile stores that one's real
     * target rather than the wrapper.
     */
    public static File targetOf(File f) {
        if (f instanceof LinkFile)
            f = ((LinkFile) f).getTarget();
        return f;
    }

    @Override
    public String getName() {
        return link.getName();
    }

    @Override
    public File getParentFile() {
        return link.getParentFile();
    }

    @Override
    public String getParent() {
        return link.getParent();
    }

    public String getTargetName() {
        return super.getName();
    }

    /**
     * Follows the target as given, so a link to a relative target reports false even when its
     * resolved path is absolute.
     */
    @Override
    public boolean isAbsolute() {
        return target.isAbsolute();
    }

    /**
     * Orders by link path, so two links to the same target are still distinct; a plain File
     * argument is compared against this link's path.
     */
    @Override
    public int compareTo(File other) {
        File f = other;
        if (f instanceof LinkFile)
            f = ((LinkFile) other).getLink();
        return link.compareTo(f);
    }

    @Override
    public int hashCode() {
        return link.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj instanceof LinkFile) && compareTo((File) obj) == 0)
            return true;
        return false;
    }

    /**
     * Renaming a link file is not allowed -- only its target!
     */
    @Override
    public boolean renameTo(File dest) {
        return true;
    }

    public boolean renameTargetTo(File dest) {
        return super.renameTo(dest);
    }

    public File getLink() {
        return link;
    }

    public File getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return link.toString() + " -> " + target.toString();
    }
    
    public boolean isDynamic() {
        return isDynamic(target);
    }
    
    private static boolean isDynamic(File target) {
        return target.toString().startsWith("$");
    }
    
    public boolean exists(AlbumBean engine) {
        return getResolvedTarget(engine).exists();
    }

    /**
     * Only the "$SKIN_TEMPLATES_DIR" token is replaced, with the absolute "templates" folder under
     * the chained skins folder for the engine's skin; any other "$" path comes back unchanged.
     */
    public File getResolvedTarget(AlbumBean engine) {    	
    	return new File(target.toString().replace("$SKIN_TEMPLATES_DIR", 
    			new File(Config.getConfig().chainedSkinsDir.getFile(engine.getSkin()), "templates")
    			.getAbsolutePath()));
    }
    
    public LinkFile getResolvedLink(AlbumBean engine) {
    	File resolvedTarget = getResolvedTarget(engine);
    	return new LinkFile(link.getParentFile(), link.getName(), resolvedTarget);
    }

    /**
     * Plain files and non-dynamic links are returned as the same object.
     */
    public static File getResolvedTarget(File f, AlbumBean engine) {
        if (f instanceof LinkFile && ((LinkFile)f).isDynamic()) {
            return ((LinkFile)f).getResolvedTarget(engine);
        }
        return f;
    }

    public static File getResolvedTarget(AlbumObject ao) {
        return getResolvedTarget(ao.getFile(), ao.getEngine());
    }

    public static boolean exists(File f, AlbumBean engine) {
        return getResolvedTarget(f, engine).exists();
    }
}
