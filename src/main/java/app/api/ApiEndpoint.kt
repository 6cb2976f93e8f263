/*
 * Lists each server call the app can make as one enum constant. Each constant holds whether the
 * call needs a signed-in user, a secure flag, a timeout, the named request parameters with their
 * preset text, and an optional reply parser. Each parser is an anonymous GenericApiResponseParser
 * subclass. Its parse() takes the reply through document(), responseText() or image, hands it to
 * the matching ApiService method, and returns that method's typed result unchanged. Code that
 * issues a request reads these properties from the constant, and hasParameter checks a name
 * against the declared list. A constant with a null parser has no parse step here, and a constant
 * with null parameters declares no parameters.
 */
package app.api

import android.graphics.Bitmap
import android.text.TextUtils

import api.response.ApiService
import api.response.CollectionChange
import api.response.CollectionElements
import api.response.CollectionSettings
import api.response.ElementAdditionalInfo
import api.response.GenericApiResponseParser
import api.response.RemoveListResult
import api.response.RemoveMovieCollectionResult
import api.response.RemoveMovieResult
import api.response.RemoveTVSeriesResult
import api.response.RemoveTitleResult
import app.common.Pair
import app.movies.Disc2
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.MovieCovers
import app.movies.PersonalData
import app.movies.PersonsInfo
import app.movies.Poster
import app.movies.SearchFilter
import app.movies.TitleListItem
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import app.movies.UserProfile

import java.io.StringReader

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * The five constructor values are fixed per constant and cannot change later. resultParser is
 * declared as ApiResponse?, so every GenericApiResponseParser object below must be an ApiResponse
 * subtype. A caller holding only resultParser sees the wider type and must cast to reach the typed
 * result. Every constant passes true for secure. authRequired is false only for the two period
 * listings, the six title, series, disc-title, barcode, movie-collection and list searches,
 * LostAccount, CreateUser and AuthenticateFacebookUser.
 */
enum class ApiEndpoint private constructor(private val authRequired: Boolean, private val secure: Boolean, val timeoutMillis: Int, val parameters: Array<Param>?, val resultParser: ApiResponse?) {
    /**
     * Each object expression runs once, when the enum class initializes. All requests made through
     * one constant therefore reach the same parser instance, and any per-reply state
     * GenericApiResponseParser keeps is shared between them. Param takes a name and a second
     * string, and hasParameter looks only at the name.
     */
    LoadDiscTitleCovers(true, true, 30000, arrayOf(Param("titleid", "")), object : GenericApiResponseParser<MovieCovers>() {
        override fun parse(): MovieCovers {
            return ApiService.parseLoadDiscTitleCovers(document())
        }
    }),
    /**
     * includechangedates is the only parameter here with a preset text, "true". The series id and
     * language code carry none.
     */
    LoadSeriePoster(true, true, 30000, arrayOf(Param("seriesid", ""), Param("languagecode", ""), Param("includechangedates", "true")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseLoadSeriePoster(document())
        }
    }),
    /**
     * Takes a single episodeid and returns whatever list parseLoadEpisodeImage builds; the element
     * type is not fixed here (ArrayList<*>).
     */
    LoadEpisodeImage(true, true, 30000, arrayOf(Param("episodeid", "")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseLoadEpisodeImage(document())
        }
    }),
    /**
     * The image-selection setters all share elementid, imageid and picturetype. The movie variants
     * add locale, while SetTVUserSelectedImage adds season in its place. So hasParameter("locale")
     * is true here but false for SetTVUserSelectedImage.
     */
    SetMovieUserSelectedImage(true, true, 30000, arrayOf(Param("elementid", ""), Param("imageid", ""), Param("picturetype", ""), Param("locale", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseSetMovieUserSelectedImage(document())
        }
    }),
    /**
     * Same parameter list as SetMovieUserSelectedImage. Only the ApiService parse method differs,
     * so the two replies are read by separate code.
     */
    SetMovieCollectionUserSelectedImage(true, true, 30000, arrayOf(Param("elementid", ""), Param("imageid", ""), Param("picturetype", ""), Param("locale", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseSetMovieCollectionUserSelectedImage(document())
        }
    }),
    /**
     * The remove variants drop imageid from the matching setter's list and keep elementid,
     * picturetype and locale.
     */
    RemoveMovieUserSelectedImage(true, true, 30000, arrayOf(Param("elementid", ""), Param("picturetype", ""), Param("locale", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseRemoveMovieUserSelectedImage(document())
        }
    }),
    /**
     * Mirrors RemoveMovieUserSelectedImage parameter for parameter, with its own ApiService parse
     * method.
     */
    RemoveMovieCollectionUserSelectedImage(true, true, 30000, arrayOf(Param("elementid", ""), Param("picturetype", ""), Param("locale", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseRemoveMovieCollectionUserSelectedImage(document())
        }
    }),
    /**
     * The TV variant uses season where the movie variants use locale. hasParameter("season") is
     * true only for this entry and RemoveTVUserSelectedImage.
     */
    SetTVUserSelectedImage(true, true, 30000, arrayOf(Param("elementid", ""), Param("imageid", ""), Param("picturetype", ""), Param("season", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseSetTVUserSelectedImage(document())
        }
    }),
    /**
     * Like SetTVUserSelectedImage without imageid.
     */
    RemoveTVUserSelectedImage(true, true, 30000, arrayOf(Param("elementid", ""), Param("picturetype", ""), Param("season", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseRemoveTVUserSelectedImage(document())
        }
    }),
    /**
     * Returns an untyped list. Compare LoadMoviePosters further down, which takes locale instead
     * of languagecode and returns a Pair.
     */
    LoadMoviePoster(true, true, 30000, arrayOf(Param("movieid", ""), Param("languagecode", "")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseLoadMoviePoster(document())
        }
    }),
    /**
     * Same two parameters as LoadMoviePoster, but the result is a single Poster rather than a
     * list.
     */
    LoadMovieInheritedCover(true, true, 30000, arrayOf(Param("movieid", ""), Param("languagecode", "")), object : GenericApiResponseParser<Poster>() {
        override fun parse(): Poster {
            return ApiService.parseLoadMovieInheritedCover(document())
        }
    }),
    /**
     * resultParser is null here, so code reading it for this call gets null and has no parse() to
     * call. The same holds for every other entry whose last argument is null.
     */
    RegisterNotificationDevice(true, true, 30000, arrayOf(Param("deviceid", ""), Param("devicemodel", ""), Param("applicationname", "")), null),
    /**
     * Timeout 120000, four times the 30000 most entries use. GetElementsInCollectionSimpleV2 and
     * the disc-title contribution calls share this larger value.
     */
    GetTitlesInBoxSet(true, true, 120000, arrayOf(Param("titleid", "")), object : GenericApiResponseParser<Disc2>() {
        override fun parse(): Disc2 {
            return ApiService.parseGetTitlesInBoxSet(document())
        }
    }),
    /**
     * This entry and ReportMissingTVSeries take the same imdbid and informexists pair and differ
     * only in the ApiService method that reads the reply.
     */
    ReportMissingMovie(true, true, 30000, arrayOf(Param("imdbid", ""), Param("informexists", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseReportMissingMovie(document())
        }
    }),
    ReportMissingTVSeries(true, true, 30000, arrayOf(Param("imdbid", ""), Param("informexists", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseReportMissingTVSeries(document())
        }
    }),
    /**
     * document() is forced non-null with !!, so a null document ends in a NullPointerException
     * inside parse() instead of reaching ApiService. The same applies to every entry below that
     * writes document()!!.
     */
    LoadMovieWithPersonalData(true, true, 30000, arrayOf(Param("movieid", ""), Param("languagecode", ""), Param("country", ""), Param("actorlimit", ""), Param("loadtype", "")), object : GenericApiResponseParser<Movie>() {
        override fun parse(): Movie {
            return ApiService.parseLoadMovieWithPersonalData(document()!!)
        }
    }),
    /**
     * Returns a SearchFilter, the same result type as LoadPersonByName. The two differ only in
     * looking up by personid or personname.
     */
    LoadPersonById(true, true, 30000, arrayOf(Param("personid", "")), object : GenericApiResponseParser<SearchFilter>() {
        override fun parse(): SearchFilter {
            return ApiService.parseLoadPersonById(document())
        }
    }),
    LoadPersonByName(true, true, 30000, arrayOf(Param("personname", "")), object : GenericApiResponseParser<SearchFilter>() {
        override fun parse(): SearchFilter {
            return ApiService.parseLoadPersonByName(document())
        }
    }),
    /**
     * Declares both personid and personname, so hasParameter is true for either name.
     */
    ListMoviesForPerson(true, true, 30000, arrayOf(Param("personid", ""), Param("personname", ""), Param("languagecode", "")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseListMoviesForPerson(document())
        }
    }),
    /**
     * parameters is null, so hasParameter returns false for any name asked of this constant.
     */
    GetNewsletterSettings(true, true, 30000, null, object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseGetNewsletterSettings(document())
        }
    }),
    /**
     * Setter paired with GetNewsletterSettings. It has no parser, so any reply content is not read
     * through this enum.
     */
    SetNewsletterSettings(true, true, 30000, arrayOf(Param("newsletter", ""), Param("releasenotification", "")), null),
    GetCollectionSettings(true, true, 30000, null, object : GenericApiResponseParser<CollectionSettings>() {
        override fun parse(): CollectionSettings {
            return ApiService.parseGetCollectionSettings(document())
        }
    }),
    /**
     * Same shape as SetTraktSettings and UploadFileV2: a single filename parameter and no parser.
     */
    SetCollectionSettings(true, true, 30000, arrayOf(Param("filename", "")), null),
    /**
     * The only cover contribution entry. It takes front and back cover files, an evidence image
     * and a user message, with the 120000 timeout.
     */
    ContributeDiscTitleCovers(true, true, 120000, arrayOf(Param("titleid", ""), Param("frontcoverfile", ""), Param("backcoverfile", ""), Param("evidenceimage", ""), Param("usermessage", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseContributeDiscTitleCovers(document())
        }
    }),
    LoadEpisodeWithPersonalDataAndImage(true, true, 30000, arrayOf(Param("episodeid", ""), Param("languagecode", ""), Param("country", ""), Param("actorlimit", ""), Param("loadtype", "")), object : GenericApiResponseParser<TvSeriesEpisode>() {
        override fun parse(): TvSeriesEpisode {
            return ApiService.parseLoadEpisodeWithPersonalDataAndImage(document()!!)
        }
    }),
    GetUserTVSeriesEpisodesWithTitles(true, true, 30000, arrayOf(Param("seriesid", "")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseGetUserTVSeriesEpisodesWithTitles(document())
        }
    }),
    /**
     * Seven of the twelve parameters carry presets. dataversion is "123", addmovies is "true", and
     * isboxset, contributeonlyparent, rollback, acceptduplication and personal are "false".
     */
    ContributeDiscTitleData(true, true, 120000, arrayOf(Param("xmlfile", ""), Param("dataversion", "123"), Param("isboxset", "false"), Param("contributeonlyparent", "false"), Param("addmovies", "true"), Param("rollback", "false"), Param("acceptduplication", "false"), Param("personal", "false"), Param("titleid", ""), Param("barcode", ""), Param("country", ""), Param("usermessage", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseContributeDiscTitleData(document())
        }
    }),
    /**
     * Same list and presets as ContributeDiscTitleData, with xmlfilecovers inserted after xmlfile,
     * for thirteen parameters.
     */
    ContributeDiscTitleDataAndCovers(true, true, 120000, arrayOf(Param("xmlfile", ""), Param("xmlfilecovers", ""), Param("dataversion", "123"), Param("isboxset", "false"), Param("contributeonlyparent", "false"), Param("addmovies", "true"), Param("rollback", "false"), Param("acceptduplication", "false"), Param("personal", "false"), Param("titleid", ""), Param("barcode", ""), Param("country", ""), Param("usermessage", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseContributeDiscTitleDataAndCovers(document())
        }
    }),
    /**
     * The rollback preset here is "False" with a capital F, unlike the lowercase "false" in the
     * disc-title contribution entries. Any case-sensitive comparison of these texts will see them
     * as different. Only this entry declares connecteddisctitle.
     */
    ContributeMovieData(true, true, 60000, arrayOf(Param("movieid", ""), Param("xmlfile", ""), Param("connecteddisctitle", ""), Param("version", "2"), Param("rollback", "False"), Param("usermessage", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseContributeMovieData(document())
        }
    }),
    /**
     * ContributeMovieCollectionData through ContributeEpisodeData share one five-parameter shape:
     * an element id, xmlfile, version "2", rollback "False" and usermessage. Only the id name
     * differs.
     */
    ContributeMovieCollectionData(true, true, 60000, arrayOf(Param("moviecollectionid", ""), Param("xmlfile", ""), Param("version", "2"), Param("rollback", "False"), Param("usermessage", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseContributeMovieCollectionData(document())
        }
    }),
    ContributeListData(true, true, 60000, arrayOf(Param("listid", ""), Param("xmlfile", ""), Param("version", "2"), Param("rollback", "False"), Param("usermessage", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseContributeListData(document())
        }
    }),
    ContributeSerieData(true, true, 60000, arrayOf(Param("seriesid", ""), Param("xmlfile", ""), Param("version", "2"), Param("rollback", "False"), Param("usermessage", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseContributeSerieData(document())
        }
    }),
    ContributeEpisodeData(true, true, 60000, arrayOf(Param("episodeid", ""), Param("xmlfile", ""), Param("version", "2"), Param("rollback", "False"), Param("usermessage", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseContributeEpisodeData(document())
        }
    }),
    /**
     * This entry and DisconnectTrakt have neither parameters nor parser, so the constant carries
     * only its flags and timeout.
     */
    TraktAuthentication(true, true, 30000, null, null),
    DisconnectTrakt(true, true, 30000, null, null),
    /**
     * Reads settings with no parameters. Its setter, SetTraktSettings, takes only filename and has
     * no parser.
     */
    GetTraktSettings(true, true, 30000, null, object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseGetTraktSettings(document())
        }
    }),
    SetTraktSettings(true, true, 30000, arrayOf(Param("filename", "")), null),
    /**
     * authRequired is false, so this listing is marked as usable without a signed-in user.
     */
    ListMoviesByPeriod(false, true, 30000, arrayOf(Param("country", ""), Param("datefrom", ""), Param("dateto", ""), Param("languagecode", ""), Param("sortorder", "")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseListMoviesByPeriod(document())
        }
    }),
    /**
     * Uses type and results where ListMoviesByPeriod uses languagecode and sortorder, and presets
     * includeadult to "false".
     */
    ListDiscTitlesByPeriod(false, true, 30000, arrayOf(Param("type", ""), Param("results", ""), Param("country", ""), Param("datefrom", ""), Param("dateto", ""), Param("includeadult", "false")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseListDiscTitlesByPeriod(document())
        }
    }),
    /**
     * The V2 name is not mirrored in the parse method, which is parseSearchMovieByTitle. results
     * is preset to "50", and strict, includeadult and includeenglish to "false".
     */
    SearchMovieByTitleV2(false, true, 30000, arrayOf(Param("strict", "false"), Param("includeadult", "false"), Param("results", "50"), Param("includeenglish", "false"), Param("title", "")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseSearchMovieByTitle(document())
        }
    }),
    /**
     * Uses maxresults preset "25" and useenglish, not results and includeenglish. So
     * hasParameter("results") is false here but true for SearchMovieByTitleV2.
     */
    SearchSeries(false, true, 30000, arrayOf(Param("strict", "false"), Param("includeadult", "false"), Param("maxresults", "25"), Param("useenglish", "false"), Param("title", "")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseSearchSeries(document())
        }
    }),
    /**
     * The two disc-title searches share every parameter and preset except the last. This one ends
     * with title; the barcode search ends with barcode.
     */
    SearchDiscTitleByTitleV2(false, true, 30000, arrayOf(Param("strict", "false"), Param("includeadult", "false"), Param("results", "50"), Param("includeenglish", "false"), Param("type", ""), Param("country", ""), Param("title", "")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseSearchDiscTitleByTitle(document())
        }
    }),
    SearchDiscTitleByBarcodeV2(false, true, 30000, arrayOf(Param("strict", "false"), Param("includeadult", "false"), Param("results", "50"), Param("includeenglish", "false"), Param("type", ""), Param("country", ""), Param("barcode", "")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseSearchDiscTitleByBarcode(document())
        }
    }),
    /**
     * type and returncontent carry no preset text. The result is a list read by
     * parseCheckPreferences.
     */
    CheckPreferences(true, true, 30000, arrayOf(Param("type", ""), Param("returncontent", "")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseCheckPreferences(document())
        }
    }),
    /**
     * Posts an event name and reads nothing back through this enum.
     */
    RegisterUserEvent(true, true, 30000, arrayOf(Param("event", "")), null),
    PostSetPreference(true, true, 30000, arrayOf(Param("type", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parsePostSetPreference(document())
        }
    }),
    /**
     * Returns a TvSeries, the same type as LoadSeriesWithPersonalData, but through a different
     * ApiService method. This one also does not apply !! to document().
     */
    LoadSeriesPersonalData(true, true, 30000, arrayOf(Param("seriesid", "")), object : GenericApiResponseParser<TvSeries>() {
        override fun parse(): TvSeries {
            return ApiService.parseLoadSeriesPersonalData(document())
        }
    }),
    /**
     * Returns a Movie like LoadMovieWithPersonalData, with only movieid and no !! on the document.
     */
    LoadMoviePersonalData(true, true, 30000, arrayOf(Param("movieid", "")), object : GenericApiResponseParser<Movie>() {
        override fun parse(): Movie {
            return ApiService.parseLoadMoviePersonalData(document())
        }
    }),
    LoadEpisodeWithImage(true, true, 30000, arrayOf(Param("episodeid", ""), Param("languagecode", ""), Param("country", "")), object : GenericApiResponseParser<TvSeriesEpisode>() {
        override fun parse(): TvSeriesEpisode {
            return ApiService.parseLoadEpisodeWithImage(document()!!)
        }
    }),
    /**
     * The person loaders all return PersonsInfo. The episode, series and movie ones take
     * actorlimit, country, languagecode and loadtype.
     */
    LoadEpisodePersons(true, true, 30000, arrayOf(Param("episodeid", ""), Param("actorlimit", ""), Param("country", ""), Param("languagecode", ""), Param("loadtype", "")), object : GenericApiResponseParser<PersonsInfo>() {
        override fun parse(): PersonsInfo {
            return ApiService.parseLoadEpisodePersons(document())
        }
    }),
    LoadSeriesPersons(true, true, 30000, arrayOf(Param("seriesid", ""), Param("actorlimit", ""), Param("country", ""), Param("languagecode", ""), Param("loadtype", "")), object : GenericApiResponseParser<PersonsInfo>() {
        override fun parse(): PersonsInfo {
            return ApiService.parseLoadSeriesPersons(document())
        }
    }),
    /**
     * The disc-title person loader declares no country or languagecode. hasParameter("country") is
     * false here and true for the other three.
     */
    LoadDiscTitlePersonsById(true, true, 30000, arrayOf(Param("titleid", ""), Param("actorlimit", ""), Param("loadtype", "")), object : GenericApiResponseParser<PersonsInfo>() {
        override fun parse(): PersonsInfo {
            return ApiService.parseLoadDiscTitlePersonsById(document())
        }
    }),
    LoadMoviePersons(true, true, 30000, arrayOf(Param("movieid", ""), Param("actorlimit", ""), Param("country", ""), Param("languagecode", ""), Param("loadtype", "")), object : GenericApiResponseParser<PersonsInfo>() {
        override fun parse(): PersonsInfo {
            return ApiService.parseLoadMoviePersons(document())
        }
    }),
    /**
     * This entry and LoadDiscTitleAndPersonalDataById declare the same four names in a different
     * order. The order has no effect on hasParameter, which scans the whole array.
     */
    LoadDiscTitleByIdPro(true, true, 30000, arrayOf(Param("titleid", ""), Param("actorlimit", ""), Param("loadtype", ""), Param("completedata", "")), object : GenericApiResponseParser<Disc2>() {
        override fun parse(): Disc2 {
            return ApiService.parseLoadDiscTitleByIdPro(document()!!)
        }
    }),
    LoadDiscTitleAndPersonalDataById(true, true, 30000, arrayOf(Param("titleid", ""), Param("loadtype", ""), Param("actorlimit", ""), Param("completedata", "")), object : GenericApiResponseParser<Disc2>() {
        override fun parse(): Disc2 {
            return ApiService.parseLoadDiscTitleAndPersonalDataById(document()!!)
        }
    }),
    LoadSeriesWithPersonalData(true, true, 30000, arrayOf(Param("seriesid", ""), Param("languagecode", ""), Param("country", ""), Param("loadtype", ""), Param("actorlimit", "")), object : GenericApiResponseParser<TvSeries>() {
        override fun parse(): TvSeries {
            return ApiService.parseLoadSeriesWithPersonalData(document()!!)
        }
    }),
    /**
     * Unlike the other list results in this enum, this one is parsed from document()!!, so a null
     * document fails here.
     */
    LoadSeriesEpisodes(true, true, 30000, arrayOf(Param("seriesid", ""), Param("languagecode", ""), Param("country", ""), Param("loadtype", ""), Param("actorlimit", "")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseLoadSeriesEpisodes(document()!!)
        }
    }),
    /**
     * The element type and id are passed as separate parameters, so one constant serves several
     * element kinds.
     */
    LoadElementAdditionalInfo(true, true, 30000, arrayOf(Param("elementtype", ""), Param("elementid", ""), Param("languagecode", "")), object : GenericApiResponseParser<ElementAdditionalInfo>() {
        override fun parse(): ElementAdditionalInfo {
            return ApiService.parseLoadElementAdditionalInfo(document())
        }
    }),
    LoadDiscTitleRatingAndTrailer(true, true, 30000, arrayOf(Param("titleid", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseLoadDiscTitleRatingAndTrailer(document())
        }
    }),
    /**
     * The generic type is Double, so parse() hands back the number produced by
     * parseLoadElementRating.
     */
    LoadElementRating(true, true, 30000, arrayOf(Param("elementid", ""), Param("elementtype", "")), object : GenericApiResponseParser<Double>() {
        override fun parse(): Double {
            return ApiService.parseLoadElementRating(document())
        }
    }),
    /**
     * Unlike the title searches, the backdrop searches need a signed-in user. This one is keyed by
     * imdbid; the series one uses serieguid.
     */
    SearchBackdrop(true, true, 30000, arrayOf(Param("imdbid", "")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseSearchBackdrop(document())
        }
    }),
    SearchSerieBackdrop(true, true, 30000, arrayOf(Param("serieguid", "")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseSearchSerieBackdrop(document())
        }
    }),
    /**
     * authRequired is false, so the account-recovery call is marked as usable without signing in.
     */
    LostAccount(false, true, 30000, arrayOf(Param("email", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseLostAccount(document())
        }
    }),
    /**
     * Marked as not needing a signed-in user. The password travels as an ordinary named parameter
     * in this list.
     */
    CreateUser(false, true, 30000, arrayOf(Param("username", ""), Param("password", ""), Param("name", ""), Param("email", ""), Param("newsletter", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseCreateUser(document())
        }
    }),
    ChangeUserInformation(true, true, 30000, arrayOf(Param("name", ""), Param("email", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseChangeUserInformation(document())
        }
    }),
    /**
     * Exchanges an access token without a prior sign-in, since authRequired is false.
     */
    AuthenticateFacebookUser(false, true, 30000, arrayOf(Param("accesstoken", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseAuthenticateFacebookUser(document())
        }
    }),
    /**
     * Takes only filename and has no parser, like SetCollectionSettings.
     */
    UploadFileV2(true, true, 30000, arrayOf(Param("filename", "")), null),
    /**
     * The change calls pair an element id with either languagecode or country, and each reply has
     * its own ApiService method.
     */
    ChangeTVSeriesLanguage(true, true, 30000, arrayOf(Param("seriesid", ""), Param("languagecode", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseChangeTVSeriesLanguage(document())
        }
    }),
    ChangeTVSeriesCountry(true, true, 30000, arrayOf(Param("seriesid", ""), Param("country", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseChangeTVSeriesCountry(document())
        }
    }),
    ChangeMovieLanguage(true, true, 30000, arrayOf(Param("movieid", ""), Param("languagecode", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseChangeMovieLanguage(document())
        }
    }),
    ChangeMovieCountry(true, true, 30000, arrayOf(Param("movieid", ""), Param("country", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseChangeMovieCountry(document())
        }
    }),
    /**
     * Timeout 600000 is twenty times the common 30000. Only this entry and ClearCollection use it.
     * parameters is null.
     */
    DeleteUserAccount(true, true, 600000, null, object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseDeleteUserAccount(document())
        }
    }),
    /**
     * Same 600000 timeout and null parameters as DeleteUserAccount.
     */
    ClearCollection(true, true, 600000, null, object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseClearCollection(document())
        }
    }),
    /**
     * Has the shortest timeout in the enum, 5000. It declares username and password parameters
     * even though authRequired is already true.
     */
    CheckCollectionSyncDate(true, true, 5000, arrayOf(Param("confirmed", ""), Param("id", ""), Param("username", ""), Param("password", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseCheckCollectionSyncDate(document())
        }
    }),
    /**
     * Same four parameters as CheckCollectionSyncDate with double the timeout, 10000.
     */
    CheckCollection(true, true, 10000, arrayOf(Param("confirmed", ""), Param("id", ""), Param("username", ""), Param("password", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseCheckCollection(document())
        }
    }),
    /**
     * The episode remove returns a plain map. The series, movie, title, movie-collection and list
     * removes each return their own Remove*Result type.
     */
    RemoveTVEpisodeFromUserCollection(true, true, 30000, arrayOf(Param("episodeid", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseRemoveTVEpisodeFromUserCollection(document())
        }
    }),
    RemoveTVSeriesFromUserCollection(true, true, 30000, arrayOf(Param("seriesid", "")), object : GenericApiResponseParser<RemoveTVSeriesResult>() {
        override fun parse(): RemoveTVSeriesResult {
            return ApiService.parseRemoveTVSeriesFromUserCollection(document())
        }
    }),
    RemoveMovieFromUserCollection(true, true, 30000, arrayOf(Param("movieid", "")), object : GenericApiResponseParser<RemoveMovieResult>() {
        override fun parse(): RemoveMovieResult {
            return ApiService.parseRemoveMovieFromUserCollection(document())
        }
    }),
    /**
     * removemovies carries no preset, so its value must come from the caller.
     */
    RemoveTitleFromCollection(true, true, 30000, arrayOf(Param("titleid", ""), Param("removemovies", "")), object : GenericApiResponseParser<RemoveTitleResult>() {
        override fun parse(): RemoveTitleResult {
            return ApiService.parseRemoveTitleFromCollection(document())
        }
    }),
    LoadDiscTitlePersonalData(true, true, 30000, arrayOf(Param("titleid", "")), object : GenericApiResponseParser<PersonalData>() {
        override fun parse(): PersonalData {
            return ApiService.parseLoadDiscTitlePersonalData(document())
        }
    }),
    /**
     * The only parser that does not hand off to ApiService. It keeps the raw reply text and pulls
     * just one attribute out of it itself.
     */
    GetElementsInCollectionSimpleV2(true, true, 120000, null, object : GenericApiResponseParser<CollectionElements>() {
        override fun parse(): CollectionElements {
            // The returned object holds the whole reply. Only the synchronized date is read here,
            // and the rest of the XML stays as text inside the object.
            val collectionElements = CollectionElements()
            // Stores responseText() in the result first. The parser below then reads back getXml()
            // rather than calling responseText() again.
            collectionElements.setXml(responseText())
            // setError(null) is called before any XML is read, so it runs even if the parse below
            // throws.
            setError(null)
            // Namespace awareness makes xpp.name and getAttributeName return local names. A
            // prefixed Response tag still matches "Response".
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            val xpp = factory.newPullParser()
            xpp.setInput(StringReader(collectionElements.getXml()))
            var eventType = xpp.eventType
            // TextUtils.isEmpty is true for null or "", so the loop runs until a non-empty date
            // has been stored or the document ends. If no Response tag carries SynchronizedDate,
            // every event is read and the date keeps whatever getSynchronizedDate returned at the
            // start.
            while (TextUtils.isEmpty(collectionElements.getSynchronizedDate()) && eventType != XmlPullParser.END_DOCUMENT) {
                // Start tag
                if ((eventType == XmlPullParser.START_TAG) && (xpp.name == "Response")) {
                    // The attribute loop does not break early. If one tag listed SynchronizedDate
                    // twice, the later value would be the one kept.
                    for (i in 0 until xpp.attributeCount) {
                        if (xpp.getAttributeName(i) == "SynchronizedDate") {
                            // An empty attribute value keeps the loop going, so a later Response
                            // tag can still supply the date. For example, a first Response with
                            // SynchronizedDate="" and a later one with "D" end with "D".
                            collectionElements.setSynchronizedDate(xpp.getAttributeValue(i))
                        }
                    }
                }
                // next() still runs once after the date is set, and only then does the loop test
                // fail. Malformed XML makes next() throw XmlPullParserException, which is not
                // caught here and leaves parse().
                eventType = xpp.next()
            }
            return collectionElements
        }
    }),
    /**
     * The PostChange entries take only the element id. Each reply has its own ApiService method.
     */
    PostChangeTVEpisodeInCollectionExtended(true, true, 30000, arrayOf(Param("episodeid", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parsePostChangeTVEpisodeInCollection(document())
        }
    }),
    PostChangeTVSeriesInCollectionExtendedV2(true, true, 30000, arrayOf(Param("seriesid", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parsePostChangeTVSeriesInCollection(document())
        }
    }),
    PostChangeTitleInCollectionExtended(true, true, 30000, arrayOf(Param("titleid", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parsePostChangeTitleInCollection(document())
        }
    }),
    /**
     * Pairs titleid with collectionnumber. ChangeMovieCollectionCollectionNumber and
     * ChangeListCollectionNumber, by contrast, declare no parameters and no parser.
     */
    ChangeTitleCollectionNumber(true, true, 30000, arrayOf(Param("titleid", ""), Param("collectionnumber", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseChangeTitleCollectionNumber(document())
        }
    }),
    ChangeTitleCategories(true, true, 30000, arrayOf(Param("titleid", ""), Param("categories", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseChangeTitleCategories(document())
        }
    }),
    PostChangeMovieInCollectionExtended(true, true, 30000, arrayOf(Param("movieid", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parsePostChangeMovieInCollection(document())
        }
    }),
    /**
     * The longest add call, with eight parameters covering language, country, names, season and
     * episode numbers and a first-aired value. None has a preset.
     */
    AddEpisodeToSeries(true, true, 30000, arrayOf(Param("seriesid", ""), Param("languagecode", ""), Param("country", ""), Param("name", ""), Param("sortname", ""), Param("seasonnumber", ""), Param("episodenumber", ""), Param("firstaired", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseAddEpisodeToSeries(document())
        }
    }),
    /**
     * Unlike the Post add entries, this one has no type parameter.
     */
    AddTVEpisodeToUserCollection(true, true, 30000, arrayOf(Param("episodeid", ""), Param("languagecode", ""), Param("country", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseAddTVEpisodeToUserCollection(document())
        }
    }),
    /**
     * The movie and series add entries share languagecode, country and type after their own id.
     */
    PostAddMovieToUserCollectionExtended(true, true, 30000, arrayOf(Param("movieid", ""), Param("languagecode", ""), Param("country", ""), Param("type", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parsePostAddMovieToUserCollection(document())
        }
    }),
    PostAddTVSeriesToUserCollectionExtended(true, true, 30000, arrayOf(Param("seriesid", ""), Param("languagecode", ""), Param("country", ""), Param("type", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parsePostAddTVSeriesToUserCollection(document())
        }
    }),
    /**
     * The add-watched entries take notes and how. The remove-watched entries keep only the id,
     * datewatched and name.
     */
    AddTitleWatched(true, true, 30000, arrayOf(Param("titleid", ""), Param("datewatched", ""), Param("name", ""), Param("notes", ""), Param("how", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseAddTitleWatched(document())
        }
    }),
    RemoveTitleWatched(true, true, 30000, arrayOf(Param("titleid", ""), Param("datewatched", ""), Param("name", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseRemoveTitleWatched(document())
        }
    }),
    AddMovieWatched(true, true, 30000, arrayOf(Param("movieid", ""), Param("datewatched", ""), Param("name", ""), Param("notes", ""), Param("how", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseAddMovieWatched(document())
        }
    }),
    RemoveMovieWatched(true, true, 30000, arrayOf(Param("movieid", ""), Param("datewatched", ""), Param("name", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseRemoveMovieWatched(document())
        }
    }),
    AddEpisodeWatched(true, true, 30000, arrayOf(Param("episodeid", ""), Param("datewatched", ""), Param("name", ""), Param("notes", ""), Param("how", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseAddEpisodeWatched(document())
        }
    }),
    RemoveEpisodeWatched(true, true, 30000, arrayOf(Param("episodeid", ""), Param("datewatched", ""), Param("name", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseRemoveEpisodeWatched(document())
        }
    }),
    /**
     * The three image-rating entries share imageid, type and rating and differ only in their
     * ApiService method.
     */
    RateMovieImage(true, true, 30000, arrayOf(Param("imageid", ""), Param("type", ""), Param("rating", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseRateMovieImage(document())
        }
    }),
    RateMovieCollectionImage(true, true, 30000, arrayOf(Param("imageid", ""), Param("type", ""), Param("rating", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseRateMovieCollectionImage(document())
        }
    }),
    RateTVImage(true, true, 30000, arrayOf(Param("imageid", ""), Param("type", ""), Param("rating", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseRateTVImage(document())
        }
    }),
    /**
     * Unlike the map-returning add calls, this one returns the ids of the items it added. Its addmovies
     * preset is "true".
     */
    PostAddTitleToCollectionExtended(true, true, 30000, arrayOf(Param("titleid", ""), Param("addmovies", "true"), Param("country", ""), Param("languagecode", ""), Param("withchildren", ""), Param("addcollectionnumbersonchildren", ""), Param("type", "")), object : GenericApiResponseParser<CollectionChange>() {
        override fun parse(): CollectionChange {
            return ApiService.parsePostAddTitleToCollection(document())
        }
    }),
    /**
     * The report entries all take description and evidenceimages. The TV one names its element id,
     * the movie ones use movieid or moviecollectionid, and the disc-title one drops language and
     * country.
     */
    ReportTVElementIncorrectData(true, true, 30000, arrayOf(Param("type", ""), Param("id", ""), Param("language", ""), Param("country", ""), Param("description", ""), Param("evidenceimages", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseReportTVElementIncorrectData(document())
        }
    }),
    ReportMovieElementIncorrectData(true, true, 30000, arrayOf(Param("type", ""), Param("movieid", ""), Param("language", ""), Param("country", ""), Param("description", ""), Param("evidenceimages", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseReportMovieElementIncorrectData(document())
        }
    }),
    ReportMovieCollectionElementIncorrectData(true, true, 30000, arrayOf(Param("type", ""), Param("moviecollectionid", ""), Param("language", ""), Param("country", ""), Param("description", ""), Param("evidenceimages", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseReportMovieCollectionElementIncorrectData(document())
        }
    }),
    ReportDiscTitleIncorrectData(true, true, 30000, arrayOf(Param("titleid", ""), Param("description", ""), Param("evidenceimages", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseReportDiscTitleIncorrectData(document())
        }
    }),
    /**
     * This entry and CheckUserPointsAndGraceForFeature both take only featurename.
     */
    CreateGracePeriodForFeature(true, true, 30000, arrayOf(Param("featurename", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseCreateGracePeriodForFeature(document())
        }
    }),
    CheckUserPointsAndGraceForFeature(true, true, 30000, arrayOf(Param("featurename", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseCheckUserPointsAndGraceForFeature(document())
        }
    }),
    /**
     * The date checks for TV series, movies and movie collections add languagecode and country to
     * the id. The disc-title check takes titleid alone.
     */
    CheckDiscTitleDates(true, true, 30000, arrayOf(Param("titleid", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseCheckDiscTitleDates(document())
        }
    }),
    CheckTVSeriesDates(true, true, 30000, arrayOf(Param("seriesid", ""), Param("languagecode", ""), Param("country", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseCheckTVSeriesDates(document())
        }
    }),
    CheckMovieDates(true, true, 30000, arrayOf(Param("movieid", ""), Param("languagecode", ""), Param("country", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseCheckMovieDates(document())
        }
    }),
    CheckMovieCollectionDates(true, true, 30000, arrayOf(Param("moviecollectionid", ""), Param("languagecode", ""), Param("country", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseCheckMovieCollectionDates(document())
        }
    }),
    /**
     * Returns a String, where GetUserPriorPurchaseStatus, with the same account parameter, returns
     * a list.
     */
    IsProductPurchased(true, true, 30000, arrayOf(Param("account", "")), object : GenericApiResponseParser<String>() {
        override fun parse(): String {
            return ApiService.parseIsProductPurchased(document())
        }
    }),
    GetUserPriorPurchaseStatus(true, true, 30000, arrayOf(Param("account", "")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseGetUserPriorPurchaseStatus(document())
        }
    }),
    /**
     * Neither parameters nor parser, so this constant carries only flags and its timeout.
     */
    PostRegisterProductPurchaseExtended(true, true, 30000, null, null),
    /**
     * The only preset that names a platform, "Android". There is no parser.
     */
    InAppPurchase(true, true, 30000, arrayOf(Param("platform", "Android")), null),
    /**
     * Returns a Boolean taken from the reply document.
     */
    IsDiscTitleBarcodeOnSticker(true, true, 30000, arrayOf(Param("barcode", "")), object : GenericApiResponseParser<Boolean>() {
        override fun parse(): Boolean {
            return ApiService.parseIsDiscTitleBarcodeOnSticker(document())
        }
    }),
    /**
     * The entries from here to ReportCrash have no parser. ReportCrash also carries version,
     * versionid and deviceid.
     */
    ReportPurchaseResponse(true, true, 30000, arrayOf(Param("response", "")), null),
    SetAccountDetails(true, true, 30000, arrayOf(Param("newusername", ""), Param("newpassword", ""), Param("newname", ""), Param("newemail", ""), Param("locale", "")), null),
    ReportCrash(true, true, 30000, arrayOf(Param("filename", ""), Param("description", ""), Param("version", ""), Param("versionid", ""), Param("deviceid", "")), null),
    /**
     * parameters is null, and the list of messages comes from parseCheckMessages.
     */
    CheckMessages(true, true, 30000, null, object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseCheckMessages(document())
        }
    }),
    /**
     * Sends back a message id with no parser. It pairs with the list from CheckMessages.
     */
    MessageDisplayed(true, true, 30000, arrayOf(Param("id", "")), null),
    PostAddDiscTitleMissingDataExtended(true, true, 30000, arrayOf(Param("titleid", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parsePostAddDiscTitleMissingData(document())
        }
    }),
    PostAddMovieMissingDataExtended(true, true, 30000, arrayOf(Param("movieid", ""), Param("country", ""), Param("languagecode", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parsePostAddMovieMissingData(document())
        }
    }),
    /**
     * The image contribution entries use 60000 and the same seven parameter names.
     */
    ContributeMovieImage(true, true, 60000, arrayOf(Param("elementid", ""), Param("usermessage", ""), Param("type", ""), Param("filename", ""), Param("subtype", ""), Param("alignment", ""), Param("languagecode", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseContributeMovieImage(document())
        }
    }),
    ContributeTVImage(true, true, 60000, arrayOf(Param("elementid", ""), Param("usermessage", ""), Param("type", ""), Param("filename", ""), Param("subtype", ""), Param("alignment", ""), Param("languagecode", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseContributeTVImage(document())
        }
    }),
    /**
     * Its reply is read by parseContributeMovieImage, the same ApiService method as
     * ContributeMovieImage, so changes to that method affect both entries.
     */
    ContributeMovieCollectionImage(true, true, 60000, arrayOf(Param("elementid", ""), Param("usermessage", ""), Param("type", ""), Param("filename", ""), Param("subtype", ""), Param("alignment", ""), Param("languagecode", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseContributeMovieImage(document())
        }
    }),
    /**
     * Compared with SearchMovieByTitleV2, there is no strict or includeadult parameter. results is
     * "50" and includeenglish is "false".
     */
    SearchMovieCollectionByTitle(false, true, 30000, arrayOf(Param("results", "50"), Param("includeenglish", "false"), Param("title", "")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseSearchMovieCollectionByTitle(document())
        }
    }),
    /**
     * This entry, LoadMovieCollectionPersonalData and LoadMovieCollectionPoster declare identical
     * parameters and presets. They differ only in parse method and result type.
     */
    LoadMovieCollectionWithPersonalData(true, true, 30000, arrayOf(Param("moviecollectionid", ""), Param("languagecode", ""), Param("country", ""), Param("loadtype", ""), Param("includemovieposters", "true")), object : GenericApiResponseParser<MovieCollectionItem>() {
        override fun parse(): MovieCollectionItem {
            return ApiService.parseLoadMovieCollectionWithPersonalData(document())
        }
    }),
    /**
     * Pair is app.common.Pair from the imports, not kotlin.Pair. Its first value is the reply's
     * message (null when empty) and its second is the list of posters.
     */
    LoadMovieCollectionPosters(true, true, 30000, arrayOf(Param("moviecollectionid", ""), Param("locale", "")), object : GenericApiResponseParser<Pair<String?, ArrayList<*>>>() {
        override fun parse(): Pair<String?, ArrayList<*>> {
            return ApiService.parseLoadMovieCollectionPosters(document())
        }
    }),
    /**
     * Same app.common.Pair result as LoadMovieCollectionPosters, keyed by movieid.
     */
    LoadMoviePosters(true, true, 30000, arrayOf(Param("movieid", ""), Param("locale", "")), object : GenericApiResponseParser<Pair<String?, ArrayList<*>>>() {
        override fun parse(): Pair<String?, ArrayList<*>> {
            return ApiService.parseLoadMoviePosters(document())
        }
    }),
    LoadSeriePosters(true, true, 30000, arrayOf(Param("seriesid", ""), Param("locale", "")), object : GenericApiResponseParser<Pair<String?, ArrayList<*>>>() {
        override fun parse(): Pair<String?, ArrayList<*>> {
            return ApiService.parseLoadSeriePosters(document())
        }
    }),
    /**
     * This entry and the Post...Extended one after it share identical parameters but parse their
     * replies with different ApiService methods.
     */
    AddMovieCollectionToUserCollection(true, true, 30000, arrayOf(Param("moviecollectionid", ""), Param("languagecode", ""), Param("country", ""), Param("type", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseAddMovieCollectionToUserCollection(document())
        }
    }),
    PostAddMovieCollectionToUserCollectionExtended(true, true, 30000, arrayOf(Param("moviecollectionid", ""), Param("languagecode", ""), Param("country", ""), Param("type", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parsePostAddMovieCollectionToUserCollection(document())
        }
    }),
    RemoveMovieCollectionFromUserCollection(true, true, 30000, arrayOf(Param("moviecollectionid", "")), object : GenericApiResponseParser<RemoveMovieCollectionResult>() {
        override fun parse(): RemoveMovieCollectionResult {
            return ApiService.parseRemoveMovieCollectionFromUserCollection(document())
        }
    }),
    PostChangeMovieCollectionInCollectionExtended(true, true, 30000, arrayOf(Param("moviecollectionid", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parsePostChangeMovieCollectionInCollection(document())
        }
    }),
    ChangeMovieCollectionCollectionNumber(true, true, 30000, null, null),
    /**
     * languagecode is preset to "en", as in the other ForUser and ForMovie lookups below.
     */
    GetMovieCollectionsForUser(true, true, 30000, arrayOf(Param("languagecode", "en")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseGetMovieCollectionsForUser(document())
        }
    }),
    GetMovieCollectionForMovie(true, true, 30000, arrayOf(Param("movieid", ""), Param("languagecode", "en")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseGetMovieCollectionForMovie(document())
        }
    }),
    LoadMovieCollectionPersonalData(true, true, 30000, arrayOf(Param("moviecollectionid", ""), Param("languagecode", ""), Param("country", ""), Param("loadtype", ""), Param("includemovieposters", "true")), object : GenericApiResponseParser<MovieCollectionItem>() {
        override fun parse(): MovieCollectionItem {
            return ApiService.parseLoadMovieCollectionPersonalData(document())
        }
    }),
    LoadMovieCollectionPoster(true, true, 30000, arrayOf(Param("moviecollectionid", ""), Param("languagecode", ""), Param("country", ""), Param("loadtype", ""), Param("includemovieposters", "true")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseLoadMovieCollectionPoster(document())
        }
    }),
    SearchMovieCollectionBackdrop(true, true, 30000, arrayOf(Param("moviecollectionguid", "")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseSearchMovieCollectionBackdrop(document())
        }
    }),
    SearchListByTitle(false, true, 30000, arrayOf(Param("results", "50"), Param("includeenglish", "false"), Param("title", "")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseSearchListByTitle(document())
        }
    }),
    /**
     * Returns an Int. GetLists takes the same five filter parameters plus fromitem and toitem.
     */
    GetListsCount(true, true, 30000, arrayOf(Param("listtype", ""), Param("subtype", ""), Param("by", ""), Param("languagecode", ""), Param("country", "")), object : GenericApiResponseParser<Int>() {
        override fun parse(): Int {
            return ApiService.parseGetListsCount(document())
        }
    }),
    GetLists(true, true, 30000, arrayOf(Param("listtype", ""), Param("subtype", ""), Param("by", ""), Param("languagecode", ""), Param("country", ""), Param("fromitem", ""), Param("toitem", "")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseGetLists(document())
        }
    }),
    /**
     * Declares no country, while LoadListPersonalData and LoadListPoster do.
     */
    LoadListWithPersonalData(true, true, 30000, arrayOf(Param("listid", ""), Param("languagecode", ""), Param("loadtype", ""), Param("includemovieposters", "true")), object : GenericApiResponseParser<TitleListItem>() {
        override fun parse(): TitleListItem {
            return ApiService.parseLoadListWithPersonalData(document())
        }
    }),
    /**
     * Both halves of the app.common.Pair are nullable, so the list item itself may be absent.
     */
    LoadList(true, true, 30000, arrayOf(Param("listid", ""), Param("languagecode", ""), Param("loadtype", ""), Param("includemovieposters", "true")), object : GenericApiResponseParser<Pair<String?, TitleListItem?>>() {
        override fun parse(): Pair<String?, TitleListItem?> {
            return ApiService.parseLoadList(document())
        }
    }),
    LoadListPosters(true, true, 30000, arrayOf(Param("listid", ""), Param("languagecode", ""), Param("country", ""), Param("loadtype", ""), Param("includemovieposters", "true")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseLoadListPosters(document())
        }
    }),
    AddListToUserCollection(true, true, 30000, arrayOf(Param("listid", ""), Param("languagecode", ""), Param("country", ""), Param("type", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseAddListToUserCollection(document())
        }
    }),
    PostAddListToUserCollectionExtended(true, true, 30000, arrayOf(Param("listid", ""), Param("languagecode", ""), Param("country", ""), Param("type", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parsePostAddListToUserCollection(document())
        }
    }),
    /**
     * Takes a source and a target list id where the other list add entries take a single listid.
     */
    PostAddListToUserCollectionAsCopyExtended(true, true, 30000, arrayOf(Param("listsourceid", ""), Param("listtargetid", ""), Param("languagecode", ""), Param("country", ""), Param("type", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parsePostAddListToUserCollectionAsCopy(document())
        }
    }),
    /**
     * removefromservice is preset to "false".
     */
    RemoveListFromUserCollection(true, true, 30000, arrayOf(Param("listid", ""), Param("removefromservice", "false")), object : GenericApiResponseParser<RemoveListResult>() {
        override fun parse(): RemoveListResult {
            return ApiService.parseRemoveListFromUserCollection(document())
        }
    }),
    PostChangeListInCollectionExtended(true, true, 30000, arrayOf(Param("listid", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parsePostChangeListInCollection(document())
        }
    }),
    /**
     * Neither parameters nor parser, like ChangeMovieCollectionCollectionNumber.
     */
    ChangeListCollectionNumber(true, true, 30000, null, null),
    GetListsForUser(true, true, 30000, arrayOf(Param("languagecode", "en")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseGetListsForUser(document())
        }
    }),
    GetListForMovie(true, true, 30000, arrayOf(Param("movieid", ""), Param("languagecode", "en")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseGetListForMovie(document())
        }
    }),
    LoadListPersonalData(true, true, 30000, arrayOf(Param("listid", ""), Param("languagecode", ""), Param("country", ""), Param("loadtype", ""), Param("includemovieposters", "true")), object : GenericApiResponseParser<TitleListItem>() {
        override fun parse(): TitleListItem {
            return ApiService.parseLoadListPersonalData(document())
        }
    }),
    LoadListPoster(true, true, 30000, arrayOf(Param("listid", ""), Param("languagecode", ""), Param("country", ""), Param("loadtype", ""), Param("includemovieposters", "true")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseLoadListPoster(document())
        }
    }),
    SearchListBackdrop(true, true, 30000, arrayOf(Param("listguid", "")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseSearchListBackdrop(document())
        }
    }),
    /**
     * This entry and GetTitleStatusOfFriends each take one id and return a list.
     */
    GetMovieStatusOfFriends(true, true, 30000, arrayOf(Param("movieid", "")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseGetMovieStatusOfFriends(document())
        }
    }),
    GetTitleStatusOfFriends(true, true, 30000, arrayOf(Param("titleid", "")), object : GenericApiResponseParser<ArrayList<*>>() {
        override fun parse(): ArrayList<*> {
            return ApiService.parseGetTitleStatusOfFriends(document())
        }
    }),
    /**
     * GetListLike and GetListLikes take the same listid and differ in their parse methods.
     * SetListLike adds liked.
     */
    GetListLike(true, true, 30000, arrayOf(Param("listid", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseGetListLike(document())
        }
    }),
    GetListLikes(true, true, 30000, arrayOf(Param("listid", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseGetListLikes(document())
        }
    }),
    SetListLike(true, true, 30000, arrayOf(Param("listid", ""), Param("liked", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseSetListLike(document())
        }
    }),
    /**
     * Returns a UserProfile for the given userid.
     */
    GetUserInfo(true, true, 30000, arrayOf(Param("userid", "")), object : GenericApiResponseParser<UserProfile>() {
        override fun parse(): UserProfile {
            return ApiService.parseGetUserInfo(document())
        }
    }),
    /**
     * The only parser that reads image instead of document(), and it returns a Bitmap.
     */
    GetListThumbnail(true, true, 30000, arrayOf(Param("id", ""), Param("languagecode", ""), Param("height", "")), object : GenericApiResponseParser<Bitmap>() {
        override fun parse(): Bitmap {
            return ApiService.parseGetListThumbnail(image)
        }
    }),
    AddFriend(true, true, 30000, arrayOf(Param("usernameoremail", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseAddFriend(document())
        }
    }),
    /**
     * The friend entries all return app.common.Pair<String?, ArrayList<*>>. Every one except
     * GetFriends takes a single key.
     */
    GetFriends(true, true, 30000, null, object : GenericApiResponseParser<Pair<String?, ArrayList<*>>>() {
        override fun parse(): Pair<String?, ArrayList<*>> {
            return ApiService.parseGetFriends(document())
        }
    }),
    ApproveFriend(true, true, 30000, arrayOf(Param("key", "")), object : GenericApiResponseParser<Pair<String?, ArrayList<*>>>() {
        override fun parse(): Pair<String?, ArrayList<*>> {
            return ApiService.parseApproveFriend(document())
        }
    }),
    CancelFriendship(true, true, 30000, arrayOf(Param("key", "")), object : GenericApiResponseParser<Pair<String?, ArrayList<*>>>() {
        override fun parse(): Pair<String?, ArrayList<*>> {
            return ApiService.parseCancelFriendship(document())
        }
    }),
    CancelFriendRequest(true, true, 30000, arrayOf(Param("key", "")), object : GenericApiResponseParser<Pair<String?, ArrayList<*>>>() {
        override fun parse(): Pair<String?, ArrayList<*>> {
            return ApiService.parseCancelFriendRequest(document())
        }
    }),
    ResendFriendRequest(true, true, 30000, arrayOf(Param("key", "")), object : GenericApiResponseParser<Pair<String?, ArrayList<*>>>() {
        override fun parse(): Pair<String?, ArrayList<*>> {
            return ApiService.parseResendFriendRequest(document())
        }
    }),
    IgnoreFriendRequest(true, true, 30000, arrayOf(Param("key", "")), object : GenericApiResponseParser<Pair<String?, ArrayList<*>>>() {
        override fun parse(): Pair<String?, ArrayList<*>> {
            return ApiService.parseIgnoreFriendRequest(document())
        }
    }),
    BlockFriendRequest(true, true, 30000, arrayOf(Param("key", "")), object : GenericApiResponseParser<Pair<String?, ArrayList<*>>>() {
        override fun parse(): Pair<String?, ArrayList<*>> {
            return ApiService.parseBlockFriendRequest(document())
        }
    }),
    /**
     * Written as kotlin.Pair in full because the simple name Pair refers to the imported
     * app.common.Pair. It is read by parseReportMissingTitle.
     */
    ReportPelbeRexTitle(true, true, 30000, arrayOf(Param("title", ""), Param("barcode", ""), Param("country", ""), Param("type", ""), Param("frontcoverfile", ""), Param("backcoverfile", ""), Param("frontcoverimagefile", ""), Param("backcoverimagefile", "")), object : GenericApiResponseParser<kotlin.Pair<String?, HashMap<String, String>?>>() {
        override fun parse(): kotlin.Pair<String?, HashMap<String, String>?> {
            return ApiService.parseReportMissingTitle(document())
        }
    }),
    /**
     * The result is an app.common.Pair whose first value is an Int.
     */
    ContributeMovieImageLanguage(true, true, 30000, arrayOf(Param("type", ""), Param("movieid", ""), Param("languagecode", "")), object : GenericApiResponseParser<Pair<Int, ArrayList<*>>>() {
        override fun parse(): Pair<Int, ArrayList<*>> {
            return ApiService.parseContributeMovieImageLanguage(document())
        }
    }),
    /**
     * Takes a single parameter named user.
     */
    CheckUserCollection(true, true, 30000, arrayOf(Param("user", "")), object : GenericApiResponseParser<HashMap<*, *>>() {
        override fun parse(): HashMap<*, *> {
            return ApiService.parseCheckUserCollection(document())
        }
    });

    /**
     * Exposes authRequired, which is fixed per constant.
     */
    val isAuthRequired: Boolean
        get() = authRequired

    /**
     * Returns true for every constant, since each passes true for secure.
     */
    fun isSecure(): Boolean {
        return secure
    }

    /**
     * Scans the declared parameter names in array order and stops at the first match. For
     * SearchSeries, "maxresults" gives true and "results" gives false.
     */
    fun hasParameter(paramName: String): Boolean {
        // A constant with null parameters, such as GetFriends, answers false for every name.
        parameters ?: return false
        for (param: Param in parameters) {
            // Uses String equality, so the match is exact and case-sensitive. "seriesid" matches
            // LoadSeriePoster, but "SeriesId" does not.
            if (param.name == paramName) {
                return true
            }
        }
        return false
    }
}
