package parts.contribute

import android.app.AlertDialog
import android.graphics.Rect
import android.view.View
import android.view.View.MeasureSpec
import android.widget.EditText
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import dk.alvelor.mymovies4forandroidfree.R
import org.junit.Assert.assertTrue
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWindowManagerImpl
import parts.discover.ScreenHost

/**
 * A row, field or box of a form as the user reaches it: inside the screen's ScrollView, scrolled to, on the
 * screen with a height, and with its words (a field's label is beside it in its row).
 */
fun ScreenHost.reach(id: Int): View {
    val view = activity.findViewById<View>(id)
    val name = activity.resources.getResourceEntryName(id)
    val scroll = activity.findViewById<ScrollView>(R.id.scroll_container)
    var parent = view.parent
    while (parent != null && parent !== scroll) parent = parent.parent
    assertTrue("$name lies outside the ScrollView", parent === scroll)
    val decor = activity.window.decorView
    decor.measure(MeasureSpec.makeMeasureSpec(decor.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(decor.height, MeasureSpec.EXACTLY))
    decor.layout(0, 0, decor.width, decor.height)
    val rect = Rect(0, 0, view.width, view.height)
    scroll.offsetDescendantRectToMyCoords(view, rect)
    scroll.scrollTo(0, rect.top)
    assertTrue("$name is ${view.height} px tall or off the screen", view.isShown && view.height > 0 && view.getGlobalVisibleRect(Rect()))
    // a field's label is in its row: a group below the form's one column
    val rows = if (view is EditText) generateSequence(view.parent as View) { it.parent as View }.takeWhile { it.parent !== scroll }.toList() else listOf(view)
    assertTrue("$name has no words", rows.any { row -> views(row, TextView::class.java).any { it !is EditText && it.isShown && it.text.isNotBlank() } })
    return view
}

fun ScreenHost.tap(id: Int) {
    reach(id).performClick()
    idle()
}

fun ScreenHost.type(id: Int, text: String) = (reach(id) as EditText).setText(text)

/** Scrolls the list of the picker shown last (a popup or dialog) to the row that reads text, and taps it. */
fun ScreenHost.pick(text: String) {
    val list = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.reversed().firstNotNullOf { views(it, ListView::class.java).firstOrNull() }
    var position = 0
    while (true) {
        list.setSelection(position)
        list.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1500, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 1500)
        var row: View = views(list, TextView::class.java).firstOrNull { it.text.toString() == text } ?: run {
            position += maxOf(1, list.childCount - 1)
            check(position < list.count) { "no row $text" }
            null
        } ?: continue
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        idle()
        return
    }
}

/** Add on the editor shown, then in its dialog each row tapped and its value picked, what the dialog then shows checked, and Add. */
fun ScreenHost.addInDialog(add: Int, vararg rows: kotlin.Pair<Int, String>, check: (AlertDialog) -> Unit = {}) {
    tap(shown()!!.requireView().findViewById<View>(add))
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    for ((row, value) in rows) { dialog.findViewById<View>(row).performClick(); idle(); pick(value) }
    check(dialog)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
}
