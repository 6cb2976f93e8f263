/*
 * Fills the top row of an item's details list from a MediaItem, covering discs, movies, TV series,
 * episodes, movie collections and title lists. The row shows the title, lent and release-countdown
 * labels, rating bars, a play or trailer button, owner and likes info, a flipping cover and a
 * cross-fading backdrop. bindItem picks a branch by itemType, and most branches end in
 * bindTrailerButton; the TITLE_LIST branch also calls bindOwner and bindLikes. After the branch,
 * the private mark and rating widgets are set the same way for every type. Two pieces of state
 * live on the holder: isFlipped says which cover face is showing, and currentBackdrop says which
 * of the two backdrop views holds the current image, so flip and showBackdrop each depend on the
 * earlier calls.
 */
package app.details

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.itemdetails.ItemDetailsFragment
import app.movies.Disc2
import app.movies.ItemField
import app.movies.MediaItem
import app.movies.ItemType
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.TitleListItem
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import app.ui.ThemeUtils
import app.ui.Transitions
import dk.alvelor.mymovies4forandroidfree.R
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import settings.AppSettings as AppPreferences

/**
 * Row holder for the details header; as a DragHandleOwner it reports a top-aligned drag handle.
 */
class DetailsViewHolder(view: View) : RecyclerView.ViewHolder(view), RowItem, DragHandleOwner {

    /**
     * Views are looked up once, when the holder is built, and most are nullable so that layouts
     * without an id still work; the ?. calls then skip that view. lentLabel and
     * prereleaseCountdownLabel are the exception, because bindItem dereferences them with !! in
     * the DISC, MOVIE and TV_SERIES branches.
     */
    private val coverContainer: RelativeLayout? = itemView.findViewById(R.id.cover_container)
    val frontCover: ImageView? = itemView.findViewById(R.id.front_cover)
    val frontCoverPlaceholder: RelativeLayout? = itemView.findViewById(R.id.front_cover_placeholder)
    val backCover: ImageView? = itemView.findViewById(R.id.back_cover)
    val progressPlaceholder: ProgressBar? = itemView.findViewById(R.id.progress_placeholder)
    val noImagePlaceholder: TextView? = itemView.findViewById(R.id.no_image_placeholder)
    private val detailsContainer: LinearLayout? = itemView.findViewById(R.id.details_container)
    private val titleView: TextView? = itemView.findViewById(R.id.title)
    private val backdropA: ImageView? = itemView.findViewById(R.id.backdropA)
    private val backdropB: ImageView? = itemView.findViewById(R.id.backdropB)
    private val titleDetails: TextView? = itemView.findViewById(R.id.title_details)
    private val lentLabel: TextView? = itemView.findViewById(R.id.lent_label)
    private val prereleaseCountdownLabel: TextView? = itemView.findViewById(R.id.prerelease_countdown_label)
    val ratingContainer: LinearLayout? = itemView.findViewById(R.id.rating_container)
    private val ratingBar: RatingBar? = itemView.findViewById(R.id.rating_bar)
    private val personalRatingBar: RatingBar? = itemView.findViewById(R.id.personal_rating_bar)
    private val ratingText: TextView? = itemView.findViewById(R.id.rating_text)
    val trailerButton: Button? = itemView.findViewById(R.id.trailer)
    private val trailerButtonContainer: RelativeLayout? = itemView.findViewById(R.id.trailer_button_container)
    val previousEpisodeButton: RelativeLayout? = itemView.findViewById(R.id.previous_episode_button)
    val nextEpisodeButton: RelativeLayout? = itemView.findViewById(R.id.next_episode_button)
    private val ownerAvatar: ImageView? = itemView.findViewById(R.id.owner_avatar)
    private val userNameView: TextView? = itemView.findViewById(R.id.owner_username)
    private val likesStatistics: TextView? = itemView.findViewById(R.id.likes_statistics)
    val ownerAndLikesInfoContainer: LinearLayout? = itemView.findViewById(R.id.owner_and_likes_info_container)
    val personalMark: ImageView? = itemView.findViewById(R.id.is_personal_mark)

    /**
     * Declared non-null, so if the layout has no R.id.drag_handle, building the holder throws
     * instead of producing a holder without a handle.
     */
    override val dragHandle: ImageView = itemView.findViewById(R.id.drag_handle)

    /**
     * Null until the first showBackdrop call. After that it is always backdropA or backdropB, and
     * each later call switches it to the other one.
     */
    private var currentBackdrop: ImageView? = null

    /**
     * False while the front cover faces the user. flip reads it to choose the direction and the
     * face to animate, then toggles it.
     */
    var isFlipped = false

    /**
     * Clips both cover images to their view outline, so the bitmaps follow the shape the outline
     * gives the view.
     */
    init {
        frontCover?.clipToOutline = true
        backCover?.clipToOutline = true
    }

    /**
     * Rotates the face that is currently showing from `from` to `to` degrees around the centre of
     * frontCover; both faces use frontCover's size as the pivot. If frontCover is absent, nothing
     * runs, but flip still toggles isFlipped.
     */
    private fun startFlipAnimation(from: Float, to: Float, duration: Long) {
        if (frontCover == null) {
            return
        }

        val centerX = frontCover.width / 2.0f
        val centerY = frontCover.height / 2.0f

        val rotationAnim = Transitions.FlipAnimation(from, to, centerX, centerY)
        rotationAnim.duration = duration
        // fillAfter keeps the face at its final angle when the animation ends, instead of snapping
        // back to 0 degrees.
        rotationAnim.fillAfter = true
        rotationAnim.interpolator = AccelerateInterpolator()
        // The listener gets the direction (!isFlipped, read before flip toggles it) and both cover
        // views.
        rotationAnim.setAnimationListener(Transitions.FlipListener(!isFlipped, frontCover, backCover))

        if (!isFlipped) {
            frontCover.startAnimation(rotationAnim)
        } else {
            backCover?.startAnimation(rotationAnim)
        }
    }

    /**
     * Showing the front (isFlipped false) rotates frontCover from 0 to -90 degrees. Showing the
     * back rotates backCover from 0 to +90, so the return flip turns the other way.
     */
    fun flip(duration: Long) {
        if (isFlipped) {
            startFlipAnimation(0.0f, 90.0f, duration)
        } else {
            startFlipAnimation(0.0f, -90.0f, duration)
        }
        // The toggle comes after the animation is started, because startFlipAnimation must see the
        // value before the flip.
        isFlipped = !isFlipped
    }

    fun getBackdropAView(): ImageView? {
        return backdropA
    }

    fun getBackdropBView(): ImageView? {
        return backdropB
    }

    /**
     * The drag handle for this row is placed at the top rather than centred.
     */
    override fun getDragHandleAlignment(): RowViewType {
        return RowViewType.TOP
    }

    // Cross-fades between the two backdrop views and recycles the bitmap of the one faded out.
    fun showBackdrop(backdropBitmap: Bitmap) {
        // On the first call there is nothing to fade from, so backdropA simply shows the bitmap at
        // once.
        if (currentBackdrop == null) {
            backdropA?.visibility = VISIBLE
            backdropA?.setImageBitmap(backdropBitmap)
            currentBackdrop = backdropA
        } else if (currentBackdrop == backdropB) {
            // The outgoing view waits 1000 ms (startOffset) before its own 1000 ms fade. The new
            // image therefore fades in over an old one that is still fully opaque, and the whole
            // swap takes about 2 seconds.
            val fadeOutAnimation = AlphaAnimation(1.0f, 0.0f).apply {
                interpolator = AccelerateInterpolator()
                startOffset = 1000
                duration = 1000
                setAnimationListener(object: Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {

                    }

                    override fun onAnimationEnd(animation: Animation) {
                        // Runs once backdropB is fully transparent. The bitmap is taken from the
                        // drawable first, so it can be recycled after the view lets go of it.
                        val drawable = backdropB?.drawable

                        var recycledBitmap: Bitmap? = null
                        if (drawable is BitmapDrawable) {
                            recycledBitmap = drawable.bitmap
                        }
                        // The view is cleared before recycle, so it never holds or draws a
                        // recycled bitmap. The isRecycled check below avoids recycling the same
                        // bitmap twice.
                        backdropB?.setImageBitmap(null)

                        if (recycledBitmap != null && !recycledBitmap.isRecycled) {
                            recycledBitmap.recycle()
                        }
                        // INVISIBLE rather than GONE keeps the backdrop's space in the layout
                        // while it is empty.
                        backdropB?.visibility = INVISIBLE
                    }

                    override fun onAnimationRepeat(animation: Animation) {

                    }

                })
            }

            // Both animations start in the same call, so the fade-in of A and the delayed fade-out
            // of B run on one timeline.
            backdropB?.startAnimation(fadeOutAnimation)
            backdropA?.visibility = VISIBLE
            backdropA?.setImageBitmap(backdropBitmap)

            val fadeInAnimation = AlphaAnimation(0.0f, 1.0f).apply {
                interpolator = DecelerateInterpolator()
                duration = 1000
            }
            backdropA?.startAnimation(fadeInAnimation)
            // currentBackdrop changes as soon as the animations start, not when they end.
            currentBackdrop = backdropA
        } else if (currentBackdrop == backdropA) {
            val fadeOutAnimation = AlphaAnimation(1.0f, 0.0f).apply {
                interpolator = AccelerateInterpolator()
                startOffset = 1000
                duration = 1000
                setAnimationListener(object: Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {

                    }

                    override fun onAnimationEnd(animation: Animation) {
                        // Same clean-up as for backdropB: read the bitmap, detach it from the
                        // view, recycle it once, then hide the view.
                        val drawable = backdropA?.drawable
                        var recycledBitmap: Bitmap? = null
                        if (drawable is BitmapDrawable) {
                            recycledBitmap = drawable.bitmap
                        }
                        backdropA?.setImageBitmap(null)

                        if (recycledBitmap != null && !recycledBitmap.isRecycled) {
                            recycledBitmap.recycle()
                        }
                        backdropA?.visibility = INVISIBLE
                    }

                    override fun onAnimationRepeat(animation: Animation) {

                    }

                })
            }

            backdropA?.startAnimation(fadeOutAnimation)
            backdropB?.visibility = VISIBLE
            backdropB?.setImageBitmap(backdropBitmap)

            val fadeInAnimation = AlphaAnimation(0.0f, 1.0f).apply {
                interpolator = DecelerateInterpolator()
                duration = 1000
            }

            backdropB?.startAnimation(fadeInAnimation)
            // The next call will fade B out and bring the new image in on A.
            currentBackdrop = backdropB
        }
    }

    /**
     * Exactly 1 uses the singular string. Above 1, the count is formatted into the X_likes
     * template, so 5 gives that template filled with 5. Null, 0 or a negative value hides the text
     * with INVISIBLE and clears it, so the row keeps its spacing.
     */
    fun bindLikes(likes: Int?) {
        if (likes == 1) {
            likesStatistics?.visibility = VISIBLE
            likesStatistics?.text = itemView.context.getString(R.string.one_like)
        } else if (likes != null && likes > 1) {
            likesStatistics?.visibility = VISIBLE
            val likesTemplate = itemView.context.getString(R.string.X_likes)
            likesStatistics?.text = String.format(likesTemplate, likes)
        } else {
            likesStatistics?.visibility = INVISIBLE
            likesStatistics?.text = ""
        }
    }

    /**
     * The play/trailer button depends on four facts. Three are about playback: the
     * "key_remote_enable" flag, a server host (from "whs_host", falling back to "whs_local_host")
     * and whether the item has any file or extra file paths. The fourth is whether a trailer
     * exists. If the preferences object is null, all the settings count as off or empty.
     */
    fun bindTrailerButton(item: MediaItem) {
        val preferences = AppPreferences.getPreferences()
        val remoteEnabled = preferences?.getBoolean("key_remote_enable", false) ?: false
        var serverHost = preferences?.getString("whs_host", "") ?: ""
        if (TextUtils.isEmpty(serverHost)) {
            serverHost = preferences?.getString("whs_local_host", "") ?: ""
        }
        val hasHost = !TextUtils.isEmpty(serverHost)
        val hasFileOrExtraPaths = item.filePaths.size > 0 || item.extraFilePaths.size > 0
        when (item.itemType) {
            // item is cast by its itemType, so a DISC item that is not a Disc2 throws
            // ClassCastException. For discs, hasTrailer comes from coverPath being non-empty.
            ItemType.DISC -> {
                val discItem = item as Disc2
                val hasTrailer = !TextUtils.isEmpty(discItem.coverPath)
                // The container is GONE only when all four facts are false. The label is dune_play
                // whenever any playback fact holds. With only a trailer it is R.string.trailer;
                // for example, with no remote, no host and no files but a trailer, the button
                // shows "trailer".
                trailerButtonContainer?.visibility =
                    if (!remoteEnabled && !hasHost && !hasFileOrExtraPaths && !hasTrailer) GONE else VISIBLE
                trailerButton?.setText(
                    if (remoteEnabled || hasHost || hasFileOrExtraPaths)
                        R.string.dune_play
                    else
                        if (hasTrailer) R.string.trailer else R.string.empty_string
                )
            }
            // Same rules as for discs, except that hasTrailer comes from the movie's
            // youtubeTrailer.
            ItemType.MOVIE -> {
                val movie = item as Movie
                val hasTrailer = !TextUtils.isEmpty(movie.youtubeTrailer)
                trailerButtonContainer?.visibility =
                    if (!remoteEnabled && !hasHost && !hasFileOrExtraPaths && !hasTrailer) GONE else VISIBLE
                trailerButton?.setText(
                    if (remoteEnabled || hasHost || hasFileOrExtraPaths)
                        R.string.dune_play
                    else
                            if (hasTrailer) R.string.trailer else R.string.empty_string
                )
            }
            else -> {
                // Other types hide the container and leave the button text as it was.
                trailerButtonContainer?.visibility = GONE
            }
        }
    }

    /**
     * A null userName shows empty text. A null avatar falls back to the themed placeholder icon,
     * so no earlier avatar stays on a reused holder.
     */
    fun bindOwner(avatar: Bitmap?, userName: String?) {
        userNameView?.text = userName
        if (avatar != null) {
            ownerAvatar?.setImageBitmap(avatar)
        } else {
            ownerAvatar?.setImageDrawable(
                ThemeUtils.getThemedIcon(
                    itemView.context,
                    R.drawable.profile_avatar_placeholder_black
                )
            )
        }
    }

    /**
     * fragment can be null. The episode branch then hides both episode buttons, the collection
     * branch falls back to a literal title, and the TITLE_LIST branch requires a fragment whenever
     * it recolours the title.
     */
    fun bindItem(item: MediaItem, fragment: ItemDetailsFragment?) {
        val itemType = item.itemType
        when (itemType) {
            ItemType.DISC -> {
                val discItem = item as Disc2
                progressPlaceholder?.visibility = GONE
                val showOriginalTitles = AppPreferences.showOriginalTitles()
                // Title priority: the personal title; then sortTitle, unless original titles are
                // preferred; then originalTitle if non-null (even if empty); then sortTitle; else
                // "". For example, with showOriginalTitles on, no personal title and originalTitle
                // "X", the title is "X".
                val titleText = when {
                    !TextUtils.isEmpty(discItem.crew.personalTitle) -> discItem.crew.personalTitle
                    !showOriginalTitles && !TextUtils.isEmpty(discItem.sortTitle) -> discItem.sortTitle
                    discItem.originalTitle != null -> discItem.originalTitle
                    discItem.sortTitle != null -> discItem.sortTitle
                    else -> ""
                }
                titleView?.text = titleText
                titleView?.visibility = VISIBLE
                // A lent item shows only the lent label. The countdown is considered only for
                // items that are not lent.
                if (discItem.crew.loan.isLent) {
                    lentLabel!!.visibility = VISIBLE
                    prereleaseCountdownLabel!!.visibility = GONE
                } else {
                    lentLabel!!.visibility = GONE
                    val releaseCountdownEnabled = AppPreferences.isReleaseCountdownEnabled()
                    if (releaseCountdownEnabled) {
                        val releaseDate = discItem.releaseDate
                        val now = Date().time
                        // releaseDate is compared with epoch milliseconds, so only a date still in
                        // the future gives a countdown.
                        if (releaseDate > now) {
                            // DAYS.convert truncates, so 1 is added. For example, 36 hours ahead
                            // converts to 1 and the label shows 2; 1 hour ahead converts to 0 and
                            // the label shows 1.
                            val daysUntilRelease = TimeUnit.DAYS.convert(
                                releaseDate - now,
                                TimeUnit.MILLISECONDS
                            )
                            val countdownLabel =
                                itemView.context.getString(R.string.release_in_x_days)
                            prereleaseCountdownLabel!!.text =
                                String.format(countdownLabel, daysUntilRelease + 1)
                            prereleaseCountdownLabel!!.visibility = VISIBLE
                        } else {
                            prereleaseCountdownLabel!!.visibility = GONE
                        }
                    } else {
                        prereleaseCountdownLabel!!.visibility = GONE
                    }
                }
                ratingContainer?.visibility = VISIBLE
                var detailsText = ""
                // Built as main disc type label, then " 3D", then ", year". For example, label L,
                // 3D and year 2012 give "L 3D, 2012". With no disc types and not 3D, the text
                // starts with ", 2012".
                detailsText = detailsText + if (discItem.discTypes.size > 0)
                    discItem.getMainDiscType().label
                else
                    ""
                detailsText = detailsText + if (discItem.is3d) " 3D" else ""
                detailsText = detailsText + if (discItem.hasValidProductionYear())
                    ", " + discItem.productionYear
                else
                    ""
                titleDetails?.text = detailsText
                titleDetails?.visibility = VISIBLE
                bindTrailerButton(item)
            }
            ItemType.MOVIE -> {
                val movieItem = item as Movie
                progressPlaceholder?.visibility = GONE
                val showOriginalTitles = AppPreferences.showOriginalTitles()
                // Same priority as for discs, but with title in place of sortTitle.
                val titleText = when {
                    !TextUtils.isEmpty(movieItem.crew.personalTitle) -> movieItem.crew.personalTitle
                    !showOriginalTitles && !TextUtils.isEmpty(movieItem.title) -> movieItem.title
                    movieItem.originalTitle != null -> movieItem.originalTitle
                    movieItem.title != null -> movieItem.title
                    else -> ""
                }
                titleView?.text = titleText
                titleView?.visibility = VISIBLE
                if (movieItem.crew.loan.isLent) {
                    lentLabel!!.visibility = VISIBLE
                    prereleaseCountdownLabel!!.visibility = GONE
                } else {
                    lentLabel!!.visibility = GONE
                    val releaseCountdownEnabled = AppPreferences.isReleaseCountdownEnabled()
                    if (releaseCountdownEnabled) {
                        // Movies count down to countryReleaseDate, using the same
                        // truncate-and-add-one rule as discs.
                        val releaseDate = movieItem.countryReleaseDate
                        val now = Date().time
                        if (releaseDate > now) {
                            val daysUntilRelease = TimeUnit.DAYS.convert(
                                releaseDate - now,
                                TimeUnit.MILLISECONDS
                            )
                            val countdownLabel =
                                itemView.context.getString(R.string.release_in_x_days)
                            prereleaseCountdownLabel!!.text =
                                String.format(countdownLabel, daysUntilRelease + 1)
                            prereleaseCountdownLabel!!.visibility = VISIBLE
                        } else {
                            prereleaseCountdownLabel!!.visibility = GONE
                        }
                    } else {
                        prereleaseCountdownLabel!!.visibility = GONE
                    }
                }
                ratingContainer?.visibility = VISIBLE
                // Only the production year is shown, or empty text if the item has none.
                titleDetails?.text =
                    if (movieItem.hasProductionYear()) movieItem.productionYear.toString() else ""
                titleDetails?.visibility = VISIBLE
                bindTrailerButton(item)
            }
            ItemType.TV_SERIES -> {
                val series = item as TvSeries
                progressPlaceholder?.visibility = GONE
                // Series have no original-title option: the personal title, then sortTitle, then
                // "".
                val titleText = when {
                    !TextUtils.isEmpty(series.crew.personalTitle) -> series.crew.personalTitle
                    !TextUtils.isEmpty(series.sortTitle) -> series.sortTitle
                    else -> ""
                }
                titleView?.text = titleText
                titleView?.visibility = VISIBLE
                // Series never show the lent label or a countdown.
                lentLabel!!.visibility = GONE
                prereleaseCountdownLabel!!.visibility = GONE
                ratingContainer?.visibility = VISIBLE
                // A positive lastRowIndex is shown as a plain number; 0 or less hides the details
                // line.
                if (series.lastRowIndex > 0) {
                    titleDetails?.text = series.lastRowIndex.toString()
                    titleDetails?.visibility = VISIBLE
                } else {
                    titleDetails?.visibility = GONE
                }
                bindTrailerButton(item)
            }
            ItemType.TV_SERIES_EPISODE -> {
                val episode = item as TvSeriesEpisode
                // This branch leaves progressPlaceholder, lentLabel, the countdown label and the
                // trailer button as they were.
                val titleText = when {
                    !TextUtils.isEmpty(episode.crew.personalTitle) -> episode.crew.personalTitle
                    !TextUtils.isEmpty(episode.sortTitle) -> episode.sortTitle
                    else -> ""
                }
                titleView?.text = titleText
                titleView?.visibility = VISIBLE
                ratingContainer?.visibility = VISIBLE
                // For example, season 2, episode 5 gives the season string, " 2, ", the episode
                // string and " 5".
                titleDetails?.text =
                    itemView.context.getString(R.string.season) + " " + episode.seasonNumber + ", " + itemView.context.getString(
                        R.string.episode
                    ) + " " + episode.episodeNumber
                titleDetails?.visibility = VISIBLE
                // The previous button depends on isItemInCollection and the next button on
                // isItemInPager, both for the episode's server id. INVISIBLE keeps the title
                // centred between the button slots.
                previousEpisodeButton?.visibility = if (fragment !=
                    null &&
                    fragment.isItemInCollection(episode.idOnServer)
                ) VISIBLE else INVISIBLE
                nextEpisodeButton?.visibility = if (fragment !=
                    null &&
                    fragment.isItemInPager(episode.idOnServer)
                ) VISIBLE else INVISIBLE
            }
            ItemType.MOVIE_COLLECTION -> {
                val movieCollection = item as MovieCollectionItem
                progressPlaceholder?.visibility = GONE
                val showOriginalTitles = AppPreferences.showOriginalTitles()

                // Priority: the personal title; originalTitle whenever original titles are
                // preferred, even if null; a non-empty title; else originalTitle or an
                // unknown-title text.
                val titleText = when {
                    !TextUtils.isEmpty(movieCollection.crew.personalTitle) -> movieCollection.crew.personalTitle
                    showOriginalTitles -> movieCollection.originalTitle
                    !TextUtils.isEmpty(movieCollection.title) -> {
                        // The section colour is applied only when the title is marked as an
                        // English field and the fragment is attached (context non-null), so
                        // requireContext cannot throw here.
                        if (movieCollection.englishFields.contains(ItemField.TITLE) &&
                            fragment?.context != null
                        ) {
                            titleView?.setTextColor(
                                ThemeUtils.getThemeColor(
                                    fragment.requireContext(),
                                    R.attr.itemDetailsSectionTitleColor
                                )
                            )
                        }
                        movieCollection.title
                    }
                    else -> {
                        if (fragment?.context != null) {
                            titleView?.setTextColor(
                                ThemeUtils.getThemeColor(
                                    fragment.requireContext(),
                                    R.attr.itemDetailsSectionTitleColor
                                )
                            )
                        }
                        if (TextUtils.isEmpty(movieCollection.originalTitle)) {
                            // With no fragment, the literal "[Unknown title]" is used, since no
                            // string resource can be read.
                            fragment?.getString(R.string.unknown_title) ?: "[Unknown title]"
                        } else {
                            movieCollection.originalTitle
                        }
                    }
                }

                titleView?.text = titleText
                titleView?.visibility = VISIBLE
                lentLabel?.visibility = GONE
                // Collections hide the rating and details lines. The rating bars are still set
                // below, but they sit inside the hidden container.
                ratingContainer?.visibility = GONE
                titleDetails?.visibility = GONE
                bindTrailerButton(item)
            }
            ItemType.TITLE_LIST -> {
                val titleListItem = item as TitleListItem
                progressPlaceholder?.visibility = GONE
                val titleText = when {
                    !TextUtils.isEmpty(titleListItem.crew.personalTitle) -> titleListItem.crew.personalTitle
                    // Both recolouring cases dereference fragment with !!, so a TITLE_LIST with an
                    // empty sortTitle or an English TITLE field needs a non-null fragment.
                    TextUtils.isEmpty(titleListItem.sortTitle) -> {
                        titleView?.setTextColor(
                            ThemeUtils.getThemeColor(
                                fragment!!.requireContext(),
                                R.attr.itemDetailsSectionTitleColor
                            )
                        )
                        // This can be null when fragment is null; setText then shows empty text.
                        fragment?.getString(R.string.unknown_title)
                    }
                    titleListItem.englishFields.contains(ItemField.TITLE) -> {
                        titleView?.setTextColor(
                            ThemeUtils.getThemeColor(
                                fragment!!.requireContext(),
                                R.attr.itemDetailsSectionTitleColor
                            )
                        )
                        titleListItem.sortTitle
                    }
                    else -> titleListItem.sortTitle
                }
                titleView?.text = titleText
                titleView?.visibility = VISIBLE
                lentLabel?.visibility = GONE
                ratingContainer?.visibility = GONE
                titleDetails?.visibility = GONE
                // The creatorId is kept as the container's tag, so code holding that view can read
                // it later.
                ownerAndLikesInfoContainer?.tag = titleListItem.creatorId
                // the owner and likes as the load found them, on this holder too
                bindOwner(titleListItem.cover, titleListItem.sortKey)
                bindLikes(titleListItem.likes)
                bindTrailerButton(item)
            }
            else -> {
                // Any other ItemType throws NotImplementedError, so only the six types above may
                // be bound.
                TODO("Top View item details filling is not implemented for $itemType")
            }
        }
        // Applies to every type that reached this point, because unsupported types throw before
        // it.
        personalMark?.visibility = if (item.isPrivate) VISIBLE else GONE

        // A personal rating wins over price, and only one bar is shown. Values are halved for the
        // bars: a personalRating of 8 shows 4 stars, and a price of 7.5 shows 3.75.
        if (item.crew.hasPersonalRating) {
            personalRatingBar?.rating =
                item.crew.personalRating.toFloat() / 2.0f
            ratingBar?.visibility = GONE
            personalRatingBar?.visibility = VISIBLE
        } else if (item.hasPrice) {
            ratingBar?.rating = item.price.toFloat() / 2.0f
            ratingBar?.visibility = VISIBLE
            personalRatingBar?.visibility = GONE
        } else {
            ratingBar?.visibility = GONE
            personalRatingBar?.visibility = GONE
        }

        // Formatted in the default locale, so the decimal separator can vary. For example, rating
        // 8 and price 7.3 give "8.0 (7.3)". %d needs personalRating to be an integer type and %.1f
        // needs price to be floating point. When neither value exists, ratingText keeps its
        // previous text.
        if (item.crew.hasPersonalRating && item.hasPrice) {
            ratingText?.text = String.format(
                Locale.getDefault(), "%1\$d.0 (%2\$.1f)",
                item.crew.personalRating, item.price
            )
        } else if (item.crew.hasPersonalRating) {
            ratingText?.text =
                String.format(Locale.getDefault(), "%1\$d.0", item.crew.personalRating)
        } else if (item.hasPrice) {
            ratingText?.text =
                String.format(Locale.getDefault(), "%1\$.1f", item.price)
        }
    }
}
