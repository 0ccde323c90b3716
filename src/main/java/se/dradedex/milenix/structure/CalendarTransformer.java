/*
 * Rebuilds a tree as nested date folders, one level per non-empty pattern in patternGroups,
 * formatted with the configured locale. Objects are sorted by date in ascending order, so each
 * folder receives its files oldest first. Web pages skip the date levels and stay at the root.
 */
package se.dradedex.milenix.structure;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.VirtualFolder;
import se.dradedex.milenix.io.VirtualDirectory;

public class CalendarTransformer implements Transformer {

	/**
	 * Patterns are ordered from outer to inner folder level; the default is year, then month.
	 */
	private List<String> patternGroups = new ArrayList<String>();
	private Locale locale = Locale.getDefault();

	public CalendarTransformer() {
		patternGroups.add(YearOptions.FOUR_DIGIT_YEAR.getPattern());
		patternGroups.add(MonthOptions.TWO_DIGIT_MONTH.getPattern());
	}

	public List<String> getPatternGroups() {
		// Both accessors copy, so later edits to a caller's list do not change this transformer.
		return new ArrayList<String>(patternGroups);
	}

	public void setPatternGroups(List<String> patternGroups) {
		this.patternGroups = new ArrayList<String>(patternGroups);
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	@Override
	public AlbumObject transform(AlbumObject tree) {
		List<AlbumObject> list = Support.toList(tree.getChildren(), new ArrayList<AlbumObject>(), true);
		// Compares the longs directly rather than subtracting them, which avoids int overflow in
		// the result.
		list.sort((o1, o2) -> {
			long d1 = getCameraDate(o1);
			long d2 = getCameraDate(o2);
			if (d1 == d2) {
				return 0;
			}
			return (d1 > d2) ? 1 : -1;
		});
		VirtualFolder newRoot = new VirtualFolder(tree.getFile(), null, tree.getFactory());
		for (AlbumObject ao : list) {
			add(ao, newRoot);
		}
		return newRoot;
	}

	private static long getCameraDate(AlbumObject ao) {
		long cameraDate = ao.getCameraDate();
		// A camera date of 0 counts as missing, so the last-modified time is used instead.
		return cameraDate != 0 ? cameraDate : ao.getLastModified();
	}

	private void add(AlbumObject ao, VirtualFolder parent) {
		Date date = new Date(getCameraDate(ao));
		// Add all patterns if the current object is not a webpage
		if (ao.getCategory() != Category.webPage) {
			for (String pattern : patternGroups) {
				if (pattern.length() > 0) {
					// With patterns "yyyy" and "MM", a file from March lands in its year folder
					// and then in "03". SimpleDateFormat throws IllegalArgumentException for an
					// invalid pattern, and here that propagates out of transform.
					DateFormat formatter = new SimpleDateFormat(pattern, locale);
					String datePart = formatter.format(date);
					VirtualFolder folder = (VirtualFolder)parent.getChild(datePart);
					if (folder == null) {
						folder = new VirtualFolder(new VirtualDirectory(parent.getFile(), datePart), parent, parent.getFactory());
						parent.add(folder);
					}
					// Descends one level, so the next pattern's folder is created inside this one.
					parent = folder;
				}
			}
		}
		parent.addFileOf(ao);
	}

	@Override
	public int hashCode() {
		int hash = 5;
		hash = 67 * hash + (this.patternGroups != null ? this.patternGroups.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final CalendarTransformer other = (CalendarTransformer) obj;
		if (this.patternGroups != other.patternGroups && (this.patternGroups == null || !this.patternGroups.equals(other.patternGroups))) {
			return false;
		}
		return true;
	}
}
