package app.movies

import kotlin.random.Random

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
	}
}
