/*
 * Turns one detail field type, held in fieldType, into what a details row shows for a media item:
 * a caption, optional icons, a display string and the row view type. Each method switches on
 * fieldType. Most branches then switch on item.itemType and cast the item to Disc2, Movie,
 * TvSeries, TvSeriesEpisode, MovieCollectionItem or TitleListItem to read the matching property.
 * Text comes from string resources through the passed Context, and icons come from drawables or
 * theme attributes. None of the methods here writes a field, so they can be called in any order;
 * subclasses may override the open members.
 */
package app.details.fields

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import app.details.RowViewType
import app.image.BitmapLoader
import app.itemdetails.ItemDetailsField as DetailField
import app.movies.Annotation
import app.movies.MediaItem
import app.movies.Country
import app.movies.Disc2
import app.movies.DigitalCopyType
import app.movies.HdrType
import app.movies.Language
import app.movies.ItemType
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.Person
import app.movies.SearchFilter
import app.movies.RegionCodeType
import app.movies.TitleListItem
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import app.collection2.GroupConfigManager
import app.database.ItemDatabase
import app.util.AppUtils as Utils
import app.util.LocalizedStrings
import app.util.MediaUtils
import app.ui.ThemeUtils
import settings.AppSettings
import dk.alvelor.mymovies4forandroidfree.R
import java.io.InvalidClassException
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * fieldType is the only input that all members share; every method and rowType branches on it, so
 * a new DetailField value needs a case in each member that can be asked about it.
 */
open class FieldDescriptor(val fieldType: DetailField) : BaseRow() {
	/**
	 * Returns an empty hint by default; the method is open so a subclass can supply a real one.
	 */
	open fun getHint(context: Context, item: MediaItem): String {
		return ""
	}

	open fun getLabel(context: Context, item: MediaItem): String {
		var label = ""
		when (fieldType) {
			DetailField.COMPLETENESS_DETAILS -> label = ""
			DetailField.COMPLETENESS_SUMMARY, DetailField.PART_OF_CONTENT, DetailField.COVERS_FLOW, DetailField.COMMENTS_LIST, DetailField.ITEM_COLLECTION, DetailField.TAGS_FLOW, DetailField.CONNECTED_EPISODES, DetailField.CONNECTED_DISC_TITLES, DetailField.CONNECTED_MOVIE_ITEM, DetailField.CONNECTED_TV_SERIES, DetailField.COMPLETENESS_ADD_MISSING_DATA_BUTTON, DetailField.REVIEW_LIST -> label = ""
			DetailField.EXTRA_FEATURES -> label = context.getString(R.string.details_extra_features)
			DetailField.AUDIO_TRACK -> label = context.getString(R.string.details_audio_tracks)
			DetailField.PERSONAL_RATING -> label = context.getString(R.string.rating)
			DetailField.SPOKEN_LANGUAGE -> label = context.getString(R.string.details_spoken_languages)
			DetailField.PRODUCTION_COUNTRY -> label = context.getString(R.string.production_country)
			// The caption is chosen from the session setting at call time, but getValue still
			// reads the item's original-title properties either way.
			DetailField.ORIGINAL_TITLE -> label = if (AppSettings.AppSession.isLocalTitleEnabled()) context.getString(R.string.local_title) else context.getString(R.string.details_original_title)
			DetailField.STATUS -> label = context.getString(R.string.status)
			// TV series use the short release-country caption; every other item type uses the
			// general country caption.
			DetailField.COUNTRY_NAME -> when (item.itemType) {
				ItemType.TV_SERIES -> label = context.getString(R.string.release_country_short)
				else -> label = context.getString(R.string.details_country)
			}

			DetailField.PERSONAL_LENT -> label = context.getString(R.string.lent)
			DetailField.PERSONAL_TYPE -> label = context.getString(R.string.type)
			DetailField.PERSONAL_PURCHASED -> label = context.getString(R.string.purchased)
			DetailField.PERSONAL_ESTIMATED_VALUE -> label = context.getString(R.string.est_value)
			DetailField.PERSONAL_COUNT_AS -> label = context.getString(R.string.count_as)
			DetailField.PERSONAL_RUNNING_TIME -> label = context.getString(R.string.running_time)
			DetailField.PERSONAL_VIDEO_STANDARD -> label = context.getString(R.string.video_standard)
			DetailField.PERSONAL_3D -> label = context.getString(R.string.is_3D)
			DetailField.PERSONAL_ASPECT_RATIO -> label = context.getString(R.string.aspect_ratio)
			DetailField.PERSONAL_HIGH_DYNAMIC_RANGE -> label = context.getString(R.string.high_dynamic_range)
			DetailField.PERSONAL_AUDIO_FORMAT -> label = context.getString(R.string.audio_format)
			DetailField.PERSONAL_AUDIO_CHANNELS -> label = context.getString(R.string.audio_channels)
			DetailField.SETTINGS_COUNTRY_NAME -> label = context.getString(R.string.details_country)
			DetailField.SETTINGS_LANGUAGE -> label = context.getString(R.string.language)
			DetailField.COUNTRY_WEBSITE -> label = context.getString(R.string.details_website)
			DetailField.COUNTRY_PARENTAL_RATING -> label = context.getString(R.string.details_parental_rating)
			DetailField.COUNTRY_STATUS -> label = context.getString(R.string.status)
			DetailField.COUNTRY_NETWORK -> label = context.getString(R.string.network)
			DetailField.COUNTRY_RUNNING_TIME -> label = context.getString(R.string.details_running_time)
			DetailField.COUNTRY_FIRST_AIRED -> label = context.getString(R.string.first_aired)
			DetailField.COUNTRY_AIR_DAY -> label = context.getString(R.string.air_day)
			DetailField.COUNTRY_AIR_TIME -> label = context.getString(R.string.air_time)
			DetailField.EDITION -> label = context.getString(R.string.edition)
			DetailField.MEDIA_TYPE -> label = context.getString(R.string.media_type)
			DetailField.DISC_ITEM_TYPES -> label = context.getString(R.string.menu_DiskType)
			DetailField.DIGITAL_COPIES -> label = context.getString(R.string.digital_copy)
			DetailField.REGION_CODES -> label = context.getString(R.string.region_codes)
			DetailField.HIGH_DYNAMIC_RANGES -> label = context.getString(R.string.high_dynamic_range)
			DetailField.COVER_TYPE -> label = context.getString(R.string.cover_type)
			DetailField.GENRES -> label = context.getString(R.string.details_genres)
			DetailField.RUNNING_TIME -> label = context.getString(R.string.details_running_time)
			DetailField.PRODUCTION_COMPANIES -> label = context.getString(R.string.details_production_companies)
			DetailField.PRODUCTION_COUNTRIES -> label = context.getString(R.string.details_production_countries)
			DetailField.SPOKEN_LANGUAGES -> label = context.getString(R.string.details_spoken_languages)
			DetailField.BUDGET -> label = context.getString(R.string.details_budget)
			DetailField.REVENUE -> label = context.getString(R.string.details_revenue)
			DetailField.TAG_LINE -> label = context.getString(R.string.details_tagline)
			DetailField.BARCODE -> label = context.getString(R.string.details_barcode)
			// Both release-date fields share one caption, although getValue reads the first from a
			// Disc2 and the second from a Movie.
			DetailField.RELEASE_DATE, DetailField.COUNTRY_RELEASE_DATE -> label = context.getString(R.string.details_release_date)
			DetailField.MASTERED4K -> label = context.getString(R.string.standard)
			DetailField.ASPECT_RATIO -> label = context.getString(R.string.details_aspect_ratio)
			DetailField.VIDEO_STANDARD -> label = context.getString(R.string.details_video_standard)
			DetailField.PARENTAL_RATING -> label = context.getString(R.string.parental_rating)
			DetailField.DISCS -> label = context.getString(R.string.details_discs)
			DetailField.IMDB_ID -> label = context.getString(R.string.imdb)
			DetailField.COUNT_AS -> label = context.getString(R.string.count_as)
			DetailField.STUDIOS -> label = context.getString(R.string.details_studios)
			DetailField.DIRECTOR -> label = context.getString(R.string.details_director)
			DetailField.NETWORK -> label = context.getString(R.string.network)
			DetailField.FIRST_AIRED -> label = context.getString(R.string.first_aired)
			DetailField.FIRST_AIRED_COUNTRY -> label = context.getString(R.string.first_aired_country)
			DetailField.AIRTIME -> label = context.getString(R.string.air_time)
			// REMOTE takes its caption from the empty_string resource, and getValue also leaves
			// its text empty.
			DetailField.REMOTE -> label = context.getString(R.string.empty_string)
			DetailField.PERSONAL_GROUP -> label = context.getString(R.string.details_group)
			DetailField.PERSONAL_COLLECTION_NUMBER -> label = context.getString(R.string.details_columns)
			DetailField.PERSONAL_ADDED_DATE -> label = context.getString(R.string.added_date)
			DetailField.PERSONAL_LOCATION -> label = context.getString(R.string.location)
			DetailField.PERSONAL_NOTES -> label = context.getString(R.string.notes)
			DetailField.PERSONAL_TAGS -> label = context.getString(R.string.tags)
			DetailField.PERSONAL_PURCHASE_DATE -> label = context.getString(R.string.purchase_date)
			DetailField.PERSONAL_PURCHASE_PRICE -> label = context.getString(R.string.est_value)
			DetailField.PERSONAL_CONDITION -> label = context.getString(R.string.condition)
			DetailField.PERSONAL_CATEGORIES -> label = context.getString(R.string.categories)
			DetailField.PERSONAL_INVISIBLE_TO_FRIENDS -> label = context.getString(R.string.details_invisible_to_friends)
			DetailField.PERSONAL_EXCLUDE_FROM_ONLINE_COLLECTION -> label = context.getString(R.string.details_exclude_online_collection)
			DetailField.PERSONAL_TITLE -> label = context.getString(R.string.title)
			DetailField.PERSONAL_SORT_TITLE -> label = context.getString(R.string.sort_title)
			else -> TODO("Implement for " + fieldType.name)
		}
		return label
	}

	/**
	 * The resource id comes from the field enum itself, so this method needs no per-field branch.
	 */
	open fun getPlaceholder(context: Context): String {
		return context.getString(fieldType.getPlaceholderRes())
	}

	/**
	 * Builds a new list on each call, and the list is empty for fields that have no icon. Each
	 * drawable lookup uses !!, so a resource id that getDrawable cannot resolve raises
	 * NullPointerException.
	 */
	open fun getIcons(context: Context, item: MediaItem): ArrayList<Drawable> {
		val icons = ArrayList<Drawable>()
		when (fieldType) {
			// BitmapLoader picks the drawable from the completeness percentage stored on
			// item.images.
			DetailField.COMPLETENESS_SUMMARY -> icons.add(context.getDrawable(BitmapLoader.getCompletenessDrawable(item.images.completeness))!!)
			DetailField.COUNTRY_NAME -> {
				// Starts from Country.UNDEFINED, so item types not listed below still add a flag,
				// taken from UNDEFINED's flagResId.
				var country: Country = Country.UNDEFINED
				when (item.itemType) {
					ItemType.TV_SERIES -> country = (item as TvSeries).originalCountry
					ItemType.DISC -> country = (item as Disc2).releaseCountry
					ItemType.MOVIE -> country = (item as Movie).country
					ItemType.TV_SERIES_EPISODE -> country = (item as TvSeriesEpisode).settingsCountry
					else -> {}
				}
				icons.add(context.getDrawable(country.flagResId)!!)
			}

			DetailField.DISCS -> when (item.itemType) {
				ItemType.DISC -> {
					val disc = item as Disc2
					// Icons are drawn for at most five physical discs. For example, three discs
					// give three icons, while six discs leave the list empty and the row shows
					// only the number that getValue returns for DISCS.
					if (disc.physicalDiscs.size <= 5) {
						for (physicalDisc in disc.physicalDiscs) {
							// Flags are tested in order: double-sided first, then bonus, then
							// digital copy. A disc that is both double-sided and bonus therefore
							// shows the double-sided icon.
							icons.add(
								if (physicalDisc.isDoubleSided) ThemeUtils.getThemeDrawable(context, R.attr.ic_disc_double_sided) else if (physicalDisc.isBonusDisc) ThemeUtils.getThemeDrawable(context, R.attr.ic_disc_bonus) else if (physicalDisc.isDigitalCopy) ThemeUtils.getThemeDrawable(context, R.attr.ic_disc_digital_copy) else ThemeUtils.getThemeDrawable(
									context,
									R.attr.ic_disc
								)
							)
						}

					}
				}

				else -> TODO("Not implemented for " + item.itemType)
			}

			// The IMDb icon does not depend on the item; getValue supplies the id text shown
			// beside it.
			DetailField.IMDB_ID -> icons.add(context.getDrawable(R.drawable.imdb)!!)
			DetailField.FIRST_AIRED_COUNTRY -> when (item.itemType) {
				ItemType.TV_SERIES_EPISODE -> icons.add(context.getDrawable((item as TvSeriesEpisode).firstAiredCountry.flagResId)!!)
				else -> TODO("Not implemented for " + item.itemType)
			}

			// The group icon is themed from the black icon resource of the item's crew group.
			DetailField.PERSONAL_GROUP -> icons.add(ThemeUtils.getThemedIcon(context, item.crew.group.iconBlackResId))
			// This differs from COUNTRY_NAME: TV series read settingsCountry rather than
			// originalCountry, and movie collections are covered as well. getValue uses the same
			// mapping for this field, so the flag and the name stay in step only while both
			// mappings match.
			DetailField.SETTINGS_COUNTRY_NAME -> {
				var country: Country = Country.UNDEFINED
				when (item.itemType) {
					ItemType.TV_SERIES -> country = (item as TvSeries).settingsCountry
					ItemType.DISC -> country = (item as Disc2).releaseCountry
					ItemType.MOVIE -> country = (item as Movie).country
					ItemType.MOVIE_COLLECTION -> country = (item as MovieCollectionItem).country
					ItemType.TV_SERIES_EPISODE -> country = (item as TvSeriesEpisode).settingsCountry
					else -> {}
				}
				icons.add(context.getDrawable(country.flagResId)!!)
			}

			// TitleListItem supplies its Language through its status property. Item types not
			// listed fall back to Language.UNDEFINED's icon.
			DetailField.SETTINGS_LANGUAGE -> {
				var language: Language = Language.UNDEFINED
				when (item.itemType) {
					ItemType.TV_SERIES -> language = (item as TvSeries).settingsLanguage
					ItemType.MOVIE -> language = (item as Movie).settingsLanguage
					ItemType.MOVIE_COLLECTION -> language = (item as MovieCollectionItem).language
					ItemType.TV_SERIES_EPISODE -> language = (item as TvSeriesEpisode).settingsLanguage
					ItemType.TITLE_LIST -> language = (item as TitleListItem).status
					else -> {}
				}
				icons.add(context.getDrawable(language.iconResId)!!)
			}

			else -> {}
		}
		return icons
	}

	/**
	 * Maps each field to the view type that renders its row. Anything not listed becomes
	 * SINGLE_LINE_DETAILS. The three fields mapped to SINGLE_LINE_DETAILS_NOT_CONFIGURABLE get a
	 * distinct type from ordinary single-line rows.
	 */
	override val rowType: RowViewType
		get() {
			return when (fieldType) {
				DetailField.DESCRIPTION, DetailField.COMPLETENESS_DETAILS, DetailField.EXTRA_FEATURES -> RowViewType.MULTILINE_TEXT
				DetailField.SPOKEN_LANGUAGE -> RowViewType.SINGLE_LINE_DETAILS_NOT_CONFIGURABLE
				DetailField.PERSON, DetailField.AUDIO_TRACK, DetailField.SUBTITLE -> RowViewType.DOUBLE_LINE_DETAILS
				DetailField.PRODUCTION_COUNTRY -> RowViewType.SINGLE_LINE_DETAILS_NOT_CONFIGURABLE
				DetailField.COMPLETENESS_SUMMARY -> RowViewType.SINGLE_LINE_DETAILS_NOT_CONFIGURABLE
				DetailField.PART_OF_CONTENT -> RowViewType.PART_OF_CONTAINER
				DetailField.COVERS_FLOW -> RowViewType.COVERS_FLOW
				DetailField.COMMENTS_LIST -> RowViewType.COMMENTS
				DetailField.REVIEW_LIST -> RowViewType.REVIEWS
				DetailField.ITEM_COLLECTION -> RowViewType.ITEM_COLLECTION
				DetailField.TAGS_FLOW -> RowViewType.TAGS_FLOW
				DetailField.PERSONAL_RATING -> RowViewType.PERSONAL_RATING
				else -> return RowViewType.SINGLE_LINE_DETAILS
			}
		}

	/**
	 * Produces the row text. Branches either set t and reach the final return, or return at once.
	 * A null or unset source value usually gives "", so callers can treat an empty string as
	 * nothing to show. Several branches cast without checking itemType; they require the item to
	 * be the matching subclass, or a ClassCastException follows.
	 */
	open fun getValue(context: Context, item: MediaItem): String {
		var t: String = ""
		when (fieldType) {
			DetailField.DESCRIPTION -> {
				// A null description returns "" before t is set.
				var d = item.description ?: return ""
				t = d
			}

			// Joins the missing text with up to four " - label: fields" parts, in this order:
			// actorFields under global, requiredFields under country_specific, optionalFields
			// under language_specific and displayFields under improvable. A part is added only
			// when its list is non-empty. For example, if only requiredFields has entries, the
			// result is the missing text followed by " - " plus the country_specific text, ": "
			// and the required-fields text.
			DetailField.COMPLETENESS_DETAILS -> {
				return (context.getString(R.string.missing)
					+ (if (TextUtils.isEmpty(if (item.images.actorFields.size > 0) String.format(" - %s: %s", context.getString(R.string.global), item.images.getActorFieldsText(context)) else "")) "" else if (item.images.actorFields.size > 0) String.format(" - %s: %s", context.getString(R.string.global), item.images.getActorFieldsText(context)) else "")
					+ (if (TextUtils.isEmpty(if (item.images.requiredFields.size > 0) String.format(" - %s: %s", context.getString(R.string.country_specific), item.images.getRequiredFieldsText(context)) else "")) "" else if (item.images.requiredFields.size > 0) String.format(" - %s: %s", context.getString(R.string.country_specific), item.images.getRequiredFieldsText(context)) else "")
					+ (if (TextUtils.isEmpty(if (item.images.optionalFields.size > 0) String.format(" - %s: %s", context.getString(R.string.language_specific), item.images.getOptionalFieldsText(context)) else "")) "" else if (item.images.optionalFields.size > 0) String.format(" - %s: %s", context.getString(R.string.language_specific), item.images.getOptionalFieldsText(context)) else "")
					+ (if (TextUtils.isEmpty(if (item.images.displayFields.size > 0) String.format(" - %s: %s", context.getString(R.string.improvable), item.images.getDisplayFieldsText(context)) else "")) "" else if (item.images.displayFields.size > 0) String.format(" - %s: %s", context.getString(R.string.improvable), item.images.getDisplayFieldsText(context)) else ""))
			}

			// Extra features exist only on discs; other item types, or a null value, give "".
			DetailField.EXTRA_FEATURES -> {
				when (item.itemType) {
					ItemType.DISC -> {
						val d = (item as Disc2).extraFeatures ?: return ""
						t = d
					}

					else -> return ""
				}
			}

			// These fields throw NotImplementedError with a message naming
			// generateFieldRowsForNotConfigurableSection(), so callers must not ask getValue for
			// them.
			DetailField.PERSON, DetailField.AUDIO_TRACK, DetailField.SUBTITLE, DetailField.SPOKEN_LANGUAGE, DetailField.PRODUCTION_COUNTRY, DetailField.PART_OF_CONTENT, DetailField.COVERS_FLOW, DetailField.COMMENTS_LIST, DetailField.REVIEW_LIST, DetailField.ITEM_COLLECTION, DetailField.TAGS_FLOW -> TODO("Field " + fieldType + " handled in different, see function generateFieldRowsForNotConfigurableSection().")
			DetailField.COMPLETENESS_SUMMARY -> {
				// Below 100 the percentage is formatted into completeness_summary. At 100 or more
				// the text becomes the number, "% " and the complete string, and
				// profile_can_be_improved is appended when displayFields is non-empty. For
				// example, 100 with two display fields gives "100% " plus complete, a space and
				// the improvable note.
				if (item.images.completeness < 100) {
					t = String.format(context.getString(R.string.completeness_summary), item.images.completeness)
				} else {
					t = item.images.completeness.toString() + "% " + context.getString(R.string.complete)
					t = if (item.images.displayFields.size > 0) String.format("%s %s", t, context.getString(R.string.profile_can_be_improved)) else t
				}
			}

			DetailField.PERSONAL_RATING -> {
				if (item.crew.hasPersonalRating) {
					// Formats the rating with one decimal in the default locale, so 7.5 shows as
					// "7.5", or as "7,5" where the locale uses a decimal comma.
					t = String.format(Locale.getDefault(), "%1$.1f", item.crew.personalRating)
				} else {
					return ""
				}
			}

			DetailField.CONNECTED_EPISODES -> {
				when (item.itemType) {
					ItemType.TV_SERIES -> {
						val tv = item as TvSeries
						// A dirty series shows plain totals of seasons and episodes. Otherwise
						// seasons are shown as matchingSeasonCount against seasonCount, and
						// episodes as partialEpisodeCount against episodeCount, each through the
						// number_of_number template.
						return if (tv.isDirty) {
							"${tv.seasonCount} " + context.getString(R.string.seasons) + ", " + "${tv.episodeCount}" + " " + context.getString(R.string.episodes)
						} else {
							val seasonsOf = String.format(
								context.getString(R.string.number_of_number),
								tv.matchingSeasonCount,
								tv.seasonCount
							)
							val episodesOf = String.format(
								context.getString(R.string.number_of_number),
								tv.partialEpisodeCount,
								tv.episodeCount
							)
							seasonsOf + " " + context.getString(R.string.seasons) + ", " + episodesOf + " " + context.getString(R.string.episodes)
						}
					}

					ItemType.DISC -> {
						val disc = item as Disc2
						var episodesCount = 0
						// Adds up the sizes of every episode list in the disc's episodes map; the
						// season figure is the size of getEpisodeNumbers(). For example, lists of
						// 3 and 4 episodes give 7.
						for ((_, value) in disc.episodes) {
							episodesCount += value.size
						}
						t = String.format(
							context.getString(R.string.seasons_episodes),
							disc.getEpisodeNumbers().size.toString(),
							episodesCount.toString()
						)
					}

					else -> return ""
				}
			}

			DetailField.CONNECTED_DISC_TITLES -> {
				when (item.itemType) {
					ItemType.TV_SERIES -> {
						// Queries ItemDatabase each time this field is formatted. The plural
						// string is used only when count is above 1, so 0 and 1 both take the
						// singular form.
						val count = ItemDatabase.countDiscsInSeries((item as TvSeries).idOnServer)
						t = String.format(context.getString(if (count > 1) R.string.counted_disc_titles else R.string.counted_disc_title), count.toString())
					}

					ItemType.DISC -> {
						// The number of box-set entries sets the count; 0 or 1 entries take the
						// singular string.
						t = String.format(
							context.getString(if ((item as Disc2).boxSetInfo.entries.size > 1) R.string.counted_disc_titles else R.string.counted_disc_title),
							item.boxSetInfo.entries.size.toString()
						)
					}

					else -> return ""
				}
			}

			DetailField.CONNECTED_MOVIE_ITEM -> {
				when (item.itemType) {
					ItemType.DISC -> {
						val disc = item as Disc2
						// The movie count on the disc sets the text; two or more give the number
						// with the plural string, for example 3 gives "3 " followed by the movies
						// string.
						if (disc.movies.size == 1) {
							return "1 " + context.getString(R.string.movie)
						} else if (disc.movies.size > 1) {
							return disc.movies.size.toString() + " " + context.getString(R.string.movies)
						} else {
							return "1 " + context.getString(R.string.movie)
						}
					}

					else -> t = context.getString(R.string.movie)
				}
			}

			DetailField.CONNECTED_TV_SERIES -> {
				t = context.getString(R.string.tv_series)
			}

			// Each item type keeps its original title under a differently named property. A null
			// title, or any other item type, gives "".
			DetailField.ORIGINAL_TITLE -> {
				when (item.itemType) {
					ItemType.DISC -> {
						t = (item as Disc2).originalTitle4 ?: return ""
					}

					ItemType.MOVIE -> {
						t = (item as Movie).originalTitle2 ?: return ""
					}

					ItemType.MOVIE_COLLECTION -> {
						t = (item as MovieCollectionItem).originalTitle3 ?: return ""
					}

					else -> return ""
				}
			}

			// Status is read only for TV series and movies; a null status gives "".
			DetailField.STATUS -> {
				when (item.itemType) {
					ItemType.TV_SERIES -> {
						t = (item as TvSeries).status ?: return ""
					}

					ItemType.MOVIE -> {
						t = (item as Movie).status ?: return ""
					}

					else -> return ""
				}
			}

			// For item types not listed, t stays "" and the row text is empty, while getIcons
			// still adds the UNDEFINED flag for them.
			DetailField.COUNTRY_NAME -> {
				when (item.itemType) {
					ItemType.TV_SERIES -> t = context.getString((item as TvSeries).originalCountry.nameResId)
					ItemType.DISC -> t = context.getString((item as Disc2).releaseCountry.nameResId)
					ItemType.MOVIE -> t = context.getString((item as Movie).country.nameResId)
					ItemType.TV_SERIES_EPISODE -> t = context.getString((item as TvSeriesEpisode).settingsCountry.nameResId)
					else -> {}
				}
			}

			// Precondition: the item must be a Disc2, since the cast is not guarded by an itemType
			// check; the same holds for MEDIA_TYPE below.
			DetailField.EDITION -> {
				t = (item as Disc2).edition ?: return ""
			}

			DetailField.MEDIA_TYPE -> {
				t = (item as Disc2).mediaType ?: return ""
			}

			// Joins each disc type's label with ", "; an empty collection gives "".
			DetailField.DISC_ITEM_TYPES -> {
				when (item.itemType) {
					ItemType.DISC -> {
						val items = java.util.ArrayList<String>()
						for (it in (item as Disc2).discTypes) {
							items.add(it.label)
						}
						return items.joinToString(", ")
					}

					else -> return ""
				}
			}

			// Each digital copy is localized through DigitalCopyType. A non-disc item throws
			// InvalidClassException instead of returning "".
			DetailField.DIGITAL_COPIES -> {
				when (item.itemType) {
					ItemType.DISC -> {
						return (item as Disc2).digitalCopies.joinToString(", ") { DigitalCopyType.getLocalizedName(context, it) }
					}

					else -> throw InvalidClassException("Field " + fieldType + " implemented only for Disc")
				}
			}

			DetailField.REGION_CODES -> {
				when (item.itemType) {
					ItemType.DISC -> {
						val items = java.util.ArrayList<String>()
						for (code in (item as Disc2).regionCodes) {
							// Each stored code is looked up by label with
							// RegionCodeType.fromLabel, and that type's name resource is
							// localized; the HDR branch below does the same through
							// HdrType.findByLabel.
							items.add(context.getString(RegionCodeType.fromLabel(code).nameStringResId))
						}
						return items.joinToString(", ")
					}

					else -> return ""
				}
			}

			DetailField.HIGH_DYNAMIC_RANGES -> {
				when (item.itemType) {
					ItemType.DISC -> {
						val items = java.util.ArrayList<String>()
						for (code in (item as Disc2).highDynamicRanges) {
							items.add(context.getString(HdrType.findByLabel(code).nameStringResId))
						}
						return items.joinToString(", ")
					}

					else -> return ""
				}
			}

			DetailField.COVER_TYPE -> {
				when (item.itemType) {
					ItemType.DISC -> {
						t = (item as Disc2).cover.type ?: return ""
					}

					else -> return ""
				}
			}

			DetailField.GENRES -> {
				// Returns whatever toString() gives for item.tags, so the format follows that
				// type's toString.
				return item.tags.toString()
			}

			DetailField.RUNNING_TIME -> {
				// Splits position by 60: the quotient goes before the colon and the remainder
				// after it, padded to two digits. For example, 125 gives "2:05" and 60 gives
				// "1:00". Zero or a negative value gives "".
				if (item.position > 0) {
					var min = (item.position % 60).toString()
					if (min.toInt() in 0..9) {
						min = "0$min"
					}
					return (item.position / 60).toString() + ":" + min
				} else {
					return ""
				}
			}

			DetailField.PRODUCTION_COMPANIES -> {
				when (item.itemType) {
					// Only movies list production companies, joined with ", "; other item types
					// give "".
					ItemType.MOVIE -> return (item as Movie).productionCompanies.joinToString(", ")
					else -> return ""
				}
			}

			DetailField.PRODUCTION_COUNTRIES -> {
				when (item.itemType) {
					ItemType.MOVIE -> {
						// Each production country's name resource is localized and joined with ",
						// ". The spoken-languages branch below follows the same pattern.
						t = TextUtils.join(
							", ", (item as Movie).productionCountries.map { context.getString(it.nameResId) })
					}

					else -> t = ""
				}
			}

			DetailField.SPOKEN_LANGUAGES -> {
				when (item.itemType) {
					ItemType.MOVIE -> {
						t = TextUtils
							.join(", ", (item as Movie).spokenLanguages
								.map { context.getString(it.nameResId) })
					}

					else -> t = ""
				}
			}

			DetailField.BUDGET -> {
				when (item.itemType) {
					ItemType.MOVIE -> {
						if ((item as Movie).budget > 0) {
							// Groups digits by the default locale and always prefixes "$". For
							// example, 1500000 gives "$1,500,000" in a US locale.
							val format = NumberFormat.getInstance(Locale.getDefault()) as DecimalFormat
							return "$" + format.format(item.budget)
						}
					}

					else -> return ""
				}
				// Reached when a movie's budget is 0 or less, so such budgets show as "".
				return ""
			}

			DetailField.REVENUE -> {
				when (item.itemType) {
					ItemType.MOVIE -> {
						if ((item as Movie).revenue > 0) {
							val format = NumberFormat.getInstance(Locale.getDefault()) as DecimalFormat
							// When revenue is 0 or less, t stays "" and the return below gives an
							// empty string.
							t = "$" + format.format(item.revenue)
						}
					}

					else -> return ""
				}
				return t
			}

			DetailField.TAG_LINE -> {
				when (item.itemType) {
					ItemType.MOVIE -> {
						// Only movies have a tagline; a null tagline gives "".
						t = (item as Movie).tagline2 ?: return ""
					}

					else -> return ""
				}
				return t
			}

			DetailField.BARCODE -> {
				// Requires a Disc2 item; a null barcode gives "".
				t = (item as Disc2).barcode ?: return ""
			}

			DetailField.RELEASE_DATE -> {
				val disc = item as Disc2
				// Formats the disc release date as UTC, with the release country passed to
				// Utils.formatDateUtc. COUNTRY_RELEASE_DATE below requires a Movie and formats
				// with the movie's country.
				t = Utils.formatDateUtc(disc.releaseDate, disc.releaseCountry)
			}

			DetailField.COUNTRY_RELEASE_DATE -> {
				val movie = item as Movie
				t = Utils.formatDateUtc(movie.countryReleaseDate, movie.country)
			}

			DetailField.MASTERED4K -> {
				when (item.itemType) {
					// Shows the is_MasteredIn4K text when mastered4K is set, and an empty string
					// otherwise. Non-disc items throw InvalidClassException.
					ItemType.DISC -> t = if ((item as Disc2).mastered4K) {
						context.getString(R.string.is_MasteredIn4K)
					} else {
						""
					}

					else -> throw InvalidClassException("Field " + fieldType + " implemented only for Disc")
				}
			}

			DetailField.ASPECT_RATIO -> {
				// Requires a Disc2 item; a null aspect ratio gives "".
				t = (item as Disc2).aspectRatio ?: return ""
			}

			// Requires a Disc2 item and shows the label of its video-standard value.
			DetailField.VIDEO_STANDARD -> return (item as Disc2).videoStandard.label
			DetailField.PARENTAL_RATING -> {
				// Item types other than TV series, discs and movies leave unit null, and the
				// branch returns "".
				var country: Country? = null
				var unit: Annotation? = null
				when (item.itemType) {
					ItemType.TV_SERIES -> {
						unit = (item as TvSeries).parentalRating
						country = (item as TvSeries).settingsCountry
					}

					ItemType.DISC -> {
						unit = (item as Disc2).parentalRating
						country = (item as Disc2).releaseCountry
					}

					ItemType.MOVIE -> {
						unit = (item as Movie).parentalRating
						country = (item as Movie).country
					}

					else -> {}
				}
				if (unit == null) return ""
				// A non-negative position indexes the country's entry in a shared rating list: the
				// TV list for series and the other list for everything else. When no list exists
				// for the country, the prefix is "". The result combines prefix and description.
				// Both present gives "prefix (description)", for example "12 (violence)". Prefix
				// alone gives the prefix, and description alone gives the description. Neither
				// gives "". A negative position skips the lookup and shows the description only.
				if (unit.position >= 0) {
					val parental = (if (item.itemType == ItemType.TV_SERIES) LocalizedStrings.tvSeriesParentalRatingsShared else LocalizedStrings.otherParentalRatingsShared)[country]
					val prefix = parental?.get(unit.position) ?: ""

					t = if (TextUtils.isEmpty(prefix)) {
						unit.description ?: return ""
					} else {
						if (TextUtils.isEmpty(unit.description)) {
							prefix
						} else {
							prefix + " (" + (unit.description ?: "") + ')'
						}
					}
				} else {
					t = unit.description ?: return ""
				}
			}

			DetailField.DISCS -> {
				when (item.itemType) {
					// Shows the number of physical discs; getIcons draws them only when there are
					// five or fewer.
					ItemType.DISC -> return (item as Disc2).physicalDiscs.size.toString()
					else -> TODO("Implement for " + fieldType)
				}
			}

			DetailField.IMDB_ID -> {
				// TV series and movies read the "IMDB" key of remoteIds, episodes read the "IMDB"
				// key of remotes, and discs read imdbId. A missing value gives "".
				t = when (item.itemType) {
					ItemType.TV_SERIES -> (item as TvSeries).remoteIds["IMDB"] ?: return ""
					ItemType.DISC -> (item as Disc2).imdbId ?: return ""
					ItemType.MOVIE -> (item as Movie).remoteIds["IMDB"] ?: return ""
					ItemType.TV_SERIES_EPISODE -> (item as TvSeriesEpisode).remotes["IMDB"] ?: return ""
					else -> return ""
				}
			}

			DetailField.COUNT_AS -> {
				val disc = (item as Disc2)
				// -1 marks an unset count. When the count is unset, a box set shows its entry
				// count in parentheses, for example "(4)" for four entries, and any other disc
				// shows "(1)".
				return if (disc.countAs != -1)
					disc.countAs.toString()
				else
					if (disc.boxSetInfo.isBoxSet) "(" + disc.boxSetInfo.entries.size + ")" else "(1)"
			}

			DetailField.STUDIOS -> {
				val items = java.util.ArrayList<String>()
				for (studio in (item as Disc2).studios) {
					// Studios whose name is null or empty are skipped, so the !! below only sees a
					// non-empty name.
					if (!TextUtils.isEmpty(studio.name)) {
						items.add(studio.name!!)
					}
				}
				return items.joinToString(", ")
			}

			DetailField.DIRECTOR -> {
				// Only the first person with the DIRECTOR role is shown. No directors, or a null
				// name, gives "".
				val directors = item.cast.persons.filter { it.role == SearchFilter.PersonRole.DIRECTOR }
				if (directors.isNotEmpty()) {
					t = directors[0].fullName ?: return ""
				} else {
					return ""
				}
			}

			DetailField.NETWORK -> {
				when (item.itemType) {
					ItemType.TV_SERIES -> {
						// Only TV series have an original network; the value is returned directly.
						t = (item as TvSeries).originalNetwork ?: return ""
					}

					else -> return ""
				}
				return t
			}

			DetailField.FIRST_AIRED -> {
				t = when (item.itemType) {
					// Series use originalCountry and episodes use firstAiredCountry when the UTC
					// date is formatted; other item types give "".
					ItemType.TV_SERIES -> Utils.formatDateUtc(
						(item as TvSeries).originalFirstAired, (item as TvSeries).originalCountry
					)

					ItemType.TV_SERIES_EPISODE -> Utils.formatDateUtc(
						(item as TvSeriesEpisode).originalFirstAired,
						(item as TvSeriesEpisode).firstAiredCountry
					)

					else -> ""
				}
			}

			DetailField.FIRST_AIRED_COUNTRY -> {
				t = when (item.itemType) {
					// Only episodes have a first-aired country; its name resource is localized,
					// matching the flag from getIcons.
					ItemType.TV_SERIES_EPISODE -> context.getString((item as TvSeriesEpisode).firstAiredCountry.nameResId)
					else -> ""
				}
			}

			DetailField.AIRTIME -> {
				when (item.itemType) {
					ItemType.TV_SERIES -> {
						if (MediaUtils.isValidTimeMillis((item as TvSeries).originalAirTime)) {
							// Formats with "h:mm a" in Locale.US, so the time shows with AM/PM
							// whatever the device locale. A value that
							// MediaUtils.isValidTimeMillis rejects gives "".
							return SimpleDateFormat("h:mm a", Locale.US).format((item as TvSeries).originalAirTime)
						} else {
							return ""
						}
					}

					else -> return ""
				}
			}

			// REMOTE adds no text, so t stays "" and the empty string is returned.
			DetailField.REMOTE -> {
			}

			DetailField.PERSONAL_GROUP -> {
				// The group's display name comes from GroupConfigManager rather than from a string
				// resource.
				return GroupConfigManager.getDisplayName(context, item.crew.group)
			}

			DetailField.PERSONAL_COLLECTION_NUMBER -> {
				// -1 marks an unset collection number and gives "".
				if (item.crew.collectionNumber == -1) return ""
				t = item.crew.collectionNumber.toString()
			}

			DetailField.PERSONAL_ADDED_DATE -> {
				t = Utils.formatDate(item.crew.addedDate)
			}

			DetailField.PERSONAL_LOCATION -> {
				t = item.crew.location ?: return ""
			}

			DetailField.PERSONAL_NOTES -> {
				t = item.crew.notes ?: return ""
			}

			DetailField.PERSONAL_TAGS -> {
				t = item.crew.personalTags ?: return ""
			}

			DetailField.PERSONAL_PURCHASE_DATE -> {
				t = Utils.formatDate(item.crew.purchaseDate)
			}

			// Currency and place give "" as rows of their own; their values appear inside the
			// PERSONAL_PURCHASED text.
			DetailField.PERSONAL_PURCHASE_CURRENCY -> {
				return ""
			}

			DetailField.PERSONAL_PURCHASE_PLACE -> {
				return ""
			}

			DetailField.PERSONAL_PURCHASE_PRICE -> {
				// -1.0 marks an unset price and leaves t empty. Otherwise the raw Double text is
				// shown, for example 12.5 gives "12.5".
				if (item.crew.purchasePrice != -1.0) {
					t = item.crew.purchasePrice.toString()
				}
			}

			DetailField.PERSONAL_CONDITION -> {
				t = item.crew.condition ?: return ""
			}

			DetailField.PERSONAL_CATEGORIES -> {
				return item.crew.categories.joinToString(", ")
			}

			DetailField.PERSONAL_INVISIBLE_TO_FRIENDS -> {
				// Shows the enabled or disabled string for the flag; the next field reads
				// excludeFromZalviMex the same way.
				t = context.getString(if (item.crew.invisibleToFriends) R.string.enabled else R.string.disabled)
			}

			DetailField.PERSONAL_EXCLUDE_FROM_ONLINE_COLLECTION -> {
				t = context.getString(if (item.crew.excludeFromZalviMex) R.string.enabled else R.string.disabled)
			}

			DetailField.PERSONAL_TITLE -> {
				t = item.crew.personalTitle ?: return ""
			}

			DetailField.PERSONAL_SORT_TITLE -> {
				t = item.crew.personalSortTitle ?: return ""
			}

			DetailField.PERSONAL_LENT -> {
				if (item.crew.loan.isLent) {
					// A lent item shows lent_to_due filled with the borrower and the formatted due
					// date; an item that is not lent gives "".
					t = String.format(context.getString(R.string.lent_to_due), item.crew.loan.lentTo, Utils.formatDate(item.crew.loan.lentDue))
				} else {
					return ""
				}
			}

			DetailField.PERSONAL_TYPE -> {
				t = item.crew.type ?: return ""
			}

			DetailField.PERSONAL_PURCHASED -> {
				var purchased: String
				// The place is shown alone when the purchase date fails
				// MediaUtils.isValidTimeMillis. Otherwise the text is "date, place". A price other
				// than -1.0 fills t with the formatted price and currency. The return then shows
				// "price (date, place)" when both parts are non-blank, or whichever part is
				// non-blank.
				purchased = if (!MediaUtils.isValidTimeMillis(item.crew.purchaseDate)) {
					item.crew.purchasePlace ?: ""
				} else {
					Utils.formatDate(item.crew.purchaseDate) + ", " + (item.crew.purchasePlace ?: "")
				}
				if (item.crew.purchasePrice != -1.0) {
					t = item.crew.formattedPurchasePrice.toString() + ' ' + (item.crew.purchaseCurrency ?: "")
				}
				// Build the final purchase value.
				return if (TextUtils.isEmpty(t.trim())) {
					purchased.trim()
				} else {
					if (TextUtils.isEmpty(purchased.trim())) {
						t.trim()
					} else {
						t.trim() + " (" + purchased.trim() + ")"
					}
				}
			}

			DetailField.PERSONAL_ESTIMATED_VALUE -> {
				var estimated: String
				// Mirrors PERSONAL_PURCHASED: a valid value date goes in parentheses after the
				// formatted amount and currency, for example "amount currency (date)". If either
				// part is blank, the other is shown alone.
				estimated = if (MediaUtils.isValidTimeMillis(item.crew.valueDate)) Utils.formatDate(item.crew.valueDate) else ""
				if (item.crew.valuePrice != -1.0) {
					t = item.crew.formattedValuePerAmount.toString() + ' ' + (item.crew.valueCurrency ?: "")
				}
				// Build the final Est. Value.
				return if (TextUtils.isEmpty(t.trim())) {
					estimated.trim()
				} else {
					if (TextUtils.isEmpty(estimated.trim())) {
						t.trim()
					} else {
						t.trim() + " (" + estimated.trim() + ")"
					}
				}
			}

			DetailField.PERSONAL_COUNT_AS -> {
				// -1 marks an unset count and leaves t empty; the running-time field below uses
				// the same rule.
				if (item.crew.personalCount != -1) t = item.crew.personalCount.toString()
			}

			DetailField.PERSONAL_RUNNING_TIME -> {
				if (item.crew.personalRunningTime != -1) t = item.crew.personalRunningTime.toString()
			}

			DetailField.PERSONAL_VIDEO_STANDARD -> {
				t = item.crew.personalVideoStandard ?: return ""
			}

			DetailField.PERSONAL_3D -> {
				// Shows the yes or no string for the 3D flag.
				t = context.getString(if (item.crew.personal3D) R.string.yes else R.string.no)
			}

			DetailField.PERSONAL_ASPECT_RATIO -> {
				t = item.crew.personalAspectRatio ?: return ""
			}

			DetailField.PERSONAL_HIGH_DYNAMIC_RANGE -> {
				t = item.crew.personalHighDynamicRange ?: return ""
			}

			DetailField.PERSONAL_AUDIO_FORMAT -> {
				t = item.crew.personalAudioFormat ?: return ""
			}

			DetailField.PERSONAL_AUDIO_CHANNELS -> {
				t = item.crew.personalAudioChannels ?: return ""
			}

			// Uses the same item-type mapping as the SETTINGS_COUNTRY_NAME icon in getIcons, so
			// the shown name matches the flag. Types not listed show UNDEFINED's name.
			DetailField.SETTINGS_COUNTRY_NAME -> {
				var country: Country = Country.UNDEFINED
				when (item.itemType) {
					ItemType.TV_SERIES -> country = (item as TvSeries).settingsCountry
					ItemType.DISC -> country = (item as Disc2).releaseCountry
					ItemType.MOVIE -> country = (item as Movie).country
					ItemType.MOVIE_COLLECTION -> country = (item as MovieCollectionItem).country
					ItemType.TV_SERIES_EPISODE -> country = (item as TvSeriesEpisode).settingsCountry
					else -> {}
				}
				t = context.getString(country.nameResId)
			}

			// Uses the same mapping as the language icon in getIcons, including TitleListItem's
			// status property.
			DetailField.SETTINGS_LANGUAGE -> {
				var language: Language = Language.UNDEFINED
				when (item.itemType) {
					ItemType.TV_SERIES -> language = (item as TvSeries).settingsLanguage
					ItemType.MOVIE -> language = (item as Movie).settingsLanguage
					ItemType.MOVIE_COLLECTION -> language = (item as MovieCollectionItem).language
					ItemType.TV_SERIES_EPISODE -> language = (item as TvSeriesEpisode).settingsLanguage
					ItemType.TITLE_LIST -> language = (item as TitleListItem).status
					else -> {}
				}
				t = context.getString(language.nameResId)
			}

			DetailField.COUNTRY_WEBSITE -> {
				when (item.itemType) {
					ItemType.MOVIE -> {
						// Movies and movie collections each have a country website; a null value
						// or another item type gives "".
						t = (item as Movie).countryWebsite ?: return ""
					}

					ItemType.MOVIE_COLLECTION -> {
						t = (item as MovieCollectionItem).countryWebsite ?: return ""
					}

					else -> return ""
				}
			}

			// Same rating logic as PARENTAL_RATING, but only TV series and movies are read. Discs
			// and other types leave unit null and give "".
			DetailField.COUNTRY_PARENTAL_RATING -> {
				var country: Country? = null
				var unit: Annotation? = null
				when (item.itemType) {
					ItemType.TV_SERIES -> {
						unit = (item as TvSeries).parentalRating
						country = (item as TvSeries).settingsCountry
					}

					ItemType.MOVIE -> {
						unit = (item as Movie).parentalRating
						country = (item as Movie).country
					}

					else -> {}
				}
				if (unit == null) return ""
				if (unit.position >= 0) {
					val parental = (if (item.itemType == ItemType.TV_SERIES) LocalizedStrings.tvSeriesParentalRatingsShared else LocalizedStrings.otherParentalRatingsShared)[country]
					val prefix = parental?.get(unit.position) ?: ""

					t = if (TextUtils.isEmpty(prefix)) {
						unit.description ?: return ""
					} else {
						if (TextUtils.isEmpty(unit.description)) {
							prefix
						} else {
							prefix + " (" + (unit.description ?: "") + ')'
						}
					}
				} else {
					t = unit.description ?: return ""
				}
			}

			DetailField.COUNTRY_STATUS -> {
				when (item.itemType) {
					ItemType.TV_SERIES -> {
						t = (item as TvSeries).countryStatus ?: return ""
					}

					else -> return ""
				}
			}

			DetailField.COUNTRY_NETWORK -> {
				when (item.itemType) {
					ItemType.TV_SERIES -> {
						t = (item as TvSeries).countryNetwork ?: return ""
					}

					else -> return ""
				}
			}

			DetailField.COUNTRY_RUNNING_TIME -> {
				when (item.itemType) {
					ItemType.TV_SERIES -> {
						// -1 marks an unset running time; the number is shown without a unit.
						if ((item as TvSeries).countryRunningTime != -1) {
							t = (item as TvSeries).countryRunningTime.toString()
						}
					}

					else -> return ""
				}
			}

			DetailField.COUNTRY_FIRST_AIRED -> {
				t = when (item.itemType) {
					// Formats the series' country first-aired date as UTC using TvSeries.country;
					// other item types give "".
					ItemType.TV_SERIES -> Utils.formatDateUtc((item as TvSeries).countryFirstAired, (item as TvSeries).country)
					else -> ""
				}
			}

			DetailField.COUNTRY_AIR_DAY -> {
				t = when (item.itemType) {
					ItemType.TV_SERIES ->
						when ((item as TvSeries).countryAirDay) {
							// Maps 1 to Monday through 7 to Sunday; -1 and every other value give
							// "".
							1 -> context.getString(R.string.monday)
							2 -> context.getString(R.string.tuesday)
							3 -> context.getString(R.string.wednesday)
							4 -> context.getString(R.string.thursday)
							5 -> context.getString(R.string.friday)
							6 -> context.getString(R.string.saturday)
							7 -> context.getString(R.string.sunday)
							-1 -> ""
							else -> ""
						}

					else -> ""
				}
			}

			DetailField.COUNTRY_AIR_TIME -> {
				when (item.itemType) {
					ItemType.TV_SERIES -> {
						if (MediaUtils.isValidTimeMillis((item as TvSeries).countryAirTime)) {
							// Same US-locale "h:mm a" formatting as AIRTIME, applied to the
							// country air time.
							return SimpleDateFormat("h:mm a", Locale.US).format((item as TvSeries).countryAirTime)
						} else {
							return ""
						}
					}

					else -> return ""
				}
			}

			DetailField.COMPLETENESS_ADD_MISSING_DATA_BUTTON -> {
				// The button row's text is the addmissingdata string, independent of the item.
				t = context.getString(R.string.addmissingdata)
			}

			DetailField.PERSONAL_VALUE_DATE -> {
				// The value date, price and currency are also available as separate rows. Price
				// uses the -1.0 unset rule and shows the raw Double text.
				t = Utils.formatDate(item.crew.valueDate)
			}

			DetailField.PERSONAL_VALUE_PRICE -> {
				if (item.crew.valuePrice != -1.0) {
					t = item.crew.valuePrice.toString()
				}
			}

			DetailField.PERSONAL_VALUE_CURRENCY -> {
				t = item.crew.valueCurrency ?: return ""
			}

			else -> TODO("Implement for field " + fieldType + ".")
		}

		// Shared exit for every branch that set t instead of returning directly.
		return t
	}

	/**
	 * Rows are read-only by default; the property is open so a subclass can report true.
	 */
	open val isEditable: Boolean
		get() = false
}
