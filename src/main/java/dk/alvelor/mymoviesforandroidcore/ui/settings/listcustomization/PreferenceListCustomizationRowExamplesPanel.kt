/*
 * Shows a settings preference that previews how list rows will look for four kinds of items:
 * discs, series, movies and movie collections. When the preference's view is bound, each example
 * row gets a gray thumbnail and a fixed title, its out and countdown markers are hidden, and its
 * four row text views are cached in fields. The update methods then read the current row and
 * separator list preferences, map them to fixed sample labels and write those into the cached
 * views. Callers should update only after the callback's onPanelBound fires, because until the
 * first bind the cached views are null and every update silently does nothing.
 */
package dk.alvelor.mymoviesforandroidcore.ui.settings.listcustomization

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.collections.list.RowType
import app.collections.list.Separator
import settings.AppSettings
import dk.alvelor.mymovies4forandroidfree.R

/**
 * Preference that shows example list rows for discs, series, movies and
 * movie collections, filled with fixed example values.
 *
 * [updateDiscRows], [updateSeriesRows], [updateMovieRows] and
 * [updateMovieCollectionsRows] refresh the upper and lower rows of each
 * example from the chosen row and separator preferences.
 */
class PreferenceListCustomizationRowExamplesPanel : Preference {

    /**
     * Lets the host learn when the example views exist, so it can push the current preference
     * values into them right after each bind.
     */
    interface Callback {
        fun onPanelBound()
    }

    /**
     * Set through setCallback; while null, binding still happens but no one is told.
     */
    private var callback: Callback? = null

    /**
     * Disc example views, assigned in bindDiscExample; they stay null until the first bind, and
     * the update methods skip them through safe calls while null.
     */
    private var discUpperRow1: TextView? = null
    private var discUpperRow2: TextView? = null
    private var discLowerRow1: TextView? = null
    private var discLowerRow2: TextView? = null

    /**
     * Series example views, assigned in bindSeriesExample, null until the first bind.
     */
    private var seriesUpperRow1: TextView? = null
    private var seriesUpperRow2: TextView? = null
    private var seriesLowerRow1: TextView? = null
    private var seriesLowerRow2: TextView? = null

    /**
     * Movie example views, assigned in bindMovieExample, null until the first bind.
     */
    private var movieUpperRow1: TextView? = null
    private var movieUpperRow2: TextView? = null
    private var movieLowerRow1: TextView? = null
    private var movieLowerRow2: TextView? = null

    /**
     * Movie collections example views, assigned in bindMovieCollectionsExample, null until the
     * first bind.
     */
    private var movieCollectionsUpperRow1: TextView? = null
    private var movieCollectionsUpperRow2: TextView? = null
    private var movieCollectionsLowerRow1: TextView? = null
    private var movieCollectionsLowerRow2: TextView? = null

    /**
     * Sample text per row type, built once per instance; property initializers run after the
     * superclass constructor, so context is usable here. NONE maps to an empty string so an unused
     * slot shows nothing. The country label is taken from the settings at construction time, so a
     * later change to that setting shows only in a newly created instance.
     */
    private val fieldLabels: Map<RowType, String> = mapOf(
        RowType.NONE to "",
        RowType.LENT_TO to context.resources.getString(R.string.example_lent),
        RowType.CONDITION to context.resources.getString(R.string.example_condition),
        RowType.PARENTAL_RATING to context.resources.getString(R.string.example_parental_rating),
        RowType.GROUP to context.resources.getString(R.string.Owned),
        RowType.COUNTRY to context.resources.getString(
            AppSettings.session.currentSettings().countryLabelRes),
        RowType.ADDED_DATE to context.resources.getString(R.string.example_added_date),
        RowType.MEDIA_TYPE to context.resources.getString(R.string.movie),
        RowType.RELEASE_DATE to context.resources.getString(R.string.January) + ", 2011",
        RowType.GENRES to context.resources.getString(R.string.Action) + ", " +
                context.resources.getString(R.string.Adventure) + ", " +
                context.resources.getString(R.string.Fantasy),
        RowType.NOTES to context.resources.getString(R.string.example_notes),
        RowType.LOCATION to context.resources.getString(R.string.example_location),
        RowType.PRODUCTION_YEAR to "2022",
        RowType.EDITION to context.resources.getString(R.string.collectors_edition),
        RowType.CATEGORIES to context.resources.getString(R.string.example_categories),
        RowType.PURCHASE_DATE to context.resources.getString(R.string.example_purchase_date),
        RowType.COLLECTION_NUMBER to "#123",
        RowType.RUNNING_TIME to "1:20",
        RowType.TAGS to context.resources.getString(R.string.example_tags),
        RowType.WATCHED to context.resources.getString(R.string.example_watched),
    )

    /**
     * All three constructors only forward to Preference, covering creation from code and inflation
     * from XML with attributes and a default style.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle)

    /**
     * Looks up this example's row inside the bound view, then finds children inside that row.
     * Scoping the lookups to row matters because all four examples use the same child ids, so a
     * search on v could return another example's view.
     */
    private fun bindDiscExample(v: View) {
        val row = v.findViewById<View>(R.id.disc_example)
        row.findViewById<ImageView>(R.id.thumb).setBackgroundColor(Color.GRAY)
        row.findViewById<TextView>(com.facebook.R.id.title).setText(R.string.the_title_example)
        // Status markers are hidden because the preview has no real item behind it.
        row.findViewById<View>(R.id.out).visibility = View.GONE
        row.findViewById<View>(R.id.prerelease_countdown_label).visibility = View.GONE
        // Cached so the update methods can write into these views later without searching the view
        // tree again.
        discUpperRow1 = row.findViewById(R.id.upper_row_1)
        discUpperRow2 = row.findViewById(R.id.upper_row_2)
        discLowerRow1 = row.findViewById(R.id.lower_row_1)
        discLowerRow2 = row.findViewById(R.id.lower_row_2)
    }

    /**
     * Same steps as bindDiscExample, applied to the movie collections example row.
     */
    private fun bindMovieCollectionsExample(v: View) {
        val row = v.findViewById<View>(R.id.movie_collections_example)
        row.findViewById<ImageView>(R.id.thumb).setBackgroundColor(Color.GRAY)
        row.findViewById<TextView>(com.facebook.R.id.title).setText(R.string.the_movie_collections_example)
        row.findViewById<View>(R.id.out).visibility = View.GONE
        row.findViewById<View>(R.id.prerelease_countdown_label).visibility = View.GONE
        movieCollectionsUpperRow1 = row.findViewById(R.id.upper_row_1)
        movieCollectionsUpperRow2 = row.findViewById(R.id.upper_row_2)
        movieCollectionsLowerRow1 = row.findViewById(R.id.lower_row_1)
        movieCollectionsLowerRow2 = row.findViewById(R.id.lower_row_2)
    }

    /**
     * Same steps as bindDiscExample, applied to the movie example row.
     */
    private fun bindMovieExample(v: View) {
        val row = v.findViewById<View>(R.id.movie_example)
        row.findViewById<ImageView>(R.id.thumb).setBackgroundColor(Color.GRAY)
        row.findViewById<TextView>(com.facebook.R.id.title).setText(R.string.the_movie_example)
        row.findViewById<View>(R.id.out).visibility = View.GONE
        row.findViewById<View>(R.id.prerelease_countdown_label).visibility = View.GONE
        movieUpperRow1 = row.findViewById(R.id.upper_row_1)
        movieUpperRow2 = row.findViewById(R.id.upper_row_2)
        movieLowerRow1 = row.findViewById(R.id.lower_row_1)
        movieLowerRow2 = row.findViewById(R.id.lower_row_2)
    }

    /**
     * Same steps as bindDiscExample, applied to the series example row.
     */
    private fun bindSeriesExample(v: View) {
        val row = v.findViewById<View>(R.id.serie_example)
        row.findViewById<ImageView>(R.id.thumb).setBackgroundColor(Color.GRAY)
        row.findViewById<TextView>(com.facebook.R.id.title).setText(R.string.the_serie_example)
        row.findViewById<View>(R.id.out).visibility = View.GONE
        row.findViewById<View>(R.id.prerelease_countdown_label).visibility = View.GONE
        seriesUpperRow1 = row.findViewById(R.id.upper_row_1)
        seriesUpperRow2 = row.findViewById(R.id.upper_row_2)
        seriesLowerRow1 = row.findViewById(R.id.lower_row_1)
        seriesLowerRow2 = row.findViewById(R.id.lower_row_2)
    }

    /**
     * Turns the six disc preferences into preview text. Each slot's label comes from fieldLabels,
     * and the first slot of a line gets the separator spacing appended only when both slots of
     * that line are set, so a lone label never ends in a separator.
     */
    fun updateDiscRows(
        discUpperSeparatorPref: ListPreference,
        discLowerSeparatorPref: ListPreference,
        discUpperRow1Pref: ListPreference,
        discUpperRow2Pref: ListPreference,
        discLowerRow1Pref: ListPreference,
        discLowerRow2Pref: ListPreference,
    ) {
        val u1 = RowType.fromValue(discUpperRow1Pref.value)
        val u2 = RowType.fromValue(discUpperRow2Pref.value)
        val l1 = RowType.fromValue(discLowerRow1Pref.value)
        val l2 = RowType.fromValue(discLowerRow2Pref.value)
        // Example: upper row 1 set to GENRES and upper row 2 set to RUNNING_TIME give "Action,
        // Adventure, Fantasy" plus the upper separator's spacing, then "1:20". If upper row 2 is
        // NONE, row 1 shows only the genres and row 2 is empty.
        discUpperRow1?.text = fieldLabels[u1] +
                if (u1 != RowType.NONE && u2 != RowType.NONE)
                    Separator.fromValue(discUpperSeparatorPref.value).spacing else ""
        // The second slot never gets a separator, since nothing follows it on the line.
        discUpperRow2?.text = fieldLabels[u2]
        // The lower line follows the same rule but uses its own separator preference, so upper and
        // lower lines can differ.
        discLowerRow1?.text = fieldLabels[l1] +
                if (l1 != RowType.NONE && l2 != RowType.NONE)
                    Separator.fromValue(discLowerSeparatorPref.value).spacing else ""
        discLowerRow2?.text = fieldLabels[l2]
    }

    /**
     * Same logic as updateDiscRows, writing into the movie collections views.
     */
    fun updateMovieCollectionsRows(
        movieCollectionsUpperSeparatorPref: ListPreference,
        movieCollectionsLowerSeparatorPref: ListPreference,
        movieCollectionsUpperRow1Pref: ListPreference,
        movieCollectionsUpperRow2Pref: ListPreference,
        movieCollectionsLowerRow1Pref: ListPreference,
        movieCollectionsLowerRow2Pref: ListPreference,
    ) {
        val u1 = RowType.fromValue(movieCollectionsUpperRow1Pref.value)
        val u2 = RowType.fromValue(movieCollectionsUpperRow2Pref.value)
        val l1 = RowType.fromValue(movieCollectionsLowerRow1Pref.value)
        val l2 = RowType.fromValue(movieCollectionsLowerRow2Pref.value)
        movieCollectionsUpperRow1?.text = fieldLabels[u1] +
                if (u1 != RowType.NONE && u2 != RowType.NONE)
                    Separator.fromValue(movieCollectionsUpperSeparatorPref.value).spacing else ""
        movieCollectionsUpperRow2?.text = fieldLabels[u2]
        movieCollectionsLowerRow1?.text = fieldLabels[l1] +
                if (l1 != RowType.NONE && l2 != RowType.NONE)
                    Separator.fromValue(movieCollectionsLowerSeparatorPref.value).spacing else ""
        movieCollectionsLowerRow2?.text = fieldLabels[l2]
    }

    /**
     * Same logic as updateDiscRows, writing into the movie views.
     */
    fun updateMovieRows(
        movieUpperSeparatorPref: ListPreference,
        movieLowerSeparatorPref: ListPreference,
        movieUpperRow1Pref: ListPreference,
        movieUpperRow2Pref: ListPreference,
        movieLowerRow1Pref: ListPreference,
        movieLowerRow2Pref: ListPreference,
    ) {
        val u1 = RowType.fromValue(movieUpperRow1Pref.value)
        val u2 = RowType.fromValue(movieUpperRow2Pref.value)
        val l1 = RowType.fromValue(movieLowerRow1Pref.value)
        val l2 = RowType.fromValue(movieLowerRow2Pref.value)
        movieUpperRow1?.text = fieldLabels[u1] +
                if (u1 != RowType.NONE && u2 != RowType.NONE)
                    Separator.fromValue(movieUpperSeparatorPref.value).spacing else ""
        movieUpperRow2?.text = fieldLabels[u2]
        movieLowerRow1?.text = fieldLabels[l1] +
                if (l1 != RowType.NONE && l2 != RowType.NONE)
                    Separator.fromValue(movieLowerSeparatorPref.value).spacing else ""
        movieLowerRow2?.text = fieldLabels[l2]
    }

    /**
     * Same logic as updateDiscRows, writing into the series views.
     */
    fun updateSeriesRows(
        seriesUpperSeparatorPref: ListPreference,
        seriesLowerSeparatorPref: ListPreference,
        seriesUpperRow1Pref: ListPreference,
        seriesUpperRow2Pref: ListPreference,
        seriesLowerRow1Pref: ListPreference,
        seriesLowerRow2Pref: ListPreference,
    ) {
        val u1 = RowType.fromValue(seriesUpperRow1Pref.value)
        val u2 = RowType.fromValue(seriesUpperRow2Pref.value)
        val l1 = RowType.fromValue(seriesLowerRow1Pref.value)
        val l2 = RowType.fromValue(seriesLowerRow2Pref.value)
        seriesUpperRow1?.text = fieldLabels[u1] +
                if (u1 != RowType.NONE && u2 != RowType.NONE)
                    Separator.fromValue(seriesUpperSeparatorPref.value).spacing else ""
        seriesUpperRow2?.text = fieldLabels[u2]
        seriesLowerRow1?.text = fieldLabels[l1] +
                if (l1 != RowType.NONE && l2 != RowType.NONE)
                    Separator.fromValue(seriesLowerSeparatorPref.value).spacing else ""
        seriesLowerRow2?.text = fieldLabels[l2]
    }

    /**
     * Runs each time the list binds this preference, which can happen more than once. Every run
     * re-caches the views from the current item view, so later updates reach the views on screen.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        // The superclass bind comes first so the holder's standard preference views are set up
        // before the example rows are filled in.
        super.onBindViewHolder(holder)
        bindDiscExample(holder.itemView)
        bindSeriesExample(holder.itemView)
        bindMovieExample(holder.itemView)
        bindMovieCollectionsExample(holder.itemView)
        // Called last, after all four examples are cached, so updates made by the host in response
        // find non-null views.
        callback?.onPanelBound()
    }

    /**
     * Replaces any earlier callback; passing null stops notifications. Set it before the panel is
     * bound, or the first bind goes unreported.
     */
    fun setCallback(callback: Callback?) {
        this.callback = callback
    }
}
