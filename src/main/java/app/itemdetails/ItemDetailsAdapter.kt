/*
 * Turns one media item into a flat row list for a RecyclerView: a header row, then a title row for
 * each section followed by that section's field rows, then a footer row. rebuildRows fills that
 * list from the item type's stored layout, falling back to defaults, and drops empty fields and
 * sections unless the show-empty flags or field reorder mode keep them. Entering a reorder mode
 * rebuilds the rows and refreshes the list. Exiting saves the order read back from the rows, then
 * rebuilds. Drags and swipes edit the rows directly through onRowMoved and onRowRemoved. Binding
 * picks each holder from the row type and sends clicks to the owning fragment, which is reached
 * through weak references.
 */
package app.itemdetails

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.details.ButtonViewHolder
import app.details.CommentsViewHolder
import app.details.CoversFlowViewHolder
import app.details.DetailsViewHolder
import app.details.DoubleLineDetailsHolder
import app.details.DraggableDetailsViewHolder
import app.details.FooterHolder
import app.details.MultilineTextHolder
import app.details.PartOfCollectionHolder
import app.details.PersonalRatingHolder
import app.details.PlaceholderHolder
import app.details.ReviewsHolder
import app.details.RowViewType
import app.details.SectionTitleHolder
import app.details.SingleLineDetailsViewHolder
import app.details.TagsFlowViewHolder
import app.details.fields.AudioTrackRow
import app.details.fields.BaseRow
import app.details.fields.ButtonRow
import app.details.fields.CountryRow
import app.details.fields.DetailsLayoutSettings
import app.details.fields.FieldDescriptor
import app.details.fields.LanguageRow
import app.details.fields.PersonRow
import app.details.fields.SectionRow
import app.details.fields.SubtitleRow
import app.movies.ConnectionType
import app.movies.Country
import app.movies.CoverImage
import app.movies.Disc2
import app.movies.MediaItem
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.TitleListItem
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import settings.AppSettings
import androidx.fragment.app.Fragment
import app.movies.SearchFilter
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.itemdetails.ItemDetailsPagerItemView
import dk.alvelor.mymoviesforandroidcore.ui.itemdetails.adapteritemviewholders.ItemCollectionViewRowItemViewHolder
import java.lang.ref.WeakReference

/**
 * Rows of one item details page: the header, then each section of the item type's layout
 * (DetailsLayoutSettings) with its fields, then the footer. In the field and section reorder modes
 * rows can be moved and swiped away; the new order is read back with groupFieldsBySection and
 * getSectionTypes.
 */
class ItemDetailsAdapter(
    val viewRef: WeakReference<ItemDetailsPagerItemView>,
    private val item: MediaItem,
    private val focusedIndex: Int,
    private val itemDataSource: ConnectionType,
    private val showEmptyFields: Boolean,
    private val showEmptySections: Boolean,
    private val allowEditing: Boolean,
    private val allowReordering: Boolean,
    private val itemIdsSource: ItemDetailsFragment.ItemIdsSource
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemDetailsPagerItemView.ItemDetailsListener {

    /**
     * The one list behind the item count, the view types and the saved order. After rebuildRows,
     * index 0 is the TOP_VIEW row and the last index is the FOOTER_VIEW row; onRowMoved and
     * addSection rely on both.
     */
    private val rows = ArrayList<BaseRow>()
    /**
     * These flags change what rebuildRows produces, so they are only set inside the enter and exit
     * methods, each of which rebuilds right away.
     */
    private var fieldReorderActive = false
    private var sectionReorderActive = false
    /**
     * The header holder bound most recently; getSortOption reads whether it is flipped.
     */
    private var topHolder: DetailsViewHolder? = null

    init {
        // Rows are filled before the adapter is attached, so no notify is needed here; both
        // reorder flags are still false, so the normal layout is built.
        rebuildRows()
    }

    fun getDetailsItem(): MediaItem = item

    fun getRows(): ArrayList<BaseRow> = rows

    fun getRowAt(position: Int): BaseRow = rows[position]

    fun getFieldReorderActive() = fieldReorderActive

    fun getSectionReorderActive() = sectionReorderActive

    /**
     * Two weak hops; null once the view or fragment is gone, or when the fragment is another type,
     * and every click handler then does nothing through ?.
     */
    private fun fragment(): ItemDetailsFragment? = viewRef.get()?.fragmentRef?.get() as? ItemDetailsFragment

    /**
     * A stored list for this item type is used as it is, even when empty; defaults are used only
     * when no entry exists.
     */
    private fun sections(): ArrayList<DetailsSection> =
        DetailsLayoutSettings.getSectionsByType()[item.itemType] ?: DetailsLayoutSettings.getDefaultSections(item.itemType)

    /**
     * The same fallback per section: a section missing from the stored field map gets its default
     * fields.
     */
    private fun fieldsOf(section: DetailsSection): ArrayList<ItemDetailsField> =
        DetailsLayoutSettings.getFieldsByType()[item.itemType]?.get(section)
            ?: DetailsLayoutSettings.getDefaultFieldsForSection(item.itemType, section)

    /**
     * A field counts as empty when it has no text; fields whose value cannot be computed for this
     * item count as empty too.
     */
    private fun hasValue(row: FieldDescriptor): Boolean {
        // Without a live view there is no context to compute with, so the field counts as empty
        // and is hidden unless empty fields are shown.
        val context = viewRef.get()?.context ?: return false
        return try {
            // Icons alone are enough: a field with no text but a flag icon still counts as having
            // a value.
            row.getValue(context, item).isNotEmpty() || row.getIcons(context, item).isNotEmpty()
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * The rows of the sections whose content is not a list of configurable fields: persons,
     * tracks, countries, languages, flows and lists.
     */
    fun generateFieldRowsForNotConfigurableSection(section: DetailsSection): ArrayList<BaseRow> {
        val result = ArrayList<BaseRow>()
        // One person list serves all four person sections, split by whether the role is ACTOR.
        val persons: List<SearchFilter> = item.cast.persons
        when (section) {
            // Keeps list order and stops at TOP_PERSONS: with 8 actors, the first 5 get rows.
            DetailsSection.TOP_CAST -> persons.filter { it.role == SearchFilter.PersonRole.ACTOR }.take(TOP_PERSONS).forEach { result.add(PersonRow(it)) }
            DetailsSection.TOP_CREW -> persons.filter { it.role != SearchFilter.PersonRole.ACTOR }.take(TOP_PERSONS).forEach { result.add(PersonRow(it)) }
            DetailsSection.FULL_CAST -> persons.filter { it.role == SearchFilter.PersonRole.ACTOR }.forEach { result.add(PersonRow(it)) }
            DetailsSection.FULL_CREW -> persons.filter { it.role != SearchFilter.PersonRole.ACTOR }.forEach { result.add(PersonRow(it)) }
            // Tracks, subtitles, countries and languages depend on the item's class; any other
            // item gives no rows here, so the section is empty.
            DetailsSection.AUDIO_TRACKS -> (item as? Disc2)?.audioTracks?.forEach { result.add(AudioTrackRow(it)) }
            DetailsSection.SUBTITLES -> (item as? Disc2)?.subtitles?.tracks?.forEach { result.add(SubtitleRow(it)) }
            DetailsSection.PRODUCTION_COUNTRIES -> (item as? Movie)?.productionCountries?.forEach { result.add(CountryRow(it)) }
            DetailsSection.SPOKEN_LANGUAGES -> (item as? Movie)?.spokenLanguages?.forEach { result.add(LanguageRow(it)) }
            // These go through addIfShown, so they obey showEmptyFields and field reorder mode
            // like configurable fields do.
            DetailsSection.DESCRIPTION -> addIfShown(result, FieldDescriptor(ItemDetailsField.DESCRIPTION))
            DetailsSection.EXTRA_FEATURES -> addIfShown(result, FieldDescriptor(ItemDetailsField.EXTRA_FEATURES))
            DetailsSection.COMPLETENESS -> {
                addIfShown(result, FieldDescriptor(ItemDetailsField.COMPLETENESS_SUMMARY))
                addIfShown(result, FieldDescriptor(ItemDetailsField.COMPLETENESS_DETAILS))
                // With editing allowed, the button alone keeps COMPLETENESS non-empty, so the
                // section shows even when both fields are empty.
                if (allowEditing) result.add(ButtonRow(ItemDetailsField.COMPLETENESS_ADD_MISSING_DATA_BUTTON))
            }
            // The flow and collection rows need children; the four sections after them always add
            // their row, so those sections always show.
            DetailsSection.CHILDREN_FLOW -> if (hasChildren()) result.add(FieldDescriptor(ItemDetailsField.COVERS_FLOW))
            DetailsSection.CHILDREN_ITEM_COLLECTION -> if (hasChildren()) result.add(FieldDescriptor(ItemDetailsField.ITEM_COLLECTION))
            DetailsSection.PART_OF -> result.add(FieldDescriptor(ItemDetailsField.PART_OF_CONTENT))
            DetailsSection.COMMENTS -> result.add(FieldDescriptor(ItemDetailsField.COMMENTS_LIST))
            DetailsSection.REVIEWS -> result.add(FieldDescriptor(ItemDetailsField.REVIEW_LIST))
            DetailsSection.TAGS_FLOW -> result.add(FieldDescriptor(ItemDetailsField.TAGS_FLOW))
            else -> {}
        }
        return result
    }

    /** The flow and the collection rows show a movie collection's and a list's movies. */
    private fun hasChildren(): Boolean = item.children.isNotEmpty() || (item as? MovieCollectionItem)?.childMovies?.isNotEmpty() == true ||
        (item as? TitleListItem)?.childMovies?.isNotEmpty() == true

    private fun addIfShown(rows: ArrayList<BaseRow>, row: FieldDescriptor) {
        // Field reorder mode shows every field, empty ones included, so each can be moved or
        // swiped.
        if (showEmptyFields || fieldReorderActive || hasValue(row)) rows.add(row)
    }

    /**
     * Rebuilds the rows from the stored layout: in section reorder mode only the section titles.
     */
    fun rebuildRows() {
        rows.clear()
        // The header always comes first, whatever the stored layout holds.
        rows.add(SectionRow(DetailsSection.TOP_VIEW))
        for (section in sections()) {
            // Header, footer and UNDEFINED in the stored list are skipped, so the ends appear
            // exactly once and only at the ends.
            if (section == DetailsSection.TOP_VIEW || section == DetailsSection.FOOTER_VIEW || section == DetailsSection.UNDEFINED) continue
            // Section reorder shows title rows only, so getSectionTypes reads a clean order and no
            // field rows get dragged along.
            if (sectionReorderActive) {
                rows.add(SectionRow(section))
                continue
            }
            val sectionRows = ArrayList<BaseRow>()
            // Expandable sections list their configurable fields; all others build fixed rows from
            // the item.
            if (section.isExpandable()) {
                for (field in fieldsOf(section)) addIfShown(sectionRows, FieldDescriptor(field))
            } else {
                sectionRows.addAll(generateFieldRowsForNotConfigurableSection(section))
            }
            // An empty section is dropped unless empty sections are shown or fields are being
            // reordered, which lets fields be seen in every section during reorder.
            if (sectionRows.isEmpty() && !showEmptySections && !fieldReorderActive) continue
            rows.add(SectionRow(section))
            rows.addAll(sectionRows)
        }
        // The footer always comes last, and addSection inserts just before it.
        rows.add(SectionRow(DetailsSection.FOOTER_VIEW))
    }

    fun rebuildSectionRows() {
        // Overwrites the stored section order with the defaults; no notify follows here, so the
        // caller must refresh the list.
        DetailsLayoutSettings.saveSections(item.itemType, DetailsLayoutSettings.getDefaultSections(item.itemType))
        rebuildRows()
    }

    fun enterFieldReorder() {
        fieldReorderActive = true
        // Rebuilding before notifyDataSetChanged keeps getItemCount in line with what the list
        // asks for.
        rebuildRows()
        notifyDataSetChanged()
    }

    fun exitFieldReorder() {
        // The guard makes a second exit do nothing, so the order is saved once.
        if (!fieldReorderActive) return
        fieldReorderActive = false
        // Saving comes before rebuildRows because groupFieldsBySection reads the rows as the user
        // left them; the rebuild then drops empty fields again.
        DetailsLayoutSettings.saveFields(item.itemType, groupFieldsBySection())
        rebuildRows()
        notifyDataSetChanged()
    }

    fun enterSectionReorder() {
        sectionReorderActive = true
        rebuildRows()
        notifyDataSetChanged()
    }

    fun exitSectionReorder() {
        if (!sectionReorderActive) return
        sectionReorderActive = false
        // getSectionTypes reads the title rows in their dragged order, before the rebuild replaces
        // them.
        DetailsLayoutSettings.saveSections(item.itemType, getSectionTypes())
        rebuildRows()
        notifyDataSetChanged()
    }

    /**
     * The configurable fields now shown, in row order.
     */
    fun getVisibleFields(): ArrayList<ItemDetailsField> {
        val fields = ArrayList<ItemDetailsField>()
        // Only FieldDescriptor rows count, and only when the field's own section is expandable.
        for (row in rows) if (row is FieldDescriptor && row.fieldType.getSection().isExpandable()) fields.add(row.fieldType)
        return fields
    }

    fun countVisibleFields(): Int = getVisibleFields().size

    /**
     * The field order of each expandable section as the rows show it.
     */
    fun groupFieldsBySection(): HashMap<DetailsSection, ArrayList<ItemDetailsField>> {
        val result = HashMap<DetailsSection, ArrayList<ItemDetailsField>>()
        // Every expandable section is seeded with an empty list, so a section whose fields were
        // all swiped away is saved empty rather than left absent; fieldsOf would give defaults for
        // an absent section.
        for (section in sections()) if (section.isExpandable()) result[section] = ArrayList()
        // Each field goes under field.getSection(), not under the title row above it: a field
        // dropped below another section's title is still saved in its own section, in row order.
        for (field in getVisibleFields()) result.getOrPut(field.getSection()) { ArrayList() }.add(field)
        return result
    }

    /**
     * The sections in row order, header and footer left out.
     */
    fun getSectionTypes(): ArrayList<DetailsSection> {
        val result = ArrayList<DetailsSection>()
        for (row in rows) if (row is SectionRow && row.sectionType != DetailsSection.TOP_VIEW && row.sectionType != DetailsSection.FOOTER_VIEW) result.add(row.sectionType)
        return result
    }

    /**
     * Adds the field at the end of its section and returns its position, or 0 when its section is
     * not shown.
     */
    fun insertFieldRow(field: ItemDetailsField): Int {
        // Finds the section's title row, then walks past the field rows under it.
        val sectionIndex = rows.indexOfFirst { it is SectionRow && it.sectionType == field.getSection() }
        if (sectionIndex < 0) return 0
        var position = sectionIndex + 1
        // Stops at the first row that is not a field, which is the next title row or the footer.
        // With rows [TOP, S, f1, f2, S2…] and S at 1, the walk starts at 2, passes f1 and f2, and
        // the field goes in at 4, which is returned. No notify happens here, and duplicates are
        // not checked.
        while (position < rows.size && rows[position] is FieldDescriptor) position++
        rows.add(position, FieldDescriptor(field))
        return position
    }

    /**
     * Adds the section before the footer.
     */
    fun addSection(section: DetailsSection) {
        // Relies on the footer being the last row; the new section gets no field rows and no
        // notify.
        rows.add(rows.size - 1, SectionRow(section))
    }

    fun removeRowsForField(field: ItemDetailsField) {
        // Removes every row of that field, then refreshes the whole list.
        rows.removeAll { it is FieldDescriptor && it.fieldType == field }
        notifyDataSetChanged()
    }

    override fun onRowRemoved(position: Int) {
        // Positions outside the rows are ignored.
        if (position < 0 || position >= rows.size) return
        rows.removeAt(position)
        notifyItemRemoved(position)
        // The view updates its add button once a row has been swiped away.
        viewRef.get()?.updateAddButton()
    }

    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        // The header and footer keep their places.
        if (fromPosition <= 0 || toPosition <= 0 || fromPosition >= rows.size - 1 || toPosition >= rows.size - 1) return
        // Remove, then insert at the target index. With 10 rows, moving 3 to 5 takes the row out
        // (9 left) and puts it at index 5, matching notifyItemMoved(3, 5). Valid positions run
        // from 1 to size minus 2.
        rows.add(toPosition, rows.removeAt(fromPosition))
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * True when any row of that field exists, whatever section it sits under.
     */
    private fun personalFieldVisible(field: ItemDetailsField) = rows.any { it is FieldDescriptor && it.fieldType == field }

    fun getLentVisible() = personalFieldVisible(ItemDetailsField.PERSONAL_LENT)

    fun getPurchaseVisible() = personalFieldVisible(ItemDetailsField.PERSONAL_PURCHASED)

    fun getEstimatedValueVisible() = personalFieldVisible(ItemDetailsField.PERSONAL_ESTIMATED_VALUE)

    /**
     * True when the personal data title row is present, which, outside reorder modes, needs the
     * section to have rows or empty sections to be shown.
     */
    fun getPersonalSectionVisible() = rows.any { it is SectionRow && it.sectionType == DetailsSection.PERSONAL_DATA }

    /**
     * The side of the cover the header shows.
     */
    fun getSortOption(): CoverImage.CoverSide =
        if (topHolder?.isFlipped == true) CoverImage.CoverSide.BACK else CoverImage.CoverSide.FRONT

    fun releaseResources() {
        // Once the holder is dropped, getSortOption answers FRONT until the header is bound again.
        topHolder = null
    }

    override fun getItemCount(): Int = rows.size

    /**
     * The view type is the RowViewType ordinal; onCreateViewHolder maps it back with values(), so
     * the two must use the same enum.
     */
    override fun getItemViewType(position: Int): Int = rows[position].rowType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false, as RecyclerView attaches the views itself.
        fun inflate(layout: Int): View = inflater.inflate(layout, parent, false)
        // The when is exhaustive over RowViewType, so a new row type needs a branch here.
        return when (RowViewType.values()[viewType]) {
            RowViewType.TOP -> DetailsViewHolder(inflate(R.layout.item_details_row_top))
            RowViewType.SECTION_TITLE -> SectionTitleHolder(inflate(R.layout.item_details_row_section_title))
            // Same layout for both: configurable single-line rows get the draggable holder, fixed
            // ones the plain holder.
            RowViewType.SINGLE_LINE_DETAILS -> DraggableDetailsViewHolder(inflate(R.layout.item_details_row_single_line_details))
            RowViewType.SINGLE_LINE_DETAILS_NOT_CONFIGURABLE -> SingleLineDetailsViewHolder(inflate(R.layout.item_details_row_single_line_details))
            RowViewType.DOUBLE_LINE_DETAILS -> DoubleLineDetailsHolder(inflate(R.layout.item_details_row_double_line_details))
            RowViewType.MULTILINE_TEXT -> MultilineTextHolder(inflate(R.layout.item_details_row_multiline_text))
            RowViewType.PERSONAL_RATING -> PersonalRatingHolder(inflate(R.layout.item_details_row_rating))
            RowViewType.BUTTON -> ButtonViewHolder(inflate(R.layout.item_details_row_button))
            RowViewType.FOOTER -> FooterHolder(inflate(R.layout.item_details_row_footer))
            RowViewType.COVERS_FLOW -> CoversFlowViewHolder(inflate(R.layout.item_details_row_covers_flow))
            RowViewType.TAGS_FLOW -> TagsFlowViewHolder(inflate(R.layout.item_details_row_tags_flow))
            RowViewType.PART_OF_CONTAINER -> PartOfCollectionHolder(inflate(R.layout.item_details_row_part_of))
            RowViewType.COMMENTS -> CommentsViewHolder(inflate(R.layout.item_details_row_comments))
            RowViewType.REVIEWS -> ReviewsHolder(inflate(R.layout.item_details_row_reviews))
            RowViewType.ITEM_COLLECTION -> ItemCollectionViewRowItemViewHolder(inflate(R.layout.item_details_row_item_collection))
            RowViewType.UNDEFINED -> PlaceholderHolder(inflate(R.layout.item_details_row_placeholder))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        val context = holder.itemView.context
        val fragment = fragment()
        when (holder) {
            is DetailsViewHolder -> {
                // Refreshed on each header bind, so getSortOption follows the header now on
                // screen.
                topHolder = holder
                holder.bindItem(item, fragment)
                holder.frontCover?.setOnClickListener { fragment?.onCoverClick(item) }
                holder.frontCover?.setOnLongClickListener { fragment?.openPosterSelection(item); true }
                holder.frontCoverPlaceholder?.setOnLongClickListener { fragment?.openPosterSelection(item); true }
                // the header, where the backdrop shows behind the title, takes the backdrop's hold
                holder.itemView.setOnLongClickListener { fragment?.openBackdropSelection(item); true }
                // Play or trailer is decided by comparing the button's shown text with the
                // dune_play string.
                holder.trailerButton?.setOnClickListener { fragment?.onTrailerClick(item, (it as android.widget.TextView).text.toString() == context.getString(R.string.dune_play)) }
                // The container's tag carries the owner's id; a missing or non-String tag makes
                // the click do nothing.
                holder.ownerAndLikesInfoContainer?.setOnClickListener { (it.tag as? String)?.let { id -> fragment?.onOwnerClick(id) } }
                // The view gets a weak reference to the header holder for the backdrop before
                // showItem runs.
                viewRef.get()?.setBackdropViewRef(WeakReference(holder))
                viewRef.get()?.showItem(item)
            }
            is SectionTitleHolder -> {
                val section = (row as SectionRow).sectionType
                // The title uses the page's country name, for labels that include it.
                holder.titleText.text = section.getLabel(context, itemCountryName())
                holder.detailsText.visibility = View.GONE
                holder.textButtonText.visibility = View.GONE
                holder.iconButton.visibility = View.GONE
                // Drag handles only show on title rows during section reorder.
                holder.dragHandle.visibility = if (sectionReorderActive) View.VISIBLE else View.GONE
            }
            is DraggableDetailsViewHolder -> {
                bindSingleLine(row as FieldDescriptor, holder.title, holder.valueText, holder.valuePlaceholder, holder.valueSingleIcon, holder.disclosureIcon)
                // Field rows show drag handles only during field reorder.
                holder.dragHandle.visibility = if (fieldReorderActive) View.VISIBLE else View.GONE
                holder.itemView.setOnClickListener { fragment?.onFieldClick(item, row.fieldType) }
            }
            is SingleLineDetailsViewHolder -> {
                bindSingleLine(row as FieldDescriptor, holder.title, holder.valueText, holder.valuePlaceholder, holder.valueSingleIcon, holder.disclosureIcon)
                holder.itemView.setOnClickListener { fragment?.onFieldClick(item, row.fieldType) }
            }
            is DoubleLineDetailsHolder -> {
                val field = row as FieldDescriptor
                holder.valueText.text = value(field)
                holder.detailsText.text = field.getHint(context, item)
                holder.aloneValueText.visibility = View.GONE
                val icons = field.getIcons(context, item)
                holder.valueIcon.visibility = if (icons.isEmpty()) View.GONE else View.VISIBLE
                if (icons.isNotEmpty()) holder.valueIcon.setImageDrawable(icons[0])
                holder.disclosureIcon.visibility = View.GONE
                // onRowClick forwards to onFieldClick with the row's field.
                holder.itemView.setOnClickListener { fragment?.onRowClick(item, field) }
            }
            is MultilineTextHolder -> {
                holder.multilineText.text = value(row as FieldDescriptor)
                // Holders are reused, so each bind resets the line limit and hides the button;
                // otherwise a recycled, expanded holder would stay expanded.
                holder.multilineText.maxLines = COLLAPSED_LINES
                // the word shows under a text that runs past the collapsed lines, once it is laid out
                holder.showMoreButton.visibility = View.GONE
                // lineCount is only known after layout, hence the post; the button shows only when
                // the text runs past the limit.
                holder.multilineText.post { if (holder.multilineText.lineCount > COLLAPSED_LINES) holder.showMoreButton.visibility = View.VISIBLE }
                holder.showMoreButton.setOnClickListener {
                    holder.multilineText.maxLines = Int.MAX_VALUE
                    holder.showMoreButton.visibility = View.GONE
                }
            }
            is PersonalRatingHolder -> {
                val field = row as FieldDescriptor
                holder.titleText.text = field.getLabel(context, item)
                val text = value(field)
                holder.ratingValueText.text = text
                // The stored rating is halved for the bar: 7 shows as 3.5.
                holder.ratingBar.rating = item.crew.personalRating / 2f
                // The placeholder and the value container are shown one at a time, depending on
                // whether there is text.
                holder.valuePlaceholderText.visibility = if (text.isEmpty()) View.VISIBLE else View.GONE
                holder.ratingValueContainer.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
                holder.dragHandle.visibility = if (fieldReorderActive) View.VISIBLE else View.GONE
            }
            is ButtonViewHolder -> {
                holder.buttonText.setText(R.string.addmissingdata)
                // The button row and the footer's add-missing-data link call the same fragment
                // method.
                holder.itemView.setOnClickListener { fragment?.onAddMissingData(item) }
            }
            is FooterHolder -> {
                holder.reportIncorrectDataText.setOnClickListener { fragment?.onReportIncorrectData(item) }
                holder.addMissingDataText.setOnClickListener { fragment?.onAddMissingData(item) }
                holder.dragHandle.visibility = View.GONE
            }
            is CoversFlowViewHolder -> holder.bind(item, WeakReference(fragment))
            is TagsFlowViewHolder -> holder.bind(item, WeakReference(fragment))
            is PartOfCollectionHolder -> if (fragment != null) holder.bind(item, WeakReference(fragment))
            is CommentsViewHolder -> if (fragment != null) holder.bind(item, WeakReference(fragment))
            is ReviewsHolder -> if (fragment != null) holder.bind(item, WeakReference(fragment))
            is ItemCollectionViewRowItemViewHolder -> holder.bind(item, WeakReference<Fragment?>(fragment), WeakReference(viewRef.get()))
        }
    }

    /** The country the page shows its item in: the one it was opened in, else [countryOf] the item. */
    private fun itemCountryName(): String = viewRef.get()?.itemCountryCode()?.ifEmpty { null } ?: countryOf(item).displayName

    private fun value(field: FieldDescriptor): String {
        // No context or any failure gives an empty string, which the binders treat as no value.
        val context = viewRef.get()?.context ?: return ""
        return try {
            field.getValue(context, item)
        } catch (e: Throwable) {
            ""
        }
    }

    private fun bindSingleLine(field: FieldDescriptor, title: android.widget.TextView, valueText: android.widget.TextView,
                               placeholder: android.widget.TextView, icon: android.widget.ImageView, disclosure: android.widget.ImageView) {
        val context = title.context
        title.text = field.getLabel(context, item)
        val text = value(field)
        valueText.text = text
        // Value text and placeholder are shown one at a time: empty text shows the placeholder.
        valueText.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        placeholder.text = field.getPlaceholder(context)
        placeholder.visibility = if (text.isEmpty()) View.VISIBLE else View.GONE
        // Failing icons count as none; only the first icon is shown.
        val icons = try { field.getIcons(context, item) } catch (e: Throwable) { ArrayList() }
        icon.visibility = if (icons.isEmpty()) View.GONE else View.VISIBLE
        if (icons.isNotEmpty()) icon.setImageDrawable(icons[0])
        // The disclosure arrow needs both editing allowed on this page and an editable field.
        disclosure.visibility = if (allowEditing && field.fieldType.isEditable()) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * Cap on person rows in the top cast and top crew sections.
         */
        private const val TOP_PERSONS = 5
        /**
         * Lines a multiline text shows before its show-more button expands it.
         */
        private const val COLLAPSED_LINES = 5

        /** The item's own country, else the settings' one (as the sync resolves an item's country). */
        fun countryOf(item: MediaItem): Country {
            // Only these four classes carry their own country; any other item counts as UNDEFINED.
            val own = when (item) { is Movie -> item.country; is TvSeries -> item.country; is TvSeriesEpisode -> item.country; is MovieCollectionItem -> item.country; else -> Country.UNDEFINED }
            // UNDEFINED or ANY falls back to the settings' country: a movie set to ANY gives
            // AppSettings.country.
            return if (own == Country.UNDEFINED || own == Country.ANY) AppSettings.country else own
        }
    }
}
