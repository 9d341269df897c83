/*
 * A date-picking lightbox that a fragment opens with an action flag and an optional starting date.
 * Flag 300 offers dates up to now and returns the chosen day as epoch milliseconds. Flag 301
 * offers dates from now on and passes the chosen day to TimePickerLightboxActivity (flag 400,
 * request 100). The time picker's result comes back through onActivityResult and is relayed to the
 * caller under EXTRA_DEFAULT_DATE. The busy flag stops repeated launches of the time picker and is
 * cleared in onResume.
 */
package veldedex.seven.activity.lightbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;

import androidx.fragment.app.Fragment;

import veldedex.seven.R;

public class DatePickerLightboxActivity extends BaseLightboxActivity {

    /**
     * Set when flag 301's confirm button starts the time picker and cleared on every onResume, so
     * extra taps before the child screen appears do nothing, and the button works again after the
     * user backs out.
     */
    private boolean busy;

    /**
     * defaultDate is in epoch milliseconds; Long.MIN_VALUE leaves the picker on today.
     */
    public static void showDialog(Fragment fragment, int actionFlag, int requestCode, long defaultDate) {
        // The flag selects the mode in onCreate; requestCode comes back to the fragment's
        // onActivityResult along with the date this screen returns.
        fragment.startActivityForResult(new Intent(fragment.getContext(), DatePickerLightboxActivity.class).putExtra("EXTRA_ACTION_FLAG", actionFlag).putExtra("EXTRA_DEFAULT_DATE", defaultDate), requestCode);
        fragment.requireActivity().overridePendingTransition(R.anim.lightbox_enter_transition, R.anim.lightbox_exit_transition);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 此為接收 child activity 回傳
        if (resultCode == RESULT_OK && requestCode == 100) {
            Intent intent = new Intent();
            intent.putExtra("EXTRA_DEFAULT_DATE"
                    , data.getLongExtra("EXTRA_DEFAULT_TIME", Long.MIN_VALUE));

            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datepicker);

        // Flags other than 300 and 301 fall through the switch with no listener on this button, so
        // the picker shows but nothing is returned.
        final Button confirmBtn = (Button) findViewById(R.id.STATUS);
        long defaultTime = getIntent().getLongExtra("EXTRA_DEFAULT_DATE", Long.MIN_VALUE);

        final DatePicker picker = (DatePicker) findViewById(R.id.DATE);
        switch (getIntent().getIntExtra("EXTRA_ACTION_FLAG", -1)) {

            case 300:
                setLightboxTitle(getString(R.string.title_birthday));
                // Caps the picker at the current moment so a future birthday cannot be picked.
                picker.setMaxDate(System.currentTimeMillis());
                confirmBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getInstance starts at the current time and set only replaces year, month
                        // and day, so the returned millis keep the present time of day in the
                        // default time zone.
                        Calendar extraCalendar = Calendar.getInstance();
                        extraCalendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());

                        Intent intent = new Intent();
                        intent.putExtra("EXTRA_DEFAULT_DATE", extraCalendar.getTimeInMillis());

                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                    }
                });
                break;

            case 301:
                setLightboxTitle(getString(R.string.title_date_time));
                // Dates before today are blocked; the bound is one second before the current time.
                picker.setMinDate(System.currentTimeMillis() - 1000);
                confirmBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Avoid multiple call
                        if (!busy) {

                            busy = true;

                            Calendar calendar = Calendar.getInstance();
                            // As with the birthday, the time of day stays at the current clock
                            // time; this value is the time picker's starting point.
                            calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());

                            TimePickerLightboxActivity
                                    .startForResultWithTime(DatePickerLightboxActivity.this
                                    , 400
                                    , 100
                                    , calendar.getTimeInMillis());
                        }
                    }
                });
                break;
        }

        // Applied after the switch, so the min or max bound is already set. Calendar.MONTH is
        // zero-based like DatePicker's month, so it can be passed straight through.
        if (defaultTime != Long.MIN_VALUE) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(defaultTime);
            picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the flag 301 confirm button whenever this screen is back in front, including
        // after the time picker was dismissed.
        busy = false;
    }
}
