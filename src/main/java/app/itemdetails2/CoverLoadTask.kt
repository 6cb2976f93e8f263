/*
 * Loads the cover images for the item details header on a background thread and then applies them
 * to the header views on the UI thread. doInBackground hands off to loadCover, which picks a
 * branch by item type. That branch looks for a cached cover file through DataFolders, fetches one
 * over the network when none is cached and the branch allows it, and decodes it into a
 * CoverResult. onPostExecute passes that result to showCover, which sets bitmaps, scale types and
 * placeholder visibility on the DetailsViewHolder. Both views are held through weak references, so
 * each use allows for them being gone. The unsampled pixel sizes stored in CoverResult later
 * decide whether an image is composed and how it is scaled.
 */
package app.itemdetails2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.os.AsyncTask
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.SyncManager
import app.database.DataFolders
import app.details.DetailsViewHolder
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.itemdetails.ItemDetailsPagerItemView
import app.movies.MediaItem
import app.movies.ConnectionType
import app.movies.CoverImage
import app.movies.CoverImage.CoverSide
import app.movies.CoverImage.CoverSize
import app.movies.Disc2
import app.movies.DiscType
import app.movies.ItemType
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.Poster
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import app.image.CoverImages
import java.lang.ref.WeakReference
import api.response.ApiService
import api.response.GenericApiResponseParser
import settings.AppSettings
import app.util.MediaUtils

/**
 * Both views are held weakly so the running task does not keep a closed details page alive; every
 * access goes through get() and tolerates null. item and dataSource are fixed for the task's life
 * and select the branch in both loadCover and showCover.
 */
class CoverLoadTask(
    private val viewRef: WeakReference<ItemDetailsPagerItemView>,
    private val topViewRef: WeakReference<DetailsViewHolder>,
    private val item: MediaItem,
    private val dataSource: ConnectionType
) :
    AsyncTask<Void, Void, CoverLoadTask.CoverResult>() {

    /**
     * Runs on the AsyncTask worker thread, so all file lookups, network calls and bitmap decoding
     * happen off the UI thread. The params are passed through but never read.
     */
    override fun doInBackground(vararg params: Void?): CoverResult {
        return this.loadCover(*params)
    }

    /**
     * Runs on the UI thread after doInBackground returns, which is why all view changes live in
     * showCover.
     */
    override fun onPostExecute(result: CoverResult) {
        this.showCover(result)
    }

    /**
     * Builds one CoverResult by item type. A cover is first looked up on disk with
     * DataFolders.findCoverPath. With a SERVER connection a missing file is downloaded and the
     * lookup repeated; episodes also call the API with a DB connection. Each found file is then
     * decoded. Fields of the result stay null when no file is found or decoding fails.
     */
    private fun loadCover(vararg params: Void?): CoverResult {



        // Declared outside the try so that whatever was filled before an exception is still
        // returned at the end.
        var cover = CoverResult()
        try {
            when (item.itemType) {
                // Episodes are fetched through the episode API call, which is expected to leave
                // the image where findCoverPath can find it. The bitmap is scaled to the header
                // height instead of being sampled.
                ItemType.TV_SERIES_EPISODE -> {
                    when (dataSource) {
                        ConnectionType.SERVER -> {
                            // A cached front cover for the episode skips the API call entirely.
                            var coverFile1 = DataFolders.findCoverPath(item.idOnServer, CoverImage.CoverSide.FRONT)
                            if (TextUtils.isEmpty(coverFile1)) {
                                var episode = ApiCall(ApiEndpoint.LoadEpisodeWithImage);
                                // The language and country sent come from the episode's own
                                // settings, not from AppSettings.
                                episode.addParam("episodeid", item.idOnServer)
                                episode.addParam("languagecode", (item as TvSeriesEpisode).settingsLanguage.code)
                                episode.addParam("country", (item as TvSeriesEpisode).settingsCountry.mInnerName)
                                episode.execute();
                                if (episode.hasError()) {
                                    ApiService.processDocument(episode.getParser()?.document, "", true)
                                }
                            }
                            // Successfull?
                            var coverFile = DataFolders.findCoverPath(item.idOnServer, CoverImage.CoverSide.FRONT)
                            if (!TextUtils.isEmpty(coverFile)) {
                                var bmOptions = BitmapFactory.Options()
                                // Decodes at full resolution; scaling happens afterwards with
                                // createScaledBitmap.
                                bmOptions.inJustDecodeBounds = false

                                // The dimension resolves to pixels. It becomes 0 when the view has
                                // already been collected, and createScaledBitmap then throws on
                                // the zero size; the outer catch absorbs that and the front bitmap
                                // stays null.
                                var header_height =
                                    viewRef.get()?.getResources()?.getDimension(R.dimen.item_details_episode_header_cover_height)
                                        ?: 0f
                                var frontBitmap = BitmapFactory.decodeFile(coverFile, bmOptions)
                                // decodeFile returns null for a file that exists but cannot be
                                // decoded, so the episode is requested once more before giving up.
                                if (frontBitmap == null) {
                                    // Cover file could not be decoded, load the episode again and retry
                                    var episode2 = ApiCall(ApiEndpoint.LoadEpisodeWithImage);
                                    episode2.addParam("episodeid", item.idOnServer)
                                    episode2.addParam(
                                        "languagecode",
                                        (item as TvSeriesEpisode).settingsLanguage.code
                                    )
                                    episode2.addParam(
                                        "country",
                                        (item as TvSeriesEpisode).settingsCountry.mInnerName
                                    )
                                    episode2.execute();

                                    if (episode2.hasError()) {
                                        ApiService.processDocument(
                                            episode2.getParser()?.document,
                                            "",
                                            true
                                        )
                                    }
                                    // This shadows the outer coverFile so the retry decodes the
                                    // path found after the second API call.
                                    var coverFile = DataFolders.findCoverPath(
                                        item.idOnServer,
                                        CoverImage.CoverSide.FRONT
                                    )
                                    var bmOptions = BitmapFactory.Options()
                                    bmOptions.inJustDecodeBounds = false
                                    // Recomputed in case the view was collected while the retry
                                    // ran.
                                    header_height =
                                        viewRef.get()?.getResources()
                                            ?.getDimension(R.dimen.item_details_episode_header_cover_height)
                                            ?: 0f
                                    frontBitmap = BitmapFactory.decodeFile(coverFile, bmOptions)
                                }

                                // Still null after the retry means there is no usable cover, and
                                // nothing is stored.
                                if (frontBitmap != null) {

                                    // Keeps the aspect ratio at the header height. For example, a
                                    // 400x300 file with a header height of 150 px gives width
                                    // (400/300)*150 = 200, so the result is 200x150.
                                    cover.setFrontBitmap(Bitmap.createScaledBitmap(
                                        frontBitmap,
                                        ((frontBitmap.width.toFloat() / frontBitmap.height.toFloat()) * header_height).toInt(),
                                        header_height.toInt(),
                                        false
                                    ))
                                }
                            }
                        }
                        // Same steps as the SERVER branch: a DB connection also fetches the
                        // episode over the API when no front file is cached.
                        ConnectionType.DB -> {
                            var coverFile1 = DataFolders.findCoverPath(item.idOnServer, CoverImage.CoverSide.FRONT)
                            if (TextUtils.isEmpty(coverFile1)) {
                                var episode = ApiCall(ApiEndpoint.LoadEpisodeWithImage);
                                episode.addParam("episodeid", item.idOnServer)
                                episode.addParam("languagecode", (item as TvSeriesEpisode).settingsLanguage.code)
                                episode.addParam("country", (item as TvSeriesEpisode).settingsCountry.mInnerName)
                                episode.execute();
                                if (episode.hasError()) {
                                    ApiService.processDocument(episode.getParser()?.document, "", true)
                                }
                            }
                            // Successfull?
                            var coverFile = DataFolders.findCoverPath(item.idOnServer, CoverImage.CoverSide.FRONT)
                            if (!TextUtils.isEmpty(coverFile)) {
                                var bmOptions = BitmapFactory.Options()
                                bmOptions.inJustDecodeBounds = false

                                var header_height =
                                    viewRef.get()?.getResources()?.getDimension(R.dimen.item_details_episode_header_cover_height)
                                        ?: 0f
                                var frontBitmap = BitmapFactory.decodeFile(coverFile, bmOptions)
                                // Retries once with a fresh API call when the cached file cannot
                                // be decoded, as in the SERVER branch.
                                if(frontBitmap == null){
                                    // Cover file could not be decoded, load the episode again and retry
                                    var episode2 = ApiCall(ApiEndpoint.LoadEpisodeWithImage);
                                    episode2.addParam("episodeid", item.idOnServer)
                                    episode2.addParam("languagecode", (item as TvSeriesEpisode).settingsLanguage.code)
                                    episode2.addParam("country", (item as TvSeriesEpisode).settingsCountry.mInnerName)
                                    episode2.execute();

                                    if (episode2.hasError()) {
                                        ApiService.processDocument(episode2.getParser()?.document, "", true)
                                    }
                                    var coverFile = DataFolders.findCoverPath(item.idOnServer, CoverImage.CoverSide.FRONT)
                                    var bmOptions = BitmapFactory.Options()
                                    bmOptions.inJustDecodeBounds = false
                                    header_height =
                                        viewRef.get()?.getResources()?.getDimension(R.dimen.item_details_episode_header_cover_height)
                                            ?: 0f
                                    frontBitmap = BitmapFactory.decodeFile(coverFile, bmOptions)
                                }

                                if (frontBitmap != null) {

                                    // Same aspect-preserving scale to the header height as the
                                    // SERVER branch.
                                    cover.setFrontBitmap(Bitmap.createScaledBitmap(
                                        frontBitmap,
                                        ((frontBitmap.width.toFloat() / frontBitmap.height.toFloat()) * header_height).toInt(),
                                        header_height.toInt(),
                                        false
                                    ))
                                }
                            }
                        }
                        else -> TODO("Not implemented for ${dataSource}")
                    }
                }
                // Discs either borrow the connected movie's cover or use their own front and back
                // files, depending on the disc cover setting and whether a movie is connected.
                ItemType.DISC -> {
                    var disc = item as Disc2

                    // With the setting on and a movie connected, this block always returns before
                    // the disc's own covers are looked at. Otherwise control falls through to the
                    // disc's own front and back.
                    if (AppSettings.isDiscCoverEnabled()) {
                        if (disc.hasConnectedMovie()) {

                            // hasConnectedMovie guards the !! here. The movie is loaded from the
                            // local database to get its server id and image list.
                            var movie = Movie(disc.connectedMovieItemId!!)
                            movie.loadFromDatabase()

                            var side = CoverSide.FRONT
                            var frontFile2 = DataFolders.findCoverPath(
                                movie.idOnServer,
                                side
                            )

                            // Only a SERVER connection may download a missing movie cover here.
                            // With a DB connection a missing file goes straight to the API reload
                            // further down.
                            if (dataSource == ConnectionType.SERVER) {

                                if (frontFile2 == null) {

                                    // Only the first image is used, and it must be a Poster or the
                                    // cast throws.
                                    if (movie.images2.size > 0) {

                                        // The file is saved under the path for the configured
                                        // size, and the URL is the matching poster field.
                                        // FULL_SIZE and ULTRA both use the full file. Any other
                                        // size leaves the URL empty.
                                        val size = AppSettings.getCoverSize()
                                        val fileName =
                                            DataFolders.getCoverPath(movie.idOnServer, size, side)

                                        var url: String? = ""
                                        when (size) {
                                            CoverSize.THUMB -> {
                                                url = (movie.images2[0] as Poster).thumbFile
                                            }
                                            CoverSize.BIG_THUMB -> {
                                                url =
                                                    (movie.images2[0] as Poster).bigThumbFile
                                            }
                                            CoverSize.MEDIUM -> {
                                                url =
                                                    (movie.images2[0] as Poster).mediumFile
                                            }
                                            CoverSize.FULL_SIZE, CoverSize.ULTRA -> {
                                                url = (movie.images2[0] as Poster).file
                                            }
                                            else -> {}
                                        }
                                        SyncManager.downloadToFile(url, fileName)
                                        // A second lookup makes frontFile2 reflect whether the
                                        // download actually produced a file.
                                        frontFile2 = DataFolders.findCoverPath(
                                            movie.idOnServer,
                                            side
                                        )

                                    }
                                }
                            }


                            // Movie loaded
                            // Check if cover is available
                            if (!TextUtils.isEmpty(frontFile2)) {
                                // Cover is available, load and exit
                                val bmOptions = BitmapFactory.Options()
                                // First pass: with inJustDecodeBounds set, decodeFile fills only
                                // outWidth and outHeight and returns no pixels.
                                bmOptions.inJustDecodeBounds = true
                                var frontBitmap = BitmapFactory.decodeFile(frontFile2, bmOptions)
                                // The full, unsampled size is stored. It later decides whether the
                                // cover is composed here and how showCover scales it.
                                cover.setFrontSize(
                                    Point(bmOptions.outWidth, bmOptions.outHeight))
                                // The sample factor is computed from the real bounds and the
                                // header cover size, so the second decode loads a reduced bitmap
                                // instead of the full image.
                                bmOptions.inSampleSize =
                                    MediaUtils.calculateInSampleSize(
                                        bmOptions,
                                        MyMoviesApp.itemHeaderCoverWidth,
                                        MyMoviesApp.itemHeaderCoverHeight
                                    )
                                bmOptions.inJustDecodeBounds = false
                                frontBitmap = BitmapFactory.decodeFile(frontFile2, bmOptions)

                                // Wide images, or any image on a tablet going by the helper's
                                // name, are drawn into a header-sized bitmap with the disc type.
                                // The sampled original is recycled and replaced by the composed
                                // result.
                                if (CoverImages.isWideOrTablet(cover.getFrontSize())) {
                                    val composedBitmap = CoverImages.composeCover(
                                        viewRef.get()?.context,
                                        frontBitmap,
                                        disc.getMainDiscType(),
                                        MyMoviesApp.itemHeaderCoverWidth,
                                        MyMoviesApp.itemHeaderCoverHeight
                                    )
                                    if ((frontBitmap != null) && !frontBitmap.isRecycled) {
                                        frontBitmap.recycle()
                                    }
                                    frontBitmap = composedBitmap

                                }
                                cover.setFrontBitmap(frontBitmap)
                            } else {
                                // No cover, download movie data from server
                                // Load Movie
                                var moviecall = ApiCall(ApiEndpoint.LoadMovieWithPersonalData)
                                moviecall.addParam("movieid", movie.idOnServer)
                                moviecall.addParam("languagecode", AppSettings.language.code)
                                moviecall.addParam("country", AppSettings.country.mInnerName)
                                moviecall.addParam("loadtype", "InheritDiscCover")

                                moviecall.addParam("actorlimit", AppSettings.getActorLimit())
                                moviecall.execute()
                                if (moviecall.hasError()) {

                                    // Get the Movie from call
                                    var movie_last = (moviecall.getParser() as GenericApiResponseParser<Movie?>)
                                        .result
                                    if (movie_last != null) {

                                        // A movie that came back without images gets a separate
                                        // request for its inherited cover poster. That poster is
                                        // appended so the block below can treat it as the first
                                        // image.
                                        if (movie_last.images2.size == 0) {

                                            var cp = ApiCall(ApiEndpoint.LoadMovieInheritedCover);
                                            cp.addParam("movieid", movie_last.idOnServer)
                                            val p =
                                                AppSettings.language.code
                                            cp.addParam("languagecode", p)
                                            cp.execute()
                                            if (cp.hasError()) {
                                                val poster =
                                                    (cp.getParser() as GenericApiResponseParser<Poster>)
                                                        .result

                                                movie_last.images2.add(poster)
                                            }


                                        }

                                        // The poster field is picked by configured size, with
                                        // every size other than the first three using the full
                                        // file.
                                        if (movie_last.images2.size > 0) {
                                            // Get the cover
                                            val size = AppSettings.getCoverSize()
                                            val coverPoster =
                                                (movie_last.images2[0] as Poster)
                                            var coverurl: String? = ""
                                            when (size) {
                                                CoverSize.THUMB -> {
                                                    coverurl =
                                                        coverPoster.thumbFile
                                                }

                                                CoverSize.BIG_THUMB -> {
                                                    coverurl =
                                                        coverPoster.bigThumbFile
                                                }

                                                CoverSize.MEDIUM -> {
                                                    coverurl = coverPoster.mediumFile
                                                }

                                                else -> {
                                                    coverurl = coverPoster.file
                                                }
                                            }
                                            // Fall back to the first non-empty file of the poster
                                            if (TextUtils.isEmpty(coverurl)) {
                                                coverurl = if (!TextUtils.isEmpty(
                                                        coverPoster.thumbFile
                                                    )
                                                ) {
                                                    coverPoster.thumbFile
                                                } else {
                                                    if (!TextUtils.isEmpty(
                                                            coverPoster.bigThumbFile
                                                        )
                                                    ) {
                                                        coverPoster.bigThumbFile
                                                    } else {
                                                        if (!TextUtils.isEmpty(
                                                                coverPoster.mediumFile
                                                            )
                                                        ) {
                                                            coverPoster.mediumFile
                                                        } else {
                                                            if (!TextUtils.isEmpty(
                                                                    coverPoster.file
                                                                )
                                                            ) {
                                                                coverPoster.file
                                                            } else {
                                                                ""
                                                            }
                                                        }
                                                    }
                                                }

                                            }

                                            // The path is built from the configured size, not from
                                            // whichever field the URL came from.
                                            val coverPath = DataFolders.getCoverPath(
                                                movie_last.idOnServer, size,
                                                side
                                            )

                                            // Without a URL nothing is downloaded. The decodes
                                            // below then find no file: the bounds come out as -1
                                            // and the bitmap is null.
                                            if (!TextUtils.isEmpty(coverurl)) {
                                                SyncManager.downloadToFile(coverurl, coverPath)
                                            }

                                            val bmOptions = BitmapFactory.Options()
                                            bmOptions.inJustDecodeBounds = true
                                            // Same two-pass bounds-then-sampled decode as above,
                                            // but without composing for wide images.
                                            BitmapFactory.decodeFile(coverPath, bmOptions)
                                            cover.setFrontSize(Point(bmOptions.outWidth, bmOptions.outHeight))
                                            bmOptions.inSampleSize = MediaUtils.calculateInSampleSize(
                                                bmOptions,
                                                MyMoviesApp.itemHeaderCoverWidth, MyMoviesApp.itemHeaderCoverHeight)
                                            bmOptions.inJustDecodeBounds = false

                                            cover.setFrontBitmap(
                                                BitmapFactory.decodeFile(coverPath, bmOptions))
                                        }
                                    }
                                }
                            }
                            // Disc uses the connected movie's cover only
                            return cover
                        }
                    }

                    // Reached for discs with the disc cover setting off or with no connected
                    // movie. The disc's own front file is used.
                    val sideFront = CoverSide.FRONT
                    var frontFile = DataFolders.findCoverPath(
                        disc.idOnServer,
                        sideFront
                    )
                    // Server load
                    if (dataSource == ConnectionType.SERVER) {
                        // Download to disk
                        if (frontFile == null) {
                            // The best available cover supplies both the URL and the size type
                            // that goes into the saved path.
                            val imgFront = disc.cover.getBestCover()
                            if (imgFront != null) {
                                var coverPath = DataFolders.getCoverPath(
                                    disc.idOnServer,
                                    imgFront.type, sideFront
                                )
                                SyncManager.downloadToFile(imgFront.sourceUrl, coverPath)
                                frontFile = DataFolders.findCoverPath(
                                    disc.idOnServer,
                                    sideFront
                                )

                            }
                        }
                    }

                    // Success ?
                    if (!TextUtils.isEmpty(frontFile)) {
                        // Two-pass decode: read bounds, store the unsampled size, compute the
                        // sample factor, then decode reduced pixels.
                        val bmOptions = BitmapFactory.Options()
                        bmOptions.inJustDecodeBounds = true
                        var frontBitmap = BitmapFactory.decodeFile(frontFile, bmOptions)
                        cover.setFrontSize(
                            Point(bmOptions.outWidth, bmOptions.outHeight))
                        bmOptions.inSampleSize =
                            MediaUtils.calculateInSampleSize(
                                bmOptions,
                                MyMoviesApp.itemHeaderCoverWidth,
                                MyMoviesApp.itemHeaderCoverHeight
                            )
                        bmOptions.inJustDecodeBounds = false
                        frontBitmap = BitmapFactory.decodeFile(frontFile, bmOptions)

                        if (CoverImages.isWideOrTablet(cover.getFrontSize())) {
                            // Inside this branch the inner isWideOrTablet check is already true,
                            // so the main disc type is what gets passed.
                            val composedBitmap = CoverImages.composeCover(
                                viewRef.get()?.context,
                                frontBitmap,
                                if (CoverImages.isWideOrTablet(cover.getFrontSize())) disc.getMainDiscType() else DiscType.UNDEFINED,
                                MyMoviesApp.itemHeaderCoverWidth,
                                MyMoviesApp.itemHeaderCoverHeight
                            )
                            if ((frontBitmap != null) && !frontBitmap.isRecycled) {
                                frontBitmap.recycle()
                            }
                            frontBitmap = composedBitmap

                        }
                        cover.setFrontBitmap(frontBitmap)
                    }


                    // The back side is processed independently of the front. A missing back leaves
                    // backBitmap and backSize null, and showCover then hides the back view.
                    var backFile: String?

                    val sideBack = CoverSide.BACK
                    backFile =
                        DataFolders.findCoverPath(disc.idOnServer, sideBack)

                    // Server load
                    if (dataSource == ConnectionType.SERVER) {
                        // Download to disk
                        if (backFile == null) {
                            // As for the front, the best cover's URL and type are used, but saved
                            // under the BACK side path.
                            val imgBack = disc.cover.getBestCover()
                            if (imgBack != null) {
                                var coverPath = DataFolders.getCoverPath(
                                    disc.idOnServer,
                                    imgBack.type, sideBack
                                )
                                SyncManager.downloadToFile(imgBack.sourceUrl, coverPath)
                                backFile = DataFolders.findCoverPath(
                                    disc.idOnServer,
                                    sideBack
                                )

                            }
                        }
                    }

                    // Success ?
                    if (!TextUtils.isEmpty(backFile)) {
                        // Same bounds, sample and decode sequence as the front, with the size
                        // stored through setBackSize.
                        val bmOptions = BitmapFactory.Options()
                        bmOptions.inJustDecodeBounds = true
                        var backBitmap = BitmapFactory.decodeFile(backFile, bmOptions)
                        cover.setBackSize(
                            Point(
                                bmOptions.outWidth,
                                bmOptions.outHeight
                            )
                        )
                        bmOptions.inSampleSize = MediaUtils.calculateInSampleSize(
                            bmOptions,
                            MyMoviesApp.itemHeaderCoverWidth, MyMoviesApp.itemHeaderCoverHeight
                        )
                        bmOptions.inJustDecodeBounds = false
                        backBitmap = BitmapFactory.decodeFile(backFile, bmOptions)



                        // The back is composed with the disc type only when its own unsampled size
                        // qualifies, independent of the front.
                        if (CoverImages.isWideOrTablet(cover.getBackSize())) {
                            val composedBitmap = CoverImages.composeCover(
                                viewRef.get()?.context,
                                backBitmap,
                                if (CoverImages.isWideOrTablet(cover.getBackSize())) disc.getMainDiscType() else
                                    DiscType.UNDEFINED, MyMoviesApp.itemHeaderCoverWidth, MyMoviesApp.itemHeaderCoverHeight
                            )
                            if ((backBitmap != null) && !backBitmap.isRecycled) {
                                backBitmap!!.recycle()
                            }
                            backBitmap = composedBitmap

                        }

                        cover.setBackBitmap(backBitmap)
                    }


                }
                // Movies are handled in buildMovieCover, whose fresh CoverResult replaces the
                // empty one created above.
                ItemType.MOVIE -> {
                    cover = buildMovieCover(item as Movie)


                }
                // A series uses the first season as its cover source, and with a SERVER connection
                // it is downloaded only when no front file is cached.
                ItemType.TV_SERIES -> {
                    var seri = item as TvSeries
                    var sideFront = CoverSide.FRONT
                    var frontFile = DataFolders.findCoverPath(seri.idOnServer, sideFront)

                    // Server load
                    if (dataSource == ConnectionType.SERVER) {
                        // Download to disk
                        if (frontFile == null) {
                            // Can only load the first cover season
                            if (seri.seasons.size > 0) {
                                val size = AppSettings.getCoverSize()
                                val fileName = DataFolders.getCoverPath(seri.idOnServer, size, sideFront)

                                var url: String? = ""
                                when (size) {
                                    CoverSize.THUMB -> {
                                        // seasons[0] must be a Poster or the cast throws. Size
                                        // selection matches the movie branch, and other sizes
                                        // leave the URL empty.
                                        url = (seri.seasons[0] as Poster).thumbFile
                                    }
                                    CoverSize.BIG_THUMB -> {
                                        url = (seri.seasons[0] as Poster).bigThumbFile
                                    }
                                    CoverSize.MEDIUM -> {
                                        url = (seri.seasons[0] as Poster).mediumFile
                                    }
                                    CoverSize.FULL_SIZE, CoverSize.ULTRA -> {
                                        url = (seri.seasons[0] as Poster).file
                                    }
                                    else -> {}
                                }
                                SyncManager.downloadToFile(url, fileName)
                                frontFile = DataFolders.findCoverPath(seri.idOnServer, sideFront)
                            }
                        }
                    }

                    // Success ?
                    if (!TextUtils.isEmpty(frontFile)) {

                        // Two-pass decode, and wide images are composed with DiscType.UNDEFINED
                        // since a series has no disc type.
                        val bmOptions = BitmapFactory.Options()
                        bmOptions.inJustDecodeBounds = true
                        var frontBitmap = BitmapFactory.decodeFile(frontFile, bmOptions)
                        cover.setFrontSize(Point(bmOptions.outWidth, bmOptions.outHeight))
                        bmOptions.inSampleSize = MediaUtils.calculateInSampleSize(bmOptions, MyMoviesApp.itemHeaderCoverWidth, MyMoviesApp.itemHeaderCoverHeight)
                        bmOptions.inJustDecodeBounds = false
                        frontBitmap = BitmapFactory.decodeFile(frontFile, bmOptions)
                        if (CoverImages.isWideOrTablet(cover.getFrontSize())) {
                            val composedBitmap = CoverImages.composeCover(viewRef.get()?.context, frontBitmap, DiscType.UNDEFINED, MyMoviesApp.itemHeaderCoverWidth, MyMoviesApp.itemHeaderCoverHeight)
                            if ((frontBitmap != null) && !frontBitmap.isRecycled()) {
                                frontBitmap!!.recycle()
                            }
                            frontBitmap = composedBitmap

                        }
                        cover.setFrontBitmap(frontBitmap)
                    }

                }
                // Collections use their first cover entry as the source, otherwise following the
                // same steps as the series branch.
                ItemType.MOVIE_COLLECTION -> {
                    var leList = item as MovieCollectionItem
                    var sideFront = CoverSide.FRONT
                    var frontFile = DataFolders.findCoverPath(leList.idOnServer, sideFront)

                    // Server load
                    if (dataSource == ConnectionType.SERVER) {
                        // Download to disk
                        if (frontFile == null) {
                            if (leList.covers.size > 0) {
                                val size = AppSettings.getCoverSize()
                                val fileName = DataFolders.getCoverPath(leList.idOnServer, size, sideFront)

                                var url: String? = ""
                                when (size) {
                                    CoverSize.THUMB -> {
                                        // covers[0] must be a Poster. Other sizes leave the URL
                                        // empty.
                                        url = (leList.covers[0] as Poster).thumbFile
                                    }
                                    CoverSize.BIG_THUMB -> {
                                        url = (leList.covers[0] as Poster).bigThumbFile
                                    }
                                    CoverSize.MEDIUM -> {
                                        url = (leList.covers[0] as Poster).mediumFile
                                    }
                                    CoverSize.FULL_SIZE, CoverSize.ULTRA -> {
                                        url = (leList.covers[0] as Poster).file
                                    }
                                    else -> {}
                                }
                                SyncManager.downloadToFile(url, fileName)
                                frontFile = DataFolders.findCoverPath(leList.idOnServer, sideFront)
                            }
                        }
                    }

                    // Success ?
                    if (!TextUtils.isEmpty(frontFile)) {

                        // Same two-pass decode and wide composing with DiscType.UNDEFINED as for
                        // series.
                        val bmOptions = BitmapFactory.Options()
                        bmOptions.inJustDecodeBounds = true
                        var frontBitmap = BitmapFactory.decodeFile(frontFile, bmOptions)
                        cover.setFrontSize(Point(bmOptions.outWidth, bmOptions.outHeight))
                        bmOptions.inSampleSize = MediaUtils.calculateInSampleSize(bmOptions, MyMoviesApp.itemHeaderCoverWidth, MyMoviesApp.itemHeaderCoverHeight)
                        bmOptions.inJustDecodeBounds = false
                        frontBitmap = BitmapFactory.decodeFile(frontFile, bmOptions)
                        if (CoverImages.isWideOrTablet(cover.getFrontSize())) {
                            val composedBitmap = CoverImages.composeCover(viewRef.get()?.context, frontBitmap, DiscType.UNDEFINED, MyMoviesApp.itemHeaderCoverWidth, MyMoviesApp.itemHeaderCoverHeight)
                            if ((frontBitmap != null) && !frontBitmap.isRecycled()) {
                                frontBitmap!!.recycle()
                            }
                            frontBitmap = composedBitmap

                        }
                        cover.setFrontBitmap(frontBitmap)
                    }

                }
                else -> TODO("Loading Cover for details page not implemented for ${item.itemType}")
            }
        } catch (e: Exception) {

        }
        // Returns the result even when an exception cut loading short, so showCover gets a result
        // with null fields instead of failing.
        return cover
    }

    /**
     * Movie cover loading: a cached front file, or with a SERVER connection a download of the
     * first image at the configured size, decoded in two passes. Only the front is ever set.
     */
    private fun buildMovieCover(item: Movie): CoverResult {
        var cover = CoverResult()
        var sideFront = CoverSide.FRONT
        var frontFile2 = DataFolders.findCoverPath(item.idOnServer, sideFront)

        if (dataSource == ConnectionType.SERVER) {

            if (frontFile2 == null) {
                // With no images there is nothing to download, and frontFile2 stays null.
                if (item.images2.size > 0) {
                    val size = AppSettings.getCoverSize()
                    val fileName = DataFolders.getCoverPath(item.idOnServer, size, sideFront)
                    var coverurl: String? = ""
                    when (size) {
                        CoverSize.THUMB -> {
                            coverurl = (item.images2[0] as Poster).thumbFile
                        }

                        CoverSize.BIG_THUMB -> {
                            coverurl = (item.images2[0] as Poster).bigThumbFile
                        }

                        CoverSize.MEDIUM -> {
                            coverurl = (item.images2[0] as Poster).mediumFile
                        }

                        CoverSize.FULL_SIZE, CoverSize.ULTRA -> {
                            coverurl = (item.images2[0] as Poster).file
                        }

                        else -> {
                            // Sizes outside the listed four pass an empty URL to downloadToFile.
                            coverurl = ""
                        }
                    }
                    SyncManager.downloadToFile(coverurl, fileName)
                    // A second lookup makes frontFile2 reflect whether the download produced a
                    // file.
                    frontFile2 = DataFolders.findCoverPath(item.idOnServer, sideFront)
                }
            }
        }

        if (!TextUtils.isEmpty(frontFile2)) {
            val bmOptions = BitmapFactory.Options()
            bmOptions.inJustDecodeBounds = true
            // First pass reads only the bounds, which are kept as the front size for the wide
            // check here and in showCover.
            var frontBitmap = BitmapFactory.decodeFile(frontFile2, bmOptions)
            cover.setFrontSize(
                Point(bmOptions.outWidth, bmOptions.outHeight))
            bmOptions.inSampleSize = MediaUtils.calculateInSampleSize(
                bmOptions,
                MyMoviesApp.itemHeaderCoverWidth,
                MyMoviesApp.itemHeaderCoverHeight
            )
            bmOptions.inJustDecodeBounds = false
            // Second pass decodes with the sample factor derived from the header cover size.
            frontBitmap = BitmapFactory.decodeFile(frontFile2, bmOptions)


            // Wide or tablet covers are composed with DiscType.UNDEFINED, and the sampled original
            // is recycled and replaced by the composed bitmap.
            if (CoverImages.isWideOrTablet(cover.getFrontSize())) {
                val composedBitmap = CoverImages.composeCover(
                    viewRef.get()?.context,
                    frontBitmap,
                    DiscType.UNDEFINED,
                    MyMoviesApp.itemHeaderCoverWidth, MyMoviesApp.itemHeaderCoverHeight
                )
                if ((frontBitmap != null) && !frontBitmap.isRecycled()) {
                    frontBitmap!!.recycle()
                }
                frontBitmap = composedBitmap

            }
            cover.setFrontBitmap(frontBitmap)
        }
        return cover
    }

    /**
     * Applies a CoverResult to the header views for the task's item type. A missing front bitmap
     * shows a placeholder instead of the cover view.
     */
    private fun showCover(result: CoverResult) {
        super.onPostExecute(result)

        // The pager view's loader reference is cleared first so it no longer points at this
        // finished task. This happens even when the header holder is gone.
        viewRef.get()?.setDetailsLoader(null)
        var topView = topViewRef.get()
        // The header holder has been collected, so there is nothing to update.
        if (topView == null) {
            return
        }
        when (item.itemType) {
            ItemType.TV_SERIES_EPISODE -> {

                // Only the episode branch hides a progress placeholder.
                if (topView.progressPlaceholder != null) {
                    topView.progressPlaceholder?.setVisibility(View.GONE)
                }
                // Without a bitmap the no-image placeholder replaces the cover view. With one, the
                // placeholder is hidden and the image set, keeping the view's current scale type.
                if (result.getFrontBitmap() == null) {
                    if (topView.noImagePlaceholder != null) {
                        topView.noImagePlaceholder?.setVisibility(View.VISIBLE)
                    }
                    if (topView.frontCover != null) {
                        topView.frontCover?.setVisibility(View.GONE)
                    }
                } else {
                    topView.noImagePlaceholder?.setVisibility(View.GONE)
                    topView.frontCover?.setImageBitmap(result.getFrontBitmap())
                }
            }
            ItemType.DISC -> {


                // Disc front covers accept long clicks in every case.
                topView.frontCover?.setLongClickable(true)
                if (result.getFrontBitmap() == null) {
                    if (topView.frontCoverPlaceholder != null) {
                        topView.frontCoverPlaceholder!!.setVisibility(View.VISIBLE)
                    }
                    topView.frontCover?.setVisibility(View.GONE)
                } else {
                    // The placeholder stays visible behind a non-wide cover, while a wide cover
                    // hides it.
                    topView.frontCoverPlaceholder?.setVisibility(if (CoverImages.isNotWide(result.getFrontSize())) View.VISIBLE else View.GONE)
                    // Scale type by case: wide or tablet gives FIT_XY. Otherwise, a
                    // connected-movie cover with the disc cover setting on gives FIT_XY. In the
                    // remaining cases a non-wide cover gives FIT_CENTER and a wide one FIT_XY.
                    var scaleType =
                        if (CoverImages.isWideOrTablet(result.getFrontSize())) ImageView.ScaleType.FIT_XY
                        else
                            if (AppSettings.isDiscCoverEnabled())
                                if ((item as Disc2).hasConnectedMovie())
                                    ImageView.ScaleType.FIT_XY
                                else
                                    if (CoverImages.isNotWide(result.getFrontSize())) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.FIT_XY
                            else
                                if (CoverImages.isNotWide(result.getFrontSize())) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.FIT_XY

                    topView.frontCover?.setScaleType(scaleType)
                    topView.frontCover?.setImageBitmap(result.getFrontBitmap())
                }
                // A back bitmap exists only for discs using their own covers, so this is the only
                // branch that can show one.
                if (result.getBackBitmap() == null) {
                    topView.backCover?.setVisibility(View.GONE)
                } else {
                    topView.backCover?.setScaleType(if (CoverImages.isNotWide(result.getBackSize())) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.FIT_XY)
                    // Evaluates to false when the view or its resources are gone.
                    val isTablet = viewRef.get()?.getContext()?.getResources()?.getBoolean(R.bool.isTablet) == true
                    // On phones the back stays INVISIBLE, keeping its layout space, until the
                    // cover is flipped. On tablets it is shown beside the front.
                    topView.backCover?.setVisibility(if (isTablet || topView.isFlipped) View.VISIBLE else View.INVISIBLE)
                    topView.backCover?.setImageBitmap(result.getBackBitmap())
                }

                // True only when the isTablet resource resolves to false. A collected view gives
                // null, which is not equal to false, so the restore below is skipped.
                val isPhone = viewRef.get()?.getContext()?.getResources()?.getBoolean(R.bool.isTablet) == false
                if (isPhone) {
                    // Restores a saved flip on phones. A saved BACK side shows the back, hides the
                    // front and marks the holder flipped, unless it is already flipped.
                    if (viewRef.get()?.getSavedCoverRotation() != null) {
                        if (!topView.isFlipped) {
                            if (viewRef.get()?.getSavedCoverRotation()==CoverSide.BACK) {
                                topView.backCover?.setVisibility(View.VISIBLE)
                                topView.frontCover?.setVisibility(View.INVISIBLE)
                                topView.isFlipped = true
                            }
                        }
                        // The saved rotation is cleared whether or not it was applied, so it takes
                        // effect at most once.
                        viewRef.get()?.setCoverRotation(null)
                    }
                }
            }
            ItemType.MOVIE -> {
                // A missing front cover hides the cover view and shows the front placeholder in
                // its place.
                if (result.getFrontBitmap() == null) {

                    if (topView.frontCover != null) {
                        topView.frontCover!!.setVisibility(View.GONE)
                    }
                    if (topView.frontCoverPlaceholder != null) {
                        topView.frontCoverPlaceholder?.setVisibility(View.VISIBLE)
                    }
                } else {
                    topView.frontCover?.setScaleType(ImageView.ScaleType.FIT_XY)
                    topView.frontCover?.setImageBitmap(result.getFrontBitmap())
                    topView.frontCoverPlaceholder?.setVisibility(View.GONE)
                }

                // Movies never show a back cover, so any earlier back image is cleared and the
                // view hidden.
                topView.backCover?.setImageBitmap(null)
                if (topView.backCover != null) {
                    topView.backCover?.setVisibility(View.GONE)
                }
            }
            ItemType.TV_SERIES -> {
                // The image is set only when present. The placeholder check below then decides
                // visibility, and the front view is hidden only when a placeholder exists.
                if (result.getFrontBitmap() != null) {
                    topView.frontCover?.setScaleType(ImageView.ScaleType.FIT_XY)
                    topView.frontCover?.setImageBitmap(result.getFrontBitmap())
                }
                if (topView.frontCoverPlaceholder != null) {
                    if (result.getFrontBitmap() == null) {
                        topView.frontCoverPlaceholder?.setVisibility(View.VISIBLE)
                        topView.frontCover?.setVisibility(View.GONE)
                    } else {
                        topView.frontCoverPlaceholder?.setVisibility(View.GONE)
                    }
                }

                // Unlike the other branches, these calls assert that backCover exists and throw if
                // it is null.
                topView.backCover!!.setImageBitmap(null)
                topView.backCover!!.setVisibility(View.GONE)
            }
            ItemType.MOVIE_COLLECTION -> {
                // Same handling as movies: a missing front shows the placeholder, and the back is
                // cleared and hidden.
                if (result.getFrontBitmap() == null) {

                    if (topView.frontCover != null) {
                        topView.frontCover!!.setVisibility(View.GONE)
                    }
                    if (topView.frontCoverPlaceholder != null) {
                        topView.frontCoverPlaceholder?.setVisibility(View.VISIBLE)
                    }
                } else {
                    topView.frontCover?.setScaleType(ImageView.ScaleType.FIT_XY)
                    topView.frontCover?.setImageBitmap(result.getFrontBitmap())
                    topView.frontCoverPlaceholder?.setVisibility(View.GONE)
                }

                topView.backCover?.setImageBitmap(null)
                if (topView.backCover != null) {
                    topView.backCover?.setVisibility(View.GONE)
                }
            }
            else -> TODO("Applying loaded cover for details page not implemented for ${item.itemType}")
        }
        // Clipping to the outline makes the bitmaps follow each view's outline shape instead of
        // drawing past it.
        topView.frontCover?.setClipToOutline(true)
        topView.backCover?.setClipToOutline(true)
    }

    /**
     * Carries the decoded bitmaps and their unsampled pixel sizes from the worker thread to
     * showCover. Any field can be null. The back fields are set only by the disc branch.
     */
    class CoverResult {
        private var backBitmap: Bitmap? =
            null

        /**
         * Full-resolution size read before sampling, so it can be larger than backBitmap itself.
         */
        private var backSize: Point? = null
        private var frontBitmap: Bitmap? =
            null

        /**
         * Full-resolution front size read in the bounds-only pass. The episode branch never sets
         * it.
         */
        private var frontSize: Point? = null

        public fun getBackBitmap(): Bitmap? {
            return backBitmap
        }

        public fun setBackBitmap(backBitmap: Bitmap?): Unit {
            this.backBitmap = backBitmap
        }

        public fun getBackSize(): Point? {
            return backSize
        }

        public fun setBackSize(backSize: Point?): Unit {
            this.backSize = backSize
        }

        public fun getFrontBitmap(): Bitmap? {
            return frontBitmap
        }

        public fun setFrontBitmap(frontBitmap: Bitmap?): Unit {
            this.frontBitmap = frontBitmap
        }

        public fun getFrontSize(): Point? {
            return frontSize
        }

        public fun setFrontSize(frontSize: Point?): Unit {
            this.frontSize = frontSize
        }
    }
}
