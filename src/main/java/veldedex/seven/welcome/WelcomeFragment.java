/*
 * The last onboarding page, holding a terms checkbox, a service-policy link, a Next button and a
 * web-login image. Next and policy taps go to the host through OnWelcomeActionListener, which
 * onAttach takes from the host context. The web-login tap requires the checkbox and opens a login
 * page with signed auth parameters and an optional redirect ID from the fragment arguments. When
 * hosted by WelcomeActivity, the page changes its margins and colours and shows the Next button.
 */
package veldedex.seven.welcome;

import app.core2.AppLog;
import app.core2.ApiRequestSigner;
import veldedex.seven.utils.AnimationManager;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import veldedex.seven.R;
import veldedex.seven.activity.WebOpLoginActivity;
import veldedex.seven.utils.AppUtils;

public class WelcomeFragment extends Fragment {

    /**
     * Assigned in onAttach by casting the host, so a host that does not implement the interface
     * throws ClassCastException on attach.
     */
    private OnWelcomeActionListener listener;
    private static final String TAG = "a";

    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    public static WelcomeFragment newInstanceWithRedirect(String redirectFeatureId) {
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle args = new Bundle();
        // Stored in the arguments so it survives fragment recreation, and it is read only when the
        // web-login image is tapped.
        args.putString("redirect_feature_id", redirectFeatureId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_welcome_v2, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 设置基本 UI
        setupViews(view);
    }


    private void setupViews(View root) {
        // 同意條款勾選框，預設勾選
        CheckBox cb = root.findViewById(R.id.checkboxAgree);
        // Starts checked, and the web-login handler reads the box at tap time.
        cb.setChecked(true);

        // Service Policy Text
        TextView tv = root.findViewById(R.id.textServicePolicy);
        tv.setText(buildLinkText(R.color.sevenGreen));
        // The whole TextView is clickable, not just the underlined span.
        tv.setOnClickListener(v -> listener.openServicePolicy());

        // Next button（只在歡迎頁模式下見）
        Button btnNext = root.findViewById(R.id.buttonNext);
        btnNext.setOnClickListener(v -> listener.onStartClicked());

        // Web login mode
        ImageView imgWebLogin = root.findViewById(R.id.imgWebLogin);

        imgWebLogin.setOnClickListener(view -> {
            // Without the tick, the page shakes and shows a toast instead of opening the login
            // page.
            if (cb.isChecked()) {
                try {
                    // 建立登入查詢參數
                    String authParams = ApiRequestSigner.buildAuthParams(ApiRequestSigner.buildRequest());

                    // 從 arguments 取得 redirect feature id（若存在）
                    String redirectId = "";
                    // Instances from newInstance have no arguments, so the ID stays "".
                    // Bundle.getString returns null when the key is absent, so the ID can also be
                    // null.
                    if (getArguments() != null) {
                        redirectId = getArguments().getString("redirect_feature_id");
                    }

                    // 開啟 WebOpLoginActivity，並帶上 redirect id
                    WebOpLoginActivity.start(
                            getActivity(),
                            getString(R.string.common_login),
                            "https://member-auth.example/MemberAuth/Auth.html" + authParams,
                            false,
                            redirectId);

                } catch (Exception e) {
                    // Any failure in building the parameters or starting the activity is only
                    // logged by its message, and the user sees no feedback.
                    AppLog.logDebug(TAG, e.getMessage());
                }
            } else{
                AnimationManager.animateError(getView());
                Toast.makeText(getContext(), R.string.common_please_check_terms, Toast.LENGTH_SHORT).show();
            }
        });

        // 在 WelcomeActivity 中時調整版面
        if (getActivity() instanceof WelcomeActivity) {

            ConstraintLayout layoutWelcome = root.findViewById(R.id.layoutWelcome);
            LinearLayout layoutContent= root.findViewById(R.id.linearLayout);
            ImageView imgLogo = root.findViewById(R.id.imgLogo);
            ConstraintSet set = new ConstraintSet();
            // Clone copies the current constraints, so only the two top margins change when
            // applyTo writes them back.
            set.clone(layoutWelcome);

            // setting layout content margin top = 8dp
            set.setMargin(layoutContent.getId(), ConstraintSet.TOP, AppUtils.dpToPx(8));
            // setting logo margin Top = 74dp
            set.setMargin(imgLogo.getId(), ConstraintSet.TOP, AppUtils.dpToPx(74));
            set.applyTo(layoutWelcome);

            layoutWelcome.setBackground(ContextCompat.getDrawable(getActivity(), R.color.white));
            cb.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ashy_checkbox_selector));
            tv.setTextColor(ContextCompat.getColor(getActivity(), R.color.sevenBlack));
            // The text is rebuilt because the link colour sits inside the span, which setTextColor
            // does not recolour.
            tv.setText(buildLinkText(R.color.sevenBlack));
            btnNext.setVisibility(View.VISIBLE);
        }
    }

    private SpannableString buildLinkText(int colorId) {
        String text = getString(R.string.fragment_welcome_agree_to_term);
        String link = getString(R.string.common_term);
        int start = text.indexOf(link);
        int end = start + link.length();

        SpannableString ss = new SpannableString(text);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(colorId)), start, end, 0);
        // The same range gets both the colour and the underline, so the link looks the same
        // wherever the sentence wraps.
        ss.setSpan(new UnderlineSpan(), start, end, 0);
        return ss;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        listener = (OnWelcomeActionListener) context;
    }

    /** 给外部的回调 */
    public interface OnWelcomeActionListener {
        void onStartClicked();    // 点 Welcome 的 Next 按钮
        void openServicePolicy(); // 点 ServicePolicy
    }
}
