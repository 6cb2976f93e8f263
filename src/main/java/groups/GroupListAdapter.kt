/*
 * A RecyclerView adapter that lists movie groups in one of two modes: picking groups, or
 * configuring them by hiding, showing and renaming each one. The init block builds the fixed row
 * list once from MovieGroup.values(), loads per-group item counts when needed, and in Configuring
 * mode fills groupStates from the stored group configs. onCreateViewHolder wires click and text
 * handlers by mode, and onBindViewHolder draws each row from selectedGroups, groupStates and
 * itemCounts. Picks go to selectedGroups, while hide toggles and name edits go to groupStates and
 * changedGroups; callers read all three back through the getters. Name editing depends on a view
 * tag being set before each programmatic setText, so that the bound text is not recorded as an
 * edit.
 */
package groups

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.database.ItemDatabase
import app.database.ListState
import dk.alvelor.mymovies4forandroidfree.R
import app.collection2.MovieGroup
import app.collection2.GroupConfigManager
import app.collection2.GroupSelection
import app.ui.ThemeUtils
import java.lang.ref.WeakReference

/**
 * The init block is the only place visibleGroups is filled, so the rows stay fixed for the
 * adapter's lifetime, and later config changes neither add nor remove rows.
 */
class GroupListAdapter(
    mode: GroupListMode,
    initiallySelectedGroups: ArrayList<MovieGroup>,
    allowDummyAll: Boolean,
    showOwnedRentals: Boolean,
    showItemCounts: Boolean,
    groupOnClickListener: View.OnClickListener,
    selectionListener: GroupSelectionListener?,
    collectionKind: ListState.CollectionKind,
    excludeRentalDigital: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Construction parameters
    private val mode: GroupListMode = mode
    private val initialSelection: ArrayList<MovieGroup> = initiallySelectedGroups
    private val allowDummyAll: Boolean = allowDummyAll
    private val showOwnedRentals: Boolean = showOwnedRentals
    private val showItemCounts: Boolean = showItemCounts
    private val groupClickListener: View.OnClickListener = groupOnClickListener
    private val selectionListener: GroupSelectionListener? = selectionListener
    private val collectionKind: ListState.CollectionKind = collectionKind
    private val excludeRentalDigital: Boolean = excludeRentalDigital

    /**
     * Filled only in Configuring mode. Hide toggles flip isSelected and name edits set text on the
     * stored entries. The JvmName keeps the property's getter from clashing on the JVM with the
     * explicit getGroupStates() below.
     */
    @get:JvmName("groupStatesMap") val groupStates = HashMap<MovieGroup, GroupSelection>()
    /**
     * Holds each group at most once, in the order it was first toggled or renamed; both writers
     * check contains before adding.
     */
    private val changedGroups = ArrayList<MovieGroup>()
    private val visibleGroups = ArrayList<MovieGroup>()
    /**
     * The references are weak so that discarded row views can still be collected; resetEditTexts
     * skips any reference that has already been cleared.
     */
    private val groupNameEditors = ArrayList<WeakReference<EditText>>()
    /**
     * Stays null unless counts are shown or the mode is Configuring. Every read uses ?.get with a
     * default of 0, so a null map or a missing group counts as zero.
     */
    private var itemCounts: HashMap<MovieGroup, Int>? = null
    /**
     * The renamed accessors avoid a JVM signature clash with the explicit getSelectedGroups(). In
     * onSelectionClick, DUMMY_ALL stands in for an empty pick.
     */
    @get:JvmName("selectedGroupsList") @set:JvmName("selectedGroupsList") var selectedGroups: ArrayList<MovieGroup> = ArrayList()

    /**
     * Called on every hide toggle and every recorded name edit in Configuring mode.
     */
    interface GroupSelectionListener {
        fun onGroupSelected(group: MovieGroup)
    }

    /**
     * SelectGroup rows show the name, icon and selection mark and react to clicks. Configuring
     * rows show an editable name and a hide/show button.
     */
    enum class GroupListMode {
        SelectGroup,
        Configuring
    }

    /**
     * Looks up the row's child views once per inflated row, so rebinding a recycled row needs no
     * further findViewById calls.
     */
    class GroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val rootView: View = view
        private val topSeparator: View = view.findViewById(R.id.separator_top)
        private val groupIcon: ImageView = view.findViewById(R.id.group_icon)
        private val groupName: TextView = view.findViewById(R.id.group_name)
        private val groupNameEdit: EditText = view.findViewById(R.id.group_name_edit_text)
        private val itemCounter: TextView = view.findViewById(R.id.group_item_counter)
        private val hideButton: TextView = view.findViewById(R.id.hide_button)
        private val bottomSeparator: View = view.findViewById(R.id.separator_bottom)
        private val sectionSeparator: View = view.findViewById(R.id.section_separator)
        private val selectionMark: View = view.findViewById(R.id.selection_mark)

        fun getRootView(): View {
            return rootView
        }

        fun getTopSeparator(): View {
            return topSeparator
        }

        fun getGroupIcon(): ImageView {
            return groupIcon
        }

        fun getGroupName(): TextView {
            return groupName
        }

        fun getGroupNameEdit(): EditText {
            return groupNameEdit
        }

        fun getItemCounter(): TextView {
            return itemCounter
        }

        fun getHideButton(): TextView {
            return hideButton
        }

        fun getBottomSeparator(): View {
            return bottomSeparator
        }

        fun getSectionSeparator(): View {
            return sectionSeparator
        }

        fun getSelectionMark(): View {
            return selectionMark
        }
    }

    /**
     * Counts are loaded only here and never refreshed by binding, so they reflect the database at
     * construction time.
     */
    init {
        if (showItemCounts || mode == GroupListMode.Configuring) {
            itemCounts = ItemDatabase.countItemsByGroup(collectionKind)
        }

        // Initialize selected groups
        selectedGroups.addAll(initiallySelectedGroups)

        // Build visible groups list
        when (mode) {
            // Rows keep the order of MovieGroup.values(). isSelected is the flag that Configuring
            // rows show as hidden (their button offers Show), so groups hidden there do not appear
            // here.
            GroupListMode.SelectGroup -> {
                for (group in MovieGroup.values()) {
                    // Skip UNDEFINED
                    if (group == MovieGroup.UNDEFINED) {
                        continue
                    }

                    // Skip already selected groups
                    if (GroupConfigManager.getGroupConfigs().containsKey(group) &&
                        GroupConfigManager.getGroupConfigs()[group]!!.isSelected
                    ) {
                        continue
                    }

                    // Skip custom groups without config
                    if (!GroupConfigManager.getGroupConfigs().containsKey(group) &&
                        group.isCustom
                    ) {
                        continue
                    }

                    // Skip DUMMY_ALL if not allowed
                    if (group == MovieGroup.DUMMY_ALL && !allowDummyAll) {
                        continue
                    }

                    // Skip DUMMY_OWNED_RENTAL_DIGITAL if not allowed
                    if (group == MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL && !showOwnedRentals) {
                        continue
                    }

                    // Skip DUMMY_OWNED_RENTAL_DIGITAL if rental digital is excluded
                    if (group == MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL && excludeRentalDigital) {
                        continue
                    }

                    visibleGroups.add(group)
                }
            }

            // Lists every group except UNDEFINED and DUMMY_ALL, including hidden groups and custom
            // groups without a config, so that hidden groups can be shown again.
            GroupListMode.Configuring -> {
                for (group in MovieGroup.values()) {
                    if (group != MovieGroup.UNDEFINED && group != MovieGroup.DUMMY_ALL) {
                        visibleGroups.add(group)
                    }
                }
                for (entry in GroupConfigManager.getGroupConfigs().entries) {
                    // Groups without a config entry get no state here, and binding draws them as
                    // not hidden with no custom name.
                    groupStates[entry.key] = entry.value.copy()
                }
            }
        }
    }

    private fun onToggleClick(view: View) {
        toggleGroup(view)
    }

    /**
     * The selection is never left empty. Example: starting from [DUMMY_ALL], clicking A gives [A];
     * clicking A again empties the list, which then becomes [DUMMY_ALL]; clicking DUMMY_ALL from
     * [A, B] gives [DUMMY_ALL]. The whole list is rebound because several rows' icons, colours and
     * marks can change at once.
     */
    private fun onSelectionClick(view: View) {
        val group = view.tag as MovieGroup

        if (group == MovieGroup.DUMMY_ALL) {
            selectedGroups.clear()
            selectedGroups.add(MovieGroup.DUMMY_ALL)
        } else if (selectedGroups.contains(group)) {
            selectedGroups.remove(group)
            if (selectedGroups.isEmpty()) {
                selectedGroups.add(MovieGroup.DUMMY_ALL)
            }
        } else {
            selectedGroups.add(group)
            if (selectedGroups.contains(MovieGroup.DUMMY_ALL)) {
                selectedGroups.remove(MovieGroup.DUMMY_ALL)
            }
        }

        notifyDataSetChanged()
    }

    private fun toggleGroup(view: View) {
        // The tag is the (group, position) pair set on the hide button during binding. The
        // position is the one from the last bind, and only that row is refreshed, which flips its
        // button label.
        val pair = view.tag as Pair<MovieGroup, Int>
        val group = pair.first
        val index = pair.second

        val groupSelection = groupStates[group]!!
        groupSelection.isSelected = !groupSelection.isSelected

        selectionListener?.onGroupSelected(group)

        if (!changedGroups.contains(group)) {
            changedGroups.add(group)
        }

        notifyItemChanged(index)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.group_list_item, parent, false)
        val viewHolder = GroupViewHolder(view)

        when (mode) {
            GroupListMode.SelectGroup -> {
                // With excludeRentalDigital, clicks drive the internal multi-selection. Otherwise
                // the external listener receives the root view, whose tag is the bound MovieGroup.
                if (excludeRentalDigital) {
                    viewHolder.getRootView().setOnClickListener { v -> onSelectionClick(v) }
                } else {
                    viewHolder.getRootView().setOnClickListener(groupClickListener)
                }
            }

            GroupListMode.Configuring -> {
                // Each holder gets one watcher for its lifetime. The watcher reads the group from
                // the EditText's tag, so it follows whichever group is currently bound to the
                // recycled row.
                viewHolder.getHideButton().setOnClickListener { v -> onToggleClick(v) }
                val editText = viewHolder.getGroupNameEdit()
                editText.addTextChangedListener(NameWatcher(editText))
                groupNameEditors.add(WeakReference(editText))
            }
        }

        return viewHolder
    }

    /**
     * The tag holds a flag and a group. The first text change after a bind only sets the flag to
     * true, and later changes are recorded. Example: binding group A sets (false, A), then
     * setText("Kids") turns the tag into (true, A) and records nothing; the user then typing
     * "Kidz" is recorded as A's text.
     */
    inner class NameWatcher(private val editText: EditText) : TextWatcher {

        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
            // A missing tag or a tag of another type fails the safe cast and is ignored.
            val pair = editText.tag as? Pair<*, *>
            if (pair != null) {
                val focused = pair.first as Boolean
                val group = pair.second as MovieGroup
                if (!focused) {
                    editText.tag = Pair(true, group)
                } else {
                    selectionListener?.onGroupSelected(group)
                    // Goes through the outer adapter's getters, since this is an inner class.
                    if (!getChangedGroups().contains(group)) {
                        getChangedGroups().add(group)
                    }
                    val selection = getGroupStates()[group]
                    // An empty string is stored as well; binding treats empty text as no custom
                    // name and shows the full group name as the hint.
                    selection?.text = charSequence.toString()
                }
            }
        }

        override fun afterTextChanged(editable: Editable?) {
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as GroupViewHolder
        val group = visibleGroups[position]

        // onSelectionClick and the external click listener both identify the clicked row by this
        // tag.
        viewHolder.getRootView().tag = group

        // Separators
        viewHolder.getTopSeparator().visibility = if (position > 0) View.VISIBLE else View.GONE
        viewHolder.getBottomSeparator().visibility =
            if (position == visibleGroups.size - 1) View.VISIBLE else View.GONE

        val context = viewHolder.getRootView().context

        // MovieGroup name edit text
        val groupNameEdit = viewHolder.getGroupNameEdit()
        // Must precede setText so the watcher treats the bound text as the baseline for this
        // group and not as a user edit.
        groupNameEdit.tag = Pair(false, group)
        when (mode) {
            // In SelectGroup mode the editor is cleared and hidden, but its tag was still reset
            // above.
            GroupListMode.SelectGroup -> {
                groupNameEdit.setText("")
                groupNameEdit.hint = ""
                groupNameEdit.visibility = View.GONE
            }

            GroupListMode.Configuring -> {
                var text = ""
                val selection = groupStates[group]
                if (selection != null && !TextUtils.isEmpty(selection.text)) {
                    text = selection.text ?: ""
                }
                // setText runs after the tag above is set, so the watcher takes this change as
                // the baseline of this group.
                groupNameEdit.setText(text)
                // The hint is visible only while the text is empty, which shows the full group
                // name whenever there is no custom name.
                groupNameEdit.hint = GroupConfigManager.getFullGroupName(context, group)
                groupNameEdit.visibility = View.VISIBLE
            }
        }
        // MovieGroup icon
        val groupIcon = viewHolder.getGroupIcon()
        // The selectable icon variant marks selected groups only in SelectGroup mode.
        if (mode == GroupListMode.SelectGroup && selectedGroups.contains(group)) {
            val selectedIcon = ThemeUtils.getThemedIconSelectable(context, group.iconBlackResId, true)
            groupIcon.setImageDrawable(selectedIcon)
        } else {
            val icon = ThemeUtils.getThemedIcon(context, group.iconBlackResId)
            groupIcon.setImageDrawable(icon)
        }

        // MovieGroup name text
        val groupName = viewHolder.getGroupName()
        when (mode) {
            GroupListMode.SelectGroup -> {
                if (selectedGroups.contains(group)) {
                    groupName.setTextColor(ThemeUtils.getThemeColor(context, R.attr.active_greenColor))
                } else {
                    groupName.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
                }
                groupName.text = GroupConfigManager.getDisplayName(context, group)
                groupName.visibility = View.VISIBLE
            }

            GroupListMode.Configuring -> {
                groupName.text = ""
                groupName.visibility = View.GONE
            }
        }

        // Selection mark
        val selectionMark = viewHolder.getSelectionMark()
        if (mode == GroupListMode.SelectGroup && selectedGroups.contains(group)) {
            selectionMark.visibility = View.VISIBLE
        } else {
            selectionMark.visibility = View.GONE
        }

        // Item counter
        val itemCounter = viewHolder.getItemCounter()
        // The two dummy groups never show a count, and neither does any group with zero items. A
        // group with 5 items shows "5".
        if (showItemCounts || mode == GroupListMode.Configuring) {
            val count = itemCounts?.get(group) ?: 0
            if (count == 0 || group == MovieGroup.DUMMY_ALL || group == MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL) {
                itemCounter.text = ""
                itemCounter.visibility = View.GONE
            } else {
                itemCounter.text = count.toString()
                itemCounter.visibility = View.VISIBLE
            }
        } else {
            itemCounter.text = ""
            itemCounter.visibility = View.GONE
        }

        // Hide/show button
        val hideButton = viewHolder.getHideButton()
        if (mode == GroupListMode.SelectGroup) {
            hideButton.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            hideButton.visibility = View.GONE
        } else {
            // A hidden group always offers Show. A visible group that still has items cannot be
            // hidden: for example, with 3 items the Hide button is disabled and drawn in the
            // secondary colour, while with 0 items it is enabled. DUMMY_OWNED_RENTAL_DIGITAL is
            // always allowed to hide.
            val groupSelection = groupStates[group]
            if (groupSelection != null && groupSelection.isSelected) {
                hideButton.setText(R.string.show)
                hideButton.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
                hideButton.isEnabled = true
            } else {
                hideButton.setText(R.string.hide)
                val itemCount = itemCounts?.get(group) ?: 0
                if (itemCount > 0 && group != MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL) {
                    hideButton.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_2Color))
                    hideButton.isEnabled = false
                } else {
                    hideButton.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
                    hideButton.isEnabled = true
                }
            }
            hideButton.visibility = View.VISIBLE
        }
        // The tag is set in both modes and read back by toggleGroup.
        hideButton.tag = Pair(group, position)

        // Section separator
        if (mode == GroupListMode.SelectGroup) {
            // Draws a section line after the leading dummy rows. For rows [DUMMY_ALL,
            // DUMMY_OWNED_RENTAL_DIGITAL, A] only the second row gets the line; for [DUMMY_ALL, A]
            // the DUMMY_ALL row gets it; a dummy row in last place gets none.
            if (group == MovieGroup.DUMMY_ALL &&
                visibleGroups.size > position + 1 &&
                visibleGroups[position + 1] != MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL
            ) {
                viewHolder.getSectionSeparator().visibility = View.VISIBLE
            } else if (group == MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL &&
                visibleGroups.size > position + 1
            ) {
                viewHolder.getSectionSeparator().visibility = View.VISIBLE
            } else {
                viewHolder.getSectionSeparator().visibility = View.GONE
            }
        } else {
            viewHolder.getSectionSeparator().visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return visibleGroups.size
    }

    /**
     * Returns the adapter's own map, not a copy, so callers see later edits and can change it.
     */
    fun getGroupStates(): HashMap<MovieGroup, GroupSelection> {
        return groupStates
    }

    /**
     * Returns the live list that toggles and name edits append to.
     */
    fun getChangedGroups(): ArrayList<MovieGroup> {
        return changedGroups
    }

    /**
     * Returns the live list that onSelectionClick changes.
     */
    fun getSelectedGroups(): ArrayList<MovieGroup> {
        return selectedGroups
    }

    /**
     * Sets the flag back to false on every editor that is still alive, so the next text change on
     * each one is taken as the new baseline and not recorded as an edit.
     */
    fun resetEditTexts() {
        for (weakRef in groupNameEditors) {
            val editText = weakRef.get()
            val pair = editText?.tag
            if (pair is Pair<*, *>) {
                editText?.tag = Pair(false, pair.second)
            }
        }
    }
}
