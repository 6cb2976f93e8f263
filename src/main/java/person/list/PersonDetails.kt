/*
 * Shows one person's details screen. On the first view creation it starts PersonLoadTask on the
 * thread pool with the id and name from the arguments, and the task reports back through
 * onPersonLoaded. That callback keeps the photo, name and credits in fields, builds rows from the
 * credits and the catalogue movies, and sets loaded. A view made again later starts no new task
 * and rebinds the kept data through showLoaded. Tapping a row opens that title's details, either
 * from the database or from the server.
 */
package person.list

import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import app.itemdetails.ItemDetailsFragment.ArgumentKey
import app.movies.ConnectionType
import app.movies.MediaItem
import app.person.PersonLoadTask
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import settings.AppSettings

/**
 * Person details (Screen PERSON_DETAILS, opened from the persons list): PersonLoadTask loads the
 * person and photo, the collection's titles the person is credited in and the movies the online
 * catalogue lists for the person; each row opens that title's details.
 */
class PersonDetails : ScreenFragment(), PersonLoadTask.PersonLoadListener {

    /**
     * Their names are used as the string keys of the fragment's arguments.
     */
    enum class BundleKeys {
        PersonId,
        PersonName
    }

    private var loadTask: PersonLoadTask? = null
    private var photoView: ImageView? = null
    private var nameView: TextView? = null
    private var loadingPlaceholder: ProgressBar? = null
    private var emptyPlaceholder: TextView? = null
    private var titleList: ListView? = null
    /**
     * credits holds only collection titles; rows is what the list shows, so list positions index
     * into rows.
     */
    private val credits = ArrayList<MediaItem>()
    private val rows = ArrayList<MediaItem>()
    private var photo: Bitmap? = null
    private var name: String? = null
    private var loaded = false

    override fun getScreen() = NavigationHelper.Screen.PERSON_DETAILS

    override fun getTitleResId() = R.string.person_details

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.person_details, container, false)
        photoView = view.findViewById(R.id.person_photo)
        nameView = view.findViewById(R.id.person_name)
        loadingPlaceholder = view.findViewById(R.id.loading_placeholder)
        emptyPlaceholder = view.findViewById(R.id.empty_placeholder)
        titleList = view.findViewById(R.id.person_titles)
        // Clicks can only arrive after showLoaded has set an adapter built from rows, so position
        // is within rows.
        titleList?.setOnItemClickListener { _, _, position, _ -> openTitle(rows[position]) }
        nameView?.text = arguments?.getString(BundleKeys.PersonName.name)
        // The task is kept in a field across view recreation, so a task that is still running
        // delivers its result to the new view.
        if (loadTask == null) {
            loadTask = PersonLoadTask(arguments?.getString(BundleKeys.PersonId.name),
                arguments?.getString(BundleKeys.PersonName.name), this)
            loadTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else if (loaded) {
            showLoaded()
        }
        return view
    }

    override fun onPersonLoaded(person: app.movies.SearchFilter?, photo: Bitmap?, credits: ArrayList<Any>,
                                movies: ArrayList<Any>, errorMessage: String?) {
        // Results that arrive with no activity, or while isUnavailable is true, are dropped and
        // loaded stays false.
        if (activity == null || isUnavailable) return
        if (!TextUtils.isEmpty(errorMessage)) {
            (activity as? MainBaseActivity)?.showErrorMessage(errorMessage)
        }
        // A blank full name keeps the name passed in the arguments.
        if (!TextUtils.isEmpty(person?.fullName)) name = person?.fullName
        this.photo = photo
        this.credits.clear()
        this.credits.addAll(credits.filterIsInstance<MediaItem>())
        // rows is rebuilt on each callback: credits first, then the new catalogue movies. For
        // example, credits A, B and movies B, C give rows A, B, C.
        rows.clear()
        rows.addAll(this.credits)
        // Catalogue movies already shown as credits are not listed twice.
        movies.filterIsInstance<MediaItem>().filterTo(rows) { movie -> this.credits.none { it.idOnServer == movie.idOnServer } }
        loaded = true
        showLoaded()
    }

    /** Shows the loaded person and titles, also on the view made anew on the way Back from a title. */
    private fun showLoaded() {
        loadingPlaceholder?.visibility = View.GONE
        if (name != null) nameView?.text = name
        if (photo != null) photoView?.setImageBitmap(photo)
        // The adapter is rebuilt from rows on each call, so the list order matches the rows order.
        titleList?.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, rows.map { it.title })
        titleList?.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
        emptyPlaceholder?.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Titles of the collection open from the database, catalogue movies from the server. */
    private fun openTitle(item: MediaItem) {
        val args = Bundle()
        args.putString(ArgumentKey.InitialItemIdOnServer.name, item.idOnServer)
        // Rows taken from credits open from the database. Other rows also pass the item type,
        // country and language for the server lookup.
        if (credits.contains(item)) {
            args.putSerializable(ArgumentKey.ItemsDataSource.name, ConnectionType.DB)
        } else {
            args.putSerializable(ArgumentKey.InitialItemCollectionType.name, item.itemType)
            args.putSerializable(ArgumentKey.ItemsDataSource.name, ConnectionType.SERVER)
            args.putSerializable(ArgumentKey.ItemCountry.name, AppSettings.settingsCountry)
            args.putSerializable(ArgumentKey.ItemLanguage.name, AppSettings.settingsLanguage)
        }
        (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.COLLECTION_ITEM_DETAILS, args)
    }
}
