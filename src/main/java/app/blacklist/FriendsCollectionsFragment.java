/*
 * Shows a list of items from friends' collections, grouped under section headings, each row giving
 * the friend's name, avatar, media-type icon and a watched date. The list is built once in
 * onCreate from the serialized "STATUSES" argument. loadStatuses flattens it into entries, and
 * userCache shares one FriendUser per user name. CollectionAdapter renders entries and downloads
 * each user's avatar in the background at most once. Tapping a row opens the item details screen
 * for that item's server id. Avatar bitmaps are recycled on reload and in onDestroy.
 */
package app.blacklist;

import app.itemdetails.ItemDetailsFragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import app.movies.ConnectionType;
import app.movies.Country;
import app.movies.Language;
import app.movies.MediaDetails;
import app.movies.ItemType;
import app.movies.VideoSource;
import app.movies.DiscType;

import app.database.ItemDatabase;
import app.image.CoverImages;
import app.ui.MediaTypeIcons;
import app.ui.NavigationHelper;
import app.ui.NavigationHelper.Screen;
import app.ui.ScreenFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class FriendsCollectionsFragment extends ScreenFragment {

    /**
     * Flat list the adapter reads, in display order: sections sorted by title, and items within a
     * section in input order.
     */
    private ArrayList<CollectionEntry> entries = new ArrayList<CollectionEntry>();
    /**
     * Keyed by user name; every entry for the same user points at the same FriendUser, so one
     * avatar download serves all of that user's rows.
     */
    private HashMap<String, FriendUser> userCache = new HashMap<String, FriendUser>();
    /**
     * Pixel size requested for avatar downloads; it is set in onActivityCreated, before the list
     * can render rows.
     */
    private int avatarSize = 0;
    private CollectionAdapter adapter = null;

    /**
     * Per-user display data shared across rows. avatarRequested stays true once a download starts,
     * even if it returns null, so a failed avatar is never retried.
     */
    private class FriendUser {
        public String fullName = "";
        public String userName = "";
        public String avatarUrl = "";
        public Bitmap avatarBitmap = null;
        public boolean avatarRequested = false;
    }

    /**
     * One row of the list; sectionStart marks the first row of its section, which also shows the
     * section header.
     */
    private class CollectionEntry {
        public boolean sectionStart = false;
        public String collectionId = "";
        public String sectionTitle = "";
        public String watchedDate = "";
        public String mediaType = "";
        public String mediaSubtype = "";
        public String itemIdOnServer = "";
        public boolean rating = false;
        public boolean ratingCount = false;
        public FriendUser user = null;
        public String language = "";
        public String country = "";
    }

    private class CollectionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, because entries carry no stable id of their own.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Views are recycled, so every branch below sets text or visibility explicitly;
            // otherwise a reused row would keep the previous row's header, date or avatar.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.in_friends_collections_list_item, null);
            }

            final TextView textViewName = (TextView) v.findViewById(R.id.name);
            TextView textViewUserName = (TextView) v.findViewById(R.id.username);
            TextView textViewWatchedDate = (TextView) v.findViewById(R.id.watched);
            View viewDivider = v.findViewById(R.id.divider);
            final ImageView imageViewAvatar = (ImageView) v.findViewById(R.id.avatar);
            ImageView imageViewType = (ImageView) v.findViewById(R.id.type);
            RelativeLayout layoutSectionTitle = (RelativeLayout) v.findViewById(R.id.section_title_container);
            TextView textViewSectionTitle = (TextView) v.findViewById(R.id.section_title);

            // With no full name, the user name takes the main line and the secondary line is
            // blanked.
            if (TextUtils.isEmpty(entries.get(position).user.fullName)) {
                textViewName.setText(entries.get(position).user.userName);
                textViewUserName.setText("");
            } else {
                textViewName.setText(entries.get(position).user.fullName);
                textViewUserName.setText(entries.get(position).user.userName);
            }

            // Dates in 1753 or 1900 are placeholder values and are not shown
            if (!TextUtils.isEmpty(entries.get(position).watchedDate) && !entries.get(position).watchedDate.contains("1753") && !entries.get(position).watchedDate.contains("1900")) {
                textViewWatchedDate.setText(formatDate(entries.get(position).watchedDate));
                textViewWatchedDate.setVisibility(View.VISIBLE);
            } else {
                textViewWatchedDate.setVisibility(View.GONE);
            }

            ItemType itemType = parseMediaType(entries.get(position).mediaType, entries.get(position).mediaSubtype);
            // Arguments are passed as (mediaType, mediaSubtype); e.g. mediaType "Blu-ray" with
            // subtype "DiscTitle" gives ItemType.DISC and DiscType.BLU_RAY.
            final DiscType discType = parseDiscFormat(entries.get(position).mediaType, entries.get(position).mediaSubtype);
            VideoSource.Companion.fromType(entries.get(position).mediaType);
            MediaTypeIcons.setMediaTypeIcon(imageViewType, itemType, entries.get(position).ratingCount, entries.get(position).rating, entries.get(position).mediaType, discType);

            if (entries.get(position).sectionStart) {
                textViewSectionTitle.setText(entries.get(position).sectionTitle);
                layoutSectionTitle.setVisibility(View.VISIBLE);
            } else {
                layoutSectionTitle.setVisibility(View.GONE);
            }

            // The divider is hidden above a row that opens a new section, so the header is not
            // doubled by a line. The last row always keeps its divider.
            viewDivider.setVisibility(View.VISIBLE);
            if (entries.size() > position + 1) {
                if (entries.get(position + 1).sectionStart) {
                    viewDivider.setVisibility(View.GONE);
                }
            }

            if (entries.get(position).user.avatarBitmap != null) {
                imageViewAvatar.setImageBitmap(entries.get(position).user.avatarBitmap);
            } else if (entries.get(position).user.avatarRequested || TextUtils.isEmpty(entries.get(position).user.avatarUrl)) {
                imageViewAvatar.setImageBitmap(null);
            } else {
                // The flag is set before the task starts, so other rows for the same user rendered
                // meanwhile do not start a second download.
                entries.get(position).user.avatarRequested = true;
                final String avatarUrl = entries.get(position).user.avatarUrl;
                final FriendUser avatarUser = entries.get(position).user;
                new AsyncTask<Void, Void, Bitmap>() {

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        if (!TextUtils.isEmpty(avatarUrl)) {
                            return CoverImages.downloadBitmap(avatarUrl, true, avatarSize, avatarSize);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        // The fragment is detached, so nothing will display the bitmap and it is
                        // recycled right away.
                        if (getActivity() == null) {
                            if (result != null && !result.isRecycled()) {
                                result.recycle();
                            }
                            return;
                        }
                        // The bitmap is stored only if the row at the captured position still
                        // belongs to the same FriendUser object. After clearData and a reload,
                        // users are new objects, so a stale result is recycled instead. Storing it
                        // on the shared user updates every row of that user once the adapter
                        // refreshes.
                        if (entries.size() > position && entries.get(position).user == avatarUser) {
                            entries.get(position).user.avatarBitmap = result;
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else if (result != null && !result.isRecycled()) {
                            result.recycle();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            return v;
        }

    }

    /**
     * Recycles cached avatars before dropping the references, so the bitmap memory is freed now
     * rather than left to the garbage collector. A download still in flight is recycled by its own
     * onPostExecute check.
     */
    private void clearData() {
        if (userCache != null) {
            for (FriendUser user : userCache.values()) {
                if (user.avatarBitmap != null && !user.avatarBitmap.isRecycled()) {
                    user.avatarBitmap.recycle();
                    user.avatarBitmap = null;
                }
            }
            userCache.clear();
        }
        if (entries != null) {
            entries.clear();
        }
    }

    /**
     * Only the second argument is examined; any value other than the three known names maps to
     * UNDEFINED.
     */
    private ItemType parseMediaType(String collectionType, String mediaType) {
        if ("DiscTitle".equals(mediaType)) {
            return ItemType.DISC;
        } else if ("TVSeries".equals(mediaType)) {
            return ItemType.TV_SERIES;
        } else if ("Movie".equals(mediaType)) {
            return ItemType.MOVIE;
        } else {
            return ItemType.UNDEFINED;
        }
    }

    /**
     * A disc type is chosen only when mediaType is "DiscTitle". The format name must then match
     * exactly, e.g. "4K Ultra HD" gives _4K_ULTRA_HD and "Blu-Ray" falls through to UNDEFINED.
     */
    private DiscType parseDiscFormat(String collectionType, String mediaType) {
        if ("DiscTitle".equals(mediaType)) {
            if ("DVD".equals(collectionType)) {
                return DiscType.DVD;
            } else if ("HD DVD".equals(collectionType)) {
                return DiscType.HD_DVD;
            } else if ("Blu-ray".equals(collectionType)) {
                return DiscType.BLU_RAY;
            } else if ("4K Ultra HD".equals(collectionType)) {
                return DiscType._4K_ULTRA_HD;
            } else if ("LaserDisc".equals(collectionType)) {
                return DiscType.LASER_DISC;
            } else {
                return DiscType.UNDEFINED;
            }
        }
        return DiscType.UNDEFINED;
    }

    /**
     * Tries the full timestamp pattern, e.g. "03/14/2015 08:30:00 PM", then the date-only
     * "03-14-2015". It renders the result in the device locale's long date style. Text matching
     * neither pattern is returned unchanged; parse exceptions are swallowed deliberately so the
     * row still shows something.
     */
    private String formatDate(String date) {
        Date result = null;
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
        try {
            result = df.parse(date);
        } catch (Exception e) {
        }
        if (result == null) {
            df = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
            try {
                result = df.parse(date);
            } catch (Exception e) {
            }
            if (result == null) {
                return date;
            }
        }
        long ti = result.getTime();
        // A date that parses to the epoch instant is shown as the raw string instead of a
        // formatted date.
        if (ti != 0) {
            return java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG).format(new Date(ti));
        } else {
            return date;
        }
    }

    private void setupList(View view) {
        ListView listViewItems = (ListView) view.findViewById(R.id.item_statuses_list);
        listViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a click position beyond the current entries, e.g. after the list
                // was cleared.
                if (entries.size() <= position) {
                    return;
                }
                CollectionEntry friendItem = entries.get(position);
                ItemType initialItemCollectionType = parseMediaType(friendItem.mediaType, friendItem.mediaSubtype);

                Bundle args = new Bundle();
                args.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name(), friendItem.itemIdOnServer);
                args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name(), ConnectionType.SERVER);
                args.putSerializable(ItemDetailsFragment.ArgumentKey.InitialItemCollectionType.name(), initialItemCollectionType);
                // An empty country name becomes Country.NEUTRAL. A language is passed only for
                // movies and TV series, not for discs or undefined types.
                args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemCountry.name(), TextUtils.isEmpty(friendItem.country) ? Country.NEUTRAL : Country.fromName(friendItem.country));
                if (initialItemCollectionType == ItemType.TV_SERIES || initialItemCollectionType == ItemType.MOVIE) {
                    args.putSerializable(ItemDetailsFragment.ArgumentKey.ItemLanguage.name(), TextUtils.isEmpty(friendItem.language) ? Language.NEUTRAL : Language.findByName(friendItem.language));
                }
                args.putString("USER_NAME", friendItem.user.userName);

                ((MainBaseActivity) getActivity()).openFragmentInternal(Screen.COLLECTION_ITEM_DETAILS, args, Screen.COLLECTION_ITEM_DETAILS.getFragmentTag() + "_" + friendItem.itemIdOnServer);
            }
        });
        // The adapter is created with the view, after onCreate has already filled entries, so the
        // first layout shows the full list.
        adapter = new CollectionAdapter();
        listViewItems.setAdapter(adapter);
    }

    @SuppressWarnings("unchecked")
    private void loadStatuses(ArrayList<MediaDetails> collectionItems) {

        // Clearing first makes a reload replace, not append, and recycles the previous avatars. A
        // null list therefore leaves the screen empty.
        clearData();

        if (collectionItems == null) {
            return;
        }

        Map<String, ArrayList<CollectionEntry>> tempData = new TreeMap<String, ArrayList<CollectionEntry>>();

        for (MediaDetails dlItem : collectionItems) {
            String remoteUserName = dlItem.getFormat();
            // Only the first record for a user name creates the FriendUser, so its full name and
            // avatar URL win over later records for that user.
            if (!userCache.containsKey(remoteUserName)) {
                FriendUser user = new FriendUser();
                user.fullName = dlItem.getLanguage();
                user.userName = dlItem.getFormat();
                user.avatarUrl = dlItem.getKey();
                user.avatarBitmap = null;
                userCache.put(remoteUserName, user);
            }

            CollectionEntry entry = new CollectionEntry();
            entry.collectionId = dlItem.getSource().getId();
            // The group label of the collection id becomes the section title, so collections
            // sharing a label merge into one section.
            entry.sectionTitle = ItemDatabase.instance.getGroupLabel(getActivity(), entry.collectionId);
            entry.user = userCache.get(remoteUserName);
            entry.watchedDate = dlItem.getPath();
            entry.mediaType = dlItem.getType();
            entry.mediaSubtype = dlItem.getKind().getName();
            entry.itemIdOnServer = dlItem.getTitle();
            entry.rating = dlItem.isFlagged();
            entry.ratingCount = dlItem.isWatched();
            entry.language = dlItem.getQuality().languageName;
            entry.country = dlItem.getStatus().countryName;

            // The first entry seen for a title creates its bucket and becomes the section start.
            // The TreeMap then orders sections by title in natural string order, not by input
            // order.
            if (!tempData.containsKey(entry.sectionTitle)) {
                tempData.put(entry.sectionTitle, new ArrayList<CollectionEntry>());
                entry.sectionStart = true;
            }
            tempData.get(entry.sectionTitle).add(entry);
        }

        // Concatenating the buckets in key order yields the final display order in entries.
        Iterator itTempData = tempData.entrySet().iterator();
        while (itTempData.hasNext()) {
            Map.Entry<String, ArrayList<CollectionEntry>> currentEntry = (Map.Entry<String, ArrayList<CollectionEntry>>) itTempData.next();
            for (CollectionEntry entry : currentEntry.getValue()) {
                entries.add(entry);
            }
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.in_friends_collections;
    }

    @Override
    public NavigationHelper.Screen getScreen() {
        return Screen.IN_FRIENDS_COLLECTIONS;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDimension returns pixels, truncated here to a whole pixel size for the download
        // request.
        avatarSize = (int) getResources().getDimension(R.dimen.list_item_avatar_size);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Loads the data before any view exists; getActivity is needed here because loadStatuses
        // looks up group labels with it.
        loadStatuses((ArrayList<MediaDetails>) getArguments().getSerializable("STATUSES"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.in_friends_collections_fragment, container, false);
        setupList(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases avatar bitmaps and empties the lists when the fragment is destroyed. Any
        // download finishing later sees no activity and recycles its result.
        clearData();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes every item the host added, so this screen shows no options menu. The callback
        // only runs because onCreate called setHasOptionsMenu(true).
        menu.clear();
    }

}
