/*
 * Describes every field a media item can carry and copies those fields from a database cursor row
 * into MediaItem objects. Each ItemField constant pairs a key and a cursor column name with a
 * label resource, the item types that carry the field and an optional reader. The companion
 * filters the constants by item type, in declaration order, or returns a fixed list of per-user
 * fields. Each reader shown looks up columnName with getColumnIndex and does nothing when it gets
 * -1. Otherwise most readers switch on item.itemType, cast the item to a concrete class and assign
 * the converted value, while a few write crew or item properties for any type. The casts assume
 * itemType matches the object's runtime class; a mismatch throws ClassCastException.
 */
package app.movies

import android.database.Cursor
import app.util.MediaUtils
import dk.alvelor.mymovies4forandroidfree.R

/**
 * Each entry describes one item field: key and columnName are the stored names, labelResId is the
 * text shown for it, itemTypes lists the media types that have the field, and handler binds its
 * value. Keys and columnNames are often equal but not always (GROUP, ROWID, SETTINGS_COUNTRY,
 * RELEASE_COUNTRY, ORIGINAL_COUNTRY), so use the one the caller needs rather than assuming they
 * match. Each itemTypes list is a mutable ArrayList held by the constant itself and seen by every
 * reader, so it must not be changed at runtime. handler reads the field from a cursor row into an
 * item.
 */
enum class ItemField(val key: String, val columnName: String, val labelResId: Int, val itemTypes: ArrayList<ItemType>, val handler: ((MediaItem, Cursor) -> Unit)?) {
    /**
     * The itemTypes list is empty, so getFieldsFor never returns this entry for any item type.
     * With an empty key, an empty columnName and a null handler, it never reads anything from a
     * cursor.
     */
    UNDEFINED("",
            "",
            R.string.empty_string,
            arrayListOf(),
            null
    ),

    // Fields that in fact do not exist:
    DUMMY_FIELD_PHYSICAL_DISCS_DISC_IDS("",
            "",
            R.string.disc_ids,
            arrayListOf(ItemType.DISC),
            null
    ),
    DUMMY_FIELD_CONNECTED_TV_SERIES_EPISODES("",
            "",
            R.string.tv_episode_mapping,
            arrayListOf(ItemType.DISC),
            null
    ),
    DUMMY_FIELD_FRONT_COVER("",
            "",
            R.string.front_cover,
            arrayListOf(ItemType.DISC),
            null
    ),
    DUMMY_FIELD_BACK_COVER("",
            "",
            R.string.back_cover,
            arrayListOf(ItemType.DISC),
            null
    ),
    DUMMY_FIELD_FRONT_COVER_AREA("",
            "",
            R.string.front_cover_area,
            arrayListOf(ItemType.DISC),
            null
    ),
    DUMMY_FIELD_BACK_COVER_AREA("",
            "",
            R.string.back_cover_area,
            arrayListOf(ItemType.DISC),
            null
    ),
    DUMMY_FIELD_FRONT_COVER_QUALITY("",
            "",
            R.string.front_cover_quality,
            arrayListOf(ItemType.DISC),
            null
    ),
    DUMMY_FIELD_BACK_COVER_QUALITY("",
            "",
            R.string.back_cover_quality,
            arrayListOf(ItemType.DISC),
            null
    ),
    /**
     * Listed for both DISC and MOVIE, so getFieldsFor returns it for either type even though it
     * has no column to read.
     */
    DUMMY_FIELD_WRITER("",
            "",
            R.string.writer_role,
            arrayListOf(ItemType.DISC, ItemType.MOVIE),
            null
    ),
    DUMMY_FIELD_DIRECTOR("",
            "",
            R.string.directorRole,
            arrayListOf(ItemType.DISC, ItemType.MOVIE),
            null
    ),
    DUMMY_FIELD_MOVIES("",
            "",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            null
    ),
    /**
     * Among the dummy entries, this one covers the widest set of item types: disc, movie, series
     * and episode items all receive it from getFieldsFor.
     */
    DUMMY_FIELD_PERSONS("",
            "",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.TV_SERIES_EPISODE),
            null
    ),
    DUMMY_FIELD_GENRES("",
            "",
            R.string.details_genres,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES),
            null
    ),
    DUMMY_FIELD_REMOTEIDS("",
            "",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE, ItemType.TV_SERIES),
            null
    ),
    /**
     * This entry also appears in personalFields, so that list holds an entry whose handler is
     * null.
     */
    DUMMY_FIELD_CATEGORIES("",
            "",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES),
            null
    ),
    /**
     * Like DUMMY_FIELD_CATEGORIES, this entry also appears in personalFields, which is not
     * filtered by item type, so callers of that list meet a null handler here too.
     */
    DUMMY_FIELD_WATCHED_EVENTS("",
            "",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES_EPISODE),
            null
    ),
    DUMMY_FIELD_REGION_CODES("",
            "",
            R.string.region_code,
            arrayListOf(ItemType.DISC),
            null
    ),
    DUMMY_FIELD_HIGH_DYNAMIC_RANGES("",
            "",
            R.string.high_dynamic_range,
            arrayListOf(ItemType.DISC),
            null
    ),
    DUMMY_FIELD_DIGITAL_COPIES("",
            "",
            R.string.digital_copy,
            arrayListOf(ItemType.DISC),
            null
    ),
    DUMMY_FIELD_AUDIO_TRACKS("",
            "",
            R.string.audio_tracks,
            arrayListOf(ItemType.DISC),
            null
    ),
    DUMMY_FIELD_SUBTITLES("",
            "",
            R.string.details_subtitles,
            arrayListOf(ItemType.DISC),
            null
    ),
    DUMMY_FIELD_STUDIOS("",
            "",
            R.string.details_studios,
            arrayListOf(ItemType.DISC),
            null
    ),
    DUMMY_FIELD_EPISODES("",
            "",
            R.string.episodes,
            arrayListOf(ItemType.DISC),
            null
    ),
    DUMMY_FIELD_PHYSICAL_DISCS("",
            "",
            R.string.details_discs,
            arrayListOf(ItemType.DISC),
            null
    ),
    DUMMY_FIELD_DISC_TYPES("",
            "",
            R.string.disc_type_title,
            arrayListOf(ItemType.DISC),
            null
    ),
    DUMMY_FIELD_SEASONS_AND_EPISODES_INFO("",
            "",
            R.string.empty_string,
            arrayListOf(ItemType.TV_SERIES),
            null
    ),
    DUMMY_FIELD_PRODUCTION_COMPANIES("",
            "",
            R.string.details_production_companies,
            arrayListOf(ItemType.MOVIE),
            null
    ),
    DUMMY_FIELD_PRODUCTION_COUNTRIES("",
            "",
            R.string.details_production_countries,
            arrayListOf(ItemType.MOVIE),
            null
    ),
    DUMMY_FIELD_SPOKEN_LANGUAGES("",
            "",
            R.string.details_spoken_languages,
            arrayListOf(ItemType.MOVIE),
            null
    ),
    DUMMY_FIELD_ALTERNATIVE_TITLES("",
            "",
            R.string.details_alternative_titles,
            arrayListOf(ItemType.MOVIE),
            null
    ),
    DUMMY_FIELD_TAGS("",
            "",
            R.string.empty_string,
            arrayListOf(ItemType.TITLE_LIST),
            null
    ),
    DUMMY_FIELD_ENGLISH_TAGS("",
            "",
            R.string.empty_string,
            arrayListOf(ItemType.TITLE_LIST),
            null
    ),

    /**
     * Unlike every other entry with a real column, this one has a null handler, so loading through
     * handler never sets it. Its itemTypes list names all six item types used in this enum.
     */
    ID_ON_SERVER(
            "id_on_server",
            "id_on_server",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.TV_SERIES_EPISODE, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            null
    ),
    /**
     * This list names all six item types, so each type's getFieldsFor result includes it; that
     * holds equally for TITLE, SORT_TITLE, DESCRIPTION, ROWID, PERSONAL_DATA_CHANGED,
     * PERSONAL_ADDED_DATE and DATA_CHANGED.
     */
    COMPLETENESS(
            "completeness",
            "completeness",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.TV_SERIES_EPISODE, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            CompletenessBinder
    ),
    TITLE(
            "title",
            "title",
            R.string.title,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.TV_SERIES_EPISODE, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            TitleBinder
    ),
    /**
     * Shares the label R.string.title with TITLE, so the label alone cannot tell the two apart.
     * Only TITLE_LIST carries this entry, and EnglishTitleBinder casts the item to TitleListItem
     * without checking its type.
     */
    ENGLISH_TITLE(
            "en_title",
            "en_title",
            R.string.title,
            arrayListOf(ItemType.TITLE_LIST),
            EnglishTitleBinder
    ),
    SORT_TITLE(
            "sort_title",
            "sort_title",
            R.string.sort_title,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.TV_SERIES_EPISODE, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            SortTitleBinder
    ),
    /**
     * Shares R.string.sort_title with SORT_TITLE, in the same way that ENGLISH_DESCRIPTION shares
     * R.string.details_description with DESCRIPTION.
     */
    ENGLISH_SORT_TITLE(
            "en_sort_title",
            "en_sort_title",
            R.string.sort_title,
            arrayListOf(ItemType.TITLE_LIST),
            EnglishSortTitleBinder
    ),
    DESCRIPTION(
            "description",
            "description",
            R.string.details_description,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.TV_SERIES_EPISODE, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            DescriptionBinder
    ),
    ENGLISH_DESCRIPTION(
            "en_description",
            "en_description",
            R.string.details_description,
            arrayListOf(ItemType.TITLE_LIST),
            EnglishDescriptionBinder
    ),
    DESCRIPTION_SOURCE(
            "description_source",
            "description_source",
            R.string.details_description_source,
            arrayListOf(ItemType.MOVIE, ItemType.MOVIE_COLLECTION),
            DescriptionSourceBinder
    ),
    /**
     * The shared-data rating uses the bare column name rating, while PERSONAL_RATING below uses
     * _rating. Most per-user columns in personalFields carry the same leading underscore.
     */
    RATING(
            "rating",
            "rating",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.TV_SERIES_EPISODE),
            RatingBinder
    ),
    /**
     * Unlike RATING, this list includes MOVIE_COLLECTION, so collections get the personal rating
     * but not the shared one.
     */
    PERSONAL_RATING(
            "_rating",
            "_rating",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.TV_SERIES_EPISODE, ItemType.MOVIE_COLLECTION),
            PersonalRatingBinder
    ),
    ROWID(
            "rowid",
            "_rowid",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.TV_SERIES_EPISODE, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            RowIdBinder
    ),
    /**
     * ACTORS_COUNT and ACTUALLY_LOADED_ACTORS cover the same four types and leave out
     * MOVIE_COLLECTION and TITLE_LIST.
     */
    ACTORS_COUNT(
            "actors_count",
            "actors_count",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.TV_SERIES_EPISODE),
            ActorsCountBinder
    ),
    ACTUALLY_LOADED_ACTORS(
            "actually_loaded_actors",
            "actually_loaded_actors",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.TV_SERIES_EPISODE),
            ActuallyLoadedActorsBinder
    ),
    PERSONAL_DATA_CHANGED(
            "_data_changed",
            "_data_changed",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.TV_SERIES_EPISODE, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            PersonalDataChangedBinder
    ),
    /**
     * Listed only for DISC and TV_SERIES_EPISODE, so getFieldsFor(ItemType.MOVIE) and
     * getFieldsFor(ItemType.TV_SERIES) do not return it.
     */
    IMDB(
            "imdb_id",
            "imdb_id",
            R.string.details_imdb_id,
            arrayListOf(ItemType.DISC, ItemType.TV_SERIES_EPISODE),
            ImdbIdBinder
    ),
    /**
     * Its reader, PersonalOnlineBinder, writes item.watched and checks no item type, so the column
     * is applied to whatever item it is called with.
     */
    PERSONAL_ONLINE(
            "_online",
            "_online",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.TV_SERIES_EPISODE),
            PersonalOnlineBinder
    ),
    PERSONAL_ADDED_DATE(
            "_added_date",
            "_added_date",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.TV_SERIES_EPISODE, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            PersonalAddedDateBinder
    ),
    DATA_CHANGED(
            "data_changed",
            "data_changed",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.TV_SERIES_EPISODE, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            DataChangedBinder
    ),
    /**
     * CheckedBinder maps this column to item.owned; the column is true only when it holds exactly
     * 1.
     */
    CHECKED(
            "_checked",
            "_checked",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            CheckedBinder
    ),
    GROUP(
            "_group_id",
            "group_name",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            GroupBinder
    ),
    COLLECTION_NUMBER(
            "_collection_num",
            "_collection_num",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            CollectionNumberBinder
    ),
    PERSONAL_TAGS(
            "_tags",
            "_tags",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            PersonalTagsBinder
    ),
    NOTES(
            "_notes",
            "_notes",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            NotesBinder
    ),
    INVISIBLE_TO_FRIENDS(
            "_invisible_to_friends",
            "_invisible_to_friends",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            InvisibleToFriendsBinder
    ),
    EXCLUDE_FROM_ONLINE_COLLECTION(
            "_exclude_online_collection",
            "_exclude_online_collection",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            ExcludeFromOnlineCollectionBinder
    ),
    /**
     * Listed for DISC only, yet PersonalCountBinder writes item.crew.personalCount for any item it
     * receives. A null column is stored as -1 rather than read as an int.
     */
    PERSONAL_COUNT_AS(
            "_count_as",
            "_count_as",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            PersonalCountBinder
    ),
    /**
     * PersonalRunningTimeBinder reads this column with getInt and stores the result for any item
     * type, with no null check.
     */
    PERSONAL_RUNNING_TIME(
            "_running_time",
            "_running_time",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE),
            PersonalRunningTimeBinder
    ),
    /**
     * This uses VideoStandardBinder, while VIDEO_STANDARD uses DiscVideoStandardBinder. The two
     * entries are bound by different objects.
     */
    PERSONAL_VIDEO_STANDARD(
            "_video_standard",
            "_video_standard",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE),
            VideoStandardBinder
    ),
    /**
     * Kept apart from IS_3D: this per-user flag is listed for MOVIE only, while IS_3D is listed
     * for DISC only and is written only to Disc2 items.
     */
    PERSONAL_3D(
            "_is3D",
            "_is3D",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE),
            Personal3dBinder
    ),
    PERSONAL_ASPECT_RATIO(
            "_aspect_ratio",
            "_aspect_ratio",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE),
            PersonalAspectRatioBinder
    ),
    PERSONAL_HIGH_DYNAMIC_RANGE(
            "_high_dynamic_range",
            "_high_dynamic_range",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE),
            PersonalHighDynamicRangeBinder
    ),
    PERSONAL_AUDIO_FORMAT(
            "_audio_format",
            "_audio_format",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE),
            PersonalAudioFormatBinder
    ),
    PERSONAL_AUDIO_CHANNELS(
            "_audio_channels",
            "_audio_channels",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE),
            PersonalAudioChannelsBinder
    ),
    /**
     * PERSONAL_SORT_TITLE and PERSONAL_TITLE leave out TV_SERIES_EPISODE, unlike SORT_TITLE and
     * TITLE, which cover all six types.
     */
    PERSONAL_SORT_TITLE(
            "_sort_title",
            "_sort_title",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            PersonalSortTitleBinder
    ),
    PERSONAL_TITLE(
            "_title",
            "_title",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            PersonalTitleBinder
    ),
    IS_PERSONAL(
            "_personal",
            "_personal",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            IsPersonalBinder
    ),
    /**
     * RUNNING_TIME covers disc, movie and series items. PERSONAL_RUNNING_TIME covers only movies,
     * and COUNTRY_RUNNING_TIME and DISC_RUNNING_TIME cover only series.
     */
    RUNNING_TIME(
            "running_time",
            "running_time",
            R.string.details_running_time,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES),
            RunningTimeBinder
    ),
    CONDITION(
            "_condition",
            "_condition",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE),
            ConditionBinder
    ),
    LOCATION(
            "_location",
            "_location",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE),
            LocationBinder
    ),
    LENT_TO(
            "_lent_to",
            "_lent_to",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE),
            LentToBinder
    ),
    LENT_DUE(
            "_lent_due",
            "_lent_due",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE),
            LentDueBinder
    ),
    /**
     * PURCHASE_DATE, LENT_DUE and PERSONAL_ADDED_DATE are read as epoch-millisecond longs. Their
     * readers store null both for a SQL NULL and for a value that
     * MediaUtils.instance.isValidTimeMillis rejects.
     */
    PURCHASE_DATE(
            "_purchase_date",
            "_purchase_date",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE),
            PurchaseDateBinder
    ),
    PURCHASE_PRICE(
            "_purchase_price",
            "_purchase_price",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE),
            PurchasePriceBinder
    ),
    PURCHASE_CURRENCY(
            "_purchase_curr",
            "_purchase_curr",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE),
            PurchaseCurrencyBinder
    ),
    PURCHASE_PLACE(
            "_purchase_place",
            "_purchase_place",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE),
            PurchasePlaceBinder
    ),
    VALUE_DATE(
            "_value_date",
            "_value_date",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE),
            ValueDateBinder
    ),
    VALUE_PRICE(
            "_value_price",
            "_value_price",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE),
            ValuePriceBinder
    ),
    VALUE_CURRENCY(
            "_value_curr",
            "_value_curr",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE),
            ValueCurrencyBinder
    ),
    PRODUCTION_YEAR(
            "production_year",
            "production_year",
            R.string.details_production_year,
            arrayListOf(ItemType.DISC, ItemType.MOVIE),
            ProductionYearBinder
    ),
    IS_PERSONS_COMPLETE(
            "is_persons_complete",
            "is_persons_complete",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE),
            IsPersonsCompleteBinder
    ),
    SETTINGS_COUNTRY(
            "country_country_id",
            "country_name",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE, ItemType.TV_SERIES, ItemType.TV_SERIES_EPISODE, ItemType.MOVIE_COLLECTION),
            CountryBinder
    ),
    SETTINGS_LANGUAGE(
            "language",
            "language",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE, ItemType.TV_SERIES, ItemType.TV_SERIES_EPISODE, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            LanguageBinder
    ),
    /**
     * This entry and PERSONAL_DISC_CONNECTED are both listed for MOVIE and TV_SERIES only.
     * PersonalDiscConnectedBinder writes crew.personalDiscConnected for exactly those two types.
     */
    ONLY_DISC_CONNECTED(
            "_only_on_disc_item",
            "_only_on_disc_item",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE, ItemType.TV_SERIES),
            OnlyDiscConnectedBinder
    ),
    PERSONAL_TYPE(
            "_type",
            "_type",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE, ItemType.TV_SERIES),
            PersonalTypeBinder
    ),
    COUNTRY_DATA_CHANGED(
            "country_data_changed",
            "country_data_changed",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE, ItemType.TV_SERIES, ItemType.TV_SERIES_EPISODE, ItemType.MOVIE_COLLECTION),
            CountryDataChangedBinder
    ),
    COUNTRY_NEUTRAL_DATA_CHANGED(
            "country_data_changed_neutral",
            "country_data_changed_neutral",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE, ItemType.TV_SERIES, ItemType.MOVIE_COLLECTION),
            CountryNeutralDataChangedBinder
    ),
    COUNTRY_PARENTAL_RATING(
            "country_parental_rating",
            "country_parental_rating",
            R.string.details_parental_rating,
            arrayListOf(ItemType.MOVIE, ItemType.TV_SERIES),
            CountryParentalRatingBinder
    ),
    LANGUAGE_DATA_CHANGED(
            "language_data_changed",
            "language_data_changed",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE, ItemType.TV_SERIES, ItemType.TV_SERIES_EPISODE, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            LanguageDataChangedBinder
    ),
    LANGUAGE_ENGLISH_DATA_CHANGED(
            "language_data_changed_en",
            "language_data_changed_en",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE, ItemType.TV_SERIES, ItemType.TV_SERIES_EPISODE, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            LanguageEnglishDataChangedBinder
    ),
    ENGLISH_FIELDS(
            "en_fields",
            "en_fields",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE, ItemType.TV_SERIES, ItemType.TV_SERIES_EPISODE, ItemType.MOVIE_COLLECTION, ItemType.TITLE_LIST),
            EnglishFieldsBinder
    ),
    NEUTRAL_FIELDS(
            "neutral_fields",
            "neutral_fields",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE, ItemType.TV_SERIES),
            NeutralFieldsBinder
    ),
    STATUS(
            "status",
            "status",
            R.string.status,
            arrayListOf(ItemType.MOVIE, ItemType.TV_SERIES),
            StatusBinder
    ),
    /**
     * PosterHashBinder also writes TITLE_LIST items, but this list leaves TITLE_LIST out, so
     * getFieldsFor(ItemType.TITLE_LIST) does not return this entry.
     */
    POSTER_HASH(
            "_posterHash",
            "_posterHash",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE, ItemType.TV_SERIES, ItemType.MOVIE_COLLECTION),
            PosterHashBinder
    ),
    PERSONAL_DISC_CONNECTED(
            "_disc_connected",
            "_disc_connected",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE, ItemType.TV_SERIES),
            PersonalDiscConnectedBinder
    ),
    ORIGINAL_TITLE(
            "original_title",
            "original_title",
            R.string.original_title,
            arrayListOf(ItemType.MOVIE, ItemType.MOVIE_COLLECTION),
            OriginalTitleBinder
    ),
    ADULT(
            "adult",
            "adult",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE, ItemType.MOVIE_COLLECTION),
            AdultFlagBinder
    ),
    COUNTRY_WEBSITE(
            "country_website",
            "country_website",
            R.string.details_website,
            arrayListOf(ItemType.MOVIE, ItemType.MOVIE_COLLECTION),
            CountryWebsiteBinder
    ),
    ORIGINAL_FIRST_AIRED(
            "first_aired",
            "first_aired",
            R.string.original_first_aired,
            arrayListOf(ItemType.TV_SERIES, ItemType.TV_SERIES_EPISODE),
            OriginalFirstAiredBinder
    ),
    COUNTRY_FIRST_AIRED(
            "country_first_aired",
            "country_first_aired",
            R.string.first_aired,
            arrayListOf(ItemType.TV_SERIES, ItemType.TV_SERIES_EPISODE),
            CountryFirstAiredBinder
    ),
    /**
     * Shares the key country_id with ORIGINAL_COUNTRY, so a lookup by key that stops at the first
     * match finds this entry, the earlier one in declaration order. The two differ in columnName
     * and in item type: DISC here, TV_SERIES there.
     */
    RELEASE_COUNTRY(
            "country_id",
            "release_country_name",
            R.string.release_country,
            arrayListOf(ItemType.DISC),
            ReleaseCountryBinder
    ),
    CONNECTED_SERIE_ITEM_ID(
            "serie_item_id_on_server",
            "serie_item_id_on_server",
            R.string.tv_series_mapping,
            arrayListOf(ItemType.DISC, ItemType.TV_SERIES_EPISODE),
            ConnectedSerieItemIdBinder
    ),
    CONNECTED_MOVIE_ITEM_ID(
            "movie_item_id_on_server",
            "movie_item_id_on_server",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            ConnectedMovieItemIdBinder
    ),
    IS_3D(
            "is3D",
            "is3D",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            Is3dBinder
    ),
    IS_BOX_SET(
            "is_box_set",
            "is_box_set",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            IsBoxSetBinder
    ),
    IS_BOX_SET_ON_SERVER(
            "is_box_set_on_server",
            "is_box_set_on_server",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            BoxSetOnServerBinder
    ),
    IS_BOX_SET_PARENT_IN_COLLECTION(
            "is_box_set_parent_in_collection",
            "is_box_set_parent_in_collection",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            BoxSetParentInCollectionBinder
    ),
    COVERS_CHANGED(
            "covers_changed",
            "covers_changed",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            CoversChangedBinder
    ),
    COVERS_LOCKED(
            "covers_locked",
            "covers_locked",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            CoversLockedBinder
    ),
    DATA_LOCKED(
            "data_locked",
            "data_locked",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            DataLockedBinder
    ),
    BARCODE(
            "barcode",
            "barcode",
            R.string.details_barcode,
            arrayListOf(ItemType.DISC),
            BarcodeBinder
    ),
    ASPECT_RATIO(
            "aspect_ratio",
            "aspect_ratio",
            R.string.details_aspect_ratio,
            arrayListOf(ItemType.DISC),
            AspectRatioBinder
    ),
    /**
     * Shares the label R.string.format with COUNT_AS. Its reader is DiscVideoStandardBinder, not
     * the VideoStandardBinder used by PERSONAL_VIDEO_STANDARD.
     */
    VIDEO_STANDARD(
            "video_standard",
            "video_standard",
            R.string.format,
            arrayListOf(ItemType.DISC),
            DiscVideoStandardBinder
    ),
    RELEASE_DATE(
            "release_date",
            "release_date",
            R.string.details_release_date,
            arrayListOf(ItemType.DISC),
            ReleaseDateBinder
    ),
    COVER_TYPE(
            "cover_type",
            "cover_type",
            R.string.cover_type,
            arrayListOf(ItemType.DISC),
            CoverTypeBinder
    ),
    MEDIA_TYPE(
            "media_type",
            "media_type",
            R.string.media_type,
            arrayListOf(ItemType.DISC),
            MediaTypeBinder
    ),
    /**
     * Carries the same R.string.format label as VIDEO_STANDARD, so a field picker that shows only
     * labels displays two identical names for DISC.
     */
    COUNT_AS(
            "count_as",
            "count_as",
            R.string.format,
            arrayListOf(ItemType.DISC),
            CountAsBinder
    ),
    EXTRA_FEATURES(
            "extra_features",
            "extra_features",
            R.string.extra_materials,
            arrayListOf(ItemType.DISC),
            ExtraFeaturesBinder
    ),
    /**
     * The four MAX_COVER_ entries are written only when the item's type is DISC, each as an int on
     * Disc2.cover; other types leave the cover untouched.
     */
    MAX_COVER_WIDTH_FRONT(
            "max_cover_width_front",
            "max_cover_width_front",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            MaxCoverWidthFrontBinder
    ),
    MAX_COVER_HEIGHT_FRONT(
            "max_cover_height_front",
            "max_cover_height_front",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            MaxCoverHeightFrontBinder
    ),
    MAX_COVER_WIDTH_BACK(
            "max_cover_width_back",
            "max_cover_width_back",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            MaxCoverWidthBackBinder
    ),
    MAX_COVER_HEIGHT_BACK(
            "max_cover_height_back",
            "max_cover_height_back",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            MaxCoverHeightBackBinder
    ),
    IS_NO_EXTRA(
            "is_no_extra",
            "is_no_extra",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            IsNoExtraBinder
    ),
    PARENT_ID_ON_SERVER(
            "parent_id_on_server",
            "parent_id_on_server",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            ParentIdOnServerBinder
    ),
    LOCAL_ID(
            "local_id",
            "local_id",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            LocalIdBinder
    ),
    IS_LOCAL(
            "is_local",
            "is_local",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            IsLocalBinder
    ),
    CREATOR_ID(
            "creator_id",
            "creator_id",
            R.string.empty_string,
            arrayListOf(ItemType.TITLE_LIST),
            CreatorIdBinder
    ),
    IS_OWN_CREATION(
            "own_creation",
            "own_creation",
            R.string.empty_string,
            arrayListOf(ItemType.TITLE_LIST),
            IsOwnCreationBinder
    ),
    IS_MULTILINGUISTIC(
            "is_multilinguistic",
            "is_multilinguistic",
            R.string.empty_string,
            arrayListOf(ItemType.TITLE_LIST),
            IsMultilinguisticBinder
    ),
    IS_RANKED(
            "is_ranked",
            "is_ranked",
            R.string.empty_string,
            arrayListOf(ItemType.TITLE_LIST),
            IsRankedBinder
    ),
    INITIAL_BACKDROP_ID(
            "initial_backdrop_id",
            "initial_backdrop_id",
            R.string.empty_string,
            arrayListOf(ItemType.TITLE_LIST),
            InitialBackdropIdBinder
    ),
    LIKES(
            "likes_count",
            "likes_count",
            R.string.empty_string,
            arrayListOf(ItemType.TITLE_LIST),
            LikesBinder
    ),
    PARENTAL_RATING(
            "parental_rating",
            "parental_rating",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            ParentalRatingBinder
    ),
    /**
     * Bound by DiscParentalDescriptionBinder, while COUNTRY_PARENTAL_DESCRIPTION uses
     * ParentalDescriptionBinder; the two entries are read by different objects.
     */
    PARENTAL_DESCRIPTION(
            "parental_description",
            "parental_description",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            DiscParentalDescriptionBinder
    ),
    SERIE_PARENTAL_RATING(
            "serie_parental_rating",
            "serie_parental_rating",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            SerieParentalRatingBinder
    ),
    ADULT_PARENTAL_RATING(
            "adult_parental_rating",
            "adult_parental_rating",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            AdultParentalRatingBinder
    ),
    MASTERED_IN_4K(
            "mastered_in_4K",
            "mastered_in_4K",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            Mastered4kBinder
    ),
    IS_SLIP_COVER(
            "slip_cover",
            "slip_cover",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            SlipCoverBinder
    ),
    IS_NO_IMDB_ID(
            "is_no_imdb_id",
            "is_no_imdb_id",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            NoImdbIdBinder
    ),
    EDITION(
            "edition",
            "edition",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            EditionBinder
    ),
    IS_WORK_AS_TV_SERIES(
            "work_as_tvseries",
            "work_as_tvseries",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            WorkAsTvSeriesBinder
    ),
    IS_NO_SUBTITLES(
            "is_no_subtitles",
            "is_no_subtitles",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            NoSubtitlesBinder
    ),
    IS_PERSONS_INHERITED(
            "is_persons_inherited",
            "is_persons_inherited",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            PersonsInheritedBinder
    ),
    IS_DATA_PERSONALIZED(
            "is_data_personalized",
            "is_data_personalized",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            DataPersonalizedBinder
    ),
    IS_COVERS_PERSONALIZED(
            "is_covers_personalized",
            "is_covers_personalized",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            CoversPersonalizedBinder
    ),
    EXCLUDE_FROM_MOBILE_SOFTWARE(
            "_exclude_mobile_software",
            "_exclude_mobile_software",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE),
            ExcludeFromMobileSoftwareBinder
    ),
    TITLE_LOCATIONS(
            "_title_locations",
            "_title_locations",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.TV_SERIES_EPISODE),
            TitleLocationsBinder
    ),
    DUNE_PATHS(
            "_dune_paths",
            "_dune_paths",
            R.string.empty_string,
            arrayListOf(ItemType.DISC, ItemType.MOVIE, ItemType.TV_SERIES_EPISODE),
            DunePathsBinder
    ),
    XBMC_PATHS(
            "_xbmc_paths",
            "_xbmc_paths",
            R.string.empty_string,
            arrayListOf(ItemType.DISC),
            XbmcPathsBinder
    ),
    TAGLINE(
            "tagline",
            "tagline",
            R.string.details_tagline,
            arrayListOf(ItemType.MOVIE),
            TaglineBinder
    ),
    BUDGET(
            "budget",
            "budget",
            R.string.details_budget,
            arrayListOf(ItemType.MOVIE),
            BudgetBinder
    ),
    REVENUE(
            "revenue",
            "revenue",
            R.string.details_revenue,
            arrayListOf(ItemType.MOVIE),
            RevenueBinder
    ),
    /**
     * Shares R.string.details_release_date with RELEASE_DATE, but this entry is listed for MOVIE
     * and RELEASE_DATE for DISC, so getFieldsFor never returns both for one type.
     */
    COUNTRY_RELEASE_DATE(
            "country_release_date",
            "country_release_date",
            R.string.details_release_date,
            arrayListOf(ItemType.MOVIE),
            CountryReleaseDateBinder
    ),
    YOUTUBE_TRAILER(
            "youtube_trailer_id",
            "youtube_trailer_id",
            R.string.youtube_trailer_id,
            arrayListOf(ItemType.MOVIE),
            YoutubeTrailerBinder
    ),
    COUNTRY_PARENTAL_DESCRIPTION(
            "country_parental_description",
            "country_parental_description",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE),
            ParentalDescriptionBinder
    ),
    PERSONAL_PATH(
            "_path",
            "_path",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE),
            PersonalPathBinder
    ),
    PERSONAL_PATH_TYPE(
            "_path_type",
            "_path_type",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE),
            PersonalPathTypeBinder
    ),
    LOCAL_TRAILER(
            "_local_trailer",
            "_local_trailer",
            R.string.empty_string,
            arrayListOf(ItemType.MOVIE),
            LocalTrailerBinder
    ),
    /**
     * Uses the same key, country_id, as RELEASE_COUNTRY; only columnName original_country_name and
     * the TV_SERIES item type set it apart.
     */
    ORIGINAL_COUNTRY(
            "country_id",
            "original_country_name",
            R.string.original_country,
            arrayListOf(ItemType.TV_SERIES),
            OriginalCountryBinder
    ),
    ORIGINAL_AIR_TIME(
            "air_time",
            "air_time",
            R.string.empty_string,
            arrayListOf(ItemType.TV_SERIES),
            OriginalAirTimeBinder
    ),
    ORIGINAL_NETWORK(
            "network",
            "network",
            R.string.original_network,
            arrayListOf(ItemType.TV_SERIES),
            OriginalNetworkBinder
    ),
    DISC_RUNNING_TIME(
            "disc_running_time",
            "disc_running_time",
            R.string.empty_string,
            arrayListOf(ItemType.TV_SERIES),
            DiscRunningTimeBinder
    ),
    COUNTRY_NETWORK(
            "country_network",
            "country_network",
            R.string.network,
            arrayListOf(ItemType.TV_SERIES),
            CountryNetworkBinder
    ),
    COUNTRY_STATUS(
            "country_status",
            "country_status",
            R.string.status,
            arrayListOf(ItemType.TV_SERIES),
            CountryStatusBinder
    ),
    COUNTRY_RUNNING_TIME(
            "country_running_time",
            "country_running_time",
            R.string.details_running_time,
            arrayListOf(ItemType.TV_SERIES),
            CountryRunningTimeBinder
    ),
    COUNTRY_AIR_TIME(
            "country_air_time",
            "country_air_time",
            R.string.air_time,
            arrayListOf(ItemType.TV_SERIES),
            CountryAirTimeBinder
    ),
    COUNTRY_AIR_DAY(
            "country_air_day",
            "country_air_day",
            R.string.air_day,
            arrayListOf(ItemType.TV_SERIES),
            CountryAirDayBinder
    ),
    /**
     * The LAST_EPISODE_ entries below are listed for TV_SERIES only. The readers shown for them
     * write only when itemType is TV_SERIES.
     */
    LAST_EPISODE_ADDED(
            "_last_episode_added",
            "_last_episode_added",
            R.string.empty_string,
            arrayListOf(ItemType.TV_SERIES),
            LastEpisodeAddedBinder
    ),
    LAST_EPISODE_PERSONAL_DATA_CHANGED(
            "_last_episode_personal_data_changed",
            "_last_episode_personal_data_changed",
            R.string.empty_string,
            arrayListOf(ItemType.TV_SERIES),
            LastEpisodePersonalDataChangedBinder
    ),
    LAST_EPISODE_DATA_CHANGED(
            "last_episode_data_changed",
            "last_episode_data_changed",
            R.string.empty_string,
            arrayListOf(ItemType.TV_SERIES),
            LastEpisodeDataChangedBinder
    ),
    LAST_EPISODE_COUNTRY_DATA_CHANGED(
            "last_episode_country_data_changed",
            "last_episode_country_data_changed",
            R.string.empty_string,
            arrayListOf(ItemType.TV_SERIES),
            LastEpisodeCountryDataChangedBinder
    ),
    LAST_EPISODE_NEUTRAL_COUNTRY_DATA_CHANGED(
            "last_episode_country_data_changed_neutral",
            "last_episode_country_data_changed_neutral",
            R.string.empty_string,
            arrayListOf(ItemType.TV_SERIES),
            LastEpisodeNeutralCountryDataChangedBinder
    ),
    LAST_EPISODE_LANGUAGE_DATA_CHANGED(
            "last_episode_language_data_changed",
            "last_episode_language_data_changed",
            R.string.empty_string,
            arrayListOf(ItemType.TV_SERIES),
            LastEpisodeLanguageDataChangedBinder
    ),
    /**
     * Bound by LastEpisodeLanguageBinder, whose name, unlike its neighbours' binder names, does
     * not repeat the field's full name; search for that name when changing this entry.
     */
    LAST_EPISODE_LANGUAGE_ENGLISH_DATA_CHANGED(
            "last_episode_language_data_changed_en",
            "last_episode_language_data_changed_en",
            R.string.empty_string,
            arrayListOf(ItemType.TV_SERIES),
            LastEpisodeLanguageBinder
    ),
    PRODUCTION_CODE(
            "production_code",
            "production_code",
            R.string.empty_string,
            arrayListOf(ItemType.TV_SERIES_EPISODE),
            ProductionCodeBinder
    ),
    /**
     * Key and column are spelled absolut_number. getColumnIndex matches names exactly, so renaming
     * either here breaks the cursor lookup unless the stored column changes too.
     */
    ABSOLUTE_NUMBER(
            "absolut_number",
            "absolut_number",
            R.string.empty_string,
            arrayListOf(ItemType.TV_SERIES_EPISODE),
            AbsoluteNumberBinder
    ),
    DVD_DISC_ID(
            "dvddisc_id",
            "dvddisc_id",
            R.string.empty_string,
            arrayListOf(ItemType.TV_SERIES_EPISODE),
            DvdDiscIdBinder
    ),
    DVD_SEASON(
            "dvdseason",
            "dvdseason",
            R.string.empty_string,
            arrayListOf(ItemType.TV_SERIES_EPISODE),
            DvdSeasonBinder
    ),
    DVD_EPISODE_NUMBER(
            "dvdepisode_number",
            "dvdepisode_number",
            R.string.empty_string,
            arrayListOf(ItemType.TV_SERIES_EPISODE),
            DvdEpisodeNumberBinder
    ),
    DVD_CHAPTER(
            "dvdchapter",
            "dvdchapter",
            R.string.empty_string,
            arrayListOf(ItemType.TV_SERIES_EPISODE),
            DvdChapterBinder
    ),
    IS_IN_COLLECTION(
            "_is_in_collection",
            "_is_in_collection",
            R.string.empty_string,
            arrayListOf(ItemType.TV_SERIES_EPISODE),
            IsInCollectionBinder
    ),
    IS_DATA_LOADED(
            "data_loaded",
            "data_loaded",
            R.string.empty_string,
            arrayListOf(ItemType.TV_SERIES_EPISODE),
            IsDataLoadedBinder
    ),
    SEASON_NUMBER(
            "season_number",
            "season_number",
            R.string.season_number,
            arrayListOf(ItemType.TV_SERIES_EPISODE),
            SeasonNumberBinder
    ),
    EPISODE_NUMBER(
            "episode_number",
            "episode_number",
            R.string.episode_number,
            arrayListOf(ItemType.TV_SERIES_EPISODE),
            EpisodeNumberBinder
    ),
    FIRST_AIRED_COUNTRY(
            "first_aired_country",
            "first_aired_country",
            R.string.empty_string,
            arrayListOf(ItemType.TV_SERIES_EPISODE),
            FirstAiredCountryBinder
    ),
    SERIE_ITEM_ID(
            "serie_item_id",
            "serie_item_id",
            R.string.empty_string,
            arrayListOf(ItemType.TV_SERIES_EPISODE),
            SerieItemIdBinder
    ),
    IS_COVER_LOADED(
            "cover_loaded",
            "cover_loaded",
            R.string.empty_string,
            arrayListOf(ItemType.TV_SERIES_EPISODE),
            CoverLoadedBinder
    ),
    IS_IN_DATABASE(
            "_is_in_database",
            "_is_in_database",
            R.string.empty_string,
            arrayListOf(ItemType.TV_SERIES_EPISODE),
            IsInDatabaseBinder
    ),
    /**
     * The semicolon after this last constant is required because the enum goes on to declare a
     * companion object.
     */
    IMAGE_HASH(
            "_imageHash",
            "_imageHash",
            R.string.empty_string,
            arrayListOf(ItemType.TV_SERIES_EPISODE),
            ImageHashBinder
    );




    /**
     * The helpers build fresh lists from values() each time they run and keep no cache, so callers
     * may change what they get back without affecting later calls.
     */
    companion object {
        /**
         * Returns every constant whose itemTypes contains itemType, in declaration order,
         * including the dummy entries whose handler is null. For example,
         * getFieldsFor(ItemType.TITLE_LIST) begins DUMMY_FIELD_MOVIES, DUMMY_FIELD_TAGS,
         * DUMMY_FIELD_ENGLISH_TAGS, ID_ON_SERVER, COMPLETENESS, TITLE, ENGLISH_TITLE. UNDEFINED is
         * never returned.
         */
        fun getFieldsFor(itemType: ItemType): ArrayList<ItemField> {
            // values() returns a new array in declaration order on each call, and that order sets
            // the order of the result.
            val allFields: Array<ItemField> = values()
            val fieldsForMediaType = ArrayList<ItemField>()
            for (loopField in allFields) {
                // A membership test on each constant's small list; since every constant is
                // checked, the cost grows with the number of constants.
                if (loopField.itemTypes.contains(itemType)) {
                    fieldsForMediaType.add(loopField)
                }
            }
            // Wraps the result in a second ArrayList, so the caller receives a list no other code
            // holds.
            return ArrayList(fieldsForMediaType)
        }

        /**
         * Returns the same result as getFieldsFor for the same itemType.
         */
        fun fieldsForMediaType(itemType: ItemType): ArrayList<ItemField> = getFieldsFor(itemType)

        /**
         * Every field; each item type's load and save pick the ones its itemTypes list names.
         */
        fun defaultFields(): ArrayList<ItemField> = ArrayList(values().asList())

        /**
         * A getter, so each read builds a new list. The list is not filtered by item type: it
         * mixes DISC-only entries such as PERSONAL_COUNT_AS, MOVIE-only entries such as
         * PERSONAL_RUNNING_TIME, and the handler-less DUMMY_FIELD_CATEGORIES and
         * DUMMY_FIELD_WATCHED_EVENTS. Callers should check itemTypes and handler before use.
         */
        val personalFields: ArrayList<ItemField>
            get() {
                // The entries come back in this fixed written order, not in declaration order, so
                // code that walks this list sees them grouped as listed here.
                return arrayListOf(
                        COLLECTION_NUMBER,
                        GROUP,
                        PERSONAL_ADDED_DATE,
                        PERSONAL_RATING,
                        LOCATION,
                        NOTES,
                        EXCLUDE_FROM_ONLINE_COLLECTION,
                        INVISIBLE_TO_FRIENDS,

                        PURCHASE_DATE,
                        PURCHASE_PRICE,
                        PURCHASE_CURRENCY,
                        PURCHASE_PLACE,
                        VALUE_DATE,
                        VALUE_PRICE,
                        VALUE_CURRENCY,
                        CONDITION,

                        PERSONAL_TITLE,
                        PERSONAL_SORT_TITLE,
                        LENT_TO,
                        LENT_DUE,
                        PERSONAL_TAGS,
                        DUMMY_FIELD_CATEGORIES,
                        ONLY_DISC_CONNECTED,
                        PERSONAL_COUNT_AS,

                        PERSONAL_TYPE,
                        PERSONAL_RUNNING_TIME,
                        PERSONAL_VIDEO_STANDARD,
                        PERSONAL_3D,
                        PERSONAL_ASPECT_RATIO,
                        PERSONAL_HIGH_DYNAMIC_RANGE,
                        PERSONAL_AUDIO_FORMAT,
                        PERSONAL_AUDIO_CHANNELS,
                        PERSONAL_DATA_CHANGED,
                        DUMMY_FIELD_WATCHED_EVENTS
                )
            }
    }
}

// Readers that set item fields from a cursor row; the enum entries above refer to them.


internal object DvdDiscIdBinder : (MediaItem, Cursor) -> Unit {
    /**
     * Writes dvdDiscId only for TV_SERIES_EPISODE. The other five named types are matched with
     * empty branches, so they pass through unchanged.
     */
    override fun invoke(item: MediaItem, cursor: Cursor) {
        // Inside with, columnName refers to the DVD_DISC_ID constant's own column name,
        // dvddisc_id.
        with(ItemField.DVD_DISC_ID) {
            val index = cursor.getColumnIndex(columnName)
            // getColumnIndex returns -1 when the cursor has no such column; the item's existing
            // value is then kept, so a narrower projection does not clear fields.
            if (index != -1) {
                // The inner with(item) rebinds this to the item, so the cast below applies to the
                // item and not to the enum constant.
                with(item) { when(itemType) {
                    ItemType.TV_SERIES -> {}
                    ItemType.TV_SERIES_EPISODE -> (this as TvSeriesEpisode).dvdDiscId = cursor.getString(index)
                    ItemType.MOVIE -> {}
                    ItemType.MOVIE_COLLECTION -> {}
                    ItemType.TITLE_LIST -> {}
                    ItemType.DISC -> {}
                    else -> TODO("Not implemented for $itemType")
                }
                }
            }
        }
    }
}

/**
 * Writes item.crew.personalCount without looking at item type.
 */
internal object PersonalCountBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        with(ItemField.PERSONAL_COUNT_AS) {
            val index = cursor.getColumnIndex(columnName)
            if (index != -1) {
                // Tested with isNull before reading, so a NULL column becomes -1 and a stored
                // value is copied as an int.
                if (cursor.isNull(index))
                    item.crew.personalCount = -1
                else
                    item.crew.personalCount = cursor.getInt(index)
            }
        }
    }
}

/**
 * Picks the target property by runtime class, using is checks on Movie and MovieCollectionItem,
 * rather than by itemType as most readers here do.
 */
internal object SortTitleBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        with(ItemField.SORT_TITLE) {
            val index = cursor.getColumnIndex(columnName)
            // Both branches need index != -1, so when the column is absent neither property is
            // touched.
            if (index != -1 && item !is Movie && item !is MovieCollectionItem)
                item.originalTitle = cursor.getString(index)
            else if (index != -1)
                item.sortTitle = cursor.getString(index)
        }
    }
}

/**
 * Writes only Disc2 items, whose itemType is DISC; every other type falls into the empty else.
 */
internal object Is3dBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        with(ItemField.IS_3D) {
            val index = cursor.getColumnIndex(columnName)
            if (index != -1) {
                with(item) { when(itemType) {
                    // The flag is true only for a stored 1; 0, 2 or -1 all give false.
                    ItemType.DISC -> (this as Disc2).is3d = (cursor.getInt(index) == 1)
                    else -> {}
                }
                }
            }
        }
    }
}

/**
 * Sets ownCreation only on TitleListItem, true exactly when the column holds 1.
 */
internal object IsOwnCreationBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        with(ItemField.IS_OWN_CREATION) {
            val index = cursor.getColumnIndex(columnName)
            if (index != -1) {
                with(item) { when(itemType) {
                    ItemType.TITLE_LIST -> (this as TitleListItem).ownCreation = cursor.getInt(index) == 1
                    else -> {}
                }
                }
            }
        }
    }
}

/**
 * Copies the column with getString into Movie.youtubeTrailer only for MOVIE items; YOUTUBE_TRAILER
 * is listed for MOVIE alone.
 */
internal object YoutubeTrailerBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        with(ItemField.YOUTUBE_TRAILER) {
            val index = cursor.getColumnIndex(columnName)
            if (index != -1) {
                with(item) { when(itemType) {
                    ItemType.MOVIE -> (this as Movie).youtubeTrailer = cursor.getString(index)
                    else -> {}
                }
                }
            }
        }
    }
}

/**
 * Like DvdDiscIdBinder, this reader writes only TvSeriesEpisode items, reading dvdseason as a
 * string rather than a number.
 */
internal object DvdSeasonBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        with(ItemField.DVD_SEASON) {
            val index = cursor.getColumnIndex(columnName)
            if (index != -1) {
                with(item) { when(itemType) {
                    ItemType.TV_SERIES -> {}
                    ItemType.TV_SERIES_EPISODE -> (this as TvSeriesEpisode).dvdSeason = cursor.getString(index)
                    ItemType.MOVIE -> {}
                    ItemType.MOVIE_COLLECTION -> {}
                    ItemType.TITLE_LIST -> {}
                    ItemType.DISC -> {}
                    else -> TODO("Not implemented for $itemType")
                }
                }
            }
        }
    }
}

/**
 * No isNull check and no item-type switch: getInt's result goes straight into
 * crew.personalRunningTime for whatever item is passed.
 */
internal object PersonalRunningTimeBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        with(ItemField.PERSONAL_RUNNING_TIME) {
            val index = cursor.getColumnIndex(columnName)
            if (index != -1) {
                item.crew.personalRunningTime = cursor.getInt(index)
            }
        }

    }
}

/**
 * MOVIE and DISC items both store the flag on their cast object as true exactly when the column
 * holds 1; episode and series items are skipped.
 */
internal object IsPersonsCompleteBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        with(ItemField.IS_PERSONS_COMPLETE) {
            val index = cursor.getColumnIndex(columnName)
            if (index != -1) {
                with(item) { when(itemType) {
                    ItemType.MOVIE -> (this as Movie).cast.isComplete = (cursor.getInt(index) == 1)
                    ItemType.TV_SERIES_EPISODE -> {}
                    ItemType.TV_SERIES -> {}
                    ItemType.DISC -> (this as Disc2).cast.isComplete = (cursor.getInt(index) == 1)
                    else -> TODO("Not implemented for $itemType")
                }
                }
            }
        }
    }
}

/**
 * Only DISC items have boxSetInfo written.
 */
internal object IsBoxSetBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        with(ItemField.IS_BOX_SET) {
            val index = cursor.getColumnIndex(columnName)
            if (index != -1) {
                with(item) { when(itemType) {
                    ItemType.DISC -> {
                        // Read into a local first; true only for a stored 1, then stored on the
                        // Disc2's boxSetInfo.
                        val isBoxSet = cursor.getInt(index) == 1
                        (this as Disc2).boxSetInfo.isBoxSet = isBoxSet
                    }
                    else -> {}
                } }
            }
        }
    }
}

/**
 * TitleListItem.isMultilinguistic becomes true only for a stored 1; other item types are left
 * alone.
 */
internal object IsMultilinguisticBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        with(ItemField.IS_MULTILINGUISTIC) {
            val index = cursor.getColumnIndex(columnName)
            if (index != -1) {
                with(item) { when(itemType) {
                    ItemType.TITLE_LIST -> (this as TitleListItem).isMultilinguistic = cursor.getInt(index) == 1
                    else -> {}
                }
                }
            }
        }
    }
}

// Each binder below copies its column from the cursor's current row into an item. Binders read
// the current position and never move the cursor, so the caller must position it first.

internal object MaxCoverWidthFrontBinder : (MediaItem, Cursor) -> Unit {
    /**
     * let names the index columnIndex so that the lookup runs once. Only the DISC branch writes,
     * as an int into Disc2.cover.maxWidthFront; movie, series, collection and episode branches are
     * empty on purpose.
     */
    override fun invoke(item: MediaItem, cursor: Cursor) {
        cursor.getColumnIndex(ItemField.MAX_COVER_WIDTH_FRONT.columnName).let { columnIndex ->
            if (columnIndex != -1) {
                when (item.itemType) {
                    ItemType.MOVIE -> {
                    }
                    ItemType.TV_SERIES -> {
                    }
                    ItemType.MOVIE_COLLECTION -> {
                    }
                    ItemType.TV_SERIES_EPISODE -> {

                    }
                    ItemType.DISC -> {
                        (item as Disc2).cover.maxWidthFront = cursor.getInt(columnIndex)
                    }
                    else -> {
                    }
                }
            }
        }
    }
}

/**
 * Follows the same DISC-only rule as MaxCoverWidthFrontBinder.
 */
internal object MaxCoverHeightFrontBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        cursor.getColumnIndex(ItemField.MAX_COVER_HEIGHT_FRONT.columnName).let { columnIndex ->
            if (columnIndex != -1) {
                when (item.itemType) {
                    ItemType.MOVIE -> {
                    }
                    ItemType.TV_SERIES -> {
                    }
                    ItemType.MOVIE_COLLECTION -> {
                    }
                    ItemType.TV_SERIES_EPISODE -> {
                    }
                    // The only branch that writes: it stores the int into
                    // Disc2.cover.maxHeightFront.
                    ItemType.DISC -> {
                        (item as Disc2).cover.maxHeightFront = cursor.getInt(columnIndex)
                    }
                    else -> {
                    }
                }
            }
        }
    }
}

/**
 * MOVIE and DISC items both write item.crew.purchaseDate through the same steps; the other types
 * are ignored.
 */
internal object PurchaseDateBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        cursor.getColumnIndex(ItemField.PURCHASE_DATE.columnName).let { columnIndex ->
            if (columnIndex != -1) {
                when (item.itemType) {
                    ItemType.MOVIE -> {
                        // Null means either no stored value or a stored long that
                        // MediaUtils.instance.isValidTimeMillis rejects, so readers of
                        // purchaseDate cannot tell those two cases apart.
                        item.crew.purchaseDate =
                            if (cursor.isNull(columnIndex)) {
                                null
                            } else {
                                // The long is kept only if isValidTimeMillis accepts it; otherwise
                                // null replaces it.
                                cursor.getLong(columnIndex).let {
                                    if (MediaUtils.instance.isValidTimeMillis(it)) it else null
                                }
                            }
                    }
                    ItemType.TV_SERIES -> {
                    }
                    ItemType.MOVIE_COLLECTION -> {
                    }
                    ItemType.TV_SERIES_EPISODE -> {
                    }
                    // Repeats the MOVIE branch word for word, so a change to how dates are checked
                    // must be made in both branches.
                    ItemType.DISC -> {
                        item.crew.purchaseDate =
                            if (cursor.isNull(columnIndex)) {
                                null
                            } else {
                                cursor.getLong(columnIndex).let {
                                    if (MediaUtils.instance.isValidTimeMillis(it)) it else null
                                }
                            }
                    }
                    else -> {
                    }
                }
            }
        }
    }
}

/**
 * Stores the column string on Disc2.extraFeatures for DISC items; the listed non-disc types are
 * matched and ignored.
 */
internal object ExtraFeaturesBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        cursor.getColumnIndex(ItemField.EXTRA_FEATURES.columnName).let { columnIndex ->
            if (columnIndex != -1) {
                when (item.itemType) {
                    ItemType.MOVIE_COLLECTION -> {
                    }
                    ItemType.MOVIE -> {
                    }
                    ItemType.TITLE_LIST -> {
                    }
                    ItemType.TV_SERIES -> {
                    }
                    ItemType.TV_SERIES_EPISODE -> {
                    }
                    ItemType.DISC -> {
                        (item as Disc2).extraFeatures = cursor.getString(columnIndex)
                    }
                    else -> TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }
}

/**
 * For MOVIE and DISC, crew.loan.lentTo is set to null when the column is NULL and to the string
 * otherwise. This overwrites any earlier value even when the new one is null.
 */
internal object LentToBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        cursor.getColumnIndex(ItemField.LENT_TO.columnName).let { columnIndex ->
            if (columnIndex != -1) {
                when (item.itemType) {
                    ItemType.MOVIE -> {
                        if (cursor.isNull(columnIndex)) {
                            item.crew.loan.lentTo = null
                        } else {
                            item.crew.loan.lentTo = cursor.getString(columnIndex)
                        }
                    }
                    ItemType.TV_SERIES -> {
                    }
                    ItemType.MOVIE_COLLECTION -> {
                    }
                    ItemType.TV_SERIES_EPISODE -> {
                    }
                    ItemType.DISC -> {
                        if (cursor.isNull(columnIndex)) {
                            item.crew.loan.lentTo = null
                        } else {
                            item.crew.loan.lentTo = cursor.getString(columnIndex)
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }
}

/**
 * Disc2.cover.isPersonalized becomes true only when the column holds 1, and only for DISC items.
 */
internal object CoversPersonalizedBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        cursor.getColumnIndex(ItemField.IS_COVERS_PERSONALIZED.columnName).let { columnIndex ->
            if (columnIndex != -1) {
                when (item.itemType) {
                    ItemType.MOVIE -> {
                    }
                    ItemType.TV_SERIES -> {
                    }
                    ItemType.MOVIE_COLLECTION -> {
                    }
                    ItemType.TV_SERIES_EPISODE -> {
                    }
                    ItemType.DISC -> {
                        (item as Disc2).cover.isPersonalized = cursor.getInt(columnIndex) == 1
                    }
                    else -> {
                    }
                }
            }
        }
    }
}

/**
 * Disc2.dataPersonalized becomes true only when the column holds 1; other types are not changed.
 */
internal object DataPersonalizedBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        cursor.getColumnIndex(ItemField.IS_DATA_PERSONALIZED.columnName).let { columnIndex ->
            if (columnIndex != -1) {
                when (item.itemType) {
                    ItemType.MOVIE -> {
                    }
                    ItemType.TV_SERIES -> {
                    }
                    ItemType.MOVIE_COLLECTION -> {
                    }
                    ItemType.TV_SERIES_EPISODE -> {
                    }
                    ItemType.DISC -> {
                        (item as Disc2).dataPersonalized = cursor.getInt(columnIndex) == 1
                    }
                    else -> {
                    }
                }
            }
        }
    }
}

/**
 * Writes originalTitle for MOVIE_COLLECTION and MOVIE through their own classes; TITLE_LIST,
 * series, episode and disc branches are empty.
 */
internal object OriginalTitleBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        cursor.getColumnIndex(ItemField.ORIGINAL_TITLE.columnName).let { columnIndex ->
            if (columnIndex != -1) {
                when (item.itemType) {
                    ItemType.MOVIE_COLLECTION -> {
                        (item as MovieCollectionItem).originalTitle = cursor.getString(columnIndex)
                    }
                    ItemType.MOVIE -> {
                        (item as Movie).originalTitle = cursor.getString(columnIndex)
                    }
                    ItemType.TITLE_LIST -> {
                    }
                    ItemType.TV_SERIES -> {
                    }
                    ItemType.TV_SERIES_EPISODE -> {
                    }
                    ItemType.DISC -> {
                    }
                    else -> TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }
}

/**
 * Applies the same null-or-string rule to four item types, each cast to its own class:
 * MovieCollectionItem, Movie, TitleListItem and TvSeries. Episode and disc items are skipped.
 */
internal object PosterHashBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        cursor.getColumnIndex(ItemField.POSTER_HASH.columnName).let { columnIndex ->
            if (columnIndex != -1) {
                when (item.itemType) {
                    ItemType.MOVIE_COLLECTION -> {
                        (item as MovieCollectionItem).posterHash = if (cursor.isNull(columnIndex)) null else cursor.getString(columnIndex)
                    }
                    ItemType.MOVIE -> {
                        (item as Movie).posterHash = if (cursor.isNull(columnIndex)) null else cursor.getString(columnIndex)
                    }
                    ItemType.TITLE_LIST -> {
                        (item as TitleListItem).posterHash = if (cursor.isNull(columnIndex)) null else cursor.getString(columnIndex)
                    }
                    ItemType.TV_SERIES -> {
                        (item as TvSeries).posterHash = if (cursor.isNull(columnIndex)) null else cursor.getString(columnIndex)
                    }
                    ItemType.TV_SERIES_EPISODE -> {
                    }
                    ItemType.DISC -> {
                    }
                    else -> TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }
}

/**
 * The casts to Movie and TvSeries only check the class; both branches then set
 * crew.personalDiscConnected to true for a stored 1.
 */
internal object PersonalDiscConnectedBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        cursor.getColumnIndex(ItemField.PERSONAL_DISC_CONNECTED.columnName).let {
            if (it != -1) {
                when (item.itemType) {
                    ItemType.MOVIE -> (item as Movie).crew.personalDiscConnected = cursor.getInt(it) == 1
                    ItemType.TV_SERIES -> (item as TvSeries).crew.personalDiscConnected = cursor.getInt(it) == 1
                    ItemType.TV_SERIES_EPISODE -> {
                    }
                    ItemType.MOVIE_COLLECTION -> {
                    }
                    ItemType.DISC -> {
                    }
                    ItemType.TITLE_LIST -> {
                    }
                    else -> TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }
}

/**
 * Only TV_SERIES items receive crew.lastEpisodeAdded, stored as a checked epoch-millisecond long
 * or null, like PurchaseDateBinder.
 */
internal object LastEpisodeAddedBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        cursor.getColumnIndex(ItemField.LAST_EPISODE_ADDED.columnName).let { columnIndex ->
            if (columnIndex != -1) {
                when (item.itemType) {
                    ItemType.MOVIE -> {
                    }
                    ItemType.TV_SERIES -> {
                        (item as TvSeries).crew.lastEpisodeAdded =
                            if (cursor.isNull(columnIndex)) {
                                null
                            } else {
                                cursor.getLong(columnIndex).let {
                                    if (MediaUtils.instance.isValidTimeMillis(it)) it else null
                                }
                            }
                    }
                    ItemType.MOVIE_COLLECTION -> {
                    }
                    ItemType.TV_SERIES_EPISODE -> {
                    }
                    ItemType.DISC -> {
                    }
                    ItemType.TITLE_LIST -> {
                    }
                    else -> {
                    }
                }
            }
        }
    }
}

/**
 * Casts without checking item type, so the cursor column en_title must only be read into a
 * TitleListItem. Any other item class throws ClassCastException whenever the column is present.
 */
internal object EnglishTitleBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        cursor.getColumnIndex(ItemField.ENGLISH_TITLE.columnName).let { columnIndex ->
            if (columnIndex != -1) {
                (item as TitleListItem).englishTitle = cursor.getString(columnIndex)
            }
        }
    }
}

/**
 * Stores the column as an int on TvSeries.countryAirDay; every other item type goes to the empty
 * else.
 */
internal object CountryAirDayBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        cursor.getColumnIndex(ItemField.COUNTRY_AIR_DAY.columnName).let { columnIndex ->
            if (columnIndex != -1) {
                when (item.itemType) {
                    ItemType.TV_SERIES -> {
                        (item as TvSeries).countryAirDay = cursor.getInt(columnIndex)
                    }
                    else -> {
                    }
                }
            }
        }
    }
}

/**
 * Writes item.watched, true only for a stored 1, on any item with no type check.
 */
internal object PersonalOnlineBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        cursor.getColumnIndex(ItemField.PERSONAL_ONLINE.columnName).let { columnIndex ->
            if (columnIndex != -1) item.watched = cursor.getInt(columnIndex) == 1
        }
    }
}

/**
 * Sets TvSeries.lastEpisodeDataChanged to null for a NULL column or a rejected time, otherwise to
 * the stored long.
 */
internal object LastEpisodeDataChangedBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        cursor.getColumnIndex(ItemField.LAST_EPISODE_DATA_CHANGED.columnName).let { columnIndex ->
            if (columnIndex != -1) {
                when (item.itemType) {
                    ItemType.MOVIE -> {
                    }
                    ItemType.TV_SERIES -> {
                        (item as TvSeries).lastEpisodeDataChanged =
                            if (cursor.isNull(columnIndex)) {
                                null
                            } else {
                                cursor.getLong(columnIndex).let {
                                    if (MediaUtils.instance.isValidTimeMillis(it)) it else null
                                }
                            }
                    }
                    ItemType.MOVIE_COLLECTION -> {
                    }
                    ItemType.TV_SERIES_EPISODE -> {
                    }
                    ItemType.DISC -> {
                    }
                    ItemType.TITLE_LIST -> {
                    }
                    else -> TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }
}

/**
 * Sets crew.excludeFromMobileSoftware on any item, true exactly when the column holds 1.
 */
internal object ExcludeFromMobileSoftwareBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        cursor.getColumnIndex(ItemField.EXCLUDE_FROM_MOBILE_SOFTWARE.columnName).let {
            if (it != -1) item.crew.excludeFromMobileSoftware = cursor.getInt(it) == 1
        }
    }
}

/**
 * Stores the checked last-episode timestamp in crew.latestDate on TV_SERIES items; the other types
 * are ignored.
 */
internal object LastEpisodePersonalDataChangedBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        cursor.getColumnIndex(ItemField.LAST_EPISODE_PERSONAL_DATA_CHANGED.columnName).let { columnIndex ->
            if (columnIndex != -1) {
                when (item.itemType) {
                    ItemType.MOVIE -> {
                    }
                    ItemType.TV_SERIES -> {
                        (item as TvSeries).crew.latestDate =
                            if (cursor.isNull(columnIndex)) {
                                null
                            } else {
                                cursor.getLong(columnIndex).let {
                                    if (MediaUtils.instance.isValidTimeMillis(it)) it else null
                                }
                            }
                    }
                    ItemType.MOVIE_COLLECTION -> {
                    }
                    ItemType.TV_SERIES_EPISODE -> {
                    }
                    ItemType.DISC -> {
                    }
                    ItemType.TITLE_LIST -> {
                    }
                    else -> {
                    }
                }
            }
        }
    }
}

/**
 * Reads data_changed as an epoch-millisecond long for any item type. Null means a NULL column or a
 * value that isValidTimeMillis rejects.
 */
internal object DataChangedBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        cursor.getColumnIndex(ItemField.DATA_CHANGED.columnName).let { columnIndex ->
            if (columnIndex != -1) item.dbId = if (cursor.isNull(columnIndex)) {
                null
            } else {
                cursor.getLong(columnIndex).let {
                    if (MediaUtils.instance.isValidTimeMillis(it)) it else null
                }
            }
        }
    }
}

/**
 * Same null and validity handling as PurchaseDateBinder, applied to crew.loan.lentDue for MOVIE
 * and DISC items only.
 */
internal object LentDueBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        cursor.getColumnIndex(ItemField.LENT_DUE.columnName).let { columnIndex ->
            if (columnIndex != -1) {
                when (item.itemType) {
                    ItemType.MOVIE -> {
                        item.crew.loan.lentDue =
                            if (cursor.isNull(columnIndex)) {
                                null
                            } else {
                                cursor.getLong(columnIndex).let {
                                    if (MediaUtils.instance.isValidTimeMillis(it)) it else null
                                }
                            }
                    }
                    ItemType.TV_SERIES -> {
                    }
                    ItemType.MOVIE_COLLECTION -> {
                    }
                    ItemType.TV_SERIES_EPISODE -> {
                    }
                    ItemType.DISC -> {
                        item.crew.loan.lentDue =
                            if (cursor.isNull(columnIndex)) {
                                null
                            } else {
                                cursor.getLong(columnIndex).let {
                                    if (MediaUtils.instance.isValidTimeMillis(it)) it else null
                                }
                            }
                    }
                    else -> {
                    }
                }
            }
        }
    }
}

/**
 * With no type check, every item gets crew.addedDate: null for a NULL column or an invalid time,
 * otherwise the stored long.
 */
internal object PersonalAddedDateBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        cursor.getColumnIndex(ItemField.PERSONAL_ADDED_DATE.columnName).let { columnIndex ->
            if (columnIndex != -1)
                item.crew.addedDate = if (cursor.isNull(columnIndex)) {
                    null
                } else {
                    cursor.getLong(columnIndex).let {
                        if (MediaUtils.instance.isValidTimeMillis(it)) it else null
                    }
                }
        }
    }
}

/**
 * Sets item.owned on any item, true only when _checked holds exactly 1, so 0, NULL read as an int,
 * or any other number all give false.
 */
internal object CheckedBinder : (MediaItem, Cursor) -> Unit {
    override fun invoke(item: MediaItem, cursor: Cursor) {
        cursor.getColumnIndex(ItemField.CHECKED.columnName).let { columnIndex ->
            if (columnIndex != -1) item.owned = cursor.getInt(columnIndex) == 1
        }
    }
}
