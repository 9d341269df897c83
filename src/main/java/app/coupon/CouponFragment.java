/*
 * Shows three tappable panels and, on each resume, clicks whichever panel the shared
 * FlowController has queued, then clears that queue. Tapping the barcode panel hands a code string
 * from resources to the host through CouponListener; the other two panels open web pages with
 * ACTION_VIEW. The member banner is visible only while SessionManager reports no GUID.
 * onViewCreated must have looked up the views before onResume reads them.
 */
package app.coupon;

import app.core2.FlowController;

import app.store.SessionManager;
import app.store.StoreRepository;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import veldedex.seven.R;

public class CouponFragment extends Fragment implements View.OnClickListener {

    private String tag = CouponFragment.class.getSimpleName();
    FrameLayout barcodeButton;
    FrameLayout receiptsButton;
    FrameLayout lineButton;
    /**
     * Host activity, cast in onAttach; a host that doesn't implement CouponListener fails there
     * with ClassCastException.
     */
    private CouponListener listener;
    private String couponCode;
    /**
     * Created in onCreate; onPause drops its pending callbacks so the delay runnable can't run
     * while paused.
     */
    private Handler handler;
    private ImageView banner;

    private boolean delayElapsed;

    public static CouponFragment newInstance() {
        return new CouponFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coupon_community, container, false);
    }

    @Override
    public void onPause() {
        handler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (SessionManager.hasGuid()) {
            banner.setVisibility(View.INVISIBLE);
        } else {
            banner.setVisibility(View.VISIBLE);
        }

        // Posted on each resume until the 600 ms runnable has actually run; a pause before then
        // cancels it, and the next resume posts it again.
        if (!delayElapsed) {
            handler.postDelayed(new Runnable() {

                public void run() {
                    delayElapsed = true;
                }
            }, 600);
        }

        // trigger the button requested by the current flow step
        clickActiveButton();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        barcodeButton = view.findViewById(R.id.barcode_layout);
        receiptsButton = view.findViewById(R.id.receipts_layout);
        lineButton = view.findViewById(R.id.line_layout);

        barcodeButton.setOnClickListener(this);
        receiptsButton.setOnClickListener(this);
        lineButton.setOnClickListener(this);

        banner = view.findViewById(R.id.member_banner);


    }

    /**
     * Reads the pending action once and clicks the matching panel, so onClick runs as if tapped;
     * an action matching no case clicks nothing. The reset afterwards keeps the same action from
     * firing again on the next resume.
     */
    private void clickActiveButton() {
        FlowController fc = FlowController.getInstance();
        String flow = fc.getPendingAction();
        switch (flow) {
            case "ACT03B00P0S0":
                barcodeButton.performClick();
                break;

            case "ACT02B00P0S0":
                receiptsButton.performClick();
                break;

            // isShown is true only when the panel and all its ancestors are visible and attached,
            // so a hidden line panel is skipped.
            case "ACT01B00P0S0":

                // make sure the visibility
                if (this.lineButton.isShown())
                    lineButton.performClick();

                break;
        }
        // clear
        FlowController.getInstance().reset();
    }

    @Override
    public void onClick(View view) {
        // Both web panels let the system pick an app for the page; the barcode panel instead
        // passes couponCode, read in onCreate, to the listener.
        switch (view.getId()) {

            case R.id.line_layout:
                Uri uri = Uri.parse("https://www.coupon.example/app/coupon/line.html");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;

            case R.id.barcode_layout:
                listener.onCouponClick(couponCode);
                break;

            case R.id.receipts_layout:
                uri = Uri.parse("https://www.coupon.example/app/coupon/receipts.html");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        StoreRepository.deleteExpired();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (CouponListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        couponCode = getString(R.string.url_coupon);
    }

    /**
     * Implemented by the host; receives the url_coupon string when the barcode panel is tapped.
     */
    public interface CouponListener {

        void onCouponClick(String url);
    }
}
