package parts.discover

import android.os.Looper
import androidx.fragment.app.Fragment
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.ItemDatabase
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import parts.model.TestDatabase
import settings.AppSettings
import settings.SettingKey
import standin.WebServiceStandIn

/** The main activity of a signed-in user, against the stand-in web service; screens open through its factory. */
class ScreenHost {
    val server = WebServiceStandIn()
    private var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()

    fun start(vararg users: String): ScreenHost = prepare(*users).launch()

    /** An empty database file of this test's own, removed again by stop(). */
    fun freshDatabase(): ScreenHost {
        TestDatabase.open("items")
        return this
    }

    /** An empty database where the app keeps it, in the data folder that log out and clearing empty. */
    fun dataFolderDatabase(): ScreenHost {
        freshDatabase()
        ItemDatabase.close()
        ItemDatabase.databaseFile = null
        return this
    }

    /** The stand-in as ServerUrl, the users registered and the first one signed in; no activity yet. */
    fun prepare(vararg users: String): ScreenHost {
        AppSettings.init(RuntimeEnvironment.getApplication())
        // FileProvider keeps the folders it read first, and each test has new ones
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        AppSettings.getPreferences().edit().putString(SettingKey.ServerUrl.name, server.start()).commit()
        for (user in users) register(user)
        signIn(users[0])
        return this
    }

    /** Builds the main activity, which opens its start screen. */
    fun launch(): ScreenHost {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return this
    }

    /** The app closed and started again: the activity is destroyed and a new one built. */
    fun restart(): ScreenHost {
        controller?.pause()?.stop()?.destroy()
        return launch()
    }

    fun register(user: String) {
        ApiCall(ApiEndpoint.CreateUser).addParam("username", user).addParam("password", "secret").addParam("name", user.uppercase()).execute()
    }

    fun signIn(user: String) = AppSettings.saveCredentials(user, "secret")

    fun stop() {
        settle()
        controller?.pause()?.stop()?.destroy()
        server.stop()
        TestDatabase.close()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Turns the device to the qualifiers (e.g. "+land"), as the user rotating it does. */
    fun turn(qualifiers: String) {
        RuntimeEnvironment.setQualifiers(qualifiers)
        // the recreated activity's window is shown again, as after the first start
        controller!!.configurationChange().visible()
        idle()
    }

    /** Lets the main looper run until the condition holds (background tasks post their results to it). */
    fun waitFor(seconds: Long = 30, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            // the clock moves on too, so that animations and scrolls settle
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The user's sync from the drawer, run to its end: the app's collection is then the server's. */
    fun sync(seconds: Long = 30) {
        activity.onSyncStartRequested()
        waitFor(seconds) { app.api.SyncManager.collectionTask == null && !app.api.SyncManager.isBusy() }
    }

    fun <T : Fragment> open(screen: Screen, args: android.os.Bundle? = null): T {
        activity.openFragmentWithArgs(screen, args)
        idle()
        @Suppress("UNCHECKED_CAST")
        return shown() as T
    }

    fun <T : android.view.View> views(root: android.view.View, type: Class<T>): List<T> {
        val found = ArrayList<T>()
        if (type.isInstance(root)) found.add(type.cast(root)!!)
        if (root is android.view.ViewGroup) for (i in 0 until root.childCount) found.addAll(views(root.getChildAt(i), type))
        return found
    }

    /** The row of the list below root that shows the title, laid out as on a phone screen. */
    fun row(root: android.view.View, title: String): android.view.View? {
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 4000)
        var view: android.view.View = views(root, android.widget.TextView::class.java).firstOrNull { it.isShown && it.text.toString() == title } ?: return null
        while (view.parent !is androidx.recyclerview.widget.RecyclerView) view = view.parent as android.view.View
        return view
    }

    /** The shown row of the shown screen whose texts include the text (the nearest view above them that takes a tap), laid out as on a phone screen. */
    fun rowWith(text: String): android.view.View? {
        val root = shown()?.view ?: return null
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(8000, android.view.View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 8000)
        var row: android.view.View = views(root, android.widget.TextView::class.java).firstOrNull { it.isShown && it.text.contains(text) } ?: return null
        while (!row.hasOnClickListeners()) row = row.parent as android.view.View
        return row
    }

    /** Taps the view as a finger does: on the screen laid out as a phone's, it shows and has a height. */
    fun tap(view: android.view.View) {
        layOutScreen()
        check(view.isShown && view.height > 0) { "$view is ${view.height} px tall" }
        view.performClick()
        idle()
    }

    fun layOutScreen() = activity.window.decorView.apply {
        measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /** A finger's tap on the screen at the view's centre: whatever lies on top there takes it (a view hidden or covered does not). Moves then settle. */
    fun touch(view: android.view.View) {
        layOutScreen()
        fingerAt(view, android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    }

    /** A finger put down (and lifted, with ACTION_UP) on the shown word: the touch goes to whatever lies under it on the screen laid out as a phone's. */
    fun fingerOn(word: String, vararg actions: Int): android.widget.TextView {
        val text = views(layOutScreen(), android.widget.TextView::class.java).single { it.isShown && it.text.toString() == word }
        fingerAt(text, *actions)
        idle()
        return text
    }

    /** The actions dispatched to the window at the view's centre. */
    private fun fingerAt(view: android.view.View, vararg actions: Int) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = android.os.SystemClock.uptimeMillis()
        for (action in actions) {
            activity.window.decorView.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
    }

    /** The word's contrast to what its control draws behind its middle (as drawn). */
    fun contrastOnControl(text: android.widget.TextView): Double = contrast(text.currentTextColor, behind(text))

    /** The colour behind the view's middle: its own background and those of the views it lies in, laid over each other from the first opaque one. */
    private fun behind(view: android.view.View): Int {
        var on: android.view.View? = view
        val drawn = ArrayList<Int>()
        while (on != null && (drawn.isEmpty() || android.graphics.Color.alpha(drawn.last()) < 255)) {
            on.background?.let { drawn.add(drawnAt(view, on!!, it)) }
            on = on.parent as? android.view.View
        }
        return drawn.reversed().reduce { under, over -> androidx.core.graphics.ColorUtils.compositeColors(over, under) }
    }

    /** The colour that the drawable, drawn over the whole of the view beneath, gives at the middle of the view on it. */
    private fun drawnAt(view: android.view.View, beneath: android.view.View, drawable: android.graphics.drawable.Drawable): Int {
        val drawn = android.graphics.Bitmap.createBitmap(beneath.width, beneath.height, android.graphics.Bitmap.Config.ARGB_8888)
        val bounds = drawable.copyBounds()
        drawable.setBounds(0, 0, beneath.width, beneath.height)
        drawable.draw(android.graphics.Canvas(drawn))
        drawable.bounds = bounds
        val (middle, under) = listOf(view, beneath).map { IntArray(2).also { at -> it.getLocationInWindow(at) } }
        return drawn.getPixel(middle[0] - under[0] + view.width / 2, middle[1] - under[1] + view.height / 2)
    }

    /** Each text of the dialog with its contrast to the dialog's background in the app's theme (3 or more reads). */
    fun contrasts(dialog: android.app.Dialog): List<Pair<String, Double>> {
        val background = android.util.TypedValue().also { dialog.context.theme.resolveAttribute(android.R.attr.colorBackgroundFloating, it, true) }.data
        return views(dialog.window!!.decorView, android.widget.TextView::class.java).filter { it.text.isNotEmpty() }.map { text ->
            text.text.toString() to contrast(text.currentTextColor, background)
        }
    }

    /**
     * What reads under 3:1 below root (the whole toolbar unless given), laid out as on a phone: each shown text, or the
     * hint of an empty field (in its own colour, or its span's), and each icon ("icon" and its button's word) on what lies
     * behind it, each toolbar button that shows an icon with no word ("no word" and its title), and each button's word that
     * is cut ("cut" and the word): it lies outside root or breaks inside a word; and each text that has more lines than its
     * height shows or is cut short with an ellipsis, such as a title, and each hint wider than its one-line field (also "cut").
     */
    fun faintOnToolbar(root: android.view.View = activity.findViewById(R.id.toolbar)): List<String> {
        check(org.robolectric.config.ConfigurationRegistry.get(org.robolectric.annotation.GraphicsMode.Mode::class.java) == org.robolectric.annotation.GraphicsMode.Mode.NATIVE) { "measured as drawn: native graphics only" }
        layOutScreen()
        val (left, top) = IntArray(2).also { root.getLocationInWindow(it) }
        return views(root, android.view.View::class.java).filter { it.isShown && it.width > 0 }.flatMap { view ->
            val text = view as? android.widget.TextView
            val hinted = text != null && text.text.isEmpty() && !text.hint.isNullOrEmpty()
            val word: CharSequence = (if (hinted) text!!.hint else text?.text) ?: ""
            val span = (word as? android.text.Spanned)?.getSpans(0, word.length, android.text.style.ForegroundColorSpan::class.java)?.firstOrNull()
            val color = span?.foregroundColor ?: if (hinted) text!!.currentHintTextColor else text?.currentTextColor
            val icon = (view as? android.widget.ImageView)?.drawable ?: text?.compoundDrawables?.firstOrNull { it != null }
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            val button = generateSequence(view) { it.parent as? android.view.View }.takeWhile { it !== root.parent }.any { it.isClickable }
            val clipped = (text?.layout?.height ?: 0) > view.height - (text?.compoundPaddingTop ?: 0) - (text?.compoundPaddingBottom ?: 0) ||
                hinted && text!!.maxLines == 1 && android.text.Layout.getDesiredWidth(word, text.paint) > text.width - text.compoundPaddingLeft - text.compoundPaddingRight
            val cut = at[0] < left || at[1] < top || at[0] + view.width > left + root.width || at[1] + view.height > top + root.height ||
                text?.layout?.let { lines -> (0 until lines.lineCount - 1).any { !word[lines.getLineEnd(it) - 1].isWhitespace() } } == true
            listOfNotNull(
                word.toString().trim().takeIf { color != null && word.isNotEmpty() && contrast(color, behind(view)) < 3 },
                "icon ${if (word.isNotEmpty()) word else view.contentDescription}".takeIf { icon != null && contrast(drawnAt(view, view, icon), behind(view)) < 3 },
                "no word ${(view as? androidx.appcompat.view.menu.ActionMenuItemView)?.itemData?.title}".takeIf { view is androidx.appcompat.view.menu.ActionMenuItemView && word.isEmpty() },
                "cut $word".takeIf { text != null && word.isNotEmpty() && (button && cut || clipped || text.layout?.let { lines -> (0 until lines.lineCount).any { lines.getEllipsisCount(it) > 0 } } == true) })
        }
    }

    /** The contrast ratio of a text's colour, laid over the colour behind it, to that colour (3 or more reads). */
    fun contrast(color: Int, behind: Int): Double {
        val (a, b) = listOf(androidx.core.graphics.ColorUtils.compositeColors(color, behind), behind).map { android.graphics.Color.luminance(it) + 0.05 }
        return maxOf(a, b) / minOf(a, b)
    }

    /** Types the query into the search field of the toolbar and presses the keyboard's search key. */
    fun searchInToolbar(query: String) {
        val field = views(activity.findViewById(R.id.toolbar), android.widget.EditText::class.java).first()
        field.setText(query)
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
    }

    /** Ticks the row (found again after each change) by a finger on its select button's word: its mark, an empty box before and filled after, shows at 3:1 on the list (as drawn). */
    fun tick(row: () -> android.view.View) {
        val marks = ArrayList<Pair<android.graphics.Bitmap, Int>>()
        fun mark(): android.graphics.Bitmap {
            val icon = row().findViewById<android.widget.ImageView>(R.id.select_button_icon)
            val back = generateSequence<android.view.View>(icon) { it.parent as? android.view.View }.firstNotNullOf { (it.background as? android.graphics.drawable.ColorDrawable)?.color }
            val drawn = android.graphics.Bitmap.createBitmap(24, 24, android.graphics.Bitmap.Config.ARGB_8888)
            val bounds = icon.drawable.copyBounds()
            icon.drawable.setBounds(0, 0, 24, 24)
            icon.drawable.draw(android.graphics.Canvas(drawn))
            icon.drawable.bounds = bounds
            marks.add(drawn to back)
            return drawn
        }
        mark()
        // the word shows once the row's status has loaded
        waitFor { touch(views(row().findViewById(R.id.select_button), android.widget.TextView::class.java).singleOrNull { it.isShown && it.text.toString() == "Select" } ?: return@waitFor false); android.graphics.Color.alpha(mark().getPixel(12, 12)) == 255 }
        check(android.graphics.Color.alpha(marks.first().first.getPixel(12, 12)) == 0 && marks.all { (drawn, back) -> contrast(drawn.getPixel(3, 12), back) >= 3 }) { "marks ${marks.map { Integer.toHexString(it.first.getPixel(3, 12)) + " on " + Integer.toHexString(it.second) }}" }
    }

    fun shown(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    companion object {
        /** Lets the app's background tasks end and their results reach the screen, so that none outlives the test that started it. */
        @JvmStatic
        fun settle() {
            val tasks = android.os.AsyncTask.THREAD_POOL_EXECUTOR as java.util.concurrent.ThreadPoolExecutor
            val looper = shadowOf(Looper.getMainLooper())
            val end = System.currentTimeMillis() + 30_000
            var quiet = 0
            // a result may start the next task: quiet twice in a row
            while (true) {
                looper.idleFor(java.time.Duration.ofMillis(50))
                quiet = if (tasks.activeCount == 0 && tasks.queue.isEmpty() && looper.isIdle) quiet + 1 else 0
                if (quiet == 2) break
                check(System.currentTimeMillis() < end) { "tasks still running at the test's end" }
                Thread.sleep(20)
            }
        }
    }
}
