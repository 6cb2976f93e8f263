/*
 * Plain mutable holder of a video's properties; nullable numbers and strings start as null to mean
 * unset, the flags start false, and the enum fields start at UNDEFINED.
 */
package app.movies

class VideoInfo {
    var name: String? = null
    var count: Int? = null
    var size: Long? = null
    var duration: Long? = null
    var length: Long? = null
    var hidden = false
    var summary: String? = null
    var path: String? = null
    var startTime: Long? = null
    var endTime: Long? = null
    var position: Long? = null
    var totalSize: Long? = null
    var runtime: Long? = null
    var timestamp: Long? = null

    var width: Int? = null
    var height: Int? = null

    var enabled = false

    var bitDepth: Int? = null
    var bitrate: Int? = null
    var codecName: String? = null
    /**
     * The three enum fields start at UNDEFINED rather than null, so reading them never needs a
     * null check.
     */
    var format: ItemType = ItemType.UNDEFINED
    var language: Language = Language.UNDEFINED
    var quality: Country = Country.UNDEFINED
}
