/*
 * Hosts four tabs in a ViewPager with a sliding tab strip. The starting tab comes from the
 * arguments, or from a notification extra on the activity's intent. A child fragment that needs a
 * picker calls startAcitvityOnBehalf; the request goes to the host activity through
 * FragmentCallback, and the next onActivityResult is relayed to that child, one pending child at a
 * time. Expired preorders are deleted through DataController once the activity is created.
 */
package veldedex.seven.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import veldedex.seven.R;
import veldedex.seven.controller.DataController;
import veldedex.seven.controller.UserController;
import veldedex.seven.utils.GlobalApplication;
import veldedex.seven.view.SlidingTabLayout;
import app.account.delete.SettingsFragment;
import app.coupon.GoodiesListFragment;

public class My7Fragment extends Fragment {

    /**
     * Argument key for the initial tab. Its values are the MY7_ constants, which equal the page
     * positions and the tabTitles indexes.
     */
    public static final String KEY_TAB_INDEX = "KEY_TAB_INDEX";
    private String[] tabTitles;
    public static final int MY7_GOODIES = 0;
    public static final int MY7_NOTE = 1;
    public static final int MY7_FAVORITES = 2;
    public static final int MY7_SETTINGS = 3;

    private FragmentCallback fragmentCallback;
    /**
     * The child fragment waiting for a result, or null when none is pending.
     */
    private Fragment child;

    public interface FragmentCallback{
        void my7FragmentChooseBirthday(My7Fragment child, int actionFlag, int requestCode, long defaultBirthday);
        void my7FragmentChooseGender(My7Fragment child, int actionFlag, int requestCode);
        void my7FragmentChooseRemindDate(My7Fragment child, int actionFlag, int requestCode);
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pending child is cleared after one delivery, so a later result is not relayed to it
        // again. With no child pending, only the superclass sees the result.
        if (child != null) {
            child.onActivityResult(requestCode, resultCode, data);
            child = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        fragmentCallback = (FragmentCallback)context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        tabTitles = new String[]{
                getString(R.string.fragment_my7_goodies), getString(R.string.fragment_my7_note),
                getString(R.string.fragment_my7_favorites), getString(R.string.fragment_my7_settings)};
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my7, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.fragment_my7_viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Fragment fragment = null;
                switch (position) {
                    case MY7_GOODIES:
                        // The goodies page shows a login fragment when getMID returns null or "",
                        // and the goodies list otherwise. FragmentPagerAdapter calls getItem only
                        // when it has no stored fragment for a position, so this choice holds
                        // until the page is recreated.
                        fragment = (UserController.getMID() == null) || UserController.getMID().equals("") ?
                                new WelcomeNewFragmentLogin() : new GoodiesListFragment();
                        break;
                    case MY7_NOTE:
                        fragment = new My7NoteFragment();
                        break;
                    case MY7_FAVORITES:
                        fragment = new My7FavoriteFragment();
                        break;
                    case MY7_SETTINGS:
                        fragment = new SettingsFragment();
                        break;
                }
                // Positions beyond the four constants would give null, but getCount limits
                // positions to the four tab titles.
                return fragment;
            }

            @Override
            public int getCount() {  return tabTitles.length; }

            @Override
            public CharSequence getPageTitle(int position) { return tabTitles[position]; }
        });

        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt returns 0 when the key is absent, which selects the goodies tab.
            viewPager.setCurrentItem(bundle.getInt(KEY_TAB_INDEX));
        }

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.fragment_my7_tabs);
        // If four tabs don't fill up the screen, make them distribute evenly. (scroll vs fill)
        int width = GlobalApplication.getAppContext().getResources().getDisplayMetrics().widthPixels;
        // For example, with a tab width of 100 px, tabs are spread evenly only when the screen is
        // wider than 400 px; otherwise they keep their width.
        if ( width > getResources().getDimensionPixelSize(R.dimen.top_tabs_width) * 4 ) {
            slidingTabLayout.setDistributeEvenly(true);
        }
        slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.o1));
        slidingTabLayout.setCustomTabView(R.layout.top_tabs, R.id.upper_tabs_title);
        slidingTabLayout.setViewPager(viewPager);
        slidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Hides the soft keyboard on a tab change, so it does not stay open over another
                // tab's content.
                InputMethodManager mInputManager = (InputMethodManager)
                        getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(mInputManager.isActive()){
                    mInputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Opened from a notification with function id 003992: show the favorites tab
        if (getActivity().getIntent() != null && getActivity().getIntent().getStringExtra("gcm_function_id") != null &&
                getActivity().getIntent().getStringExtra("gcm_function_id").equals("003992")) {
            // Position 2 is MY7_FAVORITES. This runs after the argument-based selection, so it
            // takes precedence.
            viewPager.setCurrentItem(2);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs each time the activity is created, before the tabs show preorder data.
        DataController.deleteExpiredPreorders();

    }

    /**
     * The host gets this fragment, not the child, so results return here and are relayed to the
     * child. Flag 200 opens the gender picker and 301 opens the remind-date picker; any other flag
     * stores the child but starts nothing.
     */
    public void startAcitvityOnBehalf(Fragment child, int actionFlag, int requestCode){
        this.child = child;
        switch (actionFlag){
            case 200:
                fragmentCallback.my7FragmentChooseGender(this, actionFlag, requestCode);
                break;
            case 301:
                fragmentCallback.my7FragmentChooseRemindDate(this, actionFlag, requestCode);
                break;
        }
    }

    /**
     * This overload carries the default birthday and only acts on flag 300; any other flag just
     * stores the child.
     */
    public void startAcitvityOnBehalf(Fragment child, int actionFlag, int requestCode, long birthday){
        this.child = child;
        switch (actionFlag){
            case 300:
                fragmentCallback.my7FragmentChooseBirthday(this, actionFlag, requestCode, birthday);
                break;
        }
    }

}
