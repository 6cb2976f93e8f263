/*
 * Keeps a reorderable list of movies for a contribution, shown through an adapter that also loads
 * cover thumbnails on its own background thread. Movies arrive from applyData, from saved state,
 * and from search results that onAttach buffers and restoreState merges in, skipping ids already
 * listed. Adding, inserting and removing go through adapter methods that refresh the empty state
 * (placeholder, remove-all button, menu tint) and redraw the list. toData turns the list into a
 * string of Movie ID elements. isRequired compares the current ids with the snapshot recorded by
 * applyData and shows an exit confirmation when they differ. getView queues rows whose cover is
 * missing or stale and opens a Gate to wake the loader; onStop ends the loader.
 */
package app.contribute

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.mobeta.android.dslv.DragSortController
import com.mobeta.android.dslv.DragSortListView

import com.facebook.R as FacebookR

import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity

import app.movies.CoverImage.CoverSide
import app.movies.ContributionField
import app.movies.Movie

import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem

import app.enums.SearchMovieFragment

import app.ui.NavigationHelper.Screen
import app.ui.ThemeUtils

import app.database.DataFolders

import app.util.Gate

import app.api.SyncManager

import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.LinkedList
import java.util.Queue

/**
 * Contribute 类别：电影子项编辑器。
 *
 * 维护一个可拖拽排序的电影列表，并记录进入时的电影 id 快照（`initialMovieIds`），用于在
 * [isRequired] 里判断退出前是否有未保存的改动。点"添加"会通过
 * `MainBaseActivity.openFragmentWithArgs(SEARCH_MOVIE, bundle)` 打开搜索页，选中的结果在
 * [onAttach] 里取回，并在 [restoreState] 收尾时合并进列表
 * （[SearchExtra.AllowSearchMultiSelect] / [SearchExtra.AcceptSearchButtonText] 在 [onCreated] 里读取）。
 */
class MovieContributeEditor(
    context: Context,
    fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(context, fragmentWeakRef, ContributionField.MOVIES) {

    // ---- 子视图引用（bindViews 里填充）----
    private var removeAllButton: Button? = null
    /**
     * Visible only while the list is empty; bindViews fills its text once, with the add button's
     * label formatted into it.
     */
    private var placeholderView: TextView? = null
    private var movieListView: DragSortListView? = null

    // ---- 数据 ----
    private var adapter: MovieAdapter? = null
    /**
     * Read from the saved-state bundle in onCreated and passed to the search screen by openSearch;
     * stays false when there is no bundle.
     */
    private var allowMultiselect = false
    /**
     * Forwarded to the search screen only when non-empty; onCreated sets it only if its key is
     * present, with an empty string as the fallback.
     */
    private var acceptButtonText: String? = null
    /**
     * Set when onPause2 has opened the search screen on its own, and saved and restored so that
     * this happens at most once.
     */
    private var launched = false

    /**
     * onAttach 期间从结果 Bundle 取到的搜索选中结果，等 restoreState 阶段合并进列表后清空。
     * 不会随 [saveState] 持久化。
     */
    private val searchMovies = ArrayList<Movie>()

    /** 进入编辑器时已有的电影 id 列表快照，用来在 [isRequired] 里做 diff 判断是否需要确认退出。 */
    private var initialMovieIds = ArrayList<String>()

    /**
     * The entry names are bundle keys that onCreated reads from its saved-state bundle.
     */
    enum class SearchExtra {
        /** Bundle 键：搜索页是否允许多选。值类型 Boolean。 */
        AllowSearchMultiSelect,

        /** Bundle 键：搜索页的"提交"按钮文案。值类型 String。 */
        AcceptSearchButtonText,
    }

    // ---- UI handlers ----

    private fun onRemoveAllClicked(v: View) {
        // Clearing the whole list needs an explicit yes; the cancel button only dismisses the
        // dialog.
        AlertDialog.Builder(context)
            .setTitle(R.string.remove_all)
            .setMessage(R.string.are_you_sure)
            .setPositiveButton(R.string.yes) { d, which -> onRemoveAllConfirmed(d, which) }
            .setNegativeButton(R.string.cancel, null)
            .create().show()
    }

    private fun onRemoveAllConfirmed(d: DialogInterface, which: Int) {
        // getMovies returns the adapter's backing list, so this clears the shown list itself; the
        // id snapshot is left as it was, so isRequired sees the change.
        adapter?.getMovies()?.clear()
        adapter?.notifyDataSetChanged()
        // Needed because clearing bypasses removeMovie, which is what refreshes the empty state on
        // other removals.
        updateEmptyState()
    }

    private fun onAddClicked(v: View) {
        openSearch()
    }

    /**
     * Called from the add button and automatically from onPause2; does nothing if the fragment or
     * its activity is gone, or if the activity is not a MainBaseActivity.
     */
    private fun openSearch() {
        val bundle = Bundle()
        bundle.putBoolean(SearchMovieFragment.Argument.AllowMultiselect.name, allowMultiselect)
        // A null or empty text keeps the key out of the bundle.
        if (!TextUtils.isEmpty(acceptButtonText)) {
            bundle.putString(SearchMovieFragment.Argument.AcceptButtonText.name, acceptButtonText)
        }
        // 搜索页由 MainBaseActivity 打开，选中结果在 [onAttach] 里取回。
        val host = fragmentRef.get()?.activity as? MainBaseActivity
        host?.openFragmentWithArgs(Screen.SEARCH_MOVIE, bundle)
    }

    /**
     * Drop listener target. Example: moving index 0 to 2 in [A,B,C] removes A, giving [B,C], then
     * inserts at 2, giving [B,C,A]. Needs the adapter that bindViews creates.
     */
    private fun onMoved(fromIndex: Int, toIndex: Int) {
        if (fromIndex != toIndex) {
            val m = adapter!!.getItem(fromIndex) as Movie
            adapter!!.removeMovie(m)
            adapter!!.insertMovie(m, toIndex)
        }
    }

    /**
     * The drag list's remove listener only refreshes the empty state and does not change the list
     * here.
     */
    private fun onItemRemoved(which: Int) {
        updateEmptyState()
    }

    /**
     * Only applyData calls this, so every movie passed in is also recorded in the id snapshot that
     * isRequired compares against; items must not be null.
     */
    private fun addMovies(items: ArrayList<Movie>?) {
        for (m in items!!) {
            adapter?.addMovie(m)
            // 登记进入时就在的电影 id，作为 isRequired 做 diff 的基准。
            initialMovieIds.add(m.idOnServer)
        }
    }

    /**
     * 提示退出会丢失已编辑的电影列表；用户确认后由宿主 Fragment 返回。
     */
    private fun confirmExit() {
        // The positive button leaves through onExitConfirmed; the negative button only dismisses
        // the dialog.
        AlertDialog.Builder(context)
            .setTitle(R.string.movies)
            .setMessage(R.string.dialog_message_warning_loose_movies_if_exist)
            .setPositiveButton(R.string.exit_anyway) { d, which -> onExitConfirmed(d, which) }
            .setNegativeButton(R.string.cancel_exit, null)
            .create().show()
    }

    private fun onExitConfirmed(d: DialogInterface, which: Int) {
        // If the host fragment has already been collected, confirming does nothing.
        val host = fragmentRef.get()
        host?.returnToHost()
    }

    // ---- 状态同步 ----

    /**
     * 按列表是否非空刷新清空按钮 / 提示占位 / 宿主 Fragment 的菜单标题。
     */
    private fun updateEmptyState() {
        // A missing adapter counts as an empty list, which disables the button and shows the
        // placeholder.
        updateRemoveAllButton((adapter?.getMovies()?.size ?: 0) > 0)

        val hasData: Boolean = adapter?.getMovies()?.size ?: 0 > 0
        // The host fragment tints its menu title by the same non-empty check.
        fragmentRef.get()?.tintMenuTitle(hasData)
    }

    private fun updateRemoveAllButton(enable: Boolean) {
        // The placeholder is the inverse of the button: visible exactly when the button is
        // disabled.
        placeholderView?.visibility = if (enable) View.GONE else View.VISIBLE

        removeAllButton?.isEnabled = enable

        // The text colour follows the enabled state that was just set, using one of two theme
        // attributes.
        if (removeAllButton?.isEnabled == true) {
            removeAllButton?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
        } else {
            removeAllButton?.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_7Color))
        }
    }

    // ---- 数据序列化 ----

    /**
     * 把当前列表序列化成 `<Movie ID="xxx"/>` 依次拼接的字符串，写入 `MissingDataItem.coverPath`。
     */
    private fun buildMoviesXml(): String {
        // Example: ids 12 and 34 give <Movie ID="12"/><Movie ID="34"/>. An empty list or a missing
        // adapter gives an empty string.
        var xml = ""
        val pcs = adapter?.getMovies()

        if (pcs != null) {
            if (pcs.size != 0) {
                for (p in pcs) {
                    xml += "<Movie ID=\"" + p.idOnServer + "\"/>"
                }
            }
        }

        return xml
    }

    override fun toData(): MissingDataItem {
        // The serialized string goes into coverPath, and the Movie objects themselves are appended
        // to the item's genres list. The adapter must exist.
        val out = MissingDataItem()
        out.coverPath = this.buildMoviesXml()
        out.genres.addAll(adapter!!.getMovies())
        return out
    }

    // ---- View 生命周期 ----

    override fun getLayoutRes(): Int = R.layout.contribute_movie

    /**
     * 宿主 Activity 有待取回的搜索页结果时，把其中的电影列表存入 [searchMovies]，
     * 等 [restoreState] 收尾时合并进列表。
     */
    override fun onAttach() {
        // Returns early unless the host is a MainBaseActivity with a pending SEARCH_MOVIE screen
        // whose bundle carries the movies result key.
        if (fragmentRef.get()?.activity != null) {
            val host = fragmentRef.get()?.activity as? MainBaseActivity
            // Comparing with != true also treats a null host, or one that is not a
            // MainBaseActivity, as having nothing pending.
            if (host?.hasPendingFragment(Screen.SEARCH_MOVIE) != true) return

            val bundle = (fragmentRef.get()?.activity as? MainBaseActivity)?.takePendingBundle()
            if (bundle == null || !bundle.containsKey(SearchMovieFragment.ResultKey.Movies.name)) return

            // The result is read as a serialized ArrayList<Movie>; the cast is unchecked, so
            // element types are not verified here.
            @Suppress("UNCHECKED_CAST")
            val selected = bundle.getSerializable(SearchMovieFragment.ResultKey.Movies.name) as ArrayList<Movie>
            // 直接替换而不是累加，只保留最后一次搜索的结果。
            searchMovies.clear()
            // The buffer is applied only when restoreState finds a saved movies list; until then,
            // the next onAttach result replaces it.
            searchMovies.addAll(selected)
        }
    }

    override fun bindViews(contributeView: View) {
        // A new adapter is made on each bind, and building it starts a new cover-loader thread.
        adapter = MovieAdapter()
        movieListView = contributeView.findViewById(R.id.movies_list)

        placeholderView = contributeView.findViewById<TextView>(R.id.no_movies_placeholder)

        if (placeholderView != null) {
            val message = context.getString(R.string.click_x_to_add_movies)
            val formattedMessage = String.format(
                message,
                context.getString(R.string.add)
            )
            placeholderView?.text = formattedMessage
        }

        removeAllButton = contributeView.findViewById<Button>(R.id.remove_all_button)

        // Starts disabled; the adapter's add and insert calls re-enable it once the list is
        // non-empty.
        updateRemoveAllButton(false)

        removeAllButton?.setOnClickListener { v: View -> onRemoveAllClicked(v) }

        contributeView.findViewById<Button>(R.id.add_button).setOnClickListener { v: View -> this.onAddClicked(v) }

        // The layout must contain movies_list, or the !! throws.
        movieListView!!.let { listView ->
            listView.setAdapter(adapter)

            // 拖拽控制器：按手柄触发拖动，松手回调 [onMoved] 同步内部列表。
            val controller = DragSortController(listView)
            // Drags start only from the drag_handle view inside each row.
            controller.setDragHandleId(R.id.drag_handle)

            // The same controller acts as float-view manager and touch listener, so it handles the
            // touches that start the drags it draws.
            listView.setFloatViewManager(controller)
            listView.setOnTouchListener(controller)
            listView.setDragEnabled(true)
            listView.setDropListener { fromIndex: Int, toIndex: Int -> this.onMoved(fromIndex, toIndex) }
            listView.setRemoveListener { which: Int -> this.onItemRemoved(which) }
        }
    }

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)

        // With no saved state, the search options keep their defaults: single select and no button
        // text.
        if (savedInstanceState == null) return

        allowMultiselect = savedInstanceState.getBoolean(SearchExtra.AllowSearchMultiSelect.name, false)

        if (savedInstanceState.containsKey(SearchExtra.AcceptSearchButtonText.name)) {
            acceptButtonText = savedInstanceState.getString(SearchExtra.AcceptSearchButtonText.name, "")
        }
    }

    override fun applyData(data: MissingDataItem?) {
        super.applyData(data)

        // A null item adds nothing and leaves the snapshot empty.
        if (data == null) return

        // Each movie is appended to the list and to the id snapshot.
        addMovies(data.genres as ArrayList<Movie>)
        // Flags every cached thumbnail for reload, so the next getView queues those rows for the
        // loader again.
        adapter?.markThumbsStale()
    }

    /**
     * True whenever at least one movie is listed, whether or not the list differs from the
     * starting one.
     */
    override fun isModified(): Boolean {
        return (adapter?.getMovies()?.size ?: 0) > 0
    }

    /**
     * Has a side effect: when any check finds a change, it shows the exit dialog before returning
     * true.
     */
    override fun isRequired(): Boolean {
        val pcs = adapter?.getMovies()

        val startedNonEmpty = initialMovieIds.isNotEmpty()
        val endedEmpty = if ((pcs == null)) {
            false
        } else {
            pcs.isEmpty()
        }

        // 进入时已有电影，但现在列表为空。
        val changed = startedNonEmpty && endedEmpty

        // 进入时为空，但现在至少有一部电影。
        val changed2 = !startedNonEmpty && !((pcs == null)) && pcs!!.isNotEmpty()

        // 常规 diff：长度不同（没有列表时按 -1 计），或者任意位置的 id 不一致。
        val changed3 = (initialMovieIds.size != (pcs?.size ?: -1)) || (0 until initialMovieIds.size)
            .any { i -> pcs!![i].idOnServer != initialMovieIds[i] }

        // Example: snapshot [a,b] and list [b,a] have equal sizes, so the index check finds a≠b at
        // position 0 and reports a change. Snapshot [] and list [a] is caught by changed2 and the
        // size check. When sizes differ, || stops before any indexing.
        if (changed || changed2 || changed3) {
            confirmExit() // 有改动时先弹退出确认
        }

        return changed || changed2 || changed3
    }

    override fun onPause2() {
        super.onPause2()

        // Opens the search screen automatically the first time the editor pauses with an existing
        // but empty list. launched blocks any repeat, including after a restore.
        if (!launched) {
            val pcs = adapter?.getMovies()

            if (pcs != null) {
                if (pcs.isEmpty()) {
                    launched = true

                    // 列表为空时只自动打开一次搜索页。
                    openSearch()
                }
            }
        }
    }

    // ---- 生命周期（保存 / 恢复）----

    override fun saveState(outState: Bundle) {
        super.saveState(outState)

        // 保存列表、id 快照和 [launched]；`searchMovies` 不保存。
        val c1 = adapter
        // Nothing is written while there is no adapter, so a later restore finds none of these
        // keys.
        if (c1 != null) {
            // Stored as arrays; restoreState casts them back to the same array types.
            outState.putSerializable("movies", c1.getMovies().toTypedArray<Movie>())
            outState.putSerializable("initialMovieIds", initialMovieIds.toTypedArray<String>())
            outState.putBoolean("launched", launched)
        }
    }

    override fun onStop() {
        // Only signals the loader thread to end; the thread recycles the cached bitmaps as it
        // exits.
        adapter?.stopLoader()
    }

    override fun restoreState(savedInstanceState: Bundle) {
        super.restoreState(savedInstanceState)

        // 恢复进入时的 id 快照（保存时是 `String[]`）。
        if (savedInstanceState.containsKey("initialMovieIds")) {
            // Clearing first stops the restored snapshot from being appended to ids that applyData
            // already recorded.
            initialMovieIds.clear()

            val raw = savedInstanceState.getSerializable("initialMovieIds")
            initialMovieIds.addAll(raw as Array<String>)
        }

        // 恢复电影列表（保存时是 `Movie[]`）。
        if (savedInstanceState.containsKey("movies")) {
            val raw = savedInstanceState.getSerializable("movies")
            val out = raw as Array<Movie>

            // Restored movies are appended after anything the adapter already holds, each through
            // addMovie.
            for (m in out) {
                adapter?.addMovie(m)
            }

            // 合并搜索页选中的电影：按 id 去重，合并后清空缓冲。
            if (searchMovies.isNotEmpty()) {
                val cc = adapter?.getMovies()

                if (cc != null) {
                    for (newM in searchMovies) {
                        // Example: list [a,b] and results [b,c] add only c. The check runs against
                        // the growing backing list, so duplicate ids within the results are also
                        // added once.
                        val dup = cc.any { e -> newM.idOnServer == e.idOnServer }

                        if ((!dup)) {
                            adapter?.addMovie(newM)
                        }
                    }

                    // Cleared only when the adapter exists; without a saved movies key, the buffer
                    // is kept.
                    searchMovies.clear()
                }
            }

            updateEmptyState()
        }

        // Restored last, so the automatic search in onPause2 does not repeat after recreation.
        if (savedInstanceState.containsKey("launched")) {
            launched = savedInstanceState.getBoolean("launched")
        }
    }

    // ---- 列表适配器 + 封面缓存 ----

    /**
     * 封面缩略图缓存条目。[needsLoad] 为 `true` 时需要由后台线程（重新）加载；
     * [bitmap] 是已解码的封面，没有时列表显示占位图。
     */
    private inner class MovieThumb(private val movie: Movie) {
        /**
         * New entries start as needing a load; the loader clears the flag and markThumbsStale sets
         * it again.
         */
        var needsLoad = true
        var bitmap: Bitmap? = null
        private var imagePath: String? = null

        fun setImagePath(path: String?) {
            imagePath = path
        }
    }

    /**
     * Owns the backing movie list and a thumbnail cache keyed by server id. getView queues rows
     * whose cover is missing or stale; the loader thread fills the cache and posts a redraw on the
     * UI thread.
     */
    private inner class MovieAdapter : BaseAdapter() {
        private val movies: ArrayList<Movie>

        // --- 封面异步加载相关 ---
        private val thumbCache: MutableMap<String, MovieThumb>
        /**
         * Guarded by its own monitor. getView adds and opens the gate under it, and the loader
         * polls and closes the gate under it, so a movie queued right after an empty poll is not
         * missed.
         */
        private val pendingLoads: Queue<Movie>
        /**
         * Set by stopLoader and read by the loader thread, which resets it to false when it exits.
         */
        private var stopped = false
        /**
         * The loader waits on this gate; getView and stopLoader open it, and the loader closes it
         * when the queue is empty.
         */
        private val loadSignal = Gate(true)
        private val clickListener: View.OnClickListener

        init {
            this.movies = ArrayList<Movie>()

            this.thumbCache = HashMap<String, MovieThumb>()
            this.pendingLoads = LinkedList<Movie>()
            // The loader thread starts as soon as the adapter is built.
            startLoaderThread()

            // 行点击监听目前没有挂到任何视图上。
            clickListener = View.OnClickListener{ v: View -> this.onRowClicked(v) }
        }

        private fun onDeleteClicked(v: View) {
            // getView tags the delete button with its row's Movie.
            val m = v.tag as Movie

            this.removeMovie(m)
        }

        private fun onRowClicked(v: View) {
            val pos = v.tag as Int

            if (this.movies.size > pos) {
                val m = this.movies.get(pos)
            }
        }

        // ---- 封面异步加载（Thread + Gate 信号量）----

        private fun startLoaderThread() {
            // One plain thread per adapter.
            Thread{ this.loaderLoop() }.start()
        }

        private fun loaderLoop() {
            // 循环等待 Gate 开启 → 取 pending、查缓存、需要时下载 → 入缓存并通知 UI 刷新。
            while (true) {
                try {
                    // Interruption is ignored; the loop goes on to check stopped and the queue.
                    loadSignal.await()
                } catch (ignored: InterruptedException) {
                }

                if (stopped) break

                val movie: Movie? = synchronized(pendingLoads) {
                    val polled = pendingLoads.poll()
                    // An empty queue closes the gate under the same lock getView enqueues under.
                    // getView opens it again after enqueuing, and stopLoader opens it to wake the
                    // thread.
                    if (polled == null) {
                        loadSignal.close()
                    }
                    polled
                }

                if (movie == null) {
                    continue
                }

                val idOnServer = movie.idOnServer

                var c: MovieThumb?

                synchronized(thumbCache) {
                    c = thumbCache.get(idOnServer)
                }

                // A movie with no cache entry gets a new one that needs loading.
                if (c == null) {
                    c = MovieThumb(movie)
                }

                if ((c!!.needsLoad)) {
                    if ((c!!.bitmap == null)) {
                        // If no front cover is on disk, one download is tried and the path is
                        // looked up again; if it is still missing, bitmap stays null.
                        var f = DataFolders.findCoverPath(
                            idOnServer,
                            CoverSide.FRONT
                        )

                        if (TextUtils.isEmpty(f)) {
                            SyncManager.downloadMovieCover(movie)
                        }

                        f = DataFolders.findCoverPath(
                            movie.idOnServer,
                            CoverSide.FRONT
                        )

                        if (!TextUtils.isEmpty(f)) {
                            c!!.bitmap = BitmapFactory.decodeFile(f)
                        }
                    }

                    c!!.setImagePath(movie.idOnServer)
                }

                // Marked as loaded even when no cover was found, so getView does not queue it
                // again until markThumbsStale.
                c!!.needsLoad = false

                synchronized(thumbCache) {
                    // Only a new entry is inserted; an entry that was already cached was updated
                    // in place.
                    if (!thumbCache.containsKey(idOnServer)) {
                        thumbCache.put(idOnServer, c!!)
                    }
                }

                // A stop requested during loading ends the loop before a redraw is posted.
                if (stopped) break

                val finalM = movie

                // The redraw runs on the UI thread; if the fragment or activity is gone, nothing
                // is posted.
                fragmentRef.get()?.activity?.runOnUiThread(Runnable{ this.notifyChanged(finalM) })
            }

            // 循环退出后复位 stopped，并回收所有缓存的 bitmap。
            stopped = false

            // Runs after the loop ends, so every bitmap held in the cache is recycled once the
            // thread stops.
            synchronized(thumbCache) {
                for (c in thumbCache.values) {
                    val b = c.bitmap

                    if (b != null) {
                        if (!b.isRecycled()) {
                            b.recycle()
                        }
                    }
                }
            }
        }

        private fun notifyChanged(finalM: Movie?) {
            if (finalM != null) {
                this.notifyDataSetChanged()
            }
        }

        // ---- 对外操作 ----

        fun addMovie(movie: Movie) {
            // Appends the movie; list order is display order, and there is no duplicate check
            // here.
            this.movies.add(movie)

            // 内容结构变化——让 editor 重算空态。
            updateEmptyState()

            this.notifyDataSetChanged()
        }

        fun getMovies(): ArrayList<Movie> {
            return this.movies
        }

        // ---- BaseAdapter 实现 ----

        override fun getCount(): Int {
            return this.movies.size
        }

        override fun getItem(i: Int): Any {
            return this.movies.get(i)!!
        }

        override fun getItemId(i: Int): Long {
            // Ids are row positions, so they change when rows move.
            return i.toLong()
        }

        override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View {
            val p = this.movies.get(i)

            val v: View

            // Recycled row views are rebound in full below.
            if (view != null) {
                v = view
            } else {
                val vi = (context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))as LayoutInflater

                v = vi.inflate(R.layout.movie_drag_sort_list_item, viewGroup, false)
            }

            v.findViewById<TextView>(FacebookR.id.title).setText(p.sortTitle)
            v.findViewById<View>(R.id.delete_button).tag = p
            // The listener is set again on every bind, and the tag points at the row's current
            // movie.
            v.findViewById<View>(R.id.delete_button).setOnClickListener{ v2: View -> this.onDeleteClicked(v2) }

            var production_year: String? = p.productionYear.toString()
            // A year of -1 or 1900 shows an empty label instead of the number.
            if ((p.productionYear == -1 || p.productionYear == 1900)) {
                production_year = ""
            }

            v.findViewById<TextView>(R.id.details_above_title).setText(production_year)

            var cached: MovieThumb?

            synchronized(thumbCache) {
                cached = thumbCache.get(p.idOnServer)
            }

            // No cache entry yet, so the row shows the placeholder and the movie is queued. A row
            // drawn several times before loading ends can be queued more than once; later passes
            // find needsLoad false and skip the disk work.
            if (cached == null) {
                v.findViewById<ImageView>(R.id.thumb).setVisibility(View.GONE)
                v.findViewById<ImageView>(R.id.empty_thumb).setVisibility(View.VISIBLE)
                val finalP = p

                synchronized(pendingLoads) {
                    pendingLoads.add(finalP)
                    loadSignal.open()
                }
            } else {
                // 需要重新加载时先显示占位图，并把电影排进加载队列。
                if ((cached!!.needsLoad)) {
                    v.findViewById<ImageView>(R.id.thumb).setVisibility(View.GONE)
                    v.findViewById<ImageView>(R.id.empty_thumb).setVisibility(View.VISIBLE)
                    val finalP1 = p

                    synchronized(pendingLoads) {
                        this.pendingLoads.add(finalP1)
                        loadSignal.open()
                    }
                } else if (cached!!.bitmap != null) {
                    // Only a bitmap that has not been recycled is shown.
                    if (!cached!!.bitmap!!.isRecycled()) {
                        v.findViewById<ImageView>(R.id.thumb).setVisibility(View.VISIBLE)
                        v.findViewById<ImageView>(R.id.thumb).setImageBitmap(cached!!.bitmap)
                        v.findViewById<ImageView>(R.id.empty_thumb).setVisibility(View.GONE)
                    }
                } else {
                    // Loaded, but no cover was found, so the placeholder stays.
                    v.findViewById<ImageView>(R.id.thumb).setVisibility(View.GONE)
                    v.findViewById<ImageView>(R.id.empty_thumb).setVisibility(View.VISIBLE)
                }
            }

            return v
        }

        fun insertMovie(movie: Movie, position: Int) {
            // position must lie between 0 and the current size, inclusive.
            this.movies.add(position, movie)

            // 拖拽排序后重排列表：让 editor 重算空态。
            updateEmptyState()

            this.notifyDataSetChanged()
        }

        /**
         * 停止后台加载线程；线程退出循环时会回收所有缓存的 bitmap。
         */
        fun stopLoader() {
            // Opening the gate is needed, or a loader blocked in await would never see the flag.
            stopped = true

            // 开启 Gate 唤醒可能在等待的线程
            loadSignal.open()
        }

        fun removeMovie(movie: Movie) {
            // Removes the first element equal to movie; if none matches, the list is unchanged but
            // the empty state and the view are still refreshed.
            this.movies.remove(movie)

            updateEmptyState()
            this.notifyDataSetChanged()
        }

        fun markThumbsStale() {
            synchronized(thumbCache) {
                for (c in thumbCache.values) {
                    // Entries stay in the cache; only their flag changes, so getView queues them
                    // for reload.
                    c.needsLoad = true
                }
            }

            this.notifyDataSetChanged()
        }
    }
}
