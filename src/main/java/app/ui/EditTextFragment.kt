/*
 * Shows one editable text field filled from the InitialText argument and titled by the
 * FragmentTitleStringResId argument. onCreate reads the arguments before onCreateView binds the
 * field, so the initial text is ready when it is set. Pressing Done stores the field's text in a
 * result bundle that is not cancelled and notifies the activity. Any other exit leaves
 * getResultBundle to build a cancelled bundle carrying only the Tag.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import app.ui.NavigationHelper.Screen as Mode
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymovies4forandroidfree.R
import java.io.Serializable

/**
 * Single-field text editor. The title, initial text and tag come from arguments, and the outcome
 * is read from getResultBundle().
 */
class EditTextFragment : ScreenFragment(), Selectable {

    private var editText : EditText? = null
    private var tag : Serializable? = null
    /**
     * Null until Done is pressed; getResultBundle relies on that to report a cancelled edit.
     */
    private var resultBundle: Bundle? = null
    private var titleResId:Int = R.string.empty_string
    private var initialText: String = ""

    enum class EditTextArguments {
       Tag,
       FragmentTitleStringResId,
       InitialText
    }

    enum class EditTextResult {
        Tag,
        ResultText,
        Cancelled
    }

    override fun getTitleResId(): Int {
        return this.titleResId
    }

    override fun getScreen(): Mode {
        return Mode.EDIT_TEXT
    }

    private fun returnResult() {
        val bundle = Bundle()
        this.resultBundle = bundle
        bundle.putSerializable(EditTextResult.Tag.name, tag)
        bundle.putBoolean(EditTextResult.Cancelled.name, false)
        // Falls back to an empty string when the field is not bound.
        bundle.putString(EditTextResult.ResultText.name, editText?.text?.toString() ?: "")
        (activity as? MainBaseActivity)?.onFragmentShown(this)
    }


    /**
     * Lazily created: without an earlier Done, the caller gets Cancelled true with the original
     * Tag and no ResultText key.
     */
    override fun getResultBundle(): Bundle? {
        if (this.resultBundle == null) {
            this.resultBundle = Bundle()
            this.resultBundle!!.putSerializable(EditTextResult.Tag.name, this.tag)
            this.resultBundle!!.putBoolean(EditTextResult.Cancelled.name, true)
        }
        return this.resultBundle
    }

    /**
     * Always false, so leaving this screen never asks for confirmation and unsaved text is not
     * returned.
     */
    override fun isSelected(): Boolean {
        return false
    }

    private fun bindViews(view: View) {
        editText = (view.findViewById(R.id.edit_text) as EditText?)
        // The layout must contain the edit_text view; the non-null assertion throws otherwise.
        editText!!.setText(initialText)
    }


    private fun onDoneSelected(item: MenuItem): Boolean {
        returnResult()
        return true
    }

    private fun readArguments() {
        // Bundle.getInt returns 0 for a missing key, so the empty_string fallback applies only
        // when there are no arguments at all.
        this.titleResId = arguments?.getInt(EditTextArguments.FragmentTitleStringResId.name) ?: R.string.empty_string
        this.initialText = arguments?.getString(EditTextArguments.InitialText.name) ?: ""
        this.tag = arguments?.getSerializable(EditTextArguments.Tag.name)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)
        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.edit_text_fragment, container, false)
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
        // Replaces any existing items with a single Done action that is always shown in the action
        // bar.
        menu.clear()
        val menuItemDone = menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done))
        menuItemDone.setOnMenuItemClickListener { onDoneSelected(it) }
        menuItemDone.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onResume() {
        super.onResume()
        val autoFocusView = editText
        if (autoFocusView != null) {
            autoFocusView.requestFocusFromTouch()
            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            // It opens the keyboard on the field each time
            // the screen resumes.
            imm?.showSoftInput(autoFocusView, InputMethodManager.SHOW_IMPLICIT)
        }
    }



}
