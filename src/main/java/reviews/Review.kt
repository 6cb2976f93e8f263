package reviews

/**
 * One user review of an item.
 */
class Review(var username: String? = null, var timestamp: Long? = null, var text: String? = null)
