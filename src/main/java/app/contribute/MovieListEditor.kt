/*
 * Lets the user build an ordered list of movies, picked one at a time on the search screen, that
 * can be reordered by dragging, deleted item by item or cleared. The inner adapter owns the movie
 * list and a background thread that downloads cover thumbnails. getView queues movies that have no
 * finished thumbnail and opens a gate to wake that thread, which closes the gate again when its
 * queue runs dry. The list is saved to a Bundle across recreation and exported through toData as a
 * string of Movie ID elements plus the movie objects themselves.
 */
package app.contribute

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.enums.SearchMovieFragment
import app.fragments.AddMissingDataFieldFragment
import app.fragments.MissingDataItem
import app.image.CoverImages
import app.movies.ContributionField
import app.movies.Movie
import app.ui.NavigationHelper
import app.ui.ThemeUtils
import app.util.Gate
import com.mobeta.android.dslv.DragSortController
import com.mobeta.android.dslv.DragSortListView
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymovies4forandroidfree.R
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.LinkedList

/**
 * Editor for a draggable list of movies chosen via a search screen.
 */
class MovieListEditor(
    context: Context,
    fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>
) : ContributeEditor(context, fragmentWeakRef, ContributionField.TV_SERIES) {

    /**
     * Created in bindViews, so the members that use it with !! must only run after bindViews.
     */
    private var movieAdapter: MovieListAdapter? = null
    private var dragList: DragSortListView? = null
    private var removeAllButton: Button? = null

    /**
     * The movie returned from the search screen, held from onAttach until restoreState merges it
     * into the restored list.
     */
    private var pendingMovie: Movie? = null
    private var pendingMovieId: String? = null

    // --- Lifecycle / data ---

    override fun getLayoutRes(): Int = R.layout.contribute_movie

    /**
     * Only the first movie in the search result is kept; an empty or absent result leaves nothing
     * pending.
     */
    override fun onAttach() {
        // Pick up the movie chosen on the search screen, if any
        val activity = fragmentRef.get()?.activity ?: return
        if (activity is MainBaseActivity && activity.hasPendingFragment(NavigationHelper.Screen.SEARCH_MOVIE)) {
            // The pending bundle is taken here, so a later attach will not see the same result
            // again.
            val args = activity.takePendingBundle()
            if (args != null && args.containsKey(SearchMovieFragment.ResultKey.Movies.name)) {
                val arrayList = args.getSerializable(SearchMovieFragment.ResultKey.Movies.name) as ArrayList<Movie>
                if (arrayList.isNotEmpty()) {
                    pendingMovie = arrayList[0]
                    pendingMovieId = arrayList[0].idOnServer
                }
            }
        }
    }

    override fun bindViews(editorView: View) {
        movieAdapter = MovieListAdapter()

        dragList = editorView.findViewById(R.id.movies_list)
        removeAllButton = editorView.findViewById(R.id.remove_all_button)

        // Starts disabled because the list is empty until data is applied or restored.
        setRemoveAllEnabled(false)
        removeAllButton?.setOnClickListener { onRemoveAllClicked(it) }

        val addButton = editorView.findViewById<Button>(R.id.add_button)
        addButton.setOnClickListener { onAddClicked(it) }

        val listView = dragList!!
        listView.setAdapter(movieAdapter)
        // The controller starts a drag only from the view with id drag_handle in each row and
        // draws the floating row while it is dragged.
        val controller = DragSortController(listView)
        controller.setDragHandleId(R.id.drag_handle)
        listView.setFloatViewManager(controller)
        listView.setOnTouchListener(controller)
        listView.setDragEnabled(true)
        // On drop, the row is moved from its old index to its new one in the adapter's list.
        listView.setDropListener { from, to -> moveMovie(from, to) }
    }

    override fun applyData(data: MissingDataItem?) {
        super.applyData(data)
        if (data == null) return

        // The movies are carried in the item's genres list, and toData writes them back to the
        // same list.
        for (item in data.genres as ArrayList<Movie>) {
            movieAdapter?.addMovie(item)
        }
        // Marks every cached thumbnail as pending so rows shown after new data reload their
        // images.
        movieAdapter?.resetThumbnailFlags()
    }

    override fun toData(): MissingDataItem {
        val data = MissingDataItem()
        // The ID string is stored in coverPath; for an empty list it is an empty string.
        data.coverPath = buildMoviesXml()
        data.genres.addAll(movieAdapter!!.movies)
        return data
    }

    /**
     * Any movie in the list counts as a change; order alone is not compared.
     */
    override fun isModified(): Boolean {
        return (movieAdapter?.movies?.size ?: 0) > 0
    }

    /**
     * Has a side effect: when the list is non-empty it also opens the exit warning dialog before
     * returning true.
     */
    override fun isRequired(): Boolean {
        if (movieAdapter != null && movieAdapter!!.movies.size > 0) {
            showExitWarning()
            return true
        }
        return false
    }

    override fun saveState(outState: Bundle) {
        super.saveState(outState)
        if (movieAdapter != null) {
            val items = movieAdapter!!.movies
            // The list is stored as an array under the key movies, which restoreState reads back.
            val arr = (items as java.util.ArrayList<Movie>).toTypedArray() as Serializable
            outState.putSerializable("movies", arr)
        }
    }

    override fun restoreState(savedInstanceState: Bundle) {
        super.restoreState(savedInstanceState)

        // The pending search result is merged only when a saved list exists; without the key it
        // stays pending.
        if (savedInstanceState.containsKey("movies")) {
            val items = savedInstanceState.getSerializable("movies") as Array<Movie>
            for (item in items) {
                movieAdapter?.addMovie(item)
            }

            // The pending movie may already be in the restored list, so add it only if it's not there yet
            if (!TextUtils.isEmpty(pendingMovieId)) {
                val movies = movieAdapter?.movies
                if (movies != null) {
                    var isInList = false
                    for (m in movies) {
                        // Duplicates are detected by idOnServer, not by object identity, so a
                        // recreated Movie with the same ID is not added twice.
                        if (m.idOnServer == pendingMovieId) {
                            isInList = true
                            break
                        }
                    }
                    if (!isInList) {
                        movieAdapter?.addMovie(pendingMovie!!)
                    }
                    // Cleared so that a later restore does not add the same search result again.
                    pendingMovie = null
                    pendingMovieId = null
                }
            }

            updateButtons()
        }
    }

    override fun onStop() {
        // Tells the thumbnail thread to end and recycle its bitmaps; the adapter's images are
        // unusable afterwards.
        movieAdapter?.stop()
    }

    // --- List actions ---

    private fun updateButtons() {
        // Drives both the Remove all button and the fragment's menu title tint from whether the
        // list is non-empty.
        val hasMovies = (movieAdapter?.movies?.size ?: 0) > 0
        setRemoveAllEnabled(hasMovies)
        fragmentRef.get()?.tintMenuTitle(hasMovies)
    }

    /**
     * Example: with [A, B, C], a drop from 0 to 2 removes A, giving [B, C], then inserts at 2,
     * giving [B, C, A].
     */
    private fun moveMovie(from: Int, to: Int) {
        if (from != to) {
            val movie = movieAdapter!!.getItem(from) as Movie
            movieAdapter!!.removeMovie(movie)
            movieAdapter!!.insertMovie(movie, to)
        }
    }

    private fun onRemoveAllClicked(v: View) {
        // Clears the adapter's list directly instead of calling removeMovie for each item, so
        // updateButtons is called once here.
        movieAdapter?.movies?.clear()
        movieAdapter?.notifyDataSetChanged()
        updateButtons()
    }

    private fun onAddClicked(v: View) {
        openMovieSearch()
    }

    private fun openMovieSearch() {
        // Does nothing if the fragment is gone or its activity is not a MainBaseActivity.
        val activity = fragmentRef.get()?.activity as? MainBaseActivity ?: return
        activity.openFragment(NavigationHelper.Screen.SEARCH_MOVIE)
    }

    /**
     * The text colour follows the enabled state: text_1Color when enabled, text_7Color when
     * disabled.
     */
    fun setRemoveAllEnabled(isEnabled: Boolean) {
        removeAllButton?.isEnabled = isEnabled
        val btn = removeAllButton
        if (btn != null) {
            if (btn.isEnabled) {
                btn.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_1Color))
            } else {
                btn.setTextColor(ThemeUtils.getThemeColor(context, R.attr.text_7Color))
            }
        }
    }

    /**
     * Example: movies with IDs a and b give <Movie ID="a"/><Movie ID="b"/>; IDs are appended
     * without escaping.
     */
    private fun buildMoviesXml(): String {
        val sb = StringBuilder()
        if (movieAdapter != null && movieAdapter!!.movies.size != 0) {
            for (movie in movieAdapter!!.movies) {
                sb.append("<Movie ID=\"").append(movie.idOnServer).append("\"/>")
            }
        }
        return sb.toString()
    }

    private fun showExitWarning() {
        val dialog = AlertDialog.Builder(context)
        dialog.setTitle(R.string.movies)
        dialog.setMessage(R.string.dialog_message_warning_loose_movies_if_exist)

        // Only the positive button leaves the screen; the negative button just dismisses the
        // dialog.
        dialog.setPositiveButton(R.string.exit_anyway) { _, _ -> onExitConfirmed() }
        dialog.setNegativeButton(R.string.cancel_exit, null)

        dialog.create().show()
    }

    private fun onExitConfirmed() {
        fragmentRef.get()?.returnToHost()
    }

    // --- Inner classes ---

    private inner class MovieListAdapter : BaseAdapter() {
        /**
         * Shared with the enclosing editor, which reads, saves and clears it directly; it is
         * touched only on the UI thread.
         */
        val movies = ArrayList<Movie>()
        /**
         * Keyed by idOnServer and guarded by its own monitor, because both the loader thread and
         * getView read and write it.
         */
        private val thumbnails = HashMap<String?, MovieThumbnail>()
        /**
         * Movies waiting for a thumbnail; getView adds to it and the loader thread polls it, both
         * under this list's monitor.
         */
        private val pendingQueue = LinkedList<Movie>()
        private var isStopped = false
        /**
         * Controls when the loader thread runs: open while work is queued or a stop is requested,
         * closed once the queue is empty.
         */
        private val thumbnailLoaderSemaphore = Gate(true)

        private val itemClickListener = View.OnClickListener { v -> onItemClicked(v) }

        init {
            // The loader thread starts as soon as the adapter is built and runs until stop is
            // called.
            startThumbnailThread()
        }

        private fun onDeleteClicked(v: View) {
            val movie = v.tag as Movie
            removeMovie(movie)
        }

        private fun onItemClicked(v: View) {
            val position = v.tag as Int
            if (movies.size > position) {
                val movie = movies[position]
            }
        }

        private fun startThumbnailThread() {
            val thread = Thread { thumbnailLoaderThread() }
            thread.start()
        }

        /**
         * One movie is taken per pass; the same movie can be queued several times, and later
         * passes find its finished thumbnail and only refresh the list.
         */
        private fun thumbnailLoaderThread() {
            while (true) {
                try { thumbnailLoaderSemaphore.await() } catch (_: InterruptedException) { }

                // Checked after waking because stop opens the gate to release the thread from its
                // wait.
                if (isStopped) break

                val movieToProcess: Movie?
                synchronized(pendingQueue) {
                    movieToProcess = pendingQueue.poll()
                }

                if (movieToProcess == null) {
                    // No movies to process, Close gate and wait until someone open it
                    synchronized(pendingQueue) { if (pendingQueue.isEmpty()) thumbnailLoaderSemaphore.close() }
                } else {
                    var thumbnail: MovieThumbnail?
                    synchronized(thumbnails) {
                        thumbnail = thumbnails[movieToProcess.idOnServer]

                        // A new thumbnail is not put into the map yet, so getView keeps showing
                        // the placeholder until loading finishes.
                        if (thumbnail == null) {
                            thumbnail = MovieThumbnail(movieToProcess)
                        }
                    }

                    if (thumbnail!!.isPending) {
                        // Read the image
                        if (thumbnail!!.bitmap == null) {
                            if (movieToProcess.images2.size > 0) {
                                val imageInfo = movieToProcess.images2[0]
                                var coverURI: String?
                                if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
                                    coverURI = imageInfo.bigThumbFile
                                    if (coverURI == null) coverURI = imageInfo.thumbFile
                                } else {
                                    coverURI = imageInfo.thumbFile
                                    if (coverURI == null) coverURI = imageInfo.bigThumbFile
                                }
                                // A movie without images keeps a null bitmap and later shows the
                                // empty placeholder.
                                thumbnail!!.bitmap = CoverImages.downloadBitmap(coverURI, false, 0, 0)
                            }
                        }

                        thumbnail!!.imagePath = movieToProcess.idOnServer

                        // Mark processing is done for this thumbnail
                        thumbnail!!.isPending = false
                    }

                    // After adding the thumbnail to the Map, notify the dataset has changed
                    synchronized(thumbnails) {
                        // Only inserted when absent, so an entry already in the map keeps its
                        // object.
                        if (!thumbnails.containsKey(movieToProcess.idOnServer)) {
                            thumbnails[movieToProcess.idOnServer] = thumbnail!!
                        }
                    }

                    if (!isStopped) {
                        val act = fragmentRef.get()?.activity
                        // The adapter is refreshed on the UI thread so rows re-read the map and
                        // show the new bitmap.
                        act?.runOnUiThread { notifyDataSetChanged() }
                    }
                }

                if (isStopped) break
            }

            // Recycle all bitmaps
            isStopped = false
            synchronized(thumbnails) {
                for ((_, value) in thumbnails) {
                    if (value.bitmap != null && !value.bitmap!!.isRecycled) {
                        value.bitmap!!.recycle()
                    }
                }
            }
        }

        /**
         * Each mutator refreshes the buttons and the list so the UI always matches the list's size
         * and order.
         */
        fun addMovie(item: Movie) {
            movies.add(item)
            updateButtons()
            this.notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return movies.size
        }

        override fun getItem(position: Int): Any {
            return movies[position]
        }

        /**
         * Ids are positions, so they change when rows are reordered.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view = convertView
            // Recycled row views are reused; every field is set again below so no data from a
            // previous row remains.
            if (view == null) {
                val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.movie_drag_sort_list_item, parent, false)
            }

            val movie = movies[position]

            val titleText = view!!.findViewById<TextView>(R.id.title)
            titleText.text = movie.sortTitle

            // The delete button's tag holds the movie so its click handler knows which one to
            // remove.
            view.findViewById<View>(R.id.delete_button).tag = movie
            view.findViewById<View>(R.id.delete_button).setOnClickListener { v -> onDeleteClicked(v) }

            val year = movie.productionYear
            // -1 and 1900 are treated as an unknown year: 1999 shows as 1999, while 1900 shows
            // nothing.
            val tStr = if (year != -1 && year != 1900) year.toString() else ""
            val detailsAboveTitleTextView = view.findViewById<TextView>(R.id.details_above_title)
            detailsAboveTitleTextView.text = tStr

            var thumbnail: MovieThumbnail?
            synchronized(thumbnails) {
                thumbnail = thumbnails[movie.idOnServer]
            }

            // No entry yet: the movie is queued and the gate opened so the loader thread starts
            // working.
            if (thumbnail == null) {
                view.findViewById<View>(R.id.thumb).visibility = View.GONE
                view.findViewById<View>(R.id.empty_thumb).visibility = View.VISIBLE

                synchronized(pendingQueue) {
                    pendingQueue.add(movie)
                    thumbnailLoaderSemaphore.open()
                }
            } else if (thumbnail!!.isPending) {
                view.findViewById<View>(R.id.thumb).visibility = View.GONE
                view.findViewById<View>(R.id.empty_thumb).visibility = View.VISIBLE

                synchronized(pendingQueue) {
                    pendingQueue.add(movie)
                    thumbnailLoaderSemaphore.open()
                }
            } else if (thumbnail!!.bitmap != null && !thumbnail!!.bitmap!!.isRecycled) {
                view.findViewById<View>(R.id.thumb).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.thumb).setImageBitmap(thumbnail!!.bitmap)
                view.findViewById<View>(R.id.empty_thumb).visibility = View.GONE
            } else {
                view.findViewById<View>(R.id.thumb).visibility = View.GONE
                view.findViewById<View>(R.id.empty_thumb).visibility = View.VISIBLE
            }

            return view
        }

        fun insertMovie(item: Movie, position: Int) {
            movies.add(position, item)
            updateButtons()
            this.notifyDataSetChanged()
        }

        /**
         * The loader thread sees the flag after waking and ends its loop.
         */
        fun stop() {
            isStopped = true
            thumbnailLoaderSemaphore.open()
        }

        /**
         * Removes the first entry equal to the item; its thumbnail stays in the map.
         */
        fun removeMovie(item: Movie) {
            movies.remove(item)
            updateButtons()
            this.notifyDataSetChanged()
        }

        fun resetThumbnailFlags() {
            synchronized(thumbnails) {
                for ((_, value) in thumbnails) {
                    value.isPending = true
                }
            }
            this.notifyDataSetChanged()
        }
    }

    /**
     * Holds the load state for one movie: isPending stays true until the loader has tried to read
     * its image.
     */
    private inner class MovieThumbnail(private val movie: Movie) {
        var imagePath: String? = null
        var isPending = true
        var bitmap: Bitmap? = null
    }
}
