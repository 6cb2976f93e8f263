package app.movies

import java.io.Serializable

/**
 * A count of -1 means the count has not been set. reset() puts it back to -1.
 */
class PersonsInfo : Serializable {
    val persons = ArrayList<SearchFilter>()
    var actorCount = -1
    var crewCount = -1
    var hasDirectorInfo: Boolean = false
    var hasCastInfo: Boolean = false

    fun copyFrom(from: PersonsInfo) {
        persons.clear()
        // Each entry is copied, so the two instances do not share SearchFilter objects.
        for (i in from.persons) persons.add(i.copy())
        actorCount = from.actorCount
        crewCount = from.crewCount
        hasDirectorInfo = from.hasDirectorInfo
        hasCastInfo = from.hasCastInfo
    }

    fun reset() {
        persons.clear()
        actorCount = -1
        crewCount = -1
        hasDirectorInfo = false
        hasCastInfo = false
    }
}
