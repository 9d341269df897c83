/*
 * Shows one goodies record: getInstance copies the Record's strings into the argument bundle,
 * onViewCreated binds the views, and onActivityCreated reads the bundle and fills them. The first
 * character of the gift type picks one of three layouts. Type 1 draws key1 as a barcode with key1
 * below it. Type 2 shows key1 only as text. Type 3 draws key2 and key3 as CODE_128 barcodes, shows
 * key1 as the gift number, and adds a completion image when the exchange status is "02". The
 * fragment must be built through getInstance, and the views must be bound before onActivityCreated
 * reads them.
 */
package veldedex.seven.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import veldedex.seven.R;
import veldedex.seven.common.model.game.Record;
import veldedex.seven.utils.Utils;
import veldedex.seven.utils.zxing.BarcodeFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class My7GoodiesDetailFragment extends Fragment {

	private static final String KEY_GIFT_TYPE = "gift_type";
	private static final String KEY_GIFT_NAME = "gift_name";
	private static final String KEY_KEY_1 = "key_1";
	private static final String KEY_KEY_2 = "key_2";
	private static final String KEY_KEY_3 = "key_3";
	private static final String KEY_EXCHANGE_DATE_S = "exchange_date_s";
	private static final String KEY_EXCHANGE_DATE_E = "exchange_date_e";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_EXCHANGE_STATUS = "exchange_status";

	/**
	 * Keeps 1 when the gift type starts with a character other than 1, 2 or 3.
	 */
	private int barcodeStatus = 1;

	private RelativeLayout mRelIGiftNumber;
	private TextView mTextIGiftNumber, mTextOnlyNumber, mTextBarcode1;
	private ImageView mBarcode1, mBarcode2, mImgExchangeComplete;
	private TextView mTextName, mTextDate, mTextDesc;

	/**
	 * Stores only strings in the arguments, so the system can rebuild the fragment from its bundle
	 * alone.
	 */
	public static My7GoodiesDetailFragment getInstance(Record record) {
		My7GoodiesDetailFragment fragment = new My7GoodiesDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putString(KEY_GIFT_TYPE, record.getGiftType());
		bundle.putString(KEY_GIFT_NAME, record.getGiftName());
		bundle.putString(KEY_KEY_1, record.getKey1());
		bundle.putString(KEY_KEY_2, record.getKey2());
		bundle.putString(KEY_KEY_3, record.getKey3());
		bundle.putString(KEY_EXCHANGE_DATE_S, record.getExchangeDateS());
		bundle.putString(KEY_EXCHANGE_DATE_E, record.getExchangeDateE());
		bundle.putString(KEY_DESCRIPTION, record.getDescription());
		bundle.putString(KEY_EXCHANGE_STATUS, record.getExchangeStatus());
		fragment.setArguments(bundle);
		return fragment;
	}

	// Called to have the fragment instantiate its user interface view.
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_my7_goodied_detail, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		mRelIGiftNumber = (RelativeLayout) view.findViewById(R.id.RelIGiftNumber);
		mBarcode1 = (ImageView) view.findViewById(R.id.barcode1);
		mBarcode2 = (ImageView) view.findViewById(R.id.barcode2);
		mTextOnlyNumber = (TextView) view.findViewById(R.id.TextShowOnlyNumber);
		mTextBarcode1 = (TextView) view.findViewById(R.id.TextBarcode1);
		mImgExchangeComplete = (ImageView) view.findViewById(R.id.ImgExchangeComplete);

		mTextName = (TextView) view.findViewById(R.id.TextName);
		mTextIGiftNumber = (TextView) view.findViewById(R.id.TextIGiftNumber);
		mTextDate = (TextView) view.findViewById(R.id.TextDate);
		mTextDesc = (TextView) view.findViewById(R.id.TextDesc);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bundle = getArguments();
		String giftType = bundle.getString(KEY_GIFT_TYPE);
		String giftName = bundle.getString(KEY_GIFT_NAME);
		String key1 = bundle.getString(KEY_KEY_1);
		String key2 = bundle.getString(KEY_KEY_2);
		String key3 = bundle.getString(KEY_KEY_3);
		String exchangeDateS = bundle.getString(KEY_EXCHANGE_DATE_S);
		String exchangeDateE = bundle.getString(KEY_EXCHANGE_DATE_E);
		String description = bundle.getString(KEY_DESCRIPTION);
		String exchangeStatus = bundle.getString(KEY_EXCHANGE_STATUS);

		// Only the first character picks the layout; for example "12" gives status 1, and the full
		// value 12 later selects EAN_13.
		if (giftType.startsWith("1"))
			barcodeStatus = 1;
		else if (giftType.startsWith("2"))
			barcodeStatus = 2;
		else if (giftType.startsWith("3"))
			barcodeStatus = 3;

		Resources r = getResources();
		int color = r.getColor(android.R.color.black);
		int bgColor = r.getColor(android.R.color.transparent);
		DisplayMetrics displayMetrics = r.getDisplayMetrics();
		// Barcode width is the screen width less the medium spacing; for example, a 1080 px screen
		// with 32 px spacing gives a 1048 px barcode.
		int barcodeWidth = displayMetrics.widthPixels - r.getDimensionPixelSize(R.dimen.global_spacing_medium);
		int barcodeHeight = r.getDimensionPixelSize(R.dimen.barcode_height);

		SimpleDateFormat sdf;
		Date date;
		String sdate, edate, validTxt = "";
		try {
			// Each date is parsed as date plus time and reformatted as date only. If the start
			// fails, the end is never parsed, and validTxt stays empty, so the date line shows no
			// text.
			sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss", Locale.getDefault());
			date = sdf.parse(exchangeDateS);
			sdf = new SimpleDateFormat("yyyy/MM/dd");
			sdate = sdf.format(date);

			sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss", Locale.getDefault());
			date = sdf.parse(exchangeDateE);
			sdf = new SimpleDateFormat("yyyy/MM/dd");
			edate = sdf.format(date);

			// Joins the two dates as "start~end".
			validTxt = String.format("%1$s~%2$s", sdate, edate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		mTextName.setText(giftName);
		mTextDate.setText(validTxt);
		mTextDesc.setText(description);

		// Status 1 hides the second barcode, the plain-number text, the completion image and the
		// gift-number row.
		if (barcodeStatus == 1) {
			mBarcode1.setVisibility(View.VISIBLE);
			mBarcode2.setVisibility(View.GONE);
			mTextBarcode1.setVisibility(View.VISIBLE);
			mTextOnlyNumber.setVisibility(View.GONE);
			mImgExchangeComplete.setVisibility(View.GONE);

			mRelIGiftNumber.setVisibility(View.GONE);
			mTextBarcode1.setText(key1);
			try {
				// The whole gift type is used as a format code, 11 to 16. Other codes give null
				// and no image. key1 is shown even when the type is not numeric or the code does
				// not fit the format.
				BarcodeFormat barcodeFormat = getBarcodeFormat(Integer.parseInt(giftType));
				if(barcodeFormat != null) {
					mBarcode1.setImageBitmap(Utils.generateBarcodeBitmap(key1, barcodeFormat, bgColor, color, barcodeWidth, barcodeHeight));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (barcodeStatus == 2) {
			mBarcode1.setVisibility(View.GONE);
			mBarcode2.setVisibility(View.GONE);
			mTextOnlyNumber.setVisibility(View.VISIBLE);
			mTextBarcode1.setVisibility(View.GONE);
			mImgExchangeComplete.setVisibility(View.GONE);
			mRelIGiftNumber.setVisibility(View.GONE);
			mTextOnlyNumber.setText(key1);
		} else if (barcodeStatus == 3) {
			mBarcode1.setVisibility(View.VISIBLE);
			mBarcode2.setVisibility(View.VISIBLE);
			mTextOnlyNumber.setVisibility(View.GONE);
			mTextBarcode1.setVisibility(View.VISIBLE);

			mRelIGiftNumber.setVisibility(View.VISIBLE);
			// Only the exact string "02" shows the image; null or any other value hides it.
			if (exchangeStatus != null && exchangeStatus.equals("02")) {
				mImgExchangeComplete.setVisibility(View.VISIBLE);
			} else {
				mImgExchangeComplete.setVisibility(View.GONE);
			}
			try {
				// Always uses code 14 (CODE_128), whatever the gift type's full value.
				BarcodeFormat barcodeFormat = getBarcodeFormat(14);
				mBarcode1.setImageBitmap(Utils.generateBarcodeBitmap(key2, barcodeFormat, bgColor, color, barcodeWidth, barcodeHeight));
				// Set after the first barcode is drawn, so an exception there leaves key2's text
				// and the second barcode unset. key1 is still written because its line sits
				// outside the try.
				mTextBarcode1.setText(key2);
				mBarcode2.setImageBitmap(Utils.generateBarcodeBitmap(key3, barcodeFormat, bgColor, color, barcodeWidth, barcodeHeight));
			} catch (Exception e) {
				e.printStackTrace();
			}
			mTextIGiftNumber.setText(key1);
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Maps gift format codes 11 to 16 to barcode formats. Any other code returns null, which the
	 * status 1 path checks before drawing.
	 */
	private BarcodeFormat getBarcodeFormat(int giftFormat) {
		BarcodeFormat barcodeFormat = null;
		switch (giftFormat) {
			case 11:
				barcodeFormat = BarcodeFormat.EAN_8;
				break;
			case 12:
				barcodeFormat = BarcodeFormat.EAN_13;
				break;
			case 13:
				barcodeFormat = BarcodeFormat.CODE_39;
				break;
			case 14:
				barcodeFormat = BarcodeFormat.CODE_128;
				break;
			case 15:
				barcodeFormat = BarcodeFormat.UPC_E;
				break;
			case 16:
				barcodeFormat = BarcodeFormat.UPC_A;
				break;
		}

		return barcodeFormat;
	}
}
