package app.movies

import java.io.Serializable

/**
 * A count of -1 means the count has not been set. reset() puts it back to -1.
 */
class PersonsInfo : Serializable {
    val persons = ArrayList<SearchFilter>()
    var actorsCount = -1
    var crewCount = -1
    var hasDirectorInfo: Boolean = false
    var hasCastInfo: Boolean = false
    /** True when the server sent every person of the item. */
    var isComplete: Boolean = false
    /** True when the persons come from the parent item (a disc's movie, a series' episodes). */
    var isInherited: Boolean = false
    /** How many actors are stored locally (the crewCount that the load tasks read); -1 when not known. */
    var loadedActorsCount: Int
        get() = crewCount
        set(value) { crewCount = value }
    var castLimit = -1

    /**
     * Keeps only the first limit actors (the other roles stay); a limit below 0 keeps them all.
     */
    fun setActorLimit(limit: Int) {
        castLimit = limit
        if (limit < 0) return
        var actors = 0
        persons.removeAll { it.role == SearchFilter.PersonRole.ACTOR && ++actors > limit }
        loadedActorsCount = persons.count { it.role == SearchFilter.PersonRole.ACTOR }
    }

    fun copyFrom(from: PersonsInfo) {
        persons.clear()
        // Each entry is copied, so the two instances do not share SearchFilter objects.
        for (i in from.persons) persons.add(i.copy())
        actorsCount = from.actorsCount
        crewCount = from.crewCount
        hasDirectorInfo = from.hasDirectorInfo
        hasCastInfo = from.hasCastInfo
        isComplete = from.isComplete
        isInherited = from.isInherited
        castLimit = from.castLimit
    }

    fun reset() {
        persons.clear()
        actorsCount = -1
        crewCount = -1
        hasDirectorInfo = false
        hasCastInfo = false
        isComplete = false
        isInherited = false
        castLimit = -1
    }
}
