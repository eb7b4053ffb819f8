/*
 * Presents the sign-in screen and signs a user into Parse by one of four routes: email and
 * password, Facebook, Google or VK. The password route validates the fields, calls Parse login and
 * reports success to the host through OnFragmentInteractionListener. The social routes open an
 * external sign-in screen and get the outcome back in onActivityResult or in a Parse callback.
 * They then pass through proceedWithUser or the Facebook helpers, which fill profile fields for
 * new users and open MainActivity. The host activity is held only through a weak reference set in
 * onAttach, and the asynchronous callbacks recheck it before touching the UI. A password-reset
 * dialog is prefilled from the screen's email field and shares the focusView field used by login
 * validation.
 */
package kz.melrano.ar.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import bolts.Continuation;
import bolts.Task;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import kz.melrano.ar.Activities.MainActivity;
import kz.melrano.ar.Activities.WelcomeActivity;
import kz.melrano.ar.Helpers.OnFragmentInteractionListener;
import kz.melrano.ar.Managers.AppConfigurator;
import kz.melrano.ar.Managers.ConnectionManager;
import kz.melrano.ar.R;

import org.jetbrains.annotations.Contract;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be attached to a WelcomeActivity that also implements OnFragmentInteractionListener, and it
 * serves as the connection-failure listener for the auto-managed Google client built in
 * onCreateView.
 */
public class WelcomeFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code passed with the Google sign-in intent in signUpGoogle.
     */
    private static final int REQ_CODE = 9001;
    /**
     * Weak so that pending network callbacks do not keep a finished activity alive; it is null
     * before onAttach and cleared in onDetach, so uses check both the reference and its target.
     */
    private WeakReference<WelcomeActivity> welcomeActivityRef;
    /**
     * Receives navigation messages for registration and login success; set to null in onDetach so
     * late callbacks skip messaging.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Built only when null in onCreateView, so it is reused if the view is recreated for the same
     * fragment instance.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Read permissions requested by the Facebook login; the email permission is what lets the
     * later Graph request return the email field.
     */
    private static final List<String> fbReadPermissions = Arrays.asList("public_profile", "user_friends", "email");
    private EditText name_login;
    private EditText password_login;
    private static String MyTag = "MyTag";
    private EditText loginUsernameEditText;
    /**
     * Passwords shorter than this are rejected by validateInput; for example a three-character
     * password gets the invalid-password error.
     */
    private int passwordMinLength = 4;
    /**
     * Field that validation flagged last, or null when the input is valid; shared by validateInput
     * and the reset dialog, and both reset it before checking.
     */
    private View focusView;
    /**
     * Flipper that swaps the login form for a progress view, held weakly so the fragment does not
     * retain the view hierarchy.
     */
    private WeakReference<ViewFlipper> loginProgressFlipperRef;
    /**
     * Image file being uploaded for a new social user; set back to null once its background save
     * finishes.
     */
    private ParseFile parseImageFile;
    /**
     * Sent as the message key with the login result, so the host can tell which fragment reported
     * it.
     */
    private static final String TAG = WelcomeFragment.class.getSimpleName();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException for any host that is not a WelcomeActivity, before
        // the listener check below runs.
        welcomeActivityRef = new WeakReference<>((WelcomeActivity) context);
        try {
            listener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement OnFragmentInteractionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping both references lets in-flight callbacks detect detachment and return early
        // instead of using a dead activity.
        listener = null;
        if (welcomeActivityRef != null) welcomeActivityRef.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_welcome, container,
                false);
        // Logs out of VK every time the view is created, so a VK session from earlier does not
        // carry into this screen and the VK button always starts a fresh login.
        VKSdk.logout();

        // The register link only messages the host with the register fragment's name; where to
        // navigate is left to the host.
        root.findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFragmentMessage(RegisterEmailFragment.class.getSimpleName(), null);
                }
            }
        });

        Button button_login = (Button) root.findViewById(R.id.button_login);
        name_login = ((EditText) root.findViewById(R.id.name_login));
        password_login = ((EditText) root.findViewById(R.id.password_login));
        ImageView fbImage = (ImageView) root.findViewById(R.id.fbImage);
        final ImageView ggImage = (ImageView) root.findViewById(R.id.ggImage);
        final ImageView vkImage = (ImageView) root.findViewById(R.id.vkImage);
        vkImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (welcomeActivityRef != null) {
                    // Requests the listed VK scopes; the outcome is handled by
                    // VKSdk.onActivityResult inside onActivityResult, which passes a token to
                    // handleVk.
                    VKSdk.login(welcomeActivityRef.get(), "status", "stats", "email", "photos");
                }
            }
        });

        fbImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (welcomeActivityRef == null) {
                    return;
                }
                WelcomeActivity activity = welcomeActivityRef.get();
                if (activity != null) {
                    // The progress dialog stays up until the Parse callback, and for new users
                    // until the Graph request for their details completes.
                    AppConfigurator.showProgressDialog(getString(R.string.progress_dialog_title),
                            getString(R.string.progress_login_message), activity);
                    ParseFacebookUtils.logInWithReadPermissionsInBackground(activity, fbReadPermissions, new LogInCallback() {
                        @Override
                        public void done(ParseUser parseUser, ParseException e) {
                            // The login may finish after the user has left; returning when
                            // detached avoids getString on an unattached fragment, which would
                            // throw.
                            if (!isAdded() || welcomeActivityRef == null) {
                                return;
                            }
                            WelcomeActivity welcomeActivity = welcomeActivityRef.get();
                            if (welcomeActivity != null) {
                                AppConfigurator.hideProgressDialog(welcomeActivity);
                                // A null user shows the failure toast; the exception, if present,
                                // is logged afterwards whichever branch ran.
                                if (parseUser == null) {
                                    Toast.makeText(welcomeActivity, getString(R.string.error_login_failed), Toast.LENGTH_SHORT).show();
                                } else if (parseUser.isNew()) {
                                    getUserDetailsFromFB();
                                    launchMain();
                                } else {
                                    launchMain();
                                }
                                if (e != null)
                                    Log.d(MyTag, e.toString());
                            }
                        }
                    });
                }

            }


        });
        String serverClientId = getString(R.string.server_client_id);
        // Requesting an ID token for the server client id gives handleGoogleResult a token to pass
        // to Parse's google auth provider together with the account id.
        GoogleSignInOptions signUpOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(serverClientId).requestEmail().build();
        // onAttach has already run by the time onCreateView is called, so the reference is set
        // here.
        WelcomeActivity activity = welcomeActivityRef.get();
        if (googleApiClient == null) {
            // enableAutoManage ties connecting and disconnecting to the activity's lifecycle and
            // reports failures to onConnectionFailed on this fragment.
            googleApiClient = new GoogleApiClient.Builder(activity)
                    .enableAutoManage(activity, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, signUpOptions)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(@Nullable Bundle bundle) {
                            // Signing out on each connect clears any previously chosen Google
                            // account before the user taps the Google button, so the sign-in
                            // intent does not silently reuse it.
                            Auth.GoogleSignInApi.signOut(googleApiClient);
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                        }
                    })
                    .build();
        }

        ggImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (welcomeActivityRef == null)
                    return;

                WelcomeActivity activity = welcomeActivityRef.get();
                if (activity != null) {
                    // The activity is checked only to confirm it is still alive; signUpGoogle
                    // starts the intent from the fragment itself.
                    signUpGoogle();
                }

            }
        });

        // This field from the fragment layout only prefills the reset dialog; login reads
        // name_login instead.
        loginUsernameEditText = (EditText) root.findViewById(R.id.emailEditText);
        TextView forgotPassLink = (TextView) root.findViewById(R.id.forgotPassLink);
        forgotPassLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
        button_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked first, so an offline tap shows a toast instead of
                // starting a Parse request.
                if (ConnectionManager.isNetworkAvailable(getContext())) {
                    WelcomeActivity activity = welcomeActivityRef != null ? welcomeActivityRef.get() : null;
                    AppConfigurator.hideKeyboard(activity);
                    // The username is trimmed and lowercased before validation and login, so "
                    // Anna " is sent as "anna"; the password is only trimmed.
                    attemptLogin(getEditTextString(name_login).toLowerCase(), getEditTextString(password_login));
                } else {
                    Toast.makeText(getContext(), getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });

        ProgressBar loginProgress = (ProgressBar) root.findViewById(R.id.loginProgress);
        if (loginProgress != null) {
            Drawable progressDrawable = loginProgress.getIndeterminateDrawable();
            if (progressDrawable != null) {
                // mutate gives this ProgressBar its own drawable state, so the white tint does not
                // spread to other views sharing the same drawable.
                progressDrawable.mutate();
                progressDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
        }
        ViewFlipper loginProgressFlipper = (ViewFlipper) root.findViewById(R.id.loginProgressFlipper);
        loginProgressFlipperRef = new WeakReference<>(loginProgressFlipper);
        return root;
    }

    private void getUserDetailsFromFB() {

        // Uses the current Facebook access token, which the Parse Facebook login has just set.
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (!isAdded()) {
                    return;
                }
                // Hides the progress dialog opened by the Facebook button, even when the response
                // turns out to be empty.
                if (welcomeActivityRef != null) {
                    AppConfigurator.hideProgressDialog(welcomeActivityRef.get());
                }
                if (object == null || response == null) {
                    return;
                }

                ParseUser user = ParseUser.getCurrentUser();
                if (user == null) {
                    return;
                }
                try {
                    String firstname = "";
                    String lastname = "";
                    // Missing names stay as empty strings, so fullName becomes "Ann " when only
                    // first_name is present, or " Lee" when only last_name is.
                    if (!object.isNull("first_name")) {
                        firstname = object.getString("first_name");
                        user.put("firstname", firstname);
                    }
                    if (!object.isNull("last_name")) {
                        lastname = object.getString("last_name");
                        user.put("lastname", lastname);
                    }
                    user.put("fullName", firstname + " " + lastname);
                    // The Facebook email goes to the custom userEmail column; without one, the
                    // built-in email field is cleared instead.
                    if (!object.isNull("email")) {
                        user.put("userEmail", object.getString("email"));
                    } else {
                        user.setEmail(null);
                    }
                    user.put("devicetype", "android");
                } catch (JSONException jsone) {
                    // This return does not skip the finally block, so after a JSON error the user
                    // is still saved, the photo request still sent and launchMain still called.
                    return;
                } finally {
                    // The save result is ignored and not awaited before the photo request and
                    // launchMain.
                    user.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {

                        }
                    });
                    getUserPhotoFromFB();
                    launchMain();
                }
            }
        });
        Bundle parameters = new Bundle();
        // Field list for the Graph me request; the callback reads first_name, last_name and email
        // from the returned object.
        parameters.putString("fields", "id, email, first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void getUserPhotoFromFB() {
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // This callback touches only the Parse user, so it does not check whether the
                // fragment is still attached.
                if (object == null || response == null) {
                    return;
                }

                try {
                    JSONObject data;
                    // getJSONObject throws JSONException rather than returning null when a key is
                    // missing, so a missing picture or data object ends in the catch below.
                    JSONObject picture = object.getJSONObject("picture");
                    if (picture != null) {
                        data = picture.getJSONObject("data");
                        if (data != null) {
                            String profileImageURL = data.getString("url");
                            // The URL is only checked for being non-empty; the current user is
                            // then saved in the background with the result ignored.
                            if (!TextUtils.isEmpty(profileImageURL)) {
                                ParseUser user = ParseUser.getCurrentUser();
                                if (user == null) {
                                    return;
                                }

                                user.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {

                                    }
                                });

                            }
                        }
                    }
                } catch (JSONException jse) {
                    return;
                }

            }
        });
        Bundle parameters = new Bundle();
        // Asks for a 500 by 500 picture; the response nests it as picture.data.url, which the
        // callback walks.
        parameters.putString("fields", "picture.width(500).height(500)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void launchMain() {
        if (welcomeActivityRef == null)
            return;
        WelcomeActivity activity = welcomeActivityRef.get();
        if (activity != null) {
            Intent mainActivity = new Intent(activity, MainActivity.class);
            // Starting MainActivity and then finishing the welcome activity removes the sign-in
            // screen from the back stack, so Back does not return to it.
            startActivity(mainActivity);
            activity.finish();
        }
    }

    private void resetPassword() {
        final Dialog resetPassDialog = new Dialog(getContext());
        // The reset callback keeps only a weak reference, so it can dismiss the dialog if it still
        // exists without holding it after it closes.
        final WeakReference<Dialog> resetPassDialogRef = new WeakReference<>(resetPassDialog);
        resetPassDialog.setContentView(R.layout.reset_pass_dialog);
        resetPassDialog.setTitle(R.string.reset_title);
        Window resetWindow = resetPassDialog.getWindow();
        if (resetWindow != null) {
            WindowManager.LayoutParams resetWindowParams = resetWindow.getAttributes();
            // Width comes from a dimension resource and height wraps the content, overriding the
            // dialog's default window size.
            resetWindowParams.width = (int) getResources().getDimension(R.dimen.screenshot_width);
            resetWindowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            resetWindow.setAttributes(resetWindowParams);
        }

        final AppCompatEditText resetEmailEditText = (AppCompatEditText) resetPassDialog.findViewById(R.id.emailEditText);
        // Prefilled with the trimmed text of the screen's email field, or empty when that field is
        // missing.
        resetEmailEditText.setText(getEditTextString(loginUsernameEditText));
        Button resetPassButton = (Button) resetPassDialog.findViewById(R.id.resetPassButton);
        resetPassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is trimmed and lowercased before validation, as on the login path.
                String email = getEditTextString(resetEmailEditText).toLowerCase();
                // Reset errors.
                resetEmailEditText.setError(null);
                focusView = null;
                // Empty input gets the required error; otherwise the platform email pattern
                // decides, so "anna" with no domain gets the invalid-email error.
                if (email.isEmpty()) {
                    resetEmailEditText.setError(getString(R.string.error_field_required));
                    focusView = resetEmailEditText;
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    resetEmailEditText.setError(getString(R.string.error_invalid_email));
                    focusView = resetEmailEditText;
                }
                if (focusView == null) {
                    ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
                        @Override
                        public void done(ParseException e) {
                            WelcomeActivity activity = welcomeActivityRef != null ? welcomeActivityRef.get() : null;
                            // The reset may finish after the screen is gone; without an activity
                            // or attachment there is nothing to show, and getString would fail.
                            if (activity == null || !isAdded()) {
                                return;
                            }
                            // The dialog is dismissed whatever the outcome, before the result
                            // toast.
                            Dialog resetPassDialog = resetPassDialogRef != null ? resetPassDialogRef.get() : null;
                            if (resetPassDialog != null) {
                                resetPassDialog.dismiss();
                            }
                            if (e == null) {
                                Toast.makeText(activity, getString(R.string.reset_sent), Toast.LENGTH_LONG).show();
                            } else {
                                // EMAIL_NOT_FOUND gets its own message; any other error shows a
                                // general reset error.
                                if (e.getCode() == ParseException.EMAIL_NOT_FOUND) {
                                    Toast.makeText(activity, getString(R.string.reset_mail_error), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(activity, getString(R.string.reset_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                } else {
                    focusView.requestFocus();
                }
            }
        });
        resetPassDialog.show();
    }

    /**
     * The contract says a non-null result is returned for any argument, null included.
     */
    @Contract("!null -> !null; null -> !null")
    private String getEditTextString(EditText editText) {
        // A null field yields an empty string; otherwise the text is trimmed, so "  a " becomes
        // "a".
        return editText != null ? editText.getText().toString().trim() : "";
    }

    private void attemptLogin(String username, String password) {

        // Validate input.
        if (validateInput(username, password)) {
            login(username, password);
        } else {
            // validateInput returns false only when focusView is non-null, so this call always has
            // a field to focus.
            focusView.requestFocus();
        }
    }

    /**
     * Errors and focusView are cleared first, then each failing check sets its error; the last
     * failing check decides which field receives focus.
     */
    private boolean validateInput(String username, String password) {
        clearErrors();
        if (password.isEmpty()) {
            password_login.setError(getString(R.string.error_field_required));
            focusView = password_login;
        } else if (password.length() < passwordMinLength) {
            password_login.setError(getString(R.string.error_invalid_password));
            focusView = password_login;
        }

        // Because the username check runs after the password checks, an empty username takes focus
        // even when the password also failed; both fields still show their errors.
        if (username.isEmpty()) {
            name_login.setError(getString(R.string.error_field_required));
            focusView = name_login;
        }

        if (username.isEmpty()) {
            name_login.setError(getString(R.string.error_field_required));
            focusView = name_login;
        }

        return focusView == null;
    }

    /**
     * Advances from child 0 to child 1 only when child 0 is showing, so repeated calls do not
     * cycle the flipper past the progress view.
     */
    private void showLoginProgress() {
        ViewFlipper flipper = loginProgressFlipperRef != null ? loginProgressFlipperRef.get() : null;
        if (flipper != null && flipper.getDisplayedChild() == 0) {
            flipper.showNext();
        }
    }

    /**
     * Advances only while child 1 is showing; with two children showNext wraps back to child 0.
     */
    private void hideLoginProgress() {
        ViewFlipper flipper = loginProgressFlipperRef != null ? loginProgressFlipperRef.get() : null;
        if (flipper != null && flipper.getDisplayedChild() == 1) {
            flipper.showNext();
        }
    }

    private void login(String usernameInLowerCase, String password) {
        // The progress view stays shown on success; only the error branch below switches back to
        // the form.
        showLoginProgress();

        // Login user.
        ParseUser.logInInBackground(usernameInLowerCase, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException exception) {
                WelcomeActivity activity = welcomeActivityRef != null ? welcomeActivityRef.get() : null;
                if (activity == null || !isAdded()) {
                    return;
                }
                if (exception == null) {
                    if (listener != null) {
                        Bundle args = new Bundle();
                        args.putInt("result", Activity.RESULT_OK);
                        // Success is reported to the host as RESULT_OK under this fragment's tag;
                        // what happens next is up to the host's onFragmentMessage.
                        listener.onFragmentMessage(TAG, args);
                    }
                } else {
                    // OBJECT_NOT_FOUND, which Parse returns for a wrong username or password, gets
                    // the invalid-login message; other errors are logged and get the generic
                    // failure message.
                    if (exception.getCode() == ParseException.OBJECT_NOT_FOUND) {
                        Toast.makeText(activity, getString(R.string.error_invalid_login), Toast.LENGTH_LONG).show();
                    } else {
                        Log.d(MyTag, exception.toString());
                        Toast.makeText(activity, getString(R.string.error_login_failed), Toast.LENGTH_LONG).show();
                    }
                    hideLoginProgress();
                }

            }
        });
    }

    /**
     * Also resets focusView, which validateInput relies on to decide validity.
     */
    private void clearErrors() {
        name_login.setError(null);
        password_login.setError(null);
        focusView = null;
    }


    private void signUpGoogle() {
        // The intent is started from the fragment, so its result is delivered to this fragment's
        // onActivityResult.
        Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(intent, REQ_CODE);
    }

    /**
     * Google client connection failures are ignored; the Google button still starts the sign-in
     * intent.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are routed by trying Google first: any exception while reading or handling the
        // intent as a Google sign-in falls through to the VK handler, and only if VK does not
        // consume it are the superclass and Parse's Facebook handler called.
        try {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleResult(result);
        } catch (Exception e) {
            if (VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
                @Override
                public void onResult(VKAccessToken res) {
                    // Пользователь успешно авторизовался
                    handleVk(res);
                }

                @Override
                public void onError(VKError error) {
                    // Произошла ошибка авторизации (например, пользователь запретил авторизацию)
                }
            })) {
                // VKSdk.onActivityResult returns true when it handled the result, which ends
                // processing here.
                return;
            }
            super.onActivityResult(requestCode, resultCode, data);
            ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only a successful result is processed; a failed or cancelled Google sign-in shows nothing.
     */
    private void handleGoogleResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount account = result.getSignInAccount();
            String firstname = account.getGivenName();
            String lastname = account.getFamilyName();
            String email = account.getEmail();
            String photourl = account.getPhotoUrl().toString();
            String token = account.getIdToken();
            String userId = account.getId();
            // The account id and ID token go to Parse's google auth provider; names, email and
            // photo URL are passed on for filling in a new user.
            Map<String, String> params = new HashMap<>();
            params.put("id", userId);
            params.put("id_token", token);

            Task<ParseUser> loginTask = ParseUser.logInWithInBackground("google", params);
            // Google supplies no gender or profile URL, so both are passed as null.
            proceedWithUser(loginTask, firstname, lastname, email, photourl, null, null);
        }
    }

    private void handleVk(VKAccessToken res) {
        final String userId = res.userId;
        String token = res.accessToken;
        Map<String, String> params = new HashMap<>();
        params.put("id", userId);
        params.put("access_token", token);

        // The Parse login starts at once and runs alongside the VK profile request;
        // proceedWithUser attaches its continuation only once the profile has arrived.
        final Task<ParseUser> loginTask = ParseUser.logInWithInBackground("vkontakte", params);

        // users.get is sent without user ids, so it describes the token owner; the first list
        // entry supplies names, photo_200 and sex.
        VKRequest vkRequest = VKApi.users().get(VKParameters.from("fields", "photo_200, sex"));
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            // On error only the message is logged, and proceedWithUser is not reached.
            @Override
            public void onError(VKError error) {
                //Вызвается при ошибке. Объект VKError содержит детали
                Log.d("vkon", error.errorMessage);
            }

            @Override
            public void onComplete(VKResponse response) {
                Log.d("vkon", response.json.toString());
                //Вызвается при успехе. Объект VkResponse содержит ответ сервера
                VKApiUserFull user = ((VKList<VKApiUserFull>) response.parsedModel).get(0);
                String sex = "male";
                // VK reports sex as a number; only FEMALE becomes "female", and any other
                // value, including unset, stays "male".
                if (user.sex == VKApiUserFull.Sex.FEMALE)
                    sex = "female";
                // The email comes from the current VK access token, not from the profile response.
                VKAccessToken accessToken = VKAccessToken.currentToken();
                // The profile URL is formed by appending the VK user id to the VK profile prefix.
                proceedWithUser(loginTask, user.first_name, user.last_name, accessToken.email, user.photo_200, sex, "https://vk.com/id" + userId);
            }

        });
    }

    /**
     * Finishes any social login: a failure shows a toast, an existing user gets the progress
     * dialog hidden and the main screen opened, and a new user gets profile fields, a photo upload
     * and a save before the main screen opens.
     */
    private void proceedWithUser(Task<ParseUser> loginTask, final String firstname, final String lastname, final String email, final String photourl, final String gender, final String profileUrl) {
        loginTask.continueWith(new Continuation<ParseUser, Void>() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public Void then(bolts.Task<ParseUser> task) throws Exception {
                // Cancellation is only logged; nothing is shown to the user.
                if (task.isCancelled()) {
                    Log.d(MyTag, "Task cancelled");
                } else if (task.isFaulted()) {
                    Log.d(MyTag, "Save FAIL " + task.getError());
                    final WelcomeActivity activity = welcomeActivityRef.get();
                    if (activity != null) {
                        // The continuation is given no executor and may run off the main thread,
                        // so the toast is posted with runOnUiThread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.error_login_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    final ParseUser pUser = task.getResult();
                    // Only a user created by this login gets fields filled; the passed values are
                    // stored as given, null ones included.
                    if (pUser.isNew()) {
                        pUser.put("firstname", firstname);
                        pUser.put("lastname", lastname);
                        pUser.put("userEmail", email);
                        pUser.put("fullName", firstname + " " + lastname);
                        pUser.put("profileImageURL", photourl);
                        pUser.put("devicetype", "android");
                        // The photo is fetched on a worker thread because the Glide future's get
                        // blocks until the image is loaded.
                        new AsyncTask<String, Void, byte[]>() {
                            @Override
                            protected byte[] doInBackground(String... strings) {
                                byte[] image;
                                try {
                                    // Loads the image at its original size and encodes it as PNG
                                    // at quality 100 before returning the bytes.
                                    image = Glide.with(getContext())
                                            .load(photourl)
                                            .asBitmap()
                                            .toBytes(Bitmap.CompressFormat.PNG, 100)
                                            .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                            .get();
                                } catch (InterruptedException | ExecutionException e) {
                                    e.printStackTrace();
                                    // A failed download yields an empty byte array, which is still
                                    // wrapped in a ParseFile and uploaded below.
                                    image = new byte[0];
                                }

                                return image;
                            }

                            @Override
                            protected void onPostExecute(byte[] resource) {
                                // Runs on the main thread after the download; the file upload and
                                // the user save are both started here, one after the other,
                                // without waiting for each other.
                                parseImageFile = new ParseFile("profileImage.png", resource);
                                parseImageFile.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        parseImageFile = null;
                                    }
                                });
                                // The file is set on the user right after its upload is started,
                                // before that upload has finished.
                                pUser.put("profileImage", parseImageFile);
                                pUser.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        // Only a successful user save hides the progress dialog
                                        // and opens the main screen.
                                        if (e == null) {
                                            WelcomeActivity activity = welcomeActivityRef.get();
                                            AppConfigurator.hideProgressDialog(activity);
                                            launchMain();
                                        } else {
                                            Log.d(MyTag, "Error " + e.getMessage());
                                            // If saving the new user fails, the account is deleted
                                            // and the session logged out, so the next attempt
                                            // starts again as a new user.
                                            pUser.deleteInBackground();
                                            ParseUser.logOutInBackground();
                                        }

                                    }
                                });
                            }
                        }.execute(photourl);
                    } else {
                        // Existing users keep their stored profile and go straight to the main
                        // screen.
                        WelcomeActivity activity = welcomeActivityRef.get();
                        AppConfigurator.hideProgressDialog(activity);
                        launchMain();
                    }
                }
                return null;
            }
        });
    }
}
