/*
 * A folder whose children exist only in memory: a list plus a map keyed by lower-cased name, kept
 * in step by add and remove and rebuilt lazily after setChildren or invalidate. Ordering setters
 * do nothing, and both orderings are reported as custom with folders not first.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.dradedex.io.LinkFile;

/**
 * A virtual folder.
 */
public class VirtualFolder extends AlbumObjectImpl {
  private transient List<AlbumObject> children;
  private transient Map<String, AlbumObject> nameMap;

  public VirtualFolder(File file, AlbumObject parent, AlbumObjectFactory factory) {
    super(file, parent, factory);
  }

  @Override
  public void add(AlbumObject child) {
    getChildren().add(child);
    getNameMap().put(child.getName().toLowerCase(), child);
  }

  public void remove(AlbumObject child) {
    getChildren().remove(child);
    getNameMap().remove(child.getName().toLowerCase());
  }

  /**
   * Adds a link under this folder to the target LinkFile.targetOf resolves for the source's file,
   * renames it when the name is already taken, and copies the source's included flag.
   */
  public AlbumObject addFileOf(AlbumObject source) {
    File f = source.getFile();
    String name = f.getName();
    if (containsName(name)) {
      name = getUniqueName(name);
    }
    File target = LinkFile.targetOf(f);
    LinkFile link = new LinkFile(AlbumObjectImpl.getAlbumParentFile(f), name, target);
    FileAlbumObject ao = new FileAlbumObject(link, this, getFactory());
    ao.included = source.isIncluded();
    add(ao);
    return ao;
  }

  @Override
  public boolean isFolder() {
    return true;
  }

  @Override
  public void setReverseFolderOrdering(boolean reverseFolderOrdering) throws IOException {

  }

  @Override
  public void setReverseOrdering(boolean reverseOrdering) throws IOException {

  }

  @Override
  public void setFoldersFirst(boolean foldersFirst) throws IOException {

  }

  @Override
  public boolean isFoldersFirst() {
    return false;
  }

  @Override
  public void setFolderOrdering(Ordering folderOrdering) throws IOException {

  }

  @Override
  public Ordering getFolderOrdering() {
    return Ordering.custom;
  }

  @Override
  public void setOrdering(Ordering ordering) throws IOException {

  }

  @Override
  public Ordering getOrdering() {
    return Ordering.custom;
  }

  @Override
  protected Map<String, AlbumObject> getNameMap() {
    // Built once from the current children with double-checked locking; keys are lower-cased, so
    // children whose names differ only in case share one entry and the later one wins.
    if (nameMap == null) {
      synchronized (this) {
        if (nameMap == null) {
          HashMap<String, AlbumObject> nm = new HashMap<>();
          for (AlbumObject ao : getChildren()) {
            nm.put(ao.getName().toLowerCase(), ao);
          }
          nameMap = nm;
        }
      }
    }
    return nameMap;
  }

  @Override
  public List<AlbumObject> getChildren() {
    // Nothing is read from disk: a null list, whether new, deserialized or invalidated, becomes a
    // new empty one.
    if (children == null) {
      children = new ArrayList<>();
    }
    return children;
  }

  @Override
  public void setChildren(List<AlbumObject> children) throws IOException {
    this.children = children;
    // Cleared so the map is rebuilt from the new list on the next lookup.
    nameMap = null;
  }

  @Override
  public void invalidate() {
    // Drops all children; later calls to getChildren start from an empty list.
    children = null;
    nameMap = null;
  }
}
