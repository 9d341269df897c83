/*
 * Shows one banner image whose image URL, link and title come from the fragment arguments. Both
 * URLs pass through AppUtils.resloveUrl before use. When the link is not blank, a tap sends an
 * analytics event labelled with the title and opens the link in WebActivity under that title. When
 * no image URL is given, the placeholder drawable is shown instead.
 */
package veldedex.seven.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import veldedex.seven.R;
import veldedex.seven.activity.WebActivity;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.VolleySingleton;

import java.util.Map;

public class HomeBannerFragment extends GAFragment{
    /**
     * Keys that a creator of this fragment puts in its arguments bundle; the ARGS_TITLE value
     * serves both as the analytics label and as the web page title.
     */
    public static final String ARGS_LINK_URL = "ARGS_LINK_URL";
    public static final String ARGS_IMAGE_URL = "ARGS_IMAGE_URL";
    public static final String ARGS_TITLE = "ARGS_TITLE_URL";
    private Tracker tracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_banner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        NetworkImageView imageView = (NetworkImageView)view.findViewById(R.id.fragment_home_banner_image);
        // The placeholder is shown while no bitmap has loaded for the network URL, so it also
        // covers the case where the URL is set but loading is slow or fails.
        imageView.setDefaultImageResId(R.drawable.non_event);
        // Without an arguments bundle, the view keeps only the default image and gets no click
        // listener at all.
        if(getArguments() != null){
            final String linkUrl = getArguments().getString(ARGS_LINK_URL);
            if (getArguments().getString(ARGS_IMAGE_URL) != null){
                String url = getArguments().getString(ARGS_IMAGE_URL);
                url = AppUtils.resloveUrl(url);
                imageView.setImageUrl(url, VolleySingleton.getInstance().getImageLoader());
            }else{
                imageView.setImageResource(R.drawable.non_event);
            }

            // A link made only of whitespace counts as absent: for example, " " trims to "" and
            // takes the no-op branch below.
            if (linkUrl != null && !linkUrl.trim().isEmpty()){
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Map<String, String> event = new HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.ga_homepage_banner_event))
                                .setAction(getString(R.string.ga_imgpress_action))
                                .setLabel(getArguments().getString(ARGS_TITLE))
                                .setValue(0).build();
                        sendAnalyticsEventMsg(event);
                        // The link is read again from the arguments at click time rather than
                        // taken from linkUrl; both read the same bundle key.
                        String useLink = getArguments().getString(ARGS_LINK_URL);
                        useLink = AppUtils.resloveUrl(useLink);
                        WebActivity.openUrlWithTitle(getActivity(), getArguments().getString(ARGS_TITLE), AppUtils.resloveUrl(useLink), false);
                    }
                });
            }else {
                // A listener is still set in this case, which makes the view clickable, but the
                // click has no effect.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // No link: the banner does nothing and sends no analytics event
                    }
                });
            }
        }
    }
}
