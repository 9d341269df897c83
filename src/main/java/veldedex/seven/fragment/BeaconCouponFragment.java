/*
 * Extends the coupon screen for beacon coupons. It takes the coupon id, serial number, image URL
 * and more-info link from the hosting activity's intent, loads the matching row from the beacon
 * coupon table, and fills the inherited views. When the row loads, it shows or hides a more-info
 * button that opens the link in WebActivity, then deletes that coupon row through
 * BeaconDataController. When a serial number is present, a background task separately reports a
 * click count for it through BeaconWebController. The base onViewCreated runs first, so the
 * inherited views exist before actOnActivityCreated uses them.
 */
package veldedex.seven.fragment;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import veldedex.seven.R;
import veldedex.seven.activity.WebActivity;
import veldedex.seven.common.BeaconWebController;
import veldedex.seven.config.DatabaseContract;
import veldedex.seven.controller.BeaconDataController;
import veldedex.seven.utils.AnimationManager;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.VolleySingleton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class BeaconCouponFragment extends CouponFragment {

    /**
     * Made visible in onViewCreated; the load result then animates it gone or visible depending on
     * useLink.
     */
    protected Button moreInfo;
    protected BeaconWebController beaconWebController;
    protected String useMoreTitle;
    protected boolean busy;
    /**
     * These values come from the activity intent. Each one is assigned only while it is still
     * null, so a value already held is kept when actOnActivityCreated runs again.
     */
    protected String useLink;
    protected String couponId;
    protected String useSnNo;
    protected String useImgUrl;

    protected static final int LOADER_ID = 0;
    // Selection clause
    private static final String SELECTION = "_coupon_id =?AND _sn_no =?";
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        moreInfo =(Button)view.findViewById(R.id.fragment_coupon_more_info_btn);
        moreInfo.setVisibility(View.VISIBLE);
    }

    @Override
    public void actOnActivityCreated() {
        // This local couponId shadows the field; the loader reads the field through
        // BeaconCouponFragment.this.
        String couponId = getActivity().getIntent().getStringExtra("coupon_id");
        if (this.couponId == null){
            this.couponId = couponId;
        }
        String snNo =  getActivity().getIntent().getStringExtra("sn_no");
        if (this.useSnNo == null){
            this.useSnNo = snNo;
        }
        String imgUrl = getActivity().getIntent().getStringExtra("img_url");
        if (this.useImgUrl == null){
            this.useImgUrl = imgUrl;
        }
        String linkUrl =  getActivity().getIntent().getStringExtra("more_url");
        if (this.useLink== null){
            this.useLink = linkUrl;
        }
        // Built with the fixed code "01" and used only by the click-count task below.
        beaconWebController = new BeaconWebController("01");

        LoaderManager.getInstance(this).initLoader(LOADER_ID, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Matches rows by coupon id and serial number, in the order the selection clause
                // names them.
                return new CursorLoader(getContext(), DatabaseContract.BeaconCouponTable.buildUri(), DatabaseContract.BeaconCouponTable.COLUMNS,
                        SELECTION, new String[]{BeaconCouponFragment.this.couponId,useSnNo}, null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                // If content exist
                if (data.moveToFirst()) {
                    // Fill the views
                    // 設定圖片

                    networkImageView.setDefaultImageResId(R.drawable.non_event);
                    networkImageView.setImageUrl(useImgUrl, VolleySingleton.getInstance().getImageLoader());
                    // 設定有效期間
                    String sDate = data.getString(4);
                    // Start and end values from columns 4 and 5 are split into groups of four, two
                    // and two characters, e.g. "12345678" becomes "1234/56/78"; a value shorter
                    // than eight characters throws StringIndexOutOfBoundsException.
                    sDate = sDate.substring(0,4) + "/" + sDate.substring(4,6) + "/" +sDate.substring(6,8);
                    String eDate = data.getString(5);
                    eDate = eDate.substring(0,4) + "/" +eDate.substring(4,6) + "/" + eDate.substring(6,8);
                    couponDateTxt.setText(String.format(getString(R.string.valid_date_format), sDate,eDate));
                    // 設定標題
                    couponTitleTxt.setText(data.getString(3));
                    // 設定內容
                    couponContentTxt.setText(data.getString(6));
                    // 設定注意事項
                    couponAlertTxt.setText(String.format(getString(R.string.coupon_usage_restrictions_format), data.getString(7)));
                    // Set the button

                    String moreTitle = data.getString(3);
                    // The title from column 3 becomes the web page title only if no title is held
                    // yet.
                    if (useMoreTitle == null){
                        useMoreTitle = moreTitle;
                    }
                    // A null or blank link hides the button; otherwise the button is shown and its
                    // click listener is replaced with one for the current link.
                    if(useLink==null || useLink.trim().isEmpty()){
                        // Hide the button if it is shown
                        if (moreInfo.isShown())
                            AnimationManager.animateGone(moreInfo);
                    }else{
                        // Animates only when the button is not already shown, so a repeated load
                        // does not replay the animation.
                        if (!moreInfo.isShown()){
                            AnimationManager.animateVisible(moreInfo);
                        }
                        moreInfo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (!busy){
                                    busy = true;
                                    try {
                                        URLEncoder.encode(useLink, "UTF-8");
                                        WebActivity.openUrlWithTitle(getActivity(), useMoreTitle,AppUtils.resloveUrl(useLink), false);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    busy = false;
                                }
                            }
                        });
                    }
                    // The row is deleted only after the views are filled, using the values of
                    // columns 1 and 0; the returned count is only logged.
                    int result = BeaconDataController.deleteBeaconCoupon(data.getString(1), data.getString(0));
                    Log.e("testing","delete result: " + result);
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        });
        // The click count is sent on a background thread once per call of this method, with the
        // serial number as the sn_no parameter; with no serial number nothing is sent.
        if (useSnNo != null) {
            AsyncTask<String, Void, Void> beaconCouponClickCount = new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... params) {
                    String snNo = params[0];
                    HashMap<String, String> webParams = new HashMap<>();
                    webParams.put("sn_no", snNo);
                    beaconWebController.beaconCouponClickCount(webParams);
                    return null;
                }
            };
            beaconCouponClickCount.execute(useSnNo);
        }
    }
}
