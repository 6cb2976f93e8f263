/*
 * Panel with a hint text and a hint button whose texts may be set before or after inflation. Each
 * setter stores its value and, once onFinishInflate has bound the child views, also pushes it onto
 * them; bindViews copies across any values stored before inflation.
 */
package dk.alvelor.mymoviesforandroidcore.ui.common.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import dk.alvelor.mymovies4forandroidfree.R

class InfoPanelView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private var hintButton: RelativeLayout? = null
    private var hintButtonText: TextView? = null
    private var buttonText: String? = null
    private var hintTextView: TextView? = null
    private var hintText: String? = null

    private fun bindViews() {
        hintTextView = findViewById(R.id.info_hint_text)
        hintButton = findViewById(R.id.info_hint_button)
        hintButtonText = findViewById(R.id.info_hint_button_text)
        hintButtonText!!.text = buttonText
        hintTextView!!.text = hintText
    }

    /**
     * Ignored until the views are bound, since the button reference is still null then.
     */
    fun setHintButtonClickListener(listener: OnClickListener?) {
        if (hintButton != null) {
            hintButton!!.setOnClickListener(listener)
        }
    }

    fun setButtonText(text: String?) {
        // A null text is stored but leaves the shown text unchanged.
        if (text != null) {
            if (hintButtonText != null) {
                hintButtonText!!.text = text
            }
        }
        buttonText = text
    }

    fun setHintText(text: String?) {
        if (text != null) {
            if (hintTextView != null) {
                hintTextView!!.text = text
            }
        }
        hintText = text
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        bindViews()
    }
}
