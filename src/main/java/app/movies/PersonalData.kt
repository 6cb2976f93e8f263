/*
 * Holds the personal, per-user data of one collection item, using -1, -1.0, null and false as the
 * not-set values. toXml turns it into a PersonalData XML document with one child element per
 * written field in a fixed order. The root's id attribute is chosen by item type. copyFrom and
 * reset change the object in place; because calroLia, categories and loan are val, both refill or
 * clear those instances instead of replacing them. The formatted... and has... getters read the
 * same sentinels, so a price of exactly -1.0 or a rating of 0 or below reads as absent.
 */
package app.movies

import app.collection2.MovieGroup
import app.util.AppUtils
import java.io.Serializable
import javax.xml.parsers.DocumentBuilderFactory

class PersonalData : Serializable {

    /**
     * -1.0 is the no-price sentinel, tested by exact equality. Any other value goes through
     * String.format with the default locale and two decimals, so 12.5 shows as "12.50" in an
     * English locale and as "12,50" where the comma is the decimal mark.
     */
    val formattedPurchasePrice: String
        get() = if (purchasePrice == -1.0) "" else String.format("%.2f", purchasePrice)

    val formattedValuePerAmount: String
        get() = if (valuePrice == -1.0) "" else String.format("%.2f", valuePrice)

    /**
     * Both the default -1 and 0 count as no rating; only a positive value counts as rated.
     */
    val hasPersonalRating: Boolean
        get() = (personalRating > 0)

    /**
     * True once calroLia has at least one entry; isWatched reads this, so adding or clearing
     * entries changes the watched state too.
     */
    val hasItems: Boolean
        get() = (calroLia.size > 0)

    /** Watched means the item has a watched event. */
    val isWatched: Boolean get() = hasItems

    /** The loan under the name the collection lists read. */
    val loanInfo: ExternalRef get() = loan

    /**
     * Unset values use sentinels that reset puts back: -1 for the Int fields, -1.0 for the two
     * prices and score, null for texts and dates, false for flags and UNDEFINED for group.
     */
    var group = MovieGroup.UNDEFINED
    /**
     * Written to CollectionNumber unchanged, so an unset number is sent as "-1". The same holds
     * for personalRating in Rating.
     */
    var collectionNumber: Int = -1
    var personalRating: Int = -1
    var location: String? = null
    var type: String? = null
    var personalTags: String? = null
    var notes: String? = null
    var invisibleToFriends: Boolean = false
    var excludeFromZalviMex: Boolean = false
    /**
     * Dates are Long values passed to AppUtils.formatShortDateTime when written to XML; null gives
     * an empty element.
     */
    var purchaseDate: Long? = null
    /**
     * Compared with -1.0 by exact equality in both formattedPurchasePrice and toXml, so any other
     * negative value, such as -2.0, is still shown and written as a price.
     */
    var purchasePrice = -1.0
    var purchaseCurrency: String? = null
    var purchasePlace: String? = null
    var valueDate: Long? = null
    var valuePrice = -1.0
    var valueCurrency: String? = null
    var condition: String? = null
    val calroLia = ArrayList<CreditEntry>()
    var addedDate: Long? = null
    var hidden: Boolean = false
    var personalDataChanged: Long? = null
    var reviewed: Boolean = false
    val loan= ExternalRef()
    var personalSortTitle: String? = null
    var personalRunningTime: Int = -1
    var personalVideoStandard: String? = null
    var personal3D: Boolean = false
    var personalAspectRatio: String? = null
    var personalHighDynamicRange: String? = null
    var personalAudioFormat: String? = null
    var personalAudioChannels: String? = null
    var personalTitle: String? = null
    /** The text the title was found with when it was added. */
    var searchTitle: String? = null
    /**
     * toXml writes each name as a Category child of Categories, in list order and with duplicates
     * kept.
     */
    val categories = ArrayList<String>()
    var originalTitle: String? = null
    var subtitleText: String? = null
    var extraLabel: String? = null
    var bonus: Boolean = false
    var onlyDiscConnected: Boolean = false
    var extraText: String? = null
    var mediaLabel: String? = null
    var earliestDate: Long? = null
    var latestDate: Long? = null
    var flagged: Boolean = false
    var score = -1.0
    /**
     * toXml writes CountAs only for values above 0; both 0 and -1 give an empty element.
     */
    var personalCount: Int = -1
    var serverId: String? = null
    var excludeFromMobileSoftware: Boolean = false
    var dunePaths: String? = null
    var xbmcPaths: String? = null
    var personalPath: String? = null
    var personalPathType: String? = null
    var localTrailer: String? = null
    var online: Boolean = false
    var personalDiscConnected: Boolean = false
    var lastEpisodeAdded: Long? = null
    var lastEpisodePersonalDataChanged: Long? = null

    /**
     * Builds a DOM document whose PersonalData root carries itemIdOnServer in an attribute named
     * by itemType; for example, DISC gives TitleID and TV_SERIES gives SerieID. It then appends
     * the child elements in the order below and serializes the document with
     * AppUtils.documentToString. Fields such as searchTitle, hidden, score and calroLia are not
     * written.
     */
    fun toXml(itemIdOnServer: String, itemType: ItemType): String {
        try {
            val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
            val personalDataEl = doc.createElement("PersonalData")
            doc.appendChild(personalDataEl)
            when (itemType) {
                ItemType.MOVIE -> personalDataEl.setAttribute("MovieID", itemIdOnServer)
                ItemType.DISC -> personalDataEl.setAttribute("TitleID", itemIdOnServer)
                ItemType.TV_SERIES_EPISODE -> personalDataEl.setAttribute("EpisodeID", itemIdOnServer)
                ItemType.TITLE_LIST -> personalDataEl.setAttribute("ListID", itemIdOnServer)
                ItemType.TV_SERIES -> personalDataEl.setAttribute("SerieID", itemIdOnServer)
                ItemType.MOVIE_COLLECTION -> personalDataEl.setAttribute("MovieCollectionID", itemIdOnServer)
                else -> TODO("Getting PersonalData xml string is not implemented for $itemType")
            }

            val collectionNumberEl = doc.createElement("CollectionNumber")
            collectionNumberEl.textContent = this.collectionNumber.toString()
            personalDataEl.appendChild(collectionNumberEl)

            val groupEl = doc.createElement("Group")
            groupEl.textContent = this.group.label
            personalDataEl.appendChild(groupEl)

            val addedEl = doc.createElement("Added")
            addedEl.textContent = if (this.addedDate == null) "" else  AppUtils.formatShortDateTime(this.addedDate!!)
            personalDataEl.appendChild(addedEl)

            val ratingEl = doc.createElement("Rating")
            ratingEl.textContent = this.personalRating.toString()
            personalDataEl.appendChild(ratingEl)

            val locationEl = doc.createElement("Location")
            // Nullable strings written with ?: "" become empty elements when null. Title,
            // SortTitle and the personal video and audio fields below assign the nullable value
            // directly instead.
            locationEl.textContent = this.location ?: ""
            personalDataEl.appendChild(locationEl)

            val notesEl = doc.createElement("Notes")
            notesEl.textContent = this.notes ?: ""
            personalDataEl.appendChild(notesEl)

            // This element and ExcludeOnline both take their value from excludeFromZalviMex.
            val excludeZalviMexNode = doc.createElement("ExcludeZalviMex")
            excludeZalviMexNode.textContent = if (this.excludeFromZalviMex) "True" else "False"
            personalDataEl.appendChild(excludeZalviMexNode)

            val excludeOnlineNode = doc.createElement("ExcludeOnline")
            excludeOnlineNode.textContent = if (this.excludeFromZalviMex) "True" else "False"
            personalDataEl.appendChild(excludeOnlineNode)

            val invisibleToFriendsNode = doc.createElement("InvisibleToFriends")
            // Booleans are written as "True" or "False" with a capital first letter, not as
            // Kotlin's "true"/"false".
            invisibleToFriendsNode.textContent = if (this.invisibleToFriends) "True" else "False"
            personalDataEl.appendChild(invisibleToFriendsNode)

            // PurchasedDate and the next element, Purchased, carry the same formatted
            // purchaseDate. ValuePer and ValuePerDate below do the same for valueDate.
            val purchasedDateEl = doc.createElement("PurchasedDate")
            purchasedDateEl.textContent = if (this.purchaseDate == null) "" else  AppUtils.formatShortDateTime(this.purchaseDate!!)
            personalDataEl.appendChild(purchasedDateEl)

            val purchasedEl = doc.createElement("Purchased")
            purchasedEl.textContent = if (this.purchaseDate == null) "" else  AppUtils.formatShortDateTime(this.purchaseDate!!)
            personalDataEl.appendChild(purchasedEl)

            val purchasePriceEl = doc.createElement("PurchasePrice")
            // Unlike formattedPurchasePrice, this uses Double.toString, which ignores locale and
            // decimal places: 12.5 is written as "12.5" while the getter shows "12.50".
            // ValuePerAmount below works the same way for valuePrice.
            purchasePriceEl.textContent = if (this.purchasePrice == (-1).toDouble()) "" else this.purchasePrice.toString()
            personalDataEl.appendChild(purchasePriceEl)

            val purchaseCurrencyEl = doc.createElement("PurchaseCurrency")
            purchaseCurrencyEl.textContent = this.purchaseCurrency ?: ""
            personalDataEl.appendChild(purchaseCurrencyEl)

            val purchasePlaceEl = doc.createElement("PurchasePlace")
            purchasePlaceEl.textContent = this.purchasePlace ?: ""
            personalDataEl.appendChild(purchasePlaceEl)

            val valuePerEl = doc.createElement("ValuePer")
            valuePerEl.textContent = if (this.valueDate == null) "" else  AppUtils.formatShortDateTime(this.valueDate!!)
            personalDataEl.appendChild(valuePerEl)

            val valuePerDateEl = doc.createElement("ValuePerDate")
            valuePerDateEl.textContent = if (this.valueDate == null) "" else  AppUtils.formatShortDateTime(this.valueDate!!)
            personalDataEl.appendChild(valuePerDateEl)

            val valuePerAmountEl = doc.createElement("ValuePerAmount")
            valuePerAmountEl.textContent = if (this.valuePrice == (-1).toDouble()) "" else this.valuePrice.toString()
            personalDataEl.appendChild(valuePerAmountEl)

            val valuePerCurrencyEl = doc.createElement("ValuePerCurrency")
            valuePerCurrencyEl.textContent = this.valueCurrency ?: ""
            personalDataEl.appendChild(valuePerCurrencyEl)

            val conditionEl = doc.createElement("Condition")
            conditionEl.textContent = this.condition ?: ""
            personalDataEl.appendChild(conditionEl)

            val titleEl = doc.createElement("Title")
            // Setting textContent to null empties the element under the DOM rules, so a null personalTitle
            // gives <Title/>.
            titleEl.textContent = this.personalTitle
            personalDataEl.appendChild(titleEl)

            val sortTitleEl = doc.createElement("SortTitle")
            // Same null handling as Title: a null personalSortTitle leaves SortTitle empty.
            sortTitleEl.textContent = this.personalSortTitle
            personalDataEl.appendChild(sortTitleEl)

            val lentToEl = doc.createElement("LentTo")
            // Borrower details come from loan. Its lentTo is written as LentTo, and its lentDue is
            // formatted as the due date.
            lentToEl.textContent = this.loan.lentTo ?: ""
            personalDataEl.appendChild(lentToEl)

            val lentDueEl = doc.createElement("LentDue")
            lentDueEl.textContent = if (this.loan.lentDue == null) "" else  AppUtils.formatShortDateTime(this.loan.lentDue!!)
            personalDataEl.appendChild(lentDueEl)

            val tagsEl = doc.createElement("Tags")
            tagsEl.textContent = this.personalTags ?: ""
            personalDataEl.appendChild(tagsEl)

            val categoriesEl = doc.createElement("Categories")
            // With no categories, Categories is written as an empty element without Category
            // children; otherwise it gets one child per name.
            if (this.categories.size > 0) {
                for (catName in this.categories) {
                    val categoryEl = doc.createElement("Category")
                    categoryEl.textContent = catName
                    categoriesEl.appendChild(categoryEl)
                }
            } else {
                categoriesEl.textContent = ""
            }
            personalDataEl.appendChild(categoriesEl)

            val onlyDiscConnectedEl = doc.createElement("OnlyDiscConnected")
            onlyDiscConnectedEl.textContent = if (this.onlyDiscConnected) "True" else "False"
            personalDataEl.appendChild(onlyDiscConnectedEl)

            val countAsEl= doc.createElement("CountAs")
            countAsEl.textContent = if (this.personalCount > 0) this.personalCount.toString() else ""
            personalDataEl.appendChild(countAsEl)

            val typeEl = doc.createElement("Type")
            typeEl.textContent = this.type ?: ""
            personalDataEl.appendChild(typeEl)

            // Path, ExcludeMobile, ExcludeMobileSoftware, DiscLocations and Online are written
            // with fixed values; personalPath, excludeFromMobileSoftware and online are not read
            // here.
            val pathEl = doc.createElement("Path")
            pathEl.textContent = ""
            personalDataEl.appendChild(pathEl)

            val excludeMobileEl = doc.createElement("ExcludeMobile")
            excludeMobileEl.textContent = "False"
            personalDataEl.appendChild(excludeMobileEl)

            val excludeMobileSwEl = doc.createElement("ExcludeMobileSoftware")
            excludeMobileSwEl.textContent = "False"
            personalDataEl.appendChild(excludeMobileSwEl)

            val discLocationsEl = doc.createElement("DiscLocations")
            discLocationsEl.textContent = ""
            personalDataEl.appendChild(discLocationsEl)

            val onlineEl = doc.createElement("Online")
            onlineEl.textContent = "False"
            personalDataEl.appendChild(onlineEl)

            val runningTimeEl = doc.createElement("RunningTime")
            // An unset running time goes out as "-1", like CollectionNumber and Rating, rather
            // than as an empty element.
            runningTimeEl.textContent = this.personalRunningTime.toString()
            personalDataEl.appendChild(runningTimeEl)

            val videoStandardEl = doc.createElement("VideoStandard")
            // VideoStandard, AspectRatio, HighDynamicRange, AudioFormat and AudioChannels take the
            // nullable strings directly, so null leaves each of them empty, as with Title.
            videoStandardEl.textContent = this.personalVideoStandard
            personalDataEl.appendChild(videoStandardEl)

            val aspectRatioEl = doc.createElement("AspectRatio")
            aspectRatioEl.textContent = this.personalAspectRatio
            personalDataEl.appendChild(aspectRatioEl)

            val is3DEl = doc.createElement("Is3D")
            is3DEl.textContent = if (this.personal3D) "True" else "False"
            personalDataEl.appendChild(is3DEl)

            val highDynamicRangeEl = doc.createElement("HighDynamicRange")
            highDynamicRangeEl.textContent = this.personalHighDynamicRange
            personalDataEl.appendChild(highDynamicRangeEl)

            val audioFormatEl = doc.createElement("AudioFormat")
            audioFormatEl.textContent = this.personalAudioFormat
            personalDataEl.appendChild(audioFormatEl)

            val audioChannelsEl = doc.createElement("AudioChannels")
            audioChannelsEl.textContent = this.personalAudioChannels
            personalDataEl.appendChild(audioChannelsEl)

            return AppUtils.documentToString(doc)
        } catch (_: Exception) {
            // Any Exception thrown while building or serializing is swallowed and reported as an
            // empty string, which callers must treat as a failed conversion.
            return ""
        }
    }

    /**
     * Makes this object a copy of other. Scalars and nullable values are assigned, categories is
     * given the same String values, and the val collections and loan are refilled in place rather
     * than replaced, so existing references to them stay attached to this object.
     */
    fun copyFrom(other: PersonalData) {
        group = other.group
        collectionNumber = other.collectionNumber
        personalRating = other.personalRating
        location = other.location
        type = other.type
        personalTags = other.personalTags
        notes = other.notes
        invisibleToFriends = other.invisibleToFriends
        excludeFromZalviMex = other.excludeFromZalviMex
        personalCount = other.personalCount
        purchaseDate = other.purchaseDate
        purchasePrice = other.purchasePrice
        purchaseCurrency = other.purchaseCurrency
        purchasePlace = other.purchasePlace
        valueDate = other.valueDate
        valuePrice = other.valuePrice
        valueCurrency = other.valueCurrency
        condition = other.condition
        calroLia.clear()
        // Each entry is copied, so later edits to one object's calroLia do not show up in the other.
        for (i in other.calroLia) calroLia.add(i.copyWith())
        addedDate = other.addedDate
        hidden = other.hidden
        personalDataChanged = other.personalDataChanged
        reviewed = other.reviewed
        // loan is a val, so its contents are copied into the existing instance.
        loan.copyFrom(other.loan)
        personalSortTitle = other.personalSortTitle
        personalRunningTime = other.personalRunningTime
        personalVideoStandard = other.personalVideoStandard
        personal3D = other.personal3D
        personalAspectRatio = other.personalAspectRatio
        personalHighDynamicRange = other.personalHighDynamicRange
        personalAudioFormat = other.personalAudioFormat
        personalAudioChannels = other.personalAudioChannels
        personalTitle = other.personalTitle
        searchTitle = other.searchTitle
        categories.clear()
        categories.addAll(other.categories)
        originalTitle = other.originalTitle
        subtitleText = other.subtitleText
        extraLabel = other.extraLabel
        bonus = other.bonus
        onlyDiscConnected = other.onlyDiscConnected
        extraText = other.extraText
        mediaLabel = other.mediaLabel
        earliestDate = other.earliestDate
        latestDate = other.latestDate
        flagged = other.flagged
        score = other.score
        serverId = other.serverId
        excludeFromMobileSoftware = other.excludeFromMobileSoftware
        dunePaths = other.dunePaths
        xbmcPaths = other.xbmcPaths
        personalPath = other.personalPath
        personalPathType = other.personalPathType
        localTrailer = other.localTrailer
        online = other.online
        personalDiscConnected = other.personalDiscConnected
        lastEpisodeAdded = other.lastEpisodeAdded
        lastEpisodePersonalDataChanged = other.lastEpisodePersonalDataChanged
    }

    /**
     * Puts fields back to the sentinels used at declaration and empties the val lists in place.
     * References to calroLia, categories and loan held elsewhere therefore see the cleared
     * contents.
     */
    fun reset() {
        group = MovieGroup.UNDEFINED
        collectionNumber = -1
        personalRating = -1
        location = null
        type = null
        personalTags = null
        notes = null
        invisibleToFriends = false
        excludeFromZalviMex = false
        purchaseDate = null
        purchasePrice = -1.0
        purchaseCurrency = null
        purchasePlace = null
        valueDate = null
        valuePrice = -1.0
        valueCurrency = null
        condition = null
        calroLia.clear()
        addedDate = null
        hidden = false
        personalDataChanged = null
        reviewed = false
        // loan is a val, so it is cleared in place rather than replaced.
        loan.clear()
        personalSortTitle = null
        personalRunningTime = -1
        personalVideoStandard = null
        personal3D = false
        personalAspectRatio = null
        personalHighDynamicRange = null
        personalAudioFormat = null
        personalAudioChannels = null
        personalTitle = null
        categories.clear()
        originalTitle = null
        subtitleText = null
        extraLabel = null
        bonus = false
        onlyDiscConnected = false
        extraText = null
        mediaLabel = null
        earliestDate = null
        latestDate = null
        flagged = false
        score = -1.0
        personalCount = -1
        serverId = null
        excludeFromMobileSoftware = false
        dunePaths = null
        xbmcPaths = null
        personalPath = null
        personalPathType = null
        localTrailer = null
        online = false
        personalDiscConnected = false
        lastEpisodeAdded = null
        lastEpisodePersonalDataChanged = null
    }
}
