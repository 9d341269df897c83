package base;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;

/**
 * Base of the activities that draw their own top bar: status bar colour and icons, and the
 * layout's toolbar.
 */
public class ToolbarActivity extends AppCompatActivity {

    /**
     * Dark status bar icons when the top bar is light.
     */
    protected void setupStatusBar(boolean lightStatusBar) {
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(lightStatusBar);
    }

    /**
     * Colours the status bar, and the view standing in for it, in the given colour; null keeps the
     * theme's.
     */
    protected void setupStatusBar(View topBar, View statusBarView, Integer color) {
        if (color != null) {
            getWindow().setStatusBarColor(color);
            if (statusBarView != null) {
                statusBarView.setBackgroundColor(color);
            }
        }
    }

    /**
     * Title and title colour of the layout's toolbar; its navigation button closes the activity
     * unless a listener is given.
     */
    protected void setupToolbar(View toolbarView, CharSequence title, View.OnClickListener navigationListener, int titleColor) {
        if (toolbarView instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) toolbarView;
            toolbar.setTitle(title);
            toolbar.setTitleTextColor(titleColor);
            toolbar.setNavigationOnClickListener(navigationListener != null ? navigationListener : v -> finish());
        }
    }
}
