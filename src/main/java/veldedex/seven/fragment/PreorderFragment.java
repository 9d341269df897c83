/*
 * Hosts an embedded web page for browsing preorder items and collects the items the user picks
 * into a set of preorder requests. Picks arrive in two ways. The web client intercepts links on
 * the start page's host whose query names a menu category, a preorder number and an item number. A
 * lightbox dialog, opened for item-detail links, reports picks back through onActivityResult. Each
 * time the fragment stops, a background task sends a snapshot of the set to the web service and
 * stores the returned preorders; on success it removes only the sent requests from the set.
 */
package veldedex.seven.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import veldedex.seven.R;
import veldedex.seven.activity.WebActivity;
import veldedex.seven.activity.lightbox.WebLightboxActivity;
import veldedex.seven.common.PreorderRequest;
import veldedex.seven.common.WebController;
import veldedex.seven.common.model.PreorderResponse;
import veldedex.seven.controller.DataController;
import veldedex.seven.utils.AnimationManager;
import app.core2.AppLog;

import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;

public class PreorderFragment extends GAFragment
{
	/**
	 * Request code passed to the lightbox dialog and matched again in onActivityResult.
	 */
	private static final int REQUEST_PREORDER = 100;

	private AsyncTask<Void, Void, Integer> queryPreorderTask;
	/**
	 * Picks not yet stored; a set, so an item added twice is kept once, as judged by
	 * PreorderRequest equality.
	 */
	private HashSet<PreorderRequest> preorderRequests = new HashSet<>();
	private WebController webController;
	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * Guards the first page load, so coming back from a pause keeps the page the user navigated to
	 * instead of reloading the start page.
	 */
	private boolean initialized;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled results are ignored; an OK result is expected to carry an Intent with the
		// three extras read below.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case REQUEST_PREORDER:
				{
					preorderRequests.add(new PreorderRequest(data.getStringExtra("EXTRA_MENU_CATEGORY"),
							data.getStringExtra("EXTRA_PREORDER_NUMBER"), data.getStringExtra("EXTRA_IBON_NUMBER")));
					Toast.makeText(getContext(), R.string.preorder_add_successful, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		webController = new WebController("01");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_preorder, container, false);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		progressBar = (ProgressBar)view.findViewById(R.id.fragment_preorder_progressBar);
		webView = (WebView)view.findViewById(R.id.fragment_preorder_web_view);
		webView.setWebViewClient(new EmbedClient());

		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(true); // 支援縮放
		webSettings.setDisplayZoomControls(false);
		// JavaScript is needed by the store page; the matching lint warning is suppressed on the
		// method.
		webSettings.setJavaScriptEnabled(true);
		// Overview mode with a wide viewport zooms out so the whole page width fits the screen.
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Resumes the WebView's timers and scripts that onPause suspended.
		webView.onResume();
		if (!initialized)
		{
			initialized = true;
			webView.loadUrl("http://www.store.example/Order/OnlineBooks/app/index.aspx");
		}
	}

	@Override
	public void onPause()
	{
		webView.onPause();
		super.onPause();
	}

	@Override
	public void onStop()
	{
		// Only one query task runs at a time: a previous one still queued or running is cancelled
		// before a new one starts.
		if (queryPreorderTask != null)
		{
			AsyncTask.Status taskStatus = queryPreorderTask.getStatus();
			if (taskStatus == AsyncTask.Status.RUNNING || taskStatus == AsyncTask.Status.PENDING)
			{
				queryPreorderTask.cancel(true);
			}
		}

		// The snapshot is taken on the main thread, so requests added while the task runs stay in
		// the set and are sent on a later stop.
		final PreorderRequest[] sentRequests = preorderRequests.toArray(new PreorderRequest[preorderRequests.size()]);
		queryPreorderTask = new AsyncTask<Void, Void, Integer>()
		{
			@Override
			protected Integer doInBackground(Void... params)
			{
				// The result is the inserted row count, or -1 when nothing was sent or the service
				// reported failure; for example, an empty set yields -1 without any network call.
				int rowCount;

				/** 查詢商品狀況 **/
				if (sentRequests.length > 0)
				{
					PreorderResponse webResponse = webController.queryPreorder(sentRequests);
					if (webResponse.isSuccess())
					{
						// The stored rows come from the service response, not from the requests
						// themselves.
						rowCount = DataController.insertPreorder(webResponse.getPreorders());
					}
					else
					{
						rowCount = -1;
						AppLog.logError("PreorderFragment", "WebService error: " + webResponse.getMessage());
					}
				}
				else
				{
					rowCount = -1;
				}

				return rowCount;
			}

			@Override
			protected void onPostExecute(Integer rowCount)
			{
				// Zero or more rows counts as success, so the sent requests are dropped even when
				// the service returned no preorders; on -1 they stay for the next stop.
				if (rowCount >= 0)
				{
					preorderRequests.removeAll(Arrays.asList(sentRequests));
				}
			}
		}.execute();
		webView.stopLoading();
		super.onStop();
	}

	private class EmbedClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean handled;
			// A close URL ends the hosting activity instead of loading anything.
			if (url != null && WebActivity.isCloseUrl(url))
			{
				getActivity().finish();
				handled = true;
			}
			else
			{
				try
				{
					String targetUrl = "http://www.store.example/Order/OnlineBooks/app/index.aspx";
					// Only links on the same host and port as the start page are inspected; any
					// other link loads normally.
					String targetAuthority = new URL(targetUrl).getAuthority();

					URL urlWapper = new URL(url);
					String targetQuery = urlWapper.getQuery();
					if (urlWapper.getAuthority().equals(targetAuthority) && targetQuery != null)
					{
						String[] tokens = targetQuery.split("&");
						// Exactly three query parameters are required. For example,
						// menu_category=A&pre_sale_no=B&ibon_item_no=C adds a request directly,
						// while sn=1&ibno=2&ibna=X opens the detail dialog.
						if (tokens.length == 3)
						{
							String seq = null;
							String ibno = null;
							String ibna = null;
							String menuCategory = null;
							String preorderNumber = null;
							String ibonNumber = null;

							for (String token : tokens)
							{
								// name=value
								int index = token.indexOf('=');
								// A token without '=' makes indexOf return -1 and substring throw,
								// which the catch below turns into a normal load.
								String key = token.substring(0, index);
								String value = token.substring(index + 1);
								switch (key)
								{
									case "sn":
									{
										seq = value;
										break;
									}
									case "ibno":
									{
										ibno = value;
										break;
									}
									case "ibna":           // URL-encoded, used as the dialog title
									{
										// Decoded so the dialog title reads as text; for example,
										// Book%20Title becomes Book Title.
										ibna = URLDecoder.decode(value, "UTF-8");
										break;
									}
									case "menu_category":
									{
										menuCategory = value;
										break;
									}
									case "pre_sale_no":
									{
										preorderNumber = value;
										break;
									}
									case "ibon_item_no":
									{
										ibonNumber = value;
										break;
									}
								}
							}

							if (menuCategory != null && preorderNumber != null && ibonNumber != null)
							{
								// add returns false when an equal request is already in the set,
								// so the user is told the item was added before.
								if (preorderRequests.add(new PreorderRequest(menuCategory, preorderNumber, ibonNumber)))
								{
									Toast.makeText(getContext(), R.string.preorder_add_successful, Toast.LENGTH_SHORT).show();
								}
								else
								{
									Toast.makeText(getContext(), R.string.preorder_added, Toast.LENGTH_SHORT).show();
								}

								// Returning true keeps the WebView on the current page.
								handled = true;
							}
							else if (seq != null && ibno != null && ibna != null)
							{
								// The full URL is loaded in the dialog, and its OK result comes
								// back to onActivityResult with REQUEST_PREORDER.
								WebLightboxActivity.showDialog(PreorderFragment.this, ibna, url, REQUEST_PREORDER);
								handled = true;
							}
							else
							{
								handled = super.shouldOverrideUrlLoading(view, url);
							}
						}
						else
						{
							handled = super.shouldOverrideUrlLoading(view, url);
						}
					}
					else
					{
						handled = super.shouldOverrideUrlLoading(view, url);
					}
				}
				catch (Exception exception)
				{
					// Malformed URLs and decoding failures fall back to the default handling.
					exception.printStackTrace();
					handled = super.shouldOverrideUrlLoading(view, url);
				}
			}

			return handled;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			// The progress bar shows while a page loads and hides when the page finishes.
			AnimationManager.animateVisible(progressBar);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			AnimationManager.animateGone(progressBar);
		}
	}
}
