/*
 * Holds one person's names, photo and flags, and orders persons by name for sorting. Callers read
 * and set the fields directly. compareTo takes name, or originalName when name is empty, and
 * compares the two in upper case using the default locale.
 */
package app.movies

import android.graphics.Bitmap
import android.text.TextUtils
import java.io.Serializable
import java.util.Locale

class Person : Comparable<Person>, Serializable {

    var name = ""
    var originalName = ""
    var sortName = ""
    var photoUrl = ""
    var photo: Bitmap? = null
    var marked: Boolean = false
    var deleted: Boolean = false
    var owned: Boolean = false
    @get:JvmName("isSeen") var seen: Boolean = false
    @get:JvmName("isHidden") var hidden: Boolean = false
    /** The key of the friend actions on this person, when it is a friend (GetFriends). */
    var friendId = ""


    /**
     * Example: a person with an empty name and originalName "zorro" sorts after one named "Adam",
     * since "ZORRO" compares greater than "ADAM".
     */
    override fun compareTo(another: Person): Int {
        val firstName = when {
            !TextUtils.isEmpty(this.name) -> this.name
            else -> originalName
        }
        val secondName = when {
            !TextUtils.isEmpty(another.name) -> another.name
            else -> another.originalName
        }
        return firstName
                .uppercase(Locale.getDefault())
                .compareTo(secondName.uppercase(Locale.getDefault()))
    }
}
