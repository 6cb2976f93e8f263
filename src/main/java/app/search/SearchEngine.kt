package app.search

import app.database.ListState
import app.movies.ItemField
import app.movies.MediaItem
import java.util.Collections
import java.util.Locale
import java.util.TreeMap

/**
 * Local text search over the loaded collection entries. Each entry carries its searchable texts as
 * (field, text, field sort order) triples; a text is a hit when it holds every word of the query,
 * case-insensitively. Hits are returned nested by score (a text that starts with the whole query
 * scores 2, other hits 1; higher first), then by number of matched ranges, then by field sort
 * order, then by the text itself.
 */
class SearchEngine {

    class Entry(val item: MediaItem?, private val id: String) {
        fun id(): String = id
    }

    /** One matched text of one entry; ranges are inclusive character indices into text. */
    class SearchHit(val entry: Entry, val field: ItemField, val text: String, val ranges: ArrayList<IntRange>) {
        fun entry(): Entry = entry
    }

    fun search(query: String, entries: List<Any>):
            TreeMap<Int, TreeMap<Int, TreeMap<Int, TreeMap<String, ArrayList<SearchHit>>>>> {
        val results = TreeMap<Int, TreeMap<Int, TreeMap<Int, TreeMap<String, ArrayList<SearchHit>>>>>(Collections.reverseOrder())
        val normalizedQuery = query.trim().lowercase(Locale.getDefault())
        val words = normalizedQuery.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return results

        for (candidate in entries) {
            val selected = candidate as? ListState.SelectedItem ?: continue
            val entry = Entry(selected.item, selected.itemIdOnServer)
            for (child in selected.children) {
                val (field, text, sortOrder) = child as? Triple<*, *, *> ?: continue
                if (field !is ItemField || text !is String || sortOrder !is Int || text.isEmpty()) continue
                val ranges = findRanges(text.lowercase(Locale.getDefault()), words) ?: continue
                val score = if (text.lowercase(Locale.getDefault()).startsWith(normalizedQuery)) 2 else 1
                results.getOrPut(score) { TreeMap() }
                        .getOrPut(ranges.size) { TreeMap() }
                        .getOrPut(sortOrder) { TreeMap() }
                        .getOrPut(text.lowercase(Locale.getDefault())) { ArrayList() }
                        .add(SearchHit(entry, field, text, ranges))
            }
        }
        return results
    }

    /** Every occurrence of every word, or null when some word does not occur at all. */
    private fun findRanges(text: String, words: List<String>): ArrayList<IntRange>? {
        val ranges = ArrayList<IntRange>()
        for (word in words) {
            var start = text.indexOf(word)
            if (start < 0) return null
            while (start >= 0) {
                ranges.add(start until start + word.length)
                start = text.indexOf(word, start + word.length)
            }
        }
        ranges.sortBy { it.first }
        return ranges
    }
}
