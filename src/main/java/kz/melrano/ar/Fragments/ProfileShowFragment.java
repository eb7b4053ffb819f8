/*
 * Shows the signed-in Parse user's profile as an avatar plus a styled name line, under a toolbar
 * whose navigation button opens profile editing and whose menu item opens settings. onCreateView
 * reads the current user once, keeps the avatar view and its progress bar behind weak references,
 * and calls displayAvatar then fillOutProfile. When the edit screen returns OK, onActivityResult
 * refetches the user in the background and reruns those same two methods. When settings returns
 * OK, the app goes to the welcome screen and the host activity finishes. Avatar loading obeys the
 * Wi-Fi-only preference.
 */
package kz.melrano.ar.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kz.melrano.ar.Activities.EditProfileActivity;
import kz.melrano.ar.Activities.MainActivity;
import kz.melrano.ar.Activities.QuestionsActivity;
import kz.melrano.ar.Activities.SettingsActivity;
import kz.melrano.ar.Activities.WelcomeActivity;
import kz.melrano.ar.Managers.AppConfigurator;
import kz.melrano.ar.Managers.ConnectionManager;
import kz.melrano.ar.Managers.PrefManager;
import kz.melrano.ar.R;

public class ProfileShowFragment extends Fragment {

	private static String TAG = ProfileShowFragment.class.getSimpleName();

	/**
	 * Set in onAttach, where the cast means the fragment must be attached to a MainActivity or a
	 * ClassCastException is thrown.
	 */
	private WeakReference<MainActivity> mainActivityRef;

	/**
	 * Request codes that let onActivityResult tell a settings result apart from an edit-profile
	 * result.
	 */
	private final int ACTIVITY_RESULT_LOGOUT = 2345;
	private final int ACTIVITY_RESULT_PROFILE_UPDATE = 3456;

	private WeakReference<CircularImageView> avatarRef;
	private WeakReference<ProgressBar> avatarProgressBarRef;
	private AppCompatTextView profileData;
	private Button questionBtn;

	private Bitmap avaBitmap;

	/**
	 * Taken from ParseUser.getCurrentUser() in onCreateView and replaced by the refetched object
	 * after an edit; when it is null, onCreateView binds no avatar or profile views.
	 */
	private ParseUser user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		mainActivityRef = new WeakReference<>((MainActivity) activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (mainActivityRef != null) {
			mainActivityRef.clear();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Paired with the unregister in onDestroyView, so each created view holds exactly one
		// registration.
		AppConfigurator.getInstance().getBus().register(this);

		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_profile_show, container, false);

		Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolBar);
		toolbar.setTitle("");
		// The edit icon sits in the navigation slot, so tapping it reaches onOptionsItemSelected
		// as android.R.id.home and opens EditProfileActivity.
		toolbar.setNavigationIcon(R.drawable.ic_edit_black_24dp);
		MainActivity activity = null;
		if (mainActivityRef != null) {
			activity = mainActivityRef.get();
		}
		if (activity != null) {
			// The icon is tinted white before the toolbar is handed to the activity; both steps
			// are skipped if the activity reference is already cleared.
			AppConfigurator.setIconColor(toolbar.getNavigationIcon(), (ContextCompat.getColor(activity, R.color.white)));
			activity.setSupportActionBar(toolbar);
		}
		((TextView) root.findViewById(R.id.toolbarTitle)).setText(R.string.profile_title);
		// Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
		setHasOptionsMenu(true);
		questionBtn = (Button) root.findViewById(R.id.questionBtn);
		questionBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(AppConfigurator.getInstance(), QuestionsActivity.class);
				startActivity(intent);
			}
		});

		user = ParseUser.getCurrentUser();
		if (user != null) {
			avatarRef = new WeakReference<CircularImageView>((CircularImageView) root.findViewById(R.id.profileAvatar));
			ProgressBar avatarProgressBar = (ProgressBar) root.findViewById(R.id.profileAvatarProgress);
			avatarProgressBarRef = new WeakReference<>(avatarProgressBar);
			displayAvatar();

			profileData = (AppCompatTextView) root.findViewById(R.id.profileData);
			fillOutProfile();
		}

		return root;
	}

	/**
	 * Does nothing unless the activity, avatar view and progress bar are all still reachable. It
	 * first works out whether syncing is allowed, then picks a source: a non-empty "avatarUrl"
	 * string wins, otherwise the URL of the "profileImage" ParseFile is used. With a source but no
	 * sync allowed, a toast gives the reason and the placeholder is shown; with no source, the
	 * placeholder is shown without a toast.
	 */
	private void displayAvatar() {
		MainActivity activity = null;
		if (mainActivityRef != null) {
			activity = mainActivityRef.get();
		}
		CircularImageView avatar = null;
		if (avatarRef != null) {
			avatar = avatarRef.get();
		}
		ProgressBar avatarProgressBar = null;
		if (avatarProgressBarRef != null) {

			avatarProgressBar = avatarProgressBarRef.get();
		}

		if (avatar != null && activity != null && avatarProgressBar != null) {
			boolean canSync = true;
			String toastText;
			// Example: Wi-Fi-only is on and only mobile data is up, so canSync becomes false and
			// the toast text is no_wifi_to_sync; with the preference off, any available network is
			// enough.
			if (PrefManager.isWifiOnly(activity)) {
				if (ConnectionManager.isWifiAvailable(activity)) {
					// The empty text is only set on branches where canSync stays true, and those
					// branches never show it.
					toastText = "";
				} else {
					canSync = false;
					toastText = getString(R.string.no_wifi_to_sync);
				}
			} else {
				if (ConnectionManager.isNetworkAvailable(activity)) {
					toastText = "";
				} else {
					canSync = false;
					toastText = getString(R.string.no_internet_to_sync);
				}
			}

			String url = user.getString("avatarUrl");
			if (TextUtils.isEmpty(url)) {
				ParseFile parseFile = user.getParseFile("profileImage");
				if (parseFile != null && !TextUtils.isEmpty(parseFile.getUrl())) {
					if (canSync) {
						url = parseFile.getUrl();
                        // This call passes a trailing true that the avatarUrl call below does not
                        // pass.
                        AppConfigurator.loadImage(Glide.with(this), url, avatarProgressBar, avatar, R.drawable.ic_avatar_white, true);
					} else {
						Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
						avatar.setImageResource(R.drawable.ic_avatar_white);
						// The progress bar is hidden here by hand because no load will run to hide
						// it.
						avatarProgressBar.setVisibility(View.GONE);
					}
				} else {
					avatarProgressBar.setVisibility(View.GONE);
					avatar.setImageResource(R.drawable.ic_avatar_white);
				}
			} else {
				if (canSync) {
					AppConfigurator.loadImage(Glide.with(this), url, avatarProgressBar, avatar, R.drawable.ic_avatar_white);
				} else {
					Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
					avatar.setImageResource(R.drawable.ic_avatar_white);
					avatarProgressBar.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Builds one spannable line from "firstname" and "lastname". A missing first name becomes "",
	 * so its length is always a valid span bound. Example: "Ann" and "Lee" give "Ann Lee"; the
	 * whole text is drawn at 1.25x, and characters 3 to 7 (" Lee") are black and bold. If there is
	 * no last name, both of those spans are zero-length at the end. profileData must already be
	 * bound, which onCreateView does first.
	 */
	private void fillOutProfile() {
		// profile data
		String profUserData = user.getString("firstname");
		if (TextUtils.isEmpty(profUserData)) {
			profUserData = "";
		}
		String fullUserData = profUserData;
		String lastName = user.getString("lastname");
		if (!TextUtils.isEmpty(lastName)) {
			fullUserData += " " + lastName;
		}
		String bday = user.getString("bday");

		if (!TextUtils.isEmpty(bday)) {
			try {
				long dateBirthday = Long.parseLong(bday);
				dateBirthday = dateBirthday * 1000L;
				Calendar calendar = Calendar.getInstance();
				int due_year;
				int due_month;
				int due_day;
				int age;
				due_year = calendar.get(Calendar.YEAR);
				due_month = calendar.get(Calendar.MONTH);
				due_day = calendar.get(Calendar.DAY_OF_MONTH);
				calendar.setTime(new Date(dateBirthday));
				age = due_year - calendar.get(Calendar.YEAR);
				if (due_month < calendar.get(Calendar.MONTH)) {
					age--;
				} else if (due_month == calendar.get(Calendar.MONTH)) {
					if (due_day < calendar.get(Calendar.DAY_OF_MONTH)) {
						age--;
					}
				}

				if (age > 0) {
					if (age == 1) {
						String.format(new Locale("ru"), "%d год", age);
					} else {
						if (age < 5) {
							String.format(new Locale("ru"), "%d года", age);
						} else {
							String.format(new Locale("ru"), "%d лет", age);
						}
					}
				}
			} catch (NumberFormatException e) {
			}
		}
		// The size span covers the full text, and the colour and bold spans start where the first
		// name ends.
		SpannableString userData = new SpannableString(fullUserData);
		userData.setSpan(new RelativeSizeSpan(1.25f), 0, fullUserData.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		userData.setSpan(new ForegroundColorSpan(Color.BLACK), profUserData.length(), fullUserData.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		userData.setSpan(new StyleSpan(Typeface.BOLD), profUserData.length(), fullUserData.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		profileData.setText(userData);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_profile, menu);
		MainActivity activity = null;
		if (mainActivityRef != null) {
			activity = mainActivityRef.get();
		}
		if (activity != null) {
			// The settings icon is tinted white only while the activity is still reachable.
			AppConfigurator.setIconColor(menu.findItem(R.id.action_settings), ContextCompat.getColor(activity, R.color.white));
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Settings is opened with the logout request code and the edit icon with the
		// profile-update code; any other item goes to the superclass.
		boolean retValue = true;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.action_settings:
				intent = new Intent(AppConfigurator.getInstance(), SettingsActivity.class);
				startActivityForResult(intent, ACTIVITY_RESULT_LOGOUT);
				break;
			case android.R.id.home:
				intent = new Intent(AppConfigurator.getInstance(), EditProfileActivity.class);
				startActivityForResult(intent, ACTIVITY_RESULT_PROFILE_UPDATE);
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
				break;
		}
		return retValue;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MainActivity activity = null;
		if (mainActivityRef != null) {
			activity = mainActivityRef.get();
		}
		if (activity != null) {
			// A RESULT_OK from settings is treated as sign-out. The welcome screen is started with
			// CLEAR_TOP and SINGLE_TOP, and the host is finished so that Back cannot return to
			// this profile.
			if (requestCode == ACTIVITY_RESULT_LOGOUT && resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent(AppConfigurator.getInstance(), WelcomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				activity.finish();
			} else if (requestCode == ACTIVITY_RESULT_PROFILE_UPDATE && resultCode == Activity.RESULT_OK) {
				// This uses the same connectivity rule as displayAvatar but shows no toast;
				// without a connection the screen keeps the data it already shows.
				boolean canSync = false;
				if (PrefManager.isWifiOnly(activity)) {
					if (ConnectionManager.isWifiAvailable(activity)) {
						canSync = true;
					}
				} else {
					if (ConnectionManager.isNetworkAvailable(activity)) {
						canSync = true;
					}
				}
				if (canSync) {
					user.fetchInBackground(new GetCallback<ParseObject>() {
						@Override
						public void done(ParseObject parseObject, ParseException e) {
							// The callback can arrive after the fragment has left its activity, so
							// its results are used only while isAdded() is true and no error
							// occurred.
							if (e == null && isAdded()) {
								user = (ParseUser) parseObject;

								displayAvatar();
								fillOutProfile();
							}
						}
					});
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Clearing these references makes any later displayAvatar call do nothing instead of
		// touching views that are gone.
		if (avatarRef != null) {
			avatarRef.clear();
		}
		questionBtn = null;

		if (avaBitmap != null) {
			avaBitmap.recycle();
			avaBitmap = null;
		}

		if (avatarProgressBarRef != null) {
			avatarProgressBarRef.clear();
		}
		AppConfigurator.getInstance().getBus().unregister(this);
		// The progress dialog is hidden through AppConfigurator when the view is torn down.
		AppConfigurator.hideProgressDialog(getContext());
		super.onDestroyView();
	}
}
