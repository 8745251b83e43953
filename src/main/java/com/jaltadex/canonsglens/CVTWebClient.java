/*
 * Drives an Android WebView over locally served pages: URLs under a shared prefix are turned into
 * file names and looked up in the app data's file list. onPageFinished records which file is shown
 * and its page index, and previousPage and nextPage step that index through the list and load the
 * file found there. Language-change links are caught in shouldOverrideUrlLoading and reload the
 * current page. loadDummyPageForURL hands the real target to a web server before loading a fixed
 * dummy URL.
 */
package com.jaltadex.canonsglens;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CVTWebClient extends WebViewClient {
	
	// for logging
	protected static String TAG = "CVTWebClient";
	/**
	 * Static, so one value is shared by every instance; each constructor overwrites it, and a
	 * subclass may replace it after calling super.
	 */
	protected static String kCVTSchemeURLPrefix = "";
	
	public static String getCVTSchemeURLPrefix () { return kCVTSchemeURLPrefix; }
	
	// variables
	protected CVTData _data = null;	// app data
	protected String _currentURL = null;
	protected String _lastPageViewed = null;

	protected CVTFile _currentMainFile = null;
	/**
	 * Zero-based position in the file list used by previousPage and nextPage; set from a file's
	 * page number minus one when such a page finishes loading.
	 */
	protected int _pageIndex;
	
	// the webview in use
	protected WebView _mainWebView = null;		// set in CVTWebClient()
	
	public CVTWebClient (CVTData appData, WebView mainView, int port) {
		_data = appData;
		
		// setup
		_pageIndex = 0;
		_mainWebView = mainView;
		kCVTSchemeURLPrefix = "http://127.0.0.1:" + port + "/";
	}
	
	/**
	 * Returns true only for cmd_lang_ links under the prefix, which are handled here and not
	 * loaded; every other URL returns false so the WebView loads it itself.
	 */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean retVal = false;
		if (url.startsWith(kCVTSchemeURLPrefix)) {
			String fileName = filePathFromURL (url);
			
			if (fileName.startsWith("cmd_lang_")) {
				// we are changing the lang
				String languagePrefix = fileName.substring("cmd_lang_".length());
				CanonSGLens.instance.setCurrentLanguage(languagePrefix);
				
				// With no known page shown yet, only the language changes.
				if (_currentMainFile != null) {
					String pageName = _currentMainFile.get_fileName();
					// The current file's name is rewritten for the language just set, so the
					// reload shows the same page in that language.
					pageName = CVTUtils.pathWithCurrentLanguageForPath (pageName);
					
					loadCVTPage(pageName);
				}
				retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * Returns null when the URL lacks the prefix, otherwise the rest with any query and fragment
	 * cut off, e.g. prefix plus a/b.html?x=1#top gives a/b.html.
	 */
	protected String filePathFromURL (String url) {
		String filePath = null;
		if (url.startsWith(kCVTSchemeURLPrefix)) {
			filePath = url.substring(kCVTSchemeURLPrefix.length());
			// remove fragment or query from filePath
			int pos = filePath.indexOf('?');
			if (pos != -1) {
				filePath = filePath.substring(0, pos);
			}
			pos = filePath.indexOf('#');
			if (pos != -1) {
				filePath = filePath.substring(0, pos);
			}
		}
		return filePath;
	}
	
	/**
	 * Runs after every load: stores the URL, the file name and the matching file (null when not in
	 * the list), and updates _pageIndex so the page buttons move from the page really shown.
	 */
	public void onPageFinished(WebView view, String url) {
		this.set_currentURL(url);

		if (url == null) {
			// no-op
		} else {
			String fileName = this.filePathFromURL(url);
			if (fileName != null) {
				this.set_lastPageViewed(fileName);

				CVTFile file = _data.get_cvtFileList().getFileWithName(fileName);

				// The dummy page is never in the list, so only other misses are logged.
				if (file == null && !fileName.contentEquals("dummy")) {
					Log.v(TAG, "onPageFinished NULL file for url: " + url + ", str: " + fileName);
				}

				this.set_currentMainFile(file);
				// Files with page number -1, and types 0, 3 and 4, leave _pageIndex unchanged.
				if (file != null && file.get_pageNumber() != -1) {
					switch (file.get_fileType()) {
					case 0:
					case 3:
					case 4:
						break;
					case 1:
						// Page numbers start at one, so page 5 gives index 4.
						set_pageIndex(file.get_pageNumber() - 1);
						break;
					case 2:
						set_pageIndex(file.get_pageNumber() - 1);
						break;
					default:
						Log.v(TAG, "file type UNKNOWN: " + file.get_fileType() + " for " + file.get_fileName());
							break;
					}
				}
			}
		}
	}
	
	/**
	 * An empty string loads nothing; absolute http or https URLs load as given, anything else as a
	 * path under the prefix.
	 */
	public void loadCVTPage(String urlString) {
		if (urlString.length() > 0) {

			String startingURL = null;
			
			if (urlString.startsWith("http://") || urlString.startsWith("https://")) {				
				startingURL = urlString;				
			} else {
				startingURL = kCVTSchemeURLPrefix + urlString;				
			}			

			_mainWebView.setInitialScale(100);
			_mainWebView.loadUrl(startingURL);
		}
	}
	
	public void loadFirstPage() {
		CVTFile file = this._data.get_cvtFileList().objectAtIndex(0);
		String pageName = file.get_fileName();
		this.loadCVTPage(pageName);		
	}
	
	public void previousView () {
		_mainWebView.goBack();		
	}
	
	/**
	 * Only types 1 and 2 step back one; other types or no current file reload the entry at the
	 * current index. E.g. index 3 on a type 1 page loads index 2, while index 0 stays 0.
	 */
	public void previousPage() {
		int increment = 0;
		CVTFile curFile = this.get_currentMainFile();
		if (curFile != null) {
			switch (curFile.get_fileType()) {
			case 0:
				Log.v(TAG, "loading unknown file type: " + curFile.get_fileName());
				break;
			case 1:
				increment = 1;
				break;
			case 2:
				increment = 1;
				break;
			case 3:
				increment = 0;
				break;
			case 4:
				Log.v(TAG, "loading type image for: " + curFile.get_fileName());
				increment = 0;
				break;
			default:
				Log.v(TAG, "loading unknown file type: " + curFile.get_fileType() + " for " + curFile.get_fileName());
				break;
			}
		}
		
		if (_pageIndex > 0) {
			_pageIndex -= increment;
		}
		if (_pageIndex < 0) {
			_pageIndex = 0;
		}
		CVTFile file = this._data.get_cvtFileList().objectAtIndex(_pageIndex);
		String pageName = file.get_fileName();
		this.loadCVTPage(pageName);
	}
	
	/**
	 * Steps forward but stops at the last indexed file: with 10 indexed files, index 9 is not
	 * increased. For type 3 it moves on only when the _data setting is 0, otherwise it reloads the
	 * entry at _pageIndex.
	 */
	public void nextPage ()
	{
		int increment = 0;
		CVTFile curFile = this.get_currentMainFile();
		if (curFile != null) {
			switch (curFile.get_fileType()) {
			case 0:
				Log.v(TAG, "loading unknown file type: " + curFile.get_fileName());
				break;
			case 1:
				increment = 1;
				break;
			case 2:
				increment = 1;
				break;
			case 3:
				// follow the user option in _data
				if (this._data.get_nextPageReturnsToIndexedPageFromSupportingPages() == 0) {
					increment = 1;
				}
				break;
			case 4:
				Log.v(TAG, "loading type image for: " + curFile.get_fileName());
				break;
			default:
				Log.v(TAG, "loading unknown file type: " + curFile.get_fileType() + " for " + curFile.get_fileName());
				break;
			}
		}
		
		if (_pageIndex < this._data.get_cvtFileList().indexedFileCount() - 1) {
			_pageIndex += increment;
		}
		if (_pageIndex < 0) {
			_pageIndex = 0;
		}
		CVTFile file = this._data.get_cvtFileList().objectAtIndex(_pageIndex);
		String pageName = file.get_fileName();
		this.loadCVTPage(pageName);
	}



	public String get_currentURL() {
		return _currentURL;
	}

	public void set_currentURL(String url) {
		this._currentURL = url;
	}

	public String get_lastPageViewed() {
		return _lastPageViewed;
	}

	public void set_lastPageViewed(String lastPageViewed) {
		this._lastPageViewed = lastPageViewed;
	}

	public CVTFile get_currentMainFile() {
		return _currentMainFile;
	}

	/**
	 * Private so the saved page in _data always follows the current file, and is cleared to null
	 * when the shown page is not in the list.
	 */
	private void set_currentMainFile(CVTFile currentMainFile) {
		_currentMainFile = currentMainFile;

		// save to AppData - either clear or saved
		if(_currentMainFile  != null)
			_data.set_savedCurrentPage(_currentMainFile.get_fileName());
		else
			_data.set_savedCurrentPage(null);
	}

	public int get_pageIndex() {
		return _pageIndex;
	}

	public void set_pageIndex(int pageIndex) {
		this._pageIndex = pageIndex;
	}

	/**
	 * A null url means the first file's name rewritten for the current language; a given url is
	 * used as is. The full target goes to the web server before the dummy URL is loaded.
	 */
	public void loadDummyPageForURL (String url, WebServer webserver) {
		String finalURL = null;
		if (url == null) {
			// default to the first file
			CVTFile file = this._data.get_cvtFileList().objectAtIndex(0);
			file.get_data();
			
			finalURL = file.get_fileName();	// relative path
			finalURL = CVTUtils.pathWithCurrentLanguageForPath(finalURL);
		} else {
			finalURL = url; // assume language specifiers already there
		}
		
		if (finalURL.startsWith("http://") || finalURL.startsWith("https://")) {			
			// no-op
		} else {
			// assume it is a path for a file that we know of
			finalURL = kCVTSchemeURLPrefix + finalURL;
		}

		webserver.setDummyPageRedirect(finalURL);
		_mainWebView.setInitialScale(100);
		_mainWebView.loadUrl(kCVTSchemeURLPrefix + "dummy"); // the url doesnt matter
	}

}
