/*
 * Collects sign-up fields (username, phone, optional email, password and its repeat), checks them
 * locally, and creates a Parse user in the background. onAttach keeps the host activity weakly and
 * also as the listener. onCreateView binds the toolbar and fields only while that activity is
 * alive, and each click checks the network, then runs attemptRegister, which validates and calls
 * register. The sign-up callback touches the UI only if the fragment is still added and the
 * activity still exists, and on success completeProfile reports to the listener.
 */
package kz.melrano.ar.Fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.melrano.ar.Activities.WelcomeActivity;
import kz.melrano.ar.Helpers.OnFragmentInteractionListener;
import kz.melrano.ar.Managers.AppConfigurator;
import kz.melrano.ar.Managers.ConnectionManager;
import kz.melrano.ar.R;

public class RegisterEmailFragment extends Fragment {
    /**
     * completeProfile sends this simple class name so the listener can tell which fragment the
     * message came from.
     */
    private static final String TAG = RegisterEmailFragment.class.getSimpleName();
    private static final String MyTag = "MyTag";
    private WeakReference<WelcomeActivity> welcomeActivityRef;
    private OnFragmentInteractionListener listener;
    /**
     * Passwords shorter than this are rejected: a five-character password fails, a six-character
     * one passes this check.
     */
    private int passwordMinLength = 6;
    private EditText telephone_register, login_register, email_register, password_register, repeate_password_register;
    private View focusView;
    private Button button_register;

    public RegisterEmailFragment(){
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a WelcomeActivity; any other context throws ClassCastException at this
        // cast, before the listener check below runs.
        welcomeActivityRef = new WeakReference<WelcomeActivity>((WelcomeActivity)context);
        // This makes sure that the container activity has implemented the callback interface.
        try {
            listener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement OnFragmentInteractionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener=null;
        if (welcomeActivityRef != null) {
            // Clears the reference so a late sign-up callback sees a null activity and skips its
            // UI work.
            welcomeActivityRef.clear();
        }
    }

    @Override
    public void onDestroyView() {
        // Nullify all view references
        login_register =null;
        telephone_register=null;
        email_register = null;
        password_register = null;
        repeate_password_register = null;
        button_register =null;
        focusView = null;
        // Hides a progress dialog left open by a sign-up still running when the view goes away.
        AppConfigurator.hideProgressDialog(getContext());

        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.fragment_register_email, container, false);

        // Without a live activity nothing below is bound, so the fields and button stay null and
        // the returned view has no click handling.
        if (welcomeActivityRef != null) {
            final WelcomeActivity activity = welcomeActivityRef.get();
            Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolBar);
            toolbar.setTitle("");

            if (activity != null) {
                activity.setSupportActionBar(toolbar);
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(true);
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_back_whit);
                    actionBar.setHomeAsUpIndicator(drawable);
                }
                setHasOptionsMenu(true);

                //EDIT TEXT HOLDER
                login_register = (EditText) root.findViewById(R.id.login_register);
                // The username and password fields start out showing the required-field error
                // before any input; validateInput clears and resets these errors on each attempt.
                login_register.setError(getString(R.string.error_field_required));

                telephone_register = (EditText) root.findViewById(R.id.telephone_register);
                email_register = (EditText) root.findViewById(R.id.email_register);
                password_register = (EditText) root.findViewById(R.id.password_register);
                password_register.setError(getString(R.string.error_field_required));

                repeate_password_register = (EditText) root.findViewById(R.id.password_login);
                button_register = (Button) root.findViewById(R.id.button_login);
                button_register.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Connectivity is checked on every click; without it only a toast appears
                        // and no validation runs.
                        if(ConnectionManager.isNetworkAvailable(activity)){
                            attemptRegister();
                        } else {
                            Toast.makeText(activity, getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }

        return root;
    }

    // Safe method to return string from EditText
    private String getEditTextString(EditText editText){
        // A null field or null text becomes the empty string, so validateInput treats it as an
        // empty entry rather than throwing.
        return editText != null && editText.getText() != null ?
                editText.getText().toString(): "";
    }

    private void attemptRegister() {
        final String username = getEditTextString(login_register);
        final String password = getEditTextString(password_register);
        final String repassword = getEditTextString(repeate_password_register);
        final String email = getEditTextString(email_register);
        final String telephone = getEditTextString(telephone_register);

        // On failure focusView is never null here, since every failing branch in validateInput
        // sets it.
        if (validateInput(username, email, password, repassword)) {
            // The username is lowercased before sign-up, so "Alex" and "alex" register as the same
            // name; email and phone go through as typed.
            register(username.toLowerCase(), email, password, telephone);
        } else {
            focusView.requestFocus();
        }
    }

    private void register(String usernameInLowerCase, String email, String password, String telephone) {
        // The dialog is shown before the request. The callback hides it only when the fragment is
        // still attached; otherwise onDestroyView does.
        AppConfigurator.showProgressDialog(getString(R.string.progress_dialog_title), getString(R.string.progress_register_message), getContext());

        ParseUser user = new ParseUser();
        user.setUsername(usernameInLowerCase);
        user.setPassword(password);
        if(!TextUtils.isEmpty(email)) user.setEmail(email);
        if(!TextUtils.isEmpty(telephone)) user.put("phone", telephone);
        user.put("devicetype", "android");
        // The sign-up runs off the main thread, and done may arrive after the fragment is gone,
        // hence the isAdded and activity checks inside.
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (isAdded() && welcomeActivityRef != null) {
                    WelcomeActivity activity = welcomeActivityRef.get();
                    if (activity != null) {
                        AppConfigurator.hideProgressDialog(getContext());
                        if (e == null) {
                            Toast.makeText(activity, getString(R.string.email_register_done), Toast.LENGTH_SHORT).show();
                            completeProfile();
                        } else {
                            // A username already taken gets its own message. Every other
                            // failure gets the generic message.
                            if (e.getCode() == ParseException.USERNAME_TAKEN) {
                                Toast.makeText(activity, getString(R.string.error_duplicate_username), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity, getString(R.string.error_email_register_failed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        });
    }

    private void completeProfile() {
        final Bundle completeBundle = new Bundle();
        completeBundle.putInt("result", Activity.RESULT_OK);
        listener.onFragmentMessage(TAG, completeBundle);
    }

    private boolean validateInput(String username, String email, String password, String repassword) {
        // Old errors are cleared first so a field fixed since the last attempt no longer shows its
        // message.
        clearErrors();
        boolean result = true;
        // Every check runs even after one fails, so all bad fields get errors. focusView ends on
        // the last failing field; for example, an empty username plus a bad email focuses the
        // email field.
        if (TextUtils.isEmpty(username)) {
            login_register.setError(getString(R.string.error_field_required));
            focusView = login_register;
            result = false;
        }
        // The password checks are exclusive and ordered: empty, then shorter than
        // passwordMinLength, then different from the repeat; only the first hit is reported. For
        // example, "abc" with repeat "abd" reports the length error, not the mismatch.
        if (TextUtils.isEmpty(password)) {
            password_register.setError(getString(R.string.error_field_required));
            focusView = password_register;
            result = false;
        } else if (password.length() < passwordMinLength) {
            password_register.setError(getString(R.string.error_invalid_password));
            focusView = password_register;
            result = false;
        }  else if (!password.contentEquals(repassword)) {
            password_register.setError(getString(R.string.error_invalid_confirm_password));
            focusView = password_register;
            result = false;
        }
        // Email is optional: an empty one passes, and only a non-empty value must match
        // Patterns.EMAIL_ADDRESS as a whole string.
        if (!TextUtils.isEmpty(email) && !isValidEmail(email)) {
            email_register.setError(getString(R.string.error_invalid_email));
            focusView = email_register;
            result = false;
        }
        return result;
    }

    private boolean isValidEmail(String email) {
        Pattern pattern;
        Matcher matcher;
        pattern = Patterns.EMAIL_ADDRESS;
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    private void clearErrors(){
        login_register.setError(null);
        password_register.setError(null);
        repeate_password_register.setError(null);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow hides the keyboard and acts as Back; the item counts as handled
                // even if the activity is already gone.
                if (welcomeActivityRef != null) {
                    WelcomeActivity activity = welcomeActivityRef.get();
                    if (activity != null) {
                        AppConfigurator.hideKeyboard(activity);
                        activity.onBackPressed();
                    }
                }
                result = true;
                break;
            default:
                result =  super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
