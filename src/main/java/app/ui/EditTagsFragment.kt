/*
 * Collects a list of tag strings from the user, starting from the Tags argument and offering
 * stored tags from ItemDatabase as suggestions. onCreate reads the arguments and suggestions
 * first. onCreateView then copies the initial tags into the working list and draws it. Typing, the
 * add button and the flow view's delete action all edit that list and redraw it through
 * refreshTags, and each of them sets the modified flag that decides whether backing out asks for
 * confirmation. Done stores a result bundle that is not cancelled and notifies the activity; any
 * other exit leaves getResultBundle to build a cancelled one.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.database.ItemDatabase
import app.ui.NavigationHelper.Screen as Mode
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.common.views.TagsFlowView
import dk.alvelor.mymovies4forandroidfree.R
import java.io.Serializable

/**
 * Screen for editing a list of tag strings. The caller reads the outcome from getResultBundle(), keyed
 * by EditTagsResult names.
 */
class EditTagsFragment : ScreenFragment(), Selectable, TagsFlowView.TagActionListener {

    private var tagsContainer : LinearLayout? = null
    private var tagsView : TagsFlowView? = null
    private var newTagEditText : EditText? = null
    private var addTagButton: TextView? = null
    private var tag : Serializable? = null
    /**
     * Stays null until Done is pressed, so getResultBundle can tell a finished edit from a
     * cancelled one.
     */
    private var resultBundle: Bundle? = null

    private var noTagsPlaceholder : TextView? = null
    private var tagsSummary : TextView? = null

    /**
     * Set by any typing, add or delete, even if the list ends up unchanged; isSelected uses it to
     * decide whether to ask before discarding.
     */
    private var modified = false

    /**
     * Tags passed in by the caller, filled in onCreate and copied into tags when the view is
     * bound.
     */
    private val initialTags : ArrayList<String> = arrayListOf()
    /**
     * Working list shown in the flow view; nulls are filtered out before display.
     */
    private val tags : ArrayList<String?> = arrayListOf()
    /**
     * All tags from ItemDatabase, loaded once in onCreate.
     */
    private val suggestedTags : ArrayList<String?> = arrayListOf()
    /**
     * Suggestions not currently in tags: an entry leaves when it is added and comes back on delete
     * only if it was a stored suggestion.
     */
    private val availableTags : ArrayList<String?> = arrayListOf()

    enum class EditTagsArguments {
        Tag,
        FragmentTitleStringResId,
        Tags
    }

    enum class EditTagsResult {
        Tag,
        ResultTags,
        Cancelled
    }

    override fun getTitleResId(): Int {
        return R.string.tags
    }

    override fun getScreen(): Mode {
        return Mode.EDIT_TAGS
    }

    private fun addNewTags() {
        modified = true
        // Comma-separated input adds several tags at once. For example, " drama, ,comedy,drama"
        // yields drama and comedy once each, because blanks are skipped after trimming and
        // duplicates are checked against tags.
        val newTags = newTagEditText?.text?.split(",") ?: arrayListOf()
        for(newTag in newTags) {
            val _newTag = newTag.trim()
            if (!TextUtils.isEmpty(_newTag)) {
                if (!tags.contains(_newTag)) {
                    tags.add(_newTag)
                }
                if (availableTags.contains(_newTag)) {
                    availableTags.remove(_newTag)
                }
            }
        }
        // Clearing the field fires the text watcher, which sets modified again.
        newTagEditText?.setText("")
        refreshTags(tags)
    }

    private fun returnResult() {
        val bundle = Bundle()
        this.resultBundle = bundle
        bundle.putSerializable(EditTagsResult.Tag.name, tag)
        bundle.putBoolean(EditTagsResult.Cancelled.name, false)
        // The result list is taken from what the flow view holds, not from tags, and is an empty
        // list when the view is missing.
        bundle.putSerializable(EditTagsResult.ResultTags.name, tagsView?.getTags() ?: arrayListOf<String>())
        (activity as? MainBaseActivity)?.onFragmentShown(this)
    }

    override fun onTagDeleted(tag: String) {
        modified = true
        tags.remove(tag)
        refreshTags(tags)
        // A deleted tag becomes available again only if it came from the stored suggestions; a tag
        // the user typed is simply dropped.
        if (suggestedTags.contains(tag)) {
            availableTags.add(tag)
        }
    }

    override fun getResultBundle(): Bundle? {
        // Built lazily: if Done was never pressed, the caller gets Cancelled true with the
        // original Tag and no ResultTags key.
        if (this.resultBundle == null) {
            this.resultBundle = Bundle()
            this.resultBundle!!.putSerializable(EditTagsResult.Tag.name, this.tag)
            this.resultBundle!!.putBoolean(EditTagsResult.Cancelled.name, true)
        }
        return this.resultBundle
    }

    // Returns true when unsaved changes made a discard confirmation necessary
    override fun isSelected(): Boolean {
        return if (modified) {
            confirmDiscard()
            true
        } else {
            (activity as? MainBaseActivity)?.hideKeyboardFocused()
            false
        }
    }

    private fun bindViews(view: View) {

        tagsContainer = (view.findViewById(R.id.tags_container) as LinearLayout?)
        tagsView = (view.findViewById(R.id.tags_value) as TagsFlowView?)
        tagsView?.setShowDeleteButtons(true)
        tagsView?.setListener(this)

        noTagsPlaceholder = view.findViewById(R.id.no_tags_placeholder)

        tagsSummary = view.findViewById(R.id.tags_summary)

        newTagEditText = view.findViewById<View>(R.id.new_tag_edit_text) as EditText?
        newTagEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                modified = true
            }
        })

        addTagButton = view.findViewById<View>(R.id.add_new_tag_button) as TextView?
        addTagButton?.setOnClickListener { onAddTagClicked(it) }

        // Runs after readArguments in onCreate, so initialTags is already filled here.
        tags.addAll(this.initialTags)
        this.refreshTags(tags)
    }

    private fun onAddTagClicked(view: View) {
        addNewTags()
    }

    private fun loadSuggestions() {
        this.suggestedTags.addAll(ItemDatabase.getTags())
        this.availableTags.addAll(this.suggestedTags)
    }

    private fun onDoneSelected(item: MenuItem): Boolean {
        returnResult()
        return true
    }

    private fun readArguments() {
        // The Tags argument must be present and hold an ArrayList of strings; the cast throws
        // otherwise.
        this.initialTags.addAll(arguments?.getSerializable(EditTagsArguments.Tags.name) as ArrayList<String>)
        this.tag = arguments?.getSerializable(EditTagsArguments.Tag.name)
    }

    private fun confirmDiscard() {
        // The negative button has no listener, so choosing it only closes the dialog and editing
        // continues.
        AlertDialog.Builder(context)
                .setTitle(R.string.create_list)
                .setMessage(R.string.dialog_message_warning_loose_data_if_exit)
                .setPositiveButton(R.string.exit_anyway) { dialog, id ->
                    exitWithoutSaving(dialog,id)
                }
                .setNegativeButton(R.string.cancel_exit, null)
                .create().show()
    }

    /**
     * Leaves resultBundle null, so the caller reads a cancelled result from getResultBundle.
     */
    private fun exitWithoutSaving(dialog: DialogInterface?, id: Int) {
        (activity as? MainBaseActivity)?.hideKeyboardFocused()
        (activity as? MainBaseActivity)?.onFragmentShown(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)
        readArguments()
        loadSuggestions()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.edit_tags_fragment, container, false)
        bindViews(view)
        return view
    }

    override fun onPause() {
        super.onPause()
        (activity as? MainBaseActivity)?.hideKeyboard()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        if (activity == null) {
            return
        }
        // Removes whatever items were there, so the screen shows only its own Done action.
        menu.clear()
        val menuItemDone = menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done))
        menuItemDone.setOnMenuItemClickListener { onDoneSelected(it) }
        menuItemDone.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onResume() {
        super.onResume()
        val autoFocusView = newTagEditText
        if (autoFocusView != null) {
            autoFocusView.requestFocusFromTouch()
            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            // The keyboard opens on the new-tag field on
            // every resume.
            imm?.showSoftInput(autoFocusView, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    override fun onTagClicked(tag: String) {

    }

    private fun refreshTags(tags: ArrayList<String?>) {
        // An empty list hides the container with INVISIBLE rather than GONE, so it keeps its
        // space, and the summary text stays as it was.
        if (tags.isEmpty()){
            noTagsPlaceholder?.visibility = View.VISIBLE
            tagsView?.setTags(ArrayList(tags.filterNotNull()), true)
            tagsContainer?.visibility = View.INVISIBLE
        }
        else{
            noTagsPlaceholder?.visibility = View.INVISIBLE
            tagsView?.setTags(ArrayList(tags.filterNotNull()), true)
            tagsContainer?.visibility = View.VISIBLE
            // For three tags this reads "3 " followed by the tags string resource.
            tagsSummary?.text = "${tags.size} ${getString(R.string.tags)}"
        }
    }

}
