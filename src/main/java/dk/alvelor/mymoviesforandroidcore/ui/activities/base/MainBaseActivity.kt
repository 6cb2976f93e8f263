package dk.alvelor.mymoviesforandroidcore.ui.activities.base

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.api.SyncManager
import app.crash.CrashReportUploader
import app.crashreport.CrashReportState
import app.crashreport.CrashReporter
import app.database.DataFolders
import app.database.ItemDatabase
import app.database.ListState
import app.discovery.ServerTracker
import app.filter.FilterManager
import app.passcode.PasscodeFragment
import app.subscription.SubscriptionManager
import app.ui.ChoiceDialogFragment
import app.ui.NavigationHelper.Screen
import app.ui.ThemeUtils
import app.util.HelpUrls
import app.util.LocalizedStrings
import com.facebook.CallbackManager
import common.LimitDialog
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.sidemenu.Drawer
import download.DownloadManager
import settings.AppSettings
import settings.OneTimeFlag
import ui.dialogs.ErrorDialog
import app.ui.Screen as ScreenPage

/**
 * Host of every screen: the toolbar, the side menu, the Screen -> Fragment factory with its back
 * stack, the results a closed screen hands to the one below it, and the shared dialogs. It also
 * makes the first-screen decision (SPLASH, then STARTUP, UPGRADE_DATABASE or the collection).
 */
abstract class MainBaseActivity : AppCompatActivity(), Drawer.DrawerListener {

    /** Sets the title of the toolbar for the screen that is shown. */
    inner class ActionBarController {
        fun setTitle(title: String?) {
            supportActionBar?.title = title
        }
    }

    private var contentLayoutId = R.layout.main_phone_activity
    private var toolbar: Toolbar? = null
    private var drawerLayout: DrawerLayout? = null
    private var drawer: Drawer? = null
    private var drawerToggle: ActionBarDrawerToggle? = null
    private val actionBarController = ActionBarController()
    private var progressDialog: ProgressDialog? = null
    private var progressMessage: String? = null
    private var toast: Toast? = null
    private var pendingScreen: Screen? = null
    private var serverTrackerStarted = false
    private var pendingBundle: Bundle? = null
    private var shakeDetector: ChoiceDialogFragment? = null
    private var themeMode: AppSettings.ThemeMode? = null

    /** Set by the start-up screen before a Facebook log in; gets the activity results. */
    var callbackManager: CallbackManager? = null

    val isToolbarHidden: Boolean
        get() = toolbar?.visibility != View.VISIBLE

    fun setContentLayoutId(layoutId: Int) {
        contentLayoutId = layoutId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        themeMode = AppSettings.getThemeMode()
        setTheme(if (themeMode == AppSettings.ThemeMode.WHITE) R.style.ThemeWhite else R.style.ThemeBlack)
        super.onCreate(savedInstanceState)
        // The app-wide state that the screens read: storage folders, localized texts, the database
        // and the handler that keeps a crash's stack trace for the next start.
        DataFolders.initialize(applicationContext)
        LocalizedStrings.initialize(applicationContext)
        if (Thread.getDefaultUncaughtExceptionHandler() !is CrashReporter) {
            Thread.setDefaultUncaughtExceptionHandler(CrashReporter())
        }
        setContentView(contentLayoutId)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // the toolbar's icons are placeholder art: each of its buttons also says its word, the title its screen gave it
        toolbar?.viewTreeObserver?.addOnGlobalLayoutListener { toolbar?.let { showIconWords(it) } }
        drawerLayout = findViewById(R.id.drawer_layout)
        drawer = findViewById(R.id.drawer)
        drawer?.setActivity(this)
        drawer?.setListener(this)
        drawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close).also {
            drawerLayout?.addDrawerListener(it)
            it.toolbarNavigationClickListener = View.OnClickListener { onBackPressed() }
            // the back arrow of the screens that show it (the toggle finds none on a toolbar that has no icon yet)
            it.setHomeAsUpIndicator(ThemeUtils.getThemedIcon(this, androidx.appcompat.R.drawable.abc_ic_ab_back_material))
            it.syncState()
        }
        // the side menu's header shows the signed-in user's avatar once the menu is opened, its filter rows the filters saved or deleted since
        drawerLayout?.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) = drawer?.run { loadAvatar(); populateCollectionFilters() } ?: Unit
        })
        SyncManager.addListener(drawer)
        drawer?.let { ItemDatabase.addListener(it) }
        ItemDatabase.ensureOpen()?.let { showErrorMessage(it) }
        // the side menu shows the stored state (rows, sync status) from the start, not only after a sync
        drawer?.refresh()
        // Downloads from the home server that the movies folder holds unfinished go on.
        DownloadManager.getInstance().init(this)
        if (savedInstanceState == null) {
            // Billing's answer gives the free version's tier before the first screen reads it.
            if (SubscriptionManager.isFreeVersion()) SubscriptionManager.initBilling(applicationContext, null)
            openFragment(Screen.SPLASH)
            // The first real screen replaces the splash once the activity is up.
            window.decorView.post { openStartScreen() }
        }
    }

    override fun onResume() {
        super.onResume()
        shakeDetector?.let { detector ->
            val sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
                sensorManager.registerListener(detector, it, SensorManager.SENSOR_DELAY_UI)
            }
        }
    }

    override fun onPause() {
        shakeDetector?.let { (getSystemService(Context.SENSOR_SERVICE) as? SensorManager)?.unregisterListener(it) }
        super.onPause()
    }

    override fun onDestroy() {
        SyncManager.removeListener(drawer)
        drawer?.let { ItemDatabase.removeListener(it) }
        drawer?.clearActivity()
        dismissProgressDialog()
        shakeDetector?.let { (getSystemService(Context.SENSOR_SERVICE) as? SensorManager)?.unregisterListener(it) }
        if (serverTrackerStarted) ServerTracker.getInstance().reset()
        super.onDestroy()
    }

    /**
     * STARTUP while no user is stored; UPGRADE_DATABASE while stored rows lack their normalized
     * titles; otherwise the regular collection, told that the application was just launched.
     */
    private fun openStartScreen() {
        if (isFinishing) return
        if (AppSettings.getUsername().isEmpty()) {
            openFragment(Screen.STARTUP)
        } else if ((ItemDatabase.itemsWithoutNormalizedTitles?.use { it.count } ?: 0) > 0) {
            openFragment(Screen.UPGRADE_DATABASE)
        } else {
            openFragmentWithArgs(Screen.COLLECTION_VIEW, collectionArguments(ListState.CollectionKind.REGULAR_COLLECTION, true))
            // the favorites that the user's other devices saved are pulled before any change here
            app.favorites.FavoritesSync.startSync()
        }
    }

    private fun collectionArguments(kind: ListState.CollectionKind, justLaunched: Boolean): Bundle {
        val args = Bundle()
        // The keys are the names of CollectionPresenter.LaunchReason.
        args.putBoolean("ApplicationJustLaunched", justLaunched)
        args.putSerializable("CollectionKind", kind)
        return args
    }

    // ---- the Screen -> Fragment factory and the back stack ----

    fun openFragment(screen: Screen) {
        openFragmentWithArgs(screen, null)
    }

    fun openFragmentWithArgs(screen: Screen, args: Bundle?) {
        openFragmentInternal(screen, args, screen.getFragmentTag())
    }

    /**
     * Builds the screen's fragment and shows it. Start screens, and the collection reached from
     * them, replace the whole back stack; every other screen goes on top of the current one.
     */
    fun openFragmentInternal(screen: Screen, args: Bundle?, tag: String) {
        val className = FRAGMENTS[screen]
        val fragment: Fragment = try {
            if (className == null) throw ClassNotFoundException(screen.name)
            supportFragmentManager.fragmentFactory.instantiate(classLoader, className)
        } catch (e: Exception) {
            Log.w(TAG, "No fragment for screen $screen", e)
            showToast(getString(R.string.screen_not_available))
            return
        }
        fragment.arguments = args
        pendingScreen = null
        pendingBundle = null
        val current = currentScreen()
        val fragmentManager = supportFragmentManager
        val root = screen in ROOT_SCREENS || current == null ||
                (screen == Screen.COLLECTION_VIEW && current in START_SCREENS) ||
                // the regular collection opened on the root one (side menu, reload) takes its place
                (screen == Screen.COLLECTION_VIEW && fragmentManager.backStackEntryCount == 0 &&
                        args?.getSerializable("CollectionKind") == ListState.CollectionKind.REGULAR_COLLECTION)
        if (root) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        toolbar?.visibility = View.VISIBLE
        drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        val transaction = fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, tag)
        if (!root) transaction.addToBackStack(tag)
        transaction.commitAllowingStateLoss()
    }

    private fun currentFragment(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun currentScreen(): Screen? = (currentFragment() as? ScreenPage)?.getScreen()

    /**
     * Closes the given screen: its result bundle waits for the screen below, which asks with
     * hasPendingFragment and takes it with takePendingBundle.
     */
    fun onFragmentShown(fragment: Fragment?) {
        val screen = fragment as? ScreenPage ?: return
        val bundle = screen.getResultBundle()
        val fragmentManager = supportFragmentManager
        if (fragmentManager.backStackEntryCount == 0) {
            finish()
            return
        }
        // Set before the pop, so the screen below finds the result when it resumes.
        pendingScreen = screen.getScreen()
        pendingBundle = bundle
        fragmentManager.popBackStack()
    }

    fun hasPendingFragment(screen: Screen): Boolean = pendingScreen == screen

    fun getPendingBundle(): Bundle? = pendingBundle

    fun takePendingBundle(): Bundle? {
        val bundle = pendingBundle
        pendingScreen = null
        pendingBundle = null
        return bundle
    }

    /** Back to the regular collection after a change of user, theme or collection settings. */
    fun reloadCollectionFragment() {
        val preferences = AppSettings.getPreferences()
        if (preferences.getBoolean(OneTimeFlag.RECREATING_ACTIVITY_FROM_WELCOME_PAGE_TO_CHANGE_THEME.name, false)) {
            // A theme chosen in the welcome guide: the activity is built again in it, and its
            // saved state brings the guide back on the same page.
            preferences.edit().remove(OneTimeFlag.RECREATING_ACTIVITY_FROM_WELCOME_PAGE_TO_CHANGE_THEME.name).commit()
            recreate()
        } else if (AppSettings.getUsername().isEmpty()) {
            openFragment(Screen.STARTUP)
        } else {
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            openFragmentWithArgs(Screen.COLLECTION_VIEW, collectionArguments(ListState.CollectionKind.REGULAR_COLLECTION, false))
            // A theme picked in the settings (stored once its list or box has taken the tap): the
            // activity is built again in it, on the collection.
            window.decorView.post { if (AppSettings.getThemeMode() != themeMode) recreate() }
        }
    }

    override fun onBackPressed() {
        if (drawerLayout?.isDrawerOpen(Gravity.START) == true) {
            drawerLayout?.closeDrawer(Gravity.START)
            return
        }
        val current = currentFragment()
        if (current is ScreenPage && current.onBackPressed()) return
        if (current is app.ui.Selectable && current.isSelected()) return
        if (supportFragmentManager.backStackEntryCount > 0) {
            onFragmentShown(current)
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    // ---- toolbar and side menu ----

    private fun showIconWords(view: View) {
        if (view is ActionMenuItemView) {
            if (view.text.isNullOrEmpty() && !view.itemData?.title.isNullOrEmpty()) {
                // a long word takes two lines, so that every button of a phone's toolbar keeps its word
                view.maxWidth = resources.getDimensionPixelSize(R.dimen.toolbar_word_width)
                view.text = view.itemData.title
            }
            // the icon stands above a word of one line, so that the words leave the screen's title its room
            val word = view.transformationMethod?.getTransformation(view.text, view) ?: view.text
            if (android.text.Layout.getDesiredWidth(word, view.paint) <= view.maxWidth - view.paddingLeft - view.paddingRight) {
                view.compoundDrawables[0]?.let { view.setCompoundDrawables(null, it, null, null) }
            }
        } else if (view is android.widget.TextView && view.parent === toolbar && view.text == toolbar?.title && view.maxLines != 2) {
            // a title longer than the room the words leave takes a second line, in the bar's whole height
            view.isSingleLine = false
            view.maxLines = 2
            toolbar?.titleMarginTop = 0
            toolbar?.titleMarginBottom = 0
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) showIconWords(view.getChildAt(i))
        }
    }

    fun getActionBarController(): ActionBarController = actionBarController

    fun getToolbar(): ActionBar? = supportActionBar

    fun getDrawer(): Drawer? = drawer

    fun hideToolbar() {
        toolbar?.visibility = View.GONE
    }

    fun showToolbarWithLayout() {
        toolbar?.visibility = View.VISIBLE
    }

    fun hideToolbarIcon() {
        drawerToggle?.isDrawerIndicatorEnabled = false
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    fun restoreNavIcon() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        drawerToggle?.syncState()
    }

    /** The hamburger opens the side menu; the back arrow closes the screen. */
    fun setToggleIndicator(icon: Drawer.NavigationIcon) {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        drawerToggle?.isDrawerIndicatorEnabled = icon == Drawer.NavigationIcon.HAMBURGER
        drawerToggle?.syncState()
        // the arrow says its word, as the hamburger does
        if (icon != Drawer.NavigationIcon.HAMBURGER) toolbar?.setNavigationContentDescription(R.string.close)
    }

    fun lockDrawerClosed() {
        drawerLayout?.closeDrawer(Gravity.START)
        drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    /** Closes the side menu and frees it again where a screen had locked it (the collection, after Back from such a screen). */
    fun closeDrawer() {
        drawerLayout?.closeDrawer(Gravity.START)
        drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    fun refreshDrawer() {
        drawer?.refresh()
    }

    fun onSettingsSynchronized() {
        drawer?.refresh()
        drawer?.populateCollectionFilters()
    }

    fun updateRemoteControl() {
        drawer?.refresh()
    }

    /** The screens that use the players start the tracker once for this activity: it loads the stored players and opens LAN discovery. */
    fun startServerTracker() {
        if (serverTrackerStarted) return
        serverTrackerStarted = true
        ServerTracker.getInstance().start(this)
    }

    /** Full screen with the screen kept on while the camera scans barcodes. */
    fun enterScannerMode() {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        lockDrawerClosed()
    }

    fun exitScannerMode() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    /** A shake of the device reaches the listener until it is unregistered. */
    fun registerShakeListener(listener: ChoiceDialogFragment.ChoiceListener) {
        val detector = shakeDetector ?: ChoiceDialogFragment().also { detector ->
            shakeDetector = detector
            val sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
                sensorManager.registerListener(detector, it, SensorManager.SENSOR_DELAY_UI)
            }
        }
        detector.register(listener)
    }

    fun unregisterShakeListener(listener: ChoiceDialogFragment.ChoiceListener) {
        shakeDetector?.unregister(listener)
    }

    /** A screen that follows the side menu (the collection folds its buttons when it opens or closes). */
    fun addDrawerListener(listener: DrawerLayout.DrawerListener) = drawerLayout?.addDrawerListener(listener)

    fun removeDrawerListener(listener: DrawerLayout.DrawerListener) = drawerLayout?.removeDrawerListener(listener)

    // ---- keyboard ----

    fun hideKeyboard() {
        val view = currentFocus ?: window.decorView
        hideKeyboardFor(view)
    }

    fun hideKeyboardFocused() {
        currentFocus?.let {
            hideKeyboardFor(it)
            it.clearFocus()
        }
    }

    fun hideKeyboardFor(view: View?) {
        if (view == null) return
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(view: View?) {
        if (view == null) return
        view.requestFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    // ---- dialogs and toasts ----

    fun showWaitDialog() {
        showProgressDialog(getString(R.string.wait))
    }

    fun showProgress() = showWaitDialog()

    fun hideProgress() = dismissProgressDialog()

    fun showProgressDialog(message: String?) {
        dismissProgressDialog()
        if (isFinishing) return
        progressDialog = ProgressDialog(this).apply {
            setMessage(message)
            isIndeterminate = true
            setCancelable(false)
            show()
        }
    }

    fun showProgressDialogWithButton(message: String?, buttonText: String?, listener: DialogInterface.OnClickListener?) {
        showProgressDialog(message)
        progressDialog?.setButton(DialogInterface.BUTTON_NEGATIVE, buttonText, listener)
    }

    /** The message of the next long-task progress dialog. */
    fun setProgressMessage(message: String?) {
        progressMessage = message
    }

    fun showLongTaskProgress() {
        showProgressDialog(progressMessage ?: getString(R.string.wait))
    }

    fun dismissProgressDialog() {
        try {
            progressDialog?.dismiss()
        } catch (e: IllegalArgumentException) {
            // The window was already gone with its activity.
        }
        progressDialog = null
    }

    fun showErrorMessage(message: String?) {
        if (isFinishing) return
        ErrorDialog(this, message)
    }

    /** An error message whose dismissal the caller hears of (the scanner resumes then). */
    fun showError(message: String?, dismissListener: DialogInterface.OnDismissListener?) {
        ErrorDialog(this, message, dismissListener)
    }

    fun showMessageWithTitle(title: String?, message: String?) {
        if (isFinishing) return
        AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show()
    }

    fun showOkDialog(message: String?) {
        if (isFinishing) return
        AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, null).show()
    }

    fun showYesNoMessage(message: String?, yesListener: DialogInterface.OnClickListener?) {
        if (isFinishing) return
        AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(R.string.yes, yesListener)
            .setNegativeButton(R.string.no, null)
            .show()
    }

    fun showLimitReachedDialog(titleResId: Int, listener: LimitDialog.Listener?) {
        LimitDialog(this, titleResId, listener).show()
    }

    fun showToast(message: String?) {
        cancelToast()
        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).also { it.show() }
    }

    fun cancelToast() {
        toast?.cancel()
        toast = null
    }

    /**
     * After a crash the stored stack trace is offered for upload, with what the user adds; a no
     * drops the report.
     */
    fun showCrashDetectedDialog() {
        if (isFinishing || !CrashReportState.hasCrashFile()) return
        val input = EditText(this)
        input.setHint(R.string.crash_report_hint)
        AlertDialog.Builder(this)
            .setTitle(R.string.crash_detected_title)
            .setMessage(R.string.crash_detected_message)
            .setView(input)
            .setCancelable(false)
            .setPositiveButton(R.string.send) { _, _ ->
                showWaitDialog()
                CrashReportUploader(input.text.toString()) { error ->
                    dismissProgressDialog()
                    if (error != null) {
                        showErrorMessage(error)
                    } else {
                        // A sent report is not offered again on the next start.
                        CrashReportState.deleteCrashFile()
                        showToast(getString(R.string.crash_report_sent))
                    }
                }.execute()
            }
            .setNegativeButton(R.string.no) { _, _ -> CrashReportState.deleteCrashFile() }
            .show()
    }

    // ---- side menu rows ----

    /** A side-menu screen goes on top of the collection at the root of the back stack. */
    private fun openFromDrawer(screen: Screen, args: Bundle?) {
        closeDrawer()
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        openFragmentWithArgs(screen, args)
    }

    private fun openCollectionFromDrawer(kind: ListState.CollectionKind) {
        closeDrawer()
        // the new screen loads the kind again, with the filter as it is now
        ItemDatabase.addCollectionKind(kind)
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        if (kind == ListState.CollectionKind.REGULAR_COLLECTION) {
            reloadCollectionFragment()
        } else {
            openFragmentWithArgs(Screen.COLLECTION_VIEW, collectionArguments(kind, false))
        }
    }

    /** With "Disallow settings" on, the passcode is asked first; NavigationHelper opens the settings once it was right. */
    override fun onSettingsSelected() {
        if (AppSettings.getPreferences().getBoolean("key_disallow_settings", false) && !AppSettings.isPasscodeUnlocked) {
            val args = Bundle()
            args.putSerializable(PasscodeFragment.Argument.Mode.name, PasscodeFragment.PasscodeMode.CheckPasscode)
            args.putString(PasscodeFragment.Argument.Tag.name, "TAG_PARENTAL_CONTROL_PASSCODE_FOR_SETTINGS")
            openFromDrawer(Screen.PARENTAL_CONTROL_PASSCODE, args)
        } else {
            openFromDrawer(Screen.SETTINGS, null)
        }
    }

    override fun onCollectionSelected() {
        FilterManager.resetCurrentFilter()
        FilterManager.saveFilters()
        openCollectionFromDrawer(ListState.CollectionKind.REGULAR_COLLECTION)
    }

    override fun onAddQueueSelected() = openFromDrawer(Screen.ADDING_QUEUE, null)

    override fun onListsSelected() = openCollectionFromDrawer(ListState.CollectionKind.LISTS)

    override fun onMovieCollectionsSelected() = openCollectionFromDrawer(ListState.CollectionKind.MOVIE_COLLECTIONS)

    override fun onPersonsSelected() = openFromDrawer(Screen.PERSONS, null)

    override fun onFilterSelected(key: String?) {
        FilterManager.getFilters().firstOrNull { it.sortKey == key }?.let { FilterManager.setCurrentFilter(it) }
        FilterManager.saveFilters()
        openCollectionFromDrawer(ListState.CollectionKind.REGULAR_COLLECTION)
    }

    override fun onSyncStartRequested() {
        SyncManager.startSync(SyncManager.SyncRequest(SyncManager.SyncTrigger.USER_CLICKED))
    }

    override fun onSyncStopRequested() {
        SyncManager.cancelSync()
    }

    override fun onServerSelected() = openFromDrawer(Screen.WHS, null)

    override fun onReleasesSelected() = openFromDrawer(Screen.RELEASES, null)

    override fun onTrailersSelected() = openFromDrawer(Screen.TRAILERS, null)

    override fun onStatisticsSelected() = openFromDrawer(Screen.STATISTICS, null)

    override fun onFriendsSelected() = openFromDrawer(Screen.FRIENDS, null)

    override fun onRemoteSelected() = openFromDrawer(Screen.REMOTE, null)

    override fun onHelpSelected() {
        val args = Bundle()
        args.putString("URL_TO_SHOW", HelpUrls.getSupportUrl(LocalizedStrings.localizedLocaleName, AppSettings.language.code))
        args.putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", true)
        openFromDrawer(Screen.SHOW_URL, args)
    }

    override fun onEditProfileSelected() = openFromDrawer(Screen.EDIT_PROFILE, null)

    override fun onSubscriptionActionsSelected() = openFromDrawer(Screen.SUBSCRIPTIONS, null)

    companion object {
        private const val TAG = "MainBaseActivity"

        /** Screens that start a new back stack. */
        private val ROOT_SCREENS = setOf(Screen.SPLASH, Screen.STARTUP, Screen.WELCOME, Screen.UPGRADE_DATABASE)

        /** The start-up and account screens; the collection opened from them becomes the root. */
        private val START_SCREENS = setOf(Screen.SPLASH, Screen.STARTUP, Screen.LOGIN, Screen.REGISTER,
            Screen.LOST_ACCOUNT, Screen.WELCOME, Screen.UPGRADE_DATABASE)

        /**
         * The fragment class of every screen that has one. Classes are built through the
         * FragmentManager's factory, as the system does when it restores them.
         */
        @JvmField
        val FRAGMENTS: Map<Screen, String> = mapOf(
            Screen.COLLECTION_VIEW to "app.collection.CollectionFragment",
            Screen.PERSONS to "person.list.PersonListFragment",
            Screen.RELEASES to "app.releases.ReleaseListFragment",
            Screen.TRAILERS to "trailers.TrailersListFragment",
            Screen.GET_IMDB_ID to "imdb.ImdbIdSearchFragment",
            Screen.REMOTE to "dk.alvelor.mymoviesforandroidcore.ui.remote.RemoteControlFragment",
            Screen.WHS to "app.alvato.ServerSettingsFragment",
            Screen.SETTINGS to "dk.alvelor.mymoviesforandroidcore.ui.settings.SettingsFragment",
            Screen.PERSON_DETAILS to "person.list.PersonDetails",
            Screen.ONLINE_COLLECTION_SETTINGS to "zalvimex.settings.ZalviMexSettingsFragment",
            Screen.INTERFACE_CUSTOMIZATION_SETTINGS to "app.settings.InterfaceCustomizationFragment",
            Screen.COLLECTION_SEARCH_SETTINGS to "app.settings.CollectionSearchSettingsFragment",
            Screen.LIST_CUSTOMIZATION_SETTINGS to "preferences.listcustomization.ListCustomizationSettingsFragment",
            Screen.BOX_SETS_SETTINGS to "ixrabex.ui.IxraBexSettingsFragment",
            Screen.PROMPT_FOR_PERSONALIZATION_SETTINGS to "app.settings.PersonalizationPromptFragment",
            Screen.CLEAR_COLLECTION_SETTINGS to "app.settings2.ClearCollectionFragment",
            Screen.DELETE_USER_ACCOUNT_SETTINGS to "settings.account.DeleteUserAccountFragment",
            Screen.PARENTAL_CONTROL_SETTINGS to "app.passcode.ParentalControlsFragment",
            Screen.PARENTAL_CONTROL_PASSCODE to "app.passcode.PasscodeFragment",
            Screen.NEWS_SELLER_SETTINGS to "app.settings.NewsletterSettingsFragment",
            Screen.REMOTE_SETTINGS to "app.settings.RemoteControlFragment",
            Screen.TRAKT_TV_INTEGRATION_SETTINGS to "app.settings.TraktTvIntegrationFragment",
            Screen.TRAKT_TV_INTEGRATION_WEB_VIEW to "app.settings.TraktAuthWebViewFragment",
            Screen.COVER_SIZE_SETTINGS to "app.settings.CoverSizeSettingsFragment",
            Screen.CREATE_PASSWORD to "app.settings.PasswordFragment",
            Screen.SOCIAL_NETWORKS_SETTINGS to "app.settings.SocialNetworksSettingsFragment",
            Screen.ADD_WMC_PLAYER_SETTINGS to "app.settings.AddWmcPlayerFragment",
            Screen.ADD_DUNE_PLAYER_SETTINGS to "app.settings.AddDunePlayerFragment",
            Screen.ADD_XBMC_PLAYER_SETTINGS to "app.settings.AddXbmcPlayerFragment",
            Screen.ADD_DUNE_BRIDGE_PLAYER_SETTINGS to "app.settings.AddBridgePlayerFragment",
            Screen.COLLECTION_ITEM_DETAILS to "app.itemdetails.ItemDetailsFragment",
            Screen.DOWNLOADS to "app.alvato.DownloadsFragment",
            Screen.COMMENTS to "app.comments.CommentsFragment",
            Screen.REVIEWS to "reviews.ReviewsFragment",
            Screen.MOVIE_DISC_COPIER to "app.alvato.MovieAlvaToFragment",
            Screen.MUSIC_DISC_COPIER to "app.alvato.MusicAlvaToFragment",
            Screen.MONITORING to "app.alvato.MonitoringFragment",
            Screen.VIDEO_CONVERTER to "app.alvato.VideoConverterFragment",
            Screen.SERVER_ITEM_PROPERTIES to "app.alvato.ServerItemPropertiesFragment",
            Screen.LOAN_INFO_EDITOR to "app.loan.LoanInfoEditorFragment",
            Screen.SEARCH_ITEM to "app.ui.additem.SearchItemFragment",
            Screen.CONTRIBUTE_DISC_TITLE to "contribute.ContributeDiscFragment",
            Screen.CONTRIBUTE_MOVIE_TITLE to "contribute.movie.ContributeMovieFragment",
            Screen.CONTRIBUTE_MOVIECOLLECTION_TITLE to "ui.contribute.ContributeMovieCollectionFragment",
            Screen.CONTRIBUTE_TVSERIES_TITLE to "app.contribute.tvseries.ContributeTvSeriesFragment",
            Screen.CREATE_DISC_TITLE to "cytenix.CyteNixFragment",
            Screen.CREATE_MOVIE to "app.movie.create.CreateMovieFragment",
            Screen.CREATE_TVSERIES to "ui.createtvseries.CreateTvSeriesFragment",
            Screen.CREATE_MOVIE_COLLECTION to "app.moviecollection.edit.CreateMovieCollectionFragment",
            Screen.CREATE_LIST to "app.covers.CreateListFragment",
            Screen.SEARCH_LIST to "app.search2.SearchListFragment",
            Screen.CREATE_EPISODE to "app.episodes.CreateEpisodeFragment",
            Screen.REPORT_MISSING_DISC_TITLE to "app.pelberex.MissingTitleFragment",
            Screen.REPORT_MISSING_MOVIE to "dk.alvelor.mymoviesforandroidcore.ui.contribution.reportmissingitem.ReportMissingMovieFragment",
            Screen.REPORT_MISSING_TV_SERIES to "dk.alvelor.mymoviesforandroidcore.ui.contribution.reportmissingitem.ReportMissingTvSeriesFragment",
            Screen.ADD_MISSING_DATA_LIST to "app.fragments.AddMissingDataListFragment",
            Screen.WATCHED_EVENTS_EDITOR to "app.calrolia.CalroLiaEditorFragment",
            Screen.CATEGORIES_EDITOR to "app.categories.CategoriesEditorFragment",
            Screen.ADD_CATEGORY to "app.categories.AddCategoryFragment",
            Screen.MOVIE_AND_SERIES_TYPE_EDITOR to "app.typeeditor.MovieAndSeriesTypeEditorFragment",
            Screen.EDIT_TEXT to "app.ui.EditTextFragment",
            Screen.REMOTE_MOUSE_AND_KEYBOARD to "remote.mouse.MouseKeyboardFragment",
            Screen.REMOTE_MOUSE_AND_KEYBOARD_SETTINGS to "remote.mouse.MousePreferencesFragment",
            Screen.CONNECTED_ITEMS to "app.ixlenia.IxleNiaFragment",
            Screen.CONNECTED_LISTS to "app.lists2.ConnectedListsFragment",
            Screen.BARCODE_SCANNER to "app.batchscan.BarcodeScannerFragment",
            Screen.BATCH_SCAN_RESULTS to "app.batchscan.BatchScanResultsFragment",
            Screen.COLLECTION_FILTER_LIST to "app.filters.CollectionFilterListFragment",
            Screen.EDIT_COLLECTION_FILTER to "app.filters.ui.EditCollectionFilterFragment",
            Screen.COLLECTION_FILTER_PROPERTY to "app.filter.ui.CollectionFilterPropertyFragment",
            Screen.SHOW_URL to "app.ui.HelpWebFragment",
            Screen.ADD_WATCHED_EVENT to "app.calrolia.AddWatchedEventFragment",
            Screen.BOX_SETS_IMPORT to "ixrabex.ui.IxraBexImportFragment",
            Screen.STATISTICS to "statistics.StatisticsFragment",
            Screen.USER_PROFILE to "app.profile.UserProfileFragment",
            Screen.FRIENDS to "app.friends.FriendsListFragment",
            Screen.EDIT_PROFILE to "app.profile.EditProfileFragment",
            Screen.SEARCH_FRIENDS to "app.blacklist.SearchFriendsFragment",
            Screen.FRIENDS_BLACK_LIST to "app.blacklist.BlockedFriendsFragment",
            Screen.FRIEND_COLLECTION to "app.blacklist.FriendCollectionFragment",
            Screen.IN_FRIENDS_COLLECTIONS to "app.blacklist.FriendsCollectionsFragment",
            Screen.ADD_MISSING_DATA_FIELD to "app.fragments.AddMissingDataFieldFragment",
            Screen.SELECT_POSTER to "ui.posters.SelectPosterFragment",
            Screen.SELECT_BACKDROP to "app.backdrops.BackdropsFragment",
            Screen.PERSONAL_DATA_EDITOR to "details.PersonalDataEditorFragment",
            Screen.ADDING_QUEUE to "app.ui.addingqueue.AddingQueueFragment",
            Screen.PICK_TWO_IMAGES to "app.pelberex.PickTwoImagesFragment",
            Screen.COPY_COLLECTION to "app.settings.CopyCollectionFragment",
            Screen.LOGIN to "app.startup.LoginFragment",
            Screen.LOST_ACCOUNT to "app.startup.LostAccountFragment",
            Screen.TRAILERS_SEARCH_IN_SERVICE to "trailers.TrailerSearchFragment",
            Screen.SEASONS_AND_EPISODES_LIST to "app.obvaren.ObvaRenListFragment",
            Screen.COVER_VIEWER to "pelvoria.PelvoRiaFragment",
            Screen.STARTUP to "app.startup.StartupFragment",
            Screen.SPLASH to "app.startup.SplashFragment",
            Screen.WELCOME to "app.startup.WelcomeFragment",
            Screen.REGISTER to "app.startup.RegisterFragment",
            Screen.PURCHASE_DETAILS_EDITOR to "app.purchase.PurchaseDetailsEditorFragment",
            Screen.GROUPS to "groups.GroupsFragment",
            Screen.WHS_CONNECTION to "app.alvato.WhsConnectionFragment",
            Screen.SHAKE_EVENT_ADJUSTING to "app.settings.ShakeEventFragment",
            Screen.SEARCH_MOVIE to "app.enums.SearchMovieFragment",
            Screen.EDIT_PHYSICAL_DISC_FRAGMENT to "app.contribute.EditPhysicalDiscFragment",
            Screen.EDIT_TAGS to "app.ui.EditTagsFragment",
            Screen.SUBSCRIPTIONS to "app.subscription.ui.SubscriptionFragment",
            Screen.UPGRADE_DATABASE to "app.startup.UpgradeDatabaseFragment",
            Screen.DISCOVER_MOVIE_COLLECTIONS to "app.discover.DiscoverMovieCollectionsFragment",
        )
    }
}
