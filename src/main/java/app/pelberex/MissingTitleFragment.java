/*
 * Form screen that builds and uploads a report of a missing disc title: the user enters title,
 * barcode, disc type and country and attaches front and back cover images from the camera, the
 * image library, or one scan that is split into both sides. All form state lives in one
 * Serializable ReportData, which is saved and restored across recreation and from which bindViews
 * refills the views. The Done menu item runs validateAndSubmit, then an optional
 * BarcodeLookupTask, then a prompt to add cover scans through the PICK_TWO_IMAGES screen, whose
 * result is read back in onResume, and finally UploadMissingTitleTask, whose outcome arrives in
 * onUploadResult. Integer request codes tie each permission request and each launched activity to
 * the action and cover side it serves.
 */
package app.pelberex;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.common.Pair;
import kotlin.Unit;
import app.database.DataFolders;
import app.image.CoverImages;
import app.movies.Country;
import app.movies.CoverImage;
import app.movies.DiscType;
import app.report.BarcodeLookupTask;
import app.report.UploadMissingTitleTask;
import app.result.Result;
import app.ui.NavigationHelper;
import app.ui.ScreenFragment;
import app.ui.ThemeUtils;
import app.util.BarcodeChecksum;
import app.util.MediaUtils;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.UUID;

import ui.dialogs.DialogHelper;
import ui.dialogs.ErrorDialog;

/**
 * Acts as the click handler for the four form containers registered in bindViews and as the upload
 * task's listener.
 */
public class MissingTitleFragment extends ScreenFragment implements View.OnClickListener, UploadMissingTitleTask.UploadListener {
    /**
     * Non-null only while an upload runs; submitReport starts nothing while it is set, and
     * onUploadResult clears it.
     */
    private UploadMissingTitleTask submitTask = null;
    /**
     * Single holder of form values; restoreState replaces it wholesale, copyFormFromViews writes
     * into it before another activity is launched, and validation and upload both read it.
     */
    private ReportData reportData = new ReportData();
    private RelativeLayout coverContainer = null;
    private RelativeLayout coverBackContainer = null;
    private ImageView coverImage = null;
    private ImageView coverBackImage = null;
    private TextView coverLabel = null;
    private TextView coverBackLabel = null;
    private LinearLayout coverRemove = null;
    private LinearLayout coverBackRemove = null;
    private EditText titleInput = null;
    private EditText barcodeInput = null;
    private TextView countryView = null;
    private ImageView countryFlag = null;
    private TextView typeView = null;
    private RelativeLayout typeContainer = null;
    private RelativeLayout countryContainer = null;
    /**
     * Whether the explanation dialog has been shown; it is saved with the state so onResume shows
     * the dialog once rather than after every recreation.
     */
    private boolean descriptionShown = false;
    private Button importScanButton = null;

    @Override
    public int getTitleResId() {
        return R.string.missing_disc_title;
    }

    /**
     * Called by UploadMissingTitleTask when the upload ends; an empty or null error means the
     * report was accepted.
     */
    @Override
    public void onUploadResult(String error) {
        // Cleared before the availability check, so a later submit can start even when the
        // fragment can no longer show UI.
        this.submitTask = null;
        if (this.isUnavailable()) {
            return;
        }

        ((MainBaseActivity)this.getActivity()).dismissProgressDialog();
        // On success the form stays open until OK is pressed, which hands this fragment to the
        // activity's onFragmentShown.
        if (TextUtils.isEmpty((CharSequence)error)) {
            (new AlertDialog.Builder(this.getActivity())).
                    setTitle(R.string.report_submitted_title).
                    setMessage(this.getString(R.string.report_submitted_prompt)).
                    setCancelable(false).
                    setPositiveButton(this.getString(R.string.ok), (dialogInterface, i) -> {
                        ((MainBaseActivity) MissingTitleFragment.this.getActivity()).onFragmentShown(MissingTitleFragment.this);
                    }).
                    create().show();
        } else {
            // On failure the error text is appended to the localized message, and the form and
            // ReportData are left as they are, so Done can submit again.
            String message = this.getString(R.string.report_not_submitted_prompt2) + ". Error: " + error;
            (new AlertDialog.Builder(this.getActivity())).
                    setTitle(R.string.report_not_submitted_title).
                    setMessage(message).
                    setCancelable(false).
                    setPositiveButton(this.getString(R.string.ok), null).
                    create().show();
            return;
        }
    }

    @Override
    public NavigationHelper.Screen getScreen() {
        return NavigationHelper.Screen.REPORT_MISSING_DISC_TITLE;
    }

    /**
     * Routes results by request code: 10 and 11 are camera shots for the front and back, 12 and 13
     * are library picks, and 15 is the combined scan; each success path ends in setFrontCover,
     * setBackCover or handleScannedCover.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK; a cancelled picker leaves the form unchanged, and a cancelled
        // camera empties the slot whose path takePhoto preset, as no photo was written there.
        if (resultCode != -1) {
            if (requestCode == 10) {
                this.clearFrontCover();
            } else if (requestCode == 11) {
                this.clearBackCover();
            }
            return;
        }

        switch (requestCode) {
            case 10:
                // The camera wrote to the path that takePhoto preset; fixImageOrientation copies
                // it to a fresh random file in the camera folder, and the new path replaces the
                // preset one only when the returned error string is empty.
                String frontPhotoPath = DataFolders.INSTANCE.getCameraFolder() + File.separator + UUID.randomUUID() + ".jpg";
                String frontError = MediaUtils.instance.fixImageOrientation(this.reportData.frontImagePath, frontPhotoPath);
                if (TextUtils.isEmpty((CharSequence)frontError)) {
                    this.reportData.frontImagePath = frontPhotoPath;
                    this.setFrontCover(frontPhotoPath);
                } else {
                    ((MainBaseActivity)this.getActivity()).showErrorMessage(frontError);
                }

                break;
            case 11:
                // Same steps as case 10, applied to the back cover.
                String backPhotoPath = DataFolders.INSTANCE.getCameraFolder() + File.separator + UUID.randomUUID() + ".jpg";
                String backError = MediaUtils.instance.fixImageOrientation(this.reportData.backImagePath, backPhotoPath);
                if (TextUtils.isEmpty((CharSequence)backError)) {
                    this.reportData.backImagePath = backPhotoPath;
                    this.setBackCover(backPhotoPath);
                } else {
                    ((MainBaseActivity)this.getActivity()).showErrorMessage(backError);
                }

                break;
            case 12:
                // prepareImageFromDevice turns the picked content into a file path carried as the
                // Result value; an error Result leaves the cover slot unchanged.
                Result frontResult = MediaUtils.instance.prepareImageFromDevice(this.getActivity(), data);

                if (frontResult.isError()) {
                    ((MainBaseActivity)this.getActivity()).showErrorMessage(frontResult.getMessage());
                } else {
                    this.reportData.frontImagePath = (String) frontResult.getValue();
                    this.setFrontCover(this.reportData.frontImagePath);
                }

                break;
            case 13:
                Result backResult = MediaUtils.instance.prepareImageFromDevice(this.getActivity(), data);

                if (backResult.isError()) {
                    ((MainBaseActivity)this.getActivity()).showErrorMessage(backResult.getMessage());
                } else {
                    this.reportData.backImagePath = (String) backResult.getValue();
                    this.setBackCover(this.reportData.backImagePath);
                }

                break;
            case 15:
                // The combined scan is first turned into a path and then split into both covers.
                Result scanResult = MediaUtils.instance.prepareImageFromDevice(this.getActivity(), data);
                if (scanResult.isError()) {
                    ((MainBaseActivity)this.getActivity()).showErrorMessage(scanResult.getMessage());
                } else {
                    this.handleScannedCover((String) scanResult.getValue());
                }
        }
    }

    /**
     * The remove overlay's visibility doubles as the "cover set" flag: GONE means tapping the
     * container picks a cover, and VISIBLE means tapping clears it.
     */
    @Override
    public void onClick(View view) {
        if (view == this.coverContainer) {
            if (this.coverRemove.getVisibility() == View.GONE) {
                this.showCoverSourceDialog(CoverImage.CoverSide.FRONT);
            } else {
                this.clearFrontCover();
            }
        } else if (view == this.coverBackContainer) {
            if (this.coverBackRemove.getVisibility() == View.GONE) {
                this.showCoverSourceDialog(CoverImage.CoverSide.BACK);
            } else {
                this.clearBackCover();
            }
        } else if (view == this.typeContainer) {
            // typeId holds the DiscType label, so the current selection is found by label, and the
            // chosen item's label is written back and shown.
            DiscType currentType = DiscType.Companion.fromLabel(this.reportData.typeId);
            DialogHelper.showCountryFilterDropDown(view.getContext(), currentType, Boolean.FALSE, new DialogHelper.CountryFilterListener() {
                @Override
                public void onSelected(DiscType item) {
                    MissingTitleFragment.this.reportData.typeId = item.getLabel();
                    MissingTitleFragment.this.showType(MissingTitleFragment.this.reportData.typeId);
                }
            });
        } else if (view == this.countryContainer) {
            // countryInnerName stores Country.displayName, which Country.fromName turns back into
            // a Country both here and in bindViews.
            Country currentCountry = Country.fromName(this.reportData.countryInnerName);
            DialogHelper.showCountryParentalDropDown(view.getContext(), currentCountry, false, new DialogHelper.CountryListener() {
                @Override
                public void onSelected(Country item) {
                    MissingTitleFragment.this.reportData.countryInnerName = item.displayName;
                    MissingTitleFragment.this.showCountry(item);
                }
            });
        }
    }

    /**
     * Copies the typed text, plus the tag values of the type and country views, into target; each
     * view is null-checked, so an unbound view leaves its field unchanged. Type and country come
     * from view tags, not text, so a view whose tag was never set copies null into target.
     */
    private void copyFormFromViews(ReportData target) {
        if (this.titleInput != null) {
            target.title = String.valueOf(this.titleInput.getText());
        }

        if (this.barcodeInput != null) {
            target.barcode = String.valueOf(this.barcodeInput.getText());
        }

        if (this.typeView != null) {
            target.typeId = (String) this.typeView.getTag();
        }

        if (this.countryView != null) {
            target.countryInnerName = (String) this.countryView.getTag();
        }
    }

    /**
     * Saves the form first, then asks the camera app to write a new JPEG at a random path in the
     * camera folder, exposed through the app's FileProvider URI. The raw path is stored in the
     * side's image path before launch, because onActivityResult reads the shot from that stored
     * path under code 10 or 11, not from the result Intent.
     */
    private void takePhoto(CoverImage.CoverSide side) {
        this.copyFormFromViews(this.reportData);
        File photoFile = new File(DataFolders.INSTANCE.getCameraFolder() + File.separator, UUID.randomUUID().toString() + ".jpg");
        Uri photoUri = FileProvider.getUriForFile(this.getActivity(), "dk.alvelor.mymovies4forandroidfree.fileprovider", photoFile);
        // IMAGE_CAPTURE with the "output" extra is the platform's ACTION_IMAGE_CAPTURE /
        // EXTRA_OUTPUT pair, so the full-size photo is written to photoUri.
        Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        captureIntent.putExtra("output", photoUri);
        switch(side) {
            case FRONT:
                this.reportData.frontImagePath = photoFile.getPath();
                this.startActivityForResult(captureIntent, 10);
                break;
            case BACK:
                this.reportData.backImagePath = photoFile.getPath();
                this.startActivityForResult(captureIntent, 11);
                break;
            default:
                break;
        }
    }

    /**
     * Saves the form, then opens the system image picker; the result comes back under code 12 for
     * the front or 13 for the back, with the chosen image in the result Intent.
     */
    private void pickImage(CoverImage.CoverSide side) {
        this.copyFormFromViews(this.reportData);
        Intent pickIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        switch(side) {
            case FRONT:
                this.startActivityForResult(pickIntent, 12);
                break;
            case BACK:
                this.startActivityForResult(pickIntent, 13);
                break;
            default:
                break;
        }

    }

    /**
     * The text shows the localized name while the tag keeps displayName, which copyFormFromViews
     * reads back into countryInnerName.
     */
    private void showCountry(Country country) {
        this.countryFlag.setVisibility(View.VISIBLE);
        this.countryFlag.setImageResource(country.flagResId);
        this.countryView.setText(this.getString(country.nameResId));
        this.countryView.setTag(country.displayName);
        this.countryView.setTextColor(ThemeUtils.getThemeColor(this.getActivity(), R.attr.text_1Color));
    }

    /**
     * Text and tag both hold the DiscType label; validateAndSubmit reads the text and
     * copyFormFromViews reads the tag.
     */
    private void showType(String type) {
        this.typeView.setText(type);
        this.typeView.setTextColor(ThemeUtils.getThemeColor(this.getActivity(), R.attr.text_1Color));
        this.typeView.setTag(type);
    }

    /**
     * splitIdCardImages yields the front and back paths as a Pair, or null when the scan can't be
     * split. Null shows a warning and leaves both covers as they were; otherwise component1
     * becomes the front and component2 the back.
     */
    private void handleScannedCover(String scanPath) {
        Pair<String, String> covers = MediaUtils.instance.splitIdCardImages(scanPath);
        if (covers == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            Dialog dialog = builder.
                    setMessage(R.string.dialog_message_full_cover_scan_warning).
                    setTitle(R.string.import_full_cover_scan).
                    setCancelable(true).setPositiveButton(this.getString(R.string.ok), null).
                    create();
            dialog.show();
            return;
        }

        this.reportData.frontImagePath = covers.component1();
        this.setFrontCover(this.reportData.frontImagePath);
        this.reportData.backImagePath = covers.component2();
        this.setBackCover(this.reportData.backImagePath);
    }

    /**
     * Chooses where a cover comes from. With a camera, a dialog offers Camera or Photo library;
     * without one, the flow goes straight to the library path. Each path first checks the needed
     * runtime permission and, if it is missing, requests it with a code that encodes both source
     * and side, so onRequestPermissionsResult can resume the same action: 2 and 1 mean camera
     * front and back, 4 and 3 mean library front and back.
     */
    private void showCoverSourceDialog(final CoverImage.CoverSide side) {
        if (this.getActivity().getPackageManager().hasSystemFeature("android.hardware.camera")) {
            (new AlertDialog.Builder(this.getActivity())).
                    setTitle(R.string.get_cover_from).
                    setMessage(R.string.get_cover_from_prompt).
                    setCancelable(true).
                    setPositiveButton(this.getString(R.string.camera), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Camera capture needs CAMERA; after a grant,
                            // onRequestPermissionsResult calls takePhoto for this side.
                            if (ContextCompat.checkSelfPermission(MissingTitleFragment.this.getActivity(), permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                if (VERSION.SDK_INT >= VERSION_CODES.M) {
                                    int requestCode = 0;
                                    switch (side) {
                                        case FRONT:
                                            requestCode = 2;
                                            break;
                                        case BACK:
                                            requestCode = 1;
                                            break;
                                    }
                                    MissingTitleFragment.this.requestPermissions(new String[]{permission.CAMERA}, requestCode);
                                }
                            } else {
                                MissingTitleFragment.this.takePhoto(side);
                            }
                        }
                    }).setNegativeButton(this.getString(R.string.photo_library), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // From TIRAMISU on, library access is checked with READ_MEDIA_IMAGES;
                            // older versions check READ_EXTERNAL_STORAGE and request write access
                            // along with it.
                            if (VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
                                if (ContextCompat.checkSelfPermission(MissingTitleFragment.this.getActivity(), permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                                    int requestCode = 0;
                                    switch (side) {
                                        case FRONT:
                                            requestCode = 4;
                                            break;
                                        case BACK:
                                            requestCode = 3;
                                            break;
                                    }

                                    MissingTitleFragment.this.requestPermissions(new String[]{permission.READ_MEDIA_IMAGES}, requestCode);
                                } else {
                                    MissingTitleFragment.this.pickImage(side);
                                }
                            } else if (ContextCompat.checkSelfPermission(MissingTitleFragment.this.getActivity(), permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                if (VERSION.SDK_INT >= VERSION_CODES.M) {
                                    int requestCode = 0;
                                    switch (side) {
                                        case FRONT:
                                            requestCode = 4;
                                            break;
                                        case BACK:
                                            requestCode = 3;
                                            break;
                                    }

                                    MissingTitleFragment.this.requestPermissions(new String[]{permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                                }
                            } else {
                                MissingTitleFragment.this.pickImage(side);
                            }
                        }
                    }).
                    create().
                    show();
        } else {
            // No camera: the same library permission logic as the Photo library button.
            if (VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this.getActivity(), permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    int requestCode = 0;
                    switch(side) {
                        case FRONT:
                            requestCode = 4;
                            break;
                        case BACK:
                            requestCode = 3;
                    }

                    this.requestPermissions(new String[]{permission.READ_MEDIA_IMAGES}, requestCode);
                } else {
                    this.pickImage(side);
                }
            } else if (ContextCompat.checkSelfPermission(this.getActivity(), permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (VERSION.SDK_INT >= VERSION_CODES.M) {
                    int requestCode = 0;
                    switch(side) {
                        case FRONT:
                            requestCode = 4;
                            break;
                        case BACK:
                            requestCode = 3;
                    }

                    this.requestPermissions(new String[]{permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                }
            } else {
                this.pickImage(side);
            }
        }
    }

    /**
     * Checks fields in a fixed order and stops at the first failure with a message: title, then
     * barcode checksum (only when a barcode was typed), then type, country, and both cover paths.
     * For example, a form with everything empty reports only the missing title.
     */
    private void validateAndSubmit() {
        if (this.titleInput.getText().length() == 0) {
            DialogHelper.showMessageDialog(this.getActivity(), R.string.fill_all_required_fields, R.string.ok);
        } else if (this.barcodeInput.getText().length() > 0 && !BarcodeChecksum.isValidBarcode(this.barcodeInput.getText().toString())) {
            DialogHelper.showMessageDialog(this.getActivity(), R.string.invalid_barcode, R.string.ok);
        } else if (!TextUtils.isEmpty(this.typeView.getText()) && !TextUtils.equals(this.typeView.getText(), this.getActivity().getString(R.string.required))) {
            if (!TextUtils.isEmpty(this.countryView.getText()) && !TextUtils.equals(this.countryView.getText(), this.getActivity().getString(R.string.required))) {
                // Both cover paths must be non-empty; setFrontCover and setBackCover empty a path
                // when decoding fails, so a broken image blocks submission here.
                if (TextUtils.isEmpty(this.reportData.frontImagePath) || TextUtils.isEmpty(this.reportData.backImagePath)) {
                    DialogHelper.showMessageDialog(this.getActivity(), R.string.missing_title_require_photos, R.string.ok);
                    return;
                }

                // "input_method" is the INPUT_METHOD_SERVICE; the keyboard is hidden from both
                // text fields before the next dialog appears.
                InputMethodManager inputManager = (InputMethodManager)this.getActivity().getSystemService("input_method");
                inputManager.hideSoftInputFromWindow(this.titleInput.getWindowToken(), 0);
                inputManager.hideSoftInputFromWindow(this.barcodeInput.getWindowToken(), 0);
                // Copies only after validation, so the barcode test below sees the final typed
                // value.
                this.copyFormFromViews(this.reportData);
                // An empty barcode skips the lookup and asks for confirmation; a typed one is
                // looked up in the background, with a wait dialog shown until onBarcodeLookupDone.
                if (TextUtils.isEmpty(this.reportData.barcode)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                    Dialog dialog = builder.
                            setMessage(R.string.confirm_no_barcode).
                            setCancelable(true).
                            setPositiveButton(this.getString(R.string.yes), (dialogInterface, i) -> {
                                onNoBarcodeConfirmed(dialogInterface, i);
                            }).
                            setNegativeButton(this.getString(R.string.no), null).
                            create();
                    dialog.show();
                } else {
                    ((MainBaseActivity)this.getActivity()).showWaitDialog();
                    (new BarcodeLookupTask(this.reportData.barcode, (barcode, barcodeOnSticker) -> {
                        onBarcodeLookupDone(barcode, barcodeOnSticker);
                    })).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Unit[0]);
                }
            } else {
                DialogHelper.showMessageDialog(this.getActivity(), R.string.input_country, R.string.ok);
            }
        } else {
            DialogHelper.showMessageDialog(this.getActivity(), R.string.input_type, R.string.ok);
        }
    }

    /**
     * Picks up the result of the PICK_TWO_IMAGES screen opened by showScanCoversPrompt. If the
     * activity holds that pending screen and its bundle has both image paths, they become the
     * report's first and second images and the upload starts. If either key is missing, the whole
     * validation flow runs again, including the barcode step.
     */
    private void restorePendingImages() {
        // Without an activity there is no pending bundle to read.
        if (this.getActivity() == null) {
            return;
        }

        MainBaseActivity activity = (MainBaseActivity)this.getActivity();
        if (activity.hasPendingFragment(NavigationHelper.Screen.PICK_TWO_IMAGES)) {
            BaseBundle pending = activity.takePendingBundle();
            if (pending.containsKey("FIRST_IMAGE_PATH") && pending.containsKey("SECOND_IMAGE_PATH")) {
                this.reportData.firstImagePath = pending.getString("FIRST_IMAGE_PATH");
                this.reportData.secondImagePath = pending.getString("SECOND_IMAGE_PATH");
                this.submitReport();
            } else {
                this.validateAndSubmit();
                return;
            }
        }

    }

    /**
     * Looks up every view, wires the click handlers, then fills the form. The fragment arguments
     * BARCODE and COUNTRY_INNER_NAME are applied first and ReportData values afterwards, so a
     * saved value wins; for example, a saved barcode overwrites the argument's barcode in the
     * field.
     */
    private void bindViews(View root) {
        this.coverContainer = root.findViewById(R.id.cover_container);
        this.coverBackContainer = root.findViewById(R.id.cover_back_container);
        this.coverImage = root.findViewById(R.id.cover);
        this.coverBackImage = root.findViewById(R.id.cover_back);
        this.coverLabel = root.findViewById(R.id.cover_label);
        this.coverBackLabel = root.findViewById(R.id.cover_back_label);
        this.coverRemove = root.findViewById(R.id.cover_remove);
        this.coverBackRemove = root.findViewById(R.id.cover_back_remove);
        this.titleInput = root.findViewById(com.facebook.R.id.title);
        this.barcodeInput = root.findViewById(R.id.barcode);
        this.countryView = root.findViewById(R.id.country);
        this.countryFlag = root.findViewById(R.id.country_flag);
        this.typeView = root.findViewById(R.id.type);
        this.typeContainer = root.findViewById(R.id.type_container);
        this.countryContainer = root.findViewById(R.id.country_container);
        this.importScanButton = root.findViewById(R.id.import_full_cover_scan);
        // The full-scan button needs only library access; after a grant under code 14,
        // onRequestPermissionsResult opens the picker with code 15, the same code used here.
        this.importScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                Intent pickIntent;
                if (VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(MissingTitleFragment.this.requireActivity(), permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                        MissingTitleFragment.this.requestPermissions(new String[]{permission.READ_MEDIA_IMAGES}, 14);
                    } else {
                        pickIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        MissingTitleFragment.this.startActivityForResult(pickIntent, 15);
                    }
                } else if (ContextCompat.checkSelfPermission(MissingTitleFragment.this.requireActivity(), permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (VERSION.SDK_INT >= VERSION_CODES.M) {
                        MissingTitleFragment.this.requestPermissions(new String[]{permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE}, 14);
                    }
                }else {
                    pickIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    MissingTitleFragment.this.startActivityForResult(pickIntent, 15);
                }

            }
        });

        this.coverContainer.setOnClickListener(this);
        this.coverBackContainer.setOnClickListener(this);
        this.typeContainer.setOnClickListener(this);
        this.countryContainer.setOnClickListener(this);
        if (this.getArguments() != null) {
            if (this.getArguments().containsKey("BARCODE")) {
                this.barcodeInput.setText(this.getArguments().getString("BARCODE"));
            }

            if (this.getArguments().containsKey("COUNTRY_INNER_NAME")) {
                this.showCountry(Country.fromName(this.getArguments().getString("COUNTRY_INNER_NAME")));
            }
        }

        if (!TextUtils.isEmpty(this.reportData.countryInnerName)) {
            this.showCountry(Country.fromName(this.reportData.countryInnerName));
        }

        if (!TextUtils.isEmpty(this.reportData.typeId)) {
            this.showType(this.reportData.typeId);
        }

        // Covers are decoded again from the stored paths so they reappear after recreation;
        // setBackCover and setFrontCover clear a path that no longer decodes.
        if (!TextUtils.isEmpty(this.reportData.backImagePath)) {
            this.setBackCover(this.reportData.backImagePath);
        }

        if (!TextUtils.isEmpty(this.reportData.frontImagePath)) {
            this.setFrontCover(this.reportData.frontImagePath);
        }

        if (!TextUtils.isEmpty(this.reportData.title)) {
            this.titleInput.setText(this.reportData.title);
        }

        if (!TextUtils.isEmpty(this.reportData.barcode)) {
            this.barcodeInput.setText(this.reportData.barcode);
        }

    }

    /**
     * On confirmation, writes the placeholder into both the field and ReportData and goes straight
     * to the scans prompt, without running BarcodeLookupTask.
     */
    private void onNoBarcodeConfirmed(DialogInterface dialogInterface, int i) {
        // Placeholder barcode for titles that have none
        this.barcodeInput.setText("000000000000");
        this.reportData.barcode = String.valueOf(this.barcodeInput.getText());
        this.showScanCoversPrompt();
    }

    /**
     * Callback of BarcodeLookupTask. An empty first value lets the report go on: with
     * barcodeOnSticker set, the user is asked about the sticker, and Yes leads to the scans prompt
     * through BarcodeStickerYesListener; otherwise the prompt shows at once. A non-empty value is
     * shown in an ErrorDialog, and the flow stops there.
     */
    private void onBarcodeLookupDone(String barcode, boolean barcodeOnSticker) {
        // Returns before touching any dialog when isUnavailable() is true.
        if (this.isUnavailable()) {
            return;
        }

        ((MainBaseActivity)this.getActivity()).dismissProgressDialog();
        if (TextUtils.isEmpty(barcode)) {
            if (barcodeOnSticker) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                Dialog dialog = builder.setMessage(R.string.dialog_barcode_on_sticker).
                        setCancelable(true).
                        setPositiveButton(this.getString(R.string.yes), new BarcodeStickerYesListener(this)).
                        setNegativeButton(this.getString(R.string.no), null).
                        create();
                dialog.show();
            } else {
                this.showScanCoversPrompt();
            }

        } else {
            new ErrorDialog(this.getActivity(), barcode);
        }
    }

    /**
     * Starts the upload with firstImagePath and secondImagePath left as they are.
     */
    private void onSkipScansClicked(DialogInterface dialogInterface, int i) {
        this.submitReport();
    }

    /**
     * Package-private so BarcodeStickerYesListener can call it. Yes opens PICK_TWO_IMAGES
     * configured for library-only selection with both images required, and restorePendingImages
     * collects that result on resume; No submits at once.
     */
    final void showScanCoversPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        Dialog dialog = builder.
                setMessage(R.string.dialog_message_reoprt_missing_disc_item_ask_scanned_covers).
                setCancelable(true).
                setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Bundle args = new Bundle();
                        args.putInt("TITLE_STRING_RES_ID", R.string.get_cover_scans);
                        args.putBoolean("ALLOW_TAKE_PHOTO_TO_GET_IMAGES", false);
                        args.putBoolean("BOTH_IMAGES_ARE_MANDATORY", true);
                        args.putInt("FIRST_IMAGE_LABEL_STRING_RES_ID", R.string.front_cover_scan);
                        args.putInt("SECOND_IMAGE_LABEL_STRING_RES_ID", R.string.back_cover_scan);
                        ((MainBaseActivity)MissingTitleFragment.this.getActivity()).openFragmentWithArgs(NavigationHelper.Screen.PICK_TWO_IMAGES, args);
                    }
                }).
                setNegativeButton(this.getString(R.string.no), (dialogInterface, i) -> {
                    onSkipScansClicked(dialogInterface, i);
                }).
                create();
        dialog.show();
    }

    /**
     * Empties the back path, frees the shown bitmap and brings back the label; hiding the remove
     * overlay makes the next tap on the container pick a new cover.
     */
    private void clearBackCover() {
        this.reportData.backImagePath = "";
        CoverImages.INSTANCE.recycleImage(this.coverBackImage);
        this.coverBackLabel.setVisibility(View.VISIBLE);
        this.coverBackRemove.setVisibility(View.GONE);
    }

    /**
     * Front-side counterpart of clearBackCover.
     */
    private void clearFrontCover() {
        this.reportData.frontImagePath = "";
        CoverImages.INSTANCE.recycleImage(this.coverImage);
        this.coverLabel.setVisibility(View.VISIBLE);
        this.coverRemove.setVisibility(View.GONE);
    }

    /**
     * Runs in onCreate and again in onCreateView; a null bundle keeps the current ReportData and
     * flag.
     */
    private void restoreState(Bundle savedState) {
        if (savedState == null) {
            return;
        }

        // Replaces the whole ReportData object with the saved one.
        this.reportData = (ReportData)savedState.getSerializable("mReportPelbeRexItemData");
        this.descriptionShown = savedState.getBoolean("mDescriptionDialogWasShown");
    }

    /**
     * Stores the path, frees the old bitmap and decodes the image sampled toward the cover's dimen
     * size. On a decode error the path is emptied and the label and overlay are left as they were,
     * so validateAndSubmit treats the slot as empty; on success the label hides and the remove
     * overlay shows.
     */
    private void setBackCover(String path) {
        this.reportData.backImagePath = path;
        int width = (int)this.getResources().getDimension(R.dimen.create_title_cover_width);
        int height = (int)this.getResources().getDimension(R.dimen.create_title_cover_height);
        CoverImages.INSTANCE.recycleImage(this.coverBackImage);
        Result bitmapResult = MediaUtils.instance.decodeSampledBitmap(this.reportData.backImagePath, width, height);
        if (bitmapResult.isError()) {
            ((MainBaseActivity)this.getActivity()).showErrorMessage(bitmapResult.getMessage());
            this.reportData.backImagePath = "";
            return;
        } else {
            this.coverBackImage.setImageBitmap((Bitmap) bitmapResult.getValue());
        }

        this.coverBackLabel.setVisibility(View.GONE);
        this.coverBackRemove.setVisibility(View.VISIBLE);
    }

    /**
     * Front-side counterpart of setBackCover, with the same error handling.
     */
    private void setFrontCover(String path) {
        this.reportData.frontImagePath = path;
        int width = (int)this.getResources().getDimension(R.dimen.create_title_cover_width);
        int height = (int)this.getResources().getDimension(R.dimen.create_title_cover_height);
        CoverImages.INSTANCE.recycleImage(this.coverImage);
        Result bitmapResult = MediaUtils.instance.decodeSampledBitmap(this.reportData.frontImagePath, width, height);
        if (bitmapResult.isError()) {
            ((MainBaseActivity)this.getActivity()).showErrorMessage(bitmapResult.getMessage());
            this.reportData.frontImagePath = "";
            return;
        } else {
            this.coverImage.setImageBitmap((Bitmap) bitmapResult.getValue());
        }

        this.coverLabel.setVisibility(View.GONE);
        this.coverRemove.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the explanatory text, parsed from HTML markup, in a non-cancelable dialog, and marks
     * it as shown so onResume does not repeat it.
     */
    private void showReportWarning() {
        (new AlertDialog.Builder(this.getActivity())).
                setTitle(R.string.missing_disc_title).
                setMessage(Html.fromHtml(this.getString(R.string.report_text))).
                setCancelable(false).
                setPositiveButton(R.string.ok, null).
                create().show();
        this.descriptionShown = true;
    }

    /**
     * Starts UploadMissingTitleTask on the thread pool behind a wait dialog, unless one is already
     * running. The fragment is passed only as a WeakReference, so the task does not keep it
     * reachable, and the result comes back through onUploadResult, which dismisses the dialog.
     */
    private void submitReport() {
        if (this.submitTask == null) {
            ((MainBaseActivity)this.getActivity()).showWaitDialog();
            this.submitTask = new UploadMissingTitleTask(new WeakReference<>(this), this.reportData);
            this.submitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Unit[0]);
        }
    }

    /**
     * Enables the options menu that holds Done, and restores form state before the view is built.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.setHasOptionsMenu(true);
        this.restoreState(savedState);
    }

    /**
     * bindViews runs before the second restoreState, so the views are filled from the ReportData
     * restored in onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        boolean attachToRoot = false;
        View view = inflater.inflate(R.layout.missing_title, container, attachToRoot);
        this.bindViews(view);
        this.restoreState(savedState);
        return view;
    }

    /**
     * Rebuilds the menu each time with a single Done item; setShowAsAction(2) is
     * SHOW_AS_ACTION_ALWAYS, which keeps the item on the toolbar.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (this.getActivity() == null) {
            return;
        }

        menu.clear();
        menu.add(0, R.id.action_bar_btn_done, 0, this.getActivity().getString(R.string.report_missing_title)).
                setIcon(ThemeUtils.getThemeDrawable(this.getActivity(), R.attr.ic_done_drawable)).
                setOnMenuItemClickListener(new MissingTitleFragment.DoneListener()).
                setShowAsAction(2);
        menu.findItem(R.id.action_bar_btn_done).setVisible(true);
    }

    /**
     * Resumes the action that asked for the permission: 1 and 2 are camera back and front, 3 and 4
     * are library back and front, and 14 is the full-scan picker. grantResults[0] == 0 is
     * PERMISSION_GRANTED, and an empty array counts as denied. The default branch sits before case
     * 14, but switch matching doesn't depend on position, so 14 still reaches its own case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.takePhoto(CoverImage.CoverSide.BACK);
                } else {
                    ((MainBaseActivity)this.getActivity()).showErrorMessage(this.getString(R.string.dialog_camera_permission_denied));
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.takePhoto(CoverImage.CoverSide.FRONT);
                } else {
                    ((MainBaseActivity)this.getActivity()).showErrorMessage(this.getString(R.string.dialog_camera_permission_denied));
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.pickImage(CoverImage.CoverSide.BACK);
                } else {
                    ((MainBaseActivity)this.getActivity()).showErrorMessage(this.getString(R.string.dialog_storage_permission_denied));
                }
                break;
            case 4:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.pickImage(CoverImage.CoverSide.FRONT);
                } else {
                    ((MainBaseActivity)this.getActivity()).showErrorMessage(this.getString(R.string.dialog_storage_permission_denied));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 14:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    Intent pickIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    this.startActivityForResult(pickIntent, 15);
                } else {
                    ((MainBaseActivity)this.getActivity()).showErrorMessage(this.getString(R.string.dialog_storage_permission_denied));
                }
        }

    }

    /**
     * Reads any pending two-image result before the first-time warning, so returning from
     * PICK_TWO_IMAGES can start the upload at once.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.getActivity() != null && ((MainBaseActivity)this.getActivity()).isToolbarHidden()) {
            ((MainBaseActivity) this.getActivity()).showToolbarWithLayout();
        }
        this.restorePendingImages();
        if (!this.descriptionShown) {
            this.showReportWarning();
        }
    }

    /**
     * Saves ReportData and the warning flag under the keys restoreState reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("mReportPelbeRexItemData", this.reportData);
        outState.putBoolean("mDescriptionDialogWasShown", this.descriptionShown);
        super.onSaveInstanceState(outState);
    }

    /**
     * Form values plus upload bookkeeping, Serializable so it fits in the saved-state Bundle.
     * Every field starts as an empty string, so TextUtils.isEmpty checks treat a fresh form as
     * unset; copyFormFromViews can still set typeId or countryInnerName to null.
     */
    public static class ReportData implements Serializable {
        public String title = "";
        public String barcode = "";
        public String typeId = "";
        public String countryInnerName = "";
        public String frontImagePath = "";
        public String backImagePath = "";
        public String notes = "";
        public String edition = "";
        public String firstImagePath = "";
        public String secondImagePath = "";
        public String format = "";
        public String runtime = "";
        /** Names the images are uploaded under (UploadMissingTitleTask sets them). */
        public String frontImageName = "";
        public String backImageName = "";
        public String firstImageName = "";
        public String secondImageName = "";
    }

    /**
     * Done menu handler: runs validation and returns true to mark the click as handled.
     */
    private class DoneListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            MissingTitleFragment.this.validateAndSubmit();
            return true;
        }
    }
}
