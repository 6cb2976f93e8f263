/*
 * Names the sources a video copy can come from, with lookup by label and a list of all selectable
 * labels.
 */
package app.movies

import android.text.TextUtils
import java.util.ArrayList

enum class VideoSource(val label: String) {
    UNDEFINED(""),
    DIGITAL_COPY("Digital Copy"),
    DISNEY_PLUS("Disney+"),
    GOOGLE_PLAY("Google Play"),
    ITUNES("iTunes"),
    LASER_DISC("LaserDisc"),
    MOVIES_ANYWHERE("Movies Anywhere"),
    NETFLIX("Netflix"),
    PRIME_VIDEO("Prime Video"),
    ULTRA_VIOLET("UltraViolet"),
    UMD("UMD"),
    VHS("VHS"),
    VIDEO_CD("Video CD"),
    VUDU("Vudu");

    companion object {
        fun fromType(type: String?): VideoSource = fromLabel(type)

        /**
         * TextUtils.equals treats null as equal only to null, so null finds no entry and falls
         * back to UNDEFINED, while "" matches UNDEFINED directly.
         */
        fun fromLabel(name: String?) : VideoSource {
            for (item in values()) {
                if (TextUtils.equals(item.label, name)) {
                    return item
                }
            }
            return UNDEFINED
        }

        /**
         * Builds a new list of the 13 labels in declaration order, leaving out UNDEFINED's empty
         * label.
         */
        fun getLabels(): ArrayList<String> {
            val res = ArrayList<String>()
            for (item in values()) {
                if (item != UNDEFINED) {
                    res.add(item.label)
                }
            }
            return res
        }
    }
}
