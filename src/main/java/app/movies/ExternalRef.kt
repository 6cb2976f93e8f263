package app.movies

import android.text.TextUtils
import java.io.Serializable

class ExternalRef : Serializable {
	var title: String? = null
	var id: Long? = null

	fun copyFrom(info: ExternalRef) {
		title = info.title
		id = info.id
	}

	/**
	 * False for both a null and an empty title. The id is not checked.
	 */
	fun hasTitle() = !TextUtils.isEmpty(title)

	fun clear() {
		title = null
		id = null
	}
}
