package kz.melrano.ar.Helpers;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import kz.melrano.ar.Adapters.BannerAdapter;

/**
 * Class is responsible for scrolling top news through ViewPager.
 */
public class BannerAnimationRunnable implements Runnable {
    // Weak references to prevent memory leak(s)
    private WeakReference<ViewPager> bannerPagerRef;
    private WeakReference<BannerAdapter> bannerPagerAdapterRef;

    /**
     * 5000 ms between automatic page changes.
     */
    private final int ANIMATION_DELAY = 5 * 1000; // 5 seconds delay between every new image displayed

    private Handler topNewsHandler; // Handler for scrolling/animating top news
    private AtomicBoolean animationClosed; // Is top news scrolling animation closed

    public BannerAnimationRunnable(){
        // A main-looper handler makes setCurrentItem run on the UI thread.
        this.topNewsHandler = new Handler(Looper.getMainLooper()); // Use main thread handler
        animationClosed = new AtomicBoolean(false); // initially animation is not closed
    }

    public void setBannerPagerAndAdapter(ViewPager bannerPager,
                                         BannerAdapter bannerPagerAdapter){
        setBannerPager(bannerPager);
        setBannerPagerAdapter(bannerPagerAdapter);
    }

    public void setBannerPagerAdapter(BannerAdapter bannerPagerAdapter) {
        this.bannerPagerAdapterRef = new WeakReference<BannerAdapter>(bannerPagerAdapter);
    }

    public void setBannerPager(ViewPager bannerPager) {
        this.bannerPagerRef = new WeakReference<ViewPager>(bannerPager);
    }

    @Override
    public void run() {
        try {
            // Reschedules itself only while both pager and adapter are alive and the animation is
            // not closed. Otherwise it drops pending posts and the loop ends.
            if (bannerPagerRef != null && bannerPagerRef.get() != null &&
                    bannerPagerAdapterRef != null && bannerPagerAdapterRef.get() != null &&
                    animationClosed != null && !animationClosed.get()) {
                int newPage = bannerPagerRef.get().getCurrentItem() + 1;
                // Wraps after the last page: with 3 pages, page 2 goes to page 0.
                if(newPage >= bannerPagerAdapterRef.get().getCount()) {
                    newPage = 0;
                }
                bannerPagerRef.get().setCurrentItem(newPage, true); // scroll to next news
                this.topNewsHandler.postDelayed(this, ANIMATION_DELAY); // add new animation
            } else if (topNewsHandler != null) {
                topNewsHandler.removeCallbacks(this); // remove all animation
            }
        } catch(Exception e) {}
    }

    public void setTopNewsAnimation(boolean state) {
        if (this.topNewsHandler != null) {
            animationClosed.set(!state); // set new animation animationClosed state
            // Removing first means repeated enabling never leaves more than one run pending. The
            // first page change comes one full delay after enabling.
            topNewsHandler.removeCallbacks(this);
            if (state) {
                topNewsHandler.postDelayed(this, ANIMATION_DELAY);
            }
        }
    }
}
