/*
 * Shows one of a fixed set of pages in a WebView, picking the page from a serialized Page extra.
 * The address is a base site, an optional region folder chosen from the default locale's country,
 * and the page's file name. onCreate runs its init steps in order; the parameters come first
 * because the caption bar, URL and title all read mPage and mOriginalLocale. A connecting dialog
 * covers each load, and the WebViewClient tracks success in mConnectSuccess. On error it swaps in
 * a connection-failed dialog, whose retry reloads the start page and whose cancel closes the
 * activity.
 */
package com.melrato.keybutler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melrato.keybutler.util.ResourceHelper;
import com.melrato.keybutler.util.debug.MyLog;
import com.melrato.keybutler.util.ui.Dialogs;

import java.util.Locale;

public class WebPageLoader extends Activity {
	public static final String TAG = WebPageLoader.class.getSimpleName();
	public static final String PAGE_KEY = "PAGE_KEY";
	public static final String TW = "TW";
	public static final String HK = "HK";
	public static final String CN = "CN";
	
	/**
	 * Each constant pairs the file name appended to the site address with the string resource
	 * shown as the caption title.
	 */
	public enum Page {
		MANUAL( "manual.html", R.string.manual ) ,
		PRIVACY_POLICY( "privacy-policy.html", R.string.PrivacyPolicy ),
		TERMS_OF_SERVICE( "terms-of-service.html", R.string.TermService ),
		OPEN_SOURCE_LICENSES("open-source-licenses.html", R.string.OpenSourceLicenses );
		
		public String path;
		public int textResourceId;
		private Page ( String p, int textId ) {
			this.path = p;
			this.textResourceId = textId;
		}
	}
	private Page mPage;
	/**
	 * Captured once at start; it picks the region folder and restores the app locale after the
	 * title is briefly switched.
	 */
	private Locale mOriginalLocale;
	
	private Dialog mDialog;
	private WebView mWebView;	
	private String mUrl;
	/**
	 * Set true before each load and cleared by onReceivedError, so onPageFinished can tell whether
	 * the load that just ended failed.
	 */
	private boolean mConnectSuccess;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_page_loader);
		
		initParams();
		initCaptionBar();
		initWebView();
		initUrl();
		
		reloadWebView();
	}

	private void initParams() {
		mOriginalLocale = Locale.getDefault();
		// Callers must pass a Page under PAGE_KEY, since initCaptionBar, initUrl and
		// updateTitleText all dereference mPage.
		mPage = (Page) getIntent().getSerializableExtra( PAGE_KEY );
	}
	
	private void initCaptionBar() {
		findViewById( R.id.leftMenuSep ).setVisibility( View.INVISIBLE );
		findViewById( R.id.rightMenuSep ).setVisibility( View.INVISIBLE );
		findViewById( R.id.leftMenuBtn ).setVisibility( View.INVISIBLE );
		findViewById( R.id.rightMenuBtn ).setVisibility( View.INVISIBLE );
		TextView title = (TextView) findViewById( R.id.titleText );
		title.setText( mPage.textResourceId );
	}
	
	@SuppressLint("SetJavaScriptEnabled") private void initWebView() {
		mWebView = (WebView) findViewById( R.id.web );
		mWebView.getSettings().setJavaScriptEnabled(true);
		// With LOAD_NO_CACHE every page is fetched from the network rather than from the WebView
		// cache.
		mWebView.getSettings().setCacheMode (WebSettings.LOAD_NO_CACHE);
		mWebView.setWebViewClient( mWebViewClient );
	}
	
	private WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			MyLog.i(TAG, "onPageStarted");

		}
		@Override
		public void onLoadResource(WebView view, String url) {
			MyLog.i(TAG, "onLoadResource");
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			MyLog.i(TAG, "onPageFinished");

			// When onReceivedError has cleared the flag, the view stays hidden and the failure
			// dialog it opened is left showing.
			if ( mConnectSuccess ) {
				if ( mDialog != null ) {
					mDialog.dismiss();
				}
				mWebView.setVisibility( View.VISIBLE );
			}
			else {
				mWebView.setVisibility( View.INVISIBLE );
			}
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			MyLog.i(TAG, "onReceivedError");

			mConnectSuccess = false;
    		// The failure dialog replaces the connecting one only while a dialog reference is
    		// held.
    		if ( mDialog != null ) {
    			mDialog.dismiss();
    			mDialog = Dialogs.showConnectionFailedDialog(WebPageLoader.this, onRetry, onCancel);
    		}
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			MyLog.i(TAG, "shouldOverrideUrlLoading");
			MyLog.i(TAG, "clicked url = " + url );
			// A URL containing either substring is consumed without loading, so the current page
			// stays as it is.
			if ( url.contains("mailto") || url.contains("play.google.com") ) {
				// mail and store links are not loaded in the web view
				return true; 
		    }		
			// Other links load inside this view: the title is re-resolved from the URL, the flag
			// is reset, and a connecting dialog is shown before the load.
			updateTitleText(url);
			mConnectSuccess = true;
    		mDialog = Dialogs.showConnectingDialog( WebPageLoader.this, onCancel );
			view.loadUrl(url);
			
			return true;
		}
	};
	private View.OnClickListener onCancel = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			finish();
		}
	};
	private CustomDialog.onPositiveClickListener onRetry = new CustomDialog.onPositiveClickListener() {
		@Override
		public void onClick( boolean b ) {
			reloadWebView();
		}
	};
	
	private void initUrl() {
		// Example: country TW with Page.MANUAL appends "tc/manual.html". A country other than TW,
		// HK or CN adds no folder, only the file name.
		mUrl = "https://www.doorapp.example/";
		
    	String country = mOriginalLocale.getCountry();
    	if ( country.equals( TW ) || country.equals( HK ) ) {
    		mUrl += "tc/";
    	}
    	else if ( country.equals( CN ) ) {
    		mUrl += "sc/";
    	}
		mUrl += mPage.path;
	}
	
	private void reloadWebView() {
		MyLog.i(TAG, "reloadWebView");
		mConnectSuccess = true;
		// On retry the failure dialog is still showing, so it is dismissed before a new connecting
		// dialog opens.
		if ( mDialog != null && mDialog.isShowing() ) {
			mDialog.dismiss();
		}
		mDialog = Dialogs.showConnectingDialog( this, onCancel );
		mWebView.loadUrl( mUrl );	
    }
	
	/**
	 * Shows the title in the language matching the URL: "tc" anywhere in the URL picks traditional
	 * Chinese, otherwise "sc" picks simplified Chinese, otherwise English. The app locale is
	 * switched only long enough for getString to resolve the resource, then set back to
	 * mOriginalLocale.
	 */
	private void updateTitleText( String url ) {
		TextView title = (TextView) findViewById( R.id.titleText );
		Locale locale = null;
		if ( url.contains( "tc" ) ) {
			locale = Locale.TRADITIONAL_CHINESE;
		}
		else if ( url.contains( "sc" ) ) {
			locale = Locale.SIMPLIFIED_CHINESE;
		}
		else {
			locale = Locale.ENGLISH;
		}
		ResourceHelper.setLocale( this, locale );
		title.setText( getString( mPage.textResourceId ) );
		ResourceHelper.setLocale( this, mOriginalLocale );
	}
}
