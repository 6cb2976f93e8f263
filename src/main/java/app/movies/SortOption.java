/*
 * Enumerates the sort choices, each with a label string resource, a default SortOrder direction, a
 * key string and two flags, all fixed in the constructor and read through final getters. Options
 * that have no key string carry an empty one.
 */
package app.movies;

import dk.alvelor.mymovies4forandroidfree.R;

public enum SortOption
{
	/**
	 * -1 is not a resource id, so this entry's label cannot be looked up as a string.
	 */
	UNDEFINED(-1, SortOrder.UNDEFINED, "", false, false),
	TITLE(R.string.sort_by_title, SortOrder.ASCENDING, "title", true, true),
	/**
	 * Empty key here and on several other options; getSortKey then returns "" rather than null.
	 */
	COLLECTION_NUM(R.string.sort_by_collection_number, SortOrder.DESCENDING, "", true, false),
	RATING(R.string.sort_by_rating, SortOrder.DESCENDING, "rating", false, false),
	PERSONAL_RATING(R.string.personal_rating, SortOrder.DESCENDING, "", true, false),
	PRODUCTION_YEAR(R.string.sort_by_production_year, SortOrder.DESCENDING, "productionyear", false, false),
	RUNNING_TIME(R.string.sort_by_running_time, SortOrder.ASCENDING, "runningtime", false, false),
	PARENTAL_RATING(R.string.sort_by_parental_level, SortOrder.ASCENDING, "", false, false),
	RELEASE_DATE(R.string.sort_by_release_date, SortOrder.DESCENDING, "releasedate", false, false),
	ADDED_DATE(R.string.sort_by_added_date, SortOrder.DESCENDING, "addeddate", true, false),
	WATCHED_DATE(R.string.sort_by_watched, SortOrder.ASCENDING, "lastwatched", false, false),
	GENRES(R.string.sort_by_genre, SortOrder.ASCENDING, "", false, false),
	CATEGORY(R.string.sort_by_category, SortOrder.ASCENDING, "", true, false),
	DIRECTOR(R.string.sort_by_director, SortOrder.ASCENDING, "", false, false),
	TYPE(R.string.sort_by_type, SortOrder.ASCENDING, "", false, false),
	GROUPS(R.string.sort_by_group, SortOrder.ASCENDING, "", true, false),
	COUNTRY(R.string.sort_by_country, SortOrder.ASCENDING, "", false, false),
	MEDIA_TYPES(R.string.sort_by_media_type, SortOrder.ASCENDING, "", false, false),
	COMPANY(R.string.sort_by_company, SortOrder.ASCENDING, "", false, false),
	COMPLETENESS(R.string.completeness, SortOrder.ASCENDING, "", true, false);

	/**
	 * Resource id of the option's label text.
	 */
	private final int labelResId;
	/**
	 * Default direction for this option; TITLE, RUNNING_TIME and most text-based options start
	 * ASCENDING, the date and rating options DESCENDING.
	 */
	private final SortOrder direction;
	private final String sortKey;
	/**
	 * True for seven options: TITLE, COLLECTION_NUM, PERSONAL_RATING, ADDED_DATE, CATEGORY, GROUPS
	 * and COMPLETENESS.
	 */
	private final boolean grouped;
	/**
	 * Only TITLE sets this true; isVisible returns false for every other option, UNDEFINED
	 * included.
	 */
	private final boolean visible;

	SortOption(int labelResId, SortOrder dir, String key, boolean grouped, boolean visible)
	{
		this.labelResId = labelResId;
		this.direction = dir;
		this.sortKey = key;
		this.grouped = grouped;
		this.visible = visible;
	}

	public final boolean isVisible()
	{
		return this.visible;
	}

	public final boolean isGrouped()
	{
		return grouped;
	}


	/**
	 * Returns UNDEFINED only for the UNDEFINED option; every other option has ASCENDING or
	 * DESCENDING.
	 */
	public final SortOrder getDirection()
	{
		return direction;
	}

	public final String getSortKey()
	{
		return sortKey;
	}

	public final int getLabelResId()
	{
		return this.labelResId;
	}
}
