/*
 * Shows one BarcodeRecord, passed as JSON in the arguments, as a detail card: logo, title,
 * validity dates, store, link and a code drawn according to the leading character of the record
 * type. newInstance must be used so onActivityCreated can decode the record, and views are looked
 * up in onViewCreated before that. For types 4 and 5 the screen goes to full brightness on resume
 * and the saved level returns on pause. The share button captures the capture layout to a JPEG
 * once, caches its path and shares it through a FileProvider URI.
 */
package app.coupon;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import com.google.gson.Gson;

import api.DateUnit;

import app.model.BarcodeRecord;

import veldedex.seven.R;
import veldedex.seven.common.PacketContract;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.GlobalApplication;
import com.google.zxing.BarcodeFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReceiptDetailFragment extends Fragment implements View.OnClickListener {

    /**
     * Decoded in onActivityCreated before any click listener is registered, so onClick can read
     * it.
     */
    private BarcodeRecord record;
    private ImageView logoView;
    private ImageView barcodeView;
    private ImageView secondBarcodeView;
    private ImageView saveButton;
    private ImageView shareButton;
    private TextView couponText;
    private TextView titleText;
    private TextView valueText;
    private TextView validityText;
    private TextView storeText;
    private TextView labelText;
    private ImageView copyButton;
    private TextView linkText;
    private TextView codeText;
    private RelativeLayout contentLayout;

    private LinearLayout captureLayout;

    /**
     * Empty means not yet saved or the last save failed, so saveScreenshot writes a new file.
     */
    private String imagePath = "";

    private int mode = 1;
    /**
     * Set only for types 4 and 5; decides whether onResume and onPause touch screen brightness.
     */
    private boolean isBarcode = false;
    /**
     * Level read on resume; while it stays -1, onPause restores nothing.
     */
    private int savedBrightness = -1;

    public static ReceiptDetailFragment newInstance(BarcodeRecord record) {

        Bundle args = new Bundle();
        ReceiptDetailFragment fragment = new ReceiptDetailFragment();
        // The record travels as a JSON string so the Bundle needs no Parcelable; onActivityCreated
        // decodes it with Gson.
        args.putString("KEY_RECORD", new Gson().toJson(record));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_receipt_detail, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isBarcode && savedBrightness > -1) {
            AppUtils.setScreenBrightness(savedBrightness, getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isBarcode) {
            // Saves the current level before forcing 255; if reading throws, the set is skipped
            // too and savedBrightness keeps its previous value. onActivityCreated runs before the
            // first resume, so isBarcode is already decided here.
            try {
                savedBrightness = AppUtils.getScreenBrightness(getActivity());
                AppUtils.setScreenBrightness(255, getActivity());

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        contentLayout = view.findViewById(R.id.content_layout);
        logoView = view.findViewById(R.id.logo_image);
        barcodeView = view.findViewById(R.id.barcode_image);
        secondBarcodeView = view.findViewById(R.id.barcode_image_2);
        couponText = view.findViewById(R.id.coupon_text);
        copyButton = view.findViewById(R.id.copy_button);
        codeText = view.findViewById(R.id.code_text);
        saveButton = view.findViewById(R.id.save_button);
        labelText = view.findViewById(R.id.label_text);
        linkText = view.findViewById(R.id.link_info);
        captureLayout = view.findViewById(R.id.capture_layout);

        titleText = view.findViewById(R.id.title_text);
        valueText = view.findViewById(R.id.value_text);
        validityText = view.findViewById(R.id.validity_text);
        storeText = view.findViewById(R.id.store_text);
        shareButton = view.findViewById(R.id.share_button);
    }

    @Override
    public void onClick(View view) {

        // Only views given this listener in onActivityCreated arrive here: the copy button for
        // type 2, the link when its URL is non-empty, and share always.
        switch (view.getId()) {

            case R.id.copy_button:
                AppUtils.copyToClipboard(getContext(), record.getCode());
                break;

            case R.id.link_info:
                AppUtils.openUrl(getActivity(), record.getLinkUrl());
                break;

            case R.id.share_button:
                shareImage(saveScreenshot());
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle b = getArguments();
        record = new Gson().fromJson(b.getString("KEY_RECORD"), BarcodeRecord.class);

        int foregroundColor = getResources().getColor(android.R.color.black);
        int backgroundColor = getResources().getColor(android.R.color.transparent);
        // Barcodes span the screen width minus a margin at a fixed height, e.g. 1080 px wide with
        // a 60 px margin gives 1020 px.
        int imageWidth = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.coupon_barcode_margin);
        int imageHeight = getResources().getDimensionPixelSize(R.dimen.coupon_barcode_height);


        RequestBuilder<Drawable> builder = Glide.with(getContext()).load(record
                .getImageUrl()).placeholder(
                R.drawable.default_round_logo
        );
        builder.into(logoView);


        // handle barcode rendering
        if (record.getType().startsWith("4")) {
            // Type 4 draws two CODE_128 barcodes, from barcode and secondBarcode, with the first
            // one's value as text below.
            isBarcode = true;

            codeText.setVisibility(View.VISIBLE);
            barcodeView.setVisibility(View.VISIBLE);
            secondBarcodeView.setVisibility(View.VISIBLE);
            couponText.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);

            // A failure drawing either image is printed and skips the remaining steps, so codeText
            // may stay unset.
            try {

                BarcodeFormat format = BarcodeFormat.CODE_128;

                if (format != null) {
                    Bitmap bitmap = AppUtils.createQrBitmap(record.getBarcode(), format, backgroundColor, foregroundColor, imageWidth, imageHeight);
                    barcodeView.setImageBitmap(bitmap);


                    bitmap = AppUtils.createQrBitmap(record.getSecondBarcode(), format, backgroundColor, foregroundColor, imageWidth, imageHeight);
                    secondBarcodeView.setImageBitmap(bitmap);
                }

                codeText.setText(record.getBarcode());

            } catch (Exception e) {
                e.printStackTrace();
            }


        } else if (record.getType().startsWith("5")) {
            // Type 5 draws a single CODE_128 barcode of the code field.
            isBarcode = true;

            codeText.setVisibility(View.VISIBLE);
            barcodeView.setVisibility(View.VISIBLE);
            secondBarcodeView.setVisibility(View.GONE);
            couponText.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);

            try {

                BarcodeFormat format = BarcodeFormat.CODE_128;

                if (format != null) {
                    Bitmap bitmap = AppUtils.createQrBitmap(record.getCode(), format, backgroundColor, foregroundColor, imageWidth, imageHeight);
                    barcodeView.setImageBitmap(bitmap);
                }

                codeText.setText(record.getCode());

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (record.getType().startsWith("2")) {

            // Type 2 shows the code as plain text with a copy button; only this branch wires the
            // copy click.
            codeText.setVisibility(View.GONE);
            barcodeView.setVisibility(View.GONE);
            secondBarcodeView.setVisibility(View.GONE);
            couponText.setVisibility(View.VISIBLE);
            copyButton.setVisibility(View.VISIBLE);
            couponText.setText(record.getCode());
            copyButton.setOnClickListener(this);

        } else if (record.getType().startsWith("1")) {

            // Type 1 parses the whole type string as a number and maps it to a format, e.g. a type
            // equal to JSON_VALUE_FORMAT_EAN_13 draws EAN-13. An unmapped number gives null and no
            // image but the code text still shows; a non-numeric type throws and is caught. This
            // branch leaves isBarcode false, so brightness is not changed.
            codeText.setVisibility(View.VISIBLE);
            barcodeView.setVisibility(View.VISIBLE);
            secondBarcodeView.setVisibility(View.GONE);
            couponText.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);

            try {

                BarcodeFormat format = toBarcodeFormat(Integer.parseInt(record.getType()));

                if (format != null) {
                    Bitmap bitmap = AppUtils.createQrBitmap(record.getCode(), format, backgroundColor, foregroundColor, imageWidth, imageHeight);
                    barcodeView.setImageBitmap(bitmap);
                }

                codeText.setText(record.getCode());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // handle save button show or not
        updateSaveButton();

        titleText.setText(record.getTitle());
        String startDate = record.getStartDate();
        String endDate = record.getEndDate();
        // Builds start~end, each date assembled as year/month/day from formatDatePart.
        validityText.setText(String.format(Locale.CHINESE, "%s~%s", String.format("%s/%s/%s", AppUtils.formatDatePart(startDate, DateUnit.YEAR), AppUtils.formatDatePart(startDate, DateUnit.MONTH), AppUtils.formatDatePart(startDate, DateUnit.DAY)), String.format("%s/%s/%s", AppUtils.formatDatePart(endDate, DateUnit.YEAR), AppUtils.formatDatePart(endDate, DateUnit.MONTH), AppUtils.formatDatePart(endDate, DateUnit.DAY))));

        // handle visibility of i ticket, exchange id, barcode
        if (record.getType().startsWith("4")) {
            // Types 4 and 5 label the value row differently but both show the code; types 1 and 2
            // hide the row entirely.
            labelText.setText("i禮贈序號：");
            valueText.setText(record.getCode());
        } else if (record.getType().startsWith("5")) {
            labelText.setText("兌換序號：");
            valueText.setText(record.getCode());
        } else if (record.getType().startsWith("2") || record.getType().startsWith("1")) {
            contentLayout.setVisibility(View.GONE);
        }

        linkText.setText(record.getLinkText());
        // The link text is underlined and clickable only when a URL is present.
        if (!TextUtils.isEmpty(record.getLinkUrl())) {
            AppUtils.underlineText(linkText);
            linkText.setOnClickListener(this);
        }

        storeText.setText(record.getStoreName());
        // Turns URLs inside the store name into tappable links.
        AppUtils.linkifyUrls(getContext(), storeText);

        if (record.getType().startsWith("4")) {
        } else if (record.getType().startsWith("5")) {
        }

        shareButton.setOnClickListener(this);
    }

    /**
     * Capture view as bitmap
     *
     * @param view
     * @return snapshot
     */
    private Bitmap captureView(View view) {

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;

        // reuse this bitmap when taking a screenshot of the same view
        Bitmap shared = (Bitmap) view.getTag(R.id.share_view);
        Boolean recreate = (Boolean) view.getTag(R.id.recreate_bmp);
        Bitmap bitmap;
        int w;
        int h;
        w = view.getWidth();
        h = view.getHeight();

        // Reuses the tagged bitmap only when its size still matches the view; otherwise a live old
        // bitmap is recycled and a new one of the view's size is tagged in its place. The view
        // must already be laid out, since a zero width or height makes createBitmap throw.
        if (shared != null && shared.getWidth() == w && shared.getHeight() == h) {
            bitmap = shared;
        } else {
            if (shared != null && shared.isRecycled() == false) {
                shared.recycle();
            }
            // create a bitmap matching the view size
            bitmap = Bitmap.createBitmap(w, h, conf);
            view.setTag(R.id.share_view, bitmap);
            recreate = true;
        }

        // the view is redrawn on every capture
        bitmap.eraseColor(getResources().getColor(android.R.color.transparent));
        Canvas c = new Canvas(bitmap);
        view.draw(c);
        view.setTag(R.id.recreate_bmp, false);
        return bitmap;
    }

    /**
     * Save a screenshot of the capture layout as a JPEG file
     *
     * @return image path
     */
    private String saveScreenshot() {

        // Only the first successful share writes a file; later calls return the cached path, so
        // the image shows the screen as it was at that first share.
        if (imagePath.length() == 0) {

            Date now = new Date();

            String pattern = "yyyyMMdd";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
            String date = simpleDateFormat.format(now);

            pattern = "HHmmss";
            simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
            String time = simpleDateFormat.format(now);
            FileOutputStream fos = null;
            String defaultPath = "";
            try {
                // Name is the eight-digit date followed by the six-digit time plus .jpg, under the
                // app's external files path.
                imagePath = GlobalApplication.externalFilesPath + date + time + ".jpg";
                File file = new File(imagePath);

                fos = new FileOutputStream(file);
                Bitmap bitmap = captureView(captureLayout);

                // Quality 100 into the open stream; the finally block flushes and closes it,
                // ignoring close errors.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                bitmap.recycle();

                return imagePath;

            } catch (Throwable ex) {

                ex.printStackTrace();
                // Clearing the path lets the next share try again; the empty return makes
                // shareImage do nothing.
                imagePath = "";
                return defaultPath;

            } finally {
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }

        } else {

            return imagePath;

        }
    }

    /**
     * Check if the record status allows saving
     *
     * @return
     */
    private boolean isSaveable() {
        // True whenever the status contains a 2 anywhere, e.g. both "2" and "12".
        return record.getStatus().contains("2");
    }

    /**
     * Maps the numeric type to a ZXing format through PacketContract constants; any other number
     * returns null, which the caller treats as no image.
     */
    private BarcodeFormat toBarcodeFormat(int num) {
        switch (num) {
            case PacketContract.JSON_VALUE_FORMAT_UPC_A:
                return BarcodeFormat.UPC_A;
            case PacketContract.JSON_VALUE_FORMAT_UPC_E:
                return BarcodeFormat.UPC_E;

            case PacketContract.JSON_VALUE_FORMAT_EAN_13:
                return BarcodeFormat.EAN_13;

            case PacketContract.JSON_VALUE_FORMAT_EAN8:
                return BarcodeFormat.EAN_8;

            case PacketContract.JSON_VALUE_FORMAT_CODE_39:
                return BarcodeFormat.CODE_39;

            case PacketContract.JSON_VALUE_FORMAT_CODE_128:
                return BarcodeFormat.CODE_128;
        }
        return null;
    }

    /**
     * Manage the visibility of save button
     */
    private void updateSaveButton() {
        if (isSaveable()) {
            saveButton.setVisibility(View.VISIBLE);

        } else {
            saveButton.setVisibility(View.GONE);

        }
    }

    /**
     * Construct a intent to let user share
     *
     * @param path
     */
    private void shareImage(String path) {

        // An empty path means the save failed, so no chooser opens.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        // FileProvider needs a provider with this authority declared in the manifest and the file
        // under one of its configured paths; getUriForFile throws otherwise.
        String authority = getContext().getPackageName() + ".fileprovider";
        Uri bmpUri = FileProvider.getUriForFile(getActivity(), authority, file);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The read grant lets the receiving app open the content URI without storage permission.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        shareIntent.setType("image/*");
        startActivity(Intent.createChooser(shareIntent, "分享"));

    }
}
