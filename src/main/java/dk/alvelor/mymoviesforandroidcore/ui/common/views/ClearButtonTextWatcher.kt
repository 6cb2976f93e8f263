/*
 * Text watcher that shows the clear button only while the text is non-empty, then forwards
 * afterTextChanged to whatever watcher the owning EditTextWithClearButton currently holds.
 */
package dk.alvelor.mymoviesforandroidcore.ui.common.views

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

class ClearButtonTextWatcher(private val clearButton: TextView, private val button: EditTextWithClearButton) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
        clearButton.visibility = if (s.length == 0) View.GONE else View.VISIBLE
        // Read on every change, so later setTextWatcher or clearListeners calls take effect
        // immediately.
        val watcher = EditTextWithClearButton.getTextWatcher(button)

        watcher?.afterTextChanged(s)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}
