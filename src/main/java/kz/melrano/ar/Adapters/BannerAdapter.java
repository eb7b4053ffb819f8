/*
 * Pages through news items held in a Realm result set, showing one banner image per page. Each
 * page inflates a frame holding an image and a progress bar, picks the tablet or phone image URL,
 * and hands the load to AppConfigurator.loadImage with the shared Glide request manager. Tapping a
 * page posts an OnFragmentInteractionEvent on the app bus carrying that item's news ID and an
 * "isTop" flag. destroyItem undoes instantiateItem by detaching the page and clearing its click
 * listener.
 */
package kz.melrano.ar.Adapters;

import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.bumptech.glide.RequestManager;

import io.realm.RealmResults;

import kz.melrano.ar.Helpers.OnFragmentInteractionEvent;
import kz.melrano.ar.Helpers.RealmPagerAdapter;
import kz.melrano.ar.Managers.AppConfigurator;
import kz.melrano.ar.Model.NewsItem;
import kz.melrano.ar.R;

public class BannerAdapter extends RealmPagerAdapter<NewsItem> {

    private boolean isTablet = false;
    private RequestManager glide;

    public BannerAdapter(RealmResults<NewsItem> realmResults, RequestManager glide) {
        super(realmResults);
        // The tablet decision is made once per adapter: a news_cols_number of 2 gives true and 1
        // gives false, and a later configuration change does not update it for this instance.
        isTablet = AppConfigurator.getInstance().getResources().getInteger(R.integer.news_cols_number) > 1;
        this.glide = glide;
    }

    public void setBannerData(RealmResults<NewsItem> bannerData){
        setPagerData(bannerData);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        FrameLayout bannerPagerItem = (FrameLayout) LayoutInflater
                .from(container.getContext()).inflate(R.layout.banner_pager_item, container, false);
        final ProgressBar bannerPagerItemLoadingBar = (ProgressBar) bannerPagerItem.findViewById(R.id.bannerPagerItemLoadingBar);
        AppCompatImageView bannerPagerItemImage = (AppCompatImageView) bannerPagerItem.findViewById(R.id.bannerPagerItemImage);
        // Only the position is captured, so the item is looked up again at click time, after the
        // data may have changed.
        bannerPagerItemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBannerDetails(position);
            }
        });
        NewsItem currentBannerItem = getItem(position);
        // A null item still yields a page, just without an image load.
        if(currentBannerItem != null){
            String thumbUrl = isTablet ? currentBannerItem.getBannerImageTabletUrl() : currentBannerItem.getBannerImagePhoneUrl();
            AppConfigurator.loadImage(glide, thumbUrl, bannerPagerItemLoadingBar, bannerPagerItemImage, R.drawable.bg_black_rectangle);
        }
        // The same frame is returned as the page key, which destroyItem later receives and casts
        // back to FrameLayout.
        container.addView(bannerPagerItem, 0);
        return bannerPagerItem;
    }

    private void openBannerDetails(int position) {
        // Out-of-range positions from a shrunken data set, or invalid data, are silently ignored
        // instead of failing in getItem.
        if(isDataValid() && position >= 0 && position < getCount()){
            Bundle bundle = new Bundle();
            bundle.putInt("details_newsID", getItem(position).getNewsID());
            bundle.putBoolean("isTop", true);
            AppConfigurator.getInstance().getBus().post(new OnFragmentInteractionEvent(false, null, bundle));
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        FrameLayout pagerItem = (FrameLayout) object;
        container.removeView(pagerItem);
        ((AppCompatImageView) pagerItem.findViewById(R.id.bannerPagerItemImage)).setOnClickListener(null);
        pagerItem.removeAllViews();
    }
}
