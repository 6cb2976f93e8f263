/*
 * Holds, for each item type, the ordered list of detail sections and the fields shown in each
 * section, loaded once from app preferences with hard-coded fallbacks. The object's init reads a
 * sections string and a fields string for each of six item types and parses them with
 * parseSections and parseFields. When the stored value is null or empty it uses getDefaultSections
 * or getDefaultFields instead. Stored section orders for DISC and MOVIE get the PART_OF section
 * inserted once, guarded by a one-time preference flag. The getters hand out the live maps, and
 * saveSections and saveFields refill those maps in place and write the matching strings back, so a
 * saved layout is visible at once through the getters and is what the next load reads.
 */
package app.details.fields

import app.itemdetails.ItemDetailsField as DetailField
import app.itemdetails.DetailsSection
import app.movies.ItemType
import android.text.TextUtils
import settings.AppSettings
import settings.OneTimeFlag
import settings.SettingKey
import java.util.ArrayList
import java.util.HashMap

/**
 * Being a Kotlin object, it is created once, on first access, and init runs then. Preference
 * values changed later by other code are not re-read; only the two save methods below change the
 * maps after that.
 */
object DetailsLayoutSettings
{
    // Section order per item type, filled by init for six types. saveSections clears and refills
    // the existing list rather than replacing it, so a list obtained earlier through
    // getSectionsByType reflects the new order.
    private var sectionsByType: HashMap<ItemType, ArrayList<DetailsSection>>
    // Per item type, a map from section to its ordered field list. Entries built from defaults
    // cover every section except UNDEFINED. Entries parsed from preferences hold only the sections
    // present in the stored string, and may hold UNDEFINED for section names that do not parse.
    private var fieldsByType: HashMap<ItemType, HashMap<DetailsSection, ArrayList<DetailField>>>

    init
    {
        sectionsByType = HashMap()
        fieldsByType = HashMap()

        // Scratch reference reused by the DISC and MOVIE migration blocks below. It points at the
        // list already stored in sectionsByType, so adding to it changes that stored list
        // directly.
        var sections: ArrayList<DetailsSection>?

        val partOfPresented = AppSettings.getPreferences()?.getBoolean(
            OneTimeFlag.NEW_ITEM_DETAILS_SECTION_PART_OF_COLLECTION_WAS_PRESENTED_TO_USER.name,
            false
        ) ?: false

        // TextUtils.isEmpty is true for both null and an empty string. A missing key, a null
        // preferences object and an explicitly empty value therefore all fall back to the
        // defaults, which for DISC already include PART_OF.
        val discSectionsString =
            AppSettings.getPreferences()?.getString(SettingKey.DiscDetailsCustomizationSections.name, null)
        if (TextUtils.isEmpty(discSectionsString))
        {
            sectionsByType[ItemType.DISC] = getDefaultSections(ItemType.DISC)
        }
        else
        {
            // isEmpty returned false, so the string is non-null here and the assertion holds.
            sectionsByType[ItemType.DISC] = parseSections(discSectionsString!!)
            // Until the one-time flag is set, a stored DISC order may lack the PART_OF section. It
            // is inserted at index 1, just after the first entry, or appended when the list has
            // zero or one entries. Example: stored TOP_VIEW,DETAILS becomes [TOP_VIEW, PART_OF,
            // DETAILS], and stored DETAILS becomes [DETAILS, PART_OF]. Only the in-memory list
            // changes here; the stored string is rewritten only when saveSections runs for this
            // type.
            if (!partOfPresented)
            {
                sections = sectionsByType[ItemType.DISC]
                // The contains check keeps PART_OF from appearing twice, for instance when the
                // stored string already held PART_OF or the name PARENT_ITEMS, which parseSections
                // maps to it. A non-empty string whose names all fail to parse yields an empty
                // list, which ends up as [PART_OF].
                if (sections != null && !sections.contains(DetailsSection.PART_OF))
                {
                    if (sections.size > 1)
                    {
                        sections.add(1, DetailsSection.PART_OF)
                    }
                    else
                    {
                        sections.add(DetailsSection.PART_OF)
                    }
                }
            }
        }

        // Same load and PART_OF insertion as for DISC; the MOVIE defaults also already contain
        // PART_OF, so only a stored order can need the insertion.
        val movieSectionsString =
            AppSettings.getPreferences()?.getString(SettingKey.MovieDetailsCustomizationSections.name, null)
        if (TextUtils.isEmpty(movieSectionsString))
        {
            sectionsByType[ItemType.MOVIE] = getDefaultSections(ItemType.MOVIE)
        }
        else
        {
            sectionsByType[ItemType.MOVIE] = parseSections(movieSectionsString!!)
            if (!partOfPresented)
            {
                sections = sectionsByType[ItemType.MOVIE]
                if (sections != null && !sections.contains(DetailsSection.PART_OF))
                {
                    if (sections.size > 1)
                    {
                        sections.add(1, DetailsSection.PART_OF)
                    }
                    else
                    {
                        sections.add(DetailsSection.PART_OF)
                    }
                }
            }
        }

        // From here on no insertion step runs: none of the remaining four types lists PART_OF in
        // its defaults or in getAllowedSections.
        val tvSeriesSectionsString =
            AppSettings.getPreferences()?.getString(SettingKey.TvSeriesDetailsCustomizationSections.name, null)
        if (TextUtils.isEmpty(tvSeriesSectionsString))
        {
            sectionsByType[ItemType.TV_SERIES] = getDefaultSections(ItemType.TV_SERIES)
        }
        else
        {
            sectionsByType[ItemType.TV_SERIES] = parseSections(tvSeriesSectionsString!!)
        }

        // Episode, movie-collection and list section orders follow the same load-or-default
        // pattern with nothing extra.
        val episodeSectionsString = AppSettings.getPreferences()
            ?.getString(SettingKey.TvSeriesEpisodeDetailsCustomizationSections.name, null)
        if (TextUtils.isEmpty(episodeSectionsString))
        {
            sectionsByType[ItemType.TV_SERIES_EPISODE] =
                getDefaultSections(ItemType.TV_SERIES_EPISODE)
        }
        else
        {
            sectionsByType[ItemType.TV_SERIES_EPISODE] = parseSections(episodeSectionsString!!)
        }

        val collectionSectionsString =
            AppSettings.getPreferences()?.getString(SettingKey.MovieCollectionDetailsCustomizationSections.name, null)
        if (TextUtils.isEmpty(collectionSectionsString))
        {
            sectionsByType[ItemType.MOVIE_COLLECTION] =
                getDefaultSections(ItemType.MOVIE_COLLECTION)
        }
        else
        {
            sectionsByType[ItemType.MOVIE_COLLECTION] = parseSections(collectionSectionsString!!)
        }

        val listSectionsString =
            AppSettings.getPreferences()?.getString(SettingKey.ListDetailsCustomizationSections.name, null)
        if (TextUtils.isEmpty(listSectionsString))
        {
            sectionsByType[ItemType.TITLE_LIST] = getDefaultSections(ItemType.TITLE_LIST)
        }
        else
        {
            sectionsByType[ItemType.TITLE_LIST] = parseSections(listSectionsString!!)
        }

        // Remember that the "part of" section was added to saved section orders.
        if (!partOfPresented)
        {
            // The flag is set after every section order is loaded, whether or not an insertion
            // happened, so a fresh install with only defaults also marks the step as done. commit
            // writes synchronously and its boolean result is ignored. With null preferences
            // nothing is written, the flag stays false and the insertion is attempted again on the
            // next load.
            AppSettings.getPreferences()?.edit()?.putBoolean(
                OneTimeFlag.NEW_ITEM_DETAILS_SECTION_PART_OF_COLLECTION_WAS_PRESENTED_TO_USER.name,
                true
            )?.commit()
        }

        // Field layouts load the same way, one key per item type, with no insertion step.
        // getDefaultFields supplies a full section-to-fields map when nothing is stored.
        val discFieldsString =
            AppSettings.getPreferences()?.getString(SettingKey.DiscDetailsCustomizationFields.name, null)
        if (TextUtils.isEmpty(discFieldsString))
        {
            fieldsByType[ItemType.DISC] = getDefaultFields(ItemType.DISC)
        }
        else
        {
            fieldsByType[ItemType.DISC] = parseFields(discFieldsString!!)
        }

        val movieFieldsString =
            AppSettings.getPreferences()?.getString(SettingKey.MovieDetailsCustomizationFields.name, null)
        if (TextUtils.isEmpty(movieFieldsString))
        {
            fieldsByType[ItemType.MOVIE] = getDefaultFields(ItemType.MOVIE)
        }
        else
        {
            fieldsByType[ItemType.MOVIE] = parseFields(movieFieldsString!!)
        }

        val tvSeriesFieldsString =
            AppSettings.getPreferences()?.getString(SettingKey.TvSeriesDetailsCustomizationFields.name, null)
        if (TextUtils.isEmpty(tvSeriesFieldsString))
        {
            fieldsByType[ItemType.TV_SERIES] = getDefaultFields(ItemType.TV_SERIES)
        }
        else
        {
            fieldsByType[ItemType.TV_SERIES] = parseFields(tvSeriesFieldsString!!)
        }

        val episodeFieldsString =
            AppSettings.getPreferences()?.getString(SettingKey.TvSeriesEpisodeDetailsCustomizationFields.name, null)
        if (TextUtils.isEmpty(episodeFieldsString))
        {
            fieldsByType[ItemType.TV_SERIES_EPISODE] =
                getDefaultFields(ItemType.TV_SERIES_EPISODE)
        }
        else
        {
            fieldsByType[ItemType.TV_SERIES_EPISODE] = parseFields(episodeFieldsString!!)
        }

        val collectionFieldsString =
            AppSettings.getPreferences()?.getString(SettingKey.MovieCollectionDetailsCustomizationFields.name, null)
        if (TextUtils.isEmpty(collectionFieldsString))
        {
            fieldsByType[ItemType.MOVIE_COLLECTION] =
                getDefaultFields(ItemType.MOVIE_COLLECTION)
        }
        else
        {
            fieldsByType[ItemType.MOVIE_COLLECTION] = parseFields(collectionFieldsString!!)
        }

        val listFieldsString =
            AppSettings.getPreferences()?.getString(SettingKey.ListDetailsCustomizationFields.name, null)
        if (TextUtils.isEmpty(listFieldsString))
        {
            fieldsByType[ItemType.TITLE_LIST] = getDefaultFields(ItemType.TITLE_LIST)
        }
        else
        {
            fieldsByType[ItemType.TITLE_LIST] = parseFields(listFieldsString!!)
        }
    }

    // Parses a fields string of semicolon-separated chunks, each a section name followed by
    // comma-separated field names. Example: DETAILS,GENRES,IMDB_ID;COMPLETENESS gives DETAILS
    // mapped to [GENRES, IMDB_ID] and COMPLETENESS mapped to its three fixed fields. Sections
    // missing from the string are missing from the result, and a section named in two chunks keeps
    // the fields of the later chunk.
    private fun parseFields(fieldsString: String): HashMap<DetailsSection, ArrayList<DetailField>>
    {
        val fieldsHashMap = HashMap<DetailsSection, ArrayList<DetailField>>()

        val sections = TextUtils.split(fieldsString, ";")
        // Declared outside the loop so the value assigned at index 0 of a chunk is still in scope
        // when that chunk's fields are stored after the inner loop.
        var sectionName: DetailsSection = DetailsSection.UNDEFINED
        for (section in sections)
        {
            // A fresh list per chunk, so no two sections share a field list, even when two chunks
            // name the same section.
            val fields = ArrayList<DetailField>()
            // Index 0 is the section name and every later index a field name. TextUtils.split
            // keeps empty pieces, so DETAILS with a trailing comma, which saveFields writes for an
            // empty field list, splits into DETAILS and an empty string, and the empty piece is
            // skipped below.
            val sectionSplit = TextUtils.split(section, ",")
            val sectionSplitLength = sectionSplit.size
            for (sectionSplitIndex in 0 until sectionSplitLength)
            {
                if (sectionSplitIndex == 0)
                {
                    // Section name part

                    try
                    {
                        // When the configuration for some section gets deleted valueOf() can throw an exception.
                        sectionName = DetailsSection.valueOf(sectionSplit[sectionSplitIndex])
                    }
                    catch (e: Exception)
                    {
                        // The stored name PARENT_ITEMS is read as PART_OF. Any other unknown name
                        // becomes UNDEFINED, so all such chunks share the single UNDEFINED entry,
                        // and each overwrites the fields of the one before.
                        sectionName = if ("PARENT_ITEMS" == sectionSplit[sectionSplitIndex]) {
                            DetailsSection.PART_OF
                        } else {
                            DetailsSection.UNDEFINED
                        }
                    }
                }
                else
                {
                    // Fields part
                    if (!TextUtils.isEmpty(sectionSplit[sectionSplitIndex]))
                    {
                        // If there is a field attribute set (it's not empty) try to parse it
                        var field = DetailField.UNDEFINED
                        // valueOf throws IllegalArgumentException for a name with no matching
                        // constant. The empty catch leaves field as UNDEFINED, so such names are
                        // dropped instead of failing the whole load.
                        try
                        {
                            // When the configuration for some field gets deleted valueOf() can throw an exception.
                            field = DetailField.valueOf(sectionSplit[sectionSplitIndex])
                        }
                        catch (e: Exception)
                        {
                        }
                        if (field != DetailField.UNDEFINED)
                        {
                            // Avoid adding UNDEFINED fields
                            fields.add(field)
                        }
                    }
                }
            }
            // Whatever fields were stored for COMPLETENESS are replaced by all three completeness
            // fields. This also holds for MOVIE_COLLECTION and TITLE_LIST, whose defaults from
            // getDefaultFieldsForSection list only two of them.
            if (sectionName == DetailsSection.COMPLETENESS)
            {
                // The "completeness" section always uses all of its fields.
                fieldsHashMap[sectionName] = arrayListOf(
                        DetailField.COMPLETENESS_SUMMARY,
                        DetailField.COMPLETENESS_DETAILS,
                        DetailField.COMPLETENESS_ADD_MISSING_DATA_BUTTON)
            }
            else
            {
                // An unknown section lands here under UNDEFINED; saveFields skips that key, so
                // such an entry is never written back.
                fieldsHashMap[sectionName] = fields
            }
        }

        return fieldsHashMap
    }

    // Parses a comma-separated list of section names, keeping stored order. Names that match no
    // constant are dropped, except PARENT_ITEMS, which is read as PART_OF; duplicates are kept.
    // Example: TOP_VIEW,PARENT_ITEMS,UNKNOWN gives [TOP_VIEW, PART_OF].
    private fun parseSections(sectionsString: String): ArrayList<DetailsSection>
    {
        val sections = ArrayList<DetailsSection>()
        // Empty pieces are kept by TextUtils.split, so a doubled comma yields an empty name that
        // valueOf rejects and the catch drops.
        val sectionsSplit = TextUtils.split(sectionsString, ",")
        for (aSectionsSplit in sectionsSplit)
        {
            try
            {
                // When the configuration for some section gets deleted valueOf() can throw an exception.
                sections.add(DetailsSection.valueOf(aSectionsSplit))
            }
            catch (e: Exception)
            {
                if ("PARENT_ITEMS" == aSectionsSplit) {
                    sections.add(DetailsSection.PART_OF)
                }
            }
        }
        return sections
    }

    // Builds a map with an entry for every section except UNDEFINED, each holding the list from
    // getDefaultFieldsForSection for this type. Sections the type never shows are included too,
    // often with empty lists. Each call creates new lists, so callers may change the result
    // without touching the defaults.
    fun getDefaultFields(collectionItemType: ItemType): HashMap<DetailsSection, ArrayList<DetailField>>
    {
        val fields = HashMap<DetailsSection, ArrayList<DetailField>>()
        // values() includes UNDEFINED, which is skipped so default maps never carry an UNDEFINED
        // key.
        for (section in DetailsSection.values())
        {
            if (section != DetailsSection.UNDEFINED)
            {
                fields[section] = getDefaultFieldsForSection(collectionItemType, section)
            }
        }
        return fields
    }

    // Lists the sections that may be shown for a type, in a fixed order. For DISC and MOVIE it
    // adds FULL_CAST and FULL_CREW to what getDefaultSections returns. For the other four listed
    // types the two methods give the same sections, and unlisted types get an empty list. None of
    // the lists includes UNDEFINED, COMMENTS or REVIEWS.
    fun getAllowedSections(collectionItemType: ItemType): ArrayList<DetailsSection>
    {
        // when is used as an expression, so the chosen branch's list is the result; arrayListOf
        // builds a new mutable list on each call.
        val sections: ArrayList<DetailsSection> = when (collectionItemType) {
            ItemType.DISC -> {
                arrayListOf(
                        DetailsSection.TOP_VIEW,
                        DetailsSection.COMPLETENESS,
                        DetailsSection.CONNECTED_ITEMS_SUMMARY,
                        DetailsSection.PART_OF,
                        DetailsSection.PERSONAL_DATA,
                        DetailsSection.DETAILS,
                        DetailsSection.DESCRIPTION,
                        DetailsSection.EXTRA_FEATURES,
                        DetailsSection.TOP_CAST,
                        DetailsSection.TOP_CREW,
                        DetailsSection.FULL_CAST,
                        DetailsSection.FULL_CREW,
                        DetailsSection.AUDIO_TRACKS,
                        DetailsSection.SUBTITLES,
                        DetailsSection.FOOTER_VIEW)
            }
            ItemType.MOVIE -> {
                arrayListOf(
                        DetailsSection.TOP_VIEW,
                        DetailsSection.COMPLETENESS,
                        DetailsSection.CONNECTED_ITEMS_SUMMARY,
                        DetailsSection.PART_OF,
                        DetailsSection.COUNTRY_AND_LANGUAGE,
                        DetailsSection.PERSONAL_DATA,
                        DetailsSection.DETAILS,
                        DetailsSection.DETAILS_COUNTRY,
                        DetailsSection.DESCRIPTION,
                        DetailsSection.TOP_CAST,
                        DetailsSection.TOP_CREW,
                        DetailsSection.FULL_CAST,
                        DetailsSection.FULL_CREW,
                        DetailsSection.PRODUCTION_COUNTRIES,
                        DetailsSection.SPOKEN_LANGUAGES,
                        DetailsSection.FOOTER_VIEW)
            }
            ItemType.TV_SERIES -> {
                arrayListOf(
                        DetailsSection.TOP_VIEW,
                        DetailsSection.COMPLETENESS,
                        DetailsSection.CONNECTED_ITEMS_SUMMARY,
                        DetailsSection.COUNTRY_AND_LANGUAGE,
                        DetailsSection.PERSONAL_DATA,
                        DetailsSection.DETAILS,
                        DetailsSection.DETAILS_COUNTRY,
                        DetailsSection.DESCRIPTION,
                        DetailsSection.TOP_CAST,
                        DetailsSection.TOP_CREW,
                        DetailsSection.FULL_CAST,
                        DetailsSection.FULL_CREW,
                        DetailsSection.FOOTER_VIEW)
            }
            ItemType.TV_SERIES_EPISODE -> {
                arrayListOf(
                        DetailsSection.TOP_VIEW,
                        DetailsSection.COMPLETENESS,
                        DetailsSection.COUNTRY_AND_LANGUAGE,
                        DetailsSection.PERSONAL_DATA,
                        DetailsSection.DETAILS,
                        DetailsSection.DETAILS_COUNTRY,
                        DetailsSection.DESCRIPTION,
                        DetailsSection.TOP_CAST,
                        DetailsSection.TOP_CREW,
                        DetailsSection.FULL_CAST,
                        DetailsSection.FULL_CREW,
                        DetailsSection.FOOTER_VIEW)
            }
            ItemType.MOVIE_COLLECTION -> {
                arrayListOf(
                        DetailsSection.TOP_VIEW,
                        DetailsSection.COMPLETENESS,
                        DetailsSection.COUNTRY_AND_LANGUAGE,
                        DetailsSection.CHILDREN_FLOW,
                        DetailsSection.PERSONAL_DATA,
                        DetailsSection.DETAILS,
                        DetailsSection.DETAILS_COUNTRY,
                        DetailsSection.DESCRIPTION,
                        DetailsSection.FOOTER_VIEW)
            }
            ItemType.TITLE_LIST -> {
                arrayListOf(
                        DetailsSection.TOP_VIEW,
                        DetailsSection.TAGS_FLOW,
                        DetailsSection.DESCRIPTION,
                        DetailsSection.CHILDREN_ITEM_COLLECTION)
            }
            else -> {
                // Simply return an empty ArrayList<>().
                ArrayList()
            }
        }
        return sections
    }

    // Returns the default ordered field list for one section of one item type. Each inner when
    // expression names every DetailsSection constant with no else branch, so Kotlin requires it to
    // stay exhaustive. Adding a constant to the enum stops compilation until each of the six item
    // types gives it a list. Item types without an outer branch get an empty list for every
    // section.
    fun getDefaultFieldsForSection(collectionItemType: ItemType, section: DetailsSection): ArrayList<DetailField>
    {
        val fields: ArrayList<DetailField> = when (collectionItemType)
        {
            // DISC is the only type with default EXTRA_FEATURES fields. Its
            // CONNECTED_ITEMS_SUMMARY names four connected item kinds, where TV_SERIES names two.
            ItemType.DISC -> when (section)
            {
                // UNDEFINED gets an empty list under every type; getDefaultFields never asks for
                // it.
                DetailsSection.UNDEFINED -> ArrayList()
                DetailsSection.FOOTER_VIEW -> ArrayList()
                DetailsSection.TOP_VIEW -> ArrayList()
                DetailsSection.PERSONAL_DATA -> arrayListOf(
                    DetailField.PERSONAL_COLLECTION_NUMBER,
                    DetailField.PERSONAL_GROUP,
                    DetailField.PERSONAL_ADDED_DATE,
                    DetailField.PERSONAL_LENT,
                    DetailField.PERSONAL_PURCHASED,
                    DetailField.PERSONAL_ESTIMATED_VALUE,
                    DetailField.PERSONAL_CONDITION,
                    DetailField.PERSONAL_LOCATION,
                    DetailField.PERSONAL_RATING,
                    DetailField.PERSONAL_CATEGORIES,
                    DetailField.PERSONAL_TITLE,
                    DetailField.PERSONAL_SORT_TITLE,
                    DetailField.PERSONAL_TAGS,
                    DetailField.PERSONAL_NOTES,
                    DetailField.PERSONAL_INVISIBLE_TO_FRIENDS,
                    DetailField.PERSONAL_EXCLUDE_FROM_ONLINE_COLLECTION,
                    DetailField.PERSONAL_COUNT_AS
                )
                DetailsSection.COMPLETENESS -> arrayListOf(
                    DetailField.COMPLETENESS_SUMMARY,
                    DetailField.COMPLETENESS_DETAILS,
                    DetailField.COMPLETENESS_ADD_MISSING_DATA_BUTTON
                )
                DetailsSection.DETAILS -> arrayListOf(
                    DetailField.ORIGINAL_TITLE,
                    DetailField.COUNTRY_NAME,
                    DetailField.EDITION,
                    DetailField.MEDIA_TYPE,
                    DetailField.DISC_ITEM_TYPES,
                    DetailField.DIGITAL_COPIES,
                    DetailField.REGION_CODES,
                    DetailField.HIGH_DYNAMIC_RANGES,
                    DetailField.COVER_TYPE,
                    DetailField.GENRES,
                    DetailField.RUNNING_TIME,
                    DetailField.BARCODE,
                    DetailField.RELEASE_DATE,
                    DetailField.MASTERED4K,
                    DetailField.ASPECT_RATIO,
                    DetailField.VIDEO_STANDARD,
                    DetailField.PARENTAL_RATING,
                    DetailField.DISCS,
                    DetailField.IMDB_ID,
                    DetailField.STUDIOS,
                    DetailField.COUNT_AS
                )
                DetailsSection.DETAILS_COUNTRY -> ArrayList()
                DetailsSection.AUDIO_TRACKS -> ArrayList()
                DetailsSection.SUBTITLES -> ArrayList()
                DetailsSection.FULL_CAST -> ArrayList()
                DetailsSection.FULL_CREW -> ArrayList()
                DetailsSection.DESCRIPTION -> arrayListOf(DetailField.DESCRIPTION)
                DetailsSection.EXTRA_FEATURES -> arrayListOf(DetailField.EXTRA_FEATURES)
                DetailsSection.TOP_CAST -> ArrayList()
                DetailsSection.TOP_CREW -> ArrayList()
                DetailsSection.CONNECTED_ITEMS_SUMMARY -> arrayListOf(
                    DetailField.CONNECTED_EPISODES,
                    DetailField.CONNECTED_TV_SERIES,
                    DetailField.CONNECTED_MOVIE_ITEM,
                    DetailField.CONNECTED_DISC_TITLES
                )
                DetailsSection.PART_OF -> arrayListOf(DetailField.PART_OF_CONTENT)
                DetailsSection.COUNTRY_AND_LANGUAGE -> ArrayList()
                DetailsSection.PRODUCTION_COUNTRIES -> ArrayList()
                DetailsSection.SPOKEN_LANGUAGES -> ArrayList()
                DetailsSection.CHILDREN_FLOW -> ArrayList()
                DetailsSection.CHILDREN_ITEM_COLLECTION -> ArrayList()
                DetailsSection.TAGS_FLOW -> ArrayList()
                DetailsSection.COMMENTS -> ArrayList()
                DetailsSection.REVIEWS -> arrayListOf(DetailField.REVIEW_LIST)
            }
            // MOVIE's PERSONAL_DATA list has PERSONAL_TYPE and the fields from
            // PERSONAL_RUNNING_TIME to PERSONAL_AUDIO_CHANNELS, which the DISC list lacks, and it
            // has no PERSONAL_COUNT_AS. Its DETAILS_COUNTRY holds three fields where DISC gives
            // none.
            ItemType.MOVIE -> when (section)
            {
                DetailsSection.UNDEFINED -> ArrayList()
                DetailsSection.FOOTER_VIEW -> ArrayList()
                DetailsSection.TOP_VIEW -> ArrayList()
                DetailsSection.PERSONAL_DATA -> arrayListOf(
                    DetailField.PERSONAL_COLLECTION_NUMBER,
                    DetailField.PERSONAL_GROUP,
                    DetailField.PERSONAL_ADDED_DATE,
                    DetailField.PERSONAL_LENT,
                    DetailField.PERSONAL_PURCHASED,
                    DetailField.PERSONAL_ESTIMATED_VALUE,
                    DetailField.PERSONAL_CONDITION,
                    DetailField.PERSONAL_LOCATION,
                    DetailField.PERSONAL_TYPE,
                    DetailField.PERSONAL_RATING,
                    DetailField.PERSONAL_CATEGORIES,
                    DetailField.PERSONAL_TITLE,
                    DetailField.PERSONAL_SORT_TITLE,
                    DetailField.PERSONAL_TAGS,
                    DetailField.PERSONAL_NOTES,
                    DetailField.PERSONAL_INVISIBLE_TO_FRIENDS,
                    DetailField.PERSONAL_EXCLUDE_FROM_ONLINE_COLLECTION,
                    DetailField.PERSONAL_RUNNING_TIME,
                    DetailField.PERSONAL_VIDEO_STANDARD,
                    DetailField.PERSONAL_3D,
                    DetailField.PERSONAL_ASPECT_RATIO,
                    DetailField.PERSONAL_HIGH_DYNAMIC_RANGE,
                    DetailField.PERSONAL_AUDIO_FORMAT,
                    DetailField.PERSONAL_AUDIO_CHANNELS
                )
                DetailsSection.COMPLETENESS -> arrayListOf(
                    DetailField.COMPLETENESS_SUMMARY,
                    DetailField.COMPLETENESS_DETAILS,
                    DetailField.COMPLETENESS_ADD_MISSING_DATA_BUTTON
                )
                DetailsSection.DETAILS -> arrayListOf(
                    DetailField.ORIGINAL_TITLE,
                    DetailField.STATUS,
                    DetailField.GENRES,
                    DetailField.RUNNING_TIME,
                    DetailField.PRODUCTION_COMPANIES,
                    DetailField.PRODUCTION_COUNTRIES,
                    DetailField.SPOKEN_LANGUAGES,
                    DetailField.BUDGET,
                    DetailField.REVENUE,
                    DetailField.TAG_LINE,
                    DetailField.IMDB_ID
                )
                DetailsSection.DETAILS_COUNTRY -> arrayListOf(
                    DetailField.COUNTRY_RELEASE_DATE,
                    DetailField.COUNTRY_PARENTAL_RATING,
                    DetailField.COUNTRY_WEBSITE
                )
                DetailsSection.AUDIO_TRACKS -> ArrayList()
                DetailsSection.SUBTITLES -> ArrayList()
                DetailsSection.FULL_CAST -> ArrayList()
                DetailsSection.FULL_CREW -> ArrayList()
                DetailsSection.DESCRIPTION -> arrayListOf(DetailField.DESCRIPTION)
                DetailsSection.EXTRA_FEATURES -> ArrayList()
                DetailsSection.TOP_CAST -> ArrayList()
                DetailsSection.TOP_CREW -> ArrayList()
                DetailsSection.CONNECTED_ITEMS_SUMMARY -> ArrayList()
                DetailsSection.PART_OF -> arrayListOf(DetailField.PART_OF_CONTENT)
                DetailsSection.COUNTRY_AND_LANGUAGE -> arrayListOf(
                    DetailField.SETTINGS_COUNTRY_NAME,
                    DetailField.SETTINGS_LANGUAGE
                )
                DetailsSection.PRODUCTION_COUNTRIES -> ArrayList()
                DetailsSection.SPOKEN_LANGUAGES -> ArrayList()
                DetailsSection.CHILDREN_FLOW -> ArrayList() // Movies don't support this section.
                DetailsSection.CHILDREN_ITEM_COLLECTION -> ArrayList()
                DetailsSection.TAGS_FLOW -> ArrayList()
                DetailsSection.COMMENTS -> ArrayList()
                DetailsSection.REVIEWS -> arrayListOf(DetailField.REVIEW_LIST)
            }
            // TV_SERIES gives no PART_OF fields. Its PERSONAL_DATA list leaves out PERSONAL_LENT,
            // PERSONAL_PURCHASED, PERSONAL_ESTIMATED_VALUE, PERSONAL_CONDITION and
            // PERSONAL_LOCATION, which DISC and MOVIE carry.
            ItemType.TV_SERIES -> when (section)
            {
                DetailsSection.UNDEFINED -> ArrayList()
                DetailsSection.FOOTER_VIEW -> ArrayList()
                DetailsSection.TOP_VIEW -> ArrayList()
                DetailsSection.PERSONAL_DATA -> arrayListOf(
                    DetailField.PERSONAL_COLLECTION_NUMBER,
                    DetailField.PERSONAL_GROUP,
                    DetailField.PERSONAL_ADDED_DATE,
                    DetailField.PERSONAL_TYPE,
                    DetailField.PERSONAL_RATING,
                    DetailField.PERSONAL_CATEGORIES,
                    DetailField.PERSONAL_TITLE,
                    DetailField.PERSONAL_SORT_TITLE,
                    DetailField.PERSONAL_TAGS,
                    DetailField.PERSONAL_NOTES,
                    DetailField.PERSONAL_INVISIBLE_TO_FRIENDS,
                    DetailField.PERSONAL_EXCLUDE_FROM_ONLINE_COLLECTION
                )
                DetailsSection.COMPLETENESS -> arrayListOf(
                    DetailField.COMPLETENESS_SUMMARY,
                    DetailField.COMPLETENESS_DETAILS,
                    DetailField.COMPLETENESS_ADD_MISSING_DATA_BUTTON
                )
                DetailsSection.DETAILS -> arrayListOf(
                    DetailField.STATUS,
                    DetailField.COUNTRY_NAME,
                    DetailField.NETWORK,
                    DetailField.GENRES,
                    DetailField.RUNNING_TIME,
                    DetailField.FIRST_AIRED,
                    DetailField.AIRTIME,
                    DetailField.IMDB_ID
                )
                DetailsSection.DETAILS_COUNTRY -> arrayListOf(
                    DetailField.COUNTRY_STATUS,
                    DetailField.COUNTRY_NETWORK,
                    DetailField.COUNTRY_RUNNING_TIME,
                    DetailField.COUNTRY_FIRST_AIRED,
                    DetailField.COUNTRY_AIR_DAY,
                    DetailField.COUNTRY_AIR_TIME,
                    DetailField.COUNTRY_PARENTAL_RATING
                )
                DetailsSection.AUDIO_TRACKS -> ArrayList()
                DetailsSection.SUBTITLES -> ArrayList()
                DetailsSection.FULL_CAST -> ArrayList()
                DetailsSection.FULL_CREW -> ArrayList()
                DetailsSection.DESCRIPTION -> arrayListOf(DetailField.DESCRIPTION)
                DetailsSection.EXTRA_FEATURES -> ArrayList()
                DetailsSection.TOP_CAST -> ArrayList()
                DetailsSection.TOP_CREW -> ArrayList()
                DetailsSection.CONNECTED_ITEMS_SUMMARY -> arrayListOf(
                    DetailField.CONNECTED_EPISODES,
                    DetailField.CONNECTED_DISC_TITLES
                )
                DetailsSection.PART_OF -> ArrayList() // TV Series items can't be part of other items.
                DetailsSection.COUNTRY_AND_LANGUAGE -> arrayListOf(
                    DetailField.SETTINGS_COUNTRY_NAME,
                    DetailField.SETTINGS_LANGUAGE
                )
                DetailsSection.PRODUCTION_COUNTRIES -> ArrayList()
                DetailsSection.SPOKEN_LANGUAGES -> ArrayList()
                DetailsSection.CHILDREN_FLOW -> ArrayList() // TV Series don't support flow containing episodes.
                DetailsSection.CHILDREN_ITEM_COLLECTION -> ArrayList()
                DetailsSection.TAGS_FLOW -> ArrayList()
                DetailsSection.COMMENTS -> ArrayList()
                DetailsSection.REVIEWS -> arrayListOf(DetailField.REVIEW_LIST)
            }
            // Episodes carry the shortest lists. PERSONAL_DATA holds only PERSONAL_RATING, and
            // DETAILS holds only the two first-aired fields and IMDB_ID.
            ItemType.TV_SERIES_EPISODE -> when (section)
            {
                DetailsSection.UNDEFINED -> ArrayList()
                DetailsSection.FOOTER_VIEW -> ArrayList()
                DetailsSection.TOP_VIEW -> ArrayList()
                DetailsSection.PERSONAL_DATA -> arrayListOf(DetailField.PERSONAL_RATING)
                DetailsSection.COMPLETENESS -> arrayListOf(
                    DetailField.COMPLETENESS_SUMMARY,
                    DetailField.COMPLETENESS_DETAILS,
                    DetailField.COMPLETENESS_ADD_MISSING_DATA_BUTTON
                )
                DetailsSection.DETAILS -> arrayListOf(
                    DetailField.FIRST_AIRED,
                    DetailField.FIRST_AIRED_COUNTRY,
                    DetailField.IMDB_ID
                )
                DetailsSection.DETAILS_COUNTRY -> arrayListOf(DetailField.COUNTRY_FIRST_AIRED)
                DetailsSection.AUDIO_TRACKS -> ArrayList()
                DetailsSection.SUBTITLES -> ArrayList()
                DetailsSection.FULL_CAST -> ArrayList()
                DetailsSection.FULL_CREW -> ArrayList()
                DetailsSection.DESCRIPTION -> arrayListOf(DetailField.DESCRIPTION)
                DetailsSection.EXTRA_FEATURES -> ArrayList()
                DetailsSection.TOP_CAST -> ArrayList()
                DetailsSection.TOP_CREW -> ArrayList()
                DetailsSection.CONNECTED_ITEMS_SUMMARY -> ArrayList()
                DetailsSection.PART_OF -> ArrayList() // TV Series Episodes can't be part of other items.
                DetailsSection.COUNTRY_AND_LANGUAGE -> arrayListOf(
                    DetailField.SETTINGS_COUNTRY_NAME,
                    DetailField.SETTINGS_LANGUAGE
                )
                DetailsSection.PRODUCTION_COUNTRIES -> ArrayList()
                DetailsSection.SPOKEN_LANGUAGES -> ArrayList()
                DetailsSection.CHILDREN_FLOW -> ArrayList() // Episodes don't support flow containing episodes.
                DetailsSection.CHILDREN_ITEM_COLLECTION -> ArrayList()
                DetailsSection.TAGS_FLOW -> ArrayList()
                DetailsSection.COMMENTS -> ArrayList()
                DetailsSection.REVIEWS -> arrayListOf(DetailField.REVIEW_LIST)
            }
            // MOVIE_COLLECTION and TITLE_LIST are the two types whose COMPLETENESS default omits
            // COMPLETENESS_ADD_MISSING_DATA_BUTTON and whose CHILDREN_FLOW holds COVERS_FLOW.
            // parseFields still restores all three completeness fields whenever a stored string
            // names COMPLETENESS.
            ItemType.MOVIE_COLLECTION -> when (section)
            {
                DetailsSection.UNDEFINED -> ArrayList()
                DetailsSection.FOOTER_VIEW -> ArrayList()
                DetailsSection.TOP_VIEW -> ArrayList()
                DetailsSection.PERSONAL_DATA -> arrayListOf(
                    DetailField.PERSONAL_COLLECTION_NUMBER,
                    DetailField.PERSONAL_GROUP,
                    DetailField.PERSONAL_ADDED_DATE,
                    DetailField.PERSONAL_RATING,
                    DetailField.PERSONAL_CATEGORIES,
                    DetailField.PERSONAL_TITLE,
                    DetailField.PERSONAL_SORT_TITLE,
                    DetailField.PERSONAL_TAGS,
                    DetailField.PERSONAL_NOTES,
                    DetailField.PERSONAL_INVISIBLE_TO_FRIENDS,
                    DetailField.PERSONAL_EXCLUDE_FROM_ONLINE_COLLECTION
                )
                DetailsSection.COMPLETENESS -> arrayListOf(
                    DetailField.COMPLETENESS_SUMMARY,
                    DetailField.COMPLETENESS_DETAILS
                )
                DetailsSection.DETAILS -> arrayListOf(DetailField.ORIGINAL_TITLE)
                DetailsSection.DETAILS_COUNTRY -> arrayListOf(DetailField.COUNTRY_WEBSITE)
                DetailsSection.AUDIO_TRACKS -> ArrayList()
                DetailsSection.SUBTITLES -> ArrayList()
                DetailsSection.FULL_CAST -> ArrayList()
                DetailsSection.FULL_CREW -> ArrayList()
                DetailsSection.DESCRIPTION -> arrayListOf(DetailField.DESCRIPTION)
                DetailsSection.EXTRA_FEATURES -> ArrayList()
                DetailsSection.TOP_CAST -> ArrayList()
                DetailsSection.TOP_CREW -> ArrayList()
                DetailsSection.CONNECTED_ITEMS_SUMMARY -> ArrayList()
                DetailsSection.PART_OF -> ArrayList() // Movie Collections can't be part of other items.
                DetailsSection.COUNTRY_AND_LANGUAGE -> arrayListOf(
                    DetailField.SETTINGS_COUNTRY_NAME,
                    DetailField.SETTINGS_LANGUAGE
                )
                DetailsSection.PRODUCTION_COUNTRIES -> ArrayList()
                DetailsSection.SPOKEN_LANGUAGES -> ArrayList()
                DetailsSection.CHILDREN_FLOW -> arrayListOf(DetailField.COVERS_FLOW)
                DetailsSection.CHILDREN_ITEM_COLLECTION -> ArrayList()
                DetailsSection.TAGS_FLOW -> ArrayList()
                DetailsSection.COMMENTS -> ArrayList()
                DetailsSection.REVIEWS -> arrayListOf(DetailField.REVIEW_LIST)
            }
            // TITLE_LIST is the only type with fields for CHILDREN_ITEM_COLLECTION and TAGS_FLOW,
            // two of the four sections getDefaultSections gives it. Its COUNTRY_AND_LANGUAGE holds
            // only SETTINGS_LANGUAGE.
            ItemType.TITLE_LIST -> when (section)
            {
                DetailsSection.UNDEFINED -> ArrayList()
                DetailsSection.FOOTER_VIEW -> ArrayList()
                DetailsSection.TOP_VIEW -> ArrayList()
                DetailsSection.PERSONAL_DATA -> arrayListOf(
                    DetailField.PERSONAL_COLLECTION_NUMBER,
                    DetailField.PERSONAL_GROUP,
                    DetailField.PERSONAL_ADDED_DATE,
                    DetailField.PERSONAL_RATING,
                    DetailField.PERSONAL_CATEGORIES,
                    DetailField.PERSONAL_TITLE,
                    DetailField.PERSONAL_SORT_TITLE,
                    DetailField.PERSONAL_TAGS,
                    DetailField.PERSONAL_NOTES
                )
                DetailsSection.COMPLETENESS -> arrayListOf(
                    DetailField.COMPLETENESS_SUMMARY,
                    DetailField.COMPLETENESS_DETAILS
                )
                DetailsSection.DETAILS -> ArrayList()
                DetailsSection.DETAILS_COUNTRY -> ArrayList()
                DetailsSection.AUDIO_TRACKS -> ArrayList()
                DetailsSection.SUBTITLES -> ArrayList()
                DetailsSection.FULL_CAST -> ArrayList()
                DetailsSection.FULL_CREW -> ArrayList()
                DetailsSection.DESCRIPTION -> arrayListOf(DetailField.DESCRIPTION)
                DetailsSection.EXTRA_FEATURES -> ArrayList()
                DetailsSection.TOP_CAST -> ArrayList()
                DetailsSection.TOP_CREW -> ArrayList()
                DetailsSection.CONNECTED_ITEMS_SUMMARY -> ArrayList()
                DetailsSection.PART_OF -> ArrayList()
                DetailsSection.COUNTRY_AND_LANGUAGE -> arrayListOf(DetailField.SETTINGS_LANGUAGE)
                DetailsSection.PRODUCTION_COUNTRIES -> ArrayList()
                DetailsSection.SPOKEN_LANGUAGES -> ArrayList()
                DetailsSection.CHILDREN_FLOW -> arrayListOf(DetailField.COVERS_FLOW)
                DetailsSection.CHILDREN_ITEM_COLLECTION -> arrayListOf(DetailField.ITEM_COLLECTION)
                DetailsSection.TAGS_FLOW -> arrayListOf(DetailField.TAGS_FLOW)
                DetailsSection.COMMENTS -> arrayListOf(DetailField.ITEM_COLLECTION)
                DetailsSection.REVIEWS -> arrayListOf(DetailField.REVIEW_LIST)
            }
            else -> ArrayList()
        }
        return fields
    }

    // Returns the section order used when nothing is stored for a type; init calls it for all six
    // types. A new list is built on every call, so the list init stores per type is not shared
    // with any other caller. Unlisted types get an empty list.
    fun getDefaultSections(collectionItemType: ItemType): ArrayList<DetailsSection>
    {
        val sections: ArrayList<DetailsSection> = when (collectionItemType) {
            // Unlike getAllowedSections, the DISC default leaves out FULL_CAST and FULL_CREW. DISC
            // and MOVIE are the only defaults that contain PART_OF, and they are the same two
            // types that init's one-time insertion updates.
            ItemType.DISC -> {
                arrayListOf(
                        DetailsSection.TOP_VIEW,
                        DetailsSection.COMPLETENESS,
                        DetailsSection.CONNECTED_ITEMS_SUMMARY,
                        DetailsSection.PART_OF,
                        DetailsSection.PERSONAL_DATA,
                        DetailsSection.DETAILS,
                        DetailsSection.DESCRIPTION,
                        DetailsSection.EXTRA_FEATURES,
                        DetailsSection.TOP_CAST,
                        DetailsSection.TOP_CREW,
                        DetailsSection.AUDIO_TRACKS,
                        DetailsSection.SUBTITLES,
                        DetailsSection.FOOTER_VIEW)
            }
            // The MOVIE default likewise leaves out FULL_CAST and FULL_CREW, which
            // getAllowedSections permits for this type.
            ItemType.MOVIE -> {
                arrayListOf(
                        DetailsSection.TOP_VIEW,
                        DetailsSection.COMPLETENESS,
                        DetailsSection.CONNECTED_ITEMS_SUMMARY,
                        DetailsSection.PART_OF,
                        DetailsSection.COUNTRY_AND_LANGUAGE,
                        DetailsSection.PERSONAL_DATA,
                        DetailsSection.DETAILS,
                        DetailsSection.DETAILS_COUNTRY,
                        DetailsSection.DESCRIPTION,
                        DetailsSection.TOP_CAST,
                        DetailsSection.TOP_CREW,
                        DetailsSection.PRODUCTION_COUNTRIES,
                        DetailsSection.SPOKEN_LANGUAGES,
                        DetailsSection.FOOTER_VIEW)
            }
            ItemType.TV_SERIES -> {
                arrayListOf(
                        DetailsSection.TOP_VIEW,
                        DetailsSection.COMPLETENESS,
                        DetailsSection.CONNECTED_ITEMS_SUMMARY,
                        DetailsSection.COUNTRY_AND_LANGUAGE,
                        DetailsSection.PERSONAL_DATA,
                        DetailsSection.DETAILS,
                        DetailsSection.DETAILS_COUNTRY,
                        DetailsSection.DESCRIPTION,
                        DetailsSection.TOP_CAST,
                        DetailsSection.TOP_CREW,
                        DetailsSection.FULL_CAST,
                        DetailsSection.FULL_CREW,
                        DetailsSection.FOOTER_VIEW)
            }
            ItemType.TV_SERIES_EPISODE -> {
                arrayListOf(
                        DetailsSection.TOP_VIEW,
                        DetailsSection.COMPLETENESS,
                        DetailsSection.COUNTRY_AND_LANGUAGE,
                        DetailsSection.PERSONAL_DATA,
                        DetailsSection.DETAILS,
                        DetailsSection.DETAILS_COUNTRY,
                        DetailsSection.DESCRIPTION,
                        DetailsSection.TOP_CAST,
                        DetailsSection.TOP_CREW,
                        DetailsSection.FULL_CAST,
                        DetailsSection.FULL_CREW,
                        DetailsSection.FOOTER_VIEW)
            }
            ItemType.MOVIE_COLLECTION -> {
                arrayListOf(
                        DetailsSection.TOP_VIEW,
                        DetailsSection.COMPLETENESS,
                        DetailsSection.COUNTRY_AND_LANGUAGE,
                        DetailsSection.CHILDREN_FLOW,
                        DetailsSection.PERSONAL_DATA,
                        DetailsSection.DETAILS,
                        DetailsSection.DETAILS_COUNTRY,
                        DetailsSection.DESCRIPTION,
                        DetailsSection.FOOTER_VIEW)
            }
            // The TITLE_LIST default has only four sections, with no PERSONAL_DATA, COMPLETENESS
            // or FOOTER_VIEW.
            ItemType.TITLE_LIST -> {
                arrayListOf(
                        DetailsSection.TOP_VIEW,
                        DetailsSection.TAGS_FLOW,
                        DetailsSection.DESCRIPTION,
                        DetailsSection.CHILDREN_ITEM_COLLECTION)
            }
            else -> {
                // Simply return an empty list.
                ArrayList()
            }
        }

        return sections
    }

    // Returns the internal map itself, not a copy. Changes made through it alter what this object
    // holds, but they are not stored in preferences until saveFields runs.
    fun getFieldsByType(): HashMap<ItemType, HashMap<DetailsSection, ArrayList<DetailField>>>
    {
        return fieldsByType
    }

    // Returns the internal map itself, not a copy. Reordering a list through it changes what this
    // object holds, but nothing is stored until saveSections runs.
    fun getSectionsByType(): HashMap<ItemType, ArrayList<DetailsSection>>
    {
        return sectionsByType
    }

    // Replaces the field layout of one item type in memory and stores it as a string that
    // parseFields can read back. The entries of newFieldsOrder are copied into the existing
    // per-type map, but the field lists themselves are kept by reference, so later changes to the
    // caller's lists also change this object's state.
    fun saveFields(
        collectionItemType: ItemType,
        newFieldsOrder: HashMap<DetailsSection, ArrayList<DetailField>>
    )
    {
        val key: String = when (collectionItemType)
        {
            ItemType.DISC -> SettingKey.DiscDetailsCustomizationFields.name
            ItemType.MOVIE -> SettingKey.MovieDetailsCustomizationFields.name
            ItemType.TV_SERIES -> SettingKey.TvSeriesDetailsCustomizationFields.name
            ItemType.TV_SERIES_EPISODE -> SettingKey.TvSeriesEpisodeDetailsCustomizationFields.name
            ItemType.MOVIE_COLLECTION -> SettingKey.MovieCollectionDetailsCustomizationFields.name
            ItemType.TITLE_LIST -> SettingKey.ListDetailsCustomizationFields.name
            else ->
            {
                val message = "Saving fields configuration not implemented for $collectionItemType"
                TODO(message)
            }
        }

        // Update local fields collection
        fieldsByType[collectionItemType]!!.clear()
        // The entry exists for every type that got past the key lookup, because init fills all
        // six. newFieldsOrder must not be the very map held here, or clear() would empty it before
        // putAll copies from it.
        fieldsByType[collectionItemType]!!.putAll(newFieldsOrder)

        // Convert section + fields collection to a string ready to be saved
        val sectionStrings: ArrayList<String> = ArrayList()
        // Iterating the enum rather than the map writes sections in enum declaration order,
        // whatever the HashMap order is. It skips UNDEFINED and any section the map lacks.
        // Example: DETAILS mapped to [GENRES, IMDB_ID] is written as DETAILS,GENRES,IMDB_ID. An
        // empty list is written as DETAILS with a trailing comma, which parseFields reads back as
        // an empty list.
        DetailsSection.values().forEach {
            if (it != DetailsSection.UNDEFINED && newFieldsOrder.containsKey(it)) {
                // join writes each field through toString, so the stored names must be ones that
                // valueOf in parseFields accepts; for enum constants that is the constant name
                // unless toString is overridden.
                sectionStrings.add(it.name + "," + TextUtils.join(",", newFieldsOrder[it]!!))
            }
        }

        // Chunks are joined with semicolons, the separator parseFields splits on first. apply
        // updates the in-memory preferences at once and writes to disk in the background, unlike
        // the synchronous commit used for the one-time flag.
        val fieldsString = TextUtils.join(";", sectionStrings)

        // Save settings
        AppSettings.getPreferences()?.edit()?.putString(key, fieldsString)?.apply()
    }

    // Replaces the section order of one item type in memory and stores it as a comma-separated
    // string for parseSections. The existing list is cleared and refilled, so references obtained
    // through getSectionsByType see the new order.
    fun saveSections(
        collectionItemType: ItemType,
        newSectionsOrder: ArrayList<DetailsSection>
    )
    {
        val key: String = when (collectionItemType)
        {
            ItemType.DISC -> SettingKey.DiscDetailsCustomizationSections.name
            ItemType.MOVIE -> SettingKey.MovieDetailsCustomizationSections.name
            ItemType.TV_SERIES -> SettingKey.TvSeriesDetailsCustomizationSections.name
            ItemType.TV_SERIES_EPISODE -> SettingKey.TvSeriesEpisodeDetailsCustomizationSections.name
            ItemType.MOVIE_COLLECTION -> SettingKey.MovieCollectionDetailsCustomizationSections.name
            ItemType.TITLE_LIST -> SettingKey.ListDetailsCustomizationSections.name
            else ->
            {
                val message = "Saving sections configuration not implemented for $collectionItemType"
                TODO(message)
            }
        }

        // Update local sections collection
        sectionsByType[collectionItemType]!!.clear()
        // newSectionsOrder must be a different list from the one held here, or clear() empties it
        // before addAll. The string is built from the refilled list, so [TOP_VIEW, PART_OF,
        // DETAILS] is stored as TOP_VIEW,PART_OF,DETAILS. From then on PART_OF is in the stored
        // string, and the next load keeps it without any insertion step.
        sectionsByType[collectionItemType]!!.addAll(newSectionsOrder)

        // Convert sections collection to a string ready to be saved
        val sectionsString = TextUtils.join(",", sectionsByType[collectionItemType]!!)

        // Save settings
        AppSettings.getPreferences()?.edit()?.putString(key, sectionsString)?.apply()
    }
}
