/*
 * Predicates that decide which album objects are kept while building them: NO_FILTER accepts
 * everything, and VISIBLE_FILTER accepts only objects that are included and not hidden.
 */
package se.dradedex.milenix;

import java.util.function.Predicate;

/**
 * Use this as a filter when constructing album objects.
 * 
 * 
 */
public interface AlbumObjectFilter extends Predicate<AlbumObject>
{

	public static final AlbumObjectFilter NO_FILTER = new AlbumObjectFilter()
	{

		@Override
		public boolean test(AlbumObject ao)
		{
			return true;
		}

	};

	public static final AlbumObjectFilter VISIBLE_FILTER = new AlbumObjectFilter()
	{
		@Override
		public boolean test(AlbumObject ao)
		{
			return ao.isIncluded() && !ao.isHidden();
		}

	};

	@Override
	boolean test(AlbumObject ao);

}
