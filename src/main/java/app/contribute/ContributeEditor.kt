package app.contribute

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import app.movies.ContributionField
import java.lang.ref.WeakReference

/**
 * Base view for the editor of a single missing data field.
 */
abstract class ContributeEditor(
    context: Context?,
    fragmentRef: WeakReference<*>,
    val missingDataField: ContributionField
) : View(context) {

    /** The screen that hosts the editor: only AddMissingDataFieldFragment creates editors. */
    @Suppress("UNCHECKED_CAST")
    val fragmentRef = fragmentRef as WeakReference<AddMissingDataFieldFragment>
    val fragmentWeakRef get() = fragmentRef

    val separator = "|"

    /** Layout resource to inflate for this editor. */
    abstract fun getLayoutRes(): Int

    /** Find and bind all views within [editorView]. Called after inflation. */
    protected abstract fun bindViews(editorView: View)

    /** Build and return the [MissingDataItem] for this editor's current state. */
    abstract fun toData(): MissingDataItem

    /**
     * Does nothing by default; subclasses override it to load existing data.
     */
    open fun applyData(data: MissingDataItem?) {}

    /** Inflate layout and bind views into [containerView]. */
    fun inflateInto(containerView: android.widget.RelativeLayout) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent, so the layout params have to be set below before the view is
        // added to the container.
        val editorView = inflater.inflate(getLayoutRes(), null)
        // Views are bound before the editor view is attached to the container.
        bindViews(editorView)
        editorView.layoutParams = android.widget.RelativeLayout.LayoutParams(
            android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
            android.widget.RelativeLayout.LayoutParams.MATCH_PARENT
        )
        containerView.addView(editorView)
    }

    open fun onCreated(savedInstanceState: Bundle?) {}

    open fun onAttach() {}

    /**
     * Save editor state into [outState].
     * Override as needed.
     */
    open fun saveState(outState: Bundle) {}

    /**
     * Restore state saved via [saveState].
     * Override as needed.
     */
    open fun restoreState(savedInstanceState: Bundle) {}

    open fun onStop() {}

    open fun onPause2() {}

    open fun isComplete(): Boolean = false

    open fun isModified(): Boolean = false

    /** Whether the field must be filled before the screen can be left; the host reports it as selected. */
    open fun isRequired(): Boolean = false

    /**
     * Release any held image resources.
     */
    open fun releaseImages() {}

    /**
     * Join a list of strings with the common [separator].
     */
    fun joinValues(values: ArrayList<String>): String {
        // Joins with the separator, dropping the trailing one: ["a", "b"] gives "a|b", ["a"] gives
        // "a" and an empty list gives "".
        return if (values.size == 1) {
            values[0]
        } else {
            var joined = ""
            for (s in values) {
                joined += s + separator
            }
            if (joined.isNotEmpty()) {
                joined.substring(0, joined.length - 1)
            } else joined
        }
    }
}
