/*
 * Wraps one SharedPreferences file in typed getters and setters. The stored-value getters read
 * their key on every call and fall back to a fixed or device-derived default when the key is unset
 * or holds a name no constant matches. Their setters write straight back, mostly with apply. init
 * must run before any of them, since every preference read goes through the stored application
 * context. Many members are aliases that forward to one property or key, so changing a key or
 * default in the primary member changes every alias. Reset, display-settings import and
 * saveSettings end by calling the registered change listeners.
 */
package settings

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.preference.PreferenceManager
import app.collection2.MovieGroup
import app.database.ListState.CollectionKind
import app.movies.CoverImage
import app.movies.Country
import app.movies.ItemType
import app.movies.Language
import app.movies.PersonalData
import app.movies.SortOption
import app.movies.SortOrder
import java.util.Locale
import personalization.PersonalizationMode

/**
 * The app's settings, kept in its default SharedPreferences (the same file the preference screens
 * write), plus the few flags that only live for one run (device type, unlocked parental controls,
 * active filters). AppSession, session and instance are this same object.
 */
object AppSettings {

    /**
     * Stored by constant name under ViewMode_ plus the collection kind's name, so renaming a
     * constant makes saved choices fall back to the default view.
     */
    enum class ListViewMode { WALL, LIST, TABLET_BIG_LIST, TABLET_SPLIT_SCREEN, DETAILED_LIST }

    /**
     * Not stored: deviceType starts as PHONE_OR_TABLET on every launch and keeps only what is set
     * during the run.
     */
    enum class DeviceType { PHONE_OR_TABLET, ANDROID_TV }

    /**
     * Stored by name under ApplicationTheme and sent by name in the settings payload.
     */
    enum class ThemeMode { BLACK, WHITE }

    @JvmField val instance: AppSettings = this
    @JvmField val session: AppSettings = this
    @JvmField val AppSession: AppSettings = this
    fun getSession(): AppSettings = this

    private var appContext: Context? = null

    /** Called once by the Application; every other member reads through this context. */
    @JvmStatic
    fun init(context: Context) {
        // The application context lives as long as the process, so holding it keeps no activity
        // alive; the passed context is kept only when it has no application context.
        appContext = context.applicationContext ?: context
    }

    /**
     * Every stored-value member reads through this, so any call before init throws instead of
     * reading defaults.
     */
    private val context: Context
        get() = appContext ?: throw IllegalStateException("AppSettings.init(context) was not called")

    /**
     * A getter, not a cached field: the preferences are looked up from the context on each access.
     */
    val preferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(context)

    @JvmName("preferencesOf")
    fun getPreferences(): SharedPreferences = preferences

    fun preferences(): SharedPreferences = preferences

    val sharedPreferences: SharedPreferences
        get() = preferences

    fun sharedPreferences(): SharedPreferences = preferences

    @JvmName("sharedPreferencesOf")
    fun getSharedPreferences(): SharedPreferences = preferences

    fun getServiceSettings(): SharedPreferences = preferences

    /**
     * The put helpers here use apply: the new value is visible to reads at once and reaches disk
     * in the background.
     */
    private fun bool(key: String, default: Boolean) = preferences.getBoolean(key, default)
    private fun putBool(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
    private fun string(key: String, default: String) = preferences.getString(key, default) ?: default
    private fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()
    private fun int(key: String, default: Int) = preferences.getInt(key, default)
    private fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    // ---- device and session state (not stored) ----

    var deviceType: DeviceType = DeviceType.PHONE_OR_TABLET

    // while parental control is off, nothing is locked
    private var parentalControlsUnlocked = false
        get() = field || !isParentalControlEnabled()
    private var filtersActive = false
    private var favoritesChanged = false
    private var cacheValid = true
    private var openedFromCollection = false

    /**
     * Only the session flag is set; while parental control is switched off the getter still
     * reports unlocked whatever this stores.
     */
    fun setParentalControlsUnlocked(unlocked: Boolean) { parentalControlsUnlocked = unlocked }
    fun setParentalControlUnlocked(unlocked: Boolean) = setParentalControlsUnlocked(unlocked)
    fun setParentalControlPassed(passed: Boolean) = setParentalControlsUnlocked(passed)
    fun setPasscodeVerified(verified: Boolean) = setParentalControlsUnlocked(verified)
    /**
     * Example: control enabled and flag false gives false; control disabled gives true, even right
     * after clearUserData reset the flag.
     */
    fun isParentalControlsUnlocked() = parentalControlsUnlocked
    fun isParentalControlUnlocked() = parentalControlsUnlocked
    fun isParentalUnlocked() = parentalControlsUnlocked
    fun isEditUnlocked() = parentalControlsUnlocked
    val isPasscodeUnlocked: Boolean get() = parentalControlsUnlocked

    /** The collection's favorites button turns favorites-only mode on and off through these two. */
    fun setFiltersActive(active: Boolean) = putBool(KEY_FAVORITES_ONLY, active)
    /**
     * Reads the stored favorites-only switch, not the filtersActive field that setFilterActive
     * writes.
     */
    fun isFiltersActive() = isFavoritesOnly
    fun setFilterActive(active: Boolean) { filtersActive = active }
    fun setCollectionFilterActive(active: Boolean) = setFilterActive(active)

    fun setFavoritesChanged(changed: Boolean) { favoritesChanged = changed }

    /** True once after the favourites changed; asking clears it. */
    fun shouldReloadOnFavoritesChange(): Boolean {
        // Read and clear in one step: a second call right after returns false until
        // setFavoritesChanged(true) is called again.
        val changed = favoritesChanged
        favoritesChanged = false
        return changed
    }

    fun setCacheValid(valid: Boolean) { cacheValid = valid }

    /**
     * Reset settings: the choices of the settings screens go back to their defaults. The account, the
     * server and sync state, the data folder and parental control stay as they are.
     */
    fun setSettingsReset(reset: Boolean) {
        // false is a no-op: nothing is cleared and no listener is called.
        if (!reset) return
        // First removes the wall layout and display keys, applied in the background.
        resetToDefaults(context)
        val editor = preferences.edit()
        // Removing every BoxSetsPreferenceKey sends each of their getters back to its default, for
        // example country to the device's country and automatic synchronization to on.
        BoxSetsPreferenceKey.values().forEach { editor.remove(it.name) }
        userSettingKeys.forEach { editor.remove(it.name) }
        // commit writes synchronously, so the defaults are on disk before the listeners run below;
        // cover size returns to MEDIUM and personalization to ENABLED.
        editor.remove(KEY_COVER_SIZE).remove(KEY_PERSONALIZATION_MODE).commit()
        // The dialog's sensitivity is held outside the preferences, so it is set back by hand.
        app.ui.ChoiceDialogFragment.sensitivity = SettingsDefaults.getScaleFactor()
        notifySettingsChanged()
    }

    /**
     * The SettingKey entries cleared by a reset; a key not listed here keeps its value, as the
     * credentials and the server sync date do.
     */
    private val userSettingKeys = listOf(SettingKey.ApplicationTheme, SettingKey.CoverFlowRowCount, SettingKey.PersonsSortByLastName,
        SettingKey.PersonsDisplayFirstLastName, SettingKey.ShowTitlesCount, SettingKey.ShowPersonsCount, SettingKey.CollapsePersonalDetails,
        SettingKey.PreferOriginalTitle, SettingKey.DisplayBackdrops, SettingKey.ShowCompletenessInList, SettingKey.ShowUpcomingReleaseCountdown,
        SettingKey.SocialPostTypeAddTitle, SettingKey.SocialPostTypeWatchedTitle, SettingKey.SHAKE_EVENT_GRAVITY_CHANGE_THRESHOLD)

    fun setOpenedFromCollection(opened: Boolean) { openedFromCollection = opened }

    /** The titles flow replaces the chosen view while a phone is turned to landscape ("titles flow on turn"). */
    fun isTablet(context: Context): Boolean =
        !context.resources.getBoolean(dk.alvelor.mymovies4forandroidfree.R.bool.isTablet) && !isPortrait(context) && isLandscapeEnabled()

    // ---- account ----

    val username: String? get() = preferences.getString(SettingKey.username.name, "")
    val password: String? get() = preferences.getString(SettingKey.password.name, "")

    /**
     * Maps a missing username to "", which isUserLoggedIn relies on.
     */
    @JvmName("userNameOf")
    fun getUsername(): String = username ?: ""
    fun getUserName(): String = getUsername()
    fun userName(): String = getUsername()
    fun currentUsername(): String = getUsername()

    @JvmName("passwordOf")
    fun getPassword(): String = password ?: ""
    fun password(): String = getPassword()

    /**
     * commit writes before returning; passing null for either value removes that key, so it then
     * reads back as "".
     */
    fun saveCredentials(username: String?, password: String?) {
        preferences.edit().putString(SettingKey.username.name, username).putString(SettingKey.password.name, password).commit()
    }

    fun saveSyncCredentials(username: String?, password: String?) = saveCredentials(username, password)

    /**
     * The collection's login check reads this as "no user is signed in yet": its toolbar and side
     * menu stay closed then. It is true exactly when isUserLoggedIn is false.
     */
    fun hasAccount(context: Context): Boolean = !isUserLoggedIn()
    /**
     * Example: a stored username with an empty or missing password counts as signed out.
     */
    fun isUserLoggedIn(): Boolean = getUsername().isNotEmpty() && getPassword().isNotEmpty()

    /** Logout: forgets the credentials and the sync state of the collection. */
    fun clearUserData() {
        // Synchronous commit, so a sign-in check right after logout already sees the empty
        // credentials.
        preferences.edit()
            .remove(SettingKey.username.name)
            .remove(SettingKey.password.name)
            .remove(SettingKey.ServerSynchronizedDate.name)
            .remove(KEY_LAST_SYNC_DATE)
            .remove(KEY_SYNC_SERVER_ID)
            .commit()
        // The parental lock comes back for the next user; the getter still reports unlocked while
        // parental control is off.
        parentalControlsUnlocked = false
    }

    /** After the account was deleted: as logout, and the welcome guide shows again. */
    fun resetSession() {
        clearUserData()
        preferences.edit().remove(KEY_SHOW_WELCOME).commit()
    }

    /** The web service address set in ServerUrl; empty while the built-in one is used. */
    val server: String get() = string(SettingKey.ServerUrl.name, "")
    @JvmName("serverOf")
    fun getServer(): String = server

    /**
     * Stored with apply; clearUserData removes it again.
     */
    fun saveSyncServerId(serverId: String) = putString(KEY_SYNC_SERVER_ID, serverId)

    /**
     * Automatic synchronization counts as on until the user switches it off; the frequency below
     * is kept as text, "24" when unset.
     */
    fun isSyncEnabled(): Boolean = bool(BoxSetsPreferenceKey.AutomaticSynchronization.name, true)
    fun getSyncFrequency(): String = string(KEY_SYNC_FREQUENCY, "24")

    // ---- synchronization dates ----

    var synchronizedDate: String?
        get() = preferences.getString(SettingKey.ServerSynchronizedDate.name, "")
        set(value) = putString(SettingKey.ServerSynchronizedDate.name, value)

    /**
     * Every synchronized-date alias from here down reads or writes this one ServerSynchronizedDate
     * key; unset reads as "".
     */
    @JvmName("synchronizedDateOf")
    fun getSynchronizedDate(): String? = synchronizedDate

    /**
     * Renamed for Java because the property's own setter already compiles to setSynchronizedDate.
     */
    @JvmName("synchronizedDateTo")
    fun setSynchronizedDate(date: String?) { synchronizedDate = date }
    fun getLastSynchronizedDate(): String? = synchronizedDate
    fun setLastSynchronizedDate(date: String?) { synchronizedDate = date }
    var syncedDate: String?
        get() = synchronizedDate
        set(value) { synchronizedDate = value }

    @JvmName("syncedDateTo")
    fun setSyncedDate(date: String?) { synchronizedDate = date }

    /**
     * A separate LastSyncDate key, not the ServerSynchronizedDate above; logout clears both.
     */
    fun getLastSyncDate(): String = string(KEY_LAST_SYNC_DATE, "")
    fun setLastSyncDate(date: String) = putString(KEY_LAST_SYNC_DATE, date)

    /**
     * Kept as text; "0" when nothing is stored.
     */
    fun getCurrentLastSupportedVersionId(): String = string(KEY_LAST_SUPPORTED_VERSION, "0")

    // ---- country and language of the catalogue data ----

    /** The country the user picked, else the device's country, else the United States. */
    var country: Country
        get() = Country.fromName(string(BoxSetsPreferenceKey.Country.name, "")).takeIf { it != Country.UNDEFINED } ?: defaultCountry()
        set(value) = putString(BoxSetsPreferenceKey.Country.name, value.displayName)

    /** The language the user picked, else the device's language, else English. */
    var language: Language
        get() = Language.findByCode(string(BoxSetsPreferenceKey.Language.name, "")).takeIf { it != Language.UNDEFINED } ?: defaultLanguage()
        set(value) = putString(BoxSetsPreferenceKey.Language.name, value.isoCode)

    /**
     * Country is stored as its displayName and read back with Country.fromName, while language is
     * stored as its ISO code; a stored value matching nothing reads as UNDEFINED and is replaced
     * by the device default.
     */
    @JvmName("countryOf")
    fun getCountry(): Country = country
    @JvmName("countryTo")
    fun setCountry(value: Country) { country = value }
    @JvmName("languageOf")
    fun getLanguage(): Language = language
    @JvmName("languageTo")
    fun setLanguage(value: Language) { language = value }

    val settingsCountry: Country get() = country
    val settingsLanguage: Language get() = language
    val countryCode: Country get() = country
    @JvmName("countryCodeOf")
    fun getCountryCode(): Country = country
    fun currentCountry(): Country = country
    val localeSettings: Language get() = language
    val locale: Country get() = country
    /**
     * A string resource id for the current country's name.
     */
    val countryLabelRes: Int get() = country.nameResId
    @JvmField val profile: AppSettings = this
    fun currentSettings(): AppSettings = this

    /**
     * Example: device locale fr_FR gives the English country name "France"; if Country.fromName
     * knows no match it ends in UNITED_STATES. The language fallback below uses the locale's
     * language code, such as "fr", and SettingsDefaults.language when that matches nothing.
     */
    fun defaultCountry(): Country =
        Country.fromName(Locale.getDefault().getDisplayCountry(Locale.ENGLISH)).takeIf { it != Country.UNDEFINED } ?: Country.UNITED_STATES
    fun defaultLanguage(): Language =
        Language.findByCode(Locale.getDefault().language).takeIf { it != Language.UNDEFINED } ?: SettingsDefaults.language
    fun getDefaultCountry(): Country = defaultCountry()
    fun getDefaultLanguage(): Language = defaultLanguage()

    // ---- sorting, groups and view mode of each collection kind ----

    private fun sortOption(key: String): SortOption = enumOr(preferences.getString(key, null), SortOption.TITLE)
    /**
     * Each sort setting is stored as the enum name; missing or unknown names read as TITLE in
     * sortOption above and ASCENDING here.
     */
    private fun sortOrder(key: String): SortOrder = enumOr(preferences.getString(key, null), SortOrder.ASCENDING)

    /**
     * Regular collection, movie collections, lists and a friend's collection each keep their own
     * option and direction keys, so changing one leaves the others alone.
     */
    fun getCollectionSortOrder(): SortOption = sortOption(KEY_COLLECTION_SORT)
    fun getCollectionSortOption(): SortOption = getCollectionSortOrder()
    fun setCollectionSortOrder(option: SortOption) = putString(KEY_COLLECTION_SORT, option.name)
    fun getCollectionSortDirection(): SortOrder = sortOrder(KEY_COLLECTION_SORT_DIRECTION)
    fun setCollectionSortDirection(order: SortOrder) = putString(KEY_COLLECTION_SORT_DIRECTION, order.name)
    fun getMovieSortOrder(): SortOption = sortOption(KEY_MOVIE_COLLECTIONS_SORT)
    fun getMovieCollectionsSortOption(): SortOption = getMovieSortOrder()
    fun setMovieSortOrder(option: SortOption) = putString(KEY_MOVIE_COLLECTIONS_SORT, option.name)
    fun getMovieSortDirection(): SortOrder = sortOrder(KEY_MOVIE_COLLECTIONS_SORT_DIRECTION)
    fun setMovieSortDirection(order: SortOrder) = putString(KEY_MOVIE_COLLECTIONS_SORT_DIRECTION, order.name)
    fun getListsSortOrder(): SortOption = sortOption(KEY_LISTS_SORT)
    fun getListsSortOption(): SortOption = getListsSortOrder()
    fun setListsSortOrder(option: SortOption) = putString(KEY_LISTS_SORT, option.name)
    fun getListsSortDirection(): SortOrder = sortOrder(KEY_LISTS_SORT_DIRECTION)
    fun setListsSortDirection(order: SortOrder) = putString(KEY_LISTS_SORT_DIRECTION, order.name)

    fun getRegularCollectionOption(): SortOption = getCollectionSortOrder()
    fun getMovieCollectionOption(): SortOption = getMovieSortOrder()

    /** The filter and sort in use until the collection screen resumes, which resets them to the saved ones. */
    private var activeFilter: String = ""
    private var activeSort: SortOption? = null

    fun getSavedFilter(): String = string(KEY_SAVED_FILTER, "")
    fun setActiveFilter(filter: String) { activeFilter = filter }
    /**
     * The saved sort is the regular collection's sort option.
     */
    fun getSavedSort(): SortOption = getCollectionSortOrder()
    fun setActiveSort(sort: SortOption) { activeSort = sort }

    /** Sort of a friend's collection. */
    fun getSortOption(): SortOption = sortOption(KEY_FRIEND_SORT)
    fun setSortOption(option: SortOption) = putString(KEY_FRIEND_SORT, option.name)
    fun getSortOrder(): SortOrder = sortOrder(KEY_FRIEND_SORT_DIRECTION)
    fun setSortOrder(order: SortOrder) = putString(KEY_FRIEND_SORT_DIRECTION, order.name)

    /** The groups shown for a collection kind; DUMMY_ALL (the default) means no group filter. */
    fun getSelectedGroups(kind: CollectionKind): ArrayList<MovieGroup> {
        // Stored as a comma-joined list of group names; empty pieces from the split are dropped.
        val names = string(KEY_GROUPS_PREFIX + kind.name, "").split(',').filter { it.isNotEmpty() }
        // Names that match no MovieGroup are skipped, so "OWNED_FOR_KEEPS,Foo" reads as just
        // OWNED_FOR_KEEPS.
        val groups = ArrayList(names.mapNotNull { name -> MovieGroup.values().firstOrNull { it.name == name } })
        // Nothing stored, or only unknown names, reads as the single DUMMY_ALL entry, so callers
        // never get an empty list.
        if (groups.isEmpty()) groups.add(MovieGroup.DUMMY_ALL)
        return groups
    }

    /**
     * Example: [OWNED_FOR_KEEPS, DUMMY_ALL] is stored as "OWNED_FOR_KEEPS,DUMMY_ALL"; an empty
     * list stores "" and reads back as DUMMY_ALL.
     */
    fun setSelectedGroups(kind: CollectionKind, groups: List<MovieGroup>) =
        putString(KEY_GROUPS_PREFIX + kind.name, groups.joinToString(",") { it.name })

    fun getListsForKind(kind: CollectionKind): ArrayList<MovieGroup> = getSelectedGroups(kind)
    fun groups(kind: CollectionKind): ArrayList<MovieGroup> = getSelectedGroups(kind)
    fun getGroupsFor(kind: CollectionKind): ArrayList<MovieGroup> = getSelectedGroups(kind)
    fun setGroupsFor(kind: CollectionKind, groups: List<MovieGroup>) = setSelectedGroups(kind, groups)

    /** How a collection kind is shown; the wall until the user switches. */
    fun getViewMode(kind: CollectionKind): ListViewMode =
        enumOr(preferences.getString(KEY_VIEW_MODE_PREFIX + kind.name, null), if (kind == CollectionKind.LISTS) ListViewMode.DETAILED_LIST else ListViewMode.WALL)
    /**
     * In getViewMode a missing or unknown name falls back to DETAILED_LIST for the LISTS kind and
     * to WALL for every other kind.
     */
    fun setViewMode(kind: CollectionKind, mode: ListViewMode) = putString(KEY_VIEW_MODE_PREFIX + kind.name, mode.name)
    fun viewMode(kind: CollectionKind): ListViewMode = getViewMode(kind)
    fun getListViewMode(kind: CollectionKind): ListViewMode = getViewMode(kind)

    /** Personal data given to titles added while personalization is off: the type's saved defaults, owned for keeps unless they name a group. */
    fun defaultPersonalData(type: ItemType): PersonalData {
        // Builds the data from the customization manager's saved defaults for this item type.
        val data = details.CollectionNumberInfo.buildPersonalData(details.PersonalDataEditorCustomizationManager.getGroupDefaults()[type]!!)
        // UNDEFINED becomes OWNED_FOR_KEEPS; any group the defaults name is kept as is.
        if (data.group == MovieGroup.UNDEFINED) data.group = MovieGroup.OWNED_FOR_KEEPS
        return data
    }

    fun defaultPersonalDataFor(type: ItemType): PersonalData = defaultPersonalData(type)

    // ---- theme ----

    fun isUsingSystemTheme(): Boolean = bool(BoxSetsPreferenceKey.UseSystemApplicationTheme.name, false)
    fun isSystemTheme(): Boolean = isUsingSystemTheme()

    /** The stored theme, or the system's night mode while the system theme is followed. */
    fun getThemeMode(): ThemeMode {
        // While the system theme is followed the stored theme is ignored and the night bits of the
        // current configuration decide.
        if (isUsingSystemTheme()) {
            val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            // Only an explicit not-night mode gives WHITE; night on and an undefined night mode
            // both give BLACK.
            return if (night == Configuration.UI_MODE_NIGHT_NO) ThemeMode.WHITE else ThemeMode.BLACK
        }
        // A missing or unknown stored name gives BLACK.
        return enumOr(string(SettingKey.ApplicationTheme.name, ThemeMode.BLACK.name), ThemeMode.BLACK)
    }

    fun getTheme(): ThemeMode = getThemeMode()

    /**
     * Saved even while the system theme is followed, and takes effect only once that is switched
     * off.
     */
    fun setThemeMode(mode: ThemeMode) = putString(SettingKey.ApplicationTheme.name, mode.name)

    // ---- covers and wall layout ----

    var coverSize: CoverImage.CoverSize
        get() = enumOr(string(KEY_COVER_SIZE, CoverImage.CoverSize.MEDIUM.name), CoverImage.CoverSize.MEDIUM)
        set(value) = putString(KEY_COVER_SIZE, value.name)

    /**
     * Cover size is stored by name; unset or unknown reads as MEDIUM.
     */
    @JvmName("coverSizeOf")
    fun getCoverSize(): CoverImage.CoverSize = coverSize
    fun getCoverSize(context: Context): CoverImage.CoverSize = coverSize
    fun getCoverSizeFor(context: Context): CoverImage.CoverSize = coverSize
    fun preferredCoverSize(): CoverImage.CoverSize = coverSize

    @JvmName("coverSizeTo")
    fun setCoverSize(size: CoverImage.CoverSize) { coverSize = size }
    fun saveCoverSize(size: CoverImage.CoverSize) { coverSize = size }

    /**
     * A square screen is not taller than wide, so it counts as landscape here.
     */
    private fun isPortrait(context: Context) =
        context.resources.displayMetrics.heightPixels > context.resources.displayMetrics.widthPixels

    /**
     * Truncates: 4 dp at density 2.75 is 11 px, and 1 dp at density 1.5 is 1 px.
     */
    private fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()

    /** Wall covers per row for the current orientation. */
    fun getWallColumnCount(context: Context): Int =
        if (isPortrait(context)) int(KEY_WALL_COLUMNS_PORTRAIT, DEFAULT_COLUMNS_PORTRAIT)
        else int(KEY_WALL_COLUMNS_LANDSCAPE, DEFAULT_COLUMNS_LANDSCAPE)

    fun getAvailableWidth(context: Context): Int = getWallColumnCount(context)
    fun columnCount(context: Context): Int = getWallColumnCount(context)
    fun getSpanCount(context: Context): Int = getWallColumnCount(context)

    /** Saves the covers per row for portrait and for landscape. */
    fun setCoverLayout(portraitColumns: Int, landscapeColumns: Int) {
        // Stored as given with apply; the bounds come from getMinCoverWidth and getMaxWidth.
        preferences.edit().putInt(KEY_WALL_COLUMNS_PORTRAIT, portraitColumns).putInt(KEY_WALL_COLUMNS_LANDSCAPE, landscapeColumns).apply()
    }

    /** The step of one press on the covers-per-row buttons. */
    fun getCoverPadding(): Int = 1
    fun getMinCoverWidth(): Int = MIN_COLUMNS
    /**
     * The largest covers per row: 8 in portrait and 12 in landscape, with at least 1.
     */
    fun getMaxWidth(context: Context): Int = if (isPortrait(context)) MAX_COLUMNS_PORTRAIT else MAX_COLUMNS_LANDSCAPE

    /** Pixels between wall covers. */
    fun getWallSpacing(context: Context): Int = int(KEY_WALL_SPACING, dp(context, DEFAULT_SPACING_DP))
    fun getCoverWidth(context: Context): Int = getWallSpacing(context)
    /**
     * Stored in pixels, not dp; unset reads as 4 dp converted for this screen, for example 8 px at
     * density 2.0.
     */
    fun setSpaceBetweenCovers(spacing: Int) = putInt(KEY_WALL_SPACING, spacing)

    /** The step of one press on the spacing buttons, and its limits. */
    fun getSpaceBetweenCovers(context: Context): Int = dp(context, 1)
    fun getMinSpaceBetweenCovers(): Int = 0
    /**
     * Spacing runs from 0 to 16 dp, for example up to 48 px at density 3.0.
     */
    fun getMaxCoverWidthAndSpace(context: Context): Int = dp(context, MAX_SPACING_DP)

    /**
     * Removing the keys lets each getter return its default: 3 columns in portrait, 5 in
     * landscape, 4 dp spacing, separator lines on, titles off, HD title graphics off, wall
     * background on and posters on.
     */
    fun resetToDefaults(context: Context) {
        preferences.edit()
            .remove(KEY_WALL_COLUMNS_PORTRAIT).remove(KEY_WALL_COLUMNS_LANDSCAPE).remove(KEY_WALL_SPACING)
            .remove(KEY_SHOW_SEPARATOR_LINES).remove(KEY_SHOW_TITLES).remove(KEY_HD_TITLE_GRAPHICS)
            .remove(SettingKey.DisplayWallBackground.name).remove(SettingKey.ShowMoviePosters.name)
            .apply()
    }

    fun getShowSeparatorLines(): Boolean = bool(KEY_SHOW_SEPARATOR_LINES, true)
    fun setShowSeparatorLines(show: Boolean) = putBool(KEY_SHOW_SEPARATOR_LINES, show)
    fun getShowTitles(): Boolean = bool(KEY_SHOW_TITLES, false)
    fun setShowTitles(show: Boolean) = putBool(KEY_SHOW_TITLES, show)
    val isWallTitleVisible: Boolean get() = getShowTitles()
    fun getAlwaysShowHdTitleGraphics(): Boolean = bool(KEY_HD_TITLE_GRAPHICS, false)
    fun setAlwaysShowHdTitleGraphics(show: Boolean) = putBool(KEY_HD_TITLE_GRAPHICS, show)
    fun getDisplayGraphicalBackground(): Boolean = bool(SettingKey.DisplayWallBackground.name, true)
    fun setDisplayGraphicalBackground(show: Boolean) = putBool(SettingKey.DisplayWallBackground.name, show)
    fun isWallBackgroundEnabled(): Boolean = getDisplayGraphicalBackground()
    fun getShowMoviesPosters(): Boolean = bool(SettingKey.ShowMoviePosters.name, true)
    fun setShowMoviesPosters(show: Boolean) = putBool(SettingKey.ShowMoviePosters.name, show)
    val isCoverImageIdPreferred: Boolean get() = getShowMoviesPosters()
    val isDiscCoverPreferred: Boolean get() = getShowMoviesPosters()
    val isCustomPosterEnabled: Boolean get() = getShowMoviesPosters()
    val isWallSectionHeadersVisible: Boolean get() = getShowSeparatorLines()

    // Stored as text: the interface-customization screen keeps it in a ListPreference.
    fun getFlowRowCount(): Int = string(SettingKey.CoverFlowRowCount.name, "1").toIntOrNull() ?: 1
    /**
     * Written as text so the ListPreference can read it; non-numeric text reads back as 1.
     */
    fun setFlowRowCount(rows: Int) = putString(SettingKey.CoverFlowRowCount.name, rows.toString())
    fun getCoverRowCount(): Int = getFlowRowCount()

    /** Screen height divided by these gives the height of a cover box or a fling step. */
    val thumbnailDivisor: Int get() = 4
    /**
     * Example: a 1920 px tall screen gives 480 px with the 4 above, 384 px with 5 here and 240 px
     * with 8.
     */
    val densityDivisor: Int get() = 5
    fun flingThresholdDivisor(): Int = 8

    // ---- lists and details ----

    fun getCountersVisible(): Boolean = bool(SettingKey.ShowTitlesCount.name, true)
    /**
     * These switches default to on unless stored off; PreferOriginalTitle below defaults to off.
     */
    fun getPersonsVisible(): Boolean = bool(SettingKey.ShowPersonsCount.name, true)
    fun isBackdropsEnabled(): Boolean = bool(SettingKey.DisplayBackdrops.name, true)
    val isOriginalTitleEnabled: Boolean get() = bool(SettingKey.PreferOriginalTitle.name, false)
    fun isLocalTitleEnabled(): Boolean = !isOriginalTitleEnabled
    val isPrereleaseCountdownEnabled: Boolean get() = bool(SettingKey.ShowUpcomingReleaseCountdown.name, true)
    /**
     * Renamed for Java since the property above already compiles to
     * isPrereleaseCountdownEnabled().
     */
    @JvmName("prereleaseCountdownEnabledOf")
    fun isPrereleaseCountdownEnabled(): Boolean = isPrereleaseCountdownEnabled
    fun isReleaseCountdownEnabled(): Boolean = isPrereleaseCountdownEnabled
    fun showOriginalTitles(): Boolean = isOriginalTitleEnabled
    fun isAlternativeTitleEnabled(): Boolean = isOriginalTitleEnabled
    fun isShowCompleteness(): Boolean = bool(SettingKey.ShowCompletenessInList.name, SettingsDefaults.showCompletenessDefault)
    /**
     * Inverted switch: disc titles are used unless DontUseSortTitle is on.
     */
    fun isDiscTitleEnabled(): Boolean = !bool(BoxSetsPreferenceKey.DontUseSortTitle.name, false)
    fun isFallbackDetails(): Boolean = isFullLayoutEnabled
    fun isUseDiscInfo(): Boolean = isDiscTitleEnabled()
    fun isIntroductionsDisabled(): Boolean = false
    fun setShowFloatingButtonsHints(show: Boolean) = putBool(KEY_FLOATING_BUTTONS_HINTS, show)
    val isPrereleaseVisible: Boolean get() = isPrereleaseCountdownEnabled
    /**
     * Inverted switch: the full layout shows unless CollapsePersonalDetails is on.
     */
    val isFullLayoutEnabled: Boolean get() = !bool(SettingKey.CollapsePersonalDetails.name, false)
    val isLendingEnabled: Boolean get() = true
    fun isWatchedEventsEditorEnabled(): Boolean = bool(BoxSetsPreferenceKey.ExtendedWatched.name, false)
    fun isDiscCoverEnabled(): Boolean = getShowMoviesPosters()
    fun isCoversContributionEnabled(): Boolean = true
    /**
     * Shake-to-open-random and full-collection search default to off; titles flow on turn defaults
     * to on.
     */
    fun isShakeEnabled(): Boolean = bool(BoxSetsPreferenceKey.ShakeToOpenRandom.name, false)
    fun isSearchEntireCollection(): Boolean = bool(BoxSetsPreferenceKey.SearchFullCollection.name, false)
    fun isLandscapeEnabled(): Boolean = bool(BoxSetsPreferenceKey.TitlesFlowOnTurn.name, true)
    fun isLandscapeMenuHidden(): Boolean = isLandscapeEnabled()

    /** The social-network post policies (SocialNetworksSettingsFragment); an unknown name asks. */
    fun getSocialPostTypeAdd(): app.social.Policy = policy(SettingKey.SocialPostTypeAddTitle.name)
    fun getSocialPostTypeWatched(): app.social.Policy = policy(SettingKey.SocialPostTypeWatchedTitle.name)
    val shareTitlePolicy: app.social.Policy get() = getSocialPostTypeAdd()
    val shareViewingPolicy: app.social.Policy get() = getSocialPostTypeWatched()
    /**
     * The stored text must equal a Policy name exactly; unset or unmatched text gives ASK.
     */
    private fun policy(key: String) =
        app.social.Policy.values().firstOrNull { it.name == string(key, "") } ?: app.social.Policy.ASK

    /**
     * Kept as text; unset reads as SettingsDefaults.pageSize turned into a string.
     */
    val actorLimit: String get() = string(BoxSetsPreferenceKey.PersonsLimit.name, SettingsDefaults.pageSize.toString())
    @JvmName("actorLimitOf")
    fun getActorLimit(): String = actorLimit
    val maxActors: String get() = actorLimit
    fun getMaxNumberOfActors(): String = actorLimit

    /**
     * Stored as text: only "true" in any letter case gives FIRST_LAST, and unset reads as
     * FIRST_LAST; "false" or any other text gives LAST_FIRST.
     */
    val nameOrder: NameOrder
        get() = if (string(SettingKey.PersonsDisplayFirstLastName.name, "true").toBoolean()) NameOrder.FIRST_LAST else NameOrder.LAST_FIRST

    // ---- box sets (IxraBex) ----

    fun isDisplayBoxSets(): Boolean = bool(BoxSetsPreferenceKey.DisplayBoxSetContainer.name, true)
    fun setDisplayBoxSets(display: Boolean) = putBool(BoxSetsPreferenceKey.DisplayBoxSetContainer.name, display)
    /**
     * Nesting and the startup check default to on like the box-set display; assigning collection
     * numbers to children defaults to off.
     */
    fun isNestDiscTitleBoxSets(): Boolean = bool(BoxSetsPreferenceKey.NestDiscTitleIxraBex.name, true)
    fun setGroupBoxSets(group: Boolean) = putBool(BoxSetsPreferenceKey.NestDiscTitleIxraBex.name, group)
    fun isCheckBoxSetsOnStartup(): Boolean = bool(BoxSetsPreferenceKey.CheckIxraBexOnAppStartup.name, true)
    fun isAssignCollectionNumbers(): Boolean = bool(BoxSetsPreferenceKey.AssignCollectionNumberToIxraBexChildrenWhenAdding.name, false)
    fun getIsCollectionNumberOnChildren(): Boolean = isAssignCollectionNumbers()
    fun setAutoBoxSetEnabled(enabled: Boolean) = putBool(KEY_AUTO_BOX_SET, enabled)

    // ---- personalization and parental control ----

    var personalizationMode: PersonalizationMode
        get() = PersonalizationMode.values().firstOrNull { it.value == int(KEY_PERSONALIZATION_MODE, PersonalizationMode.ENABLED.value) }
            ?: PersonalizationMode.ENABLED
        set(value) = putInt(KEY_PERSONALIZATION_MODE, value.value)

    /**
     * Stored as the mode's int value; a value no PersonalizationMode carries, or none at all,
     * reads as ENABLED.
     */
    @JvmName("personalizationModeOf")
    fun getPersonalizationMode(): PersonalizationMode = personalizationMode
    fun personalizationMode(): PersonalizationMode = personalizationMode

    fun isParentalControlEnabled(): Boolean = bool(SettingKey.IsParentalControlsEnabled.name, false)
    fun isParentalControl(): Boolean = isParentalControlEnabled()
    fun isParentalControlDisabled(): Boolean = !isParentalControlEnabled()
    fun isParentalControlsDisabled(): Boolean = !isParentalControlEnabled()

    /** A rating limit is set unless the stored index is 8 ("none"). */
    fun hasParentalRatingLimit(): Boolean =
        int(KEY_TITLE_RATING_LIMIT, 7) != NO_RATING_LIMIT || int(KEY_SERIES_RATING_LIMIT, 7) != NO_RATING_LIMIT
    fun hasRatingRestriction(): Boolean = hasParentalRatingLimit()
    /**
     * True when either category blocking switch is on; unlike hideAdultContent it does not look at
     * whether parental control is enabled.
     */
    fun hasParentalGenreLimit(): Boolean = bool(KEY_BLOCK_INSIDE_CATEGORY, false) || bool(KEY_BLOCK_OUTSIDE_CATEGORY, false)
    fun hasParentalGroupLimit(): Boolean = hasParentalGenreLimit()
    fun hasTitleRestriction(): Boolean = hasParentalGenreLimit()
    fun hideAdultContent(): Boolean = isParentalControlEnabled()
    /**
     * True only with parental control on and allow-unrated switched off; an unset allow-unrated
     * counts as on.
     */
    fun hideAdultTitles(): Boolean = isParentalControlEnabled() && !bool(KEY_ALLOW_UNRATED, true)
    /** The collection search reads only the filtered collection unless "Search the full collection" is on. */
    val isChildMode: Boolean get() = !isSearchEntireCollection()

    var isTitleRatingRestricted: Boolean
        get() = bool(KEY_TITLE_RATING_RESTRICTED, false)
        set(value) = putBool(KEY_TITLE_RATING_RESTRICTED, value)
    var isSeriesRatingRestricted: Boolean
        get() = bool(KEY_SERIES_RATING_RESTRICTED, false)
        set(value) = putBool(KEY_SERIES_RATING_RESTRICTED, value)
    /**
     * Both need the master switch and the per-kind restriction flag; either alone gives false.
     */
    val isMoviesParentalEnabled: Boolean get() = isParentalControlEnabled() && isTitleRatingRestricted
    val isTvParentalEnabled: Boolean get() = isParentalControlEnabled() && isSeriesRatingRestricted
    fun isMoviesRatingFilterEnabled(): Boolean = bool(KEY_MOVIES_RATING_FILTER, false)
    fun setMoviesRatingFilterEnabled(enabled: Boolean) = putBool(KEY_MOVIES_RATING_FILTER, enabled)
    fun isTvSeriesRatingFilterEnabled(): Boolean = bool(KEY_SERIES_RATING_FILTER, false)
    fun setTvSeriesRatingFilterEnabled(enabled: Boolean) = putBool(KEY_SERIES_RATING_FILTER, enabled)

    // ---- favourites ----

    val isFavoritesOnly: Boolean get() = bool(KEY_FAVORITES_ONLY, false)
    /**
     * The favorites-only switch is stored, so it survives restarts; setFiltersActive writes it.
     */
    @JvmName("favoritesOnlyOf")
    fun isFavoritesOnly(): Boolean = isFavoritesOnly
    fun isFavoritesOnlyActive(): Boolean = isFavoritesOnly
    fun isFavoritesFilterOn(): Boolean = isFavoritesOnly
    fun isFavoritesMode(): Boolean = isFavoritesOnly

    // ---- settings shared with the other apps (SourceRecord.SyncKind.CrossPlatformSettingsV1) ----

    private val displaySettingKeys = listOf(
        SettingKey.ShowMoviePosters, SettingKey.ShowCompletenessInList, SettingKey.ShowUpcomingReleaseCountdown,
        SettingKey.PreferOriginalTitle, SettingKey.DisplayBackdrops, SettingKey.ShowTitlesCount, SettingKey.ShowPersonsCount
    )

    /** The stored display switches by key name; unset keys are left out. */
    fun getDisplaySettings(): Map<String, Boolean> =
        displaySettingKeys.filter { preferences.contains(it.name) }.associate { it.name to preferences.getBoolean(it.name, true) }

    /**
     * Writes every entry of the map as a boolean under its own key name, not only the display keys
     * listed above, then tells the listeners.
     */
    fun applyDisplaySettings(settings: Map<String, Boolean>) {
        val editor = preferences.edit()
        settings.forEach { (key, value) -> editor.putBoolean(key, value) }
        editor.apply()
        notifySettingsChanged()
    }

    /** The body uploaded with PostSetPreference: the display switches and the theme. */
    fun getSettingsPayload(): String {
        val xml = StringBuilder("<Settings>")
        // Only display keys that are actually stored are sent. Example: ShowMoviePosters stored
        // false and theme BLACK give <Settings><Setting
        // Name="ShowMoviePosters">False</Setting><Setting
        // Name="ApplicationTheme">BLACK</Setting></Settings>.
        getDisplaySettings().forEach { (key, value) -> xml.append("<Setting Name=\"").append(key).append("\">").append(if (value) "True" else "False").append("</Setting>") }
        // The theme sent is the effective one, so while the system theme is followed it reflects
        // the current night mode rather than the stored choice.
        xml.append("<Setting Name=\"").append(SettingKey.ApplicationTheme.name).append("\">").append(getThemeMode().name).append("</Setting>")
        return xml.append("</Settings>").toString()
    }

    /** Marks the shared settings as changed now, so the next sync uploads them. */
    fun onPersonalDataSaved() {
        // The change time is stored as epoch milliseconds.
        preferences.edit().putLong(SettingKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name, System.currentTimeMillis()).apply()
    }

    fun clearPendingState(state: String) = putString(KEY_PENDING_STATE, state)

    // ---- saving and change notification ----

    private val changeListeners = ArrayList<() -> Unit>()

    /**
     * Listeners are called in the order they were added, on whichever thread calls
     * notifySettingsChanged.
     */
    fun addChangeListener(listener: () -> Unit) { changeListeners.add(listener) }

    /** Writes pending edits now and tells the listeners that settings changed. */
    fun saveSettings() {
        preferences.edit().commit()
        notifySettingsChanged()
    }

    fun save() = saveSettings()
    /**
     * Iterates over a copy, so a listener that adds another listener during the call does not
     * break the loop; the new one is first called on the next notification.
     */
    fun notifySettingsChanged() { changeListeners.toList().forEach { it() } }
    fun notifyChanged() = notifySettingsChanged()

    /**
     * Exact, case-sensitive name match; null or unknown names give the default instead of throwing
     * as valueOf would.
     */
    private inline fun <reified T : Enum<T>> enumOr(name: String?, default: T): T =
        enumValues<T>().firstOrNull { it.name == name } ?: default

    /**
     * These strings are the stored key names: renaming one leaves old values behind under the old
     * key, and the getter falls back to its default.
     */
    private const val KEY_SHOW_WELCOME = "ShowWelcome"
    private const val KEY_LAST_SYNC_DATE = "LastSyncDate"
    private const val KEY_SYNC_SERVER_ID = "SyncServerId"
    private const val KEY_SYNC_FREQUENCY = "SyncFrequency"
    private const val KEY_LAST_SUPPORTED_VERSION = "LastSupportedVersionId"
    private const val KEY_COVER_SIZE = "CoverSize"
    private const val KEY_WALL_COLUMNS_PORTRAIT = "WallColumnsPortrait"
    private const val KEY_WALL_COLUMNS_LANDSCAPE = "WallColumnsLandscape"
    private const val KEY_WALL_SPACING = "WallSpacing"
    private const val KEY_SHOW_SEPARATOR_LINES = "WallShowSeparatorLines"
    private const val KEY_SHOW_TITLES = "WallShowTitles"
    private const val KEY_HD_TITLE_GRAPHICS = "WallAlwaysShowHdTitleGraphics"
    private const val KEY_AUTO_BOX_SET = "AutoBoxSet"
    private const val KEY_PERSONALIZATION_MODE = "PersonalizationMode"
    private const val KEY_TITLE_RATING_LIMIT = "key_parental_controls_rating_for_titles"
    private const val KEY_SERIES_RATING_LIMIT = "key_parental_controls_rating_for_series"
    private const val KEY_ALLOW_UNRATED = "key_parental_controls_allow_unrated"
    private const val KEY_BLOCK_INSIDE_CATEGORY = "key_parental_controls_block_inside_category"
    private const val KEY_BLOCK_OUTSIDE_CATEGORY = "key_parental_controls_block_outside_category"
    private const val KEY_TITLE_RATING_RESTRICTED = "TitleRatingRestricted"
    private const val KEY_SERIES_RATING_RESTRICTED = "SeriesRatingRestricted"
    private const val KEY_MOVIES_RATING_FILTER = "MoviesRatingFilterEnabled"
    private const val KEY_SERIES_RATING_FILTER = "TvSeriesRatingFilterEnabled"
    private const val KEY_FAVORITES_ONLY = "FavoritesOnly"
    private const val KEY_COLLECTION_SORT = "CollectionSortBy"
    private const val KEY_COLLECTION_SORT_DIRECTION = "CollectionSortDirection"
    private const val KEY_MOVIE_COLLECTIONS_SORT = "MovieCollectionsSortBy"
    private const val KEY_MOVIE_COLLECTIONS_SORT_DIRECTION = "MovieCollectionsSortDirection"
    private const val KEY_LISTS_SORT = "ListsSortBy"
    private const val KEY_LISTS_SORT_DIRECTION = "ListsSortDirection"
    private const val KEY_FRIEND_SORT = "FriendCollectionSortBy"
    private const val KEY_FRIEND_SORT_DIRECTION = "FriendCollectionSortDirection"
    private const val KEY_SAVED_FILTER = "SavedFilter"
    private const val KEY_GROUPS_PREFIX = "SelectedGroups_"
    private const val KEY_VIEW_MODE_PREFIX = "ViewMode_"
    private const val KEY_FLOATING_BUTTONS_HINTS = "ShowFloatingButtonsHints"
    private const val KEY_PENDING_STATE = "PendingPurchaseState"
    private const val NO_RATING_LIMIT = 8
    /**
     * Wall covers per row used until the user sets them.
     */
    private const val DEFAULT_COLUMNS_PORTRAIT = 3
    private const val DEFAULT_COLUMNS_LANDSCAPE = 5
    private const val MIN_COLUMNS = 1
    private const val MAX_COLUMNS_PORTRAIT = 8
    private const val MAX_COLUMNS_LANDSCAPE = 12
    /**
     * Default and largest spacing between wall covers, in dp, turned into pixels by dp().
     */
    private const val DEFAULT_SPACING_DP = 4
    private const val MAX_SPACING_DP = 16
}
