/*
 * Shows the profile summary page. When a user is signed in, it fills a salutation, a head icon and
 * the birthday from UserController. Below that it shows a banner image fetched once in onCreate
 * from DataController.queryPma. Taps on the head button or the banner go to the host activity
 * through FragmentCallback, and both pass the page title along.
 */
package veldedex.seven.fragment;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import veldedex.seven.R;
import veldedex.seven.controller.DataController;
import veldedex.seven.controller.UserController;
import veldedex.seven.model.User;
import veldedex.seven.utils.VolleySingleton;

import java.util.Calendar;

public class My7ProfileFragment extends Fragment {

    private FragmentCallback fragmentCallback;

    private Banner banner;

    private String title;

    private NetworkImageView networkImageView;

    public interface FragmentCallback {
        void my7ProfileFragmentDetailPage(String title);
        void my7ProfileFragmentBannerDetailPage(long id, String title);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        fragmentCallback = (FragmentCallback) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getString(R.string.toolbar_title_profile);
        // Looked up once per fragment creation; a null result means the banner image gets no click
        // action.
        banner = DataController.queryPma();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my7_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        if (UserController.hasLoggedIn()) {
            User user = UserController.getUser();
            String gender = user.getGender();
            StringBuilder builder = new StringBuilder();
            // "F" also swaps the head button to the female icon, while "M" changes only the label.
            // Any other value leaves both as the layout defines them.
            if (gender != null) {
                switch (gender) {
                    case "M":
                        builder.append(getString(R.string.sir));
                        break;
                    case "F":
                        ((ImageView) view.findViewById(R.id.fragment_my7_profile_button)).setImageResource(R.drawable.ic_head_female_my7);
                        builder.append(getString(R.string.miss));
                        break;
                }
            }
            // An empty builder means no known gender, so the layout's default text stays.
            if (builder.length() > 0) {
                ((TextView) view.findViewById(R.id.fragment_my7_profile_gender)).setText(builder);
            }
            // Long.MIN_VALUE means no birthday. The month gets +1 because Calendar months start at
            // zero.
            if (user.getBirthday() != Long.MIN_VALUE) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(user.getBirthday());
                ((TextView) view.findViewById(R.id.fragment_my7_profile_birthday)).setText(String.format(getString(R.string.birthday_format), calendar.get(Calendar.YEAR), (calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.DAY_OF_MONTH)));
            }
        }

        view.findViewById(R.id.fragment_my7_profile_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentCallback.my7ProfileFragmentDetailPage(title);
            }
        });

        //PMA function
        networkImageView = (NetworkImageView) view.findViewById(R.id.network_image);
        // The default image shows while loading and whenever no banner is set.
        networkImageView.setDefaultImageResId(R.drawable.non_event);
        if(banner != null){
            networkImageView.setImageUrl(banner.imageUrl, VolleySingleton.getInstance().getImageLoader());
            networkImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the banner field at tap time, so the id is the one loaded in onCreate.
                    fragmentCallback.my7ProfileFragmentBannerDetailPage(banner.id, title);
                }
            });
        }
        else{
            // Without a banner, no click listener is attached, so the image cannot open a detail
            // page.
            networkImageView.setImageUrl("http://",VolleySingleton.getInstance().getImageLoader());
        }
    }

    /**
     * Holds the id and image URL of one banner; the enclosing fragment reads its private fields
     * directly.
     */
    public static class Banner {
        private long id;
        private String imageUrl;

        public Banner(long id, String imageUrl) {
            this.id = id;
            this.imageUrl = imageUrl;
        }
    }
}
