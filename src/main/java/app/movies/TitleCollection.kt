package app.movies

import java.io.Serializable

class TitleCollection : Serializable {
    var title: String? = null
    var isOnServer = false
    val entries = ArrayList<Disc2>()
    var isBoxSet = false
    var isParentInCollection = false
    var hidden = false

    /**
     * Deep copy: each entry is rebuilt as a new Disc2, so later edits to one
     * collection's entries don't touch the other's.
     */
    fun copyFrom(item: TitleCollection) {
        title = item.title
        isOnServer = item.isOnServer
        entries.clear()
        for (entry in item.entries) {
            val newEntry = Disc2(entry.idOnServer)
            newEntry.copyFrom(entry)
            entries.add(newEntry)
        }
        isBoxSet = item.isBoxSet
        isParentInCollection = item.isParentInCollection
        hidden = item.hidden
    }

    fun hasEntries(): Boolean {
        return entries.size > 0
    }
}
