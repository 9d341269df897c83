/*
 * Shows a single message dialog whose title, text, button labels and click behaviour are picked by
 * an integer action flag carried in the launching intent. Each static launcher puts the flag (and
 * sometimes a cancelable extra) into an intent, starts this activity and applies the same
 * enter/exit transition pair. onCreate picks the theme from the cancelable extra, hooks Back,
 * inflates the layout and then runs one switch case that fills the views and wires the positive
 * button. Most buttons set RESULT_OK and finish, but some open system settings or an update link,
 * one turns Bluetooth on, and one ends the process.
 */
package veldedex.seven.activity.lightbox;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import veldedex.seven.utils.AnimationManager;
import veldedex.seven.R;
import veldedex.seven.utils.AppUtils;
import me.grantland.widget.AutofitTextView;
import app.store.StoreRepository;

public class MessageLightboxActivity extends BaseLightboxActivity {
    /**
     * Plain startActivity, so the caller never gets onActivityResult; the transition call comes
     * after the start so that it applies to this launch.
     */
    public static void startWithFlag(Activity activity, int actionFlag) {
        activity.startActivity(new Intent(activity, MessageLightboxActivity.class).putExtra(EXTRA_ACTION_FLAG, actionFlag));
        activity.overridePendingTransition(2130772007, 2130772008);
    }

    /**
     * Same as startWithFlag, but the result comes back to the caller's onActivityResult under
     * requestCode.
     */
    public static void startForResultWithFlag(Activity activity, int actionFlag, int requestCode) {
        activity.startActivityForResult(new Intent(activity, MessageLightboxActivity.class).putExtra(EXTRA_ACTION_FLAG, actionFlag), requestCode);
        activity.overridePendingTransition(2130772007, 2130772008);
    }

    /**
     * Reuses the caller's intent, so any extras already in it (title, text and so on) reach
     * onCreate; setClass replaces any component it named, and the passed intent object is changed
     * in place.
     */
    public static void startForResultWithIntent(Activity activity, int actionFlag, int requestCode, Intent intent) {
        intent.setClass(activity, MessageLightboxActivity.class);
        intent.putExtra(EXTRA_ACTION_FLAG, actionFlag);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(2130772007, 2130772008);
    }

    /**
     * Builds a fresh intent holding only the cancelable extra plus the flag, so cases that read
     * the title or text extras get null here.
     */
    public static void startCancelable(Activity activity, int actionFlag, int requestCode, boolean isCancelable) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_ACTION_CANCELABLE", isCancelable);
        startForResultWithIntent(activity, actionFlag, requestCode, intent);
    }

    /**
     * The fragment must be attached, since its context and activity are read; the result goes to
     * the fragment's own onActivityResult.
     */
    public static void startFromFragment(Fragment fragment, int actionFlag, int requestCode, Intent intent) {
        intent.setClass(fragment.getContext(), MessageLightboxActivity.class);
        intent.putExtra(EXTRA_ACTION_FLAG, actionFlag);
        fragment.startActivityForResult(intent, requestCode);
        fragment.getActivity().overridePendingTransition(2130772007, 2130772008);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate inflates anything; a missing extra reads
        // as true, so every launcher except startCancelable(..., false) gives a cancelable
        // lightbox.
        setTheme(getIntent().getBooleanExtra("EXTRA_ACTION_CANCELABLE", true) ? 2131951926 : 2131951927);
        super.onCreate(savedInstanceState);
        // Back only closes the lightbox when it is cancelable
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // When the flag is false, Back is consumed and does nothing.
                if (!getIntent().getBooleanExtra("EXTRA_ACTION_CANCELABLE", true)) {
                    return;
                }
                finish();
                // Same transition pair used when opening, so closing with Back animates like the
                // launchers do.
                overridePendingTransition(2130772007, 2130772008);
            }
        });

        setContentView(2131492993);
        TextView messageView = findViewById(R.id.message_lightbox_text_view);
        Button positiveButton = findViewById(R.id.message_lightbox_positive_button);
        messageView.setMovementMethod(new ScrollingMovementMethod());
        // A missing flag reads as -1 and lands in whichever case matches it, otherwise in default.
        int intExtra = getIntent().getIntExtra(EXTRA_ACTION_FLAG, -1);
        // Each case returns once its views and listeners are set, so cases never fall through;
        // only some cases touch the negative button.
        switch (intExtra) {
            case ACTION_UPDATE:
                setLightboxTitle(getString(2131886133));
                // The update text comes from stored preferences with a null default; TextView
                // shows null as empty text.
                messageView.setText(StoreRepository.getPrefs().getString("APP_UPDATE_TEXT", null));
                positiveButton.setText(2131886365);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intentDisplay = new Intent("android.intent.action.VIEW", Uri.parse(StoreRepository.getUpdateUrl()));
                        AppUtils.startIntentOrStore(MessageLightboxActivity.this, intentDisplay, null);
                        // finishAffinity closes this activity together with the ones below it in
                        // the task that share its affinity, not just the dialog.
                        finishAffinity();
                    }
                });
                // INVISIBLE rather than GONE keeps the negative button's space, so the positive
                // button stays where the layout puts it.
                findViewById(R.id.message_lightbox_negative_button).setVisibility(View.INVISIBLE);
                return;
            case ACTION_NETWORK:
                setLightboxTitle(getString(2131886354));
                messageView.setText(getString(2131886353));
                positiveButton.setText(2131886325);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnimationManager.animateButtonClick(view);
                        Intent intent = new Intent("android.settings.SETTINGS");
                        startActivity(intent);
                        // Finishes without setResult, so a caller waiting for a result gets
                        // RESULT_CANCELED.
                        finish();
                    }
                });
                return;
            case ACTION_GPS:
                setLightboxTitle(getString(2131886349), 2131231046);
                messageView.setText(getString(2131886348));
                positiveButton.setText(2131886325);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnimationManager.animateButtonClick(view);
                        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                        startActivity(intent);
                        // As with the network case, the caller sees RESULT_CANCELED.
                        finish();
                    }
                });
                return;
            case ACTION_BLUETOOTH:
                setLightboxTitle(getString(2131886345));
                messageView.setText(getString(2131886344));
                positiveButton.setText(2131886325);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) MessageLightboxActivity.this.getSystemService(BLUETOOTH_SERVICE)).getAdapter();
                        // Short-circuit order matters: enable() runs only when an adapter exists
                        // and is off. If the adapter is missing, already on, or enable() returns
                        // false, the click does nothing and the dialog stays open.
                        if (bluetoothAdapter != null && (!bluetoothAdapter.isEnabled()) && bluetoothAdapter.enable()) {
                            setResult(RESULT_OK);
                            MessageLightboxActivity.this.finish();
                        }
                    }
                });
                return;
            case ACTION_LOGIN:
                setLightboxTitle(getString(2131886259));
                messageView.setText(getString(2131886261));
                positiveButton.setText(2131886364);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Activity activity = MessageLightboxActivity.this;
                        // Hands back the launching intent, so the caller gets the very extras it
                        // sent.
                        activity.setResult(RESULT_OK, getIntent());
                        finish();
                    }
                });
                return;
            case ACTION_LOGOUT: {
                String message = getString(2131886351);
                setLightboxTitle(getString(2131886373));
                messageView.setText(message);
                positiveButton.setText(2131886364);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // No data intent, so the caller gets RESULT_OK with null data.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                return;
            }
            case ACTION_GOODIES:
                setLightboxTitle(getString(2131886362));
                // The text extra is inserted into the format string; if it is absent, the value
                // passed is null.
                messageView.setText(String.format(getString(2131886332), getIntent().getStringExtra("android.intent.extra.TEXT")));
                positiveButton.setText(2131886331);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Activity activity = MessageLightboxActivity.this;
                        activity.setResult(RESULT_OK, getIntent());
                        finish();
                    }
                });
                return;
            case ACTION_OUT_OF_STOCK:
                setLightboxTitle(getString(2131886222));
                messageView.setText(2131886342);
                positiveButton.setText(2131886364);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Activity activity = MessageLightboxActivity.this;
                        activity.setResult(RESULT_OK, getIntent());
                        finish();
                    }
                });
                return;
            case ACTION_RELOGOUT: {
                String message = getString(2131886356);
                setLightboxTitle(getString(2131886373));
                messageView.setText(message);
                positiveButton.setText(2131886364);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                return;
            }
            case ACTION_BEACON_OUT_DATE:
                setLightboxTitle(getString(2131886133));
                messageView.setText(2131886341);
                positiveButton.setText(2131886364);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Activity activity = MessageLightboxActivity.this;
                        activity.setResult(RESULT_OK, getIntent());
                        finish();
                    }
                });
                return;
            case 207:
                setLightboxTitle(getString(2131886133));
                messageView.setText(getString(2131886334));
                positiveButton.setText(2131886333);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = getIntent();
                        // Tags the returned intent with its own flag so a caller using one request
                        // code for both 207 and 208 can tell which dialog was confirmed.
                        intent.putExtra("ACTION", 207);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                return;
            case 208:
                setLightboxTitle(getString(2131886133));
                messageView.setText(getString(2131886335));
                positiveButton.setText(2131886333);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = getIntent();
                        // Same tagging as 207, with 208.
                        intent.putExtra("ACTION", 208);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                return;
            case ACTION_GAME_NO_MID:
                setLightboxTitle(getString(2131886340));
                messageView.setText(getString(2131886339));
                positiveButton.setText(2131886338);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Activity activity = MessageLightboxActivity.this;
                        activity.setResult(RESULT_OK, getIntent());
                        finish();
                    }
                });
                return;
            case ACTION_WEB_TIMEOUT:
                setLightboxTitle(getString(2131886133));
                messageView.setText(2131886368);
                positiveButton.setText(2131886364);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Activity activity = MessageLightboxActivity.this;
                        activity.setResult(RESULT_OK, getIntent());
                        finish();
                    }
                });
                return;
            // This is one of the few cases that wire the negative button as well.
            case 601:
                setLightboxTitle(getString(2131886133));
                messageView.setText(2131886324);
                positiveButton.setText(2131886329);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Activity activity = MessageLightboxActivity.this;
                        activity.setResult(RESULT_OK, getIntent());
                        // Ends the whole process instead of finishing the activity.
                        System.exit(0);
                    }
                });
                findViewById(R.id.message_lightbox_negative_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Activity activity = MessageLightboxActivity.this;
                        activity.setResult(RESULT_OK, getIntent());
                        // The negative button ends the process too, so neither button returns to
                        // the previous screen.
                        System.exit(0);
                    }
                });
                return;
            case 602:
                setLightboxTitle(getString(2131886133));
                messageView.setText(2131886367);
                positiveButton.setText(2131886364);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Finishes without a result, so the caller sees RESULT_CANCELED.
                        finish();
                    }
                });
                return;
            case 1000: {
                // Title and text come only from extras; the text is split into lines below.
                String text = getIntent().getStringExtra("android.intent.extra.TEXT");
                setLightboxTitle(getIntent().getStringExtra("android.intent.extra.TITLE"));
                View linesView = findViewById(2131296438);
                LinearLayout lineContainer = findViewById(2131296437);
                // The normal message view is hidden and the line container is shown in its place.
                messageView.setVisibility(View.GONE);
                linesView.setVisibility(View.VISIBLE);
                // One auto-fitting single-line view per line of the message
                String[] lines = text.split("\r\n|\r|\n");
                for (String line : lines) {
                    AutofitTextView lineView = new AutofitTextView(this);
                    lineContainer.addView(lineView);
                    lineView.setGravity(Gravity.CENTER);
                    // Each line is held to one row and starts at 18sp; the autofit view shrinks
                    // the text as needed to fit that row.
                    lineView.setLines(1);
                    lineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
                    lineView.setText(line);
                }
                positiveButton.setText(2131886364);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Activity activity = MessageLightboxActivity.this;
                        activity.setResult(RESULT_OK, getIntent());
                        finish();
                    }
                });
                return;
            }
            case 8002:
                // This case sets no title, swaps the positive button's background and uses fixed
                // inline text instead of string resources.
                positiveButton.setBackground(ContextCompat.getDrawable(this, 2131231324));
                positiveButton.setText("\u67e5\u770b\u6253\u5361\u9032\u5ea6 \uff1e");
                messageView.setText("\u5df2\u5b8c\u6210\u6253\u5361");
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Activity activity = MessageLightboxActivity.this;
                        activity.setResult(RESULT_OK, getIntent());
                        finish();
                    }
                });
                return;
            case 9997:
                // Behaves the same as default: title and text from the intent extras, and an OK
                // that returns the launching intent.
                setLightboxTitle(getIntent().getStringExtra("android.intent.extra.TITLE"));
                messageView.setText(getIntent().getStringExtra("android.intent.extra.TEXT"));
                positiveButton.setText(2131886364);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Activity activity = MessageLightboxActivity.this;
                        activity.setResult(RESULT_OK, getIntent());
                        finish();
                    }
                });
                return;
            default:
                // Catches every flag without its own case; title and text may be null if the
                // extras are absent.
                setLightboxTitle(getIntent().getStringExtra("android.intent.extra.TITLE"));
                messageView.setText(getIntent().getStringExtra("android.intent.extra.TEXT"));
                positiveButton.setText(2131886364);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Activity activity = MessageLightboxActivity.this;
                        activity.setResult(RESULT_OK, getIntent());
                        finish();
                    }
                });
        }
    }
}
