package base;

import android.graphics.Color;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Base of the activities that draw their own top bar: the status bar's icons and colour, room for
 * the system bars around the layout's top and bottom views, and the layout's toolbar.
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
     * Keeps the top view below the status bar and the bottom view above the navigation bar; any of
     * the views may be null.
     */
    protected void setupStatusBar(View topView, View toolbarView, View bottomView) {
        View root = getWindow().getDecorView();
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            if (topView != null) {
                topView.setPadding(topView.getPaddingLeft(), bars.top, topView.getPaddingRight(), topView.getPaddingBottom());
            }
            if (bottomView != null) {
                bottomView.setPadding(bottomView.getPaddingLeft(), bottomView.getPaddingTop(), bottomView.getPaddingRight(), bars.bottom);
            }
            return insets;
        });
    }

    /**
     * As {@link #setupStatusBar(View, View, View)}, with the status bar and the top view in the
     * given colour.
     */
    protected void setupStatusBar(View topView, View toolbarView, View bottomView, int color) {
        setupStatusBar(topView, toolbarView, bottomView);
        getWindow().setStatusBarColor(color);
        if (topView != null) {
            topView.setBackgroundColor(color);
        }
    }

    /**
     * As {@link #setupStatusBar(View, View, View, int)} with a colour given as text such as
     * "#FF0000"; without a valid one the theme's colour stays.
     */
    protected void setupStatusBar(View topView, View toolbarView, View bottomView, String color) {
        try {
            setupStatusBar(topView, toolbarView, bottomView, Color.parseColor(color));
        } catch (IllegalArgumentException | NullPointerException e) {
            setupStatusBar(topView, toolbarView, bottomView);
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
