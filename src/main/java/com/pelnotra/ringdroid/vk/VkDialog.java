/*
 * Shows an OAuth login page in a WebView inside a dialog and reports the result to a
 * VKAuthListener. The constructor builds the authorize URL from the API key. onCreate creates a
 * spinner and a vertical layout, then setUpWebView loads the URL into a WebView added to that
 * layout. The nested WebViewClient checks each URL: error URLs go to onError, and a blank-page
 * redirect or a URL carrying access_token goes to onComplete; in each case the dialog dismisses
 * itself. The shared isCompleted flag stops onPageStarted from acting again once it is set.
 */
package com.pelnotra.ringdroid.vk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class VkDialog extends Dialog{
	public static final float[] DIMENSIONS_LANDSCAPE = { 20, 60 };
	public static final float[] DIMENSIONS_PORTRAIT = { 40, 60 };
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);
	static final int MARGIN = 4;
	static final int PADDING = 2;
	
	private String mUrl;
	private VKAuthListener mListener;
	private ProgressDialog mSpinner;
	private WebView mWebView;
	private LinearLayout mContent;
	private Activity mainActivity;
	private boolean isCompleted = false;

	public VkDialog(Context context, VKAuthListener listener, String api_key) {
		super(context);
		// The cast needs the context to be an Activity, or it throws ClassCastException; the
		// activity is kept so onPageStarted can skip work while it is finishing.
		mainActivity = (Activity) context;
		// response_type=token makes the token come back in the redirect URL's fragment, which
		// VkSession.getAccessToken(String) splits off at '#'.
		mUrl = "https://api.vk.com/oauth/authorize?client_id=" + api_key + "&scope=audio,offline&redirect_uri=https://oauth.vk.com/blank.html&display=touch&response_type=token";
		mListener = listener;
	}
	
	 @SuppressLint("SetJavaScriptEnabled")
	 private void setUpWebView()
	 {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new VkWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		// mContent must already exist here, which is why onCreate builds the layout before calling
		// this method.
		mContent.addView(mWebView);
	 }

		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);
		setUpWebView();
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		// The layout is the display size minus a dp margin turned into pixels and rounded by
		// +0.5f. For example, density 2.0 with portrait {40, 60} gives 80 and 120 px, so a
		// 720x1280 display yields 640x1160.
		final float scale = getContext().getResources().getDisplayMetrics().density;
		float[] dimensions = DIMENSIONS_PORTRAIT;
		addContentView(
				mContent,
				new FrameLayout.LayoutParams(display.getWidth() - (int) (dimensions[0] * scale + 0.5f), display.getHeight() - (int) (dimensions[1] * scale + 0.5f)));
	}


	private class VkWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean value = true;
			if (!url.contains("error") && url.startsWith("http://api.vkontakte.ru/blank.html")) {
				mListener.onComplete(url);
				isCompleted = true;
				try {
					dismiss();
				} catch (Exception e) {
				}
			} else if (!url.contains("error")) { 
				// Loading the URL here and returning true keeps every non-error page inside this
				// WebView.
				view.loadUrl(url);
			} else {
				mListener.onError(url);
				isCompleted = true;
				try {
					dismiss();
				} catch (Exception e) {
				}
				// On an error URL the listener is told and the dialog closes, and false lets the
				// WebView carry on with the load itself.
				value = false;
			}
			return value;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			try {
				if (mainActivity.isFinishing() || isCompleted)
					return;
				if (url.contains("error")) {
					mListener.onError(url);
					dismiss();
				} else if (url.contains("access_token")) {
					isCompleted = true;
					mListener.onComplete(url);
					dismiss();
				} else {
					// Pages that are neither an error nor a token show the spinner, and
					// onPageFinished hides it again.
					if (mSpinner != null)
						mSpinner.show();
				}
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			try {
				super.onPageFinished(view, url);
				if (mSpinner != null && mSpinner.isShowing()) {
					mSpinner.dismiss();
				}
			} catch (Exception e) {
			}		
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			try {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// The listener gets the error description here, not a URL as in the other error
				// paths.
				mListener.onError(description);
				dismiss();
			} catch (Exception e) {
			}
		}
	}
}
