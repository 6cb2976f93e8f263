package app.movies

import dk.alvelor.mymovies4forandroidfree.R

/**
 * Each entry describes one item field: key and columnName are the stored names, labelResId is the
 * text shown for it, itemTypes lists the media types that have the field, and handler binds its
 * value. Keys and columnNames are often equal but not always (GROUP, ROWID, SETTINGS_COUNTRY,
 * RELEASE_COUNTRY, ORIGINAL_COUNTRY), so use the one the caller needs rather than assuming they
 * match. Each itemTypes list is a mutable ArrayList held by the constant itself and seen by every
 * reader, so it must not be changed at runtime. handler is star-projected, so a caller has to cast
 * it before invoking it.
 */
enum class ItemField(val key: String, val columnName: String, val labelResId: Int, val itemTypes: ArrayList<MediaType3>, val handler: Function2<*, *, *>?) {
    /**
     * UNDEFINED has an empty itemTypes list, so getFieldsFor never returns it for any media type.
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
            arrayListOf(MediaType3.DISC),
            null
    ),
    /**
     * All DUMMY_FIELD_ entries share an empty key, an empty columnName and a null handler, so a
     * non-empty key or column cannot be read from them. Only the label and itemTypes carry data,
     * and several entries share the same empty key.
     */
    DUMMY_FIELD_CONNECTED_TV_SERIES_EPISODES("",
            "",
            R.string.tv_episode_mapping,
            arrayListOf(MediaType3.DISC),
            null
    ),
    DUMMY_FIELD_FRONT_COVER("",
            "",
            R.string.front_cover,
            arrayListOf(MediaType3.DISC),
            null
    ),
    DUMMY_FIELD_BACK_COVER("",
            "",
            R.string.back_cover,
            arrayListOf(MediaType3.DISC),
            null
    ),
    DUMMY_FIELD_FRONT_COVER_AREA("",
            "",
            R.string.front_cover_area,
            arrayListOf(MediaType3.DISC),
            null
    ),
    DUMMY_FIELD_BACK_COVER_AREA("",
            "",
            R.string.back_cover_area,
            arrayListOf(MediaType3.DISC),
            null
    ),
    DUMMY_FIELD_FRONT_COVER_QUALITY("",
            "",
            R.string.front_cover_quality,
            arrayListOf(MediaType3.DISC),
            null
    ),
    DUMMY_FIELD_BACK_COVER_QUALITY("",
            "",
            R.string.back_cover_quality,
            arrayListOf(MediaType3.DISC),
            null
    ),
    /**
     * Both this and DUMMY_FIELD_DIRECTOR apply to DISC and MOVIE only, unlike DUMMY_FIELD_PERSONS,
     * which also covers TV_SERIES and TV_SERIES_EPISODE.
     */
    DUMMY_FIELD_WRITER("",
            "",
            R.string.writer_role,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE),
            null
    ),
    DUMMY_FIELD_DIRECTOR("",
            "",
            R.string.directorRole,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE),
            null
    ),
    /**
     * This is the only dummy entry listed for MOVIE_COLLECTION, and one of only three listed for
     * TITLE_LIST.
     */
    DUMMY_FIELD_MOVIES("",
            "",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            null
    ),
    DUMMY_FIELD_PERSONS("",
            "",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.TV_SERIES_EPISODE),
            null
    ),
    DUMMY_FIELD_GENRES("",
            "",
            R.string.details_genres,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES),
            null
    ),
    DUMMY_FIELD_REMOTEIDS("",
            "",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE, MediaType3.TV_SERIES),
            null
    ),
    /**
     * Although it has no column, this entry appears in personalFields, so code that walks that
     * list must cope with its empty key and columnName.
     */
    DUMMY_FIELD_CATEGORIES("",
            "",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES),
            null
    ),
    /**
     * Also in personalFields with an empty key and columnName. It applies to TV_SERIES_EPISODE but
     * not to TV_SERIES.
     */
    DUMMY_FIELD_WATCHED_EVENTS("",
            "",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES_EPISODE),
            null
    ),
    DUMMY_FIELD_REGION_CODES("",
            "",
            R.string.region_code,
            arrayListOf(MediaType3.DISC),
            null
    ),
    DUMMY_FIELD_HIGH_DYNAMIC_RANGES("",
            "",
            R.string.high_dynamic_range,
            arrayListOf(MediaType3.DISC),
            null
    ),
    DUMMY_FIELD_DIGITAL_COPIES("",
            "",
            R.string.digital_copy,
            arrayListOf(MediaType3.DISC),
            null
    ),
    DUMMY_FIELD_AUDIO_TRACKS("",
            "",
            R.string.audio_tracks,
            arrayListOf(MediaType3.DISC),
            null
    ),
    DUMMY_FIELD_SUBTITLES("",
            "",
            R.string.details_subtitles,
            arrayListOf(MediaType3.DISC),
            null
    ),
    DUMMY_FIELD_STUDIOS("",
            "",
            R.string.details_studios,
            arrayListOf(MediaType3.DISC),
            null
    ),
    DUMMY_FIELD_EPISODES("",
            "",
            R.string.episodes,
            arrayListOf(MediaType3.DISC),
            null
    ),
    DUMMY_FIELD_PHYSICAL_DISCS("",
            "",
            R.string.details_discs,
            arrayListOf(MediaType3.DISC),
            null
    ),
    DUMMY_FIELD_DISC_TYPES("",
            "",
            R.string.disc_type_title,
            arrayListOf(MediaType3.DISC),
            null
    ),
    DUMMY_FIELD_SEASONS_AND_EPISODES_INFO("",
            "",
            R.string.empty_string,
            arrayListOf(MediaType3.TV_SERIES),
            null
    ),
    DUMMY_FIELD_PRODUCTION_COMPANIES("",
            "",
            R.string.details_production_companies,
            arrayListOf(MediaType3.MOVIE),
            null
    ),
    DUMMY_FIELD_PRODUCTION_COUNTRIES("",
            "",
            R.string.details_production_countries,
            arrayListOf(MediaType3.MOVIE),
            null
    ),
    DUMMY_FIELD_SPOKEN_LANGUAGES("",
            "",
            R.string.details_spoken_languages,
            arrayListOf(MediaType3.MOVIE),
            null
    ),
    DUMMY_FIELD_ALTERNATIVE_TITLES("",
            "",
            R.string.details_alternative_titles,
            arrayListOf(MediaType3.MOVIE),
            null
    ),
    /**
     * This entry and DUMMY_FIELD_ENGLISH_TAGS apply only to TITLE_LIST.
     */
    DUMMY_FIELD_TAGS("",
            "",
            R.string.empty_string,
            arrayListOf(MediaType3.TITLE_LIST),
            null
    ),
    DUMMY_FIELD_ENGLISH_TAGS("",
            "",
            R.string.empty_string,
            arrayListOf(MediaType3.TITLE_LIST),
            null
    ),

    /**
     * A null handler does not mean a dummy entry: this field has real key and column names but no
     * binder. Check for null before invoking the handler on any entry.
     */
    ID_ON_SERVER(
            "id_on_server",
            "id_on_server",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.TV_SERIES_EPISODE, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            null
    ),
    /**
     * From here on, every entry except ID_ON_SERVER has a binder. Each binder object given here
     * must be a Function2, or the enum will not compile.
     */
    COMPLETENESS(
            "completeness",
            "completeness",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.TV_SERIES_EPISODE, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            CompletenessBinder
    ),
    TITLE(
            "title",
            "title",
            R.string.title,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.TV_SERIES_EPISODE, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            TitleBinder
    ),
    /**
     * Shares R.string.title with TITLE, so labels do not identify a field on their own. The en_
     * variants here and below apply only to TITLE_LIST.
     */
    ENGLISH_TITLE(
            "en_title",
            "en_title",
            R.string.title,
            arrayListOf(MediaType3.TITLE_LIST),
            EnglishTitleBinder
    ),
    SORT_TITLE(
            "sort_title",
            "sort_title",
            R.string.sort_title,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.TV_SERIES_EPISODE, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            SortTitleBinder
    ),
    ENGLISH_SORT_TITLE(
            "en_sort_title",
            "en_sort_title",
            R.string.sort_title,
            arrayListOf(MediaType3.TITLE_LIST),
            EnglishSortTitleBinder
    ),
    DESCRIPTION(
            "description",
            "description",
            R.string.details_description,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.TV_SERIES_EPISODE, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            DescriptionBinder
    ),
    ENGLISH_DESCRIPTION(
            "en_description",
            "en_description",
            R.string.details_description,
            arrayListOf(MediaType3.TITLE_LIST),
            EnglishDescriptionBinder
    ),
    DESCRIPTION_SOURCE(
            "description_source",
            "description_source",
            R.string.details_description_source,
            arrayListOf(MediaType3.MOVIE, MediaType3.MOVIE_COLLECTION),
            DescriptionSourceBinder
    ),
    /**
     * RATING and PERSONAL_RATING differ only by the leading underscore in "_rating". Renaming
     * either string affects which of the two columns is read.
     */
    RATING(
            "rating",
            "rating",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.TV_SERIES_EPISODE),
            RatingBinder
    ),
    /**
     * Unlike RATING, this also applies to MOVIE_COLLECTION.
     */
    PERSONAL_RATING(
            "_rating",
            "_rating",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.TV_SERIES_EPISODE, MediaType3.MOVIE_COLLECTION),
            PersonalRatingBinder
    ),
    /**
     * The key "rowid" differs from the column "_rowid". Code that reads a column by key would miss
     * this one.
     */
    ROWID(
            "rowid",
            "_rowid",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.TV_SERIES_EPISODE, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            RowIdBinder
    ),
    ACTORS_COUNT(
            "actors_count",
            "actors_count",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.TV_SERIES_EPISODE),
            ActorsCountBinder
    ),
    ACTUALLY_LOADED_ACTORS(
            "actually_loaded_actors",
            "actually_loaded_actors",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.TV_SERIES_EPISODE),
            ActuallyLoadedActorsBinder
    ),
    PERSONAL_DATA_CHANGED(
            "_data_changed",
            "_data_changed",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.TV_SERIES_EPISODE, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            PersonalDataChangedBinder
    ),
    IMDB(
            "imdb_id",
            "imdb_id",
            R.string.details_imdb_id,
            arrayListOf(MediaType3.DISC, MediaType3.TV_SERIES_EPISODE),
            ImdbIdBinder
    ),
    PERSONAL_ONLINE(
            "_online",
            "_online",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.TV_SERIES_EPISODE),
            PersonalOnlineBinder
    ),
    PERSONAL_ADDED_DATE(
            "_added_date",
            "_added_date",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.TV_SERIES_EPISODE, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            PersonalAddedDateBinder
    ),
    DATA_CHANGED(
            "data_changed",
            "data_changed",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.TV_SERIES_EPISODE, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            DataChangedBinder
    ),
    /**
     * The leading underscore does not by itself place a field in personalFields. CHECKED,
     * POSTER_HASH, IS_IN_COLLECTION and IMAGE_HASH all start with "_" and are absent from that
     * list.
     */
    CHECKED(
            "_checked",
            "_checked",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            CheckedBinder
    ),
    /**
     * The key "_group_id" and the column "group_name" are different names. Check which one a
     * caller expects before reusing either.
     */
    GROUP(
            "_group_id",
            "group_name",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            GroupBinder
    ),
    COLLECTION_NUMBER(
            "_collection_num",
            "_collection_num",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            CollectionNumberBinder
    ),
    PERSONAL_TAGS(
            "_tags",
            "_tags",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            PersonalTagsBinder
    ),
    NOTES(
            "_notes",
            "_notes",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            NotesBinder
    ),
    INVISIBLE_TO_FRIENDS(
            "_invisible_to_friends",
            "_invisible_to_friends",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            InvisibleToFriendsBinder
    ),
    EXCLUDE_FROM_ONLINE_COLLECTION(
            "_exclude_online_collection",
            "_exclude_online_collection",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            ExcludeFromZalviMexBinder
    ),
    /**
     * The personal counterpart of COUNT_AS ("_count_as" against "count_as"). It applies only to
     * DISC even though personalFields lists it for every type.
     */
    PERSONAL_COUNT_AS(
            "_count_as",
            "_count_as",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            PersonalCountBinder
    ),
    PERSONAL_RUNNING_TIME(
            "_running_time",
            "_running_time",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE),
            PersonalRunningTimeBinder
    ),
    /**
     * This uses VideoStandardBinder, while VIDEO_STANDARD uses VideoStandardBinder2. The two
     * entries are bound by different objects.
     */
    PERSONAL_VIDEO_STANDARD(
            "_video_standard",
            "_video_standard",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE),
            VideoStandardBinder
    ),
    PERSONAL_3D(
            "_is3D",
            "_is3D",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE),
            Personal3dBinder
    ),
    PERSONAL_ASPECT_RATIO(
            "_aspect_ratio",
            "_aspect_ratio",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE),
            PersonalAspectRatioBinder
    ),
    PERSONAL_HIGH_DYNAMIC_RANGE(
            "_high_dynamic_range",
            "_high_dynamic_range",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE),
            PersonalHighDynamicRangeBinder
    ),
    PERSONAL_AUDIO_FORMAT(
            "_audio_format",
            "_audio_format",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE),
            PersonalAudioFormatBinder
    ),
    PERSONAL_AUDIO_CHANNELS(
            "_audio_channels",
            "_audio_channels",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE),
            PersonalAudioChannelsBinder
    ),
    PERSONAL_SORT_TITLE(
            "_sort_title",
            "_sort_title",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            PersonalSortTitleBinder
    ),
    PERSONAL_TITLE(
            "_title",
            "_title",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            PersonalTitleBinder
    ),
    IS_PERSONAL(
            "_personal",
            "_personal",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            IsPersonalBinder
    ),
    RUNNING_TIME(
            "running_time",
            "running_time",
            R.string.details_running_time,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES),
            RunningTimeBinder
    ),
    CONDITION(
            "_condition",
            "_condition",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE),
            ConditionBinder
    ),
    LOCATION(
            "_location",
            "_location",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE),
            LocationBinder
    ),
    LENT_TO(
            "_lent_to",
            "_lent_to",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE),
            LentToBinder
    ),
    LENT_DUE(
            "_lent_due",
            "_lent_due",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE),
            LentDueBinder
    ),
    PURCHASE_DATE(
            "_purchase_date",
            "_purchase_date",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE),
            PurchaseDateBinder
    ),
    PURCHASE_PRICE(
            "_purchase_price",
            "_purchase_price",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE),
            PurchasePriceBinder
    ),
    PURCHASE_CURRENCY(
            "_purchase_curr",
            "_purchase_curr",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE),
            PurchaseCurrencyBinder
    ),
    PURCHASE_PLACE(
            "_purchase_place",
            "_purchase_place",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE),
            PurchasePlaceBinder
    ),
    VALUE_DATE(
            "_value_date",
            "_value_date",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE),
            ValueDateBinder
    ),
    VALUE_PRICE(
            "_value_price",
            "_value_price",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE),
            ValuePriceBinder
    ),
    VALUE_CURRENCY(
            "_value_curr",
            "_value_curr",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE),
            ValueCurrencyBinder
    ),
    PRODUCTION_YEAR(
            "production_year",
            "production_year",
            R.string.details_production_year,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE),
            ProductionYearBinder
    ),
    IS_PERSONS_COMPLETE(
            "is_persons_complete",
            "is_persons_complete",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE),
            IsPersonsCompleteBinder
    ),
    /**
     * The key "country_country_id" and the column "country_name" differ. This entry excludes DISC,
     * which has RELEASE_COUNTRY instead.
     */
    SETTINGS_COUNTRY(
            "country_country_id",
            "country_name",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.TV_SERIES_EPISODE, MediaType3.MOVIE_COLLECTION),
            CountryBinder
    ),
    SETTINGS_LANGUAGE(
            "language",
            "language",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.TV_SERIES_EPISODE, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            LanguageBinder
    ),
    ONLY_DISC_CONNECTED(
            "_only_on_disc_item",
            "_only_on_disc_item",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE, MediaType3.TV_SERIES),
            OnlyDiscConnectedBinder
    ),
    PERSONAL_TYPE(
            "_type",
            "_type",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE, MediaType3.TV_SERIES),
            PersonalTypeBinder
    ),
    COUNTRY_DATA_CHANGED(
            "country_data_changed",
            "country_data_changed",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.TV_SERIES_EPISODE, MediaType3.MOVIE_COLLECTION),
            CountryDataChangedBinder
    ),
    COUNTRY_NEUTRAL_DATA_CHANGED(
            "country_data_changed_neutral",
            "country_data_changed_neutral",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.MOVIE_COLLECTION),
            CountryNeutralDataChangedBinder
    ),
    COUNTRY_PARENTAL_RATING(
            "country_parental_rating",
            "country_parental_rating",
            R.string.details_parental_rating,
            arrayListOf(MediaType3.MOVIE, MediaType3.TV_SERIES),
            CountryParentalRatingBinder
    ),
    LANGUAGE_DATA_CHANGED(
            "language_data_changed",
            "language_data_changed",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.TV_SERIES_EPISODE, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            LanguageDataChangedBinder
    ),
    LANGUAGE_ENGLISH_DATA_CHANGED(
            "language_data_changed_en",
            "language_data_changed_en",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.TV_SERIES_EPISODE, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            LanguageEnglishDataChangedBinder
    ),
    ENGLISH_FIELDS(
            "en_fields",
            "en_fields",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.TV_SERIES_EPISODE, MediaType3.MOVIE_COLLECTION, MediaType3.TITLE_LIST),
            EnglishFieldsBinder
    ),
    NEUTRAL_FIELDS(
            "neutral_fields",
            "neutral_fields",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE, MediaType3.TV_SERIES),
            NeutralFieldsBinder
    ),
    STATUS(
            "status",
            "status",
            R.string.status,
            arrayListOf(MediaType3.MOVIE, MediaType3.TV_SERIES),
            StatusBinder
    ),
    /**
     * The "_posterHash" and "_imageHash" (IMAGE_HASH) strings keep their mixed case. Matching them
     * case-sensitively needs the exact spelling.
     */
    POSTER_HASH(
            "_posterHash",
            "_posterHash",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE, MediaType3.TV_SERIES, MediaType3.MOVIE_COLLECTION),
            PosterHashBinder
    ),
    PERSONAL_DISC_CONNECTED(
            "_disc_connected",
            "_disc_connected",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE, MediaType3.TV_SERIES),
            PersonalDiscConnectedBinder
    ),
    ORIGINAL_TITLE(
            "original_title",
            "original_title",
            R.string.original_title,
            arrayListOf(MediaType3.MOVIE, MediaType3.MOVIE_COLLECTION),
            OriginalTitleBinder
    ),
    ADULT(
            "adult",
            "adult",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE, MediaType3.MOVIE_COLLECTION),
            AdultFlagBinder
    ),
    COUNTRY_WEBSITE(
            "country_website",
            "country_website",
            R.string.details_website,
            arrayListOf(MediaType3.MOVIE, MediaType3.MOVIE_COLLECTION),
            CountryWebsiteBinder
    ),
    ORIGINAL_FIRST_AIRED(
            "first_aired",
            "first_aired",
            R.string.original_first_aired,
            arrayListOf(MediaType3.TV_SERIES, MediaType3.TV_SERIES_EPISODE),
            OriginalFirstAiredBinder
    ),
    COUNTRY_FIRST_AIRED(
            "country_first_aired",
            "country_first_aired",
            R.string.first_aired,
            arrayListOf(MediaType3.TV_SERIES, MediaType3.TV_SERIES_EPISODE),
            CountryFirstAiredBinder
    ),
    /**
     * RELEASE_COUNTRY (DISC) and ORIGINAL_COUNTRY (TV_SERIES) both use the key "country_id" but
     * different columns. A lookup by key alone cannot tell them apart unless it is also restricted
     * by media type.
     */
    RELEASE_COUNTRY(
            "country_id",
            "release_country_name",
            R.string.release_country,
            arrayListOf(MediaType3.DISC),
            ReleaseCountryBinder
    ),
    CONNECTED_SERIE_ITEM_ID(
            "serie_item_id_on_server",
            "serie_item_id_on_server",
            R.string.tv_series_mapping,
            arrayListOf(MediaType3.DISC, MediaType3.TV_SERIES_EPISODE),
            ConnectedSerieItemIdBinder
    ),
    CONNECTED_MOVIE_ITEM_ID(
            "movie_item_id_on_server",
            "movie_item_id_on_server",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            ConnectedMovieItemIdBinder
    ),
    IS_3D(
            "is3D",
            "is3D",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            Is3dBinder
    ),
    IS_BOX_SET(
            "is_box_set",
            "is_box_set",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            IsBoxSetBinder
    ),
    IS_BOX_SET_ON_SERVER(
            "is_box_set_on_server",
            "is_box_set_on_server",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            BoxSetOnServerBinder
    ),
    IS_BOX_SET_PARENT_IN_COLLECTION(
            "is_box_set_parent_in_collection",
            "is_box_set_parent_in_collection",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            BoxSetParentInCollectionBinder
    ),
    COVERS_CHANGED(
            "covers_changed",
            "covers_changed",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            CoversChangedBinder
    ),
    COVERS_LOCKED(
            "covers_locked",
            "covers_locked",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            CoversLockedBinder
    ),
    DATA_LOCKED(
            "data_locked",
            "data_locked",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            DataLockedBinder
    ),
    BARCODE(
            "barcode",
            "barcode",
            R.string.details_barcode,
            arrayListOf(MediaType3.DISC),
            BarcodeBinder
    ),
    ASPECT_RATIO(
            "aspect_ratio",
            "aspect_ratio",
            R.string.details_aspect_ratio,
            arrayListOf(MediaType3.DISC),
            AspectRatioBinder
    ),
    /**
     * Shares R.string.format with COUNT_AS, so two DISC fields show the same label.
     */
    VIDEO_STANDARD(
            "video_standard",
            "video_standard",
            R.string.format,
            arrayListOf(MediaType3.DISC),
            VideoStandardBinder2
    ),
    RELEASE_DATE(
            "release_date",
            "release_date",
            R.string.details_release_date,
            arrayListOf(MediaType3.DISC),
            ReleaseDateBinder
    ),
    COVER_TYPE(
            "cover_type",
            "cover_type",
            R.string.cover_type,
            arrayListOf(MediaType3.DISC),
            CoverTypeBinder
    ),
    MEDIA_TYPE(
            "media_type",
            "media_type",
            R.string.media_type,
            arrayListOf(MediaType3.DISC),
            MediaTypeBinder
    ),
    COUNT_AS(
            "count_as",
            "count_as",
            R.string.format,
            arrayListOf(MediaType3.DISC),
            CountAsBinder
    ),
    EXTRA_FEATURES(
            "extra_features",
            "extra_features",
            R.string.extra_materials,
            arrayListOf(MediaType3.DISC),
            ExtraFeaturesBinder
    ),
    MAX_COVER_WIDTH_FRONT(
            "max_cover_width_front",
            "max_cover_width_front",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            MaxCoverWidthFrontBinder
    ),
    MAX_COVER_HEIGHT_FRONT(
            "max_cover_height_front",
            "max_cover_height_front",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            MaxCoverHeightFrontBinder
    ),
    MAX_COVER_WIDTH_BACK(
            "max_cover_width_back",
            "max_cover_width_back",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            MaxCoverWidthBackBinder
    ),
    MAX_COVER_HEIGHT_BACK(
            "max_cover_height_back",
            "max_cover_height_back",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            MaxCoverHeightBackBinder
    ),
    IS_NO_EXTRA(
            "is_no_extra",
            "is_no_extra",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            IsNoExtraBinder
    ),
    PARENT_ID_ON_SERVER(
            "parent_id_on_server",
            "parent_id_on_server",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            ParentIdOnServerBinder
    ),
    LOCAL_ID(
            "local_id",
            "local_id",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            LocalIdBinder
    ),
    IS_LOCAL(
            "is_local",
            "is_local",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            IsLocalBinder
    ),
    CREATOR_ID(
            "creator_id",
            "creator_id",
            R.string.empty_string,
            arrayListOf(MediaType3.TITLE_LIST),
            CreatorIdBinder
    ),
    IS_OWN_CREATION(
            "own_creation",
            "own_creation",
            R.string.empty_string,
            arrayListOf(MediaType3.TITLE_LIST),
            IsOwnCreationBinder
    ),
    IS_MULTILINGUISTIC(
            "is_multilinguistic",
            "is_multilinguistic",
            R.string.empty_string,
            arrayListOf(MediaType3.TITLE_LIST),
            IsMultilinguisticBinder
    ),
    IS_RANKED(
            "is_ranked",
            "is_ranked",
            R.string.empty_string,
            arrayListOf(MediaType3.TITLE_LIST),
            IsRankedBinder
    ),
    INITIAL_BACKDROP_ID(
            "initial_backdrop_id",
            "initial_backdrop_id",
            R.string.empty_string,
            arrayListOf(MediaType3.TITLE_LIST),
            InitialBackdropIdBinder
    ),
    LIKES(
            "likes_count",
            "likes_count",
            R.string.empty_string,
            arrayListOf(MediaType3.TITLE_LIST),
            LikesBinder
    ),
    PARENTAL_RATING(
            "parental_rating",
            "parental_rating",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            ParentalRatingBinder
    ),
    PARENTAL_DESCRIPTION(
            "parental_description",
            "parental_description",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            ParentalDescriptionBinder2
    ),
    SERIE_PARENTAL_RATING(
            "serie_parental_rating",
            "serie_parental_rating",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            SerieParentalRatingBinder
    ),
    ADULT_PARENTAL_RATING(
            "adult_parental_rating",
            "adult_parental_rating",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            AdultParentalRatingBinder
    ),
    MASTERED_IN_4K(
            "mastered_in_4K",
            "mastered_in_4K",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            Mastered4kBinder
    ),
    IS_SLIP_COVER(
            "slip_cover",
            "slip_cover",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            SlipCoverBinder
    ),
    IS_NO_IMDB_ID(
            "is_no_imdb_id",
            "is_no_imdb_id",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            NoImdbIdBinder
    ),
    EDITION(
            "edition",
            "edition",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            EditionBinder
    ),
    IS_WORK_AS_TV_SERIES(
            "work_as_tvseries",
            "work_as_tvseries",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            WorkAsTvSeriesBinder
    ),
    IS_NO_SUBTITLES(
            "is_no_subtitles",
            "is_no_subtitles",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            NoSubtitlesBinder
    ),
    IS_PERSONS_INHERITED(
            "is_persons_inherited",
            "is_persons_inherited",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            PersonsInheritedBinder
    ),
    IS_DATA_PERSONALIZED(
            "is_data_personalized",
            "is_data_personalized",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            DataPersonalizedBinder
    ),
    IS_COVERS_PERSONALIZED(
            "is_covers_personalized",
            "is_covers_personalized",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            CoversPersonalizedBinder
    ),
    EXCLUDE_FROM_MOBILE_SOFTWARE(
            "_exclude_mobile_software",
            "_exclude_mobile_software",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE),
            ExcludeFromMobileSoftwareBinder
    ),
    TITLE_LOCATIONS(
            "_title_locations",
            "_title_locations",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.TV_SERIES_EPISODE),
            TitleLocationsBinder
    ),
    DUNE_PATHS(
            "_dune_paths",
            "_dune_paths",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC, MediaType3.MOVIE, MediaType3.TV_SERIES_EPISODE),
            DunePathsBinder
    ),
    XBMC_PATHS(
            "_xbmc_paths",
            "_xbmc_paths",
            R.string.empty_string,
            arrayListOf(MediaType3.DISC),
            XbmcPathsBinder
    ),
    TAGLINE(
            "tagline",
            "tagline",
            R.string.details_tagline,
            arrayListOf(MediaType3.MOVIE),
            TaglineBinder
    ),
    BUDGET(
            "budget",
            "budget",
            R.string.details_budget,
            arrayListOf(MediaType3.MOVIE),
            BudgetBinder
    ),
    REVENUE(
            "revenue",
            "revenue",
            R.string.details_revenue,
            arrayListOf(MediaType3.MOVIE),
            RevenueBinder
    ),
    COUNTRY_RELEASE_DATE(
            "country_release_date",
            "country_release_date",
            R.string.details_release_date,
            arrayListOf(MediaType3.MOVIE),
            CountryReleaseDateBinder
    ),
    YOUTUBE_TRAILER(
            "youtube_trailer_id",
            "youtube_trailer_id",
            R.string.youtube_trailer_id,
            arrayListOf(MediaType3.MOVIE),
            YoutubeTrailerBinder
    ),
    COUNTRY_PARENTAL_DESCRIPTION(
            "country_parental_description",
            "country_parental_description",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE),
            ParentalDescriptionBinder
    ),
    PERSONAL_PATH(
            "_path",
            "_path",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE),
            PersonalPathBinder
    ),
    PERSONAL_PATH_TYPE(
            "_path_type",
            "_path_type",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE),
            PersonalPathTypeBinder
    ),
    LOCAL_TRAILER(
            "_local_trailer",
            "_local_trailer",
            R.string.empty_string,
            arrayListOf(MediaType3.MOVIE),
            LocalTrailerBinder
    ),
    /**
     * The second entry keyed "country_id". See RELEASE_COUNTRY.
     */
    ORIGINAL_COUNTRY(
            "country_id",
            "original_country_name",
            R.string.original_country,
            arrayListOf(MediaType3.TV_SERIES),
            OriginalCountryBinder
    ),
    ORIGINAL_AIR_TIME(
            "air_time",
            "air_time",
            R.string.empty_string,
            arrayListOf(MediaType3.TV_SERIES),
            OriginalAirTimeBinder
    ),
    ORIGINAL_NETWORK(
            "network",
            "network",
            R.string.original_network,
            arrayListOf(MediaType3.TV_SERIES),
            OriginalNetworkBinder
    ),
    DISC_RUNNING_TIME(
            "disc_running_time",
            "disc_running_time",
            R.string.empty_string,
            arrayListOf(MediaType3.TV_SERIES),
            DiscRunningTimeBinder
    ),
    COUNTRY_NETWORK(
            "country_network",
            "country_network",
            R.string.network,
            arrayListOf(MediaType3.TV_SERIES),
            CountryNetworkBinder
    ),
    COUNTRY_STATUS(
            "country_status",
            "country_status",
            R.string.status,
            arrayListOf(MediaType3.TV_SERIES),
            CountryStatusBinder
    ),
    COUNTRY_RUNNING_TIME(
            "country_running_time",
            "country_running_time",
            R.string.details_running_time,
            arrayListOf(MediaType3.TV_SERIES),
            CountryRunningTimeBinder
    ),
    COUNTRY_AIR_TIME(
            "country_air_time",
            "country_air_time",
            R.string.air_time,
            arrayListOf(MediaType3.TV_SERIES),
            CountryAirTimeBinder
    ),
    COUNTRY_AIR_DAY(
            "country_air_day",
            "country_air_day",
            R.string.air_day,
            arrayListOf(MediaType3.TV_SERIES),
            CountryAirDayBinder
    ),
    LAST_EPISODE_ADDED(
            "_last_episode_added",
            "_last_episode_added",
            R.string.empty_string,
            arrayListOf(MediaType3.TV_SERIES),
            LastEpisodeAddedBinder
    ),
    LAST_EPISODE_PERSONAL_DATA_CHANGED(
            "_last_episode_personal_data_changed",
            "_last_episode_personal_data_changed",
            R.string.empty_string,
            arrayListOf(MediaType3.TV_SERIES),
            LastEpisodePersonalDataChangedBinder
    ),
    LAST_EPISODE_DATA_CHANGED(
            "last_episode_data_changed",
            "last_episode_data_changed",
            R.string.empty_string,
            arrayListOf(MediaType3.TV_SERIES),
            LastEpisodeDataChangedBinder
    ),
    LAST_EPISODE_COUNTRY_DATA_CHANGED(
            "last_episode_country_data_changed",
            "last_episode_country_data_changed",
            R.string.empty_string,
            arrayListOf(MediaType3.TV_SERIES),
            LastEpisodeCountryDataChangedBinder
    ),
    LAST_EPISODE_NEUTRAL_COUNTRY_DATA_CHANGED(
            "last_episode_country_data_changed_neutral",
            "last_episode_country_data_changed_neutral",
            R.string.empty_string,
            arrayListOf(MediaType3.TV_SERIES),
            LastEpisodeNeutralCountryDataChangedBinder
    ),
    LAST_EPISODE_LANGUAGE_DATA_CHANGED(
            "last_episode_language_data_changed",
            "last_episode_language_data_changed",
            R.string.empty_string,
            arrayListOf(MediaType3.TV_SERIES),
            LastEpisodeLanguageDataChangedBinder
    ),
    LAST_EPISODE_LANGUAGE_ENGLISH_DATA_CHANGED(
            "last_episode_language_data_changed_en",
            "last_episode_language_data_changed_en",
            R.string.empty_string,
            arrayListOf(MediaType3.TV_SERIES),
            LastEpisodeLanguageBinder
    ),
    PRODUCTION_CODE(
            "production_code",
            "production_code",
            R.string.empty_string,
            arrayListOf(MediaType3.TV_SERIES_EPISODE),
            ProductionCodeBinder
    ),
    /**
     * The stored name is "absolut_number" while the constant is ABSOLUTE_NUMBER. Search by the
     * string, not the constant name, when tracing this column.
     */
    ABSOLUTE_NUMBER(
            "absolut_number",
            "absolut_number",
            R.string.empty_string,
            arrayListOf(MediaType3.TV_SERIES_EPISODE),
            AbsoluteNumberBinder
    ),
    DVD_DISC_ID(
            "dvddisc_id",
            "dvddisc_id",
            R.string.empty_string,
            arrayListOf(MediaType3.TV_SERIES_EPISODE),
            DvdDiscIdBinder
    ),
    DVD_SEASON(
            "dvdseason",
            "dvdseason",
            R.string.empty_string,
            arrayListOf(MediaType3.TV_SERIES_EPISODE),
            DvdSeasonBinder
    ),
    DVD_EPISODE_NUMBER(
            "dvdepisode_number",
            "dvdepisode_number",
            R.string.empty_string,
            arrayListOf(MediaType3.TV_SERIES_EPISODE),
            DvdEpisodeNumberBinder
    ),
    DVD_CHAPTER(
            "dvdchapter",
            "dvdchapter",
            R.string.empty_string,
            arrayListOf(MediaType3.TV_SERIES_EPISODE),
            DvdChapterBinder
    ),
    IS_IN_COLLECTION(
            "_is_in_collection",
            "_is_in_collection",
            R.string.empty_string,
            arrayListOf(MediaType3.TV_SERIES_EPISODE),
            IsInCollectionBinder
    ),
    IS_DATA_LOADED(
            "data_loaded",
            "data_loaded",
            R.string.empty_string,
            arrayListOf(MediaType3.TV_SERIES_EPISODE),
            IsDataLoadedBinder
    ),
    SEASON_NUMBER(
            "season_number",
            "season_number",
            R.string.season_number,
            arrayListOf(MediaType3.TV_SERIES_EPISODE),
            SeasonNumberBinder
    ),
    EPISODE_NUMBER(
            "episode_number",
            "episode_number",
            R.string.episode_number,
            arrayListOf(MediaType3.TV_SERIES_EPISODE),
            EpisodeNumberBinder
    ),
    FIRST_AIRED_COUNTRY(
            "first_aired_country",
            "first_aired_country",
            R.string.empty_string,
            arrayListOf(MediaType3.TV_SERIES_EPISODE),
            FirstAiredCountryBinder
    ),
    SERIE_ITEM_ID(
            "serie_item_id",
            "serie_item_id",
            R.string.empty_string,
            arrayListOf(MediaType3.TV_SERIES_EPISODE),
            SerieItemIdBinder
    ),
    IS_COVER_LOADED(
            "cover_loaded",
            "cover_loaded",
            R.string.empty_string,
            arrayListOf(MediaType3.TV_SERIES_EPISODE),
            CoverLoadedBinder
    ),
    IS_IN_DATABASE(
            "_is_in_database",
            "_is_in_database",
            R.string.empty_string,
            arrayListOf(MediaType3.TV_SERIES_EPISODE),
            IsInDatabaseBinder
    ),
    IMAGE_HASH(
            "_imageHash",
            "_imageHash",
            R.string.empty_string,
            arrayListOf(MediaType3.TV_SERIES_EPISODE),
            ImageHashBinder
    );




    /**
     * Both helpers below build a new list on every call, so callers may modify what they receive
     * without affecting the enum.
     */
    companion object {
        /**
         * Returns every entry whose itemTypes contains itemType, in declaration order, so moving
         * an entry changes where it appears in the result. For example, TITLE_LIST yields
         * DUMMY_FIELD_MOVIES, DUMMY_FIELD_TAGS, DUMMY_FIELD_ENGLISH_TAGS, ID_ON_SERVER,
         * COMPLETENESS, TITLE, ENGLISH_TITLE, SORT_TITLE and so on. A type that no entry lists
         * gives an empty list, never null.
         */
        fun getFieldsFor(itemType: MediaType3): ArrayList<ItemField> {
            // values() returns a fresh array on each call, so this scans all entries every time.
            val allFields: Array<ItemField> = values()
            val fieldsForMediaType = ArrayList<ItemField>()
            for (loopField in allFields) {
                // An entry appears at most once, even if its itemTypes listed the same type twice,
                // because each entry is checked once.
                if (loopField.itemTypes.contains(itemType)) {
                    fieldsForMediaType.add(loopField)
                }
            }
            // The result is a new ArrayList, independent of the list built above.
            return ArrayList(fieldsForMediaType)
        }

        /**
         * The getter creates a new list on every access rather than caching one, so each caller
         * gets its own copy.
         */
        val personalFields: ArrayList<ItemField>
            get() {
                // The order is fixed here, not taken from declaration order. The list is not
                // filtered by media type, so PERSONAL_COUNT_AS (DISC only) and
                // PERSONAL_RUNNING_TIME (MOVIE only) appear for every caller. It also holds
                // DUMMY_FIELD_CATEGORIES and DUMMY_FIELD_WATCHED_EVENTS, whose key and columnName
                // are empty and whose handler is null.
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
