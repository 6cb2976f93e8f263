/*
 * Renders a collection's child movies into a grid picture in the background and then offers it
 * through the system share chooser. doInBackground inflates a layout and builds rows of
 * itemsPerRow cover cells, downloading each missing cover first and publishing progress after
 * every movie. onProgressUpdate shows or updates a horizontal progress dialog, and onPostExecute
 * dismisses it, clears the task held by ShareHelper and shares the saved PNG through a
 * FileProvider URI. The activity is held through a WeakReference, and each step is skipped when it
 * is gone. shareImageFilePath is assigned only when the background step writes the file and is
 * read afterwards by onPostExecute.
 */
package app.share2

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.AsyncTask
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.FileProvider

import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import api.response.GenericApiResponseParser

import app.database.DataFolders
import app.database.ItemDatabase

import app.movies.CoverImage.CoverSide
import app.movies.CoverImage.CoverSize
import app.movies.Movie
import app.movies.TitleListItem
import app.movies.Poster

import app.share.ShareHelper

import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity

import settings.AppSettings

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * itemWidth is the pixel width given to the inflated container, backgroundColor is painted beneath
 * the drawn views, and itemsPerRow is the number of cells in each grid row.
 */
class CollectionShareTask(private val mainBaseActivityWeakRef: WeakReference<MainBaseActivity>, private val list: TitleListItem, private val itemWidth: Int, private val backgroundColor: Int, private val itemsPerRow: Int) : AsyncTask<Unit, Int, Unit>() {
    /**
     * Assigned at the end of buildShareImage and read in shareImage to build the content URI.
     */
    private lateinit var shareImageFilePath: String
    /**
     * Created on the first progress update and set back to null once the share starts.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Makes sure a front cover for the movie is on disk, downloading it on this background thread
     * if needed, then decodes it; returns null when no cover file can be found afterwards.
     */
    private fun loadCoverBitmap(movie: Movie): Bitmap? {
        if (movie.images2.size > 0) {
            val coverSide = CoverSide.FRONT
            // A download is attempted only when no front cover is already cached for this server
            // id.
            if (DataFolders.findCoverPath(movie.idOnServer, coverSide) == null) {
                var coverUrl: String?
                var coverSize: CoverSize
                // Screens of hdpi density and above start with the big thumbnail, all others with
                // the small thumbnail.
                if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
                    coverSize = CoverSize.BIG_THUMB
                    coverUrl = movie.images2[0].bigThumbFile
                } else {
                    coverSize = CoverSize.THUMB
                    coverUrl = movie.images2[0].thumbFile
                }
                // The block runs for any value of coverUrl; when the density-based file is empty,
                // the size preferred in AppSettings picks the file instead, and an unlisted size
                // gives an empty URL.
                coverUrl.let {
                    if (TextUtils.isEmpty(coverUrl)) {
                        coverSize = AppSettings.preferredCoverSize()
                        coverUrl = when (coverSize) {
                            CoverSize.THUMB -> movie.images2[0].thumbFile
                            CoverSize.BIG_THUMB -> movie.images2[0].bigThumbFile
                            CoverSize.MEDIUM -> movie.images2[0].mediumFile
                            CoverSize.FULL_SIZE -> movie.images2[0].file
                            else -> ""
                        }
                    }
                }

                // Fall back to the largest size that has a file
                if (TextUtils.isEmpty(coverUrl)) {
                    // Checked from largest to smallest; for example, on an xhdpi device where only
                    // mediumFile is set, both earlier choices stay empty and this selects MEDIUM.
                    // If every file is empty, coverUrl stays empty and coverSize keeps its last
                    // value.
                    when {
                        TextUtils.isEmpty(movie.images2[0].file).not() -> {
                            coverSize = CoverSize.FULL_SIZE
                            coverUrl = movie.images2[0].file
                        }
                        TextUtils.isEmpty(movie.images2[0].mediumFile).not() -> {
                            coverSize = CoverSize.MEDIUM
                            coverUrl = movie.images2[0].mediumFile
                        }
                        TextUtils.isEmpty(movie.images2[0].bigThumbFile).not() -> {
                            coverSize = CoverSize.BIG_THUMB
                            coverUrl = movie.images2[0].bigThumbFile
                        }
                        TextUtils.isEmpty(movie.images2[0].thumbFile).not() -> {
                            coverSize = CoverSize.THUMB
                            coverUrl = movie.images2[0].thumbFile
                        }
                    }
                }

                // The destination is keyed by the size that was chosen, so the later findCoverPath
                // lookup can find the file.
                val coverDestinationPath = DataFolders.getCoverPath(movie.idOnServer, coverSize, coverSide)
                SyncManager.downloadToFile(coverUrl, coverDestinationPath)
            }
        } else { // Load inherited cover
            // A movie with no images of its own asks the server for an inherited cover, identified
            // by its server id and language code.
            val call = ApiCall(ApiEndpoint.LoadMovieInheritedCover)
            call.addParam("movieid", movie.idOnServer)
            call.addParam("languagecode", movie.language.mCode)
            call.execute()

            // Success is checked right after execute, and only then is the returned Poster handed
            // to the cover download.
            if (call.isSuccessful()) {
                val parser = call.parser as GenericApiResponseParser<Poster>

                // Download cover that was returned from the server
                SyncManager.downloadCover(
                    movie.idOnServer,
                    parser.result
                )
            }
        }
        // Looked up again after either branch, so a cover that was already cached or was just
        // downloaded is used; a failed download leaves this empty and the method returns null.
        val coverPath = DataFolders.findCoverPath(movie.idOnServer, CoverSide.FRONT)
        return if (TextUtils.isEmpty(coverPath)) {
            null
        } else {
            BitmapFactory.decodeFile(coverPath)
        }
    }

    /**
     * The dialog is built once, with the first message as its title; later calls only change max
     * and progress, and nothing happens while the activity is gone.
     */
    private fun showProgressDialog(message: String?, progress: Int, max: Int) {
        val activity = mainBaseActivityWeakRef.get()
        if (activity != null) {
            if (progressDialog == null) {
                progressDialog = ProgressDialog(activity)
                progressDialog?.setTitle(message)
                progressDialog?.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                progressDialog?.isIndeterminate = false
                progressDialog?.show()
            }
            progressDialog?.max = max
            progressDialog?.progress = progress
        }
    }

    private fun buildShareImage(vararg params: Unit) {
        mainBaseActivityWeakRef.get()?.also { activity ->
            val display = activity.windowManager.defaultDisplay
            val inflater = LayoutInflater.from(activity)
            // Inflated without a parent, so it is measured and laid out by hand further down.
            val layout: View = inflater.inflate(R.layout.share_list_view_helper, null, false)

            val container = layout.findViewById<View>(R.id.container) as LinearLayout
            val layoutParams = container.layoutParams as LinearLayout.LayoutParams
            // The width is fixed to itemWidth while the height wraps the rows, which sets the size
            // of the final picture.
            layoutParams.width = itemWidth
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            container.layoutParams = layoutParams

            val titleTemplate = layout.findViewById<TextView>(R.id.item_collection_title)
            titleTemplate?.also {
                titleTemplate.text = String.format(activity.getString(R.string.X_movies), list.childMovies.size)
            }

            val itemsContainer = layout.findViewById<LinearLayout>(R.id.items_collection)
            if (itemsContainer != null) {
                // linearLayout is the row being filled, and null means the next movie starts a new
                // row; numInLine counts the cells in that row; i is the 1-based position, used for
                // the rank label and for progress.
                var linearLayout: LinearLayout? = null
                var numInLine = 0
                var i = 0
                for (movie in list.childMovies) {
                    i++
                    if (linearLayout == null) {
                        // add empty row
                        linearLayout = LinearLayout(activity)
                        // With weightSum equal to itemsPerRow and a weight of 1 on each cell,
                        // every cell takes 1/itemsPerRow of the row width.
                        linearLayout.weightSum = itemsPerRow.toFloat()
                        linearLayout.orientation = LinearLayout.HORIZONTAL
                        linearLayout.gravity = Gravity.CENTER_VERTICAL
                        linearLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        itemsContainer.addView(linearLayout)
                    }

                    // setup movie here
                    val movieLayout = inflater.inflate(R.layout.item_details_item_collection_wall_mode_item, null, false) as RelativeLayout
                    movieLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)

                    // Covers are loaded synchronously before drawing, so the loading placeholder
                    // is never needed.
                    movieLayout.findViewById<View>(R.id.loading_cover_placeholder).visibility = View.GONE

                    val coverBmp = loadCoverBitmap(movie)
                    if (coverBmp != null) {
                        movieLayout.findViewById<ImageView>(R.id.thumb).visibility = View.VISIBLE
                        movieLayout.findViewById<ImageView>(R.id.thumb).setImageBitmap(coverBmp)
                        movieLayout.findViewById<View>(R.id.no_cover_placeholder).visibility = View.GONE
                    } else {
                        movieLayout.findViewById<ImageView>(R.id.thumb).visibility = View.GONE
                        movieLayout.findViewById<View>(R.id.no_cover_placeholder).visibility = View.VISIBLE
                        // Without a cover, the placeholder shows the sort title, or the
                        // unknown-title string when the sort title is empty.
                        movieLayout.findViewById<TextView>(R.id.no_cover_placeholder_title).text = if (TextUtils.isEmpty(movie.sortTitle)) activity.getString(R.string.unknown_title) else movie.sortTitle
                    }
                    // The glow marks movies that exist in the local item database.
                    val inCollection = ItemDatabase.checkMovieExists(movie.idOnServer).exists() == true
                    movieLayout.findViewById<View>(R.id.in_collection_glow).visibility = if (inCollection) View.VISIBLE else View.GONE

                    // Ranked lists show each movie's 1-based position in the list.
                    if (list.isRanked) {
                        movieLayout.findViewById<TextView>(R.id.ranked_number).visibility = View.VISIBLE
                        movieLayout.findViewById<TextView>(R.id.ranked_number).text = i.toString()
                    } else {
                        movieLayout.findViewById<TextView>(R.id.ranked_number).visibility = View.GONE
                    }

                    val title2 = movieLayout.findViewById<View>(R.id.title) as? TextView
                    title2?.text = movie.sortTitle

                    linearLayout.addView(movieLayout)

                    // Example with itemsPerRow 3 and 7 movies: the rows hold 3, 3 and 1 cells, and
                    // after the loop numInLine is 1 and linearLayout still points at the last row.
                    numInLine++
                    if (numInLine >= itemsPerRow) {
                        numInLine = 0
                        linearLayout = null
                    }

                    // Passes the current count and the total, which arrive in updateProgress as
                    // values[0] and values[1].
                    publishProgress(i, list.childMovies.size)
                }

                // fill the rest of the last row with invisible placeholders
                for (j in 0 until itemsPerRow - numInLine) {
                    val movieLayout = inflater.inflate(R.layout.item_details_item_collection_wall_mode_item, null, false) as RelativeLayout
                    movieLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
                    movieLayout.findViewById<ImageView>(R.id.thumb).visibility = View.GONE
                    // INVISIBLE rather than GONE, so the filler still takes up its share of the
                    // row.
                    movieLayout.findViewById<View>(R.id.no_cover_placeholder).visibility = View.INVISIBLE
                    movieLayout.findViewById<View>(R.id.in_collection_glow).visibility = View.GONE
                    movieLayout.findViewById<TextView>(R.id.ranked_number).visibility = View.GONE
                    val title2 = movieLayout.findViewById<View>(R.id.title) as? TextView
                    title2?.also {
                        title2.visibility = View.GONE
                    }
                    movieLayout.findViewById<View>(R.id.thumb_container).visibility = View.INVISIBLE
                    linearLayout?.addView(movieLayout)
                }
            }

            // The detached layout is measured and laid out against the display size, and the
            // bitmap takes the measured size.
            layout.measure(display.width, display.height)
            layout.layout(0, 0, display.width, display.height)
            val bitmap = Bitmap.createBitmap(layout.measuredWidth, layout.measuredHeight, Bitmap.Config.ARGB_8888)

            val canvas = Canvas(bitmap)
            // The background is painted before the views, so transparent parts of the layout show
            // this color in the PNG.
            canvas.drawColor(backgroundColor)
            layout.draw(canvas)

            // A random UUID name in the temp folder stops one share from overwriting another's
            // file.
            shareImageFilePath = DataFolders.getTempFolder() + File.separator + UUID.randomUUID() + ".png"
            val myFile = File(shareImageFilePath)
            if (!myFile.exists()) {
                myFile.createNewFile()
            }
            val fos = FileOutputStream(myFile)
            // PNG is lossless, so the quality value of 100 has no effect; the bitmap is recycled
            // once it has been written to free its pixel memory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.close()
            bitmap.recycle()
        }
    }

    /**
     * Runs on the main thread after the image is built; it closes the dialog and starts the share.
     */
    private fun shareImage(result: Unit) {
        super.onPostExecute(result)
        mainBaseActivityWeakRef.get()?.also { activity ->
            progressDialog?.dismiss()
            progressDialog = null
            // Clears the task that ShareHelper holds for this share.
            ShareHelper.setCollectionTask(null)
            val shareIntent = Intent(Intent.ACTION_SEND)

            // The content URI, under an authority built from the package name plus
            // ".fileprovider", lets the receiving app read the temp file.
            val s_URI = FileProvider.getUriForFile(
                activity,
                MyMoviesApp.packageName + ".fileprovider",
                File(shareImageFilePath)
            )

            // The generic image type lets any image-capable app receive it; the subject and text
            // extras are left empty.
            shareIntent.type = "image/*"
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "")
            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, s_URI)
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "")
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.sharing)))
        }
    }

    /**
     * values[0] is the current count and values[1] the total from publishProgress; the non-null
     * assertions throw if either one is missing.
     */
    private fun updateProgress(vararg values: Int?) {
        super.onProgressUpdate(*values)
        mainBaseActivityWeakRef.get()?.also { activity ->
            showProgressDialog(activity.getString(R.string.sharing) + "...", values[0]!!, values[1]!!)
        }
    }

    /**
     * Builds and saves the image on the background thread and returns Unit.
     */
    override fun doInBackground(vararg params: Unit) = buildShareImage(*params)

    /**
     * Delegates to shareImage on the main thread.
     */
    override fun onPostExecute(result: Unit) {
        shareImage(result)
    }

    /**
     * Delegates to updateProgress on the main thread for each publishProgress call.
     */
    override fun onProgressUpdate(vararg values: Int?) {
        updateProgress(*values)
    }
}
