package veldedex.seven.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import api.ApiClient;
import app.account.AccountFragment;
import app.account.delete.CardListFragment;
import app.account.delete.FavoriteStoreFragment;
import app.account.delete.SettingsFragment;
import app.card.ui.CardDetailFragment;
import app.card.ui.StoreMapFragment;
import app.core2.ApiRequestSigner;
import app.core2.AppLog;
import app.core2.FlowController;
import app.core2.FragmentNavigator;
import app.core2.Store;
import app.core2.TitledFragment;
import app.coupon.ActivityListFragment;
import app.coupon.CouponListFragment;
import app.coupon.GiftDetailFragment;
import app.coupon.GiftListFragment;
import app.coupon.GoodiesListFragment;
import app.coupon.ReceiptDetailFragment;
import app.store.MessageDialogs;
import app.store.SessionManager;
import app.webview.InvoiceWebFragment;
import app.webview.LocationWebFragment;
import app.webview.MissionWebFragment;
import app.webview.ServiceMenuFragment;
import app.webview.SimpleWebFragment;
import app.webview.UrlWebFragment;
import veldedex.seven.R;
import veldedex.seven.activity.lightbox.BaseLightboxActivity;
import veldedex.seven.activity.lightbox.DatePickerLightboxActivity;
import veldedex.seven.activity.lightbox.ListLightboxActivity;
import veldedex.seven.common.WebController;
import veldedex.seven.common.model.BaseResponse;
import veldedex.seven.common.model.LoginResponse;
import veldedex.seven.controller.DataController;
import veldedex.seven.controller.UserController;
import veldedex.seven.fragment.BannerFragment;
import veldedex.seven.fragment.BeaconCouponFragment;
import veldedex.seven.fragment.CafeListFragment;
import veldedex.seven.fragment.CafeMapFragment;
import veldedex.seven.fragment.CouponMapFragment;
import veldedex.seven.fragment.GameFragment;
import veldedex.seven.fragment.HomeFragment;
import veldedex.seven.fragment.My7FavoriteFragment;
import veldedex.seven.fragment.My7Fragment;
import veldedex.seven.fragment.My7FragmentRoot;
import veldedex.seven.fragment.My7ProfileDetailFragment;
import veldedex.seven.fragment.My7ProfileFragment;
import veldedex.seven.fragment.My7ProfileLoginFragment;
import veldedex.seven.fragment.PreorderFragment;
import veldedex.seven.fragment.PromoteChildFragment;
import veldedex.seven.fragment.WelcomeFragmentLogin;
import veldedex.seven.model.StoreDetail;
import veldedex.seven.model.User;
import veldedex.seven.utils.AnimationManager;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.GlobalApplication;
import veldedex.seven.utils.MainActivityHandler;
import veldedex.seven.utils.SevenAlarmManager;
import veldedex.seven.utils.SevenLoginManager;
import veldedex.seven.view.CustomTabHost;
import veldedex.seven.welcome.WelcomeFragment;

/**
 * The program's host: five tabs (services, store map, home, invoice, account) over one fragment
 * container, the pages the tab roots open on top of them, the features that deep links and pushes
 * ask for, the member login's result, and the host interfaces of the pages, older screens
 * (veldedex.seven.fragment) included.
 */
public class MainActivity extends AppCompatActivity implements
        WelcomeFragment.OnWelcomeActionListener,
        SettingsFragment.SettingsCallback,
        FavoriteStoreFragment.FavoriteListener,
        TitledFragment,
        app.account.delete.ServiceMenuFragment.ServiceMenuListener,
        CardListFragment.CardSelectListener,
        GoodiesListFragment.GoodiesListener,
        GiftListFragment.Listener,
        CouponListFragment.CouponListener,
        ActivityListFragment.ActivityListener,
        app.coupon.CouponFragment.CouponListener,
        SimpleWebFragment.RewardsListener,
        ServiceMenuFragment.MenuListener,
        MissionWebFragment.MissionHost,
        HomeFragment.HomeNavigator,
        PromoteChildFragment.FragmentCallback,
        My7FragmentRoot.FragmentCallback,
        My7Fragment.FragmentCallback,
        My7FavoriteFragment.FragmentCallback,
        My7ProfileFragment.FragmentCallback,
        My7ProfileDetailFragment.FragmentCallback,
        My7ProfileLoginFragment.FragmentCallback,
        WelcomeFragmentLogin.FragmentCallback,
        MainActivityHandler,
        GameFragment.FragmentCallback,
        CafeListFragment.FragmentCallback,
        veldedex.seven.fragment.CouponListFragment.FragmentCallback {
    private static final String TAG = MainActivity.class.getSimpleName();
    private static final int HOME_TAB = 2;
    private static final int REQUEST_LOGIN = 998;

    public static MainActivity instance;
    public static MainActivity current;
    public static FragmentNavigator navigator;

    private CustomTabHost tabHost;
    /**
     * Id of the store the store map is to show, set by a favourite store's row.
     */
    private String pendingStoreId;
    /**
     * Signs in through Facebook, Google or the profile the user gave; created when first needed.
     */
    private SevenLoginManager loginManager;

    // What the older store screens share (MainActivityHandler)
    /**
     * One flag per store service, in the order of the store panel's service icons (coffee
     * delivery is 8).
     */
    private static final int SERVICE_COUNT = 20;
    private String serviceFilterSql;
    private boolean[] serviceFilterArray = new boolean[SERVICE_COUNT];
    private String locationFilterText;
    private String locationFilterSql;
    private StoreDetail favoriteStore;
    private CameraUpdate mapCamera;
    /**
     * The slot game's login dialogs answer the activity: 104 (a jackpot won logged out) with 100,
     * 401 (the on-air tab needs a member) with 401.
     */
    private static final int REQUEST_GAME_LOGIN = 100;
    private static final int REQUEST_GAME_MEMBER = 401;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        current = this;
        setContentView(R.layout.activity_main);

        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.fragment_container);
        navigator = FragmentNavigator.getInstance();
        navigator.init(getSupportActionBar(), getSupportFragmentManager(), tabHost);
        addTab("service", R.string.tab_service, ServiceMenuFragment.class);
        addTab("store", R.string.tab_store, StoreMapFragment.class);
        addTab("home", R.string.tab_home, LocationWebFragment.class);
        addTab("invoice", R.string.tab_invoice, InvoiceWebFragment.class);
        addTab("account", R.string.tab_account, AccountFragment.class);
        navigator.resetActionBar();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The home root shows a visitor the welcome page (with its redirect) in its place.
                Fragment shown = navigator.getCurrentFragment();
                boolean rootWelcome = shown instanceof WelcomeFragment && shown.getArguments() != null;
                if ((navigator.isStackEmpty() || rootWelcome) && tabHost.getCurrentTab() == HOME_TAB) {
                    finish();
                } else {
                    navigator.goBack();
                }
            }
        });

        if (savedInstanceState == null) {
            tabHost.setCurrentTab(HOME_TAB);
        }
        SevenAlarmManager.setDataUpdateSchedule();
        if (savedInstanceState == null) {
            handleIntent(getIntent(), 0);
        }
    }

    private void addTab(String tag, int labelId, Class<?> root) {
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(labelId)), root, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent, 1);
    }

    @Override
    public boolean onSupportNavigateUp() {
        navigator.goBack();
        return true;
    }

    /**
     * A push opens this screen with "com.seven.gcm" 999; a deep link, the bridge or the welcome
     * screen hand on a feature id. The feature is kept in FlowController for the screen that
     * serves it, and that screen's tab is chosen.
     */
    private void handleIntent(Intent intent, int fcmStart) {
        if (intent.getIntExtra("com.seven.gcm", 0) == 999) {
            GlobalApplication.onFcmStart(fcmStart);
            String link = intent.getStringExtra("gcm_hyper_link");
            if (!TextUtils.isEmpty(link)) {
                WebActivity.openUrlWithTitle(this, intent.getStringExtra("gcm_title"), link, false);
            }
            openFeature(intent.getStringExtra("gcm_function_id"));
        }
        openFeature(intent.getStringExtra("INTENT_FUNCTION_ID"));
        openFeature(intent.getStringExtra("feature_id"));
    }

    private void openFeature(String featureId) {
        if (TextUtils.isEmpty(featureId)) {
            return;
        }
        AppLog.logDebug(TAG, "feature " + featureId);
        FlowController.getInstance().setPendingAction(featureId);
        if (featureId.startsWith("STO")) {
            tabHost.setCurrentTab(1);
        } else if (featureId.startsWith("IMP")) {
            navigator.selectHomeTab();
        } else if (featureId.startsWith("GID")) {
            openOnAccountTab(new app.account.delete.ServiceMenuFragment(), R.string.label_account_menu_services);
        } else if (featureId.startsWith("ACT")) {
            openOnAccountTab(app.coupon.CouponFragment.newInstance(), R.string.label_account_menu_coupons);
        }
    }

    /**
     * The account tab's root is put in place first (once the tab host is attached, which it is
     * not yet in onCreate), then the page on top of it.
     */
    private void openOnAccountTab(Fragment page, int titleId) {
        tabHost.setCurrentTab(4);
        tabHost.post(() -> navigator.navigateTo(page, getString(titleId)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (loginManager != null) {
            loginManager.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == RESULT_OK && data != null) {
                boolean success = data.getBooleanExtra("EXTRA_RESULT", false);
                Toast.makeText(this, success ? R.string.common_success : R.string.common_failure, Toast.LENGTH_SHORT).show();
                if (success) {
                    onLoggedIn();
                }
                openFeature(data.getStringExtra("EXTRA_REDIRECT_FEATURE_ID"));
            }
        } else if (requestCode == REQUEST_GAME_LOGIN || requestCode == REQUEST_GAME_MEMBER) {
            if (resultCode == RESULT_OK) {
                openGameLogin();
            }
        } else if (requestCode == BaseLightboxActivity.ACTION_LOGOUT) {
            // The settings' menu asks a member to confirm the logout first.
            if (resultCode == RESULT_OK) {
                onQuickLogin(null);
            }
        } else if (navigator.getCurrentFragment() != null) {
            // The pages open their message boxes through this activity; the answer is theirs.
            navigator.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A page with its arguments on top of the tab shown.
     */
    private void navigateTo(Fragment page, Bundle args, String title) {
        page.setArguments(args);
        navigator.navigateTo(page, title);
    }

    /**
     * The member login page, for the result REQUEST_LOGIN.
     */
    private void startLogin() {
        try {
            WebOpLoginActivity.start(this, getString(R.string.common_login),
                    "https://member-auth.example/MemberAuth/Auth.html" + ApiRequestSigner.buildAuthParams(ApiRequestSigner.buildRequest()),
                    false, "");
        } catch (Exception e) {
            AppLog.logDebug(TAG, e.getMessage());
        }
    }

    /**
     * No answer from the server: back to the home tab.
     */
    public void onSystemError() {
        navigator.selectHomeTab();
    }

    public void onQueryFailed() {
        navigator.selectHomeTab();
    }

    public void returnToHome() {
        navigator.selectHomeTab();
    }

    // WelcomeFragment, shown on the home tab to a visitor who is not a member yet

    @Override
    public void onStartClicked() {
        navigator.goBack();
    }

    @Override
    public void openServicePolicy() {
        WebActivity.openUrl(this, "https://store-app.example/service/link/servicepolicy.htm", true);
    }

    // Settings

    @Override
    public void onUsePassword() {
        startLogin();
    }

    /**
     * The settings' logout row, for a logged-in member.
     */
    @Override
    public void onQuickLogin(String mid) {
        final String memberId = SessionManager.getMid();
        final String gid = SessionManager.getGid();
        new Thread(() -> new ApiClient("01").logout(memberId, gid)).start();
        SessionManager.clearUserData();
        SessionManager.clearCachedValues();
        navigator.selectHomeTab();
    }

    /**
     * The forced re-login: quick login is switched off and the member logs in again.
     */
    @Override
    public void onQuickLoginReset() {
        SessionManager.setBiometricEnabled(false);
        SessionManager.setBiometricId("");
        SessionManager.setBiometricMid("");
        startLogin();
    }

    // Favourite stores and the store map

    @Override
    public void onAddFavorite() {
        tabHost.setCurrentTab(1);
    }

    @Override
    public void setTitle(String storeId) {
        pendingStoreId = storeId;
    }

    @Override
    public Store getModel() {
        return pendingStoreId == null ? null : GlobalApplication.findItemByKey(pendingStoreId);
    }

    /**
     * The store map took the pending store; or the coupon list asks to be loaded again.
     */
    @Override
    public void refresh() {
        pendingStoreId = null;
        Fragment shown = navigator.getCurrentFragment();
        if (shown instanceof GoodiesListFragment) {
            getSupportFragmentManager().beginTransaction().detach(shown).commitNow();
            getSupportFragmentManager().beginTransaction().attach(shown).commitNow();
        }
    }

    // Services grid

    @Override
    public void openHelp() {
        navigator.navigateTo(UrlWebFragment.newInstance("https://app.example/service/link/faq.htm", true), getString(R.string.label_help));
    }

    @Override
    public void openMemberCenter() {
        openFeature("IMP00B00P0S0");
    }

    @Override
    public void showMessage(String message) {
        MessageDialogs.show(this, message);
    }

    // Cards

    @Override
    public void onCardSelected(Bundle cardBundle, String title) {
        navigateTo(new CardDetailFragment(), cardBundle, title);
    }

    // Coupons and gifts

    /**
     * A list opened anew forgets the list cached for the return from its detail page.
     */
    @Override
    public void openDetail(CouponListFragment detailFragment, String header) {
        CouponListFragment.cachedJson = "";
        navigator.navigateTo(detailFragment, header);
    }

    @Override
    public void openDetail(GiftListFragment fragment, String title) {
        GiftListFragment.cachedJson = "";
        navigator.navigateTo(fragment, title);
    }

    @Override
    public void openPage(ReceiptDetailFragment fragment, String title) {
        navigator.navigateTo(fragment, title);
    }

    @Override
    public void onGiftSelected(GiftDetailFragment fragment, String title) {
        navigator.navigateTo(fragment, title);
    }

    @Override
    public void onExchangeFinished() {
        navigator.goBack();
    }

    @Override
    public void onAuthRequired() {
        startLogin();
    }

    @Override
    public void onCouponClick(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        navigateTo(new SimpleWebFragment(), args, getString(R.string.label_account_menu_coupons));
    }

    @Override
    public void onGoMyRewards() {
        navigator.navigateTo(new ActivityListFragment(), getString(R.string.label_account_menu_coupons));
    }

    // Web home of the services tab

    @Override
    public void onMenuItemSelected(String menuName) {
        if ("i預購".equals(menuName)) {
            startActivity(WebViewPreorderActivity.createIntent(this, null));
        } else if ("OPENPOINT".equals(menuName)) {
            openAnotherApp(R.string.fragment_more_openpoint_scheme, R.string.fragment_more_openpoint_package);
        } else if ("iOPENMall".equals(menuName)) {
            openAnotherApp(R.string.fragment_more_iopenmall_scheme, R.string.fragment_more_iopenmall_package);
        }
    }

    /**
     * Another app through its URI scheme, or its store page where it is not installed.
     */
    private void openAnotherApp(int schemeId, int packageId) {
        AppUtils.startIntentOrStore(this, new Intent(Intent.ACTION_VIEW, Uri.parse(getString(schemeId))), getString(packageId));
    }

    @Override
    public void onHomeClicked() {
        navigator.selectHomeTab();
    }

    @Override
    public void onBack() {
        navigator.goBack();
    }

    // The older home page and promotions (veldedex.seven.fragment)

    @Override
    public void onInvoiceClick() {
        startActivity(new Intent(this, WebviewInvoiceFootlessActivity.class));
    }

    /**
     * The serial-number draw, the poke game and Idea Maker have no screen or address in the program.
     */
    @Override
    public void onSerialNumberClick() {
    }

    @Override
    public void onPokeClick() {
    }

    @Override
    public void onIdeaMakerClick() {
    }

    @Override
    public void onMissionClick() {
        Bundle args = new Bundle();
        args.putString("url", "https://www.store.example/app/task/mission.aspx");
        navigateTo(new MissionWebFragment(), args, null);
    }

    @Override
    public void onMy7Click() {
        navigator.navigateTo(new My7FragmentRoot(), getString(R.string.toolbar_title_my7));
    }

    /**
     * Nothing in the program waits for the location the home page had asked for.
     */
    @Override
    public void onLocationGranted() {
    }

    @Override
    public void onGcmFunction(String url) {
        openFeature(url);
    }

    /**
     * Called on the news page's JavaScript thread.
     */
    @Override
    public void onEmbeddedUrl(String jsonUrl) {
        WebActivity.openUrl(this, jsonUrl, false);
    }

    /**
     * The coupon a store beacon pushed: the page reads it from this activity's extras.
     */
    @Override
    public void onCouponReceived() {
        navigator.navigateTo(new BeaconCouponFragment());
    }

    @Override
    public void promoteFragmentBannerDetailPage(long id, String title) {
        Bundle args = new Bundle();
        args.putLong(BannerFragment.ARGS_ID, id);
        navigateTo(new BannerFragment(), args, title);
    }

    /**
     * The home page asks for no permission itself: its location is asked for here (request 0), and
     * the answer is handed to it.
     */
    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof HomeFragment && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (navigator.getCurrentFragment() instanceof HomeFragment) {
            navigator.getCurrentFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // The older My7 screens (menu, notes, favourites, profile, login pages) and their lightboxes

    @Override
    public void my7FragmentRootLaunch(int tabId, String title) {
        Bundle args = new Bundle();
        args.putInt(My7Fragment.KEY_TAB_INDEX, tabId);
        navigateTo(new My7Fragment(), args, title);
    }

    // The pickers start from the My7 page, which hands the result to its child.

    @Override
    public void my7FragmentChooseBirthday(My7Fragment child, int actionFlag, int requestCode, long defaultBirthday) {
        DatePickerLightboxActivity.showDialog(child, actionFlag, requestCode, defaultBirthday);
    }

    @Override
    public void my7FragmentChooseGender(My7Fragment child, int actionFlag, int requestCode) {
        ListLightboxActivity.showDialog(child, actionFlag, requestCode);
    }

    @Override
    public void my7FragmentChooseRemindDate(My7Fragment child, int actionFlag, int requestCode) {
        DatePickerLightboxActivity.showDialog(child, actionFlag, requestCode, Long.MIN_VALUE);
    }

    @Override
    public void my7FavoriteFragmentPreorderPage(String title) {
        navigator.navigateTo(new PreorderFragment(), title);
    }

    @Override
    public void my7FavoriteFragmentStorePage() {
        tabHost.setCurrentTab(1);
    }

    @Override
    public void my7ProfileFragmentDetailPage(String title) {
        navigator.navigateTo(new My7ProfileDetailFragment(), title);
    }

    @Override
    public void my7ProfileFragmentBannerDetailPage(long id, String title) {
        promoteFragmentBannerDetailPage(id, title);
    }

    /**
     * The edited profile goes to the older service under the member's GUID and is stored once the
     * service takes it. The gender comes as the label shown and is sent as its code.
     */
    @Override
    public void my7ProfileDetailFragmentUpdateProfile(String name, String gender, String email, long birthday, String phone) {
        final String type = UserController.getAccountType();
        final User given = User.filter(name, gender, email, birthday, phone, type);
        final User user = new User(given.getDisplayName(), given.getGender(), given.getBirthday(), given.getEmail(), given.getPhone(), type);
        new Thread(() -> {
            BaseResponse response = new WebController("01").updateProfile(type, UserController.getGuid(),
                    user.getDisplayName(), user.getGender(), birthDate(user), user.getPhone(), user.getEmail());
            runOnUiThread(() -> {
                if (response.isSuccess()) {
                    UserController.updateProfile(user);
                    navigator.goBack();
                }
                Toast.makeText(this, response.isSuccess() ? R.string.common_success : R.string.common_failure, Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    @Override
    public void my7ProfileDetailFragmentLogout() {
        onQuickLogin(SessionManager.getMid());
    }

    @Override
    public void my7ProfileLoginFragmentFacebookLogin() {
        onFacebookLogin();
    }

    @Override
    public void my7ProfileLoginFragmentGoogleLogin() {
        onGoogleLogin();
    }

    @Override
    public void my7ProfileLoginFragmentOpenpointLogin() {
        onOpenpointLogin();
    }

    @Override
    public void my7ProfileLoginFragmentShowPolicy() {
        openServicePolicy();
    }

    @Override
    public void my7ProfileLoginFragmentLogin(String gender, long birthday) {
        onLogin(gender, birthday);
    }

    // The login pages (WelcomeNewFragmentLogin is the My7 page of a visitor)

    @Override
    public void onShowPolicy() {
        openServicePolicy();
    }

    @Override
    public void onFacebookLogin() {
        loginManager().onFacebookLogin();
    }

    @Override
    public void onGoogleLogin() {
        loginManager().onGoogleLogin();
    }

    /**
     * The member app's login is the member web login.
     */
    @Override
    public void onOpenpointLogin() {
        startLogin();
    }

    @Override
    public void onChooseGender(Fragment parent, int requestCode) {
        ListLightboxActivity.showDialog(parent, 200, requestCode);
    }

    @Override
    public void onChooseBirthday(Fragment parent, int requestCode, long defaultValue) {
        DatePickerLightboxActivity.showDialog(parent, 300, requestCode, defaultValue);
    }

    @Override
    public void onSkip() {
        navigator.goBack();
    }

    @Override
    public void onLogin(String gender, long birthday) {
        loginManager().onLogin(gender, birthday);
    }

    private SevenLoginManager loginManager() {
        if (loginManager == null) {
            loginManager = new SevenLoginManager(this);
            loginManager.setLoginCompleteListener(new SevenLoginManager.LoginCompleteListener() {
                @Override
                public void onSuccess(User user) {
                    registerLogin(user);
                }

                @Override
                public void onFail() {
                    Toast.makeText(MainActivity.this, R.string.common_failure, Toast.LENGTH_SHORT).show();
                }
            });
        }
        return loginManager;
    }

    /**
     * The older service gives the signed-in account its GUID; the account is stored with it.
     */
    private void registerLogin(final User user) {
        new Thread(() -> {
            LoginResponse response = new WebController("01").insertLoginInfo(user.getAccountType(),
                    user.getDisplayName(), user.getGender(), birthDate(user), user.getPhone(), user.getEmail());
            runOnUiThread(() -> {
                if (response.isSuccess()) {
                    UserController.setUser(user, response.getGuid(), DataController.getPreference().getString("GCM_TOKEN", null), "");
                    onLoggedIn();
                    navigator.goBack();
                }
                Toast.makeText(this, response.isSuccess() ? R.string.common_success : R.string.common_failure, Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    /**
     * The older service's birth dates are yyyy/MM/dd (ProfileResponse); none is sent empty.
     */
    private static String birthDate(User user) {
        return user.getBirthday() == Long.MIN_VALUE ? "" : user.getBirthday("yyyy/MM/dd");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (loginManager != null) {
            loginManager.onStop();
        }
    }

    // The older screens: the store filters, map camera and favourite store they share
    // (MainActivityHandler), the slot game, the cafe stores and the partner stores

    @Override
    public String getServiceFilterSql() {
        return serviceFilterSql;
    }

    @Override
    public void setServiceFilterSql(String value) {
        serviceFilterSql = value;
    }

    @Override
    public boolean[] getServiceFilterArray() {
        return serviceFilterArray;
    }

    /**
     * null clears every service.
     */
    @Override
    public void setServiceFilterArray(boolean[] value) {
        serviceFilterArray = value != null ? value : new boolean[SERVICE_COUNT];
    }

    /**
     * The text is "county-area", as the store map keeps it; null clears the filter.
     */
    @Override
    public void setLocationFilterText(String county, String area) {
        if (county == null || area == null) {
            locationFilterText = null;
            locationFilterSql = null;
        } else {
            locationFilterText = county + "-" + area;
            locationFilterSql = String.format(LOCATION_WHERE_FORMAT, county, area);
        }
    }

    @Override
    public String getLocationFilterText() {
        return locationFilterText != null ? locationFilterText : getString(R.string.fragment_store_choose_local);
    }

    @Override
    public String getLocationFilterSql() {
        return locationFilterSql;
    }

    @Override
    public void setFavoriteStore(String storeKey) {
        favoriteStore = DataController.queryFavoriteStoreById(storeKey);
        // The store tab shows the pending store.
        pendingStoreId = storeKey;
    }

    @Override
    public void removeFavoriteStore() {
        favoriteStore = null;
    }

    @Override
    public StoreDetail getFavoriteStore() {
        return favoriteStore;
    }

    /**
     * No position (an area without coordinates) keeps no camera, and the map uses its own.
     */
    @Override
    public void setMapCamera(LatLng latLng, float size) {
        mapCamera = latLng != null ? CameraUpdateFactory.newLatLngZoom(latLng, size) : null;
    }

    @Override
    public CameraUpdate getMapCamera() {
        return mapCamera;
    }

    @Override
    public void gameFragmentGetGift(String title, String msg) {
        MessageDialogs.showDialog(getSupportFragmentManager(), title, msg, null, null, true, false);
    }

    @Override
    public void gameFragmentShake(float strength) {
        AnimationManager.animateSlotContainer(findViewById(R.id.fragment_container), strength);
    }

    /**
     * The member's session is no longer valid: the member logs in again.
     */
    @Override
    public void gameFragmentReLogout() {
        SessionManager.clearUserData();
        SessionManager.clearCachedValues();
        startLogin();
    }

    /**
     * The member login page, over the slot game: the game stays stopped below it (a jackpot
     * receiver still registered) until the login is done.
     */
    private void openGameLogin() {
        navigator.navigateTo(WelcomeFragment.newInstance(), getString(R.string.common_login));
    }

    /**
     * A jackpot the slot game won before the login is queried now, if the game waits for it.
     */
    private void onLoggedIn() {
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent(GameFragment.ACTION_JACKPOT));
    }

    /**
     * The cafe map; the list is its target fragment, which it asks to reload.
     */
    @Override
    public void cafeFragmentMapPage(Fragment currentFragment, String storeId, String title) {
        Bundle args = new Bundle();
        args.putString(CafeMapFragment.ARGS_STORE_ID, storeId);
        CafeMapFragment map = new CafeMapFragment();
        map.setArguments(args);
        map.setTargetFragment(currentFragment, 0);
        navigator.navigateTo(map, title);
    }

    @Override
    public void couponFragmentMapPage(Fragment fragment, String necStoreId, String title) {
        Bundle args = new Bundle();
        args.putString(CouponMapFragment.ARGS_STORE_ID, necStoreId);
        navigateTo(new CouponMapFragment(), args, title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
            current = null;
        }
    }
}
