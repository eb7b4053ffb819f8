/*
 * Lets the signed-in user edit their profile. On create, the screen binds the form fields, fills
 * them from the current ParseUser and shows the avatar, taken from either an avatarUrl string or a
 * profileImage file. Tapping the avatar offers camera or gallery. After any runtime permission is
 * granted, onActivityResult sends the picked image through a square crop, rotates it by its EXIF
 * tag, shows it and keeps it as a JPEG ParseFile. Saving validates the email and passwords, checks
 * connectivity under the Wi-Fi-only preference, copies the fields into the user and saves it in
 * the background, finishing with RESULT_OK on success. Views and the activity are reached through
 * weak references that onDestroy clears.
 */
package kz.melrano.ar.Activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.soundcloud.android.crop.Crop;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import kz.melrano.ar.Managers.AppConfigurator;
import kz.melrano.ar.Managers.ConnectionManager;
import kz.melrano.ar.Managers.PrefManager;
import kz.melrano.ar.R;

public class EditProfileActivity extends AppCompatActivity{

    private static String TAG = EditProfileActivity.class.getSimpleName();
    /**
     * Bound in onCreate. Any of these stays null if the layout lacks its id, and onDestroy sets
     * them all to null again.
     */
    private AppCompatEditText nameEditText, lastnameEditText, emailEditText, phoneEditText, passwordText,repeate_password;
    private AppCompatTextView login_profile;
    private Button btn_save_profile;
    private ScrollView root;
    /**
     * The current Parse user, read once in onCreate. Every profile read and the final save go
     * through this reference. saveProfile returns early when it is null, and onDestroy clears it.
     */
    private ParseUser user;

    /**
     * These request codes must differ from each other and from Crop.REQUEST_CROP, because
     * onActivityResult and onRequestPermissionsResult tell their callbacks apart only by this
     * number.
     */
    private final int REQUEST_IMAGE_GET = 1111;
    private final int REQUEST_IMAGE_CAMERA = 2222;
    private final int REQUEST_CAMERA_PERMISSION = 2233;
    private final int REQUEST_STORAGE_PERMISSION = 2244;

    /**
     * The cropped and rotated avatar last shown on screen. onDestroy recycles it, so nothing may
     * draw it after the activity is destroyed.
     */
    private Bitmap avaBitmap = null;
    /**
     * Set only after a successful crop. saveProfile attaches it to the user, and the upload
     * callback sets it back to null.
     */
    private ParseFile parseImageFile;

    /**
     * Shortest accepted new password. For example, "abc12" has 5 characters, which is below 6, so
     * validateInput rejects it.
     */
    private int passwordMinLength = 6;

    /**
     * Background save callbacks and dialogs reach the activity and views through these. Every use
     * checks both the reference and get() for null, and onDestroy clears them so late callbacks do
     * nothing.
     */
    private WeakReference<AppCompatActivity> activityRef;
    private WeakReference<AppCompatEditText> emailEditTextRef;

    private WeakReference<CircularImageView> avatarRef;
    private WeakReference<ProgressBar> avatarProgressRef;

    /**
     * Folder from getScreenshotDirPath, created in onCreate. The camera writes "avatar_photo" here
     * and the crop writes "cropped" beside it.
     */
    private File dirFile;
    private Realm editProfileRealm;
    private static String MyTag = "MyTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        // The matching unregister is in onDestroy, so each instance leaves the bus when it is
        // destroyed.
        AppConfigurator.getInstance().getBus().register(this);

        activityRef = new WeakReference<>(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        // The toolbar's own title is blanked, so only the separate toolbarTitle text view shows a
        // title.
        if(toolbar != null){
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        TextView title = (TextView) findViewById(R.id.toolbarTitle);
        if(title != null){
            title.setText(R.string.edit_profile);
            title.setTextColor(getResources().getColor(R.color.news_date_color));
        }

        root = (ScrollView) findViewById(R.id.profileEditRoot);

        // Touching empty space in the scroll view hides the keyboard. Returning false lets the
        // ScrollView still handle the touch, so scrolling keeps working.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppConfigurator.hideKeyboard(activityRef.get());
                return false;
            }
        });

        // Must be read before displayAvatar and fillOutProfile run below, since both read this
        // field.
        user = ParseUser.getCurrentUser();

        CircularImageView avatar = (CircularImageView) findViewById(R.id.profileAvatarEdit);

        // The click handler and weak reference exist only if the layout has the avatar view.
        // Otherwise avatarRef stays null and displayAvatar does nothing.
        if(avatar != null){
            avatarRef = new WeakReference<>(avatar);
            avatar.setOnClickListener(avatarChangeClicked);

        }

        ProgressBar avatarProgress = (ProgressBar) findViewById(R.id.profileAvatarEditProgress);
        if(avatarProgress != null){
            avatarProgressRef = new WeakReference<>(avatarProgress);
            // Starts hidden. displayAvatar, the image requests and onActivityResult switch it on
            // and off around each load.
            avatarProgress.setVisibility(View.GONE);
        }

        // Must run after avatarRef and avatarProgressRef are set, because displayAvatar reads only
        // those references.
        displayAvatar();

        nameEditText = (AppCompatEditText) findViewById(R.id.profileNameEdit);
        if(nameEditText != null){
            // Returning false from the touch listener leaves the normal EditText handling in
            // place, so the field still gains focus and places the caret.
            nameEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    nameEditText.setCursorVisible(true);
                    return false;
                }
            });
            nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Masking drops the option flags from actionId, so DONE or NEXT still matches
                    // when the keyboard adds flag bits to it.
                    int result = actionId & EditorInfo.IME_MASK_ACTION;

                    switch(result) {
                        case EditorInfo.IME_ACTION_DONE:
                        case EditorInfo.IME_ACTION_NEXT:
                            // Returning false below lets the system still perform the default
                            // action, such as moving focus to the next field.
                            nameEditText.setCursorVisible(false);
                            nameEditText.setError(null);
                            break;

                    }
                    return false;
                }
            });
        }
        lastnameEditText = (AppCompatEditText) findViewById(R.id.profileLastNameEdit);
        if(lastnameEditText != null){
            lastnameEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    lastnameEditText.setCursorVisible(true);
                    return false;
                }
            });
            lastnameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    int result = actionId & EditorInfo.IME_MASK_ACTION;

                    switch(result) {
                        case EditorInfo.IME_ACTION_DONE:
                        case EditorInfo.IME_ACTION_NEXT:
                            lastnameEditText.setCursorVisible(false);
                            lastnameEditText.setError(null);
                            break;

                    }
                    return false;
                }
            });
        }

        emailEditText = (AppCompatEditText) findViewById(R.id.profileEmailEdit);
        if(emailEditText != null){
            emailEditTextRef = new WeakReference<>(emailEditText);
            emailEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    emailEditText.setCursorVisible(true);
                    return false;
                }
            });
            emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    int result = actionId & EditorInfo.IME_MASK_ACTION;

                    switch(result) {
                        case EditorInfo.IME_ACTION_DONE:
                        case EditorInfo.IME_ACTION_NEXT:
                            // isValidEmail marks the field with an error and focuses it when the
                            // text fails the pattern. The cursor is hidden only when the text is
                            // valid or empty.
                            String email = getEditTextString(emailEditText);
                            if(isValidEmail(email)){
                                emailEditText.setCursorVisible(false);
                            }
                            break;

                    }
                    return false;
                }
            });

        }

        phoneEditText = (AppCompatEditText) findViewById(R.id.profilePhone);
        if(phoneEditText != null){
            phoneEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    phoneEditText.setCursorVisible(true);
                    return false;
                }
            });
            phoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    int result = actionId & EditorInfo.IME_MASK_ACTION;

                    switch(result) {
                        case EditorInfo.IME_ACTION_DONE:
                        case EditorInfo.IME_ACTION_NEXT:
                                phoneEditText.setCursorVisible(false);
                                phoneEditText.setError(null);
                            break;

                    }
                    return false;
                }
            });

        }
        // The password fields follow the same cursor pattern. Their length and match errors come
        // from validateInput when saving.
        passwordText = (AppCompatEditText) findViewById(R.id.profilePass1);
        if(passwordText != null){
            passwordText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    passwordText.setCursorVisible(true);
                    return false;
                }
            });
            passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    int result = actionId & EditorInfo.IME_MASK_ACTION;

                    switch(result) {
                        case EditorInfo.IME_ACTION_DONE:
                        case EditorInfo.IME_ACTION_NEXT:
                                passwordText.setCursorVisible(false);
                                passwordText.setError(null);
                            break;

                    }
                    return false;
                }
            });

        }
        repeate_password = (AppCompatEditText) findViewById(R.id.profilePass2);
        if(repeate_password != null){
            repeate_password.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    repeate_password.setCursorVisible(true);
                    return false;
                }
            });
            repeate_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    int result = actionId & EditorInfo.IME_MASK_ACTION;

                    switch(result) {
                        case EditorInfo.IME_ACTION_DONE:
                        case EditorInfo.IME_ACTION_NEXT:
                                repeate_password.setCursorVisible(false);
                                repeate_password.setError(null);
                            break;

                    }
                    return false;
                }
            });
        }


        // Read-only display of the username, filled by fillOutProfile. Unlike the edit fields, it
        // is used without a null check, so the layout must provide it.
        login_profile = (AppCompatTextView)findViewById(R.id.login_profile);
        // The layout must provide this button, because the listener is set on it without a null
        // check.
        btn_save_profile  = (Button)findViewById(R.id.btn_save_profile);
        btn_save_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(MyTag,"user is" +user.getUsername());
                saveProfile();
            }
        });

        String path = AppConfigurator.getInstance().getScreenshotDirPath();
        dirFile = new File(path);
        // mkdirs also creates missing parent folders. Its false result when the folder already
        // exists is ignored, so reopening the screen is harmless.
        dirFile.mkdirs();

        // Runs after every field is bound, since it writes into them directly.
        fillOutProfile();
        AppConfigurator.hideKeyboard(EditProfileActivity.this);
    }

    /**
     * Picks the avatar source in this order: the user's avatarUrl string, then the URL of the
     * profileImage ParseFile, then the grey placeholder. Loading happens only when the connection
     * allowed by the Wi-Fi-only preference is up. Otherwise it shows a toast with the reason and
     * the placeholder.
     */
    private void displayAvatar(){
        AppCompatActivity activity = null;
        if(activityRef != null){
            activity = activityRef.get();
        }
        CircularImageView avatar = null;
        if(avatarRef != null){
            avatar = avatarRef.get();
        }
        ProgressBar avatarProgress = null;
        if(avatarProgressRef != null){
            avatarProgress = avatarProgressRef.get();
        }

        // If any of the three references is gone, nothing is shown and the spinner state is left
        // as it is.
        if(avatar != null && avatarProgress != null && activity != null){
            avatarProgress.setVisibility(View.VISIBLE);

            boolean isAvailable;
            String error = "";
            // With Wi-Fi-only set, only Wi-Fi counts. Otherwise any network does. The error text
            // stays empty when a usable connection exists, and the branches below treat an empty
            // error as permission to load.
            if(PrefManager.isWifiOnly(activity)){
                isAvailable = ConnectionManager.isWifiAvailable(activity);
                if(!isAvailable){
                    error = getString(R.string.no_wifi_to_sync);
                }
            } else{
                isAvailable = ConnectionManager.isNetworkAvailable(activity);
                if(!isAvailable){
                    error = getString(R.string.no_internet_to_sync);
                }
            }


            String avatarUrl = user.getString("avatarUrl");
            if(TextUtils.isEmpty(avatarUrl)){
                ParseFile parseFile = user.getParseFile("profileImage");
                // With no stored file or an empty URL there is nothing to fetch, so the
                // placeholder shows without any connectivity toast.
                if (parseFile == null || TextUtils.isEmpty(parseFile.getUrl())){
                    avatarProgress.setVisibility(View.GONE);
                    avatar.setImageResource(R.drawable.ic_avatar_grey);
                    return;
                }
                if(TextUtils.isEmpty(error)){
                    avatarUrl = parseFile.getUrl();
                    AppConfigurator.loadImage(Glide.with(this), avatarUrl, avatarProgress, avatar, R.drawable.ic_avatar_grey, true);
                }else {
                    // Offline: the toast gives the reason matching the preference, and the spinner
                    // is hidden because no load will finish it.
                    Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                    avatar.setImageResource(R.drawable.ic_avatar_grey);
                    avatarProgress.setVisibility(View.GONE);
                }
            } else{
                if(TextUtils.isEmpty(error)){
                    AppConfigurator.loadImage(Glide.with(this), avatarUrl, avatarProgress, avatar, R.drawable.ic_avatar_grey);
                } else{
                    Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                    avatar.setImageResource(R.drawable.ic_avatar_grey);
                    avatarProgress.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Created with the activity. It opens the chooser first and then hides any open keyboard.
     */
    private View.OnClickListener avatarChangeClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changeAvatar();
            AppConfigurator.hideKeyboard(activityRef.get());
        }
    };

    /**
     * Index 0 of the chooser is the camera and index 1 is the gallery, matching the order of
     * items. If the permission is already granted the picker starts at once. Otherwise a
     * permission request is made and onRequestPermissionsResult resumes the same choice.
     */
    private void changeAvatar(){
        AppCompatActivity context = null;
        if(activityRef != null){
            context = activityRef.get();
        }
        if(context != null){

            CharSequence items[] = new CharSequence[]{getString(R.string.avatar_camera_photo), getString(R.string.avatar_gallery_photo)};

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("");
            // An anonymous listener can only capture final or effectively final locals, hence this
            // copy.
            final AppCompatActivity finalContext = context;
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0){
                        int result = ContextCompat.checkSelfPermission(finalContext, Manifest.permission.CAMERA);
                        if(result == PackageManager.PERMISSION_GRANTED){
                            requestImageFromCamera();
                        } else{
                            requestCameraPermission();
                        }
                    } else if(item == 1) {
                        int result = ContextCompat.checkSelfPermission(finalContext, Manifest.permission.READ_EXTERNAL_STORAGE);
                        if(result == PackageManager.PERMISSION_GRANTED){
                            requestImageFromStorage();
                        } else{
                            requestStorageAccessPermission();
                        }
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * The camera app writes the full photo to "avatar_photo" in dirFile, shared through
     * FileProvider. The authority string must match the provider declared in the app manifest, or
     * getUriForFile throws. Each capture overwrites the same file.
     */
    private void requestImageFromCamera(){
        AppCompatActivity context = null;
        if(activityRef != null){
            context = activityRef.get();
        }
        if(context != null){
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            File file = new File(dirFile, "avatar_photo");
            Uri output = FileProvider.getUriForFile(this, "kz.melrano.ar.provider", file);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            takePictureIntent.putExtra("return-data", true);
            // resolveActivity returns null when no app can take pictures. In that case nothing
            // launches and the spinner stays hidden. The spinner is shown only when a result will
            // later come back to onActivityResult, which hides it.
            if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
                if(avatarProgressRef != null){
                    ProgressBar progressBar = avatarProgressRef.get();
                    if(progressBar != null){
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAMERA);
            }

        }

    }

    private void requestImageFromStorage(){
        AppCompatActivity context = null;
        if(activityRef != null){
            context = activityRef.get();
        }
        if(context != null){
            // Lets the user pick any image type from a gallery app. The chosen content URI comes
            // back through data.getData() in onActivityResult.
            Intent getPictureIntent = new Intent(Intent.ACTION_PICK);
            getPictureIntent.setType("image/*");
            if (getPictureIntent.resolveActivity(context.getPackageManager()) != null) {
                if(avatarProgressRef != null){
                    ProgressBar progressBar = avatarProgressRef.get();
                    if(progressBar != null){
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
                startActivityForResult(getPictureIntent, REQUEST_IMAGE_GET);
            }
        }
    }

    /**
     * Picks the explanation text by request code. When the system says a rationale should be
     * shown, it asks inside a dialog whose OK button requests the permission and whose Cancel
     * button only closes. Otherwise it requests directly. The answer arrives in
     * onRequestPermissionsResult under the same code. An empty key or a gone activity does
     * nothing.
     */
    private void requestAvatarPermission(final String key, final int requestCode){
        AppCompatActivity activity = null;
        if(activityRef != null){
            activity = activityRef.get();
        }
        if(activity ==  null || TextUtils.isEmpty(key)) {
            return;
        }
        // A request code other than the two permission codes leaves the message empty.
        String message = "";
        if(requestCode == REQUEST_CAMERA_PERMISSION){
            message = getString(R.string.avatar_request_camera_permission_dialog_message);
        } else if(requestCode == REQUEST_STORAGE_PERMISSION){
            message = getString(R.string.avatar_request_storage_permission_dialog_message);
        }

        final AppCompatActivity finalActivity = activity;
        if(ActivityCompat.shouldShowRequestPermissionRationale(activity, key)){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setPositiveButton(R.string.avatar_request_permission_ok_button_title,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(finalActivity, new String[]{key}, requestCode);
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.avatar_request_permission_cancel_button_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                /*Just Close dialog*/
                }
            });
            AlertDialog dialog = alertDialogBuilder.create();
            dialog.show();
        }else {
            ActivityCompat.requestPermissions(activity, new String[]{key}, requestCode);
        }
    }

    private void requestCameraPermission(){
        requestAvatarPermission(Manifest.permission.CAMERA, REQUEST_CAMERA_PERMISSION);
    }

    private void requestStorageAccessPermission(){
        requestAvatarPermission(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_STORAGE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        AppCompatActivity activity = null;
        if(activityRef != null){
            activity = activityRef.get();
        }
        if(activity ==  null) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestImageFromCamera();
                } else{
                    Toast.makeText(activity, R.string.avatar_permission_error, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case REQUEST_STORAGE_PERMISSION:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestImageFromStorage();
                } else{
                    Toast.makeText(activity, R.string.avatar_permission_error, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:{
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        AppCompatActivity activity = null;
        if(activityRef != null){
            activity = activityRef.get();
        }
        if(activity ==  null) {
            return;
        }

        if (resultCode != RESULT_OK) {
            if (requestCode == Crop.REQUEST_CROP) {
                if(resultCode == Crop.RESULT_ERROR){
                    Toast.makeText(activity, R.string.crop_error, Toast.LENGTH_SHORT).show();
                }
            }
            ProgressBar avatarProgress = null;
            if(avatarProgressRef != null){
                avatarProgress = avatarProgressRef.get();
            }
            if(avatarProgress != null){
                avatarProgress.setVisibility(View.GONE);
            }
            return;
        }
        if( requestCode == REQUEST_IMAGE_CAMERA || requestCode == REQUEST_IMAGE_GET){
            // The crop writes to "cropped" in the same folder. For the camera, the source is
            // rebuilt from that folder and the "avatar_photo" name that requestImageFromCamera
            // wrote to. For the gallery, it is the URI the picker returned.
            Uri destination = Uri.fromFile(new File(AppConfigurator.getInstance().getScreenshotDirPath(), "cropped"));
            Uri source;
            if(requestCode == REQUEST_IMAGE_GET){
                source = data.getData();
            }else{
                source = Uri.fromFile(new File(AppConfigurator.getInstance().getScreenshotDirPath(), "avatar_photo"));
            }
            // getDimension returns pixels as a float and the cast truncates, so 120.75 becomes
            // 120. The crop is forced square and at most size by size, and it reports back with
            // Crop.REQUEST_CROP.
            int size = (int) this.getResources().getDimension(R.dimen.profile_avatar_size);
            Crop.of(source, destination).asSquare().withMaxSize(size, size).start(activity, Crop.REQUEST_CROP);
        }else if(requestCode == Crop.REQUEST_CROP){
            CircularImageView avatar = null;
            if(avatarRef != null){
                avatar = avatarRef.get();
            }
            if(avatar != null){
                try {
                    // Reads the crop output. A read or EXIF failure jumps to the catch below,
                    // which shows the crop error and hides the spinner.
                    avaBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Crop.getOutput(data));
                    if(avaBitmap != null) {
                        // Rotate the cropped image according to its EXIF orientation
                        ExifInterface ei = new ExifInterface(Crop.getOutput(data).getPath());
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        // A tag of 1 (normal) still passes the test, but exifToDegrees maps it to
                        // 0, so it gets a zero-degree rotation. Only tags 3, 6 and 8 actually turn
                        // the image.
                        if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                            int degrees = exifToDegrees(orientation);
                            Matrix matrix = new Matrix();
                            matrix.preRotate(degrees);
                            // Builds a rotated copy with filtering enabled. A 90- or 270-degree
                            // turn swaps width and height, but the crop is square, so the size
                            // stays the same.
                            avaBitmap = Bitmap.createBitmap(avaBitmap, 0, 0, avaBitmap.getWidth(), avaBitmap.getHeight(), matrix, true);
                        }
                        avatar.setImageBitmap(avaBitmap);
                        if(avatarProgressRef != null) {
                            ProgressBar progressBar = avatarProgressRef.get();
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // Encodes at JPEG quality 80 out of 100 into memory. The resulting
                        // ParseFile is only uploaded later by saveProfile, so cropping alone
                        // changes nothing on the server.
                        avaBitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                        parseImageFile = new ParseFile("profileImage.jpg", byteArrayOutputStream.toByteArray());
                        byteArrayOutputStream.close();
                    }

                } catch (IOException e) {
                    Toast.makeText(activity, R.string.crop_error, Toast.LENGTH_SHORT).show();
                    ProgressBar progressBar = avatarProgressRef != null ? avatarProgressRef.get() : null;
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Maps ROTATE_90, ROTATE_180 and ROTATE_270 to 90, 180 and 270 degrees. Every other tag,
     * including the flip and transpose tags, gives 0, so mirrored images are not flipped.
     */
    private static int exifToDegrees(int exifOrientation) {
        int rotation = 0;
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotation = 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotation = 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotation = 270;
        }
        return rotation;
    }

    /**
     * Copies username, firstname, lastname, email and phone from the user into the views, with
     * missing keys shown as empty. The password fields are left blank, so saving without typing
     * one keeps the current password.
     */
    private void fillOutProfile(){
        if(user != null){
            String login = user.getString("username");
            setProfileTextView(login, login_profile);
            String name = user.getString("firstname");
            setProfileEditText(name, nameEditText);
            String lastname = user.getString("lastname");
            setProfileEditText(lastname, lastnameEditText);
            String email = user.getString("email");
            setProfileEmailEditText(email, emailEditText);
            String phone = user.getString("phone");
            setProfileEditText(phone, phoneEditText);

        }
    }
    /**
     * TextUtils.isEmpty treats null as empty, so a null value shows as "" rather than the text
     * "null".
     */
    private void setProfileTextView(String desiredEmailText, AppCompatTextView profileEmailEditText){
        if (TextUtils.isEmpty(desiredEmailText)){
            profileEmailEditText.setText("");
        }else{
            profileEmailEditText.setText(desiredEmailText);
        }

    }
    /**
     * Besides setting the text, this runs isValidEmail, which flags and focuses the field if the
     * stored email fails the pattern. Its result is ignored.
     */
    private void setProfileEmailEditText(String desiredEmailText, AppCompatEditText profileEmailEditText){
        if (TextUtils.isEmpty(desiredEmailText)){
            profileEmailEditText.setText("");
        }else{
            profileEmailEditText.setText(desiredEmailText);
            isValidEmail(desiredEmailText);
        }

    }
    private void setProfileEditText(String desiredProfileText, AppCompatEditText profileEditText){
        if (TextUtils.isEmpty(desiredProfileText)){
            profileEditText.setText("");
        }else{
            profileEditText.setText(desiredProfileText);
        }

    }

    private boolean isValidEmail(String email){
        if(!TextUtils.isEmpty(email)){
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailEditText.setError(getString(R.string.error_invalid_email));
                emailEditText.requestFocus();
                return false;
            }else{
                emailEditText.setError(null);
            }
        }
        return true;
    }

    /**
     * Trimmed text, so "  Ann " becomes "Ann". Returns null when the view is missing.
     */
    private String getEditTextString(EditText editText){
        if (editText != null){
            return editText.getText().toString().trim();
        }else{
            return null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch (item.getItemId()) {

            case android.R.id.home:
                super.onBackPressed();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;

        }
        return returnValue;
    }

    /**
     * Old errors are cleared first. Two empty fields pass and leave the password unchanged. With
     * both filled, length is checked before equality: "abc12"/"abc12" fails length, and
     * "abc123"/"abc124" fails the match, with the error placed on the first field. When only one
     * field is filled, the error goes on the empty one.
     */
    private boolean validateInput(String password1, String password2){
        boolean value = true;
        passwordText.setError(null);
        repeate_password.setError(null);
        if(!TextUtils.isEmpty(password1) && !TextUtils.isEmpty(password2)){
            if(password1.length() < passwordMinLength){
                passwordText.setError(getString(R.string.error_invalid_password));
                passwordText.requestFocus();
                value =  false;
            } else if(!password1.contentEquals(password2)){
                passwordText.setError(getString(R.string.error_invalid_confirm_password));
                passwordText.requestFocus();
                value =  false;
            }
        } else if(TextUtils.isEmpty(password1) && !TextUtils.isEmpty(password2)){
            passwordText.setError(getString(R.string.invalid_password));
            value =  false;
        }else if(!TextUtils.isEmpty(password1) && TextUtils.isEmpty(password2)){
            repeate_password.setError(getString(R.string.invalid_password));
            value =  false;
        }

        return value;

    }

    /**
     * Validates the form, checks connectivity, writes the edited fields into the user and saves it
     * in the background. On success the screen finishes with RESULT_OK. On failure it stays open,
     * with email errors shown on the field.
     */
    private void saveProfile(){
        AppCompatActivity activity = null;
        if(activityRef != null){
            activity = activityRef.get();
        }
        if(activity ==  null || user == null) {
            return;
        }
        String email = getEditTextString(emailEditText);
        String pass1 = getEditTextString(passwordText);
        String pass2 = getEditTextString(repeate_password);

        // The && short-circuits, so password errors appear only once the email passes.
        if(isValidEmail(email) && validateInput(pass1, pass2)){
            boolean isNetworkAvailable = true;
            if(PrefManager.isWifiOnly(activity)){
                isNetworkAvailable = ConnectionManager.isWifiAvailable(activity);
                if(!isNetworkAvailable){
                    Toast.makeText(activity, getString(R.string.no_wifi_to_sync), Toast.LENGTH_SHORT).show();
                }
            }else{
                isNetworkAvailable = ConnectionManager.isNetworkAvailable(activity);
                if(!isNetworkAvailable){
                    Toast.makeText(activity, getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
                }
            }
            if (isNetworkAvailable){
              Log.d(MyTag,"step1");
                String name = getEditTextString(nameEditText);
                String lastname = getEditTextString(lastnameEditText);
                String phone = getEditTextString(phoneEditText);
                String password = getEditTextString(passwordText);

                user.put("firstname", name);
                user.put("lastname", lastname);
                user.put("phone", phone);
                // Derived value: "Ann" and "Lee" give "Ann Lee". An empty last name leaves "Ann "
                // with a trailing space.
                user.put("fullName",name + " " +lastname);
                // Email and password are written only when non-empty, so blank fields keep the
                // stored values. Names and phone are always written, so clearing one stores an
                // empty string.
                if(!TextUtils.isEmpty(email)){
                    user.setEmail(email);
                }
                if (!TextUtils.isEmpty(password)){
                    user.setPassword(password);
                }
                // devicetype is filled in only when the user has none yet, so an existing value is
                // kept.
                if(TextUtils.isEmpty(user.getString("devicetype"))){
                    user.put("devicetype", "android");
                }
                // Hidden either in the save callback or in onDestroy, whichever runs while the
                // activity is still reachable.
                AppConfigurator.showProgressDialog(getString(R.string.progress_dialog_title), getString(R.string.progress_login_message), activity);
                if(parseImageFile != null){
                    parseImageFile.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            // Cleared once the upload ends, with or without error, so a later save
                            // attaches no image unless a new crop sets one.
                            parseImageFile = null;
                        }
                    });
                    // The cropped image is attached under the same profileImage key that
                    // displayAvatar reads when no avatarUrl is set.
                    user.put("profileImage", parseImageFile);
                }
                user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        Log.d(MyTag,"step2");
                        AppCompatActivity activity = null;
                        if (activityRef != null) {
                            activity = activityRef.get();
                        }
                        if (activity != null) {
                            AppConfigurator.hideProgressDialog(activity);
                            if (e != null){
                                Log.d(MyTag, e.toString());
                                AppCompatEditText emailEditText = null;
                                if(emailEditTextRef != null){
                                    emailEditText = emailEditTextRef.get();
                                }
                                if(emailEditText != null){
                                    if(e.getCode() == ParseException.EMAIL_TAKEN){
                                        emailEditText.setError(getString(R.string.error_duplicate_email));
                                        emailEditText.requestFocus();
                                    } else if (e.getCode() == ParseException.INVALID_EMAIL_ADDRESS){
                                        emailEditText.setError(getString(R.string.error_invalid_email));
                                        emailEditText.requestFocus();
                                    }
                                }
                            } else{
                                Log.d(MyTag,"step5");
                                // Finishes only if the activity is not already finishing,
                                // returning RESULT_OK to the caller.
                                if(!activity.isFinishing()){

                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                        }
                    }
                });
            }

        }

    }

    @Override
    protected void onDestroy() {
        AppCompatActivity activity = null;
        if(activityRef != null){
            activity = activityRef.get();
        }
        if(activity != null){
            AppConfigurator.hideProgressDialog(activity);
            activityRef.clear();
        }

        if(root != null){
            root.setScrollContainer(false);
        }

        if(avatarRef != null){
            avatarRef.clear();
        }
        if(avatarProgressRef != null){
            avatarProgressRef.clear();
        }

        if(avaBitmap != null){
            avaBitmap.recycle();
            avaBitmap = null;
        }

        nameEditText = null;
        lastnameEditText = null;
        emailEditText = null;
        phoneEditText = null;
        passwordText = null;
        repeate_password = null;
        btn_save_profile = null;

        user = null;

        parseImageFile = null;

        if(editProfileRealm != null){
            editProfileRealm.close();
            editProfileRealm = null;
        }
        AppConfigurator.getInstance().getBus().unregister(this);
        super.onDestroy();
    }
}
