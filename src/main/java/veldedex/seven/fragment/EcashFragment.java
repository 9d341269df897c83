/*
 * Lists the user's stored e-cash cards from a content provider and lets the user open a card's
 * barcode page, delete cards or scan a new one. On the first onActivityCreated, a background task
 * sends the locally stored cards to the web service, writes returned balances back to the
 * database, and only then starts a CursorLoader, so the list shows refreshed balances. If there
 * are no cards, the task cancels itself and the loader starts at once. The edit menu slides the
 * list out, toggles the adapter's delete buttons and slides it back, and the busy flag blocks
 * overlapping toggles.
 */
package veldedex.seven.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import veldedex.seven.R;
import veldedex.seven.activity.BarcodeScannerActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.common.EcashRequest;
import veldedex.seven.common.WebController;
import veldedex.seven.common.model.EcashResponse;
import veldedex.seven.config.DatabaseContract;
import veldedex.seven.controller.DataController;
import veldedex.seven.utils.AnimationManager;
import veldedex.seven.utils.GlobalApplication;
import veldedex.seven.utils.Logger;
import veldedex.seven.utils.Utils;

public class EcashFragment extends Fragment {

    /**
     * Column order here must match the _INDEX constants below, which read cursor columns by
     * position.
     */
    private static final String[] PROJECTION = {
            "_id",
            "_type",
            "_card_number",
            "_balance"
    };

    /**
     * Loader ids and permission request codes are matched separately, so both can be 0.
     */
    private static final int LOADER_ID = 0;
    private static final int REQUEST_PERMISSION_CAMERA = 0;

    private static final int _ID_INDEX = 0;
    private static final int _TYPE_INDEX = 1;
    private static final int _CARD_NUMBER_INDEX = 2;
    private static final int _BALANCE_INDEX = 3;

    private WebController webController;
    private EcashAdapter eCashAdapter;
    private ListView listView;
    private FragmentCallback fragmentCallback;
    private AsyncTask<Void, Void, EcashResponse> ecashTask;
    private TextView noData;
    private View progressBar;
    private String eCashFormat;
    private String title;
    private Button scanButton;
    /**
     * Set once initLoader has run, so a later onActivityCreated on the same instance does not
     * start another fetch.
     */
    private boolean initialized;
    /**
     * True while the edit slide animation runs; cleared when the slide back ends or is cancelled.
     */
    private boolean busy;
    /**
     * Set false when a card is tapped, so the next load finish skips the list animation once and
     * then resets it to true.
     */
    private boolean animate = true;

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request with exactly one permission and one result is handled; other
        // request codes or arrays of other sizes are ignored.
        if (requestCode != REQUEST_PERMISSION_CAMERA) {
            return;
        }
        if (permissions.length == 1 && grantResults.length == 1 &&
                Manifest.permission.CAMERA.equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchScannerActivity();
            } else {
                // On denial, a snackbar offers an OK action that opens this app's system details
                // page, where the camera permission can be granted.
                Resources resources = getResources();
                Snackbar snackbar = Snackbar
                        .make(getView(), R.string.request_camera, Snackbar.LENGTH_LONG)
                        .setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.parse("package:" + getContext().getPackageName());
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text))
                        .setTextColor(resources.getColor(R.color.o3));
                snackbar.setActionTextColor(resources.getColor(R.color.o2));
                snackbar.show();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FragmentCallback; otherwise this cast throws ClassCastException
        // when the fragment attaches.
        fragmentCallback = (FragmentCallback) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the edit menu never appears.
        setHasOptionsMenu(true);
        eCashFormat = getString(R.string.fragment_more_ecash_format);
        // The adapter starts with no cursor; the loader supplies one later through swapCursor.
        eCashAdapter = new EcashAdapter(getContext());
        title = getString(R.string.toolbar_title_ecash);
        webController = new WebController("01");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ecash, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scanButton = (Button) view.findViewById(R.id.button_e_cash_scan);
        listView = (ListView) view.findViewById(R.id.fragment_ecash_listView);
        listView.setAdapter(eCashAdapter);

        noData = (TextView) view.findViewById(R.id.fragment_my7_favorites_no_data);
        progressBar = view.findViewById(R.id.progressBar);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!initialized) {
            // An earlier task that is still pending or running is cancelled before a new one
            // starts.
            if (ecashTask != null) {
                AsyncTask.Status status = ecashTask.getStatus();
                if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                    ecashTask.cancel(true);
                }
            }
            ecashTask = new AsyncTask<Void, Void, EcashResponse>() {
                @Override
                protected EcashResponse doInBackground(Void... params) {
                    EcashRequest[] cards = DataController.queryEcash();
                    // With no local cards, the task cancels itself and returns null. A cancelled
                    // AsyncTask calls onCancelled instead of onPostExecute, so the null result is
                    // never read.
                    if (cards != null && cards.length > 0) {
                        return webController.queryEcash(DataController.queryEcash());
                    } else {
                        cancel(true);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(EcashResponse ecashResponse) {

                    // Balances are written back only on success. On failure the error is logged,
                    // and the loader still starts with the rows already stored.
                    if (ecashResponse.isSuccess()) {
                        DataController.updateEcash(ecashResponse.getEcashInfos());
                    } else {
                        Logger.e("WebService error: " + ecashResponse.getMessage());
                    }
                    // getContext() is null once the fragment is detached, and then the loader is
                    // not started.
                    if (getContext() != null) {
                        initLoader();
                    }
                }

                @Override
                protected void onCancelled() {
                    // Cancellation from onStop also ends here, so the loader still starts as long
                    // as the fragment has a context.
                    if (getContext() != null) {
                        initLoader();
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onStop() {
        // Stopping cancels the fetch task and any running web call. The fetch is only started
        // again if onActivityCreated runs while initialized is still false.
        if (ecashTask != null) {
            AsyncTask.Status status = ecashTask.getStatus();
            if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                ecashTask.cancel(true);
            }
        }
        if (webController.isRunning()) {
            webController.cancelOperation();
        }
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toggle needs at least one row and no animation in progress; both edit menu ids
        // behave the same.
        if ((item.getItemId() == R.id.menu_edit || item.getItemId() == R.id.menu_edit_text)
                && eCashAdapter.getCount() > 0 && !busy) {
            busy = true;
            // The list slides out by the size of one delete button.
            float moveX = GlobalApplication.getAppContext().getResources().getDimensionPixelSize(
                    R.dimen.fragment_my7_delete_button_size);

            AnimatorSet animatorSet = new AnimatorSet();

            Animator out = ObjectAnimator.ofFloat(listView, View.TRANSLATION_X, 0, moveX);
            out.setInterpolator(new AnticipateInterpolator());
            out.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The delete-button state flips at the midpoint, while the list is shifted by
                    // moveX. notifyDataSetChanged then rebinds the rows, so bindView shows or
                    // hides the buttons before the list slides back.
                    eCashAdapter.setShowDeleteButton(!eCashAdapter.isShowDeleteButton());
                    eCashAdapter.notifyDataSetChanged();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // Returns the list from moveX to 0, overshooting slightly before it settles.
            Animator in = ObjectAnimator.ofFloat(listView, View.TRANSLATION_X, moveX, 0);
            in.setInterpolator(new OvershootInterpolator());
            in.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Only the end or cancel of the slide back clears busy, so a second toggle
                    // waits for the whole sequence.
                    busy = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    busy = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            // The slide out finishes fully before the slide back begins, so the toggle happens out
            // of sight at the shifted position.
            animatorSet.playSequentially(out, in);
            animatorSet.start();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initLoader() {
        // LoaderManager reuses an existing loader with the same id, so a repeated call does not
        // build a new CursorLoader.
        getLoaderManager().initLoader(LOADER_ID,
                null,
                new LoaderManager.LoaderCallbacks<Cursor>() {
                    @Override
                    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                        // Queries all rows of the e-cash table with the four projected columns,
                        // with no selection or sort order.
                        return new CursorLoader(getContext(),
                                DatabaseContract.EcashTable.buildUri(),
                                PROJECTION,
                                null,
                                null,
                                null);
                    }

                    @Override
                    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                        // The progress bar is hidden on the first result, whether or not any rows
                        // came back.
                        progressBar.setVisibility(View.GONE);
                        eCashAdapter.swapCursor(data);
                        if (data.getCount() > 0) {
                            if (noData.isShown()) {
                                AnimationManager.animateGone(noData);
                            }
                            if (animate) {
                                AnimationManager.animateAdapterChange(listView);
                            } else {
                                animate = true;
                            }
                        } else {
                            showNoData();
                            // An empty result turns delete mode off, so rows added later do not
                            // appear with delete buttons showing.
                            eCashAdapter.setShowDeleteButton(false);
                        }
                        // The scan listener is only attached inside the load callback, so the scan
                        // button does nothing before the first load finishes; each later load
                        // attaches it again.
                        scanButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Scans start directly when the camera permission is already
                                // granted; otherwise the result arrives in
                                // onRequestPermissionsResult.
                                if (ContextCompat.checkSelfPermission(getContext(),
                                        Manifest.permission.CAMERA)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    launchScannerActivity();
                                } else {
                                    requestPermissions(
                                            new String[] {Manifest.permission.CAMERA},
                                            REQUEST_PERMISSION_CAMERA);
                                }
                            }
                        });
                    }

                    @Override
                    public void onLoaderReset(Loader<Cursor> loader) {
                        // Drops the adapter's cursor when the loader resets, so the adapter keeps
                        // no cursor the loader has released.
                        eCashAdapter.swapCursor(null);
                    }
                });

        initialized = true;
    }

    private void showNoData() {
        if (!noData.isShown()) {
            noData.setVisibility(View.VISIBLE);
            AnimationManager.animatePop(noData);
        }
    }

    private void launchScannerActivity() {
        // Without network access, MessageLightboxActivity shows its dialog with code 101 instead
        // of the scanner.
        if (Utils.hasNetworkAccess()) {
            // forSupportFragment sends the scan result to this fragment. The scan uses
            // BarcodeScannerActivity and is limited to one-dimensional barcode formats.
            IntentIntegrator integrator = IntentIntegrator.forSupportFragment(EcashFragment.this);
            integrator.setCaptureActivity(BarcodeScannerActivity.class);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
            integrator.initiateScan();
        } else {
            MessageLightboxActivity.showDialog(getActivity(), 101);
        }
    }

    private class EcashAdapter extends CursorAdapter {
        /**
         * Holds only the holder of the row bound last; each row's own holder lives in its view
         * tag.
         */
        private ViewHolder viewHolder;
        private boolean showDeleteButton;

        public EcashAdapter(Context context) {
            super(context, null, 0);
        }

        public boolean isShowDeleteButton() {
            return showDeleteButton;
        }

        public void setShowDeleteButton(boolean showDeleteButton) {
            this.showDeleteButton = showDeleteButton;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_ecash, parent, false);
            // The holder is created once per row view and kept in its tag, so recycled rows reuse
            // the views already found.
            view.setTag(new ViewHolder(view));
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            viewHolder = (ViewHolder) view.getTag();
            // Delete visibility follows the adapter flag on every bind, so recycled rows pick up
            // the current mode.
            if (showDeleteButton) {
                if (!viewHolder.delete.isShown()) {
                    viewHolder.delete.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.delete.setVisibility(View.GONE);
            }
            // id is rewritten on every bind, so the listeners set once in the ViewHolder
            // constructor always act on the card this row currently shows.
            viewHolder.id = cursor.getLong(_ID_INDEX);
            // A null type or balance shows "..." instead, so rows without fetched data still
            // render; the balance goes through eCashFormat.
            viewHolder.type.setText(cursor.getString(_TYPE_INDEX) != null ? cursor.getString(_TYPE_INDEX) : "...");
            viewHolder.cardNumber.setText(cursor.getString(_CARD_NUMBER_INDEX));
            viewHolder.balance.setText(
                    String.format(eCashFormat, cursor.getString(_BALANCE_INDEX) != null ? cursor.getString(_BALANCE_INDEX) : "..."));
        }

        private class ViewHolder {
            private long id;
            private TextView type;
            private TextView cardNumber;
            private TextView balance;
            private View delete;

            public ViewHolder(View view) {
                type = (TextView) view.findViewById(R.id.ecash_type);
                cardNumber = (TextView) view.findViewById(R.id.ecash_card_number);
                balance = (TextView) view.findViewById(R.id.ecash_balance);
                delete = view.findViewById(R.id.fragment_more_ecash_delete);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Skips the list animation on the next load finish.
                        animate = false;
                        Bundle bundle = new Bundle();
                        bundle.putLong("ARGS_ID", id);
                        // The barcode page gets the row id under ARGS_ID and the e-cash toolbar
                        // title.
                        fragmentCallback.ecashFragmentBarcodePage(bundle, title);
                    }
                });
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletes the card's row through DataController; this listener does not
                        // refresh the list itself.
                        DataController.deleteEcashById(id);
                    }
                });
            }
        }
    }

    /**
     * Implemented by the host activity, which opens the barcode page for the card id in the
     * bundle.
     */
    public interface FragmentCallback {
        void ecashFragmentBarcodePage(Bundle bundle, String title);
    }
}
