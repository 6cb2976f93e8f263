/*
 * Shows one user's profile and lets the viewer act on the friendship with them. onCreate reads a
 * user name, an id and a create-user flag from the arguments. onCreateView binds the views and
 * starts a background ProfileLoadTask, and onProfileLoaded picks one display state from the
 * profile's flags and sets which labels and buttons are visible. Each friendship button starts its
 * own AsyncTask; a non-null task field marks it as running and blocks a second start until its
 * listener callback clears it. Adding a friend goes through the shared FriendsManager, whose
 * listener is registered only between onResume and onPause.
 */
package app.profile

import android.app.AlertDialog
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Space
import android.widget.TextView
import app.database.ItemDatabase
import app.friends.ApproveFriendTask
import app.friends.BlockFriendTask
import app.friends.CancelFriendshipTask
import app.friends.CancelRequestTask
import app.friends.IgnoreRequestTask
import app.friends.ResendRequestTask
import app.friends.FriendsManager
import app.image.CoverImages
import app.lists2.ConnectedListsFragment
import app.movies.UserProfile
import settings.AppSettings as AppSession
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.ThemeUtils
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import profileloader.ProfileLoadTask
import java.lang.ref.WeakReference

/**
 * Implements one listener interface per background task type plus FriendsManager.FriendsListener,
 * so each task reports straight back to this fragment through the WeakReference it is given at
 * construction, which does not keep the fragment strongly reachable.
 */
class UserProfileFragment : ScreenFragment(), FriendsManager.FriendsListener, ProfileLoadTask.ProfileLoadListener,
    ResendRequestTask.ResendRequestListener, IgnoreRequestTask.IgnoreRequestListener,
    BlockFriendTask.BlockListener, ApproveFriendTask.ApproveListener,
CancelRequestTask.CancelRequestListener, CancelFriendshipTask.CancelFriendshipListener {
    /**
     * actionLayout and actionText are rebuilt by createActionView each time the options menu is
     * prepared and form the edit menu item's action view; onProfileLoaded enables the layout and
     * sets its text and color.
     */
    private var actionLayout: LinearLayout? = null
    private var actionText: TextView? = null
    private var screenArguments: Bundle? = null
    private var avatarView: ImageView? = null
    private var blockButton: TextView? = null
    private var acceptBlockIgnoreLayout: LinearLayout? = null
    private var acceptFriendButton: TextView? = null
    private var addFriendButton: TextView? = null
    /**
     * Each task field is non-null only while its task runs: the starter method returns early when
     * it is set, and the matching callback sets it back to null as its first step.
     */
    private var blockTask: BlockFriendTask? = null
    private var cancelRequestButton: TextView? = null
    private var cancelRequestTask: CancelRequestTask? = null
    private var cancelResendLayout: LinearLayout? = null
    private var discTitlesView: TextView? = null
    private var editMenuItem: MenuItem? = null
    /**
     * Shared by acceptFriend and unblockUser, so while either task runs, pressing the other button
     * does nothing.
     */
    private var friendActionTask: ApproveFriendTask? = null
    private var friendRequestSentView: TextView? = null
    private var fullNameView: TextView? = null
    private var ignoreButton: TextView? = null
    private var ignoreTask: IgnoreRequestTask? = null
    private var listsButton: TextView? = null
    private var loadingProgress: ProgressBar? = null
    private var moviesView: TextView? = null
    /**
     * Taken from the GO_TO_CREATE_USER_IMMEDIATELY argument and consumed in onResume, which clears
     * it and sets ownProfileHandled, so the edit screen opens once and from then on loadProfile
     * asks for the session's current username.
     */
    private var openCreateUserImmediately = false
    private var ownProfileHandled = false
    private var profileLoadTask: ProfileLoadTask? = null
    private var resendRequestButton: TextView? = null
    private var resendRequestTask: ResendRequestTask? = null
    /**
     * Sent as the AVATAR_IMAGE_URL and FULL_NAME extras when onResume opens the edit screen.
     */
    private var savedAvatarUrl = ""
    private var savedFullName = ""
    private var summaryContainer: LinearLayout? = null
    private var tvSeriesView: TextView? = null
    private var unblockButton: TextView? = null
    private var unfriendButton: TextView? = null
    private var unfriendTask: CancelFriendshipTask? = null
    /**
     * Passed with username to ProfileLoadTask; null when the USER_ID argument is absent.
     */
    private var userId: String? = null
    private var userIsBlockedView: TextView? = null
    private var userIsFriendView: TextView? = null
    private var userNameView: TextView? = null
    /**
     * Result of the last load, replaced on every onProfileLoaded even when null; the task starters
     * read its source photoUrl, addFriend its username, and openEditProfile its flags, name and
     * avatarUrl.
     */
    private var userProfileData: UserProfile? = null
    private var userRequestedFriendshipView: TextView? = null
    /**
     * Starts from the USER_NAME argument, is overwritten with profile.username after each
     * successful load, and with AppSession.currentUsername() in loadProfile once ownProfileHandled
     * is set; openConnectedLists sends its current value.
     */
    private var username: String? = null

    /**
     * The constant names, read through .name, are the argument keys readArguments looks up, so
     * callers must put values under exactly these strings.
     */
    enum class UserArgument {
        USER_NAME,
        USER_ID,
        GO_TO_CREATE_USER_IMMEDIATELY
    }

    /**
     * Reached only from the positive button of confirmUnfriend. Like the other task starters it
     * hides the summary behind the progress bar and runs the task on the thread pool executor, so
     * it may run in parallel with other tasks; onFriendshipCancelled restores the views or
     * reloads.
     */
    private fun unfriendUser() {
        if (this.unfriendTask == null) {
            this.loadingProgress?.visibility = View.VISIBLE
            this.summaryContainer?.visibility = View.GONE
            // The task gets the loaded profile's source photoUrl, falling back to an empty string
            // when no profile or source is present, plus a weak reference back to this fragment as
            // its listener.
            this.unfriendTask =
                CancelFriendshipTask(
                    this.userProfileData?.source

                        ?.photoUrl ?: "", WeakReference(this)
                )
            this.unfriendTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Success does not reload the profile; onRequestResent only restores the summary and shows a
     * confirmation dialog.
     */
    private fun resendRequest() {
        if (this.resendRequestTask == null) {
            this.loadingProgress?.visibility = View.VISIBLE
            this.summaryContainer?.visibility = View.GONE
            this.resendRequestTask =
                ResendRequestTask(
                    this.userProfileData?.source

                        ?.photoUrl ?: "", WeakReference(this)
                )
            this.resendRequestTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Bound to the cancel button inside cancelResendLayout, which onProfileLoaded shows only in
     * the isHidden state; the result arrives in onRequestCancelled.
     */
    private fun cancelRequest() {
        if (this.cancelRequestTask == null) {
            this.loadingProgress?.visibility = View.VISIBLE
            this.summaryContainer?.visibility = View.GONE
            this.cancelRequestTask =
                CancelRequestTask(
                    this.userProfileData?.source

                        ?.photoUrl ?: "", WeakReference(this)
                )
            this.cancelRequestTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Bound to the accept button in acceptBlockIgnoreLayout, which is shown only in the isListed
     * state; the result arrives in onApproved.
     */
    private fun acceptFriend() {
        if (this.friendActionTask == null) {
            this.loadingProgress?.visibility = View.VISIBLE
            this.summaryContainer?.visibility = View.GONE
            this.friendActionTask =
                ApproveFriendTask(
                    this.userProfileData?.source

                        ?.photoUrl ?: "", WeakReference(this)
                )
            this.friendActionTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * The result arrives in onRequestIgnored, which reloads the profile on success.
     */
    private fun ignoreUser() {
        if (this.ignoreTask == null) {
            this.loadingProgress?.visibility = View.VISIBLE
            this.summaryContainer?.visibility = View.GONE
            this.ignoreTask =
                IgnoreRequestTask(
                    this.userProfileData?.source

                        ?.photoUrl ?: "", WeakReference(this)
                )
            this.ignoreTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    override fun getArgumentsBundle(): Bundle? = this.screenArguments

    override fun getScreen(): NavigationHelper.Screen? = NavigationHelper.Screen.USER_PROFILE

    override fun getTitleResId(): Int = R.string.profile

    /**
     * setHasOptionsMenu makes the system call onPrepareOptionsMenu, which builds the edit item.
     * The arguments are read here, before onCreateView starts the first load that needs them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        readArguments()
    }

    /**
     * bindViews must run before loadProfile, because loadProfile and its callback update the bound
     * progress bar and summary. Every new view hierarchy, including one rebuilt on return to this
     * screen, starts a fresh load unless one is already running.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.user_profile_fragment, container, false)
        bindViews(view)
        loadProfile()
        return view
    }

    /**
     * Passes the avatar view to CoverImages.recycleImage before the hierarchy goes away, matching
     * the call onProfileLoaded makes before it sets a new bitmap.
     */
    override fun onDestroyView() {
        CoverImages.recycleImage(this.avatarView)
        super.onDestroyView()
    }

    /**
     * Registers for FriendsManager callbacks each time the screen becomes active; onPause
     * unregisters.
     */
    override fun onResume() {
        super.onResume()
        (activity as? MainBaseActivity)?.showToolbarWithLayout()
        FriendsManager.getInstance().addListener(this)
        // On first creation this runs after onCreateView has already started the load, so that
        // first load still uses the argument username, and setting ownProfileHandled switches
        // later loads to the session user. Example: arguments with the flag true open EDIT_PROFILE
        // on the first resume; on the next resume the flag is false and ownProfileHandled is true,
        // so nothing opens.
        if (this.openCreateUserImmediately && !this.ownProfileHandled) {
            this.openCreateUserImmediately = false
            this.ownProfileHandled = true
            val args = Bundle()
            args.putString("AVATAR_IMAGE_URL", this.savedAvatarUrl)
            args.putString("FULL_NAME", this.savedFullName)
            (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.EDIT_PROFILE, args)
        }
    }

    /**
     * Dismisses any wait dialog left by onFriendActionStarted and unregisters, so FriendsManager
     * results that arrive while paused do not reach this fragment.
     */
    override fun onPause() {
        super.onPause()
        (activity as? MainBaseActivity)?.dismissProgressDialog()
        FriendsManager.getInstance().removeListener(this)
    }

    /**
     * Rebuilds the menu from scratch on every call and always hides the edit item. Only
     * onProfileLoaded shows it, so preparing the menu again hides it until the next load; if the
     * load finishes before this first runs, editMenuItem is still null and that show is skipped.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.clear()
        this.editMenuItem = menu.add(0, R.id.menu_item, 0, "")
        val layout = createActionView()
        this.editMenuItem?.setActionView(layout)
        this.editMenuItem?.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS)
        this.editMenuItem?.expandActionView()
        this.editMenuItem?.isVisible = false
    }

    /**
     * With no arguments bundle every lookup yields null, so username and userId stay null and the
     * flag falls back to false.
     */
    private fun readArguments() {
        username = arguments?.getString(UserArgument.USER_NAME.name,null)
        userId = arguments?.getString(UserArgument.USER_ID.name,null)
        openCreateUserImmediately = arguments?.getBoolean(UserArgument.GO_TO_CREATE_USER_IMMEDIATELY.name,false) ?: false
    }

    /**
     * A call while profileLoadTask is set is ignored, and the running load's onProfileLoaded hides
     * the progress bar instead. The avatar size is read from dimens in pixels and truncated to an
     * Int before it goes to the task.
     */
    private fun loadProfile() {
        if (this.profileLoadTask == null) {
            this.loadingProgress?.visibility = View.VISIBLE
            this.summaryContainer?.visibility = View.GONE
            // After the edit-profile screen was opened on start, load the session's own user
            if (this.ownProfileHandled) {
                username = AppSession.currentUsername()
            }
            val dps = resources.getDimension(R.dimen.profile_avatar_size).toInt()
            profileLoadTask = ProfileLoadTask(username, userId, dps, WeakReference(this))
            profileLoadTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Builds a horizontal layout holding a centered label followed by a spacer, and stores the
     * layout and label in fields so onProfileLoaded can set the text, color and enabled state.
     * Because onPrepareOptionsMenu calls it each time, the fields always refer to the most recent
     * menu's views.
     */
    private fun createActionView(): LinearLayout {
        this.actionLayout = LinearLayout(context)
        this.actionLayout!!.orientation = LinearLayout.HORIZONTAL
        this.actionLayout!!.layoutParams =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        // The click goes through openEditProfile, which acts only on isLocked or isDirty profiles.
        this.actionLayout!!.setOnClickListener { openEditProfile() }
        this.actionText = TextView(context)
        this.actionText!!.gravity = Gravity.CENTER
        this.actionText!!.layoutParams =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        // The spacer's width is the collection_item_content_margin dimension in pixels, which
        // leaves a gap after the label.
        val space = Space(context)
        space.layoutParams = LinearLayout.LayoutParams(resources.getDimension(R.dimen.collection_item_content_margin)
            .toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
        this.actionLayout!!.addView(this.actionText)
        this.actionLayout!!.addView(space)
        return this.actionLayout!!
    }

    private fun openEditProfile() {
        // With no profile loaded yet, or one with neither isLocked nor isDirty, the click does
        // nothing. A null name or avatar URL is sent as an empty string.
        if (this.userProfileData?.isLocked == true || this.userProfileData?.isDirty == true) {
            // Uses the same extra keys as onResume, so the edit screen receives both entry paths
            // alike.
            val args = Bundle()
            args.putString("AVATAR_IMAGE_URL", this.userProfileData?.avatarUrl ?: "")
            args.putString("FULL_NAME", this.userProfileData?.name ?: "")
            (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.EDIT_PROFILE, args)
        }
    }

    /**
     * Looks up each view and sets its starting visibility: every status label and action group
     * starts hidden, while the buttons inside the two grouped layouts are made visible so that
     * showing a group alone reveals them. The !! calls throw if the inflated layout lacks any of
     * these ids.
     */
    private fun bindViews(view: View) {
        this.avatarView = view.findViewById(R.id.avatar) as ImageView?
        this.fullNameView = view.findViewById(R.id.fullname) as TextView?
        this.userNameView = view.findViewById(R.id.username) as TextView?
        this.discTitlesView = view.findViewById(R.id.disc_titles_value) as TextView?
        this.tvSeriesView = view.findViewById(R.id.tv_series_value) as TextView?
        this.moviesView = view.findViewById(R.id.movies_value) as TextView?
        this.userIsFriendView = view.findViewById(R.id.user_is_your_friend) as TextView?
        this.userIsFriendView!!.visibility = View.GONE
        this.addFriendButton = view.findViewById(R.id.add_friend_button) as TextView?
        this.addFriendButton!!.visibility = View.GONE
        this.addFriendButton!!.setOnClickListener { addFriend() }
        this.unfriendButton = view.findViewById(R.id.unfriend_button) as TextView?
        this.unfriendButton!!.visibility = View.GONE
        this.unfriendButton!!.setOnClickListener { confirmUnfriend() }
        this.userIsBlockedView = view.findViewById(R.id.user_is_blocked) as TextView?
        this.userIsBlockedView!!.visibility = View.GONE
        this.unblockButton = view.findViewById(R.id.unblock_button) as TextView?
        this.unblockButton!!.visibility = View.GONE
        this.unblockButton!!.setOnClickListener { unblockUser() }
        this.friendRequestSentView = view.findViewById(R.id.friend_request_was_sent) as TextView?
        this.friendRequestSentView!!.visibility = View.GONE
        // cancelResendLayout holds the cancel and resend buttons, and acceptBlockIgnoreLayout
        // holds accept, block and ignore; onProfileLoaded toggles only these parent layouts.
        this.cancelResendLayout =
            view.findViewById(R.id.cancel_resend_request_buttons) as LinearLayout?
        this.cancelResendLayout!!.visibility = View.GONE
        this.cancelRequestButton = view.findViewById(R.id.cancel_friend_request_button) as TextView?
        this.cancelRequestButton!!.visibility = View.VISIBLE
        this.cancelRequestButton!!.setOnClickListener { cancelRequest() }
        this.resendRequestButton =
            view.findViewById(R.id.resend_friend_request_button) as TextView?
        this.resendRequestButton!!.visibility = View.VISIBLE
        this.resendRequestButton!!.setOnClickListener { resendRequest() }
        this.userRequestedFriendshipView =
            view.findViewById(R.id.user_requested_friendship) as TextView?
        this.userRequestedFriendshipView!!.visibility = View.GONE
        this.acceptBlockIgnoreLayout =
            view.findViewById(R.id.accept_block_ignore_request_buttons) as LinearLayout?
        this.acceptBlockIgnoreLayout!!.visibility = View.GONE
        this.acceptFriendButton = view.findViewById(R.id.accept_friendship_button) as TextView?
        this.acceptFriendButton!!.visibility = View.VISIBLE
        this.acceptFriendButton!!.setOnClickListener { acceptFriend() }
        this.blockButton = view.findViewById(R.id.block_button) as TextView?
        this.blockButton!!.visibility = View.VISIBLE
        this.blockButton!!.setOnClickListener { blockUser() }
        this.ignoreButton = view.findViewById(R.id.ignore_button) as TextView?
        this.ignoreButton!!.visibility = View.VISIBLE
        this.ignoreButton!!.setOnClickListener { ignoreUser() }
        this.loadingProgress =
            view.findViewById(R.id.loading_placeholder_progress) as ProgressBar?
        this.loadingProgress!!.visibility = View.GONE
        // summaryContainer keeps its layout visibility here; loadProfile hides it when the load
        // starts and onProfileLoaded shows it again.
        this.summaryContainer =
            view.findViewById(R.id.user_summary_container) as LinearLayout?
        this.listsButton = view.findViewById(R.id.lists_button) as TextView?
        this.listsButton!!.visibility = View.GONE
        this.listsButton!!.setOnClickListener { openConnectedLists() }
    }

    /**
     * Opens the connected lists screen in UserLists mode for the current username. Before
     * navigating it sets limit and index on ItemDatabase.collectionSettings to 0 and clears its
     * added and removed id collections; when collectionSettings is null each of these steps is
     * skipped.
     */
    private fun openConnectedLists() {
        val args = Bundle()
        args.putSerializable(ConnectedListsFragment.ArgumentKey.Mode.name, ConnectedListsFragment.ListMode.UserLists)
        args.putString(ConnectedListsFragment.ArgumentKey.Username.name, this.username)
        val database = ItemDatabase
        database.collectionSettings?.limit = 0
        database.collectionSettings?.index = 0
        database.collectionSettings?.addedIds?.clear()
        database.collectionSettings?.removedIds?.clear()
        (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.CONNECTED_LISTS, args)
    }

    /**
     * Stores the result and clears profileLoadTask before the availability check, so a later
     * loadProfile can start even when this result is dropped because the screen is unavailable or
     * has no MainBaseActivity. A non-empty errorMessage goes to showErrorMessage; an empty message
     * with a null profile leaves every field as it was.
     */
    override fun onProfileLoaded(errorMessage: String?, profile: UserProfile?) {
        this.userProfileData = profile
        this.profileLoadTask = null
        if (!isUnavailable) {
            val activity = activity as? MainBaseActivity
            if (activity != null) {
                this.loadingProgress?.visibility = View.GONE
                this.summaryContainer?.visibility = View.VISIBLE
                this.listsButton?.visibility = View.VISIBLE
                // The flag branches are tried in order and the first true one wins: isDirty,
                // isLocked, isVerified or isAdmin, isListed, isFavorite, isHidden, otherwise the
                // default. Example: a profile with both isDirty and isFavorite true shows the
                // create-account state with no friend buttons.
                if (TextUtils.isEmpty(errorMessage)) {
                    if (profile != null) {
                        // In the isDirty state the edit item reads create_account, the two name
                        // lines show fixed placeholder strings instead of profile data, and every
                        // friendship view is hidden.
                        if (profile.isDirty) {
                            this.editMenuItem?.isVisible = true
                            this.actionLayout?.isEnabled = true
                            this.actionText?.setText(R.string.create_account)
                            this.actionText?.setTextColor(
                                ThemeUtils.getThemeColor(
                                    activity,
                                    R.attr.text_1Color
                                )
                            )
                            this.userNameView?.text = getString(R.string.no_user_account)
                            this.userNameView?.visibility = View.VISIBLE
                            this.fullNameView?.text = getString(R.string.anonymous)
                            this.fullNameView?.visibility = View.VISIBLE
                            this.userIsFriendView?.visibility = View.GONE
                            this.addFriendButton?.visibility = View.GONE
                            this.unfriendButton?.visibility = View.GONE
                            this.userIsBlockedView?.visibility = View.GONE
                            this.unblockButton?.visibility = View.GONE
                            this.friendRequestSentView?.visibility = View.GONE
                            this.cancelResendLayout?.visibility = View.GONE
                            this.userRequestedFriendshipView?.visibility = View.GONE
                            this.acceptBlockIgnoreLayout?.visibility = View.GONE
                        } else if (profile.isLocked) {
                            this.editMenuItem?.isVisible = true
                            this.actionLayout?.isEnabled = true
                            this.actionText?.setText(R.string.edit)
                            this.actionText?.setTextColor(
                                ThemeUtils.getThemeColor(
                                    activity,
                                    R.attr.text_1Color
                                )
                            )
                            // When isSynced is true the username line is hidden, otherwise it
                            // shows profile.username; every later branch repeats this rule.
                            if (profile.isSynced) {
                                this.userNameView?.visibility = View.GONE
                            } else {
                                this.userNameView?.text = profile.username
                                this.userNameView?.visibility = View.VISIBLE
                            }
                            // TextUtils.isEmpty is true for both null and an empty name, and
                            // either hides the full-name line instead of leaving a blank one.
                            if (TextUtils.isEmpty(profile.name)) {
                                this.fullNameView?.visibility = View.GONE
                            } else {
                                this.fullNameView?.text = profile.name
                                this.fullNameView?.visibility = View.VISIBLE
                            }
                            this.userIsFriendView?.visibility = View.GONE
                            this.addFriendButton?.visibility = View.GONE
                            this.unfriendButton?.visibility = View.GONE
                            this.userIsBlockedView?.visibility = View.GONE
                            this.unblockButton?.visibility = View.GONE
                            this.friendRequestSentView?.visibility = View.GONE
                            this.cancelResendLayout?.visibility = View.GONE
                            this.userRequestedFriendshipView?.visibility = View.GONE
                            this.acceptBlockIgnoreLayout?.visibility = View.GONE
                        } else if (profile.isVerified || profile.isAdmin) {
                            this.editMenuItem?.isVisible = false
                           if(profile.isSynced) {
                               userNameView?.visibility = View.GONE
                           }else{
                               userNameView?.text = profile.username
                               userNameView?.visibility = View.VISIBLE
                           }
                            if (TextUtils.isEmpty(profile.name)) {
                                this.fullNameView?.visibility = View.GONE
                            } else {
                                this.fullNameView?.text = profile.name
                                this.fullNameView?.visibility = View.VISIBLE
                            }
                            this.userIsFriendView?.visibility = View.GONE
                            this.addFriendButton?.visibility = View.GONE
                            this.unfriendButton?.visibility = View.GONE
                            this.userIsBlockedView?.visibility = View.VISIBLE
                            this.unblockButton?.visibility = View.VISIBLE
                            this.friendRequestSentView?.visibility = View.GONE
                            this.cancelResendLayout?.visibility = View.GONE
                            this.userRequestedFriendshipView?.visibility = View.GONE
                            this.acceptBlockIgnoreLayout?.visibility = View.GONE
                        } else if (profile.isListed) {
                            this.editMenuItem?.isVisible = false
                            if (profile.isSynced) {
                                this.userNameView?.visibility = View.GONE
                            } else {
                                this.userNameView?.text = profile.username
                                this.userNameView?.visibility = View.VISIBLE
                            }
                            if (TextUtils.isEmpty(profile.name)) {
                                this.fullNameView?.visibility = View.GONE
                            } else {
                                this.fullNameView?.text = profile.name
                                this.fullNameView?.visibility = View.VISIBLE
                            }
                            this.userIsFriendView?.visibility = View.GONE
                            this.addFriendButton?.visibility = View.GONE
                            this.unfriendButton?.visibility = View.GONE
                            this.userIsBlockedView?.visibility = View.GONE
                            this.unblockButton?.visibility = View.GONE
                            this.friendRequestSentView?.visibility = View.GONE
                            this.cancelResendLayout?.visibility = View.GONE
                            this.userRequestedFriendshipView?.visibility = View.VISIBLE
                            this.acceptBlockIgnoreLayout?.visibility = View.VISIBLE
                        } else if (profile.isFavorite) {
                            this.editMenuItem?.isVisible = false
                            if (profile.isSynced) {
                                this.userNameView?.visibility = View.GONE
                            } else {
                                this.userNameView?.text = profile.username
                                this.userNameView?.visibility = View.VISIBLE
                            }
                            if (TextUtils.isEmpty(profile.name)) {
                                this.fullNameView?.visibility = View.GONE
                            } else {
                                this.fullNameView?.text = profile.name
                                this.fullNameView?.visibility = View.VISIBLE
                            }
                            this.userIsFriendView?.visibility = View.VISIBLE
                            this.addFriendButton?.visibility = View.GONE
                            this.unfriendButton?.visibility = View.VISIBLE
                            this.userIsBlockedView?.visibility = View.GONE
                            this.unblockButton?.visibility = View.GONE
                            this.friendRequestSentView?.visibility = View.GONE
                            this.cancelResendLayout?.visibility = View.GONE
                            this.userRequestedFriendshipView?.visibility = View.GONE
                            this.acceptBlockIgnoreLayout?.visibility = View.GONE
                        } else if (profile.isHidden) {
                            this.editMenuItem?.isVisible = false
                            if (profile.isSynced) {
                                this.userNameView?.visibility = View.GONE
                            } else {
                                this.userNameView?.text = profile.username
                                this.userNameView?.visibility = View.VISIBLE
                            }
                            this.userIsFriendView?.visibility = View.GONE
                            this.addFriendButton?.visibility = View.GONE
                            this.unfriendButton?.visibility = View.GONE
                            this.userIsBlockedView?.visibility = View.GONE
                            this.unblockButton?.visibility = View.GONE
                            this.friendRequestSentView?.visibility = View.VISIBLE
                            this.cancelResendLayout?.visibility = View.VISIBLE
                            this.userRequestedFriendshipView?.visibility = View.GONE
                            this.acceptBlockIgnoreLayout?.visibility = View.GONE
                        } else {
                            this.editMenuItem?.isVisible = false
                            if (profile.isSynced) {
                                this.userNameView?.visibility = View.GONE
                            } else {
                                this.userNameView?.text = profile.username
                                this.userNameView?.visibility = View.VISIBLE
                            }
                            this.userIsFriendView?.visibility = View.GONE
                            this.addFriendButton?.visibility = View.VISIBLE
                            this.unfriendButton?.visibility = View.GONE
                            this.userIsBlockedView?.visibility = View.GONE
                            this.unblockButton?.visibility = View.GONE
                            this.friendRequestSentView?.visibility = View.GONE
                            this.cancelResendLayout?.visibility = View.GONE
                            this.userRequestedFriendshipView?.visibility = View.GONE
                            this.acceptBlockIgnoreLayout?.visibility = View.GONE
                        }
                        // The old image is passed to recycleImage before the new bitmap is set,
                        // and the profile's reference is then cleared so userProfileData no longer
                        // holds the bitmap.
                        if (profile.avatar != null) {
                            CoverImages.recycleImage(this.avatarView)
                            this.avatarView?.setImageBitmap(profile.avatar)
                            profile.avatar = null
                        }
                        // A null count is shown as a dash. Example: score 12, version null and
                        // sortOrder 3 give the texts 12, - and 3 in the disc titles, TV series and
                        // movies fields.
                        val scoreString = if (profile.score == null) "-" else profile.score.toString()
                        val versionString = if (profile.version == null) "-" else profile.version.toString()
                        val orderString = if (profile.sortOrder == null) "-" else profile.sortOrder.toString()
                        this.discTitlesView?.text = scoreString
                        this.tvSeriesView?.text = versionString
                        this.moviesView?.text = orderString
                        // Later loads and openConnectedLists use this loaded username, unless
                        // ownProfileHandled makes loadProfile replace it with the session user.
                        username = profile.username
                        return
                    }
                    return
                }
                // Reached only with a non-empty errorMessage; the profile fields keep their
                // previous contents.
                activity.showErrorMessage(errorMessage)
            }
        }
    }

    /**
     * Back and the no button both dismiss the dialog without any action; only the positive button
     * calls unfriendUser.
     */
    private fun confirmUnfriend() {
        AlertDialog.Builder(activity)
            .setMessage(getString(R.string.are_you_sure))
            .setCancelable(true)
            .setNegativeButton(getString(R.string.no), null)
            .setPositiveButton(getString(R.string.unfriend)) { _, _ -> unfriendUser() }
            .create().show()
    }

    /**
     * Runs an ApproveFriendTask, the same task type that acceptFriend uses, and reports through
     * onApproved; it shares the friendActionTask guard with acceptFriend.
     */
    private fun unblockUser() {
        if (this.friendActionTask == null) {
            this.loadingProgress?.visibility = View.VISIBLE
            this.summaryContainer?.visibility = View.GONE
            this.friendActionTask =
                ApproveFriendTask(
                    this.userProfileData?.source

                        ?.photoUrl ?: "", WeakReference(this)
                )
            this.friendActionTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Hands the username to FriendsManager in a one-element list, holding an empty string when no
     * profile is loaded, without starting a local task or showing the progress bar. This screen
     * reacts to FriendsManager only through the listener callbacks at the end of the class.
     */
    private fun addFriend() {
        FriendsManager.getInstance().addFriend(listOf(this.userProfileData?.username ?: ""))
    }

    /**
     * The result arrives in onBlocked, which reloads the profile on success.
     */
    private fun blockUser() {
        if (this.blockTask == null) {
            this.loadingProgress?.visibility = View.VISIBLE
            this.summaryContainer?.visibility = View.GONE
            this.blockTask =
                BlockFriendTask(
                    this.userProfileData?.source

                        ?.photoUrl ?: "", WeakReference(this)
                )
            this.blockTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Clears the guard field before the availability check, so accept and unblock can start again
     * even if this result is dropped. On error the summary is restored and the message shown; on
     * success loadProfile runs and the progress bar stays up until onProfileLoaded. onBlocked,
     * onRequestIgnored, onRequestCancelled and onFriendshipCancelled follow the same steps for
     * their own task fields.
     */
    override fun onApproved(errorMessage: String?) {
        this.friendActionTask = null
        if (!isUnavailable) {
            val activity = activity as? MainBaseActivity
            if (activity != null) {
                if (!TextUtils.isEmpty(errorMessage)) {
                    this.loadingProgress?.visibility = View.GONE
                    this.summaryContainer?.visibility = View.VISIBLE
                    activity.showErrorMessage(errorMessage)
                    return
                }
                loadProfile()
            }
        }
    }

    override fun onBlocked(errorMessage: String?) {
        this.blockTask = null
        if (!isUnavailable) {
            val activity = activity as? MainBaseActivity
            if (activity != null) {
                if (!TextUtils.isEmpty(errorMessage)) {
                    this.loadingProgress?.visibility = View.GONE
                    this.summaryContainer?.visibility = View.VISIBLE
                    activity.showErrorMessage(errorMessage)
                    return
                }
                // If a profile load is already running, loadProfile does nothing and that load's
                // onProfileLoaded ends the progress display.
                loadProfile()
            }
        }
    }

    /**
     * Unlike the other task callbacks it always hides the progress bar itself and never reloads
     * the profile; success shows a confirmation dialog instead.
     */
    override fun onRequestResent(errorMessage: String?) {
        this.resendRequestTask = null
        if (!isUnavailable) {
            val activity = activity as? MainBaseActivity
            if (activity != null) {
                this.loadingProgress?.visibility = View.GONE
                this.summaryContainer?.visibility = View.VISIBLE
                if (TextUtils.isEmpty(errorMessage)) {
                    activity.showOkDialog(getString(R.string.dialog_message_friend_request_was_sent))
                } else {
                    activity.showErrorMessage(errorMessage)
                }
            }
        }
    }

    override fun onRequestIgnored(errorMessage: String?) {
        this.ignoreTask = null
        if (!isUnavailable) {
            val activity = activity as? MainBaseActivity
            if (activity != null) {
                if (!TextUtils.isEmpty(errorMessage)) {
                    this.loadingProgress?.visibility = View.GONE
                    this.summaryContainer?.visibility = View.VISIBLE
                    activity.showErrorMessage(errorMessage)
                    return
                }
                loadProfile()
            }
        }
    }

    /**
     * The cleared field lets the cancel button start a new task; on success the reloaded profile
     * decides which state is shown.
     */
    override fun onRequestCancelled(errorMessage: String?) {
        this.cancelRequestTask = null
        if (!isUnavailable) {
            val activity = activity as? MainBaseActivity
            if (activity != null) {
                if (!TextUtils.isEmpty(errorMessage)) {
                    this.loadingProgress?.visibility = View.GONE
                    this.summaryContainer?.visibility = View.VISIBLE
                    activity.showErrorMessage(errorMessage)
                    return
                }
                loadProfile()
            }
        }
    }

    /**
     * On success the screen is not changed here; the reload's flags decide the new state.
     */
    override fun onFriendshipCancelled(errorMessage: String?) {
        this.unfriendTask = null
        if (!isUnavailable) {
            val activity = activity as? MainBaseActivity
            if (activity != null) {
                if (!TextUtils.isEmpty(errorMessage)) {
                    this.loadingProgress?.visibility = View.GONE
                    this.summaryContainer?.visibility = View.VISIBLE
                    activity.showErrorMessage(errorMessage)
                    return
                }
                loadProfile()
            }
        }
    }

    /**
     * Closes the wait dialog, confirms with the same message as onRequestResent, and reloads.
     * usernameOrEmail is not checked, so a sent request reported for any user reloads this
     * profile.
     */
    override fun onFriendRequestSent(usernameOrEmail: String) {
        if (!isUnavailable) {
            (activity as? MainBaseActivity)?.dismissProgressDialog()
            (activity as? MainBaseActivity)?.showOkDialog(getString(R.string.dialog_message_friend_request_was_sent))
            loadProfile()
        }
    }

    /**
     * Shows a wait dialog that onFriendRequestSent, onFriendActionError or onPause dismisses.
     */
    override fun onFriendActionStarted(usernameOrEmail: String) {
        if (!isUnavailable) {
            (activity as? MainBaseActivity)?.showWaitDialog()
        }
    }

    /**
     * Closes the wait dialog and shows errorString; unlike onFriendRequestSent it does not reload
     * the profile.
     */
    override fun onFriendActionError(usernameOrEmail: String, errorString: String) {
        if (!isUnavailable) {
            (activity as? MainBaseActivity)?.dismissProgressDialog()
            (activity as? MainBaseActivity)?.showErrorMessage(errorString)
        }
    }
}
