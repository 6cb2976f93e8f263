/*
 * Shows another user's collection from the server, either as a list or as a wall of covers, with a
 * horizontal selector that switches between the whole collection, recently watched titles and
 * recently added titles. A reload first fetches only per-section counts and builds one empty
 * placeholder per title. The adapters then bind these placeholders. An unloaded row pushes a
 * window of positions to a range worker thread, and a loaded row without a cover queues itself for
 * a cover worker thread. Both workers post adapter refreshes through the main handler, and the
 * reload waits on their gates before refetching.
 */
package app.blacklist;

import app.api.ApiCall;
import app.api.ApiEndpoint;
import app.database.ItemDatabase;
import app.image.CoverImages;
import app.itemdetails.ItemDetailsFragment;
import app.movies.ConnectionType;
import app.movies.Country;
import app.movies.DiscType;
import app.movies.Language;
import app.movies.ItemType;
import app.movies.SortOption;
import app.movies.SortOrder;
import app.params.CommandResponseParser;
import app.profile.UserProfileFragment;
import app.ui.MediaTypeIcons;
import app.ui.NavigationHelper;
import app.ui.ScreenFragment;
import app.ui.ThemeUtils;
import app.ui.Transitions;
import app.util.Gate;
import api.response.GenericApiResponseParser;
import settings.AppSettings;
import settings.SettingsDefaults;
import settings.SettingKey;
import ui.dialogs.DialogHelper;
import ui.dialogs.ErrorDialog;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import dk.alvelor.mymoviesforandroidcore.MyMoviesApp;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.common.views.HorizontalListView;
import dk.alvelor.mymoviesforandroidcore.ui.common.views.OverflowMenuLayout;
import dk.alvelor.mymoviesforandroidcore.ui.common.views.SearchViewWithoutSuggestions;
import dk.alvelor.mymovies4forandroidfree.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The items list is shared by three threads. The main thread binds it, the range worker fills it
 * in place through applyElements, and the reload task clears it in the background. The reloading
 * flag and the two gates keep a worker step from overlapping a reload.
 */
public class FriendCollectionFragment extends ScreenFragment
{
    private String userName;
    private String friendKey;
    private String displayName;
    private String avatarUrl;
    /**
     * One entry per title, in server order. Each entry's position is 1-based. parseSections
     * creates the list as placeholders, applyElements fills the entries in place, and a reload
     * replaces the whole list.
     */
    private ArrayList<CollectionItem> items;
    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Together with lastScrollTime and scrollSpeed, this lets the scroll listener estimate how
     * many rows per second the list moves.
     */
    private int firstVisibleIndex;
    private long lastScrollTime;
    private double scrollSpeed;
    /**
     * While false, both adapters bind rows without queueing page ranges or covers. A fast scroll
     * clears it, and a slow scroll or an idle scroll state sets it again.
     */
    private boolean loadImages;
    /**
     * Ends the range worker's loop. onDestroy sets it.
     */
    private boolean destroyed;
    private ViewMode viewMode;
    private SortOrder sortDirection;
    private SortOption sortField;

    /**
     * Set on the main thread when a reload starts, and cleared by the reload task once both worker
     * gates have passed. A worker that finishes a step while it is set drops that step's refresh.
     */
    private boolean reloading;
    /**
     * Pending page windows. The range worker pops the newest one and discards the rest, so only
     * the latest scroll position gets loaded.
     */
    private Stack<PageRange> rangeStack;
    /**
     * The range worker closes this during a load step. reloadSections awaits it, so a reload does
     * not clear items while applyElements is writing into them.
     */
    private Gate rangeGate;
    /**
     * Opened whenever a window is pushed. The range worker closes it and then waits on it once the
     * stack is empty.
     */
    private Gate rangeRequests;
    private Thread rangeThread;
    /**
     * Checked by startRangeThread before it creates a worker. The range worker sets it when a load
     * fails and then exits.
     */
    private boolean errorShown;

    /**
     * Ends the cover worker's loop. onDestroy sets it.
     */
    private boolean coverThreadStopped;
    private Thread coverThread;
    /**
     * The cover worker closes this during each download step. reloadSections awaits it before
     * clearing the items whose bitmaps it would recycle.
     */
    private Gate coverGate;
    private Gate coverRequests;
    /**
     * Items waiting for a cover download, oldest first. It holds at most 15 entries, and
     * queueCover drops the oldest to make room.
     */
    private Queue<CollectionItem> coverQueue;
    /**
     * The item the cover worker is downloading right now. queueCover checks it so that item is not
     * queued a second time.
     */
    private CollectionItem currentCover;

    /**
     * The selector is an endless-looking strip of the three collection types, extended by 10
     * entries whenever the selection nears either end.
     */
    private WeekAdapter weekAdapter;
    private HorizontalListView weekList;
    private List<WeekItem> weekItems;
    /**
     * Width of the widest of the three labels. Every selector cell uses this width, so cell i lies
     * at i times this width.
     */
    private float weekItemWidth;
    private float weekItemHalfWidth;
    /**
     * Scroll position that centres the entry at weekCenterIndex. Every other entry's scroll
     * position is derived from it in steps of weekItemWidth.
     */
    private float weekScrollOffset;
    private int weekCenterIndex;
    /**
     * Entry currently under the selector's centre. It differs from lastSelectedWeekIndex until the
     * selection is committed with setCollectionType.
     */
    private int selectedWeekIndex;
    private int lastSelectedWeekIndex;
    /**
     * Set after the strip is built or extended. The next onScrolled that reaches an edge clears it
     * instead of extending again.
     */
    private boolean weekListLoading;
    private CollectionType collectionType;
    /**
     * Type that buildWeeks places at the centre entry.
     */
    private CollectionType initialType;

    private RelativeLayout toolbar;
    private LinearLayout titleContainer;
    private SearchViewWithoutSuggestions searchView;
    private MenuItem menuItem;
    private View toolbarView;
    private OverflowMenuLayout overflowMenu;
    private TextView listModeButton;
    private TextView sortModeButton;
    private TextView sortDirectionButton;
    private AsyncTask<Void, Void, Bitmap> avatarTask;
    private RefreshTask searchTask;
    /**
     * Timer that holds back searching until typing pauses. onDestroy cancels it.
     */
    private Timer searchTimer;
    private String searchFilter;
    private Handler mainHandler;
    /**
     * Reloads using the current collection type, and so also the current searchFilter and sort
     * settings.
     */
    private Runnable refreshRunnable;

    /**
     * The chosen mode is saved as an ordinal, so reordering these constants changes what a stored
     * value means.
     */
    private enum ViewMode
    {
        LIST,
        WALL
    }

    /**
     * Saved as an ordinal under FRIENDS_COLLECTION_LIST_TYPE, and onCreate looks it up by index,
     * so the constant order is part of the stored format.
     */
    private enum CollectionType
    {
        COLLECTION,
        RECENTLY_WATCHED,
        RECENTLY_ADDED,
    }

    /**
     * Window of 1-based, inclusive item positions to fetch. Both ends stay -1 until computeRange
     * sets them.
     */
    private class PageRange
    {
        int from;
        int to;

        PageRange()
        {
            from = -1;
            to = -1;
        }
    }

    /**
     * A title slot. It stays a placeholder until applyElements fills it and sets loaded. Every
     * string starts empty rather than null, so binders can call methods such as replace on
     * unfilled fields. CollectionItem does not override equals, so equals comparisons between
     * items are identity checks.
     */
    private class CollectionItem
    {
        boolean loaded;
        int position;
        boolean sectionStart;
        String sectionLetter;

        public String title;
        String coverUrl;
        Bitmap cover;
        String lentDue;
        public String mediaType;
        String elementType;
        String id;
        String genres;
        String productionYear;
        String group;
        String addedDate;
        String addedDateFormatted;
        String collectionNumber;
        String lastWatched;
        String lastWatchedFormatted;
        String country;
        public String languageCode;

        CollectionItem()
        {
            loaded = false;
            position = -1;
            sectionStart = false;
            sectionLetter = "";
            title = "";
            coverUrl = "";
            cover = null;
            lentDue = "";
            mediaType = "";
            elementType = "";
            id = "";
            genres = "";
            productionYear = "";
            group = "";
            addedDate = "";
            addedDateFormatted = "";
            collectionNumber = "";
            lastWatched = "";
            lastWatchedFormatted = "";
            country = "";
            languageCode = "";
        }
    }

    private class WeekItem
    {
        private String label;
        private CollectionType type;

        WeekItem(CollectionType type)
        {
            this.label = null;
            this.type = type;
        }

        /**
         * Resolves the string resource on first use and caches it. Because it calls getString, the
         * fragment must be attached at that point.
         */
        public String getLabel()
        {
            if (this.label == null)
            {
                switch (type)
                {
                    case COLLECTION:
                        label = getString(R.string.tab_collection);
                        break;
                    case RECENTLY_ADDED:
                        label = getString(R.string.recently_added);
                        break;
                    case RECENTLY_WATCHED:
                        label = getString(R.string.recently_watched);
                        break;
                    default:
                        label = getString(R.string.tab_collection);
                        break;
                }
            }
            return this.label;
        }

        public CollectionType getType()
        {
            return type;
        }
    }

    /**
     * Renders the type selector's cells. Taps and selection are handled by WeekScrollListener, not
     * by list item clicks.
     */
    private class WeekAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return weekItems.size();
        }

        @Override
        public Object getItem(int i)
        {
            return weekItems.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View container = null;
            TextView labelView = null;

            WeekItem item = weekItems.get(position);

            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                container = inflater.inflate(R.layout.releases_list_week_selector_item, parent, false);
                // Each cell gets the same fixed width, which the centring arithmetic in
                // WeekScrollListener relies on.
                container.setLayoutParams(new AbsListView.LayoutParams((int) weekItemWidth, (int) getResources().getDimension(
                        R.dimen.toolbar_height)));
                container.setPadding(0, 0, 0, 0);
                labelView = (TextView) container.findViewById(R.id.week_label);
            }
            else
            {
                container = convertView;
                labelView = (TextView) convertView.findViewById(R.id.week_label);
            }

            labelView.setText(item.getLabel());
            labelView.setTag(item);

            // The colour is reset before the selected check because recycled views keep the colour
            // of their previous position.
            labelView.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_8Color));

            if (selectedWeekIndex == position)
            {
                labelView.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));
            }

            return container;
        }
    }

    /**
     * Groups items into rows of columnCount covers. A new row starts whenever a row is full or a
     * new section begins. The grouping happens once, at construction, so a list that is replaced
     * needs a new WallAdapter, while in-place updates to items show on notifyDataSetChanged.
     */
    private class WallAdapter extends BaseAdapter
    {
        private class WallSection
        {
            int remainingSlots = 0;
            boolean hasHeader = false;
            String header = "";
            ArrayList<CollectionItem> items = new ArrayList<>();

            WallSection(int columnCount)
            {
                remainingSlots = columnCount;
            }
        }

        private ArrayList<WallSection> rows;
        private int columnCount = 0;
        private int thumbWidth = 0;
        private int thumbHeight = 0;

        WallAdapter()
        {
            this.rows = new ArrayList<>();

            DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
            int w = dm.widthPixels;
            int h = dm.heightPixels;
            // cw is the shorter screen side and ch the longer one. Which one sizes the covers
            // depends on the current orientation.
            int cw = Math.min(w, h);
            int ch = Math.max(w, h);

            float divider = getActivity().getResources().getDimension(R.dimen.full_cover_divider);

            int orientation = getActivity().getResources().getConfiguration().orientation;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                this.columnCount = getActivity().getResources().getBoolean(R.bool.isTablet) ? 8 : 3;
            }
            else
            {
                this.columnCount = getActivity().getResources().getBoolean(R.bool.isTablet) ? 5 : 3;
            }

            // For example, with cw of 1080, a divider of 16 and 3 columns, (1080 - 4 × 16) / 3 =
            // 338.67, floored to 338. The height is 338 × 1.4 = 473.2, truncated to 473.
            this.thumbWidth = (int) Math.floor((cw - (columnCount + 1) * divider) / columnCount);
            this.thumbHeight = (int) (this.thumbWidth * 1.4f);

            // In landscape, the size is recomputed from the longer side because the row then spans
            // that side.
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                this.thumbWidth = (int) Math.floor((ch - (columnCount + 1) * divider) / columnCount);
                this.thumbHeight = (int) (this.thumbWidth * 1.4f);
            }

            // Rows hold the same CollectionItem objects as items, so the range worker's in-place
            // fills appear without regrouping.
            buildRows();
        }

        /**
         * Puts a slot back to its empty state at full cover size. It is used before an item is
         * loaded, or when it has no cover yet.
         */
        private void clearThumbs(View view)
        {
            ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
            ImageView bg = (ImageView) view.findViewById(R.id.thumb_background);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
            params.width = thumbWidth;
            params.height = thumbHeight;
            params.setMargins(0, 0, 0, 0);
            thumb.setLayoutParams(params);

            thumb.setImageBitmap(null);
            thumb.setVisibility(View.INVISIBLE);

            // The plain placeholder, the size of the cover, shows until a cover does (a title with none keeps it).
            bg.setImageBitmap(null);
            bg.setLayoutParams(new RelativeLayout.LayoutParams(thumbWidth, thumbHeight));
            bg.setVisibility(View.VISIBLE);
        }

        /**
         * Sizes the cover and its background for the item's disc type and cover shape, then shows
         * the cover. It only fades the cover in when the view was last bound to a different item.
         */
        private void bindWallThumb(View view, CollectionItem item)
        {
            if (view == null)
            {
                return;
            }

            ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
            ImageView bg = (ImageView) view.findViewById(R.id.thumb_background);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
            DiscType mediaType = DiscType.Companion.fromLabel(item.mediaType);
            // Only Blu-ray, HD DVD and 4K Ultra HD items qualify, and only once a cover is present
            // whose dimensions CoverImages classes as wide.
            boolean coverWideOrTablet = (mediaType == DiscType.BLU_RAY ||
                                                 mediaType == DiscType.HD_DVD ||
                                                 mediaType == DiscType._4K_ULTRA_HD) &&
                                                item.cover != null &&
                                                CoverImages.isWideOrTablet(new Point(item.cover.getWidth(), item.cover.getHeight()));

            if (coverWideOrTablet)
            {
                params.width = thumbWidth;
                // The cover is shortened and pushed down so that a band of the background shows
                // above it. With a thumbHeight of 473, the height becomes 408 and the top margin
                // 57.
                params.height = ((int) (0.8643 * thumbHeight));
                params.setMargins(0, ((int) (0.1214 * thumbHeight)), 0, 0);
            }
            else
            {
                params.width = thumbWidth;
                params.height = thumbHeight;
                params.setMargins(0, 0, 0, 0);
            }
            thumb.setLayoutParams(params);

            RelativeLayout.LayoutParams bgParams = (RelativeLayout.LayoutParams) bg.getLayoutParams();
            bgParams.width = thumbWidth;
            bgParams.height = thumbHeight;
            bgParams.setMargins(0, 0, 0, 0);
            bg.setLayoutParams(bgParams);

            if (item.cover != null)
            {
                // The view's tag still holds the item it was bound to before, because bindWallItem
                // sets the new tag only after this runs.
                CollectionItem old = (CollectionItem) view.getTag();

                // If the view was bound to a different item, both images are hidden and then faded
                // in below. Redrawing the same item, for example after notifyDataSetChanged, shows
                // it at once without animating again.
                if (old == null || !old.equals(item))
                {
                    thumb.setVisibility(View.INVISIBLE);
                    bg.setImageBitmap(null);
                    bg.setVisibility(View.INVISIBLE);
                }
                else
                {
                    thumb.setVisibility(View.VISIBLE);
                    bg.setVisibility(View.VISIBLE);
                }

                // The background drawable is chosen from the disc type only for wide covers. Other
                // covers get an empty background.
                if (CoverImages.isWideOrTablet(new Point(item.cover.getWidth(), item.cover.getHeight())))
                {
                    if (mediaType == DiscType.HD_DVD)
                    {
                        bg.setImageResource(R.drawable.bg_hddvd);
                    }
                    else if (mediaType == DiscType.BLU_RAY)
                    {
                        bg.setImageResource(R.drawable.bg_blu_ray);
                    }
                    else if (mediaType == DiscType._4K_ULTRA_HD)
                    {
                        bg.setImageResource(R.drawable.bg_4k_ultra_hd);
                    }
                    else
                    {
                        bg.setImageBitmap(null);
                    }
                }
                else
                {
                    bg.setImageBitmap(null);
                }

                thumb.setImageBitmap(item.cover);

                if (old == null || !old.equals(item))
                {
                    thumb.startAnimation(Transitions.fadeIn(thumb, 150));
                    bg.startAnimation(Transitions.fadeIn(bg, 150));
                }
            }
            else
            {
                thumb.setVisibility(View.INVISIBLE);
                bg.setImageBitmap(null);
                bg.setVisibility(View.INVISIBLE);
            }
        }

        private void clearTitle(View view)
        {
            TextView title = (TextView) view.findViewById(com.facebook.R.id.title);
            title.getLayoutParams().width = thumbWidth;
            title.setText("");

            View isLentLabel = view.findViewById(R.id.is_lent_label);
            isLentLabel.setVisibility(View.GONE);

            View prereleaseLabel = view.findViewById(R.id.prerelease_label);
            prereleaseLabel.setVisibility(View.GONE);
        }

        private void bindWallTitle(View view, CollectionItem item)
        {
            TextView title = (TextView) view.findViewById(com.facebook.R.id.title);
            title.getLayoutParams().width = thumbWidth;
            title.setText(item.title);

            View lentLabel = view.findViewById(R.id.is_lent_label);
            boolean isLent = hasLentDue(item);
            lentLabel.setVisibility(isLent ? View.VISIBLE : View.GONE);

            View preReleaseLabel = view.findViewById(R.id.prerelease_label);
            preReleaseLabel.setVisibility(View.GONE);
        }

        /**
         * A loaded item shows its title and either its cover or an empty placeholder. An empty
         * placeholder queues the cover download when loadImages is set. An unloaded item is
         * blanked and, when loadImages is set, asks for the page window around it.
         */
        private void bindWallItem(View view, CollectionItem item)
        {
            if (item.loaded)
            {
                bindWallTitle(view, item);

                if (item.cover == null)
                {
                    clearThumbs(view);
                    if (loadImages) queueCover(item);
                }
                else
                {
                    bindWallThumb(view, item);
                }
            }
            else
            {
                clearTitle(view);
                clearThumbs(view);

                if (loadImages)
                {
                    PageRange range = computeRange(item);
                    queueRange(range);
                }
            }

            // The tag is written last so that bindWallThumb can compare the previous item with the
            // new one.
            view.setTag(item);
        }

        /**
         * Inflates one column slot of a wall row. The slot's click target reads the item from its
         * tag, which getView sets.
         */
        private View createWallItem(Context context, ViewGroup parent, int position)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            View converView = inflater.inflate(R.layout.collection_item_flat_wall, parent, false);
            // Each column slot gets its own id so getView can find it again in the row
            converView.findViewById(R.id.item).setId(123456 + position);

            converView.findViewById(R.id.thumb_container).setOnClickListener(itemClickListener);

            float divider = getResources().getDimension(R.dimen.full_cover_divider);
            float dividerShadow = getResources().getDimension(R.dimen.collection_list_item_flat_mode_box_sets_shadow_width);

            // Slots after the first get a left margin of the divider minus the shadow width. The
            // first slot has no margin.
            if (position > 0)
            {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins((int) (divider - dividerShadow), 0, 0, 0);
                converView.setLayoutParams(params);
            }

            converView.findViewById(R.id.thumb_container_with_shadow).getLayoutParams().height = thumbHeight;

            return converView;
        }

        /**
         * Example with 3 columns and items A (starts section 'A'), B, C, D, then E (starts section
         * 'B'). The rows are [A,B,C] with header A, then [D] without a header, then [E] with
         * header B.
         */
        private void buildRows()
        {
            this.rows.clear();

            // The do-while below reads items.get(0) before checking the size, so an empty list has
            // to return here.
            if (items.size() == 0)
            {
                return;
            }

            WallSection currentSection = null;

            int i = 0;
            do
            {
                if (items.get(i).sectionStart)
                {
                    // A section start closes the current row, even if it is only partly filled, so
                    // every header begins a row.
                    if (currentSection != null)
                    {
                        rows.add(currentSection);
                    }

                    currentSection = new WallSection(columnCount);
                    currentSection.hasHeader = true;
                    currentSection.header = items.get(i).sectionLetter;
                }
                else
                {
                    if (currentSection == null)
                    {
                        currentSection = new WallSection(columnCount);
                    }
                }

                if (currentSection.remainingSlots > 0)
                {
                    currentSection.items.add(items.get(i));
                    currentSection.remainingSlots--;
                }
                else
                {
                    // A full row is closed and continued in a new row without a header.
                    rows.add(currentSection);
                    currentSection = new WallSection(columnCount);
                    currentSection.items.add(items.get(i));
                    currentSection.remainingSlots--;
                }

                i++;
            }
            while (i != items.size());

            rows.add(currentSection);
        }

        @Override
        public int getCount()
        {
            return rows.size();
        }

        @Override
        public Object getItem(int i)
        {
            return rows.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        /**
         * Row views are built with columnCount slots once, then reused. Each slot is found again
         * by its computed id and rebound to this row's items.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            RelativeLayout sectionContainer = null;
            TextView sectionTitle = null;

            LinearLayout rowContainer = null;

            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.friend_collection_list_wall_mode_item,
                        null);

                rowContainer = (LinearLayout) convertView.findViewById(R.id.items_container);

                for (int i = 0; i < columnCount; ++i)
                {
                    View view = createWallItem(getActivity(), rowContainer, i);

                    rowContainer.addView(view);
                }
            }
            else
            {
                rowContainer = (LinearLayout) convertView.findViewById(R.id.items_container);
            }

            sectionContainer = (RelativeLayout) convertView.findViewById(R.id.section_title_container);
            sectionTitle = (TextView) convertView.findViewById(R.id.section_title);

            WallSection section = rows.get(position);

            // Letter headers only appear when the whole collection is sorted by title.
            if (section.hasHeader && sortField == SortOption.TITLE &&
                    collectionType == CollectionType.COLLECTION)
            {
                sectionTitle.setText(section.header.toUpperCase());
                sectionContainer.setVisibility(View.VISIBLE);
            }
            else
            {
                sectionContainer.setVisibility(View.GONE);
            }

            for (int i = 0; i < columnCount; ++i)
            {
                View itemView = rowContainer.findViewById(123456 + i);

                // Slots beyond this row's items are hidden. Their tag is cleared so a stray click
                // finds no item.
                if (i < section.items.size())
                {
                    bindWallItem(itemView, section.items.get(i));
                    View container = itemView.findViewById(R.id.thumb_container);
                    container.setClickable(true);
                    itemView.setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.thumb_container).setTag(section.items.get(i));
                }
                else
                {
                    View container = itemView.findViewById(R.id.thumb_container);
                    container.setClickable(false);
                    itemView.setVisibility(View.GONE);
                    itemView.findViewById(R.id.thumb_container).setTag(null);
                }
            }

            return convertView;
        }

        private OnClickListener itemClickListener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CollectionItem item = (CollectionItem) v.getTag();

                if (item == null)
                {
                    return;
                }

                FriendCollectionFragment.this.openItemDetails(item);
            }
        };
    }

    /**
     * List mode, with one row per item and a letter header on each section's first row.
     */
    private class ListAdapter2 extends BaseAdapter
    {
        private void clearThumb(View view)
        {
            ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
            thumb.setImageBitmap(null);
            thumb.setVisibility(View.INVISIBLE);
        }

        private void clearTexts(View view)
        {
            TextView title = (TextView) view.findViewById(com.facebook.R.id.title);
            title.setText("");

            TextView collectionNumber = (TextView) view.findViewById(R.id.collection_number);
            collectionNumber.setText("");

            TextView group = (TextView) view.findViewById(R.id.group);
            group.setText("");

            TextView productionYear = (TextView) view.findViewById(R.id.production_year);
            productionYear.setText("");

            TextView genres = (TextView) view.findViewById(R.id.genres);
            genres.setText("");

            View isLentLabel = view.findViewById(R.id.is_lent_label);
            isLentLabel.setVisibility(View.GONE);

            View prereleaseLabel = view.findViewById(R.id.prerelease_label);
            prereleaseLabel.setVisibility(View.GONE);

            View discType = view.findViewById(R.id.disc_type);
            discType.setVisibility(View.INVISIBLE);
        }

        private void bindDetails(View view, CollectionItem item)
        {
            TextView title = (TextView) view.findViewById(com.facebook.R.id.title);
            title.setText(item.title);

            TextView collectionNumber = (TextView) view.findViewById(R.id.collection_number);
            // A collection number shows as, for example, "#12 ", and nothing is shown for "-1" or
            // an empty value.
            collectionNumber.setText(!"-1".equals(item.collectionNumber) &&
                    !TextUtils.isEmpty(item.collectionNumber) ?
                    "#" + item.collectionNumber + " " : "");

            TextView group = (TextView) view.findViewById(R.id.group);
            group.setText(ItemDatabase.instance.getGroupLabel(getActivity(), item.group));

            TextView productionYear = (TextView) view.findViewById(R.id.production_year);
            // A production year equal to any of these listed values, or empty, prints nothing. Any
            // other year prints followed by a space.
            if (!"1753".equals(item.productionYear) &&
                    !"1900".equals(item.productionYear) &&
                    !"0".equals(item.productionYear) &&
                    !"-1".equals(item.productionYear) &&
                    !TextUtils.isEmpty(item.productionYear))
            {
                productionYear.setText(item.productionYear + " ");
            }
            else
            {
                productionYear.setText("");
            }

            TextView genres = (TextView) view.findViewById(R.id.genres);
            // The third text line depends on the collection type. For the whole collection it
            // shows genres, turning "Drama|Comedy" into "Drama, Comedy". For recently added it
            // shows the added date, and for recently watched it shows the last-watched date or a
            // not-watched text.
            if (collectionType == CollectionType.COLLECTION)
            {
                genres.setText(item.genres.replace("|", ", "));
            }
            else if (collectionType == CollectionType.RECENTLY_ADDED)
            {
                genres.setText(item.addedDateFormatted);
            }
            else if (collectionType == CollectionType.RECENTLY_WATCHED)
            {
                if (TextUtils.isEmpty(item.lastWatched))
                {
                    genres.setText(getString(R.string.not_watched));
                }
                else
                {
                    genres.setText(String.format(getString(R.string.last_watched_on), item.lastWatchedFormatted));
                }
            }

            boolean isLent = hasLentDue(item);

            View lentLabel = view.findViewById(R.id.is_lent_label);
            lentLabel.setVisibility(isLent ? View.VISIBLE : View.GONE);

            View preReleaseLabel = view.findViewById(R.id.prerelease_label);
            preReleaseLabel.setVisibility(View.GONE);

            ImageView discType = ((ImageView) view.findViewById(R.id.disc_type));
            MediaTypeIcons.setMediaTypeIcon(discType,
                    parseMediaType(item.elementType),
                    false,
                    false,
                    "",
                    DiscType.Companion.fromLabel(item.mediaType));

            view.findViewById(R.id.disc_type).setVisibility(View.VISIBLE);
        }

        /**
         * Same show-or-fade rule as bindWallThumb. The view's tag still holds the previously bound
         * item when this runs from bindItem.
         */
        private void bindThumb(View view, CollectionItem item)
        {
            if (view == null)
            {
                return;
            }

            ImageView thumb = (ImageView) view.findViewById(R.id.thumb);

            if (item.cover != null)
            {
                CollectionItem old = (CollectionItem) view.getTag();

                if (old == null || !old.equals(item))
                {
                    thumb.setVisibility(View.INVISIBLE);
                }
                else
                {
                    thumb.setVisibility(View.VISIBLE);
                }

                thumb.setImageBitmap(item.cover);

                if (old == null || !old.equals(item))
                {
                    thumb.startAnimation(Transitions.fadeIn(thumb, 150));
                }
            }
            else
            {
                thumb.setVisibility(View.INVISIBLE);
                thumb.setImageBitmap(null);
            }
        }

        /**
         * Works like bindWallItem for a list row. A loaded item without a cover queues it, and an
         * unloaded item queues its page window. Both only happen while loadImages is set.
         */
        private void bindItem(View view, CollectionItem item)
        {
            if (item.loaded)
            {
                bindDetails(view, item);

                if (item.cover == null)
                {
                    clearThumb(view);
                    if (loadImages) queueCover(item);
                }
                else
                {
                    bindThumb(view, item);
                }
            }
            else
            {
                clearTexts(view);
                clearThumb(view);

                if (loadImages)
                {
                    PageRange range = computeRange(item);
                    queueRange(range);
                }
            }

            view.setTag(item);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int i)
        {
            return items.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            RelativeLayout sectionContainer = null;
            TextView sectionTitle = null;

            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.friend_collection_list_list_mode_item,
                        null);
                convertView.setOnClickListener(itemClickListener);
            }

            if (items.size() < position)
            {
                return convertView;
            }

            CollectionItem item = items.get(position);
            // The tag is set here for the row click listener. bindItem sets the same item again
            // after comparing.
            convertView.setTag(item);

            sectionContainer = (RelativeLayout) convertView.findViewById(R.id.section_title_container);
            sectionTitle = (TextView) convertView.findViewById(R.id.section_title);

            if (item.sectionStart && collectionType == CollectionType.COLLECTION &&
                    sortField == SortOption.TITLE)
            {
                sectionTitle.setText(item.sectionLetter.toUpperCase());
                sectionContainer.setVisibility(View.VISIBLE);
            }
            else
            {
                sectionContainer.setVisibility(View.GONE);
            }

            bindItem(convertView, item);

            return convertView;
        }

        private OnClickListener itemClickListener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CollectionItem item = (CollectionItem) v.getTag();

                if (item == null)
                {
                    return;
                }

                FriendCollectionFragment.this.openItemDetails(item);
            }
        };
    }

    /**
     * Keeps the type under the selector's centre in selectedWeekIndex. It commits a change through
     * setCollectionType only when the index differs from the last committed one.
     * lastSelectedWeekIndex starts at 0 while selectedWeekIndex starts at weekCenterIndex, so the
     * first commit after setup loads the list.
     */
    class WeekScrollListener implements HorizontalListView.ChildEventListener
    {
        @Override
        public void onClick(View clickedView)
        {
            // A tap scrolls back to the entry at weekCenterIndex and selects it. If that differs
            // from the committed entry, it reloads.
            selectedWeekIndex = weekCenterIndex;
            weekList.smoothScrollTo((int) weekScrollOffset);

            if (lastSelectedWeekIndex != selectedWeekIndex)
            {
                setCollectionType(weekItems.get(selectedWeekIndex).getType());
                lastSelectedWeekIndex = selectedWeekIndex;
            }
        }

        @Override
        public void onChildPressed(View pressedView)
        {
        }

        @Override
        public void onLongClick(View view)
        {
        }

        @Override
        public void onScrolled(HorizontalListView listView, int visibleChildStart, int visibleChildEnd, int scrollPosition)
        {
            for (int i = visibleChildStart; i < visibleChildEnd; ++i)
            {
                if (i < 0 || i >= weekItems.size())
                {
                    break;
                }

                // Entry i sits (weekCenterIndex - i) cell widths before weekScrollOffset. With a
                // cell width of 200, a centre index of 10 and an offset of 1560, entry 11 sits at
                // 1760. A scroll position of 1700 falls within [1660, 1860), so entry 11 is
                // selected.
                float childCenterX =
                        (weekScrollOffset - (weekCenterIndex - i) * weekItemWidth);
                float scrollerCenterX = scrollPosition;

                if (scrollerCenterX < (childCenterX + weekItemHalfWidth) &&
                        (scrollerCenterX >= (childCenterX - weekItemHalfWidth)))
                {
                    selectedWeekIndex = i;
                    break;
                }
            }

            WeekItem selectedWeekItem = weekItems.get(selectedWeekIndex);

            // Visible cells are recoloured by comparing their tag, the bound WeekItem, with the
            // selected entry.
            for (int i = 0; i <= weekList.getLastVisiblePosition() - weekList.getFirstVisiblePosition(); ++i)
            {
                TextView labelView = (TextView) weekList.getChildAt(i).findViewById(R.id.week_label);
                if (labelView.getTag().equals(selectedWeekItem))
                {
                    labelView.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));
                }
                else
                {
                    labelView.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_8Color));
                }
            }

            // Within 3 entries of either end, 10 more entries are added on that side. While
            // weekListLoading is set, reaching an edge only clears the flag, so one scroll event
            // does not extend the strip twice.
            if (selectedWeekIndex <= 3)
            {
                if (!weekListLoading)
                {
                    prependWeeks();
                }
                else
                {
                    weekListLoading = false;
                }
            }

            if (selectedWeekIndex >= weekItems.size() - 3)
            {
                if (!weekListLoading)
                {
                    appendWeeks();
                }
                else
                {
                    weekListLoading = false;
                }
            }
        }

        @Override
        public void onScrollSettled(HorizontalListView listView, int finalPosition)
        {
            // Scroll position at which the selected entry is centred, computed the same way as in
            // onScrolled.
            float childCenterX = weekScrollOffset -
                                         (weekCenterIndex - selectedWeekIndex) * weekItemWidth;
            float scrollerCenterX = finalPosition;

            // If the scroll came to rest more than 3 pixels off centre, it snaps to the selected
            // entry.
            if (Math.abs(childCenterX - scrollerCenterX) > 3)
            {
                weekList.smoothScrollTo((int) childCenterX);
            }

            if (lastSelectedWeekIndex != selectedWeekIndex)
            {
                setCollectionType(weekItems.get(selectedWeekIndex).getType());
                lastSelectedWeekIndex = selectedWeekIndex;
            }
        }
    }

    /**
     * Adds 10 entries before the first one, stepping backwards through the cycle. RECENTLY_WATCHED
     * goes before COLLECTION, COLLECTION before RECENTLY_ADDED, and RECENTLY_ADDED before
     * RECENTLY_WATCHED. Because every existing index moves up by 10, the centre index, the
     * selection and the centring offset all shift by 10 entries. shiftBy then moves the view by
     * the same width, so nothing visibly jumps.
     */
    private void prependWeeks()
    {
        WeekItem lastItem = weekItems.get(0);
        List<WeekItem> newItems = new ArrayList<>(10);

        for (int i = 0; i < 10; ++i)
        {
            if (lastItem.getType() == CollectionType.COLLECTION)
            {
                lastItem = new WeekItem(CollectionType.RECENTLY_WATCHED);
            }
            else if (lastItem.getType() == CollectionType.RECENTLY_ADDED)
            {
                lastItem = new WeekItem(CollectionType.COLLECTION);
            }
            else if (lastItem.getType() == CollectionType.RECENTLY_WATCHED)
            {
                lastItem = new WeekItem(CollectionType.RECENTLY_ADDED);
            }
            else
            {
                lastItem = null;
            }

            newItems.add(0, lastItem);
        }

        weekCenterIndex += newItems.size();
        weekScrollOffset += weekItemWidth * newItems.size();
        selectedWeekIndex += newItems.size();
        weekListLoading = true;
        weekItems.addAll(0, newItems);
        weekList.shiftBy(newItems.size(), (int) (weekItemWidth * newItems.size()));
    }

    /**
     * Adds 10 entries after the last one, stepping forwards through the cycle COLLECTION,
     * RECENTLY_ADDED, RECENTLY_WATCHED. Existing indexes do not change, so a notify is enough.
     */
    private void appendWeeks()
    {
        WeekItem lastItem = weekItems.get(weekItems.size() - 1);
        List<WeekItem> newItems = new ArrayList<>(10);

        for (int i = 0; i < 10; ++i)
        {
            if (lastItem.getType() == CollectionType.COLLECTION)
            {
                lastItem = new WeekItem(CollectionType.RECENTLY_ADDED);
            }
            else if (lastItem.getType() == CollectionType.RECENTLY_ADDED)
            {
                lastItem = new WeekItem(CollectionType.RECENTLY_WATCHED);
            }
            else if (lastItem.getType() == CollectionType.RECENTLY_WATCHED)
            {
                lastItem = new WeekItem(CollectionType.COLLECTION);
            }
            else
            {
                lastItem = null;
            }

            newItems.add(lastItem);
        }

        weekListLoading = true;
        weekItems.addAll(newItems);
        weekAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a window of up to 101 positions centred on the item and clamped to 1..items.size().
     * Position 30 in 200 items gives 1..80, and position 180 gives 130..200.
     */
    private PageRange computeRange(CollectionItem item)
    {
        PageRange range = new PageRange();
        range.from = item.position - 50;
        if (range.from <= 0) range.from = 1;
        range.to = item.position + 50;
        if (range.to > items.size()) range.to = items.size();

        return range;
    }

    /**
     * Maps the server's element type text to ItemType. Any other text, including an empty one,
     * gives UNDEFINED.
     */
    private ItemType parseMediaType(String type)
    {
        if ("DiscTitle".equals(type))
        {
            return ItemType.DISC;
        }
        else if ("TVSeries".equals(type))
        {
            return ItemType.TV_SERIES;
        }
        else if ("Movie".equals(type))
        {
            return ItemType.MOVIE;
        }

        return ItemType.UNDEFINED;
    }

    /**
     * An item counts as lent only when lentDue is non-empty and is not one of the two fixed
     * strings tested below.
     */
    private boolean hasLentDue(CollectionItem item)
    {
        if (TextUtils.isEmpty(item.lentDue))
        {
            return false;
        }

        if ("1/1/1753 12:00:00 AM".equals(item.lentDue))
        {
            return false;
        }

        if ("1/1/1970 1:00:00 AM".equals(item.lentDue))
        {
            return false;
        }

        return true;
    }

    /**
     * Tries the date-and-time pattern first, then the date-only pattern, and formats the result as
     * a long date in the device locale. If neither pattern parses, or the parsed time is the epoch
     * itself, the input string is returned unchanged.
     */
    private String formatDate(String s)
    {
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
        Date d = null;

        try
        {
            d = df.parse(s);
        }
        catch (Exception e)
        {
            // ignored
        }

        if (d == null)
        {
            df = new SimpleDateFormat("MM-dd-yyyy", Locale.US);

            try
            {
                d = df.parse(s);
            }
            catch (Exception e)
            {
                // ignored
            }

            if (d == null)
            {
                return s;
            }
        }

        long timestamp = d.getTime();

        if (timestamp == 0)
        {
            return s;
        }

        df = DateFormat.getDateInstance(DateFormat.LONG);

        return df.format(new Date(timestamp));
    }

    /**
     * Notifies the activity that this screen is shown only when a user profile screen is pending.
     * takePendingBundle is called only in that case, because the && short-circuits.
     */
    private void registerWithActivity()
    {
        MainBaseActivity activity = (MainBaseActivity) getActivity();

        if (activity.hasPendingFragment(NavigationHelper.Screen.USER_PROFILE) &&
                activity.takePendingBundle() != null)
        {
            activity.onFragmentShown(this);
        }
    }

    private void setupListView(View view)
    {
        this.listView = (ListView) view.findViewById(R.id.collection_list);
        this.listView.setFastScrollEnabled(true);
        this.listView.setOnScrollListener(this.scrollListener);
        // The adapter is null on first creation. When the view is rebuilt, it is whatever adapter
        // the last reload created.
        this.listView.setAdapter(this.adapter);
    }

    /**
     * Fills 21 entries from seven repeats of a three-type pattern with initialType in the middle
     * of each repeat. Index 10, the middle of the fourth repeat, therefore holds initialType.
     */
    private void buildWeeks()
    {
        List<CollectionType> pattern = new ArrayList<>();

        if (this.initialType == CollectionType.COLLECTION)
        {
            pattern.add(CollectionType.RECENTLY_WATCHED);
            pattern.add(CollectionType.COLLECTION);
            pattern.add(CollectionType.RECENTLY_ADDED);

            pattern.add(CollectionType.RECENTLY_WATCHED);
            pattern.add(CollectionType.COLLECTION);
            pattern.add(CollectionType.RECENTLY_ADDED);

            pattern.add(CollectionType.RECENTLY_WATCHED);
            pattern.add(CollectionType.COLLECTION);
            pattern.add(CollectionType.RECENTLY_ADDED);

            pattern.add(CollectionType.RECENTLY_WATCHED);
            pattern.add(CollectionType.COLLECTION);
            pattern.add(CollectionType.RECENTLY_ADDED);

            pattern.add(CollectionType.RECENTLY_WATCHED);
            pattern.add(CollectionType.COLLECTION);
            pattern.add(CollectionType.RECENTLY_ADDED);

            pattern.add(CollectionType.RECENTLY_WATCHED);
            pattern.add(CollectionType.COLLECTION);
            pattern.add(CollectionType.RECENTLY_ADDED);

            pattern.add(CollectionType.RECENTLY_WATCHED);
            pattern.add(CollectionType.COLLECTION);
            pattern.add(CollectionType.RECENTLY_ADDED);
        }
        else if (this.initialType == CollectionType.RECENTLY_WATCHED)
        {
            pattern.add(CollectionType.RECENTLY_ADDED);
            pattern.add(CollectionType.RECENTLY_WATCHED);
            pattern.add(CollectionType.COLLECTION);

            pattern.add(CollectionType.RECENTLY_ADDED);
            pattern.add(CollectionType.RECENTLY_WATCHED);
            pattern.add(CollectionType.COLLECTION);

            pattern.add(CollectionType.RECENTLY_ADDED);
            pattern.add(CollectionType.RECENTLY_WATCHED);
            pattern.add(CollectionType.COLLECTION);

            pattern.add(CollectionType.RECENTLY_ADDED);
            pattern.add(CollectionType.RECENTLY_WATCHED);
            pattern.add(CollectionType.COLLECTION);

            pattern.add(CollectionType.RECENTLY_ADDED);
            pattern.add(CollectionType.RECENTLY_WATCHED);
            pattern.add(CollectionType.COLLECTION);

            pattern.add(CollectionType.RECENTLY_ADDED);
            pattern.add(CollectionType.RECENTLY_WATCHED);
            pattern.add(CollectionType.COLLECTION);

            pattern.add(CollectionType.RECENTLY_ADDED);
            pattern.add(CollectionType.RECENTLY_WATCHED);
            pattern.add(CollectionType.COLLECTION);
        }
        else if (this.initialType == CollectionType.RECENTLY_ADDED)
        {
            pattern.add(CollectionType.COLLECTION);
            pattern.add(CollectionType.RECENTLY_ADDED);
            pattern.add(CollectionType.RECENTLY_WATCHED);

            pattern.add(CollectionType.COLLECTION);
            pattern.add(CollectionType.RECENTLY_ADDED);
            pattern.add(CollectionType.RECENTLY_WATCHED);

            pattern.add(CollectionType.COLLECTION);
            pattern.add(CollectionType.RECENTLY_ADDED);
            pattern.add(CollectionType.RECENTLY_WATCHED);

            pattern.add(CollectionType.COLLECTION);
            pattern.add(CollectionType.RECENTLY_ADDED);
            pattern.add(CollectionType.RECENTLY_WATCHED);

            pattern.add(CollectionType.COLLECTION);
            pattern.add(CollectionType.RECENTLY_ADDED);
            pattern.add(CollectionType.RECENTLY_WATCHED);

            pattern.add(CollectionType.COLLECTION);
            pattern.add(CollectionType.RECENTLY_ADDED);
            pattern.add(CollectionType.RECENTLY_WATCHED);

            pattern.add(CollectionType.COLLECTION);
            pattern.add(CollectionType.RECENTLY_ADDED);
            pattern.add(CollectionType.RECENTLY_WATCHED);
        }

        this.weekCenterIndex = 10;

        for (int i = 0; i < 21; ++i)
        {
            WeekItem item = new WeekItem(pattern.get(i));
            weekItems.add(item);
        }

        int width = 0;

        if (getActivity().getResources().getConfiguration().orientation == Configuration
                                                                                  .ORIENTATION_PORTRAIT)
        {
            width = MyMoviesApp.shorterSide;
        }
        else
        {
            width = MyMoviesApp.longerSide;
        }

        // Scroll position that centres entry 10. With 21 entries 200 wide on a 1080 screen, this
        // is 21 × 200 / 2 - 540 = 1560.
        this.weekScrollOffset = (weekItems.size() * weekItemWidth / 2) - width / 2.0f;
    }

    private void setupWeekList()
    {
        this.weekItems = new ArrayList<>();
        this.weekList = (HorizontalListView) getActivity().findViewById(R.id.list_type_selector);
        this.weekAdapter = new WeekAdapter();

        // Must run before buildWeeks, which computes the centring offset from weekItemWidth.
        measureWeekWidth();

        // Centred on the type shown, also when the view is rebuilt on the way back from a title.
        this.initialType = this.collectionType;
        buildWeeks();

        this.selectedWeekIndex = this.weekCenterIndex;

        this.weekList.setAdapter(this.weekAdapter);
        this.weekList.setListener(new WeekScrollListener());
        this.weekList.setFinalScroll((int) weekScrollOffset);
        // Set so that the first scroll event reaching an edge only clears the flag.
        this.weekListLoading = true;
    }

    /**
     * Builds the overflow popup fresh each time the options menu is prepared, and wires its three
     * buttons to menuClickListener.
     */
    private void setupOverflowMenu()
    {
        overflowMenu = new OverflowMenuLayout(getActivity());
        View view = overflowMenu.inflateMenu(
                R.layout.overflow_menu_layout_friends_collection_fragment, null);
        if (view != null)
        {
            listModeButton = (TextView) view.findViewById(R.id.menu_item_list_mode);
            sortModeButton = (TextView) view.findViewById(R.id.menu_item_sort_mode);
            sortDirectionButton = (TextView) view.findViewById(R.id.menu_item_sort_direction);
            listModeButton.setOnClickListener(menuClickListener);
            sortModeButton.setOnClickListener(menuClickListener);
            sortDirectionButton.setOnClickListener(menuClickListener);
        }
    }

    /**
     * Starts at most one avatar download at a time. The image URL is read from the
     * CheckUserCollection response for userName rather than from avatarUrl. avatarTask is reset in
     * every onPostExecute branch so a later toolbar build can try again.
     */
    private void loadAvatar(final ImageView avatar)
    {
        if (avatarTask == null && avatar != null)
        {
            this.avatarTask = new AsyncTask<Void, Void, Bitmap>()
            {
                private StringBuffer buffer = new StringBuffer();

                @Override
                protected Bitmap doInBackground(Void... voids)
                {
                    FragmentActivity activity = FriendCollectionFragment.this.getActivity();
                    if (activity == null)
                    {
                        return null;
                    }

                    ApiCall call = new ApiCall(ApiEndpoint.CheckUserCollection);
                    call.addParam("user", userName);
                    call.execute();

                    if (call.isSuccessful())
                    {
                        GenericApiResponseParser p =
                                ((GenericApiResponseParser) call.getParser());
                        HashMap<String, String> results = p.getResultMap();

                        if (results == null || !results.containsKey("avatar") ||
                                TextUtils.isEmpty(results.get("avatar")))
                        {
                            return null;
                        }

                        return CoverImages.downloadBitmap(
                                results.get("avatar"),
                                true,
                                (int) getResources().getDimension(R.dimen.side_menu_avatar_size),
                                (int) getResources().getDimension(R.dimen.side_menu_avatar_size));
                    }
                    else
                    {
                        buffer.append(call.getError());
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap)
                {
                    super.onPostExecute(bitmap);

                    // If the fragment has been detached, the downloaded bitmap is recycled instead
                    // of being shown.
                    if (getActivity() == null)
                    {
                        if (bitmap != null && !bitmap.isRecycled())
                        {
                            bitmap.recycle();
                        }

                        avatarTask = null;

                        return;
                    }

                    if (bitmap == null)
                    {
                        avatarTask = null;

                        return;
                    }

                    if (avatar != null)
                    {
                        // Any bitmap already in the view is recycled before the new one is set.
                        CoverImages.recycleImage(avatar);
                        avatar.setImageBitmap(bitmap);
                    }

                    avatarTask = null;
                }
            };

            this.avatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Detaching the adapter first stops binding from queueing work against the list that is about
     * to be cleared. The background step waits until neither worker is mid-step, fetches the
     * section counts, and empties the old list. onPostExecute then installs the new placeholders
     * with a fresh adapter.
     */
    private void reloadSections()
    {
        if (getActivity() == null)
        {
            return;
        }

        ((MainBaseActivity) getActivity()).showWaitDialog();

        this.reloading = true;

        this.listView.setAdapter(null);
        this.adapter = null;

        new AsyncTask<Void, Void, ArrayList<CollectionItem>>()
        {
            private StringBuffer buffer = new StringBuffer();

            @Override
            protected ArrayList<CollectionItem> doInBackground(Void... params)
            {
                try
                {
                    coverGate.await();
                    rangeGate.await();
                }
                catch (InterruptedException ex)
                {
                    // If interrupted while waiting, the reload continues with an empty list.
                    return new ArrayList<>();
                }

                reloading = false;

                CommandResponseParser parser = new CommandResponseParser();
                HashMap<String, String> parameters = new HashMap<>();

                parameters.put("user", userName);

                if (!TextUtils.isEmpty(searchFilter))
                {
                    parameters.put("searchfilter", searchFilter);
                }

                // The whole collection uses the chosen direction, and adds combine for any sort
                // other than title. The other two types always ask for descending and combine.
                if (collectionType == CollectionType.COLLECTION)
                {
                    parameters.put("sortdirection", sortDirection.getValue());

                    if (sortField != SortOption.TITLE)
                    {
                        parameters.put("combine", "true");
                    }
                }
                else
                {
                    parameters.put("sortdirection", SortOrder.DESCENDING.getValue());
                    parameters.put("combine", "true");
                }

                HashMap<String, Object> sections =
                        parser.sendCommand(CommandResponseParser.Command.CommandGetFriendUserCollectionSections,
                                parameters,
                                buffer,
                                30000);

                // This empties and recycles the old list on the background thread, after the gates
                // have passed.
                clearItems();

                return parseSections(sections);
            }

            @Override
            protected void onPostExecute(ArrayList<CollectionItem> result)
            {
                super.onPostExecute(result);

                if (getActivity() == null)
                {
                    return;
                }

                ((MainBaseActivity) getActivity()).dismissProgressDialog();

                // On an error, only the dialog is shown and no adapter is set, so the list stays
                // blank.
                if (!TextUtils.isEmpty(buffer.toString()))
                {
                    new ErrorDialog(getActivity(), buffer.toString());
                }
                else
                {
                    clearItems();
                    // items now refers to the result list, and applyViewMode builds a new adapter
                    // over it.
                    items = result;
                    applyViewMode(viewMode);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores the downloaded bitmap on the item. The returned error text is empty on both paths.
     */
    private String loadCover(CollectionItem item)
    {
        if (getActivity() == null)
        {
            return "";
        }

        item.cover = CoverImages.downloadBitmap(item.coverUrl, false, 0, 0);

        return "";
    }

    /**
     * Fetches the titles for one window and writes them into items. The sort key and direction
     * follow the collection type, and searchFilter is sent when set. On failure it returns the
     * error text and writes nothing.
     */
    private String loadRange(PageRange range)
    {
        StringBuffer errors = new StringBuffer();
        CommandResponseParser parser = new CommandResponseParser();
        HashMap<String, String> params = new HashMap<>();

        params.put("user", userName);
        params.put("from", String.valueOf(range.from));
        params.put("to", String.valueOf(range.to));

        if (!TextUtils.isEmpty(searchFilter))
        {
            params.put("searchfilter", searchFilter);
        }

        if (collectionType == CollectionType.COLLECTION)
        {
            params.put("sortdirection", sortDirection.getValue());
            params.put("sortby", sortField.getSortKey());
        }
        else if (collectionType == CollectionType.RECENTLY_ADDED)
        {
            params.put("sortdirection", SortOrder.DESCENDING.getValue());
            params.put("sortby", SortOption.ADDED_DATE.getSortKey());
        }
        else if (collectionType == CollectionType.RECENTLY_WATCHED)
        {
            params.put("sortdirection", SortOrder.DESCENDING.getValue());
            params.put("sortby", SortOption.WATCHED_DATE.getSortKey());
        }

        HashMap<String, Object> list =
                parser.sendCommand(CommandResponseParser.Command.CommandGetFriendUserCollection,
                        params,
                        errors,
                        30000);

        if (!TextUtils.isEmpty(errors.toString()))
        {
            return errors.toString();
        }

        applyElements(list, range.from, range.to);

        return "";
    }

    /**
     * Expands the section counts into placeholders with consecutive 1-based positions. Sections
     * [A: 2, B: 1] give positions 1 and 2 with letter A, with position 1 marked as a section
     * start, and position 3 with letter B, also marked as a start. Sections that lack either key
     * add nothing. A non-numeric count makes Integer.parseInt throw.
     */
    private ArrayList<CollectionItem> parseSections(HashMap<String, Object> sectionsList)
    {
        ArrayList<CollectionItem> items = new ArrayList<>();

        if (sectionsList == null)
        {
            return items;
        }

        int position = 1;

        for (HashMap<String, String> section : (ArrayList<HashMap<String, String>>) sectionsList.get("sections"))
        {
            if (section.containsKey("StartingLetter") &&
                    section.containsKey("ElementCount"))
            {
                int count = Integer.parseInt(section.get("ElementCount"));

                for (int i = 0; i < count; ++i)
                {
                    CollectionItem item = new CollectionItem();

                    if (i == 0)
                    {
                        item.sectionStart = true;
                    }
                    else
                    {
                        item.sectionStart = false;
                    }

                    item.position = position;
                    item.sectionLetter = section.get("StartingLetter");

                    ++position;
                    items.add(item);
                }
            }
        }

        return items;
    }

    /**
     * Starts the cover worker if needed, then queues the item unless it is already queued or being
     * downloaded. When 15 entries are waiting, the oldest is dropped, so covers for the most
     * recently bound rows win.
     */
    private void queueCover(CollectionItem item)
    {
        startCoverThread();

        synchronized (coverQueue)
        {
            if (!coverQueue.contains(item) &&
                        (currentCover == null || !currentCover.equals(item)))
            {
                while (coverQueue.size() >= 15)
                {
                    ((LinkedList<CollectionItem>) coverQueue).remove(0);
                }

                coverQueue.add(item);
            }
            else
            {
                return;
            }
        }

        // The gate is opened outside the lock. The worker only closes it while the queue is empty
        // under that same lock, so a request added here is never lost.
        coverRequests.open();
    }

    /**
     * Starts the range worker if needed and pushes the window. Every bound placeholder pushes one,
     * and the worker keeps only the newest.
     */
    private void queueRange(PageRange range)
    {
        startRangeThread();

        synchronized (rangeStack)
        {
            rangeStack.push(range);
        }

        rangeRequests.open();
    }

    /**
     * Shrinks the window from both ends past items already loaded. For 1..101 with positions 1-40
     * and 90-101 loaded, it becomes 41..89. A fully loaded window ends with from one past to, so
     * applyElements writes nothing for it.
     */
    private void expandRange(PageRange range)
    {
        int i = range.from - 1;
        int j = range.to - 1;

        while (i < j)
        {
            if (i < 0)
            {
                break;
            }

            if (items.size() < i)
            {
                break;
            }

            if (!items.get(i).loaded)
            {
                break;
            }
            else
            {
                ++range.from;
            }

            ++i;
        }

        j = range.to - 1;

        while (j >= i)
        {
            if (j < 0)
            {
                break;
            }

            if (items.size() < j)
            {
                break;
            }

            if (!items.get(j).loaded)
            {
                break;
            }
            else
            {
                --range.to;
            }

            --j;
        }
    }

    /**
     * Each change cancels the pending search and schedules a new one for 1000 ms later, so the
     * list reloads only after typing pauses. searchFilter is updated at once.
     */
    private void scheduleSearch(String query)
    {
        cancelSearch();

        searchFilter = query;
        searchTask = new RefreshTask();

        searchTimer.schedule(searchTask, 1000);
    }

    private void showSortDialog()
    {
        ArrayList<SortOption> supportedOptions = new ArrayList<>();

        supportedOptions.add(SortOption.TITLE);
        supportedOptions.add(SortOption.RATING);
        supportedOptions.add(SortOption.PRODUCTION_YEAR);
        supportedOptions.add(SortOption.RUNNING_TIME);
        supportedOptions.add(SortOption.RELEASE_DATE);
        supportedOptions.add(SortOption.ADDED_DATE);
        supportedOptions.add(SortOption.WATCHED_DATE);

        SortOption currentOption = AppSettings.instance.getSortOption();

        DialogHelper.showSortDialog(
                getActivity(),
                supportedOptions,
                currentOption,
                new DialogHelper.SortSelectionListener()
                {
                    @Override
                    public void onSelected(SortOption option)
                    {
                        // Choosing the option already in use does nothing. Any other choice is
                        // saved and reloads the current type.
                        if (sortField == option)
                        {
                            return;
                        }
                        else
                        {
                            sortField = option;
                            AppSettings.instance.setSortOption(sortField);
                            setCollectionType(collectionType);
                        }
                    }

                    @Override
                    public void onCancel()
                    {
                    }
                }
        );
    }

    /**
     * Opens the details screen for the item. Language is passed only for movies and TV series, and
     * country and language fall back to NEUTRAL when empty.
     */
    private void openItemDetails(CollectionItem item)
    {
        ItemType mediaType = parseMediaType(item.elementType);

        Bundle params = new Bundle();
        params.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name(), item.id);
        params.putSerializable(ItemDetailsFragment.ArgumentKey.InitialItemCollectionType.name(), mediaType);
        params.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name(), ConnectionType.SERVER);
        params.putSerializable(ItemDetailsFragment.ArgumentKey.ItemCountry.name(), TextUtils.isEmpty(item.country) ? Country.NEUTRAL : Country.fromName(item.country));

        if (mediaType == ItemType.TV_SERIES || mediaType == ItemType.MOVIE)
        {
            params.putSerializable(ItemDetailsFragment.ArgumentKey.ItemLanguage.name(), TextUtils.isEmpty(item.languageCode) ? Language.NEUTRAL : Language.findByName(item.languageCode));
        }

        params.putString("USER_NAME", userName);

        // Covers are recycled and set to null before leaving. When this screen is shown again,
        // rebinding finds no cover and queues each one again.
        recycleCovers();

        ((MainBaseActivity) getActivity()).openFragmentWithArgs(NavigationHelper.Screen.COLLECTION_ITEM_DETAILS, params);
    }

    /**
     * Starts the cover worker once. Each pass takes the oldest queued item, skips it if it has no
     * URL or already has a cover, downloads it with coverGate closed, and posts a refresh. It
     * waits on coverRequests whenever the queue is empty.
     */
    private void startCoverThread()
    {
        if (this.coverThread == null)
        {
            this.coverThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    do
                    {
                        if (coverQueue.isEmpty())
                        {
                            synchronized (coverQueue)
                            {
                                // The emptiness check is repeated under the lock, so the gate is
                                // not closed just after queueCover added an item and opened it.
                                if (coverQueue.isEmpty())
                                {
                                    coverRequests.close();
                                }
                            }

                            try
                            {
                                coverRequests.await();
                            }
                            catch (InterruptedException ex)
                            {
                                return;
                            }
                        }

                        coverGate.close();

                        synchronized (coverQueue)
                        {
                            currentCover = coverQueue.poll();
                        }

                        if (currentCover == null || TextUtils.isEmpty(currentCover.coverUrl) ||
                                    currentCover.cover != null)
                        {
                            coverGate.open();
                            continue;
                        }

                        // Stops when the fragment is detached or has been destroyed, reopening the
                        // gate so a waiting reload can proceed.
                        if (getActivity() == null || coverThreadStopped)
                        {
                            coverGate.open();
                            break;
                        }

                        final String error = loadCover(currentCover);

                        // If a reload started during the download, the rest of the queue belongs
                        // to the old list and is dropped.
                        if (reloading)
                        {
                            synchronized (coverQueue)
                            {
                                coverQueue.clear();
                            }

                            coverGate.open();
                            continue;
                        }

                        coverGate.open();

                        if (!TextUtils.isEmpty(error))
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (getActivity() == null)
                                    {
                                        return;
                                    }

                                    new ErrorDialog(getActivity(), error);
                                }
                            });
                        }
                        else
                        {
                            // The refresh is posted to the main thread because adapters and views
                            // may only be touched there. It is skipped while a reload has the
                            // adapter detached.
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (getActivity() == null)
                                    {
                                        return;
                                    }

                                    if (adapter == null)
                                    {
                                        return;
                                    }

                                    if (reloading)
                                    {
                                        return;
                                    }

                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                    while (!coverThreadStopped);
                }
            });

            this.coverThread.start();
        }
    }

    /**
     * Starts the range worker once, unless a range load has already failed. Each pass takes the
     * newest window, trims loaded ends, loads it with rangeGate closed, and posts a refresh or an
     * error dialog.
     */
    private void startRangeThread()
    {
        if (this.rangeThread == null)
        {
            if (errorShown)
            {
                return;
            }

            this.rangeThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    do
                    {
                        if (rangeStack.isEmpty())
                        {
                            synchronized (rangeStack)
                            {
                                if (rangeStack.isEmpty())
                                {
                                    rangeRequests.close();
                                }
                            }

                            try
                            {
                                rangeRequests.await();
                            }
                            catch (InterruptedException ex)
                            {
                                return;
                            }
                        }

                        rangeGate.close();

                        PageRange range;

                        // A fast scroll may have cleared the stack since the gate let this
                        // thread through; the load gate is then reopened and the thread waits again.
                        synchronized (rangeStack)
                        {
                            // Only the newest window is loaded, and older requests are discarded
                            // along with it.
                            range = rangeStack.isEmpty() ? null : rangeStack.pop();
                            rangeStack.clear();
                        }

                        if (range == null)
                        {
                            rangeGate.open();
                            continue;
                        }

                        if (getActivity() == null || destroyed)
                        {
                            break;
                        }

                        expandRange(range);

                        // This runs on the worker thread, so applyElements writes into items off
                        // the main thread. The main thread sees the result after the posted
                        // notify.
                        final String error = loadRange(range);

                        if (reloading)
                        {
                            rangeGate.open();
                            continue;
                        }

                        if (!TextUtils.isEmpty(error))
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (getActivity() == null)
                                    {
                                        return;
                                    }

                                    // On both the error path and the success path, rangeGate is
                                    // reopened from the main thread when the posted runnable runs,
                                    // not on the worker.
                                    rangeGate.open();

                                    new ErrorDialog(getActivity(), error);
                                }
                            });

                            // After a failed load the worker ends. startRangeThread checks this
                            // flag before creating a replacement.
                            errorShown = true;

                            break;
                        }

                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (getActivity() == null)
                                {
                                    return;
                                }

                                rangeGate.open();

                                if (adapter == null)
                                {
                                    return;
                                }

                                if (reloading)
                                {
                                    return;
                                }

                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    while (!destroyed);
                }
            });

            this.rangeThread.start();
        }
    }

    /**
     * Each call builds a new adapter. A new WallAdapter also recomputes its geometry and rows from
     * the current items.
     */
    private void applyViewMode(ViewMode mode)
    {
        switch (mode)
        {
            case LIST:
                adapter = new ListAdapter2();
                listView.setAdapter(adapter);
                break;
            default:
                adapter = new WallAdapter();
                listView.setAdapter(adapter);
                break;
        }
    }

    /**
     * Saves the type and reloads. Search, sort and direction changes call this with the current
     * type to reload using new parameters.
     */
    private void setCollectionType(CollectionType type)
    {
        this.collectionType = type;

        Editor editor = AppSettings.instance.getPreferences().edit();
        editor.putInt(SettingKey.FRIENDS_COLLECTION_LIST_TYPE.name(), collectionType.ordinal());
        editor.apply();

        reloadSections();
    }

    /**
     * Copies element i into items[from - 1 + i]. With from 41, element 0 fills position 41. It
     * stops at the window end, the list end or the element count. Fields whose key is missing keep
     * their old value. An exception in one element is caught, and the loop moves on to the next
     * element.
     */
    private void applyElements(HashMap<String, Object> list, int from, int to)
    {
        if (list == null || !list.containsKey("elements"))
        {
            return;
        }

        ArrayList<HashMap<String, String>> elements =
                (ArrayList<HashMap<String, String>>) list.get("elements");

        int i = 0;
        int j = from - 1;

        while (true)
        {
            try
            {
                if (j > to - 1)
                {
                    break;
                }

                if (j < 0)
                {
                    break;
                }

                if (items.size() <= j)
                {
                    break;
                }

                if (elements.size() <= i)
                {
                    break;
                }

                // loaded is set before the fields are copied, so a binder can see an item marked
                // loaded whose fields are still being filled.
                items.get(j).loaded = true;

                if (elements.get(i).containsKey("Title"))
                {
                    items.get(j).title = elements.get(i).get("Title");
                }

                if (elements.get(i).containsKey("LentDue"))
                {
                    items.get(j).lentDue = elements.get(i).get("LentDue");
                }

                if (elements.get(i).containsKey("Cover"))
                {
                    items.get(j).coverUrl = elements.get(i).get("Cover");
                }

                if (elements.get(i).containsKey("Type"))
                {
                    items.get(j).mediaType = elements.get(i).get("Type");
                }

                if (elements.get(i).containsKey("Group"))
                {
                    items.get(j).group = elements.get(i).get("Group");
                }

                if (elements.get(i).containsKey("CollectionNumber"))
                {
                    items.get(j).collectionNumber = elements.get(i).get(
                            "CollectionNumber");
                }

                if (elements.get(i).containsKey("ProductionYear"))
                {
                    items.get(j).productionYear = elements.get(i).get("ProductionYear");
                }

                if (elements.get(i).containsKey("Genres"))
                {
                    items.get(j).genres = elements.get(i).get("Genres");
                }

                if (elements.get(i).containsKey("ElementType"))
                {
                    items.get(j).elementType =
                            elements.get(i).get("ElementType");
                }

                if (elements.get(i).containsKey("ID"))
                {
                    items.get(j).id = elements.get(i).get("ID");
                }
                if (elements.get(i).containsKey("AddedDate"))
                {
                    items.get(j).addedDate = elements.get(i).get("AddedDate");
                    // The formatted copy is what the list rows show. Unparseable dates show as
                    // received.
                    items.get(j).addedDateFormatted =
                            formatDate(items.get(j).addedDate);
                }
                if (elements.get(i).containsKey("LastWatched"))
                {
                    items.get(j).lastWatched = elements.get(i).get("LastWatched");
                    items.get(j).lastWatchedFormatted =
                            formatDate(items.get(j).lastWatched);
                }

                if (elements.get(i).containsKey("Country"))
                {
                    items.get(j).country = elements.get(i).get("Country");
                }

                if (elements.get(i).containsKey("LanguageCode"))
                {
                    items.get(j).languageCode = elements.get(i).get("LanguageCode");
                }
            }
            catch (Exception e)
            {
                new StringBuilder()
                        .append("Error showing friends collection: ")
                        .append(e.getMessage());
            }

            ++j;
            ++i;
        }
    }

    // Override

    @Override
    public int getTitleResId()
    {
        return R.string.empty_string;
    }

    @Override
    public NavigationHelper.Screen getScreen()
    {
        return NavigationHelper.Screen.FRIEND_COLLECTION;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The selector lives in the activity's layout and is found through getActivity(), so its
        // setup waits until the activity exists.
        setupWeekList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The Handler is created on the main thread here, so runnables posted by the workers and
        // the Timer run there.
        this.mainHandler = new Handler();
        this.errorShown = false;
        this.viewMode = ViewMode.WALL;
        this.sortDirection = SettingsDefaults.instance.getDefaultSortOrder();
        this.sortField = SettingsDefaults.instance.getWidgetLayout();
        this.collectionType = CollectionType.COLLECTION;
        this.userName = "";
        this.friendKey = "";
        this.displayName = "";
        this.avatarUrl = "";
        this.items = new ArrayList<>();
        this.adapter = null;
        this.listView = null;
        this.firstVisibleIndex = 0;
        this.lastScrollTime = 0;
        this.scrollSpeed = 0;
        this.loadImages = true;
        this.destroyed = false;
        this.rangeThread = null;
        this.rangeRequests = new Gate(true);
        this.coverGate = new Gate(true);
        this.rangeGate = new Gate(true);

        this.reloading = false;
        this.rangeStack = new Stack<>();
        this.coverThreadStopped = false;
        this.coverThread = null;
        this.coverRequests = new Gate(true);
        this.coverQueue = new LinkedList<>();
        this.currentCover = null;
        this.overflowMenu = null;
        this.listModeButton = null;
        this.sortModeButton = null;
        this.sortDirectionButton = null;
        this.menuItem = null;
        this.toolbar = null;
        this.searchView = null;
        this.titleContainer = null;
        this.toolbarView = null;
        this.avatarTask = null;

        this.weekItems = new ArrayList<>();
        this.weekAdapter = null;
        this.weekList = null;
        this.initialType = collectionType;
        this.weekItemWidth = 0.0f;
        this.weekItemHalfWidth = 0;
        this.weekScrollOffset = 0;
        this.weekCenterIndex = 0;
        this.selectedWeekIndex = 0;
        this.lastSelectedWeekIndex = 0;
        this.weekListLoading = false;

        this.searchTask = null;
        this.searchTimer = new Timer();
        this.searchFilter = "";

        this.refreshRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                setCollectionType(collectionType);
            }
        };

        setHasOptionsMenu(true);

        // The arguments must carry these keys. A missing key leaves the field null.
        this.userName = getArguments().getString("USERNAME");
        this.friendKey = getArguments().getString("FRIEND_KEY");
        this.displayName = getArguments().getString("NAME");
        this.avatarUrl = getArguments().getString("AVATAR_URL");

        ViewMode[] viewModes = ViewMode.values();
        int savedMode = AppSettings.instance.getPreferences().getInt(
                SettingKey.FRIENDS_COLLECTION_LIST_MODE.name(),
                ViewMode.WALL.ordinal());
        // The saved ordinal is used directly as an index, so it must be within ViewMode's range.
        this.viewMode = viewModes[savedMode];

        this.sortDirection = AppSettings.instance.getSortOrder();
        this.sortField = AppSettings.instance.getSortOption();

        CollectionType[] types = CollectionType.values();
        int savedType = AppSettings.instance.getPreferences().getInt(
                SettingKey.FRIENDS_COLLECTION_LIST_TYPE.name(),
                CollectionType.COLLECTION.ordinal());
        // Same as the view mode above: the stored ordinal must index a CollectionType.
        this.collectionType = types[savedType];

        // An undefined saved sort falls back to the SettingsDefaults value.
        if (this.sortField == SortOption.UNDEFINED)
        {
            this.sortField = SettingsDefaults.instance.getWidgetLayout();
        }

        // Recorded again after the saved type is read, so the selector opens centred on it.
        this.initialType = collectionType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.friend_collection_fragment,
                container,
                false);

        setupListView(view);

        return view;
    }

    /**
     * Both worker loops check these flags, so they stop after their current step instead of
     * loading into a finished fragment. Their request gates are opened so a worker waiting for a
     * request wakes, sees the flag and ends.
     */
    @Override
    public void onDestroy()
    {
        this.destroyed = true;
        this.coverThreadStopped = true;
        this.searchTimer.cancel();
        // Recycles every loaded cover and empties the list.
        clearItems();
        this.coverRequests.open();
        this.rangeRequests.open();

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Covers are recycled whenever the screen pauses. onResume's notify rebinds the rows, and
        // each rebind queues its cover again.
        recycleCovers();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        if (getActivity() == null)
        {
            return;
        }

        menu.clear();

        // The toolbar is rebuilt on every menu preparation. createToolbar restores any active
        // search and starts the avatar load.
        this.toolbarView = createToolbar();

        this.menuItem =
                menu.add(
                        0,
                        R.id.menu_item,
                        0,
                        getActivity().getString(R.string.menu));

        this.menuItem.setActionView(this.toolbarView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Expanding the action view keeps the custom toolbar shown in place of the collapsed menu
        // entry.
        this.menuItem.expandActionView();

        setupOverflowMenu();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        registerWithActivity();

        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the cell width to the widest of the three labels, measured with an unspecified spec.
     * Widths of 180, 210 and 240 give 240, with a half width of 120.
     */
    private void measureWeekWidth()
    {
        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View sharedView = vi.inflate(R.layout.releases_list_week_selector_item, weekList, false);
        TextView labelView = (TextView) sharedView.findViewById(R.id.week_label);

        WeekItem weekFrom = new WeekItem(CollectionType.COLLECTION);
        labelView.setText(weekFrom.getLabel());

        sharedView.measure(0, 0);
        this.weekItemWidth = sharedView.getMeasuredWidth();
        this.weekItemHalfWidth = this.weekItemWidth / 2;

        WeekItem weekTo = new WeekItem(CollectionType.RECENTLY_ADDED);
        labelView.setText(weekTo.getLabel());

        sharedView.measure(0, 0);

        if (sharedView.getMeasuredWidth() > this.weekItemWidth)
        {
            this.weekItemWidth = sharedView.getMeasuredWidth();
            this.weekItemHalfWidth = this.weekItemWidth / 2;
        }

        weekTo = new WeekItem(CollectionType.RECENTLY_WATCHED);
        labelView.setText(weekTo.getLabel());

        sharedView.measure(0, 0);

        if (sharedView.getMeasuredWidth() > this.weekItemWidth)
        {
            this.weekItemWidth = sharedView.getMeasuredWidth();
            this.weekItemHalfWidth = this.weekItemWidth / 2;
        }
    }

    private void cancelSearch()
    {
        if (searchTask != null)
        {
            // TimerTask.cancel stops the task only if it has not run yet. A runnable it has
            // already posted still reloads.
            searchTask.cancel();
        }
    }

    /**
     * Runs on the Timer thread. The reload is posted to the main handler because it touches views,
     * and searchTask is cleared there, only while it is still this task.
     */
    private class RefreshTask extends TimerTask
    {
        @Override
        public void run()
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (searchTask == RefreshTask.this) searchTask = null;
                    refreshRunnable.run();
                }
            });
        }
    }

    /**
     * Frees every cover bitmap and clears the reference. The items themselves stay loaded, so only
     * the covers are fetched again.
     */
    private void recycleCovers()
    {
        if (this.items != null)
        {
            for (CollectionItem item : this.items)
            {
                if (item.cover != null && !item.cover.isRecycled())
                {
                    item.cover.recycle();
                    item.cover = null;
                }
            }
        }
    }

    private OnScrollListener scrollListener = new OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i)
        {
            // Reaching idle re-enables loading, and the shown rows are rebound, so those bound
            // while loading was off queue their ranges and covers now.
            if (i == SCROLL_STATE_IDLE)
            {
                loadImages = true;
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onScroll(AbsListView absListView,
                             int firstVisibleItem,
                             int visibleItemCount,
                             int totalItemCount)
        {
            // Speed counts one row change per interval. A 50 ms gap gives 20 rows per second,
            // which counts as fast: loading stops and pending work is dropped. A 200 ms gap gives
            // 5, which re-enables loading. A 0 ms gap divides by zero in double arithmetic and
            // gives infinity, which counts as fast. Because lastScrollTime starts at 0, the first
            // change reads as very slow.
            if (firstVisibleIndex != firstVisibleItem)
            {
                long currentTimestamp = System.currentTimeMillis();
                long diff = currentTimestamp - lastScrollTime;
                double speed = (1.0 / diff) * 1000.0;
                scrollSpeed = speed;
                firstVisibleIndex = firstVisibleItem;
                lastScrollTime = currentTimestamp;

                if (scrollSpeed < 10)
                {
                    loadImages = true;
                }
                else
                {
                    loadImages = false;
                    clearRangeStack();
                    clearCoverQueue();
                }
            }
        }
    };

    /**
     * Called both from the reload's background task and from onDestroy. It empties the same list
     * object rather than replacing it.
     */
    private void clearItems()
    {
        if (this.items != null)
        {
            for (CollectionItem item : this.items)
            {
                if (item.cover != null && !item.cover.isRecycled())
                {
                    item.cover.recycle();
                    item.cover = null;
                }
            }
            this.items.clear();
        }
    }

    private void clearCoverQueue()
    {
        synchronized (coverQueue)
        {
            coverQueue.clear();
        }

        // Closing the request gate lets an idle cover worker wait again instead of spinning on an
        // empty queue.
        coverRequests.close();
    }

    private void clearRangeStack()
    {
        synchronized (rangeStack)
        {
            rangeStack.clear();
        }

        // Same for the range worker's request gate.
        rangeRequests.close();
    }

    private OnClickListener menuClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int id = v.getId();

            // Toggles the list or wall mode, saves it, and swaps adapters over the same items,
            // without reloading.
            if (id == R.id.menu_item_list_mode)
            {
                switch (viewMode)
                {
                    case LIST:
                        viewMode = ViewMode.WALL;
                        break;
                    default:
                        viewMode = ViewMode.LIST;
                        break;
                }

                Editor editor =
                        AppSettings.instance.getPreferences().edit();
                editor.putInt(SettingKey.FRIENDS_COLLECTION_LIST_MODE.name(),
                        viewMode.ordinal()).apply();

                applyViewMode(viewMode);
            }
            else if (id == R.id.menu_item_sort_mode)
            {
                showSortDialog();
            }
            else if (id == R.id.menu_item_sort_direction)
            {
                // Toggles the direction, saves it, and reloads the current type.
                switch (sortDirection)
                {
                    case ASCENDING:
                        sortDirection = SortOrder.DESCENDING;
                        break;
                    default:
                        sortDirection = SortOrder.ASCENDING;
                        break;
                }

                AppSettings.instance.setSortOrder(sortDirection);

                setCollectionType(collectionType);
            }

            // The popup is dismissed after every menu choice.
            overflowMenu.dismissPopup();
        }
    };

    private void updateToolbarButtons()
    {
        // Sort choices only apply to the whole collection, so they are hidden for the two recent
        // lists.
        if (this.collectionType == CollectionType.COLLECTION)
        {
            sortModeButton.setVisibility(View.VISIBLE);
            sortDirectionButton.setVisibility(View.VISIBLE);
        }
        else
        {
            sortModeButton.setVisibility(View.GONE);
            sortDirectionButton.setVisibility(View.GONE);
        }

        // The mode button offers the other mode: it shows wall mode while in list mode, and list
        // mode otherwise.
        if (this.viewMode == ViewMode.LIST)
        {
            this.listModeButton.setText(getString(R.string.wall_mode));
            this.listModeButton.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(getActivity(), R.drawable.ic_wall_mode), null, null, null);
        }
        else
        {
            this.listModeButton.setText(getString(R.string.list_mode));
            this.listModeButton.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemedIcon(getActivity(), R.drawable.ic_list_mode), null, null, null);
        }

        this.sortModeButton.setText(
                getResources().getString(
                        this.sortField.getLabelResId()));

        if (this.sortDirection == SortOrder.ASCENDING)
        {
            this.sortDirectionButton.setText(
                    getResources().getStringArray(
                            R.array.settings_sort_direction)[1]);

            this.sortDirectionButton.setCompoundDrawablesWithIntrinsicBounds(
                    ThemeUtils.getThemedIcon(getActivity(), R.drawable.ic_sort_desc), null, null, null);
        }
        else
        {
            this.sortDirectionButton.setText(
                    getResources().getStringArray(
                            R.array.settings_sort_direction)[0]);

            this.sortDirectionButton.setCompoundDrawablesWithIntrinsicBounds(
                    ThemeUtils.getThemedIcon(getActivity(), R.drawable.ic_sort_asc), null, null, null);
        }

        // The popup width is the widest button plus a margin. Buttons of 300, 420 and 360 with a
        // margin of 32 give 452.
        this.listModeButton.measure(0, 0);
        this.sortModeButton.measure(0, 0);
        this.sortDirectionButton.measure(0, 0);

        int w = 0;

        if (this.listModeButton.getMeasuredWidth() > w)
        {
            w = this.listModeButton.getMeasuredWidth();
        }

        if (this.sortModeButton.getMeasuredWidth() > w)
        {
            w = this.sortModeButton.getMeasuredWidth();
        }

        if (this.sortDirectionButton.getMeasuredWidth() > w)
        {
            w = this.sortDirectionButton.getMeasuredWidth();
        }

        w = (int) (w + getResources().getDimension(R.dimen.content_horizontal_bigger_margin));

        this.overflowMenu.updatePopupWidth(w);
        this.overflowMenu.updatePopupHeight();
    }

    /**
     * Builds the action-bar view: friend name, search, profile button, overflow popup trigger and
     * avatar. It runs on every options-menu preparation, so the listeners are attached anew each
     * time.
     */
    private RelativeLayout createToolbar()
    {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.toolbar = (RelativeLayout) inflater.inflate(R.layout.friend_collection_fragment_toolbar, null);
        this.titleContainer = (LinearLayout) this.toolbar.findViewById(R.id.toolbar_container);
        this.searchView = (SearchViewWithoutSuggestions) this.toolbar.findViewById(R.id.search_container);
        // A search left on shows again with its words (before they are listened to, so the rows stay), as the collection's own does.
        this.searchView.setQuery(this.searchFilter, false);
        this.searchView.setCloseListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (TextUtils.isEmpty(searchView.getQuery()))
                {
                    titleContainer.setVisibility(View.VISIBLE);
                    searchView.setVisibility(View.GONE);
                }
            }
        });
        this.searchView.setOnQueryTextListener(new OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String s)
            {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s)
            {
                // Every text change, including clearing the text, schedules a debounced reload.
                scheduleSearch(s);

                if (TextUtils.isEmpty(s))
                {
                    searchView.showCloseButton();
                }

                return true;
            }
        });

        // The toolbar shows the display name, or the user name when the display name is empty.
        if (TextUtils.isEmpty(this.displayName))
        {
            ((TextView) this.toolbar.findViewById(R.id.name)).setText(this.userName);
        }
        else
        {
            ((TextView) this.toolbar.findViewById(R.id.name)).setText(this.displayName);
        }

        this.toolbar.findViewById(R.id.friend_profile_button).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Bundle params = new Bundle();
                params.putString(UserProfileFragment.UserArgument.USER_NAME.name(), userName);
                ((MainBaseActivity) getActivity()).openFragmentWithArgs(
                        NavigationHelper.Screen.USER_PROFILE,
                        params);
            }
        });

        this.toolbar.findViewById(com.facebook.R.id.search_button).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                titleContainer.setVisibility(View.GONE);

                searchView.setVisibility(View.VISIBLE);
                searchView.setIconified(false);
                searchView.setupCloseButton();
            }
        });

        // An active search reopens the search field by simulating a tap on the search button.
        if (!TextUtils.isEmpty(this.searchFilter))
        {
            this.toolbar.findViewById(com.facebook.R.id.search_button).performClick();
        }

        this.toolbar.findViewById(R.id.overflow_button).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Button labels and the popup size are refreshed just before the popup opens, so
                // they match the current mode, sort and type.
                updateToolbarButtons();
                overflowMenu.showPopup();
            }
        });

        // An avatar is only requested when one was passed in the arguments.
        if (!TextUtils.isEmpty(this.avatarUrl))
        {
            ImageView avatarView = (ImageView) this.toolbar.findViewById(R.id.avatar);
            loadAvatar(avatarView);
        }

        return this.toolbar;
    }
}
