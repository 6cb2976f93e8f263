package api.response

import android.graphics.Bitmap
import app.collection2.MovieGroup
import app.movies.ApplicationType
import app.movies.Country
import app.movies.ItemDetails
import app.movies.ItemType
import app.movies.Language
import app.movies.MediaDetails
import app.common.Pair
import app.movies.MediaItem
import app.movies.Disc
import app.movies.AudioTrack
import app.movies.Disc2
import app.movies.Subtitle
import app.movies.DiscType
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.MovieCovers
import app.movies.Person
import app.movies.PersonalData
import app.movies.PersonsInfo
import app.movies.Poster
import app.movies.SearchFilter
import app.movies.SourceRecord
import app.movies.Studio
import app.movies.TitleListItem
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import app.movies.UserProfile
import app.movies.CreditEntry
import app.util.MediaUtils
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.util.TimeZone
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Reads the server's XML replies into the app's types, one parse function per command. A reply
 * is a <Response> element: its attributes carry the status and the collection's SynchronizedDate,
 * its child elements the items (Title, Movie, Serie, Episode, MovieCollection, List, Poster,
 * Person ...). An item element's attributes and text-only children are set on the properties of
 * the same name; its <PersonalData> child (the element PersonalData.toXml writes) fills the item's
 * personal data, its <Poster> and <Person> children fill the item's poster and person lists.
 */
object ApiService {

    private val ITEM_TAGS = arrayOf("Title", "Movie", "Serie", "Episode", "MovieCollection", "List")

    private fun root(doc: Document?): Element? = doc?.getElementsByTagName("Response")?.item(0) as Element?

    private fun childElements(parent: Element?): List<Element> {
        val list = ArrayList<Element>()
        val nodes = parent?.childNodes ?: return list
        for (i in 0 until nodes.length) {
            val node = nodes.item(i)
            if (node is Element) list.add(node)
        }
        return list
    }

    private fun firstElement(doc: Document?, vararg tags: String): Element? =
        childElements(root(doc)).firstOrNull { tags.isEmpty() || it.tagName in tags }

    private fun isTextOnly(el: Element): Boolean = childElements(el).isEmpty()

    /**
     * The attributes of the Response element under their own and their lower-case names, and the
     * text of the reply under "message".
     */
    fun attributes(el: Element?): HashMap<String, String> {
        val map = HashMap<String, String>()
        if (el == null) return map
        val attributes = el.attributes
        for (i in 0 until attributes.length) {
            val attribute = attributes.item(i)
            map[attribute.nodeName] = attribute.nodeValue
            map[attribute.nodeName.lowercase()] = attribute.nodeValue
        }
        for (child in childElements(el)) {
            if (isTextOnly(child) && !map.containsKey(child.tagName)) map[child.tagName] = child.textContent
        }
        val text = StringBuilder()
        val nodes = el.childNodes
        for (i in 0 until nodes.length) {
            if (nodes.item(i).nodeType == Node.TEXT_NODE) text.append(nodes.item(i).nodeValue)
        }
        if (text.isNotBlank()) map["message"] = text.toString().trim()
        return map
    }

    private fun status(doc: Document?): HashMap<String, String> = attributes(root(doc))

    private fun setterFor(type: Class<*>, name: String): Method? {
        // a title's Personal flag (the user's own title) is its isPrivate, and a disc's Is3d its is3d (set3d)
        val wanted = "set" + when (name) { "Personal" -> "Private"; "Is3d" -> "3d"; else -> name.replace("_", "") }
        return type.methods.firstOrNull {
            it.parameterTypes.size == 1 && !Modifier.isStatic(it.modifiers) && it.name.equals(wanted, ignoreCase = true)
        }
    }

    /** The text as a value of the given type, or null when it can't be one. */
    private fun convert(text: String, type: Class<*>): Any? {
        return try {
            when (type) {
                String::class.java -> text
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> text.trim().toInt()
                Long::class.javaPrimitiveType, Long::class.javaObjectType -> text.trim().toLongOrNull() ?: MediaUtils.parseDateMillis(text)
                Double::class.javaPrimitiveType, Double::class.javaObjectType -> text.trim().toDouble()
                Float::class.javaPrimitiveType, Float::class.javaObjectType -> text.trim().toFloat()
                Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> "true".equals(text.trim(), ignoreCase = true) || text.trim() == "1"
                else -> {
                    // enums and value classes such as Language and Country: their own from...(String)
                    val factory = type.methods.firstOrNull {
                        Modifier.isStatic(it.modifiers) && it.name.startsWith("from") && it.parameterTypes.contentEquals(arrayOf(String::class.java)) && type.isAssignableFrom(it.returnType)
                    }
                    when {
                        factory != null -> factory.invoke(null, text)
                        type.isEnum -> type.enumConstants.firstOrNull { (it as Enum<*>).name.equals(text, ignoreCase = true) }
                        else -> null
                    }
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun setProperty(target: Any, tag: String, text: String) {
        // discs, TV series, episodes and lists keep their title in sortTitle, their sort title in
        // originalTitle and a disc's original title in originalTitle4, as their columns are saved
        var name = tag
        if (target is MediaItem && target !is Movie && target !is MovieCollectionItem) when (tag) {
            "Title" -> target.sortTitle = text
            "SortTitle" -> name = "OriginalTitle"
            "OriginalTitle" -> name = "OriginalTitle4"
        }
        // a movie's release date, and a title's parental rating and its cause (a movie's Rating and RatingCause), as its contribution sent them
        if (target is Movie && tag == "ReleaseDate") name = "CountryReleaseDate"
        // a movie's tagline, which it keeps in tagline2, its description's source, which it keeps in tagline, and its website and YouTube trailer id
        if (target is Movie) when (tag) { "Tagline" -> name = "Tagline2"; "DescriptionSource" -> name = "Tagline"; "Website" -> name = "CountryWebsite"; "YoutubeTrailerId" -> name = "YoutubeTrailer" }
        // an episode's one first aired date (its contribution's FirstAired), as its form, seasons row and details hold it
        if (target is TvSeriesEpisode && tag == "FirstAired") name = "OriginalFirstAired"
        // a movie's and a disc's running time (a movie's Runningtime) is their position
        if ((target is Movie || target is Disc2) && tag.equals("RunningTime", ignoreCase = true)) name = "Position"
        // a series' fields as its contribution names them: Original... its original ones, the others (Network, FirstAired ...) its country's
        if (target is TvSeries) name = when (tag) { "OriginalRunningTime" -> "Position"; "OriginalStatus" -> "Status"; else -> "Country$name".takeIf { setterFor(target.javaClass, it) != null } ?: name }
        // a title's language by its code: LanguageCode, or Language where it holds one (a contribution sends the language's name there)
        if (target is MediaItem) when (tag) { "LanguageCode" -> name = "Language"; "Language" -> if (Language.findByCode(text) == Language.UNDEFINED) return }
        val parentalRating = (target as? Movie)?.parentalRating ?: (target as? Disc2)?.parentalRating ?: (target as? TvSeries)?.parentalRating
        if (parentalRating != null) when (if (target is Movie) "Parental$tag" else tag) {
            "ParentalRating" -> return run { parentalRating.position = text.trim().toIntOrNull() ?: -1 }
            "ParentalRatingCause" -> return run { parentalRating.description = text.ifEmpty { null } }
        }
        val setter = setterFor(target.javaClass, name) ?: return
        // a calendar date (a release date, a first aired date) is kept as its UTC midnight, as the details show it
        val utcDay = if (name.endsWith("ReleaseDate") || name.endsWith("FirstAired")) MediaUtils.parseDateMillisInZone(text, TimeZone.getTimeZone("UTC")) else null
        val value = utcDay ?: convert(text, setter.parameterTypes[0]) ?: return
        try {
            setter.invoke(target, value)
        } catch (e: Exception) {
            // a value the property refuses is left out
        }
    }

    /** Adds the element to the target's first list property that holds elements of its type. */
    private fun addToList(target: Any, elementType: Class<*>, value: Any) {
        var type: Class<*>? = target.javaClass
        while (type != null) {
            for (field in type.declaredFields) {
                val generic = field.genericType
                if (generic is ParameterizedType && java.util.List::class.java.isAssignableFrom(field.type) &&
                    generic.actualTypeArguments[0] == elementType) {
                    field.isAccessible = true
                    @Suppress("UNCHECKED_CAST")
                    (field.get(target) as MutableList<Any>?)?.add(value)
                    return
                }
            }
            type = type.superclass
        }
    }

    /** Sets the element's attributes and text-only children on the target's properties. */
    fun <T : Any> bind(el: Element, target: T): T {
        val attributes = el.attributes
        for (i in 0 until attributes.length) {
            setProperty(target, attributes.item(i).nodeName, attributes.item(i).nodeValue)
        }
        for (child in childElements(el)) {
            when {
                child.tagName == "Poster" -> addToList(target, Poster::class.java, bind(child, Poster()))
                // a list's owner, as the lists screens show it
                target is TitleListItem && child.tagName == "User" -> target.owner = bind(child, UserProfile())
                child.tagName == "Person" -> addToList(target, SearchFilter::class.java, bind(child, SearchFilter()))
                // a box set's titles stand inside its element
                target is Disc2 && child.tagName == "Title" && child.hasAttribute("ID") -> target.boxSetInfo.apply { isBoxSet = true; entries.add(element(child) as Disc2) }
                // a title's physical discs, as the add-missing-data screen sends them
                target is Disc2 && child.tagName == "Disc" -> target.physicalDiscs.add(bind(child, Disc()))
                // its subtitles and audio tracks, each by its language or its kind (Other, Commentary ...), as that screen sends them
                target is Disc2 && child.tagName == "Subtitle" -> target.subtitles.tracks.add(child.getAttribute("Language").let { Subtitle(kind = if (it == Subtitle.SubtitleKind.OTHER.label) Subtitle.SubtitleKind.OTHER else Subtitle.SubtitleKind.LANGUAGE, language = Language.findByName(it)) })
                target is Disc2 && child.tagName == "AudioTrack" -> target.audioTracks.add(child.getAttribute("Language").let { AudioTrack(kind = AudioTrack.AudioKind.fromLabel(it).takeIf { k -> k != AudioTrack.AudioKind.UNDEFINED } ?: AudioTrack.AudioKind.LANGUAGE, language = Language.findByName(it),
                    type = AudioTrack.AudioCodec.fromLabel(child.getAttribute("Type")), channels = AudioTrack.ChannelLayout.fromLabel(child.getAttribute("Channels"))) })
                // its movies, by their ids in lower case, in the order sent
                target is Disc2 && child.tagName == "Movie" && child.hasAttribute("ID") -> target.movies.add(child.getAttribute("ID").lowercase())
                // a series disc's episodes, by season and episode number
                target is Disc2 && child.tagName == "Episode" -> target.episodes.getOrPut(child.getAttribute("SeasonNumber").toIntOrNull() ?: 0) { ArrayList() }.add(child.getAttribute("EpisodeNumber").toIntOrNull() ?: 0)
                isTextOnly(child) -> setProperty(target, child.tagName, child.textContent)
            }
        }
        // a movie collection's and a list's movies: its Movie elements, else the ids of MovieIDs
        val movies = (target as? MovieCollectionItem)?.childMovies ?: (target as? TitleListItem)?.childMovies
        if (movies != null) {
            childElements(el).filter { it.tagName == "Movie" && it.hasAttribute("ID") }.mapTo(movies) { element(it) as Movie }
            if (movies.isEmpty()) el.getAttribute("MovieIDs").split(",").filter { it.isNotBlank() }.mapTo(movies) { Movie(it.trim().lowercase()) }
        }
        // a title's id on IMDb, which the backdrop search asks for
        val remoteIds = (target as? Movie)?.remoteIds ?: (target as? TvSeries)?.remoteIds ?: (target as? MovieCollectionItem)?.remoteIds
        el.getAttribute("ImdbId").ifEmpty { null }?.let { remoteIds?.put("IMDB", it) }
        // a title's genres, as the service lists them: their names with "|" between them
        if (target is MediaItem && el.hasAttribute("Genres")) target.tags.genres.apply { clear(); el.getAttribute("Genres").split("|").filterTo(this) { it.isNotBlank() } }
        // a movie's spoken languages, their names listed the same way
        if (target is Movie && el.hasAttribute("SpokenLanguages")) target.spokenLanguages.apply { clear(); el.getAttribute("SpokenLanguages").split("|").map { Language.findByName(it) }.filterTo(this) { it != Language.UNDEFINED } }
        // and its production companies
        if (target is Movie && el.hasAttribute("ProductionCompanies")) target.productionCompanies.apply { clear(); el.getAttribute("ProductionCompanies").split("|").filterTo(this) { it.isNotBlank() } }
        // and its production countries
        if (target is Movie && el.hasAttribute("ProductionCountries")) target.productionCountries.apply { clear(); el.getAttribute("ProductionCountries").split("|").map { Country.fromInnerName(it) }.filterTo(this) { it != Country.UNDEFINED } }
        // an episode names its series (SerieWebServiceID as the contributed episode document writes it)
        if (target is TvSeriesEpisode) el.getAttribute("SeriesID").ifEmpty { el.getAttribute("SerieWebServiceID") }.ifEmpty { null }?.let { target.seriesItemId = it.lowercase() }
        // a disc names its movie and its series as in the sync's collection list, ids in lower case
        if (target is Disc2) {
            el.getAttribute("MovieID").ifEmpty { null }?.let { target.connectedMovieItemId = it.lowercase() }
            el.getAttribute("TVSeriesID").ifEmpty { null }?.let { target.connectedSerieItemId = it.lowercase() }
            // a title of a box set names the box set it is in
            el.getAttribute("ParentTitleID").ifEmpty { null }?.let { target.boxSetInfo.title = it.lowercase() }
            // its studios, listed as its genres are, and its cover's type and whether it has a slip cover
            if (el.hasAttribute("Studios")) target.studios.apply { clear(); el.getAttribute("Studios").split("|").filter { it.isNotBlank() }.mapTo(this) { Studio(name = it) } }
            el.getAttribute("CoverType").ifEmpty { null }?.let { target.cover.type = it; target.cover.isSlipCover = flag(el.getAttribute("SlipCover")) }
            // its region codes by their labels ("1", "A", NoRegionCode), listed as its studios are
            if (el.hasAttribute("RegionCodes")) target.regionCodes.apply { clear(); el.getAttribute("RegionCodes").split("|").filterTo(this) { it.isNotBlank() } }
            // its digital copies by their labels ("Digital HD"), listed as its region codes are
            if (el.hasAttribute("DigitalCopy")) target.digitalCopies.apply { clear(); el.getAttribute("DigitalCopy").split("|").filterTo(this) { it.isNotBlank() } }
            // its formats, their names listed as its genres are
            el.getAttribute("DiscTypes").split("|").map { DiscType.fromLabel(it) }.filterTo(target.discTypes) { it != DiscType.UNDEFINED }
        }
        return target
    }

    private fun flag(text: String): Boolean = "true".equals(text.trim(), ignoreCase = true)

    /** The <PersonalData> element as PersonalData.toXml writes it, read back into the target. */
    fun readPersonalData(el: Element, target: PersonalData): PersonalData {
        for (child in childElements(el)) {
            val text = child.textContent ?: ""
            val value = text.ifEmpty { null }
            when (child.tagName) {
                "CollectionNumber" -> target.collectionNumber = text.toIntOrNull() ?: -1
                // by its label, or by its name as a movie's contribution sends it
                "Group" -> target.group = MovieGroup.values().firstOrNull { it.label == text || it.name == text } ?: MovieGroup.UNDEFINED
                "Added" -> target.addedDate = date(text)
                "Rating" -> target.personalRating = text.toIntOrNull() ?: -1
                "Location" -> target.location = value
                "Notes" -> target.notes = value
                "ExcludeZalviMex" -> target.excludeFromZalviMex = flag(text)
                "InvisibleToFriends" -> target.invisibleToFriends = flag(text)
                "PurchasedDate" -> target.purchaseDate = date(text)
                "PurchasePrice" -> target.purchasePrice = text.toDoubleOrNull() ?: -1.0
                "PurchaseCurrency" -> target.purchaseCurrency = value
                "PurchasePlace" -> target.purchasePlace = value
                "ValuePer" -> target.valueDate = date(text)
                "ValuePerAmount" -> target.valuePrice = text.toDoubleOrNull() ?: -1.0
                "ValuePerCurrency" -> target.valueCurrency = value
                "Condition" -> target.condition = value
                "Title" -> target.personalTitle = value
                "SortTitle" -> target.personalSortTitle = value
                "LentTo" -> target.loan.lentTo = value
                "LentDue" -> target.loan.lentDue = date(text)
                "Tags" -> target.personalTags = value
                "Categories" -> {
                    target.categories.clear()
                    for (category in childElements(child)) target.categories.add(category.textContent)
                }
                "OnlyDiscConnected" -> target.onlyDiscConnected = flag(text)
                "CountAs" -> target.personalCount = text.toIntOrNull() ?: -1
                "Type" -> target.type = value
                "RunningTime" -> target.personalRunningTime = text.toIntOrNull() ?: -1
                "VideoStandard" -> target.personalVideoStandard = value
                "AspectRatio" -> target.personalAspectRatio = value
                "Is3D" -> target.personal3D = flag(text)
                "HighDynamicRange" -> target.personalHighDynamicRange = value
                "AudioFormat" -> target.personalAudioFormat = value
                "AudioChannels" -> target.personalAudioChannels = value
            }
        }
        return target
    }

    /** An unset date (empty, or 1/1/1753) reads as null. */
    private fun date(text: String): Long? = MediaUtils.parseDateMillis(text)

    /** The item's watched events and its personal-data change stamp. */
    private fun readWatched(el: Element, target: PersonalData) {
        val changed = el.getAttribute("PersonalDataChanged").ifEmpty { el.getAttribute("PersonalDatachanged") }
        if (changed.isNotEmpty()) target.personalDataChanged = date(changed)
        for (child in childElements(el)) {
            if (child.tagName == "Watched") {
                target.calroLia.add(CreditEntry(date(child.getAttribute("Date")), child.getAttribute("Name"), child.getAttribute("Notes"), child.getAttribute("How")))
            }
        }
    }

    /** The first item element of the reply with the given tag, made by create and filled. */
    private fun <T : MediaItem> item(doc: Document?, tag: String, create: (String) -> T): T? {
        val el = firstElement(doc, tag) ?: return null
        val item = bind(el, create(el.getAttribute("ID").lowercase()))
        // the item's persons are its cast
        childElements(el).filter { it.tagName == "Person" }.mapTo(item.cast.persons) { bind(it, SearchFilter()) }
        val personalData = childElements(el).firstOrNull { it.tagName == "PersonalData" }
        if (personalData != null) readPersonalData(personalData, item.crew)
        readWatched(el, item.crew)
        return item
    }

    private fun element(el: Element): Any {
        val id = el.getAttribute("ID").lowercase()
        val item: MediaItem? = when (el.tagName) {
            "Title" -> Disc2(id)
            "Movie" -> Movie(id)
            "Serie" -> TvSeries(id)
            "Episode" -> TvSeriesEpisode(id)
            "MovieCollection" -> MovieCollectionItem(id)
            "List" -> TitleListItem(id)
            else -> null
        }
        if (item == null) {
            return when (el.tagName) {
                "Poster" -> bind(el, Poster())
                "Person" -> bind(el, SearchFilter())
                else -> attributes(el)
            }
        }
        bind(el, item)
        val personalData = childElements(el).firstOrNull { it.tagName == "PersonalData" }
        if (personalData != null) readPersonalData(personalData, item.crew)
        return item
    }

    /** The reply's child elements: items as model objects, posters, persons, others as attribute maps. */
    private fun elements(doc: Document?): ArrayList<Any> {
        val list = ArrayList<Any>()
        for (el in childElements(root(doc))) list.add(element(el))
        return list
    }

    private fun page(doc: Document?): Pair<Int, ArrayList<*>> {
        val items = elements(doc)
        val count = status(doc)["totalcount"]?.toIntOrNull() ?: status(doc)["count"]?.toIntOrNull() ?: items.size
        return Pair(count, items)
    }

    /** The reply's text (the server's message, null when empty) and its friends as Persons. */
    private fun friends(doc: Document?): Pair<String?, ArrayList<*>> {
        val list = ArrayList<Person>()
        for (el in childElements(root(doc))) list.add(bind(el, Person()))
        return Pair(status(doc)["message"]?.trim()?.ifEmpty { null }, list)
    }

    /** The reply's message (null when empty) and its posters, as the poster picker reads them. */
    private fun posterPage(doc: Document?): Pair<String?, ArrayList<*>> =
        Pair(status(doc)["message"]?.trim()?.ifEmpty { null }, posters(doc))

    /** The reply's backdrops, as the backdrop loads read them. */
    private fun backdrops(doc: Document?): ArrayList<ItemDetails> =
        ArrayList(childElements(root(doc)).filter { it.tagName == "Backdrop" }.map { bind(it, ItemDetails()) })

    private fun posters(doc: Document?): ArrayList<Poster> {
        val list = ArrayList<Poster>()
        for (el in childElements(root(doc))) if (el.tagName == "Poster") list.add(bind(el, Poster()))
        return list
    }

    private fun persons(doc: Document?): PersonsInfo {
        val info = bind(root(doc) ?: return PersonsInfo(), PersonsInfo())
        return info
    }

    /** The ids of the items a collection change touched, with the new SynchronizedDate. */
    private fun change(doc: Document?): CollectionChange {
        val change = CollectionChange()
        val status = status(doc)
        change.synchronizedDate = status["SynchronizedDate"]
        if ("failed".equals(status["status"], ignoreCase = true)) change.error = status["message"]
        for (el in childElements(root(doc))) {
            val id = el.getAttribute("ID").lowercase()
            when (el.tagName) {
                "Title" -> change.discIds.add(id)
                "Movie", "MovieCollection" -> change.movieIds.add(id)
                "Serie" -> change.serieIds.add(id)
                "List" -> change.listIds.add(id)
            }
        }
        return change
    }

    // Items with their data and personal data

    fun parseLoadMovieWithPersonalData(doc: Document?): Movie = item(doc, "Movie") { Movie(it) }!!
    fun parseLoadMoviePersonalData(doc: Document?): Movie = item(doc, "Movie") { Movie(it) }!!
    fun parseLoadDiscTitleAndPersonalDataById(doc: Document?): Disc2 = item(doc, "Title") { Disc2(it) }!!
    fun parseLoadDiscTitleByIdPro(doc: Document?): Disc2 = item(doc, "Title") { Disc2(it) }!!
    fun parseGetTitlesInBoxSet(doc: Document?): Disc2 {
        // the box set's titles follow it or stand inside its element (bind takes those)
        val parent = item(doc, "Title") { Disc2(it) }!!
        for (child in elements(doc).drop(1)) if (child is Disc2) parent.boxSetInfo.entries.add(child)
        return parent
    }
    fun parseLoadSeriesWithPersonalData(doc: Document?): TvSeries = item(doc, "Serie") { TvSeries(it) }!!
    fun parseLoadSeriesPersonalData(doc: Document?): TvSeries = item(doc, "Serie") { TvSeries(it) }!!
    fun parseLoadEpisodeWithPersonalDataAndImage(doc: Document?): TvSeriesEpisode = item(doc, "Episode") { TvSeriesEpisode(it) }!!
    fun parseLoadEpisodeWithImage(doc: Document?): TvSeriesEpisode = item(doc, "Episode") { TvSeriesEpisode(it) }!!
    fun parseLoadMovieCollectionWithPersonalData(doc: Document?): MovieCollectionItem = item(doc, "MovieCollection") { MovieCollectionItem(it) }!!
    fun parseLoadMovieCollectionPersonalData(doc: Document?): MovieCollectionItem = item(doc, "MovieCollection") { MovieCollectionItem(it) }!!
    fun parseLoadListWithPersonalData(doc: Document?): TitleListItem = item(doc, "List") { TitleListItem(it) }!!
    fun parseLoadListPersonalData(doc: Document?): TitleListItem = item(doc, "List") { TitleListItem(it) }!!
    fun parseLoadDiscTitlePersonalData(doc: Document?): PersonalData {
        val el = firstElement(doc, *ITEM_TAGS)
        val personalData = PersonalData()
        val pd = childElements(el).firstOrNull { it.tagName == "PersonalData" }
        if (pd != null) readPersonalData(pd, personalData)
        if (el != null) readWatched(el, personalData)
        return personalData
    }
    /** The user's episodes of a series: each is in the collection (an episode's isHidden, stored as IS_IN_COLLECTION). */
    fun parseGetUserTVSeriesEpisodesWithTitles(doc: Document?): ArrayList<*> = elements(doc).onEach { (it as? TvSeriesEpisode)?.isHidden = true }
    fun parseLoadSeriesEpisodes(doc: Document?): ArrayList<*> = elements(doc)
    fun parsePostAddTitleToCollection(doc: Document?): CollectionChange = change(doc)

    // Posters, covers, persons

    fun parseLoadMovieInheritedCover(doc: Document?): Poster = posters(doc).firstOrNull() ?: Poster()
    fun parseLoadDiscTitleCovers(doc: Document?): MovieCovers {
        val el = firstElement(doc) ?: root(doc) ?: return MovieCovers()
        return bind(el, MovieCovers())
    }
    fun parseLoadSeriePoster(doc: Document?): ArrayList<*> = posters(doc)
    fun parseLoadEpisodeImage(doc: Document?): ArrayList<*> = posters(doc)
    fun parseLoadMoviePoster(doc: Document?): ArrayList<*> = posters(doc)
    fun parseLoadMovieCollectionPoster(doc: Document?): ArrayList<*> = posters(doc)
    fun parseLoadListPoster(doc: Document?): ArrayList<*> = posters(doc)
    fun parseLoadListPosters(doc: Document?): ArrayList<*> = posters(doc)
    fun parseLoadMoviePosters(doc: Document?): Pair<String?, ArrayList<*>> = posterPage(doc)
    fun parseLoadSeriePosters(doc: Document?): Pair<String?, ArrayList<*>> = posterPage(doc)
    fun parseLoadMovieCollectionPosters(doc: Document?): Pair<String?, ArrayList<*>> = posterPage(doc)
    fun parseSearchBackdrop(doc: Document?): ArrayList<*> = backdrops(doc)
    fun parseSearchSerieBackdrop(doc: Document?): ArrayList<*> = backdrops(doc)
    fun parseSearchMovieCollectionBackdrop(doc: Document?): ArrayList<*> = backdrops(doc)
    fun parseSearchListBackdrop(doc: Document?): ArrayList<*> = backdrops(doc)
    fun parseLoadMoviePersons(doc: Document?): PersonsInfo = persons(doc)
    fun parseLoadSeriesPersons(doc: Document?): PersonsInfo = persons(doc)
    fun parseLoadEpisodePersons(doc: Document?): PersonsInfo = persons(doc)
    fun parseLoadDiscTitlePersonsById(doc: Document?): PersonsInfo = persons(doc)
    fun parseLoadPersonById(doc: Document?): SearchFilter {
        val el = firstElement(doc, "Person") ?: return SearchFilter()
        return bind(el, SearchFilter())
    }
    fun parseLoadPersonByName(doc: Document?): SearchFilter = parseLoadPersonById(doc)
    fun parseListMoviesForPerson(doc: Document?): ArrayList<*> = elements(doc)

    // Searches and lists

    fun parseSearchMovieByTitle(doc: Document?): ArrayList<*> = elements(doc)
    fun parseSearchSeries(doc: Document?): ArrayList<*> = elements(doc)
    fun parseSearchDiscTitleByTitle(doc: Document?): ArrayList<*> = elements(doc)
    fun parseSearchDiscTitleByBarcode(doc: Document?): ArrayList<*> = elements(doc)
    fun parseSearchMovieCollectionByTitle(doc: Document?): ArrayList<*> = elements(doc)
    fun parseSearchListByTitle(doc: Document?): ArrayList<*> = elements(doc)
    fun parseListMoviesByPeriod(doc: Document?): ArrayList<*> = elements(doc)
    fun parseListDiscTitlesByPeriod(doc: Document?): ArrayList<*> = elements(doc)
    fun parseGetLists(doc: Document?): ArrayList<*> = elements(doc)
    fun parseGetListsForUser(doc: Document?): ArrayList<*> = elements(doc)
    fun parseGetListForMovie(doc: Document?): ArrayList<*> = elements(doc)
    fun parseGetMovieCollectionsForUser(doc: Document?): ArrayList<*> = elements(doc)
    fun parseGetMovieCollectionForMovie(doc: Document?): ArrayList<*> = elements(doc)
    fun parseGetMovieStatusOfFriends(doc: Document?): ArrayList<*> = friendStatuses(doc)
    fun parseGetTitleStatusOfFriends(doc: Document?): ArrayList<*> = friendStatuses(doc)

    /** Each friend owning the item, as the friends' collections screen reads it from MediaDetails. */
    private fun friendStatuses(doc: Document?): ArrayList<MediaDetails> {
        val list = ArrayList<MediaDetails>()
        for (el in childElements(root(doc))) {
            val status = MediaDetails()
            status.format = el.getAttribute("UserName")
            status.language = el.getAttribute("FullName")
            status.key = el.getAttribute("Avatar")
            status.path = el.getAttribute("Watched")
            status.type = el.getAttribute("Type")
            status.kind = ItemType.fromLabel(el.getAttribute("ElementType"))
            status.title = el.getAttribute("ID")
            status.source = MovieGroup.findByLabel(el.getAttribute("Group"))
            status.flagged = flag(el.getAttribute("IsBoxSet"))
            status.watched = flag(el.getAttribute("Is3D"))
            status.quality = Language.findByName(el.getAttribute("Language"))
            status.status = Country.fromName(el.getAttribute("Country"))
            list.add(status)
        }
        return list
    }
    /** The editions the account bought before: each child's text is an ApplicationType's inner name. */
    fun parseGetUserPriorPurchaseStatus(doc: Document?): ArrayList<*> =
        ArrayList(childElements(root(doc)).map { ApplicationType.fromInnerName(it.textContent.trim()) })
    fun parseCheckMessages(doc: Document?): ArrayList<*> = elements(doc)
    /** The list of a LoadList reply, or the reason there is none (first); the details and the search of lists read it so. */
    fun parseLoadList(doc: Document?): Pair<String?, TitleListItem?> {
        val list = elements(doc).firstOrNull { it is TitleListItem } as TitleListItem?
        return Pair(if (list == null) "The reply holds no list." else null, list)
    }
    fun parseGetListsCount(doc: Document?): Int = status(doc)["count"]?.toIntOrNull() ?: 0
    fun parseGetListThumbnail(image: Bitmap?): Bitmap = image!!

    /** The stored cross-platform preferences: type, change stamp and content of each. */
    fun parseCheckPreferences(doc: Document?): ArrayList<*> {
        val list = ArrayList<SourceRecord>()
        for (el in childElements(root(doc))) {
            val record = SourceRecord()
            record.code = el.getAttribute("Type")
            record.syncType = SourceRecord.SyncKind.values().firstOrNull { it.name == record.code } ?: SourceRecord.SyncKind.UNDEFINED
            record.label = el.getAttribute("Changed")
            record.position = MediaUtils.parseDateMillis(record.label) ?: -1
            record.description = el.textContent
            record.node = el
            list.add(record)
        }
        return list
    }

    // Friends and profiles

    fun parseGetUserInfo(doc: Document?): UserProfile {
        val el = firstElement(doc) ?: root(doc) ?: return UserProfile()
        // the Person child carries the key of the friend actions on this user
        return bind(el, UserProfile()).also { p -> childElements(el).firstOrNull { it.tagName == "Person" }?.let { p.source = bind(it, Person()) } }
    }
    fun parseGetFriends(doc: Document?): Pair<String?, ArrayList<*>> = friends(doc)
    fun parseApproveFriend(doc: Document?): Pair<String?, ArrayList<*>> = friends(doc)
    fun parseCancelFriendship(doc: Document?): Pair<String?, ArrayList<*>> = friends(doc)
    fun parseCancelFriendRequest(doc: Document?): Pair<String?, ArrayList<*>> = friends(doc)
    fun parseResendFriendRequest(doc: Document?): Pair<String?, ArrayList<*>> = friends(doc)
    fun parseIgnoreFriendRequest(doc: Document?): Pair<String?, ArrayList<*>> = friends(doc)
    fun parseBlockFriendRequest(doc: Document?): Pair<String?, ArrayList<*>> = friends(doc)
    /** The reply's text (the server's message, null when empty) and its attributes, as UploadMissingTitleTask reads them. */
    fun parseReportMissingTitle(doc: Document?): kotlin.Pair<String?, HashMap<String, String>?> =
        status(doc).let { kotlin.Pair(it["message"]?.trim()?.ifEmpty { null }, it) }
    fun parseContributeMovieImageLanguage(doc: Document?): Pair<Int, ArrayList<*>> = page(doc)

    // Single values

    fun parseLoadElementRating(doc: Document?): Double = status(doc)["rating"]?.toDoubleOrNull() ?: -1.0
    fun parseIsProductPurchased(doc: Document?): String = status(doc)["purchased"] ?: status(doc)["message"] ?: ""
    fun parseIsDiscTitleBarcodeOnSticker(doc: Document?): Boolean = "true".equals(status(doc)["onsticker"], ignoreCase = true)
    fun parseGetCollectionSettings(doc: Document?): CollectionSettings {
        val el = firstElement(doc) ?: root(doc) ?: return CollectionSettings()
        val settings = bind(el, CollectionSettings())
        // the Collection element as UploadCollectionSettingsTask writes it
        if (el.hasAttribute("Active")) settings.enabled = flag(el.getAttribute("Active"))
        // the screen compares these two in lower case
        if (el.hasAttribute("TVSeriesEpisodes")) settings.episodesDisplay = el.getAttribute("TVSeriesEpisodes").lowercase()
        if (el.hasAttribute("TVSeriesOnDisc")) settings.onDiscDisplay = el.getAttribute("TVSeriesOnDisc").lowercase()
        for (group in childElements(el) + childElements(childElements(el).firstOrNull { it.tagName == "Groups" })) {
            if (group.tagName == "Group") settings.groups[group.getAttribute("Name")] = flag(group.getAttribute("Included").ifEmpty { group.getAttribute("Include") })
        }
        return settings
    }
    fun parseLoadElementAdditionalInfo(doc: Document?): ElementAdditionalInfo {
        val info = bind(firstElement(doc) ?: root(doc) ?: return ElementAdditionalInfo(), ElementAdditionalInfo())
        val collection = firstElement(doc, "MovieCollection")
        if (collection != null) info.collectionItem = element(collection) as MovieCollectionItem
        return info
    }

    // Collection changes

    fun parseRemoveTitleFromCollection(doc: Document?): RemoveTitleResult = change(doc)
    fun parseRemoveMovieFromUserCollection(doc: Document?): RemoveMovieResult = change(doc)
    fun parseRemoveTVSeriesFromUserCollection(doc: Document?): RemoveTVSeriesResult = change(doc)
    fun parseRemoveMovieCollectionFromUserCollection(doc: Document?): RemoveMovieCollectionResult = change(doc)
    fun parseRemoveListFromUserCollection(doc: Document?): RemoveListResult = change(doc)

    // Replies read as the attributes of their Response element

    fun parseSetMovieUserSelectedImage(doc: Document?): HashMap<String, String> = status(doc)
    fun parseSetMovieCollectionUserSelectedImage(doc: Document?): HashMap<String, String> = status(doc)
    fun parseRemoveMovieUserSelectedImage(doc: Document?): HashMap<String, String> = status(doc)
    fun parseRemoveMovieCollectionUserSelectedImage(doc: Document?): HashMap<String, String> = status(doc)
    fun parseSetTVUserSelectedImage(doc: Document?): HashMap<String, String> = status(doc)
    fun parseRemoveTVUserSelectedImage(doc: Document?): HashMap<String, String> = status(doc)
    fun parseReportMissingMovie(doc: Document?): HashMap<String, String> = status(doc)
    fun parseReportMissingTVSeries(doc: Document?): HashMap<String, String> = status(doc)
    fun parseGetNewsletterSettings(doc: Document?): HashMap<String, String> = status(doc)
    fun parseContributeDiscTitleCovers(doc: Document?): HashMap<String, String> = status(doc)
    fun parseContributeDiscTitleData(doc: Document?): HashMap<String, String> = status(doc)
    fun parseContributeDiscTitleDataAndCovers(doc: Document?): HashMap<String, String> = status(doc)
    fun parseContributeMovieData(doc: Document?): HashMap<String, String> = status(doc)
    fun parseContributeMovieCollectionData(doc: Document?): HashMap<String, String> = status(doc)
    fun parseContributeListData(doc: Document?): HashMap<String, String> = status(doc)
    fun parseContributeSerieData(doc: Document?): HashMap<String, String> = status(doc)
    fun parseContributeEpisodeData(doc: Document?): HashMap<String, String> = status(doc)
    /** The sync options alone, as the service names them: the screen uploads back every entry it holds. */
    fun parseGetTraktSettings(doc: Document?): HashMap<String, String> {
        val settings = HashMap<String, String>()
        val attributes = root(doc)?.attributes ?: return settings
        for (i in 0 until attributes.length) {
            if (attributes.item(i).nodeName != "status") settings[attributes.item(i).nodeName] = attributes.item(i).nodeValue
        }
        return settings
    }
    fun parsePostSetPreference(doc: Document?): HashMap<String, String> = status(doc)
    fun parseLoadDiscTitleRatingAndTrailer(doc: Document?): HashMap<String, String> = status(doc)
    fun parseLostAccount(doc: Document?): HashMap<String, String> = status(doc)
    fun parseCreateUser(doc: Document?): HashMap<String, String> = status(doc)
    fun parseChangeUserInformation(doc: Document?): HashMap<String, String> = status(doc)
    fun parseAuthenticateFacebookUser(doc: Document?): HashMap<String, String> = status(doc)
    fun parseChangeTVSeriesLanguage(doc: Document?): HashMap<String, String> = status(doc)
    fun parseChangeTVSeriesCountry(doc: Document?): HashMap<String, String> = status(doc)
    fun parseChangeMovieLanguage(doc: Document?): HashMap<String, String> = status(doc)
    fun parseChangeMovieCountry(doc: Document?): HashMap<String, String> = status(doc)
    fun parseDeleteUserAccount(doc: Document?): HashMap<String, String> = status(doc)
    fun parseClearCollection(doc: Document?): HashMap<String, String> = status(doc)
    fun parseCheckCollectionSyncDate(doc: Document?): HashMap<String, String> = status(doc)
    fun parseCheckCollection(doc: Document?): HashMap<String, String> = status(doc)
    fun parseCheckUserCollection(doc: Document?): HashMap<String, String> = status(doc)
    fun parseRemoveTVEpisodeFromUserCollection(doc: Document?): HashMap<String, String> = status(doc)
    fun parsePostChangeTVEpisodeInCollection(doc: Document?): HashMap<String, String> = status(doc)
    fun parsePostChangeTVSeriesInCollection(doc: Document?): HashMap<String, String> = status(doc)
    fun parsePostChangeTitleInCollection(doc: Document?): HashMap<String, String> = status(doc)
    fun parsePostChangeMovieInCollection(doc: Document?): HashMap<String, String> = status(doc)
    fun parsePostChangeMovieCollectionInCollection(doc: Document?): HashMap<String, String> = status(doc)
    fun parsePostChangeListInCollection(doc: Document?): HashMap<String, String> = status(doc)
    fun parseChangeTitleCollectionNumber(doc: Document?): HashMap<String, String> = status(doc)
    fun parseChangeTitleCategories(doc: Document?): HashMap<String, String> = status(doc)
    fun parseAddEpisodeToSeries(doc: Document?): HashMap<String, String> = status(doc)
    fun parseAddTVEpisodeToUserCollection(doc: Document?): HashMap<String, String> = status(doc)
    fun parsePostAddMovieToUserCollection(doc: Document?): HashMap<String, String> = status(doc)
    fun parsePostAddTVSeriesToUserCollection(doc: Document?): HashMap<String, String> = status(doc)
    fun parseAddMovieCollectionToUserCollection(doc: Document?): HashMap<String, String> = status(doc)
    fun parsePostAddMovieCollectionToUserCollection(doc: Document?): HashMap<String, String> = status(doc)
    fun parseAddListToUserCollection(doc: Document?): HashMap<String, String> = status(doc)
    fun parsePostAddListToUserCollection(doc: Document?): HashMap<String, String> = status(doc)
    fun parsePostAddListToUserCollectionAsCopy(doc: Document?): HashMap<String, String> = status(doc)
    fun parseAddTitleWatched(doc: Document?): HashMap<String, String> = status(doc)
    fun parseRemoveTitleWatched(doc: Document?): HashMap<String, String> = status(doc)
    fun parseAddMovieWatched(doc: Document?): HashMap<String, String> = status(doc)
    fun parseRemoveMovieWatched(doc: Document?): HashMap<String, String> = status(doc)
    fun parseAddEpisodeWatched(doc: Document?): HashMap<String, String> = status(doc)
    fun parseRemoveEpisodeWatched(doc: Document?): HashMap<String, String> = status(doc)
    fun parseRateMovieImage(doc: Document?): HashMap<String, String> = status(doc)
    fun parseRateMovieCollectionImage(doc: Document?): HashMap<String, String> = status(doc)
    fun parseRateTVImage(doc: Document?): HashMap<String, String> = status(doc)
    fun parseReportTVElementIncorrectData(doc: Document?): HashMap<String, String> = status(doc)
    fun parseReportMovieElementIncorrectData(doc: Document?): HashMap<String, String> = status(doc)
    fun parseReportMovieCollectionElementIncorrectData(doc: Document?): HashMap<String, String> = status(doc)
    fun parseReportDiscTitleIncorrectData(doc: Document?): HashMap<String, String> = status(doc)
    fun parseCreateGracePeriodForFeature(doc: Document?): HashMap<String, String> = status(doc)
    fun parseCheckUserPointsAndGraceForFeature(doc: Document?): HashMap<String, String> = status(doc)
    fun parseCheckDiscTitleDates(doc: Document?): HashMap<String, String> = status(doc)
    fun parseCheckTVSeriesDates(doc: Document?): HashMap<String, String> = status(doc)
    fun parseCheckMovieDates(doc: Document?): HashMap<String, String> = status(doc)
    fun parseCheckMovieCollectionDates(doc: Document?): HashMap<String, String> = status(doc)
    fun parsePostAddDiscTitleMissingData(doc: Document?): HashMap<String, String> = status(doc)
    fun parsePostAddMovieMissingData(doc: Document?): HashMap<String, String> = status(doc)
    fun parseContributeMovieImage(doc: Document?): HashMap<String, String> = status(doc)
    fun parseContributeTVImage(doc: Document?): HashMap<String, String> = status(doc)
    fun parseGetListLike(doc: Document?): HashMap<String, String> = status(doc)
    fun parseGetListLikes(doc: Document?): HashMap<String, String> = status(doc)
    fun parseSetListLike(doc: Document?): HashMap<String, String> = status(doc)
    fun parseAddFriend(doc: Document?): HashMap<String, String> = status(doc)

    /**
     * Stores the image an item reply carries: the first <Poster> of its item element (or of the
     * reply) is downloaded as the item's front cover when downloadCover is set.
     */
    @Suppress("UNUSED_PARAMETER")
    fun processDocument(doc: Document?, coverPath: String?, downloadCover: Boolean) {
        val el = firstElement(doc, *ITEM_TAGS) ?: return
        val posterEl = el.getElementsByTagName("Poster").item(0) as Element? ?: firstElement(doc, "Poster") ?: return
        if (downloadCover) app.api.SyncManager.downloadCover(el.getAttribute("ID").lowercase(), bind(posterEl, Poster()))
    }

    /**
     * The details loader hands a reply it has stored here. The transport keeps no reply cache
     * (every call goes to the server, see ApiCall), so there is nothing to keep it in.
     */
    @Suppress("UNUSED_PARAMETER")
    fun cacheResponse(body: String?, key: String?, replace: Boolean) {}
}
