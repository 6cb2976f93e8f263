/*
 * Turns camera scans of EAN-13 and UPC-A barcodes into disc lookups. didScan pauses the picker,
 * checks scanCounts and posts searchBarcode, whose BarcodeSearchCallback (and SearchAgainCallback,
 * when the chosen country finds nothing) returns matches into handleDiscsFound. In single-scan
 * mode a match leads straight to item details or the batch results screen. In multi-scan mode
 * matches accumulate in scannedItems, mirrored in Database's scanned-item store and counted per
 * country and barcode in scanCounts; Done sends them to the batch results screen, whose answer
 * handleBatchResults applies from onResume. The picker stays paused after each scan until a
 * delayed runnable, a dialog button or onResume resumes it, and feedback mode, scan mode and
 * search country are kept in AppSettings preferences and restored when the overlay is built.
 */
package app.batchscan;

import app.itemdetails.ItemDetailsFragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.ApiCall;
import app.api.ApiEndpoint;

import com.scandit.barcodepicker.OnScanListener;
import com.scandit.barcodepicker.ScanOverlay;
import com.scandit.barcodepicker.ScanSession;
import com.scandit.barcodepicker.ScanSettings;
import com.scandit.barcodepicker.ScanditLicense;
import com.scandit.recognition.Barcode;

import collection.Database;
import app.database.ListState;

import com.scandit.barcodepicker.BarcodePicker;

import common.LimitDialog;

import data.ItemsResult;

import ui.dialogs.DialogHelper;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import app.ui.NavigationHelper;
import app.ui.ScreenFragment;
import app.ui.ThemeUtils;
import app.util.LocalizedStrings;

import app.subscription.SubscriptionManager;

import app.movies.MediaItem;
import app.movies.ItemType;
import app.movies.Country;
import app.movies.ConnectionType;
import app.movies.Disc2;

import settings.SettingKey;
import settings.AppSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BarcodeScannerFragment extends ScreenFragment implements OnScanListener
{

    /**
     * Created in createPicker during onCreateView. onResume and onPause use it directly, so they
     * depend on onCreateView having run, and the package's dialog listeners reach it through the
     * search callbacks to resume scanning.
     */
    BarcodePicker picker;
    private TextView lightModeView;
    private TextView doneButton;
    private TextView countryView;
    private TextView feedbackView;
    private ListView summaryList;
    private TextView summaryTitle;
    /**
     * Starts as BEEP and is overwritten in setUpOverlay from the stored ordinal. The feedback
     * button cycles it, and applyFeedbackMode pushes it to the picker overlay.
     */
    private FeedbackMode feedbackMode;
    private TextView scanModeLabel;
    private RelativeLayout scanModeButton;
    /**
     * Starts as SINGLE_SCAN and is overwritten in setUpOverlay from the stored ordinal. It decides
     * which branch handleDiscsFound takes and whether Done, back and the summary list treat the
     * session as multi-scan.
     */
    private ScanMode scanMode;
    /**
     * Disc2 entries accepted in multi-scan. Adds and clears during scanning are paired with
     * Database.addScannedItem and clearScannedItems, and onCreate reloads the list from that
     * store. SummaryAdapter reads it directly, and its size counts toward the free-version limit.
     */
    private ArrayList scannedItems;
    // country -> (barcode -> number of titles found for it)
    private HashMap scanCounts;
    /**
     * Decoded only on devices with a camera flash and set as both the torch-on and torch-off
     * images of the picker's own torch button; onDestroy recycles it.
     */
    private Bitmap emptyBitmap;
    private SummaryAdapter summaryAdapter;
    private final int resumeDelay = 1500;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructed the fragment. It carries the posted searches and the 1500 ms delayed resumes.
     */
    private Handler handler;
    /**
     * Set when onCreate receives saved state, in place of showing the prior-items dialog. onResume
     * then refreshes and scrolls the summary once and clears the flag.
     */
    private boolean restored;

    /**
     * Views stay null until setUpOverlay binds them, so no method that touches them may run before
     * onCreateView.
     */
    public BarcodeScannerFragment()
    {
        handler = new Handler();
        picker = null;
        lightModeView = null;
        doneButton = null;
        countryView = null;
        feedbackView = null;
        summaryList = null;
        summaryTitle = null;
        feedbackMode = FeedbackMode.BEEP;
        scanModeLabel = null;
        scanModeButton = null;
        scanMode = ScanMode.SINGLE_SCAN;
        scannedItems = new ArrayList();
        scanCounts = new HashMap();
        emptyBitmap = null;
        summaryAdapter = null;
        restored = false;
    }

    /**
     * In multi-scan with at least one item, opens the batch results screen in AddDiscs mode marked
     * FromMultiscan, with no disc list in the bundle. Otherwise, including multi-scan with nothing
     * scanned, it only calls the activity's onFragmentShown with this fragment. The results
     * screen's answer comes back through handleBatchResults when onResume runs.
     */
    private void finishScanning()
    {
        if(scanMode == ScanMode.MULTI_SCAN && scannedItems.size() > 0)
        {
            Bundle bundle = new Bundle();
            bundle.putSerializable(BatchScanResultsFragment.ArgKey.Mode.name(), BatchScanResultsFragment.ScanMode.AddDiscs);
            bundle.putBoolean(BatchScanResultsFragment.ArgKey.FromMultiscan.name(), true);
            ((MainBaseActivity)getActivity()).openFragmentWithArgs(NavigationHelper.Screen.BATCH_SCAN_RESULTS, bundle);
        } else
        {
            ((MainBaseActivity)getActivity()).onFragmentShown(this);
        }
    }

    /**
     * Counts scanned discs whose server id checkDiscInCollection reports as absent, read from the
     * lookup's second component. For example, three scanned discs of which one is already owned
     * give 2. onBackPressed uses the count to decide whether leaving needs a warning.
     */
    private int countItemsNotInCollection()
    {
        Iterator iterator = scannedItems.iterator();
        int count = 0;
        while(iterator.hasNext())
        {
            MediaItem item = (Disc2)iterator.next();
            Database.Lookup lookup = Database.INSTANCE.checkDiscInCollection(item.getIdOnServer());
            lookup.component1();
            if(!(Boolean)lookup.component2())
                count++;
        }
        return count;
    }

    /**
     * Applies the result left by the batch results screen and does nothing unless the activity has
     * one pending for that screen. A SelectedDiscs list is merged into the session. Otherwise, an
     * AddingStarted flag set to true wipes the list, the stored copy and scanCounts, and hides the
     * summary.
     */
    private void handleBatchResults()
    {
        MainBaseActivity activity = (MainBaseActivity)getActivity();
        if(activity.hasPendingFragment(NavigationHelper.Screen.BATCH_SCAN_RESULTS))
        {
            Bundle result = activity.takePendingBundle();
            BatchScanResultsFragment.ResultKey selectedKey = BatchScanResultsFragment.ResultKey.SelectedDiscs;
            if(result.containsKey(selectedKey.name()))
            {
                int added = 0;
                for(Disc2 disc : (ArrayList<Disc2>)(ArrayList)result.getSerializable(selectedKey.name()))
                {
                    // A disc is a duplicate when its server id matches an existing entry, so
                    // several titles from one barcode can all be added.
                    boolean alreadyScanned = false;
                    Iterator iterator = scannedItems.iterator();
                    while(iterator.hasNext())
                    {
                        Disc2 scanned = (Disc2)iterator.next();
                        if(java.util.Objects.equals(scanned.getIdOnServer(), disc.getIdOnServer()))
                        {
                            alreadyScanned = true;
                            break;
                        }
                    }
                    if(!alreadyScanned)
                    {
                        // Each newly selected disc goes into both the list and the stored copy
                        // before the adapter is told, so the summary and a later restore in
                        // onCreate see the same entries.
                        added++;
                        scannedItems.add(disc);
                        Database.INSTANCE.addScannedItem(disc);
                        summaryTitle.setText(scannedItems.size() == 0 ? R.string.no_scanned_items_yet : R.string.list_of_scanned_items);
                        summaryAdapter.notifyDataSetChanged();
                        // Scrolling is posted so it runs after the list has taken the new count;
                        // adding a fifth disc scrolls to position 4.
                        summaryList.post(new Runnable() {

                            @Override
                            public void run()
                            {
                                summaryList.smoothScrollToPosition(scannedItems.size() - 1);
                            }
                        });
                    }
                }
                // The toast counts only discs that were not already present: selecting 3 of which
                // 1 is already scanned reports 2.
                if(added > 0)
                {
                    String message = getString(R.string.added) + " " + added + " " + getString(R.string.items);
                    ((MainBaseActivity)getActivity()).showToast(message);
                }
            } else
            {
                BatchScanResultsFragment.ResultKey startedKey = BatchScanResultsFragment.ResultKey.AddingStarted;
                // Resetting also empties scanCounts, so every barcode can be scanned and searched
                // again; 8 is View.GONE.
                if(result.containsKey(startedKey.name()) && result.getBoolean(startedKey.name()))
                {
                    scannedItems.clear();
                    Database.INSTANCE.clearScannedItems();
                    scanCounts.clear();
                    summaryList.setVisibility(8);
                    summaryTitle.setVisibility(8);
                    summaryAdapter.notifyDataSetChanged();
                }
            }
            updateDoneButton();
        }
    }

    /**
     * Entry point for the first search's results, which BarcodeSearchCallback calls only with a
     * non-empty, parental-filtered list.
     */
    final void onDiscsFound(Country country, String barcode, ArrayList discs)
    {
        handleDiscsFound(country, barcode, discs, Boolean.FALSE);
    }

    /**
     * Routes found discs by scan mode. YesClickListener calls it with fromOtherCountries TRUE and
     * Country.ANY after the countryless search; in single-scan mode that flag changes nothing.
     * Single-scan paths do not resume the picker here, and an empty list in single-scan mode opens
     * nothing.
     */
    final void handleDiscsFound(Country country, String barcode, ArrayList discs, Boolean fromOtherCountries)
    {
        if(scanMode == ScanMode.SINGLE_SCAN)
        {
            // One match opens its details. They come from the local database when
            // checkItemInCollection says the item is owned, and otherwise from the server with the
            // app-wide country and language.
            if(discs.size() == 1)
            {
                Database database = Database.INSTANCE;
                Database.Lookup lookup = database.checkItemInCollection(((Disc2)discs.get(0)).getIdOnServer());
                lookup.component1();
                if((Boolean)lookup.component2())
                {
                    ((MainBaseActivity)getActivity()).showToast(getString(R.string.item_already_in_collection));
                    Bundle bundle = new Bundle();
                    bundle.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name(), ((Disc2)discs.get(0)).getIdOnServer());
                    bundle.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name(), ConnectionType.DB);
                    ((MainBaseActivity)getActivity()).openFragmentWithArgs(NavigationHelper.Screen.COLLECTION_ITEM_DETAILS, bundle);
                } else
                {
                    // A disc that is not owned but shares its IMDb id with an owned title only
                    // adds a warning toast; the server details still open.
                    if(database.containsTitle(((Disc2)discs.get(0)).getImdbId()))
                        ((MainBaseActivity)getActivity()).showToast(getString(R.string.movie_already_in_collection_as_another_title));
                    Bundle bundle = new Bundle();
                    bundle.putString(ItemDetailsFragment.ArgumentKey.InitialItemIdOnServer.name(), ((Disc2)discs.get(0)).getIdOnServer());
                    bundle.putSerializable(ItemDetailsFragment.ArgumentKey.InitialItemCollectionType.name(), ItemType.DISC);
                    bundle.putSerializable(ItemDetailsFragment.ArgumentKey.ItemsDataSource.name(), ConnectionType.SERVER);
                    AppSettings appSettings = AppSettings.INSTANCE;
                    bundle.putSerializable(ItemDetailsFragment.ArgumentKey.ItemCountry.name(), appSettings.getCountry());
                    bundle.putSerializable(ItemDetailsFragment.ArgumentKey.ItemLanguage.name(), appSettings.getLanguage());
                    ((MainBaseActivity)getActivity()).openFragmentWithArgs(NavigationHelper.Screen.COLLECTION_ITEM_DETAILS, bundle);
                }
            } else
            if(discs.size() > 0)
            {
                ((MainBaseActivity)getActivity()).showToast(String.format(getString(R.string.found_X_titles), Integer.valueOf(discs.size())));
                // Several matches in single-scan mode go to the batch results screen in AddDiscs
                // mode with the discs and barcode, after a toast giving their number.
                Bundle bundle = new Bundle();
                bundle.putSerializable(BatchScanResultsFragment.ArgKey.Discs.name(), discs);
                bundle.putSerializable(BatchScanResultsFragment.ArgKey.Mode.name(), BatchScanResultsFragment.ScanMode.AddDiscs);
                bundle.putString(BatchScanResultsFragment.ArgKey.Barcode.name(), barcode);
                ((MainBaseActivity)getActivity()).openFragmentWithArgs(NavigationHelper.Screen.BATCH_SCAN_RESULTS, bundle);
            }
        } else
        if(scanMode == ScanMode.MULTI_SCAN)
        {
            // Nothing is recorded when the limit is hit. After the dialog closes, picker.resumeScanning() runs
            // 1500 ms later, whether or not it was confirmed.
            if(isLimitReached())
            {
                ((MainBaseActivity)getActivity()).cancelToast();
                ((MainBaseActivity)getActivity()).showLimitReachedDialog(R.string.limit_reached_title, new LimitDialog.Listener() {

                    @Override
                    public void onClosed(boolean confirmed)
                    {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run()
                            {
                                picker.resumeScanning();
                            }
                        }, 1500L);
                    }
                });
            } else
            {
                // The number of titles found is stored under the search country before any
                // branching, so didScan can later compare it with how many of them were accepted;
                // a barcode that found 3 titles stores 3. Fallback results arrive with Country.ANY
                // and are stored under ANY.
                if(!scanCounts.containsKey(country))
                    scanCounts.put(country, new HashMap());
                ((HashMap)scanCounts.get(country)).put(barcode, discs.size());
                // Results from the countryless search open in ShowingFromOtherCountries mode
                // without the already-accepted ids, and scanning is not resumed here.
                if(fromOtherCountries)
                {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(BatchScanResultsFragment.ArgKey.Discs.name(), discs);
                    bundle.putSerializable(BatchScanResultsFragment.ArgKey.Mode.name(), BatchScanResultsFragment.ScanMode.ShowingFromOtherCountries);
                    bundle.putString(BatchScanResultsFragment.ArgKey.Barcode.name(), barcode);
                    ((MainBaseActivity)getActivity()).openFragmentWithArgs(NavigationHelper.Screen.BATCH_SCAN_RESULTS, bundle);
                } else
                if(discs.size() == 1)
                {
                    // A single match counts as already scanned when an entry has the same barcode
                    // and media type, whereas handleBatchResults compares server ids. The
                    // found-title toast and the delayed resume happen either way.
                    Disc2 disc = (Disc2)discs.get(0);
                    boolean alreadyScanned = false;
                    Iterator iterator = scannedItems.iterator();
                    while(iterator.hasNext())
                    {
                        Disc2 scanned = (Disc2)iterator.next();
                        if(scanned.getBarcode().equals(disc.getBarcode()) && java.util.Objects.equals(scanned.getMediaType(), disc.getMediaType()))
                        {
                            alreadyScanned = true;
                            break;
                        }
                    }
                    if(!alreadyScanned)
                    {
                        // The release country is set to the search country so that onCreate
                        // rebuilds scanCounts under the same key.
                        disc.setReleaseCountry(country);
                        scannedItems.add(disc);
                        Database.INSTANCE.addScannedItem(disc);
                        summaryTitle.setText(scannedItems.size() == 0 ? R.string.no_scanned_items_yet : R.string.list_of_scanned_items);
                        summaryAdapter.notifyDataSetChanged();
                        summaryList.post(new Runnable() {

                            @Override
                            public void run()
                            {
                                summaryList.smoothScrollToPosition(scannedItems.size() - 1);
                            }
                        });
                    }
                    // The collection check comes first, so an owned disc gets only the
                    // already-in-collection note even when its IMDb id would also match.
                    String message = getString(R.string.found_title) + " '" + disc.getTitle() + "' (" + disc.getMediaType() + ")";
                    Database database = Database.INSTANCE;
                    Database.Lookup lookup = database.checkDiscInCollection(((Disc2)discs.get(0)).getIdOnServer());
                    lookup.component1();
                    if((Boolean)lookup.component2())
                    {
                        message = message + ". " + getString(R.string.item_already_in_collection);
                    } else
                    if(database.containsTitle(((Disc2)discs.get(0)).getImdbId()))
                    {
                        message = message + ". " + getString(R.string.movie_already_in_collection_as_another_title);
                    }
                    ((MainBaseActivity)getActivity()).showToast(message);
                    // Same 1500 ms delay before picker.resumeScanning() as the other post-scan paths.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run()
                        {
                            picker.resumeScanning();
                        }
                    }, 1500L);
                } else
                if(discs.size() > 1)
                {
                    ((MainBaseActivity)getActivity()).showToast(String.format(getString(R.string.found_X_titles), Integer.valueOf(discs.size())));
                    // Several matches: the results screen resolves the ambiguity and gets the ids
                    // of everything already accepted. The found discs carry the current country.
                    for(Disc2 found : (ArrayList<Disc2>)discs)
                        found.setReleaseCountry(country);
                    // Server ids of all discs accepted so far go to the results screen, together
                    // with the matches, in SolveAmbiguity mode.
                    ArrayList acceptedIds = new ArrayList();
                    for(Disc2 scanned : (ArrayList<Disc2>)scannedItems)
                    {
                        acceptedIds.add(scanned.getIdOnServer());
                    }
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(BatchScanResultsFragment.ArgKey.Discs.name(), discs);
                    bundle.putSerializable(BatchScanResultsFragment.ArgKey.AlreadyAcceptedDiscItemIds.name(), acceptedIds);
                    bundle.putSerializable(BatchScanResultsFragment.ArgKey.Mode.name(), BatchScanResultsFragment.ScanMode.SolveAmbiguity);
                    bundle.putString(BatchScanResultsFragment.ArgKey.Barcode.name(), barcode);
                    ((MainBaseActivity)getActivity()).openFragmentWithArgs(NavigationHelper.Screen.BATCH_SCAN_RESULTS, bundle);
                }
            }
        }
        // Runs on every path, including the limit-reached one and single-scan navigation.
        updateDoneButton();
    }

    /**
     * Builds the controls on top of the picker and wires their listeners, then restores feedback
     * mode, scan mode and country from preferences. It configures the picker's overlay view, so it
     * runs only after the picker exists.
     */
    private void setUpOverlay(LayoutInflater inflater, final BarcodePicker barcodePicker)
    {
        View overlay = inflater.inflate(R.layout.scandit_scanner_overlay, null);
        lightModeView = (TextView)overlay.findViewById(R.id.light_mode);
        summaryList = (ListView)overlay.findViewById(R.id.multiscan_summary);
        summaryTitle = (TextView)overlay.findViewById(R.id.multiscan_title);
        summaryAdapter = new SummaryAdapter(getActivity());
        summaryList.setAdapter(summaryAdapter);
        // Only devices reporting a camera flash keep the picker's torch button. It is placed at
        // the top-left corner with the label's measured width and the toolbar height, and
        // measure(0, 0) uses unspecified specs so that width is known before layout.
        if(getActivity().getPackageManager().hasSystemFeature("android.hardware.camera.flash"))
        {
            barcodePicker.getOverlayView().setTorchEnabled(true);
            emptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.empty_bitmap);
            ScanOverlay overlayView = barcodePicker.getOverlayView();
            overlayView.setTorchOnImage(emptyBitmap, emptyBitmap);
            ScanOverlay overlayView1 = barcodePicker.getOverlayView();
            overlayView1.setTorchOffImage(emptyBitmap, emptyBitmap);
            lightModeView.measure(0, 0);
            barcodePicker.getOverlayView().setTorchButtonMarginsAndSize(0, 0, lightModeView.getMeasuredWidth(), (int)getResources().getDimension(R.dimen.toolbar_height));
        } else
        {
            // 8 is View.GONE; without a flash the label is hidden and the picker's torch is
            // disabled.
            lightModeView.setVisibility(8);
            barcodePicker.getOverlayView().setTorchEnabled(false);
        }
        doneButton = (TextView)overlay.findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                finishScanning();
            }
        });
        feedbackView = (TextView)overlay.findViewById(R.id.scan_performed_feedback);
        feedbackView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                // Each tap advances BEEP to VIBRATE to MUTE and back to BEEP, and UNDEFINED falls
                // to BEEP. The new mode is applied, stored by ordinal and shown.
                switch(feedbackMode)
                {
                case BEEP:
                    feedbackMode = FeedbackMode.VIBRATE;
                    break;

                case MUTE:
                    feedbackMode = FeedbackMode.BEEP;
                    break;

                case VIBRATE:
                    feedbackMode = FeedbackMode.MUTE;
                    break;

                default:
                    feedbackMode = FeedbackMode.BEEP;
                    break;
                }
                applyFeedbackMode(feedbackMode, barcodePicker);
                AppSettings.INSTANCE.getPreferences().edit().putInt("barcode_scanner_scan_performed_feedback", feedbackMode.ordinal()).apply();
                feedbackView.setText(feedbackMode.getLabelResId());
            }
        });
        FeedbackMode[] feedbackModes = FeedbackMode.values();
        AppSettings appSettings = AppSettings.INSTANCE;
        // The stored ordinal indexes values() directly, so stored numbers must stay within 0 to 3,
        // and reordering the enum changes what saved values mean. The default is BEEP's ordinal 1,
        // and a stored 3 gives MUTE.
        feedbackMode = feedbackModes[appSettings.getPreferences().getInt("barcode_scanner_scan_performed_feedback", FeedbackMode.BEEP.ordinal())];
        feedbackView.setText(feedbackMode.getLabelResId());
        applyFeedbackMode(feedbackMode, barcodePicker);
        scanModeLabel = (TextView)overlay.findViewById(R.id.label_scan_mode);
        scanModeButton = (RelativeLayout)overlay.findViewById(R.id.button_scan_mode);
        View.OnClickListener scanModeListener = new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                // Leaving multi-scan with items only opens a warning and keeps the mode; the
                // label, preference and Done text below are then rewritten unchanged. Leaving it
                // while empty resets the session. Entering multi-scan shows the list (0 is
                // View.VISIBLE), and UNDEFINED becomes SINGLE_SCAN.
                switch(scanMode)
                {
                case MULTI_SCAN:
                    if(scannedItems.size() > 0)
                    {
                        showSwitchToSingleScanWarning();
                        break;
                    }
                    scanMode = ScanMode.SINGLE_SCAN;
                    scannedItems.clear();
                    Database.INSTANCE.clearScannedItems();
                    scanCounts.clear();
                    summaryList.setVisibility(8);
                    summaryTitle.setVisibility(8);
                    break;

                case SINGLE_SCAN:
                    scanMode = ScanMode.MULTI_SCAN;
                    summaryAdapter.notifyDataSetChanged();
                    summaryList.setVisibility(0);
                    summaryTitle.setVisibility(0);
                    summaryTitle.setText(scannedItems.size() == 0 ? R.string.no_scanned_items_yet : R.string.list_of_scanned_items);
                    break;

                default:
                    scanMode = ScanMode.SINGLE_SCAN;
                    break;
                }
                updateScanModeLabel();
                AppSettings.INSTANCE.getPreferences().edit().putInt("barcode_scanner_scan_mode", scanMode.ordinal()).apply();
                updateDoneButton();
            }
        };
        scanModeButton.setOnClickListener(scanModeListener);
        scanModeLabel.setOnClickListener(scanModeListener);
        ScanMode[] scanModes = ScanMode.values();
        SharedPreferences preferences = appSettings.getPreferences();
        scanMode = scanModes[preferences.getInt("barcode_scanner_scan_mode", ScanMode.SINGLE_SCAN.ordinal())];
        // More than one restored item forces multi-scan so the list of them is shown, and the
        // forced mode is stored. Exactly one restored item keeps single-scan.
        if(scanMode == ScanMode.SINGLE_SCAN && scannedItems.size() > 1)
        {
            scanMode = ScanMode.MULTI_SCAN;
            appSettings.getPreferences().edit().putInt("barcode_scanner_scan_mode", scanMode.ordinal()).apply();
        }
        updateScanModeLabel();
        // In single-scan only the title is hidden here; the list keeps the visibility it was
        // inflated with.
        if(scanMode == ScanMode.MULTI_SCAN)
        {
            summaryList.setVisibility(0);
            summaryTitle.setVisibility(0);
            summaryTitle.setVisibility(0);
            summaryTitle.setText(scannedItems.size() == 0 ? R.string.no_scanned_items_yet : R.string.list_of_scanned_items);
        } else
        {
            summaryTitle.setVisibility(8);
        }
        updateDoneButton();
        countryView = (TextView)overlay.findViewById(R.id.country);
        countryView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                // The dialog starts on the stored country, or on ANY when the stored name is
                // unrecognised. The choice is stored by inner name and shown at once, and didScan
                // reads it at the next scan.
                SharedPreferences countryPreferences = AppSettings.INSTANCE.getPreferences();
                Country any = Country.ANY;
                Country saved = Country.fromInnerName(countryPreferences.getString("barcode_scanner_country_inner_name", any.mInnerName));
                Country current = saved != Country.UNDEFINED ? saved : any;
                DialogHelper.showCountryParentalDropDown(getActivity(), current, true, new DialogHelper.CountryListener() {

                    @Override
                    public void onSelected(Country country)
                    {
                        AppSettings.INSTANCE.getPreferences().edit().putString("barcode_scanner_country_inner_name", country.mInnerName).apply();
                        showCountry(country);
                    }
                });
            }
        });
        // When the stored name is unrecognised, the label shows the app-wide country instead.
        Country country = Country.fromInnerName(appSettings.getPreferences().getString("barcode_scanner_country_inner_name", Country.ANY.mInnerName));
        showCountry(country == Country.UNDEFINED ? appSettings.getCountry() : country);
        // -1 is MATCH_PARENT and 13 is CENTER_IN_PARENT, so the overlay covers the picker.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        params.addRule(13);
        barcodePicker.addView(overlay, params);
    }

    /**
     * Only the free version has a limit, reached when the collection count plus the scanned items
     * is 50 or more; 45 owned and 5 scanned reach it. When getCollection is null, a refresh is
     * requested and getCollection is read again. Any exception returns whether the version is
     * free.
     */
    private boolean isLimitReached()
    {
        try
        {
            Database database = Database.INSTANCE;
            ListState userCollection = database.getCollection();
            boolean reached = false;
            if(userCollection == null)
                ListState.Companion.refreshCollections(false, ListState.CollectionKind.REGULAR_COLLECTION);
            if(SubscriptionManager.INSTANCE.isFreeVersion() && database.getCollection().getCount() + scannedItems.size() >= 50)
                reached = true;
            return reached;
        }
        catch(Exception exception)
        {
            return SubscriptionManager.INSTANCE.isFreeVersion();
        }
    }

    private void onReportConfirmed(String barcode, DialogInterface dialog, int which)
    {
        reportMissingTitle(barcode);
    }

    private void onReportDeclined(DialogInterface dialog, int which)
    {
        picker.resumeScanning();
    }

    /**
     * Shows progress and starts the asynchronous lookup, leaving out the country parameter for
     * ANY. The callback keeps the country and barcode so it can retry without a country.
     */
    private void searchBarcode(Country country, String barcode)
    {
        if(getActivity() != null)
            ((MainBaseActivity)getActivity()).showProgress();
        ApiCall request = new ApiCall(ApiEndpoint.SearchDiscTitleByBarcodeV2);
        request.addParam("barcode", barcode);
        if(country != Country.ANY)
            request.addParam("country", country.mInnerName);
        request.addParam("type", "");
        request.executeAsync(new BarcodeSearchCallback(this, country, barcode));
    }

    /**
     * Not cancelable, so the user must pick one. Yes opens the missing-title report; No calls
     * picker.resumeScanning().
     */
    final void showNotFoundDialog(final String barcode)
    {
        ((MainBaseActivity)getActivity()).cancelToast();
        (new AlertDialog.Builder(getActivity())).setMessage(getString(R.string.title_not_found_for_barcode_prompt_report)).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                onReportConfirmed(barcode, dialog, which);
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                onReportDeclined(dialog, which);
            }
        }).create().show();
    }

    /**
     * Shown only on a fresh creation when stored scanned items were reloaded, giving their number;
     * -1 below is BUTTON_POSITIVE.
     */
    private void showPriorItemsDialog()
    {
        if(scannedItems.size() > 0)
        {
            AlertDialog dialog = (new AlertDialog.Builder(getActivity())).setMessage(String.format(getString(R.string.dialog_message_have_prior_scanned_items), Integer.valueOf(scannedItems.size()))).setCancelable(true).create();
            dialog.setButton(-1, getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    dialogInterface.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Shown from onResume, and only while the introduction flag is unset.
     */
    private void showMultiScanIntroduction()
    {
        (new AlertDialog.Builder(getActivity())).setTitle(R.string.multi_scan).setMessage(R.string.dialog_message_barcode_scanner_multiscan_introduce).setPositiveButton(getString(R.string.ok), null).create().show();
    }

    /**
     * Shown when back is pressed in multi-scan with items not yet owned. "Show result" runs
     * finishScanning and "scan more" just closes. "Exit" asks again whether to keep the stored
     * items, which onCreate reloads on the next visit, or discard them from the store before
     * leaving.
     */
    private void showExitWarning()
    {
        (new AlertDialog.Builder(getActivity())).setTitle(R.string.multi_scan).setMessage(String.format(getString(R.string.dialog_message_warning_exit_scanner_without_adding_to_collection), Integer.valueOf(scannedItems.size()))).setPositiveButton(getString(R.string.show_scan_result), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finishScanning();
            }
        }).setNegativeButton(R.string.scan_more_items, null).setNeutralButton(R.string.exit, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                (new AlertDialog.Builder(getActivity())).setMessage(String.format(getString(R.string.dialog_message_exit_barcode_scanner_with_scanned_items), Integer.valueOf(scannedItems.size()))).setPositiveButton(R.string.keep_and_exit, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface exitDialog, int exitWhich)
                    {
                        ((MainBaseActivity)getActivity()).onFragmentShown(BarcodeScannerFragment.this);
                    }
                }).setNegativeButton(R.string.discard_and_exit, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface exitDialog, int exitWhich)
                    {
                        Database.INSTANCE.clearScannedItems();
                        ((MainBaseActivity)getActivity()).onFragmentShown(BarcodeScannerFragment.this);
                    }
                }).setNeutralButton(R.string.cancel, null).create().show();
            }
        }).create().show();
    }

    /**
     * Offered when switching to single-scan with items. The discard button repeats the reset of a
     * direct switch and also stores the mode and refreshes the label and Done text, because the
     * click handler's own updates ran before the dialog was answered.
     */
    private void showSwitchToSingleScanWarning()
    {
        (new AlertDialog.Builder(getActivity())).setTitle(R.string.multi_scan).setMessage(String.format(getString(R.string.dialog_message_warning_exit_scanner_without_adding_to_collection), Integer.valueOf(scannedItems.size()))).setPositiveButton(getString(R.string.show_scan_result), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finishScanning();
            }
        }).setNeutralButton(R.string.discard_and_switch_to_single_scan, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                scanMode = ScanMode.SINGLE_SCAN;
                scannedItems.clear();
                Database.INSTANCE.clearScannedItems();
                scanCounts.clear();
                summaryList.setVisibility(8);
                summaryTitle.setVisibility(8);
                AppSettings.INSTANCE.getPreferences().edit().putInt("barcode_scanner_scan_mode", scanMode.ordinal()).apply();
                updateScanModeLabel();
                updateDoneButton();
            }
        }).setNegativeButton(R.string.continue_with_multi_scan, null).create().show();
    }

    /**
     * The report uses the scanner's stored country, falling back to the app-wide country when none
     * is stored or when it is ANY.
     */
    final void reportMissingTitle(String barcode)
    {
        AppSettings appSettings = AppSettings.INSTANCE;
        String saved = appSettings.getPreferences().getString("barcode_scanner_country_inner_name", appSettings.getCountry().mInnerName);
        String countryInnerName = saved;
        if(Country.ANY.mInnerName.equals(saved))
            countryInnerName = appSettings.getCountry().mInnerName;
        Bundle bundle = new Bundle();
        bundle.putString("BARCODE", barcode);
        bundle.putString("COUNTRY_INNER_NAME", countryInnerName);
        ((MainBaseActivity)getActivity()).openFragmentWithArgs(NavigationHelper.Screen.REPORT_MISSING_DISC_TITLE, bundle);
    }

    /**
     * Tells the user and resumes scanning after 1500 ms; didScan uses it when a barcode needs no
     * new search.
     */
    private void showAlreadyScanned()
    {
        ((MainBaseActivity)getActivity()).showToast(getString(R.string.you_have_already_scanned_this_item));
        handler.postDelayed(new Runnable() {

            @Override
            public void run()
            {
                picker.resumeScanning();
            }
        }, 1500L);
    }

    /**
     * Returns a new list, copying the input whole when parental control is off. Otherwise a disc
     * passes when its rating position is at most the stored limit (8 by default), and unrated
     * positions also need the allow-unrated setting, which is true by default. With limit 8,
     * position 9 fails, and position -1 passes unless unrated titles are disallowed.
     */
    final ArrayList filterByParentalControls(ArrayList discs)
    {
        ArrayList allowed = new ArrayList();
        AppSettings appSettings = AppSettings.INSTANCE;
        boolean allowUnrated = appSettings.getPreferences().getBoolean("key_parental_controls_allow_unrated", true);
        if(!appSettings.isParentalControlDisabled())
        {
            int maxRating = appSettings.getPreferences().getInt("key_parental_controls_rating_for_titles", 8);
            for(Disc2 disc : (ArrayList<Disc2>)discs)
            {
                // unrated titles (0 or -1) pass only when allowed
                if((disc.getParentalRating().getPosition() != 0 && disc.getParentalRating().getPosition() != -1 || allowUnrated) && disc.getParentalRating().getPosition() <= maxRating)
                    allowed.add(disc);
            }
        } else
        {
            allowed.addAll(discs);
        }
        return allowed;
    }

    /**
     * BEEP turns on only the beep, VIBRATE turns on only vibration, and MUTE turns on neither. Any other mode
     * behaves like BEEP.
     */
    private void applyFeedbackMode(FeedbackMode mode, BarcodePicker barcodePicker)
    {
        switch(mode)
        {
        case BEEP:
            barcodePicker.getOverlayView().setBeepEnabled(true);
            barcodePicker.getOverlayView().setVibrateEnabled(false);
            break;

        case MUTE:
            barcodePicker.getOverlayView().setBeepEnabled(false);
            barcodePicker.getOverlayView().setVibrateEnabled(false);
            break;

        case VIBRATE:
            barcodePicker.getOverlayView().setBeepEnabled(false);
            barcodePicker.getOverlayView().setVibrateEnabled(true);
            break;

        default:
            barcodePicker.getOverlayView().setBeepEnabled(true);
            barcodePicker.getOverlayView().setVibrateEnabled(false);
            break;
        }
    }

    /**
     * ANY shows its own label. The flag is drawn to the left unless the country's flag is the
     * empty flag resource.
     */
    private void showCountry(Country country)
    {
        countryView.setText(country == Country.ANY ? R.string.any_country : country.nameResId);
        Drawable drawable = getResources().getDrawable(country.flagResId);
        countryView.setCompoundDrawablesWithIntrinsicBounds(country.flagResId == R.drawable.empty_flag ? null : drawable, null, null, null);
    }

    /**
     * Shows the count only in multi-scan with items, for example Done (4).
     */
    private void updateDoneButton()
    {
        if(scanMode == ScanMode.MULTI_SCAN && scannedItems.size() > 0)
            doneButton.setText(getString(R.string.done) + " (" + scannedItems.size() + ")");
        else
            doneButton.setText(getString(R.string.done));
    }

    /**
     * Multi-scan draws the label as selected, with the toolbar color as text, and single-scan
     * draws white text on a transparent background. UNDEFINED leaves it as it was.
     */
    private void updateScanModeLabel()
    {
        switch(scanMode)
        {
        case MULTI_SCAN:
            scanModeLabel.setTextColor(ThemeUtils.getThemeColor(requireActivity(), R.attr.toolbarColor));
            scanModeLabel.setBackgroundResource(R.drawable.toolbar_text_button_selected_background);
            break;

        case SINGLE_SCAN:
            scanModeLabel.setTextColor(getResources().getColor(android.R.color.white));
            scanModeLabel.setBackgroundColor(ThemeUtils.getThemeColor(requireActivity(), R.attr.transparentColor));
            break;

        default:
            break;
        }
    }

    /**
     * Only the EAN-13 and UPC-A symbologies are enabled, and the fragment is the picker's scan
     * listener. The overlay is attached after construction because setUpOverlay configures the
     * picker's own overlay.
     */
    private View createPicker(LayoutInflater inflater)
    {
        ScanSettings scanSettings = ScanSettings.create();
        scanSettings.setSymbologyEnabled(Barcode.SYMBOLOGY_EAN13, true);
        scanSettings.setSymbologyEnabled(Barcode.SYMBOLOGY_UPCA, true);
        scanSettings.w(0);
        picker = new BarcodePicker(getActivity(), scanSettings);
        picker.setOnScanListener(this);
        picker.f(true);
        setUpOverlay(inflater, picker);
        return picker;
    }

    @Override
    public int getTitleResId()
    {
        return R.string.barcode_scanner;
    }

    /**
     * Handles one scan session and uses only the first code. picker.pauseScanning() runs first; an empty
     * session calls picker.resumeScanning(). The country comes from preferences, or ANY when unrecognised. A
     * count of 0 means search, and 1 means already scanned. For a count above 1, the barcode is
     * searched again until every title it gave is in the list. For example, 3 titles with 2
     * accepted leads to another search.
     */
    @Override
    public void didScan(ScanSession session)
    {
        // Pausing first stops further scans while this one is handled. The picker stays paused
        // until a later branch resumes it, whether here, after 1500 ms, from a dialog or from
        // onResume.
        picker.pauseScanning();
        if(session.getNewlyRecognizedCodes().size() == 0)
        {
            picker.resumeScanning();
        } else
        {
            List codes = session.getNewlyRecognizedCodes();
            int count = 0;
            // Only the first newly recognised code is used; others in the same session are
            // ignored.
            final String barcode = ((Barcode)codes.get(0)).getData();
            SharedPreferences preferences = AppSettings.INSTANCE.getPreferences();
            Country country = Country.ANY;
            Country saved = Country.fromInnerName(preferences.getString("barcode_scanner_country_inner_name", country.mInnerName));
            if(saved != Country.UNDEFINED)
                country = saved;
            final Country searchCountry = country;
            // Missing map entries are created with 0 so the lookups below never see null; 0 leads
            // to a fresh search.
            if(!scanCounts.containsKey(country))
                scanCounts.put(country, new HashMap());
            if(!((HashMap)scanCounts.get(country)).containsKey(barcode))
                ((HashMap)scanCounts.get(country)).put(barcode, 0);
            if(((Integer)((HashMap)scanCounts.get(country)).get(barcode)).intValue() == 1)
            {
                showAlreadyScanned();
            } else
            if(((Integer)((HashMap)scanCounts.get(country)).get(barcode)).intValue() > 1)
            {
                // Counts matching discs across all countries, not only the search country. A
                // stored 3 with 2 matching discs leads to another search, and 3 matching discs
                // shows already scanned.
                for(Disc2 disc : (ArrayList<Disc2>)scannedItems)
                    if(disc.getBarcode().equals(barcode))
                        count++;

                if(count == ((Integer)((HashMap)scanCounts.get(country)).get(barcode)).intValue())
                    showAlreadyScanned();
                else
                    handler.post(new Runnable() {

                        @Override
                        public void run()
                        {
                            searchBarcode(searchCountry, barcode);
                        }
                    });
            } else
            {
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        searchBarcode(searchCountry, barcode);
                    }
                });
            }
        }
    }

    @Override
    public NavigationHelper.Screen getScreen()
    {
        return NavigationHelper.Screen.BARCODE_SCANNER;
    }

    @Override
    public Bundle getResultBundle()
    {
        return new Bundle();
    }

    @Override
    public boolean onBackPressed()
    {
        // Multi-scan with any disc not yet owned asks before leaving and consumes the back press.
        // In every other case, including multi-scan where all scanned discs are already owned, the
        // stored items are cleared and back proceeds.
        if(scanMode == ScanMode.MULTI_SCAN && countItemsNotInCollection() > 0)
        {
            showExitWarning();
            return true;
        } else
        {
            Database.INSTANCE.clearScannedItems();
            return false;
        }
    }

    /**
     * Rebuilds scanCounts from the stored items, adding 1 per disc. Two stored discs sharing a
     * barcode and country give 2, which matches didScan's loop, so that barcode reads as already
     * scanned.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        // The license key is chosen by subscription tier here, before onCreateView creates the
        // picker.
        setHasOptionsMenu(true);
        if(SubscriptionManager.INSTANCE.isFreeVersion())
            ScanditLicense.setAppKey("SCANDIT_APP_KEY_PLACEHOLDER_1");
        else
            ScanditLicense.setAppKey("SCANDIT_APP_KEY_PLACEHOLDER_2");
        // The session is reloaded from the stored scanned items, so a multi-scan list survives
        // leaving and re-entering the screen when it was kept.
        scannedItems.clear();
        ItemsResult savedItems = Database.INSTANCE.getScannedItems();
        scannedItems.addAll((Collection)savedItems.getItems());
        scanCounts.clear();
        for(Disc2 disc : (ArrayList<Disc2>)scannedItems)
        {
            if(!scanCounts.containsKey(disc.getReleaseCountry()))
                scanCounts.put(disc.getReleaseCountry(), new HashMap());
            if(!((HashMap)scanCounts.get(disc.getReleaseCountry())).containsKey(disc.getBarcode()))
                ((HashMap)scanCounts.get(disc.getReleaseCountry())).put(disc.getBarcode(), 0);
            Integer scanCount = ((Integer)((HashMap)scanCounts.get(disc.getReleaseCountry())).get(disc.getBarcode())).intValue() + 1;
            ((HashMap)scanCounts.get(disc.getReleaseCountry())).put(disc.getBarcode(), scanCount);
        }

        // With saved state, onResume refreshes the list instead of the prior-items dialog being
        // shown.
        if(bundle != null)
            restored = true;
        else
            showPriorItemsDialog();
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        return createPicker(inflater);
    }

    @Override
    public void onDestroy()
    {
        // Any Exception during cleanup is swallowed so super.onDestroy still runs; exitScannerMode
        // pairs with onResume's enterScannerMode.
        try
        {
            if(emptyBitmap != null && !emptyBitmap.isRecycled())
                emptyBitmap.recycle();
            if(picker != null)
                picker.stopScanning();
            if(getActivity() != null)
                ((MainBaseActivity)getActivity()).exitScannerMode();
        }
        catch(Exception exception)
        {
        }
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        // The camera stops while paused, and onResume starts it again.
        picker.stopScanning();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // The scanner screen shows no options-menu items.
        if(menu != null)
            menu.clear();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // 0 is View.VISIBLE.
        picker.setVisibility(0);
        picker.resumeScanning();
        picker.startScanning();
        if(getActivity() != null)
        {
            ((MainBaseActivity)getActivity()).enterScannerMode();
            ((MainBaseActivity)getActivity()).hideToolbar();
        }
        // Runs after the picker restarts, so a returned batch result updates the list, scanCounts
        // and Done text.
        handleBatchResults();
        AppSettings appSettings = AppSettings.INSTANCE;
        SharedPreferences preferences = appSettings.getPreferences();
        SettingKey introductionKey = SettingKey.BARCODE_SCANNER_INTRODUCE_MESSAGE_WAS_SHOWN;
        // The flag defaults to whether introductions are disabled, so disabling them counts as
        // already shown. Otherwise the multi-scan introduction appears and the flag is stored, so
        // it does not appear again.
        if(!preferences.getBoolean(introductionKey.name(), AppSettings.INSTANCE.isIntroductionsDisabled()))
        {
            appSettings.getPreferences().edit().putBoolean(introductionKey.name(), true).apply();
            showMultiScanIntroduction();
        }
        // After recreation, the adapter is refreshed and the list is scrolled to its last entry
        // once.
        if(restored && summaryAdapter != null && summaryList != null)
        {
            summaryAdapter.notifyDataSetChanged();
            summaryList.post(new Runnable() {

                @Override
                public void run()
                {
                    summaryList.smoothScrollToPosition(scannedItems.size() - 1);
                }
            });
            restored = false;
        }
    }

    /**
     * Rows read scannedItems directly, so every change to the list must be followed by
     * notifyDataSetChanged.
     */
    private class SummaryAdapter extends BaseAdapter
    {

        private Context context;

        public SummaryAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount()
        {
            return scannedItems.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Positions past the end return null rather than throwing.
            if(scannedItems.size() <= position)
                return null;
            else
                return scannedItems.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            TextView textView;
            View itemView;
            if(view == null)
            {
                // Rows are inflated as a single TextView and reused when the list passes one back.
                textView = (TextView)((LayoutInflater)context.getSystemService("layout_inflater")).inflate(R.layout.multiscan_summary_list_item, parent, false);
                itemView = textView;
            } else
            {
                textView = (TextView)view;
                itemView = view;
            }
            Disc2 item = (Disc2)getItem(position);
            // Position 0 reads "1. " followed by the title, the media type in parentheses and the
            // barcode.
            textView.setText(new StringBuilder().append(position + 1).append(". ").append(item == null ? LocalizedStrings.INSTANCE.getUnknownTitle() : item.getTitle()).append(" (").append(item.getMediaType()).append(") ").append(item.getBarcode()).toString());
            Database database = Database.INSTANCE;
            Database.Lookup lookup = database.checkDiscInCollection(item.getIdOnServer());
            lookup.component1();
            // Red marks a disc already owned, yellow a different disc of an owned title matched by
            // IMDb id, and black anything else; the same checks shape the multi-scan toast.
            if((Boolean)lookup.component2())
                textView.setTextColor(getResources().getColor(R.color.red));
            else
            if(database.containsTitle(item.getImdbId()))
                textView.setTextColor(getResources().getColor(R.color.duplicated_item_yellow));
            else
                textView.setTextColor(getResources().getColor(R.color.dialog_header_black));
            return itemView;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Rows are not selectable.
            return false;
        }
    }


    /**
     * Stored by ordinal under barcode_scanner_scan_mode: UNDEFINED 0, SINGLE_SCAN 1, MULTI_SCAN 2.
     * New constants therefore have to go at the end.
     */
    private enum ScanMode
    {

        UNDEFINED(R.string.single_scan),
        SINGLE_SCAN(R.string.single_scan),
        MULTI_SCAN(R.string.multi_scan);

        private int labelResId;

        ScanMode(int labelResId)
        {
            this.labelResId = labelResId;
        }
    }


    /**
     * Stored by ordinal: UNDEFINED 0, BEEP 1, VIBRATE 2, MUTE 3. The label resource is what the
     * feedback button shows.
     */
    private enum FeedbackMode
    {

        UNDEFINED(R.string.beep),
        BEEP(R.string.beep),
        VIBRATE(R.string.vibrate),
        MUTE(R.string.mute);

        private int labelResId;

        FeedbackMode(int labelResId)
        {
            this.labelResId = labelResId;
        }

        public int getLabelResId()
        {
            return labelResId;
        }
    }

}
