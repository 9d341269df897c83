/*
 * Onboarding screen: a three-page pager of two intro fragments and a final WelcomeFragment, with
 * dot tabs, for which this activity is the action listener. On creation it enqueues the background
 * data update work and routes Back to the previous page. Tapping Start checks the network first.
 * It then enqueues the token job when Play Services is present, clears the FIRST_TIME preference
 * and opens MainActivity, forwarding function ID and parameter extras from the launching intent
 * before finishing. Results from a later screen with the REQ_SET_INFO_V2 code also lead to
 * MainActivity.
 */
package veldedex.seven.welcome;

import api.ApiClient;
import app.store.StoreRepository;
import com.google.android.gms.common.GoogleApiAvailability;
import intro.IntroFirstFragment;
import intro.IntroSecondFragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import veldedex.seven.R;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.WebActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.service.DataUpdateWorker;
import veldedex.seven.service.MyRefreshTokenJob;
import veldedex.seven.utils.AppUtils;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * 使用 ViewPager2 顯示歡迎頁，最後一頁為 WelcomeFragment。
 * 首次開啟時啟動主介面，並在這個Activity進行第一次的檔案下載作業。
 */
public class WelcomeActivity extends AppCompatActivity implements WelcomeFragment.OnWelcomeActionListener {

    /**
     * onActivityResult handles this request code only together with RESULT_OK.
     */
    private static final int REQ_SET_INFO_V2 = 998;

    private ViewPager2 viewPager;
    private ApiClient dataHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        dataHelper = new ApiClient("01");
        viewPager = findViewById(R.id.viewPager);
        TabLayout tabLayout = findViewById(R.id.tabDots);

        WelcomePagerAdapter adapter = new WelcomePagerAdapter(this);
        viewPager.setAdapter(adapter);
        // Runs for each of the three tabs on attach; the offline notice starts once, with the
        // first tab. Swiping pages does not trigger it.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            // Uses the same flag as the offline check in onStartClicked.
            if (position == 0 && !AppUtils.isNetworkConnected()) {
                MessageLightboxActivity.startWithFlag(this, 101);
            }
        }).attach();

        // 進入這頁就執行背景files的檢查與下載
        WorkManager workManager = WorkManager.getInstance(this);
        // Enqueue adds a new request each time onCreate runs, including recreation after a
        // configuration change, because no unique work name is used.
        OneTimeWorkRequest request = OneTimeWorkRequest.from(DataUpdateWorker.class);
        workManager.enqueue(request);

        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back moves one page left with animation, and only on the first page does it
                // close the activity.
                if (viewPager.getCurrentItem() > 0) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() -1, true);
                } else {
                    finish();
                }
            }
        };
        // Registering with this activity as the lifecycle owner removes the callback automatically
        // when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    public void onStartClicked() {

        // When offline, the notice is shown and nothing is saved, so the user can tap Start again
        // later.
        if (!AppUtils.isNetworkConnected()) {
            MessageLightboxActivity.startWithFlag(this, 101);
            return;
        }

        // Without Play Services, the token job is skipped but onboarding still completes.
        if (!isPlayServicesAvailable()) {
            markFirstTimeDone();
            return;
        }

        // The job is enqueued before markFirstTimeDone, because that call finishes this activity.
        MyRefreshTokenJob.enqueueWork(WelcomeActivity.this, new Intent());
        markFirstTimeDone();
    }

    @Override
    public void openServicePolicy() {
        WebActivity.openUrl(
                WelcomeActivity.this,
                "https://store-app.example/service/link/servicepolicy.htm",
                true
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The main screen opens first. The toast then reports the EXTRA_RESULT boolean, and a
        // missing extra counts as failure.
        if (requestCode == REQ_SET_INFO_V2 && resultCode == RESULT_OK) {
            startMainActivity(true);
            boolean result = data.getBooleanExtra("EXTRA_RESULT", false);
            if (result) Toast.makeText(this, getString(R.string.common_success), Toast.LENGTH_SHORT).show();
            else Toast.makeText(this, getString(R.string.common_failure), Toast.LENGTH_SHORT).show();
        } else if (requestCode == 100){
            finish();
        }
    }

    /**
     * 檢查 Google Play 服務是否可用
     */
    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);

        // 0 表示服務可用
        if (resultCode == 0) {
            return true;
        } else {
            googleApiAvailability.isUserResolvableError(resultCode);
            return false;
        }
    }

    /**
     * 標記首次啟動完成
     */
    private void markFirstTimeDone() {
        // FIRST_TIME is written asynchronously with apply, then MainActivity is started right away
        // with the term-dialog flag set.
        android.content.SharedPreferences preferences = StoreRepository.getPrefs();
        preferences.edit()
                .putBoolean("FIRST_TIME", false)
                .apply();
        startMainActivity(true);
    }

    /**
     * 啟動主介面
     */
    public void startMainActivity(boolean showTermDialog) {
        Intent intent = new Intent(this, MainActivity.class);
        Intent sourceIntent = this.getIntent();
        // Both callers in this class pass true.
        intent.putExtra("EXTRA_FIRST_TIME", showTermDialog);

        // 傳遞從外部 Intent 接收到的功能ID 和參數
        if (!TextUtils.isEmpty(sourceIntent.getStringExtra("INTENT_FUNCTION_ID"))) {
            intent.putExtra("INTENT_FUNCTION_ID", sourceIntent.getStringExtra("INTENT_FUNCTION_ID"));
        }
        if (!TextUtils.isEmpty(sourceIntent.getStringExtra("INTENT_PARAM"))) {
            intent.putExtra("INTENT_PARAM", sourceIntent.getStringExtra("INTENT_PARAM"));
        }

        // The slide transition must follow startActivity to take effect, and finish removes the
        // welcome screen from the back stack.
        startActivity(intent);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
        finish();
    }

    /**
     * FragmentStateAdapter creates pages lazily and may recreate them, so each position must
     * always map to the same fragment type.
     */
    public static class WelcomePagerAdapter extends FragmentStateAdapter {
        public WelcomePagerAdapter(FragmentActivity activity) {
            super(activity);
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    return IntroFirstFragment.newInstance();
                case 1:
                    return IntroSecondFragment.newInstance();
                case 2:
                default:
                    // Position 2 and any out-of-range position both yield the welcome page.
                    return WelcomeFragment.newInstance();
            }
        }

        @Override
        public int getItemCount() {
            // Must match the switch above, because the tab mediator builds one dot per item.
            return 3;
        }
    }
}
