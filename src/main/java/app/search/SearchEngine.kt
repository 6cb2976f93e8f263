package app.search

import app.database.ListState
import app.movies.ItemField
import java.util.Locale
import java.util.TreeMap

/**
 * Searches the titles, notes and tags of the collection entries for the words of a query. Every
 * word must occur in a field for that field to be a hit. Hits are grouped best first: by score
 * (field starts with the query, a word of the field starts with a query word, the words occur
 * anywhere), then by the number of matched ranges, then by the field's sort order, then by text.
 */
class SearchEngine {
    /** One field of one entry that matches the query; ranges are inclusive indices into text. */
    class SearchHit(val entry: ListState.SelectedItem, val field: ItemField, val text: String, val ranges: List<IntRange>)

    fun search(query: String, entries: List<ListState.SelectedItem>):
            TreeMap<Int, TreeMap<Int, TreeMap<Int, TreeMap<String, ArrayList<SearchHit>>>>> {
        val result = TreeMap<Int, TreeMap<Int, TreeMap<Int, TreeMap<String, ArrayList<SearchHit>>>>>(Comparator.reverseOrder())
        val words = query.lowercase(Locale.getDefault()).split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return result
        for (entry in entries) {
            for (child in entry.children) {
                val (field, text, sortOrder) = child as? Triple<*, *, *> ?: continue
                if (field !is ItemField || text !is String || sortOrder !is Int || text.isEmpty()) continue
                val lower = text.lowercase(Locale.getDefault())
                val ranges = ArrayList<IntRange>()
                var wordAtStart = false
                for (word in words) {
                    var index = lower.indexOf(word)
                    if (index < 0) {
                        ranges.clear()
                        break
                    }
                    while (index >= 0) {
                        ranges.add(index until index + word.length)
                        if (index == 0 || !lower[index - 1].isLetterOrDigit()) wordAtStart = true
                        index = lower.indexOf(word, index + word.length)
                    }
                }
                if (ranges.isEmpty()) continue
                val score = when {
                    lower.startsWith(query.trim().lowercase(Locale.getDefault())) -> 3
                    wordAtStart -> 2
                    else -> 1
                }
                result.getOrPut(score) { TreeMap(Comparator.reverseOrder()) }
                    .getOrPut(ranges.size) { TreeMap() }
                    .getOrPut(sortOrder) { TreeMap() }
                    .getOrPut(lower) { ArrayList() }
                    .add(SearchHit(entry, field, text, ranges.sortedBy { it.first }))
            }
        }
        return result
    }
}
