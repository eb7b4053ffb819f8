/*
 * Drives the news feed list: an optional banner header, one card per news item in the body, and an
 * optional loading row as footer that is toggled by showLoader and hideLoader. Binding a card
 * fills its image through Glide, title, subtitle, like and comment counts and a Russian-locale
 * date, and wires three click targets. Opening details or comments posts an
 * OnFragmentInteractionEvent addressed to NewsFragment's tag, and liking sends a JSON request
 * through ApiRequestManager. Each click handler re-checks the Realm object with isValid before
 * reading its ID, because the object can be deleted between bind and click.
 */
package kz.melrano.ar.Adapters;

import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.parse.ParseUser;

import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kz.melrano.ar.Fragments.NewsFragment;
import kz.melrano.ar.Helpers.BannerViewHolder;
import kz.melrano.ar.Helpers.HFRealmRecyclerViewAdapter;
import kz.melrano.ar.Helpers.LoadingViewHolder;
import kz.melrano.ar.Helpers.OnFragmentInteractionEvent;
import kz.melrano.ar.Managers.ApiRequestManager;
import kz.melrano.ar.Managers.AppConfigurator;
import kz.melrano.ar.Model.NewsItem;
import kz.melrano.ar.R;

import org.json.JSONObject;

public class NewsAdapter extends HFRealmRecyclerViewAdapter<NewsItem> {


    /**
     * Holds the most recently bound banner holder; it is replaced each time the header is bound
     * with valid data.
     */
    private BannerViewHolder bannerViewHolder;
    private SimpleDateFormat localFormat;
    private RequestManager glide;
    private static String MyTag = "MyTag";

    public NewsAdapter(RequestManager glide) {
        this.glide = glide;
        // Formats dates as the day, the full month name in Russian, then the 24-hour time, in the
        // device's current time zone. SimpleDateFormat is not thread-safe, and here it is only
        // used from binding.
        localFormat = new SimpleDateFormat("dd MMMM, HH:mm", new Locale("ru"));
        localFormat.setTimeZone(Calendar.getInstance().getTimeZone());
    }

    /**
     * Changing the footer flag changes the item count, so the whole list is refreshed rather than
     * one row.
     */
    public void showLoader(){
        setHasFooter(true);
        notifyDataSetChanged();
    }

    public void hideLoader(){
        setHasFooter(false);
        notifyDataSetChanged();
    }

    public void setNewsData(RealmResults<NewsItem> newsData){
        // A null or empty result set is ignored, so the previous news stays on screen and the list
        // cannot be cleared through this method.
        if(newsData != null && !newsData.isEmpty()){
            setBodyData(newsData);
            notifyDataSetChanged();
        }
    }

    @Override
    protected RecyclerView.ViewHolder getItemView(LayoutInflater inflater, ViewGroup parent) {
        View v = inflater.inflate(R.layout.news_item_card_percent, parent, false);
        return new NewsViewHolder(v);
    }

    @Override
    protected RecyclerView.ViewHolder getHeaderView(LayoutInflater inflater, ViewGroup parent) {
        View v = inflater.inflate(R.layout.banner_pager_percent, parent, false);
        return new BannerViewHolder(v, glide);
    }

    @Override
    protected RecyclerView.ViewHolder getFooterView(LayoutInflater inflater, ViewGroup parent) {
        View v = inflater.inflate(R.layout.news_loader_item, parent, false);
        return new LoadingViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The banner is populated only when header data is valid; otherwise the holder keeps
        // whatever it showed before.
        if(holder instanceof BannerViewHolder){
            if(isHeaderDataValid()){
                bannerViewHolder = (BannerViewHolder) holder;
                bannerViewHolder.setTopNewsAnimation(false);
                bannerViewHolder.populateBanner(getHeaderData());
            }
        } else if(holder instanceof NewsViewHolder && isBodyDataValid()){
            final NewsItem currentNewsItem = getBodyItem(position);
            final NewsViewHolder newsViewHolder = (NewsViewHolder) holder;
            if(currentNewsItem != null && currentNewsItem.isValid()){
                Glide
                        .with(holder.itemView.getContext())
                        .load(currentNewsItem.getThumb_url())
                        .placeholder(R.drawable.bg_round_borders_credentials)
                        .into(newsViewHolder.newsImage);

                newsViewHolder.newsTitle.setText(currentNewsItem.getTitle());
                newsViewHolder.newsSubTitle.setText(currentNewsItem.getSubtitle());

                // Recycled holders may carry a likes block that a like tap on another item
                // disabled, so it is re-enabled on every bind.
                if (!newsViewHolder.newsLikesBlock.isEnabled())
                {
                    newsViewHolder.newsLikesBlock.setEnabled(true);
                }

                // The listener is recreated on each bind to capture this item. It disables the
                // block after the tap even when the item is no longer valid, allowing one like per
                // bind.
                newsViewHolder.newsLikesBlock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(currentNewsItem.isValid()){
                            sendNewsLiked(currentNewsItem.getNewsID());
                        }

                        newsViewHolder.newsLikesBlock.setEnabled(false);
                    }
                });
                // Count and icon views are looked up inside the block on each bind and skipped if
                // the layout lacks them.
                AppCompatTextView likesCount = (AppCompatTextView) newsViewHolder.newsLikesBlock.findViewById(R.id.newsLikesCount);
                if(likesCount != null){
                    likesCount.setText(String.valueOf(currentNewsItem.getLikes()));
                }
                AppCompatImageView likedIcon = (AppCompatImageView) newsViewHolder.newsLikesBlock.findViewById(R.id.newsLikedIcon);
                if(likedIcon != null){
                    likedIcon.setImageResource(currentNewsItem.isLiked() ? R.drawable.ic_favorite_black_24dp : R.drawable.ic_favorite_border_black_24dp);
                }
                // When comments are disallowed the block is hidden, and it keeps whatever listener
                // a previous bind attached.
                if(currentNewsItem.isAllowComments()){
                    newsViewHolder.newsCommentsBlock.setVisibility(View.VISIBLE);
                    AppCompatTextView commentsCount = (AppCompatTextView) newsViewHolder.newsCommentsBlock.findViewById(R.id.newsCommentsCount);
                    if(commentsCount != null){
                        commentsCount.setText(String.valueOf(currentNewsItem.getComments_count()));
                    }
                    newsViewHolder.newsCommentsBlock.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(currentNewsItem.isValid()){
                                openNewsComments(currentNewsItem.getNewsID());
                            }
                        }
                    });
                } else {
                    newsViewHolder.newsCommentsBlock.setVisibility(View.GONE);
                }
                //DATE
                long newsDateInMillis = currentNewsItem.getNews_date() * 1000L;

                newsViewHolder.newsDate.setText(localFormat.format(new Date(newsDateInMillis)));

                // Clicks on the whole card open details, separate from the likes and comments
                // blocks.
                newsViewHolder.newsItemLayoutRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(currentNewsItem.isValid()){
                            openNewsDetails(currentNewsItem.getNewsID());
                        }
                    }
                });
            }
        }
    }

    /**
     * Posts a Bundle keyed "details_newsID" to receivers registered under NewsFragment's tag.
     */
    private void openNewsDetails(int newsID) {
        Bundle details = new Bundle();
        details.putInt("details_newsID", newsID);
        Set<String> receivers = new HashSet<>();
        receivers.add(NewsFragment.getTAG());
        AppConfigurator
                .getInstance()
                .getBus()
                .post(new OnFragmentInteractionEvent(false, receivers, details));
    }

    /**
     * Same event shape as openNewsDetails, but under the key "comments_newsID", so the receiver
     * can tell the two requests apart.
     */
    private void openNewsComments(int newsID) {
        Bundle details = new Bundle();
        details.putInt("comments_newsID", newsID);
        Set<String> receivers = new HashSet<>();
        receivers.add(NewsFragment.getTAG());
        AppConfigurator
                .getInstance()
                .getBus()
                .post(new OnFragmentInteractionEvent(false, receivers, details));
    }


    /**
     * Builds a JSON body of the current Parse user's object ID and the news ID and syncs it to the
     * configured likes URL. With no logged-in user, getCurrentUser returns null, and the resulting
     * exception is swallowed, so nothing is sent.
     */
    private void sendNewsLiked(int newsID){
        try{
            JSONObject result = new JSONObject();
            result.put("user_id", ParseUser.getCurrentUser().getObjectId());
            result.put("news_id", newsID);
            String likesUrl = AppConfigurator.getInstance().getString(R.string.likes_url);
            Set<String> receivers = new HashSet<>();
            receivers.add(NewsFragment.getTAG());
            Log.d(MyTag, "likeaction>>>: "+result);
            ApiRequestManager.syncData(likesUrl, receivers, result, 4);
        } catch(Exception e){

        }
    }

    /**
     * True both when no body data has been set and when it is empty.
     */
    public boolean isNewsEmpty() {
        return getBodyData() == null || getBodyData().isEmpty();
    }
    /**
     * newsItemLayoutRoot is bound to the newsContent view, which is the card's click target for
     * opening details.
     */
    protected class NewsViewHolder extends RecyclerView.ViewHolder {

        private AppCompatTextView newsTitle;
        private AppCompatTextView newsSubTitle;
        private AppCompatTextView newsDate;
        private LinearLayoutCompat newsLikesBlock;
        private LinearLayoutCompat newsCommentsBlock;
        private LinearLayoutCompat newsItemLayoutRoot;
        private RoundedImageView newsImage;


        public NewsViewHolder(View itemView) {
            super(itemView);
            newsTitle = (AppCompatTextView) itemView
                    .findViewById(R.id.newsTitle);
            newsSubTitle = (AppCompatTextView) itemView
                    .findViewById(R.id.newsSubTitle);
            newsDate = (AppCompatTextView) itemView
                    .findViewById(R.id.newsDate);
            newsLikesBlock = (LinearLayoutCompat) itemView
                    .findViewById(R.id.newsLikesBlock);
            newsCommentsBlock = (LinearLayoutCompat) itemView
                    .findViewById(R.id.newsCommentsBlock);
            newsImage = (RoundedImageView) itemView
                    .findViewById(R.id.newsImage);
            newsItemLayoutRoot = (LinearLayoutCompat) itemView
                    .findViewById(R.id.newsContent);
        }
    }


}
