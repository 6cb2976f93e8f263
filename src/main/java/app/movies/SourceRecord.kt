/*
 * Holds a source entry's label, description, code, XML DOM node, position and sync kind,
 * defaulting to null, -1 and UNDEFINED.
 */
package app.movies

import org.w3c.dom.Node

class SourceRecord {
    var label: String? = null
    var description: String? = null
    var code: String? = null
    var node: Node? = null
    var position: Long = -1
    var syncType = SyncKind.UNDEFINED

    enum class SyncKind {
        UNDEFINED, CrossPlatformFiltersV1, CrossPlatformGroupsV1, CrossPlatformSettingsV1, CrossPlatformFavoritesV1
    }
}
