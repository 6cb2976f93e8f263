/*
 * Builds the details row for one audio track: the value joins the channel and type labels, the
 * hint names the track kind or its language, and the icons show commentary or language. Each
 * method returns empty output for a default track, so such a track gives a blank row.
 */
package app.details.fields

import android.content.Context
import android.graphics.drawable.Drawable
import app.itemdetails.ItemDetailsField as DetailField
import app.movies.AudioTrack
import app.movies.MediaItem
import dk.alvelor.mymovies4forandroidfree.R

class AudioTrackRow(private val audioTrack: AudioTrack) : FieldDescriptor(DetailField.AUDIO_TRACK) {
    // -----------------------------------------------------------------------------------------------------------------------

    override fun getValue(context: Context, item: MediaItem): String {

        // This stays empty for a default track. Otherwise it becomes the channel label and the
        // type label, separated by one space.
        var audioTrack = ""

        if (!(this.audioTrack.isDefault())) {
            audioTrack = this.audioTrack.channels.label + " " + this.audioTrack.type.label
        }

        return audioTrack
    }

    // -----------------------------------------------------------------------------------------------------------------------

    override fun getHint(context: Context, item: MediaItem): String {

        var title = ""

        if (!audioTrack.isDefault()) {

            // Commentary and music tracks use fixed strings. Any other kind falls through to the
            // localized name of the track's language.
            if (audioTrack.kind == AudioTrack.AudioKind.COMMENTARY) {
                title = context.getString(R.string.Commentary)
            } else if ( audioTrack.kind == AudioTrack.AudioKind.MUSIC ) {
                title = context.getString(R.string.Music)
            } else {
                title = context.getString(audioTrack.language.nameResId)
            }
        }

        return title
    }

    // -----------------------------------------------------------------------------------------------------------------------

    override fun getIcons(context: Context, item: MediaItem): ArrayList<Drawable> {

        val icons = ArrayList<Drawable>()

        if (!audioTrack.isDefault()) {

            // Music is not singled out here, unlike in getHint, so a music track gets its language
            // icon.
            if (audioTrack.kind == AudioTrack.AudioKind.COMMENTARY ) {
                val flag = context.getDrawable(R.drawable.commentary)!!
                icons.add(flag)
            } else {
                val flag = context.getDrawable(audioTrack.language.iconResId)!!
                icons.add(flag)
            }
        }

        return icons
    }

}
