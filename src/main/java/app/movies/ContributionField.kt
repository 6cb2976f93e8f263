/*
 * Catalogs the fields a user can contribute for discs, movies, TV series and movie collections.
 * Each entry pairs a title resource with an internal name string, an optional second key, separate
 * description texts for the disc and movie contexts, and the singleValue and textual flags.
 * Callers pick an entry and read these properties directly. getTitle is the only logic, resolving
 * the title through an Android Context.
 */
package app.movies

import android.content.Context
import dk.alvelor.mymovies4forandroidfree.R

@Suppress("UNUSED")
enum class ContributionField(val titleResId: Int, val internalName: String, val fallbackKey: String, val discDescriptionResId: Int, val movieDescriptionResId: Int, val singleValue: Boolean, val textual: Boolean) {
    /**
     * The placeholder entry has -1 for every resource id and empty strings for both keys, and
     * getTitle turns it into an empty title instead of a resource lookup.
     */
    UNDEFINED(-1, "", "", -1, -1, false, false),
    /**
     * Seven entries set a non-empty fallbackKey: this one, VIDEO_FORMAT, PARENTAL_RATING,
     * DESCRIPTION, TITLE, SUBTITLES and EXTRA_FEATURES. All others leave it empty, so code reading
     * it has to handle the empty case.
     */
    COVER_TYPE(R.string.cover_type, "CoverType", "SlipCover", R.string.contribute_disc_parameter_description_covertype, R.string.empty_string, false, false),
    MEDIA_TYPE(R.string.media_type, "MediaType", "", R.string.contribute_disc_parameter_description_mediatype, R.string.empty_string, false, false),
    /**
     * Six entries have real texts in both description slots: this one, GENRES, RUNNING_TIME,
     * RELEASE_DATE, PARENTAL_RATING and DESCRIPTION. Every other entry fills at most one slot.
     */
    PRODUCTION_YEAR(R.string.details_production_year, "ProductionYear", "", R.string.contribute_disc_parameter_description_productionyear, R.string.contribute_movie_parameter_description_productionyear, false, false),
    DIGITAL_COPY(R.string.digital_copies, "DigitalCopy", "", R.string.contribute_disc_parameter_description_digitalcopy, R.string.empty_string, false, false),
    GENRES(R.string.details_genres, "Genres", "", R.string.contribute_disc_parameter_description_genres, R.string.contribute_movie_parameter_description_genres, false, false),
    STUDIOS(R.string.details_studios, "Studios", "", R.string.contribute_disc_parameter_description_studios, R.string.empty_string, false, false),
    IS_BLU_RAY_3D(R.string.blu_ray_3d, "BluRay3D", "", R.string.contribute_disc_parameter_description_isbluray3d, R.string.empty_string, false, false),
    VIDEO_FORMAT(R.string.video_format, "VideoStandard", "MasteredIn4K", R.string.contribute_disc_parameter_description_format, R.string.empty_string, false, false),
    RUNNING_TIME(R.string.details_running_time, "RunningTime", "", R.string.contribute_disc_parameter_description_runningtime, R.string.contribute_movie_parameter_description_runningtime, false, false),
    ASPECT_RATIO(R.string.details_aspect_ratio, "AspectRatio", "", R.string.contribute_disc_parameter_description_aspectratio, R.string.empty_string, false, false),
    REGION_CODES(R.string.region_codes, "RegionCodes", "", R.string.contribute_disc_parameter_description_region_codes, R.string.empty_string, false, false),
    HIGH_DYNAMIC_RANGES(R.string.high_dynamic_range, "HighDynamicRange", "", R.string.contribute_disc_parameter_description_high_dynamic_ranges, R.string.empty_string, false, false),
    RELEASE_DATE(R.string.details_release_date, "ReleaseDate", "", R.string.contribute_disc_parameter_description_releasedate, R.string.contribute_movie_parameter_description_releasedate, true, false),
    PARENTAL_RATING(R.string.details_parental_rating, "ParentalRating", "ParentalRatingDescription", R.string.contribute_disc_parameter_description_parentalrating, R.string.contribute_movie_parameter_description_parentalrating, true, false),
    /**
     * COVERS, the six poster and backdrop entries, CAST, CREW and UNDEFINED all have an empty
     * internalName, so internalName is not unique across entries and can't tell them apart.
     */
    COVERS(R.string.covers, "", "", R.string.contribute_disc_parameter_description_covers, R.string.empty_string, false, false),
    DESCRIPTION(R.string.details_description, "Description", "DescriptionSource", R.string.contribute_disc_parameter_description_description, R.string.contribute_movie_parameter_description_description, false, true),
    STATUS(R.string.status, "Status", "", R.string.empty_string, R.string.contribute_movie_parameter_description_status, false, false),
    BUDGET(R.string.details_budget, "Budget", "", R.string.empty_string, R.string.contribute_movie_parameter_description_budget, false, false),
    REVENUE(R.string.details_revenue, "Revenue", "", R.string.empty_string, R.string.contribute_movie_parameter_description_revenue, false, false),
    ORIGINAL_TITLE(R.string.details_original_title, "OriginalTitle", "", R.string.empty_string, R.string.contribute_movie_parameter_description_original_title, false, false),
    PRODUCTION_COMPANIES(R.string.details_production_companies, "ProductionCompanies", "", R.string.empty_string, R.string.contribute_movie_parameter_description_production_companies, false, false),
    PRODUCTION_COUNTRIES(R.string.details_production_countries, "ProductionCountries", "", R.string.empty_string, R.string.contribute_movie_parameter_description_production_countries, false, false),
    SPOKEN_LANGUAGES(R.string.details_spoken_languages, "SpokenLanguages", "", R.string.empty_string, R.string.contribute_movie_parameter_description_spoken_languages, false, false),
    WEBSITE(R.string.details_website, "Website", "", R.string.empty_string, R.string.contribute_movie_parameter_description_website, true, false),
    TITLE(R.string.title, "Title", "SortTitle", R.string.empty_string, R.string.contribute_movie_parameter_description_title_and_sort_title, false, true),
    TAGLINE(R.string.details_tagline, "Tagline", "", R.string.empty_string, R.string.contribute_movie_parameter_description_tagline, false, true),
    YOUTUBE_TRAILER_ID(R.string.youtube_trailer_id, "YoutubeTrailerId", "", R.string.empty_string, R.string.contribute_movie_parameter_description_youtube_trailer_id, false, true),
    /**
     * The six poster and backdrop entries for movies, TV series and collections share just two
     * titles, add_poster and add_backdrop. They differ only in their movie description text, so a
     * title alone doesn't identify the entry.
     */
    MOVIEPOSTER(R.string.add_poster, "", "", R.string.empty_string, R.string.contribute_movie_parameter_description_poster, false, false),
    MOVIEBACKDROP(R.string.add_backdrop, "", "", R.string.empty_string, R.string.contribute_movie_parameter_description_backdrop, false, false),
    TVSERIESBACKDROP(R.string.add_backdrop, "", "", R.string.empty_string, R.string.contribute_tvseries_parameter_description_backdrop, false, false),
    TVSERIESPOSTER(R.string.add_poster, "", "", R.string.empty_string, R.string.contribute_tvseries_parameter_description_poster, false, false),
    MOVIECOLLECTIONPOSTER(R.string.add_poster, "", "", R.string.empty_string, R.string.contribute_moviecollection_parameter_description_poster, false, false),
    MOVIECOLLECTIONBACKDROP(R.string.add_backdrop, "", "", R.string.empty_string, R.string.contribute_moviecollection_parameter_description_backdrop, false, false),
    AUDIO_TRACKS(R.string.details_audio_tracks, "AudioTracks", "", R.string.contribute_disc_parameter_description_audio_tracks, R.string.empty_string, false, false),
    SUBTITLES(R.string.details_subtitles, "Subtitles", "SubtitlesNotPresent", R.string.contribute_disc_parameter_description_subtitles, R.string.empty_string, false, false),
    DISCS(R.string.details_discs, "Discs", "", R.string.contribute_disc_parameter_description_discs, R.string.empty_string, false, false),
    /**
     * CAST and CREW have empty description texts in both contexts and no internalName; only their
     * title resource is set.
     */
    CAST(R.string.details_cast, "", "", R.string.empty_string, R.string.empty_string, false, false),
    CREW(R.string.crew, "", "", R.string.empty_string, R.string.empty_string, false, false),
    EDITION(R.string.edition, "Edition", "", R.string.contribute_disc_parameter_description_edition, R.string.empty_string, false, false),
    MOVIES(R.string.movies, "Movies", "", R.string.contribute_disc_parameter_description_movie, R.string.empty_string, false, false),
    COUNT_AS(R.string.count_as, "CountAs", "", R.string.contribute_disc_parameter_description_countas, R.string.empty_string, false, false),
    EXTRA_FEATURES(R.string.details_extra_features, "ExtraFeatures", "ExtraFeaturesNotPresent", R.string.contribute_disc_parameter_description_extra_features, R.string.empty_string, false, false),
    /**
     * TV_SERIES and TV_EPISODES share the internalName TVSeriesId, so mapping that name back to
     * one entry is ambiguous. The two differ only in title and disc description.
     */
    TV_SERIES(R.string.connect_tv_series, "TVSeriesId", "", R.string.contribute_disc_parameter_description_tv_series, R.string.empty_string, false, false),
    TV_EPISODES(R.string.tv_episodes, "TVSeriesId", "", R.string.contribute_disc_parameter_description_tv_episodes, R.string.empty_string, false, false);

    /**
     * Returns the localized title, or an empty string when the Context is null or titleResId is
     * -1, so the UNDEFINED id never reaches getString.
     */
    fun getTitle(context: Context?): String {
        return if (context != null && titleResId != -1) {
            context.getString(titleResId)
        } else ""
    }
}
