/*
 * Keeps a process-wide list of writable storage roots and one selected root, and builds every app
 * data path beneath a base folder. initialize fills the list from the context's internal and
 * external files directories and drops unusable ones. It then picks a root and calls
 * createFolders. The base folder comes from the saved AppDataFolderPath preference first, and
 * falls back to a root from the list only when that is empty; the fallback is then saved. Cover,
 * backdrop, avatar, list-cover and temp paths all sit under a .Database folder below that base,
 * and the clear and delete methods remove files there.
 */
package app.database

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import app.movies.CoverImage
import dk.alvelor.mymovies4forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import settings.AppSettings
import settings.SettingKey
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

object DataFolders
{
	// Filled only by initialize, which clears it first; entries are in the order internal, primary
	// external, then the other external directories.
	val folders = ArrayList<StorageFolder>()
	// Default base folder when no path is saved; getBaseFolder may replace it with the first entry
	// of folders that has a non-empty path.
	private var selectedFolder: StorageFolder? = null

	// Deletes each direct entry of the backdrops folder and keeps the folder itself; File.delete
	// fails on a non-empty subdirectory, so such entries remain.
	private fun clearBackdrops()
	{
		val folder = File(
			getBackdropsFolder()
		)

		if (folder.exists()
			&& folder.isDirectory
		)
		{
			for (fileName in folder.list())
			{
				val file = File(
					folder,
					fileName
				)

				file
					.delete()
			}
		}
	}

	// Same one-level deletion as clearBackdrops, applied to the covers folder.
	private fun clearCovers()
	{
		val folder = File(
			getCoversFolder()
		)

		if (folder.exists()
			&& folder.isDirectory
		)
		{
			for (fileName in folder.list())
			{
				val file = File(
					folder,
					fileName
				)

				file
					.delete()
			}
		}
	}

	// Clears only the files directly under .Database/Database, not the .Database root or its other
	// subfolders.
	private fun clearDatabase()
	{
		val folder = File(
			getDatabaseFolder()
		)

		if (folder.exists()
			&& folder.isDirectory
		)
		{
			for (fileName in folder.list())
			{
				val file = File(
					folder,
					fileName
				)

				file
					.delete()
			}
		}
	}

	fun getUserAvatarPath(userId: String): String
	{
		return "${getAvatarFolder()}${File.separator}$userId.jpg"
	}

	fun getAvatarFolder(): String
	{
		return "${getBaseFolder()}${File.separator}.Database${File.separator}UserAvatars"
	}

	// Rebuilds folders and selectedFolder from the context; a second call starts again from an
	// empty list.
	fun initialize(context: Context)
	{
		folders
			.clear()

		run {
			val localFolder = context
				.filesDir

			// filesDir is added first, so an internal root normally sits at index 0.
			if (localFolder != null)
			{
				folders
					.add(
						StorageFolder().also { folder ->
							folder
								.path = localFolder.absolutePath
							folder
								.isInternal = true
							folder
								.resourceId = R.string.internal_storage
						}
					)
			}
		}

		run {
			val externalFolder = context
				.getExternalFilesDir(null)

			if (externalFolder != null)
			{
				folders
					.add(
						StorageFolder().also { folder ->
							folder
								.path = externalFolder.absolutePath
							folder
								.isInternal = false
							folder
								.resourceId = R.string.external_storage
						}.also {
							// The primary external directory is preselected; the steps below keep
							// it only if it passes the writability check.
							selectedFolder = it
						}
					)
			}
		}

		context
			.getExternalFilesDirs(null)
			.filterNotNull()
			.forEach {
				val folder = StorageFolder()
					.also { folder ->
						folder
							.path = it.absolutePath
						folder
							.isInternal = false
						folder
							.resourceId = R.string.external_storage
					}

				// Paths are compared as exact strings, so a directory already added above, such as
				// the primary external one, is not added twice.
				if (folders
						.none { it.comparePath(folder) == 0 }
				)
				{
					folders
						.add(
							folder
						)
				}
			}

		// Fallback for when the context gave no directory at all; it still goes through the checks
		// below.
		if (folders
				.isEmpty()
		)
		{
			folders
				.add(
					StorageFolder()
						.also { folder ->
							folder
								.path = "/data/data/${context.packageName.lowercase()}"
							folder
								.isInternal = true
							folder
								.resourceId = R.string.internal_storage
						}
				)
		}

		// Drop folders that are missing, not directories or not writable
		var i = 0
		while (i < folders.size)
		{
			val folder = File(
				folders[i]
					.path
			)

			if (folder.exists()
				&& folder.isDirectory
				&& folder.canWrite()
			)
			{
				++i

				continue
			}

			// removeAt(i--) followed by ++i leaves i unchanged, so the element that shifted into
			// slot i is checked next. For example, with [A, B, C] and B unwritable, i stays 1 and
			// C is tested at index 1.
			folders
				.removeAt(
					i--
				)
			++i
		}

		// Identity check: if the preselected object was dropped from the list, the choice is made
		// again below.
		if (folders
				.isNotEmpty()
			&& folders
				.none { it === selectedFolder }
		)
		{
			selectedFolder = null
		}

		if (selectedFolder == null)
		{
			// Prefers the first non-internal root and otherwise takes the first root.
			for (folder in folders)
			{
				if (!folder.isInternal)
				{
					selectedFolder = folder

					break
				}
			}

			if (selectedFolder == null)
			{
				selectedFolder = folders[0]
			}
		}

		// Builds the tree under getBaseFolder, which uses a saved preference path ahead of the
		// selection made here.
		createFolders()
	}

	// True when any non-internal root survived initialize.
	fun hasExternalStorage(): Boolean
	{
		for (folder in folders)
		{
			if (!folder.isInternal)
			{
				return true
			}
		}

		return false
	}

	fun loadBackdropBitmap(backdropImageFilePath: String): Bitmap?
	{
		if (!File(backdropImageFilePath).exists())
		{
			return null
		}

		// Two-pass decode: the first pass with inJustDecodeBounds reads only the image size into
		// outHeight.
		val bmpOptions = BitmapFactory.Options()
			.apply {
				inJustDecodeBounds = true
			}.apply {
				BitmapFactory
					.decodeFile(
						backdropImageFilePath,
						this
					)

				val reqSize = MyMoviesApp.shorterSide

				// Sample size is outHeight divided by MyMoviesApp.shorterSide, rounded. A
				// 2160-high image with shorterSide 1080 gives 2. BitmapFactory rounds values that
				// are not powers of two down to a power of two.
				if (reqSize > outHeight)
				{
					inSampleSize = 1
				}
				else
				{
					inSampleSize = Math
						.round(
							outHeight
								.toFloat()
								.div(reqSize)
						)
				}

				inJustDecodeBounds = false
				// RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha.
				inPreferredConfig = Bitmap.Config.RGB_565
				inDither = true
			}

		// decodeFile returns null for files it cannot decode, and any thrown exception also maps
		// to null.
		return try
		{
			BitmapFactory
				.decodeFile(
					backdropImageFilePath,
					bmpOptions
				)
		}
		catch (bmpEx: Exception)
		{
			null
		}
	}

	// Writes string to filePath/fileName and creates missing directories first. FileWriter without
	// append replaces existing content, and every exception is swallowed, so the caller gets no
	// failure signal.
	fun writeTextFile(string: String, filePath: String, fileName: String)
	{
		try
		{
			File(
				filePath
			).run {
				if (!exists())
				{
					mkdirs()
				}

				val file = File(
					path + File.separator + fileName
				)

				if (!file.exists())
				{
					file.createNewFile()
				}

				BufferedWriter(
					FileWriter(
						path + File.separator + fileName
					)
				)
					.use {
						it.write(
							string
						)

						it.flush()
						it.close()
					}
			}
		}
		catch (ex: Exception)
		{
		}
	}

	// Empties temp, covers, database, backdrops and avatars; the Camera, ListCovers and Movies
	// folders are left untouched.
	fun clearCache()
	{
		clearTemp()
		clearCovers()
		clearDatabase()
		clearBackdrops()
		clearAvatars()
	}

	// Removes the direct entries of UserAvatars, where getUserAvatarPath places each file.
	fun clearAvatars()
	{
		val folder = File(
			getAvatarFolder()
		)

		if (folder.exists()
			&& folder.isDirectory
		)
		{
			for (fileName in folder.list())
			{
				val file = File(
					folder,
					fileName
				)

				file
					.delete()
			}
		}
	}

	fun clearTemp()
	{
		val folder = File(
			getTempFolder()
		)

		if (folder.exists()
			&& folder.isDirectory
		)
		{
			for (item in folder.list())
			{
				val file = File(
					folder,
					item
				)

				file
					.delete()
			}
		}
	}

	// mkdirs also creates missing parents, so no step depends on an earlier one, and its results
	// are ignored. The dot-database and database-root getters return the same path.
	fun createFolders()
	{
		File(
			getBaseFolder()
		)
			.run {
				if (!exists())
				{
					mkdirs()
				}
			}

		File(
			getDotDatabaseFolder()
		)
			.run {
				if (!exists())
				{
					mkdirs()
				}
			}

		File(
			getMoviesFolder()
		)
			.run {
				if (!exists())
				{
					mkdirs()
				}
			}

		File(
			getDatabaseRootFolder()
		)
			.run {
				if (!exists())
				{
					mkdirs()
				}
			}

		File(
			getDatabaseFolder()
		)
			.run {
				if (!exists())
				{
					mkdirs()
				}
			}

		File(
			getCoversFolder()
		)
			.run {
				if (!exists())
				{
					mkdirs()
				}
			}

		File(
			getCameraFolder()
		)
			.run {
				if (!exists())
				{
					mkdirs()
				}
			}

		File(
			getBackdropsFolder()
		)
			.run {
				if (!exists())
				{
					mkdirs()
				}
			}

		File(
			getTempFolder()
		)
			.run {
				if (!exists())
				{
					mkdirs()
				}
			}

		File(
			getAvatarFolder()
		)
			.run {
				if (!exists())
				{
					mkdirs()
				}
			}

		File(
			getListCoversFolder()
		)
			.run {
				if (!exists())
				{
					mkdirs()
				}
			}
	}

	// Tries every size and side combination for the item. Returns null on success or for an empty
	// id, and the exception message if a delete throws.
	fun deleteAllCovers(itemId: String?): String?
	{
		if (TextUtils.isEmpty(itemId))
		{
			return null
		}

		return try
		{
			for (coverSize in CoverImage.CoverSize.values())
			{
				for (coverSide in CoverImage.CoverSide.values())
				{
					val coverPath = getCoverPath(
						itemId,
						coverSize,
						coverSide
					)

					val file = File(coverPath)

					if (file.exists())
					{
						file
							.delete()
					}
				}
			}

			null
		}
		catch (ex: Exception)
		{
			ex
				.message
		}
	}

	// Resolution order is the saved AppDataFolderPath, then selectedFolder's path, then the first
	// entry of folders with a non-empty path. A fallback is committed back to preferences so that
	// later calls reuse it.
	fun getBaseFolder(): String
	{
		var path = AppSettings
			.getPreferences()
			?.getString(
				SettingKey.AppDataFolderPath.name,
				selectedFolder?.path
					?: ""
			)
			?: ""

		// Reached when preferences are unavailable or hold an empty string.
		if (TextUtils.isEmpty(path))
		{
			if (TextUtils.isEmpty(selectedFolder?.path))
			{
				val folder = folders
					.firstOrNull {
						!TextUtils.isEmpty(it.path)
					}

				if (folder != null)
				{
					selectedFolder = folder

					path = folder
						.path

					AppSettings
						.getPreferences()
						?.edit()
						?.putString(
							SettingKey.AppDataFolderPath.name,
							path
						)
						?.commit()
				}
			}
			else
			{
				path = selectedFolder!!
					.path

				AppSettings
					.getPreferences()
					?.edit()
					?.putString(
						SettingKey.AppDataFolderPath.name,
						path
					)
					?.commit()
			}
		}

		// File.pathSeparator is the path-list separator, ':' on Android, so a stored ':/storage/x'
		// becomes '/storage/x'.
		if (path
			.startsWith(
				File.pathSeparator
			)
		)
		{
			path = path
				.substring(1)
		}

		return path
	}

	fun getBackdropPath(itemId: String): String
	{
		return "${getBackdropsFolder()}${File.separator}$itemId.jpg"
	}

	// The JvmName stops this getter from clashing with getBackdropsFolder(), which would have the
	// same JVM signature.
	@get:JvmName("backdropsFolderPath")
	val backdropsFolder: String
		get() = getBackdropsFolder()

	fun getBackdropsFolder(): String
	{
		return "${getBaseFolder()}${File.separator}.Database${File.separator}Backdrops"
	}

	fun getCameraFolder(): String
	{
		return "${getBaseFolder()}${File.separator}.Database${File.separator}Camera"
	}

	// Builds covers/<itemId>_<size name>_<side name>.jpg; a null or empty itemId yields an empty
	// string instead of a path.
	fun getCoverPath(
		itemId: String?,
		coverSize: CoverImage.CoverSize,
		coverSide: CoverImage.CoverSide
	): String
	{
		if (TextUtils.isEmpty(itemId))
		{
			return ""
		}

		return "${getCoversFolder()}${File.separator}${itemId}_${coverSize.name}_${coverSide.name}.jpg"
	}

	fun getCoversFolder(): String
	{
		return "${getBaseFolder()}${File.separator}.Database${File.separator}Covers"
	}

	fun getDatabaseRootFolder(): String
	{
		return "${getBaseFolder()}${File.separator}.Database"
	}

	fun getDatabaseFolder(): String
	{
		return "${getBaseFolder()}${File.separator}.Database${File.separator}Database"
	}

	fun getMoviesFolder(): String
	{
		return "${getBaseFolder()}${File.separator}Movies"
	}

	// Same path as getBackdropPath, but returns null when the file is absent.
	fun findBackdropPath(itemId: String): String?
	{
		val path = "${getBackdropsFolder()}${File.separator}$itemId.jpg"

		return if (!File(path)
				.exists()
		) null else path
	}

	fun getDotDatabaseFolder(): String
	{
		return "${getBaseFolder()}${File.separator}.Database"
	}

	fun getListCoversFolder(): String
	{
		return "${getBaseFolder()}${File.separator}.Database${File.separator}ListCovers"
	}

	fun getListCoverPath(listId: String): String
	{
		return "${getListCoversFolder()}${File.separator}$listId.jpg"
	}

	fun getListMetaPath(listId: String): String
	{
		return "${getListCoversFolder()}${File.separator}$listId.meta"
	}

	// Returns the first size in CoverSize.orderedSizes whose file exists for this side, or
	// UNDEFINED if none does.
	fun findCoverType(
		itemId: String,
		coverSide: CoverImage.CoverSide
	): CoverImage.CoverSize
	{
		for (coverSize in CoverImage.CoverSize.orderedSizes)
		{
			val coverPath = getCoverPath(
				itemId,
				coverSize,
				coverSide
			)

			if (File(coverPath)
					.exists()
			)
			{
				return coverSize
			}
		}

		return CoverImage
			.CoverSize
			.UNDEFINED
	}

	// Same search as findCoverType but returns the path; gives null for an empty id or when no
	// file is found.
	fun findCoverPath(
		itemId: String?,
		coverSide: CoverImage.CoverSide
	): String?
	{
		if (TextUtils.isEmpty(itemId))
		{
			return null
		}

		for (coverSize in CoverImage.CoverSize.orderedSizes)
		{
			val coverPath = getCoverPath(
				itemId,
				coverSize,
				coverSide
			)

			if (File(coverPath)
					.exists()
			)
			{
				return coverPath
			}
		}

		return null
	}

	fun getTempFolder(): String
	{
		return "${getBaseFolder()}${File.separator}.Database${File.separator}Temp"
	}
}
