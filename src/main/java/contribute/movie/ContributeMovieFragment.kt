/*
 * Lets the user check a movie's original title and IMDb id, confirm they are correct, and submit
 * the movie. Both text watchers write edits into the Movie read from the fragment arguments, and
 * each edit, like toggling the checkbox, re-runs isValid to enable or disable the done menu item.
 * Tapping done starts a sync request tagged with the contribute action, and onSyncFinished starts
 * the upload only for that request. When the IMDb id search screen returns, onResume copies its
 * pending result into the movie. The dialog-shown flag and the scroll position are kept across
 * recreation through the instance state.
 */
package contribute.movie

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Paint
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import app.api.SyncManager
import app.collection4.MovieUploadTask
import app.movies.Movie
import app.ui.NavigationHelper
import app.ui.ScreenFragment
import app.ui.Selectable
import app.ui.ThemeUtils
import app.util.HelpUrls
import app.util.LocalizedStrings
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymovies4forandroidfree.R
import kotlin.text.Regex as RegexReplacer
import java.lang.ref.WeakReference
import settings.AppSettings
import imdb.ImdbIdSearchFragment

class ContributeMovieFragment : ScreenFragment(), SyncManager.SyncListener, Selectable {

  private var savedBundle: Bundle? = null

  override fun getResultBundle(): Bundle? = savedBundle

  enum class CollectionAction {
    CONTRIBUTE_MOVIE
  }

  enum class Argument {
    Movie
  }

  private var scrollContainer: ScrollView? = null
  /**
   * Captured in onPause, reapplied in onResume and written to the instance state, so the form
   * reopens at the same scroll offset.
   */
  private var scrollPosition = 0
  private var imdbEditText: EditText? = null
  private var originalTitleEditText: EditText? = null
  private var doneMenuItem: MenuItem? = null
  private var correctConfirmCheckBox: CheckBox? = null
  private var movie: Movie? = null
  /**
   * Restored in onCreate from the saved state, so the warning dialog appears once even if the
   * fragment is recreated.
   */
  private var descriptionDialogShown = false

  private fun bindViews(root: View) {
    scrollContainer = root.findViewById(R.id.scroll_container) as ScrollView?
    correctConfirmCheckBox = root.findViewById(R.id.correct_confirm) as CheckBox?

    val guidelinesView = root.findViewById(R.id.contribution_guidelines) as TextView?
    if (guidelinesView != null) {
      guidelinesView.text = getString(R.string.contribution_guidelines)
      guidelinesView.paintFlags = guidelinesView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
      guidelinesView.setOnClickListener {
        val bundle = Bundle()
        // The guide URL depends on both the localized locale name and the session language code,
        // and is opened in the SHOW_URL screen.
        bundle.putString("URL_TO_SHOW", HelpUrls.instance.getMovieContributionGuideUrl(LocalizedStrings.instance.localizedLocaleName, AppSettings.instance.session.language.code))
        // if in webview - allow it to navigate back in history
        bundle.putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", true)
        (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.SHOW_URL, bundle)
      }
    }

    originalTitleEditText = root.findViewById(R.id.et_originalTitle) as EditText
    originalTitleEditText?.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(s: Editable) {
        // A cleared field stores null rather than an empty string.
        if (s.isEmpty()) {
          movie?.originalTitle2 = null
        } else {
          movie?.originalTitle2 = s.toString()
        }
        updateDoneMenu(isValid())
      }
    })

    root.findViewById<ImageView>(R.id.search_IMDB).setOnClickListener { requestImdbId() }

    imdbEditText = root.findViewById(R.id.et_IMDB) as EditText
    imdbEditText?.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(s: Editable) {
        // A cleared field stores an empty id, which never matches the IMDb format, so the done
        // item becomes disabled.
        if (s.isEmpty()) {
          movie?.remoteIds?.put("IMDB", "")
        } else {
          movie?.remoteIds?.put("IMDB", s.toString())
        }
        updateDoneMenu(isValid())
      }
    })

    // This is the same view as correctConfirmCheckBox, and toggling it re-evaluates the form like
    // the text watchers do.
    val check = root.findViewById(R.id.correct_confirm) as CheckBox
    check.setOnCheckedChangeListener { _, _ -> updateDoneMenu(isValid()) }
  }

  private fun sendContributeEvent() {
    if (movie != null) {
      val event = SyncManager.SyncRequest(SyncManager.SyncTrigger.CHANGING_COLLECTION)
      // The action name is carried as the item id so that onSyncFinished can recognize this
      // request and start the upload.
      event.itemId = CollectionAction.CONTRIBUTE_MOVIE.name
      SyncManager.startSync(event)
    }
  }

  private fun readMovieArgument() {
    // The safe cast leaves movie null when the argument is missing or of another type; every later
    // movie?. call then does nothing.
    movie = arguments?.getSerializable(Argument.Movie.name) as? Movie
  }

  private fun showDescriptionDialog() {
    if (descriptionDialogShown) return

    val builder = AlertDialog.Builder(activity)
    builder.setTitle(R.string.contribute_movie)
    builder.setMessage(R.string.contribute_movie_warning)
    // Not cancelable, so only the OK button closes the dialog.
    builder.setCancelable(false)
    builder.setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
    val alert = builder.create()
    alert.show()
    descriptionDialogShown = true
  }

  private fun requestImdbId() {
    val bundle = Bundle()
    // The mode asks the search screen for a movie IMDb id; its result is read back in
    // applyImdbIdFromActivity when this fragment resumes.
    bundle.putSerializable(ImdbIdSearchFragment.ArgumentKey.Mode.name, ImdbIdSearchFragment.Mode.GETTING_MOVIE_IMDB_ID)
    bundle.putInt(ImdbIdSearchFragment.ArgumentKey.Title.name, R.string.contribute_to_service)
    (activity as? MainBaseActivity)?.openFragmentWithArgs(NavigationHelper.Screen.GET_IMDB_ID, bundle)
  }

  private fun applyImdbIdFromActivity() {
    // check arguments after returning from this activity
    val activity = activity as? MainBaseActivity
    if (activity != null) {
      // Only a pending result from the IMDb id search screen is used; anything else is left alone.
      if (activity.hasPendingFragment(NavigationHelper.Screen.GET_IMDB_ID)) {
        val resultId = activity.takePendingBundle()
        if (resultId != null) {
          movie?.remoteIds?.set("IMDB", resultId.getString(ImdbIdSearchFragment.ResultKey.ImdbId.name) as String)
          // Setting the text fires the IMDb watcher, which writes the same id again and refreshes
          // the done item.
          updateImdbText()
        }
      }
    }
  }

  private fun updateImdbText() {
    if (imdbEditText != null) {
      // A missing id map or key shows as an empty field.
      val imdbText = movie?.remoteIds?.get("IMDB") ?: ""
      imdbEditText!!.setText(imdbText)
    }
  }

  private fun updateViews(m: Movie) {
    updateImdbText()
    originalTitleEditText?.let {
      it.setText(m.originalTitle2)
    }
  }

  private fun isImdbIdFormat(imdbId: String): Boolean {
    // matches needs the whole string to fit: tt0111161 (seven digits) passes, tt123456 (six
    // digits) and tt012345678 (nine digits) fail.
    val regex = RegexReplacer("tt[0-9]{7,8}")
    return regex.matches(imdbId)
  }

  /**
   * With no id, get returns null and toString gives the text null, which fails the format check.
   * The checkbox must already be bound by bindViews. A null movie makes the title comparison true,
   * but the id check still fails.
   */
  private fun isValid(): Boolean {
    return isImdbIdFormat(movie?.remoteIds?.get("IMDB").toString()) &&
      correctConfirmCheckBox!!.isChecked &&
      movie?.sortTitle != ""
  }

  fun updateDoneMenu(isEnabled: Boolean) {
    // the enabled state is also shown by the color of the item's title
    if (doneMenuItem != null) {
      doneMenuItem!!.setEnabled(isEnabled)
      // The current title is reused, so only its color changes, never its text.
      val itemWithIcon = doneMenuItem!!.title.toString()
      val styledMenu = SpannableString(itemWithIcon)
      // The whole title is tinted with text_1Color when enabled and text_4Color when disabled.
      styledMenu.setSpan(ForegroundColorSpan(ThemeUtils.getThemeColor(activity, (if (isEnabled) R.attr.text_1Color else R.attr.text_4Color))),
              0, styledMenu.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
      if (doneMenuItem != null) {
        doneMenuItem!!.setTitle(styledMenu)
      }
    }
  }

  override fun getTitleResId() = R.string.contribute_movie_to_service

  public override fun getScreen(): NavigationHelper.Screen = NavigationHelper.Screen.CONTRIBUTE_MOVIE_TITLE

  override fun isSelected() = false

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Needed so that onPrepareOptionsMenu runs and builds the done item.
    setHasOptionsMenu(true)
    readMovieArgument()

    if (savedInstanceState != null) {
      // The keys must match the ones written in onSaveInstanceState.
      descriptionDialogShown = savedInstanceState.getBoolean("descriptionDialogWasShown", false)
      scrollPosition = savedInstanceState.getInt("scrollContainerPosition", 0)
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val root = inflater.inflate(R.layout.contribute_movie_item, container, false)
    bindViews(root)
    // Without a movie the fields keep their layout defaults.
    if (movie != null) {
      updateViews(movie!!)
    }
    return root
  }

  override fun onPause() {
    super.onPause()

    // Paired with addListener in onResume, so sync callbacks reach this fragment only while it is
    // resumed.
    SyncManager.removeListener(this)

    scrollPosition = scrollContainer?.scrollY ?: 0
  }

  override fun onPrepareOptionsMenu(menu: Menu) {
    super.onPrepareOptionsMenu(menu)

    if (activity == null) return
    // Clearing first keeps repeated prepare calls from adding a second done item.
    menu.clear()
    doneMenuItem = menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.contribute))
            .setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
              override fun onMenuItemClick(item: MenuItem): Boolean {
                sendContributeEvent()
                // Returning true marks the click as handled.
                return true
              }
            })
    doneMenuItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    // Sets the initial enabled state and color, since the watchers only run after an edit.
    updateDoneMenu(isValid())
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }

  override fun onResume() {
    super.onResume()
    SyncManager.addListener(this)

    // The returned IMDb id is applied before the dialog shows and the scroll is restored.
    applyImdbIdFromActivity()
    showDescriptionDialog()

    if (scrollContainer != null) {
      scrollContainer!!.scrollTo(0, scrollPosition)
    }
  }

  override fun onSaveInstanceState(outBundle: Bundle) {
    super.onSaveInstanceState(outBundle)

    outBundle.putBoolean("descriptionDialogWasShown", descriptionDialogShown)
    outBundle.putInt("scrollContainerPosition", scrollPosition)
  }

  override fun onSyncRequested(event: SyncManager.SyncRequest) {
    super.onSyncRequested(event)
    // Availability is checked both before posting and inside the runnable, because the fragment
    // can become unavailable in between.
    if (isUnavailable()) return

    // The progress dialog is shown on the UI thread whatever thread delivers the callback.
    activity?.runOnUiThread(Runnable {
      if (isUnavailable()) return@Runnable

      (activity as? MainBaseActivity)?.showProgressDialog(getString(R.string.checking_sync_state))
    })
  }

  /** Called when the sync task is finished
   */
  override fun onSyncFinished(result: SyncManager.SyncResult, params: SyncManager.SyncRequest) {
    super.onSyncFinished(result, params)
    if (isUnavailable()) return

    activity?.runOnUiThread(Runnable {
      if (isUnavailable()) return@Runnable

      // A non-empty message or a complete result closes the progress dialog. The upload starts
      // only for the contribute request, when the message is empty and the result is not complete.
      val hasError = !TextUtils.isEmpty(result.message) || result.isComplete
      if (hasError) {
        (activity as? MainBaseActivity)?.dismissProgressDialog()
      } else if (params.itemId == CollectionAction.CONTRIBUTE_MOVIE.name) {
        // The movie is marked as not private right before it is uploaded.
        movie?.isPrivate = false
        // The task holds the fragment only through a weak reference, and the thread pool executor
        // lets it run alongside other AsyncTasks instead of waiting in the serial queue.
        MovieUploadTask(WeakReference(this), movie!!).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
      } else {
        (activity as? MainBaseActivity)?.dismissProgressDialog()
      }
    })
  }
}
