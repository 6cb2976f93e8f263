/*
 * Names which set of lists is shown.
 */
package app.movies;

public enum ListVisibility
{
	DISCOVER_LISTS,
	ALL,
	PERSONAL,
	PUBLIC;

}
