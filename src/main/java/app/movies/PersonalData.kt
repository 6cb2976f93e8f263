package app.movies

import app.collection2.MovieGroup
import app.util.AppUtils
import java.io.Serializable
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Serializable, so every field type it holds must be Serializable too for serialization to
 * succeed. In the numeric fields, -1 marks "not set"; reset() puts those values back.
 */
class PersonalData : Serializable {

    /**
     * -1.0 gives an empty string. Otherwise uses two decimals in the default locale, so 12.5
     * becomes "12.50", or "12,50" where the locale uses a decimal comma.
     */
    val formattedPurchasePrice: String
        get() = if (purchasePrice == -1.0) "" else String.format("%.2f", purchasePrice)

    val formattedValuePerAmount: String
        get() = if (valuePerAmount == -1.0) "" else String.format("%.2f", valuePerAmount)

    /**
     * Only positive ratings count, so both the -1 default and 0 give false.
     */
    val hasRating: Boolean
        get() = (rating > 0)

    val hasItems: Boolean
        get() = (items.size > 0)

    var status = MovieGroup.UNDEFINED
    var collectionNumber: Int = -1
    var rating: Int = -1
    var location: String? = null
    var type: String? = null
    var tags: String? = null
    var notes: String? = null
    var invisibleToFriends: Boolean = false
    var excludeOnline: Boolean = false
    var purchasedDate: Long? = null
    var purchasePrice = -1.0
    var purchaseCurrency: String? = null
    var purchasePlace: String? = null
    var valuePer: Long? = null
    var valuePerAmount = -1.0
    var valuePerCurrency: String? = null
    var condition: String? = null
    val items = ArrayList<CreditEntry>()
    var added: Long? = null
    var hidden: Boolean = false
    var updatedAt: Long? = null
    var reviewed: Boolean = false
    val loanInfo= ExternalRef()
    var sortTitle: String? = null
    var runningTime: Int = -1
    var videoStandard: String? = null
    var is3D: Boolean = false
    var aspectRatio: String? = null
    var highDynamicRange: String? = null
    var audioFormat: String? = null
    var audioChannels: String? = null
    var title: String? = null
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
    var countAs: Int = -1
    var serverId: String? = null

    /**
     * Returns an empty string if building or serializing the document throws an Exception.
     * Elements are appended in a fixed order, and unset optional values become empty elements
     * rather than being left out.
     */
    fun toXml(itemIdOnServer: String, itemType: ItemType): String {
        try {
            val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
            val personalDataEl = doc.createElement("PersonalData")
            doc.appendChild(personalDataEl)
            // The root attribute name depends on the item type. Only these six types are handled.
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
            // Written as is, so an unset number appears as "-1".
            collectionNumberEl.textContent = this.collectionNumber.toString()
            personalDataEl.appendChild(collectionNumberEl)

            val groupEl = doc.createElement("Group")
            groupEl.textContent = this.status.label
            personalDataEl.appendChild(groupEl)

            val addedEl = doc.createElement("Added")
            addedEl.textContent = if (this.added == null) "" else  AppUtils.formatShortDateTime(this.added!!)
            personalDataEl.appendChild(addedEl)

            val ratingEl = doc.createElement("Rating")
            ratingEl.textContent = this.rating.toString()
            personalDataEl.appendChild(ratingEl)

            val locationEl = doc.createElement("Location")
            locationEl.textContent = this.location ?: ""
            personalDataEl.appendChild(locationEl)

            val notesEl = doc.createElement("Notes")
            notesEl.textContent = this.notes ?: ""
            personalDataEl.appendChild(notesEl)

            // This element and ExcludeOnline both take their value from excludeOnline.
            val excludeZalviMexNode = doc.createElement("ExcludeZalviMex")
            excludeZalviMexNode.textContent = if (this.excludeOnline) "True" else "False"
            personalDataEl.appendChild(excludeZalviMexNode)

            val excludeOnlineNode = doc.createElement("ExcludeOnline")
            excludeOnlineNode.textContent = if (this.excludeOnline) "True" else "False"
            personalDataEl.appendChild(excludeOnlineNode)

            val invisibleToFriendsNode = doc.createElement("InvisibleToFriends")
            invisibleToFriendsNode.textContent = if (this.invisibleToFriends) "True" else "False"
            personalDataEl.appendChild(invisibleToFriendsNode)

            val purchasedDateEl = doc.createElement("PurchasedDate")
            purchasedDateEl.textContent = if (this.purchasedDate == null) "" else  AppUtils.formatShortDateTime(this.purchasedDate!!)
            personalDataEl.appendChild(purchasedDateEl)

            // Same value as PurchasedDate, written under a second element name.
            val purchasedEl = doc.createElement("Purchased")
            purchasedEl.textContent = if (this.purchasedDate == null) "" else  AppUtils.formatShortDateTime(this.purchasedDate!!)
            personalDataEl.appendChild(purchasedEl)

            val purchasePriceEl = doc.createElement("PurchasePrice")
            // Uses Double.toString, which always writes a dot regardless of locale: 12.5 becomes
            // "12.5", unlike formattedPurchasePrice.
            purchasePriceEl.textContent = if (this.purchasePrice == (-1).toDouble()) "" else this.purchasePrice.toString()
            personalDataEl.appendChild(purchasePriceEl)

            val purchaseCurrencyEl = doc.createElement("PurchaseCurrency")
            purchaseCurrencyEl.textContent = this.purchaseCurrency ?: ""
            personalDataEl.appendChild(purchaseCurrencyEl)

            val purchasePlaceEl = doc.createElement("PurchasePlace")
            purchasePlaceEl.textContent = this.purchasePlace ?: ""
            personalDataEl.appendChild(purchasePlaceEl)

            val valuePerEl = doc.createElement("ValuePer")
            valuePerEl.textContent = if (this.valuePer == null) "" else  AppUtils.formatShortDateTime(this.valuePer!!)
            personalDataEl.appendChild(valuePerEl)

            // Same date as ValuePer, written under a second element name.
            val valuePerDateEl = doc.createElement("ValuePerDate")
            valuePerDateEl.textContent = if (this.valuePer == null) "" else  AppUtils.formatShortDateTime(this.valuePer!!)
            personalDataEl.appendChild(valuePerDateEl)

            val valuePerAmountEl = doc.createElement("ValuePerAmount")
            valuePerAmountEl.textContent = if (this.valuePerAmount == (-1).toDouble()) "" else this.valuePerAmount.toString()
            personalDataEl.appendChild(valuePerAmountEl)

            val valuePerCurrencyEl = doc.createElement("ValuePerCurrency")
            valuePerCurrencyEl.textContent = this.valuePerCurrency ?: ""
            personalDataEl.appendChild(valuePerCurrencyEl)

            val conditionEl = doc.createElement("Condition")
            conditionEl.textContent = this.condition ?: ""
            personalDataEl.appendChild(conditionEl)

            val titleEl = doc.createElement("Title")
            // Setting textContent to null empties the element under the DOM rules, so a null title
            // gives <Title/>.
            titleEl.textContent = this.title
            personalDataEl.appendChild(titleEl)

            val sortTitleEl = doc.createElement("SortTitle")
            sortTitleEl.textContent = this.sortTitle
            personalDataEl.appendChild(sortTitleEl)

            val lentToEl = doc.createElement("LentTo")
            // Borrower details come from loanInfo. Its title is written as LentTo, and its id is
            // formatted as the due date.
            lentToEl.textContent = this.loanInfo.title ?: ""
            personalDataEl.appendChild(lentToEl)

            val lentDueEl = doc.createElement("LentDue")
            lentDueEl.textContent = if (this.loanInfo.id == null) "" else  AppUtils.formatShortDateTime(this.loanInfo.id!!)
            personalDataEl.appendChild(lentDueEl)

            val tagsEl = doc.createElement("Tags")
            tagsEl.textContent = this.tags ?: ""
            personalDataEl.appendChild(tagsEl)

            val categoriesEl = doc.createElement("Categories")
            // Each category becomes its own Category child. An empty list leaves an empty
            // Categories element.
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
            // Only positive counts are written, so both 0 and -1 give an empty element.
            countAsEl.textContent = if (this.countAs > 0) this.countAs.toString() else ""
            personalDataEl.appendChild(countAsEl)

            val typeEl = doc.createElement("Type")
            typeEl.textContent = this.type ?: ""
            personalDataEl.appendChild(typeEl)

            // From here to Online the values are fixed and do not depend on any field.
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
            runningTimeEl.textContent = this.runningTime.toString()
            personalDataEl.appendChild(runningTimeEl)

            val videoStandardEl = doc.createElement("VideoStandard")
            videoStandardEl.textContent = this.videoStandard
            personalDataEl.appendChild(videoStandardEl)

            val aspectRatioEl = doc.createElement("AspectRatio")
            aspectRatioEl.textContent = this.aspectRatio
            personalDataEl.appendChild(aspectRatioEl)

            val is3DEl = doc.createElement("Is3D")
            is3DEl.textContent = if (this.is3D) "True" else "False"
            personalDataEl.appendChild(is3DEl)

            val highDynamicRangeEl = doc.createElement("HighDynamicRange")
            highDynamicRangeEl.textContent = this.highDynamicRange
            personalDataEl.appendChild(highDynamicRangeEl)

            val audioFormatEl = doc.createElement("AudioFormat")
            audioFormatEl.textContent = this.audioFormat
            personalDataEl.appendChild(audioFormatEl)

            val audioChannelsEl = doc.createElement("AudioChannels")
            audioChannelsEl.textContent = this.audioChannels
            personalDataEl.appendChild(audioChannelsEl)

            return AppUtils.getStringFromXmlDocument(doc)
        } catch (_: Exception) {
            return ""
        }
    }

    /**
     * Overwrites every field with the values from other. The val members are refilled in place
     * because they cannot be reassigned.
     */
    fun copyFrom(other: PersonalData) {
        status = other.status
        collectionNumber = other.collectionNumber
        rating = other.rating
        location = other.location
        type = other.type
        tags = other.tags
        notes = other.notes
        invisibleToFriends = other.invisibleToFriends
        excludeOnline = other.excludeOnline
        countAs = other.countAs
        purchasedDate = other.purchasedDate
        purchasePrice = other.purchasePrice
        purchaseCurrency = other.purchaseCurrency
        purchasePlace = other.purchasePlace
        valuePer = other.valuePer
        valuePerAmount = other.valuePerAmount
        valuePerCurrency = other.valuePerCurrency
        condition = other.condition
        items.clear()
        // Each entry is copied, so later edits to one object's items do not show up in the other.
        for (i in other.items) items.add(i.copy())
        added = other.added
        hidden = other.hidden
        updatedAt = other.updatedAt
        reviewed = other.reviewed
        // loanInfo is a val, so its contents are copied into the existing instance.
        loanInfo.copyFrom(other.loanInfo)
        sortTitle = other.sortTitle
        runningTime = other.runningTime
        videoStandard = other.videoStandard
        is3D = other.is3D
        aspectRatio = other.aspectRatio
        highDynamicRange = other.highDynamicRange
        audioFormat = other.audioFormat
        audioChannels = other.audioChannels
        title = other.title
        categories.clear()
        // Strings are immutable, so sharing the same entries is enough.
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
    }

    /**
     * Restores the same values the field initializers give, so a reused instance looks newly
     * created.
     */
    fun reset() {
        status = MovieGroup.UNDEFINED
        collectionNumber = -1
        rating = -1
        location = null
        type = null
        tags = null
        notes = null
        invisibleToFriends = false
        excludeOnline = false
        purchasedDate = null
        purchasePrice = -1.0
        purchaseCurrency = null
        purchasePlace = null
        valuePer = null
        valuePerAmount = -1.0
        valuePerCurrency = null
        condition = null
        items.clear()
        added = null
        hidden = false
        updatedAt = null
        reviewed = false
        // loanInfo is a val, so it is cleared in place rather than replaced.
        loanInfo.clear()
        sortTitle = null
        runningTime = -1
        videoStandard = null
        is3D = false
        aspectRatio = null
        highDynamicRange = null
        audioFormat = null
        audioChannels = null
        title = null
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
        serverId = null
    }
}
