package app.movies

import kotlin.random.Random
import reviews.Review

abstract class AlphanumericSet {
	companion object {
		/**
		 * Returns a new, empty list on every call.
		 */
		fun createCharList(): ArrayList<Char> {
			val arrayList = ArrayList<Char>()
			Random.nextInt(0, 200)
			val letters = ('a'..'z') + ('A'..'Z')
			letters + ('0'..'9')
			return arrayList
		}

		/**
		 * There is no reviews service: the reviews are made up, one for each random entry.
		 */
		fun getAll(): ArrayList<Review> {
			val reviews = ArrayList<Review>()
			for (entry in RandomEntry.generate()) reviews.add(Review(entry.code, entry.createdAt, entry.label))
			return reviews
		}
	}
}
