package app.movies

import androidx.annotation.StringRes
import dk.alvelor.mymovies4forandroidfree.R

enum class MediaType(val label: String, @StringRes val resId: Int) {
	UNDEFINED("", -1),
	MOVIE("Movie", R.string.Movie),
	TV_SERIE("TV Serie", R.string.TVSerie),
	MUSIC("Music", R.string.Music),
	DOCUMENTARY("Documentary", R.string.Documentary),
	OTHER("Other", R.string.Other);

	/**
	 * Empty, but it lets extensions be declared on MediaType.Companion and called as
	 * MediaType.x().
	 */
	companion object
}
