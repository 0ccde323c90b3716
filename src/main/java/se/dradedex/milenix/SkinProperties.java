/*
 * Loads skin.properties from a skin directory into a sorted map when constructed, offers typed
 * getters over that map, and writes the map back with save. A read failure is kept, and save then
 * refuses to run, so an unreadable file is not replaced by a map that lacks its contents.
 * getRepositoryProperties looks up the skin by its directory name at a remote skin-info URL and
 * parses the XML reply. It caches the parsed values in a RepositoryProperties for later calls.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.VersionNumber;

/**
 * Class representing the skin.properties file.
 * 
 * 
 */
public class SkinProperties {
	/**
	 * Keys used in skin.properties; only some have typed getters below, and the rest are read
	 * through getProperty or isSet.
	 */
	public static final String TITLE = "title";
	public static final String AUTHOR = "author";
	public static final String USERNAME = "username";
	public static final String COMPANY = "company";
	public static final String VERSION = "version";
	public static final String CREATION_DATE = "creationDate";
	public static final String LAST_MODIFIED_DATE = "lastModifiedDate";
	public static final String DESCRIPTION = "description";
	public static final String HOME_PAGE = "homePage";
	public static final String SUPPORT_FORUM = "supportForum";
	public static final String REQUIRED_MILENIX_VERSION = "requiredMilenixVersion";
	public static final String AUTO_WIDGET_INJECTION = "autoWidgetInjection";
	public static final String ENABLE_THUMBNAIL_LAYOUT = "enableThumbnailLayout";
	public static final String FULL_SITE_SUPPORT = "fullSiteSupport";
	public static final String PREVENT_COPY = "preventCopy";
	public static final String FULL_VIDEO_SUPPORT = "fullVideoSupport";
	public static final String SCRIPT_LANGUAGE = "scriptLanguage";
	public static final String SKIN_MODEL = "skinModel";
	public static final String SLIDE_MODEL = "slideModel";
	public static final String PRESERVE_VARIABLES = "preserveVariables";
	public static final String SKIN_FAMILY = "skinFamily";
	public static final String MAKE_WEB_LOCATION_SLIDES = "makeWebLocationSlides";
	public static final String THEME_IMAGE_SIZE_NAME = "themeImageSizeName";
	public static final String SEPARATE_THEME_IMAGE = "separateThemeImage";
	public static final String EDITABLE_THEME_IMAGE_SIZE = "editableThemeImageSize";
	public static final String SEPARATE_DESCRIPTION = "separateDescription";
	public static final String MAKE_DEEP_JSON_DATA = "makeDeepJSONData";
	public static final String SUPPORTS_VARIANTS = "supportsVariants";
	public static final String SUPPORTS_FOLDER_THUMBS = "supportsFolderThumbs";
	public static final String DISABLED_CONTROLS = "disabledControls";
	public static final String CLEAN_RES_FOLDER = "cleanResFolder";
	public static final String ICON = "icon";
	public static final String SINGLE_INDEX_PAGE = "singleIndexPage";
	public static final String MAIN_CLASS = "mainClass";

	/**
	 * The skin.properties file of the skin.
	 */
	private File file;

	/**
	 * Map of properties read from skin.properties.
	 */
	private Map<String, String> localProps = new TreeMap<>();
	/**
	 * Null until the first successful repository lookup; failed lookups leave it null, so the next
	 * call tries the network again.
	 */
	private RepositoryProperties repositoryProps;
	/**
	 * Set only when skin.properties exists but could not be read; save checks it before writing.
	 */
	private IOException readError;

	/**
	 * A missing skin.properties leaves the map empty and readError null, so a later save creates
	 * the file rather than failing.
	 */
	public SkinProperties(File skinDir) {
		file = new File(skinDir, "skin.properties");
		if (file.exists()) {
			try {
				localProps.putAll(IO.readMapFile(file));
			} catch (IOException ex) {
				readError = ex;
				ex.printStackTrace(System.err);
			}
		}
	}

	public void save() throws IOException {
		// Refusing here keeps a file that failed to parse from being replaced with only the keys
		// set since construction.
		if (readError != null)
			throw new IOException("Can't save " + file + " as it could not be read", readError);
		IO.writeMapFile(localProps, file);
	}

	public String getProperty(String key) {
		return localProps.get(key);
	}

	/**
	 * The default applies only when the key is absent; a stored empty string is returned
	 * unchanged.
	 */
	public String getProperty(String key, String def) {
		String value = localProps.get(key);
		return value != null ? value : def;
	}

	/**
	 * Returns the backing map itself, so edits made through it are written by the next save.
	 */
	public Map<String, String> getProperties() {
		return localProps;
	}

	/**
	 * Returns properties registered with the skin repository. The properties
	 * gathered through this method can be different from the properties
	 * contained in this SkinProperties object as they are read from the
	 * skin repository.
	 * 
	 * @throws IOException
	 *             if skin is not registered with the repository.
	 */
	public RepositoryProperties getRepositoryProperties() throws IOException {
		if (repositoryProps == null) {
			try {
				// The skin's name is taken from the directory that holds skin.properties, not from
				// any property in the file.
				String skinName = file.getParentFile().getName();
				String skinInfoURL = MileNixSite.getInstance().getSkinInfoUrl();
				if (skinInfoURL == null)
					throw new IOException("Can't read skin info url");
				// The name is URL-encoded before it is joined onto the repository info URL, so it
				// forms a single path part of the request.
				URL u = new URL(IO.combinePaths(skinInfoURL, IO.urlEncode(skinName)));
				Debug.log("Calling URL " + u);
				URLConnection conn = u.openConnection();

				// Five-second connect and read limits make an unreachable repository fail with an
				// IOException instead of blocking the caller indefinitely.
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);

				try (InputStream is = conn.getInputStream()) {
					InputSource input = new InputSource(is);
					// Parse without resolving external entities or DTDs
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					dbf.setNamespaceAware(true);
					dbf.setExpandEntityReferences(false);
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					Document doc = dbf.newDocumentBuilder().parse(input);
					XPath xpath = XPathFactory.newInstance().newXPath();
					// Takes the first skin element anywhere in the document; if there is none,
					// nothing is built and the not-registered IOException below is thrown.
					Node skin = (Node) xpath.evaluate("//skin", doc, XPathConstants.NODE);
					if (skin != null) {
						boolean usesFlash = false;
						NodeList features = ((NodeList) xpath.evaluate("features/feature", skin, XPathConstants.NODESET));
						for (int i = 0; i < features.getLength(); i++) {
							NamedNodeMap attrs = features.item(i).getAttributes();
							String name = attrs.getNamedItem("name").getTextContent();
							// Any one feature named FLASH, compared without regard to case, marks
							// the skin as using Flash.
							if ("FLASH".equalsIgnoreCase(name))
								usesFlash = true;
						}

						String version = xpath.evaluate("current-version", skin);
						String required = xpath.evaluate("milenix-version", skin);
						String skinPage = xpath.evaluate("url", skin);
						String lu = xpath.evaluate("last-updated", skin);
						Calendar lastUpdated = new GregorianCalendar();
						// The last-updated text is parsed as a short Swedish-locale date; text
						// that does not parse raises a ParseException, which is rethrown unchecked
						// below.
						lastUpdated.setTime(DateFormat.getDateInstance(DateFormat.SHORT, new Locale("sv")).parse(lu));
						VersionNumber requiredVersion = null;
						if (version != null) {
							requiredVersion = new VersionNumber(required);
						}
						if (version != null) {
							VersionNumber currentVersion = new VersionNumber(version);
							repositoryProps = new RepositoryProperties(currentVersion, requiredVersion, lastUpdated, skinPage, usesFlash);
						}
					}
				}
				// Reached when the reply had no skin element, so the caller gets the same
				// IOException as for a network failure.
				if (repositoryProps == null) {
					throw new IOException("Skin not registered with repository");
				}
			} catch (ParseException | XPathExpressionException | MalformedURLException | ParserConfigurationException | SAXException ex) {
				// Parser, XPath, URL and date errors are wrapped unchecked, so the declared
				// IOException covers only network failures and unregistered skins.
				throw new RuntimeException(ex);
			}
		}
		return repositoryProps;
	}

	public void setProperty(String key, String value) {
		localProps.put(key, value);
	}

	/**
	 * Defaults to on: only the exact text "false" disables it, so a missing key or "False" returns
	 * true. By contrast, isFullSiteSupport returns false for "False".
	 */
	public boolean isAutoWidgetInjection() {
		String s = localProps.get( AUTO_WIDGET_INJECTION );
		if( "false".equals( s ) )
			return false;
		return true;
	}

	public boolean isEnableThumbnailLayout() {
		String s = localProps.get( ENABLE_THUMBNAIL_LAYOUT );
		if( "false".equals( s ) )
			return false;
		return true;
	}

	/**
	 * Defaults to off: only the exact text "true" enables it.
	 */
	public boolean isFullSiteSupport() {
		String s = localProps.get( FULL_SITE_SUPPORT );
		return "true".equals( s );
	}

	/**
	 * Generic opt-in test for any key, true only for the exact text "true"; a missing key or
	 * "TRUE" gives false.
	 */
	public boolean isSet( String key ) {
		String s = localProps.get( key );
		return "true".equals( s );
	}

	public String getThemeImageSizeName() {
		// When the key is absent, falls back to the size name "folderImageSize".
		return localProps.getOrDefault(THEME_IMAGE_SIZE_NAME, "folderImageSize");
	}

	public boolean isSeparateThemeImage() {
		String s = localProps.get( SEPARATE_THEME_IMAGE );
		return "true".equals( s );
	}

	public boolean isEditableThemeImageSize() {
		String s = localProps.get( EDITABLE_THEME_IMAGE_SIZE );
		return "true".equals( s );
	}

	/**
	 * Defaults to on, like isAutoWidgetInjection; only the exact text "false" turns it off.
	 */
	public boolean isMakeWebLocationSlides() {
		String s = localProps.get( MAKE_WEB_LOCATION_SLIDES );
		if( "false".equals( s ) )
			return false;
		return true;
	}

	public boolean isSeparateDescription() {
		String s = localProps.get( SEPARATE_DESCRIPTION );
		return "true".equals( s );
	}

	public boolean isMakeDeepJSONData() {
		String s = localProps.get( MAKE_DEEP_JSON_DATA );
		return "true".equals( s );
	}

	public boolean isSupportsVariants() {
		String s = localProps.get( SUPPORTS_VARIANTS);
		return "true".equals( s );
	}

	/**
	 * A skin without a version key is treated as version "0".
	 */
	public VersionNumber getVersion() {
		return new VersionNumber(getProperty(VERSION, "0"));
	}

	/**
	 * Holds the values parsed from a repository reply: the current version, the required
	 * application version, the last-update date, the skin page URL and the Flash flag.
	 */
	public static class RepositoryProperties {
		private VersionNumber currentVersion;
		private VersionNumber requiredMileNixVersion;
		private Calendar lastUpdated;
		private String skinPage;
		private boolean usesFlash;

		public RepositoryProperties(VersionNumber currentVersion, VersionNumber requiredMileNixVersion,
				Calendar lastUpdated, String skinPage, boolean usesFlash) {
			this.currentVersion = currentVersion;
			this.requiredMileNixVersion = requiredMileNixVersion;
			this.lastUpdated = lastUpdated;
			this.skinPage = skinPage;
			this.usesFlash = usesFlash;
		}

		public VersionNumber getCurrentVersion() {
			return currentVersion;
		}

		public Calendar getLastUpdated() {
			return lastUpdated;
		}

		/**
		 * Formats in the default locale's long date style, unlike the Swedish short style used
		 * when the date was parsed.
		 */
		public String getFormattedLastUpdated() {
			return DateFormat.getDateInstance(DateFormat.LONG).format( lastUpdated.getTime() );
		}

		public String getSkinPage() {
			return skinPage;
		}

		public boolean isUsesFlash() {
			return usesFlash;
		}

		@Override
		public String toString() {
			return "Version:" + currentVersion + "Required:" + requiredMileNixVersion + " Last updated:"
					+ getFormattedLastUpdated() + " skinPage: " + getSkinPage();
		}

		public VersionNumber getRequiredMileNixVersion() {
			return requiredMileNixVersion;
		}
	}
}
