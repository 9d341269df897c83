/*
 * Base for lightbox-style screens. It defines integer action codes passed under EXTRA_ACTION_FLAG
 * and sets the title text, optionally with a leading icon, when the layout has a lightbox_title
 * view. It plays the same lightbox animations whether the screen closes by a button or by Back.
 */
package veldedex.seven.activity.lightbox;

import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import veldedex.seven.R;

public class BaseLightboxActivity extends AppCompatActivity {
    /**
     * Key of the intent extra that carries one of the ACTION_ codes below.
     */
    public static final String EXTRA_ACTION_FLAG = "EXTRA_ACTION_FLAG";
    public static final int ACTION_UPDATE = 100;
    public static final int ACTION_NETWORK = 101;
    public static final int ACTION_GPS = 102;
    public static final int ACTION_BLUETOOTH = 103;
    public static final int ACTION_LOGIN = 104;
    public static final int ACTION_LOGOUT = 105;
    public static final int ACTION_GOODIES = 106;
    public static final int ACTION_OUT_OF_STOCK = 107;
    public static final int ACTION_RELOGOUT = 108;

    public static final int ACTION_GENDER = 200;
    public static final int ACTION_COUNTY = 201;
    /**
     * Unlike its neighbours this code is protected, so only subclasses and this package can use
     * it.
     */
    protected static final int ACTION_CITY = 202;
    public static final int ACTION_SHARE = 203;
    public static final int ACTION_COFFEE_DELIVERY_PERIOD = 204;
    public static final int ACTION_BEACON_OUT_DATE = 205;
    public static final int ACTION_BIRTHDAY = 300;
    public static final int ACTION_REMIND_DATE = 301;
    public static final int ACTION_REMIND_TIME = 400;
    public static final int ACTION_GAME_NO_MID = 401;
    public static final int ACTION_WEB_TIMEOUT = 402;

    public static final int ACTION_OTHER_MESSAGE = 999;


    /**
     * Takes a View so it can serve as an onClick handler from layout XML. The transition is
     * overridden after finish() so the lightbox animation replaces the default one.
     */
    public void closeLightbox(View view) {
        finish();
        overridePendingTransition(R.anim.lightbox_enter_transition, R.anim.lightbox_exit_transition);
    }

    /**
     * Does nothing if the current layout has no lightbox_title view.
     */
    protected void setLightboxTitle(String title) {
        TextView titleView = (TextView) findViewById(R.id.lightbox_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    protected void setLightboxTitle(String title, int icon) {
        TextView titleView = (TextView) findViewById(R.id.lightbox_title);
        if (titleView != null) {
            titleView.setText(title);
            // Puts the icon on the left, separated from the text by the tiny global spacing
            // truncated to whole pixels.
            titleView.setCompoundDrawablePadding((int)getResources().getDimension(R.dimen.global_spacing_tiny));
            titleView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Same animation pair as closeLightbox, so Back and the close button look alike.
        super.onBackPressed();
        overridePendingTransition(R.anim.lightbox_enter_transition, R.anim.lightbox_exit_transition);
    }
}
