package veldedex.seven;

import android.app.Activity;
import android.content.Intent;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import veldedex.seven.welcome.WelcomeActivity;

/**
 * The start command (README): starts the backend stand-in, opens the app from its launcher under
 * Robolectric, follows the screens it opens — on the welcome pages it taps "Next" as a user would —
 * and prints what each screen shows. Run with `mvn -B test -Dtest=LaunchApp`; surefire's default
 * test patterns leave it out of `mvn -B test`.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void run() {
        StandInServer.start();
        try {
            Intent intent = AppRunner.app().getPackageManager().getLaunchIntentForPackage("veldedex.seven");
            for (int screen = 0; screen < 5 && intent != null; screen++) {
                Activity activity = show(intent);
                if (activity instanceof WelcomeActivity) {
                    ((ViewPager2) activity.findViewById(R.id.viewPager)).setCurrentItem(2, false);
                    AppRunner.settle(300);
                    print(activity);
                    System.out.println("  (tap \"" + ((android.widget.TextView) activity.findViewById(R.id.buttonNext)).getText() + "\")");
                    activity.findViewById(R.id.buttonNext).performClick();
                }
                intent = AppRunner.nextStartedActivity(15000);
            }
            System.out.println("== answered by the stand-in: notices "
                    + StandInServer.calls("content.example/AppContent/SysMsg/SysMsg_ENC.json")
                    + ", version check (001018) " + StandInServer.calls("001018")
                    + ", banners (003001) " + StandInServer.calls("003001")
                    + ", push token (001001) " + StandInServer.calls("001001"));
        } finally {
            StandInServer.stop();
        }
    }

    private Activity show(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        AppRunner.settle(1000);
        print(activity);
        return activity;
    }

    private void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String text : AppRunner.visibleTexts(activity)) {
            System.out.println("  " + text.replace('\n', ' '));
        }
    }
}
