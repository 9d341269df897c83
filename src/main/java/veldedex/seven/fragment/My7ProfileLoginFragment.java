/*
 * Collects gender, birthday and agreement before sign-in. Clicks on the sign-in buttons and
 * choosers all arrive in one onClick that dispatches by view id. The gender and birthday choosers
 * are started through the parent My7Fragment. Their results come back through onActivityResult,
 * which stores the value and updates the text. The login button passes both values to the host
 * only after all three checks pass, and a signed-in user's profile prefills the fields.
 */
package veldedex.seven.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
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
import veldedex.seven.utils.AnimationManager;

import java.util.Calendar;

public class My7ProfileLoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Request codes let onActivityResult tell the two chooser results apart.
     */
    private static final int REQUEST_GENDER = 100;
    private static final int REQUEST_BIRTHDAY = 101;

    private FragmentCallback fragmentCallback;

    private View root;
    private TextView genderTextView;
    private TextView birthdayTextView;
    private CheckBox checkBox;

    /**
     * Stays null until a gender is chosen or prefilled, and login is refused while it is null.
     */
    private String gender;
    /**
     * Long.MIN_VALUE means no birthday has been picked.
     */
    private long birthday = Long.MIN_VALUE;

    public interface FragmentCallback {
        void my7ProfileLoginFragmentFacebookLogin();
        void my7ProfileLoginFragmentGoogleLogin();
        void my7ProfileLoginFragmentOpenpointLogin();
        void my7ProfileLoginFragmentShowPolicy();
        void my7ProfileLoginFragmentLogin(String gender, long birthday);
    }

    @Override
    public void onClick(View v) {
        // Handles every click registered with this listener, told apart by view id.
        switch (v.getId()) {
            case R.id.fragment_promote_login_facebook:
                fragmentCallback.my7ProfileLoginFragmentFacebookLogin();
                break;
            case R.id.fragment_promote_login_google:
                fragmentCallback.my7ProfileLoginFragmentGoogleLogin();
                break;
            case R.id.fragment_promote_login_openpoint:
                fragmentCallback.my7ProfileLoginFragmentOpenpointLogin();
                break;
            case R.id.fragment_promote_login_gender_chooser:
                ((My7Fragment) getParentFragment()).startAcitvityOnBehalf(this, 200, REQUEST_GENDER);
                break;
            case R.id.fragment_promote_login_birthday_chooser:
                ((My7Fragment) getParentFragment()).startAcitvityOnBehalf(this, 300, REQUEST_BIRTHDAY, birthday);
                break;
            case R.id.fragment_promote_login_button:
                // Checks run in the order gender, birthday, agreement, and only the first failure
                // is reported. Each failure shakes the root view and shows its own toast.
                if (gender == null) {
                    AnimationManager.animateError(root);
                    Toast.makeText(getContext(), R.string.activity_welcome_login_gender_warning, Toast.LENGTH_SHORT).show();
                } else if (birthday == Long.MIN_VALUE) {
                    AnimationManager.animateError(root);
                    Toast.makeText(getContext(), R.string.activity_welcome_login_birthday_warning, Toast.LENGTH_SHORT).show();
                } else if (!checkBox.isChecked()) {
                    AnimationManager.animateError(root);
                    Toast.makeText(getContext(), R.string.activity_welcome_login_agreement_warning, Toast.LENGTH_SHORT).show();
                } else {
                    fragmentCallback.my7ProfileLoginFragmentLogin(gender, birthday);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_GENDER:
                    // The returned string is both shown and later sent to login as the gender
                    // value.
                    gender = data.getStringExtra("EXTRA_GENDER");
                    genderTextView.setText(gender);
                    break;
                case REQUEST_BIRTHDAY:
                    // A missing extra resets birthday to the sentinel, which blocks login until a
                    // date is picked again.
                    birthday = data.getLongExtra("EXTRA_DEFAULT_DATE", Long.MIN_VALUE);
                    if (birthday != Long.MIN_VALUE) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(birthday);
                        birthdayTextView.setText(String.format(getString(R.string.birthday_format), calendar.get(Calendar.YEAR), (calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.DAY_OF_MONTH)));
                    }
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FragmentCallback, otherwise this cast throws on attach.
        fragmentCallback = (FragmentCallback) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my7_profile_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The openpoint button is disabled and never given this listener, so its case in onClick
        // is not reached from this view.
        view.findViewById(R.id.fragment_promote_login_openpoint).setEnabled(false);
        root = view.findViewById(R.id.fragment_my7_profile_login_root);

        checkBox = (CheckBox) view.findViewById(R.id.fragment_promote_login_checkbox);
        // The agreement starts checked, so the third login check fails only if the user unchecks
        // it.
        checkBox.setChecked(true);

        view.findViewById(R.id.fragment_promote_login_facebook).setOnClickListener(this);
        view.findViewById(R.id.fragment_promote_login_google).setOnClickListener(this);
        view.findViewById(R.id.fragment_promote_login_button).setOnClickListener(this);

        String policy = getString(R.string.activity_welcome_login_policy);
        String policyTitle = getString(R.string.lightbox_service_policy_title);
        // Finds the policy title inside the full sentence and colors and underlines only that
        // range. For example, a 6-character title found at index 10 styles indices 10 up to, but
        // not including, 16.
        int startIndex = policy.indexOf(policyTitle);
        int exdIndex = startIndex + policyTitle.length();
        SpannableString spannableString = new SpannableString(policy);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.g1)), startIndex, exdIndex, 0);
        spannableString.setSpan(new UnderlineSpan(), startIndex, exdIndex, 0);
        TextView policyTextView = (TextView) view.findViewById(R.id.fragment_promote_login_policy);
        policyTextView.setText(spannableString);
        // The whole sentence is clickable, not just the styled title.
        policyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentCallback.my7ProfileLoginFragmentShowPolicy();
            }
        });

        genderTextView = (TextView) view.findViewById(R.id.fragment_promote_login_gender_chooser);
        genderTextView.setOnClickListener(this);
        birthdayTextView = (TextView) view.findViewById(R.id.fragment_promote_login_birthday_chooser);
        birthdayTextView.setOnClickListener(this);

        // A signed-in user's known gender and birthday are prefilled, so login can proceed without
        // picking them again.
        if (UserController.hasLoggedIn()) {
            User user = UserController.getUser();
            if (user.getGender() != null) {
                // Only "M" and "F" are stored; any other saved gender leaves the field null.
                switch (user.getGender()) {
                    case "M":
                        gender = "M";
                        genderTextView.setText(R.string.male);
                        break;
                    case "F":
                        gender = "F";
                        genderTextView.setText(R.string.female);
                        break;
                }
            }
            if (user.getBirthday() != Long.MIN_VALUE) {
                birthday = user.getBirthday();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(birthday);
                birthdayTextView.setText(String.format(getString(R.string.birthday_format), calendar.get(Calendar.YEAR), (calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.DAY_OF_MONTH)));
            }
        }
    }
}
