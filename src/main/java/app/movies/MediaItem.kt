/*
 * Abstract base for collection items, holding shared descriptive fields, flags, persons data,
 * tags, completeness info and file paths. Subclasses supply per-field persistence through
 * loadFieldValues and saveFieldValues. loadFromDatabase and saveToDatabase pick the field list for
 * the item's type through ItemField.getFieldsFor and delegate to those methods, and loadField and
 * saveField do the same for one field. copyFrom refills this item from another, and createKey
 * snapshots the identifying values into an ItemKey.
 */
package app.movies

import java.io.Serializable

@Suppress("UNUSED")
abstract class MediaItem protected constructor(idOnServer: String, itemType: ItemType) : Serializable {
    var title: String? = null
    var sortTitle: String? = null
    var originalTitle: String? = null
    var description: String? = null
    var tagline: String? = null
    var dbId: Long? = null
    var posterPath: String? = null
    var watched = false
    var owned = false
    var isPrivate = false
    var wishlisted = false
    var isHidden = false
    var rating = 0
    var idOnServer: String
    val itemType: ItemType
    /**
     * localId, sortIndex, itemId and position start at -1 and keep it until set. copyFrom brings
     * over itemId and position but leaves localId and sortIndex untouched.
     */
    var localId = -1
    var sortIndex = -1
    var itemId = -1
    var position = -1
    /**
     * Starting at -1.0 keeps hasPrice false until a positive price is set; exactly 0.0 also counts
     * as no price.
     */
    var price = -1.0
    var cast = PersonsInfo()
    val crew = PersonalData()
    /** The item's personal data under the name the editors use. */
    val personalData: PersonalData get() = crew
    var notes = ""
    val tags = FilterTerms()
    val images = CompletenessInfo()
    /** The model classes read the completeness score under this name. */
    val completenessInfo: CompletenessInfo get() = images
    val filePaths = ArrayList<String>()
    val extraFilePaths = ArrayList<String>()
    val children = ArrayList<MediaItem>()
    val isPublic: Boolean get() = !isPrivate
    val hasPrice: Boolean get() = price > 0.0
    /**
     * True as soon as any path ends in .mp4. The check is case-sensitive, so a path ending in .MP4
     * is not counted, and an empty filePaths list gives false.
     */
    val hasVideoFile: Boolean get() {
        for (filePath in filePaths) {
            if (filePath.endsWith(".mp4")) {
                return true
            }
        }
        return false
    }

    fun loadFromDatabase(): String? {
        return when (itemType) {
            ItemType.DISC -> loadFieldValues(ItemField.getFieldsFor(ItemType.DISC))
            ItemType.MOVIE -> loadFieldValues(ItemField.getFieldsFor(ItemType.MOVIE))
            ItemType.TV_SERIES -> loadFieldValues(ItemField.getFieldsFor(ItemType.TV_SERIES))
            ItemType.TV_SERIES_EPISODE -> loadFieldValues(ItemField.getFieldsFor(ItemType.TV_SERIES_EPISODE))
            ItemType.MOVIE_COLLECTION -> loadFieldValues(ItemField.getFieldsFor(ItemType.MOVIE_COLLECTION))
            ItemType.TITLE_LIST -> loadFieldValues(ItemField.getFieldsFor(ItemType.TITLE_LIST))
            else -> TODO("BaseCollectionItem.loadFromDataBase() not implemented for $itemType")
        }
    }

    abstract fun loadFieldValues(fields: ArrayList<ItemField>): String?

    fun loadField(dataField: ItemField): String? {
        // Wraps the single field in a one-element list, so subclasses implement only the list
        // form.
        return loadFieldValues(arrayListOf(dataField))
    }

    /** Saves every field of the item, then its normalized titles (the start upgrades a database whose rows lack them). */
    fun saveToDatabase(): String? {
        // The elvis operator calls normalizeTitles only when saveFieldValues returns null. A
        // non-null result is returned as is, and the titles step is skipped.
        return (when (itemType) {
            ItemType.DISC -> saveFieldValues(ItemField.getFieldsFor(ItemType.DISC))
            ItemType.MOVIE -> saveFieldValues(ItemField.getFieldsFor(ItemType.MOVIE))
            ItemType.TV_SERIES -> saveFieldValues(ItemField.getFieldsFor(ItemType.TV_SERIES))
            ItemType.TV_SERIES_EPISODE -> saveFieldValues(ItemField.getFieldsFor(ItemType.TV_SERIES_EPISODE))
            ItemType.MOVIE_COLLECTION -> saveFieldValues(ItemField.getFieldsFor(ItemType.MOVIE_COLLECTION))
            ItemType.TITLE_LIST -> saveFieldValues(ItemField.getFieldsFor(ItemType.TITLE_LIST))
            else -> TODO("BaseCollectionItem.saveToDataBase() not implemented for $itemType")
        }) ?: app.database.ItemDatabase.normalizeTitles(idOnServer, itemType)
    }

    abstract fun onLoaded()
    abstract fun saveFieldValues(fields: ArrayList<ItemField>): String?
    fun saveField(dataField: ItemField): String? {
        return saveFieldValues(arrayListOf(dataField))
    }
    /** The contribution fields this item still lacks. */
    abstract fun loadChildren(): ArrayList<ContributionField>

    // Copies the item's content; keys, wishlisted, isHidden, rating and children stay as they are.
    open fun copyFrom(item: MediaItem) {
        // itemId, dbId and position are copied here. idOnServer, itemType, localId, sortIndex,
        // wishlisted, isHidden, rating and children are not.
        itemId = item.itemId
        title = item.title
        sortTitle = item.sortTitle
        originalTitle = item.originalTitle
        position = item.position
        description = item.description
        tagline = item.tagline
        price = item.price
        // The existing cast, crew and images objects are reset and refilled in place, not
        // replaced, so anything holding a reference to them sees the copied content.
        cast.reset()
        cast.copyFrom(item.cast)
        dbId = item.dbId
        crew.reset()
        crew.copyFrom(item.crew)
        notes = item.notes
        // tags and both path lists are cleared before addAll, so they end up mirroring the source
        // lists instead of growing with each copy.
        tags.terms.clear()
        tags.terms.addAll(item.tags.terms)
        images.reset()
        images.copyFrom(item.images)
        posterPath = item.posterPath
        watched = item.watched
        owned = item.owned
        isPrivate = item.isPrivate
        filePaths.clear()
        filePaths.addAll(item.filePaths)
        extraFilePaths.clear()
        extraFilePaths.addAll(item.extraFilePaths)
    }

    /**
     * The key takes the values current at this call. Later changes to the item don't reach an
     * existing key, and changing the key's vars doesn't change the item.
     */
    fun createKey(): ItemKey {
        return ItemKey(itemId, idOnServer, itemType, localId, sortIndex)
    }

    /**
     * ItemKey is a plain class, not a data class, so two keys with equal values are still unequal
     * under equals and hashCode.
     */
    class ItemKey(var itemId: Int, var idOnServer: String, var itemType: ItemType, var localId: Int, var sortIndex: Int)

    init {
        this.idOnServer = idOnServer
        this.itemType = itemType
    }
}
