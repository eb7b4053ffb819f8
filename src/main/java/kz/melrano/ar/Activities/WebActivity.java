/*
 * Shows a local file or a web address in a WebView under a custom toolbar. Extras of the starting
 * intent choose what to load ("filePath" wins over "urlPath"), the title string resource, and
 * whether the forward, share and reload controls appear. onCreate wires each toolbar icon to the
 * webContent field, hands the flipper and title view to a FocusonWebView client, then loads the
 * content. onNewIntent loads into the same WebView, switching zoom and viewport settings between
 * file and web. Back walks the WebView history before closing the activity.
 */
package kz.melrano.ar.Activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import kz.melrano.ar.Helpers.FocusonWebView;
import kz.melrano.ar.Managers.AppConfigurator;
import kz.melrano.ar.R;

public class WebActivity extends AppCompatActivity {

    private WebSettings webSettings;
    private WebView webContent;

    public WebActivity() {}

    /**
     * Returns null when there is no intent, no extras, or no "filePath" key.
     */
    @Nullable
    private String getFilePath(@Nullable Intent intent) {
        if(intent != null) {
            Bundle arguments = intent.getExtras();
            if(arguments != null)
                return arguments.getString("filePath");
        }
        return null;
    }

    @Nullable
    private String getUrlPath(@Nullable Intent intent) {
        if(intent != null) {
            Bundle arguments = intent.getExtras();
            if(arguments != null)
                return arguments.getString("urlPath");
        }
        return null;
    }

    /**
     * Returns 0 when the extras lack "title" and -1 when there are no extras; onCreate treats both
     * as "no title".
     */
    private int getToolbarTitle(@Nullable Intent intent) {
        if(intent != null) {
            Bundle arguments = intent.getExtras();
            if(arguments != null)
                return arguments.getInt("title");
        }
        return -1;
    }

    /**
     * Controls stay hidden unless the caller passes "showControls" as true.
     */
    private boolean showWebControls(@Nullable Intent intent) {
        if(intent != null) {
            Bundle arguments = intent.getExtras();
            if(arguments != null)
                return arguments.getBoolean("showControls", false);
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Toolbar webToolbar = (Toolbar) findViewById(R.id.webToolBar);
        setSupportActionBar(webToolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // The built-in title is blanked so only the custom webToolbarTitle text shows.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle("");
        }

        Intent intent = getIntent();

        int stringID = getToolbarTitle(intent);
        TextView toolbarTitle = (TextView)findViewById(R.id.webToolbarTitle);
        if(toolbarTitle != null) {
            // Any id of zero or below falls back to settings_title. Otherwise the string is parsed
            // as HTML, so markup such as <b> inside the resource renders as styling.
            if(stringID <= 0)
                toolbarTitle.setText(R.string.settings_title);
            else {
                Spanned title = Html.fromHtml(getString(stringID));
                toolbarTitle.setText(title);
            }
        }

        ImageView webToolbarBack = (ImageView)findViewById(R.id.webToolbarBack);
        if(webToolbarBack != null) {
            // Each toolbar icon's drawable is tinted with colorAccent before its click handler is
            // set.
            AppConfigurator.setIconColor(webToolbarBack.getDrawable(), ContextCompat.getColor(this, R.color.colorAccent));
            webToolbarBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Routes through onBackPressed, so the toolbar arrow first steps back in web
                    // history, exactly like the system back key.
                    WebActivity.this.onBackPressed();
                }
            });
        }

        ImageView webToolbarForward = (ImageView)findViewById(R.id.webToolbarForward);
        if(webToolbarForward != null) {
            AppConfigurator.setIconColor(webToolbarForward.getDrawable(), ContextCompat.getColor(this, R.color.colorAccent));
            webToolbarForward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(webContent != null && webContent.canGoForward())
                        webContent.goForward();
                }
            });
        }

        ImageView webToolbarShare = (ImageView)findViewById(R.id.webToolbarShare);
        if(webToolbarShare != null) {
            AppConfigurator.setIconColor(webToolbarShare.getDrawable(), ContextCompat.getColor(this, R.color.colorAccent));
            webToolbarShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(webContent != null) {
                        // Shares the page currently shown, which may differ from the one first
                        // loaded; nothing is sent when the WebView has no URL yet.
                        String urlToShare = webContent.getUrl();

                        if(!TextUtils.isEmpty(urlToShare)) {
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sharing URL");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, urlToShare);
                            WebActivity.this.startActivity(Intent.createChooser(sharingIntent, "Share via ..."));
                        }
                    }
                }
            });
        }

        ViewFlipper webToolbarFlipper = (ViewFlipper)findViewById(R.id.webToolbarFlipper);
        if(webToolbarFlipper != null) {
            // The reload icon lives inside the flipper, which is also handed to FocusonWebView
            // below.
            ImageView webToolbarReload = (ImageView) webToolbarFlipper.findViewById(R.id.webToolbarReload);
            if (webToolbarReload != null) {
                AppConfigurator.setIconColor(webToolbarReload.getDrawable(), ContextCompat.getColor(this, R.color.colorAccent));
                webToolbarReload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(webContent != null)
                            webContent.reload();
                    }
                });
            }
        }

        // With false, the forward, share and reload controls become GONE, so they take no toolbar
        // space.
        boolean showWebControls = showWebControls(intent);
        setWebControlVisibility(webToolbarForward, showWebControls);
        setWebControlVisibility(webToolbarShare, showWebControls);
        setWebControlVisibility(webToolbarFlipper, showWebControls);

        String filePath = getFilePath(intent);
        String urlPath = getUrlPath(intent);

        // The listeners above read webContent when clicked rather than when built, so assigning it
        // after them still works.
        webContent = (WebView) findViewById(R.id.webContent);
        if(webContent != null) {
            FocusonWebView webViewClient = new FocusonWebView(this, webToolbarFlipper, toolbarTitle);
            webContent.setWebViewClient(webViewClient);

            // Hardware layer on KitKat and later, software layer on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                webContent.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            else
                webContent.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // JavaScript is on, and LOAD_NO_CACHE makes every load, including reload, fetch fresh
            // content.
            webSettings = webContent.getSettings();
            if(webSettings != null) {
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDefaultTextEncodingName("UTF-8");

                // the default is LOAD_DEFAULT
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            }

            if(!TextUtils.isEmpty(filePath)) {
                webContent.loadUrl("file:///" + filePath);
            }
            else if(!TextUtils.isEmpty(urlPath)) {
                // Web pages open zoomed out to fit the screen with pinch zoom enabled, while the
                // on-screen zoom buttons stay hidden.
                if (webSettings != null) {
                    webSettings.setLoadWithOverviewMode(true);
                    webSettings.setUseWideViewPort(true);
                    webSettings.setBuiltInZoomControls(true);
                    webSettings.setDisplayZoomControls(false);
                }
                webContent.loadUrl(urlPath);
            }
        }
    }

    /**
     * Controls missing from the layout (null) are skipped.
     */
    private void setWebControlVisibility(View control, boolean showWebControls) {
        if(control != null) {
            if(showWebControls == true)
                control.setVisibility(View.VISIBLE);
            else
                control.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(webContent != null) {
            String filePath = getFilePath(intent);
            String urlPath = getUrlPath(intent);

            // File loads switch the web-page viewport and zoom settings back off, since an earlier
            // URL load in this same WebView may have switched them on.
            if(!TextUtils.isEmpty(filePath)) {
                if(webSettings != null) {
                    webSettings.setLoadWithOverviewMode(false);
                    webSettings.setUseWideViewPort(false);
                    webSettings.setBuiltInZoomControls(false);
                    webSettings.setDisplayZoomControls(true);
                }
                webContent.loadUrl("file:///" + filePath);
            }
            else if(!TextUtils.isEmpty(urlPath)) {
                if(webSettings != null) {
                    webSettings.setLoadWithOverviewMode(true);
                    webSettings.setUseWideViewPort(true);
                    webSettings.setBuiltInZoomControls(true);
                    webSettings.setDisplayZoomControls(false);
                }
                webContent.loadUrl(urlPath);
            }
        }

        // Clears the stored intent, so later getIntent calls return null instead of the launch
        // intent.
        setIntent(null);
    }

    @Override
    public void onBackPressed() {
        // Steps back through WebView history until none is left, and only then lets the activity
        // close.
        if(webContent != null && webContent.canGoBack()) {
            webContent.goBack();
        }
        else
            super.onBackPressed();
    }
}
