package api.response

/**
 * Reply of GetCollectionSettings: the settings of the user's public online collection page, and
 * which groups it includes.
 */
class CollectionSettings {
    var enabled: Boolean? = null
    var password: String? = null
    var sortBy: String? = null
    var sortDirection: String? = null
    var showCategories: Boolean? = null
    var showGroups: Boolean? = null
    var episodesDisplay: String? = null
    var onDiscDisplay: String? = null
    val groups = HashMap<String, Boolean>()
}
