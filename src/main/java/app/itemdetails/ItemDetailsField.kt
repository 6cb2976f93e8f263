/*
 * Lists the kinds of field an item's details view can show, and fixes for each one the section it
 * is grouped under, whether it can expand, whether it can be edited and which placeholder string
 * resource it uses. Callers read those four settings through the getters. They get a label in one
 * of two ways: as resolved text from getDisplayName, which needs a Context, or as a string
 * resource id from getLabelRes, which the caller resolves itself. fromDataField is the entry point
 * from the data model: it turns an ItemField into its matching PERSONAL_DATA entry, and every
 * ItemField it does not list becomes UNDEFINED. Both label methods are exhaustive when expressions
 * with no else, so a new entry will not compile until each method has a branch for it.
 */
package app.itemdetails

import android.content.Context
import app.movies.ItemField
import app.itemdetails.DetailsSection as DetailSection
import dk.alvelor.mymovies4forandroidfree.R

/**
 * All four settings are private vals fixed in each entry's declaration, so nothing changes them at
 * runtime; read them only through isEditable, isExpandable, getSection and getPlaceholderRes. The
 * section type is imported under the alias DetailSection, so DetailSection.X here and
 * DetailsSection.X elsewhere name the same constant.
 */
enum class ItemDetailsField(
    private val section: DetailSection,
    private val expandable: Boolean,
    private val editable: Boolean,
    /// One of R.string.empty_string, R.string.no_data_placeholder or R.string.tap_to_add
    private val placeholderRes: Int
) {
    /**
     * UNDEFINED is the value fromDataField returns for any ItemField it has no branch for. It is
     * neither expandable nor editable, so a field that lands here reports false from both
     * isExpandable and isEditable. It and the four CONNECTED_ entries are the only ones whose
     * placeholder is R.string.empty_string.
     */
    UNDEFINED(
        section = DetailSection.UNDEFINED,
        expandable = false,
        editable = false,
        placeholderRes = R.string.empty_string
    ),

    /**
     *  Summary fields
     * */
    CONNECTED_EPISODES(
        section = DetailSection.CONNECTED_ITEMS_SUMMARY,
        expandable = true,
        editable = true,
        placeholderRes = R.string.empty_string,
    ),
    /**
     * Like the other CONNECTED_ entries, this one is both expandable and editable. In contrast,
     * almost every entry in the DETAILS section below is read-only.
     */
    CONNECTED_TV_SERIES(
        section = DetailSection.CONNECTED_ITEMS_SUMMARY,
        expandable = true,
        editable = true,
        placeholderRes = R.string.empty_string,
    ),
    /**
     * getDisplayName and getLabelRes both use R.string.connected_movie_item for this entry, so the
     * two label paths give the same string here.
     */
    CONNECTED_MOVIE_ITEM(
        section = DetailSection.CONNECTED_ITEMS_SUMMARY,
        expandable = true,
        editable = true,
        placeholderRes = R.string.empty_string,
    ),
    /**
     * This is the last entry in CONNECTED_ITEMS_SUMMARY. Its label id,
     * R.string.connected_disc_titles, is the same in both label methods.
     */
    CONNECTED_DISC_TITLES(
        section = DetailSection.CONNECTED_ITEMS_SUMMARY,
        expandable = true,
        editable = true,
        placeholderRes = R.string.empty_string,
    ),

    /**
     * Main section fields
     * */
    ORIGINAL_TITLE(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    /**
     * Shares R.string.status with COUNTRY_STATUS in getDisplayName. Only STATUS gets that id from
     * getLabelRes; COUNTRY_STATUS gets R.string.empty_string there.
     */
    STATUS(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    /**
     * Read-only and placed in DETAILS. SETTINGS_COUNTRY_NAME has the same R.string.details_country
     * label but is editable and sits in COUNTRY_AND_LANGUAGE, so the two rows are told apart by
     * section, not by label.
     */
    COUNTRY_NAME(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    EDITION(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    MEDIA_TYPE(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),

    /**
     * Both label methods resolve this entry to R.string.menu_DiskType.
     */
    DISC_ITEM_TYPES(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    /**
     * Despite the plural name, both label methods give this entry R.string.digital_copy.
     */
    DIGITAL_COPIES(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    REGION_CODES(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    /**
     * Read-only detail row. PERSONAL_HIGH_DYNAMIC_RANGE is the editable PERSONAL_DATA entry with
     * the same R.string.high_dynamic_range label.
     */
    HIGH_DYNAMIC_RANGES(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    COVER_TYPE(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),

    GENRES(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    /**
     * Labeled with R.string.details_running_time, which COUNTRY_RUNNING_TIME also gets from
     * getDisplayName. PERSONAL_RUNNING_TIME uses R.string.running_time instead.
     */
    RUNNING_TIME(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    PRODUCTION_COMPANIES(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    /**
     * This expandable DETAILS row is separate from PRODUCTION_COUNTRY. That entry belongs to the
     * PRODUCTION_COUNTRIES section, is not expandable and is labeled with
     * R.string.production_country rather than R.string.details_production_countries.
     */
    PRODUCTION_COUNTRIES(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    /**
     * SPOKEN_LANGUAGE, in its own SPOKEN_LANGUAGES section, reuses this entry's
     * R.string.details_spoken_languages in both label methods.
     */
    SPOKEN_LANGUAGES(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    BUDGET(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    REVENUE(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    TAG_LINE(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    BARCODE(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    RELEASE_DATE(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    /**
     * Both label methods resolve this entry to R.string.standard.
     */
    MASTERED4K(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    ASPECT_RATIO(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    VIDEO_STANDARD(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    PARENTAL_RATING(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    DISCS(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    /**
     * One of only two editable entries in the DETAILS section, the other being DIRECTOR; every
     * other DETAILS entry has editable = false.
     */
    IMDB_ID(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = true,
        placeholderRes = R.string.no_data_placeholder
    ),
    /**
     * Shares R.string.count_as with PERSONAL_COUNT_AS in both label methods; only the
     * PERSONAL_DATA one is editable.
     */
    COUNT_AS(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    STUDIOS(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    /**
     * The other editable DETAILS entry. PERSON, in FULL_CREW, is also editable but is not
     * expandable.
     */
    DIRECTOR(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = true,
        placeholderRes = R.string.no_data_placeholder
    ),
    NETWORK(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    FIRST_AIRED(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    FIRST_AIRED_COUNTRY(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    /**
     * Uses R.string.air_time in both label methods. COUNTRY_AIR_TIME gets that text only from
     * getDisplayName.
     */
    AIRTIME(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    /**
     * Sits in DETAILS and is expandable, yet it has no localized label: getDisplayName returns the
     * constant name REMOTE and getLabelRes returns R.string.empty_string.
     */
    REMOTE(
        section = DetailSection.DETAILS,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),

    /**
     * Extra features section
     */
    EXTRA_FEATURES(
        section = DetailSection.EXTRA_FEATURES,
        expandable = false,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),

    /**
     * Settings section
     */
    SETTINGS_COUNTRY_NAME(
        section = DetailSection.COUNTRY_AND_LANGUAGE,
        expandable = true,
        editable = true,
        placeholderRes = R.string.no_data_placeholder
    ),
    /**
     * Together with SETTINGS_COUNTRY_NAME, these are the only two entries in COUNTRY_AND_LANGUAGE.
     * Both are editable and expandable, and both have label ids in each method.
     */
    SETTINGS_LANGUAGE(
        section = DetailSection.COUNTRY_AND_LANGUAGE,
        expandable = true,
        editable = true,
        placeholderRes = R.string.no_data_placeholder
    ),

    /**
     * The part which is country specific
     */
    COUNTRY_RELEASE_DATE(
        section = DetailSection.DETAILS_COUNTRY,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    /**
     * getDisplayName gives this entry R.string.parental_rating, the same as PARENTAL_RATING, but
     * getLabelRes gives it R.string.empty_string. The two label methods therefore return different
     * strings for it.
     */
    COUNTRY_PARENTAL_RATING(
        section = DetailSection.DETAILS_COUNTRY,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    /**
     * The only editable entry in DETAILS_COUNTRY, and the only one there whose getLabelRes is not
     * R.string.empty_string; it uses R.string.details_website in both methods.
     */
    COUNTRY_WEBSITE(
        section = DetailSection.DETAILS_COUNTRY,
        expandable = true,
        editable = true,
        placeholderRes = R.string.no_data_placeholder
    ),
    COUNTRY_STATUS(
        section = DetailSection.DETAILS_COUNTRY,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    COUNTRY_NETWORK(
        section = DetailSection.DETAILS_COUNTRY,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    COUNTRY_RUNNING_TIME(
        section = DetailSection.DETAILS_COUNTRY,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),

    /**
     * Its display name comes from R.string.first_aired, shared with FIRST_AIRED.
     * FIRST_AIRED_COUNTRY is a separate DETAILS entry with its own R.string.first_aired_country.
     */
    COUNTRY_FIRST_AIRED(
        section = DetailSection.DETAILS_COUNTRY,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),

    /**
     * Has no DETAILS counterpart. Its R.string.air_day label is reachable only through
     * getDisplayName, because getLabelRes returns R.string.empty_string for it.
     */
    COUNTRY_AIR_DAY(
        section = DetailSection.DETAILS_COUNTRY,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),

    COUNTRY_AIR_TIME(
        section = DetailSection.DETAILS_COUNTRY,
        expandable = true,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),

    /**
     * Description section
     */
    DESCRIPTION(
        section = DetailSection.DESCRIPTION,
        expandable = false,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),

    /**
     * Full crew section
     */
    PERSON(
        section = DetailSection.FULL_CREW,
        expandable = false,
        editable = true,
        placeholderRes = R.string.no_data_placeholder
    ),

    /**
     * Production countries section
     */
    PRODUCTION_COUNTRY(
        section = DetailSection.PRODUCTION_COUNTRIES,
        expandable = false,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),

    /**
     * Spoken languages section
     */
    SPOKEN_LANGUAGE(
        section = DetailSection.SPOKEN_LANGUAGES,
        expandable = false,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),

    /**
     * Audio tracks section
     */
    AUDIO_TRACK(
        section = DetailSection.AUDIO_TRACKS,
        expandable = false,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),

    /**
     * Subtitles section
     */
    SUBTITLE(
        section = DetailSection.SUBTITLES,
        expandable = false,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),

    /**
     * Completeness summary section
     */
    COMPLETENESS_SUMMARY(
        section = DetailSection.COMPLETENESS,
        expandable = false,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    /**
     * All three COMPLETENESS entries return their constant name from getDisplayName and
     * R.string.empty_string from getLabelRes.
     */
    COMPLETENESS_DETAILS(
        section = DetailSection.COMPLETENESS,
        expandable = false,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    /**
     * The only editable entry in COMPLETENESS. isEditable reports true for it even though
     * isExpandable reports false.
     */
    COMPLETENESS_ADD_MISSING_DATA_BUTTON(
        section = DetailSection.COMPLETENESS,
        expandable = false,
        editable = true,
        placeholderRes = R.string.no_data_placeholder
    ),

    /**
     * Personal data section
     */
    PERSONAL_GROUP(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    /**
     * fromDataField reaches this entry from ItemField.COLLECTION_NUMBER. Both label methods use
     * R.string.details_columns.
     */
    PERSONAL_COLLECTION_NUMBER(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_ADDED_DATE(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    /**
     * Every PERSONAL_DATA entry is expandable and editable and uses R.string.tap_to_add as its
     * placeholder. Most other entries use R.string.no_data_placeholder.
     */
    PERSONAL_RATING(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_LOCATION(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_NOTES(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_TAGS(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    /**
     * Has no localized label: getDisplayName returns the name PERSONAL_TYPE and getLabelRes
     * returns R.string.empty_string. PERSONAL_VALUE_PRICE, PERSONAL_VALUE_DATE,
     * PERSONAL_VALUE_CURRENCY, PERSONAL_PURCHASE_CURRENCY and PERSONAL_PURCHASE_PLACE behave the
     * same way.
     */
    PERSONAL_TYPE(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_PURCHASE_DATE(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    /**
     * Both label methods give this entry R.string.est_value, the same id that
     * PERSONAL_ESTIMATED_VALUE uses.
     */
    PERSONAL_PURCHASE_PRICE(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_PURCHASE_CURRENCY(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_PURCHASE_PLACE(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_VALUE_DATE(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_VALUE_PRICE(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_VALUE_CURRENCY(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_CONDITION(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    /**
     * fromDataField maps ItemField.DUMMY_FIELD_CATEGORIES onto this entry.
     */
    PERSONAL_CATEGORIES(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_INVISIBLE_TO_FRIENDS(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_EXCLUDE_FROM_ONLINE_COLLECTION(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_TITLE(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_SORT_TITLE(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    /**
     * Reached from ItemField.LENT_TO in fromDataField, although the ItemField and entry names
     * differ.
     */
    PERSONAL_LENT(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    /**
     * No branch in fromDataField returns this entry or PERSONAL_ESTIMATED_VALUE, so callers obtain
     * them only by naming them directly.
     */
    PERSONAL_PURCHASED(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_ESTIMATED_VALUE(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_COUNT_AS(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_RUNNING_TIME(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_VIDEO_STANDARD(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_3D(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_ASPECT_RATIO(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_HIGH_DYNAMIC_RANGE(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_AUDIO_FORMAT(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    PERSONAL_AUDIO_CHANNELS(
        section = DetailSection.PERSONAL_DATA,
        expandable = true,
        editable = true,
        placeholderRes = R.string.tap_to_add
    ),
    /**
     * "Part of" section
     */
    PART_OF_CONTENT(
        section = DetailSection.PART_OF,
        expandable = false,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    /**
     * COVERS_FLOW, COMMENTS_LIST, REVIEW_LIST and ITEM_COLLECTION each sit in a section of their
     * own, are neither expandable nor editable, and have no localized label in either method.
     */
    COVERS_FLOW(
        section = DetailSection.CHILDREN_FLOW,
        expandable = false,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    COMMENTS_LIST(
        section = DetailSection.COMMENTS,
        expandable = false,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    REVIEW_LIST(
        section = DetailSection.REVIEWS,
        expandable = false,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),

    ITEM_COLLECTION(
        section = DetailSection.CHILDREN_ITEM_COLLECTION,
        expandable = false,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    /**
     * Tags flow section
     */
    TAGS_FLOW(
        section = DetailSection.TAGS_FLOW,
        expandable = false,
        editable = false,
        placeholderRes = R.string.no_data_placeholder
    ),
    /**
     * The semicolon closes the entry list; Kotlin requires it because member functions follow the
     * entries.
     */
    ;

    /**
     * isEditable and isExpandable return the private constructor flags unchanged; no entry's flags
     * depend on item data.
     */
    fun isEditable() = editable
    fun isExpandable() = expandable

    /**
     * Resolves the label text immediately through context.getString, so the result follows that
     * Context's resources. Entries without a mapped string return their constant name; for example
     * PERSON yields the text PERSON. The when is an exhaustive expression with no else, so every
     * entry needs a branch here and a new entry fails to compile until one is added.
     */
    fun getDisplayName(context: Context): String {
        return when (this) {
            CONNECTED_EPISODES -> context.getString(R.string.connected_episodes)
            CONNECTED_DISC_TITLES -> context.getString(R.string.connected_disc_titles)
            CONNECTED_MOVIE_ITEM -> context.getString(R.string.connected_movie_item)
            CONNECTED_TV_SERIES -> context.getString(R.string.connected_tv_series)
            MEDIA_TYPE -> context.getString(R.string.media_type)
            PRODUCTION_COUNTRIES -> context.getString(R.string.details_production_countries)
            PRODUCTION_COUNTRY -> context.getString(R.string.production_country)
            SPOKEN_LANGUAGES -> context.getString(R.string.details_spoken_languages)
            // SPOKEN_LANGUAGE reuses the plural R.string.details_spoken_languages of
            // SPOKEN_LANGUAGES.
            SPOKEN_LANGUAGE -> context.getString(R.string.details_spoken_languages)
            DIGITAL_COPIES -> context.getString(R.string.digital_copy)
            RUNNING_TIME -> context.getString(R.string.details_running_time)
            BARCODE -> context.getString(R.string.details_barcode)
            RELEASE_DATE -> context.getString(R.string.details_release_date)
            GENRES -> context.getString(R.string.details_genres)
            PERSONAL_RATING -> context.getString(R.string.rating)
            PERSONAL_LOCATION -> context.getString(R.string.location)
            PERSONAL_COLLECTION_NUMBER -> context.getString(R.string.details_columns)
            PERSONAL_GROUP -> context.getString(R.string.details_group)
            PERSONAL_ADDED_DATE -> context.getString(R.string.added_date)
            // name is the enum constant's identifier, not localized text. Every branch that
            // returns it shows the raw constant name, such as PERSONAL_TYPE, as the label.
            PERSONAL_TYPE -> name
            PERSONAL_VALUE_PRICE -> name
            PERSONAL_VALUE_DATE -> name
            // Same id as PERSONAL_ESTIMATED_VALUE further down.
            PERSONAL_PURCHASE_PRICE -> context.getString(R.string.est_value)
            PERSONAL_PURCHASE_DATE -> context.getString(R.string.purchase_date)
            PERSONAL_PURCHASE_CURRENCY -> name
            PERSONAL_PURCHASE_PLACE -> name
            PERSONAL_NOTES -> context.getString(R.string.notes)
            PERSONAL_TAGS -> context.getString(R.string.tags)
            PARENTAL_RATING -> context.getString(R.string.parental_rating)
            COUNTRY_PARENTAL_RATING -> context.getString(R.string.parental_rating)
            TAGS_FLOW -> name
            COMMENTS_LIST -> name
            REVIEW_LIST -> name
            ITEM_COLLECTION -> name
            REMOTE -> name
            SUBTITLE -> name
            PERSON -> name
            PERSONAL_VALUE_CURRENCY -> name
            STATUS -> context.getString(R.string.status)
            // The DETAILS_COUNTRY entries get real text here even though getLabelRes returns
            // R.string.empty_string for all of them except COUNTRY_WEBSITE. The two methods
            // therefore give different results for those entries.
            COUNTRY_STATUS -> context.getString(R.string.status)
            COUNTRY_NETWORK -> context.getString(R.string.network)
            COUNTRY_WEBSITE -> context.getString(R.string.details_website)
            COUNTRY_RELEASE_DATE -> context.getString(R.string.details_release_date)
            BUDGET -> context.getString(R.string.details_budget)
            COUNTRY_RUNNING_TIME -> context.getString(R.string.details_running_time)
            COUNTRY_FIRST_AIRED -> context.getString(R.string.first_aired)
            COUNTRY_AIR_DAY -> context.getString(R.string.air_day)
            COUNTRY_AIR_TIME -> context.getString(R.string.air_time)
            REGION_CODES -> context.getString(R.string.region_codes)
            COVERS_FLOW -> name
            PART_OF_CONTENT -> name
            // MASTERED4K is labeled with R.string.standard, in this method and in getLabelRes.
            MASTERED4K -> context.getString(R.string.standard)
            COMPLETENESS_SUMMARY -> name
            COMPLETENESS_DETAILS -> name
            COMPLETENESS_ADD_MISSING_DATA_BUTTON -> name
            DISC_ITEM_TYPES -> context.getString(R.string.menu_DiskType)
            EXTRA_FEATURES -> name
            COVER_TYPE -> context.getString(R.string.cover_type)
            ORIGINAL_TITLE -> context.getString(R.string.details_original_title)
            TAG_LINE -> context.getString(R.string.details_tagline)
            COUNTRY_NAME -> context.getString(R.string.details_country)
            SETTINGS_COUNTRY_NAME -> context.getString(R.string.details_country)
            REVENUE -> context.getString(R.string.details_revenue)
            IMDB_ID -> context.getString(R.string.imdb)
            AIRTIME -> context.getString(R.string.air_time)
            STUDIOS -> context.getString(R.string.details_studios)
            FIRST_AIRED -> context.getString(R.string.first_aired)
            FIRST_AIRED_COUNTRY -> context.getString(R.string.first_aired_country)
            EDITION -> context.getString(R.string.edition)
            DISCS -> context.getString(R.string.details_discs)
            NETWORK -> context.getString(R.string.network)
            PRODUCTION_COMPANIES -> context.getString(R.string.details_production_companies)
            HIGH_DYNAMIC_RANGES -> context.getString(R.string.high_dynamic_range)
            ASPECT_RATIO -> context.getString(R.string.details_aspect_ratio)
            VIDEO_STANDARD -> context.getString(R.string.details_video_standard)
            DIRECTOR -> context.getString(R.string.details_director)
            AUDIO_TRACK -> context.getString(R.string.details_audio_tracks)
            COUNT_AS -> context.getString(R.string.count_as)


            PERSONAL_HIGH_DYNAMIC_RANGE -> context.getString(R.string.high_dynamic_range)
            PERSONAL_AUDIO_FORMAT -> context.getString(R.string.audio_format)
            PERSONAL_AUDIO_CHANNELS -> context.getString(R.string.audio_channels)
            PERSONAL_CATEGORIES -> context.getString(R.string.categories)
            PERSONAL_INVISIBLE_TO_FRIENDS -> context.getString(R.string.details_invisible_to_friends)
            PERSONAL_EXCLUDE_FROM_ONLINE_COLLECTION -> context.getString(R.string.details_exclude_online_collection)
            PERSONAL_TITLE -> context.getString(R.string.title)
            PERSONAL_SORT_TITLE -> context.getString(R.string.sort_title)
            PERSONAL_LENT -> context.getString(R.string.lent)
            PERSONAL_PURCHASED -> context.getString(R.string.purchased)
            PERSONAL_ESTIMATED_VALUE -> context.getString(R.string.est_value)
            PERSONAL_COUNT_AS -> context.getString(R.string.count_as)
            PERSONAL_RUNNING_TIME -> context.getString(R.string.running_time)
            PERSONAL_VIDEO_STANDARD -> context.getString(R.string.video_standard)
            PERSONAL_3D -> context.getString(R.string.is3d)
            PERSONAL_ASPECT_RATIO -> context.getString(R.string.aspect_ratio)

            PERSONAL_CONDITION -> context.getString(R.string.condition)
            // UNDEFINED, the fromDataField fallback, is labeled with its own constant name.
            UNDEFINED -> name
            DESCRIPTION -> name
            SETTINGS_LANGUAGE -> context.getString(R.string.language)
        }
    }

    /**
     * Returns the placeholder id without resolving it; turning it into text is left to the caller,
     * unlike getDisplayName.
     */
    fun getPlaceholderRes() = placeholderRes

    /**
     * Returns the DetailSection the entry was declared with. Larger sections such as DETAILS and
     * PERSONAL_DATA are shared by many entries, so callers group by this value.
     */
    fun getSection() = section
    /**
     * Returns a resource id instead of text, so it needs no Context. For most entries it names the
     * same string getDisplayName resolves. Every entry that getDisplayName labels with its
     * constant name returns R.string.empty_string here, as do most DETAILS_COUNTRY entries. This
     * is also an exhaustive when with no else, so it must be kept in step with the entry list.
     */
    fun getLabelRes(): Int {
        return when (this) {
            CONNECTED_DISC_TITLES -> R.string.connected_disc_titles
            CONNECTED_EPISODES -> R.string.connected_episodes
            CONNECTED_MOVIE_ITEM -> R.string.connected_movie_item
            CONNECTED_TV_SERIES -> R.string.connected_tv_series
            PERSONAL_GROUP -> R.string.details_group
            PERSONAL_COLLECTION_NUMBER -> R.string.details_columns
            PERSONAL_RATING -> R.string.rating
            PERSONAL_LOCATION -> R.string.location
            PERSONAL_ADDED_DATE -> R.string.added_date
            PERSONAL_TYPE -> R.string.empty_string
            PERSONAL_VALUE_PRICE -> R.string.empty_string
            PERSONAL_PURCHASE_PRICE -> R.string.est_value
            PERSONAL_PURCHASE_CURRENCY -> R.string.empty_string
            PERSONAL_PURCHASE_DATE -> R.string.purchase_date
            PERSONAL_PURCHASE_PLACE -> R.string.empty_string
            PERSONAL_NOTES -> R.string.notes
            PERSONAL_TAGS -> R.string.tags
            SETTINGS_LANGUAGE -> R.string.language
            COVER_TYPE -> R.string.cover_type
            // From here on, every DETAILS_COUNTRY entry except COUNTRY_WEBSITE returns
            // R.string.empty_string, although getDisplayName gives each of them a real string.
            COUNTRY_PARENTAL_RATING -> R.string.empty_string
            COUNTRY_STATUS -> R.string.empty_string
            COUNTRY_NETWORK -> R.string.empty_string
            COUNTRY_WEBSITE -> R.string.details_website
            COUNTRY_FIRST_AIRED -> R.string.empty_string
            COUNTRY_AIR_DAY -> R.string.empty_string
            COUNTRY_AIR_TIME -> R.string.empty_string
            GENRES -> R.string.details_genres
            RUNNING_TIME -> R.string.details_running_time
            RELEASE_DATE -> R.string.details_release_date
            BARCODE -> R.string.details_barcode
            MEDIA_TYPE -> R.string.media_type
            SPOKEN_LANGUAGES -> R.string.details_spoken_languages
            // SPOKEN_LANGUAGE and SPOKEN_LANGUAGES share this id, matching getDisplayName.
            SPOKEN_LANGUAGE -> R.string.details_spoken_languages
            DIGITAL_COPIES -> R.string.digital_copy
            PRODUCTION_COUNTRIES -> R.string.details_production_countries
            PRODUCTION_COUNTRY -> R.string.production_country
            PERSONAL_VALUE_DATE -> R.string.empty_string
            COUNTRY_NAME -> R.string.details_country
            SETTINGS_COUNTRY_NAME -> R.string.details_country
            COUNTRY_RELEASE_DATE -> R.string.empty_string
            REVENUE -> R.string.details_revenue
            BUDGET -> R.string.details_budget
            COUNTRY_RUNNING_TIME -> R.string.empty_string
            REGION_CODES -> R.string.region_codes
            SUBTITLE -> R.string.empty_string
            DISC_ITEM_TYPES -> R.string.menu_DiskType
            PERSONAL_VALUE_CURRENCY -> R.string.empty_string
            MASTERED4K -> R.string.standard
            COMPLETENESS_SUMMARY -> R.string.empty_string
            COMPLETENESS_DETAILS -> R.string.empty_string
            COMPLETENESS_ADD_MISSING_DATA_BUTTON -> R.string.empty_string
            EXTRA_FEATURES -> R.string.empty_string
            ORIGINAL_TITLE -> R.string.details_original_title
            TAG_LINE -> R.string.details_tagline
            STATUS -> R.string.status
            EDITION -> R.string.edition
            IMDB_ID -> R.string.imdb
            STUDIOS -> R.string.details_studios
            AIRTIME -> R.string.air_time
            NETWORK -> R.string.network
            FIRST_AIRED_COUNTRY -> R.string.first_aired_country
            FIRST_AIRED -> R.string.first_aired
            DISCS -> R.string.details_discs
            PARENTAL_RATING -> R.string.parental_rating
            VIDEO_STANDARD -> R.string.details_video_standard
            ASPECT_RATIO -> R.string.details_aspect_ratio
            HIGH_DYNAMIC_RANGES -> R.string.high_dynamic_range
            PRODUCTION_COMPANIES -> R.string.details_production_companies
            DIRECTOR -> R.string.details_director
            COUNT_AS -> R.string.count_as
            AUDIO_TRACK -> R.string.details_audio_tracks
            // Entries from here down whose getDisplayName returns their name, such as UNDEFINED,
            // PERSON, DESCRIPTION and TAGS_FLOW, get R.string.empty_string here instead of a name.
            UNDEFINED -> R.string.empty_string
            PERSON -> R.string.empty_string
            DESCRIPTION -> R.string.empty_string
            TAGS_FLOW -> R.string.empty_string
            PERSONAL_ESTIMATED_VALUE -> R.string.est_value
            PERSONAL_AUDIO_CHANNELS -> R.string.audio_channels
            PERSONAL_AUDIO_FORMAT -> R.string.audio_format
            PERSONAL_HIGH_DYNAMIC_RANGE -> R.string.high_dynamic_range
            PERSONAL_ASPECT_RATIO -> R.string.aspect_ratio
            PERSONAL_3D -> R.string.is3d
            PERSONAL_VIDEO_STANDARD -> R.string.video_standard
            PERSONAL_COUNT_AS -> R.string.count_as
            PERSONAL_RUNNING_TIME -> R.string.running_time
            PERSONAL_LENT -> R.string.lent
            PERSONAL_PURCHASED -> R.string.purchased
            PERSONAL_CONDITION -> R.string.condition
            PERSONAL_SORT_TITLE -> R.string.sort_title
            PERSONAL_TITLE -> R.string.title
            PERSONAL_EXCLUDE_FROM_ONLINE_COLLECTION -> R.string.details_exclude_online_collection
            PERSONAL_INVISIBLE_TO_FRIENDS -> R.string.details_invisible_to_friends
            PERSONAL_CATEGORIES -> R.string.categories
            REMOTE -> R.string.empty_string
            COVERS_FLOW -> R.string.empty_string
            PART_OF_CONTENT -> R.string.empty_string
            COMMENTS_LIST -> R.string.empty_string
            REVIEW_LIST -> R.string.empty_string
            ITEM_COLLECTION -> R.string.empty_string
        }
    }

    /**
     * The companion holds only fromDataField and keeps no state.
     */
    companion object {

        /**
         * Maps an ItemField from the data model to an entry, and every explicit branch returns a
         * PERSONAL_DATA entry. Any other value, including any ItemField added later, falls to else
         * and comes back as UNDEFINED, whose section is UNDEFINED and which is neither editable
         * nor expandable. For example, ItemField.LENT_TO gives PERSONAL_LENT, while an ItemField
         * with no branch gives UNDEFINED.
         */
        fun fromDataField(dataField: ItemField): ItemDetailsField {
            return when (dataField) {
                // ItemField names and entry names differ in several branches, for example GROUP to
                // PERSONAL_GROUP, NOTES to PERSONAL_NOTES and LOCATION to PERSONAL_LOCATION, so
                // match by these branches rather than by name.
                ItemField.GROUP -> PERSONAL_GROUP
                ItemField.COLLECTION_NUMBER -> PERSONAL_COLLECTION_NUMBER
                ItemField.PERSONAL_ADDED_DATE -> PERSONAL_ADDED_DATE
                ItemField.PERSONAL_RATING -> PERSONAL_RATING
                ItemField.LOCATION -> PERSONAL_LOCATION
                ItemField.NOTES -> PERSONAL_NOTES
                ItemField.PERSONAL_TAGS -> PERSONAL_TAGS
                ItemField.PERSONAL_TYPE -> PERSONAL_TYPE
                ItemField.PURCHASE_DATE -> PERSONAL_PURCHASE_DATE
                ItemField.PURCHASE_PRICE -> PERSONAL_PURCHASE_PRICE
                ItemField.PURCHASE_CURRENCY -> PERSONAL_PURCHASE_CURRENCY
                ItemField.PURCHASE_PLACE -> PERSONAL_PURCHASE_PLACE
                ItemField.VALUE_DATE -> PERSONAL_VALUE_DATE
                ItemField.VALUE_PRICE -> PERSONAL_VALUE_PRICE
                ItemField.VALUE_CURRENCY -> PERSONAL_VALUE_CURRENCY
                ItemField.CONDITION -> PERSONAL_CONDITION
                // DUMMY_FIELD_CATEGORIES is the ItemField that yields PERSONAL_CATEGORIES.
                ItemField.DUMMY_FIELD_CATEGORIES -> PERSONAL_CATEGORIES
                ItemField.INVISIBLE_TO_FRIENDS -> PERSONAL_INVISIBLE_TO_FRIENDS
                ItemField.EXCLUDE_FROM_ONLINE_COLLECTION -> PERSONAL_EXCLUDE_FROM_ONLINE_COLLECTION
                ItemField.PERSONAL_TITLE -> PERSONAL_TITLE
                ItemField.PERSONAL_SORT_TITLE -> PERSONAL_SORT_TITLE
                ItemField.PERSONAL_COUNT_AS -> PERSONAL_COUNT_AS
                ItemField.PERSONAL_RUNNING_TIME -> PERSONAL_RUNNING_TIME
                ItemField.PERSONAL_VIDEO_STANDARD -> PERSONAL_VIDEO_STANDARD
                ItemField.PERSONAL_3D -> PERSONAL_3D
                ItemField.PERSONAL_ASPECT_RATIO -> PERSONAL_ASPECT_RATIO
                ItemField.PERSONAL_HIGH_DYNAMIC_RANGE -> PERSONAL_HIGH_DYNAMIC_RANGE
                ItemField.PERSONAL_AUDIO_FORMAT -> PERSONAL_AUDIO_FORMAT
                ItemField.PERSONAL_AUDIO_CHANNELS -> PERSONAL_AUDIO_CHANNELS
                // This is the last explicit branch; any ItemField not matched above reaches the
                // else and gets UNDEFINED.
                ItemField.LENT_TO -> PERSONAL_LENT
                else -> UNDEFINED
            }
        }
    }
}
