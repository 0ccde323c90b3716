/*
 * Reads, edits and writes the XMP metadata packet of one image or video file. Construction loads
 * the packet from the album object's parsed metadata, else from the file, else starts an empty
 * one, and then fills absent fields from IPTC, Windows EXIF, GPS and MP4 data. Getters and setters
 * work on the in-memory XMPMeta, and the setters for description, rating, title, creator, rights,
 * keywords and flag first reload it if the file's timestamp has changed. Edits stay in memory
 * until a save method serializes the packet and embeds it in the image bytes; file-writing saves
 * of supported formats then notify listeners with an "xmp" property change.
 */
package se.dradedex.milenix;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.XMPSchemaRegistry;
import com.adobe.internal.xmp.options.PropertyOptions;
import com.adobe.internal.xmp.options.SerializeOptions;
import com.adobe.internal.xmp.properties.XMPProperty;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Descriptor;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.mp4.Mp4Directory;
import com.drew.metadata.xmp.XmpDirectory;

import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Formatter;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.milenix.metadata.exif.ExtendedGpsDescriptor;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;
import org.netbeans.editor.WeakPropertyChangeSupport;

import se.dradedex.util.Debug;
import se.dradedex.util.IO;

public class XmpManager {

  /**
   * Namespace URIs passed to the XMPMeta calls below; the milenix and panorama ones get prefixes
   * in the static block.
   */
  public final static String dc_NS = "http://purl.org/dc/elements/1.1/";
  public final static String rdf_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
  public final static String xap_NS = "http://ns.adobe.com/xap/1.0/";
  public final static String xapRights_NS = xap_NS + "rights/";
  public final static String milenix_NS = "http://ns.milenix.net/1.0/";
  public final static String adobe_NS = "http://ns.adobe.com/photoshop/1.0/";
  public final static String gpano_NS = "http://ns.google.com/photos/1.0/panorama/";

  /**
   * Both prefixes are registered once per class load. The "milenix:" property names used below rely
   * on this registration.
   */
  static
  {
    XMPSchemaRegistry registry = XMPMetaFactory.getSchemaRegistry();                
    try {
	    // A failure here is only logged, so construction still succeeds, but later "milenix:"
	    // property calls would then depend on a prefix that was never registered.
	    registry.registerNamespace(milenix_NS, "milenix");
	    registry.registerNamespace(gpano_NS, "GPano");
    } catch (XMPException ex) {
      Logger.getLogger(XmpManager.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

 
  /**
   * Exactly one of ao and file is set, depending on the constructor; getFile resolves which one
   * gives the underlying file.
   */
  private AlbumObject ao;
  private File file;
  /**
   * The working copy of the packet; it is replaced wholesale when handleExternallyModified sees a
   * newer file on disk.
   */
  private XMPMeta meta;
  private JpegXmpRewriter rewriter = new JpegXmpRewriter();
  /**
   * File timestamp recorded when meta was loaded; it is compared by handleExternallyModified to
   * detect edits made by other programs.
   */
  private long lastModified;

  public XmpManager(AlbumObject ao) throws XMPException, IOException, ImageReadException {
    this.ao = ao;
    init();
  }

  public XmpManager(File f) throws XMPException, IOException, ImageReadException {
    this.file = f;
    init();
  }
  
  private File getFile() {
    return ao != null ? ao.getFile() : file;
  }

  /**
   * Chooses the packet source in order: XMP already parsed into the album object's metadata, then
   * the XMP read directly from the file, then a fresh empty packet. Only the album-object path
   * sets m, so a manager built from a File imports no IPTC, EXIF or GPS defaults.
   */
  private void init() throws XMPException, IOException, ImageReadException {
    try {
      
      Metadata m = null;
      // Only image and video objects carry parsed metadata here; any failure while reading it is
      // swallowed so the code falls back to reading XMP from the file.
      if (ao != null && (ao.getCategory() == Category.image || ao.getCategory() == Category.video )) {
        try {
          m = ao.getMetadata().getMetadata();
          if (m != null && m.containsDirectoryOfType(XmpDirectory.class)) {
            XmpDirectory xmpDir = m.getFirstDirectoryOfType(XmpDirectory.class);
            meta = xmpDir.getXMPMeta();
          }
        }
        catch (Exception e) {}
      }
      
      // Recorded before the imports below, because the setters they call run
      // handleExternallyModified, which would reload the packet if this value did not match the
      // file.
      lastModified = getFile().lastModified();

      // True only when a brand-new packet was created; it lets the imports overwrite every field
      // instead of filling only absent ones.
      boolean xmpIsEmpty = false;
      if (meta == null) {
        // Create new metadata structure
        try {
          // Try to read it from file
          String xml = Imaging.getXmpXml(getFile());
          if (xml != null) {
            meta = XMPMetaFactory.parseFromString(xml);
          }        
        }
        catch (ImageReadException e) {}
        
        if (meta == null) { // If it still is null, create a new
          meta = XMPMetaFactory.create();
          xmpIsEmpty = true;
        }
      }

      // Add import from IPTC and EXIF as default values for selected fields
      if (m != null && m.containsDirectoryOfType(IptcDirectory.class)) {
        importIPTCDefaults(m.getFirstDirectoryOfType(IptcDirectory.class), xmpIsEmpty);
      }
      if (m != null && m.containsDirectoryOfType(ExifIFD0Directory.class)) {
        importWindowsDefaults(m.getFirstDirectoryOfType(ExifIFD0Directory.class), xmpIsEmpty);
      }
      if (m != null && m.containsDirectoryOfType(GpsDirectory.class)) {
        importGpsDefaults(m.getFirstDirectoryOfType(GpsDirectory.class), xmpIsEmpty);
      }
      // Runs after the EXIF GPS import, so with an empty packet and both directories present the
      // MP4 coordinates overwrite the EXIF ones.
      if (m != null && m.containsDirectoryOfType(Mp4Directory.class)) {
        importGpsDefaults(m.getFirstDirectoryOfType(Mp4Directory.class), xmpIsEmpty);
      }
    } catch (MetadataException | RuntimeException ex) {
      throw new IOException(ex);
    }
  }

  public XMPMeta getXMPMeta() {
	  return meta;
  }
  
  /**
   * Reloads the packet from the file when its timestamp differs from the recorded one, discarding
   * edits made only in memory. On a read or parse error, or when the file has no XMP, nothing
   * changes and lastModified stays old, so the next setter tries again.
   */
  private void handleExternallyModified() {
    long newLastModified = getFile().lastModified();
    if (newLastModified != lastModified) {
      try {
        String xml = Imaging.getXmpXml(getFile());
        if (xml != null) {
          XMPMeta m = XMPMetaFactory.parseFromString(xml);
          if (m != null) {
            meta = m;
            lastModified = newLastModified;
          }
        }
      } catch (XMPException|IOException|ImageReadException e) {
      }
    }
  }
  
  private static boolean isJPEGImage(File f) {
    String name = f.getName().toLowerCase();
    return name.endsWith(".jpg") || name.endsWith(".jpeg");
  }
  
  /**
   * Rewrites the managed file itself with the current packet; the no-argument form below does the
   * same and always restores the timestamp.
   */
  public void save(boolean restoreLastModifiedDate) throws IOException {
    save(IO.readBytes(getFile()), meta, getFile(), restoreLastModifiedDate);
  }
  
  public void save() throws IOException {
    save(IO.readBytes(getFile()), meta, getFile(), true);
  }

  /**
   * Writes the current packet into the given image bytes at dest, without restoring dest's
   * timestamp.
   */
  public void save(byte[] jpegBytes, File dest) throws IOException {
    save(jpegBytes, meta, dest, false);
  }

  /**
   * The thumbnail gets a packet holding only the settings hash, not the full metadata of the
   * original.
   */
  public void saveThumb(byte[] jpegBytes, String imageSettingsHash, File dest) throws IOException {
    try {
      // Create metadata with just the mileNix imageSettingsHash
      XMPMeta minimalMeta = XMPMetaFactory.create();
      minimalMeta.setProperty(milenix_NS, "milenix:imageSettingsHash", imageSettingsHash, null);
      save(jpegBytes, minimalMeta, dest, false);
    } catch (XMPException ex) {
      throw new IOException(ex);
    }
  }

  /**
   * Embeds the serialized packet into the image bytes and writes the result to dest. Any other
   * extension returns silently, with no write and no event. Embedding errors are not thrown: dest
   * receives the unmodified image bytes and the error is printed, yet the "xmp" event still fires.
   */
  private void save(byte[] jpegBytes, XMPMeta meta, File dest, boolean restoreLastModifiedDate) throws IOException {
    String name = dest.getName().toLowerCase();
    if (!name.endsWith(".jpg") && !name.endsWith(".jpeg")
      && !name.endsWith(".gif") && !name.endsWith(".png")
      && !name.endsWith(".tif") && !name.endsWith(".tiff") ) {
      return; // Not supported formats
    }

    String newXml;
    try {
      newXml = serialize(meta);
    } catch (XMPException ex) {
      throw new IOException(ex);
    }

    // A zero timestamp, which File.lastModified returns for a missing file, leaves the timestamp
    // unrestored in the finally block.
    long lastModified = 0;
    if (restoreLastModifiedDate) {
      lastModified = dest.lastModified();
    }
    
    // Sized with about 10000 bytes of headroom over the image to hold the added packet without
    // regrowing the buffer.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(jpegBytes.length + 10000);
    BufferedOutputStream os = new BufferedOutputStream(baos);

    try {
      // JPEG goes through the commons-imaging rewriter; GIF, PNG and TIFF go through the pixy
      // insertXMP call.
      if (isJPEGImage(dest))  {
        rewriter.updateXmpXml(jpegBytes, os, newXml);      
      }
      else {
        ByteArrayInputStream is = new ByteArrayInputStream(jpegBytes);
        pixy.meta.Metadata.insertXMP(is, os, newXml);
      }

      // Closing the buffered stream flushes its pending bytes into baos; reading the array before
      // this would lose the tail of the image.
      IO.close(os); os = null;
      IO.writeBytes(baos.toByteArray(), dest);

    } catch (Exception ex) {  
      IO.close(os); os=null;
      try {
        // Writes the image back without the new packet; a failure of this write is ignored as
        // well.
        IO.writeBytes(jpegBytes, dest);
      } catch (IOException iex) {}
      
      if (ex instanceof IndexOutOfBoundsException) {
        System.err.println("Error appending xmp metadata to " + dest.getName() + ". Metadata too large for one 64KB segment (" + newXml.length() + " bytes)");
      }
      else {
        System.err.println("Error appending xmp metadata to " + dest.getName() + ". Metadata skipped. Error was:\n" + ex.toString());
        ex.printStackTrace(System.err);
      }
      
    } finally {
      if (lastModified != 0) {
        dest.setLastModified(lastModified);
      }
    }
    
    firePropertyChange("xmp", null, null);
  }

  /**
   * Empty indent and a space as newline put the whole packet on one line, keeping the embedded
   * segment small.
   */
  private String serialize(XMPMeta meta) throws XMPException {
    String doc = XMPMetaFactory.serializeToString(meta, new SerializeOptions().
      setIndent("").
            setNewline(" "));
    return doc;
  }

  /**
   * Always uses the JPEG rewriter, whatever the format of the bytes, and writes to the caller's
   * stream instead of a file.
   */
  public void save(byte[] bytes, OutputStream os) throws IOException {
    String newXml;
    try {
      newXml = serialize(meta);
    } catch (XMPException ex) {
      throw new IOException(ex);
    }  
    BufferedOutputStream bos = new BufferedOutputStream(os);
    // Note that bos is not closed since it would close the main outputstream passed as argument
    try {
      rewriter.updateXmpXml(bytes, bos, newXml);
    } catch (IOException | ImageReadException | ImageWriteException ex) {
      throw new IOException(ex);
    }
  }

  private void removeXmp() throws IOException, ImageReadException, ImageWriteException {
    byte[] fileBytes = IO.readBytes(getFile());
    BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(getFile()));
    rewriter.removeXmpXml(fileBytes, os);
    IO.close(os);
  }

  /**
   * Returns null when no x-default description exists or the lookup fails. A description whose
   * trimmed text is exactly "OLYMPUS DIGITAL CAMERA" is returned as an empty string.
   */
  public String getDescription() {
    try {
      XMPProperty desc = meta.getLocalizedText(dc_NS, "dc:description", "", "x-default");
      String s = (desc == null || desc.getValue() == null) ? null : desc.getValue();
      if (s == null) {
        return s;
      } else {
        return "OLYMPUS DIGITAL CAMERA".equals(s.trim()) ? "" : s;
      }
    } catch (XMPException ex) {
      return null;
    }
  }

  /**
   * A null description deletes the whole dc:description property, alternatives in other languages
   * included.
   */
  public void setDescription(String description) throws XMPException {
    handleExternallyModified();
    if (description != null) {
      meta.setLocalizedText(dc_NS, "dc:description", "", "x-default", description);
    } else {
      meta.deleteProperty(dc_NS, "dc:description");
    }
  }

  /**
   * Returns null both when the property is absent and when reading it fails.
   */
  public Integer getRating() {
    try {
      return meta.getPropertyInteger(xap_NS, "Rating");
    } catch (XMPException ex) {
      return null;
    }
  }

  public void setRating(Integer rating) throws XMPException {
    handleExternallyModified();
    meta.setPropertyInteger(xap_NS, "Rating", rating);
  }

  public String getTitle() {
    try {
      XMPProperty title = meta.getLocalizedText(dc_NS, "dc:title", "", "x-default");
      return (title == null || title.getValue() == null) ? null : title.getValue();
    } catch (XMPException ex) {
      return null;
    }
  }

  public void setTitle(String title) throws XMPException {
    handleExternallyModified();
    if (title != null) {
      meta.setLocalizedText(dc_NS, "dc:title", "", "x-default", title);
    } else {
      meta.deleteProperty(dc_NS, "dc:title");
    }
  }

  /**
   * XMP arrays are 1-based, so index 1 is the first listed creator.
   */
  public String getCreator() throws XMPException {
    XMPProperty p = meta.getArrayItem(dc_NS, "dc:creator", 1);
    return (p == null || p.getValue() == null) ? null : p.getValue();
  }

  /**
   * Replaces the first creator. When setArrayItem throws because the array or its first item does
   * not exist, an ordered array is created with the creator as its only item.
   */
  public void setCreator(String creator) throws XMPException {
    handleExternallyModified();
    
    try {
      meta.setArrayItem(dc_NS, "dc:creator", 1, creator);
    } catch (XMPException ex) {
      // No array created yet
      meta.appendArrayItem(dc_NS, "dc:creator", new PropertyOptions(PropertyOptions.ARRAY_ORDERED), creator, null);
    }
  }

  public String getRights() throws XMPException {
    XMPProperty p = meta.getLocalizedText(dc_NS, "dc:rights", "", "x-default");
    return (p == null || p.getValue() == null) ? null : p.getValue();
  }

  /**
   * Unlike setTitle and setDescription, a null value is passed through rather than treated as a
   * deletion.
   */
  public void setRights(String rights) throws XMPException {
    handleExternallyModified();
    meta.setLocalizedText(dc_NS, "dc:rights", "", "x-default", rights);
  }

  public String getRightsURL() throws XMPException {
    return meta.getPropertyString(xapRights_NS, "WebStatement");
  }

  public void setRightsURL(String rightsURL) throws XMPException {
    handleExternallyModified();
    meta.setProperty(xapRights_NS, "WebStatement", rightsURL);
  }

  /**
   * Walks the subject array from index 1 until getArrayItem returns null, trimming each value.
   * Blank entries are dropped and duplicates collapse into the first occurrence, keeping
   * first-seen order.
   */
  public Set<String> getKeywordSet() throws XMPException {
    Set<String> keywords = new LinkedHashSet<>();
    XMPProperty p = null;
    for (int i = 1; (p = meta.getArrayItem(dc_NS, "dc:subject", i)) != null; i++) {
      String keyword = p.getValue().trim();
      if (keyword.length() > 0) {
        keywords.add(keyword);
      }
    }
    return keywords;
  }

  /**
   * Returns null only when dc:subject is absent; otherwise joins the trimmed items with ", ", so
   * the items "sea" and " sun" give "sea, sun".
   */
  public String getKeywords() throws XMPException {
    if (!meta.doesPropertyExist(dc_NS, "dc:subject")) {
      return null;
    }

    StringBuilder buf = new StringBuilder();
    XMPProperty p = null;
    for (int i = 1; (p = meta.getArrayItem(dc_NS, "dc:subject", i)) != null; i++) {
      if (buf.length() > 0) {
        buf.append(", ");
      }
      buf.append(p.getValue().trim());
    }
    return buf.toString();
  }

  public void setKeywords(String keywords) throws XMPException {
    // Comma, semicolon and tab all separate keywords: "sea; sun,\tsky" splits into "sea", " sun",
    // "" and "sky", and the array setter stores sea, sun and sky.
    setKeywords(keywords.split(",|;|\t"));
  }

  public void setKeywords(String[] keyArray) throws XMPException {
    handleExternallyModified();
    // Clean up array
    int count = meta.countArrayItems(dc_NS, "dc:subject");
    // Items are deleted from the last index down so each deletion leaves the lower indices
    // unchanged.
    for (int i = count; i >= 1; i--) {
      meta.deleteArrayItem(dc_NS, "dc:subject", i);
    }

    // Append updated array
    PropertyOptions arrayOptions = new PropertyOptions(PropertyOptions.ARRAY);
    for (String keyword : keyArray) {
      keyword = keyword.trim();
      if (keyword.length() > 0) {
        meta.appendArrayItem(dc_NS, "dc:subject", arrayOptions, keyword, null);
      }
    }
  }
  
  /**
   * The Label text must equal a Flag constant name; a missing or empty label, or an unknown one
   * after logging, maps to NoFlag.
   */
  public Flag getFlag() throws XMPException  {
    String s = meta.getPropertyString(xap_NS, "Label");
    if (s == null || s.isEmpty()) {
      return Flag.NoFlag;
    }
    else {
      try {
        return Flag.valueOf(s);
      }
      catch (IllegalArgumentException ex) {
        Debug.logErr("Unknown Flag (Label) for " + getFile() + ": " + s);
        return Flag.NoFlag;
      }
    }
  }

  public void setFlag(Flag flag) throws XMPException  {
    handleExternallyModified();
    // NoFlag is stored as an absent label, matching how getFlag reads a missing label back as
    // NoFlag.
    if (flag == Flag.NoFlag) {
      meta.deleteProperty(xap_NS, "Label");
    }
    else {
      meta.setProperty(xap_NS, "Label", flag.name());
    }
  }
  
  /**
   * Writes degrees and decimal minutes followed by the hemisphere letter from the sign: 59.5 with
   * N/S gives "59,30.0N", and -18.25 with E/W gives "18,15.0W".
   */
  private static String formatCoordinate(double coordinate, char posRef, char negRef) {
    char ref = coordinate >= 0 ? posRef : negRef;
    coordinate = Math.abs(coordinate);
    
    return (int)coordinate + "," + (coordinate - (int) coordinate) * 60 + ref;
  }
  
  public void setGpsLatitude(double latitude) throws XMPException {
    meta.setProperty("http://ns.adobe.com/exif/1.0/", "exif:GPSLatitude", formatCoordinate(latitude, 'N', 'S'));
  }
  
  public void setGpsLongitude(double longitude) throws XMPException {
    meta.setProperty("http://ns.adobe.com/exif/1.0/", "exif:GPSLongitude", formatCoordinate(longitude, 'E', 'W'));
  }
  
  public Double getGpsLatitude() throws XMPException {
    String coord =  meta.getPropertyString("http://ns.adobe.com/exif/1.0/", "GPSLatitude");
    return (coord != null ? ExtendedGpsDescriptor.formatDouble(coord) : null);
  }
  
  public Double getGpsLongitude() throws XMPException {
    String coord =  meta.getPropertyString("http://ns.adobe.com/exif/1.0/", "GPSLongitude");
    return (coord != null ? ExtendedGpsDescriptor.formatDouble(coord) : null);
  }
  
  /**
   * Returns a location only when both coordinates are present; a latitude without a longitude
   * gives null.
   */
  public String getGpsLocation() throws XMPException {
    Double dLat = getGpsLatitude();
    if (dLat != null) {
      Double dLong = getGpsLongitude();
      if (dLong != null) {
        return toGpsLocation(dLat, dLong);
      }    
    }
    
    return null;
  }

  /**
   * Accepts "lat, long" with any number of spaces after the comma, for example "59.3, 18.0". Any
   * other token count clears both coordinates and re-imports them from the album object's GPS
   * directory, or failing that its MP4 directory. A non-numeric token throws
   * NumberFormatException.
   */
  public void setGpsLocation(String loc) throws XMPException {
    String[] tokens = loc.split(", *");
    if (tokens.length == 2) {
      setGpsLatitude(Double.parseDouble(tokens[0]));
      setGpsLongitude(Double.parseDouble(tokens[1]));
    }
    else {
      meta.deleteProperty("http://ns.adobe.com/exif/1.0/", "GPSLatitude");
      meta.deleteProperty("http://ns.adobe.com/exif/1.0/", "GPSLongitude");
      
      // If metadata contains gps information, import it
      Metadata m = ao != null ? ao.getMetadata().getMetadata() : null;
      if (m != null && m.containsDirectoryOfType(GpsDirectory.class)) {
        try {
          // Passing false imports only if no latitude remains after the deletions above.
          importGpsDefaults(m.getFirstDirectoryOfType(GpsDirectory.class), false);
        } catch (MetadataException ex) {
          Logger.getLogger(XmpManager.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
      else if (m != null && m.containsDirectoryOfType(Mp4Directory.class)) {
        try {
          importGpsDefaults(m.getFirstDirectoryOfType(Mp4Directory.class), false);
        } catch (MetadataException ex) {
          Logger.getLogger(XmpManager.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    }    
  }

  /**
   * Locale.US forces a dot as decimal separator, so the comma stays an unambiguous separator:
   * (59.3293, 18.0686) gives "59.329300,18.068600".
   */
  public static String toGpsLocation(double latitude, double longitude) {
    Formatter formatter = new Formatter(Locale.US);
    return formatter.format("%.6f,%.6f", latitude, longitude).toString();
  }
  
  /**
   * The key gets the "milenix:" prefix here, so callers pass bare names such as
   * "imageSettingsHash".
   */
  public String getMileNixProperty(String key) throws XMPException {
    return meta.getPropertyString(milenix_NS, "milenix:" + key);
  }
  
  /**
   * Returns def only when the property is absent; an empty stored value is returned as it is.
   */
  public String getMileNixProperty(String key, String def) throws XMPException {
    String ret = getMileNixProperty(key);
    return ret != null ? ret : def;
  }
  
  public void setMileNixProperty(String key, String value) throws XMPException {
    meta.setProperty(milenix_NS, "milenix:" + key, value, null);
  }
  
  public void deleteMileNixProperty(String key) throws XMPException {
    meta.deleteProperty(milenix_NS, "milenix:" + key);
  }
  
  /**
   * Called only when parsed metadata exists, which in init requires ao, so ao is non-null here.
   * Each field is written only when the packet is new or that field is still absent.
   */
  private void importIPTCDefaults(IptcDirectory dir, boolean xmpIsEmpty) throws XMPException {
    String charset = ao.getEngine().getTextEncoding();

    // Creator: use By-line, then Caption Writer
    String s = dir.getString(IptcDirectory.TAG_BY_LINE, charset);
    if (s == null)
      s = dir.getString(IptcDirectory.TAG_CAPTION_WRITER, charset);
    if (s != null && (xmpIsEmpty || getCreator() == null)) {
      setCreator(s);
    }

    // Title: use Object Name or Headline
    s = null;
    // The engine setting picks between object name and headline; any other title source imports no
    // title.
    switch (ao.getEngine().getTitleSource()) {
    case IPTCObjectName:
      if (dir.containsTag(IptcDirectory.TAG_OBJECT_NAME)) {
        s = dir.getString(IptcDirectory.TAG_OBJECT_NAME, charset);
      }
      break;
    case IPTCHeadline:
      if (dir.containsTag(IptcDirectory.TAG_HEADLINE)) {
        s = dir.getString(IptcDirectory.TAG_HEADLINE, charset);
      }
      break;
    default:
      break;
    }
    if (s != null && (xmpIsEmpty || getTitle() == null)) {
      setTitle(s);
    }

    // Keywords: Use keywords
    String sa[] = dir.getStringArray(IptcDirectory.TAG_KEYWORDS);
    // Keywords are also replaced when the current joined keyword text equals the directory's
    // string form of the keyword tag.
    if (sa != null && (xmpIsEmpty || getKeywords() == null || getKeywords().equals(dir.getString(IptcDirectory.TAG_KEYWORDS)))) {
      setKeywords(sa);
    }

    // Rights
    s = dir.getString(IptcDirectory.TAG_COPYRIGHT_NOTICE, charset);
    if (s != null && (xmpIsEmpty || getRights() == null)) {
      setRights(s);
    }
  }

  /**
   * Maps null to "", so comparisons below never call equals on null.
   */
  private static String ns(String s) {
    return s != null ? s : "";
  }

  private void importWindowsDefaults(ExifIFD0Directory dir, boolean xmpIsEmpty) throws XMPException, MetadataException {
    ExifIFD0Descriptor desc = new ExifIFD0Descriptor(dir);

    // Comment
    String s = desc.getWindowsCommentDescription();
    // With an existing packet, the Windows comment replaces the description only when the
    // description equals the Windows title and the comment differs from that title.
    if (s != null && (xmpIsEmpty || ns(getDescription()).equals(desc.getWindowsTitleDescription()) && !ns(desc.getWindowsCommentDescription()).equals(desc.getWindowsTitleDescription()))) {
      // A description equal to the Windows title is taken as wrongly written by Microsoft and repaired from the Windows comment
      MileNix.logger.fine("Repairing incorrectly written xmp comment by Microsoft");
      setDescription(s);
    }

    // Title
    s = null;
    s = desc.getWindowsTitleDescription();
    if (s != null && (xmpIsEmpty || getTitle() == null)) {
      setTitle(s);
    }

    // Keywords
    s = null;
    s = desc.getWindowsKeywordsDescription();
    if (s != null && (xmpIsEmpty || getKeywords() == null)) {
      setKeywords(s);
    }

    // Creator
    s = null;
    s = desc.getWindowsAuthorDescription();
    if (s != null && (xmpIsEmpty || getCreator() == null)) {
      setCreator(s);
    }
  }

  /**
   * The latitude alone decides whether GPS is already present; both coordinates are then written
   * together.
   */
  private void importGpsDefaults(GpsDirectory dir, boolean xmpIsEmpty) throws XMPException, MetadataException {
    GeoLocation loc = dir.getGeoLocation();
    if (loc != null && (xmpIsEmpty || getGpsLatitude() == null)) {
      setGpsLatitude(loc.getLatitude());
      setGpsLongitude(loc.getLongitude());
    }
  }

  private void importGpsDefaults(Mp4Directory dir, boolean xmpIsEmpty) throws XMPException, MetadataException {
    Double longitude = dir.getDoubleObject(8194); // longitude tag
    Double latitude = dir.getDoubleObject(8193); // latitude tag
    // Both values must be present; a lone latitude or longitude is not imported.
    if (longitude != null && latitude != null && (xmpIsEmpty || getGpsLatitude() == null)) {
      setGpsLongitude(longitude);
      setGpsLatitude(latitude);
    }
  }
  
  /**
   * Created on the first listener registration; until then firePropertyChange does nothing.
   */
  private WeakPropertyChangeSupport changeSupport;
  public synchronized void addPropertyChangeListener (PropertyChangeListener listener) {
    // Null listeners are ignored rather than stored.
    if (listener == null) {
      return;
    }
    if (changeSupport == null) {
      changeSupport = new WeakPropertyChangeSupport();
    }
    changeSupport.addPropertyChangeListener(listener);
  }
  
  public synchronized void removePropertyChangeListener (PropertyChangeListener listener) {
    if (listener == null || changeSupport == null) {
      return;
    }
    changeSupport.removePropertyChangeListener (listener);
  }

  /**
   * Registers a listener for one named property, such as "xmp", which save fires.
   */
  public synchronized void addPropertyChangeListener (String propertyName, PropertyChangeListener listener) {
    if (listener == null) {
      return;
    }
    if (changeSupport == null) {
      changeSupport = new WeakPropertyChangeSupport();
    }
    changeSupport.addPropertyChangeListener (propertyName, listener);
  }
	
  protected void firePropertyChange (String propertyName, Object oldValue, Object newValue) {
    if (changeSupport == null) {
      return;
    }
    changeSupport.firePropertyChange (this, propertyName, oldValue, newValue); 
      
  }
}
