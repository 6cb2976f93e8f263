/*
 * Holds a user's profile as kept in the local users table and writes it there through the shared
 * ItemDatabase. saveToDatabase stops early if ensureOpen reports an error or the user id is empty.
 * Otherwise, under the database lock, it checks whether a row with that user id exists and then
 * either updates the username, name, avatar URL and change time, or inserts a new row. Errors come
 * back as message strings and success as null. isStale reads dataChanged to tell whether the
 * stored copy is older than about a month.
 */
package app.movies

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.text.TextUtils
import app.database.ItemDatabase
import java.util.Date

class UserProfile {
    var userId: String? = null
    var username: String? = null
    var isSynced = false
    var isDirty = false
    var isLocked = false
    var isFavorite = false
    var isHidden = false
    var name: String? = null
    var avatarUrl: String? = null
    var isListed = false
    var isAdmin = false
    var isVerified = false
    var source: Person? = null
    var avatar: Bitmap? = null
    var version: Int? = null
    var score: Int? = null
    /**
     * Last change time in milliseconds; the insert path of saveToDatabase stores it through
     * toValidDateString.
     */
    var dataChanged: Long? = null
    var sortOrder: Int? = null

    /**
     * A null dataChanged counts as stale; otherwise 2628000000 ms is about 30.4 days, so a value
     * changed 31 days ago is stale and one from 30 days ago is not.
     */
    fun isStale(): Boolean {
        // roughly one month in milliseconds
        return dataChanged == null || (Date().time - dataChanged!!) > 2628000000L
    }

    fun saveToDatabase(): String? {
        val db = ItemDatabase.instance
        val errorMsg: String? = db.ensureOpen()
        if (errorMsg != null) {
            return errorMsg
        }

        if (TextUtils.isEmpty(userId)) {
            return "Failed to save title list to local database: id on server is empty. Please report receipt of this message to support@vendor.example. Info: user id = $userId"
        }

        // All reads and writes run while holding db.lock, so the existence check and the write
        // that follows aren't interleaved with other code using the same lock; if db.database is
        // null, nothing is written and null is returned.
        synchronized(db.lock) {
            val dbWrapper: SQLiteDatabase? = db.database
            var exceptionMessage: String? = null

            if (dbWrapper != null) {
                var exists = false

                // The row count for user_id decides between UPDATE and INSERT; a cursor that can't
                // move to its first row leaves exists false, which leads to the insert path.
                val cursor = dbWrapper.rawQuery("SELECT COUNT(*) FROM users WHERE user_id = ?", arrayOf(userId))

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        exists = cursor.getInt(0) > 0
                    }
                    cursor.close()
                }

                if (exists) {
                    dbWrapper.beginTransaction()
                    try {
                        val args = ArrayList<Any?>()
                        val sb = StringBuilder()
                        sb.append("UPDATE users SET ")
                        sb.append("username").append(" = ?, ")
                        args.add(username)
                        sb.append("name").append(" = ?, ")
                        args.add(name)
                        sb.append("avatar_url").append(" = ?, ")
                        args.add(avatarUrl)
                        val nowMsecs = Date().time
                        sb.append("data_changed").append(" = ? ")
                        // data_changed gets the current time rather than the dataChanged field,
                        // and is bound as a string.
                        args.add(nowMsecs.toString())
                        sb.append("WHERE user_id = ?")
                        args.add(userId)
                        dbWrapper.execSQL(sb.toString(), args.toTypedArray())
                        dbWrapper.setTransactionSuccessful()
                    } catch (exp: Exception) {
                        exceptionMessage = exp.message
                    } finally {
                        dbWrapper.endTransaction()
                    }
                } else {
                    dbWrapper.beginTransaction()
                    try {
                        val values: Array<String?>
                        val keys: Array<Triple<String, String, String?>> = arrayOf(
                            Triple("user_id", "?", userId),
                            Triple("data_changed", "?", db.toValidDateString(dataChanged)),
                            Triple("avatar_url", "?", avatarUrl),
                            Triple("name", "?", name),
                            Triple("username", "?", username)
                        )
                        val keysLabels: String = keys.joinToString(",") { it.first }
                        val valuesLabels: String = keys.joinToString(",") { it.second }
                        val sb = StringBuilder()
                        sb.append("INSERT INTO users (").append(keysLabels).append(") VALUES (").append(valuesLabels).append(")")
                        values = Array(keys.size) { i -> keys[i].third }
                        dbWrapper.execSQL(sb.toString(), values)
                        // Counts the ? placeholders in the statement and compares them with the
                        // bound values; returning from inside try skips setTransactionSuccessful,
                        // so endTransaction in the finally block rolls the insert back.
                        val valueCount = sb.toString().filter { it == '?' }.length

                        if (valueCount != values.size) {
                            val message: String = "The insertion of the user in the local database failed. Pressing synchronize " +
                                    "on the settings page will likely add the user. Please report receipt of this message to support@vendor.example. " +
                                    "Info: values count = ${values.size}, user id = ${values[0]}."
                            return message
                        }
                        dbWrapper.setTransactionSuccessful()
                    } catch (exp: Exception) {
                        exceptionMessage = exp.message
                    } finally {
                        dbWrapper.endTransaction()
                    }
                }
            }
            return exceptionMessage
        }
    }
}
