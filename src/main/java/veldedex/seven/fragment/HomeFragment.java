/*
 * Runs the home screen. Six service icons log each click to analytics and then pass it to the
 * hosting activity through HomeNavigator. A WebView shows the news page and exposes a JavaScript
 * bridge. An endless banner carousel is filled from a CursorLoader over the home table. Each time
 * banner rows arrive, showBanners rebuilds the adapter, the indicator dots and a Handler timer
 * that moves one page every three seconds; onDestroyView removes that timer. Launch extras on the
 * activity intent are read once in onCreate, and a granted location permission is handed to the
 * navigator in the next onResume.
 */
package veldedex.seven.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;

import veldedex.seven.R;
import veldedex.seven.activity.WebActivity;
import veldedex.seven.utils.GlobalApplication;
import app.core2.AppLog;
import app.core2.AnalyticsLogger;
import app.database.SevenContract;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.view.BannerPagerAdapter;
import veldedex.seven.view.InfiniteViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must implement HomeNavigator, and lifecycle order matters: onAttach sets
 * navigator before onCreate uses it, and onViewCreated creates the views before the loader
 * callbacks touch them.
 */
public class HomeFragment extends GAFragment implements View.OnClickListener {
    private final String logTag = HomeFragment.class.getSimpleName();

    /**
     * The order of these columns fixes the cursor indices 0, 1 and 2 read in showBanners, so
     * reordering them means changing those getString calls too.
     */
    private static final String[] bannerColumns = {"_title", "_image_url", "_link_url"};

    /**
     * This page is loaded into the WebView, and isNewsPage compares against it, so only pages with
     * this scheme and host can call openEmbedded.
     */
    private static final String NEWS_URL = "https://www.store-news.example/appnews/news.aspx";

    private HomeNavigator navigator;
    private ImageView invoiceIcon;
    private ImageView serialNumberIcon;
    private ImageView ideaMakerIcon;
    private ImageView my7Icon;
    private ImageView pokeIcon;
    private ImageView missionIcon;
    private LinearLayout indicatorLayout;
    private WebView webView;
    /**
     * Written by onPageStarted on the UI thread and read by the JavaScript bridge, which WebView
     * calls on its own background thread, so it is volatile.
     */
    private volatile String currentPageUrl;

    /**
     * Set by the permission callback and consumed in onResume, so the navigator hears about the
     * grant only once the fragment is resumed.
     */
    private boolean locationGranted;
    /**
     * Set to true in onCreate, then cleared by handleGcmLaunch for any push function id other than
     * 003999.
     */
    private boolean startedFromHome;

    private InfiniteViewPager viewPager;
    /**
     * In seconds; both postDelayed calls multiply it by 1000 to get milliseconds.
     */
    private final int intervalSeconds = 3; // 自動輪播時間
    private Handler handler;
    private boolean timerPending = false;
    private List<BannerItem> banners;
    /**
     * Each run advances one page and posts itself again, so once started it repeats every three
     * seconds until removeCallbacks. The index keeps growing, and the pager maps it back with a
     * modulo: with 3 banners, item 7 shows banner 7 % 3 = 1.
     */
    private Runnable autoSlideTask = new Runnable() {
        @Override
        public void run() {
            int position = viewPager.getCurrentItem();
            // 自動跳到下一頁
            viewPager.setCurrentItem(position + 1, true);
            handler.postDelayed(autoSlideTask, intervalSeconds * 1000);
        }
    };


    /**
     * The activity supplies this; onAttach casts the context to it, so attaching to an activity
     * that does not implement it throws ClassCastException.
     */
    public interface HomeNavigator {
        void onInvoiceClick();
        void onSerialNumberClick();
        void onPokeClick();
        void onMissionClick();
        void onIdeaMakerClick();
        void onMy7Click();
        void onLocationGranted();
        void onGcmFunction(String url);
        void onEmbeddedUrl(String jsonUrl);
        void onCouponReceived();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 801: 由 GPS 設定對話框返回
        if (resultCode == Activity.RESULT_OK && requestCode == 801) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            // NEW_TASK lets the settings screen start as its own task, apart from this activity's
            // stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0 carrying exactly one fine-location result is handled; any other
        // combination is ignored.
        if (requestCode == 0 && permissions.length == 1 && grantResults.length == 1
                && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only a flag is set here; onResume notifies the navigator.
                locationGranted = true;
            } else {
                // The denial path shows a message tied to request code 801, whose result comes
                // back through onActivityResult.
                AppUtils.showMessage(getActivity(), getString(R.string.request_gps), 801);
            }
        }
    }

    @Override
    public void onAttach(Context activity) {
        AppLog.logDebug(logTag, "onAttach:" + this.toString());
        super.onAttach(activity);
        navigator = (HomeNavigator) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug(logTag, "onCreate:" + this.toString());
        super.onCreate(savedInstanceState);
        // This must come before handleGcmLaunch, which may clear it.
        startedFromHome = true;
        // Both handlers read the activity's launch intent, so its extras are acted on when the
        // fragment is created, not each time its view is rebuilt.
        handleGcmLaunch();
        handleCouponLaunch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AnalyticsLogger.getInstance().logEvent("screen_view", new String[]{"screen_name"}, new Object[]{"首頁"});
        sendAnalyticsScreenMsg(getString(R.string.ga_homepage_screen_name),
                new HitBuilders.ScreenViewBuilder().build());
        AppLog.logDebug(logTag, "onCreateView:" + this.toString());
        // The action bar is hidden while the home view exists and shown again in onDestroyView; a
        // missing support action bar gives null here, and that NullPointerException is caught.
        try {
            ((AppCompatActivity) getContext()).getSupportActionBar().hide();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AppLog.logDebug(logTag, "onViewCreated:" + this.toString());
        invoiceIcon = (ImageView) view.findViewById(R.id.iv_home1);
        serialNumberIcon = (ImageView) view.findViewById(R.id.iv_home2);
        ideaMakerIcon = (ImageView) view.findViewById(R.id.iv_home3);
        my7Icon = (ImageView) view.findViewById(R.id.iv_home4);
        pokeIcon = (ImageView) view.findViewById(R.id.iv_home5);
        missionIcon = (ImageView) view.findViewById(R.id.iv_home6);

        invoiceIcon.setOnClickListener(this);
        serialNumberIcon.setOnClickListener(this);
        ideaMakerIcon.setOnClickListener(this);
        my7Icon.setOnClickListener(this);
        pokeIcon.setOnClickListener(this);
        missionIcon.setOnClickListener(this);

        webView = (WebView) view.findViewById(R.id.webView);
        // The bridge is visible to any page under the name AndroidInterface, so openEmbedded
        // checks the current page itself before acting.
        webView.addJavascriptInterface(new WebAppInterface(getActivity()), "AndroidInterface");
        webView.getSettings().setJavaScriptEnabled(true); //WebView要顯示JavaScript
        webView.getSettings().setSupportZoom(false); //不支援縮放
        webView.getSettings().setBuiltInZoomControls(false); //不支援內建縮放
        webView.getSettings().setUseWideViewPort(true);
        webView.loadUrl(NEWS_URL);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both overloads go to handleUrl; the String form serves older platforms and the
                // request form API 24 and up.
                return handleUrl(Uri.parse(url));
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl());
            }

            private boolean handleUrl(Uri uri) {
                // Returning false lets the WebView load every link itself, so navigation stays
                // inside this view.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The URL is recorded at the start of each page load, so openEmbedded checks the
                // page being shown rather than the first one loaded.
                currentPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }
        });


        viewPager = (InfiniteViewPager) view.findViewById(R.id.infinViewPager);
        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        // The banner height keeps a 1.57 ratio to screen width, e.g. 1080 px wide gives 1080 /
        // 1.57 = 687.9, truncated to 687 px.
        params.height = (int) ((float) GlobalApplication.screenWidthPx / 1.57);
        viewPager.setLayoutParams(params);
        indicatorLayout = (LinearLayout) view.findViewById(R.id.ll_indi);
        // The dots stay empty until showBanners fills them from the first cursor.
        indicatorLayout.removeAllViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.logDebug(logTag, "onActivityCreated:" + this.toString());
        super.onActivityCreated(savedInstanceState);

        // Loader 0 hands the cursor to showBanners on the main thread, and CursorLoader delivers
        // again when the table's content changes, so the carousel can be rebuilt several times.
        LoaderManager.getInstance(this).initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
                // Rows come sorted by _priority ascending, which becomes the banner and dot order;
                // columns arrive in bannerColumns order.
                return new CursorLoader(getContext(), SevenContract.HomeTable.getContentUri(), bannerColumns, null, null, "_priority ASC");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> eLoader, Cursor eData) {
                showBanners(eData);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (locationGranted) {
            navigator.onLocationGranted();
            // Clearing the flag makes onLocationGranted fire once per grant, not on every resume.
            locationGranted = false;
        }
        timerPending = false;

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        try {
            ((AppCompatActivity) getContext()).getSupportActionBar().show();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        super.onDestroyView();
        // This stops the carousel, so the pending task does not keep driving a pager whose view
        // has been destroyed.
        if (handler != null && autoSlideTask != null) {
            handler.removeCallbacks(autoSlideTask);
        }
    }

    @Override
    public void onClick(View view) {
        // Each case logs the same event name with its own service label, sends an analytics event
        // with value 0, and then hands the click to the matching navigator method.
        switch (view.getId()) {
            case R.id.iv_home1: {
                AnalyticsLogger.getInstance().logEvent("click_service", new String[]{"c_section_name", "c_service_name"}, new Object[]{"首頁", "Click_登錄發票抽"});
                sendAnalyticsEventMsg(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_homepage_invoice_event))
                        .setAction(getString(R.string.ga_buttonpress_action))
                        .setValue(0L)
                        .build());
                navigator.onInvoiceClick();
            }
            break;
            case R.id.iv_home2: {
                AnalyticsLogger.getInstance().logEvent("click_service", new String[]{"c_section_name", "c_service_name"}, new Object[]{"首頁", "Click_集點序號抽"});
                sendAnalyticsEventMsg(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_homepage_serialNumber_click))
                        .setAction(getString(R.string.ga_buttonpress_action))
                        .setValue(0L)
                        .build());
                navigator.onSerialNumberClick();
            }
            break;
            case R.id.iv_home3: {
                AnalyticsLogger.getInstance().logEvent("click_service", new String[]{"c_section_name", "c_service_name"}, new Object[]{"首頁", "Click_IDEA MAKER"});
                sendAnalyticsEventMsg(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_homepage_ideamaker_event))
                        .setAction(getString(R.string.ga_buttonpress_action))
                        .setValue(0L)
                        .build());
                navigator.onIdeaMakerClick();
            }
            break;
            case R.id.iv_home4: {
                AnalyticsLogger.getInstance().logEvent("click_service", new String[]{"c_section_name", "c_service_name"}, new Object[]{"首頁", "Click_美食外送"});
                sendAnalyticsEventMsg(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_my7_badge_event))
                        .setAction(getString(R.string.ga_buttonpress_action))
                        .setValue(0L)
                        .build());
                navigator.onMy7Click();
            }
            break;
            case R.id.iv_home5: {
                AnalyticsLogger.getInstance().logEvent("click_service", new String[]{"c_section_name", "c_service_name"}, new Object[]{"首頁", "Click_抽抽樂"});
                sendAnalyticsEventMsg(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_homepage_poke_event))
                        .setAction(getString(R.string.ga_buttonpress_action))
                        .setValue(0L)
                        .build());
                navigator.onPokeClick();
            }
            break;
            case R.id.iv_home6: {
                AnalyticsLogger.getInstance().logEvent("click_service", new String[]{"c_section_name", "c_service_name"}, new Object[]{"首頁", "Click_任務牆"});
                sendAnalyticsEventMsg(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_homepage_mission_event))
                        .setAction(getString(R.string.ga_buttonpress_action))
                        .setValue(0L)
                        .build());
                navigator.onMissionClick();
            }
            break;
        }
    }

    private void showBanners(Cursor cursor) {
        // Banners and URLs are rebuilt from scratch on every delivery, so the list always mirrors
        // the latest cursor.
        banners = new ArrayList<>();
        List<String> urls = new ArrayList<>();

        // moveToPosition returns false past the last row, which ends the loop; an empty cursor
        // gives no banners and no dots.
        for (int i = 0; cursor.moveToPosition(i); i++) {
            BannerItem item = new BannerItem();
            item.title = cursor.getString(0);
            item.imageUrl = cursor.getString(1);
            item.linkUrl = cursor.getString(2);
            banners.add(item);
            urls.add(item.imageUrl);
        }

        // The adapter gets only image URLs, in the same order as banners, so a page index maps
        // straight to its BannerItem.
        BannerPagerAdapter adapter = new BannerPagerAdapter(getActivity(), urls);
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        viewPager.setOnItemClickListener(new InfiniteViewPager.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The index comes from the pager's current item rather than the callback argument,
                // reduced by the real count, e.g. item 5 with 3 banners opens banners.get(2) and
                // logs Click_Banner_AD2.
                int pos = viewPager.getCurrentItem() % viewPager.getRealCount();
                BannerItem item = banners.get(pos);
                sendAnalyticsEventMsg(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_homepage_banner_event))
                        .setAction(getString(R.string.ga_imgpress_action))
                        .setLabel(item.title)
                        .setValue(0L)
                        .build());
                AnalyticsLogger.getInstance().logEvent("click_service", new String[]{"c_section_name", "c_service_name"}, new Object[]{"首頁", "Click_Banner_AD" + pos});
                WebActivity.openUrlWithTitle(getActivity(), item.title, item.linkUrl, false);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // The same modulo maps the growing pager index to a dot index, so the dot matching
                // the real banner is highlighted and all others are idle.
                int position = viewPager.getCurrentItem() % viewPager.getRealCount();
                // 變更目前頁碼指示點
                for (int j = 0; j < indicatorLayout.getChildCount(); j ++) {
                    ImageView imageView = (ImageView) indicatorLayout.getChildAt(j);
                    if (j == position) {
                        imageView.setImageResource(R.drawable.indi_selected);
                    } else {
                        imageView.setImageResource(R.drawable.indi_idle);
                    }
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // 建立頁碼指示點
        int size = (int) (GlobalApplication.screenWidthPx * 0.061f);

        indicatorLayout.removeAllViews();
        for (int i = 0; i < banners.size(); i ++) {
            ImageView imageView = new ImageView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            imageView.setLayoutParams(params);
            // The first dot starts selected, matching the pager's initial page before any
            // onPageSelected call.
            if (i == 0) {
                imageView.setImageResource(R.drawable.indi_selected);
            } else {
                imageView.setImageResource(R.drawable.indi_idle);
            }
            indicatorLayout.addView(imageView);
        }
        // The timer is restarted after every rebuild, so a new cursor also resets the three-second
        // countdown.
        startAutoSlide();
    }

    private void startAutoSlide() {
        AppLog.logInfo(logTag, "enableTimer " + HomeFragment.this.toString());
        // Removing the old task before replacing the handler stops two loops from running
        // together, which would move the pages twice as often.
        if (handler != null) {
            AppLog.logInfo(logTag, "catch bug 333");
            handler.removeCallbacks(autoSlideTask);
        }
        // The Handler binds to the calling thread's looper, which is the main thread here because
        // showBanners runs from the loader callback.
        handler = new Handler();
        handler.postDelayed(autoSlideTask, intervalSeconds * 1000); // 開始Timer
    }

    protected void handleGcmLaunch() {
        // Any gcm_function_id extra is forwarded to the navigator; only the id value decides
        // whether startedFromHome is cleared.
        if (getActivity().getIntent() != null && getActivity().getIntent().getStringExtra("gcm_function_id") != null) {
            AppLog.logDebug(logTag, "home gcm page launch");
            String gcmId = getActivity().getIntent().getStringExtra("gcm_function_id");
            if (!gcmId.equals("003999")) startedFromHome = false;
            navigator.onGcmFunction(gcmId);
        }
    }

    protected void handleCouponLaunch() {
        // Only whether the coupon_id extra is present is checked; its value is not passed on.
        if (getActivity().getIntent() != null && getActivity().getIntent().getStringExtra("coupon_id") != null) {
            navigator.onCouponReceived();
        }
    }

    /**
     * Only scheme and host are compared, ignoring case, so any path or query on the news host
     * matches, and a null URL is rejected.
     */
    private boolean isNewsPage(String url) {
        if (url == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri news = Uri.parse(NEWS_URL);
        return news.getScheme().equalsIgnoreCase(page.getScheme())
                && news.getHost().equalsIgnoreCase(page.getHost());
    }

    /**
     * Holds one cursor row: title for analytics and the web page title, the image URL for the
     * adapter, and the link opened on click.
     */
    private class BannerItem {
        String title;
        String imageUrl;
        String linkUrl;
    }

    class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Opens an embedded page requested by the web page */
        @JavascriptInterface
        public void openEmbedded(String url) {
            // Calls from pages outside the news scheme and host are silently ignored, using the
            // URL recorded in onPageStarted.
            if (!isNewsPage(currentPageUrl)) {
                return;
            }
            // The URL passes through AppUtils.resloveUrl before the navigator receives it.
            navigator.onEmbeddedUrl(AppUtils.resloveUrl(url));
        }
    }
}
