/*
 * Runs one filter session over an image. setImage renders the source through the list, addFilter
 * chooses a new or reused filter and gives it a preview input, applyFilter commits it, and undo
 * and redo move the list position and re-render. The inherited fields are shared: bi is the
 * source, biOut the last full result, and prescaleCache and postscaleCache are snapshots of the
 * images fed to the scaling step and the postscale pass, so one step can be rerun without the
 * whole list. addFilter must run before applyFilter, renderPreview or getFilterControls, which
 * read newFilter.
 */
package net.milenix.filterManager;

import java.awt.Cursor;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.dradedex.util.BeanBinder;

public class FilterManager extends FilterRenderer implements
		FilterManagerInterface {

	FilterManagerFriend	friend;
	FilterManagerUI		filterManagerUI;
	MileNixImageFilter		newFilter;
	boolean				alreadyUsed	= false;

	/**
	 * addFilter needs filterManagerUI, and scaling and cursor calls go to friend, so both depend
	 * on a non-null friend.
	 */
	public FilterManager( FilterManagerFriend friend ) {
		this.friend = friend;
		if( friend != null )
			filterManagerUI = new FilterManagerUI( this );
	}

	/**
	 * A null list starts a fresh one stamped with the current version; rendering with scaling also
	 * refreshes both caches.
	 */
	public BufferedImage setImage( BufferedImage bi, FilterList filterList ) {
		if( filterList == null ) {
			this.filterList = new FilterList();
			this.filterList.setVersionNumber( FilterList.VERSION_NUMBER );
		} else
			this.filterList = filterList;
		this.bi = bi;
		biOut = renderImage( this.bi, true );
		return biOut;
	}

	public BufferedImage getImage() {
		return bi;
	}

	public MileNixImageFilter addFilter( MileNixImageFilter filter ) {
		// A filter that is neither prescale nor postscale is returned as is and does not become
		// newFilter.
		if( ! filter.isPrescale() && ! filter.isPostscale() )
			return filter;
		
		// Check for existing filter of same type
		MileNixImageFilter existing = filterList.findExisting( filter );
		alreadyUsed = existing != null;
		newFilter = existing != null ? existing : filter;
		
		// Initialize our filter if new
		if( ! alreadyUsed )
			newFilter.init();
		else {
			// Reset UI
			JComponent controls = newFilter.getControls();
			if( controls != null )
				BeanBinder.getProperties( newFilter, controls );
		}
		
		newFilter.setFilterManager( this );
		
		// The preview image is filtered by the filters in the list,
		// but not the actual filter.
		BufferedImage filterInputImage;

		// A reused filter gets the list rendered without itself and without scaling; a new
		// prescale filter with postscale filters applied gets the list rendered unscaled; any
		// other new filter gets biOut. Each render here also overwrites both caches.
		if( newFilter.isPrescale() && filterListHasPostscaleFilters() ) {
			if( alreadyUsed )
				filterInputImage = renderImage( cloneBufferedImage( bi ), false, newFilter );
			else
				filterInputImage = renderImage( cloneBufferedImage( bi ), false );
		} else {
			if( alreadyUsed )
				filterInputImage = renderImage( cloneBufferedImage( bi ), false, newFilter );
			else
				filterInputImage = biOut;
		}

		filterManagerUI.loadFilterInfoPanel( newFilter );

		newFilter.setPreviewImage( filterInputImage );

		return newFilter;
	}

	public void setGUIImage( BufferedImage bi ) {
		friend.setImage( bi );
	}

	public BufferedImage renderImage( BufferedImage bi ) {
		return renderImage( bi, false );
	}
	
	public BufferedImage renderImage( BufferedImage bi, boolean scaleImage ) {
		BufferedImage biOutClone = applyPrescaleFilters( bi );
		if( scaleImage )
			biOutClone = scaleImage( biOutClone );
		biOutClone = applyPostscaleFilters( biOutClone );
		return biOutClone;
	}
	
	/**
	 * The skip overloads leave out every filter sharing skipFilter's name.
	 */
	public BufferedImage renderImage( BufferedImage bi, boolean scaleImage, MileNixImageFilter skipFilter ) {
		BufferedImage biOutClone = applyPrescaleFilters( bi, skipFilter );
		if( scaleImage )
			biOutClone = scaleImage( biOutClone );
		biOutClone = applyPostscaleFilters( biOutClone, skipFilter);
		return biOutClone;
	}
	

	public BufferedImage renderImageWithoutPrescale( BufferedImage bi ) {
		BufferedImage biOutClone = cloneBufferedImage( bi );
		biOutClone = applyPostscaleFilters( biOutClone );
		return biOutClone;
	}

	protected BufferedImage scaleImage( BufferedImage bi ) {
		// Get scaled image from our top GUI "friend"
		BufferedImage out = friend.scaleImage( bi );

		// Remember this image for postscale filters when they are added
		postscaleCache = cloneBufferedImage( out );

		return out;
	}

	public boolean isUndoPossible() {
		return filterList != null && filterList.getPosition() > 0;
	}

	public BufferedImage undo() {
		// The filter at the lowered position is the undone one. Undoing a prescale filter reruns
		// the full chain from bi, while a postscale-only one reruns just the postscale pass on
		// postscaleCache.
		if( filterList.getPosition() > 0 ) {
			filterList.setPosition( filterList.getPosition() - 1 );
			MileNixImageFilter undoneFilter = filterList.getFilters().get( filterList.getPosition() );
			if( undoneFilter.isPrescale() ) {
				biOut = applyPrescaleFilters( bi );
				biOut = scaleImage( biOut );
				biOut = applyPostscaleFilters( biOut );
			} else if( undoneFilter.isPostscale() && ! undoneFilter.isPrescale() )
				biOut = applyPostscaleFilters( postscaleCache );
		}
		return biOut;
	}

	public boolean isRedoPossible() {
		return filterList != null && filterList.getFilters().size() > filterList.getPosition();
	}

	public BufferedImage redo() {
		// Redo renders only the redone prescale filter, on prescaleCache, then stores the result
		// as the new cache before scaling and the postscale pass.
		if( filterList.getFilters().size() > filterList.getPosition() ) {
			filterList.setPosition( filterList.getPosition() + 1 );
			MileNixImageFilter redoneFilter = filterList.getFilters().get( filterList.getPosition() - 1 );
			if( redoneFilter.isPrescale() ) {
				biOut = redoneFilter.renderImage( cloneBufferedImage( prescaleCache ) );
				prescaleCache = cloneBufferedImage( biOut );
				biOut = scaleImage( biOut );
				biOut = applyPostscaleFilters( biOut );
			} else if( redoneFilter.isPostscale() && ! redoneFilter.isPrescale() )
				biOut = applyPostscaleFilters( postscaleCache );
		}
		return biOut;
	}

	protected BufferedImage renderPreview() {
		BufferedImage previewImage = cloneBufferedImage( bi );
		if( newFilter.isPrescale() ) {
			// Always render prescale from the optimum cache available
			previewImage = newFilter.renderImage( cloneBufferedImage( prescaleCache ) );
			// Only show live rendering of the one prescale filter (and postscale if any)
			previewImage = friend.scaleImage( previewImage );
			previewImage = applyPostscaleFilters( previewImage );
		} else if( newFilter.isPostscale() && ! newFilter.isPrescale() )
			 previewImage = newFilter.renderImage( cloneBufferedImage( biOut ) );
		else
			 previewImage = biOut;
		return previewImage;
	}

	public JPanel getFilterControls() {
		return newFilter.getControls();
	}

	public JPanel getFilterManagerControls() {
		return filterManagerUI;
	}

	public void setCursor( Cursor cursor ) {
		friend.getImageComponent().setCursor( cursor );
	}

	public Cursor getCursor() {
		return friend.getImageComponent().getCursor();
	}

	protected void applyFilter() {
		// The redo tail is discarded first, so a new filter is appended right at the position.
		filterList.dropUndone();

		// If this is a new instance of the filter
		if( ! alreadyUsed ) {
			filterList.getFilters().add( newFilter );
			filterList.setPosition( filterList.getPosition() + 1 );
		}

		// A reused prescale filter sits mid-list, so the chain reruns from bi; a new one renders
		// once on prescaleCache. The result becomes the next prescaleCache.
		if( newFilter.isPrescale() && ! newFilter.isPostscale() ) {
			if( alreadyUsed )
				biOut = applyPrescaleFilters( bi );
			else
				biOut = newFilter.renderImage( cloneBufferedImage( prescaleCache ) );
			prescaleCache = cloneBufferedImage( biOut );
			biOut = scaleImage( biOut );
			biOut = applyPostscaleFilters( biOut );
		} else if( newFilter.isPostscale() ) {
			if( alreadyUsed )
				biOut = renderImage( bi, true );
			else
				biOut = newFilter.renderImage( cloneBufferedImage( biOut ) );
		}

		// Inform the friend that the filter menu has closed
		friend.filterMenuClosed( biOut, true );
	}

	public void cancel() {
		friend.filterMenuClosed( biOut, false );
	}

	public MileNixImageFilter getNewFilter() {
		return newFilter;
	}

}
