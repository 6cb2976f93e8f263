/*
 * Stores the personal-audio-channels string on the item's crew for every item type, once the
 * column is found in the cursor.
 */
package app.movies

import android.database.Cursor

object PersonalAudioChannelsBinder : (MediaItem, Cursor) -> Unit {

	override fun invoke(item: MediaItem, cursor: Cursor) = bind(item, cursor)


	fun bind(item: MediaItem, cursor: Cursor) {

		val index = cursor.getColumnIndex(ItemField.PERSONAL_AUDIO_CHANNELS.columnName)

		if (index == -1) {
			return
		}

		item.crew.personalAudioChannels = cursor.getString(index)
	}

}
