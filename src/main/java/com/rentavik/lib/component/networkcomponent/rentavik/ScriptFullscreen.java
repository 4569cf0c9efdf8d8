/*
 * Shows a full-screen WebView that renders either inline HTML or a URL taken from the launching
 * Intent, and reports the first page load or any load error to the adaptor's listener. The hosting
 * activity calls createView first: it takes the adaptor from a static hand-off slot, builds the
 * WebView inside a FrameLayout container, and starts a timer that finishes the activity after the
 * showtime in seconds. onPause cancels that timer and onResume restarts it. ChromeClient swaps
 * HTML5 video into the container as a custom view, and the static sHtmlVideoIsPlaying flag links
 * that state to the back-key handling. Page script reaches dispose and evaluate through the
 * JavaScript interface named by SCRIPT_INTERFACE_NAME.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.rentavik.lib.component.IRentavikAdaptorListener;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

final class ScriptFullscreen implements RentavikFullscreenActivity.IFullscreenView, IJsBridge {

	private static final String TAG = "ScriptFullscreen";

	static final LoggerExt LOG = LoggerExt.getInstance();

	static class WebClient extends WebViewClient {

		private ScriptFullscreen _owner;
		private IRentavikAdaptorListener _listener;

		/**
		 * Set after the first didLoad, so the listener hears of success only once even though
		 * onPageFinished can fire several times.
		 */
		private boolean _pageLoaded;

		WebClient(ScriptFullscreen owner, IRentavikAdaptorListener listener) {
			_owner = owner;
			_listener = listener;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (!_pageLoaded && _listener != null) {
				_listener.didLoad(RentavikScriptAdaptor.NETWORK_NAME, true);
				_pageLoaded = true;
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Without a listener, errors are ignored and the page stays up. With one, the activity
			// is finished before the failure is reported.
			if (null != _listener) {
				String message = "Failed to load " + failingUrl + " because of " + description;
				_owner.activity.finish();
				_listener.failedToLoad(RentavikScriptAdaptor.NETWORK_NAME, true, message);
			}
		}
	}

	static class ChromeClient extends WebChromeClient {

		private ScriptFullscreen owner;
		private View customView;
		private View loadingProgressView;
		private CustomViewCallback customViewCallback;
		VideoView videoView;

		ChromeClient(ScriptFullscreen owner) {
			this.owner = owner;
		}

		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceId) {
			LOG.logDebug(TAG, "Web console: {0}, line: {1}", message, lineNumber);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			LOG.logDebug(TAG, "Page load progress: {0}%", newProgress);
		}

		/**
		 * Hides the WebView and lays the custom view over the whole container. If that view is a
		 * FrameLayout whose focused child is a VideoView, the VideoView gets a
		 * NoForwardMediaController and is kept so onPause can pause it.
		 */
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			sHtmlVideoIsPlaying = true;
			customView = view;
			if (customView instanceof FrameLayout) {
				View f = ((FrameLayout) customView).getFocusedChild();
				if (f != null && f instanceof VideoView) {
					videoView = (VideoView) f;
				} else {
					videoView = null;
				}
			} else {
				videoView = null;
			}
			if (videoView != null) {
				videoView.setMediaController(new NoForwardMediaController(owner.activity));
			}

			owner.webView.setVisibility(View.GONE);
			owner.container.addView(view, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT,
					Gravity.CENTER));
			customViewCallback = callback;
		}

		@Override
		public void onHideCustomView() {
			// The static flag makes a repeated call do nothing, so the back key and the WebView
			// can both ask to hide without removing the view or calling the callback twice.
			if (sHtmlVideoIsPlaying) {
				sHtmlVideoIsPlaying = false;
				owner.webView.setVisibility(View.VISIBLE);
				owner.container.removeView(customView);
				customViewCallback.onCustomViewHidden();
				LOG.logDebug(TAG, "Video hidden");
			}
		}

		/**
		 * Returns the focused child of a FrameLayout when that child is a VideoView, and null in
		 * every other case.
		 */
		private static VideoView getVideoView(View view) {
			if (view instanceof FrameLayout) {
				View f = ((FrameLayout) view).getFocusedChild();
				if (f != null && f instanceof VideoView) {
					return (VideoView) f;
				}
			}
			return null;
		}

		@Override
		public View getVideoLoadingProgressView() {
			// Built on first request and reused afterwards: a vertical LinearLayout holding one
			// large centred spinner.
			if (loadingProgressView == null) {

				LinearLayout layout = new LinearLayout(owner.activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT,
						Gravity.CENTER));

				ProgressBar progressBar = new ProgressBar(owner.activity, null,
						android.R.attr.progressBarStyleLarge);
				progressBar.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT,
						Gravity.CENTER));
				layout.addView(progressBar);

				layout.willNotCacheDrawing();

				loadingProgressView = layout;
			}
			return loadingProgressView;
		}
	}

	private static final String SCRIPT_INTERFACE_NAME = "ScriptActivity";

	private RentavikScriptAdaptor _adaptor;

	private Activity activity;
	private FrameLayout container;
	private WebView webView;

	private String content;
	private String url;
	private String dataToPost;

    private ChromeClient chromeClient;
    private WebClient webClient;

	/**
	 * Static, so they are shared by every instance. Both are cleared in onDestroy.
	 */
	static boolean sHtmlVideoIsPlaying;
	static boolean sIsShowing;

	static final Integer IMPLEMENTATION_ID = 1;

	private int showtime;
	private Handler handler;
	private Runnable finishRunnable;

	/**
	 * Cancels any finish still pending on the old handler, then posts a fresh one. With the
	 * default 1800 the delay is 1800 * 1000 = 1,800,000 ms, which is thirty minutes.
	 */
	private void scheduleFinish(Integer showtime) {
		if (handler != null) {
			handler.removeCallbacks(finishRunnable);
		}
		handler = new Handler();
		finishRunnable = new Runnable() {
			public void run() {
				activity.finish();
			}
		};
		handler.postDelayed(finishRunnable, showtime*1000);
	}

	@Override
	public View createView(Activity activity) {
		this.activity = activity;
		// The adaptor is taken out of the static slot and the slot is cleared, so one hand-off
		// serves one view. If the slot is already empty, the WebClient gets a null listener and
		// loads go unreported.
		if (RentavikScriptAdaptor.sScriptAdaptor != null) {
			_adaptor = RentavikScriptAdaptor.sScriptAdaptor;
			RentavikScriptAdaptor.sScriptAdaptor = null;
		}
		webClient = new WebClient(this, _adaptor != null ? _adaptor.getAdaptorListener() : null);
		Intent i = this.activity.getIntent();
		content = i.getStringExtra("content");
		url = i.getStringExtra("url");
		dataToPost = i.getStringExtra("dataToPost");
		webView = new WebView(this.activity);
		webView.setHorizontalScrollbarOverlay(true);
		webView.setVerticalScrollbarOverlay(true);
		webView.setWebViewClient(webClient);
		webView.addJavascriptInterface(this, SCRIPT_INTERFACE_NAME);
		webView.setClickable(true);
		WebSettings settings = webView.getSettings();
		settings.setBuiltInZoomControls(false);
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setPluginsEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
        // Below ECLAIR_MR1, chromeClient stays null, so there is no video handling, and onKeyDown
        // and onPause skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            chromeClient = new ChromeClient(this);
    		webView.setWebChromeClient(chromeClient);
        }
		
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER));
        // Without a url, content is shown as HTML with no base URL. Below ECLAIR, dataToPost is
        // appended as a query string, for example "a=1" gives url?a=1. From ECLAIR on, it is
        // POSTed as the bytes from Utils.getParamsBytes, or with no body when it is null.
        if (url == null) {
        	webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        } else {
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
    			webView.loadUrl(url + "?" + dataToPost);
    		} else {
    			webView.postUrl(url, dataToPost == null ? null : Utils.getParamsBytes(dataToPost));
    		}
        }

		container = new FrameLayout(this.activity);
        container.addView(webView);

        // A missing extra gives 1800 seconds.
        showtime = i.getIntExtra("interstitialShowtime", 1800);
		scheduleFinish(showtime);

        return container;
	}

	@Override
	public void onDestroy() {
		// Clearing the static flags means the next instance starts with no video marked as
		// playing.
		webView.destroy();
		handler = null;
		finishRunnable = null;
        sIsShowing = false;
		sHtmlVideoIsPlaying = false;
	}

	@Override
	public void dispose() {
		LOG.logInfo(TAG, "Closing activity from javascript...");
		// Runs the same runnable the timer would have posted. It goes through runOnUiThread
		// because calls over the JavaScript interface do not arrive on the UI thread.
		activity.runOnUiThread(finishRunnable);
	}
	
	@Override
	public void evaluate(String url) {
		LOG.logInfo(TAG, "Url to open in new window {0}", url != null ? url : "null");
		if (url != null) {
			// Hands the URL to whatever activity handles ACTION_VIEW, outside this WebView.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode) {
		// While a video is shown, back closes the video and the key is consumed. Otherwise false
		// lets the host handle it.
		if (keyCode == KeyEvent.KEYCODE_BACK && sHtmlVideoIsPlaying && chromeClient != null) {
			chromeClient.onHideCustomView();
			return true;
		}
		return false;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onPause() {
		// Time spent paused does not count, because onResume schedules the full showtime again and
		// the countdown restarts from zero.
		handler.removeCallbacks(finishRunnable);
		if (this.chromeClient != null && this.chromeClient.videoView != null) {
			this.chromeClient.videoView.pause();
		}
		
		// The WebView's own onPause and onResume are called only above GINGERBREAD_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			webView.onPause();
		}
	}

	@Override
	public void onResume() {
		scheduleFinish(showtime);
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			webView.onResume();
		}
	}

	@Override
	public boolean hasCloseButton() {
		return false;
	}

	@Override
	public ViewGroup.LayoutParams getLayoutParams() {
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
	}

}
