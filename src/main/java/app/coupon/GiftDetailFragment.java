/*
 * Shows one gift or coupon from the arguments that newInstance builds. onActivityCreated reads the
 * bundle and loads the banner with Glide. It then picks, by the first character of the gift type,
 * which barcode images, code label and copyable code text to show, drawing barcodes through
 * AppUtils.createQrBitmap. For types 3 and 4, onResume saves the screen brightness and raises it
 * to 255, and onPause puts the saved value back. The share button renders the capture area into a
 * JPEG once, keeps its path in savedImagePath, and offers it to other apps through a FileProvider
 * URI.
 */
package app.coupon;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import app.model.BaseRecord;
import veldedex.seven.R;
import veldedex.seven.common.PacketContract;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.GlobalApplication;
import com.google.zxing.BarcodeFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implements OnClickListener so that one onClick serves the copy icon, the exchange link and the
 * share button, told apart by view id.
 */
public class GiftDetailFragment extends Fragment implements View.OnClickListener {

    private int displayMode = 1;
    // 廣告圖片
    private ImageView giftImage;
    // 條碼圖片
    private ImageView barcodeImageOne;
    /**
     * Shown only for type 3 gifts, where it draws key_3 while the first image draws key_2.
     */
    private ImageView barcodeImageTwo;
    // 序號文字
    private TextView codeText;
    /**
     * Visible and clickable only for type 2 gifts, where tapping it copies primaryCode.
     */
    private ImageView codeIcon;
    /**
     * Shows key_2 for type 3 gifts and key_1 for types 4 and 1x.
     */
    private TextView codeLabel;

    /**
     * Made visible by updateShareVisibility when the exchange status contains '2'.
     */
    private ImageView usedStamp;
    /**
     * Given a caption only for types 3 and 4, and each gets a different one.
     */
    private TextView codeLabelTitle;
    // 有效期限
    private TextView dateRange;
    // 序號號碼
    private TextView codeValue;

    //兌換網址
    private TextView exchangeLink;
    /**
     * The link gets a click listener only when this is non-empty, so onClick never opens an empty
     * URL.
     */
    private String exchangeUrl;
    /**
     * Holds the gift name; onActivityCreated sets it.
     */
    private TextView dateText;
    private TextView descriptionText;
    // 取序號的clipboard
    private String primaryCode;

    // 負責條碼的layout
    private RelativeLayout container;

    // 截圖的view位置
    private LinearLayout captureArea;

    // 分享按鈕
    private ImageView shareButton;
    /**
     * Empty until the first successful screenshot. A failed save resets it to empty so the next
     * share tries again. Once it is set, every later share reuses the same file.
     */
    private String savedImagePath = "";
    /**
     * Must be non-null, because updateShareVisibility calls contains on it.
     */
    private String exchangeStatus;

    /**
     * Set only for types 3 and 4. onActivityCreated runs before the first onResume, so the flag is
     * already set when brightness is first raised.
     */
    private boolean hasBarcode = false;
    /**
     * -1 means nothing has been saved, so onPause leaves brightness alone. If reading the
     * brightness throws, this keeps its previous value.
     */
    private int savedBrightness = -1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_gift_detail, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (hasBarcode) {
            // 如果之前個別修過screen亮度就回復之前的亮度
            if (savedBrightness > -1) {
                AppUtils.setScreenBrightness(savedBrightness, getActivity());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasBarcode) {
            try {
                // 記下目前亮度後將亮度調到最亮
                savedBrightness = AppUtils.getScreenBrightness(getActivity());
                AppUtils.setScreenBrightness(255, getActivity());
            } catch (Settings.SettingNotFoundException e) {
                // Reading and setting sit in one try, so a failed read also skips raising the
                // brightness.
                e.printStackTrace();
            }
        }
    }

    // 將截圖存成 jpg 並回傳路徑，已存過則沿用原路徑
    private String saveScreenshot() {
        // Only the first call writes a file. Later calls return the stored path, so the shared
        // image does not show later changes to the view.
        if (savedImagePath.length() == 0) {
            // The date pattern and the time pattern are joined into one file name. A capture at
            // 3:30:45 pm gives a name ending in 153045.jpg, so two saves in the same second would
            // share a name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            SimpleDateFormat stf = new SimpleDateFormat("HHmmss", Locale.getDefault());

            Date date = new Date();

            String dateStr = sdf.format(date);
            String timeStr = stf.format(date);

            FileOutputStream fos = null;

            try {
                savedImagePath = GlobalApplication.externalFilesPath + dateStr + timeStr + ".jpg";
                File imageFile = new File(savedImagePath);
                fos = new FileOutputStream(imageFile);
                Bitmap bmp = captureView(captureArea);

                // Quality 100 is the highest JPEG setting. compress writes straight into fos,
                // which the finally block flushes and closes.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                bmp.recycle();
                return savedImagePath;
            } catch (Throwable tr) {
                tr.printStackTrace();
                savedImagePath = "";
                return "";
            } finally {
                // fos stays null when opening the file threw, so there is nothing to close.
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException ioe) {
                        // ignored
                    }
                }
            }
        } else {
            return savedImagePath;
        }
    }

    // 依禮物類型取得對應的條碼格式
    private BarcodeFormat barcodeFormat(int type) {
        // A value matching none of the six constants returns null, and onActivityCreated then
        // draws no barcode.
        switch (type) {
            case PacketContract.JSON_VALUE_FORMAT_EAN8:
                return BarcodeFormat.EAN_8;
            case PacketContract.JSON_VALUE_FORMAT_EAN_13:
                return BarcodeFormat.EAN_13;
            case PacketContract.JSON_VALUE_FORMAT_CODE_39:
                return BarcodeFormat.CODE_39;
            case PacketContract.JSON_VALUE_FORMAT_CODE_128:
                return BarcodeFormat.CODE_128;
            case PacketContract.JSON_VALUE_FORMAT_UPC_E:
                return BarcodeFormat.UPC_E;
            case PacketContract.JSON_VALUE_FORMAT_UPC_A:
                return BarcodeFormat.UPC_A;
        }
        return null;
    }

    /**
     * Copies the record's fields into string arguments so the fragment can be rebuilt from its
     * Bundle. Every key here must match the one read in onActivityCreated.
     */
    public static GiftDetailFragment newInstance(BaseRecord record) {
        GiftDetailFragment fragment = new GiftDetailFragment();

        Bundle args = new Bundle();
        args.putString("image_url", record.getImageUrl());
        args.putString("exchange", record.getExchange());
        args.putString("exchange_url", record.getExchangeUrl());
        args.putString("gift_type", record.getGiftType());
        args.putString("gift_name", record.getGiftName());
        args.putString("key_1", record.getKey1());
        args.putString("key_2", record.getKey2());
        args.putString("key_3", record.getKey3());
        args.putString("exchange_date_s", record.getExchangeDateStart());
        args.putString("exchange_date_e", record.getExchangeDateEnd());
        args.putString("description", record.getDescription());
        args.putString("exchange_status", record.getExchangeStatus());

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Captures a view into a Bitmap cached on the view's tag
     *
     * @param view view being captured
     * @return the captured Bitmap
     */
    private Bitmap captureView(final View view) {
        final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
        final int CACHED_BITMAP_KEY = 2131296403;
        final int CACHED_CANVAS_KEY = 2131296402;

        Bitmap bitmap = (Bitmap) view.getTag(CACHED_BITMAP_KEY);
        Boolean createdCanvas = (Boolean) view.getTag(CACHED_CANVAS_KEY);

        // A new bitmap is made only when none is cached or the view's size changed. For example, a
        // cached 1080x600 bitmap is replaced when the view becomes 1080x640. A zero width or
        // height makes createBitmap throw, and saveScreenshot catches that.
        if (bitmap == null || bitmap.getWidth() != view.getWidth() || bitmap.getHeight() != view.getHeight()) {
            int vWidth = view.getWidth();
            int vHeight = view.getHeight();

            // The replaced bitmap is recycled first so its pixel memory is freed.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }

            bitmap = Bitmap.createBitmap(vWidth, vHeight, BITMAP_CONFIG);
            view.setTag(CACHED_BITMAP_KEY, bitmap);
            createdCanvas = true;
        }

        createdCanvas.booleanValue();
        // Clearing to transparent removes any earlier capture, since the same bitmap is reused and
        // draw only paints over it.
        bitmap.eraseColor(getResources().getColor(android.R.color.transparent));

        Canvas canvas = new Canvas(bitmap);
        // draw paints the view and its children at their laid-out size into the bitmap without
        // showing anything on screen.
        view.draw(canvas);

        view.setTag(CACHED_CANVAS_KEY, false);

        return bitmap;
    }

    /**
     * Toggles only the used stamp. A status containing '2', such as '02', shows it, while '01'
     * hides it.
     */
    private void updateShareVisibility() {
        if (exchangeStatus.contains("2")) {
            usedStamp.setVisibility(View.VISIBLE);
        } else {
            usedStamp.setVisibility(View.GONE);
        }
    }

    // 分享圖片
    private void shareFile(String path) {
        // An empty path, as saveScreenshot returns after a failure, ends the share without any
        // message.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // 取得分享圖片路徑
        File fileWithinMyDir = new File(path);

        // 取得授權後可讓第三方app讀取的檔案路徑
        String authority = getContext().getPackageName() + ".fileprovider";
        // The authority must match a FileProvider declared for this app. getUriForFile throws
        // IllegalArgumentException for a file outside that provider's configured paths.
        Uri myFileUri = FileProvider.getUriForFile(getActivity(), authority, fileWithinMyDir);

        // 建立傳遞路徑的intent
        Intent intent = new Intent(Intent.ACTION_SEND);
        // 授予讀取權限
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // 指定檔案位置
        intent.putExtra(Intent.EXTRA_STREAM, myFileUri);
        // 檔案類型
        intent.setType("image/*");

        startActivity(Intent.createChooser(intent, "分享"));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {


        // Binds every view field used later. onActivityCreated runs after this and relies on these
        // fields being set.
        container = view.findViewById(R.id.barcode_container);
        giftImage = view.findViewById(R.id.gift_image);
        barcodeImageOne = view.findViewById(R.id.code_image_one);
        barcodeImageTwo = view.findViewById(R.id.code_image_two);
        codeText = view.findViewById(R.id.code_text);
        codeIcon = view.findViewById(R.id.code_icon);
        codeLabel = view.findViewById(R.id.code_label);
        codeLabelTitle = view.findViewById(R.id.code_label_title);
        exchangeLink = view.findViewById(R.id.exchange_link);
        usedStamp = view.findViewById(R.id.used_stamp);

        captureArea = view.findViewById(R.id.capture_area);

        dateText = view.findViewById(R.id.date_text);
        codeValue = view.findViewById(R.id.code_value);
        dateRange = view.findViewById(R.id.date_range);
        descriptionText = view.findViewById(R.id.description_text);

        shareButton = view.findViewById(R.id.share_button);
        // onActivityCreated replaces this listener with the fragment itself, and both paths save
        // and then share in the same way.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String path = saveScreenshot();
                shareFile(path);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only views given this listener reach here: the code icon for type 2, the exchange link
        // when a URL exists, and the share button.
        switch (view.getId()) {
            case R.id.code_icon:
                AppUtils.copyToClipboard(getContext(), primaryCode);
                break;
            case R.id.exchange_link:
                AppUtils.openUrl(getActivity(), exchangeUrl);
                break;
            case R.id.share_button:
                String path = saveScreenshot();
                shareFile(path);
                break;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needs the arguments written by newInstance. Every key read below is one that newInstance
        // puts.
        Bundle bundle = getArguments();

        String imageUrl = bundle.getString("image_url");
        String exchangeService = bundle.getString("exchange");
        exchangeUrl = bundle.getString("exchange_url");

        // 1x : 依類型數字決定條碼格式
        //      11 : EAN-8, 12 : EAN-13, 13 : CODE-39, 14 : CODE-128, 15 : UPC-E, 16 : UPC-A
        // 2 : 序號文字
        // 3, 4 : CODE-128
        String giftType = bundle.getString("gift_type");
        String giftName = bundle.getString("gift_name");

        // key_1 is the main code. It is copied, shown as text or label, and drawn as the barcode
        // for types 4 and 1x.
        primaryCode = bundle.getString("key_1");
        // key_2 and key_3 are drawn only for type 3 gifts.
        String qrcodeNo = bundle.getString("key_2");
        String barcodeNo = bundle.getString("key_3");

        String beginTime = bundle.getString("exchange_date_s");
        String endTime = bundle.getString("exchange_date_e");
        String description = bundle.getString("description");
        exchangeStatus = bundle.getString("exchange_status");

        int blackColor = getResources().getColor(android.R.color.black);
        int transparentColor = getResources().getColor(android.R.color.transparent);
        // The barcode fills the screen width less a margin. For example, a 1080 px wide screen
        // with a 96 px margin gives 984 px.
        int barcodeWidth = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.code_image_margin);
        int barcodeHeight = getResources().getDimensionPixelSize(R.dimen.code_image_height);

        // Glide shows img_adv until the image from imageUrl arrives.
        Glide.with(getContext())
                .load(imageUrl)
                .placeholder(R.drawable.img_adv)
                .into(giftImage);

        // The branches test only the first character, so '31' takes the type 3 path. A type
        // starting with any other character leaves these views as the layout set them.
        if (giftType.startsWith("3")) {
            this.hasBarcode = true;
            codeLabel.setVisibility(View.VISIBLE);
            barcodeImageOne.setVisibility(View.VISIBLE);
            barcodeImageTwo.setVisibility(View.VISIBLE);
            codeText.setVisibility(View.GONE);
            codeIcon.setVisibility(View.GONE);

            try {
                // Type 3 always uses CODE_128 for both images.
                BarcodeFormat format = BarcodeFormat.CODE_128;
                if (format != null) {
                    barcodeImageOne.setImageBitmap(AppUtils.createQrBitmap(qrcodeNo, format, transparentColor, blackColor, barcodeWidth, barcodeHeight));
                    barcodeImageTwo.setImageBitmap(AppUtils.createQrBitmap(barcodeNo, format, transparentColor, blackColor, barcodeWidth, barcodeHeight));
                }
                codeLabel.setText(qrcodeNo);
            } catch (Exception x) {
                x.printStackTrace();
            }
        } else if (giftType.startsWith("4")) {
            this.hasBarcode = true;
            codeLabel.setVisibility(View.VISIBLE);
            barcodeImageOne.setVisibility(View.VISIBLE);
            barcodeImageTwo.setVisibility(View.GONE);
            codeText.setVisibility(View.GONE);
            codeIcon.setVisibility(View.GONE);

            try {
                BarcodeFormat format = BarcodeFormat.CODE_128;
                if (format != null) {
                    barcodeImageOne.setImageBitmap(AppUtils.createQrBitmap(primaryCode, format, transparentColor, blackColor, barcodeWidth, barcodeHeight));
                }

                codeLabel.setText(primaryCode);
            } catch (Exception x) {
                x.printStackTrace();
            }
        } else if (giftType.startsWith("2")) {
            // Type 2 shows the code as copyable text and draws no barcode, so hasBarcode stays
            // false and brightness is not raised.
            codeLabel.setVisibility(View.GONE);
            barcodeImageOne.setVisibility(View.GONE);
            barcodeImageTwo.setVisibility(View.GONE);
            codeText.setVisibility(View.VISIBLE);
            codeIcon.setVisibility(View.VISIBLE);
            codeText.setText(primaryCode);
            codeIcon.setOnClickListener(this);
        } else if (giftType.startsWith("1")) {
            codeLabel.setVisibility(View.VISIBLE);
            barcodeImageOne.setVisibility(View.VISIBLE);
            barcodeImageTwo.setVisibility(View.GONE);
            codeText.setVisibility(View.GONE);
            codeIcon.setVisibility(View.GONE);

            codeLabel.setText(primaryCode);
            try {
                int index = Integer.parseInt(giftType);
                // For example, "12" parses to 12 and gives EAN_13. A non-numeric type such as "1a"
                // throws NumberFormatException, which is caught; the label is shown either way.
                BarcodeFormat format = barcodeFormat(index);
                if (format != null)
                    barcodeImageOne.setImageBitmap(AppUtils.createQrBitmap(primaryCode, format, transparentColor, blackColor, barcodeWidth, barcodeHeight));
            } catch (Exception x) {
                x.printStackTrace();
            }
        }

        // 使用過顯示hidden stamp
        updateShareVisibility();
        dateText.setText(giftName);


        try {
            // Start and end must match this pattern. They are shown as dates only, with the time
            // dropped, joined as 'start~end'. A ParseException leaves dateRange unchanged.
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss", Locale.getDefault());
            Date begin = format.parse(beginTime);
            Date end = format.parse(endTime);

            beginTime = new SimpleDateFormat("yyyy/MM/dd").format(begin);
            endTime = new SimpleDateFormat("yyyy/MM/dd").format(end);
            dateRange.setText(String.format(Locale.CHINESE, "%s~%s", beginTime, endTime));
        } catch (ParseException x) {
            x.printStackTrace();
        }

        // Types 3 and 4 show key_1 again under different captions. Types 1x and 2 hide the whole
        // barcode container.
        if (giftType.startsWith("3")) {
            codeLabelTitle.setText("i 禮贈序號：");
            codeValue.setText(primaryCode);
        } else if (giftType.startsWith("4")) {
            codeLabelTitle.setText("序號：");
            codeValue.setText(primaryCode);
        } else if (giftType.startsWith("2") || giftType.startsWith("1")) {
            this.container.setVisibility(View.GONE);
        }

        exchangeLink.setText(exchangeService);
        // Without a URL the service name still shows, but it is neither underlined nor clickable.
        if (!TextUtils.isEmpty(exchangeUrl)) {
            AppUtils.underlineText(exchangeLink);
            exchangeLink.setOnClickListener(this);
        }

        descriptionText.setText(description);
        // Called after setText so the links apply to the final description text.
        AppUtils.linkifyUrls(getContext(), descriptionText);

        // Replaces the listener set in onViewCreated, so share taps go through onClick.
        shareButton.setOnClickListener(this);
    }
}
