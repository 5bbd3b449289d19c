/*
 * Shows a web page or a supplied HTML string inside a fragment, with an optional bar of back,
 * forward, refresh and share buttons. The factory methods store the URL or data, title, padding
 * and button flag in the arguments. onCreate reads the URL and data back out, and onCreateView
 * builds a fresh WebView and loads them through updateContent. MyWebViewClient decides which links
 * stay in the WebView, runs queued JavaScript and pads the page once loading ends, while
 * MyWebChromeClient drives the progress bar. A host activity that implements WebViewCallback can
 * add a JavaScript bridge, intercept links, hear about load errors and show full-screen views.
 */
package com.cynovik.guide.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUriExposedException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cynovik.guide.R;
import com.cynovik.guide.util.Log;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class SimpleWebViewFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "SimpleWebViewFragment";

	private static final String EXTRA_URL = "url";
	private static final String EXTRA_DATA = "data";
	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_PADDING_BOTTOM = "padding_bottom";
	private static final String EXTRA_ENABLE_BUTTONS = "enable_buttons";

	/**
	 * Created in onCreateView and set to null in onDestroyView; canGoBack, goBack, onClick and
	 * updateActionView use it without a null check, so they may only be called while the view
	 * exists.
	 */
	private WebView mWebview = null;
	private FrameLayout mView = null;
	/**
	 * After setUrl or setData at most one of mUrl and mData is non-null; updateContent checks mUrl
	 * first.
	 */
	private String mUrl = null;
	private String mData = null;
	private ProgressBar mPbar = null;
	private ImageView mBackBtn = null;
	private ImageView mFowardBtn = null;
	private ImageView mRefreshBtn = null;
	private ProgressBar mRefreshPbar = null;
	private ImageView mShareBtn = null;
	/**
	 * Holds one pending script; a second executeJs before the page finishes replaces the first.
	 */
	private String mJsToExecute;
	/**
	 * Set by onPageFinished; until then executeJs queues instead of evaluating.
	 */
	private boolean mPageFinished;
	/**
	 * Guards the one-time WebView setup in updateContent; cleared in onDestroyView so a recreated
	 * WebView is configured again.
	 */
	private boolean mInitialized;
	/**
	 * When true, http and https links to a host other than mUrl's host open outside the WebView.
	 */
	private boolean mHasJavascriptInterface;
	/**
	 * Set in onAttach when the activity has an action bar drawn over its content;
	 * updatePagePadding then adds the bar height as top padding.
	 */
	private boolean mOverlayActionBar = false;
	/**
	 * True only when the button bar is enabled, in which case onPageFinished copies the page title
	 * to the activity title.
	 */
	private boolean mReplaceTitle = false;

	public static SimpleWebViewFragment newInstance(String url) {
		return newInstance(url, true, 0);
	}

	public static SimpleWebViewFragment newInstance(File file, boolean enableButtons, int paddingBottom) {
		return newInstance(null, file, enableButtons, paddingBottom);
	}

	public static SimpleWebViewFragment newInstance(String title, File file, boolean enableButtons, int paddingBottom) {
		return newInstance(title, "file://" + file.getAbsolutePath(), enableButtons, paddingBottom);
	}

	public static SimpleWebViewFragment newInstance(String url, boolean enableButtons, int paddingBottom) {
		return newInstance(null, url, enableButtons, paddingBottom);
	}

	public static SimpleWebViewFragment newInstance(String title, String url, boolean enableButtons, int paddingBottom) {
		if (url != null && !url.startsWith("http") && !url.startsWith("file:"))
			url = "http://" + url;
		Bundle args = new Bundle();
		args.putString(EXTRA_TITLE, title);
		args.putString(EXTRA_URL, url);
		args.putBoolean(EXTRA_ENABLE_BUTTONS, enableButtons);
		args.putInt(EXTRA_PADDING_BOTTOM, paddingBottom);
		SimpleWebViewFragment fragment = new SimpleWebViewFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public static SimpleWebViewFragment newInstanceWithData(String data) {
		return newInstanceWithData(data, true);
	}

	/**
	 * No title or padding is stored, so onPageFinished falls back to a bottom padding of 0.
	 */
	public static SimpleWebViewFragment newInstanceWithData(String data, boolean enableButtons) {
		Bundle args = new Bundle();
		args.putString(EXTRA_DATA, data);
		args.putBoolean(EXTRA_ENABLE_BUTTONS, enableButtons);
		SimpleWebViewFragment fragment = new SimpleWebViewFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public boolean canGoBack() {
		return mWebview.canGoBack();
	}

	public void goBack() {
		mWebview.goBack();
	}

	/**
	 * Updating the arguments too means a recreated fragment reloads the new URL; if no view exists
	 * yet, updateContent only logs, and onCreateView loads the URL later.
	 */
	public void setUrl(String url) {
		mUrl = url;
		mData = null;
		getArguments().putString(EXTRA_URL, url);
		getArguments().remove(EXTRA_DATA);
		updateContent();
	}

	public void setData(String data) {
		mData = data;
		mUrl = null;
		getArguments().putString(EXTRA_DATA, data);
		getArguments().remove(EXTRA_URL);
		updateContent();
	}

	/**
	 * Scripts given before the view exists are dropped; those given before the page finishes are
	 * replayed from onPageFinished.
	 */
	public void executeJs(String js) {
		if (mWebview == null)
			return;
		if (!mPageFinished) {
			mJsToExecute = js;
			return;
		}
		mWebview.evaluateJavascript(js, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUrl = getArguments().getString(EXTRA_URL);
		mData = getArguments().getString(EXTRA_DATA);
	}

	/**
	 * Records whether the activity's action bar, support or framework, overlays the content, which
	 * decides the top padding later.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Activity activity = requireActivity();
		Window window = activity.getWindow();
		boolean hasMenu = false;
		if (activity instanceof AppCompatActivity) {
			AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
			if (appCompatActivity.getSupportActionBar() != null)
				hasMenu = true;
		} else {
			if (activity.getActionBar() != null)
				hasMenu = true;
		}

		if (hasMenu) {
			if (window.hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY))
				mOverlayActionBar = true;
		}
	}

	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)

	{
		View ret = inflater.inflate(R.layout.web_view, container, false);

		// A missing flag counts as enabled, so newInstanceWithData with the default keeps the
		// buttons.
		if (!getArguments().getBoolean(EXTRA_ENABLE_BUTTONS, true)) {
			mReplaceTitle = false;
			ret.findViewById(R.id.webview_buttons).setVisibility(View.GONE);
		} else{
			mReplaceTitle = true;
			ret.findViewById(R.id.webview_buttons).setOnClickListener(this);
		}

		mPbar = ret.findViewById(R.id.web_view_progress);
		mView = ret.findViewById(R.id.web_view);
		mBackBtn = ret.findViewById(R.id.web_view_btn_back);
		mFowardBtn = ret.findViewById(R.id.web_view_btn_forward);
		mRefreshBtn = ret.findViewById(R.id.web_view_btn_refresh);
		mRefreshPbar = ret.findViewById(R.id.loading);
		mShareBtn = ret.findViewById(R.id.web_view_btn_share);

		mBackBtn.setOnClickListener(this);
		mFowardBtn.setOnClickListener(this);
		mRefreshBtn.setOnClickListener(this);
		mShareBtn.setOnClickListener(this);

		// Built on the application context rather than the activity.
		mWebview = new WebView(getActivity().getApplicationContext());
		mWebview.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
		// Stays hidden until onPageFinished fades it in.
		mWebview.setVisibility(View.GONE);
		mWebview.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// With neither URL nor data the WebView stays empty until setUrl or setData is called.
		if(mUrl != null || mData != null){
			updateContent();
		}
		mView.addView(mWebview);

		// Must run after the buttons are found, because it sets their state from the WebView's
		// history.
		updateActionView();

		return ret;
	}

	@SuppressLint("JavascriptInterface")
	private void updateContent(){
		if (mWebview == null) {
			Log.e(TAG, "Did you call update content before you add SimpleWebViewFragment to activity?");
			return;
		}

		// Clients and settings are applied once per WebView, but the load below runs on every
		// call.
		if (!mInitialized) {
			mWebview.setWebViewClient(new MyWebViewClient());
			mWebview.setWebChromeClient(new MyWebChromeClient());
			mWebview.getSettings().setDefaultTextEncodingName("utf-8");
			mWebview.getSettings().setUseWideViewPort(false);
			mWebview.getSettings().setLoadWithOverviewMode(false);
			mWebview.getSettings().setBuiltInZoomControls(false);
			mWebview.getSettings().setSupportZoom(false);
			mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(
					true);
			mWebview.getSettings().setAllowFileAccess(true);
			mWebview.getSettings().setDomStorageEnabled(true);
			mWebview.getSettings().setJavaScriptEnabled(true);
			mWebview.getSettings().setDisplayZoomControls(false);

			// In night mode forced darkening is turned on, limited to web-theme darkening where
			// supported; in day or undefined mode it is turned off; any other value leaves the
			// setting alone.
			if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
				int nightModeFlags =
						getResources().getConfiguration().uiMode &
								Configuration.UI_MODE_NIGHT_MASK;
				switch (nightModeFlags) {
					case Configuration.UI_MODE_NIGHT_YES:
						WebSettingsCompat.setForceDark(mWebview.getSettings(), WebSettingsCompat.FORCE_DARK_ON);

						if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
							WebSettingsCompat.setForceDarkStrategy(mWebview.getSettings(), WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
						}
						break;
					case Configuration.UI_MODE_NIGHT_UNDEFINED:
					case Configuration.UI_MODE_NIGHT_NO:
						WebSettingsCompat.setForceDark(mWebview.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
						break;
				}
			}

			// The host activity may expose an object to page scripts under the name "Lfy"; a null
			// return adds no bridge.
			if (getActivity() instanceof WebViewCallback) {
				Object javascriptInterface = ((WebViewCallback) getActivity()).getJavascriptInterface(this);
				if (javascriptInterface != null) {
					mWebview.addJavascriptInterface(javascriptInterface, "Lfy");
					mHasJavascriptInterface = true;
				}
			}
			mInitialized = true;
		}

		// A non-blank title becomes the WebView's content description.
		if (getArguments() != null && StringUtils.isNotBlank(getArguments().getString(EXTRA_TITLE, ""))) {
			mWebview.setContentDescription(getArguments().getString(EXTRA_TITLE, ""));
		}

		if (mUrl != null)
			mWebview.loadUrl(mUrl);
		else if (mData != null) {
			// The HTML is written to one fixed file under the files root and loaded as a file URL,
			// so each call overwrites the previous content; if writing fails the exception is
			// recorded and nothing loads.
			try {
				File f = new File(LfyResource.getFilesRootPath(), "simplewebview.html");
				FileUtils.write(f, mData, "utf-8");
				mWebview.loadUrl("file://" + f.getAbsolutePath());
			} catch (IOException ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The WebView is destroyed before the references are dropped, and the clients' null checks
		// on these fields then make later callbacks return early.
		mWebview.destroy();
		mInitialized = false;
		mView = null;
		mWebview = null;
		mPbar = null;
		mBackBtn = null;
		mFowardBtn = null;
		mRefreshBtn = null;
		mRefreshPbar = null;
		mShareBtn = null;
	}

	/**
	 * Converts pixel values to CSS pixels by dividing by screen density, for example 168 px at
	 * density 2.0 gives "84.0px", and appends them to the body style as !important rules.
	 */
	private void updatePagePadding(int bottomPadding) {
		if (mWebview != null) {
			int topPadding = 0;
			if (mOverlayActionBar) {
				Activity activity = requireActivity();
				if (activity instanceof AppCompatActivity) {
					AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
					topPadding = appCompatActivity.getSupportActionBar().getHeight();
				} else {
					topPadding = requireActivity().getActionBar().getHeight();
				}
			}

			mWebview.evaluateJavascript(
					String.format("document.body.style = document.body.style + '; padding-bottom: %spx !important; " +
									"padding-top: %spx !important;'",
							bottomPadding / getResources().getDisplayMetrics().density,
							topPadding / getResources().getDisplayMetrics().density),
					result -> {
					});
		}
	}

	/**
	 * A missing handler for the intent is recorded instead of crashing.
	 */
	private void startSafely(Context context, Intent intent) {
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
	}

	/**
	 * Hands the URL to another app; on Android N and later a FileUriExposedException makes the URL
	 * load in the WebView instead.
	 */
	private void tryOpenUrl(String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
			// Workaround file uri error
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ex instanceof FileUriExposedException) {
				mWebview.loadUrl(url);
			}

		}
	}

	public class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (mRefreshBtn == null || mRefreshPbar == null)
				return;
			mRefreshPbar.setVisibility(View.VISIBLE);
			mRefreshBtn.setVisibility(View.INVISIBLE);
			updateActionView();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (mRefreshBtn == null || mRefreshPbar == null)
				return;
			if(mReplaceTitle){
				requireActivity().setTitle(view.getTitle());
			}
			// Must be set before the queued script is replayed, otherwise executeJs would queue it
			// again instead of running it.
			mPageFinished = true;
			if (mJsToExecute != null) {
				executeJs(mJsToExecute);
				mJsToExecute = null;
			}
			view.setVisibility(View.VISIBLE);
			// Fades the WebView in over 200 ms.
			Animation animation = new AlphaAnimation(0, 1);
			animation.setDuration(200);
			view.startAnimation(animation);

			view.setVisibility(View.VISIBLE);
			mRefreshPbar.setVisibility(View.INVISIBLE);
			mRefreshBtn.setVisibility(View.VISIBLE);
			updateActionView();

			// Padding is applied only after load, since the script styles the loaded document's
			// body.
			updatePagePadding(getArguments() != null ? getArguments().getInt(EXTRA_PADDING_BOTTOM, 0) : 0);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (getActivity() instanceof WebViewCallback) {
				if (((WebViewCallback) getActivity()).shouldOverrideUrlLoading(view, url)) {
					return true;
				}
			}

			if (StringUtils.startsWithAny(url,
					"https://maps.google.com/",
					"https://www.google.com/maps"))
			{
				view.loadUrl(url);
				return true;
			}else if (url.startsWith("tel:")) {
				// Opens the dialer with the number filled in rather than placing the call.
				Intent callIntent = new Intent(
						Intent.ACTION_DIAL, Uri.parse(url));
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startSafely(view.getContext(), callIntent);
				return true;
			} else if (url.startsWith("mailto:")) {
				Intent callIntent = new Intent(Intent.ACTION_SEND);
				// The addresses after "mailto:" are split on commas, so "mailto:a@x,b@y" gives two
				// recipients.
				callIntent.putExtra(Intent.EXTRA_EMAIL, url.replace("mailto:", "").split(","));
				callIntent.setType("message/rfc822");
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startSafely(view.getContext(), callIntent);
				return true;
			} else if (url.startsWith("sms:") ||
					url.startsWith("smsto:") ||
					url.startsWith("mms:") ||
					url.startsWith("mmsto:")) {
				startSafely(view.getContext(), new Intent(Intent.ACTION_SENDTO,
						Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return true;
			} else if (url.endsWith(".mp4")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), "video/*");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startSafely(view.getContext(), intent);
				return true;
			} else if (url.startsWith("cynovik://")) {
				if (url.substring("cynovik://".length()).equals("close_view")) {
					getActivity().finish();
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse(url))
								.putExtra("extra_require_feedback", false)
								.putExtra("extra_disable_nav_up", true));
					} catch (Exception e) {
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				}
				return true;
			} else if (url.startsWith("http://") || url.startsWith("https://")) {
				// The JavaScript bridge is for the given page's own site: a page of another host
				// opens outside the app.
				if (mHasJavascriptInterface && !StringUtils.equals(Uri.parse(url).getHost(),
						mUrl == null ? null : Uri.parse(mUrl).getHost())) {
					tryOpenUrl(url);
					return true;
				}
				// With the button bar hidden there is no navigation, so followed web links open
				// outside.
				View rootView = getView();
				if (rootView != null) {
					View buttonView = rootView.findViewById(R.id.webview_buttons);
					if (buttonView != null && buttonView.getVisibility() != View.VISIBLE) {
						tryOpenUrl(url);
						return true;
					}
				}
			} else{
				// Covers any scheme not handled above.
				tryOpenUrl(url);
				return true;
			}
			// Returning false here lets the WebView load the http or https link itself.
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			onReceivedError(failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			onReceivedError(request.getUrl().toString());
		}

		private void onReceivedError(String url) {
			if (getActivity() instanceof WebViewCallback) {
				((WebViewCallback) getActivity()).onReceivedError(url);
			}
		}
	}

	public class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (mPbar == null)
				return;
			if (newProgress < 100 && mPbar.getVisibility() == View.GONE) {
				mPbar.setVisibility(View.VISIBLE);
			}
			mPbar.setProgress(newProgress);
			if (newProgress == 100) {
				mPbar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			if (getActivity() instanceof WebViewCallback) {
				((WebViewCallback) getActivity()).showCustomView(view, callback);
			}
		}

		@Override
		public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
			onShowCustomView(view, callback);
		}

		@Override
		public void onHideCustomView() {
			if (getActivity() instanceof WebViewCallback) {
				((WebViewCallback) getActivity()).hideCustomView();
			}
		}
	}

	/**
	 * Every method has a default, so a host implements only what it needs; the defaults add no
	 * bridge, intercept nothing and ignore errors and custom views.
	 */
	public interface WebViewCallback {
		default Object getJavascriptInterface(SimpleWebViewFragment fragment) {
			return null;
		}

		default void onReceivedError(String url) {
		}

		default boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false;
		}

		default void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		}

		default void hideCustomView() {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.web_view_btn_back:
				mWebview.goBack();
				break;
			case R.id.web_view_btn_forward:
				mWebview.goForward();
				break;
			case R.id.web_view_btn_refresh:
				mWebview.reload();
				break;
			case R.id.web_view_btn_share:

				// Share opens the current URL in another app with ACTION_VIEW.
				Uri url = Uri.parse(mWebview.getUrl());
				startActivity(new Intent(Intent.ACTION_VIEW,
						url));
				break;
		}
		updateActionView();
	}

	/**
	 * Back and forward follow the WebView history, and share shows only for URLs starting with
	 * "http", so file and data pages hide it.
	 */
	private void updateActionView() {
		mBackBtn.setEnabled(mWebview.canGoBack());
		mFowardBtn.setEnabled(mWebview.canGoForward());
		mShareBtn.setVisibility(mWebview.getUrl() != null && mWebview.getUrl().startsWith("http") ? View.VISIBLE : View.GONE);
	}
}
