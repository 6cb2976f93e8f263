/*
 * Keeps a list of Subtitle tracks and a changed flag; copyFrom replaces both from another list,
 * and reset empties them.
 */
package app.movies

import java.io.Serializable

class TrackList: Serializable {
	var changed: Boolean = false
	val tracks: ArrayList<Subtitle> = arrayListOf()

	fun copyFrom(item: TrackList) {
		changed = item.changed
		// The list is cleared first, so after the copy it mirrors item's tracks instead of
		// appending to them.
		tracks.clear()
		tracks.addAll(item.tracks.map{ it.copy() })
	}

	fun reset() {
		changed = false
		tracks.clear()
	}
}
