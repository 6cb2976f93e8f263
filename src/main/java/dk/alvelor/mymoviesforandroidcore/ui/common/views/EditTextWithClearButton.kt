/*
 * Compound field that inflates an edit text with a clear button inside this frame and wires them
 * together. Text changes go through ClearButtonTextWatcher, which toggles the button and forwards
 * to the watcher stored here. Pressing the button empties the text, which runs that same path, and
 * then calls the stored click listener. Both listeners are optional state held by this view and
 * dropped by clearListeners. Text, hint and background colour are reached by looking up the inner
 * views by id each time.
 */
package dk.alvelor.mymoviesforandroidcore.ui.common.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import dk.alvelor.mymovies4forandroidfree.R

class EditTextWithClearButton : FrameLayout {
    private var clearClickListener: View.OnClickListener? = null
    private var textWatcher: TextWatcher? = null

    constructor(context : Context) : super(context) {
        initView(context)
    }

    constructor(context : Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initView(context)
    }

    constructor(context : Context, attributeSet: AttributeSet, defStyleAttr : Int) : super(context, attributeSet, defStyleAttr) {
        initView(context)
    }

    private fun initView(context: Context)
    {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with this view as root but not attached, so the view gets FrameLayout params,
        // which are then widened to fill this view before addView.
        val view: View = inflater.inflate(R.layout.mymovies_edit_text, this, false)
        val editText: EditText = view.findViewById(R.id.mymovies_edit_text_edit)
        val clearTextView: TextView = view.findViewById(R.id.mymovies_edit_text_clear)
        val editTextWithClearButton: EditTextWithClearButton = this

        editText.addTextChangedListener(ClearButtonTextWatcher(clearTextView, this))

        // Clearing sets empty text, which first runs the watcher above (hiding the button and
        // forwarding the change), and only then notifies the click listener.
        clearTextView.setOnClickListener { view -> onClearClicked(editText, editTextWithClearButton, clearTextView, view) }

        val layoutParams: ViewGroup.LayoutParams = view.layoutParams

        layoutParams.width = LayoutParams.MATCH_PARENT
        layoutParams.height = LayoutParams.MATCH_PARENT

        view.layoutParams = layoutParams

        addView(view)
    }

    val editText: EditText
        get() {
            return findViewById(R.id.mymovies_edit_text_edit)
        }

    fun clearListeners() {
        clearClickListener = null
        textWatcher = null
    }

    fun setClearClickListener(listener: View.OnClickListener) {
        clearClickListener = listener
    }

    fun setTextWatcher(watcher: TextWatcher) {
        textWatcher = watcher
    }

    fun setHint(hint: String) {
        findViewById<EditText>(R.id.mymovies_edit_text_edit).hint = hint
    }

    var text: String
        get() {
            return findViewById<EditText>(R.id.mymovies_edit_text_edit).text.toString()
        }
        set(value: String) {
            findViewById<EditText>(R.id.mymovies_edit_text_edit).setText(value)
        }

    /**
     * Needs the inner layout's background to be a layer drawable holding two gradient shapes with
     * these ids, so it must not follow clearBackground; both shapes get the same colour.
     */
    fun setShapeColor(color: Int){
        val linearLayout = findViewById<LinearLayout>(R.id.mymovies_edit_text)
        val layerDrawable = linearLayout.background as LayerDrawable
        val itemShape1 = layerDrawable.findDrawableByLayerId(R.id.mymovies_edit_text_shapeitem1) as GradientDrawable
        itemShape1.setColor(color)
        val itemShape2 = layerDrawable.findDrawableByLayerId(R.id.mymovies_edit_text_shapeitem2) as GradientDrawable
        itemShape2.setColor(color)
    }

    fun clearBackground(){
        val linearLayout = findViewById<LinearLayout>(R.id.mymovies_edit_text)
        linearLayout.background = null
    }

    companion object {
        fun getTextWatcher(view: EditTextWithClearButton): TextWatcher? {
            return view.textWatcher
        }
        private fun onClearClicked(editText: EditText, editTextWithClearButton: EditTextWithClearButton, clearTextView: TextView, view:  View) {
            editText.setText("")

            // Read at click time, so the latest setClearClickListener wins; with none set, the
            // text is still cleared.
            val listener: View.OnClickListener? = editTextWithClearButton.clearClickListener

            if (listener != null) {
                listener.onClick(clearTextView)
            }
        }
    }
}
