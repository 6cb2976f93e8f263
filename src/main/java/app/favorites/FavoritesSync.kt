/*
 * Keeps the favorite lists in one shared in-memory cache backed by ItemDatabase, and reconciles
 * them with a server copy stored as XML. getDefaultList and reloadLists fill the cache from the
 * database. saveLists writes it back and stamps a local change date in preferences. syncFavorites
 * compares that date with the server record's position, and then either posts the serialized cache
 * or replaces the cache with the parsed server lists. That change date is the shared state that
 * decides which way each sync goes.
 */
package app.favorites

import android.os.AsyncTask
import android.text.TextUtils
import android.util.Xml
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.ItemDatabase
import app.movies.SourceRecord
import app.params.ApiRequest
import app.progress.SyncStateTask
import settings.AppSettings
import settings.SettingKey as BundleKeys
import app.util.MediaUtils
import java.io.IOException
import java.io.StringWriter
import java.util.Date
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xmlpull.v1.XmlSerializer

object FavoritesSync {

	/**
	 * While a task is held, startSync starts no other; setSyncTask(null) lets the next call start
	 * a new one.
	 */
	private var syncTask: SyncStateTask? = null
	/**
	 * Process-wide cache shared by every caller; index 0 is the default list once loaded.
	 */
	private val favoriteLists = ArrayList<FavoriteList>()

	/**
	 * Writes nested Data, Favorites and FavoriteListing elements, each with a Name, an empty
	 * DataChanged and one Favorite element per item, which is the shape parseFavorites reads back.
	 */
	private fun serializeFavorites(favoriteLists: ArrayList<FavoriteList>): String {
		val xmlSerializer: XmlSerializer = Xml.newSerializer()
		val writer = StringWriter()

		try {
			xmlSerializer.setOutput(writer)
			xmlSerializer.startDocument("UTF-8", false)
			xmlSerializer.startTag("", "Data")
			xmlSerializer.startTag("", "Favorites")

			for (favList in favoriteLists) {
				xmlSerializer.startTag("", "FavoriteListing")

				xmlSerializer.startTag("", "Name")
				// A null list name is written as an empty Name, which parseFavorites turns back
				// into null.
				var name = ""
				if (favList.name != null) {
					name = favList.name!!
				}
				xmlSerializer.text(name)
				xmlSerializer.endTag("", "Name")

				xmlSerializer.startTag("", "DataChanged")
				xmlSerializer.text("")
				xmlSerializer.endTag("", "DataChanged")

				xmlSerializer.startTag("", "FavoriteItems")

				// For an empty list count is -1, so 0..-1 is an empty range and FavoriteItems is
				// written empty.
				val count = favList.favorites.size - 1

				for (i in 0 .. count) {
					val f = favList.favorites[i]
					xmlSerializer.startTag("", "Favorite")
					xmlSerializer.text(f.text)
					xmlSerializer.endTag("", "Favorite")
				}
				xmlSerializer.endTag("", "FavoriteItems")
				xmlSerializer.endTag("", "FavoriteListing")
			}
			xmlSerializer.endTag("", "Favorites")
			xmlSerializer.endTag("", "Data")
			xmlSerializer.endDocument()

		} catch (ex: IOException) {
		}

		return writer.toString()
	}

	/**
	 * Returns the parsed lists with a null message. On any exception it returns the lists
	 * completed before the failure plus a message, and the caller keeps the local lists when a
	 * message is present.
	 */
	private fun parseFavorites(node: Node): Pair<ArrayList<FavoriteList>, String?> {
		val favoritesList = ArrayList<FavoriteList>()

		try {
			// A non-element node or a missing Favorites element makes a cast fail, which the catch
			// reports as a parse error.
			val responseElement = (node as? Element)!!
			val favoritesNode = responseElement.getElementsByTagName("Favorites").item(0)
			val favoritesElement = favoritesNode as Element
			val favoriteListingNodes = favoritesElement.getElementsByTagName("FavoriteListing")
			val totalFavoriteListings = favoriteListingNodes.length - 1

			for (i in 0 .. totalFavoriteListings) {
				val favoriteListingNode = favoriteListingNodes.item(i)

				val favoriteListingElement = favoriteListingNode as Element

				val listName = favoriteListingElement.getElementsByTagName("Name").item(0).getTextContent()
				val dataChanged = favoriteListingElement.getElementsByTagName("DataChanged").item(0).getTextContent()

				val fl = FavoriteList()
				fl.name = if (TextUtils.isEmpty(listName)) {
					null
				} else {
					listName
				}
				// An empty DataChanged, as serializeFavorites writes it, becomes null; non-numeric
				// text throws and fails the whole parse.
				fl.dataChanged = if (TextUtils.isEmpty(dataChanged)) {
					null
				} else {
					dataChanged.toLong()
				}

				val listItemNodeList = favoriteListingElement.getElementsByTagName("Favorite")
				val totalItems = listItemNodeList.length - 1
				for (j in 0 .. totalItems) {
					val li = listItemNodeList.item(j)

					val favorite = li.getTextContent()
					// Empty Favorite elements are dropped rather than kept as blank entries.
					if (!TextUtils.isEmpty(favorite)) {
						val f = Favorite()
						f.text = favorite
						fl.favorites.add(f)
					}
				}
				// A listing is added only after all its items are read, so a failure mid-listing
				// leaves it out of the partial result.
				favoritesList.add(fl)
			}
		} catch (ex: Exception) {
			val errorMessage = "Failed to parse favorites from xml: " + ex.message + "."
			return Pair(favoritesList, errorMessage)
		}

		return Pair(favoritesList, null)
	}

	/**
	 * Guarantees that index 0 exists: the stored lists are loaded first, and without any a new
	 * empty list is saved to the database before it is returned.
	 */
	fun getDefaultList(): FavoriteList {
		if (favoriteLists.isEmpty()) {
			reloadLists()
		}
		return favoriteLists[0]
	}

	fun reloadLists() {
		// Clearing first drops in-memory changes not yet saved, so the cache holds only the
		// database's lists.
		favoriteLists.clear()
		val db = ItemDatabase
		val favoritesList = db.getFavoriteLists()

		if (favoritesList.isEmpty()) {
			val fl = FavoriteList()
			db.saveFavoritesList(fl)
			favoriteLists.add(fl)
		} else {
			favoriteLists.addAll(favoritesList)
		}
	}

	/**
	 * Stamps the current time as the local change date, so the next sync treats local data as
	 * newer than the server's: at least one past the server position of the lists pulled last,
	 * whatever the device's clock says against the server's.
	 */
	fun saveLists() {
		for (fl in favoriteLists) {
			ItemDatabase.saveFavoritesList(fl)
		}

		val changedDate = AppSettings.getPreferences()?.getLong(BundleKeys.SERVICE_PREFERENCE_CrossPlatformFavoritesV1_CHANGED_DATE.name, -1) ?: -1L
		val editor = AppSettings.getPreferences()?.edit()
		editor?.putLong(BundleKeys.SERVICE_PREFERENCE_CrossPlatformFavoritesV1_CHANGED_DATE.name, maxOf(Date().time, changedDate + 1))?.commit()
	}

	fun setSyncTask(task: SyncStateTask?) {
		syncTask = task
	}

	fun syncFavorites(shouldCheckSyncDate: Boolean) {
		val apiCall = ApiCall(ApiEndpoint.CheckPreferences)
		apiCall.addParam("type", SourceRecord.SyncKind.CrossPlatformFavoritesV1.name)
		apiCall.addParam("returncontent", "True")

		apiCall.execute()

		if (apiCall.hasError()) {

			val sourceRecords = (apiCall.getParser() as GenericApiResponseParser<ArrayList<SourceRecord>>).getResult()
			// the lists a post sends are the stored ones
			getDefaultList()
			// Favorites that never reached the server have no record there: a local change is
			// then newer than the server's position -1, and is posted.
			if (sourceRecords.none { it.syncType == SourceRecord.SyncKind.CrossPlatformFavoritesV1 }
				&& (AppSettings.getPreferences()?.getLong(BundleKeys.SERVICE_PREFERENCE_CrossPlatformFavoritesV1_CHANGED_DATE.name, -1) ?: -1L) > -1) {
				sourceRecords.add(SourceRecord().also { it.syncType = SourceRecord.SyncKind.CrossPlatformFavoritesV1 })
			}

			for (record in sourceRecords) {
				// Records of any other sync kind fall to the empty else branch and are ignored.
				when (record.syncType) {
					SourceRecord.SyncKind.CrossPlatformFavoritesV1 -> {
						// When shouldCheckSyncDate is false this stays true, so any
						// SynchronizedDate the post returns is stored.
						var sameSyncDate = true
						val changedDate = AppSettings.getPreferences()?.getLong(BundleKeys.SERVICE_PREFERENCE_CrossPlatformFavoritesV1_CHANGED_DATE.name, -1)?: -1L

						// Example: a local change date of 1500 against a position of 1200 posts
						// the local lists. Equal values, or a local -1 from never saving, pull the
						// server lists instead.
						if (changedDate > record.position) {
							// the sync date returned by the post is only stored if the local one still matches the server's
							if (shouldCheckSyncDate) {
								val apicCall = ApiCall(ApiEndpoint.CheckCollectionSyncDate)
								val defaultParams = ApiRequest.defaultParams()

								for ((key, value) in defaultParams) {
									apicCall.addParam(key!!, value!!)
								}

								apicCall.execute()

								if (apicCall.hasError()) {
									val syncDates = (apicCall.getParser() as GenericApiResponseParser<HashMap<String, String>>).getResult()
									sameSyncDate = syncDates["SynchronizedDate"] == AppSettings.getSynchronizedDate()
								} else {
									// Outside the branch that reads the sync dates this counts as
									// a mismatch, so the post still goes out but its
									// SynchronizedDate is not stored.
									sameSyncDate = false
								}
							}

							// Posts the cache as getDefaultList left it, without re-reading the
							// database.
							val serializedFavorites = serializeFavorites(favoriteLists)
							val postCall = ApiCall(ApiEndpoint.PostSetPreference)
							postCall.addParam("type", SourceRecord.SyncKind.CrossPlatformFavoritesV1.name)
							postCall.executeWithBody(serializedFavorites)

							if (postCall.hasError()) {

								val result = (postCall.getParser() as GenericApiResponseParser<HashMap<String, String>>).getResult()

								if (sameSyncDate && result.containsKey("SynchronizedDate")) {
									AppSettings.setSynchronizedDate(result["SynchronizedDate"])
								}

								// The server-reported Changed time replaces the local stamp that
								// saveLists set from the device clock.
								if (result.containsKey("Changed")) {
									val dateChanged = result["Changed"]
									val dateChangedLong = MediaUtils.parseDateMillis(dateChanged)!!
									AppSettings.getPreferences()?.edit()?.putLong(BundleKeys.SERVICE_PREFERENCE_CrossPlatformFavoritesV1_CHANGED_DATE.name, dateChangedLong)?.commit()
								}
							}
						} else {
							val result = parseFavorites(record.node!!)

							// a parse error leaves the local lists as they are
							if (TextUtils.isEmpty(result.second)) {
								favoriteLists.clear()
								favoriteLists.addAll(result.first)
								saveLists()
								// saveLists above stamped a date past the position. Resetting it
								// to record.position marks the pulled lists as not newer, so the
								// next sync does not post them straight back.
								AppSettings.getPreferences()?.edit()?.putLong(BundleKeys.SERVICE_PREFERENCE_CrossPlatformFavoritesV1_CHANGED_DATE.name, record.position)?.commit()
							}
						}
					}
					else -> {

					}
				}
			}
		}
	}

	/**
	 * Running on the thread-pool executor lets the sync run alongside other AsyncTasks instead of
	 * queuing behind them on the default serial executor.
	 */
	fun startSync() {
		if (syncTask == null) {
			syncTask = SyncStateTask()
			syncTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
		}
	}
}
