/*
 * Robolectric tests for the profile editing screen against a Parse server: saving fields together
 * with a cropped gallery avatar, errors on a mismatched password and on an email another user
 * holds, and the camera path through the app's file provider. Each test signs up its own user, so
 * the activity edits that current user. tearDown resets Parse state. type and error write and read
 * EditText fields by view id.
 */
package kz.melrano.ar;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.parse.ParseTestReset;
import com.parse.ParseUser;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;

import kz.melrano.ar.Activities.EditProfileActivity;
import kz.melrano.ar.Managers.AppConfigurator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    @After
    public void tearDown() {
        ParseTestReset.reset();
    }

    /**
     * The text is set directly, without key events.
     */
    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /**
     * Returns null when the field shows no error, so polling with equals stays free of a null
     * check.
     */
    private static String error(Activity activity, int field) {
        CharSequence error = ((EditText) activity.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void fieldsAndCroppedAvatarAreSavedToTheServer() throws Exception {
        // The name is reused as the email's local part and to log in again with the new password.
        String name = TestSupport.unique("edit");
        ParseUser user = TestSupport.signUp(name, "secret1");
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        type(edit, R.id.profileNameEdit, "Айгерим");
        type(edit, R.id.profileLastNameEdit, "Сатпаева");
        type(edit, R.id.profilePhone, "+77010000000");
        type(edit, R.id.profileEmailEdit, name + "@example.com");
        type(edit, R.id.profilePass1, "secret2");
        type(edit, R.id.profilePass2, "secret2");

        // A picture from the gallery goes through the crop screen, which writes the cropped file.
        File picked = new File(edit.getCacheDir(), "picked.jpg");
        // A real 64×64 JPEG is written so the crop flow gets a decodable file.
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The gallery result is delivered directly with the request code the activity checks; it
        // answers by starting the crop screen for a result.
        edit.onActivityResult(1111, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The crop screen's output Uri comes from the intent's EXTRA_OUTPUT. The test plays the
        // crop step by copying the picked file there and then returning RESULT_OK.
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        java.nio.file.Files.copy(picked.toPath(), new File(cropped.getPath()).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        edit.findViewById(R.id.btn_save_profile).performClick();
        // Saving waits on the server, so the test waits until the activity finishes, then checks
        // that it set RESULT_OK.
        TestSupport.waitUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // The user is fetched fresh from the server, so the asserts check what was stored rather
        // than the local copy.
        ParseUser saved = ParseUser.getQuery().get(user.getObjectId());
        // First and last name are stored joined by one space in fullName.
        assertEquals("Айгерим Сатпаева", saved.getString("fullName"));
        assertEquals("+77010000000", saved.getString("phone"));
        assertNotNull(saved.getParseFile("profileImage").getUrl());
        ParseUser.logOut();
        // Logging in with the new password returns the same object id, which proves the password
        // changed.
        assertEquals(user.getObjectId(), ParseUser.logIn(name, "secret2").getObjectId());
    }

    @Test
    public void takenEmailAndPasswordMismatchShowOnTheirFields() throws Exception {
        String other = TestSupport.unique("owner");
        // A second account owns the email, and the user signed up afterwards is the current one,
        // so changing the email collides.
        TestSupport.signUp(other, "secret1", other + "@example.com");
        TestSupport.signUp(TestSupport.unique("edit"), "secret1");
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();

        type(edit, R.id.profilePass1, "secret2");
        type(edit, R.id.profilePass2, "secret3");
        edit.findViewById(R.id.btn_save_profile).performClick();
        // A password mismatch is caught before any request: the error is asserted right after the
        // click, with no wait.
        assertEquals(edit.getString(R.string.error_invalid_confirm_password), error(edit, R.id.profilePass1));

        type(edit, R.id.profilePass2, "secret2");
        type(edit, R.id.profileEmailEdit, other + "@example.com");
        edit.findViewById(R.id.btn_save_profile).performClick();
        String taken = edit.getString(R.string.error_duplicate_email);
        // A taken email is known only from the server's answer, hence the wait; the activity stays
        // open.
        TestSupport.waitUntil(() -> taken.equals(error(edit, R.id.profileEmailEdit)));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void cameraShotGoesThroughTheAppsFileProviderToTheCropScreen() throws Exception {
        TestSupport.signUp(TestSupport.unique("camera"), "secret1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "test.camera";
        camera.activityInfo.name = "test.camera.Capture";
        // Granting CAMERA and registering a fake capture activity lets the ACTION_IMAGE_CAPTURE
        // intent resolve.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();

        edit.findViewById(R.id.profileAvatarEdit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult shot = shadowOf(edit).getNextStartedActivityForResult();
        // The capture output Uri must use the app's FileProvider authority.
        assertEquals("kz.melrano.ar.provider", ((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());

        // The camera returns no data, so the activity crops the file it named itself: avatar_photo
        // in the screenshot directory.
        shadowOf(edit).receiveResult(shot.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(new File(AppConfigurator.getInstance().getScreenshotDirPath(), "avatar_photo").getPath(), crop.intent.getData().getPath());
    }
}
