/*
 * Shows the queue of items waiting to be added, lets the user pause or resume the adding run
 * driven by SyncManager or empty the queue, and opens item details on a tap. setupViews builds the
 * list adapter and wires both buttons. SyncManager callbacks arrive only between onResume and
 * onPause, are moved to the main thread, and there reload the list and recompute both buttons.
 * Button state is never stored: each update reads ItemDatabase.hasItemsToAdd, countItemsToAdd and
 * SyncManager.status afresh.
 */
package app.ui.addingqueue

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.api.SyncManager
import app.database.ItemDatabase
import app.itemdetails.ItemDetailsFragment.ArgumentKey.ForbidCollectionModifications
import app.itemdetails.ItemDetailsFragment.ArgumentKey.InitialItemCollectionType
import app.itemdetails.ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer
import app.itemdetails.ItemDetailsFragment.ArgumentKey.ItemCountry
import app.itemdetails.ItemDetailsFragment.ArgumentKey.ItemLanguage
import app.itemdetails.ItemDetailsFragment.ArgumentKey.ItemsDataSource
import app.movies.MediaItem
import app.movies.ConnectionType
import app.ui.NavigationHelper.Screen
import app.ui.ScreenFragment
import app.ui.ThemeUtils
import settings.AppSettings
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.addingqueue.AddingQueueListLayoutManager
import java.lang.ref.WeakReference

class AddingQueueFragment : ScreenFragment(), SyncManager.SyncListener, SearchResultsAdapter.ItemListener {

    private var queueList: RecyclerView? = null
    override fun getScreen(): Screen = Screen.ADDING_QUEUE
    override fun getTitleResId(): Int = R.string.title_add_queue
    private var resumePauseButton: Button? = null
    private var clearQueueButton: Button? = null

    /**
     * The count is read once, when the dialog is built, so with 3 queued items the message shows 3
     * even if the queue changes while the dialog is open. Choosing No or cancelling leaves
     * everything as it was.
     */
    private fun showClearQueueDialog() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.add_title)
            .setMessage(
                String.format(
                    getString(R.string.confirm_clear_adding_queue_dialog_message),
                    ItemDatabase.countItemsToAdd()
                )
            )
            .setCancelable(true)
            .setPositiveButton(R.string.yes) { _, _ -> this.onClearQueueConfirmed() }
            .setNegativeButton(R.string.no, null)
            .create().show()
    }

    /**
     * A sync that is running is cancelled before the queue rows are cleared. The list reload and
     * button updates then reflect the emptied queue.
     */
    private fun onClearQueueConfirmed() {
        SyncManager.takeIf { it.isBusy() }?.cancelSync()
        ItemDatabase.clearAddingItems()
        queueList?.adapter?.let { if (it is SearchResultsAdapter) it.reloadItems() }
        updateClearQueueButton()
        updateResumeButton()
    }

    /**
     * The current label stands for the sync state, because updateResumeButton sets the pause text
     * only while status is ADDING_ITEMS. A tap on Pause cancels the sync; any other label starts a
     * new add request with a null argument. Both buttons are recomputed at once, and later
     * listener callbacks refresh them again.
     */
    private fun onResumePauseClicked() {
        if (resumePauseButton!!.text == getString(R.string.pause)) {
            SyncManager.cancelSync()
        } else {
            SyncManager.startAddItems(SyncManager.AddItemsRequest(null))
        }
        updateClearQueueButton()
        updateResumeButton()
    }

    private fun setupViews(view: View) {
        queueList = view.findViewById(R.id.queue_list)
        queueList?.apply {
            // The adapter gets the fragment through a WeakReference and also takes it as the
            // ItemListener that receives onItemSelected.
            adapter = SearchResultsAdapter(WeakReference(this@AddingQueueFragment), this@AddingQueueFragment)
        }
        queueList?.apply {
            layoutManager = AddingQueueListLayoutManager(this@AddingQueueFragment.context, RecyclerView.VERTICAL)
        }
        queueList?.layoutAnimation = AnimationUtils.loadLayoutAnimation(
            context,
            R.anim.layout_animation_fall_down
        )

        // findViewById may return null here, so the button fields can stay null; every later use
        // goes through a safe call.
        resumePauseButton = view.findViewById<Button>(R.id.resume_pause)?.apply {
            setOnClickListener { onResumePauseClicked() }
        }
        updateResumeButton()

        clearQueueButton = view.findViewById<Button>(R.id.clear_queue)?.apply {
            setOnClickListener { showClearQueueDialog() }
        }
        updateClearQueueButton()
    }

    /**
     * Each refresh runs from a block posted to the main thread, so it checks isUnavailable again
     * because the fragment may have stopped being usable since the block was posted.
     */
    private fun refreshOnAddingFinished() {
        if (isUnavailable) return
        queueList?.adapter?.let { if (it is SearchResultsAdapter) it.reloadItems() }
        updateClearQueueButton()
        updateResumeButton()
    }

    /**
     * Driven by onErrorMessage progress reports. It runs the same reload and button steps as the
     * other two refresh paths.
     */
    private fun refreshOnQueueProgress() {
        if (isUnavailable) return
        queueList?.adapter?.let { if (it is SearchResultsAdapter) it.reloadItems() }
        updateClearQueueButton()
        updateResumeButton()
    }

    private fun refreshOnQueueStatus() {
        if (isUnavailable) return
        queueList?.adapter?.let { if (it is SearchResultsAdapter) it.reloadItems() }
        updateClearQueueButton()
        updateResumeButton()
    }

    /**
     * The enabled state and the text colour follow each other: text_1Color when there is something
     * to clear, text_5Color when it is disabled.
     */
    private fun updateClearQueueButton() {
        if (ItemDatabase.hasItemsToAdd()) {
            clearQueueButton?.isEnabled = true
            clearQueueButton?.setTextColor(
                ThemeUtils.getThemeColor(
                    activity,
                    R.attr.text_1Color
                )
            )
        } else {
            clearQueueButton?.isEnabled = false
            clearQueueButton?.setTextColor(
                ThemeUtils.getThemeColor(
                    activity,
                    R.attr.text_5Color
                )
            )
        }
    }

    /**
     * For example, 5 queued items with status ADDING_ITEMS show "Pause", and with any other status
     * show the resume text followed by " (5)". An empty queue shows the plain resume text,
     * disabled and in the dim colour.
     */
    private fun updateResumeButton() {
        if (ItemDatabase.hasItemsToAdd()) {
            resumePauseButton?.isEnabled = true
            resumePauseButton?.setTextColor(
                ThemeUtils.getThemeColor(
                    activity,
                    R.attr.text_1Color
                )
            )

            if (SyncManager.status == SyncManager.SyncStatus.ADDING_ITEMS) {
                resumePauseButton?.setText(R.string.pause)
            } else {
                resumePauseButton?.text =
                    getString(R.string.resume) + " (" + ItemDatabase.countItemsToAdd() + ")"
            }

        } else {
            resumePauseButton?.setText(R.string.resume)
            resumePauseButton?.isEnabled = false
            resumePauseButton?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_5Color))
        }
    }

    // SyncListener

    override fun onAddItemsStarted(params: SyncManager.AddItemsRequest) {
        if (isUnavailable) return
        // runOnUiThread carries the view work to the main thread, and the block runs at once when
        // the call is already on it. A null activity drops the update.
        activity?.runOnUiThread { refreshOnQueueStatus() }
    }

    /**
     * The result is not inspected; any finish, with or without errors, just reloads the queue.
     */
    override fun onItemsAdded(result: SyncManager.ErrorResult, params: SyncManager.AddItemsRequest) {
        if (isUnavailable) return
        activity?.runOnUiThread { refreshOnAddingFinished() }
    }

    /**
     * The message and card numbers go unused here. The callback only triggers a reload so the list
     * follows the queue as each card is processed.
     */
    override fun onErrorMessage(message: String?, currentCard: Int, totalCards: Int) {
        if (isUnavailable) return
        activity?.runOnUiThread { refreshOnQueueProgress() }
    }

    // Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enabling the options menu makes onPrepareOptionsMenu run, and that method clears the
        // menu so this screen shows no actions.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.adding_queue_fragment, container, false)
        setupViews(view)
        return view
    }

    override fun onPause() {
        super.onPause()
        // Paired with addListener in onResume, so sync callbacks reach this fragment only while it
        // is resumed.
        SyncManager.removeListener(this)
    }

    /**
     * The loader thread of the adapter that setupViews created is stopped together with the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter that onCreateView built ends its loader thread with the view.
        (queueList?.adapter as? SearchResultsAdapter)?.stop()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        activity ?: return
        menu.clear()
    }

    override fun onResume() {
        super.onResume()
        SyncManager.addListener(this)
        (activity as? MainBaseActivity).takeIf { it?.isToolbarHidden == true }
            ?.also { (activity as? MainBaseActivity)?.showToolbarWithLayout() }
    }

    /**
     * If the stored status value is true, details open from the local database. Otherwise they
     * load from the server using the item type, country and language from AppSettings, with
     * collection changes forbidden.
     */
    override fun onItemSelected(item: MediaItem) {
        val status = ItemDatabase.getItemStatus(item.idOnServer)
        status.hasError()
        if (status.value == true) {
            val args = Bundle()
            args.putString(
                InitialItemIdOnServer.name,
                item.idOnServer
            )
            args.putSerializable(
                ItemsDataSource.name,
                ConnectionType.DB
            )
            (activity as? MainBaseActivity)?.openFragmentWithArgs(
                Screen.COLLECTION_ITEM_DETAILS,
                args
            )
        } else {
            val args = Bundle()
            args.putString(
                InitialItemIdOnServer.name,
                item.idOnServer
            )
            args.putSerializable(
                InitialItemCollectionType.name,
                item.itemType
            )
            args.putSerializable(
                ItemsDataSource.name,
                ConnectionType.SERVER
            )
            args.putSerializable(
                ItemCountry.name,
                AppSettings.getCountry()
            )
            args.putSerializable(
                ItemLanguage.name,
                AppSettings.getLanguage()
            )
            args.putBoolean(
                ForbidCollectionModifications.name,
                true
            )
            (activity as MainBaseActivity).openFragmentWithArgs(
                Screen.COLLECTION_ITEM_DETAILS,
                args
            )
        }
    }
}
