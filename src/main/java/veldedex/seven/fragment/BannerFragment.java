/*
 * Shows one promotion row, chosen by the long ARGS_ID argument, from DatabaseContract.PromoteTable
 * through a CursorLoader, and binds the image, texts and three buttons each time a cursor arrives.
 * A thumbs-up tap sends a like to the web service in an AsyncTask, then writes the returned count,
 * capped at 999999, through DataController. The more-info button opens the link in WebActivity,
 * guarded by the busy flag that onResume clears. Sharing first needs WRITE_EXTERNAL_STORAGE; once
 * it is held, or granted in onRequestPermissionsResult, a ListLightboxActivity dialog receives the
 * id. onStop cancels both kinds of pending network work.
 */
package veldedex.seven.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import androidx.annotation.Nullable;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import veldedex.seven.R;
import veldedex.seven.activity.WebActivity;
import veldedex.seven.activity.lightbox.ListLightboxActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.common.WebController;
import veldedex.seven.common.model.LikesResponse;
import veldedex.seven.config.DatabaseContract;
import veldedex.seven.controller.DataController;
import veldedex.seven.utils.AnimationManager;
import app.core2.AppLog;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.VolleySingleton;

/*
Contract: Must supply long ARGS_ID in arguments
 */
public class BannerFragment extends Fragment {

    /*
    Required arguments
     */
    public static final String ARGS_ID = "ARGS_ID";

    /**
     * The column order here fixes the cursor indexes below, so adding or moving a column means
     * renumbering the _INDEX constants.
     */
    private static final String[] PROJECTION = {
            "_id",
            "_title",
            "_image_url",
            "_link_url",
            "_period",
            "_content",
            "_likes"
    };
    /**
     * Positions in PROJECTION; for example, _LIKES_INDEX 6 is the seventh column, _likes.
     */
    private static final int _ID_INDEX = 0;
    private static final int _TITLE_INDEX = 1;
    private static final int _IMAGE_URL_INDEX = 2;
    private static final int _LINK_URL_INDEX = 3;
    private static final int _PERIOD_INDEX = 4;
    private static final int _CONTENT_INDEX = 5;
    private static final int _LIKES_INDEX = 6;

    /**
     * Has a single placeholder, filled from the ARGS_ID argument in onCreateLoader; only the first
     * matching row is used.
     */
    private static final String SELECTION = "_id =?";

    /**
     * Loader id within this fragment's own LoaderManager; calling initLoader again with the same
     * id reuses the existing loader instead of starting a new query.
     */
    protected static final int LOADER_ID = 0;

    /**
     * Kept so that a repeated tap or onStop can cancel the request in flight.
     */
    protected AsyncTask<Void, Void, LikesResponse> updateLikesTask;
    protected WebController webController;

    protected NetworkImageView networkImageView;
    protected TextView title;
    protected TextView likes;
    protected ImageView thumbsUp;
    protected TextView content;
    protected TextView share;
    protected Button moreInfo;

    /**
     * Set by the first more-info tap and cleared in onResume, so repeated taps open WebActivity
     * only once per return to this screen.
     */
    protected boolean busy;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One controller per fragment instance; onStop cancels its operation if one is running.
        webController = new WebController("01");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_banner, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        networkImageView = (NetworkImageView) view.findViewById(R.id.network_image);
        title = (TextView) view.findViewById(R.id.item_promote_title);
        likes = (TextView) view.findViewById(R.id.item_promote_likes);
        thumbsUp = (ImageView) view.findViewById(R.id.item_promote_thumbsup);
        content = (TextView) view.findViewById(R.id.fragment_coupon_content);
        share = (TextView) view.findViewById(R.id.fragment_banner_share);
        // The views are looked up before onActivityCreated starts the loader, so onLoadFinished
        // can bind them.
        moreInfo = (Button) view.findViewById(R.id.fragment_banner_more_info);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader starts here, after the view exists and the fragment has a context.
        actOnActivityCreated();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to this fragment, for instance from WebActivity, enables the more-info
        // button again.
        busy = false;
    }

    @Override
    public void onStop() {
        // Cancels the task only while it is pending or running; a cancelled AsyncTask gets
        // onCancelled instead of onPostExecute, so no likes count is written after stop.
        if (updateLikesTask != null) {
            AsyncTask.Status status = updateLikesTask.getStatus();
            if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                updateLikesTask.cancel(true);
            }
        }

        if (webController.isRunning()) {
            webController.cancelOperation();
        }
        super.onStop();
    }

    public void actOnActivityCreated() {

        // The callbacks capture this fragment's fields, and all binding happens in onLoadFinished.
        LoaderManager.getInstance(this).initLoader(LOADER_ID, null, new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // getArguments() must be non-null; if ARGS_ID is missing, Bundle.getLong returns 0
                // and the query looks for _id 0.
                return new CursorLoader(
                        getContext(),
                        DatabaseContract.PromoteTable.buildUri(),
                        PROJECTION,
                        SELECTION,
                        new String[]{String.valueOf(getArguments().getLong(ARGS_ID))},
                        null
                );
            }

            @Override
            public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
                // An empty cursor, such as an id with no row, leaves every view unbound and
                // attaches no listener.
                if (data.moveToFirst()) {
                    networkImageView.setDefaultImageResId(R.drawable.non_event);
                    // The non_event drawable shows while the image at _image_url loads.
                    networkImageView.setImageUrl(data.getString(_IMAGE_URL_INDEX), VolleySingleton.getInstance().getImageLoader());
                    // The title view shows the _period column; _title is only passed to
                    // WebActivity as the page title.
                    title.setText(data.getString(_PERIOD_INDEX));
                    content.setText(data.getString(_CONTENT_INDEX));
                    likes.setText(data.getString(_LIKES_INDEX));

                    thumbsUp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the likes count from the cursor at tap time and ignores the
                            // tap at 999999 or above, so 999999 does nothing while 999998 sends a
                            // request.
                            if (data.getInt(_LIKES_INDEX) < 999999) {
                                if (AppUtils.isNetworkConnected()) {
                                    // A new tap cancels the previous request, so this fragment has
                                    // at most one like request in flight.
                                    if (updateLikesTask != null) {
                                        AsyncTask.Status status = updateLikesTask.getStatus();
                                        if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                                            updateLikesTask.cancel(true);
                                        }
                                    }
                                    // The id is copied out, so the background thread works with a
                                    // plain long instead of the cursor.
                                    final long promoteId = data.getLong(_ID_INDEX);
                                    updateLikesTask = new AsyncTask<Void, Void, LikesResponse>() {

                                        @Override
                                        protected LikesResponse doInBackground(Void... params) {
                                            // Runs off the main thread; the response is handed to
                                            // onPostExecute on the main thread.
                                            return webController.updatePromoteLikes(String.valueOf(promoteId));
                                        }

                                        @Override
                                        protected void onPostExecute(LikesResponse likesResponse) {
                                            if (likesResponse.isSuccess()) {
                                                // Server counts are capped before saving, so 1000003
                                                // is stored as 999999 while 1200 stays 1200; this
                                                // method does not set the likes text itself.
                                                DataController.updateLikes(
                                                        promoteId,
                                                        likesResponse.getLikes() <= 999999 ? likesResponse.getLikes() : 999999
                                                );
                                            } else {
                                                AppLog.logError("BannerFragment", "WebService error: " + likesResponse.getMessage());
                                            }
                                        }
                                    }.execute();
                                } else {
                                    // When offline, a message lightbox with flag 101 is shown and
                                    // no request is made.
                                    MessageLightboxActivity.startWithFlag(getActivity(), 101);
                                }
                            }
                        }
                    });

                    final String linkUrl = data.getString(_LINK_URL_INDEX);
                    // A link that is blank after trim, such as "  ", hides the button instead.
                    if (linkUrl != null && !linkUrl.trim().isEmpty()) {
                        // The visibility checks keep the animation from replaying when a cursor
                        // arrives again with the same state.
                        if (!moreInfo.isShown()) {
                            AnimationManager.animateVisible(moreInfo);
                        }
                        moreInfo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!busy) {
                                    busy = true;
                                    // The link goes through AppUtils.resloveUrl, and WebActivity
                                    // opens it with the _title column as its title.
                                    WebActivity.openUrlWithTitle(getActivity(), data.getString(_TITLE_INDEX), AppUtils.resloveUrl(linkUrl), false);
                                }
                            }
                        });
                    } else {
                        if (moreInfo.isShown()) {
                            AnimationManager.animateGone(moreInfo);
                        }
                    }

                    share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Without the storage permission the tap only requests it; the dialog
                            // then opens from onRequestPermissionsResult once it is granted.
                            if (ContextCompat.checkSelfPermission(
                                    getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED) {
                                if (AppUtils.isNetworkConnected()) {
                                    // This Intent shadows the cursor named data and only carries
                                    // the ARGS_ID value as EXTRA_UID for ListLightboxActivity.
                                    Intent data = new Intent().putExtra(
                                            Intent.EXTRA_UID,
                                            getArguments().getLong(ARGS_ID)
                                    );
                                    ListLightboxActivity.showDialog(getActivity(), 203, data);

                                } else {
                                    MessageLightboxActivity.startWithFlag(
                                            getActivity(),
                                            101
                                    );
                                }
                            } else {
                                // Fragment.requestPermissions delivers the answer to this
                                // fragment's onRequestPermissionsResult, where it is matched by
                                // request code.
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
                            }
                        }
                    });
                }
            }

            // Nothing is released here, so the views keep their last content.
            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        });
    }

    /************************************************* EXTERNAL STORAGE **************************************************************************************************/

    protected static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only a one-permission answer for WRITE_EXTERNAL_STORAGE with this request code;
        // anything else goes to super.
        if (requestCode == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE && permissions.length == 1 && grantResults.length == 1
                && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
            // When granted, this runs the same network check and dialog as a share tap made while
            // the permission is already held.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (AppUtils.isNetworkConnected()) {
                    Intent data = new Intent().putExtra(
                            Intent.EXTRA_UID,
                            getArguments().getLong(ARGS_ID)
                    );
                    ListLightboxActivity.showDialog(getActivity(), 203, data);

                } else {
                    MessageLightboxActivity.startWithFlag(
                            getActivity(),
                            101
                    );
                }
            } else {
                // When denied, the share is dropped and the snackbar below stays up for
                // LENGTH_LONG.
                Resources resources = getResources();

                // Offer a shortcut to the app's settings page so the permission can be granted there
                Snackbar snackbar = Snackbar.make(getView(), R.string.request_file_access, Snackbar.LENGTH_LONG)
                        .setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // ACTION_APPLICATION_DETAILS_SETTINGS needs a package: URI naming
                                // the app whose page should open.
                                Uri uri = Uri.parse("package:" + getContext().getPackageName());
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(resources.getColor(R.color.o3));
                // The message text and the action text are tinted with the o3 and o2 colours
                // before show().
                snackbar.setActionTextColor(resources.getColor(R.color.o2));
                snackbar.show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /*********************************************** End of EXTERNAL STORAGE **************************************************************************************************/
}
