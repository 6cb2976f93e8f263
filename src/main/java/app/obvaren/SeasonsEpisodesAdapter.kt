/*
 * Feeds a RecyclerView with a flat list of rows that shows a series' seasons or its episodes. Each
 * row is an Item subclass, and the ordinal of its ItemType serves as the view type. ListData holds
 * that row list beside per-season groups, finds the episodes that come before a given one, and
 * flags an episode by id. onCreateViewHolder inflates one layout per view type and attaches the
 * constructor's click listeners once, while onBindViewHolder stores the row's item or episode in
 * view tags so those listeners can tell which row was tapped. Episode rows choose colors and
 * action buttons from sync state, the episode's own flags and the connection type, and reload
 * watched events for ids queued through setEpisodeIds.
 */
package app.obvaren

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.alvelor.mymovies4forandroidfree.R
import app.movies.ConnectionType
import app.movies.ItemField
import app.movies.TvSeriesEpisode
import app.util.AppUtils
import app.util.MediaUtils
import app.ui.ThemeUtils
import app.api.SyncManager

/**
 * itemsData is kept by reference and read on every count, type and bind call, so callers that
 * change its items must notify the adapter for the list to match.
 */
class SeasonsEpisodesAdapter(
    private val itemsData: ListData,
    private val dataSource: ConnectionType,
    private val itemOnClickListener: View.OnClickListener,
    private val addItemOnClickListener: View.OnClickListener,
    private val markWatchedItemOnClickListener: View.OnClickListener,
    private val markNotWatchedItemOnClickListener: View.OnClickListener)
    : RecyclerView.Adapter<SeasonsEpisodesAdapter.SeasonsEpisodesViewHolder>()
{

    /**
     * The ordinal of each constant is the RecyclerView view type, and getItemViewType and
     * onCreateViewHolder both use it. Each Item subclass fixes its own constant.
     */
    enum class ItemType {
        Space,
        AllSeasons,
        SeasonTitle,
        Episode,
        Season
    }

    enum class ContentType {
        UNDEFINED,
        SEASONS,
        EPISODES
    }

    /**
     * The number stays -1 until it is set. Callers add to the episode list directly.
     */
    class SeasonData {
        val episodes = ArrayList<TvSeriesEpisode>()
        var number = -1
        /**
         * When true, the season's row is drawn with the primary text color and the in-collection
         * background instead of the plain ones.
         */
        var isExpanded = false
    }
    

    /**
     * Mutable state shared with callers. items is the exact sequence rendered, position for
     * position. seasons and episodeIds are kept beside it.
     */
    class ListData {
        var type = ContentType.UNDEFINED
        var isShowAllEpisodes = true
        var isLoading = false
        /**
         * Order here is both display order and the meaning of "before" in getEpisodesBefore and
         * getUnseenEpisodesBefore.
         */
        val items = ArrayList<Item>()
        val seasons = ArrayList<SeasonData>()
        /** The ids of the listed episodes (filled in the episode view). */
        val episodeIds = ArrayList<String>()
        var seasonNumber = 0
        var episodeNumber = 0

        /**
         * Walks items in display order, skipping non-episode rows, and stops at the first episode
         * whose idOnServer equals the given one's. It collects the earlier episodes that are
         * neither hidden nor online. Example: rows E1 hidden, E2, E3 online, E4, with E4 as
         * current, give [E2]. If no row matches the id, the whole list is scanned and every
         * qualifying episode is returned.
         */
        fun getEpisodesBefore(currentEpisode: TvSeriesEpisode): ArrayList<TvSeriesEpisode> {
            val episodesBefore = ArrayList<TvSeriesEpisode>()
            for (item in items) {
                if (item is Item.EpisodeItem) {
                    if (currentEpisode.idOnServer == item.getEpisode().idOnServer) {
                        break
                    }
                    
                    // Hidden or online episodes are left out, so only rows that would show the add
                    // button in onBindViewHolder are collected.
                    if (!item.getEpisode().isHidden && !item.getEpisode().isOnline) {
                        episodesBefore.add(item.getEpisode())
                    }
                }
            }
            return episodesBefore
        }

        /**
         * Uses the same walk and stop rule as getEpisodesBefore, but keeps episodes whose
         * crew.calroLia is empty. That is the same test onBindViewHolder uses to show the
         * not-watched container. Hidden or online flags are not checked here. Example: rows E1
         * with entries, E2 empty, E3 current, give [E2].
         */
        fun getUnseenEpisodesBefore(currentEpisode: TvSeriesEpisode): ArrayList<TvSeriesEpisode> {
            val episodesBefore = ArrayList<TvSeriesEpisode>()
            for (item in items) {
                if (item is Item.EpisodeItem) {
                    if (currentEpisode.idOnServer == item.getEpisode().idOnServer) {
                        break
                    }
                    
                    if (!item.getEpisode().crew.calroLia.isNotEmpty()) {
                        episodesBefore.add(item.getEpisode())
                    }
                }
            }
            return episodesBefore
        }

        /**
         * Sets isHidden on the first episode row with a matching id, then stops. An unknown id
         * changes nothing. No notification is sent, so the caller must rebind the row. After
         * rebinding, that episode falls into the hidden-or-online branch of onBindViewHolder
         * unless it is synced or pending.
         */
        fun markEpisodeWatched(episodeIdOnServer: String) {
            for (item in items) {
                if (item is Item.EpisodeItem) {
                    if (item.getEpisode().idOnServer == episodeIdOnServer) {
                        item.getEpisode().isHidden = true
                        break
                    }
                }
            }
        }
    }

    // Episodes whose watched events are reloaded the next time they are bound
    private val watchedEpisodeIds = ArrayList<String>()
    
    /**
     * Replaces the whole queue with the given episodes' ids, duplicates included. An id is
     * consumed only when its episode is bound in the hidden-or-online branch. Ids of episodes
     * bound in other branches stay queued.
     */
    fun setEpisodeIds(episodes: ArrayList<TvSeriesEpisode>) {
        watchedEpisodeIds.clear()
        for (episode in episodes) {
            watchedEpisodeIds.add(episode.idOnServer)
        }
    }

    /**
     * Returns the same ListData instance the adapter renders from, not a copy.
     */
    fun getData() = itemsData

    override fun getItemViewType(position: Int) = itemsData.items[position].getType().ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeasonsEpisodesViewHolder {
        val viewHolder = if (viewType == ItemType.Space.ordinal) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.seasons_and_episodes_space_item,
                parent, false)
            SeasonsEpisodesViewHolder.SpaceViewHolder(view)
        } else if (viewType == ItemType.AllSeasons.ordinal) {
            val view: View
            view = LayoutInflater.from(parent.context)
                .inflate(R.layout.seasons_and_episodes_all_seasons_item, parent, false)
            SeasonsEpisodesViewHolder.AllSeasonsViewHolder(view, itemOnClickListener)
        } else if (viewType == ItemType.SeasonTitle.ordinal) {
            val view: View
            view = LayoutInflater.from(parent.context)
                .inflate(R.layout.seasons_and_episodes_season_title_item, parent, false)
            SeasonsEpisodesViewHolder.SeasonTitleViewHolder(view)
        } else if (viewType == ItemType.Episode.ordinal) {
            val view: View
            view = LayoutInflater.from(parent.context)
                .inflate(R.layout.seasons_and_episodes_episode_item, parent, false)
            SeasonsEpisodesViewHolder.EpisodeViewHolder(view, itemOnClickListener, addItemOnClickListener,
                markWatchedItemOnClickListener, markNotWatchedItemOnClickListener)
        } else if (viewType == ItemType.Season.ordinal) {
            val view: View
            view = LayoutInflater.from(parent.context)
                .inflate(R.layout.seasons_and_episodes_season_item, parent, false)
            SeasonsEpisodesViewHolder.SeasonViewHolder(view, itemOnClickListener)
        } else {
            TODO("Not implemented for $viewType")
        }

        return viewHolder
    }

    override fun getItemCount() = itemsData.items.size

    /**
     * Each cast holds because the holder was created for the view type that getItemViewType
     * derived from the same row. Holders are recycled, so each branch sets every color and
     * visibility it touches on both sides of its conditions.
     */
    override fun onBindViewHolder(holder: SeasonsEpisodesViewHolder, position: Int) {
        when (holder) {
            is SeasonsEpisodesViewHolder.SpaceViewHolder -> {
                val spaceItem = itemsData.items[position] as Item.SpaceItem
                holder.getSeparator().setVisibility(if (spaceItem.isVisible()) View.VISIBLE else View.GONE)
            }
            
            is SeasonsEpisodesViewHolder.AllSeasonsViewHolder -> {
                val allSeasons = itemsData.items[position] as Item.AllSeasonsItem
                // The tag lets itemOnClickListener recover the AllSeasonsItem from the clicked
                // view.
                holder.getRoot().tag = allSeasons

                // Items in the collection use the primary text color and in-collection background.
                // Others use the secondary text color and plain background.
                if (allSeasons.isInCollection()) {
                    holder.getTitleView().setTextColor(ThemeUtils.getThemeColor(holder.getRoot().getContext(), R.attr.text_1Color))
                    holder.getContainer().setBackgroundColor(ThemeUtils.getThemeColor(holder.getRoot().getContext(),
                        R.attr.obvaRenListItemInCollectionBackgroundColor))
                } else {
                    holder.getTitleView().setTextColor(ThemeUtils.getThemeColor(holder.getRoot().getContext(), R.attr.text_3Color))
                    holder.getContainer().setBackgroundColor(ThemeUtils.getThemeColor(holder.getRoot().getContext(),
                        R.attr.obvaRenListItemBackgroundColor))
                }
            }
            
            is SeasonsEpisodesViewHolder.SeasonTitleViewHolder -> {
                val seasonTitleItem = itemsData.items[position] as Item.SeasonTitleItem
                // Season 0 is labelled with the specials string. Any other number gives the season
                // string, a space and the number, for example "Season 3".
                holder.getTitleView().text = if (seasonTitleItem.getSeasonNumber() == 0) {
                    holder.getRoot().getContext().getString(R.string.specials)
                } else {
                    holder.getRoot().getContext().getString(R.string.season) + " " +
                        seasonTitleItem.getSeasonNumber()
                }
            }
            
            is SeasonsEpisodesViewHolder.EpisodeViewHolder -> {
                val episodeItem = itemsData.items[position] as Item.EpisodeItem
                // The root carries the EpisodeItem. The add, watched and not-watched containers
                // carry the bare episode, so their listeners receive the episode itself.
                holder.getRoot().tag = episodeItem
                val episode = episodeItem.getEpisode()
                holder.getAddItemContainer().tag = episode
                holder.getNotWatchedContainer().tag = episode
                holder.getWatchedContainer().tag = episode

                // Example: episodeNumber 5 with sortTitle "Pilot" gives "5. Pilot". A null or
                // empty sortTitle gives "5. " followed by the unknown-title string.
                holder.getTitle().text = if (TextUtils.isEmpty(episode.sortTitle)) {
                    "${episode.episodeNumber}. " + holder.getRoot().getContext().getString(R.string.unknown_title)
                } else {
                    "${episode.episodeNumber}. " + episode.sortTitle
                }

                // An aired line is shown only for a valid time. Otherwise the text is cleared and
                // hidden, so a recycled row does not keep an earlier episode's date.
                if (MediaUtils.isValidTimeMillis(episode.originalFirstAired)) {
                    holder.getSubtitle().text = holder.getRoot().getContext().getString(R.string.aired) + " " +
                        AppUtils.formatDateUtc(episode.originalFirstAired, episode.firstAiredCountry)
                    holder.getSubtitle().visibility = View.VISIBLE
                } else {
                    holder.getSubtitle().text = ""
                    holder.getSubtitle().visibility = View.GONE
                }
                
                // The disc-connected indicator follows isOnline alone, whichever branch below is
                // taken.
                holder.getDiscConnectedStatusContainer().visibility = if (episode.isOnline) View.VISIBLE else View.GONE

                // The checks run in a fixed order: synced, then pending, then hidden or online,
                // then everything else. Only the first match applies. Synced and pending both show
                // the progress indicator with no actions, and they differ only in colors. An
                // episode that is pending and also hidden therefore shows progress, not the
                // watched toggle.
                if (SyncManager.isItemSynced(episode.idOnServer)) {
                    holder.getTitle().setTextColor(ThemeUtils.getThemeColor(holder.getRoot().getContext(), R.attr.text_3Color))
                    holder.getContainer().setBackgroundColor(ThemeUtils.getThemeColor(holder.getRoot().getContext(),
                        R.attr.obvaRenListItemBackgroundColor))
                    holder.getAddItemContainer().visibility = View.GONE
                    holder.getAddingProgressContainer().visibility = View.VISIBLE
                    holder.getWatchedContainer().visibility = View.GONE
                    holder.getNotWatchedContainer().visibility = View.GONE
                } else if (SyncManager.isItemPending(episode.idOnServer)) {
                    holder.getTitle().setTextColor(ThemeUtils.getThemeColor(holder.getRoot().getContext(), R.attr.text_1Color))
                    holder.getContainer().setBackgroundColor(ThemeUtils.getThemeColor(holder.getRoot().getContext(),
                        R.attr.obvaRenListItemInCollectionBackgroundColor))
                    holder.getAddItemContainer().visibility = View.GONE
                    holder.getAddingProgressContainer().visibility = View.VISIBLE
                    holder.getWatchedContainer().visibility = View.GONE
                    holder.getNotWatchedContainer().visibility = View.GONE
                } else if (episode.isHidden || episode.isOnline) {
                    holder.getTitle().setTextColor(ThemeUtils.getThemeColor(holder.getRoot().getContext(), R.attr.text_1Color))
                    holder.getContainer().setBackgroundColor(ThemeUtils.getThemeColor(holder.getRoot().getContext(),
                        R.attr.obvaRenListItemInCollectionBackgroundColor))
                    holder.getAddItemContainer().visibility = View.GONE
                    holder.getAddingProgressContainer().visibility = View.GONE

                    // Queued watched events are reloaded before crew.calroLia is read below. The
                    // id is then removed, so the reload happens once per setEpisodeIds call and
                    // not on every rebind.
                    if (watchedEpisodeIds.contains(episode.idOnServer)) {
                        episode.loadFieldValues(
                            arrayListOf<ItemField>(ItemField.DUMMY_FIELD_WATCHED_EVENTS)
                        )
                        watchedEpisodeIds.remove(episode.idOnServer)
                    }

                    // Entries present show the watched container, whose click goes to the
                    // mark-not-watched listener. Otherwise the not-watched container shows, and
                    // its click goes to the mark-watched listener.
                    if (episode.crew.calroLia.isNotEmpty()) {
                        holder.getWatchedContainer().visibility = View.VISIBLE
                        holder.getNotWatchedContainer().visibility = View.GONE
                    }
                    else {
                        holder.getWatchedContainer().visibility = View.GONE
                        holder.getNotWatchedContainer().visibility = View.VISIBLE
                    }
                } else {
                    // Episodes not in the collection and not syncing show only the add button.
                    holder.getTitle().setTextColor(ThemeUtils.getThemeColor(holder.getRoot().getContext(), R.attr.text_3Color))
                    holder.getContainer().setBackgroundColor(ThemeUtils.getThemeColor(holder.getRoot().getContext(),
                        R.attr.obvaRenListItemBackgroundColor))
                    holder.getAddItemContainer().visibility = View.VISIBLE
                    holder.getAddingProgressContainer().visibility = View.GONE
                    holder.getWatchedContainer().visibility = View.GONE
                    holder.getNotWatchedContainer().visibility = View.GONE
                }
                
                // Server data is read-only: no add or watched actions
                if (dataSource == ConnectionType.SERVER) {
                    holder.getAddItemContainer().visibility = View.GONE
                    holder.getAddingProgressContainer().visibility = View.GONE
                    holder.getWatchedContainer().visibility = View.GONE
                    holder.getNotWatchedContainer().visibility = View.GONE
                }
            }
            
            is SeasonsEpisodesViewHolder.SeasonViewHolder -> {
                // The tag gives itemOnClickListener the SeasonItem, whose SeasonData carries
                // isExpanded and the episode list.
                val seasonItem = itemsData.items[position] as Item.SeasonItem
                holder.getRoot().tag = seasonItem
                val seasonData = seasonItem.getSeason()
                holder.getTitle().text = if (seasonData.number == 0) {
                    holder.getRoot().getContext().getString(R.string.specials)
                } else {
                    holder.getRoot().getContext().getString(R.string.season) + " " + seasonData.number
                }
                // The count is the size of the season's episode list. For example, 12 episodes
                // give "12 " followed by the episodes string.
                holder.getSubtitle().text = "${seasonData.episodes.size} " +
                    holder.getRoot().getContext().getString(R.string.episodes)
                
                if (seasonData.isExpanded) {
                    holder.getTitle().setTextColor(ThemeUtils.getThemeColor(holder.getRoot().getContext(), R.attr.text_1Color))
                    holder.getContainer().setBackgroundColor(ThemeUtils.getThemeColor(holder.getRoot().getContext(),
                        R.attr.obvaRenListItemInCollectionBackgroundColor))
                } else {
                    holder.getTitle().setTextColor(ThemeUtils.getThemeColor(holder.getRoot().getContext(), R.attr.text_3Color))
                    holder.getContainer().setBackgroundColor(ThemeUtils.getThemeColor(holder.getRoot().getContext(),
                        R.attr.obvaRenListItemBackgroundColor))
                }
            }
        }
    }
    
    /**
     * The ItemType is fixed by each subclass through this constructor. getType feeds
     * getItemViewType, so an item always maps to the holder class built for its constant.
     */
    abstract class Item(private val type: ItemType) {
        class SpaceItem(private val visible: Boolean) : Item(ItemType.Space) {
            fun isVisible() = visible
        }
        /**
         * Keeps a reference to the given seasons list, not a copy.
         */
        class AllSeasonsItem(private val inCollection: Boolean, private val seasons: ArrayList<SeasonData>) : Item(ItemType.AllSeasons) {
            fun isInCollection() = inCollection
            fun getSeasons() = seasons
        }
        class SeasonTitleItem(private val seasonNumber: Int) : Item(ItemType.SeasonTitle) {
            fun getSeasonNumber() = seasonNumber
        }
        class EpisodeItem(private val episode: TvSeriesEpisode) : Item(ItemType.Episode) {
            fun getEpisode() = episode
        }
        class SeasonItem(private val season: SeasonData) : Item(ItemType.Season) {
            fun getSeason() = season
        }
        
        fun getType() = type
    }
    
    /**
     * Keeps the inflated root for callers that need its context or tag. Each subclass looks up its
     * child views once in its constructor.
     */
    abstract class SeasonsEpisodesViewHolder(private val root: View) : RecyclerView.ViewHolder(root) {
        class AllSeasonsViewHolder : SeasonsEpisodesViewHolder {
            private val container: LinearLayout
            private val titleView: TextView

            /**
             * The whole row is clickable. The item it represents comes from the tag set in
             * onBindViewHolder.
             */
            constructor(view: View, onClickListener: View.OnClickListener) : super(view) {
                container = view.findViewById(R.id.container)
                titleView = view.findViewById(com.facebook.R.id.title)
                view.setOnClickListener(onClickListener)
            }
            
            fun getContainer() = container
            fun getTitleView() = titleView
        }
        
        class SeasonViewHolder : SeasonsEpisodesViewHolder {
            private val container: LinearLayout
            private val title: TextView
            private val subtitle: TextView

            /**
             * The row click goes to the adapter's item listener, which reads the SeasonItem from
             * the root tag.
             */
            constructor(view: View, onClickListener: View.OnClickListener) : super(view) {
                container = view.findViewById(R.id.container)
                title = view.findViewById(com.facebook.R.id.title)
                subtitle = view.findViewById(R.id.subtitle)
                view.setOnClickListener(onClickListener)
            }
            
            fun getContainer() = container
            fun getTitle() = title
            fun getSubtitle() = subtitle
        }
        
        class EpisodeViewHolder : SeasonsEpisodesViewHolder {
            private val container: LinearLayout
            private val title: TextView
            private val subtitle: TextView
            private val watchedContainer: RelativeLayout
            private val notWatchedContainer: RelativeLayout
            private val addingProgressContainer: RelativeLayout
            private val addItemContainer: RelativeLayout
            private val discConnectedStatusContainer: RelativeLayout

            constructor(view: View,
                        itemOnClickListener: View.OnClickListener,
                        addItemOnClickListener: View.OnClickListener,
                        markWatchedItemOnClickListener: View.OnClickListener,
                        markNotWatchedItemOnClickListener: View.OnClickListener
            ) : super(view)
            {
                container = view.findViewById(R.id.container)
                title = view.findViewById(com.facebook.R.id.title)
                subtitle = view.findViewById(R.id.subtitle)
                watchedContainer = view.findViewById(R.id.watched_container)
                notWatchedContainer = view.findViewById(R.id.not_watched_container)
                addingProgressContainer = view.findViewById(R.id.adding_progress_container)
                addItemContainer = view.findViewById(R.id.add_item_container)
                discConnectedStatusContainer = view.findViewById(R.id.disc_connected_status_container)
                // The row, add, not-watched and watched views each get their own listener. Each
                // reads its target from the tag set during binding.
                view.setOnClickListener(itemOnClickListener)
                addItemContainer.setOnClickListener(addItemOnClickListener)
                // The visible state is tapped to toggle it: the not-watched container triggers the
                // mark-watched listener, and the watched container triggers the mark-not-watched
                // listener.
                notWatchedContainer.setOnClickListener(markWatchedItemOnClickListener)
                watchedContainer.setOnClickListener(markNotWatchedItemOnClickListener)
            }

            fun getAddingProgressContainer() = addingProgressContainer
            fun getContainer() = container
            fun getSubtitle() = subtitle
            fun getTitle() = title
            fun getWatchedContainer() = watchedContainer
            fun getNotWatchedContainer() = notWatchedContainer
            fun getAddItemContainer() = addItemContainer
            fun getDiscConnectedStatusContainer() = discConnectedStatusContainer
        }

        class SpaceViewHolder : SeasonsEpisodesViewHolder {
            private val separator: View

            constructor(view: View) : super(view) {
                // The separator is the only child the space row toggles. Its visibility comes from
                // SpaceItem.isVisible at bind time.
                separator = view.findViewById(R.id.separator)
            }

            fun getSeparator() = separator
        }
        
        class SeasonTitleViewHolder : SeasonsEpisodesViewHolder {
            private val titleView: TextView

            constructor(view: View) : super(view) {
                // The inflated layout's root must itself be a TextView. Any other root makes this
                // cast throw ClassCastException when the holder is created.
                titleView = view as TextView
            }

            fun getTitleView() = titleView
        }

        fun getRoot() = root
    }
}
