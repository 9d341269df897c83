/*
 * Shows one category of promotion banners as a list, reading rows of the given type from the local
 * promote table through a cursor loader ordered by priority. Each row shows an image, period text
 * and a like count. Tapping the thumbs-up sends a like to the web service in the background and
 * writes the capped count back to the database. Tapping the image logs an analytics event and asks
 * the host activity to open the detail page. The tapped row's position is remembered, so the list
 * scrolls back to it when the loader delivers data again.
 */
package veldedex.seven.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.analytics.HitBuilders;

import veldedex.seven.R;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.common.WebController;
import veldedex.seven.common.model.LikesResponse;
import veldedex.seven.config.DatabaseContract;
import veldedex.seven.controller.DataController;
import veldedex.seven.utils.AnimationManager;
import app.core2.AppLog;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.VolleySingleton;

public class PromoteChildFragment extends GAFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Column order must match the index constants below, which bindView uses to read the cursor.
	 */
	private static final String[] PROJECTION =
	{
		"_id",
		"_image_url",
		"_period",
		"_likes"
	};

	private static final int _ID_INDEX = 0;
	private static final int _IMAGE_URL_INDEX = 1;
	private static final int _PERIOD_DATE_INDEX = 2;
	private static final int _LIKES_INDEX = 3;

	/**
	 * The placeholder is filled with the type argument, so only rows of this page's category are
	 * loaded.
	 */
	private static final String SELECTION_CLAUSE = "_type =?";
	private static final String ORDER_CLAUSE = "_priority ASC";
	private static final int LOADER_ID = 0;

	/**
	 * The host activity; onAttach casts the context, so an activity that does not implement
	 * FragmentCallback fails when the fragment is attached.
	 */
	private FragmentCallback fragmentCallback;
	private PromoteAdapter promoteAdapter;
	private AsyncTask<Void, Void, LikesResponse> updateLikesTask;
	private WebController webController;
	/**
	 * One of Event, Food, Product or News, taken from the arguments PromoteFragment sets; it
	 * selects the title, the query filter and the analytics category.
	 */
	private String type;
	private String title;
	private ListView listView;
	private ProgressBar progressBar;
	private View placeholder;
	/**
	 * List row to restore after returning from a detail page, or -1 when there is nothing to
	 * restore.
	 */
	private int position = -1;
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		fragmentCallback = (FragmentCallback)context;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		promoteAdapter = new PromoteAdapter(getContext());
		webController = new WebController("01");
		type = (String)getArguments().get(PromoteFragment.ARGS_TYPE);

		// Any other type value leaves title null.
		if (type != null)
		{
			switch (type)
			{
				case "Event":
				{
					title = getString(R.string.toolbar_title_event);
					break;
				}
				case "Food":
				{
					title = getString(R.string.toolbar_title_food);
					break;
				}
				case "Product":
				{
					title = getString(R.string.toolbar_title_product);
					break;
				}
				case "News":
				{
					title = getString(R.string.toolbar_title_news);
					break;
				}
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_promote_child, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		placeholder = view.findViewById(R.id.fragment_promote_detail_placholder);
		progressBar = (ProgressBar)view.findViewById(R.id.fragment_promote_detail_progressBar);
		listView = (ListView)view.findViewById(R.id.fragment_promote_detail_listView);
		listView.setAdapter(promoteAdapter);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The loader starts here, once the views exist, because onLoadFinished touches the list,
		// the progress bar and the placeholder.
		LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this);
	}

	@Override
	public void onStop()
	{
		if (updateLikesTask != null)
		{
			AsyncTask.Status taskStatus = updateLikesTask.getStatus();
			if (taskStatus == AsyncTask.Status.RUNNING || taskStatus == AsyncTask.Status.PENDING)
			{
				updateLikesTask.cancel(true);
			}
		}

		// Also cancels any request the web controller still has running.
		if (webController.isRunning())
		{
			webController.cancelOperation();
		}
		super.onStop();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		return new CursorLoader(getContext(), DatabaseContract.PromoteTable.buildUri(), PROJECTION, SELECTION_CLAUSE, new String[] { type }, ORDER_CLAUSE);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// swapCursor does not close the old cursor; the loader manages cursor lifetime.
		promoteAdapter.swapCursor(data);
		if (progressBar.isShown())
		{
			AnimationManager.animateGone(progressBar);
		}

		if (data.getCount() > 0)
		{
			// 重新定位
			if (position != -1)
			{
				// Delayed by the short animation time so the list has laid out the new rows before
				// it jumps. Position is then cleared, so the next reload does not jump again.
				listView.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						listView.setSelection(position);
						position = -1;
					}
				}, getResources().getInteger(android.R.integer.config_shortAnimTime));
			}

			// Fades the list in; it stays fully visible on later loads.
			listView.animate().alpha(1F);
			if (placeholder.isShown())
			{
				AnimationManager.animateGone(placeholder);
			}
		}
		else
		{
			if (!placeholder.isShown())
			{
				AnimationManager.animateVisible(placeholder);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Drops the adapter's cursor reference when the loader is reset.
		promoteAdapter.swapCursor(null);
	}

	private void sendPromoteChildEvent(String imgId)
	{
		// Unknown types leave category null, and no event is sent.
		String category = null;
		switch (type)
		{
			case "Event":    // 活動
			{
				category = getString(R.string.ga_campaign_event_list_event);
				break;
			}
			case "Food":     // 超值美食
			{
				category = getString(R.string.ga_campaign_food_list_event);
				break;
			}
			case "Product":  // 商品聯名
			{
				category = getString(R.string.ga_campaign_production_list_event);
				break;
			}
			case "News":     // 最新消息
			{
				category = getString(R.string.ga_campaign_news_list_event);
				break;
			}
		}

		if (category != null)
		{
			sendAnalyticsEventMsg(new HitBuilders.EventBuilder()
					.setCategory(category)
					.setAction(getString(R.string.ga_imgpress_action))
					.setLabel(imgId)
					.setValue(0)
					.build());
		}
	}

	// 廣宣點讚
	private class PromoteAdapter extends CursorAdapter
	{
		/**
		 * Holds only the most recently bound view's holder; each row's own holder lives in its
		 * view tag.
		 */
		private ViewHolder viewHolder;
		private ImageLoader imageLoader = VolleySingleton.getInstance().getImageLoader();

		public PromoteAdapter(Context context)
		{
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View view = LayoutInflater.from(context).inflate(R.layout.item_promote_list, parent, false);
			// The holder is created once per row view and reused on every bind.
			view.setTag(new ViewHolder(view));
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			viewHolder = (ViewHolder)view.getTag();
			// Position and id are rewritten on each bind, so the click listeners, created once in
			// the holder, act on the row currently shown.
			viewHolder.position = cursor.getPosition();
			viewHolder.id = cursor.getLong(_ID_INDEX);
			viewHolder.title.setText(cursor.getString(_PERIOD_DATE_INDEX));
			viewHolder.likes.setText(cursor.getString(_LIKES_INDEX));
			viewHolder.networkImageView.setImageUrl(cursor.getString(_IMAGE_URL_INDEX), imageLoader);
		}

		private class ViewHolder
		{
			private long id;
			private int position;
			private TextView title;
			private TextView likes;
			private ImageView thumbsUp;
			private NetworkImageView networkImageView;

			public ViewHolder(View view)
			{
				title = (TextView)view.findViewById(R.id.item_promote_title);
				likes = (TextView)view.findViewById(R.id.item_promote_likes);
				thumbsUp = (ImageView)view.findViewById(R.id.item_promote_thumbsup);
				thumbsUp.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// 999,999為上限
						if (Integer.parseInt(likes.getText().toString()) < 999999)
						{
							// Likes are sent only while the shown count is under 999,999, the
							// display cap. Without a network connection, a message lightbox is
							// shown instead.
							if (AppUtils.isNetworkConnected())
							{
								// Only the latest like request is kept; an earlier one still
								// queued or running is cancelled.
								if (updateLikesTask != null)
								{
									AsyncTask.Status taskStatus = updateLikesTask.getStatus();
									if (taskStatus == AsyncTask.Status.RUNNING || taskStatus == AsyncTask.Status.PENDING)
									{
										updateLikesTask.cancel(true);
									}
								}

								// Copied so that a later rebind of this holder to another row
								// cannot change which item the pending request updates.
								final long itemId = id;
								updateLikesTask = new AsyncTask<Void, Void, LikesResponse>()
								{
									@Override
									protected LikesResponse doInBackground(Void... params)
									{
										return webController.updatePromoteLikes(String.valueOf(itemId));
									}

									@Override
									protected void onPostExecute(LikesResponse webResponse)
									{
										if (webResponse.isSuccess())
										{
											// Server counts above the cap are clamped before being
											// stored; for example, 1000005 becomes 999999.
											int likes = webResponse.getLikes() <= 999999 ? webResponse.getLikes() : 999999;
											DataController.updateLikes(itemId, likes);
										}
										else
										{
											AppLog.logError("PromoteChildFragment", "WebService error: " + webResponse.getMessage());
										}
									}
								}.execute();
							}
							else
							{
								MessageLightboxActivity.startWithFlag(getActivity(), 101);
							}
						}
					}
				});

				networkImageView = (NetworkImageView)view.findViewById(R.id.network_image);
				networkImageView.setDefaultImageResId(R.drawable.non_event);
				networkImageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The detail page opens only with a network connection and a row id other
						// than -1.
						if (AppUtils.isNetworkConnected() && id != -1L)
						{
							sendPromoteChildEvent(Long.toString(id));
							// The title passed along is this tab's title, which is null for
							// unknown types.
							fragmentCallback.promoteFragmentBannerDetailPage(id, PromoteChildFragment.this.title);

							// 重新定位到此入口點
							PromoteChildFragment.this.position = ViewHolder.this.position;
						}
						else
						{
							MessageLightboxActivity.startWithFlag(getActivity(), 101);
						}
					}
				});
			}
		}
	}

	/**
	 * Implemented by the host activity to open a banner's detail page by id and title.
	 */
	public interface FragmentCallback
	{
		void promoteFragmentBannerDetailPage(long id, String title);
	}
}
