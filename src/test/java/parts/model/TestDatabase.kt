/*
 * Points ItemDatabase at a new temporary file for each test and clears its collection state, then
 * removes the file afterwards. open must run before any model save or load.
 */
package parts.model

import app.database.ItemDatabase
import org.junit.Assert.assertNull
import org.robolectric.RuntimeEnvironment
import settings.AppSettings
import java.io.File

/** A fresh, empty ItemDatabase file for each test, with no collection loaded. */
object TestDatabase {
    fun open(prefix: String) {
        AppSettings.init(RuntimeEnvironment.getApplication())
        // The previous connection is closed before the file path is swapped.
        ItemDatabase.close()
        // createTempFile reserves a unique name, and deleting the file keeps only the path, so
        // ensureOpen starts with no file there.
        ItemDatabase.databaseFile = File.createTempFile(prefix, ".db").also { it.delete() }
        ItemDatabase.collectionSettings = null
        ItemDatabase.collectionKinds.clear()
        assertNull(ItemDatabase.ensureOpen())
    }

    fun close() {
        ItemDatabase.close()
        ItemDatabase.databaseFile?.delete()
    }
}
