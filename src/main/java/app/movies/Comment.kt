package app.movies

/**
 * One user comment on an item, as the details page shows it.
 */
class Comment(var username: String? = null, var timestamp: Long? = null, var text: String? = null)
