/*
 * Shows one stored card's type, number and balance, plus two CODE_128 barcodes built from its
 * number and code. onViewCreated binds the views and creates the balance query. onActivityCreated
 * then starts a cursor loader for the row whose _id is the "ARGS_ID" argument. onLoadFinished
 * fills the text, shows the stored balance, and asks the server for a fresh one that is written
 * back through StoreRepository and redisplayed. It also schedules the barcode drawing 600 ms
 * later. onPause releases the query and drops any pending drawing, so a late redraw cannot touch a
 * paused fragment.
 */
package app.card.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.response.TransactionListResponse;

import app.database.SevenContract;

import veldedex.seven.R;
import veldedex.seven.utils.AppUtils;
import com.google.zxing.BarcodeFormat;

import app.core2.AnalyticsLogger;
import app.core2.CardBalanceQuery;
import veldedex.seven.utils.AnimationManager;

import java.util.ArrayList;
import java.util.List;

import model.BalanceUpdate;

import app.store.StoreRepository;

public class CardDetailFragment extends Fragment {

    private CardBalanceQuery balanceApi;

    /**
     * Container that AnimationManager pops into view once both barcodes are drawn, unless it is
     * already shown.
     */
    private View layout;
    private TextView cardTypeView;
    private TextView cardNumberView;
    private TextView balanceView;
    private TextView balanceHint;
    /**
     * Shows the barcode of the card number (column 1); scanCode below shows the barcode of the
     * code (column 2).
     */
    private ImageView coupon;
    private ImageView scanCode;

    /**
     * Receives the same card number text as cardNumberView.
     */
    private TextView secondaryCardNumberView;

    private Handler handler;

    /**
     * Projection for the loader. onLoadFinished reads columns by index (0 type, 1 card number, 2
     * code, 3 balance), so reordering this array changes what each view shows.
     */
    private static final String[] COLUMNS = {
            "_type",
            "_card_number",
            "_code",
            "_balance"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used for the delayed barcode drawing; all its callbacks are removed in onPause.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_card_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layout = view.findViewById(R.id.layout);
        cardTypeView = (TextView) view.findViewById(R.id.card_type);
        cardNumberView = (TextView) view.findViewById(R.id.card_number);
        balanceView = (TextView) view.findViewById(R.id.card_balance);
        balanceHint = (TextView) view.findViewById(R.id.card_balance_hint);
        // Created once and kept across view recreation; released in onPause.
        if (balanceApi == null) {
            balanceApi = new CardBalanceQuery(getContext());
        }

        secondaryCardNumberView = (TextView) view.findViewById(R.id.card_number_for_scan);
        coupon = (ImageView) view.findViewById(R.id.coupon);
        scanCode = (ImageView) view.findViewById(R.id.scan_code);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 reuses a loader that already exists for this fragment, so after recreation
        // the last cursor is delivered again instead of a new query.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
                return new CursorLoader(
                        getContext(),
                        SevenContract.EcashTable.getContentUri(),
                        COLUMNS,
                        "_id =?",
                        new String[]{String.valueOf(getArguments().getLong("ARGS_ID", -1L))},
                        null
                );
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // Only the first row is used; an empty cursor leaves every view untouched and
                // starts no balance request.
                if (cursor.moveToFirst()) {
                    final String cardType = cursor.getString(0);
                    cardTypeView.setText(cardType);
                    final String cardNumber = cursor.getString(1);
                    cardNumberView.setText(cardNumber);
                    secondaryCardNumberView.setText(cardNumber);
                    final String balanceText = cursor.getString(3);
                    // Stored balance shown first; an empty value or "-1" falls back to the
                    // no_balance text in updateBalance.
                    updateBalance(balanceText);

                    // Refresh the stored balance from the server.
                    if (!TextUtils.isEmpty(cardNumber) && balanceApi != null) {
                        balanceApi.queryCard(
                                cardNumber,
                                new CardBalanceQuery.QueryCallback() {
                                    @Override
                                    public void onSuccess(TransactionListResponse.TransactionItem item) {
                                        // The reply can arrive after teardown; updateBalance needs
                                        // getContext() for colours, so late replies are dropped.
                                        if (item != null && isAdded() && getContext() != null) {
                                            try {
                                                // A reply of "120" is stored and shown as 120. A
                                                // null or non-numeric amount throws
                                                // NumberFormatException into the catch, so the
                                                // stored and shown balance stay as loaded.
                                                int balance = Integer.parseInt(item.getLastAmount());
                                                List<BalanceUpdate> updates = new ArrayList<>();
                                                BalanceUpdate update = new BalanceUpdate(cardNumber, balance);
                                                updates.add(update);
                                                // StoreRepository takes an array, so the single
                                                // update is wrapped in a one-element list and
                                                // converted.
                                                StoreRepository.updateBalances(updates.toArray(new BalanceUpdate[0]));

                                                updateBalance(String.valueOf(balance));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // Failures are ignored; the balance read from the database
                                    // stays on screen.
                                    @Override
                                    public void onError(String error) {
                                    }
                                }
                        );

                    }

                    final String num = cursor.getString(1);
                    final String code = cursor.getString(2);
                    // Rejects null, empty and whitespace-only values and the literal text "null"
                    // in any case. For example, " NULL " trims to "NULL", which equalsIgnoreCase
                    // rejects.
                    final boolean validNum = !TextUtils.isEmpty(num) && !num.trim().isEmpty()
                            && !"null".equalsIgnoreCase(num.trim());
                    final boolean validCode = !TextUtils.isEmpty(code) && !code.trim().isEmpty()
                            && !"null".equalsIgnoreCase(code.trim());

                    // Both values are needed; if either is invalid, no barcode is drawn and the
                    // layout is not animated.
                    if (validNum && validCode) {
                        // The runnable goes through the fragment's handler so onPause can cancel
                        // it. If it still runs after detach, the isAdded check skips the drawing.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded() && getContext() != null) {
                                    final int BLACK = ContextCompat.getColor(getActivity(), android.R.color.black);
                                    final int TRANSPARENT = ContextCompat.getColor(getActivity(), android.R.color.transparent);
                                    // Barcode width is the screen width minus the margin; for
                                    // example, 1080 px with a 48 px margin gives 1032 px.
                                    final int width = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.card_qr_code_margin);
                                    final int height = getResources().getDimensionPixelSize(R.dimen.card_qr_code_height);
                                    try {
                                        // Both barcodes share size and colours. If encoding the
                                        // second one throws, the first bitmap is already set and
                                        // the pop animation is skipped.
                                        coupon.setImageBitmap(AppUtils.createQrBitmap(
                                                num, BarcodeFormat.CODE_128, TRANSPARENT, BLACK, width, height));

                                        scanCode.setImageBitmap(AppUtils.createQrBitmap(
                                                code, BarcodeFormat.CODE_128, TRANSPARENT, BLACK, width, height));
                                        // The isShown check keeps a redelivered cursor from
                                        // replaying the pop animation.
                                        if (!layout.isShown()) {
                                            AnimationManager.animatePop(layout);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, 600);

                    }

                    // Logged each time a row is delivered, including redelivery after recreation,
                    // with the card number as item name.
                    AnalyticsLogger.getInstance().logEvent(
                            "click_coupon",
                            new String[]{
                                    "c_section_name",
                                    "c_item_name",
                            },
                            new Object[]{
                                    "\u6211\u7684\u670d\u52d9_\u884c\u52d5\u9322\u5305",
                                    cursor.getString(1),
                            }
                    );
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        });
    }

    /**
     * A non-empty value other than "-1" is shown in the regular colour with the hint visible;
     * anything else shows no_balance in grey with the hint gone. Needs a non-null getContext() for
     * the colours, which is why the server callback checks it first. Does nothing while
     * balanceView is unbound.
     */
    private void updateBalance(String text) {
        if (balanceView != null) {
            if (!TextUtils.isEmpty(text) && !text.equals("-1")) {
                balanceView.setText(text);
                balanceView.setTextColor(ContextCompat.getColor(getContext(), R.color.balance_regular));
                if (balanceHint != null) {
                    balanceHint.setVisibility(View.VISIBLE);
                }
            } else {
                balanceView.setText(R.string.no_balance);
                balanceView.setTextColor(ContextCompat.getColor(getContext(), R.color.color_999999));
                if (balanceHint != null) {
                    balanceHint.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onPause() {
        if (balanceApi != null) {
            balanceApi.release();
        }

        // Drops every pending barcode runnable, so none runs while the fragment is paused.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

}
