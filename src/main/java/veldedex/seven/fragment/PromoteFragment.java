/*
 * Shows the promotion categories as swipeable tabs, each page a PromoteChildFragment told its
 * category through the ARGS_TYPE argument. Tab count and titles come from a string array resource,
 * while getItem maps page positions 0 to 3 to Event, Food, Product and News. Selecting a tab sends
 * an analytics event for its category, and each resume sends a screen view. Expired banners are
 * deleted from the database when the fragment's activity is created.
 */
package veldedex.seven.fragment;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;

import veldedex.seven.R;
import veldedex.seven.controller.DataController;
import veldedex.seven.view.SlidingTabLayout;

@SuppressWarnings("ConstantConditions")
public class PromoteFragment extends GAFragment
{
	/**
	 * Argument key that PromoteChildFragment reads to learn its category.
	 */
	public static final String ARGS_TYPE = "ARGS_TYPE";

	/**
	 * These positions choose each page's category, so the titles in the tab title array need the
	 * same order to label the pages correctly.
	 */
	private static final int PROMOTE_EVENT = 0;
	private static final int PROMOTE_FOOD = 1;
	private static final int PROMOTE_PRODUCT = 2;
	private static final int PROMOTE_NEWS = 3;

	private String[] tabTitles;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		tabTitles = getResources().getStringArray(R.array.promote_tab_titles);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_promote, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		ViewPager viewPager = (ViewPager)view.findViewById(R.id.fragment_promote_viewpager);
		// Uses the child fragment manager, so the pages belong to this fragment.
		viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager())
		{
			@Override
			public Fragment getItem(int position)
			{
				// The pager calls this only when it has no page for a position yet; a position
				// outside 0 to 3 gets a child with no type.
				PromoteChildFragment promoteChildFragment = new PromoteChildFragment();
				Bundle args = new Bundle();

				switch (position)
				{
					case PROMOTE_EVENT:   // 活動
					{
						args.putString(ARGS_TYPE, "Event");
						break;
					}
					case PROMOTE_FOOD:    // 超值美食
					{
						args.putString(ARGS_TYPE, "Food");
						break;
					}
					case PROMOTE_PRODUCT: // 商品聯名
					{
						args.putString(ARGS_TYPE, "Product");
						break;
					}
					case PROMOTE_NEWS:    // 最新消息
					{
						args.putString(ARGS_TYPE, "News");
						break;
					}
				}

				promoteChildFragment.setArguments(args);
				return promoteChildFragment;
			}

			@Override
			public int getCount()
			{
				// The page count follows the title array, not the four category constants.
				return tabTitles.length;
			}

			@Override
			public CharSequence getPageTitle(int position)
			{
				return tabTitles[position];
			}
		});
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				// Each tab switch logs its own category with the tab-press action.
				switch (position)
				{
					case PROMOTE_EVENT:      // 活動
					{
						sendAnalyticsEventMsg(new HitBuilders.EventBuilder()
								.setCategory(getString(R.string.ga_campaign_event_event))
								.setAction(getString(R.string.ga_tabpress_action))
								.build());
						break;
					}
					case PROMOTE_FOOD:       // 超值美食
					{
						sendAnalyticsEventMsg(new HitBuilders.EventBuilder()
								.setCategory(getString(R.string.ga_campaign_food_event))
								.setAction(getString(R.string.ga_tabpress_action))
								.build());
						break;
					}
					case PROMOTE_PRODUCT:    // 商品聯名
					{
						sendAnalyticsEventMsg(new HitBuilders.EventBuilder()
								.setCategory(getString(R.string.ga_campaign_production_event))
								.setAction(getString(R.string.ga_tabpress_action))
								.build());
						break;
					}
					case PROMOTE_NEWS:       // 最新消息
					{
						sendAnalyticsEventMsg(new HitBuilders.EventBuilder()
								.setCategory(getString(R.string.ga_campaign_news_event))
								.setAction(getString(R.string.ga_tabpress_action))
								.build());
						break;
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});

		SlidingTabLayout slidingTabLayout = (SlidingTabLayout)view.findViewById(R.id.fragment_promote_tabs);
		slidingTabLayout.setDistributeEvenly(true);
		slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.o1));
		slidingTabLayout.setCustomTabView(R.layout.top_tabs, R.id.upper_tabs_title);
		// Bound last, after the adapter is set and the tab layout is configured, since the tabs
		// are built from this pager.
		slidingTabLayout.setViewPager(viewPager);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Removes expired banners from the database each time this fragment's activity is created.
		DataController.deleteExpiredPromoteBanners();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		sendAnalyticsScreenMsg(getString(R.string.ga_campaign_screen_name), new HitBuilders.ScreenViewBuilder().build());
	}
}
