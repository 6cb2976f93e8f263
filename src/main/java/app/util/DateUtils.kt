package app.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Reads the date stamps of the server's replies, written as AppUtils.formatShortDateTime writes
 * dates ("M/d/yyyy h:mm:ss a", US).
 */
object DateUtils {

    /** The stamp in milliseconds, or null when the text is empty or no such date. */
    fun parseDateMillis(text: String?): Long? {
        if (text.isNullOrEmpty()) {
            return null
        }
        return try {
            SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US).parse(text)?.time
        } catch (e: ParseException) {
            null
        }
    }
}
