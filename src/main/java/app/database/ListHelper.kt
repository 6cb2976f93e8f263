/*
 * Builds a title list's local artwork and creator data. fetchListPoster loads the list from the
 * server and makes sure each child movie has a front cover, fetching the movie or its inherited
 * cover when needed. It then picks a backdrop: the first movie for which ensureBackdrop finds or
 * downloads one, or else a blurred mosaic of the covers drawn by renderBackdrop. Finally it saves
 * the list through its own saveToDatabase and refreshes the creator's profile and avatar through
 * ensureUserData. Files are written under DataFolders' covers, backdrops and avatar paths, and
 * each movie's backdrop state is recorded through ItemDatabase.updateBackdropExistence.
 */
package app.database

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.text.TextUtils
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.api.Param
import app.image.CoverImages
import app.movies.ItemDetails
import app.movies.Country
import app.movies.CoverImage
import app.movies.ItemField
import app.movies.Language
import app.movies.Movie
import app.movies.Poster
import app.movies.TitleListItem
import app.movies.UserProfile
import app.api.SyncManager
import settings.AppSettings as SettingsManager
import java.io.BufferedWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter

internal object ListHelper {

    val instance: ListHelper get() = this

    /**
     * The mosaic backdrop is always rendered at this fixed 1920 x 1080 size, whatever the list
     * holds.
     */
    private const val BACKDROP_WIDTH = 1920
    private const val BACKDROP_HEIGHT = 1080

    /**
     * Tiles the child movies' front covers over a 1920 x 1080 canvas, blurs it and writes it as
     * the list's own JPEG in the backdrops folder. Returns false only when the file can't be
     * written.
     */
    private fun renderBackdrop(list: TitleListItem): Boolean {
        val tileWidth = 384
        val aspectRatio = 1.4f
        // 384 * 1.4 = 537.6, truncated to 537 pixels per tile row.
        val tileHeight = (tileWidth * aspectRatio).toInt()

        val screen = Bitmap.createBitmap(BACKDROP_WIDTH, BACKDROP_HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(screen)
        val dest = Rect(0, 0, tileWidth, tileHeight)

        // Ids of movies whose cover has no path or can't be decoded. The loop ends once every
        // movie is in here; while any movie draws, it ends only through the break when the canvas
        // is full.
        val loadedItems = ArrayList<String>()
        if (list.childMovies.size > 0) {
            var i = 0
            // Cycle through the movies until the canvas is full or no movie has a cover
            do {
                val movie = list.childMovies[i]

                val path = DataFolders.findCoverPath(movie.idOnServer, CoverImage.CoverSide.FRONT)
                if (!TextUtils.isEmpty(path)) {
                    var b: Bitmap? = null
                    try {
                        val options = BitmapFactory.Options()
                        options.inJustDecodeBounds = false
                        // RGB_565 uses two bytes per pixel, which keeps each decoded cover small.
                        // A decode failure leaves b null and counts as a missing cover.
                        options.inPreferredConfig = Bitmap.Config.RGB_565
                        options.inDither = true

                        b = BitmapFactory.decodeFile(path, options)
                    } catch (ex: Exception) {
                    }

                    if (b != null) {
                        canvas.drawBitmap(b, null, dest, null)
                        b.recycle()

                        // Advances one column. A new row starts once less than half a tile would
                        // fit, so each row holds 5 tiles (lefts 0, 384, 768, 1152 and 1536). Rows
                        // start at tops 0, 537 and 1074, and the third is cut off at bottom 1080.
                        // The fourth wrap, top 1611, breaks out with 15 tiles drawn.
                        dest.left += tileWidth
                        dest.right += tileWidth
                        if (dest.left + tileWidth / 2 > BACKDROP_WIDTH) {
                            dest.left = 0
                            dest.right = tileWidth
                            dest.top += tileHeight
                            dest.bottom = Math.min(BACKDROP_HEIGHT, dest.bottom + tileHeight)
                            if (dest.top >= BACKDROP_HEIGHT) {
                                break
                            }
                        }
                    } else if (!loadedItems.contains(movie.idOnServer)) {
                        loadedItems.add(movie.idOnServer)
                    }
                } else if (!loadedItems.contains(movie.idOnServer)) {
                    loadedItems.add(movie.idOnServer)
                }

                // Wraps back to the first movie, so covers repeat until the canvas is full.
                ++i
                if (i >= list.childMovies.size) {
                    i = 0
                }
            } while (loadedItems.size != list.childMovies.size)
        }

        // Blur runs only when at least one movie had a readable cover. An empty list, or one with no
        // readable covers, is saved unblurred.
        if (loadedItems.size != list.childMovies.size) {
            try {
                CoverImages.fastBlur(screen, 60)
            } catch (ex: Exception) {
            }

        }

        try {
            // The file is named after the list's id, which is why fetchListPoster sets
            // initialBackdropId to list.idOnServer when this returns true.
            val backdropPath = DataFolders.getBackdropsFolder() + File.separator + list.idOnServer + ".jpg"
            val out = FileOutputStream(backdropPath)
            out.use {
                screen.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
                out.close()
            }
        } catch (ex: Exception) {
            return false
        } finally {
            screen.recycle()
        }

        return true
    }

    /**
     * Returns null on success, else the first error met. Any failure while fetching a movie's
     * cover returns at once, before the list is saved.
     */
    fun fetchListPoster(listIdOnServer: String, language: Language): String? {
        val call = ApiCall(ApiEndpoint.LoadListWithPersonalData)
        call.addParam("listid", listIdOnServer)
        call.addParam("languagecode", language.code)
        call.addParam("includemovieposters", "true")
        call.addParam("loadtype", "CreateList")
        call.execute()

        // Reset for each movie, so only that movie's cover fetch can end the whole call.
        var error: String?
        if (call.hasError()) {
            // Taken when hasError() returns true. The parsed TitleListItem is read from the call's
            // parser, and a null result gives the parse error at the end.
            val list = (call.parser as GenericApiResponseParser<*>).result as TitleListItem?
            if (list != null) {
                for (movie in list.childMovies) {
                    // Reset at the start of each movie's cover fetch.
                    error = null
                    // Make sure we have the cover of each movie within the List
                    if (TextUtils.isEmpty(DataFolders.findCoverPath(movie.idOnServer, CoverImage.CoverSide.FRONT))) {
                        // If the Movie doesn't have a Cover in the first place
                        // we must load the movie Cover's from the server too.
                        if (movie.images2.isEmpty()) {
                            val loadMovieCall = ApiCall(ApiEndpoint.LoadMovieWithPersonalData)
                            loadMovieCall.addParam("movieid", movie.idOnServer)
                            loadMovieCall.addParam("country", movie.country.displayName)
                            loadMovieCall.addParam("languagecode", movie.language.code)
                            loadMovieCall.addParam("loadtype", "Synchronization")
                            loadMovieCall.addParam("actorlimit", "1")

                            loadMovieCall.execute()
                            if (loadMovieCall.hasError()) {
                                val loadedMovie = (loadMovieCall.parser as GenericApiResponseParser<*>).result as Movie?
                                if (loadedMovie == null) {
                                    error = "Error parsing XML response of LoadMovieWithPersonalData command when loading poster for List child movie."
                                } else {
                                    // Keeps the IMDb id on the list's movie. An absent id is
                                    // stored as an empty string, which ensureBackdrop treats as no
                                    // id.
                                    movie.remoteIds.put("IMDB", loadedMovie.remoteIds["IMDB"] ?: "")

                                    if (loadedMovie.images2.isEmpty()) {
                                        // With no images on the loaded movie, the cover it
                                        // inherits is asked for separately and stored under the
                                        // movie's id.
                                        val loadCoverCall = ApiCall(ApiEndpoint.LoadMovieInheritedCover)
                                        loadCoverCall.addParam("movieid", loadedMovie.idOnServer)
                                        loadCoverCall.addParam("languagecode", loadedMovie.language.code)
                                        loadCoverCall.execute()

                                        if (!loadCoverCall.hasError()) {
                                            error = loadCoverCall.error
                                        } else {
                                            val cover = (loadCoverCall.parser as GenericApiResponseParser<*>).result as Poster?

                                            // The cover is stored under the movie's own id
                                            val downloadError = SyncManager.downloadCover(loadedMovie.idOnServer, cover)
                                            if (downloadError != null) {
                                                error = downloadError
                                            }
                                        }
                                    } else {
                                        val cover = loadedMovie.preferredImage

                                        // The cover is stored under the movie's own id
                                        val downloadError = SyncManager.downloadCover(loadedMovie.idOnServer, cover)
                                        if (downloadError != null) {
                                            error = downloadError
                                        }
                                    }
                                }
                            } else {
                                error = loadMovieCall.error
                            }

                            if (!TextUtils.isEmpty(error)) {
                                return error
                            }
                        } else {
                            // The list already sent images for this movie, so its cover is
                            // downloaded directly.
                            SyncManager.downloadMovieCover(movie)
                        }
                    }

                    // Only the first movie that yields a backdrop sets initialBackdropId. Later
                    // movies skip ensureBackdrop, so the server is queried just until one is
                    // found.
                    if (TextUtils.isEmpty(list.initialBackdropId)) {
                        list.initialBackdropId = ensureBackdrop(list, movie)
                    }
                }

                // No movie had a backdrop, so the list gets a mosaic of its covers. If rendering
                // fails, initialBackdropId stays empty.
                if (TextUtils.isEmpty(list.initialBackdropId)) {
                    if (renderBackdrop(list)) {
                        list.initialBackdropId = list.idOnServer
                    }
                }

                // The list is stored only after its covers and backdrop id are settled.
                error = list.saveToDatabase()
                if (error != null) {
                    return error
                }

                // A list without a creator has no user data to fetch.
                error = list.creatorId?.let { ensureUserData(it) }
                if (error != null) {
                    return error
                }

                return null
            } else {
                return "Error: failed to parse TitleList data from XML."
            }
        } else {
            return call.error
        }
    }

    /**
     * Writes three lines in UTF-8: the language code, the list count and the time stamp. use
     * closes the writer, and with it the file, even if a write throws.
     */
    @Throws(FileNotFoundException::class)
    fun writeListFile(filePath: String, language: Language, listCount: Int, timeStamp: Long) {
        val w = PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(File(filePath)), Charsets.UTF_8), 8192))

        w.use {
            w.println(language.code)
            w.println(listCount)
            w.println(timeStamp)
        }
    }

    /**
     * Returns the movie's id when its backdrop file exists afterwards, else null. Either way, the
     * movie's backdropState is written to its row in the list. A file already on disk
     * short-circuits every server call.
     */
    fun ensureBackdrop(list: TitleListItem, movie: Movie): String? {
        // If the backdrop already exists then don't bother executing any other queries.
        val destFilePath = DataFolders.getBackdropsFolder() + File.separator + movie.idOnServer + ".jpg"
        if (File(destFilePath).exists()) {
            movie.backdropState = Movie.BackdropState.EXISTS
            ItemDatabase.updateBackdropExistence(list, movie)
            return movie.idOnServer
        }

        // Reads the stored IMDb id first; the server is queried only when that leaves it empty.
        movie.loadField(ItemField.IMDB)
        // Query the server for the movie's IMDB id only when it isn't stored locally.
        if (TextUtils.isEmpty(movie.remoteIds["IMDB"])) {
            val loadMovieCall = ApiCall(ApiEndpoint.LoadMovieWithPersonalData)
            loadMovieCall.addParam("movieid", movie.idOnServer)
            // The movie's own language and country settings win, and the app defaults fill in
            // UNDEFINED ones.
            val language = if (movie.settingsLanguage != Language.UNDEFINED) movie.settingsLanguage else SettingsManager.defaultLanguage()
            loadMovieCall.addParam("languagecode", language.code)
            val country = if (movie.settingsCountry != Country.UNDEFINED) movie.settingsCountry else SettingsManager.defaultCountry()
            loadMovieCall.addParam("country", country.displayName)
            loadMovieCall.addParam("loadtype", "LoadBackdrop")
            loadMovieCall.addParam("actorlimit", "1")

            loadMovieCall.execute()
            if (loadMovieCall.hasError()) {
                val loadedMovie = (loadMovieCall.parser as GenericApiResponseParser<*>).result as Movie?
                if (loadedMovie != null) {
                    movie.remoteIds.put("IMDB", loadedMovie.remoteIds["IMDB"] ?: "")
                }
            }
        }

        // Search for a backdrop by the movie's IMDB id.
        if (!TextUtils.isEmpty(movie.remoteIds["IMDB"])) {
            val backdropSearchCall = ApiCall(ApiEndpoint.SearchBackdrop)
            backdropSearchCall.addParam("imdbid", movie.remoteIds["IMDB"]!!)
            backdropSearchCall.execute()
            // A note of "notfound", compared without case, skips this branch and leaves
            // backdropState as it was.
            if (backdropSearchCall.hasError() && !"notfound".equals(backdropSearchCall.note, true)) {

                val details = (backdropSearchCall.parser as GenericApiResponseParser<*>).result as ArrayList<ItemDetails>
                if (details.size > 0) {
                    SyncManager.downloadBackdrop(details[0], destFilePath)
                    movie.backdropState = Movie.BackdropState.EXISTS
                } else {
                    movie.backdropState = Movie.BackdropState.NO_BACKDROP
                }
            }
        } else {
            movie.backdropState = Movie.BackdropState.NO_BACKDROP
        }

        // Recorded even when no file was found, so the row keeps the NO_BACKDROP state too.
        ItemDatabase.updateBackdropExistence(list, movie)
        return if (File(destFilePath).exists()) {
            movie.idOnServer
        } else null

    }

    /**
     * Returns null on success, else an error message. A stored, fresh profile skips the server
     * call, but a non-empty avatar URL is downloaded on every call.
     */
    fun ensureUserData(userId: String): String? {
        var profile = ItemDatabase.loadUserByCreatorId(userId)
        if (profile == null || profile.isStale()) {
            // If the user data has gone stale then import it remotely and save it locally.
            val call = ApiCall(ApiEndpoint.GetUserInfo)
            call.addParam("userid", userId)
            call.execute()

            if (!call.hasError()) {
                return "Failed to download user data from server.updateUserDataIfNeed"
            }

            // The parsed profile gets the user id set and is saved, and its old avatar file is
            // deleted so the download below replaces it.
            profile = (call.parser as GenericApiResponseParser<*>).result as UserProfile?
            if (profile != null) {
                profile.userId = userId

                val error = profile.saveToDatabase()
                if (error != null) {
                    return "Failed to save user data to database.updateUserDataIfNeed: $error"
                }

                // Drop the stored avatar so that it is downloaded again.
                val existingAvatarPath = DataFolders.getUserAvatarPath(profile.userId!!)
                if (File(existingAvatarPath).exists()) {
                    File(existingAvatarPath).delete()
                }
            } else {
                return "Failed to parse user data from XML.updateUserDataIfNeed"
            }
        }

        // Reached only with a non-null profile, since every path that leaves it null has returned.
        if (!TextUtils.isEmpty(profile.avatarUrl)) {
            val avatarPath = DataFolders.getUserAvatarPath(profile.userId!!)
            val error = SyncManager.downloadToFile(profile.avatarUrl, avatarPath)
            if (error != null) {
                return "Failed to download user avatar image from server.updateUserDataIfNeed"
            }
        }

        return null
    }
}
