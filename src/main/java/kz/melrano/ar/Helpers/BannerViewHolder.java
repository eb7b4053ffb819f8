/*
 * Shows a paging banner of news items with a row of dot indicators and timed auto-scrolling. The
 * layout stays hidden until populateBanner gets valid results. It then installs a new
 * BannerAdapter, rebuilds the dots to match the item count, links page changes to selectDot, and
 * hands the pager and adapter to a BannerAnimationRunnable, which advances one page every five
 * seconds and wraps to the first. setTopNewsAnimation lets the owner pause or resume that
 * scrolling.
 */
package kz.melrano.ar.Helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.RequestManager;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import kz.melrano.ar.Adapters.BannerAdapter;
import kz.melrano.ar.Model.NewsItem;
import kz.melrano.ar.R;

/**
 * Class is used as a ViewHolder for top news display
 */
public class BannerViewHolder extends RecyclerView.ViewHolder {
    /**
     * Index of the dot currently drawn as selected; selectDot redraws it as unselected before
     * marking the new one.
     */
    private int lastSelected = 0; // last selected banner
    private LinearLayout dotsLayout; // linear layout with all dots
    private Context context; // our context
    private List<ImageView> dots; // list with all dots
    private ViewPager bannerPager;
    private FrameLayout bannerLayout;
    private BannerAnimationRunnable topNewsAnimation; // this runnable will manage banner's animation
    private RequestManager glide;

    public BannerViewHolder(View itemView,
                            RequestManager glide) {
        super(itemView);
        this.bannerLayout = (FrameLayout) itemView;
        // The banner stays hidden until populateBanner receives valid items, so an empty holder
        // takes no space.
        this.bannerLayout.setVisibility(View.GONE);
        this.bannerPager = (ViewPager) itemView.findViewById(R.id.bannerPager);
        this.context = itemView.getContext();
        this.dotsLayout = (LinearLayout) itemView.findViewById(R.id.dots);
        this.topNewsAnimation = new BannerAnimationRunnable();
        this.glide = glide;
    }

    public void populateBanner(RealmResults<NewsItem> bannerItems) {
        try {
            if (this.bannerLayout != null && this.bannerPager != null) {
                // Null or invalidated Realm results hide the banner instead of binding stale data.
                if (bannerItems != null && bannerItems.isValid()) {
                    this.bannerLayout.setVisibility(View.VISIBLE);
                    this.bannerPager.setPageMargin(0);
                    this.bannerPager.setPadding(0, 0, 0, 0);
                    BannerAdapter bannerPagerAdapter = new BannerAdapter(bannerItems, glide); // set view pager adapter
                    this.bannerPager.setAdapter(bannerPagerAdapter);
                    // Add dots to dots layout
                    addDots(bannerItems.size());
                    // Add callback to banner pager to select current item(dot), in place of the
                    // one an earlier call added
                    this.bannerPager.clearOnPageChangeListeners();
                    this.bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            selectDot(position);
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });
                    if (topNewsAnimation != null) {
                        topNewsAnimation.setBannerPagerAndAdapter(bannerPager, bannerPagerAdapter);
                        // Resets the timer: any pending scroll is removed, and the next page
                        // change comes five seconds from now.
                        topNewsAnimation.setTopNewsAnimation(true); // enable animation
                    }
                } else {
                    this.bannerLayout.setVisibility(View.GONE);
                }
            }
        } catch(Exception e) {}
    }

    /**
     * true restarts the five-second scroll timer; false stops it.
     */
    public void setTopNewsAnimation(boolean state) {
        if (this.topNewsAnimation != null) {
            this.topNewsAnimation.setTopNewsAnimation(state);
        }
    }

    /**
     * Keeps the layout's original selectedDot as the first dot and adds PAGES_COUNT - 1 new
     * unselected dots with its layout params. For 4 items that is 1 reused dot plus 3 new ones;
     * with 0 or 1 items only the original dot remains.
     */
    private void addDots(int PAGES_COUNT) {
        if (dotsLayout != null) {
            cleanDotsLayout();
            // get first dot(image) and reuse its layout params
            ImageView selected_image = (ImageView) dotsLayout.findViewById(R.id.selectedDot); // selected dot
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)selected_image.getLayoutParams();
            dots = new ArrayList<>();
            dots.add(selected_image);
            for (int i = 1; i < PAGES_COUNT; i++) {
                ImageView dot = new ImageView(dotsLayout.getContext());
                dot.setImageDrawable(ContextCompat.getDrawable(dotsLayout.getContext(), R.drawable.bg_shape_ring_unselected));
                dotsLayout.addView(dot, params);
                dots.add(dot);
            }
        }
    }

    /**
     * Out-of-range positions are ignored. For example, moving from page 2 to page 3 redraws dot 2
     * as unselected and dot 3 as selected, then stores 3.
     */
    private void selectDot(int currentSelected) {
        if (dots != null) {
            if (lastSelected < dots.size() && currentSelected < dots.size()) {
                final Drawable selected_drawable = ContextCompat.getDrawable(context, R.drawable.bg_selected_ring_shape);
                final Drawable unselected_drawable = ContextCompat.getDrawable(context, R.drawable.bg_shape_ring_unselected);
                dots.get(lastSelected).setImageDrawable(unselected_drawable);
                dots.get(currentSelected).setImageDrawable(selected_drawable);
                lastSelected = currentSelected;
            }
        }
    }

    /**
     * Runs before the dot list is rebuilt, so selectDot(0) acts on the old list: it marks the
     * first dot selected and resets lastSelected to 0. On first use dots is null and nothing
     * changes.
     */
    private void cleanDotsLayout() {
        if (dotsLayout != null) {
            // Select the first dot again
            selectDot(0);
            // Removes children from the end down to index 1, so indices stay valid and the first
            // child, the reused dot, is kept.
            for(int i = dotsLayout.getChildCount() - 1; i > 0; i--) {
                dotsLayout.removeViewAt(i);
            }
        }
    }
}
