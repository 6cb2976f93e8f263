package app.movies

import java.io.Serializable

class TitleCollection : Serializable {
    var title: String? = null
    var deleted = false
    val entries = ArrayList<Disc2>()
    var synced = false
    var pending = false
    var hidden = false

    /**
     * Deep copy: each entry is rebuilt as a new Disc2, so later edits to one
     * collection's entries don't touch the other's.
     */
    fun copyFrom(item: TitleCollection) {
        title = item.title
        deleted = item.deleted
        entries.clear()
        for (entry in item.entries) {
            val newEntry = Disc2(entry.idOnServer)
            newEntry.copyFrom(entry)
            entries.add(newEntry)
        }
        synced = item.synced
        pending = item.pending
        hidden = item.hidden
    }

    fun hasEntries(): Boolean {
        return entries.size > 0
    }
}
