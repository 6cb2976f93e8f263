/*
 * Presents a CollectionFilter as a vertical list for editing. A fixed list of row descriptors is
 * built once from the edit mode and the FilterField values, and getView binds each descriptor onto
 * one shared row layout by showing or hiding its parts. Property rows show a title and a summary
 * made by buildValueText from the filter's current values, and a click on one is passed to a
 * weakly held FilterChangeListener. The name row and the menu checkbox row write straight into the
 * filter (name and isEnabled), so the adapter and its caller share the same mutable filter object.
 */
package app.filters.ui

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.TextView
import app.filter.CollectionFilter
import app.filter.FilterField
import app.filter.MediaType2
import app.movies.Country
import app.ui.ThemeUtils
import app.util.LocalizedStrings
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.common.views.EditTextWithClearButton
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lists the filter name, the menu option and all editable properties of a collection filter.
 */
class FilterPropertyAdapter(
    private val contextRef: WeakReference<Context>,
    val filter: CollectionFilter,
    private val mode: EditCollectionFilterFragment.EditMode,
    private val listenerRef: WeakReference<FilterChangeListener>?
) : BaseAdapter() {
	/**
	 * Receives clicks on property rows with the edited filter and the field of the tapped row. The
	 * adapter keeps it only through a WeakReference, so something else must hold it strongly for
	 * clicks to arrive.
	 */
	public interface FilterChangeListener {
		fun onPropertyClick(filter: CollectionFilter, propertyType: FilterField)
	}

	/**
	 * Kinds of rows. getView binds each kind with its own method, but every kind uses the same
	 * inflated layout.
	 */
	enum class RowType {
        SPACE,
        FILTER_AVAILABLE_IN_MENU_CHECK_BOX,
        FILTER_NAME_EDIT_TEXT,
        FILTER_PROPERTY,
        BOTTOM_SPACE
    }

    /**
     * Describes one row: its kind, the FilterField it edits (UNDEFINED for rows that edit no
     * field), and whether it draws the full-width bottom border instead of the short one.
     */
    class ListItem(val type: RowType,
                   val filterPropertyType: FilterField = FilterField.UNDEFINED,
                   val lastInGroup: Boolean = false)

    /**
     * Rows in display order; the position passed to getView, getItem and getItemId indexes this
     * list directly.
     */
    private val listItems = ArrayList<ListItem>()
    /**
     * Set by buildItems to the name row descriptor only in create and edit mode, and left null in
     * other modes.
     */
    private var nameItem: ListItem? = null
    /**
     * Set by buildItems to the checkbox row descriptor under the same mode rule as nameItem.
     */
    private var checkboxItem: ListItem? = null

    /**
     * Rows depend only on mode and the FilterField values, which do not change, so building them
     * here fixes the row count and order for the adapter's life.
     */
    init {
        buildItems()
    }

	/**
	 * The pattern gives month, day and four-digit year separated by slashes, with no leading zeros
	 * on month or day. Locale.US keeps the digits fixed whatever the device language, while the
	 * time zone is the device default. A new formatter is created on every call.
	 */
	private fun formatDate(date: Date): String {
		return SimpleDateFormat("M/d/yyyy", Locale.US).format(date)
	}

    /**
     * Builds the summary text shown under a property's title. Multi-value fields show the
     * not-specified text when isFlag is set, "any" when there are no items, and otherwise each
     * item followed by ", ". Range fields show "any", sometimes "not specified", or else "min -
     * max". Fields without a branch fall into else and produce an empty string.
     */
    private fun buildValueText(type: FilterField, filter: CollectionFilter): String {
        val res = StringBuilder()
        when(type) {
            FilterField.ITEM_TYPE -> {
                // Item types are a plain string list with no flag, so only an empty list maps to
                // "any".
                if(filter.itemTypes.size == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(type: String in filter.itemTypes) {
                        // An empty entry is shown with the not_specified text rather than as a
                        // blank between commas.
                        if(type == "") {
                            res.append(contextRef.get()?.getString(R.string.not_specified))
                            res.append(", ")
                        } else {
                            res.append(type)
                            res.append(", ")
                        }
                    }
                }
            }
            FilterField.MEDIA_TYPE -> {
                // The flag is tested before the items, so a flagged value shows the not-specified
                // text even when items are present.
                if(filter.mediaTypes.isFlag == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else if(filter.mediaTypes.items.count() == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(value in filter.mediaTypes.items) {
                        val mediaTypeValue: MediaType2 = value
                        // Media types are shown by their label resource rather than their raw
                        // value.
                        res.append(contextRef.get()?.getString(mediaTypeValue.getLabelRes()))
                        res.append(", ")
                    }
                }
            }
            FilterField.DIGITALCOPY -> {
                if(filter.digitalCopy.isFlag == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else if(filter.digitalCopy.items.count() == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(value in filter.digitalCopy.items) {
                        res.append(value)
                        res.append(", ")
                    }
                }
            }
            FilterField.REGIONCODE -> {
                if(filter.regionCode.isFlag == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else if(filter.regionCode.items.count() == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(value in filter.regionCode.items) {
                        res.append(value)
                        res.append(", ")
                    }
                }
            }
            FilterField.HIGHDYNAMICRANGE -> {
                if(filter.highDynamicRange.isFlag == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else if(filter.highDynamicRange.items.count() == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(value in filter.highDynamicRange.items) {
                        res.append(value)
                        res.append(", ")
                    }
                }
            }
            FilterField.COVERTYPE -> {
                if(filter.coverType.isFlag == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else if(filter.coverType.items.count() == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(value in filter.coverType.items) {
                        res.append(value)
                        res.append(", ")
                    }
                }
            }
            FilterField.CATEGORIES -> {
                if(filter.categories.isFlag == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else if(filter.categories.items.count() == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(value in filter.categories.items) {
                        res.append(value)
                        res.append(", ")
                    }
                }
            }
            FilterField.ADDED_DATE -> {
                // Added date has no not-specified branch. Its min and max are passed to Date as
                // epoch milliseconds and formatted by formatDate.
                if(filter.addedDate.isAny() == true) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    res.append(formatDate(Date(filter.addedDate.min)))
                    res.append(" - ")
                    res.append(formatDate(Date(filter.addedDate.max)))
                }
            }
            FilterField.WATCHED -> {
                // Only the first entry of watched is read; any later entries do not affect the
                // summary.
                if(filter.watched.size == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    val watchedValue: String = filter.watched[0]
                    // The two exact values are tested before the prefix forms. For a prefixed
                    // value, everything after the prefix is shown as a profile name: "WatchedByX"
                    // gives the watched_by text, a space, then "X". A value matching none of the
                    // four forms leaves the summary empty.
                    if("Watched" == watchedValue) {
                        res.append(contextRef.get()?.getString(R.string.watched))
                    } else if("NotWatched" == watchedValue) {
                        res.append(contextRef.get()?.getString(R.string.not_watched))
                    } else if(watchedValue.startsWith("NotWatchedBy")) {
                        // "NotWatchedBy" values do not start with "WatchedBy", so the two prefix
                        // tests cannot both match a value.
                        res.append(contextRef.get()?.getString(R.string.not_watched_by))
                        res.append(" ")
                        val profileName = watchedValue.substring("NotWatchedBy".length)
                        res.append(profileName)
                    } else if(watchedValue.startsWith("WatchedBy")) {
                        res.append(contextRef.get()?.getString(R.string.watched_by))
                        res.append(" ")
                        val profileName = watchedValue.substring("WatchedBy".length)
                        res.append(profileName)
                    }
                }
            }
            FilterField.PARENTAL_RATING_FOR_MOVIES -> {
                if(filter.parentalRatingMovies.isFlag == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else if(filter.parentalRatingMovies.items.count() == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(value in filter.parentalRatingMovies.items) {
                        res.append(value)
                        res.append(", ")
                    }
                }
            }
            FilterField.PARENTAL_RATING_FOR_TV_SERIES -> {
                if(filter.parentalRatingTvSeries.isFlag == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else if(filter.parentalRatingTvSeries.items.count() == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(value in filter.parentalRatingTvSeries.items) {
                        res.append(value)
                        res.append(", ")
                    }
                }
            }
            FilterField.RATING -> {
                // Rating shows min and max as they are, with no date formatting and no
                // not-specified branch, unlike personalRating below.
                if(filter.rating.isAny() == true) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    res.append(filter.rating.min)
                    res.append(" - ")
                    res.append(filter.rating.max)
                }
            }
            FilterField.PERSONAL_RATING -> {
                // isAny is tested before isNotSpecified, so a range that reports both shows "any".
                if(filter.personalRating.isAny() == true) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else if(filter.personalRating.isNotSpecified() == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else {
                    res.append(filter.personalRating.min)
                    res.append(" - ")
                    res.append(filter.personalRating.max)
                }
            }
            FilterField.RUNNING_TIME -> {
                if(filter.runningTime.isAny() == true) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else if(filter.runningTime.isNotSpecified() == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else {
                    res.append(filter.runningTime.min)
                    res.append(" - ")
                    res.append(filter.runningTime.max)
                }
            }
            FilterField.YEAR -> {
                if(filter.year.isAny() == true) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else if(filter.year.isNotSpecified() == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else {
                    res.append(filter.year.min)
                    res.append(" - ")
                    res.append(filter.year.max)
                }
            }
            FilterField.RELEASE_DATE -> {
                if(filter.releaseDate.isAny() == true) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else if(filter.releaseDate.isNotSpecified() == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else {
                    res.append(formatDate(Date(filter.releaseDate.min)))
                    // Release date uses the same millisecond-to-date formatting as added date,
                    // with the extra not-specified branch.
                    res.append(" - ")
                    res.append(formatDate(Date(filter.releaseDate.max)))
                }
            }
            FilterField.STUDIO -> {
                if(filter.studio.isFlag == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else if(filter.studio.items.count() == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(value in filter.studio.items) {
                        res.append(value)
                        res.append(", ")
                    }
                }
            }
            FilterField.VIDEO_FORMAT -> {
                if(filter.videoFormat.isFlag == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else if(filter.videoFormat.items.count() == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(value in filter.videoFormat.items) {
                        // Video formats are shown through each value's getLabel().
                        res.append(value.getLabel())
                        res.append(", ")
                    }
                }
            }
            FilterField.IS_MASTEREDIN4K -> {
                // These single-value fields always show their value's own label resource; there is
                // no separate any or not-specified branch for them here.
                res.append(contextRef.get()?.getString(filter.masteredIn4k.getLabelRes()))
            }
            FilterField.IS_3D -> {
                res.append(contextRef.get()?.getString(filter.is3d.getLabelRes()))
            }
            FilterField.ASPECT_RATIO -> {
                if(filter.aspectRatio.isFlag == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else if(filter.aspectRatio.items.count() == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(value in filter.aspectRatio.items) {
                        res.append(value)
                        res.append(", ")
                    }
                }
            }
            FilterField.AUDIOTRACK_LANGUAGE -> {
                if(filter.audioTrackLanguage.isFlag == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else if(filter.audioTrackLanguage.items.count() == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(value in filter.audioTrackLanguage.items) {
                        res.append(value)
                        res.append(", ")
                    }
                }
            }
            FilterField.AUDIOFORMAT -> {
                if(filter.audioFormat.isFlag == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else if(filter.audioFormat.items.count() == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(value in filter.audioFormat.items) {
                        res.append(value)
                        res.append(", ")
                    }
                }
            }
            FilterField.AUDIOCHANNELS -> {
                // Audio channels, lent-to names and countries are plain string lists without a
                // flag, so only the empty case maps to "any".
                if(filter.audioChannels.size == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(value: String in filter.audioChannels) {
                        res.append(value)
                        res.append(", ")
                    }
                }
            }
            FilterField.SUBTITLE_LANGUAGE -> {
                if(filter.subtitleLanguage.isFlag == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else if(filter.subtitleLanguage.items.count() == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(value in filter.subtitleLanguage.items) {
                        res.append(value)
                        res.append(", ")
                    }
                }
            }
            FilterField.LOANED_OUT -> {
                res.append(contextRef.get()?.getString(filter.loanedOut.getLabelRes()))
            }
            FilterField.LENT_DUE -> {
                if(filter.lentDue.isAny() == true) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    res.append(formatDate(Date(filter.lentDue.min)))
                    res.append(" - ")
                    res.append(formatDate(Date(filter.lentDue.max)))
                }
            }
            FilterField.LENT_TO -> {
                if(filter.lentTo.size == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(value: String in filter.lentTo) {
                        res.append(value)
                        res.append(", ")
                    }
                }
            }
            FilterField.PURCHASE_DATE -> {
                if(filter.purchaseDate.isAny() == true) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else if(filter.purchaseDate.isNotSpecified() == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else {
                    res.append(formatDate(Date(filter.purchaseDate.min)))
                    res.append(" - ")
                    res.append(formatDate(Date(filter.purchaseDate.max)))
                }
            }
            FilterField.PURCHASE_PLACE -> {
                if(filter.purchasePlace.isFlag == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else if(filter.purchasePlace.items.count() == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(value in filter.purchasePlace.items) {
                        res.append(value)
                        res.append(", ")
                    }
                }
            }
            FilterField.CONDITION -> {
                if(filter.condition.isFlag == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else if(filter.condition.items.count() == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(value in filter.condition.items) {
                        res.append(value)
                        res.append(", ")
                    }
                }
            }
            FilterField.LOCATION -> {
                if(filter.location.isFlag == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else if(filter.location.items.count() == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(value in filter.location.items) {
                        res.append(value)
                        res.append(", ")
                    }
                }
            }
            FilterField.NOTES -> {
                // TextUtils.isEmpty treats null and "" alike, so either shows "any". Otherwise the
                // notes text is shown verbatim, and tags below follow the same rule.
                if(TextUtils.isEmpty(filter.notes)) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    res.append(filter.notes)
                }
            }
            FilterField.TAGS -> {
                if(TextUtils.isEmpty(filter.tags)) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    res.append(filter.tags)
                }
            }
            FilterField.ONLINE -> {
                res.append(contextRef.get()?.getString(filter.online.getLabelRes()))
            }
            FilterField.COUNTRY -> {
                if(filter.countries.size == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(countryValue: String in filter.countries) {
                        // Each stored country name is mapped through Country.fromName to a string
                        // resource, so the summary is localized.
                        val country = Country.fromName(countryValue)
                        res.append(contextRef.get()?.getString(country.nameResId))
                        res.append(", ")
                    }
                }
            }
            FilterField.GENRE -> {
                if(filter.genre.isFlag == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else if(filter.genre.items.count() == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(value in filter.genre.items) {
                        // Genres with an entry in LocalizedStrings.genreNames are shown
                        // translated. Any other genre falls back to its stored text.
                        if(LocalizedStrings.genreNames.containsKey(value)) {
                            res.append(LocalizedStrings.genreNames.get(value))
                        } else {
                            res.append(value)
                        }
                        res.append(", ")
                    }
                }
            }
            FilterField.PRODUCTION_COMPANIES -> {
                if(filter.productionCompanies.isFlag == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else if(filter.productionCompanies.items.count() == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(value in filter.productionCompanies.items) {
                        res.append(value)
                        res.append(", ")
                    }
                }
            }
            FilterField.SPOKEN_LANGUAGES -> {
                if(filter.spokenLanguages.isFlag == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else if(filter.spokenLanguages.items.count() == 0) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else {
                    for(value in filter.spokenLanguages.items) {
                        res.append(value)
                        res.append(", ")
                    }
                }
            }
            FilterField.BUDGET -> {
                if(filter.budget.isAny() == true) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else if(filter.budget.isNotSpecified() == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else {
                    res.append(filter.budget.min)
                    res.append(" - ")
                    res.append(filter.budget.max)
                }
            }
            FilterField.REVENUE -> {
                if(filter.revenue.isAny() == true) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else if(filter.revenue.isNotSpecified() == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else {
                    res.append(filter.revenue.min)
                    res.append(" - ")
                    res.append(filter.revenue.max)
                }
            }
            FilterField.COUNT_AS -> {
                if(filter.countAs.isAny() == true) {
                    res.append(contextRef.get()?.getString(R.string.any))
                } else if(filter.countAs.isNotSpecified() == true) {
                    res.append(contextRef.get()?.getString(R.string.notspecified))
                } else {
                    res.append(filter.countAs.min)
                    res.append(" - ")
                    res.append(filter.countAs.max)
                }
            }
            FilterField.HAS_CONNECTED_MOVIE -> {
                res.append(contextRef.get()?.getString(filter.hasConnectedMovie.getLabelRes()))
            }
            else -> {}
        }
        // Only one trailing ", " is removed. Range and single-value summaries never end with it,
        // so they pass through unchanged.
        var res2: String = res.toString()
        if(res2.endsWith(", ")) {
            // For example, items A and B build "A, B, ", length 6, and cutting 2 characters leaves
            // "A, B".
            res2 = res2.substring(0, res2.length - 2)
        }
        return res2
    }

    /**
     * Row order: a space, then in create and edit mode the name row, a space, the checkbox row and
     * a space, then one row per FilterField in declaration order, then the bottom space.
     * Clearing first lets this run again without duplicating rows.
     */
    private fun buildItems() {
        // The clear is what makes a rebuild replace rows rather than append a second copy.
        listItems.clear()
        var item = ListItem(RowType.SPACE)
        listItems.add(item)

        // Only create and edit mode get the name and checkbox rows. Any other mode lists just the
        // property rows between the leading space and the bottom space.
        when(mode) {
            EditCollectionFilterFragment.EditMode.CREATE_FILTER,
            EditCollectionFilterFragment.EditMode.EDIT_FILTER -> {
                item = ListItem(RowType.FILTER_NAME_EDIT_TEXT, FilterField.NAME)
                nameItem = item
                listItems.add(item)
                item = ListItem(RowType.SPACE)
                listItems.add(item)
                item = ListItem(RowType.FILTER_AVAILABLE_IN_MENU_CHECK_BOX)
                checkboxItem = item
                listItems.add(item)
                item = ListItem(RowType.SPACE)
                listItems.add(item)
            }
            else -> {}
        }

        // values() returns constants in declaration order, so that order is the on-screen order of
        // the property rows.
        for(type: FilterField in FilterField.values()) {
            // These fields get no property row. NAME and IS_AVAILABLE_IN_MENU are edited through
            // the dedicated rows above, and the other listed fields are left out of the list.
            if(type == FilterField.UNDEFINED ||
                    type == FilterField.NAME ||
                    type == FilterField.PLACEHOLDER ||
                    type == FilterField.DATA_CHANGED ||
                    type == FilterField.UUID ||
                    type == FilterField.UPLOADED ||
                    type == FilterField.DELETED ||
                    type == FilterField.IS_AVAILABLE_IN_MENU) {
                continue
            }
            // Only the FilterField with the highest ordinal is marked lastInGroup, so only its row
            // draws the full-width border; every other property row gets the short border.
            if(type.ordinal == FilterField.values().size-1) {
                item = ListItem(RowType.FILTER_PROPERTY, type, true)
                listItems.add(item)
            } else {
                item = ListItem(RowType.FILTER_PROPERTY, type, false)
                listItems.add(item)
            }
        }
        // The bottom space is always the last row, whatever the mode.
        item = ListItem(RowType.BOTTOM_SPACE)
        listItems.add(item)
    }

	private fun bindCheckboxRow(view: View) {
		// Every bind method sets the visibility of every shared child. getView may pass in a view
		// recycled from another row kind, and any child left untouched would keep that row's
		// state.
		view.findViewById<View?>(R.id.space).setVisibility(View.GONE)
		view.findViewById<View?>(R.id.info_container).setVisibility(View.GONE)
		view.findViewById<View?>(R.id.edit_text).setVisibility(View.GONE)
		view.findViewById<View?>(R.id.checkbox_container).setVisibility(View.VISIBLE)
		view.findViewById<View?>(R.id.bottom_border).setVisibility(View.VISIBLE)
		view.findViewById<View?>(R.id.bottom_short_border).setVisibility(View.GONE)

		val checkboxTitleTextView: TextView = view.findViewById<TextView>(R.id.checkbox_title)
		checkboxTitleTextView.setText(view.getContext().getString(R.string.make_available_in_menu))
		// The checkbox shows filter.isEnabled as it is at bind time.
		view.findViewById<CheckBox?>(R.id.checkbox).setChecked(filter.isEnabled)
		// The whole row is the click target. The listener flips filter.isEnabled first and then
		// sets the checkbox from it, so the filter stays the source of truth. The listener is
		// replaced on each bind, so a recycled view acts only for the row it shows now.
		view.setOnClickListener { v ->
			filter.isEnabled = !filter.isEnabled
			v!!.findViewById<CheckBox?>(R.id.checkbox).setChecked(filter.isEnabled)
		}
	}

	/**
	 * Used for BOTTOM_SPACE rows: shows only the spacer, with both borders hidden.
	 */
	private fun bindSpaceRow(view: View) {
		view.findViewById<View?>(R.id.space).setVisibility(View.VISIBLE)
		view.findViewById<View?>(R.id.info_container).setVisibility(View.GONE)
		view.findViewById<View?>(R.id.edit_text).setVisibility(View.GONE) // show when text-editing
		view.findViewById<View?>(R.id.bottom_border).setVisibility(View.GONE) // show when text-editing
		view.findViewById<View?>(R.id.bottom_short_border).setVisibility(View.GONE)
		view.findViewById<View?>(R.id.checkbox_container).setVisibility(View.GONE)
		// Clearing the listener keeps a recycled property or checkbox view from still reacting to
		// clicks as a spacer.
		view.setOnClickListener(null)
	}

	/**
	 * Used for the name row: shows only the inline editor with the full-width border.
	 */
	private fun bindNameRow(view: View) {
		view.findViewById<View?>(R.id.space).setVisibility(View.GONE)
		view.findViewById<View?>(R.id.info_container).setVisibility(View.GONE)
		view.findViewById<View?>(R.id.edit_text).setVisibility(View.VISIBLE) // show when text-editing
		view.findViewById<View?>(R.id.checkbox_container).setVisibility(View.GONE)
		view.findViewById<View?>(R.id.bottom_border).setVisibility(View.VISIBLE)
		view.findViewById<View?>(R.id.bottom_short_border).setVisibility(View.GONE)

		view.findViewById<EditTextWithClearButton>(R.id.edit_text).clearBackground()
		// The hint is filter.getDisplayValue(), and the field text is filter.name, or empty when
		// the name is null.
		view.findViewById<EditTextWithClearButton>(R.id.edit_text).setHint(filter.getDisplayValue())
		view.findViewById<EditTextWithClearButton>(R.id.edit_text).text = filter.name ?: ""
		// Focus is requested on the inner edit text every time this row is bound.
		view.findViewById<EditTextWithClearButton>(R.id.edit_text).editText.requestFocus()
		// Each change writes the whole current text back to filter.name, so the filter holds the
		// typed name with no separate save step. Within this bind, the text above is assigned
		// before this watcher is set.
		view.findViewById<EditTextWithClearButton>(R.id.edit_text).setTextWatcher(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
			}

			override fun afterTextChanged(s: Editable) {
				filter.name = s.toString()
			}
		})
		// The editor handles its own touches, so the row itself has no click action.
		view.setOnClickListener(null)
	}

	/**
	 * Used for property rows: shows the title and summary area and picks the border style from
	 * lastInGroup.
	 */
	private fun bindPropertyRow(view: View, item: ListItem) {
		view.findViewById<View?>(R.id.space).setVisibility(View.GONE)
		view.findViewById<View?>(R.id.info_container).setVisibility(View.VISIBLE)
		view.findViewById<View?>(R.id.edit_text).setVisibility(View.GONE)
		view.findViewById<View?>(R.id.checkbox_container).setVisibility(View.GONE)

		// The full-width border marks the last row of the group, and the short border separates
		// rows inside it.
		if (item.lastInGroup) {
			view.findViewById<View?>(R.id.bottom_border).setVisibility(View.VISIBLE)
			view.findViewById<View?>(R.id.bottom_short_border).setVisibility(View.GONE)
		} else {
			view.findViewById<View?>(R.id.bottom_border).setVisibility(View.GONE)
			view.findViewById<View?>(R.id.bottom_short_border).setVisibility(View.VISIBLE)
		}

		// The title comes from the field's label resource, and the summary is built from the
		// filter's current values.
		view.findViewById<TextView>(R.id.title).setText(item.filterPropertyType.getLabelRes())
		view.findViewById<TextView>(R.id.value_text).setText(buildValueText(item.filterPropertyType, filter))
		// isEmptyFor picks the summary colour: the text_7Color theme colour when it reports true
		// for the field, and blue_selectedColor otherwise.
		if (filter.isEmptyFor(item.filterPropertyType)) {
			view.findViewById<TextView>(R.id.value_text).setTextColor(ThemeUtils.getThemeColor(view.getContext(), R.attr.text_7Color))
		} else {
			view.findViewById<TextView>(R.id.value_text).setTextColor(ThemeUtils.getThemeColor(view.getContext(), R.attr.blue_selectedColor))
		}

		// The field is stored as the view's tag and read back when clicked, so the callback
		// reports the field the recycled view currently shows.
		view.setTag(item.filterPropertyType)
		view.setOnClickListener { v ->
			if (listenerRef != null) {
				val listener = listenerRef.get()
				if (listener != null) {
					listener.onPropertyClick(filter, v!!.getTag() as FilterField)
				}
			}
		}
	}

	/**
	 * Used for SPACE rows: like bindSpaceRow, but with the full-width bottom border visible under
	 * the spacer.
	 */
	private fun bindBottomBorderRow(view: View) {
		view.findViewById<View?>(R.id.space).setVisibility(View.VISIBLE)
		view.findViewById<View?>(R.id.info_container).setVisibility(View.GONE)
		view.findViewById<View?>(R.id.edit_text).setVisibility(View.GONE) // show when text-editing
		view.findViewById<View?>(R.id.checkbox_container).setVisibility(View.GONE)
		view.findViewById<View?>(R.id.bottom_border).setVisibility(View.VISIBLE)
		view.findViewById<View?>(R.id.bottom_short_border).setVisibility(View.GONE)
		view.setOnClickListener(null)
	}

	/**
	 * The count is fixed after init because buildItems runs only from there.
	 */
	override fun getCount(): Int {
		return listItems.size
	}

	/**
	 * Returns the ListItem descriptor for the position.
	 */
	override fun getItem(i: Int): Any {
		return listItems.get(i)
	}

	/**
	 * Ids are positions. Rows are built once in init, so a position always names the same row.
	 */
	override fun getItemId(i: Int): Long {
		return i.toLong()
	}

	override fun getView(i: Int, convertView: View?, viewGroup: ViewGroup?): View? {
		// Reuses convertView when given. Otherwise it inflates the single shared layout with no
		// parent, which needs viewGroup to be non-null at that point.
		val view = convertView ?:(viewGroup!!.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                        as LayoutInflater)
                        .inflate(R.layout.collection_filter_property_list_item, null)

		val item: ListItem = listItems.get(i)
		// SPACE rows get bindBottomBorderRow (spacer plus full border) and BOTTOM_SPACE gets
		// bindSpaceRow (spacer only). Kinds with no branch return the view unbound.
		when (item.type) {
			RowType.SPACE -> bindBottomBorderRow(view)
			RowType.FILTER_NAME_EDIT_TEXT -> bindNameRow(view)
			RowType.FILTER_PROPERTY -> bindPropertyRow(view, item)
			RowType.BOTTOM_SPACE -> bindSpaceRow(view)
			RowType.FILTER_AVAILABLE_IN_MENU_CHECK_BOX -> bindCheckboxRow(view)
			else -> {}
		}
		return view
	}
}
