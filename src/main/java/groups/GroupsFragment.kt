/*
 * Shows a list of movie groups for picking one or several, and can switch to a Configuring mode
 * where group settings are edited and uploaded. Arguments are read in onCreate, and setupList
 * rebuilds the adapter whenever the mode or multiple selection changes, while updateMenu rebuilds
 * the options menu to match. A single tap, or Done in multiple selection, stores the chosen groups
 * in resultBundle and notifies the host activity. The mode and optionsMenu fields are shared
 * state, and any menu update needs optionsMenu to have been stored by onPrepareOptionsMenu first.
 */
package groups

import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import app.database.ListState
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.groups.GroupsLayoutManager
import dk.alvelor.mymovies4forandroidfree.R
import app.collection2.GroupConfigManager
import app.collection2.MovieGroup
import groups.GroupListAdapter.GroupListMode
import java.lang.ref.WeakReference
import java.util.Calendar
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.Selectable
import app.filter2.UploadGroupConfigTask

class GroupsFragment : ScreenFragment(), Selectable, GroupListAdapter.GroupSelectionListener {
    /**
     * Keys of the arguments bundle read by readArguments; each constant's name string is the
     * bundle key.
     */
    enum class Argument {
        SelectedGroups, ShowAllGroupsItem, ShowOwnedRentalDigitalGroupItem, ShowItemsInGroupCounters, AllowSelectMultiple,
        CollectionKind
    }

    /**
     * Keys written to the result bundle: Cancelled is a boolean, and ResultGroups holds an
     * ArrayList of MovieGroup.
     */
    enum class ResultKey {
        Cancelled, ResultGroups
    }

    private var showAllGroupsItem: Boolean = false
    private var showOwnedRentalDigitalGroupItem: Boolean = false
    private var showItemsInGroupCounters: Boolean = false

    /**
     * Stays null until a group is chosen; getResultBundle fills in a cancelled result if it is
     * still null.
     */
    private var resultBundle: Bundle? = null

    // The options menu, kept so its buttons can be updated later.
    private var optionsMenu: Menu? = null

    private var recyclerView: RecyclerView? = null
    private var allowSelectMultiple: Boolean = false
    private var collectionKind: ListState.CollectionKind = ListState.CollectionKind.REGULAR_COLLECTION

    /**
     * Set to true only by startMultipleSelection and passed to each new adapter; nothing in this
     * class sets it back to false.
     */
    private var multipleSelection: Boolean = false
    /**
     * Groups preselected through the arguments, handed unchanged to every adapter that setupList
     * builds.
     */
    private val selectedGroups: ArrayList<MovieGroup> = ArrayList()
    /**
     * Only setupList assigns this, so it matches the mode of the adapter built last.
     */
    private var mode = GroupListMode.SelectGroup


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onPrepareOptionsMenu is not called and optionsMenu is never stored.
        setHasOptionsMenu(true)
        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.groups_fragment, container, false)
        findRecyclerView(view)
        // Uses the current mode, which is SelectGroup unless it was toggled before the view was
        // recreated.
        setupList(mode)
        return view
    }

    private fun findRecyclerView(view: View) {
        recyclerView = view.findViewById(R.id.list)
    }

    override fun onPause() {
        super.onPause()
        (activity as? MainBaseActivity)?.hideKeyboard()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Skip when the fragment is no longer attached to an activity.
        if (activity == null) {
            return
        }

        // Keep the menu so the buttons can be updated later.
        optionsMenu = menu

        // The menu is rebuilt from the current mode every time it is prepared.
        updateMenu(mode)
    }

    /**
     * Compares each edited group state with the stored config of the same key and gives every
     * changed group the same timestamp. It uploads all states only if at least one changed, so
     * with no changes nothing is sent and the list stays in Configuring mode.
     */
    private fun saveChanges() {
        val list = recyclerView?.adapter as? GroupListAdapter ?: return
        val date = Calendar.getInstance().timeInMillis
        var changed = false
        for (changedGroup in list.groupStates) {
            // The !! means every key in groupStates must exist in the stored configs, or this
            // throws.
            val originalGroup = GroupConfigManager.getGroupConfigs()[changedGroup.key]!!
            // Only groups that differ from the stored config count as changed.
            if (!originalGroup.isSameSelectionAndText(changedGroup.value)) {
                // Mark the group as changed.
                changedGroup.value.date = date
                changed = true
            }
        }
        if (changed) {
            UploadGroupConfigTask(WeakReference(this), list.groupStates, object : UploadGroupConfigTask.UploadCallback {
                override fun onUploadFinished(errorMessage: String?) {
                    // isEmpty counts both null and an empty string as success; on an error message
                    // the list stays in Configuring mode.
                    if (TextUtils.isEmpty(errorMessage)) {
                        setupList(GroupListMode.SelectGroup)
                        updateMenu(GroupListMode.SelectGroup)
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Only a view whose tag is a MovieGroup produces a result, as a one-element list; any other
     * tag is ignored.
     */
    private fun onGroupClicked(groupView: View?) {
        val tag = groupView?.tag
        val movieGroup = tag as? MovieGroup
        if (movieGroup != null) {
            resultBundle = Bundle()
            resultBundle!!.putSerializable(ResultKey.ResultGroups.name, arrayListOf(movieGroup))
            (activity as? MainBaseActivity)?.onFragmentShown(this)
        }
    }

    private fun confirmSelection() {
        val list = this.recyclerView?.adapter as GroupListAdapter
        // When the adapter reports no selection (null), the result falls back to the all-groups
        // dummy.
        val groups = list.selectedGroups ?: arrayListOf(MovieGroup.DUMMY_ALL)
        resultBundle = Bundle()
        resultBundle!!.putSerializable(ResultKey.ResultGroups.name, groups)
        (activity as? MainBaseActivity)?.onFragmentShown(this)
    }

    private fun startMultipleSelection() {
        // Rebuilding the list and the menu lets the new adapter allow multiple picks and replaces
        // the Multiple button with Done.
        multipleSelection = true
        setupList(mode)
        updateMenu(mode)
    }

    private fun readArguments() {
        showAllGroupsItem = arguments?.getBoolean(Argument.ShowAllGroupsItem.name) ?: false
        showOwnedRentalDigitalGroupItem = arguments?.getBoolean(Argument.ShowOwnedRentalDigitalGroupItem.name) ?: false
        // SelectedGroups, AllowSelectMultiple and CollectionKind are read only when present, so
        // their field defaults hold otherwise.
        if (arguments?.containsKey(Argument.SelectedGroups.name) == true) {
            selectedGroups.addAll(arguments?.getSerializable(Argument.SelectedGroups.name) as ArrayList<MovieGroup>)
        }
        showItemsInGroupCounters = arguments?.getBoolean(Argument.ShowItemsInGroupCounters.name) ?: false
        if (arguments?.containsKey(Argument.AllowSelectMultiple.name) == true) {
            allowSelectMultiple = arguments?.getBoolean(Argument.AllowSelectMultiple.name) ?: false
        }
        if (arguments?.containsKey(Argument.CollectionKind.name) == true) {
            collectionKind = arguments?.getSerializable(Argument.CollectionKind.name) as ListState.CollectionKind
        }
    }

    /**
     * Flips between SelectGroup and Configuring; any other mode leaves the list and menu
     * untouched.
     */
    private fun toggleMode() {
        if (mode == GroupListMode.SelectGroup) {
            setupList(GroupListMode.Configuring)
            updateMenu(GroupListMode.Configuring)
        } else if (mode == GroupListMode.Configuring) {
            setupList(GroupListMode.SelectGroup)
            updateMenu(GroupListMode.SelectGroup)
        }
    }

    /**
     * Each call builds a fresh adapter from the fields above. The mode field changes only when
     * recyclerView exists, because the assignment sits inside the apply block.
     */
    private fun setupList(mode: GroupListMode) {
        recyclerView?.apply {
            this@GroupsFragment.mode = mode
            adapter = GroupListAdapter(
                mode,
                selectedGroups,
                showAllGroupsItem,
                showOwnedRentalDigitalGroupItem,
                showItemsInGroupCounters,
                { view -> this@GroupsFragment.onGroupClicked(view) },
                this@GroupsFragment,
                collectionKind,
                multipleSelection
            )
            layoutManager = GroupsLayoutManager(this@GroupsFragment.context, 1)
            layoutAnimation = AnimationUtils.loadLayoutAnimation(this@GroupsFragment.context, R.anim.layout_animation_fall_down)
            addOnScrollListener(ScrollListener())
        }
    }

    /**
     * On any scroll, a GroupListAdapter has its edit texts reset; other adapters are ignored.
     */
    class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val adapter = recyclerView.adapter
            if (adapter is GroupListAdapter) {
                adapter.resetEditTexts()
            }
        }
    }

    /**
     * SelectGroup gets a settings button that toggles the mode, plus Multiple or Done when
     * allowSelectMultiple is set. Configuring starts with an empty menu until onGroupSelected adds
     * Done. The !! requires onPrepareOptionsMenu to have run.
     */
    private fun updateMenu(mode: GroupListMode) {
        if (mode == GroupListMode.SelectGroup) {
            optionsMenu!!.clear()

            // Add settings (configure groups) button
            optionsMenu!!.add(Menu.NONE, R.id.action_bar_btn_settings, Menu.NONE, this.getString(R.string.settings))
                ?.setIcon(R.drawable.ic_settings)
                ?.setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener { toggleMode(); true })
                ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            if (allowSelectMultiple) {
                if (multipleSelection) {
                    // Add done button
                    optionsMenu!!.add(Menu.NONE, R.id.action_bar_btn_multiple, Menu.NONE, this.getString(R.string.done))
                        ?.setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener { confirmSelection(); true })
                        ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                } else {
                    // Add multiple button
                    optionsMenu!!.add(Menu.NONE, R.id.action_bar_btn_multiple, Menu.NONE, this.getString(R.string.multiple))
                        ?.setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener { startMultipleSelection(); true })
                        ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                }
            }
        } else if (mode == GroupListMode.Configuring) {
            optionsMenu!!.clear()
        }
    }

    override fun getTitleResId(): Int {
        return R.string.groups
    }

    /**
     * In Configuring mode, the first group change adds a Done button that runs saveChanges, and
     * the findItem check keeps later changes from adding a second one. In SelectGroup mode nothing
     * happens.
     */
    override fun onGroupSelected(group: MovieGroup) {
        // Make sure we have a done button that saves the changes
        if (mode == GroupListMode.Configuring) {
            if (optionsMenu!!.findItem(R.id.action_bar_btn_done) == null) {
                optionsMenu!!.add(Menu.NONE, R.id.action_bar_btn_done, Menu.NONE, this.getString(R.string.done))
                    ?.setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener { saveChanges(); true })
                    ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
    }

    override fun getScreen(): NavigationHelper.Screen {
        return NavigationHelper.Screen.GROUPS
    }

    override fun getResultBundle(): Bundle? {
        // Stores the cancelled bundle, so later calls return that same bundle unless a choice
        // replaces it.
        if (resultBundle == null) {
            resultBundle = Bundle()
            resultBundle!!.putBoolean(ResultKey.Cancelled.name, true)
        }
        return resultBundle
    }

    /**
     * In Configuring mode, this leaves the mode without calling saveChanges, returns to
     * SelectGroup and returns true; otherwise it changes nothing and returns false.
     */
    override fun isSelected(): Boolean {
        if (mode == GroupListMode.Configuring) {
            setupList(GroupListMode.SelectGroup)
            updateMenu(GroupListMode.SelectGroup)
            (activity as? MainBaseActivity)?.hideKeyboard()
            return true
        }
        return false
    }
}
