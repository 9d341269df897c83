/*
 * Shows a single coupon from fragment arguments: image URL, date, title, content and usage text
 * are read from the Bundle and put into views bound from the coupon layout. Setup runs in order:
 * onCreateView inflates the layout, onViewCreated binds the views, and onActivityCreated calls
 * actOnActivityCreated. Subclasses override that hook to fill the same views from other sources.
 */
package veldedex.seven.fragment;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import veldedex.seven.R;
import veldedex.seven.utils.VolleySingleton;

import me.grantland.widget.AutofitTextView;

/**
 * Fragment to handle coupon.
 */
public class CouponFragment extends Fragment {

    // Argument keys
    public static final String ARGS_COUPON_IMAGE_URL = "ARGS_COUPON_IMAGE_URL";
    /**
     * Bundle keys read by actOnActivityCreated; each text key falls back to an empty string when
     * absent.
     */
    public static final String ARGS_COUPON_DATE = "ARGS_COUPON_DATE";
    public static final String ARGS_COUPON_TITLE = "ARGS_COUPON_TITLE";
    public static final String ARGS_COUPON_CONTENT = "ARGS_COUPON_CONTENT";
    public static final String ARGS_COUPON_USAGE = "ARGS_COUPON_USAGE";

    // Image view
    protected NetworkImageView networkImageView;
    // Text
    protected TextView couponDateTxt;
    protected TextView couponTitleTxt;
    protected TextView couponContentTxt;
    protected AutofitTextView couponAlertTxt;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coupon, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Init views
        networkImageView = (NetworkImageView) view.findViewById(R.id.network_image);
        // The non_event drawable is set as the default image before any URL is given.
        networkImageView.setDefaultImageResId(R.drawable.non_event);
        couponDateTxt = (TextView) view.findViewById(R.id.fragment_coupon_date);
        couponTitleTxt = (TextView) view.findViewById(R.id.fragment_coupon_title);
        couponContentTxt = (TextView) view.findViewById(R.id.fragment_coupon_content);
        // Usage text goes to an AutofitTextView, unlike the three plain TextViews above.
        couponAlertTxt = (AutofitTextView) view.findViewById(R.id.fragment_coupon_usage);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Perform action on activity created
        actOnActivityCreated();
    }

    /**
     * Perform action upon activity created.
     */
    public void actOnActivityCreated(){
        // Get args
        Bundle args = getArguments();
        // Without arguments nothing is filled and the views keep their layout contents; a missing
        // image URL key yields null, not an empty string.
        if (args != null) {
            // Image
            networkImageView.setImageUrl(args.getString(ARGS_COUPON_IMAGE_URL),
                    VolleySingleton.getInstance().getImageLoader());
            // Date
            couponDateTxt.setText(args.getString(ARGS_COUPON_DATE, ""));
            // Title
            couponTitleTxt.setText(args.getString(ARGS_COUPON_TITLE, ""));
            // Content
            couponContentTxt.setText(args.getString(ARGS_COUPON_CONTENT, ""));
            // Usage restrictions
            couponAlertTxt.setText(args.getString(ARGS_COUPON_USAGE, ""));
        }
    }
}
