package veldedex.seven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.TabHost;

import androidx.viewpager2.widget.ViewPager2;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.database.SevenContract;
import app.store.StoreRepository;
import standin.StandInServer;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.SplashActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.welcome.WelcomeActivity;
import veldedex.seven.welcome.WelcomeFragment;

/**
 * The start path: the launcher's splash screen checks notices, version and banners with the
 * stand-in server, then shows the welcome pages on the first run and the main screen after that.
 */
public class StartPathTest extends StandInTest {

    /**
     * The splash is never shown or driven by hand; its notice, version and banner checks run on
     * their own, and nextStartedActivity gets the 15000 limit so they can finish before the next
     * screen is read.
     */
    private Intent launch() {
        Intent launch = AppRunner.app().getPackageManager().getLaunchIntentForPackage("veldedex.seven");
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        return AppRunner.nextStartedActivity(15000);
    }

    @Test
    public void firstStartGoesThroughWelcomeToMain() {
        Intent welcome = launch();
        assertNotNull(welcome);
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue(StandInServer.calls("001018") > 0);

        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        ((ViewPager2) activity.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        // Jumping straight to index 2, the third welcome page, and settling lets the Next button
        // lead on to the main screen instead of the following page.
        AppRunner.settle(200);
        activity.findViewById(R.id.buttonNext).performClick();

        Intent main = AppRunner.nextStartedActivity(5000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("EXTRA_FIRST_TIME", false));
        // Only the key's presence is checked, which is enough to show the first run was recorded.
        assertTrue(StoreRepository.getPrefs().contains("FIRST_TIME"));
    }

    @Test
    public void laterStartGoesStraightToMainWithTheServersBanners() {
        // commit() writes synchronously, so the flag is already stored when the splash reads it
        // during launch().
        StoreRepository.getPrefs().edit().putBoolean("FIRST_TIME", false).commit();

        Intent main = launch();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1, StandInServer.calls("003001"));
        try (Cursor banners = AppRunner.app().getContentResolver()
                .query(SevenContract.HomeTable.getContentUri(), null, null, null, null)) {
            assertEquals(2, banners.getCount());
        }

        MainActivity host = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        AppRunner.settle(200);
        // The home tab's page sends a visitor who is no member yet to the member login.
        assertEquals(2, ((TabHost) host.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertEquals(WelcomeFragment.class, host.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
        // Back from it leaves the app, as from the home tab's own page.
        host.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(host.isFinishing());
    }

    @Test
    public void laterStartSchedulesTheDataUpdateThatRefreshesTheRegions() throws Exception {
        // The synchronous executor runs enqueued work on the calling thread, so the update
        // completes within the settle below.
        WorkManagerTestInitHelper.initializeTestWorkManager(AppRunner.app(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        StoreRepository.getPrefs().edit().putBoolean("FIRST_TIME", false).commit();
        Robolectric.buildActivity(MainActivity.class, launch()).setup();

        WorkInfo update = WorkManager.getInstance(AppRunner.app()).getWorkInfosForUniqueWork("DATA_UPDATE_SCHEDULE").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, update.getState());
        // The update waits on its initial delay: no region request is made until the test driver
        // marks that delay met.
        assertEquals(0, StandInServer.calls("002003"));
        WorkManagerTestInitHelper.getTestDriver(AppRunner.app()).setInitialDelayMet(update.getId());
        AppRunner.settle(500);
        assertEquals(1, StandInServer.calls("002003"));
        try (Cursor regions = AppRunner.app().getContentResolver()
                .query(SevenContract.LocationTable.getContentUri(), null, null, null, null)) {
            assertEquals(StandInServer.state().getAsJsonArray("regions").size(), regions.getCount());
        }
    }

    @Test
    public void versionCheckThatFailsShowsWhyInsteadOfGoingOn() {
        // With 500 and 0 the splash must show the JSON error; with 200 and 12000 it must show the
        // no-response message. Either way it stops on the message screen instead of going on.
        StandInServer.fault("001018", 500, 0);
        Intent next = launch();
        assertEquals(MessageLightboxActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AppRunner.app().getString(R.string.json_error), next.getStringExtra(Intent.EXTRA_TEXT));

        StandInServer.fault("001018", 200, 12000);
        next = launch();
        assertEquals(MessageLightboxActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AppRunner.app().getString(R.string.MESSAGE_NO_RESPONSE), next.getStringExtra(Intent.EXTRA_TEXT));
    }
}
