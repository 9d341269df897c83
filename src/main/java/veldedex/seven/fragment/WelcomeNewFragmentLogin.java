/*
 * Shows a login screen with only an agreement checkbox, a skip button and a login button. It
 * reuses WelcomeFragmentLogin.FragmentCallback, so the host must implement that interface. Login
 * builds a request through ApiRequestSigner, turns it into a parameter string and opens a web page
 * in WebActivity with those parameters added to the page address. The skip button is hidden when
 * the host is MainActivity. Like WelcomeFragmentLogin, it enqueues a one-time DataUpdateWorker
 * request once the activity is created.
 */
package veldedex.seven.fragment;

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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.core2.ApiRequestSigner;
import app.member.RequestPayload;

import veldedex.seven.R;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.WebActivity;
import veldedex.seven.service.DataUpdateWorker;
import veldedex.seven.utils.AnimationManager;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class WelcomeNewFragmentLogin extends Fragment implements View.OnClickListener {
    /**
     * Protected, so subclasses can reach the checkbox and image view.
     */
    protected CheckBox checkBox;
    protected ImageView mImageView;
    private WelcomeFragmentLogin.FragmentCallback fragmentCallback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome_new_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        this.checkBox = (CheckBox) view.findViewById(R.id.fragment_welcome_new_login_checkbox);
        mImageView = (ImageView) view.findViewById(R.id.fragment_welcome_new_login_bg_image);
        this.checkBox.setChecked(true);
        String policy = getString(R.string.activity_welcome_login_policy);
        String policyTitle = getString(R.string.lightbox_service_policy_title);
        // The policy string must contain the title, for the same span-range reason as in
        // WelcomeFragmentLogin.
        int startIndex = policy.indexOf(policyTitle);
        int exdIndex = startIndex + policyTitle.length();
        SpannableString spannableString = new SpannableString(policy);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.g1)), startIndex, exdIndex, 0);
        spannableString.setSpan(new UnderlineSpan(), startIndex, exdIndex, 0);
        TextView policyTextView = (TextView) view.findViewById(R.id.fragment_welcome_new_login_policy);
        policyTextView.setText(spannableString);
        policyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WelcomeNewFragmentLogin.this.fragmentCallback.onShowPolicy();
            }
        });

        view.findViewById(R.id.fragment_welcome_new_login_skip).setOnClickListener(this);
        view.findViewById(R.id.fragment_welcome_new_login_button).setOnClickListener(this);
        // Hides the skip button when hosted by MainActivity; its listener stays attached, but a
        // view that is gone takes no taps.
        if (getActivity() instanceof MainActivity) {
            view.findViewById(R.id.fragment_welcome_new_login_skip).setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement
        // WelcomeFragmentLogin.FragmentCallback.
        this.fragmentCallback = (WelcomeFragmentLogin.FragmentCallback) context;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Same startup as WelcomeFragmentLogin: DataUpdateWorker is enqueued.
        WorkManager.getInstance(getContext()).enqueue(OneTimeWorkRequest.from(DataUpdateWorker.class));
    }

    @Override
    public void onClick(View v) {
        // Only the skip and login buttons are registered with this listener.
        if (v.getId() == R.id.fragment_welcome_new_login_skip) {
            fragmentCallback.onSkip();
        } else if (v.getId() == R.id.fragment_welcome_new_login_button) {
            if (!this.checkBox.isChecked()) {
                AnimationManager.animateError(getView());
                Toast.makeText(getContext(), R.string.activity_welcome_login_agreement_warning, Toast.LENGTH_SHORT).show();
            } else {
                //認證
                try {

                    // The request is built first, and its auth parameters are derived from it; the
                    // result is appended straight after the page path with no separator added
                    // here.
                    RequestPayload request = ApiRequestSigner.buildRequest();
                    String vParams = ApiRequestSigner.buildAuthParams(request);
                    WebActivity.openUrlWithTitle(getActivity(), getString(R.string.activity_welcome_op_login_title), "https://auth.example/member/MAuth.html" + vParams, false);
                } catch (NoSuchPaddingException e) {
                    // Each checked crypto or encoding failure is only printed. The web page is not
                    // opened, and the user sees no message.
                    e.printStackTrace();
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
