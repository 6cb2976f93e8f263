/*
 * Lets the user edit a list of watched events (CreditEntry) that arrives in the fragment arguments
 * and is shown in a RecyclerView, whose adapter holds the list being edited. New entries come from
 * two places: the "watched by me" row, which adds today's start with the user's own label, and a
 * separate add screen, whose result is picked up in onResume from the activity's pending bundle.
 * Deletions go through a confirmation dialog. The Done menu item stores the adapter's list in a
 * result bundle, and onPause copies that list back into watchedEvents so that a recreated view
 * shows the edits.
 */
package app.calrolia

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.movies.CreditEntry
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.Selectable
import app.util.AppUtils
import app.util.MediaUtils
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.personalization.calrolia.WatchedEventsEditorLayoutManager
import dk.alvelor.mymovies4forandroidfree.R
import ui.dialogs.ErrorDialog
import java.util.ArrayList

class CalroLiaEditorFragment : ScreenFragment(), Selectable {

    /**
     * The enum constant's name is the argument key under which the caller passes the serializable
     * list.
     */
    enum class ArgumentKey { CalroLia }
    /**
     * Both names are used as keys in the result bundle that getResultBundle hands back.
     */
    enum class ResultKey { Cancelled, ResultCalroLia }

    // Data ----------------------------------------------------------------------------------------

    private var watchedEvents: ArrayList<CreditEntry>? = null
    /**
     * Stays null until Done is pressed or getResultBundle is first called.
     */
    private var resultBundle: Bundle? = null

    // Views ---------------------------------------------------------------------------------------

    private var recyclerView: RecyclerView? = null
    private var progressBar: ProgressBar? = null

    // Private -------------------------------------------------------------------------------------

    private fun addWatchedEventForSelf() {
        val name = getString(R.string.watched_by_me)
        val todayStart = MediaUtils.instance.getTodayStartMillis()
        val watchedEvent = CreditEntry(todayStart, name)
        // The helper returns true only when no entry has the same name and timestamp. For example,
        // if the list already holds ("me", 1000), adding ("me", 1000) gives false and the error
        // dialog is built, while ("me", 2000) is added. It also gives false when no adapter is set
        // yet.
        if (isDuplicateWatchedEvent(watchedEvent)) {
            (recyclerView?.adapter as? WatchedEventsAdapter)?.watchedEvents?.add(watchedEvent)
            (recyclerView?.adapter as? WatchedEventsAdapter)?.notifyDataSetChanged()
        } else {
            ErrorDialog(activity, getString(R.string.already_have_watch_event), getString(R.string.my_movies))
        }
    }

    private fun openAddWatchedEventScreen() {
        (activity as? MainBaseActivity)?.openFragment(NavigationHelper.Screen.ADD_WATCHED_EVENT)
    }

    private fun returnResultToCaller() {
        // Return the list of "watched events" to the caller.
        resultBundle = Bundle()
        // Stores the adapter's working list; this is null if showWatchedEvents never ran.
        resultBundle!!.putSerializable(ResultKey.ResultCalroLia.name, (recyclerView?.adapter as? WatchedEventsAdapter)?.watchedEvents)
        resultBundle!!.putBoolean(ResultKey.Cancelled.name, false)
        (activity as? MainBaseActivity)?.onFragmentShown(this)
    }

    private fun handleAddedWatchedEvent() {
        val mainActivity = activity as? MainBaseActivity ?: return
        // The bundle is taken only when the activity reports a pending result from the add screen.
        if (mainActivity.hasPendingFragment(NavigationHelper.Screen.ADD_WATCHED_EVENT)) {
            val bundle = mainActivity.takePendingBundle()
            bundle?.let {
                // The bundle is read under AddWatchedEventFragment's key and cast to CreditEntry
                // before the same duplicate check as a self-added event.
                val watchedEvent = bundle.getSerializable(AddWatchedEventFragment.ExtraKey.CreditEntry.name) as CreditEntry
                if (isDuplicateWatchedEvent(watchedEvent)) {
                    (recyclerView?.adapter as? WatchedEventsAdapter)?.watchedEvents?.add(watchedEvent)
                    (recyclerView?.adapter as? WatchedEventsAdapter)?.notifyDataSetChanged()
                } else {
                    ErrorDialog(activity, getString(R.string.already_have_watch_event), getString(R.string.my_movies))
                }
            }
        }
    }

    // Recycler view events ------------------------------------------------------------------------

    private fun showWatchedEvents(notes: ArrayList<CreditEntry>) {
        // Nothing can be shown before bindViews has found the list view.
        if (recyclerView == null) return
        progressBar!!.visibility = View.GONE
        recyclerView!!.visibility = View.VISIBLE
        // The three callbacks send row clicks to self-add, the add screen and delete confirmation;
        // the edited list is then read back through the adapter's watchedEvents.
        recyclerView!!.adapter = WatchedEventsAdapter(notes, this::onWatchedByMeClick, this::onAddEventClick, this::onItemDeleteClick)
        recyclerView!!.layoutManager = WatchedEventsEditorLayoutManager(context, RecyclerView.VERTICAL)
        recyclerView!!.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
    }

    private fun onWatchedByMeClick(view: View) {
        addWatchedEventForSelf()
    }

    private fun onAddEventClick(view: View) {
        openAddWatchedEventScreen()
    }

    private fun onItemDeleteClick(view: View) {
        confirmDeleteWatchedEvent(view)
    }

    // Binding -------------------------------------------------------------------------------------

    private fun bindViews(fragmentView: View?) {
        // Assumes the inflated layout contains both ids; these views are the ones that
        // showWatchedEvents toggles.
        recyclerView = fragmentView!!.findViewById(R.id.list)
        progressBar = fragmentView!!.findViewById(R.id.loading_placeholder)
    }

    // Helpers -------------------------------------------------------------------------------------

    // True only when the adapter's list exists and holds no event with the same name and date.
    private fun isDuplicateWatchedEvent(watchedEvent: CreditEntry): Boolean {
        (recyclerView?.adapter as? WatchedEventsAdapter)?.watchedEvents?.let {
            for (curWatchedEvent in it) {
                if (curWatchedEvent.name == watchedEvent.name && curWatchedEvent.dateTimestamp == watchedEvent.dateTimestamp) {
                    return false
                }
            }
            return true
        }
        return false;
    }

    private fun confirmDeleteWatchedEvent(view: View) {
        // The cast needs the clicked view's tag to hold the row's CreditEntry; both the dialog
        // text and the deletion use this entry.
        val watchedEvent = view.tag as CreditEntry

        var item = ""
        // Chooses the dialog text: with no how and no name it uses the "watched by me" string;
        // with a name only it gives "Name (date)"; with both it gives "Name (how date)".
        if (TextUtils.isEmpty(watchedEvent.how))
            if (TextUtils.isEmpty(watchedEvent.name))
                item = getString(R.string.watched_by_me)
            else
                item = "${watchedEvent.name} (${AppUtils.formatDate(watchedEvent.dateTimestamp)})"
        else
            item = "${watchedEvent.name} (${watchedEvent.how} ${AppUtils.formatDate(watchedEvent.dateTimestamp)})"


        AlertDialog.Builder(activity)
                .setTitle(R.string.delete_title)
                .setMessage(item)
                .setPositiveButton(R.string.delete_title, fun(dialog: DialogInterface, which: Int) {
                    deleteWatchedEvent(watchedEvent, dialog, which)
                })
                .setNegativeButton(getString(R.string.cancel), fun(dialog: DialogInterface, which: Int) {
                    onDeleteCancelled(dialog, which)
                }).show()
    }

    private fun deleteWatchedEvent(watchedEventToDelete: CreditEntry, dialog: DialogInterface, which: Int) {
        var match: CreditEntry? = null
        (recyclerView?.adapter as? WatchedEventsAdapter)?.watchedEvents?.let {
            for (watchedEvent in it) {
                // Matches by compareTo rather than by reference; if several entries compare equal,
                // the last one found is removed.
                if (watchedEvent.compareTo(watchedEventToDelete) == 0) {
                    match = watchedEvent
                }
            }
        }
        if (match != null) {
            (recyclerView?.adapter as? WatchedEventsAdapter)?.watchedEvents?.remove(match!!)
            (recyclerView?.adapter as? WatchedEventsAdapter)?.notifyDataSetChanged()
        }
        // The dialog is closed whether or not a match was found.
        dialog.cancel()
    }

    private fun onDeleteCancelled(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    // Menu ----------------------------------------------------------------------------------------

    private fun onDoneMenuClick(item: MenuItem): Boolean {
        returnResultToCaller()
        return true
    }

    // Arguments -----------------------------------------------------------------------------------

    private fun readArguments() {
        // The result is null when no list was passed; onCreateView then leaves the progress bar
        // showing and sets no adapter.
        watchedEvents = arguments?.getSerializable(ArgumentKey.CalroLia.name) as ArrayList<CreditEntry>?
    }

    // Overrides -----------------------------------------------------------------------------------

    override fun getTitleResId(): Int {
        return R.string.watched_events
    }

    override fun getScreen(): NavigationHelper.Screen {
        return NavigationHelper.Screen.WATCHED_EVENTS_EDITOR
    }

    /**
     * If Done was never pressed, the caller receives Cancelled=true; once returnResultToCaller has
     * run, its bundle with the list is returned instead.
     */
    override fun getResultBundle(): Bundle? {
        if (resultBundle == null) {
            resultBundle = Bundle()
            resultBundle!!.putBoolean(ResultKey.Cancelled.name, true)
        }
        return resultBundle
    }

    /**
     * Always reports the fragment as not selected.
     */
    override fun isSelected(): Boolean {
        return false
    }

    // Lifecycle -----------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onPrepareOptionsMenu would not be called and the Done item would never
        // appear.
        setHasOptionsMenu(true)
        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup? , savedInstanceState: Bundle?): View? {
        val fragmentView = inflater!!.inflate(R.layout.watched_events_editor_fragment, parent, false)
        bindViews(fragmentView)
        // When the fragment has been paused and its view recreated, watchedEvents holds the
        // adapter's edited list rather than the original argument.
        watchedEvents?.let { showWatchedEvents(it) }
        return fragmentView
    }

    override fun onPause() {
        super.onPause()
        // Saves the edits so that the next onCreateView rebuilds the adapter from them.
        watchedEvents = (recyclerView?.adapter as? WatchedEventsAdapter)?.watchedEvents
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        if (activity == null) return
        // Clears any inherited items so that Done is the only action shown.
        menu!!.clear()
        menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done)).setOnMenuItemClickListener(this::onDoneMenuClick).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one, so an entry made on the add screen is
        // picked up when the user returns here.
        handleAddedWatchedEvent()
    }
}
