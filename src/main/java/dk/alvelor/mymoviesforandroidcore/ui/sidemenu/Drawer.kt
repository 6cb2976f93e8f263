/*
 * Side-menu panel: a ScrollView that inflates one drawer layout, wires each row's click to a
 * DrawerListener, and keeps the row visibility, counters, subscription panels, filter rows and a
 * sync status line up to date. As a SyncManager.SyncListener and ItemDatabase.ChangeListener it
 * receives sync and database callbacks. Each callback goes through runOnUiThreadIfAlive, so views
 * change only on the UI thread and only while the Activity given to setActivity is alive. Start
 * and progress callbacks reach showProgress, showProgressMessage or showDetailedProgress, which
 * reveal the progress bar and the stop icon. End callbacks reach setSyncStatus, which hides the
 * bar, and refresh. The bar's visibility is the shared state that decides whether a tap on the
 * sync row asks to stop or to start. setActivity must come first, because counters, setAvatar and
 * callback updates all return early without an activity.
 */
package dk.alvelor.mymoviesforandroidcore.ui.sidemenu

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TableRow
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.api.SyncManager
import app.collection.CollectionPresenter
import app.database.ItemDatabase
import app.database.ListState
import dk.alvelor.mymovies4forandroidfree.R
import app.filter.FilterManager
import app.filter.FilterType2 as FilterType
import app.image.BitmapLoader
import settings.AppSettings
import settings.OneTimeFlag
import app.subscription.SubscriptionManager
import app.subscription.SubscriptionManager.SubscriptionStatus
import app.sync.SettingsSyncTask
import tasks.AvatarLoadTask
import tasks.CollectionCountTask
import tasks.ListsCountTask
import tasks.MovieCollectionsCountTask
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.ThemeUtils
import whs.WhsManager
import java.lang.ref.WeakReference

/**
 * Both constructors build the whole view tree before returning. Every view field is therefore set,
 * or null if the layout lacks that id, before any public method can run.
 */
class Drawer : ScrollView, SyncManager.SyncListener, ItemDatabase.ChangeListener {
    private var avatar: ImageView? = null
    private var addQueueLayout: LinearLayout? = null
    private var collectionLayout: LinearLayout? = null
    private var collectionLabel: TextView? = null
    private var regularFiltersContainer: LinearLayout? = null
    private var movieCollectionsLayout: LinearLayout? = null
    private var movieCollectionsLabel: TextView? = null
    private var listsLayout: LinearLayout? = null
    private var listsLabel: TextView? = null
    private var personsLayout: LinearLayout? = null
    private var personsLabel: TextView? = null
    private var releasesLayout: LinearLayout? = null
    private var releasesLabel: TextView? = null
    private var trailersLayout: LinearLayout? = null
    private var trailersLabel: TextView? = null
    private var friendsLayout: LinearLayout? = null
    private var friendsLabel: TextView? = null
    private var statisticsLayout: LinearLayout? = null
    private var statisticsLabel: TextView? = null
    private var remoteLayout: LinearLayout? = null
    private var remoteLabel: TextView? = null
    private var serverLayout: LinearLayout? = null
    private var serverLabel: TextView? = null
    private var settingsLayout: LinearLayout? = null
    private var settingsLabel: TextView? = null
    private var helpLayout: LinearLayout? = null
    private var helpLabel: TextView? = null
    private var subscriptionsLayout: LinearLayout? = null
    private var subscriptionsText: TextView? = null
    private var subscriptionActionsLayout: LinearLayout? = null
    private var subscriptionActionsText: TextView? = null
    /**
     * Counter texts are either a single number or "size (count)". The numbers come from collection
     * settings read on the calling thread, or from count tasks that run in the background.
     */
    private var collectionCounter: TextView? = null
    private var movieCollectionsCounter: TextView? = null
    private var listsCounter: TextView? = null
    private var personsCounter: TextView? = null
    private var synchronizedLayout: LinearLayout? = null
    /**
     * Its visibility serves as the sync-running state. It becomes VISIBLE in any show* method and
     * GONE in setSyncStatus. The sync-row click and the show* methods both read it.
     */
    private var progressBar: ProgressBar? = null
    private var progressLabel: TextView? = null
    private var synchronizedIcon: ImageView? = null
    private var progressDetailsLabel: TextView? = null
    private var synchronizedDateTime: TextView? = null
    /**
     * Visible only after setSyncStatus is called with synchronized1 true. It is hidden again as
     * soon as progress is shown.
     */
    private var synchronizedDateTimeRow: TableRow? = null
    /**
     * Set by setAvatar, for the user then signed in (avatarUser); reset by loadAvatar once another is.
     */
    private var avatarLoaded = false
    /**
     * Username recorded when an avatar was last set. loadAvatar compares it with the current
     * username to detect a switch of account.
     */
    private var avatarUser = ""
    /**
     * While true, loadAvatar starts no task. Only setAvatarLocked changes it.
     */
    private var avatarLocked = false
    /**
     * Gate for every UI update from callbacks and counters. It is null until setActivity and again
     * after clearActivity, and while null those calls do nothing.
     */
    private var activity: Activity? = null
    /**
     * Root views of the inflated filter rows, in container order. populateCollectionFilters
     * rebuilds it, and clearSelection and setSelectedItem walk it.
     */
    private val filterItemViews: ArrayList<View> = ArrayList()
    /**
     * Receives row clicks. Every call goes through ?., so clicks before setListener do nothing.
     */
    private var listener: DrawerListener? = null
    /**
     * Non-null only while a background count is running. Its callback sets it back to null, so at
     * most one collection count runs at a time, however often it is requested during a sync. The
     * two fields below work the same way for their own counters.
     */
    private var collectionCountTask: CollectionCountTask? = null
    private var movieCollectionsCountTask: MovieCollectionsCountTask? = null
    private var listsCountTask: ListsCountTask? = null
    /**
     * Placed between a progress title and its count details when the details are short enough to
     * share the line.
     */
    private val indent: String = "  "
    /**
     * Details longer than this many characters go on a new line below the title. For example, a
     * 15-character details string gets "\n", while a 9-character one gets the two-space indent.
     */
    private val lineBreakLength: Int = 12


    /**
     * These are the two constructors used for XML inflation, so the drawer can be used as soon as
     * the layout that contains it has been inflated.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews()
    }

    /**
     * Must be called before counters, setAvatar or any sync callback can change the views. Passing
     * null has the same effect as clearActivity.
     */
    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    /**
     * After this, callbacks that still arrive from SyncManager are dropped by
     * runOnUiThreadIfAlive, and the counter methods stop loading.
     */
    fun clearActivity() {
        activity = null
    }

    /**
     * Inflates the drawer layout without a parent, looks up every row, wires each click to the
     * listener, and finally adds the tree as this ScrollView's child. Lookups cast to nullable
     * types, so a missing id leaves the field null and later ?. calls skip it.
     */
    private fun initViews() {
        val view = LayoutInflater.from(context).inflate(R.layout.drawer, null)

        avatar = view.findViewById<View>(R.id.avatar) as ImageView?
        addQueueLayout = view.findViewById<View>(R.id.drawer_item_title_add_queue) as LinearLayout?
        addQueueLayout?.setOnClickListener(View.OnClickListener {
            // A row click marks only its own row and leaves the others alone. The full set is
            // reset by setSelectedItem or by a filter click, both through clearSelection.
            addQueueLayout?.isSelected = true
            listener?.onAddQueueSelected()
        })

        collectionLabel = view.findViewById<View>(R.id.drawer_item_collection_label) as TextView?
        collectionLayout = view.findViewById<View>(R.id.drawer_item_collection) as LinearLayout?
        collectionLayout?.setOnClickListener(View.OnClickListener {
            collectionLayout?.isSelected = true
            listener?.onCollectionSelected()
        })

        // The container has to be found before populateCollectionFilters runs, because that method
        // fills it.
        regularFiltersContainer = view.findViewById<View>(R.id.drawer_regular_collection_filters_container) as LinearLayout?
        populateCollectionFilters()

        movieCollectionsLabel = view.findViewById<View>(R.id.drawer_item_movie_collections_label) as TextView?
        movieCollectionsLayout = view.findViewById<View>(R.id.drawer_item_movie_collections) as LinearLayout?
        movieCollectionsLayout?.setOnClickListener(View.OnClickListener {
            movieCollectionsLayout?.isSelected = true
            listener?.onMovieCollectionsSelected()
        })

        listsLabel = view.findViewById<View>(R.id.drawer_item_lists_label) as TextView?
        listsLayout = view.findViewById<View>(R.id.drawer_item_lists) as LinearLayout?
        listsLayout?.setOnClickListener(View.OnClickListener {
            listsLayout?.isSelected = true
            listener?.onListsSelected()
        })

        personsLabel = view.findViewById<View>(R.id.drawer_item_persons_label) as TextView?
        personsLayout = view.findViewById<View>(R.id.drawer_item_persons) as LinearLayout?
        personsLayout?.setOnClickListener(View.OnClickListener {
            personsLayout?.isSelected = true
            listener?.onPersonsSelected()
        })

        personsCounter = view.findViewById<View>(R.id.drawer_item_persons_counter) as TextView?

        releasesLabel = view.findViewById<View>(R.id.drawer_item_releases_label) as TextView?
        releasesLayout = view.findViewById<View>(R.id.drawer_item_releases) as LinearLayout?
        releasesLayout?.setOnClickListener(View.OnClickListener {
            releasesLayout?.isSelected = true
            listener?.onReleasesSelected()
        })

        trailersLabel = view.findViewById<View>(R.id.drawer_item_trailers_label) as TextView?
        trailersLayout = view.findViewById<View>(R.id.drawer_item_trailers) as LinearLayout?
        trailersLayout?.setOnClickListener(View.OnClickListener {
            trailersLayout?.isSelected = true
            listener?.onTrailersSelected()
        })

        friendsLabel = view.findViewById<View>(R.id.drawer_item_friends_label) as TextView?
        friendsLayout = view.findViewById<View>(R.id.drawer_item_friends) as LinearLayout?
        friendsLayout?.setOnClickListener(View.OnClickListener {
            friendsLayout?.isSelected = true
            listener?.onFriendsSelected()
        })

        statisticsLabel = view.findViewById<View>(R.id.drawer_item_statistics_label) as TextView?
        statisticsLayout = view.findViewById<View>(R.id.drawer_item_statistics) as LinearLayout?
        statisticsLayout?.setOnClickListener(View.OnClickListener {
            statisticsLayout?.isSelected = true
            listener?.onStatisticsSelected()
        })

        remoteLabel = view.findViewById<View>(R.id.drawer_item_remote_label) as TextView?
        remoteLayout = view.findViewById<View>(R.id.drawer_item_remote) as LinearLayout?
        remoteLayout?.setOnClickListener(View.OnClickListener {
            remoteLayout?.isSelected = true
            listener?.onRemoteSelected()
        })
        serverLabel = view.findViewById<View>(R.id.drawer_item_server_label) as TextView?
        serverLayout = view.findViewById<View>(R.id.drawer_item_server) as LinearLayout?
        serverLayout?.setOnClickListener(View.OnClickListener {
            serverLayout?.isSelected = true
            listener?.onServerSelected()
        })
        settingsLabel = view.findViewById<View>(R.id.drawer_item_settings_label) as TextView?
        settingsLayout = view.findViewById<View>(R.id.drawer_item_settings) as LinearLayout?
        settingsLayout?.setOnClickListener(View.OnClickListener {
            settingsLayout?.isSelected = true
            listener?.onSettingsSelected()
        })
        helpLabel = view.findViewById<View>(R.id.drawer_item_help_label) as TextView?
        helpLayout = view.findViewById<View>(R.id.drawer_item_help) as LinearLayout?
        helpLayout?.setOnClickListener(View.OnClickListener {
            // The help row calls the listener without marking itself selected, unlike the other
            // rows.
            listener?.onHelpSelected()
        })

        subscriptionsLayout = view.findViewById<View>(R.id.drawer_item_subscriptions_description) as LinearLayout?
        subscriptionsText = view.findViewById<View>(R.id.drawer_item_subscriptions_description_text) as TextView?
        subscriptionActionsLayout = view.findViewById<View>(R.id.drawer_item_subscription_actions) as LinearLayout?
        subscriptionActionsText = view.findViewById<View>(R.id.drawer_item_subscription_actions_text) as TextView?

        subscriptionActionsLayout?.setOnClickListener(View.OnClickListener {
            listener?.onSubscriptionActionsSelected()
        })


        // Runs once here with the subscription views just found. refresh runs it again, so the
        // panels follow later status changes.
        updateSubscriptionState()

        collectionCounter = view.findViewById<View>(R.id.drawer_item_collection_counter) as TextView?
        movieCollectionsCounter = view.findViewById<View>(R.id.drawer_item_movie_collections_counter) as TextView?
        listsCounter = view.findViewById<View>(R.id.drawer_item_lists_counter) as TextView?

        synchronizedLayout = view.findViewById<View>(R.id.drawer_item_synchronized) as LinearLayout?
        synchronizedLayout?.setOnClickListener(View.OnClickListener {
            // A visible progress bar means one of the show* methods has started a progress display
            // that setSyncStatus has not yet ended. In that case the tap asks to stop; otherwise
            // it asks to start.
            if (progressBar != null && progressBar?.visibility == View.VISIBLE) {
                if (listener != null) {
                    listener?.onSyncStopRequested()
                }
            } else {
                listener?.onSyncStartRequested()
            }
        })

        progressLabel = view.findViewById<View>(R.id.drawer_item_progressbar_label) as TextView?
        progressDetailsLabel = view.findViewById<View>(R.id.drawer_item_progressbar_details_label) as TextView?
        synchronizedIcon = view.findViewById<View>(R.id.drawer_item_synchronized_icon) as ImageView?
        progressBar = view.findViewById<View>(R.id.drawer_item_progressbar) as ProgressBar?
        synchronizedDateTime = view.findViewById<View>(R.id.drawer_item_synchronized_datetime) as TextView?
        synchronizedDateTimeRow = view.findViewById<View>(R.id.drawer_item_synchronized_datetime_row) as TableRow?

        val editProfile = view.findViewById<View>(R.id.edit_profile_button) as RelativeLayout
        // The edit-profile view is cast without ?, so the layout must contain it or this inflation
        // throws.
        editProfile.setOnClickListener(OnClickListener {
            if (listener != null) {
                listener?.onEditProfileSelected()
            }
        })

        // The counters hint stays visible until it is tapped once. The stored flag then hides it
        // whenever the drawer is rebuilt. If there are no preferences, the flag reads false and
        // the hint shows.
        val countersInfo = view.findViewById<View>(R.id.counters_info)
        val prefs = AppSettings.preferences
        val infoClicked = prefs?.getBoolean(OneTimeFlag.COUNTERS_INFO_CLICKED.name, false) ?: false
        if (infoClicked) {
            countersInfo.visibility = View.GONE
        }
        countersInfo.setOnClickListener(OnClickListener {
            val prefsLocal = AppSettings.preferences
            val editor = prefsLocal?.edit()
            // The flag is written and the hint hidden before the dialog opens, so dismissing the
            // dialog at once still counts as seen.
            editor?.putBoolean(OneTimeFlag.COUNTERS_INFO_CLICKED.name, true)?.apply()
            countersInfo.visibility = View.GONE
            // The dialog uses the view's context. Its OK button has no action beyond closing it,
            // and it can also be cancelled.
            val dialog = AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.dialog_message_counters_info))
                    .setTitle(R.string.my_movies)
                    .setCancelable(true)
                    .setPositiveButton(context.getString(R.string.ok), null)
                    .create()
            dialog.show()
        })
        // The inflated tree becomes the ScrollView's single child. A ScrollView accepts only one
        // direct child, so nothing else may be added to it.
        addView(view)
    }

    /**
     * Puts a theme-resolved icon at the left of each row label. refresh calls this, so a theme
     * change shows on the next refresh. Labels missing from the layout are skipped.
     */
    private fun updateDrawerTitles() {
        settingsLabel?.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(context, R.drawable.ic_settings), null, null, null)
        collectionLabel?.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(context, R.drawable.main_menu_regular_collection_black), null, null, null)
        movieCollectionsLabel?.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(context, R.drawable.main_menu_movie_collections_black), null, null, null)
        listsLabel?.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(context, R.drawable.main_menu_lists_black), null, null, null)
        personsLabel?.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(context, R.drawable.ic_persons), null, null, null)
        releasesLabel?.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(context, R.drawable.ic_releases), null, null, null)
        trailersLabel?.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(context, R.drawable.ic_trailers), null, null, null)
        friendsLabel?.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(context, R.drawable.ic_friends), null, null, null)
        statisticsLabel?.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(context, R.drawable.ic_statistics), null, null, null)
        remoteLabel?.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(context, R.drawable.ic_remote), null, null, null)
        serverLabel?.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(context, R.drawable.ic_server), null, null, null)
        helpLabel?.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(context, R.drawable.ic_help), null, null, null)
    }

    /**
     * Updates row visibility, the subscription panels, the sync line, the themed icons and the
     * counters (shown or hidden as the settings say). It does not touch filter rows.
     */
    fun refresh() {
        updateServerVisibility()
        updateAddQueueVisibility()
        updateRemoteVisibility()
        updateSubscriptionState()
        updateSynchronizationStatus()
        updateDrawerTitles()
        updateCollectionCounters(false)
        updatePersonsCounter()
    }

    /**
     * With premium access, the two panels depend on the subscription status. They are hidden when
     * SUBSCRIBED and otherwise shown with a message and action text chosen per status. A status
     * outside the listed ones leaves the panels as they were. Without premium access, both
     * branches hide both panels.
     */
    private fun updateSubscriptionState() {
        if (SubscriptionManager.hasPremiumAccess()) {
            // Example: PENDING_PURCHASE shows both panels with the pending message and the
            // manage-subscriptions action. SUBSCRIBED_AND_ABOUT_TO_EXPIRE shows the same two
            // strings. A tap on the action row goes to onSubscriptionActionsSelected whatever the
            // text says.
            when (SubscriptionManager.getSubscriptionStatus()) {
                SubscriptionStatus.NO_SUBSCRIPTION_BUT_WAS_SUBSCRIBED -> {
                    subscriptionsLayout?.visibility = View.VISIBLE
                    subscriptionActionsLayout?.visibility = View.VISIBLE
                    subscriptionsText?.text = context.getString(R.string.your_subscription_period_have_been_expired)
                    subscriptionActionsText?.text = context.getString(R.string.view_plans)
                }
                SubscriptionStatus.PENDING_PURCHASE -> {
                    subscriptionsLayout?.visibility = View.VISIBLE
                    subscriptionActionsLayout?.visibility = View.VISIBLE
                    subscriptionsText?.text = context.getString(R.string.your_subscription_is_in_pending_state)
                    subscriptionActionsText?.text = context.getString(R.string.manage_subscriptions)
                }
                SubscriptionStatus.SUBSCRIBED -> {
                    subscriptionsLayout?.visibility = View.GONE
                    subscriptionActionsLayout?.visibility = View.GONE
                }
                SubscriptionStatus.UNDEFINED, SubscriptionStatus.NO_SUBSCRIPTION_AND_NEVER_WAS_SUBSCRIBED -> {
                    subscriptionsLayout?.visibility = View.VISIBLE
                    subscriptionActionsLayout?.visibility = View.VISIBLE
                    subscriptionsText?.text = context.getString(R.string.unlock_unlimited_titles)
                    subscriptionActionsText?.text = context.getString(R.string.view_trial_plans)
                }
                SubscriptionStatus.SUBSCRIBED_AND_ABOUT_TO_EXPIRE -> {
                    subscriptionsLayout?.visibility = View.VISIBLE
                    subscriptionActionsLayout?.visibility = View.VISIBLE
                    subscriptionsText?.text = context.getString(R.string.your_subscription_is_in_pending_state)
                    subscriptionActionsText?.text = context.getString(R.string.manage_subscriptions)
                }
                else -> {
                }
            }
        } else {
            when (SubscriptionManager.getSubscriptionStatus()) {
                SubscriptionStatus.SUBSCRIBED_AND_ABOUT_TO_EXPIRE -> {
                    subscriptionsLayout?.visibility = View.GONE
                    subscriptionActionsLayout?.visibility = View.GONE
                }
                else -> {
                    subscriptionsLayout?.visibility = View.GONE
                    subscriptionActionsLayout?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * ItemDatabase decides whether titles are waiting to be added. onDatabaseChanged and
     * onErrorMessage call this again, so the row follows the queue as it fills and empties.
     */
    private fun updateAddQueueVisibility() {
        if (ItemDatabase.hasItemsToAdd()) {
            addQueueLayout?.visibility = View.VISIBLE
        } else {
            addQueueLayout?.visibility = View.GONE
        }
    }

    private fun updateRemoteVisibility() {
        // Read from default shared preferences on every call, with an absent key counting as off.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_remote_enable", false)) {
            remoteLayout?.visibility = View.VISIBLE
        } else {
            remoteLayout?.visibility = View.GONE
        }
    }

    // The server item is shown when a host is configured or a server is available
    private fun updateServerVisibility() {
        // Missing values read as empty strings, so an unset preference counts as no host.
        val host = AppSettings.preferences?.getString("whs_host", "") ?: ""
        val localHost = AppSettings.preferences?.getString("whs_local_host", "") ?: ""
        // The server-availability lookup runs only when both host strings are empty, because &&
        // stops at the first false operand.
        if (TextUtils.isEmpty(host) && TextUtils.isEmpty(localHost) && !WhsManager.getInstance().isServerAvailable(activity)) {
            serverLayout?.visibility = View.GONE
        } else {
            serverLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * Skips the update while SyncManager is busy, so a live progress display is not replaced.
     * Otherwise the first-sync flag chooses between the sync-required text (no date row) and the
     * synchronized text (with the date). Exceptions are swallowed, leaving the line unchanged.
     */
    private fun updateSynchronizationStatus() {
        try {
            if (!SyncManager.isBusy()) {
                val prefs = AppSettings.preferences
                val finished = prefs?.getBoolean(OneTimeFlag.FIRST_SYNC_FINISHED.name, false) ?: false
                if (!finished) {
                    val text = context.getString(R.string.scan_sync_req_title)
                    setSyncStatus(text, false)
                } else {
                    val text = context.getString(R.string.synchronized_)
                    setSyncStatus(text, true)
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Ends any progress display. It hides the bar, which turns the next sync-row tap into a start
     * request, and restores the synchronized icon. With synchronized1, the stored last-sync
     * timestamp is shown as stored, or empty if there is none; without it the date row is hidden.
     * A missing view used with !! throws, and the catch then skips the remaining steps.
     */
    private fun setSyncStatus(text: String, synchronized1: Boolean) {
        try {
            progressBar?.visibility = View.GONE
            synchronizedIcon!!.setImageDrawable(ThemeUtils.getThemedIcon(context, R.drawable.ic_synchronized))
            if (synchronized1) {
                val prefs = AppSettings.preferences
                val timestamp = prefs?.getString(OneTimeFlag.LAST_SYNCHRONIZATION_TIMESTAMP.name, "") ?: ""
                synchronizedDateTimeRow!!.visibility = View.VISIBLE
                synchronizedDateTime!!.text = timestamp
            } else {
                synchronizedDateTimeRow!!.visibility = View.GONE
            }
            progressLabel!!.text = text
            progressDetailsLabel?.visibility = View.GONE
        } catch (ignored: Exception) {
        }
    }

    /**
     * With countersAllowed, only the regular collection is counted, in the background, and only
     * its counter is set. Without it, all three collections are read on the calling thread and all
     * three counters set. When the counters setting is off, all three counters become INVISIBLE,
     * keeping their space, and nothing is loaded.
     */
    fun updateCollectionCounters(countersAllowed: Boolean) {
        try {
            val visible = AppSettings.getCountersVisible()
            movieCollectionsCounter?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            listsCounter?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            collectionCounter?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            if (!visible) {
                return
            }
            // Nothing is loaded without a live activity, a collection counter view and collection
            // settings. Each of these returns quietly and leaves the texts as they were.
            if (activity != null && !activity?.isFinishing!!) {
                if (collectionCounter == null) {
                    return
                }
                val settings = ItemDatabase.getCollectionSettings() ?: return
                if (countersAllowed) {
                    if (collectionCountTask == null) {
                        // Only list.count goes to the task. The numbers shown come back through
                        // onCountLoaded.
                        val list = settings.loadRegularCollection()!!
                        val listSize = list.count
                        val listener: CollectionCountTask.Listener = object : CollectionCountTask.Listener {
                            // fullSize is shown first and filteredSize in parentheses. For
                            // example, 300 and 300 show "300", and 300 and 45 show "300 (45)".
                            // Clearing the field afterwards lets the next call start a fresh
                            // count.
                            override fun onCountLoaded(fullSize: Int, filteredSize: Int) {
                                if (filteredSize == fullSize) {
                                    collectionCounter?.text = filteredSize.toString()
                                } else {
                                    collectionCounter?.text = fullSize.toString() + " (" + filteredSize + ")"
                                }
                                collectionCountTask = null
                            }
                        }
                        collectionCountTask = CollectionCountTask(listSize, listener).apply {
                            // With the thread-pool executor, this count runs beside other
                            // AsyncTasks instead of waiting in the default serial queue.
                            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        }
                    }
                } else {
                    val list = settings.loadRegularCollection()!!
                    // This branch puts size first and count in parentheses. For size 120 and count
                    // 45 it shows "120 (45)"; when they match, only size is shown.
                    if (list.size == list.count) {
                        collectionCounter?.text = list.size.toString()
                    } else {
                        collectionCounter?.text = list.size.toString() + " (" + list.count + ")"
                    }
                    // All three loaders are required to return non-null. A null from any of them
                    // throws, the catch swallows it, and the counters after it keep their old
                    // text.
                    val movieCollections = settings.loadMovieCollections()!!
                    if (movieCollections.size == movieCollections.count) {
                        movieCollectionsCounter?.text = movieCollections.size.toString()
                    } else {
                        movieCollectionsCounter?.text = movieCollections.size.toString() + " (" + movieCollections.count + ")"
                    }
                    val lists = settings.loadLists()!!
                    if (lists.size == lists.count) {
                        listsCounter?.text = lists.size.toString()
                    } else {
                        listsCounter?.text = lists.size.toString() + " (" + lists.count + ")"
                    }
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Uses the same visibility and activity gating as updateCollectionCounters, but for the lists
     * counter alone, and always shows a plain number. With countersAllowed the number comes from a
     * background ListsCountTask; otherwise it is the count from loadLists, or 0 when that returns
     * null.
     */
    fun updateListsCounter(countersAllowed: Boolean) {
        try {
            val visible = AppSettings.getCountersVisible()
            listsCounter?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            if (!visible) {
                return
            }
            if (activity != null && !activity?.isFinishing!!) {
                if (listsCounter == null) {
                    return
                }
                val settings = ItemDatabase.getCollectionSettings() ?: return
                if (countersAllowed) {
                    // Calls made while a count is running change nothing. The running task's
                    // callback sets the text and clears the field.
                    if (listsCountTask == null) {
                        listsCountTask = ListsCountTask(object : ListsCountTask.Listener {
                            override fun onCountLoaded(count: Int) {
                                listsCounter?.text = count.toString()
                                listsCountTask = null
                            }
                        }).apply {
                            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        }
                    }
                } else {
                    val count: Int = settings.loadLists()?.count ?: 0
                    listsCounter?.text = count.toString()
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Mirrors updateListsCounter for the movie-collections counter. With countersAllowed the
     * number comes from a MovieCollectionsCountTask; otherwise it is the count from
     * loadMovieCollections, or 0 when that returns null.
     */
    fun updateMovieCollectionsCounter(countersAllowed: Boolean) {
        try {
            val visible = AppSettings.getCountersVisible()
            movieCollectionsCounter?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            if (!visible) {
                return
            }
            if (activity != null && !activity?.isFinishing!!) {
                if (movieCollectionsCounter == null) {
                    return
                }
                val settings = ItemDatabase.getCollectionSettings() ?: return
                if (countersAllowed) {
                    if (movieCollectionsCountTask == null) {
                        movieCollectionsCountTask = MovieCollectionsCountTask(object : MovieCollectionsCountTask.Listener {
                            override fun onCountLoaded(count2: Int) {
                                movieCollectionsCounter?.text = count2.toString()
                                movieCollectionsCountTask = null
                            }
                        }).apply {
                            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        }
                    }
                } else {
                    val count: Int = settings.loadMovieCollections()?.count ?: 0
                    movieCollectionsCounter?.text = count.toString()
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Visibility follows the persons setting rather than the counters setting, so this counter can
     * show while the others are hidden. It reads synchronously and has no background variant.
     */
    fun updatePersonsCounter() {
        try {
            val visible = AppSettings.getPersonsVisible()
            personsCounter!!.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            if (!visible) {
                return
            }
            if (activity != null && !activity?.isFinishing!!) {
                if (personsCounter == null) {
                    return
                }
                val settings = ItemDatabase.getCollectionSettings() ?: return
                val count2 = settings.position
                // The value shown is settings.position: -1 becomes "-" and any other value its
                // digits, so 7 shows "7".
                val text: String = if (count2 == -1) "-" else count2.toString()
                personsCounter!!.text = text
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Starts a background load of a square avatar, with both sides taken from the
     * side_menu_avatar_size dimension. It skips the load when an avatar is already loaded for the
     * current user or when loading is locked. The task holds the drawer only through a
     * WeakReference, so the reference alone does not keep the view from being collected.
     */
    fun loadAvatar() {
        // another user signed in: their own avatar is loaded, the placeholder shown until then
        if (avatarLoaded && avatarUser != AppSettings.getUsername()) { avatarLoaded = false; avatar?.setImageResource(R.drawable.side_menu_avatar) }
        if (!avatarLoaded && !avatarLocked) {
            val width = resources.getDimension(R.dimen.side_menu_avatar_size).toInt()
            val height = resources.getDimension(R.dimen.side_menu_avatar_size).toInt()
            AvatarLoadTask(WeakReference(this), width, height).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Ignored when there is no live activity or no avatar view. Otherwise it records that an
     * avatar is loaded and for which user; loadAvatar checks both before loading again.
     */
    fun setAvatar(avatar: Bitmap?) {
        if (activity == null || activity?.isFinishing!!) {
            return
        }
        val v = this.avatar ?: return
        avatarLoaded = true
        avatarUser = AppSettings.getUsername()
        v.setImageBitmap(avatar)
    }

    /**
     * While locked, loadAvatar starts nothing. An avatar already shown stays in place either way.
     */
    fun setAvatarLocked(avatarLocked: Boolean) {
        this.avatarLocked = avatarLocked
    }

    /**
     * Shows the synchronizing title over an empty bar and switches the row to its stop state.
     */
    override fun onProfileUpdate(request: SyncManager.ServerCallParams) {
        runOnUiThreadIfAlive(Runnable {
            val text = context.getString(R.string.synchronizing)
            this.showProgressMessage(text)
        })
    }

    /** A title queued (or its add done) shows or hides the Adding queue row. */
    override fun onDatabaseChanged() = runOnUiThreadIfAlive(Runnable { updateAddQueueVisibility() })

    /**
     * The error text is not shown here, and the status line is left as it was. All four counters
     * are re-read synchronously (countersAllowed false), so they match what the database holds
     * after the failure.
     */
    override fun onFailure(errorMessage: String?) {
        runOnUiThreadIfAlive(Runnable {
            this.updateCollectionCounters(false)
            this.updateMovieCollectionsCounter(false)
            this.updateListsCounter(false)
            this.updatePersonsCounter()
        })
    }

    override fun onProfileResult(result: SyncManager.ServerCallResult, request: SyncManager.ServerCallParams) {
        runOnUiThreadIfAlive(Runnable {
            val prefs = AppSettings.preferences
            val finished = prefs?.getBoolean(OneTimeFlag.FIRST_SYNC_FINISHED.name, false) ?: false
            if (result.isSuccess || !TextUtils.isEmpty(result.message) || !finished) {
                val text = context.getString(R.string.scan_sync_req_title)
                this.setSyncStatus(text, false)
            } else {
                val text = context.getString(R.string.synchronized_)
                this.setSyncStatus(text, true)
            }
            // refresh runs after the status has been set. If SyncManager is no longer busy by
            // then, its status update, which looks only at the first-sync flag, replaces the one
            // chosen above.
            this.refresh()
            // refresh has already filled the counters synchronously. These calls then start
            // background counts, each one skipped if its task is still running.
            this.updateCollectionCounters(true)
            this.updateMovieCollectionsCounter(true)
            this.updateListsCounter(true)
            this.updatePersonsCounter()
        })
    }

    /**
     * fullSize becomes the bar's value and filteredSize its maximum. For example, 3 and 10 fill
     * the bar to 3/10, and the same two numbers fill the number_of_number details.
     * CONNECTING_TO_SERVER shows an indeterminate bar instead. Other stages change nothing.
     */
    override fun onUpdateProgress(stage: SyncManager.UpdateStage, fullSize: Int, filteredSize: Int) {
        runOnUiThreadIfAlive(Runnable {
            when (stage) {
                SyncManager.UpdateStage.UPDATING_PROFILES -> {
                    val text = context.getString(R.string.updating_profiles)
                    val details = String.format(context.getString(R.string.number_of_number), fullSize, filteredSize)
                    showDetailedProgress(text, details, false, fullSize, filteredSize)
                }

                SyncManager.UpdateStage.CONNECTING_TO_SERVER -> {
                    val text = context.getString(R.string.updating_profiles)
                    val details = context.getString(R.string.connection_to_server)
                    showDetailedProgress(text, details, true, fullSize, filteredSize)
                }

                else -> {
                }
            }
        })
    }

    /**
     * progress is a float. Its integer part, so 42.7 becomes 42, is the bar value, with total as
     * the maximum. Whatever the stage, the three collection counters are then counted again in the
     * background. Their task guards mean frequent progress calls start at most one count per
     * counter at a time.
     */
    override fun onStageProgress(stage: SyncManager.CollectionStage, progress: Float, total: Int) {
        runOnUiThreadIfAlive(Runnable {
            when (stage) {
                SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_DOWNLOADING_ITEMS -> {
                    val text = context.getString(R.string.synchronizing)
                    // String.format without a locale uses the default one, so 42.5 appears as
                    // "42.50" or "42,50" depending on the device locale.
                    val details = context.getString(R.string.synchronizing) + " " + String.format("%.2f", progress) + "% " + context.getString(R.string.complete)
                    showDetailedProgress(text, details, false, progress.toInt(), total)
                }

                SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_SYNCHRONIZING_ITEMS -> {
                    val text = context.getString(R.string.synchronizing)
                    val details = context.getString(R.string.synchronizing) + " " + String.format("%.2f", progress) + "% " + context.getString(R.string.complete)
                    showDetailedProgress(text, details, false, progress.toInt(), total)
                }

                SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_CHECKING_ITEMS -> {
                    val text = context.getString(R.string.synchronizing)
                    // This stage and the one below show the truncated integer in their details
                    // rather than two decimals.
                    val details = context.getString(R.string.checking_items) + " " + progress.toInt() + "% " + context.getString(R.string.complete)
                    showDetailedProgress(text, details, false, progress.toInt(), total)
                }

                SyncManager.CollectionStage.SYNCHRONIZING_COLLECTION_REMOVING_LOCAL_ITEMS -> {
                    val text = context.getString(R.string.synchronizing)
                    val details = context.getString(R.string.applying_limitation) + " " + progress.toInt() + "% " + context.getString(R.string.complete)
                    showDetailedProgress(text, details, false, progress.toInt(), total)
                }

                SyncManager.CollectionStage.SYNCHRONIZING_LIMITED_COLLECTION -> {
                    val text = context.getString(R.string.synchronizing)
                    // In this stage progress counts items rather than a percentage, and it is
                    // shown against total through number_of_number.
                    val details = context.getString(R.string.synchronizing) + " " + String.format(context.getString(R.string.number_of_number), progress.toInt(), total) + " " + context.getString(R.string.items)
                    showDetailedProgress(text, details, false, progress.toInt(), total)
                }

                SyncManager.CollectionStage.CONNECTING_TO_SERVER -> {
                    val text = context.getString(R.string.synchronizing)
                    val details = context.getString(R.string.connection_to_server)
                    // Connecting has no measurable progress, so the bar goes indeterminate and the
                    // numbers are ignored.
                    showDetailedProgress(text, details, true, progress.toInt(), total)
                }

                else -> {
                }
            }
            this.updateCollectionCounters(true)
            this.updateMovieCollectionsCounter(true)
            this.updateListsCounter(true)
        })
    }

    /**
     * Every stage uses the checking-sync-state title. Connecting and comparing show an
     * indeterminate bar, box-set checking shows progress out of total with a count in the details,
     * and finalizing passes empty details. Other stages change nothing.
     */
    override fun onProfileStage(stage: SyncManager.ProfileStage, progress: Int, total: Int) {
        runOnUiThreadIfAlive(Runnable {
            when (stage) {
                SyncManager.ProfileStage.CONNECTING_TO_SERVER -> {
                    val text = context.getString(R.string.checking_sync_state)
                    val details = context.getString(R.string.connection_to_server)
                    showDetailedProgress(text, details, true, progress, total)
                }

                SyncManager.ProfileStage.COMPARING_PROFILES -> {
                    val text = context.getString(R.string.checking_sync_state)
                    val details = context.getString(R.string.comparing_profiles)
                    showDetailedProgress(text, details, true, progress, total)
                }

                SyncManager.ProfileStage.CHECKING_MISSING_BOX_SET_CHILDREN -> {
                    val checkingText = context.getString(R.string.checking_box_sets)
                    val detailsTemplate = context.getString(R.string.number_of_number)
                    val itemsDetails = String.format(detailsTemplate, progress, total)
                    val combined = checkingText + " " + itemsDetails
                    // The details join the box-set text and the formatted count with one space, so
                    // both fit in the single details label.
                    showDetailedProgress(context.getString(R.string.checking_sync_state), combined, false, progress, total)
                }

                SyncManager.ProfileStage.FINALIZING -> {
                    val text = context.getString(R.string.checking_sync_state)
                    // Empty details make showDetailedProgress hide the details label rather than
                    // show a blank line.
                    showDetailedProgress(text, "", false, progress, total)
                }

                else -> {
                }
            }
        })
    }

    /**
     * Shows the clearing-collection title over an empty bar. onProgress then fills the bar with
     * counts.
     */
    override fun onTaskAccepted(request: SyncManager.EmptyResult) {
        runOnUiThreadIfAlive(Runnable {
            val text = context.getString(R.string.clearing_collection)
            showProgressMessage(text)
        })
    }

    /**
     * Shows deletion progress. The count follows on the same line after two spaces when it is at
     * most lineBreakLength characters long, and otherwise goes on its own line. The bar is
     * determinate, with total as its maximum.
     */
    override fun onProgress(progress: Int, total: Int) {
        runOnUiThreadIfAlive(Runnable {
            val details = String.format(context.getString(R.string.number_of_number), progress, total)
            if (details.length > lineBreakLength) {
                val text = context.getString(R.string.deleting_titles) + "\n" + details
                showProgress(text, progress, total)
            } else {
                val text = context.getString(R.string.deleting_titles) + indent + details
                showProgress(text, progress, total)
            }
        })
    }

    /**
     * message itself is not displayed. The callback reports adding progress in the same layout as
     * onProgress.
     */
    override fun onErrorMessage(message: String?, progress: Int, total: Int) {
        runOnUiThreadIfAlive(Runnable {
            val details = String.format(context.getString(R.string.number_of_number), progress, total)
            if (details.length > lineBreakLength) {
                val text = context.getString(R.string.adding_titles) + "\n" + details
                showProgress(text, progress, total)
            } else {
                val text = context.getString(R.string.adding_titles) + indent + details
                showProgress(text, progress, total)
            }
            // ItemDatabase is asked again, so the Adding queue row disappears once no titles
            // remain to add.
            this.updateAddQueueVisibility()
        })
    }

    override fun onPersonalDataRequested(request: SyncManager.DownloadRequest) {
        runOnUiThreadIfAlive(Runnable {
            val text = context.getString(R.string.deleting_titles)
            showProgressMessage(text)
        })
    }

    /**
     * Marks the line synchronized and then calls refresh. As in onProfileResult, if SyncManager is
     * not busy, refresh's own first-sync check replaces this text.
     */
    override fun onMessage(message: SyncManager.MessageResult, request: SyncManager.DownloadRequest) {
        runOnUiThreadIfAlive(Runnable {
            val text = context.getString(R.string.synchronized_)
            this.setSyncStatus(text, true)
            this.refresh()
        })
    }

    /**
     * Uses the same ending as onMessage: the synchronized status, then refresh.
     */
    override fun onPersonalDataResult(result: SyncManager.PersonalDataResult, request: SyncManager.PersonalDataRequest) {
        runOnUiThreadIfAlive(Runnable {
            val text = context.getString(R.string.synchronized_)
            this.setSyncStatus(text, true)
            this.refresh()
        })
    }

    /**
     * Starts with an empty bar under the personal-data title. onProgressChanged then fills it.
     */
    override fun onPersonalDataStarted(request: SyncManager.PersonalDataRequest) {
        runOnUiThreadIfAlive(Runnable {
            val text = context.getString(R.string.changing_personal_data)
            showProgressMessage(text)
        })
    }

    /**
     * Uses a determinate bar with total as its maximum. The title stays fixed and the count is not
     * written out.
     */
    override fun onProgressChanged(progress: Int, total: Int) {
        runOnUiThreadIfAlive(Runnable {
            val text = context.getString(R.string.changing_personal_data)
            showProgress(text, progress, total)
        })
    }

    /**
     * Uses the same ending as onMessage.
     */
    override fun onCoverResult(result: SyncManager.CoverResult, request: SyncManager.ItemIdListRequest) {
        runOnUiThreadIfAlive(Runnable {
            val text = context.getString(R.string.synchronized_)
            this.setSyncStatus(text, true)
            this.refresh()
        })
    }

    override fun onItemsAdded(result: SyncManager.ErrorResult, request: SyncManager.AddItemsRequest) {
        runOnUiThreadIfAlive(Runnable {
            val text = context.getString(R.string.synchronized_)
            this.setSyncStatus(text, true)
            // refresh has refilled the collection and persons counters
            this.refresh()
            // These two are read synchronously (countersAllowed false), unlike the background
            // counts after a profile result.
            this.updateMovieCollectionsCounter(false)
            this.updateListsCounter(false)
        })
    }

    /**
     * Shows the adding-titles title over an empty bar. onErrorMessage then reports counts under
     * the same title.
     */
    override fun onAddItemsStarted(request: SyncManager.AddItemsRequest) {
        runOnUiThreadIfAlive(Runnable {
            val text = context.getString(R.string.adding_titles)
            showProgressMessage(text)
        })
    }

    /**
     * Every sync and database callback goes through here, because they can arrive off the UI
     * thread and after the screen has gone. The action is dropped when there is no activity or it
     * is finishing or destroyed. runOnUiThread runs it at once when already on the UI thread and
     * posts it otherwise.
     */
    private fun runOnUiThreadIfAlive(action: Runnable) {
        if (activity != null && !activity?.isFinishing!!) {
            if (activity?.isDestroyed!!) {
                return
            }
            activity?.runOnUiThread(action)
        }
    }

    /**
     * Determinate progress with the details label hidden, since the title already carries the
     * count. For example, progress 30 of total 120 fills a quarter of the bar. The icon swap and
     * date-row hiding happen only when the bar goes from hidden to visible, so repeated calls only
     * update the numbers.
     */
    private fun showProgress(text: String?, progress: Int, total: Int) {
        try {
            progressBar?.isIndeterminate = false
            progressBar?.max = total
            progressBar?.progress = progress
            progressLabel?.text = text
            progressDetailsLabel?.visibility = View.GONE
            if (progressBar == null || progressBar?.visibility != View.VISIBLE) {
                progressBar?.visibility = View.VISIBLE
                synchronizedIcon!!.setImageDrawable(ThemeUtils.getThemeDrawable(context, R.attr.ic_stop_sync_drawable))
                synchronizedDateTimeRow!!.visibility = View.GONE
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Shows a title over an empty bar (max 1, progress 0) for steps that have no count. It always
     * switches to the stop icon, so a tap on the row now asks to stop. Views missing from the
     * layout are skipped through ?.
     */
    private fun showProgressMessage(text: String?) {
        try {
            progressBar?.max = 1
            progressBar?.progress = 0
            progressBar?.visibility = View.VISIBLE
            progressLabel?.text = text
            progressDetailsLabel?.visibility = View.GONE
            synchronizedIcon?.setImageDrawable(ThemeUtils.getThemeDrawable(context, R.attr.ic_stop_sync_drawable))
            synchronizedDateTimeRow?.visibility = View.GONE
        } catch (ignored: Exception) {
        }
    }

    /**
     * Indeterminate mode stretches the bar to six times its height and ignores progress and total.
     * Determinate mode restores normal height and sets the maximum and value. The details line
     * shows below the title only when it is non-empty. As in showProgress, the stop icon and
     * hidden date row are applied only when the bar was not yet visible.
     */
    private fun showDetailedProgress(text: String?, details: String?, isIndeterminate: Boolean, progress: Int, total: Int) {
        try {
            if (isIndeterminate) {
                progressBar?.isIndeterminate = true
                progressBar?.scaleY = 6f
            } else {
                progressBar?.isIndeterminate = false
                progressBar?.scaleY = 1f
                progressBar?.max = total
                progressBar?.progress = progress
            }
            progressLabel?.text = text
            if (TextUtils.isEmpty(details)) {
                progressDetailsLabel?.visibility = View.GONE
            } else {
                progressDetailsLabel?.visibility = View.VISIBLE
                progressDetailsLabel?.text = details
            }
            if (progressBar == null || progressBar?.visibility != View.VISIBLE) {
                progressBar?.visibility = View.VISIBLE
                synchronizedIcon!!.setImageDrawable(ThemeUtils.getThemeDrawable(context, R.attr.ic_stop_sync_drawable))
                synchronizedDateTimeRow!!.visibility = View.GONE
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Rebuilds the filter rows from FilterManager's enabled filters, one drawer_item per filter.
     * Each row's clickable part carries the filter's sortKey as its tag. A click clears all
     * selections, marks that part and passes the key to onFilterSelected. This method is public so
     * the rows can be rebuilt after the enabled filters change.
     */
    fun populateCollectionFilters() {
        val filters = FilterManager.getEnabledFilters()
        // With no enabled filters, the container is emptied and hidden, and the method returns
        // before inflating anything.
        if (filters.isEmpty()) {
            regularFiltersContainer?.removeAllViews()
            regularFiltersContainer?.visibility = View.GONE
            return
        }
        regularFiltersContainer?.removeAllViews()
        filterItemViews.clear()
        for (filter in filters) {
            // Inflating with a null parent drops the row root's XML layout parameters. addView
            // then gives it the container's defaults.
            val itemView = LayoutInflater.from(context).inflate(R.layout.drawer_item, null)
            filterItemViews.add(itemView)
            val textView = itemView.findViewById<TextView?>(R.id.title_and_icon)
            if (textView != null) {
                // The label is the filter's name, or its display value when the name is empty.
                textView.text = if (TextUtils.isEmpty(filter.name)) filter.getDisplayValue() else filter.name
                // Use filter-specific icons when available; fallback to neutral icon
                val icon = BitmapLoader.getFilterDrawable(textView.context, filter) ?: ThemeUtils.getThemedIcon(textView.context, R.drawable.ic_filter_unactive)
                textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
            }
            val collectionLayout = itemView.findViewById<View?>(R.id.drawer_item_collection)
            // The click handler reads this tag back as a String key, and setSelectedItem compares
            // against it too.
            collectionLayout?.tag = filter.sortKey
            itemView.findViewById<View?>(R.id.drawer_item_collection)?.setOnClickListener(View.OnClickListener {
                clearSelection()
                it.isSelected = true
                val key = it.tag as String
                if (this.listener != null) {
                    this.listener?.onFilterSelected(key)
                }
            })
            regularFiltersContainer?.addView(itemView)
            // The row whose sortKey equals the current filter's key starts out selected.
            if (FilterManager.getCurrentFilter().sortKey == filter.sortKey) {
                itemView.findViewById<View?>(R.id.drawer_item_collection)?.isSelected = true
            }
        }
        regularFiltersContainer?.visibility = View.VISIBLE
    }

    fun setListener(listener: DrawerListener?) {
        this.listener = listener
    }

    /**
     * Clears every row, then marks the row for the given screen with the selected value. A null or
     * unlisted screen leaves all rows cleared. The collection screen is split by kind: movie
     * collections, then lists, then either the filter rows or the plain collection row.
     */
    fun setSelectedItem(screen: app.ui.Screen?, selected: Boolean) {
        clearSelection()
        when (screen?.getScreen()) {
            NavigationHelper.Screen.COLLECTION_VIEW -> {
                if ((screen as? CollectionPresenter)?.getCollectionKind() == ListState.CollectionKind.MOVIE_COLLECTIONS) {
                    movieCollectionsLayout?.isSelected = selected
                } else if ((screen as? CollectionPresenter)?.getCollectionKind() == ListState.CollectionKind.LISTS) {
                    listsLayout?.isSelected = selected
                } else if (FilterManager.getCurrentFilter().type != FilterType.NO_FILTER) {
                    // Filter rows are matched through their sortKey tag and follow the current
                    // filter whatever the selected value is. Setting selection on a row root also
                    // sets it on the tagged child, since a ViewGroup passes selection to its
                    // children. The plain collection row is cleared because a filter is active.
                    for (filterItemView in filterItemViews) {
                        val key = FilterManager.getCurrentFilter().sortKey
                        filterItemView.isSelected = key == filterItemView.findViewById<View?>(R.id.drawer_item_collection)?.tag
                    }
                    collectionLayout?.isSelected = false
                } else {
                    // With no filter active, every filter row is cleared and the plain collection
                    // row takes the selection.
                    for (filterItemView in filterItemViews) {
                        filterItemView.isSelected = false
                    }
                    collectionLayout?.isSelected = selected
                }
            }

            NavigationHelper.Screen.PERSONS -> {
                personsLayout?.isSelected = selected
            }

            NavigationHelper.Screen.SETTINGS -> {
                settingsLayout?.isSelected = selected
            }

            NavigationHelper.Screen.WHS -> {
                serverLayout?.isSelected = selected
            }

            NavigationHelper.Screen.ADDING_QUEUE -> {
                addQueueLayout?.isSelected = selected
            }

            NavigationHelper.Screen.REMOTE -> {
                remoteLayout?.isSelected = selected
            }

            NavigationHelper.Screen.RELEASES -> {
                releasesLayout?.isSelected = selected
            }

            NavigationHelper.Screen.TRAILERS -> {
                trailersLayout?.isSelected = selected
            }

            NavigationHelper.Screen.FRIENDS -> {
                friendsLayout?.isSelected = selected
            }

            NavigationHelper.Screen.STATISTICS -> {
                statisticsLayout?.isSelected = selected
            }

            else -> {
            }
        }
    }

    /**
     * Nothing changes in the drawer when SyncManager reports it is busy.
     */
    override fun onBusy() {}

    /**
     * Resets every row, including help, the subscription rows and the filter row roots. It runs
     * before each new selection, so only one row stays marked afterwards.
     */
    private fun clearSelection() {
        for (filterItemView in filterItemViews) {
            filterItemView.isSelected = false
        }
        addQueueLayout?.isSelected = false
        collectionLayout?.isSelected = false
        movieCollectionsLayout?.isSelected = false
        listsLayout?.isSelected = false
        personsLayout?.isSelected = false
        releasesLayout?.isSelected = false
        trailersLayout?.isSelected = false
        friendsLayout?.isSelected = false
        statisticsLayout?.isSelected = false
        remoteLayout?.isSelected = false
        serverLayout?.isSelected = false
        settingsLayout?.isSelected = false
        helpLayout?.isSelected = false
        subscriptionsLayout?.isSelected = false
        subscriptionActionsLayout?.isSelected = false
    }

    /**
     * Shows the checking-sync-state title over an empty bar. Profile-stage callbacks then replace
     * it with detailed progress.
     */
    override fun onSyncRequested(request: SyncManager.SyncRequest) {
        runOnUiThreadIfAlive(Runnable {
            val text = context.getString(R.string.checking_sync_state)
            showProgressMessage(text)
        })
    }

    /**
     * Shows the resetting-numbers title over an empty bar. onItemProgress then adds counts.
     */
    override fun onItemListRequested(request: SyncManager.ItemIdListRequest) {
        runOnUiThreadIfAlive(Runnable {
            val text = context.getString(R.string.resetting_collection_numbers)
            showProgressMessage(text)
        })
    }

    /**
     * Uses the same line-break rule as onProgress, with a determinate bar whose maximum is total.
     */
    override fun onItemProgress(processed: Int, total: Int) {
        runOnUiThreadIfAlive(Runnable {
            val details = String.format(context.getString(R.string.number_of_number), processed, total)
            if (details.length > lineBreakLength) {
                val text = context.getString(R.string.resetting_collection_numbers) + "\n" + details
                showProgress(text, processed, total)
            } else {
                val text = context.getString(R.string.resetting_collection_numbers) + indent + details
                showProgress(text, processed, total)
            }
        })
    }

    override fun onServerTaskStarted(params: SettingsSyncTask.SyncParams) {
        // super runs SyncListener's default handling before the drawer shows the preferences
        // title.
        super.onServerTaskStarted(params)
        runOnUiThreadIfAlive(Runnable {
            val text = context.getString(R.string.synchronizing_preferences)
            showProgressMessage(text)
        })
    }

    override fun onServerTaskResult(result: SettingsSyncTask.SyncResult, params: SettingsSyncTask.SyncParams) {
        // After the default handling, the drawer ends the same way as onMessage.
        super.onServerTaskResult(result, params)
        runOnUiThreadIfAlive(Runnable {
            val text = context.getString(R.string.synchronized_)
            this.setSyncStatus(text, true)
            this.refresh()
        })
    }

    /**
     * The bar and stop icon stay visible with the cancelling title until an end callback such as
     * onSyncFinished calls setSyncStatus.
     */
    override fun onSyncStopped() {
        runOnUiThreadIfAlive(Runnable {
            val text = context.getString(R.string.cancelling)
            this.showProgressMessage(text)
        })
    }

    /**
     * Shows the updating-profiles title over an empty bar until onExtraResult ends it.
     */
    override fun onExtraRequested(request: SyncManager.ExtraRequest) {
        runOnUiThreadIfAlive(Runnable {
            val text = context.getString(R.string.updating_profiles)
            showProgressMessage(text)
        })
    }

    /**
     * Uses the same ending as onMessage.
     */
    override fun onExtraResult(result: SyncManager.ExtraResult, request: SyncManager.ExtraRequest) {
        runOnUiThreadIfAlive(Runnable {
            val text = context.getString(R.string.synchronized_)
            this.setSyncStatus(text, true)
            this.refresh()
        })
    }

    override fun onCallResult(result: SyncManager.ServerResult, request: SyncManager.EmptyResult) {
        runOnUiThreadIfAlive(Runnable {
            // A non-empty message selects the sync-required text with no date row; otherwise the
            // synchronized text with the stored timestamp is shown. refresh follows, with the same
            // effect as described for onMessage.
            if (!result.message.isNullOrEmpty()) {
                val text = context.getString(R.string.scan_sync_req_title)
                this.setSyncStatus(text, false)
            } else {
                val text = context.getString(R.string.synchronized_)
                this.setSyncStatus(text, true)
            }
            this.refresh()
        })
    }

    /** A failed or stopped sync shows the sync-required status (a failed one its error too); otherwise the synchronized status. */
    override fun onSyncFinished(result: SyncManager.SyncResult, request: SyncManager.SyncRequest) {
        runOnUiThreadIfAlive(Runnable {
            // refresh runs first here, so the result-based status set below is the one that stays,
            // unlike callbacks that call refresh last.
            this.refresh()
            val prefs = AppSettings.preferences
            val finished = prefs?.getBoolean(OneTimeFlag.FIRST_SYNC_FINISHED.name, false) ?: false
            // An unfinished first sync also selects the sync-required text, even for a result with
            // no message.
            if (result.cancelled || !TextUtils.isEmpty(result.message) || !finished) {
                val text = context.getString(R.string.scan_sync_req_title)
                this.setSyncStatus(text, false)
            } else {
                val text = context.getString(R.string.synchronized_)
                this.setSyncStatus(text, true)
            }
            // The error is shown only when the activity is a MainBaseActivity. Other activities
            // get only the status line.
            if (!TextUtils.isEmpty(result.message)) {
                (activity as? dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity)?.showErrorMessage(result.message)
            }
        })
    }

    /**
     * Implemented by the host screen. Each method is called on the UI thread from a click.
     * onFilterSelected gets the clicked row's sortKey tag, and the sync row calls
     * onSyncStartRequested or onSyncStopRequested depending on whether the progress bar is
     * visible.
     */
    interface DrawerListener {
        fun onSettingsSelected()
        fun onCollectionSelected()
        fun onAddQueueSelected()
        fun onListsSelected()
        fun onMovieCollectionsSelected()
        fun onPersonsSelected()
        fun onFilterSelected(key: String?)
        fun onSyncStartRequested()
        fun onSyncStopRequested()
        fun onServerSelected()
        fun onReleasesSelected()
        fun onTrailersSelected()
        fun onStatisticsSelected()
        fun onFriendsSelected()
        fun onRemoteSelected()
        fun onHelpSelected()
        fun onEditProfileSelected()
        fun onSubscriptionActionsSelected()
    }

    enum class NavigationIcon {
        HAMBURGER,
        BACK_ARROW
    }
}
