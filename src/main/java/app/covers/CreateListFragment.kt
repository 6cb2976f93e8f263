/*
 * Lets the user fill in a movie list (a TitleListItem) and submit it, either as a new list or,
 * depending on the Mode argument, as an edit of a list passed in. The list object is read from the
 * arguments in onCreate and is the shared state: toggle buttons, title watchers and editor results
 * all write into it, and the update methods redraw the views from it. Description, tags and movies
 * are edited on other screens opened through MainBaseActivity, and their results are picked up in
 * onResume from the activity's pending bundle. Saving first validates the list and then starts a
 * SyncManager sync. When that sync finishes, a ListUploadTask uploads the list and reports back
 * through onListSynchronized, while a hasChanges flag set by every edit makes back navigation ask
 * before discarding work.
 */
package app.covers

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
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
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.SyncManager
import app.collection2.MovieGroup
import app.contribute.MovieContributeEditor
import app.database.ItemDatabase
import app.database.ListState
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import app.itemdetails.ItemDetailsFragment
import app.movies.MediaItem
import app.movies.ConnectionType
import app.movies.Country
import app.movies.ItemField
import app.movies.ContributionField
import app.movies.Language
import app.movies.ItemType
import app.movies.Movie
import app.movies.TitleListItem
import app.sync3.ListUploadTask
import app.ui.EditTagsFragment
import app.ui.EditTextFragment
import app.ui.NavigationHelper.Screen
import app.ui.ScreenFragment
import app.ui.Selectable
import app.ui.ThemeUtils
import settings.AppSettings
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.common.views.TagsFlowView
import dk.alvelor.mymovies4forandroidfree.R
import ui.dialogs.DialogHelper
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Acts as its own sync listener, upload listener and movie click listener, so SyncManager,
 * ListUploadTask and the cover adapter all call back into this one instance; it is registered with
 * SyncManager only between onResume and onPause.
 */
class CreateListFragment : ScreenFragment(), SyncManager.SyncListener, ListUploadTask.UploadListener, MovieCoverAdapter.OnItemClickListener, Selectable
{

	// Set to true by each edit handler and reset to false right after the first bind in
	// onCreateView; while it is true, onBackPressed shows the exit warning instead of leaving.
	private var hasChanges: Boolean = false

	override fun getScreen() = Screen.CREATE_LIST

	// The screen title follows mode: create_list for Mode.Create and edit_list for Mode.Edit.
	override fun getTitleResId(): Int
	{
		return when (mode)
		{
			Mode.Create ->
			{
				R.string.create_list
			}

			Mode.Edit ->
			{
				R.string.edit_list
			}
		}
	}

	private var resultBundle: Bundle? = null

	override fun getResultBundle(): Bundle? = this.resultBundle

	// Vertical offset of scrollView, captured in onPause, reapplied in onResume and carried across
	// recreation under the saved-state key scrollContainerPosition.
	private var scrollPosition: Int = 0

	private var scrollView: ScrollView? = null

	private var manageMoviesButton: TextView? = null

	private var moviesCounter: TextView? = null

	private var moviesRecycler: RecyclerView? = null

	private var noMoviesPlaceholder: TextView? = null

	private var rankedNoButton: TextView? = null

	private var rankedYesButton: TextView? = null

	private var publicNoButton: TextView? = null

	private var publicYesButton: TextView? = null

	private var multilinguisticRow: LinearLayout? = null

	private var multilinguisticNoButton: TextView? = null

	private var multilinguisticYesButton: TextView? = null

	private var languageFlag: ImageView? = null

	private var languageValue: TextView? = null

	private var titleEdit: EditText? = null

	private var sortTitleEdit: EditText? = null

	private var descriptionValue: TextView? = null

	private var tagsValue: TagsFlowView? = null

	private var tagsPlaceholder: TextView? = null

	private var tagsLabel: TextView? = null

	private var alternativeLanguageSectionRow: TextView? = null

	private var alternativeLanguageLanguageRow: LinearLayout? = null

	private var alternativeLanguageTitleRow: LinearLayout? = null

	private var alternativeLanguageTitleEdit: EditText? = null

	private var alternativeLanguageSortTitleRow: LinearLayout? = null

	private var alternativeLanguageSortTitleEdit: EditText? = null

	private var alternativeLanguageDescriptionRow: LinearLayout? = null

	private var alternativeLanguageDescriptionValue: TextView? = null

	private var alternativeLanguageTagsRow: LinearLayout? = null

	private var alternativeLanguageTagsValue: TagsFlowView? = null

	private var alternativeLanguageTagsPlaceholder: TextView? = null

	private var alternativeLanguageTagsLabel: TextView? = null

	// The upload currently running, if any; onSyncFinished starts a new upload only while this is
	// null, and both onPause and onListSynchronized clear it.
	private var saveTask: ListUploadTask? = null

	private var actionMenuItem: MenuItem? = null

	// The list being edited; every view update and handler reads it, and most use !!, so
	// readArguments must have set it before views are bound or buttons are tapped.
	private var list: TitleListItem? = null

	// Chooses the screen title and the action label; it stays Create when the argument is missing
	// or not a Mode.
	private var mode: Mode = Mode.Create

	// A missing or mistyped List argument falls back to a fresh list from createNewList. A Movies
	// argument replaces that list's movies and must hold an ArrayList, because the !! after the
	// safe cast throws otherwise. updateMovies runs here before any view is bound, so its
	// null-safe view calls change nothing; bindList runs it again once the layout exists.
	private fun readArguments()
	{
		val arguments = this.arguments
		this.mode = arguments?.getSerializable(Argument.Mode.name) as? Mode ?: Mode.Create
		this.list = arguments?.getSerializable(Argument.List.name) as? TitleListItem ?: createNewList()
		if (arguments?.containsKey(Argument.Movies.name) == true) {
			this.list!!.childMovies = (arguments.getSerializable(Argument.Movies.name) as? ArrayList<Movie>)!!
			updateMovies()
		}
	}

	// The options menu is enabled so onPrepareOptionsMenu can add the create/update action, and
	// arguments are read here so onCreateView finds the list ready to bind.
	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		this.setHasOptionsMenu(true)
		this.readArguments()
		// Only the scroll offset is restored from saved state; the list itself is rebuilt from the
		// arguments each time.
		if (savedInstanceState != null)
		{
			this.scrollPosition = savedInstanceState.getInt("scrollContainerPosition", 0)
		}
	}

	/**
	 * Save instance state
	 *
	 * @param outState outState
	 */
	override fun onSaveInstanceState(outState: Bundle)
	{
		super.onSaveInstanceState(outState)
		// scrollPosition is refreshed only in onPause, so the stored value is the offset at the
		// most recent pause.
		outState.putInt("scrollContainerPosition", this.scrollPosition)
	}

	/**
	 * Create view from layout
	 *
	 * @param inflater           inflater
	 * @param container          container
	 * @param savedInstanceState savedInstanceState
	 * @return view
	 */
	override fun onCreateView(inflater: LayoutInflater,
							  container: ViewGroup?, savedInstanceState: Bundle?): View?
	{
		val contentView = inflater.inflate(R.layout.create_list, container, false)!!

		// Views are looked up and given listeners first, so bindList can then fill them from the
		// list.
		this.bindViews(contentView)
		if (this.list != null)
		{
			this.bindList(this.list!!)
		}

		// Filling the EditTexts in bindList fires their TextWatchers, which set hasChanges;
		// resetting it here keeps a freshly loaded list from counting as edited.
		this.hasChanges = false
		return contentView
	}

	/**
	 * Pause fragment, free immediate resources
	 */
	override fun onPause()
	{
		super.onPause()

		// Dropping the task reference lets a later finished sync start a fresh upload, and
		// removing the SyncManager listener stops sync callbacks from reaching the fragment while
		// it is paused.
		this.saveTask = null

		SyncManager.removeListener(this)

		// save current scroll position
		this.scrollPosition = this.scrollView?.scrollY ?: 0
	}

	/**
	 * Resume fragment
	 */
	override fun onResume()
	{
		super.onResume()

		// Each of the three result handlers first asks the activity whether its own editor screen
		// has a pending result and only then takes the bundle, so text, tags and movie results
		// each reach the matching handler.
		SyncManager.addListener(this)

		this.handleEditTextResult()
		this.handleEditTagsResult()
		this.handleAddMissingDataResult()

		// restore scroll position
		this.scrollView?.scrollTo(0, this.scrollPosition)
	}

	override fun onDestroy()
	{
		// Stops the cover adapter if the recycler still holds one; when the list had no movies,
		// updateMovies has already removed the adapter and nothing happens.
		super.onDestroy()

		(this.moviesRecycler?.adapter as? MovieCoverAdapter)?.stop()
	}

	/**
	 * Back navigation; warns about unsaved changes
	 *
	 * @return true if handled
	 */
	override fun onBackPressed(): Boolean
	{
		// Returning true consumes the back press and leaves the decision to the confirmExit
		// dialog; with no changes the keyboard is hidden and false lets normal back handling
		// continue.
		if (this.hasChanges)
		{
			this.confirmExit()
			return true
		}

		(this.activity as? MainBaseActivity)?.hideKeyboardFocused()
		return false
	}

	// Selecting this screen runs the same unsaved-changes check as back navigation and returns its
	// result.
	override fun isSelected(): Boolean = onBackPressed()

	/**
	 * Create options menu
	 *
	 * @param menu menu
	 */
	override fun onPrepareOptionsMenu(menu: Menu)
	{
		super.onPrepareOptionsMenu(menu)

		if (this.activity == null)
		{
			return
		}

		// build option menu
		menu.clear()

		// The menu is cleared and exactly one action is added each time it is prepared, so
		// repeated preparations never stack duplicate buttons; its label is create or update
		// according to mode.
		val title = when (this.mode)
		{
			Mode.Create ->
			{
				this.getString(R.string.create)
			}

			Mode.Edit ->
			{
				this.getString(R.string.update)
			}
		}

		// A click runs saveList and returns true to mark the click as handled;
		// SHOW_AS_ACTION_ALWAYS keeps the action visible in the action bar.
		this.actionMenuItem = menu.add(0, R.id.action_bar_btn_create, 0, title).setOnMenuItemClickListener({
			// menu item has been clicked
			this.saveList()

			true
		})
		this.actionMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
	}

	/**
	 * Bind views and listeners
	 *
	 * @param contentView contentView
	 */
	private fun bindViews(contentView: View)
	{
		this.scrollView = contentView.findViewById<ScrollView>(R.id.scroll_container)
		this.manageMoviesButton = contentView.findViewById(R.id.manage_movie_list_button)

		this.moviesCounter = contentView.findViewById(R.id.movies_counter)
		val moviesContainer = contentView.findViewById<LinearLayout>(R.id.movies_container)
		// Both the movies container and the empty-list placeholder open the same movie picker.
		moviesContainer.setOnClickListener({
			this.openAddMovies()
		})
		this.moviesRecycler = contentView.findViewById<RecyclerView>(R.id.movies_recycler_view)

		this.noMoviesPlaceholder = contentView.findViewById(R.id.no_movies_placeholder)
		this.noMoviesPlaceholder?.setOnClickListener({
			this.openAddMovies()
		})

		this.rankedNoButton = contentView.findViewById(R.id.ranked_no_button)
		this.rankedNoButton?.setOnClickListener({
			(this.activity as? MainBaseActivity)?.hideKeyboardFocused()
			// The ranked flag lives on the list object the cover adapter was built with, so
			// notifying the adapter makes it rebind its items against the new value.
			this.list!!.isRanked = false
			this.moviesRecycler?.adapter?.notifyDataSetChanged()
			this.updateRankedButtons()
			this.hasChanges = true
		})

		this.rankedYesButton = contentView.findViewById(R.id.ranked_yes_button)
		this.rankedYesButton?.setOnClickListener({
			(this.activity as? MainBaseActivity)?.hideKeyboardFocused()
			this.list!!.isRanked = true
			this.moviesRecycler?.adapter?.notifyDataSetChanged()
			this.updateRankedButtons()
			this.hasChanges = true
		})

		this.publicNoButton = contentView.findViewById<TextView>(R.id.public_no_button)
		this.publicNoButton?.setOnClickListener({
			(this.activity as? MainBaseActivity)?.hideKeyboardFocused()
			// Making the list private also turns multilinguistic off; the dialog call at the end
			// does nothing for a list that is not public.
			this.list!!.isPrivate = true
			this.list!!.isMultilinguistic = false
			this.updatePublicButtons()
			this.updateMultilinguisticButtons()
			this.updateEnglishRowVisibility()
			this.updateMultilinguisticVisibility()
			this.showMultilinguisticDialog()
			this.hasChanges = true
		})

		this.publicYesButton = contentView.findViewById<TextView>(R.id.public_yes_button)
		this.publicYesButton?.setOnClickListener({
			(this.activity as? MainBaseActivity)?.hideKeyboardFocused()
			this.list!!.isPrivate = false
			// Going public defaults multilinguistic to true unless the list's language is English,
			// so a list in any other language gets its alternative-language rows straight away;
			// showMultilinguisticDialog then asks the user to confirm or change that choice for
			// non-English lists.
			this.list!!.isMultilinguistic = this.list?.status != Language.ENGLISH
			this.updatePublicButtons()
			this.updateMultilinguisticButtons()
			this.updateEnglishRowVisibility()
			this.updateMultilinguisticVisibility()
			this.showMultilinguisticDialog()
			this.hasChanges = true
		})

		this.multilinguisticRow = contentView.findViewById<LinearLayout>(R.id.multilinguistic_row)

		this.multilinguisticNoButton = contentView.findViewById(R.id.multilinguistic_no_button)
		this.multilinguisticNoButton?.setOnClickListener({
			(this.activity as? MainBaseActivity)?.hideKeyboardFocused()
			// Changes only the flag and the alternative-language rows; public state and language
			// stay as they are.
			this.list!!.isMultilinguistic = false
			this.updateMultilinguisticButtons()
			this.updateMultilinguisticVisibility()
			this.hasChanges = true
		})

		this.multilinguisticYesButton = contentView.findViewById<TextView>(R.id.multilinguistic_yes_button)
		this.multilinguisticYesButton?.setOnClickListener({
			(this.activity as? MainBaseActivity)?.hideKeyboardFocused()
			this.list!!.isMultilinguistic = true
			this.updateMultilinguisticButtons()
			this.updateMultilinguisticVisibility()
			this.hasChanges = true
		})

		this.languageFlag = contentView.findViewById<ImageView>(R.id.language_flag)
		this.languageValue = contentView.findViewById<TextView>(R.id.language_value)
		// hasChanges is set as soon as the picker opens, before a language is chosen, so merely
		// opening it counts as an edit.
		contentView.findViewById<LinearLayout>(R.id.language_container).setOnClickListener({
			this.openLanguagePicker()
			this.hasChanges = true
		})

		this.titleEdit = contentView.findViewById<EditText>(R.id.title_edit)
		this.titleEdit!!.addTextChangedListener(object : TextWatcher
		{
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int)
			{
			}

			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int)
			{
			}

			override fun afterTextChanged(s: Editable)
			{
				// The main title field writes sortTitle and the second field writes originalTitle.
				// While the two stored values are still equal, the second field follows the first:
				// with both "Top", typing "Top 10" sets originalTitle and the second field to "Top
				// 10", then sortTitle to "Top 10". Once the user makes them differ, the second
				// field stops following. The comparison runs before sortTitle is written, so it
				// sees the previous values.
				if (this@CreateListFragment.list?.originalTitle == this@CreateListFragment.list?.sortTitle)
				{
					if (s.isEmpty())
					{
						this@CreateListFragment.list?.originalTitle = null
					}
					else
					{
						this@CreateListFragment.list?.originalTitle = s.toString()
					}

					// Setting this text fires the second field's own watcher, which writes
					// originalTitle again and also sets hasChanges.
					this@CreateListFragment.sortTitleEdit?.setText(this@CreateListFragment.list?.originalTitle)
				}

				if (s.isEmpty())
				{
					this@CreateListFragment.list?.sortTitle = null
				}
				else
				{
					this@CreateListFragment.list?.sortTitle = s.toString()
				}

				this@CreateListFragment.hasChanges = true
			}
		})

		this.sortTitleEdit = contentView.findViewById<EditText>(R.id.sort_title_edit)
		this.sortTitleEdit!!.addTextChangedListener(object : TextWatcher
		{
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int)
			{
			}

			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int)
			{
			}

			override fun afterTextChanged(s: Editable)
			{
				// Empty text is stored as null rather than as an empty string, the same rule the
				// other title watchers follow.
				if (s.isEmpty())
				{
					this@CreateListFragment.list?.originalTitle = null
				}
				else
				{
					this@CreateListFragment.list?.originalTitle = s.toString()
				}

				this@CreateListFragment.hasChanges = true
			}
		})

		this.descriptionValue = contentView.findViewById<TextView>(R.id.description_value)
		contentView.findViewById<LinearLayout>(R.id.description_container).setOnClickListener({
			// A null description opens the editor with empty text; the edited text comes back
			// through handleEditTextResult under the DESCRIPTION tag.
			val description = this.list?.description ?: ""
			this.openTextEditor(ItemField.DESCRIPTION, description, R.string.details_description)
		})

		this.tagsValue = contentView.findViewById<TagsFlowView>(R.id.tags_value)
		this.tagsValue?.setListener(object : TagsFlowView.TagActionListener
		{
			// Neither tapping nor deleting a tag edits in place; both open the tags editor with
			// the whole current tag list, and the result is applied in handleEditTagsResult.
			override fun onTagClicked(tag: String)
			{
				val tags = this@CreateListFragment.list?.tags2 ?: ArrayList<String>()
				this@CreateListFragment.openTagsEditor(ItemField.DUMMY_FIELD_TAGS, tags, R.string.tags)
			}

			override fun onTagDeleted(tag: String)
			{
				val tags = this@CreateListFragment.list?.tags2 ?: ArrayList<String>()
				this@CreateListFragment.openTagsEditor(ItemField.DUMMY_FIELD_TAGS, tags, R.string.tags)
			}
		})

		contentView.findViewById<LinearLayout>(R.id.tags_container).setOnClickListener({
			val tags = this.list?.tags2 ?: ArrayList<String>()
			this.openTagsEditor(ItemField.DUMMY_FIELD_TAGS, tags, R.string.tags)
		})

		this.tagsPlaceholder = contentView.findViewById(R.id.tags_placeholder)
		this.tagsLabel = contentView.findViewById(R.id.tags_label)
		// Draws the tags of the list read in onCreate; bindList draws them again when it runs.
		this.updateTags()
		this.alternativeLanguageSectionRow = contentView.findViewById(R.id.alternative_language_section_row)
		this.alternativeLanguageLanguageRow = contentView.findViewById<LinearLayout>(R.id.alternative_language_language_row)
		this.alternativeLanguageTitleRow = contentView.findViewById<LinearLayout>(R.id.alternative_language_title_row)
		this.alternativeLanguageTitleEdit = contentView.findViewById<EditText>(R.id.alternative_language_title_edit)
		this.alternativeLanguageTitleEdit?.addTextChangedListener(object : TextWatcher
		{
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int)
			{
			}

			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int)
			{
			}

			override fun afterTextChanged(s: Editable)
			{
				// Null counts as empty text here, so while both English titles are unset or equal,
				// the English sort title field follows what is typed into the English title field,
				// and its watcher then stores englishSortTitle. englishTitle is written only
				// afterwards, so the comparison uses its previous value.
				if ((this@CreateListFragment.list?.englishSortTitle ?: "") == (this@CreateListFragment.list?.englishTitle ?: ""))
				{
					this@CreateListFragment.alternativeLanguageSortTitleEdit?.setText(s.toString())
				}
				if (s.isEmpty())
				{
					this@CreateListFragment.list?.englishTitle = null
				}
				else
				{
					this@CreateListFragment.list?.englishTitle = s.toString()
				}
				this@CreateListFragment.hasChanges = true
			}
		})

		this.alternativeLanguageSortTitleRow = contentView.findViewById<LinearLayout>(R.id.alternative_language_sort_title_row)
		this.alternativeLanguageSortTitleEdit = contentView.findViewById<EditText>(R.id.alternative_language_sort_title_edit)
		this.alternativeLanguageSortTitleEdit?.addTextChangedListener(object : TextWatcher
		{
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int)
			{
			}

			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int)
			{
			}

			override fun afterTextChanged(s: Editable)
			{
				if (s.isEmpty())
				{
					this@CreateListFragment.list?.englishSortTitle = null
				}
				else
				{
					this@CreateListFragment.list?.englishSortTitle = s.toString()
				}
				this@CreateListFragment.hasChanges = true
			}
		})

		this.alternativeLanguageDescriptionRow = contentView.findViewById<LinearLayout>(R.id.alternative_language_description_row)
		this.alternativeLanguageDescriptionValue = contentView.findViewById<TextView>(R.id.alternative_language_description_value)
		contentView.findViewById<LinearLayout>(R.id.alternative_language_description_container).setOnClickListener({
			val description = this.list?.englishDescription ?: ""
			this.openTextEditor(ItemField.ENGLISH_DESCRIPTION, description, R.string.details_description)
		})

		this.alternativeLanguageTagsRow = contentView.findViewById<LinearLayout>(R.id.alternative_language_tags_row)
		this.alternativeLanguageTagsValue = contentView.findViewById<TagsFlowView>(R.id.alternative_language_tags_value)
		this.alternativeLanguageTagsValue?.setListener(object : TagsFlowView.TagActionListener
		{
			override fun onTagClicked(tag: String)
			{
				// Works like the main tags view but uses the DUMMY_FIELD_ENGLISH_TAGS tag, so the
				// edited tags come back into englishTags.
				val tags = this@CreateListFragment.list?.englishTags ?: ArrayList<String>()
				this@CreateListFragment.openTagsEditor(ItemField.DUMMY_FIELD_ENGLISH_TAGS, tags, R.string.tags)
			}

			override fun onTagDeleted(tag: String)
			{
				val tags = this@CreateListFragment.list?.englishTags ?: ArrayList<String>()
				this@CreateListFragment.openTagsEditor(ItemField.DUMMY_FIELD_ENGLISH_TAGS, tags, R.string.tags)
			}
		})
		contentView.findViewById<LinearLayout>(R.id.alternative_language_tags_container).setOnClickListener({
			val tags = this.list?.englishTags ?: ArrayList<String>()
			this.openTagsEditor(ItemField.DUMMY_FIELD_ENGLISH_TAGS, tags, R.string.tags)
		})

		this.alternativeLanguageTagsPlaceholder = contentView.findViewById(R.id.tags_placeholder)
		this.alternativeLanguageTagsLabel = contentView.findViewById(R.id.alternative_language_tags_label)
		this.updateEnglishTags()
	}

	/**
	 * Bind list data to views
	 *
	 * @param list list
	 */
	private fun bindList(list: TitleListItem)
	{
		// Redraws every section from the list; the toggle and visibility updates read flags
		// through !!, so this runs only after readArguments has set the list.
		this.updateMovies()
		this.updateRankedButtons()
		this.updatePublicButtons()
		this.updateEnglishRowVisibility()
		this.updateMultilinguisticButtons()
		this.updateLanguageViews()
		// Setting the title fields fires their watchers, which write the same values back into the
		// list and set hasChanges; onCreateView clears the flag after this method returns.
		this.titleEdit?.setText(list.sortTitle)
		this.sortTitleEdit?.setText(list.originalTitle)
		this.updateDescription()
		this.updateTags()
		this.updateMultilinguisticVisibility()
		this.alternativeLanguageTitleEdit?.setText(list.englishTitle)
		this.alternativeLanguageSortTitleEdit?.setText(list.englishSortTitle)
		this.updateEnglishDescription()
		this.updateEnglishTags()
	}

	/**
	 * Update views visibility
	 */
	private fun updateMultilinguisticVisibility()
	{
		// The alternative-language rows appear only when all three hold: multilinguistic, public
		// and a language other than English. The hints swap with them: for a public
		// multilinguistic non-English list the main title is hinted as not required and the
		// English title as required, and the reverse otherwise.
		if (this.list!!.isMultilinguistic && this.list!!.isPublic && this.list!!.status != Language.ENGLISH)
		{
			this.alternativeLanguageSectionRow?.visibility = View.VISIBLE
			this.alternativeLanguageLanguageRow?.visibility = View.VISIBLE
			this.alternativeLanguageTitleRow?.visibility = View.VISIBLE
			this.alternativeLanguageSortTitleRow?.visibility = View.VISIBLE
			this.alternativeLanguageDescriptionRow?.visibility = View.VISIBLE
			this.alternativeLanguageTagsRow?.visibility = View.VISIBLE
			this.titleEdit?.hint = this.getString(R.string.not_required)
			this.alternativeLanguageTitleEdit?.hint = this.getString(R.string.required)
		}
		else
		{
			this.alternativeLanguageSectionRow?.visibility = View.GONE
			this.alternativeLanguageLanguageRow?.visibility = View.GONE
			this.alternativeLanguageTitleRow?.visibility = View.GONE
			this.alternativeLanguageSortTitleRow?.visibility = View.GONE
			this.alternativeLanguageDescriptionRow?.visibility = View.GONE
			this.alternativeLanguageTagsRow?.visibility = View.GONE
			this.titleEdit?.hint = this.getString(R.string.required)
			this.alternativeLanguageTitleEdit?.hint = this.getString(R.string.not_required)
		}
	}

	/**
	 * Update tags
	 */
	private fun updateTags()
	{
		// The placeholder shows only for an empty, non-null tag list; the label gets the count
		// appended, so three tags give the tags label followed by " (3)".
		this.tagsValue?.setTags(this.list?.tags2 ?: ArrayList(), false)
		this.tagsPlaceholder?.visibility = if (this.list?.tags2?.isEmpty() == true) View.VISIBLE else View.INVISIBLE
		this.tagsLabel?.text = if (this.list?.tags2?.isEmpty() == true) this.getString(R.string.tags) else this.getString(R.string.tags) + " (" + (this.list?.tags2?.size ?: 0) + ")"
	}

	/**
	 * Update English tags views
	 */
	private fun updateEnglishTags()
	{
		// Same rules as updateTags, applied to englishTags and the alternative-language tag views.
		this.alternativeLanguageTagsValue?.setTags(this.list?.englishTags ?: ArrayList(), false)
		this.alternativeLanguageTagsPlaceholder?.visibility = if (this.list?.englishTags?.isEmpty() == true) View.VISIBLE else View.INVISIBLE
		this.alternativeLanguageTagsLabel?.text = if (this.list?.englishTags?.isEmpty() == true) this.getString(R.string.tags) else this.getString(R.string.tags) + " (" + (this.list?.englishTags?.size ?: 0) + ")"
	}

	/**
	 * Update English description views
	 */
	private fun updateEnglishDescription()
	{
		// An empty or null English description shows the not-required hint in the dimmer text_3
		// color; otherwise the text itself in the text_1 color.
		if (TextUtils.isEmpty(this.list?.englishDescription))
		{
			this.alternativeLanguageDescriptionValue?.text = this.getString(R.string.not_required)
			this.alternativeLanguageDescriptionValue?.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.text_3Color))
		}
		else
		{
			this.alternativeLanguageDescriptionValue?.text = this.list?.englishDescription
			this.alternativeLanguageDescriptionValue?.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.text_1Color))
		}
	}

	/**
	 * Update multilinguistic button states
	 */
	private fun updateMultilinguisticButtons()
	{
		// The selected option gets toolbar-colored text and the selected background and the other
		// the plain style; updatePublicButtons and updateRankedButtons draw their pairs the same
		// way.
		if (this.list!!.isMultilinguistic)
		{
			this.multilinguisticYesButton?.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.toolbarColor))
			this.multilinguisticYesButton?.setBackgroundResource(R.drawable.background_text_button_selected_background)
			this.multilinguisticNoButton?.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.text_7Color))
			this.multilinguisticNoButton?.setBackgroundResource(R.drawable.background_text_button_background)
		}
		else
		{
			this.multilinguisticNoButton?.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.toolbarColor))
			this.multilinguisticNoButton?.setBackgroundResource(R.drawable.background_text_button_selected_background)
			this.multilinguisticYesButton?.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.text_7Color))
			this.multilinguisticYesButton?.setBackgroundResource(R.drawable.background_text_button_background)
		}
	}

	/**
	 * Update multilinguistic row visibility
	 */
	private fun updateEnglishRowVisibility()
	{
		if (this.multilinguisticRow != null)
		{
			// The multilinguistic choice is offered only for non-private lists whose language is
			// not English.
			this.multilinguisticRow!!.visibility = if (!this.list!!.isPrivate && this.list!!.status != Language.ENGLISH) View.VISIBLE else View.GONE
		}
	}

	/**
	 * Update public button states
	 */
	private fun updatePublicButtons()
	{
		if (this.list!!.isPublic)
		{
			this.publicYesButton?.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.toolbarColor))
			this.publicYesButton?.setBackgroundResource(R.drawable.background_text_button_selected_background)
			this.publicNoButton?.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.text_7Color))
			this.publicNoButton?.setBackgroundResource(R.drawable.background_text_button_background)
		}
		else
		{
			this.publicNoButton?.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.toolbarColor))
			this.publicNoButton?.setBackgroundResource(R.drawable.background_text_button_selected_background)
			this.publicYesButton?.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.text_7Color))
			this.publicYesButton?.setBackgroundResource(R.drawable.background_text_button_background)
		}
	}

	/**
	 * Update ranked button states
	 */
	private fun updateRankedButtons()
	{
		if (this.list!!.isRanked)
		{
			this.rankedYesButton?.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.toolbarColor))
			this.rankedYesButton?.setBackgroundResource(R.drawable.background_text_button_selected_background)
			this.rankedNoButton?.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.text_7Color))
			this.rankedNoButton?.setBackgroundResource(R.drawable.background_text_button_background)
		}
		else
		{
			this.rankedNoButton?.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.toolbarColor))
			this.rankedNoButton?.setBackgroundResource(R.drawable.background_text_button_selected_background)
			this.rankedYesButton?.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.text_7Color))
			this.rankedYesButton?.setBackgroundResource(R.drawable.background_text_button_background)
		}
	}

	/**
	 * Field resume data handling
	 */
	private fun handleAddMissingDataResult()
	{
		// The result holds a MissingDataItem whose genres field carries the picked movies. For
		// MOVIES the list's movies are cleared and refilled rather than merged, so movies removed
		// in the picker disappear from the list too; openAddMovies sent the current movies in that
		// same field.
		val activity = this.activity as? MainBaseActivity
		if (activity?.hasPendingFragment(Screen.ADD_MISSING_DATA_FIELD) == true)
		{
			val resultData = activity.takePendingBundle()
			if (resultData != null)
			{
				// get data
				val data = resultData.getSerializable(AddMissingDataFieldFragment.SaveStateKey.Data.name) as MissingDataItem
				val missingDataFieldType = resultData.getSerializable(AddMissingDataFieldFragment.SaveStateKey.MissingDataFieldType.name) as ContributionField

				// handle data
				when (missingDataFieldType)
				{
					ContributionField.MOVIES ->
					{
						this.list?.childMovies?.clear()
						for (movie in data.genres as ArrayList<Movie>)
						{
							this.list?.childMovies?.add(movie)
						}
						this.updateMovies()
						this.hasChanges = true
					}

					else ->
					{
						TODO("Create custom List item.handleResumingAddMissingDataFieldFragment() not implemented for " + missingDataFieldType)
					}
				}
			}
		}
	}

	/**
	 * Field resume data handling
	 */
	private fun handleEditTextResult()
	{
		val activity = this.activity as? MainBaseActivity
		if (activity?.hasPendingFragment(Screen.EDIT_TEXT) == true)
		{
			// The pending bundle is taken before the cancel check, so a cancelled edit ends here
			// and leaves the list unchanged.
			val resultData = activity.takePendingBundle()
			if (resultData != null)
			{
				// get data
				if (resultData.getBoolean(EditTextFragment.EditTextResult.Cancelled.name))
				{
					return
				}

				// The ItemField tag sent by openTextEditor says which field the text belongs to; a
				// main description is stored as returned, an empty English description becomes
				// null, and any other tag is ignored.
				val updatedText = resultData.getString(EditTextFragment.EditTextResult.ResultText.name)
				val itemField = resultData.getSerializable(EditTextFragment.EditTextResult.Tag.name) as ItemField?

				// handle data
				when (itemField)
				{
					ItemField.DESCRIPTION ->
					{
						this.list?.description = updatedText
						this.updateDescription()
						this.hasChanges = true
					}

					ItemField.ENGLISH_DESCRIPTION ->
					{
						if (TextUtils.isEmpty(updatedText))
						{
							this.list?.englishDescription = null
						}
						else
						{
							this.list?.englishDescription = updatedText
						}
						this.updateEnglishDescription()
						this.hasChanges = true
					}

					else ->
					{
						// do nothing
					}
				}
			}
		}
	}

	/**
	 * Field resume data handling
	 */
	private fun handleEditTagsResult()
	{
		val activity = this.activity as? MainBaseActivity
		if (activity?.hasPendingFragment(Screen.EDIT_TAGS) == true)
		{
			val resultData = activity.takePendingBundle()
			if (resultData != null)
			{
				// get data
				if (resultData.getBoolean(EditTagsFragment.EditTagsResult.Cancelled.name))
				{
					return
				}

				// A missing tags value reads as an empty list, which clears the field. The tag
				// collections are cleared and refilled in place, so a list without such a
				// collection stays unchanged.
				val updatedTags = (resultData.getSerializable(EditTagsFragment.EditTagsResult.ResultTags.name) as? ArrayList<String>) ?: ArrayList<String>()
				val itemField = resultData.getSerializable(EditTagsFragment.EditTagsResult.Tag.name) as ItemField?

				// handle data
				when (itemField)
				{
					ItemField.DUMMY_FIELD_TAGS ->
					{
						this.list?.tags2?.clear()
						this.list?.tags2?.addAll(updatedTags)
						this.updateTags()
						this.hasChanges = true
					}

					ItemField.DUMMY_FIELD_ENGLISH_TAGS ->
					{
						this.list?.englishTags?.clear()
						this.list?.englishTags?.addAll(updatedTags)
						this.updateEnglishTags()
						this.hasChanges = true
					}

					else ->
					{
					}
				}
			}
		}
	}

	/**
	 * Movie clicked event
	 *
	 * @param item item
	 */
	override fun onItemClick(item: MediaItem)
	{
		// get collection type
		val type = item.itemType
		when (type)
		{

			ItemType.MOVIE ->
			{
				// Details open from the local database when ItemDatabase reports the item's status
				// as true, and from the server otherwise; movies and collections also pass the app
				// country, title lists only the language, and other item types are ignored.
				val connectionType = if (ItemDatabase.getItemStatus(item.idOnServer).value == true) ConnectionType.DB else ConnectionType.SERVER

				val fragmentArgs = Bundle()
				fragmentArgs.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, item.idOnServer)
				fragmentArgs.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, connectionType)
				fragmentArgs.putSerializable(ItemDetailsFragment.ArgumentKey.InitialItemCollectionType.name, ItemType.MOVIE)
				fragmentArgs.putSerializable(ItemDetailsFragment.ArgumentKey.ItemCountry.name, AppSettings.getCountry())
				fragmentArgs.putSerializable(ItemDetailsFragment.ArgumentKey.ItemLanguage.name, AppSettings.getLanguage())
				(this.activity as? MainBaseActivity)?.openFragmentWithArgs(Screen.COLLECTION_ITEM_DETAILS, fragmentArgs)
			}

			ItemType.MOVIE_COLLECTION ->
			{
				val connectionType = if (ItemDatabase.getItemStatus(item.idOnServer).value == true) ConnectionType.DB else ConnectionType.SERVER

				val fragmentArguments = Bundle()
				fragmentArguments.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, item.idOnServer)
				fragmentArguments.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, connectionType)
				fragmentArguments.putSerializable(ItemDetailsFragment.ArgumentKey.InitialItemCollectionType.name, ItemType.MOVIE_COLLECTION)
				fragmentArguments.putSerializable(ItemDetailsFragment.ArgumentKey.ItemCountry.name, AppSettings.getCountry())
				fragmentArguments.putSerializable(ItemDetailsFragment.ArgumentKey.ItemLanguage.name, AppSettings.getLanguage())
				(this.activity as? MainBaseActivity)?.openFragmentWithArgs(Screen.COLLECTION_ITEM_DETAILS, fragmentArguments)
			}

			ItemType.TITLE_LIST ->
			{
				val connectionType = if (ItemDatabase.getItemStatus(item.idOnServer).value == true) ConnectionType.DB else ConnectionType.SERVER

				val fragmentArguments = Bundle()
				fragmentArguments.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name, item.idOnServer)
				fragmentArguments.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name, connectionType)
				fragmentArguments.putSerializable(ItemDetailsFragment.ArgumentKey.InitialItemCollectionType.name, ItemType.TITLE_LIST)
				fragmentArguments.putSerializable(ItemDetailsFragment.ArgumentKey.ItemLanguage.name, AppSettings.getLanguage())
				(this.activity as? MainBaseActivity)?.openFragmentWithArgs(Screen.COLLECTION_ITEM_DETAILS, fragmentArguments)
			}

			else ->
			{
				// do nothing
			}
		}
	}

	/**
	 * Update views to reflect values
	 */
	private fun updateMovies()
	{
		// An empty movie list shows the placeholder, marks the counter as required in the dim
		// color and removes the adapter. Otherwise the counter reads, for example, "3 " plus the
		// movies label, and every call builds a new MovieCoverAdapter with a horizontal layout and
		// the fall-down layout animation, holding this fragment and the activity only through weak
		// references.
		when
		{
			this.list?.childMovies?.isEmpty() ?: false ->
			{
				this.moviesCounter?.text = this.getString(R.string.required)
				this.moviesCounter?.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.text_3Color))
				this.noMoviesPlaceholder?.visibility = View.VISIBLE
				this.moviesRecycler?.adapter = null
				this.moviesRecycler?.visibility = View.INVISIBLE
				this.manageMoviesButton?.setText(R.string.add)
			}

			else ->
			{
				this.moviesCounter?.text = this.list!!.childMovies.size.toString() + " " + this.getString(R.string.movies)
				this.moviesCounter?.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.text_1Color))
				this.noMoviesPlaceholder?.visibility = View.GONE
				if (this.moviesRecycler != null)
				{
					val adapter = MovieCoverAdapter(this.list!!, WeakReference<MovieCoverAdapter.OnItemClickListener>(this), WeakReference<Activity>(this.requireActivity()))
					this.moviesRecycler?.adapter = adapter
				}
				if (this.moviesRecycler != null)
				{
					val manager = LinearLayoutManager(this.requireContext(), LinearLayoutManager.HORIZONTAL, false)
					this.moviesRecycler?.layoutManager = manager
				}

				if (this.moviesRecycler != null)
				{
					val layoutAnim = AnimationUtils.loadLayoutAnimation(this.context, R.anim.layout_animation_fall_down)
					this.moviesRecycler?.layoutAnimation = layoutAnim
				}

				this.moviesRecycler?.visibility = View.VISIBLE
				this.manageMoviesButton?.text = this.getString(R.string.add) + "/" + this.getString(R.string.edit)
			}
		}
	}

	/**
	 * Update views to reflect values
	 */
	private fun updateDescription()
	{
		if (TextUtils.isEmpty(this.list?.description))
		{
			this.descriptionValue?.text = this.getString(R.string.not_required)
			this.descriptionValue?.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.text_3Color))
		}
		else
		{
			this.descriptionValue?.text = this.list?.description
			this.descriptionValue?.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.text_1Color))
		}
	}

	/**
	 * Update views to reflect values
	 */
	private fun updateLanguageViews()
	{
		// Flag and name come from the list's language; with no language set, the name falls back
		// to empty_string.
		this.languageFlag?.visibility = View.VISIBLE
		val status = this.list?.status?.iconResId ?: -1
		this.languageFlag?.setImageResource(status)
		val nativeNameResId = this.list?.status?.nameResId ?: R.string.empty_string
		this.languageValue?.text = this.getString(nativeNameResId)
		this.languageValue?.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.text_1Color))
	}

	/**
	 * Warn user about losing changes and exit
	 */
	private fun confirmExit()
	{
		// Only the exit-anyway button leaves, hiding the keyboard and passing this fragment to the
		// activity's onFragmentShown; the cancel button has no listener, so the dialog just closes
		// and the edits stay.
		val listener = DialogInterface.OnClickListener({ _, _ ->
			(this.activity as? MainBaseActivity)?.hideKeyboardFocused()
			(this.activity as? MainBaseActivity)?.onFragmentShown(this)
		})

		val dialog = AlertDialog.Builder(this.context).setTitle(R.string.create_list).setMessage(R.string.dialog_message_warning_loose_data_if_exit).setPositiveButton(R.string.exit_anyway, listener).setNegativeButton(R.string.cancel_exit, null).create()
		dialog.show()
	}

	/**
	 * Save list
	 */
	private fun saveList()
	{
		(this.activity as? MainBaseActivity)?.hideKeyboardFocused()

		// Checks run in order and the first failure shows a message and stops the save: at least
		// one movie, then the main title, then the English title.
		if (this.list!!.childMovies.isEmpty())
		{
			(this.activity as? MainBaseActivity)?.showMessageWithTitle(this.getString(R.string.movies), this.getString(R.string.dialog_message_movies_required_to_create_list))
			return
		}

		// Because && binds tighter than ||, the main title (sortTitle) is needed for private lists
		// and for public lists that are not multilinguistic; a public multilinguistic list with an
		// empty main title and English title "Top" passes this and the next check.
		if (this.list!!.isPrivate && TextUtils.isEmpty(this.list!!.sortTitle) || this.list!!.isPublic && !this.list!!.isMultilinguistic && TextUtils.isEmpty(this.list!!.sortTitle))
		{
			(this.activity as? MainBaseActivity)?.showMessageWithTitle(this.getString(R.string.title_required_title), this.getString(R.string.list_title_required))
			return
		}

		// A public multilinguistic list must have an English title whatever its main title holds.
		if (this.list!!.isPublic && this.list!!.isMultilinguistic && TextUtils.isEmpty(this.list!!.englishTitle))
		{
			(this.activity as? MainBaseActivity)?.showMessageWithTitle(this.getString(R.string.title_required_title), this.getString(R.string.list_english_title_required))
			return
		}

		if (this.list != null)
		{
			// Nothing is uploaded yet: a sync is requested with CREATE_CUSTOM_LIST as its item id,
			// and onSyncFinished starts the upload when that request comes back.
			val customTask = SyncManager.SyncRequest(SyncManager.SyncTrigger.CHANGING_COLLECTION)
			customTask.itemId = CustomListAction.CREATE_CUSTOM_LIST.name
			SyncManager.startSync(customTask)
		}
	}

	override fun onSyncRequested(params: SyncManager.SyncRequest)
	{
		super.onSyncRequested(params)
		// isUnavailable is checked before posting and again inside the posted block, because the
		// fragment can become unavailable between the callback and the UI-thread run that shows
		// the dialog.
		if (this.isUnavailable)
		{
			return
		}

		this.activity?.runOnUiThread({
			if (this.isUnavailable)
			{
				return@runOnUiThread
			}

			(this.activity as? MainBaseActivity)?.showProgressDialog(this.getString(R.string.checking_sync_state))
		})
	}

	override fun onSyncFinished(result: SyncManager.SyncResult, params: SyncManager.SyncRequest)
	{
		super.onSyncFinished(result, params)
		if (this.isUnavailable)
		{
			return
		}

		this.activity?.runOnUiThread({
			if (this.isUnavailable)
			{
				return@runOnUiThread
			}

			when
			{
				// The upload starts only for this screen's own request that ended without a
				// message and not complete; the saveTask check keeps a second finished sync from
				// starting another upload while one runs, and any other outcome just dismisses the
				// progress dialog.
				TextUtils.isEmpty(result.message) && !result.isComplete && params.itemId == CustomListAction.CREATE_CUSTOM_LIST.name ->
				{
					if (this.saveTask == null)
					{
						(this.activity as? MainBaseActivity)?.showWaitDialog()
						// The task reaches the fragment only through a weak reference and runs on
						// the shared thread pool; its outcome arrives in onListSynchronized.
						this.saveTask = ListUploadTask(WeakReference<ListUploadTask.UploadListener>(this), this.list!!)
						this.saveTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
					}
				}

				else ->
				{
					(this.activity as? MainBaseActivity)?.dismissProgressDialog()
				}
			}
		})
	}

	override fun onListSynchronized(message: String?, list: TitleListItem)
	{
		// Cleared before the availability check, so a later save can start a new upload even when
		// this callback arrives while the screen is away.
		this.saveTask = null

		if (this.isUnavailable)
		{
			return
		}

		(this.activity as? MainBaseActivity)?.dismissProgressDialog()

		// A non-empty message is shown in a non-cancelable dialog and the screen stays, keeping
		// the list for another try; an empty message is treated as success.
		if (!TextUtils.isEmpty(message))
		{
			val dialog = AlertDialog.Builder(this.requireContext()).setMessage(message).setCancelable(false).setPositiveButton(R.string.ok, null).create()
			dialog.show()
		}
		else
		{
			ItemDatabase.addCollectionKind(ListState.CollectionKind.LISTS)

			// wishlisted is read from the fragment's list, which createNewList sets to true, while
			// the message title comes from the list passed back by the upload, with "Unknown
			// Title" when it has none; onFragmentShown follows either directly or after OK.
			if (this.list!!.wishlisted)
			{
				val listener = DialogInterface.OnClickListener({ _, _ ->
					(this.activity as? MainBaseActivity)?.onFragmentShown(this)
				})

				var listTitle = list?.sortTitle
				if (listTitle == null)
				{
					listTitle = "Unknown Title"
				}

				val finalTitle = java.lang.String.format(this.getString(R.string.list_was_created_successfully), listTitle)
				val dialog = AlertDialog.Builder(this.requireContext()).setMessage(finalTitle).setCancelable(false).setPositiveButton(R.string.ok, listener).create()
				dialog.show()
			}
			else
			{
				(this.activity as? MainBaseActivity)?.onFragmentShown(this)
			}
		}
	}

	/**
	 * Create new title list
	 *
	 * @return new title list
	 */
	private fun createNewList(): TitleListItem
	{
		// Each new list gets a fresh id from a random UUID, the app's language, group
		// OWNED_FOR_KEEPS and the wishlisted flag; it starts private, so the multilinguistic row
		// stays hidden until the list is made public.
		val list = TitleListItem(UUID.randomUUID().toString())
		list.crew.collectionNumber = -1
		list.crew.group = MovieGroup.OWNED_FOR_KEEPS
		list.status = AppSettings.getLanguage()
		list.isPrivate = true
		list.wishlisted = true
		return list
	}

	/**
	 * Show dialog for setting multilinguistic value
	 */
	private fun showMultilinguisticDialog()
	{
		// Shown only for public non-English lists and not cancelable, so the user must pick one of
		// the two buttons, each of which sets the flag and redraws the buttons and
		// alternative-language rows; the language name fills both placeholders of the message.
		if (this.list!!.isPublic && this.list!!.status != Language.ENGLISH)
		{
			val dialog = AlertDialog.Builder(this.context).setTitle(this.getString(R.string.multilinguistic)).setMessage(String.format(this.getString(R.string.dialog_message_info_about_multilinguistic_lists), this.getString(this.list!!.status!!.nameResId), this.getString(this.list!!.status!!.nameResId))).setPositiveButton(this.getString(R.string.enable_multilinguistic), { _: DialogInterface, _: Int ->
				this.list!!.isMultilinguistic = true
				this.updateMultilinguisticButtons()
				this.updateMultilinguisticVisibility()
			}).setNegativeButton(String.format(this.getString(R.string.leave_only_language), this.getString(this.list!!.status!!.nameResId)), { _: DialogInterface, _: Int ->
				this.list!!.isMultilinguistic = false
				this.updateMultilinguisticButtons()
				this.updateMultilinguisticVisibility()
			}).setCancelable(false).show()
		}
	}

	/**
	 * Open TagsEditor fragment
	 *
	 * @param itemField itemField
	 * @param tags      tags
	 */
	private fun openTagsEditor(itemField: ItemField, tags: ArrayList<String>, titleStringRes: Int)
	{
		// itemField travels with the tags and comes back as the tag that handleEditTagsResult
		// switches on.
		val args = Bundle()
		args.putSerializable(EditTagsFragment.EditTagsArguments.Tag.name, itemField)
		args.putSerializable(EditTagsFragment.EditTagsArguments.Tags.name, tags)
		args.putInt(EditTagsFragment.EditTagsArguments.FragmentTitleStringResId.name, titleStringRes)
		(this.activity as? MainBaseActivity)?.openFragmentWithArgs(Screen.EDIT_TAGS, args)
	}

	/**
	 * Open TextEditor fragment
	 *
	 * @param itemField  itemField
	 * @param text       text
	 * @param titleResId titleResId
	 */
	private fun openTextEditor(itemField: ItemField, text: String, titleResId: Int)
	{
		// The itemField tag comes back in the result bundle and selects which field
		// handleEditTextResult updates.
		val args = Bundle()
		args.putSerializable(EditTextFragment.EditTextArguments.Tag.name, itemField)
		args.putString(EditTextFragment.EditTextArguments.InitialText.name, text)
		args.putInt(EditTextFragment.EditTextArguments.FragmentTitleStringResId.name, titleResId)
		(this.activity as? MainBaseActivity)?.openFragmentWithArgs(Screen.EDIT_TEXT, args)
	}

	/**
	 * Open language picker dialog
	 */
	private fun openLanguagePicker()
	{
		(this.activity as? MainBaseActivity)?.hideKeyboardFocused()
		// The current language is preselected, UNDEFINED when none is set; choosing one redraws
		// the flag, the multilinguistic row and the alternative-language rows, and may show the
		// multilinguistic dialog.
		DialogHelper.showLanguageFilterDropDown(this.context, this.list?.status ?: Language.UNDEFINED, false, { selectedLanguage ->
			this.list?.status = selectedLanguage
			this.updateLanguageViews()
			this.updateEnglishRowVisibility()
			this.updateMultilinguisticVisibility()
			this.showMultilinguisticDialog()
			this.hasChanges = true
		})
	}

	/**
	 * Open AddMissingDataFieldFragment fragment for adding movies
	 */
	private fun openAddMovies()
	{
		(this.activity as? MainBaseActivity)?.hideKeyboardFocused()

		// The picker is opened for a title list with an empty server id, the list's language and
		// no country, and its search allows picking several movies at once.
		val args = Bundle()
		args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name, ContributionField.MOVIES)
		args.putString(AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name, "")
		args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name, ItemType.TITLE_LIST)
		args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemLanguage.name, this.list!!.status)
		args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name, Country.UNDEFINED)
		args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowHelp.name, false)
		args.putBoolean(AddMissingDataFieldFragment.ArgumentKey.ShowDoneButton.name, true)

		// add initial data
		val initialItem = MissingDataItem()
		// The current movies go in as initial data through the genres field, the same field
		// handleAddMissingDataResult reads back from the result.
		initialItem.genres.addAll(this.list!!.childMovies)
		args.putSerializable(AddMissingDataFieldFragment.ArgumentKey.InitialData.name, initialItem)

		// add search criteria
		val criteria = Bundle()
		criteria.putBoolean(MovieContributeEditor.SearchExtra.AllowSearchMultiSelect.name, true)
		criteria.putString(MovieContributeEditor.SearchExtra.AcceptSearchButtonText.name, this.getString(R.string.add))

		// set search criteria arguments in main arguments bundle
		args.putBundle(AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldSpecificArguments.name, criteria)
		(this.activity as? MainBaseActivity)?.openFragmentWithArgs(Screen.ADD_MISSING_DATA_FIELD, args)
	}

	/**
	 * CustomListAction
	 */
	enum class CustomListAction
	{
		// The name serves as the SyncRequest item id, which onSyncFinished compares to recognise
		// the sync started by this screen's save.
		CREATE_CUSTOM_LIST,
		EDIT_CUSTOM_LIST
	}

	/**
	 * Open mode
	 */
	enum class Mode
	{
		// Read from the Mode argument; decides the screen title and the action label.
		Create,
		Edit
	}

	/**
	 * Arguments
	 */
	enum class Argument
	{
		// The names are bundle keys read by readArguments: Mode for the open mode, List for a
		// TitleListItem and Movies for an ArrayList of Movie.
		Mode,
		List,
		Movies
	}
}
