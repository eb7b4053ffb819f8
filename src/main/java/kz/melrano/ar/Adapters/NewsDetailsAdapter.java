/*
 * Builds one scrolling page per news item for a pager backed by Realm results, showing a top
 * image, title, subtitle, formatted date, like count and icon, HTML body and comment count.
 * instantiateItem fills a page and records its likes area and comment header and footer in
 * SparseArrays keyed by pager position. setLikesCount, setLikedIcon and showComments read those
 * views back, so updateLikes and updateComments can refresh a page that is on screen after its
 * data changes; destroyItem drops the entries when the page leaves. Tapping likes sends a like
 * request through ApiRequestManager, while tapping comments posts an interaction event on the app
 * bus targeted at NewsDetailsFragment's tag.
 */
package kz.melrano.ar.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.bumptech.glide.RequestManager;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.parse.ParseUser;

import io.realm.RealmResults;
import io.realm.Sort;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import kz.melrano.ar.Fragments.NewsDetailsFragment;
import kz.melrano.ar.Helpers.FocusonWebView;
import kz.melrano.ar.Helpers.OnFragmentInteractionEvent;
import kz.melrano.ar.Helpers.RealmPagerAdapter;
import kz.melrano.ar.Managers.ApiRequestManager;
import kz.melrano.ar.Managers.AppConfigurator;
import kz.melrano.ar.Model.NewsItem;
import kz.melrano.ar.R;

import org.json.JSONObject;

public class NewsDetailsAdapter extends RealmPagerAdapter<NewsItem> {

	/**
	 * Held weakly, so get() may return null once the context is collected; it is read when the
	 * inflater is built and again for each page's web view client.
	 */
	private WeakReference<Context> contextRef;
	private LayoutInflater inflater;
	/**
	 * Built once in the constructor with the Russian locale and the device's default time zone,
	 * taken from Calendar.getInstance(); the pattern gives day, full month name, hours and
	 * minutes.
	 */
	private SimpleDateFormat localFormat;
	private Calendar calendar;
	private RequestManager glide;

	/**
	 * These three maps have entries only for positions currently instantiated: they are filled in
	 * instantiateItem and cleared in destroyItem. The two comment maps get an entry only when the
	 * item allows comments.
	 */
	private SparseArray<LinearLayoutCompat> footerCommentsViews;
	private SparseArray<LinearLayoutCompat> headerLikesViews;
	private SparseArray<LinearLayoutCompat> headerCommentsViews;

	public NewsDetailsAdapter(RealmResults<NewsItem> results, Context context, RequestManager glide) {
		super(results);
		this.contextRef = new WeakReference<>(context);
		this.glide = glide;

		this.inflater = LayoutInflater.from(this.contextRef.get());

		calendar = Calendar.getInstance();
		final TimeZone localTimeZone = calendar.getTimeZone();
		localFormat = new SimpleDateFormat("dd MMMM, HH:mm", new Locale("ru"));
		localFormat.setTimeZone(localTimeZone);

		footerCommentsViews = new SparseArray<>();
		headerLikesViews  = new SparseArray<>();
		headerCommentsViews = new SparseArray<>();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated without attaching to the container, because the method adds the page itself at
		// index 0 further down.
		final ScrollView detailsContent = (ScrollView) inflater.inflate(R.layout.news_details_pager_item_card_percent, container, false);
		final NewsItem newsDetailsItem = this.getItem(position);
		// A null or no longer valid item still yields the bare inflated layout, which is added and
		// returned so the pager has an object for this position.
		if (newsDetailsItem != null && newsDetailsItem.isValid()) {
			if (!TextUtils.isEmpty(newsDetailsItem.getThumb_url())) {
				RoundedImageView newsDetailsTopImage = (RoundedImageView) detailsContent.findViewById(R.id.newsDetailsTopImage);
				ProgressBar newsDetailsTopImageProgress = (ProgressBar) detailsContent.findViewById(R.id.newsDetailsTopImageProgress);
				AppConfigurator.loadImage(glide, newsDetailsItem.getThumb_url(), newsDetailsTopImageProgress,
						newsDetailsTopImage, R.drawable.bg_round_borders_credentials);
			}
			AppCompatTextView newsDetailsTitle = (AppCompatTextView) detailsContent.findViewById(R.id.newsDetailsTitle);
			newsDetailsTitle.setText(newsDetailsItem.getTitle());

			AppCompatTextView newsSubDetailsTitle = (AppCompatTextView) detailsContent.findViewById(R.id.newsDetailsSubTitle);
			newsSubDetailsTitle.setText(newsDetailsItem.getSubtitle());

			final AppCompatTextView newsDetailsHeaderDate = (AppCompatTextView) detailsContent.findViewById(R.id.newsDetailsHeaderDate);
			// The stored date is in seconds and Date needs milliseconds, so 1500000000 becomes
			// 1500000000000; the 1000L literal makes the product a long.
			final long timestamp = newsDetailsItem.getNews_date() * 1000L;
			newsDetailsHeaderDate.setText(localFormat.format(new Date(timestamp)));

			final LinearLayoutCompat newsDetailsHeaderLikes = (LinearLayoutCompat)detailsContent.findViewById(R.id.newsDetailsHeaderLikes);

			newsDetailsHeaderLikes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Validity is checked at tap time because the Realm object can become invalid
					// after the page is built. The area is disabled either way, so further taps do
					// nothing until setLikesCount or setLikedIcon enables it again.
					if (newsDetailsItem.isValid())
						sendNewsLiked(newsDetailsItem.getNewsID());
					newsDetailsHeaderLikes.setEnabled(false);
				}
			});

			// Must be registered before the two calls below, since they look the view up by
			// position.
			headerLikesViews.put(position, newsDetailsHeaderLikes);
			setLikesCount(position);
			setLikedIcon(position);

			WebView mainContent = (WebView) detailsContent.findViewById(R.id.newsDetailsContent);

			mainContent.setWebViewClient(new FocusonWebView(contextRef.get()));

			// The item's content string is loaded as HTML with no base URL.
			mainContent.loadDataWithBaseURL(null, newsDetailsItem.getContent(), "text/html", "UTF-8", null);
			mainContent.setBackgroundColor(Color.TRANSPARENT);

			final WebSettings webSettings = mainContent.getSettings();
			if (webSettings != null)
				webSettings.setJavaScriptEnabled(true);

			final AppCompatTextView newsDetailsFooterCommentsAddCommentLink =
					(AppCompatTextView)detailsContent.findViewById(R.id.newsDetailsFooterCommentsAddCommentLink);

			newsDetailsFooterCommentsAddCommentLink.setText("Комментарии (" + String.valueOf(newsDetailsItem.getComments_count()) + ")");

			final LinearLayoutCompat newsDetailsHeaderComments =
					(LinearLayoutCompat)detailsContent.findViewById(R.id.newsDetailsHeaderComments);

			final LinearLayoutCompat newsDetailsFooterComments =
					(LinearLayoutCompat)detailsContent.findViewById(R.id.newsDetailsFooterComments);

			// Only items that allow comments register their views, so showComments finds nothing
			// for the others. In that case the header counter and the add-comment link are hidden,
			// but the footer container itself stays visible.
			if (newsDetailsItem.isAllowComments()) {
				headerCommentsViews.put(position, newsDetailsHeaderComments);
				footerCommentsViews.put(position, newsDetailsFooterComments);
				showComments(position);
			}
			else {
				newsDetailsHeaderComments.setVisibility(View.GONE);
				newsDetailsFooterCommentsAddCommentLink.setVisibility(View.GONE);
			}
		}
		container.addView(detailsContent, 0);
		return detailsContent;
	}

	/**
	 * Linear scan using equals over the pager data; returns the first matching index, or -1 when
	 * the item is not in the current results.
	 */
	private int getNewsItemIndex(NewsItem newsItem) {
		for(int i = 0; i < getCount(); i++) {
			if (getPagerData().get(i).equals(newsItem)) {
				return i;
			}
		}
		return  -1;
	}

	/**
	 * Refreshes only when the item is still in the results. If its page is not instantiated,
	 * showComments finds no registered views and changes nothing.
	 */
	public void updateComments(NewsItem newsItem) {
		final int position = getNewsItemIndex(newsItem);
		if (position >= 0) {
			showComments(position);
		}
	}

	public void updateLikes(NewsItem newsItem) {
		final int position = getNewsItemIndex(newsItem);
		if (position >= 0) {
			setLikesCount(position);
			setLikedIcon(position);
		}
	}

	/**
	 * Also enables the likes area again after a tap disabled it, so a refresh through updateLikes
	 * makes it tappable. An entry is missing when the page is destroyed or not yet built.
	 */
	private void setLikesCount(int position) {
		if (headerLikesViews == null || isDataValid() == false) return;
		if (position < 0 || position > getCount()) return;

		final LinearLayoutCompat headerLikes = headerLikesViews.get(position);
		if (headerLikes != null) {
			if (headerLikes.isEnabled() == false) headerLikes.setEnabled(true);
			final AppCompatTextView likesCountView = (AppCompatTextView)headerLikes.findViewById(R.id.newsDetailsHeaderLikesCount);
			if (likesCountView != null) {
				final NewsItem newsItem = this.getItem(position);
				if (newsItem != null) {
					likesCountView.setText(String.valueOf(newsItem.getLikes()));
				}
			}
		}
	}

	/**
	 * Shows the filled heart when the item is liked and the outline heart otherwise, and enables
	 * the likes area like setLikesCount.
	 */
	private void setLikedIcon(int position) {
		if (headerLikesViews == null || isDataValid() == false) return;
		if (position < 0 || position > getCount()) return;

		final LinearLayoutCompat headerLikes = headerLikesViews.get(position);
		if (headerLikes != null) {
			if (headerLikes.isEnabled() == false) headerLikes.setEnabled(true);
			final AppCompatImageView likedIcon = (AppCompatImageView)headerLikes.findViewById(R.id.newsDetailsHeaderLikedIcon);
			if (likedIcon != null) {
				final NewsItem newsItem = this.getItem(position);
				if (newsItem != null) {
					if (newsItem.isLiked()) {
						likedIcon.setImageResource(R.drawable.ic_favorite_black_24dp);
					}
					else {
						likedIcon.setImageResource(R.drawable.ic_favorite_border_black_24dp);
					}
				}
			}
		}
	}

	/**
	 * The header block sets the count and a click listener, and the footer block wires the
	 * add-comment link; both open comments with addComment set to true. Listeners are set again on
	 * each call, replacing the earlier ones. An out-of-range position returns before either block
	 * does any work.
	 */
	private void showComments(int position) {
		if (headerCommentsViews != null && headerCommentsViews.size() > 0 && isDataValid()) {
			if (position < 0 || position >= getCount()) return;

			final LinearLayoutCompat headerComments = headerCommentsViews.get(position);
			if (headerComments != null) {
				final AppCompatTextView commentsCount = (AppCompatTextView)headerComments.findViewById(R.id.newsDetailsHeaderCommentsCount);
				if (commentsCount != null) {
					final NewsItem newsItem = getItem(position);
					if (newsItem != null) {
						commentsCount.setText(String.valueOf(newsItem.getComments_count()));

						headerComments.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (newsItem.isValid())
									onCommentsClicked(newsItem.getNewsID(), true);
							}
						});
					}
				}
			}
		}

		if (footerCommentsViews != null && footerCommentsViews.size() > 0 && isDataValid()) {
			if (position < 0 || position >= getCount()) return;
			final LinearLayoutCompat footerComments =  footerCommentsViews.get(position);
			if (footerComments != null) {
				final NewsItem newsItem = getItem(position);
				if (newsItem != null) {
					newsItem.getComments().where().findAllSorted("created_at", Sort.DESCENDING);
					AppCompatTextView newsDetailsFooterCommentsAddCommentLink =
							(AppCompatTextView)footerCommentsViews.get(position).findViewById(R.id.newsDetailsFooterCommentsAddCommentLink);
						if (newsDetailsFooterCommentsAddCommentLink != null) {
							newsDetailsFooterCommentsAddCommentLink.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (newsItem.isValid())
										onCommentsClicked(newsItem.getNewsID(), true);
								}
							});
						}
				}
			}
		}
	}

	/**
	 * Sends a JSON body holding the current Parse user's object id and the news id to the likes
	 * URL, targeted at NewsDetailsFragment's tag. Any exception, including one from a missing
	 * current user, ends the method silently. The likes area then stays disabled until a later
	 * refresh.
	 */
	private void sendNewsLiked(int newsID) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user_id", ParseUser.getCurrentUser().getObjectId());
			jsonObject.put("news_id", newsID);
			String url = AppConfigurator.getInstance().getString(R.string.likes_url);
			Set<String> targetIDs = new HashSet<>();
			targetIDs.add(NewsDetailsFragment.getTAG());
			ApiRequestManager.syncData(url, targetIDs, jsonObject, 4);
		} catch (Exception e) {
		}
	}

	/**
	 * The receiver reads the arguments under the keys "newsID" and "addComment", so these strings
	 * must match it.
	 */
	private void onCommentsClicked(int newsID, boolean addComment) {
		Bundle args = new Bundle();
		args.putInt("newsID", newsID);
		args.putBoolean("addComment", addComment);
		Set<String> targetIDs = new HashSet<>();
		targetIDs.add(NewsDetailsFragment.getTAG());
		final OnFragmentInteractionEvent onFragmentInteractionEvent = new OnFragmentInteractionEvent(false, targetIDs, args);
		AppConfigurator.getInstance().getBus().post(onFragmentInteractionEvent);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// After detaching the page, the position's registered views are dropped, so later updates
		// do not write into a page that is gone.
		container.removeView((ScrollView)object);
		((ScrollView)object).setScrollContainer(false);
		if (footerCommentsViews != null && footerCommentsViews.indexOfKey(position) >= 0)
			footerCommentsViews.remove(position);
		if (headerCommentsViews != null && headerCommentsViews.indexOfKey(position) >= 0)
			headerCommentsViews.remove(position);
		if (headerLikesViews != null && headerLikesViews.indexOfKey(position) >= 0)
		headerLikesViews.remove(position);
	}
}
