/*
 * Lets the user fill two image slots from the camera or the device gallery and hands both file
 * paths back to the hosting activity. A tap on an empty slot's container goes through onClick and
 * showImageSourceDialog to a runtime permission check. If the permission is granted, launchCamera
 * or launchGallery starts an activity; if not, requestPermissions and onRequestPermissionsResult
 * resume the same launch later. onActivityResult turns the returned image into a local file path,
 * and showFirstImage or showSecondImage decodes it into its slot. firstImagePath and
 * secondImagePath are the shared state: they are saved and restored across recreation, cleared by
 * a second tap, and copied into the result bundle when Done calls submit.
 */
package app.pelberex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.database.DataFolders;
import app.image.CoverImages;
import app.result.Result;
import app.ui.NavigationHelper;
import app.ui.ScreenFragment;
import app.ui.ThemeUtils;
import app.util.MediaUtils;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import java.io.File;
import java.util.UUID;

import ui.dialogs.DialogHelper;

/**
 * Behaviour is driven by fragment arguments: TITLE_STRING_RES_ID, FIRST_IMAGE_LABEL_STRING_RES_ID
 * and SECOND_IMAGE_LABEL_STRING_RES_ID give string resources, ALLOW_TAKE_PHOTO_TO_GET_IMAGES
 * (default true) enables the camera choice, and BOTH_IMAGES_ARE_MANDATORY (default false) makes
 * Done require both slots.
 */
public class PickTwoImagesFragment extends ScreenFragment implements View.OnClickListener {

    /**
     * Selects which of the two slots a launch or permission request serves; every switch over it
     * maps the slot to that slot's own request code.
     */
    public enum ImageSlot {
        FIRST,
        SECOND
    }

    /**
     * Permission request codes are kept in a separate range from the activity codes below, so
     * onRequestPermissionsResult can recover both the slot and the source to resume. Gallery
     * requests share codes 3 and 4 whether they asked for media-image access or storage access.
     */
    private static final int REQUEST_CAMERA_PERMISSION_SECOND = 1;
    private static final int REQUEST_CAMERA_PERMISSION_FIRST = 2;
    private static final int REQUEST_GALLERY_PERMISSION_SECOND = 3;
    private static final int REQUEST_GALLERY_PERMISSION_FIRST = 4;

    /**
     * Activity request codes read back in onActivityResult. Camera and gallery need different
     * codes because a camera result relies on a path recorded before launch, while a gallery
     * result carries its image in the returned Intent.
     */
    private static final int TAKE_PHOTO_FIRST = 10;
    private static final int TAKE_PHOTO_SECOND = 11;
    private static final int BROWSE_GALLERY_FIRST = 12;
    private static final int BROWSE_GALLERY_SECOND = 13;

    /**
     * Bound in bindViews from onCreateView; null until then.
     */
    private RelativeLayout firstImageContainer = null;
    private RelativeLayout secondImageContainer = null;
    private ImageView firstImageView = null;
    private ImageView secondImageView = null;
    private TextView firstImageLabel = null;
    private TextView secondImageLabel = null;
    /**
     * The remove buttons' visibility doubles as the filled flag: onClick treats GONE as an empty
     * slot. The buttons get no listener of their own; a tap on the container clears a filled slot.
     */
    private LinearLayout firstRemoveButton = null;
    private LinearLayout secondRemoveButton = null;

    /**
     * Absolute paths of the slot images, where empty means no image. restoreState can set these to
     * null when a saved key is absent, and each emptiness check uses TextUtils.isEmpty, which
     * treats null as empty.
     */
    private String firstImagePath = "";
    private String secondImagePath = "";

    /**
     * Returned by getResultBundle. It starts as an empty bundle so callers get a non-null one
     * before Done succeeds, and submit replaces it with a new bundle each time.
     */
    private Bundle extras = new Bundle();

    /**
     * With a camera present, asks the user to choose the camera (positive button) or the gallery
     * (negative button), and checks the matching permission when the button is clicked. Without a
     * camera it goes straight to the gallery permission check. A held permission launches at once;
     * otherwise the request code for this slot lets onRequestPermissionsResult finish the launch.
     */
    private void showImageSourceDialog(final ImageSlot slot) {
        boolean hasCamera =
                getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

        if (hasCamera) {
            DialogInterface.OnClickListener cameraClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Runtime permission requests exist only from API 23 (M).
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            int requestCode = 0;
                            switch (slot) {
                                case SECOND:
                                    requestCode = REQUEST_CAMERA_PERMISSION_SECOND;
                                    break;
                                case FIRST:
                                    requestCode = REQUEST_CAMERA_PERMISSION_FIRST;
                                    break;
                            }

                            // Camera permission is asked alone; the matching result code routes
                            // back to launchCamera for this slot.
                            requestPermissions(new String[]{Manifest.permission.CAMERA},
                                    requestCode);
                        }
                    } else {
                        launchCamera(slot);
                    }
                }
            };

            DialogInterface.OnClickListener galleryClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // From API 33 (TIRAMISU) image access uses READ_MEDIA_IMAGES; lower levels use
                    // the external-storage permissions.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                            int requestCode = 0;
                            switch (slot) {
                                case SECOND:
                                    requestCode = REQUEST_GALLERY_PERMISSION_SECOND;
                                    break;
                                case FIRST:
                                    requestCode = REQUEST_GALLERY_PERMISSION_FIRST;
                                    break;
                            }

                            requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                                    requestCode);
                        } else {
                            launchGallery(slot);
                        }
                    } else {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                int requestCode = 0;
                                switch (slot) {
                                    case SECOND:
                                        requestCode = REQUEST_GALLERY_PERMISSION_SECOND;
                                        break;
                                    case FIRST:
                                        requestCode = REQUEST_GALLERY_PERMISSION_FIRST;
                                        break;
                                }

                                // Read and write are asked together, but
                                // onRequestPermissionsResult checks only grantResults[0], the read
                                // permission, before it launches the gallery.
                                requestPermissions(new String[]{
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        requestCode);
                            }
                        } else {
                            launchGallery(slot);
                        }
                    }
                }
            };

            // setCancelable(true) lets the user dismiss the dialog without choosing, which leaves
            // the slot untouched.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.get_cover_from)
                    .setMessage(R.string.get_cover_from_prompt)
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.camera), cameraClickListener)
                    .setNegativeButton(getString(R.string.photo_library), galleryClickListener);

            Dialog mQuestionDialog = builder.create();
            mQuestionDialog.show();
        } else {
            // No camera feature: the gallery flow below matches the gallery button's listener,
            // without the dialog.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    int requestCode = 0;
                    switch (slot) {
                        case SECOND:
                            requestCode = REQUEST_GALLERY_PERMISSION_SECOND;
                            break;
                        case FIRST:
                            requestCode = REQUEST_GALLERY_PERMISSION_FIRST;
                            break;
                    }

                    requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                            requestCode);
                } else {
                    launchGallery(slot);
                }
            } else {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        int requestCode = 0;
                        switch (slot) {
                            case SECOND:
                                requestCode = REQUEST_GALLERY_PERMISSION_SECOND;
                                break;
                            case FIRST:
                                requestCode = REQUEST_GALLERY_PERMISSION_FIRST;
                                break;
                        }

                        requestPermissions(new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                                requestCode);
                    }
                } else {
                    launchGallery(slot);
                }
            }
        }
    }

    /**
     * Validates the slots and publishes them. If BOTH_IMAGES_ARE_MANDATORY is true and either path
     * is empty, a message is shown and extras keeps its previous contents. If the flag is false,
     * empty paths are passed on as they are.
     */
    private void submit() {
        boolean atLeastFirstRequired =
                getArguments().getBoolean("BOTH_IMAGES_ARE_MANDATORY", false);

        if (atLeastFirstRequired &&
                (TextUtils.isEmpty(firstImagePath) || TextUtils.isEmpty(secondImagePath))) {
            DialogHelper.showMessageDialog(getActivity(), R.string.missing_title_require_scans,
                    R.string.ok);
            return;
        }

        // Each successful submit builds a fresh bundle and then notifies the activity through
        // onFragmentShown; getResultBundle returns this bundle.
        extras = new Bundle();
        extras.putString("FIRST_IMAGE_PATH", firstImagePath);
        extras.putString("SECOND_IMAGE_PATH", secondImagePath);

        ((MainBaseActivity) getActivity()).onFragmentShown(this);
    }

    /**
     * Must run before restoreState and before any click, because the other methods use these view
     * fields directly. Label texts come from argument string resource ids, and getInt yields 0
     * when a key is missing.
     */
    private void bindViews(View view) {
        firstImageContainer = (RelativeLayout)
                view.findViewById(R.id.first_image_container);

        firstImageView = (ImageView)
                view.findViewById(R.id.first_image);

        firstImageLabel = (TextView)
                view.findViewById(R.id.first_image_label);

        firstImageLabel.setText(getArguments().getInt(
                "FIRST_IMAGE_LABEL_STRING_RES_ID"));

        firstRemoveButton = (LinearLayout)
                view.findViewById(R.id.first_image_remove);

        secondImageContainer = (RelativeLayout)
                view.findViewById(R.id.second_image_container);

        secondImageView = (ImageView)
                view.findViewById(R.id.second_image);

        secondImageLabel = (TextView)
                view.findViewById(R.id.second_image_label);

        secondImageLabel.setText(getArguments().getInt(
                "SECOND_IMAGE_LABEL_STRING_RES_ID"));

        secondRemoveButton = (LinearLayout)
                view.findViewById(R.id.second_image_remove);

        // Only the containers receive clicks; onClick tells them apart by identity.
        firstImageContainer.setOnClickListener(this);
        secondImageContainer.setOnClickListener(this);
    }

    /**
     * Returns the first slot to empty: the path is reset, the shown bitmap is passed to
     * CoverImages.recycleImage, the label shows again and the remove button hides, so the next tap
     * opens the picker.
     */
    private void clearFirstImage() {
        firstImagePath = "";

        CoverImages.INSTANCE.recycleImage(firstImageView);

        firstImageLabel.setVisibility(View.VISIBLE);
        firstRemoveButton.setVisibility(View.GONE);
    }

    /**
     * Same steps as clearFirstImage, for the second slot.
     */
    private void clearSecondImage() {
        secondImagePath = "";

        CoverImages.INSTANCE.recycleImage(secondImageView);

        secondImageLabel.setVisibility(View.VISIBLE);
        secondRemoveButton.setVisibility(View.GONE);
    }

    /**
     * Reads the keys written by onSaveInstanceState. On a first creation the bundle is null and
     * the slots stay at their empty defaults. Only non-empty paths are decoded and drawn again.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        firstImagePath = savedInstanceState.getString("mFirstImagePath");
        secondImagePath = savedInstanceState.getString("mSecondImagePath");

        if (!TextUtils.isEmpty(firstImagePath)) {
            showFirstImage(firstImagePath);
        }

        if (!TextUtils.isEmpty(secondImagePath)) {
            showSecondImage(secondImagePath);
        }
    }

    /**
     * Records the path, hands the old bitmap to CoverImages.recycleImage, then decodes a bitmap
     * sampled to the cover dimensions. After a decode error the message is shown, but the label is
     * still hidden and the remove button shown, so the slot counts as filled and keeps its path.
     */
    private void showFirstImage(String imagePath) {
        firstImagePath = imagePath;

        // getDimension returns pixels as a float; the cast truncates, so for example 120.6 px
        // becomes 120.
        int coverWidth = (int) getResources().getDimension(R.dimen.create_title_cover_width);
        int coverHeight = (int) getResources().getDimension(R.dimen.create_title_cover_height);

        CoverImages.INSTANCE.recycleImage(firstImageView);

        Result r = MediaUtils.instance.decodeSampledBitmap(firstImagePath, coverWidth, coverHeight);
        if (r.isError()) {
            ((MainBaseActivity) getActivity()).showErrorMessage(r.getMessage());
        } else {
            firstImageView.setImageBitmap((Bitmap) r.getValue());
        }
        firstImageLabel.setVisibility(View.GONE);
        firstRemoveButton.setVisibility(View.VISIBLE);
    }

    /**
     * Same flow as showFirstImage, for the second slot and its views.
     */
    private void showSecondImage(String imagePath) {
        secondImagePath = imagePath;

        int coverWidth = (int) getResources().getDimension(R.dimen.create_title_cover_width);
        int coverHeight = (int) getResources().getDimension(R.dimen.create_title_cover_height);

        CoverImages.INSTANCE.recycleImage(secondImageView);

        Result r = MediaUtils.instance.decodeSampledBitmap(secondImagePath, coverWidth, coverHeight);
        if (r.isError()) {
            ((MainBaseActivity) getActivity()).showErrorMessage(r.getMessage());
        } else {
            secondImageView.setImageBitmap((Bitmap) r.getValue());
        }
        secondImageLabel.setVisibility(View.GONE);
        secondRemoveButton.setVisibility(View.VISIBLE);
    }

    /**
     * Creates a unique JPEG path in the camera folder and shares it as a FileProvider content URI
     * through EXTRA_OUTPUT so the camera app writes the photo there. The path is stored in the
     * slot before launch because the capture result does not carry it. Until onActivityResult
     * converts or clears it, the slot path points at this pending file.
     */
    private void launchCamera(ImageSlot slot) {
        File file = new File(DataFolders.INSTANCE.getCameraFolder() + File.separator, UUID.randomUUID().toString() + ".jpg");
        // The authority string has to match the FileProvider declared for the app, or
        // getUriForFile throws.
        Uri cameraImageUri = FileProvider.getUriForFile(getActivity(),
                "dk.alvelor.mymovies4forandroidfree.fileprovider", file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        switch (slot) {
            case FIRST:
                firstImagePath = file.getPath();
                startActivityForResult(intent, TAKE_PHOTO_FIRST);
                break;
            case SECOND:
                secondImagePath = file.getPath();
                startActivityForResult(intent, TAKE_PHOTO_SECOND);
                break;
        }
    }

    /**
     * ACTION_PICK on the external image collection; the chosen image comes back in the result
     * Intent, which prepareImageFromDevice reads.
     */
    private void launchGallery(ImageSlot slot) {
        Intent pickgalleryImage = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        switch (slot) {
            case FIRST:
                startActivityForResult(pickgalleryImage, BROWSE_GALLERY_FIRST);
                break;
            case SECOND:
                startActivityForResult(pickgalleryImage, BROWSE_GALLERY_SECOND);
                break;
        }
    }

    @Override
    public int getTitleResId() {
        // The screen title comes from the fragment arguments rather than a fixed resource.
        return getArguments().getInt("TITLE_STRING_RES_ID");
    }

    @Override
    public NavigationHelper.Screen getScreen() {
        return NavigationHelper.Screen.PICK_TWO_IMAGES;
    }

    @Override
    public Bundle getResultBundle() {
        return extras;
    }

    /**
     * Cancelled or failed results return early. A cancelled capture empties its slot again;
     * other results leave the current slot state as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A camera result that is not OK clears its slot because launchCamera already wrote the
        // pending file path into it. A gallery result that is not OK changes nothing.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == TAKE_PHOTO_FIRST) {
                clearFirstImage();
            } else if (requestCode == TAKE_PHOTO_SECOND) {
                clearSecondImage();
            }
            return;
        }

        String destinationPath = "";
        String err;
        Result r;

        switch (requestCode) {
            case TAKE_PHOTO_FIRST:
                // fixImageOrientation writes the capture to a second new file; an empty or null
                // error string means success. Only then does the slot switch to the corrected
                // file. On error the slot keeps the raw capture path.
                destinationPath = DataFolders.INSTANCE.getCameraFolder() +
                        File.separator + UUID.randomUUID() + ".jpg";
                err = MediaUtils.instance.fixImageOrientation(firstImagePath, destinationPath);

                if (TextUtils.isEmpty(err)) {
                    firstImagePath = destinationPath;
                    showFirstImage(firstImagePath);
                } else {
                    ((MainBaseActivity) getActivity()).showErrorMessage(err);
                }
                break;
            case TAKE_PHOTO_SECOND:
                destinationPath = DataFolders.INSTANCE.getCameraFolder() +
                        File.separator + UUID.randomUUID() + ".jpg";
                err = MediaUtils.instance.fixImageOrientation(secondImagePath, destinationPath);

                if (TextUtils.isEmpty(err)) {
                    secondImagePath = destinationPath;
                    showSecondImage(secondImagePath);
                } else {
                    ((MainBaseActivity) getActivity()).showErrorMessage(err);
                }
                break;
            case BROWSE_GALLERY_FIRST:
                // prepareImageFromDevice turns the returned Intent into a local file path,
                // delivered as the Result value.
                r = MediaUtils.instance.prepareImageFromDevice(getActivity(), data);
                if (r.isError()) {
                    ((MainBaseActivity) getActivity()).showErrorMessage(r.getMessage());
                } else {
                    firstImagePath = (String) r.getValue();
                    showFirstImage(firstImagePath);
                }
                break;
            case BROWSE_GALLERY_SECOND:
                r = MediaUtils.instance.prepareImageFromDevice(getActivity(), data);
                if (r.isError()) {
                    ((MainBaseActivity) getActivity()).showErrorMessage(r.getMessage());
                } else {
                    secondImagePath = (String) r.getValue();
                    showSecondImage(secondImagePath);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Remove-button visibility decides the action: GONE means the slot is empty, so the tap
        // starts picking; otherwise the tap clears the slot. When ALLOW_TAKE_PHOTO_TO_GET_IMAGES
        // is false, the source dialog is skipped and the gallery permission flow runs directly.
        if (v == firstImageContainer) {
            if (firstRemoveButton.getVisibility() == View.GONE) {
                boolean allowCameraMode =
                        getArguments().getBoolean(
                                "ALLOW_TAKE_PHOTO_TO_GET_IMAGES", true);

                if (allowCameraMode) {
                    showImageSourceDialog(ImageSlot.FIRST);
                } else {
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{
                                            Manifest.permission.READ_MEDIA_IMAGES
                                    },
                                    REQUEST_GALLERY_PERMISSION_FIRST);
                        } else {
                            launchGallery(ImageSlot.FIRST);
                        }
                    } else {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        REQUEST_GALLERY_PERMISSION_FIRST);
                            }
                        } else {
                            launchGallery(ImageSlot.FIRST);
                        }
                    }
                }
            } else {
                clearFirstImage();
            }
        } else if (v == secondImageContainer) {
            if (secondRemoveButton.getVisibility() == View.GONE) {
                boolean allowCameraMode =
                        getArguments().getBoolean(
                                "ALLOW_TAKE_PHOTO_TO_GET_IMAGES", true);

                if (allowCameraMode) {
                    showImageSourceDialog(ImageSlot.SECOND);
                } else {
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{
                                            Manifest.permission.READ_MEDIA_IMAGES
                                    },
                                    REQUEST_GALLERY_PERMISSION_SECOND);
                        } else {
                            launchGallery(ImageSlot.SECOND);
                        }
                    } else {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        REQUEST_GALLERY_PERMISSION_SECOND);
                            }
                        } else {
                            launchGallery(ImageSlot.SECOND);
                        }
                    }
                }
            } else {
                clearSecondImage();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu is not called and the Done item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.pick_two_images_fragment, container, false);

        bindViews(view);
        // restoreState draws into the bound views, so it must follow bindViews.
        restoreState(savedInstanceState);

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The fragment can be detached when the menu is prepared; getString needs the activity.
        if (getActivity() == null) {
            return;
        }

        // Clearing first leaves Done as the only item, whatever the activity or earlier calls
        // added.
        menu.clear();

        menu.add(0, R.id.action_bar_btn_done, 0, getActivity().getString(R.string.done))
                .setIcon(ThemeUtils.getThemeDrawable(getActivity(),
                        R.attr.ic_done_drawable))
                .setOnMenuItemClickListener(new DoneClickListener())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.findItem(R.id.action_bar_btn_done).setVisible(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Maps each request code back to its slot and source. Only the first grant result is
        // checked, so for the storage pair only read access decides. An empty results array, as
        // from an interrupted request, counts as denied. Codes this fragment did not issue go to
        // super.
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION_SECOND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera(ImageSlot.SECOND);
                } else {
                    ((MainBaseActivity) getActivity()).showErrorMessage(getString(
                            R.string.dialog_camera_permission_denied));
                }
                break;
            case REQUEST_CAMERA_PERMISSION_FIRST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera(ImageSlot.FIRST);
                } else {
                    ((MainBaseActivity) getActivity()).showErrorMessage(getString(
                            R.string.dialog_camera_permission_denied));
                }
                break;
            case REQUEST_GALLERY_PERMISSION_FIRST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchGallery(ImageSlot.FIRST);
                } else {
                    ((MainBaseActivity) getActivity()).showErrorMessage(getString(
                            R.string.dialog_storage_permission_denied));
                }
                break;
            case REQUEST_GALLERY_PERMISSION_SECOND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchGallery(ImageSlot.SECOND);
                } else {
                    ((MainBaseActivity) getActivity()).showErrorMessage(getString(
                            R.string.dialog_storage_permission_denied));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the paths, including a pending camera path set by launchCamera, under the keys
        // restoreState reads.
        outState.putString("mFirstImagePath", firstImagePath);
        outState.putString("mSecondImagePath", secondImagePath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns true to mark the click as handled, whether or not submit accepted the slots.
     */
    private class DoneClickListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            submit();
            return true;
        }
    }

}
