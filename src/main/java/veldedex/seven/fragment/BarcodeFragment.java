/*
 * Shows one ecash record looked up by row id. A loader queries the ecash table for type, card
 * number, code and balance, fills the text views, and after a 600 ms delay draws CODE_128 barcodes
 * for the card number and the code. onViewCreated must bind the views before onActivityCreated
 * starts the loader, because the load callback writes into them. The Handler created in onCreate
 * carries the delayed barcode task, and onPause clears it so a pending task does not run after the
 * fragment pauses.
 */
package veldedex.seven.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import veldedex.seven.R;
import veldedex.seven.config.DatabaseContract;
import veldedex.seven.utils.AnimationManager;
import veldedex.seven.utils.Utils;
import veldedex.seven.utils.zxing.BarcodeFormat;

/**
 * Fragment to show user's ecash, card no and code.
 */
public class BarcodeFragment extends Fragment {

    /**
     * Bundle key for the ecash row id, read with getLong; when the key is absent the query uses -1
     * as its selection value.
     */
    public final static String ARGS_ID = "ARGS_ID";

    /**
     * Loader id, unique only within this fragment's LoaderManager.
     */
    private static final int LOADER_ID = 0;
    /**
     * Columns read from the ecash table; their order fixes the index constants below.
     */
    private static final String[] PROJECTION = {
            "_type", "_card_number",
            "_code", "_balance"
    };
    /**
     * Positions in PROJECTION; if PROJECTION is reordered without updating these, the cursor reads
     * return the wrong columns.
     */
    private static final int _TYPE_INDEX = 0;
    private static final int _CARD_NUMBER_INDEX = 1;
    private static final int _CODE_INDEX = 2;
    private static final int _BALANCE_INDEX = 3;
    // Selection clause
    private static final String SELECTION_CLAUSE = "_id =?";

    /**
     * Main-thread handler used to delay barcode drawing; it is created in onCreate and drained in
     * onPause.
     */
    private Handler handler;

    /**
     * Wrapper layout that pops in once both barcodes are drawn.
     */
    private View container;
    private ImageView imgCardNumber;
    private ImageView imgCode;
    private TextView ecashType;
    private TextView ecashCardNumber;
    private TextView ecashBalance;
    private TextView txtNumber;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Init handler
        handler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_barcode, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Init views
        container = view.findViewById(R.id.fragment_barcode_container);
        ecashType = (TextView) view.findViewById(R.id.ecash_type);
        ecashCardNumber = (TextView) view.findViewById(R.id.ecash_card_number);
        ecashBalance = (TextView) view.findViewById(R.id.ecash_balance);
        txtNumber = (TextView) view.findViewById(R.id.txt_barcode_card_number);
        imgCardNumber = (ImageView) view.findViewById(R.id.img_barcode_card_number);
        imgCode = (ImageView) view.findViewById(R.id.img_barcode_code);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Create loader
        getLoaderManager().initLoader(LOADER_ID, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Queries the row whose _id equals the id argument as a string, e.g. id 42 becomes
                // selection arg "42", or "-1" when no id was given.
                return new CursorLoader(getContext(), DatabaseContract.EcashTable.buildUri(),
                        PROJECTION, SELECTION_CLAUSE, new String[]{String.valueOf(getArguments()
                        .getLong(ARGS_ID, -1))}, null);
            }

            // Only the first row is used; an empty cursor leaves the views unchanged and schedules
            // no barcode task.
            @Override
            public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
                // If content exists
                if (data.moveToFirst()) {
                    // Fill the views
                    ecashType.setText(data.getString(_TYPE_INDEX));
                    ecashCardNumber.setText(data.getString(_CARD_NUMBER_INDEX));
                    // A null balance shows "..." inside the formatted text instead of the word
                    // null.
                    ecashBalance.setText(String.format(getString(R.string.fragment_more_ecash_format),
                            data.getString(_BALANCE_INDEX) != null ? data.getString(_BALANCE_INDEX)
                                    : "..."));
                    // Fill barcode text
                    txtNumber.setText(data.getString(_CARD_NUMBER_INDEX));

                    // Delay barcode creation
                    handler.postDelayed(new Runnable() {
                        // Runs 600 ms after the load and reads the captured cursor at that time;
                        // onPause removes this task if it is still pending.
                        @Override
                        public void run() {
                            // Generate card number barcode and code barcode
                            int black = getResources().getColor(android.R.color.black);
                            int white = getResources().getColor(android.R.color.transparent);
                            // Determine the barcode width
                            int width = getResources().getDisplayMetrics().widthPixels
                                    - getResources().getDimensionPixelSize(R.dimen.global_spacing_medium);
                            // Both barcodes share this height and the width computed above, e.g. a
                            // 1080 px wide screen with a 32 px medium spacing gives 1080 - 32 =
                            // 1048 px.
                            int height = getResources().getDimensionPixelSize(R.dimen.barcode_height);
                            // Get barcode
                            try {
                                // Both barcodes use CODE_128 with the same colors and size; an
                                // exception from either call skips the rest of the block,
                                // including the pop animation, and shows a failure toast instead.
                                imgCardNumber.setImageBitmap(Utils.generateBarcodeBitmap(
                                        data.getString(_CARD_NUMBER_INDEX), BarcodeFormat.CODE_128,
                                        white, black, width, height
                                ));
                                imgCode.setImageBitmap(Utils.generateBarcodeBitmap(
                                        data.getString(_CODE_INDEX), BarcodeFormat.CODE_128,
                                        white, black, width, height
                                ));

                                // Animate the container in if it is not shown yet
                                if (!container.isShown()) {
                                    // Animate popping up
                                    AnimationManager.animatePop(container);
                                }
                            } catch (Exception e) {

                                e.printStackTrace();
                                Toast.makeText(getContext(), R.string.generate_barcode_fail,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 600);
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        });
    }

    /**
     * Removing every pending callback drops a barcode task that was posted less than 600 ms before
     * the pause.
     */
    @Override
    public void onPause() {
        // Clear pending tasks
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }
}
