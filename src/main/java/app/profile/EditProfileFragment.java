/*
 * Lets a signed-in user change display name, password and avatar, or turns an account whose stored
 * username starts with "tmp-" into a real one with username, password, name and email. onCreate
 * takes the name and avatar URL from the arguments or fetches them in the background, and
 * bindViews shows the form that fits the account. An avatar comes from the camera or the gallery:
 * permission requests go through onRequestPermissionsResult, and onActivityResult stores the
 * picked file in avatarFilePath and avatarUri, which survive recreation through the saved state.
 * The submit action calls submitForm, which validates the fields and then calls saveUserDetails;
 * on a background thread it uploads the avatar and then sends the change-details command.
 */
package app.profile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import dk.alvelor.mymovies4forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.common.views.FloatingHintEditText;

import app.api.ApiCall;
import app.api.ApiEndpoint;
import api.response.GenericApiResponseParser;
import app.database.DataFolders;
import app.image.CoverImages;
import app.params.CommandResponseParser;
import app.result.Result;
import app.ui.NavigationHelper;
import app.ui.ScreenFragment;
import app.ui.ThemeUtils;
import app.util.MediaUtils;
import settings.AppSettings;
import settings.SettingKey;
import ui.dialogs.ErrorDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.UUID;

public class EditProfileFragment extends ScreenFragment {

    /**
     * Registration inputs, read only by the temporary-account branch of submitForm; they are bound
     * in bindViews even when that form stays hidden.
     */
    private FloatingHintEditText registerUsernameField;
    private FloatingHintEditText registerPasswordField;
    private FloatingHintEditText registerConfirmPasswordField;
    private FloatingHintEditText registerFullNameField;
    private FloatingHintEditText registerEmailField;
    private FloatingHintEditText registerConfirmEmailField;
    /**
     * Avatar preview; after a profile save its bitmap is also handed to the activity's drawer, so
     * it must hold the image that was uploaded.
     */
    private ImageView avatarImageView           = null;
    private FloatingHintEditText fullNameField = null;
    private FloatingHintEditText passwordField = null;
    private FloatingHintEditText newPasswordField = null;
    private FloatingHintEditText confirmPasswordField = null;
    /**
     * Remote avatar address, from the arguments or from the server reply in loadUserProfile;
     * loadDefaultAvatar downloads it only while no local file is picked.
     */
    private String avatarUrl                    = "";
    private String fullName                     = "";
    /**
     * Edge length in pixels for downloaded avatars, taken from a dimension resource in onCreate
     * before any download reads it.
     */
    private int avatarSize                      = 0;
    /**
     * Local file of the chosen avatar; empty means none. A non-empty value makes saveUserDetails
     * upload it and stops onResume from loading the remote avatar; launchCamera sets it before the
     * capture even starts.
     */
    private String avatarFilePath               = "";
    /**
     * File Uri of the picked avatar; from Android P on, uploadAvatar reads the image through this
     * Uri rather than through avatarFilePath.
     */
    private Uri avatarUri = null;

    /**
     * Shrinks the image at path in place: decodes a sampled bitmap near the reference size, fits
     * it with scaleBitmap and overwrites the same file as JPEG at quality 85. Exceptions are
     * swallowed, so the caller uploads whatever file is there.
     */
    private void scaleAndSaveAvatar(String path) {
        try {
            Result result = MediaUtils.instance.decodeSampledBitmap(path, MyMoviesApp.referenceWidth, MyMoviesApp.referenceHeight);
            Bitmap originalBitmap = (Bitmap) result.getValue();
            Bitmap scaledBitmap = scaleBitmap(originalBitmap);
            if (originalBitmap != null) {
                originalBitmap.recycle();
            }
            if (scaledBitmap != null) {
                // Writing to the source path replaces the original, so the later upload sends the
                // scaled copy.
                FileOutputStream fileOutputStream = new FileOutputStream(path);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
                scaledBitmap.recycle();
                fileOutputStream.close();
            }
        } catch (Exception ex) {
            // error
        }
    }

    /**
     * Fits the bitmap inside referenceWidth by referenceHeight, keeping its aspect ratio and never
     * enlarging it. The input is recycled, so callers must not draw it afterwards; null in gives
     * null out.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (width > MyMoviesApp.referenceWidth) {
                // Width step: with an 800 by 600 box, 1600x900 becomes floor(900*800/1600)=450
                // high and 800 wide; 450 is not over 600, so the height step is skipped. Flooring
                // keeps the result inside the box.
                height = (int) Math.floor((double) height * (float) (MyMoviesApp.referenceWidth) / (float) width);
                width = MyMoviesApp.referenceWidth;
            }
            // Height step, for tall images the width step left too high: 600x1200 in an 800 by 600
            // box keeps its width at first, then becomes floor(600*600/1200)=300 wide and 600
            // high.
            if (height > MyMoviesApp.referenceHeight) {
                width = (int) Math.floor((double) width * ((float) (MyMoviesApp.referenceHeight) / height));
                height = MyMoviesApp.referenceHeight;
            }
            Bitmap scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaledBitmap);
            Paint paint = new Paint();
            // Filtering smooths the downscale when the source is drawn into the smaller
            // destination rectangle below.
            paint.setFilterBitmap(true);
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), paint);
            bitmap.recycle();
            return scaledBitmap;
        }
        return null;
    }

    /**
     * An empty path returns early and keeps the current preview; otherwise the path is recorded
     * and decoded at the on-screen avatar size rather than at full resolution.
     */
    private void showAvatar(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        avatarFilePath = path;
        int width       = (int) getResources().getDimension(R.dimen.profile_avatar_size);
        int height = (int) getResources().getDimension(R.dimen.profile_avatar_size);
        Result result = MediaUtils.instance.decodeSampledBitmap(avatarFilePath, width, height);
        Bitmap bitmap = (Bitmap) result.getValue();
        avatarImageView.setImageBitmap(bitmap);
    }

    //##############################################################################################
    // region - Errors and dialogs


    private void showErrorDialog(int messageId) {
        // Error dialog whose only OK button cancels it; the message comes from a string resource
        // id.
        showDialog(getString(messageId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
    }

    private void showDialog(String message, DialogInterface.OnClickListener onClickListener) {
        // The builder needs a live activity, so nothing is shown once the fragment is detached or
        // its activity is finishing. The dialog is not cancelable, so closing it always runs the
        // given listener.
        if (getActivity() == null || getActivity().isFinishing()) { return; }
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), onClickListener)
                .create()
                .show();
    }


    private void showPasswordVerificationError() {
        ErrorDialog passwordErrorDialog = new ErrorDialog(getActivity(), getString(R.string.password_can_not_be_verified));
    }

    //##############################################################################################
    // region - Form
    //##############################################################################################


    private void submitForm() {

        // Callbacks and dialogs below cast the activity to MainBaseActivity, so submitting without
        // one does nothing.
        if (getActivity() == null) {
            return;
        }

        // The same "tmp-" prefix test picks the title in getTitleResId and the visible form in
        // bindViews, so the title, the form shown and the submit path always agree.
        if ( AppSettings.INSTANCE.getUsername().startsWith("tmp-") ) {       // is temporary account

            // All six registration fields must be non-empty; otherwise the user is only told to
            // fill all fields, at the else branch below.
            if ( registerUsernameField.getText().length() > 0 &&
                    registerPasswordField.getText().length() > 0 &&
                    registerConfirmPasswordField.getText().length() > 0 &&
                    registerFullNameField.getText().length() > 0 &&
                    registerEmailField.getText().length() > 0 &&
                    registerConfirmEmailField.getText().length() > 0) {

                // Passwords are compared before emails, so only the first mismatch is reported.
                if ( ! registerPasswordField.getText().toString().equals(registerConfirmPasswordField.getText().toString()) ) {
                    showErrorDialog(R.string.wrong_confirm_password);
                    return;
                } else if ( ! registerEmailField.getText().toString().equals(registerConfirmEmailField.getText().toString()) ) {
                    showErrorDialog(R.string.wrong_confirm_email);
                    return;
                }

                ApiCall registerCall = new ApiCall(ApiEndpoint.SetAccountDetails);
                registerCall.addParam("newusername", registerUsernameField.getText().toString());
                registerCall.addParam("newpassword", registerPasswordField.getText().toString());
                registerCall.addParam("newname", registerFullNameField.getText().toString());
                registerCall.addParam("newemail", registerEmailField.getText().toString());
                // The locale is sent as the app's locale string resource, with a fixed fallback
                // when no activity is attached.
                registerCall.addParam("locale", getActivity() != null ? getString(R.string.locale) : "1033");
                ((MainBaseActivity)getActivity()).showWaitDialog();
                // Runs after the asynchronous registration call. The wait dialog opened just
                // before stays up on success until showAccountCreatedDialog or saveUserDetails
                // takes it down.
                registerCall.executeAsync(new ApiCall.Callback() {
                    @Override
                    public void onFinished(ApiCall apiCall) {
                        if (apiCall.isSuccess()) {
                            // from now on the requests go under the new login
                            AppSettings.INSTANCE.saveCredentials(registerUsernameField.getText().toString(), registerPasswordField.getText().toString());
                            // With a picked avatar, saveUserDetails runs with isNewAccount true,
                            // so after the upload it still shows the account-created dialog, even
                            // when the upload fails.
                            if (!TextUtils.isEmpty(avatarFilePath)) {
                                // try to change avatar
                                saveUserDetails(registerFullNameField.getText().toString(), newPasswordField.getText().toString(), true);
                            } else {
                                showAccountCreatedDialog();
                            }
                        } else {
                            // On failure the wait dialog is dismissed and the server's error text
                            // is shown; the form stays filled in for another try.
                            if (getActivity() == null || getActivity().isFinishing()) { return; }
                            ((MainBaseActivity)getActivity()).dismissProgressDialog();
                            ErrorDialog errorDialog = new ErrorDialog(getActivity(), apiCall.getError());
                        }
                    }
                });
            } else {
                showErrorDialog(R.string.fill_all_fields);
            }
            return;

        } else {

            // For a normal account, blank password fields pass validation, so only the name and
            // the avatar change.
            if (!validatePasswords()) {
                showPasswordVerificationError();
                return;
            }

            // The new password is sent as typed; an empty one is never written to the stored
            // preferences in onPostExecute.
            saveUserDetails(fullNameField.getText().toString(), newPasswordField.getText().toString(), false);
        }

    }

    // endregion
    // ###################################

    private void launchCamera() {
        // The capture goes to a new UUID-named JPEG in the camera folder, exposed to the camera
        // app through the app's FileProvider authority. avatarFilePath is set before launch so
        // that onActivityResult case 1 can find the file and onSaveInstanceState keeps it if the
        // fragment is recreated meanwhile.
        File file = new File(app.database.DataFolders.INSTANCE.getCameraFolder() + File.separator, UUID.randomUUID().toString() + ".jpg");
        Uri outputFileUri = FileProvider.getUriForFile(getActivity(), "dk.alvelor.mymovies4forandroidfree.fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        avatarFilePath = file.getPath();
        // Request code 1 routes the result to the camera case of onActivityResult.
        startActivityForResult(intent, 1);
    }

    private void launchGalleryPicker() {
        // Request code 2 routes the pick to the gallery case of onActivityResult.
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickIntent, 2);
    }

    /**
     * Called on the saveUserDetails background thread. It returns true only when a file was found
     * and uploaded under the name uuid, the same value later sent as avatarfile, so the server can
     * link the two.
     */
    private boolean uploadAvatar(String uuid) {
        String filePath = "";
        boolean shouldDelete = false;
        // From P on, a scaled copy is written to internal storage under the uuid name and deleted
        // after the upload, whether or not the upload succeeded. Below P, avatarFilePath is scaled
        // in place and kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (avatarUri != null) {
                filePath = saveGalleryImage(uuid, avatarUri);
                shouldDelete = true;
            }
        } else {
            filePath = avatarFilePath;
            scaleAndSaveAvatar(filePath);
        }
        if (!TextUtils.isEmpty(filePath)) {
            ApiCall uploadAvatar = new ApiCall(ApiEndpoint.UploadFileV2);
            uploadAvatar.addParam("filename", uuid);
            // The upload runs on this thread and its outcome is read right after, so this method
            // blocks until the call finishes.
            uploadAvatar.executeWithFile(new File(filePath));
            if (!uploadAvatar.isSuccess()) {
                if (shouldDelete) {
                    new File(filePath).delete();
                }
                return false;
            }
        } else {
            // An empty path means nothing could be prepared, for example a null avatarUri or a
            // failed saveGalleryImage, and it counts as no upload.
            return false;
        }
        if (shouldDelete) {
            File toDelete = new File(filePath);
            toDelete.delete();
        }
        return true;
    }

    //##############################################################################################
    // region - Avatar image from camera or gallery
    //##############################################################################################

    private void showAvatarSourceDialog() {
        // With a camera, the dialog offers the camera (positive button) or the photo library
        // (negative button); without one, it goes straight to the library check. Request codes 3
        // (camera) and 4 (storage) are finished in onRequestPermissionsResult, which launches the
        // picker once access is granted.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            new AlertDialog.Builder(getActivity())
                .setTitle(R.string.get_avatar_from)
                .setMessage(R.string.get_avatar_from_prompt)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.camera), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {            // Camera
                            // Runtime permission requests exist only from M on, so below M a
                            // missing camera permission leads to no request here.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
                            }
                        } else {
                            launchCamera();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.photo_library), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // From TIRAMISU on, READ_MEDIA_IMAGES is the permission for reading
                        // images; older versions ask for read and write storage together under the
                        // same code 4.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {            // Read storage
                                requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 4);
                            } else {
                                launchGalleryPicker();
                            }
                        } else {
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {            // Read storage
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                                }
                            } else {
                                launchGalleryPicker();
                            }
                        }
                    }
                })
                .create()
                .show();
        } else {
            // Same gallery permission logic as the library button, used when the device reports no
            // camera.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {            // Read storage
                    requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 4);
                } else {
                    launchGalleryPicker();
                }
            } else {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {            // Read storage
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                    }
                } else {
                    launchGalleryPicker();
                }
            }
        }
    }


    // endregion
    // ###################################
    //##############################################################################################


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The keyboard starts hidden. A saved avatar path is restored under the key written by
        // onSaveInstanceState and its file Uri rebuilt; it is not drawn here, but its presence
        // keeps onResume from loading the remote avatar.
        super.onActivityCreated(savedInstanceState);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        if (savedInstanceState != null) {
            avatarFilePath = savedInstanceState.getString("mAvatarFilePath", "");
            if (!TextUtils.isEmpty(avatarFilePath)) {
                avatarUri = Uri.fromFile(new File(avatarFilePath));
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 1: // Camera callback
                // The camera file is copied to a second new file with its orientation corrected; a
                // non-empty return is an error message. Only on success does the corrected copy
                // become the avatar.
                String destFilePath = app.database.DataFolders.INSTANCE.getCameraFolder() + File.separator + UUID.randomUUID() + ".jpg";
                String errorMessage = MediaUtils.instance.fixImageOrientation(avatarFilePath, destFilePath);
                if (!TextUtils.isEmpty(errorMessage)) {
                    ((MainBaseActivity)getActivity()).showErrorMessage(errorMessage);
                } else {
                    avatarFilePath = destFilePath;
                    avatarUri = Uri.fromFile(new File(avatarFilePath));
                    showAvatar(avatarFilePath);
                }
                break;
            case 2: // Gallery callback
                // prepareImageFromDevice turns the picked content into a local file whose path is
                // the result value, so the gallery and camera paths both end with a file path plus
                // its Uri.
                Result galleryResult = MediaUtils.instance.prepareImageFromDevice(getActivity(), data);
                if (galleryResult.isError()) {
                    ((MainBaseActivity) getActivity()).showErrorMessage(galleryResult.getMessage());
                } else {
                    avatarFilePath = (String) galleryResult.getValue();
                    avatarUri = Uri.fromFile(new File(avatarFilePath));
                    showAvatar(avatarFilePath);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the framework to call onPrepareOptionsMenu, which adds the submit action.
        setHasOptionsMenu(true);

        avatarSize = (int) getResources().getDimension(R.dimen.profile_avatar_size);

        // Arguments carry the name and avatar URL when the caller already has them; without
        // arguments, loadUserProfile fills both from the server.
        if (getArguments() != null) {
            avatarUrl = getArguments().getString("AVATAR_IMAGE_URL");
            fullName = getArguments().getString("FULL_NAME");
        } else {
            loadUserProfile();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound right after inflation; fullNameField gets whatever fullName holds now,
        // and loadUserProfile can overwrite it later.
        View rootView = inflater.inflate(R.layout.edit_profile_fragment, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first leaves a single item whose custom action view is the submit button.
        menu.clear();

        MenuItem submitMenuItem = menu.add(Menu.NONE, R.id.menu_item, Menu.NONE, "");
        submitMenuItem.setActionView(createSubmitActionView())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        submitMenuItem.expandActionView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked; an empty array, as when the request is
        // interrupted, counts as denied and shows the matching error.
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                } else {
                    ((MainBaseActivity)getActivity()).showErrorMessage(getString(R.string.dialog_camera_permission_denied));
                }
                break;
            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchGalleryPicker();
                } else {
                    ((MainBaseActivity)getActivity()).showErrorMessage(getString(R.string.dialog_storage_permission_denied));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The remote avatar loads only while no local file is chosen, so returning from the camera
        // or gallery does not overwrite the new preview.
        if (TextUtils.isEmpty(avatarFilePath)) {
            loadDefaultAvatar();
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key must match the one read in onActivityCreated.
        outState.putString("mAvatarFilePath", avatarFilePath);
        super.onSaveInstanceState(outState);
    }

    //##############################################################################################
    // region - Validation
    //##############################################################################################


    private void saveUserDetails(final String displayName, final String newPassword, final boolean isNewAccount) {
        // show wait dialog
        ((MainBaseActivity)getActivity()).showWaitDialog();

        // do the save async
        new AsyncTask<Void, Void, HashMap>() {

            // Collects error text from sendCommand; any content here counts as failure in
            // onPostExecute, whatever map is returned.
            private StringBuffer errors = new StringBuffer();

            // Runs off the main thread: it uploads the avatar if one is picked, then sends the
            // change-details command with a 30000 timeout argument. A new uuid is sent as
            // avatarfile even with no avatar; changeavatar is "false" when nothing was uploaded.
            @Override
            protected HashMap doInBackground(Void... params) {

                // save avatar
                String uuid = UUID.randomUUID().toString();
                boolean avatarUploaded = false;
                if (!TextUtils.isEmpty(avatarFilePath)) {
                    avatarUploaded = uploadAvatar(uuid);
                }

                // save profile
                CommandResponseParser parser = new CommandResponseParser();
                HashMap paramSet = new HashMap();
                paramSet.put("displayname", displayName);
                paramSet.put("newpassword", newPassword);
                paramSet.put("avatarfile", uuid);
                paramSet.put("changeavatar", avatarUploaded ? "true" : "false");
                return parser.sendCommand(CommandResponseParser.Command.CommandChangeUserDetails, paramSet, errors, 30000);
            }

            @Override
            protected void onPostExecute(HashMap hashMap) {
                // Results are applied on the main thread; nothing happens once the fragment is
                // detached.
                super.onPostExecute(hashMap);

                if (getActivity() == null) {
                    return;
                }

                if (errors.length() > 0) {
                    // a new account exists even when its avatar was refused: it is announced after the error
                    ((MainBaseActivity)getActivity()).dismissProgressDialog();
                    new ErrorDialog(getActivity(), errors.toString(), isNewAccount ? dialog -> showAccountCreatedDialog() : null);
                } else if (isNewAccount) {
                    showAccountCreatedDialog();
                } else {
                    // store new password in user preferences
                    String currentPass = AppSettings.INSTANCE.getPassword();
                    // The password is stored only when the new one is non-empty and differs from
                    // the stored one, so blank fields keep the saved login; commit writes it at
                    // once.
                    if (!(TextUtils.isEmpty(newPassword)) && !newPassword.equals(currentPass)) {
                        AppSettings.INSTANCE.getPreferences().edit()
                                .putString(SettingKey.password.name(), newPassword)
                                .commit();
                    }

                    // the side menu's header shows the new avatar as this screen shows it
                    if (!TextUtils.isEmpty(avatarFilePath) && avatarImageView.getDrawable() instanceof BitmapDrawable) {
                        ((MainBaseActivity)getActivity()).getDrawer().setAvatar(((BitmapDrawable) avatarImageView.getDrawable()).getBitmap());
                    }
                    ((MainBaseActivity)getActivity()).hideKeyboardFocused();
                    ((MainBaseActivity)getActivity()).dismissProgressDialog();
                    ((MainBaseActivity)getActivity()).onFragmentShown(EditProfileFragment.this);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // endregion
    // ###################################

    private boolean validatePasswords() {
        // Passes when all three password fields are empty (no change). Otherwise the current
        // password must equal the stored one and the new must equal the confirmation. Example:
        // correct current, new "abc", confirm "" gives false; correct current with new and confirm
        // both empty gives true.
        if (TextUtils.isEmpty(passwordField.getText()) &&
                TextUtils.isEmpty(newPasswordField.getText()) &&
                TextUtils.isEmpty(confirmPasswordField.getText())) {
            return true;
        }
        String currentPass = AppSettings.INSTANCE.getPassword();
        if (!(passwordField.getText().toString()).equals(currentPass)) {
            return false;
        }
        if (!(newPasswordField.getText().toString()).equals(confirmPasswordField.getText().toString())) {
            return false;
        }
        return true;
    }

    /**
     * Tapping OK dismisses the wait dialog opened by submitForm or saveUserDetails and tells the
     * activity this screen is shown.
     */
    private void showAccountCreatedDialog() {
        showDialog(getString(R.string.dialog_messages_congratulate_with_user_creation), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                ((MainBaseActivity)getActivity()).dismissProgressDialog();
                ((MainBaseActivity)getActivity()).onFragmentShown(EditProfileFragment.this);
            }
        });
    }

    //**********************************************************************************************
    // region - Menu
    //**********************************************************************************************

    @Override
    public int getTitleResId() {
        // Temporary accounts see a create-account title; all others see edit profile.
        return AppSettings.INSTANCE.getUsername().startsWith("tmp-") ? R.string.create_account : R.string.edit_profile;
    }

    @Override
    public NavigationHelper.Screen getScreen() {
        return NavigationHelper.Screen.EDIT_PROFILE;
    }

    /**
     * Builds the menu's action view: the whole horizontal layout takes the click, and a trailing
     * spacer keeps the text off the edge.
     */
    private LinearLayout createSubmitActionView() {

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        layout.setLayoutParams(layoutParams);

        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                submitForm();
            }
        });

        TextView submitTextView = new TextView(getActivity());
        submitTextView.setGravity(Gravity.CENTER);
        submitTextView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        submitTextView.setText(R.string.submit);
        // The text color comes from a theme attribute, so it follows the active theme.
        submitTextView.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));

        Space spacer = new Space(getActivity());
        spacer.setLayoutParams(new LinearLayout.LayoutParams(
                (int) getActivity().getResources().getDimension(R.dimen.collection_item_content_margin),
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        layout.addView(submitTextView);
        layout.addView(spacer);

        return layout;
    }

    // endregion
    // ###################################
    //**********************************************************************************************


    //##############################################################################################
    // region - Bind views
    //##############################################################################################

    private void bindViews(View rootView) {

        // Both the edit and the registration fields are always bound; only their visibility
        // depends on the account type, so submitForm can read either set.
        avatarImageView = (ImageView) rootView.findViewById(R.id.avatar);
        fullNameField = (FloatingHintEditText) rootView.findViewById(R.id.full_name);
        passwordField = (FloatingHintEditText) rootView.findViewById(R.id.password);
        newPasswordField = (FloatingHintEditText) rootView.findViewById(R.id.new_password);
        confirmPasswordField = (FloatingHintEditText) rootView.findViewById(R.id.confirm_password);
        fullNameField.setText(fullName);

        // For a temporary account the edit group is hidden and the registration group shown.
        if ( AppSettings.INSTANCE.getUsername().startsWith("tmp-") ) {       // is temporary account
            rootView.findViewById(R.id.edit_profile).setVisibility(View.GONE);
            rootView.findViewById(R.id.temp_user_register).setVisibility(View.VISIBLE);
        }

        rootView.findViewById(R.id.change_avatar_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAvatarSourceDialog();
            }
        });

        registerUsernameField = (FloatingHintEditText) rootView.findViewById(R.id.register_username);
        registerPasswordField = (FloatingHintEditText) rootView.findViewById(R.id.register_password);
        registerConfirmPasswordField = (FloatingHintEditText) rootView.findViewById(R.id.register_confirm_password);
        registerFullNameField = (FloatingHintEditText) rootView.findViewById(R.id.register_full_name);
        registerEmailField = (FloatingHintEditText) rootView.findViewById(R.id.register_email);
        registerConfirmEmailField = (FloatingHintEditText) rootView.findViewById(R.id.register_confirm_email);
    }

    // endregion
    // ###################################
    //##############################################################################################


    //##############################################################################################
    // region - Image data service calls
    //##############################################################################################

    private void loadDefaultAvatar() {

        // Downloads avatarUrl at avatarSize in both dimensions on a worker thread; an empty URL or
        // a failed download gives null and leaves the preview unchanged.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = null;
                if (!TextUtils.isEmpty(avatarUrl)) {
                    bitmap = CoverImages.downloadBitmap(avatarUrl, true, avatarSize, avatarSize);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap action) {
                super.onPostExecute(action);

                // The task can outlive the fragment, so a detached fragment skips the view update.
                if (getActivity() == null) {
                    return;
                }

                if (action != null) {
                    if (avatarImageView != null) {
                        avatarImageView.setImageBitmap(action);
                    }
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadUserProfile() {

        // A preliminary name is set right away, before the views exist: the stored name for
        // "facebook-" usernames, the username for other non-temporary ones, and nothing for "tmp-"
        // ones.
        final String username = AppSettings.INSTANCE.getUsername();
        if (username.startsWith("facebook-")) {
            fullName = AppSettings.INSTANCE.getPreferences().getString("facebook name", "");
        } else if (!username.startsWith("tmp-")) {
            fullName = username;
        }

        new AsyncTask<Void, Void, HashMap>() {

            private StringBuffer errors = new StringBuffer();
            private Bitmap avatarBitmap = null;

            @Override
            protected HashMap doInBackground(Void... params) {

                HashMap result = null;

                // Asks the server for this user's collection data; a non-empty "avatar" entry
                // updates avatarUrl and is downloaded here, off the main thread.
                ApiCall apiCall = new ApiCall(ApiEndpoint.CheckUserCollection);
                apiCall.addParam("user", username);
                apiCall.execute();
                if (apiCall.isSuccess()) {
                    result = (HashMap) ((GenericApiResponseParser)apiCall.getParser()).getResult();
                    if (result != null && result.containsKey("avatar") && !TextUtils.isEmpty((CharSequence)result.get("avatar"))) {
                        avatarUrl = (String)result.get("avatar");
                        avatarBitmap = CoverImages.downloadBitmap(avatarUrl, true, avatarSize, avatarSize);
                    }
                } else {
                    errors.append(apiCall.getError());
                }

                return result;
            }

            @Override
            protected void onPostExecute(HashMap userHashMap) {
                super.onPostExecute(userHashMap);

                if (getActivity() == null) {
                    return;
                }

                // A request error shows a dialog and skips all updates; otherwise the server's
                // "Name" replaces the preliminary name, except for temporary accounts.
                if (errors != null && !TextUtils.isEmpty(errors.toString())) {
                    ErrorDialog passwordErrorDialog = new ErrorDialog(getActivity(), errors.toString());
                } else {
                    // The null check covers the case where the name field is not bound yet when
                    // the task finishes.
                    if (fullNameField != null && !username.startsWith("tmp-")) {
                        // Name
                        if (userHashMap != null && userHashMap.containsKey("Name") && !TextUtils.isEmpty((CharSequence)userHashMap.get("Name"))) {
                            fullNameField.setVisibility(View.VISIBLE);
                            fullName = (String) userHashMap.get("Name");
                            fullNameField.setText(fullName);
                        }
                    }
                    // The bitmap downloaded in the background is applied only on the main thread,
                    // here.
                    if (avatarBitmap != null) {
                        if (avatarImageView != null) {
                            avatarImageView.setImageBitmap(avatarBitmap);
                        }
                    }
                }

            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // endregion
    // #################################################
    //##############################################################################################

    private String saveGalleryImage(String uuid, Uri uri) {
        // Loads the full image from the content resolver, fits it with scaleBitmap and writes it
        // as JPEG at quality 85 to the app's internal files folder under the uuid name. It returns
        // that path, or "" when no bitmap was produced or any exception occurred; uploadAvatar
        // treats "" as no avatar.
        try {
            Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
            Bitmap scaledBitmap = scaleBitmap(originalBitmap);
            if (originalBitmap != null) {
                originalBitmap.recycle();
            }
            if (scaledBitmap != null) {
                File outputFile = new File(getContext().getFilesDir(), uuid);
                outputFile.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(outputFile.getAbsolutePath());
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
                scaledBitmap.recycle();
                fileOutputStream.close();
                return outputFile.getPath();
            }
        } catch (Exception ex) {
            // error
        }
        return "";
    }
}
