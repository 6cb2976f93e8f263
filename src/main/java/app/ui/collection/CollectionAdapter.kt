/*
 * Binds search hits to rows of a RecyclerView, with one binding branch for each
 * ListState.CollectionKind; the kind is fixed when the adapter is built. onBindViewHolder sets the
 * text it already has at once: the title with its match ranges highlighted, and list counts. It
 * then queues an ItemDataHolder with a keyed ViewsContainer on a DataToViewsLoader. The loader
 * calls back into formatData and renderView, which branch on the same CollectionDataKey name. They
 * decode cover or avatar bitmaps, load item details and post the view updates to the main thread.
 * Row caption formats come from preferences that init reads once. Weak references to created
 * holders let refreshAvatarAnimations animate selection marks, and release stops the loader and
 * drops them.
 */
package app.ui.collection

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.SyncManager
import app.collections.list.RowType
import app.collections.list.Separator
import app.database.DataFolders
import app.database.ItemDatabase
import app.database.ListState
import app.image.BitmapLoader
import app.image.DataToViewsLoader
import app.movies.MediaItem
import app.movies.CoverImage
import app.movies.Disc2 as Disc
import app.movies.DiscType
import app.movies.ItemField
import app.movies.ItemType
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.TitleListItem
import app.movies.TvSeries
import app.search.SearchEngine
import app.ui.MediaTypeIcons
import app.ui.ThemeUtils
import app.ui.Transitions
import app.util.MediaUtils
import dk.alvelor.mymovies4forandroidfree.R
import settings.BoxSetsPreferenceKey
import settings.DefaultSettings
import settings.AppSettings as SettingsManager
import java.io.File
import java.lang.ref.WeakReference
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * searchResult is stored by reference and not copied, so a caller that changes that list must
 * notify the adapter. listenerWeakRef is handed unchanged to every holder, which reads it on each
 * click.
 */
class CollectionAdapter(
    private val searchResult: ArrayList<SearchEngine.SearchHit>,
    private val collectionKind: ListState.CollectionKind,
    private val listenerWeakRef: WeakReference<CollectionItemListener>
) :
    RecyclerView.Adapter<CollectionAdapter.CollectionViewHolder>(), DataToViewsLoader.ViewBinder {

    /**
     * These stay -1 until loadThumbnailSizes runs. formatData passes them to
     * MediaUtils.calculateInSampleSize, so that call should come before any rows are bound.
     */
    private var thumbWidth = -1
    private var thumbHeight = -1
    private var avatarWidth = -1
    private var avatarHeight = -1
    /**
     * Holds one weak reference for each holder created by onCreateViewHolder.
     * refreshAvatarAnimations prunes entries whose holder has been collected, and release clears
     * the list.
     */
    private val currentItemHolders = ArrayList<WeakReference<CollectionViewHolder>>()
    /**
     * Read once at construction. It decides whether an empty personal title first falls back to
     * the type-specific original or sort title in onBindViewHolder.
     */
    private val fallbackDetails = SettingsManager.isFallbackDetails()
    /**
     * This initializer is only a starting value, because init replaces it with
     * SettingsManager.isShowCompleteness() before any binding can happen.
     */
    private var showCompleteness = DefaultSettings.isSearchEnabled()
    /**
     * Every row-format and separator field below is reassigned in init, so these initializers
     * never reach rendering unless init throws. For the second upper row of discs, movies, series
     * and movie collections, the defaults that count are the ones passed to getString in init, and
     * they differ from these.
     */
    private var discUpperRow1Format = DefaultSettings.getCollectionNumberKey()
    private var discUpperRowSeparatorFormat = DefaultSettings.getNoneGroupsFilter().spacing
    private var discUpperRow2Format = DefaultSettings.getCollectionKey()
    private var discLowerRow1Format = DefaultSettings.getYearKey()
    private var discLowerRowSeparatorFormat = DefaultSettings.getDefaultGroupsKey().spacing
    private var discLowerRow2Format = DefaultSettings.getCollectionKey()
    private var movieUpperRow1Format = DefaultSettings.getTitleKey()
    private var movieUpperRowSeparatorFormat = DefaultSettings.getMovieUpperRowSeparator().spacing
    private var movieUpperRow2Format = DefaultSettings.getRatingKey()
    private var movieLowerRow1Format = DefaultSettings.getReleaseDateKey()
    private var movieLowerRowSeparatorFormat = DefaultSettings.getSortKey().spacing
    private var movieLowerRow2Format = DefaultSettings.getRatingKey()
    private var serieUpperRow1Format = DefaultSettings.getGroupKey()
    private var serieUpperRowSeparatorFormat = DefaultSettings.getYearGroupsFilter().spacing
    private var serieUpperRow2Format = DefaultSettings.getSecondaryFilterKey()
    private var serieLowerRow1Format = DefaultSettings.getPrimaryFilterKey()
    private var serieLowerRowSeparatorFormat = DefaultSettings.getTertiaryGroupsFilter().spacing
    private var serieLowerRow2Format = DefaultSettings.getSecondaryFilterKey()

    /**
     * Used only by the MOVIE_COLLECTIONS branch of renderView, which ignores the item's type and
     * applies these four rows and two separators to every item.
     */
    private var movieCollectionsUpperRow1Format = DefaultSettings.getPosterSizeKey()
    private var movieCollectionsUpperRowSeparatorFormat = DefaultSettings.getDefaultGroupsView().spacing
    private var movieCollectionsUpperRow2Format = DefaultSettings.getSecondaryViewKey()
    private var movieCollectionsLowerRow1Format = DefaultSettings.getFilterMode()
    private var movieCollectionsLowerRowSeparatorFormat = DefaultSettings.getDefaultGroupsFilter().spacing
    private var movieCollectionsLowerRow2Format = DefaultSettings.getSecondaryViewKey()

    /**
     * The adapter passes itself as the ViewBinder, so work queued here comes back through
     * formatData and renderView.
     */
    private val imageLoader = DataToViewsLoader(this)

    /**
     * pauseController is called first, before any row can be bound. Each block after it applies
     * the same rule. It reads the string stored under a BoxSetsPreferenceKey name and falls back
     * to the default's settingsValue when the key is missing or preferences is null. It maps that
     * string through RowType.fromValue or Separator.fromValue and stores the result. A stored
     * string that fromValue cannot map makes the !! throw NullPointerException, and construction
     * fails.
     */
    init {
        imageLoader.pauseController()
        showCompleteness = SettingsManager.isShowCompleteness()
        RowType.fromValue(
            SettingsManager.preferences
                ?.getString(
                    BoxSetsPreferenceKey.DiscItemUpperRow1.name,
                    DefaultSettings.getCollectionNumberKey().settingsValue
                )
                ?: DefaultSettings.getCollectionNumberKey().settingsValue
        )!!.apply {
            discUpperRow1Format = this
        }
        // For separators only the spacing string is kept, because renderView only ever
        // concatenates it between the two parts of a row.
        Separator.fromValue(
            SettingsManager.preferences?.getString(
                BoxSetsPreferenceKey.DiscItemUpperRowSeparator.name,
                DefaultSettings.getNoneGroupsFilter().settingsValue
            ) ?: DefaultSettings.getNoneGroupsFilter().settingsValue

        )!!.apply {
            discUpperRowSeparatorFormat = this.spacing
        }
        // The fallback here is getGroupKeyAlt, not the getCollectionKey used in the field
        // initializer, and this value is the one that takes effect.
        RowType.fromValue(
            SettingsManager.preferences
                ?.getString(
                    BoxSetsPreferenceKey.DiscItemUpperRow2.name,
                    DefaultSettings.getGroupKeyAlt().settingsValue
                )
                ?: DefaultSettings.getGroupKeyAlt().settingsValue
        )!!.apply {
            discUpperRow2Format = this
        }
        RowType.fromValue(
            SettingsManager.preferences?.getString(
                BoxSetsPreferenceKey.DiscItemLowerRow1.name,
                DefaultSettings.getYearKey().settingsValue
            ) ?: DefaultSettings.getYearKey().settingsValue
        )!!.apply {
            discLowerRow1Format = this
        }
        Separator.fromValue(
            SettingsManager.preferences?.getString(
                BoxSetsPreferenceKey.DiscItemLowerRowSeparator.name,
                DefaultSettings.getDefaultGroupsKey().settingsValue
            )
                ?: DefaultSettings.getDefaultGroupsKey().settingsValue
        )!!.apply {
            discLowerRowSeparatorFormat = this.spacing
        }
        RowType.fromValue(
            SettingsManager.preferences
                ?.getString(
                    BoxSetsPreferenceKey.DiscItemLowerRow2.name,
                    DefaultSettings.getCollectionKey().settingsValue
                )
                ?: DefaultSettings.getCollectionKey().settingsValue
        )!!.apply {
            discLowerRow2Format = this
        }
        RowType.fromValue(
            SettingsManager.preferences?.getString(
                BoxSetsPreferenceKey.MovieItemUpperRow1.name,
                DefaultSettings.getTitleKey().settingsValue
            )
                ?: DefaultSettings.getTitleKey().settingsValue
        )!!.apply {
            movieUpperRow1Format = this
        }
        Separator.fromValue(
            SettingsManager.preferences?.getString(
                BoxSetsPreferenceKey.MovieItemUpperRowSeparator.name,
                DefaultSettings.getMovieUpperRowSeparator().settingsValue
            )
                ?: DefaultSettings.getMovieUpperRowSeparator().settingsValue
        )!!.apply {
            movieUpperRowSeparatorFormat = this.spacing
        }
        // The default second upper row for movies is the watch key here, replacing the rating key
        // from the field initializer.
        RowType.fromValue(
            SettingsManager.preferences?.getString(
                BoxSetsPreferenceKey.MovieItemUpperRow2.name,
                DefaultSettings.getWatchKey().settingsValue
            )
                ?: DefaultSettings.getWatchKey().settingsValue
        )!!.apply {
            movieUpperRow2Format = this
        }
        RowType.fromValue(
            SettingsManager.preferences?.getString(
                BoxSetsPreferenceKey.MovieItemLowerRow1.name,
                DefaultSettings.getReleaseDateKey().settingsValue
            )
                ?: DefaultSettings.getReleaseDateKey().settingsValue
        )!!.apply {
            movieLowerRow1Format = this
        }
        Separator.fromValue(
            SettingsManager.preferences?.getString(
                BoxSetsPreferenceKey.MovieItemLowerRowSeparator.name,
                DefaultSettings.getSortKey().settingsValue
            )
                ?: DefaultSettings.getSortKey().settingsValue
        )!!.apply {
            movieLowerRowSeparatorFormat = this.spacing
        }
        RowType.fromValue(
            SettingsManager.preferences?.getString(
                BoxSetsPreferenceKey.MovieItemLowerRow2.name,
                DefaultSettings.getRatingKey().settingsValue
            )
                ?: DefaultSettings.getRatingKey().settingsValue
        )!!.apply {
            movieLowerRow2Format = this
        }
        RowType.fromValue(
            SettingsManager.preferences?.getString(
                BoxSetsPreferenceKey.SerieItemUpperRow1.name,
                DefaultSettings.getGroupKey().settingsValue
            )
                ?: DefaultSettings.getGroupKey().settingsValue
        )!!.apply {
            serieUpperRow1Format = this
        }
        Separator.fromValue(
            SettingsManager.preferences?.getString(
                BoxSetsPreferenceKey.SerieItemUpperRowSeparator.name,
                DefaultSettings.getYearGroupsFilter().settingsValue
            )
                ?: DefaultSettings.getYearGroupsFilter().settingsValue
        )!!.apply {
            serieUpperRowSeparatorFormat = this.spacing
        }
        // The series default for the second upper row comes from getSerieUpperRow2Key, not the
        // field initializer's secondary filter key.
        RowType.fromValue(
            SettingsManager.preferences?.getString(
                BoxSetsPreferenceKey.SerieItemUpperRow2.name,
                DefaultSettings.getSerieUpperRow2Key().settingsValue
            )
                ?: DefaultSettings.getSerieUpperRow2Key().settingsValue
        )!!.apply {
            serieUpperRow2Format = this
        }
        RowType.fromValue(
            SettingsManager.preferences?.getString(
                BoxSetsPreferenceKey.SerieItemLowerRow1.name,
                DefaultSettings.getPrimaryFilterKey().settingsValue
            )
                ?: DefaultSettings.getPrimaryFilterKey().settingsValue
        )!!.apply {
            serieLowerRow1Format = this
        }
        Separator.fromValue(
            SettingsManager.preferences?.getString(
                BoxSetsPreferenceKey.SerieItemLowerRowSeparator.name,
                DefaultSettings.getTertiaryGroupsFilter().settingsValue
            )
                ?: DefaultSettings.getTertiaryGroupsFilter().settingsValue
        )!!.apply {
            serieLowerRowSeparatorFormat = this.spacing
        }
        RowType.fromValue(
            SettingsManager.preferences?.getString(
                BoxSetsPreferenceKey.SerieItemLowerRow2.name,
                DefaultSettings.getSecondaryFilterKey().settingsValue
            )
                ?: DefaultSettings.getSecondaryFilterKey().settingsValue
        )!!.apply {
            serieLowerRow2Format = this
        }

        // The same lookup pattern fills the six movie-collection formats used by the
        // MOVIE_COLLECTIONS branch of renderView.
        RowType.fromValue(
            SettingsManager.preferences?.getString(
                BoxSetsPreferenceKey.MovieCollectionsItemUpperRow1.name,
                DefaultSettings.getPosterSizeKey().settingsValue
            )
                ?: DefaultSettings.getPosterSizeKey().settingsValue
        )!!.apply {
            movieCollectionsUpperRow1Format = this
        }
        Separator.fromValue(
            SettingsManager.preferences?.getString(
                BoxSetsPreferenceKey.MovieCollectionsItemUpperRowSeparator.name,
                DefaultSettings.getDefaultGroupsView().settingsValue
            )
                ?: DefaultSettings.getDefaultGroupsView().settingsValue
        )!!.apply {
            movieCollectionsUpperRowSeparatorFormat = this.spacing
        }
        // As with the other second upper rows, this default (getMovieCollectionsUpperRow2Key)
        // differs from the field initializer and takes effect.
        RowType.fromValue(
            SettingsManager.preferences?.getString(
                BoxSetsPreferenceKey.MovieCollectionsItemUpperRow2.name,
                DefaultSettings.getMovieCollectionsUpperRow2Key().settingsValue
            )
                ?: DefaultSettings.getMovieCollectionsUpperRow2Key().settingsValue
        )!!.apply {
            movieCollectionsUpperRow2Format = this
        }
        RowType.fromValue(
            SettingsManager.preferences?.getString(
                BoxSetsPreferenceKey.MovieCollectionsItemLowerRow1.name,
                DefaultSettings.getFilterMode().settingsValue
            )
                ?: DefaultSettings.getFilterMode().settingsValue
        )!!.apply {
            movieCollectionsLowerRow1Format = this
        }
        Separator.fromValue(
            SettingsManager.preferences?.getString(
                BoxSetsPreferenceKey.MovieCollectionsItemLowerRowSeparator.name,
                DefaultSettings.getDefaultGroupsFilter().settingsValue
            )
                ?: DefaultSettings.getDefaultGroupsFilter().settingsValue
        )!!.apply {
            movieCollectionsLowerRowSeparatorFormat = this.spacing
        }
        RowType.fromValue(
            SettingsManager.preferences?.getString(
                BoxSetsPreferenceKey.MovieCollectionsItemLowerRow2.name,
                DefaultSettings.getSecondaryViewKey().settingsValue
            )
                ?: DefaultSettings.getSecondaryViewKey().settingsValue
        )!!.apply {
            movieCollectionsLowerRow2Format = this
        }
    }

    /**
     * Does the cheap work right away: it resolves the title, resets recycled views, builds the
     * highlighted text and sets list counts. Bitmap decoding and the caption rows wait for the
     * loader, which renders them later through renderView. Views from a previous item must
     * therefore be cleared here first, or they would show stale content until that render arrives.
     */
    override fun onBindViewHolder(holder: CollectionViewHolder, position: Int) {
        val hit = searchResult[position]
        val entryItem = hit.entry.item

        // Resolution order: personal title first. If that is empty and fallbackDetails is on, the
        // type-specific original or sort title is tried, then the sort title. With fallbackDetails
        // off it goes straight to the sort title. For example, a Movie with no personal title,
        // original title "Alien" and fallbackDetails on gets "Alien".
        var title = entryItem?.crew?.personalTitle ?: ""
        if (TextUtils.isEmpty(title)) {
            if (fallbackDetails) {
                title = when (entryItem) {
                    is Disc -> entryItem.originalTitle ?: ""
                    is Movie -> entryItem.originalTitle ?: ""
                    is TvSeries -> entryItem.sortTitle ?: ""
                    is MovieCollectionItem -> entryItem.originalTitle ?: ""
                    is TitleListItem -> entryItem.sortTitle ?: ""
                    else -> ""
                }
                // Catches types that fall to the else branch as well as types whose specific field
                // was null or empty. The result can still be "" if sortTitle is missing too.
                if (TextUtils.isEmpty(title))
                    title = entryItem?.sortTitle ?: ""
            } else
                title = entryItem?.sortTitle ?: ""
        }

        // Set on every bind because a recycled holder keeps whatever visibility it had before.
        holder.separatorView.visibility = View.VISIBLE
        // collectionKind is a val, so every holder in one adapter always takes the same branch. A
        // kind not listed here binds nothing but the item tag.
        when (collectionKind) {
            ListState.CollectionKind.REGULAR_COLLECTION -> {
                // Description and list info belong only to the LISTS layout and are hidden for
                // regular collections.
                holder.descriptionView.visibility = View.GONE
                holder.additionalInfoContainer.visibility = View.GONE

                holder.outView.visibility = View.GONE
                holder.prereleaseLabel.visibility = View.GONE
                holder.completenessIcon.visibility = View.GONE

                // INVISIBLE keeps the caption rows' space reserved, so the row height does not
                // jump when renderView later fills them and makes them visible.
                holder.upperRow1View.visibility = View.INVISIBLE
                holder.upperRow2View.visibility = View.INVISIBLE
                holder.lowerRow1View.visibility = View.INVISIBLE
                holder.lowerRow2View.visibility = View.INVISIBLE
                // Both image views are emptied so a recycled row does not show the previous item's
                // icon or cover while the loader works. renderView then sets the new bitmap, or
                // hides the thumb when there is none.
                holder.discTypeIcon.setImageBitmap(null)

                holder.thumbView.setImageBitmap(null)

                // Exact string equality with the resolved title decides the case. A hit is treated
                // as a title match only when its text is that same string, for example when the
                // search matched the sort title while a personal title is shown; otherwise it goes
                // to the details line under the title.
                if (hit.text == title) { // text hit in title
                    holder.searchDetailsView.visibility = View.GONE
                    // The prefix labels which field matched. Only notes and personal tags get one,
                    // so a title hit normally has an empty prefix.
                    val prefix = when (hit.field) {
                        ItemField.NOTES -> holder.itemView.context.getString(R.string.notes) + ": "
                        ItemField.PERSONAL_TAGS -> holder.itemView.context.getString(R.string.tags) + ": "
                        else -> ""
                    }

                    // Match ranges index into hit.text alone, so every span must be shifted by the
                    // prefix length to land on the right characters of the combined string.
                    val prefixLength = prefix.length
                    val combined = prefix + hit.text
                    val spannableString = SpannableString(combined)

                    // The whole string first gets the normal title colour; the match spans set
                    // after it take over on their ranges.
                    val foregroundSpan =
                        ForegroundColorSpan(
                            ThemeUtils.getThemeColor(
                                holder.itemView.context,
                                R.attr.text_1Color
                            )
                        )

                    spannableString.setSpan(
                        foregroundSpan,
                        0,
                        combined.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    // Each range is inclusive at both ends while setSpan takes an exclusive end,
                    // hence the +1. For example, prefix "Notes: " (7 characters) with range 2..4
                    // colours characters 9 to 11 of the combined string, that is setSpan(9, 12).
                    for (range in hit.ranges) {
                        val rangeSpan =
                            ForegroundColorSpan(
                                ThemeUtils.getThemeColor(
                                    holder.itemView.context,
                                    R.attr.blue_selectedColor
                                )
                            )
                        spannableString.setSpan(
                            rangeSpan,
                            prefixLength + range.start,
                            prefixLength + range.endInclusive + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    // Title hits replace the plain title with the highlighted string, and the
                    // details line stays hidden.
                    holder.titleView.text = spannableString
                } else { // text hit in other field than title
                    // For a hit in another field the plain title is shown as is, and the matching
                    // text goes on the extra details line.
                    holder.searchDetailsView.visibility = View.VISIBLE
                    val prefix = when (hit.field) {
                        ItemField.NOTES -> holder.itemView.context.getString(R.string.notes) + ": "
                        ItemField.PERSONAL_TAGS -> holder.itemView.context.getString(R.string.tags) + ": "
                        else -> ""
                    }

                    val prefixLength = prefix.length
                    val combined = prefix + hit.text
                    val spannableString = SpannableString(combined)

                    // The details line uses the dimmer text_4 colour as its base, unlike the
                    // text_1 base used when the title itself matched.
                    val foregroundSpan =
                        ForegroundColorSpan(
                            ThemeUtils.getThemeColor(
                                holder.itemView.context,
                                R.attr.text_4Color
                            )
                        )

                    spannableString.setSpan(
                        foregroundSpan,
                        0,
                        combined.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    for (range in hit.ranges) {
                        val rangeSpan =
                            ForegroundColorSpan(
                                ThemeUtils.getThemeColor(
                                    holder.itemView.context,
                                    R.attr.blue_selectedColor
                                )
                            )
                        // Same shift as in the title case: range.start plus the prefix length, to
                        // range.endInclusive plus one.
                        spannableString.setSpan(
                            rangeSpan,
                            prefixLength + range.start,
                            prefixLength + range.endInclusive + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }

                    holder.searchDetailsView.text = spannableString
                    holder.titleView.text = title
                }

                // The key string is what formatData and renderView compare against to pick the
                // regular-collection branch. The views added here are the ones renderView later
                // finds by id.
                val container = DataToViewsLoader.ViewsContainer(CollectionDataKey.REGULAR_COLLECTION_DATA.name)
                    .addView(holder.thumbView)
                    .addView(holder.outView)
                    .addView(holder.prereleaseLabel)
                    .addView(holder.completenessIcon)
                    .addView(holder.upperRow1View)
                    .addView(holder.upperRow2View)
                    .addView(holder.lowerRow1View)
                    .addView(holder.lowerRow2View)
                    .addView(holder.discTypeIcon)

                // A new holder is made for every bind, so bitmaps decoded for one bind are never
                // shared with another row.
                val dataHolder = ItemDataHolder()
                dataHolder.item = hit.entry.item
                imageLoader.enqueueData(dataHolder, container)
            }
            // Unlike the regular branch, the caption rows are set to GONE rather than INVISIBLE,
            // and the completeness icon is not reset here. renderView sets its visibility and the
            // rows' visibility once the loader renders.
            ListState.CollectionKind.MOVIE_COLLECTIONS -> {
                holder.descriptionView.visibility = View.GONE
                holder.additionalInfoContainer.visibility = View.GONE

                holder.outView.visibility = View.GONE
                holder.prereleaseLabel.visibility = View.GONE

                holder.upperRow1View.visibility = View.GONE
                holder.upperRow2View.visibility = View.GONE
                holder.lowerRow1View.visibility = View.GONE
                holder.lowerRow2View.visibility = View.GONE
                holder.discTypeIcon.setImageBitmap(null)

                holder.thumbView.setImageBitmap(null)

                // Highlighting follows exactly the same rules as in the regular collection branch:
                // the title colour or the details colour as base, plus a blue span for each match
                // range shifted by the prefix length.
                if (hit.text == title) { // text hit in title
                    holder.searchDetailsView.visibility = View.GONE
                    val prefix = when (hit.field) {
                        ItemField.NOTES -> holder.itemView.context.getString(R.string.notes) + ": "
                        ItemField.PERSONAL_TAGS -> holder.itemView.context.getString(R.string.tags) + ": "
                        else -> ""
                    }

                    val prefixLength = prefix.length
                    val combined = prefix + hit.text
                    val spannableString = SpannableString(combined)

                    val foregroundSpan =
                        ForegroundColorSpan(
                            ThemeUtils.getThemeColor(
                                holder.itemView.context,
                                R.attr.text_1Color
                            )
                        )

                    spannableString.setSpan(
                        foregroundSpan,
                        0,
                        combined.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    for (range in hit.ranges) {
                        val rangeSpan =
                            ForegroundColorSpan(
                                ThemeUtils.getThemeColor(
                                    holder.itemView.context,
                                    R.attr.blue_selectedColor
                                )
                            )
                        spannableString.setSpan(
                            rangeSpan,
                            prefixLength + range.start,
                            prefixLength + range.endInclusive + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    holder.titleView.text = spannableString
                } else { // text hit in other field than title
                    holder.searchDetailsView.visibility = View.VISIBLE
                    val prefix = when (hit.field) {
                        ItemField.NOTES -> holder.itemView.context.getString(R.string.notes) + ": "
                        ItemField.PERSONAL_TAGS -> holder.itemView.context.getString(R.string.tags) + ": "
                        else -> ""
                    }

                    val prefixLength = prefix.length
                    val combined = prefix + hit.text
                    val spannableString = SpannableString(combined)

                    val foregroundSpan =
                        ForegroundColorSpan(
                            ThemeUtils.getThemeColor(
                                holder.itemView.context,
                                R.attr.text_4Color
                            )
                        )

                    spannableString.setSpan(
                        foregroundSpan,
                        0,
                        combined.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    for (range in hit.ranges) {
                        val rangeSpan =
                            ForegroundColorSpan(
                                ThemeUtils.getThemeColor(
                                    holder.itemView.context,
                                    R.attr.blue_selectedColor
                                )
                            )
                        spannableString.setSpan(
                            rangeSpan,
                            prefixLength + range.start,
                            prefixLength + range.endInclusive + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }

                    holder.searchDetailsView.text = spannableString
                    holder.titleView.text = title
                }

                // Keyed for the movie-collections branch. renderView for this key fills the thumb,
                // completeness icon and caption rows, but does not touch the out label, prerelease
                // label or disc type icon.
                val container =
                    DataToViewsLoader.ViewsContainer(CollectionDataKey.MOVIE_COLLECTIONS_DATA.name)
                        .addView(holder.thumbView)
                        .addView(holder.outView)
                        .addView(holder.prereleaseLabel)
                        .addView(holder.completenessIcon)
                        .addView(holder.upperRow1View)
                        .addView(holder.upperRow2View)
                        .addView(holder.lowerRow1View)
                        .addView(holder.lowerRow2View)
                        .addView(holder.discTypeIcon)

                val dataHolder = ItemDataHolder()
                dataHolder.item = hit.entry.item
                imageLoader.enqueueData(dataHolder, container)
            }
            ListState.CollectionKind.LISTS -> {
                // This cast throws ClassCastException if a hit's item is not a TitleListItem, so
                // every hit in a LISTS adapter must hold one.
                val item = hit.entry.item as TitleListItem
                holder.outView.visibility = View.GONE
                holder.prereleaseLabel.visibility = View.GONE

                holder.upperRow1View.visibility = View.GONE
                holder.upperRow2View.visibility = View.GONE
                holder.lowerRow1View.visibility = View.GONE
                holder.lowerRow2View.visibility = View.GONE

                // An empty or null description hides the view, so no blank line is left in the
                // row.
                if (TextUtils.isEmpty(item.description)) {
                    holder.descriptionView.visibility = View.GONE
                } else {
                    holder.descriptionView.text = item.description
                    holder.descriptionView.visibility = View.VISIBLE
                }

                // List rows show the info block and hide the cover and disc icon. Because the kind
                // never changes for this adapter, the other branches never need to undo these
                // settings.
                holder.additionalInfoContainer.visibility = View.VISIBLE
                holder.thumbContainer.visibility = View.GONE
                holder.discTypeIcon.visibility = View.GONE

                // Same title-or-details highlighting as the other branches; only the data shown
                // around it differs for lists.
                if (hit.text == title) { // text hit in title
                    holder.searchDetailsView.visibility = View.GONE
                    val prefix = when (hit.field) {
                        ItemField.NOTES -> holder.itemView.context.getString(R.string.notes) + ": "
                        ItemField.PERSONAL_TAGS -> holder.itemView.context.getString(R.string.tags) + ": "
                        else -> ""
                    }

                    val prefixLength = prefix.length
                    val combined = prefix + hit.text
                    val spannableString = SpannableString(combined)

                    val foregroundSpan =
                        ForegroundColorSpan(
                            ThemeUtils.getThemeColor(
                                holder.itemView.context,
                                R.attr.text_1Color
                            )
                        )

                    spannableString.setSpan(
                        foregroundSpan,
                        0,
                        combined.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    for (range in hit.ranges) {
                        val rangeSpan =
                            ForegroundColorSpan(
                                ThemeUtils.getThemeColor(
                                    holder.itemView.context,
                                    R.attr.blue_selectedColor
                                )
                            )
                        spannableString.setSpan(
                            rangeSpan,
                            prefixLength + range.start,
                            prefixLength + range.endInclusive + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    holder.titleView.text = spannableString
                } else { // text hit in other field than title
                    holder.searchDetailsView.visibility = View.VISIBLE
                    val prefix = when (hit.field) {
                        ItemField.NOTES -> holder.itemView.context.getString(R.string.notes) + ": "
                        ItemField.PERSONAL_TAGS -> holder.itemView.context.getString(R.string.tags) + ": "
                        else -> ""
                    }

                    val prefixLength = prefix.length
                    val combined = prefix + hit.text
                    val spannableString = SpannableString(combined)

                    val foregroundSpan =
                        ForegroundColorSpan(
                            ThemeUtils.getThemeColor(
                                holder.itemView.context,
                                R.attr.text_4Color
                            )
                        )

                    spannableString.setSpan(
                        foregroundSpan,
                        0,
                        combined.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    for (range in hit.ranges) {
                        val rangeSpan =
                            ForegroundColorSpan(
                                ThemeUtils.getThemeColor(
                                    holder.itemView.context,
                                    R.attr.blue_selectedColor
                                )
                            )
                        spannableString.setSpan(
                            rangeSpan,
                            prefixLength + range.start,
                            prefixLength + range.endInclusive + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }

                    holder.searchDetailsView.text = spannableString
                    holder.titleView.text = title
                }

                // The username line is filled from the item's sortKey field.
                holder.ownerUsernameView.text = item.sortKey

                // Exactly one child movie uses the singular string. Any other count, including 0,
                // is formatted into X_movies; for example, 3 children give the X_movies text with
                // 3 filled in.
                holder.info1View.text = if (item.childMovies.size == 1) holder.itemView.context.getString(R.string.one_movie) else
                    String.format(
                        holder.itemView.context.getString(R.string.X_movies),
                        item.childMovies.size
                    )
                // A null like count counts as 0, and the line is hidden unless there is at least
                // one like. Exactly 1 uses the singular string.
                if ((item.likes ?: 0) > 0) {
                    holder.info2View.text =
                        if (item.likes == 1)
                            holder.itemView.context.getString(R.string.one_like)
                        else
                            String.format(
                                holder.itemView.context.getString(R.string.X_likes),
                                item.likes
                            )
                    holder.info2View.visibility = View.VISIBLE
                } else {
                    holder.info2View.visibility = View.GONE
                }

                // Only the avatar view is handed to the loader for lists; all other list text was
                // already set above.
                val container =
                    DataToViewsLoader.ViewsContainer(CollectionDataKey.LISTS_DATA.name)
                        .addView(holder.ownerAvatarView)

                val dataHolder = ItemDataHolder()
                // For lists, matchText carries the creator id that formatData uses to find or
                // download the avatar; item stays null.
                dataHolder.matchText = item.creatorId
                imageLoader.enqueueData(dataHolder, container)
            }
            else -> {}
        }

        // The tag is what the click listeners and refreshAvatarAnimations read, so it must be set
        // on every bind, including kinds that take the empty branch.
        holder.itemView.tag = hit.entry.item
    }

    /**
     * Every row uses the same layout whatever viewType is, and each new holder is recorded weakly
     * so the list does not keep holders alive.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectionViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.collection_list_view_item_view, parent, false)
        val vh = CollectionViewHolder(view, listenerWeakRef)
        currentItemHolders.add(WeakReference(vh))
        return vh
    }

    /**
     * Stops the loader and drops the holder references. Nothing in the adapter restarts the loader
     * afterwards.
     */
    fun release() {
        imageLoader.stopLoading()
        currentItemHolders.clear()
    }

    /**
     * Converts dimension resources to whole pixels by truncation, so 56.7 becomes 56. A null
     * resources object gives 0 instead of the initial -1.
     */
    fun loadThumbnailSizes(context: Context) {
        thumbWidth =
            context.resources?.getDimension(R.dimen.list_item_thumb_image_width)?.toInt() ?: 0
        thumbHeight =
            context.resources?.getDimension(R.dimen.list_item_thumb_image_height)?.toInt() ?: 0
        avatarWidth =
            context.resources?.getDimension(R.dimen.small_avatar_width)?.toInt() ?: 0
        avatarHeight =
            context.resources?.getDimension(R.dimen.small_avatar_height)?.toInt() ?: 0
    }

    /**
     * With item null, every live holder is checked against the stored selection and animated only
     * when its mark's visibility disagrees with it. With an item, only holders whose tagged item
     * has the same server id are animated, whatever their current visibility.
     */
    fun refreshAvatarAnimations(item: MediaItem?) {
        // An explicit iterator is used so entries whose holder has been collected can be removed
        // while looping.
        val it = currentItemHolders.listIterator()
        while (it.hasNext()) {
            val holder = it.next().get()
            if (holder == null) {
                it.remove()
                continue
            }

            // A holder whose tag is not a MediaItem gets an empty id and is then matched or
            // checked under that empty id.
            val holderItem = holder.itemView.tag as? MediaItem
            val holderIdOnServer = holderItem?.idOnServer ?: ""

            // The collection settings are fetched again for each holder, and a null result counts
            // as not selected.
            if (item == null) {
                val listState = ItemDatabase.getCollectionSettings()
                val isSelectedOnServer = listState?.isSelectedOnServer(holderIdOnServer) ?: false
                if (isSelectedOnServer) {
                    // Zooms in only from INVISIBLE and scales out only from VISIBLE, so repeated
                    // calls do not replay an animation on a mark already in the right state.
                    if (holder.selectionMarkView.visibility == View.INVISIBLE) {
                        holder.selectionMarkView.startAnimation(
                            Transitions.zoomIn(holder.selectionMarkView)
                        )
                    }
                } else {
                    if (holder.selectionMarkView.visibility == View.VISIBLE) {
                        holder.selectionMarkView.startAnimation(
                            Transitions.scaleOut(holder.selectionMarkView)
                        )
                    }
                }
            } else {
                // Targeted refresh: this branch does not check the current visibility, so the
                // animation plays even if the mark already shows the new state.
                if (holderIdOnServer == item.idOnServer) {
                    val listState = ItemDatabase.getCollectionSettings()
                    val isSelectedOnServer = listState?.isSelectedOnServer(holderIdOnServer) ?: false
                    if (isSelectedOnServer) {
                        holder.selectionMarkView.startAnimation(
                            Transitions.zoomIn(holder.selectionMarkView)
                        )
                    } else {
                        holder.selectionMarkView.startAnimation(
                            Transitions.scaleOut(holder.selectionMarkView)
                        )
                    }
                }
            }
        }
    }

    /**
     * Does the heavy work for one queued entry: it decodes a cover or avatar into the
     * ItemDataHolder and loads item details. It returns a message string for the two list failures
     * and null otherwise.
     */
    override fun formatData(data: DataToViewsLoader.DataHolder, key: String?): String? {
        if (key == CollectionDataKey.REGULAR_COLLECTION_DATA.name) {
            val holder = data.value as ItemDataHolder
            val item = holder.item!!

            // The cover id defaults to the item's own server id. With the use-disc-info setting
            // on, a Disc that has a connected movie item id uses that id instead.
            var loadId = item.idOnServer ?: ""
            // The explicit cast is safe only because itemType DISC is expected to go with a Disc
            // instance; a mismatch would throw ClassCastException.
            if (item.itemType == ItemType.DISC && SettingsManager.isUseDiscInfo()) {
                val disc = item as Disc
                if (!TextUtils.isEmpty(disc.connectedMovieItemId)) loadId =
                    disc.connectedMovieItemId ?: ""
            }

            if (!TextUtils.isEmpty(loadId)) {
                val side = CoverImage.CoverSide.FRONT
                // Looks for the front cover only; an empty result moves on to the item's own id
                // below.
                var thumbPath =
                    DataFolders.findCoverPath(loadId, side)

                // Fall back to the item's own cover
                if (TextUtils.isEmpty(thumbPath)) {
                    // This retry only helps when loadId was a connected movie id. When loadId
                    // already was idOnServer it repeats the same lookup.
                    if (!TextUtils.isEmpty(item.idOnServer)) {
                        thumbPath =
                            DataFolders.findCoverPath(item.idOnServer!!, side)
                    }
                }

                if (!TextUtils.isEmpty(thumbPath)) {
                    // First pass with inJustDecodeBounds reads only the image size, without
                    // allocating pixels, so a sample size can be chosen for the thumb dimensions
                    // before the real decode.
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(thumbPath, options)
                    options.inSampleSize =
                        MediaUtils.calculateInSampleSize(options, thumbWidth, thumbHeight)
                    options.inJustDecodeBounds = false
                    // RGB_565 uses 2 bytes per pixel instead of 4, halving thumbnail memory at the
                    // cost of alpha. Dithering softens the colour banding this causes.
                    options.inPreferredConfig = Bitmap.Config.RGB_565
                    options.inDither = true
                    // A decode that throws leaves the thumbnail null, and renderView then makes
                    // the thumb invisible.
                    holder.thumbnail = try {
                        BitmapFactory.decodeFile(thumbPath, options)
                    } catch (ignored: Exception) {
                        null
                    }
                }
            }

            // Discs, movies and TV series load their full data from the database here, so
            // renderView can describe their caption fields. Other types skip this and keep
            // whatever they were bound with.
            when (item.itemType) {
                ItemType.DISC -> {
                    item.loadFromDatabase()
                    item.onLoaded()
                }
                ItemType.MOVIE -> {
                    item.loadFromDatabase()
                    item.onLoaded()
                }
                ItemType.TV_SERIES -> {
                    item.loadFromDatabase()
                    item.onLoaded()
                }
                else -> {}
            }
        } else if (key == CollectionDataKey.MOVIE_COLLECTIONS_DATA.name) {
            // Same cover handling as the regular branch, without the disc redirect or the retry
            // with the item's own id.
            val holder = data.value as ItemDataHolder
            val item = holder.item!!

            val loadId = item.idOnServer ?: ""

            if (!TextUtils.isEmpty(loadId)) {
                val thumbPath =
                    DataFolders.findCoverPath(loadId, CoverImage.CoverSide.FRONT)

                if (!TextUtils.isEmpty(thumbPath)) {
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(thumbPath, options)
                    options.inSampleSize =
                        MediaUtils.calculateInSampleSize(options, thumbWidth, thumbHeight)
                    options.inJustDecodeBounds = false
                    options.inPreferredConfig = Bitmap.Config.RGB_565
                    options.inDither = true
                    holder.thumbnail = try {
                        BitmapFactory.decodeFile(thumbPath, options)
                    } catch (ignored: Exception) {
                        null
                    }
                }
            }

            // Only MOVIE_COLLECTION items load from the database in this branch.
            when (item.itemType) {
                ItemType.MOVIE_COLLECTION -> {
                    item.loadFromDatabase()
                    item.onLoaded()
                }
                else -> {}
            }
        } else if (key == CollectionDataKey.LISTS_DATA.name) {
            // Avatar branch for lists. A missing or empty creator id returns an error message at
            // once, without touching the disk.
            val userId = (data.value as ItemDataHolder).matchText
            if (TextUtils.isEmpty(userId))
                return "Error loading user data: userId is null"

            // The avatar path is derived from the creator id, and the download step only runs when
            // no file exists there yet.
            val thumbPath =
                DataFolders.getUserAvatarPath(userId!!)
            // The user is looked up by creator id, and a user without an avatar URL leaves the
            // file absent.
            if (!File(thumbPath).exists()) {
                val user = ItemDatabase.loadUserByCreatorId(userId)
                if (user != null && !TextUtils.isEmpty(user.avatarUrl)) {
                    // The download target is built from the loaded user's userId, which !!
                    // requires to be non-null.
                    val destUrl = DataFolders.getUserAvatarPath(user.userId!!)
                    // A non-null result from downloadToFile is a failure message; it is passed
                    // back with a prefix, and no decode is attempted.
                    val error = SyncManager.downloadToFile(user.avatarUrl!!, destUrl)
                    if (error != null)
                        return "Failed to download user avatar image from server: " + error
                }
            }
            // The bounds pass reads the image size into options, while decodeOptions carries the
            // sample size, RGB_565 and dither settings for the real decode.
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(thumbPath, options)
            val decodeOptions = BitmapFactory.Options()
            decodeOptions.inSampleSize =
                MediaUtils.calculateInSampleSize(decodeOptions, avatarWidth, avatarHeight)
            decodeOptions.inJustDecodeBounds = false
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565
            decodeOptions.inDither = true
            // A failed or missing decode leaves avatar null, and renderView then shows the theme's
            // placeholder drawable.
            try {
                (data.value as ItemDataHolder).avatar =
                    BitmapFactory.decodeFile(thumbPath, decodeOptions)
            } catch (ignored: Exception) {

            }
        }
        // Reached after both collection branches and after any list avatar decode, whether or not
        // a bitmap was produced.
        return null
    }

    /**
     * Turns a formatted entry into view changes. Each branch posts its work to the main thread
     * through a Handler on the main Looper, so the views are only touched on the UI thread even if
     * the caller is not there. It always returns null.
     */
    override fun renderView(
        viewsContainer: DataToViewsLoader.ViewsContainer,
        dataContainer: DataToViewsLoader.DataHolder
    ): String? {
        // A container without a context is skipped entirely, and nothing is posted for it.
        if (viewsContainer.context == null)
            return null

        val key = viewsContainer.key

        if (key == CollectionDataKey.REGULAR_COLLECTION_DATA.name) {
            // Everything inside runs later, on the main thread, and finds its views by id through
            // the container rather than through a holder.
            Handler(Looper.getMainLooper()).post {
                val thumbView =
                    viewsContainer.findView(R.id.thumb) as? ImageView
                // No bitmap makes the thumb invisible instead of gone, so the row keeps its
                // layout.
                thumbView?.visibility =
                    if ((dataContainer.value as ItemDataHolder).thumbnail == null)
                        View.INVISIBLE
                    else
                        View.VISIBLE

                (viewsContainer.findView(R.id.thumb) as? ImageView)?.setImageBitmap(
                    (dataContainer.value as ItemDataHolder).thumbnail
                )

                // Item-dependent parts run only when an item is present and the context is still
                // set at the time the posted block runs.
                val holder = dataContainer.value as ItemDataHolder
                if (holder.item != null) {
                    if (viewsContainer.context != null) {
                        val item = holder.item!!

                        // The icon shows only when the setting is on and completeness is below
                        // 100. For example, 80 shows the drawable BitmapLoader picks for 80, while
                        // 100 hides it.
                        val completeness = item.images.completeness
                        val completenessView =
                            viewsContainer.findView(R.id.completeness) as? ImageView
                        if (showCompleteness && completeness < 100) {
                            completenessView?.visibility = View.VISIBLE
                            completenessView?.setImageResource(
                                BitmapLoader.getCompletenessDrawable(
                                    completeness
                                )
                            )
                        } else {
                            completenessView?.visibility = View.GONE
                        }

                        // Each caption picks the format set for the item's runtime type. Any type
                        // other than Disc, Movie or TvSeries uses the disc formats.
                        val upperRow1 =
                            RowType.describe(
                                viewsContainer.context!!,
                                when (item) {
                                    is Disc -> discUpperRow1Format
                                    is Movie -> movieUpperRow1Format
                                    is TvSeries -> serieUpperRow1Format
                                    else -> discUpperRow1Format
                                },
                                item
                            )

                        val upperRowSeparator =
                            when (item) {
                                is Disc -> discUpperRowSeparatorFormat
                                is Movie -> movieUpperRowSeparatorFormat
                                is TvSeries -> serieUpperRowSeparatorFormat
                                else -> discUpperRowSeparatorFormat
                            }

                        val upperRow2 =
                            RowType.describe(
                                viewsContainer.context!!,
                                when (item) {
                                    is Disc -> discUpperRow2Format
                                    is Movie -> movieUpperRow2Format
                                    is TvSeries -> serieUpperRow2Format
                                    else -> discUpperRow2Format
                                },
                                item
                            )

                        val lowerRow1 =
                            RowType.describe(
                                viewsContainer.context!!,
                                when (item) {
                                    is Disc -> discLowerRow1Format
                                    is Movie -> movieLowerRow1Format
                                    is TvSeries -> serieLowerRow1Format
                                    else -> discLowerRow1Format
                                },
                                item
                            )

                        val lowerRowSeparator =
                            when (item) {
                                is Disc -> discLowerRowSeparatorFormat
                                is Movie -> movieLowerRowSeparatorFormat
                                is TvSeries -> serieLowerRowSeparatorFormat
                                else -> discLowerRowSeparatorFormat
                            }

                        val lowerRow2 =
                            RowType.describe(
                                viewsContainer.context!!,
                                when (item) {
                                    is Disc -> discLowerRow2Format
                                    is Movie -> movieLowerRow2Format
                                    is TvSeries -> serieLowerRow2Format
                                    else -> discLowerRow2Format
                                },
                                item
                            )

                        val upperRow1View =
                            viewsContainer.findView(R.id.upper_row_1) as? TextView
                        // The separator is appended to the first part only when both parts have
                        // text. With row 1 "Alien", row 2 "1979" and separator " - ", the first
                        // view shows "Alien - " and the second "1979"; if row 2 is empty, the
                        // first shows just "Alien".
                        upperRow1View?.text =
                            upperRow1 + if (TextUtils.isEmpty(upperRow1) || TextUtils.isEmpty(
                                    upperRow2
                                )
                            ) "" else upperRowSeparator

                        val upperRow2View =
                            viewsContainer.findView(R.id.upper_row_2) as? TextView
                        upperRow2View?.text = upperRow2

                        val lowerRow1View =
                            viewsContainer.findView(R.id.lower_row_1) as? TextView
                        lowerRow1View?.text =
                            lowerRow1 + if (TextUtils.isEmpty(lowerRow1) || TextUtils.isEmpty(
                                    lowerRow2
                                )
                            ) "" else lowerRowSeparator

                        val lowerRow2View =
                            viewsContainer.findView(R.id.lower_row_2) as? TextView
                        lowerRow2View?.text = lowerRow2

                        // All four rows are made visible together, reversing the INVISIBLE set
                        // during bind, even when a row's text is empty.
                        upperRow1View?.visibility = View.VISIBLE
                        upperRow2View?.visibility = View.VISIBLE
                        lowerRow1View?.visibility = View.VISIBLE
                        lowerRow2View?.visibility = View.VISIBLE

                        val discTypeView =
                            viewsContainer.findView(R.id.disc_type) as? ImageView
                        // The icon is chosen from the item type plus disc-only details. Non-discs
                        // pass false for 3D and box set, and DiscType.UNDEFINED.
                        if (discTypeView != null) {
                            val isDisc = item is Disc
                            val mediaType = item.itemType
                            val is3dDisc =
                                if (isDisc) (item as Disc).is3d else false
                            val boxSetInfoComplete =
                                if (isDisc) (item as Disc).boxSetInfo.isBoxSet else false
                            // The crew type is passed for movies and series only; other items pass
                            // an empty string.
                            val movieType =
                                if (item is Movie)
                                    item.crew.type
                                else if (item is TvSeries)
                                    item.crew.type
                                else
                                    ""
                            MediaTypeIcons.setMediaTypeIcon(
                                discTypeView,
                                mediaType,
                                is3dDisc,
                                boxSetInfoComplete,
                                movieType,
                                if (isDisc) (item as Disc).primaryDiscType else DiscType.UNDEFINED
                            )
                        }
                    }
                }

                // Loan state and the release countdown are handled outside the item null check.
                // With no item, the else branch leaves both labels as they were.
                val outView = viewsContainer.findView(R.id.out) as? TextView
                val prereleaseLabel =
                    viewsContainer.findView(R.id.prerelease_countdown_label) as? TextView
                var prerelease = -1L

                // A lent item shows the out label and never a countdown. Otherwise the countdown
                // appears only when the setting is on and the release date lies in the future.
                when (val item = holder.item) {
                    is Disc -> {
                        prerelease = item.releaseDate
                        if (item.crew.loanInfo.isLent) {
                            outView?.visibility = View.VISIBLE
                            prereleaseLabel?.visibility = View.GONE
                        } else if (SettingsManager.isPrereleaseCountdownEnabled()) {
                            outView?.visibility = View.GONE

                            // Days are truncated, then 1 is added, so any future moment counts as
                            // at least one day. For example, 36 hours ahead converts to 1 day and
                            // shows "2", and 10 minutes ahead shows "1". A date now or in the past
                            // hides the label.
                            val currentDate = Date().time
                            val diffMs = prerelease - currentDate
                            if (diffMs > 0) {
                                val days =
                                    TimeUnit.DAYS.convert(
                                        diffMs,
                                        TimeUnit.MILLISECONDS
                                    )
                                prereleaseLabel?.text = (days + 1).toString()
                                prereleaseLabel?.visibility = View.VISIBLE
                            } else {
                                prereleaseLabel?.visibility = View.GONE
                            }
                        } else {
                            outView?.visibility = View.GONE
                            prereleaseLabel?.visibility = View.GONE
                        }
                    }
                    is Movie -> {
                        // Movies count down to their country release date, while discs use their
                        // own release date.
                        prerelease = item.countryReleaseDate
                        if (item.crew.loanInfo.isLent) {
                            outView?.visibility = View.VISIBLE
                            prereleaseLabel?.visibility = View.GONE
                        } else if (SettingsManager.isPrereleaseCountdownEnabled()) {
                            outView?.visibility = View.GONE

                            val currentDate = Date().time
                            val diffMs = prerelease - currentDate
                            if (diffMs > 0) {
                                val days =
                                    TimeUnit.DAYS.convert(
                                        diffMs,
                                        TimeUnit.MILLISECONDS
                                    )
                                prereleaseLabel?.text = (days + 1).toString()
                                prereleaseLabel?.visibility = View.VISIBLE
                            } else {
                                prereleaseLabel?.visibility = View.GONE
                            }
                        } else {
                            outView?.visibility = View.GONE
                            prereleaseLabel?.visibility = View.GONE
                        }
                    }
                    is TvSeries -> {
                        // Series never show the out label or a countdown.
                        outView?.visibility = View.GONE
                        prereleaseLabel?.visibility = View.GONE
                    }
                    else -> Unit
                }
            }
        } else if (key == CollectionDataKey.MOVIE_COLLECTIONS_DATA.name) {
            // Same thumb, completeness and caption handling as the regular branch, but with the
            // fixed movie-collection formats for every item, and no disc icon or loan and
            // countdown labels.
            Handler(Looper.getMainLooper()).post {
                val thumbView =
                    viewsContainer.findView(R.id.thumb) as? ImageView
                thumbView?.visibility =
                    if ((dataContainer.value as ItemDataHolder).thumbnail == null)
                        View.INVISIBLE
                    else
                        View.VISIBLE

                (viewsContainer.findView(R.id.thumb) as? ImageView)?.setImageBitmap(
                    (dataContainer.value as ItemDataHolder).thumbnail
                )

                val holder = dataContainer.value as ItemDataHolder
                if (holder.item != null) {
                    if (viewsContainer.context != null) {
                        val item = holder.item!!

                        val completeness = item.images.completeness
                        val completenessView =
                            viewsContainer.findView(R.id.completeness) as? ImageView
                        if (showCompleteness && completeness < 100) {
                            completenessView?.visibility = View.VISIBLE
                            completenessView?.setImageResource(
                                BitmapLoader.getCompletenessDrawable(
                                    completeness
                                )
                            )
                        } else {
                            completenessView?.visibility = View.GONE
                        }

                        val upperRow1 =
                            RowType.describe(
                                viewsContainer.context!!,
                                movieCollectionsUpperRow1Format,
                                item
                            )

                        val upperRowSeparator =
                            movieCollectionsUpperRowSeparatorFormat

                        val upperRow2 =
                            RowType.describe(
                                viewsContainer.context!!,
                                movieCollectionsUpperRow2Format,
                                item
                            )

                        val lowerRow1 =
                            RowType.describe(
                                viewsContainer.context!!,
                                movieCollectionsLowerRow1Format,
                                item
                            )

                        val lowerRowSeparator =
                            movieCollectionsLowerRowSeparatorFormat

                        val lowerRow2 =
                            RowType.describe(
                                viewsContainer.context!!,
                                movieCollectionsLowerRow2Format,
                                item
                            )

                        val upperRow1View =
                            viewsContainer.findView(R.id.upper_row_1) as? TextView
                        upperRow1View?.text =
                            upperRow1 + if (TextUtils.isEmpty(upperRow1) || TextUtils.isEmpty(
                                    upperRow2
                                )
                            ) "" else upperRowSeparator

                        val upperRow2View =
                            viewsContainer.findView(R.id.upper_row_2) as? TextView
                        upperRow2View?.text = upperRow2

                        val lowerRow1View =
                            viewsContainer.findView(R.id.lower_row_1) as? TextView
                        lowerRow1View?.text =
                            lowerRow1 + if (TextUtils.isEmpty(lowerRow1) || TextUtils.isEmpty(
                                    lowerRow2
                                )
                            ) "" else lowerRowSeparator

                        val lowerRow2View =
                            viewsContainer.findView(R.id.lower_row_2) as? TextView
                        lowerRow2View?.text = lowerRow2

                        upperRow1View?.visibility = View.VISIBLE
                        upperRow2View?.visibility = View.VISIBLE
                        lowerRow1View?.visibility = View.VISIBLE
                        lowerRow2View?.visibility = View.VISIBLE
                    }
                }
            }
        } else if (key == CollectionDataKey.LISTS_DATA.name) {
            // Only the owner avatar is updated for lists. A null bitmap, from a missing user, a
            // failed download or a failed decode, falls back to the theme's placeholder drawable.
            Handler(Looper.getMainLooper()).post {
                val avatarView =
                    viewsContainer.findView(R.id.owner_avatar) as? ImageView
                if (avatarView != null) {
                    val bitmap = (dataContainer.value as ItemDataHolder).avatar
                    if (bitmap == null)
                        avatarView.setImageDrawable(
                            ThemeUtils.getThemeDrawable(
                                avatarView.context,
                                R.attr.profile_avatar_placeholder_drawable
                            )
                        )
                    else
                        avatarView.setImageBitmap(bitmap)
                }
            }
        }

        // Both known errors were already returned by formatData, so rendering itself reports
        // nothing.
        return null
    }

    /**
     * Counts the hits in the list passed to the constructor, so it reflects any later changes made
     * to that list.
     */
    override fun getItemCount(): Int = searchResult.size

    /**
     * Their names are the string keys that link a ViewsContainer built in onBindViewHolder to the
     * matching branches of formatData and renderView.
     */
    enum class CollectionDataKey {
        REGULAR_COLLECTION_DATA,
        MOVIE_COLLECTIONS_DATA,
        LISTS_DATA
    }

    /**
     * Carries one queued entry's input (item or matchText) and its decoded output (thumbnail or
     * avatar) from formatData to renderView. Collection rows use item and thumbnail; list rows use
     * matchText and avatar.
     */
    class ItemDataHolder : DataToViewsLoader.DataHolder.LoadCallback {
        var item: MediaItem? = null
        var thumbnail: Bitmap? = null
        var matchText: String? = null
        var avatar: Bitmap? = null

        /**
         * Recycles whichever bitmaps are present and not already recycled. A recycled bitmap can
         * no longer be drawn, so this must not run while a view still displays it.
         */
        override fun onLoaded() {
            val thumb = thumbnail
            if (thumb != null && !thumb.isRecycled) {
                thumb.recycle()
            }
            val usrAvatar = avatar
            if (usrAvatar != null && !usrAvatar.isRecycled) {
                usrAvatar.recycle()
            }

        }
    }

    /**
     * Clicks deliver the MediaItem stored in the row's tag.
     */
    interface CollectionItemListener {
        fun onItemLongClicked(item: MediaItem)
        fun onItemClicked(item: MediaItem)
    }

    /**
     * Looks up every child view once, at creation. The declared types are non-null, so a layout
     * missing any of these ids throws when the holder is built.
     */
    class CollectionViewHolder(val view: View, listenerWeakRef: WeakReference<CollectionItemListener>) :
        RecyclerView.ViewHolder(view) {
        private var cachedText: String = ""
        val thumbContainer: RelativeLayout = view.findViewById(R.id.thumb_container)
        val thumbView: ImageView = view.findViewById(R.id.thumb)
        val thumbBackground: ImageView =
            view.findViewById(R.id.thumb_background)
        val thumbPlaceholderIcon: ImageView =
            view.findViewById(R.id.thumb_placeholder_icon)
        val titleView: TextView = view.findViewById(R.id.title)
        val searchDetailsView: TextView =
            view.findViewById(R.id.search_details)
        val discTypeIcon: ImageView =
            view.findViewById(R.id.disc_type)

        val descriptionView: TextView = view.findViewById(R.id.description)
        val additionalInfoContainer: LinearLayout =
            view.findViewById(R.id.additional_info_container)
        val ownerUsernameView: TextView =
            view.findViewById(R.id.owner_username)
        val ownerAvatarView: ImageView =
            view.findViewById(R.id.owner_avatar)
        val info1View: TextView = view.findViewById(R.id.info1)
        val info2View: TextView = view.findViewById(R.id.info2)

        val upperRow1View: TextView = view.findViewById(R.id.upper_row_1)
        val upperRow2View: TextView = view.findViewById(R.id.upper_row_2)
        val lowerRow1View: TextView = view.findViewById(R.id.lower_row_1)
        val lowerRow2View: TextView = view.findViewById(R.id.lower_row_2)
        val outView: TextView = view.findViewById(R.id.out)
        val prereleaseLabel: TextView =
            view.findViewById(R.id.prerelease_countdown_label)
        val completenessIcon: ImageView =
            view.findViewById(R.id.completeness)

        val separatorView: View = view.findViewById(R.id.separator)
        /**
         * Shown or hidden only through the zoomIn and scaleOut animations started by
         * refreshAvatarAnimations.
         */
        val selectionMarkView: ImageView =
            view.findViewById(R.id.selection_mark)

        init {
            // The listener is read through the weak reference at click time; if it has been
            // collected, or the tag is not a MediaItem, the click does nothing.
            view.setOnClickListener { view: View? ->
                if (view != null && view.tag is MediaItem) {
                    val listener = listenerWeakRef.get()
                    if (listener != null) listener.onItemClicked(view.tag as MediaItem)
                }
            }
            // Returning true marks the long click as handled, including when no listener is
            // present.
            view.setOnLongClickListener { view: View? ->
                if (view != null && view.tag is MediaItem) {
                    val listener = listenerWeakRef.get()
                    if (listener != null) listener.onItemLongClicked(view.tag as MediaItem)
                }
                true
            }
        }
    }
}
