/*
 * Screen for creating or editing a custom movie collection: it reads a mode and an optional
 * collection from its arguments, shows the collection's fields and writes every edit straight into
 * the one MovieCollectionItem it holds. Text inputs update the item through text watchers, while
 * country, language and description source come from dialogs. The description and the movie list
 * come from other screens, and their results are picked up in onResume. The done menu item checks
 * the title rules and starts a sync; the sync callbacks show a progress dialog and, after a
 * matching create sync, start the upload task for the collection. The scroll position and whether
 * the create warning was shown survive recreation through the saved-instance bundle.
 */
package app.moviecollection.edit

import android.app.AlertDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import app.api.SyncManager
import app.api.SyncManager.SyncListener
import app.api.SyncManager.SyncRequest
import app.api.SyncManager.SyncResult
import app.api.SyncManager.SyncTrigger
import app.collection2.MovieGroup
import app.collection4.CollectionUploadTask
import app.fragments.AddMissingDataFieldFragment
import app.fragments.AddMissingDataFieldFragment.SaveStateKey
import app.fragments.MissingDataItem
import app.itemdetails.ItemDetailsField as DetailField
import app.movies.Country
import app.movies.ContributionField
import app.movies.Language
import app.movies.ItemType
import app.movies.MetadataSource
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.subscription.SubscriptionManager
import app.ui.EditTextFragment.EditTextArguments
import app.ui.EditTextFragment.EditTextResult
import app.ui.NavigationHelper.Screen
import app.ui.ScreenFragment
import app.ui.ThemeUtils
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymovies4forandroidfree.R
import settings.AppSettings
import ui.dialogs.DialogHelper
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.UUID

class CreateMovieCollectionFragment : ScreenFragment(), SyncListener {

	/**
	 * Set once the create warning has been shown; it is kept in the saved state so the warning
	 * appears only once for this screen, even across recreation.
	 */
	private var descriptionDialogShown = false
	private var extraState: Bundle? = null
	private var scrollContainer: ScrollView? = null
	/**
	 * Vertical scroll offset captured in onPause, saved in onSaveInstanceState and reapplied in
	 * onResume.
	 */
	private var scrollPosition = 0
	private var originalTitleInput: EditText? = null
	private var countryFlagView: ImageView? = null
	private var countryNameView: TextView? = null
	private var websiteInput: EditText? = null
	private var languageFlagView: ImageView? = null
	private var languageNameView: TextView? = null
	private var titleInput: EditText? = null
	private var sortTitleInput: EditText? = null
	private val dateFormat: DateFormat = DateFormat.getDateInstance(DateFormat.LONG)
	private var descriptionView: TextView? = null
	private var descriptionSourceView: TextView? = null
	private var moviesView: TextView? = null
	private var doneMenuItem: MenuItem? = null
	/**
	 * The single item that every input writes into and that the upload task receives;
	 * readArguments sets it in onCreate before any view is bound.
	 */
	private var movieCollection: MovieCollectionItem? = null
	/**
	 * Chooses the menu label and the screen title; it stays Create when the arguments carry no
	 * mode.
	 */
	private var mode: Mode = Mode.Create

	override fun getScreen(): Screen = Screen.CREATE_MOVIE_COLLECTION
	override fun getResultBundle(): Bundle? = extraState

	/**
	 * Opens the movie picker, passing the current movies inside the genres list of a
	 * MissingDataItem, along with the item's country and language; handleAddMissingDataResult
	 * reads the same list back when the picker returns.
	 */
	private fun openAddMissingData() {
		val args = Bundle().apply {
			putSerializable(AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name, ContributionField.MOVIES)
			putString(AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name, "")
			putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name, ItemType.MOVIE_COLLECTION)
			putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name, movieCollection!!.country)
			putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemLanguage.name, movieCollection!!.language)
			putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowHelp.name, false)
			putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowDoneButton.name, true)
			val movieForGenres = MissingDataItem()
			movieForGenres.genres.addAll(movieCollection!!.childMovies)
			putSerializable(AddMissingDataFieldFragment.ArgumentKey.InitialData.name, movieForGenres)
		}
		(activity as? MainBaseActivity)?.openFragmentWithArgs(Screen.ADD_MISSING_DATA_FIELD, args)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
	}

	/**
	 * Enabling the options menu lets onPrepareOptionsMenu add the done item. Arguments are read
	 * first, and the saved flags replace the field defaults only when a saved state exists.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setHasOptionsMenu(true)
		readArguments()
		if (savedInstanceState != null) {
			descriptionDialogShown = savedInstanceState.getBoolean("descriptionDialogWasShown", false)
			scrollPosition = savedInstanceState.getInt("scrollContainerPosition", 0)
		}
	}

	/**
	 * A missing or wrongly typed argument falls back to Create mode and to a fresh collection from
	 * createNewCollection.
	 */
	private fun readArguments() {
		val modeArg = arguments?.getSerializable(ArgumentKey.Mode.name) as? Mode
		mode = modeArg ?: Mode.Create

		val data = arguments?.getSerializable(ArgumentKey.MovieCollection.name) as? MovieCollectionItem
		movieCollection = data ?: createNewCollection()
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		val view = inflater.inflate(
			R.layout.create_movie_collection,
			container,
			false
		)
		// Views are bound before bindCollection because the update methods write through the view
		// fields and do nothing while those are null.
		bindViews(view)
		movieCollection?.let { collection -> bindCollection(collection) }
		return view
	}

	private fun openTextEditor(
		tag: DetailField,
		initialText: String,
		titleResId: Int
	) {
		val args = Bundle().apply {
			putSerializable(EditTextArguments.Tag.name, tag)
			putString(EditTextArguments.InitialText.name, initialText)
			putInt(EditTextArguments.FragmentTitleStringResId.name, titleResId)
		}
		(activity as? MainBaseActivity)?.openFragmentWithArgs(Screen.EDIT_TEXT, args)
	}

	/**
	 * The dialog callback stores the chosen country on the item and refreshes the row; with no
	 * item the picker opens on Country.UNDEFINED.
	 */
	private fun pickCountry() {
		DialogHelper.showCountryParentalDropDown(
			context,
			movieCollection?.country ?: Country.UNDEFINED,
			false
		) { result ->
			movieCollection?.country = result
			updateCountryView()
		}
	}

	/**
	 * The description source is kept in the item's tagline: the dialog opens on the source parsed
	 * from it, and the chosen result's label is stored back. updateDescriptionSourceView parses
	 * the same string to show the source's name.
	 */
	private fun pickDescriptionSource() {
		DialogHelper.showDescriptionSourceDialog(
			context,
			MetadataSource.fromInternalName(movieCollection?.tagline.orEmpty())
		) { result ->
			movieCollection?.tagline = result.label
			updateDescriptionSourceView()
		}
	}

	private fun pickLanguage() {
		DialogHelper.showLanguageFilterDropDown(
			context,
			movieCollection?.language ?: Language.UNDEFINED,
			false
		) { result ->
			movieCollection?.language = result
			updateLanguageView()
		}
	}

	/**
	 * Shows the non-cancelable warning only in Create mode and only while the flag is unset;
	 * onResume calls this on every resume, so the flag is what stops it from reappearing.
	 */
	private fun showCreateWarningOnce() {
		if (mode != Mode.Create) {
			return
		}
		if (descriptionDialogShown) {
			return
		}
		AlertDialog.Builder(activity)
			.setTitle(R.string.create_movie_collection)
			.setMessage(R.string.create_moviecollection_warning)
			.setCancelable(false)
			.setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
			.create()
			.show()
		descriptionDialogShown = true
	}

	private fun updateCountryView() {
		countryFlagView?.visibility = View.VISIBLE
		countryFlagView?.setImageResource(movieCollection?.country?.flagResId ?: -1)
		countryNameView?.setText(getString(movieCollection?.country?.nameResId ?: R.string.empty_string))
		countryNameView?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
	}

	/**
	 * An empty or null tagline shows the dimmed not-required text; otherwise the parsed source's
	 * name is shown in the normal text color.
	 */
	private fun updateDescriptionSourceView() {
		if (TextUtils.isEmpty(movieCollection?.tagline)) {
			descriptionSourceView?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_3Color))
			descriptionSourceView?.setText(R.string.not_required)
		} else {
			descriptionSourceView?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
			val source = MetadataSource.fromInternalName(movieCollection?.tagline.orEmpty())
			descriptionSourceView?.setText(getString(source.nameResId))
		}
	}

	/**
	 * An empty or null description shows the dimmed not-required placeholder instead of the text.
	 */
	private fun updateDescriptionView() {
		if (TextUtils.isEmpty(movieCollection?.description)) {
			descriptionView?.setText(getString(R.string.not_required))
			descriptionView?.setTextColor(
				ThemeUtils.getThemeColor(
					activity,
					R.attr.text_3Color
				)
			)
		} else {
			descriptionView?.setText(movieCollection?.description)
			descriptionView?.setTextColor(
				ThemeUtils.getThemeColor(
					activity,
					R.attr.text_1Color
				)
			)
		}
	}

	private fun updateLanguageView() {
		languageFlagView?.visibility = View.VISIBLE
		languageFlagView?.setImageResource(movieCollection?.language?.iconResId ?: -1)
		languageNameView?.setText(getString(movieCollection?.language?.nameResId ?: R.string.empty_string))
		languageNameView?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
	}

	/**
	 * Joins the movies with ", ", using each movie's sortTitle, else its originalTitle2, else the
	 * unknown-title string. For example, a movie with sort title "Heat", one with only
	 * originalTitle2 "Ran" and one with neither give "Heat, Ran, " followed by the unknown-title
	 * text. An empty list shows the dimmed required text instead.
	 */
	private fun updateMoviesView() {
		val isEmpty = movieCollection?.childMovies?.isEmpty() ?: false
		if (isEmpty) {
			moviesView?.setText(getString(R.string.required))
			moviesView?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_3Color))
		} else {
			var text = ""
			for (movie: Movie? in movieCollection!!.childMovies) {
				// The separator goes before every entry except the first, which is detected by the
				// text still being empty.
				if (!TextUtils.isEmpty(text)) {
					text += ", "
				}
				if (!TextUtils.isEmpty(movie?.sortTitle)) {
					text += movie?.sortTitle
				} else if (!TextUtils.isEmpty(movie?.originalTitle2)) {
					text += movie?.originalTitle2
				} else {
					text += getString(R.string.unknown_title)
				}
			}
			moviesView?.setText(text)
			moviesView?.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.text_1Color))
		}
	}

	/**
	 * Fills the inputs from the item. Setting an input's text fires its watcher, which writes the
	 * same value back into the item. The title input shows sortTitle and the sort-title input
	 * shows originalTitle.
	 */
	private fun bindCollection(movieCollection: MovieCollectionItem) {
		originalTitleInput?.setText(movieCollection.originalTitle3)
		updateCountryView()
		websiteInput?.setText(movieCollection.countryWebsite)
		updateLanguageView()
		titleInput?.setText(movieCollection.sortTitle)
		sortTitleInput?.setText(movieCollection.originalTitle)
		updateDescriptionView()
		updateDescriptionSourceView()
		updateMoviesView()
	}

	/**
	 * Removing the listener here pairs with adding it in onResume. The scroll offset is captured
	 * here so that onSaveInstanceState and the next onResume use the position the user left.
	 */
	override fun onPause() {
		super.onPause()
		SyncManager.removeListener(this)
		scrollPosition = scrollContainer?.scrollY ?: 0
	}

	/**
	 * Returns early without an activity because getString needs the fragment to be attached.
	 */
	override fun onPrepareOptionsMenu(menu: Menu) {
		super.onPrepareOptionsMenu(menu)
		if (activity == null) {
			return
		}
		// Clearing first keeps repeated calls from adding a second done item.
		menu.clear()
		val title = when (mode) {
			Mode.Create -> getString(R.string.create)
			Mode.Edit -> getString(R.string.update)
		}
		// The single done item is labelled Create or Update by mode and runs onDoneClicked,
		// returning true to mark the click as handled.
		doneMenuItem = menu.add(0, R.id.action_bar_btn_done, 0, title)
			.setOnMenuItemClickListener {
				onDoneClicked()
				true
			}
			.also { item ->
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
		}
	}

	/**
	 * New collections get dbId -1, private and wishlisted flags, the owned-for-keeps group and the
	 * default country and language from settings. localId is the hash of a random UUID, so it is
	 * an arbitrary int.
	 */
	private fun createNewCollection(): MovieCollectionItem {
		val collection = MovieCollectionItem("")
		collection.dbId = -1
		collection.crew.group = MovieGroup.OWNED_FOR_KEEPS
		collection.country = AppSettings.getDefaultCountry()
		collection.language = AppSettings.getDefaultLanguage()
		collection.isPrivate = true
		collection.wishlisted = true
		val id = UUID.randomUUID().hashCode()
		collection.localId = id
		return collection
	}

	override fun getTitleResId(): Int {
		return when (mode) {
			Mode.Create -> R.string.create_movie_collection
			Mode.Edit -> R.string.edit_movie_collection
		}
	}

	/**
	 * The listener added here is removed in onPause. Results from the text editor and from the
	 * movie picker are applied on each resume, each only when the activity has a pending fragment
	 * for that screen, and the scroll offset is restored last.
	 */
	override fun onResume() {
		super.onResume()
		SyncManager.addListener(this)
		handleEditTextResult()
		handleAddMissingDataResult()
		showCreateWarningOnce()
		scrollContainer?.scrollTo(
			0,
			scrollPosition
		)
	}

	/**
	 * Stores both values under the same keys that onCreate reads; scrollPosition is the value
	 * captured in onPause.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putBoolean(
			"descriptionDialogWasShown",
			descriptionDialogShown
		)
		outState.putInt(
			"scrollContainerPosition",
			scrollPosition
		)
	}

	/**
	 * The availability check is repeated inside the posted block because the fragment can become
	 * unavailable between posting and running.
	 */
	override fun onSyncFinished(result: SyncResult, params: SyncRequest) {
		super.onSyncFinished(result, params)
		if (isUnavailable()) {
			return
		}
		activity?.runOnUiThread {
			if (isUnavailable()) {
				return@runOnUiThread
			}
			// A sync started by the done button is followed by the upload of the new collection
			if (TextUtils.isEmpty(result.message) && !result.isComplete
				&& params.itemId == CollectionAction.CREATE_CUSTOM_MOVIECOLLECTION.name
			) {
				// Runs the upload on the shared thread pool. The task holds the fragment only
				// through a weak reference, so it does not keep the screen alive. Any other
				// outcome, including a result with a message or a complete result, only dismisses
				// the progress dialog.
				CollectionUploadTask(WeakReference(this), movieCollection!!)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
			} else {
				(activity as? MainBaseActivity)?.dismissProgressDialog()
			}
		}
	}

	/**
	 * Shows the progress dialog, which onSyncFinished dismisses unless it starts the upload.
	 */
	override fun onSyncRequested(params: SyncRequest) {
		super.onSyncRequested(params)
		if (isUnavailable()) {
			return
		}
		activity?.runOnUiThread {
			if (isUnavailable()) {
				return@runOnUiThread
			}
			(activity as? MainBaseActivity)?.showProgressDialog(getString(R.string.checking_sync_state))
		}
	}

	/**
	 * The checks run in order, and the first failing one shows a message; a sync starts only when
	 * all of them pass. Tracing the language rule: title "Alien" with no original title passes
	 * when the language is English and is refused when it is French, and any original title passes
	 * whatever the language. The request's itemId carries the create action name, which
	 * onSyncFinished matches to start the upload.
	 */
	private fun onDoneClicked() {
		if (SubscriptionManager.isPlusUser()) {
			(activity as? MainBaseActivity)?.showMessageWithTitle(
				getString(R.string.limit_reached_prompt_new),
				getString(R.string.limit_reached_title)
			)
		} else if (TextUtils.isEmpty(movieCollection?.sortTitle)) {
			(activity as? MainBaseActivity)?.showMessageWithTitle(
				getString(R.string.title_required_title),
				getString(R.string.moviecollection_title_required)
			)
		} else if (TextUtils.isEmpty(movieCollection?.originalTitle3) && !(!TextUtils.isEmpty(
				movieCollection?.sortTitle
			) && movieCollection?.language?.displayName == "English")
		) {
			// Without an original title the title itself has to be in English
			(activity as? MainBaseActivity)?.showMessageWithTitle(
				getString(R.string.title_required_title),
				getString(R.string.moviecollection_english_title_required)
			)
		} else {
			if (movieCollection != null) {
				val request = SyncRequest(SyncTrigger.CHANGING_COLLECTION)
				request.itemId = CollectionAction.CREATE_CUSTOM_MOVIECOLLECTION.name
				SyncManager.startSync(request)
			}
		}
	}

	/**
	 * Takes the pending bundle from the movie picker, replaces the item's movies with the returned
	 * genres list, casting each entry to Movie, and then refreshes the row. A null bundle leaves
	 * everything unchanged.
	 */
	private fun handleAddMissingDataResult() {
		val activity: MainBaseActivity = activity as? MainBaseActivity ?: return
		if (activity.hasPendingFragment(Screen.ADD_MISSING_DATA_FIELD)) {
			val args = activity.takePendingBundle() ?: return
			val data = args.getSerializable(SaveStateKey.Data.name) as MissingDataItem
			val field = args.getSerializable(SaveStateKey.MissingDataFieldType.name) as ContributionField
			when (field) {

				ContributionField.MOVIES -> {
					movieCollection?.childMovies?.clear()
					for (movie in data.genres) {
						movieCollection?.childMovies?.add(movie as Movie)
					}
					updateMoviesView()
				}

				else -> {
					TODO("Create custom MovieCollection item. handleFieldEditingResult() not implemented for $field")
				}
			}
		}
	}

	/**
	 * A cancelled edit changes nothing. Only the DESCRIPTION tag is written, to the item's
	 * description, and other tags are ignored.
	 */
	private fun handleEditTextResult() {
		val activity = activity as? MainBaseActivity ?: return
		if (activity.hasPendingFragment(Screen.EDIT_TEXT)) {
			val args = activity.takePendingBundle() ?: return
			if (args.getBoolean(EditTextResult.Cancelled.name)) {
				return
			}
			val newValue = args.getString(EditTextResult.ResultText.name)
			when (args.getSerializable(EditTextResult.Tag.name) as DetailField?) {
				DetailField.DESCRIPTION -> {

					movieCollection?.description = newValue
					updateDescriptionView()
				}
				else -> {}
			}
		}
	}

	/**
	 * Finds every view and wires the listeners. The text watchers write straight into the item and
	 * store null for empty text, so cleared fields become null rather than empty strings.
	 */
	private fun bindViews(view: View) {
		scrollContainer = view.findViewById(R.id.scroll_container)

		originalTitleInput = view.findViewById(R.id.et_originalTitle)
		originalTitleInput!!.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
			override fun afterTextChanged(s: Editable) {
				movieCollection?.run {
					if (s.isEmpty()) {
						originalTitle3 = null
					} else {
						originalTitle3 = s.toString()
					}
				}
			}
		})
		countryFlagView = view.findViewById(R.id.country_flag)
		countryNameView = view.findViewById(R.id.tv_country)
		view.findViewById<RelativeLayout>(R.id.country_container).setOnClickListener {
			pickCountry()
		}
		websiteInput = view.findViewById(R.id.website)
		websiteInput!!.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
			override fun afterTextChanged(s: Editable) {
				movieCollection?.run {
					if (s.isEmpty()) {
						countryWebsite = null
					} else {
						countryWebsite = s.toString()
					}
				}
			}
		})
		languageFlagView = view.findViewById(R.id.language_flag)
		languageNameView = view.findViewById(R.id.tv_language)
		view.findViewById<RelativeLayout>(R.id.language_container).setOnClickListener {
			pickLanguage()
		}
		titleInput = view.findViewById(R.id.et_title)
		sortTitleInput = view.findViewById(R.id.et_sortTitle)
		// The title input drives sortTitle and, while originalTitle still equals sortTitle, also
		// copies the text into originalTitle and the sort-title input. Example: with both set to
		// "Alien", typing "Aliens" sets both to "Aliens"; after the sort-title input is edited to
		// a different value, the two stop being linked.
		titleInput!!.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
			override fun afterTextChanged(s: Editable) {
				val originalTitle = movieCollection?.originalTitle
				val sortTitle = movieCollection?.sortTitle
				// Both values are read before sortTitle is updated below, so this compares their
				// previous values.
				if (originalTitle == sortTitle) {
					movieCollection?.run {
						if (s.isEmpty()) {
							this.originalTitle = null
						} else {
							this.originalTitle = s.toString()
						}
					}
					// Setting this text fires the sort-title watcher, which stores the same value
					// into originalTitle again.
					sortTitleInput?.setText(movieCollection?.originalTitle)
				}
				movieCollection?.run {
					if (s.isEmpty()) {
						this.sortTitle = null
					} else {
						this.sortTitle = s.toString()
					}
				}
			}
		})
		sortTitleInput!!.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
			override fun afterTextChanged(s: Editable) {
				movieCollection?.run {
					if (s.isEmpty()) {
						originalTitle = null
					} else {
						originalTitle = s.toString()
					}
				}
			}
		})
		descriptionView = view.findViewById(R.id.tv_description)
		view.findViewById<RelativeLayout>(R.id.description_container).setOnClickListener {
			openTextEditor(
				DetailField.DESCRIPTION,
				movieCollection?.description ?: "",
				R.string.details_description
			)
		}
		descriptionSourceView = view.findViewById(R.id.description_source)
		view.findViewById<RelativeLayout>(R.id.description_source_container).setOnClickListener {
			pickDescriptionSource()
		}
		moviesView = view.findViewById(R.id.movies)
		view.findViewById<RelativeLayout>(R.id.movies_container).setOnClickListener {
			openAddMissingData()
		}
	}

	/**
	 * Read from the arguments under ArgumentKey.Mode; it picks the title and the done-button
	 * label.
	 */
	enum class Mode {

		Create,
		Edit
	}

	/**
	 * The create name is sent as the sync request's itemId and matched in onSyncFinished.
	 */
	enum class CollectionAction {

		CREATE_CUSTOM_MOVIECOLLECTION,
		EDIT_CUSTOM_MOVIECOLLECTION
	}

	/**
	 * Names used as the argument bundle keys that readArguments reads.
	 */
	enum class ArgumentKey {

		Mode,
		MovieCollection
	}
}
