/*
 * Shows the backdrop images offered for one movie, movie collection or TV series in a horizontal
 * list and lets the user select one, rate them, open one full size, report one or open the
 * contribute screen. onCreate reads which of the three ids is set from the arguments, and
 * onActivityCreated starts loadBackdrops, whose result populateList parses into BackdropItem
 * objects, sorts and hands to a new BackdropAdapter. Selecting a thumbnail or submitting a rating
 * goes to the server in a background task and ends in refreshBackdropSelection, which fetches the
 * list again and merges only selection and rating values into the existing items through
 * applyUserData. The items list is shared by the fragment, the adapter and the tasks, and every
 * row view finds its item through the position stored in its tag.
 */
package app.backdrops;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Space;
import android.widget.TextView;

import app.api.ApiCall;
import app.api.ApiEndpoint;
import app.api.SyncManager;
import app.database.DataFolders;
import app.database.ItemDatabase;
import app.fragments.AddMissingDataFieldFragment;
import app.image.CoverImages;
import app.movies.ItemType;
import app.movies.Country;
import app.movies.ItemField;
import app.movies.Language;
import app.movies.MediaItem;
import app.movies.ContributionField;
import app.movies.Movie;
import app.movies.MovieCollectionItem;
import app.movies.TvSeries;
import app.params.CommandResponseParser;
import app.rating.RatingTask;
import app.subscription.SubscriptionManager;
import app.ui.NavigationHelper;
import app.ui.ScreenFragment;
import app.ui.ThemeUtils;
import api.response.GenericApiResponseParser;
import pelvoria.PelvoRiaFragment;
import ui.dialogs.ErrorDialog;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.common.views.HorizontalListView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Receives the outcome of each submitted rating through onRatingResult, and tells the calling
 * screen through getResultBundle whether the selection was touched.
 */
public class BackdropsFragment extends ScreenFragment implements RatingTask.RatingListener {
    /**
     * Bound in onCreateView through bindListView; populateList and hideList both use it, so they
     * depend on the view having been created first.
     */
    private HorizontalListView listView = null;
    /**
     * Raw list of BackdropItem objects in display order after sortItems; every view tag and every
     * listener index refers to a position in this list.
     */
    private final ArrayList items = new ArrayList();
    /**
     * Null until populateList receives data, then replaced by a fresh adapter on each successful
     * load; clearItems checks for null before using it.
     */
    private BackdropAdapter adapter = null;
    /**
     * Thumbnail width in pixels, read from a dimension resource in onActivityCreated and passed to
     * the thumbnail download; it stays -1 before that.
     */
    private int thumbWidth = -1;
    /**
     * Thumbnail height in pixels, set alongside thumbWidth in onActivityCreated and used in the
     * same download call.
     */
    private int thumbHeight = -1;
    /**
     * Localized text that loadAndShowImage shows in place of whatever error text the downloader
     * returns.
     */
    private String loadFailedMessage = "";
    /**
     * Set on the first thumbnail click and never reset, so once true getResultBundle returns a
     * bundle for the rest of this fragment's life.
     */
    private boolean dataChanged = false;
    /**
     * Copied from the ALLOW_CONTRIBUTE_BUTTON argument, but only when one of the id keys is
     * present; it gates the contribute menu item.
     */
    private boolean allowContribute = false;
    /**
     * The rating request in flight; while it is non-null submitRating ignores further ratings, and
     * onRatingResult clears it.
     */
    private RatingTask backdropLoadTask = null;
    /**
     * Loads, selections, reports and the contribute item test movieId first, then
     * movieCollectionId, then seriesId, and act on the first non-empty one.
     */
    private String movieId = "";
    private String movieCollectionId = "";
    private String seriesId = "";
    private String country = "";
    private String language = "";
    /**
     * Filled in onActivityCreated and sent with the load commands and with the movie and
     * collection selection calls.
     */
    private String locale = "";

    /**
     * One backdrop entry from the server response; any field whose key is missing from the
     * response keeps its default of an empty string, false or -1. Its natural order compares only
     * the number, while sortItems ranks with its own comparator.
     */
    private class BackdropItem implements Comparable {
        public String alignment = "";
        public String file = "";
        public String hash = "";
        public boolean userSelected = false;
        public String languageCode = "";
        public int number = -1;
        /**
         * Community rating on the same scale as userRating; the adapter halves it for the star
         * bars, so 7.0 shows as 3.5 stars.
         */
        public float rating = -1;
        public long resolution = -1;
        public String extraText = "";
        public String thumbFile = "";
        /**
         * The user's own rating, where -1 means none; the rating dialog maps stars to this value
         * by doubling them, so 4 stars become 8.
         */
        public int userRating = -1;
        public String id = "";
        /**
         * Thumbnail loaded lazily by the adapter's getView; clearItems recycles it, and a download
         * that arrives after the list changed recycles its own result instead of storing it.
         */
        public Bitmap thumbBitmap = null;

        /**
         * Orders two items by number alone, for example 3 against 7 gives a negative result, so
         * the lower number comes first.
         */
        public int compareNumber(BackdropItem item) {
            return Integer.valueOf(this.number).compareTo(item.number);
        }

        @Override
        public int compareTo(Object object) {
            return this.compareNumber((BackdropItem) object);
        }
    }

    /**
     * Called when the rating task has finished.
     *
     * @param result The error message, empty on success.
     */
    @Override
    public void onRatingResult(String result) {
        // Cleared before the detached check so that a later rating can be submitted even when this
        // result cannot be shown.
        this.backdropLoadTask = null;
        // No dialog to dismiss and nothing to refresh once the fragment has lost its activity.
        if (this.getActivity() == null) return;
        ((MainBaseActivity) this.getActivity()).dismissProgressDialog();

        // A non-empty result is the error text; the list is not reloaded in that case, so the
        // values on screen stay as they were.
        if (!TextUtils.isEmpty(result)) {
            new ErrorDialog(this.getActivity(), result);

            return;
        }

        // Fetches the list again so the rating bars show the stored user rating and the updated
        // community rating.
        refreshBackdropSelection();
    }

    @Override
    public int getTitleResId() {
        return R.string.select_backdrop;
    }

    @Override
    public NavigationHelper.Screen getScreen() {
        return NavigationHelper.Screen.SELECT_BACKDROP;
    }

    /*
     * Returns an empty bundle when the backdrop selection has changed, otherwise null.
     */
    @Override
    public Bundle getResultBundle() {
        // The bundle carries no data; only its presence tells the caller that a selection request
        // was sent.
        if (this.dataChanged) {
            return new Bundle();
        }

        return null;
    }

    /**
     * Shows a dialog to enter the error message, allows the user to enter the message, confirm that the
     * report should be sent and sends the error.
     *
     * @param backdropId The backdrop id.
     */
    private void showReportDialog(String backdropId) {
        // Builds a dialog whose send button stays disabled until the user has typed a reason, then
        // passes the text to sendReport.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.getActivity());
        alertBuilder.setTitle(this.getActivity().getString(R.string.report_incorrect_title));
        alertBuilder.setMessage(this.getActivity().getString(R.string.report_incorrect_promt));

        // The EditText is the dialog's only content view and is read again when the send button is
        // pressed.
        final EditText input = new EditText(this.getActivity());
        input.setHint(this.getActivity().getString(R.string.report_incorrect_hint));
        alertBuilder.setView(input);

        alertBuilder.setPositiveButton(this.getActivity().getString(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String reason = input.getText().toString();
                // The report itself runs in a background task; the dialog closes right away.
                BackdropsFragment.this.sendReport(backdropId, reason);
            }
        });

        alertBuilder.setNegativeButton(this.getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The button can be fetched only from the shown dialog, which is why it is disabled after
        // show() rather than through the builder.
        AlertDialog alertDialog = alertBuilder.show();

        final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Starts disabled so an empty reason cannot be sent.
        positiveButton.setEnabled(false);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checked on every edit, so deleting all text disables the send button again.
                if (s.length() == 0) {
                    positiveButton.setEnabled(false);
                } else {
                    positiveButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Loads the backdrop image for file, stores it in the temp folder and launches the
     * {@link PelvoRiaFragment} with the temp file path.
     *
     * @param backdropId The backdrop id, only used for the file name.
     * @param file       The file path.
     */
    private void loadAndShowImage(final String backdropId, final String file) {
        // Fetches the full-size image on a pool thread and opens the viewer screen on the main
        // thread once the file is on disk.
        new AsyncTask<Void, Void, String>() {
            private String errorMessage = "";

            @Override
            protected String doInBackground(Void... params) {
                // The file is named after the backdrop id, so a second long press on the same
                // backdrop reuses the file without downloading; onDestroy empties the temp folder.
                String path = DataFolders.INSTANCE.getTempFolder() + File.separator + backdropId + ".jpg";

                if (!new File(path).exists()) {
                    // The downloader returns error text, which is empty on success.
                    String errorStr = SyncManager.INSTANCE.downloadToFile(file, path);

                    if (!TextUtils.isEmpty(errorStr)) {
                        // The downloader's text is dropped and replaced by the localized failure
                        // message.
                        this.errorMessage = loadFailedMessage;
                    }
                }

                // The path is returned even after a failure; onPostExecute looks at errorMessage
                // to choose between the viewer and the error dialog.
                return path;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // A detached fragment has no activity to show the wait dialog on, so the download
                // proceeds without it.
                if (BackdropsFragment.this.getActivity() != null) {
                    ((MainBaseActivity) BackdropsFragment.this.getActivity()).showWaitDialog();
                }
            }

            @Override
            protected void onPostExecute(String path) {
                super.onPostExecute(path);
                // When the fragment is detached the downloaded file stays in the temp folder and
                // no screen is opened.
                if (BackdropsFragment.this.getActivity() == null) return;
                ((MainBaseActivity) BackdropsFragment.this.getActivity()).dismissProgressDialog();

                if (TextUtils.isEmpty(this.errorMessage)) {
                    Bundle bundle = new Bundle();
                    // The viewer finds the path under the enum constant's name.
                    bundle.putString(PelvoRiaFragment.ArgumentKey.ImageFilePath.name(), path);
                    ((MainBaseActivity) BackdropsFragment.this.getActivity()).openFragmentWithArgs(NavigationHelper.Screen.COVER_VIEWER, bundle);
                } else {
                    new ErrorDialog(BackdropsFragment.this.getActivity(), this.errorMessage);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Compares items and sorts the backdrops depending on language, user rating, rating, resolution and number.
     *
     * @param data The backdrops.
     */
    private void sortItems(ArrayList data) {
        // Sorts in place with a comparator that ranks by language, then user rating, then
        // community rating, then resolution, all descending, and finally by number ascending.
        Collections.sort(data, new Comparator() {
            public int compareItems(BackdropItem first, BackdropItem second) {
                boolean firstRightcountry = false;
                boolean secondRightcountry = false;

                // An item counts as matching when its language code is "neu" or equals the
                // fragment's language, ignoring case; with language "en", an item coded "EN"
                // matches and one coded "de" does not.
                if (first.languageCode.equalsIgnoreCase("neu") || first.languageCode.equalsIgnoreCase(BackdropsFragment.this.language)) {
                    firstRightcountry = true;
                }

                if (second.languageCode.equalsIgnoreCase("neu") || second.languageCode.equalsIgnoreCase(BackdropsFragment.this.language)) {
                    secondRightcountry = true;
                }

                // A match always wins over a non-match, whatever the ratings, so the "EN" item
                // above sorts before the "de" item even if the "de" item is rated higher.
                if (firstRightcountry && !secondRightcountry)
                    return -1;
                if (!firstRightcountry && secondRightcountry)
                    return 1;

                int firstUserRating = first.userRating;
                int secondUserRating = second.userRating;

                // Higher user rating first; an unrated item holds -1, so any item rated 0 or more
                // sorts before it.
                if (firstUserRating > secondUserRating)
                    return -1;
                if (firstUserRating < secondUserRating)
                    return 1;

                float firstRating = first.rating;
                float secondRating = second.rating;
                // Reached only when both items match or both do not, and their user ratings are
                // equal; for example 7.5 sorts before 6.0.
                if (firstRating > secondRating)
                    return -1;
                if (firstRating < secondRating)
                    return 1;

                long firstResolution = first.resolution;
                long secondResolution = second.resolution;
                // Larger resolution value first when the ratings tie.
                if (firstResolution > secondResolution)
                    return -1;
                if (firstResolution < secondResolution)
                    return 1;

                int firstNumber = first.number;
                int secondNumber = second.number;

                // The number is the only key ranked ascending, so fully tied items fall into
                // server numbering order: 2 against 5 gives -1.
                if (firstNumber > secondNumber)
                    return 1;
                if (firstNumber < secondNumber)
                    return -1;

                // Collections.sort is stable, so items equal on every key keep the order in which
                // they were parsed.
                return 0;
            }

            @Override
            public int compare(Object object1, Object object2) {
                return this.compareItems((BackdropItem) object1, (BackdropItem) object2);
            }
        });

    }

    /**
     * Loads the backdrops.
     */
    private void loadBackdrops() {
        // Fetches the backdrop list for whichever id is set and hands the parsed map to
        // populateList, which rebuilds the whole list.
        new AsyncTask<Void, Void, HashMap>() {
            private final StringBuffer errors = new StringBuffer();

            @Override
            protected HashMap doInBackground(Void... params) {
                // Starts as an empty map, so when none of the three ids is set the empty result
                // reaches populateList and the list is hidden.
                HashMap result = new HashMap();

                CommandResponseParser parser = new CommandResponseParser();

                HashMap commandParams = new HashMap();

                if (!TextUtils.isEmpty(BackdropsFragment.this.movieId)) {
                    commandParams.put("movieid", BackdropsFragment.this.movieId);
                    commandParams.put("locale", BackdropsFragment.this.locale);

                    // sendCommand appends any error text to errors; onPostExecute checks that
                    // buffer before using the map.
                    result = parser.sendCommand(CommandResponseParser.Command.CommandLoadMovieBackdrops, commandParams, this.errors, 30000);
                } else if (!TextUtils.isEmpty(BackdropsFragment.this.movieCollectionId)) {
                    commandParams.put("moviecollectionid", BackdropsFragment.this.movieCollectionId);
                    commandParams.put("locale", BackdropsFragment.this.locale);

                    result = parser.sendCommand(CommandResponseParser.Command.CommandLoadMovieCollectionBackdrops, commandParams, this.errors, 30000);
                } else if (!TextUtils.isEmpty(BackdropsFragment.this.seriesId)) {
                    commandParams.put("seriesid", BackdropsFragment.this.seriesId);
                    commandParams.put("locale", BackdropsFragment.this.locale);

                    result = parser.sendCommand(CommandResponseParser.Command.CommandLoadSerieBackdrops, commandParams, this.errors, 30000);
                }

                return result;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (BackdropsFragment.this.getActivity() != null) {
                    ((MainBaseActivity) BackdropsFragment.this.getActivity()).showWaitDialog();
                }
            }

            @Override
            protected void onPostExecute(HashMap result) {
                super.onPostExecute(result);
                if (BackdropsFragment.this.getActivity() == null) return;
                ((MainBaseActivity) BackdropsFragment.this.getActivity()).dismissProgressDialog();

                // On error only the dialog appears and the items already on screen are kept.
                if (!TextUtils.isEmpty(this.errors.toString())) {
                    new ErrorDialog(BackdropsFragment.this.getActivity(), this.errors.toString());
                    return;
                }

                // Replaces all items, thumbnails and the adapter with the new result.
                BackdropsFragment.this.populateList(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Refreshes the backdrop after the user selection has changed.
     */
    private void refreshBackdropSelection() {
        // Sends the same load command as loadBackdrops, but passes the result to applyUserData,
        // which keeps the current items, their thumbnails and their order.
        new AsyncTask<Void, Void, HashMap>() {
            private final StringBuffer errors = new StringBuffer();

            @Override
            protected HashMap doInBackground(Void... params) {
                HashMap result = new HashMap();

                CommandResponseParser parser = new CommandResponseParser();

                HashMap commandParams = new HashMap();

                if (!TextUtils.isEmpty(BackdropsFragment.this.movieId)) {
                    commandParams.put("movieid", BackdropsFragment.this.movieId);
                    commandParams.put("locale", BackdropsFragment.this.locale);

                    result = parser.sendCommand(CommandResponseParser.Command.CommandLoadMovieBackdrops, commandParams, this.errors, 30000);
                } else if (!TextUtils.isEmpty(BackdropsFragment.this.movieCollectionId)) {
                    commandParams.put("moviecollectionid", BackdropsFragment.this.movieCollectionId);
                    commandParams.put("locale", BackdropsFragment.this.locale);

                    result = parser.sendCommand(CommandResponseParser.Command.CommandLoadMovieCollectionBackdrops, commandParams, this.errors, 30000);
                } else if (!TextUtils.isEmpty(BackdropsFragment.this.seriesId)) {
                    commandParams.put("seriesid", BackdropsFragment.this.seriesId);
                    commandParams.put("locale", BackdropsFragment.this.locale);

                    result = parser.sendCommand(CommandResponseParser.Command.CommandLoadSerieBackdrops, commandParams, this.errors, 30000);
                }

                return result;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (BackdropsFragment.this.getActivity() != null) {
                    ((MainBaseActivity) BackdropsFragment.this.getActivity()).showWaitDialog();
                }
            }

            @Override
            protected void onPostExecute(HashMap result) {
                super.onPostExecute(result);
                if (BackdropsFragment.this.getActivity() == null) return;
                ((MainBaseActivity) BackdropsFragment.this.getActivity()).dismissProgressDialog();

                // As in loadBackdrops, an error leaves the displayed values unchanged.
                if (!TextUtils.isEmpty(this.errors.toString())) {
                    new ErrorDialog(BackdropsFragment.this.getActivity(), this.errors.toString());
                    return;
                }

                // Copies the fresh selection and rating values onto the items already shown.
                BackdropsFragment.this.applyUserData(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Updates the user selection, user rating and rating
     *
     * @param result The user data, containing the backdrops
     */
    private void applyUserData(HashMap result) {
        // A null or empty result leaves every displayed value as it was.
        if (result == null || result.size() == 0) return;

        // Keyed by backdrop id; if the response repeats an id, the later entry replaces the
        // earlier one.
        HashMap loadedItems = new HashMap();

        // Parse all loaded image tags
        ArrayList<HashMap> loadedTagItems = (ArrayList<HashMap>) result.get("backdrops");

        // Every field is read from a lower-camel key or from a capitalized key, with the
        // lower-camel key tried first; the fields are parsed the same way as in populateList.
        for (HashMap itemDetail : loadedTagItems) {
            BackdropItem item = new BackdropItem();

            if (itemDetail.containsKey("alignment")) {
                item.alignment = ((String) itemDetail.get("alignment")).trim();
            } else if (itemDetail.containsKey("Alignment")) {
                item.alignment = ((String) itemDetail.get("Alignment")).trim();
            }

            if (itemDetail.containsKey("file")) {
                item.file = ((String) itemDetail.get("file")).trim();
            } else if (itemDetail.containsKey("File")) {
                item.file = ((String) itemDetail.get("File")).trim();
            }

            if (itemDetail.containsKey("hash")) {
                item.hash = ((String) itemDetail.get("hash")).trim();
            } else if (itemDetail.containsKey("Hash")) {
                item.hash = ((String) itemDetail.get("Hash")).trim();
            }

            if (itemDetail.containsKey("id")) {
                item.id = ((String) itemDetail.get("id")).trim();
            } else if (itemDetail.containsKey("Id")) {
                item.id = ((String) itemDetail.get("Id")).trim();
            }

            if (itemDetail.containsKey("isUserSelected")) {
                // The text is lower-cased before comparing, so "True" and "TRUE" both select; any
                // other text leaves the item unselected.
                item.userSelected = ((String) itemDetail.get("isUserSelected")).toLowerCase().equals("true");
            } else if (itemDetail.containsKey("IsUserSelected")) {
                item.userSelected = ((String) itemDetail.get("IsUserSelected")).toLowerCase().equals("true");
            }

            if (itemDetail.containsKey("languageCode")) {
                item.languageCode = ((String) itemDetail.get("languageCode")).trim();
            } else if (itemDetail.containsKey("LanguageCode")) {
                item.languageCode = ((String) itemDetail.get("LanguageCode")).trim();
            }

            if (itemDetail.containsKey("number")) {
                // The text is trimmed before parsing, and text that is not a number makes
                // Integer.parseInt throw NumberFormatException.
                item.number = Integer.parseInt(((String) itemDetail.get("number")).trim());
            } else if (itemDetail.containsKey("Number")) {
                item.number = Integer.parseInt(((String) itemDetail.get("Number")).trim());
            }

            if (itemDetail.containsKey("rating")) {
                item.rating = Float.parseFloat(((String) itemDetail.get("rating")).trim());
            } else if (itemDetail.containsKey("Rating")) {
                item.rating = Float.parseFloat(((String) itemDetail.get("Rating")).trim());
            }

            if (itemDetail.containsKey("resolution")) {
                item.resolution = Long.parseLong(((String) itemDetail.get("resolution")).trim());
            } else if (itemDetail.containsKey("Resolution")) {
                item.resolution = Long.parseLong(((String) itemDetail.get("Resolution")).trim());
            }

            if (itemDetail.containsKey("thumbfile")) {
                item.thumbFile = ((String) itemDetail.get("thumbfile")).trim();
            } else if (itemDetail.containsKey("ThumbFile")) {
                item.thumbFile = ((String) itemDetail.get("ThumbFile")).trim();
            }

            // Unlike the other fields, the capitalized key is tried first here.
            if (itemDetail.containsKey("UserRating")) {
                item.userRating = Integer.parseInt(((String) itemDetail.get("UserRating")).trim());
            } else if (itemDetail.containsKey("userRating")) {
                item.userRating = Integer.parseInt(((String) itemDetail.get("userRating")).trim());
            }

            // Entries without an id key share the empty-string key, so only the last of them is
            // kept.
            loadedItems.put(item.id, item);
        }

        // Set the already loaded values
        for (BackdropItem item : (ArrayList<BackdropItem>) this.items) {
            // Only items that appear in both lists are updated, and only selection, user rating
            // and community rating are copied; file, thumbnail and sort order stay as they were.
            if (loadedItems.containsKey(item.id)) {
                item.userSelected = ((BackdropItem) loadedItems.get(item.id)).userSelected;
                item.userRating = ((BackdropItem) loadedItems.get(item.id)).userRating;
                item.rating = ((BackdropItem) loadedItems.get(item.id)).rating;
            }
        }

        // After the data change, each refresh call walks every view the adapter has inflated and
        // redraws it from the tag's position, so rows that are off screen are updated as well.
        this.adapter.notifyDataSetChanged();

        this.adapter.refreshGlobalRatings();
        this.adapter.refreshYourRatings();
        this.adapter.refreshMarks();
        this.adapter.updateHints();
    }

    /**
     * Submits the user rating for a backdrop to the server.
     *
     * @param backdropId The backdrop id.
     * @param userRating The rating.
     */
    private void submitRating(String backdropId, int userRating) {
        // A rating submitted while another is still pending is dropped silently.
        if (this.backdropLoadTask == null) {
            // The item type defaults to movie; a collection id overrides it and a series id
            // overrides both, so when several ids are set the series wins here.
            ItemType collectionType = ItemType.MOVIE;
            if (!TextUtils.isEmpty(this.movieCollectionId)) {
                collectionType = ItemType.MOVIE_COLLECTION;
            }

            if (!TextUtils.isEmpty(this.seriesId)) {
                collectionType = ItemType.TV_SERIES;
            }

            // The listener is held through a WeakReference, so the pending task does not keep this
            // fragment reachable; the result comes back through onRatingResult.
            this.backdropLoadTask = new RatingTask(collectionType, "Backdrop", backdropId, userRating, new WeakReference(this));

            if (this.getActivity() != null) {
                ((MainBaseActivity) this.getActivity()).showWaitDialog();
            }
            // The wait dialog is shown only when attached, yet the task starts either way.
            backdropLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Selects or deselects the backdrop on the server, deletes the cached backdrops and reloads the personal data.
     */
    private void setUserSelected(final int index, final boolean selected) {
        // Runs three steps on a pool thread: the select or remove call, deletion of the cached
        // backdrop files, and a reload of the item's personal data; afterwards
        // refreshBackdropSelection reads the new state back.
        new AsyncTask<Void, Void, Void>() {
            private final StringBuffer errors = new StringBuffer();

            @Override
            protected Void doInBackground(Void... params) {
                // Selecting sends the chosen image id, while deselecting removes the user
                // selection for the element and sends no image id.
                if (selected) {
                    // Set fields
                    if (!TextUtils.isEmpty(BackdropsFragment.this.movieId)) {
                        // The item is read from the shared list on the background thread, using
                        // the position taken from the clicked thumbnail's tag.
                        ApiCall call = new ApiCall(ApiEndpoint.SetMovieUserSelectedImage);
                        call.addParam("elementid", BackdropsFragment.this.movieId);
                        call.addParam("imageid", ((BackdropItem) BackdropsFragment.this.items.get(index)).id);
                        call.addParam("picturetype", "Backdrop");
                        call.addParam("locale", BackdropsFragment.this.locale);
                        call.execute();
                        if (!call.hasError()) {
                            this.errors.append(call.getError());
                        }
                    } else if (!TextUtils.isEmpty(BackdropsFragment.this.movieCollectionId)) {
                        ApiCall call = new ApiCall(ApiEndpoint.SetMovieCollectionUserSelectedImage);
                        call.addParam("elementid", BackdropsFragment.this.movieCollectionId);
                        call.addParam("imageid", ((BackdropItem) BackdropsFragment.this.items.get(index)).id);
                        call.addParam("picturetype", "Backdrop");
                        call.addParam("locale", BackdropsFragment.this.locale);
                        call.execute();

                        if (!call.hasError()) {
                            this.errors.append(call.getError());
                        }
                    } else if (!TextUtils.isEmpty(BackdropsFragment.this.seriesId)) {
                        ApiCall call = new ApiCall(ApiEndpoint.SetTVUserSelectedImage);
                        call.addParam("elementid", BackdropsFragment.this.seriesId);
                        call.addParam("imageid", ((BackdropItem) BackdropsFragment.this.items.get(index)).id);
                        call.addParam("picturetype", "Backdrop");
                        // Series calls send season "-1" and no locale, unlike the movie and
                        // collection calls.
                        call.addParam("season", "-1");
                        call.execute();
                        if (!call.hasError()) {
                            this.errors.append(call.getError());
                        }
                    }
                } else {
                    // Clear fields
                    if (!TextUtils.isEmpty(BackdropsFragment.this.movieId)) {
                        ApiCall call = new ApiCall(ApiEndpoint.RemoveMovieUserSelectedImage);
                        call.addParam("elementid", BackdropsFragment.this.movieId);
                        call.addParam("picturetype", "Backdrop");
                        call.addParam("locale", BackdropsFragment.this.locale);
                        call.execute();

                        if (!call.hasError()) {
                            this.errors.append(call.getError());
                        }
                    } else if (!TextUtils.isEmpty(BackdropsFragment.this.movieCollectionId)) {
                        ApiCall call = new ApiCall(ApiEndpoint.RemoveMovieCollectionUserSelectedImage);
                        call.addParam("elementid", BackdropsFragment.this.movieCollectionId);
                        call.addParam("picturetype", "Backdrop");
                        call.addParam("locale", BackdropsFragment.this.locale);
                        call.execute();

                        if (!call.hasError()) {
                            this.errors.append(call.getError());
                        }
                    } else if (!TextUtils.isEmpty(BackdropsFragment.this.seriesId)) {
                        ApiCall call = new ApiCall(ApiEndpoint.RemoveTVUserSelectedImage);
                        call.addParam("elementid", BackdropsFragment.this.seriesId);

                        call.addParam("picturetype", "Backdrop");
                        call.addParam("season", "-1");
                        call.execute();

                        if (!call.hasError()) {
                            this.errors.append(call.getError());
                        }
                    }
                }

                // Delete backdrops on disk
                if (!TextUtils.isEmpty(BackdropsFragment.this.movieId)) {
                    // The cached backdrop named after the movie id is deleted, then one named
                    // after the server id of each disc the database lists for the movie; files
                    // that do not exist are skipped.
                    String backdropFileName = DataFolders.INSTANCE.getBackdropsFolder() + File.separator + BackdropsFragment.this.movieId + ".jpg";
                    File backdropFile = new File(backdropFileName);
                    if (backdropFile.exists()) {
                        backdropFile.delete();
                    }

                    List discList = ItemDatabase.INSTANCE.getDiscIdsForMovie(BackdropsFragment.this.movieId);

                    for (MediaItem disc : (List<MediaItem>) discList) {
                        backdropFileName = DataFolders.INSTANCE.getBackdropsFolder() + File.separator + disc.getIdOnServer() + ".jpg";
                        backdropFile = new File(backdropFileName);
                        if (backdropFile.exists()) {
                            backdropFile.delete();
                        }
                    }

                    // Load Movie to update
                    ApiCall call = new ApiCall(ApiEndpoint.LoadMoviePersonalData);
                    call.addParam("movieid", BackdropsFragment.this.movieId);
                    call.execute();

                    if (call.hasError()) {
                        GenericApiResponseParser parser = (GenericApiResponseParser) call.getParser();
                        Movie movie = (Movie) parser.getResult();

                        if (movie != null) {
                            ArrayList fieldList = new ArrayList();
                            fieldList.add(ItemField.PERSONAL_DATA_CHANGED);

                            movie.saveFieldValues(fieldList);
                        }
                    } else {
                        this.errors.append(call.getError());
                    }
                } else if (!TextUtils.isEmpty(BackdropsFragment.this.movieCollectionId)) {
                    // For a collection only the file named after the collection id is deleted; no
                    // disc files are looked up.
                    String backdropFileName = DataFolders.INSTANCE.getBackdropsFolder() + File.separator + BackdropsFragment.this.movieCollectionId + ".jpg";
                    File backdropFile = new File(backdropFileName);
                    if (backdropFile.exists()) {
                        backdropFile.delete();
                    }

                    // Load movie collection to update
                    ApiCall call = new ApiCall(ApiEndpoint.LoadMovieCollectionPersonalData);
                    call.addParam("moviecollectionid", BackdropsFragment.this.movieCollectionId);
                    // Only the collection load sends a loadtype; the movie and series loads send
                    // just the id.
                    call.addParam("loadtype", "ChangeBackdrop");
                    call.execute();

                    if (call.hasError()) {
                        GenericApiResponseParser parser = (GenericApiResponseParser) call.getParser();
                        MovieCollectionItem collection = (MovieCollectionItem) parser.getResult();

                        if (collection != null) {
                            ArrayList fieldList = new ArrayList();
                            fieldList.add(ItemField.PERSONAL_DATA_CHANGED);

                            collection.saveFieldValues(fieldList);
                        }
                    } else {
                        this.errors.append(call.getError());
                    }
                } else if (!TextUtils.isEmpty(BackdropsFragment.this.seriesId)) {
                    String backdropFileName = DataFolders.INSTANCE.getBackdropsFolder() + File.separator + BackdropsFragment.this.seriesId + ".jpg";
                    File backdropFile = new File(backdropFileName);
                    if (backdropFile.exists()) {
                        backdropFile.delete();
                    }

                    // Series discs come from the database like movie discs, and their cached files
                    // are deleted the same way.
                    List discList = ItemDatabase.INSTANCE.getDiscIdsForSeries(BackdropsFragment.this.seriesId);

                    for (MediaItem disc : (List<MediaItem>) discList) {
                        backdropFileName = DataFolders.INSTANCE.getBackdropsFolder() + File.separator + disc.getIdOnServer() + ".jpg";
                        backdropFile = new File(backdropFileName);
                        if (backdropFile.exists()) {
                            backdropFile.delete();
                        }
                    }

                    // Load Series to update
                    ApiCall call = new ApiCall(ApiEndpoint.LoadSeriesPersonalData);
                    call.addParam("seriesid", BackdropsFragment.this.seriesId);
                    call.execute();

                    if (call.hasError()) {
                        GenericApiResponseParser parser = (GenericApiResponseParser) call.getParser();
                        TvSeries collection = (TvSeries) parser.getResult();

                        if (collection != null) {
                            ArrayList fieldList = new ArrayList();
                            fieldList.add(ItemField.PERSONAL_DATA_CHANGED);

                            collection.saveFieldValues(fieldList);
                        }
                    } else {
                        this.errors.append(call.getError());
                    }
                }

                // Errors travel through the errors buffer, not the return value.
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (BackdropsFragment.this.getActivity() != null) {
                    ((MainBaseActivity) BackdropsFragment.this.getActivity()).showWaitDialog();
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (BackdropsFragment.this.getActivity() == null) return;
                ((MainBaseActivity) BackdropsFragment.this.getActivity()).dismissProgressDialog();

                if (!TextUtils.isEmpty(this.errors.toString())) {
                    new ErrorDialog(BackdropsFragment.this.getActivity(), this.errors.toString());
                    return;
                }

                // On success the list is fetched again so the marks and hints show the new
                // selection.
                BackdropsFragment.this.refreshBackdropSelection();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Releases every thumbnail and empties the shared list; the order matters because images are
     * detached from their views before the bitmaps are recycled.
     */
    private void clearItems() {
        // The adapter is null before the first successful load.
        if (this.adapter != null) {
            // Removes the bitmaps from every thumbnail view first, so no view keeps drawing a
            // bitmap that is recycled below.
            this.adapter.clearImages();
        }

        for (BackdropItem item : (ArrayList<BackdropItem>) this.items) {
            // A bitmap already recycled is left alone, and the field is nulled so a later getView
            // would download the thumbnail again.
            if (item.thumbBitmap != null && !item.thumbBitmap.isRecycled()) {
                item.thumbBitmap.recycle();
                item.thumbBitmap = null;
            }
        }

        this.items.clear();
    }

    /**
     * Creates a simple action view with a question mark, displaying a help popup on click.
     */
    private LinearLayout createHelpView() {
        // Returns null when detached, and onPrepareOptionsMenu then leaves the menu item without
        // an action view.
        if (this.getActivity() == null) return null;

        LinearLayout layout = new LinearLayout(this.getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Fills the action bar height so the whole height responds to the tap.
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help layout is inflated anew on each tap, and the dialog's only button just
                // closes it.
                AlertDialog dialog = new AlertDialog.Builder(BackdropsFragment.this.getActivity()).setView(BackdropsFragment.this.getActivity().getLayoutInflater().inflate(R.layout.backdrops_list_help_dialog, null)).create();
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, BackdropsFragment.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        TextView questionView = new TextView(this.getActivity());
        questionView.setGravity(Gravity.CENTER);
        questionView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        questionView.setText("?");
        questionView.setTextColor(ThemeUtils.getThemeColor(this.getActivity(), R.attr.text_1Color));

        Space spaceBefore = new Space(this.getActivity());
        // Both spaces take their width from the same dimension resource, so the question mark sits
        // centered between equal margins.
        spaceBefore.setLayoutParams(new LinearLayout.LayoutParams((int) this.getActivity().getResources().getDimension(R.dimen.collection_item_content_margin), ViewGroup.LayoutParams.MATCH_PARENT));

        Space spaceAfter = new Space(this.getActivity());
        spaceAfter.setLayoutParams(new LinearLayout.LayoutParams((int) this.getActivity().getResources().getDimension(R.dimen.collection_item_content_margin), ViewGroup.LayoutParams.MATCH_PARENT));

        layout.addView(spaceBefore);
        layout.addView(questionView);
        layout.addView(spaceAfter);

        return layout;
    }

    /**
     * Reloads the backdrops when the add missing data field screen has a pending result.
     */
    private void checkMissingData() {
        // Called from onResume; it does nothing while detached.
        if (this.getActivity() == null) return;
        MainBaseActivity activity = (MainBaseActivity) this.getActivity();

        // A pending bundle for the add missing data screen means the user came back from
        // contributing; the bundle is taken and discarded, since only its presence matters, and
        // the list is loaded again.
        if (activity.hasPendingFragment(NavigationHelper.Screen.ADD_MISSING_DATA_FIELD)) {
            activity.takePendingBundle();
            this.loadBackdrops();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the options menu callbacks, including onPrepareOptionsMenu, would not run
        // for this fragment.
        this.setHasOptionsMenu(true);

        // The arguments must be present; each id key that exists is stored, and a later key
        // overwrites allowContribute set by an earlier one.
        if (getArguments().containsKey("MOVIE_ITEM_ID")) {
            this.movieId = getArguments().getString("MOVIE_ITEM_ID");
            this.allowContribute = getArguments().getBoolean("ALLOW_CONTRIBUTE_BUTTON");
        }

        if (getArguments().containsKey("MOVIE_COLLECTION_ITEM_ID")) {
            this.movieCollectionId = getArguments().getString("MOVIE_COLLECTION_ITEM_ID");
            this.allowContribute = getArguments().getBoolean("ALLOW_CONTRIBUTE_BUTTON");
        }

        if (getArguments().containsKey("SERIE_ITEM_ID")) {
            this.seriesId = getArguments().getString("SERIE_ITEM_ID");
            this.allowContribute = getArguments().getBoolean("ALLOW_CONTRIBUTE_BUTTON");
        }

        // The item's country (English name) and language (ISO code) rank the backdrops and go
        // with a contribution or report.
        this.country = getArguments().getString("COUNTRY", "");
        // Defaults to an empty string, in which case only items coded "neu", or with an empty
        // code, match in sortItems.
        this.language = getArguments().getString("LANGUAGE", "");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The locale comes from a string resource when attached, with a fixed fallback value
        // otherwise.
        if (this.getActivity() != null) {
            this.locale = this.getString(R.string.locale);
        } else {
            this.locale = "1033";
        }

        // getDimension returns pixels as a float, and the cast drops the fraction.
        this.thumbWidth = (int) this.getResources().getDimension(R.dimen.backdrop_thumb_image_width);
        this.thumbHeight = (int) this.getResources().getDimension(R.dimen.backdrop_thumb_image_height);

        this.loadFailedMessage = this.getString(R.string.load_zoomable_backdrop_failed);

        // Started here rather than in onCreate because populateList needs listView, which
        // onCreateView has bound before this callback runs.
        this.loadBackdrops();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view lives in this layout and is bound before the view is returned.
        View rootView = inflater.inflate(R.layout.select_backdrop_fragment, container, false);

        this.bindListView(rootView);

        return rootView;
    }

    private void bindListView(View layoutView) {
        this.listView = (HorizontalListView) layoutView.findViewById(R.id.backdrops_list);
        this.listView.setTouchPassThrough(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Recycles all thumbnails and drops the items once the fragment is destroyed.
        this.clearItems();

        // Also removes the full-size images that loadAndShowImage left in the temp folder.
        DataFolders.INSTANCE.clearTemp();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checks on each resume whether a contribution screen left a result, and if so reloads.
        this.checkMissingData();
    }

    private void populateList(HashMap result) {
        // The old adapter is detached before clearItems empties the shared list, so the list view
        // cannot ask for positions that no longer exist.
        this.listView.setAdapter(null);

        this.clearItems();

        // A null or empty result hides the list instead of showing an empty one.
        if (result == null || result.size() == 0) {
            this.hideList();
            return;
        }

        List loadedBackdrops = new LinkedList();

        // Parse all loaded image tags
        ArrayList<HashMap> loadedTagItems = (ArrayList<HashMap>) result.get("backdrops");

        // Each field accepts a lower-camel or a capitalized key, with the lower-camel key tried
        // first; a missing key keeps the BackdropItem default.
        for (HashMap itemDetail : loadedTagItems) {
            BackdropItem item = new BackdropItem();

            if (itemDetail.containsKey("alignment")) {
                item.alignment = ((String) itemDetail.get("alignment")).trim();
            } else if (itemDetail.containsKey("Alignment")) {
                item.alignment = ((String) itemDetail.get("Alignment")).trim();
            }

            if (itemDetail.containsKey("file")) {
                item.file = ((String) itemDetail.get("file")).trim();
            } else if (itemDetail.containsKey("File")) {
                item.file = ((String) itemDetail.get("File")).trim();
            }

            if (itemDetail.containsKey("hash")) {
                item.hash = ((String) itemDetail.get("hash")).trim();
            } else if (itemDetail.containsKey("Hash")) {
                item.hash = ((String) itemDetail.get("Hash")).trim();
            }

            if (itemDetail.containsKey("id")) {
                item.id = ((String) itemDetail.get("id")).trim();
            } else if (itemDetail.containsKey("Id")) {
                item.id = ((String) itemDetail.get("Id")).trim();
            }

            if (itemDetail.containsKey("isUserSelected")) {
                // Only the text "true", in any case, marks the item as selected.
                item.userSelected = ((String) itemDetail.get("isUserSelected")).toLowerCase().equals("true");
            } else if (itemDetail.containsKey("IsUserSelected")) {
                item.userSelected = ((String) itemDetail.get("IsUserSelected")).toLowerCase().equals("true");
            }

            if (itemDetail.containsKey("languageCode")) {
                item.languageCode = ((String) itemDetail.get("languageCode")).trim();
            } else if (itemDetail.containsKey("LanguageCode")) {
                item.languageCode = ((String) itemDetail.get("LanguageCode")).trim();
            }

            if (itemDetail.containsKey("number")) {
                // Number, rating, resolution and user rating are parsed from trimmed text, so text
                // that is not numeric throws a NumberFormatException.
                item.number = Integer.parseInt(((String) itemDetail.get("number")).trim());
            } else if (itemDetail.containsKey("Number")) {
                item.number = Integer.parseInt(((String) itemDetail.get("Number")).trim());
            }

            if (itemDetail.containsKey("rating")) {
                item.rating = Float.parseFloat(((String) itemDetail.get("rating")).trim());
            } else if (itemDetail.containsKey("Rating")) {
                item.rating = Float.parseFloat(((String) itemDetail.get("Rating")).trim());
            }

            if (itemDetail.containsKey("resolution")) {
                item.resolution = Long.parseLong(((String) itemDetail.get("resolution")).trim());
            } else if (itemDetail.containsKey("Resolution")) {
                item.resolution = Long.parseLong(((String) itemDetail.get("Resolution")).trim());
            }

            if (itemDetail.containsKey("thumbfile")) {
                item.thumbFile = ((String) itemDetail.get("thumbfile")).trim();
            } else if (itemDetail.containsKey("ThumbFile")) {
                item.thumbFile = ((String) itemDetail.get("ThumbFile")).trim();
            }

            // For user rating the capitalized key is tried first.
            if (itemDetail.containsKey("UserRating")) {
                item.userRating = Integer.parseInt(((String) itemDetail.get("UserRating")).trim());
            } else if (itemDetail.containsKey("userRating")) {
                item.userRating = Integer.parseInt(((String) itemDetail.get("userRating")).trim());
            }

            loadedBackdrops.add(item);
        }

        // Add items
        for (Object object : loadedBackdrops) {
            // clearItems emptied the list, so it now holds only the entries of this response.
            this.items.add((BackdropItem) object);
        }

        // Sorting before the adapter is created makes position 0 the top-ranked item, which
        // updateMark marks as system-selected when the user has selected none.
        this.sortItems(this.items);

        this.listView.setVisibility(View.VISIBLE);
        // A new adapter starts with empty view lists, so none of the refresh methods touch rows
        // from the previous list.
        this.adapter = new BackdropAdapter();
        this.listView.setAdapter(this.adapter);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch each time it is prepared, so items are never added
        // twice.
        menu.clear();
        if (this.getActivity() == null) return;

        // Display question mark for obvious help
        MenuItem questionMenuItem = menu.add(Menu.NONE, R.id.menu_item, Menu.NONE, "");
        // Null when detached, in which case the item stays without an action view.
        LinearLayout layout = createHelpView();
        if (layout != null) {
            questionMenuItem.setActionView(layout).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            questionMenuItem.expandActionView();
        }

        // The contribute item appears only when allowed, and for the first non-empty id in the
        // same order the loads use.
        if (this.allowContribute) {
            if (!TextUtils.isEmpty(this.movieId)) {
                menu.add(Menu.NONE, R.id.action_bar_btn_add, Menu.NONE, this.getString(R.string.contribute)).setIcon(ThemeUtils.getThemeDrawable((MyMoviesApp) this.getActivity().getApplicationContext(), R.attr.add_to_collection_enabled_drawable)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The contribution screen gets the field type, the item's server id, its
                        // type, and the country and language looked up from the stored argument
                        // strings.
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name(), ContributionField.MOVIEBACKDROP);
                        bundle.putString(AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name(), BackdropsFragment.this.movieId);
                        bundle.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name(), ItemType.MOVIE);
                        bundle.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name(), Country.fromName(country));
                        bundle.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemLanguage.name(), Language.findByCode(language));

                        ((MainBaseActivity) BackdropsFragment.this.getActivity()).openFragmentWithArgs(NavigationHelper.Screen.ADD_MISSING_DATA_FIELD, bundle);
                        // Returning true marks the click as handled.
                        return true;
                    }
                }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else if (!TextUtils.isEmpty(this.movieCollectionId)) {
                // Same as the movie entry, but for the collection id, collection backdrop field
                // and collection item type.
                menu.add(Menu.NONE, R.id.action_bar_btn_add, Menu.NONE, this.getString(R.string.contribute)).setIcon(ThemeUtils.getThemeDrawable((MyMoviesApp) this.getActivity().getApplicationContext(), R.attr.add_to_collection_enabled_drawable)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name(), ContributionField.MOVIECOLLECTIONBACKDROP);
                        bundle.putString(AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name(), BackdropsFragment.this.movieCollectionId);
                        bundle.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name(), ItemType.MOVIE_COLLECTION);
                        bundle.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name(), Country.fromName(country));
                        bundle.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemLanguage.name(), Language.findByCode(language));

                        ((MainBaseActivity) BackdropsFragment.this.getActivity()).openFragmentWithArgs(NavigationHelper.Screen.ADD_MISSING_DATA_FIELD, bundle);
                        return true;
                    }
                }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else if (!TextUtils.isEmpty(this.seriesId)) {
                // Same as the movie entry, but for the series id, series backdrop field and series
                // item type.
                menu.add(Menu.NONE, R.id.action_bar_btn_add, Menu.NONE, this.getString(R.string.contribute)).setIcon(ThemeUtils.getThemeDrawable((MyMoviesApp) this.getActivity().getApplicationContext(), R.attr.add_to_collection_enabled_drawable)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(AddMissingDataFieldFragment.ArgumentKey.MissingDataFieldType.name(), ContributionField.TVSERIESBACKDROP);
                        bundle.putString(AddMissingDataFieldFragment.ArgumentKey.ItemIdOnServer.name(), BackdropsFragment.this.seriesId);
                        bundle.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCollectionType.name(), ItemType.TV_SERIES);
                        bundle.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemCountry.name(), Country.fromName(country));
                        bundle.putSerializable(AddMissingDataFieldFragment.ArgumentKey.ItemLanguage.name(), Language.findByCode(language));

                        ((MainBaseActivity) BackdropsFragment.this.getActivity()).openFragmentWithArgs(NavigationHelper.Screen.ADD_MISSING_DATA_FIELD, bundle);
                        return true;
                    }
                }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
    }

    /**
     * Hides the list and detaches its adapter, leaving the items list as clearItems left it.
     */
    private void hideList() {
        this.listView.setVisibility(View.GONE);
        this.listView.setAdapter(null);
    }

    /**
     * Sends an error report for the image id.
     *
     * @param imageId The image id to report.
     * @param reason  Description of the error.
     */
    private void sendReport(final String imageId, final String reason) {
        // Sends the report text on a pool thread and shows a thank-you dialog when no error came
        // back.
        new AsyncTask<Void, Void, Void>() {
            private final StringBuffer errors = new StringBuffer();

            @Override
            protected Void doInBackground(Void... params) {
                // Each branch sends the backdrop type, country, language, subscription tier name,
                // app version and the reason, differing only in the command used.
                if (!TextUtils.isEmpty(BackdropsFragment.this.movieId)) {
                    CommandResponseParser parser = new CommandResponseParser();

                    HashMap commandParams = new HashMap();
                    commandParams.put("type", "Backdrop");
                    commandParams.put("movieid", imageId);
                    commandParams.put("country", country);
                    commandParams.put("language", language);
                    commandParams.put("client", SubscriptionManager.INSTANCE.getUserTier().getInnerName());
                    commandParams.put("client_version", MyMoviesApp.versionName);
                    commandParams.put("description", reason);

                    // Only the error buffer matters; the parsed response is not used.
                    parser.sendCommand(CommandResponseParser.Command.CommandReportMovieElementIncorrectData, commandParams, this.errors, 30000);
                } else if (!TextUtils.isEmpty(BackdropsFragment.this.movieCollectionId)) {
                    CommandResponseParser parser = new CommandResponseParser();

                    HashMap commandParams = new HashMap();
                    commandParams.put("type", "Backdrop");
                    commandParams.put("moviecollectionid", imageId);
                    commandParams.put("country", country);
                    commandParams.put("language", language);
                    commandParams.put("client", SubscriptionManager.INSTANCE.getUserTier().getInnerName());
                    commandParams.put("client_version", MyMoviesApp.versionName);
                    commandParams.put("description", reason);

                    parser.sendCommand(CommandResponseParser.Command.CommandReportMovieCollectionElementIncorrectData, commandParams, this.errors, 30000);
                } else if (!TextUtils.isEmpty(BackdropsFragment.this.seriesId)) {
                    CommandResponseParser parser = new CommandResponseParser();

                    HashMap commandParams = new HashMap();
                    commandParams.put("type", "Backdrop");
                    commandParams.put("id", imageId);
                    commandParams.put("country", country);
                    commandParams.put("language", language);
                    commandParams.put("client", SubscriptionManager.INSTANCE.getUserTier().getInnerName());
                    commandParams.put("client_version", MyMoviesApp.versionName);
                    commandParams.put("description", reason);

                    parser.sendCommand(CommandResponseParser.Command.CommandReportTVElementIncorrectData, commandParams, this.errors, 30000);
                }

                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (BackdropsFragment.this.getActivity() != null) {
                    ((MainBaseActivity) BackdropsFragment.this.getActivity()).showWaitDialog();
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (BackdropsFragment.this.getActivity() == null) return;
                ((MainBaseActivity) BackdropsFragment.this.getActivity()).dismissProgressDialog();

                // An error shows its text and the thank-you dialog is skipped.
                if (!TextUtils.isEmpty(this.errors.toString())) {
                    new ErrorDialog(BackdropsFragment.this.getActivity(), this.errors.toString());

                    return;
                }

                // The thank-you dialog cannot be cancelled by back or outside taps, so it closes
                // only through its OK button.
                new AlertDialog.Builder(BackdropsFragment.this.getActivity()).setMessage(BackdropsFragment.this.getString(R.string.thank_for_report_promt)).setTitle(BackdropsFragment.this.getString(R.string.thank_for_report_title)).setCancelable(false).setPositiveButton(BackdropsFragment.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Close the dialog
                        dialog.cancel();
                    }
                }).create().show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Keeps every sub-view it inflates in lists so the refresh methods can update them all in
     * place; the lists grow once per newly inflated row, and each view's tag is reset to its
     * current position on every getView.
     */
    private class BackdropAdapter extends BaseAdapter {
        private ArrayList thumbViews = new ArrayList();
        private ArrayList yourRatingBars = new ArrayList();
        private ArrayList globalRatingBars = new ArrayList();
        private ArrayList markViews = new ArrayList();
        private ArrayList hintViews = new ArrayList();

        /**
         * The tag on the report button is the row position, set in getView.
         */
        private final View.OnClickListener reportClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer index = (Integer) v.getTag();

                showReportDialog(((BackdropItem) BackdropsFragment.this.items.get(index)).id);
            }
        };

        /**
         * Both rating containers share this listener, so tapping the user's or the community
         * rating opens the same dialog for the user's own rating.
         */
        private final View.OnClickListener ratingClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Integer position = (Integer) view.getTag();


                final AlertDialog.Builder builder = new AlertDialog.Builder(BackdropsFragment.this.getActivity());
                final RatingBar ratingBar = (RatingBar) View.inflate(BackdropsFragment.this.getActivity(), R.layout.personal_rating_bar, null);

                // The bar is preset only for a positive rating; for example a stored 7 shows as
                // 3.5 stars.
                if (((BackdropItem) BackdropsFragment.this.items.get(position)).userRating > 0) {
                    ratingBar.setRating(((BackdropItem) BackdropsFragment.this.items.get(position)).userRating / 2f);
                }

                LinearLayout container = new LinearLayout(BackdropsFragment.this.getActivity());
                container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                container.setGravity(Gravity.CENTER_HORIZONTAL);

                container.addView(ratingBar);

                builder.setTitle(R.string.your_rating);
                builder.setView(container);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stars are doubled and truncated to an int: 3.5 stars become 7, and 0
                        // stars become 0.
                        int fullRating = (int) (ratingBar.getRating() * 2f);

                        BackdropsFragment.this.submitRating(((BackdropItem) BackdropsFragment.this.items.get(position)).id, fullRating);
                        dialog.dismiss();
                    }
                });

                // setup a negative button
                builder.setNegativeButton(R.string.no_rating, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The no rating button sends -1, the value an unrated item holds.
                        BackdropsFragment.this.submitRating(((BackdropItem) BackdropsFragment.this.items.get(position)).id, -1);
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        };

        /**
         * A long press opens the full-size image instead of changing the selection.
         */
        private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Integer index = (Integer) view.getTag();
                // The backdrop id names the temp file, and the file is the download address.
                BackdropsFragment.this.loadAndShowImage(((BackdropItem) BackdropsFragment.this.items.get(index)).id, ((BackdropItem) BackdropsFragment.this.items.get(index)).file);

                return true;
            }
        };

        /**
         * A tap toggles the selection: a selected item is deselected, and any other item becomes
         * the selection.
         */
        private View.OnClickListener thumbClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer position = (Integer) view.getTag();
                // Taps on a thumbnail whose tag was never set are ignored.
                if (position == null) return;

                // Set before the request runs, so the caller is told of a change even if the
                // request fails.
                BackdropsFragment.this.dataChanged = true;

                BackdropsFragment.this.setUserSelected(position, !((BackdropItem) BackdropsFragment.this.items.get(position)).userSelected);
            }
        };

        /**
         * Detaches bitmaps from every thumbnail view ever inflated, visible or not.
         */
        private void clearImages() {
            for (Object view : this.thumbViews) {
                ((ImageView) view).setImageBitmap(null);
            }
        }

        /**
         * Stops scanning at the first selected item.
         */
        private boolean hasUserSelection() {
            boolean result = false;

            for (BackdropItem item : (ArrayList<BackdropItem>) BackdropsFragment.this.items) {
                if (item.userSelected) {
                    result = true;
                    break;
                }
            }

            return result;
        }

        /**
         * Redraws every thumbnail from the item at its tag; views whose tag is missing, not an
         * Integer, or past the end of the list are skipped.
         */
        private void refreshThumbs() {
            for (Object object : this.thumbViews) {
                ImageView imageView = (ImageView) object;

                if (imageView.getTag() == null) continue;
                if (!(imageView.getTag() instanceof Integer)) continue;

                Integer j = (Integer) imageView.getTag();
                if (j < BackdropsFragment.this.items.size()) {
                    imageView.setImageBitmap(((BackdropItem) BackdropsFragment.this.items.get(j)).thumbBitmap);
                }
            }
        }

        /**
         * The user mark goes to any selected row; when nothing is selected, row 0 gets the system
         * mark; every other row hides its mark. With no selection, only row 0 shows a mark; once
         * row 3 is selected, only row 3 does.
         */
        private void updateMark(ImageView mark, int position) {
            // Computed on every call, so refreshMarks scans the whole list once per mark view.
            boolean hasUserSelection = this.hasUserSelection();
            if (((BackdropItem) BackdropsFragment.this.items.get(position)).userSelected) {
                mark.setImageResource(R.drawable.image_userselected);
                mark.setVisibility(View.VISIBLE);
            } else if (position == 0 && !hasUserSelection) {
                mark.setImageResource(R.drawable.image_systemselected);
                mark.setVisibility(View.VISIBLE);
            } else {
                mark.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Used after applyUserData, so community ratings change without rebuilding the rows; views
         * with no tag yet are skipped.
         */
        public void refreshGlobalRatings() {
            for (Object object : this.globalRatingBars) {
                RatingBar ratingBar = (RatingBar) object;

                Integer j = (Integer) ratingBar.getTag();
                if (j == null) continue;

                // Halved for the star bar: 8.0 shows as 4 stars.
                ratingBar.setRating(((BackdropItem) BackdropsFragment.this.items.get(j)).rating / 2f);
            }
        }

        /**
         * Every mark is redone because a single selection change can move the mark from row 0 to
         * the selected row.
         */
        public void refreshMarks() {
            for (Object object : this.markViews) {
                ImageView imageView = (ImageView) object;

                Integer j = (Integer) imageView.getTag();
                this.updateMark(imageView, j);
            }
        }

        /**
         * Redraws each user rating bar from its item, halving the value; an unrated -1 becomes
         * -0.5.
         */
        public void refreshYourRatings() {
            for (Object object : this.yourRatingBars) {
                RatingBar ratingBar = (RatingBar) object;

                Integer j = (Integer) ratingBar.getTag();
                if (j == null) continue;

                ratingBar.setRating(((BackdropItem) BackdropsFragment.this.items.get(j)).userRating / 2f);
            }
        }

        /**
         * Switches each hint between the select and the deselect text according to its item's
         * selection.
         */
        public void updateHints() {
            for (Object object : this.hintViews) {
                TextView hintView = (TextView) object;

                Integer j = (Integer) hintView.getTag();
                hintView.setText((((BackdropItem) BackdropsFragment.this.items.get(j)).userSelected ? R.string.backdrop_deselect_hint : R.string.backdrop_select_hint));
            }
        }

        @Override
        public int getCount() {
            return BackdropsFragment.this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return BackdropsFragment.this.items.get(position);
        }

        /**
         * The position doubles as the id; items have no other numeric id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates and wires a row only when no recycled view is given, then rebinds the content
         * and the position tags of every sub-view for the requested position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Listeners are attached and sub-views registered only once per inflated row; a
            // recycled row keeps its listeners, and only its tags and content change below.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) BackdropsFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.backdrops_list_item, parent, false);

                // report_incorrect_button
                TextView reportButton = (TextView) v.findViewById(R.id.report_incorrect_button);
                reportButton.setOnClickListener(this.reportClickListener);

                ImageView thumb = (ImageView) v.findViewById(R.id.thumb);
                thumb.setOnLongClickListener(this.longClickListener);
                thumb.setOnClickListener(thumbClickListener);

                this.thumbViews.add(thumb);

                LinearLayout yourRatingLayout = (LinearLayout) v.findViewById(R.id.your_rating_container);
                yourRatingLayout.setOnClickListener(this.ratingClickListener);

                LinearLayout globalRatingLayout = (LinearLayout) v.findViewById(R.id.global_rating_container);
                globalRatingLayout.setOnClickListener(this.ratingClickListener);

                RatingBar global = (RatingBar) v.findViewById(R.id.global_rating);
                this.globalRatingBars.add(global);

                RatingBar yourRating = (RatingBar) v.findViewById(R.id.your_rating);
                this.yourRatingBars.add(yourRating);

                TextView hintLabel = (TextView) v.findViewById(R.id.hint);
                this.hintViews.add(hintLabel);

                ImageView mark = (ImageView) v.findViewById(R.id.mark);
                this.markViews.add(mark);
            }

            TextView backdropNumberLabel = (TextView) v.findViewById(R.id.backdrop_number);
            // The number is formatted into the backdrop_no string resource.
            backdropNumberLabel.setText(String.format(BackdropsFragment.this.getString(R.string.backdrop_no), ((BackdropItem) BackdropsFragment.this.items.get(position)).number));

            final ImageView imageView = (ImageView) v.findViewById(R.id.thumb);

            // A cached thumbnail is reused; otherwise one is downloaded if the item has a
            // thumbnail address.
            if (((BackdropItem) BackdropsFragment.this.items.get(position)).thumbBitmap != null) {
                imageView.setImageBitmap(((BackdropItem) BackdropsFragment.this.items.get(position)).thumbBitmap);
            } else if (!TextUtils.isEmpty(((BackdropItem) BackdropsFragment.this.items.get(position)).thumbFile)) {
                final String thumbFile = ((BackdropItem) BackdropsFragment.this.items.get(position)).thumbFile;
                // The item object is captured so the task can tell later whether the list still
                // holds it at this position.
                final BackdropItem thumbItem = (BackdropItem) BackdropsFragment.this.items.get(position);

                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap result = null;

                        if (!TextUtils.isEmpty(thumbFile)) {
                            // Downloaded at the thumbnail size read in onActivityCreated.
                            result = CoverImages.downloadBitmap(thumbFile, true, BackdropsFragment.this.thumbWidth, BackdropsFragment.this.thumbHeight);
                        }

                        return result;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);

                        // A detached fragment will never show the bitmap, so it is recycled at
                        // once.
                        if (BackdropsFragment.this.getActivity() == null) {
                            if (result != null && !result.isRecycled()) {
                                result.recycle();
                            }
                            return;
                        }

                        // The item is compared by identity because populateList may have replaced
                        // the list during the download: if a download for position 2 finishes
                        // after a reload, the item now at position 2 is a different object and the
                        // bitmap is recycled.
                        if (BackdropsFragment.this.items.size() > position && BackdropsFragment.this.items.get(position) == thumbItem) {
                            ((BackdropItem) BackdropsFragment.this.items.get(position)).thumbBitmap = result;

                            // All thumbnails are redrawn from their tags rather than through the
                            // captured view, because a recycled row may now show another position.
                            BackdropAdapter.this.refreshThumbs();
                        } else {
                            if (result != null && !result.isRecycled()) {
                                result.recycle();
                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Clears any image left over from the position this recycled row showed before.
                imageView.setImageBitmap(null);
            }

            // Every tag is set after the download starts; the task itself relies on the captured
            // position and item, not on tags.
            imageView.setTag(position);

            TextView reportButton = (TextView) v.findViewById(R.id.report_incorrect_button);
            reportButton.setTag(position);

            RatingBar globalRating = (RatingBar) v.findViewById(R.id.global_rating);
            // Halved for the star bar: a rating of 6.0 shows as 3 stars.
            globalRating.setRating(((BackdropItem) BackdropsFragment.this.items.get(position)).rating / 2f);
            globalRating.setTag(position);

            RatingBar yourRating = (RatingBar) v.findViewById(R.id.your_rating);
            // Same halving for the user rating; an unrated -1 becomes -0.5.
            yourRating.setRating(((BackdropItem) BackdropsFragment.this.items.get(position)).userRating / 2f);
            yourRating.setTag(position);

            LinearLayout yourRatingLayout = (LinearLayout) v.findViewById(R.id.your_rating_container);
            yourRatingLayout.setTag(position);

            LinearLayout globalRatingLayout = (LinearLayout) v.findViewById(R.id.global_rating_container);
            globalRatingLayout.setTag(position);

            ImageView mark = (ImageView) v.findViewById(R.id.mark);
            // The mark follows the same three cases as refreshMarks, so both paths draw the same
            // state.
            this.updateMark(mark, position);
            mark.setTag(position);

            TextView hintLabel = (TextView) v.findViewById(R.id.hint);
            // The hint reads deselect for the selected item and select for every other one,
            // matching what a tap on its thumbnail would do.
            hintLabel.setText((((BackdropItem) BackdropsFragment.this.items.get(position)).userSelected ? R.string.backdrop_deselect_hint : R.string.backdrop_select_hint));
            hintLabel.setTag(position);

            // The row's own tag also holds the position.
            v.setTag(position);

            return v;
        }
    }
}
