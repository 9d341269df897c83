/*
 * Hosts the interaction map screen. `launch` opens it, with an optional result launcher and a
 * slide-up transition. `onCreate` sets the layout, makes the back button finish the screen and
 * places `InteractionMapFragment` into the view container through the chained `B0()` calls. It
 * then sets up the footer.
 */
package veldedex.seven.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;

import base.BaseActivity;

import veldedex.seven.R;
import veldedex.seven.fragment.InteractionMapFragment;

/**
 * 互動地圖activity
 */
public class SEOpenInteractionMapActivity extends BaseActivity {

    private void closeScreen(View view) {
        finish();
    }

    /**
     * 進入互動地圖功能.
     */
    public static void launch(Activity activity, ActivityResultLauncher<Intent> launcher) {
        Intent intent = new Intent(activity, SEOpenInteractionMapActivity.class);
        // Passing a null launcher starts the screen with `startActivity`, so no result reaches the
        // caller. Passing a launcher lets the caller receive whatever this screen returns when it
        // finishes.
        if (launcher == null) {
            activity.startActivity(intent);
        } else {
            launcher.launch(intent);
        }

        // 過場動畫
        activity.overridePendingTransition(R.anim.push_up_in_anim, R.anim.push_up_out_anim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sefragment);

        // `closeScreen` takes a `View` so it fits the click-listener signature as a method
        // reference. It only finishes the screen.
        findViewById(R.id.back_btn).setOnClickListener(this::closeScreen);

        B0()
                .p()
                .x(true)
                .d(R.id.view_container, InteractionMapFragment.class, null)
                .i();
        initFooter(findViewById(R.id.footer_bar), findViewById(R.id.right_btn), null);
    }
}
