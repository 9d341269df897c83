/*
 * Lets a signed-in user view and edit their profile. onViewCreated fills the name, gender,
 * birthday, email and phone fields from UserController's user. Tapping gender or birthday opens a
 * lightbox activity, and its result comes back through onActivityResult to update the shown value.
 * The submit button checks email and phone, then hands all field values to the host activity
 * through FragmentCallback. The host also receives logout once the confirmation lightbox returns
 * RESULT_OK. The click listeners, the result handler and onResume share the birthday field and the
 * busy flag.
 */
package veldedex.seven.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import veldedex.seven.R;
import veldedex.seven.activity.lightbox.DatePickerLightboxActivity;
import veldedex.seven.activity.lightbox.ListLightboxActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.controller.UserController;
import veldedex.seven.model.User;
import veldedex.seven.utils.AnimationManager;
import veldedex.seven.utils.AppUtils;

import java.util.Calendar;

public class My7ProfileDetailFragment extends Fragment {

    /**
     * Request codes tell onActivityResult which lightbox returned, so each must differ from the
     * others.
     */
    private static final int REQUEST_GENDER = 100;
    private static final int REQUEST_BIRTHDAY = 101;
    private static final int REQUEST_LOGOUT = 102;

    private FragmentCallback fragmentCallback;

    /**
     * Set when a lightbox is opened and cleared in onResume, so repeated taps before the fragment
     * is covered open only one lightbox.
     */
    private boolean busy;

    private View root;
    private TextView genderTextView;
    private TextView birthdayTextView;

    /**
     * Long.MIN_VALUE marks that no birthday is set; that value is never formatted or shown.
     */
    private long birthday = Long.MIN_VALUE;

    /**
     * Implemented by the host activity, which performs the actual profile update and logout.
     */
    public interface FragmentCallback {
        public void my7ProfileDetailFragmentUpdateProfile(String name, String gender, String email, long birthday, String phone);
        public void my7ProfileDetailFragmentLogout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled lightbox leaves every field unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_GENDER:
                    // The gender text becomes whatever string the lightbox returns, and submit
                    // later sends that same text.
                    genderTextView.setText(data.getStringExtra("EXTRA_GENDER"));
                    break;
                case REQUEST_BIRTHDAY:
                    // The picked date arrives in milliseconds under the same extra name used to
                    // pass in the starting date. A missing extra keeps the sentinel and leaves the
                    // shown text as it was.
                    birthday = data.getLongExtra("EXTRA_DEFAULT_DATE", Long.MIN_VALUE);
                    if (birthday != Long.MIN_VALUE) {
                        birthdayTextView.setText(formatBirthday(birthday));
                    }
                    break;
                case REQUEST_LOGOUT:
                    fragmentCallback.my7ProfileDetailFragmentLogout();
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FragmentCallback, otherwise this cast throws ClassCastException
        // on attach.
        fragmentCallback = (FragmentCallback) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the logout item appears.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my7_profile_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        final EditText name = (EditText) view.findViewById(R.id.fragment_my7_profile_detail_name);
        final String type = UserController.getAccountType();
        root = view.findViewById(R.id.fragment_my7_profile_detail_root);

        genderTextView = (TextView) view.findViewById(R.id.fragment_my7_profile_detail_gender);
        birthdayTextView = (TextView) view.findViewById(R.id.fragment_my7_profile_detail_birthday);
        final EditText email = (EditText) view.findViewById(R.id.fragment_my7_profile_detail_email);
        final EditText phone = (EditText) view.findViewById(R.id.fragment_my7_profile_detail_mobile);

        final User user = UserController.getUser();

        // Null fields leave the layout's default text in place.
        if (user.getDisplayName() != null) {
            name.setText(user.getDisplayName());
        }

        if (user.getGender() != null) {
            // Only the codes "M" and "F" map to localized labels; any other value leaves the
            // gender field unchanged.
            switch (user.getGender()) {
                case "M":
                    genderTextView.setText(getString(R.string.male));
                    break;
                case "F":
                    genderTextView.setText(getString(R.string.female));
                    break;
            }
        }

        // The user's birthday, possibly the sentinel, also becomes the starting date passed to the
        // date picker.
        birthday = user.getBirthday();
        if (birthday != Long.MIN_VALUE) {
            birthdayTextView.setText(formatBirthday(birthday));
        }

        // Accounts of type "other" cannot edit gender or birthday, so both views are disabled and
        // get no listener.
        if (!type.equals("other")) {
            genderTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!busy) {
                        busy = true;
                        ListLightboxActivity.showDialog(My7ProfileDetailFragment.this, 200, REQUEST_GENDER);
                    }
                }
            });
            birthdayTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!busy) {
                        busy = true;
                        // Passes the current birthday so the picker opens on it.
                        DatePickerLightboxActivity.showDialog(My7ProfileDetailFragment.this, 300, REQUEST_BIRTHDAY, birthday);
                    }
                }
            });
        } else {
            genderTextView.setEnabled(false);
            birthdayTextView.setEnabled(false);
        }

        if (user.getEmail() != null) {
            email.setText(user.getEmail());
        }

        if (user.getPhone() != null) {
            phone.setText(user.getPhone());
        }

        view.findViewById(R.id.fragment_my7_profile_detail_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: the email must pass AppUtils.isEmailValid, and then the phone
                // is optional. Empty or whitespace-only input submits, otherwise the trimmed
                // length must be exactly 10. For example, " 0912345678 " trims to 10 characters
                // and passes.
                String emailString = email.getText().toString();
                String phoneString = phone.getText().toString();

                if (AppUtils.isEmailValid(emailString)) {
                    if (!phoneString.trim().isEmpty()) {
                        if (phoneString.trim().length() == 10) {
                            // The untrimmed phone text and the displayed gender label are passed
                            // on, not the trimmed value or an "M"/"F" code.
                            fragmentCallback.my7ProfileDetailFragmentUpdateProfile(
                                    name.getText().toString(),
                                    genderTextView.getText().toString(),
                                    email.getText().toString(),
                                    birthday,
                                    phone.getText().toString()
                            );
                        } else {
                            AnimationManager.animateError(root);
                            Toast.makeText(My7ProfileDetailFragment.this.getContext(), R.string.fragment_my7_profile_detail_phone_invalid, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        fragmentCallback.my7ProfileDetailFragmentUpdateProfile(
                                name.getText().toString(),
                                genderTextView.getText().toString(),
                                email.getText().toString(),
                                birthday,
                                phone.getText().toString()
                        );
                    }
                } else {
                    AnimationManager.animateError(root);
                    Toast.makeText(My7ProfileDetailFragment.this.getContext(), R.string.fragment_my7_profile_detail_email_invalid, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Email is read-only for these two sign-in types.
        if (type.equals("facebook") || type.equals("google")) {
            email.setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming after a lightbox closes re-enables the gender and birthday taps.
        busy = false;
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard before the fragment leaves the screen, but only if an input
        // method is active.
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_logout, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch (item.getItemId()) {
            case R.id.menu_logout:
            case R.id.menu_logout_text:
                // The confirmation lightbox is started from this fragment, so its result reaches
                // onActivityResult under REQUEST_LOGOUT.
                MessageLightboxActivity.startFromFragment(this, 105, REQUEST_LOGOUT, new Intent());
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    /**
     * Formats milliseconds in the device's default time zone as year, month and day. Calendar
     * months are zero-based, so a March date gives 2 and is shown as 3.
     */
    private String formatBirthday(long birthday) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(birthday);
        return String.format(getString(R.string.birthday_format), calendar.get(Calendar.YEAR), (calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.DAY_OF_MONTH));
    }

}
