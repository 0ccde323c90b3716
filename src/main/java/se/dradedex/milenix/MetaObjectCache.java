/*
 * Presents an image's metadata as a `Map`, built by the engine from the file's `Metadata` and held
 * through a `SoftReference` so the collector may drop it. Every `Map` method goes through `load`,
 * which rereads the file and rebuilds the map when the reference has been cleared. Serialization
 * writes a plain copy in place of this object. Changes made through `put`, `remove` or `clear`
 * live only in the current map and are gone once it is collected and rebuilt from the file.
 */
package se.dradedex.milenix;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MetaObjectCache implements Map, Serializable {

  private AlbumBean engine;
  /**
   * Reassigned whenever `load` rebuilds the map.
   */
  private SoftReference<Map> meta;
  private File thisFile;

  public MetaObjectCache(AlbumBean engine, Metadata data, File imageFile) {
    this.engine = engine;
    Map m = engine.getMetaObjectContent(data);
    meta = new SoftReference<Map>(m);
    thisFile = imageFile;
  }

  // Rereads the metadata from the file if the soft reference has been cleared
  private Map load() {
    Map res;
    if ((res = meta.get()) == null) {
      // The second check inside the lock lets only one thread reread the file when several find
      // the reference cleared.
      synchronized (this) {
        if ((res = meta.get()) == null) {
          try {
            Metadata imageInfo = ImageMetadataReader.readMetadata(thisFile);
            res = engine.getMetaObjectContent(imageInfo);
            meta = new SoftReference<Map>(res);
          } catch (ImageProcessingException | IOException ex) {
            // Wrapped unchecked because the `Map` methods calling `load` cannot throw checked
            // exceptions.
            throw new RuntimeException("Can't read metadata for " + thisFile);
          }
        }
      }
    }
    return res;
  }

  // The engine can't be serialized, so the content is written as a plain map instead.
  private Object writeReplace() {
    // Copying forces a load, so a cleared reference is rebuilt before writing.
    return new HashMap(load());
  }

  @Override
  public int size() {
    Map m = load();
    return m.size();
  }

  @Override
  public boolean isEmpty() {
    Map m = load();
    return m.isEmpty();
  }

  @Override
  public boolean containsKey(java.lang.Object key) {
    Map m = load();
    return m.containsKey(key);
  }

  @Override
  public boolean containsValue(java.lang.Object value) {
    Map m = load();
    return m.containsValue(value);
  }

  @Override
  public Object get(java.lang.Object key) {
    Map m = load();
    return m.get(key);
  }

  @Override
  public Object put(Object key, Object value) {
    Map m = load();
    // Changes the cached map only; the file is untouched.
    return m.put(key, value);
  }

  @Override
  public Object remove(java.lang.Object key) {
    Map m = load();
    return m.remove(key);
  }

  @Override
  public void putAll(Map map) {
    Map m = load();
    m.putAll(map);
  }

  @Override
  public void clear() {
    Map m = load();
    m.clear();
  }

  @Override
  public Set keySet() {
    Map m = load();
    return m.keySet();
  }

  @Override
  public Collection values() {
    Map m = load();
    return m.values();
  }

  @Override
  public Set entrySet() {
    Map m = load();
    return m.entrySet();
  }

  @Override
  public boolean equals(java.lang.Object o) {
    Map m = load();
    // Delegates, so this equals any map with the same entries, though the reverse comparison
    // depends on that map's own `equals`.
    return m.equals(o);
  }

  @Override
  public int hashCode() {
    Map m = load();
    return m.hashCode();
  }

  @Override
  public String toString() {
    Map m = load();
    return m.toString();
  }
}
