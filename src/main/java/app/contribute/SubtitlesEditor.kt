/*
 * Edits an ordered list of subtitle entries for a contribution, plus a checkbox stating that the
 * title has no subtitles. bindViews wires the add button, the checkbox and a drag-sortable list
 * backed by the inner SubtitleAdapter, which holds the entries. Every add, insert or remove on the
 * adapter calls updateSaveState, so the host fragment's menu title tint keeps showing whether the
 * entry can be saved. Tapping a row's edit view opens a dialog whose kind picker writes straight
 * into that Subtitle object. applyData loads entries from a MissingDataItem, and toData packs them
 * back as an XML string, a "True"/"False" flag and the track list.
 */
package app.contribute

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.mobeta.android.dslv.DragSortListView
import app.movies.ContributionField
import app.movies.Language
import app.movies.Subtitle
import app.ui.ThemeUtils
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import ui.dialogs.DialogHelper
import com.mobeta.android.dslv.DragSortController
import dk.alvelor.mymovies4forandroidfree.R
import java.lang.ref.WeakReference

class SubtitlesEditor(context: Context, fragmentWeakRef: WeakReference<*>) :
    ContributeEditor(context, fragmentWeakRef, ContributionField.SUBTITLES) {

    /**
     * Owns the entry list; created in bindViews, so the many `!!` uses below assume bindViews has
     * already run.
     */
    private var subtitleAdapter: SubtitleAdapter? = null
    private var subtitleList: DragSortListView? = null
    /**
     * Checked means the title has no subtitles; it overrides the per-entry checks in
     * updateSaveState.
     */
    private var notContainBox: CheckBox? = null

    override fun getLayoutRes() = R.layout.contribute_subtitles

    override fun bindViews(editorView: View) {
        notContainBox = editorView.findViewById(R.id.not_contain)
        subtitleAdapter = SubtitleAdapter()
        subtitleList = editorView.findViewById<View>(android.R.id.list) as DragSortListView

        // A fresh Subtitle with index -1 opens the dialog in add mode; it reaches the list only if
        // the user presses Add.
        editorView.findViewById<Button>(R.id.add_subtitle).setOnClickListener {
            showEditDialog(Subtitle(), -1, true)
        }

        editorView.findViewById<CheckBox>(R.id.not_contain)
            .setOnCheckedChangeListener { _, _ -> updateSaveState() }

        // The controller needs the drag_handle id from each row layout; it serves both as the
        // float view manager and as the touch listener, so drags start only from the handle.
        val lv = subtitleList!!
        lv.setAdapter(subtitleAdapter)
        val controller = DragSortController(lv)
        controller.setDragHandleId(R.id.drag_handle)
        lv.setFloatViewManager(controller)
        lv.setOnTouchListener(controller)
        lv.setDragEnabled(true)
        // Move the dropped item from its old position to the new one
        lv.setDropListener { from, to ->
            if (from != to) {
                val item = subtitleAdapter!!.getItem(from) as Subtitle
                subtitleAdapter!!.removeSubtitle(item)
                subtitleAdapter!!.insertSubtitle(item, to)
            }
        }
    }

    /**
     * The flag and the tracks share the ratings object; when the flag is set, the stored tracks
     * are not loaded.
     */
    override fun applyData(data: MissingDataItem?) {
        super.applyData(data)
        data ?: return
        if (data.ratings.changed) {
            notContainBox!!.setChecked(data.ratings.changed)
        } else {
            for (subtitle in data.ratings.tracks) {
                subtitleAdapter?.addSubtitle(subtitle)
            }
        }
    }

    /**
     * coverPath receives the XML from buildSubtitlesXml, and backCoverPath receives the checkbox
     * state as the text "True" or "False".
     */
    override fun toData(): MissingDataItem {
        val data = MissingDataItem()
        data.coverPath = buildSubtitlesXml()
        data.backCoverPath = if (notContainBox!!.isChecked()) "True" else "False"
        data.ratings.changed = notContainBox!!.isChecked()
        data.ratings.tracks.addAll(subtitleAdapter!!.getSubtitles())
        return data
    }

    /**
     * Whenever any entry exists, this shows the exit warning and returns true; the dialog's
     * positive button then sends the user back through the fragment's returnToHost.
     */
    override fun isRequired(): Boolean {
        if ((subtitleAdapter?.getSubtitles()?.size ?: 0) > 0) {
            showExitConfirmation()
            return true
        }
        return false
    }

    /**
     * Concatenates one element per entry with no wrapper; an empty list, a missing adapter or any
     * UNDEFINED kind makes the whole result "".
     */
    private fun buildSubtitlesXml(): String {
        val adapter = subtitleAdapter ?: return ""
        if (adapter.getSubtitles().size == 0) return ""
        var res = ""
        for (subtitle in adapter.getSubtitles()) {
            val kind = subtitle.kind
            val lang = subtitle.language
            if (kind == Subtitle.SubtitleKind.UNDEFINED) return ""
            // Example: a LANGUAGE entry writes the Language enum name, while an OTHER entry writes
            // its kind label into the same Language attribute.
            res += if (kind == Subtitle.SubtitleKind.LANGUAGE)
                "<Subtitle Language=\"${lang.name}\"/>" else
                "<Subtitle Language=\"${kind.label}\"/>"
        }
        return res
    }

    // Enables saving when "not contain" is checked or every subtitle has a kind and language
    private fun updateSaveState() {
        if (notContainBox != null && notContainBox!!.isChecked()) {
            (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(true)
            return
        }
        val adapter = subtitleAdapter
        // An empty list counts as unsaveable unless the checkbox is ticked.
        if (adapter == null || adapter.getSubtitles().size == 0) {
            (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(false)
            return
        }
        var allFilled = true
        for (subtitle in adapter.getSubtitles()) {
            val kind = subtitle.kind
            val lang = subtitle.language
            // Example: a LANGUAGE entry whose language is still UNDEFINED fails the check, while
            // an OTHER entry passes whatever its language holds.
            val undetermined = kind == Subtitle.SubtitleKind.UNDEFINED ||
                    (kind == Subtitle.SubtitleKind.LANGUAGE && lang == Language.UNDEFINED)
            if (undetermined) {
                allFilled = false
                break
            }
        }
        (fragmentRef.get() as AddMissingDataFieldFragment?)?.tintMenuTitle(allFilled)
    }

    private fun showExitConfirmation() {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.subtitles)
        builder.setMessage(R.string.dialog_message_warning_loose_subtitles_if_exist)
        builder.setPositiveButton(R.string.exit_anyway) { _, _ ->
            (fragmentRef.get() as AddMissingDataFieldFragment?)?.returnToHost()
        }
        builder.setNegativeButton(R.string.cancel_exit, null)
        builder.create().show()
    }

    /**
     * index only feeds the edit title; add mode gets Cancel and Add buttons, edit mode gets Delete
     * and OK.
     */
    private fun showEditDialog(subtitle: Subtitle, index: Int, isNew: Boolean) {
        val view = android.view.View.inflate(context, R.layout.dialog_edit_subtitles, null)
        val flag = view.findViewById<ImageView>(R.id.language_flag)
        val name = view.findViewById<TextView>(R.id.language_name)

        // Sets the initial flag and name from the entry; onKindClicked repeats the same logic
        // after each change.
        if (subtitle.kindValue == Subtitle.SubtitleKind.UNDEFINED) {
            flag.setVisibility(android.view.View.GONE)
        } else {
            flag.setVisibility(android.view.View.VISIBLE)
            flag.setImageResource(
                if (subtitle.kindValue == Subtitle.SubtitleKind.LANGUAGE)
                    subtitle.languageValue.iconResId else R.drawable.other
            )
        }

        name.setText(
            if (subtitle.kindValue == Subtitle.SubtitleKind.LANGUAGE)
                Language.getDisplayName(context, subtitle.languageValue)
            else
                context.getString(subtitle.kindValue.labelRes)
        )

        val builder = AlertDialog.Builder(context)
        if (isNew) {
            builder.setTitle(R.string.add_subtitle)
        } else {
            // The title shows a 1-based position, so index 2 shows as entry 3.
            builder.setTitle(String.format(context.getString(R.string.edit_subtitles_no), index + 1))
        }
        builder.setView(view)

        builder.setOnCancelListener { onEditCancelled(it) }
        // Dismiss fires after any button press, so the save state and the list are refreshed even
        // when a button handler does nothing else.
        builder.setOnDismissListener { onEditDismissed(it) }

        if (isNew) {
            builder.setNegativeButton(R.string.cancel, null)
        } else {
            builder.setNeutralButton(R.string.delete) { _, _ ->
                onDeleteClicked(subtitle)
            }
        }

        if (isNew) {
            builder.setPositiveButton(R.string.add) { _, _ ->
                onSaveNewClicked(subtitle)
            }
        } else {
            builder.setPositiveButton(R.string.ok) { _, _ ->
                onEditOkClicked()
            }
        }

        val dialog = builder.create()
        // Registered after create() so the picker can rewrite the flag and name views inside this
        // dialog.
        view.findViewById<View>(R.id.kind).setOnClickListener {
            onKindClicked(subtitle, flag, name)
        }
        dialog.show()
    }

    private fun onEditCancelled(dialog: DialogInterface) {
        updateSaveState()
        subtitleAdapter!!.notifyDataSetChanged()
    }

    private fun onEditDismissed(dialog: DialogInterface) {
        updateSaveState()
        subtitleAdapter!!.notifyDataSetChanged()
    }

    private fun onDeleteClicked(subtitle: Subtitle) {
        subtitleAdapter!!.removeSubtitle(subtitle)
    }

    /**
     * addSubtitle already refreshes the save state and the list; the scroll goes to the new last
     * index, size - 1.
     */
    private fun onSaveNewClicked(subtitle: Subtitle) {
        subtitleAdapter!!.addSubtitle(subtitle)
        updateSaveState()
        subtitleAdapter!!.notifyDataSetChanged()
        subtitleList!!.smoothScrollToPosition(subtitleAdapter!!.getSubtitles().size - 1)
    }

    /**
     * No copying is needed here, because onKindClicked has already stored the kind and language on
     * the Subtitle held in the list.
     */
    private fun onEditOkClicked() {
        updateSaveState()
        subtitleAdapter!!.notifyDataSetChanged()
    }

    /**
     * The picker callback assigns the chosen kind and language to the Subtitle, then redraws the
     * flag and name from kindValue and languageValue.
     */
    private fun onKindClicked(subtitle: Subtitle, flag: ImageView, name: TextView) {
        DialogHelper.showSubtitleLanguageDialog(
            context,
            subtitle.kindValue,
            subtitle.languageValue
        ) { kind, language ->
            subtitle.kind = kind
            subtitle.language = language
            if (subtitle.kindValue == Subtitle.SubtitleKind.UNDEFINED) {
                flag.setVisibility(android.view.View.GONE)
            } else {
                flag.setVisibility(android.view.View.VISIBLE)
                flag.setImageResource(
                    if (subtitle.kindValue == Subtitle.SubtitleKind.LANGUAGE)
                        subtitle.languageValue.iconResId else R.drawable.other
                )
            }
            name.setText(
                if (subtitle.kindValue == Subtitle.SubtitleKind.LANGUAGE)
                    Language.getDisplayName(context, subtitle.languageValue)
                else
                    context.getString(subtitle.kindValue.labelRes)
            )
        }
    }

    /**
     * Keeps its own subtitles list; getSubtitles hands out that same list, not a copy.
     */
    private inner class SubtitleAdapter : BaseAdapter() {
        private val subtitles = ArrayList<Subtitle>()
        /**
         * One listener is shared by all rows; each row's position is read from the edit view's
         * tag, and the size check skips a tag pointing past the end of the list.
         */
        private val editClickListener = View.OnClickListener { v: View ->
            val position = v.getTag() as Int
            if (subtitles.size > position) {
                val subtitle = subtitles[position]
                showEditDialog(subtitle, position, false)
            }
        }

        /**
         * A null argument appends an empty Subtitle in its place.
         */
        fun addSubtitle(subtitle: Subtitle?) {
            if (subtitle == null) subtitles.add(Subtitle())
            else subtitles.add(subtitle)
            updateSaveState()
            notifyDataSetChanged()
        }

        fun getSubtitles(): ArrayList<Subtitle> = subtitles

        fun insertSubtitle(subtitle: Subtitle, index: Int) {
            subtitles.add(index, subtitle)
            updateSaveState()
            notifyDataSetChanged()
        }

        /**
         * Removes by object match, so the first matching entry goes.
         */
        fun removeSubtitle(subtitle: Subtitle) {
            subtitles.remove(subtitle)
            updateSaveState()
            notifyDataSetChanged()
        }

        override fun getCount() = subtitles.size

        override fun getItem(pos: Int): Any = subtitles[pos]

        /**
         * Ids are only positions, so they change whenever the list is reordered.
         */
        override fun getItemId(pos: Int) = pos.toLong()

        override fun getView(pos: Int, coverView: View?, parent: ViewGroup?): View {
            var row = coverView
            // The click listener is attached only when a row is inflated; recycled rows keep it,
            // and the tag is reset below for every bind.
            if (row == null) {
                row = (context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                    .inflate(R.layout.subtitles_drag_sort_list_item, parent, false)
                row.findViewById<View>(R.id.edit)
                    .setOnClickListener(editClickListener)
            }
            row!!.findViewById<View>(R.id.edit).tag = pos
            val subtitle = subtitles[pos]
            val kind = subtitle.kind
            val language = subtitle.language

            // Shows the 1-based position, so pos 0 renders as "1:".
            row.findViewById<TextView>(R.id.order_number)
                .text = String.format("%d:", pos + 1)

            if (kind == Subtitle.SubtitleKind.LANGUAGE) {
                row.findViewById<TextView>(R.id.language_name).text =
                    Language.getDisplayName(context, language)
                row.findViewById<TextView>(R.id.language_name).setTextColor(
                    ThemeUtils.getThemeColor(context, R.attr.detailspage_textColor)
                )
                row.findViewById<ImageView>(R.id.language_flag)
                    .setImageResource(language.iconResId)
            } else {
                if (kind == Subtitle.SubtitleKind.OTHER) {
                    row.findViewById<TextView>(R.id.language_name).setText(kind.labelRes)
                    row.findViewById<TextView>(R.id.language_name).setTextColor(
                        ThemeUtils.getThemeColor(context, R.attr.detailspage_textColor)
                    )
                    row.findViewById<ImageView>(R.id.language_flag)
                        .setImageResource(R.drawable.other)
                } else {
                    row.findViewById<TextView>(R.id.language_name)
                        .setTextColor(ThemeUtils.getThemeColor(context, R.attr.parental_control_activeColor))
                    row.findViewById<TextView>(R.id.language_name)
                        .setText(context.getString(R.string.not_specified))
                    row.findViewById<ImageView>(R.id.language_flag)
                        .setImageResource(R.drawable.other)
                }
            }
            return row
        }
    }
}
