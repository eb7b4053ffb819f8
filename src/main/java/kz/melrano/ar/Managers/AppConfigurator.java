/*
 * Application subclass that, at start-up, stores itself as a static instance, creates the Otto bus
 * that carries request results, and initialises Parse from string resources, then the Facebook
 * SDK, Parse's Facebook link, VK and Realm. Its static helpers are shared by the screens: hiding
 * the keyboard, a single progress dialog tracked through weak references, tinting icons, Glide
 * image loading with a progress bar, resolving a commenter's avatar through a Parse user query
 * with a caller-owned cache, and relative comment times.
 */
package kz.melrano.ar.Managers;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.FacebookSdk;
import com.parse.GetCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.vk.sdk.VKSdk;

import io.realm.Realm;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kz.melrano.ar.R;

/**
 * The application: sets up Parse, Facebook, VK and Realm, owns the event bus, and holds the small
 * UI helpers the screens share.
 */
public class AppConfigurator extends Application {
    /**
     * Set in onCreate; getInstance returns null before then, and getCommentDateString reads this
     * field directly.
     */
    private static AppConfigurator instance;
    /**
     * Weak references let a dialog and its activity be collected once the activity is gone.
     * Together with progressOwnerRef, this records which context showed the current dialog.
     */
    private static WeakReference<ProgressDialog> progressDialogRef;
    private static WeakReference<Context> progressOwnerRef;
    private Bus bus;

    public static AppConfigurator getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Responses are posted from request threads, so the bus accepts any thread.
        bus = new Bus(ThreadEnforcer.ANY);
        // The application id and server URL come from string resources.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .build());
        FacebookSdk.sdkInitialize(this);
        ParseFacebookUtils.initialize(this);
        VKSdk.initialize(this);
        Realm.init(this);
    }

    public Bus getBus() {
        return bus;
    }

    /**
     * Folder for the camera shot and the cropped avatar; the FileProvider shares it.
     */
    public String getScreenshotDirPath() {
        // Only builds the path; the folder itself is not created here.
        return new File(getFilesDir(), "screenshots").getPath();
    }

    public static void hideKeyboard(Activity activity) {
        // With no focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * One dialog at a time: a new one replaces the one still shown.
     */
    public static void showProgressDialog(String title, String message, Context context) {
        // A ProgressDialog needs an activity window, so an application context or a finishing
        // activity is ignored.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) return;
        // Passing null hides whichever dialog is current, whoever showed it.
        hideProgressDialog(null);
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
        progressDialogRef = new WeakReference<>(dialog);
        progressOwnerRef = new WeakReference<>(context);
    }

    /**
     * Hides the dialog shown for this context; a null context hides any.
     */
    public static void hideProgressDialog(Context context) {
        ProgressDialog dialog = progressDialogRef != null ? progressDialogRef.get() : null;
        // The identity check stops one screen from closing a dialog another screen opened; if the
        // dialog was already collected, nothing happens.
        if (dialog != null && (context == null || progressOwnerRef.get() == context)) {
            if (dialog.isShowing()) dialog.dismiss();
            progressDialogRef = null;
        }
    }

    public static void setIconColor(Drawable icon, int color) {
        if (icon != null) {
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // drawables loaded from the same resource.
            icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public static void setIconColor(MenuItem item, int color) {
        if (item != null) setIconColor(item.getIcon(), color);
    }

    public static void loadImage(RequestManager glide, String url, ProgressBar progressBar, ImageView imageView, int placeholder) {
        loadImage(glide, url, progressBar, imageView, placeholder, false);
    }

    /**
     * Shows the progress bar until the image or its placeholder is in place. With noCache the
     * image is fetched again every time (an avatar file can change).
     */
    public static void loadImage(RequestManager glide, String url, final ProgressBar progressBar, ImageView imageView, int placeholder, boolean noCache) {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        // The placeholder also serves as the error image.
        DrawableRequestBuilder<String> request = glide.load(url).placeholder(placeholder).error(placeholder)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                        // Returning false lets Glide go on to set the error or loaded drawable
                        // itself; the listener only hides the bar.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                        return false;
                    }
                });
        // Skips both the memory cache and the disk cache for this one request.
        if (noCache) request = request.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
        request.into(imageView);
    }

    /**
     * Loads the avatar of the comment's author: the user's avatarUrl, else the URL of their
     * profileImage file. URLs found are kept in the cache by user id.
     */
    public static void setCommentAvatar(final RequestManager glide, final ProgressBar progressBar, final ImageView imageView,
                                        final String userId, final int placeholder, final Map<String, String> cache) {
        // With no user id the placeholder is shown at once and no query is made.
        if (TextUtils.isEmpty(userId)) {
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            imageView.setImageResource(placeholder);
        } else if (cache != null && cache.containsKey(userId)) {
            // A cached URL skips the Parse query entirely.
            loadImage(glide, cache.get(userId), progressBar, imageView, placeholder);
        } else {
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            // Fetches the user by object id in the background; the view is updated from the
            // callback.
            ParseUser.getQuery().getInBackground(userId, new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    String url = null;
                    if (e == null && user != null) {
                        url = user.getString("avatarUrl");
                        ParseFile file = user.getParseFile("profileImage");
                        // avatarUrl takes priority; the profileImage file URL is used only when
                        // avatarUrl is empty.
                        if (TextUtils.isEmpty(url) && file != null) url = file.getUrl();
                    }
                    if (TextUtils.isEmpty(url)) {
                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                        imageView.setImageResource(placeholder);
                    } else {
                        // Only found URLs are cached, so a user without an avatar is queried again
                        // every time.
                        if (cache != null) cache.put(userId, url);
                        loadImage(glide, url, progressBar, imageView, placeholder);
                    }
                }
            });
        }
    }

    /**
     * "только что" under a minute, minutes under an hour, hours under a day, else the date.
     */
    public static String getCommentDateString(long timeMillis, long nowMillis) {
        // Integer division rounds down, so 59,999 ms gives 0 minutes; a time in the future gives a
        // negative count, which also takes the first branch.
        long minutes = (nowMillis - timeMillis) / 60000L;
        if (minutes < 1) {
            return instance.getString(R.string.comments_time_just_now);
        } else if (minutes < 60) {
            return instance.getString(R.string.comments_time_minutes_ago, minutes);
        } else if (minutes < 24 * 60) {
            // For example, 150 minutes shows as 2 hours.
            return instance.getString(R.string.comments_time_hours_ago, minutes / 60);
        }
        // A day or older shows the day, the Russian month name and the time, in the device's
        // default time zone.
        return new SimpleDateFormat("dd MMMM, HH:mm", new Locale("ru")).format(new Date(timeMillis));
    }
}
