/*
 * Runs a text search over one of three cached collections on a background thread and reports the
 * hits to a weakly held listener. doInBackground makes sure ItemDatabase.collectionSettings
 * exists, then calls the loader for collectionKind. That loader rebuilds its cached list from a
 * database cursor only while its kind is still in savedCollectionKinds, and removes the kind so
 * later searches reuse the cache. SearchEngine.search returns nested maps that are flattened into
 * results, keeping one hit per server id. The AsyncTask callbacks on the UI thread share stopped,
 * errorMessage and results with the background step.
 */
package app.search3

import android.os.AsyncTask
import android.text.TextUtils
import app.database.ItemDatabase
import app.database.ListState
import app.database.ListState.CollectionKind
import app.movies.DiscType
import app.movies.Disc2
import app.movies.ItemField
import app.movies.ItemType
import app.movies.ListVisibility
import app.movies.MediaItem
import app.movies.Movie
import app.movies.MovieCollectionItem
import app.movies.TitleListItem
import app.movies.TvSeries
import app.search.SearchEngine
import java.lang.ref.WeakReference
import settings.AppSettings

/**
 * A null or empty query makes the task stop without searching. The listener is held weakly, so
 * callbacks are skipped once it has been collected.
 */
class SearchTask(private val query: String?, private val listenerRef: WeakReference<SearchListener>, private val collectionKind: CollectionKind) : AsyncTask<Unit, Unit, Unit>() {

  /**
   * onSearchStarted fires before the background work. onSearchComplete fires after it, unless the
   * task was cancelled, because AsyncTask then calls onCancelled instead.
   */
  interface SearchListener {
    fun onSearchComplete(error: String?, results: ArrayList<SearchEngine.SearchHit>, cancelled: Boolean)
    fun onSearchStarted()
  }

  /**
   * Set only when preparing or searching throws; a non-empty value makes doInBackground return
   * before filling results.
   */
  private var errorMessage: String? = null
  /**
   * Filled in hit order with one entry per item id; onCancelled clears it.
   */
  private val results = ArrayList<SearchEngine.SearchHit>()
  /**
   * True when the query was empty or the task was cancelled, and reset in onPreExecute.
   */
  private var stopped = false

  /**
   * Rebuilds collectionSettings.scheduled from the list cursor, but only when LISTS is still
   * pending in savedCollectionKinds. The kind is removed before reading, so the next search skips
   * the database and searches the cached list.
   */
  private fun loadLists() {
    with(ItemDatabase) {
      if (savedCollectionKinds.contains(CollectionKind.LISTS)) {
        savedCollectionKinds.remove(CollectionKind.LISTS)
        // A null cursor leaves the cached list as it was.
        queryListCursor(ListVisibility.ALL, false)?.apply {
          // The cached list is cleared before the rows are read, so an empty result leaves it
          // empty.
          collectionSettings?.scheduled?.clear()
          if (moveToFirst()) {
            // The loop condition checks isClosed before moveToNext, so a cursor closed during the
            // loop ends it.
            do {
              val watchedOriginalTitle = this.getString(this.getColumnIndex("original_title")) ?: ""
              val watchedTitle = this.getString(this.getColumnIndex("title")) ?: ""
              val personalTitle = this.getString(this.getColumnIndex("_title")) ?: ""
              val personalSortTitle = this.getString(this.getColumnIndex("_sort_title")) ?: ""
              // NULL notes and tags become empty strings through isNull. The description is stored
              // as read and may be null.
              val notes = if (this.isNull(this.getColumnIndex("_notes"))) "" else this.getString(this.getColumnIndex("_notes"))
              val tags = if (this.isNull(this.getColumnIndex("_tags"))) "" else this.getString(this.getColumnIndex("_tags"))
              val description = this.getString(this.getColumnIndex("description"))


              val id = this.getString(this.getColumnIndex("id_on_server"))

              // The TitleListItem carries the row's data for the result. Its two tag fields are
              // loaded so they can be joined into one keywords string.
              val genres = TitleListItem(id)
              genres.loadField(ItemField.DUMMY_FIELD_TAGS)
              genres.loadField(ItemField.DUMMY_FIELD_ENGLISH_TAGS)
              // For example, englishTags [a, b] and tags2 [c] give "a,b,c"; if both are empty the
              // string is ",".
              val keywords = TextUtils.join(",", genres.englishTags) + "," + TextUtils.join(",", genres.tags2)

              // children lists the searchable text of the row: each field with its value and an
              // integer. NOTES, keywords and PERSONAL_TAGS all use 5 here.
              val selectedItem = ListState.SelectedItem(id)
              selectedItem.children.add(Triple(ItemField.ORIGINAL_TITLE, watchedOriginalTitle, 0))
              selectedItem.children.add(Triple(ItemField.TITLE, watchedTitle, 1))
              selectedItem.children.add(Triple(ItemField.PERSONAL_TITLE, personalTitle, 2))
              selectedItem.children.add(Triple(ItemField.PERSONAL_SORT_TITLE, personalSortTitle, 4))
              selectedItem.children.add(Triple(ItemField.NOTES, notes, 5))
              selectedItem.children.add(Triple(ItemField.DUMMY_FIELD_TAGS, keywords, 5))
              selectedItem.children.add(Triple(ItemField.PERSONAL_TAGS, tags, 5))
              selectedItem.children.add(Triple(ItemField.DESCRIPTION, description, 6))

              genres.sortTitle = watchedTitle
              genres.crew.personalTitle = personalTitle
              genres.crew.personalSortTitle = personalSortTitle
              genres.crew.notes = notes
              genres.crew.personalTags = tags
              genres.description = description
              genres.likes = this.getInt(this.getColumnIndex(ItemField.LIKES.key))

              val childMovies = genres.childMovies
              // Child movies come from a separate query per row, keyed by the row's item_row_id.
              childMovies.addAll(getListChildMovies(this.getInt(this.getColumnIndex("item_row_id"))))

              genres.creatorId = this.getString(this.getColumnIndex("creator_id"))
              // A null creator id is looked up as an empty string. If no profile is found, sortKey
              // is null.
              val userProfile = loadUserByCreatorId(genres.creatorId ?: "")
              genres.sortKey = userProfile?.username

              selectedItem.item = genres

              collectionSettings?.scheduled?.add(selectedItem)
            } while (!(this.isClosed) && this.moveToNext())
          }
          // Closes the cursor after the rows are read, unless it is already closed.
          if (!(this.isClosed)) {
            this.close()
          }
        }
      }
    }
  }

  /**
   * Follows the same pattern as loadLists for MOVIE_COLLECTIONS and fills
   * collectionSettings.unsorted with MovieCollectionItem entries. There is no keywords,
   * description, likes, child or creator lookup.
   */
  private fun loadMovieCollections() {
    with(ItemDatabase) {
      if (savedCollectionKinds.contains(CollectionKind.MOVIE_COLLECTIONS)) {
        savedCollectionKinds.remove(CollectionKind.MOVIE_COLLECTIONS)
        listCursor(false)?.apply {
          // Cleared before reading, so a cursor with no rows leaves unsorted empty.
          collectionSettings?.unsorted?.clear()
          if (moveToFirst()) {
            do {
              val watchedOriginalTitle = this.getString(this.getColumnIndex("original_title")) ?: ""
              val watchedTitle = this.getString(this.getColumnIndex("title")) ?: ""
              val personalTitle = this.getString(this.getColumnIndex("_title")) ?: ""
              val personalSortTitle = this.getString(this.getColumnIndex("_sort_title")) ?: ""
              val notes = if (this.isNull(this.getColumnIndex("_notes"))) "" else this.getString(this.getColumnIndex("_notes"))
              val tags = if (this.isNull(this.getColumnIndex("_tags"))) "" else this.getString(this.getColumnIndex("_tags"))

              val id = this.getString(this.getColumnIndex("id_on_server"))

              val selectedItem = ListState.SelectedItem(id)
              selectedItem.children.add(Triple(ItemField.ORIGINAL_TITLE, watchedOriginalTitle, 0))
              selectedItem.children.add(Triple(ItemField.TITLE, watchedTitle, 1))
              selectedItem.children.add(Triple(ItemField.PERSONAL_TITLE, personalTitle, 2))
              selectedItem.children.add(Triple(ItemField.PERSONAL_SORT_TITLE, personalSortTitle, 4))
              selectedItem.children.add(Triple(ItemField.NOTES, notes, 5))
              selectedItem.children.add(Triple(ItemField.PERSONAL_TAGS, tags, 5))

              val item = MovieCollectionItem(id).apply {
                this.originalTitle3 = watchedOriginalTitle
                this.sortTitle = watchedTitle
                this.crew.personalTitle = personalTitle
                this.crew.personalSortTitle = personalSortTitle
                this.crew.notes = notes
                this.crew.personalTags = tags
              }

              selectedItem.item = item

              collectionSettings?.unsorted?.add(selectedItem)
            } while (!this.isClosed && this.moveToNext())
          }
          if (!(this.isClosed)) {
            this.close()
          }
        }
      }
    }
  }

  /**
   * Fills collectionSettings.collections from queryItemsCursor, passing !AppSettings.isChildMode,
   * and builds a Movie, Disc2 or TvSeries for each row. Unlike the other loaders, it puts
   * REGULAR_COLLECTION back if reading throws and closes the cursor in finally.
   */
  private fun loadRegularCollection() {
    with(ItemDatabase) {
      if (savedCollectionKinds.contains(CollectionKind.REGULAR_COLLECTION)) {
        savedCollectionKinds.remove(CollectionKind.REGULAR_COLLECTION)
        // The cursor@ label lets the apply blocks for each item reach the cursor, because inside
        // them this is the item.
        queryItemsCursor(!AppSettings.isChildMode)?.apply cursor@{
          try {
          collectionSettings?.collections?.clear()
          if (moveToFirst()) {
            do {
              val watchedOriginalTitle = this.getString(getColumnIndex("original_title")) ?: ""
              val watchedTitle = this.getString(getColumnIndex("title")) ?: ""
              val personalTitle = this.getString(getColumnIndex("_title")) ?: ""
              val sortTitle = this.getString(getColumnIndex("sort_title")) ?: ""
              val personalSortTitle = this.getString(getColumnIndex("_sort_title")) ?: ""
              // Here NULL notes and tags fall back to empty through the elvis operator, not
              // through isNull.
              val notes = this.getString(getColumnIndex("_notes")) ?: ""
              val tags = this.getString(getColumnIndex("_tags")) ?: ""
              // getColumnIndex returns -1 when disc_item_type_id is absent, and then
              // DiscType.UNDEFINED.rank is passed to fromId.
              val type = DiscType.fromId(if (this.getColumnIndex("disc_item_type_id") >= 0) this.getInt(getColumnIndex("disc_item_type_id")) else DiscType.UNDEFINED.rank)
              // A type name that is not in ItemType, or is null, throws. The catch below then ends
              // the whole load.
              val itemType = ItemType.valueOf(this.getString(getColumnIndex("collection_item_type")))

              // Stays -1 when the column is absent, which leaves connectedMovieItemId null for
              // discs.
              val connectedMovieIdIndex = getColumnIndex("parent_movie_id")

              val id = this.getString(getColumnIndex("id_on_server"))

              val selectedItem = ListState.SelectedItem(id)
              selectedItem.children.add(Triple(ItemField.ORIGINAL_TITLE, watchedOriginalTitle, 0))
              // All title fields use 0 and notes and tags use 1 here, unlike in the other two
              // loaders.
              selectedItem.children.add(Triple(ItemField.TITLE, watchedTitle, 0))
              selectedItem.children.add(Triple(ItemField.PERSONAL_TITLE, personalTitle, 0))
              selectedItem.children.add(Triple(ItemField.PERSONAL_SORT_TITLE, personalSortTitle, 0))
              selectedItem.children.add(Triple(ItemField.NOTES, notes, 1))
              selectedItem.children.add(Triple(ItemField.PERSONAL_TAGS, tags, 1))

              // Any other ItemType gives null, and the row is left out by the check below.
              val item: MediaItem? = when (itemType) {
                ItemType.MOVIE -> Movie(id).apply {
                  this.originalTitle2 = watchedOriginalTitle
                  this.sortTitle = watchedTitle
                  this.crew.personalTitle = personalTitle
                  // originalTitle takes the sort_title column, while sortTitle takes title.
                  this.originalTitle = sortTitle
                  this.crew.personalSortTitle = personalSortTitle
                  this.crew.notes = notes
                  this.crew.personalTags = tags
                  this.crew.type = if (this@cursor.isNull(this@cursor.getColumnIndex("_type"))) "" else this@cursor.getString(this@cursor.getColumnIndex("_type"))
                }
                ItemType.DISC -> Disc2(id).apply {
                  this.originalTitle4 = watchedOriginalTitle
                  this.sortTitle = watchedTitle
                  this.crew.personalTitle = personalTitle
                  this.originalTitle = sortTitle
                  this.crew.personalSortTitle = personalSortTitle
                  this.crew.notes = notes
                  this.crew.personalTags = tags
                  // Only the stored value 1 makes the disc 3D.
                  this.is3d = this@cursor.getInt(this@cursor.getColumnIndex("is3D")) == 1
                  this.crew.type = if (this@cursor.isNull(this@cursor.getColumnIndex("_type"))) "" else this@cursor.getString(this@cursor.getColumnIndex("_type"))
                  this.discTypes.add(type)
                  this.connectedMovieItemId = if (connectedMovieIdIndex == -1) null else this@cursor.getString(connectedMovieIdIndex)
                }
                // TvSeries takes no value from original_title.
                ItemType.TV_SERIES -> TvSeries(id).apply {
                  this.sortTitle = watchedTitle
                  this.crew.personalTitle = personalTitle
                  this.originalTitle = sortTitle
                  this.crew.personalSortTitle = personalSortTitle
                  this.crew.notes = notes
                  this.crew.personalTags = tags
                  this.crew.type = if (this@cursor.isNull(this@cursor.getColumnIndex("_type"))) "" else this@cursor.getString(this@cursor.getColumnIndex("_type"))
                }
                else -> null
              }

              selectedItem.item = item

              if (selectedItem.item != null) {
                collectionSettings?.collections?.add(selectedItem)
              }
            } while (!this.isClosed && this.moveToNext())
          }
          } catch (e: Exception) {
            // Putting the kind back makes the next search retry the load. The rethrown exception
            // becomes errorMessage in doInBackground.
            savedCollectionKinds.add(CollectionKind.REGULAR_COLLECTION)
            throw e
          } finally {
          if (!(this.isClosed)) {
            this.close()
          }
          }
        }
      }
    }
  }

  /**
   * Settings must exist before a loader runs, because the loaders write into collectionSettings
   * only through safe calls and would add nothing if it were null.
   */
  override fun doInBackground(vararg args: Unit?) {
    // An empty query returns at once, so onSearchComplete gets no error, no results and stopped
    // true.
    if (TextUtils.isEmpty(query)) {
      stopped = true
      return
    }

    // ListState.load runs only when nothing is cached yet. If it fails, the task reports an error
    // and no results.
    if (ItemDatabase.collectionSettings == null) {
      try {
        ListState.load(false, collectionKind)
      } catch (e: Exception) {
        this.errorMessage = "Error while preparing collection for search: " + e.message + "."
        return
      }
    }

    val engine = SearchEngine()
    val searchHits = try {
      // The when covers every CollectionKind, so each kind loads its own list just before that
      // list is searched.
      when (collectionKind) {
        CollectionKind.REGULAR_COLLECTION -> {
          loadRegularCollection()
          // If the settings are null, the search runs on an empty list.
          engine.search(query ?: "", ItemDatabase.collectionSettings?.collections ?: ArrayList())
        }
        CollectionKind.MOVIE_COLLECTIONS -> {
          loadMovieCollections()
          engine.search(query ?: "", ItemDatabase.collectionSettings?.unsorted ?: ArrayList())
        }
        CollectionKind.LISTS -> {
          loadLists()
          engine.search(query ?: "", ItemDatabase.collectionSettings?.scheduled ?: ArrayList())
        }
      }
    } catch (e: Exception) {
      this.errorMessage = "Error while searching collection: " + e.message
      null
    }

    // Protects the !! below, since searchHits is null only when the catch has set a non-empty
    // errorMessage.
    if (!TextUtils.isEmpty(this.errorMessage)) return

    // Flatten the nested sorted maps, keeping only the first hit per item id
    val ids = ArrayList<String>()
    // Maps are walked in their own iteration order, so the first hit for an id wins. For example,
    // hits A, B, A give results A, B.
    searchHits!!.values.forEach { sameScoreItemsMap ->
      sameScoreItemsMap.values.forEach { sameRangesCountValuesMap ->
        sameRangesCountValuesMap.values.forEach { sameFieldSortOrderValuesMap ->
          sameFieldSortOrderValuesMap.values.forEach { hits ->
            hits.forEach { hit ->
              if (!ids.contains(hit.entry.itemIdOnServer)) {
                ids.add(hit.entry.itemIdOnServer)
                results.add(hit)
              }
            }
          }
        }
      }
    }
  }

  /**
   * Runs on the UI thread before doInBackground. It clears stopped and notifies the listener if
   * the listener is still reachable.
   */
  override fun onPreExecute() {
    super.onPreExecute()
    this.stopped = false
    listenerRef.get()?.onSearchStarted()
  }

  /**
   * Passes errorMessage (null on success), the results list itself and stopped to the listener.
   */
  override fun onPostExecute(w: Unit?) {
    super.onPostExecute(w)
    listenerRef.get()?.onSearchComplete(this.errorMessage, this.results, this.stopped)
  }

  /**
   * Runs instead of onPostExecute after cancel. The listener is not told here, and collected hits
   * are dropped.
   */
  override fun onCancelled(w: Unit?) {
    super.onCancelled(w)
    this.stopped = true
    results.clear()
  }
}
