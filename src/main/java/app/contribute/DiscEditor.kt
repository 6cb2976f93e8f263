/*
 * Edits an ordered list of physical discs for a contribution, shown in a drag-sortable list where
 * each row opens a separate disc edit screen. That screen's result comes back through a pending
 * bundle read in onAttach, which either replaces a disc or appends a new one. The adapter holds
 * the same physicalDiscs list object passed to the constructor, so adding, reordering and
 * replacing all change the caller's list. After changes, updateSaveState tints the fragment's menu
 * title by whether the list is non-empty with every disc named. toData turns the discs into an XML
 * fragment stored in coverPath and also returns the list itself.
 */
package app.contribute

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView
import com.mobeta.android.dslv.DragSortController
import com.mobeta.android.dslv.DragSortListView
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymovies4forandroidfree.R
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import app.movies.ContributionField
import app.movies.MovieRelease
import app.ui.NavigationHelper
import java.lang.ref.WeakReference

class DiscEditor(
    context: Context,
    val physicalDiscs: ArrayList<MovieRelease>,
    fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(context, fragmentWeakRef, ContributionField.DISCS) {
    override fun getLayoutRes(): Int =
        R.layout.contribute_discs
    private var dragList: DragSortListView? = null
    private var adapter: DiscAdapter? = null

    // Takes back a disc coming from the physical disc edit screen
    override fun onAttach() {
        // Returns without changes if the fragment is gone, its activity is not a MainBaseActivity,
        // or no disc edit result is pending.
        val activity = fragmentWeakRef.get()?.activity as? MainBaseActivity ?: return
        if ( !activity.hasPendingFragment(NavigationHelper.Screen.EDIT_PHYSICAL_DISC_FRAGMENT) ) { return }

        val bundle = activity.takePendingBundle() ?: return
        if ( !bundle.containsKey(EditPhysicalDiscFragment.StateKey.Disc.name) ) { return }

        val disc    = bundle.getSerializable(EditPhysicalDiscFragment.StateKey.Disc.name) as MovieRelease
        val position = bundle.getInt(EditPhysicalDiscFragment.StateKey.Position.name)

        // A position of -1 marks a new disc, because addNewDisc opens the editor with -1, so it is
        // appended; any other position overwrites that slot, e.g. position 2 replaces discs[2].
        if ( position > -1 ) {
            adapter!!.discs[position] = disc
        } else {
            adapter?.addDisc(disc)
        }
        // Runs for both branches because a replaced disc may have a new or empty name.
        updateSaveState()
    }

    override fun bindViews(editorView: View) {

        dragList = editorView.findViewById<View>(android.R.id.list) as DragSortListView
        val addDiscButton = editorView.findViewById<View>(R.id.add_track) as Button
        addDiscButton.setOnClickListener{view -> addNewDisc(view) }
        adapter = DiscAdapter()
        dragList!!.adapter = adapter
        // The controller reacts only to touches on the drag_handle view inside each row, and it
        // must be set both as float view manager and as touch listener for dragging to work.
        val controller = DragSortController(dragList)
        controller.setDragHandleId(R.id.drag_handle)
        dragList!!.setFloatViewManager(controller)
        dragList!!.setOnTouchListener(controller)
        dragList!!.setDragEnabled(true)
        dragList!!.setDropListener { from: Int, to: Int ->
            moveDisc(from, to)
        }
    }

    /**
     * Removes and then reinserts, so `to` is read as an index in the shortened list: moving from 0
     * to 2 in [A, B, C] gives [B, C] and then [B, C, A].
     */
    private fun moveDisc(from: Int, to: Int) {
        if (from == to) {
            return
        }
        val disc = adapter!!.getItem(from) as MovieRelease
        adapter!!.removeDisc(disc)
        adapter!!.insertDisc(disc, to)
    }

    /**
     * Any disc at all counts as a modification, whether or not it was edited; before bindViews the
     * adapter is null and the size falls back to 0.
     */
    override fun isModified(): Boolean {
        return adapter?.discs?.size ?: 0 > 0
    }

    /**
     * With at least one disc it opens the warning dialog and returns true; with none, or before
     * binding, it returns false and shows nothing.
     */
    override fun isRequired(): Boolean {
        if (adapter != null && adapter!!.discs.size > 0) {
            showExitWarning()
            return true
        }
        return false
    }

    private fun showExitWarning() {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.details_discs)
        builder.setMessage(R.string.dialog_message_warning_loose_discs_if_exist)
        // Only the positive button acts; the negative button has no listener and just closes the
        // dialog.
        builder.setPositiveButton(R.string.exit_anyway) { dialog: DialogInterface, which: Int ->
            confirmExit(dialog, which)
        }
        builder.setNegativeButton(R.string.cancel_exit, null)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * The dialog and button arguments are ignored; nothing happens if the fragment has already
     * been collected.
     */
    private fun confirmExit(dialog: DialogInterface, which: Int) {
        val fragment = fragmentWeakRef.get() ?: return
        fragment.returnToHost()
    }

    /**
     * Item ids are just positions, so a disc's id changes whenever the list is reordered.
     */
    private inner class DiscAdapter : BaseAdapter() {
        val discs = physicalDiscs
        /**
         * One listener is shared by every row; the clicked row is found through the position
         * stored in the edit view's tag.
         */
        private val editClickListener = View.OnClickListener { view: View -> onEditClicked(view) }

        override fun getCount(): Int {
            return discs.size
        }

        override fun getItem(position: Int): Any {
            return discs[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
            @Suppress("NAME_SHADOWING")
            var view = view
            // The click listener is attached once when a row is inflated; recycled rows keep it,
            // so only the tag needs refreshing on each bind.
            if (view == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.disc_drag_sort_list_item, null)
                val edit = view.findViewById<View>(R.id.edit)
                edit.setOnClickListener(editClickListener)
            }
            val edit = view!!.findViewById<View>(R.id.edit)
            edit?.tag = position
            // The order label is 1-based, so position 0 shows "1:".
            val disc = discs[position]
            (view.findViewById<View>(R.id.order_number) as TextView?)?.text = String.format("%d:", position+1)
            (view.findViewById<View>(R.id.disc_name) as TextView?)?.text = disc.name
            return view
        }

        private fun onEditClicked(view: View) {
            val position = view.tag as Int
            // The size check skips a tag left from a row that no longer exists after the list
            // shrank.
            if (discs.size > position) {
                val selection = discs[position]
                openDiscEditor(selection, position, false)
            }
        }

        fun addDisc(disc: MovieRelease) {
            discs.add(disc)
            updateSaveState()
            notifyDataSetChanged()
        }

        fun removeDisc(disc: MovieRelease) {
            discs.remove(disc)
            updateSaveState()
            notifyDataSetChanged()
        }

        fun insertDisc(disc: MovieRelease, to: Int) {
            discs.add(to, disc)
            updateSaveState()
            notifyDataSetChanged()
        }
    }

    /**
     * Hands the disc and its index to the edit screen; onAttach later reads the returned disc and
     * index to decide between replacing and appending.
     */
    private fun openDiscEditor(disc: MovieRelease, position: Int, isNew: Boolean) {
        val bundle = Bundle()
        bundle.putSerializable(EditPhysicalDiscFragment.ArgumentKey.Disc.name, disc)
        bundle.putInt(EditPhysicalDiscFragment.ArgumentKey.Position.name, position)
        val activity = fragmentWeakRef.get()?.activity as? MainBaseActivity
        activity?.openFragmentWithArgs(NavigationHelper.Screen.EDIT_PHYSICAL_DISC_FRAGMENT, bundle)
    }

    /**
     * Update the fragment's menu state from the disc list.
     */
    private fun updateSaveState() {
        // Enabled only if there are discs and every disc has a name
        val discs = adapter
        val isValid = discs != null && discs.discs.isNotEmpty() && discs.discs.all{ it.name != "" }
        val fragment = fragmentWeakRef.get() ?: return
        fragment.tintMenuTitle(isValid)
    }

    /**
     * Each related item goes through addDisc, so the menu state and list refresh once per disc;
     * every item must be a MovieRelease or the cast throws.
     */
    override fun applyData(item: MissingDataItem?) {
        super.applyData(item)
        if ( item == null ) {
            return
        }

        for ( disc in item.relatedItems) {
            adapter?.addDisc(disc as MovieRelease)
        }
    }

    /**
     * relatedItems gets the adapter's live list rather than a copy, and bindViews must have run
     * first.
     */
    override fun toData(): MissingDataItem {
        val item = MissingDataItem()
        item.coverPath = buildXml()
        item.relatedItems = adapter!!.discs
        return item
    }

    /**
     * Returns an empty string when unbound or without discs; otherwise each disc becomes one Disc
     * element, concatenated with no enclosing root.
     */
    private fun buildXml(): String {
        var xmlDiscs = ""
        val discs = adapter
        if (discs == null || discs.discs.size == 0) return xmlDiscs
        for (disc in discs.discs) {
            xmlDiscs += "<Disc BonusDisc=\"" + disc.isEnabled + "\" DigitalCopy=\"" + disc.isLocked + "\">"
            // Only the name is HTML-encoded, so "A & B" is written as <Name>A &amp; B</Name>; the
            // disc id values below are inserted as they are.
            xmlDiscs += "<Name>" + disc.name?.let { TextUtils.htmlEncode(it) } + "</Name>"
            // isHidden chooses the DoubleSided text, written with capitalised True or False.
            xmlDiscs += if (disc.isHidden) {
                "<DoubleSided>True</DoubleSided>"
            } else {
                "<DoubleSided>False</DoubleSided>"
            }
            xmlDiscs += if (disc.primaryCover.value != null) {
                "<DiscIdSideA>" + disc.primaryCover.value + "</DiscIdSideA>"
            } else {
                "<DiscIdSideA></DiscIdSideA>"
            }
            xmlDiscs += if (disc.secondaryCover.value != null) {
                "<DiscIdSideB>" + disc.secondaryCover.value + "</DiscIdSideB>"
            } else {
                "<DiscIdSideB></DiscIdSideB>"
            }
            xmlDiscs += "</Disc>"
        }
        return xmlDiscs
    }

    /**
     * Builds a default name from the localized disc string and the next 1-based number, e.g. with
     * two discs the number is 3; the disc joins the list only when the edit screen returns it to
     * onAttach.
     */
    private fun addNewDisc(view: View) {
        val disc = MovieRelease()
        disc.name = context.getString(R.string.disc) + " " + (adapter!!.discs.size + 1)
        openDiscEditor(disc, -1,true)
    }

}
