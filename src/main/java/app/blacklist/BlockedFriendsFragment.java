/*
 * Shows friends whose seen or hidden flag is set in a list, each row with an unblock button. Each
 * onResume starts a LoadFriendsTask, whose onFriendsLoaded callback filters the result into the
 * shared friends list and installs a new adapter. A tapped unblock button starts an
 * ApproveFriendTask for that friend, and its onApproved callback reloads the list. Avatars are
 * downloaded per row on demand, cached on the Person, and recycled when the list is refilled or
 * the fragment is destroyed.
 */
package app.blacklist;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.friends.ApproveFriendTask;
import app.friends.LoadFriendsTask;
import app.image.CoverImages;
import app.movies.Person;
import app.ui.NavigationHelper;
import app.ui.ScreenFragment;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BlockedFriendsFragment extends ScreenFragment implements LoadFriendsTask.FriendsListener, ApproveFriendTask.ApproveListener {

    private ListView listView = null;
    /**
     * Shared by the adapter, the avatar download callbacks and showFriends; it is refilled only
     * after recycleBitmaps has emptied it.
     */
    private ArrayList<Person> friends = new ArrayList<>();
    /**
     * Pixel size from bindViews, used as both target width and height for avatar downloads; it
     * stays 0 until onCreateView has run.
     */
    private int avatarSize = 0;
    private BlockedFriendsAdapter adapter = null;
    /**
     * Non-null while a load is running, so loadBlackList starts no second one; onFriendsLoaded
     * resets it.
     */
    private LoadFriendsTask loadTask = null;
    /**
     * Non-null while an unblock request runs, so further taps are ignored; onApproved resets it.
     */
    private ApproveFriendTask unblockTask = null;

    /**
     * Recycles every cached avatar, drops the reference and empties the list, so no list view may
     * still be drawing these bitmaps when it is called.
     */
    private void recycleBitmaps() {
        if (friends != null) {
            for (Person person : friends) {
                if (person.getPhoto() != null && !person.getPhoto().isRecycled()) {
                    person.getPhoto().recycle();
                    person.setPhoto(null);
                }
            }
            friends.clear();
        }
    }

    private class BlockedFriendsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return friends.size();
        }

        @Override
        public Object getItem(int position) {
            return friends.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            LayoutInflater layoutInflater;

            // Reuses the recycled row view and inflates a new one only when none is given.
            if (v == null) {
                layoutInflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = layoutInflater
                        .inflate(R.layout.friends_black_list_item, null);
            }
            TextView tvName = (TextView) v.findViewById(R.id.name);
            TextView tvUsername = (TextView) v.findViewById(R.id.username);
            ImageView ivAvatar = (ImageView) v.findViewById(R.id.avatar);

            RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.friend_unblock_button);

            // Without a display name, the original name fills the name field and the username
            // stays blank; otherwise the display name goes first with the original name below it.
            if (TextUtils.isEmpty(friends.get(position).getName())) {
                tvName.setText(friends.get(position).getOriginalName());
                tvUsername.setText("");
            } else {
                tvName.setText(friends.get(position).getName());
                tvUsername.setText(friends.get(position).getOriginalName());
            }

            // The Person travels on the button's tag so the one shared click listener knows which
            // friend was tapped.
            layout.setTag(friends.get(position));
            layout.setOnClickListener(unblockListener);

            if (friends.get(position).getPhoto() != null) {
                ivAvatar.setImageBitmap(friends.get(position).getPhoto());
            } else {
                // Clears the avatar at once so a reused row does not show the previous friend's
                // photo while the download runs.
                ivAvatar.setImageBitmap(null);
                if (!TextUtils.isEmpty(friends.get(position).getPhotoUrl())) {
                    final String coverUrl = friends.get(position).getPhotoUrl();
                    // Captured so the callback can check that this position still holds the same
                    // Person object.
                    final Person person = friends.get(position);
                    // Loads the avatar in the background and stores it on the friend if still shown
                    new AsyncTask<Void, Void, Bitmap>() {

                        protected Bitmap doInBackground(Void... values) {
                            if (!TextUtils.isEmpty(coverUrl)) {
                                return CoverImages.downloadBitmap(coverUrl, true, avatarSize, avatarSize);
                            } else {
                                return null;
                            }
                        }

                        @Override
                        protected void onPostExecute(Bitmap cover) {
                            super.onPostExecute(cover);
                            // A detached fragment drops the bitmap. The photo is kept only if the
                            // position still holds the same Person, since showFriends may have
                            // refilled the list meanwhile. Example: the list is reloaded with 2
                            // entries while position 5 is downloading; 2 > 5 fails, so the bitmap
                            // is recycled.
                            if (getActivity() == null) {
                                if (cover != null && !cover.isRecycled()) {
                                    cover.recycle();
                                }
                            } else if (cover != null && friends.size() > position && friends.get(position) == person) {
                                friends.get(position).setPhoto(cover);
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                if (cover != null && !cover.isRecycled()) {
                                    cover.recycle();
                                }
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    ivAvatar.setImageBitmap(null);
                }
            }

            return v;
        }

        /**
         * One listener instance serves every row and reads the friend from the clicked view's tag.
         */
        private View.OnClickListener unblockListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unblockFriend((Person) v.getTag());
            }
        };

    }

    private void bindViews(View view) {
        avatarSize = (int) getResources().getDimension(R.dimen.list_item_avatar_size);
        listView = (ListView) view.findViewById(R.id.blocked_and_ignored_friends_list);
    }

    /**
     * Shows the wait dialog on every call but starts a task only when none is running;
     * onFriendsLoaded dismisses the dialog.
     */
    private void loadBlackList() {

        ((MainBaseActivity) getActivity()).showWaitDialog();

        if (loadTask == null) {
            loadTask = new LoadFriendsTask(new WeakReference<LoadFriendsTask.FriendsListener>(this));
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Sends the friend's id through ApproveFriendTask; the wait dialog appears only when a request
     * actually starts.
     */
    private void unblockFriend(Person friend) {
        if (unblockTask == null) {
            ((MainBaseActivity) getActivity()).showWaitDialog();
            unblockTask = new ApproveFriendTask(friend.getFriendId(),
                    new WeakReference<ApproveFriendTask.ApproveListener>(this));
            unblockTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void showFriends(ArrayList friends) {

        // Detaches the adapter before recycleBitmaps so no row draws a bitmap that has just been
        // recycled.
        listView.setAdapter(null);

        recycleBitmaps();

        if (friends != null && friends.size() != 0) {

            // The incoming list is untyped and is cast to Person entries; only friends that are
            // seen or hidden are kept.
            for (Person friend : (ArrayList<Person>) friends) {
                if (friend.isSeen() || friend.isHidden()) {
                    this.friends.add(friend);
                }
            }

            // When filtering leaves nothing, onFragmentShown is still reported, and the list is
            // shown with an empty adapter.
            if (this.friends.size() == 0) {
                ((MainBaseActivity) getActivity()).onFragmentShown(BlockedFriendsFragment.this);
            }


            listView.setVisibility(View.VISIBLE);
            adapter = new BlockedFriendsAdapter();
            listView.setAdapter(adapter);
        } else {
            ((MainBaseActivity) getActivity()).onFragmentShown(BlockedFriendsFragment.this);
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.black_list;
    }

    @Override
    public NavigationHelper.Screen getScreen() {
        return NavigationHelper.Screen.FRIENDS_BLACK_LIST;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Together with onPrepareOptionsMenu clearing the menu, this screen shows no options
        // items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.friends_black_list_fragment,
                container, false);

        bindViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning to the screen always fetches a fresh list.
        loadBlackList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the cached avatar bitmaps when the fragment goes away.
        recycleBitmaps();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
    }

    @Override
    public void onFriendsLoaded(String errorMessage, ArrayList friends) {

        // Reset before the availability check so a later load can start even when this result is
        // dropped.
        loadTask = null;

        if (isUnavailable()) {
            return;
        }

        ((MainBaseActivity) getActivity()).dismissProgressDialog();

        if (!TextUtils.isEmpty(errorMessage)) {
            ((MainBaseActivity) getActivity()).showErrorMessage(errorMessage);
        } else {
            showFriends(friends);
        }
    }

    @Override
    public void onApproved(String errorMessage) {
        // Reset before the availability check so later unblock taps are not blocked when this
        // result is dropped.
        unblockTask = null;

        if (isUnavailable()) {
            return;
        }

        ((MainBaseActivity) getActivity()).dismissProgressDialog();

        if (!TextUtils.isEmpty(errorMessage)) {
            ((MainBaseActivity) getActivity()).showErrorMessage(errorMessage);
        } else {
            // After a successful unblock the whole list is fetched again to reflect the change.
            loadBlackList();
        }
    }
}
