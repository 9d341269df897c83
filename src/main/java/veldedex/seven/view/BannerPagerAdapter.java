/*
 * Creates one NetworkImageView per page when the pager asks, loading its image through the shared
 * VolleySingleton loader, and removes it when the pager drops the page. The view itself is the
 * page's key, which isViewFromObject compares by identity.
 */
package veldedex.seven.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import veldedex.seven.utils.VolleySingleton;

/**
 * Banner images for InfiniteViewPager. The pages repeat without end, so the pager can start far
 * from the first one and slide either way; page n shows image n % getRealCount().
 */
public class BannerPagerAdapter extends PagerAdapter {
    private final Activity activity;
    private final List<String> imageUrls;

    public BannerPagerAdapter(Activity activity, List<String> imageUrls) {
        this.activity = activity;
        this.imageUrls = imageUrls;
    }

    public int getRealCount() {
        return imageUrls.size();
    }

    @Override
    public int getCount() {
        // With no URLs it reports 0 pages, so the pager creates no page and the modulo in
        // instantiateItem never divides by zero.
        return imageUrls.isEmpty() ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        NetworkImageView imageView = new NetworkImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // With 3 URLs, page 7 shows URL 7 % 3 = 1.
        imageView.setImageUrl(imageUrls.get(position % getRealCount()), VolleySingleton.getInstance().getImageLoader());
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view that instantiateItem returned for this position.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
