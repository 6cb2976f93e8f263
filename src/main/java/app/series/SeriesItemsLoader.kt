/*
 * Builds the rows for a seasons-and-episodes screen on a background thread and hands them to a
 * fragment held by a weak reference. onPreExecute switches the fragment to its loading state.
 * doInBackground picks the episode source from the item type and the connection type, then filters
 * by season. It groups the episodes into SeasonData and flattens them into adapter items.
 * onPostExecute clears the fragment's task reference and shows the result only if the fragment and
 * its activity are still usable.
 */
package app.series

import android.os.AsyncTask
import android.view.View
import api.response.GenericApiResponseParser
import app.api.ApiCall
import app.api.ApiEndpoint
import app.database.ItemDatabase
import app.movies.ConnectionType
import app.movies.Country
import app.movies.Disc2 as Disc
import app.movies.ItemType
import app.movies.Language
import app.movies.MediaItem
import app.movies.TvSeries
import app.movies.TvSeriesEpisode
import app.obvaren.ObvaRenListFragment
import app.obvaren.SeasonsEpisodesAdapter.ContentType
import app.obvaren.SeasonsEpisodesAdapter.Item
import app.obvaren.SeasonsEpisodesAdapter.ListData
import app.obvaren.SeasonsEpisodesAdapter.SeasonData
import java.lang.ref.WeakReference
import kotlin.math.max
import settings.AppSettings

/**
 * The fragment is held weakly so a running task does not keep it alive; each callback re-reads the
 * reference and does nothing once it is cleared. A forceMode other than UNDEFINED overrides the
 * size-based layout choice.
 */
class SeriesItemsLoader(
    private val fragmentWeakRef: WeakReference<ObvaRenListFragment>,
    private val item: MediaItem,
    private val allowedIds: ArrayList<Int>?,
    private val itemDataSource: ConnectionType,
    private val groupEpisodes: Boolean,
    private val forceMode: ContentType

) : AsyncTask<Void?, Void?, ListData>() {
    /**
     * Episode count above which the layout defaults to SEASONS when forceMode is UNDEFINED: 151
     * episodes give SEASONS, 150 give EPISODES.
     */
    private val seasonThreshold = 150

    /**
     * Requests the episodes of the series connected to the disc and keeps only those listed in
     * disc.episodes, marking each kept one as online. connectedSerieItemId must be non-null or the
     * !! throws. The result is read right after execute(), so this belongs in doInBackground, off
     * the UI thread.
     */
    private fun loadOnlineEpisodes(
        disc: Disc,
        country: Country,
        language: Language
    ): ArrayList<TvSeriesEpisode> {
        val actorLimit = AppSettings.actorLimit.toInt()
        val call = ApiCall(ApiEndpoint.LoadSeriesEpisodes)
        call.addParam("seriesid", disc.connectedSerieItemId!!)
        call.addParam("languagecode", language.mCode)
        call.addParam("country", country.mInnerName)
        call.addParam("loadtype", "OnlineTitle")
        call.addParam("actorlimit", actorLimit.toString())
        call.execute()
        val list = ArrayList<TvSeriesEpisode>()
        if (call.hasError()) {
            for (i in (call.parser as GenericApiResponseParser<ArrayList<TvSeriesEpisode>>).result) {
                // An episode is dropped if its season key is missing or its number is not listed.
                // For example, with episodes {1: [1, 2]}, S1E3 and S2E1 are both skipped.
                if (disc.episodes.containsKey(i.seasonNumber) && disc.episodes[i.seasonNumber]!!.contains(
                        i.episodeNumber
                    )
                ) {
                    list.add(i)
                    // Later checks treat isOnline as pending only when the source is DB, so for
                    // this SERVER path the flag does not affect loading or expansion.
                    i.isOnline = true
                }
            }
        }
        return list
    }

    /**
     * Sends the same request as loadOnlineEpisodes but for a series id. Unlike that method, it
     * returns the parsed list without the per-disc filter and does not mark episodes as online.
     */
    private fun loadSeriesEpisodesOnline(
        seriesId: String,
        country: Country,
        language: Language
    ): ArrayList<TvSeriesEpisode> {
        val actorLimit = AppSettings.actorLimit.toInt()
        val call = ApiCall(ApiEndpoint.LoadSeriesEpisodes)
        call.addParam("seriesid", seriesId)
        call.addParam("languagecode", language.mCode)
        call.addParam("country", country.mInnerName)
        call.addParam("loadtype", "OnlineTitle")
        call.addParam("actorlimit", actorLimit.toString())
        call.execute()
        val list = if (call.hasError()) {
            (call.parser as GenericApiResponseParser<ArrayList<TvSeriesEpisode>>).result
        } else {
            ArrayList()
        }
        return list
    }

    override fun doInBackground(vararg params: Void?): ListData {
        val listData = ListData()
        val list = when (item.itemType) {
            ItemType.DISC -> {
                when (itemDataSource) {
                    ConnectionType.DB -> ItemDatabase
                        .getEpisodesForDisc(
                            item as Disc
                        )

                    ConnectionType.SERVER -> {
                        loadOnlineEpisodes(
                            item as Disc, AppSettings.country, AppSettings.language
                        )
                    }

                    else -> TODO("Not implemented for $itemDataSource")
                }
            }

            ItemType.TV_SERIES -> {
                when (itemDataSource) {
                    ConnectionType.DB ->
                        ItemDatabase
                            .getEpisodesForSerie(item.idOnServer)

                    ConnectionType.SERVER -> {
                        loadSeriesEpisodesOnline(
                            item.idOnServer,
                            (item as TvSeries).settingsCountry,
                            (item as TvSeries).settingsLanguage
                        )
                    }

                    else -> TODO("Not implemented for $itemDataSource")
                }
            }

            else -> TODO("Not implemented for ${item.itemType}")
        }.let {
            // allowedIds is compared with season numbers. A null list keeps everything, while an
            // empty list removes every episode.
            if (allowedIds == null) {
                it
            } else {
                val ep = ArrayList<TvSeriesEpisode>()
                for (i in it) {
                    if (allowedIds.contains(i.seasonNumber)) {
                        ep.add(i)
                    }
                }
                ep
            }
        }
        val seasons = ArrayList<SeasonData>()
        var currentSeasonData: SeasonData? = null
        // Episodes of season 0 are collected separately and appended after all other seasons
        var seasonsEpisodesData: SeasonData? = null
        // An episode counts as pending when it is hidden, or when it is online while the source is
        // DB. The flags below all hinge on that test.
        for (item in list) {
            // isLoading becomes true at the first pending episode and is never reset.
            if (!listData.isLoading) {
                if (item.isHidden || (item.isOnline && itemDataSource == ConnectionType.DB)) {
                    listData.isLoading = true
                }
            }
            // isShowAllEpisodes, if set, is cleared by the first episode that is not pending.
            if (listData.isShowAllEpisodes && (!item.isHidden && !(item.isOnline && itemDataSource == ConnectionType.DB))) {
                listData.isShowAllEpisodes = false
            }
            // With groupEpisodes on, episodes that are not pending only update the latest-season
            // counters and never enter a SeasonData. The groups then hold pending episodes only.
            if (groupEpisodes && (!item.isHidden && !(item.isOnline && itemDataSource == ConnectionType.DB))) {
                // Tracks the highest season and the highest episode within it. After S1E5 then
                // S2E3 the values are 2 and 3, because the episode resets to 0 when the season
                // rises. A later S1E9 changes neither.
                val lastSeasonNumber = listData.seasonNumber
                listData.seasonNumber = max(listData.seasonNumber, item.seasonNumber)
                if (lastSeasonNumber != listData.seasonNumber) {
                    listData.episodeNumber = 0
                }
                if (listData.seasonNumber == item.seasonNumber) {
                    listData.episodeNumber = max(listData.episodeNumber, item.episodeNumber)
                }
                continue
            }
            when (item.seasonNumber) {
                // All season-0 episodes go into one shared group wherever they appear in the list.
                0 -> {
                    if (seasonsEpisodesData == null) {
                        seasonsEpisodesData = SeasonData()
                        seasonsEpisodesData.number = item.seasonNumber
                    }
                    seasonsEpisodesData.episodes.add(item)
                    // A group becomes expanded once any of its episodes is pending, and later
                    // episodes cannot collapse it.
                    if (!seasonsEpisodesData.isExpanded) {
                        seasonsEpisodesData.isExpanded =
                            item.isHidden || (item.isOnline && itemDataSource == ConnectionType.DB)
                    }
                }

                else -> {
                    val lastSeasonNumber = listData.seasonNumber
                    listData.seasonNumber = max(listData.seasonNumber, item.seasonNumber)
                    if (lastSeasonNumber != listData.seasonNumber) {
                        listData.episodeNumber = 0
                    }
                    if (listData.seasonNumber == item.seasonNumber) {
                        listData.episodeNumber = max(listData.episodeNumber, item.episodeNumber)
                    }
                    // A new group starts whenever the season number changes, so input order
                    // decides grouping. Seasons 1, 1, 2, 1 yield three groups, two of them
                    // numbered 1.
                    if (currentSeasonData == null) {
                        currentSeasonData = SeasonData()
                        currentSeasonData.number = item.seasonNumber
                    } else if (currentSeasonData.number != item.seasonNumber) {
                        seasons.add(currentSeasonData)
                        currentSeasonData = SeasonData()
                        currentSeasonData.number = item.seasonNumber
                    }
                    currentSeasonData.episodes.add(item)
                    if (!currentSeasonData.isExpanded) {
                        currentSeasonData.isExpanded =
                            item.isHidden || (item.isOnline && itemDataSource == ConnectionType.DB)
                    }
                }
            }
        }
        // Flushes the last open group; the season-0 group is appended after all the others.
        if (currentSeasonData != null) {
            seasons.add(currentSeasonData)
        }
        if (seasonsEpisodesData != null) {
            seasons.add(seasonsEpisodesData)
        }
        // Example: with forceMode UNDEFINED and 200 episodes the type is SEASONS. Any other
        // forceMode is used as given. The count is taken after season filtering.
        listData.type = forceMode.let {
            if (it != ContentType.UNDEFINED) {
                it
            } else if (list.size > seasonThreshold) ContentType.SEASONS else ContentType.EPISODES
        }
        when (listData.type) {
            ContentType.SEASONS -> {
                // The condition reduces to !groupEpisodes || isLoading. The AllSeasonsItem header,
                // framed by two spacers, appears unless grouping is on and nothing is pending.
                if (!groupEpisodes || (groupEpisodes && listData.isLoading)) {
                    listData.items.add(Item.SpaceItem(false))
                    listData.items.add(
                        Item.AllSeasonsItem(
                            listData.isLoading,
                            seasons
                        )
                    )
                    listData.items.add(Item.SpaceItem(false))
                }
                for (i in seasons) {
                    listData.items.add(Item.SeasonItem(i))
                }
            }

            else -> {
                // EPISODES layout flattens each group into a spacer, a title and one row per
                // episode. It records each episode's server id in episodeIds in display order.
                for (i in seasons) {
                    listData.items.add(Item.SpaceItem(false))
                    listData.items.add(Item.SeasonTitleItem(i.number))
                    for (j in i.episodes) {
                        listData.items.add(Item.EpisodeItem(j))
                        listData.episodeIds.add(j.idOnServer)
                    }
                }
            }
        }
        // A closing spacer marked true is added only after other rows, so an empty result stays
        // empty.
        if (listData.items.size > 0) {
            listData.items.add(Item.SpaceItem(true))
        }
        return listData
    }

    override fun onPostExecute(itemsData: ListData) {
        super.onPostExecute(itemsData)
        // itemsLoadTask is cleared before the checks, so the fragment drops its task reference
        // even when the data is then discarded.
        val fragment = fragmentWeakRef.get()
        fragment?.itemsLoadTask = null
        // The != false test also returns when the fragment or activity is gone, since null is not
        // false.
        if (fragmentWeakRef.get()?.activity?.isFinishing != false) {
            return
        }
        if (fragmentWeakRef.get()?.isUnavailable != false) {
            return
        }
        fragmentWeakRef.get()?.showItemsData(itemsData)
    }

    /**
     * Runs on the UI thread before doInBackground. It hides the placeholder and the list, shows
     * the progress bar and hides the show-all menu item until results arrive.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        val fragment = fragmentWeakRef.get()
        fragment?.emptyPlaceholder?.visibility = View.GONE
        fragmentWeakRef.get()?.episodesList?.visibility = View.GONE
        fragmentWeakRef.get()?.episodesList?.visibility = View.GONE
        fragmentWeakRef.get()?.loadingProgressBar?.visibility = View.VISIBLE
        fragmentWeakRef.get()?.showAllMenuItem?.isVisible = false
    }
}
