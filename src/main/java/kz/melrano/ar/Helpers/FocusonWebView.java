/*
 * Routes link clicks inside a WebView and keeps optional page controls in step with loading.
 * Non-web links are ignored (about:), sent to MainActivity (the app's own scheme), or opened by
 * another app, with a Play Store web page as the fallback for market links. Web links from the
 * details or main screens open in WebActivity, while inside WebActivity they load in place. The
 * page callbacks flip a ViewFlipper between its progress child 0 and the reload button and copy
 * the page title into a text view.
 */
package kz.melrano.ar.Helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import kz.melrano.ar.Activities.DetailsActivity;
import kz.melrano.ar.Activities.MainActivity;
import kz.melrano.ar.Activities.QuestionsDetailsActivity;
import kz.melrano.ar.Activities.WebActivity;
import kz.melrano.ar.R;

/**
 * Class is responsible for proper web view work.
 */
public class FocusonWebView extends WebViewClient {
    // maps original urls to the urls finally loaded
    private Map<String, String> urlsMap = new HashMap<>();
    private WeakReference<Context> mContext;
    private WeakReference<ViewFlipper> progressReloadFlipperRef;
    private WeakReference<TextView> titleRef;
    private String defaultTitle;
    private final String APP_SCHEME = "sberbank-ar://";
    private final String MARKET_SCHEME = "market";

    /**
     * With only a context, the flipper and title references stay null, so the page callbacks skip
     * the control updates.
     */
    public FocusonWebView(Context context) {
        this.mContext = new WeakReference<Context>(context);
    }

    public FocusonWebView(Context context, ViewFlipper viewFlipper, TextView titleTextView) {
        this.mContext = new WeakReference<Context>(context);
        this.progressReloadFlipperRef = new WeakReference<ViewFlipper>(viewFlipper);
        this.titleRef = new WeakReference<TextView>(titleTextView);
        this.defaultTitle = context.getString(R.string.settings_title); // set default web view title
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // With no context or an empty url this returns false, and the WebView loads the url
        // itself.
        if (mContext != null && mContext.get() != null && !TextUtils.isEmpty(url)) {
            if (!URLUtil.isNetworkUrl(url)) {
                if (URLUtil.isAboutUrl(url)) { // ignore about: urls
                    return true;
                } else if (url.startsWith(APP_SCHEME)) { // check whether application scheme to handle
                    Intent schemeIntent = new Intent(mContext.get(), MainActivity.class);
                    schemeIntent.setData(Uri.parse(url));
                    mContext.get().startActivity(schemeIntent);
                    return true;
                } else { // launch deep link
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        mContext.get().startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        if (url.startsWith(MARKET_SCHEME)) {
                            Uri uri = Uri.parse(url);
                            view.loadUrl("http://play.google.com/store/apps/"
                                    + uri.getHost() + "?" + uri.getQuery());
                        }
                    }
                    // The WebView cannot load such a scheme itself either.
                    return true;
                }
            } else {
                // Web links from these screens open in a separate WebActivity with controls shown
                // and the app-name resource id as title. CLEAR_TOP with SINGLE_TOP reuses an
                // existing WebActivity in the task rather than stacking another.
                if (mContext.get() instanceof DetailsActivity || mContext.get() instanceof MainActivity) {
                    Intent intent = new Intent(mContext.get(), WebActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("urlPath", url);
                    bundle.putInt("title", R.string.app_name);
                    bundle.putBoolean("showControls", true);
                    intent.putExtras(bundle);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mContext.get().startActivity(intent);
                    return true;
                } else if (mContext.get() instanceof QuestionsDetailsActivity || mContext.get() instanceof MainActivity) {
                    Intent intent = new Intent(mContext.get(), WebActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("urlPath", url);
                    bundle.putInt("title", R.string.app_name);
                    bundle.putBoolean("showControls", true);
                    intent.putExtras(bundle);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mContext.get().startActivity(intent);
                    return true;
                } else if(mContext.get() instanceof WebActivity) {
                    view.loadUrl(url);
                    return false;
                }
            }
        }
        // Any other host context lets the WebView load the url normally.
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view,url);
        // Add initial url to map
        String originalUrl = view.getOriginalUrl();
        // Maps the view's original url to the url that finished loading. It skips a null original,
        // the literal "url" in any case, and a finished url already used as a key.
        if (originalUrl != null && !originalUrl.equalsIgnoreCase("url") && !urlsMap.containsKey(url)) {
            urlsMap.put(originalUrl, url);
        }
        // Switch from progressBar to reload button in the controls
        if (progressReloadFlipperRef != null && progressReloadFlipperRef.get() != null) {
            // Child 0 is the progress indicator; moving on from it shows the reload button once
            // loading ends.
            if (progressReloadFlipperRef.get().getDisplayedChild() == 0) {
                progressReloadFlipperRef.get().showNext();

            }
        }
        // Set web page title in controls
        if (titleRef != null && titleRef.get() != null) {
            final String currentWebViewTitle = titleRef.get().getText().toString();
            // The page title replaces the text unless the view already shows the default title; an
            // empty view is always filled.
            if (TextUtils.isEmpty(currentWebViewTitle) || !currentWebViewTitle.equalsIgnoreCase(defaultTitle)) {
                titleRef.get().setText(view.getTitle());
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        //Switch from reload to progressBar in the controls
        if (progressReloadFlipperRef != null && progressReloadFlipperRef.get() != null &&
                progressReloadFlipperRef.get().getDisplayedChild() != 0) {
            // Any child other than 0 means the reload button is showing; showNext moves on and
            // wraps back to child 0 from the last child.
            progressReloadFlipperRef.get().showNext();
        }
    }
}
