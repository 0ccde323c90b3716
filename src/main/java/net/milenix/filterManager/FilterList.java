/*
 * Keeps an ordered list of image filters and a position: entries below it are applied, and those
 * at or above it are undone and wait for redo. Callers move the position for undo and redo, and
 * clone deep-copies a list through XML bean encoding.
 */
package net.milenix.filterManager;

import java.io.BufferedInputStream;
import java.io.Serializable;
import java.util.Vector;

public class FilterList implements Serializable {

	private static final long	serialVersionUID		= 779419071601057783L;

	public final static int		VERSION_NUMBER			= 1;

	int					position						= 0;

	Vector<MileNixImageFilter>	filters;

	int						versionNumber				= 0;

	public FilterList() {
		this.filters = new Vector<MileNixImageFilter>();
	}

	public int getPosition() {
		// Clamped to the list size, e.g. position 5 with 3 filters gives 3.
		return position <= filters.size() ? position : filters.size();
	}

	public void setPosition( int position ) {
		this.position = position;
	}

	public MileNixImageFilter findExisting( MileNixImageFilter filter ) {
		// Matches by exact runtime class among applied entries only.
		for( int i = 0 ; i < getPosition() ; i++ )
			if( filters.get( i ).getClass().equals( filter.getClass() ) )
				return filters.get( i );
		return null;
	}

	public Vector<MileNixImageFilter> getFilters() {
		return filters;
	}

	public void setFilters( Vector<MileNixImageFilter> filters ) {
		this.filters = filters;
	}

	public void disposeAll() {
		for( int i = 0 ; i < filters.size() ; i++ )
			filters.get( i ).dispose();
	}

	public void dropUndone() {
		// Walks down from the end so each removal leaves the indexes still to visit in place, and
		// keeps only the first position entries.
		for( int i = filters.size() - 1 ; i >= position ; i-- )
			filters.remove( i );
	}

	public int getVersionNumber() {
		return versionNumber;
	}

	public void setVersionNumber( int versionNumber ) {
		this.versionNumber = versionNumber;
	}

	public static FilterList clone( FilterList fl ) {
		if( fl == null )
			return null;
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		// The encoder is closed before the bytes are read, so all of its output is flushed into
		// bos.
		try ( java.beans.XMLEncoder e = new java.beans.XMLEncoder(
					new java.io.BufferedOutputStream( bos ) ) ) {
			e.writeObject( fl );
		}
		java.beans.XMLDecoder d = new java.beans.XMLDecoder(
				new BufferedInputStream(
						new java.io.ByteArrayInputStream( bos.toByteArray() ) ) );
		fl = (FilterList)d.readObject();
		d.close();
		return fl;
	}
}
