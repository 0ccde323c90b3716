package net.milenix.filterManager;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * An image filter that the user applies interactively in the editor. Prescale filters work on the
 * full-size image before it is scaled, postscale filters on the scaled image.
 */
public interface MileNixImageFilter {

	/**
	 * FilterRenderer also identifies a skipped filter by this name, so every filter with an equal
	 * name is left out.
	 */
	String getName();

	FilterProperties getProperties();

	/**
	 * A filter that is both prescale and postscale is treated as prescale by FilterRenderer's
	 * plain render passes.
	 */
	boolean isPrescale();

	boolean isPostscale();

	/**
	 * Prepares a newly added filter (default settings, controls).
	 */
	void init();

	/**
	 * The filter's settings panel, or null when it has none.
	 */
	JPanel getControls();

	/**
	 * The manager through which the filter shows its preview and changes the cursor.
	 */
	void setFilterManager( FilterManagerInterface filterManager );

	/**
	 * The image the filter previews on while its settings are edited.
	 */
	void setPreviewImage( BufferedImage bi );

	/**
	 * Applies the filter with its current settings and returns the result.
	 */
	BufferedImage renderImage( BufferedImage bi );

	/**
	 * Frees what the filter holds, e.g. preview images.
	 */
	void dispose();

	/**
	 * Descriptive information about a filter, shown in menus and in the filter info panel.
	 */
	public static class FilterProperties {

		private String shortName;
		private Icon icon;
		private String description;
		private String author;
		private String version;
		private String help;
		private String other;

		/**
		 * Icon, author, version, help and other start out null.
		 */
		public FilterProperties( String shortName, String description ) {
			this.shortName = shortName;
			this.description = description;
		}

		public String getShortName() {
			return shortName;
		}

		public void setShortName( String shortName ) {
			this.shortName = shortName;
		}

		public Icon getIcon() {
			return icon;
		}

		public void setIcon( Icon icon ) {
			this.icon = icon;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription( String description ) {
			this.description = description;
		}

		public String getAuthor() {
			return author;
		}

		public void setAuthor( String author ) {
			this.author = author;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion( String version ) {
			this.version = version;
		}

		public String getHelp() {
			return help;
		}

		public void setHelp( String help ) {
			this.help = help;
		}

		public String getOther() {
			return other;
		}

		public void setOther( String other ) {
			this.other = other;
		}
	}
}
