/*
 * Builds test data: a list of 1 to 200 RandomEntry objects with a random alphanumeric code, a
 * creation time between a fixed offset before now and now, and a label of random words.
 */
package app.movies

import java.util.Date
import kotlin.random.Random

class RandomEntry {

    companion object Factory {

        fun generate() : ArrayList<RandomEntry> {

            val items = ArrayList<RandomEntry>()

            val characterPool: List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')

             // The range is inclusive, so a draw of 0 to 199 gives 1 to 200 entries.
             for (i in 0..Random.nextInt(0, 200)) {
                 val entry = RandomEntry()
                 // Mapping the six values of 5..10 always yields a 6-character code.
                 entry.code = (5..10)
                     .map { Random.nextInt(0, characterPool.size) }
                     .map(characterPool::get)
                     .joinToString("")

                 val lowest = Date().time - 2629800000L
                 entry.createdAt = Random.nextLong(lowest, Date().time)

                 // The inner loop runs 2 to 100 times, and each pass appends one 10-character word
                 // and a trailing space.
                 for (j in 0..Random.nextInt(1, 100)) {
                     entry.label = (entry.label ?: "") + (1..10)
                         .map { Random.nextInt(0, characterPool.size) }
                         .map(characterPool::get)
                         .joinToString("") + " "
                 }

                 items.add(entry)
            }
            return items
        }
    }

    // Random code
    var code: String? = null

    // Random timestamp within roughly the last month
    var createdAt: Long? = null

    // Random space-separated words
    var label: String? = null
}
