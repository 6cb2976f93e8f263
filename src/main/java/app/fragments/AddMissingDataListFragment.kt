/*
 * Shows which data a disc or movie still lacks and routes each choice to an editor screen or to a
 * dialog that blocks it. onCreate reads the item id and type from the arguments, and each onResume
 * reloads the item from ItemDatabase in refreshList. refreshList stores it in currentItem and
 * lists the fields from loadChildren. A row click reads the row's ContributionField tag and passes
 * it to handleFieldClick. handleFieldClick either shows a dialog and stops, or calls
 * openMissingDataEditor, which packs the loaded item's details into arguments for the field
 * screen. That makes refreshList a precondition for any click. Coming back from that screen sets a
 * flag in stateBundle, which is handed out as this screen's result.
 */
package app.fragments

import android.app.AlertDialog
import android.os.AsyncTask
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.database.DataFolders
import app.database.ItemDatabase

import app.movies.MediaItem
import app.movies.CoverImage
import app.movies.Disc2
import app.movies.DiscType
import app.movies.ItemField
import app.movies.ContributionField
import app.movies.ItemType
import app.movies.Language
import app.movies.Movie

import settings.AppSettings

import app.itemdetails.ItemDetailsAdapter
import app.sync2.FetchDescriptionTask

import app.ui.NavigationHelper
import app.ui.ScreenFragment

import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.contribution.addmissingdata.AddMissingDataListLayoutManager

import java.io.File
import java.lang.ref.WeakReference

class AddMissingDataListFragment : ScreenFragment() {

    /**
     * The constants' names serve as argument keys: the caller must put the id as a String and the
     * type as a serializable ItemType.
     */
    enum class ArgumentKey {
        ItemIdOnServer,
        ItemCollectionType
    }

    /**
     * The constant's name is the key written into stateBundle.
     */
    enum class SavedStateKey {
        IsNeedToUpdateItem,
    }

    private var descriptionView: TextView? = null

    private var missingDataList: RecyclerView? = null
    private var emptyPlaceholder: TextView? = null

    /**
     * Assigned only by refreshList, and only when the id is non-empty and the type is DISC or
     * MOVIE; openMissingDataEditor casts it, so it must be loaded before any editor opens.
     */
    private lateinit var currentItem: MediaItem
    /**
     * handleFieldClick dereferences this with !!, while refreshList shows no list at all when it
     * is empty.
     */
    private var itemIdOnServer: String? = null

    private var collectionType: ItemType = ItemType.UNDEFINED

    /**
     * Changed only through setBackCoverPath and passed to the disc editor, as "" when empty.
     */
    private var backCoverPath: String? = null
    /**
     * Kept only in this instance; nothing here writes it to saved state, so the intro shows once
     * per fragment instance.
     */
    private var infoShown = false

    /**
     * Returned by getResultBundle, so the previous screen can see whether an editor round trip
     * took place.
     */
    private val stateBundle = Bundle()
    private val incorrectDataReporter = IncorrectDataReporter()

    /**
     * Each OK press in a cover dialog replaces the held task with a new one.
     */
    private var downloadTask: FetchDescriptionTask? = null


    /**
     * For DISC, some fields can stop at a dialog instead of opening the editor. MOVIE fields
     * always open it, and any other type only reports an error.
     */
    private fun handleFieldClick(field: ContributionField) {
        when (collectionType) {
            ItemType.DISC -> {
                if(field == ContributionField.DESCRIPTION) {
                    // A non-empty result means some back cover is stored for the item.
                    val currentBackCoverPath = DataFolders.findCoverPath(itemIdOnServer!!, CoverImage.CoverSide.BACK)
                    val hasBackCover = !TextUtils.isEmpty(currentBackCoverPath)

                    // The ULTRA back cover file is preferred and FULL_SIZE is the fallback;
                    // hasFullCover is true if either file exists on disk.
                    var ultraFrontCoverPath = DataFolders.getCoverPath(itemIdOnServer!!, CoverImage.CoverSize.ULTRA, CoverImage.CoverSide.BACK)
                    if (!File(ultraFrontCoverPath).exists()) {
                        ultraFrontCoverPath = DataFolders.getCoverPath(itemIdOnServer!!, CoverImage.CoverSize.FULL_SIZE, CoverImage.CoverSide.BACK)
                    }
                    val hasFullCover = File(ultraFrontCoverPath).exists()
                    // This stays "" unless one of those files exists, so the emptiness tests below
                    // mean "no large back cover on disk".
                    var ultraFrontCoverPAth = ""
                    if (hasFullCover) {
                        ultraFrontCoverPAth = ultraFrontCoverPath
                    }
                    // No back cover gives the rear-cover notice. A back cover without a large file
                    // gives the download offer. Both present falls through to the editor.
                    if(!hasBackCover) {
                        //Show no rear cover dialog
                        showNoRearCoverDialog()
                        return
                    } else if(TextUtils.isEmpty(ultraFrontCoverPAth)) {
                        //Show download cover dialog
                        showDownloadCoverDialog()
                        return
                    }
                } else if(field == ContributionField.EXTRA_FEATURES) {
                    val currentBackCoverPath = DataFolders.findCoverPath(itemIdOnServer!!, CoverImage.CoverSide.BACK)
                    val hasBackCover = !TextUtils.isEmpty(currentBackCoverPath)

                    var ultraFrontCoverPath = DataFolders.getCoverPath(itemIdOnServer!!, CoverImage.CoverSize.ULTRA, CoverImage.CoverSide.BACK)
                    if (!File(ultraFrontCoverPath).exists()) {
                        ultraFrontCoverPath = DataFolders.getCoverPath(itemIdOnServer!!, CoverImage.CoverSize.FULL_SIZE, CoverImage.CoverSide.BACK)
                    }
                    val hasFullCover = File(ultraFrontCoverPath).exists()
                    var ultraFrontCoverPAth = ""
                    if (hasFullCover) {
                        ultraFrontCoverPAth = ultraFrontCoverPath
                    }
                    // Unlike DESCRIPTION, a missing back cover does not block here: only a back
                    // cover without a large file stops at the dialog.
                    if(hasBackCover && TextUtils.isEmpty(ultraFrontCoverPAth)) {
                        //Show download cover dialog
                        showExtraFeaturesDialog()
                        return
                    }
                } else if(field == ContributionField.TV_EPISODES) {
                    // The editor does not open; only this dialog is
                    // shown.
                    showNotFinalizedDialog()
                    return
                } else if(field == ContributionField.COVERS) {
                    // Covers reach the editor only while the setting allows them; otherwise only
                    // the notice is shown.
                    if(!AppSettings.isCoversContributionEnabled()) {
                        showCoversModeratedDialog()
                        return
                    }
                } else if(field == ContributionField.MOVIES) {
                    // if a disc already has a tv series connected, movies can not be added to it
                    val disc = Disc2(itemIdOnServer!!)
                    // Only the connected series id is loaded, which is the one field the check
                    // below reads.
                    disc.loadFieldValues(arrayListOf(ItemField.CONNECTED_SERIE_ITEM_ID))
                    if(!TextUtils.isEmpty(disc.connectedSerieItemId)) {
                        showTvConflictDialog(disc)
                        return
                    }
                }
                // Reached by every DISC field that no branch above returned for.
                openMissingDataEditor(field)
            }
            ItemType.MOVIE -> {
                openMissingDataEditor(field)
            }
            else -> {
                (activity as? MainBaseActivity)?.showErrorMessage("Collection item type could be only DISC or MOVIE, current is $collectionType.")
                return
            }
        }

    }

    /**
     * Acts only when the activity holds a pending field-editor screen, which is the state on
     * return from that editor. It sets the update flag and reloads the list. onResume then calls
     * refreshList again.
     */
    private fun requestItemUpdate() {
        val activity = this.activity as? MainBaseActivity ?: return
        if (activity.hasPendingFragment(NavigationHelper.Screen.ADD_MISSING_DATA_FIELD)) {
            // The returned bundle is not used; only the call matters here.
            activity.takePendingBundle()
        } else {
            return
        }

        // Written once and never cleared in this class, so after the first editor round trip the
        // result always reports true.
        if (!stateBundle.containsKey(SavedStateKey.IsNeedToUpdateItem.name)) {
            stateBundle.putBoolean(SavedStateKey.IsNeedToUpdateItem.name, true)
        }
        refreshList()
    }


    override fun getTitleResId(): Int = R.string.addmissingdata

    override fun getScreen(): NavigationHelper.Screen = NavigationHelper.Screen.ADD_MISSING_DATA_LIST

    override fun getResultBundle(): Bundle = stateBundle

    private fun bindViews(view: View) {
        missingDataList = view.findViewById(R.id.missing_data_list)
        emptyPlaceholder = view.findViewById(R.id.empty_placeholder)
        descriptionView = view.findViewById(R.id.add_missing_data_description)
    }


    /**
     * Called in [onCreate]. Filled fields [AddMissingDataListFragment.itemIdOnServer] and [AddMissingDataListFragment.collectionType] with values from [Arguments][AddMissingDataListFragment.getArguments] bundle.
     */
    private fun readArguments() {
        itemIdOnServer = arguments?.getString(ArgumentKey.ItemIdOnServer.name)
        // The cast is non-null, so the arguments must hold an ItemType under this key.
        collectionType = arguments?.getSerializable(ArgumentKey.ItemCollectionType.name) as ItemType
    }

    /**
     * For other types no dialog appears, but infoShown is still set, so the intro is not tried
     * again.
     */
    private fun showIntroDialog() {
        when (collectionType) {
            ItemType.DISC -> {
                // Html.fromHtml renders markup held in the string resource.
                AlertDialog.Builder(activity).setTitle(R.string.addmissingdata)
                        .setMessage(Html.fromHtml(getString(R.string.contribute_disc_text)))
                        .setCancelable(false).setPositiveButton(R.string.ok, null).create().show()
            }
            ItemType.MOVIE -> {
                AlertDialog.Builder(activity).setTitle(R.string.addmissingdata)
                        .setMessage(Html.fromHtml(getString(R.string.contribute_movie_text)))
                        .setCancelable(false).setPositiveButton(R.string.ok, null).create().show()
            }
            else -> {
                // nothing
            }
        }
        infoShown = true
    }

    /**
     * The neutral button closes this dialog first and then hands the same disc to the reporter.
     */
    private fun showTvConflictDialog(disc: Disc2) {
        AlertDialog.Builder(activity)
                .setMessage(R.string.dialog_cant_contribute_movie_for_disc_with_tv_series)
                .setCancelable(false)
                .setNeutralButton(R.string.report_incorrect_data) { dialog, _ ->
                    dialog.dismiss()
                    incorrectDataReporter.showReportDialog(this, disc)
                }.setPositiveButton(R.string.ok, null).create().show()
    }

    private fun showCoversModeratedDialog() {
        AlertDialog.Builder(activity)
                .setMessage(R.string.dialog_covers_contribution_will_be_moderated_message)
                .setCancelable(false).setPositiveButton(R.string.ok, null).create().show()
    }

    /**
     * OK starts FetchDescriptionTask on the shared thread pool, holding the fragment only through
     * a WeakReference; Cancel does nothing.
     */
    private fun showDownloadCoverDialog() {
        AlertDialog.Builder(activity)
                .setMessage(R.string.dialog_contributing_description_download_full_cover)
                .setCancelable(false).setPositiveButton(R.string.ok) { dialog, which ->
                    downloadTask = FetchDescriptionTask(itemIdOnServer!!, WeakReference(this))
                    downloadTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
                .setNegativeButton(R.string.cancel, null)
                .create().show()
    }

    /**
     * Same download as showDownloadCoverDialog, with a message about extra features.
     */
    private fun showExtraFeaturesDialog() {
        AlertDialog.Builder(activity)
                .setMessage(R.string.dialog_contributing_extra_features_download_full_cover)
                .setCancelable(false).setPositiveButton(R.string.ok) { dialog, which ->
                    downloadTask = FetchDescriptionTask(itemIdOnServer!!, WeakReference(this))
                    downloadTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
                .setNegativeButton(R.string.cancel, null)
                .create().show()
    }

    /**
     * The only dialog here that can be dismissed by back or an outside tap; its single button is a
     * negative OK.
     */
    private fun showNoRearCoverDialog() {
        AlertDialog.Builder(activity)
                .setMessage(getString(R.string.dialog_contributing_description_no_rear_cover))
                .setCancelable(true).setNegativeButton(R.string.ok, null).create().show()
    }

    private fun showNotFinalizedDialog() {
        AlertDialog.Builder(activity)
                .setMessage("This option is not yet finalized. Please check back in a later pre-release.")
                .setCancelable(false).setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create().show()
    }


    /**
     * The item is rebuilt from the database on every call, so edits saved elsewhere show up on the
     * next resume.
     */
    private fun refreshList() {
        if (TextUtils.isEmpty(itemIdOnServer)) {
            return
        }
        if (collectionType != ItemType.DISC && collectionType != ItemType.MOVIE) {
            return
        }

        when (collectionType) {
            ItemType.DISC -> {
                currentItem = Disc2(itemIdOnServer!!)
                // Fills the Disc2 in place; the result is read through currentItem.
                ItemDatabase.fillDiscDetails(currentItem as Disc2)

            }
            ItemType.MOVIE -> {
                currentItem = Movie(itemIdOnServer!!)
                ItemDatabase.loadMovie(currentItem as Movie)
                // A title stored with no country or language is listed, and contributed, in those its details page falls back to
                (currentItem as Movie).apply { settingsCountry = ItemDetailsAdapter.countryOf(this); if (settingsLanguage == Language.UNDEFINED) settingsLanguage = AppSettings.language }
            }
            else -> {
                (activity as? MainBaseActivity)?.showErrorMessage("Collection item type could be only DISC or MOVIE, current is $collectionType.")
                return
            }
        }

        // The result is the list of fields still missing; an empty list swaps the list and
        // description for the placeholder.
        val missingFields = currentItem.loadChildren()
        if (missingFields.size == 0) {
            // If no data is missing then hide the description and the list
            descriptionView?.visibility = View.GONE
            missingDataList?.visibility = View.GONE

            // Show the empty placeholder instead
            emptyPlaceholder?.visibility = View.VISIBLE

        } else {
            descriptionView?.visibility = View.VISIBLE
            missingDataList?.visibility = View.VISIBLE
            // Create & set adapter
            missingDataList?.adapter = MissingFieldsAdapter(currentItem, missingFields, View.OnClickListener { view ->
                val missingField = view.tag as ContributionField
                handleFieldClick(missingField)
            })

            // Create & set layout manager
            missingDataList?.layoutManager = AddMissingDataListLayoutManager(context, LinearLayoutManager.VERTICAL)

            emptyPlaceholder?.visibility = View.GONE
        }

    }


    /**
     * Only stores the path; it takes effect the next time a disc editor opens.
     */
    fun setBackCoverPath(backCoverPath: String?) {
        this.backCoverPath = backCoverPath
    }

    /**
     * Shared keys go in first. DISC adds release details from the loaded Disc2, and MOVIE adds the
     * country and language refreshList settled on. If the activity is not a MainBaseActivity,
     * nothing opens.
     */
    fun openMissingDataEditor(missingDataField: ContributionField) {
        val arguments = Bundle()
        arguments.putSerializable(AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name, missingDataField)
        arguments.putString(AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name, itemIdOnServer)
        arguments.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name, collectionType)
        when (collectionType) {
            ItemType.DISC -> {
                if (missingDataField == ContributionField.MOVIES) {
                    // MOVIES and COUNT_AS are refused for a disc whose imdbId is set to anything
                    // but "" or the one literal excluded here.
                    if ((currentItem as Disc2).imdbId != null && (currentItem as Disc2).imdbId != "" && (currentItem as Disc2).imdbId != "tt0000000") {
                        AlertDialog.Builder(activity).setMessage(getString(R.string.dialog_addmovies_requires_noimdbid)).setCancelable(true).setNegativeButton(R.string.ok, null).create().show()
                        return
                    }
                }
                if (missingDataField == ContributionField.COUNT_AS) {
                    if ((currentItem as Disc2).imdbId != null && (currentItem as Disc2).imdbId != "" && (currentItem as Disc2).imdbId != "tt0000000") {
                        AlertDialog.Builder(activity).setMessage(getString(R.string.dialog_countas_requires_noimdbid)).setCancelable(true).setNegativeButton(R.string.ok, null).create().show()
                        return
                    }
                }

                arguments.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name, (currentItem as Disc2).releaseCountry)
                arguments.putString(AddMissingDataFieldFragment.ArgumentKey.DiscItemBarcode.name, (currentItem as Disc2).barcode ?: "")
                arguments.putBoolean(AddMissingDataFieldFragment.ArgumentKey.DiscItemIsBluRay.name, (currentItem as Disc2).discTypes.contains(DiscType.BLU_RAY))
                // Wrapped in ArrayList because putSerializable needs a Serializable value, and map
                // returns a plain List.
                arguments.putSerializable(AddMissingDataFieldFragment.ArgumentKey.DiscItemPhysicalDiscs.name, ArrayList((currentItem as Disc2).physicalDiscs.map { it.toRelease() }))
                arguments.putString(AddMissingDataFieldFragment.ArgumentKey.DiscItemBackCoverFilePath.name, if (!TextUtils.isEmpty(backCoverPath)) backCoverPath else "")
            }
            ItemType.MOVIE -> {
                arguments.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name, (currentItem as Movie).settingsCountry)
                arguments.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemLanguage.name, (currentItem as Movie).settingsLanguage)
            }
            else -> {
                TODO("Not implemented for $collectionType")
            }
        }
        (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.ADD_MISSING_DATA_FIELD, arguments)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment joins the options menu only so onPrepareOptionsMenu can clear it.
        setHasOptionsMenu(true)
        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.add_missing_data_list_fragment, container, false)
        bindViews(view)
        return view
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        if (activity == null) {
            return
        }
        menu.clear()
    }

    /**
     * Order matters: the return-from-editor check runs first, then the one-time intro, then the
     * reload.
     */
    override fun onResume() {
        super.onResume()

        requestItemUpdate()

        // Only show intro on first visit to fragment
        if (!infoShown) {
            showIntroDialog()
        }
        refreshList()
    }


}
