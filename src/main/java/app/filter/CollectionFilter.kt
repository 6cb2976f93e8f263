/*
 * Holds one collection filter as a set of criteria over titles; each criterion is either off, a
 * list of chosen values, a numeric or millisecond range, a yes/no choice, or a "Not specified"
 * mark. An editor writes criteria through setValues and reads them back through getValues, while
 * storage uses the set…Values and set…FromString methods with their get counterparts, which share
 * the "notspecified" marker and the "min:max" text form. buildDisplayValue turns the single active
 * criterion into a short label, which is cached in displayValue and read lazily by getDisplayValue
 * and getDisplayName. sqlCondition turns every criterion into one AND-joined SQL condition for a
 * given item table. It appends bound arguments to the caller's list in the same order as the ?
 * placeholders it writes, so the caller must use the text and the list together.
 */
package app.filter

import android.text.TextUtils
import app.util.LocalizedStrings
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import settings.AppSettings

/**
 * The class is Serializable, so Java serialization writes every field, and the list and range
 * holder types used below must be serializable as well. type is fixed at construction and is the
 * only state that copyFrom does not carry over.
 */
class CollectionFilter(val type: FilterType2) : Serializable {
    var name: String = ""
    var sortKey: String = ""
    /**
     * -1 is the value before any time is assigned; copyFrom copies it as it is.
     */
    var timestamp: Long = -1
    var hidden: Boolean = false
    var pinned: Boolean = false
    /**
     * Written only through setDisplayValue, together with displayValue, and returned by
     * getStoredDisplayValue without ever triggering a rebuild.
     */
    private var storedDisplayValue: String = ""
    /**
     * An empty value means "not built yet": getDisplayValue rebuilds the label whenever it finds
     * this field empty.
     */
    private var displayValue: String = ""
    var isEnabled: Boolean = false
    /**
     * An empty string in this list stands for items without a type. buildDisplayValue shows it as
     * the localized "not specified" text, and discConditions turns it into an "empty type" test.
     */
    val itemTypes = ArrayList<String>()
    /**
     * This holder and the others like it keep chosen items plus a flag, and the flag means "Not
     * specified". The setters and getters below treat a raised flag as the "notspecified" marker.
     */
    val mediaTypes = FlaggedItemList()
    val digitalCopy = FlaggedItemListSnapshot()
    val regionCode = FlaggedItemListSnapshot()
    val highDynamicRange = FlaggedItemListSnapshot()
    val coverType = FlaggedItemListSnapshot()
    val countries = ArrayList<String>()
    val genre = FlaggedItemListSnapshot()
    val categories = FlaggedItemListSnapshot()
    /**
     * min and max are epoch milliseconds, and -1 marks an open end. addedDate, rating and lentDue
     * use this simpler range type, which has no notSpecified state.
     */
    val addedDate = RangeState()
    /**
     * Each entry is "Watched", "NotWatched", "WatchedBy" followed by a name, or "NotWatchedBy"
     * followed by a name. personalConditions parses these prefixes.
     */
    val watched = ArrayList<String>()
    val parentalRatingMovies = FlaggedItemListAlt()
    val parentalRatingTvSeries = FlaggedItemListAlt()
    val rating = RangeState()
    /**
     * These ranges also carry notSpecified, which selects titles whose value is empty instead of a
     * numeric span.
     */
    val personalRating = ExtendedRangeState()
    val runningTime = ExtendedRangeState()
    val year = ExtendedRangeState()
    val releaseDate = ExtendedRangeState()
    val studio = FlaggedItemListSnapshot()
    val videoFormat = FlaggedItemListCopy()
    /**
     * ANY means the criterion is off. YES and NO each add a condition in sqlCondition and a label
     * in buildDisplayValue.
     */
    var masteredIn4k: YesNo = YesNo.ANY
    var is3d: YesNo = YesNo.ANY
    val aspectRatio = FlaggedItemListSnapshot()
    val audioTrackLanguage = FlaggedItemListSnapshot()
    val subtitleLanguage = FlaggedItemListSnapshot()
    val audioFormat = FlaggedItemListSnapshot()
    val audioChannels = ArrayList<String>()
    var loanedOut: YesNo = YesNo.ANY
    val lentDue = RangeState()
    val lentTo = ArrayList<String>()
    val purchaseDate = ExtendedRangeState()
    val purchasePlace = FlaggedItemListSnapshot()
    val condition = FlaggedItemListSnapshot()
    val location = FlaggedItemListSnapshot()
    /**
     * notes and tags are free text that sqlCondition matches case-insensitively anywhere in the
     * column. An empty string means the criterion is off.
     */
    var notes: String = ""
    var tags: String = ""
    var online: YesNo = YesNo.ANY
    val productionCompanies = FlaggedItemListSnapshot()
    val spokenLanguages = FlaggedItemListSnapshot()
    val budget = ExtendedRangeState()
    val revenue = ExtendedRangeState()
    val countAs = ExtendedRangeState()
    /**
     * Used only by isEmpty, isEmptyFor, setValues, getValues, copyFrom and sqlCondition. Because
     * it is absent from buildDisplayValue and getActiveFilterFields, it never shows in the label
     * or in the active list.
     */
    var hasConnectedMovie: ItemCount = ItemCount.ANY

    /**
     * Always stores a label, because keepExisting is false here. getDisplayValue calls this on
     * first use.
     */
    fun updateDisplayValue() {
        buildDisplayValue(false)
    }

    // Describes the filter by its only active criterion; with more than one, a generated name is used instead.
    fun buildDisplayValue(keepExisting: Boolean) {
        // Holds the first active criterion's text. Once it is non-empty, any later active
        // criterion means the filter has more than one criterion.
        var result = ""
        if (!itemTypes.isEmpty()) {
            // Example: itemTypes ["DVD", ""] becomes "DVD, " followed by the localized
            // not-specified text. itemTypes is checked first, so it can never collide with an
            // earlier criterion.
            result = TextUtils.join(", ", itemTypes.map { if (TextUtils.isEmpty(it)) LocalizedStrings.notSpecified else it })
        }
        // Every block below follows the same pattern. If result is still empty, this criterion
        // supplies it. If result is already filled and keepExisting is set, the method leaves both
        // stored labels untouched. Otherwise the filter has two criteria, so the label becomes a
        // generated name.
        if (!mediaTypes.isEmpty) {
            if (TextUtils.isEmpty(result)) {
                result = TextUtils.join(", ", mediaTypes.items.map {
                    when (it) {
                        MediaType2.ANY -> LocalizedStrings.any
                        MediaType2.MOVIE -> LocalizedStrings.movie
                        MediaType2.TV_SERIES -> LocalizedStrings.tvSerie
                        MediaType2.MUSIC -> LocalizedStrings.musicGenre
                        MediaType2.DOCUMENTARY -> LocalizedStrings.documentaryGenre
                        MediaType2.OTHER -> LocalizedStrings.otherGenre
                    }
                })
            } else if (keepExisting) {
                // With keepExisting the method returns here without writing anything, so a label
                // set by the caller survives.
                return
            } else {
                // The generated name replaces the label because no single criterion describes a
                // filter with several.
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!digitalCopy.isEmpty) {
            if (TextUtils.isEmpty(result)) {
                result = TextUtils.join(", ", digitalCopy.items)
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!regionCode.isEmpty) {
            if (TextUtils.isEmpty(result)) {
                result = TextUtils.join(", ", regionCode.items)
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!highDynamicRange.isEmpty) {
            if (TextUtils.isEmpty(result)) {
                result = TextUtils.join(", ", highDynamicRange.items)
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!coverType.isEmpty) {
            if (TextUtils.isEmpty(result)) {
                result = TextUtils.join(", ", coverType.items)
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!countries.isEmpty()) {
            if (TextUtils.isEmpty(result)) {
                result = TextUtils.join(", ", countries)
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!genre.isEmpty) {
            if (TextUtils.isEmpty(result)) {
                result = TextUtils.join(", ", genre.items)
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!categories.isEmpty) {
            if (TextUtils.isEmpty(result)) {
                result = TextUtils.join(", ", categories.items)
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!addedDate.isUnset()) {
            if (TextUtils.isEmpty(result)) {
                // Both ends are formatted as month/day/year in the US pattern of formatDate, using
                // the device time zone. An open end of -1 is formatted as the instant one
                // millisecond before the epoch.
                result = formatDate(Date(addedDate.min)) + " - " + formatDate(Date(addedDate.max))
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!watched.isEmpty()) {
            if (TextUtils.isEmpty(result)) {
                // Only the first watched entry appears, and it appears as its raw text (for
                // example "NotWatched"), not a localized label.
                result = watched[0]
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!parentalRatingMovies.isEmpty) {
            if (TextUtils.isEmpty(result)) {
                result = TextUtils.join(", ", parentalRatingMovies.items.map {
                    // The number-to-label table is chosen by the settings' country code. Without a
                    // table for that country, or without an entry for the number, the bare number
                    // is shown instead.
                    val ratings = LocalizedStrings.otherParentalRatingsShared.get(AppSettings.getCountryCode())
                    return@map if (ratings != null) (ratings.get(it) ?: it.toString()) else it.toString()
                })
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!parentalRatingTvSeries.isEmpty) {
            if (TextUtils.isEmpty(result)) {
                result = TextUtils.join(", ", parentalRatingTvSeries.items.map {
                    // Same lookup as for movies, but in the TV series table.
                    val ratings = LocalizedStrings.tvSeriesParentalRatingsShared.get(AppSettings.getCountryCode())
                    return@map if (ratings != null) (ratings.get(it) ?: it.toString()) else it.toString()
                })
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!rating.isUnset()) {
            if (TextUtils.isEmpty(result)) {
                // Rating bounds are joined as plain numbers, so a range of 6 to 9 reads "6 - 9".
                result = rating.min.toString() + " - " + rating.max
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!personalRating.isUnset()) {
            if (TextUtils.isEmpty(result)) {
                result = personalRating.min.toString() + " - " + personalRating.max
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!runningTime.isUnset()) {
            if (TextUtils.isEmpty(result)) {
                // runningTime holds minutes, which are split into hours and minutes. Example: min
                // 95 and max 130 give hMin 1, mMin 35, hMax 2 and mMax 10, so the label is "1:35 -
                // 2:10".
                val hMin = runningTime.min / 60
                val mMin = runningTime.min - hMin * 60
                val hMax = runningTime.max / 60
                val mMax = runningTime.max - hMax * 60
                // Despite their names, hString holds the zero-padded minutes of the lower bound
                // and mString those of the upper bound, so 5 minutes shows as "05".
                val hString = String.format("%02d", mMin)
                val mString = String.format("%02d", mMax)
                result = "$hMin:$hString - $hMax:$mString"
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!year.isUnset()) {
            if (TextUtils.isEmpty(result)) {
                result = year.min.toString() + " - " + year.max
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!releaseDate.isUnset()) {
            if (TextUtils.isEmpty(result)) {
                result = formatDate(Date(releaseDate.min)) + " - " + formatDate(Date(releaseDate.max))
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!studio.isEmpty) {
            if (TextUtils.isEmpty(result)) {
                result = TextUtils.join(", ", studio.items)
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!videoFormat.isEmpty) {
            if (TextUtils.isEmpty(result)) {
                result = TextUtils.join(", ", videoFormat.items.map { it.getLabel() })
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (masteredIn4k != YesNo.ANY) {
            if (TextUtils.isEmpty(result)) {
                // The guard above excludes ANY, so only YES and NO normally reach here. The else
                // branch covers any other YesNo value by its enum name.
                result = when (masteredIn4k) {
                    YesNo.YES -> LocalizedStrings.masteredIn4k + ": " + LocalizedStrings.yes
                    YesNo.NO -> LocalizedStrings.masteredIn4k + ": " + LocalizedStrings.no
                    else -> masteredIn4k.toString()
                }
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (is3d != YesNo.ANY) {
            if (TextUtils.isEmpty(result)) {
                result = when (is3d) {
                    YesNo.YES -> LocalizedStrings.is3d + ": " + LocalizedStrings.yes
                    YesNo.NO -> LocalizedStrings.is3d + ": " + LocalizedStrings.no
                    else -> is3d.toString()
                }
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!aspectRatio.isEmpty) {
            if (TextUtils.isEmpty(result)) {
                result = TextUtils.join(", ", aspectRatio.items)
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!audioTrackLanguage.isEmpty) {
            if (TextUtils.isEmpty(result)) {
                result = TextUtils.join(", ", audioTrackLanguage.items)
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!subtitleLanguage.isEmpty) {
            if (TextUtils.isEmpty(result)) {
                result = TextUtils.join(", ", subtitleLanguage.items)
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!audioFormat.isEmpty) {
            if (TextUtils.isEmpty(result)) {
                result = TextUtils.join(", ", audioFormat.items)
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!audioChannels.isEmpty()) {
            if (TextUtils.isEmpty(result)) {
                result = TextUtils.join(", ", audioChannels)
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (loanedOut != YesNo.ANY) {
            if (TextUtils.isEmpty(result)) {
                result = when (loanedOut) {
                    YesNo.YES -> LocalizedStrings.filterLoanedOut + ": " + LocalizedStrings.yes
                    YesNo.NO -> LocalizedStrings.filterLoanedOut + ": " + LocalizedStrings.no
                    else -> loanedOut.toString()
                }
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        // lentDue is shown like the other date ranges, as two formatted days joined by " - ".
        if (!lentDue.isUnset()) {
            if (TextUtils.isEmpty(result)) {
                result = formatDate(Date(lentDue.min)) + " - " + formatDate(Date(lentDue.max))
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!lentTo.isEmpty()) {
            if (TextUtils.isEmpty(result)) {
                result = TextUtils.join(", ", lentTo)
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!purchaseDate.isUnset()) {
            if (TextUtils.isEmpty(result)) {
                result = formatDate(Date(purchaseDate.min)) + " - " + formatDate(Date(purchaseDate.max))
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!purchasePlace.isEmpty) {
            if (TextUtils.isEmpty(result)) {
                result = TextUtils.join(", ", purchasePlace.items)
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!condition.isEmpty) {
            if (TextUtils.isEmpty(result)) {
                result = TextUtils.join(", ", condition.items)
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!location.isEmpty) {
            if (TextUtils.isEmpty(result)) {
                result = TextUtils.join(", ", location.items)
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        // The notes text is shown verbatim as the label, however long it is.
        if (!TextUtils.isEmpty(notes)) {
            if (TextUtils.isEmpty(result)) {
                result = notes
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!TextUtils.isEmpty(tags)) {
            if (TextUtils.isEmpty(result)) {
                result = tags
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (online != YesNo.ANY) {
            if (TextUtils.isEmpty(result)) {
                result = when (online) {
                    YesNo.YES -> LocalizedStrings.filterOnline + ": " + LocalizedStrings.yes
                    YesNo.NO -> LocalizedStrings.filterOnline + ": " + LocalizedStrings.no
                    else -> online.toString()
                }
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!productionCompanies.isEmpty) {
            if (TextUtils.isEmpty(result)) {
                result = TextUtils.join(", ", productionCompanies.items)
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!spokenLanguages.isEmpty) {
            if (TextUtils.isEmpty(result)) {
                result = TextUtils.join(", ", spokenLanguages.items)
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        // Budget and revenue bounds are shown unformatted, with no currency or separators.
        if (!budget.isUnset()) {
            if (TextUtils.isEmpty(result)) {
                result = budget.min.toString() + " - " + budget.max
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        if (!revenue.isUnset()) {
            if (TextUtils.isEmpty(result)) {
                result = revenue.min.toString() + " - " + revenue.max
            } else if (keepExisting) {
                return
            } else {
                setDisplayValue(FilterManager.generateFilterName(null))
                return
            }
        }
        // countAs and hasConnectedMovie are not checked above. A filter that sets only those
        // therefore arrives here with an empty result and receives a generated name.
        if (keepExisting) {
            return
        } else {
            // When no listed criterion is active, result is empty and a generated name is stored,
            // so displayValue becomes non-empty and getDisplayValue stops rebuilding it.
            setDisplayValue(if (TextUtils.isEmpty(result)) FilterManager.generateFilterName(null) else result)
        }
    }

    /**
     * Both the stored and the working label always change together. Callers that want a custom
     * label call this after any rebuild.
     */
    fun setDisplayValue(displayValue: String) {
        this.storedDisplayValue = displayValue
        this.displayValue = displayValue
    }

    /**
     * Unlike getDisplayValue, this never builds a label, so it can return "" for a filter whose
     * label has not been built yet.
     */
    fun getStoredDisplayValue(): String {
        return this.storedDisplayValue
    }

    // Builds the display value on first use.
    fun getDisplayValue(): String {
        // Lazy build: the first read after construction or deserialization computes the label. A
        // label set explicitly to "" is rebuilt the same way.
        if (TextUtils.isEmpty(this.displayValue)) {
            updateDisplayValue()
        }
        return this.displayValue
    }

    /**
     * Copies every criterion and the metadata onto this instance in place. Plain lists are cleared
     * and refilled, and holders copy through their own copyFrom, so this filter keeps its own
     * collections and shares none with the source.
     */
    fun copyFrom(filter: CollectionFilter) {
        isEnabled = filter.isEnabled
        name = filter.name
        // Reading the source's label through getDisplayValue can build and store the source's
        // label as a side effect.
        setDisplayValue(filter.getDisplayValue())
        sortKey = filter.sortKey
        timestamp = filter.timestamp
        hidden = filter.hidden
        pinned = filter.pinned
        itemTypes.clear()
        itemTypes.addAll(filter.itemTypes)
        mediaTypes.copyFrom(filter.mediaTypes)
        digitalCopy.copyFrom(filter.digitalCopy)
        regionCode.copyFrom(filter.regionCode)
        highDynamicRange.copyFrom(filter.highDynamicRange)
        coverType.copyFrom(filter.coverType)
        countries.clear()
        countries.addAll(filter.countries)
        genre.copyFrom(filter.genre)
        categories.copyFrom(filter.categories)
        addedDate.copyFrom(filter.addedDate)
        watched.clear()
        watched.addAll(filter.watched)
        parentalRatingMovies.copyFrom(filter.parentalRatingMovies)
        parentalRatingTvSeries.copyFrom(filter.parentalRatingTvSeries)
        rating.copyFrom(filter.rating)
        personalRating.copyFrom(filter.personalRating)
        runningTime.copyFrom(filter.runningTime)
        year.copyFrom(filter.year)
        releaseDate.copyFrom(filter.releaseDate)
        studio.copyFrom(filter.studio)
        videoFormat.copyFrom(filter.videoFormat)
        masteredIn4k = filter.masteredIn4k
        is3d = filter.is3d
        aspectRatio.copyFrom(filter.aspectRatio)
        audioTrackLanguage.copyFrom(filter.audioTrackLanguage)
        subtitleLanguage.copyFrom(filter.subtitleLanguage)
        audioFormat.copyFrom(filter.audioFormat)
        audioChannels.clear()
        audioChannels.addAll(filter.audioChannels)
        loanedOut = filter.loanedOut
        lentDue.copyFrom(filter.lentDue)
        lentTo.clear()
        lentTo.addAll(filter.lentTo)
        purchaseDate.copyFrom(filter.purchaseDate)
        purchasePlace.copyFrom(filter.purchasePlace)
        condition.copyFrom(filter.condition)
        location.copyFrom(filter.location)
        notes = filter.notes
        tags = filter.tags
        online = filter.online
        productionCompanies.copyFrom(filter.productionCompanies)
        spokenLanguages.copyFrom(filter.spokenLanguages)
        budget.copyFrom(filter.budget)
        revenue.copyFrom(filter.revenue)
        countAs.copyFrom(filter.countAs)
        hasConnectedMovie = filter.hasConnectedMovie
    }

    /**
     * Lists the active criteria in the same order that buildDisplayValue checks them, with
     * COUNT_AS added at the end. HAS_CONNECTED_MOVIE is not reported even when it is set.
     */
    fun getActiveFilterFields(): ArrayList<FilterField> {
        val result = ArrayList<FilterField>()
        if (!itemTypes.isEmpty()) {
            result.add(FilterField.ITEM_TYPE)
        }
        if (!mediaTypes.isEmpty) {
            result.add(FilterField.MEDIA_TYPE)
        }
        if (!digitalCopy.isEmpty) {
            result.add(FilterField.DIGITALCOPY)
        }
        if (!regionCode.isEmpty) {
            result.add(FilterField.REGIONCODE)
        }
        if (!highDynamicRange.isEmpty) {
            result.add(FilterField.HIGHDYNAMICRANGE)
        }
        if (!coverType.isEmpty) {
            result.add(FilterField.COVERTYPE)
        }
        if (!countries.isEmpty()) {
            result.add(FilterField.COUNTRY)
        }
        if (!genre.isEmpty) {
            result.add(FilterField.GENRE)
        }
        if (!categories.isEmpty) {
            result.add(FilterField.CATEGORIES)
        }
        if (!addedDate.isUnset()) {
            result.add(FilterField.ADDED_DATE)
        }
        if (!watched.isEmpty()) {
            result.add(FilterField.WATCHED)
        }
        if (!parentalRatingMovies.isEmpty) {
            result.add(FilterField.PARENTAL_RATING_FOR_MOVIES)
        }
        if (!parentalRatingTvSeries.isEmpty) {
            result.add(FilterField.PARENTAL_RATING_FOR_TV_SERIES)
        }
        if (!rating.isUnset()) {
            result.add(FilterField.RATING)
        }
        if (!personalRating.isUnset()) {
            result.add(FilterField.PERSONAL_RATING)
        }
        if (!runningTime.isUnset()) {
            result.add(FilterField.RUNNING_TIME)
        }
        if (!year.isUnset()) {
            result.add(FilterField.YEAR)
        }
        if (!releaseDate.isUnset()) {
            result.add(FilterField.RELEASE_DATE)
        }
        if (!studio.isEmpty) {
            result.add(FilterField.STUDIO)
        }
        if (!videoFormat.isEmpty) {
            result.add(FilterField.VIDEO_FORMAT)
        }
        if (masteredIn4k != YesNo.ANY) {
            result.add(FilterField.IS_MASTEREDIN4K)
        }
        if (is3d != YesNo.ANY) {
            result.add(FilterField.IS_3D)
        }
        if (!aspectRatio.isEmpty) {
            result.add(FilterField.ASPECT_RATIO)
        }
        if (!audioTrackLanguage.isEmpty) {
            result.add(FilterField.AUDIOTRACK_LANGUAGE)
        }
        if (!subtitleLanguage.isEmpty) {
            result.add(FilterField.SUBTITLE_LANGUAGE)
        }
        if (!audioFormat.isEmpty) {
            result.add(FilterField.AUDIOFORMAT)
        }
        if (!audioChannels.isEmpty()) {
            result.add(FilterField.AUDIOCHANNELS)
        }
        if (loanedOut != YesNo.ANY) {
            result.add(FilterField.LOANED_OUT)
        }
        if (!lentDue.isUnset()) {
            result.add(FilterField.LENT_DUE)
        }
        if (!lentTo.isEmpty()) {
            result.add(FilterField.LENT_TO)
        }
        if (!purchaseDate.isUnset()) {
            result.add(FilterField.PURCHASE_DATE)
        }
        if (!purchasePlace.isEmpty) {
            result.add(FilterField.PURCHASE_PLACE)
        }
        if (!condition.isEmpty) {
            result.add(FilterField.CONDITION)
        }
        if (!location.isEmpty) {
            result.add(FilterField.LOCATION)
        }
        if (!TextUtils.isEmpty(notes)) {
            result.add(FilterField.NOTES)
        }
        if (!TextUtils.isEmpty(tags)) {
            result.add(FilterField.TAGS)
        }
        if (online != YesNo.ANY) {
            result.add(FilterField.ONLINE)
        }
        if (!productionCompanies.isEmpty) {
            result.add(FilterField.PRODUCTION_COMPANIES)
        }
        if (!spokenLanguages.isEmpty) {
            result.add(FilterField.SPOKEN_LANGUAGES)
        }
        if (!budget.isUnset()) {
            result.add(FilterField.BUDGET)
        }
        if (!revenue.isUnset()) {
            result.add(FilterField.REVENUE)
        }
        if (!countAs.isUnset()) {
            result.add(FilterField.COUNT_AS)
        }
        return result
    }

    /**
     * Replaces one criterion with values from an editor; fields without a branch here are ignored.
     * Every branch first clears or resets its own criterion, so a null or wrongly sized list turns
     * the criterion off. The element types must match each branch's cast, otherwise a
     * ClassCastException is thrown. Example: YEAR with [1990, 1999] as Ints gives year.min 1990,
     * year.max 1999, any false and notSpecified false.
     */
    fun setValues(filterPropertyType: FilterField, values: ArrayList<Any>?, isFlag: Boolean, isUnset: Boolean) {
        if (filterPropertyType == FilterField.ITEM_TYPE) {
            this.itemTypes.clear()
            if (values != null) {
                for (value in values) {
                    // Plain string lists take no notion of "unset". An empty string among the
                    // values stands for "Not specified".
                    this.itemTypes.add(value as String)
                }
            }
        } else if (filterPropertyType == FilterField.MEDIA_TYPE) {
            // For flagged lists, isUnset raises the flag and ignores values. Otherwise the flag is
            // lowered and the values become the items. With isUnset false and values null, the
            // list is left as reset() made it.
            this.mediaTypes.reset()
            if (isUnset) {
                this.mediaTypes.setFlag(true)
            } else if (values != null) {
                this.mediaTypes.setFlag(false)
                for (value in values) {
                    this.mediaTypes.items.add(value as MediaType2)
                }
            }
        } else if (filterPropertyType == FilterField.DIGITALCOPY) {
            this.digitalCopy.reset()
            if (isUnset) {
                this.digitalCopy.setFlag(true)
            } else if (values != null) {
                this.digitalCopy.setFlag(false)
                for (value in values) {
                    this.digitalCopy.items.add(value as String)
                }
            }
        } else if (filterPropertyType == FilterField.REGIONCODE) {
            this.regionCode.reset()
            if (isUnset) {
                this.regionCode.setFlag(true)
            } else if (values != null) {
                this.regionCode.setFlag(false)
                for (value in values) {
                    this.regionCode.items.add(value as String)
                }
            }
        } else if (filterPropertyType == FilterField.HIGHDYNAMICRANGE) {
            this.highDynamicRange.reset()
            if (isUnset) {
                this.highDynamicRange.setFlag(true)
            } else if (values != null) {
                this.highDynamicRange.setFlag(false)
                for (value in values) {
                    this.highDynamicRange.items.add(value as String)
                }
            }
        } else if (filterPropertyType == FilterField.COVERTYPE) {
            this.coverType.reset()
            if (isUnset) {
                this.coverType.setFlag(true)
            } else if (values != null) {
                this.coverType.setFlag(false)
                for (value in values) {
                    this.coverType.items.add(value as String)
                }
            }
        } else if (filterPropertyType == FilterField.COUNTRY) {
            this.countries.clear()
            if (values != null) {
                for (value in values) {
                    this.countries.add(value as String)
                }
            }
        } else if (filterPropertyType == FilterField.GENRE) {
            this.genre.reset()
            if (isUnset) {
                this.genre.setFlag(true)
            } else if (values != null) {
                this.genre.setFlag(false)
                for (value in values) {
                    this.genre.items.add(value as String)
                }
            }
        } else if (filterPropertyType == FilterField.CATEGORIES) {
            this.categories.reset()
            if (isUnset) {
                this.categories.setFlag(true)
            } else if (values != null) {
                this.categories.setFlag(false)
                for (value in values) {
                    this.categories.items.add(value as String)
                }
            }
        } else if (filterPropertyType == FilterField.ADDED_DATE) {
            this.addedDate.reset()
            // A simple range needs exactly two Dates. Any other count leaves the range off, and
            // isUnset has no effect on these fields.
            if (values != null && values.size == 2) {
                val date1 = values[0] as Date
                val date2 = values[1] as Date
                this.addedDate.min = date1.time
                this.addedDate.max = date2.time
                this.addedDate.any = false
            }
        } else if (filterPropertyType == FilterField.WATCHED) {
            this.watched.clear()
            if (values != null) {
                for (value in values) {
                    this.watched.add(value as String)
                }
            }
        } else if (filterPropertyType == FilterField.PARENTAL_RATING_FOR_MOVIES) {
            this.parentalRatingMovies.reset()
            if (isUnset) {
                this.parentalRatingMovies.setFlag(true)
            } else if (values != null) {
                this.parentalRatingMovies.setFlag(false)
                for (value in values) {
                    // Parental ratings arrive as Int codes and are stored unchanged. Their labels
                    // come from the country tables in LocalizedStrings.
                    this.parentalRatingMovies.items.add(value as Int)
                }
            }
        } else if (filterPropertyType == FilterField.PARENTAL_RATING_FOR_TV_SERIES) {
            this.parentalRatingTvSeries.reset()
            if (isUnset) {
                this.parentalRatingTvSeries.setFlag(true)
            } else if (values != null) {
                this.parentalRatingTvSeries.setFlag(false)
                for (value in values) {
                    this.parentalRatingTvSeries.items.add(value as Int)
                }
            }
        } else if (filterPropertyType == FilterField.RATING) {
            this.rating.reset()
            if (values != null && values.size == 2) {
                // Ratings arrive as Ints and are widened to Long for storage. getValues narrows
                // them back with toInt.
                this.rating.min = (values[0] as Int).toLong()
                this.rating.max = (values[1] as Int).toLong()
                this.rating.any = false
            }
        } else if (filterPropertyType == FilterField.PERSONAL_RATING) {
            this.personalRating.reset()
            // For extended ranges, isUnset means "Not specified": any is lowered so the criterion
            // counts as active, and notSpecified is raised with no bounds.
            if (isUnset) {
                this.personalRating.any = false
                this.personalRating.notSpecified = true
            } else if (values != null && values.size == 2) {
                this.personalRating.min = (values[0] as Int).toLong()
                this.personalRating.max = (values[1] as Int).toLong()
                this.personalRating.any = false
                this.personalRating.notSpecified = false
            }
        } else if (filterPropertyType == FilterField.RUNNING_TIME) {
            this.runningTime.reset()
            if (isUnset) {
                this.runningTime.any = false
                this.runningTime.notSpecified = true
            } else if (values != null && values.size == 2) {
                this.runningTime.notSpecified = false
                this.runningTime.min = (values[0] as Int).toLong()
                this.runningTime.max = (values[1] as Int).toLong()
                this.runningTime.any = false
            }
        } else if (filterPropertyType == FilterField.YEAR) {
            this.year.reset()
            if (isUnset) {
                this.year.any = false
                this.year.notSpecified = true
            } else if (values != null && values.size == 2) {
                this.year.min = (values[0] as Int).toLong()
                this.year.max = (values[1] as Int).toLong()
                this.year.any = false
                this.year.notSpecified = false
            }
        } else if (filterPropertyType == FilterField.RELEASE_DATE) {
            this.releaseDate.reset()
            if (isUnset) {
                this.releaseDate.any = false
                this.releaseDate.notSpecified = true
            } else if (values != null && values.size == 2) {
                val date1 = values[0] as Date
                val date2 = values[1] as Date
                this.releaseDate.min = date1.time
                this.releaseDate.max = date2.time
                this.releaseDate.any = false
                this.releaseDate.notSpecified = false
            }
        } else if (filterPropertyType == FilterField.STUDIO) {
            this.studio.reset()
            if (isUnset) {
                this.studio.setFlag(true)
            } else if (values != null) {
                this.studio.setFlag(false)
                for (value in values) {
                    this.studio.items.add(value as String)
                }
            }
        } else if (filterPropertyType == FilterField.VIDEO_FORMAT) {
            this.videoFormat.reset()
            if (isUnset) {
                this.videoFormat.setFlag(true)
            } else if (values != null) {
                this.videoFormat.setFlag(false)
                for (value in values) {
                    this.videoFormat.items.add(value as Resolution)
                }
            }
        } else if (filterPropertyType == FilterField.IS_MASTEREDIN4K) {
            // YesNo criteria take only the first element. An empty list leaves ANY, which turns
            // the criterion off.
            this.masteredIn4k = YesNo.ANY
            if (values != null && values.size > 0) {
                this.masteredIn4k = values[0] as YesNo
            }
        } else if (filterPropertyType == FilterField.IS_3D) {
            this.is3d = YesNo.ANY
            if (values != null && values.size > 0) {
                this.is3d = values[0] as YesNo
            }
        } else if (filterPropertyType == FilterField.ASPECT_RATIO) {
            this.aspectRatio.reset()
            if (isUnset) {
                this.aspectRatio.setFlag(true)
            } else if (values != null) {
                this.aspectRatio.setFlag(false)
                for (value in values) {
                    this.aspectRatio.items.add(value as String)
                }
            }
        } else if (filterPropertyType == FilterField.AUDIOTRACK_LANGUAGE) {
            this.audioTrackLanguage.reset()
            if (isUnset) {
                this.audioTrackLanguage.setFlag(true)
            } else if (values != null) {
                this.audioTrackLanguage.setFlag(false)
                for (value in values) {
                    this.audioTrackLanguage.items.add(value as String)
                }
            }
        } else if (filterPropertyType == FilterField.AUDIOFORMAT) {
            this.audioFormat.reset()
            if (isUnset) {
                this.audioFormat.setFlag(true)
            } else if (values != null) {
                this.audioFormat.setFlag(false)
                for (value in values) {
                    this.audioFormat.items.add(value as String)
                }
            }
        } else if (filterPropertyType == FilterField.AUDIOCHANNELS) {
            this.audioChannels.clear()
            if (values != null) {
                for (value in values) {
                    this.audioChannels.add(value as String)
                }
            }
        } else if (filterPropertyType == FilterField.SUBTITLE_LANGUAGE) {
            this.subtitleLanguage.reset()
            if (isUnset) {
                this.subtitleLanguage.setFlag(true)
            } else if (values != null) {
                this.subtitleLanguage.setFlag(false)
                for (value in values) {
                    this.subtitleLanguage.items.add(value as String)
                }
            }
        } else if (filterPropertyType == FilterField.LOANED_OUT) {
            this.loanedOut = YesNo.ANY
            if (values != null && values.size > 0) {
                this.loanedOut = values[0] as YesNo
            }
        } else if (filterPropertyType == FilterField.LENT_DUE) {
            this.lentDue.reset()
            if (values != null && values.size == 2) {
                val date1 = values[0] as Date
                val date2 = values[1] as Date
                this.lentDue.min = date1.time
                this.lentDue.max = date2.time
                this.lentDue.any = false
            }
        } else if (filterPropertyType == FilterField.LENT_TO) {
            this.lentTo.clear()
            if (values != null) {
                for (value in values) {
                    this.lentTo.add(value as String)
                }
            }
        } else if (filterPropertyType == FilterField.PURCHASE_DATE) {
            this.purchaseDate.reset()
            if (isUnset) {
                this.purchaseDate.notSpecified = true
                this.purchaseDate.any = false
            } else if (values != null && values.size == 2) {
                val date1 = values[0] as Date
                val date2 = values[1] as Date
                this.purchaseDate.min = date1.time
                this.purchaseDate.max = date2.time
                this.purchaseDate.any = false
                this.purchaseDate.notSpecified = false
            }
        } else if (filterPropertyType == FilterField.PURCHASE_PLACE) {
            this.purchasePlace.reset()
            if (isUnset) {
                this.purchasePlace.setFlag(true)
            } else if (values != null) {
                this.purchasePlace.setFlag(false)
                for (value in values) {
                    this.purchasePlace.items.add(value as String)
                }
            }
        } else if (filterPropertyType == FilterField.CONDITION) {
            this.condition.reset()
            if (isUnset) {
                this.condition.setFlag(true)
            } else if (values != null) {
                this.condition.setFlag(false)
                for (value in values) {
                    this.condition.items.add(value as String)
                }
            }
        } else if (filterPropertyType == FilterField.LOCATION) {
            this.location.reset()
            if (isUnset) {
                this.location.setFlag(true)
            } else if (values != null) {
                this.location.setFlag(false)
                for (value in values) {
                    this.location.items.add(value as String)
                }
            }
        } else if (filterPropertyType == FilterField.NOTES) {
            this.notes = ""
            // Notes need exactly one String. Two or more values leave notes empty instead of
            // keeping the first.
            if (values != null && values.size == 1) {
                this.notes = values[0] as String
            }
        } else if (filterPropertyType == FilterField.TAGS) {
            this.tags = ""
            if (values != null && values.size == 1) {
                this.tags = values[0] as String
            }
        } else if (filterPropertyType == FilterField.ONLINE) {
            this.online = YesNo.ANY
            if (values != null && values.size > 0) {
                this.online = values[0] as YesNo
            }
        } else if (filterPropertyType == FilterField.PRODUCTION_COMPANIES) {
            this.productionCompanies.reset()
            if (isUnset) {
                this.productionCompanies.setFlag(true)
            } else if (values != null) {
                this.productionCompanies.setFlag(false)
                for (value in values) {
                    this.productionCompanies.items.add(value as String)
                }
            }
        } else if (filterPropertyType == FilterField.SPOKEN_LANGUAGES) {
            this.spokenLanguages.reset()
            if (isUnset) {
                this.spokenLanguages.setFlag(true)
            } else if (values != null) {
                this.spokenLanguages.setFlag(false)
                for (value in values) {
                    this.spokenLanguages.items.add(value as String)
                }
            }
        } else if (filterPropertyType == FilterField.BUDGET) {
            this.budget.reset()
            if (isUnset) {
                this.budget.notSpecified = true
                this.budget.any = false
            } else if (values != null && values.size == 2) {
                // Budget, revenue and countAs expect boxed Long values. An Int here fails the
                // cast, unlike the rating branches, which accept Ints.
                this.budget.min = values[0] as Long
                this.budget.max = values[1] as Long
                this.budget.any = false
                this.budget.notSpecified = false
            }
        } else if (filterPropertyType == FilterField.REVENUE) {
            this.revenue.reset()
            if (isUnset) {
                this.revenue.notSpecified = true
                this.revenue.any = false
            } else if (values != null && values.size == 2) {
                this.revenue.min = values[0] as Long
                this.revenue.max = values[1] as Long
                this.revenue.any = false
                this.revenue.notSpecified = false
            }
        } else if (filterPropertyType == FilterField.COUNT_AS) {
            this.countAs.reset()
            if (isUnset) {
                this.countAs.notSpecified = true
                this.countAs.any = false
            } else if (values != null && values.size == 2) {
                this.countAs.min = values[0] as Long
                this.countAs.max = values[1] as Long
                this.countAs.any = false
                this.countAs.notSpecified = false
            }
        } else if (filterPropertyType == FilterField.HAS_CONNECTED_MOVIE) {
            // ItemCount works like YesNo: the first value is taken and ANY means off.
            this.hasConnectedMovie = ItemCount.ANY
            if (values != null && values.size > 0) {
                this.hasConnectedMovie = values[0] as ItemCount
            }
        }
    }

    /**
     * Reports whether a criterion holds the "Not specified" mark. The when has no else branch, so
     * a new FilterField entry will not compile until it gets a branch here and in isEmptyFor.
     */
    fun isNotSpecified(filterPropertyType: FilterField): Boolean {
        return when (filterPropertyType) {
            // Plain lists, simple ranges, YesNo fields and the metadata fields have no "Not
            // specified" mark, so they always answer false.
            FilterField.ITEM_TYPE -> false
            FilterField.MEDIA_TYPE -> {
                this.mediaTypes.isFlag
            }
            FilterField.DIGITALCOPY -> {
                this.digitalCopy.isFlag
            }
            FilterField.REGIONCODE -> {
                this.regionCode.isFlag
            }
            FilterField.HIGHDYNAMICRANGE -> {
                this.highDynamicRange.isFlag
            }
            FilterField.COVERTYPE -> {
                this.coverType.isFlag
            }
            FilterField.COUNTRY -> false
            FilterField.GENRE -> {
                this.genre.isFlag
            }
            FilterField.CATEGORIES -> {
                this.categories.isFlag
            }
            FilterField.ADDED_DATE -> false
            FilterField.WATCHED -> false
            FilterField.PARENTAL_RATING_FOR_MOVIES -> {
                this.parentalRatingMovies.isFlag
            }
            FilterField.PARENTAL_RATING_FOR_TV_SERIES -> {
                this.parentalRatingTvSeries.isFlag
            }
            FilterField.RATING -> false
            FilterField.PERSONAL_RATING -> {
                this.personalRating.notSpecified
            }
            FilterField.RUNNING_TIME -> {
                this.runningTime.notSpecified
            }
            FilterField.YEAR -> {
                this.year.notSpecified
            }
            FilterField.RELEASE_DATE -> {
                this.releaseDate.notSpecified
            }
            FilterField.STUDIO -> {
                this.studio.isFlag
            }
            FilterField.VIDEO_FORMAT -> {
                this.videoFormat.isFlag
            }
            FilterField.IS_MASTEREDIN4K -> false
            FilterField.IS_3D -> false
            FilterField.ASPECT_RATIO -> {
                this.aspectRatio.isFlag
            }
            FilterField.AUDIOTRACK_LANGUAGE -> {
                this.audioTrackLanguage.isFlag
            }
            FilterField.AUDIOFORMAT -> {
                this.audioFormat.isFlag
            }
            FilterField.AUDIOCHANNELS -> false
            FilterField.SUBTITLE_LANGUAGE -> {
                this.subtitleLanguage.isFlag
            }
            FilterField.LOANED_OUT -> false
            FilterField.LENT_DUE -> false
            FilterField.LENT_TO -> false
            FilterField.PURCHASE_DATE -> {
                this.purchaseDate.notSpecified
            }
            FilterField.PURCHASE_PLACE -> {
                this.purchasePlace.isFlag
            }
            FilterField.CONDITION -> {
                this.condition.isFlag
            }
            FilterField.LOCATION -> {
                this.location.isFlag
            }
            FilterField.NOTES -> false
            FilterField.TAGS -> false
            FilterField.ONLINE -> false
            FilterField.PRODUCTION_COMPANIES -> {
                this.productionCompanies.isFlag
            }
            FilterField.SPOKEN_LANGUAGES -> {
                this.spokenLanguages.isFlag
            }
            FilterField.BUDGET -> {
                this.budget.notSpecified
            }
            FilterField.REVENUE -> {
                this.revenue.notSpecified
            }
            FilterField.COUNT_AS -> {
                this.countAs.notSpecified
            }
            FilterField.HAS_CONNECTED_MOVIE -> false
            FilterField.NAME -> false
            FilterField.PLACEHOLDER -> false
            FilterField.UUID -> false
            FilterField.DATA_CHANGED -> false
            FilterField.UPLOADED -> false
            FilterField.DELETED -> false
            FilterField.IS_AVAILABLE_IN_MENU -> false
            FilterField.UNDEFINED -> false
        }
    }

    /**
     * Copying into a HashSet drops duplicates and the list order.
     */
    fun getItemTypeValues(): Set<String> {
        return HashSet(itemTypes)
    }

    /**
     * A raised flag is written as the single marker "notspecified", and any items are left out.
     * setMediaTypeValues reads the same marker back.
     */
    fun getMediaTypeValues(): Set<String> {
        if (mediaTypes.isFlag) {
            val result = HashSet<String>()
            result.add("notspecified")
            return result
        } else {
            val result = HashSet<String>()
            for (value in mediaTypes.items) {
                // Enum values are written by toString, which gives the constant name unless
                // MediaType2 overrides it; setMediaTypeValues parses them back with valueOf.
                result.add(value.toString())
            }
            return result
        }
    }

    fun getDigitalCopyValues(): Set<String> {
        if (digitalCopy.isFlag) {
            val result = HashSet<String>()
            result.add("notspecified")
            return result
        } else {
            val result = HashSet<String>()
            for (value in digitalCopy.items) {
                result.add(value)
            }
            return result
        }
    }

    fun getRegionCodeValues(): Set<String> {
        if (regionCode.isFlag) {
            val result = HashSet<String>()
            result.add("notspecified")
            return result
        } else {
            val result = HashSet<String>()
            for (value in regionCode.items) {
                result.add(value)
            }
            return result
        }
    }

    fun getHighDynamicRangeValues(): Set<String> {
        if (highDynamicRange.isFlag) {
            val result = HashSet<String>()
            result.add("notspecified")
            return result
        } else {
            val result = HashSet<String>()
            for (value in highDynamicRange.items) {
                result.add(value)
            }
            return result
        }
    }

    fun getCoverTypeValues(): Set<String> {
        if (coverType.isFlag) {
            val result = HashSet<String>()
            result.add("notspecified")
            return result
        } else {
            val result = HashSet<String>()
            for (value in coverType.items) {
                result.add(value)
            }
            return result
        }
    }

    /**
     * Countries have no "Not specified" mark, so an empty list gives an empty set.
     */
    fun getCountriesValues(): Set<String> {
        if (countries.isEmpty()) {
            return HashSet()
        } else {
            val result = HashSet<String>()
            for (value in countries) {
                result.add(value)
            }
            return result
        }
    }

    fun getGenreValues(): Set<String> {
        if (genre.isFlag) {
            val result = HashSet<String>()
            result.add("notspecified")
            return result
        } else {
            val result = HashSet<String>()
            for (value in genre.items) {
                result.add(value)
            }
            return result
        }
    }

    fun getCategoryValues(): Set<String> {
        if (categories.isFlag) {
            val result = HashSet<String>()
            result.add("notspecified")
            return result
        } else {
            val result = HashSet<String>()
            for (value in categories.items) {
                result.add(value)
            }
            return result
        }
    }

    /**
     * Writes the range as "min:max" in epoch milliseconds, and "" when the range is off or either
     * bound is -1, so half-open ranges are not saved by this form. setAddedDateFromString parses
     * the same text.
     */
    fun getAddedDateString(): String {
        if (addedDate.any || addedDate.max == -1L || addedDate.min == -1L) {
            return ""
        } else {
            return addedDate.min.toString() + ":" + addedDate.max
        }
    }

    fun getWatchedValues(): Set<String> {
        if (watched.isEmpty()) {
            return HashSet()
        } else {
            val result = HashSet<String>()
            for (value in watched) {
                result.add(value)
            }
            return result
        }
    }

    fun getParentalRatingMoviesValues(): Set<String> {
        if (parentalRatingMovies.isFlag) {
            val result = HashSet<String>()
            result.add("notspecified")
            return result
        } else {
            val result = HashSet<String>()
            for (value in parentalRatingMovies.items) {
                result.add(value.toString())
            }
            return result
        }
    }

    fun getParentalRatingTvSeriesValues(): Set<String> {
        if (parentalRatingTvSeries.isFlag) {
            val result = HashSet<String>()
            result.add("notspecified")
            return result
        } else {
            val result = HashSet<String>()
            for (value in parentalRatingTvSeries.items) {
                result.add(value.toString())
            }
            return result
        }
    }

    fun getRatingString(): String {
        if (rating.any || rating.max == -1L || rating.min == -1L) {
            return ""
        } else {
            return rating.min.toString() + ":" + rating.max
        }
    }

    /**
     * The empty checks run first. After that, a raised notSpecified writes "notspecified", and
     * otherwise the bounds are written as "min:max", so a range of 3 to 8 is "3:8".
     */
    fun getPersonalRatingString(): String {
        if (personalRating.any || personalRating.max == -1L || personalRating.min == -1L) {
            return ""
        } else if (personalRating.notSpecified) {
            return "notspecified"
        } else {
            return personalRating.min.toString() + ":" + personalRating.max
        }
    }

    fun getRunningTimeString(): String {
        if (runningTime.any || runningTime.max == -1L || runningTime.min == -1L) {
            return ""
        } else if (runningTime.notSpecified) {
            return "notspecified"
        } else {
            return runningTime.min.toString() + ":" + runningTime.max
        }
    }

    fun getYearString(): String {
        if (year.any || year.max == -1L || year.min == -1L) {
            return ""
        } else if (year.notSpecified) {
            return "notspecified"
        } else {
            return year.min.toString() + ":" + year.max
        }
    }

    fun getReleaseDateString(): String {
        if (releaseDate.any || releaseDate.max == -1L || releaseDate.min == -1L) {
            return ""
        } else if (releaseDate.notSpecified) {
            return "notspecified"
        } else {
            return releaseDate.min.toString() + ":" + releaseDate.max
        }
    }

    fun getStudioValues(): Set<String> {
        if (studio.isFlag) {
            val result = HashSet<String>()
            result.add("notspecified")
            return result
        } else {
            val result = HashSet<String>()
            for (value in studio.items) {
                result.add(value)
            }
            return result
        }
    }

    fun getVideoFormatValues(): Set<String> {
        if (videoFormat.isFlag) {
            val result = HashSet<String>()
            result.add("notspecified")
            return result
        } else {
            val result = HashSet<String>()
            for (value in videoFormat.items) {
                // Resolution values are written by toString and parsed by Resolution.valueOf in
                // setVideoFormatValues, so both sides must agree on the constant names.
                result.add(value.toString())
            }
            return result
        }
    }

    fun getAspectRatioValues(): Set<String> {
        if (aspectRatio.isFlag) {
            val result = HashSet<String>()
            result.add("notspecified")
            return result
        } else {
            val result = HashSet<String>()
            for (value in aspectRatio.items) {
                result.add(value)
            }
            return result
        }
    }

    fun getAudioTrackLanguageValues(): Set<String> {
        if (audioTrackLanguage.isFlag) {
            val result = HashSet<String>()
            result.add("notspecified")
            return result
        } else {
            val result = HashSet<String>()
            for (value in audioTrackLanguage.items) {
                result.add(value)
            }
            return result
        }
    }

    fun getSubtitleLanguageValues(): Set<String> {
        if (subtitleLanguage.isFlag) {
            val result = HashSet<String>()
            result.add("notspecified")
            return result
        } else {
            val result = HashSet<String>()
            for (value in subtitleLanguage.items) {
                result.add(value)
            }
            return result
        }
    }

    fun getAudioFormatValues(): Set<String> {
        if (audioFormat.isFlag) {
            val result = HashSet<String>()
            result.add("notspecified")
            return result
        } else {
            val result = HashSet<String>()
            for (value in audioFormat.items) {
                result.add(value)
            }
            return result
        }
    }

    fun getAudioChannelValues(): Set<String> {
        if (audioChannels.isEmpty()) {
            return HashSet()
        } else {
            val result = HashSet<String>()
            for (value in audioChannels) {
                result.add(value)
            }
            return result
        }
    }

    fun getLentDueString(): String {
        if (lentDue.any || lentDue.max == -1L || lentDue.min == -1L) {
            return ""
        } else {
            return lentDue.min.toString() + ":" + lentDue.max
        }
    }

    fun getLentToValues(): Set<String> {
        if (lentTo.isEmpty()) {
            return HashSet()
        } else {
            val result = HashSet<String>()
            for (value in lentTo) {
                result.add(value)
            }
            return result
        }
    }

    fun getPurchaseDateString(): String {
        if (purchaseDate.any || purchaseDate.max == -1L || purchaseDate.min == -1L) {
            return ""
        } else if (purchaseDate.notSpecified) {
            return "notspecified"
        } else {
            return purchaseDate.min.toString() + ":" + purchaseDate.max
        }
    }

    fun getPurchasePlaceValues(): Set<String> {
        if (purchasePlace.isFlag) {
            val result = HashSet<String>()
            result.add("notspecified")
            return result
        } else {
            val result = HashSet<String>()
            for (value in purchasePlace.items) {
                result.add(value)
            }
            return result
        }
    }

    fun getConditionValues(): Set<String> {
        if (condition.isFlag) {
            val result = HashSet<String>()
            result.add("notspecified")
            return result
        } else {
            val result = HashSet<String>()
            for (value in condition.items) {
                result.add(value)
            }
            return result
        }
    }

    fun getLocationValues(): Set<String> {
        if (location.isFlag) {
            val result = HashSet<String>()
            result.add("notspecified")
            return result
        } else {
            val result = HashSet<String>()
            for (value in location.items) {
                result.add(value)
            }
            return result
        }
    }

    fun getProductionCompaniesValues(): Set<String> {
        if (productionCompanies.isFlag) {
            val result = HashSet<String>()
            result.add("notspecified")
            return result
        } else {
            val result = HashSet<String>()
            for (value in productionCompanies.items) {
                result.add(value)
            }
            return result
        }
    }

    fun getSpokenLanguagesValues(): Set<String> {
        if (spokenLanguages.isFlag) {
            val result = HashSet<String>()
            result.add("notspecified")
            return result
        } else {
            val result = HashSet<String>()
            for (value in spokenLanguages.items) {
                result.add(value)
            }
            return result
        }
    }

    fun getBudgetString(): String {
        if (budget.any || budget.max == -1L || budget.min == -1L) {
            return ""
        } else if (budget.notSpecified) {
            return "notspecified"
        } else {
            return budget.min.toString() + ":" + budget.max
        }
    }

    fun getRevenueString(): String {
        if (revenue.any || revenue.max == -1L || revenue.min == -1L) {
            return ""
        } else if (revenue.notSpecified) {
            return "notspecified"
        } else {
            return revenue.min.toString() + ":" + revenue.max
        }
    }

    fun getCountAsString(): String {
        if (countAs.any || countAs.max == -1L || countAs.min == -1L) {
            return ""
        } else if (countAs.notSpecified) {
            return "notspecified"
        } else {
            return countAs.min.toString() + ":" + countAs.max
        }
    }

    /**
     * Replaces the item types with the given set, and null clears them. Set order decides list
     * order, which is the order buildDisplayValue joins them in.
     */
    fun setItemTypes(itemTypes: Set<String>?) {
        this.itemTypes.clear()
        if (itemTypes == null) {
            return
        }
        for (itemType in itemTypes) {
            this.itemTypes.add(itemType)
        }
    }

    /**
     * Only the items are cleared here; the flag is only ever raised, by the "notspecified" marker.
     * Any other string must name a MediaType2 constant.
     */
    fun setMediaTypeValues(values: Set<String>?) {
        mediaTypes.items.clear()
        if (values == null) {
            return
        }
        for (value in values) {
            if (value == "notspecified") {
                mediaTypes.setFlag(true)
            } else {
                // valueOf throws IllegalArgumentException for an unknown name. Nothing here
                // catches it, so a bad stored value aborts the whole call.
                mediaTypes.items.add(MediaType2.valueOf(value))
            }
        }
    }

    /**
     * Restores a flagged list from its stored strings, so the marker set {"notspecified"} raises
     * the flag and {"A", "B"} sets two items. A null set clears the items and leaves the flag as
     * it was.
     */
    fun setDigitalCopyValues(values: Set<String>?) {
        digitalCopy.items.clear()
        if (values == null) {
            return
        }
        // The flag is lowered before the loop, so only a marker in this set can raise it again.
        digitalCopy.setFlag(false)
        for (value in values) {
            if (value == "notspecified") {
                digitalCopy.setFlag(true)
            } else {
                digitalCopy.items.add(value)
            }
        }
    }

    fun setRegionCodeValues(values: Set<String>?) {
        regionCode.items.clear()
        if (values == null) {
            return
        }
        regionCode.setFlag(false)
        for (value in values) {
            if (value == "notspecified") {
                regionCode.setFlag(true)
            } else {
                regionCode.items.add(value)
            }
        }
    }

    fun setHighDynamicRangeValues(values: Set<String>?) {
        highDynamicRange.items.clear()
        if (values == null) {
            return
        }
        highDynamicRange.setFlag(false)
        for (value in values) {
            if (value == "notspecified") {
                highDynamicRange.setFlag(true)
            } else {
                highDynamicRange.items.add(value)
            }
        }
    }

    fun setCoverTypeValues(values: Set<String>?) {
        coverType.items.clear()
        if (values == null) {
            return
        }
        coverType.setFlag(false)
        for (value in values) {
            if (value == "notspecified") {
                coverType.setFlag(true)
            } else {
                coverType.items.add(value)
            }
        }
    }

    fun setCountriesValues(values: Set<String>?) {
        this.countries.clear()
        if (values == null) {
            return
        }
        for (value in values) {
            this.countries.add(value)
        }
    }

    fun setGenreValues(values: Set<String>?) {
        this.genre.items.clear()
        if (values == null) {
            return
        }
        this.genre.setFlag(false)
        for (value in values) {
            if (value == "notspecified") {
                this.genre.setFlag(true)
            } else {
                this.genre.items.add(value)
            }
        }
    }

    fun setCategoryValues(values: Set<String>?) {
        categories.items.clear()
        if (values == null) {
            return
        }
        categories.setFlag(false)
        for (value in values) {
            if (value == "notspecified") {
                categories.setFlag(true)
            } else {
                categories.items.add(value)
            }
        }
    }

    /**
     * Starts from an open range, so an empty or unparseable text leaves the criterion off.
     * Example: "1000:2000" sets min 1000, max 2000 and any false.
     */
    fun setAddedDateFromString(range: String) {
        addedDate.min = -1L
        addedDate.max = -1L
        addedDate.any = true
        if (TextUtils.isEmpty(range)) {
            return
        }
        try {
            // Regex split with limit 0 keeps every part, including a trailing empty one. Parts
            // past the second are ignored, so "1:2:3" reads as 1 to 2.
            val values = Regex(":").split(range, 0).toTypedArray()
            addedDate.min = values[0].toLong()
            addedDate.max = values[1].toLong()
            addedDate.any = false
        } catch (e: Exception) {
            addedDate.min = -1L
            addedDate.max = -1L
            addedDate.any = true
        }
    }

    fun setWatchedValues(values: Set<String>?) {
        watched.clear()
        if (values == null) {
            return
        }
        for (value in values) {
            watched.add(value)
        }
    }

    fun setParentalRatingMoviesValues(values: Set<String>?) {
        parentalRatingMovies.items.clear()
        if (values == null) {
            return
        }
        parentalRatingMovies.setFlag(false)
        for (value in values) {
            if (value == "notspecified") {
                parentalRatingMovies.setFlag(true)
            } else {
                // Codes are parsed with toInt. A non-numeric string other than the marker throws
                // NumberFormatException, which is not caught here.
                parentalRatingMovies.items.add(value.toInt())
            }
        }
    }

    fun setParentalRatingTvSeriesValues(values: Set<String>?) {
        parentalRatingTvSeries.items.clear()
        if (values == null) {
            return
        }
        parentalRatingTvSeries.setFlag(false)
        for (value in values) {
            if (value == "notspecified") {
                parentalRatingTvSeries.setFlag(true)
            } else {
                parentalRatingTvSeries.items.add(value.toInt())
            }
        }
    }

    fun setRatingFromString(range: String) {
        this.rating.min = -1L
        this.rating.max = -1L
        this.rating.any = true
        if (TextUtils.isEmpty(range)) {
            return
        }
        try {
            val values = Regex(":").split(range, 0).toTypedArray()
            this.rating.min = values[0].toLong()
            this.rating.max = values[1].toLong()
            this.rating.any = false
        } catch (e: Exception) {
            this.rating.min = -1L
            this.rating.max = -1L
            this.rating.any = true
        }
    }

    fun setPersonalRatingFromString(range: String) {
        personalRating.min = -1L
        personalRating.max = -1L
        personalRating.any = true
        // notSpecified is raised only by the exact lowercase text "notspecified", before the empty
        // check, so an empty text leaves it false.
        personalRating.notSpecified = range == "notspecified"
        if (TextUtils.isEmpty(range)) {
            return
        }
        // A successful parse lowers notSpecified, so a "min:max" text always yields a plain span.
        try {
            val values = Regex(":").split(range, 0).toTypedArray()
            personalRating.min = values[0].toLong()
            personalRating.max = values[1].toLong()
            personalRating.any = false
            personalRating.notSpecified = false
        } catch (e: Exception) {
            personalRating.min = -1L
            personalRating.max = -1L
            personalRating.any = true
            personalRating.notSpecified = false
        }
    }

    fun setRunningTimeFromString(range: String) {
        runningTime.min = -1L
        runningTime.max = -1L
        runningTime.any = true
        runningTime.notSpecified = range == "notspecified"
        if (TextUtils.isEmpty(range)) {
            return
        }
        try {
            val values = Regex(":").split(range, 0).toTypedArray()
            runningTime.min = values[0].toLong()
            runningTime.max = values[1].toLong()
            runningTime.any = false
            runningTime.notSpecified = false
        } catch (e: Exception) {
            runningTime.min = -1L
            runningTime.max = -1L
            runningTime.any = true
            runningTime.notSpecified = false
        }
    }

    fun setYearFromString(range: String) {
        year.min = -1L
        year.max = -1L
        year.any = true
        year.notSpecified = range == "notspecified"
        if (TextUtils.isEmpty(range)) {
            return
        }
        try {
            val values = Regex(":").split(range, 0).toTypedArray()
            year.min = values[0].toLong()
            year.max = values[1].toLong()
            year.any = false
            year.notSpecified = false
        } catch (e: Exception) {
            year.min = -1L
            year.max = -1L
            year.any = true
            year.notSpecified = false
        }
    }

    fun setReleaseDateFromString(range: String) {
        releaseDate.min = -1L
        releaseDate.max = -1L
        releaseDate.any = true
        releaseDate.notSpecified = range == "notspecified"
        if (TextUtils.isEmpty(range)) {
            return
        }
        try {
            val values = Regex(":").split(range, 0).toTypedArray()
            releaseDate.min = values[0].toLong()
            releaseDate.max = values[1].toLong()
            releaseDate.any = false
            releaseDate.notSpecified = false
        } catch (e: Exception) {
            releaseDate.min = -1L
            releaseDate.max = -1L
            releaseDate.any = true
            releaseDate.notSpecified = false
        }
    }

    fun setStudioValues(values: Set<String>?) {
        studio.items.clear()
        if (values == null) {
            return
        }
        studio.setFlag(false)
        for (value in values) {
            if (value == "notspecified") {
                studio.setFlag(true)
            } else {
                studio.items.add(value)
            }
        }
    }

    fun setVideoFormatValues(values: Set<String>?) {
        videoFormat.items.clear()
        if (values == null) {
            return
        }
        videoFormat.setFlag(false)
        for (value in values) {
            if (value == "notspecified") {
                videoFormat.setFlag(true)
            } else {
                videoFormat.items.add(Resolution.valueOf(value))
            }
        }
    }

    fun setAspectRatioValues(values: Set<String>?) {
        aspectRatio.items.clear()
        if (values == null) {
            return
        }
        aspectRatio.setFlag(false)
        for (value in values) {
            if (value == "notspecified") {
                aspectRatio.setFlag(true)
            } else {
                aspectRatio.items.add(value)
            }
        }
    }

    fun setAudioTrackLanguageValues(values: Set<String>?) {
        audioTrackLanguage.items.clear()
        if (values == null) {
            return
        }
        audioTrackLanguage.setFlag(false)
        for (value in values) {
            if (value == "notspecified") {
                audioTrackLanguage.setFlag(true)
            } else {
                audioTrackLanguage.items.add(value)
            }
        }
    }

    fun setSubtitleLanguageValues(values: Set<String>?) {
        subtitleLanguage.items.clear()
        if (values == null) {
            return
        }
        subtitleLanguage.setFlag(false)
        for (value in values) {
            if (value == "notspecified") {
                subtitleLanguage.setFlag(true)
            } else {
                subtitleLanguage.items.add(value)
            }
        }
    }

    fun setAudioFormatValues(values: Set<String>?) {
        audioFormat.items.clear()
        if (values == null) {
            return
        }
        audioFormat.setFlag(false)
        for (value in values) {
            if (value == "notspecified") {
                audioFormat.setFlag(true)
            } else {
                audioFormat.items.add(value)
            }
        }
    }

    fun setAudioChannelValues(values: Set<String>?) {
        audioChannels.clear()
        if (values == null) {
            return
        }
        for (value in values) {
            audioChannels.add(value)
        }
    }

    fun setLentDueFromString(range: String) {
        lentDue.min = -1L
        lentDue.max = -1L
        lentDue.any = true
        if (TextUtils.isEmpty(range)) {
            return
        }
        try {
            val values = Regex(":").split(range, 0).toTypedArray()
            lentDue.min = values[0].toLong()
            lentDue.max = values[1].toLong()
            lentDue.any = false
        } catch (e: Exception) {
            lentDue.min = -1L
            lentDue.max = -1L
            lentDue.any = true
        }
    }

    fun setLentToValues(values: Set<String>?) {
        lentTo.clear()
        if (values == null) {
            return
        }
        for (value in values) {
            lentTo.add(value)
        }
    }

    fun setPurchaseDateFromString(range: String) {
        purchaseDate.min = -1L
        purchaseDate.max = -1L
        purchaseDate.any = true
        purchaseDate.notSpecified = range == "notspecified"
        if (TextUtils.isEmpty(range)) {
            return
        }
        try {
            val values = Regex(":").split(range, 0).toTypedArray()
            purchaseDate.min = values[0].toLong()
            purchaseDate.max = values[1].toLong()
            purchaseDate.any = false
            purchaseDate.notSpecified = false
        } catch (e: Exception) {
            purchaseDate.min = -1L
            purchaseDate.max = -1L
            purchaseDate.any = true
            purchaseDate.notSpecified = false
        }
    }

    fun setPurchasePlaceValues(values: Set<String>?) {
        purchasePlace.items.clear()
        if (values == null) {
            return
        }
        purchasePlace.setFlag(false)
        for (value in values) {
            if (value == "notspecified") {
                purchasePlace.setFlag(true)
            } else {
                purchasePlace.items.add(value)
            }
        }
    }

    fun setConditionValues(values: Set<String>?) {
        condition.items.clear()
        if (values == null) {
            return
        }
        condition.setFlag(false)
        for (value in values) {
            if (value == "notspecified") {
                condition.setFlag(true)
            } else {
                condition.items.add(value)
            }
        }
    }

    fun setLocationValues(values: Set<String>?) {
        location.items.clear()
        if (values == null) {
            return
        }
        location.setFlag(false)
        for (value in values) {
            if (value == "notspecified") {
                location.setFlag(true)
            } else {
                location.items.add(value)
            }
        }
    }

    fun setProductionCompaniesValues(values: Set<String>?) {
        productionCompanies.items.clear()
        if (values == null) {
            return
        }
        productionCompanies.setFlag(false)
        for (value in values) {
            if (value == "notspecified") {
                productionCompanies.setFlag(true)
            } else {
                productionCompanies.items.add(value)
            }
        }
    }

    fun setSpokenLanguagesValues(values: Set<String>?) {
        spokenLanguages.items.clear()
        if (values == null) {
            return
        }
        spokenLanguages.setFlag(false)
        for (value in values) {
            if (value == "notspecified") {
                spokenLanguages.setFlag(true)
            } else {
                spokenLanguages.items.add(value)
            }
        }
    }

    fun setBudgetFromString(range: String) {
        budget.min = -1L
        budget.max = -1L
        budget.any = true
        budget.notSpecified = range == "notspecified"
        if (TextUtils.isEmpty(range)) {
            return
        }
        try {
            val values = Regex(":").split(range, 0).toTypedArray()
            budget.min = values[0].toLong()
            budget.max = values[1].toLong()
            budget.any = false
            budget.notSpecified = false
        } catch (e: Exception) {
            budget.min = -1L
            budget.max = -1L
            budget.any = true
            budget.notSpecified = false
        }
    }

    fun setRevenueFromString(range: String) {
        revenue.min = -1L
        revenue.max = -1L
        revenue.any = true
        revenue.notSpecified = range == "notspecified"
        if (TextUtils.isEmpty(range)) {
            return
        }
        try {
            val values = Regex(":").split(range, 0).toTypedArray()
            revenue.min = values[0].toLong()
            revenue.max = values[1].toLong()
            revenue.any = false
            revenue.notSpecified = false
        } catch (e: Exception) {
            revenue.min = -1L
            revenue.max = -1L
            revenue.any = true
            revenue.notSpecified = false
        }
    }

    fun setCountAsFromString(range: String) {
        countAs.min = -1L
        countAs.max = -1L
        countAs.any = true
        countAs.notSpecified = range == "notspecified"
        if (TextUtils.isEmpty(range)) {
            return
        }
        try {
            val values = Regex(":").split(range, 0).toTypedArray()
            countAs.min = values[0].toLong()
            countAs.max = values[1].toLong()
            countAs.any = false
            countAs.notSpecified = false
        } catch (e: Exception) {
            countAs.min = -1L
            countAs.max = -1L
            countAs.any = true
            countAs.notSpecified = false
        }
    }

    /**
     * True only when every criterion is off, countAs and hasConnectedMovie included. It relies on
     * each holder's own isEmpty or isUnset.
     */
    fun isEmpty(): Boolean {
        return this.itemTypes.isEmpty() && this.mediaTypes.isEmpty && this.digitalCopy.isEmpty && this.regionCode.isEmpty && this.highDynamicRange.isEmpty && this.coverType.isEmpty && this.countries.isEmpty() && this.genre.isEmpty && this.categories.isEmpty && this.addedDate.isUnset() && this.watched.isEmpty() && this.parentalRatingMovies.isEmpty && this.parentalRatingTvSeries.isEmpty && this.rating.isUnset() && this.personalRating.isUnset() && this.runningTime.isUnset() && this.year.isUnset() && this.releaseDate.isUnset() && this.studio.isEmpty && this.videoFormat.isEmpty && this.masteredIn4k == YesNo.ANY && this.is3d == YesNo.ANY && this.aspectRatio.isEmpty && this.audioTrackLanguage.isEmpty && this.subtitleLanguage.isEmpty && this.audioFormat.isEmpty && this.audioChannels.isEmpty() && this.loanedOut == YesNo.ANY && this.lentDue.isUnset() && this.lentTo.isEmpty() && this.purchaseDate.isUnset() && this.purchasePlace.isEmpty && this.condition.isEmpty && this.location.isEmpty && TextUtils.isEmpty(this.notes) && TextUtils.isEmpty(this.tags) && this.online == YesNo.ANY && this.productionCompanies.isEmpty && this.spokenLanguages.isEmpty && this.budget.isUnset() && this.revenue.isUnset() && this.countAs.isUnset() && this.hasConnectedMovie == ItemCount.ANY
    }

    /**
     * Per-field version of isEmpty. Here a flagged list counts as set even with no items, and a
     * range counts as empty exactly when any is raised, whatever its bounds.
     */
    fun isEmptyFor(filterPropertyType: FilterField): Boolean {
        return when (filterPropertyType) {
            FilterField.ITEM_TYPE -> {
                this.itemTypes.size == 0
            }
            FilterField.MEDIA_TYPE -> {
                // An empty list with a raised flag is not empty: it selects titles without a
                // value.
                this.mediaTypes.items.size == 0 && !this.mediaTypes.isFlag
            }
            FilterField.DIGITALCOPY -> {
                this.digitalCopy.items.size == 0 && !this.digitalCopy.isFlag
            }
            FilterField.REGIONCODE -> {
                this.regionCode.items.size == 0 && !this.regionCode.isFlag
            }
            FilterField.HIGHDYNAMICRANGE -> {
                this.highDynamicRange.items.size == 0 && !this.highDynamicRange.isFlag
            }
            FilterField.COVERTYPE -> {
                this.coverType.items.size == 0 && !this.coverType.isFlag
            }
            FilterField.COUNTRY -> {
                this.countries.size == 0
            }
            FilterField.GENRE -> {
                this.genre.items.size == 0 && !this.genre.isFlag
            }
            FilterField.CATEGORIES -> {
                this.categories.items.size == 0 && !this.categories.isFlag
            }
            FilterField.ADDED_DATE -> {
                // Only any decides this, so a range with any false and both bounds -1 still counts
                // as set.
                this.addedDate.any
            }
            FilterField.WATCHED -> {
                this.watched.size == 0
            }
            FilterField.PARENTAL_RATING_FOR_MOVIES -> {
                this.parentalRatingMovies.items.size == 0 && !this.parentalRatingMovies.isFlag
            }
            FilterField.PARENTAL_RATING_FOR_TV_SERIES -> {
                this.parentalRatingTvSeries.items.size == 0 && !this.parentalRatingTvSeries.isFlag
            }
            FilterField.RATING -> {
                this.rating.any
            }
            FilterField.PERSONAL_RATING -> {
                this.personalRating.any
            }
            FilterField.RUNNING_TIME -> {
                this.runningTime.any
            }
            FilterField.YEAR -> {
                this.year.any
            }
            FilterField.RELEASE_DATE -> {
                this.releaseDate.any
            }
            FilterField.STUDIO -> {
                this.studio.items.size == 0 && !this.studio.isFlag
            }
            FilterField.VIDEO_FORMAT -> {
                this.videoFormat.items.size == 0 && !this.videoFormat.isFlag
            }
            FilterField.IS_MASTEREDIN4K -> {
                this.masteredIn4k == YesNo.ANY
            }
            FilterField.IS_3D -> {
                this.is3d == YesNo.ANY
            }
            FilterField.ASPECT_RATIO -> {
                this.aspectRatio.items.size == 0 && !this.aspectRatio.isFlag
            }
            FilterField.AUDIOTRACK_LANGUAGE -> {
                this.audioTrackLanguage.items.size == 0 && !this.audioTrackLanguage.isFlag
            }
            FilterField.AUDIOFORMAT -> {
                this.audioFormat.items.size == 0 && !this.audioFormat.isFlag
            }
            FilterField.AUDIOCHANNELS -> {
                this.audioChannels.size == 0
            }
            FilterField.SUBTITLE_LANGUAGE -> {
                this.subtitleLanguage.items.size == 0 && !this.subtitleLanguage.isFlag
            }
            FilterField.LOANED_OUT -> {
                this.loanedOut == YesNo.ANY
            }
            FilterField.LENT_DUE -> {
                this.lentDue.any
            }
            FilterField.LENT_TO -> {
                this.lentTo.size == 0
            }
            FilterField.PURCHASE_DATE -> {
                this.purchaseDate.any
            }
            FilterField.PURCHASE_PLACE -> {
                this.purchasePlace.items.size == 0 && !this.purchasePlace.isFlag
            }
            FilterField.CONDITION -> {
                this.condition.items.size == 0 && !this.condition.isFlag
            }
            FilterField.LOCATION -> {
                this.location.items.size == 0 && !this.location.isFlag
            }
            FilterField.NOTES -> {
                TextUtils.isEmpty(this.notes)
            }
            FilterField.TAGS -> {
                TextUtils.isEmpty(this.tags)
            }
            FilterField.ONLINE -> {
                this.online == YesNo.ANY
            }
            FilterField.PRODUCTION_COMPANIES -> {
                this.productionCompanies.items.size == 0 && !this.productionCompanies.isFlag
            }
            FilterField.SPOKEN_LANGUAGES -> {
                this.spokenLanguages.items.size == 0 && !this.spokenLanguages.isFlag
            }
            FilterField.BUDGET -> {
                this.budget.any
            }
            FilterField.REVENUE -> {
                this.revenue.any
            }
            FilterField.COUNT_AS -> {
                this.countAs.any
            }
            FilterField.HAS_CONNECTED_MOVIE -> {
                this.hasConnectedMovie == ItemCount.ANY
            }
            FilterField.NAME -> {
                // NAME and the other metadata entries are not criteria, so they always report
                // empty.
                true
            }
            FilterField.PLACEHOLDER -> {
                true
            }
            FilterField.UUID -> {
                true
            }
            FilterField.DATA_CHANGED -> {
                true
            }
            FilterField.UPLOADED -> {
                true
            }
            FilterField.DELETED -> {
                true
            }
            FilterField.IS_AVAILABLE_IN_MENU -> {
                true
            }
            FilterField.UNDEFINED -> {
                true
            }
        }
    }

    /**
     * Returns the criterion in the shape setValues accepts for the same field: Strings, enum
     * values, Int codes, Date pairs, Int pairs for ratings and years, and Long pairs for budget,
     * revenue and countAs. Ranges that are off or marked "Not specified" give an empty list, so
     * callers check isNotSpecified separately. Fields not listed give an empty list.
     */
    fun getValues(filterField: FilterField): ArrayList<Any> {
        val result = ArrayList<Any>()
        when (filterField) {
            FilterField.ITEM_TYPE -> {
                result.addAll(itemTypes)
            }
            FilterField.MEDIA_TYPE -> {
                result.addAll(mediaTypes.items)
            }
            FilterField.DIGITALCOPY -> {
                result.addAll(digitalCopy.items)
            }
            FilterField.REGIONCODE -> {
                result.addAll(regionCode.items)
            }
            FilterField.HIGHDYNAMICRANGE -> {
                result.addAll(highDynamicRange.items)
            }
            FilterField.COVERTYPE -> {
                result.addAll(coverType.items)
            }
            FilterField.COUNTRY -> {
                result.addAll(countries)
            }
            FilterField.GENRE -> {
                result.addAll(genre.items)
            }
            FilterField.CATEGORIES -> {
                result.addAll(categories.items)
            }
            FilterField.ADDED_DATE -> {
                if (!addedDate.any) {
                    // Milliseconds are turned back into Dates, the type that setValues casts to.
                    result.add(Date(addedDate.min))
                    result.add(Date(addedDate.max))
                }
            }
            FilterField.WATCHED -> {
                result.addAll(watched)
            }
            FilterField.PARENTAL_RATING_FOR_MOVIES -> {
                result.addAll(parentalRatingMovies.items)
            }
            FilterField.PARENTAL_RATING_FOR_TV_SERIES -> {
                result.addAll(parentalRatingTvSeries.items)
            }
            FilterField.RATING -> {
                if (!rating.any) {
                    // toInt truncates to 32 bits. Rating values come in as Ints through setValues,
                    // so that is lossless here.
                    result.add(rating.min.toInt())
                    result.add(rating.max.toInt())
                }
            }
            FilterField.PERSONAL_RATING -> {
                // "Not specified" has no bounds to show, so it yields nothing, just like an off
                // range.
                if (!personalRating.any && !personalRating.notSpecified) {
                    result.add(personalRating.min.toInt())
                    result.add(personalRating.max.toInt())
                }
            }
            FilterField.RUNNING_TIME -> {
                if (!runningTime.any && !runningTime.notSpecified) {
                    result.add(runningTime.min.toInt())
                    result.add(runningTime.max.toInt())
                }
            }
            FilterField.YEAR -> {
                if (!year.any && !year.notSpecified) {
                    result.add(year.min.toInt())
                    result.add(year.max.toInt())
                }
            }
            FilterField.RELEASE_DATE -> {
                if (!releaseDate.any && !releaseDate.notSpecified) {
                    result.add(Date(releaseDate.min))
                    result.add(Date(releaseDate.max))
                }
            }
            FilterField.STUDIO -> {
                // A raised flag hides any items for these lists, while the unguarded lists above
                // return their items regardless of the flag.
                if (!studio.isFlag && studio.items.size > 0) {
                    result.addAll(studio.items)
                }
            }
            FilterField.VIDEO_FORMAT -> {
                result.addAll(videoFormat.items)
            }
            FilterField.IS_MASTEREDIN4K -> {
                if (masteredIn4k != YesNo.ANY) {
                    result.add(masteredIn4k)
                }
            }
            FilterField.IS_3D -> {
                if (is3d != YesNo.ANY) {
                    result.add(is3d)
                }
            }
            FilterField.ASPECT_RATIO -> {
                if (!aspectRatio.isFlag && aspectRatio.items.size > 0) {
                    result.addAll(aspectRatio.items)
                }
            }
            FilterField.AUDIOTRACK_LANGUAGE -> {
                if (!audioTrackLanguage.isFlag && audioTrackLanguage.items.size > 0) {
                    result.addAll(audioTrackLanguage.items)
                }
            }
            FilterField.AUDIOFORMAT -> {
                if (!audioFormat.isFlag && audioFormat.items.size > 0) {
                    result.addAll(audioFormat.items)
                }
            }
            FilterField.AUDIOCHANNELS -> {
                result.addAll(audioChannels)
            }
            FilterField.SUBTITLE_LANGUAGE -> {
                if (!subtitleLanguage.isFlag && subtitleLanguage.items.size > 0) {
                    result.addAll(subtitleLanguage.items)
                }
            }
            FilterField.LOANED_OUT -> {
                if (loanedOut != YesNo.ANY) {
                    result.add(loanedOut)
                }
            }
            FilterField.LENT_DUE -> {
                if (!lentDue.any) {
                    result.add(Date(lentDue.min))
                    result.add(Date(lentDue.max))
                }
            }
            FilterField.LENT_TO -> {
                result.addAll(lentTo)
            }
            FilterField.PURCHASE_DATE -> {
                if (!purchaseDate.any && !purchaseDate.notSpecified) {
                    result.add(Date(purchaseDate.min))
                    result.add(Date(purchaseDate.max))
                }
            }
            FilterField.PURCHASE_PLACE -> {
                if (!purchasePlace.isFlag && purchasePlace.items.size > 0) {
                    result.addAll(purchasePlace.items)
                }
            }
            FilterField.CONDITION -> {
                if (!condition.isFlag && condition.items.size > 0) {
                    result.addAll(condition.items)
                }
            }
            FilterField.LOCATION -> {
                if (!location.isFlag && location.items.size > 0) {
                    result.addAll(location.items)
                }
            }
            FilterField.NOTES -> {
                if (!TextUtils.isEmpty(notes)) {
                    result.add(notes)
                }
            }
            FilterField.TAGS -> {
                if (!TextUtils.isEmpty(tags)) {
                    result.add(tags)
                }
            }
            FilterField.ONLINE -> {
                if (online != YesNo.ANY) {
                    result.add(online)
                }
            }
            FilterField.PRODUCTION_COMPANIES -> {
                if (!productionCompanies.isFlag && productionCompanies.items.size > 0) {
                    result.addAll(productionCompanies.items)
                }
            }
            FilterField.SPOKEN_LANGUAGES -> {
                if (!spokenLanguages.isFlag && spokenLanguages.items.size > 0) {
                    result.addAll(spokenLanguages.items)
                }
            }
            FilterField.BUDGET -> {
                if (!budget.any && !budget.notSpecified) {
                    // These stay Long because setValues casts them back with "as Long".
                    result.add(budget.min)
                    result.add(budget.max)
                }
            }
            FilterField.REVENUE -> {
                if (!revenue.any && !revenue.notSpecified) {
                    result.add(revenue.min)
                    result.add(revenue.max)
                }
            }
            FilterField.COUNT_AS -> {
                if (!countAs.any && !countAs.notSpecified) {
                    result.add(countAs.min)
                    result.add(countAs.max)
                }
            }
            FilterField.HAS_CONNECTED_MOVIE -> {
                if (hasConnectedMovie != ItemCount.ANY) {
                    result.add(hasConnectedMovie)
                }
            }
            else -> {
            }
        }
        // Each call builds a new list, so callers may modify it freely.
        return result
    }

    /**
     * The criteria as an SQL condition on an item table, with its arguments; null when none is
     * set.
     */
    fun sqlCondition(table: String, arguments: MutableList<String?>): String? {
        // Each helper appends its terms here and pushes its arguments immediately, so the order of
        // the terms matches the order of the ? placeholders. A new term must keep its arguments
        // next to it, or every later binding shifts. A term of "0" is false in SQLite and removes
        // every row from the AND.
        val conditions = ArrayList<String>()
        // An empty or NULL _lent_to counts as not lent. Both choices bind no arguments.
        when (loanedOut) {
            YesNo.YES -> conditions.add("IFNULL($table._lent_to, '') <> ''")
            YesNo.NO -> conditions.add("IFNULL($table._lent_to, '') = ''")
            else -> {}
        }
        // Example: year 1990 to 1999 on movie_items gives "movie_items.production_year >= ?" and
        // "movie_items.production_year <= ?" with the arguments "1990" and "1999". The "Not
        // specified" test applies only to tables whose item types hold PRODUCTION_YEAR, and is "0"
        // elsewhere.
        rangeCondition("$table.production_year", year.any, year.notSpecified, year.min, year.max, held(table, "IFNULL($table.production_year, 0) <= 0", app.movies.ItemField.PRODUCTION_YEAR), conditions, arguments)
        discConditions(table, conditions, arguments)
        childTableConditions(table, conditions, arguments)
        rangeConditions(table, conditions, arguments)
        personalConditions(table, conditions, arguments)
        // Returns null rather than "" when no criterion is set, so the caller can leave out the
        // WHERE clause entirely.
        return if (conditions.isEmpty()) null else conditions.joinToString(" AND ")
    }

    /**
     * The disc's own criteria: item type, media type, digital copy, region code, HDR, cover type,
     * video format, 4K, 3D and aspect ratio. Movies and series have only their own type (_type) and
     * movies their own aspect ratio (_aspect_ratio); the other criteria keep none of them.
     */
    private fun discConditions(table: String, conditions: MutableList<String>, arguments: MutableList<String?>) {
        // The table name decides which columns exist. Criteria that only discs have become null
        // columns or children elsewhere, and so add "0".
        val disc = table == "disc_items"
        // Empty strings are split off as the "Not specified" request, and the rest are the type
        // names that are bound as arguments.
        val types = itemTypes.filter { it.isNotEmpty() }
        // a disc's types are its formats; "" (Not specified) is a disc without one
        if (disc) childCondition(table, link("disc_items_types", "disc_item_types", "disc_item_type_id"), "disc_item_types.name", itemTypes.contains(""), types, conditions, arguments)
        else valuesCondition("$table._type", types, itemTypes.contains(""), "IFNULL(%s, '') = ''", conditions, arguments)
        // Media types are matched by their label text, since getLabel gives the value that is
        // compared to media_type.
        valuesCondition("$table.media_type".takeIf { disc }, mediaTypes.items.map { it.getLabel() }, mediaTypes.isFlag, "IFNULL(%s, '') = ''", conditions, arguments)
        childCondition(table, link("disc_items_digital_copies", "digital_copies", "digital_copy_id").takeIf { disc }, "digital_copies.name", digitalCopy.isFlag, digitalCopy.items, conditions, arguments)
        childCondition(table, link("disc_items_region_codes", "region_codes", "region_code_id").takeIf { disc }, "region_codes.name", regionCode.isFlag, regionCode.items, conditions, arguments)
        childCondition(table, link("disc_items_high_dynamic_ranges", "high_dynamic_ranges", "high_dynamic_range_id").takeIf { disc }, "high_dynamic_ranges.name", highDynamicRange.isFlag, highDynamicRange.items, conditions, arguments)
        valuesCondition("$table.cover_type".takeIf { disc }, coverType.items, coverType.isFlag, "IFNULL(%s, '') = ''", conditions, arguments)
        valuesCondition("$table.video_standard".takeIf { disc }, videoFormat.items.map { it.getLabel() }, videoFormat.isFlag, "IFNULL(%s, '') = ''", conditions, arguments)
        // These values are inlined as 1 or 0 rather than bound, so they add no arguments. For
        // non-disc tables a YES or NO choice adds "0".
        if (masteredIn4k != YesNo.ANY) conditions.add(if (disc) "IFNULL($table.mastered_in_4K, 0) = ${if (masteredIn4k == YesNo.YES) 1 else 0}" else "0")
        if (is3d != YesNo.ANY) conditions.add(if (disc) "IFNULL($table.is3D, 0) = ${if (is3d == YesNo.YES) 1 else 0}" else "0")
        // Only disc and movie tables have an aspect ratio column. Series get null, so an active
        // aspect ratio criterion adds "0".
        val ratio = when (table) {
            "disc_items" -> "$table.aspect_ratio"
            "movie_items" -> "$table._aspect_ratio"
            else -> null
        }
        valuesCondition(ratio, aspectRatio.items, aspectRatio.isFlag, "IFNULL(%s, '') = ''", conditions, arguments)
    }

    /** A link table joined to the lookup table whose rows it names. */
    private fun link(link: String, lookup: String, lookupId: String) = "$link JOIN $lookup ON $lookup.rowid = $link.$lookupId"

    /** The criteria held in child tables: country, genre, categories, studio, audio tracks, subtitles, production companies and spoken languages. */
    private fun childTableConditions(table: String, conditions: MutableList<String>, arguments: MutableList<String?>) {
        val disc = table == "disc_items"
        val movie = table == "movie_items"
        // Example: countries ["France", "Japan"] give "IN (?, ?)" and push both names, in list
        // order.
        if (countries.isNotEmpty()) {
            // A disc's release country, a series' original country and a movie's country, as the details show them
            conditions.add("$table.${if (movie) "country_country_id" else "country_id"} IN (SELECT rowid FROM countries WHERE name IN (${countries.joinToString(", ") { "?" }}))")
            arguments.addAll(countries)
        }
        // Genres go through a link table joined to the genres lookup, for every kind of table.
        childCondition(table, link("items_genres", "genres", "genre_id"), "genres.name", genre.isFlag, genre.items, conditions, arguments)
        // Categories are a direct child table matched on its name column.
        childCondition(table, "categories", "name", categories.isFlag, categories.items, conditions, arguments)
        // Studios exist only for discs; a studio criterion on any other table keeps nothing.
        childCondition(table, "studios".takeIf { disc }, "name", studio.isFlag, studio.items, conditions, arguments)
        childCondition(table, "audiotracks".takeIf { disc }, "name", audioTrackLanguage.isFlag, audioTrackLanguage.items, conditions, arguments)
        // A movie holds its own audio format and channels
        if (disc) childCondition(table, "audiotracks", "type", audioFormat.isFlag, audioFormat.items, conditions, arguments)
        else valuesCondition("$table._audio_format".takeIf { movie }, audioFormat.items, audioFormat.isFlag, "IFNULL(%s, '') = ''", conditions, arguments)
        // Audio channels have no "Not specified" mark, so notSpecified is false. For tables other
        // than disc and movie, an active channel criterion gets a null column and adds "0".
        if (disc) childCondition(table, "audiotracks", "channels", false, audioChannels, conditions, arguments)
        else valuesCondition("$table._audio_channels".takeIf { movie }, audioChannels, false, "", conditions, arguments)
        childCondition(table, "subtitles".takeIf { disc }, "name", subtitleLanguage.isFlag, subtitleLanguage.items, conditions, arguments)
        childCondition(table, "production_companies".takeIf { movie }, "name", productionCompanies.isFlag, productionCompanies.items, conditions, arguments)
        childCondition(table, "spoken_languages".takeIf { movie }, "name", spokenLanguages.isFlag, spokenLanguages.items, conditions, arguments)
    }

    /**
     * One criterion whose values the item's rows in child hold in column: the items holding one of
     * the values, or with notSpecified those holding none. A kind of title without the criterion
     * (child null) keeps none.
     */
    private fun childCondition(table: String, child: String?, column: String, notSpecified: Boolean, values: List<String>, conditions: MutableList<String>, arguments: MutableList<String?>) {
        // An off criterion adds nothing and pushes no arguments. This check runs before the null
        // check, so a kind of title without the child is excluded only when the criterion is
        // active.
        if (!notSpecified && values.isEmpty()) return
        // A criterion that this kind of title cannot hold matches none of its titles.
        if (child == null) {
            conditions.add("0")
            return
        }
        // The foreign key name comes from the table name. "disc_items" becomes "disc_item_id",
        // "movie_items" becomes "movie_item_id" and "serie_items" becomes "serie_item_id", so
        // every child table must use that column name.
        val id = table.dropLast(1) + "_id"
        // The IS NOT NULL filter matters for the NOT IN below: one NULL id in the subquery would
        // make NOT IN unknown for every row and match nothing. The text ends after IFNULL so that
        // each use can append its own comparison.
        val rows = "SELECT $id FROM $child WHERE $id IS NOT NULL AND IFNULL($column, '')"
        val parts = ArrayList<String>()
        // "Not specified" means the item has no child row with a non-empty value, which includes
        // items with no child rows at all.
        if (notSpecified) parts.add("$table.rowid NOT IN ($rows <> '')")
        if (values.isNotEmpty()) {
            // Example: genres ["Drama", "War"] on movie_items yield "movie_items.rowid IN (SELECT
            // movie_item_id FROM items_genres JOIN genres ... AND IFNULL(genres.name, '') IN (?,
            // ?))" and push "Drama" and "War".
            parts.add("$table.rowid IN ($rows IN (${values.joinToString(", ") { "?" }}))")
            arguments.addAll(values)
        }
        // The two parts are combined with OR in parentheses, so "Not specified" plus values keeps
        // titles matching either part without disturbing the outer AND.
        conditions.add(parts.joinToString(" OR ", "(", ")"))
    }

    /** The range criteria: added date, rating, personal rating, running time, release date, lent due, purchase date, budget, revenue and count as. */
    private fun rangeConditions(table: String, conditions: MutableList<String>, arguments: MutableList<String?>) {
        // dates are stored in millis and picked as the start of a day: the last day counts whole
        rangeCondition("$table._added_date", addedDate.any, false, addedDate.min, endOfDay(addedDate.max), "", conditions, arguments)
        // both ratings are stored out of 10, as the pickers offer them; a personal rating of 0 or below is none
        rangeCondition("$table.rating", rating.any, false, rating.min, rating.max, "", conditions, arguments)
        // A personal rating of 0 or below, or NULL, counts as "Not specified".
        rangeCondition("$table._rating", personalRating.any, personalRating.notSpecified, personalRating.min, personalRating.max, "IFNULL($table._rating, 0) <= 0", conditions, arguments)
        // minutes; a movie's own running time goes before the catalogue's
        val minutes = "CAST(CASE WHEN $table._running_time > 0 THEN $table._running_time ELSE $table.running_time END AS INTEGER)"
        // The CASE picks _running_time when it is positive and running_time otherwise. Example:
        // _running_time 0 and running_time 110 compare as 110.
        rangeCondition(minutes, runningTime.any, runningTime.notSpecified, runningTime.min, runningTime.max, "IFNULL($minutes, 0) <= 0", conditions, arguments)
        // a disc's release date, or a movie's in the settings' country, kept as its UTC midnight: the picked days are taken in UTC
        val released = "CAST(IFNULL($table.release_date, $table.country_release_date) AS INTEGER)"
        // Adds the zone offset in effect at that instant to the local midnight. In UTC+2, a picked
        // day's local midnight lies 2 hours before that day's UTC midnight, and adding 7,200,000
        // ms lands exactly on it.
        val utc = { time: Long -> if (time == -1L) -1L else time + java.util.TimeZone.getDefault().getOffset(time) }
        // The upper bound becomes the end of the picked day before the UTC shift, so a release
        // stored at that day's UTC midnight still falls inside the range.
        rangeCondition(released, releaseDate.any, releaseDate.notSpecified, utc(releaseDate.min), utc(endOfDay(releaseDate.max)), held(table, "IFNULL($released, 0) IN (0, -1)", app.movies.ItemField.RELEASE_DATE, app.movies.ItemField.COUNTRY_RELEASE_DATE), conditions, arguments)
        // Lent due dates have no "Not specified" mark and are not limited by table.
        rangeCondition("$table._lent_due", lentDue.any, false, lentDue.min, endOfDay(lentDue.max), "", conditions, arguments)
        // A purchase date of 0 or -1 counts as empty. Tables whose item types lack PURCHASE_DATE
        // get "0" for "Not specified".
        rangeCondition("$table._purchase_date", purchaseDate.any, purchaseDate.notSpecified, purchaseDate.min, endOfDay(purchaseDate.max), held(table, "IFNULL($table._purchase_date, 0) IN (0, -1)", app.movies.ItemField.PURCHASE_DATE), conditions, arguments)
        // -1 is an unknown budget or revenue, 0 a known one
        rangeCondition("$table.budget", budget.any, budget.notSpecified, budget.min, budget.max, held(table, "IFNULL($table.budget, -1) < 0", app.movies.ItemField.BUDGET), conditions, arguments)
        // Same rule as budget: only a NULL or negative revenue is "Not specified".
        rangeCondition("$table.revenue", revenue.any, revenue.notSpecified, revenue.min, revenue.max, held(table, "IFNULL($table.revenue, -1) < 0", app.movies.ItemField.REVENUE), conditions, arguments)
        // a disc's own count goes before the catalogue's; both are stored as text, NULL when not set
        val count = "CAST(IFNULL($table._count_as, $table.count_as) AS INTEGER)"
        // IFNULL prefers _count_as whenever it is not NULL, and the result is cast to INTEGER so
        // that text counts compare as numbers.
        rangeCondition(count, countAs.any, countAs.notSpecified, countAs.min, countAs.max, held(table, "IFNULL($count, 0) <= 0", app.movies.ItemField.COUNT_AS), conditions, arguments)
    }

    /**
     * One range on a value (a column, or an expression cast to a number so that the arguments
     * compare as numbers): a bound of -1 is an open end; "Not specified" keeps the
     * titles where the value is empty.
     */
    private fun rangeCondition(value: String, any: Boolean, notSpecified: Boolean, min: Long, max: Long, empty: String, conditions: MutableList<String>, arguments: MutableList<String?>) {
        // "Not specified" adds only the empty test and ignores the bounds, so a range cannot be
        // "Not specified" and bounded at once. Callers pass "" as the empty test only where
        // notSpecified is always false.
        if (notSpecified) {
            conditions.add(empty)
        } else if (!any || min != -1L || max != -1L) {
            if (min != -1L) {
                // Bounds are bound as decimal strings, since the arguments list holds Strings.
                conditions.add("$value >= ?")
                arguments.add(min.toString())
            }
            if (max != -1L) {
                conditions.add("$value <= ?")
                arguments.add(max.toString())
            }
        }
    }

    /** The condition on the table of a kind of title that has one of the fields; none of the other kinds. */
    private fun held(table: String, condition: String, vararg fields: app.movies.ItemField): String =
        if (fields.any { field -> field.itemTypes.any { it.tableName == table } }) condition else "0"

    /** The last millisecond of the day that starts at the time; -1 stays an open end. */
    private fun endOfDay(time: Long): Long {
        // -1 passes through unchanged so that rangeCondition still sees an open end.
        if (time == -1L) return -1L
        // The Calendar uses the device's default zone, so "day" means a local day.
        val calendar = java.util.Calendar.getInstance()
        calendar.timeInMillis = time
        // Adding one calendar day instead of a fixed 86,400,000 ms keeps days that are 23 or 25
        // hours long correct. Subtracting 1 ms gives the last instant of the same day.
        calendar.add(java.util.Calendar.DAY_OF_MONTH, 1)
        return calendar.timeInMillis - 1
    }

    /**
     * The personal criteria: watched, the parental ratings, lent to, purchase place, condition, location, notes, tags, online and
     * connected movie. TV series hold no watched events, loan or purchase data, and only discs hold connected movies.
     */
    private fun personalConditions(table: String, conditions: MutableList<String>, arguments: MutableList<String?>) {
        val disc = table == "disc_items"
        val series = table == "serie_items"
        // Each watched entry becomes one alternative in a parenthesised OR group. Several entries
        // select titles matching any of them.
        if (watched.isNotEmpty()) {
            // events deliberately lacks its closing parenthesis; each branch below closes it,
            // either right away or after an added "name = ?" test. Discs link events by
            // disc_item_id and the other tables by movie_item_id.
            val events = "EXISTS (SELECT 1 FROM watched_events WHERE watched_events.${if (disc) "disc_item_id" else "movie_item_id"} = $table.rowid"
            // For series the lambda never runs, so no arguments are pushed to go with the "0".
            conditions.add(if (series) "0" else watched.joinToString(" OR ", "(", ")") {
                when {
                    it == "Watched" -> "$events)"
                    it == "NotWatched" -> "NOT $events)"
                    // The name after the prefix is bound as an argument while the text is built,
                    // so arguments follow the entry order. Example: "WatchedByGuest" adds "EXISTS
                    // (... AND name = ?)" and pushes "Guest".
                    it.startsWith("WatchedBy") -> "$events AND name = ?)".also { _ -> arguments.add(it.removePrefix("WatchedBy")) }
                    else -> "NOT $events AND name = ?)".also { _ -> arguments.add(it.removePrefix("NotWatchedBy")) }
                }
            })
        }
        // A rating offered once for several numbers that share its label stands for all of them.
        val movieRatings = LocalizedStrings.otherParentalRatingsShared[AppSettings.country]
        val seriesRatings = LocalizedStrings.tvSeriesParentalRatingsShared[AppSettings.country]
        // Movie ratings live in parental_rating on discs and in country_parental_rating on movies,
        // and series have none. NULL or a negative code counts as "Not specified".
        valuesCondition(if (disc) "$table.parental_rating" else if (series) null else "$table.country_parental_rating",
            parentalRatingMovies.items.flatMap { r -> movieRatings?.get(r)?.let { l -> movieRatings.filterValues { it == l }.keys } ?: setOf(r) },
            parentalRatingMovies.isFlag, "IFNULL(%s, -1) < 0", conditions, arguments)
        // On discs the series rating has its own column, while series use country_parental_rating;
        // movies get null, so this criterion excludes them when it is active.
        valuesCondition(if (disc) "$table.serie_parental_rating" else if (series) "$table.country_parental_rating" else null,
            parentalRatingTvSeries.items.flatMap { r -> seriesRatings?.get(r)?.let { l -> seriesRatings.filterValues { it == l }.keys } ?: setOf(r) },
            parentalRatingTvSeries.isFlag, "IFNULL(%s, -1) < 0", conditions, arguments)
        // Loan, purchase and location data exist only on disc and movie rows, so for series every
        // active criterion of this kind adds "0".
        val own = { column: String -> if (series) null else "$table.$column" }
        // Borrower names match exactly, and there is no "Not specified" form for them.
        valuesCondition(own("_lent_to"), lentTo, false, "", conditions, arguments)
        valuesCondition(own("_purchase_place"), purchasePlace.items, purchasePlace.isFlag, "IFNULL(%s, '') = ''", conditions, arguments)
        valuesCondition(own("_condition"), condition.items, condition.isFlag, "IFNULL(%s, '') = ''", conditions, arguments)
        valuesCondition(own("_location"), location.items, location.isFlag, "IFNULL(%s, '') = ''", conditions, arguments)
        // Notes and tags hold the typed text anywhere in them, whatever its case.
        for ((column, text) in listOf("_notes" to notes, "_tags" to tags)) {
            // Empty text means off. Each non-empty text adds one INSTR term and one argument.
            if (text.isNotEmpty()) {
                conditions.add("INSTR(LOWER(IFNULL($table.$column, '')), LOWER(?)) > 0")
                arguments.add(text)
            }
        }
        when (online) {
            // A NULL _online counts as 0, so titles that have never been marked fall under NO.
            YesNo.YES -> conditions.add("IFNULL($table._online, 0) = 1")
            YesNo.NO -> conditions.add("IFNULL($table._online, 0) = 0")
            else -> {}
        }
        // Counts the movies linked to a disc. The term makes sense only for disc rows, so other
        // tables get "0" for any active choice.
        val movies = "(SELECT COUNT(*) FROM disc_item_child_movie_items WHERE disc_item_id = $table.rowid)"
        // ANY adds nothing; ONE, MULTIPLE and NONE compare the count with 1, more than 1 and 0.
        when (hasConnectedMovie) {
            ItemCount.ONE -> conditions.add(if (disc) "$movies = 1" else "0")
            ItemCount.MULTIPLE -> conditions.add(if (disc) "$movies > 1" else "0")
            ItemCount.NONE -> conditions.add(if (disc) "$movies = 0" else "0")
            else -> {}
        }
    }

    /**
     * One column's values, or with notSpecified the column empty (the empty pattern, %s for the column); a kind of title
     * without the column (null) keeps none of its titles.
     */
    private fun valuesCondition(column: String?, values: Collection<Any>, notSpecified: Boolean, empty: String, conditions: MutableList<String>, arguments: MutableList<String?>) {
        // As in childCondition, an off criterion is skipped before the null check.
        if (values.isEmpty() && !notSpecified) return
        // A null column means this kind of title lacks the field, so an active criterion removes
        // all of its titles.
        if (column == null) {
            conditions.add("0")
            return
        }
        val parts = ArrayList<String>()
        // The empty pattern is a format string whose %s receives the column. "IFNULL(%s, '') = ''"
        // on movie_items._location becomes "IFNULL(movie_items._location, '') = ''".
        if (notSpecified) parts.add(empty.format(column))
        if (values.isNotEmpty()) {
            // Values of any type are bound through toString, so enum values bind by their toString
            // text and Int codes bind as digits.
            parts.add("$column IN (${values.joinToString(", ") { "?" }})")
            values.forEach { arguments.add(it.toString()) }
        }
        // With a single part the parentheses are still added, which keeps the term self-contained
        // inside the AND join.
        conditions.add(parts.joinToString(" OR ", "(", ")"))
    }

    /**
     * An explicit name always wins. Without one, reading the display value can build and store it.
     */
    fun getDisplayName(): String {
        return if (TextUtils.isEmpty(name)) getDisplayValue() else name
    }

    companion object {
        /**
         * A new SimpleDateFormat is made on every call. The pattern "M/d/yyyy" writes months and
         * days without leading zeros, uses the device's default time zone and uses US digits
         * whatever the locale.
         */
        private fun formatDate(date: Date): String {
            val sdf = SimpleDateFormat("M/d/yyyy", Locale.US)
            return sdf.format(date)
        }
    }
}
