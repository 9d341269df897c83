/*
 * Lets the user pick an hour and minute on the same day as a given default time and returns that
 * moment, if it is in the future, as epoch milliseconds. The launcher passes the flag and default
 * time as extras. onCreate sets the title only for flag 400 and shows a toast and finishes when no
 * default time came in. The OK click rebuilds the time from the picker; on success it returns the
 * time under the same extra key, otherwise it shakes the screen and stays open.
 */
package veldedex.seven.activity.lightbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;
import android.widget.Toast;

import veldedex.seven.utils.AnimationManager;
import veldedex.seven.R;
import java.util.Calendar;

public class TimePickerLightboxActivity extends BaseLightboxActivity {

    public static void startForResultWithTime(Activity activity, int actionFlag, int requestCode, long defaultTime) {
        activity.startActivityForResult(new Intent(activity, TimePickerLightboxActivity.class).putExtra("EXTRA_ACTION_FLAG", actionFlag).putExtra("EXTRA_DEFAULT_TIME", defaultTime), requestCode);
        activity.overridePendingTransition(2130772007, 2130772008);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492994);
        // Only flag 400 sets a title; any other flag keeps whatever the layout shows.
        if (getIntent().getIntExtra("EXTRA_ACTION_FLAG", -1) == 400) {
            setLightboxTitle(getString(2131886358));
        }
        final TimePicker picker = findViewById(R.id.timepicker_lightbox_timepicker);
        // Long.MIN_VALUE marks a missing extra, since no real launch passes that value.
        final long defaultTime = getIntent().getLongExtra("EXTRA_DEFAULT_TIME", Long.MIN_VALUE);
        if (defaultTime == Long.MIN_VALUE) {
            Toast.makeText(this, 2131886267, Toast.LENGTH_SHORT).show();
            // finish() does not end onCreate, so the click listener below is still attached while
            // the activity closes.
            finish();
            overridePendingTransition(2130772007, 2130772008);
        }
        findViewById(R.id.message_lightbox_positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(defaultTime);
                // Seconds are cleared, but set(y, m, d, h, min) keeps the milliseconds of
                // defaultTime: a default of 09:15:42.500 with 18:30 picked gives 18:30:00.500 on
                // the same day.
                calendar.set(Calendar.SECOND, 0);
                // getCurrentHour is 0–23, so no AM/PM handling is needed; only the day comes from
                // defaultTime.
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), picker.getCurrentHour(), picker.getCurrentMinute());
                // Strictly later than now: picking a time earlier today, or the current minute
                // once it has started, is rejected.
                if (System.currentTimeMillis() < calendar.getTimeInMillis()) {
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_DEFAULT_TIME", calendar.getTimeInMillis());
                    setResult(RESULT_OK, intent);
                    finish();
                    overridePendingTransition(2130772007, 2130772008);
                    return;
                }
                // On rejection the dialog stays open for another try, with a shake on the content
                // root and a toast.
                AnimationManager.animateError(findViewById(android.R.id.content));
                Toast.makeText(TimePickerLightboxActivity.this, 2131886267, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
