/*
 * One candidate storage root: path, internal flag and string resource id; ordering compares paths
 * as strings, null as empty.
 */
package app.database

class StorageFolder : Comparable<StorageFolder>
{
	var isInternal: Boolean = false
	var path: String = ""
	var resourceId: Int = -1

	fun comparePath(other: StorageFolder?): Int
	{
		return path
			.compareTo(
				other
					?.path ?: ""
			)
	}

	override fun compareTo(other: StorageFolder): Int
	{
		return comparePath(
			other
		)
	}
}
