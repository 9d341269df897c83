/*
 * Opens a host screen whose fragment is a NaluwanMapFragment built from a "map_type" string
 * carried in the launch intent. start passes type "2", startWithType falls back to "2" for a null
 * or empty style, and createFragment falls back to "2" when the extra is absent. A launch within
 * one second of the previous one is dropped, timed by a static field shared by all callers.
 */
package veldedex.seven.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import base.FragmentHostActivity;
import veldedex.seven.R;
import veldedex.seven.fragment.NaluwanMapFragment;

public class SEOpenNaluwanMapActivity extends FragmentHostActivity {
    private static long lastLaunchTime = 0;

    public static void start(Activity activity, ActivityResultLauncher<Intent> launcher) {
        startWithType(activity, launcher, "2");
    }

    public static void startWithType(Activity activity, ActivityResultLauncher<Intent> launcher, String fontStyle) {
        // 防重複點擊 (1秒內)
        long now = System.currentTimeMillis();
        // E.g. a call 400 ms after the last launch returns without starting anything; the
        // timestamp moves only when a launch goes ahead.
        if (now - lastLaunchTime < 1000) {
            return;
        }
        lastLaunchTime = now;

        Intent intent = new Intent(activity, SEOpenNaluwanMapActivity.class);
        String finalStyle = (fontStyle != null && !fontStyle.isEmpty()) ? fontStyle : "2";
        intent.putExtra("map_type", finalStyle);

        // With no launcher the screen starts without any result callback.
        if (launcher == null) {
            activity.startActivity(intent);
        } else {
            launcher.launch(intent);
        }
        // Applied after either start path, so both use the same fade-in transition.
        activity.overridePendingTransition(R.anim.fade_in, R.anim.stay);
    }

    @Override
    protected Fragment createFragment() {
        String mapType = "2"; // 預設值
        if (getIntent() != null && getIntent().hasExtra("map_type")) {
            mapType = getIntent().getStringExtra("map_type");
        }
        return NaluwanMapFragment.newInstance(mapType);
    }

    @Override
    protected int getLayoutId() {
        return 2131492895;
    }
}
