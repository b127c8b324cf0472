/*
 * Shows and edits a user's location, occupation, password and avatar, and sends the changes to the
 * server. On a fresh start it fetches the User through getProxy() and fills the views. After
 * recreation it rebuilds fields, flags and photo URIs from the saved Bundle instead. TextWatchers
 * and the camera or gallery result set the change flags. save() then chains the password, profile
 * and photo updates one after another, and a step whose flag is off resolves at once with success.
 * doBack reads the same flags through shouldDisplayConfirm to decide whether to offer saving
 * before leaving.
 */
package com.elrelix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.revenuecat.purchases.Purchases;
import com.elrelix.R;
import com.elrelix.api.Broadcast;
import com.elrelix.api.async.Deferred;
import com.elrelix.api.async.DeferredBoth;
import com.elrelix.api.async.DeferredCallable;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.model.User;
import com.elrelix.api.ws.APIException;
import com.elrelix.generic.SCMBDialogFragment;
import com.elrelix.utils.CircleBorderTransform;
import com.elrelix.utils.ImageUtil;
import com.elrelix.utils.UI;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AccountFragment extends SCMBDialogFragment implements TextWatcher {
    /**
     * One request code serves both the camera and the gallery; onActivityResult tells them apart
     * only by whether the result Intent is null.
     */
    public static final int CODE_PICK_PHOTO = 6565;
    /**
     * The bound views stay null until onViewCreated runs ButterKnife.bind, and
     * AccountFragment_ViewBinding.unbind sets them back to null.
     */
    @BindView(R.id.location)
    EditText mLocation;
    @BindView(R.id.occupation)
    EditText mOccupation;
    @BindView(R.id.newPass)
    EditText mNewPass;
    @BindView(R.id.vc_avatar)
    ImageView mAvatar;
    @BindView(R.id.bluredAvatar)
    ImageView mBlured;
    @BindView(R.id.pseudo)
    TextView mPseudo;
    @BindView(R.id.choosePicture)
    ImageButton choosePicture;
    /** Whether any field was updated. */
    private boolean mFieldChanged = false;
    /** Whether any field was saved. */
    private boolean mFieldSaved = false;
    /** Whether the picture was updated. */
    private boolean mPhotoHasChanged = false;
    /** Whether the password was updated. */
    private boolean mPasswordHasChanged = false;
    /**
     * Filled by refresh or by the restored Bundle. updateUser edits this same object in place and
     * then replaces it with the server's reply.
     */
    private User mUser;
    /**
     * When set, a local image chosen by the user, which loadImages prefers over the remote avatar
     * and uploadPhoto sends.
     */
    private Uri mPhotoUri;
    /** The file the camera writes to; it becomes mPhotoUri only once the camera answers. */
    private Uri mCameraUri;

    /**
     * Negative button of confirmExist: finishes the host activity without saving any pending edit.
     */
    private void finishActivity(DialogInterface dialog, int which) {
        getActivity().finish();
    }

    /**
     * Positive button of confirmExist: saves but does not finish the activity, so the user stays
     * on the screen.
     */
    private void saveChanges(DialogInterface dialog, int which) {
        save();
    }

    /**
     * Builds a file URI under root/DCIM/scmb/camera.jpg, or root/Pictures/scmb/camera.jpg when no
     * DCIM folder exists; for example, root /x without DCIM gives /x/Pictures/scmb/camera.jpg.
     */
    public static Uri cameraImageUri() {

        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        File dir = new File(root, "DCIM");
        if (!dir.exists()) {
            dir = new File(root, "Pictures");
        }
        File saveFolder = new File(dir, "scmb");
        saveFolder.mkdirs();
        File f = new File(saveFolder, "camera.jpg");
        return Uri.fromFile(f);
    }

    /**
     * Uses mLocation's window token, so the bound views must exist when onResume posts this call.
     */
    private void hideKeyboard() {
        UI.hideKeyboard(getActivity(), mLocation.getWindowToken());
    }

    private void onPickerChoice(DialogInterface dialog, int which) {
        if (which == 0) {
            dispatchTakePictureIntent();
        } else {
            startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), CODE_PICK_PHOTO);
        }
    }

    /**
     * Returns early when there is nothing to show. Otherwise one image source feeds two requests:
     * a blurred background and a circular avatar.
     */
    private void loadImages() {
        if (mPhotoUri == null && mUser == null) {
            return;
        }

        RequestCreator creator;
        if (mPhotoUri != null) {
            creator = Picasso.with(getActivity()).load(mPhotoUri);
        } else {
            creator = Picasso.with(getActivity()).load(getProxy().getAvatarUrl(mUser.getId(), "large"));
        }
        Target blurTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                mBlured.setImageBitmap(UI.blur(bitmap));
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Picasso keeps Targets only weakly, so the tag holds the anonymous Target alive until its
        // bitmap arrives; without it the blur could silently never appear.
        mBlured.setTag(blurTarget);
        creator.into(blurTarget);

        // A second request is built so that the circle transform and skipMemoryCache apply only to
        // the avatar view, not to the blurred copy.
        if (mPhotoUri != null) {
            creator = Picasso.with(getActivity()).load(mPhotoUri);
        } else {
            creator = Picasso.with(getActivity()).load(getProxy().getAvatarUrl(mUser.getId(), "large"));
        }
        creator.transform(new CircleBorderTransform());
        creator.skipMemoryCache();
        creator.into(mAvatar);
    }

    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    /**
     * Watchers are attached only after setText, so filling the fields does not count as a user
     * edit; the flags then record that nothing is pending.
     */
    private void populateInfo() {
        mLocation.setText(mUser.getLocation());
        mOccupation.setText(mUser.getOccupation());
        mPseudo.setText(mUser.getUsername());
        loadImages();
        mLocation.addTextChangedListener(this);
        mOccupation.addTextChangedListener(this);

        mPasswordHasChanged = false;
        mFieldChanged = false;
        mFieldSaved = true;
    }

    /**
     * On failure the exception is only passed on, so the fields stay empty and the flags stay at
     * their initial values.
     */
    private void refresh() {
        Deferred def = getProxy().getUser(-1).addCallback(new DeferredCallable() {
            @Override
            public Object onSuccess(Object value) throws Exception {
                mUser = (User) value;
                populateInfo();
                return value;
            }

            @Override
            public Object onFailure(Exception exception) throws Exception {
                return exception;
            }
        });
        activityEvents.add(def);
    }

    /**
     * A non-null messages array must hold at least one entry, since only the first message is
     * shown. Padding is set again because changing the background resource can replace the view's
     * padding with that of the drawable.
     */
    private void setError(String[] messages, EditText field) {
        if (messages != null) {
            field.setBackgroundResource(R.drawable.textfield_error);
            field.setError(messages[0]);
        } else {
            field.setBackgroundResource(R.drawable.edittext_bg);
        }
        int pad = getResources().getDimensionPixelSize(R.dimen.mediumMargin);
        field.setPadding(pad, pad, pad, pad);

    }

    /**
     * Example: with no password typed, the flag is false and an already-successful Deferred is
     * returned. With the flag set but empty text, the error is shown and no request is sent.
     */
    private Deferred updatePassword() {
        // Shortcuts.
        if (mPasswordHasChanged && TextUtils.isEmpty(mNewPass.getText())) {
            mNewPass.setError(getString(R.string.error_password_check));
            Toast.makeText(getActivity(), R.string.error_password_check, Toast.LENGTH_LONG).show();
            return Deferred.success(null);
        } else if (!mPasswordHasChanged) {
            return Deferred.success(null);
        }

        return getProxy().updatePassword(mNewPass.getText().toString()).addCallback(new DeferredCallback() {
            @Override
            public Object onSuccess(Object value) throws Exception {
                mFieldSaved = true;
                mNewPass.setText("");
                // Set again after setText because clearing mNewPass fires its watcher, which has
                // just turned mFieldSaved back to false.
                mFieldSaved = true;
                mPasswordHasChanged = false;

                return super.onSuccess(value);
            }

            @Override
            public Object onFailure(final Exception e) throws Exception {
                // Only an APIException with formErrors gives visible feedback; returning e keeps
                // the failure as the value that save() checks with instanceof Exception.
                if (e instanceof APIException) {
                    final APIException apie = (APIException) e;
                    if (apie.formErrors != null) {
                        if (apie.formErrors.fielsErrors != null) {
                            setError(apie.formErrors.fielsErrors.password_new, mNewPass);
                        }
                        // A form-level message takes priority over the exception's general
                        // message.
                        if (!TextUtils.isEmpty(apie.formErrors.form_errors)) {
                            Toast.makeText(getActivity(), apie.formErrors.form_errors, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), apie.message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return e;
            }
        });
    }

    /**
     * onPhotoPicked also sets mFieldChanged, so a change to the photo alone still sends a profile
     * update.
     */
    private Deferred updateUser() {
        if (!mFieldChanged) {
            return Deferred.success(null);
        }

        // user is the same object as mUser, so the new location and occupation stay in mUser even
        // when the request fails.
        User user = mUser;
        user.setLocation(mLocation.getText().toString());
        user.setOccupation(mOccupation.getText().toString());

        return getProxy().updateUser(user).addCallback(new DeferredCallback() {
            @Override
            public Object onSuccess(Object value) throws Exception {
                mFieldSaved = true;
                mUser = (User) value;
                return super.onSuccess(value);
            }

            @Override
            public Object onFailure(final Exception e) throws Exception {
                if (e instanceof APIException) {
                    final APIException apie = (APIException) e;
                    if (apie.formErrors != null) {
                        if (apie.formErrors.fielsErrors != null) {
                            setError(apie.formErrors.fielsErrors.location, mLocation);
                            setError(apie.formErrors.fielsErrors.occupation, mOccupation);
                        }
                        if (!TextUtils.isEmpty(apie.formErrors.form_errors)) {
                            Toast.makeText(getActivity(), apie.formErrors.form_errors, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), apie.message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return e;
            }
        });
    }

    private Deferred uploadPhoto() {
        if (!mPhotoHasChanged) {
            return Deferred.success(null);
        }

        // The image is bounded to 480x480 before upload. If loading throws, no request is sent and
        // an already-failed Deferred is returned, so save() still completes.
        try {
            Bitmap bitmap = ImageUtil.loadPrescaled(mPhotoUri, getActivity().getContentResolver(), 480, 480);
            return getProxy().updateAvatar(bitmap).addCallback(new DeferredCallback() {
                @Override
                public Object onSuccess(Object value) throws Exception {
                    // The check skips the broadcast when the callback runs after the fragment has
                    // left its activity.
                    if (getActivity() != null)
                        getActivity().sendBroadcast(Broadcast.LoggedUserChanged(true));

                    return super.onSuccess(value);
                }

                @Override
                public Object onFailure(Exception e) throws Exception {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
                    return super.onFailure(e);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return Deferred.failure(e);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        mFieldChanged = true;
        mFieldSaved = false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Offers two exits: discard and finish, or save and stay.
     */
    public void confirmExist() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_activity_account)
                .setMessage(R.string.dialog_field_updated_not_saved)
                .setNegativeButton(android.R.string.no, (dialog, which) -> finishActivity(dialog, which))
                .setPositiveButton(R.string.action_menu_save, (dialog, which) -> saveChanges(dialog, which))
                .create()
                .show();
    }

    /**
     * Creates a uniquely named temporary file such as JPEG_<yyyyMMdd_HHmmss>_<random>.jpg in the
     * app's external Pictures directory; it throws IOException if the file cannot be created.
     */
    protected File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile( imageFileName, /* prefix */ ".jpg", /* suffix */ storageDir /* directory */);
        return image;
    }

    /**
     * Returns without launching when the device reports no camera, when no activity handles
     * ACTION_IMAGE_CAPTURE, or when the file could not be created.
     */
    protected void dispatchTakePictureIntent() {
        if (!isCameraAvailable()) {
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) == null) {
            return;
        }

        // Create the File where the photo should go
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            // Error occurred while creating the File
            ex.printStackTrace();
        }

        if (photoFile == null) {
            return;
        }


        // mCameraUri is set before launching because the camera writes to EXTRA_OUTPUT. The result
        // may then carry no data, and onActivityResult falls back to this URI. The camera is
        // handed the same file as a FileProvider content URI, since a file URI may not leave the
        // app.
        mCameraUri = Uri.fromFile(photoFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.elrelix.fileprovider", photoFile));
        startActivityForResult(takePictureIntent, CODE_PICK_PHOTO);
    }

    /**
     * Returns false when the confirm dialog is shown instead of going back; the dialog's buttons
     * then decide what happens.
     */
    public boolean doBack() {
        if (shouldDisplayConfirm()) {
            confirmExist();
            return false;
        }
        return true;
    }

    public boolean isCameraAvailable() {
        PackageManager pm = getActivity().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @OnClick(R.id.logout)
    public void logout() {
        Deferred def = getProxy().logout().addCallback(new DeferredCallback() {
            @Override
            public Object onSuccess(Object value) throws Exception {
                Purchases.getSharedInstance().reset();
                Toast.makeText(getActivity(), R.string.toast_success_logout, Toast.LENGTH_SHORT).show();
                dismiss();
                getActivity().finish();
                return super.onSuccess(value);
            }

            @Override
            public Object onFailure(Exception e) throws Exception {
                Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_LONG).show();
                return super.onFailure(e);
            }
        });
        activityEvents.add(def);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            refresh();
        } else {
            onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CODE_PICK_PHOTO && resultCode == Activity.RESULT_OK) {
            // A null data Intent is taken as the camera path and uses mCameraUri; a gallery pick
            // supplies its own URI. A cancelled camera or gallery queues nothing.
            Uri uri = data == null ? mCameraUri : data.getData();
            log.info("Image picked: " + uri);
            onPhotoPicked(uri);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.activity_account, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_account, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_menu_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The flags are set before the preview loads, so a failed 512x512 preview still leaves the
     * photo queued for upload in save().
     */
    public void onPhotoPicked(Uri uri) {
        mPhotoUri = uri;

        mFieldChanged = true;
        mPhotoHasChanged = true;
        mFieldSaved = false;

        try {
            Bitmap bitmap = ImageUtil.loadPrescaled(uri, getActivity().getContentResolver(), 512, 512);
            mAvatar.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * mNewPass's watcher is already attached and fires on setText, so the boolean flags are read
     * afterwards to overwrite its changes. The location and occupation watchers are added last, so
     * the restored text does not mark them changed.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        mUser = (User) savedInstanceState.getSerializable("user");
        mLocation.setText(savedInstanceState.getString("location"));
        mOccupation.setText(savedInstanceState.getString("occupation"));
        mNewPass.setText(savedInstanceState.getString("newpass1"));
        mFieldChanged = savedInstanceState.getBoolean("fieldChanged", mFieldChanged);
        mPasswordHasChanged = savedInstanceState.getBoolean("passChanged", mPasswordHasChanged);
        mFieldSaved = savedInstanceState.getBoolean("saved", mFieldSaved);
        if (savedInstanceState.containsKey("photoUri")) {
            mPhotoUri = Uri.parse(savedInstanceState.getString("photoUri"));
        }
        if (savedInstanceState.containsKey("cameraUri")) {
            mCameraUri = Uri.parse(savedInstanceState.getString("cameraUri"));
        }

        loadImages();

        mLocation.addTextChangedListener(this);
        mOccupation.addTextChangedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

    	/* Hide the keyboard */
        final Handler handler = new Handler();
        // The 200 ms delay lets the view settle before the keyboard is hidden.
        handler.postDelayed(this::hideKeyboard, 200);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("location", mLocation.getText().toString());
        outState.putString("occupation", mOccupation.getText().toString());
        outState.putString("newpass1", mNewPass.getText().toString());
        outState.putBoolean("fieldChanged", mFieldChanged);
        outState.putBoolean("passChanged", mPasswordHasChanged);
        outState.putBoolean("saved", mFieldSaved);
        outState.putSerializable("user", mUser);
        if (mPhotoUri != null) {
            outState.putString("photoUri", mPhotoUri.toString());
        }
        if (mCameraUri != null) {
            outState.putString("cameraUri", mCameraUri.toString());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        ViewCompat.setElevation(choosePicture, UI.px(getActivity(), 8.0F));
        Drawable drawable = UI.getTintedDrawable(getContext(), getResources(), R.drawable.ic_camera_alt_grey600_24dp, android.R.color.white);
        choosePicture.setImageDrawable(drawable);

        // mPasswordHasChanged follows whether any text is present, but any edit, even clearing the
        // field, marks the form unsaved.
        mNewPass.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable temp) {
                mPasswordHasChanged = !(TextUtils.isEmpty(mNewPass.getText()));
                mFieldSaved = false;
            }
        });
    }

    @OnClick(R.id.choosePicture)
    public void pickPhoto() {
        new AlertDialog.Builder(getActivity()).setItems(R.array.picture_picker, (dialog, which) -> onPickerChoice(dialog, which)).create().show();
    }

    /**
     * Each DeferredBoth runs on success or failure, so a failed step does not stop the next one.
     * Example: the password fails with an APIException and the profile and photo succeed; the
     * dialog is dismissed and no success toast appears.
     */
    public void save() {
        UI.hideKeyboard(getActivity(), this.mLocation.getWindowToken());
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, getString(R.string.updating_account), true);

        Deferred def = updatePassword().addCallback(new DeferredBoth() {
            @Override
            public Object onBoth(Object password) {
                return updateUser().addCallback(new DeferredBoth() {
                    @Override
                    public Object onBoth(Object profile) {
                        return uploadPhoto().addCallback(new DeferredBoth() {
                            @Override
                            public Object onBoth(Object value) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                // Success is told only when no step failed.
                                if (!(password instanceof Exception || profile instanceof Exception || value instanceof Exception)) {
                                    Toast.makeText(getActivity(), R.string.toast_success_account_updated, Toast.LENGTH_SHORT).show();
                                }
                                return value;
                            }
                        });
                    }
                });
            }
        });
        activityEvents.add(def);
    }

    /**
     * Returns whether we should prompt the user to save the account.
     */
    public boolean shouldDisplayConfirm() {
        return (mLocation.hasFocus() || mOccupation.hasFocus() || mNewPass.hasFocus()) && shouldSave();
    }

    /** Returns whether we should save the account. */
    public boolean shouldSave() {
        return (mFieldChanged || mPasswordHasChanged || mPhotoHasChanged) && !mFieldSaved;
    }

}
