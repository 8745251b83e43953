/*
 * Serves the same pages without a web server: a custom-scheme prefix replaces the loopback one,
 * and shouldInterceptRequest answers requests under it from the file list's in-memory data.
 * loadDummyPageForURL stores the target in this object instead of on a server, so the later dummy
 * request gets HTML carrying that target. onReceivedSslError lets certificate errors pass only for
 * one fixed https URL prefix.
 */
package com.jaltadex.canonsglens;

import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CVTWebClient3 extends CVTWebClient {

	/**
	 * Set by loadDummyPageForURL and read when the dummy page is requested; null until then.
	 */
	private String dummyPageRedirect = null;
	/**
	 * HTML template from the constructor; its REFRESH_URL placeholder is replaced by the redirect
	 * target.
	 */
	private String dummyPageHTML = null;

	public CVTWebClient3(CVTData appData, WebView mainView, String dummyPageHTML) {
		super(appData, mainView, 0);
		// Overwrites the shared static prefix that the superclass constructor set from port 0, so
		// every instance now tests against this scheme.
		kCVTSchemeURLPrefix = "cvt://cvt.com/";
		this.dummyPageHTML = dummyPageHTML;
	}
	
	
	// returns a stream for the URL given
	// if its not a URL we handle, we return NULL
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		if (url.startsWith(kCVTSchemeURLPrefix)) {

			String fileName = filePathFromURL (url);
			
			String mimeType = CVTData.mimeTypeForURLString(fileName);
			
			// lets see what we can do
			if (fileName.equalsIgnoreCase("dummy")) {
				// special case, we have something custom to do				
				mimeType = "text/html";
				// Without a stored target the dummy request only logs and falls through to the
				// null return.
				if (this.dummyPageRedirect != null) {					
					// add in the refresh header and return page
					String dummyPageContent = this.dummyPageHTML.replace("REFRESH_URL", this.dummyPageRedirect);
					
					byte [] data = null;					
					try {
						data = dummyPageContent.getBytes("utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					if (data != null) {
						InputStream inputStream = new ByteArrayInputStream(data);					
						return new WebResourceResponse(mimeType, "utf-8", inputStream);
					}
				} else {
					Log.v(TAG, "shouldInterceptRequest: " + url + ", dummyPageRedirect url is null");
				}
			} else {
				// Files missing from the list or without data also give null, which leaves the
				// WebView to load the URL itself.
				CVTFile cvtFile = this._data.get_cvtFileList().getFileWithName(fileName);
				
				if (cvtFile != null) {					
					byte [] data = cvtFile.get_data();				
					if (data != null) {					
						InputStream inputStream = new ByteArrayInputStream(data);
						return new WebResourceResponse(mimeType, "utf-8", inputStream);
					}
				} else {
					Log.v(TAG, "shouldInterceptRequest: " + url + ", couldnt find file");
				}
			} 
		}		
		return null;
	}


	/**
	 * Keeps the target in this object rather than on a web server, and uses the first file's name
	 * without language rewriting.
	 */
	public void loadDummyPageForURL (String url, WebServer webserver) {
		String finalURL = null;
		if (url == null) {
			// default to the first file
			CVTFile file = this._data.get_cvtFileList().objectAtIndex(0);
			file.get_data();

			finalURL = file.get_fileName();	// relative path
		} else {
			finalURL = url; // assume language specifiers already there
		}

		if (finalURL.startsWith("http://") || finalURL.startsWith("https://")) {			
			// no-op
		} else {
			// assume it is a path for a file that we know of
			finalURL = kCVTSchemeURLPrefix + finalURL;
		}

		dummyPageRedirect = finalURL;
		_mainWebView.setInitialScale(100);
		_mainWebView.loadUrl(kCVTSchemeURLPrefix + "dummy"); // the url doesnt matter
	}	

	
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			String url = null;
			
			Class<?> errClass = error.getClass();

			try {
				// getUrl is looked up by reflection; any failure leaves url null, which leads to
				// cancel below.
				Method method = errClass.getMethod("getUrl",  (Class[])null);
				url = (String) method.invoke(error);
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} 
			
			if (url != null && url.startsWith("https://shop.canon.com.sg/")) {
				handler.proceed();
			} else {
				handler.cancel();
			}
		} else {
			// the failing url cannot be checked here, so do not accept the certificate
			handler.cancel();
		}
	}

	
}
