/*
 * Loads front cover images from disk at a reduced size and maps collection state to drawable
 * resource ids or themed icons. Cover loading first finds a file path, then reads only the image
 * bounds, then derives a power-of-two sample factor from the requested size, and finally decodes
 * the file again with that factor. The other methods are lookups with no side effects. They turn a
 * completeness percentage into one of eleven step images, a disc type and target width into a
 * sized background, and a single active group or filter value into an icon. The object keeps no
 * state between calls.
 */
package app.image

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.text.TextUtils
import app.collection2.GroupConfigManager
import app.collection2.MovieGroup
import app.common.Pair
import app.database.DataFolders
import app.filter.CollectionFilter
import app.filter.FilterField
import app.filter.MediaType2
import app.movies.Country
import app.movies.CoverImage
import app.movies.DiscType
import app.ui.ThemeUtils
import dk.alvelor.mymovies4forandroidfree.R

/**
 * Holds no fields, so each result depends only on the arguments and on the helpers each method
 * calls.
 */
object BitmapLoader {
    /**
     * Reads the outWidth and outHeight left by a bounds-only decode. For example, a 2000x3000
     * image with a 300x420 request gives halves of 1000x1500. The factor doubles to 2 (1500>420,
     * 1000>300), then to 4 (750>420, 500>300), and stops there because 375 is not above 420. The
     * decode is then 500x750, which is still at least the request.
     */
    private fun calculateInSampleSize(o: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        try {
            val height = o.outHeight
            val width = o.outWidth
            // -1 in either requested dimension means full size, so the factor stays 1. If the
            // bounds decode failed, BitmapFactory leaves the out sizes at -1, neither comparison
            // below holds, and the factor also stays 1.
            if ((reqWidth != -1) && (reqHeight != -1)) {
                if ((height > reqHeight) || (width > reqWidth)) {
                    val halfHeight: Int = height / 2
                    val halfWidth: Int = width / 2

                    // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                    // height and width larger than the requested height and width.
                    while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                        inSampleSize *= 2
                    }
                }
            }
        } catch (e: java.lang.Exception) {
        }
        // Always a power of two, and at least 1.
        return inSampleSize
    }

    /**
     * Buckets the value in steps of ten, so 57 selects completeness_50. Any value of 100 or above
     * selects completeness_100. A negative value matches no range and fails the check in the else
     * branch, so it keeps the default.
     */
    fun getCompletenessDrawable(completeness: Int): Int { //completeness can be from 0 to 100
        // Only negative inputs ever return this default unchanged, because every range from 0 to
        // 99 assigns its own id.
        var id: Int = R.drawable.completeness_0 // Default
        when (completeness) {
            in 0..9 -> id = R.drawable.completeness_0
            in 10..19 -> id = R.drawable.completeness_10
            in 20..29 -> id = R.drawable.completeness_20
            in 30..39 -> id = R.drawable.completeness_30
            in 40..49 -> id = R.drawable.completeness_40
            in 50..59 -> id = R.drawable.completeness_50
            in 60..69 -> id = R.drawable.completeness_60
            in 70..79 -> id = R.drawable.completeness_70
            in 80..89 -> id = R.drawable.completeness_80
            in 90..99 -> id = R.drawable.completeness_90
            else -> {
                if (completeness >= 100) {
                    id = R.drawable.completeness_100
                }
            }
        }
        return id
    }

    /**
     * Returns 0 when CoverImages.isWideOrTablet rejects the cover's pixel size, or when the disc
     * type is not HD DVD, Blu-ray or 4K Ultra HD. Callers must treat 0 as no background. A null
     * target width selects the unsized background resource; otherwise one of five sized variants
     * is chosen by the thresholds below.
     */
    fun getDiscBackground(cover: Bitmap, discItemType: DiscType, targetWidth: Int?): Int {
        val size = Point(cover.width, cover.height)
        val drawableId: Int
        if (CoverImages.isWideOrTablet(size)) {
            if (targetWidth == null) {
                when (discItemType) {
                    DiscType.HD_DVD -> drawableId = R.drawable.bg_hddvd
                    DiscType.BLU_RAY -> drawableId = R.drawable.bg_blu_ray
                    DiscType._4K_ULTRA_HD -> drawableId = R.drawable.bg_4k_ultra_hd
                    else -> drawableId = 0
                }
            } else {
                // Pick the background size that fits the target width
                when (discItemType) {
                    // Each band picks the widest variant that is no wider than the target. For
                    // example, 320 selects the 300x420 variant (not below 300, but below 450), and
                    // exactly 600 selects 600x840. Any target below 225 gets the 150x210 variant,
                    // even when the target is narrower than 150.
                    DiscType.HD_DVD -> {
                        drawableId = if (targetWidth < 225) {
                            R.drawable.bg_hddvd_150x210
                        } else if (targetWidth < 300) {
                            R.drawable.bg_hddvd_225x315
                        } else if (targetWidth < 450) {
                            R.drawable.bg_hddvd_300x420
                        } else if (targetWidth < 600) {
                            R.drawable.bg_hddvd_450x630
                        } else {
                            R.drawable.bg_hddvd_600x840
                        }
                    }
                    // Uses the same thresholds as HD DVD, so all three disc types choose a size
                    // for a given width in the same way.
                    DiscType.BLU_RAY -> {
                        drawableId = if (targetWidth < 225) {
                            R.drawable.bg_blu_ray_150x210
                        } else if (targetWidth < 300) {
                            R.drawable.bg_blu_ray_225x315
                        } else if (targetWidth < 450) {
                            R.drawable.bg_blu_ray_300x420
                        } else if (targetWidth < 600) {
                            R.drawable.bg_blu_ray_450x630
                        } else {
                            R.drawable.bg_blu_ray_600x840
                        }
                    }
                    // Uses the same five bands again; only the resource family differs.
                    DiscType._4K_ULTRA_HD -> {
                        drawableId = if (targetWidth < 225) {
                            R.drawable.bg_4k_ultra_hd_150x210
                        } else if (targetWidth < 300) {
                            R.drawable.bg_4k_ultra_hd_225x315
                        } else if (targetWidth < 450) {
                            R.drawable.bg_4k_ultra_hd_300x420
                        } else if (targetWidth < 600) {
                            R.drawable.bg_4k_ultra_hd_450x630
                        } else {
                            R.drawable.bg_4k_ultra_hd_600x840
                        }
                    }
                    else -> drawableId = 0
                }
            }
        } else {
            drawableId = 0
        }
        return drawableId
    }

    /**
     * Returns the icon paired with a flag. The flag is false only for the first two branches: the
     * owned/rental/digital dummy group, or DUMMY_ALL while that dummy group's config is selected.
     * An empty list or a list with more than one element falls through to the DUMMY_ALL selectable
     * icon with true.
     */
    fun getGroupsFilterIcon(context: Context, groupsFilter: java.util.ArrayList<*>): Pair<Drawable?, Boolean> {
        val retVal: Pair<Drawable?, Boolean>
        if (groupsFilter.size == 1) {
            // The list is typed with a star, so this cast throws ClassCastException if the single
            // element is not a MovieGroup.
            val group = groupsFilter[0] as MovieGroup
            retVal = if (group == MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL) {
                Pair(ThemeUtils.getThemedIcon(context, group.iconBlackResId), false)
            } else if ((group == MovieGroup.DUMMY_ALL) && GroupConfigManager.getGroupConfigs()[MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL]!!.isSelected) {
                Pair(ThemeUtils.getThemedIcon(context, group.iconBlackResId), false)
            } else if ((group == MovieGroup.DUMMY_ALL) && !GroupConfigManager.getGroupConfigs()[MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL]!!.isSelected) {
                // This branch and the final else both build the selectable icon with the flag set
                // to true.
                Pair(ThemeUtils.getThemedIconSelectable(context, group.iconBlackResId, true), true)
            } else {
                Pair(ThemeUtils.getThemedIconSelectable(context, group.iconBlackResId, true), true)
            }
        } else {
            retVal = Pair(ThemeUtils.getThemedIconSelectable(context, MovieGroup.DUMMY_ALL.iconBlackResId, true), true)
        }
        return retVal
    }

    /**
     * Shows a specific icon only when exactly one filter field is active and that field holds
     * exactly one value. Every other combination, including no active fields, gives the generic
     * ic_filter_unactive icon. All string values below are matched exactly and case-sensitively.
     * That is why several spellings are listed for one icon, and any spelling not listed falls to
     * the generic icon.
     */
    fun getFilterDrawable(context: Context, filter: CollectionFilter): Drawable? {
        val drawable: Drawable?
        val fields = filter.getActiveFilterFields()
        if (fields.size == 1) {
            when (fields[0]) {
                FilterField.MEDIA_TYPE -> {
                    // Two or more media types selected at once cannot be shown by one icon, so
                    // they fall back to the generic icon.
                    if (filter.mediaTypes.items.size == 1) {
                        when (filter.mediaTypes.items[0]) {
                            MediaType2.MOVIE -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_movie_black)
                            }
                            MediaType2.TV_SERIES -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_tv_series_black)
                            }
                            else -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.ic_filter_unactive)
                            }
                        }
                    } else {
                        drawable = ThemeUtils.getThemedIcon(context, R.drawable.ic_filter_unactive)
                    }
                }
                FilterField.COUNTRY -> {
                    if (filter.countries.size == 1) {
                        // Resolves the stored country name to its flag. R.drawable.other serves as
                        // the flag of countries without their own image, and those fall back to
                        // the generic icon.
                        val id: Int = Country.fromName(filter.countries[0]).flagResId
                        drawable = if (id != R.drawable.other) {
                            // The flag is loaded directly rather than through ThemeUtils, so it is
                            // not given a themed tint.
                            context.getDrawable(id)
                        } else {
                            ThemeUtils.getThemedIcon(context, R.drawable.ic_filter_unactive)
                        }
                    } else {
                        drawable = ThemeUtils.getThemedIcon(context, R.drawable.ic_filter_unactive)
                    }
                }
                FilterField.HIGHDYNAMICRANGE -> {
                    if (filter.highDynamicRange.items.size == 1) {
                        when (filter.highDynamicRange.items[0]) {
                            "Dolby Vision" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_hdr_dolby_vision_black)
                            }
                            "HDR10" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_hdr10_black)
                            }
                            "HDR10+" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_hdr10_plus_black)
                            }
                            else -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.ic_filter_unactive)
                            }
                        }
                    } else {
                        drawable = ThemeUtils.getThemedIcon(context, R.drawable.ic_filter_unactive)
                    }
                }
                FilterField.AUDIOFORMAT -> {
                    // Only Dolby Atmos has its own icon; any other single audio format gets the
                    // generic icon.
                    if (filter.audioFormat.items.size == 1) {
                        when (filter.audioFormat.items[0]) {
                            "Dolby Atmos" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_dolby_atmos_black)
                            }
                            else -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.ic_filter_unactive)
                            }
                        }
                    } else {
                        drawable = ThemeUtils.getThemedIcon(context, R.drawable.ic_filter_unactive)
                    }
                }
                FilterField.ITEM_TYPE -> {
                    // Item types are compared as free-text names rather than DiscType values.
                    if (filter.itemTypes.size == 1) {
                        when (filter.itemTypes[0]) {
                            "UltraViolet" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_ultra_violet_black)
                            }
                            "HD DVD" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_hd_dvd_black)
                            }
                            "Blu-ray" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_bluray_black)
                            }
                            "Amazon Prime Video", "Prime Video", "Amazon Prime", "Amazon Video", "Amazon Instant Video" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_amazon_prime_black)
                            }
                            "DVD" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_dvd_black)
                            }
                            "Google Play" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_google_play_black)
                            }
                            "Rakuten" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_rakuten_black)
                            }
                            "LaserDisc" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_laser_disc_black)
                            }
                            "Netflix" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_netflix_black)
                            }
                            "HBO", "Hbo", "hbo" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_hbo_black)
                            }
                            "iTunes" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_itunes_black)
                            }
                            "Video CD" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_video_cd_black)
                            }
                            "YouTube", "You Tube" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_youtube_black)
                            }
                            "Disney Plus", "Disney+", "DisneyPlus" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_disney_plus_black)
                            }
                            "Hulu", "hulu" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_hulu_black)
                            }
                            "Fandango Now", "FandangoNow", "Fandango" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_fandango_now_black)
                            }
                            "4K Ultra HD" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_4k_ultra_hd_black)
                            }
                            "Sky Store", "SkyStore", "Sky" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_sky_store_black)
                            }
                            "UMD" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_umd_black)
                            }
                            "VHS" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_vhs_black)
                            }
                            "Vudu", "Vudo" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_vudu_black)
                            }
                            "Digital Copy" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_digital_copy_black)
                            }
                            "Plex" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_plex_black)
                            }
                            "Movies Anywhere", "MoviesAnywhere" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_movies_anywhere_black)
                            }
                            "flixter", "Flixter" -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.main_menu_flixster_black)
                            }
                            else -> {
                                drawable = ThemeUtils.getThemedIcon(context, R.drawable.ic_filter_unactive)
                            }
                        }
                    } else {
                        drawable = ThemeUtils.getThemedIcon(context, R.drawable.ic_filter_unactive)
                    }
                }
                else -> {
                    drawable = ThemeUtils.getThemedIcon(context, R.drawable.ic_filter_unactive)
                }
            }
        } else {
            // Reached when zero or several fields are active.
            drawable = ThemeUtils.getThemedIcon(context, R.drawable.ic_filter_unactive)
        }
        return drawable
    }

    fun isDarkMode(context: Context): Boolean { //Usage: BitmapLoader.isDarkMode(context)
        // Masks uiMode down to its night bits. The result is true only for UI_MODE_NIGHT_YES, so
        // an undefined night mode counts as light. The infix and binds tighter than ==, so the
        // mask is applied before the comparison.
        return (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
    }

    /**
     * Returns null when no front cover path exists for either id, or when decoding fails or
     * throws. Passing -1 for both target sizes decodes at full resolution. Otherwise the image is
     * subsampled by the power of two from calculateInSampleSize. The file is read twice: first for
     * bounds only, then for pixels.
     */
    fun loadCoverBitmap(idOnServer: String, idOnServerAlternative: String?, targetWidth: Int, targetHeight: Int): Bitmap? { //Could load full size cover or optimize for smaller size, if targetWidth/targetHeight is not -1,-1
        var front_filename = DataFolders.findCoverPath(idOnServer, CoverImage.CoverSide.FRONT)
        // TextUtils.isEmpty treats null and "" alike, so either result from findCoverPath counts
        // as not found.
        if (TextUtils.isEmpty(front_filename)) {
            // The alternative id is tried only when the primary id has no cover; a cover found for
            // the primary id is always used first.
            if (!TextUtils.isEmpty(idOnServerAlternative)) {
                // Fall back to the cover of the alternative id
                front_filename = DataFolders.findCoverPath(idOnServerAlternative!!, CoverImage.CoverSide.FRONT)
                if (TextUtils.isEmpty(front_filename)) {
                    return null
                }
            } else {
                return null
            }
        }

        // First decode with inJustDecodeBounds=true to check dimensions
        val options_b = BitmapFactory.Options()
        // With this flag set, decodeFile returns null and fills only outWidth and outHeight, so
        // the image size is learned without allocating pixel memory.
        options_b.inJustDecodeBounds = true
        BitmapFactory.decodeFile(front_filename, options_b)

        // Calculate inSampleSize
        val inSampleSize = calculateInSampleSize(options_b, targetWidth, targetHeight)

        // Decode bitmap with inSampleSize set
        val options = BitmapFactory.Options()
        // A factor of 4 yields a bitmap one quarter as wide and one quarter as high, so a
        // 2000x3000 file decodes to 500x750.
        options.inSampleSize = inSampleSize
        options.inJustDecodeBounds = false
        // RGB_565 stores two bytes per pixel and no alpha. A 500x750 cover then takes 750,000
        // bytes, half of what ARGB_8888 would need.
        options.inPreferredConfig = Bitmap.Config.RGB_565
        options.inDither = true
        var b: Bitmap? = null
        try {
            // decodeFile returns null for a file it cannot decode. Any exception is caught, so the
            // caller sees null in that case too.
            b = BitmapFactory.decodeFile(front_filename, options)
        } catch (e: Exception) {
        }
        return b
    }
}
