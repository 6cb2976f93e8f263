/*
 * Shares an item's front cover image through the Android share sheet, first downloading a
 * full-size copy from the server when the local copy is not full size. onPreExecute shows a wait
 * dialog on the UI thread, doInBackground hands off to shareInBackground on the worker thread, and
 * onPostExecute passes control to showShareResult back on the UI thread. The background loaders
 * and the UI step share only two fields: the loaders write imageFilePath and errorText, and
 * showShareResult reads them afterwards. The activity is held weakly, so each UI step re-reads it
 * and skips its work when it is gone.
 */
package app.share2

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.text.TextUtils
import androidx.core.content.FileProvider
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import api.response.GenericApiResponseParser
import app.database.DataFolders
import app.movies.MediaItem
import app.movies.CoverImage
import app.movies.MovieCovers
import app.movies.Disc2
import app.movies.ItemField
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.Poster
import app.movies.TitleListItem
import app.movies.TvSeries
import app.share.ShareHelper
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.io.File
import java.lang.ref.WeakReference

class ShareImageTask(mainBaseActivityWeakRef: WeakReference<MainBaseActivity?>, item: MediaItem) : AsyncTask<Unit?, Unit?, Unit?>() {
    /**
     * Held weakly so a running task does not keep the activity alive. Every use calls get() and
     * tolerates null.
     */
    private val mainBaseActivityRef: WeakReference<MainBaseActivity?>
    private val item: MediaItem
    /**
     * Path of the cover file to share. When no loader sets it, showShareResult uses File(""),
     * which does not exist, so the user sees the load-failed message.
     */
    private var imageFilePath: String? = null
    /**
     * Error string returned by a loader, or an exception message. When it is null or empty, the
     * share goes ahead.
     */
    private var errorText: String? = null

    /**
     * Runs on the worker thread and ignores its params.
     */
    protected fun shareInBackground(vararg params: Unit?) {
        // Download the full-size front cover unless it is already stored locally.
        if (DataFolders.findCoverType(item.idOnServer, CoverImage.CoverSide.FRONT) !== CoverImage.CoverSize.FULL_SIZE) {
            // Each loader returns an error string or null, and any loader that succeeds sets
            // imageFilePath itself as a side effect.
            errorText = when (item) {
                is Disc2 -> loadDiscCover(item, CoverImage.CoverSize.FULL_SIZE)
                is Movie -> loadMoviePoster(item, CoverImage.CoverSize.FULL_SIZE)
                is TvSeries -> loadSeriesPoster(item, CoverImage.CoverSize.FULL_SIZE)
                is MovieCollectionItem -> loadCollectionPoster(item, CoverImage.CoverSize.FULL_SIZE)
                is TitleListItem -> shareOtherItem(item)
                else -> TODO("Can not do social sharing because it is not implemented for this item type " + item.javaClass.kotlin + ".")
            }
        } else {
            // A cover that is already full size is reused without any network call.
            imageFilePath = DataFolders.getCoverPath(item.idOnServer, CoverImage.CoverSize.FULL_SIZE, CoverImage.CoverSide.FRONT)
        }
    }

    /**
     * Returns null and sets no path, so a TitleListItem reaches showShareResult with no error and
     * no file.
     */
    private fun shareOtherItem(titleListItem: TitleListItem): String? {
        return null
    }

    /**
     * Downloads the disc cover stored under coverSize. Returns null on success or when that
     * cover's URL is empty. Otherwise it returns the API error, the download error or the
     * exception message.
     */
    private fun loadDiscCover(disc: Disc2, coverSize: CoverImage.CoverSize): String? {
        return try {
            val api = ApiCall(ApiEndpoint.LoadDiscTitleCovers)
            api.addParam("titleid", disc.idOnServer)
            api.execute()
            if (api.hasError()) {
                val parser = api.parser as GenericApiResponseParser<MovieCovers>
                val movieCovers = parser.result
                val coverImage = movieCovers.coversByType[coverSize]
                // When no cover exists for coverSize, the !! throws here, and the catch below
                // returns that exception's message.
                val url = coverImage!!.sourceUrl
                if (!TextUtils.isEmpty(url)) {
                    // The path is set before the download so the file is written there. A failed
                    // download clears it again, so no path is left behind.
                    imageFilePath = DataFolders.getCoverPath(disc.idOnServer, coverSize, CoverImage.CoverSide.FRONT)
                    val error = SyncManager.downloadToFile(url, imageFilePath)
                    if (error != null) {
                        imageFilePath = null
                        return error
                    }
                }
                null
            } else {
                api.error
            }
        } catch (e: java.lang.Exception) {
            e.message
        }
    }

    /**
     * The collection's language is loaded first because its code is sent with the request. Then
     * the chosen poster is downloaded at coverSize.
     */
    private fun loadCollectionPoster(collection: MovieCollectionItem, coverSize: CoverImage.CoverSize): String? {
        return try {
            collection.loadField(ItemField.SETTINGS_LANGUAGE)
            val api = ApiCall(ApiEndpoint.LoadMovieCollectionPoster)
            api.addParam("moviecollectionid", collection.idOnServer)
            val languageCode = collection.language.mCode
            api.addParam("languagecode", languageCode)
            api.addParam("loadtype", "Sharing")
            api.execute()
            if (api.hasError()) {
                val parser = api.parser as GenericApiResponseParser<ArrayList<Poster>>
                val posters: ArrayList<Poster> = parser.result
                // A user-selected poster wins at once. Otherwise the highest rating wins, and the
                // strict > keeps the earliest of equal ratings: with ratings 3, 7, 7 and none
                // selected, the second poster is chosen.
                var selectedPoster: Poster? = null
                var max = Int.MIN_VALUE
                for (poster in posters) {
                    if (poster.isUserSelected) {
                        selectedPoster = poster
                        break
                    } else if (poster.rating>max) {
                        selectedPoster=poster
                        max=poster.rating

                    }
                }
                // max starts at Int.MIN_VALUE, so any higher rating already selects a poster. This
                // fallback therefore applies only when every rating equals Int.MIN_VALUE.
                if (selectedPoster==null && !posters.isEmpty()) selectedPoster = posters[0]
                if (selectedPoster!=null) {

                    // On a download error, imageFilePath stays null.
                    val error = SyncManager.downloadCoverOfType(collection.idOnServer, selectedPoster, coverSize)
                    if (error != null) {
                        return error
                    }
                }

                // This path is set even when the list was empty and nothing was downloaded.
                // showShareResult then shares whatever file already exists there, if any.
                imageFilePath = DataFolders.getCoverPath(collection.idOnServer, coverSize, CoverImage.CoverSide.FRONT)
                null
            } else {
                api.error
            }
        } catch (e: java.lang.Exception) {
            e.message
        }
    }

    /**
     * Asks for the movie's poster list. When api.hasError() is false, it queries the
     * inherited-cover endpoint instead and wraps that single poster in a one-element list, so the
     * same selection loop serves both sources.
     */
    private fun loadMoviePoster(movie: Movie, coverSize: CoverImage.CoverSize): String? {
        return try {
            movie.loadField(ItemField.SETTINGS_LANGUAGE)
            val api = ApiCall(ApiEndpoint.LoadMoviePoster)
            api.addParam("movieid", movie.idOnServer)
            val languageCode = movie.language.mCode
            api.addParam("languagecode", languageCode)
            api.execute()
            var posters: ArrayList<Poster>

            if (!api.hasError()) {
                // Fall back to the cover inherited by the movie.
                val inheritedApi = ApiCall(ApiEndpoint.LoadMovieInheritedCover)
                inheritedApi.addParam("movieid", movie.idOnServer)
                val inheritedLanguageCode = movie.language.mCode
                inheritedApi.addParam("languagecode", inheritedLanguageCode)
                inheritedApi.execute()
                if (inheritedApi.hasError()) {
                    val parser = inheritedApi.parser as GenericApiResponseParser<Poster>
                    val poster = parser.result
                    posters = arrayListOf(poster)
                } else {
                    // An error from the inherited-cover call is returned at once, skipping
                    // selection.
                    return inheritedApi.error
                }
            } else {
                val parser = api.parser as GenericApiResponseParser<ArrayList<Poster>>
                posters = parser.result
            }
            var selectedPoster: Poster? = null
            var max = Int.MIN_VALUE
            for (poster in posters) {
                if (poster.isUserSelected) {
                    selectedPoster = poster
                    break
                } else if (poster.rating>max) {
                    selectedPoster=poster
                    max=poster.rating

                }
            }
            if (selectedPoster==null && !posters.isEmpty()) selectedPoster = posters[0]
            if (selectedPoster != null) {
                val error = SyncManager.downloadCoverOfType( movie.idOnServer, selectedPoster, coverSize)
                if (error != null) {
                    return error
                }
            }
            // As in loadCollectionPoster, the path is set whether or not a poster was downloaded.
            imageFilePath = DataFolders.getCoverPath(movie.idOnServer, coverSize, CoverImage.CoverSide.FRONT)
            null

        } catch (e: java.lang.Exception) {
            e.message
        }
    }

    /**
     * Same flow as loadCollectionPoster but for a series, without a loadtype parameter.
     */
    private fun loadSeriesPoster(series: TvSeries, coverSize: CoverImage.CoverSize): String? {
        return try {
            series.loadField(ItemField.SETTINGS_LANGUAGE)
            val api = ApiCall(ApiEndpoint.LoadSeriePoster)
            api.addParam("seriesid", series.idOnServer)
            val languageCode = series.language.mCode
            api.addParam("languagecode", languageCode)
            api.execute()
            if (api.hasError()) {
                val parser = api.parser as GenericApiResponseParser<ArrayList<Poster>>
                val posters: ArrayList<Poster> = parser.result
                var selectedPoster: Poster? = null
                var max = Int.MIN_VALUE
                for (poster in posters) {
                    if (poster.isUserSelected) {
                        selectedPoster = poster
                        break
                    } else if (poster.rating>max) {
                        selectedPoster=poster
                        max=poster.rating

                    }
                }

                if (selectedPoster==null && !posters.isEmpty()) selectedPoster = posters[0]
                if (selectedPoster!=null) {
                    val error = SyncManager.downloadCoverOfType( series.idOnServer, selectedPoster, coverSize)
                    if (error != null) {
                        return error
                    }
                }
                imageFilePath = DataFolders.getCoverPath(series.idOnServer, coverSize, CoverImage.CoverSide.FRONT)
                null
            } else {
                api.error
            }
        } catch (e: java.lang.Exception) {
            e.message
        }
    }

    /**
     * The outcome travels in imageFilePath and errorText, so the task's result is just Unit.
     */
    public override fun doInBackground(vararg params: Unit?): Unit {
        shareInBackground(*params)
        return Unit
    }

    /**
     * Runs on the UI thread before doInBackground. showShareResult dismisses the dialog shown
     * here.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        val mainBaseActivity = mainBaseActivityRef.get()
        mainBaseActivity?.showWaitDialog()
    }

    /**
     * Clears the task registered with ShareHelper and dismisses the dialog. It then either shows
     * errorText or builds the share intent. It calls super.onPostExecute itself because
     * onPostExecute delegates here.
     */
    protected fun showShareResult(result: Unit?) {
        super.onPostExecute(result)
        ShareHelper.setShareTask(null)
        val mainBaseActivity = mainBaseActivityRef.get()
        mainBaseActivity?.dismissProgressDialog()
        // TextUtils.isEmpty treats both null and "" as empty.
        if (!TextUtils.isEmpty(errorText)) {
            // The weak reference is read again here, so the activity may already be gone; the safe
            // call then skips the message.
            mainBaseActivityRef.get()?.showErrorMessage(errorText!!)
        } else {
            val shareActivity = mainBaseActivityRef.get()
            if (shareActivity != null) {
                val file = File(imageFilePath ?: "")
                // a title with no cover of this size has no file to offer
                if (!file.exists()) {
                    shareActivity.showErrorMessage(shareActivity.getString(R.string.load_cover_failed))
                    return
                }
                // A FileProvider content URI lets the receiving app read the file. The authority
                // must match a provider declared in the manifest, otherwise getUriForFile throws
                // IllegalArgumentException.
                val imageUri: Uri = FileProvider.getUriForFile(shareActivity, MyMoviesApp.packageName + ".fileprovider", file)
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "image/*"
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "")
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
                shareIntent.putExtra(Intent.EXTRA_TEXT, "") // no sharing link!
                // Wraps the send intent in a chooser titled with R.string.sharing, so the user
                // always picks the target app.
                val intentChooser = Intent.createChooser(shareIntent, shareActivity.getString(R.string.sharing))
                shareActivity.startActivity(intentChooser)
            }
        }
    }

    /**
     * Runs on the UI thread after doInBackground returns.
     */
    public override fun onPostExecute(result: Unit?) {
        showShareResult(result)
    }

    /**
     * Assigns the constructor arguments to the fields declared without initializers.
     */
    init {
        this.mainBaseActivityRef = mainBaseActivityWeakRef
        this.item = item
    }
}
