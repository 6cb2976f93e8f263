package app.movies

import android.text.TextUtils
import java.io.Serializable

class ExternalRef : Serializable {
	var lentTo: String? = null
	var lentDue: Long? = null

	fun copyFrom(info: ExternalRef) {
		lentTo = info.lentTo
		lentDue = info.lentDue
	}

	/**
	 * False for both a null and an empty lentTo. The lentDue is not checked.
	 */
	val isLent: Boolean get() = !TextUtils.isEmpty(lentTo)

	fun clear() {
		lentTo = null
		lentDue = null
	}
}
