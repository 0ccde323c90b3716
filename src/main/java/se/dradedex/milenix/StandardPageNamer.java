/*
 * Builds page file names from the engine's index page name and page extension, and slide page
 * names from image file names.
 */
package se.dradedex.milenix;

import java.io.File;

import se.dradedex.util.IO;

public class StandardPageNamer implements PageNamer {

	protected AlbumBean engine;
	
	public StandardPageNamer(AlbumBean engine) {
		this.engine = engine;
	}
	
	@Override
	public String getIndexName(File dir, int indexNum) {
		// The first index page has no number and later ones use indexNum + 1; with "index" and
		// ".html", 0 gives index.html and 1 gives index2.html.
		if (indexNum == 0)
			return engine.getIndexPageName() + engine.getPageExtension(); 
		else
			return engine.getIndexPageName() + (indexNum + 1) + engine.getPageExtension();
	}

	@Override
	public String getSlideName(File file) {
		String imageFileName = file.getName();
		String base = IO.baseName(imageFileName);
		// The image's base name keeps no extension, so "beach.jpg" gives "beach" plus the page
		// extension before IO.webSafe is applied.
		String res = base + engine.getPageExtension();
		res = IO.webSafe(res); 
		return res;
	}
}
