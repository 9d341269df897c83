/*
 * Runs the welcome login screen. It collects a gender, a birthday and the agreement checkbox
 * state, and passes each user action to the host activity through FragmentCallback. The host must
 * implement FragmentCallback, because onAttach casts the context to it. The host opens the gender
 * and birthday pickers with this fragment as parent and a request code, and their results come
 * back through onActivityResult into the gender and birthday fields that onClick later checks.
 * onViewCreated prefills both fields from a logged-in user, and onActivityCreated enqueues a
 * one-time DataUpdateWorker request.
 */
package veldedex.seven.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import veldedex.seven.R;
import veldedex.seven.controller.UserController;
import veldedex.seven.model.User;
import veldedex.seven.service.DataUpdateWorker;
import veldedex.seven.utils.AnimationManager;

import java.util.Calendar;

public class WelcomeFragmentLogin extends Fragment implements View.OnClickListener {
    /**
     * onActivityResult uses these request codes to tell the two picker results apart, so the two
     * values must stay distinct.
     */
    private static final int REQUEST_GENDER = 100;
    private static final int REQUEST_BIRTHDAY = 101;

    private TextView genderTextView;
    private TextView birthdayTextView;
    private CheckBox checkBox;

    private FragmentCallback fragmentCallback;
    /**
     * Stays null until a picker result or the logged-in user supplies it; the main button refuses
     * to log in while it is null.
     */
    private String gender;
    /**
     * Long.MIN_VALUE marks "no birthday chosen", and onClick, onActivityResult and onViewCreated
     * all compare against it.
     */
    private long birthday = Long.MIN_VALUE;

    @Override
    public void onClick(View v) {
        // Each provider login case requires the agreement checkbox. If it is unchecked, the case
        // runs the error animation on the root view and shows the agreement toast instead of
        // calling the host.
        switch (v.getId()) {
            case R.id.fragment_welcome_login_skip:
                fragmentCallback.onSkip();
                break;
            case R.id.fragment_welcome_login_facebook:
                if (!this.checkBox.isChecked()) {
                    AnimationManager.animateError(getView());
                    Toast.makeText(getContext(),R.string.activity_welcome_login_agreement_warning,Toast.LENGTH_SHORT).show();
                }
                else {
                    fragmentCallback.onFacebookLogin();
                }
                break;
            case R.id.fragment_welcome_login_google:
                if (!this.checkBox.isChecked()) {
                    AnimationManager.animateError(getView());
                    Toast.makeText(getContext(),R.string.activity_welcome_login_agreement_warning,Toast.LENGTH_SHORT).show();
                }
                else {
                    fragmentCallback.onGoogleLogin();
                }
                break;
            case R.id.fragment_welcome_login_openpoint:
                if (!this.checkBox.isChecked()) {
                    AnimationManager.animateError(getView());
                    Toast.makeText(getContext(),R.string.activity_welcome_login_agreement_warning,Toast.LENGTH_SHORT).show();
                }
                else {
                    fragmentCallback.onOpenpointLogin();
                }
                break;
            case R.id.fragment_welcome_login_gender_chooser:
                fragmentCallback.onChooseGender(this, REQUEST_GENDER);
                break;
            case R.id.fragment_welcome_login_birthday_chooser:
                // Passes the current birthday so the picker can start from it; this may still be
                // Long.MIN_VALUE if nothing is chosen yet.
                fragmentCallback.onChooseBirthday(this, REQUEST_BIRTHDAY, birthday);
                break;
            case R.id.fragment_welcome_login_button:
                // The checks run in the order gender, birthday, agreement, so only the first
                // missing item gets a warning toast.
                if (gender == null) {
                    AnimationManager.animateError(getView());
                    Toast.makeText(getContext(),R.string.activity_welcome_login_gender_warning,Toast.LENGTH_SHORT).show();
                }
                else if (birthday == Long.MIN_VALUE) {
                    AnimationManager.animateError(getView());
                    Toast.makeText(getContext(),R.string.activity_welcome_login_birthday_warning,Toast.LENGTH_SHORT).show();
                }
                else if (!this.checkBox.isChecked()) {
                    AnimationManager.animateError(getView());
                    Toast.makeText(getContext(),R.string.activity_welcome_login_agreement_warning,Toast.LENGTH_SHORT).show();
                }
                else {
                    fragmentCallback.onLogin(this.gender, this.birthday);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result other than RESULT_OK leaves the earlier gender and birthday untouched.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_GENDER:
                    // The label shows the raw extra string, whereas the logged-in prefill shows a
                    // localized word for "M" or "F".
                    gender = data.getStringExtra("EXTRA_GENDER");
                    genderTextView.setText(gender);
                    break;
                case REQUEST_BIRTHDAY:
                    // A result without this extra resets birthday to Long.MIN_VALUE, so the main
                    // button rejects login again, while the old label stays on screen.
                    birthday = data.getLongExtra("EXTRA_DEFAULT_DATE", Long.MIN_VALUE);
                    if (birthday != Long.MIN_VALUE) {
                        birthdayTextView.setText(formatBirthday(birthday));
                    }
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement FragmentCallback.
        this.fragmentCallback = (FragmentCallback) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // This button is disabled and never gets a click listener, so it never reaches onClick.
        view.findViewById(R.id.fragment_welcome_login_openpoint).setEnabled(false);
        view.findViewById(R.id.fragment_welcome_login_skip).setOnClickListener(this);
        view.findViewById(R.id.fragment_welcome_login_facebook).setOnClickListener(this);
        view.findViewById(R.id.fragment_welcome_login_google).setOnClickListener(this);
        view.findViewById(R.id.fragment_welcome_login_button).setOnClickListener(this);

        this.checkBox = (CheckBox) view.findViewById(R.id.fragment_welcome_login_checkbox);
        this.checkBox.setChecked(true);

        String policy = getString(R.string.activity_welcome_login_policy);
        String policyTitle = getString(R.string.lightbox_service_policy_title);
        // The policy text must contain the title. For example, policy "Agree to Terms" with title
        // "Terms" gives start 9 and end 14, and only "Terms" is coloured and underlined.
        int startIndex = policy.indexOf(policyTitle);
        int exdIndex = startIndex + policyTitle.length();
        SpannableString spannableString = new SpannableString(policy);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.g1)), startIndex, exdIndex, 0);
        spannableString.setSpan(new UnderlineSpan(), startIndex, exdIndex, 0);
        TextView policyTextView = (TextView) view.findViewById(R.id.fragment_welcome_login_policy);
        policyTextView.setText(spannableString);
        policyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WelcomeFragmentLogin.this.fragmentCallback.onShowPolicy();
            }
        });

        this.genderTextView = (TextView) view.findViewById(R.id.fragment_welcome_login_gender_chooser);
        this.genderTextView.setOnClickListener(this);

        this.birthdayTextView = (TextView) view.findViewById(R.id.fragment_welcome_login_birthday_chooser);
        this.birthdayTextView.setOnClickListener(this);

        // Prefills from the logged-in user. A gender other than "M" or "F" leaves the gender field
        // null, so the user must still pick one.
        if (UserController.hasLoggedIn()) {
            User user = UserController.getUser();

            if (user.getGender() != null) {
                switch (user.getGender()) {
                    case "M":
                        this.gender = "M";
                        this.genderTextView.setText(R.string.male);
                        break;
                    case "F":
                        this.gender = "F";
                        this.genderTextView.setText(R.string.female);
                        break;
                }
            }

            // Copies the stored birthday as is; the label is set only when the value is not the
            // Long.MIN_VALUE sentinel.
            this.birthday = user.getBirthday();

            if (this.birthday != Long.MIN_VALUE) {
                this.birthdayTextView.setText(formatBirthday(birthday));
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enqueues DataUpdateWorker once the host activity exists.
        WorkManager.getInstance(getContext()).enqueue(OneTimeWorkRequest.from(DataUpdateWorker.class));
    }

    /**
     * Reads the millis in the default calendar and time zone and adds 1 to the zero-based month. A
     * date of 5 March 2000 passes 2000, 3, 5 to the format string in that order.
     */
    private String formatBirthday(long birthday) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(birthday);
        return String.format(getString(R.string.birthday_format),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Host-side actions. WelcomeNewFragmentLogin reuses this interface too.
     */
    public interface FragmentCallback {
        void onShowPolicy();

        void onFacebookLogin();

        void onGoogleLogin();

        void onOpenpointLogin();

        void onChooseGender(Fragment parent, int requestCode);

        /**
         * defaultValue is the current birthday, or Long.MIN_VALUE when none is set.
         */
        void onChooseBirthday(Fragment parent, int requestCode, long defaultValue);

        void onSkip();

        /**
         * Called only after gender, birthday and agreement all pass their checks in onClick.
         */
        void onLogin(String gender, long birthday);
    }
}
