/*
 * Keeps one shared in-memory table of per-group settings for every built-in and custom movie
 * group: a hidden flag, an optional custom name and a change time. It moves that table between an
 * XML string in shared preferences, the local database and a server preference.
 * loadFromPreferences parses the stored XML through parseGroups into groupConfigs. saveAndApply
 * writes the table to the database and preferences, then removes hidden groups from the saved
 * filters of three collection kinds. syncFromServer merges the server copy entry by entry by
 * change time, then either uploads through uploadGroups or records the server time, and finally
 * calls saveAndApply.
 */
package app.collection2

import android.content.Context
import android.text.TextUtils
import android.util.Xml
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.ItemDatabase
import app.database.ListState
import app.movies.SourceRecord
import app.params.ApiRequest
import app.util.MediaUtils
import settings.AppSettings as AppPreferences
import settings.SettingKey
import java.io.StringReader
import java.io.StringWriter
import java.util.TreeMap
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource

object GroupConfigManager {
    /**
     * Entries are created once here and never added or removed, so later merges only update
     * existing keys, and groups not listed (such as DUMMY_ALL) fall through to the default
     * branches of getDisplayName. The second argument is the flag that parseGroups fills from
     * Hidden, so custom groups start as true and built-in groups as false until load or sync
     * overwrite them.
     */
    private val groupConfigs = hashMapOf(
            MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL to GroupSelection(MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL, false),
            MovieGroup.OWNED_FOR_KEEPS to GroupSelection(MovieGroup.OWNED_FOR_KEEPS, false),
            MovieGroup.OWNED_FOR_SALE to GroupSelection(MovieGroup.OWNED_FOR_SALE, false),
            MovieGroup.OWNED_FOR_TRADE to GroupSelection(MovieGroup.OWNED_FOR_TRADE, false),
            MovieGroup.OWNED_FOR_TRADE_OR_SALE to GroupSelection(MovieGroup.OWNED_FOR_TRADE_OR_SALE, false),
            MovieGroup.DIGITAL to GroupSelection(MovieGroup.DIGITAL, false),
            MovieGroup.PREVIOUSLY_OWNED to GroupSelection(MovieGroup.PREVIOUSLY_OWNED, false),
            MovieGroup.SEEN to GroupSelection(MovieGroup.SEEN, false),
            MovieGroup.ORDERED to GroupSelection(MovieGroup.ORDERED, false),
            MovieGroup.WISHED to GroupSelection(MovieGroup.WISHED, false),
            MovieGroup.INTERESTED to GroupSelection(MovieGroup.INTERESTED, false),
            MovieGroup.RENTED to GroupSelection(MovieGroup.RENTED, false),
            MovieGroup.PREVIOUSLY_RENTED to GroupSelection(MovieGroup.PREVIOUSLY_RENTED, false),

            MovieGroup.CUSTOM_1 to GroupSelection(MovieGroup.CUSTOM_1, true),
            MovieGroup.CUSTOM_2 to GroupSelection(MovieGroup.CUSTOM_2, true),
            MovieGroup.CUSTOM_3 to GroupSelection(MovieGroup.CUSTOM_3, true),
            MovieGroup.CUSTOM_4 to GroupSelection(MovieGroup.CUSTOM_4, true),
            MovieGroup.CUSTOM_5 to GroupSelection(MovieGroup.CUSTOM_5, true),
            MovieGroup.CUSTOM_6 to GroupSelection(MovieGroup.CUSTOM_6, true),
            MovieGroup.CUSTOM_7 to GroupSelection(MovieGroup.CUSTOM_7, true),
            MovieGroup.CUSTOM_8 to GroupSelection(MovieGroup.CUSTOM_8, true),
            MovieGroup.CUSTOM_9 to GroupSelection(MovieGroup.CUSTOM_9, true),
            MovieGroup.CUSTOM_10 to GroupSelection(MovieGroup.CUSTOM_10, true),
            MovieGroup.CUSTOM_11 to GroupSelection(MovieGroup.CUSTOM_11, true),
            MovieGroup.CUSTOM_12 to GroupSelection(MovieGroup.CUSTOM_12, true),
            MovieGroup.CUSTOM_13 to GroupSelection(MovieGroup.CUSTOM_13, true),
            MovieGroup.CUSTOM_14 to GroupSelection(MovieGroup.CUSTOM_14, true),
            MovieGroup.CUSTOM_15 to GroupSelection(MovieGroup.CUSTOM_15, true),
            MovieGroup.CUSTOM_16 to GroupSelection(MovieGroup.CUSTOM_16, true),
            MovieGroup.CUSTOM_17 to GroupSelection(MovieGroup.CUSTOM_17, true),
            MovieGroup.CUSTOM_18 to GroupSelection(MovieGroup.CUSTOM_18, true),
            MovieGroup.CUSTOM_19 to GroupSelection(MovieGroup.CUSTOM_19, true),
            MovieGroup.CUSTOM_20 to GroupSelection(MovieGroup.CUSTOM_20, true)
    )

    /**
     * Produces a Data/Groups/Group XML document with ServiceName, DataChanged, an optional
     * CustomName and Hidden for each group. parseGroups reads the same layout back. If the
     * serializer throws, the partial output is discarded and null is returned.
     */
    private fun serializeGroups(groups: HashMap<MovieGroup, GroupSelection>): String? {
        val xmlSerializer = Xml.newSerializer()
        val writer = StringWriter()

        try {
            xmlSerializer.setOutput(writer)
            xmlSerializer.startDocument("UTF-8", false)
            xmlSerializer.startTag("", "Data")

            xmlSerializer.startTag("", "Groups")

            // Copying into a TreeMap keyed by enum ordinal makes the output order follow
            // MovieGroup declaration order rather than HashMap iteration order. For example, the
            // group with ordinal 3 is always written before the one with ordinal 12.
            val downloaded = TreeMap<Int, GroupSelection>()

            for (entry in groups.entries) {
                downloaded[entry.key.ordinal] = entry.value
            }

            for (entry in downloaded.entries) {
                // The label is the only identifier written, so a group without one is left out
                // because it could not be matched back when read.
                if (!TextUtils.isEmpty(entry.value.group.label)) {
                    xmlSerializer.startTag("", "Group")

                    xmlSerializer.startTag("", "ServiceName")
                    xmlSerializer.text(entry.value.group.label)
                    xmlSerializer.endTag("", "ServiceName")

                    xmlSerializer.startTag("", "DataChanged")
                    xmlSerializer.text(MediaUtils.instance.formatMillis(entry.value.date))
                    xmlSerializer.endTag("", "DataChanged")

                    // When there is no custom name the element is omitted, and parseGroups then
                    // yields null text for that group.
                    if (!TextUtils.isEmpty(entry.value.text)) {
                        xmlSerializer.startTag("", "CustomName")
                        xmlSerializer.text(entry.value.text)
                        xmlSerializer.endTag("", "CustomName")
                    }

                    xmlSerializer.startTag("", "Hidden")
                    // isSelected is stored as the Hidden element. parseGroups accepts it
                    // case-insensitively.
                    xmlSerializer.text(if (entry.value.isSelected) "True" else "False")
                    xmlSerializer.endTag("", "Hidden")

                    xmlSerializer.endTag("", "Group")
                }
            }

            xmlSerializer.endTag("", "Groups")

            xmlSerializer.endTag("", "Data")
            xmlSerializer.endDocument()
        } catch (e: Exception) {
            return null
        }

        return writer.toString()
    }

    /**
     * Adds a condition limiting _group_id to the groups saved for this collection kind. It uses "
     * WHERE " on an empty builder and " AND " otherwise. For example, a saved list [SEEN, WISHED]
     * on an empty builder appends " WHERE _group_id IN (SELECT ROWID FROM groups WHERE
     * name_internal IN ('<SEEN label>','<WISHED label>'))". A list containing DUMMY_ALL adds
     * nothing.
     */
    fun appendCollectionFilter(queryWherePart: StringBuilder, collectionKind: ListState.CollectionKind) {
        val list = AppPreferences.instance.getGroupsFor(collectionKind)

        if (!list.contains(MovieGroup.DUMMY_ALL)) {
            val hasDummyAll = list.contains(MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL)
            val sep = if (queryWherePart.isEmpty()) " WHERE " else " AND "

            // DUMMY_OWNED_RENTAL_DIGITAL expands to six fixed labels, and any other groups in the
            // list are then not included.
            if (hasDummyAll) {
                queryWherePart.append(sep).append("_group_id IN (SELECT ROWID FROM groups WHERE name_internal IN ('${MovieGroup.OWNED_FOR_KEEPS.label}', '${MovieGroup.OWNED_FOR_SALE.label}', '${MovieGroup.OWNED_FOR_TRADE.label}', '${MovieGroup.OWNED_FOR_TRADE_OR_SALE.label}', '${MovieGroup.RENTED.label}', '${MovieGroup.DIGITAL.label}'))")
            } else {
                queryWherePart.append(sep).append("_group_id IN (SELECT ROWID FROM groups WHERE name_internal IN (${TextUtils.join(",", list.map { "'${it.label}'" })}))")
            }
        }
    }

    /**
     * Custom groups get their index appended after the resource text, so a resource string
     * "Custom" with customIndex 3 gives "Custom 3". Without a context, the raw label stands in for
     * the resource text.
     */
    fun getFullGroupName(context: Context?, group: MovieGroup): String {
        if (group.isCustom) {
            return "${context?.getString(group.stringResId) ?: group.label} ${group.customIndex}"
        } else {
            return context?.getString(group.stringResId) ?: group.label
        }
    }

    /**
     * A non-empty custom name from groupConfigs takes precedence. Otherwise the full name is used.
     * Groups missing from the table get the resource text without any index.
     */
    fun getDisplayName(context: Context?, group: MovieGroup): String {
        return if (groupConfigs.containsKey(group)) {
            if (TextUtils.isEmpty(groupConfigs[group]!!.text)) {
                getFullGroupName(context, group)
            } else {
                groupConfigs[group]!!.text ?: group.label
            }
        } else {
            context?.getString(group.stringResId) ?: group.label
        }
    }

    /**
     * Returns the live map rather than a copy, so edits made by callers are what saveAndApply and
     * uploadGroups later write.
     */
    fun getGroupConfigs(): HashMap<MovieGroup, GroupSelection> {
        return groupConfigs
    }

    /**
     * Joins the display names with ", " in list order, for example "Seen, Wished".
     */
    fun getDisplayNames(context: Context?, groups: ArrayList<MovieGroup>): String {
        return TextUtils.join(", ", groups.map { getDisplayName(context, it) })
    }

    fun load() {
        loadFromPreferences()
    }

    /**
     * Calls each entry's own reset(), leaving the keys in place.
     */
    fun resetUpdates() {
        groupConfigs.forEach { it.value.reset() }
    }

    /**
     * The steps run in a fixed order. Database names are written first, then the XML is committed
     * synchronously under GROUPS_CONFIG, and only then are the filters pruned. If serialization
     * returns null, the preferences keep the previous XML while the database and filters are still
     * updated.
     */
    fun saveAndApply() {
        val selected = groupConfigs

        ItemDatabase.instance.updateGroupNames(selected)

        val content = serializeGroups(selected)
        content?.let { c -> AppPreferences.instance.getPreferences()?.edit()?.putString(SettingKey.GROUPS_CONFIG.name, c)?.commit() }

        // Hidden groups are dropped from the active collection filter
        val oldList = AppPreferences.instance.getGroupsFor(ListState.CollectionKind.REGULAR_COLLECTION)
        // Any group flagged hidden is removed from the saved regular-collection filter.
        selected.forEach {
            if (it.value.isSelected && oldList.contains(it.key)) {
                oldList.remove(it.key)
            }
        }

        // An emptied filter becomes DUMMY_ALL, so appendCollectionFilter adds no group condition
        // and every group is shown.
        if (oldList.isEmpty()) {
            oldList.add(MovieGroup.DUMMY_ALL)
        }

        AppPreferences.instance.setGroupsFor(ListState.CollectionKind.REGULAR_COLLECTION, oldList)

        // Hidden groups are dropped from the active movie collections filter
        val oldMoviesList = AppPreferences.instance.getGroupsFor(ListState.CollectionKind.MOVIE_COLLECTIONS)
        groupConfigs.forEach {
            if (it.value.isSelected && oldMoviesList.contains(it.key)) {
                oldMoviesList.remove(it.key)
            }
        }

        if (oldMoviesList.isEmpty()) {
            oldMoviesList.add(MovieGroup.DUMMY_ALL)
        }

        // Hidden groups are dropped from the active lists filter
        val oldListsList = AppPreferences.instance.getGroupsFor(ListState.CollectionKind.LISTS)
        groupConfigs.forEach {
            if (it.value.isSelected && oldListsList.contains(it.key)) {
                oldListsList.remove(it.key)
            }
        }

        if (oldListsList.isEmpty()) {
            oldListsList.add(MovieGroup.DUMMY_ALL)
        }

        // Both of the remaining lists are stored only after each has been pruned.
        AppPreferences.instance.setGroupsFor(ListState.CollectionKind.MOVIE_COLLECTIONS, oldMoviesList)
        AppPreferences.instance.setGroupsFor(ListState.CollectionKind.LISTS, oldListsList)
    }

    /**
     * Requests the CrossPlatformGroupsV1 preference with its content. When hasError() returns
     * false, apiCall.error is returned. Otherwise every returned record of that kind is merged,
     * and the result is the upload error, or null if nothing was uploaded or the upload returned
     * no error.
     */
    fun syncFromServer(fromDate: Boolean): String? {
        var uploadError: String? = null
        val apiCall = ApiCall(ApiEndpoint.CheckPreferences)
        apiCall.addParam("type", SourceRecord.SyncKind.CrossPlatformGroupsV1.name)
        apiCall.addParam("returncontent", "True")
        apiCall.execute()

        if (apiCall.hasError()) {
            val parser = apiCall.parser as GenericApiResponseParser<ArrayList<SourceRecord>>

            for (servicePreference in parser.result) {
                when (servicePreference.syncType) {
                    SourceRecord.SyncKind.CrossPlatformGroupsV1 -> {
                        var changed = false
                        // Records of this kind are expected to carry a node. A node that
                        // parseGroups cannot read produces an empty map, so nothing is merged.
                        val changedGroups = parseGroups(servicePreference.node!!)

                        for (entry in changedGroups.entries) {
                            if (groupConfigs.containsKey(entry.key)) {
                                // When neither side has a date, only the hidden flag is taken from
                                // the server and the local custom name is kept.
                                if (entry.value.date == null && groupConfigs[entry.key]!!.date == null) {
                                    groupConfigs[entry.key]!!.isSelected = entry.value.isSelected

                                    continue
                                }

                                // The server wins completely when only it has a date or its date
                                // is later. For example, a server time of 2000 against a local
                                // time of 1000 copies the flag, the text and the date.
                                if (entry.value.date != null && groupConfigs[entry.key]!!.date == null || entry.value.date != null && groupConfigs[entry.key]!!.date != null && entry.value.date!! > groupConfigs[entry.key]!!.date!!) {
                                    groupConfigs[entry.key]!!.isSelected = entry.value.isSelected
                                    groupConfigs[entry.key]!!.text = entry.value.text
                                    groupConfigs[entry.key]!!.date = entry.value.date
                                } else {
                                    // The local copy wins when only it is dated or it is newer,
                                    // and the whole table is then uploaded. Equal dates, such as
                                    // 1000 against 1000, match neither branch, so nothing changes.
                                    if (entry.value.date == null && groupConfigs[entry.key]!!.date != null || entry.value.date!! < groupConfigs[entry.key]!!.date!!) {
                                        // Upload selected state to server
                                        changed = true
                                    }
                                }
                            }
                        }

                        // With no local changes to send, the record's position value is stored as
                        // the last known change time.
                        if (changed) {
                            uploadError = uploadGroups(groupConfigs, fromDate)
                        } else {
                            // Write changed date for preferences since now we updated all settings properly
                            AppPreferences.instance.getPreferences()?.edit()?.putLong(SettingKey.SERVICE_PREFERENCE_CrossPlatformGroupsV1_CHANGED_DATE.name, servicePreference.position)?.commit()
                        }

                        // Runs whether or not an upload happened, so merged server values reach
                        // the database, the preferences and the filters.
                        saveAndApply()
                    }
                    else -> {}
                }
            }
        } else {
            return apiCall.error
        }

        return uploadError
    }

    /**
     * Sends the serialized table as the CrossPlatformGroupsV1 preference. When fromDate is true,
     * it first fetches the server's SynchronizedDate and compares it with the locally stored one.
     * The result of that comparison decides whether the synced date may advance after the upload.
     * Returns null or an error string.
     */
    fun uploadGroups(groupConfigToUpload: HashMap<MovieGroup, GroupSelection>, fromDate: Boolean): String? {
        var syncDateMatches = true
        var checkError: String? = null

        if (fromDate) {
            val apiCall = ApiCall(ApiEndpoint.CheckCollectionSyncDate)
            val params = ApiRequest.defaultParams()
            params.forEach { apiCall.addParam(it.key, it.value) }
            apiCall.execute()

            if (!apiCall.hasError()) {
                checkError = apiCall.error
                syncDateMatches = false
            } else {
                val parser = apiCall.parser as GenericApiResponseParser<HashMap<String, String>>
                val vars = parser.result

                syncDateMatches = vars["SynchronizedDate"] == AppPreferences.instance.syncedDate
            }
        }

        // A non-empty error from the date check stops the method before anything is uploaded.
        if (!TextUtils.isEmpty(checkError)) {
            return checkError
        }

        val uploadedContent = serializeGroups(groupConfigToUpload)

        val apiCall = ApiCall(ApiEndpoint.PostSetPreference)
        apiCall.addParam("type", SourceRecord.SyncKind.CrossPlatformGroupsV1.name)
        apiCall.executeWithBody(uploadedContent!!)

        if (apiCall.hasError()) {
            val parser = apiCall.parser as GenericApiResponseParser<HashMap<String, String>>
            val vars = parser.result

            // The synced date is only advanced when it matched beforehand. When fromDate is false,
            // syncDateMatches stays true, so a returned SynchronizedDate is always stored.
            if (syncDateMatches && vars.containsKey("SynchronizedDate")) {
                AppPreferences.instance.setSyncedDate(vars["SynchronizedDate"])
            }

            // The server's Changed value is parsed into milliseconds and kept as the last change
            // time, which syncFromServer also writes in its no-upload path.
            if (vars.containsKey("Changed")) {
                val changed = vars["Changed"]
                val millis = MediaUtils.instance.parseDateMillis(changed)
                AppPreferences.instance.getPreferences()?.edit()?.putLong(SettingKey.SERVICE_PREFERENCE_CrossPlatformGroupsV1_CHANGED_DATE.name, millis!!)?.commit()
            }
        } else {
            return apiCall.error
        }

        return null
    }

    /**
     * Rebuilds entries from the XML saved by saveAndApply. Any null step returns and leaves the
     * table untouched. Groups absent from the XML keep their current values. Parse exceptions are
     * not caught here, so they propagate to whoever called load.
     */
    private fun loadFromPreferences() {
        run {
            val preferences = AppPreferences.instance.getPreferences()

            if (preferences != null) {
                val pref = preferences.getString(SettingKey.GROUPS_CONFIG.name, null)

                if (pref != null) {
                    val dbFactory = DocumentBuilderFactory.newInstance() ?: return
                    // Refuse DOCTYPE declarations where the parser supports this feature
                    try {
                        // Parsers that do not support this feature throw, so the call is wrapped
                        // and parsing continues without it.
                        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
                    } catch (e: Exception) {
                        // Feature not supported by this parser
                    }
                    val dBuilder = dbFactory.newDocumentBuilder() ?: return
                    val doc = dBuilder.parse(InputSource(StringReader(pref))) ?: return
                    val nList = doc.getElementsByTagName("Data") ?: return
                    // Only the first Data element is read, matching the single root that
                    // serializeGroups writes.
                    val nNode = nList.item(0) ?: return
                    val changedGroups = parseGroups(nNode)

                    // The hidden flag, the date and the text are all overwritten, including with
                    // null when the XML lacks a CustomName.
                    for (entry in changedGroups.entries) {
                        if (groupConfigs.containsKey(entry.key)) {
                            groupConfigs[entry.key]!!.isSelected = entry.value.isSelected
                            groupConfigs[entry.key]!!.date = entry.value.date
                            groupConfigs[entry.key]!!.text = entry.value.text
                        }
                    }
                }
            }
        }
    }

    /**
     * Expects an Element holding a Groups element with Group children. Any exception, such as a
     * missing Groups element or a non-element item, is swallowed, and the groups parsed up to that
     * point are returned. Labels that resolve to UNDEFINED are skipped. A repeated group
     * overwrites its earlier entry.
     */
    private fun parseGroups(node: Node): HashMap<MovieGroup, GroupSelection> {
        val groups = HashMap<MovieGroup, GroupSelection>()

        try {
            val nNode = (node as Element)
            val groupsNode = nNode.getElementsByTagName("Groups").item(0)
            val nList = (groupsNode as Element).getElementsByTagName("Group")

            for (i in 0..nList.length - 1) {
                val nNode = nList.item(i) as Element
                val groupNameNode = nNode.getElementsByTagName("ServiceName")?.item(0)
                val name = groupNameNode?.textContent
                val group = MovieGroup.findByLabel(name)

                if (group != MovieGroup.UNDEFINED) {
                    val hiddenNode = nNode.getElementsByTagName("Hidden")?.item(0)
                    val hidden = hiddenNode?.textContent
                    // Only "true" in any letter case counts as hidden. A missing or different
                    // value gives false.
                    val isHidden = "true" == hidden?.lowercase()
                    val groupSelection = GroupSelection(group, isHidden)

                    val nameNode = nNode.getElementsByTagName("CustomName")?.item(0)

                    // A missing CustomName leaves the text null, and getDisplayName then falls
                    // back to the full group name.
                    groupSelection.text = nameNode?.textContent

                    val dateNode = nNode.getElementsByTagName("DataChanged")?.item(0)
                    val date = dateNode?.textContent
                    groupSelection.date = MediaUtils.instance.parseDateMillis(date)

                    groups.put(group, groupSelection)
                }
            }
        } catch (e: Exception) {
            // Ignore
        }

        return groups
    }
}
