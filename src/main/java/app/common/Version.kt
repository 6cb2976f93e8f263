/*
 * Holds a three-part version packed into one Int, which drives ordering, equality and hashing,
 * while toString shows the original parts.
 */
package app.common

class Version(private val major: Int, private val minor: Int, private val patch: Int): Comparable<Version> {

    private val encoded: Int = encode(major, minor, patch)
    
    /**
     * Each part must be 0..255 or construction throws; 1.2.3 packs to 65536 + 512 + 3 = 66051.
     */
    private fun encode(major: Int, minor: Int, patch: Int): Int {
        return if (major in 0..255 && minor in 0..255 && patch in 0..255) {
            (major shl 16) + (minor shl 8) + patch
        } else throw IllegalArgumentException("Version components are out of range: $major.$minor.$patch")
    }

    /**
     * The packed range stays under 2^24, so the difference cannot overflow, and its sign gives the
     * order.
     */
    fun compareVersion(other: Version) = encoded - other.encoded

    override fun compareTo(other: Version): Int = compareVersion(other)

    override fun equals(other: Any?): Boolean {
        return this === other || other is Version && encoded == other.encoded
    }

    override fun hashCode(): Int = encoded

    override fun toString(): String {
        return "$major.$minor.$patch"
    }

    companion object {
        @JvmField
        val DEFAULT = VersionDefaults.create()
    }
}
