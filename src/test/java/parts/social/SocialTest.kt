package parts.social

import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.friends.BlockFriendTask
import app.friends.FriendsManager
import app.movies.Person
import app.movies.UserProfile
import app.ui.NavigationHelper.Screen
import dk.alvelor.mymovies4forandroidfree.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import parts.discover.ScreenHost
import java.lang.ref.WeakReference
import java.util.concurrent.Executor

/** Friends list, profile and its lists, edit profile, user search and friend requests, black list, a friend's collection, friends owning an item, through the main activity. */
@RunWith(RobolectricTestRunner::class)
class SocialTest {

    private val host = ScreenHost()

    @Before
    fun start() {
        host.start("anna", "bob", "carl")
    }

    @After
    fun stop() = host.stop()

    /** The signed-in user's friendships as the server lists them: user name to (friend, asked me). */
    private fun friends(): Map<String, Pair<Boolean, Boolean>> {
        val call = ApiCall(ApiEndpoint.GetFriends)
        call.execute()
        @Suppress("UNCHECKED_CAST")
        val list = (call.parser as GenericApiResponseParser<app.common.Pair<String?, ArrayList<Person>>>).result.second
        return list.associate { it.originalName to Pair(it.owned, it.marked) }
    }

    /** The White theme picked, and the app started again as it then is. */
    private fun whiteTheme() {
        settings.AppSettings.setThemeMode(settings.AppSettings.ThemeMode.WHITE)
        host.restart()
    }

    /** The user's avatar, a picture of one colour, uploaded as Edit profile sends it (its Photo library pick reads file descriptors that native graphics keep closed here). */
    private fun uploadAvatar(user: String, color: Int) {
        host.signIn(user)
        val picture = java.io.File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, "$user.png")
        picture.outputStream().use { android.graphics.Bitmap.createBitmap(60, 60, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        ApiCall(ApiEndpoint.UploadFileV2).addParam("filename", "$user-face").executeWithFile(picture)
        app.params.CommandResponseParser().sendCommand(app.params.CommandResponseParser.Command.CommandChangeUserDetails, hashMapOf("changeavatar" to "true", "avatarfile" to "$user-face"), StringBuffer(), 30000)
    }

    /** The colour the view draws in its middle. */
    private fun drawnInTheMiddle(view: View) =
        android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888).also { view.draw(android.graphics.Canvas(it)) }.getPixel(view.width / 2, view.height / 2)

    /** The colour drawn in the middle of the first avatar the list shows, on the screen laid out as a phone's. */
    private fun avatarDrawn(list: ListView) =
        drawnInTheMiddle(host.layOutScreen().let { host.views(list, android.widget.ImageView::class.java).first { it.id == R.id.avatar } })

    /** The side menu's Friends, and the one friend's row tapped: the friend's collection opens. */
    private fun openFriend() {
        host.activity.onFriendsSelected()
        host.idle()
        val friendsList = host.activity.findViewById<ListView>(R.id.friends_list)
        host.waitFor { friendsList.adapter?.count == 1 }
        friendsList.performItemClick(null, 0, 0)
        host.idle()
    }

    private fun sendRequest(from: String, to: String) {
        host.signIn(from)
        FriendsManager.getInstance().addFriend(listOf(to))
        host.waitFor { !FriendsManager.getInstance().isRequestPending(to) }
    }

    @Test
    fun friendsListFromTheSideMenuShowsFriendsAndRequests() {
        sendRequest("bob", "anna")
        sendRequest("anna", "bob")
        sendRequest("carl", "anna")
        host.signIn("anna")
        host.activity.onFriendsSelected()
        host.idle()
        val list = host.activity.findViewById<ListView>(R.id.friends_list)
        host.waitFor { list.adapter?.count == 2 }
        val rows = (0 until 2).map { list.adapter.getView(it, null, list) }
        assertEquals(listOf("BOB", "CARL"), rows.map { it.findViewById<TextView>(R.id.name).text.toString() })
        assertEquals(listOf(R.string.friend, R.string.user_requested_friendship).map { host.activity.getString(it) },
            rows.map { it.findViewById<TextView>(R.id.status).text.toString() })
    }

    @Test
    fun profileOfAnAskerAcceptsTheFriendRequest() {
        sendRequest("bob", "anna")
        host.signIn("anna")
        val args = android.os.Bundle()
        args.putString("USER_NAME", "bob")
        host.open<androidx.fragment.app.Fragment>(Screen.USER_PROFILE, args)
        val accept = host.activity.findViewById<View>(R.id.accept_block_ignore_request_buttons)
        host.waitFor { accept.visibility == View.VISIBLE }
        assertEquals("BOB", host.activity.findViewById<TextView>(R.id.fullname).text.toString())
        host.activity.findViewById<View>(R.id.accept_friendship_button).performClick()
        host.waitFor { host.activity.findViewById<View>(R.id.user_is_your_friend).visibility == View.VISIBLE }
        assertEquals(mapOf("bob" to Pair(true, false)), friends())
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the owners' avatars measured as drawn
    fun listOfAProfileOpensItsDetails() {
        uploadAvatar("bob", 0xFF1565C0.toInt())
        host.signIn("anna")
        host.server.addCatalogueItem(standin.WebServiceStandIn.LIST, "l1", mapOf("Title" to "Rainy days", "SortTitle" to "Rainy days", "CreatorId" to "bob"), "")
        host.server.addCatalogueItem(standin.WebServiceStandIn.LIST, "l2", mapOf("Title" to "Carl's picks", "SortTitle" to "Carl's picks", "CreatorId" to "carl"), "")
        host.server.addCatalogueItem(standin.WebServiceStandIn.LIST, "l3", mapOf("Title" to "Sunny days", "SortTitle" to "Sunny days", "CreatorId" to "bob"), "")
        // and carl's 22 docks: the side menu's Lists show a first page of 20 lists
        val docks = (1..22).map { "Dock %02d".format(it) }
        docks.forEach { host.server.addCatalogueItem(standin.WebServiceStandIn.LIST, it, mapOf("Title" to it, "SortTitle" to it, "CreatorId" to "carl"), "") }
        // the side menu's Lists name each list's owner, with the avatar bob uploaded and carl's placeholder, whose avatar and name open the owner's profile
        host.activity.findViewById<View>(R.id.drawer_item_lists).performClick()
        host.idle()
        fun owner(root: View, title: String = "Rainy days", name: String = "bob"): View? = host.row(root, title)?.findViewById<View>(R.id.owner_info_container)
            ?.takeIf { host.views(it, TextView::class.java).any { shown -> shown.isShown && shown.text.toString() == name } }
        fun avatar(owner: View?) = owner?.findViewById<View>(R.id.owner_avatar)?.takeIf { it.width > 0 }
            ?.let(::drawnInTheMiddle)
        host.waitFor { avatar(owner(host.activity.window.decorView)) == 0xFF1565C0.toInt() && avatar(owner(host.activity.window.decorView, "Carl's picks", "carl")) == 0xFF9E9E9E.toInt() }
        host.touch(owner(host.activity.window.decorView)!!.findViewById(R.id.owner_avatar))
        val listsButton = host.activity.findViewById<View>(R.id.lists_button)
        host.waitFor { listsButton.visibility == View.VISIBLE }
        host.tap(listsButton)
        val lists = host.activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.connected_lists_list)
        fun row() = lists.also { it.measure(0, 0); it.layout(0, 0, 1000, 2000) }.findViewHolderForAdapterPosition(0)?.itemView
        host.waitFor { row()?.tag is app.movies.TitleListItem && owner(lists) != null }
        row()!!.performClick()
        host.idle()
        val details = host.shown() as app.itemdetails.ItemDetailsFragment
        host.waitFor { details.currentItem != null }
        assertEquals("Rainy days", details.currentItem!!.title)
        // the details name the owner too, whose name opens the owner's profile again
        fun ownerName(): TextView? = host.views(host.activity.findViewById<View>(R.id.owner_and_likes_info_container), TextView::class.java)
            .firstOrNull { it.isShown && it.text.toString() == "bob" }
        host.waitFor { ownerName() != null }
        host.touch(ownerName()!!)
        host.waitFor { host.shown() is app.profile.UserProfileFragment && host.activity.findViewById<View>(R.id.lists_button).visibility == View.VISIBLE }
        // opened again from the profile, its lists show once each, asked for once and not again as the list is laid out
        val asked = host.server.countCommand("GetListsCount")
        host.tap(host.activity.findViewById(R.id.lists_button))
        val again = host.activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.connected_lists_list)
        fun rows() = again.also { it.measure(0, 0); it.layout(0, 0, 1000, 2000) }.let { rv -> (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)?.itemView?.tag } }
        host.waitFor { rows().let { it.isNotEmpty() && it.all { tag -> tag is app.movies.TitleListItem } } }
        repeat(20) { host.waitFor { true }; Thread.sleep(30) }
        assertEquals(listOf("Rainy days", "Sunny days"), rows().map { (it as? app.movies.TitleListItem)?.title })
        assertEquals(1, host.server.countCommand("GetListsCount") - asked)
        // Back to the side menu's Lists, which page on after their first page to the last list, each once
        repeat(5) { host.activity.onBackPressed(); host.idle() }
        fun draggedToEnd(): List<String?> {
            val side = host.views(host.shown()!!.requireView(), androidx.recyclerview.widget.RecyclerView::class.java).single { it.adapter is listscroll.CollectionListAdapter }
            val seen = sortedMapOf<Int, String?>()
            host.waitFor {
                host.layOutScreen()
                for (i in 0 until side.childCount) side.getChildAdapterPosition(side.getChildAt(i)).takeIf { it >= 0 }?.let { seen[it] = (side.getChildAt(i).tag as? app.movies.TitleListItem)?.title }
                side.scrollBy(0, 600)
                seen.size == side.adapter!!.itemCount && null !in seen.values && !side.canScrollVertically(1)
            }
            return seen.values.toList()
        }
        assertEquals(listOf("Rainy days", "Carl's picks", "Sunny days") + docks, draggedToEnd())
        // meanwhile carl makes Dock 03 personal and publishes Dock 23, as his list's editor sends them: side menu > Lists again lists the service's lists now, each once
        host.signIn("carl")
        listOf("Dock 03" to true, "Dock 23" to false).forEach { (title, personal) ->
            app.sync3.ListUploadTask(WeakReference(null), app.movies.TitleListItem(title).apply { sortTitle = title; originalTitle = title; isPrivate = personal }).executeOnExecutor(Executor { it.run() })
        }
        host.signIn("anna")
        host.activity.findViewById<View>(R.id.drawer_item_lists).performClick()
        host.idle()
        assertEquals(listOf("Rainy days", "Carl's picks", "Sunny days") + docks - "Dock 03" + "Dock 23", draggedToEnd())
    }

    @Test
    fun ignoredAskersProfileDoesNotSayBlocked() {
        sendRequest("bob", "anna")
        host.signIn("anna")
        host.open<androidx.fragment.app.Fragment>(Screen.USER_PROFILE, android.os.Bundle().apply { putString("USER_NAME", "bob") })
        val accept = host.activity.findViewById<View>(R.id.accept_block_ignore_request_buttons)
        host.waitFor { accept.visibility == View.VISIBLE }
        host.activity.findViewById<View>(R.id.ignore_button).performClick()
        host.waitFor { accept.visibility == View.GONE && host.activity.findViewById<View>(R.id.add_friend_button).visibility == View.VISIBLE }
        assertEquals(View.GONE, host.activity.findViewById<View>(R.id.user_is_blocked).visibility)
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the toolbar measured as drawn
    fun friendsCollectionOpensFromTheFriendsList() {
        val titles = listOf("Autumn", "Harbour lights", "Quiet hills")
        // Quiet hills has a cover, a picture uploaded to the server
        titles.forEachIndexed { i, title -> host.server.addCatalogueItem(standin.WebServiceStandIn.MOVIE, "m$i", mapOf("Title" to title),
            if (i == 2) "<Poster ID=\"p2\" Rating=\"5\" File=\"${host.server.getBaseUrl()}files/hills.png\"/>" else "") }
        sendRequest("bob", "anna")
        sendRequest("anna", "bob")
        uploadAvatar("bob", 0xFF1A237E.toInt())
        val picture = java.io.File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, "hills.png")
        picture.outputStream().use { android.graphics.Bitmap.createBitmap(60, 90, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2E7D32.toInt()) }.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        ApiCall(ApiEndpoint.UploadFileV2).addParam("filename", "hills.png").executeWithFile(picture)
        for (i in titles.indices) ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m$i").executeWithBody("<PersonalData/>")
        // and the Blu-ray Zebra tides, its front cover the same picture, as the app's disc job sends them
        host.server.addCatalogueItem(standin.WebServiceStandIn.TITLE, "t9", mapOf("Title" to "Zebra tides", "Type" to "Blu-ray"), "")
        ApiCall(ApiEndpoint.PostAddTitleToCollectionExtended).addParam("titleid", "t9").executeWithBody("<PersonalData/>")
        ApiCall(ApiEndpoint.ContributeDiscTitleCovers).addParam("titleid", "t9").addParam("frontcoverfile", "hills.png").execute()
        // and the Blu-ray Yellow sands that bob created, as the app's create-title job sends it
        app.collection4.ContributeDiscTask(WeakReference(null), app.movies.Disc2("").apply { sortTitle = "Yellow sands"; discTypes.add(app.movies.DiscType.BLU_RAY) }, null, null, false, false).executeOnExecutor(Executor { it.run() })
        // bob has lent Harbour lights: the loan, as the app's loan job sends it
        ApiCall(ApiEndpoint.PostChangeMovieInCollectionExtended).addParam("movieid", "m1")
            .executeWithBody(app.movies.PersonalData().also { it.loan.lentTo = "Carl"; it.loan.lentDue = System.currentTimeMillis() + 604800000 }.toXml("m1", app.movies.ItemType.MOVIE))
        // and watched Autumn, as the app's watch job sends it
        ApiCall(ApiEndpoint.AddMovieWatched).addParam("movieid", "m0").addParam("datewatched", "3/14/2024 8:00:00 PM").execute()
        host.signIn("anna")
        whiteTheme()
        openFriend()
        val collection = host.activity.findViewById<ListView>(R.id.collection_list)
        host.waitFor { (collection?.adapter?.count ?: 0) > 0 }
        assertEquals(Screen.FRIEND_COLLECTION, (host.shown() as app.ui.Screen).getScreen())
        // the friend's name, Search and More read on the bar
        assertEquals(listOf<String>(), host.faintOnToolbar())
        // each title opens from its cover's place, which shows (Quiet hills its cover, the others the plain placeholder); Back or the arrow returns to the rows left
        fun rows() = host.views(host.layOutScreen().findViewById(R.id.collection_list), TextView::class.java).filter { it.isShown && it.text.toString() in titles }
        // the middle of a title's cover place drawn as a frame now is (a cover's fade-in as at this time)
        fun cover(title: String, id: Int = R.id.thumb_container) = generateSequence<View>(host.views(host.layOutScreen().findViewById(R.id.collection_list), TextView::class.java).single { it.isShown && it.text.toString() == title }) { it.parent as View }.firstNotNullOf { it.findViewById<View>(id) }
        fun drawn(cover: View) = View::class.java.getDeclaredField("mAttachInfo").apply { isAccessible = true }.get(cover).let { it.javaClass.getDeclaredField("mDrawingTime").apply { isAccessible = true }.setLong(it, android.os.SystemClock.uptimeMillis()) }
                .let { drawnInTheMiddle(cover) }
        fun visit(title: String, left: List<String>, back: Boolean) {
            host.waitFor { rows().map { it.text.toString() } == left }
            val cover = cover(title)
            host.waitFor { (drawn(cover) == 0xFF2E7D32.toInt()) == (title == "Quiet hills") }
            assertEquals(title, 255, android.graphics.Color.alpha(drawn(cover)))
            host.touch(cover)
            host.waitFor { (host.shown() as? app.itemdetails.ItemDetailsFragment)?.currentItem?.title == title }
            val toolbar = host.activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
            if (back) host.activity.onBackPressed() else host.touch(host.views(toolbar, android.widget.ImageButton::class.java).first { it.drawable === toolbar.navigationIcon })
            host.waitFor { rows().map { it.text.toString() } == left }
        }
        // Lent reads under the lent title only, on the wall and in list mode
        fun lent() = rows().filter { (it.parent as View).findViewById<View>(R.id.is_lent_label).isShown }.map { it.text.toString() }
        // an item of the toolbar's More, tapped
        fun overflowItem(item: Int) {
            host.tap(host.activity.findViewById(R.id.overflow_button))
            org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(item).performClick()
        }
        visit("Autumn", titles, true)
        assertEquals(listOf("Harbour lights"), lent())
        visit("Quiet hills", titles, false)
        overflowItem(R.id.menu_item_list_mode)
        visit("Harbour lights", titles, true)
        host.waitFor { drawn(cover("Zebra tides")) == 0xFF2E7D32.toInt() }
        // the catalogue's Blu-ray and the one bob created each show the Blu-ray icon
        assertEquals(List(2) { host.activity.getDrawable(R.drawable.collection_item_type_bluray)!!.constantState }, listOf("Zebra tides", "Yellow sands").map { (cover(it, R.id.disc_type) as android.widget.ImageView).drawable.constantState })
        assertEquals(listOf("Harbour lights"), lent())
        visit("Autumn", titles, false)
        // Search finds the friend's titles, and its rows are the ones returned to
        host.tap(host.activity.findViewById(R.id.search_button))
        host.views(host.activity.findViewById(R.id.search_container), EditText::class.java).single().setText("harb")
        visit("Harbour lights", listOf("Harbour lights"), true)
        visit("Harbour lights", listOf("Harbour lights"), false)
        // the search left on shows its words there, and Close clears it: every row again
        assertEquals("harb", host.views(host.layOutScreen().findViewById(R.id.search_container), EditText::class.java).single { it.isShown }.text.toString())
        host.tap(host.views(host.activity.findViewById(R.id.search_container), TextView::class.java).single { it.isShown && it.text.toString() == host.activity.getString(R.string.close) })
        host.waitFor { rows().map { it.text.toString() } == titles }
        // Close again folds the search: the friend's name, Search and More are back, and each works
        host.tap(host.views(host.activity.findViewById(R.id.search_container), TextView::class.java).single { it.isShown && it.text.toString() == host.activity.getString(R.string.close) })
        assertEquals(listOf<String>(), host.faintOnToolbar())
        overflowItem(R.id.menu_item_sort_direction)
        host.waitFor { rows().map { it.text.toString() } == titles.reversed() }
        overflowItem(R.id.menu_item_list_mode)
        visit("Quiet hills", titles.reversed(), true)
        // the bar shows bob's avatar, and so does his profile, which its button opens
        host.waitFor { drawn(host.activity.findViewById<View>(R.id.toolbar).findViewById(R.id.avatar)) == 0xFF1A237E.toInt() }
        host.tap(host.activity.findViewById(R.id.friend_profile_button))
        assertEquals(Screen.USER_PROFILE, (host.shown() as app.ui.Screen).getScreen())
        host.waitFor { host.shown()!!.requireView().findViewById<View>(R.id.avatar).let { it.width > 0 && drawn(it) == 0xFF1A237E.toInt() } }
        // in Black, Lent reads on the window
        settings.AppSettings.setThemeMode(settings.AppSettings.ThemeMode.BLACK)
        host.restart()
        openFriend()
        host.waitFor { lent() == listOf("Harbour lights") }
        val label = rows().single { it.text.toString() == "Harbour lights" }.let { (it.parent as View).findViewById<TextView>(R.id.is_lent_label) }
        org.junit.Assert.assertTrue("${host.contrastOnControl(label)}", host.contrastOnControl(label) >= 4.5)
        // the strip dragged one entry right shows Recently watched (Autumn, watched, first, reading its date in list mode, then the others Z-A); a title, then Back or the arrow, returns to it once the strip settles
        val strip = host.activity.findViewById<View>(R.id.list_type_selector)
        val at = IntArray(2).also { strip.getLocationInWindow(it) }
        val down = android.os.SystemClock.uptimeMillis()
        listOf(400f, 500f, 600f, 700f, 700f).forEachIndexed { i, x -> host.activity.window.decorView.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 100L * i, if (i == 0) android.view.MotionEvent.ACTION_DOWN else if (i == 4) android.view.MotionEvent.ACTION_UP else android.view.MotionEvent.ACTION_MOVE, at[0] + x, at[1] + strip.height / 2f, 0)); host.idle() }
        val watched = listOf("Autumn", "Quiet hills", "Harbour lights")
        for (back in listOf(true, false)) visit("Autumn", watched, back).also { org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS) }
        host.waitFor { rows().map { it.text.toString() } == watched }
        overflowItem(R.id.menu_item_list_mode)
        host.waitFor { rows().map { "${it.text} ${(it.parent as View).findViewById<TextView>(R.id.genres).text}" } == listOf("Autumn " + host.activity.getString(R.string.last_watched_on, "March 14, 2024"), "Quiet hills Not watched", "Harbour lights Not watched") }
    }

    // bob owns 150 titles, more than the pages of 101 around the first rows that the list loads
    private val bobsTitles = (100..249).map { "Title $it" }

    private fun bobsRows() = host.views(host.layOutScreen().findViewById(R.id.collection_list), TextView::class.java).filter { it.isShown }.map { it.text.toString() }.filter { it in bobsTitles }

    /** anna opens bob's 150 titles from her friends list, once their first rows show */
    private fun openBobsTitles() {
        bobsTitles.forEachIndexed { i, title -> host.server.addCatalogueItem(standin.WebServiceStandIn.MOVIE, "m$i", mapOf("Title" to title), "") }
        sendRequest("bob", "anna")
        sendRequest("anna", "bob")
        host.signIn("bob")
        for (i in bobsTitles.indices) ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m$i").executeWithBody("<PersonalData/>")
        host.signIn("anna")
        openFriend()
        host.waitFor { "Title 100" in bobsRows() }
    }

    @Test
    fun sortDirectionTappedAsAPageOfTheFriendsCollectionArrivesReloadsIt() {
        openBobsTitles()
        host.tap(host.activity.findViewById(R.id.overflow_button))
        // the list scrolled to its end asks for the pages there; Sort direction is tapped once they have arrived (the server hears no more for a while) but before the screen has taken them
        val asked = host.server.countCommand("GetFriendUserCollection")
        host.activity.findViewById<ListView>(R.id.collection_list).let { it.setSelection(it.adapter.count - 1) }
        host.layOutScreen()
        do { val heard = host.server.countCommand("GetFriendUserCollection"); Thread.sleep(500) } while (heard == asked || host.server.countCommand("GetFriendUserCollection") != heard)
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.menu_item_sort_direction).performClick()
        host.waitFor { bobsRows().firstOrNull() == "Title 249" }
    }

    /** Back from a friend's collection ends its page and cover workers, which wait for more rows once the first have loaded. */
    @Test
    fun backFromAFriendsCollectionEndsItsWorkers() {
        fun workers() = Thread.getAllStackTraces().keys.filter { t -> t.stackTrace.any { it.className.startsWith("app.blacklist.FriendCollectionFragment") } }.toSet()
        val before = workers()
        openBobsTitles()
        host.waitFor { (workers() - before).size == 2 }
        host.activity.onBackPressed()
        host.waitFor(10) { (workers() - before).isEmpty() }
    }

    @Test
    fun rowsAFlingRunsPastFillOnceTheListStops() {
        openBobsTitles()
        // a finger flings the list up: it runs past the loaded rows and stops by itself
        val list = host.activity.findViewById<ListView>(R.id.collection_list)
        val x = list.width / 2f
        var time = android.os.SystemClock.uptimeMillis()
        fun finger(action: Int, y: Float) = host.activity.window.decorView.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, action, x, y, 0))
        finger(android.view.MotionEvent.ACTION_DOWN, 1800f)
        for (y in 1700 downTo 300 step 100) { time += 5; finger(android.view.MotionEvent.ACTION_MOVE, y.toFloat()) }
        finger(android.view.MotionEvent.ACTION_UP, 300f)
        var last = -1
        var still = 0
        host.waitFor { if (list.lastVisiblePosition == last) still++ else { last = list.lastVisiblePosition; still = 0 }; still == 10 }
        // the rows it stopped at fill with their titles
        host.waitFor { bobsTitles[bobsTitles.size * list.lastVisiblePosition / list.adapter.count] in bobsRows() }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the button's word and the avatar measured as drawn
    fun userSearchFindsUsersAndSendsAFriendRequest() {
        uploadAvatar("bob", 0xFF1565C0.toInt())
        host.signIn("anna")
        whiteTheme()
        host.activity.onFriendsSelected()
        host.idle()
        val toolbar = host.activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        toolbar.menu.performIdentifierAction(R.id.menu_item_search_friends, 0)
        host.idle()
        host.views(toolbar, EditText::class.java).first().setText("bo")
        // the toolbar's Search button, its word whole and readable on the bar
        val search = host.views(toolbar, android.widget.Button::class.java).single { it.text.toString() == host.activity.getString(R.string.menu_Search) }
        host.tap(search)
        assertEquals(listOf<String>(), host.faintOnToolbar(search))
        assertEquals(true, search.layout.height <= search.height - search.compoundPaddingTop - search.compoundPaddingBottom)
        val list = host.activity.findViewById<ListView>(R.id.search_friends_list)
        host.waitFor { list.adapter?.count == 1 }
        val row = list.adapter.getView(0, null, list).also { it.measure(0, 0); it.layout(0, 0, it.measuredWidth, it.measuredHeight) }
        assertEquals("bob", row.findViewById<TextView>(R.id.username).text.toString())
        // with the avatar bob uploaded
        host.waitFor { avatarDrawn(list) == 0xFF1565C0.toInt() }
        // the button says what it does
        val button = row.findViewById<android.view.ViewGroup>(R.id.add_cancel_friend_button)
        assertEquals(listOf(host.activity.getString(R.string.add_friend)), host.views(button, TextView::class.java).filter { it.width > 0 }.map { it.text.toString() })
        button.performClick()
        host.waitFor { !FriendsManager.getInstance().isRequestPending("bob") }

        assertEquals(mapOf("bob" to Pair(false, false)), friends())
        host.signIn("bob")
        assertEquals(mapOf("anna" to Pair(false, true)), friends())
    }

    @Test
    fun blockedUserIsListedAndUnblockingMakesAFriend() {
        sendRequest("bob", "anna")
        sendRequest("carl", "anna")
        host.signIn("anna")
        var blocked: String? = "not reported"
        val listener = object : BlockFriendTask.BlockListener {
            override fun onBlocked(errorMessage: String?) { blocked = errorMessage }
        }
        BlockFriendTask("bob", WeakReference(listener)).executeOnExecutor(Executor { it.run() })
        host.idle()
        assertEquals(null, blocked)

        host.open<androidx.fragment.app.Fragment>(Screen.FRIENDS_BLACK_LIST)
        val list = host.activity.findViewById<ListView>(R.id.blocked_and_ignored_friends_list)
        host.waitFor { list.adapter?.count == 1 }
        val row = list.adapter.getView(0, null, list)
        assertEquals("bob", row.findViewById<TextView>(R.id.username).text.toString())
        row.findViewById<View>(R.id.friend_unblock_button).performClick()
        host.waitFor { list.adapter?.count == 0 }

        assertEquals(mapOf("bob" to Pair(true, false), "carl" to Pair(false, true)), friends())
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the avatar measured as drawn
    fun friendsOwningAnItemAreListedByGroup() {
        host.server.addCatalogueItem(standin.WebServiceStandIn.MOVIE, "m1", mapOf("Title" to "Harbour lights"), "")
        sendRequest("bob", "anna")
        sendRequest("anna", "bob")
        uploadAvatar("bob", 0xFF1565C0.toInt())
        ApiCall(ApiEndpoint.PostAddMovieToUserCollectionExtended).addParam("movieid", "m1").executeWithBody("<PersonalData><Group>Owned</Group></PersonalData>")
        host.signIn("anna")
        val call = ApiCall(ApiEndpoint.GetMovieStatusOfFriends).addParam("movieid", "m1")
        call.execute()
        val args = android.os.Bundle()
        args.putSerializable("STATUSES", (call.parser as GenericApiResponseParser<*>).result as java.io.Serializable)
        host.open<androidx.fragment.app.Fragment>(Screen.IN_FRIENDS_COLLECTIONS, args)

        val list = host.activity.findViewById<ListView>(R.id.item_statuses_list)
        assertEquals(1, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        assertEquals("bob", row.findViewById<TextView>(R.id.username).text.toString())
        assertEquals(host.activity.getString(R.string.Owned), row.findViewById<TextView>(R.id.section_title).text.toString())
        // with the avatar bob uploaded
        host.waitFor { avatarDrawn(list) == 0xFF1565C0.toInt() }
    }

    /** Side menu, Settings, "Edit user profile" (or "Create account"). */
    private fun openEditProfile() {
        host.activity.findViewById<View>(R.id.drawer_item_settings).performClick()
        host.idle()
        (host.shown() as androidx.preference.PreferenceFragmentCompat).findPreference<androidx.preference.Preference>("EditUserProfile")!!.performClick()
        host.idle()
    }

    private fun submit() = host.views(host.activity.window.decorView, TextView::class.java)
        .first { it.text.toString() == host.activity.getString(R.string.submit) }.let { it.parent as View }.performClick()

    private fun dialogMessage() = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()?.let { org.robolectric.Shadows.shadowOf(it).message?.toString() }

    /** Picks the image as the new avatar, from the photo library (the device has no camera). */
    private fun pickAvatar(image: java.io.File) {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES)
        host.activity.findViewById<View>(R.id.change_avatar_button).performClick()
        val pick = org.robolectric.Shadows.shadowOf(host.activity).nextStartedActivityForResult.intent
        val picked = android.net.Uri.parse("content://gallery/images/7")
        org.robolectric.Shadows.shadowOf(app.contentResolver).setCursor(picked, org.robolectric.fakes.RoboCursor().apply {
            setColumnNames(listOf(android.provider.MediaStore.Images.Media.DATA))
            setResults(arrayOf(arrayOf<Any>(image.path)))
        })
        org.robolectric.Shadows.shadowOf(host.activity).receiveResult(pick, android.app.Activity.RESULT_OK, android.content.Intent().setData(picked))
        host.idle()
    }

    @Test
    fun refusedSaveKeepsTheScreenOpenAndThePassword() {
        openEditProfile()
        val name = host.activity.findViewById<EditText>(R.id.full_name)
        host.waitFor { name.text.toString() == "ANNA" }
        // the password was changed on another device meanwhile
        val other = java.util.HashMap<String, String>().apply { put("newpassword", "elsewhere") }
        app.params.CommandResponseParser().sendCommand(app.params.CommandResponseParser.Command.CommandChangeUserDetails, other, StringBuffer(), 30000)
        mapOf(R.id.password to "secret", R.id.new_password to "pw2", R.id.confirm_password to "pw2")
            .forEach { (id, text) -> host.activity.findViewById<EditText>(id).setText(text) }
        submit()
        host.waitFor { dialogMessage() == "Invalid user name or password." }

        assertEquals(Screen.EDIT_PROFILE, (host.shown() as app.ui.Screen).getScreen())
        assertEquals("secret", settings.AppSettings.password)
    }

    @Test
    fun temporaryAccountBecomesARealOne() {
        host.register("tmp-0001")
        host.signIn("tmp-0001")
        openEditProfile()
        val image = java.io.File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, "me.png")
        image.outputStream().use { android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        pickAvatar(image)
        val fields = mapOf(R.id.register_username to "dora", R.id.register_password to "pw1", R.id.register_confirm_password to "pw1",
            R.id.register_full_name to "Dora Lind", R.id.register_email to "dora@example.org", R.id.register_confirm_email to "dora@example.org")
        fields.forEach { (id, text) -> host.activity.findViewById<EditText>(id).setText(text) }
        submit()
        val created = host.activity.getString(R.string.dialog_messages_congratulate_with_user_creation)
        host.waitFor { dialogMessage() == created }
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        host.idle()

        assertEquals("dora", settings.AppSettings.username)
        val call = ApiCall(ApiEndpoint.GetUserInfo).addParam("userid", "dora")
        call.execute()
        assertEquals("Dora Lind", ((call.parser as GenericApiResponseParser<*>).result as UserProfile).name)
        // the avatar is the new account's
        val check = ApiCall(ApiEndpoint.CheckUserCollection).addParam("user", "dora")
        check.execute()
        val avatar = ((check.parser as GenericApiResponseParser<*>).result as Map<*, *>)["avatar"] as String
        assertEquals(true, host.server.getFile(avatar.substringAfterLast('/'))!!.isNotEmpty())
    }

    /** The side menu's header shows the avatar uploaded in Edit profile (the photo library's image is read outside native graphics). */
    @Test
    fun sideMenuHeaderShowsTheAvatarUploadedInEditProfile() {
        fun avatar() = (host.activity.findViewById<android.widget.ImageView>(R.id.avatar).drawable as android.graphics.drawable.BitmapDrawable).bitmap
        fun openSideMenu() {
            val toolbar = host.activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
            val menu = host.activity.findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawer_layout)
            // closed after a tap on one of its items
            host.waitFor { menu.computeScroll(); !menu.isDrawerOpen(androidx.core.view.GravityCompat.START) }
            host.touch(host.views(toolbar, android.widget.ImageButton::class.java).first { it.drawable === toolbar.navigationIcon })
            host.waitFor { menu.computeScroll(); menu.isDrawerOpen(androidx.core.view.GravityCompat.START) }
            // the header's loader has had its answer
            ScreenHost.settle()
        }
        fun upload(color: Int) {
            host.tap(host.activity.findViewById(R.id.edit_profile_button))
            host.waitFor { host.activity.findViewById<EditText>(R.id.full_name)?.text.toString() == "ANNA" }
            // and the stored avatar is shown, before the pick
            ScreenHost.settle()
            val image = java.io.File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, "me.png")
            image.outputStream().use { android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
            pickAvatar(image)
            submit()
            host.waitFor { host.shown() !is app.profile.EditProfileFragment }
            openSideMenu()
            assertEquals(Integer.toHexString(color), Integer.toHexString(avatar().getPixel(20, 20)))
        }
        // anna has no avatar yet: the header keeps its disc
        val disc = avatar()
        openSideMenu()
        assertEquals(true, avatar() === disc)
        // the header shows each new avatar, and the stored one after a restart
        upload(0xFFC82408.toInt())
        upload(0xFF0828C8.toInt())
        host.restart()
        openSideMenu()
        val check = ApiCall(ApiEndpoint.CheckUserCollection).addParam("user", "anna")
        check.execute()
        val stored = host.server.getFile((((check.parser as GenericApiResponseParser<*>).result as Map<*, *>)["avatar"] as String).substringAfterLast('/'))!!
        assertEquals(true, avatar() !== disc && avatar().sameAs(android.graphics.BitmapFactory.decodeByteArray(stored, 0, stored.size)))
        // anna logs out in Settings and bob, who has none, logs in: the header shows the disc again
        host.tap(host.activity.findViewById(R.id.drawer_item_settings))
        (host.shown() as androidx.preference.PreferenceFragmentCompat).findPreference<androidx.preference.Preference>("LogoutSetting")!!.performClick()
        host.idle()
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        host.idle()
        host.tap(host.activity.findViewById(R.id.log_in))
        host.activity.findViewById<EditText>(R.id.username).setText("bob")
        host.activity.findViewById<EditText>(R.id.password).apply { setText("secret") }.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        host.waitFor { host.activity.findViewById<View>(R.id.skip_guide_button) != null || host.shown() is app.collection.CollectionFragment }
        host.activity.findViewById<View>(R.id.skip_guide_button)?.performClick()
        host.idle()
        openSideMenu()
        assertEquals(true, avatar().sameAs(disc))
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the toolbar measured as drawn
    fun editProfileSavesTheNewDisplayName() {
        whiteTheme()
        openEditProfile()
        val name = host.activity.findViewById<EditText>(R.id.full_name)
        host.waitFor { name.text.toString() == "ANNA" }
        name.setText("Anna Berg")
        // Submit reads on the bar
        assertEquals(listOf<String>(), host.faintOnToolbar())
        submit()
        host.waitFor {
            val call = ApiCall(ApiEndpoint.GetUserInfo).addParam("userid", "anna")
            call.execute()
            ((call.parser as GenericApiResponseParser<*>).result as UserProfile).name == "Anna Berg"
        }
    }
}
