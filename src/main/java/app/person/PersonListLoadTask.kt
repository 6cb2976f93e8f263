/*
 * Loads the people that match a query on a worker thread, sorts them by the display settings,
 * marks where list sections begin, and hands the list to a fragment that is held only weakly.
 * onPreExecute swaps the fragment's list for a loading view. doInBackground runs buildPersonList:
 * it queries ItemDatabase.searchPersons, wraps each result in a SectionItem, sorts the items with
 * one of eight comparators chosen from SortOrder and NameOrder, and sets header flags for name
 * sorts. onPostExecute then calls deliverResult on the UI thread. The shared items list is written
 * only on the worker thread and is read only after the work has finished.
 */
package app.person

import android.os.AsyncTask
import android.text.TextUtils
import android.view.View
import app.database.ItemDatabase
import app.movies.SearchFilter
import app.movies.SearchFilter.MediaKind
import person.list.PersonListAdapter.SectionItem
import person.list.PersonListFragment
import person.list.PersonListFragment.SortOrder
import settings.AppSettings
import settings.NameOrder
import settings.SettingKey
import settings.SettingsDefaults
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * query may be null and is passed unchanged to ItemDatabase.searchPersons.
 */
class PersonListLoadTask(
        personListFragmentWeakRef: WeakReference<PersonListFragment>, query: String?) : AsyncTask<Unit, Unit, Unit>() {
    /**
     * Each use calls get() again and uses safe calls, so every fragment access does nothing once
     * the fragment has been collected.
     */
    private val fragmentRef: WeakReference<PersonListFragment>
    /**
     * Filled and sorted in buildPersonList, then handed as it is to showPersons.
     */
    private val items: ArrayList<SectionItem>
    private val query: String?
    private val selectedSection: String? = null
    /**
     * Items whose lastNameIsAlpha is false sort before items where it is true. Inside each group,
     * last names compare ignoring case. Example: an alpha "smith" against a non-alpha item returns
     * 1, so the non-alpha item comes first. lastName must not be null for any item.
     */
    private fun compareNameAscLastFirst(item1: SectionItem, item2: SectionItem): Int {
        return if (item1.person!!.lastNameIsAlpha && item2.person!!.lastNameIsAlpha) {
            item1.person!!.lastName!!.compareTo(
                    item2.person!!.lastName!!, ignoreCase = true)
        } else if (item1.person!!.lastNameIsAlpha && !item2.person!!.lastNameIsAlpha) {
            1
        } else if (!item1.person!!.lastNameIsAlpha && item2.person!!.lastNameIsAlpha) {
            -1
        } else item1.person!!.lastName!!.compareTo(
                item2.person!!.lastName!!, ignoreCase = true)
    }

    /**
     * Sort key is firstName, or lastName when firstName is null or empty. Grouping still follows
     * firstNameIsAlpha, even when the key came from lastName. A null key throws at the !! below.
     */
    private fun compareNameAscFirstLast(item1: SectionItem, item2: SectionItem): Int {
        val s1: String = (if (TextUtils.isEmpty(item1.person!!.firstName)) item1.person!!.lastName else item1.person!!.firstName)!!
        val s2: String = (if (TextUtils.isEmpty(item2.person!!.firstName)) item2.person!!.lastName else item2.person!!.firstName)!!
        return if (item1.person!!.firstNameIsAlpha && item2.person!!.firstNameIsAlpha) {
            s1.compareTo(s2, ignoreCase = true)
        } else if (item1.person!!.firstNameIsAlpha && !item2.person!!.firstNameIsAlpha) {
            1
        } else if (!item1.person!!.firstNameIsAlpha && item2.person!!.firstNameIsAlpha) {
            -1
        } else s1.compareTo(s2, ignoreCase = true)
    }

    /**
     * Reverses both the grouping and the name order of compareNameAscLastFirst. Alpha items come
     * first and non-alpha items last, and "Young" sorts before "Adams" within each group.
     */
    private fun compareNameDescLastFirst(item1: SectionItem, item2: SectionItem): Int {
        return if (item1.person!!.lastNameIsAlpha && item2.person!!.lastNameIsAlpha) {
            item1.person!!.lastName!!.compareTo(
                    item2.person!!.lastName!!, ignoreCase = true) * -1
        } else if (item1.person!!.lastNameIsAlpha && !item2.person!!.lastNameIsAlpha) {
            -1
        } else if (!item1.person!!.lastNameIsAlpha && item2.person!!.lastNameIsAlpha) {
            1
        } else item1.person!!.lastName!!.compareTo(
                item2.person!!.lastName!!, ignoreCase = true) * -1
    }

    /**
     * Reverses compareNameAscFirstLast, with the same firstName-or-lastName key and
     * firstNameIsAlpha grouping.
     */
    private fun compareNameDescFirstLast(item1: SectionItem, item2: SectionItem): Int {
        val s1: String = (if (TextUtils.isEmpty(item1.person!!.firstName)) item1.person!!.lastName else item1.person!!.firstName)!!
        val s2: String = (if (TextUtils.isEmpty(item2.person!!.firstName)) item2.person!!.lastName else item2.person!!.firstName)!!
        return if (item1.person!!.firstNameIsAlpha && item2.person!!.firstNameIsAlpha) {
            s1.compareTo(s2, ignoreCase = true) * -1
        } else if (item1.person!!.firstNameIsAlpha && !item2.person!!.firstNameIsAlpha) {
            -1
        } else if (!item1.person!!.firstNameIsAlpha && item2.person!!.firstNameIsAlpha) {
            1
        } else s1.compareTo(s2, ignoreCase = true) * -1
    }

    /**
     * Primary key is limit, ascending. Only ties fall back to the grouping and last-name rule of
     * compareNameAscLastFirst. Example: limits 3 and 7 give 3 - 7 = -4, so the item with limit 3
     * comes first.
     */
    private fun compareFeaturedInAscLastFirst(item1: SectionItem, item2: SectionItem): Int {
        return if (item1.person!!.limit == item2.person!!.limit) {
            if (item1.person!!.lastNameIsAlpha && item2.person!!.lastNameIsAlpha) {
                item1.person!!.lastName!!.compareTo(
                        item2.person!!.lastName!!, ignoreCase = true)
            } else if (item1.person!!.lastNameIsAlpha && !item2.person!!.lastNameIsAlpha) {
                1
            } else if (!item1.person!!.lastNameIsAlpha && item2.person!!.lastNameIsAlpha) {
                -1
            } else item1.person!!.lastName!!.compareTo(
                    item2.person!!.lastName!!, ignoreCase = true)
        } else {
            item1.person!!.limit - item2.person!!.limit
        }
    }

    /**
     * Orders by limit ascending, and ties follow the first-name rule of compareNameAscFirstLast.
     */
    private fun compareFeaturedInAscFirstLast(item1: SectionItem, item2: SectionItem): Int {
        return if (item1.person!!.limit == item2.person!!.limit) {
            val s1: String = (if (TextUtils.isEmpty(item1.person!!.firstName)) item1.person!!.lastName else item1.person!!.firstName)!!
            val s2: String = (if (TextUtils.isEmpty(item2.person!!.firstName)) item2.person!!.lastName else item2.person!!.firstName)!!
            if (item1.person!!.firstNameIsAlpha && item2.person!!.firstNameIsAlpha) {
                s1.compareTo(s2, ignoreCase = true)
            } else if (item1.person!!.firstNameIsAlpha && !item2.person!!.firstNameIsAlpha) {
                1
            } else if (!item1.person!!.firstNameIsAlpha && item2.person!!.firstNameIsAlpha) {
                -1
            } else s1.compareTo(s2, ignoreCase = true)
        } else {
            item1.person!!.limit - item2.person!!.limit
        }
    }

    /**
     * Orders by limit descending because the operands are swapped. Ties use the reversed last-name
     * order. Example: item1.limit 3 and item2.limit 7 give 7 - 3 = 4, so the item with limit 7
     * comes first.
     */
    private fun compareFeaturedInDescLastFirst(item1: SectionItem, item2: SectionItem): Int {
        return if (item1.person!!.limit == item2.person!!.limit) {
            if (item1.person!!.lastNameIsAlpha && item2.person!!.lastNameIsAlpha) {
                item1.person!!.lastName!!.compareTo(
                        item2.person!!.lastName!!, ignoreCase = true) * -1
            } else if (item1.person!!.lastNameIsAlpha && !item2.person!!.lastNameIsAlpha) {
                -1
            } else if (!item1.person!!.lastNameIsAlpha && item2.person!!.lastNameIsAlpha) {
                1
            } else item1.person!!.lastName!!.compareTo(
                    item2.person!!.lastName!!, ignoreCase = true) * -1
        } else {
            item2.person!!.limit - item1.person!!.limit
        }
    }

    /**
     * Orders by limit descending, and ties use the reversed firstName-or-lastName order of
     * compareNameDescFirstLast.
     */
    private fun compareFeaturedInDescFirstLast(item1: SectionItem, item2: SectionItem): Int {
        return if (item1.person!!.limit == item2.person!!.limit) {
            val s1: String = (if (TextUtils.isEmpty(item1.person!!.firstName)) item1.person!!.lastName else item1.person!!.firstName)!!
            val s2: String = (if (TextUtils.isEmpty(item2.person!!.firstName)) item2.person!!.lastName else item2.person!!.firstName)!!
            if (item1.person!!.firstNameIsAlpha && item2.person!!.firstNameIsAlpha) {
                s1.compareTo(s2, ignoreCase = true) * -1
            } else if (item1.person!!.firstNameIsAlpha && !item2.person!!.firstNameIsAlpha) {
                -1
            } else if (!item1.person!!.firstNameIsAlpha && item2.person!!.firstNameIsAlpha) {
                1
            } else s1.compareTo(s2, ignoreCase = true) * -1
        } else {
            item2.person!!.limit - item1.person!!.limit
        }
    }

    /**
     * Runs on the AsyncTask worker thread. The result is only Unit, because the output lives in
     * items.
     */
    override fun doInBackground(vararg params: Unit): Unit? {
        buildPersonList(*params)
        return Unit
    }

    protected fun buildPersonList(vararg params: Unit) {
        // Each setting is stored as an enum ordinal and read back by indexing values(). When
        // preferences is null or the key is missing, the ordinal of the matching SettingsDefaults
        // value is used. A stored ordinal outside the enum's range throws.
        val creditedAsValues: Array<SearchFilter.PersonRole> = SearchFilter.PersonRole.values()
        val creditedAs: SearchFilter.PersonRole = creditedAsValues[AppSettings.preferences?.getInt(SettingKey.PERSON_LIST_FILTER_CREDITED_AS.name, SettingsDefaults.firstSortOrder.ordinal)
                ?: SettingsDefaults.firstSortOrder.ordinal]
        val creditedInValues: Array<MediaKind> = MediaKind.values()
        val creditedIn: MediaKind = creditedInValues[AppSettings.preferences?.getInt(SettingKey.PERSON_LIST_FILTER_CREDITED_IN.name, SettingsDefaults.secondSortOrder.ordinal)
                ?: SettingsDefaults.secondSortOrder.ordinal]
        val displayTypeValues: Array<SortOrder> = SortOrder.values()
        val displayType: SortOrder = displayTypeValues[AppSettings.preferences?.getInt(SettingKey.PERSON_LIST_DISPLAY_TYPE.name, SettingsDefaults.sortOrder.ordinal)
                ?: SettingsDefaults.sortOrder.ordinal]
        // Both descending display types ask the database for DESCENDING order, and all other
        // display types ask for ASCENDING. The comparators below then sort the list again in
        // memory.
        val res: Pair<ArrayList<SearchFilter>, String> = ItemDatabase.searchPersons(query, creditedAs, creditedIn,
                if (displayType == SortOrder.NAME_DESCENDING || displayType == SortOrder.FEATURED_IN_DESCENDING) app.movies.SortOrder.DESCENDING else app.movies.SortOrder.ASCENDING)
        // Items are built only when the returned string is empty. Otherwise items stays empty and
        // the fragment receives an empty list.
        if (TextUtils.isEmpty(res.second)) {
            for (filter in res.first) {
                // Every item starts hidden with an empty title. The header pass below turns on
                // visible only for items that start a group.
                items.add(SectionItem(false, "", filter))
            }
            // With a null or unlisted nameOrder, every branch below does nothing. The database
            // order is kept, and no headers are set.
            val nameOrder: NameOrder? = AppSettings.nameOrder
            // Any display type not listed here keeps the order returned by the database.
            when (displayType) {
                SortOrder.NAME_ASCENDING -> when (nameOrder) {
                    NameOrder.LAST_FIRST -> items.sortWith { item1: SectionItem, item2: SectionItem ->
                        compareNameAscLastFirst(item1, item2)
                    }
                    NameOrder.FIRST_LAST -> items.sortWith { item1: SectionItem, item2: SectionItem ->
                        compareNameAscFirstLast(item1, item2)
                    }
                    else -> {}
                }
                SortOrder.NAME_DESCENDING -> when (nameOrder) {
                    NameOrder.LAST_FIRST -> items.sortWith { item1: SectionItem, item2: SectionItem ->
                        compareNameDescLastFirst(item1, item2)
                    }
                    NameOrder.FIRST_LAST -> items.sortWith { item1: SectionItem, item2: SectionItem ->
                        compareNameDescFirstLast(item1, item2)
                    }
                    else -> {}
                }
                SortOrder.FEATURED_IN_ASCENDING -> when (nameOrder) {
                    NameOrder.LAST_FIRST -> items.sortWith { item1: SectionItem, item2: SectionItem ->
                        compareFeaturedInAscLastFirst(item1, item2)
                    }
                    NameOrder.FIRST_LAST -> items.sortWith { item1: SectionItem, item2: SectionItem ->
                        compareFeaturedInAscFirstLast(item1, item2)
                    }
                    else -> {}
                }
                SortOrder.FEATURED_IN_DESCENDING -> when (nameOrder) {
                    NameOrder.LAST_FIRST -> items.sortWith { item1: SectionItem, item2: SectionItem ->
                        compareFeaturedInDescLastFirst(item1, item2)
                    }
                    NameOrder.FIRST_LAST -> items.sortWith { item1: SectionItem, item2: SectionItem ->
                        compareFeaturedInDescFirstLast(item1, item2)
                    }
                    else -> {}
                }
                else -> {}
            }
            // Name-sorted lists get a section header wherever the initial letter (or "#" group) changes
            if (displayType == SortOrder.NAME_ASCENDING || displayType == SortOrder.NAME_DESCENDING) {
                // Headers are added only for the name sorts, so featured-in lists have no visible
                // section headers.
                when (nameOrder) {
                    NameOrder.LAST_FIRST -> {
                        run {
                            var i: Int = 0
                            val len: Int = items.size
                            // A header goes on index 0, on each change of lastNameIsAlpha between
                            // neighbours, and on each change of the last name's first letter,
                            // compared ignoring case. Non-alpha neighbours never compare letters,
                            // so each run of them shares one "#" header. Example: sorted "1x",
                            // "adams", "Avery", "baker" gives headers "#" at 0, "A" at 1 and "B"
                            // at 3. An empty lastName on an alpha item throws in first().
                            while (i < len) {
                                if (i == 0) {
                                    items[i].visible = true
                                    // The first item always opens a section: its uppercased
                                    // initial, or "#" when the last name is not alpha.
                                    items[i].sectionTitle = if (items[i].person!!.lastNameIsAlpha) items.get(i).person!!.lastName!!.first().toString().uppercase(Locale.getDefault()) else "#"
                                } else if (items[i].person!!.lastNameIsAlpha && !items.get(i - 1).person!!.lastNameIsAlpha) {
                                    items[i].visible = true
                                    items[i].sectionTitle = items.get(i).person!!.lastName!!.first().toString().uppercase(Locale.getDefault())
                                } else if (!items[i].person!!.lastNameIsAlpha && items.get(i - 1).person!!.lastNameIsAlpha) {
                                    items[i].visible = true
                                    items[i].sectionTitle = "#"
                                } else if (items[i].person!!.lastNameIsAlpha && items.get(i - 1).person!!.lastNameIsAlpha && !items.get(i).person!!.lastName!!.first().toString().equals(
                                                items.get(i - 1).person!!.lastName!!.first().toString(), ignoreCase = true)) {
                                    items[i].visible = true
                                    items[i].sectionTitle = items.get(i).person!!.lastName!!.first().toString().uppercase(Locale.getDefault())
                                }
                                i++
                            }
                        }
                    }
                    NameOrder.FIRST_LAST -> {
                        var i = 0
                        val len = items.size
                        while (i < len) {
                            // Uses the same firstName-or-lastName fallback as the FIRST_LAST
                            // comparators, so headers follow the sort key.
                            val s1 = (if (TextUtils.isEmpty(items[i].person!!.firstName)) items.get(i).person!!.lastName else items.get(i).person!!.firstName)!!
                            if (i == 0) {
                                items[i].visible = true
                                // The first item always opens a section. Its title is "#" when
                                // firstNameIsAlpha is false, even if s1 starts with a letter.
                                items[i].sectionTitle = if (items[i].person!!.firstNameIsAlpha) s1.first().toString().uppercase(Locale.getDefault()) else "#"
                            } else {
                                // s2 is the previous item's key, used only for the first-letter
                                // comparison below.
                                val s2 = (if (TextUtils.isEmpty(items[i - 1].person!!.firstName)) items.get(i - 1).person!!.lastName else items.get(i - 1).person!!.firstName)!!
                                if (items[i].person!!.firstNameIsAlpha && !items.get(i - 1).person!!.firstNameIsAlpha) {
                                    items[i].visible = true
                                    items[i].sectionTitle = s1.first().toString().uppercase(Locale.getDefault())
                                } else if (!items[i].person!!.firstNameIsAlpha && items.get(i - 1).person!!.firstNameIsAlpha) {
                                    items[i].visible = true
                                    items[i].sectionTitle = "#"
                                } else if (items[i].person!!.firstNameIsAlpha && items.get(i - 1).person!!.firstNameIsAlpha && !s1.first().toString().equals(s2.first().toString(), ignoreCase = true)) {
                                    items[i].visible = true
                                    items[i].sectionTitle = s1.first().toString().uppercase(Locale.getDefault())
                                }
                            }
                            i++
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Runs on the UI thread after doInBackground has finished, so items is complete here.
     */
    override fun onPostExecute(result: Unit?) {
        deliverResult(result)
    }

    /**
     * Runs on the UI thread before the background work starts. It hides the list and the empty
     * placeholder, then shows the loading placeholder.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        fragmentRef.get()?.getRecyclerView()?.visibility = View.GONE
        fragmentRef.get()?.getEmptyPlaceholder()?.visibility = View.GONE
        fragmentRef.get()?.getLoadingPlaceholder()?.visibility = View.VISIBLE
    }

    /**
     * Clears the fragment's task reference before the availability check, so the reference is
     * dropped even when nothing is shown.
     */
    protected fun deliverResult(w: Unit?) {
        super.onPostExecute(w)
        fragmentRef.get()?.setPersonsTask(null)
        // The check is against true, so a fragment that has been collected passes through to the
        // next line. There get() returns null and the safe call does nothing.
        if (fragmentRef.get()?.isUnavailable == true) return
        fragmentRef.get()?.showPersons(items, selectedSection)
    }

    /**
     * Starts with an empty items list. Only buildPersonList fills it.
     */
    init {
        fragmentRef = personListFragmentWeakRef
        this.query = query
        items = ArrayList()
    }
}
