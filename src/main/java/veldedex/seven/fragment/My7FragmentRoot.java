/*
 * Shows the My7 landing screen, whose goodies, notes, favorites and settings buttons pass tab 0 to
 * 3 and the toolbar title to the host activity through FragmentCallback. The goodies entry depends
 * on login state: a logged-out user gets a disabled button and only its activate label responds. A
 * user with a GUID but no MID is first sent to a message lightbox, and only a RESULT_OK from it
 * opens tab 0. On the first resume, a note-count loader starts after 600 ms, and onPause cancels
 * that start if it has not run yet.
 */
package veldedex.seven.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import veldedex.seven.R;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.config.DatabaseContract;
import veldedex.seven.controller.DataController;
import veldedex.seven.controller.UserController;
import veldedex.seven.utils.AnimationManager;

public class My7FragmentRoot extends GAFragment implements View.OnClickListener {
	/**
	 * Request code for the lightbox; onActivityResult reacts only to this code with RESULT_OK and
	 * ignores every other result.
	 */
	private static final int REQUEST_LOGIN = 1012;

	private static final int LOADER_ID_GOODIES = 0;
	private static final int LOADER_ID_NOTE = 1;

	/**
	 * Created in onCreate with no looper argument, so it posts to the main thread where the loader
	 * must be started.
	 */
	private Handler handler;
	/**
	 * Set inside the delayed runnable, not when posting, so a pause within the 600 ms leaves it
	 * false and the next onResume posts again.
	 */
	private boolean initialized;
	private String title;
	private TextView goodiesCount;
	private TextView noteCount;
	private FragmentCallback fragmentCallback;

	public interface FragmentCallback {
		void my7FragmentRootLaunch(final int tabId, final String title);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_LOGIN:
					fragmentCallback.my7FragmentRootLaunch(0, title);
					break;
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement FragmentCallback, or this cast throws
		// ClassCastException.
		fragmentCallback = (FragmentCallback) context;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();
		title = getString(R.string.toolbar_title_my7);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_my7_root, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		View goodiesButton = view.findViewById(R.id.fragment_my7_goodies_button);

		// Logged out: the whole button is disabled so its own click never fires, and the nested
		// activate label takes the click instead.
		if (!UserController.hasLoggedIn()) {
			goodiesButton.setEnabled(false);
			view.findViewById(R.id.fragment_my7_root_subtitle).setVisibility(View.VISIBLE);
			TextView activate = (TextView) goodiesButton.findViewById(R.id.fragment_my7_goodies_activate);
			activate.setVisibility(View.VISIBLE);
			activate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same rule as onClick: a non-empty GUID with a null or empty MID goes through
					// the lightbox; anything else opens tab 0 directly.
					if (UserController.getGuid() != null && !UserController.getGuid().equals("") && (UserController.getMID() == null || UserController.getMID().equals(""))) {
						MessageLightboxActivity.startFromFragment(My7FragmentRoot.this, 104, REQUEST_LOGIN, new Intent());
					} else {
						fragmentCallback.my7FragmentRootLaunch(0, title);
					}
				}
			});
		} else {
			// Logged in: the button is routed through onClick like the other three.
			goodiesButton.setOnClickListener(this);
		}
		view.findViewById(R.id.fragment_my7_note_button).setOnClickListener(this);
		view.findViewById(R.id.fragment_my7_favorites_button).setOnClickListener(this);
		view.findViewById(R.id.fragment_my7_settings_button).setOnClickListener(this);
		noteCount = (TextView) view.findViewById(R.id.fragment_my7_note_count);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		DataController.deleteExpiredGoodies();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!initialized) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// initLoader reuses an existing loader with this id, so a later call
					// reattaches to it instead of starting a new query.
					LoaderManager.getInstance(My7FragmentRoot.this).initLoader(LOADER_ID_NOTE, null, new LoaderManager.LoaderCallbacks<Cursor>() {
						@Override
						public Loader<Cursor> onCreateLoader(int id, Bundle args) {
							// Only _id is projected because nothing but the row count is read.
							return new CursorLoader(getContext(), DatabaseContract.My7NoteTable.buildUri(), new String[]{"_id"}, null, null, null);
						}

						@Override
						public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
							// Runs on every reload of the note table; the fade-in animation runs
							// only while the view is not yet shown.
							noteCount.setText(String.valueOf(data.getCount()));
							if (!noteCount.isShown()) {
								AnimationManager.animateVisible(noteCount);
							}
						}

						@Override
						public void onLoaderReset(Loader<Cursor> loader) {

						}
					});
					initialized = true;
				}
			}, 600);
		}

		// Sent on every resume, independent of the initialized flag.
		sendAnalyticsScreenMsg(getString(R.string.ga_my7_screen_name), new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onPause() {
		// remove all pending events
		handler.removeCallbacksAndMessages(null);

		super.onPause();
	}

	@Override
	public void onClick(View view) {
		// The tab index passed to the host is fixed per button: goodies 0, note 1, favorites 2,
		// settings 3.
		switch (view.getId()) {
			case R.id.fragment_my7_goodies_button:
				if (UserController.getGuid() != null && !UserController.getGuid().equals("") && (UserController.getMID() == null || UserController.getMID().equals(""))) {
					MessageLightboxActivity.startFromFragment(My7FragmentRoot.this, 104, REQUEST_LOGIN, new Intent());
				} else {
					fragmentCallback.my7FragmentRootLaunch(0, title);
				}
				break;

			case R.id.fragment_my7_note_button:
				fragmentCallback.my7FragmentRootLaunch(1, title);
				break;

			case R.id.fragment_my7_favorites_button:
				fragmentCallback.my7FragmentRootLaunch(2, title);
				break;

			case R.id.fragment_my7_settings_button:
				fragmentCallback.my7FragmentRootLaunch(3, title);
				break;
		}
	}
}
