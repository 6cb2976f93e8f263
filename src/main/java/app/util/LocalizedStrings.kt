/*
 * Holds the app's localized UI text as a singleton of mutable properties. Each property starts
 * with placeholder text, often the resource name or English wording, and keeps it until initialize
 * copies in the real value from a Context's string resources. initialize also keeps a weak
 * reference to that Context, clears the parental-rating caches, and fills the genre and
 * group-label maps. The two parental-rating getters then rebuild their maps lazily through
 * loadParentalRatings using the stored reference. If initialize has not run, or the Context has
 * been collected, those getters stay empty. localizedLocaleName falls back to the device language
 * or the settings default while its stored value is empty.
 */
package app.util

import android.content.Context
import android.text.TextUtils
import app.collection2.MovieGroup
import app.database.ItemDatabase
import app.movies.Country
import app.movies.Language
import dk.alvelor.mymovies4forandroidfree.R
import settings.SettingsDefaults
import java.lang.ref.WeakReference
import java.util.Locale

object LocalizedStrings {
    @JvmField
    val instance: LocalizedStrings = this

    /**
     * Held weakly so the singleton does not keep the Context alive. It is assigned only by
     * initialize and read only by the two rating getters; once the referent is collected, empty
     * rating caches can no longer be filled.
     */
    var contextRef: WeakReference<Context>? = null
        private set

    /**
     * From here on, each default is placeholder text that readers see until initialize overwrites
     * it. Every property is replaced in that single call.
     */
    var any: String = "any"
        private set

    var menuFilter: String = "menu_Filter"
        private set

    var startDate: String = "start_date"
        private set

    var endDate: String = "end_date"
        private set

    var connectionFailedPrompt: String = "error_connection_failed_prompt"
        private set

    var invalidServerResponse: String = "invalid_server_response"
        private set

    var tvSerie: String = "TVSerie"
        private set

    var movieTitle: String = "MovieTitle"
        private set

    var movie: String = "Movie"
        private set

    var notSpecified: String = "not_specified"
        private set

    private var storageWritePermissionsProblem: String = "problem_storage_write_permissions"

    private var moviePosterFailed: String = "load_movie_poster_failed"

    private var seriePosterFailed: String = "load_serie_poster_failed"

    var unknownTitle: String = "unknown_title"
        private set

    private var error: String = "error"

    var coverFailed: String = "load_cover_failed"
        private set

    var storageProblem: String = "problem_storage"
        private set

    var storageFullProblem: String = "problem_storage_full"
        private set

    /**
     * A positional format taking two string arguments: String.format(xToY, "1990", "1999") gives
     * "1990 to 1999" with this default. A translated resource may reorder the arguments through
     * %1$s and %2$s.
     */
    var xToY: String = "%1\$s to %2\$s"
        private set

    var notAssigned: String = "not_assigned"
        private set

    private var unrated: String = "unrated"

    var january: String = "January"
        private set

    var february: String = "February"
        private set

    var march: String = "March"
        private set

    var april: String = "April"
        private set

    var may: String = "May"
        private set

    var june: String = "June"
        private set

    var july: String = "July"
        private set

    var august: String = "August"
        private set

    var september: String = "September"
        private set

    var october: String = "October"
        private set

    var november: String = "November"
        private set

    var december: String = "December"
        private set

    var notWatched: String = "not_watched"
        private set

    var inFuture: String = "in_future"
        private set

    var thisDay: String = "this_day"
        private set

    var yesterday: String = "yesterday"
        private set

    var pastWeek: String = "past_week"
        private set

    var past2Weeks: String = "past_2_weeks"
        private set

    var pastMonth: String = "past_month"
        private set

    var past3Months: String = "past_3_months"
        private set

    private var typeDvd: String = "type_dvd"

    private var typeHdDvd: String = "type_hd_dvd"

    private var typeBluRay: String = "type_blu_ray"

    private var type4kUltraHd: String = "type_4k_ultra_hd"

    private var typeLaserDisc: String = "type_laser_disc"

    private var aired: String = "aired"

    var connectionWmcFailedPrompt: String = "error_connection_wmc_failed_prompt"
        private set

    var connectionDuneFailedPrompt: String = "error_connection_dune_failed_prompt"
        private set

    var unknownError: String = "unknown_error"
        private set

    var requireWmc: String = "require_wmc"
        private set

    var requireWmcUpdate: String = "require_wmc_update"
        private set

    /**
     * Filled by initialize from R.string.remaining_minutes, not from a resource named after the
     * property.
     */
    var minutesRemaining: String = "min."
        private set

    var connectionWhsFailedPrompt2: String = "error_connection_whs_failed_prompt_2"
        private set

    var asLabel: String = "as"
        private set

    var directorRole: String = "directorRole"
        private set

    var writerRole: String = "writer_role"
        private set

    var producerRole: String = "producer_role"
        private set

    var cinematographyRole: String = "cinematography_role"
        private set

    var editorRole: String = "editor_role"
        private set

    var musicRole: String = "music_role"
        private set

    var soundRole: String = "sound_role"
        private set

    var artRole: String = "art_role"
        private set

    var fromLabel: String = "from"
        private set

    var toLabel: String = "to"
        private set

    var musicGenre: String = "Music"
        private set

    var documentaryGenre: String = "Documentary"
        private set

    var otherGenre: String = "Other"
        private set

    /** The stored genre names with their localized names. */
    val genreNames: Map<String, String> get() = app.database.ItemDatabase.getLocalizedGenres(null).toMap()

    var masteredIn4k: String = "is_MasteredIn4K"
        private set

    var is3d: String = "is_3D"
        private set

    var yes: String = "yes"
        private set

    var no: String = "no"
        private set

    var filterLoanedOut: String = "filter_loaned_out"
        private set

    var filterOnline: String = "filter_Online"
        private set

    /**
     * One integer argument: String.format(posterNumberFormat, 3) gives "Poster #: 3".
     */
    var posterNumberFormat: String = "Poster #: %d"
        private set

    /**
     * Two integer arguments, in the order count then total: 12 and 40 give "12 of 40 titles in
     * your collection". The missing-titles format below takes the same two arguments.
     */
    var titlesInCollectionFormat: String = "%d of %d titles in your collection"
        private set

    var titlesMissingInCollectionFormat: String = "%d of %d titles missing in your collection"
        private set

    /**
     * Filled by initialize from the pairs returned by ItemDatabase.getLocalizedGenres, with the
     * first component as key and the second as value. It is never cleared, so keys from an earlier
     * initialize stay unless a later call overwrites them.
     */
    val collectionTitleCounts: HashMap<Any, Any> = HashMap()
    /**
     * initialize adds one entry per MovieGroup value, so after it runs every group has a label.
     */
    val groupLabels: HashMap<MovieGroup, String> = HashMap()

    /**
     * For each Country, maps rating levels 0 through 8 to display text. Both maps are filled
     * together by loadParentalRatings and emptied by initialize.
     */
    private val otherParentalRatings: HashMap<Country, HashMap<Int, String>> = HashMap()
    private val tvSeriesParentalRatings: HashMap<Country, HashMap<Int, String>> = HashMap()

    // Looks up country-specific rating strings, falling back to the default set and then to the number itself
    private fun loadParentalRatings(context: Context) {
        for (country in Country.values()) {
            val tvratings = HashMap<Int, String>()
            val ratings = HashMap<Int, String>()
            // Nine levels per country, 0 until 9 excluding 9, each stored in both maps.
            for (i in 0 until 9) {
                // getIdentifier returns 0 when no string resource has that name; the name joins
                // the prefix, the country's compactName and the level number.
                val resource_id1 = context.resources.getIdentifier("serie_parent_rating_" + country.compactName + i, "string", context.packageName)
                // When the country has no resource for this level, it falls back to the shared
                // Default resource for the same level.
                val resolved_id1 = if (resource_id1 != 0) resource_id1 else context.resources.getIdentifier("serie_parent_rating_Default$i", "string", context.packageName)
                tvratings[i] = if (resolved_id1 != 0) {
                    context.resources.getString(resolved_id1)
                } else {
                    // When neither resource exists, the level itself becomes the text: level 4 is
                    // shown as "4".
                    i.toString()
                }
                val resource_id2 = context.resources.getIdentifier("parent_rating_" + country.compactName + i, "string", context.packageName)
                val resolved_id2 = if (resource_id2 != 0) resource_id2 else context.resources.getIdentifier("parent_rating_Default$i", "string", context.packageName)
                ratings[i] = if (resolved_id2 != 0) {
                    context.resources.getString(resolved_id2)
                } else {
                    i.toString()
                }
            }
            // A fresh map is put in for each country, so a reload replaces every country's entries
            // instead of merging into them.
            otherParentalRatings[country] = ratings
            tvSeriesParentalRatings[country] = tvratings
        }
    }

    /**
     * initialize sets this from R.string.locale. While it is empty, because initialize has not run
     * or the resource is empty, the getter works out a fallback on every read without storing it.
     */
    var localizedLocaleName: String = ""
        get() {
            if (TextUtils.isEmpty(field)) {
                // The device's default Locale supplies the language code that Language.findByCode
                // looks up.
                val language = Language.findByCode(Locale.getDefault().language)
                // Uses the device language only when Language recognises its code. Otherwise it
                // falls back to the language chosen in SettingsDefaults.
                return if (language != Language.UNDEFINED) {
                    language.localeId
                } else {
                    SettingsDefaults.language.localeId
                }
            }
            return field
        }
        private set

    /**
     * Returns the cache map itself, not a copy, so callers share its contents. The first read
     * after initialize loads both rating maps at once; with no live Context the map stays empty.
     */
    val otherParentalRatingsShared: HashMap<Country, HashMap<Int, String>>
        get() {
            val ratings = otherParentalRatings
            // An empty map means the cache has not been loaded yet, since initialize clears it and
            // loadParentalRatings always adds an entry for each Country.
            if (ratings.isEmpty()) {
                val contextRef = contextRef
                if (contextRef != null) {
                    val context = contextRef.get()
                    if (context != null) {
                        loadParentalRatings(context)
                    }
                }
            }
            // The map captured before loading is the same object that loadParentalRatings filled
            // in place, so it already holds the new entries.
            return ratings
        }

    /**
     * Works the same way as otherParentalRatingsShared: one lazy load fills both maps, so a read
     * here also fills the other cache.
     */
    val tvSeriesParentalRatingsShared: HashMap<Country, HashMap<Int, String>>
        get() {
            val ratings = tvSeriesParentalRatings
            if (ratings.isEmpty()) {
                val contextRef = contextRef
                if (contextRef != null) {
                    val context = contextRef.get()
                    if (context != null) {
                        loadParentalRatings(context)
                    }
                }
            }
            return ratings
        }

    /**
     * Must run before localized text or the rating getters are needed. Calling it again re-reads
     * every string from the given Context and replaces the stored weak reference.
     */
    fun initialize(context: Context) {
        contextRef = WeakReference(context)
        // Clearing both caches makes the next getter read reload the ratings from the new
        // Context's resources, instead of keeping text from the previous one.
        otherParentalRatings.clear()
        tvSeriesParentalRatings.clear()
        any = context.getString(R.string.any)
        menuFilter = context.getString(R.string.menu_Filter)
        startDate = context.getString(R.string.start_date)
        endDate = context.getString(R.string.end_date)
        connectionFailedPrompt = context.getString(R.string.error_connection_failed_prompt)
        invalidServerResponse = context.getString(R.string.invalid_server_response)
        // An empty locale resource leaves localizedLocaleName empty, so its getter keeps using the
        // language fallback.
        localizedLocaleName = context.getString(R.string.locale)
        tvSerie = context.getString(R.string.TVSerie)
        movieTitle = context.getString(R.string.MovieTitle)
        movie = context.getString(R.string.Movie)
        notSpecified = context.getString(R.string.not_specified)
        storageWritePermissionsProblem = context.getString(R.string.problem_storage_write_permissions)
        moviePosterFailed = context.getString(R.string.load_movie_poster_failed)
        seriePosterFailed = context.getString(R.string.load_serie_poster_failed)
        unknownTitle = context.getString(R.string.unknown_title)
        error = context.getString(R.string.error)
        coverFailed = context.getString(R.string.load_cover_failed)
        storageProblem = context.getString(R.string.problem_storage)
        storageFullProblem = context.getString(R.string.problem_storage_full)
        xToY = context.getString(R.string.x_to_y)
        notAssigned = context.getString(R.string.not_assigned)
        unrated = context.getString(R.string.unrated)
        january = context.getString(R.string.January)
        february = context.getString(R.string.February)
        march = context.getString(R.string.March)
        april = context.getString(R.string.April)
        may = context.getString(R.string.May)
        june = context.getString(R.string.June)
        july = context.getString(R.string.July)
        august = context.getString(R.string.August)
        september = context.getString(R.string.September)
        october = context.getString(R.string.October)
        november = context.getString(R.string.November)
        december = context.getString(R.string.December)
        notWatched = context.getString(R.string.not_watched)
        inFuture = context.getString(R.string.in_future)
        thisDay = context.getString(R.string.this_day)
        yesterday = context.getString(R.string.yesterday)
        pastWeek = context.getString(R.string.past_week)
        past2Weeks = context.getString(R.string.past_2_weeks)
        pastMonth = context.getString(R.string.past_month)
        past3Months = context.getString(R.string.past_3_months)
        typeDvd = context.getString(R.string.type_dvd)
        typeHdDvd = context.getString(R.string.type_hd_dvd)
        typeBluRay = context.getString(R.string.type_blu_ray)
        type4kUltraHd = context.getString(R.string.type_4k_ultra_hd)
        typeLaserDisc = context.getString(R.string.type_laser_disc)
        aired = context.getString(R.string.aired)
        connectionWmcFailedPrompt = context.getString(R.string.error_connection_wmc_failed_prompt)
        connectionDuneFailedPrompt = context.getString(R.string.error_connection_dune_failed_prompt)
        unknownError = context.getString(R.string.unknown_error)
        requireWmc = context.getString(R.string.require_wmc)
        requireWmcUpdate = context.getString(R.string.require_wmc_update)
        minutesRemaining = context.getString(R.string.remaining_minutes)
        connectionWhsFailedPrompt2 = context.getString(R.string.error_connection_whs_failed_prompt_2)
        asLabel = context.getString(R.string.`as`)
        directorRole = context.getString(R.string.directorRole)
        writerRole = context.getString(R.string.writer_role)
        producerRole = context.getString(R.string.producer_role)
        cinematographyRole = context.getString(R.string.cinematography_role)
        editorRole = context.getString(R.string.editor_role)
        musicRole = context.getString(R.string.music_role)
        soundRole = context.getString(R.string.sound_role)
        artRole = context.getString(R.string.art_role)
        fromLabel = context.getString(R.string.from)
        toLabel = context.getString(R.string.to)
        musicGenre = context.getString(R.string.Music)
        documentaryGenre = context.getString(R.string.Documentary)
        otherGenre = context.getString(R.string.Other)
        masteredIn4k = context.getString(R.string.is_MasteredIn4K)
        is3d = context.getString(R.string.is_3D)
        yes = context.getString(R.string.yes)
        no = context.getString(R.string.no)
        filterLoanedOut = context.getString(R.string.filter_loaned_out)
        filterOnline = context.getString(R.string.filter_Online)
        posterNumberFormat = context.getString(R.string.poster_no)
        titlesInCollectionFormat = context.getString(R.string.x_of_y_titles_in_your_collection)
        titlesMissingInCollectionFormat = context.getString(R.string.x_of_y_titles_missing_in_your_collection)
        // Each returned pair is destructured through component1 and component2; a duplicate key
        // keeps the last value seen.
        for (it in ItemDatabase.getLocalizedGenres(context, true, false)) {
            collectionTitleCounts[it.component1()] = it.component2()
        }
        // Builds a label for every MovieGroup from its stringResId. Custom groups also get their
        // index appended after a space.
        for (g in MovieGroup.values()) {
            if (g.isCustom) {
                // A custom group whose resource text is "X" and whose customIndex is 2 is labeled
                // "X 2", which keeps several custom groups that share one resource string apart.
                groupLabels[g] = context.getString(g.stringResId) + " " + g.customIndex
            } else {
                groupLabels[g] = context.getString(g.stringResId)
            }
        }
    }
}
