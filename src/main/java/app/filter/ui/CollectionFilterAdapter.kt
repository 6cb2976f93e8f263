/*
 * Drives the value list for one collection filter property. It turns the field's candidate values,
 * read mostly from ItemDatabase, into a flat list of FilterItem rows and binds each row to one
 * shared list-item layout. rebuildItems runs once from init and lays out the top spacer, the Any
 * row, the value or bound rows, the not-specified row and a closing spacer. getView picks a bind
 * method by row kind, and the click handlers on the rows change selected flags and values in place
 * before calling notifyDataSetChanged. The field's FilterType decides both the layout and how taps
 * behave, and the range handlers and getSelection find bound rows by fixed positions, so the row
 * order built in rebuildItems must be kept.
 */
package app.filter.ui

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.NumberPicker
import android.widget.TextView
import app.database.ItemDatabase
import dk.alvelor.mymovies4forandroidfree.R
import app.filter.FilterField
import app.filter.FilterType
import app.filter.ItemCount
import app.filter.MediaType2
import app.filter.Resolution
import app.filter.YesNo
import app.movies.Country
import app.movies.CoverType
import app.movies.DigitalCopyType
import app.movies.DiscType
import app.movies.HdrType
import app.movies.Language
import app.movies.RegionCodeType
import app.movies.VideoSource
import settings.AppSettings
import app.util.LocalizedStrings
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.AbstractMap
import java.util.Arrays
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

/**
 * The context is held weakly, and get()!! is called on it while building rows and opening dialogs,
 * so the adapter may only be used while that context is alive. selectedValues holds the raw values
 * chosen earlier, or the bounds for range types, and notSpecifiedInitiallySelected preselects the
 * not-specified row. Both are read only by rebuildItems, so changing them later has no effect.
 */
class CollectionFilterAdapter(
    private val contextWeakRef: WeakReference<Context>,
    private val propertyType: FilterField,
    private val selectedValues: ArrayList<Any>?,
    private val notSpecifiedInitiallySelected: Boolean,
    private val changeListener: FilterChangeListener?
) : BaseAdapter() {
    /**
     * Row kinds. getView maps each one to its own bind method, and an UNDEFINED row is returned
     * exactly as it was inflated or recycled.
     */
    enum class ValueType {
        UNDEFINED,
        SPACE,
        ANY_VALUE,
        NOT_SPECIFIED_VALUE,
        VALUE,
        DATE_VALUE,
        NUMBER_VALUE,
        BOTTOM_SPACE,
        NO_BORDER_SPACE
    }

    /**
     * One list row. value holds the raw filter value for value rows and the bound (Date, Int or
     * Long) for date or number rows. It is an empty string for the Any and not-specified rows.
     */
    class FilterItem {
        var type: ValueType = ValueType.UNDEFINED
        /**
         * Chooses the full-width bottom border instead of the short one. rebuildItems sets it on
         * the last value row in the select, date and int range layouts.
         */
        var bottomBorder: Boolean = false
        var value: Any? = null
        /**
         * When not empty, this is shown in place of value's string form on number rows.
         * rebuildItems and the running time picker set it so a bound reads as h:mm instead of raw
         * minutes.
         */
        var summary: String? = null
        var displayText: String = ""
        var selected: Boolean = false
    }

    /**
     * Created by rebuildItems for each FilterType it lays out, and null otherwise, which the ?.
     * uses tolerate.
     */
    private var anyItem: FilterItem? = null
    /**
     * Created only for the *_WITH_NOTSPECIFIED types. Each !! on it elsewhere is guarded by a
     * check for one of those types.
     */
    private var notSpecifiedItem: FilterItem? = null
    /**
     * Position of the start date row. The top space at 0, the Any row at 1 and its separator at 2
     * put the first bound at 3 and the second at 4.
     */
    private val startDateIndex: Int = 3
    private val endDateIndex: Int = 4
    /**
     * Fallback positions, read by getSelection when neither position 3 nor position 4 holds a
     * Date.
     */
    private val defaultStartIndex: Int = 1
    private val defaultEndIndex: Int = 2
    /**
     * The same layout for number bounds: the lower row at 3 and the upper row at 4 when the top
     * space, Any and its separator come first. The default pair at 1 and 2 is the fallback used by
     * collectValuesFor and getSelection.
     */
    private val minValueIndex: Int = 3
    private val maxValueIndex: Int = 4
    private val defaultMinValueIndex: Int = 1
    private val defaultMaxValueIndex: Int = 2
    /**
     * Every row in display order. getCount, getItem and getView index straight into this list, and
     * the handlers mutate its rows.
     */
    private val items: ArrayList<FilterItem> = ArrayList()
    /**
     * Label-to-raw-value pairs from buildEntries, kept in builder order. The range pickers depend
     * on this order: collectValuesFor scans it front to back, and the int range picker takes its
     * outer limits from the first and last entries.
     */
    private var localizedValues: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()

    /**
     * Rows are built eagerly, so the context must be reachable when the adapter is constructed.
     */
    init {
        rebuildItems()
    }

    /**
     * Starts with the undefined video source label, then adds the disc type labels and the
     * distinct non-empty item types from movies and series. A label already present is skipped, so
     * its first occurrence keeps its place. An empty value gets the localized not-specified text
     * as its label, while the empty string stays the raw value used for matching.
     */
    private fun buildItemTypeEntries(): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val uniqueValues: ArrayList<String> = ArrayList()
        uniqueValues.add(VideoSource.UNDEFINED.label)
        for (discType in DiscType.values()) {
            if (discType != DiscType.UNDEFINED && !uniqueValues.contains(discType.label)) {
                uniqueValues.add(discType.label)
            }
        }
        for (value in ItemDatabase.movieItemTypes.first) {
            if (TextUtils.isEmpty(value)) {
                continue
            }
            if (!uniqueValues.contains(value)) {
                uniqueValues.add(value.toString())
            }
        }
        for (value in ItemDatabase.serieItemTypes.first) {
            if (TextUtils.isEmpty(value)) {
                continue
            }
            if (!uniqueValues.contains(value)) {
                uniqueValues.add(value.toString())
            }
        }
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        for (value in uniqueValues) {
            if (TextUtils.isEmpty(value)) {
                entries.add(AbstractMap.SimpleEntry(LocalizedStrings.notSpecified, value))
            } else {
                entries.add(AbstractMap.SimpleEntry(value, value))
            }
        }
        return entries
    }

    /**
     * Two date bounds, start then end, both set to the moment of the call. The purchase, release
     * and added date builders return the same shape.
     */
    private fun buildLentDueEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val lentDateLabel: String = LocalizedStrings.startDate
        entries.add(AbstractMap.SimpleEntry(lentDateLabel, Date()))
        val dueDateLabel: String = LocalizedStrings.endDate
        entries.add(AbstractMap.SimpleEntry(dueDateLabel, Date()))
        return entries
    }

    /**
     * Distinct _lent_to values from disc_items, with movie_items passed in the extra table list.
     * Each name serves as both label and value.
     */
    private fun buildLentToEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val tables: ArrayList<String> = ArrayList()
        tables.add("movie_items")
        val items: ArrayList<String> = ItemDatabase.queryDistinctValues(context, "disc_items", "_lent_to", false, tables)
        for (item in items) {
            entries.add(AbstractMap.SimpleEntry(item, item))
        }
        return entries
    }

    /**
     * Looks up a string resource named after the value with spaces, commas, hyphens, periods and
     * slashes removed; for example, "Dolby Digital 5.1" becomes DolbyDigital51. getIdentifier
     * returns 0 when no such resource exists, and the raw value is then shown unchanged.
     */
    private fun resolveLocalizedString(context: Context, value: String): String {
        // Resource names cannot contain spaces or punctuation
        val sanitized: String = Regex("[ ,\\-./]").replace(value, "")
        val resId: Int = context.resources.getIdentifier(sanitized, "string", context.packageName)
        return if (resId != 0) context.getString(resId) else value
    }

    /**
     * Picks the builder for the field. A field with no branch here gets null, which becomes an
     * empty list, so it ends up with only the fixed rows. NOTES and TAGS get empty lists directly.
     * The cast gives the branch results one common nullable list type.
     */
    private fun buildEntries(context: Context, fieldType: FilterField): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val result: ArrayList<AbstractMap.SimpleEntry<String, Any>>? = when (fieldType) {
            FilterField.ITEM_TYPE -> buildItemTypeEntries()
            FilterField.MEDIA_TYPE -> MediaType2.buildEntries(context, false)
            FilterField.DIGITALCOPY -> buildDigitalCopyEntries(context)
            FilterField.REGIONCODE -> buildRegionCodeEntries(context)
            FilterField.HIGHDYNAMICRANGE -> buildHdrEntries(context)
            FilterField.COVERTYPE -> buildCoverTypeEntries(context)
            FilterField.COUNTRY -> buildCountryEntries(context)
            FilterField.GENRE -> buildGenreEntries(context)
            FilterField.CATEGORIES -> buildCategoryEntries(context)
            FilterField.ADDED_DATE -> buildAddedDateEntries(context)
            FilterField.WATCHED -> buildWatchedEntries(context)
            FilterField.PARENTAL_RATING_FOR_MOVIES -> buildMovieParentalRatingEntries()
            FilterField.PARENTAL_RATING_FOR_TV_SERIES -> buildSeriesParentalRatingEntries()
            FilterField.RATING -> buildRatingEntries(context)
            // Personal rating shares the fixed 0 to 10 bounds of the rating field.
            FilterField.PERSONAL_RATING -> buildRatingEntries(context)
            FilterField.RUNNING_TIME -> buildRunningTimeEntries()
            FilterField.YEAR -> buildYearEntries()
            FilterField.RELEASE_DATE -> buildReleaseDateEntries(context)
            FilterField.STUDIO -> buildStudioEntries(context)
            FilterField.VIDEO_FORMAT -> Resolution.buildEntries(false)
            // The yes/no style fields all reuse YesNo.buildEntries with the same false argument,
            // so they offer identical entries.
            FilterField.IS_MASTEREDIN4K -> YesNo.buildEntries(context, false)
            FilterField.IS_3D -> YesNo.buildEntries(context, false)
            FilterField.ASPECT_RATIO -> buildAspectRatioEntries(context)
            FilterField.AUDIOTRACK_LANGUAGE -> buildAudioTrackEntries(context)
            FilterField.AUDIOFORMAT -> buildAudioFormatEntries(context)
            FilterField.AUDIOCHANNELS -> buildAudioChannelEntries(context)
            FilterField.SUBTITLE_LANGUAGE -> buildSubtitleEntries(context)
            FilterField.LOANED_OUT -> YesNo.buildEntries(context, false)
            FilterField.LENT_DUE -> buildLentDueEntries(context)
            FilterField.LENT_TO -> buildLentToEntries(context)
            FilterField.PURCHASE_DATE -> buildPurchaseDateEntries(context)
            FilterField.PURCHASE_PLACE -> buildPurchasePlaceEntries(context)
            FilterField.CONDITION -> buildConditionEntries(context)
            FilterField.LOCATION -> buildLocationEntries(context)
            FilterField.NOTES -> ArrayList()
            FilterField.TAGS -> ArrayList()
            FilterField.ONLINE -> YesNo.buildEntries(context, false)
            FilterField.PRODUCTION_COMPANIES -> buildProductionCompanyEntries(context)
            FilterField.SPOKEN_LANGUAGES -> buildSpokenLanguageEntries(context)
            FilterField.BUDGET -> buildBudgetEntries()
            FilterField.REVENUE -> buildRevenueEntries()
            FilterField.COUNT_AS -> buildCountAsEntries()
            FilterField.HAS_CONNECTED_MOVIE -> ItemCount.buildEntries(context, false)
            else -> null
        } as ArrayList<AbstractMap.SimpleEntry<String, Any>>?
        return result ?: ArrayList()
    }

    /**
     * Distinct _location values from disc_items, with movie_items in the extra table list. Each
     * value serves as both label and value.
     */
    private fun buildLocationEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val tables: ArrayList<String> = ArrayList()
        tables.add("movie_items")
        val items: ArrayList<String> = ItemDatabase.queryDistinctValues(context, "disc_items", "_location", false, tables)
        for (item in items) {
            entries.add(AbstractMap.SimpleEntry(item, item))
        }
        return entries
    }

    /**
     * Reads the rating table for AppSettings.country, whose keys are numbers and whose values are
     * labels, and turns it into label-to-Int entries. The !! means a country with no table throws
     * here. Labels are then deduplicated keeping the first entry, so two ratings sharing one label
     * show as a single row carrying the first rating's number.
     */
    private fun buildMovieParentalRatingEntries(): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val pairs: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        for ((key, value) in LocalizedStrings.otherParentalRatingsShared.get(AppSettings.country)!!) {
            val pair: AbstractMap.SimpleEntry<String, Any> = AbstractMap.SimpleEntry<String, Any>(value as String, (key as Number).toInt())
            pairs.add(pair)
        }
        val seen: ArrayList<String> = ArrayList()
        val result: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        for (pair in pairs) {
            if (!seen.contains(pair.key)) {
                result.add(pair)
                seen.add(pair.key)
            }
        }
        return result
    }

    /**
     * The same as the movie variant, but it reads the TV series rating table for the current
     * country.
     */
    private fun buildSeriesParentalRatingEntries(): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val pairs: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        for ((key, value) in LocalizedStrings.tvSeriesParentalRatingsShared.get(AppSettings.country)!!) {
            val pair: AbstractMap.SimpleEntry<String, Any> = AbstractMap.SimpleEntry<String, Any>(value as String, (key as Number).toInt())
            pairs.add(pair)
        }
        val seen: ArrayList<String> = ArrayList()
        val result: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        for (pair in pairs) {
            if (!seen.contains(pair.key)) {
                result.add(pair)
                seen.add(pair.key)
            }
        }
        return result
    }

    /**
     * Distinct production company names, each used as both label and value.
     */
    private fun buildProductionCompanyEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val names: ArrayList<String> = ItemDatabase.getDistinctValues(context, "production_companies", "name", false)
        for (name in names) {
            entries.add(AbstractMap.SimpleEntry(name, name))
        }
        return entries
    }

    /**
     * Two purchase date bounds, start then end, both set to the current time.
     */
    private fun buildPurchaseDateEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val fromLabel: String = LocalizedStrings.startDate
        entries.add(AbstractMap.SimpleEntry(fromLabel, Date()))
        val toLabel: String = LocalizedStrings.endDate
        entries.add(AbstractMap.SimpleEntry(toLabel, Date()))
        return entries
    }

    /**
     * Distinct _purchase_place values from disc_items, with movie_items in the extra table list.
     */
    private fun buildPurchasePlaceEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val tables: ArrayList<String> = ArrayList()
        tables.add("movie_items")
        val items: ArrayList<String> = ItemDatabase.queryDistinctValues(context, "disc_items", "_purchase_place", false, tables)
        for (item in items) {
            entries.add(AbstractMap.SimpleEntry(item, item))
        }
        return entries
    }

    /**
     * Two int bounds labelled with the from and to resources: 0 as the lower end and 10 as the
     * upper. These end values also become the int range picker's outer limits, since it reads the
     * first and last entries.
     */
    private fun buildRatingEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        entries.add(AbstractMap.SimpleEntry(context.getString(R.string.from), 0))
        entries.add(AbstractMap.SimpleEntry(context.getString(R.string.to), 10))
        return entries
    }

    /**
     * Pairs each distinct region code with its localized name. It first builds a temporary list of
     * string pairs, then copies them into label-to-code entries in the same order.
     */
    private fun buildRegionCodeEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<ArrayList<String>> = ArrayList()
        val values: ArrayList<String> = ItemDatabase.getRegionCodes(context, false)
        for (value in values) {
            val localizedName: String = RegionCodeType.getLocalizedName(context, value)
            val pair: ArrayList<String> = ArrayList()
            pair.add(localizedName)
            pair.add(value)
            entries.add(pair)
        }
        val items: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        for (entry in entries) {
            items.add(AbstractMap.SimpleEntry(entry[0], entry[1]))
        }
        return items
    }

    /**
     * Two release date bounds, start then end, both set to the current time.
     */
    private fun buildReleaseDateEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val fromLabel: String = LocalizedStrings.startDate
        entries.add(AbstractMap.SimpleEntry(fromLabel, Date()))
        val toLabel: String = LocalizedStrings.endDate
        entries.add(AbstractMap.SimpleEntry(toLabel, Date()))
        return entries
    }

    /**
     * Distinct revenue values, sorted ascending and kept as Long, each labelled by its decimal
     * string. The ascending order is what collectValuesFor relies on when it stops at the upper
     * bound. The plain label lets the picker parse it back with toLong.
     */
    private fun buildRevenueEntries(): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val values: LongArray = ItemDatabase.getDistinctLongValues(arrayOf("movie_items"), "revenue")
        Arrays.sort(values)
        for (value in values) {
            entries.add(AbstractMap.SimpleEntry(value.toString(), value))
        }
        return entries
    }

    /**
     * Merges the distinct running times from the listed tables with the movie items' own column,
     * dropping duplicates. It then sorts them ascending and labels each as hours plus zero-padded
     * minutes.
     */
    private fun buildRunningTimeEntries(): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val db: ItemDatabase = ItemDatabase
        val discRunningTimes: IntArray = db.getDistinctIntColumn(arrayOf("disc_items", "movie_items", "serie_items"), "running_time")
        val movieRunningTimes: IntArray = db.getDistinctIntColumn(arrayOf("movie_items"), "_running_time")
        val allTimes: ArrayList<Int> = ArrayList()
        for (time in discRunningTimes) {
            allTimes.add(time)
        }
        for (time in movieRunningTimes) {
            if (!allTimes.contains(time)) {
                allTimes.add(time)
            }
        }
        allTimes.sort()
        for (minutes in allTimes) {
            // For example, 95 minutes gives hours 1 and mins 35, so the label is 1:35, and 5
            // minutes gives 0:05. Values over a day just grow the hours part, e.g. 1500 gives
            // 25:00.
            val hours: Int = minutes / 60
            val mins: Int = minutes - hours * 60
            val mm: String = String.format("%02d", mins)
            val label: String = hours.toString() + ":" + mm
            entries.add(AbstractMap.SimpleEntry(label, minutes))
        }
        return entries
    }

    /**
     * The label is the language's display name and the value is the stored name. findByName maps
     * the stored name to a Language for the lookup.
     */
    private fun buildSpokenLanguageEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val names: ArrayList<String> = ItemDatabase.getDistinctValues(context, "spoken_languages", "name", false)
        for (name in names) {
            val language: Language = Language.findByName(name)
            entries.add(AbstractMap.SimpleEntry(Language.getDisplayName(context, language), name))
        }
        return entries
    }

    /**
     * Distinct studio names, each used as both label and value.
     */
    private fun buildStudioEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val names: ArrayList<String> = ItemDatabase.getDistinctValues(context, "studios", "name", false)
        for (name in names) {
            entries.add(AbstractMap.SimpleEntry(name, name))
        }
        return entries
    }

    /**
     * Labels go through resolveLocalizedString, while values stay the stored subtitle names so
     * filtering matches the database.
     */
    private fun buildSubtitleEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val names: ArrayList<String> = ItemDatabase.getDistinctValues(context, "subtitles", "name", false)
        for (name in names) {
            val localized: String = resolveLocalizedString(context, name)
            entries.add(AbstractMap.SimpleEntry(localized, name))
        }
        return entries
    }

    /**
     * The fixed NotWatched and Watched values come first, then one pair per distinct watcher name.
     * The raw values join a prefix and the name with no separator, so a name N gives WatchedByN
     * and NotWatchedByN.
     */
    private fun buildWatchedEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        entries.add(AbstractMap.SimpleEntry(context.getString(R.string.not_watched), "NotWatched"))
        entries.add(AbstractMap.SimpleEntry(context.getString(R.string.watched), "Watched"))
        val names: ArrayList<String> = ItemDatabase.getDistinctValues(context, "watched_events", "name", false)
        for (name in names) {
            entries.add(AbstractMap.SimpleEntry(context.getString(R.string.watched_by) + " " + name, "WatchedBy" + name))
            entries.add(AbstractMap.SimpleEntry(context.getString(R.string.not_watched_by) + " " + name, "NotWatchedBy" + name))
        }
        return entries
    }

    /**
     * Distinct production years from disc and movie items, sorted ascending. They are Int values
     * labelled by their digits, so the picker's label can be parsed back with toInt.
     */
    private fun buildYearEntries(): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val years: IntArray = ItemDatabase.getDistinctIntColumn(arrayOf("disc_items", "movie_items"), "production_year")
        Arrays.sort(years)
        for (year in years) {
            entries.add(AbstractMap.SimpleEntry(year.toString(), year))
        }
        return entries
    }

    /**
     * Click handler of the Any row. For the multi select and range types, it resets the rows'
     * selection flags and marks Any. Because getSelection checks Any first for the range types,
     * the stored bounds are then ignored, though their values stay. For single select, it clears
     * every non-Any row, marks Any and tells the listener.
     */
    private fun selectItem(item: FilterItem) {
        val type: FilterType = propertyType.getType()
        if (type == FilterType.ANY_AND_MULTI_SELECT || type == FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED || type == FilterType.ANY_AND_DATE_RANGE || type == FilterType.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED || type == FilterType.ANY_AND_INT_RANGE || type == FilterType.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED || type == FilterType.ANY_AND_INT_VALUES_RANGE || type == FilterType.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
            for (entry in items) {
                if (entry.type == ValueType.ANY_VALUE && entry.type == ValueType.NOT_SPECIFIED_VALUE) {
                    continue
                }
                entry.selected = false
            }
            item.selected = true
        } else if (type == FilterType.ANY_AND_SINGLE_SELECT) {
            for (entry in items) {
                if (entry.type != ValueType.ANY_VALUE) {
                    entry.selected = false
                }
            }
            item.selected = true
            changeListener?.onSelectionChanged()
        }
        // Redraws in every case, including for types this method leaves unchanged.
        notifyDataSetChanged()
    }

    /**
     * Click handler for value, date and number rows. Multi and single select change flags at once,
     * while the range types open a dialog and change the row only when the user confirms. The
     * final notifyDataSetChanged runs right away, before any dialog is answered, and each dialog
     * callback notifies again after storing its value.
     */
    private fun onItemClicked(item: FilterItem) {
        val type: FilterType = propertyType.getType()
        if (type == FilterType.ANY_AND_MULTI_SELECT || type == FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED) {
            // Toggles the tapped value, then scans every row except Any for a selected one. The
            // not-specified row counts in this scan as well.
            item.selected = !item.selected
            var anySelected: Boolean = false
            for (entry in items) {
                if (entry.type == ValueType.ANY_VALUE) {
                    continue
                }
                if (entry.selected) {
                    anySelected = true
                    break
                }
            }
            // A selected value deselects Any and, for the not-specified variant, the not-specified
            // row. When the scan finds nothing selected, Any is selected again.
            if (anySelected) {
                anyItem?.selected = false
                if (type == FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED) {
                    notSpecifiedItem!!.selected = false
                }
            } else {
                anyItem?.selected = true
            }
        } else if (type == FilterType.ANY_AND_SINGLE_SELECT) {
            // Clears every other row, Any included, then selects the tapped one and notifies the
            // listener. Tapping the row that is already selected keeps it selected.
            for (entry in items) {
                if (entry == item) {
                    continue
                }
                entry.selected = false
            }
            item.selected = true
            changeListener?.onSelectionChanged()
        } else if (type == FilterType.ANY_AND_DATE_RANGE || type == FilterType.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED) {
            // The row's current Date seeds the picker. Date.getYear counts from 1900, while
            // getMonth is zero-based like DatePickerDialog's month, so only the year needs
            // adjusting.
            val current: Date = item.value as Date
            val dateDialog: DatePickerDialog = DatePickerDialog(contextWeakRef.get()!!, DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                item.value = GregorianCalendar(year, month, dayOfMonth).time
                item.selected = true
                anyItem?.selected = false
                if (propertyType.getType() == FilterType.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED) {
                    notSpecifiedItem!!.selected = false
                }
                notifyDataSetChanged()
            }, current.year + 1900, current.month, current.date)
            // The title depends on which bound row was tapped, found by its fixed position. A row
            // at neither position gets no title.
            if (items[startDateIndex] == item) {
                dateDialog.setTitle(R.string.start_date)
            } else if (items[endDateIndex] == item) {
                dateDialog.setTitle(R.string.end_date)
            }
            dateDialog.show()
        } else if (type == FilterType.ANY_AND_INT_RANGE || type == FilterType.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED) {
            // The outer limits are the first and last entry values, which are 0 and 10 for the
            // rating builders. The tapped bound is then capped by the other one: with From at 2
            // and To at 7, tapping From allows 0 to 7, and tapping To allows 2 to 10.
            var rangeMin: Int = localizedValues[0].value as Int
            var rangeMax: Int = localizedValues[localizedValues.size - 1].value as Int
            if (items[minValueIndex] == item) {
                rangeMax = items[maxValueIndex].value as Int
            } else if (items[maxValueIndex] == item) {
                rangeMin = items[minValueIndex].value as Int
            }
            val currentVal: Int = item.value as Int
            val picker: NumberPicker = NumberPicker(contextWeakRef.get()!!)
            picker.setMinValue(rangeMin)
            picker.setMaxValue(rangeMax)
            picker.setValue(currentVal)
            // Ratings step by one, running times by ten minutes
            picker.setOnValueChangedListener { picker, oldVal, newVal ->
                if (propertyType == FilterField.RATING) {
                    // The wheel's new value is overwritten with oldVal plus or minus one in the
                    // direction moved. A jump of several places therefore still lands one step
                    // away; for example, moving from 4 to 7 ends at 5.
                    picker.setValue(if (newVal < oldVal) oldVal - 1 else oldVal + 1)
                } else if (propertyType == FilterField.PERSONAL_RATING) {
                    picker.setValue(if (newVal < oldVal) oldVal - 1 else oldVal + 1)
                } else if (propertyType == FilterField.RUNNING_TIME) {
                    picker.setValue(if (newVal < oldVal) oldVal - 10 else oldVal + 10)
                }
            }
            // Only OK stores the picked value; Cancel leaves the row as it was. OK marks the bound
            // row selected and clears Any, so getSelection then returns both bounds.
            AlertDialog.Builder(contextWeakRef.get()!!).setView(picker).setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, which ->
                item.value = picker.value
                item.selected = true
                anyItem!!.selected = false
                if (type == FilterType.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED) {
                    notSpecifiedItem!!.selected = false
                }
                notifyDataSetChanged()
            }).setNegativeButton(R.string.cancel, null).create().show()
        } else if (type == FilterType.ANY_AND_INT_VALUES_RANGE || type == FilterType.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
            // The picker starts on the row's current label: the summary for running time and the
            // value's string form otherwise. It must be found in the list from collectValuesFor
            // for the wheel to land on it.
            var itemLabel: String = if (TextUtils.isEmpty(item.summary)) item.value.toString() else item.summary!!
            // Only the labels this bound may take are offered, given the other bound's current
            // value.
            val values: ArrayList<String> = collectValuesFor(item)
            val labels: Array<String> = values.toTypedArray()
            val picker: NumberPicker = NumberPicker(contextWeakRef.get()!!)
            picker.setMinValue(0)
            // With no labels the maximum stays at 0 rather than going to -1.
            picker.setMaxValue(if (values.size == 0) values.size else values.size - 1)
            picker.setDisplayedValues(labels)
            picker.setValue(values.indexOf(itemLabel))
            // On OK the chosen label is turned back into a raw value by field: parsed as Long for
            // budget, revenue and count-as, and as Int for year. For running time it is looked up
            // by label, because h:mm labels can't be parsed. Fields outside these branches change
            // nothing on OK.
            AlertDialog.Builder(contextWeakRef.get()!!).setView(picker).setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, which ->
                if (propertyType == FilterField.BUDGET || propertyType == FilterField.REVENUE || propertyType == FilterField.COUNT_AS) {
                    item.value = labels[picker.value].toLong()
                    item.selected = true
                    anyItem?.selected = false
                    if (propertyType.getType() == FilterType.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
                        notSpecifiedItem!!.selected = false
                    }
                    notifyDataSetChanged()
                } else if (propertyType == FilterField.YEAR) {
                    item.value = labels[picker.value].toInt()
                    item.selected = true
                    anyItem?.selected = false
                    if (propertyType.getType() == FilterType.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
                        notSpecifiedItem!!.selected = false
                    }
                    notifyDataSetChanged()
                } else if (propertyType == FilterField.RUNNING_TIME) {
                    // Running time also keeps the label as the summary, so the row keeps showing
                    // h:mm instead of minutes.
                    val idx: Int = picker.value
                    val rawValue: Int = findValueForLabel(labels[idx])
                    item.value = rawValue
                    item.summary = labels[idx]
                    item.selected = true
                    anyItem?.selected = false
                    if (propertyType.getType() == FilterType.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
                        notSpecifiedItem!!.selected = false
                    }
                    notifyDataSetChanged()
                }
            }).setNegativeButton(R.string.cancel, null).create().show()
        }
        notifyDataSetChanged()
    }

    /**
     * Binds the Any row: full border, a check mark when selected and no summary. INVISIBLE keeps
     * the icon's space in the layout when it isn't shown. Its tap goes to selectItem rather than
     * onItemClicked.
     */
    private fun bindAnyValueView(view: View, item: FilterItem) {
        view.findViewById<View>(R.id.space).visibility = View.GONE
        view.findViewById<View>(R.id.info_container).visibility = View.VISIBLE
        view.findViewById<View>(R.id.edit_text).visibility = View.GONE
        view.findViewById<View>(R.id.bottom_border).visibility = View.VISIBLE
        view.findViewById<View>(R.id.bottom_short_border).visibility = View.GONE
        if (item.selected) {
            view.findViewById<View>(R.id.checked_icon).visibility = View.VISIBLE
        } else {
            view.findViewById<View>(R.id.checked_icon).visibility = View.INVISIBLE
        }
        view.findViewById<TextView>(R.id.summary).visibility = View.GONE
        val valueTextView: TextView = view.findViewById(R.id.value)
        valueTextView.text = item.displayText
        view.setOnClickListener { selectItem(item) }
    }

    /**
     * Closing spacer used when the list has no value rows: space only, no border. The null
     * listener removes any click handler a recycled view still carries.
     */
    private fun bindBottomSpaceView(view: View) {
        view.findViewById<View>(R.id.space).visibility = View.VISIBLE
        view.findViewById<View>(R.id.info_container).visibility = View.GONE
        view.findViewById<View>(R.id.edit_text).visibility = View.GONE
        view.findViewById<View>(R.id.bottom_border).visibility = View.GONE
        view.findViewById<View>(R.id.bottom_short_border).visibility = View.GONE
        view.setOnClickListener(null)
    }

    /**
     * Date bound row: its label plus the formatted date as the summary, with no check mark since
     * bounds are not toggled. Every visibility is set explicitly because the view may be recycled
     * from a row of another kind.
     */
    private fun bindDateView(view: View, item: FilterItem) {
        view.findViewById<View>(R.id.space).visibility = View.GONE
        view.findViewById<View>(R.id.info_container).visibility = View.VISIBLE
        view.findViewById<View>(R.id.edit_text).visibility = View.GONE
        if (item.bottomBorder) {
            view.findViewById<View>(R.id.bottom_border).visibility = View.VISIBLE
            view.findViewById<View>(R.id.bottom_short_border).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.bottom_border).visibility = View.GONE
            view.findViewById<View>(R.id.bottom_short_border).visibility = View.VISIBLE
        }
        view.findViewById<TextView>(R.id.summary).visibility = View.VISIBLE
        view.findViewById<View>(R.id.checked_icon).visibility = View.GONE
        val valueTextView: TextView = view.findViewById(R.id.value)
        valueTextView.text = item.displayText
        val formattedDate: String = formatDate(item.value as Date)
        view.findViewById<TextView>(R.id.summary).text = formattedDate
        view.setOnClickListener { onItemClicked(item) }
    }

    /**
     * Formats as month/day/year without zero padding, in US form regardless of the device locale.
     * A new formatter is created on every call.
     */
    private fun formatDate(date: Date): String {
        val formatter: SimpleDateFormat = SimpleDateFormat("M/d/yyyy", Locale.US)
        return formatter.format(date)
    }

    /**
     * Sets the same visibilities as bindBottomSpaceView. The two kinds differ only in when
     * rebuildItems adds them: this one follows rows with content.
     */
    private fun bindNoBorderSpaceView(view: View) {
        view.findViewById<View>(R.id.space).visibility = View.VISIBLE
        view.findViewById<View>(R.id.info_container).visibility = View.GONE
        view.findViewById<View>(R.id.edit_text).visibility = View.GONE
        view.findViewById<View>(R.id.bottom_border).visibility = View.GONE
        view.findViewById<View>(R.id.bottom_short_border).visibility = View.GONE
        view.setOnClickListener(null)
    }

    /**
     * Number bound row. The summary shows the summary field when it is set, as for running time
     * labels, and the raw value's string otherwise.
     */
    private fun bindNumberView(view: View, item: FilterItem) {
        view.findViewById<View>(R.id.space).visibility = View.GONE
        view.findViewById<View>(R.id.info_container).visibility = View.VISIBLE
        view.findViewById<View>(R.id.edit_text).visibility = View.GONE
        if (item.bottomBorder) {
            view.findViewById<View>(R.id.bottom_border).visibility = View.VISIBLE
            view.findViewById<View>(R.id.bottom_short_border).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.bottom_border).visibility = View.GONE
            view.findViewById<View>(R.id.bottom_short_border).visibility = View.VISIBLE
        }
        view.findViewById<TextView>(R.id.summary).visibility = View.VISIBLE
        view.findViewById<View>(R.id.checked_icon).visibility = View.GONE
        val valueTextView: TextView = view.findViewById(R.id.value)
        valueTextView.text = item.displayText
        val summary: String = if (TextUtils.isEmpty(item.summary)) item.value.toString() else item.summary!!
        view.findViewById<TextView>(R.id.summary).text = summary
        view.setOnClickListener { onItemClicked(item) }
    }

    /**
     * Disc item ratios come first, then the movie ratios not already among the disc ones. Each
     * ratio serves as both label and value.
     */
    private fun buildAspectRatioEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val dbRatios: ArrayList<String> = ItemDatabase.getDistinctValues(context, "disc_items", "aspect_ratio", false)
        val movieRatios: ArrayList<String> = ItemDatabase.getDistinctValues(context, "movie_items", "_aspect_ratio", false)
        val allRatios: ArrayList<String> = ArrayList()
        for (ratio in dbRatios) {
            entries.add(AbstractMap.SimpleEntry(ratio, ratio))
            allRatios.add(ratio)
        }
        for (ratio in movieRatios) {
            if (!allRatios.contains(ratio)) {
                entries.add(AbstractMap.SimpleEntry(ratio, ratio))
            }
        }
        return entries
    }

    /**
     * Audio track channels come first, then the movie item channels not already among them. Each
     * value serves as both label and value.
     */
    private fun buildAudioChannelEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val dbChannels: ArrayList<String> = ItemDatabase.getDistinctValues(context, "audiotracks", "channels", false)
        val movieChannels: ArrayList<String> = ItemDatabase.getDistinctValues(context, "movie_items", "_audio_channels", false)
        val allChannels: ArrayList<String> = ArrayList()
        for (channel in dbChannels) {
            entries.add(AbstractMap.SimpleEntry(channel, channel))
            allChannels.add(channel)
        }
        for (channel in movieChannels) {
            if (!allChannels.contains(channel)) {
                entries.add(AbstractMap.SimpleEntry(channel, channel))
            }
        }
        return entries
    }

    /**
     * Spacer with a full bottom border. It is used for the top row and as the separator between
     * sections.
     */
    private fun bindSpaceWithBorderView(view: View) {
        view.findViewById<View>(R.id.space).visibility = View.VISIBLE
        view.findViewById<View>(R.id.info_container).visibility = View.GONE
        view.findViewById<View>(R.id.edit_text).visibility = View.GONE
        view.findViewById<View>(R.id.bottom_border).visibility = View.VISIBLE
        view.findViewById<View>(R.id.bottom_short_border).visibility = View.GONE
        view.setOnClickListener(null)
    }

    /**
     * Built like the other merged lists, but the stored value Other gets the localized Other text
     * as its label while keeping Other as the value.
     */
    private fun buildAudioFormatEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val dbFormats: ArrayList<String> = ItemDatabase.getDistinctValues(context, "audiotracks", "type", false)
        val movieFormats: ArrayList<String> = ItemDatabase.getDistinctValues(context, "movie_items", "_audio_format", false)
        val allFormats: ArrayList<String> = ArrayList()
        for (format in dbFormats) {
            if ("Other" == format) {
                entries.add(AbstractMap.SimpleEntry(context.getString(R.string.Other), format))
            } else {
                entries.add(AbstractMap.SimpleEntry(format, format))
            }
            allFormats.add(format)
        }
        for (format in movieFormats) {
            if (!allFormats.contains(format)) {
                if ("Other" == format) {
                    entries.add(AbstractMap.SimpleEntry(context.getString(R.string.Other), format))
                } else {
                    entries.add(AbstractMap.SimpleEntry(format, format))
                }
            }
        }
        return entries
    }

    /**
     * Selectable value row: the border is chosen by bottomBorder, the check mark follows selected,
     * and taps go to onItemClicked.
     */
    private fun bindValueView(view: View, item: FilterItem) {
        view.findViewById<View>(R.id.space).visibility = View.GONE
        view.findViewById<View>(R.id.info_container).visibility = View.VISIBLE
        view.findViewById<View>(R.id.edit_text).visibility = View.GONE
        if (item.bottomBorder) {
            view.findViewById<View>(R.id.bottom_border).visibility = View.VISIBLE
            view.findViewById<View>(R.id.bottom_short_border).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.bottom_border).visibility = View.GONE
            view.findViewById<View>(R.id.bottom_short_border).visibility = View.VISIBLE
        }
        if (item.selected) {
            view.findViewById<View>(R.id.checked_icon).visibility = View.VISIBLE
        } else {
            view.findViewById<View>(R.id.checked_icon).visibility = View.INVISIBLE
        }
        view.findViewById<TextView>(R.id.summary).visibility = View.GONE
        val valueTextView: TextView = view.findViewById(R.id.value)
        valueTextView.text = item.displayText
        view.setOnClickListener { onItemClicked(item) }
    }

    /**
     * Labels go through resolveLocalizedString, while values stay the stored audio track names.
     */
    private fun buildAudioTrackEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val names: ArrayList<String> = ItemDatabase.getDistinctValues(context, "audiotracks", "name", false)
        for (name in names) {
            val localized: String = resolveLocalizedString(context, name)
            entries.add(AbstractMap.SimpleEntry(localized, name))
        }
        return entries
    }

    /**
     * The same as the revenue builder, but for the budget column. Values are sorted ascending as
     * Long so the picker can parse labels back with toLong.
     */
    private fun buildBudgetEntries(): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val values: LongArray = ItemDatabase.getDistinctLongValues(arrayOf("movie_items"), "budget")
        Arrays.sort(values)
        for (value in values) {
            entries.add(AbstractMap.SimpleEntry(value.toString(), value))
        }
        return entries
    }

    /**
     * Laid out like the Any row, but its tap goes to onNotSpecifiedSelected.
     */
    private fun bindNotSpecifiedView(view: View, item: FilterItem) {
        view.findViewById<View>(R.id.space).visibility = View.GONE
        view.findViewById<View>(R.id.info_container).visibility = View.VISIBLE
        view.findViewById<View>(R.id.edit_text).visibility = View.GONE
        view.findViewById<View>(R.id.bottom_border).visibility = View.VISIBLE
        view.findViewById<View>(R.id.bottom_short_border).visibility = View.GONE
        if (item.selected) {
            view.findViewById<View>(R.id.checked_icon).visibility = View.VISIBLE
        } else {
            view.findViewById<View>(R.id.checked_icon).visibility = View.INVISIBLE
        }
        view.findViewById<TextView>(R.id.summary).visibility = View.GONE
        val valueTextView: TextView = view.findViewById(R.id.value)
        valueTextView.text = item.displayText
        view.setOnClickListener { onNotSpecifiedSelected(item) }
    }

    /**
     * Distinct category names, each used as both label and value.
     */
    private fun buildCategoryEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val names: ArrayList<String> = ItemDatabase.getDistinctValues(context, "categories", "name", false)
        for (name in names) {
            entries.add(AbstractMap.SimpleEntry(name, name))
        }
        return entries
    }

    /**
     * Distinct _condition values from disc_items, with movie_items in the extra table list.
     */
    private fun buildConditionEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val tables: ArrayList<String> = ArrayList()
        tables.add("movie_items")
        val items: ArrayList<String> = ItemDatabase.queryDistinctValues(context, "disc_items", "_condition", false, tables)
        for (item in items) {
            entries.add(AbstractMap.SimpleEntry(item, item))
        }
        return entries
    }

    /**
     * Keeps the order from Country.listSorted. The label comes from the country's name resource
     * and the value is its displayName.
     */
    private fun buildCountryEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        for (country in Country.listSorted(context)) {
            entries.add(AbstractMap.SimpleEntry(context.getString(country.nameResId), country.displayName))
        }
        return entries
    }

    /**
     * Reads both count-as columns of disc items, joins them, sorts the result and removes
     * duplicates; for example, [1, 2] and [2, 3] give 1, 2, 3. Values stay Long, matching the
     * picker's toLong parse.
     */
    private fun buildCountAsEntries(): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val db: ItemDatabase = ItemDatabase
        val countAsValues: LongArray = db.getDistinctLongValues(arrayOf("disc_items"), "count_as")
        val countingAsValues: LongArray = db.getDistinctLongValues(arrayOf("disc_items"), "_count_as")
        val combined: LongArray = countAsValues.plus(countingAsValues)
        Arrays.sort(combined)
        val distinct: List<Long> = combined.distinct()
        for (value in distinct) {
            entries.add(AbstractMap.SimpleEntry(value.toString(), value))
        }
        return entries
    }

    /**
     * Pairs each distinct cover type with its localized name, going through a temporary list of
     * string pairs first.
     */
    private fun buildCoverTypeEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<ArrayList<String>> = ArrayList()
        val items: ArrayList<String> = ItemDatabase.getDistinctValues(context, "disc_items", "cover_type", false)
        for (item in items) {
            val localized: String = CoverType.getLocalizedName(context, item)
            val pair: ArrayList<String> = ArrayList()
            pair.add(localized)
            pair.add(item)
            entries.add(pair)
        }
        val result: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        for (pair in entries) {
            result.add(AbstractMap.SimpleEntry(pair[0], pair[1]))
        }
        return result
    }

    /**
     * Pairs each digital copy name with its localized name, going through a temporary list of
     * string pairs first.
     */
    private fun buildDigitalCopyEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<ArrayList<String>> = ArrayList()
        val items: ArrayList<String> = ItemDatabase.getDigitalCopyNames(context, false)
        for (item in items) {
            val localized: String = DigitalCopyType.getLocalizedName(context, item)
            val pair: ArrayList<String> = ArrayList()
            pair.add(localized)
            pair.add(item)
            entries.add(pair)
        }
        val result: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        for (pair in entries) {
            result.add(AbstractMap.SimpleEntry(pair[0], pair[1]))
        }
        return result
    }

    /**
     * Lists the labels the tapped bound may take, given the other bound. For the lower row it
     * takes entries from the start until a value exceeds the upper bound. For the upper row it
     * skips entries until one equals the lower bound and takes the rest. With years 1990, 1995,
     * 2000, 2005, lower 1995 and upper 2000, the lower row gets 1990 to 2000 and the upper row
     * 1995 to 2005.
     */
    private fun collectValuesFor(target: FilterItem): ArrayList<String> {
        // The range rows normally follow the top space, the "Any" row and a separator
        var minIdx: Int = minValueIndex
        var maxIdx: Int = maxValueIndex
        // Falls back to positions 1 and 2 when the target sits at neither of the usual positions.
        if (items[minIdx] != target && items[maxIdx] != target) {
            minIdx = defaultMinValueIndex
            maxIdx = defaultMaxValueIndex
        }
        if (items[minIdx] == target) {
            val maxValue: Any? = items[maxIdx].value
            // Long or Int comparison is chosen by the other bound's current type, which has to
            // match the type of the entry values.
            val isLong: Boolean = maxValue is Long
            val labels: ArrayList<String> = ArrayList()
            for (entry in localizedValues) {
                val label: String = entry.key
                val value: Any? = entry.value
                if (isLong) {
                    if (value as Long > maxValue as Long) {
                        break
                    }
                } else {
                    if (value as Int > maxValue as Int) {
                        break
                    }
                }
                labels.add(label)
            }
            return labels
        } else if (items[maxIdx] == target) {
            val minValue: Any? = items[minIdx].value
            val isLong: Boolean = minValue is Long
            val labels: ArrayList<String> = ArrayList()
            var lastLabel: String = ""
            var started: Boolean = false
            for (entry in localizedValues) {
                val label: String = entry.key
                lastLabel = label
                val value: Any? = entry.value
                if (!started) {
                    if (isLong) {
                        if (value as Long != minValue as Long) {
                            continue
                        }
                    } else {
                        if (value as Int != minValue as Int) {
                            continue
                        }
                    }
                    started = true
                }
                labels.add(label)
            }
            // If the lower bound matches no entry, only the last label is offered.
            if (labels.size == 0) {
                labels.add(lastLabel)
            }
            return labels
        }
        // A target at neither pair of positions gets an empty list.
        return ArrayList()
    }

    /**
     * The second element of each pair becomes the label and the first becomes the raw value.
     */
    private fun buildGenreEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val genres: ArrayList<Pair<String, String>> = ItemDatabase.getLocalizedGenres(context, false, true)
        for ((fst, snd) in genres) {
            entries.add(AbstractMap.SimpleEntry(snd, fst))
        }
        return entries
    }

    /**
     * Each stored HDR name is labelled by HdrType.localizeName and kept as the value.
     */
    private fun buildHdrEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val items: ArrayList<String> = ItemDatabase.getHighDynamicRanges(context, false)
        for (item in items) {
            val localized: String = HdrType.localizeName(context, item)
            entries.add(AbstractMap.SimpleEntry(localized, item))
        }
        return entries
    }

    /**
     * Returns the label of the first entry with this value, or the value's string form when none
     * matches.
     */
    private fun labelForValue(value: Any): String {
        for (entry in localizedValues) {
            // Matching by string form lets an Int and a Long with the same digits match, for
            // example 120 and 120L.
            if (entry.value.toString() == value.toString()) {
                return entry.key
            }
        }
        return value.toString()
    }

    /**
     * The reverse of labelForValue for Int-valued entries: it returns the value of the first entry
     * whose label equals the given one, or 0 when none does. It serves running time, whose labels
     * can't be parsed back.
     */
    private fun findValueForLabel(label: String): Int {
        for (entry in localizedValues) {
            val key: String = entry.key
            val value: Any? = entry.value
            if (label == key) {
                return value as Int
            }
        }
        return 0
    }

    /**
     * Reads the rows into a FilterSelection. For range types, a selected Any or not-specified row
     * returns just that flag; otherwise values gets exactly two bounds, lower then upper. For
     * select types, values gets the chosen raw values.
     */
    fun getSelection(): FilterSelection {
        val selection: FilterSelection = FilterSelection()
        val type: FilterType = propertyType.getType()
        if (type == FilterType.ANY_AND_MULTI_SELECT || type == FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED) {
            // Because the Any row comes before every value row, a selected Any ends the scan with
            // no values. The not-specified row comes after the values, so values selected ahead of
            // it are kept.
            for (item in items) {
                if (item.selected) {
                    if (item.type == ValueType.ANY_VALUE) {
                        selection.anySelected = true
                        break
                    } else if (item.type == ValueType.NOT_SPECIFIED_VALUE) {
                        selection.notSpecifiedSelected = true
                        break
                    } else {
                        selection.values.add(item.value!!)
                    }
                }
            }
        } else if (type == FilterType.ANY_AND_SINGLE_SELECT) {
            // Single select uses the same scan. The row order again makes a selected Any stop it
            // before any value is read.
            for (item in items) {
                if (item.selected) {
                    if (item.type == ValueType.ANY_VALUE) {
                        selection.anySelected = true
                        break
                    } else if (item.type == ValueType.NOT_SPECIFIED_VALUE) {
                        selection.notSpecifiedSelected = true
                        break
                    } else {
                        selection.values.add(item.value!!)
                    }
                }
            }
        } else if (type == FilterType.ANY_AND_DATE_RANGE || type == FilterType.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED) {
            // A selected Any, and then a selected not-specified row, win over the stored dates.
            if (anyItem != null && anyItem!!.selected) {
                selection.anySelected = true
                return selection
            }
            if (notSpecifiedItem != null && notSpecifiedItem!!.selected) {
                selection.notSpecifiedSelected = true
                return selection
            }
            var min: Any? = items[startDateIndex].value
            var max: Any? = items[endDateIndex].value
            // Positions 3 and 4 are used when at least one of them holds a Date; otherwise the
            // pair at 1 and 2 is read.
            if (min !is Date && max !is Date) {
                min = items[defaultStartIndex].value
                max = items[defaultEndIndex].value
            }
            val minDate: Date = min as Date
            val maxDate: Date = max as Date
            // Compare whole days only
            minDate.hours = 0
            minDate.minutes = 0
            minDate.seconds = 0
            maxDate.hours = 0
            maxDate.minutes = 0
            maxDate.seconds = 0
            selection.values.add(minDate)
            selection.values.add(maxDate)
        } else if (type == FilterType.ANY_AND_INT_RANGE || type == FilterType.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED) {
            if (anyItem != null && anyItem!!.selected) {
                selection.anySelected = true
                return selection
            }
            if (notSpecifiedItem != null && notSpecifiedItem!!.selected) {
                selection.notSpecifiedSelected = true
                return selection
            }
            // Int range bounds are read from positions 3 and 4, with no fallback pair.
            val minVal: Int = items[minValueIndex].value as Int
            val maxVal: Int = items[maxValueIndex].value as Int
            selection.values.add(minVal)
            selection.values.add(maxVal)
        } else if (type == FilterType.ANY_AND_INT_VALUES_RANGE || type == FilterType.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
            if (anyItem != null && anyItem!!.selected) {
                selection.anySelected = true
                return selection
            }
            if (notSpecifiedItem != null && notSpecifiedItem!!.selected) {
                selection.notSpecifiedSelected = true
                return selection
            }
            var minVal: Any? = items[minValueIndex].value
            var maxVal: Any? = items[maxValueIndex].value
            // If either bound is null, the pair at positions 1 and 2 is used instead.
            if (minVal == null || maxVal == null) {
                minVal = items[defaultMinValueIndex].value
                maxVal = items[defaultMaxValueIndex].value
            }
            selection.values.add(minVal!!)
            selection.values.add(maxVal!!)
        }
        return selection
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Recycles convertView when one is given. Every row uses the same layout, so any view fits any
     * row, and the bind methods reset what differs. Inflating with a null root means the layout's
     * root parameters are not resolved against the parent.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View? = convertView
        if (view == null) {
            // parent!! requires a parent whenever a new view has to be inflated.
            val inflater: LayoutInflater = parent!!.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.collection_filter_property_value_list_item, null)
        }
        val item: FilterItem = items[position]
        val v: View = view!!
        when (item.type) {
            ValueType.SPACE -> bindSpaceWithBorderView(v)
            ValueType.ANY_VALUE -> bindAnyValueView(v, item)
            ValueType.NOT_SPECIFIED_VALUE -> bindNotSpecifiedView(v, item)
            ValueType.VALUE -> bindValueView(v, item)
            ValueType.DATE_VALUE -> bindDateView(v, item)
            ValueType.NUMBER_VALUE -> bindNumberView(v, item)
            ValueType.BOTTOM_SPACE -> bindBottomSpaceView(v)
            ValueType.NO_BORDER_SPACE -> bindNoBorderSpaceView(v)
            // UNDEFINED rows are returned as inflated or recycled, with no binding.
            ValueType.UNDEFINED -> {}
        }
        return v
    }

    /**
     * Two added-date bounds, start then end, both set to the current time.
     */
    private fun buildAddedDateEntries(context: Context): ArrayList<AbstractMap.SimpleEntry<String, Any>> {
        val entries: ArrayList<AbstractMap.SimpleEntry<String, Any>> = ArrayList()
        val fromLabel: String = LocalizedStrings.startDate
        entries.add(AbstractMap.SimpleEntry(fromLabel, Date()))
        val toLabel: String = LocalizedStrings.endDate
        entries.add(AbstractMap.SimpleEntry(toLabel, Date()))
        return entries
    }

    /**
     * Handles taps on the not-specified row for the *_WITH_NOTSPECIFIED types: it resets the rows'
     * selection flags and marks this row, so getSelection then reports notSpecifiedSelected. For
     * other types it only redraws.
     */
    private fun onNotSpecifiedSelected(item: FilterItem) {
        val type: FilterType = propertyType.getType()
        if (type == FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED || type == FilterType.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED || type == FilterType.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED || type == FilterType.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
            for (entry in items) {
                if (entry.type == ValueType.ANY_VALUE && entry.type == ValueType.NOT_SPECIFIED_VALUE) {
                    continue
                }
                entry.selected = false
            }
            item.selected = true
        }
        notifyDataSetChanged()
    }

    /**
     * Rebuilds items from scratch in this order: a bordered top space, then the Any row and a
     * separator, then the section for the type, then (for *_WITH_NOTSPECIFIED types) a separator
     * and the not-specified row, and finally a closing spacer. The range handlers find bounds by
     * position, so adding a row ahead of them shifts the bound rows away from positions 3 and 4.
     */
    private fun rebuildItems() {
        val type: FilterType = propertyType.getType()
        localizedValues = buildEntries(contextWeakRef.get()!!, propertyType)
        items.clear()
        val topSpace: FilterItem = FilterItem()
        topSpace.type = ValueType.SPACE
        items.add(topSpace)
        var hasContent: Boolean = false
        var anySpace: FilterItem? = null
        if (type == FilterType.ANY_AND_MULTI_SELECT || type == FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED || type == FilterType.ANY_AND_SINGLE_SELECT || type == FilterType.ANY_AND_DATE_RANGE || type == FilterType.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED || type == FilterType.ANY_AND_INT_RANGE || type == FilterType.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED || type == FilterType.ANY_AND_INT_VALUES_RANGE || type == FilterType.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
            anyItem = FilterItem()
            anyItem!!.type = ValueType.ANY_VALUE
            // Any starts selected only when nothing was chosen before and not-specified is not
            // preselected.
            anyItem!!.selected = (selectedValues == null || selectedValues.size == 0) && !notSpecifiedInitiallySelected
            // Falls back to LocalizedStrings when the context is no longer reachable.
            anyItem!!.displayText = contextWeakRef.get()?.getString(R.string.any) ?: LocalizedStrings.any
            anyItem!!.value = ""
            items.add(anyItem!!)
            // The separator is added when there are entries, and also for the int range type with
            // not-specified even when there are none. If the list ends up without content, it is
            // removed again further down.
            if (localizedValues.size > 0 || type == FilterType.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED) {
                anySpace = FilterItem()
                anySpace.type = ValueType.SPACE
                items.add(anySpace)
            }
        }
        if (type == FilterType.ANY_AND_MULTI_SELECT || type == FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED || type == FilterType.ANY_AND_SINGLE_SELECT) {
            for (i in localizedValues.indices) {
                val item: FilterItem = FilterItem()
                item.type = ValueType.VALUE
                item.displayText = localizedValues[i].key
                item.value = localizedValues[i].value
                // A value row starts selected when its raw value is in selectedValues, compared
                // with equals.
                item.selected = if (selectedValues != null) selectedValues.contains(localizedValues[i].value) else false
                items.add(item)
                // Only the last value row gets the full-width border.
                if (i == localizedValues.size - 1) {
                    item.bottomBorder = true
                }
            }
            hasContent = localizedValues.size > 0
        } else if (type == FilterType.ANY_AND_DATE_RANGE || type == FilterType.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED) {
            for (i in localizedValues.indices) {
                // While Any is selected, the bound rows show the current date rather than earlier
                // choices.
                if (anyItem!!.selected) {
                    val item: FilterItem = FilterItem()
                    item.type = ValueType.DATE_VALUE
                    item.displayText = localizedValues[i].key
                    item.value = Date()
                    items.add(item)
                    hasContent = true
                    continue
                } else {
                    // A zero timestamp marks a bound that is not offered
                    if ((localizedValues[i].value as Date).time == 0L) {
                        continue
                    }
                    var dateValue: Date = localizedValues[i].value as Date
                    // Earlier bounds are taken by index: selectedValues[0] replaces the first date
                    // and selectedValues[1] the second, when they exist.
                    if (selectedValues != null && selectedValues.size > i) {
                        dateValue = selectedValues[i] as Date
                    }
                    val item: FilterItem = FilterItem()
                    item.type = ValueType.DATE_VALUE
                    item.displayText = localizedValues[i].key
                    item.value = dateValue
                    items.add(item)
                    if (i == localizedValues.size - 1) {
                        item.bottomBorder = true
                    }
                    hasContent = true
                }
            }
        } else if (type == FilterType.ANY_AND_INT_RANGE || type == FilterType.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED) {
            for (i in localizedValues.indices) {
                val item: FilterItem = FilterItem()
                item.type = ValueType.NUMBER_VALUE
                item.displayText = localizedValues[i].key
                item.value = localizedValues[i].value
                items.add(item)
                if (i == localizedValues.size - 1) {
                    item.bottomBorder = true
                }
            }
            hasContent = localizedValues.size > 0
        } else if (type == FilterType.ANY_AND_INT_VALUES_RANGE || type == FilterType.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
            if (localizedValues.size != 0) {
                hasContent = true
                // The From and To rows start at the earlier bounds (the first and last of
                // selectedValues), or else at the first and last entries, covering the whole
                // range. For example, years 1990 to 2005 with nothing chosen give From 1990 and To
                // 2005.
                var lowerValue: Any? = if (selectedValues != null && selectedValues.size != 0) selectedValues[0] else localizedValues[0].value
                var upperValue: Any? = if (selectedValues != null && selectedValues.size != 0) selectedValues[selectedValues.size - 1] else localizedValues[localizedValues.size - 1].value
                // Summaries are labels looked up for the earlier bounds. They are stored only for
                // running time, so those rows show h:mm.
                val lowerSummary: String = if (selectedValues != null && selectedValues.size != 0) labelForValue(selectedValues[0]) else localizedValues[0].key
                val upperSummary: String = if (selectedValues != null && selectedValues.size != 0) labelForValue(selectedValues[selectedValues.size - 1]) else localizedValues[localizedValues.size - 1].key
                var fromItem: FilterItem = FilterItem()
                fromItem.type = ValueType.NUMBER_VALUE
                fromItem.displayText = contextWeakRef.get()?.getString(R.string.from) ?: LocalizedStrings.fromLabel
                fromItem.value = lowerValue
                if (propertyType == FilterField.RUNNING_TIME) {
                    fromItem.summary = lowerSummary
                }
                items.add(fromItem)
                var toItem: FilterItem = FilterItem()
                toItem.type = ValueType.NUMBER_VALUE
                toItem.displayText = contextWeakRef.get()?.getString(R.string.to) ?: LocalizedStrings.toLabel
                toItem.value = upperValue
                if (propertyType == FilterField.RUNNING_TIME) {
                    toItem.summary = upperSummary
                }
                items.add(toItem)
            }
        }
        if (type == FilterType.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED || type == FilterType.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED || type == FilterType.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED || type == FilterType.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
            // The separator before not-specified appears only when there are entries, while the
            // row itself is added for every one of these types.
            if (localizedValues.size > 0) {
                val space: FilterItem = FilterItem()
                space.type = ValueType.SPACE
                items.add(space)
            }
            notSpecifiedItem = FilterItem()
            notSpecifiedItem!!.type = ValueType.NOT_SPECIFIED_VALUE
            // The not-specified row's starting state comes straight from the constructor flag.
            notSpecifiedItem!!.selected = notSpecifiedInitiallySelected
            notSpecifiedItem!!.displayText = contextWeakRef.get()?.getString(R.string.notspecified) ?: LocalizedStrings.notSpecified
            notSpecifiedItem!!.value = ""
            items.add(notSpecifiedItem!!)
        }
        // A list with content ends in a plain spacer. Otherwise the Any separator is dropped and a
        // bordered-less bottom spacer closes the list directly under the earlier rows.
        if (hasContent) {
            val noBorder: FilterItem = FilterItem()
            noBorder.type = ValueType.NO_BORDER_SPACE
            items.add(noBorder)
        } else {
            if (anySpace != null) {
                items.remove(anySpace)
            }
            val bottomSpace: FilterItem = FilterItem()
            bottomSpace.type = ValueType.BOTTOM_SPACE
            items.add(bottomSpace)
        }
    }

    /**
     * Called only on single-select changes, from onItemClicked and from selectItem.
     */
    interface FilterChangeListener {
        fun onSelectionChanged()
    }

    /**
     * Filled by getSelection. When one of the flags is set for a range type, values stays empty.
     */
    class FilterSelection {
        var anySelected: Boolean = false
        var notSpecifiedSelected: Boolean = false
        val values: ArrayList<Any> = ArrayList()
    }
}
