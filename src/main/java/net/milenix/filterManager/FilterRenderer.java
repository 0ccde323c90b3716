package net.milenix.filterManager;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.logging.Level;

import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.ModifiesSize;
import se.dradedex.util.Stopwatch;

/**
 * Holds the filter list and the image caches shared by rendering, undo and redo.
 */
public class FilterRenderer {

	FilterList	filterList;

	BufferedImage		bi;
	BufferedImage		biOut;
	BufferedImage		prescaleCache;
	BufferedImage		postscaleCache;
	
	public boolean hasFiltersInList() {
		return ( filterList != null && filterList.getFilters().size() > 0 );
	}

	public BufferedImage renderImage( BufferedImage bi ){
		BufferedImage biOutClone = applyPrescaleFilters( bi );
		biOutClone = applyPostscaleFilters( biOutClone );
		return biOutClone;
	}

	
	protected boolean filterListHasPostscaleFilters() {
		// Only filters before the position count; filters that are both prescale and postscale are
		// treated as prescale here.
		for( int i = 0 ; i < filterList.getPosition() ; i++ ) {
			MileNixImageFilter filter = filterList.getFilters().get( i );
			if( filter != null && filter.isPostscale() && ! filter.isPrescale() )
				return true;
		}
		return false;
	}

	
	protected boolean filterListHasPrescaleFilters() {
		for( int i = 0 ; i < filterList.getPosition() ; i++ ) {
			MileNixImageFilter filter = filterList.getFilters().get( i );
			if( filter != null && filter.isPrescale() )
				return true;
		}
		return false;
	}

	
	// Apply all the prescale (and pre_and_postscale) filters, as exist in the list up to the current position
	public BufferedImage applyPrescaleFilters( BufferedImage bi ) {
		// If no filter in the list have prescale, no use in applying anything.
		// We are now remembering this instead for use in potential new filters.
		prescaleCache = bi;
		if( ! filterListHasPrescaleFilters() )
			return bi;
			
		// Apply all prescale filters
		BufferedImage biOutClone = cloneBufferedImage( bi );
		// Filters are applied in list order, each one taking the previous filter's output.
		for( int i = 0 ; i < filterList.getPosition() ; i++ ) {
			MileNixImageFilter filter = filterList.getFilters().get( i );
			if( filter != null && filter.isPrescale() ) {
				if( MileNix.logger.isLoggable( Level.FINER ) )
					System.out.println( "Rendering with tool " + filter.getClass() ); //$NON-NLS-1$
				Stopwatch sw = new Stopwatch( filter.getName() );
				sw.start();
				biOutClone = filter.renderImage( biOutClone );
				MileNix.logger.finer( sw.toString() );
			}
		}
		// Remember this image so we don't have to re-render all prescale
		// filters in case user only needs to redo/undo a postscale filter.
		prescaleCache = cloneBufferedImage( biOutClone );

		return biOutClone;
	}


	// Apply all the prescale-only filters in the list
	// except the specified filter (skipFilter).
	public BufferedImage applyPrescaleFilters( BufferedImage bi, MileNixImageFilter skipFilter ) {
		prescaleCache = bi;
		if( ! filterListHasPrescaleFilters() )
			return bi;

		// Apply all prescale filters
		BufferedImage biOutClone = cloneBufferedImage( bi );
		// Scans the list up to the current position and skips by name, so every filter with
		// the skipped filter's name is left out.
		for( int i = 0 ; i < filterList.getPosition() ; i++ ) {
			MileNixImageFilter filter = filterList.getFilters().get( i );
			if( filter != null && filter.isPrescale()
								&& ! filter.isPostscale()
								&& ! filter.getName().equals( skipFilter.getName() ) )
				biOutClone = filter.renderImage( biOutClone );
		}
		prescaleCache = cloneBufferedImage( biOutClone );
		return biOutClone;
	}


	// Apply all the postscale-only filters as exist in the list up to the current position
	public BufferedImage applyPostscaleFilters( BufferedImage bi ) {
		postscaleCache = bi;

		// If no filters have postscale, save the work.
		if( ! filterListHasPostscaleFilters() )
			return bi;

		// Render the postscale filters
		BufferedImage biOutClone = cloneBufferedImage( bi );
		// The cache is a separate copy of the input, so filter rendering into biOutClone leaves it
		// unchanged.
		postscaleCache = cloneBufferedImage( biOutClone );
		for( int i = 0 ; i < filterList.getPosition() ; i++ ) {
			MileNixImageFilter filter = filterList.getFilters().get( i );
			if( filter!=null && filter.isPostscale() && ! filter.isPrescale() ) {
				if( biOutClone.getType() == BufferedImage.TYPE_CUSTOM ) {
				}
				if( MileNix.logger.isLoggable( Level.FINER ) )
					System.out.println( "Rendering with tool " + filter.getClass() ); //$NON-NLS-1$
				Stopwatch sw = new Stopwatch( filter.getName() );
				sw.start();
				biOutClone = filter.renderImage( biOutClone );
				MileNix.logger.finer( sw.toString() );
			}
		}

		return biOutClone;
	}


	// Apply all the postscale (and pre_and_postscale) filters in the list
	// except the specified filter (skipFilter).
	public BufferedImage applyPostscaleFilters( BufferedImage bi, MileNixImageFilter skipFilter ) {
		postscaleCache = bi;
		if( ! filterListHasPostscaleFilters() && ! filterListHasPrescaleFilters() )
			return bi;
		BufferedImage biOutClone = cloneBufferedImage( bi );
		postscaleCache = cloneBufferedImage( biOutClone );
		// Unlike the overload without a skip filter, this one also includes filters that are both
		// prescale and postscale.
		for( int i = 0 ; i < filterList.getPosition() ; i++ ) {
			MileNixImageFilter filter = filterList.getFilters().get( i );
			if( filter!=null && filter.isPostscale()
							 && ! filter.getName().equals( skipFilter.getName() ) ) {
				if( biOutClone.getType() == BufferedImage.TYPE_CUSTOM ) {
				}
				biOutClone = filter.renderImage( biOutClone );
			}
		}
		return biOutClone;
	}
	
	
	// Returns the size as modified by the prescale filters implementing
	// ModifiesSize, up to the current filter position.
	public Dimension getPrescaleFilteredSize( Dimension dim ) {
		for( int i = 0 ; i < filterList.getPosition() ; i++ ) {
			MileNixImageFilter filter = filterList.getFilters().get( i );
			if( filter != null && filter.isPrescale() && filter instanceof ModifiesSize ) {
				// Each size change feeds the next, so the final size reflects the filters' order.
				dim = ( (ModifiesSize)filter ).getModifiedSize( dim, null );
			}
		}
		return dim;
	}
	
	
	// Returns the size as modified by the postscale filters implementing
	// ModifiesSize, up to the current filter position. Note: filters that
	// are also prescale are excluded.
	public Dimension getPostscaleFilteredSize( Dimension dim ) {
		for( int i = 0 ; i < filterList.getPosition() ; i++ ) {
			MileNixImageFilter filter = filterList.getFilters().get( i );
			if( filter != null && filter.isPostscale() && ! filter.isPrescale() 
							&& filter instanceof ModifiesSize ) {
				dim = ( (ModifiesSize)filter ).getModifiedSize( dim, null );
			}
		}
		return dim;
	}
	
	
	private static int	count	= 0;

	/**
	 * Just clones a buffered image
	 */
	public BufferedImage cloneBufferedImage( BufferedImage img ) {
		count++;
		int iw = img.getWidth();
		int ih = img.getHeight();
		return createBufferedImage( img, iw, ih );
	}

	
	private static BufferedImage createBufferedImage( BufferedImage img, int iw, int ih ) {
		// The copy keeps the source's size and type, or an ARGB type when the source's type is
		// custom. Drawing copies the pixels, and the source is flushed afterwards.
		int type = img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType();
		BufferedImage bi = new BufferedImage( iw, ih, type );
		Graphics2D g = bi.createGraphics();
		g.drawImage( img, 0, 0, null );
		g.dispose();
		img.flush();
		return bi;
	}

	
	public FilterList getFilterList() {
		return filterList;
	}

	
	public void setFilterList( FilterList filterList ) {
		this.filterList = filterList;
	}

}
