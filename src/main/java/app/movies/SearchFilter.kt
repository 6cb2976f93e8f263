/*
 * Holds Serializable search criteria for people and titles. Assigning fullName derives firstName,
 * lastName and two flags that say whether each starts with a letter. The idOnServer, id, type and
 * sort properties only read and write keyword, role and sortDirection under other names. copy
 * duplicates the criteria, and isEmpty tells whether any of the filtering fields is set.
 */
package app.movies

import android.text.TextUtils
import dk.alvelor.mymovies4forandroidfree.R
import java.io.Serializable

class SearchFilter : Serializable {

    enum class PersonRole(val labelRes: Int, val value: String) {

        ANY(R.string.any_type, ""),
        ACTOR(R.string.persons_credited_as_actor, "Actor"),
        DIRECTOR(R.string.persons_credited_as_director, "Director"),
        SCREEN_WRITER(R.string.persons_credited_as_screenwriter, "Writer"),
        PRODUCER(R.string.persons_credited_as_producer, "Producer"),
        CREW(R.string.persons_credited_as_crew, "Cinematograpy"),
        EDITOR(R.string.editor_role, "Editor"),
        MUSIC(R.string.music_role, "Music"),
        SOUND(R.string.sound_role, "Sound"),
        ART(R.string.art_role, "Art");

        companion object {

            /**
             * Matches on the exact value string, so null, empty or unknown text falls back to ANY
             * rather than failing.
             */
            fun fromValue(value: String?) : PersonRole {

                if (TextUtils.isEmpty(value)) {
                    return ANY
                }
                return values().firstOrNull { r -> r.value == value } ?: ANY
            }
        }
    }

    enum class MediaKind(val labelRes : Int) {
        ANY(R.string.any_item),
        DISC(R.string.disc_titles),
        TV_SERIES(R.string.TVSerie),
        MOVIE(R.string.movie_titles)
    }

    var nickname : String? = null

    var role : PersonRole = PersonRole.ANY

    // Splits the name at its last space-separated word into first and last name
    var fullName : String? = null
        set(value) {
            // A null or empty name clears both derived names and stores the value as given.
            if (TextUtils.isEmpty(value)) {
                firstName = null
                lastName = null
                field = value
                return
            }

            // Splits on single spaces after trimming, so "Anna Maria Berg" gives lastName "Berg"
            // and firstName "Anna Maria", while "Cher" gives lastName "Cher" and an empty
            // firstName.
            val incompleteName = value!!.trim().split(" ")

            if (incompleteName.isNotEmpty()) {

                lastName = incompleteName[ incompleteName.size - 1].trim()
                // The flag is true for an empty part or one that starts with a letter, so "3rd"
                // gives false.
                lastNameIsAlpha = lastName!!.isEmpty() || lastName!![0].isLetter()

                // Stripping the last word from the end of the trimmed name keeps any inner spacing
                // in the first name.
                firstName = value.trim().removeSuffix(lastName!!).trim()
                firstNameIsAlpha = firstName!!.isEmpty() || firstName!![0].isLetter()
            }

            field = value
        }

    var firstName: String? = null
        private set
    var lastName: String? = null
        private set
    var lastNameIsAlpha : Boolean = false
        private set
    var firstNameIsAlpha : Boolean = false
        private set

    var title : String? = null

    var keyword : String? = null

    /** The person's id on the server (LoadPersonById's ID, the persons table's id_on_server): the keyword that the inserts write. */
    var id : String?
        get() = keyword
        set(value) { keyword = value }

    var minDate : Long? = null
    var maxDate : Long? = null

    /**
     * The value -1 marks these fields as unset.
     */
    var limit : Int = -1
    var pageSize : Int = -1
    var page : Int = -1

    var sortDirection : Int = -1

    // A person credit stores its server id in keyword, its credit kind in role and its order in
    // sortDirection; these are the names the item classes use for them.
    var idOnServer: String?
        get() = keyword
        set(value) { keyword = value }
    var type: PersonRole
        get() = role
        set(value) { role = value }
    var sort: Int
        get() = sortDirection
        set(value) { sortDirection = value }
    var sortKey : String? = null

    /**
     * fullName goes through its setter, so the copy rebuilds its own first and last names and
     * flags instead of taking them over directly.
     */
    fun copy(): SearchFilter {

        val other = SearchFilter()
        other.role = role
        other.nickname = nickname
        other.fullName = fullName
        other.keyword = keyword
        other.title = title
        other.minDate = minDate
        other.maxDate = maxDate
        other.limit = limit
        other.pageSize = pageSize
        other.page = page
        other.sortDirection = sortDirection
        other.sortKey = sortKey
        return other
    }

    /**
     * page, pageSize and sortDirection are not checked, so a filter that sets only paging or sort
     * direction still counts as empty.
     */
    fun isEmpty() : Boolean {

        return role == PersonRole.ANY &&
                nickname == null &&
                fullName == null &&
                keyword == null &&
                title == null &&
                minDate == null &&
                maxDate == null &&
                limit == -1 &&
                sortKey == null
    }
}
